/*
 * Runs one telnet session for the NQL interpreter. openterminal connects and starts a TermMonitor
 * thread that polls the socket every 100 ms and calls ProcessResponse. ProcessResponse strips
 * telnet commands, answers option requests through OnNegotiate, and appends the remaining text to
 * the shared m_DataBuffer. The script commands getterminal, waitterminal, waitterminalquiet,
 * sendterminal and clearterminal read, poll or reset that buffer on the interpreter's thread.
 * closeterminal and terminate raise m_bterminate, wait for the monitor to exit, and only then
 * close the socket. Outcomes are reported through nql.bFailed and nql.reportStatementError.
 */
package AlsaTor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class NQLTelnet {
	// Telnet command and option codes
	
	public final char IS = 0x00;
	public final char BELL = 0x07;
	public final char BS = 0x08;
	public final char HT = 0x09;
	public final char LF = 0x0A;
	public final char VT = 0x0B;
	public final char FF = 0x0C;
	public final char CR = 0x0D;
	/**
	 * BT has the same value as IS, so NUL bytes in received data match this case and are dropped.
	 */
	public final char BT = 0x00;

	/**
	 * These option codes index m_Options, m_bNegotiated, m_bSupport and m_sTerminalData, which
	 * have 50 slots each.
	 */
	public final char ECHO     = 1;
	public final char REC      = 2;
	public final char SGA      = 3;
	public final char AMSN     = 4;
	public final char STATUS   = 5;
	public final char TM       = 6;
	public final char RCTE     = 7;
	public final char OLW      = 8;
	public final char OPS      = 9;
	public final char OCRD     = 10;
	public final char OHTS     = 11;
	public final char OHTD     = 12;
	public final char OFFD     = 13;
	public final char OVTS     = 14;
	public final char OVTD     = 15;
	public final char OLFD     = 16;
	public final char EXASCII  = 17;
	public final char LO       = 18;
	public final char BM       = 19;
	public final char DET      = 20;
	public final char SUPDUP   = 21;
	public final char SUPDUPO  = 22;
	public final char SL       = 23;
	/**
	 * TTY is 24, the same index the constructor uses to enable terminal-type support and store
	 * "VT100".
	 */
	public final char TTY      = 24;
	public final char EOR      = 25;
	public final char TACACSUID= 26;
	public final char OM       = 27;
	public final char TLN      = 28;
	public final char TELR     = 29;
	public final char X30PAD   = 30;

	/**
	 * As chars 240–255, these equal the raw bytes because received data is decoded as ISO-8859-1.
	 */
	final char SE    =  240;  // signals the end of subnegotiation parameters
	final char NOP   =  241;  // signals  no operation
	final char DM    =  242;  // Data Signal that may accompany a TCP Urgent
	final char BREAK =  243;  // signals the break or attempted break
	final char IP    =  244;  // Interrupt Process
	final char AO    =  245;  // Abort Output
	final char AYT   =  246;  // Are You There

	final char EC    =  247;  // Erase Character
	final char EL    =  248;  // Erase Line
	final char GA    =  249;  // Go Ahead
	final char SB    =  250;  // signals that what follow is subnegotiation of
							  // the indicated option
	final char WILL  =  251;
	final char WONT  =  252;
	final char DO    =  253;
	final char DONT  =  254;
	final char IAC   =  255;  // Interpret Commands

	/**
	 * A single read takes at most 5000 bytes. m_DataBuffer holds 10000 chars, and appendData drops
	 * anything beyond that until m_DataLen is reset.
	 */
	private final int MAX_BUF_LEN = 5000;
	/**
	 * Marks options the server may enable, which get DO in reply. This class never sets an entry,
	 * so from here every WILL and WONT gets DONT.
	 */
	public boolean[] m_Options = new boolean[50];
	/**
	 * Set once a reply for an option has been sent; further DO or DONT for that option get no
	 * answer. Nothing in this class clears it, including closeterminal.
	 */
	public boolean[] m_bNegotiated = new boolean [50];
	public String[] m_sTerminalData = new String[50];
	/**
	 * Options answered WILL when the server sends DO.
	 */
	public boolean[] m_bSupport = new boolean[50];
	private InputStream m_InStream = null;
	private OutputStream m_OutStream = null;
	Socket m_socket;
	boolean m_bSessionExist = false;
	byte[] buffer = new byte[MAX_BUF_LEN];
	char[] m_DataBuffer = new char[MAX_BUF_LEN * 2];
	/**
	 * Count of valid chars in m_DataBuffer. Reset to 0 by getterminal, clearterminal,
	 * closeterminal and terminate.
	 */
	int m_DataLen = 0;

	NQL nql = null;
	TermMonitor m_monitor = null;
	/**
	 * Exit signal for the monitor loop, which checks it every 100 ms.
	 */
	boolean m_bterminate = false;

	public NQLTelnet(NQL nql) {
		// Enables terminal type (24), suppress-go-ahead (3) and echo (1).
		m_bSupport[24] = true;
		m_bSupport[3] = true;
		m_bSupport[1] = true;
		m_sTerminalData[24] = new String("VT100");

		this.nql = nql;
	}

    /**
     * Argument 1 is the host, argument 2 the port (23 when absent). Only one session may be open
     * at a time.
     */
    void openterminal() 
    {
   		String sIpAddr = null;
   		
   		nql.reduceExpressions();
   		sIpAddr = nql.argumentValue(1);
   		
   		
   		// Runs after the arguments are reduced, so a second open fails without touching the
   		// existing socket.
   		if (m_bSessionExist)
   		{
   			nql.reportStatementError("telnet session currently exists. It must be closed before " + "opening another session.");
   			nql.bFailed = true;
   			return;
   		}
   		
   		nql.bFailed = false;

   		try 
		{
   			// Example: "openterminal host" uses port 23, while "openterminal host, 2323" passes
   			// 2323.
   			m_socket = new Socket(sIpAddr, nql.nParams > 1 ? nql.toInt(nql.argumentValue(2)) : 23);
			m_InStream = m_socket.getInputStream();
			m_OutStream = m_socket.getOutputStream();
			
			m_bterminate = false;
			m_monitor = new TermMonitor(this);
			m_monitor.start();
			
			// The monitor is already running, so the server's opening negotiation and banner can
			// be processed before the command returns.
			Thread.sleep(2000);	// sleep for 2 seconds
			
			// Set only once the socket, streams and monitor are all in place; on any exception the
			// flag stays false.
			m_bSessionExist = true;
		}
		catch (UnknownHostException ue) 
		{
			nql.reportStatementError(ue.getMessage());
			nql.bFailed = true;
		} 
		catch (IOException io) 
		{
			nql.reportStatementError(io.getMessage());
			nql.bFailed = true;
		} catch (InterruptedException ie) {
			nql.reportStatementError(ie.getMessage());
			nql.bFailed = true;
		}
	}

	/**
	 * Reads only what available() reports. Bytes are decoded as ISO-8859-1, so byte 0xff is char
	 * 255 (IAC).
	 */
	void ProcessResponse()  
	{
		int NumBytes = 0;
		int i = 0;
		
		String sStream = null;
			
		try {
			// Never asks for more than is already available or than the buffer holds, so the read
			// normally does not block.
			NumBytes = Math.min(m_InStream.available(), buffer.length);
			NumBytes = m_InStream.read(buffer, 0, NumBytes);
			sStream = new String(buffer, 0, NumBytes, "ISO-8859-1");
		}
		catch (IOException io) {
			nql.bFailed = true;
			nql.reportStatementError(io.getMessage());
			return;
		}	
		
		int nLen = sStream.length();
		for (i = 0; i < nLen; i++ )
		{
			switch (sStream.charAt(i))
			{
			case BELL:
				;
				break;
			case BT:
				;
				break;
			case IAC:
				// An IAC that ends this read is dropped; the next read does not see it.
				if (i + 1 >= nLen) break;
				if (sStream.charAt(i + 1) == IAC)		// escaped 0xff data byte
				{
					i++;
					appendData((char)255);    // save the data byte
					break;
				}
				
				// handle all commands
				switch(sStream.charAt(i + 1))
				{
				case WILL:
				case WONT:
				case DO:
				case DONT:
					if (i + 2 < nLen) OnNegotiate(sStream.charAt(i + 1),sStream.charAt(i + 2));
					// Skips the verb and the option even when the option byte was not in this
					// read.
					i+=2;
					break;
				
				case SB:
					if (i + 2 < nLen) OnNegotiate(sStream.charAt(i + 1),sStream.charAt(i + 2));
					// For the 6-byte terminal-type request IAC SB 24 SEND IAC SE, this jump plus
					// the loop increment lands just past SE.
					i+=5;   // note that this would fail for anything with 0xff char data in it !
					break;
				}

				break;
			default:
				appendData(sStream.charAt(i));
				break;
			}
		}	
	}

	/**
	 * Synchronized with getterminal, so appends from the monitor never interleave with a
	 * read-and-reset. Characters past the buffer end are dropped.
	 */
	private synchronized void appendData(char c)
	{
		if (m_DataLen < m_DataBuffer.length) m_DataBuffer[m_DataLen++] = c;
	}

	/**
	 * With no argument the text is pushed on the stack; with one argument it is stored in the
	 * named variable. The buffer is emptied in every case, so text is delivered once.
	 */
	public synchronized void getterminal() {
		String sData = null;
		sData = new String(m_DataBuffer, 0, m_DataLen);
		
		if (nql.nItems == 1) {
			nql.stack.pushString(sData);
		} else if (nql.nItems == 2) {
			nql.vars.setVar(nql.sItem[1],sData);
		}

		m_DataLen = 0;
		nql.bFailed = false;
	}
    
	public void clearterminal() {
		if (m_bSessionExist) 
		{
			m_DataLen = 0;
			nql.bFailed = false;
		} 
		else 
		{
			nql.reportStatementError("Cannot \"clearterminal\" - no terminal session is open");
		}
	}

	public void sendterminal() 
	{
		String sValue = null;
		
		nql.reduceExpressions();
		sValue = nql.argumentValue(1);
		if (m_OutStream == null)
		{
			nql.reportStatementError("Cannot \"sendterminal\" - no terminal session is open");
			nql.bFailed = true;
			return;
		}
		nql.bFailed = false;
		
		try 
		{
			// Sent as ISO-8859-1, like the received text, with no line ending added.
			byte[] bytes = sValue.getBytes("ISO-8859-1");
			m_OutStream.write(bytes, 0, bytes.length);
		} 
		catch (IOException io) 
		{
			nql.bFailed = true;
			nql.reportStatementError(io.getMessage());
		}
	}

	/**
	 * The one-argument form returns after that many seconds with no new data: a value of 2 means
	 * 20 consecutive 100 ms polls without growth, and any growth restarts the count. The
	 * two-argument form first waits for the text, then applies the same quiet period.
	 */
	public void waitterminalquiet() 
	{
		int nTimeOut = 0;
		int nTimeInc = 0;
		int nCheckData = 0;
		String sStream = null;
		
		nql.reduceExpressions();
		nql.bFailed = false;

		try 
		{
			if (nql.nItems == 2) 
			{
				nTimeOut = nql.toInt(nql.argumentValue(1)) * 1000;

				nCheckData = m_DataLen;
				while (nTimeInc < nTimeOut) 
				{
					Thread.sleep(100);
					
					if (m_DataLen > nCheckData) 
					{
						nTimeInc = 0;
						nCheckData = m_DataLen;
					} 
					else 
					{
						nTimeInc += 100;
					}
				}
			} 
			else if (nql.nItems == 3) 
			{
				String sValue = nql.argumentValue(1);
				nTimeOut = nql.toInt(nql.argumentValue(2)) * 1000;
				// This loop has no timeout and ends only when the text appears in the buffer or
				// the thread is interrupted.
				for (;;) 
				{
					Thread.sleep(100);
					sStream = new String(m_DataBuffer, 0, m_DataLen);
					if (sStream.indexOf(sValue, 0) >= 0) break;
				}

				nCheckData = m_DataLen;
				while (nTimeInc < nTimeOut) 
				{
					Thread.sleep(100);
					if (m_DataLen > nCheckData) 
					{
						nTimeInc = 0;
						nCheckData = m_DataLen;
					} 
					else 
					{
						nTimeInc += 100;
					}
				}
			}
		} 
		catch (InterruptedException ie) 
		{
			nql.reportStatementError(ie.getMessage());
			nql.bFailed = true;
		}
	}

	/**
	 * The one-argument form succeeds as soon as the buffer grows within the timeout; for example,
	 * 3 seconds allows 30 polls. The two-argument form searches the whole buffer, including text
	 * that arrived before the call. Either form sets bFailed on timeout.
	 */
	public void waitterminal() 
	{
		int nTimeOut = 0;
		int nTimeInc = 0;
		int nCheckData = 0;
		String sStream = null;
		
		nql.reduceExpressions();
		
		try 
		{
			if (nql.nItems == 2) 
			{
				nTimeOut = nql.toInt(nql.argumentValue(1)) * 1000;

				nCheckData = m_DataLen;
				while (nTimeInc < nTimeOut) 
				{
					Thread.sleep(100);
					if (m_DataLen > nCheckData) {
						nql.bFailed = false;
						return;
					}
					nTimeInc += 100;
				}

				 nql.bFailed = true;
			} 
			else if (nql.nItems == 3) 
			{
				String sValue = nql.argumentValue(1);
				nTimeOut = nql.toInt(nql.argumentValue(2)) * 1000;
				
				while (nTimeInc < nTimeOut) 
				{
					Thread.sleep(100);
					
					sStream = new String(m_DataBuffer, 0, m_DataLen);
					if (sStream.indexOf(sValue, 0) >= 0) {
						nql.bFailed = false;
						return;
					}
					nTimeInc += 100;
				}

				nql.bFailed = true;
			}
		} catch (InterruptedException ie) {
			nql.bFailed = true;
			nql.reportStatementError(ie.getMessage());
		}
	}

	/**
	 * DO and DONT get a single reply per option: DO gets WILL if supported and WONT otherwise,
	 * DONT always gets WONT. WILL and WONT get DONT unless m_Options marks the option.
	 */
	void OnNegotiate(char Verb, char Option) 
	{
		int Idx = 0;
		char buf[] = new char[50];
		String sendbuf = null;
		
		try {
			switch (Verb) 
			{
			case DO:
			case DONT:
				// Only DO and DONT check this flag; WILL and WONT are answered every time they
				// arrive.
				if (Option < m_bNegotiated.length && m_bNegotiated[Option]) return;				
				if (Verb == DO && Option < m_bSupport.length && m_bSupport[Option]) {
					buf[0] = IAC;
					buf[1] = WILL;
					buf[2] = Option;
				} 
				else 
				{
					buf[0] = IAC;
					buf[1] = WONT;
					buf[2] = Option;
				}
				sendbuf = new String(buf,0,3);
				// ISO-8859-1 gives one byte per char, so sendbuf.length() equals the byte count
				// written.
				m_OutStream.write(sendbuf.getBytes("ISO-8859-1"), 0, sendbuf.length());
				if (Option < m_bNegotiated.length) m_bNegotiated[Option] = true;
				break;
			case WILL:
			case WONT:
				if (Option < m_Options.length && m_Options[Option]) 
				{
					buf[0] = IAC;
					buf[1] = DO;
					buf[2] = Option;
				} 
				else 
				{
					buf[0] = IAC;
					buf[1] = DONT;
					buf[2] = Option;
				}
				sendbuf = new String(buf, 0, 3);
				m_OutStream.write(sendbuf.getBytes("ISO-8859-1"), 0, sendbuf.length());
				if (Option < m_bNegotiated.length) m_bNegotiated[Option] = true;
				break;
			case SB:
				// Example reply: IAC SB 24 IS, then 'V','T','1','0','0', then IAC SE, leaving Idx
				// at 11. For any other option Idx stays 0 and an empty write is made.
				if (Option == TTY) 
				{
					buf[0] = IAC;
					buf[1] = SB;
					buf[2] = TTY;
					buf[3] = IS;
					for (Idx = 4; Idx < m_sTerminalData[24].length() + 4; Idx++) 
					{
						buf[Idx] = m_sTerminalData[24].charAt(Idx - 4);
					}
					buf[Idx++] = IAC;
					buf[Idx++] = SE;
				}
				sendbuf = new String(buf, 0, Idx);
				m_OutStream.write(sendbuf.getBytes("ISO-8859-1"), 0, sendbuf.length());
				break;
			case IAC:
				break;
			}
		} catch (IOException io) {
			nql.bFailed = true;
			nql.reportStatementError(io.getMessage());
		}
	}

	void closeterminal() {
		try {
			if (!m_bSessionExist) return;
			
			// The socket is closed only after the monitor has exited, so ProcessResponse never
			// reads from a closed stream.
			m_bterminate = true;
			// terminate the threads
			while (m_monitor.isAlive()) {
				Thread.sleep(100);
			}
			m_socket.close();
			m_bSessionExist = false;
			m_DataLen = 0;
			nql.bFailed = false;
		} catch (IOException io) {
			nql.bFailed = true;
			nql.reportStatementError(io.getMessage());
		} catch (InterruptedException ie) {
			nql.bFailed = true;
			nql.reportStatementError(ie.getMessage());
		}
	}

	/**
	 * Same shutdown as closeterminal, but on success it leaves nql.bFailed as it was.
	 */
	void terminate() {
		if (m_bSessionExist)
		{
			try {
				m_bterminate = true;
				// terminate the threads
				while (m_monitor.isAlive()) {
					Thread.sleep(100);
				}
				m_socket.close();
				m_bSessionExist = false;
				m_DataLen = 0;
			} catch (IOException io) {
				nql.bFailed = true;
				nql.reportStatementError(io.getMessage());
			} catch (InterruptedException ie) {
				nql.bFailed = true;
				nql.reportStatementError(ie.getMessage());
			}
		}
	}
	
	/**
	 * Polls available() every 100 ms until m_bterminate is set. An I/O error or interrupt ends the
	 * loop and is reported from this thread through the shared nql.
	 */
	private static class TermMonitor extends Thread
	{
		private final NQLTelnet telnet;
		
		public TermMonitor(NQLTelnet telnet)
		{
			this.telnet = telnet;
		}
		
		public void run()
		{
			try 
			{
				while (telnet.m_bterminate == false) 
				{
					if (telnet.m_InStream.available() > 0) 
					{
						telnet.ProcessResponse();
					}
					Thread.sleep(100);
				}
			} 
			catch (IOException io) 
			{
				telnet.nql.bFailed = true;
				telnet.nql.reportStatementError(io.getMessage());
			} 
			catch (InterruptedException ie) 
			{
				telnet.nql.bFailed = true;
				telnet.nql.reportStatementError(ie.getMessage());
			}
		}		
	}
}
