package AlsaTor;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * Matches the current stack string against a pattern compiled with the org.apache.regexp RE class.
 * Captured groups either go into variables or fill a format string pushed on the stack.
 */
public class NQLRegExp
{
	NQL nql;							// reference to parent
	
	RE			pRegexp = null;
	
	boolean		bIgnoreCase		= false;
	boolean		bGlobal			= false;
	boolean		bMultiLine		= false;
	boolean		bSingleLine		= false;
	boolean		bMatch			= false;
	boolean		bSubstitute		= false;
	boolean		bSingleReplace 	= false;
	String		sSubstitute		= "";
	String		sErrMsg;
	
	//  constructor
	public NQLRegExp(NQL nql)
	{
		this.nql = nql;
	}
	
	/**************************************************************************
		MATCHREGEXP - matches the stack string against a regular expression
	**************************************************************************/
	void matchregexp() {
		sErrMsg = "";
		String	sExpression	= new String();
		String 	sFormat		= new String();
		String 	sVal		= new String();
		boolean bVariables	= false;
		int 	nVariables 	= 0;
		// Whitespace ignoring is switched off while this statement is handled.
		boolean	bOldIgnoreWS = nql.bIgnoreWhiteSpace;
		nql.bIgnoreWhiteSpace = false;

		switch (nql.nItemType[1]) {
			case 1:		// variable holding the expression
				sExpression = nql.vars.getVar(nql.sItem[1]);
				break;
			case 2:		// literal expression
				sExpression = nql.sItem[1];
				break;
			default:
				nql.reportError("Incomplete statement - variable or literal argument expected.");
				nql.bIgnoreWhiteSpace = bOldIgnoreWS;
				return;
		}
		
		// normalize the expression
		sExpression = NormalizeExpression(sExpression);
		if (sExpression.length() == 0) {
			nql.reportError("Invalid syntax in regular expression.");
			nql.bIgnoreWhiteSpace = bOldIgnoreWS;
			return;
		}
		
		if (bSubstitute == true || (bGlobal == true && !sSubstitute.equals("") )) {
			nql.reportError("Regular expression substitution operations not supported in this version of NQL.");
			nql.bIgnoreWhiteSpace = bOldIgnoreWS;
			return;
		}
			
		nql.removeListSeparators();				// eliminates separators leaving just sItems
		switch (nql.nItemType[2]) {
			case 1:		// variables receive the substrings of sStack
				bVariables = true;
				// Every item after the command and the expression is a variable that receives a
				// captured group.
				nVariables = nql.nItems - 2;
				break;

			case 2:		// literal format string
				sFormat = nql.sItem[2];		
				bVariables = false;
				break;
			default:
				nql.reportError("Incomplete statement - variable or literal argument expected.");
				nql.bIgnoreWhiteSpace = bOldIgnoreWS;
				return;
		}
		
		// The following line gets the current string to work on
		
		String sStack = nql.stack.getString();
		String sMatchTo = sStack;
		
		String sMsg = new String();
		
		// Case is ignored if either the /i modifier or the global match setting asks for it.
		if (bIgnoreCase == false)
			bIgnoreCase = nql.bMatchIgnoreCase;

		boolean bRet = MatchExpression(sExpression, sMatchTo);
		
		if (bRet == false){
			sMsg = "    %Not found";
			nql.addToExecutionLog(sMsg);
			nql.bFailed = true;
			nql.bIgnoreWhiteSpace = bOldIgnoreWS;
			return;
		}
		
		int nEnd = GetMatchEnd();			// end of the whole match
		
		if (bVariables == true) {
			String sVar = new String();
			int nSubstrings = GetSubstringCount() - 1;	// group 0 is the whole match
			
			// assign no more substrings than there are variables
			
			if (nSubstrings > nVariables)
			nSubstrings = nVariables;
			nql.vars.beginAutoDeclare();
			
			// Item i receives group i-1, because group 0 is the whole match. For items [cmd, expr,
			// a, b], a gets group 1 and b gets group 2.
			for (int i=2; i<(nSubstrings + 2); i++) {
				sVar = nql.sItem[i];
				sVal = GetSubstring(i - 1); // because we are skipping the match itself
				nql.vars.setVar(sVar, sVal);
			}
			nql.vars.endAutoDeclare();
		}
		else
			sVal = GetReplaceString(sFormat);
		
		// Everything up to the end of the match is removed from the stack string, including any
		// text before the match. For "abc123def" with a match ending at 6, "def" remains.
		if (nEnd <= sStack.length()) {
			// strips off that which was already parsed
			sStack = sStack.substring(nEnd);
			nql.stack.popString();
			nql.stack.pushString(sStack);
		}
		
		// The filled format string is pushed on top of the remaining stack string.
		if (bVariables == false) {
			nql.stack.pushString(sVal);
			sMsg = "    Pattern matched";
		}
		else {
			int nLen = nql.stack.getSize();
			sMsg = new StringBuffer("    Pattern matched, ").append(nLen).append(" bytes left on stack").toString();
		}
		
		nql.bFailed = false;
		nql.addToExecutionLog(sMsg);
		nql.bIgnoreWhiteSpace = bOldIgnoreWS;
	}
	
