package AlsaTor;

import ModularSnmp.Application;
import ModularSnmp.SnmpClient;
import ModularSnmp.SnmpSession;
import ModularSnmp.SnmpSessionManager;
import ModularSnmp.TargetAddrEntry;
import ModularSnmp.TargetParamsEntry;
import ModularSnmp.VariableBinding;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Handlers for the NQL ping and SNMP commands. One SNMP session is shared by snmpget, snmpgetnext
 * and snmpset, and discover replaces it with each address it probes.
 */
class NQLSnmp implements SnmpClient {
	// Let all constants be defined here
	final int DEFAULT_PACKET_SIZE 	= 32;
	final int MAX_PACKET_SIZE 	   	= 1024;
	final int MAX_MSG_BUFF			= 512;
    static final int echoPort 		= 80; 	// default port for ping command
    static final int pingPollInterval = 100; // approx. 10 intervals / second 
	
	NQL nql;

	 SnmpSessionManager ssManager;
	 SnmpSession m_Session;
	 VariableBinding m_Varbinding = null;
	 boolean m_bOpen = false;
	 static String local_engineID = SnmpClient.GET_DEFAULT;
	 static int local_Port = 161;
	 static String TargetName = SnmpClient.Default_Target;
	 static String TargetParams = SnmpClient.Default_Params;
	 static boolean graphic_status = false;
	 static String OID = new String(".1.3.6.1.2.1.1.1.0"); //sys descript
	 static boolean trace_mode = false;
 static TargetAddrEntry TargetAddr = null;
	 
	 ArrayList m_SearchList = new ArrayList(); 					// List to use for discover cmd
	 
	// Default SNMP values (overridden by setSnmpOptions command) 
	int g_nSNMP_Timeout					= 200;
	int g_nSNMP_Retries					= 1;
	int g_dwSNMP_PollingInterval		= 10;
	int g_dwSNMP_NumberOfPolls			= 3;
	
	// Default ping values (overridden by pingoptions command) 
	int g_nPING_Timeout					= 20000; // 20sec
	int g_nPING_PacketCount				= 3;
	int g_nPING_PacketDelay				= 1000; // one sec
	
	
	/** 
	  * time measured for send to echo port and response.
	  */
	long timeMeasured;
	
	/**
	 * Measures the time to open and close a TCP connection, not an ICMP echo. With one argument it
	 * uses port 80, with two the second argument is the port. Each of the pingoptions packets is
	 * one connect and close within the ping timeout, the packet delay apart. On success it sets
	 * PingTotalTime (milliseconds, the connects added up) and ResolvedIP. On failure it sets
	 * bFailed and leaves both variables untouched.
	 */
	public void ping() {
		// -1 means nothing has been measured yet. It stays -1 when resolution or the connect
		// fails.
		timeMeasured = -1;
		int nPort = echoPort;
		InetAddress address = null;
		
		nql.reduceExpressions();
		
		//
		// Get InetAddress for the host name, validating as we go...
		//
		try {
			address = InetAddress.getByName( nql.argumentValue(1) );
		} 
		catch ( UnknownHostException e ) {
			nql.bFailed = true;
			nql.reportStatementError( e.getMessage() );
			return;
		}
		
		//
		// Get port if specified...
		//
		try {
			if ( nql.nParams ==  2 )	// Two parameters 
				nPort = Integer.parseInt( nql.argumentValue(2) );
			// The elapsed time covers both connect and close. With a parameter count other than
			// one or two, no socket is opened and the time is zero.
			timeMeasured = 0;
			for ( int i = 0; i < g_nPING_PacketCount && ( nql.nParams == 1 || nql.nParams == 2 ); i++ ) {
				if ( i > 0 ) Thread.sleep( g_nPING_PacketDelay );
				long sendTime = System.currentTimeMillis();
				Socket socket = new Socket();
				socket.connect( new InetSocketAddress( address, nPort ), g_nPING_Timeout );
				socket.close();
				timeMeasured += System.currentTimeMillis() - sendTime;
			}
		} 
		catch ( IOException | InterruptedException e ) {
			nql.bFailed = true;
			nql.reportStatementError( e.getMessage() );
			return;
		}
		nql.bFailed = false;
		
		// Set the variables
		nql.vars.setVar( "PingTotalTime", Integer.toString( (int)timeMeasured ) );
		nql.vars.setVar( "ResolvedIP", address.getHostAddress() );
	}
	
