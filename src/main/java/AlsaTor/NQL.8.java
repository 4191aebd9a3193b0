package AlsaTor;

public class NQL {

	private TraceListener traceListener;		// The object that listens to the trace method
	protected MonitorListener monitorListener;		// The object that listens to the monitor method
	protected NotifyListener notifyListener;		// The object that listens to the notify method
	private ShowListener showListener;			// The object that listens to the show method
	private ConsoleListener consoleListener;	// The object that listens to the console methods
	private String sInput; 						// The input string
	protected StringBuffer sOutput = new StringBuffer();  // The output string
	public NQLStack stack = null;				// The symbol stack of saved symbols
	public Variables vars = null;				// The variables (key/value pairs)
	protected int nRunID = 0;					// ID of the task being run
	public boolean bThread = false;			// If this is running as a thread
	public NQL parent = null;					// The parent thread (thread only)

	private	boolean bMathFloat = false;		// True to use floating point math
	String sValue = "";											// The current value

	String sPadValue = new String();

	//
	// These are the symbol tracking arrays
	//
	public int nItems = 0;						// The number of items in the list
	public int nParams = 0;						// The number of parameter items in the list
	/**
	 * Capacity for 255 items. Every ripple loop in this class reads past nItems, so the arrays
	 * must keep spare slots.
	 */
	public String[] sItem = new String[255];	// The statement items
	public int[] nItemType = new int[255];		// The type of the item
	public int[] nItemIndex = new int[255];		// The item number (within its type)

