package AlsaTor;

public class NQL {
	private TraceListener traceListener;	// Listener to be notified for debugging
	protected MonitorListener monitorListener;    // Listener to be notified during processing
	
	private String sInput;	// Input data if provided
	private boolean bExecutionLog = false;    // Log what statements executed and in what order?
	private boolean bErrorLog = false;   // Log what errors occurred?
	protected StringBuffer sOutput   = new StringBuffer();  // Captured program output
	private StringBuffer sErrorLog  = new StringBuffer();   // Output error details
	private StringBuffer sExecutionLog = new StringBuffer();   // Output log of statements executed
	// TODO: Parameterize executionLog size
	// Note: error and execution logs are limited to 20000 characters each
	private int nOutputFormat = 0;
	public NQLStack stack = null;
	public Variables vars = null;
	private boolean bIDs = false;
	private int nIDTypes = 0;
	private String[] sIDType;
	private int[] nIDCount;
	private int[] nIDCurrent;
	private String[][] sIDName;
	protected int nRunID = 0;	// Identifies this NQL invocation to the trace and monitor listeners
	public boolean bThread = false;
	public int nActiveThreads = 0;
	public int nThreadStartLoc = 0;
	private int nThreadsSpawned = 0;
	public boolean bMatchIgnoreCase = true; // DIRECTIVE default for string matching
	public boolean bInRecord = false;
	public String sRecordTag = "";
	public String sFieldDelimiter = ",";
	public String sRecordDelimiter = "";
	private int nErrors = 0;
	private int nCompilationErrors = 0;
	protected boolean bCompiling = false;
  private boolean bMathFloat = false; // DIRECTIVE: Arithmetic type: integer or float

	String sValue = "";
	char c;

	long dStartRun;
	boolean bFailed = false;
	int nLoc = 0;	// Token location of current execution point
	int nCurrStatementLoc;
	String sLoc = "";
	long msStartTime = 0;
	String sPadValue = new String();
	// following variables are used to provide a name and line number for source version of program
	int nICline = 0;
	String sIClabel = new String("");

	private int nTimeout = 0;
	protected int nLastControlType;
	private int nLoops;
	int nBlockLevel = 0;
	int[] nBlockType = new int[32];
	private boolean bSkip;
	private boolean bSkipBlock;
	private int nSkipBlockCount;
	private int[] nReturnAddress = new int[32];
	private int nCallStack;
	private boolean bGoto;
	protected boolean bCall;
	private boolean bReturn;

	private boolean bExit = false;
	private boolean bTraceProceed = false;
	private boolean bErrorTrap = false;
	private String sErrorTrap = "";
	private boolean bAbortOnError = false;
	private boolean bIgnoreErrors = false;
	protected String sLabel = "";
	protected int nConditionVar;

	protected boolean bInCondition;

	public int nItems = 0;
	public int nParams = 0;
	public String[] sItem = new String[255];
	public int[] nItemType = new int[255];
	public int[] nItemIndex = new int[255];
	public int nRefs = 0;
	public String[] sRef = new String[255];
	public int[] nRef = new int[255];
	char[] token;
	int nTokens = 0;


	void reportError(String sMsg) {
		if (bErrorLog && sErrorLog.length() < 20000) {
			sErrorLog.append(sMsg);
			sErrorLog.append(System.getProperty("line.separator"));
		}
		addToExecutionLog(sMsg);
		if (bCompiling) {
			nCompilationErrors ++;
		} else {
			if (!bIgnoreErrors) {
				nErrors ++;
			}
		}
	}
	
	void reportStatementError(String sMsg) {
		String sStmt = new String(currStatement());
    if (bCompiling) {
      nCompilationErrors ++;
    } else {
      nErrors ++;
    }
    if (bErrorLog && sErrorLog.length() < 20000) {
      sErrorLog.append(sStmt);
      sErrorLog.append(System.getProperty("line.separator"));
      sErrorLog.append(sMsg);
      sErrorLog.append(System.getProperty("line.separator"));
    }
    addToExecutionLog(sStmt);
    addToExecutionLog(sMsg);
	}

