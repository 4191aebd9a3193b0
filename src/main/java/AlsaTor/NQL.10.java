package AlsaTor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

/**
 * Interpreter state for one script run: tokenized-statement items, value stack, variables, block
 * and loop stacks, output buffer and device flags. Each subsystem helper is created on first use
 * and is handed this instance. The RUN verb builds a separate NQL, so a child script shares none
 * of this state.
 */
public class NQL {
    private TraceListener traceListener;
    protected NotifyListener notifyListener;
    private ShowListener showListener;
    private ConsoleListener consoleListener;

    private String sScript;
    private String sInput;    // the input stream
    private String sAppName = new String("AlsaTor");

    protected StringBuffer sOutput = new StringBuffer();     // the output stream
    /**
     * 0 is xml, 1 is html and 2 is direct, set by the FORMAT verb.
     */
    private int nOutputFormat = 0;
    private int nOutputRecords = 0;
    /**
     * 0 means no limit on NEWRECORD output.
     */
    private int nMaxOutputRecords = 0;

    private NQLDatabase db = null;
    private NQLFile file = null;
    private NQLFTP ftp = null;
    private NQLGraphics graphics = null;
    private NQLMail mail = null;
    private NQLTelnet telnet = null;
    private NQLMatch match = null;
    private NQLNeural neural = null;
    private NQLBayes bayes = null;
    private NQLNews news = null;
    private NQLSocket socket = null;
    private NQLSort sort = null;
    private NQLDict dict = null;
    private CConnectLDAP pCurrDir = null;
    private NQLFuzzy fuzzy = null;
    private NQLSoundEx sndex = null;
    private NQLString string = null;
    protected NQLWeb web = null;
    private NQLMDI mdi = null;
    private NQLHTML html = null;
    private NQLDateTime datetime = null;
    private NQLXML xml = null;
    private NQLPrint print = null;
    private NQLOFX ofx = null;
    private NQLSnmp snmp = null;
    private NQLBuy buy = null;
    private NQLPipe pipe = null;
    private NQLComm comm = null;
    private NQLContent content = null;
    private NQLRegExp regexp = null;

    public NQLStack stack = null;
    public Variables vars = null;

    private int nIDTypes = 0;
    private String[] sIDType;
    private int[] nIDCount;
    private String[][] sIDName;

    // Thread stuff
    protected int nRunID = 0;
    public boolean bThread = false;
    private int nThreadIndex = 0;
    public int nActiveThreads = 0;
    public int nThreadStartLoc = 0;
    private int nNextThreadIndex = 0;
    private String sNextThreadRunID = "";
    private int nThreadsSpawned = 0;
    /**
     * Fixed-size thread tables indexed by spawn order.
     */
    public NQLThread[] thread = new NQLThread[1000];
    public boolean[] bThreadActive = new boolean[1000];
    public boolean bThreadSafe = false;
    public int[] nThreadErrors = new int[1000];

    public boolean bMatchIgnoreCase = true;

    public boolean bInRecord = false;
    public String sRecordTag = "";
    public String sFieldDelimiter = ",";
    public String sRecordDelimiter = "";
    public String sQuoteDelimiter = "";

    private int nErrors = 0;
    private String sWorkBuffer = "";

    private boolean bMathFloat = false;
    private int nVar = 0;

    /**
     * Package-visible work fields shared with the helper classes. sValue here is distinct from the
     * local of the same name in executeStatement.
     */
    String sValue = "";
    char c;
    boolean bFailed = false;
    int nLoc = 0;
    int nCurrStatementLoc;

    String sLoc = "";
    long msStartTime = 0L;
    int nICline = 0;
    String sIClabel = new String("");
    private int nTimeout = 0;

    // Stuff for program control
    protected int nLastControlType;

    /**
     * Parallel loop stack, 32 entries deep, with nLoops as its depth. nLoopData holds the EVERY
     * interval in milliseconds and nLoopTime the start of its previous pass.
     */
    private int[] nLoopLocation = new int[32];
    private int[] nLoopVar = new int[32];
    private int[] nLoopFinal = new int[32];
    private int[] nLoopIncrement = new int[32];
    private int[] nLoopData = new int[32];
    private long[] nLoopTime = new long[32];
    private int nLoops;

    /**
     * Block stack: the control type and the saved bFailed for each open block, 32 deep.
     */
    int nBlockLevel = 0;
    int[] nBlockType = new int[32];
    boolean[] bBlockConditionCode = new boolean[32];

    private boolean bSkip;              // skipping over labels, etc.
    private boolean bSkipBlock;         // skipping over code blocks
    private int nSkipBlockCount;        // nesting levels of code blocks to skip over

    /**
     * Return addresses for loops, subroutines, functions and EVALUATE share this stack of 32.
     */
    private int[] nReturnAddress = new int[32];
    private int nCallStack;
    protected int nCallLevel;
    private boolean bGoto;
    protected boolean bCall;
    private boolean bReturn;
    private boolean bExit = false;

    private boolean bTraceProceed = false;
    private boolean bErrorTrap = false;
    private String sErrorTrap = "";
    private boolean bAbortOnError = false;
    private boolean bIgnoreErrors = false;

    // Stuff for labels
    protected String sLabel = "";

    // Stuff for Console I/O
    private boolean bConsoleOpen = false;
    private boolean bWaitConsole = false;

    // Stuff for internal functions
    private boolean bInFunction;
    private boolean bCalling;
    private int nFunctionVar;
    private boolean bHaveFunctionValue;
    private int nFunctionLevels;
    /**
     * Function save tables: level 0 is unused, and within a level the slot index is the
     * parameter's item position, up to 100.
     */
    private String[] sFuncName = new String[32];
    private int[] nFuncSaveVarCount = new int[32];
    private int[][] nFuncSaveVarIndex = new int[32][100];
    private String[][] sFuncSaveVarValue = new String[32][100];

    public boolean bDeviceTypeBrowser = false; // Browser client
    public boolean bDeviceTypePalm = false; // Palm OS
    public boolean bDeviceClassHTML = false; // HTML Class Device
    public boolean bDeviceTypeHDML = false; // HDML device (phone)
    public boolean bDeviceTypeWML = false; // WML device (phone)
    public boolean bDeviceClassWAP = false; // WAP Class device
    public boolean bDeviceClassSmall = false; // Small Client
    public boolean bDeviceTypeHPC = false; // Handheld PC
    public boolean bDeviceClassCE = false; // Windows CE
    public boolean bDeviceTypePocketPC = false; // PocketPC
    /**
     * 1 writes page markup in the page verbs and 0 suppresses it.
     */
    public int nOutputContent = 1;

    public String sSessCookieName = "";
    public String sSessCookieValue = "";

    public String sSessionVars = "";
    public String sSessionRedirect = "";

