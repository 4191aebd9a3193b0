package AlsaTor;

import java.text.MessageFormat;
import java.util.HashMap;

//=======================================================================
// String manipulation class
//=======================================================================
public class NQLString {

    // Class variables
    NQL nql; // reference to NQL object

    /**
     * Item type codes compared against nql.nItemType: ITEM_IDENTIFIER marks a variable name whose
     * value is read through argumentValue or vars, ITEM_LITERAL marks text taken from sItem as
     * written.
     */
    private final int ITEM_IDENTIFIER = 1;
    private final int ITEM_LITERAL = 2;
    /**
     * Scratch field shared by the commands; each one overwrites it before use, so it carries
     * nothing from one call to the next.
     */
    private String sValue;

    // Constructor - save reference to main NQL object
    public NQLString( NQL nql ) {
        this.nql = nql;
    }

    // CONTAINS String Search
    public void contains() {

        // Get top of stack as source string (leave on stack)
        nql.reduceExpressions();
        // getString reads the top of the stack without popping, so the source string stays there
        // for later commands.
        sValue = nql.stack.getString();
        if (nql.bMatchIgnoreCase) { sValue = sValue.toLowerCase(); }

        // Get sub string string
        String sPattern = nql.sItem[1];
        if (nql.bMatchIgnoreCase) { sPattern = sPattern.toLowerCase(); }

        // Do search
        int nIndex = sValue.indexOf(sPattern) + 1;
        sValue = null;	// Set to null to allow g/c

        // Setting fail flag
        if (nIndex == 0) {
            // indexOf gives -1 when the pattern is absent, so after the +1 nIndex is 0 only on a
            // miss; otherwise it is a 1-based position ("b" in "abc" gives 2).
            nql.bFailed = true;
        } else {
            nql.bFailed = false;
        }

    } // contains


    // COUNT String Search
    public void count() {

        int nCount = 0;
        int nSourceLen, nPatternLen;

        // Get top of stack as source string (leave on stack)
        nql.reduceExpressions();
        sValue = nql.stack.getString();
        if (nql.bMatchIgnoreCase) { sValue = sValue.toLowerCase(); }
        nSourceLen = sValue.length();

        // Get sub string string
        String sPattern = nql.sItem[1];
        if (nql.bMatchIgnoreCase) { sPattern = sPattern.toLowerCase(); }
        nPatternLen = sPattern.length();

        // Count instances of sub string
        for (int nPos = 0; nPos < nSourceLen - nPatternLen + 1; nPos++) {

            // Every start position where the pattern fits is tested, so overlapping matches all
            // count ("aa" in "aaa" gives 2). An empty pattern matches at each of length+1
            // positions ("abc" gives 4). A pattern longer than the source gives 0.
            if (sValue.substring(nPos, nPos + nPatternLen).equals(sPattern)) nCount++;
        }
        sValue = ((new StringBuffer("")).append(nCount)).toString();
        // The count is pushed above the source string, which is left in place beneath it.
        nql.stack.pushString(sValue);

        sValue = null;	// Set to null to allow g/c

    } // count

    // FIND String Search
    public void find() {

        // Get params
        nql.removeListSeparators();
        sValue = nql.stack.getString();
        if (nql.bMatchIgnoreCase) { sValue = sValue.toLowerCase(); }

        // Get sub string string
        String sPattern = (nql.nItemType[1] == ITEM_IDENTIFIER) ? nql.vars.getVar(nql.sItem[1]) : nql.sItem[1];
        if (nql.bMatchIgnoreCase) { sPattern = sPattern.toLowerCase(); }

        // Do find
        int nIndex = sValue.indexOf(sPattern) + 1;
        // The 1-based position becomes the result text, so a miss yields "0".
        sValue = ((new StringBuffer("")).append(nIndex)).toString();

        // Store result in variable or on stack
        if (nql.nParams > 1) {

            // With a second parameter the result goes into the variable named by sItem[2],
            // declared if needed. Otherwise it is pushed.
            nql.vars.beginAutoDeclare();
            nql.vars.setVar(nql.sItem[2], sValue);
            nql.vars.endAutoDeclare();

        } else {

            nql.stack.pushString(sValue);
        }
        sValue = null;	// Set to null to allow g/c

        // Setting fail flag
        if (nIndex == 0) {

            // The fail flag is set after the result is stored, so "0" is still written out on a
            // miss.
            nql.bFailed = true;

        } else {

            nql.bFailed = false;
        }

    } // find

    // ISALPHA
    public void isalpha() {

        nql.reduceExpressions();
        if (nql.nParams == 0) {

            sValue = nql.stack.getString();
        } else {

            sValue = nql.sItem[1];
        }

        // Lowercasing first means one a-z range check covers both cases. Only ASCII letters pass,
        // and an empty string fails.
        sValue = sValue.toLowerCase();
        int nLen = sValue.length();
        boolean bIsAlpha = false;
        if (nLen > 0) {

            bIsAlpha = true;

            for (int nPos = 0; nPos < nLen; nPos++) {
                char c = sValue.charAt(nPos);
                if (c < 'a' || c > 'z') {
                    bIsAlpha = false;
                    // Setting nPos to nLen ends the scan at the first character that does not
                    // qualify.
                    nPos = nLen;
                }
            }
        }

        nql.bFailed = (bIsAlpha == true) ? false : true;

    } // isalpha

