// Stand-in for the CyberSource ICS client library (not to be had): a request's applications,
// fields and offers, kept for the stand-in ICSClient, which declines every request.
package com.cybersource.ics.client.message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.cybersource.ics.client.ICSClient;

public class ICSClientRequest {
	ICSClient client;
	String sApplications = "";
	Map fields = new HashMap();
	ArrayList offers = new ArrayList();

	public ICSClientRequest(ICSClient client) {
		this.client = client;
	}

	public String getApplications() { return sApplications; }
	public String getField(String sName) { return (String) fields.get(sName); }

	public void addApplication(String s) { sApplications = sApplications.length() == 0 ? s : sApplications + "," + s; }
	public void addOffer(ICSClientOffer offer) { offers.add(offer); }
	public void setMerchantRefNo(String s) { fields.put("merchant_ref_number", s); }
	public void setMerchantID(String s) { fields.put("merchant_id", s); }
	public void setServerHost(String s) { fields.put("server_host", s); }
	public void setCompanyName(String s) { fields.put("company_name", s); }
	public void setCompanyURL(String s) { fields.put("company_url", s); }
	public void setCustomerFirstName(String s) { fields.put("customer_firstname", s); }
	public void setCustomerLastName(String s) { fields.put("customer_lastname", s); }
	public void setCustomerEmailAddress(String s) { fields.put("customer_email", s); }
	public void setCustomerPhone(String s) { fields.put("customer_phone", s); }
	public void setCustomerFax(String s) { fields.put("customer_fax", s); }
	public void setBillAddress1(String s) { fields.put("bill_address1", s); }
	public void setBillAddress2(String s) { fields.put("bill_address2", s); }
	public void setBillAddress3(String s) { fields.put("bill_address3", s); }
	public void setBillCity(String s) { fields.put("bill_city", s); }
	public void setBillState(String s) { fields.put("bill_state", s); }
	public void setBillZip(String s) { fields.put("bill_zip", s); }
	public void setBillCountry(String s) { fields.put("bill_country", s); }
	public void setShipToAddress1(String s) { fields.put("shipto_address1", s); }
	public void setShipToAddress2(String s) { fields.put("shipto_address2", s); }
	public void setShipToAddress3(String s) { fields.put("shipto_address3", s); }
	public void setShipToCity(String s) { fields.put("shipto_city", s); }
	public void setShipToState(String s) { fields.put("shipto_state", s); }
	public void setShipToZip(String s) { fields.put("shipto_zip", s); }
	public void setShipToCountry(String s) { fields.put("shipto_country", s); }
	public void setShipToFirstName(String s) { fields.put("shipto_firstname", s); }
	public void setShipToLastName(String s) { fields.put("shipto_lastname", s); }
	public void setContactFirstName(String s) { fields.put("contact_firstname", s); }
	public void setContactLastName(String s) { fields.put("contact_lastname", s); }
	public void setContactEmail(String s) { fields.put("contact_email", s); }
	public void setContactPhone(String s) { fields.put("contact_phone", s); }
	public void setContactTitle(String s) { fields.put("contact_title", s); }
	public void setCustomerCreditCardNumber(String s) { fields.put("customer_cc_number", s); }
	public void setCustomerCreditCardExpirationMonth(String s) { fields.put("customer_cc_expmo", s); }
	public void setCustomerCreditCardExpirationYear(String s) { fields.put("customer_cc_expyr", s); }
	public void setCurrency(String s) { fields.put("currency", s); }
}
