// Stand-in for the CyberSource ICS client library (not to be had). It contacts no payment service
// and answers every request as declined: nothing is ever approved, charged or refunded.
package com.cybersource.ics.client;

import com.cybersource.ics.base.exception.ICSException;
import com.cybersource.ics.base.message.ICSReply;
import com.cybersource.ics.client.message.ICSClientRequest;

public class ICSClient {
	String sPropertiesFile;

	public ICSClient(String sPropertiesFile) {
		this.sPropertiesFile = sPropertiesFile;
	}

	public ICSReply send(ICSClientRequest request) throws ICSException {
		ICSReply reply = new ICSReply();
		reply.setField("ics_rcode", "0");
		reply.setField("ics_rflag", "DDECLINE");
		reply.setField("ics_rmsg", "Request declined: no payment service is available");
		reply.setField("ics_applications", request.getApplications());
		reply.setField("merchant_id", request.getField("merchant_id"));
		reply.setField("merchant_ref_number", request.getField("merchant_ref_number"));
		return reply;
	}
}
