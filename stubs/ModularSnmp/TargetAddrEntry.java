// Stand-in for the ModularSnmp library (not served by any registry): the address of an SNMP agent.
package ModularSnmp;

public class TargetAddrEntry {
	String sAddress;

	public TargetAddrEntry(String sAddress) {
		this.sAddress = sAddress;
	}
}
