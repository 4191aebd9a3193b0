/*
 * Posts form-encoded requests to a content server over HTTP and parses its tag-delimited replies
 * into public fields and vectors. Call setContentServer first: every request URL is sContentURL
 * plus a query word such as "?gettax", "?get" or "?lookup", and an empty URL fails in httpPost as
 * malformed. Each public operation sets bGettingData and then calls httpPost. When that flag is
 * true, the reply lands as bytes in pbResponse and is parsed with ExtractTagBinary. When it is
 * false, the reply lands as text in sResponse and is parsed with ExtractTag. A failing call leaves
 * its reason in sLastErr. ExtractTag hands back the unparsed remainder through sParserCopy slots,
 * and ExtractTagBinary hands it back through pbExtractedBalance, so that state is shared across
 * calls and must be read straight after each call.
 */
package CAClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

public class caClient {

    /**
     * Upper bounds for the parameter and field arrays below. Get and GetDirect reject any nInputs
     * outside 0..MAX_INPUTS before BuildRequest indexes sParamName and sParamValue.
     */
    final int MAX_INPUTS = 10;
    final int MAX_OUTPUTS = 100;

    /**
     * nEntries is set by ParseTax from the taxonomy's <entries> count. nRecords is set by
     * ParseResponse and may be lowered to the number of records actually found. nInputs is
     * supplied by the caller before Get or GetDirect.
     */
    public int nEntries, nInputs, nOutputs, nRecords;
    /**
     * ContentEntryArray is refilled by ParseTax, and ResponseRecordArray by ParseResponse. Each is
     * emptied at the start of its parse, so it reflects only the latest successful or partial
     * parse.
     */
    public Vector ContentEntryArray, ResponseRecordArray;

    /**
     * sResponseName is filled by ParseResponse from the first <name> element of a data reply.
     * sLastErr holds the message of the most recent failing call and is never cleared on success.
     */
    public String sResponseName, sLastErr;
    /**
     * The caller fills the first nInputs slots of both arrays, paired by index, before calling Get
     * or GetDirect. An empty or null slot makes BuildRequest return "".
     */
    public String[] sParamName = new String[MAX_INPUTS];
    public String[] sParamValue = new String[MAX_INPUTS];
    public String[] sFieldName = new String[MAX_OUTPUTS];
    public String[] sFieldValue = new String[MAX_OUTPUTS];

    /**
     * Text copy of the raw bytes of the last successful Get post, set before ParseResponse runs,
     * so it is filled even when parsing then fails.
     */
    public String sXMLResponse = "";

    /**
     * sResponse is the text reply of the last text-mode post. It is reset to "" inside httpPost
     * once the connection answers, and getLastResponse exposes it.
     */
    private String sTaxonomy, sContentURL, sResponse;
    public String sLogonUsername, sLogonPassword, sName;
    public String sProxyLogonMethod, sProxyLogonUsername, sProxyLogonPassword;
    public String sError, sUserAgent;

    /**
     * Page templates filled by getTemplate from the server reply. The results, splash and retrieve
     * fields also receive built-in defaults at the start of getTemplate.
     */
    public String sFrame_FramePage = new String();
    public String sLogon_LogonPage = new String();
    public String sBanner_BannerPage = new String();
    public String sRetrieve_RetrievePage = new String();
    public String sSplash_SplashPage = new String();
    public String sResults_PagePrefix = new String();
    public String sResults_PagePrefix2 = new String();
    public String sResults_LayoutTablePrefix = new String();
    public String sResults_DataTablePrefix = new String();
    public String sResults_HeaderRowPrefix = new String();
    public String sResults_HeaderCellPrefix = new String();
    public String sResults_HeaderCellSuffix = new String();
    public String sResults_HeaderRowSuffix = new String();
    public String sResults_LayoutRowPrefix = new String();
    public String sResults_DataRowPrefix1 = new String();
    public String sResults_DataRowPrefix2 = new String();
    public String sResults_CellPrefix = new String();
    public String sResults_CellSuffix = new String();
    public String sResults_RowSuffix = new String();
    public String sResults_TableSuffix = new String();
    public String sResults_PageSuffix = new String();

    /**
     * Byte-mode reply buffers. bStreamResponse collects the chunks while they are read, and
     * pbResponse holds the finished array that Get, GetDirect and ParseResponse read.
     */
    private ByteArrayOutputStream bStreamResponse;
    private byte[] pbResponse;
    /**
     * Chooses the reply mode in httpPost. Every request method sets it right before posting,
     * because it keeps its last value between calls.
     */
    private boolean bGettingData = false;
    /**
     * Bytes left over after the last ExtractTagBinary call: everything before the start tag plus
     * everything after the end tag. The next call overwrites it.
     */
    private byte[] pbExtractedBalance;
    private ResponseRecord record;
    /**
     * Remainder slots for ExtractTag, one per nesting depth used by the parsers. Slot 0 holds the
     * whole reply, 1 an entry, 2 an inputs or outputs block, and 3 a single param or field. Inner
     * extractions therefore do not overwrite the outer remainder.
     */
    private String[] sParserCopy;
    private ContentEntry content;

    private int nResult;

    /**
     * Device codes for getTemplate. Each is a distinct bit, but getTemplate accepts a code only
     * when it equals exactly one of the non-zero values.
     */
    public static final int DEVICE_NONE = 0x0;
    public static final int DEVICE_DESKTOP = 0x1;
    public static final int DEVICE_POCKETPC = 0x2;
    public static final int DEVICE_HANDHELDPC = 0x4;
    public static final int DEVICE_PALM = 0x8;
    public static final int DEVICE_WAP = 0x10;
    public static final int DEVICE_WEB = 0x20;

    /**
     * Starts every string field that later code calls length() or equals() on at "", so a fresh
     * client fails with a message rather than a null dereference. One example is BuildRequest
     * returning "" for an empty sName.
     */
    public caClient() {
        sParserCopy = new String[5];
        ContentEntryArray = new Vector();
        ResponseRecordArray = new Vector();
        sTaxonomy = "";
        sLogonUsername = "";
        sLogonPassword = "";
        sProxyLogonMethod = "";
        sProxyLogonUsername = "";
        sProxyLogonPassword = "";
        sUserAgent = "Mozilla";
        sName = "";
        sResponse = "";
        sError = "";
        sLastErr = "";
        sTaxonomy = "";
        sContentURL = "";
        nInputs = 0;
        nRecords = 0;
        nOutputs = 0;
        nEntries = 0;

    }

    /**
     * Returns the raw taxonomy text stored by LoadTaxonomy. If nothing is loaded, it sets sLastErr
     * and returns "".
     */
    public String GetTax() {
        if (sTaxonomy.length() == 0) {
            sLastErr = "Taxonomy not loaded.";
            return "";
        }
        return sTaxonomy;
    }

    /**
     * Fetches the taxonomy as text and parses it into ContentEntryArray. sTaxonomy keeps the raw
     * reply even when ParseTax then fails, so GetTax can still return it. An empty reply or a
     * failed post leaves sTaxonomy as it was.
     */
    public boolean LoadTaxonomy() {
        boolean bRet = true;
        String sUrl = sContentURL;
        sUrl = sUrl + "?gettax";
        sResponse = "";
        bGettingData = false;

        StringBuffer sDataBuffer = new StringBuffer();
        // Fixed form body sent with every taxonomy request. It is posted without PostDataEncode
        // because it contains only form-safe characters.
        sDataBuffer.append("device=1&showhidden=true");
        if (httpPost(sUrl, sDataBuffer.toString())) {
            if (sResponse.length() > 0) {
                sTaxonomy = sResponse;
                if (!ParseTax()) {
                    bRet = false;
                } else {
                    bRet = true;
                }
            } else {
                sLastErr = "Taxonomy not found";
                bRet = false;
            }
        } else {
            bRet = false;
            sLastErr = sError;
        }
        return bRet;
    }