	String currStatement() {
		// TODO: need method to reassemble statement from tokens that tries to approximate original statement text

		String sLine = new String();

		boolean bAssignment = false;

		for (int i = 0; i < nItems; i++) {
			if (!sLine.equals("")) {
				if (!sItem[i].equals(",")) {	// Don't precede commas with blanks
					sLine = sLine + " ";
				}
			}
			if (bAssignment) {
				sLine = sLine + sItem[i] + " " + sItem[i-1];
				bAssignment = false;
				// TODO: need logic for decimal
			} else if (sItem[i].equals("=") && i == 0) {
				bAssignment = true;
			} else {
				sLine = sLine + sItem[i];
			}
		}
		return sLine;
	}

	void addToExecutionLog(String sMsg) {

		if (bExecutionLog && sExecutionLog.length() < 20000) {

			long dNow = System.currentTimeMillis();
			long nElapsed = dNow - dStartRun;
			String sLine = new StringBuffer("0000").append(nElapsed).toString();
			int nLen = sLine.length();
			sLine = sLine.substring(nLen - 4, nLen);
			sExecutionLog.append(sLine );
			sExecutionLog.append("  ");
			sExecutionLog.append(sMsg);
			sExecutionLog.append(System.getProperty("line.separator"));
		}
	}

	void writeStatementTokens() {
		int nLen;
		int nPos;

		if (nItems == 0) return;	// don't create tokens for blank statements (null)
		// number of items in statement
		token[nTokens++] = (char) nItems;
		for (int i = 0;i < nItems;i++) {
			// Item type
			token[nTokens++] = (char) nItemType[i];
			// Item pointer
			token[nTokens++] = (char) nItemIndex[i];
			nLen = sItem[i].length();
			for (nPos = 0;nPos<nLen;nPos++) {
				token[nTokens++] = sItem[i].charAt(nPos);
			}
			token[nTokens++] = '\u0000';
		}
	}

	public int getCurrentID(String sType) {
		initIDs();
		
		int nTypeIndex = -1;
		
		for (int nType = 0; nType < nIDTypes; nType++) {

			if (sIDType[nType].equals(sType))
				return nIDCurrent[nType];
		}
		
		return -1;
	}
	
	public int getID(String sType, String sID, boolean bAutoAdd) {

		initIDs();

		// Validate type ID
		int nTypeIndex = -1;
		for (int nType = 0; nType < nIDTypes; nType++) {

			if (sIDType[nType].equals(sType)) {
				nTypeIndex = nType;
				nType = nIDTypes;
			}
		}
		if (nTypeIndex == -1) {
			/* If type ID not already defined, perform a one-time initialization
			 * of it */
			nTypeIndex = nIDTypes++;
			sIDType[nTypeIndex] = sType;
			nIDCount[nTypeIndex] = 0;
			nIDCurrent[nTypeIndex] = -1;
		}

		if (sID.substring(0,1).equals("#"))  sID = sID.substring(1);

		sID = sID.trim();
		sID = sID.toLowerCase();
		
		for (int nID = 0; nID < nIDCount[nTypeIndex]; nID++) {
			if (sIDName[nTypeIndex][nID].equals(sID))
				return nID;
		}
		if (bAutoAdd) {
			int nIDIndex = nIDCount[nTypeIndex]++;
			if (nIDIndex >= 1000)
				show("Out of Memory Error", "The maximum number of IDs has been exceeded");
			sIDName[nTypeIndex][nIDIndex] = sID;
			nIDCurrent[nTypeIndex] = nIDIndex;
			return nIDIndex;
		} else {
			return -1;
		}
	}
	
	private void initIDs() {
		// Initialize ID type and name storage one time only
		if (!bIDs) {
			nIDTypes = 0;
			sIDType = new String[20];
			nIDCount = new int[20];
			nIDCurrent = new int[20];
			sIDName = new String[20][1000];
			bIDs = true;
		}
	}

