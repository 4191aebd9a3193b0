/*
 * Parses an HTML string into at most 100 tables of raw cell strings, then lets callers walk and
 * query them through a table/row/column cursor. openhtml runs scan, which splits the text into
 * tags and text and hands each tag to processTag; processTag counts tables, rows and cells and
 * stores the inner markup of each closed cell. openhtml must run first, because every cursor
 * method returns false while no table is stored. The navigation, search and positioning methods
 * move the public nTable/nRow/nCol cursor, and several of them share one save/restore slot. Cell
 * text is cleaned on read by deTag and substituteCharacters, and failures are reported through the
 * NQL object's bFailed flag or its execution log.
 */
package AlsaTor;

public class ScanHTML
{
  // Classes
  private NQL nql = null;

	// Constants
  private final int MAX_TABLES = 100;
  /**
   * Together with MAX_TABLES and MAX_COLS these fix the size of sTableCell; content past them is
   * not stored.
   */
  private final int MAX_ROWS = 1000;
  private final int MAX_COLS = 100;
  
  // Variables
  public int     nTable = 0;
  /**
   * With nTable and nCol, the cursor that getcell reads and the navigation methods move.
   */
  public int     nRow = 0;
  public int     nCol = 0;
  /**
   * A single save slot, written by save() and read by restore(); settablepos, changetablepos and
   * the find/next search methods each overwrite it.
   */
  public int     nSaveTable = 0;
  public int     nSaveRow = 0;
  public int     nSaveCol = 0;
  /**
   * Number of tables stored by the last scan; while it is zero, every navigation and read method
   * fails.
   */
  public int     nTables = 0;
  /**
   * Builds the current cell's text and passed-through tags during scan; the search methods later
   * reuse it to hold the cell under test.
   */
  private String sCell = "";
  private int    nPos;
  private int    nLen;
  private boolean bInTag;
  /**
   * Stays true across a nested table's close, because the outer table is resumed.
   */
  private boolean bInTable;
  /**
   * Index of the table that rows and cells are currently counted into.
   */
  private int    nCurrTable;
  private String sTag = "";
  private String sText = "";
  /**
   * Depth of the nesting stack held in nSaveCurrTable and nSaveColsInRow.
   */
  private int    nNestedTable;
  /**
   * Nested tables dropped at the MAX_TABLES limit, so that their closing tags are consumed without
   * ending the stored table.
   */
  private int    nSkippedTables;
  private String sHTML = "";
  /**
   * While false, closehtml only clears nql.bFailed.
   */
  private boolean bPageOpen = false;
  private boolean bDocOpen = false;

	// Arrays
  private int[]    nSaveCurrTable = new int[MAX_TABLES];
  /**
   * Together with nSaveCurrTable, a stack indexed by nNestedTable that keeps the outer table and
   * its current row's cell count while a nested table is scanned.
   */
  private int[]    nSaveColsInRow = new int[MAX_TABLES];
	/**
	 * Rows opened per table; never exceeds MAX_ROWS.
	 */
	private int[]    nTableRows = new int[MAX_TABLES];
  /**
   * Widest row closed by /tr, capped at MAX_COLS.
   */
  private int[]    nTableCols = new int[MAX_TABLES];
  /**
   * Raw inner HTML of each closed cell, indexed [table][row][column]; Java allocates all 100,000
   * row arrays here when the object is built, ten million references per instance.
   */
  private String[][][] sTableCell = new String[MAX_TABLES][MAX_ROWS][MAX_COLS];
  /**
   * Cells opened in the current row; -1 marks a row past MAX_ROWS, so its cells are neither
   * counted nor stored.
   */
  private int nColsInRow;
  
  //	--- 	Constructors ------------------------------------------------------------
    
  public ScanHTML(final NQL nql)
  {
    this.nql = nql;
  }  // ScanHTML

  //	--- 	Public Methods ------------------------------------------------------------

  public void openhtml(final String sHTML)
  {
    closehtml();
    nTables = 0;
    // Entities stay encoded while scanning, so an escaped '<' or '>' is not a tag boundary. They
    // are decoded in the cell text after its tags are stripped.
    this.sHTML = sHTML;
    // Fills the table counts and cells; before this call nTables is zero and navigation fails.
    scan();
    bDocOpen = true;
  } // openhtml


  public void closehtml()
  {
    // Without an open page this only clears the failure flag and keeps the HTML.
    if (! bPageOpen)
    {
      nql.bFailed = false;
      return;
    }
    if (! bDocOpen) return;
		sHTML = "";
		bDocOpen = false;    
  } // closehtml

