package AlsaTor;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/* ***************************************************************************************************************************
*  NQLFTP Class...
*    Purpose: add the ability to do FTP commands in NQL
* ***************************************************************************************************************************/
public class NQLFTP {
   /**
    * nql supplies the parameters (sItem, nItemType, nParams), the value stack, error reporting and
    * the bFailed result flag.
    */
   NQL nql;
   
   private final int    MAX_FTP_SESSIONS = 10;
   /**
    * A slot holds a live session or null; sSessionID at the same index holds its name, "" for the
    * unnamed session.
    */
   private FTPSession[] ftpSess = new FTPSession[MAX_FTP_SESSIONS];
   private String[]     sSessionID = new String[MAX_FTP_SESSIONS]; // parallel array to the ftpSess array to ID the sessions
   /**
    * Counts occupied slots and is checked against MAX_FTP_SESSIONS before a slot is taken.
    */
   private int          nSessions; // the no. of current ftp sessions active
   private int          nSessIndex; // the index in the ftpSess array where the current request follows
   /**
    * Calls that pass no session id act on this slot, i.e. the one most recently opened or named.
    */
   private int          nCurrSess; // the index in the ftpSess array of the current session
   private int          nNameIndex;
   private boolean      bDefaultSessCreated = false;  // boolean that keeps track if a session has been created that 
                                                      // doesn't have an identifier
   
   private String       sIdentity = "";
   private String       sFTPusername = ""; // ftp sessions logon user name
   private String       sFTPpassword = ""; // ftp sessions logon password
   private String       sFTPaccount = ""; // ftp sessions logon account
   private String       sCurrDir = ""; // shadow of the current local directory
   private String       sLineSep = ""; // the value of the line separator character/s
   private String       sExecErrMsg = ""; // used by the ftpexec method to report back ftp sub-command errors
   
   public NQLFTP(NQL nClass) {
      nql = nClass; // used to have access to NQL's data
      nSessions = 0; nSessIndex = 0; // setup the ftp session vars (index, identifier, e.t.c.)
      nCurrSess = 0;
      nNameIndex = -1;
      for ( int i = 0; i < MAX_FTP_SESSIONS; i++ ) {
         ftpSess[i] = null;
         sSessionID[i] = "";
      }
      // Used with an empty password and account until ftpidentity changes them, and only for
      // sessions opened afterwards.
      sFTPusername = "anonymous"; // allow an anonymous login by default
      sCurrDir = System.getProperty("user.dir"); // get the current local directory
      // sCurrDir always ends with a separator so a file name can be appended directly; ftplcd and
      // the lcd command keep this rule.
      if ( !sCurrDir.endsWith(File.separator) ) sCurrDir = sCurrDir + File.separator;
      // Used to join listing entries and the lines written by mdir and mls.
      sLineSep = System.getProperty("line.separator"); // get the line end character/s
   }
   
   /**
    * Finds the slot named sID and stores it in nSessIndex. The first match wins; setting i to
    * MAX_FTP_SESSIONS ends the loop. On no match nSessIndex keeps its old value.
    */
   private boolean IndexSession(String sID) {
      boolean bFound = false;
      for ( int i = 0; i < MAX_FTP_SESSIONS; i++ ) {
         if ( sID.equals(sSessionID[i]) ) {
            bFound = true;
            nSessIndex = i;
            i = MAX_FTP_SESSIONS;
         }
      }
      return bFound;
   }
   
   private boolean isWithinDir(String sBase, String sPath) { // true when sPath resolves to a location below sBase
      try {
         // Canonical paths resolve ".." and symbolic links before the comparison.
         String sBaseCanon = new File(sBase).getCanonicalPath();
         // The trailing separator keeps a sibling such as "/data/ab" from passing as inside
         // "/data/a"; sBase itself does not match, only paths below it.
         if ( !sBaseCanon.endsWith(File.separator) ) sBaseCanon = sBaseCanon + File.separator;
         return new File(sPath).getCanonicalPath().startsWith(sBaseCanon);
      } catch (IOException e) {
         // A path that can't be resolved counts as outside.
         return false;
      }
   }
   
