/*
 * Runs the NQL commerce statements, which send credit card approvals, charges and refunds to one
 * of two providers. opentrx must run first, because it sets sCommerceSource and every other
 * statement branches on it. trxid then stores the merchant identity and trxset appends name/value
 * pairs. trxapprove, trxcharge and trxrefund pass the stored state to runcybersource, which builds
 * an ICS client request, or to runcybercash, which posts a "name=value; " message through ccPost.
 * trxget reads fields back out of the reply kept in sReply. Each statement reports its outcome
 * through nql.bFailed and its error text through nql.reportError.
 */
package AlsaTor;

import com.cybersource.ics.base.exception.ICSException;
import com.cybersource.ics.base.message.ICSReply;
import com.cybersource.ics.client.ICSClient;
import com.cybersource.ics.client.message.ICSClientOffer;
import com.cybersource.ics.client.message.ICSClientRequest;

public class NQLBuy {
	/**
	 * Interpreter whose parsed items, error reporting, failure flag, stack and variables every
	 * statement here reads or writes.
	 */
	NQL nql;
	/**
	 * Holds "" until opentrx recognises a provider, then "cybersource" or "cybercash"; the "" case
	 * is how the other statements detect that OPENTRX was not called.
	 */
	private String sCommerceSource = "";
	/**
	 * For cybercash this goes into the posted message as config-file; for cybersource it is passed
	 * to setMerchantID.
	 */
	private String sMerchantID = "";
	/**
	 * For cybersource this becomes the merchant reference number; for cybercash it is the URL that
	 * ccPost posts to, so runcybercash refuses to run when it is empty.
	 */
	private String sMerchantKey = "";
	private String sProviderURL = "";
    /**
     * Set just before each run; runcybersource maps it to ICS applications and then clears it to
     * null.
     */
    private String sTransactionType = "";
    /**
     * Raw text of the last reply; runcybercash trims it down to the body of the return element
     * before trxget searches it.
     */
    private String sReply = "";
	/**
	 * Copied from NQLWeb by ccPost so that runcybercash can quote it when the post fails.
	 */
	private String sErrMsg = "";
	// name/value pairs are stored starting at index 1; index 0 is unused
	private String[][] sValues =  new String [512][2];
	/**
	 * Counts the stored pairs and is also the index of the last one; only closetrx resets it, so
	 * pairs survive a second opentrx.
	 */
	private int nNumValues = 0;
    
	public NQLBuy(NQL nql) {
		this.nql = nql;
	}

	/**
	 * Reduces expressions, then takes the provider name from the argument or the literal item and
	 * compares it case-insensitively.
	 */
	public void opentrx() {
		nql.reduceExpressions();
		String sSource;
		if (nql.nItemType[1] == 1)
			sSource = nql.argumentValue(1);
		else
			sSource = nql.sItem[1];
		// Lowercasing lets "CyberSource" or "CYBERCASH" match the lowercase names tested below.
		sSource = sSource.toLowerCase();
		sCommerceSource = "";
		if (sSource.equals("cybersource")) {
			sCommerceSource = "cybersource";
			nql.bFailed = false;
		}
		if (sSource.equals("cybercash")) {
			sCommerceSource = "cybercash";
			nql.bFailed = false;
		}
		// Reached with "" only when the name matched neither provider, so later statements keep
		// failing with "OPENTRX must be called first".
		if (sCommerceSource == "") {
			nql.reportError(nql.sItem[0] + " " + nql.sItem[1]);
			nql.reportError("Unable to open commerce transaction - The specified credit card authorization provider (" + sSource + ") is not currently supported.");
			nql.bFailed = true;
		}
	}
	
