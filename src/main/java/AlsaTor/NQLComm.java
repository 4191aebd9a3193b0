package AlsaTor;

import java.util.Hashtable;
import java.util.Enumeration;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Serial ports (jSerialComm), kept by the name the script opened them with. A read waits up to the
 * port's timeout (setcommtimeout, one second unless set) for the bytes asked for.
 */
public class NQLComm
{
	NQL nql;
	private final int DEFAULT_TIMEOUT = 1000;

	Hashtable m_Ports = new Hashtable();

	public NQLComm( NQL nql )
	{
		this.nql = nql;
	}

	/** opencommport port */
	public void opencommport()
	{
		nql.reduceExpressions();
		String sPort = nql.argumentValue(1);
		if ( m_Ports.containsKey(sPort) ) {
			nql.reportError("Comm port " + sPort + " is already open.");
			nql.bFailed = true;
			return;
		}
		try {
			SerialPort port = SerialPort.getCommPort(sPort);
			if ( port.openPort() ) {
				port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, DEFAULT_TIMEOUT, 0);
				m_Ports.put(sPort, port);
				nql.bFailed = false;
				return;
			}
			nql.reportError("Unable to open comm port " + sPort);
		}
		catch( Exception e ) {
			nql.reportError("Unable to open comm port " + sPort + ": " + e.getMessage());
		}
		nql.bFailed = true;
	}

	/** closecommport port */
	public void closecommport()
	{
		nql.reduceExpressions();
		SerialPort port = getPort(nql.argumentValue(1));
		if ( port == null ) return;
		m_Ports.remove(nql.argumentValue(1));
		nql.bFailed = !port.closePort();
	}

	/** readcommport port, count, var - reads up to count bytes into var; fails when none came. */
	public void readcommport()
	{
		// the variable's name is read before reduceExpressions replaces it by its value
		String sVar = nql.sItem[nql.nItems - 1];
		nql.reduceExpressions();
		SerialPort port = getPort(nql.argumentValue(1));
		if ( port == null ) return;
		byte[] buf = new byte[Math.max(nql.toInt(nql.argumentValue(2)), 0)];
		int nRead = port.readBytes(buf, buf.length);
		if ( nRead < 0 ) {
			nql.reportError("Unable to read comm port " + nql.argumentValue(1));
			nRead = 0;
		}
		nql.vars.setVar(sVar, new String(buf, 0, nRead, java.nio.charset.StandardCharsets.ISO_8859_1));
		nql.bFailed = (nRead == 0);
	}

	/** writecommport port, data, count - writes the first count bytes of data (all of it when count is larger). */
	public void writecommport()
	{
		nql.reduceExpressions();
		SerialPort port = getPort(nql.argumentValue(1));
		if ( port == null ) return;
		byte[] data = nql.argumentValue(2).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		int nCount = Math.max(Math.min(nql.toInt(nql.argumentValue(3)), data.length), 0);
		int nWritten = port.writeBytes(data, nCount);
		if ( nWritten != nCount ) {
			nql.reportError("Unable to write comm port " + nql.argumentValue(1));
			nql.bFailed = true;
			return;
		}
		nql.bFailed = false;
	}

	/** setcommport port, baud, data bits, parity (N E O M S or 0-4), stop bits (1, 1.5, 2) */
	public void setcommport()
	{
		nql.reduceExpressions();
		SerialPort port = getPort(nql.argumentValue(1));
		if ( port == null ) return;
		String sParity = (nql.argumentValue(4).trim() + " ").toUpperCase();
		int nParity = Character.isDigit(sParity.charAt(0)) ? nql.toInt(sParity.trim()) : "NOEMS".indexOf(sParity.charAt(0));
		String sStop = nql.argumentValue(5).trim();
		int nStop = sStop.equals("1.5") ? SerialPort.ONE_POINT_FIVE_STOP_BITS
				: sStop.equals("2") ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT;
		if ( !port.setComPortParameters(nql.toInt(nql.argumentValue(2)), nql.toInt(nql.argumentValue(3)), nStop, nParity) ) {
			nql.reportError("Unable to set comm port " + nql.argumentValue(1));
			nql.bFailed = true;
			return;
		}
		nql.bFailed = false;
	}

	/** setcommtimeout port, milliseconds - how long a read waits */
	public void setcommtimeout()
	{
		nql.reduceExpressions();
		if ( nql.nParams != 2 ) {
			nql.reportStatementError("Incomplete statement - 2 arguments expected.");
			nql.bFailed = true;
			return;
		}
		SerialPort port = getPort(nql.argumentValue(1));
		if ( port == null ) return;
		nql.bFailed = !port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING,
				nql.toInt(nql.argumentValue(2)), 0);
	}

	public void terminate()
	{
		for ( Enumeration e = m_Ports.elements(); e.hasMoreElements(); )
			((SerialPort)e.nextElement()).closePort();
		m_Ports.clear();
	}

	private SerialPort getPort(String sPort)
	{
		SerialPort port = (SerialPort)m_Ports.get(sPort);
		if ( port == null ) {
			nql.reportError("Comm port " + sPort + " is not open.");
			nql.bFailed = true;
		}
		return port;
	}
}
