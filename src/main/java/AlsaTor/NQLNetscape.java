/*
 * Serves HTTP requests by running NQL scripts. For each request it decodes the query string or
 * POST body into name/value pairs, works out a device type from the request headers, loads the
 * script named by the directory in /usr/NQLPath.conf plus the servlet path, and runs it through an
 * NQL instance with an XML-like input string. The script's output is written back, with optional
 * trace sections for the arguments, path, errors, output and execution log. Scripts' session
 * variables live in parallel instance arrays that every request shares; the synchronized blocks on
 * the servlet guard them.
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

/**
 * A servlet container normally uses one instance for all requests, so the session arrays and
 * counters below are shared across concurrent requests.
 */
public class NQLNetscape extends HttpServlet
{
	/*
	 * AlsaTor HttpServlet class
	 * Runs NQL scripts for incoming requests
	 */

	private final int BUFFER_SIZE = 512;
	/**
	 * Capacity of the session store; sizes the three parallel arrays, and slot indexes wrap back
	 * to 0 when they reach it.
	 */
	int nSessions = 1000;
	int nSessionIndex = 0;
	/**
	 * Slot i of the ID, vars and creation-time arrays describes one session; an empty ID marks a
	 * free slot.
	 */
	String[] sSessionIDArray = new String[nSessions];
	String[] sSessionVarsArray = new String[nSessions];
	long[] lSessionCreationTimeArray = new long[nSessions];
	boolean bSessionEnded = false;
	int nSessionCount = 0;
	Cookie myCookie = null;
	String sSessionCookName = "";
	String sSessionCookValue = "";
	String sCookies = "";
	/**
	 * Cleared after the first request has filled the ID array with empty strings, so later equals
	 * checks never meet a null slot.
	 */
	boolean bInitSessionID = true;