    // ISALPHANUMERIC
    public void isalphanumeric() {

        nql.reduceExpressions();
        if (nql.nParams == 0) {

            sValue = nql.stack.getString();
        } else {

            sValue = nql.sItem[1];
        }

        sValue = sValue.toLowerCase();
        int nLen = sValue.length();
        boolean bIsAlphaNumeric = false;
        if (nLen > 0) {

            bIsAlphaNumeric = true;

            for (int nPos = 0; nPos < nLen; nPos++) {
                char c = sValue.charAt(nPos);
                if ((c < 'a' || c > 'z') && (c < '0' || c > '9')) {
                    bIsAlphaNumeric = false;
                    nPos = nLen;
                }
            }
        }
        nql.bFailed = (bIsAlphaNumeric == true) ? false : true;

    } // isalphanumeric

    // ISNUMERIC
    public void isnumeric() {

        nql.reduceExpressions();
        if (nql.nParams == 0) {

            sValue = nql.stack.getString();
        } else {

            sValue = nql.sItem[1];
        }

        int nLen = sValue.length();
        boolean bIsNumeric = false;
        if (nLen > 0) {

            bIsNumeric = true;

            for (int nPos = 0; nPos < nLen; nPos++) {
                char c = sValue.charAt(nPos);
                // Only the digits 0-9 pass, so a sign or a decimal point fails the test ("-5" and
                // "1.5" both fail).
                if (c < '0' || c > '9') {
                    bIsNumeric = false;
                    nPos = nLen;
                }
            }
        }
        nql.bFailed = (bIsNumeric == true) ? false : true;

    } // isnumeric

    // SIMILARITY
    public void similarity() {

        int nPercent;
        String sValue1, sValue2;

        // Stack-based...no params
        nql.reduceExpressions();

        // Check for command params (old style) and report error if any
        if (nql.nItems > 1) {
            nql.reportError("Syntax error - spurious argument.");
            return;
        }

        // Check for binary on stack for size-based comparison
        if (nql.stack.isBinary()) {
            byte[] pBuffer1 = null;
            byte[] pBuffer2 = null;
            int nLen1, nLen2, nLen;
            int nCountSame, nCountDiff;

            // Get 2 values from stack
            nLen2 = nql.stack.getSize();
            pBuffer2 = nql.stack.getBinary();
            nql.stack.popBinary();
            nLen1 = nql.stack.getSize();
            pBuffer1 = nql.stack.getBinary();

            // Check for same length
            nCountSame = 0;
            nCountDiff = 0;
            // Bytes past the shorter buffer count as differences. Example: lengths 10 and 8 with 6
            // of the 8 shared positions equal give 6*100/(6+2+2) = 60.
            if (nLen1 != nLen2) {

                if (nLen1 > nLen2) {

                    nCountDiff += nLen1 - nLen2;
                    nLen = nLen2;

                } else {

                    nCountDiff += nLen2 - nLen1;
                    nLen = nLen1;
                }
            } else {

                nLen = nLen1;
            }

            // Count similarities
            for (int nPos = 0; nPos < nLen; nPos++) {

                if (pBuffer1[nPos] == pBuffer2[nPos]) {

                    nCountSame++;

                } else {

                    nCountDiff++;
                }
            }

            // Calculate percentage and push onto stack
            int nTotal = nCountSame + nCountDiff;
            // Two empty buffers give 0, not 100. The integer division truncates toward zero.
            if (nTotal > 0) {

                nPercent = nCountSame * 100 / nTotal;

            } else {

                nPercent = 0;
            }
            sValue = (new StringBuffer("")).append(nPercent).toString();
            // The second operand is removed once read and the first after the result is
            // computed, and the percentage replaces them.
            nql.stack.popBinary();
            nql.stack.pushString(sValue);

            // Comparison complete
            return;
        }

        // String based comparison and push result
        sValue2 = nql.stack.popString();
        sValue1 = nql.stack.popString();
        nPercent = similar(sValue1, sValue2);
        sValue = (new StringBuffer("")).append(nPercent).toString();
        nql.stack.pushString(sValue);

    } // similarity

