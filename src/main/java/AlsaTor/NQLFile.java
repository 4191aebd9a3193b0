package AlsaTor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Manages up to MAX_FILE_SESSIONS open files as parallel arrays indexed by session slot. nSessions
 * counts the slots in use (0..nSessions-1), nCurrSess is the 1-based current session, and
 * nSessIndex is the 0-based slot chosen by the last command.
 */
public class NQLFile {

    // Local objects
    private final int MAX_FILE_SESSIONS = 10;
    private final int MAX_RECORDS = 10;
    NQL nql;
    /**
     * Slot i of each array below describes the same session.
     */
    private RandomAccessFile[] file = new RandomAccessFile[MAX_FILE_SESSIONS];
    private String[] sSessionID = new String[MAX_FILE_SESSIONS];
    private int nSessions;
    private int nSessIndex;
    private int nCurrSess;
    private boolean bDefFileOpen;
    private boolean[] bIsopen = new boolean[MAX_FILE_SESSIONS];
    private long[] lFilePos = new long[MAX_FILE_SESSIONS];
    private long[] lFileLength = new long[MAX_FILE_SESSIONS];
    private String[] sRecordID = new String[MAX_RECORDS];
    private String[] sRecordVars = new String[MAX_RECORDS];
    private int[] nRecVarCount = new int[MAX_RECORDS];
    private int nCurrRecord;
    private int nRecords;
    private String sCurrDir = "";
    private boolean bWindows = false;

    private int nLastUnique = 0;

    public NQLFile(NQL nqlobj) {

        nql = nqlobj;
        nSessions = 0;
        nCurrSess = 0;
        nSessIndex = 0;
        nRecords = 0;
        nCurrRecord = -1;
        bDefFileOpen = false;

        for (int f = 0; f < MAX_FILE_SESSIONS; f++) {
            sSessionID[f] = "";
            lFileLength[f] = 0;
            lFilePos[f] = 0;
            bIsopen[f] = false;
        }
        for (int r = 0; r < MAX_RECORDS; r++) {
            sRecordID[r] = "";
            sRecordVars[r] = "";
        }

        // Set current directory
        sCurrDir = System.getProperty("user.dir");
        // The trailing separator lets names be appended directly. "/home/u" becomes "/home/u/".
        if (sCurrDir.endsWith(File.separator) == false) {
            sCurrDir += File.separator;
        }

        // Test OS for Windows
        String sSys = System.getProperty("os.name");
        sSys = sSys.toLowerCase();
        // The check is a substring match on the lower-cased os.name. "Windows 10" gives "windows
        // 10", which contains "win".
        if (sSys.indexOf("win") != -1) {
            bWindows = true;
        }

    }

    // NQLFile main methods
    public void open() {

        nql.reduceExpressions();

        boolean bCont = true;
        String sFile = "";

        // See if no session specified on command
        String sThisSess = nql.sItem[1];

        // Handle standard and new session parameters cases
        if (nql.nParams > 2) {
            nql.reportError("Syntax error - too many arguments.");
            return;
        }

        // Check for max session count
        if (nSessions == MAX_FILE_SESSIONS) {
            nql.reportError("Cannot open file - maximum number of file sessions are open.");
            return;
        }

        // See if a file was not specified on the OPEN line
        switch (nql.nParams) {
            // No arguments: the filename is popped from the stack, and the session ID is the new
            // session count as text, for example "3" for the third session.
            case 0:
                // If default file already open, error
                if (bDefFileOpen) {
                    nql.reportError("Unable to open another file without a session ID specifier");
                    nql.bFailed = true;
                    bCont = false;
                }
                if (bCont) {
                    // Get filename from the stack
                    sFile = nql.stack.popString();
                    // Check for empty stack
                    if (sFile.length() == 0) {
                        nql.reportError("Unable to OPEN - no file name specified on the stack");
                        bCont = false;
                        // This break skips the increment, so the early return below leaves
                        // nSessions unchanged and no rollback is needed.
                        break;
                    }
                    // Bump up the session count
                    nSessions++;
                    nSessIndex = nSessions - 1;
                    // Create new ID, set the full filename
                    sSessionID[nSessIndex] = nSessions + "";
                }
                break;

            // One argument: item 1 is the filename, and the ID is the new session count as text.
            case 1:
                // If default file already open, error
                if (bDefFileOpen) {
                    nql.reportError("Unable to open another file without a session ID specifier");
                    nql.bFailed = true;
                    bCont = false;
                }
                if (bCont) {
                    // Copy filename, up session count
                    sFile = sThisSess;
                    // Bump up the session count
                    nSessions++;
                    nSessIndex = nSessions - 1;
                    // Create new ID, set the full filename
                    sSessionID[nSessIndex] = nSessions + "";
                }
                break;

            // Two arguments: item 1 is the session ID and item 2 is the filename.
            case 2:
                // Bump up the session count
                nSessions++;
                nSessIndex = nSessions - 1;
                // Set the session ID
                sSessionID[nSessIndex] = sThisSess;
                // Get filename
                sFile = nql.sItem[2];
                break;
        }

        if (bCont == false) {
            return;
        }

        // The session count was already raised, so nSessIndex is the new slot. The maximum check
        // above keeps it below MAX_FILE_SESSIONS.
        try {
            // Try to open the file

            NQLStdFile fileFind = new NQLStdFile(sFile);

            if (fileFind.exists()) {
                file[nSessIndex] = new RandomAccessFile(fileFind.getFileObj(), "rw");
            } else {
                fileFind.createNewFile();
                file[nSessIndex] = new RandomAccessFile(fileFind.getFileObj(), "rw");
            }

            lFileLength[nSessIndex] = file[nSessIndex].length();
            bIsopen[nSessIndex] = true;
            nql.bFailed = false;

        } catch (IOException e) {
            String sMsg = e.getMessage();
            nql.reportError("Unable to OPEN - an exception occurred\n" + sMsg);
            nql.bFailed = true;
            bCont = false;
        }

        // On success the new session becomes current. nSessions equals its slot + 1.
        if (bCont) {
            nCurrSess = nSessions;
        } else {
            // Reset the session info
            lFileLength[nSessIndex] = 0;
            bIsopen[nSessIndex] = false;
            sSessionID[nSessIndex] = "";
            // Undoes the increment made in the switch, so a failed open leaves no slot in use.
            nSessions--;
        }

    }