    /**
     * Sends the request built from sName, nInputs and the parameter arrays, then parses the byte
     * reply into ResponseRecordArray. Any failure returns false with sLastErr set, including a
     * zero record count, which sets "No data found".
     */
    public boolean Get() {
        String sData, sRequest = "";

        // Range check before BuildRequest reads sParamName and sParamValue by index. For example,
        // nInputs 11 exceeds MAX_INPUTS 10 and is refused here.
        if (nInputs < 0 || nInputs > MAX_INPUTS) {
            sLastErr = "Invalid input count: " + nInputs;
            return false;
        }
        sRequest = BuildRequest();
        if (sRequest.length() <= 0) {
            sLastErr = "Parameters invalid or not defined";
            return false;
        }

        // Post the data
        sData = "xml=";
        // The "xml=" prefix is encoded together with the request. '=' is not in PostDataEncode's
        // list, so the form key survives, while the '/' in closing tags becomes "%2f".
        sData = sData + sRequest;
        String sUrl = sContentURL;
        sUrl = sUrl + "?get";
        sData = PostDataEncode(sData);
        sResponse = "";
        // Byte mode is required because ParseResponse works on pbResponse, and field values may
        // hold binary content.
        bGettingData = true;
        if (httpPost(sUrl, sData)) {
            // httpPost fills pbResponse only in byte mode, so this reads the array from the post
            // just made. A zero-length reply fails here before parsing.
            if (pbResponse.length <= 0) {
                sLastErr = "No response data returned";
                return false;
            }
            sXMLResponse = new String(pbResponse);
            return ParseResponse();
        } else {
            sLastErr = sError;
            return false;
        }
    }


    /**
     * Fetches one named page template for a device and stores the matching tags in the template
     * fields. The name is matched case-insensitively against frame, logon, banner, retrieve,
     * splash and results. Any other name still posts, but it stores nothing and returns true.
     */
    public boolean getTemplate(String sName, int nDevice) {
        String sUrl;

        //**** build the template request and post it to the server
        sUrl = new String(sContentURL);
        sUrl = sUrl + "?gettemplate";

        StringBuffer sDataBuffer = new StringBuffer("name=");
        sDataBuffer.append(sName);
        sDataBuffer.append("&device=");

        // Defaults for the results, splash and retrieve templates are written before the device
        // check and the post. They remain only when the method returns false. On success, each
        // field is overwritten by ExtractTag, which yields "" for a tag missing from the reply.
        if (sName.compareToIgnoreCase("results") == 0) {
            sResults_PagePrefix = "<html>\n<head><title>";
            sResults_PagePrefix2 = "</title></head>\n<body>\n";
            sResults_LayoutTablePrefix = "<table border=\"0\" bgcolor=\"#000000\" cellpadding=\"2\">\n";
            sResults_DataTablePrefix = "";
            sResults_HeaderRowPrefix = "<tr bgcolor=\"#0060C0\">\n";
            sResults_HeaderCellPrefix = "<th align=\"left\"><font face=\"verdana\" size=\"-1\" color=\"#FFFFFF\">";
            sResults_HeaderCellSuffix = "</th>\n";
            sResults_HeaderRowSuffix = "</tr>\n";
            sResults_LayoutRowPrefix = "";
            sResults_DataRowPrefix1 = "<tr bgcolor=\"#F8F8F8\">\n";
            sResults_DataRowPrefix2 = "<tr bgcolor=\"#DEDEDE\">\n";
            sResults_CellPrefix = "<td><font face=\"verdana\" size=\"-1\">";
            sResults_CellSuffix = "</td>";
            sResults_RowSuffix = "";
            sResults_TableSuffix = "";
            sResults_PageSuffix = "</body>\n</html>\n";

        } else if (sName.compareToIgnoreCase("splash") == 0) {
            StringBuffer sBuffer = new StringBuffer();
            sBuffer.append("<html>\n");
            sBuffer.append("<head>\n");
            sBuffer.append("<title>NQL ContentAnywhere</title>\n");
            sBuffer.append("</head>\n");
            sBuffer.append("<body bgcolor=\"#000000\" text=\"#FFFFFF\">\n");
            sBuffer.append("<p><font face=\"Tahoma\" size=\"5\"><b>NQL ContentAnywhere</b></font></p>\n");
            sBuffer.append("<p><font face=\"Verdana\">To retrieve content, double-click a content name in the outline.</font></p>\n");
            sBuffer.append("<p><img border=\"0\" src=\"ca.jpg\" width=\"332\" height=\"340\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;\n");
            sBuffer.append("<img border=\"0\" src=\"nqli.gif\" width=\"145\" height=\"94\"></p>\n");
            sBuffer.append("</body>\n");
            sBuffer.append("</html>\n");
            sSplash_SplashPage = sBuffer.toString();

        } else if (sName.compareToIgnoreCase("retrieve") == 0) {
            StringBuffer sBuffer = new StringBuffer();
            sBuffer.append("<html><body>\r\n");
            sBuffer.append("<p><center>\r\n");
            sBuffer.append("<font face=\"verdana\" size=\"4\" color=\"#0000FF\">Retrieving Content ... </font><br>\r\n");
            sBuffer.append("<img src=\"progress.gif\">\r\n");
            sBuffer.append("</body></html>\r\n");
            sRetrieve_RetrievePage = sBuffer.toString();
        }

        // Only an exact single device code is accepted. For example, DEVICE_DESKTOP|DEVICE_WEB
        // (0x21) or DEVICE_NONE returns false without posting.
        if (nDevice == (DEVICE_DESKTOP)) {
            sDataBuffer.append("desktop");
        } else if (nDevice == (DEVICE_POCKETPC)) {
            sDataBuffer.append("ppc");
        } else if (nDevice == (DEVICE_HANDHELDPC)) {
            sDataBuffer.append("hpc");
        } else if (nDevice == (DEVICE_PALM)) {
            sDataBuffer.append("palm");
        } else if (nDevice == (DEVICE_WAP)) {
            sDataBuffer.append("wap");
        } else if (nDevice == (DEVICE_WEB)) {
            sDataBuffer.append("web");
        } else {
            return false;
        }

        // Templates come back as text, so text mode is selected before posting.
        bGettingData = false;
        if (httpPost(sUrl, sDataBuffer.toString())) {
            // A reply that contains "<error>" anywhere is treated as a failure with the same
            // message as an empty reply.
            if (sResponse.length() <= 0
                    || sResponse.indexOf("<error>") != -1) {
                sLastErr = "No response data returned";
                return false;
            }
        } else {
            sLastErr = sError;
            return false;
        }


        // Each branch pulls one named tag from sResponse and writes the remainder back into
        // sResponse. A later tag is therefore searched in text that no longer contains the earlier
        // ones.
        if (sName.compareToIgnoreCase("frame") == 0) {
            sFrame_FramePage = ExtractTag(sResponse,
                    "FramePage", 0);
            sResponse = sParserCopy[0];
        } else if (sName.compareToIgnoreCase("logon") == 0) {
            sLogon_LogonPage = ExtractTag(sResponse,
                    "LogonPage", 0);
            sResponse = sParserCopy[0];
        } else if (sName.compareToIgnoreCase("banner") == 0) {
            sBanner_BannerPage = ExtractTag(sResponse,
                    "BannerPage", 0);
            sResponse = sParserCopy[0];
        } else if (sName.compareToIgnoreCase("retrieve") == 0) {
            sRetrieve_RetrievePage = ExtractTag(sResponse,
                    "RetrievePage", 0);
            sResponse = sParserCopy[0];
        } else if (sName.compareToIgnoreCase("splash") == 0) {
            sSplash_SplashPage = ExtractTag(sResponse,
                    "SplashPage", 0);
            sResponse = sParserCopy[0];
        } else if (sName.compareToIgnoreCase("results") == 0) {
            // The results template is read as a sequence of tags from the same reply, each
            // extraction shrinking sResponse. Every sResults_ field ends up holding its tag's
            // content, or "" when the tag is absent.
            sResults_PagePrefix = ExtractTag(sResponse,
                    "PagePrefix", 0);
            sResponse = sParserCopy[0];
            sResults_PagePrefix2 = ExtractTag(sResponse,
                    "PagePrefix2", 0);
            sResponse = sParserCopy[0];
            sResults_LayoutTablePrefix = ExtractTag(sResponse,
                    "LayoutTablePrefix", 0);
            sResponse = sParserCopy[0];
            sResults_DataTablePrefix = ExtractTag(sResponse,
                    "DataTablePrefix", 0);
            sResponse = sParserCopy[0];
            sResults_HeaderRowPrefix = ExtractTag(sResponse,
                    "HeaderRowPrefix", 0);
            sResponse = sParserCopy[0];
            sResults_HeaderCellPrefix = ExtractTag(sResponse,
                    "HeaderCellPrefix", 0);
            sResponse = sParserCopy[0];
            sResults_HeaderCellSuffix = ExtractTag(sResponse,
                    "HeaderCellSuffix", 0);
            sResponse = sParserCopy[0];
            sResults_HeaderRowSuffix = ExtractTag(sResponse,
                    "HeaderRowSuffix", 0);
            sResponse = sParserCopy[0];
            sResults_LayoutRowPrefix = ExtractTag(sResponse,
                    "LayoutRowPrefix", 0);
            sResponse = sParserCopy[0];
            sResults_DataRowPrefix1 = ExtractTag(sResponse,
                    "DataRowPrefix1", 0);
            sResponse = sParserCopy[0];
            sResults_DataRowPrefix2 = ExtractTag(sResponse,
                    "DataRowPrefix2", 0);
            sResponse = sParserCopy[0];
            sResults_CellPrefix = ExtractTag(sResponse,
                    "CellPrefix", 0);
            sResponse = sParserCopy[0];
            sResults_CellSuffix = ExtractTag(sResponse,
                    "CellSuffix", 0);
            sResponse = sParserCopy[0];
            sResults_RowSuffix = ExtractTag(sResponse,
                    "RowSuffix", 0);
            sResponse = sParserCopy[0];
            sResults_TableSuffix = ExtractTag(sResponse,
                    "TableSuffix", 0);
            sResponse = sParserCopy[0];
            sResults_PageSuffix = ExtractTag(sResponse,
                    "PageSuffix", 0);
            sResponse = sParserCopy[0];
        }

        return true;
    }