	NQLSnmp(NQL nql){
		this.nql = nql;                                                                       
		// This is a static flag, so setting it here also affects every other instance. It must be
		// set before the manager is created, because the manager takes it at construction.
		trace_mode = true;
		//Create SnmpSessionManager
		ssManager = new SnmpSessionManager(local_engineID, local_Port, graphic_status, trace_mode);
		ssManager.EnableSnmpV2MIB(true);
		ssManager.EnableSystemMIB(true);
		ssManager.start(); 
	}
	//doesn't do anything at the moment
	public boolean uninitialize(){
		return true;
	}
	
	/**
	 * Returns false without setting m_bOpen when the manager refuses the session. The community
	 * name becomes the security name, and the current retry and timeout options are applied.
	 */
	protected boolean SnmpOpenSession(String sIpAddr, String szCommunityName) {
		
		// Create a target to open our SNMP session
		//
		// Create a new session with the above snmpSessionManager and target parameters
		TargetAddr = new TargetAddrEntry(sIpAddr);
		if(TargetAddr == null)
			m_Session = new SnmpSession(ssManager, TargetName, TargetParams);
		else
			m_Session = new SnmpSession(ssManager, TargetAddr, new TargetParamsEntry(TargetParams));
		((Application)m_Session).trace(trace_mode); //enable trace
		
		// If this fails, security name, retries and timeout are never set on the new session.
		if(!ssManager.OpenSession(m_Session))
			return false;
		
		m_Session.setSecurityName(szCommunityName);
		m_Session.setRetryCount(g_nSNMP_Retries);
		m_Session.setTimeout(g_nSNMP_Timeout);
		
		m_bOpen = true;
		return true;
	}
	public void GetResponse(int ReqId, VariableBinding Variable,
			String contextEngineID)
			{}
	public void ProcessNotification(int req,String contextEngineID,
			String contextname, Vector VarBindVector)
			{}
	
	public void snmpget() {
		String sAddress = null;
		String sCommunity = null;
		String sOID = null;
		String sTagString = null;
		int pos = 0;
		
		nql.reduceExpressions();
		
		sAddress = nql.argumentValue(1);
		sCommunity = nql.argumentValue(2);
		sOID = nql.argumentValue(3);

		// Each call opens a session for its own address and community; snmpwalk goes on with it.
		if( !SnmpOpenSession(sAddress, sCommunity))
		{
			nql.bFailed = true;
			nql.reportStatementError("Cannot open snmp session.");
			return;
		}
		
		// Kept in m_Varbinding because snmpgetnext continues from this result's OID.
		m_Varbinding = SnmpGet(sAddress, sCommunity, sOID);
		if(m_Varbinding.getValue() == null)
		{
			nql.bFailed = true;
			nql.reportStatementError("Failed to get response from network device.");
			return;
		}
		
		sTagString = m_Varbinding.toTagString();	
		// Keeps what follows the first ':' and one more character. For example, "a: b" gives pos 1
		// and keeps "b". Without a ':', pos is -1 and only the first character is dropped.
		pos = sTagString.indexOf(':');
		sTagString = sTagString.substring(pos+2);
		nql.vars.setVar("MIBValue", sTagString);		
		nql.bFailed = false;
	}
	protected VariableBinding SnmpGet(String sIp, String sCommunity, String sOID){
	    VariableBinding varbinding = null;
	    
	    sOID = SnmpConvert(sOID);
	    
	    //Issue a sync get 
	    varbinding = m_Session.SyncGet(sOID);
	    
	    return varbinding;

	}
	