  public boolean firsttable()
  {
  	if (nTables < 1) return false;
    // Moves to cell (0,0) of table 0.
    nTable = 0;
    nRow = 0;
		nCol = 0;
  	return true;
  } // firsttable 

  public boolean nexttable() 
  {
  	if (nTables < 1) return false;
  	// Stops at the last table and leaves the cursor unchanged; a move resets row and column to 0,
  	// even into a table with no rows.
  	if (nTable+1 >= nTables) return false;
    nTable++;
    nRow = 0;
		nCol = 0;
  	return true;
  } // nexttable 

	public boolean firstrow()
  {
  	if (nTables < 1) return false;
    nRow = 0;
		nCol = 0;
  	return true;
  } // firstrow

  public boolean nextrow()
  {
  	if (nTables < 1) return false;
  	// Bounded by the current table's row count.
  	if (nRow+1 >= nTableRows[nTable]) return false;
    nRow++;
    nCol = 0;
  	return true;
  } // nextrow

  public boolean firstcol()
  {
  	if (nTables < 1) return false;
  	nCol = 0;
  	return true;
  } // firstcol

  public boolean nextcol()
  {
  	if (nTables < 1) return false;
  	// Bounded by the widest closed row, so in a shorter row the cursor can land on a column
  	// holding no cell.
  	if (nCol+1 >= nTableCols[nTable]) return false;
    nCol++; 
  	return true;
  } // nextcol

  public boolean firstcell()
  {
  	if (nTables < 1) return false;
  	firsttable();
  	return true;
  } // firstcell

  public boolean nextcell()
  {
    if (nTables < 1) return false;
    int nOldTable = nTable;
    int nOldRow = nRow;
    int nOldCol = nCol;
    // Catches a cursor set out of range through the public fields.
    if (nTable >= nTables)
    {  	
      nTable = nOldTable; nRow = nOldRow; nCol = nOldCol;
      return false;
    }
    // advance by column, then by row, then by table
    if (nextcol()) return true;
    // In a table 0 with 2 rows and 3 columns followed by table 1: from (0,0,2) nextcol fails and
    // nextrow gives (0,1,0); from (0,1,2) both fail and nexttable gives (1,0,0). Each helper
    // leaves the cursor unchanged when it fails.
    if (nextrow()) return true;
    if (nexttable()) return true;
    // Reached at the last cell of the last table.
    nTable = nOldTable; nRow = nOldRow; nCol = nOldCol;
    return false;
  } // nextcell

  public String getcell()
  {
  	if (nTables < 1)
    {
      // Reports failure through nql.bFailed; a successful read clears it.
      nql.bFailed = true;
      return "";
    }
    nql.bFailed = false;
    // Null where no cell was closed at this position, for example past the end of a short row:
    // such a cell reads as "".
    String sValue = sTableCell[nTable][nRow][nCol];
    return (sValue == null) ? "" : sValue;
  } // getcell

  public String getcelltext()
  {
    if (nTables < 1)
    {
      nql.bFailed = true;
      return "";
    }
		nql.bFailed = false;
    String sValue = getcell();
    // Tags are stripped before entities are decoded, so an encoded "&lt;b&gt;" survives as the
    // literal "<b>"; trim also removes spaces that came from &nbsp;.
    sValue = substituteCharacters(deTag(sValue));
    sValue = sValue.trim();
    return sValue;
  } // getcelltext

  public boolean settable(final int nTableNumber)
  {
  	if (nTables < 1) return false;
    if (nTableNumber < 0 || nTableNumber >= nTables) return false;
    nTable = nTableNumber; 
    nRow = 0;
	  nCol = 0;
  	return true;
  } // settable

  public boolean setrow(final int nRowNumber)
  {
  	if (nTables < 1) return false;
    // Checked against the current table's rows, so call settable first when changing tables.
    if (nRowNumber < 0 || nRowNumber >= nTableRows[nTable]) return false;
    nRow = nRowNumber; 
    nCol = 0;
  	return true;
  } // setrow 

  public boolean setcol(final int nColNumber)
  {
    if (nTables < 1) return false;
    if (nColNumber < 0 || nColNumber >= nTableCols[nTable]) return false;
    nCol = nColNumber;
  	return true;
  } // setcol