    // CLIP String Search
    public void clip() {

        // Get params
        nql.removeListSeparators();
        String sStack = nql.stack.getString();
        // An empty source fails silently and leaves the stack unchanged.
        if (sStack.length() == 0) {
            nql.bFailed = true;
            return;
        }

        // Check for 2 params
        String sStart = (nql.nItemType[1] == ITEM_IDENTIFIER) ? nql.vars.getVar(nql.sItem[1]) : nql.sItem[1];
        String sEnd = (nql.nItemType[2] == ITEM_IDENTIFIER) ? nql.vars.getVar(nql.sItem[2]) : nql.sItem[2];
        int nLenStart = sStart.length();
        int nLenEnd = sEnd.length();
        // Both delimiters are required. A missing one is reported as an error as well as setting
        // the fail flag.
        if (nLenStart == 0 || nLenEnd == 0) {
            nql.bFailed = true;
            nql.reportError("Unable to CLIP - parameter missing");
            return;
        }

        // Do find for start
        int nStart = sStack.indexOf(sStart);
        // The end delimiter is searched only after the start delimiter, so "[a]b]" clipped with
        // "[" and "]" gives "a".
        int nEnd = sStack.indexOf(sEnd, nStart+nLenStart);
        if (nStart == -1 || nEnd == -1) {

            nql.bFailed = true;

        } else {

            // Delimiters are excluded. On success the source is replaced by the clipped text; on
            // failure the stack is untouched.
            String sSub = sStack.substring(nStart+nLenStart, nEnd);
            nql.stack.popString();
            nql.stack.pushString(sSub);
        }

    } // clip

    // FORMAT String Search
    public void format() {

        // Get format specifier
        int i = 0;
        nql.removeListSeparators();
        String sWinSpecifier = nql.sItem[1];

        // Make array of variables
        int nVals = nql.nItems - 2;
        // Item 0 is the command and item 1 the specifier, so values start at item 2.
        String[] sVals = new String[nVals];
        String sTemp;
        for (i=0; i<nVals; i++) {

            // Identifiers are resolved to variable values; literals are used as written.
            if (nql.nItemType[i+2] == ITEM_IDENTIFIER) {

                sTemp = nql.vars.getVar(nql.sItem[i+2]);

            } else {

                sTemp = nql.sItem[i+2];
            }

            sVals[i] = sTemp;
        }

        //main code
        int nLen = sWinSpecifier.length();
        String sSpec = "";
        String sJavaSpecifier = "";
        boolean bInSpec = false;
        boolean bFoundSpec = false;
        int nCnt = 0;
        Object[] obVals = new Object[nVals];
        char c;
        // Translates printf-style % specifiers into MessageFormat tokens. Characters between '%'
        // and the type letter collect in sSpec, so "%5.2f" leaves sSpec as "5.2". Literal text is
        // copied with single quotes and braces quoted, so MessageFormat prints them as written.
        for (i=0; i<nLen; i++) {

            c = sWinSpecifier.charAt(i);
            if (c=='%' && i+1<nLen) {
                // Skips the '%' and examines the character that follows it.
                i++;
                c = sWinSpecifier.charAt(i);
                bInSpec=true;
            }

            if (!bInSpec) {
                //not in specifier and didnt find it so just add it to java spec
                sJavaSpecifier += (c == '\'') ? "''" : (c == '{' || c == '}') ? "'" + c + "'" : "" + c;
                continue;
            }

            //we are in a specifier, figure out if it is correctly terminated
            switch (c) {
                case 'c' : {
                    String sChar = "";
                    // The value is read as a number and emitted as the single character with that
                    // code.
                    sChar += (char) nql.toInt(sVals[nCnt]);
                    obVals[nCnt]=new String(sChar);
                    bFoundSpec = true;
                    break;
                }
                case 'd' : {
                    bFoundSpec = true;
                    obVals[nCnt] = new Integer( nql.toInt(sVals[nCnt]) );
                    break;
                }
                case 'n':
                    bFoundSpec = true;
                    // %n produces an Integer unless the value text contains '.', in which case it
                    // produces a Double.
                    if (sVals[nCnt].indexOf(".")==-1)
                        obVals[nCnt] = new Integer( nql.toInt(sVals[nCnt]) );
                    else
                        obVals[nCnt] = new Double( nql.toFloat(sVals[nCnt]) );
                    break;
                case 'f':
                    bFoundSpec = true;
                    obVals[nCnt] = new Double( nql.toFloat(sVals[nCnt]) );
                    break;
                case 's' :
                    obVals[nCnt] = sVals[nCnt];
                    bFoundSpec = true;
                    break;
            }
            // nCnt counts the values consumed, so the nth specifier becomes argument index n-1.
            // Example: "%s: %d" becomes "{0,}: {1,number}".
            if (bFoundSpec) {
                nCnt++;
                sTemp = ConvertFormatSpecifier(sSpec, c, nCnt-1);
                sJavaSpecifier+= sTemp;
                sSpec = "";
                bFoundSpec = false;
                bInSpec = false;
            } else {
                sSpec+=c;
            }
        }
        // Errors from MessageFormat are reported through reportError with the exception message,
        // and nothing is pushed.
        try {
            MessageFormat mf = new MessageFormat(sJavaSpecifier);
            String result = mf.format(obVals);
            nql.stack.pushString(result);
        } catch (Exception e) {
            nql.reportError(e.getMessage());
        }
        obVals = null;
        sVals = null;

    } // format