   private boolean CreateSession(String sID) { // creates a slot for a new session - NOTE could be a session with no ID
      boolean bCreated = false;
      // Fails at once when every slot is counted as used.
      if ( nSessions >= MAX_FTP_SESSIONS ) return false;
      for ( int i = 0; i < MAX_FTP_SESSIONS; i++ ) {
         // The slot stays null until the caller stores the new FTPSession, so the caller must fill
         // ftpSess[nSessIndex] or undo nSessions before the next CreateSession, otherwise the same
         // slot is handed out again.
         if ( ftpSess[i] == null ) {
            sSessionID[i] = sID; // store the session ID
            nSessIndex = i; // set the session index var
            nCurrSess = nSessIndex; // ... and set the current ftp session index to the same
            nSessions++; // increment the no. of ftp sessions active
            bCreated = true;
            i = MAX_FTP_SESSIONS; // finish the loop
         }
      }
      return bCreated;
   }
// ***************************************************************************************************************************
// NQL method (callable from NQL) - used to change the current working directory of the remote ftp server
// ***************************************************************************************************************************
   public void ftpcd() {
      // The directory is the argument after the optional session id, or is popped from the stack
      // when that item is empty.
      nql.reduceExpressions();
      String sDir = ""; // holds the passed in directory
   
      if ( nSessions <= 0 ) { // there should at least be 1 session active
         nql.reportError("Unable to FTPCD - no ftp sessions are open");
         nql.bFailed = true;
         return;
      }
      int nStart = 0;
      if ( nql.nParams > 0 ) {
         nStart = 1;
         if ( nql.nItemType[1] == 5 ) {
            if ( !IndexSession(nql.sItem[1]) ) { // is the identifier valid
               nql.reportError("Unable to FTPCD - session id " + nql.sItem[1] + " not found.");
               nql.bFailed = true;
               return;
            }
            nStart = 2;
            nCurrSess = nSessIndex;
         }
      }
      
      if ( nql.sItem[nStart].length() <= 0 ) sDir = nql.stack.popString(); // get from stack
      else {
         sDir = nql.argumentValue(nStart);
         // An argument that evaluates to an empty string moves up one level.
         if ( sDir.length() <= 0 ) sDir = ".."; // be nice here...
      }
      // nql.bFailed is left as it was on this path.
      if ( sDir.length() <= 0 ) return; // do sweet nothing if an empty dir is passed in
   
      if ( !ftpSess[nCurrSess].Cd(sDir) ) {
         nql.reportError("Unable to FTPCD - " + ftpSess[nCurrSess].msgReturned);
         nql.bFailed = true;
      } else nql.bFailed = false;
   }
   
// ***************************************************************************************************************************
// NQL method (callable from NQL) - used to close the current (or a passed in) ftp session
// ***************************************************************************************************************************
   public void ftpclose() {
      // An unknown id is only written to the execution log; bFailed is not set.
      if ( nSessions <= 0 ) return; // no sessions are open - simply exit
      if ( nql.nItemType[1] == 5 ) { // if the 1st. parameter is a string (ie. identifier)
         if ( !IndexSession(nql.sItem[1]) ) { // is the identifier valid
            nql.addToExecutionLog("Unable to FTPCLOSE - session id " + nql.sItem[1] + " not found.");
            return;
         }
         nCurrSess = nSessIndex;
      }
      // QUIT is sent before the slot is cleared, and the cleared slot can then be reused by
      // CreateSession. Another open session, if any, then becomes the current one.
      ftpSess[nCurrSess].Close();
      nSessions--;
      ftpSess[nCurrSess] = null;
      if ( sSessionID[nCurrSess].length() == 0 ) bDefaultSessCreated = false; // the unnamed session may be opened again
      for ( int i = 0; i < MAX_FTP_SESSIONS; i++ ) if ( ftpSess[i] != null ) nCurrSess = i;
      nql.bFailed = false;
   }
   
// ***************************************************************************************************************************
// NQL method (callable from NQL) - used to delete a remote file using the current ftp session
// ***************************************************************************************************************************
   public void ftpdelete() {
      boolean bDoSansSession = false;
      nql.reduceExpressions();
      
      String sServer = "";
      String sDir = "";
      String sRemFile = ""; // the remote file name
      
      // With no session in the current slot the call is one-shot: parameter 1 is the server, 2 the
      // remote directory, 3 the file. A temporary session on the default port is opened, used and
      // closed; it is never stored in ftpSess, so it does not count against MAX_FTP_SESSIONS.
      if ( ftpSess[nCurrSess] == null )         bDoSansSession = true;
      if ( !bDoSansSession ) { // yup have a session available to use (ie. currently active)
         int nStart = 1; // where to start getting the parameters (nql.sItem[?]) from
         if ( nql.nItemType[1] == 5 ) { // if the 1st. parameter is a string (ie. identifier)
            if ( !IndexSession(nql.sItem[1]) ) { // is the identifier valid
               nql.reportError("Unable to FTPDELETE - session id " + nql.sItem[1] + " not found.");
               nql.bFailed = true;
               return;
            }
            nStart = 2;
            nCurrSess = nSessIndex;
            // With a session id every parameter moves one place to the right.
            sDir = nql.argumentValue(2);
            sRemFile = nql.argumentValue(3);
         } else { // get the parameters for the single session case 
            sDir = nql.argumentValue(1);
            sRemFile = nql.argumentValue(2);
         }
         
         if ( !ftpSess[nCurrSess].Delete(sDir,sRemFile) ) {
            nql.reportError("Unable to FTPDELETE - " + ftpSess[nCurrSess].msgReturned);
            nql.bFailed = true;
         } else nql.bFailed = false;
      } else { // NO session currently active
         // Taken as raw items, not through argumentValue.
         sServer = nql.sItem[1];
         sDir = nql.sItem[2];
         sRemFile = nql.sItem[3];
         
         try {
            FTPSession ftpSingle = new FTPSession(sServer,0);
            // The temporary session logs on with the values set by ftpidentity.
            if ( !ftpSingle.Open(sFTPusername, sFTPpassword, sFTPaccount, true) ) {
               nql.reportError("Unable to FTPDELETE - logon error: " + ftpSingle.msgReturned);
               nql.bFailed = true;
               ftpSingle = null;
               return;
            }
            if ( !ftpSingle.Delete(sDir, sRemFile) ) {
               nql.reportError("Unable to FTPDELETE - IO error: " + ftpSingle.msgReturned);
               nql.bFailed = true;
               ftpSingle = null;
               return;
            }
            ftpSingle.Close(); // sign off now that the file has been deleted
            ftpSingle = null;
            nql.bFailed = false;
         }  catch(Exception e) {
            nql.reportError("Exception occurred during FTPDELETE - " + e.getMessage());
            nql.bFailed = true;
            return;
         }
      }
   }
   
// ***************************************************************************************************************************
// NQL method (callable from NQL) - used to obtain a view of a remote directory using the current ftp session
//
//   NOTE: if an optional ftp session identifier is passed - then the following parameters are in the 2,3 positions
//         respectively:
//         A) remote directory
//         B) remote directory mask
//
//         if no optional ftp session identifier is passed - then the following parameters are in the 1,2 positions
//         respectively:
//         A) remote directory
//         B) remote directory mask
// ***************************************************************************************************************************
   public void ftpdir() {
      nql.reduceExpressions();
      String sDir = ""; // default to no directory specified
      String sMask = "";
      String sResult = "";
   
      if ( nSessions <= 0 ) { // there should at least be 1 session active
         nql.reportError("Unable to FTPDIR - no ftp sessions are open");
         nql.bFailed = true;
         return;
      }
      int nStart = 1; // default is that the optional string id is not present
      if ( nql.nItemType[1] == 5 ) { // if the 1st. parameter is a string (ie. identifier)
         if ( !IndexSession(nql.sItem[1]) ) { // is the identifier valid
            nql.reportError("Unable to FTPDIR - session id " + nql.sItem[1] + " not found.");
            nql.bFailed = true;
            return;
         }
         nStart = 2;
         nCurrSess = nSessIndex; // set the session ID
         // The count includes the id: 3 means id, directory and mask; 2 means id and mask.
         if ( nql.nParams == 3 ) { // we have a directory and a mask
            sDir = nql.argumentValue(2);
            sMask = nql.argumentValue(3);
         } else if ( nql.nParams == 2 ) { // only a mask
            sMask = nql.argumentValue(2);
         }
      } else if ( nql.nParams == 2 ) { // no optional session identifier
         sDir = nql.argumentValue(1);
         sMask = nql.argumentValue(2);
      } else if ( nql.nParams == 1 ) { // no optional session identifier
         sMask = nql.argumentValue(1);
      }
      
      // On success the listing is pushed on the NQL stack for the script to pop.
      if ( !ftpSess[nCurrSess].Dir(sDir,sMask,false) ) { // if an error occurred
         nql.reportError("Unable to FTPDIR - " + ftpSess[nCurrSess].msgReturned);
         nql.bFailed = true;
      } else {
         sResult = ftpSess[nCurrSess].dataReturned;
         nql.stack.pushString(sResult);
         nql.bFailed = false;
      }
   }
   
// ***************************************************************************************************************************
/// NQL method (callable from NQL) - runs the ftp commands found in a local command file. The first command must be an
///  'open', followed by a user name line and a password line.
///  parameters: A) the local file to use as the command file
// ***************************************************************************************************************************
   public void ftpexec() {
      // After the logon lines each line of the command file is "command params", split at the
      // first space: "get pub a.txt" gives command "get" and params "pub a.txt".
      NQLStdFile fileFind = null;
      BufferedReader reader = null;
      boolean bDoSansSession = false;
      String sLine,sLastLine;
      nql.reduceExpressions();
      String sFile = nql.argumentValue(1);
      
      try {
         fileFind = new NQLStdFile(sFile);
      } catch (Exception e) { // unable to create the file
         nql.reportError("Unable to FTPEXEC - bad command file name - " + sFile);
         nql.bFailed = true;
         return;
      }
      
      if ( !fileFind.exists() ) {
         nql.reportError("Unable to FTPEXEC - command file - " + sFile + " not found");
         nql.bFailed = true;
         return;
      }
      boolean bCont = true;
      sLine = ""; sLastLine = "";
      FTPSession ftpSingle = null;
      
      try {
         sExecErrMsg = ""; // initially no error
         reader = new BufferedReader(new FileReader(fileFind.getFileObj()));
         String sCommand = ""; 
         String sParams = "";
         int nPos = -1;
         int nLines = 0;
         char SPACE = ' ';
         boolean bNoParams = false;
         
         sLine = reader.readLine();
         while ( sLine != null && bCont ) {
            nLines++;
            nPos = sLine.indexOf(SPACE);
            if ( nPos == -1 ) { // no params, just the driving command
               bNoParams = true;
               sCommand = sLine;
            } else {
               sCommand = sLine.substring(0,nPos);
               sParams = sLine.substring(nPos+1);
            }
            
            // The first line must be "open host [port]"; line 2 is the user name and line 3 the
            // password. An empty or missing user or password line keeps the current value; a
            // non-empty one replaces it for later sessions as well.
            if ( nLines == 1 ) { // have to do an 'open' as a 1st. command
               if ( !sCommand.equalsIgnoreCase("open") ) {
                  nql.reportError("Unable to FTPEXEC - open must be first command - found: " + sCommand);
                  nql.bFailed = true;
                  bCont = false;
                  break;
               }
               int nPort = 0; String sServer = "";
               nPos = sParams.indexOf(SPACE);
               if ( nPos != -1 ) {
                  sServer = sParams.substring(0,nPos);
                  // Without a port 0 is passed, which FTPSession reads as the default 21.
                  nPort = nql.toInt(sParams.substring(nPos+1));
               } else sServer = sParams.trim();
               
               // next 2 lines must be user and pass
               sLine = reader.readLine();
               nLines++;
               if ( sLine != null && sLine.length() > 0 ) sFTPusername = sLine.trim();
               sLine = reader.readLine();
               nLines++;
               if ( sLine != null && sLine.length() > 0 ) sFTPpassword = sLine.trim();
               // now actually try to open the link
               try {
                  ftpSingle = new FTPSession(sServer,nPort);
                  if ( !ftpSingle.Open(sFTPusername, sFTPpassword, sFTPaccount, true) ) {
                     nql.reportError("Unable to FTPEXEC - logon error: " + ftpSingle.msgReturned);
                     nql.bFailed = true;
                     ftpSingle = null;
                     bCont = false;
                  }
               }  catch(Exception e) {
                  nql.reportError("Exception occurred during FTPEXEC: open - " + e.getMessage());
                  nql.bFailed = true;
                  ftpSingle = null;
                  bCont = false;
               }
               
            } else { // not the 1st. command - should be in session
               // executeCommand's result decides whether reading goes on; the first failure ends
               // the run.
               if ( ftpSingle != null ) { // have an outstanding logon to ftp server
                  bCont = executeCommand(ftpSingle, sCommand, sParams);
                  // bye, close, quit and disconnect end the session: later lines need a new 'open'
                  if ( ftpSingle.controlSocket == null || ftpSingle.controlSocket.isClosed() ) ftpSingle = null;
               } else { // currently not in session
                  // Outside a session only 'open' is accepted; any other command ends the run.
                  if ( sCommand.equalsIgnoreCase("open") ) {
                     // this command SHOULD be allowed in cases when you allready logged off
                     int nPort = 0; String sServer = "";
                     nPos = sParams.indexOf(SPACE);
                     if ( nPos != -1 ) {
                        sServer = sParams.substring(0,nPos);
                        nPort = nql.toInt(sParams.substring(nPos+1));
                     } else sServer = sParams.trim();
                     try {
                        ftpSingle = new FTPSession(sServer,nPort);
                        // A reopen passes bUser false: it connects without logging on, so a 'user'
                        // line is expected next to do the logon.
                        if ( !ftpSingle.Open(sFTPusername, sFTPpassword, sFTPaccount, false) ) {
                           nql.reportError("Unable to FTPEXEC - logon error: " + ftpSingle.msgReturned);
                           nql.bFailed = true;
                           ftpSingle = null;
                           bCont = false;
                        }
                     }  catch(Exception e) {
                        nql.reportError("Exception occurred during FTPEXEC: open - " + e.getMessage());
                        nql.bFailed = true;
                        ftpSingle = null;
                        bCont = false;
                     }
                  } else { // not a language command
                     // unknown command - error out completely (ie. close)
                     bCont = false;
                  }
               }
            }
            // Reset so a command without parameters doesn't see the previous line's.
            sParams = ""; // reset the commnad & params
            sCommand = "";
            // Names the line that failed in the final error report.
            sLastLine = sLine; // used in error reporting so as to know what caused the error
            sLine = reader.readLine();
         }
      } catch (IOException e) {
         sLastLine = sLine;
         bCont = false;
      }
      
      // bFailed covers the whole file: false only when every line ran.
      if ( bCont ) nql.bFailed = false;
      else {
         nql.reportError("Unable to FTPEXEC - Error occurred at: " + sLastLine + "\n   " + sExecErrMsg);
         nql.bFailed = true;
      }
      // Any session still held is closed, whatever happened.
      if ( ftpSingle != null ) ftpSingle.Close(); // make sure we get off ftp site
   }
   
// ***************************************************************************************************************************
/// NQL method - a support method for the ftpexec method - performs as the private command processor
///  parameters: A) the ftp session object created specifically for the ftpexec method
///              B) the command being executed within the ftpexec
///              C) the parameters (all), passed to the command within the ftpexec
// ***************************************************************************************************************************
   private boolean executeCommand(FTPSession ftpSingle, String sCommand, String sParams) {
      // Returns false to stop ftpexec, with the reason in sExecErrMsg.
      boolean bRet = true;
      String[] arrayParams = null;
      String sTempParams = sParams;
      
      // A space is appended so every parameter, the last included, is followed by one, and
      // counting spaces counts parameters. Example: "pub a.txt" becomes "pub a.txt " with 2
      // spaces, so nParams is 2. Two adjacent spaces make an empty parameter, and an empty sParams
      // still yields one empty parameter.
      if ( !sTempParams.endsWith(" ") ) sTempParams = sTempParams + " "; // be nice...
      int nParams = 0; // how many parameters do we have?
      int nPos = sTempParams.indexOf((char)32);
      while ( nPos != -1 ) {
         nParams++;
         sTempParams = sTempParams.substring(nPos+1);
         nPos = sTempParams.indexOf((char)32);
      }
      
      // The second pass splits the same way, so arrayParams.length equals nParams.
      if ( nParams > 0 ) { // we have parameters - load up the temporary array with the values
         arrayParams = new String[nParams];
         sTempParams = sParams;
         if ( !sTempParams.endsWith(" ") ) sTempParams = sTempParams + " "; // be nice...
         nPos = sTempParams.indexOf((char)32);
         nParams=0;
         while ( nPos != -1 ) {
            arrayParams[nParams] = sTempParams.substring(0,nPos);
            sTempParams = sTempParams.substring(nPos+1);
            nPos = sTempParams.indexOf((char)32);
            nParams++;
         }
      }
      
      if ( sCommand.equalsIgnoreCase("ascii") ) {
         bRet = ftpSingle.Type("ascii");
         if ( !bRet ) {
            sExecErrMsg = ftpSingle.msgReturned; bRet = false;
         }
      } else if ( sCommand.equalsIgnoreCase("binary") ) {
         bRet = ftpSingle.Type("binary");
         if ( !bRet ) {
            sExecErrMsg = ftpSingle.msgReturned; bRet = false;
         }
      } else if ( sCommand.equalsIgnoreCase("bye") ) {
         ftpSingle.Close(); ftpSingle = null; bRet = true;
      } else if ( sCommand.equalsIgnoreCase("cd") ) {
         if ( arrayParams.length < 1 ) {
            sExecErrMsg = "parameter expected"; bRet = false;
         } else {
            bRet = ftpSingle.Cd(arrayParams[0]);
            if ( !bRet ) sExecErrMsg = ftpSingle.msgReturned;
         }
      } else if ( sCommand.equalsIgnoreCase("close") ) {
         ftpSingle.Close(); ftpSingle = null; bRet = true;
      } else if ( sCommand.equalsIgnoreCase("delete") ) {
         if ( nParams < 1 ) {
            sExecErrMsg = "parameter expected"; bRet = false;
         } else {
            // "delete [dir] file".
            if ( nParams > 1 ) bRet = ftpSingle.Delete(arrayParams[0], arrayParams[1]);
            else bRet = ftpSingle.Delete("", arrayParams[0]);
         
            if ( !bRet ) sExecErrMsg = ftpSingle.msgReturned;
         }
      } else if ( sCommand.equalsIgnoreCase("dir") ) {
         if ( nParams < 1 ) {
            sExecErrMsg = "parameter expected"; bRet = false;
         } else {
            // "dir [dir] mask"; the listing is pushed on the stack.
            if ( nParams > 1 ) bRet = ftpSingle.Dir(arrayParams[0], arrayParams[1], false);
            else bRet = ftpSingle.Dir("", arrayParams[0], false); 
         
            if ( !bRet ) sExecErrMsg = ftpSingle.msgReturned;
         }
         if ( bRet ) nql.stack.pushString(ftpSingle.dataReturned);
      } else if ( sCommand.equalsIgnoreCase("disconnect") ) {
         ftpSingle.Close(); ftpSingle = null; bRet = true;
      } else if ( sCommand.equalsIgnoreCase("get") ) {
         if ( nParams < 2 ) {
            sExecErrMsg = "2 parameters expected"; bRet = false;
         } else {
            String sFile = ""; 
            // "get [dir] remote local". A local name without a separator goes in sCurrDir and an
            // empty one takes the remote name. Example: "get pub a.txt b.txt" reads "pub/a.txt"
            // into sCurrDir + "b.txt".
            if ( nParams > 2 ) {
               sFile = arrayParams[2];
               if ( sFile.length() <= 0 ) sFile = sCurrDir + arrayParams[1];
               else if ( sFile.lastIndexOf(File.separator) == -1 ) { // no separator in passed in string
                  sFile = sCurrDir + sFile;
               }
               bRet = ftpSingle.Get(arrayParams[0], sFile, arrayParams[1]);
            } else {
               sFile = arrayParams[1];
               if ( sFile.length() <= 0 ) sFile = sCurrDir + arrayParams[0];
               else if ( sFile.lastIndexOf(File.separator) == -1 ) { // no separator in passed in string
                  sFile = sCurrDir + sFile;
               }
               bRet = ftpSingle.Get("", sFile, arrayParams[0]);
            }
         
            if ( !bRet ) sExecErrMsg = ftpSingle.msgReturned;
         }
      } else if ( sCommand.equalsIgnoreCase("lcd") ) {
         if ( nParams < 1 ) {
            sExecErrMsg = "parameter expected"; bRet = false;
         } else {
            String sDir = arrayParams[0];
            // "." leaves the local directory as it is.
            if ( sDir.equals(".") ) bRet = true;
            else { 
               String sSep = File.separator;
               // Only the leading ".." is resolved, against sCurrDir. Example: sCurrDir "/home/u/"
               // with ".." gives "/home/".
               if ( sDir.startsWith("..") ) {
                  String sLeft = "";
                  nPos = -1;
                  nPos = sCurrDir.lastIndexOf(sSep);
                  if ( nPos != -1 ) {
                     if ( nPos == sCurrDir.length() - 1 ) { // we have only a separator on the left side
                        sCurrDir = sCurrDir.substring(0,nPos);
                        nPos = sCurrDir.lastIndexOf(sSep);
                        if ( nPos != -1 ) {
                           sLeft = sCurrDir.substring(0,nPos+1); 
                           sDir = sDir.substring(2);
                           sDir = sLeft + sDir;
                        }
                        sCurrDir = sCurrDir + sSep;
                     } else { // we have some stuff on the left side of the separator
                        sLeft = sCurrDir.substring(0,nPos);
                        sDir = sDir.substring(1);
                        sDir = sLeft + sDir;
                     }
                  }
               } else if ( sDir.startsWith(".") ) { // relative to current directory
                  if ( sCurrDir.endsWith(File.separator) ) sCurrDir = sCurrDir.substring(0,sCurrDir.length() - File.separator.length() + 1);
                  sDir = sDir.substring(1);
                  sDir = sCurrDir + sDir;
               }
               // The new directory ends with a separator too, keeping sCurrDir's rule.
               if ( !sDir.endsWith(sSep) ) sDir = sDir + sSep;
               // check that the passed in directory works...
               boolean bLocalSkip = false;
               NQLStdFile fileFind = null;
               
               try {
                  fileFind = new NQLStdFile(sDir);
               } catch (Exception e) { // the passed in directroy is bung...
                  sExecErrMsg = sDir + " is not a valid directory";
                  bRet = false;
                  bLocalSkip = true;
               }
               
               if ( !bLocalSkip ) {
                  if ( !fileFind.isDirectory() ) {
                     sExecErrMsg = sDir + " is not a valid directory";
                     bRet = false;
                  } else { // actually change the directory - and set the property user dir and the local var curr dir
                     // sCurrDir changes only once the directory is confirmed to exist.
                     System.setProperty("user.dir", sDir);
                     sCurrDir = sDir;
                  }
               }
            }
         }
      } else if ( sCommand.equalsIgnoreCase("literal") ) {
         
      } else if ( sCommand.equalsIgnoreCase("ls") ) {
         if ( nParams < 1 ) {
            sExecErrMsg = "parameter expected"; bRet = false;
         } else {
            if ( nParams > 1 ) bRet = ftpSingle.Dir(arrayParams[0], arrayParams[1], true);
            else bRet = ftpSingle.Dir("",arrayParams[0], true);
         
            if ( !bRet ) sExecErrMsg = ftpSingle.msgReturned;
         }
         if ( bRet ) nql.stack.pushString(ftpSingle.dataReturned);
      } else if ( sCommand.equalsIgnoreCase("mdelete") ) {
         String sDir = ""; // default to no directory specified
         if ( nParams < 1 ) {
            sExecErrMsg = "parameter expected"; bRet = false;
         } else {
            // Each parameter is a mask; the names from a short listing are deleted relative to the
            // current remote directory. The first failed deletion stops all further masks.
            for ( int i = 0; i < nParams; i++ ) {
               bRet = ftpSingle.Dir("", arrayParams[i], true);
               if ( !bRet ) sExecErrMsg = ftpSingle.msgReturned;
               
               if ( bRet ) {
                  String sFiles = ftpSingle.dataReturned;
                  if ( !sFiles.endsWith("\n") ) sFiles = sFiles + "\n";
                  nPos = sFiles.indexOf((char)10);
                  String sFile = "";
                  while ( nPos != -1 && bRet ) {
                     sFile = sFiles.substring(0,nPos);
                     sFiles = sFiles.substring(nPos+1);
                     bRet = ftpSingle.Delete(sDir,sFile);
                     nPos = sFiles.indexOf((char)10);
                  }
                  if ( !bRet ) {
                     sExecErrMsg = ftpSingle.msgReturned;
                     i = nParams; // force an exit from this for loop
                  }
               } 
            }
         }
      } else if ( sCommand.equalsIgnoreCase("mdir") ) {
         String sReturned = "";
         if ( nParams < 1 ) {
            sExecErrMsg = "parameter expected"; bRet = false;
         } else { 
            // All parameters but the last are masks; the last is the local file that receives the
            // combined listing. Example: "mdir *.txt *.log out.lst" writes both listings to
            // out.lst. With a single parameter the file is written empty.
            for ( int i = 0; i < nParams - 1; i++ ) { // loop through until second last param
               bRet = ftpSingle.Dir("", arrayParams[i], false);
               if ( !bRet ) sExecErrMsg = ftpSingle.msgReturned;            
               else {
                  sReturned += ftpSingle.dataReturned;
                  if ( !sReturned.endsWith(sLineSep) ) sReturned += sLineSep;
               }
            }
            String sFile = arrayParams[nParams-1]; // now do the last file - write it out
            try {
               NQLStdFile find = new NQLStdFile(sFile);
               // Deleting and recreating means the file holds only this listing.
               if ( find.exists() ) {
                  find.delete();
                  find.createNewFile();
               } else find.createNewFile();
               FileWriter out = new FileWriter(find.getFileObj());
               out.write(sReturned); out.close();
            } catch (IOException e) {
               sExecErrMsg = "Exception occurred attempting to write to " + sFile;
               bRet = false;
            }
         }
      } else if ( sCommand.equalsIgnoreCase("mget") ) {
         String sDir = ""; // default to no directory specified
         if ( nParams < 1 ) {
            sExecErrMsg = "parameter expected"; bRet = false;
         } else {
            for ( int i = 0; i < nParams; i++ ) {
               // Names only (short list) are fetched for each mask, then each file is downloaded
               // into sCurrDir.
               bRet = ftpSingle.Dir("", arrayParams[i], true);
               if ( !bRet ) sExecErrMsg = ftpSingle.msgReturned;
               
               if ( bRet ) {
                  String sFiles = ftpSingle.dataReturned;
                  if ( !sFiles.endsWith("\n") ) sFiles = sFiles + "\n";
                  nPos = sFiles.indexOf((char)10);
                  while ( nPos != -1 && bRet ) {
                     String sRemFile = sFiles.substring(0,nPos);
                     String sLocFile = sCurrDir + sRemFile;
                     sFiles = sFiles.substring(nPos+1);
                     // A listed name that would resolve outside sCurrDir, such as "../x", is
                     // refused instead of downloaded.
                     if ( !isWithinDir(sCurrDir, sLocFile) ) {
                        ftpSingle.msgReturned = "invalid local file name: " + sRemFile;
                        bRet = false;
                     } else bRet = ftpSingle.Get(sDir,sLocFile,sRemFile);
                     nPos = sFiles.indexOf((char)10);
                  }
                  if ( !bRet ) {
                     sExecErrMsg = ftpSingle.msgReturned;
                     i = nParams; // force an exit from this for loop
                  }
               } 
            }
         }
      } else if ( sCommand.equalsIgnoreCase("mkdir") ) {
         if ( nParams < 1 ) {
            sExecErrMsg = "parameter expected"; bRet = false;
         } else {
            bRet = ftpSingle.Md(arrayParams[0]);
            if ( !bRet ) sExecErrMsg = ftpSingle.msgReturned;
         }
      } else if ( sCommand.equalsIgnoreCase("mls") ) {
         String sReturned = "";
         if ( nParams < 1 ) {
            sExecErrMsg = "parameter expected"; bRet = false;
         } else { 
            for ( int i = 0; i < nParams - 1; i++ ) { // loop through until second last param
               bRet = ftpSingle.Dir("", arrayParams[i], true);
               if ( !bRet ) sExecErrMsg = ftpSingle.msgReturned;            
               else {
                  sReturned += ftpSingle.dataReturned;
                  if ( !sReturned.endsWith(sLineSep) ) sReturned += sLineSep;
               }
            }
            String sFile = arrayParams[nParams-1]; // now do the last file - write it out
            try {
               NQLStdFile find = new NQLStdFile(sFile);
               if ( find.exists() ) {
                  find.delete();
                  find.createNewFile();
               } else find.createNewFile();
               FileWriter out = new FileWriter(find.getFileObj());
               out.write(sReturned); out.close();
            } catch (IOException e) {
               sExecErrMsg = "Exception occurred attempting to write to " + sFile;
               bRet = false;
            }
         }
      } else if ( sCommand.equalsIgnoreCase("mput") ) {
         String sDir = ""; // default to no directory specified
         if ( nParams < 1 ) {
            sExecErrMsg = "parameter expected"; bRet = false;
         } else {
            for ( int i = 0; i < nParams; i++ ) {
               // dirFunc gets sCurrDir and the mask; a null result is taken as no matching files.
               String sFiles = NQLFile.dirFunc(sCurrDir,arrayParams[i]);
               if ( sFiles == null ) { // we have an error here...
                  sExecErrMsg = "files not found: " + arrayParams[i];
               } else {
                  if ( !sFiles.endsWith("\n") ) sFiles = sFiles + "\n";
                  nPos = sFiles.indexOf((char)10);
                  String sLocFile = "";
                  String sRemFile = "";
                  while ( nPos != -1 && bRet ) {
                     sLocFile = sFiles.substring(0,nPos).trim();
                     sRemFile = sLocFile;
                     sFiles = sFiles.substring(nPos+1);
                     // nPos is reused for the separator search; it is recomputed from sFiles below
                     // before the loop test.
                     nPos = sLocFile.lastIndexOf(File.separator);
                     // Example: "/home/u/a.txt" is stored remotely as "a.txt".
                     if ( nPos != -1 ) sRemFile = sRemFile.substring(nPos+1); // remote name without the local path
                     bRet = ftpSingle.Put(sDir,sLocFile,sRemFile);
                     nPos = sFiles.indexOf((char)10);
                  }
                  if ( !bRet ) {
                     sExecErrMsg = ftpSingle.msgReturned;
                     i = nParams; // force an exit from this for loop
                  }
               }
            }
         }
      } else if ( sCommand.equalsIgnoreCase("put") ) {
         if ( nParams < 2 ) {
            sExecErrMsg = "2 parameters expected"; bRet = false;
         } else {
            String sFile = ""; 
            // "put [dir] local remote".
            if ( nParams > 2 ) { // slightly complicated - strip the 2nd & 3rd for use
               sFile = arrayParams[1];
               if ( sFile.length() <= 0 ) sFile = sCurrDir + arrayParams[2];
               else if ( sFile.lastIndexOf(File.separator) == -1 ) { // no separator in passed in string
                  sFile = sCurrDir + sFile;
               }
               bRet = ftpSingle.Put(arrayParams[0], sFile, arrayParams[2]);
            } else {
               sFile = arrayParams[0];
               if ( sFile.length() <= 0 ) sFile = sCurrDir + arrayParams[1];
               else if ( sFile.lastIndexOf(File.separator) == -1 ) { // no separator in passed in string
                  sFile = sCurrDir + sFile;
               }
               bRet = ftpSingle.Put("", sFile, arrayParams[1]);
            }
         
            if ( !bRet ) sExecErrMsg = ftpSingle.msgReturned;
         }
      } else if ( sCommand.equalsIgnoreCase("pwd") ) {
         bRet = ftpSingle.Pwd();
         if ( bRet ) { // on success put the contents of the ftp session's datareturned variable on the stack
            nql.stack.pushString(ftpSingle.dataReturned);
         } else sExecErrMsg = ftpSingle.msgReturned;
      } else if ( sCommand.equalsIgnoreCase("quit") ) { // essentially disconnects
         ftpSingle.Close(); ftpSingle = null; bRet = true;
      } else if ( sCommand.equalsIgnoreCase("quote") ) {
         
      } else if ( sCommand.equalsIgnoreCase("recv") ) {
         if ( nParams < 2 ) {
            sExecErrMsg = "2 parameters expected"; bRet = false;
         } else {
            // recv and send pass the names straight on; Get and Put still apply the sCurrDir rules
            // to the local name.
            if ( nParams > 2 ) bRet = ftpSingle.Get(arrayParams[0], arrayParams[1], arrayParams[2]);
            else bRet = ftpSingle.Get("", arrayParams[0], arrayParams[1]);
         
            if ( !bRet ) sExecErrMsg = ftpSingle.msgReturned;
         }
      } else if ( sCommand.equalsIgnoreCase("rename") ) {
         if ( nParams < 2 ) {
            sExecErrMsg = "2 parameters expected"; bRet = false;
         } else {
            // "rename [dir] old new".
            if ( nParams > 2 ) bRet = ftpSingle.Rename(arrayParams[0], arrayParams[1], arrayParams[2]);
            else bRet = ftpSingle.Rename("", arrayParams[0], arrayParams[1]);
         
            if ( !bRet ) sExecErrMsg = ftpSingle.msgReturned;
         }
      } else if ( sCommand.equalsIgnoreCase("rmdir") ) {
         if ( nParams < 1 ) {
            sExecErrMsg = "parameter expected"; bRet = false;
         } else {
            bRet = ftpSingle.Rmd(arrayParams[0]);
            if ( !bRet ) sExecErrMsg = ftpSingle.msgReturned;
         }
      } else if ( sCommand.equalsIgnoreCase("send") ) {
         if ( nParams < 2 ) {
            sExecErrMsg = "2 parameters expected"; bRet = false;
         } else {
            if ( nParams > 2 ) bRet = ftpSingle.Put(arrayParams[0], arrayParams[1], arrayParams[2]);
            else bRet = ftpSingle.Put("", arrayParams[0], arrayParams[1]);
         
            if ( !bRet ) sExecErrMsg = ftpSingle.msgReturned;
         }
      } else if ( sCommand.equalsIgnoreCase("type") ) {
         if ( nParams < 1 ) {
            sExecErrMsg = "parameter expected"; bRet = false;
         } else {
            // Only ascii and binary are accepted; Type maps them to "A" and "I".
            if ( arrayParams[0].equalsIgnoreCase("ascii") || arrayParams[0].equalsIgnoreCase("binary") ) {
               bRet = ftpSingle.Type(arrayParams[0]);
               if ( !bRet ) {
                  sExecErrMsg = ftpSingle.msgReturned; bRet = false;
               }
            } else {
               sExecErrMsg = "type: " + arrayParams[0] + " not recognized";
               bRet = false;
            }
         }
      } else if ( sCommand.equalsIgnoreCase("user") ) {
         if ( nParams < 2 ) {
            sExecErrMsg = "2 parameters expected"; bRet = false;
         } else {
            // Logs on over the existing connection with no account, reading the greeting if it has
            // not been read yet.
            bRet = ftpSingle.Open(arrayParams[0], arrayParams[1], "", true);
            if ( !bRet ) sExecErrMsg = ftpSingle.msgReturned;
         }
      } else {
         sExecErrMsg = "command: " + sCommand + " - not understood";
         bRet = false;
      }
      return bRet;
   }
   
// ***************************************************************************************************************************
// NQL method (callable from NQL) - used to get a remote file (downloading it to a local file) using the current ftp session
//
//   NOTE: if an optional ftp session identifier is passed - then the following parameters are in the 2,3,4 positions
//         respectively:
//         A) remote directory
//         B) remote file
//         C) local file name (full path)
//
//         if no optional ftp session identifier is passed - then the following parameters are in the 1,2,3 positions
//         respectively:
//         A) remote directory
//         B) remote file
//         C) local file name (full path)
// ***************************************************************************************************************************
   public void ftpget() {
      NQLStdFile fileFind = null;
      boolean bDoSansSession = false;
      nql.reduceExpressions();
      
      String sServer = "";
      String sDir = "";
      String sFile = "";
      String sRemFile = "";
      
      // One-shot form when no session is in the current slot: parameter 1 is the server, 2 the
      // remote directory, 3 the remote file, 4 the local file.
      if ( ftpSess[nCurrSess] == null )         bDoSansSession = true;
      if ( !bDoSansSession ) { // yup have a session available to use (ie. currently active)
         int nStart = 1; // where to start getting the parameters (nql.sItem[?]) from
         if ( nql.nItemType[1] == 5 ) { // if the 1st. parameter is a string (ie. identifier)
            if ( !IndexSession(nql.sItem[1]) ) { // is the identifier valid
               nql.reportError("Unable to FTPGET - session id " + nql.sItem[1] + " not found.");
               nql.bFailed = true;
               return;
            }
            nStart = 2;
            nCurrSess = nSessIndex;
            sDir = nql.argumentValue(2);
            sFile = nql.argumentValue(4);
            sRemFile = nql.argumentValue(3);
         } else { // get the parameters for the single session case 
            sDir = nql.argumentValue(1);
            sFile = nql.argumentValue(3);
            sRemFile = nql.argumentValue(2);
         }
      
         try {
            fileFind = new NQLStdFile(sFile);
         } catch (Exception e) { // unable to create the file
         }
      
         // The download writes with RandomAccessFile in "rw" mode, which does not truncate, so an
         // old longer file would keep its tail; a failed download also leaves no old copy behind.
         if ( fileFind.exists() ) fileFind.delete(); // always delete an existing local file first
         if ( !ftpSess[nCurrSess].Get(sDir,sFile,sRemFile) ) {
            nql.reportError("Unable to FTPGET - " + ftpSess[nCurrSess].msgReturned);
            nql.bFailed = true;
         } else nql.bFailed = false;
      } else { // NO session currently active
         sServer = nql.sItem[1];
         sDir = nql.sItem[2];
         sFile = nql.sItem[4];
         sRemFile = nql.sItem[3];
      
         try {
            fileFind = new NQLStdFile(sFile);
         } catch (Exception e) { // unable to create the file
         }
      
         if ( fileFind.exists() ) fileFind.delete(); // always delete an existing local file first
         try {
            FTPSession ftpSingle = new FTPSession(sServer,0);
            if ( !ftpSingle.Open(sFTPusername, sFTPpassword, sFTPaccount, true) ) {
               nql.reportError("Unable to FTPGET - logon error: " + ftpSingle.msgReturned);
               nql.bFailed = true;
               ftpSingle = null;
               return;
            }
            if ( !ftpSingle.Get(sDir,sFile,sRemFile) ) {
               nql.reportError("Unable to FTPGET - IO error: " + ftpSingle.msgReturned);
               nql.bFailed = true;
               ftpSingle = null;
               return;
            }
         ftpSingle.Close(); // sign off now that the file has been downloaded
         ftpSingle = null;
         nql.bFailed = false;
         }  catch(Exception e) {
            nql.reportError("Exception occurred during FTPGET FTP - " + e.getMessage());
            nql.bFailed = true;
            return;
         }
      }
   }

// ***************************************************************************************************************************
// NQL method (callable from NQL) - used to change the ftp session logon parameters - which will be used for a NEW session
// ***************************************************************************************************************************
   public void ftpidentity() {
      nql.reduceExpressions();
      
      // Stored for sessions opened after this call; open sessions keep their own. The account
      // keeps its previous value unless a third parameter is given.
      sFTPusername = nql.argumentValue(1);
      sFTPpassword = nql.argumentValue(2);
      if ( nql.nParams > 2 ) sFTPaccount = nql.argumentValue(3);
      nql.bFailed = false;
   }
   
// ***************************************************************************************************************************
// NQL method (callable from NQL) - used to change the current WORKING LOCAL directory
//   a '.' given as the new path leaves the directory as it is
// ***************************************************************************************************************************
   public void ftplcd() {
      String sDir = "";
      nql.reduceExpressions();
      
      // With no parameters the directory is popped from the stack; with one the raw item is used.
      if ( nql.nParams == 0 ) sDir = nql.stack.popString(); // get the passed in dir from the stack
      else if ( nql.nParams == 1 ) sDir = nql.sItem[1]; // get the dir from the parms passed in
      else {
         nql.reportError("Unable to FTPLCD - empty stack or too many parameters");
         nql.bFailed = true;
         return;
      }
      if ( sDir.length() <= 0 ) {
         nql.reportError("Unable to FTPLCD - invalid or no specified directory name");
         nql.bFailed = true;
         return;
      }
      if ( sDir.equals(".") ) return; // be nice to our user
      
      String sSep = File.separator;
      if ( sDir.startsWith("..") ) {
         String sLeft = "";
         int nPos = -1;
         nPos = sCurrDir.lastIndexOf(sSep);
         if ( nPos != -1 ) {
            if ( nPos == sCurrDir.length() - 1 ) { // we have only a separator on the left side
               sCurrDir = sCurrDir.substring(0,nPos);
               nPos = sCurrDir.lastIndexOf(sSep);
               if ( nPos != -1 ) {
                  sLeft = sCurrDir.substring(0,nPos+1); 
                  sDir = sDir.substring(2);
                  sDir = sLeft + sDir;
               }
               sCurrDir = sCurrDir + sSep;
            } else { // we have some stuff on the left side of the separator
               sLeft = sCurrDir.substring(0,nPos);
               sDir = sDir.substring(1);
               sDir = sLeft + sDir;
            }
         }
      } else if ( sDir.startsWith(".") ) { //  directory is relative to current directory
         if ( sCurrDir.endsWith(File.separator) ) sCurrDir = sCurrDir.substring(0,sCurrDir.length() - File.separator.length() + 1);
         sDir = sDir.substring(1);
         sDir = sCurrDir + sDir;
      }
      // Keeps the trailing-separator rule for sCurrDir.
      if ( !sDir.endsWith(sSep) ) sDir = sDir + sSep;
      // check that the passed in directory works...
      NQLStdFile fileFind = null;
      
      try {
         fileFind = new NQLStdFile(sDir);
      } catch (Exception e) { // the passed in directroy is bung...
         nql.reportError("Unable to FTPLCD - " + sDir + " is not a valid directory");
         nql.bFailed = true;
         return;
      }
      
      if ( !fileFind.isDirectory() ) {
         nql.reportError("Unable to FTPLCD - " + sDir + " is not a valid directory");
         nql.bFailed = true;
         return;
      }
      // actually change the directory - and set the property user dir and the local var curr dir
      System.setProperty("user.dir", sDir);
      // sCurrDir is the base Get, Put and the ftpexec commands use for bare local names.
      sCurrDir = sDir;
      nql.bFailed = false;
   }
   
// ***************************************************************************************************************************
/// NQL method (callable from NQL) - used to obtain the directory listing in a 'short' form based on 'striping' the information
///  parameters: essentially the same as the normal directory listing method
// ***************************************************************************************************************************
   public void ftpls() {
      nql.reduceExpressions();
      String sDir = "";
      String sMask = "";
      String sResult = "";
   
      if ( nSessions <= 0 ) { // there should at least be 1 session active
         nql.reportError("Unable to FTPCD - no ftp sessions are open");
         nql.bFailed = true;
         return;
      }
      int nStart = 1;
      if ( nql.nItemType[1] == 5 ) { // if the 1st. parameter is a string (ie. identifier)
         if ( !IndexSession(nql.sItem[1]) ) { // is the identifier valid
            nql.reportError("Unable to FTPCD - session id " + nql.sItem[1] + " not found.");
            nql.bFailed = true;
            return;
         }
         nStart = 2;
         nCurrSess = nSessIndex;
         if ( nql.nParams == 3 ) { // we have optional id, a dir and a mask
            sDir = nql.argumentValue(2);
            sMask = nql.argumentValue(3);
         } else if ( nql.nParams == 2 ) { // optional id and a mask
            sMask = nql.argumentValue(2);
         }
      } else if ( nql.nParams == 2 ) { // no optional session identifier
         sDir = nql.argumentValue(1);
         sMask = nql.argumentValue(2);
      } else if ( nql.nParams == 1 ) { // no optional session identifier
         sMask = nql.argumentValue(1);
      }
      
      // Same parameters as ftpdir, but the short list keeps only the file names.
      if ( !ftpSess[nCurrSess].Dir(sDir,sMask,true) ) { // if an error occurred
         nql.reportError("Unable to FTPLS - " + ftpSess[nCurrSess].msgReturned);
         nql.bFailed = true;
      } else {
         sResult = ftpSess[nCurrSess].dataReturned;
         nql.stack.pushString(sResult);
         nql.bFailed = false;
      }
   }
   
// ***************************************************************************************************************************
// NQL method (callable from NQL) - used to make a new directory using the current ftp session
//
//  NOTE: if an optional ftp session identifier is passed - then the following parameters are in the 2 position:
//        A) remote directory to create
// ***************************************************************************************************************************
   public void ftpmd() {
      nql.reduceExpressions();
      String sDir = "";
   
      if ( nSessions <= 0 ) { // there should at least be 1 session active
         nql.reportError("Unable to FTPMD - no ftp sessions are open");
         nql.bFailed = true;
         return;
      }
      int nStart = 1;
      // nItemType[1] is only consulted when parameters exist.
      if ( nql.nParams > 0 && nql.nItemType[1] == 5 ) { // if the 1st. parameter is a string (ie. identifier)
         if ( !IndexSession(nql.sItem[1]) ) { // is the identifier valid
            nql.reportError("Unable to FTPMD - session id " + nql.sItem[1] + " not found.");
            nql.bFailed = true;
            return;
         }
         nStart = 2;
         nCurrSess = nSessIndex;
      }
      // An empty item means the directory was pushed on the stack before the call.
      if ( nql.sItem[nStart].length() <= 0 ) sDir = nql.stack.popString();
      else {
         sDir = nql.argumentValue(nStart);
      }
      if ( sDir.length() <= 0 ) return; // do sweet nothing if an empty dir is passed in
   
      if ( !ftpSess[nCurrSess].Md(sDir) ) {
         nql.reportError("Unable to FTPMD - " + ftpSess[nCurrSess].msgReturned);
         nql.bFailed = true;
      } else nql.bFailed = false;
   }
   
// ***************************************************************************************************************************
// NQL method (callable from NQL) - used to open a new ftp session
// ***************************************************************************************************************************
   public void ftpopen() {
      int nStart = 1; // assume no explicit session identifier
      nql.removeListSeparators();
      
      // A string first parameter names a new session; otherwise the single unnamed session is
      // used, and a second unnamed open is refused.
      if ( nql.nItemType[1] == 5 ) {
         if ( !CreateSession(nql.sItem[1]) ) { // need to create a new ftp session and check if one is available
            nql.reportError("Unable to FTPOPEN - the maximum ftp sessions are open.");
            nql.bFailed = true;
            return;
         }
         
         nStart = 2;
         nCurrSess = nSessIndex;
      } else { // only one session without an identifier is allowed
         if ( bDefaultSessCreated ) {
            nql.reportError("Unable to FTPOPEN - a session without an ID has allready been created.");
            nql.bFailed = true;
            return;
         }
         
         if ( !CreateSession("") ) {
            nql.reportError("Unable to FTPOPEN - the maximum ftp sessions are open.");
            nql.bFailed = true;
            return;
         }
         bDefaultSessCreated = true;
         nCurrSess = nSessIndex;
      }
   
      String sServer = nql.argumentValue(nStart);
      int nPort = 0;
      // The optional port follows the server; 0 keeps 21.
      if ( nql.nParams > nStart ) nPort = nql.toInt(nql.argumentValue(nStart + 1)); // read the optional port
      
      ftpSess[nCurrSess] = new FTPSession(sServer,nPort);
      if ( !ftpSess[nCurrSess].Open(sFTPusername, sFTPpassword, sFTPaccount, true) ) {
         // Undoes CreateSession's count and clears the slot, so a failed open doesn't use one up.
         nSessions--;
         if ( nStart == 1 ) bDefaultSessCreated = false;
         nql.reportError("Unable to FTPOPEN - " + ftpSess[nCurrSess].msgReturned);
         // cleanup instead of Close, so no QUIT is sent on a connection that failed to log on.
         ftpSess[nCurrSess].cleanup();
         ftpSess[nCurrSess] = null;
         nql.bFailed = true;
      } else nql.bFailed = false;
   }
   
// ***************************************************************************************************************************
// NQL method (callable from NQL) - used to put a remote file (uploading a local file to it) using the current ftp session
//
//   NOTE: if an optional ftp session identifier is passed - then the following parameters are in the 2,3,4 positions
//         respectively:
//         A) remote directory
//         B) local file name (full path)
//         C) remote file
//
//         if no optional ftp session identifier is passed - then the following parameters are in the 1,2,3 positions
//         respectively:
//         A) remote directory
//         B) local file name (full path)
//         C) remote file
// ***************************************************************************************************************************
   public void ftpput() {
      String sValue = "";
      byte[] bArray = null;
      int nBytes = 0;
      NQLStdFile fileFind = null;
      boolean bDoSansSession = false;
      nql.reduceExpressions();
      
      String sServer = "";
      String sDir = "";
      String sFile = ""; // the local file name
      String sRemFile = ""; // the remote file name
      
      // One-shot form when no session is in the current slot: parameter 1 is the server, 2 the
      // remote directory, 3 the local file, 4 the remote file.
      if ( ftpSess[nCurrSess] == null )         bDoSansSession = true;
   
      if ( !bDoSansSession ) { // yup have a session available to use (ie. currently active)
         int nStart = 1; // where to start getting the parameters (nql.sItem[?]) from
         if ( nql.nItemType[1] == 5 ) { // if the 1st. parameter is a string (ie. identifier)
            if ( !IndexSession(nql.sItem[1]) ) { // is the identifier valid
               nql.reportError("Unable to FTPPUT - session id " + nql.sItem[1] + " not found.");
               nql.bFailed = true;
               return;
            }
            nStart = 2;
            nCurrSess = nSessIndex;
            sDir = nql.argumentValue(2);
            sFile = nql.argumentValue(3);
            sRemFile = nql.argumentValue(4);
         } else { // get the parameters for the single session case 
            sDir = nql.argumentValue(1);
            sFile = nql.argumentValue(2);
            sRemFile = nql.argumentValue(3);
         }
      
         try {
            fileFind = new NQLStdFile(sFile);
         } catch (Exception e) { // unable to create the file
            nql.reportError("Unable to FTPPUT - bad filename: " + sFile);
            nql.bFailed = true;
            return;
         }
      
         // The local file is checked before any connection is made.
         if ( !fileFind.exists() ) {
            nql.reportError("Unable to FTPPUT - file not found: " + sFile);
            nql.bFailed = true;
            return;
         }
   
         if ( !ftpSess[nCurrSess].Put(sDir,sFile,sRemFile) ) {
            nql.reportError("Unable to FTPPUT - " + ftpSess[nCurrSess].msgReturned);
            nql.bFailed = true;
         } else nql.bFailed = false;
      } else { // NO session currently active
         sServer = nql.sItem[1];
         sDir = nql.sItem[2];
         sFile = nql.sItem[3];
         sRemFile = nql.sItem[4];
   
         try {
            fileFind = new NQLStdFile(sFile);
         } catch (Exception e) { // unable to create the file
            nql.reportError("Unable to FTPPUT - bad filename: " + sFile);
            nql.bFailed = true;
            return;
         }
      
         if ( !fileFind.exists() ) {
            nql.reportError("Unable to FTPPUT - file not found: " + sFile);
            nql.bFailed = true;
            return;
         }
      
         try { // local variable used for a transient session
            FTPSession ftpSingle = new FTPSession(sServer,0);
            if ( !ftpSingle.Open(sFTPusername, sFTPpassword, sFTPaccount, true) ) {
               ftpSingle = null; // cleanup
               nql.reportError("Unable to logon to ftp server - " + sServer);
               nql.bFailed = true;
               return;
            }
   
            if ( !ftpSingle.Put(sDir,sFile,sRemFile) ) {
               ftpSingle.Close();
               nql.reportError("Unable to FTPGET - " + ftpSingle.msgReturned);
               ftpSingle = null;
               nql.bFailed = true;
               return;
            }
            nql.bFailed = false;
            ftpSingle.Close();
            ftpSingle = null;
         }  catch(Exception e) {
            nql.reportError("Exception occurred during FTPPUT - " + e.getMessage());
            nql.bFailed = true;
            return;
         }
      }
   }

// ***************************************************************************************************************************
// NQL method (callable from NQL) - used to obtain the current directory the remote ftp server is in
// ***************************************************************************************************************************
   public void ftppwd() {
      if ( nSessions <= 0 ) { // there should at least be 1 session active
         nql.reportError("Unable to FTPPWD - no ftp sessions are open.");
         nql.bFailed = true;
         return;
      }
   
      if ( nql.nParams > 0 && nql.nItemType[1] == 5 ) { // if the 1st. parameter is a string (ie. identifier)
         if ( !IndexSession(nql.sItem[1]) ) { // is the identifier valid
            nql.reportError("Unable to FTPPWD - session id " + nql.sItem[1] + " not found.");
            nql.bFailed = true;
            return;
         }
         nCurrSess = nSessIndex;
      }
   
      if ( !ftpSess[nCurrSess].Pwd() ) {
         nql.reportError("Unable to FTPPWD - " + ftpSess[nCurrSess].msgReturned);
         nql.bFailed = true;
         return;
      }
   
      String sReturn = ftpSess[nCurrSess].dataReturned; // push the remote directory returned by the server
      nql.stack.pushString(sReturn);
   
      nql.bFailed = false;
   }
   
// ***************************************************************************************************************************
// NQL method (callable from NQL) - used to rename a remote file using the current ftp session
//
//  NOTE: if an optional ftp session identifier is passed - then the following parameters are in the 2,3,4 positions
//         respectively:
//         A) remote directory
//         B) remote file name (the EXISTING file)
//         C) the NEW remote file name
//
//         if no optional ftp session identifier is passed - then the following parameters are in the 1,2,3 positions
//         respectively:
//         A) remote directory
//         B) remote file name (the EXISTING file)
//         C) the NEW remote file name
// ***************************************************************************************************************************
   public void ftprename() {
      boolean bDoSansSession = false;
      nql.reduceExpressions();
      
      String sServer = "";
      String sDir = "";
      String sRemFile = ""; // the remote file NAME
      String sNewFile = ""; // the requested NEW remote file name
      
      // One-shot form when no session is in the current slot: parameter 1 is the server, 2 the
      // remote directory, 3 the old name, 4 the new name.
      if ( ftpSess[nCurrSess] == null )         bDoSansSession = true;
      if ( !bDoSansSession ) { // yup have a session available to use (ie. currently active)
         int nStart = 1; // where to start getting the parameters (nql.sItem[?]) from
         if ( nql.nItemType[1] == 5 ) { // if the 1st. parameter is a string (ie. identifier)
            if ( !IndexSession(nql.sItem[1]) ) { // is the identifier valid
               nql.reportError("Unable to FTPRENAME - session id " + nql.sItem[1] + " not found.");
               nql.bFailed = true;
               return;
            }
            nStart = 2;
            nCurrSess = nSessIndex;
            sDir = nql.argumentValue(2);
            sRemFile = nql.argumentValue(3);
            sNewFile = nql.argumentValue(4);
         } else { // get the parameters for the single session case 
            sDir = nql.argumentValue(1);
            sRemFile = nql.argumentValue(2);
            sNewFile = nql.argumentValue(3);
         }
         
         if ( !ftpSess[nCurrSess].Rename(sDir,sRemFile,sNewFile) ) {
            nql.reportError("Unable to FTPRENAME - " + ftpSess[nCurrSess].msgReturned);
            nql.bFailed = true;
         } else nql.bFailed = false;
      } else { // NO session currently active
         sServer = nql.sItem[1];
         sDir = nql.sItem[2];
         sRemFile = nql.sItem[3];
         sNewFile = nql.sItem[4];
         
         try {
            FTPSession ftpSingle = new FTPSession(sServer,0);
            if ( !ftpSingle.Open(sFTPusername, sFTPpassword, sFTPaccount, true) ) {
               nql.reportError("Unable to FTPRENAME - logon error: " + ftpSingle.msgReturned);
               nql.bFailed = true;
               ftpSingle = null;
               return;
            }
            if ( !ftpSingle.Rename(sDir, sRemFile, sNewFile) ) {
               nql.reportError("Unable to FTPRENAME - IO error: " + ftpSingle.msgReturned);
               nql.bFailed = true;
               ftpSingle = null;
               return;
            }
            ftpSingle.Close(); // sign off now that the file has been renamed
            ftpSingle = null;
            nql.bFailed = false;
         }  catch(Exception e) {
            nql.reportError("Exception occurred during FTPRENAME - " + e.getMessage());
            nql.bFailed = true;
            return;
         }
      }
   }

// ***************************************************************************************************************************
// NQL method (callable from NQL) - used to remove a remote directory using the current ftp session
// ***************************************************************************************************************************
   public void ftprmd() {
      nql.reduceExpressions();
      String sDir = "";
   
      if ( nSessions <= 0 ) { // there should at least be 1 session active
         nql.reportError("Unable to FTPRMD - no ftp sessions are open");
         nql.bFailed = true;
         return;
      }
      int nStart = 1;
      if ( nql.nParams > 0 && nql.nItemType[1] == 5 ) { // if the 1st. parameter is a string (ie. identifier)
         if ( !IndexSession(nql.sItem[1]) ) { // is the identifier valid
            nql.reportError("Unable to FTPRMD - session id " + nql.sItem[1] + " not found.");
            nql.bFailed = true;
            return;
         }
         nStart = 2;
         nCurrSess = nSessIndex;
      }
      // An empty item means the directory was pushed on the stack before the call.
      if ( nql.sItem[nStart].length() <= 0 ) sDir = nql.stack.popString();
      else {
         sDir = nql.argumentValue(nStart);
      }
      if ( sDir.length() <= 0 ) return; // do sweet nothing if an empty dir is passed in
   
      if ( !ftpSess[nCurrSess].Rmd(sDir) ) {
         nql.reportError("Unable to FTPRMD - " + ftpSess[nCurrSess].msgReturned);
         nql.bFailed = true;
      } else nql.bFailed = false;
   }
   
// ***************************************************************************************************************************
// NQL method (callable from NQL) - used to manipulate the transfer type using the current ftp session
// ***************************************************************************************************************************
   public void ftptype() {
      if ( nSessions <= 0 ) { // there should at least BE one session active
         nql.reportError("Unable to FTPTYPE - no ftp sessions are open.");
         nql.bFailed = true;
         return;
      }
      int nStart = 1;
      if ( nql.nItemType[1] == 5 ) { // if the 1st. parameter is a string (ie. identifier)
         if ( !IndexSession(nql.sItem[1]) ) { // is the identifier valid
            nql.reportError("Unable to FTPTYPE - session id " + nql.sItem[1] + " not found.");
            nql.bFailed = true;
            return;
         }
         nStart = 2;
         nCurrSess = nSessIndex;
      }
   
      // "ascii" or "binary" in any case; anything else fails with the message set by Type.
      String sType = nql.argumentValue(nStart);
      if ( !ftpSess[nCurrSess].Type(sType) ) {
         nql.reportError("Unable to FTPTYPE - " + ftpSess[nCurrSess].msgReturned);
         nql.bFailed = true;
      } else nql.bFailed = false;
   }
   
// ***************************************************************************************************************************
// closes all open ftp sessions
// ***************************************************************************************************************************
   public void terminate() {
      // Sends QUIT on each open session; the slots and nSessions are left as they were.
      for ( int i = 0; i < MAX_FTP_SESSIONS; i++ )
         if ( ftpSess[i] != null ) ftpSess[i].Close(); // automatically logs out   
   }

//       class FTPSession: a class that wraps the java.net.Socket class to enable clients to interact with a FTP server.
//
//        Public Routines:
//           Open(String,String,String,boolean): creates a logon to a FTP server
//           Close(): drops off all Sockets related to the current FTPSession
//           Dir(String,String,boolean): obtains a 'long' or 'short' directory listing from the FTP server
//           Pwd(): obtains the current directory that FTPSession is in
//           Type(String): sets the type for the FTPSession - either A(scii) or I(mage)
//           Append(String, String, String): places a local file on the FTP server - if an existing remote equivalent
//                                           file exists then the content of the passed in file is appended to it
//           Get(String, String, String): retrieves a remote file to be placed on the local disk
//           Put(String, String, String): sends a local file to be placed on the remote machine (ie. FTP server)
//           Cd(String): changes the current working directory of the FTPSession
//           Md(String): makes a new directory on the FTP server pointed to by FTPSession
//           Rmd(String): removes an exiting directory on the FTP server
//           Delete(String, String): removes a remote file from the FTP server
//           void cleanup(): used to tear down all connections (ie. including sockets)
//        Private Routines:
//           logOn(): sets up the input/output streams, and configures the incoming socket for data
   public class FTPSession {
      /**
       * First digits of FTP reply codes, compared with the results of getResponse and
       * getResponseData.
       */
      private final int   PRELIM = 1;
      private final int   COMPLETE = 2;
      private final int   CONTINUE = 3;
      private final int   TRANSIENT = 4;
      private final int   ERROR = 5;
      /**
       * Size in bytes of the copy buffer used by the data transfers.
       */
      private final int   BLOCKSIZE = 1024;
      
   
      /**
       * Standard FTP control port; a positive port passed to the constructor replaces it.
       */
      private int         CONTROLPORT = 21;
      private String      userName = new String();
      private String      passWord = new String();
      private String      userAcct = new String();
      private String      hostName = new String();
      /**
       * "I" (image, binary) until Type() changes it; every transfer sends it with its TYPE
       * command.
       */
      private String      dataType = new String("I");
      /**
       * Holds the payload of the last command that returns data (listing, PWD path or reply text);
       * the NQL methods read it after a call succeeds.
       */
      protected String    dataReturned = new String();
   
