/*
 * Implements script commands that let two scripts exchange text over TCP, turning a pipe name into
 * a port number. createpipe binds a PipeServer on that port and marks this object as the server
 * side, while openpipe builds a PipeClient that connects to it. The send, get, wait, listen and
 * disconnect commands then go to whichever side bIsServer selects. One message travels per
 * connection: the sender writes and closes its socket, the reader collects characters until end of
 * stream and closes its own, and the next operation accepts or connects afresh. Results are
 * reported through nql.bFailed and nql.reportError.
 */
package AlsaTor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/*

CLASS NQLPIPE

This class provides inter-script pipe communication capabilities

*/

public class NQLPipe
	{
	NQL nql = null;

	/**
	 * Only one of server or client is in use at a time; bIsServer, set by the last successful
	 * createpipe or openpipe, chooses between them.
	 */
	private PipeServer	server	= null;
	private PipeClient	client	= null;
	private boolean		bIsServer	= false;
	/**
	 * Read by both inner classes: a server in mailslot mode refuses to send, and a client refuses
	 * to read or listen, so a mailslot carries data only from client to server.
	 */
	private boolean		bIsMailslot	= true;
	int	nIndex = 0;
	/**
	 * Holds 4000 until createpipe or openpipe replaces it with the port from createNamedPort.
	 */
	int	nNamedPort = 4000;


/////////////////////////////////////////////////////////////////////////////////////////
//
// constructor
//


public NQLPipe( NQL nql )
	{
	this.nql = nql;
	}









/////////////////////////////////////////////////////////////////////////////////////////
//
// createpipe *name of pipe* *MAILSLOT or Named Pipe*
//
//

public void createpipe()
	{
	nql.reduceExpressions();

	boolean	bSingle	= false;
	String	sServer	= "";
	String	sType	= "";
	String	sName	= "";

	String	sPipe	= nql.sItem[1];

	// Parameter one is a bare name or "\\server\type\name"; for "\\host\named pipe\jobs" the first
	// two characters are dropped, leaving "host\named pipe\jobs", which splits into server "host",
	// type "named pipe" and name "jobs".
	int	nPos1	= sPipe.indexOf("\\\\");
	if (nPos1 != -1)
		{
		sPipe = sPipe.substring(2);
		}
	else
		{
		bSingle	= true;
		}

	if (!bSingle)
		{
		int	nPos2	= sPipe.indexOf('\\');
		if (nPos2 == -1)
			{
			nql.bFailed = true;
			nql.reportError("Unable to CREATEPIPE - syntax error in parameter one.");
			return;
			}
		sServer = sPipe.substring(0, nPos2);
	
		nPos1	= sPipe.lastIndexOf('\\');
		// When the first and last backslash are the same one, there is only one separator, as in
		// "\\host\jobs", so the type or the name is missing.
		if (nPos1 == nPos2)
			{
			nql.bFailed = true;
			nql.reportError("Unable to CREATEPIPE - syntax error in parameter one.");
			return;
			}
		sType	= sPipe.substring(nPos2 + 1, nPos1);
		sName	= sPipe.substring(nPos1 + 1);
		}
	else
		sName	= sPipe;

	// Any type other than "named pipe" (ignoring case), including the empty type of a bare name,
	// selects mailslot mode.
	if (sType.equalsIgnoreCase("named pipe"))
		bIsMailslot	= false;
	else
		bIsMailslot	= true;

	// Parameter two overrides the type from the path: "mailslot" selects mailslot mode and any
	// other word selects named-pipe mode.
	if (nql.nParams > 1)
		{
		if (nql.sItem[2].equalsIgnoreCase("mailslot"))
			bIsMailslot	= true;
		else
			bIsMailslot	= false;
		}

	// Only the name part decides the port; the server binds on this machine.
	nNamedPort = createNamedPort(sName);
	// The earlier server is closed first so its listening port is released before binding again.
	if (server != null)
		server.closePipe();
	server	= new PipeServer(nNamedPort);
	// This only binds the listening socket; a client is accepted later, on the first send, read or
	// listen.
	if (!server.getConnected())
		{
		nql.bFailed = true;
		nql.reportError("Unable to CREATEPIPE - " + server.getLastErr());
		server	= null;
		return;
		}
	bIsServer	= true;
	nql.bFailed = false;
	}






/////////////////////////////////////////////////////////////////////////////////////////
//
// openpipe *name of pipe* *MAILSLOT or Named Pipe*
//
//

public void openpipe()
	{
	// An object that created the pipe cannot also open it as a client.
	if (bIsServer)
		{
		nql.bFailed = true;
		nql.reportError("Unable to OPENPIPE - server allready created and opened for this pipe.");
		return;
		}

	nql.reduceExpressions();

	String sPipe = nql.sItem[1];

	String	sServer	= "";
	String	sType	= "";
	String	sName	= "";
	boolean	bIsLocal	= false;

	// Without the "\\" prefix sServer stays empty, which makes PipeClient connect to the local
	// host.
	int	nPos1	= sPipe.indexOf("\\\\");
	if (nPos1 != -1)
		{
		sPipe = sPipe.substring(2);
		}
	else
		{
		bIsLocal	= true;
		}

	if (!bIsLocal)
		{
		int	nPos2	= sPipe.indexOf('\\');
		if (nPos2 == -1)
			{
			nql.bFailed = true;
			nql.reportError("Unable to OPENPIPE - syntax error in parameter one.");
			return;
			}
		sServer = sPipe.substring(0, nPos2);

		nPos1	= sPipe.lastIndexOf('\\');
		if (nPos1 == nPos2)
			{
			nql.bFailed = true;
			nql.reportError("Unable to OPENPIPE - syntax error in parameter one.");
			return;
			}
		sType	= sPipe.substring(nPos2 + 1, nPos1);

		// The type is parsed only in the remote form, so a bare name keeps the previous
		// bIsMailslot value unless parameter two is given.
		if (sType.equalsIgnoreCase("named pipe"))
			bIsMailslot	= false;
		else
			bIsMailslot	= true;

		sName	= sPipe.substring(nPos1 + 1);
		}
	else
		sName	= sPipe;

	if (nql.nParams > 1)
		{
		if (nql.sItem[2].equalsIgnoreCase("mailslot"))
			bIsMailslot	= true;
		else
			bIsMailslot	= false;
		}

	nNamedPort = createNamedPort(sName);
	if (client != null)
		client.closePipe();
	// The client connects right away; on failure client is set back to null so later commands
	// report "connection not opened".
	client  = new PipeClient(sServer, nNamedPort);
	if (!client.openPipe())
		{
		nql.bFailed = true;
		nql.reportError("Unable to OPENPIPE - " + client.getLastErr());
		client	= null;
		return;
		}
	bIsServer	= false;
	nql.bFailed = false;
	}






/////////////////////////////////////////////////////////////////////////////////////////
//
// closepipe
//
//

public void closepipe()
	{
	if (bIsServer)
		{
		if (server != null)
			server.closePipe();
		}
	else
		{
		if (client != null)
			client.closePipe();
		}
	}

	
	
	
	
	
	
	
/////////////////////////////////////////////////////////////////////////////////////////
//
// sendpipe *data string* or pushed on stack if data is omitted
//
//

public void sendpipe()
	{
	nql.reduceExpressions();

	String sData = "";
	
	// With no argument the data is popped from the stack, and every failure path pushes it back so
	// the script's stack is unchanged.
	if (nql.nParams > 0)
		sData = nql.argumentValue(1);
	else
		sData = nql.stack.popString();

	if (bIsServer)
		{
		if (server == null)
			{
			nql.bFailed = true;
			nql.reportError("Unable to SENDPIPE - connection not created.");
			nql.stack.pushString(sData);
			return;
			}
		if (!server.sendPipe(sData))
			{
			nql.bFailed = true;
			nql.reportError("Unable to SENDPIPE - " + server.getLastErr());
			nql.stack.pushString(sData);
			return;
			}
		}
	else
		{
		if (client == null)
			{
			nql.bFailed = true;
			nql.reportError("Unable to SENDPIPE - connection not opened.");
			nql.stack.pushString(sData);
			return;
			}
		if (!client.sendPipe(sData))
			{
			nql.bFailed = true;
			nql.reportError("Unable to SENDPIPE - " + client.getLastErr());
			nql.stack.pushString(sData);
			return;
			}
		}
	nql.bFailed = false;
	}






/////////////////////////////////////////////////////////////////////////////////////////
//
// getpipe *return variable* or pushed on stack if return variable is omitted
//
//

public void getpipe()
    {
    String sVar = "";

    boolean bUseStack = false;

    // reduceExpressions is not called here, so sItem[1] is taken as the variable name as written.
    if (nql.nParams > 0)
		sVar = nql.sItem[1];
	else
		bUseStack = true;

	String sData = "";

	if (bIsServer)
		{
		if (server == null)
			{
			nql.bFailed = true;
			nql.reportError("Unable to GETPIPE - connection not created.");
			return;
			}
		sData	= server.getPipe();
		// The inner classes signal failure with an empty string, so zero-length data is also
		// reported as a failure, with getLastErr giving the reason.
		if (sData.length() == 0)
			{
			nql.bFailed = true;
			nql.reportError("Unable to GETPIPE - " + server.getLastErr());
			return;
			}
		}
	else
		{
		if (client == null)
			{
			nql.bFailed = true;
			nql.reportError("Unable to GETPIPE - connection not opened.");
			return;
			}
		sData	= client.getPipe();
		if (sData.length() == 0)
			{
			nql.bFailed = true;
			nql.reportError("Unable to GETPIPE - " + client.getLastErr());
			return;
			}
		}

	if (bUseStack)
		nql.stack.pushString(sData);
	else
		{
		nql.vars.beginAutoDeclare();
		nql.vars.setVar(sVar, sData);
		nql.vars.endAutoDeclare();
		}
	nql.bFailed = false;
	}
	
	


 





/////////////////////////////////////////////////////////////////////////////////////////
//
// waitpipe *return variable* or pushed on stack if return variable is omitted
//
//

public void waitpipe()
	{
	String sVar = "";

	boolean bUseStack = false;

	if (nql.nParams > 0)
		sVar = nql.sItem[1];
	else
		bUseStack = true;

	String sData = "";

	if (bIsServer)
		{
		if (server == null)
			{
			nql.bFailed = true;
			nql.reportError("Unable to WAITPIPE - connection not created.");
			return;
			}
		// Unlike getpipe there is no readiness check: this blocks until the peer writes and closes
		// its end.
		sData	= server.waitPipe();
		if (sData.length() == 0)
			{
			nql.bFailed = true;
			nql.reportError("Unable to WAITPIPE - " + server.getLastErr());
			return;
			}
		}
	else
		{
		if (client == null)
			{
			nql.bFailed = true;
			nql.reportError("Unable to WAITPIPE - connection not opened.");
			return;
			}
		sData	= client.waitPipe();
		if (sData.length() == 0)
			{
			nql.bFailed = true;
			nql.reportError("Unable to WAITPIPE - " + client.getLastErr());
			return;
			}
		}

	if (bUseStack)
		nql.stack.pushString(sData);
	else
		{
		nql.vars.beginAutoDeclare();
		nql.vars.setVar(sVar, sData);
		nql.vars.endAutoDeclare();
		}
	nql.bFailed = false;
	}
	
	

	


/////////////////////////////////////////////////////////////////////////////////////////
//
// listenpipe
//
//

public void listenpipe()
	{
	if (bIsServer)
		{
		if (server == null)
			{
			nql.bFailed = true;
			nql.reportError("Unable to LISTENPIPE - connection not created.");
			return;
			}
		// On success bFailed is left as it was.
		if (!server.listenPipe())
			{
			nql.bFailed = true;
			nql.reportError("Unable to LISTENPIPE - " + server.getLastErr());
			return;
			}
		}
	else
		{
		// On the client side the command does nothing and leaves bFailed unchanged.
		return;
		}
	}



	


/////////////////////////////////////////////////////////////////////////////////////////
//
// disconnectpipe
//
//

public void disconnectpipe()
	{
	// The server keeps its listening socket, so after a disconnect the next operation accepts a
	// new client.
	if (!bIsServer)
		return;

	if (server != null)
		server.disconnectPipe();
	}
	





/////////////////////////////////////////////////////////////////////////////////////////
//
// Called on termination of the script
//
//

public void terminate()
	{
	// Closes whichever side is active.
	closepipe();
	}
	






/////////////////////////////////////////////////////////////////////////////////////////
//
// createNamedPort()
//
//

private int createNamedPort(String sName)
	{
	// Sums the character codes of the name and adds 4000 to sums below 4000; for "jobs",
	// 106+111+98+115 = 430 gives port 4430. Both ends call this, so scripts using the same name
	// meet on one port, and names with equal sums such as "ab" and "ba" share a port.
	StringBuffer buff = new StringBuffer(sName);

	int	nPort	= 0;
	for (int i=0; i<buff.length(); i++)
		{
		nPort	+= (int)buff.charAt(i);
		}

	if (nPort < 4000)
		{
		nPort	+= 4000;
		while (nPort > 49151)
			{
			nPort	-= 13;
			}
		}
	return(nPort);
	}
	




////////////////////////////////////////////////////////////////////////////////////////
//
// -- pipe server class --
//
//
////////////////////////////////////////////////////////////////////////////////////////
//
// CLASS PipeServer
//
//

private class PipeServer
	{

	/**
	 * The listening socket lasts as long as the pipe, while clientSocket and its streams are
	 * replaced for each accepted connection.
	 */
	private ServerSocket	serverSocket	= null;
	private Socket			clientSocket	= null;
	private PrintWriter		out				= null;
	private BufferedReader	in				= null;
	private int				nPort;
	/**
	 * True while an accepted client is held; closeSock clears it so the next call accepts again.
	 */
	private	boolean			bIsOpen			= false;
	
	private String sErrMsg = "";

	
	public PipeServer(int nPort)
		{
		this.nPort	= nPort;
		}





	/**
	 * Binds the listening socket and keeps the exception message for getLastErr on failure.
	 */
	public boolean getConnected()
		{
		try
			{
			serverSocket	= new ServerSocket(nPort);
			}
		catch (IOException ioe)
			{
			sErrMsg = ioe.getMessage();
			return(false);
			}
		return(true);
		}




	/**
	 * accept blocks until a client connects; the writer is created with autoflush.
	 */
	private boolean openPipe()
		{
		try
			{
			clientSocket	= serverSocket.accept();
			}
		catch (IOException ioe)
			{
			sErrMsg = ioe.getMessage();
			return(false);
			}
		try
			{
			out				= new PrintWriter(clientSocket.getOutputStream(), true);
			in				= new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
			bIsOpen			= true;
			}
		catch (IOException ioe)
			{
			sErrMsg = ioe.getMessage();
			return(false);
			}
		return(true);
		}





	public String waitPipe()
		{
		
		if (!bIsOpen)
			if (!openPipe())
				return("");

		StringBuffer buff = new StringBuffer();
		try
			{
			int c;
			// Reads until end of stream, so this returns only after the client closes its side; an
			// IOException discards partial data and returns "" as the failure signal.
			while ((c = in.read()) != -1)
				{
				buff.append((char)c);
				}
			}
		catch(IOException ioe)
			{
			sErrMsg = ioe.getMessage();
			buff.setLength(0);
			}
		// Closing after every message limits each connection to one message.
		closeSock();

		return(buff.toString());
		}
	
	
	



	public String getPipe()
		{
		
		if (!bIsOpen)
			if (!openPipe())
				return("");

		StringBuffer buff = new StringBuffer();

		try
			{
			// When no data is buffered the accepted connection is closed anyway, so the next call
			// accepts a new client. When data is ready, the read still runs to end of stream.
			if (!in.ready())
				{
				closeSock();
				sErrMsg = "Data not ready";
				return("");
				}

			int c;
			while ((c = in.read()) != -1)
				{
				buff.append((char)c);
				}
			}
		catch(IOException ioe)
			{
			sErrMsg = ioe.getMessage();
			buff.setLength(0);
			}

		closeSock();
		
		return(buff.toString());
		}
	
	
	
	
	
	
	
	public boolean listenPipe()
		{
		try
			{
			if (!bIsOpen)
				if (!openPipe())
					return(false);
			
			// Busy-waits without closing, so a following getPipe or waitPipe reads from the same
			// accepted client.
			while (!in.ready())
				;
			
			return(true);
			}
		catch (IOException ioe)
			{
			sErrMsg = ioe.getMessage();
			closeSock();
			return(false);
			}
		}

	


	

	public boolean sendPipe(String sData)
		{
		if (bIsMailslot)
			{
			sErrMsg = "mailslot";
			return(false);
			}

		if (!bIsOpen)
			if (!openPipe())
				return(false);

		// No line terminator is written; the receiver finds the end of the message when closeSock
		// closes the connection.
		out.print(sData);
		out.flush();

		closeSock();

		return(true);
		}
	
	
	
	
	
	/**
	 * Closing the socket's streams also closes the accepted socket, but the listening socket stays
	 * bound.
	 */
	public void disconnectPipe()
		{
		try
			{
			if (in != null)
				in.close();
			in	= null;
			if (out != null)
				out.close();
			out	= null;
			bIsOpen	= false;
			}
		catch(IOException ioe)
			{
			}
		}

	
	
	
	
	
	
	
	
	/**
	 * Unlike disconnectPipe, this also closes the listening socket and frees the port.
	 */
	public void closePipe()
		{
		try
			{
			if (in != null)
				in.close();
			if (out != null)
				out.close();
			if (clientSocket != null)
				clientSocket.close();
			if (serverSocket != null)
				serverSocket.close();
			}
		catch(IOException ioe)
			{
			}
		}
		
		
		
		
		
		
		

	private void closeSock()
		{
		try
			{
			if (in != null)
				in.close();
			if (out != null)
				out.close();
			clientSocket.close();
			bIsOpen = false;
			}
		catch(IOException ioe)
			{
			}
		}
	

	

	
	public String getLastErr()
		{
		return( sErrMsg );
		}


	
	}



/////////////////////////////////////////////////////////////////////////////////////////
//
// --- pipe client class ---
//
//
//
/////////////////////////////////////////////////////////////////////////////////////////
//
// CLASS PipeClient
//
//

private class PipeClient
	{
	private ServerSocket serverSocket = null;
	private Socket clientSocket = null;
	private PrintWriter out = null;
	private BufferedReader in = null;

	private int		nPort;
	private String	sServer	= "";
	private boolean	bIsConnected	= false;
	/**
	 * Set when sServer is empty, meaning the bare-name form of openpipe.
	 */
	private boolean	bIsLocal		= false;

	private String sErrMsg = "";



	public PipeClient(String sServer, int nPort)
		{
		this.nPort		= nPort;
		this.sServer	= sServer;

		if (sServer.length() <= 0)
			bIsLocal	= true;
		}

	




	/**
	 * Creating the Socket resolves the host and connects at once, so an unreachable or closed port
	 * fails here with its message saved.
	 */
	private boolean getConnected()
		{
		try
			{
			if (!bIsLocal)
				clientSocket	= new Socket(sServer, nPort);
			else
				clientSocket	= new Socket(InetAddress.getLocalHost(), nPort);
			}
		catch (IOException ioe)
			{
			sErrMsg = ioe.getMessage();
			return(false);
			}
		return(true);
		}
	



	/**
	 * Each call makes a new connection, which the server accepts as a new client.
	 */
	public boolean openPipe()
		{
		if (!getConnected())
			return(false);

		try 
			{
			out = new PrintWriter(clientSocket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
  
			bIsConnected	= true;
			}
		catch (IOException ioe)
			{
			sErrMsg = ioe.getMessage();
			return(false);
			}
		return(true);
		}





	public String waitPipe()
		{
		if (bIsMailslot)
			{
			sErrMsg = "mailslot";
			return("");
			}

		// After a read closes the socket, bIsConnected is false, so the next call reconnects.
		if (!bIsConnected)
			if (!openPipe())
				return("");

		StringBuffer buff = new StringBuffer();
		try
			{
			int c;
			while ((c = in.read()) != -1)
				{
				buff.append((char)c);
				}
			
			closeSock();
			}
		catch(IOException ioe)
			{
			sErrMsg = ioe.getMessage();
			buff.setLength(0);

			closeSock();
			}

		return(buff.toString());
		}
	
	
	



	public String getPipe()
		{
		if (bIsMailslot)
			{
			sErrMsg = "mailslot";
			return("");
			}
			
		if (!bIsConnected)
			if (!openPipe())
				return("");

		StringBuffer buff = new StringBuffer();

		try
			{
			// Unlike the server, the client keeps the connection open when no data is ready, so a
			// later call reuses it.
			if (!in.ready())
				{
				sErrMsg = "Data not ready";
				return("");
				}

			int c;
			while ((c = in.read()) != -1)
				{
				buff.append((char)c);
				}

			closeSock();
			
			}
		catch(IOException ioe)
			{
			sErrMsg = ioe.getMessage();
			buff.setLength(0);

			closeSock();
			}
		
		return(buff.toString());
		}
	
	
	




	public boolean listenPipe()
		{
		if (bIsMailslot)
			{
			sErrMsg = "mailslot";
			return(false);
			}

		if (!bIsConnected)
			if (!openPipe())
				return(false);
		
		try
			{
			// Busy-waits until the server has written data, leaving the connection open for the
			// following read.
			while (!in.ready())
				;
			
			return(true);
			}
		catch (IOException ioe)
			{
			closeSock();
			sErrMsg = ioe.getMessage();
			return(false);
			}
		}

	


	

	/**
	 * Sending is allowed in both modes; the socket is closed right after the write, and that close
	 * ends the message for the server's read loop.
	 */
	public boolean sendPipe(String sData)
		{
		if (!bIsConnected)
			if (!openPipe())
				return(false);

		out.print(sData);
		out.flush();

		closeSock();
		
		return(true);
		}
	






	public void closePipe()
		{
		try
			{
			if (in != null)
				in.close();
			if (out != null)
				out.close();
			if (clientSocket != null)
				clientSocket.close();
			}
		catch(IOException ioe)
			{
			}
		}
		
		
		
		
		
		
		

	/**
	 * Closing the socket also closes its streams; in and out keep their references until the next
	 * openPipe replaces them.
	 */
	private void closeSock()
		{
		try
			{
			clientSocket.close();
			bIsConnected = false;
			}
		catch(IOException ioe)
			{
			}
		}
	

	
	
	public String getLastErr()
		{
		return( sErrMsg );
		}


	
	} // class PipeClient
	
} // ends class NQLPipe