    public void close() {

        bVarList = false;
        int i = 0;

        if (nql.nParams > 1) {
            nql.reportError("Syntax error - too many arguments.");
            return;
        }

        if (nql.nParams > 0) {
            // Item type 5: session ID
            if (nql.nItemType[1] == 5) {
                if (setindex(nql.sItem[1]) == false) {
                    nql.reportError("Unable to CLOSE - session ID not found");
                    return;
                }
                // The named session becomes current before it is closed, so the decrement below
                // moves the current session relative to it.
                nCurrSess = nSessIndex + 1;
            }
        } else {
            // Without arguments, the current session is closed. nCurrSess of 0 is clamped to slot
            // 0.
            nSessIndex = nCurrSess - 1;
            if (nSessIndex < 0) {
                nSessIndex = 0;
            }
        }

        boolean bCont = true;

        // Closing a session that is not open changes nothing and reports no error.
        if (bIsopen[nSessIndex]) {

            try {

                file[nSessIndex].close();

            } catch (IOException e) {
                String sMsg = e.getMessage();
                nql.reportError("Unable to CLOSE [" + sSessionID[nSessIndex] + "] - an exception occurred\n" + sMsg);
                bCont = false;
            }

        } else {
            bCont = false;
        }

        if (bCont) {
            nSessions--;
            if (nSessions != 0) {
                // The slots above the closed one move down one place in file, ID, open flag, position
                // and length. With three sessions, closing slot 0 moves slots 1 and 2 to 0 and 1,
                // and clears slot 2.
                for (i = nSessIndex; i < nSessions; i++) {
                    file[i] = file[i + 1];
                    bIsopen[i] = bIsopen[i + 1];
                    lFilePos[i] = lFilePos[i + 1];
                    lFileLength[i] = lFileLength[i + 1];
                    sSessionID[i] = sSessionID[i + 1];
                }
                file[i] = null;
                bIsopen[i] = false;
                lFilePos[i] = 0;
                lFileLength[i] = 0;
                sSessionID[i] = "";
            }  // Closed all sessions
            else {
                // Closing the last session resets slot 0 so the next OPEN starts from a clean
                // slot.
                nSessIndex = 0;
                bIsopen[nSessIndex] = false;
                lFilePos[nSessIndex] = 0;
                lFileLength[nSessIndex] = 0;
                sSessionID[nSessIndex] = "";
            }
            // nCurrSess is 1-based; after this it points one slot lower, and 0 means no current
            // session.
            nCurrSess--;
        }

    }
    /**
     * Set once READ has filled a variable list. At end of file, the first target variable is then
     * set to "". CLOSE resets it.
     */
    private boolean bVarList = false;

    public void read() {

        boolean bIsSess = false;
        int nItemStart = 0;

        // When the first item is not a session ID, nSessIndex keeps the slot chosen by the
        // previous command.
        if (nql.nParams > 0) {
            // Item type 5: session ID
            if (nql.nItemType[1] == 5) {
                if (setindex(nql.sItem[1]) == false) {
                    nql.reportError("Unable to READ - session ID not found");
                    return;
                }
                nItemStart = 1;
                nCurrSess = nSessIndex + 1;
            }
        } else {
            nSessIndex = nCurrSess - 1;
        }

        // If file is not open, exit
        if ((nSessIndex < 0) || (bIsopen[nSessIndex] == false)) {
            nql.reportError("Unable to READ - file is not open.");
            nql.bFailed = true;
            return;
        }

        // Local vars
        String sLine = new String();
        String sName = new String();

        // Remove list separators
        nql.removeListSeparators();

        // If reading past EOF, exit
        if (lFilePos[nSessIndex] < lFileLength[nSessIndex]) {
            // Only reached while the saved position is below the length recorded when the session
            // was opened.
            try {

                // Read a line to the stack?
                if (nql.nParams == nItemStart) {
                    // With no target items, one line is read and pushed onto the stack.
                    sLine = file[nSessIndex].readLine();
                    nql.stack.pushString(sLine);
                } // Read line elements to variables or to a record definition?
                else {
                    // Try to read to variable
                    if (nql.sItem[nItemStart + 1].charAt(0) != '#') {
                        // A target not starting with '#' is a list of variables, one line per
                        // variable. A target starting with '#' is a record ID.
                        bVarList = true;
                        nql.vars.beginAutoDeclare(); // To allow for non-defined vars
                        for (int i = nItemStart + 1; i <= nql.nParams; i++) {
                            // Item type 1: variable
                            if (nql.nItemType[i] != 1) {
                                nql.reportError("Incomplete statement - variable name expected.");
                                nql.bFailed = true;
                                return;
                            }
                            // Get the line, set the var
                            sLine = file[nSessIndex].readLine();
                            // Each variable consumes one line, in the order the variables are
                            // listed; past the end of the file a variable gets "".
                            sName = nql.sItem[i];
                            nql.vars.setVar(sName, sLine == null ? "" : sLine);
                        }
                        nql.vars.endAutoDeclare();
                    } // Read to a record definition
                    else {
                        int nIndex = 0;
                        // Check for a valid, defined record--set the index
                        if (nql.setrecindex(nql.sItem[nItemStart + 1]) == false) {
                            nql.reportError("Unable to READ to record - record ID not found.");
                            nql.bFailed = true;
                            return;
                        }
                        nIndex = nql.nCurrRecord;
                        // Get the record end delimiters
                        String sRD = nql.sRecordDelimiter;
                        String sQD = nql.sQuoteDelimiter;
                        // Read the record data
                        int nByte = 0;
                        int nPos = 0;
                        boolean bFound = false;
                        boolean bInQDField = false;
                        // The record is read one byte at a time, each byte cast to a char. When
                        // read() returns -1 at end of file, (char)-1 is appended, the loop ends,
                        // and bFound stays false.
                        while ((bFound == false) && (nByte > -1)) {
                            nByte = file[nSessIndex].read();
                            sLine += (char) nByte;
                            // Toggle bInQF when we hit a quote delimiter
                            if ((sQD.length() != 0) && (sLine.endsWith(sQD) == true)) {
                                bInQDField = !bInQDField;
                            }
                            // Only look for RD not within a quote delimited field
                            if ((bInQDField == false) && (sLine.endsWith(sRD) == true)) {
                                bFound = true;
                                // The record delimiter is cut off at the end of the accumulated
                                // text.
                                nPos = sLine.length() - sRD.length();
                                sLine = sLine.substring(0, nPos); // remove RD
                            }
                        }
                        // If RD not found before EOF, error
                        if (bFound == false) {
                            // The record delimiter was never seen, so no variables are set for
                            // this record.
                            nql.reportError("Unable to read record - EOF before read completion");
                            nql.bFailed = true;
                            return;
                        }
                        // Load the variables
                        if (loadRecord(sLine, nIndex) == false) {
                            nql.reportError("Unable to load record data - field delimiter error");
                            nql.bFailed = true;
                            return;
                        }
                    }
                }

                // Update file vars
                lFilePos[nSessIndex] = file[nSessIndex].getFilePointer();

                // Completed--success
                nql.bFailed = false;

            } catch (IOException e) {
                String sMsg = e.getMessage();
                nql.reportError("Unable to READ - an exception occurred\n" + sMsg);
                nql.bFailed = true;
            }
        } else {
            // At end of file only bFailed is set; nothing is pushed onto the stack.
            nql.bFailed = true;
            // Only the first listed variable is cleared, and only if a variable-list READ has run
            // since the last CLOSE.
            if (bVarList == true) {
                sName = nql.sItem[nItemStart + 1];
                nql.vars.setVar(sName, "");
            }
        }

    }