      private DataInputStream  is = null;
      private PrintWriter pw = null;
   
      private int returnCode = 0;
      private Socket controlSocket = null;
      private boolean controlPortConfigured = false;
   
      protected String msgReturned = "";
   
      public FTPSession(String sServer, int nPort) {
         hostName = sServer; // set the host name
         // A port of 0 or less keeps 21.
         if ( nPort > 0 ) CONTROLPORT = nPort; // set the control port no.
      }
   
// ***************************************************************************************************************************
// APPEND:
//    purpose: (effectively). 1st. changes the current working directory to that passed in - on the remote ftp server -
//             followed by uploading a local file with an 'appe' command, so the content is appended to an existing
//             remote file
//    parameters: A) String sDir - the remote directory to 1st. change to
//                B) String sLocFile - the local file name
//                C) String sRemFile - the remote file name
//    returns: false on error, true on success
// ***************************************************************************************************************************
      protected boolean Append(String sDir, String sLocFile, String sRemFile) {
         int nRet;
         if ( sDir.length() > 0 ) {
            nRet = this.changeDir(sDir);
            if ( nRet == -1 ) return false;
         }
         nRet = this.upLoadAppend(sRemFile,sLocFile,this.dataType);
         if ( nRet == -1 ) return false;
         else return true;
      }
      
// ***************************************************************************************************************************
// CD:
//    purpose: changes the current working directory pointed to by the remote ftp server
//    parameters: A) String sDir - the new remote directory
//    returns: false on error, true on success
// ***************************************************************************************************************************
      protected boolean Cd(String sDir) {
         int nRet = this.changeDir(sDir);
         if ( nRet == -1 ) return false;
         else return true;
      }
      
// ***************************************************************************************************************************
// CLOSE:
//    purpose: just close off the current connection (ie. cleanup)
//    parameters: none
//    returns: NONE
// ***************************************************************************************************************************
      protected void Close() {
         // QUIT is sent only when a control socket was created; cleanup runs either way.
         if ( this.controlSocket != null ) this.sayBye();
         this.cleanup(); // close switch off
      }
   
// ***************************************************************************************************************************
// DELETE:
//    purpose: deletes the file passed in (on the remote file system), prefixed with the directory passed in
//    parameters: A) String sDir - the remote directory
//                B) String sRemFile - the remote file name
//    returns: false on error, true on success
// ***************************************************************************************************************************
      protected boolean Delete(String sDir, String sRemFile) {
         int nRet = -1;
         
         // Remote paths are joined with '/' whatever the local separator is; an empty sDir leaves
         // the name relative to the server's current directory.
         if ( sDir.length() > 0 ) sRemFile = sDir + "/" + sRemFile;
         nRet = this.removeFile(sRemFile);
         if ( nRet == -1 ) return false;
         else return true;
      }
      
// ***************************************************************************************************************************
// DIR:
//    purpose: perform a directory listing (ie. using a ftp 'list' command)
//    parameters: A) String sDir - the remote directory
//                B) String sFileNameMask - a 'filter' to apply to the directory listing
//                C) boolean bShortList - when true only the file names are kept
//    returns: false on error; on success the listing is placed in dataReturned
// ***************************************************************************************************************************
      protected boolean Dir(String sDir, String sFileNameMask, boolean bShortList) {
         if ( sDir.length() > 0 ) sFileNameMask = sDir + "/" + sFileNameMask;
         if ( !this.listRemoteDirFiles(sFileNameMask, bShortList) ) return false;
         else return true;
      }
   
// ***************************************************************************************************************************
// GET:
//    purpose: obtain a remote file, prefixed with the passed in remote directory
//    parameters: A) String sDir - the remote directory
//                B) String sLocFile - the local file name to write to, may contain a directory as part - otherwise the current
//                                     directory is used
//                C) String sRemFile - the remote file name for retrieval
//    returns: false on error, true on success
// ***************************************************************************************************************************
      protected boolean Get(String sDir, String sLocFile, String sRemFile) {
         // The local name is worked out before sRemFile gets its directory prefix, so the local
         // file never takes the remote directory. Example with sCurrDir "/home/u/": Get("pub", "",
         // "a.txt") reads "pub/a.txt" into "/home/u/a.txt".
         if ( sLocFile.length() <= 0 ) { // put this file in the current directory
            sLocFile = sCurrDir + sRemFile;
         } else if ( sLocFile.lastIndexOf(File.separator) == -1 ) { // no separator in passed in string
            sLocFile = sCurrDir + sLocFile; // so prepend to the local passed in name
         }
         if ( sDir.length() > 0 ) {
            sRemFile = sDir + "/" + sRemFile;
         }
         int nRet = this.downLoad(sRemFile,sLocFile,this.dataType);
         if ( nRet == -1 ) return false;
         else return true;
      }
      
// ***************************************************************************************************************************
// MD:
//    purpose: creates the directory passed in on the remote server
//    parameters: A) String sDir - the remote directory to make
//    returns: false on error, true on success
// ***************************************************************************************************************************
      protected boolean Md(String sDir) {
         int nRet = this.makeDir(sDir);
         if ( nRet == -1 ) return false;
         else return true;
      }
   
// ***************************************************************************************************************************
// OPEN:
//    purpose: logon to the remote ftp server
//    parameters: A) String sUser - the user name to log on with
//                B) String sPass - the password to log on with
//                C) String sAcct - password account information
//                D) boolean bUser - when true the user/pass (and acct) logon commands are sent
//    returns: false on error, true on successful connect and logon
// ***************************************************************************************************************************
      protected boolean Open(String sUser, String sPass, String sAcct, boolean bUser) {
         int nRes;
         
         // Credentials are stored per session, so a later ftpidentity does not change a session
         // that is already open.
         userName = sUser; passWord = sPass; userAcct = sAcct;
         
         try {
            nRes = this.logOn(bUser); // setup the appropriate ports & logon
            // Only a 5xx reply fails the logon; any other first digit returns true.
            if ( nRes == ERROR ) return false;
            else return true;
         } catch (IOException ioe) {
            msgReturned = ioe.getMessage();
            return false;
         } catch (Exception e) {
            msgReturned = e.getMessage();
            return false;
         }
      }
   
// ***************************************************************************************************************************
// PUT:
//    purpose: send a local file to the remote server, prefixed with the passed in remote directory
//    parameters: A) String sDir - the remote directory
//                B) String sLocFile - the local file name containing the file to be put on the remote ftp server
//                C) String sRemFile - the remote file name to create with the content of the local file
//    returns: false on error, true on success
// ***************************************************************************************************************************
      protected boolean Put(String sDir, String sLocFile, String sRemFile) {
         // The local name follows the same rules as in Get: empty takes the remote name, no
         // separator puts it in sCurrDir.
         if ( sLocFile.length() <= 0 ) { // take this file from the current directory
            sLocFile = sCurrDir + sRemFile;
         } else if ( sLocFile.lastIndexOf(File.separator) == -1 ) { // no separator in passed in string
            sLocFile = sCurrDir + sLocFile; // so prepend to the local passed in name
         }
         if ( sDir.length() > 0 ) {
            sRemFile = sDir + "/" + sRemFile;
         }
         int nRet = this.upLoad(sRemFile,sLocFile,this.dataType);
         if ( nRet == -1 ) return false;
         else return true;
         }
   
// ***************************************************************************************************************************
// PWD:
//    purpose: prints the current 'WORKING' directory on the remote server
//    parameters: NONE
//    returns: false on error, true on success
// ***************************************************************************************************************************
      protected boolean Pwd() {
         int nRet = this.printWD(this.dataType);
         if ( nRet == -1 ) return false;
         else return true;
      }
      
// ***************************************************************************************************************************
// RENAME:
//    purpose: rename a file on the remote server (ie. issue the ftp 'rnfr' and 'rnto' commands)
//    parameters: A) String sDir - the remote directory
//                B) String sOld - the old remote file name
//                C) String sNew - the new remote file name
//    returns: false on error, true on success
// ***************************************************************************************************************************
      protected boolean Rename(String sDir, String sOld, String sNew) {
         if ( sDir.length() > 0 ) {
            // Both names get the directory prefix, so the rename stays within sDir.
            sNew = sDir + "/" + sNew;
            sOld = sDir + "/" + sOld;
         }
         int nRet = this.renameFile(sOld,sNew);
         if ( nRet == -1 ) return false;
         else return true;
      }
      
// ***************************************************************************************************************************
// RMD:
//    purpose: removes the remote directory passed in
//    parameters: A) String sDir - the remote directory to remove
//    returns: false on error, true on success
// ***************************************************************************************************************************
      protected boolean Rmd(String sDir) {
         int nRet = this.removeDir(sDir);
         if ( nRet == -1 ) return false;
         else return true;
      }
   
// ***************************************************************************************************************************
// TYPE:
//    purpose: sets the way (ie. type) in which the data in the FTP Session is treated when reading it. The choices are to
//             either perform an ASCII or a BINARY read/write of the FTP session
//    parameters: A) String sType - either ASCII or BINARY (both are case insensitive)
//    returns: false if anything other than the two listed parameters is passed in or on error
// ***************************************************************************************************************************
      protected boolean Type(String sType) {
         // Only ascii and binary are mapped, to the TYPE codes "A" and "I"; anything else fails
         // before a command is sent.
         if ( sType.equalsIgnoreCase("ascii") ) {
            this.dataType = new String("A"); // store the type of ftp transfer now to be used
         } else if ( sType.equalsIgnoreCase("binary") ) {
            this.dataType = new String("I"); // store the type of ftp transfer now to be used
         } else {
            this.msgReturned = "Only binary and ascii types supported";
            return false;
         }
         int nRet = this.setType();
         if ( nRet == -1 ) return false;
         else return true;
      }
   
// ***************************************************************************************************************************
// CLEANUP:
//    purpose: called by an instance when exiting an FTP Session to ensure that all sockets etc are closed
//    parameters: NONE
//    returns: NONE
// ***************************************************************************************************************************
      protected void cleanup() {
         try {
            // Streams are closed before the socket; if one close throws, the later ones are
            // skipped.
            if ( this.is != null ) this.is.close();
            if ( this.pw != null ) this.pw.close();
            if ( this.controlSocket != null ) this.controlSocket.close();
         } catch (IOException e) {
            this.msgReturned = "Error in closing control socket connection.";
         }
      }
   
// ***************************************************************************************************************************
// ***************************************************************************************************************************
// FTPSession - logon support routines
// ***************************************************************************************************************************
// ***************************************************************************************************************************
   
// ***************************************************************************************************************************
// LOGON:
//    purpose: set up the control port and streams AND also log on to the remote server
//    parameters: A) boolean bUser - when true the user/pass (and acct) logon commands are sent
//    returns: the first digit of the last server reply (5 on a permanent failure), or 2 when no logon commands are sent
// ***************************************************************************************************************************
   private int logOn(boolean bUser) throws IOException, Exception {
      // The control socket is opened once per session and reused by later logons. If
      // configureControlPort failed, controlSocket is still null and the stream setup below
      // throws, which Open turns into a false return.
      if ( !this.controlPortConfigured ) this.configureControlPort(); // 1st. set up the 'control' port
      // get input and output i/o information
      this.is = new DataInputStream(this.controlSocket.getInputStream());
      // The new streams wrap the same socket; DataInputStream reads byte by byte without its own
      // buffer, so no reply bytes are lost when the streams are replaced. Autoflush makes every
      // println send its command at once.
      this.pw = new PrintWriter(this.controlSocket.getOutputStream(),true);
      // Control reads time out after 100 s with a SocketTimeoutException, which getResult passes
      // on to the caller.
      this.controlSocket.setSoTimeout(100000);
      // now send the ftp commands to the server - 1st. those related to control
      int result = COMPLETE;
      // With bUser false only the connection is made and the server greeting is left unread; a
      // later logon with bUser true reads it first. ftpexec relies on this when an 'open' line is
      // followed by a 'user' line.
      if ( bUser ) { // do an actual 'real' user logon
         // The greeting comes first and has to be consumed before USER is sent.
         result = this.getResponse();
         if ( result == ERROR ) return result;
      
         this.issueFTPCommand("user " + this.userName);
         result = this.getResponse();
         if ( result == ERROR ) return result;
      
         this.issueFTPCommand("pass " + this.passWord);
         // The PASS reply is not tested for ERROR here; it becomes the result unless an account
         // follows.
         result = this.getResponse();
      
         if ( this.userAcct.length() > 0 ) { // handle account info - if any
            this.issueFTPCommand("acct " + this.userAcct);
            // When an account is given, the ACCT reply decides the result.
            result = this.getResponseData();
         }
      }
      
      // Returns 2 (COMPLETE) when no logon commands are sent.
      return result;
   }
   
// ***************************************************************************************************************************
// configureControlPort: opens the control socket to the host's control port
// ***************************************************************************************************************************
   private void configureControlPort() {
      // Failures are recorded only in msgReturned; controlPortConfigured stays false.
      try {
         this.controlSocket = new Socket(this.hostName, CONTROLPORT);
         this.controlPortConfigured = true;
      } catch(UnknownHostException e) {
         this.msgReturned = "Unknow host!";
      } catch(IOException e) {
         this.msgReturned = "IO Port error returned while configuring...";
      }
   }
   
// ***************************************************************************************************************************
// issueFTPCommand: Sends an FTP Command over the control output stream
// ***************************************************************************************************************************
   private int issueFTPCommand(String command) throws IOException, Exception {
      // Returns -1 without sending anything when the control socket never opened.
      if ( !this.controlPortConfigured ) {
         this.msgReturned = "Control port has not been configured";
         return -1;
      }
      this.pw.println(command);
      return 1;
   }
   
// ***************************************************************************************************************************
// getResult: Returns a single line result string from the control socket. A result string is terminated by a \r\n sequence.
//            Continuation lines of a multi-line reply are skipped, the last of them is kept in msgReturned.
// ***************************************************************************************************************************
   protected synchronized String getResult() throws IOException {
      byte byteRead = 0;
      boolean endOfFile = false;
      StringBuffer lineRead = new StringBuffer();
      String lastLine = new String();
      try {
         // Reads one byte ahead; inside the loop byteRead always holds the next byte not yet
         // handled.
         byteRead = this.is.readByte();
      } catch(EOFException e) {
         // On a closed stream an empty string is returned rather than an exception; callers treat
         // an empty reply as no reply.
         endOfFile = true;
      }
      while (!endOfFile) {
         try {
            // A reply line ends at '\r' and '\n' bytes are dropped. A line whose fourth character
            // is '-' is a continuation line of a multi-line reply, so it is kept in lastLine and
            // reading goes on. Example: "230-Welcome\r\n230 Login ok\r\n" returns "230 Login ok"
            // and leaves "230-Welcome" in msgReturned.
            if ((char) byteRead == '\r') {
               if (lineRead.length() > 3 && lineRead.charAt(3) == '-') {
                  // Do not treat this as a response. Keep reading for real response
                  lastLine = lineRead.toString();
                  lineRead = new StringBuffer();
                  // This read takes the '\n' after the '\r'; the read at the bottom of the loop
                  // then fetches the first byte of the next line.
                  byteRead = this.is.readByte();
               } else {
                  // a line not starting with a digit is also part of a multi-line reply - keep reading
                  if ((lineRead.length() > 0) && (!Character.isDigit(lineRead.charAt(0)))) {
                     lastLine = lineRead.toString();
                     lineRead = new StringBuffer();
                     byteRead = this.is.readByte();
                  } else
                     endOfFile = true;
               }
            } else if ((char) byteRead != '\n')
               lineRead.append((char) byteRead);
            // After the final '\r' this read consumes its '\n' as well, so the next call starts on
            // a fresh line.
            byteRead = this.is.readByte();
         } catch(EOFException e) {
            endOfFile = true;
         }
      }
      // msgReturned is overwritten on every call, and is "" when the reply had a single line.
      this.msgReturned = lastLine;
      return lineRead.toString();      
   }
   
// ***************************************************************************************************************************
// getResponse: this version is synchronized to assure responses don't get crossed
//   returns the first digit of the server reply, or ERROR when the server doesn't respond
// ***************************************************************************************************************************
   private synchronized int getResponse() throws IOException {
      // The value returned is the first digit of the reply code and matches the constants PRELIM
      // to ERROR: 1 preliminary, 2 complete, 3 more input needed, 4 transient failure, 5 permanent
      // failure.
      String lineRead = "";
      // keep reading for up to 30 seconds until a non empty reply is received
      long nSecs = System.currentTimeMillis();
      // A deadline 30 s from now. getResult returns "" at once on a closed stream, so the loop
      // below keeps calling it until the deadline passes; a blocked read instead ends with the 100
      // s socket timeout set in logOn.
      long nElapsed = nSecs + 30000L;
      lineRead = this.getResult();
      while ( lineRead.length() <= 0 && System.currentTimeMillis() < nElapsed ) lineRead = this.getResult();
      if ( lineRead.length() > 0 ) return Character.digit(lineRead.charAt(0),10);
      else {
         this.msgReturned = "server not responding";
         return this.ERROR;
      }
   }
   
// ***************************************************************************************************************************
// getResponseData: used to get the output from a ftp command that returns some information. The quoted part of the reply
//                  (or the part after a ':', or the whole reply) is placed in dataReturned
// ***************************************************************************************************************************
   private synchronized int getResponseData() throws IOException {
      // Same reply handling as getResponse, but part of the reply text is also put in
      // dataReturned, which callers use as the error text on failure.
      String lineRead = "";
      String sTemp = "";
      
      // keep reading for up to 30 seconds until a non empty reply is received
      long nSecs = System.currentTimeMillis();
      long nElapsed = nSecs + 30000L;
      lineRead = this.getResult();
      while ( lineRead.length() <= 0 && System.currentTimeMillis() < nElapsed ) lineRead = this.getResult();
      // (char)34 is the double quote. Example: '257 "/home/u" is current directory' gives
      // dataReturned "/home/u".
      int nPos = lineRead.indexOf((char)34);
      if ( nPos != -1 ) {
         sTemp = lineRead.substring(nPos+1);
         nPos = sTemp.indexOf((char)34);
         if ( nPos != -1 ) sTemp = sTemp.substring(0,nPos);
      } else {
         // Without quotes the text after the first ':' (char 58) is kept, leading space included:
         // "550 a.txt: No such file" gives " No such file". With neither, the whole line including
         // its code is kept.
         nPos = lineRead.indexOf((char)58);
         if ( nPos != -1 ) sTemp = lineRead.substring(nPos+1);
         else sTemp = lineRead;
      }
      // dataReturned is replaced even when no reply came, leaving "".
      dataReturned = sTemp;
      
      if ( lineRead.length() > 0 ) return Character.digit(lineRead.charAt(0),10);
      else {
         this.msgReturned = "server not responding";
         return this.ERROR;
      }
   }
   
// ***************************************************************************************************************************
// listRemoteDirFiles: lists the remote files matching the mask - the listing is placed in dataReturned
//   returns false on error
// ***************************************************************************************************************************
   private boolean listRemoteDirFiles(String sMask, boolean bShortList) {
      int result = 0;
      boolean bRet = true;
      ServerSocket serverSocket = null;
   
      // First set up a server socket on a random port.
      try {
         // Port 0 lets the system choose a free port; a backlog of 1 is enough for the single data
         // connection the server opens back to us.
         serverSocket = new ServerSocket(0,1);
      } catch(IOException e) {
         this.msgReturned = "Failed to configure server socket for data transfer";
         return false;
      }
      
      // PORT must be sent before LIST so the server knows where to connect for the listing data.
      if ( !this.setPort(serverSocket) ) { // set the serverport for a dir listing - if it worked... 
         this.msgReturned = "Can't set serverport for data transfer";
         return false;
      }
      
      try {
         if ( sMask.length() > 0 ) this.issueFTPCommand("list " + sMask);
         else this.issueFTPCommand("list");
         // read with getResponseData, so a refusal's text is in dataReturned for the message below
         result = this.getResponseData();
      } catch(IOException iox) {
         return false;
      } catch(Exception ex) {
         return false;
      }
      // A 1xx reply means the transfer is starting: the data is read first, and only after that
      // the closing reply the server sends once the data connection is done.
      if ( result != this.ERROR && result != this.TRANSIENT ) { // if the server didn't refuse it (4xx or 5xx)
         bRet = loadListing(serverSocket, bShortList);      // then go process the data over the data socket...
         // The 2xx completion reply is consumed here so it is not read as the reply to the next
         // command.
         if ( result == this.PRELIM ) {  // now read the server's ok message - transfer complete
            try {
               result = this.getResponse();
            } catch(IOException e) {
            }
         }
      } else {
         this.msgReturned = dataReturned;
         return false;
      }
         
      // Closing releases the port picked for this listing.
      try { // Recall - the server socket MUST be closed
         serverSocket.close();
      } catch(IOException iox) {
         this.msgReturned = "Failed to disconnect server socket!";
      }
      
      return bRet;
   }
   
// ***************************************************************************************************************************
// getFileNameList: keeps only the last space separated token of a listing line (ie. the file name)
// ***************************************************************************************************************************
   private String getFileNameList(String inLine) {
      // Only spaces separate tokens, so a tab stays inside a token. A line of spaces alone gives
      // "".
      StringTokenizer st = new StringTokenizer(inLine, " ");
      String ns = new String();
      while (st.hasMoreTokens()) ns = st.nextToken();
      return ns;
   }
   
// ***************************************************************************************************************************
// loadListing:
//     Steps: 1) accept the clients connection to the passed in server socket and read the text data, storing it
//     Returns: false on error - the data is placed in dataReturned
//     NOTE: this method MUST close the client's socket
// ***************************************************************************************************************************
   private boolean loadListing(ServerSocket servSocket, boolean bShortList) {
   
      DataInputStream dis = null;
      Socket clientSocket = null;
      boolean endOfFile = false;
      boolean bRet = true;
      byte byteRead = 0;
      String sListing = "";
      StringBuffer lineBuffer = new StringBuffer();
      StringBuffer listBuffer = new StringBuffer();
   
      // Accept the client's call over the data socket
      try {
         // No accept timeout is set here, so this waits until the server connects.
         clientSocket = servSocket.accept();
         try {
            dis = new DataInputStream(clientSocket.getInputStream());
         } catch(IOException ex) {
            this.msgReturned = ex.getMessage();
            return false;
         }
      } catch(Exception iox) {
         this.msgReturned = iox.getMessage();
         return false;
      }
      // Read the name list the client sent over the data socket, placing it the directory listing
      try {
         byteRead = dis.readByte();
      } catch(EOFException e) {
         // An empty listing is not an error: bRet stays true and dataReturned ends up "".
         this.msgReturned = "Empty directory";
         endOfFile = true;
      } catch (IOException ex) {
         this.msgReturned = ex.getMessage();
         endOfFile = true;
         bRet = false;
      }
      
      while (!endOfFile) {
         try {
            // Lines are split at CR (13). The LF that follows stays at the front of the next
            // buffer and is removed by the trim below, which also drops blank lines.
            if (byteRead != (byte) 13) 
               lineBuffer.append((char) byteRead);
             else {
               // if CR then fetch the String from the buffer, add to the list and reset it
               String sLine = lineBuffer.toString();
               sLine = sLine.trim();
               if ( sLine.length() > 0 ) {
                  // A short list keeps only the last space-separated word of each line, e.g.
                  // "-rw-r--r-- 1 u g 120 Jan 1 a.txt" gives "a.txt"; a name containing spaces
                  // keeps only its final word.
                  if ( bShortList ) listBuffer.append(this.getFileNameList(sLine));
                  else listBuffer.append(sLine);
                  // Entries are joined with the platform line separator; callers such as mget and
                  // mdelete split on '\n', which ends both "\n" and "\r\n".
                  listBuffer.append(sLineSep);
               }
               lineBuffer = new StringBuffer();
            }
            byteRead = dis.readByte();
         } catch(EOFException e) {
            endOfFile = true;
         } catch (IOException ex) {
            this.msgReturned = ex.getMessage();
            endOfFile = true;
            bRet = false;
         }
      }
      
       try { // close file and socket
           dis.close();
           clientSocket.close(); // vital that this be closed for next ftp command to occur
       } catch(IOException iox) {
           this.msgReturned = iox.getMessage();
       }
   
      sListing = listBuffer.toString();
      dataReturned = sListing;
      return bRet;
   }
   
// ***************************************************************************************************************************
// setPort: sends a 'port' command with the local address and the port of our server socket, then reads the reply
// ***************************************************************************************************************************
   private boolean setPort(ServerSocket serverSocket) {
      int localPort = serverSocket.getLocalPort();
      InetAddress localIP = serverSocket.getInetAddress();
      try {
         // The server socket is bound to the wildcard address, so the address it reports can't be
         // handed to the server; the host's own address is looked up instead.
         localIP = InetAddress.getLocalHost();
      } catch (UnknownHostException uhx) {  // highly unlikely, but possible
         this.msgReturned = "Can't get local IP address: " + uhx;
         return false;
      }
      // Only the first four address bytes are sent, so the local host has to resolve to a
      // four-byte (IPv4) address.
      byte[] addrbytes = localIP.getAddress();
      short[] addrshorts = new short[4];
      for(int i = 0; i <= 3; i++) {
         // Java bytes are signed, so octets above 127 come out negative and are shifted back into
         // 0..255: a byte of -64 becomes 192.
         addrshorts[i] = (short) addrbytes[i];
         if (addrshorts[i] < 0) {
            addrshorts[i] = (short) (addrshorts[i] + 256);
         }
      }
      pw.println("port " + addrshorts[0] + "," + addrshorts[1] + "," + addrshorts[2] + "," + addrshorts[3] + "," +
         ((localPort & 0xff00) >> 8) + "," + (localPort & 0xff));
   
      try {
         // The reply to PORT is read here so it is not taken later as the reply to the transfer
         // command that follows; only an exception makes this method return false.
         this.getResult();
      } catch (Exception e) {
            return false;
      }
      this.msgReturned = "Serverport configured successfully!";
      return true;
   }
   
// ***************************************************************************************************************************
// downLoad: downloads the remote file over the data socket connection
// ***************************************************************************************************************************
   private int downLoad(String remoteFile, String localFile, String fileType) {
      // Step order: PORT, TYPE, RETR, then accept the server's data connection, copy it to the
      // local file and read the closing reply. The server only connects after RETR, so accept has
      // to come last.
      int result = 0;
      int nRet = 1; // allow success until otherwise
      ServerSocket serverSocket = null;
      
      // First set up a server socket on a random port.
      try {
         serverSocket = new ServerSocket(0,1);
      } catch(IOException e) {
         this.msgReturned = "Failed to configure server socket for data transfer";
      }
      
      if ( !this.setPort(serverSocket) ) { // set the serverport for downloading the file - if it worked... 
         this.msgReturned = "Can't set serverport for data transfer";
         return -1;
      }
      
      // now perform the download - if we got this far...
      try { // set the download type first...
         this.issueFTPCommand("type " + fileType);
         result = getResponse();
         if ( result != ERROR ) {
            this.issueFTPCommand("retr " + remoteFile);
            this.dataReturned = ""; // empty any existing data just in case we were called more than once in a FTPSession
            result = this.getResponseData();
         }
      } catch(IOException iox) {
         this.msgReturned = "Can't issue a FTP command: " + iox;
         nRet = -1; // signal the error
      } catch(Exception ex) {
         this.msgReturned = "Can't issue a FTP command: " + ex;
         nRet = -1; // signal the error
      }
      
      if ( result != ERROR && result != TRANSIENT && nRet != -1 ) {
         Socket clientSocket = null;
         try { 
            // accept waits at most 30 s; the timeout arrives as an InterruptedIOException and is
            // handled by the first catch.
            serverSocket.setSoTimeout(30000);
            clientSocket = serverSocket.accept();
         } catch ( InterruptedIOException iox ) {
            this.msgReturned = "Serverport connection was timed out:  " + iox.getMessage();
            nRet = -1; // signal the error
         } catch ( IOException e ) {
            this.msgReturned = "Server socket failed to accept: " + e.getMessage();
            nRet = -1; // signal the error
         }
         if ( nRet != -1 ) {
            RandomAccessFile outfile = null;
            try {
               InputStream cis;
               cis = clientSocket.getInputStream();
               byte[] b = new byte[BLOCKSIZE];
               int byteRead = 0;
               // "rw" writes from offset 0 without truncating an existing file, so a longer older
               // file would keep its tail; this is why ftpget deletes the local file first.
               outfile = new RandomAccessFile(new NQLStdFile(localFile).getFileObj(), "rw");
               // read returns -1 when the server closes the data connection, which marks the end
               // of the file.
               while ((byteRead = cis.read(b)) != -1) {
                  outfile.write(b, 0, byteRead);
               }
               outfile.close();
               cis.close();
               clientSocket.close();
               // After a 1xx start the completion reply is read, and only once the data and
               // sockets are closed.
               if ( result == this.PRELIM ) {
                  result = getResponse();
               }
            } catch (IOException e) {
               // A broken transfer fails: the file and data socket are closed and the closing
               // reply is read, as on success.
               try {
                  if ( outfile != null ) outfile.close();
                  clientSocket.close();
                  if ( result == this.PRELIM ) getResponse();
               } catch (IOException x) {
               }
               this.msgReturned = "IO Exception during download - " + e.getMessage();
               nRet = -1;
            }
         }
      } else {
         // For a refused RETR the reply text left by getResponseData becomes the error message.
         this.msgReturned = this.dataReturned;
         nRet = -1; // fail here
      }
            
      try {         
         if ( serverSocket != null ) serverSocket.close();
      } catch(IOException e) { // assume it has disconnected
         this.msgReturned = "Failed to disconnect server socket!";
      }
      // Returns 1 on success and -1 on failure.
      return nRet;
   }
   
// ***************************************************************************************************************************
// upLoad: uploads the local file over the data socket connection
// ***************************************************************************************************************************
   private int upLoad(String remoteFile, String localFile, String fileType) {
      // Same order as downLoad: PORT, TYPE, STOR, accept, send the file, closing reply.
      int result = 0;
      int nRet = 1; // allow success until otherwise
      ServerSocket serverSocket = null;
      
      // First set up a server socket on a random port.
      try {
         serverSocket = new ServerSocket(0,1);
      } catch(IOException e) {
         this.msgReturned = "Failed to configure server socket for data transfer";
      }
      
      if ( !this.setPort(serverSocket) ) { // set the serverport for uploading the file - if it worked... 
         this.msgReturned = "Can't set serverport for data transfer";
         return -1;
      }
      
      // now perform the upload - if we got this far...
      try { // set the transfer type first...
         this.issueFTPCommand("type " + fileType);
         // The TYPE reply is read with getResponseData, so for a refusal its text is in
         // dataReturned when used as the message below.
         result = this.getResponseData();
         if ( result != ERROR ) {
            this.issueFTPCommand("stor " + remoteFile);
            result = this.getResponse();
         }
      } catch(IOException iox) {
         this.msgReturned = "Can't issue a FTP command: " + iox.getMessage();
         nRet = -1;
      } catch(Exception ex) {
         this.msgReturned = "Can't issue a FTP command: " + ex.getMessage();
         nRet = -1;
      }
      
      if ( result != ERROR && result != TRANSIENT && nRet != -1 ) {
         Socket clientSocket = null;
         try { 
            serverSocket.setSoTimeout(30000);
            clientSocket = serverSocket.accept();
         } catch ( InterruptedIOException iox ) {
            this.msgReturned = "Serverport connection was timed out:  " + iox.getMessage();
            nRet = -1;
         } catch ( IOException e ) {
            this.msgReturned = "Server socket failed to accept: " + e.getMessage();
            nRet = -1;
         }
         if ( nRet != -1 ) {
            RandomAccessFile infile = null;
            try {
               OutputStream cos = clientSocket.getOutputStream();
               byte[] b = new byte[BLOCKSIZE];
               int byteRead;
               infile = new RandomAccessFile(new NQLStdFile(localFile).getFileObj(), "r");
               while ((byteRead = infile.read(b)) != -1) {
                   cos.write(b, 0, byteRead);     
               }
               infile.close();
               // Closing the output stream and socket tells the server the file is complete; only
               // then does it send the final reply read below, so these closes must come first.
               cos.close();
               clientSocket.close(); 
               if ( result == this.PRELIM ) result = this.getResponseData();
            } catch (IOException e) {
               // As in downLoad, a broken transfer fails after the same closes and closing reply.
               try {
                  if ( infile != null ) infile.close();
                  clientSocket.close();
                  if ( result == this.PRELIM ) this.getResponseData();
               } catch (IOException x) {
               }
               this.msgReturned = "IO Exception during upload - " + e.getMessage();
               nRet = -1;
            }
         }
      } else {
         this.msgReturned = this.dataReturned;
         nRet = -1;
      }
      
      try {         
         if ( serverSocket != null ) serverSocket.close();
      } catch(IOException e) { // assume it has disconnected
         this.msgReturned = "Failed to disconnect server socket!";
      }
      return nRet;
   }
   
// ***************************************************************************************************************************
// upLoadAppend: uploads the local file over the data socket connection, appending it to the remote file
// ***************************************************************************************************************************
   private int upLoadAppend(String remoteFile, String localFile, String fileType) {
      // Like upLoad but with APPE, so the server adds the data to an existing remote file instead
      // of replacing it.
      int result = 0;
      int nRet = 1; // allow success until otherwise
      ServerSocket serverSocket = null;
      
      // First set up a server socket on a random port.
      try {
         serverSocket = new ServerSocket(0,1);
      } catch(IOException e) {
         this.msgReturned = "Failed to configure server socket for data transfer";
      }
      
      if ( !this.setPort(serverSocket) ) { // set the serverport for uploading the file - if it worked... 
         this.msgReturned = "Can't set serverport for data transfer";
         return -1;
      }
      
      // now perform the upload - if we got this far...
      try { // set the transfer type first...
         this.issueFTPCommand("type " + fileType);
         this.issueFTPCommand("appe " + remoteFile);
         result = this.getResponse();
      } catch(IOException iox) {
         this.msgReturned = "Can't issue an FTP command: " + iox;
         nRet = -1;
      } catch(Exception ex) {
         this.msgReturned = "Can't issue an FTP command: " + ex;
         nRet = -1;
      }
      
      if ( result != ERROR && result != TRANSIENT && nRet != -1 ) {
         Socket clientSocket = null;
         try { 
            // This transfer waits up to 60 s for the server to connect.
            serverSocket.setSoTimeout(60000);
            clientSocket = serverSocket.accept();
         } catch ( InterruptedIOException iox ) {
            this.msgReturned = "Serverport connection was timed out:  " + iox.getMessage();
            nRet = -1;
         } catch ( IOException e ) {
            this.msgReturned = "Server socket failed to accept: " + e.getMessage();
            nRet = -1;
         }
         if ( nRet != -1 ) {
            RandomAccessFile infile = null;
            try {
               OutputStream cos = clientSocket.getOutputStream();
               byte[] b = new byte[BLOCKSIZE];
               int byteRead;
               infile = new RandomAccessFile(new NQLStdFile(localFile).getFileObj(), "r");
               while ((byteRead = infile.read(b)) != -1) {
                   cos.write(b, 0, byteRead);     
               }
               infile.close();
               cos.close();
               clientSocket.close(); 
            } catch (IOException e) {
               try {
                  if ( infile != null ) infile.close();
                  clientSocket.close();
               } catch (IOException x) {
               }
               this.msgReturned = "IO Exception during append - " + e.getMessage();
               nRet = -1;
            }
         }
      } else {
         this.msgReturned = "Error while appending '" + localFile + "'";
         nRet = -1;
      }
      
      try {         
         if ( serverSocket != null ) serverSocket.close();
      } catch(IOException e) { // assume it has disconnected
         this.msgReturned = "Failed to disconnect server socket!";
      }
      return nRet;
   }
      
// ***************************************************************************************************************************
// removeFile: deletes a file
// ***************************************************************************************************************************
   private int removeFile(String remoteFile) {
      int result = 0;
      try {
         this.issueFTPCommand("dele " + remoteFile);
         result = this.getResponseData();
         // Only a 2xx reply counts as a deletion; any other first digit fails.
         if ( result != COMPLETE ) {
            this.msgReturned =  this.dataReturned;
            return -1;
         } else {
            this.msgReturned = "Successful deletion of " + remoteFile;
            // PRELIM is returned only as a success value other than -1; callers compare with -1
            // alone.
            return PRELIM;
         }
      } catch(IOException iox) {
         this.msgReturned = "Can't delete " + remoteFile + " :" + iox;
         return -1;
      } catch(Exception ex) {
         this.msgReturned = "Can't delete " + remoteFile + " :" + ex;
         return -1;
      }
   }
   
// ***************************************************************************************************************************
// makeDir: make a directory on the remote server
// ***************************************************************************************************************************
   private int makeDir(String dirName) {
      int result = 0;
      try {
         this.issueFTPCommand("mkd " + dirName);
         result = this.getResponseData();
         // Any reply but a 5xx is accepted as success here.
         if ( result == COMPLETE ) this.msgReturned = "Successful creation of " + dirName + "!";
         else if ( result == ERROR ) {
            this.msgReturned = this.dataReturned;
            return -1;
         }
         
         return PRELIM;
      } catch(IOException iox) {
         this.msgReturned = "Can't create " + dirName + " :" + iox;
         return -1;
      } catch(Exception ex) {
         this.msgReturned = "Can't create " + dirName + " :" + ex;
         return -1;
      }
   }
   
// ***************************************************************************************************************************
// printWD: prints the current directory on the remote server
// ***************************************************************************************************************************
   private int printWD(String fileType) {
      int result = 0;
      try {
         this.issueFTPCommand("pwd");
         // For PWD the path inside the reply's quotes ends up in dataReturned, which callers push
         // on the NQL stack.
         result = this.getResponseData();
         if ( result != ERROR ) this.msgReturned = "Successful PWD!";
         else if ( result == ERROR ) {
            this.msgReturned = this.dataReturned;
            return -1;
         }
         return PRELIM;
      } catch(IOException iox) {
         this.msgReturned = "Can't PWD: " + iox.getMessage();
         return -1;
      } catch(Exception ex) {
         this.msgReturned = "Can't PWD: " + ex.getMessage();
         return -1;
      }
   }
   
// ***************************************************************************************************************************
// removeDir: remove a directory on the remote server
// ***************************************************************************************************************************
   private int removeDir(String dirName) {
      int result = 0;
      try {
         this.issueFTPCommand("rmd " + dirName);
         result = this.getResponseData();
         if ( result != COMPLETE ) {
            this.msgReturned =  this.dataReturned;
            return -1;
         } else {
         
            if ( result == ERROR ) {
               this.msgReturned = this.dataReturned;
               return -1;
            }
         
            this.msgReturned = "Successful removal of " + dirName;
            return PRELIM;
         }
      } catch(IOException iox) {
         this.msgReturned = "Can't remove " + dirName + " :" + iox;
         return -1;
      } catch(Exception ex) {
         this.msgReturned = "Can't remove " + dirName + " :" + ex;
         return -1;
      }
   }
   
// ***************************************************************************************************************************
// changeDir: change the current directory on the remote server
// ***************************************************************************************************************************
   private int changeDir(String dirName) {
      int result = 0;
      try {
         // Any reply but a 5xx counts as success, so a 4xx still returns PRELIM.
         this.issueFTPCommand("cwd " + dirName);
         result = this.getResponseData();
         if ( result  == COMPLETE ) this.msgReturned = "Successful change to " + dirName;
         else if ( result == ERROR ) {
            this.msgReturned = this.dataReturned;
            return -1;
         }
         return PRELIM;
      } catch(IOException iox) {
         this.msgReturned = "Can't change dir " + dirName + " :" + iox;
         return -1;
      } catch(Exception ex) {
         this.msgReturned = "Can't change dir " + dirName + " :" + ex;
         return -1;
      }
   }
   
// ***************************************************************************************************************************
// renameFile: perform a file rename on the remote server
// ***************************************************************************************************************************
   private int renameFile(String sOld, String sNew) {
      int result = 0;
      try {
         // RNTO has to follow RNFR directly. A 3xx (CONTINUE) is the usual answer to RNFR; a 5xx
         // stops before RNTO is sent.
         this.issueFTPCommand("rnfr " + sOld);
         result = this.getResponseData();
         if ( result == ERROR ) {
            this.msgReturned = this.dataReturned;
            return -1;
         }
         this.issueFTPCommand("rnto " + sNew);
         result = this.getResponse();
         if ( result == COMPLETE ) this.msgReturned = "Successful rename of " + sOld + "!";
         else if ( result == ERROR ) {
            this.msgReturned = this.dataReturned;
            return -1;
         }
         return PRELIM;
      } catch(IOException iox) {
         this.msgReturned = "Can't rename " + sOld + " :" + iox;
         return -1;
      } catch(Exception ex) {
         this.msgReturned = "Can't rename " + sOld + " :" + ex;
         return -1;
      }
   }
   
// ***************************************************************************************************************************
// setType: set the transfer type
// ***************************************************************************************************************************
   private int setType() {
      int result = 0;
      try {
         // Type() has already set dataType, so it holds "A" or "I" here.
         this.issueFTPCommand("type " +  this.dataType);
         result = this.getResponseData();
         if ( result  == COMPLETE ) this.msgReturned = "Successful type change to " + this.dataType;
         else if ( result == ERROR ) {
            this.msgReturned = this.dataReturned;
            return -1;
         }
         return PRELIM;
      } catch(IOException iox) {
         this.msgReturned = "Can't type " + this.dataType + " :" + iox;
         return -1;
      } catch(Exception ex) {
         this.msgReturned = "Can't type " + this.dataType + " :" + ex;
         return -1;
      }
   }
   
// ***************************************************************************************************************************
// sayBye: disconnect politely from the remote server.
// ***************************************************************************************************************************
   protected int sayBye() {
      int result = 0;
      try {
         // The QUIT reply is read before cleanup closes the streams.
         this.issueFTPCommand("quit");
         result = this.getResponse();
         if ( result  == COMPLETE ) this.msgReturned = "Successful logoff";
         else if ( result == ERROR ) {
            this.msgReturned = "Failed to logoff!";
            return -1;
         }
         return PRELIM;
      } catch(IOException iox) {
         this.msgReturned = "Can't logoff: " + iox;
         return -1;
      } catch(Exception ex) {
         this.msgReturned = "Can't logoff: " + ex;
         return -1;
      }
   }

   } // end class FTPSession definition
}