	/**
	 * Items 1, 2 and 3 become merchant id, key and URL after reduction; both provider branches
	 * store them the same way and only differ in how the run methods use them.
	 */
	public void trxid() {
		if (sCommerceSource.equals("cybersource")) {
			nql.reduceExpressions();
			sMerchantID = nql.sItem[1];
			sMerchantKey = nql.sItem[2];
			sProviderURL = nql.sItem[3];
			nql.bFailed = false;
		}

		if (sCommerceSource.equals("cybercash")) {
			nql.reduceExpressions();
			sMerchantID = nql.sItem[1];
			sMerchantKey = nql.sItem[2];
			sProviderURL = nql.sItem[3];
			nql.bFailed = false;
		}

		// Echoes the whole statement before the explanation so the failing line can be recognised
		// in the error output.
		if (sCommerceSource == "") {
			nql.reportError(nql.sItem[0] + " " + nql.sItem[1] + " " + nql.sItem[2] + " " + nql.sItem[3]);
			nql.reportError("Unable to set the identity to the commerce vendor - OPENTRX must be called first.");
			nql.bFailed = true;
		}
		
	}
	
	/**
	 * Appends one pair per call; a name that repeats is stored again as a new entry rather than
	 * replacing the earlier one.
	 */
	public void trxset() {
		try {
			if (sCommerceSource.equals("cybersource")) {
				nql.reduceExpressions();
				// Incrementing before storing puts the first pair at index 1, which is where the
				// loops in both run methods start.
				nNumValues++;
				String sCode;
				if (nql.nItemType[1] == 1)
					sCode = nql.argumentValue(1);
				else
					sCode = nql.sItem[1];
				String sValue;
				if (nql.nItemType[2] == 1)
					sValue = nql.argumentValue(2);
				else
					sValue = nql.sItem[2];
				sValues[nNumValues][0] = sCode;
				sValues[nNumValues][1] = sValue;
				nql.bFailed = false;
			}

			if (sCommerceSource.equals("cybercash")) {
				nql.reduceExpressions();
				nNumValues++;
				String sCode;
				if (nql.nItemType[1] == 1)
					sCode = nql.argumentValue(1);
				else
					sCode = nql.sItem[1];
				String sValue;
				if (nql.nItemType[2] == 1)
					sValue = nql.argumentValue(2);
				else
					sValue = nql.sItem[2];
				sValues[nNumValues][0] = sCode;
				sValues[nNumValues][1] = sValue;
				nql.bFailed = false;
			}
			
			if (sCommerceSource == "") {
				nql.reportError(nql.sItem[0] + " " + nql.sItem[1] + " " + nql.sItem[2]);
				nql.reportError("Unable to set name/value pair - OPENTRX must be called first.");
				nql.bFailed = true;
			}
		}	catch (Exception e) {
				nql.reportError("exception occured:" + e);
		}
	}
	
