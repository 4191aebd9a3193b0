package AlsaTor;

/**
 * Compiles the script in sScript into the 0-terminated token array one statement at a time. The
 * items of the statement being compiled are kept in the sItem arrays.
 */
public class NQL
{
    private String sScript;
    public Variables vars = null;
    public boolean bThread = false;
    public boolean bMatchIgnoreCase = true;
    public boolean bInRecord = false;
    public String sRecordTag = "";
    public String sFieldDelimiter = ",";
    public String sRecordDelimiter = "";
    private int nCompilationErrors = 0;
    protected boolean bCompiling = false;
    private boolean bMathFloat = false;
    String sValue = "";
    char c;
    private int nExpectedVerb;
    int nBlockLevel = 0;
    private boolean bSkipBlock;
    private int nSkipBlockCount;
    public boolean bIgnoreWhiteSpace;
    protected int nConditionVar;
    protected boolean bInCondition;
    public int nItems = 0;
    public int nParams = 0;
    public String sItem[] = new String[255]; // token strings in current statement
    /**
     * compile() sets 1 for names, 2 for quoted and numeric literals and 4 for operators, while 0
     * marks an item not yet typed.
     */
    public int nItemType[] = new int[255];   // item type in current statement
    public int nItemIndex[] = new int[255];  // item index in current statement
    public int nSaveItems = 0;
    public int nSaveParams = 0;
    public String sSaveItem[] = new String[255];
    public int nSaveItemType[] = new int[255];
    public int nSaveItemIndex[] = new int[255];
    public int nRefs = 0;
    /**
     * compile() reports every sRef whose bRef flag is still false as an undefined label.
     */
    public String sRef[] = new String[255];
    public boolean bRef[] = new boolean[255];
    char token[];
    int nTokens = 0;

