/*
 * Gives script commands one TCP endpoint that works either as a server or as a client. opensocket
 * must run first: it stores the port and sets m_bOpen, which every other command except terminate
 * requires. listen then binds a server socket on that port and waits for a peer, or connect dials
 * a host on the same port. send and receive pick the socket from the m_bserversock and
 * m_bclientsock flags, and closesocket or terminate close it and reset the flags.
 */
package AlsaTor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class NQLSocket 
{
	NQL nql;	
  	Socket m_clntsock;
	ServerSocket m_serversock;
	Socket m_datasock;

	/**
	 * Stays -1 until opensocket parses a port, and goes back to -1 if the port cannot be bound.
	 */
	int m_nPort = -1;
	/**
	 * The server flag is checked first, so if both were set, send, receive and close would use the
	 * accepted connection.
	 */
	boolean m_bserversock,m_bclientsock;
  	boolean m_bOpen = false;
  	boolean m_bListen = false;
  	boolean m_bConnExist = false;
  	
  	private final int ITEM_IDENTIFIER = 1;
	private final int ITEM_LITERAL = 2;
	private final int MAX_RECEIVE_LEN = 1000;
  	
	public NQLSocket( NQL nql ) 
	{
		this.nql = nql;
	}
	
	public void opensocket()
	{
		String sValue = new String("");
		nql.reduceExpressions();
		if( m_bOpen ) {
			nql.reportError("Socket exists.");
			nql.bFailed = true;
			return;
 		} else {
 			// An identifier item yields the value of the variable it names, and a literal yields
 			// its own text; any other item type leaves the value empty.
 			switch (nql.nItemType[1])
			{
				case ITEM_IDENTIFIER:
					sValue = nql.vars.getVar(nql.sItem[1]);
					break;
				case ITEM_LITERAL:
					sValue = nql.sItem[1];
					break;
				default:
					break;
			}	 					
 		}
 		
 		m_nPort = nql.toInt(sValue);
 		
 		// Binding and then closing a ServerSocket only checks that the port can be bound now. For
 		// example, a port already in use throws, which sets bFailed and resets m_nPort; listen
 		// creates the real socket later.
 		try {
 			ServerSocket s = new ServerSocket(m_nPort);
 			s.close();
		}
		catch( Exception e ) {
			m_bOpen = false;			
			nql.reportError(e.getMessage());
			m_nPort = -1;
			nql.bFailed = true;
			return;
		}
		m_bOpen = true;
		nql.bFailed = false;
	}
	
	public void closesocket()
	{
		if( !m_bOpen ) {
			nql.reportError("Socket connection does not exist.");
			nql.bFailed = true;
			return;
 		}
 		else
 		{
 			try
 			{
 				// For a server the listening socket and the accepted connection are closed.
 				if (m_bserversock)
 				{
 					m_serversock.close();
 					m_datasock.close();
 				}
 				else if (m_bclientsock)
 					m_clntsock.close();
 			}
 			catch( Exception e ) 
			{
				nql.reportError(e.getMessage());
				nql.bFailed = true;
				return;
			}
			m_bOpen = false; 		
			m_bListen = m_bserversock = m_bclientsock = false; // a new listen or connect starts afresh
			nql.bFailed = false;
 		}
	}
	
	public void listen()
	{
		if( !m_bOpen ) {
			nql.reportError("Socket does not exist.");
			nql.bFailed = true;
			return;
 		} 		
 		else
 		{	
 			// After the first listen, later calls reuse the bound server socket and block for the
 			// next peer, replacing m_datasock.
 			if (m_bListen)
 			{	
	 			try
	 			{
	 				m_datasock = m_serversock.accept();
	 				m_bConnExist = true;
	 				nql.bFailed = false;
	 				return;
	 			}
	 			catch( Exception e ) {
					nql.reportError(e.getMessage());
					nql.bFailed = true;
					return;
				}
 			}
 			try
 			{
 				// Blocks until a client connects; m_bserversock is set only once accept returns.
 				m_serversock = new ServerSocket(m_nPort);
	 			m_datasock = m_serversock.accept();
	 			m_bListen = true;
 			}
 			catch( Exception e ) {
				nql.reportError(e.getMessage());
				nql.bFailed = true;
				return;
			}
			m_bserversock = true;
			nql.bFailed = false;
		}
	}
	
	public void send()
	{
		String sValue = new String("");
		OutputStream os;
		if (!m_bOpen)
		{
			nql.reportError("Socket does not exist.");
			nql.bFailed = true;
			return;
		}
		nql.reduceExpressions();						
		sValue = nql.argumentValue(1);
		try
		{
			// If neither flag is set, nothing is written, yet the command still reports success.
			if (m_bserversock)
			{
				os = m_datasock.getOutputStream();
				os.write(sValue.getBytes());
			}
			else if (m_bclientsock)
			{
				os = m_clntsock.getOutputStream();
				os.write(sValue.getBytes());
			}
			nql.bFailed = false;
		}
		catch( Exception e ) {
			nql.reportError(e.getMessage());
			nql.bFailed = true;
		}
	}
	
	public void connect()
	{
		String sValue = new String("");
		if (!m_bOpen)
		{
			nql.reportError("Socket does not exist.");
			nql.bFailed = true;
			return;
		}
		switch (nql.nItemType[1])
		{
			case ITEM_IDENTIFIER:
				sValue = nql.vars.getVar(nql.sItem[1]);				
				break;
			case ITEM_LITERAL:
				sValue = nql.sItem[1];
				break;
			default:
				break;
		}
		
		try
 		{
 			// The new connection is made before the old one is closed, so a failed connect leaves
 			// the previous socket in use.
 			Socket old = m_clntsock;
 			m_clntsock = new Socket(sValue, m_nPort);
 			if (old != null)
 				old.close();
	 		m_bConnExist = true;
 		}
 		catch( Exception e ) {
			nql.reportError(e.getMessage());
			nql.bFailed = true;
			return;
		}
		m_bclientsock = true;		
		nql.bFailed = false;
	}
	
	public void receive()
	{
		int bytereceive = 0;
		byte[] buf = new byte[MAX_RECEIVE_LEN];
		InputStream is;
		String sValue = new String();
		if (!m_bOpen)
		{
			nql.reportError("Socket does not exist.");
			nql.bFailed = true;
			return;
		}
		try
		{
			if (m_bserversock)
			{
				is = m_datasock.getInputStream();
				// A single read returns whatever has arrived, from 1 to 1000 bytes, so a longer
				// message can take several receive calls.
				bytereceive = is.read(buf);
			}
			else if (m_bclientsock)
			{
				is = m_clntsock.getInputStream();
				bytereceive = is.read(buf);
			}
		}
		catch (Exception e) {
			nql.reportError(e.getMessage());
			nql.bFailed = true;
			return;
		}	
		if (bytereceive < 0)
		{
			// end of stream: the peer closed the connection
			nql.bFailed = true;
			return;
		}
		nql.bFailed = false;
		// With only the command item, the text goes onto the stack. Otherwise it is stored only
		// when item 1 is an identifier, and any other item type drops the data.
		if ( nql.nItems == 1 ) 
		   {
		   		sValue = new String(buf,0,bytereceive);
		     	nql.stack.pushString( sValue );
		   }
		   else
		   {
		   	switch (nql.nItemType[1])
			{
				case ITEM_IDENTIFIER:
					sValue = new String(buf,0,bytereceive);
					nql.vars.setVar(nql.sItem[1], sValue );
					break;
			}
		   }		
	}
	
	// NQL command: terminate
 	// This command terminates any socket connection
 	//
 	// This method should be invoked by the thread terminated
 	// to inform the current socket connection to be disconnected
	public void terminate()
	{
		// Unlike closesocket, this does nothing when no socket is open and leaves bFailed
		// unchanged on success.
		if( !m_bOpen ) {
			return;
 		} 		
 		else
 		{	
 			try
 			{
 				if (m_bserversock)
 				{
 					m_serversock.close();
 					m_datasock.close();
 				}
 				else if (m_bclientsock)
 					m_clntsock.close();
 			}
 			catch( Exception e ) {
				nql.reportError(e.getMessage());
				nql.bFailed = true;
				return;
			}
			m_bOpen = false;
			m_bListen = m_bserversock = m_bclientsock = false;
		}
	}
}