  public boolean settablepos(final int nTableNew, final int nRowNew, final int nColNew)
  {
  	if (nTables < 1) return false;
    
    // Any out-of-range coordinate puts the old cursor back and returns false.
    save();
    nTable = nTableNew;
    nRow = nRowNew;
    nCol = nColNew;
    if ( nTable < 0 || nTable >= nTables)
    {
      restore();
      return false;
    }
    if (nRow < 0 || nRow >= nTableRows[nTable])
    {
      restore();
      return false;
    }
    if (nCol < 0 || nCol >= nTableCols[nTable])
    {
      restore();
      return false;
    }
    return true;
  } // settablepos

  public boolean changetablepos(final int nTableChg, final int nRowChg, final int nColChg)
  {
  	if (nTables < 1) return false;
  	
    save();
    // Relative move: from (1,2,0) a change of (0,-1,3) gives (1,1,3), kept only if table 1 has at
    // least 2 rows and 4 columns.
    nTable += nTableChg;
    nRow += nRowChg;
    nCol += nColChg;
    if ( nTable < 0 || nTable >= nTables)
    {
      restore();
      return false;
    }
    if (nRow < 0 || nRow >= nTableRows[nTable])
    {
      restore();
      return false;
    }
    if (nCol < 0 || nCol >= nTableCols[nTable])
    {
      restore();
      return false;
    }
    return true;
  }  // changetablepos

  public String gettabledata()
  {
    if (nTables < 1)
    {
      // Logs instead of setting nql.bFailed.
      nql.addToExecutionLog("%No tables in page");
      return "";
    }  
    String sValue = "";
    String sData = "";
    // Emits the current table one line per row, cells joined by commas without quoting and each
    // row ending in CRLF; a 2x2 table holding a, b, c and one unstored cell yields
    // "a,b\r\nc,\r\n".
    for (int r = 0 ; r < nTableRows[nTable] ; r++)
    {
      for (int c = 0 ; c < nTableCols[nTable] ; c++)
      {
      	if (c > 0) sData += ",";
      	sValue = sTableCell[nTable][r][c];
      	if (sValue != null)
        {
          sValue = substituteCharacters(deTag(sValue));
          sValue = sValue.trim();
          sData += sValue;
        }
      }
      sData += "\r\n";
    }
    return sData;
  } // gettabledata

  public boolean findcellbytype(final String sType)
  {
    if (nTables < 1) return false;
  	save();
    // Searches every table from the first cell in nextcell order; the cursor stays on the first
    // match, or returns to where it was when nothing matches.
    firstcell();
    sCell = sTableCell[nTable][nRow][nCol];
    if (isType(sCell, sType)) return true;
    while (true)
    {
      if (! nextcell())
      {
      	restore();
      	return false;
      }
      sCell = sTableCell[nTable][nRow][nCol];
      if (isType(sCell, sType)) return true;
    }
  } // findcellbytype 

  public boolean findcellbytext(final String sSearchText)
  {
  	if (nTables < 1) return false;
  	save();
    firstcell();
    sCell = sTableCell[nTable][nRow][nCol];
    // Matching is case-sensitive against text with entities decoded but tags kept, so the search
    // text can also match inside a cell's markup; cells never closed are skipped.
    if (sCell != null && substituteCharacters(sCell).indexOf(sSearchText) != -1) return true;
    while (true)
    {
      if (! nextcell())
      {
      	restore();
      	return false;
      }
      sCell = sTableCell[nTable][nRow][nCol];
      if (sCell == null) continue;
      if (substituteCharacters(sCell).indexOf(sSearchText) != -1) return true;
    }
  } // findcellbytext

  public boolean nextcellbytext(final String sSearchText)
  {
    if (nTables < 1) return false;
    // Starts after the current cell without testing it, so repeated calls after findcellbytext
    // visit each later match.
    save();
		while (true)
    {
      if (! nextcell())
      {
      	restore();
      	return false;
      }
      sCell = sTableCell[nTable][nRow][nCol];
      if (sCell == null) continue;
      if (substituteCharacters(sCell).indexOf(sSearchText) != -1) return true;
    }
  } // nextcellbytext 

  public boolean nextcellbytype(final String sType)
  {
  	if (nTables < 1) return false;
  	// Like nextcellbytext, but tests each later cell with isType.
  	save();
    while (true)
    {
      if (! nextcell())
      {
      	restore();
      	return false;
      }
      sCell = sTableCell[nTable][nRow][nCol];
      if (isType(sCell, sType)) return true;
    }
  } // nextcellbytype

  // --- Private Methods ---------------------------------------------------------------------------------------