	/**
	 * With no parameters the whole reply is pushed on the stack, with one the value of the named
	 * code is pushed, and with two that value is stored in the variable named by the last item.
	 */
	public void trxget() {
	  try {
		if (sCommerceSource.equals("cybersource")) {
			// The target variable name is read before reduceExpressions replaces it by its value.
			String sCodeVariable = "";
			// Only a last item of type 1 supplies a variable name; otherwise sCodeVariable stays
			// "" for the two-parameter case.
			if (nql.nItemType[nql.nItems - 1] == 1)
				sCodeVariable = nql.sItem[nql.nItems - 1];
			nql.reduceExpressions();
			int nParams = nql.nParams;
			String sCodeRequested;
			int nLength;
			int nPosStart;
			int nPosEnd;
			String sCode;
			if (nParams == 0) {
      		nql.stack.pushString(sReply);
      		nql.bFailed = false;
			}
			if (nParams == 1) {
				if (nql.nItemType[1] == 1)
					sCodeRequested = nql.argumentValue(1);
				else
					sCodeRequested = nql.sItem[1];
				nLength = sCodeRequested.length();
				// indexOf finds the first occurrence anywhere in the reply, so a code that also
				// appears inside an earlier name or value is taken from there.
				nPosStart = sReply.indexOf(sCodeRequested);
				if (nPosStart > -1) {
					nPosEnd = sReply.indexOf("\n", nPosStart);
					if (nPosEnd == -1)
						nPosEnd = sReply.length();
					// Skips the code plus one separator character: with "auth_code=ABC\n" at
					// position 0 and a 9-character code, the value runs from index 10 to the
					// newline, giving "ABC".
					sCode = sReply.substring(nPosStart + nLength + 1, nPosEnd);
					nql.stack.pushString(sCode);
					nql.bFailed = false;
				}
				else {
					nql.reportError("code not found");
					nql.bFailed = true;
				}
			}
			if (nParams == 2) {
				if (nql.nItemType[1] == 1)
					sCodeRequested = nql.argumentValue(1);
				else
					sCodeRequested = nql.sItem[1];
				nLength = sCodeRequested.length();

				nPosStart = sReply.indexOf(sCodeRequested);

				if (nPosStart > -1) {
					nPosEnd = sReply.indexOf("\n", nPosStart);
					if (nPosEnd == -1)
						nPosEnd = sReply.length();
					sCode = sReply.substring(nPosStart + nLength + 1, nPosEnd);
					nql.vars.setVar(sCodeVariable, sCode);
					nql.bFailed = false;
				}	
				else {
					nql.reportError("code not found");
					nql.bFailed = true;
				}
			}  	
		}
		
		if (sCommerceSource.equals("cybercash")) {
			String sCodeVariable;
			sCodeVariable = "";
			if (nql.nItemType[nql.nItems - 1] == 1)
				sCodeVariable = nql.sItem[nql.nItems - 1];
			nql.reduceExpressions();
			int nParams = nql.nParams;
			String sCodeRequested;
			int nLength;
			int nPosStart;
			int nPosEnd;
			String sCode;
			if (nParams == 0) {
	      		nql.stack.pushString(sReply);
	      		nql.bFailed = false;
			}
			if (nParams == 1) {
				if (nql.nItemType[1] == 1)
					sCodeRequested = nql.argumentValue(1);
				else
					sCodeRequested = nql.sItem[1];
				// An empty code name pushes the whole reply, as the zero-parameter form does.
				if (sCodeRequested.equals("") == false) {
					nLength = sCodeRequested.length();
					// NB: We find the code requested in the reply.  In CyberCash the format of the reply is name <space> = <space> value.  
					// In uppercase it looks like this: MERCHANT_TRANSACTION_ID = 1234567.  Thus, to find the merchant_transaction_id we have
					// to allow for the " = " part, which means the code we search for has to be 3 greater than the length of the code.
					// The position of the next CRLF should not be affected.  
					nPosStart = sReply.indexOf(sCodeRequested);
					if (nPosStart > -1) {
						nPosEnd = sReply.indexOf("\n", nPosStart);
						if (nPosEnd == -1)
							nPosEnd = sReply.length();
						// For a reply "MStatus = success\n" and code "MStatus" (7 characters), the
						// value starts at 0 + 7 + 3 = 10 and yields "success".
						sCode = sReply.substring(nPosStart + nLength + 3, nPosEnd);
						nql.stack.pushString(sCode);
						nql.bFailed = false;
					}
					else {
						nql.reportError("code not found");
						nql.bFailed = true;

					}
				}
				else {	 
					nql.stack.pushString(sReply);
					nql.bFailed = false;
				}	
			}
			if (nParams == 2) {
				if (nql.nItemType[1] == 1)
					sCodeRequested = nql.argumentValue(1);
				else
					sCodeRequested = nql.sItem[1];
				// Same lookup as the one-parameter case, but the result goes to a variable instead
				// of the stack.
				if (sCodeRequested.equals("") == false) {
					nLength = sCodeRequested.length();
					// NB: We find the code requested in the reply.  In CyberCash the format of the reply is name <space> = <space> value.  
					// In uppercase it looks like this: MERCHANT_TRANSACTION_ID = 1234567.  Thus, to find the merchant_transaction_id we have
					// to allow for the " = " part, which means the code we search for has to be 3 greater than the length of the code.
					// The position of the next CRLF should not be affected.  
					nPosStart = sReply.indexOf(sCodeRequested);
					if (nPosStart > -1) {
						nPosEnd = sReply.indexOf("\n", nPosStart);
						if (nPosEnd == -1)
							nPosEnd = sReply.length();
						sCode = sReply.substring(nPosStart + nLength + 3, nPosEnd);
						nql.vars.setVar(sCodeVariable, sCode);
						nql.bFailed = false;
					}	
					else {
						nql.reportError("code not found");
						nql.bFailed = true;
					}	
				}
				else {
					// An empty code name stores the entire reply in the target variable.
					nql.vars.setVar(sCodeVariable, sReply);
					nql.bFailed = false;
				}	
			}  	
		}
		// Runs after both provider branches, so it only fires when opentrx never accepted a
		// provider.
		if (sCommerceSource == "") {
			nql.reportError(nql.sItem[0]);
			nql.reportError("Unable to get a reply - OPENTRX must be called first.");
			nql.bFailed = true;
		}
		} catch (Exception e) {
			nql.reportError("exception occured:" + e);
		}
	}
	
