/*
 * Matches a pattern of literal text, '*' wildcards and '{name}' or '{name=type}' variables against
 * the string read from the NQL stack. It returns 0 on success, 1 when the pattern is invalid or
 * nothing matches, and 2 when a typed value fails its check with no data left to retry on.
 * matchPattern normalizes whitespace in pattern and data, splits the pattern into text segments
 * that alternate with captures, finds each text segment in turn, and sizes each capture from the
 * gap before the next text. An attempt that matched at least one segment but failed is retried on
 * data with its front cut off, so the data shrinks until a match is found or nothing is left. On
 * success the values go to nql.vars and optionally to nql.output, the stack string is replaced by
 * the normalized text left after the match, and matchDataType serves only the typed-variable
 * check.
 */
package AlsaTor;

public class MatchFunc
{
    /**
     * bPartial lets a match end early: once a text segment has matched, a later text segment that
     * can't be found ends the pattern there instead of failing it. bAutoOutput also writes each
     * variable through nql.output, inside the record tag when nql.sRecordTag is non-empty. The
     * data comes from nql.stack.getString(), and popString and pushString are called only on
     * success.
     */
    public static int matchPattern (String sPattern, boolean bPartial, boolean bAutoOutput, NQL nql) {
	// Sizes the segment arrays below; the first text segment takes one entry, each '*' adds two
	// and each '{...}' adds two, so n wildcards and m variables need 1 + 2n + 2m entries.
	int MAX_PATTERNS = 256;
	// The switch below uses the literals 0, 1 and 2, and the later loops test for 2, so these
	// values can't change on their own.
	int SEG_TEXT = 0;  // Normal text
	int SEG_WILDCARD = 1;  // *
	int SEG_VAR = 2;  // {name}
	// Per-segment state: the literal text or the variable name with any '=type', the kind, and the
	// start and length within the current attempt's normalized data.
	String[] sPatternText = new String[MAX_PATTERNS];
	int[] nPatternType = new int[MAX_PATTERNS];
	int[] nPatternPos = new int[MAX_PATTERNS];
	int[] nPatternLen = new int[MAX_PATTERNS];
	int nPatternIndex = 0;
	int nPatterns = 0;
	int nMatches = 0;
	int nVariables =0;
        int p = 0;
	NQL thisNQL = nql;

	String sVariableName;
	String sVariableValue;
	int nEndingIndex;

	// When set, a trace of every segment's type, text, position and length is collected and shown
	// through thisNQL.show on the success path and the final failure path.
	boolean bDebug = false;
	String sDebugMsg = "Match Debug\r\n\r\n";
	String sDebugLine = "";

        // Last character kept from the pattern, with line breaks excluded; it collapses whitespace
        // runs and lets the checks below see what came just before '{' or '*'.
        char cLastChar = '\0';

        int nPos = 0;
        String sPatternNormalized = "";
        int nLen = sPattern.length();
        boolean bInWildcard = false;
        boolean bPatternValid = true;

        // Line breaks are dropped, and each run of spaces and tabs becomes one space; a line break
        // inside a run doesn't split it because it never updates cLastChar. Example: 'a', space,
        // tab, CR, LF, space, 'b' becomes "a b".
        while (nPos < nLen) {
            char cChar = sPattern.charAt(nPos);
            if (((cChar != '\r') && (cChar != '\n')))
            {
                if (((cChar != ' ') && (cChar != '\t')))
                {
                    sPatternNormalized = new StringBuffer().append(sPatternNormalized).append(cChar).toString();
                }
                else if (((cLastChar != ' ') && (cLastChar != '\t')))
                {
                    sPatternNormalized = new StringBuffer().append(sPatternNormalized).append(" ").toString();
                }

                // Braces must pair without nesting, and '{' or '*' right after '}' or '*' is
                // rejected, since the empty text segment between two captures would be found at
                // once and leave the first capture empty. A space between them is enough, as
                // cLastChar then holds the space.
                if (cChar == '{')
                {
                    if (bInWildcard) bPatternValid = false;
                    if (cLastChar == '}') bPatternValid = false;
                    if (cLastChar == '*') bPatternValid = false;

                    bInWildcard = true;
                }

                // A '}' without an open '{' is rejected.
                if (cChar == '}')
                {
                    if (bInWildcard == false) bPatternValid = false;
                    bInWildcard = false;
                }

                // A '*' inside braces is rejected, so a variable name can't contain one.
                if (cChar == '*')
                {
                    if (bInWildcard) bPatternValid = false;
                    if (cLastChar == '}') bPatternValid = false;
                    if (cLastChar == '*') bPatternValid = false;
                }

                cLastChar = cChar;
            }
            nPos = nPos + 1;
        }

        // A '{' still open at the end is rejected.
        if (bInWildcard) bPatternValid = false;

        // Returns before the data is read, so the stack is left as it was; the failure is reported
        // through nql and nql.bFailed.
        if (bPatternValid == false)
        {
            nql.reportError("Cannot match - invalid pattern");
            nql.bFailed = true;
            return 1;
        }

        String sDataRaw = nql.stack.getString();

        nLen = sDataRaw.length();
        cLastChar = '\0';
        int nNormalizedIndex = 0;  // Index into normalized data string

        // Normalize whitespace and drop line breaks in the data string

		char[] cNormalizedString = new char[nLen];
                char[] cDataRawArray = sDataRaw.toCharArray();

        // cNormalizedString is given the raw length, which is always enough because normalization
        // never adds characters; nNormalizedIndex ends as the normalized length.
        for (nPos = 0; nPos <nLen; nPos ++)
        {
            if (((cDataRawArray[nPos] != '\r') && (cDataRawArray[nPos] != '\n')))
            {
                if (((cDataRawArray[nPos] != ' ') && (cDataRawArray[nPos] != '\t')))
                {
                    cNormalizedString[nNormalizedIndex] = cDataRawArray[nPos];
                    nNormalizedIndex ++;
                }
                else if (((cLastChar != ' ') && (cLastChar != '\t')))
                {
                    cNormalizedString[nNormalizedIndex] = ' ';
                    nNormalizedIndex ++;
                }

                cLastChar = cDataRawArray[nPos];
            }
        }

        String sDataNormalized = String.copyValueOf(cNormalizedString, 0, nNormalizedIndex);
        // sDataNormalizedCopy holds each attempt's data as it was before any lowercasing or
        // cutting; every stored position indexes into it and every captured value is cut from it.
        String sDataNormalizedCopy = sDataNormalized;

        // *** Start matching algorithm

        int nFinalPos = -1;

        boolean bFailed = false;

        nPos = 0;
        // Characters consumed from the attempt's data so far; adding it to an index found in the
        // shortened sDataNormalized gives a position in sDataNormalizedCopy.
        int nOffset = 0;

        // Outer loop iterates again when a variable fails its data type check
        boolean bContinueOuterWhileLoop = true;
        while (bContinueOuterWhileLoop == true)
        {
            bContinueOuterWhileLoop = false;

            // Inner loop iterates when 'match with deletion' occurs
            boolean bContinueInnerWhileLoop = true;
            while (bContinueInnerWhileLoop == true)
            {
                bContinueInnerWhileLoop = false;

                nMatches = 0;
                // Each attempt starts from the current sDataNormalized, which a retry has already
                // shortened, so positions in this attempt are relative to that shorter data.
                sDataNormalizedCopy = sDataNormalized.toString();

                // Build pattern

                nPatternIndex = 0;
                // Segment 0 is always text, possibly empty. '*' adds a wildcard and then a new
                // text segment, '{' adds a variable whose characters form its name, and '}' adds a
                // text segment, so the last segment is always text. Example: "Name: {n=int} *;"
                // gives text "Name: ", variable "n=int", text " ", wildcard, text ";". Rebuilding
                // on every attempt also restores nPatterns after a partial match has cut it.
                sPatternText[0] = "";
                nPatternType[0] = SEG_TEXT;
                nPatterns = 1;
                nLen = sPatternNormalized.length();

                for (nPos = 0; nPos <nLen; nPos ++)
                {
                    char cChar = sPatternNormalized.charAt(nPos);
                    boolean bProcessed = false;

                    if (cChar == '*')
                    {
                        nPatternIndex = nPatternIndex + 1;
                        sPatternText[nPatternIndex] = "";
                        nPatternType[nPatternIndex] = SEG_WILDCARD;
                        nPatterns = nPatterns + 1;

                        nPatternIndex = nPatternIndex + 1;
                        sPatternText[nPatternIndex] = "";
                        nPatternType[nPatternIndex] = SEG_TEXT;
                        nPatterns = nPatterns + 1;

                        bProcessed = true;
                    }

                    if (cChar == '{')
                    {
                        nPatternIndex = nPatternIndex + 1;
                        sPatternText[nPatternIndex] = "";
                        nPatternType[nPatternIndex] = SEG_VAR;
                        nPatterns = nPatterns + 1;
                        bProcessed = true;
                    }

                    if (cChar == '}')
                    {
                        nPatternIndex = nPatternIndex + 1;
                        sPatternText[nPatternIndex] = "";
                        nPatternType[nPatternIndex] = SEG_TEXT;
                        nPatterns = nPatterns + 1;
                        bProcessed = true;
                    }

                    // Any other character, spaces included, joins the segment now open, so spaces
                    // inside braces become part of the name.
                    if (bProcessed == false)
                    {
                        String s = sPatternText[nPatternIndex];
                        s = new StringBuffer().append(s).append(cChar).toString();
                        sPatternText[nPatternIndex] = s;
                    }
                }

                // Only the working string is lowercased, so captured values keep their case.
                if (nql.bMatchIgnoreCase)
                {
                    sDataNormalized = sDataNormalized.toLowerCase();
                }

                bFailed = false;
                nOffset = 0;

                for (p = 0; p <nPatterns; p ++)  // Iterates over each segment of the pattern
                {
                    if (bDebug)
                    {
                        sDebugMsg = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(sDebugMsg).append("Section ").toString()).append(p).toString()).append("  Type ").toString();
                        sDebugMsg = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(sDebugMsg).append(nPatternType[p]).toString()).append("  Text '").toString()).append(sPatternText[p]).toString();
                        sDebugMsg = new StringBuffer().append(sDebugMsg).append("'\r\n").toString();
                    }