	protected void SnmpCloseSession(){
		// close the session using SnmpSessionManager.CloseSession
	    ssManager.CloseSession(m_Session);
	}
	
	/**
	 * Takes no arguments and walks on from the last result. It needs an earlier snmpget so that
	 * m_Varbinding and m_Session are set.
	 */
	public void snmpgetnext() {
		String sOID = null;
		String sTagString = null;
		int pos = 0;
		Object sValue = null;
		sOID = m_Varbinding.getOID();
		sOID = SnmpConvert(sOID);
		m_Varbinding = m_Session.SyncGetNext(sOID);
		
		sValue = m_Varbinding.getValue();
		//Get response
	    if(sValue == null)
	    {
	    	nql.bFailed = true;
	    	nql.reportStatementError("Failed to get response from network device.");
	    	return;
	    }
		sTagString = m_Varbinding.toTagString();	
		pos = sTagString.indexOf(':');
		sTagString = sTagString.substring(pos+2);
		nql.vars.setVar("MIBValue", sTagString);
		nql.bFailed = false;
	}
	
	/**
	 * Opens a session for the address and community, as snmpget does. The reply is not examined.
	 */
	public void snmpset() {
		VariableBinding varbinding = null;
		String sAddress = null;
		String sCommunity = null;
		String sOID = null;
		String sValue = null;

		nql.reduceExpressions();

		sAddress = nql.argumentValue(1);
		sCommunity = nql.argumentValue(2);
		sOID = nql.argumentValue(3);
		sValue = nql.argumentValue(4);
			
		if( !SnmpOpenSession(sAddress, sCommunity))
		{
			nql.bFailed = true;
			nql.reportStatementError("Cannot open snmp session.");
			return;
		}
		sOID = SnmpConvert(sOID);
		varbinding = new VariableBinding(sOID, sValue, (byte)4 );
	
		varbinding = m_Session.SyncSet(varbinding);
		nql.bFailed = false;
	}
	
	/** Convert the specified OID given on the command line into a 
	  * legal SNMP object identifier string.
	  */
	protected String SnmpConvert(String sOID){
		String sMyOID = sOID;
		
		if(sMyOID.startsWith("system"))
			sMyOID = new StringBuffer("1.3.6.1.2.1.1").append(sMyOID.substring(6)).toString();
		if(sMyOID.startsWith("interfaces"))
			sMyOID = new StringBuffer("1.3.6.1.2.1.2").append(sMyOID.substring(10)).toString();
		if(sMyOID.startsWith("at"))
			sMyOID = new StringBuffer("1.3.6.1.2.1.3").append(sMyOID.substring(2)).toString();
		if(sMyOID.startsWith("ip"))
			sMyOID = new StringBuffer("1.3.6.1.2.1.4").append(sMyOID.substring(2)).toString();
		if(sMyOID.startsWith("icmp"))
			sMyOID = new StringBuffer("1.3.6.1.2.1.5").append(sMyOID.substring(4)).toString();
		if(sMyOID.startsWith("tcp"))
			sMyOID = new StringBuffer("1.3.6.1.2.1.6").append(sMyOID.substring(3)).toString();
		if(sMyOID.startsWith("udp"))
			sMyOID = new StringBuffer("1.3.6.1.2.1.7").append(sMyOID.substring(3)).toString();
		if(sMyOID.startsWith("egp"))
			sMyOID = new StringBuffer("1.3.6.1.2.1.8").append(sMyOID.substring(3)).toString();
		if(sMyOID.startsWith("snmp"))
			sMyOID = new StringBuffer("1.3.6.1.2.1.11").append(sMyOID.substring(4)).toString();
		
		// Every result gets one leading '.', whether or not a name was replaced.
		sMyOID = new StringBuffer(".").append(sMyOID).toString();
		return sMyOID;
	}
	