	void OldReduceExpressions() {
		evaluateVariables();
		int nCur = nItems - 1;
		boolean bResult = false;
		autoConcatenate();
		// Reduces value, operator, value triples from right to left. nCur - 2 never goes below 1,
		// so item 0 is never an operand. Example: kw 3 + 4 makes item 1 "7" and nItems 2.
		while(nCur > 2) {
			if(nItemType[nCur - 1] == 4) {	// operator
				String sValue1 = "";
				String sValue2 = "";
				String sOpr = "";
				boolean bShift = false;
				switch(nItemType[nCur - 2]) {
				case 1:	// identifier
					sValue1 = vars.getVar(sItem[nCur - 2]);
					break;
				case 2:	// literal
					sValue1 = sItem[nCur - 2];
					break;
				case 4:	// operator
					// Operator and ID tag operands contribute an empty value.
					break;
				case 5:	// 5 = ID TAG
					break;
				default:
					reportStatementError("Error - unrecognized data type " + nItemType[nCur - 2] + " (" + sItem[nCur - 2] + ")");
					break;
				}

				sOpr = sItem[nCur - 1];
			
				switch(nItemType[nCur]) {
				case 1:	// identifier
					sValue2 = vars.getVar(sItem[nCur]);
					break;
				case 2:	// literal
					sValue2 = sItem[nCur];
					break;
				case 4:	// operator
					break;
				case 5:	// ID TAG
					break;
				default:
					reportStatementError("Error - unrecognized data type " + nItemType[nCur] + " (" + sItem[nCur] + ")");
					break;
				}
			
				int nOpr = 0;
				if(sOpr.equals("+"))
					nOpr = 1;
				else if(sOpr.equals("-"))
					nOpr = 2;
				else if(sOpr.equals("*"))
					nOpr = 3;
				else if(sOpr.equals("/"))
					nOpr = 4;
				else if(sOpr.equals("&"))
					nOpr = 11;
				else if(sOpr.equals("|"))
					nOpr = 11;
				else if(sOpr.equals("="))
					nOpr = 12;
				else if(sOpr.equals("=="))
					nOpr = 9;
				else if(sOpr.equals("!="))
					nOpr = 10;
				else if(sOpr.equals("<>"))
					nOpr = 10;
				else if(sOpr.equals("<"))
					nOpr = 5;
				else if(sOpr.equals(">"))
					nOpr = 7;
				else if(sOpr.equals("<="))
					nOpr = 6;
				else if(sOpr.equals(">="))
					nOpr = 8;
				else if(sOpr.equals("PAD"))
					nOpr = 13;
				else if(sOpr.equals("&&"))
					nOpr = 14;
				else if(sOpr.equals("||"))
					nOpr = 15;
				else if(sOpr.equals("^&"))
					nOpr = 16;
				else if(sOpr.equals("^|"))
					nOpr = 17;

				switch(nOpr) {
				case 1:	// +
					if(bMathFloat)
						sItem[nCur - 2] = formatNumber(toFloat(sValue1) + toFloat(sValue2));
					else
						sItem[nCur - 2] = formatNumber(toInt(sValue1) + toInt(sValue2));
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 2:	// -
					if(bMathFloat)
						sItem[nCur - 2] = formatNumber(toFloat(sValue1) - toFloat(sValue2));
					else
						sItem[nCur - 2] = formatNumber(toInt(sValue1) - toInt(sValue2));
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 3:	// *
					if(bMathFloat)
						sItem[nCur - 2] = formatNumber(toFloat(sValue1) * toFloat(sValue2));
					else
						sItem[nCur - 2] = formatNumber(toInt(sValue1) * toInt(sValue2));
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 4:	// /
					if(bMathFloat)
						sItem[nCur - 2] = formatNumber(toFloat(sValue1) / toFloat(sValue2));
					else
						sItem[nCur - 2] = formatNumber(toInt(sValue1) / toInt(sValue2));
					// Only a result that formats to exactly "Infinity" becomes "ERR".
					if(sItem[nCur - 2].equals("Infinity"))
						sItem[nCur - 2] = "ERR";
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 5:	// <
					if(bMathFloat)
						bResult = (toFloat(sValue1) < toFloat(sValue2));
					else
						bResult = (toInt(sValue1) < toInt(sValue2));
					if(bResult)
						sItem[nCur - 2] = "1";
					else
						sItem[nCur - 2] = "0";
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 6:	// <=
					if(bMathFloat)
						bResult = (toFloat(sValue1) <= toFloat(sValue2));
					else
						bResult = (toInt(sValue1) <= toInt(sValue2));
					if(bResult)
						sItem[nCur - 2] = "1";
					else
						sItem[nCur - 2] = "0";
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 7:	// >
					if(bMathFloat)
						bResult = (toFloat(sValue1) > toFloat(sValue2));
					else
						bResult = (toInt(sValue1) > toInt(sValue2));
					if(bResult)
						sItem[nCur - 2] = "1";
					else
						sItem[nCur - 2] = "0";
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 8:	// >=
					if(bMathFloat)
						bResult = (toFloat(sValue1) >= toFloat(sValue2));
					else
						bResult = (toInt(sValue1) >= toInt(sValue2));
					if(bResult)
						sItem[nCur - 2] = "1";
					else
						sItem[nCur - 2] = "0";
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 9:	// ==
					// An exact string comparison, so "1" and "1.0" are not equal.
					if(sValue1.equals(sValue2))
						sItem[nCur - 2] = "1";
					else
						sItem[nCur - 2] = "0";
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 10:	// != or <>
					if(sValue1.equals(sValue2))
						sItem[nCur - 2] = "0";
					else
						sItem[nCur - 2] = "1";
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				// Both & and | concatenate the two values without a separator.
				case 11:	// & or |
					sItem[nCur - 2] = sValue1 + sValue2;
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 12:	// =
					// Stores the right value under the text of the left item, and the whole triple
					// becomes that value.
					vars.setVar(sItem[nCur - 2], sValue2);
					sItem[nCur - 2] = sValue2;
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 13:	// PAD
					// A value longer than the pad length is cut down to it.
					int nPadLength = toInt(sValue);
					int nCurrLength = sValue1.length();
					if(nCurrLength > nPadLength)
						sValue1 = sValue1.substring(0, nPadLength);
					if(nCurrLength < nPadLength) {
						StringBuffer buff = new StringBuffer(sValue1);
						// The loop is inclusive, so it appends nPadLength - nCurrLength + 1 copies
						// of sPadValue. Example: length 3 padded to 5 appends 3 copies. The pad
						// length comes from the field sValue, not from either operand.
						for(int n=nCurrLength;n<=nPadLength;n++)
							buff.append(sPadValue);
						sValue1 = buff.toString();
					}
					sItem[nCur - 2] = sValue1;
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 14:	// &&
					if((toBoolean(sValue1)) && (toBoolean(sValue2)))
						bResult = true;
					else
						bResult = false;
					sItem[nCur - 2] = formatNumber(bResult);
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 15:	// ||
					if((toBoolean(sValue1)) || (toBoolean(sValue2)))
						bResult = true;
					else
						bResult = false;
					sItem[nCur - 2] = formatNumber(bResult);
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 16:	// ^&	Lowest Value
					float fv1;
					try {
						// Unparseable text counts as 0, and the result keeps Float's own form.
						// Example: "3" and "x" give "0.0".
						fv1 = Float.valueOf(sValue1).floatValue();
					}
					catch(NumberFormatException e) {
						fv1 = 0;
					}
					float fv2;
					try {
						fv2 = Float.valueOf(sValue2).floatValue();
					}
					catch(NumberFormatException e) {
						fv2 = 0;
					}
					if(fv1 <= fv2)
						sItem[nCur - 2] = String.valueOf(fv1);
					else
						sItem[nCur - 2] = String.valueOf(fv2);
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 17:	// ^|	Highest Value
					try {
						fv1 = Float.valueOf(sValue1).floatValue();
					}
					catch(NumberFormatException e) {
						fv1 = 0;
					}
					try {
						fv2 = Float.valueOf(sValue2).floatValue();
					}
					catch(NumberFormatException e) {
						fv2 = 0;
					}
					if(fv1 >= fv2)
						sItem[nCur - 2] = String.valueOf(fv1);
					else
						sItem[nCur - 2] = String.valueOf(fv2);
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				}
				
				if(bShift) {
					//
					// Update the stack
					//
					for(int i=nCur-1;i<=nItems-1;i++) {
						sItem[i] = sItem[i + 2];
						nItemType[i] = nItemType[i + 2];
						nItemIndex[i] = nItemIndex[i + 2];
					}
					nItems -= 2;
					// Together with the decrement below, nCur steps back two slots, which puts the
					// new literal at nCur - 2 into the right operand position of the next triple.
					nCur--;
				}
			}
			nCur--;
			// Runs again after every step, so literals produced by a reduction merge with adjacent
			// values before the next triple is examined.
			autoConcatenate();
		}

		//**
		//* Finally, remove all list separators
		//**
		nParams = nItems - 1;
		// Recomputes nParams after the separators are gone, so the value set just above is
		// replaced.
		removeListSeparators();
	}
	
	
	//*************************************************************************
	// Remove spurious parentheses.  The current idea is that if we have 
	// a 3 element sequence like symb1/symb2/symb3, and symb1 = ( and symb3 =
	// ), that those parentheses can be removed.  This sequence will eventually
	// resolve down to a single value - if there are parentheses around values, 
	// they can be removed.  Return true if any parens were removed.
	boolean removeSpuriousParentheses() {
		boolean bPerformCheck = true;
		boolean bSpurious = false;
		while(bPerformCheck) {
			bPerformCheck = false;
			for(int i=0;i<nItems - 2;i++) {
				if((sItem[i].equals("(")) && (sItem[i + 2].equals(")"))) {

					//**
					//* Now, remove these items, rippling the list by 2
					//**
					sItem[i] = sItem[i + 1];
					nItemType[i] = nItemType[i + 1];
					nItemIndex[i] = nItemIndex[i + 1];
					for(int j=i + 1;j<nItems;j++) {
						sItem[j] = sItem[j + 2];
						nItemType[j] = nItemType[j + 2];
						nItemIndex[j] = nItemIndex[j + 2];
					}
					nItems -= 2;
					bPerformCheck = true;
					bSpurious = true;

					//**
					//* Now, reset the loop
					//**
					i = nItems - 3;
				}
			}
		}
		return bSpurious;
	}
	

