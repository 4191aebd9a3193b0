/*
 * Collects text lines for a print job between openprint and closeprint, then paginates them and
 * sends them to the printer through the Java print API. Openprint, printtext, printfile and
 * blankline append strings to vLines, and nextpage moves that list into vPages. Closeprint stores
 * the last list and calls makebook, which rewraps every page by glyph width into pages that fit
 * the paper height and registers this object as the Printable for that many pages. The print
 * callback then draws each stored page with an optional centred header and a "Page n" footer.
 * Arguments come from the parent's sItem array after reduceExpressions, and errors set the
 * parent's bFailed flag.
 */
package AlsaTor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class NQLPrint implements Printable
{
	NQL						nql;							// reference to parent
	/**
	 * Page currently being filled; makebook and print also reuse this field as their working page.
	 */
	Vector					vLines			= new Vector();	// one line of text per element
	/**
	 * One Vector of strings per page; after makebook it holds the wrapped pages that print indexes
	 * by page number.
	 */
	Vector					vPages			= new Vector(); // one page of text per element
	boolean					bOpenprint		= false;
	String					sHeader			= new String();
	String					sFooter			= new String();
	PrinterJob				printerJob		= PrinterJob.getPrinterJob();
	Book					book;
	Font					font			= new Font("Courier New", Font.PLAIN, 10);
	/**
	 * Page count handed to the Book and used by print to decide which page indexes exist.
	 */
	int						iPageCount		= 0;
	float					nPageCount		= 0;
    /**
     * The imageable bounds are captured in makebook before the paper's imageable area is widened,
     * so print can still place body lines inside the original margins.
     */
    private float 			nImageableHeight = 0;
    private float 			nImageableWidth = 0;
    private float 			nImageableX = 0;
    private float 			nImageableY = 0;
    /**
     * Static, so shared by every instance; when null, makebook falls back to the job's default
     * page.
     */
    private static PageFormat selectedFormat = null;
	/**
	 * Left set by makebook to the last layout it measured; print takes its line metrics from it,
	 * so print depends on makebook having run first.
	 */
	private TextLayout		textLayout;
	float					nFooterSpace = 0;

	//  constructor
	public NQLPrint(NQL nql)
	{
		this.nql = nql;
	}

	/**************************************************************************
		BLANKLINE
		Adds an empty string to the document
	**************************************************************************/
	public void blankline() {
		if (bOpenprint == true) {
			int nLines = 1;
			// An optional count argument gives the number of empty lines, so "BLANKLINE 3" adds
			// three; a count of zero or less adds none.
			if (nql.nItems > 1) {
				nql.reduceExpressions();
				nLines = nql.toInt(nql.sItem[1]);
			}

			for (int i = 0; i < nLines; i++) {
				vLines.add(new String());
			}
		} else {
			nql.reportError("Unable to BLANKLINE - use openprint to start printing.");
			nql.bFailed = true;
		}
	}

	/**************************************************************************
		CLOSEPRINT
		Ends a document formatting; sends the document to the local printer
	**************************************************************************/
	public void closeprint() {
		if (bOpenprint == false) {
			nql.reportError("Unable to CLOSEPRINT - use openpint to start printing.");
			nql.bFailed = true;
		}
		else {
			// The flag is cleared before printing, so a failed print still leaves no job open.
			bOpenprint = false;
			// The last page is stored even when it is empty, so vPages is never empty when
			// makebook runs.
			vPages.add(vLines);
			makebook();
			printerJob.setPageable(book);

			try {
				// The job calls back into print for each page index in the Book.
				printerJob.print();
			} catch (PrinterException e) {
				nql.reportError("Unable to print - is your printer working?");
				nql.bFailed = true;
			}
			// The next job starts with no pages.
			vPages = new Vector();
			vLines = new Vector();
		}
	}

	/**************************************************************************
		OPENPRINT
		Opens a new document for printing
	**************************************************************************/
	public void openprint() {
		if (bOpenprint) {
			nql.reportError("Unable to OPENPRINT - print job in progress");
			nql.bFailed = true;
		}
		else {
			bOpenprint = true;

			if (nql.nItems > 1) {
				nql.reduceExpressions();
				// Without an argument, sHeader keeps its value from the previous job, because
				// nothing here resets it.
				sHeader = nql.sItem[1];
			}

			if (sHeader.length() == 0)
				printerJob.setJobName("NQL Print Document");
			else
				printerJob.setJobName(sHeader);

			// Reserves two lines under the header on the first page, matching the space reserved
			// on every later page.
			addHeaderSpaces();
		}
	}
	
	/**************************************************************************
		NEXTPAGE
		Forces the next printed item to print on a new page
	**************************************************************************/
	public void nextpage() {
		vPages.add(vLines);
		vLines = new Vector();
		addHeaderSpaces();
	}

	/**************************************************************************
		PRINTFILE
		Adds the specified file to the pending document
	**************************************************************************/
	public void printfile() {
		if (bOpenprint == false) {
			nql.reportError("Unable to PRINTFILE - use openprint to start printing");
			nql.bFailed = true;
		}
		else {
			String sFileName = new String();

			if (nql.nItems > 1) {
				nql.reduceExpressions();
				sFileName = nql.sItem[1];
			}

			try {
				// The whole file is read into one buffer whose size comes from the file length
				// cast to int.
				RandomAccessFile	inputFile = new RandomAccessFile(new NQLStdFile(sFileName).getFileObj(), "r");
				int tempLength = (int)inputFile.length();
				byte[]	fileBuffer = new byte[tempLength];

				inputFile.read(fileBuffer, 0, tempLength);
				inputFile.close();
				
				// Bytes are decoded with the platform's default charset.
				String	sFileText = new String(fileBuffer);

				sFileText = tabsToSpaces(sFileText);
				sFileText = convertCarriageReturns(sFileText);

				// split the file text into lines

				String	sLine = new String();

				// Drops one trailing newline so the split below adds no empty final line, e.g.
				// "a\nb\n" yields "a" and "b".
				if (sFileText.endsWith("\n")) {
					sFileText = sFileText.substring( 0, sFileText.length()-1);
				}

				int nIndex = sFileText.indexOf('\n');
				while (nIndex != -1) {
					sLine = sFileText.substring(0, nIndex);
					sFileText = sFileText.substring(nIndex + 1);
					nIndex = sFileText.indexOf('\n');
					vLines.add(sLine);
				}

				// The text after the last newline is always added, so an empty file still adds one
				// empty line.
				vLines.add(sFileText);

			} catch (FileNotFoundException e) {
				nql.reportError("Unable to PRINTFILE - invalid filename.");
				nql.bFailed = true;
			} catch (IOException e) {
				nql.reportError("Unable to PRINTFILE - invalid filename.");
				nql.bFailed = true;
			}
		}
	}

	/**************************************************************************
		PRINTTEXT
		Adds the specified text to the pending document
	**************************************************************************/
	public void printtext() {
		if (bOpenprint) {
			String sTextToPrint;

			if (nql.nItems > 1) {
				nql.reduceExpressions();
				sTextToPrint = nql.sItem[1];
			}
			else
				sTextToPrint = nql.stack.getString();

			sTextToPrint = tabsToSpaces(sTextToPrint);
			sTextToPrint = convertCarriageReturns(sTextToPrint);

			String	sLine = new String();

			if (sTextToPrint.endsWith("\n")) {
				sTextToPrint = sTextToPrint.substring( 0, sTextToPrint.length() - 1);
			}

			int nIndex = sTextToPrint.indexOf('\n');
			while (nIndex != -1) {
				sLine = sTextToPrint.substring(0, nIndex);
				sTextToPrint = sTextToPrint.substring(nIndex + 1);
				nIndex = sTextToPrint.indexOf('\n');

				vLines.add(sLine);
			}

			vLines.add(sTextToPrint);
		}
		else {
			nql.reportError("Unable to PRINTTEXT - use openprint to start printing");
			nql.bFailed = true;
		}
	}

	/**************************************************************************
		MAKEBOOK - turns the vector of strings into a book object
	**************************************************************************/
	private void makebook() {
		book = new Book();

		Vector 		vAdjustedPages = new Vector();

		PageFormat	pageFormat = selectedFormat;

		if (selectedFormat == null)
			pageFormat = printerJob.defaultPage();

		nImageableHeight = (float)pageFormat.getImageableHeight();    
		nImageableWidth = (float)pageFormat.getImageableWidth();
		nImageableX = (float)pageFormat.getImageableX();
		nImageableY = (float)pageFormat.getImageableY();

		Paper paper = pageFormat.getPaper();
		// After the margins are saved, the imageable area is set to the whole sheet, so drawing
		// coordinates in print are measured from the paper corner and nImageableX/Y restore the
		// margins.
		paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
		pageFormat.setPaper(paper);

		AffineTransform affineTransform = font.getTransform();
		FontRenderContext fontRenderContext = new FontRenderContext(affineTransform, false, false);
		// Set before the loops so print has metrics even when no line is measured.
		textLayout = new TextLayout(" ", font, fontRenderContext);

		nPageCount = vPages.size();
		int nLineCount = 0;
		int nCurrentPageLineCount = 0;
		float nHeight = 0;

		for (int i = 0; i < nPageCount; i++) {
			Vector vCurrentPageLines = (Vector)vPages.elementAt(i);
			nCurrentPageLineCount = vCurrentPageLines.size();
			vLines = new Vector();
			String sLine = new String();
			nHeight = 0;
			
			for (int j = 0; j < nCurrentPageLineCount; j++) {
				sLine = (String)vCurrentPageLines.elementAt(j);

				// TextLayout rejects an empty string, so a blank line is measured as a single
				// space.
				if (sLine.length() == 0) {
					sLine = new String(" ");
				}

				textLayout = new TextLayout(sLine, font, fontRenderContext);
				float ascent = textLayout.getAscent();
				float descent = textLayout.getDescent();
				float leading = textLayout.getLeading();
				
				nFooterSpace = (ascent + descent + leading) * 2; 	// room for the footer: two line heights
				float lineHeight = ascent + descent + leading;
				
				int nLineLength = sLine.length();
				float advance = 0;
				String sLineToInsert = new String();

				// wrap the line when it grows wider than the imageable area
				for (int k = 0; k < nLineLength; k++) {
					char ch = sLine.charAt(k);
					Character cChar = new Character(ch);
					String sChar = cChar.toString();
					
					// Each character is measured on its own and the widths are summed; with
					// 6-point characters and a 468-point width, the 79th character brings the
					// total to 474, so the first 78 are emitted and the 79th starts the next
					// segment.
					textLayout = new TextLayout(sChar, font, fontRenderContext);
					advance = advance + textLayout.getAdvance();
					
					if (advance > nImageableWidth) {

						advance = 0;
						nHeight += (ascent + descent + leading);
	
						// A full page is closed and a new one begins with the header spaces; the
						// running height restarts at two line heights to cover them.
						if (nHeight > (nImageableHeight - nFooterSpace)) {
							vAdjustedPages.addElement(vLines);
							vLines = new Vector();
							addHeaderSpaces();
							nHeight = lineHeight * 2;
						}

						vLines.addElement(sLineToInsert);
						sLineToInsert = new String();
					}
					sLineToInsert = sLineToInsert.concat(sChar);
				}
				
				// The remainder of the line, or the whole line if it did not wrap, is placed after
				// the same height check.
				nHeight += lineHeight;

				if (nHeight > (nImageableHeight - nFooterSpace)) {
					vAdjustedPages.addElement(vLines);
					vLines = new Vector();
					addHeaderSpaces();
					nHeight = lineHeight * 2;
				}

				vLines.addElement(sLineToInsert);
			}

			// Each source page ends its own wrapped page, so a nextpage boundary always starts a
			// new printed page.
			vAdjustedPages.add(vLines);
		}

		if (nPageCount > 0) {
			nPageCount = vAdjustedPages.size();
			iPageCount = (int)Math.ceil(nPageCount);
		}
		
		// From here on, print indexes the wrapped pages, not the ones the commands built.
		vPages = vAdjustedPages;

		// One Book entry covers all iPageCount pages, with this object drawing each of them.
		book.append((Printable)(this), pageFormat, iPageCount);
	}

	/**************************************************************************
		CONVERTCARRIAGERETURNS - convert <cr> <lf> sequences to <lf>s
	**************************************************************************/
	public String convertCarriageReturns(String sText)
	{
		StringBuffer	sNewStringBuffer = new StringBuffer();

		/*
			replace <cr><lf>s with <lf>s
		*/

		int nIndex = sText.indexOf("\r\n");

		if (sText.endsWith("\r\n")) {
			sText = sText.substring( 0, sText.length() - 1);
			sText = new StringBuffer().append(sText).append("\n").toString();
		}

		// Each CR LF pair becomes one LF, after which any remaining CR becomes LF.
		while (nIndex != -1) {
			sNewStringBuffer.append(sText.substring(0, nIndex));
			sNewStringBuffer.append("\n");
			sText = sText.substring(nIndex+2);
			nIndex = sText.indexOf("\r\n");
		}

		sNewStringBuffer.append(sText);
		sText = sNewStringBuffer.toString();

		/*
			replace lone <cr>s with <lf>s
		*/
		
		sText = sText.replace('\r', '\n');
		// For example, "a\r\nb\rc" becomes "a\nb\nc".
		return sText;
	}

	/**************************************************************************
		HEADERSPACES - adds the spaces below the header line of the page
					   if there is a header line
	**************************************************************************/
	public boolean addHeaderSpaces() {
		boolean bReturnVal = false;

		// The two single-space lines reserve room under the header, which print draws at two line
		// heights from the top.
		if (sHeader.length() > 0) {
			vLines.add(new String(" "));
			vLines.add(new String(" "));
			bReturnVal = true;
		}
		return bReturnVal;
	}

	/**************************************************************************
		TABSTOSPACES
		replaces each tab with eight spaces
	**************************************************************************/
	public String tabsToSpaces(String sText)
	{
		// Each tab becomes exactly eight spaces with no tab-stop alignment, so "ab\tc" gives "ab",
		// eight spaces and then "c".
		StringBuffer	sNewStringBuffer = new StringBuffer();

		// switch tabs to spaces

		if (sText.endsWith("\t")) {
			sText = sText.substring( 0, sText.length() - 1);
			sText = new StringBuffer().append(sText).append("        ").toString();
		}

		int nIndex = sText.indexOf('\t');

		// Copies the text before each tab, then the spaces, and continues after the tab.
		while (nIndex != -1) {
			sNewStringBuffer.append(sText.substring(0, nIndex));
			sNewStringBuffer.append("        ");
			sText = sText.substring(nIndex+1);
			nIndex = sText.indexOf('\t');
		}

		sNewStringBuffer.append(sText);

		return sNewStringBuffer.toString();
	}
	
	/**************************************************************************
		TERMINATE
	**************************************************************************/
	public void terminate() {
		// Only a job still open is printed; with none open there is nothing to report.
		if (bOpenprint)
			closeprint();
	}

	/**
	 * Returns NO_SUCH_PAGE for any index outside 0 to iPageCount-1, which tells the job it has
	 * reached the end.
	 */
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
		if (pageIndex < iPageCount && pageIndex >= 0) {
			vLines = (Vector)vPages.elementAt(pageIndex); // all the strings for this page
			int nLines = vLines.size(); 								// number of lines on this page
			graphics.setColor(Color.black);								// set pen color
			graphics.setFont(font);
			float nHeight = 0;
			// Every line on the page uses the same height, taken from the layout left by makebook.
			float ascent = textLayout.getAscent();
			float descent = textLayout.getDescent();
			float leading = textLayout.getLeading();
			float lineHeight = ascent + descent + leading;

			if (sHeader.length() > 0) {
				AffineTransform affineTransform = font.getTransform();
				FontRenderContext fontRenderContext = new FontRenderContext(affineTransform, false, false);

				TextLayout textLayoutLocal = new TextLayout(sHeader, font, fontRenderContext);
				// Centres text on the full paper width: with a 612-point page and a 100-point
				// header, x = 306 - 50 = 256.
				int nPageMid = (int)(pageFormat.getWidth()) / 2;
				nPageMid = (int)(nPageMid - (textLayoutLocal.getAdvance() / 2));
				((Graphics2D)graphics).drawString(sHeader, nPageMid, lineHeight * 2);
				nHeight += lineHeight; 								// leave room for the header

			}
			
			// Each baseline sits at the imageable top plus the running height, so on pages with a
			// header the first two lines are the reserved spaces.
			for (int i = 0; i < nLines; i++) {
				((Graphics2D)graphics).drawString((String)vLines.elementAt(i),
									 nImageableX,
									 nImageableY + nHeight);
				nHeight += (ascent + descent + leading);
			}

			// Page numbers start at 1, although pageIndex starts at 0.
			sFooter = new StringBuffer("Page ").append(new Integer(pageIndex + 1).toString()).toString();
			
			AffineTransform affineTransform = font.getTransform();
			FontRenderContext fontRenderContext = new FontRenderContext(affineTransform, false, false);				
			TextLayout textLayoutLocal = new TextLayout(sFooter, font, fontRenderContext);
			
			// The footer's baseline sits two line heights above the bottom edge of the paper,
			// inside the space that makebook reserves through nFooterSpace.
			int nPageMid = (int)(pageFormat.getWidth()) / 2;
			nPageMid = (int)(nPageMid - (textLayoutLocal.getAdvance() / 2));
			((Graphics2D)graphics).drawString(sFooter, nPageMid, (int)pageFormat.getHeight() - (lineHeight * 2));

			// The job prints this page and then asks for the next index.
			return Printable.PAGE_EXISTS;
		}

		return Printable.NO_SUCH_PAGE;	
	}
}