	/**
	 * Takes timeout, retries, polling interval and number of polls. All four are checked before
	 * any is stored, so one bad value keeps every previous setting. Zero polls is allowed.
	 */
	public void setSnmpOptions(){
		String sMyErrMsg = null;
		boolean bRet = true;
		int nTimeout = 0;						
		int nRetries = 0;
		int nPollingInterval = 0;
		int nNumberOfPolls = 0;
				
		nql.reduceExpressions();
		
		nTimeout = Integer.parseInt( nql.argumentValue(1) );
		nRetries = Integer.parseInt( nql.argumentValue(2) );
		nPollingInterval = Integer.parseInt( nql.argumentValue(3) );
		nNumberOfPolls = Integer.parseInt( nql.argumentValue(4) );
		
		// Test all of the values for sanity
		if( nTimeout <= 0 ) {
			nql.bFailed = true;
			nql.reportStatementError("SNMP timeout must be > 0");
			return;
		}
		if( nRetries <= 0 ) {
			nql.bFailed = true;
			nql.reportStatementError("SNMP retries must be at least 1");
			return;
		}
		if( nPollingInterval <= 0 ) {
			nql.bFailed = true;
			nql.reportStatementError("Polling interval must be > 0");
			return;
		}
		if( nNumberOfPolls < 0 ) {
			nql.bFailed = true;
			nql.reportStatementError("Number of polls must be > 0 (set to 0 to poll for traps infinitely)");
			return;
		}
		// If all is well, copy locals back to globals
		if( bRet ) {
			g_nSNMP_Timeout = nTimeout;
			g_nSNMP_Retries = nRetries;
			g_dwSNMP_PollingInterval = nPollingInterval;
			g_dwSNMP_NumberOfPolls = nNumberOfPolls;
			// Update SNMP session if it is open 
			if( m_bOpen) 
			{ 
				m_Session.setRetryCount(g_nSNMP_Retries);
				m_Session.setTimeout(g_nSNMP_Timeout);
			}
			nql.bFailed = false;
		}
	}
	
	/**
	 * Checks stop at the first bad value, and nothing is stored unless all three pass. The packet
	 * count must be at least 2.
	 */
	public void pingoptions() {
		
		nql.removeListSeparators();
		
		int nTimeout		= Integer.parseInt( nql.argumentValue(1) );
		int nPacketCount	= Integer.parseInt( nql.argumentValue(2) );						
		int nPacketDelay	= Integer.parseInt( nql.argumentValue(3) );
		
		// Test parameters
		if( nTimeout <= 0 ) {
			nql.reportStatementError( "Ping timeout must be > 0" );
			nql.bFailed = true;
		} 
		else if( nPacketCount < 2 ) {
			nql.reportStatementError("Ping packet count must be at least 2");
			nql.bFailed = true;			
		} 
		else if( nPacketDelay <= 0 ) {
			nql.reportStatementError("Ping packet delay must be > 0");
			nql.bFailed = true;			
		} 
		else {
			g_nPING_Timeout		= nTimeout;
			g_nPING_PacketCount = nPacketCount;
			g_nPING_PacketDelay = nPacketDelay;
			nql.bFailed = false;
		}
	}

