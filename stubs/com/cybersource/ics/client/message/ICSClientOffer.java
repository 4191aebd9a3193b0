// Stand-in for the CyberSource ICS client library (not to be had): one offer (line item).
package com.cybersource.ics.client.message;

import java.util.LinkedHashMap;
import java.util.Map;

public class ICSClientOffer {
	Map fields = new LinkedHashMap();

	public void setAmount(String s) { fields.put("amount", s); }
	public void setProductName(String s) { fields.put("product_name", s); }
	public void setProductCode(String s) { fields.put("product_code", s); }
	public void setMerchantProductSKU(String s) { fields.put("merchant_product_sku", s); }
	public void setQuantity(String s) { fields.put("quantity", s); }
	public void setPackerCode(String s) { fields.put("packer_code", s); }
}