    /**
     * Splits one record's text into fields and assigns them in order to the record's
     * comma-separated variable names. Returns true only when every variable received a field.
     */
    private boolean loadRecord(String sData, int nRecIndex) {

        String sVars = nql.sRecordVars[nRecIndex];
        int nVars = nql.nRecVarCount[nRecIndex];

        // Append comma on the vars string
        sVars += ',';

        // A comma is appended to the variable names and a field delimiter to the data, so the last
        // name and the last field end the same way as the others. With vars "a,b" and data "x,y",
        // these become "a,b," and "x,y,".
        String sFD = nql.sFieldDelimiter;
        String sQD = nql.sQuoteDelimiter;

        String sTemp = "";
        String sVar = "";

        // Append field delimiter for easy split
        sData += sFD;

        int nCnt = 0;
        boolean bRet = false;
        boolean bQuoted = false;
        boolean bFound = false;
        long nLen = sData.length();
        int nPos = 0;
        int nCharAt = 0;

        for (int i = 0; i < nVars; i++) {
            nCharAt = 0;
            // Get a var's data
            while (bFound == false) {
                // Get a character
                char c = sData.charAt(nCharAt);

                // Append the character to the temp string
                sTemp += c;
                // Is temp string a quote delimited field?
                if ((sQD != "") && (sTemp.startsWith(sQD) == true)) {
                    // A quoted field is captured up to the closing QD, then both QDs are stripped
                    // and the field delimiter after it is appended. "\"a,b\"," becomes
                    // "a,b,", and the lastIndexOf(sFD) below then leaves "a,b".
                    nCharAt++;
                    c = sData.charAt(nCharAt);
                    sTemp += c;
                    // Capture up to the next QD
                    while ((sTemp.endsWith(sQD) == false) && (nCharAt < sData.length())) {
                        nCharAt++;
                        c = sData.charAt(nCharAt);
                        sTemp += c;
                    }
                    // Capture the field delimiter
                    sTemp = removeQD(sTemp, sQD);
                    sTemp += sData.substring(nCharAt + 1, nCharAt + 1 + sFD.length());
                    bQuoted = true;
                    bFound = true;
                } // temp is a non-QD field
                else if (sTemp.endsWith(sFD) == true) {
                    bFound = true;
                } else {
                    nCharAt++;
                }
            }

            // Remove variable from vars and set
            nPos = sVars.indexOf(',');
            // Takes the next variable name off the front of the list, up to its comma.
            sVar = sVars.substring(0, nPos);
            sVars = sVars.substring(nPos + 1);

            // Remove data and quote delimiters
            // Find the field delimiter
            nPos = sTemp.lastIndexOf(sFD);
            // Remove the field delimiter
            sTemp = sTemp.substring(0, nPos);
            if (bQuoted == true) {
                // Remove from the data string, BY DELIMITER LENGTHS
                sData = sData.substring((sQD.length() + sTemp.length() + sQD.length()) + sFD.length());
                bQuoted = false;
            } else {
                // Remove from the data string, BY DELIMITER LENGTHS
                sData = sData.substring(sTemp.length() + sFD.length());
            }

            // Set the variable
            nql.vars.setVar(sVar, sTemp);
            sTemp = "";
            nCnt++;
            nCharAt = 0;
            bFound = false;

            // When the data runs out before every variable has a field, setting i ends the loop.
            // nCnt then stays below nVars, so the load is reported as failed.
            if (sData.length() == 0) {
                i = nVars;
            }
        }

        // Check for error in var load to record
        if (nCnt != nVars) {
            bRet = false;
        } else {
            bRet = true;
        }

        // Return for success
        return bRet;

    }

    /**
     * Writes the listed literals and variable values back to back with no line terminator, or one
     * record built by buildRecord when the target starts with '#'.
     */
    public void write() {

        boolean bIsSess = false;
        int nItemStart = 0;

        if (nql.nParams > 0) {
            // Item type 5: session ID
            if (nql.nItemType[1] == 5) {
                if (setindex(nql.sItem[1]) == false) {
                    nql.reportError("Unable to WRITE - session ID not found");
                    return;
                }
                nItemStart = 1;
                nCurrSess = nSessIndex + 1;
            }
        } else {
            nSessIndex = nCurrSess - 1;
        }

        // If file is not open, exit
        if ((nSessIndex < 0) || (bIsopen[nSessIndex] == false)) {
            nql.reportError("Unable to WRITE - file is not open.");
            nql.bFailed = true;
            return;
        }

        // Expressions are reduced only after the session is resolved and checked to be open.
        nql.reduceExpressions();

        if ((nql.nParams - nItemStart) < 1) {
            nql.reportError("Incomplete statement - argument missing.");
            return;
        }

        // Write the data
        String sVal = "";
        int nLen = 0;
        int c = 0;
        int i = 0;
        try {
            // Are we writing a list of items or a record?
            if (nql.sItem[nItemStart + 1].charAt(0) != '#') {
                // If a list of items (variables or literals) write all to line without CR LF
                for (i = nItemStart + 1; i <= nql.nParams; i++) {
                    // Type is literal (2)
                    if (nql.nItemType[i] == 2) {
                        sVal += nql.sItem[i];
                    } // Type is variable (1)
                    else if (nql.nItemType[i] == 1) {
                        String sVar = nql.sItem[i];
                        sVal += nql.vars.getVar(sVar);
                    } // Otherwise error
                    else {
                        nql.reportError("Unable to WRITE - parameter not defined.");
                        nql.bFailed = true;
                        return;
                    }
                }
            } // Writing a record
            else {
                int nIndex = 0;
                // Check for a valid, defined record--set the index
                if (nql.setrecindex(nql.sItem[nItemStart + 1]) == false) {
                    nql.reportError("Unable to WRITE record - record ID not found.");
                    nql.bFailed = true;
                    return;
                }
                nIndex = nql.nCurrRecord;
                // Build the record
                sVal = buildRecord(nIndex);
                if (sVal == "") {
                    nql.reportError("Unable to WRITE record - field data error.");
                    nql.bFailed = true;
                    return;
                }
            }
            // Write the value
            nLen = sVal.length();
            // RandomAccessFile.write(int) stores the low eight bits of each char, one byte per
            // character.
            for (c = 0; c < nLen; c++) {
                file[nSessIndex].write(sVal.charAt(c));
            }
            // Completed--success
            nql.bFailed = false;
        } catch (IOException e) {
            String sMsg = e.getMessage();
            nql.reportError("Unable to WRITE - an exception occurred\n" + sMsg);
            nql.bFailed = true;
        }

    }