                    switch (nPatternType[p])
                    {
                        case 0: // SEG_TEXT

                            String sCopy = sPatternText[p].toString();

                            if (nql.bMatchIgnoreCase)
                            {
                                sCopy = sCopy.toLowerCase();
                            }

                            // indexOf of an empty text segment returns 0, so an empty segment
                            // matches where the remaining data starts; a pattern that begins with
                            // a capture therefore starts at the front of the data.
                            nPos = sDataNormalized.indexOf(sCopy);  // Search using normalized data string

                            // Use the last occurrence of the leading text that comes before the end pattern

                            String sEndPattern;

                            // For the first segment only, the leading text moves forward to its
                            // last occurrence before the next occurrence of the final text
                            // segment. Example: data "<b>x<b>y</b>" with pattern "<b>{v}</b>":
                            // "<b>" is first at 0, the remainder "x<b>y</b>" has "<b>" at 1 and
                            // "</b>" at 5, so nPos becomes 4 and v gets "y". An empty final text
                            // is found at 0 and a one-segment pattern finds itself at the same
                            // place, so both keep the first occurrence.
                            if (((p == 0) && (nPos != -1) && (sCopy.length() > 0)))
                            {

                                sEndPattern = sPatternText[nPatterns - 1].toString();

                                if (thisNQL.bMatchIgnoreCase)
                                {
                                    sEndPattern = sEndPattern.toLowerCase();
                                }

                                String sRemainder = sDataNormalized.substring(nPos + sPatternText[p].length());

                                int nPos2 = sRemainder.indexOf(sCopy);
                                int nPos3 = sRemainder.indexOf(sEndPattern);

                                while (nPos2 != -1)
                                {
                                    if ((((nPos3 == -1)) || ((nPos3 > nPos2))))
                                    {
                                        nPos = nPos + sPatternText[p].length() + nPos2;
                                        sRemainder = sDataNormalized.substring(nPos + sPatternText[p].length());
                                        nPos2 = sRemainder.indexOf(sCopy);
                                        nPos3 = sRemainder.indexOf(sEndPattern);
                                    }
                                    else
                                    {
                                        nPos2 = -1;
                                    }
                                }
                            }

                            if (nPos == -1)
                            {
                                if (((bPartial) && (nMatches >0)))  // Pattern not found; if partial match indicated, return with partial success
                                {
                                    // Cutting nPatterns to p keeps only the segments handled so
                                    // far; p is set to the new count because the break only leaves
                                    // the switch, not the for loop.
                                    nPatterns = p;
                                    p = nPatterns;
                                    break;
                                }
                                else  // Partial match not indicated; return with failure
                                {
                                    // Ends this attempt; the check after the loop decides whether
                                    // a shortened retry follows.
                                    bFailed = true;
                                    p = nPatterns;
                                    break;
                                }
                            }

                            nMatches ++;
                            // Positions count from the attempt's data start: with 7 characters
                            // already consumed and the text found at 1 in the rest, the segment
                            // starts at 8, and nOffset moves to 8 plus the text's length.
                            nPatternPos[p] = nOffset + nPos;
                            nPatternLen[p] = sPatternText[p].length();
                            nOffset = nOffset + nPos + sPatternText[p].length();

                            // Cutting after the match makes the next search begin behind this
                            // segment.
                            sDataNormalized = sDataNormalized.substring(nPos + sPatternText[p].length());

                            if (p >0)
                            {
                                // A capture before this text (type 0 is SEG_TEXT) gets its length
                                // only now, as the distance from its start to this text's start;
                                // in the example above, a capture starting at 7 gets length 1.
                                if (nPatternType[p - 1] != 0)
                                {
                                    nPatternLen[p - 1] = nPatternPos[p] - nPatternPos[p - 1];
                                }
                            }

                            break;

                        case 1: // SEG_WILDCARD

                            // A capture starts where the previous segment ends; its length is
                            // filled in when the following text segment is found.
                            if (p >0)
                            {
                                nPatternPos[p] = nPatternPos[p - 1] + nPatternLen[p - 1];
                            }

                            break;

                        case 2: // SEG_VAR

                            // Placed the same way as a wildcard.
                            if (p >0)
                            {
                                nPatternPos[p] = nPatternPos[p - 1] + nPatternLen[p - 1];
                            }

                            break;
                        default:
                    }

