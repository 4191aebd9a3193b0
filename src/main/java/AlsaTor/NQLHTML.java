package AlsaTor;

/**
 * HTML commands for the interpreter. They read the page from the top of nql.stack and report the
 * outcome through nql.bFailed.
 */
public class NQLHTML {
	
	NQL nql;
	
	public NQLHTML( NQL pNQL ) {
		nql = pNQL;
	}
	
	/**
	 * Every table-walking command fails while no page session is open.
	 */
	boolean bPageOpen=false;
	private ScanHTML scan = null;
	
	private int nVar;
	private String sValue = "";
	private String sMsg = "";
	private String sTemplate = "";
	
	// -- extract a form from a page --
	public void clipform()
	{
	int nFormNumber;
	int n;
	int nPos;
	String sHTML;
	String sHTMLlower;
	String sFrom;
	String sTo;
	int nLen;

	  // -- get the number of the form to extract --
		nql.reduceExpressions();
	  if( nql.nItems > 1 ) nFormNumber = nql.toInt(nql.argumentValue(1)); else nFormNumber = 1;
	  
	  // -- form numbers start at 1 --
	  if( nFormNumber < 1 ) {
	    nql.bFailed=true;
	    return;
	    }

	  sFrom = "<form ";
	  sTo = "</form>";
	  sHTML = nql.stack.getString();
		// The lower-case copy is cut at the same offsets as the original, so a position found in
		// one is used on the other.
		sHTMLlower = sHTML;
	  sHTMLlower=sHTMLlower.toLowerCase();
	  nLen = sFrom.length();
	  // Every occurrence before the wanted one is cut away together with its "<form " prefix, so
	  // the next indexOf finds the following form. The wanted one is kept starting at its "<".
	  for( n=0; n<nFormNumber; n++ ) {
	      nPos = sHTMLlower.indexOf(sFrom);
	      if( nPos==-1 ) {
	        nql.bFailed=true;
	        return;
	        }
	      if( n==nFormNumber-1 ) {
	        sHTML = sHTML.substring(nPos);
					sHTMLlower = sHTMLlower.substring(nPos);
					}      
	      else {
	        sHTML = sHTML.substring(nPos+nLen);
					sHTMLlower = sHTMLlower.substring(nPos+nLen);
					}
	      }
	  
	  // --  now find where the form ends --
	  nPos = sHTMLlower.indexOf(sTo);
	  if( nPos==-1 ) {
	    nql.bFailed=true;
	    return;
	    }
	    
	  // -- we have a form --
	  nLen = sTo.length();
	  // The closing tag is kept. For "</form>" at 40 the result is the first 47 characters.
	  sHTML = sHTML.substring(0, nPos+nLen);
	  sHTMLlower = sHTML.substring(0, nPos+nLen);
	  // The page on the stack is replaced by the form alone.
	  nql.stack.popString();
	  nql.stack.pushString(sHTML);
	  nql.bFailed=false;
	}

	// -- return the number of forms on the page --
	public void formcount()
	{
	int nPos;
	int nLen;
	String sSubStr;
	String sMainStr;
	String sValue;
	int nCount=0;

	  // -- count the number of occurrences of a substring in a string --
		nql.reduceExpressions();
	  sSubStr="<form ";
	  sMainStr=nql.stack.getString();
	  nLen = sSubStr.length();
		// -- use case insensitivity if set --
		if( nql.bMatchIgnoreCase ) {
			sMainStr=sMainStr.toLowerCase();
			sSubStr=sSubStr.toLowerCase();
			}
	  // -- skip if the substring is empty --
	  if( nLen>0 ) {
	    // Each match is removed rather than stepped over, so the count covers non-overlapping
	    // occurrences.
	    while( (nPos=sMainStr.indexOf(sSubStr))!=-1 ) {
	      sMainStr=sMainStr.substring(0, nPos)+sMainStr.substring(nPos+nLen);
				nCount++;
	      }
	    }
	    
	  // -- exit --
	  sValue=nCount+"";
	  // The count is pushed above the page, and the page is not popped.
	  nql.stack.pushString(sValue);
	}

