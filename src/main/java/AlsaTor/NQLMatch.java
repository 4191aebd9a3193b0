/*
 * Implements the interpreter's MATCH commands, which test a pattern against the text on top of
 * nql.stack and report through nql.bFailed and the execution log; in HTML and data mode a success
 * also replaces the stack top with the unmatched remainder. HTML patterns go through
 * matchPatternHTML to a cached CHTMLPatternMatch. Typed data patterns go through matchPatternData,
 * which cleans the text, splits the pattern into sections and tests them with matchDataField and
 * the get* scanners. Those scanners read the shared bNewWord flag, and captured values wait in
 * nVarIndex and sVarValue until a whole data pattern matches. nextmatch replays the pattern and
 * mode stored by the previous match command.
 */
package AlsaTor;

/**
 * The command methods share this instance's fields, so the order of commands matters: nextmatch
 * depends on what the preceding match command left in sMatchPattern, nMatchType and bValidPattern.
 */
public class NQLMatch {
    /**
     * Interpreter whose stack, variables, parsed command items and flags the command methods read
     * and write.
     */
    NQL nql;
    /**
     * Written only by matchdata and nextmatch; matchdata trims its pattern when it is true. The
     * HTML paths use nql.bIgnoreWhiteSpace instead, which matchPatternHTML hands to the matcher.
     */
    boolean     bIgnoreWhiteSpace;

    /**
     * Values of nMatchType. nextmatch accepts only MATCH_DATA and MATCH_HTML; MATCH_NONE, the
     * constructor's value, makes it report that no initial match has run.
     */
    public final int    MATCH_NONE     = -1;
    public final int    MATCH_AUTO     = 0;
    public final int    MATCH_HTML     = 1;
    public final int    MATCH_DATA     = 2;

    /**
     * Capacity of the section arrays in matchPatternData and of the per-field arrays in
     * matchDataField.
     */
    final int           MAX_SECTIONS   = 256;
    /**
     * Built by matchPatternHTML whenever bValidPattern is false and reused unchanged while it is
     * true, so a repeated match keeps the pattern the matcher already accepted.
     */
    private CHTMLPatternMatch pMatch;
    private int         nMatchType;
    /**
     * matchall's loop writes each per-match message into this field; its final log line is built
     * in a separate local buffer.
     */
    private String      sMsg;
    private String      sValue;
    /**
     * Last pattern a match command used. matchdata stores it directly, matchPatternHTML copies it
     * back from the matcher or clears it when the pattern is invalid, and nextmatch refuses to run
     * while it is empty.
     */
    private String      sMatchPattern;
    /**
     * True once pMatch has accepted its pattern. match, partialmatch, matchall and matchdata reset
     * it to force a new matcher; nextmatch leaves it as it is, so a replay can reuse pMatch.
     */
    private boolean     bValidPattern;
    private boolean     bDebug;
    private boolean     bPartial    = false;
    private boolean     bAutoOutput = false;
    private int         nLen;
    /**
     * Read by matchall: its loop stores each matchPatternHTML result here, and the value left
     * after the loop (1 for an invalid pattern, 2 for not found) selects the final message.
     */
    private int         nResult;
    /**
     * Word-boundary flag shared by the data matcher. matchPatternData sets it for each candidate
     * start position and matchDataField sets it after every accepted field; every get* scanner
     * except getText returns 0 while it is false.
     */
    private boolean     bNewWord;
    /**
     * Pending variable captures. matchDataField appends a variable index and value for each
     * capturing field. matchPatternData rolls nVarCount back when an attempt fails and writes the
     * pairs to nql.vars only after the whole pattern matches. The constructor gives both arrays
     * 500 slots.
     */
    private int         nVarCount;
    private int[]       nVarIndex;
    private String[]    sVarValue;
    /**
     * Meta characters for optional sections, variable names and wildcards. matchcharacters
     * replaces them, and matchPatternHTML passes them to the matcher on every call. matchDataField
     * itself always looks for literal '[', ']', '{' and '}'.
     */
    private char        cMatchBegOpt;
    private char        cMatchEndOpt;
    private char        cMatchBegVar;
    private char        cMatchEndVar;
    private char        cMatchWild;


    /**
     * Starts with MATCH_NONE and an empty stored pattern, so nextmatch fails until a match command
     * has run; pMatch is created later by matchPatternHTML.
     */
    public NQLMatch (NQL nql) {
        this.nql = nql;
        pMatch     = null;
        nMatchType = MATCH_NONE;
        nVarIndex  = new int[500];
        sVarValue  = new String[500];
        cMatchBegOpt = '[';
        cMatchEndOpt = ']';
        cMatchBegVar = '{';
        cMatchEndVar = '}';
        cMatchWild   = '*';
        bValidPattern = false;
        sMatchPattern = "";
    }


    /**
     * Runs a full HTML match of the pattern in argument 1 against the stack top. Argument 2, when
     * present, is parsed as an integer, and any non-zero value turns on nql.bIgnoreWhiteSpace;
     * unlike partialmatch and matchall, this command does not trim the pattern itself.
     */
    public void match() {
        // Forces matchPatternHTML to build a new matcher for this pattern instead of reusing one
        // cached by a previous command.
        bValidPattern = false;
        String sValue = new String();

        // Arguments must be reduced to plain items before nItemType and sItem are read.
        nql.reduceExpressions();

        // 2 = literal, 1 = variable
        if (nql.nItemType[1] == 2) {
            sValue = nql.sItem[1];
        } else if (nql.nItemType[1] == 1) {
            sValue = nql.vars.getVar( nql.sItem[1] );
        } else {
            nql.reportError( "Incomplete statement - variable or literal argument expected." );
            return;
        }

        //------------------------------------------
        //Determine IgnoreWhiteSpace
        //------------------------------------------
        if (nql.nParams > 1) {
            // Integer.parseInt throws NumberFormatException for a non-numeric flag; any non-zero
            // integer, such as 1 or -1, enables whitespace ignoring.
            if (Integer.parseInt(nql.argumentValue(2)) == 0)
                nql.bIgnoreWhiteSpace = false;
            else
                nql.bIgnoreWhiteSpace = true;
        } else {
            nql.bIgnoreWhiteSpace = false;
        }

        //------------------------------------------
        //Perform match
        //------------------------------------------
        int nLength = sValue.length();

        // An empty pattern is reported and the method returns before any match is tried.
        if (nLength == 0) {
            nql.reportError( "?Syntax error - pattern expected: MATCH {pattern}" );
            return;
        }

        nLength--;

        StringBuffer sMsg = new StringBuffer();
        // Full match with no automatic output. 0 means matched, and the stack top now holds the
        // remainder; both 1 (invalid pattern) and 2 (no match) lead to the not-found branch.
        int nResult = matchPatternHTML( sValue, false, false );

        if (nResult == 0) {
            sMsg.append("    Pattern matched, ");
            // The size reported is that of the remainder pushed by matchPatternHTML, not of the
            // original text.
            sMsg.append(nql.stack.getSize());
            sMsg.append(" bytes left on stack");
            nql.bFailed = false;
        } else {
            sMsg.append("    %Not found");
            nql.bFailed = true;
        }

        nql.addToExecutionLog( sMsg.toString() );
        // Set even when the match fails, so nextmatch retries in HTML mode; after an invalid
        // pattern it still refuses, because sMatchPattern was cleared.
        nMatchType = MATCH_HTML;
    }


    /**
     * Replaces the five meta characters from the first item, in the order begin optional, end
     * optional, begin variable, end variable, wildcard. The new characters apply to later match
     * commands, and nql.bFailed is left untouched.
     */
    public void matchcharacters() {
        nql.reduceExpressions();
        // The item text is used as it stands, without looking up a variable of that name.
        String sCharacterList = nql.sItem[1];
        String sDefaultCharacterList = "[]{}*";
        int nLen = sCharacterList.length();
        // A list shorter than five is completed from the defaults at the same positions: "<>"
        // becomes "<>{}*", so only the optional-section markers change. An empty list restores all
        // defaults, and characters past the fifth are ignored.
        if (nLen < 5)
            sCharacterList =
                sCharacterList.concat( sDefaultCharacterList.substring(nLen) );
        cMatchBegOpt = sCharacterList.charAt( 0 );
        cMatchEndOpt = sCharacterList.charAt( 1 );
        cMatchBegVar = sCharacterList.charAt( 2 );
        cMatchEndVar = sCharacterList.charAt( 3 );
        cMatchWild   = sCharacterList.charAt( 4 );

        // Only the five characters now in effect are logged.
        nql.addToExecutionLog( "Pattern matching meta characters set to " +
                                sCharacterList.substring(0, 5) );
    }


    /**
     * Runs a typed data match of the pattern in argument 1 against the stack top and records it as
     * the pattern for nextmatch. The whitespace flag lives in this object's bIgnoreWhiteSpace and
     * only trims the pattern.
     */
    void matchdata() {
        String  sValue;

        // Cleared first, so an early return never leaves a flag from an earlier call.
        bIgnoreWhiteSpace = false;

        //------------------------------------------
        //Evaluate the source data (argument #1)
        //------------------------------------------
        nql.reduceExpressions();

        // Two or three items are accepted: the pattern item and, when a third is present, the
        // whitespace flag read through argumentValue(2).
        if (nql.nItems < 2 || nql.nItems > 3) {
            nql.reportError( "Incomplete statement - one argument expected." );
            return;
        }
        if (nql.nItems > 2) {
            // Integer.valueOf throws NumberFormatException for a non-numeric flag; any non-zero
            // value trims the pattern below.
            bIgnoreWhiteSpace = Integer.valueOf(nql.argumentValue(2)).intValue() != 0;
        } else
            bIgnoreWhiteSpace = false;

        switch (nql.nItemType[1]) {
            case 2:
                sValue = nql.sItem[1];
                break;
            case 1:
                sValue = nql.vars.getVar( nql.sItem[1] );
                break;
            default:
                nql.reportError( "Incomplete statement - variable or literal argument expected." );
                return;
        }

        // An empty pattern fails the command without touching the stack or the stored pattern.
        if (sValue.equals("")) {
            nql.reportError( "?Syntax error - pattern expected: MATCHDATA {pattern}" );
            nql.bFailed = true;
        } else {
            if (bIgnoreWhiteSpace)
                sValue = sValue.trim();

            bValidPattern = false;
            // Stored before matching, so nextmatch can repeat this pattern even if this attempt
            // finds nothing.
            sMatchPattern = sValue;

            nMatchType = MATCH_DATA;
            // Returns 0 on success, after replacing the stack top with the text left after the
            // last matched field. Returns 1 when the pattern is invalid or a required section is
            // missing.
            int nResult = matchPatternData(sValue);

            String sMsg;
            if (nResult == 0) {
                int nLen = nql.stack.getSize();
                sMsg = "    Pattern matched, " + nLen + " bytes left on stack";
                nql.bFailed = false;
            } else {
                sMsg = "    %Not found";
                nql.bFailed = true;
            }
            nql.addToExecutionLog( sMsg );
        }
    }


    /**
     * Repeats the stored pattern, in the stored mode, against whatever is now on the stack, which
     * is usually the remainder left by the previous match, so successive calls step through later
     * occurrences.
     */
    void nextmatch() {
        // Only the data-mode flag is cleared; an HTML replay still uses the nql.bIgnoreWhiteSpace
        // value set by the original command.
        bIgnoreWhiteSpace = false;

        // sMatchPattern is empty until a match command stores a pattern, and is emptied again
        // after an invalid HTML pattern.
        if (sMatchPattern.length() <= 0) {
            nql.reportError( "Unable to NEXTMATCH - no MATCH pattern has been specified" );
            nql.bFailed = true;
            return;
        }

        int nResult;
        switch (nMatchType) {
            // The data pattern is validated and split again on every replay; nothing from the
            // previous run is kept except the pattern text.
            case MATCH_DATA:
                //------------------------------------------
                //Perform match data
                //------------------------------------------
                nResult = matchPatternData( sMatchPattern );
                break;
            case MATCH_HTML: {
                //------------------------------------------
                //Perform match
                //------------------------------------------
                boolean bSaveTagEquivalence = nql.bTagEquivalence;
                // Tag equivalence is switched off for the replay, and the caller's setting is
                // restored right after. bValidPattern is not reset here, so if the earlier call
                // validated the pattern, the cached matcher and its pattern are reused.
                nql.bTagEquivalence = false;
                nResult = matchPatternHTML( sMatchPattern, false, false );
                nql.bTagEquivalence = bSaveTagEquivalence;
                }
                break;
            default:
                // Reached with MATCH_NONE, or any other mode value, when no match command has run.
                nql.reportError( "Cannot MATCHNEXT - no initial match has been executed yet" );
                nql.bFailed = true;
                return;
        }

        StringBuffer sMsg = new StringBuffer();

        if (nResult == 0) {
            sMsg.append("    Pattern matched, ");
            sMsg.append(nql.stack.getSize());
            sMsg.append(" bytes left on the stack");
            nql.bFailed = false;
        } else {
            sMsg.append("    %Not found");
            nql.bFailed = true;
        }
        nql.addToExecutionLog( sMsg.toString() );
    }