	/**
	 * For cybersource the type is fixed to "approve"; for cybercash, item 1 names the operation
	 * when at least two items are present, and "mauthonly" is used otherwise.
	 */
	public void trxapprove() {
		try {
			if (sCommerceSource.equals("cybersource")) {
				sTransactionType = "approve";
				runcybersource();
			}

			if (sCommerceSource.equals("cybercash")) {
				if (nql.nItems >= 2) {
					if (nql.nItemType[1] == 1)
						sTransactionType = nql.argumentValue(1);
					else
						sTransactionType = nql.sItem[1];
				}
				else
					sTransactionType = "mauthonly";
				runcybercash();
			}

			if (sCommerceSource == "") {
				nql.reportError(nql.sItem[0]);
				nql.reportError("Unable to run approval - OPENTRX must be called first.");
				nql.bFailed = true;
			}
		} catch (Exception e) {
			nql.reportError("exception occured:" + e);
		}
	}
	
	/**
	 * Mirrors trxapprove with "charge" for cybersource and a cybercash default of "postauth".
	 */
	public void trxcharge() {
		try {
			if (sCommerceSource.equals("cybersource")) {
				sTransactionType = "charge";  
				runcybersource();
			}

			if (sCommerceSource.equals("cybercash")) {
				if (nql.nItems >= 2) {
					if (nql.nItemType[1] == 1)
						sTransactionType = nql.argumentValue(1);
					else
						sTransactionType = nql.sItem[1];
				}
				else
					sTransactionType = "postauth";
				runcybercash();
			}

			if (sCommerceSource == "") {
				nql.reportError(nql.sItem[0]);
				nql.reportError("Unable to run billing - OPENTRX must be called first.");
				nql.bFailed = true;
			}
		} catch (Exception e) {
			nql.reportError("exception occured:" + e);
		}
	}

	/**
	 * Mirrors trxapprove with "refund" for cybersource and a cybercash default of "return".
	 */
	public void trxrefund() {
		try {
			if (sCommerceSource.equals("cybersource")) {
				sTransactionType = "refund";  
				runcybersource();
			}

			if (sCommerceSource.equals("cybercash")) {
				if (nql.nItems >= 2) {
					if (nql.nItemType[1] == 1)
						sTransactionType = nql.argumentValue(1);
					else
						sTransactionType = nql.sItem[1];
				}
				else
					sTransactionType = "return";

				runcybercash();
			}

			if (sCommerceSource == "") {
				nql.reportError(nql.sItem[0]);
				nql.reportError("Unable to request a refund - OPENTRX must be called first.");
				nql.bFailed = true;
			}
		} catch (Exception e) {
			nql.reportError("exception occured:" + e);
		}
	}

