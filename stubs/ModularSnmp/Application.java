// Stand-in for the ModularSnmp library (not served by any registry): the base of SNMP applications,
// which can trace their requests and replies to System.err.
package ModularSnmp;

public class Application {
	protected boolean bTrace = false;

	public void trace(boolean bOn) {
		bTrace = bOn;
	}

	protected void traceLine(String sLine) {
		if (bTrace)
			System.err.println("SNMP " + sLine);
	}
}