    /**
     * Executes the statement already split into sItem/nItemType/nItemIndex, with item 0 as the
     * verb. Item type 1 is a variable-like name, 2 a literal and 3 a verb. Results come back
     * through bFailed and the flow flags bGoto, bCall, bReturn, bExit and bSkipBlock rather than
     * through a return value, so every case that changes flow must set one of those.
     */
    void executeStatement() {
        addToExecutionLog((sLoc + currStatement()));

        // replace '.' and '..' with the top and second stack entries
        for (int i = 0; i < nItems; i++) {
            if (nItemType[i] == 1) {
                String sValue = sItem[i];

                if (sValue.equals(".")) {
                    nItemType[i] = 2;
                    sItem[i] = stack.getString();
                } else if (sValue.equals("..")) {
                    nItemType[i] = 2;
                    sItem[i] = stack.getString(stack.getCount() - 2);
                }
            }
        }

        // Only verbs are executed; anything else is reported unless skipping

        if ((nItemType[0] != 3) || (bSkip)) {
            if (!bSkip)
                reportStatementError("Runtime error - unrecognized statement token "
                        + sItem[0] + " of type " + nItemType[0]);
            return;
        }

        // This local shadows the field sValue. Cases that write this.sValue change the shared
        // field that other statements can see. Cases that write plain sValue only touch this
        // local, so keep the two apart when moving code between cases.
        String sValue;

        switch (nItemIndex[0]) {

            // Block start. The control verb just before it left nLastControlType set, and that
            // value alone decides whether the body is entered or skipped. A skipped body only
            // bumps nSkipBlockCount and pushes no block level, so only entered blocks occupy
            // nBlockType slots.
            case 1: {    // start of a statement block

                boolean bAddLoop = true;

                switch (nLastControlType) {

                    case 1:      // IF block
                        if (bFailed) {
                            bSkipBlock = true;
                            nSkipBlockCount++;
                            bAddLoop = false;
                        }
                        break;

                    case 2:      // OTHERWISE block
                        if (!bFailed) {
                            bSkipBlock = true;
                            nSkipBlockCount++;
                            bAddLoop = false;
                        }
                        break;

                    case 3:      // WHILE block
                    case 4:      // WHILE block without a condition
                        if (bFailed) {
                            bSkipBlock = true;
                            nSkipBlockCount++;
                            bAddLoop = false;
                        }
                        break;

                    case 5:      // FOR block
                        if (bFailed) {
                            bSkipBlock = true;
                            nSkipBlockCount++;
                            bAddLoop = false;
                        }
                        break;

                    // The spawning script always skips a THREAD body and returns at once, leaving
                    // nLastControlType at 6. Inside the worker, THREAD sets type 7 instead. No
                    // case here handles 7, so the worker enters the body and stops at its end.
                    case 6:      // THREAD block, skipped by the spawning script
                        bSkipBlock = true;
                        nSkipBlockCount++;
                        return;

                    // Condition and function blocks are always entered. Whether they run at all
                    // was decided earlier, by EVALUATE or by CALL reaching FUNCTION.
                    case 9:      // condition block
                        bInCondition = true;
                        bHaveConditionValue = false;
                        break;

                    case 10:     // function block
                        bInFunction = true;
                        bHaveFunctionValue = false;
                        break;

                } // end switch	

                // Make room for one more nested block
                if (!checkBlockLevel()) {
                    bExit = true;
                    bFailed = true;
                }

                // The opening control type and the bFailed in force at block start are saved, and
                // block end restores them. nLastControlType is cleared so a later bare block is
                // not taken for the same construct. A cleared value matches no case above, so such
                // a block is simply entered.
                if (bAddLoop) {
                    nBlockType[nBlockLevel] = nLastControlType;
                    nLastControlType = 0;
                    bBlockConditionCode[nBlockLevel] = bFailed;
                    nBlockLevel++;
                }
                break; // end block start
            }

            // Block end. With nothing open, the error is reported and execution falls through
            // instead of stopping.
            case 2:     // end of a statement block
                if (nBlockLevel <= 0) {
                    reportError("Runtime control block error: end block without corresponding start block encountered");
                    break; // just pass through in this case
                }

                nBlockLevel--;

                nLastControlType = nBlockType[nBlockLevel];
                // For a WHILE without a condition, bFailed is not restored. The status set by the
                // body's last statement carries into the re-run WHILE, which then uses it as its
                // loop condition.
                if (nLastControlType != 4) // WHILE block without a condition
                {
                    bFailed = bBlockConditionCode[nBlockLevel];
                }

                // For WHILE, FOR and EVERY, the loop statement's own location is pushed as a
                // return address and bReturn is set, so execution resumes at that statement. The
                // statement recognizes the re-entry by comparing nLoopLocation[nLoops - 1] with
                // its own location.
                switch (nLastControlType) {
                    case 3:      // while loop
                    case 4:      // while loop without a condition
                        if (nLoops <= 0) {
                            reportError("While loop violates nesting structure - internal error");
                            break;
                        }
                        // return to "while" statement
                        if (!checkCallStack()) {
                            bExit = true;
                            bFailed = true;
                            break;
                        }
                        nReturnAddress[nCallStack] = nLoopLocation[nLoops - 1];
                        nCallStack++;
                        bReturn = true;
                        break; // end case while loop

                    case 5:      // for loop
                        if (nLoops <= 0) {
                            reportError("For loop violates nesting structure - internal error");
                            break;
                        }
                        // return to "for" statement
                        if (!checkCallStack()) {
                            bExit = true;
                            bFailed = true;
                            break;
                        }
                        nReturnAddress[nCallStack] = nLoopLocation[nLoops - 1];
                        nCallStack++;
                        bReturn = true;
                        break; // end case for loop

                    case 7:      // thread block, inside the worker thread
                        bExit = true;
                        break;

                    // EVERY has no exit test here, and block start has no case for type 8, so the
                    // body is always entered again. Only BREAK, GOTO or a stop of the script
                    // leaves an EVERY loop.
                    case 8:      // every loop
                        if (nLoops <= 0) {
                            reportError("EVERY loop violates nesting structure - internal error");
                            break;
                        }
                        if (!checkCallStack()) {
                            bExit = true;
                            bFailed = true;
                        }
                        nReturnAddress[nCallStack] = nLoopLocation[nLoops - 1];
                        nCallStack++;
                        bReturn = true;
                        break;

                    // End of a condition block. The saved variable slots start at index 1 and slot
                    // 0 is unused. Values are restored, then cleared, and the level is popped.
                    // nCallLevel is decremented to balance the level taken on entry.
                    case 9:      // condition
                        bInCondition = false;
                        bReturn = true;
                        nCallLevel--;

                        // restore variable values saved for the condition
                        for (int i = 1; i <= nCondSaveVarCount[nConditionLevels]; i++) {
                            vars.setVar(nCondSaveVarIndex[nConditionLevels][i],
                                    sCondSaveVarValue[nConditionLevels][i]);

                            sCondSaveVarValue[nConditionLevels][i] = "";
                        }
                        nCondSaveVarCount[nConditionLevels] = 0;
                        sCondName[nConditionLevels] = "";
                        nConditionLevels--;
                        bEvaluating = false;
                        break; // end condition block

                    // End of a function body. The parameter variables get back the values saved by
                    // FUNCTION, and the level is popped. nCallLevel is decremented to match the
                    // increment made by CALL, and bReturn resumes at the address CALL pushed.
                    case 10:     // function

                        bInFunction = false;
                        bReturn = true;
                        nCallLevel--;

                        // restore variable values before function call
                        for (int i = 1; i <= nFuncSaveVarCount[nFunctionLevels]; i++) {
                            vars.setVar(nFuncSaveVarIndex[nFunctionLevels][i],
                                    sFuncSaveVarValue[nFunctionLevels][i]);

                            sFuncSaveVarValue[nFunctionLevels][i] = "";
                        }
                        nFuncSaveVarCount[nFunctionLevels] = 0;
                        sFuncName[nFunctionLevels] = "";
                        nFunctionLevels--;
                        bCalling = false;
                        break; // end function block
                }
                break; // end case NEXT

            // The target name is read before reduceExpressions, so the raw token names the
            // variable. The reduced value then comes from item 2.
            case 3: {
                String sName = sItem[1];
                reduceExpressions();

                vars.setVar(sName, sItem[2]);
                break; // end case LET
            }

            case 10:
                bExit = true;
                break; // end case HALT

            // OUTPUT. A list made only of variable names and commas is written as XML elements,
            // but only in format 0. Any literal or expression switches to plain output of each
            // reduced argument.
            case 11: {          // output to the web or console

                boolean bIsVarList = true;

                for (int i = 1; i <= nParams; i++) {
                    if (!sItem[i].equals(",") && (nItemType[i] != 1)) {
                        bIsVarList = false;            // not just a list of variables
                        // Setting i to nParams stops the scan at the first item that is neither a
                        // comma nor a name.
                        i = nParams;                 // break out of the loop
                    }
                }

                // A plain list of variables is output as XML elements, ala:
                // <foo>bar</foo><baz>blah</baz>
                // instead of:
                // bar
                // blah

                if (bIsVarList && (nOutputFormat == 0)) {
                    removeListSeparators();

                    for (int i = 1; i <= nParams; i++) {
                        String sVarName = sItem[i];

                        // Strip brackets off parameter list if present
                        if (sVarName.startsWith("[") && sVarName.endsWith("]"))
                            sVarName = sVarName.substring(1, sVarName.length() - 1);

                        // The value is read with the name as written. Only the tag text below goes
                        // through setLookupName when the name holds brackets.
                        String sVarValue = vars.getVar(sVarName);

                        int nPos = sVarName.indexOf("[");
                        int nPos2 = sVarName.indexOf("]");

                        // If we have a dynamic variable, i.e. "foo[bar]", then resolve the inner variable first
                        if ((nPos != -1) && (nPos2 != -1))
                            sVarName = setLookupName(sVarName);

                        String sLine;
                        sLine = "<" + sVarName + ">" + sVarValue + "</" + sVarName + ">";
                        output(sLine);
                    }
                } else {
                    reduceExpressions();

                    for (int i = 1; i <= nParams; i++)
                        output(argumentValue(i));
                } // end else just output args
                break; // end case OUTPUT
            }

            // NEWRECORD counts records against nMaxOutputRecords, where 0 means no limit.
            // Exceeding the limit stops the script and resets the count.
            case 12:
                nOutputRecords++;

                if ((nMaxOutputRecords > 0) && (nOutputRecords > nMaxOutputRecords)) {
                    addToExecutionLog("Script stopped - maximum output records exceeded");
                    bExit = true;
                    nOutputRecords = 0;
                    break;
                }

                // A record still open is closed before the new one starts, so records never nest.
                // An empty tag name means no closing tag is written.
                if (bInRecord) // previous NEWRECORD got here first
                {
                    if (!sRecordTag.equals("")) // if empty, no output
                        output("</" + sRecordTag + ">\n");
                    bInRecord = false;
                }

                reduceExpressions();
                if (nParams >= 0)
                    sRecordTag = argumentValue(1);

                output("<" + sRecordTag + ">");

                bInRecord = true;
                break;

            // Worker threads never show output. With no arguments, the top of the stack is shown
            // without popping it. Otherwise each argument gets its own display.
            case 13:
                if (bThread) {
                    // threads don't show output
                    return;
                }

                reduceExpressions();
                if (nParams == 0) {
                    if (bThread) {
                        Integer nIndex = new Integer(nThreadIndex);
                        String sTitle = new String("Thread #" + nIndex + " output!");

                        if (showListener != null) {
                            showListener.doShow(nThreadIndex, sTitle, stack.getString());
                        }
                    } else {
                        if (showListener != null) {
                            showListener.doShow(nRunID, "Show", stack.getString());
                        }
                    }
                } else {
                    for (int i = 1; i <= nParams; i++) {
                        if (showListener != null) {
                            showListener.doShow(nRunID, "Show", argumentValue(i));
                        }
                    }
                }
                break; // end case SHOW

            case 14:
                if (bThread) {
                    return; // no dumps for threads
                }

                show("Stack Dump", stack.dump());
                break; // end case DUMPSTACK

            case 15:
                if (bThread) {
                    return; // no dumps for threads
                }

                show("Show", ("Variable Storage Dump \n\n" + vars.dump()));
                break; // end case DUMPVARS

            case 16:
                this.sValue = "";
                if (bThread) {
                    return;
                }

                initIDs();
                this.sValue = "Defined IDs\n";
                for (int nType = 0; nType < nIDTypes; nType++) {
                    this.sValue += "\n" + sIDType[nType] + "\n";
                    for (int nID = 0; nID < nIDCount[nType]; nID++)
                        this.sValue += "        " + sIDName[nType][nID] + "\n";
                }

                show("ID Dump", this.sValue);

                this.sValue = "";

                break; // end case DUMPTAGS

            case 17:
                if (traceListener != null) {
                    bTraceProceed = false;
                }
                break; // end case TRACE

            // With no argument, PUSH calls pushString() with no value. With one, the reduced first
            // item is pushed.
            case 18:
                if (nParams == 0)
                    stack.pushString();
                else {
                    reduceExpressions();
                    stack.pushString(sItem[1]);
                }
                break; // end case PUSH

            // POP stores the popped value in the variable named by the raw first item. No
            // expression reduction is done, so the name is used as written.
            case 19:
                if (nParams == 0)
                    stack.popString();
                else {
                    vars.setVar(sItem[1], stack.popString());
                }
                break; // end case POP

            case 20:
                stack.pushString(stack.getString());
                break; // end case COPYSTACK

            case 21:
                stack.clear();
                break; // end case EMPTYSTACK

            case 22:
                stack.makeBinary();
                break; // end case MAKEBINARY

            case 23:
                stack.makeText();
                break; // end case MAKETEXT

            // The checksum adds each signed byte value plus its position modulo 8. "AB" gives 65 +
            // 0 + 66 + 1 = 132. Bytes of 128 and above count as negative. In text mode, characters
            // above 255 keep only their low byte. The source stays on the stack and the sum is
            // pushed above it.
            case 24: {
                int nChecksum = 0;
                int nLen;
                byte nChar;

                if (stack.isBinary()) {
                    byte[] buffer = stack.getBinary();
                    nLen = stack.getSize();

                    for (int nPos = 0; nPos < nLen; nPos++) {
                        nChar = buffer[nPos];
                        nChecksum += nChar;
                        nChecksum += (nPos & 0x7);
                    }

                    buffer = null;
                } else {
                    sWorkBuffer = stack.getString();
                    nLen = sWorkBuffer.length();

                    for (int nPos = 0; nPos < nLen; nPos++) {
                        nChar = (byte) sWorkBuffer.charAt(nPos);
                        nChecksum += nChar;
                        nChecksum += (nPos & 0x7);
                    }
                    sWorkBuffer = null;
                }
                this.sValue = "" + nChecksum;
                stack.pushString(this.sValue);
                break;
            }

            case 25:
                break; // end case COMMENT

            // SWAPSTACK fails and leaves the stack unchanged when fewer than two entries exist.
            // With x below y (top), the result is y below x.
            case 26: {
                if (stack.getCount() < 2) {
                    bFailed = true;
                    break;
                }

                sValue = stack.popString();
                String sValue2 = stack.popString();
                stack.pushString(sValue);
                stack.pushString(sValue2);

                bFailed = false;
                break; // end case SWAPSTACK
            }

            case 27:
                bFailed = (stack.getCount() >= 1);
                break; // end case PULLSTACK

            // LOADSTRING replaces the top two entries with their concatenation, lower first. "a"
            // below "b" (top) becomes "ab".
            case 28: {
                if (stack.getCount() < 2) {
                    bFailed = true;
                    break;
                }

                sValue = stack.popString();
                String sValue2 = stack.popString();
                stack.pushString(sValue2 + sValue);

                bFailed = false;
                break; // end case LOADSTRING
            }

            case 29: {

                // Takes the next line off the string on top of the stack; without a
                // newline, the whole remaining string is taken.

                if (stack.getCount() < 1) {
                    bFailed = true;
                    break;
                }

                // The line is cut at the first '\n' and a trailing '\r' is dropped. For
                // "one\r\ntwo", "one" is taken and "two" replaces the top. The line is pushed
                // above the remainder, or stored in the named variable, which is declared
                // automatically.
                sWorkBuffer = stack.getString();
                int nPos = sWorkBuffer.indexOf('\n');
                if (nPos != -1) {
                    String sLine = sWorkBuffer.substring(0, nPos);
                    int nLen2 = sLine.length();
                    if (nLen2 > 0 && sLine.charAt(nLen2 - 1) == '\r')
                        sLine = sLine.substring(0, nLen2 - 1);

                    sWorkBuffer = sWorkBuffer.substring(nPos + 1);
                    stack.popString();
                    stack.pushString(sWorkBuffer);

                    if (nParams < 1)
                        stack.pushString(sLine);
                    else {
                        vars.beginAutoDeclare();
                        vars.setVar(sItem[1], sLine);
                        vars.endAutoDeclare();
                    }

                    bFailed = false;
                    return;
                }

                // For a last line without a newline, the top becomes "" and the line is pushed
                // above it. The next GETSTRING then finds an empty buffer and fails.
                if (!sWorkBuffer.equals("")) {
                    stack.popString();
                    stack.pushString("");
                    stack.pushString(sWorkBuffer);

                    bFailed = false;
                    break;
                }

                bFailed = true;
                break; // end case GETSTRING
            }

            case 30:

                removeListSeparators();

                if (nParams == 0) {
                    if (stack.getCount() > 0) {
                        this.sValue = stack.popString();
                        if (bMathFloat)
                            this.sValue = "" + toFloat(this.sValue);
                        else
                            this.sValue = "" + toInt(this.sValue);

                        stack.pushString(this.sValue);
                    }
                } else {
                    for (int v = 1; v <= nParams; v++) {
                        int nVar = vars.getVarIndex(sItem[v]);
                        this.sValue = vars.getVar(nVar);
                        if (bMathFloat)
                            this.sValue = "" + toFloat(this.sValue);
                        else
                            this.sValue = "" + toInt(this.sValue);

                        vars.setVar(nVar, this.sValue);
                    }
                }
                break; // end case INCREMENT

            case 31:
                // Every subsystem helper is created on first use and kept for the rest of the run.
                // State such as open sessions, files or connections therefore carries over from
                // one statement to the next.
                if (web == null)
                    web = new NQLWeb(this);

                web.get();
                break; // end case GETURL

            case 32:
                if (web == null)
                    web = new NQLWeb(this);

                web.head();
                break; // end case HEAD

            case 33:
                if (web == null)
                    web = new NQLWeb(this);

                web.post();
                break; // end case POST

            case 34:
                if (web == null)
                    web = new NQLWeb(this);

                web.submit();
                break; // end case SUBMITFORM

            case 35:
                if (web == null)
                    web = new NQLWeb(this);

                web.checkpage();
                break; // end case CHECKPAGE

            case 36:
                if (web == null)
                    web = new NQLWeb(this);

                web.checkpagewait();
                break; // end case CHECKPAGEWAIT

            case 37:
                if (web == null)
                    web = new NQLWeb(this);

                web.closesession();
                break; // end case CLOSESESSION

            case 38:
                if (web == null)
                    web = new NQLWeb(this);

                web.identity();
                break; // end case IDENTITY

            case 39:
                if (web == null)
                    web = new NQLWeb(this);

                web.ipaddress();
                break; // end case IPADDRESS

            case 40:
                if (web == null)
                    web = new NQLWeb(this);

                web.online();
                break; // end case ONLINE

            case 41:
                if (web == null)
                    web = new NQLWeb(this);

                web.opensession();
                break; // end case OPENSESSION

            case 42:
                if (web == null)
                    web = new NQLWeb(this);

                web.parseurl();
                break; // end case PARSEURL

            case 43:
                if (web == null)
                    web = new NQLWeb(this);

                web.putfile();
                break; // end case PUTFILE

            case 44:
                if (web == null)
                    web = new NQLWeb(this);

                web.setcookie();
                break; // end case SETCOOKIE

            case 45:
                if (db == null)
                    db = new NQLDatabase(this);

                db.opendb();
                break; // end case OPENDB

            case 46:
                if (db == null)
                    db = new NQLDatabase(this);

                db.closedb();
                break; // end case CLOSEDB

            case 47:
                if (db == null)
                    db = new NQLDatabase(this);

                db.select();
                break; // end case SELECT

            case 48:
                if (db == null)
                    db = new NQLDatabase(this);

                db.execute();
                break; // end case EXECUTE

            case 49:
                if (db == null)
                    db = new NQLDatabase(this);

                db.nextrecord();
                break; // end case NEXTRECORD

            case 50:
                if (db == null)
                    db = new NQLDatabase(this);

                db.table();
                break; // end case TABLE

            case 51:
                if (db == null)
                    db = new NQLDatabase(this);

                db.firstrecord();
                break; // end case FIRSTRECORD

            case 52:
                if (db == null)
                    db = new NQLDatabase(this);

                db.addrecord();
                break;

            case 53:
                if (db == null)
                    db = new NQLDatabase(this);

                db.dbprotocol();
                break; // end case DBPROTOCOL

            case 54:
                if (file == null)
                    file = new NQLFile(this);

                file.open();
                break; // end case OPENFILE

            case 55:
                if (file == null)
                    file = new NQLFile(this);

                file.close();
                break; // end case CLOSEFILE

            case 56:
                if (file == null)
                    file = new NQLFile(this);

                file.read();
                break; // end case READFILE

            case 57:
                if (file == null)
                    file = new NQLFile(this);

                file.write();
                break; // end case WRITEFILE

            case 58:
                if (file == null)
                    file = new NQLFile(this);

                file.create();
                break; // end case CREATEFILE

            case 59:
                if (file == null)
                    file = new NQLFile(this);

                file.append();
                break; // end case APPENDFILE

            case 60:
                if (file == null)
                    file = new NQLFile(this);

                file.load();
                break; // end case LOADFILE

            case 61:
                if (file == null)
                    file = new NQLFile(this);

                file.save();
                break; // end case SAVEFILE

            case 62:
                if (file == null)
                    file = new NQLFile(this);

                record();
                break; // end case RECORD

            case 63:
                if (file == null)
                    file = new NQLFile(this);

                file.lookup();
                break; // end case LOOKUP

            case 64:
                if (file == null)
                    file = new NQLFile(this);

                file.delete();
                break; // end case DELETEFILE

            case 65:
                if (file == null)
                    file = new NQLFile(this);

                file.rename();
                break; // end case RENAMEFILE

            case 66:
                if (file == null)
                    file = new NQLFile(this);

                file.copy();
                break; // end case COPYFILE

            case 67:
                reduceExpressions();
                sFieldDelimiter = sItem[1];
                break; // end case FIELDDELIMITER

            case 68:
                reduceExpressions();
                sRecordDelimiter = sItem[1];
                break; // end case RECORDDELIMITER

            case 69:
                reduceExpressions();
                sQuoteDelimiter = sItem[1];
                break; // end case QUOTEDELIMITER

            case 70:
                if (socket == null)
                    socket = new NQLSocket(this);

                socket.opensocket();
                break; // end case OPENSOCKET

            case 71:
                if (socket == null)
                    socket = new NQLSocket(this);

                socket.closesocket();
                break; // end case CLOSESOCKET

            case 72:
                if (socket == null)
                    socket = new NQLSocket(this);

                socket.listen();
                break; // end case LISTEN

            case 73:
                if (socket == null)
                    socket = new NQLSocket(this);

                socket.connect();
                break; // end case CONNECT

            case 74:
                if (socket == null)
                    socket = new NQLSocket(this);

                socket.send();
                break; // end case SEND

            case 75:
                if (socket == null)
                    socket = new NQLSocket(this);

                socket.receive();
                break; // end case RECEIVE

            case 76:
                if (match == null)
                    match = new NQLMatch(this);

                match.match();
                break; // end case MATCH

            case 77:
                if (match == null)
                    match = new NQLMatch(this);

                match.partialmatch();
                break; // end case PARTIALMATCH

            case 78:
                if (match == null)
                    match = new NQLMatch(this);

                match.matchall();
                break; // end case MATCHALL

            case 79:
                if (match == null)
                    match = new NQLMatch(this);

                match.matchbinary();
                break; // end case MATCHBINARY

            // A GOTO leaves every open block, loop and pending skip, so a jump out of a loop or
            // into another block leaves no stale nesting behind. nCallStack is not touched, so a
            // GOTO inside a subroutine can still RETURN.
            case 80:
                bGoto = true;
                sLabel = sItem[1];

                // Leave all open blocks and loops
                nBlockLevel = 0;
                bSkipBlock = false;
                nSkipBlockCount = 0;
                nLoops = 0;
                break; // end case GOTO

            // With no label this only sets type 1, so the following block runs only while bFailed
            // is false. With a label the jump is taken under that same condition.
            case 81:
                if (nParams == 0) {
                    nLastControlType = 1;
                } else {
                    if (!bFailed) {
                        bGoto = true;
                        sLabel = sItem[1];
                    }
                }
                break; // end case FAIL

            // Type 2 runs the following block only while bFailed is true, and the labelled form
            // jumps under the same condition. OTHERWISE below behaves the same way.
            case 82:
                if (nParams == 0) {
                    nLastControlType = 2;
                } else {
                    if (bFailed) {
                        bGoto = true;
                        sLabel = sItem[1];
                    }
                }
                break; // end case SUCCEED

            case 83:
                if (nParams == 0) {
                    nLastControlType = 2;
                } else {
                    if (bFailed) {
                        bGoto = true;
                        sLabel = sItem[1];
                    }
                }
                break; // end case OTHERWISE

            // With no arguments the top of the stack is tested without being popped, and an empty
            // stack counts as failed. Otherwise each argument is evaluated in turn and only the
            // last one decides. For example, IF 1, 0 leaves bFailed true and the block is skipped.
            // A bad argument ends the loop with bFailed as it was last set.
            case 84: {
                boolean bQuit = false;
                reduceExpressions();
                nLastControlType = 1;
                if (nItems == 1) {
                    if (stack.getCount() == 0) {
                        bFailed = true;
                        break;
                    }
                    sWorkBuffer = stack.getString();
                    bFailed = (toInt(sWorkBuffer) == 0);
                    break;
                }

                for (int i = 1; i < nItems; i++) {
                    switch (nItemType[i]) {
                        case 1:
                            this.sValue = vars.getVar(sItem[i]);
                            break;
                        case 2:
                            this.sValue = sItem[i];
                            break;
                        default:
                            reportError("Incomplete statement - variable or literal argument expected.");
                            bQuit = true;
                            break;
                    }

                    if (bQuit)
                        break;

                    bFailed = (toInt(this.sValue) == 0);
                }
                break; // end case IF
            }

            // On re-entry, the loop entry made by the previous pass is popped before the condition
            // is tested. It is pushed again only if the loop continues, so a running WHILE always
            // holds exactly one loop entry. When the condition fails, no entry is pushed and the
            // block start skips the body.
            case 85: {
                boolean bQuit = false;
                reduceExpressions();
                nLastControlType = 3;
                if (nLoops > 0)
                    if (nLoopLocation[nLoops - 1] == nCurrStatementLoc)
                        nLoops--;

                if (nItems == 1) {
                    // We have a WHILE ;
                    nLastControlType = 4;
                } else {
                    for (int i = 1; i < nItems; i++) {
                        switch (nItemType[i]) {
                            case 1:
                                this.sValue = vars.getVar(sItem[i]);
                                break;
                            case 2:
                                this.sValue = sItem[i];
                                break;
                            default:
                                reportError("Incomplete statement - variable or literal argument expected.");
                                bQuit = true;
                                break;
                        }

                        bFailed = (toInt(this.sValue) == 0);
                    }
                }

                if (bQuit)
                    break;

                if (bFailed)     // end of loop, find matching END
                    break;

                if (!checkLoopStack()) {
                    bExit = true;
                    bFailed = true;
                    break;
                }
                nLoopLocation[nLoops] = nCurrStatementLoc;
                nLoops++;
                break; // end case WHILE
            }

            // FOR keeps its variable index, final value and increment in the loop arrays. On
            // re-entry it adds the increment, stores the new value and loops while the value has
            // not passed the final value. For example, start 1, final 3, increment 1 runs with 1,
            // 2 and 3. After that the variable holds 4 and bFailed ends the loop.
            case 86: {
                nLastControlType = 5;
                if (nLoops > 0)
                    if (nLoopLocation[nLoops - 1] == nCurrStatementLoc) {
                        nLoops--;
                        nVar = nLoopVar[nLoops];
                        int nNewValue = toInt(vars.getVar(nVar)) + nLoopIncrement[nLoops];
                        this.sValue = "" + nNewValue;
                        vars.setVar(nVar, this.sValue);

                        if (nLoopIncrement[nLoops] >= 0) {
                            if ((nNewValue <= nLoopFinal[nLoops]) && (checkLoopStack())) {
                                nLoops++;
                                bFailed = false; // loop another time
                                break;
                            }
                        } else // decrement
                        {
                            if (nNewValue >= nLoopFinal[nLoops]) {
                                if (!checkLoopStack()) {
                                    bExit = true;
                                    bFailed = true;
                                    break;
                                }
                                nLoops++;
                                bFailed = false;
                                break;
                            }
                        }

                        bFailed = true; // don't loop another time
                        break;
                    }

                int nSaveItems = nItems;
                nVar = vars.getVarIndex(sItem[1]);

                reduceExpressions();

                int nStartValue = 1;
                int nFinalValue = 1;
                int nIncrement = 1;

                // Item counts: 2 gives only the final value, with the start at 1. 3 gives start
                // and final. 4 gives start, final and increment. Any other count keeps every
                // default of 1.
                switch (nItems) {
                    case 2:
                        nFinalValue = toInt(argumentValue(1));
                        break;
                    case 3:
                        nStartValue = toInt(argumentValue(1));
                        nFinalValue = toInt(argumentValue(2));
                        break;
                    case 4:
                        nStartValue = toInt(argumentValue(1));
                        nFinalValue = toInt(argumentValue(2));
                        nIncrement = toInt(argumentValue(3));
                        break;
                }

                // A zero increment, or one pointing away from the final value, skips the loop
                // entirely and leaves the loop variable unchanged. For example, start 5, final 1,
                // increment 1 is skipped.
                bFailed = false;		// unless wrong direction
                if (nIncrement == 0)
                    bFailed = true;
                else if ((nIncrement > 0) && (nFinalValue < nStartValue))
                    bFailed = true;
                else if ((nIncrement < 0) && (nFinalValue > nStartValue))
                    bFailed = true;

                if (bFailed)             // skip the loop altogether
                    break;

                if (!checkLoopStack()) {
                    bExit = true;
                    bFailed = true;
                    break;
                }

                // variable initialization, first loop
                this.sValue = "" + nStartValue;
                vars.setVar(nVar, this.sValue);

                nLoopLocation[nLoops] = nCurrStatementLoc;
                nLoopVar[nLoops] = nVar;
                nLoopFinal[nLoops] = nFinalValue;
                nLoopIncrement[nLoops] = nIncrement;
                nLoops++;

                bFailed = false;
                break;
            }

            // On re-entry, EVERY sleeps only for the rest of the interval, measured from the start
            // of the previous pass. For a 5000 ms interval and a 1200 ms body, it sleeps 3800 ms.
            // A body longer than the interval gets no sleep. An interrupted sleep is ignored.
            case 87: {
                reduceExpressions();
                nLastControlType = 8;
                if (nLoops > 0) {
                    if (nLoopLocation[nLoops - 1] == nCurrStatementLoc) // ongoing loop?
                    {
                        long now = System.currentTimeMillis();
                        long nUsed = now - nLoopTime[nLoops - 1];
                        long nInterval = nLoopData[nLoops - 1] - nUsed;

                        if (nInterval > 0) {
                            try {
                                Thread.sleep(nInterval);
                            } catch (Exception e) {
                            }
                        }

                        nLoopTime[nLoops - 1] = System.currentTimeMillis();
                        break;
                    }
                }

                // An invalid interval is reported but the loop is still set up, using whatever
                // timeToSeconds returns.
                if (!IsAnInterval(sItem[1])) {
                    reportError("Invalid time specified for EVERY - " + sItem[1]);
                }

                int nInterval = timeToSeconds(sItem[1]);

                // The interval is kept in milliseconds in an int. A value above 2,147,483 seconds
                // overflows, and a negative result is clamped to 0.
                nInterval *= 1000;
                if (nInterval < 0)                // no negative times!
                    nInterval = 0;

                if (!checkLoopStack()) {
                    bExit = true;
                    bFailed = true;
                    break;
                }

                nLoopLocation[nLoops] = nCurrStatementLoc;      // for NEXT
                nLoopData[nLoops] = nInterval;
                nLoopTime[nLoops] = System.currentTimeMillis();
                nLoops++;
                break; // end case EVERYLOOP
            }

            // BREAK leaves the given number of enclosing blocks, at least 1. For each level it
            // pops the block and, for loops, the loop entry. It restores the saved bFailed, except
            // for a WHILE without a condition, and marks the rest of that block to be skipped. If
            // the count exceeds the open blocks, the levels already popped stay popped when the
            // error is reported.
            case 88: {
                reduceExpressions();
                int nCount = 1;
                if (nItems > 1)
                    nCount = toInt(sItem[1]);

                if (nCount < 1)
                    nCount = 1;

                for (int n = 0; n < nCount; n++) {
                    if (nBlockLevel <= 0) {
                        reportError("Runtime control block error: break not within a statement block encountered");
                        return;
                    } else {
                        if (nBlockLevel > 0) {
                            nBlockLevel--;
                        }
                    }

                    nLastControlType = nBlockType[nBlockLevel];

                    switch (nLastControlType) {
                        case 3:      // while loop
                        case 4:      // while loop without a condition
                        case 5:      // for loop
                        case 8:      // every loop

                            if (nLoops > 0) {
                                nLoops--;
                            }

                            if (nLastControlType != 4) // WHILE block without a condition
                            {
                                bFailed = bBlockConditionCode[nBlockLevel];
                            }

                            break;

                        default:// if & function
                            break;
                    }

                    bSkipBlock = true;
                    nSkipBlockCount++;
                } // end for 0 to count
                break;
            }

            // Only "ignore" and "matters", after lowercasing and trimming, change the setting. Any
            // other word leaves it as it was.
            case 89:
                sItem[1] = sItem[1].toLowerCase();
                sItem[1] = sItem[1].trim();

                if (sItem[1].equals("ignore"))
                    bMatchIgnoreCase = true;

                if (sItem[1].equals("matters"))
                    bMatchIgnoreCase = false;
                break;

            // MATH: any value other than exactly "int" or "integer" selects float mode. No
            // lowercasing is done here, so "INT" also selects float.
            case 90:
                if (sItem[1].equals("int") || sItem[1].equals("integer"))
                    bMathFloat = false;
                else
                    bMathFloat = true;
                break;

            case 91:
                vars.bAutoDeclare = true;
                break;

            case 92:
                vars.bAutoDeclare = false;
                break;

            case 93:
                removeListSeparators();
                if (nItems < 2) {
                    reportError("Incomplete statement - variable name - argument expected.");
                    return;
                }

                vars.beginAutoDeclare();
                for (int i = 1; i < nItems; i++) {
                    switch (nItemType[i]) {
                        case 1:

                            // A name without '[', or one that starts with '[', is declared as
                            // written. For "a[3]" the number after '[' is the highest index, so
                            // a[0] through a[3] are declared: four variables.
                            int nPos = sItem[i].indexOf('[');
                            if ((nPos == -1) || (nPos == 0)) {
                                vars.index(sItem[i]);
                            } else {
                                String sName = "";
                                int nElements = toInt(sItem[i].substring(nPos + 1));

                                for (int nIndex = 0; nIndex <= nElements; nIndex++) {
                                    sName = sItem[i].substring(0, nPos) + "[" + nIndex + "]";
                                    vars.index(sName);
                                }
                            }
                            break;
                        default:
                            reportError("Incomplete statement - variable name argument expected.");
                            i = nItems;
                            break;
                    }
                }
                vars.endAutoDeclare();
                break;

            // The value is assigned only when the variable is currently empty. Expressions are
            // reduced only in that case.
            case 94:
                nVar = vars.getVarIndex(sItem[1]);
                sValue = vars.getVar(nVar);

                if (sValue.equals("")) {
                    reduceExpressions();
                    vars.setVar(nVar, sItem[2]);
                }
                break;

            case 95:
                if (string == null)
                    string = new NQLString(this);

                string.contains();
                break; // end case CONTAINS

            case 96:
                if (string == null)
                    string = new NQLString(this);

                string.count();
                break; // end case COUNT

            case 97:
                if (string == null)
                    string = new NQLString(this);

                string.find();
                break; // end case FIND

            case 98:
                if (string == null)
                    string = new NQLString(this);

                string.isalpha();
                break; // end case ISALPHA

            case 99:
                if (string == null)
                    string = new NQLString(this);

                string.isalphanumeric();
                break; // end case ISALPHANUMERIC

            case 100:
                if (string == null)
                    string = new NQLString(this);

                string.isnumeric();
                break; // end case ISNUMERIC

            case 101:
                if (string == null)
                    string = new NQLString(this);

                string.similarity();
                break; // end case SIMILARITY

            case 102:
                if (string == null)
                    string = new NQLString(this);

                string.clip();
                break; // end case CLIP

            case 103:
                if (string == null)
                    string = new NQLString(this);

                string.format();
                break; // end case FORMAT

            case 104:
                if (string == null)
                    string = new NQLString(this);

                string.left();
                break; // end case LEFT

            case 105:
                if (string == null)
                    string = new NQLString(this);

                string.length();
                break; // end case LENGTH

            case 106:
                if (string == null)
                    string = new NQLString(this);

                string.lower();
                break; // end case LOWER

            case 107:
                if (string == null)
                    string = new NQLString(this);

                string.mid();
                break; // end case MID

            case 108:
                if (string == null)
                    string = new NQLString(this);

                string.normalize();
                break; // end case NORMALIZE

            case 109:
                if (string == null)
                    string = new NQLString(this);

                string.padvalue();
                break; // end case PADVALUE

            case 110:
                if (string == null)
                    string = new NQLString(this);

                string.remove();
                break; // end case REMOVE

            case 111:
                if (string == null)
                    string = new NQLString(this);

                string.replace();
                break; // end case REPLACE

            case 112:
                if (string == null)
                    string = new NQLString(this);

                string.right();
                break; // end case RIGHT

            case 113:
                if (string == null)
                    string = new NQLString(this);

                string.trim();
                break; // end case TRIM

            case 114:
                if (string == null)
                    string = new NQLString(this);

                string.upper();
                break; // end case UPPER

            case 115:
                if (file == null)
                    file = new NQLFile(this);

                file.getdir();
                break; // end case GETDIR

            case 116:
                if (file == null)
                    file = new NQLFile(this);

                file.setdir();
                break; // end case SETDIR

            case 117:
                if (file == null)
                    file = new NQLFile(this);

                file.dir();
                break; // end case DIR

            // THREAD pushes the ID into sNextThreadRunID. Without an argument the ID is "#" plus
            // the spawn count, so the first thread is "#1".
            case 118: {
                reduceExpressions();

                // Inside a worker, THREAD spawns nothing. Type 7 is set only when no other control
                // type is pending.
                if (bThread) {
                    // Make sure we don't recursively spawn threads
                    if (nLastControlType == 0)
                        nLastControlType = 7;
                    return;
                }

                nLastControlType = 6;

                if (nItems < 2)
                    sNextThreadRunID = "#" + (nThreadsSpawned + 1);
                else
                    sNextThreadRunID = sItem[1];

                nNextThreadIndex = nThreadsSpawned++;

                int nCurrentThreadIndex = getID("thread", sNextThreadRunID, true);


                addToExecutionLog("Worker thread spawned, assigned ID " + sNextThreadRunID);

                bThreadSafe = true;
                try {
                    incrementThreadCount();

                    thread[nNextThreadIndex] = new NQLThread(this, this, nCurrentThreadIndex);

                    // The start location and the active flag are set before start(), so they
                    // already hold their values when the new thread begins.
                    nThreadStartLoc = nLoc;
                    bThreadActive[nNextThreadIndex] = true;
                    thread[nNextThreadIndex].start();
                } catch (Exception e) {
                    reportError("Exception occurred attempting to launch thread [" + nNextThreadIndex + "]");
                    if (e.getMessage() != null)
                        reportError(e.getMessage());
                }
                break; // end case THREAD
            }

            case 119:
                removeListSeparators();
                for (int i = 1; i <= nParams; i++) {
                    int nVar = vars.index(sItem[i]);
                    vars.share(nVar);
                }
                break; // end case SHAREVAR

            // Waits for one thread, or the current one when no ID is given, by polling every 100
            // ms with no timeout. An unknown ID fails at once without waiting.
            case 120: {
                int nCurrentThread;

                if (nParams == 1)
                    nCurrentThread = getID("thread", sItem[1], false);
                else
                    nCurrentThread = getCurrentID("thread");

                if (nCurrentThread == -1) {
                    reportError("Cannot WAITTHREAD - no thread with ID " + sItem[1] + " exists");
                    bFailed = true;
                    break;
                }

                // Wait for the thread to finish
                while (bThreadActive[nCurrentThread]) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                break; // end case WAITTHREAD
            }

            // Polls every 100 ms until no spawned thread is counted as active, with no timeout.
            case 121:

                // Wait for all spawned threads to finish
                while (nActiveThreads > 0) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
                break; // end case WAITTHREADS

            // ISTHREAD succeeds only inside a worker thread.
            case 122:
                bFailed = !bThread;
                break; // end case ISTHREAD

            case 123: {
                int nCurrentThread;

                if (nParams == 1)
                    nCurrentThread = getID("thread", sItem[1], false);
                else
                    nCurrentThread = getCurrentID("thread");

                if (nCurrentThread == -1) {
                    reportError("Cannot ISRUNNING - no thread with ID " + sItem[1] + " exists");
                    bFailed = true;
                    break;
                }

                bFailed = !bThreadActive[nCurrentThread];
                break; // end case ISRUNNING
            }

            case 124:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.closemail();
                break; // end case CLOSEMAIL

            case 125:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.firstmessage();
                break; // end case FIRSTMESSAGE

            case 126:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.firstunreadmessage();
                break; // end case FIRSTUNREADMESSAGE

            case 127:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.mailidentity();
                break; // end case MAILIDENTITY

            case 128:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.mailprotocol();
                break;

            case 129:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.messageattachment();
                break; // end case MESSAGEATTACHMENT

            case 130:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.nextmessage();
                break; // end case NEXTMESSAGE

            case 131:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.openmail();
                break; // end case OPENMAIL

            case 132:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.sendmessage();
                break; // end case SENDMESSAGE

            case 133:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.createimage();
                break; // end case CREATEIMAGE

            case 134:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.openimage();
                break; // end case OPENIMAGE

            case 135:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.backcolor();
                break; // end case BACKCOLOR

            case 136:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawcircle();
                break; // end case DRAWCIRCLE

            case 137:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawcolor();
                break; // end case DRAWCOLOR

            case 138:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawfont();
                break; // end case DRAWFONT

            case 139:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawline();
                break; // end case DRAWLINE

            case 140:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawpoint();
                break; // end case DRAWPOINT

            case 141:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawrectangle();
                break; // end case DRAWRECTANGLE

            case 142:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawstyle();
                break; // end case DRAWSTYLE

            case 143:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawtext();
                break; // end case DRAWTEXT

            case 144:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawtextcenter();
                break; // end case DRAWTEXTCENTER

            case 145:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawtextright();
                break; // end case DRAWTEXTRIGHT

            case 146:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawwidth();
                break; // end case DRAWWIDTH

            case 147:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.imagecopy();
                break; // end case IMAGECOPY

            case 148:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.saveimage();
                break; // end case SAVEIMAGE

            case 149:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.closeimage();
                break; // end case CLOSEIMAGE

            case 150:
                if (news == null)
                    news = new NQLNews(this);

                news.closenews();
                break; // end case CLOSENEWS

            case 151:
                if (news == null)
                    news = new NQLNews(this);

                news.firstarticle();
                break; // end case FIRSTARTICLE

            case 152:
                if (news == null)
                    news = new NQLNews(this);

                news.listnewsgroups();
                break; // end case LISTNEWSGROUPS

            case 153:
                if (news == null)
                    news = new NQLNews(this);

                news.nextarticle();
                break; // end case NEXTARTICLE

            case 154:
                if (news == null)
                    news = new NQLNews(this);

                news.opennews();
                break; // end case OPENNEWS

            case 155:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftpget();
                break; // end case FTPGET

            case 156:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftpidentity();
                break; // end case FTPIDENTITY

            case 157:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftpput();
                break; // end case FTPPUT

            // The argument is in seconds and is multiplied into an int of milliseconds, so values
            // above 2,147,483 overflow. A negative result makes Thread.sleep throw
            // IllegalArgumentException, which is ignored here, so no sleep happens.
            case 158:
                reduceExpressions();
                try {
                    int nSecs = toInt(sItem[1]) * 1000;
                    Thread.sleep(nSecs);
                } catch (Exception ex) {
                }
                break; // end case SLEEP

            case 159:
                if (datetime == null)
                    datetime = new NQLDateTime(this);

                datetime.date();
                break; // end case DATE

            case 160:
                if (datetime == null)
                    datetime = new NQLDateTime(this);

                datetime.time();
                break; // end case TIME

            // Example: 3,725,400 ms elapsed gives 3725 s, which is 62 min 5 s, which is 1 h 2 min
            // 5 s. The result is "01:02:05  (3725400)". Hours do not wrap at 24.
            case 161: {
                // Return the time elapsed since msStartTime as hh:mm:ss  (ms)
                long msElapsedTime = System.currentTimeMillis() - msStartTime;
                long nHours = 0;
                long nMinutes = 0;
                long nSeconds = 0;

                nSeconds = msElapsedTime / 1000;
                nMinutes = nSeconds / 60;

                // Take out the amount of seconds that were converted into minutes
                nSeconds -= (nMinutes * 60);

                // Convert the minutes into hours
                nHours = nMinutes / 60;

                // Take out the remaining minutes
                nMinutes -= (nHours * 60);

                StringBuffer buff = new StringBuffer();
                if (nHours < 10)
                    buff.append('0');
                buff.append(nHours);

                buff.append(':');

                if (nMinutes < 10)
                    buff.append('0');
                buff.append(nMinutes);


                buff.append(':');

                if (nSeconds < 10)
                    buff.append('0');
                buff.append(nSeconds);

                buff.append("  (");
                buff.append(msElapsedTime);
                buff.append(")");


                if (nParams > 0)
                    vars.setVar(sItem[1], buff.toString());
                else
                    stack.pushString(buff.toString());
                break;
            }


            case 162:
                if (telnet == null)
                    telnet = new NQLTelnet(this);

                telnet.openterminal();
                break; // end case OPENTERMINAL

            case 163:
                if (telnet == null)
                    telnet = new NQLTelnet(this);

                telnet.getterminal();
                break; // end case GETTERMINAL

            case 164:
                if (telnet == null)
                    telnet = new NQLTelnet(this);

                telnet.clearterminal();
                break; // end case CLEARTERMINAL

            case 165:
                if (telnet == null)
                    telnet = new NQLTelnet(this);

                telnet.waitterminal();
                break; // end case WAITTERMINAL

            case 166:
                if (telnet == null)
                    telnet = new NQLTelnet(this);

                telnet.waitterminalquiet();
                break; // end case WAITTERMINALQ

            case 167:
                if (telnet == null)
                    telnet = new NQLTelnet(this);

                telnet.closeterminal();
                // Only the terminal helper is dropped after closing, so the next terminal verb
                // starts with a new NQLTelnet.
                telnet = null;
                break; // end case CLOSETERMINAL

            case 168:
                if (telnet == null)
                    telnet = new NQLTelnet(this);

                telnet.sendterminal();
                break; // end case SENDTERMINAL

            case 169:
                if (mdi == null)
                    mdi = new NQLMDI(this);

                mdi.play();
                break; // end case PLAY

            case 170:
                if (html == null)
                    html = new NQLHTML(this);

                html.clipform();
                break; // end case CLIPFORM

            case 171:
                if (html == null)
                    html = new NQLHTML(this);

                html.formcount();
                break; // end case FORMCOUNT

            case 172:
                if (html == null)
                    html = new NQLHTML(this);

                html.formcheck();
                break; // end case FORMCHECK

            case 173:
                if (html == null)
                    html = new NQLHTML(this);

                html.cliptable();
                break; // end case CLIPTABLE

            case 174:
                if (html == null)
                    html = new NQLHTML(this);

                html.tablerow();
                break; // end case TABLEROW

            case 175:
                if (html == null)
                    html = new NQLHTML(this);

                html.formatpage();
                break; // end case FORMATPAGE

            // SETTIMEOUT stores the value in nTimeout. If the conversion throws, the earlier value
            // is kept.
            case 176:
                reduceExpressions();
                try {
                    nTimeout = toInt(sItem[1]);
                } catch (Exception ex) {
                }
                break; // end case SETTIMEOUT

            // WAITTIME accepts H, H:M or H:M:S, with each part one or two digits. A trailing
            // colon, as in "14:" or "14:30:", is rejected.
            case 177:
                reduceExpressions();

                try {
                    String sTime = sItem[1];
                    String sHour = new String("");
                    String sMinute = new String("");
                    String sSecond = new String("");

                    int nLengthSec = 0;
                    int nLengthMin = 0;
                    int nLengthHour = 0;

                    boolean bInvalid = false;

                    int nIndexMin = sTime.indexOf(":");

                    if (nIndexMin != -1) {
                        sHour = sTime.substring(0, nIndexMin);
                        sTime = sTime.substring(nIndexMin + 1);
                        int nIndexSec = sTime.indexOf(":");

                        if (nIndexSec != -1) {
                            sMinute = sTime.substring(0, nIndexSec);
                            sTime = sTime.substring(nIndexSec + 1);

                            if (!sTime.equals(""))
                                sSecond = sTime;
                            else
                                bInvalid = true;
                        } else {
                            sMinute = sTime;
                            if (sMinute.length() == 0) {
                                bInvalid = true;
                            }
                        }
                    } else
                        sHour = sTime;

                    nLengthHour = sHour.length();
                    nLengthMin = sMinute.length();
                    nLengthSec = sSecond.length();

                    Integer nAtHour = new Integer(0);
                    Integer nAtMinute = new Integer(0);
                    Integer nAtSecond = new Integer(0);

                    for (int i = 0; i < nLengthSec; i++) {
                        if (Character.isDigit(sSecond.charAt(i)) == false) {
                            bInvalid = true;
                        }
                    }

                    for (int i = 0; i < nLengthMin; i++) {
                        if (Character.isDigit(sMinute.charAt(i)) == false) {
                            bInvalid = true;
                        }
                    }

                    for (int i = 0; i < nLengthHour; i++) {
                        if (Character.isDigit(sHour.charAt(i)) == false) {
                            bInvalid = true;
                        }
                    }

                    if (bInvalid || nLengthHour > 2 || nLengthMin > 2 || nLengthSec > 2) {
                        reportError("Invalid time format: Please specify the time as Hour, Hour:Min, or Hour:Min:Sec");
                        break; // end case WAITTIME
                    }

                    // Have to seperately handle blank strings for proper validation
                    if ((nLengthSec == 0) && (nLengthMin == 0) && (nLengthHour != 0)) {
                        nAtHour = new Integer(sHour);
                    } else if ((nLengthSec == 0) && (nLengthMin != 0) && (nLengthHour != 0)) {
                        nAtHour = new Integer(sHour);
                        nAtMinute = new Integer(sMinute);
                    } else if ((nLengthSec != 0) && (nLengthMin != 0) && (nLengthHour != 0)) {
                        nAtHour = new Integer(sHour);
                        nAtMinute = new Integer(sMinute);
                        nAtSecond = new Integer(sSecond);
                    }

                    if (((nLengthSec == 0) && (nLengthMin == 0) && (nLengthHour == 0))
                            || (nAtHour.intValue() > 24)
                            || (nAtMinute.intValue() >= 60)
                            || (nAtSecond.intValue() >= 60)) {
                        reportError("Invalid time format: Please specify the time as Hour, Hour:Min, or Hour:Min:Sec");
                        break; // end case WAITTIME
                    }

                    // The target is seconds since midnight. "14:30" gives 14*3600 + 30*60 = 52200.
                    long nAtTimeSec = (nAtHour.longValue() * 60 * 60) + (nAtMinute.longValue() * 60) + (nAtSecond.longValue());


                    GregorianCalendar currentCal = new GregorianCalendar();
                    long nCurrentTime = (currentCal.get(Calendar.HOUR_OF_DAY) * 60 * 60) + (currentCal.get(Calendar.MINUTE) * 60) + currentCal.get(Calendar.SECOND);

                    // The wait polls once a second until the time of day reaches the target. A
                    // target already past for today returns at once and never waits into the next
                    // day. Any exception, including an interrupt, ends the wait silently.
                    while (nAtTimeSec > nCurrentTime) {
                        java.lang.Thread.sleep(1000);
                        currentCal = new GregorianCalendar();
                        nCurrentTime = (currentCal.get(Calendar.HOUR_OF_DAY) * 60 * 60) + (currentCal.get(Calendar.MINUTE) * 60) + currentCal.get(Calendar.SECOND);
                    }
                } catch (Exception ex) {
                }
                break; // end case WAITTIME

            case 178:
                if (sort == null)
                    sort = new NQLSort(this);

                sort.sort();
                break; // end case SORT

            case 179:
                if (sort == null)
                    sort = new NQLSort(this);

                sort.sortfile();
                break; // end case SORTFILE

            case 180:
                if (sort == null)
                    sort = new NQLSort(this);

                sort.sortmethod();
                break; // end case SORTMETHOD

            // DETAG strips tags from each named variable, declaring it automatically if needed.
            // With no arguments it works on the top of the stack in place.
            case 181:
                removeListSeparators();
                sValue = "";

                // If we have an argument, use that

                if (nItems > 1) {
                    for (int i = 1; i < nItems; i++) {
                        switch (nItemType[i]) {
                            case 1:

                                vars.beginAutoDeclare();
                                int nVar = vars.getVarIndex(sItem[i]);
                                vars.endAutoDeclare();

                                sValue = vars.getVar(nVar);
                                sValue = HtmlFunc.DeTag(sValue);

                                vars.setVar(nVar, sValue);

                                break;
                            default:
                                reportError("Incomplete statement - variable name argument expected.");
                                return;
                        }
                    }
                } else                       // use the incoming buffer
                {
                    sValue = stack.popString();
                    sValue = HtmlFunc.DeTag(sValue);
                    stack.pushString(sValue);
                }
                break; // end case DETAG

            // With no argument, the top of the stack is popped, transformed and pushed back. With
            // a name, the variable is transformed in place. QUOTEHTML, URLDECODE and URLENCODE
            // below follow the same rule.
            case 183:
                if (nItems == 1) // use the incoming buffer
                {
                    sWorkBuffer = stack.popString();
                    sWorkBuffer = HtmlFunc.UnQuoteHtml(sWorkBuffer);
                    stack.pushString(sWorkBuffer);
                } else {
                    vars.beginAutoDeclare();
                    nVar = vars.getVarIndex(sItem[1]);
                    vars.endAutoDeclare();
                    sWorkBuffer = vars.getVar(nVar);

                    sWorkBuffer = HtmlFunc.UnQuoteHtml(sWorkBuffer);
                    vars.setVar(nVar, sWorkBuffer);
                }
                break; // end case UNQUOTEHTML

            case 182:
                if (nItems == 1) // use the incoming buffer
                {
                    sWorkBuffer = stack.popString();
                    sWorkBuffer = HtmlFunc.QuoteHtml(sWorkBuffer);
                    stack.pushString(sWorkBuffer);
                } else {
                    vars.beginAutoDeclare();
                    nVar = vars.getVarIndex(sItem[1]);
                    vars.endAutoDeclare();
                    sWorkBuffer = vars.getVar(nVar);

                    sWorkBuffer = HtmlFunc.QuoteHtml(sWorkBuffer);
                    vars.setVar(nVar, sWorkBuffer);
                }
                break; // end case QUOTEHTML

            case 184:
                if (nItems == 1) // use the incoming buffer
                {
                    sWorkBuffer = stack.popString();
                    sWorkBuffer = HtmlFunc.URLDecode(sWorkBuffer);
                    stack.pushString(sWorkBuffer);
                } else {
                    vars.beginAutoDeclare();
                    nVar = vars.getVarIndex(sItem[1]);
                    vars.endAutoDeclare();
                    sWorkBuffer = vars.getVar(nVar);

                    sWorkBuffer = HtmlFunc.URLDecode(sWorkBuffer);
                    vars.setVar(nVar, sWorkBuffer);
                }
                break; // end case URLDECODE

            case 185:
                if (nItems == 1) // use the incoming buffer
                {
                    sWorkBuffer = stack.popString();
                    sWorkBuffer = HtmlFunc.URLEncode(sWorkBuffer);
                    stack.pushString(sWorkBuffer);
                } else {
                    vars.beginAutoDeclare();
                    nVar = vars.getVarIndex(sItem[1]);
                    vars.endAutoDeclare();
                    sWorkBuffer = vars.getVar(nVar);

                    sWorkBuffer = HtmlFunc.URLEncode(sWorkBuffer);
                    vars.setVar(nVar, sWorkBuffer);
                }
                break; // end case URLENCODE

            case 186:
                if (datetime == null)
                    datetime = new NQLDateTime(this);

                datetime.datetojulian();
                break; // end case DATETOJULIAN

            case 187:
                if (datetime == null)
                    datetime = new NQLDateTime(this);

                datetime.juliantodate();
                break; // end case JULIANTODATE

            case 188:
                if (datetime == null)
                    datetime = new NQLDateTime(this);

                datetime.parsedate();
                break; // end case PARSEDATE

            case 189:
                if (datetime == null)
                    datetime = new NQLDateTime(this);

                datetime.parsedatetime();
                break; // end case PARSEDATETIME

            case 190:
                if (datetime == null)
                    datetime = new NQLDateTime(this);

                datetime.parsetime();
                break; // end case PARSETIME

            // With no arguments, NOTIFY sends the whole output buffer and empties it. The buffer
            // is emptied even when no listener exists and the statement fails.
            case 191:
                reduceExpressions();

                try {
                    String sNotify;
                    if (nParams == 0) {
                        sNotify = sOutput.toString();
                        sOutput.delete(0, sOutput.length());
                    } else
                        sNotify = sItem[1];

                    // An open record is closed in the notified text and marked closed, so the
                    // receiver always gets a complete record.
                    if (bInRecord) {
                        sNotify += "</" + sRecordTag + ">";
                        bInRecord = false;
                    }

                    if (notifyListener != null) {
                        notifyListener.doNotify(nRunID, sNotify);
                        bFailed = false;
                    } else {
                        // A request has been made to notify and there is no front end, fail.
                        bFailed = true;
                    }
                } catch (Exception ex) {
                }
                break; // end case NOTIFY

            // GETFIELD finds tags ignoring case but copies the value from the original input, so
            // the value keeps its case. For "<Name>Ann</name>", GETFIELD name sets name to "Ann".
            // Only the first occurrence of each tag is used.
            case 192: {
                removeListSeparators();

                String sLowerCaseInput = sInput.toLowerCase();
                bFailed = true;

                int nIndex1 = 0;
                int nIndex2 = 0;
                try {
                    for (int i = 1; i < nItems; i++) {
                        String sVarName = sItem[i];
                        String sVarNameLower = sVarName.toLowerCase();

                        nIndex1 = sLowerCaseInput.indexOf("<" + sVarNameLower + ">");

                        if (nIndex1 != -1) {
                            nIndex2 = sLowerCaseInput.indexOf("</" + sVarNameLower + ">");

                            if ((nIndex2 != -1) && (nIndex2 > nIndex1)) {
                                // Offsets found in the lowercased copy are applied to sInput. This
                                // holds only while lowercasing keeps the length, which is true for
                                // ASCII. The added 2 covers '<' and '>'.
                                nIndex1 += sVarName.length() + 2;

                                // Note we use sInput, not sLowerCaseInput! Dont refactor!
                                String sTemp = sInput.substring(nIndex1, nIndex2);

                                // Dont lower this string...its not necessarily a variable name
                                vars.setVar(sItem[i], sTemp);

                                bFailed = false;
                            }
                        }
                    } // end for 1 to nItems
                } catch (Exception ex) {
                }
                break; // end case GETFIELD
            }

            // GETRECORD drops the input up to and including the opening tag, so later GETFIELD
            // calls see this record's fields first. The closing tag is kept.
            // "<record><a>1</a></record><record>..." becomes "<a>1</a></record><record>...". When
            // no record is left, the input is emptied and the statement fails.
            case 193:
                try {
                    reduceExpressions();

                    String sInputTag = new String("Record");

                    if (nItems > 1)
                        sInputTag = sItem[1];

                    String sInputLowerCase = sInput.toLowerCase();
                    sInputTag = sInputTag.toLowerCase();

                    int nIndex1 = sInputLowerCase.indexOf("<" + sInputTag + ">");
                    int nIndex2 = sInputLowerCase.indexOf("</" + sInputTag + ">");

                    if ((nIndex1 != -1) && (nIndex2 != -1)) {
                        sInput = sInput.substring(nIndex1 + sInputTag.length() + 2);
                        bFailed = false;
                    } else {
                        sInput = "";
                        bFailed = true;
                    }
                } catch (Exception ex) {
                }
                break; // end case GETRECORD

            case 194:
                if (xml == null)
                    xml = new NQLXML(this);

                xml.openxml();
                break; // end case OPENXML

            case 195:
                if (xml == null)
                    xml = new NQLXML(this);

                xml.closexml();
                break; // end case CLOSEXML

            case 196:
                if (xml == null)
                    xml = new NQLXML(this);

                xml.firstnode();
                break; // end case FIRSTNODE

            case 197:
                if (xml == null)
                    xml = new NQLXML(this);

                xml.nextnode();
                break; // end case NEXTNODE

            case 198:
                if (xml == null)
                    xml = new NQLXML(this);

                xml.closenode();
                break; // end case CLOSENODE

            case 199:
                if (xml == null)
                    xml = new NQLXML(this);

                xml.getnode();
                break; // end case GETNODE

            case 200:
                if (web == null)
                    web = new NQLWeb(this);

                web.getfile();
                break; // end case GETFILE

            case 201:
                if (web == null)
                    web = new NQLWeb(this);

                web.addheader();
                break; // end case ADDHEADER

            case 202:
                if (web == null)
                    web = new NQLWeb(this);

                web.absurl();
                break; // end case ABSURL

            case 203:
                if (web == null)
                    web = new NQLWeb(this);

                web.crawl();
                break; // end case CRAWL

            case 204:
                if (web == null)
                    web = new NQLWeb(this);

                web.fetch();
                break; // end case FETCH

            case 205: {
                reduceExpressions();

                String sTitle = sItem[1];
                String sMessage = sItem[2];

                // The dialog is modal and blocks this thread until the user answers. Only Yes
                // succeeds; No or closing the dialog fails.
                int nResult = JOptionPane.showConfirmDialog(null, sMessage, sTitle, JOptionPane.YES_NO_OPTION);

                if (nResult == JOptionPane.YES_OPTION) {
                    bFailed = false;
                } else {
                    bFailed = true;
                }
                break; // end case CONFIRM
            }

            case 206: {
                reduceExpressions();

                String sDefaultValue = new String("");
                boolean bAllowBlank = true;

                // Items: title, message, optional default text, and an optional flag where "0"
                // forbids a blank answer. Any other response leaves bFailed as it was.
                if (nItems >= 4)
                    sDefaultValue = sItem[3];

                if (nItems == 5) {
                    String sFlagLowerCase = sItem[4];

                    if (sFlagLowerCase.equals("0"))
                        bAllowBlank = false;
                }

                PromptDlg prompt = new PromptDlg(sItem[1], sItem[2], sDefaultValue, bAllowBlank);
                int nResponse = prompt.showPrompt();

                if (nResponse == PromptDlg.OK) {
                    stack.pushString(prompt.sInputValue);
                    bFailed = false;
                } else if ((nResponse == PromptDlg.CANCEL) || (nResponse == PromptDlg.CLOSE)) {
                    bFailed = true;
                }
                break; // end case PROMPT
            }

            case 207:
                if (dict == null)
                    dict = new NQLDict(this);

                dict.closeDictionary();
                break; // end case CLOSEDICTIONARY

            case 208:
                if (dict == null)
                    dict = new NQLDict(this);

                dict.matchDictionary();
                break; // end case MATCHDICTIONARY

            case 209:
                if (dict == null)
                    dict = new NQLDict(this);

                dict.matchAllDictionaries();
                break; // end case MATCHALLDICTIONARIES

            case 210:
                if (dict == null)
                    dict = new NQLDict(this);

                dict.openDictionary();
                break; // end case OPENDICTIONARY

            case 211:
                if (string == null)
                    string = new NQLString(this);

                string.eval();
                break; // end case EVAL

            case 212:
                if (string == null)
                    string = new NQLString(this);

                string.convertnumber();
                break; // end case CONVERTNUMBER

            case 213:
                if (print == null)
                    print = new NQLPrint(this);

                print.openprint();
                break; // end case OPENPRINT

            case 214:
                if (print == null)
                    print = new NQLPrint(this);

                print.closeprint();
                break; // end case CLOSEPRINT

            case 215:
                if (print == null)
                    print = new NQLPrint(this);

                print.printtext();
                break; // end case PRINTTEXT

            case 216:
                if (print == null)
                    print = new NQLPrint(this);

                print.printfile();
                break; // end case PRINTFILE

            case 217:
                if (print == null)
                    print = new NQLPrint(this);

                print.blankline();
                break; // end case BLANKLINE

            case 218:
                if (print == null)
                    print = new NQLPrint(this);

                print.nextpage();
                break; // end case NEXTPAGE

            case 219:
                if (datetime == null)
                    datetime = new NQLDateTime(this);

                datetime.convertdate();
                break; // end case CONVERTDATE

            case 220:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.firstattachment();
                break; // end case FIRSTATTACHMENT

            case 221:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.nextAttachment();
                break; // end case NEXTATTACHMENT

            case 222:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.saveAttachments();
                break; // end case SAVEATTACHMENTS

            case 223:
                if (match == null)
                    match = new NQLMatch(this);

                match.matchrecord();
                break; // end case MATCHRECORD

            // BUILDFIELD is the reverse of GETFIELDS. Variables a="1" and b="2" produce
            // "<a>1</a><b>2</b>" on the stack.
            case 224: {
                removeListSeparators();
                String sMsg = "";

                vars.beginAutoDeclare();

                for (int i = 1; i < nItems; i++) {
                    switch (nItemType[i]) {
                        case 1:

                            nVar = vars.getVarIndex(sItem[i]);

                            this.sValue = "<" + sItem[i] + ">";
                            this.sValue += vars.getVar(nVar);
                            this.sValue += "</" + sItem[i] + ">";
                            sMsg += this.sValue;

                            break;
                        default:
                            reportError("Incomplete statement - variable name argument expected.");
                            return;
                    }
                }

                vars.endAutoDeclare();
                stack.pushString(sMsg);
                break; // end case BUILDFIELD
            }

            // GETFIELDS pops the string and assigns the text between a start tag and the next end
            // tag with the same name to the variable of that name. "<a>1</a><b>2</b>" sets a to
            // "1" and b to "2". Names are case-sensitive. Text outside tags only builds up the
            // pending value, which resets at each start tag.
            case 225: {

                // This local shadows the input stream field, so GETFIELDS never reads or changes
                // sInput.
                String sInput = stack.popString();
                int nLen = sInput.length();
                boolean bInTag = false;
                String sTag = "";
                String sChar;
                this.sValue = "";
                String sBegName = "";
                String sEndName = "";

                vars.beginAutoDeclare();

                for (int nPos = 0; nPos < nLen; nPos++) {
                    sChar = sInput.substring(nPos, nPos + 1);

                    if (sChar.equals("<")) {
                        bInTag = true;
                        sTag = "";
                    }

                    if (bInTag)
                        sTag += sChar;
                    else
                        this.sValue += sChar;

                    if (sChar.equals(">")) {
                        bInTag = false;

                        if (sTag.startsWith("</")) // end tag, bTag & sValue are valid
                        {
                            sEndName = sTag.substring(2, sTag.length() - 1);

                            if (sBegName.equals(sEndName)) {
                                vars.setVar(sBegName, this.sValue);
                            }
                        } else   // this must be a beginning tag
                        {
                            sBegName = sTag.substring(1, sTag.length() - 1);
                            this.sValue = "";
                        }
                    } // end if not > , i.e. this is a regular character
                } // end for 0 to nLen

                vars.endAutoDeclare();
                break; // end case GETFIELDS
            }

            case 226:
                sValue = System.getProperty("os.name");
                if (sValue.length() > 0)
                    stack.pushString(sValue);
                else
                    stack.pushString("unknown");
                break; // end case OSNAME

            case 227:
                sValue = System.getProperty("os.version");
                if (sValue.length() > 0)
                    stack.pushString(sValue);
                else
                    stack.pushString("unknown");
                break; // end case OSVERSION

            case 228: {
                removeListSeparators();

                vars.beginAutoDeclare();

                // The garbage collector runs first so free memory is less inflated by dead
                // objects. The first value is the percent of memory in use: with 30 MB free of 120
                // MB, 100 - 25 = 75.
                Runtime r = Runtime.getRuntime();
                r.gc();

                long free = 0;
                long total = 0;
                int avail = 0;
                free = r.freeMemory();
                total = r.totalMemory();

                avail = 100 - ((int) (Math.floor(((double) free / (double) total) * 100)));

                if (nParams == 1)
                    vars.setVar(sItem[1], avail + "");
                else if (nParams == 2) {
                    vars.setVar(sItem[1], avail + "");
                    vars.setVar(sItem[2], total + "");
                } else {
                    vars.setVar(sItem[1], avail + "");
                    vars.setVar(sItem[2], total + "");
                    vars.setVar(sItem[3], free + "");
                }

                vars.endAutoDeclare();

                r = null;
                break; // end case GETMEMORY
            }

            // "os" gives the file system view's home directory and "personal" gives user.home,
            // both with a trailing separator. Any other name, or a failure, pushes "unknown".
            case 229: {

                String sProp = sItem[1];

                try {
                    if (sProp.equals("os")) {
                        FileSystemView FileView = FileSystemView.getFileSystemView();
                        File fHome = FileView.getHomeDirectory();
                        sValue = fHome.getAbsolutePath() + File.separator;
                    } else if (sProp.equals("personal")) {
                        sValue = System.getProperty("user.home") + File.separator;
                    } else {
                        sValue = "unknown";
                    }
                } catch (Exception e) {
                    sValue = "unknown";
                }

                if (sValue.length() > 0)
                    stack.pushString(sValue);
                else
                    stack.pushString("unknown");
                break; // end case GETFOLDER
            }

            // ONERROR with no label turns error trapping off. With one, later errors go to that
            // label.
            case 230:
                if (nItems < 2) {
                    bErrorTrap = false;
                    return;
                }

                bErrorTrap = true;
                sErrorTrap = sItem[1];
                break; // end case ONERROR

            // The three modes are continue, halt and ignore. An unknown word reports an error and
            // keeps the current mode.
            case 231:
                sItem[1] = sItem[1].toLowerCase();

                if (sItem[1].equals("continue")) {
                    bAbortOnError = false;
                    bIgnoreErrors = false;
                } else if (sItem[1].equals("halt")) {
                    bAbortOnError = true;
                    bIgnoreErrors = false;
                } else if (sItem[1].equals("ignore")) {
                    bAbortOnError = false;
                    bIgnoreErrors = true;
                } else {
                    reportError("Syntax error - argument ('continue' or 'halt') expected.");
                }
                break; // end case ERRORHANDLER

            case 233:
                if (pCurrDir == null)
                    pCurrDir = new CConnectLDAP(this);

                pCurrDir.openDir();
                break; // end case OPENDIR

            case 234:
                if (pCurrDir == null)
                    pCurrDir = new CConnectLDAP(this);

                pCurrDir.searchDir();
                break; // end case SEARCHDIR

            case 235:
                if (pCurrDir == null)
                    pCurrDir = new CConnectLDAP(this);

                pCurrDir.nextEntry();
                break; // end case NEXTENTRY

            case 236:
                if (pCurrDir == null)
                    pCurrDir = new CConnectLDAP(this);

                pCurrDir.closeDir();
                break; // end case CLOSEDIR

            case 237:
                if (db == null)
                    db = new NQLDatabase(this);

                db.dbfields();
                break; // end case DBFIELDS

            case 238:
                if (db == null)
                    db = new NQLDatabase(this);

                db.dbtables();
                break; // end case DBTABLES

            case 239:
                if (db == null)
                    db = new NQLDatabase(this);

                db.dbnames();
                break; // end case DBNAMES

            case 240:
                if (ofx == null)
                    ofx = new NQLOFX(this);

                ofx.ofxget();
                break; // end case OFXGET

            case 241:
                if (ofx == null)
                    ofx = new NQLOFX(this);

                ofx.ofxload();
                break; // end case OFXLOAD

            case 242:
                if (ofx == null)
                    ofx = new NQLOFX(this);

                ofx.ofxset();
                break; // end case OFXSET

            case 243:
                if (ofx == null)
                    ofx = new NQLOFX(this);

                ofx.ofxsend();
                break; // end case OFXSEND

            case 244:
                if (fuzzy == null)
                    fuzzy = new NQLFuzzy(this);

                fuzzy.condition();
                break; // end case CONDITION

            case 245:
                if (fuzzy == null)
                    fuzzy = new NQLFuzzy(this);

                fuzzy.evaluate();
                if (!checkCallStack()) {
                    bExit = true;
                    bFailed = true;
                    break;
                }
                nReturnAddress[nCallStack++] = nLoc;
                break; // end case EVALUATE

            // EVALUATE pushes the current location so the condition blocks it selects can return
            // here. The end of a condition block sets bReturn to come back.
            case 246:
                if (fuzzy == null)
                    fuzzy = new NQLFuzzy(this);

                fuzzy.is();
                break; // end case IS

            case 247:
                if (fuzzy == null)
                    fuzzy = new NQLFuzzy(this);

                fuzzy.otherwise();
                break; // end case OTHERWISE2

            case 248:
                if (sndex == null)
                    sndex = new NQLSoundEx(this);

                sndex.soundex();
                break; // end case SOUNDEX

            case 249:
                if (sndex == null)
                    sndex = new NQLSoundEx(this);

                sndex.soundslike();
                break; // end case SOUNDSLIKE

            case 250:
                reduceExpressions();
                removeListSeparators();

                if (consoleListener != null) {

                    if (nItems == 2) {
                        consoleListener.openConsole(argumentValue(1), false);
                    } else if (nItems == 3) {
                        if (argumentValue(2).toLowerCase().equals("true")) {
                            consoleListener.openConsole(argumentValue(1), true);
                        } else {
                            consoleListener.openConsole(argumentValue(1), false);
                        }
                    } else {
                        consoleListener.openConsole("NQL Console", false);
                    }

                    bConsoleOpen = true;
                }
                break; // end case OPENCONSOLE

            case 251:
                if (consoleListener != null) {
                    consoleListener.closeConsole();
                    bConsoleOpen = false;
                }
                break; // end case CLOSECONSOLE

            case 252:
                reduceExpressions();

                if (consoleListener != null)
                    consoleListener.setConsole(argumentValue(1), argumentValue(2));
                break; // end case SETCONSOLE

            case 253:
                if (consoleListener != null) {
                    consoleListener.waitConsole();
                    bWaitConsole = true;
                }
                break; // end case WAITCONSOLE

            // CALL first looks for a label matching the name, ignoring case. If one is found, it
            // is a plain subroutine call: the current location nLoc is pushed as the return
            // address and the jump goes to that label. Otherwise the name is treated as a
            // function, reached through a label of the form "function_<name>:".
            case 254: {
                // Check for subroutines
                if (nItems == 2) {             // We have a GOSUB
                    sLabel = sItem[1];
                    int nIndex;

                    // See if we have a label reference to this name
                    nIndex = -1;
                    int j;
                    for (j = 0; j < nRefs; j++) {
                        if (sRef[j].equalsIgnoreCase(sLabel)) {
                            nIndex = j;
                            sIClabel = sRef[j];
                            nICline = 0;

                            j = nRefs; // Found the reference
                        }
                    }

                    if (nIndex != -1) {
                        bCall = true;

                        if (!checkCallStack()) {
                            bExit = true;
                            bFailed = true;
                            break;
                        }
                        nReturnAddress[nCallStack++] = nLoc;
                        break; // end case CALL
                    }
                }       // not a label, so call a function

                bCalling = true;			// Calling a function
                bCall = true;

                sLabel = "function_" + sItem[1] + ":";
                nCallLevel++;

                // remove function name from list
                // Check for the dreaded comma
                int nGap = 1;
                // An optional comma after the function name is removed together with the name, so
                // CALL f, 1 and CALL f 1 leave the same item list.
                if ((nItems > 2) && sItem[2].equals(",")) {
                    nGap++;
                }

                for (int i = 1; i < nItems - nGap; i++) {
                    sItem[i] = sItem[i + nGap];
                    nItemType[i] = nItemType[i + nGap];
                    nItemIndex[i] = nItemIndex[i + nGap];
                }

                nItems -= nGap;

                // use reduceExpressions() to prepare for parameter passing
                reduceExpressions();

                // push the parameters, last one first
                for (int i = nItems - 1; i > 0; i--) {
                    sValue = argumentValue(i);
                    stack.pushString(sValue);
                }

                if (!checkCallStack()) {
                    bExit = true;
                    bFailed = true;
                    break;
                }
                nReturnAddress[nCallStack++] = nLoc;

                // store the number of parameters
                sValue = ("" + (nItems - 1));
                stack.pushString(sValue);

                break; // end case CALL
            }

            case 255:
                bReturn = true;
                break; // end case RETURN

            // LOOP decrements the counter variable and jumps to the label while the value is still
            // above zero. A counter of 3 with LOOP at the end of the body runs the body 3 times. A
            // counter already at 0 or below is left as it is and no jump is made.
            case 256: {
                removeListSeparators();

                if (nItems != 3) {
                    reportStatementError("Syntax error - two arguments expected.");
                    return;
                }

                int nVar = -1;		// flag as not loaded

                switch (nItemType[1]) {
                    case 1:
                        nVar = vars.getVarIndex(sItem[1]);
                        break;
                    default:
                        reportError("Incomplete statement - variable name expected.");
                        return;
                }

                switch (nItemType[2]) {
                    case 1:
                        int nValue = toInt(vars.getVar(nVar));

                        if (nValue > 0) {
                            nValue--;
                            this.sValue = "" + nValue;
                            vars.setVar(nVar, this.sValue);

                            // Loop until zero, then ignore
                            if (nValue > 0) {
                                bGoto = true;
                                sLabel = sItem[2];
                            }
                        }
                        bFailed = false;
                        break;

                    default:
                        reportError("Incomplete statement - label expected.");
                        return;
                }

                break; // end case LOOP
            }

            // An input still holding the token "%deviceid" counts as no device ID. The statement
            // fails when the ID is empty.
            case 258:
                sValue = getInput("palmid");
                if (sValue.equals("%deviceid"))
                    sValue = "";

                if (nItems == 1)
                    stack.pushString(sValue);
                else
                    vars.setVar(sItem[1], sValue);

                if (sValue.equals(""))
                    bFailed = true;
                else
                    bFailed = false;
                break;

            // Device tests set type 1, so the block that follows runs only for a matching device.
            case 259:
                bFailed = !bDeviceTypeBrowser;
                nLastControlType = 1;
                break;

            // Later checks override earlier ones, so WML wins over HDML, which wins over the HTML
            // closers. A line separator is added only when the output does not already end with
            // '\n'. Content flag 0 writes nothing.
            case 260: {
                reduceExpressions();

                String sTitle = "";
                if (nItems > 1)
                    sTitle = argumentValue(1);

                if (nOutputContent == 0)
                    return;

                sValue = "";

                if (bDeviceTypeBrowser)
                    sValue = "</BODY>\r\n </HTML>\r\n";

                if (bDeviceClassCE)
                    sValue = "</BODY>\r\n </HTML>\r\n";

                if (bDeviceTypePalm)
                    sValue = "</BODY>\r\n </HTML>\r\n";

                if (bDeviceTypeHDML)
                    sValue = "</HDML>\r\n";

                if (bDeviceTypeWML)
                    sValue = "</wml>\r\n";

                // This compares references with "". It works only because every assignment to
                // sValue in this case is a string literal. A computed empty string would count as
                // non-empty.
                if (sValue != "") {
                    if (sOutput.length() > 0 && sOutput.charAt(sOutput.length() - 1) != '\n')
                        sOutput.append(System.getProperty("line.separator"));
                    sOutput.append(sValue);
                }
                break;
            }

            // GETCONTEXT reads the device type from <nqldevicetype>…</nqldevicetype> in the input,
            // matching case exactly. Each recognized type sets all ten flags, so nothing from an
            // earlier type is left behind. A missing tag fails without an error message.
            case 261: {
                reduceExpressions();
                String sVarName = "nqldevicetype";
                bFailed = true;

                int nPos1 = sInput.indexOf("<" + sVarName + ">");

                if (nPos1 != -1) {
                    int nPos2 = sInput.indexOf("</" + sVarName + ">");

                    if ((nPos2 != -1) && (nPos2 > nPos1)) {
                        String sDeviceType = sInput.substring(nPos1 + sVarName.length() + 2, nPos2);
                        boolean bHandled = false;

                        if (sDeviceType.equals("browser")) {
                            bDeviceTypeBrowser = true;
                            bDeviceTypePalm = false;
                            bDeviceClassHTML = true;
                            bDeviceTypeHDML = false;
                            bDeviceTypeWML = false;
                            bDeviceClassWAP = false;
                            bDeviceClassSmall = false;
                            bDeviceClassCE = false;
                            bDeviceTypeHPC = false;
                            bDeviceTypePocketPC = false;

                            bHandled = true;
                        }

                        if (sDeviceType.equals("palm")) {
                            bDeviceTypeBrowser = false;
                            bDeviceTypePalm = true;
                            bDeviceClassHTML = true;
                            bDeviceTypeHDML = false;
                            bDeviceTypeWML = false;
                            bDeviceClassWAP = false;
                            bDeviceClassSmall = true;
                            bDeviceClassCE = false;
                            bDeviceTypeHPC = false;
                            bDeviceTypePocketPC = false;

                            bHandled = true;
                        }

                        if (sDeviceType.equals("hdml")) {
                            bDeviceTypeBrowser = false;
                            bDeviceTypePalm = false;
                            bDeviceClassHTML = false;
                            bDeviceTypeHDML = true;
                            bDeviceTypeWML = false;
                            bDeviceClassWAP = true;
                            bDeviceClassSmall = true;
                            bDeviceClassCE = false;
                            bDeviceTypeHPC = false;
                            bDeviceTypePocketPC = false;

                            bHandled = true;
                        }

                        if (sDeviceType.equals("wml")) {
                            bDeviceTypeBrowser = false;
                            bDeviceTypePalm = false;
                            bDeviceClassHTML = false;
                            bDeviceTypeHDML = false;
                            bDeviceTypeWML = true;
                            bDeviceClassWAP = true;
                            bDeviceClassSmall = true;
                            bDeviceClassCE = false;
                            bDeviceTypeHPC = false;
                            bDeviceTypePocketPC = false;

                            bHandled = true;
                        }

                        if (sDeviceType.equals("hpc")) {
                            bDeviceTypeBrowser = false;
                            bDeviceTypePalm = false;
                            bDeviceClassHTML = true;
                            bDeviceTypeHDML = false;
                            bDeviceTypeWML = false;
                            bDeviceClassWAP = false;
                            bDeviceClassSmall = true;
                            bDeviceClassCE = true;
                            bDeviceTypeHPC = true;
                            bDeviceTypePocketPC = false;

                            bHandled = true;
                        }

                        if (sDeviceType.equals("pocketpc")) {
                            bDeviceTypeBrowser = false;
                            bDeviceTypePalm = false;
                            bDeviceClassHTML = true;
                            bDeviceTypeHDML = false;
                            bDeviceTypeWML = false;
                            bDeviceClassWAP = false;
                            bDeviceClassSmall = true;
                            bDeviceClassCE = true;
                            bDeviceTypeHPC = false;
                            bDeviceTypePocketPC = true;

                            bHandled = true;
                        }

                        if (bHandled)
                            bFailed = false;
                        else
                            reportStatementError("Cannot GETCONTEXT - unrecognized device type '" + sDeviceType + "'");
                    }
                }
                break;
            }

            case 262:
                bFailed = !bDeviceTypeHDML;
                nLastControlType = 1;
                break;

            case 263:
                bFailed = !bDeviceClassHTML;
                nLastControlType = 1;
                break;

            case 264:
                bFailed = bDeviceClassSmall;
                nLastControlType = 1;
                break;

            // The second argument sets nOutputContent, defaulting to 1, and 0 suppresses the page
            // markup. HDML and WML still write their response-headers line when content is off.
            case 265: {
                reduceExpressions();

                String sTitle = "";
                if (nItems > 1)
                    sTitle = argumentValue(1);

                if (nItems > 2)
                    nOutputContent = toInt(argumentValue(2));
                else
                    nOutputContent = 1;

                sValue = "";

                if (bDeviceTypeBrowser && (nOutputContent != 0))
                    sValue = "<HTML>\r\n <HEAD>\r\n <TITLE>" + sTitle + "</TITLE>\r\n </HEAD> <BODY>\r\n";

                if (bDeviceClassCE && (nOutputContent != 0))
                    sValue = "<HTML>\r\n <HEAD>\r\n <TITLE>" + sTitle + "</TITLE>\r\n </HEAD> <BODY>\r\n";

                if (bDeviceTypePalm && (nOutputContent != 0))
                    sValue = "<HTML>\r\n <HEAD>\r\n <TITLE>" + sTitle + "</TITLE>\r\n <META NAME=\"PalmComputingPlatform\" CONTENT=\"true\">\r\n </HEAD> <BODY>\r\n";

                if (bDeviceTypeHDML) {
                    sValue = "<response-headers>Content-Type: text/x-hdml</response-headers>";

                    if (nOutputContent != 0)
                        sValue += "<HDML VERSION=3.0 MARKABLE=TRUE>\r\n";
                }

                if (bDeviceTypeWML) {
                    sValue = "<response-headers>Content-Type: text/vnd.wap.wml</response-headers>";

                    if (nOutputContent != 0)
                        sValue += "<?xml version=\"1.0\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">\r\n<wml>\r\n";
                }

                if (sValue != "")
                    sOutput.append(sValue);
                break;
            }

            case 266:
                bFailed = !bDeviceTypePalm;
                nLastControlType = 1;
                break;

            // SETCONTEXT uses the same table as GETCONTEXT. The value is trimmed and lowercased
            // first, and bFailed is not changed.
            case 267: {
                reduceExpressions();
                sValue = argumentValue(1);
                sValue = sValue.trim();
                sValue = sValue.toLowerCase();
                boolean bHandled = false;

                if (sValue.equals("browser")) {
                    bDeviceTypeBrowser = true;
                    bDeviceTypePalm = false;
                    bDeviceClassHTML = true;
                    bDeviceTypeHDML = false;
                    bDeviceTypeWML = false;
                    bDeviceClassWAP = false;
                    bDeviceClassSmall = false;
                    bDeviceClassCE = false;
                    bDeviceTypeHPC = false;
                    bDeviceTypePocketPC = false;

                    bHandled = true;
                }

                if (sValue.equals("palm")) {
                    bDeviceTypeBrowser = false;
                    bDeviceTypePalm = true;
                    bDeviceClassHTML = true;
                    bDeviceTypeHDML = false;
                    bDeviceTypeWML = false;
                    bDeviceClassWAP = false;
                    bDeviceClassSmall = true;
                    bDeviceClassCE = false;
                    bDeviceTypeHPC = false;
                    bDeviceTypePocketPC = false;

                    bHandled = true;
                }

                if (sValue.equals("hdml")) {
                    bDeviceTypeBrowser = false;
                    bDeviceTypePalm = false;
                    bDeviceClassHTML = false;
                    bDeviceTypeHDML = true;
                    bDeviceTypeWML = false;
                    bDeviceClassWAP = true;
                    bDeviceClassSmall = true;
                    bDeviceClassCE = false;
                    bDeviceTypeHPC = false;
                    bDeviceTypePocketPC = false;

                    bHandled = true;
                }

                if (sValue.equals("wml")) {
                    bDeviceTypeBrowser = false;
                    bDeviceTypePalm = false;
                    bDeviceClassHTML = false;
                    bDeviceTypeHDML = false;
                    bDeviceTypeWML = true;
                    bDeviceClassWAP = true;
                    bDeviceClassSmall = true;
                    bDeviceClassCE = false;
                    bDeviceTypeHPC = false;
                    bDeviceTypePocketPC = false;

                    bHandled = true;
                }

                if (sValue.equals("hpc")) {
                    bDeviceTypeBrowser = false;
                    bDeviceTypePalm = false;
                    bDeviceClassHTML = true;
                    bDeviceTypeHDML = false;
                    bDeviceTypeWML = false;
                    bDeviceClassWAP = false;
                    bDeviceClassSmall = true;
                    bDeviceClassCE = true;
                    bDeviceTypeHPC = true;
                    bDeviceTypePocketPC = false;

                    bHandled = true;
                }

                if (sValue.equals("pocketpc")) {
                    bDeviceTypeBrowser = false;
                    bDeviceTypePalm = false;
                    bDeviceClassHTML = true;
                    bDeviceTypeHDML = false;
                    bDeviceTypeWML = false;
                    bDeviceClassWAP = false;
                    bDeviceClassSmall = true;
                    bDeviceClassCE = true;
                    bDeviceTypeHPC = false;
                    bDeviceTypePocketPC = true;

                    bHandled = true;
                }

                if (!bHandled)
                    reportStatementError("Cannot SETCONTEXT - unrecognized device type '" + sValue + "'");
                break;
            }

            case 268:
                bFailed = !bDeviceClassSmall;
                nLastControlType = 1;
                break;

            case 269:
                bFailed = !bDeviceClassWAP;
                nLastControlType = 1;
                break;

            // The header text is parsed as name, "~", value, "|". In "...x-up-subno~ 12345 |...",
            // the value is "12345" after trimming.
            case 270: {
                sValue = getInput("httpheaders");
                String sHead = "x-up-subno";

                int nPos = sValue.indexOf(sHead);
                int nPos2;

                if (nPos > 0)               // We found the header, work with it now
                {
                    nPos = sValue.indexOf("~", nPos) + 1;
                    nPos2 = sValue.indexOf("|", nPos);

                    if ((nPos < 0) || (nPos2 <= nPos))
                        sValue = "";
                    else {
                        sValue = sValue.substring(nPos, nPos2);
                        sValue = sValue.trim();
                    }
                } else
                    sValue = "";

                if (nItems > 1)
                    vars.setVar(sItem[1], sValue);
                else
                    stack.pushString(sValue);

                if (sValue.length() == 0)
                    bFailed = true;
                else
                    bFailed = false;
                break;
            }

            case 271:
                bFailed = !bDeviceTypeWML;
                nLastControlType = 1;
                break;

            // The first argument is a file name, or the script text itself if it contains a
            // newline. The second is the child's input. An optional third variable receives the
            // child's output. The statement fails when the child reports any error.
            case 272: {
                removeListSeparators();

                String sLine;
                String sScript = "";

                String sScriptFile = argumentValue(1);
                String sInputStream = argumentValue(2);

                // Open the script file, unless the argument is the script itself
                if (sScriptFile.indexOf("\n") == -1) {
                    BufferedReader reader = null;

                    try {
                        reader = new BufferedReader(new FileReader(new NQLStdFile(sScriptFile).getFileObj()));
                    } catch (Exception e) {
                        reportError("Unable to RUN - file " + sScriptFile + " not found.");
                        bFailed = true;
                        return;
                    }

                    try {
                        // Read in the script
                        sLine = reader.readLine();

                        while (sLine != null) {
                            sScript += (sLine + "\n");
                            sLine = reader.readLine();
                        }

                        reader.close();
                    } catch (IOException ioe) {
                        reportError("Unable to open script file - " + ioe.getMessage());
                        bFailed = true;
                        return;
                    }
                } else
                    sScript = sScriptFile;

                NQL nql = new NQL();

                nql.initialize();

                // Set up the input buffer and the script itself
                nql.setInput(sInputStream);
                nql.setScript(sScript);

                int nErrors = nql.run();

                if ((nItems > 3) && (nItemType[3] == 1)) {
                    vars.beginAutoDeclare();
                    vars.setVar(sItem[3], nql.getOutput());
                    vars.endAutoDeclare();
                }

                if (nErrors == 0)
                    bFailed = false;
                else
                    bFailed = true;

                nql = null;
                break;
            }

            case 273:
                stack.pushString("" + nRunID);
                break;

            // Pushes the error count recorded for the thread. An unknown ID fails and pushes
            // nothing.
            case 274: {
                reduceExpressions();

                int nCurrentThread;
                if (nParams == 1)
                    nCurrentThread = getID("thread", sItem[1], false);
                else
                    nCurrentThread = getCurrentID("thread");

                if (nCurrentThread == -1) {
                    reportError("Cannot THREADSTATUS - no thread with ID " + sItem[1] + " exists");
                    bFailed = true;
                    break;
                }

                this.sValue = "" + nThreadErrors[nCurrentThread];
                stack.pushString(this.sValue);
                bFailed = false;
                break;
            }

            // Pushes "running" or "finished" from the thread's active flag.
            case 275: {
                reduceExpressions();

                int nCurrentThread;
                if (nParams == 1)
                    nCurrentThread = getID("thread", sItem[1], false);
                else
                    nCurrentThread = getCurrentID("thread");

                if (nCurrentThread == -1) {
                    reportError("Cannot THREADSTATUS - no thread with ID " + sItem[1] + " exists");
                    bFailed = true;
                    break;
                }

                if (bThreadActive[nCurrentThread]) // Is the thread currently running?
                {
                    this.sValue = "running";
                } else if (!bThreadActive[nCurrentThread]) // is the thread finished?
                {
                    this.sValue = "finished";
                } else

                    this.sValue = "unknown";


                stack.pushString(this.sValue);
                bFailed = false;
                break;
            }


            case 277:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftpcd();
                break; // end case FTPCD

            case 278:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftpclose();
                break; // end case FTPCLOSE

            case 279:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftpdelete();
                break; // end case FTPDELETE

            case 280:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftpdir();
                break; // end case FTPDIR

            case 281:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftpexec();
                break; // end case FTPEXEC

            case 282:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftplcd();
                break; // end case FTPLCD

            case 283:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftpmd();
                break; // end case FTPMD

            case 284:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftpopen();
                break; // end case FTPOPEN

            case 285:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftppwd();
                break; // end case FTPPWD

            case 286:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftprename();
                break; // end case FTPRENAME

            case 287:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftprmd();
                break; // end case FTPRMD

            case 298:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftptype();
                break;

            case 299:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftpls();
                break;

            case 300:
                if (file == null)
                    file = new NQLFile(this);

                file.uniquefilename();
                break; // end case UNIQUEFILENAME

            case 301:
                if (file == null)
                    file = new NQLFile(this);

                file.makedir();
                break; // end case MAKEDIR

            case 302:
                if (file == null)
                    file = new NQLFile(this);

                file.removedir();
                break; // end case REMOVEDIR

            case 303:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.createneural();
                break; // end case CREATENEURAL

            case 304:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.closeneural();
                break; // end case CLOSENEURAL

            case 305:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.trainneural();
                break; // end case TRAINNEURAL

            case 306:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.processneural();
                break; // end case PROCESSNEURAL

            case 307:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.showneural();
                break; // end case SHOWNEURAL

            case 308:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.hideneural();
                break; // end case HIDENEURAL

            case 309:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.saveneural();
                break; // end case SAVENEURAL

            case 310:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.openneural();
                break; // end case OPENNEURAL

            case 311:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.roundneural();
                break; // end case ROUNDNEURAL

            case 312:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.logneural();
                break; // end case LOGNEURAL

            case 313:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.setneural();
                break; // end case SETNEURAL

            case 314:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.scaleneural();
                break; // end case SCALENEURAL

            case 315:
                if (snmp == null)
                    snmp = new NQLSnmp(this);

                snmp.discover();
                break; // end case DISCOVER

            case 316:
                if (snmp == null)
                    snmp = new NQLSnmp(this);

                snmp.snmpget();
                break; // end case SNMPGET

            case 317:
                if (snmp == null)
                    snmp = new NQLSnmp(this);

                snmp.snmpset();
                break; // end case SNMPSET

            case 318:
                if (snmp == null)
                    snmp = new NQLSnmp(this);

                snmp.snmpgetnext();
                break; // end case SNMPGETNEXT

            case 319:
                if (snmp == null)
                    snmp = new NQLSnmp(this);

                snmp.setSnmpOptions();
                break; // end case SNMPOPTIONS

            case 320:
                if (string == null)
                    string = new NQLString(this);

                string.substring();
                break; // end case SUBSTRING

            case 321:
                if (string == null)
                    string = new NQLString(this);

                string.insert();
                break; // end case INSERT

            case 322:
                if (string == null)
                    string = new NQLString(this);

                string.reverse();
                break; // end case REVERSE

            // SETINPUT, SETOUTPUT, GETINPUT and GETOUTPUT copy to or from the top of the stack
            // without popping.
            case 323:
                sInput = stack.getString();
                break; // end case SETINPUT

            case 324:
                sOutput = new StringBuffer(stack.getString());
                break; // end case SETOUTPUT

            case 325:
                stack.pushString(sInput);
                break; // end case GETINPUT

            case 326:
                stack.pushString(sOutput.toString());
                break; // end case GETOUTPUT

            // Unknown format names fall back to 0 (xml). Only format 0 turns a list of plain
            // variables into tagged output in OUTPUT.
            case 327:
                sValue = sItem[1];
                sValue = sValue.trim();
                sValue = sValue.toLowerCase();

                nOutputFormat = 0;      // xml

                if (sValue.equals("direct"))
                    nOutputFormat = 2;
                else if (sValue.equals("html"))
                    nOutputFormat = 1;
                else if (sValue.equals("xml"))
                    nOutputFormat = 0;
                break; // end case FORMAT

            case 328:
                if (snmp == null)
                    snmp = new NQLSnmp(this);

                snmp.ping();
                break; // end case SNMPPING

            case 329:
                if (snmp == null)
                    snmp = new NQLSnmp(this);

                snmp.pingoptions();
                break; // end case PINGOPTIONS

            // An empty header name or "all" returns the whole header string. Names match ignoring
            // case. The value runs from the first "~" after the match to the first "|" after the
            // match. In "Accept~text/html|Host~h1|", "host" gives "h1".
            case 330: {
                removeListSeparators();
                sValue = getInput("httpheaders");
                String sHeader = "";

                sHeader = argumentValue(1);

                if ((sHeader.length() <= 0) || (sHeader.compareToIgnoreCase("all") == 0)) {
                    // dont do anything..return all of "sValue"
                } else {
                    sHeader = sHeader.toUpperCase();
                    String sValueUpper = sValue.toUpperCase();

                    int nPos = sValueUpper.indexOf(sHeader);

                    if (nPos >= 0)               // We found the header, work with it now
                    {
                        int nPos2 = sValue.indexOf("|", nPos);

                        nPos = sValue.indexOf("~", nPos) + 1;

                        if ((nPos >= 0) && (nPos2 > nPos))
                            sValue = sValue.substring(nPos, nPos2);
                        else
                            sValue = "";
                    } else
                        sValue = "";
                }

                if (nItems > 2)
                    vars.setVar(sItem[2], sValue);
                else
                    stack.pushString(sValue);

                if (sValue.length() <= 0)
                    bFailed = true;
                else
                    bFailed = false;
                break; // end case GETHEADER
            }

            case 331:
                if (web == null)
                    web = new NQLWeb(this);

                web.getpermissions();
                break; // end case GETPERMISSIONS

            case 332:
                if (web == null)
                    web = new NQLWeb(this);

                web.ispermitted();
                break; // end case ISPERMITTED

            case 333:
                if (web == null)
                    web = new NQLWeb(this);

                web.proxyidentity();
                break; // end case PROXYIDENTITY

            case 334:
                if (buy == null)
                    buy = new NQLBuy(this);

                buy.opentrx();
                break; // end case OPENTRX

            case 335:
                if (buy == null)
                    buy = new NQLBuy(this);

                buy.trxid();
                break; // end case TRXID

            case 336:
                if (buy == null)
                    buy = new NQLBuy(this);

                buy.trxset();
                break; // end case TRXSET

            case 337:
                if (buy == null)
                    buy = new NQLBuy(this);

                buy.trxget();
                break; // end case TRXGET

            case 338:
                if (buy == null)
                    buy = new NQLBuy(this);

                buy.trxapprove();
                break; // end case TRXAPPROVE

            case 339:
                if (buy == null)
                    buy = new NQLBuy(this);

                buy.trxcharge();
                break; // end case TRXCHARGE

            case 340:
                if (buy == null)
                    buy = new NQLBuy(this);

                buy.trxrefund();
                break; // end case TRXREFUND

            case 341:
                if (buy == null)
                    buy = new NQLBuy(this);

                buy.closetrx();
                break; // end case CLOSETRX

            case 342:
                if (file == null)
                    file = new NQLFile(this);

                file.dumpfiles();
                break; // end case DUMPFILES

            case 343:
                if (db == null)
                    db = new NQLDatabase(this);

                db.dumpdatabases();
                break; // end case DUMPDATABASES

            case 344:
                stack.bLog = true;
                show("Stack Log Dump", ("Stack Log Dump\n\n" + stack.getLog()));
                break; // end case DUMPTRANSACT

            // SETVARS gives every named variable the current top of the stack. The stack is not
            // popped, so all of them get the same value.
            case 345:
                removeListSeparators();

                if (nItems < 2) {
                    reportError("Incomplete Statement - argument missing.");
                    return;
                }

                for (int i = 1; i < nItems; i++) {
                    switch (nItemType[i]) {
                        case 1:
                            nVar = vars.getVarIndex(sItem[i]);
                            vars.setVar(nVar, stack.getString());
                            break;
                        default:
                            reportError("Incomplete Statement - variable name argument expected.");
                            return;
                    }
                }
                break; // end case SETVARS

            case 346:
                if (match == null)
                    match = new NQLMatch(this);

                match.matchdata();
                break; // end case MATCHDATA

            case 347:
                if (match == null)
                    match = new NQLMatch(this);

                match.nextmatch();
                break; // end case NEXTMATCH

            // MAXRECORDS treats a negative limit as 0, which means no limit. A limit below the
            // number of records already written stops the script at once.
            case 348:
                reduceExpressions();
                nMaxOutputRecords = toInt(argumentValue(1));

                if (nMaxOutputRecords < 0)
                    nMaxOutputRecords = 0;

                if ((nMaxOutputRecords > 0) && (nOutputRecords > nMaxOutputRecords)) {
                    addToExecutionLog("Script stopped - maximum output records exceeded");
                    bExit = true;
                    nOutputRecords = 0;
                }
                break; // end case MAXRECORDS

            case 349:
                if (web == null)
                    web = new NQLWeb(this);

                web.getobject();
                break; // end case GETOBJECT

            case 350:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.totalattachments();
                break; // end case TOTALATTACHMENTS

            // The program and the optional argument are each wrapped in quotes. The process is
            // started and not waited for.
            case 351: {
                reduceExpressions();

                StringBuffer cmd = new StringBuffer();
                cmd.append("\"");
                cmd.append(sItem[1]);
                cmd.append("\"");

                if (nParams > 1) {
                    cmd.append(" ");
                    cmd.append("\"");
                    cmd.append(sItem[2]);
                    cmd.append("\"");
                }

                try {
                    Runtime.getRuntime().exec(cmd.toString());
                }
                catch (IOException ioe) {
                    reportError("OPENDOC Failed - Exception Occurred: " + ioe.getMessage());
                }
                catch (Exception e) {
                    reportError("OPENDOC Failed - Exception Occurred: " + e.getMessage());
                }
                break;
            }

            case 352:
                bFailed = !bDeviceTypeHPC;
                nLastControlType = 1;
                break;

            case 353:
                bFailed = !bDeviceTypePocketPC;
                nLastControlType = 1;
                break;

            case 354:
                bFailed = !bDeviceClassCE;
                nLastControlType = 1;
                break;

            case 355:
                break;

            case 356:
                if (pipe == null)
                    pipe = new NQLPipe(this);

                pipe.createpipe();
                break; // end case PIPE

            case 357:
                if (pipe == null)
                    pipe = new NQLPipe(this);

                pipe.openpipe();
                break; // end case OPENPIPE

            case 358:
                if (pipe == null)
                    pipe = new NQLPipe(this);

                pipe.waitpipe();
                break; // end case WAITPIPE

            case 359:
                if (pipe == null)
                    pipe = new NQLPipe(this);

                pipe.getpipe();
                break; // end case GETPIPE

            case 360:
                if (pipe == null)
                    pipe = new NQLPipe(this);

                pipe.sendpipe();
                break; // end case SENDPIPE

            case 361:
                if (pipe == null)
                    pipe = new NQLPipe(this);

                pipe.disconnectpipe();
                break; // end case DISCONNECTPIPE

            case 362:
                if (pipe == null)
                    pipe = new NQLPipe(this);

                pipe.closepipe();
                break; // end case CLOSEPIPE

            case 363:
                if (pipe == null)
                    pipe = new NQLPipe(this);

                pipe.listenpipe();
                break; // end case LISTENPIPE

            case 364:
                if (web == null)
                    web = new NQLWeb(this);

                web.download();
                break; // end case DOWNLOAD

            // FUNCTION does its work only when reached through CALL. Reached in normal flow, it
            // acts like a failed IF, so its body block is skipped.
            case 365: {

                // Only runs when reached through CALL

                if (!bCalling) {
                    nLastControlType = 1;
                    bFailed = true;
                    break;
                }

                // remove parameter list separators
                removeListSeparators();

                String sFunctionName = sItem[1];

                // remove function name from list
                for (int i = 1; i < nItems; i++) {
                    sItem[i] = sItem[i + 1];
                    nItemType[i] = nItemType[i + 1];
                }
                nItems -= 1;

                // The count pushed by CALL is popped first, and Integer.valueOf throws if that
                // entry is not a number. On a mismatch only the count has been popped, and the
                // argument values stay on the stack.
                String sValue1 = stack.popString();
                int nValue1 = (Integer.valueOf(sValue1)).intValue();

                if (nValue1 != nItems - 1) {
                    sValue1 = "Function " + sFunctionName + " called with incorrect number of parameters (" + String.valueOf(nItems - 1) + " expected)";
                    reportError(sValue1);
                    break;
                }

                // Check whether another level of nested functions will be OK
                if (nFunctionLevels + 1 >= 32) {
                    reportError("Cannot call function - maximum nesting levels exceeded");
                    break;
                }

                boolean bRecursive = false;
                for (int c = 1; c <= nConditionLevels; c++) {
                    if (sFuncName[c].equalsIgnoreCase(sFunctionName)) {
                        reportError("Cannot recursively call function " + sFunctionName);
                        bRecursive = true;
                        break;
                    }
                }
                if (bRecursive)
                    break; // end case FUNCTION

                nFunctionLevels++; // now we are in a function
                sFuncName[nFunctionLevels] = sFunctionName;

                // preserve variable values before function call
                nFuncSaveVarCount[nFunctionLevels] = 0;
                // Each parameter variable's old value is saved at the slot matching its item
                // position, then replaced by the next stack value. The first parameter therefore
                // takes the value pushed last by CALL. Block end restores the saved values.
                for (int i = 1; i < nItems; i++) {
                    if (nItemType[i] == 1) {
                        int nVar = vars.getVarIndex(sItem[i]);
                        nFuncSaveVarCount[nFunctionLevels]++;
                        nFuncSaveVarIndex[nFunctionLevels][i] = nVar;
                        sFuncSaveVarValue[nFunctionLevels][i] = vars.getVar(nVar);

                        addToExecutionLog("Preserving " + vars.getName(nVar) + " value of " + vars.getVar(nVar));

                        // set the variable to the value on the stack
                        vars.setVar(nVar, stack.popString());
                    }
                }

                nLastControlType = 10;

                // redeclare function name to hold new return value
                nFunctionVar = vars.getVarIndex(sFunctionName);
                vars.setVar(nFunctionVar, "0");
                break; // end case FUNCTION
            }

            case 366:
                if (datetime == null)
                    datetime = new NQLDateTime(this);

                // For each name, the text after "<name>" in sSessionVars up to the next '<' is
                // copied into the variable. "<user>ann</user>" gives "ann". Names not present
                // leave their variables unchanged.
                datetime.settime();
                break; // end case SETTIME

            case 367:
                reduceExpressions();

                if (nItems == 2) {
                    nSessTime = toInt(sItem[1]);

                    sSessionVars += "<osst2927>";
                    sSessionVars += sItem[1];
                    sSessionVars += "</osst2927>";
                }
                break;

            case 368:
                sSessionVars += "<cs38495>x</cs38495>";
                break;

            case 369: {
                String sTemp = sSessionVars;
                String sTempVar = "";
                int nPos = 0;

                removeListSeparators();

                for (int i = 1; i < nItems; i++) {
                    switch (nItemType[i]) {
                        case 1:
                            sTempVar = "<" + sItem[i] + ">";
                            nPos = sTemp.indexOf(sTempVar);

                            if (nPos != -1) {
                                sValue = sTemp.substring(nPos + sTempVar.length());

                                nPos = sValue.indexOf("<");

                                if (nPos != -1) {
                                    sValue = sValue.substring(0, nPos);
                                    vars.setVar(sItem[i], sValue);
                                }
                            }
                            break;
                    }
                }
                break;
            }

            case 370: {

                String sTempVar = "";
                String sTemp = "";
                String sTemp2 = "";
                int nPos = 0;
                sTemp = sSessionVars;

                removeListSeparators();

                for (int i = 1; i < nItems; i++) {
                    switch (nItemType[i]) {
                        case 1:
                            sValue = vars.getVar(sItem[i]);
                            sTempVar = sItem[i];
                            nPos = sTemp.indexOf(sTempVar);

                            if (nPos != -1) {
                                sTemp2 = sTemp.substring(0, nPos + sTempVar.length() + 1);
                                sTemp = sTemp.substring(nPos + sTempVar.length());

                                nPos = sTempVar.indexOf("<");

                                if (nPos != -1)
                                    sTempVar = sTempVar.substring(nPos);

                                sTemp = sTemp2 + sValue + sTempVar;

                                sSessionVars = sTemp;
                            } else {
                                sTemp = "<" + sTempVar + ">" + sValue + "</" + sTempVar + ">";
                                sSessionVars += sTemp;
                            }
                            break;
                    }
                }
                break;
            }

            case 371:
                reduceExpressions();

                if (nItems > 0)
                    sSessionRedirect = sItem[1];
                break;

            case 372: {
                String sTempVar = "";
                removeListSeparators();

                if (nItemType[1] == 1)
                    sTempVar = vars.getVar(sItem[1]);
                else
                    sTempVar = sItem[1];

                if (nItemType[2] == 1)
                    sValue = vars.getVar(sItem[2]);
                else
                    sValue = sItem[2];

                sSessCookieName = sTempVar;
                sSessCookieValue = sValue;
                break;
            }

            case 373: {
                removeListSeparators();
                String sTempVar = "";

                if (nItems == 3) {
                    if (nItemType[1] == 1)
                        sTempVar = vars.getVar(sItem[1]);
                    else
                        sTempVar = sItem[1];

                    // check if cookie name is contained within string
                    // and parse out value

                    sLookForCookieName = sTempVar;

                    int nPos = sSessionCookies.indexOf(sLookForCookieName);
                    if (nPos >= 0) {
                        String sTemp = sSessionCookies.substring(nPos);
                        int nPos2 = sTemp.indexOf("^");
                        sReturnCookieValue = sTemp.substring(sLookForCookieName.length() + 1, nPos2);
                    }

                    if (nItemType[2] == 1) {
                        int nVar2 = vars.getVarIndex(sItem[2]);
                        vars.setVar(nVar2, sReturnCookieValue);
                    }
                }

                break;
            }

            case 374:
                if (sSessionList.length() > 0)
                    stack.pushString(sSessionList);
                else
                    stack.pushString("There are no current sessions.");
                break;

            case 375:
                reduceExpressions();

                // Determine if ALL sessions should be closed or just one.  Parameters are optional.

                if (nItems > 0) {
                    if (nItems == 1)
                        bSessionClearAll = true;

                    if (nItems == 2) {
                        nSessionClearTime = toInt(sItem[1]);
                        bSessionClear = true;
                    }
                }
                break;

            case 376:
                if (match == null)
                    match = new NQLMatch(this);

                match.matchquery();
                break; // end case MATCHQUERY

            case 377:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawpie();
                break; // end case DRAWPIE

            case 378:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawpieslice();
                break; // end case DRAWPIESLICE

            case 379:
                if (string == null)
                    string = new NQLString(this);

                string.stringcompare();
                break; // end case STRINGCOMPARE

            case 380:
                if (nParams > 0)
                    vars.setVar(sItem[1], sAppName);
                else
                    stack.pushString(sAppName);
                break; // end case APPNAME

            case 381:
                if (comm == null)
                    comm = new NQLComm(this);

                comm.opencommport();
                break; // end case OPENCOMMPORT

            case 382:
                if (comm == null)
                    comm = new NQLComm(this);

                comm.closecommport();
                break; // end case CLOSECOMMPORT

            case 383:
                if (comm == null)
                    comm = new NQLComm(this);

                comm.readcommport();
                break; // end case READCOMMPORT

            case 384:
                if (comm == null)
                    comm = new NQLComm(this);

                comm.writecommport();
                break; // end case WRITECOMMPORT

            case 385:
                if (comm == null)
                    comm = new NQLComm(this);

                comm.setcommport();
                break; // end case SETCOMMPORT

            case 386:
                if (comm == null)
                    comm = new NQLComm(this);

                comm.setcommtimeout();
                break; // end case SETCOMMTIMEOUT

            case 387:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.neuraltimeout();
                break; // end case NEURALTIMEOUT

            // The variable name is taken before reduceExpressions, so the raw token names the
            // target. In float mode the result goes through smartFloatFormat. The same holds for
            // DEC and MUL below.
            case 388: {
                String sName = sItem[1];
                sValue = vars.getVar(sName);
                reduceExpressions();
                if (bMathFloat) {
                    sItem[2] = "" + (toFloat(sValue) + toFloat(sItem[2]));
                    sItem[2] = smartFloatFormat(sItem[2]);
                } else {
                    sItem[2] = "" + (toInt(sValue) + toInt(sItem[2]));
                }
                vars.setVar(sName, sItem[2]);
                break; // end case INC
            }

            case 389: {
                String sName = sItem[1];
                sValue = vars.getVar(sName);
                reduceExpressions();
                if (bMathFloat) {
                    sItem[2] = "" + (toFloat(sValue) - toFloat(sItem[2]));
                    sItem[2] = smartFloatFormat(sItem[2]);
                } else {
                    sItem[2] = "" + (toInt(sValue) - toInt(sItem[2]));
                }
                vars.setVar(sName, sItem[2]);
                break; // end case DEC
            }

            case 390: {
                String sName = sItem[1];
                sValue = vars.getVar(sName);
                reduceExpressions();
                if (bMathFloat) {
                    sItem[2] = "" + (toFloat(sValue) * toFloat(sItem[2]));
                    sItem[2] = smartFloatFormat(sItem[2]);
                } else {
                    sItem[2] = "" + (toInt(sValue) * toInt(sItem[2]));
                }
                vars.setVar(sName, sItem[2]);
                break; // end case MUL
            }

            // DIV stores "ERR" for a zero divisor instead of throwing. Integer division truncates
            // toward zero: 7/2 gives 3 and -7/2 gives -3.
            case 391: {
                String sName = sItem[1];
                sValue = vars.getVar(sName);
                reduceExpressions();
                if (bMathFloat) {
                    float fDivisor = toFloat(sItem[2]);
                    if (fDivisor == 0.0)
                        sItem[2] = "ERR";
                    else {
                        sItem[2] = "" + (toFloat(sValue) / toFloat(sItem[2]));
                    }
                } else {
                    int nDivisor = toInt(sItem[2]);
                    if (nDivisor == 0)
                        sItem[2] = "ERR";
                    else {
                        sItem[2] = "" + (toInt(sValue) / toInt(sItem[2]));
                    }
                }
                vars.setVar(sName, sItem[2]);
                break; // end case DIV
            }

            case 392: {
                String sName = sItem[1];
                sValue = vars.getVar(sName);
                reduceExpressions();
                vars.setVar(sName, (sValue + sItem[2]));
                break; // end case APPEND
            }

            case 393:
                if (match == null)
                    match = new NQLMatch(this);

                match.matchcharacters();
                break; // end case MATCHCHARACTERS

            // The argument must be an integer string, because Integer.valueOf throws otherwise.
            // Any non-zero value turns tag equivalence on.
            case 394:
                reduceExpressions();
                bTagEquivalence = (Integer.valueOf(argumentValue(1)).intValue() != 0);
                break;

            case 395:
                if (xml == null)
                    xml = new NQLXML(this);

                xml.nodebyxpath();
                break; // end case NODEBYXPATH

            case 396:
                if (content == null)
                    content = new NQLContent(this);

                content.openContentServer();
                break; // end case OPENCONTENTSERVER

            case 397:
                if (content == null)
                    content = new NQLContent(this);

                content.getContent();
                break; // end case GETCONTENT

            case 398:
                if (content == null)
                    content = new NQLContent(this);

                content.closeContentServer();
                break; // end case CLOSECONTENTSERVER

            case 399:
                if (content == null)
                    content = new NQLContent(this);

                content.firstContentEntry();
                break; // end case FIRSTCONTENTENTRY

            case 400:
                if (content == null)
                    content = new NQLContent(this);

                content.nextContentEntry();
                break; // end case NEXTCONTENTENTRY

            case 401:
                if (regexp == null)
                    regexp = new NQLRegExp(this);

                regexp.matchregexp();
                break; // end case MATCHREGEXP

            case 402:
                if (bayes == null)
                    bayes = new NQLBayes(this);

                bayes.bayes();
                break;

            case 403:
                if (bayes == null)
                    bayes = new NQLBayes(this);

                bayes.probability();
                break;

            case 404:
                if (bayes == null)
                    bayes = new NQLBayes(this);

                bayes.infer();
                break;

            // This sets a JVM-wide system property, seen by every NQL instance and thread in the
            // process.
            case 405: {
                removeListSeparators();

                String sProperty = sItem[1];
                String sVal = sItem[2];

                System.getProperties().put(sProperty, sVal);
                break;
            }

            case 406:
                if (html == null)
                    html = new NQLHTML(this);

                html.firsttable();
                break; // end case FIRSTTABLE

            case 407:
                if (html == null)
                    html = new NQLHTML(this);

                html.nexttable();
                break; // end case NEXTTABLE

            case 408:
                if (html == null)
                    html = new NQLHTML(this);

                html.findcell();
                break; // end case FINDCELL

            case 409:
                if (html == null)
                    html = new NQLHTML(this);

                html.getcell();
                break; // end case GETCELL

            case 410:
                if (html == null)
                    html = new NQLHTML(this);

                html.getrow();
                break; // end case GETROW

            case 411:
                if (html == null)
                    html = new NQLHTML(this);

                html.settable();
                break; // end case SETTABLE

            case 412:
                if (html == null)
                    html = new NQLHTML(this);

                html.changetablepos();
                break; // end case CHANGETABLEPOS

            case 413:
                if (html == null)
                    html = new NQLHTML(this);

                html.firstrow();
                break; // end case FIRSTROW

            case 414:
                if (html == null)
                    html = new NQLHTML(this);

                html.nextrow();
                break; // end case NEXTROW

            case 415:
                if (html == null)
                    html = new NQLHTML(this);

                html.findnextcell();
                break; // end case FINDNEXTCELL

            case 416:
                if (html == null)
                    html = new NQLHTML(this);

                html.getcelltext();
                break; // end case GETCELLTEXT

            case 417:
                if (html == null)
                    html = new NQLHTML(this);

                html.getcol();
                break; // end case GETCOL

            case 418:
                if (html == null)
                    html = new NQLHTML(this);

                html.setrow();
                break; // end case SETROW

            case 419:
                if (html == null)
                    html = new NQLHTML(this);

                html.settablepos();
                break; // end case SETTABLEPOS

            case 420:
                if (html == null)
                    html = new NQLHTML(this);

                html.firstcol();
                break; // end case FIRSTCOL

            case 421:
                if (html == null)
                    html = new NQLHTML(this);

                html.nextcol();
                break; // end case NEXTCOL

            case 422:
                if (html == null)
                    html = new NQLHTML(this);

                html.setcol();
                break; // end case SETCOL

            case 423:
                if (html == null)
                    html = new NQLHTML(this);

                html.firstcell();
                break; // end case FIRSTCELL

            case 424:
                if (html == null)
                    html = new NQLHTML(this);

                html.nextcell();
                break; // end case NEXTCELL

            case 425:
                if (html == null)
                    html = new NQLHTML(this);

                html.gettablecount();
                break; // end case GETTABLECOUNT

            case 426:
                if (html == null)
                    html = new NQLHTML(this);

                html.gettabledata();
                break; // end case GETTABLEDATA

            // With an argument, the page is fetched first and parsed only if the fetch succeeded.
            // With none, the data already present is parsed.
            case 427:
                reduceExpressions();

                if (html == null)
                    html = new NQLHTML(this);

                if (nItems > 1) {
                    if (web == null)
                        web = new NQLWeb(this);

                    web.get();

                    if (!bFailed)
                        html.openhtml();
                } else
                    html.openhtml();
                break; // end case OPENHTML

            case 428:
                if (html == null)
                    html = new NQLHTML(this);

                html.closehtml();
                break; // end case CLOSEHTML

            case 429:
                if (html == null)
                    html = new NQLHTML(this);

                html.findcellbytype();
                break; // end case FINDCELLBYTYPE

            case 430:
                if (html == null)
                    html = new NQLHTML(this);

                html.findnextcellbytype();
                break; // end case FINDNEXTCELLBYTYPE

            case 431:
                if (web == null)
                    web = new NQLWeb(this);

                web.webidentity();
                break; // end case WEBIDENTITY


            case 500:
                if (mail == null)
                    mail = new NQLMail(this);
                mail.deletemessage();
                break; // end case DELETEMESSAGE

            case 501:
                if (mail == null)
                    mail = new NQLMail(this);
                mail.markmessage();
                break; // end case MARKMESSAGE

            // Verb numbers above 1000 belong to extension classes. The first class and verb
            // position (i, j) in search order with (i + 1) * (j + 1) equal to the number minus
            // 1000 is taken. Later pairs with the same product are never reached.
            default:
                if (nItemIndex[0] > 1000) {
                    //
                    // extension verbs are numbered above 1000
                    //

                    int nVerbIndex = nItemIndex[0] - 1000;

                    int nClassCount = vExtClasses.size();
                    boolean bFoundVerb = false;
                    String sVerb = new String();
                    int i, j, k;

                    //
                    // loop through all the extension classes to look for one
                    // with the appropriate verb.
                    //

                    for (i = 0; (i < nClassCount) && (!bFoundVerb); i++) {
                        ExtensionClass extClass = (ExtensionClass) vExtClasses.elementAt(i);
                        int nVerbCount = extClass.vVerbs.size();

                        for (j = 0; (j < nVerbCount) && (!bFoundVerb); j++) {
                            if (((i + 1) * (j + 1)) == nVerbIndex) {
                                bFoundVerb = true;

                                //
                                // build the parameter array for the extension
                                //
                                String[] sParams = new String[nParams];
                                for (k = 0; k < nParams; k++)
                                    sParams[k] = argumentValue(k + 1);

                                //
                                // hand the extension a copy of the stack, so it
                                // can't damage the real one
                                //
                                Stack copyofstack = new Stack(stack);

                                Class cparams[] = new Class[]{sParams.getClass(), copyofstack.getClass()};
                                Object oparams[] = new Object[]{sParams, copyofstack};


                                try {
                                    //
                                    // look up and call the verb's method
                                    //
                                    Verb verb = (Verb) extClass.vVerbs.elementAt(j);
                                    sVerb = verb.getVerb();

                                    // getDeclaredMethod only finds a method declared on the
                                    // extension class itself, not an inherited one. The method
                                    // must take (String[], Stack) and return a Boolean.
                                    Method m = extClass.cClass.getDeclaredMethod(sVerb, cparams);
                                    Boolean boolSuccess = (Boolean) m.invoke(extClass.oClass, oparams);
                                    bFailed = (!boolSuccess.booleanValue());

                                    // 
                                    // take over the stack the extension worked on
                                    //

                                    stack = new NQLStack(stack.nql, copyofstack);
                                }
                                catch (NoSuchMethodException e) {
                                    reportError("Runtime error - Could not find the method " + sVerb + ".");
                                }
                                catch (InvocationTargetException e) {
                                    reportError("Runtime error - " + sVerb);
                                }
                                catch (IllegalAccessException e) {
                                    reportError("Runtime error - " + sVerb);
                                }
                            }
                        }
                    }
                } else
                    reportStatementError("Runtime error - unrecognized verb " + sItem[0]);
                break; // end case default:
        } // end switch nItemIndex
    } // end executeStatement();

}