    /**
     * Joins the record's variable values with the field delimiter, drops the final delimiter and
     * appends the record delimiter. With vars "a,b", a="x", b="y,z", FD ",", QD "\"" and RD "\n",
     * the result is "x,\"y,z\"\n".
     */
    private String buildRecord(int nRecIndex) {

        String sData = "";
        String sVars = nql.sRecordVars[nRecIndex];

        // Append comma on the vars string
        sVars += ',';

        String sFD = nql.sFieldDelimiter;
        String sQD = nql.sQuoteDelimiter;
        String sRD = nql.sRecordDelimiter;

        String sTemp = "";
        String sVar = "";

        int nCnt = 0;
        int nPos = 0;
        int nCharAt = 0;

        nPos = sVars.indexOf(',');

        while (nPos != -1) {
            // Get a variable
            sVar = sVars.substring(0, nPos);
            sVars = sVars.substring(nPos + 1);

            // Get the variable's data
            sTemp = nql.vars.getVar(sVar);

            // Check var data for field delimiter(s)
            if ((sTemp.indexOf(sFD) != -1) || (sTemp.indexOf(sRD) != -1)) {
                // A value holding a field or record delimiter is wrapped in quote delimiters, so a
                // READ into the same record keeps it as one field.
                sTemp = sQD + sTemp + sQD;
            }

            // Append the field delimiter
            sTemp = sTemp + sFD;

            // Append to field data
            sData += sTemp;

            // Find the next variable
            nPos = sVars.indexOf(',');
            nCnt++;
        }

        // When the number of names parsed differs from the declared count, the record comes back
        // as "", which write() reports as a field data error.
        if (nCnt != nql.nRecVarCount[nRecIndex]) {
            sData = ""; // Note: a single FD wouldn't necessarily signify error because of a null record possibility
        } else {
            // Every field was appended with sFD, so the last occurrence is the trailing one, and
            // only that one is removed.
            nPos = sData.lastIndexOf(sFD);
            if (nPos != -1) // Final fd
            {
                sData = sData.substring(0, nPos);
            }
            // Append record delimiter
            sData = sData + sRD;
        }

        return sData;

    }

    /**
     * Reads a whole file in 1024-byte blocks and pushes it onto the stack as binary. nTot counts
     * only the bytes actually read.
     */
    public void load() {

        String sFile = "";

        nql.reduceExpressions();

        // Is filename in item parameter?
        sFile = nql.sItem[1];
        // With no parameters, the filename is popped from the stack instead of taken from item 1.
        if (nql.nParams == 0) {
            sFile = nql.stack.popString();
        }

        // Abort if there is no filename specified
        if (sFile.length() == 0) {
            nql.reportError("Unable to LOAD - there is no filename specified.");
            return;
        }

        try {

            // Create the file object
            NQLStdFile fileFind = new NQLStdFile(sFile);

            // See if file exists
            if (fileFind.exists()) {

                // Open the binary file to read
                FileInputStream fileLoad = new FileInputStream(fileFind.getFileObj());

                byte[] bArray = new byte[1024];
                int nBytes = 0;
                int nTot = 0;
                String sData = "";

                // Load the binary into a string
                nBytes = fileLoad.read(bArray);
                while (nBytes != -1) {
                    nTot += nBytes;
                    String sTemp = new String(bArray, 0, nBytes, "ISO-8859-1");
                    sData += sTemp;
                    nBytes = fileLoad.read(bArray);
                }

                // Push binary string onto the stack
                nql.stack.pushBinary(sData.getBytes("ISO-8859-1"), nTot);

                // Close the file
                fileLoad.close();

                // Completed--success
                nql.bFailed = false;

            } else {
                nql.reportError("Unable to LOAD - file not found.");
                nql.bFailed = true;
            }
        } catch (IOException e) {
            String sMsg = e.getMessage();
            nql.reportError("Unable to LOAD - an exception occurred\n" + sMsg);
            nql.bFailed = true;
        }

    }

    /**
     * The stack's type decides the format. Binary content goes through saveBinary, anything else
     * through saveText.
     */
    public void save() {

        String sFile = "";

        nql.reduceExpressions();

        // Is filename in item parameter?
        sFile = nql.sItem[1];

        // Abort if there is no filename specified
        if (sFile.length() == 0) {
            nql.reportError("Unable to SAVE - there is no filename specified.");
            return;
        }

        // Is the stack binary?
        boolean bIsBin = nql.stack.isBinary();
        if (bIsBin == true) {
            saveBinary(sFile);
        } else {
            saveText(sFile);
        }

    }