    /**
     * Like match, but passes bPartial=true to the matcher and trims the pattern when the optional
     * second argument is non-zero; one or two parameters are accepted.
     */
    public void partialmatch() {
        String  sValue;

        bValidPattern = false;
        // Defaulted to false so a one-argument call never inherits the previous command's setting.
        nql.bIgnoreWhiteSpace = false;

        //------------------------------------------
        //Evaluate the source data (argument #1)
        //------------------------------------------
        nql.reduceExpressions();

        if (nql.nParams < 1 || nql.nParams > 2) {
            nql.reportError( "Incomplete statement - one or two arguments expected." );
            return;
        }

        // Non-numeric flag text makes Integer.valueOf throw NumberFormatException.
        if (nql.nParams > 1)
            nql.bIgnoreWhiteSpace = (Integer.valueOf(nql.argumentValue(2)).intValue() != 0);


        if (nql.nItemType[1] == 2) {
            sValue = nql.sItem[1];
        } else if (nql.nItemType[1] == 1) {
            sValue = nql.vars.getVar( nql.sItem[1] );
        } else {
            nql.reportError( "Incomplete statement - variable or literal argument expected." );
            return;
        }

        //------------------------------------------
        //Perform match
        //------------------------------------------
        int nLength = sValue.length();

        if (nLength == 0) {
            nql.reportError( "?Syntax error - pattern expected: PARTIALMATCH {pattern}" );
            return;
        }

        nLength--;

        // Trimming happens after the empty check, so a pattern of only spaces passes that check
        // and reaches the matcher as an empty string.
        if (nql.bIgnoreWhiteSpace)
            sValue = sValue.trim();

        // Partial match, no automatic output.
        int nResult = matchPatternHTML( sValue, true, false );

        String sMsg;

        if (nResult == 0) {
            nLength = nql.stack.getSize();
            sMsg = "    Pattern matched, " + nLength + " bytes left on stack";
            nql.bFailed = false;
        } else {
            sMsg = "    %Not found";
            nql.bFailed = true;
        }
        nql.addToExecutionLog( sMsg );

        // Recorded even on failure. nextmatch replays it as an ordinary full match, since it calls
        // matchPatternHTML with bPartial false.
        nMatchType = MATCH_HTML;
    }


    /**
     * Counts successive occurrences of an HTML pattern by matching repeatedly with automatic
     * output on; each success moves the stack top past the match. When at least one match is
     * found, the final remainder is replaced by the count.
     */
    public void matchall() {
        int     nMatches = 0;
        boolean bContinue = true;

        // A new matcher is built on the first loop pass; later passes see bValidPattern set and
        // reuse it.
        bValidPattern = false;
        nql.bIgnoreWhiteSpace = false;
        String  sValue;

        //------------------------------------------
        //Evaluate the source data (argument #1)
        //------------------------------------------
        nql.reduceExpressions();

        if (nql.nParams < 1 || nql.nParams > 2) {
            nql.reportError( "Incomplete statement - one or two arguments expected." );
            return;
        }

        // Non-numeric flag text makes Integer.valueOf throw NumberFormatException; any non-zero
        // value trims the pattern.
        if (nql.nParams > 1)
            nql.bIgnoreWhiteSpace = (Integer.valueOf(nql.argumentValue(2)).intValue() != 0);


        if (nql.nItemType[1] == 2) {
            sValue = nql.sItem[1];
        } else if (nql.nItemType[1] == 1) {
            sValue = nql.vars.getVar( nql.sItem[1] );
        } else {
            nql.reportError( "Incomplete statement - variable or literal argument expected." );
            return;
        }

        //------------------------------------------
        //Perform match
        //------------------------------------------
        int nLength = sValue.length();

        // Unlike match, an empty pattern here also sets nql.bFailed.
        if (nLength == 0) {
            nql.reportError( "Syntax error - pattern expected: MATCHALL {pattern}" );
            nql.bFailed = true;
            return;
        }

        nLength--;

        // Trimming follows the empty check, so an all-space pattern reaches the matcher empty.
        if (nql.bIgnoreWhiteSpace)
            sValue = sValue.trim();

        // Each pass matches against the current stack top, which the previous success replaced
        // with its remainder. The loop ends at the first result other than 0, and that result is
        // left in the nResult field.
        while (bContinue) {
            nResult = matchPatternHTML( sValue, false, true );
            if (nResult == 0) {
                nMatches++;
                nLength = nql.stack.getSize();
                // This writes the sMsg field; the local buffer of the same name is declared only
                // after the loop.
                sMsg = "    Pattern matched, " + nLength + " bytes left on stack";
                nql.bFailed = false;
            } else {
                bContinue = false;
            }
        }

        StringBuffer sMsg = new StringBuffer();
        // The remainder is popped and the count is pushed as decimal text, so after three matches
        // the stack top is "3".
        if (nMatches > 0) {
            nql.stack.popString();
            nql.stack.pushString( nMatches + "" );
            sMsg.append( nMatches );
            if (nMatches == 1)
                sMsg.append( " match found" );
            else
                sMsg.append( " matches found" );
            nql.bFailed = false;
        } else if (nResult == 1) {
            sMsg.append("    ?Cannot MATCHALL _ INVALID PATTERN ");
            nql.bFailed = true;
        } else {
            sMsg.append("No matches found");
            nql.bFailed = true;
        }

        nql.addToExecutionLog( sMsg.toString() );
        nMatchType = MATCH_HTML;
    }


    /**
     * Checks the stack's binary data against a hex byte pattern, optionally capturing bytes into
     * variables, and logs Found or %Not found; the stack itself is not changed.
     */
    public void matchbinary() {
        boolean bResult;

        //------------------------------------------
        //Evaluate the source data (argument #1)
        //------------------------------------------
        nql.reduceExpressions();

        // Exactly one parameter, the pattern, is allowed.
        if (nql.nParams != 1) {
            nql.reportError( "Incomplete statement - one argument expected." );
            return;
        }

        String sValue;

        if (nql.nItemType[1] == 2) {
            sValue = nql.sItem[1];
        } else if (nql.nItemType[1] == 1) {
            sValue = nql.vars.getVar( nql.sItem[1] );
        } else {
            nql.reportError( "Incomplete statement - variable or literal argument expected." );
            return;
        }

        //------------------------------------------
        //Perform match
        //------------------------------------------
        int nLength = sValue.length();

        if (nLength == 0) {
            nql.reportError( "?Syntax error - pattern expected: MATCHBINARY {pattern}" );
            return;
        }

        // Only the start of the data has to match; bytes beyond what the pattern covers are
        // ignored.
        bResult = matchBinaryPattern( sValue );

        String sMsg;
        if (bResult) {
            sMsg = "    Found";
            nql.bFailed = false;
        } else {
            sMsg = "    %Not found";
            nql.bFailed = true;
        }
        nql.addToExecutionLog( sMsg );
    }


    /**
     * Tests whether the stack top satisfies a word query such as "red car or blue -green" and sets
     * nql.bFailed from the result; the stack is left as it was.
     */
    public void matchquery() {
        // The argument value is taken directly; no reduceExpressions step runs in this command.
        String sQuery = nql.argumentValue( 1 );
        if (sQuery.length() <= 0) {
            nql.reportError( "Syntax error - parameter missing" );
            nql.bFailed = true;
            return;
        }
        // getString reads the stack top without removing it.
        String sMainStr = nql.stack.getString();

        // Lowercasing both sides makes the search case-insensitive; otherwise indexOf compares
        // exact case, although the word-boundary test in matchQuery folds case either way.
        if (nql.bMatchIgnoreCase) {
            sMainStr = sMainStr.toLowerCase();
            sQuery = sQuery.toLowerCase();
        }

        // A false result sets nql.bFailed, but nothing is written to the execution log here.
        if (!matchQuery(sQuery, sMainStr))
            nql.bFailed = true;
        else
            nql.bFailed = false;
    }


    /*---------------------------------------------------------
    'MATCHRECORD
    '
    'Purpose:   Match and extract the next record
    '
    '---------------------------------------------------------*/
    void matchrecord() {
        // The command items lose their list separators before sItem and nItemType are read. The
        // record itself comes from the stack top, and an empty buffer fails at once.
        int     nPos;
        String  sValue;
        int     nVar;

        //------------------------------------------
        //Validate the command
        //------------------------------------------
        nql.removeListSeparators();

        //------------------------------------------
        //Make sure there is data to match
        //------------------------------------------
        sValue = "";
        String sWorkBuffer = nql.stack.getString();
        if (sWorkBuffer.length() <= 0) {
            nql.bFailed = true;
            return;
        }

        //------------------------------------------
        //Remove the current record from the stack
        //------------------------------------------
        nPos = -1;
        nVar = 0;

        int nRecDelimLen = nql.sRecordDelimiter.length();
        String sRecordDelimiter = nql.sRecordDelimiter;
        // With a record delimiter, the record is the text before its first occurrence, and the
        // text after it becomes the new stack top. For example, buffer "a;b|c;d|" with delimiter
        // "|" gives record "a;b" and leaves "c;d|".
        if (nRecDelimLen > 0) {
            nPos = sWorkBuffer.indexOf( sRecordDelimiter );
            // A buffer with no delimiter left fails without changing the stack, so a trailing
            // partial record stays unread.
            if (nPos == -1) {
                nql.bFailed = true;
                return;
            }
            sValue = sWorkBuffer.substring( 0, nPos );
            sWorkBuffer = sWorkBuffer.substring( nPos + nRecDelimLen );
            nql.stack.popString();
            nql.stack.pushString( sWorkBuffer );
            sWorkBuffer = "";

            //------------------------------------------
            // Handle a record that still ends with the delimiter
            //------------------------------------------
            if (sValue.endsWith( sRecordDelimiter )) {
                sValue = sValue.substring( sValue.length() - nRecDelimLen );
            }
        } else {
            // Without a record delimiter, the whole buffer is the record, and it is not removed
            // from the stack.
            sValue = sWorkBuffer;
            sWorkBuffer = "";
        }

        //------------------------------------------
        //If given only a record type, use that type
        //------------------------------------------
        if (nql.nItems == 2 && nql.nItemType[1] == 5) {
            // When the only argument item has type 5, it is a record ID. setrecindex selects the
            // definition, and its stored variable list, for example "name,age", decides which
            // variables receive the fields.
            if (!nql.setrecindex( nql.sItem[1] )) {
                nql.reportError( "Cannot MATCHRECORD - no record defined with ID " + nql.sItem[1] + "." );
                nql.bFailed = true;
                return;
            }
            // The trailing comma lets the loop find the last name too: "name,age," yields "name"
            // and then "age", and the loop stops when no comma remains.
            String sVarList = nql.sRecordVars[nql.nCurrRecord] + ",";

            //For each field, save its value to its record variable
            nPos = sVarList.indexOf( "," );
            while (nPos != -1) {
                String sVar = sVarList.substring( 0, nPos );
                sVarList = sVarList.substring( nPos + 1 );

                //Add a variable for this field
                nql.vars.beginAutoDeclare();
                nVar = nql.vars.getVarIndex( sVar );
                nql.vars.endAutoDeclare();

                //Default case, no field delimiter
                if (nql.sFieldDelimiter.equals("")) {
                    // With no field delimiter, the first variable takes the whole record and every
                    // later one gets an empty string.
                    sValue = UnquoteDelimitedField( sValue );
                    nql.vars.setVar( nVar, sValue );
                    sValue = "";
                } else {
                    nPos = sValue.indexOf( nql.sFieldDelimiter );
                    // When the record runs out of delimiters before the variables do, this
                    // variable takes the rest, and the remaining variables are set to empty
                    // strings.
                    if (nPos == -1) {
                        //none found, assume all that's left belongs in this field
                        sValue = UnquoteDelimitedField( sValue );
                        nql.vars.setVar( nVar, sValue );
                        sValue = "";
                    } else {
                        String sTemp = sValue.substring( 0, nPos );
                        sTemp = UnquoteDelimitedField( sTemp );
                        nql.vars.setVar( nVar, sTemp );
                        // Skips the whole delimiter, which may be longer than one character.
                        sValue = sValue.substring( nPos + nql.sFieldDelimiter.length() );
                    }
                }
                nPos = sVarList.indexOf( "," );
            }
            nql.bFailed = false;
            return;
        }

        //Extract each field to its record variable
        for (int i = 1; i < nql.nItems; i++) {
            //Add a variable for this field
            nql.vars.beginAutoDeclare();
            // Items 1 to nItems-1 name the target variables, filled left to right with the same
            // splitting rules as the record-type branch.
            nVar = nql.vars.getVarIndex( nql.sItem[i] );
            nql.vars.endAutoDeclare();

            //Default case, no field delimiter
            if (nql.sFieldDelimiter.equals("")) {
                sValue = UnquoteDelimitedField( sValue );
                nql.vars.setVar( nVar, sValue );
                sValue = "";
            } else {
                nPos = sValue.indexOf( nql.sFieldDelimiter );
                if (nPos == -1) {
                    //none found, assume all that's left belongs in this field
                    sValue = UnquoteDelimitedField( sValue );
                    nql.vars.setVar( nVar, sValue );
                    sValue = "";
                } else {
                    String sTemp = sValue.substring( 0, nPos );
                    sTemp = UnquoteDelimitedField( sTemp );
                    nql.vars.setVar( nVar, sTemp );
                    sValue = sValue.substring( nPos + nql.sFieldDelimiter.length() );
                }
            }
        }
        // Success is reported even when the record had fewer fields than variables, or more; extra
        // fields past the last variable are dropped.
        nql.bFailed = false;
    }


    public void terminate()
    {
    }


    /**
     * Removes one copy of nql.sQuoteDelimiter from both ends of a field, only when the field both
     * starts and ends with it. With quote " the field "abc" becomes abc, while "abc with a quote
     * on one side only is returned unchanged.
     */
    private String UnquoteDelimitedField(String sValue) {
        //------------------------------------------
        //Unquote delimited fields
        //------------------------------------------
        String sUnquoted = "";
        String sQuote = nql.sQuoteDelimiter;
        // A field shorter than two characters, such as a lone quote, and an empty quote setting
        // both leave the value unchanged.
        if (sValue.length() < 2 || sQuote.equals("")) {
            sUnquoted = sValue;
        } else {
            if (sValue.startsWith( sQuote ) && sValue.endsWith( sQuote )) {
                sUnquoted = sValue.substring(   sQuote.length(),
                                                sValue.length() - sQuote.length() );
            } else {
                sUnquoted = sValue;
            }
        }

        return sUnquoted;
    }