  private void scan()
  {
    // Resets all scan state, so each document starts with no tables and an empty nesting stack.
    nLen = sHTML.length();
    bInTag = false;
    bInTable = false;
    nTables = 0;
    nNestedTable = 0;
    nSkippedTables = 0;
    sTag = "";
    sText = "";
    sCell = "";
    nPos = 0;
    
    while (nPos < nLen)
    {
      char c = sHTML.charAt(nPos);
    
      if (c == '<')
      {
        bInTag = true;
        sTag = "";
      }
      else if (c == '>')
      {
        bInTag = false;
        processTag();
      }
      else if (bInTag)
      {
        // accumulate the tag
        String sTag = this.sTag;
        this.sTag = sTag + c;
      }
      else
      {
        String sText = this.sText;
        this.sText = sText + c;
        // Text joins the cell only inside a table; the cell is reset at each td or th, so text
        // between cells is discarded.
        if (bInTable)
        {
          String sCell = this.sCell;
          this.sCell = sCell + c;
        }
      }
      nPos++;
    }  // while
  }  //  scan 

  private void processTag()
  {
    // The keyword is the tag text up to the first space, or else the first tab, CR or LF,
    // lowercased; "TD class=x" gives "td".
    String sKeyword = sTag;
    int nLoc = sKeyword.indexOf(" ");
    if (nLoc == -1) nLoc = sKeyword.indexOf("\t");
    if (nLoc == -1) nLoc = sKeyword.indexOf("\r");
    if (nLoc == -1) nLoc = sKeyword.indexOf("\n");
    if (nLoc != -1) sKeyword = sKeyword.substring(0, nLoc);
    sKeyword = sKeyword.toLowerCase();
    if (sKeyword.equals("table"))
    {
      // Pushes the enclosing table onto the nesting stack before switching to the new one.
      if (bInTable && nTables < MAX_TABLES)
      {
      	// nested table encountered
        nSaveCurrTable[nNestedTable] = nCurrTable;
        nSaveColsInRow[nNestedTable] = nColsInRow;
        nNestedTable++;
      }
      // At the limit, a nested table only counts as skipped, so its /table is consumed without
      // closing the outer one; a top-level table is ignored entirely.
      if (nTables >= MAX_TABLES)
      {
        // table limit reached: further tables are not stored
        if (bInTable) nSkippedTables++;
        return;
      }
      // The new table takes the next index and starts empty; its opening tag then falls to the
      // final else and is appended to any enclosing cell text.
      bInTable = true;
      nCurrTable = nTables;
      nTableRows[nCurrTable] = 0;
      nTableCols[nCurrTable] = 0;
      nTables++;
    }
    
    if (sKeyword.equals("/table"))
    {
      if ( ! bInTable) return;
      if (nSkippedTables > 0)
      {
        nSkippedTables--;
        return;
      }
      bInTable = false;
			// A nested close pops the stack and resumes the outer table with its row's cell count;
			// a top-level close falls through to the final else, which appends nothing now that
			// bInTable is false.
			if (nNestedTable > 0)
      {
      	nNestedTable--;
        nCurrTable = nSaveCurrTable[nNestedTable];
        nColsInRow = nSaveColsInRow[nNestedTable];
        bInTable = true;
        return;
      } 
    }
    
    if (sKeyword.equals("tr"))
    {
      if ( ! bInTable) return;
      // Rows count when opened, so a row is current from its tr onward.
      if (nTableRows[nCurrTable] >= MAX_ROWS)
      {
        // row limit reached: cells of further rows are not stored
        nColsInRow = -1;
        return;
      }
      nTableRows[nCurrTable]++;
			nColsInRow = 0;
    }
    
    else if (sKeyword.equals("/tr"))
    {
      if ( ! bInTable) return;
      // A row left without /tr never widens the table.
      if (nColsInRow > nTableCols[nCurrTable]) nTableCols[nCurrTable] = Math.min(nColsInRow, MAX_COLS); 
    }
    
    else if (sKeyword.equals("td") || sKeyword.equals("th"))
    {
      if ( ! bInTable) return;
      sCell = "";
      // Stays -1 for a row past MAX_ROWS.
      if (nColsInRow >= 0) nColsInRow++; 
    }
    
    else if (sKeyword.equals("/td") || sKeyword.equals("/th"))
    {
      if ( ! bInTable) return;
      // The cell goes to the last opened row and column; outside the limits it is dropped.
      int nRowIndex = nTableRows[nCurrTable] - 1;
      int nColIndex = nColsInRow - 1;
      if (nRowIndex >= 0 && nRowIndex < MAX_ROWS && nColIndex >= 0 && nColIndex < MAX_COLS)
      {
        sTableCell[nCurrTable][nRowIndex][nColIndex] = sCell;
      }
      sCell = "";
    }
    
    else
    {
      // pass the tag through to the cell text
      if (bInTable)
      {
        String sCell = this.sCell;
        this.sCell = sCell + "<" + sTag + ">";
      }
    } // else 
  } // processTag