    /**
     * Session handling is the same as open(), but an existing file is deleted first, so the
     * session starts on an empty file.
     */
    public void create() {

        nql.reduceExpressions();

        boolean bCont = true;
        String sFile = "";

        // See if no session specified on command
        String sThisSess = nql.sItem[1];

        // Handle standard and new session parameters cases
        if (nql.nParams > 2) {
            nql.reportError("Syntax error - too many arguments.");
            return;
        }

        // Check for max session count
        if (nSessions == MAX_FILE_SESSIONS) {
            nql.reportError("Cannot create a new file - maximum number of file sessions are open.");
            return;
        }

        // See if a file was specified on the CREATE line
        switch (nql.nParams) {
            case 0:
                // If default file already open, error
                if (bDefFileOpen) {
                    nql.reportError("Unable to create another file without a session ID specifier");
                    nql.bFailed = true;
                    bCont = false;
                }
                if (bCont) {
                    // Get filename from the stack
                    sFile = nql.stack.popString();
                    // Check for empty stack
                    if (sFile.length() == 0) {
                        nql.reportError("Unable to CREATE - no file name specified on the stack");
                        bCont = false;
                        break;
                    }
                    // Up the session count
                    nSessions++;
                    nSessIndex = nSessions - 1;
                    // Create new ID, set the full filename
                    sSessionID[nSessIndex] = nSessions + "";
                }
                break;

            case 1:
                // If default file already open, error
                if (bDefFileOpen) {
                    nql.reportError("Unable to create another file without a session ID specifier");
                    nql.bFailed = true;
                    bCont = false;
                }
                if (bCont) {
                    // Copy filename
                    sFile = sThisSess;
                    // Bump up the session count
                    nSessions++;
                    nSessIndex = nSessions - 1;
                    // Create new ID, set the full filename
                    sSessionID[nSessIndex] = nSessions + "";
                }
                break;

            case 2:
                // Bump up the session count
                nSessions++;
                nSessIndex = nSessions - 1;
                // Set the session ID
                sSessionID[nSessIndex] = sThisSess;
                // Get filename
                sFile = nql.sItem[2];
                break;
        }

        if (bCont == false) {
            return;
        }

        try {
            // Try to create the file
            NQLStdFile fileFind = new NQLStdFile(sFile);

            // Any existing content is lost here; the result of delete() is not checked.
            if (fileFind.exists() == true) {
                fileFind.delete(); // Automatically deleted if existing!!!
            }
            fileFind.createNewFile();
            file[nSessIndex] = new RandomAccessFile(fileFind.getFileObj(), "rw");

            lFileLength[nSessIndex] = file[nSessIndex].length();
            bIsopen[nSessIndex] = true;
            nql.bFailed = false;

        } catch (IOException e) {
            String sMsg = e.getMessage();
            nql.reportError("Unable to CREATE - an exception occurred\n" + sMsg);
            nql.bFailed = true;
            bCont = false;
        }

        if (bCont) {
            nCurrSess = nSessions;
        } else {
            // Reset the session info
            lFileLength[nSessIndex] = 0;
            bIsopen[nSessIndex] = false;
            sSessionID[nSessIndex] = "";
            nSessions--;
        }

    }

    /**
     * Session handling is the same as open(). The file is created if missing, and the pointer is
     * placed at its end.
     */
    public void append() {

        nql.reduceExpressions();

        boolean bCont = true;
        String sFile = "";

        // See if no session specified on command
        String sThisSess = nql.sItem[1];

        // Handle standard and new session parameters cases
        if (nql.nParams > 2) {
            nql.reportError("Syntax error - too many arguments.");
            return;
        }

        // Check for max session count
        if (nSessions == MAX_FILE_SESSIONS) {
            nql.reportError("Cannot apppend to file - maximum number of file sessions are open.");
            return;
        }

        // For standard and new session parameters - adjust the item indexes
        switch (nql.nParams) {
            case 0:
                // If default file already open, error
                if (bDefFileOpen) {
                    nql.reportError("Unable to open another file without a session ID specifier");
                    nql.bFailed = true;
                    bCont = false;
                }
                if (bCont) {
                    // Get filename from the stack
                    sFile = nql.stack.popString();
                    // Check for empty stack
                    if (sFile.length() == 0) {
                        nql.reportError("Unable to APPEND - no file name specified on the stack");
                        bCont = false;
                        break;
                    }
                    // Bump up the session count
                    nSessions++;
                    nSessIndex = nSessions - 1;
                    // Create new ID, set the full filename
                    sSessionID[nSessIndex] = nSessions + "";
                }
                break;

            case 1:
                // If default file already open, error
                if (bDefFileOpen) {
                    nql.reportError("Unable to open another file without a session ID specifier");
                    nql.bFailed = true;
                    bCont = false;
                }
                if (bCont) {
                    // Copy filename
                    sFile = sThisSess;
                    // Bump up the session count
                    nSessions++;
                    nSessIndex = nSessions - 1;
                    // Create new ID, set the full filename
                    sSessionID[nSessIndex] = nSessions + "";
                }
                break;

            case 2:
                // Bump up the session count
                nSessions++;
                nSessIndex = nSessions - 1;
                // Set the session ID
                sSessionID[nSessIndex] = sThisSess;
                // Get filename
                sFile = nql.sItem[2];
                break;
        }

        if (bCont == false) {
            return;
        }

        try {
            // Try to open (or create) the file

            NQLStdFile fileFind = new NQLStdFile(sFile);

            if (fileFind.exists()) {
                file[nSessIndex] = new RandomAccessFile(fileFind.getFileObj(), "rw");
            } else {
                fileFind.createNewFile();
                file[nSessIndex] = new RandomAccessFile(fileFind.getFileObj(), "rw");
            }

            lFileLength[nSessIndex] = file[nSessIndex].length();
            // Set file pointer for an append to a file
            lFilePos[nSessIndex] = lFileLength[nSessIndex];
            // Placing both the pointer and lFilePos at the length means a READ on this session
            // finds no data left until the pointer moves.
            file[nSessIndex].seek(lFilePos[nSessIndex]);

            bIsopen[nSessIndex] = true;
            nql.bFailed = false;

        } catch (IOException e) {
            String sMsg = e.getMessage();
            nql.reportError("Unable to APPEND - an exception occurred\n" + sMsg);
            nql.bFailed = true;
            bCont = false;
        }

        if (bCont) {
            nCurrSess = nSessions;
        } else {
            // Reset the session info
            lFileLength[nSessIndex] = 0;
            bIsopen[nSessIndex] = false;
            sSessionID[nSessIndex] = "";
            nSessions--;
        }

    }

    /**
     * Needs two items: the source name and then the target name. A false result from renameTo is
     * reported as an unknown error.
     */
    public void rename() {

        if (nql.nParams < 2) {
            nql.reportError("Unable to RENAME - parameter missing");
            return;
        }

        nql.reduceExpressions();
        nql.removeListSeparators();

        String sFileFrom = nql.sItem[1];
        String sFileTo = nql.sItem[2];

        if ((sFileFrom.length() == 0) || (sFileTo.length() == 0)) {
            nql.reportError("Unable to RENAME - filename not provided");
            return;
        }

        try {
            NQLStdFile fileFrom = new NQLStdFile(sFileFrom);
            NQLStdFile fileTo = new NQLStdFile(sFileTo);

            if (fileFrom.exists()) {
                if (fileFrom.renameTo(fileTo.getFileObj())) {
                    nql.bFailed = false;
                } else {
                    nql.reportError("Unable to RENAME - unknown error.");
                    nql.bFailed = true;
                }
            } else {
                nql.reportError("Unable to RENAME - file does not exist.");
                nql.bFailed = true;
            }
        } catch (Exception e) {
            nql.reportError("Unable to RENAME - " + sFileFrom + " or " + sFileTo + " - bad filename.");
            nql.bFailed = true;
        }

    }