    // Helper function for format command
    private String ConvertFormatSpecifier(String sSpec, char cType, int nPos) {

        // Create start of command string
        String sRet = "{" + nPos + ",";

        // Create format section based on data type
        switch (cType) {

            case 's' :
                sRet += "}";
                break;

            case 'd' :
                sRet += "number}";
                break;

            // A spec with a dot becomes a '#' pattern. "5.2" gives "{i,number,#####.##}". Because
            // '#' digits are optional, the width part adds no padding.
            case 'f':
                if (sSpec.length() == 0) {
                    sRet += "number}";
                } else {
                    String sFormat = "";
                    //figure out pattern
                    int nDot = sSpec.indexOf(".");
                    if (nDot!=-1) {
                        String sPad = sSpec.substring(0,nDot);
                        String sDec = sSpec.substring(nDot+1);
                        int nPads = nql.toInt(sPad);
                        for(int p=0; p<nPads; p++)
                            sFormat+="#";
                        sFormat+=".";
                        int nDecs = nql.toInt(sDec);
                        for(int d=0; d<nDecs; d++)
                            sFormat+="#";
                    }
                    sRet += "number,";
                    sRet += sFormat;
                    sRet += "}";
                }
                break;

            case 'n' :
                sRet += "number}";
                break;

            case 'c' :
                sRet += "}";
                break;

            // This branch is not reached from format(), which calls this method only after one of
            // the five handled type letters.
            default :
                sRet="";
                break;
        }

        // Return the MessageFormat token
        return sRet;

    } // ConvertFormatSpecifier


    // LEFT (string)
    public void left() {

        int nDesiredLen;
        int nCurrLen;

        nql.reduceExpressions();
        sValue = nql.stack.popString();
        // parseInt throws NumberFormatException on a non-integer count.
        nDesiredLen = Integer.parseInt(nql.sItem[1]);
        nCurrLen = sValue.length();

        // A negative count gives an empty string. A count at or above the length keeps the whole
        // string.
        if (nDesiredLen < 0) { nDesiredLen = 0; }

        if (nCurrLen > nDesiredLen) {

            sValue = sValue.substring(0, nDesiredLen);
        }
        nql.stack.pushString(sValue);

    } // left

    // LENGTH
    public void length() {

        nql.reduceExpressions();
        // With no parameter the top of the stack is measured without being removed, and the length
        // is pushed above it.
        if (nql.nParams == 0) {

            sValue = nql.stack.getString();
        } else {

            sValue = nql.sItem[1];
        }

        int nLen = sValue.length();
        sValue = (new StringBuffer("")).append(nLen).toString();

        nql.stack.pushString(sValue);

    } // length

    // LOWER Case
    public void lower() {

        nql.removeListSeparators();
        if (nql.nParams != 0) {
            int nVar;
            // Each parameter names a variable that is changed in place, and nothing is pushed.
            // Without parameters the top of the stack is replaced.
            for (int i=1; i<=nql.nParams; i++) {
                nVar = nql.vars.getVarIndex(nql.sItem[i]);
                sValue = nql.vars.getVar(nVar);
                nql.vars.setVar(nVar, sValue.toLowerCase());
            }
            return;
        }
        sValue = nql.stack.popString();
        nql.stack.pushString(sValue.toLowerCase());

    } // lower

    // MID (string)
    public void mid() {

        int nPos;
        int nLen;

        nql.reduceExpressions();
        sValue = nql.stack.popString();
        nPos = Integer.parseInt(nql.sItem[1]);
        nLen = sValue.length();

        // The position is 1-based, so "abcdef" with 3 gives "cdef".
        if (nPos < 1) { nPos = 1; }		// Always at least first character
        nPos--;

        if (nPos < nLen) {

            sValue = sValue.substring(nPos);
        }

        nql.stack.pushString(sValue);

    } // mid

    // NORMALIZE String
    public void normalize() {

        String sDataRaw, sDataNormalized = "";
        char cChar, cLastChar;

        // Get raw data
        nql.reduceExpressions();
        sDataRaw = nql.stack.popString();

        // Remove line feeds and multiple spaces
        int nLen = sDataRaw.length();
        int nPos, nCnt;
        // The output is never longer than the input, so a buffer of nLen characters is enough.
        char[] pDataNormalized = new char[nLen];
        char[] pDataRaw = sDataRaw.toCharArray();

        nCnt=0;
        cLastChar = 0;

        for (nPos=0; nPos<nLen; nPos++) {

            cChar = pDataRaw[nPos];

            // CR and LF are dropped outright rather than turned into spaces, so "a\nb" becomes
            // "ab".
            if (cChar == '\r') continue;
            if (cChar == '\n') continue;

            if (cChar == ' ' || cChar == '\t') {

                // Runs of spaces and tabs collapse to one space. CR/LF skip the cLastChar update,
                // so "a \n b" still becomes "a b". A leading or trailing run is kept as a single
                // space.
                if (cLastChar == ' ' || cLastChar == '\t') continue;

                pDataNormalized[nCnt++] = ' ';

            } else {

                pDataNormalized[nCnt++] = cChar;
            }

            cLastChar = cChar;
        }

        sDataNormalized = String.copyValueOf(pDataNormalized, 0, nCnt);

        // Push normalized data and exit
        nql.stack.pushString(sDataNormalized);

    } // normalize

