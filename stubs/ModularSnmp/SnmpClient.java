// Stand-in for the ModularSnmp library (not served by any registry): the client callback interface
// and the default names used by NQLSnmp. The SNMP work is done by SNMP4J.
package ModularSnmp;

import java.util.Vector;

public interface SnmpClient {
	/** Use the manager's default local engine ID. */
	String GET_DEFAULT = "";
	/** Target name used when no address entry is given: the agent on this host. */
	String Default_Target = "localhost";
	/** Parameter set name: SNMP v2c with a community string. */
	String Default_Params = "v2c";

	void GetResponse(int ReqId, VariableBinding Variable, String contextEngineID);

	void ProcessNotification(int req, String contextEngineID, String contextname, Vector VarBindVector);
}
