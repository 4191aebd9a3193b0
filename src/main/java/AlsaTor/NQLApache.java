/*
 * Runs a script file named by the request's translated path through an NQL engine and writes the
 * engine's output as the HTTP response. service() decodes the query string or the first POST line
 * into name/value pairs and classifies the client device from request headers. It then hands the
 * engine an XML-like input holding the local path, device type, lowercased headers and one element
 * per pair. Per-session script variables are kept in fixed parallel arrays on the servlet
 * instance, shared by every request and read and written inside synchronized(this) blocks before
 * and after the run. A trace parameter, optionally gated by a password file, adds the arguments,
 * output and execution log to the page.
 */
package AlsaTor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class NQLApache extends HttpServlet
{
private final int BUFFER_SIZE = 512;
  /**
   * Capacity of the session store: slot k of the three parallel arrays below describes one
   * container session, so an ID, its stored variables and its creation time are matched only by
   * position.
   */
  int   nSessions      = 1000;
  /**
   * Slot found by the last successful IndexSession call, or assigned to a new session in the
   * post-run block; service reads it right after those calls.
   */
  int   nSessionIndex  = 0;
  /**
   * Entries start null and are set to empty strings on the first request; an empty ID marks a free
   * slot.
   */
  String[] sSessionIDArray      = new String[nSessions];
  String[] sSessionVarsArray    = new String[nSessions];
  /**
   * Container creation time in milliseconds for each slot, used for the age shown in the session
   * list and for timed clearing.
   */
  long[]   lSessionCreationTimeArray = new long[nSessions];
  /**
   * Set in the post-run block when the session has run too long or the script set the end marker,
   * and reset once the slot is freed.
   */
  boolean  bSessionEnded        = false;
  /**
   * Next slot for a new session; it wraps to 0 at nSessions, so the store acts as a ring and the
   * 1001st new session reuses slot 0 whatever it holds.
   */
  int      nSessionCount        = 0;
  Cookie   myCookie             = null;
  String   sSessionCookName     = "";
  String   sSessionCookValue    = ""; 
  String   sCookies             = "";
  /**
   * Cleared after the first request fills sSessionIDArray with empty strings, so later equals()
   * calls on a slot never meet null.
   */
  boolean  bInitSessionID = true;
//------------------------------------------------------------
                                // Search for a session ID
  private boolean IndexSession(String sID)
  {
     boolean bFound = false;
     // Scans all nSessions slots without stopping early, so if an ID appears twice the highest
     // slot wins; the slot comes back through nSessionIndex, the return value only says whether
     // one was found.
     for(int i=0; i<nSessions; i++)
     {
         // sID is the receiver, so a null slot compares false instead of throwing.
         if(sID.equals(sSessionIDArray[i]))
         {
            bFound=true ;
            nSessionIndex = i;
         }  
     }
     return( bFound );
  }

/**
 * service() is where the work is going to be
 * @param request the request object
 * @param response the response object
 * @throws ServletException if something fails
 * @throws IOException if an error occurs
 */
public void service(
     HttpServletRequest request,
     HttpServletResponse response)
        throws ServletException, IOException
  {
    int i;
    String sInput  = "";
    // Creates a container session when none exists, so getId() below always has a value.
    HttpSession session  = request.getSession(true);      
    Cookie[] cookies     = request.getCookies();

  /* Initialize the sessions array */
  if ( bInitSessionID )
  {
    for( int l=0; l<nSessions; l++)
    {
       sSessionIDArray[l] = "";
    }
    bInitSessionID = false;
  }
  String sParams = "";
  String sArg    = "";
  // Footer for the error pages; the server name comes from the request, so it is HTML-escaped.
  String sServerInfo = "<hr><ADDRESS><a " +
    "href=http://www.product-vendor.example>AlsaTor 1.1.0</a> Server at " +
    escapeHtml(request.getServerName()) + " Port " +
    Integer.toString(request.getServerPort()) +
    "</ADDRESS>";

   
  response.setContentType("text/html");
  PrintWriter out = response.getWriter();

  try
  {
    /*
     * gathering all the stuff Apache would tell us about...
     */
    Vector v = new Vector();
    String s1;
    String sScript = "";
    NQL nql = new NQL();
    nql.setAppName("nqlapache");
    if ( cookies != null )
    {
      for( i =0; i<cookies.length; i++)
      {
        // Each cookie appends name|value^, so cookies a=1 and b=2 add a|1^b|2^.
        nql.sSessionCookies = nql.sSessionCookies + cookies[i].getName() +
                              "|" + cookies[i].getValue() + "^";
      }
    }
    String sCurrent = "";
    String sName = "";
    String sValue = "";
    int nItem = 0;
    int nEnd  = 0;
    nql.setExecutionLog( true );

    // Only GET and POST supply arguments; for any other method sInput stays empty and is parsed
    // below as one pair with an empty name and value.
    if (request.getMethod().equals("GET"))
    {
      sInput = request.getQueryString();
      sArg = sInput;
    }
    if (request.getMethod().equals("POST"))
    {
      BufferedReader post = request.getReader();
      // Only the first line of the POST body is read; an empty body gives null and behaves like a
      // GET without a query string.
      sInput = post.readLine();
      sArg = sInput;
      post.close();
    }
    // Row 0 is never used; pairs fill rows 1..i, so at most 511 pairs fit and a 512th throws,
    // ending in the outer catch's error page.
    String[ ][ ] sVariables = new String[ 512 ][ 2 ];
    i = 1;
    if (sInput != null)
    {
      sValue = "";
      sName = "";
      nItem = sInput.indexOf("=");
      // A segment with no '=' gets one appended, making the whole segment the name and the value
      // empty; e.g. flag gives name flag and value "".
      if (nItem < 0) { sInput = sInput + "="; nItem = sInput.length() - 1; }
      // The '&' is searched only after the '=', so an '&' before the first '=' stays part of the
      // name.
      nEnd  = sInput.indexOf("&",nItem);
      sName = sInput.substring(0,nItem);
      if (nEnd < 0)
      {
        sValue = sInput.substring(nItem+1);
      }
      else
      {
        sValue = sInput.substring(nItem+1,nEnd);
      }
      // Decoding order matters: '+' becomes a space before %2B becomes '+', so a%2Bb+c ends as
      // "a+b c", and %25 is decoded last so %2520 yields the literal text %20 rather than a space.
      // Only the upper-case escapes listed here are decoded; others such as %2b or %41 pass
      // through unchanged.
      sVariables[i][0] = replacesingle( sName," ", "+");        //" "
      sVariables[i][1] = replacesingle( sValue," ", "+");       //" "
      sVariables[i][0] = replace (sVariables[i][0]," ", "%20");
      sVariables[i][1] = replace (sVariables[i][1]," ", "%20");
      sVariables[i][0] = replace (sVariables[i][0],"!", "%21");
      sVariables[i][1] = replace (sVariables[i][1],"!", "%21");

      sVariables[i][0] = replace (sVariables[i][0],"\"", "%22");
      sVariables[i][1] = replace (sVariables[i][1],"\"", "%22");

      sVariables[i][0] = replace (sVariables[i][0],"#", "%23");
      sVariables[i][1] = replace (sVariables[i][1],"#", "%23");

      sVariables[i][0] = replace (sVariables[i][0],"$", "%24"); //"$"
      sVariables[i][1] = replace (sVariables[i][1],"$", "%24"); //"$"

      sVariables[i][0] = replace (sVariables[i][0],"&", "%26"); //"&"
      sVariables[i][1] = replace (sVariables[i][1],"&", "%26"); //"&"

      sVariables[i][0] = replace (sVariables[i][0],"'", "%27");       //'
      sVariables[i][1] = replace (sVariables[i][1],"'", "%27");       //'

      sVariables[i][0] = replace (sVariables[i][0],"(", "%28");
      sVariables[i][1] = replace (sVariables[i][1],"(", "%28");

      sVariables[i][0] = replace (sVariables[i][0],")", "%29");
      sVariables[i][1] = replace (sVariables[i][1],")", "%29");

      sVariables[i][0] = replace (sVariables[i][0],"+", "%2B");
      sVariables[i][1] = replace (sVariables[i][1],"+", "%2B");

      sVariables[i][0] = replace (sVariables[i][0],",", "%2C");
      sVariables[i][1] = replace (sVariables[i][1],",", "%2C");

      sVariables[i][0] = replace (sVariables[i][0],"/", "%2F");       // /
      sVariables[i][1] = replace (sVariables[i][1],"/", "%2F");       // /

      sVariables[i][0] = replace (sVariables[i][0],":", "%3A");
      sVariables[i][1] = replace (sVariables[i][1],":", "%3A");

      sVariables[i][0] = replace (sVariables[i][0],";", "%3B");
      sVariables[i][1] = replace (sVariables[i][1],";", "%3B");

      sVariables[i][0] = replace (sVariables[i][0],"<", "%3C");
      sVariables[i][1] = replace (sVariables[i][1],"<", "%3C");

      sVariables[i][0] = replace (sVariables[i][0],"=", "%3D");
      sVariables[i][1] = replace (sVariables[i][1],"=", "%3D");

      sVariables[i][0] = replace (sVariables[i][0],">", "%3E");
      sVariables[i][1] = replace (sVariables[i][1],">", "%3E");

      sVariables[i][0] = replace (sVariables[i][0],"?", "%3F");
      sVariables[i][1] = replace (sVariables[i][1],"?", "%3F");

      sVariables[i][0] = replace (sVariables[i][0],"[", "%5B");
      sVariables[i][1] = replace (sVariables[i][1],"[", "%5B");

      sVariables[i][0] = replace (sVariables[i][0],"\\", "%5C");
      sVariables[i][1] = replace (sVariables[i][1],"\\", "%5C");

      sVariables[i][0] = replace (sVariables[i][0],"]", "%5D");
      sVariables[i][1] = replace (sVariables[i][1],"]", "%5D");

      sVariables[i][0] = replace (sVariables[i][0],"^", "%5E");
      sVariables[i][1] = replace (sVariables[i][1],"^", "%5E");

      sVariables[i][0] = replace (sVariables[i][0],"`", "%60");
      sVariables[i][1] = replace (sVariables[i][1],"`", "%60");

      sVariables[i][0] = replace (sVariables[i][0],"{", "%7B");
      sVariables[i][1] = replace (sVariables[i][1],"{", "%7B");

      sVariables[i][0] = replace (sVariables[i][0],"|", "%7C");
      sVariables[i][1] = replace (sVariables[i][1],"|", "%7C");

      sVariables[i][0] = replace (sVariables[i][0],"}", "%7D");
      sVariables[i][1] = replace (sVariables[i][1],"}", "%7D");

      sVariables[i][0] = replace (sVariables[i][0],"~", "%7E");
      sVariables[i][1] = replace (sVariables[i][1],"~", "%7E");
      sVariables[i][0] = replace (sVariables[i][0],"%", "%25"); //"%"
      sVariables[i][1] = replace (sVariables[i][1],"%", "%25"); //"%"
      sCurrent = "";
      sCurrent = sInput;
      // Each pass drops the text up to and including the '&' that ended the previous pair; e.g.
      // x=1&y=2 puts x/1 in row 1, then y/2 in row 2, leaving i at 2.
      while (nEnd > 0)
      {
        i++;
        sCurrent = sCurrent.substring(nEnd + 1);
        nItem = sCurrent.indexOf("=");
        if (nItem < 0) { sCurrent = sCurrent + "="; nItem = sCurrent.length() - 1; }
        nEnd  = sCurrent.indexOf("&",nItem);
        sName = sCurrent.substring(0,nItem);
        if (nEnd < 0)
        {
          sValue = sCurrent.substring(nItem+1);
        }
        else
        {
          sValue = sCurrent.substring(nItem+1,nEnd);
        }
        sVariables[i][0] = replacesingle( sName," ","+");   //" "
        sVariables[i][1] = replacesingle( sValue," ","+");  //" "
        sVariables[i][0] = replace (sVariables[i][0]," ", "%20");
        sVariables[i][1] = replace (sVariables[i][1]," ", "%20");
        sVariables[i][0] = replace (sVariables[i][0],"!","%21");
        sVariables[i][1] = replace (sVariables[i][1],"!","%21");
        sVariables[i][0] = replace (sVariables[i][0],"\"","%22");
        sVariables[i][1] = replace (sVariables[i][1],"\"","%22");
        sVariables[i][0] = replace (sVariables[i][0],"#","%23");
        sVariables[i][1] = replace (sVariables[i][1],"#","%23");
        sVariables[i][0] = replace (sVariables[i][0],"$","%24"); //"$"
        sVariables[i][1] = replace (sVariables[i][1],"$","%24"); //"$"
        sVariables[i][0] = replace (sVariables[i][0],"&","%26");
        sVariables[i][1] = replace (sVariables[i][1],"&","%26");
        sVariables[i][0] = replace (sVariables[i][0],"'","%27"); //'
        sVariables[i][1] = replace (sVariables[i][1],"'","%27"); //'
        sVariables[i][0] = replace (sVariables[i][0],"(","%28");
        sVariables[i][1] = replace (sVariables[i][1],"(","%28");
        sVariables[i][0] = replace (sVariables[i][0],")","%29");
        sVariables[i][1] = replace (sVariables[i][1],")","%29");
        sVariables[i][0] = replace (sVariables[i][0],"+","%2B");
        sVariables[i][1] = replace (sVariables[i][1],"+","%2B");
        sVariables[i][0] = replace (sVariables[i][0],",","%2C");
        sVariables[i][1] = replace (sVariables[i][1],",","%2C");
        sVariables[i][0] = replace (sVariables[i][0],"/","%2F"); // /
        sVariables[i][1] = replace (sVariables[i][1],"/","%2F"); // /
        sVariables[i][0] = replace (sVariables[i][0],":","%3A");
        sVariables[i][1] = replace (sVariables[i][1],":","%3A");
        sVariables[i][0] = replace (sVariables[i][0],";","%3B");
        sVariables[i][1] = replace (sVariables[i][1],";","%3B");
        sVariables[i][0] = replace (sVariables[i][0],"<","%3C");
        sVariables[i][1] = replace (sVariables[i][1],"<","%3C");
        sVariables[i][0] = replace (sVariables[i][0],"=","%3D");
        sVariables[i][1] = replace (sVariables[i][1],"=","%3D");
        sVariables[i][0] = replace (sVariables[i][0],">","%3E");
        sVariables[i][1] = replace (sVariables[i][1],">","%3E");
        sVariables[i][0] = replace (sVariables[i][0],"?","%3F");
        sVariables[i][1] = replace (sVariables[i][1],"?","%3F");
        sVariables[i][0] = replace (sVariables[i][0],"[","%5B");
        sVariables[i][1] = replace (sVariables[i][1],"[","%5B");
        sVariables[i][0] = replace (sVariables[i][0],"\\","%5C");
        sVariables[i][1] = replace (sVariables[i][1],"\\","%5C");
        sVariables[i][0] = replace (sVariables[i][0],"]","%5D");
        sVariables[i][1] = replace (sVariables[i][1],"]","%5D");
        sVariables[i][0] = replace (sVariables[i][0],"^","%5E");
        sVariables[i][1] = replace (sVariables[i][1],"^","%5E");
        sVariables[i][0] = replace (sVariables[i][0],"`","%60");
        sVariables[i][1] = replace (sVariables[i][1],"`","%60");
        sVariables[i][0] = replace (sVariables[i][0],"{","%7B");
        sVariables[i][1] = replace (sVariables[i][1],"{","%7B");
        sVariables[i][0] = replace (sVariables[i][0],"|","%7C");
        sVariables[i][1] = replace (sVariables[i][1],"|","%7C");
        sVariables[i][0] = replace (sVariables[i][0],"}","%7D");
        sVariables[i][1] = replace (sVariables[i][1],"}","%7D");
        sVariables[i][0] = replace (sVariables[i][0],"~","%7E");
        sVariables[i][1] = replace (sVariables[i][1],"~","%7E");
        sVariables[i][0] = replace (sVariables[i][0],"%","%25"); //"%"
        sVariables[i][1] = replace (sVariables[i][1],"%","%25"); //"%"
      }
    }
    boolean bTrace = false;


    for (int j=1;j<i+1;j++)
    {
        sInput = "<" + sVariables[j][0] + ">" + sVariables[j][1] + "</" + sVariables[j][0] + ">";
        if (sVariables[j][0] == "trace")
          bTrace = true;
    }
    String sAllHeaders = "";
    String headerName = null;
    Enumeration headers = request.getHeaderNames();
    if (headers.hasMoreElements())
    {
      while (headers.hasMoreElements())
      {
        headerName = (String)headers.nextElement();
        // Headers are joined as name~value| and lowercased further down, values included.
        sAllHeaders = sAllHeaders + headerName +  "~" + request.getHeader(headerName) + "|";
      }
    }
    char[] buffer = new char[ BUFFER_SIZE + 1 ];
    String sDeviceType = "";
    int nSize = 512;
    /*
     * work out the client device type from the request headers.
     */
    try
    {
      // Prefixing with "" turns a missing header into the text "null", which matches none of the
      // probes below; the wml probe needs the match past index 0.
      String sDeviceString = "" + request.getHeader("accept");
      sDeviceString = sDeviceString.toLowerCase();
      if(sDeviceString.indexOf("wml")>0)
      {
        // An Accept header containing wml is reported as wml only when it also lists
        // hdml;version=3.1, otherwise as hdml.
        if(sDeviceString.indexOf("hdml;version=3.1")>0)
          sDeviceType = "wml";
        else
          sDeviceType = "hdml";    /* It's WAP */
      }
      if(sDeviceType.length()<=0)
      {
        sDeviceString = "";
        // Checked only when the Accept header gave no type.
        sDeviceString = sDeviceString + request.getHeader("ua-os");
        sDeviceString = sDeviceString.toLowerCase();
        if(sDeviceString.indexOf("windows ce")>=0)
        {
          if(sDeviceString.indexOf("windows ce (pocket pc)")>=0)   /* PC/HPC */
            sDeviceType = "pocketpc";
          else
            sDeviceType = "hpc";
        }
      }
      if(sDeviceType.length()<=0)
      {
        // Last fallback: a user-agent with "compatible; elaine" is palm, anything else is browser.
        sDeviceString = "" + request.getHeader("user-agent");
        sDeviceString = sDeviceString.toLowerCase();
        /* Palm */
        if(sDeviceString.indexOf("compatible; elaine")>0)
          sDeviceType = "palm";
        if(sDeviceType.length()<=0)
          sDeviceType = "browser";   /* All the rest will be browsers */
      }
    }
    catch (Exception e)
    {
      // Any exception while probing leaves this distinct value as the device type.
      sDeviceType = "browser + catch";
    }
    String sPath = request.getPathTranslated();
    sAllHeaders = sAllHeaders.toLowerCase();
    // With no query string this holds the text "null"; lowercasing makes the plain trace= check
    // below case-insensitive.
    sParams = sParams + request.getQueryString();
    if(sParams.length()>0)
    {
      sParams = sParams.toLowerCase();
    }
    boolean bMappedAccess = false;
    /*
     * if the trace parameter was provided,
     * check first if there is a trace password file.
     */
    String sTracePwd = "";
    File fFile = new File("/AlsaTor/TracePWD.txt");
    String sFile = "/AlsaTor/TracePWD.txt";
    NQLStdFile fileFind = new NQLStdFile(sFile);
    // When the password file exists, tracing needs trace= followed by the file's first line in the
    // raw query string, matched case-sensitively; without the file any trace= in the lowercased
    // query turns tracing on.
    if(fileFind.exists())
    {
      /* got some access based on password */
      RandomAccessFile raFile = new RandomAccessFile(fFile,"r");
      // The file is closed even when reading fails.
      try { sTracePwd = raFile.readLine(); } finally { raFile.close(); }
      if (sParams.length() > 0 && ("" + request.getQueryString()).indexOf("trace=" + sTracePwd) != -1)
        bTrace = true;
    }
    else if (sParams.length() > 0 && sParams.indexOf("trace=") != -1)
      bTrace = true;

    /*
     * say what the parameters are.
     */
    if (bTrace)
    {
      // Trace sections are written before the script runs, so they precede any error or output
      // text on the page.
      out.println("<HTML><HEAD><TITLE>NQL Execution Trace</TITLE></HEAD><BODY>");
      out.println("<H1>NQL Execution Trace</H1>\r\n");
      out.println("<HR><H2>Incoming Args</H2>");
      out.println("<PRE>\r\n");
      out.println(escapeHtml(sArg));
      out.println("</PRE>\r\n<P>\r\n");
      out.println("<HR><H2>URL Parameters</H2>");
      out.println("<PRE>\r\n");
      out.println(escapeHtml(sParams));
      out.println("</PRE>\r\n<P>\r\n");
      out.println("<HR><H2>Translated Path/Script</H2>");
      out.println("<PRE>\r\n");
      out.println(escapeHtml(sPath));
      out.println("</PRE>\r\n<P>\r\n");
    }

    /*
     * .... now to get a script ...
     */
    String sNewInput = "";
    nql.sNewInput = sNewInput;
    String InputFile = sPath;
    BufferedReader br;
    // The script is the file at the translated path; a missing or unreadable file throws and lands
    // in the outer catch.
    br 
      = new BufferedReader(new InputStreamReader(new FileInputStream(InputFile)));
    while ((s1 = br.readLine()) != null) {
      v.addElement(s1);
    }
    br.close();

    int num = v.size();
    for (int times=0;times<num;times++) {
      s1 = v.elementAt(times).toString();
      // Every line is prefixed with a carriage return, so lines a and b become "\ra\rb".
      sScript = sScript + "\r" + s1;
    }

    /*
     * ok next stage: sessions.
     */
    String sSessionID = "";
    sSessionID = session.getId();
    // One servlet instance serves concurrent requests, so the shared session arrays are read only
    // under this lock.
    synchronized (this)
    {
    // A known session gets its stored variables handed to the engine; for a new session
    // sSessionVars is left as it is.
    if ( IndexSession( sSessionID ))
    {
      nql.sSessionVars = sSessionVarsArray[nSessionIndex];
    }

    nql.sSessionList = "";
    // Lists each occupied slot as three lines: the ID, the length of its stored variables, and
    // whole minutes from that slot's creation to this session's last access; e.g. 300000 ms gives
    // 5.
    for (int h=0;h<nSessions;h++)
    {
      if (!sSessionIDArray[h].equals(""))
       nql.sSessionList = nql.sSessionList + sSessionIDArray[h] + "\n" +
                          (sSessionVarsArray[h].length()) + "\n" +
                          ((session.getLastAccessedTime() -
                            lSessionCreationTimeArray[h]) / (1000 * 60)) + "\n"; 
    }
    }

    /*
     * time to call NQL
     */
    nql.clear();
    sInput = "";
    int nPos2 = 0;

    // The sArg guard skips row 1 when no arguments arrived, since its cells are still null and
    // escapeTags would throw; x=1&y=2 yields <x>1</x><y>2</y>.
    for (int j=1;sArg!=null && j<i+1;j++)
      sInput = sInput + "<" + escapeTags(sVariables[j][0]) + ">" + escapeTags(sVariables[j][1]) + "</" + escapeTags(sVariables[j][0]) + ">";

    // The engine sees fixed elements for path, device type and headers ahead of the argument
    // elements; sPath and sAllHeaders are not tag-escaped.
    sNewInput = "<localpath>" + sPath + "</localpath>" +
                "<nqldevicetype>" + sDeviceType + "</nqldevicetype>" +
                "<httpheaders>" + sAllHeaders + "</httpheaders>" +
                sInput;

    nql.setInput(sNewInput);
    nql.setErrorLog(true);
    nql.setScript(sScript);

    //   Run NQL
    int nErrors = nql.run();
    if (nErrors > 0) {
      String sError = nql.getErrorLog();
      String sTargetError = "<br>";
      String sReplaceWithError = "\r";
      // Each pass turns carriage returns in the log into <br> tags before the log is written into
      // the HTML page.
      for (int l=0;l<nErrors+1;l++)
      {
          sError = replaceall(sError, sTargetError,sReplaceWithError);
          sError = replaceall(sError, sTargetError,sReplaceWithError);
      }
      if (bTrace)
        out.println("<HR><H2>Error</H2>\r\n");
      out.println("<h1>An error occurred!</h1>" + sError + "<p>" + sServerInfo + "<p>");
      // Without tracing, the page explains how to turn tracing on and how to protect it with a
      // password file.
      if (!bTrace) {
        out.println("For more detail on the error and execution log, add the trace parameter to the URL.<BR>");
        out.println(" For example:<B> www.myserver.com/sample.nql?trace=on</B> or <B>www.myserver.com/sample.nql?ticker=MSFT&trace=on.</B><p>");
        out.println(" For security reasons, we strongly recommend that a trace password be added to any server on which AlsaTor is installed.<BR>");
        out.println("  On the server, in your <B>\\AlsaTor</B> directory, you can add a text file called <B>TracePWD.txt.</B><BR>");
        out.println(" Note that \\AlsaTor\\TracePWD.txt might need to be created.<BR>");
        out.println(" This text file should only contain the password.<p> For example, the TracePWD.txt file could have the following: abc123.<BR>");
        out.println(" In this case, you would execute the trace in the following manner:<BR><B>www.myserver.com/sample.nql?trace=abc123</B>.<BR>");
      }
      if (bTrace)
        out.println("<P>\r\n");
    }
    // else nothing to do here.

    String sOutput = nql.getOutput();
    // In trace mode the output appears both here and again at the end of the page.
    if (bTrace) {
      out.println("<HR><H2>Output</H2>\r\n");
      out.println(sOutput);
      out.println("<P>\r\n");
    }

    if (bTrace) {
      out.println("<HR><H2>Log</H2>\r\n<PRE>\r\n");
      String sExecutionLog = nql.getExecutionLog();
      out.println(sExecutionLog);
      out.println("<HR></PRE>\r\n<P>\r\n");
    }

    // taking care of the cookie... of which there is only one.
    if ((nql.sSessCookieName.length() > 0) &&
        (nql.sSessCookieValue.length() > 0))
    {
      myCookie = new Cookie(nql.sSessCookieName, nql.sSessCookieValue);
      // Max age is given in seconds, so nSessTime 20 minutes gives 1200.
      myCookie.setMaxAge(nql.nSessTime * 60); //in seconds
      response.addCookie(myCookie);
      sSessionCookName = myCookie.getName();
      sSessionCookValue = myCookie.getValue();
    }
    synchronized (this)
    {
    // Only a run that leaves session variables stores or refreshes a slot; the clearing steps
    // further down run either way.
    if(!nql.sSessionVars.equals(""))
    {
      int nSessionTime = 0;
      // Session length in milliseconds, e.g. 20 minutes gives 1,200,000; in int arithmetic
      // nSessTime above 35,791 wraps negative.
      nSessionTime     = nql.nSessTime * 1000 * 60;

      // Age is counted from the container session's creation, not its last access, so a session
      // ends that long after it began however active it is.
      if ((session.getLastAccessedTime( ) - session.getCreationTime()) > nSessionTime)
        bSessionEnded        = true;

      // A fixed marker element in the stored variables also ends the session.
      if (nql.sSessionVars.indexOf("<cs38495>x</cs38495>") >= 0)
        bSessionEnded        = true;

      // A new session takes the ring slot nSessionCount and records its creation time, and
      // nSessionIndex points the store below at it.
      if (!IndexSession( sSessionID ))
      {
        nSessionIndex                        = nSessionCount;
        sSessionIDArray[nSessionCount]       = sSessionID;
        lSessionCreationTimeArray[nSessionCount] = session.getCreationTime();
        nSessionCount++;
      }
      sSessionVarsArray[nSessionIndex]       = nql.sSessionVars;
    // Wraps after the store, so slot nSessions-1 is filled before the counter returns to 0.
    if (nSessionCount >= nSessions) nSessionCount = 0;

    }
    if (nql.bSessionClear)
    {
      for (int m=0;m<nSessions;m++)
      {
        // Frees slots created more than nSessionClearTime minutes before this session's last
        // access; creation times are kept, and the int product has the same 35,791-minute limit.
        if ((session.getLastAccessedTime( ) - lSessionCreationTimeArray[m]) >
            (nql.nSessionClearTime * 1000 * 60))
        {
          sSessionIDArray[m] = "";
          sSessionVarsArray[m] = "";
        }
      }
      out.println("all sessions cleared that were over " + nql.nSessionClearTime + " minutes old");
      nql.bSessionClear = false;
    }

    if (nql.bSessionClearAll)
    {
      // Empties every slot and restarts the ring at slot 0.
      for (int n=0;n<nSessions;n++)
      {
        sSessionIDArray[n] = "";
        sSessionVarsArray[n] = "";
      }
      out.println("Clearing all sessions...");
      nSessionCount = 0;
      nql.bSessionClearAll = false;
    }

    if (bSessionEnded) {
      // Frees the slot chosen in this block and invalidates the container session, so the client's
      // next request gets a new session ID.
      sSessionIDArray[nSessionIndex]       = "";
      sSessionVarsArray[nSessionIndex]     = "";
      session.invalidate();
      bSessionEnded = false;
    }
    }
    if (nql.sSessionRedirect != "")
      response.sendRedirect(nql.sSessionRedirect);

    String sStartTag = "<response-headers>Content-Type: ";
    String sEndTag = "</response-headers>";

    // An output such as <response-headers>Content-Type: text/plain</response-headers>hello sets
    // Content-Type to text/plain and leaves only hello to be written.
    int nPos1 = sOutput.indexOf(sStartTag);
    if (nPos1!=-1)
    {
      nPos2 = sOutput.indexOf(sEndTag);
      if (nPos2 > nPos1)
      {
        nPos1=nPos1+sStartTag.length();
        String sOutHeaders = "";
        sOutHeaders = sOutput.substring(nPos1,nPos2);
        int nEndPoint = sOutput.length();
        nPos2=nPos2+sEndTag.length();
        nPos1=nPos1-sStartTag.length();
        // When the tag opens the output the prefix is empty, so only the tail is kept.
        if (nPos1 > 0)
        {
          sOutput = sOutput.substring(0,nPos1) + sOutput.substring(nPos2,nEndPoint);
        }
        else
        {
          sOutput = sOutput.substring(nPos2,nEndPoint);
        }
        if (sOutHeaders.length() >= 0)
        {
          String sHeadName = "Content-Type";
          // Replaces the text/html set at the start, but only takes effect if the response has not
          // yet been committed by earlier writes.
          response.setHeader(sHeadName, sOutHeaders);
        }
      }
    }
    out.println(sOutput);
    /*
     * ... and done.
     */
  }
  catch (Exception e)
  {
    // Any failure in the steps above, such as a missing script file or too many pairs, ends here
    // with the escaped exception text.
    out.println("<h1>A server error occurred</h1>"+escapeHtml("" + e)+"<p>"+sServerInfo);
  }
}

  private static String escapeHtml(String str)
  {
    // A null input prints as "null"; otherwise the five HTML-special characters are replaced, e.g.
    // a<b becomes a&lt;b.
    if (str == null)
      return "null";
    StringBuffer sb = new StringBuffer(str.length());
    for (int k = 0; k < str.length(); k++)
    {
      char c = str.charAt(k);
      switch (c)
      {
        case '<':  sb.append("&lt;");   break;
        case '>':  sb.append("&gt;");   break;
        case '&':  sb.append("&amp;");  break;
        case '"':  sb.append("&quot;"); break;
        case '\'': sb.append("&#39;");  break;
        default:   sb.append(c);
      }
    }
    return sb.toString();
  }

  // A client's decoded '<' and '>' stay text in the script input, so they can't open elements
  // of their own.
  private static String escapeTags(String str)
  {
    return str.replace("<", "&lt;").replace(">", "&gt;");
  }

  public static String replace(String  str, String rep, String tok)
    {
      String retStr = "";
      int i = 0;

      while ( (i = str.indexOf(tok, i)) > -1)
      {
        str = str.substring(0, i) + rep + str.substring(i + 3);
        i = i + rep.length();
      }
      return str;
    }

  public static String replacesingle(String str, String tok, String rep)
  {
      String retStr = "";
      int i = 0;

      int j=0;

      while ( (j = str.indexOf(rep,i)) > -1)
      {
          retStr = retStr + str.substring(i,j) + tok;
          i=j + 1;
      }
      retStr = retStr + str.substring(str.lastIndexOf(rep)+1,str.length());
      return retStr;
  }

public static String replaceall(String str, String tok, String rep)
  {
      String retStr = "";
      int i = 0;

      int j=0;

      while ( (j = str.indexOf(rep,i)) > -1)
      {
          retStr = retStr + str.substring(i,j) + tok;
          i=j + 1;
      }
      retStr = retStr + str.substring(str.lastIndexOf(rep)+1,str.length());
      return retStr;
  }
}