    /**
     * Copies the source byte for byte into a new file. The destination is checked first, so an
     * existing file is never overwritten.
     */
    public void copy() {

        if (nql.nParams < 2) {
            nql.reportError("Unable to COPY - parameter missing");
            return;
        }

        nql.reduceExpressions();
        nql.removeListSeparators();

        String sFileFrom = nql.sItem[1];
        String sFileTo = nql.sItem[2];

        if ((sFileFrom.length() == 0) || (sFileTo.length() == 0)) {
            nql.reportError("Unable to COPY - filename not provided");
            return;
        }

        try {

            NQLStdFile fileFrom = new NQLStdFile(sFileFrom);
            NQLStdFile fileTo = new NQLStdFile(sFileTo);

            // Abort if output file exists
            if (fileTo.exists()) {
                nql.reportError("Unable to COPY - " + sFileTo + " already exists.");
                nql.bFailed = true;
                return;
            }

            // Abort if source file doesn't exist
            if (fileFrom.exists() == false) {
                nql.reportError("Unable to COPY - " + sFileFrom + " does not exist.");
                nql.bFailed = true;
                return;
            }

            fileTo.createNewFile();

            // Retrieve streams and perform copy
            FileInputStream in = new FileInputStream(fileFrom.getFileObj());
            FileOutputStream out = new FileOutputStream(fileTo.getFileObj());
            byte[] b = new byte[1024];
            int nRead;
            // Only nRead bytes of each block are written, so a partial last block copies exactly.
            while ((nRead = in.read(b)) != -1) {
                out.write(b, 0, nRead);
            }

            // Close the file handles
            in.close();
            out.close();
            nql.bFailed = false;

        } catch (IOException e) {
            String sMsg = e.getMessage();
            nql.reportError("Unable to COPY - an exception occurred\n" + sMsg);
            nql.bFailed = true;
        }

    }

    /**
     * Pushes each named file's size in bytes as decimal text. A missing file is logged to the
     * execution log instead of being reported as an error.
     */
    public void lookup() {

        NQLStdFile fileFind = null;
        String sFile = "";
        String sSize = "";
        long lLength = 0;
        boolean bCont = true;

        nql.reduceExpressions();

        // With a single item, the filename is taken from the stack top via getString.
        if (nql.nItems == 1) {
            // Use top stack item for filename
            sFile = nql.stack.getString();
            try {
                fileFind = new NQLStdFile(sFile);
            } catch (Exception e) {
                nql.reportError("Lookup failed - " + sFile + " - bad filename.");
                nql.bFailed = true;
                return;
            }
            if (fileFind.exists() == true) {
                lLength = fileFind.length();
                sSize = lLength + "";
                nql.stack.pushString(sSize);
                nql.bFailed = false;
                return;
            } // Didn't exist so up the log
            else {
                nql.addToExecutionLog("Lookup failed - file specified does not exist.");
                nql.bFailed = true;
                return;
            }
        }

        // With several names, one size is pushed per existing file. bFailed reflects only the last
        // name.
        for (int i = 1; i < nql.nItems; i++) {

            // Item type 2: literal, 1: variable
            if ((nql.nItemType[i] == 2) || (nql.nItemType[i] == 1)) {
                sFile = nql.argumentValue(i);
            } else {
                nql.reportError("Incomplete statement - variable or literal argument expected.");
                bCont = false;
                // Setting i to nItems stops the loop at the first argument that is neither a
                // literal nor a variable.
                i = nql.nItems;
            }

            if (bCont) {
                try {
                    fileFind = new NQLStdFile(sFile);
                } catch (Exception e) {
                    nql.reportError("Lookup failed - " + sFile + " - bad filename.");
                    nql.bFailed = true;
                    continue;
                }
                if (fileFind.exists() == true) {
                    lLength = fileFind.length();
                    sSize = lLength + "";
                    nql.stack.pushString(sSize);
                    nql.bFailed = false;
                } else // Didn't exist so up the log
                {
                    nql.addToExecutionLog("Lookup failed - file specified does not exist.");
                    nql.bFailed = true;
                }
            }

        }

    }

    public void delete() {

        String sFile = "";

        nql.reduceExpressions();

        sFile = nql.sItem[1];

        // Abort if there is no filename specified
        if (sFile.length() == 0) {
            nql.reportError("Unable to DELETE - there is no filename specified.");
            return;
        }

        try {

            NQLStdFile fileFind = new NQLStdFile(sFile);

            // Perform file delete--but check for existence first
            if (fileFind.exists() == false) {
                nql.reportError("Unable to DELETE - file not found.");
                nql.bFailed = true;
            } else {
                if (fileFind.delete() == false) {
                    nql.reportError("Unable to DELETE - file may be locked or in use.");
                    nql.bFailed = true;
                } else {
                    nql.bFailed = false;
                }
            }

        } catch (Exception e) {
            String sMsg = e.getMessage();
            nql.reportError("Unable to DELETE - an exception occurred\n" + sMsg);
            nql.bFailed = true;
        }

    }

    public void dir() {

        String sFile = "";
        String sFilter = "";
        String sSep = File.separator;
        boolean bForwardSlash = false;

        nql.reduceExpressions();

        try {

            NQLStdFile fileFind;

            if (nql.nParams > 0) {
                // Get the file (item type 1: variable)
                if (nql.nItemType[1] == 1) {
                    sFile = nql.vars.getVar(nql.sItem[1]);
                } else {
                    sFile = nql.sItem[1];
                }

                // Abort if there is no filename specified
                if (sFile.length() == 0) {
                    nql.reportError("Unable to DIR: parameter variable is empty.");
                    return;
                }

                // Find position of last separator
                int nPos = -1;
                // On Windows, '/' is used when present, otherwise '\\'. bForwardSlash keeps '/'
                // for the output paths.
                if (bWindows) {
                    if (sFile.indexOf('/') != -1) {
                        nPos = sFile.lastIndexOf('/');
                        bForwardSlash = true;
                    } else {
                        nPos = sFile.lastIndexOf('\\');
                    }
                } else {
                    nPos = sFile.indexOf(sSep);
                    nPos = sFile.lastIndexOf(sSep);
                }

                // A trailing separator leaves an empty filter, which becomes "*.*". "/tmp/" lists
                // everything in "/tmp/".
                if (nPos >= 0) {
                    sFilter = sFile.substring(nPos + sSep.length());
                    if (sFilter.length() == 0) {
                        sFilter = "*.*";
                    }
                    sFile = sFile.substring(0, nPos);
                } else {
                    // With no separator, the whole argument is the filter, applied to the current
                    // directory.
                    sFilter = sFile;
                    sFile = sCurrDir;
                }

                // Append separator if necessary
                if (bForwardSlash == true && bWindows == true) {
                    if (sFile.endsWith("/") == false) {
                        sFile += "/";
                    }
                } else {
                    if (sFile.endsWith(File.separator) == false) {
                        sFile += File.separator;
                    }
                }

                // Create the file object
                fileFind = new NQLStdFile(sFile);

                // Check for path existence
                if (fileFind.exists() == false) {
                    nql.reportError("Unable to DIR - invalid path: " + sFile);
                    nql.bFailed = true;
                    return;
                }

            } else {
                sFile = System.getProperty("user.dir");
                fileFind = new NQLStdFile(sFile);
                sFilter = "*.*";
            }

            // Abort on path pattern **
            if (sFilter.indexOf("**") >= 0) {
                // A filter containing "**" is rejected before any listing.
                nql.reportError("Syntax error - ** in file name filter is not allowed");
                nql.bFailed = true;
                return;
            }

            String[] sFiles = fileFind.list(new NQLFileNameFilter(sFilter));
            int nLen = sFiles.length;

            // Build the string, separate entries w/ CR
            StringBuffer sStack = new StringBuffer();
            for (int i = 0; i < nLen; i++) {
                sStack.append(sFile);
                if (bForwardSlash == true) {
                    if (sFile.endsWith("/") != true) {
                        sStack.append('/');
                    }
                } else {
                    if (sFile.endsWith(sSep) != true) {
                        sStack.append(sSep);
                    }
                }
                sStack.append(sFiles[i]);
                sStack.append('\n');
            }

            // Push the available directories and files onto the stack
            if (sStack.length() > 0) {
                nql.stack.pushString(sStack.toString());
                nql.bFailed = false;
            } else {
                // An empty listing sets bFailed and pushes nothing.
                nql.bFailed = true;
            }

        } catch (Exception e) {
            nql.reportError("NQLFile.dir - an exception occurred\n" + e.getMessage());
            nql.bFailed = true;
        }

    }

