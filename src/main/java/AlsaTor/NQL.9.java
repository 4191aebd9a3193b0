package AlsaTor;

public class NQL
{
	public Variables vars = null;		// instance of the variables
										// subclass

	public int nActiveThreads  = 0;		// number of threads we have created that
										// have not terminated.

	protected boolean bCompiling = false;			// true == compiling
	
	private int nLoops;				// number of nested loops we are currently 
										// executing (eg. >0 means we are executing
										// inside a loop)
										
	int nBlockLevel = 0;				// # of nested blocks level we are currently
										// nested

	private int nCallStack;				// # of subroutine levels we are currently
										// nested

	public String[] sRecordID   = new String[10];		// array of record definition names
	public String[] sRecordVars = new String[10]; 		// array of record variable definitions
	public int[] nRecVarCount   = new int[10];			// number of variables in each record
	public int nCurrRecord;
	public int nRecords;
	
	// tokenised line
	public int nItems = 0;
	public int nParams  = 0;						// number of parameters
	public String[] sItem = new String[255];		// key word or variable name
	public int[] nItemType = new int[255];			// ItemType enumeration
	
	// compilation list
	public int      nRefs  = 0;				// number of labels referenced or defined so far
	public String[] sRef = new String[255];		// label name
	public int[]    nRef = new int[255];		// statement that it refers to
	public boolean[] bRef = new boolean[255];	// true once the label has been defined


	/**
	 * Labels match case-insensitively. A label referenced before it is defined gets an entry with
	 * location 0 and bRef false, and a later definition fills in that same entry.
	 */
	void addReference(String sLabelName, int nLocation, boolean bDefinition)
	{	int r;
		int nIndex = -1;
		
		// search the list for the specified label
		for (r=0;r<nRefs;r++)
		{	if (sRef[r].equalsIgnoreCase(sLabelName))
			{	nIndex = r;
				// Forces the loop to end so the first matching entry is used.
				r = nRefs;
			}
		}
		// is the label present?
		if (nIndex==-1)
		{	nIndex = nRefs;
			nRefs++;
			sRef[nIndex] = sLabelName;
			nRef[nIndex] = 0;
			bRef[nIndex] = false;
		}
		// if this is a definition of the label
		if (bDefinition)
		{	nRef [nIndex] = nLocation;	// store the statement it refers to
			bRef [nIndex] = true;		// flag it as defined
		}
		// note: we take no action if a reference occurs here and not defined
		// until later in the compilation process.
		return;
	}

	int indexReference(String sLabelName)
	{	for (int r=0;r<nRefs;r++)
		{	if (sRef[r].equalsIgnoreCase(sLabelName))
			{	return r;
			}
		}
		return -1;
	}

	// check no parameters specified (report a syntax error if there are)
	boolean checkNoParameters()
	{	if (nParams>0)
		{	reportStatementError("Syntax error - no parameters expected");
			return false;
		}
		return true;
	}

	// check the parameters to the current statement are in the form of
	// a list of values (or text constants). Returns false if the listed
	// are not valid values and reports an error.
	boolean checkValueList()
	{	int i;
		boolean bResult = true;
		
		// Expressions are reduced before checking, so only the reduced items are validated.
		this.reduceExpressions();
		
		// Parameters run from index 1 to nParams inclusive, so item 0 is never checked.
		for (i=1;i<=nParams;i++)
		{
			// variables, text constants and seperators are okay
			switch (nItemType[i])
			{	case 1:		// variable name
				case 2:		// text constant
					continue;
				case 4:		// separator
					if (sItem[i].equals(","))
					{	continue;
					}
					// fallthrough intentional
				case 5:
				default:
					bResult = false;
			}
			// if flag set we finish the loop now
			if (!bResult) i = nParams;
		}
		if (!bResult)
		{	reportStatementError("Syntax error - value list expected");
		}
		return bResult;
	}