  private void executeTokenStream() {
    int i;

    if (bThread) {
      nLoc = nThreadStartLoc;
      nLastControlType = 7;
    } else {
      nLoc = 0;
      nLastControlType = 0;
    }
    sValue = "";
    bFailed = false;
    bCall = false;
    bGoto = false;
    bExit = false;
    bReturn = false;
    nOutputFormat = 0; // DIRECTIVE: Default output format
    vars.bAutoDeclare = true; // DIRECTIVE: Default autodeclare setting
    bMathFloat = false; // DIRECTIVE: Default non-integer arithmetic = integer
    nLoops = 0;
    nBlockLevel = 0;
    bSkipBlock = false;
    nSkipBlockCount = 0;
    nThreadsSpawned = 0;
    nActiveThreads = 0;
    bMatchIgnoreCase = true; // DIRECTIVE: Default string matching case sensitivity
    bInRecord = false;
    sFieldDelimiter = ","; // DIRECTIVE: Default field delimiter = ","
    sRecordDelimiter = ""; // DIRECTIVE: Default record delimiter =
    String sQuoteDelimiter = ""; // DIRECTIVE: Default quote delimiter =
    bTraceProceed = false;
    nTimeout = 0;
    sPadValue = "";
    bErrorTrap = false;
    nConditionVar = -1;
    bInCondition = false;
    sIClabel = "";
    nICline = 0;

    if (!bThread)  vars.clear();

    // Loop across all tokens
    while (!bExit && nLoc < nTokens) {

      nCurrStatementLoc = nLoc;
      nItems = (int) token[nLoc++];   // number of items in this line
      nParams = nItems-1; // possible parameters for this line
      nICline++;
      sLoc = new StringBuffer("").append(nLoc - 1).append("/  ").toString();

      // Process all of this line's items
      for(i=0;i<nItems;i++){
        nItemType[i] = token[nLoc++]; // get item type
        nItemIndex[i] = token[nLoc++]; // get index
        sValue = "";
        // Get next string character by character
        while ((c = token[nLoc++]) != '\u0000') {
          if ( c != 0 ) {
            sValue = new StringBuffer().append(sValue).append(c).toString();
          }
        }
        sItem[i] = sValue;
      }

      //  while skipping a block, skip every statement up to its matching closing brace
      bSkip = false;
      if (bSkipBlock) {
        if (sItem[0].equals("{")) {
          nSkipBlockCount++;
        } else if (sItem[0].equals("}")) {
          nSkipBlockCount--;
          bSkipBlock = !(nSkipBlockCount == 0);
          nLastControlType = nBlockType[nSkipBlockCount];
        }
        bSkip = true;
      }

      // Handle debugging
      if (traceListener != null && !bSkip) {
        for (int r = 0; r < nRefs; r++) {
          if (nRef[r] == nCurrStatementLoc) {
            sIClabel = sRef[r];
            nICline = 0;
            r = nRefs;
          }
        }
      }

      if (traceListener != null && !bSkip && !bTraceProceed) {
        Integer intErrors = new Integer(nErrors);

        String sTrace1 = new String("Location: ");

        String sTrace2 = new String("");

        String sTrace3 = new String("Condition: Success");

        String sTrace4 = new String(new StringBuffer("Errors: ").append(intErrors).toString());

        String sTrace5 = new String(sInput);

        String sTrace6 = new String(sOutput.toString());

        if (sIClabel.equals(""))  // no label set, must be from main
          sTrace1 = new StringBuffer().append(sTrace1).append("<top> + ").append(nICline).toString();
        else
          if (nICline == 0) // must be a line just after a label
            sTrace1 = new StringBuffer().append(sTrace1).append(sIClabel).toString();
          else {// must be at the line after a goto from some other label
            Integer intTemp = new Integer(nICline);
            sTrace1 = new StringBuffer().append(sTrace1).append(sIClabel).append(" + ").append(intTemp).toString();
          }

        // format trace output row
        sTrace2 = sItem[0];
        for ( i = 1; i < nItems; i++) {
          sTrace2 = new StringBuffer().append(sTrace2).append(" ").toString();
          if ( nItemType[i] == 2 ) sTrace2 = new StringBuffer().append(sTrace2).append("\"").toString();
          sTrace2 = new StringBuffer().append(sTrace2).append(sItem[i]).toString();
          if ( nItemType[i] == 2 ) sTrace2 = new StringBuffer().append(sTrace2).append("\"").toString();
        }

        if (bFailed) sTrace3 = "Condition: Failure";

        int nReturnVal = traceListener.doDebugger(nRunID, sTrace1, sTrace2, sTrace3, sTrace4, sTrace5, sTrace6, new Variables(vars), new Stack(stack));

        // Handle Proceed, or Stop debugger return values
        switch (nReturnVal) {
          case 1 : {
            bSkip = true; // Skip one statement execution
            break;}
          case 2 : {
            bTraceProceed = true; // Run on without further tracing
            break;}
          case 3 : {
            bSkip = true; // Skip this statement
            bExit = true; // Exit from script
            break;}
        } // end of switch
      } // end of if trace

      if (!bSkip) {
        try {
          executeStatement();
        }
        catch (Exception e) {
          reportError(new StringBuffer("NQL::executeTokenStream - exception occurred executing statement ").append(currStatement()).toString());
        }
      }

      // Handle timeout monitoring
      if (monitorListener != null || nTimeout != 0) {
        long nElapsedTime = System.currentTimeMillis() - msStartTime;
        nElapsedTime = nElapsedTime / 1000;
        if (nTimeout != 0 && nElapsedTime >= nTimeout) {
          addToExecutionLog("Script stopped - timeout exceeded");
          bExit = true;
        }
        if (monitorListener != null && !monitorListener.doMonitor(nRunID, (int) nElapsedTime)) {
          addToExecutionLog("Script aborted on command of calling program.");
          bExit = true;
        }
      }

      // Process AbortOnError setting
      if (bAbortOnError && nErrors > 0) bExit = true;

      // Process ErrorTrap setting
      if (nErrors > 0 && bErrorTrap) bGoto = true;

      // process a CALL statement from just above
      if (bCall) {
        if (checkCallStack()) {
          // Jump to the called label
          bGoto = true;
          bCall = false;
        } else {
          nLoc = nTokens;
          bFailed = true;
        }
      }

      // Process RETURN statement
      if (bReturn) {
        if (nCallStack >= 0) {
          // return to the saved address & pop the stack
          nCallStack--;
          nLoc = nReturnAddress[nCallStack];
        } else {
          reportError("Return without Call");
        }
        bReturn = false;
      }

      // process a GOTO statement from just above
      if (bGoto) {

        int nIndex = -1;
        // Process ErrorTrap GOTO
        if (bErrorTrap) {
          sLabel = sErrorTrap;
          bErrorTrap = false;
        }

        if (!sLabel.equals(null)) {
        }

        nIndex = indexReference(sLabel);
        if (nIndex == -1){
          reportError(new StringBuffer("Label not found: ").append(sLabel).toString());
        } else {
          nLoc = nRef[nIndex];
        }

        bGoto = false;
      }
    }

    // Before exiting, wait for spawned thread(s) to complete
    if (nActiveThreads > 0) {
      addToExecutionLog("Waiting for spawned threads to complete");
      while (nActiveThreads > 0) {
        try {
          Thread.currentThread();
          Thread.yield();
        }
        catch (Exception e) {}
      }
    }

    // Handle implied end of record processing, if necessary
    if (bInRecord) {
      if (!sRecordTag.equals("")) {
        output(new StringBuffer("</").append(sRecordTag).append(">").toString());
      }
      bInRecord = false;
    }
  }

  /**
   * Replaces the keywords true and false in the current statement with the values 1 and 0.
   */
  public void replaceConstants() {
   // DIRECTIVE: true and false keywords
    for (int i = 0; i < nItems; i++) {
      if (nItemType[i] == 1) {
        String sValue = sItem[i];
        sValue = sValue.toLowerCase();
        if (sValue.equals("true")) {
          sItem[i] = "1"; 
          nItemType[i] = 2;
        }
        if (sValue.equals("false")) {
          sItem[i] = "0";
          nItemType[i] = 2;
        }
      }
    }
  }


  public final int PASS_MULDIV = 0;   //  first parsing pass for multiplication and division
  public final int PASS_ADDSUB = 1;   //  second parsing pass for addition and subtraction
  public final int PASS_STRING = 2;   //  third parsing pass for string functions
  public final int PASS_COND = 3;     //  fourth parsing pass for conditional comparisons
  public final int PASS_BOOL = 4;     //  fifth parsing pass for logical functions
  public final int PASS_FINAL = 5;    //  final parsing pass for result testing
} // end of class
