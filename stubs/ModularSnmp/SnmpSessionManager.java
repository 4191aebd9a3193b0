// Stand-in for the ModularSnmp library (not served by any registry): owns the one SNMP4J Snmp
// instance, on an ephemeral local UDP port, that every session sends through. The port given is
// the agents' port. No local agent is served, so the MIB switches are only recorded.
package ModularSnmp;

import java.io.IOException;

import org.snmp4j.Snmp;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpSessionManager {
	String sEngineID;
	int nAgentPort;
	boolean bTrace;
	boolean bV2MIB = false;
	boolean bSystemMIB = false;
	Snmp snmp = null;

	public SnmpSessionManager(String sEngineID, int nPort, boolean bGraphic, boolean bTrace) {
		this.sEngineID = sEngineID;
		this.nAgentPort = nPort;
		this.bTrace = bTrace;
	}

	public void EnableSnmpV2MIB(boolean bOn) {
		bV2MIB = bOn;
	}

	public void EnableSystemMIB(boolean bOn) {
		bSystemMIB = bOn;
	}

	/** Opens the UDP transport; on failure the manager stays closed and OpenSession refuses. */
	public void start() {
		try {
			snmp = new Snmp(new DefaultUdpTransportMapping());
			snmp.listen();
		} catch (IOException e) {
			snmp = null;
			if (bTrace)
				System.err.println("SNMP cannot open UDP transport: " + e.getMessage());
		}
	}

	public boolean OpenSession(SnmpSession session) {
		if (snmp == null || session.target == null)
			return false;
		session.manager = this;
		return true;
	}

	/** A closed session sends nothing more: its requests get no answer. */
	public void CloseSession(SnmpSession session) {
		session.manager = null;
	}
}
