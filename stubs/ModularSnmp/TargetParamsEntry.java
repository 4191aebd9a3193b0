// Stand-in for the ModularSnmp library (not served by any registry): a named set of target
// parameters. Only v2c with a community string (the session's security name) is served.
package ModularSnmp;

public class TargetParamsEntry {
	String sName;

	public TargetParamsEntry(String sName) {
		this.sName = sName;
	}
}