	// -- check a form for a particular parameter --
	public void formcheck()
	{
	String sMainStr;
	String sSubStr;
	String sWorkBuffer;
	String sParameterName;
	String sPattern;
	int nResult;
	int nPos;
	int nCount = 0;
	
	  // -- get the two strings --
	  sMainStr = nql.stack.getString();
	  sParameterName = nql.argumentValue(1);
	  nql.removeListSeparators();
		  
	  // -- handle case if necessary --
		if( nql.bMatchIgnoreCase ) {
			sMainStr = sMainStr.toLowerCase();
			sParameterName = sParameterName.toLowerCase();
			}
		
	  // -- only checking that the parameter is present? --
	  if( nql.nItems == 2 ) {
	    nPos = sMainStr.indexOf("name=" + sParameterName);
	    if( nPos == -1 ) nPos = sMainStr.indexOf("name=\"" + sParameterName);
	    if( nPos == -1 ) {
	      nql.bFailed = true;
	      return;
	      }
	    nql.bFailed = false;
	    return;
	    }
	        
	  // -- find the parameter name --
	  nPos = sMainStr.indexOf("name=" + sParameterName);
	  if( nPos == -1 ) nPos=sMainStr.indexOf("name=\"" + sParameterName);
	  if( nPos == -1 ) {
	    nql.bFailed = true;
	    return;
	    }

	  // -- trim the front off --
	  sMainStr = sMainStr.substring(nPos + 5 + sParameterName.length());

	  // -- find the end of this tag --
	  nPos = sMainStr.indexOf("name=");
	  if( nPos != -1 ) sMainStr = sMainStr.substring(0, nPos);

	  // -- now search for the value --
	  sSubStr = nql.argumentValue(2);
		if( nql.bMatchIgnoreCase ) {
			sSubStr=sSubStr.toLowerCase();
			}
	  // A value right after a '>' (option text) is preferred over a match anywhere.
	  nPos = sMainStr.indexOf(new StringBuffer(">").append(sSubStr).toString());
	  if( nPos == -1 ) nPos = sMainStr.indexOf(sSubStr); else nPos++;
	  if( nPos != -1 ) {
	    nql.bFailed = false;

	    // -- do we have a variable? --
	    if( nql.nItems > 3 ) {
	      // -- check for auto matching --
	      if( nql.stack.getSize() == 0 )
	        sWorkBuffer = "";
	      else
	        sWorkBuffer = nql.stack.getString();
	        
	      // -- match --
	      nql.stack.pushString(sWorkBuffer);

	      // -- MATCH{ output } --
	      // -- this handles a listbox with CORRECT option marked --
	      // -- (pattern that does not have a blank space before the option value) --
	      sPattern = new StringBuffer("<option value=\"{$FormValue}\">").append(sSubStr).toString();
	      nResult = MatchFunc.matchPattern(sPattern, false, false, nql);
		      
	      // -- alternatively MATCH{ output } --
	      // -- this handles a listbox with INCORRECT option marked --
	      if( nResult != 0 ) {
	        sPattern = new StringBuffer("<option value=\"{$FormValue}\">*").append(sSubStr).toString();
	        nResult = MatchFunc.matchPattern(sPattern, false, false, nql);
					}
	      nql.stack.popString();
	        
	      // -- MATCH pattern to populate $FormValue --
	      nql.vars.beginAutoDeclare();
	      if( MatchFunc.matchPattern(sPattern, false, false, nql) == 0 )
					nql.vars.setVar(nql.sItem[3], nql.vars.getVar("$FormValue"));
				else
					nql.vars.setVar(nql.sItem[3], "%not found");
	      nql.vars.endAutoDeclare();
	      }
	    }
	  else
	    nql.bFailed = true;
	}