	/**
	 * Old pairs stay in sValues, but both run methods only read up to nNumValues, so resetting the
	 * count discards them; sReply and sErrMsg are left as they were.
	 */
	public void closetrx() {
		sCommerceSource = null;
		sMerchantID = null;
		sMerchantKey = null;
		sProviderURL = null;
		sTransactionType = null;
		nNumValues = 0;
		nql.bFailed = false;
	}

	/**
	 * Checks that identity fields are set, builds and sends one ICS request from the stored state,
	 * and stores the reply text in sReply.
	 */
	private void runcybersource() {
		try {

			boolean bError = false;
			// Missing fields are appended line by line: a missing key and URL give "No Error!\nNo
			// MerchantKey specified\nNo ProviderURL Specified.".
			String sError = "No Error!";
			if (sCommerceSource == "") {
				bError = true;
				sError = "No vendor specified";
			}
			if (sMerchantID == "") {
				bError = true;
				sError = sError + "\n" + "No MerchantID specified";
			}
			if (sMerchantKey == "") {
				bError = true;
				sError = sError + "\n" + "No MerchantKey specified";
			}
			if (sProviderURL == "") {
				bError = true;
				sError = sError + "\n" + "No ProviderURL Specified.";
			}

			if(!bError) {
				//create a client
				ICSClient client = new ICSClient("properties/ICSClient.props");

				//create a client request
				ICSClientRequest request = new ICSClientRequest(client);

				//specify the application to be invoked
				if(sTransactionType.equals("approve")) {
				  // approve asks only for authorisation, charge combines scoring, authorisation
				  // and billing, and refund combines scoring and credit.
				  request.addApplication("ics_auth");
				}
				else if(sTransactionType.equals("charge")){
				  request.addApplication("ics_score,ics_auth,ics_bill");
				}
				else if(sTransactionType.equals("refund")){
				  request.addApplication("ics_score,ics_credit");
				}
				// Cleared after use, so each trxapprove, trxcharge or trxrefund must set it again
				// before the next run.
				sTransactionType = null;

				request.setMerchantRefNo(sMerchantKey);
				//the merchant id or login to cybersource
				request.setMerchantID(sMerchantID);
				request.setServerHost(sProviderURL);

				// Visits indexes 1 through nNumValues; with no pairs stored the body never runs.
				for (int j = 1; j!=nNumValues+1; j++) {
					// Each name is matched case-insensitively against a fixed set of request
					// setters; names outside that set and not starting with "offer" are ignored.
					if (sValues[j][0].equalsIgnoreCase("company_name"))
						request.setCompanyName(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("company_url"))
						request.setCompanyURL(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("customer_firstname"))
						request.setCustomerFirstName(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("customer_lastname"))
						request.setCustomerLastName(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("customer_email"))
						request.setCustomerEmailAddress(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("customer_phone"))
						request.setCustomerPhone(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("customer_fax"))
						request.setCustomerFax(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("bill_address1"))
						request.setBillAddress1(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("bill_address2"))
						request.setBillAddress2(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("bill_address3"))
						request.setBillAddress3(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("bill_city"))
						request.setBillCity(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("bill_state"))
						request.setBillState(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("bill_zip"))
						request.setBillZip(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("bill_country"))
						request.setBillCountry(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("shipto_address1"))
						request.setShipToAddress1(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("shipto_address2"))
						request.setShipToAddress2(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("shipto_address3"))
						request.setShipToAddress3(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("shipto_city"))
						request.setShipToCity(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("shipto_state"))
						request.setShipToState(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("shipto_zip"))
						request.setShipToZip(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("shipto_country"))
						request.setShipToCountry(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("shipto_firstname"))
						request.setShipToFirstName(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("shipto_lastname"))
						request.setShipToLastName(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("contact_firstname"))
						request.setContactFirstName(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("contact_lastname"))
						request.setContactLastName(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("contact_email"))
						request.setContactEmail(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("contact_phone"))
						request.setContactPhone(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("contact_title"))
						request.setContactTitle(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("customer_cc_number"))
						request.setCustomerCreditCardNumber(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("customer_cc_expmo"))
					    request.setCustomerCreditCardExpirationMonth(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("customer_cc_expyr"))
						request.setCustomerCreditCardExpirationYear(sValues[j][1]);
					if (sValues[j][0].equalsIgnoreCase("currency"))
						request.setCurrency(sValues[j][1]);
					// Unlike the other names this test is case-sensitive, and every name beginning
					// with "offer" adds its own offer, so offer1 and offer2 give two line items.
					if (sValues[j][0].startsWith("offer")) {
						// offer values are "key:value" fields separated by '^'
						ICSClientOffer offer = new ICSClientOffer();
						int nPosStart = 0;
						int nPosEnd = 0;
						String sAmount = "";
						String sProduct_Name = "";
						String sProduct_Code = "";
						String sMerchant_Product_SKU = "";
						String sQuantity = "";
						String sPacker_Code = "";
						String sOffer = sValues[j][1];
						// Lowercasing makes the keys match in any case, but it also lowercases
						// values such as product names.
						sOffer = sOffer.toLowerCase();
						nPosStart = sOffer.indexOf("amount:");
						if (nPosStart > -1) {
							nPosEnd = sOffer.indexOf("^", nPosStart);
						    if (nPosEnd == -1)
						      nPosEnd = sOffer.length();
						    // The offset 7 is the length of "amount:": for
						    // "amount:9.99^quantity:2" the '^' is at 11, so substring(7, 11) gives
						    // "9.99".
						    sAmount = sOffer.substring(nPosStart + 7, nPosEnd);
							offer.setAmount(sAmount);
						}
						nPosStart = sOffer.indexOf("product_name:");
						if (nPosStart > -1) {
							nPosEnd = sOffer.indexOf("^", nPosStart);
							if (nPosEnd == -1)
							  nPosEnd = sOffer.length();
							// The offsets 13, 13, 21, 9 and 12 used for the remaining keys are the
							// lengths of their "key:" prefixes.
							sProduct_Name = sOffer.substring(nPosStart + 13, nPosEnd);
							offer.setProductName(sProduct_Name);
						  }
						nPosStart = sOffer.indexOf("product_code:");
						if (nPosStart > -1) {
							nPosEnd = sOffer.indexOf("^", nPosStart);
						    if (nPosEnd == -1)
						      nPosEnd = sOffer.length();
						    sProduct_Code = sOffer.substring(nPosStart + 13, nPosEnd);
							offer.setProductCode(sProduct_Code);
						  }
						nPosStart = sOffer.indexOf("merchant_product_sku:");
						if (nPosStart > -1) {
							nPosEnd = sOffer.indexOf("^", nPosStart);
						    if (nPosEnd == -1)
						      nPosEnd = sOffer.length();
						    sMerchant_Product_SKU = sOffer.substring(nPosStart + 21, nPosEnd);
							offer.setMerchantProductSKU(sMerchant_Product_SKU);
						  }
						nPosStart = sOffer.indexOf("quantity:");
						if (nPosStart > -1) {
							nPosEnd = sOffer.indexOf("^", nPosStart);
						    if (nPosEnd == -1)
						      nPosEnd = sOffer.length();
						    sQuantity = sOffer.substring(nPosStart + 9, nPosEnd);
							offer.setQuantity(sQuantity);
						  }
						nPosStart = sOffer.indexOf("packer_code:");
						if (nPosStart > -1) {
							nPosEnd = sOffer.indexOf("^", nPosStart);
						    if (nPosEnd == -1)
						      nPosEnd = sOffer.length();
						    sPacker_Code = sOffer.substring(nPosStart + 12, nPosEnd);
							offer.setPackerCode(sPacker_Code);
						  }
						  request.addOffer(offer);
	  					  offer = null;
					  }
				 }

				 //send the request
				 ICSReply reply = client.send(request);
	
				 //parse the reply
				 sReply = reply.toString();

				 // A positive reply code counts as success; anything else is reported with the
				 // reply's error message.
				 if(reply.getReplyCode() > 0) {
			    	 //successful transaction
					  nql.bFailed = false;
			     }
				 else {
			   	  //error in processing transaction
				  nql.reportError("Transaction failed: " + reply.getErrorMessage());
				  nql.bFailed = true;
				  // The thrown exception is caught below, which adds a second error line and keeps
				  // bFailed true.
				  throw new ICSException("Transaction failed!");
				 }
			 }
			 else {
				 nql.reportError(nql.sItem[0]);
				 nql.reportError(sError);
				 nql.bFailed = true;
			 }
		 }
		 catch(ICSException e) {
		   nql.reportError("exception occured:" + e);
		   nql.bFailed = true;
		 }
	}

