package AlsaTor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Interpreter for one NQL script. run() checks the license, expands #include directives, compiles
 * and executes the token stream, then terminates its components. The output, error and execution
 * logs are reset at the start of each run.
 */
public class NQL
	{
	protected StringBuffer sOutput = new StringBuffer ();
	private StringBuffer sErrorLog = new StringBuffer ();
	private StringBuffer sExecutionLog = new StringBuffer ();
	
	// NQL components

	private NQLDatabase db = null;
	private NQLFile file = null;
	private NQLFTP ftp = null;
	private NQLGraphics graphics = null;
	private NQLMail mail = null;
	private NQLTelnet telnet = null;
	private NQLMatch match = null;
	private NQLNeural neural = null;
	private NQLNews news = null;
	private NQLSocket socket = null;
	private CConnectLDAP pCurrDir = null;
	private NQLString string = null;
	protected NQLWeb web = null;
	private NQLMDI mdi = null;
	private NQLHTML html = null;
	private NQLDateTime datetime = null;
	private NQLXML xml = null;
	private NQLPrint print = null;
	private NQLOFX ofx = null;
	private NQLPipe pipe = null;
	private NQLComm comm = null;
	private NQLRegExp regexp = null;

	// data objects 
	public NQLStack stack = null;
	public Variables vars = null;

    public boolean bThread = false;
    
    private int nErrors = 0;
    private int nCompilationErrors = 0;
    protected boolean bCompiling = false;
    
    long dStartRun;
    
    long msStartTime = 0;
    
    private boolean bConsoleOpen = false;
	private boolean bWaitConsole = false;
    
	public boolean bIgnoreWhiteSpace;

	
	public static int inStringOrComment( int nIndex, String sText ) {
		int bReturnVal = 0;

		int nLength = sText.length();
		if ( nIndex < 0 )  return -1;
		if ( nIndex >= nLength) return -1;

		// Cut the text just after nIndex so the scan ends in the state at that position. When
		// nIndex is the last character, the text already has the right length.
		if ( nIndex < (nLength - 1))
			sText = sText.substring(0, nIndex + 1);

		boolean bString= false;
		boolean bComment1 = false; //    //
		boolean bComment2 = false; //    /**/
		boolean bFSlash = false;
		boolean bBSlash = false;
		boolean bDQuote = false;
		boolean bSQuote = false;
		boolean bStar = false;
		boolean bEndComment2 = false;
		boolean bPercent = false;
		boolean bLAngleBracket = false;
		 
		 
		char ch;
		int i = 0;
		nLength = sText.length();
		for ( i = 0; i < nLength; i++) {
			ch = sText.charAt(i);
			// Cleared on every character, so 3 is returned only when the closing slash is the very
			// character at nIndex.
			bEndComment2 = false;
			if ( !bString && !bComment1 && !bComment2 ) {
				if ( !bFSlash && ch == '/' ) {
					bFSlash = true;
		            bLAngleBracket = false;
				}
				else if ( bFSlash && ch == '/' ) {
					bComment1 = true;
					bFSlash = false;
				}
				else if ( bFSlash && ch == '*' ) {
					bComment2 = true;
					bFSlash = false;
				}
		        else if ( bLAngleBracket && ch == '%' ) {
		        	// encountered a NQL string in HTML
					bString = true;
					bFSlash = false;
		            bLAngleBracket = false;
		        }
				else if  ( ch == '<' ) {
					bFSlash = false;
					bLAngleBracket = true;
				}
				else if (ch == ';' ) {
					bComment1 = true;
					bFSlash = false;
		            bLAngleBracket = false;
				}
				else if ( ch == '\"') {
					bDQuote = true;
					bString = true;
					bFSlash = false;
		            bLAngleBracket = false;
				}
				else if ( ch == '\'') {
					bSQuote = true;
					bString = true;
					bFSlash = false;
		            bLAngleBracket = false;
				}
				else {
					bFSlash = false;
		            bLAngleBracket = false;
				}
			}
			else if ( bString) {
				// A backslash escapes exactly one following character, which then reaches the
				// final branch and clears the flag.
				if ( !bBSlash && ch == '\\' ) {
					bBSlash = true;
		            bPercent = false;
				}
				else if ( !bBSlash && bDQuote && ch == '\"' ) {
					bDQuote = false;
					bString = false;
					bBSlash = false;
		            bPercent = false;
				}
				else if ( !bBSlash && bSQuote && ch == '\'') {
					bSQuote = false;
					bString = false;
					bBSlash = false;
		            bPercent = false;
				}
		        else if ( !bBSlash && ch == '%') {
		        	bPercent = true;
		        }

		        else if  (!bBSlash && bPercent && ch == '>' ) {
		        	// was the string started with %?
		            // presume it was
		            // end of NQL statement within HTML
		            bPercent = false;
		            bString = false;
		        }
				else {
					bBSlash = false;
		            bPercent = false;
				}
				
			}
			else if (!bString && bComment1 ) {
				if ( ch == '\r' || ch == '\n' ) {
					bComment1 = false;
				}
			}
			else if ( !bString && bComment2) {
				if ( ch == '*')
					bStar = true;
				else if ( bStar && ch == '/') {
					bStar = false;
					bComment2 = false;
					bEndComment2 = true;
				}
				else 
					if ( bStar && ch != '/') 
						bStar = false;
			}
		}
		
		if ( bString )
			bReturnVal = 1;
		else if ( bComment1 || bComment2 )
			bReturnVal = 2;
		else if ( bEndComment2 )
			bReturnVal = 3;
		else 
			bReturnVal = 0;
		
		return bReturnVal;
	}
	
	
	private String sProxyUserName = new String ();
	private String sProxyPassword = new String ();
	
	public String getProxyUserName () {
		return sProxyUserName;
	}
	
	public String getProxyPassword () {
		return sProxyPassword;
	}
	
	/**
	 * Returns 0 when running is allowed, 1 when refused and 8 when the evaluation has expired. Any
	 * other value from checkAuthorizationLightHammer except 0 and 7 is returned unchanged. A
	 * result of 0 from it sets license type 10, while 7 leads to the first-run, evaluation and
	 * edition checks. The proxy credentials are refreshed on every call.
	 */
	public int checkAuthorization () {
		NQLLicense nqllicense = new NQLLicense ();
		int nLicense;
		sProxyUserName = nqllicense.getProxyUserName ();
		sProxyPassword = nqllicense.getProxyPassword ();
		
		nqllicense.setAction("Running");
		nLicense = nqllicense.checkAuthorizationLightHammer (sAppPath);
		
		if ( nLicense == 0 ) { 
			nLicenseType = 10;
		}
		else if ( nLicense == 7 ) { 
			nLicense = 0;
			if ( nqllicense.isFirstRun() ) {
	
				boolean bRegistered = false;
	
				// Under nqlapache only a message is written and bRegistered stays false. A first
				// run there therefore always deletes the INI file and returns 1.
				if ( sAppName.compareToIgnoreCase ( "nqlapache" ) == 0 ) {
					output("AlsaTor has not been licensed.");
				}
	
				else if ( sAppName.compareToIgnoreCase ( "nqlmain" ) == 0 ) {
					//displays a license notice:
					bRegistered = nqllicense.displayLicenseText ();
				}
				else {
					// display the license registration dialog
					bRegistered = nqllicense.displayLicenseDialog ();
				}
				if ( !bRegistered ) {
					nLicense = 1; 
					// license registration unsuccessful
					// or unauthorized authority declined license agreement
					nqllicense.deleteINIFile ();
					return nLicense;
				}
			}
	
			int nDays = nqllicense.getEvaluationDays ();
			if ( nDays <= 0 && nqllicense.isLicenseEvaluation() ) {
	
				// first of all, display a message to user about expired
				// evaluation edition
				boolean bRegistered = false;
	
				if ( sAppName.compareToIgnoreCase ( "nqlapache" ) == 0 ) {
					output("This evaluation edition of NQL has expired. Please contact " +
					"your NQL vendor or Example Software Corp. (www.vendor.example) " +
						"if you wish to continue using NQL.");
				}
	
				else if ( sAppName.compareToIgnoreCase ( "nqlmain" ) == 0 ) {
					//displays a license notice:
					bRegistered = nqllicense.displayLicenseText ();
				}
	
				else {
					// display the license registration dialog
					bRegistered = nqllicense.displayLicenseDialog ();
				}
	
	
				if ( !bRegistered ) { // unsuccesful registration
					// or refusal to agree to the license
					nLicense = 1;
					return nLicense;
				}
			}
	
			if ( nqllicense.isLicenseEvaluation() ) {
				//if the evaluation has not expired, remind user of the evaluation
				//restrictions
	
				if ( nDays <= 0 )  // evaluation expired
					nLicense = 8;
	
				else {
					boolean bAccept = false;
	
					if ( sAppName.compareToIgnoreCase ( "nqlapache" ) == 0 ) {
						String sText;
						sText = nqllicense.getEvaluationReminderText ();
						output(sText);
						bAccept = true;
					}
	
					else if ( sAppName.compareToIgnoreCase ( "nqlmain" ) == 0 ) {
						//display the announcement about the evaluation terms to the user
						bAccept = nqllicense.displayEvaluationReminderText ();
					}
					else {
						// display the evaluation reminder dialog
						bAccept = nqllicense.displayEvaluationReminderDialog ();
					}
					if ( !bAccept )  // user declined the evaluation terms
						nLicense = 1;
				}
	
				nLicenseType = 5; 
			}
			else if ( nqllicense.isLicenseStandard() ) {
					
				// At this point in the program, standard only verifies
				// the password if this is the first run (handled above) or
				// if 30 days has passed since the last VERIFIED run.
	
				if ( !nqllicense.lastAuthorizedAccess30Days() ) {
					nLicense = nqllicense.checkAuthorization();
				}
				
				nLicenseType = 6; 
				
			}
			
			// A plain if, so professional is checked whatever the standard branch did. Enterprise
			// is checked only when the license is not professional.
			if ( nqllicense.isLicenseProfessional() ) {
					
				// Like standard this only verifies the password if this is the first run (handled above) or
				// if 30 days has passed since the last VERIFIED run.
	
				if ( !nqllicense.lastAuthorizedAccess30Days() ) {
					nLicense = nqllicense.checkAuthorization();
				}
				
				nLicenseType = 9;
				
			}
			
			else if ( nqllicense.isLicenseEnterprise() ) {
	
				nLicenseType = 10;
			}
		}
		return nLicense;
	}
	
	
	public int run () {
	
		int nLicense;
		
	    // Threaded runs skip the license check here, and below they also skip clearing vars and
	    // compiling.
	    if ( ! bThread) {
	      nLicense =  checkAuthorization (); 
		  if ( nLicense == 1 ) {  //  unauthorized access
	        reportError ("Authorization Error: Unauthorized");
			nErrors++;
	        return nErrors;  
		  }
		  else if ( nLicense == 8 ) {  //  evaluation expired
	        reportError ("Authorization Error: Evaluation Expired");
			nErrors++;
	        return nErrors;  
		  }
	    
		  else if ( nLicense == 2 ) {  //  must upgrade
	        reportError ("Authorization Error: Please upgrade to the latest version of AlsaTor.");
			nErrors++;
	        return nErrors;  
		  }
	
	    }
	
		msStartTime = System.currentTimeMillis();
	
	    sOutput.delete  ( 0,  sOutput.length());
	    sErrorLog.delete ( 0,  sErrorLog.length());
		sExecutionLog.delete (0, sExecutionLog.length());
		
		nErrors = 0;
		nCompilationErrors = 0;
	
	    dStartRun = System.currentTimeMillis(); 
	
		bWaitConsole = false;
		bConsoleOpen = false;
		
	
		if ( stack == null ) stack = new NQLStack (this);
		if ( vars == null ) vars = new Variables (this);
		
		bIgnoreWhiteSpace = false;
		
	    stack.clear();

		String sScript = this.sScript;
		// The appended newline ensures every #include line has a terminating newline, so
		// indexOf("\n") below never returns -1.
		this.sScript = sScript + "\n";

		// expand #include directives that are not inside strings or comments
		int nIndex = this.sScript.indexOf ( "#include" );
		int nIndex2 = 0;
		int fileLength = 0;
		String sInclude = new String();
		String sFileSpec = new String();
		while ( nIndex != -1 )
			{
			nIndex2 = this.sScript.indexOf( "\n", nIndex );
			// Directives inside strings or comments stay as text; skip the 8 characters of
			// "#include" and search on.
			if ( inStringOrComment ( nIndex, this.sScript ) != 0 )
				{
				nIndex = this.sScript.indexOf ( "#include", nIndex + 8 );
				continue;
				}
			// nIndex + 9 skips "#include" and one separator character. The rest of the line,
			// trimmed, is the file spec.
			sFileSpec = this.sScript.substring ( (nIndex+9 ), nIndex2 );
			sFileSpec = sFileSpec.trim();
			try {
				RandomAccessFile inputFile = new RandomAccessFile( new NQLStdFile ( sFileSpec ).getFileObj(), "r");
		        fileLength = (int) inputFile.length();
		        byte[] fileBuffer = new byte[fileLength];
		        inputFile.read( fileBuffer, 0, fileLength );
		        inputFile.close();
		        sInclude = new String(fileBuffer);

				// When the directive's newline is the script's last character, nothing follows it
				// and the newline is dropped. Otherwise the newline is put back after the included
				// text.
				if ( nIndex2 < ( this.sScript.length () -1 ) )
					this.sScript = this.sScript.substring ( 0, nIndex ) + sInclude + "\n" + this.sScript.substring ( nIndex2+1);
				else
					this.sScript = this.sScript.substring ( 0, nIndex ) + sInclude;
				// Searching again from nIndex, not past the inserted text, also expands #include
				// directives inside the included file.
				nIndex = this.sScript.indexOf ( "#include", nIndex );
	        }
			catch (FileNotFoundException e) {
	           // The directive is cut out but its newline is kept, and the run stops here
	           // returning nErrors.
	           this.sScript = this.sScript.substring ( 0, nIndex ) + this.sScript.substring ( nIndex2 );
	           reportError( "#include " + sFileSpec + "\n" + "Include file not found.");
	           nErrors++;
	           return nErrors;  
	  			}
	     catch (IOException e) {
				this.sScript = this.sScript.substring ( 0, nIndex ) + this.sScript.substring ( nIndex2 );
				reportError("?Disk/file error attempting to include file \"" +
									sFileSpec + "\"");
				nErrors++;
				return nErrors;
			}
		}

		// Only non-threaded runs compile. On failure the compilation error count is returned and
		// nothing is executed.
		if ( bThread == false ) {
			vars.clear();
			addToExecutionLog("Phase 1: Compiling");
			if ( compile() == false ) {
				addToExecutionLog("    " + nCompilationErrors + " compilation errors\n");
				return nCompilationErrors;  // return abort
			}
		
			addToExecutionLog("    " + nTokens + "-byte token stream generated");
		}
		
		// Reset so the returned count covers only errors from execution.
		nErrors = 0;
		addToExecutionLog("Phase 2: Executing token stream");
		
		executeTokenStream();
		
		// The console is closed only if it was opened and bWaitConsole is not set.
		if ( bConsoleOpen && ! bWaitConsole && consoleListener != null ) 
			consoleListener.closeConsole(); 
	
		addToExecutionLog("End of execution");
		
		// Each non-null component is terminated before being released below, so the next run
		// starts with none.
		if ( db != null ) db.terminate();
		if ( file != null ) file.terminate();
		if ( ftp != null ) ftp.terminate();
		if ( graphics != null ) graphics.terminate();
		if ( mail != null ) mail.terminate();
		if ( match != null ) match.terminate();
		if ( neural != null ) neural.terminate();
		if ( news != null ) news.terminate();
		if ( socket != null ) socket.terminate();
		if ( string != null ) string.terminate();
		if ( web != null ) web.terminate();
		if ( telnet != null ) telnet.terminate();
		if ( datetime != null) datetime.terminate();
		if ( html != null) html.terminate();
		if ( xml != null) xml.terminate();
		if ( print != null) print.terminate();
		if ( pCurrDir != null) pCurrDir.terminate();
		if ( ofx != null) ofx.terminate();
		if ( pipe != null) pipe.terminate();
		if ( comm != null) comm.terminate();
		if ( regexp != null) regexp.terminate();
		
		// release the components; stack and vars are kept
		db = null;
		file = null;
		ftp = null;
		graphics = null;
		mail = null;
		match = null;
		neural = null;
		news = null;
		socket = null;
		string = null;
		web = null;
		telnet = null;
		mdi = null;
		html = null;
		datetime = null;
		html = null;
		xml = null;
		print = null;
		pCurrDir = null;
		ofx = null;
		pipe = null;
		comm = null;
		regexp = null;
		
	    return nErrors;
	}
	
	
	
		
	public void terminate () 
		{
		}
	
	public synchronized String getOutput() {
		return sOutput.toString();
	}
	
	public String setLookupName( String sVarName) {
	    // Determine if subscript is a constant or variable
	
	    String sLookupName = "";
	    int nPos = sVarName.indexOf("[");
	    int nLen = sVarName.length();
	    // Expects sVarName like "a[i]": the subscript is everything between the first "[" and the
	    // last character, which is taken to be "]". An empty subscript makes substring(0, 1)
	    // throw.
	    String sSubscript = sVarName.substring( nPos + 1, nLen - 1);
	
	    // A subscript starting with a digit is a constant, and the name is used as is.
	    if ( sSubscript.substring( 0, 1).compareTo( "0" ) >= 0 &&
	    		sSubscript.substring( 0, 1).compareTo( "9" )<= 0 ) {
	        sLookupName = sVarName;
	    }
		else if ( bCompiling ) {
			// Variable values are not known while compiling, so element 0 is used.
			sLookupName = sVarName.substring( 0, nPos ) + "[0]";
		}
		else {
	        // For example, "a[i]" with i holding "3" gives "a[3]". A value with a decimal point is
	        // reported, but the name is still returned.
	        sLookupName = sVarName.substring( 0, nPos ) +
	                       "[" + vars.getVar( sSubscript ) + "]";
	        String sArrayIndex = vars.getVar( sSubscript );
	        int nPos2 = sArrayIndex.indexOf( new String("."));
	        if ( nPos2 != -1 ) {
	        	reportError("Illegal Array subscript in variable " + sLookupName);
	        }
	    }
	    return sLookupName;
	}

	public void setScript( String sScript ) 
		{
		this.sScript = sScript;
		}
	public void setSystemUserDir ( String sUserDir )
		{
		// System properties are process-wide, so this changes user.dir for every NQL instance and
		// all other code in the JVM.
		System.setProperty( "user.dir", sUserDir);
		}
	public void setInput ( String sInput )
		{
		this.sInput = sInput;
		}
	/**
	 * The tag search is case-insensitive and uses the first opening and first closing tag. It
	 * returns "" when either tag is missing or the closing tag comes first. For "ID" and input
	 * "<id>42</id>", nPos1 becomes 0 + 2 + 2 = 4 and nPos2 is 6, giving "42".
	 */
	public String getInput( String sVarName )
		{
		// looks up the text between <name> and </name> in the input
		String sInputLower = sInput;
		sInputLower = sInputLower.toLowerCase();
		String sVarNameLower = sVarName;
		sVarNameLower = sVarNameLower.toLowerCase();

		int nPos1, nPos2;
		nPos1 = sInputLower.indexOf( "<" + sVarNameLower + ">");
		if ( nPos1 != -1)
			{
			nPos2 = sInputLower.indexOf( "</" + sVarNameLower + ">");
			if ( nPos2 != -1 && nPos2 > nPos1 )
				{
				nPos1 += sVarName.length() + 2; // pass over <name>
				return sInput.substring(nPos1, nPos2);
				}
			}
		return "";
		}
		
	public String getExecutionLog()
		{
		// log is limited to 2 KB
		String sExc = sExecutionLog.toString();
		return leftString ( sExc, 2048 ); // 2 KB
		}
	
	public String getErrorLog()
		{
		String sErr = sErrorLog.toString();
		return leftString ( sErr, 2048 ); // 2 KB
		}
	
	public void setExecutionLog ( boolean bEnabled )
		{
		bExecutionLog = bEnabled;
		sExecutionLog.delete ( 0, sExecutionLog.length() ); // delete old execution log, if any
		}
	
	public void setErrorLog ( boolean bEnabled )
		{
		bErrorLog = bEnabled;
		sErrorLog.delete ( 0, sErrorLog.length() ); // delete old error log, if any
		}
	
	public void clear ()
		{
		// clears input and output
		sInput = "";
		sOutput.delete ( 0, sOutput.length() );
		sExecutionLog.delete ( 0, sExecutionLog.length() ); // delete old execution log, if any
		sErrorLog.delete ( 0, sErrorLog.length() ); // delete old error log, if any
		nErrors = 0;
		
		}
	
	
	
	private ConsoleListener consoleListener;
	
	private String sScript;
	
	private String sInput;
	
	private boolean bExecutionLog = false;
	private boolean bErrorLog = false;
	
	private String sAppName = new String ("AlsaTor");
	
	private int nLicenseType = 1;
	int nTokens = 0;
	public String sAppPath = "";

}