  /**
   * Scans all slots linearly and leaves nSessionIndex at the last slot whose ID matches, so
   * callers must hold the servlet lock and read the index right after.
   */
  private boolean IndexSession(String sID)
	{
		boolean bFound = false;
		int i=0;
		for(i=0; i<nSessions; i++)
		{
			// sID goes on the left because slots hold strings, and it is never null here since it
			// comes from the container's session ID.
			if (sID.equals(sSessionIDArray[i]))
			{
				bFound = true;
				nSessionIndex = i;
			}
		}
		return bFound;
	}
  /**
   * String.valueOf turns null into the text "null", so the method never fails on a null argument.
   */
  private static String escapeHtml(String s)
	{
		String sText = String.valueOf(s);
		StringBuffer sb = new StringBuffer(sText.length());
		for (int i=0; i<sText.length(); i++)
		{
			char c = sText.charAt(i);
			// Only the five HTML-special characters change; for example a<b&"c" becomes
			// a&lt;b&amp;&quot;c&quot;.
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
  // A client's decoded '<' and '>' stay text in the script input, so they can't open elements
  // of their own.
  private static String escapeTags(String s)
	{
		// Ampersands and quotes pass through unchanged; for example a decoded value x<y becomes
		// x&lt;y.
		return s.replace("<", "&lt;").replace(">", "&gt;");
	}
  /**
   * Reads the arguments, headers and device type, loads the script file, runs it, and then updates
   * the shared session store under the lock. After that it applies any cookie, redirect and
   * Content-Type header the script asked for, and prints the output.
   */
  public void service(HttpServletRequest request, HttpServletResponse response)
     throws ServletException, IOException
  {
        int l;
        // Creates a container session if none exists; its ID keys the shared session-variable
        // store further down.
        HttpSession session = request.getSession(true);
    		Cookie[] cookies = (Cookie[])null;
				cookies = request.getCookies();
				// Runs only on the first request; after that bInitSessionID stays false.
				if (bInitSessionID)
				{
					for(l=0; l<nSessions; l++)
					{
						sSessionIDArray[l] = "";
					}
					bInitSessionID = false;
				}
        String sParams = "";
        String sArg="";
        // The server name is escaped because it comes from the request; this footer is appended to
        // error pages.
        String sServerInfo = new StringBuffer("<hr><ADDRESS><a href=http://www.vendor.example>").append("AlsaTor 1.1.0").append("</a> Server at ").append(escapeHtml(request.getServerName())).append(" Port ").append(Integer.toString(request.getServerPort())).append("</ADDRESS>").toString();
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        int j = 0;
        try
        {
          Vector v = new Vector();
          String sScript = "";
          NQL nql = new NQL();
					int k=0;
					// Each cookie is appended to the script's cookie string as name|value^; for
					// example cookies a=1 and b=2 add "a|1^b|2^".
					if (cookies != null)
					{
						for (k=0; k<cookies.length; k++)
						{
							String sSessionCookies = nql.sSessionCookies;
							nql.sSessionCookies = new StringBuffer().append(sSessionCookies).append(cookies[k].getName()).append("|").append(cookies[k].getValue()).append("^").toString();
						}
					}
					// The execution log is always recorded, but it is shown only in trace mode.
					nql.setExecutionLog(true);
					String sInput = "";
					String sMethod = request.getMethod();
					if(sMethod.equals("GET"))
					{
						// With no query string this is null, and parsing is skipped.
						sInput = request.getQueryString();
						sArg = sInput;
					}
					// A method other than GET or POST leaves sInput as "", which parses below as
					// one pair with an empty name and value.
					if(sMethod.equals("POST"))
					{
					 	BufferedReader post = request.getReader();
					 	// Only the first line of the body is read; an empty body yields null, and
					 	// then no pairs are parsed.
					 	sInput = post.readLine();
						sArg = sInput;
					 	post.close();
					}
					// Pairs start at row 1 and row 0 stays unused, so i counts the pairs and the
					// rows run from 1 to i.
					String[][] sVariables = new String[512][2];
					int i = 1;
					if(sInput == null)
					{}
					else
					{	String sValue = "";
							String sName = "";
							// Input without '=' gets one appended, so the whole text becomes a
							// name with an empty value.
							if (sInput.indexOf("=") < 0) { sInput = sInput + "="; }
							int nItem = sInput.indexOf("=");
							// The '&' search starts at the '=' so the first pair ends at the next
							// separator; for "a=1&b=2", nItem is 1, nEnd is 3, the name is "a" and
							// the value is "1".
							int nEnd = sInput.indexOf("&",nItem);
							sName = sInput.substring(0,nItem);
							if (nEnd < 0)
							{
								sValue=sInput.substring(nItem+1);
							}
							else
							{
								sValue=sInput.substring(nItem+1,nEnd);
							}
							// '+' becomes a space first, so a literal plus sent as %2B survives
							// when it is decoded just below.
							sVariables[i][0] = replacesingle(sName," ", "+");
							sVariables[i][1] = replacesingle(sValue," ", "+");
							// Each call turns one upper-case %XX escape back into its character;
							// lower-case spellings such as %3c are left as they are.
							sVariables[i][0] = replace(sVariables[i][0]," ", "%20");
							sVariables[i][1] = replace(sVariables[i][1]," ", "%20");
							sVariables[i][0] = replace(sVariables[i][0],"!", "%21");
							sVariables[i][1] = replace(sVariables[i][1],"!", "%21");
							sVariables[i][0] = replace(sVariables[i][0],"\"", "%22");
							sVariables[i][1] = replace(sVariables[i][1],"\"", "%22");
							sVariables[i][0] = replace(sVariables[i][0],"#", "%23");
							sVariables[i][1] = replace(sVariables[i][1],"#", "%23");
							sVariables[i][0] = replace(sVariables[i][0],"$", "%24");
							sVariables[i][1] = replace(sVariables[i][1],"$", "%24");
							sVariables[i][0] = replace(sVariables[i][0],"&", "%26");
							sVariables[i][1] = replace(sVariables[i][1],"&", "%26");
							sVariables[i][0] = replace(sVariables[i][0],"'", "%27");
							sVariables[i][1] = replace(sVariables[i][1],"'", "%27");
							sVariables[i][0] = replace(sVariables[i][0],"(", "%28");
							sVariables[i][1] = replace(sVariables[i][1],"(", "%28");
							sVariables[i][0] = replace(sVariables[i][0],")", "%29");
							sVariables[i][1] = replace(sVariables[i][1],")", "%29");
							sVariables[i][0] = replace(sVariables[i][0],"+", "%2B");
							sVariables[i][1] = replace(sVariables[i][1],"+", "%2B");
							sVariables[i][0] = replace(sVariables[i][0],",", "%2C");
							sVariables[i][1] = replace(sVariables[i][1],",", "%2C");
							sVariables[i][0] = replace(sVariables[i][0],"/", "%2F");
							sVariables[i][1] = replace(sVariables[i][1],"/", "%2F");
							sVariables[i][0] = replace(sVariables[i][0],":", "%3A");
							sVariables[i][1] = replace(sVariables[i][1],":", "%3A");
							sVariables[i][0] = replace(sVariables[i][0],";", "%3B");
							sVariables[i][1] = replace(sVariables[i][1],";", "%3B");
							sVariables[i][0] = replace(sVariables[i][0],"<", "%3C");
							sVariables[i][1] = replace(sVariables[i][1],"<", "%3C");
							sVariables[i][0] = replace(sVariables[i][0],"=", "%3D");
							sVariables[i][1] = replace(sVariables[i][1],"=", "%3D");
							sVariables[i][0] = replace(sVariables[i][0],">", "%3E");
							sVariables[i][1] = replace(sVariables[i][1],">", "%3E");
							sVariables[i][0] = replace(sVariables[i][0],"?", "%3F");
							sVariables[i][1] = replace(sVariables[i][1],"?", "%3F");
							sVariables[i][0] = replace(sVariables[i][0],"[", "%5B");
							sVariables[i][1] = replace(sVariables[i][1],"[", "%5B");
							sVariables[i][0] = replace(sVariables[i][0],"\\", "%5C");
							sVariables[i][1] = replace(sVariables[i][1],"\\", "%5C");
							sVariables[i][0] = replace(sVariables[i][0],"]", "%5D");
							sVariables[i][1] = replace(sVariables[i][1],"]", "%5D");
							sVariables[i][0] = replace(sVariables[i][0],"^", "%5E");
							sVariables[i][1] = replace(sVariables[i][1],"^", "%5E");
							sVariables[i][0] = replace(sVariables[i][0],"`", "%60");
							sVariables[i][1] = replace(sVariables[i][1],"`", "%60");
							sVariables[i][0] = replace(sVariables[i][0],"{", "%7B");
							sVariables[i][1] = replace(sVariables[i][1],"{", "%7B");
							sVariables[i][0] = replace(sVariables[i][0],"|", "%7C");
							sVariables[i][1] = replace(sVariables[i][1],"|", "%7C");
							sVariables[i][0] = replace(sVariables[i][0],"}", "%7D");
							sVariables[i][1] = replace(sVariables[i][1],"}", "%7D");
							sVariables[i][0] = replace(sVariables[i][0],"~", "%7E");
							sVariables[i][1] = replace(sVariables[i][1],"~", "%7E");
							// %25 is decoded last so that its '%' is not taken up by an earlier
							// escape; for example %253C ends as %3C, not '<'.
							sVariables[i][0] = replace(sVariables[i][0],"%", "%25");
							sVariables[i][1] = replace(sVariables[i][1],"%", "%25");
							String sCurrent = "";
							sCurrent = sInput;
							// Each pass drops the text up to and including the last '&' and parses
							// the next pair; "a=1&b=2" stores a/1 in row 1 and b/2 in row 2 and
							// stops with i at 2.
							while (nEnd>0)
								{
									i++;
									// nEnd was measured in sCurrent, and sCurrent starts equal to
									// sInput, so the offset stays valid on the first pass.
									sCurrent = sCurrent.substring(nEnd+1);
									if (sCurrent.indexOf("=") < 0) { sCurrent = sCurrent + "="; }
									nItem = sCurrent.indexOf("=");
							nEnd = sCurrent.indexOf("&",nItem);
							sName = sCurrent.substring(0,nItem);
							if (nEnd < 0)
							{
								sValue=sCurrent.substring(nItem+1);
							}
							else
							{
								sValue=sCurrent.substring(nItem+1,nEnd);
							}
							sVariables[i][0] = replacesingle(sName," ", "+");
							sVariables[i][1] = replacesingle(sValue," ", "+");
							sVariables[i][0] = replace(sVariables[i][0]," ", "%20");
							sVariables[i][1] = replace(sVariables[i][1]," ", "%20");
							sVariables[i][0] = replace(sVariables[i][0],"!", "%21");
							sVariables[i][1] = replace(sVariables[i][1],"!", "%21");
							sVariables[i][0] = replace(sVariables[i][0],"\"", "%22");
							sVariables[i][1] = replace(sVariables[i][1],"\"", "%22");
							sVariables[i][0] = replace(sVariables[i][0],"#", "%23");
							sVariables[i][1] = replace(sVariables[i][1],"#", "%23");
							sVariables[i][0] = replace(sVariables[i][0],"$", "%24");
							sVariables[i][1] = replace(sVariables[i][1],"$", "%24");
							sVariables[i][0] = replace(sVariables[i][0],"&", "%26");
							sVariables[i][1] = replace(sVariables[i][1],"&", "%26");
							sVariables[i][0] = replace(sVariables[i][0],"'", "%27");
							sVariables[i][1] = replace(sVariables[i][1],"'", "%27");
							sVariables[i][0] = replace(sVariables[i][0],"(", "%28");
							sVariables[i][1] = replace(sVariables[i][1],"(", "%28");
							sVariables[i][0] = replace(sVariables[i][0],")", "%29");
							sVariables[i][1] = replace(sVariables[i][1],")", "%29");
							sVariables[i][0] = replace(sVariables[i][0],"+", "%2B");
							sVariables[i][1] = replace(sVariables[i][1],"+", "%2B");
							sVariables[i][0] = replace(sVariables[i][0],",", "%2C");
							sVariables[i][1] = replace(sVariables[i][1],",", "%2C");
							sVariables[i][0] = replace(sVariables[i][0],"/", "%2F");
							sVariables[i][1] = replace(sVariables[i][1],"/", "%2F");
							sVariables[i][0] = replace(sVariables[i][0],":", "%3A");
							sVariables[i][1] = replace(sVariables[i][1],":", "%3A");
							sVariables[i][0] = replace(sVariables[i][0],";", "%3B");
							sVariables[i][1] = replace(sVariables[i][1],";", "%3B");
							sVariables[i][0] = replace(sVariables[i][0],"<", "%3C");
							sVariables[i][1] = replace(sVariables[i][1],"<", "%3C");
							sVariables[i][0] = replace(sVariables[i][0],"=", "%3D");
							sVariables[i][1] = replace(sVariables[i][1],"=", "%3D");
							sVariables[i][0] = replace(sVariables[i][0],">", "%3E");
							sVariables[i][1] = replace(sVariables[i][1],">", "%3E");
							sVariables[i][0] = replace(sVariables[i][0],"?", "%3F");
							sVariables[i][1] = replace(sVariables[i][1],"?", "%3F");
							sVariables[i][0] = replace(sVariables[i][0],"[", "%5B");
							sVariables[i][1] = replace(sVariables[i][1],"[", "%5B");
							sVariables[i][0] = replace(sVariables[i][0],"\\", "%5C");
							sVariables[i][1] = replace(sVariables[i][1],"\\", "%5C");
							sVariables[i][0] = replace(sVariables[i][0],"]", "%5D");
							sVariables[i][1] = replace(sVariables[i][1],"]", "%5D");
							sVariables[i][0] = replace(sVariables[i][0],"^", "%5E");
							sVariables[i][1] = replace(sVariables[i][1],"^", "%5E");
							sVariables[i][0] = replace(sVariables[i][0],"`", "%60");
							sVariables[i][1] = replace(sVariables[i][1],"`", "%60");
							sVariables[i][0] = replace(sVariables[i][0],"{", "%7B");
							sVariables[i][1] = replace(sVariables[i][1],"{", "%7B");
							sVariables[i][0] = replace(sVariables[i][0],"|", "%7C");
							sVariables[i][1] = replace(sVariables[i][1],"|", "%7C");
							sVariables[i][0] = replace(sVariables[i][0],"}", "%7D");
							sVariables[i][1] = replace(sVariables[i][1],"}", "%7D");
							sVariables[i][0] = replace(sVariables[i][0],"~", "%7E");
							sVariables[i][1] = replace(sVariables[i][1],"~", "%7E");
							sVariables[i][0] = replace(sVariables[i][0],"%", "%25");
							sVariables[i][1] = replace(sVariables[i][1],"%", "%25");
							}
					}
				 boolean bTrace = false;
				 for(j=1; j<i+1; j++)
				 {
						sInput = new StringBuffer("<").append(sVariables[j][0]).append(">").append(sVariables[j][1]).append("</").append(sVariables[j][0]).append(">").toString();
						if (sVariables[j][0] == "trace")
						{
							bTrace = true;
						}
				 }
				String sAllHeaders = "";
				String headerName=null;
        // Headers are joined as name~value|; for example Host: x gives "Host~x|". The whole string
        // is lower-cased later.
        Enumeration headers = request.getHeaderNames();
        if(headers.hasMoreElements())
				{
					while(headers.hasMoreElements())
					{
						headerName = (String)headers.nextElement();
						sAllHeaders = new StringBuffer(String.valueOf(sAllHeaders)).append(headerName).append("~").append(request.getHeader(headerName)).append("|").toString();
          }
        }
      	char[] buffer = new char[BUFFER_SIZE + 1];
				String sDeviceType = "";
				int nSize = BUFFER_SIZE;
				try
				{
					// Concatenating with "" turns a missing header into the text "null", so
					// toLowerCase and indexOf never see null.
					String sDeviceString = "" + request.getHeader("accept");
					sDeviceString = sDeviceString.toLowerCase();
					// The test is greater than 0, so "wml" at the very start of the header does
					// not count; a match then picks "wml" if the header has "hdml;version=3.1",
					// otherwise "hdml".
					if (sDeviceString.indexOf("wml")>0)
					{
						if (sDeviceString.indexOf("hdml;version=3.1")>0)
						{
							sDeviceType = "wml";
						}
						else
						{
							sDeviceType = "hdml";
						}
					}
					if (sDeviceType.length()>0)
					{}
					else
					{
						sDeviceString = "";
						// Checked only when the Accept header gave no type; "windows ce (pocket
						// pc)" maps to pocketpc, and any other Windows CE value maps to hpc.
						sDeviceString = new StringBuffer().append(sDeviceString).append(request.getHeader("ua-os")).toString();
						sDeviceString = sDeviceString.toLowerCase();
						if (sDeviceString.indexOf("windows ce")>=0)
						{
							if (sDeviceString.indexOf("windows ce (pocket pc)")>=0)
							{
								sDeviceType = "pocketpc";
							}
							else
							{
								sDeviceType = "hpc";
							}
						}
					}
					if (sDeviceType.length()>0)
					{}
					else
					{
						// Last fallback: a user agent containing "compatible; elaine" after its
						// first character gives "palm", and everything else gives "browser".
						sDeviceString = "" + request.getHeader("user-agent");
						sDeviceString = sDeviceString.toLowerCase();
						if (sDeviceString.indexOf("compatible; elaine")>0)
						{
							sDeviceType = "palm";
						}
						if (sDeviceType.length()>0)
						{}
						else
						{
							sDeviceType = "browser";
						}
					}
				}
				catch(Exception e)
				{
					// Any failure during detection still leaves a non-empty type, so the script
					// input always carries a device type.
					sDeviceType = "browser + catch";
				}
				String sPath = "";
        sPath = request.getPathTranslated();
				sAllHeaders = sAllHeaders.toLowerCase();
				// Appending a null query string gives "null", so sParams is never empty and
				// contains no "trace=" when the URL has no query.
				sParams = new StringBuffer().append(sParams).append(request.getQueryString()).toString();
				if(sParams.length()>0){sParams = sParams.toLowerCase();}
				boolean bMappedAccess = false;
				String sTracePwd = "";
				// If this file exists, its first line is the trace password, and tracing needs
				// "trace=" followed by that password in the lower-cased query.
				File fFile = new File("/AlsaTor/TracePWD.txt");
				String sFile = "/AlsaTor/TracePWD.txt";
				NQLStdFile fileFind = new NQLStdFile(sFile);
				if(fileFind.exists()) {
					RandomAccessFile raFile = new RandomAccessFile(fFile,"r");
					sTracePwd = raFile.readLine();
					raFile.close();
					if (sParams.length() > 0)
					{
						// This is a substring match; for example password abc123 is matched by
						// ?trace=ABC123 because both sides are lower-cased.
						if (sParams.indexOf(new StringBuffer("trace=").append(String.valueOf(sTracePwd).toLowerCase()).toString()) != -1)
							bTrace = true;
					}
				} else {
					if (sParams.length() > 0)
					{
						// With no password file, any "trace=" in the query turns tracing on.
						if (sParams.indexOf("trace=") != -1)
						bTrace = true;
					}
				}
				// Every request-derived value in the trace header is HTML-escaped before it is
				// printed.
				if(bTrace)
				{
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
      			String	sNewInput	= "";
				nql.sNewInput = sNewInput;				
				String sDirectory = "";
				// The file must hold the absolute script directory; it is read in full and
				// trimmed, so a trailing newline is harmless.
				String sFileLocation = "/usr/NQLPath.conf";
				try
				{
					File FileFind = new File(sFileLocation);
					if(!(FileFind.exists()))
					{
						out.println(new StringBuffer("File was not found at the correct location. ").append(sFileLocation).append("<BR>").toString());
						out.println("Please make sure NQLPath.conf has been created and is in the /usr directory.<BR>");
						out.println("It should contain only the absolute path to the docs directory or place where your NQL scripts are kept.<BR>");
						out.println("Make sure it includes no white space.  Ex. /usr/netscape/server4/docs");
						// A missing config ends the request after the help text, and no script
						// runs.
						return;
					}
					else
					{
						FileInputStream fileLoad = new FileInputStream(FileFind);
						byte[] bArray = new byte[1024];
						int nBytes=0;
						int nTot	= 0;
						String sData = "";
						// The first read sets the chunk size, and later reads go into a buffer of
						// that same length until read returns -1.
						nBytes = fileLoad.read(bArray);
						byte[] bNewArray = new byte[nBytes];
						for(int n=0; n<nBytes; n++)
						{
							bNewArray[n] = bArray[n];
						}
						while (nBytes!=-1)
		        {
				      nTot += nBytes;
		        	String sTemp = new String(bNewArray);
		        	sData = new StringBuffer().append(sData).append(sTemp).toString();
		        	nBytes = fileLoad.read(bNewArray);
		        }
		        sDirectory = sData;
		        sDirectory = sDirectory.trim(); 
		        fileLoad.close();
					}
				}
				catch (IOException e)
				{
					out.println(new StringBuffer("Exception occurred loading ").append(sFileLocation).append("<BR>").toString());
					out.println("Please make sure NQLPath.conf has been created and is in the /usr directory.<BR>");
					out.println("It should contain only the absolute path to the docs directory or place where your NQL scripts are kept.<BR>");
					out.println("Make sure it includes no white space.  Ex. /usr/netscape/server4/docs");
					return;
				}			
				// The script path is the configured directory plus the servlet path; for example
				// /docs and /sample.nql give /docs/sample.nql.
				String InputFile = new StringBuffer(String.valueOf(sDirectory)).append(request.getServletPath()).toString();
	      BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(InputFile)));
        String fileLine;
        while ((fileLine=br.readLine()) != null)
				{
          v.addElement(fileLine);
				}
       	br.close();
				int num = v.size();
				// Each line gets a leading carriage return, so lines "a" and "b" become "\ra\rb".
				for(int times=0; times<num; times++)
				{
					String s = v.elementAt(times).toString();
					sScript = new StringBuffer(String.valueOf(sScript)).append("\r").append(s).toString();
				}
				String sSessionID="";
				sSessionID = session.getId();
				// Lookup and listing happen under the servlet lock because other requests may
				// change the arrays at the same time.
				synchronized(this)
				{
				// A known session hands its stored variables to the script; a new one keeps the
				// NQL default.
				if(IndexSession(sSessionID))
				{
					nql.sSessionVars = sSessionVarsArray[nSessionIndex];
				}
				nql.sSessionList = "";
				for(int h=0; h<nSessions; h++)
				{
					if(!sSessionIDArray[h].equals(""))
					{
						String sSessionList = nql.sSessionList;
						// Each live slot adds three lines: the ID, the length of its variable
						// string, and the whole minutes between this request's last access and
						// that slot's creation.
						nql.sSessionList = new StringBuffer().append(sSessionList).append(sSessionIDArray[h]).append("\n").append(sSessionVarsArray[h].length()).append("\n").append((session.getLastAccessedTime()-lSessionCreationTimeArray[h])/60000l).append("\n").toString();
					}
				}
				}
				nql.clear();
				sInput="";
				// Rebuilds the pairs as <name>value</name>; for example a=1&b=2 gives
				// <a>1</a><b>2</b>. Angle brackets that came from decoding are escaped so that
				// they stay text.
				for(j=1; sArg!=null && j<i+1; j++)
				{
					sInput = new StringBuffer().append(sInput).append("<").append(escapeTags(sVariables[j][0])).append(">").append(escapeTags(sVariables[j][1])).append("</").append(escapeTags(sVariables[j][0])).append(">").toString();
				}
				// The fixed elements come first, so a script sees localpath, nqldevicetype and
				// httpheaders ahead of the request pairs.
				sNewInput = new StringBuffer("<localpath>").append(sPath).append("</localpath><nqldevicetype>").append(sDeviceType).append("</nqldevicetype><httpheaders>").append(sAllHeaders).append("</httpheaders>").append(sInput).toString();
				nql.setInput(sNewInput);
				nql.setErrorLog(true);
				nql.setScript(sScript);
				// run returns the number of errors; zero means the script's output is used as it
				// is.
				int nErrors = nql.run();
				if (nErrors > 0)
    		{
			    String sError = nql.getErrorLog();
					// Each carriage return in the error log becomes <br> so the log lines break in
					// the HTML page.
					for (int nLoop=0; nLoop<nErrors+1; nLoop++)
					{
						sError = replaceall(sError,"<br>","\r");
						sError = replaceall(sError,"<br>","\r");
    			}
					if (bTrace)
					{
		  			out.println("<HR><H2>Error</H2>\r\n");
					}
				 	out.println(new StringBuffer("<h1>An error occurred!</h1>").append(sError).append("<p>").append(sServerInfo).append("<p>").toString());
					// Without trace, the page explains how to request a trace and suggests a
					// password file.
					if(!bTrace)
					{
		  			out.println("For more detail on the error and execution log, add the trace parameter to the URL.<BR>");
						out.println(" For example:<B> www.myserver.com/sample.nql?trace=on</B> or <B>www.myserver.com/sample.nql?ticker=MSFT&trace=on.</B><p>");				
						out.println(" For security reasons, we strongly recommend that a trace password be added to any server on which AlsaTor is installed.<BR>");
						out.println("  On the server, in your <B>\\AlsaTor</B> directory, you can add a text file called <B>TracePWD.txt.</B><BR>");
						out.println(" Note that \\AlsaTor\\TracePWD.txt might need to be created.<BR>");
						out.println(" This text file should only contain the password.<p> For example, the TracePWD.txt file could have the following: abc123.<BR>");
						out.println(" In this case, you would execute the trace in the following manner:<BR><B>www.myserver.com/sample.nql?trace=abc123</B>.<BR>");
					}
				 	if (bTrace)
					{
						out.println("<P>\r\n");
					}
    		}
				String sOutput = nql.getOutput();
				if (bTrace)
				{
				 	out.println("<HR><H2>Output</H2>\r\n");
				 	out.println(sOutput);
				 	out.println("<P>\r\n");
				}
				if (bTrace)
				{
					out.println("<HR><H2>Log</H2>\r\n<PRE>\r\n");
 					String sExecutionLog = nql.getExecutionLog();
				 	out.println(sExecutionLog);
				 	out.println("<HR></PRE>\r\n<P>\r\n");
				}
				// A cookie is sent only when the script set both a name and a value; its lifetime
				// is nSessTime minutes, converted to seconds.
				if (!(nql.sSessCookieName.length()>0 && nql.sSessCookieValue.length()>0))
				{
				}
				else
				{
					myCookie = new Cookie(nql.sSessCookieName, nql.sSessCookieValue);
					myCookie.setMaxAge(nql.nSessTime*60);
					response.addCookie(myCookie);
					sSessionCookName = myCookie.getName();
					sSessionCookValue = myCookie.getValue();
				}
				// All writes to the shared arrays and to bSessionEnded happen inside this block,
				// which also clears the flag before leaving.
				synchronized(this)
				{
				// The store is updated only when the script left non-empty session variables.
				if(!nql.sSessionVars.equals(""))
				{
					int nSessionTime = nql.nSessTime*60000;
					// The session ends once the container session has lived longer than nSessTime
					// minutes, or when the variables contain the fixed marker element tested next.
					if (session.getLastAccessedTime()-session.getCreationTime()>nSessionTime)
					{
						bSessionEnded = true;
					}
					if (nql.sSessionVars.indexOf("<cs38495>x</cs38495>")>=0)
					{
						bSessionEnded = true;
					}
					// A new ID takes slot nSessionCount; after the 1000th new session the count
					// wraps to 0, and the next new session overwrites slot 0.
					if (!IndexSession(sSessionID))
					{
						nSessionIndex = nSessionCount;
						sSessionIDArray[nSessionCount] = sSessionID;
						lSessionCreationTimeArray[nSessionCount] = session.getCreationTime();
						nSessionCount++;
					}
					sSessionVarsArray[nSessionIndex] = nql.sSessionVars;
					if(nSessionCount>=nSessions)
					{
						nSessionCount = 0;
					}
			}
				// When the script asked for it, slots created more than nSessionClearTime minutes
				// before this request's last access are freed; the flag is then reset on this NQL
				// instance.
				if(nql.bSessionClear)
				{
					for(int m=0; m<nSessions; m++)
					{
						if (session.getLastAccessedTime()-lSessionCreationTimeArray[m]>(nql.nSessionClearTime*60000))
						{
							sSessionIDArray[m] = "";
							sSessionVarsArray[m] = "";
						}
					}
					out.println(new StringBuffer("all sessions cleared that were over ").append(nql.nSessionClearTime).append(" minutes old").toString());
					nql.bSessionClear = false;
				}
				// Frees every slot and restarts slot assignment at 0.
				if(nql.bSessionClearAll)
				{
					for(int n=0; n<nSessions; n++)
					{
						sSessionIDArray[n] = "";
						sSessionVarsArray[n] = "";
					}
					out.println("Clearing all sessions...");
					nSessionCount = 0;
					nql.bSessionClearAll = false;
				}
				// Clears the slot nSessionIndex points to, which was set by the lookup or insert
				// above, and then invalidates the container session.
				if (bSessionEnded)
				{
					sSessionIDArray[nSessionIndex] = "";
					sSessionVarsArray[nSessionIndex] = "";
					session.invalidate();
					bSessionEnded = false;
				}
				}
				if (nql.sSessionRedirect != "")
				{
					response.sendRedirect(nql.sSessionRedirect);
				}
				
				// Get the response headers at runtime
				String sStartTag = "<response-headers>Content-Type: ";
				String sEndTag = "</response-headers>";

				// A script can set the Content-Type by emitting <response-headers>Content-Type:
				// X</response-headers> anywhere in its output.
				int nPos1 = sOutput.indexOf(sStartTag);

		 		if (nPos1 != -1)
				{
					int nPos2 = sOutput.indexOf(sEndTag);

					// The end tag must come after the start tag; for example
					// "<response-headers>Content-Type: text/plain</response-headers>hi" sets
					// text/plain and leaves "hi".
					if (nPos2 > nPos1)
					{
						nPos1 += sStartTag.length();

						String sOutHeaders = "";

						sOutHeaders = sOutput.substring(nPos1, nPos2);

						int nEndPoint = sOutput.length();

						// nPos1 goes back to the start of the opening tag and nPos2 moves past the
						// closing tag, so the cut removes the whole block.
						nPos2 += sEndTag.length();
						nPos1 -= sStartTag.length();

						if (nPos1 > 0)
							sOutput = (sOutput.substring(0, nPos1)) + (sOutput.substring(nPos2, nEndPoint));
						else
							sOutput = (sOutput.substring(nPos2, nEndPoint));

						if (sOutHeaders.length() >= 0)
						{
							String sHeadName = "Content-Type";	
							response.setHeader(sHeadName, sOutHeaders);
						}
					}
				}

       	// The script output is written after any header change and, in trace mode, after the trace
       	// sections.
       	out.println(sOutput);
			}
        catch(Exception e)
        {
					// Any failure after the writer was obtained ends in this page, with the
					// exception text HTML-escaped.
					out.println(new StringBuffer("<h1>A server error occurred</h1>").append(escapeHtml(String.valueOf(e))).append("<p>").append(sServerInfo).toString());
        }
}
  /**
   * Replaces each occurrence of the third argument with the second. The cut always skips three
   * characters, so the third argument must be a three-character escape such as %3C; for example
   * replace("a%3Cb", "<", "%3C") gives "a<b".
   */
  public static String replace(String sString, String sReplacement, String sToReplace)
	{
		String retStr	="";
		String sCurrent = "";
		int nStart=sString.indexOf(sToReplace);
		while (nStart>=0)
		{
			sString=new StringBuffer(String.valueOf(sString.substring(0,nStart))).append(sReplacement).append(sString.substring(nStart+3)).toString();
			// The search resumes just past the inserted text, so a '%' produced from %2520 is not
			// read again as the start of a new escape.
			nStart=sString.indexOf(sToReplace,nStart+sReplacement.length());
		}
		return sString;
   }
/**
 * Replaces each occurrence of the one-character rep with tok by copying the span before each match
 * and then tok; for example replacesingle("a+b", " ", "+") gives "a b".
 */
public static String replacesingle(String str, String tok, String rep)
    {
        // This is the string we will return.
        String retStr = "";
        int j = 0;
        for (int i = 0; (j = str.indexOf(rep,i)) > -1; i = j+1)
        {
            retStr += (str.substring(i,j));
            retStr += (tok);
        }
        // With no match, lastIndexOf returns -1 and the whole string comes back; otherwise the
        // tail after the last match is appended.
        return retStr+(str.substring(str.lastIndexOf(rep)+1,str.length()));
    }
/**
 * Works the same way as replacesingle, so rep must be a single character; here it turns each
 * carriage return into <br>.
 */
public static String replaceall(String str, String tok, String rep)
{
        // This is the string we will return.
        String retStr = "";
        int j = 0;
        for (int i = 0; (j = str.indexOf(rep,i)) > -1; i = j+1)
        {
            retStr += (str.substring(i,j));
            retStr += (tok);
        }
        return retStr+(str.substring(str.lastIndexOf(rep)+1,str.length()));
}
	
}