    /**
     * The static form of dir(). It returns "" for a missing path, a "**" filter or any exception,
     * and ends each entry with the platform line separator rather than '\n'.
     */
    public static String dirFunc(String sDir, String sMask) {

        String sFile = "";
        String sFilter = "";
        String sSep = File.separator;
        StringBuffer sReturn = new StringBuffer();

        try {

            NQLStdFile fileFind;

            // Get the filter
            sFilter = sMask;
            if (sFilter.length() == 0) {
                sFilter = "*.*";
            }

            // Get the file
            sFile = sDir;
            fileFind = new NQLStdFile(sFile);

            // Check for path existence
            if (fileFind.exists() == false) {
                return "";
            }

            // Abort on path pattern **
            if (sFilter.indexOf("**") >= 0) {
                return "";
            } // Append separator if necessary
            else if (sFile.endsWith(sSep) == false) {
                sFile += sSep;
            }

            // Get the line separator for the os
            String sLS = System.getProperty("line.separator");

            String[] sFiles = fileFind.list(new NQLFileNameFilter(sFilter));
            int nLen = sFiles.length;

            // Build the string to return
            for (int i = 0; i < nLen; i++) {
                sReturn.append(sFile);
                sReturn.append(sFiles[i]);
                sReturn.append(sLS);
            }

        } catch (Exception e) {
            return "";
        }

        return sReturn.toString();

    }

    /**
     * Returns user.dir with a trailing separator. With no parameters it is pushed onto the stack;
     * with one it is stored in that variable; more parameters fail.
     */
    public void getdir() {

        String sDir = "";

        sDir = System.getProperty("user.dir");
        if (sDir.length() == 0) {
            nql.bFailed = true;
            return;
        }

        // Make sure directory ends with a slash
        String sSep = File.separator;
        if (sDir.endsWith(sSep) == false) {
            sDir += sSep;
        }

        if (nql.nParams == 0) {
            nql.stack.pushString(sDir);
            nql.bFailed = false;
        } else if (nql.nParams == 1) {
            String sVar = nql.sItem[1];
            nql.vars.setVar(sVar, sDir);
            nql.bFailed = false;
        } else {
            nql.bFailed = true;
        }

    }

    /**
     * Changes the current directory after checking that it is a directory. On Windows, either
     * slash counts as a trailing separator.
     */
    public void setdir() {

        String sDir = "";

        nql.reduceExpressions();

        // Get the directory
        if (nql.nParams == 0) {
            sDir = nql.stack.popString();
        } else if (nql.nParams == 1) {
            sDir = nql.sItem[1];
        } else {
            nql.reportError("Unable to SETDIR - empty stack or too many parameters");
            nql.bFailed = true;
            return;
        }

        if (sDir.length() == 0) {
            nql.reportError("Unable to SETDIR - no specified directory name");
            nql.bFailed = true;
            return;
        }

        if (bWindows == true) {
            if (sDir.endsWith("\\") || sDir.endsWith("/")) {
                ;
            } else {
                sDir += File.separator;
            }
        } else {
            if (sDir.endsWith(File.separator)) {
                ;
            } else {
                sDir += File.separator;
            }
        }

        // Check directory existence and validity
        try {
            NQLStdFile fileFind = new NQLStdFile(sDir);
            if (fileFind.isDirectory() == false) {
                nql.reportError("Unable to SETDIR - " + sDir + " is not a valid directory");
                nql.bFailed = true;
                return;
            }
            // getCanonicalPath normally returns no trailing separator, so sCurrDir may lack one
            // here. dir() appends it when it is missing.
            sDir = fileFind.getCanonicalPath();
        } catch (Exception e) {
            nql.reportError("Unable to SETDIR - " + sDir + " - bad directory name");
            nql.bFailed = true;
            return;
        }

        // Both user.dir and sCurrDir are updated, so getdir() and dir() see the new directory.
        System.setProperty("user.dir", sDir);
        sCurrDir = sDir;
        nql.bFailed = false;

    }

    /**
     * Finds the first name prefix + number + ".tmp" that does not exist. The name goes into the
     * variable given as item 1, or onto the stack when no variable is given.
     */
    public void uniquefilename() {

        int nVarIndex = -1;

        // The target variable's index is taken from item 1 before reduceExpressions runs.
        // Auto-declare lets a name that is not yet defined receive an index.
        if (nql.nItems > 1) {
            nql.vars.beginAutoDeclare();
            nVarIndex = nql.vars.getVarIndex(nql.sItem[1]);
            nql.vars.endAutoDeclare();
        }

        nql.reduceExpressions();

        String sPrefix = "";

        if (nql.nParams == 2) {
            sPrefix = nql.sItem[2];
        }

        String sFilename = "";
        // The search starts at the last number found. The file is not created, so the same name is
        // returned again until a file with that name exists. With prefix "job" and 7 found last,
        // the first name tried is "job7.tmp".
        int nStart = nLastUnique;
        int nValue = nStart;
        NQLStdFile fileFind = null;

        // The upper bound is exclusive; 99999999 itself is never tried.
        while (nValue < 99999999) {

            sFilename = sPrefix + nValue + ".tmp";

            try {
                fileFind = new NQLStdFile(sFilename);
            } catch (Exception e) {
                nql.reportError("Unable to find a unique name - " + sFilename + " - bad filename.");
                nql.bFailed = true;
                return;
            }

            if (fileFind.exists() == false) {
                nLastUnique = nValue;
                if (nVarIndex == -1) {
                    nql.stack.pushString(sFilename);
                } else {
                    nql.vars.setVar(nVarIndex, sFilename);
                }
                nql.addToExecutionLog("Found unique filename " + sFilename);
                nql.bFailed = false;
                return;
            } else {
                nValue++;
            }
        }

        nql.reportError("Unable to find a unique name--exhausted 100000000 possibilities");
        nql.bFailed = true;

    }