    // Turns <% ... %> output sections into output statements, then splits the script
    // into statements and items and compiles each statement into tokens.
    private boolean compile()
    {
        bCompiling = true;
        bIgnoreWhiteSpace = false;
        int nPos1 = sScript.indexOf("<%", 0);
        while (nPos1 != - 1)
        {
            // A nonzero offset means this <% lies inside a string or comment and is left as text.
            int nOffset = inStringOrComment(nPos1, sScript);
            if (nOffset != 0)
            {
                nPos1 = sScript.indexOf("<%", nPos1 + 2);
                continue;
            }
            int nPos2 = sScript.indexOf("%>", nPos1 + 2); // search for closing delimiter
            if (nPos2 == - 1)
            {
                // An unclosed section runs to the end of the script.
                sScript += "%>";
                nPos2 = sScript.indexOf("%>", nPos1 + 2);
            }

            if (nPos1 < nPos2)
            {
                String sTemp = sScript.substring(nPos1 + 2, nPos2);
                int nIndex = sTemp.indexOf("<%");
                if (nIndex != - 1)
                {
                    reportError("Syntax error - An additional opening output sequence (<%) was found before a closing output sequence (%>)");
                    return false;
                }
                // Quotes that are already escaped are unescaped first, so the next loop escapes
                // each quote exactly once rather than doubling the backslash.
                for (nIndex = sTemp.indexOf("\\'"); nIndex != - 1; nIndex = sTemp.indexOf("\\'", nIndex))
                    sTemp = sTemp.substring(0, nIndex) + "'" + sTemp.substring(nIndex + 2);
                // Every quote left after the step above is escaped so the whole section fits
                // inside one quoted output literal. The search resumes two past the match to step
                // over the inserted backslash, so "it's" becomes "it\'s" once instead of looping.
                for (nIndex = sTemp.indexOf("'"); nIndex != - 1; nIndex = sTemp.indexOf("'", nIndex + 2))
                    sTemp = sTemp.substring(0, nIndex) + "\\'" + sTemp.substring(nIndex + 1);
                // The section is replaced in place by an output statement ending in CRLF, so the
                // text after %> starts a new statement.
                sScript = sScript.substring(0, nPos1) + "output '" + sTemp + "'\r\n" + sScript.substring(nPos2 + 2);
            } else
            {
                sScript = sScript.substring(0, nPos2) + sScript.substring(nPos2 + 2);
            }
            // The search resumes at the replaced position. The generated statement holds no <%,
            // since nested openers were rejected above.
            nPos1 = sScript.indexOf("<%", nPos1);
        }
        int nLen = sScript.length();
        String sMsg = "";
        vars.bAutoDeclare = true;
        bMathFloat = false;
        boolean bInLiteral = false;
        boolean bInCommentLine = false;
        boolean bInCommentLine2 = false;
        char cLiteral = 0;
        nBlockLevel = 0;
        nExpectedVerb = - 1;
        bSkipBlock = false;
        nSkipBlockCount = 0;
        bMatchIgnoreCase = true;
        bInRecord = false;
        sRecordTag = "RECORD";
        sFieldDelimiter = ",";
        sRecordDelimiter = "";
        String sQuoteDelimiter = "";
        nConditionVar = - 1;
        bInCondition = false;
        // Variables are cleared only when bThread is false, so a threaded run keeps the values it
        // already has.
        if (!bThread)
            vars.clear();
        for (int n = 0; n < 255; n++)
        {
            sItem[n] = "";
            nItemType[n] = 0;
            nItemIndex[n] = 0;
        }
        nItems = 0;
        sItem[0] = "";
        nRefs = 0;

        boolean bBSlash = false;    // handle backslashes within strings
        boolean bHandled = false;
        boolean bInBracketIdentifier = false;

        // The token buffer gets four chars per script char and at least 100. A 10-char script gets
        // 100, and a 30-char script gets 120.
        int nMaxSize = sScript.length()*4;
        if ( nMaxSize < 100 ) nMaxSize = 100;
        token = new char[nMaxSize];
        nTokens = 0;
        newStatement();

        for (int nPos = 0; nPos < nLen; nPos++)
        {
            char c = sScript.charAt(nPos);
            bHandled = false;

            // Only blanks outside literals, comments and bracket identifiers are examined for
            // implicit line breaks.
            if ( bInLiteral || bInCommentLine || bInCommentLine2 || ( c != ' ' && c != '\t' ) ) ;
            else if ( bInBracketIdentifier ) ;
            else
            {
                char ch2 = 0;
                if ( nPos < nLen-1 ) ch2 = sScript.charAt(nPos+1);
                char ch3 = 0;
                if ( nPos < nLen-2 ) ch3 = sScript.charAt(nPos+2);
                char chp = 0;   // previous char
                if ( nPos > 0 ) chp = sScript.charAt(nPos-1);

                // Blanks next to a brace act as line breaks, so a brace on the same line as code
                // becomes a statement of its own.
                if  ( ch2 == '{' || ch2 == '}' ) c = '\n';

                if  ( chp == '{' || chp == '}' ) c = '\n';

                // A blank followed by a colon and another blank acts as a line break. The colon
                // and the second blank are both consumed, so "a : b" compiles as the statements a
                // and b.
                if ( ch2 == ':' && (ch3 == ' ' || ch3 == '\t') ) { c = '\n'; ++nPos; ++nPos; }
            }

            if (bInCommentLine2)
            {
                if ( c == '*' && nPos + 1 < nLen && sScript.charAt(nPos+1) == '/' )
                {
                    bInCommentLine2 = false;
                    ++nPos;
                }
                // a line ending right after an operator other than a parenthesis continues the statement
                else if ( c == '\r' && ( this.nItems <= 0 || nItemType[this.nItems] != 0
                                          || nItemType[this.nItems-1] != 4
                                          || this.sItem[this.nItems-1].equals("(")
                                          || this.sItem[this.nItems-1].equals(")") ) )
                {
                     // Inside a block comment only line breaks matter, and they end the statement
                     // as they do outside comments.
                     if (!this.sItem[this.nItems].equals("")) { this.nItems++; sItem[this.nItems] = ""; nItemType[this.nItems] = 0; }
                     if ( nItems > 0 )
                     {
                         replaceConstants();
                         resolveEscapeSequences();
                         saveStatement();
                         checkStatement();
                         restoreStatement();
                         writeStatementTokens();
                     }
                     newStatement();
                }
            }
            else if (!bInLiteral && ( c == '\r' || c == '\n' ) && !bInBracketIdentifier)
            {
                // a line ending right after an operator other than a parenthesis continues the statement
                if ( this.nItems <= 0 || nItemType[this.nItems] != 0 || nItemType[this.nItems-1] != 4
                      || this.sItem[this.nItems-1].equals("(") || this.sItem[this.nItems-1].equals(")") )
                {
                    bInCommentLine = false;
                    if (!this.sItem[this.nItems].equals("")) { this.nItems++; sItem[this.nItems] = ""; nItemType[this.nItems] = 0; }
                    if ( nItems > 0 )
                    {
                        replaceConstants();
                        resolveEscapeSequences();
                        saveStatement();
                        checkStatement();
                        restoreStatement();
                        writeStatementTokens();
                    }
                    newStatement();
                }
            }
            else
            {
                if (bInLiteral)
                {
                    // The backslash and the character after it are both kept in the item, so an
                    // escaped quote does not close the literal. Escapes are resolved later by
                    // resolveEscapeSequences.
                    if ( !bBSlash && c == '\\' )
                    {
                        bBSlash = true;
                        bHandled = true;
                        this.sItem[this.nItems] += c;
                    }
                    else if ( !bBSlash && ( c == '\'' || c == '"' ) )
                    {
                        bBSlash = false;
                        bHandled = false;
                    }
                    else
                    {
                        bBSlash = false;
                        bHandled = true;
                        this.sItem[this.nItems] += c;
                    }
                }
                else if (bInBracketIdentifier)
                {
                    if ( c != ']' )
                        this.sItem[this.nItems] += c;
                    else
                    {
                        bInBracketIdentifier = false;
                    }
                    bHandled = true;
                }
                if ( !bHandled && !bInCommentLine )
                    switch (c)
                    {
                        case 32: // ' '
                        case 9: // '\t'
                            if (!this.sItem[this.nItems].equals(""))
                            {
                                nItems++;
                                sItem[this.nItems] = ""; nItemType[this.nItems] = 0;
                            }
                            break;

                        case 47: // '/'
                            if (nPos + 1 < nLen && sScript.charAt(nPos + 1) == '/')
                                bInCommentLine = true;
                            else if (nPos + 1 < nLen && sScript.charAt(nPos + 1) == '*')
                            {
                                bInCommentLine2 = true;
                                ++nPos;
                            }
                            else if (nPos + 1 < nLen && sScript.charAt(nPos + 1) == '=')
                            {
                                if (!this.sItem[this.nItems].equals(""))
                                    this.nItems++;
                                this.sItem[this.nItems] = ""+c+'=';
                                nItemType[this.nItems] = 4;
                                ++nPos;
                                this.nItems++;
                                sItem[this.nItems] = ""; nItemType[this.nItems] = 0;
                            }
                            else
                            {
                                if (!this.sItem[this.nItems].equals(""))
                                    this.nItems++;
                                this.sItem[this.nItems] = ""+c;
                                nItemType[this.nItems] = 4;
                                this.nItems++;
                                sItem[this.nItems] = ""; nItemType[this.nItems] = 0;
                            }
                            break;

                        // A ';' starts a comment running to the end of the line, like //.
                        case 59: // ';'
                            bInCommentLine = true;
                            break;

                        case 39: // '\''
                        case 34: // '"'
                            if (bInLiteral)
                            {
                                if (c == cLiteral)
                                {
                                    bInLiteral = false;
                                    nItems++;
                                    sItem[this.nItems] = ""; nItemType[this.nItems] = 0;
                                } else
                                {
                                    this.sItem[this.nItems] += c;
                                }
                            } else
                            {
                                // Text directly before an opening quote becomes an item of its
                                // own.
                                if (!this.sItem[this.nItems].equals(""))
                                {
                                    nItems++;
                                    sItem[this.nItems] = "";
                                }
                                nItemType[this.nItems] = 2;
                                cLiteral = c;
                                bInLiteral = true;
                            }
                            break;

                        case 60: // '<'
                        case 61: // '='
                        case 62: // '>'
                        case 33: // '!'
                        case 38: // '&'
                        case 40: // '('
                        case 41: // ')'
                        case 42: // '*'
                        case 43: // '+'
                        case 44: // ','
                        case 45: // '-'
                        case 94: // '^'
                        case 124: // '|'
                        case 126: // '~'
                            if (!this.sItem[this.nItems].equals(""))
                                nItems++;
                            sItem[this.nItems] = ""+c;
                            if ( nPos+1 < nLen )
                            {
                                char c2 = sScript.charAt(nPos+1);
                                // Two-character operators such as "<=" or "+=" are kept as one
                                // item.
                                if ( ( c == '<' && c2 == '=' ) || ( c == '>' && c2 == '=' )
                                      || ( c == '=' && c2 == '=' ) || ( c == '<' && c2 == '>' )
                                      || ( c == '!' && c2 == '=' ) || ( c == '&' && c2 == '&' )
                                      || ( c == '^' && c2 == '&' ) || ( c == '^' && c2 == '|' )
                                      || ( c == '|' && c2 == '|' ) || ( c == '+' && c2 == '=' ) || ( c == '-' && c2 == '=' )
                                      || ( c == '*' && c2 == '=' ) || ( c == '/' && c2 == '=' )
                                      || ( c == '|' && c2 == '=' ) ) { this.sItem[this.nItems] += c2; ++nPos; }

                                else if ( c == '-' && this.nItems > 0 && this.nItemType[this.nItems-1] == 4 && this.sItem[this.nItems-1] != "("
                                           && this.sItem[this.nItems-1] != ")" && c2 >= '0' && c2 <= '9' )
                                {
                                    // negative numeric literal
                                    nItemType[this.nItems] = 2;
                                    // Only digits are absorbed, and the literal stops at the first
                                    // non-digit. The break skips the operator typing below, so "x
                                    // = -5" yields x, = and -5.
                                    while ( c2 >= '0' && c2 <= '9' ) { this.sItem[this.nItems] += c2; ++nPos; c2 = nPos+1 < nLen ? sScript.charAt(nPos+1) : '\0'; }
                                    nItems++;
                                    sItem[this.nItems] = "";
                                    nItemType[this.nItems] = 0;
                                    break;
                                }
                            }
                            nItemType[this.nItems] = 4;

                            nItems++;
                            sItem[this.nItems] = "";
                            nItemType[this.nItems] = 0;
                            break;

                        case 91: // '['
                            if (!bInLiteral)
                            {
                                // A '[' at the start of an item opens a bracket identifier that
                                // collects every character up to ']', blanks and line breaks
                                // included. A '[' later in an item is an ordinary character.
                                if ( this.sItem[this.nItems].equals("") )
                                {
                                    nItemType[this.nItems] = 1;
                                    bInBracketIdentifier = true;
                                    break;
                                }
                                this.sItem[this.nItems] += c;
                            }
                            break;

                        case 48: // '0'
                        case 49: // '1'
                        case 50: // '2'
                        case 51: // '3'
                        case 52: // '4'
                        case 53: // '5'
                        case 54: // '6'
                        case 55: // '7'
                        case 56: // '8'
                        case 57: // '9'
                            // Only a leading digit makes a number, so "a1" stays a name and "1a"
                            // keeps type 2.
                            if (this.sItem[this.nItems].equals(""))
                                nItemType[this.nItems] = 2;
                            this.sItem[this.nItems] += c;
                            break;

                        default:
                            // A fresh item is typed as a name only if it has no type yet.
                            if (this.sItem[this.nItems].equals("")
                                && nItemType[nItems] == 0 )
                                nItemType[this.nItems] = 1;
                            this.sItem[this.nItems] += c;
                            break;
                    }
            }
        }

        // Flushes a last statement that has no trailing line break.
        if (this.nItems != 0 || !this.sItem[0].equals(""))
        {
            if (!this.sItem[this.nItems].equals(""))
                this.nItems++;
            replaceConstants();
            resolveEscapeSequences();
            saveStatement();
            checkStatement();
            restoreStatement();
            writeStatementTokens();
        }
        // An implicit end statement is compiled after the script, and a 0 token then terminates
        // the stream.
        this.nItems = 1;
        this.sItem[0] = "end";
        nItemType[0] = 1;
        saveStatement();
        checkStatement();
        restoreStatement();
        writeStatementTokens();
        token[nTokens++] = 0;
        if (bInLiteral)
            reportError("Error - unterminated literal");
        if (nBlockLevel > 0)
            reportError("Uneven statement blocks - check for a missing }");
        // Label references are checked only after every statement is compiled, so a label may be
        // defined after its first use.
        for (int r = 0; r < nRefs; r++)
            if (!bRef[r])
                reportError("Error - label referenced but not defined - " + sRef[r]);
        bCompiling = false;
        if ( nCompilationErrors != 0 ) return false;
        else return true;
    }

