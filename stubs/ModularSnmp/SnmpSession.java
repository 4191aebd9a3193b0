// Stand-in for the ModularSnmp library (not served by any registry): a v2c session with one agent.
// Get, get-next and set are sent synchronously through SNMP4J; a timeout, an error status,
// noSuchObject, noSuchInstance or endOfMibView gives a binding with a null value.
package ModularSnmp;

import java.io.IOException;
import java.net.InetAddress;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;

/**
 * Sends each SyncGet, SyncGetNext or SyncSet as one synchronous SNMPv2c request through the
 * manager's SNMP4J instance to the target address at the manager's agent port, using the security
 * name as community. Until OpenSession links a manager, and on no answer, an error status, an
 * exception value or an IOException, the reply is a binding with a null value. A set sends
 * Integer32 for type 2, else an OctetString.
 */
public class SnmpSession extends Application {
	SnmpSessionManager manager;
	TargetAddrEntry target;
	TargetParamsEntry params;
	String sSecurityName = "public";
	int nRetries = 1;
	int nTimeout = 1000;

	public SnmpSession(SnmpSessionManager manager, String sTargetName, String sParamsName) {
		this(manager, new TargetAddrEntry(sTargetName), new TargetParamsEntry(sParamsName));
	}

	/** The session sends nothing until the manager opens it. */
	public SnmpSession(SnmpSessionManager manager, TargetAddrEntry target, TargetParamsEntry params) {
		this.target = target;
		this.params = params;
	}

	public void setSecurityName(String sName) {
		sSecurityName = sName;
	}

	public void setRetryCount(int n) {
		nRetries = n;
	}

	/** Milliseconds to wait for each try. */
	public void setTimeout(int n) {
		nTimeout = n;
	}

	public VariableBinding SyncGet(String sOID) {
		return send(PDU.GET, sOID, null, (byte) 0);
	}

	public VariableBinding SyncGetNext(String sOID) {
		return send(PDU.GETNEXT, sOID, null, (byte) 0);
	}

	public VariableBinding SyncSet(VariableBinding vb) {
		return send(PDU.SET, vb.sOID, vb.sValue, vb.nType);
	}

	private VariableBinding send(int nPduType, String sOID, String sValue, byte nType) {
		String sOid = sOID.startsWith(".") ? sOID.substring(1) : sOID;
		VariableBinding none = new VariableBinding(sOid, null, nType);
		if (manager == null || manager.snmp == null)
			return none;
		try {
			CommunityTarget ct = new CommunityTarget(
				new UdpAddress(InetAddress.getByName(target.sAddress), manager.nAgentPort),
				new OctetString(sSecurityName));
			ct.setVersion(SnmpConstants.version2c);
			ct.setRetries(nRetries);
			ct.setTimeout(nTimeout);
			PDU pdu = new PDU();
			pdu.setType(nPduType);
			if (nPduType == PDU.SET)
				pdu.add(new org.snmp4j.smi.VariableBinding(new OID(sOid),
					nType == 2 ? new Integer32(Integer.parseInt(sValue.trim())) : new OctetString(sValue)));
			else
				pdu.add(new org.snmp4j.smi.VariableBinding(new OID(sOid)));
			traceLine(PDU.getTypeString(nPduType) + " " + target.sAddress + " " + sOid);
			PDU resp = manager.snmp.send(pdu, ct).getResponse();
			if (resp == null || resp.getErrorStatus() != 0 || resp.size() == 0) {
				traceLine("no answer" + (resp == null ? "" : ": " + resp.getErrorStatusText()));
				return none;
			}
			org.snmp4j.smi.VariableBinding rvb = resp.get(0);
			Variable v = rvb.getVariable();
			traceLine("answer " + rvb);
			if (v == null || v.isException())
				return new VariableBinding(rvb.getOid().toDottedString(), null, nType);
			return new VariableBinding(rvb.getOid().toDottedString(), v.toString(), (byte) v.getSyntax());
		} catch (IOException | RuntimeException e) {
			traceLine("error: " + e);
			return none;
		}
	}
}
