// Stand-in for the ModularSnmp library (not served by any registry): an OID with its value and
// ASN.1 type tag. A null value means the agent gave no answer for the OID.
package ModularSnmp;

public class VariableBinding {
	String sOID;
	String sValue;
	byte nType;

	public VariableBinding(String oid, String value, byte type) {
		sOID = oid;
		sValue = value;
		nType = type;
	}

	public String getOID() {
		return sOID;
	}

	public Object getValue() {
		return sValue;
	}

	public String toTagString() {
		return sOID + ": " + (sValue == null ? "" : sValue);
	}
}