    /**
     * Only the count and the first item are reset here. Later slots are cleared as each new item
     * opens.
     */
    private void newStatement()
    {
        this.nItems = 0;
        sItem[0] = "";
    }

    /**
     * Copies the first nItems items so that restoreStatement can undo any changes checkStatement
     * makes before the tokens are written.
     */
    private void saveStatement()
    {
        this.nSaveItems = this.nItems;
        this.nSaveParams = this.nParams;

        for ( int i = 0; i < this.nItems; i++ )
        {
            this.sSaveItem[i] = this.sItem[i];
            this.nSaveItemType[i] = this.nItemType[i];
            this.nSaveItemIndex[i] = this.nItemIndex[i];
        }
    }

    private void restoreStatement()
    {
        this.nItems = this.nSaveItems;
        this.nParams = this.nSaveParams;

        for ( int i = 0; i < this.nItems; i++ )
        {
            this.sItem[i] = this.sSaveItem[i];
            this.nItemType[i] = this.nSaveItemType[i];
            this.nItemIndex[i] = this.nSaveItemIndex[i];
        }
    }


    /**
     * Replaces each {name} with that variable's value and rescans from the start after each
     * replacement, so "a{x}b" with x = 5 gives "a5b". It stops when no } follows the first {.
     */
    String resolveVarsInArgument(String sArgument)
    {
        int nIndex1 = sArgument.indexOf("{");
        int nIndex2 = sArgument.indexOf("}");
        while (nIndex1 != -1 && nIndex2 > nIndex1)
        {
            String sName = sArgument.substring(nIndex1 + 1, nIndex2);
            String sValue = this.vars.getVar(sName);
            sArgument = sArgument.substring(0, nIndex1) + sValue + sArgument.substring(nIndex2 + 1);
            nIndex1 = sArgument.indexOf("{");
            nIndex2 = sArgument.indexOf("}");
        }
        return sArgument;
    }

