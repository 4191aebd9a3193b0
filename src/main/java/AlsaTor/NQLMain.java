/*
 * Runs an NQL script from the command line and drives its console prompts. main parses the flags.
 * -h is checked in a first pass, then -v, -s and -l are handled in a second pass in argument
 * order. For -s, main reads the whole script file into a string and hands it to an NQL instance
 * wired to the Show, Notify and ConsoleWindow listeners. It then runs the script and prints the
 * output and error log. The listeners and exit block on the shared stdin reader until the user
 * types a confirming letter, and each error and the end of a script run go through exit.
 */
package AlsaTor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class NQLMain {

/**
 * Prints a value the script shows and blocks until the user enters c. The loop also ends when
 * standard input reaches end of stream, because readLine then returns null.
 */
public class Show implements ShowListener
{
    /**
     * Synchronized on the single listener instance, so concurrent calls from different runs prompt
     * one at a time.
     */
    public synchronized void doShow( int nRunID, String sTitle, String sValue )
    {
        System.out.println("\nShow:");
        System.out.println(sValue);
        
        String sLine = new String();
        while ( sLine != null && sLine.equals("c") == false ) {
            System.out.print("\nPlease type c to continue:");
            try {
                sLine = in.readLine();
            } catch ( IOException e ) {
            }
        }
    }
}

public class Notify implements NotifyListener
{
    public synchronized void doNotify( int nRunID, String sValue )
    {
        String sMsg = new String("\nNotification from NQL script");
        
        // main calls nql.run(-1), and a run ID of -1 gets no thread label. Any other ID is
        // labelled, so 3 gives " (background thread 3):".
        if ( nRunID == -1 ) {
            sMsg = sMsg + ":\n\n" + sValue;
        } else {
            Integer nID = new Integer( nRunID );
            sMsg = sMsg + " (background thread " + nID + "):\n\n" + sValue;
        }
            
        System.out.println(sMsg);
        
        String sLine = new String();
        while ( sLine != null && sLine.equals("c") == false ) {
            System.out.print("\nPlease type c to continue:");
            try {
                sLine = in.readLine();
            } catch ( IOException e ) {
            }
        }

    }
}

/**
 * Assigns the static listeners, so main must construct an NQLMain before wiring them into NQL.
 * Show and Notify are inner classes and need this enclosing instance.
 */
public NQLMain()
{
    //Constructor
    show = new Show();
    notify = new Notify();
    console = new ConsoleWindow();
}

static Show show;
static Notify notify;
static ConsoleWindow console;

/**
 * The one reader of standard input that every prompt shares, so lines typed ahead or piped are
 * not lost in another prompt's buffer.
 */
static BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

public static void main(String[] args) 
{
    NQLMain main = new NQLMain();
    main.invokedStandalone = true; 
    
    boolean bRunScript = false;     // -s
    String  sFileName = new String();   // Filename
    
    String sScript = new String();
    String sName = new String();
    String sCompany = new String("Sample Company");
    String sKey = new String();
    boolean bDisplayVersion = false;    // -v
    boolean bSetLicense = false;    // -l
    // With no arguments at all, the usage text is printed and the program exits with status 0.
    if ( args.length > 0 ) {
        int i;
        
        //
        // Help is a special case
        //
        for ( i = 0; i < args.length; i++ ) {
            // -h is scanned in its own pass so it wins wherever it appears, before any license
            // check or script run.
            if ( args[i].compareToIgnoreCase("-h") == 0 ) {
                printHelp();
                exit(0);
            }
        }
        
        //
        // Process all the other arguments
        //
        for ( i = 0; i < args.length; i++ ) {

            //
            // -v (version)
            //
            if ( args[i].compareToIgnoreCase("-v") == 0 )
                bDisplayVersion = true;
            
            //
            // -s filename (specify script to run)
            //                      
            if ( args[i].compareToIgnoreCase("-s") == 0 ) {
                // -s consumes the next argument as the file name and skips it with i++. A trailing
                // -s with nothing after it exits with status -1.
                if ( i+1 < args.length ) {
                    sFileName = args[i+1];
                    i++;
                } else {
                    System.out.println("Please specify a filename when using the -s option. -s filename.");
                    exit(-1);   
                }
                bRunScript = true;
            }
                
            //
            // -l (set license)
            // 
            if ( args[i].compareToIgnoreCase("-l") == 0 ) {
                NQLLicense nqllicense = new NQLLicense();
                    
                boolean bAccept = false;
                // A result of 0 accepts and 1 refuses with a message. For 7, displayLicenseText
                // decides. Any other value keeps bAccept false, which leads to exit.
                int nLicense = nqllicense.checkAuthorizationLightHammer( System.getProperty("user.dir") );
                if ( nLicense == 0 ) {
                    bAccept = true;
                } else if ( nLicense == 1 ) {
                    bAccept = false;
                    System.out.println("You are not authorized for this version of NQL");
                } else if ( nLicense == 7 ) {
                    bAccept = nqllicense.displayLicenseText();
                }
                
                if ( bAccept == false ) {
                    // On refusal during a first run, the INI file is deleted before exiting.
                    if ( nqllicense.isFirstRun() )
                        nqllicense.deleteINIFile();
                    exit(-1);
                }
            }
            
        }   
        
        // The version prints after every argument is parsed, before any script runs.
        if ( bDisplayVersion ) {
            System.out.println(NQL_VERSION);
        }
        
        //
        // Run script
        //
        if ( bRunScript ) {
            
            BufferedReader file = null;
            String sFileNameParent = new String();
            try 
            {
                // Any failure opening the file, from NQLStdFile or FileReader, is caught as
                // Exception and ends with status -1.
                file = new BufferedReader( new FileReader( new NQLStdFile(sFileName).getFileObj() ) );
                // The script's folder, made absolute, becomes the script's user directory.
                sFileNameParent = new File(sFileName).getAbsoluteFile().getParent();
            } 
            catch (Exception fnf) 
            {
                System.out.println("Trouble opening file " + sFileName);
                exit(-1);
            }
            try 
            {
                String s;
                // Each line is re-terminated with \n, so a file with lines a and b becomes
                // "a\nb\n" whatever its original line endings.
                while ( ( s = file.readLine() ) != null)
                    sScript = sScript + s + "\n";

                file.close();
            } 
            catch (IOException ioe) 
            {
                System.out.println("Trouble reading file " + sFileName);
                exit(-1);
            }
            
            NQL nql = new NQL();
            nql.setAppName( "nqlmain" );
            // getParent returns null when the absolute path has no parent, and then NQL's user
            // directory is left unchanged.
            if ( sFileNameParent != null )
                nql.setSystemUserDir( sFileNameParent );
            nql.addShowListener(show);
            nql.addNotifyListener(notify);
            nql.addConsoleListener(console);
            nql.setExecutionLog( true );
            nql.setErrorLog( true );
            nql.setScript( sScript );
            System.out.println( "\nRunning script..." );
            
            // The returned error count becomes the process exit status.
            int nErrorCount = nql.run(-1);
            
            nql.removeShowListener();
            nql.removeNotifyListener();
            nql.removeConsoleListener();
            
            String sLog = nql.getExecutionLog();
            String sErrors = nql.getErrorLog();
            String sOutput = nql.getOutput();
            
            // Empty logs are replaced with placeholder text so each section prints something.
            if   (sErrors.equals(""))
                sErrors = "No Errors";
            if (sOutput.equals(""))
                sOutput = "No Output";
            
            System.out.println("\n\nNQL Output:\n" + sOutput + "\n\n");
            System.out.println("\n\nNQL Error log:\n" + sErrors + "\n\n");
            
            exit(nErrorCount);
        }
        
        // Arguments were given but no script was requested, so main returns without the exit
        // prompt.
        return;
    }
    
    System.out.println("Please specify one of the following arguments.");
    printHelp();
    exit(0);
}       

private static void printHelp()
{
    System.out.println("[-v][-s FileName][-l LicenseType CompanyName sKey]\n");
    System.out.println("-v Displays NQL version number.");
    System.out.println("-s FileName Run the NQL script in FileName.");
    System.out.println("-l Run the license manager.");
    System.out.print("-h Displays this help.");        
}

/**
 * Prints the status and waits for x before calling System.exit with the same status. End of input,
 * where readLine returns null, also ends the wait.
 */
private static void exit( int nStatus )
{
    char ch[] = new char[1];
    Integer intStatus = new Integer(nStatus);
    
	System.out.println( "\nExit Status: " + intStatus.toString() );
	String sLine = new String();
	while ( sLine != null && sLine.equals("x") == false ) {
		System.out.print("Please type x to exit:");
		try
		{
			sLine = in.readLine();
		}
		catch ( IOException e )
		{
			// Ignore read errors and prompt again
		}
	}
    System.exit( nStatus );
}


private boolean   invokedStandalone = false;   

/**
 * Printed by the -v option.
 */
private static final String NQL_VERSION  = "1.1.0";

} // NQLMain