	void terminate() {
		pRegexp = null;
	}	
	
	private boolean MatchExpression(String sExpression, String sMatchTo) {
		int nFlags;
		boolean bRet;
		
		if (bIgnoreCase == false) {
			nFlags = 0;
		}
		else {
			nFlags = RE.MATCH_CASEINDEPENDENT;
		}
		
		// When both modifiers are set, multiline wins over single-line.
		if (bMultiLine == true)
			nFlags += RE.MATCH_MULTILINE;
		else if (bSingleLine == true)
			nFlags += RE.MATCH_SINGLELINE;
		
		try {
			// The pattern is compiled on every match. pRegexp keeps the last compiled one, and the
			// getters below return empty defaults while it is null.
			pRegexp = new RE(sExpression, nFlags);
			bRet = true;
			
		} catch (RESyntaxException e) {
			sErrMsg = "Syntax error during expression compilation";
			return false;
		}

		try {
			bRet = pRegexp.match(sMatchTo);
			return bRet;
		}
		catch (Exception e) {
			sErrMsg = "Exception occurred during match";
			return false;
		}
	}
	
	private int GetSubstringCount() {
		if (pRegexp == null) {
			return 0;
		}
		
		int nRet = 0;
		try {
			nRet = pRegexp.getParenCount();
			return nRet;
		}
		catch (Exception e) {
			sErrMsg = "Exception occurred during paren count";
			return 0;
		}
	}
	
	private String GetSubstring(int nIndex) {
		if (pRegexp == null) {
			return "";
		}
		
		String sRet = "";
		try {
			sRet = pRegexp.getParen(nIndex);
			return sRet;
		}
		catch (Exception e) {
			sErrMsg = "Exception occurred during data extraction";
			return "";
		}
	}