    public void makedir() {

        // See if the path exists--and if not create it
        String sDir = "";

        nql.reduceExpressions();

        sDir = nql.sItem[1];

        if (sDir.length() <= 0) {
            nql.reportError("Unable to MAKEDIR - parameter missing");
            nql.bFailed = true;
            return;
        }

        try {
            NQLStdFile findFile = new NQLStdFile(sDir);
            if (findFile.mkdir() == false) {
                nql.reportError("Unable to MAKEDIR - invalid path");
                nql.bFailed = true;
            } else {
                nql.bFailed = false;
            }
        } catch (Exception e) {
            nql.reportError("Unable to MAKEDIR - exception occurred - " + e.getMessage());
            nql.bFailed = true;
        }

    }

    /**
     * Deletes a directory only after confirming it is one. A failed delete is reported as an
     * invalid path or a directory that is not empty.
     */
    public void removedir() {

        String sDir = "";

        nql.reduceExpressions();

        sDir = nql.sItem[1];

        if (sDir.length() <= 0) {
            nql.reportError("Unable to REMOVEDIR - parameter missing");
            nql.bFailed = true;
            return;
        }

        try {
            NQLStdFile findFile = new NQLStdFile(sDir);
            if (findFile.isDirectory() == false) {
                nql.reportError("Unable to REMOVEDIR - path specified is not a directory");
                nql.bFailed = true;
            } else if (findFile.delete() == false) {
                nql.reportError("Unable to REMOVEDIR - path invalid or directory not empty");
                nql.bFailed = true;
            } else {
                nql.bFailed = false;
            }
        } catch (Exception e) {
            nql.reportError("Unable to REMOVEDIR - exception occurred - " + e.getMessage());
            nql.bFailed = true;
        }

    }

    // NQLFile local methods
    private boolean setindex(String sID) {

        // The loops below do not break, so when several sessions match, the highest slot wins.
        boolean bFound = false;

        if (sID == "") {
            // Select a file session whose ID has no '#'
            for (int i = 0; i < nSessions; i++) {
                if (sSessionID[i].indexOf('#') == -1) {
                    bFound = true;
                    nSessIndex = i;
                }
            }
            return bFound;
        }

        // Loop through sessions to find chosen session ID index
        for (int i = 0; i < nSessions; i++) {
            if (sID.equals(sSessionID[i])) {
                bFound = true;
                nSessIndex = i;
            }
        }

        return bFound;

    }

    /**
     * Strips the last occurrence of sQD and a leading sQD-length prefix. "\"a,b\"" becomes "a,b".
     */
    private String removeQD(String sField, String sQD) {

        String sTemp = sField;
        // Remove a field last chracter
        int nPos = sTemp.lastIndexOf(sQD);
        sTemp = sTemp.substring(0, nPos);
        // Remove field first character
        sTemp = sTemp.substring(sQD.length());

        return sTemp;

    }

    private void saveBinary(String sFileName) {

        try {

            // File objects
            NQLStdFile fileFind = new NQLStdFile(sFileName);
            FileOutputStream fileBin;
            byte[] bStack = new byte[nql.stack.getSizeBinary()];

            // An existing file is deleted and recreated, so the new content replaces the old
            // content entirely.
            if (fileFind.exists()) {
                fileFind.delete();
                fileFind.createNewFile();
                fileBin = new FileOutputStream(fileFind.getFileObj());
            } else {
                fileFind.createNewFile();
                fileBin = new FileOutputStream(fileFind.getFileObj());
            }

            // Get binary from stack
            bStack = nql.stack.getBinary();

            // Write the binary
            fileBin.write(bStack, 0, nql.stack.getSizeBinary());

            // Close the file
            fileBin.close();

            nql.bFailed = false;

        } catch (IOException e) {
            String sMsg = e.getMessage();
            nql.reportError("Unable to SAVE - an exception occurred\n" + sMsg);
            nql.bFailed = true;
        }

    }

    private void saveText(String sFileName) {

        try {

            // File objects
            NQLStdFile fileFind = new NQLStdFile(sFileName);
            FileWriter fileChar;
            String sStack = nql.stack.getString();

            if (fileFind.exists()) {
                fileFind.delete();
                fileFind.createNewFile();
                // FileWriter encodes the characters with the platform default charset.
                fileChar = new FileWriter(fileFind.getFileObj());
            } else {
                fileFind.createNewFile();
                fileChar = new FileWriter(fileFind.getFileObj());
            }

            // Write the string
            int nLen = sStack.length();
            for (int c = 0; c < nLen; c++) {
                fileChar.write(sStack.charAt(c));
            }

            // Close the file
            fileChar.close();

            nql.bFailed = false;

        } catch (IOException e) {
            String sMsg = e.getMessage();
            nql.reportError("Unable to SAVE - an exception occurred\n" + sMsg);
            nql.bFailed = true;
        }

    }

    /**
     * Shows each used slot as "slot.sessionID", one per line.
     */
    public void dumpfiles() {

        String sLS = System.getProperty("line.separator");
        StringBuffer buff = new StringBuffer();

        for (int f = 0; f < nSessions; f++) {
            buff.append(f);
            buff.append('.');
            buff.append(sSessionID[f]);
            buff.append(sLS);
        }

        nql.show("Open File Sessions Dump", buff.toString());

    }

    /**
     * Closes every open session. The first close failure stops the loop and leaves the later slots
     * as they are.
     */
    public void terminate() {

        boolean bCont = true;

        for (int i = 0; i < nSessions; i++) {
            if (bIsopen[i]) {
                try {
                    file[i].close();
                } catch (IOException e) {
                    bCont = false;
                }
            }
            bIsopen[i] = false;
            lFilePos[i] = 0;
            lFileLength[i] = 0;
            if (!bCont) {
                i = nSessions;
            }
        }

    }

}