	// -- extract a nested table from a page --
	public void cliptable()
	{
	int nTableNumber;
	int nPos;
	String sHTML;
	String sMatchText = "";
	int nCurrTableNumber;
	int nOpen;

	  // -- identify the table number that should be extracted --
		nql.reduceExpressions();
	  // A table argument below 1 switches to text-match mode, and the raw argument becomes the
	  // text to look for.
	  if( nql.nItems > 1 ) {
			nTableNumber = nql.toInt(nql.argumentValue(1));
			if( nTableNumber < 1 ) {
				sMatchText = nql.argumentValue(1);
				nTableNumber = 0;
				}
			}
		else
      nTableNumber = 1;
		  
		// -- get the page --
		sHTML = nql.stack.getString();
	  String sSection;
		
		// -- MATCH keyword found --
		if( nTableNumber < 1 ) {
			sMatchText = sMatchText.trim();
			if( sMatchText.equals("") ) {
				nql.bFailed = true;
				return;
				}
			// Each closing tag ends the innermost table still open, so the start of that table is
			// the last "<TABLE" before it. Tables are therefore numbered in the order their
			// closing tags appear. 6 is the length of "<TABLE".
			nPos = FindNoCase(sHTML, "</TABLE");
			// For "<table><table>A</table>B</table>" the first pass yields the inner table. Its tags
			// are then masked with a '\0' after each '<', so the second pass yields the outer one
			// with the inner table inside it; the masks are removed from the section found.
			while( nPos != -1 ) {
				sSection = sHTML.substring(0, nPos);
				sHTML = sHTML.substring(nPos + 1);
				nPos = FindNoCase(sSection, "<TABLE");
				if( nPos == -1 ) {
					nql.bFailed = true;
					return;
					}
				nOpen = sSection.toUpperCase().lastIndexOf("<TABLE") + 1;
				sHTML = sSection.substring(0, nOpen) + "\0" + sSection.substring(nOpen) + "<\0" + sHTML;
				while( nPos!= -1 ) {
					// The section keeps the tag's attributes and its closing '>' but never
					// includes "</TABLE".
					sSection = sSection.substring(nPos + 6);
					nPos = FindNoCase(sSection, "<TABLE");
					}
				sSection = sSection.replace("\0", "");
				// -- is the match text in there? --
				if( sSection.indexOf(sMatchText) != -1 ) {
					nql.stack.popString();
					nql.stack.pushString(sSection);
					nql.bFailed = false;
					return;
					}
					nPos = FindNoCase(sHTML, "</TABLE");
				}
			// -- not found --
			nql.bFailed = true;
			return;
			}

		// -- table number found --
	  nCurrTableNumber = 0;
	  nPos = FindNoCase(sHTML, "</TABLE");
	  // -- while more tables -(we haven't found the one we want)
	  while( nPos != -1 ) {
	    sSection = sHTML.substring(0, nPos);
	    sHTML = sHTML.substring(nPos + 1);
	    nPos = FindNoCase(sSection, "<TABLE");
	    if( nPos == -1 ) {
	      nql.bFailed = true;
	      return;
	      }
	    nCurrTableNumber++;
	    nOpen = sSection.toUpperCase().lastIndexOf("<TABLE") + 1;
	    sHTML = sSection.substring(0, nOpen) + "\0" + sSection.substring(nOpen) + "<\0" + sHTML;
	    
	    // -- find the LAST <table --
	    while( nPos!= -1 ) {
	      sSection = sSection.substring(nPos + 6);
	      nPos = FindNoCase(sSection, "<TABLE");
	      }
	    sSection = sSection.replace("\0", "");

	    if( nCurrTableNumber == nTableNumber ) {
				nql.stack.popString();
	      nql.stack.pushString(sSection);
	      nql.bFailed = false;
	      return;
	      }
	      
	    nPos = FindNoCase(sHTML, "</TABLE");
	    }

	  // -- not found --
	  nql.bFailed = true;
	}

	// -- get a table row --
	public void tablerow()
	{
	boolean bHaveData;
	int   n,nPos;
	String sValue="";
	String sTableRow;
	String sHTML;

	  // -- no data? --
		nql.removeListSeparators();
	  if( nql.stack.getSize() == 0 ) {
	    nql.bFailed = true;
	    return;
	    }
	  sHTML = nql.stack.getString();

	  // -- find table row --

	  nPos = FindNoCase(sHTML, "<TR");
	  if( nPos == -1 ) {
	    nql.bFailed = true;
	    return;
	    }
	  // 3 is the length of "<TR".
	  sHTML = sHTML.substring(nPos + 3);

	  // A row ends at its own closing tag or at the next row or table tag, whichever comes first.
	  nPos = FindFirstNoCase(sHTML, "</TR>", "<TR", "</TABLE", "<TABLE");
	  if( nPos == -1 ) {
	    nql.bFailed = true;
	    return;
	    }

	  sTableRow = sHTML.substring(0, nPos);
	  sHTML = sHTML.substring(nPos);

	  // The rest of the page, starting at the row terminator, is pushed above the page. Repeated
	  // calls can therefore walk the rows one by one.
	  nql.stack.pushString(sHTML);

	  sHTML = "";

	  // -- populate all var$'s --
	  bHaveData = false;
	  // Each item after the first names one variable, filled in cell order. A variable with no
	  // matching cell gets "".
	  for( n = 1; n < nql.nItems; n++ ) {
	    bHaveData = false;
	    // -- find table data --
	    nPos = FindFirstNoCase(sTableRow, "<TH", "<TD");
	    if( nPos != -1 ) {
	      // 3 skips "<TD" or "<TH", and the next line then skips past the tag's '>'.
	      sTableRow = sTableRow.substring(nPos + 3);
	      nPos = sTableRow.indexOf(">");
	      if( nPos != -1 ) sTableRow = sTableRow.substring(nPos + 1);
	      // sTableRow is not advanced past the value, so the next pass finds the following cell
	      // tag beyond it.
	      nPos = FindFirstNoCase(sTableRow, "</TD", "</TH", "<TD", "<TH");
	      if( nPos != -1 ) {
	        bHaveData=true;
	        sValue = sTableRow.substring(0, nPos);
	        }
	      }
	    if( !bHaveData ) sValue = "";
	    nql.vars.beginAutoDeclare();
			int nVar = nql.vars.getVarIndex(nql.sItem[n]);
	    // Tags inside the cell are dropped before trimming.
	    sValue=DeTag(sValue);
			sValue = sValue.trim();
			nql.vars.setVar(nVar,sValue);
	    nql.vars.endAutoDeclare();
	    }

	  nql.bFailed = false;
	}