    // PADVALUE
    public void padvalue() {

        nql.reduceExpressions();
        // An integer argument is taken as a character code. Any other argument contributes its
        // first character.
        if (nql.isAnInteger(nql.sItem[1])) {

            char[] c = new char[1];
            c[0] = (char) nql.toInt(nql.sItem[1]);
            sValue = "";
            sValue = String.copyValueOf(c);
            nql.sPadValue = sValue;

        } else {

            sValue = nql.sItem[1];
            nql.sPadValue = sValue.substring(0,1);
        }

    } // padvalue

    // REMOVE Characters
    public void remove() {

        nql.removeListSeparators();
        String sVal1 = (nql.nItemType[1] == ITEM_IDENTIFIER) ? nql.vars.getVar(nql.sItem[1]) : nql.sItem[1];
        sValue = nql.stack.popString();
        // Every non-overlapping occurrence is removed, scanning left to right.
        nql.stack.pushString(replace(sValue, sVal1, ""));
    }

    // REPLACE Characters
    public void replace() {

        nql.removeListSeparators();
        String sVal1 = (nql.nItemType[1] == ITEM_IDENTIFIER) ? nql.vars.getVar(nql.sItem[1]) : nql.sItem[1];
        String sVal2 = (nql.nItemType[2] == ITEM_IDENTIFIER) ? nql.vars.getVar(nql.sItem[2]) : nql.sItem[2];
        sValue = nql.stack.popString();
        nql.stack.pushString(replace(sValue, sVal1, sVal2));

    } // replace

    // RIGHT (string)
    public void right() {

        int nSize;
        int nLen;

        nql.reduceExpressions();
        sValue = nql.stack.popString();
        nSize = Integer.parseInt(nql.sItem[1]);
        nLen = sValue.length();

        if (nSize < 0) { nSize = 0; }

        // The last nSize characters are kept: "abcdef" with 2 gives "ef". A size at or above the
        // length keeps everything.
        if (nSize < nLen) {

            sValue = sValue.substring(nLen-nSize, nLen);
        }

        nql.stack.pushString(sValue);

    } // right

    // TRIM Spaces
    public void trim() {

        nql.removeListSeparators();
        if (nql.nParams != 0) {
            int nVar;
            for (int i=1; i<=nql.nParams; i++) {
                nVar = nql.vars.getVarIndex(nql.sItem[i]);
                sValue = nql.vars.getVar(nVar);
                nql.vars.setVar(nVar, sValue.trim());
            }
            return;
        }
        sValue = nql.stack.popString();
        nql.stack.pushString(sValue.trim());

    } // trim

    // UPPER Case
    public void upper() {

        nql.removeListSeparators();
        if (nql.nParams != 0) {
            int nVar;
            for (int i=1; i<=nql.nParams; i++) {
                nVar = nql.vars.getVarIndex(nql.sItem[i]);
                sValue = nql.vars.getVar(nVar);
                nql.vars.setVar(nVar, sValue.toUpperCase());
            }
            return;
        }
        sValue = nql.stack.popString();
        nql.stack.pushString(sValue.toUpperCase());

    } // upper

    // StringCompare
    // Compares 2 strings, return 0, -1 or 1
    public void stringcompare() {

        String sString1, sString2;
        String sCaseSensitive;
        int nCaseSensitive = 0;
        String sReturn = new String();

        // Get 2 or 3 parameters, compare
        nql.removeListSeparators();
        sString1 = nql.argumentValue(1);
        sString2 = nql.argumentValue(2);
        if (nql.nItems > 3) {
            sCaseSensitive = nql.argumentValue(3);
            // The case flag must be exactly "1" or "true". Anything else, or no third argument,
            // compares case-insensitively.
            if (sCaseSensitive.equals("1") || sCaseSensitive.equals("true"))
                nCaseSensitive = 1;
        }
        //if case sensitive flag is false make both strings lowercase
        if (nCaseSensitive==0) {
            sString1 = sString1.toLowerCase();
            sString2 = sString2.toLowerCase();
        }
        // compareTo returns any signed value, so it is normalised below to "-1", "0" or "1".
        int nResult = sString1.compareTo(sString2);

        // Set return value
        if (nResult < 0) {
            sReturn = "-1";
        } else
        if (nResult == 0) {
            sReturn = "0";
        } else
        if (nResult > 0) {
            sReturn = "1";
        }
        if (nql.nItems > 4) {
            nql.vars.setVar(nql.sItem[4], sReturn);
            return;
        }
        nql.stack.pushString(sReturn);

    } // stringcompare