                    if (bDebug)
                    {
                        sDebugMsg = new StringBuffer().append(sDebugMsg).append("    Pos ").toString();
                        sDebugMsg = new StringBuffer().append(sDebugMsg).append(nPatternPos[p]).toString();
                        sDebugMsg = new StringBuffer().append(sDebugMsg).append("  Len ").toString();
                        sDebugMsg = new StringBuffer().append(sDebugMsg).append(nPatternLen[p]).toString();
                        sDebugMsg = new StringBuffer().append(sDebugMsg).append("\r\n").toString();
                    }
                } // Pattens

                if (bFailed)
                {
                    if ((nMatches > 0) && (sDataNormalizedCopy.length() > 0))  // Earlier segments matched; retry with the leading text dropped from the data
                    {
                        // The retry removes nPatternLen[0] characters (at least one, so an empty
                        // leading text still shortens the data) from the front of this attempt's
                        // data, not everything up to where the leading text was found.
                        // Positions in the next attempt are relative to the shortened copy.
                        sDataNormalized = sDataNormalizedCopy.substring(Math.max(1, nPatternLen[0]));
                        // Every retry shortens the data by at least one character, so the loops
                        // end once the data is empty or its first segment no longer matches.
                        bContinueInnerWhileLoop = true;  // Cause an iteration of the inner while loop
                    }
                    else
                    {
                        if (bDebug)
                        {
                            sDebugMsg = new StringBuffer().append(sDebugMsg).append("\r\n\r\nReturn value 1 (fail)").toString();
                            thisNQL.show(sDebugMsg);
                        }
                        // Reached when not even the first segment matched or no data is left; the
                        // stack and the output are untouched.
                        return 1;
                    }
                }

            } // inner while loop

            // bInRecord keeps the opening tag from being written again when the outer loop retries
            // after a type mismatch; the closing tag below clears it.
            if (bAutoOutput)
            {
                if (thisNQL.sRecordTag.length() > 0)
                {
                    if (! thisNQL.bInRecord)
                    {
                        thisNQL.output("<" + nql.sRecordTag + ">");
                        thisNQL.bInRecord = true;
                    }
                }
            }

            // Stays -1 only if no segment is used, in which case the stack isn't changed below.
            nFinalPos = -1;
            nEndingIndex = 0;

            for (p = 0; p <nPatterns; p ++)  // Checks typed variables before any variable is set or output
            {
                // Only variables whose name holds '=' are typed, and the text after the first '='
                // names the type: "{total=amount}" checks its value as an amount.
                if ((nPatternType[p] == 2) && (sPatternText[p].indexOf("=") != -1))
                {
                    sVariableValue = sDataNormalizedCopy.substring(nPatternPos[p], nPatternPos[p] + nPatternLen[p]);

                    if (! matchDataType(sVariableValue, sPatternText[p].substring(sPatternText[p].indexOf("=") + 1)))
                    {
                        // After a successful pass segment 0 has always matched, so nMatches is at
                        // least one and 2 is returned only when the data is empty.
                        if ((nMatches > 0) && (sDataNormalizedCopy.length() > 0))  // Data type mismatch; retry
                        {
                            sDataNormalized = sDataNormalizedCopy.substring(Math.max(1, nPatternLen[0]));
                            // The break leaves the check loop, and the continue below starts a
                            // fresh inner pass on the shortened data before any variable is set.
                            bContinueOuterWhileLoop = true;  // Cause an iteration of the outer while loop
                            break;
                        }

                        return 2;
                    }
                }
            }

            if (bContinueOuterWhileLoop)
            {
                continue;
            }

            for (p = 0; p <nPatterns; p ++)  // Iterates over each segment of the pattern, assigning variable contents
            {
                // Rewritten for every segment, so it ends as the end of the last segment used,
                // where the remaining data begins.
                nFinalPos = nPatternPos[p] + nPatternLen[p];

                if (nPatternType[p] == 2)
                {
                    sVariableName = sPatternText[p].toString();

                    nEndingIndex = nPatternPos[p] + nPatternLen[p];

                    sVariableValue = sDataNormalizedCopy.substring(nPatternPos[p], nEndingIndex);

                    int nPos2 = sVariableName.indexOf("=");

                    if (nPos2 != -1)
                    {
                        // The text after '=' in a variable name selected the type checked above.
                        // Only the part before '=' is used as the name.
                        sVariableName = sVariableName.substring(0, nPos2);
                    }

                    // An empty name, as from "{}" or "{=int}", sets no variable.
                    if (sVariableName.length() > 0)
                    {
                        thisNQL.vars.setVar(sVariableName, sVariableValue);
                    }

                    // The tag uses the name without its '=type' and the value exactly as captured.
                    if (bAutoOutput)
                    {
                        thisNQL.output(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append("<").append(sVariableName).toString()).append(">").toString()).append(sVariableValue).toString()).append("</").toString()).append(sVariableName).toString()).append(">").toString());
                    }
                }
            }

	} // Outer while loop

	// Closes the record after every successful match when a record tag is set, whether or not this
	// call opened it.
	if (bAutoOutput)
        {
            if (thisNQL.sRecordTag.length() > 0)
            {
                thisNQL.output("</" + thisNQL.sRecordTag + ">\r\n");
                thisNQL.bInRecord = false;
            }
        }

        // Getting rid of matched text from the data string

        if (nFinalPos != -1)
        {
            // The data is replaced by its normalized remainder, so line breaks and whitespace runs
            // in the rest are gone after a match. Example: data "a: 1;" then CR LF then "b: 2"
            // matched by "a: {x};" sets x to "1", and "b: 2" is pushed back.
            nql.stack.popString();
            nql.stack.pushString(sDataNormalizedCopy.substring(nFinalPos));
        }

	if (bDebug)
        {
            sDebugMsg = new StringBuffer().append(sDebugMsg).append("\r\n\r\nReturn value 0 (success)").toString();
            thisNQL.show(sDebugMsg);
        }

	return 0;

    }

    /**
     * Returns whether a captured value fits a type: "amount", "int", "color", "hex" and "text",
     * compared after trimming and lowercasing, choose built-in checks, and any other type text is
     * read as a custom list. The value is trimmed and lowercased before every check, and each
     * built-in check needs at least one counted character.
     */
    private static boolean matchDataType(String sCheckValue, String sDataType) {
	int MATCHTYPE_CUSTOM = 0;
	int MATCHTYPE_AMOUNT = 1;
	int MATCHTYPE_INT = 2;
	int MATCHTYPE_COLOR = 3;
	int MATCHTYPE_HEX = 4;
	int MATCHTYPE_TEXT = 5;
            
        String sType = sDataType.toString();
        sType = sType.trim();
        sType = sType.toLowerCase();
        
        // The switch uses the literals 0 to 5, so these constants can't change on their own; type
        // text that matches none of the names leaves nType at 0, the custom list.
        int nType = 0;
        
        if (sType.equals("amount")) nType = MATCHTYPE_AMOUNT;
        if (sType.equals("int")) nType = MATCHTYPE_INT;
        if (sType.equals("color")) nType = MATCHTYPE_COLOR;
        if (sType.equals("hex")) nType = MATCHTYPE_HEX;
        if (sType.equals("text")) nType = MATCHTYPE_TEXT;
        
        String sValue = sCheckValue.toString();
        sValue = sValue.trim();
        sValue = sValue.toLowerCase();
        
        int nLen = sValue.length();
        
        char c;
        int nDec = 0;
        int nDigits = 0;
        int nPos = 0;
        // The custom template is the type text as given, untrimmed, with a '|' added so the last
        // alternative also ends in a separator.
        String sTemplate = sDataType.toString();
        sTemplate = new StringBuffer().append(sTemplate).append("|").toString();

        
        switch (nType) {
            
            case 0:  // CUSTOM: wildcard patterns separated by '|'
                // Alternatives are lowercased and tried in order, and the first that fits returns
                // true: "*x*" tests containment, "x*" a prefix, "*x" a suffix, anything else
                // equality. Empty alternatives are skipped, and spaces around '|' stay part of an
                // alternative. Example: value " Red " against "red|blue*" matches the first
                // alternative after trimming.
                nPos = sTemplate.indexOf("|");
                
                while (nPos != -1)
                {
                    String sPattern = sTemplate.substring(0, nPos);
                    sPattern = sPattern.toLowerCase();
                    sTemplate = sTemplate.substring(nPos + 1);
                    
                    nLen = sPattern.length();
                    boolean bChecked = false;
                                        
                    if (nLen == 0)
                    {
                        bChecked = true;
                    }
                                        
                    if (! bChecked)
                    {
                        // The length checks keep "*" and "**" out of the contains test; a lone "*"
                        // falls through to the equality test and matches only the value "*".
                        if (sPattern.charAt(0) == '*')
                        {
                            if (sPattern.charAt(nLen - 1) == '*')
                            {
                                if (nLen > 2)
                                {
                                    bChecked = true;
                                    sPattern = sPattern.substring(1, nLen - 1);
                                    
                                    if (sValue.indexOf(sPattern) != -1)
                                    {
                                        return true;
                                    }
                                }
                            }
                        }
                    }

                    if (! bChecked)
                    {
                        if (sPattern.charAt(nLen - 1) == '*')
                        {
                            if (nLen > 1)
                            {
                                bChecked = true;
                                sPattern = sPattern.substring(0, nLen - 1);
                                
                                if (sValue.startsWith(sPattern))
                                {
                                    return true;
                                }
                            }
                        }
                    }
                    
                    if (! bChecked)
                    {
                        if (sPattern.charAt(0) == '*')
                        {
                            if (nLen > 1)
                            {
                                bChecked = true;
                                sPattern = sPattern.substring(1);
                                
                                if (sValue.endsWith(sPattern))
                                {
                                    return true;
                                }
                            }
                        }
                    }
                    
                    // Any alternative still unchecked, including one with '*' only in the middle,
                    // is compared whole.
                    if (! bChecked)
                    {
                        bChecked = true;
                        
                        if (sValue.equals(sPattern))
                        {
                            return true;
                        }
                    }

                    nPos = sTemplate.indexOf("|");
                }
                
                return false;
                
            case 1:  // AMOUNT
                // The value must start with '$', and the text after it is trimmed, so "$ 1,234.50"
                // passes.
                if (sValue.length() == 0 || sValue.charAt(0) != '$')
                {
                    return false;
                }
                
                nDigits = 0;
                sValue = sValue.substring(1);
                sValue = sValue.trim();
                nLen = sValue.length();
                nDec = 0;
                
                for (nPos = 0; nPos < nLen; nPos++) 
                {
                    c = sValue.charAt(nPos);
                    
                    // Digits, commas anywhere and a single '.' are allowed, while '-' is rejected
                    // once a digit has been seen: "$-12.5" passes, "$12-5" and "$1.2.3" fail.
                    switch (c) {
                        
                        case '-':
                            if (nDigits > 0)
                            {
                                return false;
                            }
                            
                            break;
                            
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            
                            nDigits++;
                            
                            break;
                            
                        case '.':
                            nDec++;
                            
                            if (nDec > 1)
                            {
                                return false;
                            }
                            
                            break;
                            
                        case ',':
                            
                            
                            break;
                            
                        default:
                            
                            return false;
                            
                    } // switch c
                }  // for nPos
                
                // At least one digit is needed, so "$" and "$-,." fail.
                if (nDigits == 0)
                {
                    return false;
                }
                
                return true;
                
            case 2:  // INT
                
                // Same rules as an amount without the '$' and without any '.': "-1,000" passes and
                // "1.5" fails on the '.'.
                nDigits = 0;
                nDec = 0;
                
                for (nPos = 0; nPos < nLen; nPos++) 
                {
                    c = sValue.charAt(nPos);
                    
                    switch (c) {
                        
                        case '-':
                            if (nDigits > 0)
                            {
                                return false;
                            }
                            
                            break;
                            
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            
                            nDigits++;
                            
                            break;
                            
                        case ',':
                            
                            
                            break;
                            
                        default:
                            return false;
                    }
                }
                
                if (nDigits == 0)
                {
                    return false;
                }
                return true;
                
            case 3:  // COLOR (HEX)
                
                // Hex digits with an optional leading '#': a '#' after a digit fails, and double
                // quotes are skipped anywhere, so "#ff00cc" passes even when wrapped in quotes,
                // while "ff#00" fails.
                nDigits = 0;
                
                for (nPos = 0; nPos < nLen; nPos++) 
                {
                    c = sValue.charAt(nPos);
                    
                    switch (c) {
                        
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            
                            nDigits++;
                            
                            break;
                            
                        case 'a':
                        case 'b':
                        case 'c':
                        case 'd':
                        case 'e':
                        case 'f':
                        case 'A':
                        case 'B':
                        case 'C':
                        case 'D':
                        case 'E':
                        case 'F':
                            
                            nDigits++;
                            
                            break;
                            
                        case '#':
                            
                            if (nDigits > 0)
                            {
                                return false;
                            }
                            
                            break;
                            
                        case '"':
                            
                            // Ignore quotes
                        
                            break;
                            
                        default:
                            
                            return false;
                            
                    } // switch
                    
                } // for nPos
                
                if (nDigits == 0)
                {
                    return false;
                }
                return true;
                
            case 4:  // HEX (no # allowed)
                
                // Only hex digits are allowed, with no '#', quotes or "0x" prefix: "1f" passes and
                // "0x1f" fails on the 'x'.
                nDigits = 0;
                
                for (nPos = 0; nPos < nLen; nPos++) 
                {
                    c = sValue.charAt(nPos);
                    
                    switch (c) {
                        
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            
                            nDigits++;
                            
                            break;
                            
                        case 'a':
                        case 'b':
                        case 'c':
                        case 'd':
                        case 'e':
                        case 'f':
                        case 'A':
                        case 'B':
                        case 'C':
                        case 'D':
                        case 'E':
                        case 'F':
                            
                            nDigits++;
                            
                            break;
                            
                        default:
                            
                            return false;
                            
                    }  // switch
                    
                }  // for nPos
                
                if (nDigits == 0)
                {
                    return false;
                }
                
                return true;
                
            case 5:  // TEXT (no HTML allowed)
                // Characters 8, 9, 10 and 13 are skipped without being counted, '<' and '>' fail,
                // other characters below 8 fail, and anything else counts; at least one counted
                // character is needed. Trimming has already removed such characters at both ends,
                // so only inner ones reach the skip case.
                int nChars = 0;
                
                for (nPos = 0; nPos < nLen; nPos++) 
                {
                    c = sValue.charAt(nPos);
                    
                    switch (c) {
                        
                        case 10:  // PERL, UNIX and Mac OSX line break characters
                        case 13:  // Windows line break character
                        case 8:   // Backspace
                        case 9:   // Tab
                            
                            
                            break;
                            
                        case '<':
                        case '>':
                            
                            return false;
                            
                        default:
                            
                            if (c < 8)
                                return false;
                        
                            nChars++;
                            
                    }  // switch
                    
                }  // for
                
                if (nChars == 0)
                {
                    return false;
                }
                
                return true;
                
            default:
                
                return false;
            
        } // switch nType
        
    }  // function matchDataType

}