  private String deTag(String sValue)
  {
    // Repeatedly removes the span from the first '<' to the first '>': "<b>x</b>" becomes "x</b>",
    // then "x". It stops once the first '>' precedes the first '<', so "a>b<i>c" comes back
    // unchanged.
    int nPos1 = sValue.indexOf('<');
		int nPos2 = sValue.indexOf('>'); 
    while (nPos1 != -1 && nPos2 > nPos1)
    {
    	sValue = sValue.substring(0, nPos1) + sValue.substring(nPos2+1);
      nPos1 = sValue.indexOf('<');
		  nPos2 = sValue.indexOf('>');
    }
    return sValue;
  } // deTag

  private String substituteCharacters(String sValue)
  {
    int nPos;
    // "&amp;" is replaced first, so "&amp;lt;" becomes "&lt;" and then "<".
    while ( (nPos = sValue.indexOf("&amp;")) != -1)
    {
      // Each loop searches again from the start, so "&amp;amp;" collapses to "&" rather than
      // "&amp;".
      sValue = sValue.substring(0, nPos) + '&' + sValue.substring(nPos+5);
    }
		while ( (nPos = sValue.indexOf("&quot;" )) != -1)
    {
    	sValue = sValue.substring(0, nPos) + '\"' + sValue.substring(nPos+6);
    }
    while ( (nPos = sValue.indexOf("&lt;" )) != -1)
    {
    	sValue = sValue.substring(0, nPos) + '<' + sValue.substring(nPos+4);
    }
    while ( (nPos = sValue.indexOf("&gt;" )) != -1)
    {
    	sValue = sValue.substring(0, nPos) + '>' + sValue.substring(nPos+4);
    }
    while ( (nPos = sValue.indexOf("&copy;" )) != -1)
    {
    	sValue = sValue.substring(0, nPos) + '\u00a9' + sValue.substring(nPos+6);
    }
    while ( (nPos = sValue.indexOf("&reg;" )) != -1)
    {
    	sValue = sValue.substring(0, nPos) + '\u00ae' + sValue.substring(nPos+5);
    }
    while ( (nPos = sValue.indexOf("&nbsp;" )) != -1)
    {
    	// Becomes a plain space, which callers that trim then remove at the ends.
    	sValue = sValue.substring(0, nPos) + ' ' + sValue.substring(nPos+6);
    }
    return sValue; 
  } // substituteCharacters

  boolean isType(String sCellValue, String sType)
  {
    if (nTables < 1) return false;
    if (sCellValue == null) return false;
    String sValue = sCellValue;
    sValue = substituteCharacters(deTag(sValue));
    // Type names are case-insensitive; any name other than number or text matches nothing.
    sType = sType.toLowerCase();
    int nLen = sValue.length();
    boolean bRecognized = false;
    boolean bValid = false;
    boolean bInvalid = false;
    
    if (sType.equals("number"))
    {
      // Needs at least one digit and no ASCII letter, so "1,234.50" and "-5" match, but "12 kg"
      // and "" do not.
      bRecognized = true;
      for (int nPos=0 ; nPos < nLen ; nPos++)
      {
        char c = sValue.charAt(nPos);
        if (c >= '0' && c <= '9') bValid = true;
        if (c >= 'A' && c <= 'Z') bInvalid = true;
        if (c >= 'a' && c <= 'z') bInvalid = true;
      }
    }
		if (sType.equals("text"))
    {
      // Needs any ASCII letter, with digits allowed, so "abc123" matches; accented letters alone
      // do not count.
      bRecognized = true;
      for (int nPos=0 ; nPos < nLen ; nPos++)
      {
        char c = sValue.charAt(nPos);
        if (c >= 'A' && c <= 'Z') bValid = true;
        if (c >= 'a' && c <= 'z') bValid = true;
      }
    }
    if ( ! bRecognized) return false;
    if (bValid && ! bInvalid) return true;
    return false;
  } // isType

  void save()
  {
  	// One slot only: a second save before restore loses the first position.
  	nSaveTable = nTable;
    nSaveRow = nRow;
    nSaveCol = nCol;
  } // save

  void restore()
  {
  	nTable = nSaveTable;
    nRow = nSaveRow;
    nCol = nSaveCol;
  } // restore
}  // class ScanHTML