    /**
     * Only items of type 2 are unescaped, and that type covers both quoted literals and numbers.
     */
    void resolveEscapeSequences()
    {
        for (int i = 0; i < this.nItems; i++)
            if (nItemType[i] == 2)
                this.sItem[i] = resolveEscapeSequence(this.sItem[i]);
    }

    /**
     * Turns \" \' \\ \b \n \r \t and \digits into characters. \b gives a space, and any other
     * escaped character stands for itself without the backslash.
     */
    String resolveEscapeSequence(String sString)
    {
        String sResult = "";
        int nLen = sString.length();
        for (int nPos = 0; nPos < nLen; nPos++)
        {
            char c = sString.charAt(nPos);
            if (c == '\\')
            {
                c = sString.charAt(nPos + 1);
                if (Character.isDigit(c))
                {
                    nPos++;
                    StringBuffer sDigits = new StringBuffer();
                    boolean bIsDigit = true;
                    while (nPos < nLen && bIsDigit)
                    {
                        c = sString.charAt(nPos);
                        if (Character.isDigit(c))
                        {
                            sDigits.append(c);
                            nPos++;
                        }
                        else
                        {
                            bIsDigit = false;
                            // Steps back one so the outer loop's increment lands on the first
                            // non-digit.
                            if (nPos < nLen)
                                nPos--;
                        }
                    }

                    int nValue = (new Integer(sDigits.toString())).intValue();
                    if (nValue <= 0 || nValue >= 256)
                    {
                        StringBuffer sBuffer = new StringBuffer();
                        sBuffer.append("Invalid escape sequence \\");
                        sBuffer.append(sDigits.toString());
                        sBuffer.append(" in string \"");
                        sBuffer.append(sString);
                        sBuffer.append("\"");
                        reportError(sBuffer.toString());
                    } else
                    {
                        c = (char) nValue;
                        sDigits = sDigits.delete(0, sDigits.length());
                    }
                } else
                {
                    char c2 = sString.charAt(nPos + 1);
                    nPos++;
                    switch (c2)
                    {
                        case 34: // '"'
                        case 39: // '\''
                        case 92: // '\\'
                            c = c2;
                            break;

                        case 98: // 'b'
                            c = ' ';
                            break;

                        case 110: // 'n'
                            c = 10;
                            break;

                        case 114: // 'r'
                            c = 13;
                            break;

                        case 116: // 't'
                            c = 9;
                            break;
                    }
                }
            }
            sResult += c;
        }

        return sResult;
    }


}