	//**
	//* Insert the values for any variables
	//**
	private void evaluateVariables() {
		for(int i=0;i<nItems;i++) {
			if(nItemType[i] == 1) { // identifier
				// "." takes its value from the symbol stack. Any other identifier is replaced by
				// its variable value. Either way the item becomes a literal.
				if(sItem[i].equals("."))
					sItem[i] = stack.getString();
				else
					sItem[i] = vars.getVar(sItem[i]);
				nItemType[i] = 2;
			}
		}
	}


	//**
	//* Evaluate any list separators
	//**
	public void removeListSeparators() {

		//**
		//* Then eliminate any list separators
		//**
		for(int i=1;i<nItems;i++) {
			if((nItemType[i] == 4) && (sItem[i].equals(","))) { // 4 = operator
				for(int j=i;j<nItems - 1;j++) {
					sItem[j] = sItem[j + 1];
					nItemType[j] = nItemType[j + 1];
					nItemIndex[j] = nItemIndex[j + 1];
				}
				nItems--;
				i--;
			}
		}

		//**
		//* There should now be only the function first
		//**
		nParams = nItems - 1;
	}


	//*************************************************************************
	//* Allow for concatenating adjacent gobs together
	//*************************************************************************
	void autoConcatenate() {
		int nMin = 1;
		
		//**
		//* For these keywords, leave the first argument out of the concatenation
		//**
		if((nItemType[0] == 3) && (nItemIndex[0] == 3) ||
			(nItemType[0] == 3) && (nItemIndex[0] == 388) ||
			(nItemType[0] == 3) && (nItemIndex[0] == 389) ||
			(nItemType[0] == 3) && (nItemIndex[0] == 390) ||
			(nItemType[0] == 3) && (nItemIndex[0] == 391) ||
			(nItemType[0] == 3) && (nItemIndex[0] == 392) )
			nMin = 2;

		// Each adjacent pair of identifiers or literals merges into one literal. i-- retries the
		// merged item against the next one, so kw a b c becomes kw abc. Operators stop the merge.
		for(int i=nMin;i<nItems-1;i++) {
			if(((nItemType[i] == 2) || (nItemType[i] == 1)) && ((nItemType[i + 1] == 2) || (nItemType[i + 1] == 1))) {

				//**
				//* Get the values for each item.
				//**
				sItem[i] = argumentValue(i) + argumentValue(i + 1);
				nItemType[i] = 2; // literal

				//**
				//* Now, ripple the array
				//**
				for(int j=i+1;j<nItems-1;j++) {
					sItem[j] = sItem[j + 1];
					nItemType[j] = nItemType[j + 1];
					nItemIndex[j] = nItemIndex[j + 1];
				}
				nItems--;
				i--;
			}
		}
	}