    // Substring function
    public void substring() {

        if (nql.nItems < 3) {

            nql.reportError("Incomplete statement - two or three arguments expected.");
            return;
        }

        // Handle start position
        int nStart;
        switch (nql.nItemType[1]) {

            case ITEM_IDENTIFIER :
                nStart = nql.toInt(nql.argumentValue(1));
                break;

            case ITEM_LITERAL :
                nStart = nql.toInt(nql.sItem[1]);
                break;

            default :
                nql.reportError("Incomplete statement - variable or literal argument expected - param 1.");
                return;

        }

        // Handle end position
        int nEnd;
        nql.removeListSeparators();
        switch (nql.nItemType[2]) {

            case ITEM_IDENTIFIER :
                nEnd = nql.toInt(nql.argumentValue(2));
                break;

            case ITEM_LITERAL :
                nEnd = nql.toInt(nql.sItem[2]);
                break;

            default :
                nql.reportError("Incomplete statement - variable or literal argument expected - param 2.");
                return;
        }

        // Handle output string
        if (nql.nItems > 3) {

            switch (nql.nItemType[3]) {

                case ITEM_IDENTIFIER :
                    break;

                default :
                    nql.reportError("Incomplete statement - variable argument expected in parameter 3.");
                    return;

            }

        }

        // Get main source string
        String sSubStr = "";
        // Positions are 0-based and the end is exclusive, as in String.substring. The source stays
        // on the stack, and the result goes above it or into the variable.
        String sMainStr = nql.stack.getString();
        int nLen;
        nLen = sMainStr.length();
        // The end is clamped to the length, so "hello" with 1 and 99 gives "ello".
        if (nLen < nEnd) {
            nEnd = nLen;
        }

        try {
            sSubStr = sMainStr.substring(nStart, nEnd);
        } catch (Exception e) {}

        // Return if nothing to process
        if (sSubStr.length() <= 0) return;

        if (nql.nItems > 3) {

            nql.vars.beginAutoDeclare();
            nql.vars.setVar(nql.sItem[3], sSubStr);
            nql.vars.endAutoDeclare();

        } else {

            nql.stack.pushString(sSubStr);
        }

    }

    // INSERT TEXT
    public void insert() {

        if (nql.nItems < 3) {
            nql.reportError("Incomplete statement - two or three arguments expected.");
            return;
        }

        // Handle start position
        int nStart;
        switch (nql.nItemType[1]) {

            case ITEM_IDENTIFIER :
                nStart = nql.toInt(nql.argumentValue(1));
                break;

            case ITEM_LITERAL :
                nStart = nql.toInt(nql.sItem[1]);
                break;

            default :
                nql.reportError("Incomplete statement - variable or literal argument expected - param 1.");
                return;

        }

        // Handle text to insert
        String sSubStr;
        nql.removeListSeparators();
        switch (nql.nItemType[2]) {

            case ITEM_IDENTIFIER :
                sSubStr = nql.argumentValue(2);
                break;

            case ITEM_LITERAL :
                sSubStr = nql.sItem[2];
                break;

            default :
                nql.reportError("Incomplete statement - variable or literal argument expected - param 2.");
                return;
        }

        // Handle output string
        String sMainStr;
        // The third parameter is both the source and the destination variable. Without it the
        // source is popped.
        if (nql.nItems > 3) {

            switch (nql.nItemType[3]) {

                case ITEM_IDENTIFIER :
                    sMainStr = nql.argumentValue(3);
                    break;

                default :
                    nql.reportError("Incomplete statement - variable argument expected in parameter 3.");
                    return;

            }

        } else {

            sMainStr = nql.stack.popString();
        }

        // Process and return result
        int nLen;
        nLen = sMainStr.length();
        if (nLen > 0) {
            // A start beyond the length is clamped, which appends. A negative start throws inside
            // the try and leaves the string unchanged. An empty source yields just the inserted
            // text.
            if (nStart > nLen) {
                nStart = nLen;
            }
            try {
                StringBuffer buff = new StringBuffer(sMainStr);
                buff = buff.insert(nStart, sSubStr);
                sMainStr = buff.toString();
            } catch (Exception e) {}
        } else {
            sMainStr = sSubStr;
        }

        // Return string as defined
        if (nql.nItems > 3) {

            nql.vars.beginAutoDeclare();
            nql.vars.setVar(nql.sItem[3], sMainStr);
            nql.vars.endAutoDeclare();

        } else {

            nql.stack.pushString(sMainStr);
        }

    }

    // REVERSE STRING
    public void reverse() {

        String sMainStr;

        // Main source string
        if (nql.nItems > 1) {

            // A variable argument is reversed in place. Without an argument the top of the stack
            // is popped and the result pushed.
            switch (nql.nItemType[1]) {

                case ITEM_IDENTIFIER :
                    sMainStr = nql.argumentValue(1);
                    break;

                default :
                    nql.reportError("Incomplete statement - variable argument expected - param 1.");
                    return;

            }

        } else {

            sMainStr = nql.stack.popString();
        }

        // Process and return result
        int nLen;
        nLen = sMainStr.length();
        if (nLen <= 0) {
            if (nql.nItems <= 1) nql.stack.pushString(sMainStr);
            return;
        }
        StringBuffer buff = new StringBuffer(sMainStr);
        buff = buff.reverse();
        sMainStr = buff.toString();

        // Return string as defined
        if (nql.nItems > 1) {

            nql.vars.beginAutoDeclare();
            nql.vars.setVar(nql.sItem[1], sMainStr);
            nql.vars.endAutoDeclare();

        } else {

            nql.stack.pushString(sMainStr);
        }

    }