	/**
	 * Accepts "a.b.c.d", "a.b.c.n-" (n up to 255) or "a.b.c.n-m" (inclusive). Only addresses that
	 * answer a read of system.2.0 are kept. They are pushed as one string with "\r\n" after each
	 * address, or as "" if none answer.
	 */
	public void discover() {
		String sIP = null;
		String sBaseIP = null;
		String sTemp = null;
		int nPos;
		int nStartRange;
		int i;
		VariableBinding varbinding = null;
		String sValue = null;
		String sCommunity = null;
		String sOID = null;
		String sName = null;
		
		nql.reduceExpressions();
		
		sIP = nql.argumentValue(1);
		sCommunity = nql.argumentValue(2);
		m_SearchList.clear();
	
		nStartRange = 0;
		sIP = sIP.trim();
		nPos = sIP.indexOf("-");
		if(nPos != -1) 
		{
			// It's either 203.0.113.204 or 203.0.113.8-64 is the format
			if(sIP.substring(sIP.length() - 1).equals("-"))
			{
				// Found a '-' and its at the end of the string. (e.g. 203.0.113.1-)
				// must be trying to scan the whole class C
				nPos = sIP.lastIndexOf('.');
				if( nPos != -1 ) {
					nStartRange = Integer.parseInt(sIP.substring(nPos + 1, sIP.length() - 1));
					sBaseIP = sIP.substring(0, nPos + 1);
				}
				for( i = nStartRange; i < 256; i++ ) {
					sTemp = new StringBuffer().append(sBaseIP).append(Integer.toString(i)).toString();
					m_SearchList.add(sTemp);
				}
			} 
			else
			{
				// -1 marks a missing '.', which is rejected below.
				nStartRange = -1;
				//  something like 203.0.113.32-64
				sTemp = sIP.substring(nPos+1);
				sTemp = sTemp.trim();
				int nEndRange = Integer.parseInt(sTemp);
				int nPrevpos = nPos;
				nPos = sIP.lastIndexOf('.');					
				if(nPos != -1)
				{
					sTemp = sIP.substring(nPos+1);
					nStartRange = Integer.parseInt(sIP.substring(nPos+1,nPrevpos));
					sBaseIP = sIP.substring(0,nPos+1);
				}
				if( nStartRange == -1 || nStartRange > nEndRange ) {
					nql.bFailed = true;
					nql.reportStatementError("Invalid range specified.");
					return;
				}
				
				// Create entries for each IP in the range
	            for(i = nStartRange; i < (nEndRange+1); i++) {
	   			sTemp=new StringBuffer().append(sBaseIP).append(Integer.toString(i)).toString();
						// Add IP to the search list
	   			m_SearchList.add(sTemp);
	            }
	        }
	    } 
		else
		 {
			// e.g. just a plain 203.0.113.12
			m_SearchList.add(sIP);
	    }
		
		// Test each IP address in the list by reading the system name
		// (using the specified community name); addresses that give no
		// answer are removed from the list
		String sTestIP = null;
		sOID = "system.2.0";
		sName = null;
		sValue = null;
		
		// Loop through all the ipaddress
		for(int j = 0; j < m_SearchList.size(); ) {
		    boolean bSkipPing = true;
		    sTestIP = (String)m_SearchList.get(j);
		    
		    if(bSkipPing) {
			// Open a session to the SNMP agent at sTestIP with the community name
			// and query it to see if it answers
		    	varbinding = null;
		    	// Each probe replaces m_Session. A failure to open ends the whole command with the
		    	// list only partly filtered.
		    	if(!SnmpOpenSession(sTestIP, sCommunity))
				{
					nql.bFailed = true;
					nql.reportStatementError("Cannot open snmp session.");
					return;
				}
		    	try {
					varbinding = SnmpGet(sTestIP, sCommunity, sOID);
					if(varbinding.getValue() == null)
					{
						m_SearchList.remove(sTestIP);
						continue;
					}
					else
					{
						j++;
					}
				} catch (Exception ep) {
					// No increment here either, so the entry that moved into slot j is tested
					// next.
					m_SearchList.remove(sTestIP);
				}
		    	
		    }
		} 
		
		String sReturn = "";
		for(int k=0;k<m_SearchList.size();k++){
			sReturn += m_SearchList.get(k);
			sReturn += "\r\n";
		}
		nql.stack.pushString(sReturn);
		nql.bFailed = false;
	}

}