	//*************************************************************************
	//* show
	//* -----------------------------------------------------------
	//* Pop up an informational message for the user through the show listener,
	//* if one is registered.
	//* Param sTitle - the window title
	//* Param sShow - the text to be displayed
	//***
    public void show(String sShow) {
		// Any exception from the listener is reported here instead of propagating to the script.
		// The title is always empty.
		try {
			if(showListener != null) // Ensure that the listener exists!
				showListener.doShow(nRunID, "", sShow);
		}
		catch(Exception e) {
			reportError("NQL::show - exception occurred");
		}
    }

    public void show(String sTitle, String sShow) {
		try {
	    	//**
	    	//* Notify the listener that we have a message to show
	    	//**
			if(showListener != null) // Ensure that the listener exists!
				showListener.doShow(nRunID, sTitle, sShow);
		}
		catch(Exception e) {
			reportError("NQL::show - exception occurred");
		}
    }
    

    //*************************************************************************
    //* output
    //* -----------------------------------------------------------
    //* Append to the output buffer (the parent's when running as a thread).
    //* Param data - the string to be output
    //***
    public synchronized void output(String data) {
    	// The lock is this object, not the parent, so output from several threads into the
    	// parent's buffer relies on StringBuffer.append being synchronized itself. When bThread is
    	// true, parent must be set.
    	if (bThread)
    		parent.sOutput.append(data);
    	else
    		sOutput.append(data);
    }



	//*************************************************************************
	// Output and input as they stand when the object is constructed.
	String sWirelessOutput = sOutput.toString();
	/**
	 * Field initializers run in declaration order before any constructor body, so this takes the
	 * default null of sInput, and sWirelessOutput above is always the empty string of the freshly
	 * created sOutput.
	 */
	String sNewInput = sInput;


	//*************************************************************************
	//* This is a bug-out routine to report how we interpreted a line, when 
	//* we run into trouble.
	//***
	private void dumpItemList() {
		String sDump = "";
		String sType = "";
		for(int i=0;i<nItems;i++) {
			sType = "unknown";
			switch(nItemType[i]) {
			case 0:
				sType = "unknown";
				break;
			case 1:
				sType = "identifier";
				break;
			case 2:
				sType = "literal";
				break;
			case 3:
				sType = "keyword";
				break;
			case 4:
				sType = "operator";
				break;
			case 5:
				sType = "ID";
				break;
			default:
				sType = "?unrecognized?";
				break;
			}
			sDump = sDump + sItem[i] + "\t" + sType + "\n";
		}
		// Goes through show, so nothing appears when no show listener is registered.
		show("Statement Item List Dump", sDump + "\n");
	}
	