	// terminate
	public void terminate() {
	} // terminate

    // ConvertNumber
    // Swaps the decimal and thousands separators for the given number type
    public void convertnumber(){

        String sValue = "";
        String sType = "";
        sType = nql.sItem[1];
        if (!sType.equals("")) sType = sType.toLowerCase();

        //get any argument value
        if (nql.nItems>2){
            nql.removeListSeparators();
               if (nql.nItemType[2]==ITEM_IDENTIFIER)
                sValue = nql.argumentValue(2);
            else
                sValue = nql.sItem[2];
        } else {
            sValue = nql.stack.popString();
        }

        if (sValue.equals("") || sType.equals("")) {
            if (nql.nItems <= 2) nql.stack.pushString(sValue);
            return;
        }

        //do conversion - we are only handling US Euro for now
        if (sType.equals("us")){
            // '\' acts as a temporary so that ',' and '.' exchange places: "1,234.5" becomes
            // "1.234,5". Both types apply the same swap. Any other type pushes the value
            // unchanged.
            sValue = sValue.replace(',','\\');
            sValue = sValue.replace('.',',');
            sValue = sValue.replace('\\','.');
        }
        if (sType.equals("euro")){
            sValue = sValue.replace(',','\\');
            sValue = sValue.replace('.',',');
            sValue = sValue.replace('\\','.');
        }

         //return string on stack
        nql.stack.pushString(sValue);

    }

    //Eval function - replaces {name} with the value of variable name

    public void eval() {

        String sArgument = "";
        String sReturn = "";
        String sVar = "";

        //Check for a param if nItems>1 exits, if there is a parameter pop it
        //Finish remaining execution

        if(nql.nItems>1){
            if (nql.nItemType[1]==ITEM_IDENTIFIER) {
                sArgument = nql.argumentValue(1);
                // When the argument is a variable, the expanded text is written back into that
                // same variable.
                sVar = nql.sItem[1];
            }
            else sArgument = nql.sItem[1];
        }
            else sArgument = nql.stack.popString();
        if(sArgument.equals("")) {
            if (nql.nItems <= 1) nql.stack.pushString(sArgument);
            return;
        }

        int nPos1 = sArgument.indexOf("{");
        // The closing brace is sought after the opening one. Once either is missing, the rest of
        // the text is copied verbatim.
        int nPos2 = sArgument.indexOf("}", nPos1);

        nql.vars.beginAutoDeclare();

        // Each pass copies the text before '{', appends the named variable's value, and continues
        // after '}'. Example: "Hi {n}!" with n = "Bo" gives "Hi Bo!".
        while (nPos1!=-1 && nPos2!=-1){

            //get var

            sReturn+=sArgument.substring(0,nPos1);
            String sName = sArgument.substring(nPos1+1,nPos2);
            String sValue = nql.vars.getVar(sName);
            sReturn+=sValue;
            sArgument = sArgument.substring(nPos2+1);

            nPos1 = sArgument.indexOf("{");
            nPos2 = sArgument.indexOf("}", nPos1);

        }
        sReturn += sArgument;

        //return value on stack or in param
        if(sVar.length()>0)
            nql.vars.setVar(sVar,sReturn);
        else
            nql.stack.pushString(sReturn);

        nql.vars.endAutoDeclare();

    }


   private String replace(String sSource, String sOldStr, String sNewStr) {

        StringBuffer sbResult = new StringBuffer(sSource);
		int nOldLength = sOldStr.length();
		// delta is the length change per replacement, and offset accumulates it to map positions
		// in sSource onto positions in sbResult.
		int delta = sNewStr.length() - nOldLength;
		int offset = 0;

		// An empty search string would never advance the search
		if (nOldLength == 0) return sSource;

		// The search runs over the unchanged sSource and resumes after each match, so inserted
		// text is never rescanned and overlapping matches are not replaced twice ("aa" in "aaa" is
		// replaced once). Example: replacing "ab" with "x" in "abcab" gives offset -1 after the
		// first match, so the second match at 3 edits buffer positions 2 to 4, giving "xcx".
		for (int nPos=sSource.indexOf(sOldStr); nPos!=-1 ; nPos=sSource.indexOf(sOldStr, nPos+nOldLength)) {
		    sbResult = sbResult.replace(nPos + offset, (nPos+ (offset+nOldLength) ), sNewStr);
			offset += delta;
		}

		return sbResult.toString();

	}