    /**
     * Same request building, encoding and byte-mode post as Get, sent to "?getdirect". The reply
     * is parsed into ResponseRecordArray, and sXMLResponse is not updated.
     */
    public boolean GetDirect() {
        String sData, sRequest = "";
        if (nInputs < 0 || nInputs > MAX_INPUTS) {
            sLastErr = "Invalid input count: " + nInputs;
            return false;
        }
        sRequest = BuildRequest();
        if (sRequest.length() <= 0) {
            sLastErr = "Parameters invalid or not defined";
            return false;
        }

        // Post the data
        sData = "xml=";
        sData = sData + sRequest;
        String sUrl = sContentURL;
        sUrl = sUrl + "?getdirect";
        sData = PostDataEncode(sData);
        sResponse = "";
        bGettingData = true;
        if (httpPost(sUrl, sData)) {
            if (pbResponse.length <= 0) {
                sLastErr = "No response data returned";
                return false;
            }
            return ParseResponse();
        } else {
            sLastErr = sError;
            return false;
        }
    }

    /**
     * Looks up one content entry by name and parses the text reply into the caller's pEntry
     * through ParseLookup. pEntry must be non-null, because ParseLookup assigns its fields
     * directly.
     */
    public boolean Lookup(String sName, ContentEntry pEntry) {
        String sData;
        boolean bRet = true;
        String sUrl = sContentURL;
        sUrl = sUrl + "?lookup";
        // The body is a bare tag with no form key, encoded as a whole. For a name "abc", the post
        // body is "<name>abc<%2fname>".
        sData = "<name>";
        sData = sData + sName;
        sData = sData + "</name>";
        sData = PostDataEncode(sData);
        sResponse = "";
        bGettingData = false;
        if (httpPost(sUrl, sData)) {
            if (sResponse.length() <= 0) {
                sLastErr = "No response data returned";
                return false;
            }
            return ParseLookup(sResponse, pEntry);
        } else {
            sLastErr = sError;
            return false;
        }
    }

    /**
     * Builds the request document from sName and the first nInputs parameter pairs. For sName "W",
     * nInputs 1, name "q" and value "x", it yields
     * <request><name>W</name><params><count>1</count><name>q</name><value>x</value></params></request>.
     * An empty sName returns "", and so does any empty or null parameter, which callers report as
     * invalid parameters.
     */
    private String BuildRequest() {
        String sValue;
        String sParam;

        if (sName.length() <= 0) {
            return "";
        }

        // create the standard data structure that content currently accepts as an xml request
        StringBuffer sRequest = new StringBuffer();

        sValue = "";
        sParam = "";
        int i;

        sRequest.append("<request><name>");
        sRequest.append(sName);
        sRequest.append("</name><params><count>");
        sRequest.append(nInputs);
        sRequest.append("</count>");
        // A null slot in sParamName or sParamValue throws a NullPointerException on length(). The
        // catch below turns that into the same "" result as an empty value.
        try {
            for (i = 0; i < nInputs; i++) {
                sValue = sParamValue[i];
                if (sValue.length() <= 0) {
                    return "";
                }
                sParam = sParamName[i];
                if (sParam.length() <= 0) {
                    return "";
                }
                sRequest.append("<name>");
                sRequest.append(sParam);
                sRequest.append("</name>");
                sRequest.append("<value>");
                sRequest.append(sValue);
                sRequest.append("</value>");
            }
        } catch (Exception e) {
            return "";
        }

        sRequest.append("</params>");
        sRequest.append("</request>");

        return sRequest.toString();
    }

