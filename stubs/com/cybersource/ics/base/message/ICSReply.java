// Stand-in for the CyberSource ICS client library (not to be had): a reply as "name=value" lines.
// The stand-in only ever builds declined replies (reply code 0).
package com.cybersource.ics.base.message;

import java.util.LinkedHashMap;
import java.util.Map;

public class ICSReply {
	protected Map fields = new LinkedHashMap();

	public void setField(String sName, String sValue) {
		fields.put(sName, sValue);
	}

	public int getReplyCode() {
		return Integer.parseInt((String) fields.get("ics_rcode"));
	}

	public String getErrorMessage() {
		return (String) fields.get("ics_rmsg");
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (Object o : fields.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}
		return sb.toString();
	}
}