    /**
     * Returns the share of distinct words found in both texts, relative to all distinct words
     * across both, as an integer percentage. Matching ignores case. Words split on space, tab, CR,
     * LF and . ? ! ; only, so "cat," and "cat" differ. Example: "the cat sat" against "the dog
     * sat" has 4 distinct words, 2 of them shared, giving 50.
     */
    private int similar(String sText1, String sText2) {

        int MAX_WORDS = sText1.length() + sText2.length();
        String sWords[] = new String[MAX_WORDS];
        HashMap<String, Integer> wordIndex = new HashMap<String, Integer>();
        int nStrWord1[] = new int[MAX_WORDS];
        int nStrWord2[] = new int[MAX_WORDS];
        String sTemp1, sTemp2, sWord;
        char cChar;
        int nLen, nWords;
        int nCount, nPos, nWordIndex;

        // Make copies of input data that can be changed
        sTemp1 = sText1;
        sTemp2 = sText2;

        // Convert source strings to lowercase (for comparison use)
        sTemp1 = sTemp1.toLowerCase();
        sTemp2 = sTemp2.toLowerCase();

        // Step through first string to build list of words
        nWords = 0;
        sWord = "";
        nLen = sTemp1.length();
        for (nPos=0; nPos<nLen; nPos++) {

            cChar = sTemp1.charAt(nPos);
            if (cChar == ' ' || cChar == '\t' || cChar == '\r' || cChar == '\n' ||
                cChar == '.' || cChar == '?' || cChar == '!' || cChar == ';') {

                if (sWord != "") {

                    // Seek for existence of word
                    nWordIndex = -1;
                    Integer nFound = wordIndex.get(sWord);
                    if (nFound != null) nWordIndex = nFound.intValue();

                    // Save new word if not already exists
                    if (nWordIndex == -1) {
                        nWordIndex = nWords;
                        sWords[nWords] = sWord;
                        wordIndex.put(sWord, Integer.valueOf(nWords));
                        // A word first seen in the first text starts unflagged for the second. The
                        // two flag arrays act as per-word membership sets.
                        nStrWord2[nWords] = 0;
                        nWords++;
                    }

                    // Flag word as existing in sText1
                    nStrWord1[nWordIndex] = 1;
                    sWord = "";
                }

            } else {

                sWord = sWord + cChar;
            }
        }

        // Handle last word (perhaps without delimiter)
        if (sWord != "") {

            // Seek for existence of word
            nWordIndex = -1;
            Integer nFound = wordIndex.get(sWord);
            if (nFound != null) nWordIndex = nFound.intValue();

            // Save new word if not already exists
            if (nWordIndex == -1) {
                nWordIndex = nWords;
                sWords[nWords] = sWord;
                wordIndex.put(sWord, Integer.valueOf(nWords));
                nStrWord2[nWords] = 0;
                nWords++;
            }

            // Flag word as existing in sText1
            nStrWord1[nWordIndex] = 1;
            sWord = "";
        }

        // Step through 2nd string to build list of words
        sWord = "";
        nLen = sTemp2.length();
        for (nPos=0; nPos<nLen; nPos++) {

            cChar = sTemp2.charAt(nPos);
            if (cChar == ' ' || cChar == '\t' || cChar == '\r' || cChar == '\n' ||
                cChar == '.' || cChar == '?' || cChar == '!' || cChar == ';') {

                if (sWord != "") {

                    // Seek for existence of word
                    nWordIndex = -1;
                    Integer nFound = wordIndex.get(sWord);
                    if (nFound != null) nWordIndex = nFound.intValue();

                    // Save new word if not already exists
                    if (nWordIndex == -1) {
                        nWordIndex = nWords;
                        sWords[nWords] = sWord;
                        wordIndex.put(sWord, Integer.valueOf(nWords));
                        nStrWord1[nWords] = 0;
                        nWords++;
                    }

                    // Flag word as existing in sText2
                    nStrWord2[nWordIndex] = 1;
                    sWord = "";
                }

            } else {

                sWord = sWord + cChar;
            }
        }

        // Handle last word (perhaps without delimiter)
        if (sWord != "") {

            // Seek for existence of word
            nWordIndex = -1;
            Integer nFound = wordIndex.get(sWord);
            if (nFound != null) nWordIndex = nFound.intValue();

            // Save new word if not already exists
            if (nWordIndex == -1) {
                nWordIndex = nWords;
                sWords[nWords] = sWord;
                wordIndex.put(sWord, Integer.valueOf(nWords));
                nStrWord1[nWords] = 0;
                nWords++;
            }

            // Flag word as existing in sText2
            nStrWord2[nWordIndex] = 1;
            sWord = "";
        }

        // Compare list of words for match in both strings
        nCount = 0;
        for (int w=0; w<nWords; w++) {

            if (nStrWord1[w] != 0 && nStrWord2[w] != 0) {
                nCount++;
            }
        }

        // Calculate similarity index
        if (nWords == 0) return 0;
        return (nCount * 100 / nWords);

    }

}