    /**
     * Shared by the HTML commands. Returns 0 after a match, with the stack top replaced by the
     * matcher's sHTML. Returns 1 when the matcher rejects the pattern and 2 when a valid pattern
     * does not match; the stack is unchanged in both failure cases.
     */
    private int matchPatternHTML( String sMatchPattern, boolean bPartial, boolean bAutoOutput ) {
        // When bValidPattern is true, the cached matcher keeps its earlier pattern and the
        // sMatchPattern argument is not used.
        if (!bValidPattern) {
            pMatch = new CHTMLPatternMatch( nql );
            pMatch.sPattern = sMatchPattern;
        }

        // The subject is read from the stack again on every call, so repeated calls see each new
        // remainder.
        pMatch.sHTML = nql.stack.getString();
        pMatch.bPartial     = bPartial;
        pMatch.bAutoOutput  = bAutoOutput;
        // The options are copied on every call, so changes to case folding, whitespace handling or
        // the meta characters take effect even for a cached pattern.
        pMatch.bNormalize   = true;
        pMatch.bIgnoreWhiteSpace = nql.bIgnoreWhiteSpace;
        pMatch.bIgnoreCase  = nql.bMatchIgnoreCase;
        pMatch.bLog         = true;
        pMatch.cMatchBegOpt = cMatchBegOpt;
        pMatch.cMatchEndOpt = cMatchEndOpt;
        pMatch.cMatchBegVar = cMatchBegVar;
        pMatch.cMatchEndVar = cMatchEndVar;
        pMatch.cMatchWild   = cMatchWild;
        pMatch.bTagEquivalence = nql.bTagEquivalence;

        // Tells the matcher whether its pattern was already checked.
        pMatch.bValidPattern = bValidPattern;
        // Clearing sMatchPattern makes a later nextmatch refuse instead of replaying a rejected
        // pattern.
        if (!pMatch.ValidPattern()) {
            this.sMatchPattern = "";
            nql.reportError( "Cannot match - invalid pattern" );
            return 1;
        }
        // Caches the matcher's verdict, and the pattern text as the matcher now holds it, for
        // nextmatch.
        bValidPattern = pMatch.bValidPattern;
        this.sMatchPattern = pMatch.sPattern;

        if (!pMatch.Match())
            return 2;

        // The matcher leaves the unmatched text in sHTML, and that text replaces the old stack
        // top.
        nql.stack.popString();
        nql.stack.pushString( pMatch.sHTML );

        return 0;
    }


    /**
     * Checks one value against a type name. "amount", "int", "color", "hex" and "text" are built
     * in and compared case-insensitively; any other string is a custom template of '|'-separated
     * alternatives.
     */
    private boolean matchDataType( String sCheckValue, String sDataType ) {
        final int MATCHTYPE_CUSTOM = 0;
        final int MATCHTYPE_AMOUNT = 1;
        final int MATCHTYPE_INT    = 2;
        final int MATCHTYPE_COLOR  = 3;
        final int MATCHTYPE_HEX    = 4;
        final int MATCHTYPE_TEXT   = 5;

        //------------------------------------------
        //If this is a custom data given
        //------------------------------------------
        String sType = sDataType.toString();
        sType = sType.trim();
        sType = sType.toLowerCase();

        // The five names are distinct, so at most one of these assignments applies; everything
        // else stays custom.
        int nType = MATCHTYPE_CUSTOM;
        if (sType.equals("amount"))
            nType = MATCHTYPE_AMOUNT;
        if (sType.equals("int"))
            nType = MATCHTYPE_INT;
        if (sType.equals("color"))
            nType = MATCHTYPE_COLOR;
        if (sType.equals("hex"))
            nType = MATCHTYPE_HEX;
        if (sType.equals("text"))
            nType = MATCHTYPE_TEXT;

        String sValue = sCheckValue.toString();
        sValue = sValue.trim();
        sValue = sValue.toLowerCase();
        int nLen = sValue.length();

        switch (nType) {
            case MATCHTYPE_CUSTOM:
                // A '|' is appended so the loop also reads the final alternative: "usa|*land"
                // gives "usa" and "*land". Empty alternatives, as in "a||b", are skipped.
                String sTemplate = sDataType.toString() + "|";
                int nPos = sTemplate.indexOf("|");
                while (nPos != -1) {
                    // Extract next pattern
                    String sPattern = sTemplate.substring(0, nPos);
                    sPattern = sPattern.toLowerCase();
                    sTemplate = sTemplate.substring(nPos + 1);

                    nLen = sPattern.length();

                    boolean bChecked = false;

                    if (nLen == 0)
                        bChecked = true;

                    // '*x*' passes when x occurs anywhere in the value, so '*york*' accepts "new
                    // york city". It needs more than two characters, so '**' falls through to the
                    // next test.
                    if (!bChecked && sPattern.charAt(0) == '*'
                            && sPattern.charAt(nLen-1) == '*' && nLen > 2) {
                        bChecked = true;
                        sPattern = sPattern.substring(1, nLen-1);
                        if (sValue.indexOf(sPattern) != -1)
                            return true;
                    }

                    // 'x*' passes when the value's first nLen-1 characters equal x, so 'new*'
                    // accepts "newark".
                    if (!bChecked && sPattern.charAt(nLen-1) == '*' && nLen > 1) {
                        bChecked = true;
                        sPattern = sPattern.substring(0, nLen-1);
                        if (sPattern.equals( sValue.substring(0, nLen-1) ))
                            return true;
                    }

                    // '*x' drops exactly one leading character of the value and compares the rest
                    // with x, so '*at' accepts "cat" and "bat" but not "goat".
                    if (!bChecked && sPattern.charAt(0) == '*' && nLen > 1) {
                        bChecked = true;
                        sPattern = sPattern.substring(1);
                        if (sPattern.equals( sValue.substring(1) ))
                            return true;
                    }

                    // Any other alternative must equal the whole trimmed, lowercased value.
                    if (!bChecked) {
                        bChecked = true;
                        if (sValue.equals(sPattern)) {
                            return true;
                        }
                    }

                    nPos = sTemplate.indexOf("|");
                }
                return false;
            case MATCHTYPE_AMOUNT:
                int nDec     = 0;
                int nDigits  = 0;

                // Amount always starts with $
                if (sValue.charAt(0) != '$')
                    return false;

                // Skip $
                sValue = sValue.substring(1);
                // The text after the '$' is trimmed again, so "$ 12" is allowed.
                sValue = sValue.trim();
                nLen   = sValue.length();

                // Accepts '-' only before the first digit, commas anywhere, at most one '.', and
                // digits; anything else rejects. "$-1,250.00" passes, while "$1.2.3" and "$" fail.
                for (nPos = 0; nPos < nLen; nPos++) {
                    char c = sValue.charAt(nPos);
                    switch (c) {
                        case '-':
                            if (nDigits > 0)
                                return false;
                            break;
                        case ',':
                            break;
                        case '.':
                            nDec++;
                            if (nDec > 1)
                                return false;
                            break;
                        case '0':
                        case '1': case '2': case '3': case '4':
                        case '5': case '6': case '7': case '8':
                        case '9':
                            nDigits++;
                            break;
                        default:
                            return false;
                    }
                }

                // There should be at least one digit now
                if (nDigits == 0)
                    return false;

                return true;   // OK
            case MATCHTYPE_INT:
                // Same rules as amount, but with no '$' and no decimal point: "-1,000" passes and
                // "1.5" fails.
                nDigits = 0;

                for (nPos = 0; nPos < nLen; nPos++) {
                    char c = sValue.charAt(nPos);
                    switch (c) {
                        case '-':
                            if (nDigits > 0)
                                return false;
                            break;
                        case ',':
                            break;
                        case '0':
                        case '1': case '2': case '3': case '4':
                        case '5': case '6': case '7': case '8':
                        case '9':
                            nDigits++;
                            break;
                        default:
                            return false;
                    }
                }

                // There should be at least one digit now
                if (nDigits == 0)
                    return false;

                return true;
            case MATCHTYPE_COLOR:
                // A '#' is allowed only before the first digit, and '"' is skipped, so a quoted
                // value such as "#ff00aa", quotes included, passes.
                nDigits = 0;

                for (nPos = 0; nPos < nLen; nPos++) {
                    char c = sValue.charAt(nPos);

                    switch (c) {
                        case '#':
                            if (nDigits > 0)
                                return false;
                            break;
                        case '"':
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
                        case 'a': case 'A':
                        case 'b': case 'B':
                        case 'c': case 'C':
                        case 'd': case 'D':
                        case 'e': case 'E':
                        case 'f': case 'F':
                            nDigits++;
                            break;
                        default:
                            return false;
                    }
                }

                // There should be at least one digit now
                if (nDigits == 0)
                    return false;

                return true;
            case MATCHTYPE_HEX:
                // Only hex digits are allowed: "ff00" passes, while "0xff" fails on the 'x'.
                nDigits = 0;
                for (nPos = 0; nPos < nLen; nPos++) {
                    char c = sValue.charAt(nPos);
                    switch (c) {
                        case '0':
                        case '1': case '2': case '3': case '4':
                        case '5': case '6': case '7': case '8':
                        case '9':
                        case 'a': case 'A':
                        case 'b': case 'B':
                        case 'c': case 'C':
                        case 'd': case 'D':
                        case 'e': case 'E':
                        case 'f': case 'F':
                            nDigits++;
                            break;
                        default:
                            return false;
                    }
                }

                // There should be at least one digit now
                if (nDigits == 0)
                    return false;

                return true;
            case MATCHTYPE_TEXT:
                // Backspace, tab, newline and carriage return are accepted but not counted; '<' or
                // '>' rejects, as does any character below 8. At least one other character is
                // required, and the value was trimmed, so a value of only tabs fails.
                int nChars = 0;
                for (nPos = 0; nPos < nLen; nPos++) {
                    char c = sValue.charAt(nPos);
                    //Check for control characters
                    switch (c) {
                        case '\b':
                        case '\t':
                        case '\n':
                        case '\r':
                            break;
                        case '<':
                        case '>':
                            return false;
                        default:
                            if (c < 8)
                                return false;
                            nChars++;
                            break;
                    }
                }
                // There should be plain text ascii chars present
                if (nChars == 0)
                    return false;

                return true;
            default:
                return false;
        }
    }