	//**
	//* Convert a value to an integer
	//**
	int toInt(String sValue) {
		// A null value lands in the catch as well and returns 0.
		try {
			if(sValue.equals("")) {
				return 0;
			}
			int nLen = sValue.length();
			int nPos, nDigits = 0;
			// Counts the leading prefix of an optional minus and digits. The scan stops at the
			// first other character, so the counted characters are always a contiguous prefix.
			// Example: "12ab" gives 12, and "abc" gives 0.
			for(nPos=0;nPos<nLen;nPos++) {
				switch(sValue.charAt(nPos)) {
				case '-':
					if(nDigits == 0) {	// only allow sign at first!
						nDigits++;
					}
					else {
						nPos = nLen;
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
				default:
					nPos = nLen;
					break;
				}
			}
			if(nDigits == 0) {
				return 0;
			}

			//**
			//* Now make the substring
			//**
			sValue = sValue.substring(0,nDigits);
			// A lone "-" or a value beyond int range makes parseInt throw, which is reported and
			// yields 0.
			return Integer.parseInt(sValue);
		}
		catch(Exception e) {
			reportError("NQL::toInt - exception occurred - \"" + sValue + "\"");
			return 0;		
		}
	}
	

	//**
	//* Convert a value to a boolean
	//**
	boolean toBoolean(String sValue) {
		// Goes through toInt, so "0.9" and non-numeric text are false.
		if(toInt(sValue) == 0)
			return false;
		return true;
	}


	//**
	//* Convert a value to a floating point entity
	//**
	float toFloat(String sValue) {
		try {
			if(sValue.equals("")) {
				return (float) 0.0;
			}
			int nLen = sValue.length();
			int nPos, nDigits = 0;
			// Counts every dot, so "3.5kg" gives 3.5, but "1.2.3" makes parseFloat throw and
			// yields 0.
			for(nPos=0;nPos<nLen;nPos++) {
				switch(sValue.charAt(nPos)) {
				case '-':
					if(nDigits == 0) {	// only allow sign at first!
						nDigits++;
					}
					else {
						nPos = nLen;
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
				case '.':
					nDigits++;
					break;
				default:
					nPos = nLen;
					break;
				}
			}
			if(nDigits == 0) {
				return (float) 0.0;
			}

			//**
			//* Now make the substring
			//**
			sValue = sValue.substring(0,nDigits);
			return Float.parseFloat(sValue);
		}
		catch(Exception e) {
			reportError("NQL::toFloat - exception occurred - \"" + sValue + "\"");
			return 0;		
		}
	}


	//**
	//* Clean up whole number floats, if possible
	//**
	String smartFloatFormat(String sValue) {
		int nPos;
		// Only a fraction of exactly "0" is dropped. Example: "5.0" gives "5", while "2.50" and
		// "2.00" are left unchanged.
		if((nPos = sValue.indexOf(".")) != -1) {
			String sLeft = sValue.substring(0, nPos);
			String sRight = sValue.substring(nPos + 1);
			if(sRight.compareTo("0") == 0)
				return sLeft;
			return sValue;
		}
		return sValue;
	}


    //*************************************************************************
    //*************************************************************************
    //*******  UTILITY AND CALLBACK ROUTINES
    //*
    //*  addTraceListener
    //* ----------------------------------------------------------------------
    //* Add a trace listener to this routine
    //***
    public void addTraceListener(TraceListener tl) {
        // Each listener kind holds one slot, so adding a listener replaces the previous one.
        this.traceListener = tl;
    }

    //*  removeTraceListener
    //* ----------------------------------------------------------------------
    //* Remove a trace listener from this routine
    //***
    public void removeTraceListener() {
        traceListener = null;
    }

    //*  addMonitorListener
    //* ----------------------------------------------------------------------
    //* Add a monitor listener to this routine
    //***
    public void addMonitorListener(MonitorListener ml) {
        this.monitorListener = ml;
    }

    //*  removeMonitorListener
    //* ----------------------------------------------------------------------
    //* Remove a monitor listener from this routine
    //***
    public void removeMonitorListener() {
        monitorListener = null;
    }

    //*  addNotifyListener
    //* ----------------------------------------------------------------------
    //* Add a notify listener to this routine
    //***
    public void addNotifyListener(NotifyListener nl) {
        this.notifyListener = nl;
    }

    //*  removeNotifyListener
    //* ----------------------------------------------------------------------
    //* Remove a notify listener from this routine
    //***
    public void removeNotifyListener() {
        notifyListener = null;
    }

    //*  addShowListener
    //* ----------------------------------------------------------------------
    //* Add a show listener to this routine
    //***
    public void addShowListener(ShowListener sl) {
        this.showListener = sl;
    }

    //*  removeShowListener
    //* ----------------------------------------------------------------------
    //* Remove a show listener from this routine
    //***
    public void removeShowListener() {
        showListener = null;
    }

    //*  addConsoleListener
    //* ----------------------------------------------------------------------
    //* Add a console listener to this routine
    //***
    public void addConsoleListener(ConsoleListener cl) {
        this.consoleListener = cl;
    }

    //*  removeConsoleListener
    //* ----------------------------------------------------------------------
    //* Remove a console listener from this routine
    //***
    public void removeConsoleListener() {
        consoleListener = null;
    }
}