    /**
     * Public entry point that sets the reply mode explicitly before posting. With bResultIsBinary
     * true, the reply is left in pbResponse; with it false, the reply is left in sResponse.
     */
    public boolean httpPost(String sUrl, String sData, boolean bResultIsBinary) {
       	bGettingData = bResultIsBinary;
		boolean bReturnVal = httpPost(sUrl, sData);
		return bReturnVal;
    }
    /**
     * Performs one form POST to sUrl with sData as the body and reads the whole reply. It returns
     * false with sError set when the URL is malformed or any I/O step throws, and callers copy
     * sError into sLastErr.
     */
    private boolean httpPost(String sUrl, String sData) {
        InputStream webdata = null;
        int nStreamReadLen = 1024;
        byte[] buffer = new byte[nStreamReadLen];
        String sPost = sData;

        URL url = null;
        try {
            // With an empty content server the URL is just a query such as "?get", which has no
            // protocol and ends here.
            url = new URL(sUrl);
        } catch (MalformedURLException mfe) {
            sError = "Invalid content url: " + mfe.getMessage();
            return false;
        }

        HttpURLConnection urlcon = null;
        try {
            urlcon = (HttpURLConnection) url.openConnection();
            urlcon.setDoInput(true);
            urlcon.setDoOutput(true);
            urlcon.setRequestMethod("POST");
            urlcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Adds the accept and user-agent headers, plus Basic authorization headers when
            // credentials are set. This must happen before getOutputStream, because request
            // properties cannot be changed once the connection is open.
            SetStandardHeader(urlcon);

            // Closing the stream completes the request body before getInputStream sends the
            // request and waits for the reply.
            PrintStream outStream = new PrintStream(urlcon.getOutputStream());
            outStream.print(sPost);
            outStream.close();

            //**** get the response
            webdata = urlcon.getInputStream();

            String sWebData;
            int nVal;
            // A fresh byte buffer per byte-mode call keeps an earlier reply from being appended
            // to. In text mode the old bStreamResponse and pbResponse are left untouched.
            if (bGettingData) {
                bStreamResponse = new ByteArrayOutputStream();
            }

            // Cleared only after the connection has answered. A failure before this point leaves
            // the previous text reply in sResponse.
            sResponse = "";

            // Reads in chunks of up to 1024 bytes until read returns -1 at end of stream. Text
            // mode decodes each chunk on its own with the platform default charset and appends it.
            while ((nVal = webdata.read(buffer, 0, nStreamReadLen)) > 0) {
                if (bGettingData) {
                    bStreamResponse.write(buffer, 0, nVal);
                } else {
                    sWebData =  new String(buffer, 0, nVal);
                    sResponse +=  sWebData;
                }
            }

            webdata.close();
            webdata = null;
            url = null;
            urlcon = null;

            if (bGettingData) {
                pbResponse = bStreamResponse.toByteArray();
            }

        } catch (IOException e) {
            // Any I/O failure, including an HTTP error status reported by getInputStream, ends up
            // here with the same generic message. The stream and connection are then released.
            sError = "Unable to post data to content server";
            if (webdata != null) {
                try {
                    webdata.close();
                } catch (IOException ce) {
                }
            }
            if (urlcon != null) {
                urlcon.disconnect();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the text between the first "<sTag>" and the first "</sTag>" in sXML. The input with
     * that whole element removed is stored in sParserCopy[nCopyIndex], so the next call for the
     * same tag finds the next element. The match is case-sensitive and does not handle nested
     * elements of the same name.
     */
    private String ExtractTag(String sXML, String sTag, int nCopyIndex) {
        String sValue;

        // This function extracts the data contained in the input XML file
        // by the tags provided
        int nPosStart = sXML.indexOf("<" + sTag + ">");
        int nPosEnd = sXML.indexOf("</" + sTag + ">");
        int nLenStart = sTag.length() + 2;
        int nLenEnd = sTag.length() + 3;
        // If either tag is missing or out of order, the input is stored unchanged as the
        // remainder, and "" is returned. Callers cannot tell an absent tag from an empty one.
        if (nPosStart == -1 || nPosEnd == -1 || nPosStart > nPosEnd) {
            sParserCopy[nCopyIndex] = sXML;
            return "";
        }
        // nLenStart skips "<" + tag + ">". For sXML "<a>1</a><b>2</b>" and tag "a", the start is
        // 0, the end is 4, and the value is substring(3, 4) = "1".
        sValue = sXML.substring(nPosStart + nLenStart, nPosEnd);
        // Continuing that example, nLenEnd is 4 for "</a>", so the remainder is "" + substring(8)
        // = "<b>2</b>".
        sXML = sXML.substring(0, nPosStart) + sXML.substring(nPosEnd + nLenEnd);

        // The remaining text (with the tag removed) is left in sParserCopy at the
        // given index for the caller to pick up
        sParserCopy[nCopyIndex] = sXML;
        return sValue;
    }

    /**
     * Parses sTaxonomy into ContentEntryArray. It reads the <entries> count and then that many
     * <entry> elements in order, each with name, category, inputs, outputs, script, favorite and
     * lifetime. Depth slots 0 to 3 of sParserCopy keep each level's remainder separate. A missing
     * or non-numeric count, or fewer entries than counted, returns false. A non-numeric inner
     * count or type throws NumberFormatException out of this method.
     */
    private boolean ParseTax() {
        ContentEntryArray.removeAllElements();
        String sEntry, sInputs, sOutputs, sField;

        // Parse the XML taxonomy returned and load the ContentEntry objects into an array
        String sXML = sTaxonomy;
        String sValue = ExtractTag(sXML, "entries", 0);
        sXML = sParserCopy[0];

        if (sValue.length() <= 0) {
            sLastErr = "Invalid taxonomy structure. Entry count not found";
            return false;
        }
        try {
            nEntries = Integer.parseInt(sValue);
        } catch (NumberFormatException e) {
            sLastErr = "Invalid taxonomy structure. Unable to determine record count";
            return false;
        }
        int e = 0;
        // Each pass removes one <entry> from sXML, so the loop walks the entries in document
        // order. A fresh ContentEntry is created each time, so the array does not hold repeated
        // references to one object.
        while (e < nEntries) {
            content = new ContentEntry();
            sEntry = ExtractTag(sXML, "entry", 0);
            sXML = sParserCopy[0];
            if (sEntry.length() <= 0) {
                sLastErr = "Invalid taxonomy structure. Entry count: " + nEntries + " Entry structures found: " + e;
                return false;
            }

            // Slot 1 carries the shrinking entry text, so name, category, inputs and outputs are
            // taken in turn from what is left.
            content.sName = ExtractTag(sEntry, "name", 1);
            sEntry = sParserCopy[1];
            content.sCategory = ExtractTag(sEntry, "category", 1);
            sEntry = sParserCopy[1];

            // GET THE INPUTS
            sInputs = ExtractTag(sEntry, "inputs", 1);
            sEntry = sParserCopy[1];
            // The count and each param are read from the inputs block at depth 2. Each param's
            // name and desc are read at depth 3, and the i-th <param> fills index i.
            sValue = ExtractTag(sInputs, "count", 2);
            sInputs = sParserCopy[2];
            content.nInputs = Integer.parseInt(sValue);
            for (int i = 0; i < content.nInputs; i++) {
                sField = ExtractTag(sInputs, "param", 2);
                sInputs = sParserCopy[2];
                content.sParamName[i] = ExtractTag(sField, "name", 3);
                sField = sParserCopy[3];
                content.sParamDesc[i] = ExtractTag(sField, "desc", 3);
                sField = sParserCopy[3];
            }

            // PROCESS THE OUTPUTS
            sOutputs = ExtractTag(sEntry, "outputs", 1);
            sEntry = sParserCopy[1];
            sValue = ExtractTag(sOutputs, "count", 2);
            sOutputs = sParserCopy[2];
            content.nOutputs = Integer.parseInt(sValue);

            // determine if list is a string value or numerical value
            sValue = ExtractTag(sOutputs, "list", 2);
            // <list> may be "true" or "false" in any case, or a number where anything above zero
            // means true. For example, "2" gives true and "0" gives false. Any other text throws
            // NumberFormatException.
            if (sValue.compareToIgnoreCase("true") == 0) {
                content.bList = true;
            } else if (sValue.compareToIgnoreCase("false") == 0) {
                content.bList = false;
            } else {
                int nList = Integer.parseInt(sValue);
                if (nList > 0) {
                    content.bList = true;
                } else {
                    content.bList = false;
                }
            }
            sOutputs = sParserCopy[2];
            // The i-th <field> in the outputs block fills index i of the name, MIME and type
            // arrays. Type must be an integer string.
            for (int o = 0; o < content.nOutputs; o++) {
                sField = ExtractTag(sOutputs, "field", 2);
                sOutputs = sParserCopy[2];
                content.sFieldName[o] = ExtractTag(sField, "name", 3);
                sField = sParserCopy[3];
                content.sFieldMIME[o] = ExtractTag(sField, "mime", 3);
                sField = sParserCopy[3];
                sValue = ExtractTag(sField, "type", 3);
                content.nFieldType[o] = Integer.parseInt(sValue);
                sField = sParserCopy[3];
            }
            content.sScript = ExtractTag(sEntry, "script", 1);
            sEntry = sParserCopy[1];


            content.sFavoriteQuery = ExtractTag(sEntry, "favorite", 0);

            // lifetime of the content
            sValue = ExtractTag(sEntry, "lifetime", 1);
            content.sLifetime = sValue;
            sEntry = sParserCopy[1];

            // The entry is added only after all its parts are parsed. An exception partway through
            // leaves it out, and it also leaves out every entry that follows.
            ContentEntryArray.add(content);
            e++;
        }
        return true;
    }

    /**
     * Byte-level counterpart of ExtractTag for binary replies. It returns the bytes between the
     * first "<sTag>" and the next "</sTag>", and stores the bytes outside that element in
     * pbExtractedBalance. It returns null when either tag is missing. Tags are compared
     * case-insensitively, one byte per char.
     */
    private byte[] ExtractTagBinary(byte[] bFrom, String sTag) {
        String sTagStart = new String("<" + sTag + ">");
        String sTagEnd = new String("</" + sTag + ">");
        String sByte = new String();
        StringBuffer sBufferTag = new StringBuffer();
        int nPosStart = -1;
        int nPosEnd = -1;

        boolean bCont = true;
        boolean bInTag = false;
        boolean bEndTag = false;
        boolean bBeginValue = false;
        int nIndex = 0;
        int nLen = bFrom.length;


        byte c;
        // First pass: each '<' starts a new candidate tag, and each '>' closes it for comparison
        // with the start tag. nPosStart becomes the index just after the matching '>'.
        while (bCont && nIndex < nLen) {
            c = bFrom[nIndex];
            nIndex++;
            if ((char) c == '<') {
                sBufferTag = new StringBuffer();
                bInTag = true;
            }
            if (((char) c == '>') && (bInTag)) {
                sBufferTag.append((char) c);
                if (sBufferTag.toString().equalsIgnoreCase(sTagStart)) {
                    bCont = false;
                    bInTag = false;
                    nPosStart = nIndex;
                }
            }
            if (bInTag) {
                sBufferTag.append((char) c);
            }
        }

        if (nPosStart == -1) {
            return null;
        }

        char clast = '.';
        bInTag = false;
        bCont = true;
        // Second pass, starting after the start tag: looks for the end tag and records nPosEnd as
        // the index of its '<'. For "<r>0</r>" and tag "r", nPosStart is 3 and nPosEnd is 8 - 4 =
        // 4, so the value is the single byte "0".
        while (bCont && nIndex < nLen) {
            c = bFrom[nIndex];
            nIndex++;
            if ((char) c == '<') {
                sBufferTag = new StringBuffer();
                bInTag = true;
            }
            if (((char) c == '>') && (bInTag)) {
                sBufferTag.append((char) c);
                if (sBufferTag.toString().equalsIgnoreCase(sTagEnd)) {
                    bCont = false;
                    nPosEnd = nIndex - sBufferTag.length();
                }
                bInTag = false;
            }
            if (bInTag) {
                sBufferTag.append((char) c);
            }
        }

        // With no end tag found, nPosEnd stays -1, which is below any found start, so null is
        // returned and pbExtractedBalance keeps its previous value.
        if (nPosEnd < nPosStart) {
            return null;
        }


        nIndex = 0;
        ByteArrayOutputStream bReturnOutputStream = new ByteArrayOutputStream();

        for (int i = nPosStart; i < nPosEnd; i++) {
            bReturnOutputStream.write(bFrom[i]);
        }

        ByteArrayOutputStream bStreamFrom = new ByteArrayOutputStream();

        // The balance skips the start tag by measuring back sTagStart.length() from nPosStart, and
        // skips the end tag forward from nPosEnd. For "<r>0</r><n>x</n>" with tag "r", the balance
        // is "<n>x</n>".
        for (int s = 0; s < nPosStart - sTagStart.length(); s++) {
            bStreamFrom.write(bFrom[s]);
        }
        for (int e = nPosEnd + sTagEnd.length(); e < nLen; e++) {
            bStreamFrom.write(bFrom[e]);
        }

        pbExtractedBalance = bStreamFrom.toByteArray();

        return bReturnOutputStream.toByteArray();
    }

    /**
     * Parses pbResponse into ResponseRecordArray. It checks <result>, reads <name> into
     * sResponseName, takes the <data> block and its <records> count, and then reads that many
     * <record> elements with their counted <field> entries. Returns false with sLastErr set on a
     * bad result, a missing part or a zero count.
     */
    private boolean ParseResponse() {
        //**** Empty out the response array
        ResponseRecordArray.removeAllElements();

        String sValue, sData;
        int nPos;

        // Parse the XML response returned
        byte[] pbValue;
        byte[] pbData;
        // result, name and data are each searched in this whole reply, not in a remainder, so each
        // takes the first occurrence anywhere in the bytes.
        byte[] pbResponseCopy = pbResponse;

        //**** Get the result
        pbValue = ExtractTagBinary(pbResponseCopy, "result");

        if (pbValue == null || pbValue.length <= 0) {
            sLastErr = "Invalid response structure ... result param not found";
            return false;
        }
        sValue = new String(pbValue);

        // "0" means success. Otherwise a "count:message" form is reported. For example,
        // "2:timeout" sets sLastErr to "2 errors occurred while retrieving content." followed by
        // "Error message: timeout". A text without ':' gives a generic failure, and a non-numeric
        // count throws NumberFormatException.
        if (sValue.equals("0") == false) {
            nPos = sValue.indexOf(':');
            if (nPos != -1) {
                int nErrs = Integer.parseInt(sValue.substring(0, nPos));
                sValue = sValue.substring(nPos + 1);
                if (sValue.length() > 0) {
                    sLastErr = nErrs + " errors occurred while retrieving content.\r\nError message: " + sValue;
                } else {
                    sLastErr = nErrs + " errors occurred while retrieving content.";
                }
            } else {
                sLastErr = "Content retrieval failed";
            }
            return false;
        }

        //**** Get the response name, which returns in a <name></name> parameter
        pbValue = ExtractTagBinary(pbResponseCopy, "name");
        sResponseName = (pbValue == null) ? "" : new String(pbValue);
        if (sResponseName.length() <= 0) {
            sLastErr = "Invalid response structure ... entry name not found";
            return false;
        }

        //**** Get the data, which returns in a <data></data> parameter
        pbData = ExtractTagBinary(pbResponseCopy, "data");

        if (pbData == null) {
            sLastErr = "Invalid response structure ... data not found";
            return false;
        }

        //**** Get the record count, which returns in a <records></records> parameter
        pbValue = ExtractTagBinary(pbData, "records");

        if (pbValue == null) {
            sLastErr = "Invalid response structure ... record count not found";
            return false;
        }

        // The balance from the <records> extraction is the data block without its count element,
        // so the record loop below searches only the remaining records.
        pbData = pbExtractedBalance;
        sValue = new String(pbValue);
        nRecords = Integer.parseInt(sValue);

        // A count of zero is reported as failure with "No data found", even though the reply was
        // well formed.
        if (nRecords == 0) {
            sLastErr = "No data found";
            return false;
        }

        // Parse the XML response returned and load the ResponseRecord objects into an array
        int e = 0;
        int nActualRecords = 0;
        boolean bCont = true;
        // Each pass removes one <record> from pbData through pbExtractedBalance. A fresh
        // ResponseRecord per pass keeps the array entries distinct.
        while (e < nRecords) {
            // The record
            record = new ResponseRecord();

            // Get a single response
            byte[] pbRecord = ExtractTagBinary(pbData, "record");
            pbData = pbExtractedBalance;

            // If the records run out early after at least one was read, the loop ends and nRecords
            // is lowered to the count actually parsed. For example, count 3 with 2 records ends
            // with nRecords 2. No records at all is an error.
            if (pbRecord == null || pbRecord.length <= 0) {
                // Fewer records than the announced count
                if (e > 0) {
                    // We have at least one record set so process it
                    e = nRecords;
                    nRecords = nActualRecords;
                    bCont = false;
                } else {
                    sLastErr = "Invalid response structure. Record count: " + nRecords + " ... Record structures found: " + e;
                    return false;
                }
            }

            if (bCont) {
                //**** Get the fields - PROCESS THE RETURN FIELDS
                byte[] pbField;
                // Within a record, <fields> gives the field count, and each <field> is taken in
                // turn from the record's remainder. From each field, name, type, mime and value
                // are then peeled off in that order.
                byte[] pbRecordCopy = pbRecord;
                pbValue = ExtractTagBinary(pbRecordCopy, "fields");
                pbRecordCopy = pbExtractedBalance;

                // Get the field count which returns in a <fields> param
                sValue = new String(pbValue);
                record.nFields = Integer.parseInt(sValue);

                for (int i = 0; i < record.nFields; i++) {
                    //**** Get the name, type, mime type and Value
                    pbField = ExtractTagBinary(pbRecordCopy, "field");
                    pbRecordCopy = pbExtractedBalance;

                    pbValue = ExtractTagBinary(pbField, "name");
                    pbField = pbExtractedBalance;
                    record.sFieldName[i] = new String(pbValue);

                    pbValue = ExtractTagBinary(pbField, "type");
                    pbField = pbExtractedBalance;
                    sValue = new String(pbValue);
                    // remove leading and trailing white space
                    sValue = sValue.trim();
                    record.nFieldType[i] = Integer.parseInt(sValue);

                    pbValue = ExtractTagBinary(pbField, "mime");
                    pbField = pbExtractedBalance;
                    sValue = new String(pbValue);
                    // remove leading and trailing white space
                    sValue = sValue.trim();
                    record.sFieldMIME[i] = sValue;

                    // Get the raw bytes between the value tags
                    pbValue = ExtractTagBinary(pbField, "value");
                    pbField = pbExtractedBalance;

                    // determine if string or binary value
                    if (IsValueBinary(record.sFieldMIME[i], record.nFieldType[i])) {
                        // Binary values have every "NULL" byte run turned back into a zero byte.
                        // Text values are kept as the raw bytes found between the value tags.
                        record.pbFieldValue[i] = ReplaceNULLStrings(pbValue);
                    } else {
                        record.pbFieldValue[i] = pbValue;
                    }

                }
                nActualRecords++;
                ResponseRecordArray.add(record);
            }
            e++;


        }
        return true;
    }

    /**
     * Returns a copy of pbValue in which each four-byte run "NULL" becomes a single zero byte, and
     * all other bytes are copied unchanged. A first pass counts the output length, and a second
     * pass fills an array of exactly that size. For example, the 6 bytes "aNULLb" become the 3
     * bytes 'a', 0, 'b'. A partial "NUL" at the end is copied as is.
     */
    private byte[] ReplaceNULLStrings(byte[] pbValue) {
        int nByteCnt = 0;

        byte[] pBuffer;
        byte[] pData = pbValue;
        int nSize = pData.length;
        try {
            for (int n = 0; n < nSize; n++) {
                // check current position for "N"
                if (pData[n] == (byte) 78) {
                    // check next position for "U"
                    if (n < nSize - 1 && pData[n + 1] == (byte) 85) {
                        // check next position for "L"
                        if (n < nSize - 2 && pData[n + 2] == (byte) 76) {
                            // check next position for "L"
                            if (n < nSize - 3 && pData[n + 3] == (byte) 76) {
                                // A full match counts as one output byte. The n += 3, together
                                // with the loop's n++, resumes just after the fourth byte.
                                nByteCnt++;

                                // jump to end of string
                                n += 3;
                            } else {
                                nByteCnt++;
                            }
                        } else {
                            nByteCnt++;
                        }
                    } else {
                        nByteCnt++;
                    }
                } else {
                    nByteCnt++;
                }
            }
        } catch (Exception e) {
            return null;
        }

        pBuffer = new byte[nByteCnt];

        try {
            int nCounter = 0;
            for (int n = 0; n < nSize; n++) {
                if (pData[n] == (byte) 78) {
                    if (n < nSize - 1 && pData[n + 1] == (byte) 85) {
                        if (n < nSize - 2 && pData[n + 2] == (byte) 76) {
                            if (n < nSize - 3 && pData[n + 3] == (byte) 76) {
                                // Must follow the same branch rules as the counting pass, or
                                // nCounter would run past pBuffer.
                                pBuffer[nCounter++] = (byte) 0;

                                // jump to end of string
                                n += 3;
                            } else {
                                pBuffer[nCounter++] = pData[n];
                            }
                        } else {
                            pBuffer[nCounter++] = pData[n];
                        }
                    } else {
                        pBuffer[nCounter++] = pData[n];
                    }
                } else {
                    pBuffer[nCounter++] = pData[n];
                }
            }
            return pBuffer;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decides whether a field value is treated as binary. Known text types and application/pdf
     * give false, and the listed image, audio and video types give true, all compared
     * case-insensitively. Any other MIME falls back to the field type, where 3 to 6 mean binary.
     * For example, MIME "application/octet-stream" with type 4 gives true, and with type 1 gives
     * false.
     */
    private boolean IsValueBinary(String sMime, int nDefaultType) {
        boolean bRet = false;

        boolean bDetermined = false;

        // text
        if (sMime.compareToIgnoreCase("text/plain") == 0) {
            bDetermined = true;
        } else if (sMime.compareToIgnoreCase("text/html") == 0) {
            bDetermined = true;
        } else if (sMime.compareToIgnoreCase("text/xml") == 0) {
            bDetermined = true;
        }
        // bmp, gif, jpg
        else if (sMime.compareToIgnoreCase("image/bmp") == 0) {
            bRet = true;
            bDetermined = true;
        } else if (sMime.compareToIgnoreCase("image/jpeg") == 0) {
            bRet = true;
            bDetermined = true;
        } else if (sMime.compareToIgnoreCase("image/jpg") == 0) {
            bRet = true;
            bDetermined = true;
        } else if (sMime.compareToIgnoreCase("image/gif") == 0) {
            bRet = true;
            bDetermined = true;
        }
        // wav, mid
        else if (sMime.compareToIgnoreCase("audio/x-wav") == 0) {
            bRet = true;
            bDetermined = true;
        } else if (sMime.compareToIgnoreCase("audio/wav") == 0) {
            bRet = true;
            bDetermined = true;
        } else if (sMime.compareToIgnoreCase("audio/midi") == 0) {
            bRet = true;
            bDetermined = true;
        } else if (sMime.compareToIgnoreCase("audio/mid") == 0) {
            bRet = true;
            bDetermined = true;
        }
        // quicktime, mpeg, avi
        else if (sMime.compareToIgnoreCase("video/quicktime") == 0) {
            bRet = true;
            bDetermined = true;
        } else if (sMime.compareToIgnoreCase("video/mpeg") == 0) {
            bRet = true;
            bDetermined = true;
        } else if (sMime.compareToIgnoreCase("video/avi") == 0) {
            bRet = true;
            bDetermined = true;
        }
        // pdf
        else if (sMime.compareToIgnoreCase("application/pdf") == 0) {
            bDetermined = true;
        }

        // fall back on the field type
        if (!bDetermined) {
            switch (nDefaultType) {
                case 0:
                    break;
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    bRet = true;
                    break;
                case 4:
                    bRet = true;
                    break;
                case 5:
                    bRet = true;
                    break;
                case 6:
                    bRet = true;
                    break;
            }
        }

        return bRet;
    }

    /**
     * Parses a lookup reply into pEntry. The result check works as in ParseResponse, and the entry
     * layout is read as in ParseTax, except that no favorite is read. The local sResponse shadows
     * the field, so the stored raw reply is left intact. Non-numeric counts, list values or types
     * throw NumberFormatException.
     */
    private boolean ParseLookup(String sEntryXML, ContentEntry pEntry) {
        String sEntry, sValue, sInputs, sOutputs, sField;
        int nPos;

        String sResponse = sEntryXML;

        // Parse the XML lookup response and load it into the given ContentEntry
        sValue = ExtractTag(sResponse, "result", 0);
        sResponse = sParserCopy[0];
        if (sValue.length() <= 0) {
            sLastErr = "Invalid response structure ... result param not found";
            return false;
        }

        // Same result-code rule as ParseResponse: "0" is success, and "n:message" reports n errors
        // with the message.
        if (!sValue.equals("0")) {
            nPos = sValue.indexOf(':');
            if (nPos != -1) {
                int nErrs = Integer.parseInt(sValue.substring(0, nPos));
                sValue = sValue.substring(nPos + 1);
                if (sValue.length() > 0) {
                    sLastErr = nErrs + " errors occurred while retrieving content.\r\nError message: " + sValue;
                } else {
                    sLastErr = nErrs + " errors occurred while retrieving content.";
                }
            } else {
                sLastErr = "Content retrieval failed";
            }
            return false;
        }

        sEntry = ExtractTag(sResponse, "entry", 0);
        sResponse = sParserCopy[0];
        if (sEntry.length() <= 0) {
            sLastErr = "Invalid response structure ... entry not found";
            return false;
        }

        // Entry fields are peeled off in order using depth slots 1 to 3 of sParserCopy, so the
        // outer reply remainder in slot 0 stays intact.
        pEntry.sName = ExtractTag(sEntry, "name", 1);
        sEntry = sParserCopy[1];
        pEntry.sCategory = ExtractTag(sEntry, "category", 1);
        sEntry = sParserCopy[1];

        // GET THE INPUTS
        sInputs = ExtractTag(sEntry, "inputs", 1);
        sEntry = sParserCopy[1];
        sValue = ExtractTag(sInputs, "count", 2);
        sInputs = sParserCopy[2];
        pEntry.nInputs = Integer.parseInt(sValue);
        for (int i = 0; i < pEntry.nInputs; i++) {
            sField = ExtractTag(sInputs, "param", 2);
            sInputs = sParserCopy[2];
            pEntry.sParamName[i] = ExtractTag(sField, "name", 3);
            sField = sParserCopy[3];
            pEntry.sParamDesc[i] = ExtractTag(sField, "desc", 3);
            sField = sParserCopy[3];
        }

        // PROCESS THE OUTPUTS
        sOutputs = ExtractTag(sEntry, "outputs", 1);
        sEntry = sParserCopy[1];
        sValue = ExtractTag(sOutputs, "count", 2);
        sOutputs = sParserCopy[2];
        pEntry.nOutputs = Integer.parseInt(sValue);
        // determine if list is a string value or numerical value
        sValue = ExtractTag(sOutputs, "list", 2);
        // As in ParseTax, <list> accepts "true" or "false" in any case, or a number greater than
        // zero for true.
        if (sValue.compareToIgnoreCase("true") == 0) {
            pEntry.bList = true;
        } else if (sValue.compareToIgnoreCase("false") == 0) {
            pEntry.bList = false;
        } else {
            int nList = Integer.parseInt(sValue);
            if (nList > 0) {
                pEntry.bList = true;
            } else {
                pEntry.bList = false;
            }
        }
        sOutputs = sParserCopy[2];
        for (int o = 0; o < pEntry.nOutputs; o++) {
            sField = ExtractTag(sOutputs, "field", 2);
            sOutputs = sParserCopy[2];
            pEntry.sFieldName[o] = ExtractTag(sField, "name", 3);
            sField = sParserCopy[3];
            pEntry.sFieldMIME[o] = ExtractTag(sField, "mime", 3);
            sField = sParserCopy[3];
            sValue = ExtractTag(sField, "type", 3);
            sField = sParserCopy[3];
            pEntry.nFieldType[o] = Integer.parseInt(sValue);
        }
        pEntry.sScript = ExtractTag(sEntry, "script", 1);
        sEntry = sParserCopy[1];

        // lifetime of the content
        sValue = ExtractTag(sEntry, "lifetime", 1);
        sEntry = sParserCopy[1];
        pEntry.sLifetime = sValue;

        return true;
    }

    /**
     * Adds the headers sent with every post. The user-agent comes from sUserAgent, which starts as
     * "Mozilla". Authorization headers use the Basic scheme, with "user:password" Base64-encoded
     * by EncodeTextBase64.
     */
    private void SetStandardHeader(HttpURLConnection urlcon) {
        //**** set the standard items
        urlcon.setRequestProperty("accept", "*/*");
        urlcon.setRequestProperty("user-agent", sUserAgent);
        // The proxy header is sent only when the method is exactly the lowercase "basic" and a
        // proxy username is set. An empty password still produces "user:".
        if (sProxyLogonMethod.equals("basic") && !sProxyLogonUsername.equals("")) {
            String sEncoded = new StringBuffer(sProxyLogonUsername).append(":").append(sProxyLogonPassword).toString();
            sEncoded = EncodeTextBase64(sEncoded);
            urlcon.setRequestProperty("proxy-authorization", new StringBuffer("Basic ").append(sEncoded).toString());
        }
        // Server credentials are sent whenever a username is set, regardless of the proxy
        // settings.
        if (!sLogonUsername.equals("")) {
            String sEncoded = new StringBuffer(sLogonUsername).append(":").append(sLogonPassword).toString();
            sEncoded = EncodeTextBase64(sEncoded);
            urlcon.setRequestProperty("Authorization", new StringBuffer("Basic ").append(sEncoded).toString());
        }
    }

    /**
     * Base64-encodes sText three characters at a time, using the low byte of each char and the
     * standard alphabet in cTable with '=' at index 64 for padding. For "ab", the bytes 0x61 and
     * 0x62 give indices 24, 22, 8 and 64, producing "YWI=".
     */
    private String EncodeTextBase64(String sText) {
        int nPos;
        String sASCII;
        char cChar[];
        int anASCII[];
        int nChars, nASCII1, nASCII2, nASCII3, nIndex1, nIndex2, nIndex3, nIndex4;
        StringBuffer sBase64Buffer;
        char cTable[];
        // Working copy of the input characters. The two slots past the end are zeroed when a final
        // group is short, so the bit arithmetic can read three values.
        cChar = new char[255];
        anASCII = new int[3];
        sBase64Buffer = new StringBuffer();
        cTable = new char[65];
        sASCII = new String("\b\b\b\b\b\b\b\b\b\t\n\b\f\r\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~");
        cTable[0] = 'A';
        cTable[1] = 'B';
        cTable[2] = 'C';
        cTable[3] = 'D';
        cTable[4] = 'E';
        cTable[5] = 'F';
        cTable[6] = 'G';
        cTable[7] = 'H';
        cTable[8] = 'I';
        cTable[9] = 'J';
        cTable[10] = 'K';
        cTable[11] = 'L';
        cTable[12] = 'M';
        cTable[13] = 'N';
        cTable[14] = 'O';
        cTable[15] = 'P';
        cTable[16] = 'Q';
        cTable[17] = 'R';
        cTable[18] = 'S';
        cTable[19] = 'T';
        cTable[20] = 'U';
        cTable[21] = 'V';
        cTable[22] = 'W';
        cTable[23] = 'X';
        cTable[24] = 'Y';
        cTable[25] = 'Z';
        cTable[26] = 'a';
        cTable[27] = 'b';
        cTable[28] = 'c';
        cTable[29] = 'd';
        cTable[30] = 'e';
        cTable[31] = 'f';
        cTable[32] = 'g';
        cTable[33] = 'h';
        cTable[34] = 'i';
        cTable[35] = 'j';
        cTable[36] = 'k';
        cTable[37] = 'l';
        cTable[38] = 'm';
        cTable[39] = 'n';
        cTable[40] = 'o';
        cTable[41] = 'p';
        cTable[42] = 'q';
        cTable[43] = 'r';
        cTable[44] = 's';
        cTable[45] = 't';
        cTable[46] = 'u';
        cTable[47] = 'v';
        cTable[48] = 'w';
        cTable[49] = 'x';
        cTable[50] = 'y';
        cTable[51] = 'z';
        cTable[52] = '0';
        cTable[53] = '1';
        cTable[54] = '2';
        cTable[55] = '3';
        cTable[56] = '4';
        cTable[57] = '5';
        cTable[58] = '6';
        cTable[59] = '7';
        cTable[60] = '8';
        cTable[61] = '9';
        cTable[62] = '+';
        cTable[63] = '/';
        cTable[64] = '=';


        nChars = sText.length();
        for (nPos = 0; nPos < nChars; nPos++) {
            cChar[nPos] = sText.charAt(nPos);
        }

        nPos = 0;
        while (nPos < nChars) {

            // For a short final group, the missing characters are zeroed before the indices are
            // computed, so they add no bits to the output.
            if (nPos + 1 >= nChars) {
                cChar[nPos + 1] = 0;
            }
            if (nPos + 2 >= nChars) {
                cChar[nPos + 2] = 0;
            }

            nASCII1 = cChar[nPos];
            nASCII2 = cChar[nPos + 1];
            nASCII3 = cChar[nPos + 2];
            // Splits 24 bits into four 6-bit indices. nIndex1 is the top 6 bits of the first byte.
            // nIndex2 is the low 2 bits of the first byte plus the high 4 of the second. nIndex3
            // is the low 4 bits of the second plus the high 2 of the third. nIndex4 is the low 6
            // bits of the third.
            nIndex4 = ((nASCII3 & 0x3F) & 0x3F);
            nIndex3 = ((((nASCII2 & 0xF) << 2 | (nASCII3 & 0xC0) >> 6) & 0x3F));
            nIndex2 = (((nASCII1 & 0x3) << 4 | (nASCII2 & 0xF0) >> 4) & 0x3F);
            nIndex1 = ((((nASCII1 & 0xFC) >> 2) & 0x3F));

            // Padding: one leftover character yields two '=' signs, and two leftover characters
            // yield one.
            if (nPos + 1 >= nChars) {
                nIndex3 = 64;
                nIndex4 = 64;
            }
            if (nPos + 2 >= nChars) {
                nIndex4 = 64;
            }
            sBase64Buffer.append(cTable[nIndex1]);
            sBase64Buffer.append(cTable[nIndex2]);
            sBase64Buffer.append(cTable[nIndex3]);
            sBase64Buffer.append(cTable[nIndex4]);
            nPos += 3;
        }
        return sBase64Buffer.toString();
    }

    /**
     * Form-encodes sOriginal by hand. Each listed punctuation character becomes '%' plus its
     * lowercase hex code, and each space becomes '+'. All other characters, including '<', '>' and
     * '=', pass through unchanged. For example, "a b/c.d" becomes "a+b%2fc%2ed".
     */
    private String PostDataEncode(String sOriginal) {
        char[] pOriginal;
        char c;
        StringBuffer pEncoded;
        int nPos, nLenOriginal;
        String sBuffer = "";

        nLenOriginal = sOriginal.length();
        pOriginal = sOriginal.toCharArray();
        pEncoded = new StringBuffer();

        nPos = 0;
        while (nPos < nLenOriginal) {
            c = pOriginal[nPos];

            // ':' is encoded only after index 6, so one near the start of the text is left as is.
            if (((c == ':') && (nPos > 6)) || (c == '"') || (c == '%') || (c == '+') || (c == ';') || (c == '\'') || (c == '/') || (c == '\\') || (c == '.') || (c == '@') || (c == '?') || (c == '&')) {
                pEncoded.append('%');
                sBuffer = "";
                sBuffer = Integer.toHexString((int) c);
                if (sBuffer.length() == 1) {
                    pEncoded.append('0');
                }
                pEncoded.append(sBuffer);
            } else {
                if (c == 0x20) {
                    c = '+';
                }
                pEncoded.append(c);
            }
            nPos++;
        }
        return pEncoded.toString();
    }

    public void setContentServer(String sURL) {
        // make sure the url ends in the content.dll extension
        if (sURL.indexOf('/') == -1) {
            sURL = sURL + "/scripts/content.dll";
        } else if (!sURL.endsWith("content.dll")) {
            // add a foward slash if not there
            if (!sURL.endsWith("/")) {
                sURL = sURL + "/";
            }
            sURL = sURL + "content.dll";
        }

        // The scheme check looks for the prefix anywhere in the string, not only at its start.
        if (sURL.indexOf("http://") == -1 && sURL.indexOf("https://") == -1) {
            sURL = "http://" + sURL;
        }
        sContentURL = sURL;
    }

    public String getContentServer() {
        return sContentURL;
    }

    /**
     * Requests the hidden-entry list as text. On success the list is left in sResponse for
     * getLastResponse. A reply containing "<error>" sets sLastErr to that element's text and
     * returns false.
     */
    public boolean getHiddenEntries() {
        String sURL, sData;
        boolean bReturnVal;

        sURL = new String(sContentURL);
        sURL = sURL + "?usershiddenadmin";

        sData = new String("type=get");
        bGettingData = false;

        bReturnVal = true;

        if (httpPost(sURL, sData)) {
            if (sResponse.length() == 0) {
                sLastErr = "No response data returned";
                bReturnVal = false;
            } else if (sResponse.indexOf("<error>") != -1) {
                // The error text is taken out, and sResponse keeps the rest of the reply.
                sLastErr = ExtractTag(sResponse, "error", 0);
                sResponse = sParserCopy[0];
                bReturnVal = false;
            }
        } else {
            sLastErr = sError;
            bReturnVal = false;
        }
        return bReturnVal;
    }

    /**
     * Saves the hidden-entry list given as sHidden. Only the list is form-encoded, not the fixed
     * "type=save&hidden=" prefix. Success and error replies are handled as in getHiddenEntries.
     */
    public boolean setHiddenEntries(String sHidden) {
        String sURL;
        boolean bReturnVal;

        sURL = new String(sContentURL);
        sURL = sURL + "?usershiddenadmin";

        StringBuffer sDataBuffer = new StringBuffer("type=save&hidden=");
        bGettingData = false;
        sDataBuffer.append(PostDataEncode(sHidden));

        bReturnVal = true;
        if (httpPost(sURL, sDataBuffer.toString())) {
            if (sResponse.length() == 0) {
                sLastErr = "No response data returned";
                bReturnVal = false;
            } else if (sResponse.indexOf("<error>") != -1) {
                sLastErr = ExtractTag(sResponse, "error", 0);
                sResponse = sParserCopy[0];
                bReturnVal = false;
            }
        } else {
            sLastErr = sError;
            bReturnVal = false;
        }

        return bReturnVal;
    }

    /**
     * Posts an entry document as form field "xml". It succeeds only when the text reply contains
     * "Successful" and not "ERROR", both case-sensitive. Any other non-empty reply returns false
     * and leaves sLastErr unchanged.
     */
    public boolean addXMLEntry(String sXML) {
        boolean bReturnVal;
        String sURL;

        sURL = new String(sContentURL);
        sURL = sURL + "?add";

        StringBuffer sDataBuffer = new StringBuffer("xml=");
        bGettingData = false;
        sDataBuffer.append(PostDataEncode(sXML));

        sResponse = "";
        bReturnVal = false;
        if (httpPost(sURL, sDataBuffer.toString())) {
            if (sResponse.length() == 0) {
                sLastErr = "No response data returned";
                bReturnVal = false;
            } else if (sResponse.indexOf("ERROR") != -1) {
                bReturnVal = false;

            } else if (sResponse.indexOf("Successful") != -1) {
                bReturnVal = true;
            }
        } else {
            sLastErr = sError;
            bReturnVal = false;
        }

        return bReturnVal;
    }

    /**
     * Sends a favorite to the profile service. nType 0 to 3 selects add, remove, update or
     * overwrite. Any other value sends "favorite=" with no type field. Success requires the reply
     * to equal "Successful" exactly, and any other reply text becomes sLastErr.
     */
    public boolean updateProfile(String sXML, int nType) {
        boolean bReturnVal;
        String sURL;

        bGettingData = false;

        StringBuffer sDataBuffer = new StringBuffer();
        sURL = new String(sContentURL);
        sURL = sURL + "?updateprofile";
        if (nType == 0) {
            sDataBuffer.append("type=add&favorite=");
        }
        else if (nType == 1) {
            sDataBuffer.append("type=remove&favorite=");
        }
        else if (nType == 2) {
            sDataBuffer.append("type=update&favorite=");
        }
        else if (nType == 3) {
            sDataBuffer.append("type=overwrite&favorite=");
        }
        sDataBuffer.append(PostDataEncode(sXML));

        bReturnVal = true;

        if (httpPost(sURL, sDataBuffer.toString())) {
            if (sResponse.length() == 0) {
                sLastErr = "No response data returned";
                bReturnVal = false;
            } else if (!sResponse.equals("Successful")) {
                sLastErr = sResponse;
                bReturnVal = false;
            }
        } else {
            sLastErr = sError;
            bReturnVal = false;
        }
        return bReturnVal;
    }

    /**
     * Returns the text reply of the most recent text-mode post. After a byte-mode post it is "",
     * because httpPost clears it and then writes only to pbResponse.
     */
    public String getLastResponse() {
        return sResponse;
    }

    /**
     * Stores server credentials, read by SetStandardHeader on every later post. Passing "" as the
     * username stops the Authorization header from being sent.
     */
    public void setLogin(String sUsername, String sPassword) {
        sLogonUsername = sUsername;
        sLogonPassword = sPassword;
    }

    /**
     * Stores proxy settings. The proxy header is added only when sType is exactly "basic" and
     * sUsername is not "".
     */
    public void setProxyLogin(String sType, String sUsername, String sPassword) {
        sProxyLogonMethod = sType;
        sProxyLogonUsername = sUsername;
        sProxyLogonPassword = sPassword;
    }
}