    /**
     * Walks the pattern once while consuming the stack's bytes. Each pair of hex digits must equal
     * the next byte, '{n}' or '<n>' skips n bytes, and '{name:n}' stores the next n bytes in a
     * variable. '4D5A{len:2}<4>FF' needs bytes 0x4D 0x5A, captures two bytes, skips four and then
     * needs 0xFF.
     */
    private boolean matchBinaryPattern( String sPattern ) {
        int     nDataIndex;
        int     nDataSize;
        byte[]  StackData;
        int     nSize;
        int     nValue1;
        int     nValue2;

        // Convert the pattern to a character array
        nDataSize = nql.stack.getSize();
        StackData = nql.stack.getBinary();
        nDataIndex   = 0;

        int     nLen            = sPattern.length();
        char[]  cPattern        = sPattern.toCharArray();
        boolean bInField        = false;
        String  sField          = "";
        String  sHex            = "";
        String  sVarName        = "";
        String  sTemp           = "";

        int     nLoc;
        for (int nPos = 0; nPos < nLen; nPos++) {
            char c = cPattern[nPos];
            if (bInField) {
                // End of field
                if (c == '}' || c == '>') {
                    // Check for a variable definition
                    nLoc = sField.indexOf(":");
                    // Either closing character ends a field opened by either opening character; a
                    // colon makes the field a capture, and without one it is a skip.
                    if (nLoc != -1) {
                        // Variable name
                        sVarName = sField.substring(0, nLoc);

                        // Extract size
                        sField = sField.substring(nLoc + 1);
                        // The size must be a decimal integer; other text makes Integer.parseInt
                        // throw NumberFormatException.
                        nSize = Integer.parseInt(sField);

                        // Verify enough binary data
                        if (nDataSize < nSize)
                            return false;

                        // Each byte is masked to 0-255 and stored as one char, so byte 0xFF
                        // becomes character 255 in the variable.
                        sTemp = "";
                        // Copy nSize bytes to temp
                        for (int sz = 0; sz < nSize; sz++)
                            sTemp = sTemp.concat( ""+(char)(StackData[nDataIndex++] & 0xFF) );

                        nDataSize -= nSize;
                        // Captures are written as soon as they are read, so a pattern that fails
                        // later still leaves earlier captures set.
                        nql.vars.setVar(sVarName, sTemp);
                        sTemp = "";
                    } else {
                        // Data set type
                        nSize = Integer.parseInt(sField);
                        // Verify enough binary data
                        if (nDataSize < nSize)
                            return false;

                        // Otherwise just discard nSize bytes
                        nDataIndex += nSize;
                        nDataSize  -= nSize;
                    }
                    sField = "";
                    bInField = false;
                } else
                    sField = sField.concat( ""+c );
            } else if (c == '{' || c == '<' ){
                bInField = true;
                sField = "";
            } else if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f')){
                // Hex pair
                sHex = sHex.concat ( "" + c );
                // Hex digits collect in sHex until a pair is complete. Characters that are neither
                // hex digits nor field brackets, such as spaces, are skipped without resetting it,
                // so '4 D' still forms 0x4D; a single leftover digit at the end is ignored.
                if (sHex.length() == 2) {
                    // Get integer equivalent
                    nValue1 = HexToInteger(sHex);
                    // If no binary data left to compare
                    if (nDataSize <= 0)
                        return false;

                    // Otherwise get unsigned value of the binary data
                    nValue2 = StackData[nDataIndex++] & 0xFF;
                    nDataSize--;

                    sHex = "";
                    // Compare the two values
                    if (nValue1 != nValue2)
                        return false;
                }
            }
        }
        // Reaching the end of the pattern means success, even if bytes remain.
        return true;
    }


    /**
     * Splits the query into phrases joined by 'and'/'&' or 'or'/'|', tests each phrase as a
     * whole-word substring of sMainStr, and then combines the results, returning the value left
     * for the first term.
     */
    boolean matchQuery( String sQuery, String sMainStr ) {
        final int MQ_MAX_TERMS = 100;

        int     nTerms   = 0;
        String[] sTerm     = new String[MQ_MAX_TERMS];
        String[] sOperator = new String[MQ_MAX_TERMS];
        boolean[] bFound   = new boolean[MQ_MAX_TERMS];

        String q         = sQuery;
        boolean bInWord  = false;
        String sWord     = "";
        String sPhrase   = "";

        int nLen = sQuery.length();
        // Whitespace ends a word. An operator word closes the current phrase and records the
        // operator linking it to the next phrase; any other word is appended together with the
        // whitespace character that ended it.
        for (int nPos = 0; nPos < nLen; nPos++) {
            char c = sQuery.charAt(nPos);

            // Condense multiple white space
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                if (bInWord) {
                    String sTemp = sWord;
                    sTemp = sTemp.toLowerCase();
                    // Operator words are recognized case-insensitively and only when whitespace
                    // follows them, so a query ending in 'and' keeps that word as part of its last
                    // phrase.
                    if (sTemp.equals("and") || sTemp.equals("or") ||
                        sTemp.equals("|") || sTemp.equals("&")) {
                        // Found next phrase
                        if (!sPhrase.equals("")) {
                            sPhrase = sPhrase.trim();
                            sTerm[nTerms] = sPhrase;

                            if (sTemp.equals("and"))
                                sWord = "&";
                            if (sTemp.equals("or"))
                                sWord = "|";

                            sOperator[nTerms] = sWord;
                            bFound[nTerms] =  false;
                            nTerms++;
                        }
                        sPhrase = "";
                        sWord = "";
                        bInWord = false;
                    } else {
                        sPhrase = sPhrase.concat( sWord + c );
                        sWord = "";
                        bInWord = false;
                    }
                }
            } else {
                sWord = sWord.concat(("" + c));
                bInWord   = true;
            }
        }

        // Collect last word if ending mid-word
        if (!sPhrase.equals("") || !sWord.equals("")) {
            sPhrase = sPhrase.concat(sWord);
            sPhrase = sPhrase.trim();
            sTerm[nTerms] = sPhrase;
            sOperator[nTerms] = "";
            bFound[nTerms] =  false;
            nTerms++;
        }

        // A query made only of whitespace or operators has no terms and fails.
        if (nTerms < 1)
            return false;

        int nMatches = 0;

        // Perform matching on each term
        for (int t = 0; t < nTerms; t++) {
            String sMainText = sMainStr;
            String sCurrTerm = sTerm[t];

            boolean bNot = false;
            // A leading '-' negates the term; a bare '-' is searched for literally.
            if (sCurrTerm.startsWith("-") && sCurrTerm.length() > 1) {
                sCurrTerm = sCurrTerm.substring(1);
                bNot = true;
            }

            // Assume no match
            boolean bMatch = false;

            // Find first instance of next term
            int nPos = sMainText.indexOf(sCurrTerm);
            // Occurrences are tried left to right, and after each one the searched text is cut
            // just past it; the first occurrence with no ASCII letter directly before or after it
            // counts. In 'scar car', the 'car' inside 'scar' is rejected and the standalone one is
            // accepted.
            nLen = sCurrTerm.length();

            // Search for a word that isn't within another word
            while (nPos != -1 && !bMatch) {
                // Check if location is within a word
                char cPrefixChar;
                if (nPos > 0)
                    cPrefixChar = sMainText.charAt(nPos - 1);
                else
                    cPrefixChar = 0;
                char cSuffixChar;
                if (nPos + nLen < sMainText.length())
                    cSuffixChar = sMainText.charAt(nPos + nLen);
                else
                    cSuffixChar = 0;
                sMainText = sMainText.substring(nPos + nLen);

                // Convert to uppercase for test
                if (cPrefixChar >= 'a' && cPrefixChar <= 'z')
                    cPrefixChar -= 32;

                // Lowercase letters are shifted to uppercase, so one range test covers both cases;
                // digits, punctuation, the ends of the text (0) and non-ASCII characters all count
                // as boundaries.
                if (cSuffixChar >= 'a' && cSuffixChar <= 'z')
                    cSuffixChar -= 32;

                // If not within a word, then found a match
                if ((cPrefixChar < 'A' || cPrefixChar > 'Z')
                        && (cSuffixChar < 'A' || cSuffixChar > 'Z')) {
                    bMatch = true;
                    nMatches++;
                    bFound[t] = true;
                }

                // Otherwise, search again in the remaining text
                nPos = sMainText.indexOf(sCurrTerm);
            }

            // Negation is applied after the search, so '-green' is true exactly when 'green' was
            // not found as a whole word.
            if (bNot)
                bFound[t] = !bFound[t];

        }

        // Perform each OR operation
        for (int t = 0; t < nTerms-1; t++) {
            // OR is folded first: terms t and t+1 merge into slot t, the rest shift left, and the
            // merged slot takes the right-hand term's operator. Stepping t back lets a chain such
            // as 'a or b or c' keep folding into slot 0.
            if (sOperator[t].equals("|")) {
                boolean bValue = bFound[t] || bFound[t + 1];
                for (int tt = t; tt < nTerms; tt++) {
                    sTerm[tt]     = sTerm[tt + 1];
                    sOperator[tt] = sOperator[tt + 1];
                    bFound[tt]    = bFound[tt + 1];
                }
                bFound[t] = bValue;
                nTerms--;
                t--;
            }
        }

        // Perform each AND operation
        for (int t = 0; t < nTerms-1; t++) {
            // AND is folded only after all ORs, so OR binds tighter: 'a and b or c' evaluates as a
            // and (b or c).
            if (sOperator[t].equals("&")) {
                // Perform to-the-right comparison
                boolean bValue = bFound[t] && bFound[t + 1];
                for (int tt = t; tt < nTerms; tt++) {
                    sTerm[tt]     = sTerm[tt+1];
                    sOperator[tt] = sOperator[tt+1];
                    bFound[tt]    = bFound[tt+1];
                }
                bFound[t] = bValue;
                nTerms--;
                t--;
            }
        }

        // Every term but the last carries '&' or '|', so the two passes reduce the list to a
        // single result in slot 0.
        if (bFound[0])
            return true;
        else
            return false;
    }


    /**
     * Converts a hex string right to left with weights 1, 16, 256 and so on, so '4d' gives 13 +
     * 4*16 = 77. Returns -1 for any non-hex character; matchBinaryPattern only passes pairs it has
     * already checked.
     */
    private int HexToInteger(String sHex) {
        int nMagnitude = 1;
        int nResult = 0;

        int nLen = sHex.length();
        for (int nPos = nLen - 1; nPos >= 0; nPos--) {
            char c = sHex.charAt(nPos);

            // Convert to uppercase
            if (c >= 'a' && c <= 'f')
                c -= 32;

            int nDigit;
            switch (c) {
                case '0': case '1':
                case '2': case '3':
                case '4': case '5':
                case '6': case '7':
                case '8': case '9':
                    // '0' is code 48 and 'A' is code 65, so 'C' becomes 67 - 65 + 10 = 12.
                    nDigit = c - 48;
                    break;
                case 'A': case 'B':
                case 'C': case 'D':
                case 'E': case 'F':
                    nDigit = c - 65 + 10;
                    break;
                default:
                    return -1;
            }
            nResult += nDigit * nMagnitude;
            nMagnitude *= 16;
        }

        return nResult;
    }


    /**
     * Matches a comma-separated list of typed sections, such as 'integer{qty}, [word{unit}]',
     * against the stack top after stripping markup. It moves left to right, and each section may
     * skip ahead to its first matching position. On success the captured variables are set and the
     * stack top becomes the cleaned text left after matching; returns 0 on success and 1
     * otherwise.
     */
    int matchPatternData(String sMatchPattern) {
        String[]    sSection    = new String[MAX_SECTIONS];
        boolean[]   bOptional   = new boolean[MAX_SECTIONS];
        int         nSections   = 0;

        // The nVarCount reset below drops pending captures from an earlier call before any section
        // runs.
        bDebug = false;

        // Zero variables pending assignment
        nVarCount   = 0;

        // Add a comma to the pattern to simplify searching
        String sPattern = sMatchPattern + ",";

        // The comma appended to the pattern just above terminates the last section for both
        // validation and splitting.
        String sMatchBegOpt = "" + cMatchBegOpt;
        String sMatchEndOpt = "" + cMatchEndOpt;

        // Only result 2, every type name supported, is run; result 1, which validPatternData
        // labels an HTML pattern, is rejected here as well. The stack is not touched until a match
        // succeeds, because all cleanup below works on a copy.
        if (validPatternData(sPattern) != 2) {
            nql.reportError( "Pattern is invalid for data pattern matching" );
            nql.bFailed = true;
            return 1;
        }

        // Copy the stack so we can work on it
        String sData = nql.stack.getString();

        // Strip HTML comments
        int nPos1 = sData.indexOf("<!--");
        // Comments are cut while the first '<!--' precedes the first '-->'; each pass searches the
        // shortened text again from the start.
        int nPos2 = sData.indexOf("-->");
        while (nPos1 != -1 && nPos2 > nPos1) {
            sData = sData.substring(0, nPos1) + sData.substring(nPos2 + 3);
            nPos1 = sData.indexOf("<!--");
            nPos2 = sData.indexOf("-->");
        }

        // Strip script tags
        nPos1 = sData.indexOf("<script");
        // Script blocks are removed together with their content; only the exact spellings
        // '<script' and '<SCRIPT' are matched, and 9 is the length of the closing tag.
        nPos2 = sData.indexOf("</script>");
        while (nPos1 != -1 && nPos2 > nPos1) {
            sData = sData.substring(0, nPos1) + sData.substring(nPos2 + 9);
            nPos1 = sData.indexOf("<script");
            nPos2 = sData.indexOf("</script>");
        }

        // Strip SCRIPT tags
        nPos1 = sData.indexOf("<SCRIPT");
        nPos2 = sData.indexOf("</SCRIPT>");
        while (nPos1 != -1 && nPos2 > nPos1) {
            sData = sData.substring(0, nPos1) + sData.substring(nPos2 + 9);
            nPos1 = sData.indexOf("<SCRIPT");
            nPos2 = sData.indexOf("</SCRIPT>");
        }

        // Convert <BR> to newlines
        nPos1 = sData.indexOf("<BR>");
        // Bare <BR>, <br>, <P> and <p> become newlines before the general tag removal, so their
        // line breaks survive as word separators; tags with attributes or mixed case are removed
        // later like any other tag.
        while (nPos1 != -1) {
            sData = sData.substring(0, nPos1) + "\n" + sData.substring(nPos1 + 4);
            nPos1 = sData.indexOf("<BR>");
        }

        // Convert <br> to newlines
        nPos1 = sData.indexOf("<br>");
        while (nPos1 != -1) {
            sData = sData.substring(0, nPos1) + "\n" + sData.substring(nPos1 + 4);
            nPos1 = sData.indexOf("<br>");
        }

        // Convert <P> to newlines
        nPos1 = sData.indexOf("<P>");
        while (nPos1 != -1) {
            sData = sData.substring(0, nPos1) + "\n" + sData.substring(nPos1 + 3);
            nPos1 = sData.indexOf("<P>");
        }

        // Convert <p> to newlines
        nPos1 = sData.indexOf("<p>");

        while (nPos1 != -1) {
            sData = sData.substring(0, nPos1) + "\n" + sData.substring(nPos1 + 3);
            nPos1 = sData.indexOf("<p>");
        }

        // Remove HTML tags
        nPos1 = sData.indexOf('<');
        // Each remaining '<...>' span is deleted, one pass per tag, while the first '<' comes
        // before the first '>'.
        nPos2 = sData.indexOf('>');
        while (nPos1 != -1 && nPos2 > nPos1) {
            sData = sData.substring(0, nPos1) + sData.substring(nPos2 + 1);
            nPos1 = sData.indexOf('<');
            nPos2 = sData.indexOf('>');
        }

        // Convert &nbsp; to newline
        nPos1 = sData.indexOf("&nbsp;");
        // These entities are not decoded: each becomes a newline, which the section scan treats as
        // whitespace, so '5&nbsp;kg' becomes 5, a newline, then kg.
        while (nPos1 != -1) {
            sData = sData.substring(0, nPos1) + "\n" + sData.substring(nPos1 + 6);
            nPos1 = sData.indexOf("&nbsp;");
        }

        // Convert &lt; to newline
        nPos1 = sData.indexOf("&lt;");
        while (nPos1 != -1) {
            sData = sData.substring(0, nPos1) + "\n" + sData.substring(nPos1 + 4);
            nPos1 = sData.indexOf("&lt;");
        }

        // Convert &gt; to newline
        nPos1 = sData.indexOf("&gt;");
        while (nPos1 != -1) {
            sData = sData.substring(0, nPos1) + "\n" + sData.substring(nPos1 + 4);
            nPos1 = sData.indexOf("&gt;");
        }

        // Convert &amp; to newline
        nPos1 = sData.indexOf("&amp;");
        while (nPos1 != -1) {
            sData = sData.substring(0, nPos1) + "\n" + sData.substring(nPos1 + 5);
            nPos1 = sData.indexOf("&amp;");
        }

        // Convert &quot; to newline
        nPos1 = sData.indexOf("&quot;");
        while (nPos1 != -1) {
            sData = sData.substring(0, nPos1) + "\n" + sData.substring(nPos1 + 6);
            nPos1 = sData.indexOf("&quot;");
        }

        //------------------------------------------
        //Protect quoted commas within the pattern
        //------------------------------------------
        int nPos = 0;
        // Unquoted commas and unquoted wildcard characters both become '~', the section separator,
        // while those inside single or double quotes stay; a quote closes only on the character
        // that opened it. Replacing one character with one keeps nPos and nLen valid. For example,
        // a:"x,y", b becomes a:"x,y"~ b~.
        boolean bInQuote = false;
        char cQuote = 0;
        char c;

        nLen = sPattern.length();
        while (nPos < nLen) {
            c = sPattern.charAt(nPos);
            if (c == '"' || c == '\'') {
                if (!bInQuote) {
                    //starting quoted section
                    bInQuote = true;
                    cQuote = c;
                } else {
                    if (c == cQuote)
                        bInQuote = false;   //ending quoted section
                }
            }
            if (c == ',' && !bInQuote) {
                sPattern = sPattern.substring(0, nPos) +
                                    "~" + sPattern.substring(nPos + 1);
            }
            if (c == cMatchWild && !bInQuote) {
                sPattern = sPattern.substring(0, nPos) +
                                    "~" + sPattern.substring(nPos + 1);
            }
            nPos++;
        }

        //------------------------------------------
        //Load sections into match strings
        //------------------------------------------
        nPos = sPattern.indexOf( "~" );
        // Each '~' ends a trimmed section. A section is optional only if it starts with the
        // begin-optional character, ends with the end-optional one and contains no other
        // begin-optional character, so '[word{unit}]' becomes optional 'word{unit}', while
        // '[integer] + [word]' stays required with its brackets.
        while( nPos != -1 ) {
            String sSegment = sPattern.substring(0, nPos);
            sSegment = sSegment.trim();
            sSection[nSections] = sSegment;
            bOptional[nSections] = false;
            if (sSegment.startsWith(sMatchBegOpt) &&
                sSegment.endsWith(sMatchEndOpt) &&
                sSegment.lastIndexOf(cMatchBegOpt) == 0) {
                bOptional[nSections] = true;
                sSection[nSections] = sSegment.substring( 1,
                                                    sSegment.length() - 1 );
            }
            sPattern = sPattern.substring(nPos + 1);
            if (nSections < MAX_SECTIONS)
                nSections++;

            nPos = sPattern.indexOf("~");
        }

        //------------------------------------------
        //Match up each section of the pattern to some
        //  field in the sData (move left to right)
        //------------------------------------------
        nLen = sData.length();
        String sCopy = sData;
        int nSectionMatches = 0;
        // Character-class history persists across sections and decides bNewWord at each candidate
        // start position.
        boolean bPrevLetter = false;
        boolean bPrevDigit  = false;
        boolean bPrevSymbol = false;
        boolean bPrevSpace  = true;
        int nSection = 0;

        while (nSection < nSections) {
            // Save previous characteristics
            String sSaveCopy = sCopy;
            // The text and capture count at the section's start are saved, so an optional section
            // that finds nothing can be undone.
            int nSaveVarCount = nVarCount;

            // Make sure at least one field matches
            boolean bFieldMatch = false;

            // Parse until next potential new word
            int nLen = sCopy.length();
            // Each pass tests the section at the current first character of sCopy and drops that
            // character on a miss. nPos counts the drops, so it reaches nLen exactly when sCopy
            // becomes empty, and charAt(0) is never read past the end.
            nPos = 0;
            while (nPos < nLen) {
                c      = sCopy.charAt(0);

                // Determine character type
                boolean bLetter = false;
                boolean bDigit  = false;
                boolean bSymbol = false;
                boolean bSpace  = false;

                if (c == ' ' || c == '\t' || c == '\r' || c == '\n')
                    bSpace = true;
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
                    bLetter = true;
                if (c >= '0' && c <= '9')
                    bDigit = true;
                if (!bSpace && !bLetter && !bDigit)
                    bSymbol = true;

                // Determine if this is a new word
                if (bSpace)
                    bNewWord = false;  // ends a word
                else {
                    // A letter after a letter, or a digit after a digit, continues a word; any
                    // symbol starts one, and whitespace clears the flag, so only getText can start
                    // on it. In 'ab12' a new word starts at '1' but not at 'b'.
                    if (bLetter) {
                        if (bPrevLetter)
                            bNewWord = false;
                        else
                            bNewWord = true;
                    }

                    if (bDigit) {
                        if (bPrevDigit)
                            bNewWord = false;
                        else
                            bNewWord = true;
                    }

                    if (bSymbol)
                        bNewWord = true;
                }

                // Update character history
                bPrevLetter  = bLetter;
                bPrevDigit   = bDigit;
                bPrevSymbol  = bSymbol;
                bPrevSpace   = bSpace;

                // Check if this section matches this field
                int nFieldSize  = matchDataField(sCopy, sSection[nSection]);

                // If invalid
                if (nFieldSize < 0) {
                    // End all
                    nPos = nLen;
                    nSection = nSections;
                    bFieldMatch = false;
                    nSectionMatches = 0;
                }

                // A hit removes the matched characters from sCopy and ends the scan for this
                // section; text skipped before it was already dropped one character at a time. A
                // miss drops one character and discards any captures the failed attempt queued.
                if (nFieldSize > 0) {
                    sCopy = sCopy.substring(nFieldSize);
                    bFieldMatch = true;
                    nPos = nLen;
                } else {
                    sCopy = sCopy.substring(1);
                    nVarCount = nSaveVarCount;
                }
                nPos++;
            }

            if (bFieldMatch)
                nSectionMatches++;
            else {
                // Is section required?
                if (!bOptional[nSection]) {
                    // A missing required section clears all pending captures, so nothing is
                    // assigned, and the stack keeps its original text.
                    deallocateVariables();
                    return 1;  // Required section is missing; no match
                }
                // Restore the previous state; section is optional
                sCopy    = sSaveCopy;
                // An optional section that found nothing consumes nothing, so the next section
                // starts where this one did.
                nVarCount = nSaveVarCount;
            }

            nSection++;
        }

        // Needed when every section is optional and none matched.
        if (nSectionMatches == 0) {
            deallocateVariables();
            return 1;  // No match
        }

        // Assign any variables for the section
        for (int v = 0; v < nVarCount; v++) {
            // Variables are written only here, after every section has passed, and their pending
            // slots are emptied.
            int nVar = nVarIndex[v];
            nql.vars.setVar(nVar, sVarValue[v]);
            sVarValue[v] = "";
        }

        // Replace input stack data with non-matched data
        nql.stack.popString();
        // The new stack top is the cleaned text, with comments, scripts and tags already removed,
        // not the original markup.
        nql.stack.pushString(sCopy);

        return 0;
    }


    /**
     * Scans a pattern character by character, with flags for the current type name, ':' value,
     * '{...}' variable and optional bracket, counting each type name it closes as supported or
     * not. Returns 0 for a malformed pattern, or when unsupported names are not outnumbered by
     * supported ones; 2 when every counted name is supported; and 1 otherwise. 'integer{n},'
     * returns 2, while 'foo,' returns 0.
     */
    int validPatternData( String sPattern ) {
        //Scan pattern searching for field sections
        int nLen = sPattern.length();

        //Valid if at least one good, no bad types
        int nGoodTypes = 0;
        int nBadTypes  = 0;
        boolean bInWord  = false; //not in word
        boolean bInVar   = false; //not in var
        boolean bInOpt   = false; //not in optional section
        boolean bValid   = false;
        boolean bInvalid = false;
        int nWordChars = 0;
        boolean bInType = false; //not in type
        boolean bInValue  = false; //not in value
        String sType = "";

        for ( int nPos = 0; nPos < nLen; nPos++) {
            char c = sPattern.charAt( nPos );

            //------------------------------------------
            //Track state
            //------------------------------------------
            if (c == cMatchBegVar) {
                // A variable may only follow a type name: '{' needs a word in progress and an open
                // type or value, and a nested '{' is malformed. The name collected so far is
                // counted here.
                if (!bInWord)
                    bInvalid = true;
                if (!bInType && !bInValue) //last type must be good
                    bInvalid = true;
                if (supportedDataType(sType))
                    nGoodTypes++;
                else
                    nBadTypes++;
                bInWord  = true;
                nWordChars = 1;
                if (bInVar)
                    bInvalid = true;
                bInVar   = true;
                bInType  = false;
                bInValue = false;
            } else if (c == cMatchEndVar) {
                // '}' must close an open variable, and it reopens the type state, so the separator
                // after it counts the same type name again.
                if (nWordChars < 1)
                    bInvalid = true;
                bInWord  = true;
                if (!bInVar)
                    bInvalid = true;
                bInVar   = false;
                bInType  = true;
            } else if (c == cMatchBegOpt) {
                // Optional brackets cannot nest, and a closing bracket with none open is
                // malformed.
                if (bInOpt)
                    bInvalid = true;
                bInOpt = true;
            } else if (c == cMatchEndOpt) {
                if (!bInOpt)
                    bInvalid = true;
                bInOpt = false;
            } else {
                switch (c) {
                    case '+':
                    case '~':
                        // '+' joins fields within a section and '~' separates sections. Each one
                        // closes the current field, counts its type, and requires a non-empty
                        // field that is outside any variable.
                        if (supportedDataType(sType))
                            nGoodTypes++;
                        else
                            nBadTypes++;
                        if (!bInType && !bInValue) //last type must be good
                            bInvalid = true;
                        if (nWordChars < 1)
                            bInvalid = true;
                        if (bInVar)
                            bInvalid = true;
                        bInWord  = false;
                        nWordChars = 0;
                        bInType  = false;
                        bInValue = false;
                        break;
                    case ',':
                        // ',' additionally may not appear inside an optional bracket, so a
                        // separator cannot split '[...]'.
                        if (supportedDataType(sType))
                            nGoodTypes++;
                        else
                            nBadTypes++;
                        if (!bInType && !bInValue) //last type must be good
                            bInvalid = true;
                        if (nWordChars < 1)
                            bInvalid = true;
                        if (bInOpt)
                            bInvalid = true;
                        if (bInVar)
                            bInvalid = true;
                        bInWord  = false;
                        nWordChars = 0;
                        bInType  = false;
                        bInValue = false;
                        break;
                    case ' ':
                    case '\t':
                    case '\n':
                    case '\r':
                        // Whitespace is ignored except inside a variable name.
                        if (bInVar)
                            bInvalid = true;
                        break;
                    case ':':
                        // Inside a value, a further ':' is just a value character. The first ':'
                        // after a type name counts that name and switches to value state, as in
                        // 'text:total'; a ':' with no type before it is malformed.
                        if (bInValue) {
                            bInWord  = true;
                            nWordChars++;
                            bValid = true;
                        } else if (bInType) {
                            if (supportedDataType(sType))
                                nGoodTypes++;
                            else
                                nBadTypes++;
                            bInType  = false;
                            bInValue = true;
                            if (!bInWord)
                                bInvalid = true;
                            if (nWordChars < 1)
                                bInvalid = true;
                            if (bInVar)
                                bInvalid = true;
                            bInWord  = false;
                            nWordChars = 0;
                        } else
                            bInvalid = true;
                        break;
                    default:
                        // Any other character extends the current word. It starts a new type name
                        // when no type, value or variable is open, extends the name while a type
                        // is open outside a variable, and is not recorded inside a variable or a
                        // value.
                        bInWord  = true;
                        nWordChars++;
                        bValid = true;
                        if (bInType && !bInVar)
                            sType = sType.concat( "" + c );
                        if (!bInType && !bInValue && !bInVar) {
                            bInType  = true;
                            bInValue = false;
                            sType = "" + c;
                        }
                }
            }
        }

        // End of section
        if (bInVar)
            bInvalid = true;
        // A pattern must end with no variable or optional bracket left open.
        if (bInOpt)
            bInvalid = true;
        // A name can be counted at every event that closes it, as 'integer{n},' shows by counting
        // twice; only the balance of good and bad counts matters.
        if (nGoodTypes == 0 || nBadTypes >= nGoodTypes)
            bInvalid = true;

        //------------------------------------------
        //Return appropriate type
        //------------------------------------------
        if (!bValid || bInvalid)
            return 0;   //invalid

        if (nGoodTypes > 0 && nBadTypes == 0)
            return 2;   //valid data pattern (all data types supported)

        return 1;       //valid html pattern
    }


    /**
     * Case-insensitive, trimmed check against the sixteen type names matchDataField can scan; each
     * name here has a branch there, so the two lists must change together.
     */
    boolean supportedDataType( String sDataType ) {
        String sType = sDataType;
        sType = sType.toLowerCase();
        sType = sType.trim();

        if ( !sType.equals("text")
                && !sType.equals("word")
                && !sType.equals("name")
                && !sType.equals("number")
                && !sType.equals("integer")
                && !sType.equals("float")
                && !sType.equals("fraction")
                && !sType.equals("amount")
                && !sType.equals("date")
                && !sType.equals("time")
                && !sType.equals("datetime")
                && !sType.equals("ssn")
                && !sType.equals("state")
                && !sType.equals("zipcode")
                && !sType.equals("phone")
                && !sType.equals("words") )
            return false;

        return true;
    }


    /**
     * Tests one section at the start of sData. The section is split on '+' into fields; each field
     * may be wrapped in '[ ]' and may carry ':contains' text and a '{var}' name, and the fields
     * must match one after another with no gap. Returns the total characters consumed, or 0 for no
     * match at this position.
     */
    int matchDataField( String sData, String sFieldPattern ) {
        int nField;
        int nPos;
        int nFields = 0;

        String[]  sFieldType     = new String[MAX_SECTIONS];
        String[] sFieldContains = new String[MAX_SECTIONS];
        String[] sFieldVar      = new String[MAX_SECTIONS];
        boolean[] bFieldOptional = new boolean[MAX_SECTIONS];

        char value[] = new char[16384];

        // Add a plus sign to the pattern to make it easier to parse
        String sPattern = sFieldPattern + "+";
        // The trailing '+' lets the loop extract the last field, so 'integer{qty} + word{unit}'
        // yields two fields.
        nPos = sPattern.indexOf("+");
        while (nPos != -1) {
            // Extract field type
            sFieldType[nFields] = sPattern.substring(0, nPos);
            sFieldType[nFields] = sFieldType[nFields].trim();
            // The whole field is lowercased, so type names, contains text and variable names all
            // become lowercase.
            sFieldType[nFields] = sFieldType[nFields].toLowerCase();
            sFieldContains[nFields] = "";
            sFieldVar[nFields] = "";
            bFieldOptional[nFields] = false;

            // Optional brackets here are always a literal '[' and ']', whatever matchcharacters
            // set.
            if (sFieldType[nFields].startsWith("[") &&
                sFieldType[nFields].endsWith("]")) {
                bFieldOptional[nFields] = true;
                sFieldType[nFields] = sFieldType[nFields].substring(1,
                                                sFieldType[nFields].length()-1);
            }

            // Determine if pattern should contain a substring
            int nPos1 = sFieldType[nFields].indexOf(":");
            // A ':' after the first character marks required contains text. 'text:total{t}'
            // becomes type 'text{t}' with contains 'total', and 'text{t}:total' also keeps type
            // 'text{t}' with contains 'total'.
            int nPos2 = sFieldType[nFields].indexOf("{");

            // A field containing sub-string pattern identified
            if (nPos1 > 0) {
                if (nPos2 == -1 || nPos2 < nPos1) {
                    // Get pattern and type of pattern
                    sFieldContains[nFields] = sFieldType[nFields]
                                                    .substring(nPos1 + 1);
                    sFieldType[nFields] = sFieldType[nFields]
                                                    .substring(0, nPos1);
                } else {
                    // Extract sub-pattern
                    sFieldContains[nFields] = sFieldType[nFields]
                                                    .substring(nPos1 + 1,
                                                               nPos2);
                    sFieldType[nFields] = sFieldType[nFields].substring(0, nPos1)
                                                    + sFieldType[nFields].substring(nPos2);
                }
            }

            // Strip quotes from sub-string
            String sContains = sFieldContains[nFields];
            // Matching quotes around the contains text are removed, so text:"total" and text:total
            // behave alike.
            if (sContains.length() > 1 && ( (sContains.startsWith("\"") &&
                            sContains.endsWith("\"")) ||
                            (sContains.startsWith("'") &&
                            sContains.endsWith("'"))))
                {
                    sContains = sContains.substring( 1, sContains.length() - 1 );
                    sFieldContains[nFields] = sContains;
                }

            // Determine if a variable is requested
            nPos1 = sFieldType[nFields].indexOf("{");
            // The variable is the text between the first '{' (not at position 0) and the next '}',
            // and the type is what precedes '{'; anything after '}' is dropped.
            nPos2 = sFieldType[nFields].indexOf("}");
            if (nPos1 > 0 && nPos2 > nPos1) {
                // Extract variable
                sFieldVar[nFields] = sFieldType[nFields]
                    .substring(nPos1 + 1, nPos2);
                // Update field type
                sFieldType[nFields] = sFieldType[nFields]
                    .substring(0, nPos1);
            }

            sPattern = sPattern.substring(nPos + 1);
            nPos = sPattern.indexOf("+");
            nFields++;
        }

        // Verify each sub-field
        int nFieldSize;
        int nTotalFieldSize = 0;

        int nLen = sData.length();
        String pData = sData;

        for (nField = 0; nField < nFields; nField++) {
            boolean bRecognized = false;
            nFieldSize  = 0;
            boolean bValid   = false;
            boolean bInvalid = false;

            String sType = sFieldType[nField];
            // When the data is used up, a required field fails the section and an optional one is
            // skipped.
            if (pData.length() == 0) {
                if (!bFieldOptional[nField])
                    return 0;  // No match
                continue;
            }
            if (sType.equals("integer")) {
                bRecognized = true;
                nFieldSize = getInteger(pData);
                if (nFieldSize > 0)
                    bValid = true;
            }

            if (sType.equals("text")) {
                bRecognized = true;
                // text matches the contains string itself at the start of the data, so a text
                // field without ':contains' never matches.
                nFieldSize = getText(pData, sFieldContains[nField]);
                if (nFieldSize > 0)
                    bValid = true;
            }

            if (sType.equals("float")) {
                bRecognized = true;
                nFieldSize = getFloat(pData);
                if (nFieldSize > 0)
                    bValid = true;
            }

            if (sType.equals("fraction")) {
                bRecognized = true;
                nFieldSize = getFraction(pData);
                if (nFieldSize > 0)
                    bValid = true;
            }

            if (sType.equals("date")) {
                bRecognized = true;
                nFieldSize = getDate(pData);
                if (nFieldSize > 0)
                    bValid = true;
            }

            if (sType.equals("time")) {
                bRecognized = true;
                nFieldSize = getTime(pData);
                if (nFieldSize > 0)
                    bValid = true;
            }

            // datetime needs a date followed by a time in the rest of the data: '1/2/2003 10:30
            // pm' consumes the date with its trailing space, then the time with 'pm'. A date with
            // nothing after it, or with no time, gives 0.
            if (sType.equals("datetime")) {
                bRecognized = true;
                int nSize = 0;
                nFieldSize = 0;
                nSize += getDate(pData);
                if (nSize > 0 && nSize < pData.length()) {
                    nFieldSize = nSize;
                    nFieldSize += getTime(pData.substring(nSize));
                }
                if (nFieldSize > nSize)
                    bValid = true;
                else
                    nFieldSize = 0;
            }

            if (sType.equals("number")) {
                bRecognized = true;
                nFieldSize = getNumber(pData);
                if (nFieldSize > 0)
                    bValid = true;
            }

            if (sType.equals("amount")) {
                bRecognized = true;
                nFieldSize = getAmount(pData);
                if (nFieldSize > 0)
                    bValid = true;
            }

            if (sType.equals("name")) {
                bRecognized = true;
                nFieldSize = getName(pData);
                if (nFieldSize > 0)
                    bValid = true;
            }

            if (sType.equals("word")) {
                bRecognized = true;
                nFieldSize = getWord(pData);
                if (nFieldSize > 0)
                    bValid = true;
            }

            if (sType.equals("state")) {
                bRecognized = true;
                nFieldSize = getState(pData);
                if (nFieldSize > 0)
                    bValid = true;
            }

            if (sType.equals("zipcode")) {
                bRecognized = true;
                nFieldSize = getZipcode(pData);
                if (nFieldSize > 0)
                    bValid = true;
            }

            if (sType.equals("ssn")) {
                bRecognized = true;
                nFieldSize = getSSN(pData);
                if (nFieldSize > 0)
                    bValid = true;
            }

            if (sType.equals("phone")) {
                bRecognized = true;
                nFieldSize = getPhone(pData);
                if (nFieldSize > 0)
                    bValid = true;
            }

            if (sType.equals("words")) {
                bRecognized = true;
                nFieldSize = getWords(pData);
                if (nFieldSize > 0)
                    bValid = true;
            }

            // Reached only for a type name none of the branches above knows; the error is reported
            // and the section fails.
            if (!bRecognized) {
                nql.reportError( "Cannot MATCH - unrecognized pattern type \"" +
                                    sFieldType[nField] + "\"" );
                return 0;  // No match
            }

            // If invalid or invalid field, then no match
            if (!bValid || bInvalid) {
                // A failed optional field is skipped without consuming anything, and the next
                // field is tried at the same place.
                if (!bFieldOptional[nField])
                    return 0;  // No match
            } else {
                // The captured value is the consumed text with surrounding whitespace trimmed.
                String sValue = pData.substring(0, nFieldSize);
                sValue = sValue.trim();

                // Check contains requirement
                if (!sFieldContains[nField].equals("")) {
                    // Convert to lowercase and compare
                    sValue = sValue.toLowerCase();
                    // The contains text was lowercased with the field, so this is a
                    // case-insensitive substring test on the trimmed value.
                    if (sValue.indexOf(sFieldContains[nField]) == -1)
                        return 0;
                }

                // The next field starts right after this one, so it is treated as a new word
                // regardless of the character found there.
                bNewWord = true;

                // Captures are queued, not assigned; matchPatternData decides later whether they
                // are kept.
                if (!sFieldVar[nField].equals("")) {
                    int nVar = nql.vars.getVarIndex(sFieldVar[nField]);
                    nVarIndex[nVarCount] = nVar;
                    sVarValue[nVarCount] = sValue;
                    nVarCount++;
                }

                // Increment total field size
                nTotalFieldSize += nFieldSize;

                // Advance to next field
                pData = pData.substring(nFieldSize);
            }
        }

        // Can be 0 when every field was optional and none matched, which the caller treats like a
        // miss.
        return nTotalFieldSize;
    }


    // Get an integer from the data
    int getInteger(String pData) {
        int nSize;
        int nMaxIndex;

        // Refuses to start inside a word. The result counts leading whitespace, the digits and
        // trailing whitespace, so '  42 kg' gives 5; the caller guarantees pData is not empty.
        if (!bNewWord) return 0;

        char c;
        boolean bValid = false;

        // Nothing left to parse
        nMaxIndex = pData.length() - 1;
        nSize     = 0;

        // Remove any leading white space
        while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
            nSize++;
            // Data made only of whitespace holds no integer.
            if (nSize > nMaxIndex) return 0;
        }

        // Parse until next non-digit
        while (((c = pData.charAt(nSize)) >= '0' && c <= '9') || ((c == '+' || c == '-') && nSize == 0)) {
            // Mark if valid int character
            if (c >= '0' && c <= '9')
                bValid = true;

            // A '+' or '-' is accepted only at index 0 of pData and does not count as a digit, so
            // '-' alone gives 0; '12abc' gives 2, since nothing checks what follows the digits.
            nSize++;
            // Reaching the end of the data right after the digits returns at once, with no
            // trailing-whitespace step.
            if (nSize > nMaxIndex)
                return bValid ? nSize : 0;
        }

        // Remove any trailing white space
        while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
            nSize++;
            if (nSize > nMaxIndex) break;
        }

        // Return size if OK
        if (bValid)
            return nSize;
        else
            return 0;
    }


    // Find a date
    // assumes a numeric date with any of the following delimiters:
    //    mm-dd-yyyy
    //    mm/dd/yyyy
    //    dd-mm-yyyy
    //    yyyy-mm-dd
    int getDate(String pData)	{
        int     nSize;
        int     nMaxIndex;
        char	c;
        int     nSeparators;
        boolean bSepSlash = false;
        boolean bSepDash  = false;
        boolean bValid    = false;


        // Digits and separators are consumed together, with no check of field widths or values. At
        // least two separators and one digit are needed, so '12/25/2003', '2003-12-25' and '1-2-3'
        // pass, while '12/25' fails.
        if (!bNewWord) return 0;

        // Nothing left to parse
        nMaxIndex = pData.length() - 1;
        nSize     = 0;
        nSeparators  = 0;

        // Remove any leading white space
        while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
            nSize++;
            if (nSize > nMaxIndex) return 0;
        }

        // Parse until next non-digit non-separator
        while ((((c = pData.charAt(nSize)) >= '0' && c  <= '9') || (bSepSlash && c == '/') || (bSepDash && c == '-')) ||
            ((c == '/' || c == '-') && nSeparators == 0)) {
            // Mark if valid date character
            if (c  >= '0' && c <= '9')
                bValid = true;
            // The first separator may be '/' or '-', but after that only the same kind is
            // accepted, so '12/25-2003' stops at the '-' with one separator and fails.
            if (c == '-') {
                bSepDash = true;
                nSeparators++;
            }
            if (c == '/') {
                bSepSlash = true;
                nSeparators++;
            }
            nSize++;
            if (nSize > nMaxIndex)
                break;
        }

        // Remove any trailing white space
        if (nSize <= nMaxIndex) {
            // Skipped when the date ran to the end of the data.
            while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
                nSize++;
                if (nSize > nMaxIndex) break;
            }
        }

        if (nSeparators < 2) bValid = false;

        if (bValid)
            return nSize;
        else
            return 0;
    }


    /**
     * Scans hours ':' minutes with an optional am/pm, so '10:30 pm, x' gives 8: '10:30', a space,
     * then 'pm'. It is valid only with at least one digit on each side of a single colon, and the
     * digit counts are not limited.
     */
    int getTime(String pData) {
        int     nSize;
        int     nMaxIndex;
        char	c;
        int     nSeparators;
        boolean bValid      = false;
        boolean bHaveColon  = false;
        boolean bHaveHours  = false;
        boolean bHaveMinutes = false;


        if (!bNewWord) return 0;

        // Nothing left to parse
        nMaxIndex = pData.length() - 1;
        nSize     = 0;
        nSeparators  = 0;

        // Remove any leading white space
        while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
            nSize++;
            if (nSize > nMaxIndex) return 0;
        }

        // Parse until next non-digit non-separator
        while ((c >= '0' && c  <= '9') || (c == ':' && !bHaveColon)) {
            // Mark if valid time character
            if (c  >= '0' && c <= '9') {
                if (bHaveColon)
                    bHaveMinutes = true;
                else
                    bHaveHours = true;
                if (bHaveHours && bHaveMinutes)
                    bValid = true;
            } else
                bHaveColon = true;

            nSize++;
            if (nSize > nMaxIndex) break;

            // Reads the next character for the loop test; the first test used the character left
            // in c by the whitespace skip.
            c = pData.charAt(nSize);
        }

        // Remove any trailing white space
        if (nSize <= nMaxIndex) {
            while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
                nSize++;
                if (nSize > nMaxIndex) break;
            }
        }

        // 'a' or 'p', and then 'm', are each taken independently when present, so '10:30 p' and
        // '10:30 m' also consume the letter.
        if (nSize <= nMaxIndex && ((c = pData.charAt(nSize)) == 'a' || c == 'A' ||
                                c == 'p' || c == 'P')) {
            nSize++;
        }

        if (nSize <= nMaxIndex && ((c = pData.charAt(nSize)) == 'm' || c == 'M')) {
            nSize++;
        }

        // Remove any trailing white space
        if (nSize <= nMaxIndex) {
            while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
                nSize++;
                if (nSize > nMaxIndex) break;
            }
        }

        if (bValid)
            return nSize;
        else
            return 0;
    }


    // Find a fraction
    // assumes a numeric fraction of format nn/nn
    //
    // If an integer precedes the fraction, then
    // it is merged into the fraction
    int getFraction(String pData) {
        int     nSize;
        int     nMaxIndex;
        char    c;
        boolean bValid   = false;
        boolean bInvalid = false;
        boolean bHaveSlash = false;

        // The slash is optional: digits, spaces before any slash and a sign at index 0 are
        // accepted, and any accepted character makes the result valid. '1 1/2 cups' gives 6 ('1
        // 1/2' plus a space) and '12 ' gives 3, while a second slash, as in '1/2/3', gives 0.
        if (!bNewWord) return 0;

        nMaxIndex = pData.length() - 1;
        nSize     = 0;

        // Remove any leading white space
        while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
            nSize++;
            if (nSize > nMaxIndex) return 0;
        }

        // Parse until next non-digit non-space
        while (((c = pData.charAt(nSize)) >= '0' && c  <= '9') || c == '/' ||
                (c == ' ' && !bHaveSlash) || ((c == '+' || c == '-') && nSize == 0)) {
            if (c == '/') {
                if (bHaveSlash)
                    bInvalid = true;
                bHaveSlash = true;
            }
            bValid = true;
            nSize++;
            if (nSize > nMaxIndex) break;
        }

        // Remove any trailing white space
        if (nSize <= nMaxIndex) {
            while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
                nSize++;
                if (nSize > nMaxIndex) break;
            }
        }

        if (bValid && !bInvalid)
            return nSize;
        else
            return 0;
    }


    /**
     * Scans a general number: digits plus any number of '.', ',' and '/', one 'e' or 'E', and a
     * sign before the first digit or right after the exponent. At least one digit is needed, so
     * '-1,234.5e+3 kg' gives 12 including the space, while '.' or 'e' alone gives 0.
     */
    int getNumber(String pData) {
        int     nSize;
        int     nMaxIndex;
        char    c;
        boolean bValid  = false;
        boolean bHaveDecimal  = false;
        boolean bHaveExponent = false;
        boolean bHaveSign     = false;
        int     nDigits         = 0;

        if (!bNewWord) return 0;

        // Nothing left to parse
        nMaxIndex = pData.length() - 1;
        nSize     = 0;

        // Remove any leading white space
        while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
            nSize++;
            if (nSize > nMaxIndex) return 0;
        }

        // Parse until next non-digit
        while (((c = pData.charAt(nSize)) >= '0' && c  <= '9') || c == '/' ||
                c == '.' || c == ',' ||
                ((c == 'E' || c == 'e') && !bHaveExponent) ||
                (c == '.' && !bHaveDecimal) ||
                ((c == '+' || c == '-') && !bHaveSign && (nDigits == 0 || bHaveExponent)) ||
                c == ',') {
            // Mark if valid number character
            if (c >= '0' && c <= '9') {
                bValid = true;
                nDigits++;
            }

            if (c == 'E' || c == 'e') {
                bHaveExponent = true;
                // The exponent clears the sign flag, so one more sign is allowed right after it.
                bHaveSign = false;
            }

            if (c == '.')
                bHaveDecimal = true;

            if (c == '+' || c == '-')
                bHaveSign = true;

            nSize++;
            if (nSize > nMaxIndex)
                break;
        }

        // Remove any trailing white space
        if (nSize <= nMaxIndex) {
            while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
                nSize++;
                if (nSize > nMaxIndex) break;
            }
        }

        if (bValid)
            return nSize;
        else
            return 0;
    }


    // Find a float - any number with a decimal
    int getFloat(String pData) {
        int     nSize;
        int     nMaxIndex;
        char    c;
        boolean bValid      = false;
        boolean bHaveDecimal  = false;
        boolean bHaveExponent = false;
        boolean bHaveSign     = false;
        int     nDigits       = 0;


        // Same scan as getNumber, but the text must also contain a '.': '3.14' passes, while '314'
        // and '1,000' give 0.
        if (!bNewWord) return 0;

        // Nothing left to parse
        nMaxIndex = pData.length() - 1;
        nSize     = 0;

        // Remove any leading white space
        while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
            nSize++;
            if (nSize > nMaxIndex) return 0;
        }

        // Parse until next non-digit
        while (    ((c = pData.charAt(nSize)) >= '0' && c  <= '9' ) || c == '/' ||
                c == '.' || c == ',' ||
                ((c == 'E' || c == 'e') && !bHaveExponent) ||
                (c == '.' && !bHaveDecimal) ||
                ((c == '+' || c == '-') && !bHaveSign && (nDigits == 0 || bHaveExponent)) ||
                c == ',') {
            // Mark if valid number character
            if (c >= '0' && c <= '9') {
                bValid = true;
                nDigits++;
            }

            if (c == 'E' || c == 'e') {
                bHaveExponent = true;
                bHaveSign     = false;
            }

            if (c == '.')
                bHaveDecimal = true;

            if (c == '+' || c == '-')
                bHaveSign = true;

            nSize++;
            if (nSize > nMaxIndex) break;
        }

        // Remove any trailing white space
        if (nSize <= nMaxIndex) {
            while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
                nSize++;
                if (nSize > nMaxIndex) break;
            }
        }

        if (!bHaveDecimal) bValid = false;

        if (bValid)
            return nSize;
        else
            return 0;
    }


    // Find a money amount
    // Must begin with $ followed by a number
    int getAmount( String pData ) {
        int     nSize;
        int     nMaxIndex;
        char    c;
        boolean bValid       = false;
        boolean bHaveDecimal   = false;
        boolean bHaveSign      = false;
        int     nDigits        = 0;


        // Accepts '$', optional whitespace, then digits with commas, one '.', and a sign before
        // the first digit, so '$1,250.00 total' gives 10 and '$ -5' gives 4. A second '.' ends the
        // scan, so '$1.2.3' yields 4.
        if (!bNewWord) return 0;

        // Nothing left to parse
        nMaxIndex = pData.length() - 1;
        nSize     = 0;

        // Remove any leading white space
        while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
            nSize++;
            if (nSize > nMaxIndex) return 0;
        }

        // Return if not $ first
        if (pData.charAt(nSize) != '$')
            return 0;

        nSize++;
        // A '$' at the very end, or followed only by whitespace, is not an amount.
        if (nSize > nMaxIndex) return 0;

        // Remove any white space
        while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
            nSize++;
            if (nSize > nMaxIndex) return 0;
        }

        // Parse until next non-digit
        while ( ((c = pData.charAt(nSize)) >= '0' && c  <= '9') || (c == '.' && !bHaveDecimal) ||
            ((c == '+' || c == '-') && !bHaveSign && nDigits == 0) || c == ',') {
            if (c >= '0' && c <= '9') {
                bValid = true;
                nDigits++;
            }

            if (c == '.')
                bHaveDecimal = true;

            if (c == '+' || c == '-')
                bHaveSign = true;

            nSize++;
            if (nSize > nMaxIndex) break;
        }

        // Remove any trailing white space; no match if only white space remains
        if (nSize <= nMaxIndex) {
            while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
                nSize++;
                // For example, '$5' as the last text gives 2, but '$5 ' there gives 0.
                if (nSize > nMaxIndex) return 0;
            }
        }

        if (bValid)
            return nSize;
        else
            return 0;

    }


    // Find a fixed text phrase
    int getText( String pData, String sContains ) {
        int     nSize;
        int     nMaxIndex;

        // Does not check bNewWord. It matches the contains text only at the start, after
        // whitespace, comparing ASCII letters case-insensitively; with contains 'total', '  TOTAL:
        // 5' gives 7, two spaces plus five letters, stopping at ':'.
        if (sContains.equals("")) return 0;

        char c;
        boolean bValid       = false;

        // Nothing left to parse
        nMaxIndex = pData.length() - 1;
        nSize     = 0;

        // Remove any leading white space
        while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
            nSize++;
            if (nSize > nMaxIndex) return 0;
        }

        int nCtIdx = 0;
        int nLen   = sContains.length();

        while (nLen > 0) {
            // Mark if valid character
            char c1 = pData.charAt(nSize);
            char c2 = sContains.charAt(nCtIdx);

            // Convert to lowercase
            if (c1 >= 'A' && c1 <= 'Z') {c1 += 32;}
            if (c2 >= 'A' && c2 <= 'Z') {c2 += 32;}

            if (c1 == c2) {
                bValid = true;
                nCtIdx++;
                nSize++;
                nLen--;
                // Data that ends before the whole contains text has been compared is no match.
                if (nSize > nMaxIndex && nLen > 0)
                    return 0;
            } else {
                bValid = false;
                break;
            }
        }

        // Remove any trailing white space
        if (nSize <= nMaxIndex) {
            while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
                nSize++;
                if (nSize > nMaxIndex) break;
            }
        }

        if (bValid)
            return nSize;
        else
            return 0;
    }


    /**
     * Scans capitalized words: each word must begin with 'A'-'Z', may continue with any printable
     * ASCII except ',', and ends at a space, and two spaces end the name. 'John Smith, Jr' gives
     * 10, stopping at the comma, while 'John smith' gives 5, because a lowercase 's' cannot start
     * a word.
     */
    int getName(String pData) {
        int nSize;
        int nMaxIndex;

        if (!bNewWord) return 0;

        char c;
        boolean bValid   = false;
        boolean bInAWord = false;
        char  cLast  ;

        // Nothing left to parse
        nMaxIndex = pData.length() - 1;
        nSize     = 0;

        // Remove any leading white space
        while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
            nSize++;
            if (nSize > nMaxIndex) return 0;
        }

        // Parse until next non-alpha, non-space
        cLast = 0;

        while (((c = pData.charAt(nSize)) >= ' ' && c <= '~') && c != ',' &&
               ((c >= 'A' && c <= 'Z') || (bInAWord)) && !(c == ' ' && cLast == ' ')) {
            cLast = c;

            // Mark if valid name character
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
                bValid = true;

            if (c == ' ')
                bInAWord = false;
            else
                bInAWord = true;

            nSize++;
            if (nSize > nMaxIndex)
                break;
        }

        // Remove any trailing white space
        if (nSize <= nMaxIndex) {
            while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
                nSize++;
                if (nSize > nMaxIndex) break;
            }
        }

        if (bValid)
            return nSize;
        else
            return 0;
    }


    // Find a word of letters and digits
    int getWord(String pData) {
        int     nSize;
        int     nMaxIndex;
        char    c;
        boolean bValid = false;

        // Letters and digits, plus '.', ',' and '-' after the first character, so 'U.S.A, next'
        // gives 7: six word characters and one space. A word that reaches the end of the data
        // returns at once.
        if (!bNewWord) return 0;

        // Nothing left to parse
        nMaxIndex = pData.length() - 1;
        nSize     = 0;

        // Remove any leading white space
        while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
            nSize++;
            if (nSize > nMaxIndex) return 0;
        }

        // Parse until next non-word character
        int nChar = 0;
        while ((c = pData.charAt(nSize)) >= 'A' && c <= 'Z' ||
                c >= 'a' && c <= 'z' || c >= '0' && c <= '9' ||
                nChar > 0 && (c == '.' || c == ',' || c == '-')) {
            // Mark if valid word character
            bValid = true;
            nSize++;
            nChar++;
            if (nSize > nMaxIndex)
                return nSize;
        }

        // Remove any trailing white space
        while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
            nSize++;
            if (nSize > nMaxIndex) break;
        }

        if (bValid)
            return nSize;
        else
            return 0;
    }


    int getState(String pData)	{
        int     nSize;
        int     nMaxIndex;
        char    c;
        boolean bValid  = false;

        // Needs two uppercase letters that form a code in the list below, so 'CA 94105' gives 3.
        // Lowercase 'ca' and a lone letter fail, and nothing checks the character after the two
        // letters, so 'CAT' gives 2.
        if (!bNewWord) return 0;

        // Nothing left to parse
        nMaxIndex = pData.length() - 1;
        nSize     = 0;
        int     nLetters  = 0;

        // Remove any leading white space
        while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
            nSize++;
            if (nSize > nMaxIndex) return 0;
        }

        // Fewer than two characters after the whitespace cannot hold a code.
        if (nMaxIndex - nSize < 1) return 0;

        // The state always consists of two alpha characters; other stuff is ignored
        String sState = pData.substring(nSize, nSize+2);

        while ((c = pData.charAt(nSize)) >= 'A' && c <= 'Z') {
            // Mark if valid state character
            bValid      = true;
            nSize++;
            nLetters++;
            // Stop after two letters
            if (nLetters >= 2) break;
        }

        // Remove any trailing white space; no match if only white space remains
        if (nSize <= nMaxIndex) {
            while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
                nSize++;
                if (nSize > nMaxIndex) return 0;
            }
        }

        if (bValid && nLetters == 2) {
            // Make sure state is valid
            bValid = false;
            // sState was cut before the letter loop, so it is compared only when both of its
            // characters were uppercase letters.
            sState = sState.trim();
            if (sState.equals("AL")) bValid = true;
            if (sState.equals("AK")) bValid = true;
            if (sState.equals("AR")) bValid = true;
            if (sState.equals("AZ")) bValid = true;
            if (sState.equals("CA")) bValid = true;
            if (sState.equals("CO")) bValid = true;
            if (sState.equals("CT")) bValid = true;
            if (sState.equals("DE")) bValid = true;
            if (sState.equals("FL")) bValid = true;
            if (sState.equals("GA")) bValid = true;
            if (sState.equals("HI")) bValid = true;
            if (sState.equals("ID")) bValid = true;
            if (sState.equals("IL")) bValid = true;
            if (sState.equals("IN")) bValid = true;
            if (sState.equals("IA")) bValid = true;
            if (sState.equals("KS")) bValid = true;
            if (sState.equals("KY")) bValid = true;
            if (sState.equals("LA")) bValid = true;
            if (sState.equals("MA")) bValid = true;
            if (sState.equals("MD")) bValid = true;
            if (sState.equals("ME")) bValid = true;
            if (sState.equals("MI")) bValid = true;
            if (sState.equals("MN")) bValid = true;
            if (sState.equals("MO")) bValid = true;
            if (sState.equals("MS")) bValid = true;
            if (sState.equals("MT")) bValid = true;
            if (sState.equals("NE")) bValid = true;
            if (sState.equals("NC")) bValid = true;
            if (sState.equals("ND")) bValid = true;
            if (sState.equals("NH")) bValid = true;
            if (sState.equals("NJ")) bValid = true;
            if (sState.equals("NM")) bValid = true;
            if (sState.equals("NV")) bValid = true;
            if (sState.equals("NY")) bValid = true;
            if (sState.equals("OH")) bValid = true;
            if (sState.equals("OK")) bValid = true;
            if (sState.equals("OR")) bValid = true;
            if (sState.equals("PA")) bValid = true;
            if (sState.equals("RI")) bValid = true;
            if (sState.equals("SC")) bValid = true;
            if (sState.equals("SD")) bValid = true;
            if (sState.equals("TN")) bValid = true;
            if (sState.equals("TX")) bValid = true;
            if (sState.equals("UT")) bValid = true;
            if (sState.equals("VA")) bValid = true;
            if (sState.equals("VT")) bValid = true;
            if (sState.equals("WI")) bValid = true;
            if (sState.equals("WA")) bValid = true;
            if (sState.equals("WV")) bValid = true;
            if (sState.equals("WY")) bValid = true;
            // US possessions
            if (sState.equals("DC")) bValid = true;
            if (sState.equals("PR")) bValid = true;
            if (sState.equals("AS")) bValid = true;
            if (sState.equals("VI")) bValid = true;
            if (sState.equals("FM")) bValid = true;
            if (sState.equals("GU")) bValid = true;
            if (sState.equals("MH")) bValid = true;
            if (sState.equals("MP")) bValid = true;
            if (sState.equals("PW")) bValid = true;
            // Canadian provinces
            if (sState.equals("AB")) bValid = true;
            if (sState.equals("BC")) bValid = true;
            if (sState.equals("MB")) bValid = true;
            if (sState.equals("NB")) bValid = true;
            if (sState.equals("NF")) bValid = true;
            if (sState.equals("NT")) bValid = true;
            if (sState.equals("NS")) bValid = true;
            if (sState.equals("ON")) bValid = true;
            if (sState.equals("PE")) bValid = true;
            if (sState.equals("QC")) bValid = true;
            if (sState.equals("SK")) bValid = true;
            if (sState.equals("YT")) bValid = true;
        } else
            bValid = false;

        if (bValid)
            return nSize;
        else
            return 0;
    }


    // Find a zipcode in one of the standard formats:
    // NNNNN
    // NNNNN-NNNN
    int getZipcode(String pData) {
        int     nSize;
        int     nMaxIndex;
        char    c;
        boolean bValid = false;
        int     nDigits  = 0;
        boolean bDash    = false;

        // Five digits, optionally followed by '-' and more digits, with 5 or 9 digits in total:
        // '94105-1234 ' gives 11, while '9410', '123456' and '94105-12' give 0. A '-' directly
        // after five digits at the end of the data also fails.
        if (!bNewWord) return 0;

        // Nothing left to parse
        nMaxIndex = pData.length() - 1;
        nSize     = 0;

        // Remove any leading white space
        while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
            nSize++;
            if (nSize > nMaxIndex) return 0;
        }

        // Parse until next non-digit
        while ((c = pData.charAt(nSize)) >= '0' && c  <= '9') {
            bValid = true;
            nDigits++;
            nSize++;
            if (nSize > nMaxIndex) break;
        }

        if (nSize <= nMaxIndex) {
            if (pData.charAt(nSize) == '-' && nDigits == 5) {
                // Read the additional digits
                nSize++;
                if (nSize > nMaxIndex) return 0;

                while ((c = pData.charAt(nSize)) >= '0' && c <= '9') {
                    nDigits++;
                    nSize++;
                    if (nSize > nMaxIndex) break;
                }
            }
        }

        // Remove any trailing white space
        if (nSize <= nMaxIndex) {
            while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
                nSize++;
                if (nSize > nMaxIndex) break;
            }
        }

        if (nDigits != 5 && nDigits != 9) bValid = false;

        if (bValid)
            return nSize;
        else
            return 0;	}


    // Find a social security number in one of the
    // standard formats:
    // NNN-NN-NNNN
    int getSSN(String pData) {
        int     nSize;
        int     nMaxIndex;
        char    c;
        boolean bValid    = false;
        boolean bInvalid  = false;
        int     nSeparators = 0;
        boolean bSepSlash  = false;
        boolean bSepDash   = false;
        int     nChars     = 0;
        int     nDashes    = 0;


        // Exactly eleven characters of digits and dashes, with dashes only as the fourth and
        // seventh characters: '123-45-6789' passes, while '123456789' and '12-345-6789' fail.
        if (!bNewWord) return 0;

        // Nothing left to parse
        nMaxIndex = pData.length() - 1;
        nSize     = 0;

        // Remove any leading white space
        while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
            nSize++;
            if (nSize > nMaxIndex) return 0;
        }

        // Parse digits and dashes
        while ((c = pData.charAt(nSize)) >= '0' && c <= '9' || c == '-') {
            // Mark if valid number character
            if (c >= '0' && c <= '9')
                bValid = true;

            if (c == '-') {
                if (nChars == 3 || nChars == 6) {
                }
                else
                    bInvalid = true; //dash misplaced
                nDashes++;
            }

            nChars++;
            nSize++;
            if (nSize > nMaxIndex)
                break;
        }

        // Remove any trailing white space
        if (nSize <= nMaxIndex) {
            while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
                nSize++;
                if (nSize > nMaxIndex) break;
            }
        }

        if (nChars != 11 || nDashes != 2) bValid = false;

        if (bValid && !bInvalid)
            return nSize;
        else
            return 0;
    }


    // Expected formats such as:
    // (###) ###-####
    // ###-###-####
    // ###-####
    //this is very simple - assumes no letters
    int getPhone(String pData) {
        int     nSize;
        int     nMaxIndex;
        char    c;
        boolean bValid          = false;
        boolean bInvalid        = false;
        int     nSectionChars = 0;
        int     nChars          = 0;

        // Accepts digits, '(', ')', '-' and spaces within the first seven characters; no run may
        // exceed four digits, and at least six characters are needed. '(555) 123-4567' gives 14
        // and '555-1234' gives 8, but '5551234567' fails on its long digit run.
        if (!bNewWord) return 0;

        // Nothing left to parse
        nMaxIndex = pData.length() - 1;
        nSize     = 0;

        // Remove any leading white space
        while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
            nSize++;
            if (nSize > nMaxIndex) return 0;
        }

        // Parse until next non-digit non-space
        while (((c = pData.charAt(nSize)) >= '0' && c <= '9') ||
            c == '(' || c == ')' || c == '-' ||  (c == ' ' && nChars <= 6)) {
            // Mark if valid number character
            if (c >= '0' && c <= '9') {
                bValid = true;
                nSectionChars++;
                if (nSectionChars > 4) bInvalid = true;  //too many digits before -
            } else
                nSectionChars = 0; //dash or parens

            nChars++;
            nSize++;
            if (nSize > nMaxIndex)
                break;
        }

        // Remove any trailing white space
        if (nSize <= nMaxIndex) {
            while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
                nSize++;
                if (nSize > nMaxIndex) break;
            }
        }

        if (nChars < 6) bInvalid = true;  //too short for a phone number

        if (bValid && !bInvalid)
            return nSize;
        else
            return 0;
    }


    // Find a run of words separated by single spaces
    int getWords( String pData ) {
        int     nSize;
        int     nMaxIndex;
        char    c;
        boolean bValid = false;

        // Like getWord, but a single space after any accepted character continues the run, while
        // tabs, newlines and a second space end it. 'New York  City' gives 10: 'New York ' and
        // then the extra space as trailing whitespace.
        if (!bNewWord) return 0;

        // Nothing left to parse
        nMaxIndex = pData.length() - 1;
        nSize     = 0;

        // Remove any leading white space
        while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
            nSize++;
            if (nSize > nMaxIndex) return 0;
        }

        // Parse until next non-word character
        int nChar = 0;
        int nWordSize = 0;
        while ((c = pData.charAt(nSize)) >= 'A' && c <= 'Z' ||
                c >= 'a' && c <= 'z' || c >= '0' && c <= '9' ||
                nChar > 0 && (c == '.' || c == ',' || c == '-') || nWordSize > 0 && c == ' ') {
            // Mark if valid word character
            bValid = true;
            nSize++;
            nChar++;
            nWordSize++;
            if (c == ' ')
                nWordSize = 0;
            if (nSize > nMaxIndex) return nSize;
        }

        // Remove any trailing white space
        while ((c = pData.charAt(nSize)) == ' ' || c == '\t' || c == '\r' || c == '\n') {
            nSize++;
            if (nSize > nMaxIndex) break;
        }

        if (bValid)
            return nSize;
        else
            return 0;
    }


    /**
     * Drops all pending captures so a failed data match assigns no variables; values already
     * written to nql.vars are not touched.
     */
    void deallocateVariables() {
        int v;

        for (v = 0; v < nVarCount; v++)
            sVarValue[v] = "";
        nVarCount = 0;
    }


    /*---------------------------------------------------------
    ' Function: RemoveWhiteSpace( $sValue)
    '
    ' Purpose:  Remove all white space characters within HTML
    '           tags (TAGS ARE PRESERVED!) and white space that
    '           precedes text; newlines in text become spaces
    '----------------------------------------------------------*/
    static String removeWhiteSpace( String sHTML ) {
        char c;
        boolean bInTag;
        boolean bWhiteSpace;
        boolean bInText;
        boolean bHandled;

        // Single pass that copies tags without whitespace and copies text from its first
        // non-whitespace character on.
        int nLen = sHTML.length();
        StringBuffer sValue = new StringBuffer();
        bInTag    = false;
        bWhiteSpace = false;
        bInText   = false;

        for (int nPos = 0; nPos < nLen; nPos++) {
            bHandled = false;

            c = sHTML.charAt( nPos );

            //----------------------------------------------------------
            //Turn on bInTag flag for HTML tags (TAGS ARE PRESERVED!)
            //----------------------------------------------------------
            if (c == '<') {
                // A '<' or '>' is always copied and resets bInText, so whitespace right after any
                // tag boundary is skipped again.
                bInTag = true;
                bInText = false;
                sValue.append('<');
                bHandled = true;
            }
            if (c == '>') {
                bInTag = false;
                bInText = false;
                sValue.append('>');
                bHandled = true;
            }
            if (!bHandled) {
                //------------------------------------------
                // Track whether in white space
                //------------------------------------------
                bWhiteSpace = false;
                if (c == ' ' || c == '\t' || c == '\r' || c == '\n')
                    bWhiteSpace = true;

                //----------------------------------------------------------
                // If in a tag, strip out all white space
                //----------------------------------------------------------
                if (bInTag) {
                    // Inside a tag every whitespace character is dropped, so '<a href = x>'
                    // becomes '<ahref=x>'.
                    if (!bWhiteSpace)
                        sValue.append( c );
                } else {
                    //----------------------------------------------------------
                    // Else not in tag, skip leading white space; convert newlines
                    //----------------------------------------------------------
                    if (!bWhiteSpace)
                        bInText = true;
                    // Once text has started, newlines become spaces and carriage returns are
                    // removed, while whitespace before the next '<' is kept: '<b>', newline, '
                    // Hello', CR LF, 'World</b>' becomes '<b>Hello World</b>'.
                    if (bInText) {
                        if (c == '\n')
                            c = ' ';
                        if (c != '\r')
                            sValue.append( c );
                    }
                }
                bHandled = true;
            }
        }

        return sValue.toString();
    }

}