	// check the parameters to the current statement are in the form of
	// a list of variables. Returns false if the listed
	// are not valid variable and reports an error.
	boolean checkVariableList()
	{	int i;
		boolean bResult = true;
		
		for (i=1;i<=nParams;i++)
		{	switch (nItemType[i])
			{	case 1:		// variable name
					continue;
				case 2:		// text constant
				case 5:
				default:
					bResult = false;
					break;
				case 4:		// separator
					if (sItem[i].equals(","))
					{	continue;
					}
					bResult = false;
					break;
			}
			// if flag set we finish the loop now
			if (!bResult) i = nParams;
		}
		if (!bResult)
		{	reportStatementError("Syntax error - variable list expected");
		}
		return bResult;
	}

	// check the parameters to the current statement are in the form of
	// a list of identifiers (all starting with '#')
	// Returns false if the parameters listed are not valid identifiers 
	boolean checkIDList()
	{	int i;
		boolean bResult = true;
		
		for (i=1;i<=nParams;i++)
		{	switch (nItemType[i])
			{	case 1:		// variable name
					bResult = false;
					break;
				case 2:		// text constant
				case 5:
					// Text and type-5 items pass only when their first character is '#'.
					if (!sItem[i].substring(0,1).equals("#"))
					{	bResult = false;
					}
					else continue;
					break;
				case 4:		// separator
					if (sItem[i].equals(","))
					{	continue;
					}
					bResult = false;
					break;
				default:
					bResult = false;
			}
			// if flag set we finish the loop now
			if (!bResult) i = nParams;
		}
		if (!bResult)
		{	reportStatementError("Syntax error - #<id> list expected");
		}
		return bResult;
	}

	// maximums
	boolean checkLoopStack() 
	{	if (nLoops>=31)
		{
			if (bCompiling)
				reportError("Maximum loop levels exceeded");
			else
				reportError("Fatal execution error - maximum loop levels exceeded.");
			return false;
		}
		return true;
	}
	boolean checkBlockLevel() 
	{	if (nBlockLevel>=31)
		{	
			if (bCompiling)
				reportError("Maximum nested statment blocks exceeded");
			else
				reportError("Fatal execution error - maximum nested statement blocks exceeded.");
			return false;
		}
		return true;
	} 
	boolean checkCallStack() 
	{	if (nCallStack>=31)
		{	
			if (bCompiling) 
				reportError("Maximum call stack levels exceeded");
			else
				reportError("Fatal execution error - maximum call stack levels exceeded.");
			return false;
		}
		return true;
	} 

	// formatnumber() - takes a number (as a variable type) and formats it
	// as a number.
	String formatNumber(int i)
	{	String sResult = "".concat("" + i);
		return sResult;
	}

	String formatNumber(boolean b)
	{	int i = 1;
		// true formats as "1" and false as "0".
		if (b==false) i=0;
		String sResult = "".concat("" + i);
		return sResult;
	}

	String formatNumber(float f)
	{	String  sResult = "".concat("" + f);
		int     nLen = sResult.length();
		// Whole values lose the trailing ".0", so 3.0 gives "3" while 2.5 stays "2.5".
		if (sResult.endsWith(".0"))
		{	sResult = sResult.substring(0,nLen-2);
		}
		return sResult;
	}

	String argumentValue(int nItem)
	{	String sValue = "";
		// An index at or past nItems, or an item that is neither a variable nor a text constant,
		// gives "".
		if (nItem<nItems)
		{	switch (nItemType[nItem])
			{	case 1:		// extract the variables value
					sValue = vars.getVar(sItem[nItem]);
					break;
				case 2:		// text constant
					sValue = sItem[nItem];
					// resolve any variables embedded in the string
					sValue = resolveVarsInArgument(sValue);
					break;
			}
		}
		return sValue;
	}

	String leftString(String sData, int nLen)
	{	if ((sData.length()<=nLen))
		{	return sData;
		}
		else return sData.substring(0,nLen);
	}