	// -- format a page for a Palm device or a WAP phone (HDML or WML) --
	public void formatpage()
	{
	String sTarget;
	String sTemplate;
	
	  nql.reduceExpressions();
		sTarget = nql.argumentValue(1);
	  if( nql.nItems > 2 )  sTemplate=nql.argumentValue(2); else sTemplate="";
	  sTarget = sTarget.trim();
	  sTarget=sTarget.toLowerCase();

	  // The target is trimmed and lower-cased first, so " PALM " selects the Palm format.
	  if( sTarget.equals("palm") ) {
	    FormatPageForPalm();
	    nql.bFailed=false;
	    return;
	    }
	  if( sTarget.equals("hdml") ) {
	    FormatPageForHDML();
	    nql.bFailed=false;
	    return;
	    }
	  if( sTarget.equals("wml") ) {
	    FormatPageForWML();
	    nql.bFailed=false;
	    return;
	    }
	  nql.bFailed=true;
	}

	// -- terminate() --
	public void terminate()
	{
		// -- nothing to clean up --
	}
	
private int FindNoCase(String sText, String sSearch) {
String sString;
String sSubstring;

	sString = sText;
	sSubstring = sSearch;
	sString = sString.toUpperCase();
	sSubstring = sSubstring.toUpperCase();
	return sString.indexOf(sSubstring);
}

/**
 * When sFind1 is absent the result is the position of sFind2.
 */
private int FindFirstNoCase(String sString, String sFind1, String sFind2) {
int nPos1;
int nPos2;
String sStringNoCase;
String sFindNoCase1;
String sFindNoCase2;

	// -- convert to lower case --
	// -- find position of target1 and target2 and return earliest --
	sStringNoCase = sString;
	sStringNoCase = sStringNoCase.toLowerCase();
	sFindNoCase1 = sFind1;
	sFindNoCase1 = sFindNoCase1.toLowerCase();
	sFindNoCase2 = sFind2;
	sFindNoCase2 = sFindNoCase2.toLowerCase();
	nPos1 = sStringNoCase.indexOf(sFindNoCase1);
	nPos2 = sStringNoCase.indexOf(sFindNoCase2);
	if( nPos1 == -1 ) return nPos2;
	if( nPos2 == -1 ) return nPos1;
	if( nPos1 < nPos2 ) return nPos1;
	return nPos2;
}

/**
 * Returns the lowest position found, or -1 when none of the four occurs. Positions -1, 12, 5, -1
 * give 5.
 */
private int FindFirstNoCase(String sString, String sFind1, String sFind2, String sFind3, String sFind4) {
int nPos1;
int nPos2;
int nPos3;
int nPos4;
int nLowest;
String sStringNoCase;
String sFindNoCase1;
String sFindNoCase2;
String sFindNoCase3;
String sFindNoCase4;

	// -- convert to lower case --
	// -- find lowest positioned instance of find targets --
	sStringNoCase = sString;
	sStringNoCase = sStringNoCase.toLowerCase();
	sFindNoCase1 = sFind1;
	sFindNoCase1 = sFindNoCase1.toLowerCase();
	sFindNoCase2 = sFind2;
	sFindNoCase2 = sFindNoCase2.toLowerCase();
	sFindNoCase3 = sFind3;
	sFindNoCase3 = sFindNoCase3.toLowerCase();
	sFindNoCase4 = sFind4;
	sFindNoCase4 = sFindNoCase4.toLowerCase();
	nPos1 = sStringNoCase.indexOf(sFindNoCase1);
	nPos2 = sStringNoCase.indexOf(sFindNoCase2);
	nPos3 = sStringNoCase.indexOf(sFindNoCase3);
	nPos4 = sStringNoCase.indexOf(sFindNoCase4);
	nLowest = nPos1;
	if( nLowest == -1 || (nPos2 != -1 && nPos2 < nLowest)) nLowest = nPos2;
	if( nLowest == -1 || (nPos3 != -1 && nPos3 < nLowest)) nLowest = nPos3;
	if( nLowest == -1 || (nPos4 != -1 && nPos4 < nLowest)) nLowest = nPos4;
	return nLowest;
}

/**
 * Everything from '<' to the next '>' is dropped, the brackets included. An unclosed '<' drops the
 * rest of the string, and a stray '>' is dropped as well.
 */
private String DeTag(String pString) {
  String sOld;
  String sNew;
  char[] buffer;
	char cChar;
  int nPos;
  int nLen;
	boolean bInTag=false;

  sOld = pString;
  sNew = "";

  // -- drop everything between < and > --
  nLen = sOld.length();
  buffer = new char[nLen];
  buffer = sOld.toCharArray();
  for( nPos=0; nPos<nLen; ++nPos ) {
    cChar = buffer[nPos];
    switch( cChar ) {
    	case '<':
    		bInTag = true;
    		break;
    	case '>':
    		bInTag = false;
    		break;
    	default:
    		if( !bInTag )
          sNew = sNew + cChar;
    		break;
      }
		}
	return sNew;
}

// -- Format page for compatibility with Palm PDAS --
private void FormatPageForPalm() {

String sPage;
String sData;
boolean bInTag = false;
boolean bInComment = false;
boolean bInScript = false;
String sTag;
String sText;
int nLen;
char c;
char[] pPage;
String sVerb="";

  // -- reduce page down to just the page body --
  sPage = nql.stack.popString();
  sPage = Body(sPage);

  // -- find the next tag --
  nLen = sPage.length();
  pPage = new char[nLen];
  pPage = sPage.toCharArray();
  sData = "";
  sTag = "";
  sText = "";
	
  // Text outside tags is copied, and of the tags only the listed verbs are kept.
  for( int nPos=0; nPos<nLen; ++nPos) {
    c = pPage[nPos];
    // -- in a tag? --
    if( bInTag ) {
      // -- end of tag? --
      if( c == '>' ) {
        // -- we can come out of an active comment tag here --

        if( bInComment && sTag.endsWith("--")) {
          bInComment = false;
					}
        if( !bInComment ) {
          //  -- terminate and dump the tag part --
          bInTag = false;
          sTag = sTag + ">";

          // -- identify the verb --
          sVerb=TagType(sTag);

          // -- keep only some tags --
          if( sVerb.equals("A") || sVerb.equals("FORM") || sVerb.equals("INPUT") ||
             sVerb.equals("TEXTAREA") || sVerb.equals("P") || sVerb.equals("BR") || 
             sVerb.equals("TABLE") || sVerb.equals("TR") || sVerb.equals("TH") || sVerb.equals("TD") ) {
            sData = sData + sTag;
            }

          // -- javaSCRIPT: its text is skipped up to the closing tag --
          if( sVerb.equals("SCRIPT") && !sTag.startsWith("</")) {
            bInScript = true;
						}
          if( sTag.endsWith("-->")) {
            bInComment = false;
						}
					}
				}
      else if( !bInScript ) {
        sTag = sTag + c;
        // A tag starting "<!" is a comment, and its text is absorbed until a '>' that follows
        // "--".
        if( sTag.equals("<!")) bInComment = true;
				}
			}
	  else if( bInScript && sPage.regionMatches(true, nPos, "</script", 0, 8) ) {
	    bInScript = false;
	    bInTag = true;
	    sTag = "<";
	    }
	  else if( bInComment || bInScript ) {
	    }
	  else {
	    // Pending text is flushed before every tag, so text and kept tags stay in page order.
	    if( c == '<' ) {
        sText.trim();
	      sData = sData + sText;
	      sText = "";

	      // -- new tag --
	      bInTag = true;
	      sTag = "<";

	      if( sTag.startsWith("<!-")) {
	        bInComment = true;
					}	        
	      }
	    else
	      sText=sText+c;
	    }
    }

  // -- dump the remaining text --
  sData = sData + sText;

  // The marker is appended after the converted body.
  sPage = sData + "\r\n(made Palm-friendly)\r\n";
  nql.stack.pushString(sPage);
}

// -- Format page for compatibility WITH WAP-ENABLED PHONES (format using HDML) --
private void FormatPageForHDML() {
String sPage;

  // -- reduce page down to just the page body --
  sPage = nql.stack.popString();
  sPage = Body(sPage);
	
	sPage = sPage + "\r\n(converted to HDML)\r\n";
	nql.stack.pushString(sPage);
}

// -- Format page for compatibility WITH WAP-ENABLED PHONES (format using WML) --
private void FormatPageForWML() {
String sPage;

  // -- reduce page down to just the page body --
  sPage = nql.stack.popString();
  sPage = Body(sPage);
	
	sPage = sPage + "\r\n(converted to WML)\r\n";
	nql.stack.pushString(sPage);
	}

// -- return only what lies inside the <BODY> section of a page --
private String Body(String sPage) {
String sData;
String sDataLower ;
int nPos;

  // -- keep a lower case copy for searching --
  sData = sPage;
  sDataLower = sData;
  sDataLower=sDataLower.toLowerCase();

  // -- just copy whatever is within the first <body> tag --
  nPos = sDataLower.indexOf("<body");
  if( nPos != -1 ) {
    sData = sData.substring(nPos);
    sDataLower = sDataLower.substring(nPos);
    nPos = sDataLower.indexOf(">");
    if( nPos != -1 ) {
      sData = sData.substring(nPos + 1);
      sDataLower = sDataLower.substring(nPos + 1);
      nPos = sDataLower.indexOf("</body");
      if( nPos != -1 ) {
        sData = sData.substring(0, nPos);
        sDataLower = sDataLower.substring(0, nPos);
				}
			}
    }

  // -- return what we have left --
  return sData;
	}

// -- Strip out more complex tags, return the basic tag type --
private String TagType(String sTag) {
int nPos;
String sResult;

  sResult=sTag;
  sResult=sResult.toUpperCase();
 
  // -- remove enclosing tag markers --
  if( sResult.startsWith("<")) 
    sResult = sResult.substring(1);
  if( sResult.endsWith(">")) 
    sResult = sResult.substring(0, sResult.length() - 1);
  sResult.trim();
  
  // -- remove all text after the first space --
  nPos = sResult.indexOf(" ");
  if( nPos != -1 )
    sResult = sResult.substring(0, nPos);
  if( sResult.startsWith("/")) 
    sResult = sResult.substring(1);

  return sResult;
}

// -- start or continue an interpretation session --
public void openhtml()
{
	// closehtml sets scan to null, so a new ScanHTML is created after it for the new page.
	if( bPageOpen ) closehtml();
  if( scan == null ) scan = new ScanHTML(nql);
  bPageOpen = true;

	String sHTML="";
	
	// -- get the page --
	sHTML = nql.stack.popString();

	// -- open the page session --
  scan.openhtml(sHTML);
	
  // -- finish --
	nql.bFailed = false;
}

// -- end an interpretation session --
public void closehtml()
{
	
  if( !bPageOpen ) {
		nql.bFailed=false;
		return;
		}
		
	// If closing throws, the message is printed, the session stays marked open, and bFailed is
	// left unchanged.
	try {
  // -- close the page --
    scan.closehtml();
  // -- clear pointers --
    scan=null;
    bPageOpen=false;
		nql.bFailed=false;
		}
	catch( Exception e ) {
		System.out.println("Exception: " + e);
		}
}

// -- set to first table --
public void firsttable()
{
	if( !bPageOpen ) {
		nql.bFailed=true;
		return;
		}
  nql.bFailed = !scan.firsttable();
	if( nql.bFailed ) nql.addToExecutionLog("%No tables in page");
}

// -- set to next table --
public void nexttable()
{
	if( !bPageOpen ) {
		nql.bFailed=true;
		return;
		}
  nql.bFailed = !scan.nexttable();
	if( nql.bFailed ) nql.addToExecutionLog("%No more tables in page");
}

// -- set to first row --
public void firstrow()
{
	if( !bPageOpen ) {
		nql.bFailed=true;
		return;
		}
  nql.bFailed = !scan.firstrow();
	if( nql.bFailed ) nql.addToExecutionLog("%No rows in table");
}

// -- set to next row --
public void nextrow()
{
	if( !bPageOpen ) {
		nql.bFailed=true;
		return;
		}
  nql.bFailed = !scan.nextrow();
	if( nql.bFailed ) nql.addToExecutionLog("%No more rows in table");
}

// -- set to first column --
public void firstcol()
{
	if( !bPageOpen ) {
		nql.bFailed=true;
		return;
		}
  nql.bFailed = !scan.firstcol();
	if( nql.bFailed ) nql.addToExecutionLog("%No columns in table");
}

// -- next column --
public void nextcol()
{
	if( !bPageOpen ) {
		nql.bFailed=true;
		return;
		}
  nql.bFailed = !scan.nextcol();
	if( nql.bFailed ) nql.addToExecutionLog("%No more columns in table");
}

// -- set to first table cell on page --
public void firstcell()
{
	if( !bPageOpen ) {
		nql.bFailed=true;
		return;
		}
  nql.bFailed = !scan.firstcell();
	if( nql.bFailed ) nql.addToExecutionLog("%No tables on page");
}

// -- next table cell --
public void nextcell()
{
	if( !bPageOpen ) {
		nql.bFailed=true;
		return;
		}
  nql.bFailed = !scan.nextcell();
	if( nql.bFailed ) nql.addToExecutionLog("%No more table cells on page");
}

// -- getcell
public void getcell()
{
	if( !bPageOpen ) {
		nql.bFailed=true;
		return;
		}
  sValue = scan.getcell();
	if( nql.bFailed ) nql.addToExecutionLog("%Not at a table cell");
	if( nql.nItems > 1 ) nql.vars.setVar(nql.sItem[1], sValue); else nql.stack.pushString(sValue);
}

// -- cell text --
public void getcelltext()
{
	if( !bPageOpen ) {
		nql.bFailed=true;
		return;
		}
  sValue = scan.getcelltext();
	if( nql.bFailed ) nql.addToExecutionLog("%Not at a table cell");
	if( nql.nItems > 1 ) nql.vars.setVar(nql.sItem[1], sValue); else nql.stack.pushString(sValue);
}

// -- get data from the row --
public void getrow()
{
int n;

	if( !bPageOpen ) {
		nql.bFailed=true;
		return;
		}
	nql.removeListSeparators();
	// The first variable takes the current cell without moving. Each further one first advances a
	// column, and variables set before a failure keep their values.
	for( n=1; n<nql.nItems; n++ ) {
		if( n>1 ) {
			if(!scan.nextcol()){
				nql.addToExecutionLog("%Insufficient cells in table column");
				nql.bFailed=true;
				return;
				}
			}
  	sValue = scan.getcelltext();
		nql.vars.setVar(nql.sItem[n], sValue);
		}
	nql.bFailed=false;
}

// -- get data from the column --
public void getcol()
{
int n;

	if( !bPageOpen ) {
		nql.bFailed=true;
		return;
		}
	nql.removeListSeparators();
	for( n=1; n<nql.nItems; n++ ) {
		if( n>1 ) {
			// (0,1,0) moves one row down in the same column.
			if(!scan.changetablepos(0,1,0)){
				nql.addToExecutionLog("%Insufficient cells in table row");
				nql.bFailed=true;
				return;
				}
			}
  	sValue = scan.getcelltext();
		nql.vars.setVar(nql.sItem[n], sValue);
		}
	nql.bFailed=false;
}

// -- settable --
public void settable() {
int nTable;

	if( !bPageOpen ) {
		nql.bFailed=true;
		return;
		}
	nql.reduceExpressions();
	String sTable = nql.sItem[1];
	// Integer.valueOf throws NumberFormatException on text that is not a number.
	nTable=Integer.valueOf(sTable);
	nql.bFailed = !scan.settable(nTable);
	if( nql.bFailed ) nql.addToExecutionLog("%Invalid table number");
}

// -- set row --
public void setrow() {
int nRow;

	if( !bPageOpen ) {
		nql.bFailed=true;
		return;
		}
	nql.reduceExpressions();
	String sRow = nql.sItem[1];
	nRow=Integer.valueOf(sRow);
	nql.bFailed = !scan.setrow(nRow);
	if( nql.bFailed ) nql.addToExecutionLog("%Invalid row");
}

// -- set column --
public void setcol() {
int nCol;

	if( !bPageOpen ) {
		nql.bFailed=true;
		return;
		}
	nql.reduceExpressions();
	String sCol = nql.sItem[1];
	nCol=Integer.valueOf(sCol);
	nql.bFailed = !scan.setcol(nCol);
	if( nql.bFailed ) nql.addToExecutionLog("%Invalid column");
}

// -- set table position --
public void settablepos() {
int nTableNew;
int nRowNew;
int nColNew;

	if( !bPageOpen ) {
		nql.bFailed=true;
		return;
		}
	nql.reduceExpressions();
	// -- use getInt since that allows for the use of negative values --
	nTableNew = getInt(nql.argumentValue(1));
	nRowNew = getInt(nql.argumentValue(2));
	nColNew = getInt(nql.argumentValue(3));
	nql.bFailed = !scan.settablepos(nTableNew, nRowNew, nColNew);
	if( nql.bFailed ) nql.addToExecutionLog("%Cannot set table position - coordinates out of range");
}

// -- changetablepos --
public void changetablepos() {
int nTableChg;
int nRowChg;
int nColChg;

	if( !bPageOpen ) {
		nql.bFailed=true;
		return;
		}
	nql.reduceExpressions();
	// -- use getInt since that allows for the use of negative values --
	nTableChg = getInt(nql.argumentValue(1));
	nRowChg = getInt(nql.argumentValue(2));
	nColChg = getInt(nql.argumentValue(3));
	nql.bFailed = !scan.changetablepos(nTableChg, nRowChg, nColChg);
	if( nql.bFailed ) nql.addToExecutionLog("%Cannot change table position - coordinates out of range");
}

// -- scan through table cells in the page, find the matching text in a cell --
public void findcell() {
String sSearchText;

	if( !bPageOpen ) {
		nql.bFailed=true;
		return;
		}
	nql.reduceExpressions();
	sSearchText = nql.sItem[1];
	nql.bFailed = !scan.findcellbytext(sSearchText);
	if( nql.bFailed ) nql.addToExecutionLog("%Not found");
}

// -- find the next matching cell --
public void findnextcell() {
String sSearchText;

	if( !bPageOpen ) {
		nql.bFailed=true;
		return;
		}
	nql.reduceExpressions();
	sSearchText = nql.sItem[1];
	nql.bFailed = !scan.nextcellbytext(sSearchText);
	if( nql.bFailed ) nql.addToExecutionLog("%Not found");
}

// -- returns the data structure of the current table --
public void gettabledata() {

	if( !bPageOpen ) {
		nql.bFailed=true;
		return;
		}
  sValue = scan.gettabledata();
	// The table data is pushed on the stack instead of being stored in a variable.
	nql.stack.pushString(sValue); // not meant to be in a variable
}

// -- returns the count of the number of tables in a page --
public void gettablecount() {

	if( !bPageOpen ) {
		nql.bFailed=true;
		return;
		}
	sValue = scan.nTables+"";
	nql.bFailed=false;
	if( nql.nItems > 1 ) nql.vars.setVar(nql.sItem[1], sValue); else nql.stack.pushString(sValue);
}

// -- scan for a cell type --
public void findcellbytype() {
String sType;

	if( !bPageOpen ) {
		nql.bFailed=true;
		return;
		}
	nql.reduceExpressions();
	sType = nql.sItem[1];
	nql.bFailed = !scan.findcellbytype(sType);
	if( nql.bFailed ) nql.addToExecutionLog("%Not found");
}

// -- scan for the next cell type --
public void findnextcellbytype() {
String sType;

	if( !bPageOpen ) {
		nql.bFailed=true;
		return;
		}
	nql.reduceExpressions();
	sType = nql.sItem[1];
	nql.bFailed = !scan.nextcellbytype(sType);
	if( nql.bFailed ) nql.addToExecutionLog("%Not found");
}

/**
 * A leading '-' is split off and applied afterwards, so "-5" gives 5 * -1 = -5. An empty string
 * throws on substring.
 */
private int getInt(String sText) {
int nSign;

	nSign = 1;
	sText = sText.trim();
	if( sText.substring(0,1).equals("-") ) {
		nSign = -1;
		sText = sText.substring(1);
		}
	return Integer.valueOf(sText).intValue()*nSign;
}

}