	/**
	 * Builds a semicolon-separated message from the identity fields and the pairs, posts it to
	 * sMerchantKey, and then extracts the status from the returned page.
	 */
	private void runcybercash() {
		if (sMerchantKey.equals("")) {
			nql.reportError("Couldn't post cybercash transaction - second argument of trxid is missing or empty");
			nql.bFailed = true;
		}
		else {
			String sMsg = "";
			if (sMerchantID.equals("") == false)
				sMsg += "config-file=" + sMerchantID + "; ";
			if (sProviderURL.equals("") == false)
				sMsg += "provider-url=" + sProviderURL + "; ";
			for (int i = 1; i <= nNumValues; i++){
				sMsg += sValues[i][0] + "=" + sValues[i][1] + "; ";
			}
			if (ccPost(sMerchantKey, sMsg)){
				// The reply body lies between the closing '>' of the "<__return" tag and
				// "</__return"; 9 is the length of "<__return".
				int nPos = sReply.indexOf("<__return");
				if (nPos != -1){
					sReply = sReply.substring(nPos + 9);
					nPos = sReply.indexOf(">");
					if (nPos != -1){
						sReply = sReply.substring(nPos + 1);
						nPos = sReply.indexOf("</__return");
						if (nPos != -1)
							sReply = sReply.substring(0, nPos);
						// The success marker is searched for in the trimmed body; when it is
						// found, the body length is logged and the method returns before the error
						// reporting below.
						nPos = sReply.indexOf("MStatus = success");

						if (nPos != -1) {
							int nLen = sReply.length();
							sMsg = "    Successful, " + nLen + " bytes";
							nql.addToExecutionLog(sMsg);
							nql.bFailed = false;
							return;
						}

						nPos = sReply.indexOf("MErrMsg = ");
						if (nPos != -1){
							// 10 is the length of "MErrMsg = ", so the text from there up to the
							// next newline becomes the error reported below.
							sMsg = sReply.substring(nPos + 10);
							nPos = sMsg.indexOf("\n");
							if (nPos != -1)
								sMsg = sMsg.substring(0, nPos);
						}
					}
					else sMsg = "Unrecognized response from NQL CGI script";
				}
				else sMsg = "Unrecognized response from NQL CGI script";
			}
			else{
				// The execution log gets the indented form of the message, and the reported error
				// gets a second wording of it.
				sMsg = "    Error attempting to post transaction - " + sErrMsg;
				nql.addToExecutionLog(sMsg);
				sMsg = "E-commerce transaction failed - " + sErrMsg;
			}

			nql.reportError(sMsg);
			nql.bFailed = true;
		}
	}



	/**
	 * Creates the interpreter's NQLWeb on first use and reuses it afterwards, then copies its page
	 * and error text into sReply and sErrMsg so runcybercash can read them.
	 */
	public boolean ccPost(String sURL, String sPost) 
	{
	  if (nql.web == null) 
	  {
	    nql.web = new NQLWeb (nql);
	  }
	  boolean bResult = nql.web.ccPostW(sURL, sPost);
	  sReply = nql.web.sPage;
	  sErrMsg = nql.web.sErrMsg;
	  return bResult;
	}
}