	//	------------------------------------------------------------------------	//

	public void record()
	{
		// remove any seperators higher up than 1 (we generate duplicates)
		removeListSeparators();

		String sID = sItem[1];
		int nIndex,i;

		// make sure there is room for another record definition
		if (nRecords>=10)
		{	reportError("Cannot define record - maximum number of records have been defined.");
			return;
		}

		// is there already a record definition with the supplied id?
		if (setrecindex(sID))
		{	nIndex = nCurrRecord;
		}
		else
		{	// increment the number of record arrays we have
			nIndex = nRecords;
			nRecords += 1;
		}

		// set up the record definition details
		sRecordID[nIndex] = sID;

		String sVars = "";
		int nCnt = 0;
		// Items from index 3 on are joined with commas. For example, items a, b, c give "a,b,c"
		// with a count of 3.
		for (i=3;i<nItems;i++)
		{	// get the variable name for the item
			if (i>3) { sVars = sVars.concat(","); }
			sVars = sVars.concat(sItem[i]);
			nCnt += 1;
		}
		sRecordVars[nIndex] = sVars;
		nRecVarCount[nIndex] = nCnt;
		return;
	}

	//	------------------------------------------------------------------------	//

	public boolean setrecindex(String sID)
	{	int  i;
		boolean bFound = false;

		// The comparison is case-sensitive and the loop does not stop at a match, so the last
		// match sets nCurrRecord. nCurrRecord is left unchanged when nothing matches.
		for (i=0;i<nRecords;i++)
		{	if (sID.equals(sRecordID[i]))
			{	bFound = true;
				nCurrRecord = i;
			}
		}
		return bFound;
	}

	//	------------------------------------------------------------------------	//

	public synchronized void incrementThreadCount()
	{	nActiveThreads +=1;
	}

	//	------------------------------------------------------------------------	//

	public synchronized void decrementThreadCount()
	{	nActiveThreads -= 1;
	}

	//	------------------------------------------------------------------------	//

	public int timeToSeconds(String sTime)
	{	int nSeconds = 0;
		int nMinutes = 0;
		int nHours = 0;
		String sValue = sTime;
		int nPos = sValue.lastIndexOf(':');
		if (nPos!=-1)
		{	nSeconds = toInt(sValue.substring(nPos+1));
			sValue = sValue.substring(0,nPos);
			nPos = sValue.lastIndexOf(':');
			if (nPos!=-1)
			{	nMinutes = toInt(sValue.substring(nPos+1));
				sValue = sValue.substring(0,nPos);
				nHours = toInt(sValue);
			}
			else nMinutes = toInt(sValue);
		}
		else nSeconds = toInt(sValue);
		// Fields are read from the right. For example, "1:02:03" gives 3600 + 120 + 3 = 3723,
		// "2:30" gives 150, and "45" gives 45.
		return (nHours * 60 * 60) + (nMinutes * 60) + nSeconds;
	}

	//	------------------------------------------------------------------------	//

	public boolean isAnInteger(String sInterval)
	{	// only digits are allowed
		int i;
		int nLen = sInterval.length();
		// An empty string returns true. Signs and decimal points are rejected.
		for (i=0;i<nLen;i++)
		{	switch (sInterval.charAt(i))
			{	case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					continue;
				default:
					return false;
			}
		}
		return true;
	}

	//	------------------------------------------------------------------------	//

	public boolean IsAnInterval(String sInterval)
	{	// our intervals are only allowed to be integers
		// or a time value that starts hh:mm:ss - though
		// by the time this method is called its only allowed
		// to contain digits and :	
		int i;
		int nLen = sInterval.length();
		// A ':' is accepted in any position and any number of times, and an empty string returns
		// true.
		for (i=0;i<nLen;i++)
		{	switch (sInterval.charAt(i))
			{	case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
				case ':':
					continue;
				default:
					return false;
			}
		}
		return true;
	}
}