	private String NormalizeExpression(String sExpression) {
		// set defaults for regex match
		bIgnoreCase = false;
		bGlobal = false;
		bMultiLine = false;
		bSingleLine = false;
		bMatch = false;
		bSubstitute = false;
		bSingleReplace = false;
		sSubstitute = new String();
		
		String sReturn = sExpression;
		int nLen = sReturn.length();
		boolean bModifiers = false;
		int nPosMod1 = 0;
		int nPosMod2 = 0;
		
		// Accepted forms are m/expr/mods, s/expr/repl/mods and /expr/mods. Any other text is
		// returned unchanged and used as the raw pattern.
		if (sReturn.startsWith("m/")) {
			// match detected
			nPosMod1 = 1;	//second character
			bModifiers = true;
			bMatch = true;
		}
		else if (sReturn.startsWith("s/")) {
			// substitute detected
			nPosMod1 = 1;
			bModifiers = true;
			bSubstitute = true;
		}
		
		if (!bModifiers && sReturn.startsWith("/")) {
			nPosMod1 = 0;
			bModifiers = true;			
		}
		
		if (bModifiers) {
			// ensure the search expression ends with a modifier
			String sEnd = sReturn.substring(nLen-1);
			if (sEnd.equals("i") || sEnd.equals("g") ||
			sEnd.equals("m") || sEnd.equals("s")) {
				
				// if there's no end slash, then locate the last one
				nPosMod2 = sReturn.lastIndexOf('/');
				// If the last slash is the opening one, the expression has no closing slash.
				if (nPosMod2 == nPosMod1 || nPosMod2 == -1) {
					sErrMsg = "Invalid expression syntax";
					return "";
				}
				String sRight = sReturn.substring(nPosMod2);
				if (sRight.length() != 0) {
					// any number of modifiers are allowed
					sRight = sRight.toLowerCase();	//makes sRight not case sensitive
					// Modifier letters may appear in any order and any case after the last slash.
					if (sRight.indexOf("i")!= -1) {bIgnoreCase = true;}
					if (sRight.indexOf("m")!= -1) {bMultiLine = true;}
					else if (sRight.indexOf("s")!= -1) {bSingleLine = true;}
					if (sRight.indexOf("g")!= -1){bGlobal = true;}
				}
			}
			else if (!sEnd.equals("/") || nLen - 1 == nPosMod1) {
				// no end slash found
				sErrMsg = "Invalid expression syntax";
				return "";
			} else
				// good normal end slash found
				nPosMod2 = nLen - 1;

			// extract the expression
			sReturn = sReturn.substring(nPosMod1 + 1, nPosMod2);
			
			int nPos = sReturn.lastIndexOf('/');
			// substitution token check
			// check for forward slash, and escape correctness
			if (nPos != -1 && nPos != 0 && sReturn.charAt(nPos - 1) != '\\' ) {
				sSubstitute = sReturn.substring(nPos+1);
				sReturn = sReturn.substring(0, nPos);
			}	
		}
		
		return sReturn;
	}
	
	// substitute ampersands and replacements
	private String GetReplaceString(String sFormat) {
		if (pRegexp == null)
			return "";

		String sTemp = new String(sFormat);
		StringBuffer buff = new StringBuffer();
		int nPos = 0;

		scanAmpersand:
		{
			// if there's no ampersand, skip this scan
			if (sTemp.indexOf('&') == -1) {
				break scanAmpersand;
			}
			
			nPos = sTemp.indexOf('&');
			while (nPos != -1) {
				// loop through all the ampersands
	
				buff.append(sTemp.substring(0, nPos));		
				sTemp = sTemp.substring(nPos + 1);

				buff.append(GetSubstring(0));			
				
				nPos = sTemp.indexOf('&');
			}
			
			// now get the last portion of the string buffer
			buff.append(sTemp);
			
			// copy the stringbuffer contents into the tmp string
			sTemp = new String(buff.toString());
			buff = new StringBuffer();
		}		
		
		scanBackSlash:
		{
			// now check for the programmer token (\#).
			// if there's no programmer token, just return exactly what was passed in
			if (sTemp.indexOf('\\') == -1) {
				break scanBackSlash;
			}
			
			nPos = sTemp.indexOf('\\');
			while (nPos != -1) {
				// loop through all the \# tokens
	
				buff.append(sTemp.substring(0, nPos));		
				sTemp = sTemp.substring(nPos + 1);
				if (sTemp.length() == 0) {
					buff.append('\\');
					break;
				}

				// get the token number
				String sParen = sTemp.substring(0, 1);
				sTemp = sTemp.substring(1);

				int nParen = nql.toInt(sParen);

				String sParenVal = GetSubstring(nParen);
				if (sParenVal != null)
					buff.append(sParenVal);
				
				nPos = sTemp.indexOf('\\');
			}
			
			// now get the last portion of the string buffer
			buff.append(sTemp);
			
			// copy the stringbuffer contents into the tmp string
			sTemp = new String(buff.toString());

		}           

		return sTemp;
	}
	
	private int GetMatchEnd() {
		if (pRegexp == null) {
			return 0;
		}
		
		int nRet = 0;
		try {
			// This is the end offset of the whole match. On failure it returns 0, which leaves the
			// stack string whole.
			nRet = pRegexp.getParenEnd(0);
			return nRet;
			}
		catch (Exception e) {
			return 0;
		}
	}
}
