package AlsaTor;

import CAClient.ContentEntry;
import CAClient.ResponseRecord;
import CAClient.caClient;

/**
 * Wraps one caClient session for the NQL interpreter. bFirst, bGetNeeded and nLoops carry the
 * position in the result set between calls to firstContentEntry and nextContentEntry.
 */
public class NQLContent {

final int MAX_OUTPUTS = 100;		// Max atoms in retrieved entry

// Class instance variables
private NQL nql = null;
private caClient ca = null;
private ContentEntry ce = null;
private ResponseRecord r = null;

public String sServerName = "";
public String sContent = "";
public String sValue = "";
public byte[][] pbValue = new byte[MAX_OUTPUTS][];
public String sVarName = "";
public String sMimeType = "";
public boolean bGetNeeded = true;
public boolean bContinue = false;
public int nType;
public boolean bFirst = false;
public int nLoops = 0;

// Constructor
public NQLContent(NQL pNQL) {
	nql = pNQL;
	ca = new caClient();
	ce = new ContentEntry();
	r = new ResponseRecord();
}

// --------------------------------------------------------------------------
// Method to open a Content Server dialogue.
// OPENCONTENTSERVER [server [ id [ password ] ] ]
public void openContentServer() {
	nql.reduceExpressions();
	
	if (nql.nItems>1) {
		if(nql.nItemType[1]==1) sServerName = nql.vars.getVar(nql.sItem[1]);
		else sServerName = nql.sItem[1];
		if(!"".equals(sServerName)) {
			if(sServerName.indexOf("/")==-1) sServerName += "/scripts/content.dll";
			else if(sServerName.indexOf("content.dll")==-1) {
				if(sServerName.endsWith("/")==false) sServerName+="/";
				sServerName += "content.dll";
			}
			if(sServerName.indexOf("://")==-1) sServerName="http://"+sServerName;
		}
		if (nql.nItems>2) {
			if(nql.nItemType[2]==1) ca.sLogonUsername = nql.vars.getVar(nql.sItem[2]);
			else ca.sLogonUsername = nql.sItem[2];
		}
		if (nql.nItems>3) {
			if(nql.nItemType[3]==1) ca.sLogonPassword = nql.vars.getVar(nql.sItem[3]);
			else ca.sLogonPassword = nql.sItem[3];
		}
	}
	ca.setContentServer(sServerName);
}

// --------------------------------------------------------------------------
// Method to retrieve a Content Entry.
// GETCONTENT name [ parameter, ... ]
public void getContent() {
	nql.removeListSeparators();
	// The first item after the keyword is the content name, so the remaining nParams-1 items are
	// inputs.
	ca.nInputs = nql.nParams-1;
	// A new request: the next nextContentEntry issues the Get and walks from record 0.
	bGetNeeded = true;
	bFirst = false;
	nLoops = 0;
	
	if (nql.nParams>0) {
		if(nql.nItemType[1]==1) sContent = nql.vars.getVar(nql.sItem[1]);
		else sContent = nql.sItem[1];
		ca.sName = sContent;
		// Parameters
		for (int i=0;i<nql.nParams-1;i++) {
			// Every input must be a variable (item type 1). Its name and its current value are
			// both passed, and the first non-variable stops the statement.
			if(nql.nItemType[i+2]!=1) {
				nql.reportError("Incorrect Statement - Content name followed by variable list expected.");
				return; // No more processing
			}
			ca.sParamName[i] = nql.sItem[i+2];
			ca.sParamValue[i] = nql.vars.getVar(nql.sItem[i+2]);
		}
	}
	return;
}

// --------------------------------------------------------------------------
// Method to close a Content Server dialogue.
// CLOSECONTENTSERVER
public void closeContentServer() {
	// No action required
}

// --------------------------------------------------------------------------
// Method to retrieve the first entry in the result set
// Sets a FAIL result if the retrieval fails
public void firstContentEntry() {

	// Reset the response buffer
	r = new ResponseRecord();
	
	// Obtain the first entry
	if(ca.Get()) {
		// Only record 0 is consumed here. nextContentEntry resumes at index 1 from the cached
		// array.
		r = (ResponseRecord) ca.ResponseRecordArray.get(0);

		for( int j=0; j<r.nFields; j++ ) {
			sVarName = r.sFieldName[j];
			pbValue[j] = r.pbFieldValue[j];
			sMimeType = r.sFieldMIME[j];
			// If MIME type is a text type, assign atom.  If not, assume MIME binary and store on stack
			if (!sMimeType.equals("text/plain") && !sMimeType.equals("text/html") && !sMimeType.equals("text/xml") && !sMimeType.equals("text/url")) {
				sValue = new String(pbValue[j]);
				nql.stack.pushBinary(pbValue[j], pbValue[j].length);
			}
			else {
				sValue = new String(pbValue[j]);
				nql.vars.setVar(sVarName, sValue);
			}
		}
		// bFirst tells the next call to restart at record 1. Clearing bGetNeeded stops it from
		// issuing a second Get.
		bFirst=true;
		bGetNeeded=false;
		nql.bFailed=false;
	}
	else {
		nql.reportError(new StringBuffer().append("Error: ").append(ca.sLastErr).toString());
		bFirst=false;
		nql.bFailed=true;
	}
}

// --------------------------------------------------------------------------
// Method to retrieve next entry.
// Sets a FAIL result if the retrieval fails or no more entries remain
public void nextContentEntry() {

	// Reset the response buffer
	r = new ResponseRecord();

	// Obtain the next entry
	if(bGetNeeded) {
		// This is cleared even when Get fails, so later calls skip Get and go straight to the
		// cached records.
		bGetNeeded=false;
		if(ca.Get()) {
			bContinue=true;
		}
		else {
			nql.reportError(new StringBuffer().append("Error: ").append(ca.sLastErr).toString());
			bContinue=false;
			nql.bFailed=true;
		}
	}
	else {
		bContinue=true;
	}

	// When getting entry, use cached records if available first
	if(bContinue) {
		// Rebuild and fill Variable to Atom table, using fields names and values from data block
		if(bFirst) {
			// Record 0 was already delivered by firstContentEntry.
			nLoops=1;
			bFirst=false;
		}
		// Once every cached record has been returned, each further call sets FAIL, which ends the
		// caller's loop.
		if (nLoops<ca.nRecords) {
			r = (ResponseRecord) ca.ResponseRecordArray.get(nLoops);
			nLoops++;
			nql.bFailed=false;

			// Place retrieved atoms into variable table
			for( int j=0; j<r.nFields; j++ ) {
				sVarName = r.sFieldName[j];
				pbValue[j] = r.pbFieldValue[j];
				sMimeType = r.sFieldMIME[j];
				// If MIME type is a text type, assign atom.  If not, assume MIME binary and store on stack
				if (!sMimeType.equals("text/plain") && !sMimeType.equals("text/html") && !sMimeType.equals("text/xml") && !sMimeType.equals("text/url")) {
					sValue = new String(pbValue[j]);
					nql.stack.pushBinary(pbValue[j], pbValue[j].length);
				}
				else {
					sValue = new String(pbValue[j]);
					nql.vars.setVar(sVarName, sValue);
				}
			}
		}
		else {
			nql.bFailed=true;
		}
	}
	else {
		nql.bFailed=true;
	}
}

}
