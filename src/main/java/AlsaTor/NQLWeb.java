/*
 * Carries out the web commands of an NQL script interpreter: each command method reads its
 * arguments from the shared nql object, makes an HTTP or HTTPS request through NQLStdURL, and
 * reports back through nql.bFailed, nql.reportError, the value stack and the httpAction, httpData,
 * httpURL and httpHeader variables. Settings made by identity, webidentity, proxyidentity,
 * opensession, setcookie and addheader stay on the instance, and SetHeaders applies them to later
 * requests; the cookie and added headers are used up by the first request that passes through
 * SetHeaders. crawl and download reset shared counters and the visited-link list, then drive the
 * recursive CrawlAndDownload. checkpage records a URL and page text that later checkpage and
 * checkpagewait calls compare against.
 */
package AlsaTor;

import javax.net.ssl.HttpsURLConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.Security;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Instances hold request state between commands, so calls on one instance are not independent: a
 * cookie set by setcookie, for example, is sent with whichever request runs next through
 * SetHeaders.
 */
public class NQLWeb {
    /**
     * User-agent sent by SetHeaders and matched by robotExcluded whenever sUserIdentity is empty.
     */
    private String sDefaultIdentity;
    /**
     * Set by identity; an empty value makes SetHeaders and robotExcluded fall back to
     * sDefaultIdentity.
     */
    private String sUserIdentity;
    /**
     * Only used while bWebSession is true: SetHeaders sends the URL of the previous request as
     * referer, then stores the URL of the current one here.
     */
    private String sReferer;
    /**
     * Set by checkpage with arguments, after a missing scheme has been added; the argument-less
     * checkpage and checkpagewait fetch this URL again.
     */
    private String sCheckPageURL;
    /**
     * Baseline page text compared by checkpage and checkpagewait; it is replaced whenever a fetch
     * returns different text.
     */
    private String sCheckPageHtml;
    /**
     * Paired with bCookieSet; SetHeaders sends the value once and then clears both, so each
     * setcookie affects a single request.
     */
    private String sCookie;
    /**
     * Response text left by httpGet and ccPostW; both empty it at the start and on failure, so it
     * never holds an older page after a failed call.
     */
    protected String sPage;
    /**
     * Written by the private helpers only when they fail; it is not cleared on success, so callers
     * that test its length, such as ispermitted, empty it first.
     */
    protected String sErrMsg;
    /**
     * SetHeaders adds Proxy-Authorization only while this equals "basic" and sProxyLogonUsername
     * is not empty.
     */
    private String sProxyLogonMethod;
    private String sProxyLogonUsername;
    private String sProxyLogonPassword;
    /**
     * Credentials set by webidentity; a non-empty username makes SetHeaders send Basic
     * Authorization with every later request.
     */
    private String sLogonUsername;
    private String sLogonPassword;
    /**
     * Counts files saved by CrawlAndDownload; it is raised before each download attempt and
     * lowered again when the attempt fails, so it ends as the number of successful downloads.
     */
    private int nDownloads;
    /**
     * Pages fetched or taken from the stack by CrawlAndDownload; crawl sets CrawlCount from it and
     * fails the command when it stays zero.
     */
    private int nCrawlPages;
    /**
     * Pages that httpGet could not retrieve during a crawl; reported in CrawlErrors or
     * DownloadErrors and in the log text.
     */
    private int nCrawlErrors;
    /**
     * Newline-separated filespecs already saved in this download; a filespec is looked up with its
     * trailing newline so that a shorter name does not match inside a longer one.
     */
    private String sDownloads;
    private String sPreviousLinks;
    private String sCrawlDomain;
    /**
     * Log text built with CRLF line ends during crawl or download and copied into CrawlLog or
     * DownloadLog at the end.
     */
    private String sCrawlLog;
    /**
     * Link text that, when found in a link's description, makes CrawlAndDownload follow the link
     * without lowering the depth; empty means no continuation links.
     */
    private String sContinuationText;
    /**
     * In-out value of normalizeLink: CrawlAndDownload stores the raw href here and normalizeLink
     * replaces it with the absolute URL.
     */
    private String sNrmlLink;
    /**
     * Path and query of the normalized link without its leading slash, for example "dir/a.pdf";
     * used to name local files and to detect repeated downloads.
     */
    private String sFilespec;
    /**
     * Text after the first dot of sFilespec, lowercased, such as "pdf" for "dir/a.pdf" or "tar.gz"
     * for "a.tar.gz"; empty when sFilespec has no dot.
     */
    private String sType;
    /**
     * Result slot of CheckExclusion, read by robotExcluded only when a matching user-agent section
     * was found.
     */
    private boolean bIsExcluded;
    private boolean bCookieSet;
    private boolean bWebSession;
    /**
     * Set when the monitor listener asks to stop; every level of CrawlAndDownload returns as soon
     * as it sees the flag.
     */
    private boolean bScriptCanceled;
    /**
     * Pending extra request headers as "Name: value|" entries; SetHeaders sends and removes them,
     * getobject overwrites them and CrawlAndDownload clears them before each download.
     */
    private String sHeaders;
    /**
     * Chunk size for the copy loop in getfile.
     */
    private final int BUFFER_SIZE = 1024;
    /**
     * Static, so the protocol handler property is written at most once per class loader, whichever
     * instance first meets an https URL.
     */
    public static boolean bHttpsStreamSet = false;
    NQL nql;
    /**
     * Link filter codes; nLinkType is assigned the same values 0, 1 and 2 as literals in crawl and
     * download, and CrawlAndDownload switches on those literals.
     */
    private final int LINK_SERVER = 0;
    private final int LINK_ALL = 1;
    private final int LINK_DOMAIN = 2;
    /**
     * Active link filter: 0 keeps links whose server contains the crawl host, 1 keeps every link,
     * 2 keeps links whose server contains the crawl domain.
     */
    private int nLinkType;
    /**
     * Host of the start URL, tested as a substring of sLinkServer by the server filter.
     */
    private String sCrawlServer;
    private String sLinkServer;
    
    /**
     * Starts every string field as empty so the later equals and length checks never meet a null,
     * and picks up the proxy credentials configured on the interpreter.
     */
    public NQLWeb(NQL nql)
     {
        this.sDefaultIdentity = "";
        this.sUserIdentity = "";
        this.sReferer = "";
        this.sCheckPageURL = "";
        this.sCheckPageHtml = "";
        this.sCookie = "";
        this.sPage = "";
        this.sErrMsg = "";
        this.sProxyLogonMethod = "basic";
        this.sProxyLogonUsername = "";
        this.sProxyLogonPassword = "";
        this.sLogonUsername = "";
        this.sLogonPassword = "";
        this.bIsExcluded = false;
        this.bCookieSet = false;
        this.bWebSession = false;
        this.bScriptCanceled = false;
        this.sHeaders = "";
        this.sCrawlServer = "";
        this.sLinkServer = "";
        // Security.addProvider leaves the provider list unchanged and returns -1 when the provider
        // is already installed, so building several instances does not add duplicates.
        Security.addProvider(Security.getProvider("SunJSSE"));
        this.sDefaultIdentity = "AlsaTor Agent 1.1.0 (Mozilla)";
        this.nql = nql;
        // Proxy credentials come from the interpreter settings; proxyidentity may replace them
        // later.
        this.setProxyLogon(nql.getProxyUserName(), nql.getProxyPassword());
    }
    
    /**
     * GET url: fetches the page, pushes its body as one string and records the request in the http
     * variables; bFailed is false only after the body has been pushed.
     */
    public void get() {
        this.nql.reduceExpressions();
        String sUrl = this.nql.sItem[1];
        final String sUrlLC = sUrl.toLowerCase();
        final int begPosHttp = sUrlLC.indexOf("http://");
        final int begPosHttps = sUrlLC.indexOf("https://");
        boolean bHttps = false;
        if (begPosHttp < 0) {
            if (begPosHttps < 0) {
                sUrl = "http://" + sUrl;
            }
            else {
                bHttps = true;
            }
        }
        NQLStdURL url2 = null;
        try {
            if (bHttps) {
                // The handler property must be in place before the first https URL is constructed,
                // because the handler for a protocol is looked up when a URL with that protocol is
                // created; the static flag stops the property being written again.
                if (!NQLWeb.bHttpsStreamSet) {
                    this.addHTTPSProtocolHandler();
                    NQLWeb.bHttpsStreamSet = true;
                }
                url2 = new NQLStdURL(sUrl);
            }
            else {
                url2 = new NQLStdURL(sUrl);
            }
        }
        catch (MalformedURLException mfe) {
            this.nql.reportError("Unable to GET - " + mfe.getMessage());
            this.nql.bFailed = true;
            return;
        }
        try {
            HttpURLConnection urlcon = null;
            URLConnection connection;
            // For https the connection is cast to HttpsURLConnection, otherwise to
            // HttpURLConnection; both are then used through the HttpURLConnection methods.
            if (bHttps) {
                connection = (HttpsURLConnection)url2.openConnection();
            }
            else {
                connection = (HttpURLConnection)url2.openConnection();
            }
            connection.setDoInput(true);
            connection.setDoOutput(true);
            ((HttpURLConnection)connection).setRequestMethod("GET");
            // SetHeaders runs after the method is set and before the connection opens, and it
            // consumes any pending cookie and added headers.
            this.SetHeaders((HttpURLConnection)connection);
            // The response stream is requested before the status code is read, so a status of 400
            // or more usually surfaces as an IOException and reaches the catch below, which
            // reports the exception message.
            final InputStream webdata = connection.getInputStream();
            int nRspCod;
            // 404 and 407 get specific messages and every other status of 400 or more a generic
            // one; in each case the stack and variables are left untouched.
            if ((nRspCod = ((HttpURLConnection)connection).getResponseCode()) >= 400) {
                switch (nRspCod) {
                    case 404: {
                        this.nql.reportError("Unable to GET - Not found");
                        break;
                    }
                    case 407: {
                        this.nql.reportError("Unable to GET - Not authorized");
                        break;
                    }
                    default: {
                        this.nql.reportError("Unable to GET - Connection failed");
                        break;
                    }
                }
                this.nql.bFailed = true;
                return;
            }
            // The whole body is read at once and decoded with the platform default charset.
            String sValue = new String(webdata.readAllBytes());
            webdata.close();
            String urlheader = "";
            int nField = 0;
            String sKey = "";
            // Header fields are read by index until getHeaderField returns null. Index 0 is
            // normally the status line, whose key is null, so it is written without a "key: "
            // prefix; a result looks like "HTTP/1.1 200 OK\nContent-Type: text/html\n".
            for (String sHead = connection.getHeaderField(nField); sHead != null; sHead = connection.getHeaderField(nField)) {
                sKey = connection.getHeaderFieldKey(nField);
                if (sKey != null) {
                    urlheader = urlheader + sKey + ": ";
                }
                urlheader = urlheader + sHead + "\n";
                ++nField;
            }
            // Unlike getfile, head and post, these setVar calls are bracketed by beginAutoDeclare
            // and endAutoDeclare.
            this.nql.vars.beginAutoDeclare();
            this.nql.vars.setVar("httpAction", "GET");
            this.nql.vars.setVar("httpData", "");
            this.nql.vars.setVar("httpURL", url2.toString());
            this.nql.vars.setVar("httpHeader", urlheader);
            this.nql.vars.endAutoDeclare();
            // The body is pushed only after the variables are set, so a script sees both together
            // when bFailed is false.
            this.nql.stack.pushString(sValue);
            url2 = null;
            urlcon = null;
            this.nql.bFailed = false;
        }
        catch (IOException e) {
            this.nql.reportError("Unable to GET - " + e.getMessage());
            this.nql.bFailed = true;
        }
    }
    
    /**
     * GETFILE url, file: streams the response body into a local file; the http variables are set
     * but, unlike get, nothing is pushed on the stack.
     */
    void getfile() {
        boolean bHttps = false;
        final byte[] buffer = new byte[BUFFER_SIZE];
        this.nql.reduceExpressions();
        String url;
        // An item of type 2 is used straight from sItem, any other type through argumentValue; the
        // same rule picks the local file name below.
        if (this.nql.nItemType[1] == 2) {
            url = this.nql.sItem[1];
        }
        else {
            url = this.nql.argumentValue(1);
        }
        final String sUrlLowerCase = url.toLowerCase();
        String sFile;
        if (this.nql.nItemType[2] == 2) {
            sFile = this.nql.sItem[2];
        }
        else {
            sFile = this.nql.argumentValue(2);
        }
        final int begPosHttp = sUrlLowerCase.indexOf("http://");
        final int begPosHttps = sUrlLowerCase.indexOf("https://");
        if (begPosHttp < 0) {
            if (begPosHttps < 0) {
                url = "http://" + url;
            }
            else {
                bHttps = true;
            }
        }
        FileOutputStream fileBin = null;
        try {
            // The local file is emptied or created before the connection is attempted, so a
            // request that fails afterwards leaves an empty file behind.
            final NQLStdFile fileFind = new NQLStdFile(sFile);
            if (fileFind.exists()) {
                fileFind.delete();
                fileFind.createNewFile();
                fileBin = new FileOutputStream(fileFind.getFileObj());
            }
            else {
                fileFind.createNewFile();
                fileBin = new FileOutputStream(fileFind.getFileObj());
            }
        }
        catch (IOException fioe) {
            this.nql.reportError("Unable to GETFILE - " + fioe.getMessage());
            this.nql.bFailed = true;
            return;
        }
        NQLStdURL url2 = null;
        try {
            if (bHttps) {
                if (!NQLWeb.bHttpsStreamSet) {
                    this.addHTTPSProtocolHandler();
                    NQLWeb.bHttpsStreamSet = true;
                }
                url2 = new NQLStdURL(url);
            }
            else {
                url2 = new NQLStdURL(url);
            }
        }
        catch (MalformedURLException mfe) {
            // The output file is already open on every failure path from here on, which is why
            // each of them calls closeQuietly first.
            closeQuietly(fileBin);
            this.nql.reportError("Unable to GETFILE - " + mfe.getMessage());
            this.nql.bFailed = true;
            return;
        }
        try {
            HttpURLConnection urlcon = null;
            URLConnection connection;
            if (bHttps) {
                connection = (HttpsURLConnection)url2.openConnection();
            }
            else {
                connection = (HttpURLConnection)url2.openConnection();
            }
            connection.setDoInput(true);
            connection.setDoOutput(true);
            ((HttpURLConnection)connection).setRequestMethod("GET");
            this.SetHeaders((HttpURLConnection)connection);
            final InputStream webdata = connection.getInputStream();
            int nRspCod;
            if ((nRspCod = ((HttpURLConnection)connection).getResponseCode()) >= 400) {
                switch (nRspCod) {
                    case 404: {
                        this.nql.reportError("Unable to GETFILE - Not found");
                        break;
                    }
                    case 407: {
                        this.nql.reportError("Unable to GETFILE - Not authorized");
                        break;
                    }
                    default: {
                        this.nql.reportError("Unable to GETFILE - Connection failed");
                        break;
                    }
                }
                closeQuietly(fileBin);
                this.nql.bFailed = true;
                return;
            }
            int nVal = 0;
            // Copies in chunks of at most BUFFER_SIZE bytes until read returns -1; a 2500-byte
            // body, for example, needs at least three writes, of up to 1024, 1024 and 452 bytes.
            while ((nVal = webdata.read(buffer, 0, BUFFER_SIZE)) > 0) {
                fileBin.write(buffer, 0, nVal);
            }
            // The file is closed before the headers are collected, so the download is complete on
            // disk even if a later step throws.
            fileBin.close();
            webdata.close();
            String urlheader = "";
            int nField = 0;
            String sKey = "";
            for (String sHead = connection.getHeaderField(nField); sHead != null; sHead = connection.getHeaderField(nField)) {
                sKey = connection.getHeaderFieldKey(nField);
                if (sKey != null) {
                    urlheader = urlheader + sKey + ": ";
                }
                urlheader = urlheader + sHead + "\n";
                ++nField;
            }
            this.nql.vars.setVar("httpAction", "GET");
            this.nql.vars.setVar("httpData", "");
            this.nql.vars.setVar("httpURL", url2.toString());
            this.nql.vars.setVar("httpHeader", urlheader);
            url2 = null;
            urlcon = null;
            this.nql.bFailed = false;
        }
        catch (IOException e) {
            closeQuietly(fileBin);
            this.nql.reportError("Unable to GETFILE - " + e.getMessage());
            this.nql.bFailed = true;
        }
    }
    
    /**
     * GETPERMISSIONS server [, variable]: fetches the server's robots.txt and returns it with the
     * server prepended as a "#" line, either on the stack (one argument) or in the named variable
     * (two arguments).
     */
    void getpermissions() {
        boolean bUseStack = false;
        boolean bHaveIdentifier = false;
        String sFile = "";
        String sServer = "";
        String sVar = "";
        // The target variable is taken from the last item before reduceExpressions runs, so its
        // name is read from the item as written.
        if (this.nql.nItemType[this.nql.nItems - 1] == 1) {
            sVar = this.nql.sItem[this.nql.nItems - 1];
            bHaveIdentifier = true;
        }
        this.nql.reduceExpressions();
        // nItems counts the command itself, so 2 means one argument and 3 means two.
        if (this.nql.nItems <= 1) {
            this.nql.reportError("Syntax error getpermissions - too few arguments.");
            return;
        }
        if (this.nql.nItems > 3) {
            this.nql.reportError("Syntax error getpermissions - too many arguments.");
            return;
        }
        switch (this.nql.nItems) {
            case 2: {
                sServer = this.nql.argumentValue(1);
                bUseStack = true;
                break;
            }
            case 3: {
                if (!bHaveIdentifier) {
                    this.nql.reportError("getpermissions <value>, <variable> expected");
                    return;
                }
                sServer = this.nql.argumentValue(1);
                bUseStack = false;
                break;
            }
        }
        if (!sServer.endsWith("/")) {
            sServer += "/";
        }
        sFile = sServer + "robots.txt";
        // Failure is only reported when httpGet returns false and sErrMsg is non-empty; otherwise
        // the policy is built from whatever sPage holds, which is empty after a failed fetch.
        if (!this.httpGet(sFile) && this.sErrMsg.length() != 0) {
            this.nql.reportError("Cannot getpermissions: " + this.sErrMsg);
            this.nql.bFailed = true;
            return;
        }
        final String sPolicy = "#" + sServer + "\n" + this.sPage;
        if (bUseStack) {
            this.nql.stack.pushString(sPolicy);
        }
        else {
            this.nql.vars.setVar(sVar, sPolicy);
        }
        this.nql.bFailed = false;
    }
    
    /**
     * Fetches sFile into sPage and returns true, or leaves sPage empty, sets sErrMsg and returns
     * false. The request does not pass through SetHeaders, so the identity, credentials, cookie
     * and added headers are neither sent nor used up here.
     */
    private boolean httpGet(String sFile) {
        this.sPage = "";
        final String sFilelc = sFile.toLowerCase();
        final int begPosHttp = sFilelc.indexOf("http://");
        final int begPosHttps = sFilelc.indexOf("https://");
        boolean bHttps = false;
        if (begPosHttp < 0) {
            if (begPosHttps < 0) {
                sFile = "http://" + sFile;
            }
            else {
                bHttps = true;
            }
        }
        NQLStdURL uFile;
        try {
            if (bHttps) {
                if (!NQLWeb.bHttpsStreamSet) {
                    this.addHTTPSProtocolHandler();
                    NQLWeb.bHttpsStreamSet = true;
                }
                uFile = new NQLStdURL(sFile);
            }
            else {
                uFile = new NQLStdURL(sFile);
            }
        }
        catch (MalformedURLException e) {
            this.sPage = "";
            this.sErrMsg = "Cannot get file: " + sFile;
            return false;
        }
        try {
            BufferedInputStream isFile = null;
            final HttpURLConnection urlcon = null;
            URLConnection connection;
            if (bHttps) {
                connection = (HttpsURLConnection)uFile.openConnection();
            }
            else {
                connection = (HttpURLConnection)uFile.openConnection();
            }
            try {
                isFile = new BufferedInputStream(connection.getInputStream());
            }
            catch (Exception e) {
                if (isFile != null) {
                    isFile.close();
                }
                String sFile2 = "https" + sFile.substring(4);
                if (!NQLWeb.bHttpsStreamSet) {
                    this.addHTTPSProtocolHandler();
                    NQLWeb.bHttpsStreamSet = true;
                }
                final NQLStdURL uFile2 = new NQLStdURL(sFile2);
                final HttpsURLConnection urlcon2 = (HttpsURLConnection)uFile2.openConnection();
                isFile = new BufferedInputStream(((URLConnection)urlcon2).getInputStream());
                connection = urlcon2;
            }
            final StringWriter swText = new StringWriter();
            int nRspCod;
            // The status check runs after the stream has been opened; error codes set sErrMsg and
            // close the stream before returning false.
            if ((nRspCod = ((HttpURLConnection)connection).getResponseCode()) >= 400) {
                switch (nRspCod) {
                    case 404: {
                        this.sErrMsg = "Cannot get file: Not found";
                        break;
                    }
                    case 407: {
                        this.sErrMsg = "Cannot get file: Not authorized";
                        break;
                    }
                    default: {
                        this.sErrMsg = "Cannot get file: Connection failed";
                        break;
                    }
                }
                closeQuietly(isFile);
                return false;
            }
            int nVal;
            // Each byte is written as one char with the same value, so multi-byte UTF-8 text is
            // not combined into single characters.
            while ((nVal = isFile.read()) >= 0) {
                swText.write(nVal);
            }
            this.sPage = swText.toString();
            swText.close();
            isFile.close();
            return true;
        }
        catch (Exception e) {
            this.sPage = "";
            this.sErrMsg = "Error reading file: " + sFile;
            return false;
        }
    }
    
    /**
     * Downloads sFile into the local file sLocFile and returns true, or sets sErrMsg and returns
     * false; used by CrawlAndDownload. Like httpGet it does not call SetHeaders and retries once
     * over HTTPS when the first stream cannot be opened.
     */
    private boolean httpGetFile(String sFile, final String sLocFile) {
        final String sFilelc = sFile.toLowerCase();
        final int begPosHttp = sFilelc.indexOf("http://");
        final int begPosHttps = sFilelc.indexOf("https://");
        boolean bHttps = false;
        if (begPosHttp < 0) {
            if (begPosHttps < 0) {
                sFile = "http://" + sFile;
            }
            else {
                bHttps = true;
            }
        }
        NQLStdURL uFile;
        try {
            if (bHttps) {
                if (!NQLWeb.bHttpsStreamSet) {
                    this.addHTTPSProtocolHandler();
                    NQLWeb.bHttpsStreamSet = true;
                }
                uFile = new NQLStdURL(sFile);
            }
            else {
                uFile = new NQLStdURL(sFile);
            }
        }
        catch (MalformedURLException e) {
            this.sErrMsg = "Cannot get file: " + sFile;
            return false;
        }
        BufferedInputStream isFile = null;
        BufferedOutputStream osFile = null;
        try {
            final HttpURLConnection urlcon = null;
            URLConnection connection;
            if (bHttps) {
                connection = (HttpsURLConnection)uFile.openConnection();
            }
            else {
                connection = (HttpURLConnection)uFile.openConnection();
            }
            // Fallback to HTTPS follows the same rule as httpGet: "http" in the first four
            // characters is replaced with "https".
            try {
                isFile = new BufferedInputStream(connection.getInputStream());
            }
            catch (Exception e) {
                if (isFile != null) {
                    isFile.close();
                }
                String sFile2 = "https" + sFile.substring(4);
                if (!NQLWeb.bHttpsStreamSet) {
                    this.addHTTPSProtocolHandler();
                    NQLWeb.bHttpsStreamSet = true;
                }
                final NQLStdURL uFile2 = new NQLStdURL(sFile2);
                final HttpsURLConnection urlcon2 = (HttpsURLConnection)uFile2.openConnection();
                isFile = new BufferedInputStream(((URLConnection)urlcon2).getInputStream());
                connection = urlcon2;
            }
            // The local file is created only after the response stream has opened, so a connection
            // that cannot be opened leaves no file, while an error status found next still leaves
            // an empty one.
            osFile = new BufferedOutputStream(new FileOutputStream(new NQLStdFile(sLocFile).getFileObj()));
            int nRspCod;
            if ((nRspCod = ((HttpURLConnection)connection).getResponseCode()) >= 400) {
                switch (nRspCod) {
                    case 404: {
                        this.sErrMsg = "Cannot get file: Not found";
                        break;
                    }
                    case 407: {
                        this.sErrMsg = "Cannot get file: Not authorized";
                        break;
                    }
                    default: {
                        this.sErrMsg = "Cannot get file: Connection failed";
                        break;
                    }
                }
                closeQuietly(isFile);
                closeQuietly(osFile);
                return false;
            }
            int nVal;
            // Byte-by-byte copy; both streams are buffered, so this does not turn into one system
            // call per byte.
            while ((nVal = isFile.read()) >= 0) {
                osFile.write(nVal);
            }
            isFile.close();
            osFile.close();
            return true;
        }
        catch (Exception e2) {
            // closeQuietly accepts the null streams left when the failure happened before they
            // were opened.
            closeQuietly(isFile);
            closeQuietly(osFile);
            this.sErrMsg = "Error transferring file: " + sFile;
            return false;
        }
    }
    
    /**
     * HEAD url: sends a GET, fails as get does on an error status, and both pushes the response
     * headers and stores them in httpHeader.
     */
    public void head() {
        boolean bHttps = false;
        this.nql.reduceExpressions();
        String url = this.nql.sItem[1];
        final int begPosHttp = url.toLowerCase().indexOf("http://");
        final int begPosHttps = url.toLowerCase().indexOf("https://");
        if (begPosHttp < 0) {
            if (begPosHttps < 0) {
                url = "http://" + url;
            }
            else {
                bHttps = true;
            }
        }
        NQLStdURL url2 = null;
        try {
            if (bHttps) {
                if (!NQLWeb.bHttpsStreamSet) {
                    this.addHTTPSProtocolHandler();
                    NQLWeb.bHttpsStreamSet = true;
                }
                url2 = new NQLStdURL(url);
            }
            else {
                url2 = new NQLStdURL(url);
            }
        }
        catch (MalformedURLException mfe) {
            this.nql.reportError("Unable to HEAD - " + mfe.getMessage());
            this.nql.bFailed = true;
            return;
        }
        try {
            HttpURLConnection urlcon = null;
            URLConnection connection;
            if (bHttps) {
                connection = (HttpsURLConnection)url2.openConnection();
            }
            else {
                connection = (HttpURLConnection)url2.openConnection();
            }
            connection.setDoInput(true);
            connection.setDoOutput(true);
            ((HttpURLConnection)connection).setRequestMethod("GET");
            this.SetHeaders((HttpURLConnection)connection);
            // Only the headers are kept; closing the input stream discards the body after the
            // response has arrived.
            connection.getInputStream().close();
            String urlheader = "";
            int nField = 0;
            String sKey = "";
            for (String sHead = connection.getHeaderField(nField); sHead != null; sHead = connection.getHeaderField(nField)) {
                sKey = connection.getHeaderFieldKey(nField);
                if (sKey != null) {
                    urlheader = urlheader + sKey + ": ";
                }
                urlheader = urlheader + sHead + "\n";
                ++nField;
            }
            this.nql.vars.setVar("httpAction", "HEAD");
            this.nql.vars.setVar("httpData", "");
            this.nql.vars.setVar("httpURL", url2.toString());
            this.nql.vars.setVar("httpHeader", urlheader);
            // The header text goes to both httpHeader and the stack, so scripts can use either.
            this.nql.stack.pushString(urlheader);
            url2 = null;
            urlcon = null;
            this.nql.bFailed = false;
        }
        catch (IOException e) {
            this.nql.reportError("Unable to HEAD - " + e.getMessage());
            this.nql.bFailed = true;
        }
    }
    
    /**
     * ISPERMITTED path [, policy]: checks a path against a policy built by getpermissions, taken
     * from the second argument or else from the stack. bFailed ends true when the path is excluded
     * or the input is invalid, so success means access is allowed.
     */
    void ispermitted() {
        String sDir = "";
        String sPolicy = "";
        this.nql.reduceExpressions();
        if (this.nql.nItems <= 1) {
            this.nql.reportError("Syntax error ispermitted - too few arguments.");
            return;
        }
        if (this.nql.nItems > 3) {
            this.nql.reportError("Syntax error ispermitted - too many arguments.");
            return;
        }
        switch (this.nql.nItems) {
            case 2: {
                sDir = this.nql.argumentValue(1);
                sPolicy = this.nql.stack.getString();
                break;
            }
            case 3: {
                sDir = this.nql.argumentValue(1);
                sPolicy = this.nql.argumentValue(2);
                break;
            }
        }
        // Cleared first because robotExcluded only writes sErrMsg on error, and a stale message
        // would otherwise be reported as this call's failure.
        this.sErrMsg = "";
        this.nql.bFailed = this.robotExcluded(sPolicy, sDir);
        if (this.sErrMsg.length() != 0) {
            this.nql.reportError("ispermitted failed: " + this.sErrMsg);
            this.nql.bFailed = true;
            return;
        }
    }
    
    /**
     * Returns true when the policy excludes the URL, or when the policy or URL cannot be read, in
     * which case sErrMsg is set. The agent's own section is checked first; the "*" section is
     * consulted only when no section names the agent.
     */
    private boolean robotExcluded(final String sRobotPolicy, String sUrlToAccess) {
        String sServer = "";
        String sUserAgent = "";
        String sPath = "";
        int nPos = sRobotPolicy.indexOf("\n");
        // A policy without a newline, or with one at index 0, has no "#server" header line to
        // read.
        if (nPos <= 0) {
            this.sErrMsg = "Bad permissions data";
            return true;
        }
        sServer = sRobotPolicy.substring(1, nPos);
        nPos = sUrlToAccess.indexOf(sServer);
        if (nPos < 0) {
            if (sUrlToAccess.startsWith("/")) {
                sUrlToAccess = sUrlToAccess.substring(1);
            }
            sUrlToAccess = sServer + sUrlToAccess;
        }
        nPos = sUrlToAccess.indexOf("http://");
        if (nPos < 0 && sUrlToAccess.indexOf("https://") < 0) {
            if (sUrlToAccess.startsWith("/")) {
                sUrlToAccess = sUrlToAccess.substring(1);
            }
            if (sUrlToAccess.startsWith("/")) {
                sUrlToAccess = sUrlToAccess.substring(1);
            }
            sUrlToAccess = "http://" + sUrlToAccess;
        }
        try {
            final NQLStdURL uTestURL = new NQLStdURL(sUrlToAccess);
            sPath = uTestURL.getFile();
        }
        catch (MalformedURLException e) {
            this.sErrMsg = "Bad URL specification";
            return true;
        }
        // A trailing slash is added because CheckExclusion compares whole paths and adds the same
        // slash to disallow entries, making "/private" and "/private/" equal.
        if (!sPath.endsWith("/")) {
            sPath += "/";
        }
        // The agent matched against the policy is the same one SetHeaders would send: the user
        // identity if set, otherwise the default.
        if (this.sUserIdentity.equals("")) {
            sUserAgent = this.sDefaultIdentity;
        }
        else {
            sUserAgent = this.sUserIdentity;
        }
        // CheckExclusion returns true when a section for that agent exists, even if it excludes
        // nothing, so a section naming this agent with no matching rule permits access without
        // consulting "*".
        if (!sUserAgent.equals("") && this.CheckExclusion(sRobotPolicy, sUserAgent, sPath)) {
            return this.bIsExcluded;
        }
        if (this.CheckExclusion(sRobotPolicy, "*", sPath)) {
            return this.bIsExcluded;
        }
        return false;
    }
    
    /**
     * Returns whether a user-agent section whose name equals sAgent, ignoring case, exists in the
     * policy, and sets bIsExcluded when a Disallow line in such a section is "/" or equals sPath.
     * Lines are compared after the whole policy is lowercased, so directive names match in any
     * case.
     */
    private boolean CheckExclusion(final String sRobotPolicy, final String sAgent, final String sPath) {
        String sRobotLower = sRobotPolicy;
        sRobotLower = sRobotLower.toLowerCase();
        final String sAgentLower = sAgent.toLowerCase();
        final int nAgentLength = sAgentLower.length();
        String sPathLower = sPath;
        sPathLower = sPathLower.toLowerCase();
        int nIndexofNewLine = 0;
        String sLine = "";
        String sEntryLower = "";
        String sExclusion = "";
        boolean bScanningUserAgent = true;
        final Vector vRobotLines = new Vector();
        // Dropping one trailing newline keeps the split below from producing an empty final line.
        if (sRobotLower.endsWith("\n")) {
            sRobotLower = sRobotLower.substring(0, sRobotLower.length() - 1);
        }
        // The policy is split on '\n' into trimmed lines; the text after the last newline is added
        // as the final line.
        nIndexofNewLine = sRobotLower.indexOf(10);
        while (nIndexofNewLine != -1) {
            sLine = sRobotLower.substring(0, nIndexofNewLine);
            sLine = sLine.trim();
            vRobotLines.add(sLine);
            sRobotLower = sRobotLower.substring(nIndexofNewLine + 1);
            nIndexofNewLine = sRobotLower.indexOf(10);
        }
        vRobotLines.add(sRobotLower);
        final int nLineCount = vRobotLines.size();
        int i = 0;
        boolean bReturnVal = false;
        // Reset before scanning so that a value left over from an earlier call cannot leak into
        // this result.
        this.bIsExcluded = false;
        while (bScanningUserAgent && i < nLineCount) {
            final String sLineUserAgent = (String)vRobotLines.elementAt(i);
            if (sLineUserAgent.startsWith("user-agent:")) {
                // Eleven characters is the length of "user-agent:"; the rest, trimmed, is the
                // agent name.
                String sExcludedUserAgent = sLineUserAgent.substring(11);
                sExcludedUserAgent = sExcludedUserAgent.trim();
                // bReturnVal becomes true as soon as any section names the agent, whether or not a
                // rule in it matches.
                if (sExcludedUserAgent.equalsIgnoreCase(sAgent)) {
                    bReturnVal = true;
                    ++i;
                    boolean bScanningDisallow = true;
                    boolean bSawRule = false;
                    // The disallow scan keeps going past lines that are neither rule nor agent,
                    // and past agent lines that come before the first rule, so grouped agent lines
                    // share the rules after them.
                    while (i < nLineCount && bScanningDisallow) {
                        final String sLineDisallow = (String)vRobotLines.elementAt(i);
                        if (sLineDisallow.startsWith("disallow:")) {
                            bSawRule = true;
                            // Nine characters is the length of "disallow:". An empty value stays
                            // empty and can never match, since it is neither "/" nor equal to a
                            // path that ends in a slash.
                            String sDisallowedPath = sLineDisallow.substring(9);
                            sDisallowedPath = sDisallowedPath.trim();
                            if (sDisallowedPath.length() > 0 && !sDisallowedPath.endsWith("/")) {
                                sDisallowedPath += "/";
                            }
                            // "Disallow: /" excludes every path; otherwise the entry must equal
                            // the path after both end in a slash, for example "disallow: /private"
                            // matches path "/private/".
                            if (sDisallowedPath.equals("/")) {
                                bScanningDisallow = false;
                                bScanningUserAgent = false;
                                this.bIsExcluded = true;
                            }
                            else if (sDisallowedPath.equalsIgnoreCase(sPath)) {
                                bScanningDisallow = false;
                                bScanningUserAgent = false;
                                this.bIsExcluded = true;
                            }
                        }
                        else if (sLineDisallow.startsWith("user-agent:") && bSawRule) {
                            // A user-agent line after the section's disallow lines ends the
                            // current section's disallow scan.
                            bScanningDisallow = false;
                        }
                        ++i;
                    }
                }
            }
            // The outer scan continues after a non-excluding section, so a later section naming
            // the same agent is also checked.
            ++i;
        }
        return bReturnVal;
    }
    
    /**
     * POST url: pops the request body from the stack, sends it form-encoded and pushes the
     * response body. The body is popped before the URL is checked, so it leaves the stack even
     * when the URL is rejected.
     */
    public void post() {
        boolean bHttps = false;
        this.nql.reduceExpressions();
        String url = this.nql.sItem[1];
        final int begPosHttp = url.toLowerCase().indexOf("http://");
        final int begPosHttps = url.toLowerCase().indexOf("https://");
        if (begPosHttp < 0) {
            if (begPosHttps < 0) {
                url = "http://" + url;
            }
            else {
                bHttps = true;
            }
        }
        String sPost = "";
        sPost = this.nql.stack.popString();
        NQLStdURL url2 = null;
        try {
            if (bHttps) {
                if (!NQLWeb.bHttpsStreamSet) {
                    this.addHTTPSProtocolHandler();
                    NQLWeb.bHttpsStreamSet = true;
                }
                url2 = new NQLStdURL(url);
            }
            else {
                url2 = new NQLStdURL(url);
            }
        }
        catch (MalformedURLException mfe) {
            this.nql.reportError("Unable to POST - " + mfe.getMessage());
            this.nql.bFailed = true;
            return;
        }
        try {
            HttpURLConnection urlcon = null;
            URLConnection connection;
            if (bHttps) {
                connection = (HttpsURLConnection)url2.openConnection();
            }
            else {
                connection = (HttpURLConnection)url2.openConnection();
            }
            connection.setDoInput(true);
            connection.setDoOutput(true);
            ((HttpURLConnection)connection).setRequestMethod("POST");
            // Set before SetHeaders, so a Content-Type entry added with addheader replaces this
            // value.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            this.SetHeaders((HttpURLConnection)connection);
            // The body is written through a PrintStream and therefore encoded with the platform
            // default charset.
            final PrintStream outStream = new PrintStream(connection.getOutputStream());
            outStream.print(sPost);
            outStream.close();
            final InputStream webdata = connection.getInputStream();
            int nRspCod;
            if ((nRspCod = ((HttpURLConnection)connection).getResponseCode()) >= 400) {
                switch (nRspCod) {
                    case 404: {
                        this.nql.reportError("Unable to POST - Not found");
                        break;
                    }
                    case 407: {
                        this.nql.reportError("Unable to POST - Not authorized");
                        break;
                    }
                    default: {
                        this.nql.reportError("Unable to POST - Connection failed");
                        break;
                    }
                }
                this.nql.bFailed = true;
                return;
            }
            String sValue = new String(webdata.readAllBytes());
            webdata.close();
            String urlheader = "";
            int nField = 0;
            String sKey = "";
            for (String sHead = connection.getHeaderField(nField); sHead != null; sHead = connection.getHeaderField(nField)) {
                sKey = connection.getHeaderFieldKey(nField);
                if (sKey != null) {
                    urlheader = urlheader + sKey + ": ";
                }
                urlheader = urlheader + sHead + "\n";
                ++nField;
            }
            this.nql.vars.setVar("httpAction", "POST");
            this.nql.vars.setVar("httpData", "");
            // httpURL receives the URL text after scheme handling, not the string form of the
            // NQLStdURL object used by the other commands.
            this.nql.vars.setVar("httpURL", url);
            this.nql.vars.setVar("httpHeader", urlheader);
            this.nql.stack.pushString(sValue);
            url2 = null;
            urlcon = null;
            this.nql.bFailed = false;
        }
        catch (IOException e) {
            this.nql.reportError("Unable to POST - " + e.getMessage());
            this.nql.bFailed = true;
        }
    }
    
    /**
     * SUBMIT [baseurl]: pops a form's HTML from the stack, lets HtmlFunc.ParseForm produce the
     * action URL and encoded field data, and sends them by GET or POST as the form's method
     * attribute indicates. The response body is pushed and the http variables are updated.
     */
    public void submit() {
        boolean bHttps = false;
        int i = 0;
        this.nql.reduceExpressions();
        String sBaseURL = "";
        String sStack = this.nql.stack.popString();
        if (this.nql.nItems > 1) {
            sBaseURL = this.nql.argumentValue(1);
            // A trailing slash on the base is dropped so that joining with "/" plus the action
            // gives a single slash.
            if (sBaseURL.endsWith("/")) {
                sBaseURL = sBaseURL.substring(0, sBaseURL.length() - 1);
            }
        }
        else {
            // Without an argument, the base is the httpURL left by the previous request.
            this.nql.vars.beginAutoDeclare();
            sBaseURL = this.nql.vars.getVar("httpURL");
            this.nql.vars.endAutoDeclare();
        }
        if (!HtmlFunc.ParseForm(sStack, this.nql)) {
            this.nql.reportError("Unable to SUBMIT - form parse error");
            this.nql.bFailed = true;
            return;
        }
        // ParseForm hands its results back through the static fields sQueryData and sQueryURL,
        // which are read right after it returns.
        final String sPostData = HtmlFunc.sQueryData;
        String sPostUrl = HtmlFunc.sQueryURL;
        sPostUrl = sPostUrl.trim();
        if (!sPostUrl.toLowerCase().startsWith("http") && this.nql.nItems > 1 && !sBaseURL.equals("")) {
            if (!sPostUrl.startsWith("/")) {
                sPostUrl = "/" + sPostUrl;
            }
            sPostUrl = sBaseURL + sPostUrl;
        }
        boolean bPost = false;
        // Only "METHOD=" or "method=" is searched, anywhere in the popped text. The five
        // characters after the "=" decide: "\"get\"" contains "get" and keeps GET, while "POST>"
        // selects POST; without the attribute the request is a GET.
        int nPos = sStack.indexOf("METHOD=");
        if (nPos == -1) {
            nPos = sStack.indexOf("method=");
        }
        if (nPos != -1) {
            String sMethod = sStack.substring(nPos + 7, nPos + 12);
            sMethod = sMethod.toLowerCase();
            if (sMethod.indexOf("get") == -1) {
                bPost = true;
            }
        }
        // A form with no field data is always sent as GET.
        if (sPostData.equals("")) {
            bPost = false;
        }
        if (!bPost) {
            sPostUrl = sPostUrl + "?" + sPostData;
        }
        if (sPostUrl.toLowerCase().startsWith("https:")) {
            bHttps = true;
        }
        NQLStdURL url2 = null;
        try {
            if (bHttps) {
                if (!NQLWeb.bHttpsStreamSet) {
                    this.addHTTPSProtocolHandler();
                    NQLWeb.bHttpsStreamSet = true;
                }
                url2 = new NQLStdURL(sPostUrl);
            }
            else {
                // For plain HTTP without an argument and with a known base, the base is passed as
                // the context URL for the action; when a base argument was given, the action was
                // already joined above and the context is null.
                url2 = new NQLStdURL(this.nql.nItems > 1 || sBaseURL.equals("") ? null : new URL(sBaseURL), sPostUrl);
            }
        }
        catch (MalformedURLException mfe) {
            this.nql.reportError("Unable to SUBMIT - " + mfe.getMessage());
            this.nql.bFailed = true;
            return;
        }
        try {
            HttpURLConnection urlcon = null;
            URLConnection connection;
            if (bHttps) {
                connection = (HttpsURLConnection)url2.openConnection();
            }
            else {
                connection = (HttpURLConnection)url2.openConnection();
            }
            connection.setDoInput(true);
            connection.setDoOutput(true);
            if (bPost) {
                ((HttpURLConnection)connection).setRequestMethod("POST");
            }
            else {
                ((HttpURLConnection)connection).setRequestMethod("GET");
            }
            // The form content type is set for GET as well as POST, before SetHeaders so that an
            // added header can replace it.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            this.SetHeaders((HttpURLConnection)connection);
            // Only a POST writes a request body.
            if (bPost) {
                final PrintStream outStream = new PrintStream(connection.getOutputStream());
                outStream.print(sPostData);
                outStream.close();
            }
            final InputStream webdata = connection.getInputStream();
            int nRspCod;
            if ((nRspCod = ((HttpURLConnection)connection).getResponseCode()) >= 400) {
                switch (nRspCod) {
                    case 404: {
                        this.nql.reportError("Unable to SUBMIT - Not found");
                        break;
                    }
                    case 407: {
                        this.nql.reportError("Unable to SUBMIT - Not authorized");
                        break;
                    }
                    default: {
                        this.nql.reportError("Unable to SUBMIT - Connection failed");
                        break;
                    }
                }
                this.nql.bFailed = true;
                return;
            }
            String sValue = new String(webdata.readAllBytes());
            webdata.close();
            String urlheader = "";
            int nField = 0;
            String sKey = "";
            // Collects headers by index exactly like the for loops in the other commands.
            String sHead = connection.getHeaderField(nField);
            while (sHead != null) {
                sKey = connection.getHeaderFieldKey(nField);
                if (sKey != null) {
                    urlheader = urlheader + sKey + ": ";
                }
                urlheader = urlheader + sHead + "\n";
                ++nField;
                sHead = connection.getHeaderField(nField);
            }
            // httpAction records which method was actually used.
            if (bPost) {
                this.nql.vars.setVar("httpAction", "POST");
            }
            else {
                this.nql.vars.setVar("httpAction", "GET");
            }
            this.nql.vars.setVar("httpData", "");
            this.nql.vars.setVar("httpURL", url2.toString());
            this.nql.vars.setVar("httpHeader", urlheader);
            this.nql.stack.pushString(sValue);
            url2 = null;
            urlcon = null;
            this.nql.bFailed = false;
        }
        catch (IOException e) {
            this.nql.reportError("Unable to SUBMIT - " + e.getMessage());
            this.nql.bFailed = true;
        }
    }
    
    /**
     * CHECKPAGE url stores the URL and page text as a baseline and succeeds. CHECKPAGE without
     * arguments fetches the stored URL again: bFailed false means the text changed and becomes the
     * new baseline, true means it is unchanged. These requests do not pass through SetHeaders.
     */
    public void checkpage() {
        boolean bHttps = false;
        this.nql.reduceExpressions();
        String sValue;
        if (this.nql.nParams > 0) {
            // The URL is stored before it is validated, so a rejected URL still replaces the
            // previous one.
            this.sCheckPageURL = this.nql.sItem[1];
            final int begPosHttp = this.sCheckPageURL.toLowerCase().indexOf("http://");
            final int begPosHttps = this.sCheckPageURL.toLowerCase().indexOf("https://");
            if (begPosHttp < 0) {
                if (begPosHttps < 0) {
                    this.sCheckPageURL = "http://" + this.sCheckPageURL;
                }
                else {
                    bHttps = true;
                }
            }
            NQLStdURL url2 = null;
            try {
                if (bHttps) {
                    if (!NQLWeb.bHttpsStreamSet) {
                        this.addHTTPSProtocolHandler();
                        NQLWeb.bHttpsStreamSet = true;
                    }
                    url2 = new NQLStdURL(this.sCheckPageURL);
                }
                else {
                    url2 = new NQLStdURL(this.sCheckPageURL);
                }
            }
            catch (MalformedURLException mfe) {
                this.nql.reportError("Unable to CHECKPAGE - " + mfe.getMessage());
                this.nql.bFailed = true;
                return;
            }
            try {
                HttpURLConnection urlcon = null;
                URLConnection connection;
                if (bHttps) {
                    connection = (HttpsURLConnection)url2.openConnection();
                }
                else {
                    connection = (HttpURLConnection)url2.openConnection();
                }
                connection.setDoInput(true);
                connection.setDoOutput(true);
                final InputStream webdata = connection.getInputStream();
                int nRspCod;
                if ((nRspCod = ((HttpURLConnection)connection).getResponseCode()) >= 400) {
                    switch (nRspCod) {
                        case 404: {
                            this.nql.reportError("Unable to CHECKPAGE - Not found");
                            break;
                        }
                        case 407: {
                            this.nql.reportError("Unable to CHECKPAGE - Not authorized");
                            break;
                        }
                        default: {
                            this.nql.reportError("Unable to CHECKPAGE - Connection failed");
                            break;
                        }
                    }
                    this.nql.bFailed = true;
                    return;
                }
                sValue = new String(webdata.readAllBytes());
                webdata.close();
                // The baseline is replaced even if a different page was stored before, and the
                // command succeeds without comparing.
                this.sCheckPageHtml = sValue;
                this.nql.bFailed = false;
            }
            catch (IOException e) {
                this.nql.reportError("Unable to CHECKPAGE - " + e.getMessage());
                this.nql.bFailed = true;
            }
        }
        else {
            // Uses the URL stored by an earlier checkpage.
            final int begPosHttp = this.sCheckPageURL.toLowerCase().indexOf("http://");
            final int begPosHttps = this.sCheckPageURL.toLowerCase().indexOf("https://");
            if (begPosHttp < 0) {
                if (begPosHttps < 0) {
                    this.sCheckPageURL = "http://" + this.sCheckPageURL;
                }
                else {
                    bHttps = true;
                }
            }
            NQLStdURL url2 = null;
            try {
                if (bHttps) {
                    if (!NQLWeb.bHttpsStreamSet) {
                        this.addHTTPSProtocolHandler();
                        NQLWeb.bHttpsStreamSet = true;
                    }
                    url2 = new NQLStdURL(this.sCheckPageURL);
                }
                else {
                    url2 = new NQLStdURL(this.sCheckPageURL);
                }
            }
            catch (MalformedURLException mfe) {
                this.nql.reportError("Unable to CHECKPAGE - " + mfe.getMessage());
                this.nql.bFailed = true;
                return;
            }
            try {
                HttpURLConnection urlcon = null;
                URLConnection connection;
                if (bHttps) {
                    connection = (HttpsURLConnection)url2.openConnection();
                }
                else {
                    connection = (HttpURLConnection)url2.openConnection();
                }
                connection.setDoInput(true);
                connection.setDoOutput(true);
                final InputStream webdata = connection.getInputStream();
                int nRspCod;
                if ((nRspCod = ((HttpURLConnection)connection).getResponseCode()) >= 400) {
                    switch (nRspCod) {
                        case 404: {
                            this.nql.reportError("Unable to CHECKPAGE - Not found");
                            break;
                        }
                        case 407: {
                            this.nql.reportError("Unable to CHECKPAGE - Not authorized");
                            break;
                        }
                        default: {
                            this.nql.reportError("Unable to CHECKPAGE - Connection failed");
                            break;
                        }
                    }
                    this.nql.bFailed = true;
                    return;
                }
                sValue = new String(webdata.readAllBytes());
                webdata.close();
                // The whole page text is compared; any difference, even in a timestamp embedded in
                // the page, counts as a change.
                if (this.sCheckPageHtml.equals(sValue)) {
                    this.nql.bFailed = true;
                }
                else {
                    this.nql.bFailed = false;
                    this.sCheckPageHtml = sValue;
                }
            }
            catch (IOException e) {
                this.nql.reportError("Unable to CHECKPAGE - " + e.getMessage());
                this.nql.bFailed = true;
            }
        }
    }
    
    /**
     * CHECKPAGEWAIT [interval [, timeout]]: repeatedly fetches the URL stored by checkpage until
     * its text differs from the baseline or the time runs out. Arguments are in seconds,
     * defaulting to 15 and 60; bFailed false means a change was seen.
     */
    public void checkpagewait() {
        boolean bHttps = false;
        int nInterval = 15000;
        int nTimeOut = 60000;
        this.nql.reduceExpressions();
        if (this.nql.nParams > 0) {
            final String sInterval = this.nql.sItem[1];
            try {
                // Seconds are turned into milliseconds, so an interval of 5 sleeps 5000 ms between
                // fetches.
                nInterval = 1000 * this.nql.toInt(sInterval);
            }
            catch (Exception e2) {
                this.nql.reportError("Unable to CHECKPAGEWAIT - invalid parameter");
                this.nql.bFailed = true;
                return;
            }
            if (this.nql.nParams > 1) {
                final String sTimeOut = this.nql.sItem[2];
                try {
                    nTimeOut = 1000 * this.nql.toInt(sTimeOut);
                }
                catch (Exception e2) {
                    this.nql.reportError("Unable to CHECKPAGEWAIT - invalid parameter");
                    this.nql.bFailed = true;
                    return;
                }
            }
        }
        final int begPosHttp = this.sCheckPageURL.toLowerCase().indexOf("http://");
        final int begPosHttps = this.sCheckPageURL.toLowerCase().indexOf("https://");
        if (begPosHttp < 0) {
            if (begPosHttps < 0) {
                this.sCheckPageURL = "http://" + this.sCheckPageURL;
            }
            else {
                bHttps = true;
            }
        }
        // Number of fetches is timeout divided by interval, rounded down: 60 and 15 give 4, 60 and
        // 25 give 2. An interval longer than the timeout gives 0, so no fetch is made and bFailed
        // keeps its earlier value.
        final int nLoop = nTimeOut / nInterval;
        int i = 1;
        while (i <= nLoop) {
            NQLStdURL url2 = null;
            try {
                if (bHttps) {
                    if (!NQLWeb.bHttpsStreamSet) {
                        this.addHTTPSProtocolHandler();
                        NQLWeb.bHttpsStreamSet = true;
                    }
                    url2 = new NQLStdURL(this.sCheckPageURL);
                }
                else {
                    url2 = new NQLStdURL(this.sCheckPageURL);
                }
            }
            catch (MalformedURLException mfe) {
                this.nql.reportError("Unable to CHECKPAGEWAIT - " + mfe.getMessage());
                this.nql.bFailed = true;
                return;
            }
            try {
                HttpURLConnection urlcon = null;
                URLConnection connection;
                if (bHttps) {
                    connection = (HttpsURLConnection)url2.openConnection();
                }
                else {
                    connection = (HttpURLConnection)url2.openConnection();
                }
                connection.setDoInput(true);
                connection.setDoOutput(true);
                final InputStream webdata = connection.getInputStream();
                int nRspCod;
                if ((nRspCod = ((HttpURLConnection)connection).getResponseCode()) >= 400) {
                    switch (nRspCod) {
                        case 404: {
                            this.nql.reportError("Unable to CHECKPAGEWAIT - Not found");
                            break;
                        }
                        case 407: {
                            this.nql.reportError("Unable to CHECKPAGEWAIT - Not authorized");
                            break;
                        }
                        default: {
                            this.nql.reportError("Unable to CHECKPAGEWAIT - Connection failed");
                            break;
                        }
                    }
                    this.nql.bFailed = true;
                    return;
                }
                String sValue = new String(webdata.readAllBytes());
                webdata.close();
                // A change succeeds at once, without sleeping, and becomes the new baseline for
                // later calls.
                if (!this.sCheckPageHtml.equals(sValue)) {
                    this.nql.bFailed = false;
                    this.sCheckPageHtml = sValue;
                    return;
                }
                // The wait happens after each unchanged fetch, including the last, so four
                // unchanged fetches at 15 seconds take about a minute in total.
                try {
                    Thread.sleep(nInterval);
                    ++i;
                    this.nql.bFailed = true;
                }
                catch (InterruptedException ex) {
                    ++i;
                    this.nql.bFailed = true;
                }
            }
            catch (IOException e) {
                // The URL is shown before the error so the log names the page that could not be
                // fetched.
                this.nql.show(this.sCheckPageURL);
                this.nql.reportError("Unable to CHECKPAGEWAIT - " + e.getMessage());
                this.nql.bFailed = true;
                return;
            }
        }
    }
    
    /**
     * Ends referer tracking and forgets the last URL, so a later opensession starts with an empty
     * referer again.
     */
    public void closesession() {
        this.sReferer = "";
        this.bWebSession = false;
    }
    
    /**
     * IDENTITY [agent]: sets the user-agent sent by SetHeaders and used for robots matching. An
     * item of type 1 is read through argumentValue, other items after reduceExpressions; without
     * an argument the value comes from the stack through getString. An empty value restores the
     * default identity.
     */
    public void identity() {
        if (this.nql.nItems > 1) {
            if (this.nql.nItemType[1] == 1) {
                this.sUserIdentity = this.nql.argumentValue(1);
            }
            else {
                this.nql.reduceExpressions();
                this.sUserIdentity = this.nql.sItem[1];
            }
        }
        else {
            this.sUserIdentity = this.nql.stack.getString();
        }
    }
    
    /**
     * IPADDRESS [variable]: asks a fixed web service for a page and extracts the address between
     * "The address" and "is authorized". The result is pushed when there are no parameters, or
     * stored in the named variable otherwise.
     */
    public void ipaddress() {
        final String sURL = "http://connect.webservice.example/authorize/";
        String sValue = "";
        try {
            NQLStdURL url2 = new NQLStdURL(sURL);
            HttpURLConnection urlcon = null;
            urlcon = (HttpURLConnection)url2.openConnection();
            urlcon.setDoInput(true);
            urlcon.setDoOutput(true);
            urlcon.setRequestMethod("GET");
            this.SetHeaders(urlcon);
            final InputStream webdata = urlcon.getInputStream();
            int nRspCod;
            if ((nRspCod = urlcon.getResponseCode()) >= 400) {
                switch (nRspCod) {
                    case 404: {
                        this.nql.reportError("Unable to IPADDRESS - Not found");
                        break;
                    }
                    case 407: {
                        this.nql.reportError("Unable to IPADDRESS - Not authorized");
                        break;
                    }
                    default: {
                        this.nql.reportError("Unable to IPADDRESS - Connection failed");
                        break;
                    }
                }
                this.nql.bFailed = true;
                return;
            }
            sValue = new String(webdata.readAllBytes());
            webdata.close();
            url2 = null;
            urlcon = null;
            String ipAddress = "";
            if (sValue.equals("")) {
                this.nql.reportError("Unable to IPADDRESS - internet connection error");
                this.nql.bFailed = true;
                return;
            }
            boolean bCont = true;
            int nPos = sValue.indexOf("is authorized");
            if (nPos != -1) {
                // Text from "is authorized" onward is dropped, then twelve characters from "The
                // address" are skipped, which covers its eleven letters plus the following space.
                // A body "The address X is authorized" yields "X" after trimming.
                sValue = sValue.substring(0, nPos);
                nPos = sValue.indexOf("The address");
                ipAddress = sValue.substring(nPos + 12);
                ipAddress = ipAddress.trim();
            }
            else {
                bCont = false;
            }
            if (bCont) {
                // With no parameters the address is pushed; otherwise it is stored in the variable
                // named by the first item, created if needed.
                if (this.nql.nParams == 0) {
                    this.nql.stack.pushString(ipAddress);
                }
                else {
                    this.nql.vars.beginAutoDeclare();
                    this.nql.vars.setVar(this.nql.sItem[1], ipAddress);
                    this.nql.vars.endAutoDeclare();
                }
                this.nql.bFailed = false;
                return;
            }
            this.nql.reportError("Unable to IPADDRESS - internet connection error");
            this.nql.bFailed = true;
        }
        catch (MalformedURLException mfe) {
            this.nql.reportError("Unable to GET - " + mfe.getMessage());
            this.nql.bFailed = true;
        }
        catch (IOException e) {
            this.nql.reportError("NQLWeb::ipaddress - an exception occurred");
            this.nql.bFailed = true;
        }
    }
    
    /**
     * ONLINE: succeeds if a connection to the fixed service URL can be opened; no request headers
     * are set, the status code is not read and nothing is pushed.
     */
    public void online() {
        final String sURL = "http://connect.webservice.example/authorize/";
        String sValue = "";
        try {
            NQLStdURL url2 = new NQLStdURL(sURL);
            HttpURLConnection urlcon = null;
            urlcon = (HttpURLConnection)url2.openConnection();
            urlcon.connect();
            this.nql.bFailed = false;
            urlcon = null;
            url2 = null;
        }
        catch (IOException e) {
            this.nql.bFailed = true;
        }
    }
    
    /**
     * Starts referer tracking in SetHeaders; the first request afterwards sends an empty referer
     * because sReferer is still empty.
     */
    public void opensession() {
        this.bWebSession = true;
    }
    
    /**
     * PARSEURL protocol, host, file, port [, dir [, name]]: splits the URL read from the stack
     * with getString into the variables named by the items. The protocol keeps its colon, as in
     * "http:", and file holds the path and query.
     */
    public void parseurl() {
        try {
            this.nql.removeListSeparators();
            final String url = this.nql.stack.getString();
            try {
                final URL url2 = new URL(url);
                final String sProtocol = String.valueOf(url2.getProtocol()) + ":";
                this.nql.vars.setVar(this.nql.sItem[1], sProtocol);
                this.nql.vars.setVar(this.nql.sItem[2], url2.getHost());
                this.nql.vars.setVar(this.nql.sItem[3], url2.getFile());
                // Without an explicit port a default is chosen from the protocol; any protocol not
                // listed keeps 80.
                int port = url2.getPort();
                if (port == -1) {
                    port = 80;
                    if (sProtocol.equals("http:")) {
                        port = 80;
                    }
                    if (sProtocol.equals("ftp:")) {
                        port = 21;
                    }
                    if (sProtocol.equals("telnet:")) {
                        port = 23;
                    }
                    if (sProtocol.equals("news:")) {
                        port = 119;
                    }
                }
                final String sPort = Integer.toString(port);
                this.nql.vars.setVar(this.nql.sItem[4], sPort);
                // Directory and name split at the last slash of the file part:
                // "/docs/a/index.html?x=1" gives "/docs/a/" and "index.html?x=1". With no slash at
                // all the directory is empty and the name is the whole text.
                if (this.nql.nItems > 5) {
                    final String path = url2.getFile();
                    final int nEnd = path.lastIndexOf("/");
                    this.nql.vars.setVar(this.nql.sItem[5], path.substring(0, nEnd + 1));
                }
                if (this.nql.nItems > 6) {
                    final String sFile = url2.getFile();
                    final int nEnd = sFile.lastIndexOf("/");
                    this.nql.vars.setVar(this.nql.sItem[6], sFile.substring(nEnd + 1));
                }
            }
            catch (MalformedURLException e) {
                this.nql.reportError("Unable to PARSEURL - " + e.getMessage());
                this.nql.bFailed = true;
            }
        }
        catch (Exception e2) {
            this.nql.reportError("Unable to PARSEURL - " + e2.getMessage());
            this.nql.bFailed = true;
        }
    }
    
    /**
     * PROXYIDENTITY user, password: sets the Basic proxy credentials that SetHeaders sends with
     * every later request while the username is non-empty.
     */
    void proxyidentity() {
        this.nql.reduceExpressions();
        this.sProxyLogonMethod = "basic";
        this.sProxyLogonUsername = this.nql.argumentValue(1);
        this.sProxyLogonPassword = this.nql.argumentValue(2);
    }
    
    /**
     * WEBIDENTITY user, password: sets the Basic credentials that SetHeaders sends as
     * Authorization with every later request; an empty username stops them being sent.
     */
    public void webidentity() {
        this.nql.reduceExpressions();
        this.sLogonUsername = this.nql.argumentValue(1);
        this.sLogonPassword = this.nql.argumentValue(2);
    }
    
    /**
     * PUTFILE url, file: reads the whole local file and pushes it onto the stack as binary. It
     * then writes the same bytes to the URL connection's output stream and reads the response.
     */
    public void putfile() {
        try {
            byte[] bArray = null;
            int nBytes = 0;
            this.nql.reduceExpressions();
            String sFile = "";
            // The local file is the second item and the URL the first, both taken from sItem after
            // reduction.
            sFile = this.nql.sItem[2];
            try {
                final NQLStdFile fileFind = new NQLStdFile(sFile);
                if (!fileFind.exists()) {
                    this.nql.reportError("Unable to putfile - file not found: " + sFile);
                    this.nql.bFailed = true;
                    return;
                }
                final FileInputStream fileLoad = new FileInputStream(fileFind.getFileObj());
                // The buffer is sized from the file length, and nBytes records how many bytes the
                // single read returned; only that many are pushed and sent.
                bArray = new byte[(int)fileFind.length()];
                nBytes = 0;
                nBytes = fileLoad.read(bArray);
                this.nql.stack.pushBinary(bArray, nBytes);
                fileLoad.close();
                this.nql.bFailed = false;
            }
            catch (IOException e) {
                final String sMsg = e.getMessage();
                this.nql.reportError("NQLFTP:putfile - an exception occurred\n" + sMsg);
                this.nql.bFailed = true;
            }
            try {
                String url = this.nql.sItem[1];
                final int begPosHttp = url.indexOf("http://");
                // Here the scheme test is case-sensitive, unlike get and post, and HTTPS does not
                // trigger the protocol handler setup.
                if (begPosHttp < 0 && url.indexOf("https://") < 0) {
                    url = "http://" + url;
                }
                final NQLStdURL url2 = new NQLStdURL(url);
                // A plain URLConnection is used with no request method set and no SetHeaders call,
                // so identity, credentials, cookie and added headers are not applied.
                final URLConnection urlcon = url2.openConnection();
                urlcon.setDoOutput(true);
                final OutputStream putdata = urlcon.getOutputStream();
                final String sValue = "";
                putdata.write(bArray, 0, nBytes);
                putdata.close();
                // The response stream is opened and closed only to complete the exchange; its
                // content is not read.
                urlcon.getInputStream().close();
                this.nql.bFailed = false;
            }
            catch (IOException e) {
                final String sMsg = e.getMessage();
                this.nql.reportError("NQLFTP:putfile - an exception occurred\n" + sMsg);
                this.nql.bFailed = true;
            }
        }
        catch (Exception e2) {
            this.nql.reportError("NQLFTP::putfile - an exception occurred");
            if (e2.getMessage() != null) {
                this.nql.reportError(e2.getMessage());
            }
            this.nql.bFailed = true;
        }
    }
    
    /**
     * SETCOOKIE [value]: takes the cookie from an argument or pops it from the stack. Only a
     * non-empty value arms bCookieSet, and SetHeaders sends it with the next request only.
     */
    public void setcookie() {
        if (this.nql.nItems > 1) {
            if (this.nql.nItemType[1] == 1) {
                this.sCookie = this.nql.argumentValue(1);
            }
            else {
                this.nql.reduceExpressions();
                this.sCookie = this.nql.sItem[1];
            }
        }
        else {
            this.sCookie = this.nql.stack.popString();
        }
        if (this.sCookie.length() > 0) {
            this.bCookieSet = true;
        }
    }
    
    /**
     * ADDHEADER "Name: value": appends the text plus "|" to the pending list, so two calls leave
     * "A: 1|B: 2|". Empty text is ignored; text without a colon is kept but later dropped by
     * SetHeaders.
     */
    public void addheader() {
        String sHead = "";
        if (this.nql.nItemType[1] == 1) {
            sHead = this.nql.argumentValue(1);
        }
        else {
            this.nql.reduceExpressions();
            sHead = this.nql.sItem[1];
        }
        if (sHead.length() > 0) {
            this.sHeaders = this.sHeaders + sHead + "|";
        }
    }
    
    void absurl() {
        this.nql.reduceExpressions();
        if (this.nql.nItems != 2) {
            this.nql.reportError("ABSURL: Incomplete statement - one argument expected.");
            return;
        }
        String sURL = this.nql.stack.getString();
        String sBaseURL = "";
        if (this.nql.nItemType[1] == 2) {
            sBaseURL = this.nql.sItem[1];
        }
        else {
            if (this.nql.nItemType[1] != 1) {
                this.nql.reportError("ABSURL: Incomplete statement - variable or literal argument expected.");
                return;
            }
            sBaseURL = this.nql.argumentValue(1);
        }
        // A URL that already starts with one of these schemes is left on the stack unchanged.
        if (sURL.startsWith("http:") || sURL.startsWith("https:") || sURL.startsWith("ftp:") || sURL.startsWith("file:")) {
            return;
        }
        String sProtocol = "";
        String sServer = "";
        String sObject = "";
        // A base with "//" is split by java.net.URL into protocol, authority and file; otherwise
        // the text is split at its first '/', so "host/dir" gives server "host" and object "/dir"
        // with no protocol.
        if (sBaseURL.indexOf("//") >= 0) {
            URL urlBase = null;
            try {
                urlBase = new URL(sBaseURL);
            }
            catch (MalformedURLException e) {
                this.nql.reportError("Base URL - " + sBaseURL + " does not appear valid");
                return;
            }
            sProtocol = urlBase.getProtocol();
            sServer = urlBase.getAuthority();
            sObject = urlBase.getFile();
        }
        else {
            final int nPos = sBaseURL.indexOf(47);
            if (nPos != -1) {
                sServer = sBaseURL.substring(0, nPos);
                sObject = sBaseURL.substring(nPos);
            }
            else {
                sServer = sBaseURL;
            }
        }
        if (sURL.startsWith("/")) {
            sObject = "";
        }
        // The last path segment is treated as a file and removed only when a dot follows the last
        // slash: "/dir/page.html" becomes "/dir", while "/v1.2/x" is kept whole.
        final int nPos2 = sObject.lastIndexOf(47);
        final int nPos3 = sObject.lastIndexOf(46);
        if (nPos2 != -1 && nPos3 != -1 && nPos2 < nPos3) {
            sObject = sObject.substring(0, nPos2);
        }
        if (sProtocol.length() > 0) {
            sBaseURL = sProtocol + "://" + sServer + sObject;
        }
        else {
            sBaseURL = sServer + sObject;
        }
        // Exactly one slash separates base and URL: the base is given a trailing slash and a
        // leading slash is removed from the URL.
        if (!sBaseURL.endsWith("/")) {
            sBaseURL += "/";
        }
        if (sURL.startsWith("/")) {
            sURL = sURL.substring(1);
        }
        // The original relative URL is popped and the absolute one pushed in its place.
        this.nql.stack.popString();
        this.nql.stack.pushString(sBaseURL + sURL);
    }
    
    /**
     * CRAWL has two forms. With at most one argument it lists the double-quoted href links found
     * in HTML on the stack and pushes them as newline-separated text. With a URL and depth, plus
     * an optional continuation text and link type, it crawls the site through CrawlAndDownload and
     * reports CrawlCount, CrawlErrors and CrawlLog.
     */
    void crawl() {
        this.nql.reduceExpressions();
        if (this.nql.nItems <= 2) {
            String sBaseURL = "";
            if (this.nql.nItems > 1) {
                if (this.nql.nItemType[1] == 1) {
                    sBaseURL = this.nql.argumentValue(1);
                }
                else {
                    if (this.nql.nItemType[1] != 2) {
                        this.nql.reportError("CRAWL: Incomplete statement - variable or literal argument expected.");
                        return;
                    }
                    sBaseURL = this.nql.sItem[1];
                }
            }
            // The trailing slash is dropped because relative links are joined with a leading "/".
            if (sBaseURL.endsWith("/")) {
                sBaseURL = sBaseURL.substring(0, sBaseURL.length() - 1);
            }
            String sLinks = "";
            String sHTML = this.nql.stack.getString();
            String sHtml = sHTML;
            // Searches run on a lowercase copy while text is cut from the original; both copies
            // are cut and trimmed in step so that positions found in one index the other.
            sHtml = sHtml.toLowerCase();
            int nPos = sHtml.indexOf("<a");
            while (nPos != -1) {
                sHTML = sHTML.substring(nPos + 2);
                sHtml = sHtml.substring(nPos + 2);
                sHTML = sHTML.trim();
                sHtml = sHtml.trim();
                if (sHtml.startsWith("href")) {
                    sHTML = sHTML.substring(4);
                    sHtml = sHtml.substring(4);
                    sHTML = sHTML.trim();
                    sHtml = sHtml.trim();
                    if (sHtml.startsWith("=")) {
                        sHTML = sHTML.substring(1);
                        sHtml = sHtml.substring(1);
                        sHTML = sHTML.trim();
                        sHtml = sHtml.trim();
                        if (sHTML.startsWith("\"")) {
                            sHTML = sHTML.substring(1);
                            sHtml = sHtml.substring(1);
                            sHTML = sHTML.trim();
                            sHtml = sHtml.trim();
                            nPos = sHtml.indexOf("\"");
                            if (nPos != -1) {
                                String sLink = sHTML.substring(0, nPos);
                                // mailto links are skipped, and values starting with http:, https:
                                // or ftp: are kept as they are.
                                if (!sLink.startsWith("mailto:")) {
                                    if (!sLink.startsWith("http:") && !sLink.startsWith("https:") && !sLink.startsWith("ftp:")) {
                                        if (!sLink.startsWith("/")) {
                                            sLink = "/" + sLink;
                                        }
                                        sLink = sBaseURL + sLink;
                                    }
                                    sLinks = sLinks + sLink + "\n";
                                }
                            }
                        }
                    }
                }
                // The next search starts after the text consumed so far, which still includes the
                // link just read.
                nPos = sHtml.indexOf("<a");
            }
            this.nql.stack.pushString(sLinks);
        }
        else {
            // Counters, log and visited list are reset so a crawl never reports figures from an
            // earlier crawl or download.
            this.nCrawlPages = 0;
            this.sDownloads = "";
            this.sPreviousLinks = "";
            this.nCrawlErrors = 0;
            this.sCrawlLog = "";
            final String sBaseURL = this.nql.argumentValue(1);
            int nDepth = Integer.valueOf(this.nql.argumentValue(2));
            // A depth below 1 is raised to 1, meaning only the start page is scanned.
            if (nDepth < 1) {
                nDepth = 1;
            }
            this.sContinuationText = "";
            if (this.nql.nItems > 3) {
                this.sContinuationText = this.nql.argumentValue(3);
            }
            String sLinkType = "";
            // A third argument equal to "server", "all" or "domain" is taken as the link type
            // instead of continuation text, so crawl url, 2, "server" works without a placeholder.
            if (this.sContinuationText.compareToIgnoreCase("server") == 0 || this.sContinuationText.compareToIgnoreCase("all") == 0 || this.sContinuationText.compareToIgnoreCase("domain") == 0) {
                sLinkType = this.sContinuationText;
                this.sContinuationText = "";
            }
            // A fourth argument always sets the link type, overriding the shortcut above.
            if (this.nql.nItems > 4) {
                sLinkType = this.nql.argumentValue(4);
            }
            String sServer;
            try {
                final NQLStdURL uTestURL = new NQLStdURL(sBaseURL);
                sServer = uTestURL.getHost();
            }
            catch (MalformedURLException e) {
                this.nql.reportError("Cannot crawl - invalid URL");
                this.nql.bFailed = true;
                return;
            }
            // The start URL is marked as visited before crawling so links back to it are not
            // followed.
            this.sPreviousLinks = sBaseURL + "\n";
            // Any value other than "server" or "all", including an empty one, selects the domain
            // filter.
            if (sLinkType.compareToIgnoreCase("server") == 0) {
                this.nLinkType = 0;
            }
            else if (sLinkType.compareToIgnoreCase("all") == 0) {
                this.nLinkType = 1;
            }
            else {
                this.nLinkType = 2;
            }
            this.sCrawlServer = sServer;
            this.sCrawlDomain = sServer;
            final int nPos2 = this.sCrawlDomain.indexOf(46);
            final int nPos3 = this.sCrawlDomain.lastIndexOf(46);
            if (nPos2 != -1 && nPos3 != -1 && nPos3 > nPos2) {
                this.sCrawlDomain = this.sCrawlDomain.substring(nPos2 + 1);
            }
            String sMsg = "  Crawling " + sBaseURL + " to " + nDepth + " levels";
            this.nql.addToExecutionLog(sMsg);
            sMsg = "Crawling site " + sBaseURL + " to " + nDepth + " levels";
            this.sCrawlLog = sMsg + "\r\n";
            // An empty file type makes CrawlAndDownload push each scanned page onto the stack and
            // download nothing.
            this.CrawlAndDownload(sBaseURL, "", nDepth, "", false, false, false);
            // Cleared after the crawl so that a cancellation does not carry over to the next
            // command on this instance.
            this.bScriptCanceled = false;
            String sValue = "" + this.nCrawlPages;
            int nVar = this.nql.vars.getVarIndex("CrawlCount");
            this.nql.vars.setVar(nVar, sValue);
            sValue = "" + this.nCrawlErrors;
            nVar = this.nql.vars.getVarIndex("CrawlErrors");
            this.nql.vars.setVar(nVar, sValue);
            // Success depends only on at least one page having been scanned.
            if (this.nCrawlPages > 0) {
                this.nql.bFailed = false;
            }
            else {
                this.nql.bFailed = true;
            }
            sMsg = "  Total of " + this.nCrawlPages + " page" + ((this.nCrawlPages != 1) ? "s" : "") + " retrieved";
            this.nql.addToExecutionLog(sMsg);
            // The first two characters, the indentation used in the execution log, are removed for
            // the crawl log.
            this.sCrawlLog += sMsg.substring(2) + "\r\n";
            if (this.nCrawlErrors > 0) {
                sMsg = this.nCrawlErrors + " page" + ((this.nCrawlErrors != 1) ? "s" : "") + " could not be accessed due to communication errors";
                this.sCrawlLog += sMsg + "\r\n";
            }
            nVar = this.nql.vars.getVarIndex("CrawlLog");
            this.nql.vars.setVar(nVar, this.sCrawlLog);
            this.sPreviousLinks = "";
            this.sCrawlLog = "";
        }
    }
    
    /**
     * DOWNLOAD url, depth, types [, path, overwrite, continuation, notify, linktype]: crawls the
     * site and saves linked files whose extension is in the comma-separated type list. It reports
     * DownloadFiles, DownloadCount, DownloadErrors and DownloadLog, and succeeds only if at least
     * one file was saved.
     */
    void download() {
        this.nDownloads = 0;
        this.sDownloads = "";
        this.sPreviousLinks = "";
        this.nCrawlPages = 0;
        this.nCrawlErrors = 0;
        boolean bOnStack = false;
        this.sCrawlLog = "";
        this.nql.reduceExpressions();
        String sBaseURL = this.nql.argumentValue(1);
        // A URL wrapped in parentheses means the start page is taken from the stack; the URL
        // without the parentheses is still used to resolve relative links.
        if (sBaseURL.startsWith("(") && sBaseURL.endsWith(")")) {
            bOnStack = true;
            sBaseURL = sBaseURL.substring(1, sBaseURL.length() - 1);
        }
        int nDepth = Integer.valueOf(this.nql.argumentValue(2));
        if (nDepth < 1) {
            nDepth = 1;
        }
        String sFiletype = this.nql.argumentValue(3);
        // An empty type list becomes "*", which matches every link type.
        if (sFiletype.equals("")) {
            sFiletype = "*";
        }
        String sPath = "";
        if (this.nql.nItems > 4) {
            sPath = this.nql.argumentValue(4);
        }
        // A path that does not already end in '/' or '\' gets the platform separator, so "out"
        // becomes "out/" on a Unix-like system.
        if (!sPath.equals("") && !sPath.endsWith("/") && !sPath.endsWith("\\")) {
            sPath = sPath + File.separator;
        }
        boolean bOverwrite = false;
        if (this.nql.nItems > 5) {
            // Overwrite and notify are integers: any non-zero value turns them on.
            bOverwrite = (Integer.valueOf(this.nql.argumentValue(5)) != 0);
        }
        this.sContinuationText = "";
        if (this.nql.nItems > 6) {
            this.sContinuationText = this.nql.argumentValue(6);
        }
        boolean bNotify = false;
        if (this.nql.nItems > 7) {
            bNotify = (Integer.valueOf(this.nql.argumentValue(7)) != 0);
        }
        String sLinkType = "";
        if (this.nql.nItems > 8) {
            sLinkType = this.nql.argumentValue(8);
        }
        // The link type is read only from the eighth argument; unlike crawl, a link type in the
        // continuation position is not recognized.
        if (sLinkType.compareToIgnoreCase("server") == 0) {
            this.nLinkType = 0;
        }
        else if (sLinkType.compareToIgnoreCase("all") == 0) {
            this.nLinkType = 1;
        }
        else {
            this.nLinkType = 2;
        }
        String sServer;
        try {
            final NQLStdURL uTestURL = new NQLStdURL(sBaseURL);
            sServer = uTestURL.getHost();
        }
        catch (MalformedURLException e) {
            this.nql.reportError("Cannot download - invalid URL");
            this.nql.bFailed = true;
            return;
        }
        this.sPreviousLinks = sBaseURL + "\n";
        this.sCrawlServer = sServer;
        this.sCrawlDomain = sServer;
        final int nPos = this.sCrawlDomain.indexOf(46);
        final int nPos2 = this.sCrawlDomain.lastIndexOf(46);
        if (nPos != -1 && nPos2 != -1 && nPos2 > nPos) {
            this.sCrawlDomain = this.sCrawlDomain.substring(nPos + 1);
        }
        this.sCrawlLog = this.sCrawlLog + "Start download crawl of " + sBaseURL + "\r\n";
        String sMsg = "  Scanning to " + nDepth + " levels for ." + sFiletype + " files";
        this.nql.addToExecutionLog(sMsg);
        sMsg = "Crawling site " + sBaseURL + " to " + nDepth + " levels to download " + sFiletype + " files";
        this.sCrawlLog = sMsg + "\r\n";
        // Cleared before crawling so that a cancellation from an earlier command does not stop
        // this one immediately.
        this.bScriptCanceled = false;
        this.CrawlAndDownload(sBaseURL, sFiletype, nDepth, sPath, bOverwrite, bNotify, bOnStack);
        int nVar = this.nql.vars.getVarIndex("DownloadFiles");
        // Newline-separated filespecs of the saved files.
        this.nql.vars.setVar(nVar, this.sDownloads);
        String sValue = "" + this.nDownloads;
        nVar = this.nql.vars.getVarIndex("DownloadCount");
        this.nql.vars.setVar(nVar, sValue);
        sValue = "" + this.nCrawlErrors;
        nVar = this.nql.vars.getVarIndex("DownloadErrors");
        this.nql.vars.setVar(nVar, sValue);
        if (this.nDownloads > 0) {
            this.nql.bFailed = false;
        }
        else {
            this.nql.bFailed = true;
        }
        sMsg = "  Total of " + this.nCrawlPages + " page" + ((this.nCrawlPages != 1) ? "s" : "") + " crawled";
        this.sCrawlLog = this.sCrawlLog + sMsg + "\r\n";
        sMsg = "  Total of " + this.nDownloads + " files downloaded";
        this.nql.addToExecutionLog(sMsg);
        this.sCrawlLog = this.sCrawlLog + sMsg.substring(2) + "\r\n";
        if (this.nCrawlErrors > 0) {
            sMsg = this.nCrawlErrors + " web page" + ((this.nCrawlErrors != 1) ? "s" : "") + " could not be accessed due to communication errors";
            this.sCrawlLog = this.sCrawlLog + sMsg + "\r\n";
        }
        nVar = this.nql.vars.getVarIndex("DownloadLog");
        this.nql.vars.setVar(nVar, this.sCrawlLog);
        this.sPreviousLinks = "";
        this.sCrawlLog = "";
    }
    
    /**
     * FETCH base, pattern [, linktext]: for each double-quoted href link in the HTML on the stack,
     * optionally only those containing linktext, the page is fetched with GetPage and tested with
     * MatchFunc.matchPattern. The number of pages for which it returns 0 is pushed as a string.
     */
    void fetch() {
        int nPages = 0;
        String sPage = "";
        String sLinkText = "";
        this.nql.reduceExpressions();
        if (this.nql.nItems < 3 || this.nql.nItems > 4) {
            this.nql.reportError("Syntax error FETCH - two arguments expected.");
            return;
        }
        String sBaseURL = "";
        String sPattern = "";
        if (this.nql.nItemType[1] == 1) {
            sBaseURL = this.nql.argumentValue(1);
        }
        else {
            if (this.nql.nItemType[1] != 2) {
                this.nql.reportError("Incomplete statement FETCH - variable or literal argument expected.");
                return;
            }
            sBaseURL = this.nql.sItem[1];
        }
        if (this.nql.nItemType[2] == 1) {
            sPattern = this.nql.argumentValue(2);
        }
        else {
            if (this.nql.nItemType[2] != 2) {
                this.nql.reportError("Incomplete statement FETCH - variable or literal argument expected - arg 1.");
                return;
            }
            sPattern = this.nql.sItem[2];
        }
        if (this.nql.nItems > 3) {
            if (this.nql.nItemType[3] == 1) {
                sLinkText = this.nql.argumentValue(3);
            }
            else {
                if (this.nql.nItemType[3] != 2) {
                    this.nql.reportError("Incomplete statement FETCH - variable or literal argument expected - arg 2.");
                    return;
                }
                sLinkText = this.nql.sItem[3];
            }
        }
        // The trailing slash is dropped because relative links are joined with a leading "/".
        if (sBaseURL.endsWith("/")) {
            sBaseURL = sBaseURL.substring(0, sBaseURL.length() - 1);
        }
        String sLink = "";
        String sLinks = "";
        String sHTML = this.nql.stack.getString();
        String sHtml = sHTML;
        sHtml = sHtml.toLowerCase();
        int nPos = sHtml.indexOf("<a");
        while (nPos != -1) {
            sHTML = sHTML.substring(nPos + 2);
            sHtml = sHtml.substring(nPos + 2);
            sHTML = sHTML.trim();
            sHtml = sHtml.trim();
            if (sHtml.startsWith("href")) {
                sHTML = sHTML.substring(4);
                sHtml = sHtml.substring(4);
                sHTML = sHTML.trim();
                sHtml = sHtml.trim();
                if (sHtml.startsWith("=")) {
                    sHTML = sHTML.substring(1);
                    sHtml = sHtml.substring(1);
                    sHTML = sHTML.trim();
                    sHtml = sHtml.trim();
                    if (sHTML.startsWith("\"")) {
                        sHTML = sHTML.substring(1);
                        sHtml = sHtml.substring(1);
                        sHTML = sHTML.trim();
                        sHtml = sHtml.trim();
                        nPos = sHtml.indexOf("\"");
                        if (nPos != -1) {
                            sLink = sHTML.substring(0, nPos);
                            // Links not starting with "http:" are treated as relative and joined
                            // to the base.
                            if (!sLink.startsWith("http:")) {
                                if (!sLink.startsWith("/")) {
                                    sLink = "/" + sLink;
                                }
                                sLink = sBaseURL + sLink;
                            }
                            // An empty link text accepts every link; otherwise the text must occur
                            // anywhere in the built URL.
                            if (sLinkText.equals("") || sLink.indexOf(sLinkText) != -1) {
                                sPage = this.GetPage(sLink);
                                if (sPage != null) {
                                    // The page is pushed twice before matching; afterwards one
                                    // string is popped when matchPattern returns 0 and two
                                    // otherwise.
                                    this.nql.stack.pushString(sPage);
                                    this.nql.stack.pushString(sPage);
                                    final int nMatch = MatchFunc.matchPattern(sPattern, false, false, this.nql);
                                    if (nMatch == 0) {
                                        ++nPages;
                                        this.nql.stack.popString();
                                    }
                                    else {
                                        this.nql.stack.popString();
                                        this.nql.stack.popString();
                                    }
                                    sPage = "";
                                }
                            }
                        }
                    }
                }
            }
            nPos = sHtml.indexOf("<a");
        }
        // The count is pushed even when no link was found, in which case it is "0".
        this.nql.stack.pushString(nPages + "");
    }
    
    /**
     * GETOBJECT url, method [, interface]: posts the message on the stack as a SOAP call through
     * soapPost and copies the text inside the first "<__return" element of the reply into the
     * variable named method plus "Return". Only available when nql.isEnterprise() is true.
     */
    void getobject() {
        if (!this.nql.isEnterprise()) {
            this.nql.reportError("getobject is only available in the NQL enterprise edition");
            this.nql.bFailed = true;
            return;
        }
        this.nql.reduceExpressions();
        final String sURL = this.nql.argumentValue(1);
        final String sMethod = this.nql.argumentValue(2);
        String sInterface = "";
        if (this.nql.nItems > 3) {
            sInterface = this.nql.argumentValue(3);
        }
        final String sReturnName = sMethod + "Return";
        // Any pending headers from addheader are replaced by the call headers, which soapPost
        // sends and uses up through SetHeaders.
        this.sHeaders = "MessageType: Call|";
        final String sHeaders = this.sHeaders;
        this.sHeaders = sHeaders + "MethodName: " + sMethod + "|";
        if (!sInterface.equals("")) {
            final String sHeaders2 = this.sHeaders;
            this.sHeaders = sHeaders2 + "InterfaceName: " + sInterface + "|";
        }
        String sMsg = this.nql.stack.getString();
        final int nResult = this.soapPost(sURL, sMsg);
        if (nResult == 0) {
            final int nLen = this.nql.stack.getSize();
            sMsg = "    Successful, " + nLen + " bytes";
            String sValue = this.nql.stack.getString();
            // The return variable is emptied first, so it stays empty when the reply has no
            // complete return element.
            this.nql.vars.setVar(this.nql.vars.getVarIndex(sReturnName), "");
            // Nine characters skip "<__return", then everything up to the next ">" skips its
            // attributes: a reply holding "<__return type=\"x\">42</__return>" gives "42".
            int nPos = sValue.indexOf("<__return");
            if (nPos != -1) {
                sValue = sValue.substring(nPos + 9);
                nPos = sValue.indexOf(">");
                if (nPos != -1) {
                    sValue = sValue.substring(nPos + 1);
                    nPos = sValue.indexOf("</__return");
                    if (nPos != -1) {
                        sValue = sValue.substring(0, nPos);
                        this.nql.vars.setVar(this.nql.vars.getVarIndex(sReturnName), sValue);
                    }
                }
            }
            this.nql.addToExecutionLog(sMsg);
            this.nql.bFailed = false;
        }
        else {
            // soapPost only returns 1 on failure, so the reported error number is always 1 here,
            // with the detail in sErrMsg.
            sMsg = "    ?Error " + nResult + " attempting to get object - " + this.sErrMsg;
            this.nql.addToExecutionLog(sMsg);
            sMsg = "Object retrieval failed (error " + nResult + ") - " + this.sErrMsg;
            this.nql.reportError(sMsg);
            this.nql.bFailed = true;
        }
    }
    
    /**
     * Posts sPost as SOAP text to sURL and pushes the response body; returns 0 on success, or 1
     * with sErrMsg set on any failure.
     */
    private int soapPost(final String sURL, final String sPost) {
        NQLStdURL url = null;
        try {
            url = new NQLStdURL(sURL);
        }
        catch (MalformedURLException mfe) {
            this.sErrMsg = mfe.getMessage();
            return 1;
        }
        try {
            HttpURLConnection urlcon = null;
            urlcon = (HttpURLConnection)url.openConnection();
            urlcon.setDoInput(true);
            urlcon.setDoOutput(true);
            urlcon.setRequestMethod("POST");
            // Set before SetHeaders, so an added Content-Type header replaces it.
            urlcon.setRequestProperty("Content-Type", "text/xml-SOAP");
            this.SetHeaders(urlcon);
            final PrintStream outStream = new PrintStream(urlcon.getOutputStream());
            outStream.print(sPost);
            outStream.close();
            final InputStream webdata = urlcon.getInputStream();
            int nRspCod;
            if ((nRspCod = urlcon.getResponseCode()) >= 400) {
                switch (nRspCod) {
                    case 404: {
                        this.sErrMsg = "Cannot post SOAP: Not found";
                        break;
                    }
                    case 407: {
                        this.sErrMsg = "Cannot post SOAP: Not authorized";
                        break;
                    }
                    default: {
                        this.sErrMsg = "Cannot post SOAP: Connection failed";
                        break;
                    }
                }
                return 1;
            }
            String sValue = new String(webdata.readAllBytes());
            webdata.close();
            this.nql.stack.pushString(sValue);
            return 0;
        }
        catch (IOException e) {
            this.sErrMsg = e.getMessage();
            return 1;
        }
    }
    
    /**
     * Writes JVM-wide system properties, so every instance and thread is affected. With bUse false
     * only proxySet is changed, and host and port keep their last values.
     */
    public static final void setSystemProxyServer(final String sHost, final String sPort, final boolean bUse) {
        if (bUse) {
            System.getProperties().put("proxySet", "true");
            System.getProperties().put("proxyHost", sHost);
            System.getProperties().put("proxyPort", sPort);
        }
        else {
            System.getProperties().put("proxySet", "false");
        }
    }
    
    /**
     * Applies the per-instance request settings to a connection that has not yet connected. Order
     * matters only for the single-use values: the cookie and the pending headers are cleared here,
     * so each is sent with exactly one request.
     */
    private void SetHeaders(final HttpURLConnection urlcon) {
        urlcon.setRequestProperty("accept", "*/*");
        if (this.sUserIdentity.equals("")) {
            urlcon.setRequestProperty("user-agent", this.sDefaultIdentity);
        }
        else {
            urlcon.setRequestProperty("user-agent", this.sUserIdentity);
        }
        if (this.bWebSession) {
            // Sends the previous request's URL and then records this one, so requests A, B, C
            // carry referers "", A and B.
            urlcon.setRequestProperty("referer", this.sReferer);
            this.sReferer = urlcon.getURL().toString();
        }
        if (this.sProxyLogonMethod.equals("basic") && !this.sProxyLogonUsername.equals("")) {
            // Credentials are joined as "user:password" and Base64-encoded, giving a header such
            // as "Basic " followed by the encoded text.
            urlcon.setRequestProperty("Proxy-Authorization", "Basic " + this.EncodeTextBase64(String.valueOf(this.sProxyLogonUsername) + ":" + this.sProxyLogonPassword));
        }
        if (!this.sLogonUsername.equals("")) {
            urlcon.setRequestProperty("Authorization", "Basic " + this.EncodeTextBase64(String.valueOf(this.sLogonUsername) + ":" + this.sLogonPassword));
        }
        // The cookie is cleared after one use; a script that needs it on several requests must
        // call setcookie before each.
        if (this.bCookieSet) {
            urlcon.setRequestProperty("cookie", this.sCookie);
            this.sCookie = "";
            this.bCookieSet = false;
        }
        if (!this.sHeaders.equals("")) {
            String sHead = "";
            // A trailing "|" is ensured so the last entry is terminated and picked up by the loop.
            if (!this.sHeaders.endsWith("|")) {
                final String sHeaders = this.sHeaders;
                this.sHeaders = sHeaders + "|";
            }
            // Pending headers are stored as "Name: value|" entries and consumed here
            int nPos = this.sHeaders.indexOf('|');
            while (nPos != -1) {
                sHead = this.sHeaders.substring(0, nPos);
                this.sHeaders = this.sHeaders.substring(nPos + 1);
                // Entries are split at their first colon: "X-Id: a:b" gives name "X-Id" and value
                // " a:b", leading space included. Entries without a colon are dropped.
                final int nPosColon = sHead.indexOf(58);
                if (nPosColon != -1) {
                    urlcon.setRequestProperty(sHead.substring(0, nPosColon), sHead.substring(nPosColon + 1));
                }
                nPos = this.sHeaders.indexOf('|');
            }
        }
    }
    
    /**
     * Base64-encodes the text for Basic authentication headers, taking only the low eight bits of
     * each char. Each group of three chars becomes four table characters, and index 64 ('=') pads
     * a short last group: "Man" gives "TWFu" and "Ma" gives "TWE=".
     */
    private String EncodeTextBase64(final String sText) {
        final char[] cChar = new char[255];
        final int[] anASCII = new int[3];
        final StringBuffer sBase64Buffer = new StringBuffer();
        final char[] cTable = new char[65];
        final String sASCII = "\b\b\b\b\b\b\b\b\b\t\n\b\f\r\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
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
        final int nChars = sText.length();
        int i = 0;
        while (i < nChars) {
            cChar[i] = sText.charAt(i);
            ++i;
        }
        // For "Man" the indexes are 19, 22, 5 and 46, which the table maps to 'T', 'W', 'F' and
        // 'u'.
        for (i = 0; i < nChars; i += 3) {
            // Missing bytes of the last group are zeroed so they add nothing to the indexes
            // computed from them.
            if (i + 1 >= nChars) {
                cChar[i + 1] = '\0';
            }
            if (i + 2 >= nChars) {
                cChar[i + 2] = '\0';
            }
            int nIndex4 = cChar[i + 2] & 0x3f & 0x3f;
            int nIndex3 = ((cChar[i + 1] & 0xf) << 2 | (cChar[i + 2] & 0xc0) >> 6) & 0x3f;
            int nIndex2 = ((cChar[i] & 3) << 4 | (cChar[i + 1] & 0xf0) >> 4) & 0x3f;
            int nIndex1 = (cChar[i] & 0xfc) >> 2 & 0x3f;
            // With one char left both trailing indexes become padding, and with two chars left
            // only the last: "M" gives "TQ==", "Ma" gives "TWE=".
            if (i + 1 >= nChars) {
                nIndex3 = 64;
                nIndex4 = 64;
            }
            if (i + 2 >= nChars) {
                nIndex4 = 64;
            }
            sBase64Buffer.append(cTable[nIndex1]);
            sBase64Buffer.append(cTable[nIndex2]);
            sBase64Buffer.append(cTable[nIndex3]);
            sBase64Buffer.append(cTable[nIndex4]);
        }
        return sBase64Buffer.toString();
    }
    
    /**
     * Fetches a link for fetch and returns the body, or null on a malformed URL, an error status
     * or an I/O failure, without reporting an error. The request goes through SetHeaders, and the
     * http variables are updated on success.
     */
    private String GetPage(final String sLink) {
        boolean bHttps = false;
        String sUrl = sLink;
        // The scheme test here is case-sensitive, unlike get.
        final int begPosHttp = sLink.indexOf("http://");
        final int begPosHttps = sLink.indexOf("https://");
        if (begPosHttp < 0) {
            if (begPosHttps < 0) {
                sUrl = "http://" + sLink;
            }
            else {
                bHttps = true;
            }
        }
        NQLStdURL url2 = null;
        try {
            if (bHttps) {
                if (!NQLWeb.bHttpsStreamSet) {
                    this.addHTTPSProtocolHandler();
                    NQLWeb.bHttpsStreamSet = true;
                }
                url2 = new NQLStdURL(sUrl);
            }
            else {
                url2 = new NQLStdURL(sUrl);
            }
        }
        catch (MalformedURLException e) {
            return null;
        }
        try {
            HttpURLConnection urlcon = null;
            URLConnection connection;
            if (bHttps) {
                connection = (HttpsURLConnection)url2.openConnection();
            }
            else {
                connection = (HttpURLConnection)url2.openConnection();
            }
            connection.setDoInput(true);
            connection.setDoOutput(true);
            ((HttpURLConnection)connection).setRequestMethod("GET");
            this.SetHeaders((HttpURLConnection)connection);
            final InputStream webdata = connection.getInputStream();
            final int nRspCod;
            if ((nRspCod = ((HttpURLConnection)connection).getResponseCode()) >= 400) {
                return null;
            }
            String sValue = new String(webdata.readAllBytes());
            webdata.close();
            String urlheader = "";
            int nField = 0;
            String sKey = "";
            for (String sHead = connection.getHeaderField(nField); sHead != null; sHead = connection.getHeaderField(nField)) {
                sKey = connection.getHeaderFieldKey(nField);
                if (sKey != null) {
                    urlheader = urlheader + sKey + ": ";
                }
                urlheader = urlheader + sHead + "\n";
                ++nField;
            }
            this.nql.vars.setVar("httpAction", "GET");
            this.nql.vars.setVar("httpData", "");
            this.nql.vars.setVar("httpURL", url2.toString());
            this.nql.vars.setVar("httpHeader", urlheader);
            url2 = null;
            urlcon = null;
            return sValue;
        }
        catch (IOException e2) {
            return null;
        }
    }
    
    /**
     * Scans one page, saves linked files whose type is listed and recurses into page-like links
     * until the depth is used up. Progress is shared through fields rather than return values:
     * counters, the visited list, the download list, the log, the cancel flag and the link details
     * set by normalizeLink.
     */
    void CrawlAndDownload(final String sURL, String sFiletype, final int nDepth, String sPath, final boolean bOverwrite, final boolean bNotify, final boolean bOnStack) {
        // A cancellation seen at any level makes every pending level return without further work.
        if (this.bScriptCanceled) {
            return;
        }
        // The monitor listener receives the whole seconds since the script started, so 90500 ms
        // gives 90; a false answer cancels the crawl.
        long nElapsedTime = System.currentTimeMillis() - this.nql.msStartTime;
        nElapsedTime /= 1000L;
        if (this.nql.monitorListener != null && !this.nql.monitorListener.doMonitor(this.nql.nRunID, (int)nElapsedTime)) {
            this.bScriptCanceled = true;
            return;
        }
        String sPage = "";
        this.sFilespec = "";
        boolean bDoDownload = false;
        boolean bLinkOK = false;
        boolean bGetImages = false;
        final Vector sFileTypeVector = new Vector();
        int nFileTypeCount = 0;
        // The type list is split at commas, so "gif,jpg" gives "gif" and "jpg", and "pdf" gives
        // "pdf". Spaces are kept, so "gif, jpg" yields " jpg", which does not match the type
        // "jpg".
        if (sFiletype.length() > 0) {
            String sTempFiletype = sFiletype;
            if (!sTempFiletype.endsWith(",")) {
                sTempFiletype += ",";
            }
            for (int nPosComma = sTempFiletype.indexOf(","); nPosComma != -1; nPosComma = sTempFiletype.indexOf(",")) {
                sFileTypeVector.addElement(sTempFiletype.substring(0, nPosComma));
                sTempFiletype = sTempFiletype.substring(nPosComma + 1);
            }
            sTempFiletype = sFiletype;
            sTempFiletype.toLowerCase();
            // Image tags are only turned into links when the list contains one of these
            // extensions; the test is case-sensitive, so "GIF" does not enable it.
            if (sFiletype.indexOf("gif") != -1) {
                bGetImages = true;
            }
            else if (sFiletype.indexOf("jpg") != -1) {
                bGetImages = true;
            }
            else if (sFiletype.indexOf("jpeg") != -1) {
                bGetImages = true;
            }
            else if (sFiletype.indexOf("tif") != -1) {
                bGetImages = true;
            }
            else if (sFiletype.indexOf("bmp") != -1) {
                bGetImages = true;
            }
        }
        else {
            // An empty type list becomes a single empty entry, which matches only links whose
            // sType is empty.
            sFileTypeVector.addElement("");
        }
        nFileTypeCount = sFileTypeVector.size();
        // A page that cannot be fetched counts as an error, is not counted as scanned, and none of
        // its links are followed.
        if (!bOnStack) {
            if (!this.httpGet(sURL)) {
                ++this.nCrawlErrors;
                this.nql.addToExecutionLog("  Unable to retrieve URL - " + sURL);
                return;
            }
            this.sCrawlLog = this.sCrawlLog + "Scanning " + sURL + "\r\n";
            sPage = this.sPage;
        }
        else {
            sPage = this.nql.stack.popString();
            this.sCrawlLog = this.sCrawlLog + "Scanning Page\r\n";
        }
        ++this.nCrawlPages;
        // With no file types this is a plain crawl, and each scanned page is pushed for the
        // script.
        if (sFiletype.equals("")) {
            this.nql.stack.pushString(this.sPage);
        }
        // The untouched page is kept so the frame scan below can start again from it after the
        // link scan has cut down its copies.
        final String sPageSave = sPage;
        String sPageUpper = sPage.toUpperCase();
        if (bGetImages) {
            // Rewrite <IMG ... SRC=...> tags as <A HREF=...> so images are picked up by the link scan
            String sTempPageUpper = sPageUpper;
            // The first pass copies each IMG tag as "<IMG " plus the text from "SRC=" up to, but
            // not including, the next ">"; "<IMG border=0 SRC=\"a.gif\">" becomes "<IMG
            // SRC=\"a.gif\"".
            String sTempPageNormal = sPage;
            String sLeft = "";
            String sNormal = "";
            boolean bFoundImage = false;
            int nPosIMG = sTempPageUpper.indexOf("<IMG");
            while (nPosIMG != -1) {
                sLeft += sTempPageUpper.substring(0, nPosIMG + 4);
                sNormal += sTempPageNormal.substring(0, nPosIMG + 4);
                sTempPageNormal = sTempPageNormal.substring(nPosIMG + 4);
                sTempPageUpper = sTempPageUpper.substring(nPosIMG + 4);
                // An IMG tag with no "SRC=" after it ends the pass; one whose "SRC=" lies beyond
                // its ">" is left unchanged.
                final int nPosSRC = sTempPageUpper.indexOf("SRC=");
                if (nPosSRC != -1) {
                    sLeft += " ";
                    sNormal += " ";
                    final int nPosEND = sTempPageUpper.indexOf(">");
                    if (nPosEND != -1 && nPosSRC < nPosEND) {
                        sLeft += sTempPageUpper.substring(nPosSRC, nPosEND);
                        sNormal += sTempPageNormal.substring(nPosSRC, nPosEND);
                        sTempPageNormal = sTempPageNormal.substring(nPosEND + 1);
                        sTempPageUpper = sTempPageUpper.substring(nPosEND + 1);
                        bFoundImage = true;
                        nPosIMG = sTempPageUpper.indexOf("<IMG");
                    }
                    else {
                        nPosIMG = sTempPageUpper.indexOf("<IMG");
                    }
                }
                else {
                    nPosIMG = -1;
                }
            }
            if (bFoundImage) {
                sLeft += sTempPageUpper;
                sNormal += sTempPageNormal;
                sPage = sNormal;
                sPageUpper = sLeft;
                String sPageUpperLeft = "";
                String sPageUpperRight = "";
                String sPageTempUpper = sPageUpper;
                String sPageNormalLeft = "";
                String sPageNormalRight = "";
                String sPageTempNormal = sPage;
                // The second pass renames "<IMG SRC=" to "<A HREF=" in both copies, so the link
                // scan below treats each image as a link; the search resumes at the same position
                // since the new text is shorter.
                int nPos3 = sPageUpper.indexOf("<IMG SRC=");
                while (nPos3 != -1) {
                    sPageUpperLeft = sPageTempUpper.substring(0, nPos3);
                    sPageNormalLeft = sPageTempNormal.substring(0, nPos3);
                    sPageUpperRight = sPageTempUpper.substring(nPos3 + 9);
                    sPageNormalRight = sPageTempNormal.substring(nPos3 + 9);
                    sPageTempUpper = sPageUpperLeft + "<A HREF=" + sPageUpperRight;
                    sPageTempNormal = sPageNormalLeft + "<a href=" + sPageNormalRight;
                    nPos3 = sPageTempUpper.indexOf("<IMG SRC=", nPos3);
                }
                sPage = sPageTempNormal;
                sPageUpper = sPageTempUpper;
            }
        }
        try {
            // Each "<A" in the uppercase copy starts a candidate link; both copies are cut at the
            // same positions so the original case can be extracted.
            for (int nPos = sPageUpper.indexOf("<A"); nPos != -1; nPos = sPageUpper.indexOf("<A")) {
                sPageUpper = sPageUpper.substring(nPos + 2);
                sPage = sPage.substring(nPos + 2);
                // The tag body runs up to the next ">"; the description runs up to the next
                // "</A>", or is the tag body when none follows, and is what continuation text is
                // searched in.
                nPos = sPageUpper.indexOf(">");
                if (nPos != -1) {
                    String sTemp = sPage.substring(0, nPos);
                    String sTempUpper = sPageUpper.substring(0, nPos);
                    nPos = sPageUpper.indexOf("</A>");
                    String sLinkDesc;
                    if (nPos == -1) {
                        sLinkDesc = sTemp;
                    }
                    else {
                        sLinkDesc = sPage.substring(0, nPos);
                    }
                    nPos = sTempUpper.indexOf("HREF");
                    if (nPos != -1) {
                        sTemp = sTemp.substring(nPos + 4);
                        sTempUpper = sTempUpper.substring(nPos + 4);
                        sTemp.trim();
                        sTempUpper.trim();
                        // A quoted value ends at the next quote; an unquoted value is the rest of
                        // the tag body, so HREF=page.html target=x yields "page.html target=x".
                        if (sTemp.startsWith("=")) {
                            this.sNrmlLink = "";
                            sTemp = sTemp.substring(1);
                            if (sTemp.startsWith("\"")) {
                                sTemp = sTemp.substring(1);
                                nPos = sTemp.indexOf("\"");
                                if (nPos != -1) {
                                    this.sNrmlLink = sTemp.substring(0, nPos);
                                }
                            }
                            else {
                                this.sNrmlLink = sTemp;
                            }
                            if (this.sNrmlLink != "") {
                                final String sOriginalLink = this.sNrmlLink;
                                // normalizeLink resolves the link against the current page's URL
                                // and sets sNrmlLink, sFilespec, sType and sLinkServer; links it
                                // rejects are ignored.
                                if (this.normalizeLink(sURL)) {
                                    switch (this.nLinkType) {
                                        case 0: {
                                            if (this.sLinkServer.indexOf(this.sCrawlServer) != -1) {
                                                bLinkOK = true;
                                                break;
                                            }
                                            bLinkOK = false;
                                            break;
                                        }
                                        case 1: {
                                            bLinkOK = true;
                                            break;
                                        }
                                        case 2: {
                                            if (this.sLinkServer.indexOf(this.sCrawlDomain) != -1) {
                                                bLinkOK = true;
                                                break;
                                            }
                                            bLinkOK = false;
                                            break;
                                        }
                                        default: {
                                            bLinkOK = false;
                                            break;
                                        }
                                    }
                                    // Links already in the visited list are skipped entirely,
                                    // neither downloaded nor followed.
                                    if (bLinkOK && this.sPreviousLinks.indexOf(String.valueOf(this.sNrmlLink) + "\n") == -1) {
                                        boolean bTypeFound = false;
                                        int i = 0;
                                        while (i < nFileTypeCount) {
                                            // A link matches when its type equals a list entry,
                                            // ignoring case, or when an entry is "*".
                                            if (this.sType.compareToIgnoreCase((String)sFileTypeVector.get(i)) == 0 || "*".equals(sFileTypeVector.get(i))) {
                                                bTypeFound = true;
                                                i = nFileTypeCount;
                                            }
                                            ++i;
                                        }
                                        if (bTypeFound && sFiletype != "") {
                                            this.sCrawlLog = this.sCrawlLog + "  Found link " + this.sNrmlLink + "\r\n";
                                            // The matching file link is marked visited so other
                                            // pages that link to it do not consider it again.
                                            this.sPreviousLinks = this.sPreviousLinks + this.sNrmlLink + "\n";
                                            if (bOverwrite) {
                                                bDoDownload = true;
                                            }
                                            if (!bOverwrite) {
                                                try {
                                                    bDoDownload = false;
                                                    // Without overwrite, an existing local file is only
                                                    // replaced when the server's Last-Modified time is
                                                    // later than the file's modification time; a missing
                                                    // or unreadable date keeps the local file.
                                                    final NQLStdFile loc = new NQLStdFile(String.valueOf(sPath) + this.sFilespec);
                                                    if (!loc.exists()) {
                                                        bDoDownload = true;
                                                    }
                                                    else {
                                                        this.sCrawlLog += "    A file by this name already exists in the local directory.\r\n";
                                                        final Date st = new Date(loc.lastModified());
                                                        // getHead pushes the response headers on success,
                                                        // and they are popped straight away here.
                                                        if (this.getHead(this.sNrmlLink)) {
                                                            String sHeader = this.nql.stack.popString();
                                                            sHeader = sHeader.toLowerCase();
                                                            int nPos4 = sHeader.indexOf("last-modified:");
                                                            if (nPos4 != -1) {
                                                                // Fourteen characters skip "last-modified:", and
                                                                // only the rest of that header line is kept.
                                                                sHeader = sHeader.substring(nPos4 + 14);
                                                                sHeader = sHeader.trim();
                                                                nPos4 = sHeader.indexOf("\n");
                                                                if (nPos4 != -1) {
                                                                    sHeader = sHeader.substring(0, nPos4);
                                                                }
                                                                sHeader = sHeader.trim();
                                                                // The header value is lowercased and then parsed
                                                                // as dd mon yyyy hh:mm:ss in GMT. If
                                                                // that fails, the text up to the first comma (the
                                                                // weekday) is removed and parsing is tried again;
                                                                // after that a trailing gmt is also removed.
                                                                // Example: 'day, dd mon yyyy hh:mm:ss gmt' is tried
                                                                // whole, then from 'dd mon', then without 'gmt'.
                                                                DateFormat datf = httpDateFormat();
                                                                // If every parse attempt fails, dat stays null and
                                                                // the file is skipped with the raw header text
                                                                // logged.
                                                                Date dat = null;
                                                                try {
                                                                    dat = datf.parse(sHeader);
                                                                }
                                                                catch (ParseException e) {
                                                                    nPos4 = sHeader.indexOf(",");
                                                                    if (nPos4 != -1) {
                                                                        sHeader = sHeader.substring(nPos4 + 1);
                                                                    }
                                                                    sHeader = sHeader.trim();
                                                                    try {
                                                                        dat = datf.parse(sHeader);
                                                                    }
                                                                    catch (ParseException e2) {
                                                                        if (sHeader.endsWith("gmt")) {
                                                                            sHeader = sHeader.substring(0, sHeader.length() - 3);
                                                                            sHeader = sHeader.trim();
                                                                            try {
                                                                                dat = datf.parse(sHeader);
                                                                            }
                                                                            catch (ParseException ex) {}
                                                                        }
                                                                    }
                                                                }
                                                                if (dat != null) {
                                                                    // Style 3 is DateFormat.SHORT, used only for the log
                                                                    // lines.
                                                                    datf = DateFormat.getDateInstance(3);
                                                                    String sMsg = "    Date on web server: " + datf.format(dat) + "\r\n";
                                                                    this.sCrawlLog += sMsg;
                                                                    sMsg = "    Date on local file: " + datf.format(st) + "\r\n";
                                                                    this.sCrawlLog += sMsg;
                                                                    // Only a strictly later server time triggers a
                                                                    // download; equal times count as current.
                                                                    if (!dat.before(st) && !dat.equals(st)) {
                                                                        bDoDownload = true;
                                                                        this.sCrawlLog += "    Overwriting, date of file on web server is more recent than date of local file\r\n";
                                                                    }
                                                                    else {
                                                                        this.sCrawlLog += "    Skipping, local file appears to be current\r\n";
                                                                    }
                                                                }
                                                                else {
                                                                    this.sCrawlLog = this.sCrawlLog + "    Skipping, unable to interpret date - " + sHeader + "\r\n";
                                                                }
                                                            }
                                                            else {
                                                                this.sCrawlLog += "    Skipping, no date on this file is available from web server.\r\n";
                                                            }
                                                        }
                                                        else {
                                                            this.sCrawlLog += "    Skipping, unable to access header from web server\r\n";
                                                        }
                                                    }
                                                }
                                                catch (IOException ex2) {}
                                            }
                                            // A filespec already saved during this download is not
                                            // fetched again, even when reached by another link.
                                            if (bDoDownload && this.sDownloads.indexOf(String.valueOf(this.sFilespec) + "\n") != -1) {
                                                bDoDownload = false;
                                            }
                                            if (bDoDownload) {
                                                // The monitor is consulted again before each
                                                // download so long downloads can be cancelled
                                                // between files.
                                                nElapsedTime = System.currentTimeMillis() - this.nql.msStartTime;
                                                nElapsedTime /= 1000L;
                                                if (this.nql.monitorListener != null && !this.nql.monitorListener.doMonitor(this.nql.nRunID, (int)nElapsedTime)) {
                                                    this.bScriptCanceled = true;
                                                    return;
                                                }
                                                // Counted before the attempt and taken back on
                                                // failure, so nDownloads ends as the number of files
                                                // saved.
                                                ++this.nDownloads;
                                                String sLocFilespec = this.sFilespec;
                                                // Only the last path segment names the local file:
                                                // "dir/sub/a.pdf" is saved as path plus "a.pdf", so
                                                // equal names from different directories end in the
                                                // same local file.
                                                final int nPos5 = sLocFilespec.lastIndexOf(47);
                                                if (nPos5 >= 0) {
                                                    sLocFilespec = sLocFilespec.substring(nPos5 + 1);
                                                }
                                                if (sPath.equals("")) {
                                                    this.nql.addToExecutionLog("    Downloading " + sLocFilespec + " from " + this.sNrmlLink);
                                                }
                                                else {
                                                    this.nql.addToExecutionLog("    Downloading " + sPath + sLocFilespec + " from " + this.sNrmlLink);
                                                }
                                                this.sCrawlLog = this.sCrawlLog + "  Downloading " + sPath + sLocFilespec + "\r\n";
                                                // Pending added headers are discarded before each
                                                // download.
                                                this.sHeaders = "";
                                                final boolean bResult = this.httpGetFile(this.sNrmlLink, String.valueOf(sPath) + sLocFilespec);
                                                if (bResult) {
                                                    this.sDownloads = this.sDownloads + this.sFilespec + "\n";
                                                    // With notify on, each saved file raises event -999
                                                    // carrying the run id.
                                                    if (this.nql.notifyListener != null && bNotify) {
                                                        final String sTemp2 = "" + this.nql.nRunID;
                                                        this.nql.notifyListener.doNotify(-999, sTemp2);
                                                    }
                                                }
                                                else {
                                                    this.sCrawlLog = this.sCrawlLog + "    Download failed - " + this.sErrMsg + "\r\n";
                                                    String sMsg = "      ?Error attempting to retrieve data - " + this.sErrMsg;
                                                    this.nql.addToExecutionLog(sMsg);
                                                    sMsg = "Data retrieval failed - " + this.sErrMsg;
                                                    this.nql.reportError(sMsg);
                                                    --this.nDownloads;
                                                }
                                            }
                                        }
                                        // A link is followed as a page when it has no extension,
                                        // an extension of htm, html, asp, nql or dll, or any "?"
                                        // in it, and only while the depth is above 1.
                                        if (sType.equals("") || sType.equals("htm") || sType.equals("html") || sType.equals("asp") || sType.equals("nql") || sType.equals("dll") || this.sNrmlLink.indexOf("?") != -1) {
                                            if (nDepth <= 1) {
                                                continue;
                                            }
                                            // Marked visited before recursing so pages that link
                                            // to each other do not recurse without end.
                                            this.sPreviousLinks = this.sPreviousLinks + this.sNrmlLink + "\n";
                                            // A description containing the continuation text is
                                            // followed at the same depth, for example a "Next"
                                            // link through a list of result pages; other links go
                                            // one level deeper.
                                            if (!this.sContinuationText.equals("")) {
                                                if (sLinkDesc.indexOf(this.sContinuationText) != -1) {
                                                    this.sCrawlLog += "    Following continuation page link\r\n";
                                                    this.CrawlAndDownload(this.sNrmlLink, sFiletype, nDepth, sPath, bOverwrite, bNotify, false);
                                                    if (this.bScriptCanceled) {
                                                        return;
                                                    }
                                                }
                                                else {
                                                    this.sCrawlLog = this.sCrawlLog + "    Following link " + sOriginalLink + "\r\n";
                                                    this.CrawlAndDownload(this.sNrmlLink, sFiletype, nDepth - 1, sPath, bOverwrite, bNotify, false);
                                                    if (this.bScriptCanceled) {
                                                        return;
                                                    }
                                                }
                                            }
                                            else {
                                                this.sCrawlLog = this.sCrawlLog + "    Following link " + sOriginalLink + "\r\n";
                                                this.CrawlAndDownload(this.sNrmlLink, sFiletype, nDepth - 1, sPath, bOverwrite, bNotify, false);
                                            }
                                            this.sCrawlLog = this.sCrawlLog + "Continuing scan of " + sURL + "\r\n";
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex3) {}
        // The frame scan restarts from the saved page and applies the same link, type, download
        // and date rules to the SRC of each "<FRAME " tag.
        sPage = sPageSave;
        sPageUpper = sPage.toUpperCase();
        int nPos3;
        for (nPos3 = sPageUpper.indexOf("<FRAME "); nPos3 != -1; nPos3 = sPageUpper.indexOf("<FRAME ")) {
            sPageUpper = sPageUpper.substring(nPos3 + 6);
            sPage = sPage.substring(nPos3 + 6);
            // The frame tag body runs to the next ">", and its description to the next "</FRAME>".
            nPos3 = sPageUpper.indexOf(">");
            if (nPos3 != -1) {
                String sTemp3 = sPage.substring(0, nPos3);
                String sTempUpper2 = sPageUpper.substring(0, nPos3);
                nPos3 = sPageUpper.indexOf("</FRAME>");
                String sLinkDesc2;
                if (nPos3 == -1) {
                    sLinkDesc2 = sTemp3;
                }
                else {
                    sLinkDesc2 = sPage.substring(0, nPos3);
                }
                nPos3 = sTempUpper2.indexOf("SRC");
                if (nPos3 != -1) {
                    sTemp3 = sTemp3.substring(nPos3 + 3);
                    sTempUpper2 = sTempUpper2.substring(nPos3 + 3);
                    sTemp3.trim();
                    sTempUpper2.trim();
                    if (sTemp3.startsWith("=")) {
                        this.sNrmlLink = "";
                        sTemp3 = sTemp3.substring(1);
                        if (sTemp3.startsWith("\"")) {
                            sTemp3 = sTemp3.substring(1);
                            nPos3 = sTemp3.indexOf("\"");
                            if (nPos3 != -1) {
                                this.sNrmlLink = sTemp3.substring(0, nPos3);
                            }
                        }
                        else {
                            this.sNrmlLink = sTemp3;
                        }
                        if (this.sNrmlLink != "") {
                            final String sOriginalLink2 = this.sNrmlLink;
                            if (this.normalizeLink(sURL)) {
                                switch (this.nLinkType) {
                                    case 0: {
                                        if (this.sLinkServer.indexOf(this.sCrawlServer) != -1) {
                                            bLinkOK = true;
                                            break;
                                        }
                                        bLinkOK = false;
                                        break;
                                    }
                                    case 1: {
                                        bLinkOK = true;
                                        break;
                                    }
                                    case 2: {
                                        if (this.sLinkServer.indexOf(this.sCrawlDomain) != -1) {
                                            bLinkOK = true;
                                            break;
                                        }
                                        bLinkOK = false;
                                        break;
                                    }
                                    default: {
                                        bLinkOK = false;
                                        break;
                                    }
                                }
                                if (bLinkOK && this.sPreviousLinks.indexOf(String.valueOf(this.sNrmlLink) + "\n") == -1) {
                                    boolean bTypeFound2 = false;
                                    int i = 0;
                                    while (i < nFileTypeCount) {
                                        if (this.sType.compareToIgnoreCase((String)sFileTypeVector.get(i)) == 0 || "*".equals(sFileTypeVector.get(i))) {
                                            bTypeFound2 = true;
                                            i = nFileTypeCount;
                                        }
                                        ++i;
                                    }
                                    if (bTypeFound2 && sFiletype != "") {
                                        this.sCrawlLog = this.sCrawlLog + "  Found link " + this.sNrmlLink + "\r\n";
                                        this.sPreviousLinks = this.sPreviousLinks + this.sNrmlLink + "\n";
                                        if (bOverwrite) {
                                            bDoDownload = true;
                                        }
                                        if (!bOverwrite) {
                                            try {
                                                bDoDownload = false;
                                                final NQLStdFile loc2 = new NQLStdFile(String.valueOf(sPath) + this.sFilespec);
                                                if (!loc2.exists()) {
                                                    bDoDownload = true;
                                                }
                                                else {
                                                    this.sCrawlLog += "    A file by this name already exists in the local directory.\r\n";
                                                    final Date st2 = new Date(loc2.lastModified());
                                                    if (this.getHead(this.sNrmlLink)) {
                                                        String sHeader2 = this.nql.stack.popString();
                                                        sHeader2 = sHeader2.toLowerCase();
                                                        int nPos7 = sHeader2.indexOf("last-modified:");
                                                        if (nPos7 != -1) {
                                                            sHeader2 = sHeader2.substring(nPos7 + 14);
                                                            sHeader2 = sHeader2.trim();
                                                            nPos7 = sHeader2.indexOf("\n");
                                                            if (nPos7 != -1) {
                                                                sHeader2 = sHeader2.substring(0, nPos7);
                                                            }
                                                            sHeader2 = sHeader2.trim();
                                                            DateFormat datf2 = httpDateFormat();
                                                            Date dat2 = null;
                                                            try {
                                                                dat2 = datf2.parse(sHeader2);
                                                            }
                                                            catch (ParseException e3) {
                                                                nPos7 = sHeader2.indexOf(",");
                                                                if (nPos7 != -1) {
                                                                    sHeader2 = sHeader2.substring(nPos7 + 1);
                                                                }
                                                                sHeader2 = sHeader2.trim();
                                                                try {
                                                                    dat2 = datf2.parse(sHeader2);
                                                                }
                                                                catch (ParseException e4) {
                                                                    if (sHeader2.endsWith("gmt")) {
                                                                        sHeader2 = sHeader2.substring(0, sHeader2.length() - 3);
                                                                        sHeader2 = sHeader2.trim();
                                                                        try {
                                                                            dat2 = datf2.parse(sHeader2);
                                                                        }
                                                                        catch (ParseException ex4) {}
                                                                    }
                                                                }
                                                            }
                                                            if (dat2 != null) {
                                                                datf2 = DateFormat.getDateInstance(3);
                                                                String sMsg = "    Date on web server: " + datf2.format(dat2) + "\r\n";
                                                                this.sCrawlLog += sMsg;
                                                                sMsg = "    Date on local file: " + datf2.format(st2) + "\r\n";
                                                                this.sCrawlLog += sMsg;
                                                                if (!dat2.before(st2) && !dat2.equals(st2)) {
                                                                    bDoDownload = true;
                                                                    this.sCrawlLog += "    Overwriting, date of file on web server is more recent than date of local file\r\n";
                                                                }
                                                                else {
                                                                    this.sCrawlLog += "    Skipping, local file appears to be current\r\n";
                                                                }
                                                            }
                                                            else {
                                                                this.sCrawlLog = this.sCrawlLog + "    Skipping, unable to interpret date - " + sHeader2 + "\r\n";
                                                            }
                                                        }
                                                        else {
                                                            this.sCrawlLog += "    Skipping, no date on this file is available from web server.\r\n";
                                                        }
                                                    }
                                                    else {
                                                        this.sCrawlLog += "    Skipping, unable to access header from web server\r\n";
                                                    }
                                                }
                                            }
                                            catch (IOException ex5) {}
                                        }
                                        if (bDoDownload && this.sDownloads.indexOf(String.valueOf(this.sFilespec) + "\n") != -1) {
                                            bDoDownload = false;
                                        }
                                        if (bDoDownload) {
                                            nElapsedTime = System.currentTimeMillis() - this.nql.msStartTime;
                                            nElapsedTime /= 1000L;
                                            if (this.nql.monitorListener != null && !this.nql.monitorListener.doMonitor(this.nql.nRunID, (int)nElapsedTime)) {
                                                this.bScriptCanceled = true;
                                                // Unlike the link scan, a cancellation here also
                                                // adds a line to the crawl log.
                                                this.sCrawlLog += "Processing cancel request ... finalizing download\r\n";
                                                return;
                                            }
                                            ++this.nDownloads;
                                            final String sLocFilespec = this.sFilespec;
                                            String sLocFilespec2 = sLocFilespec;
                                            final int nPos6 = sLocFilespec2.lastIndexOf(47);
                                            if (nPos6 >= 0) {
                                                sLocFilespec2 = sLocFilespec2.substring(nPos6 + 1);
                                            }
                                            if (sPath.equals("")) {
                                                this.nql.addToExecutionLog("    Downloading " + sLocFilespec2 + " from " + this.sNrmlLink);
                                            }
                                            else {
                                                this.nql.addToExecutionLog("    Downloading " + sPath + sLocFilespec2 + " from " + this.sNrmlLink);
                                            }
                                            this.sCrawlLog = this.sCrawlLog + "  Downloading " + sPath + sLocFilespec2 + "\r\n";
                                            this.sHeaders = "";
                                            final boolean bResult = this.httpGetFile(this.sNrmlLink, String.valueOf(sPath) + sLocFilespec2);
                                            if (bResult) {
                                                this.sDownloads = this.sDownloads + this.sFilespec + "\n";
                                                if (this.nql.notifyListener != null && bNotify) {
                                                    final String sTemp4 = "" + this.nql.nRunID;
                                                    this.nql.notifyListener.doNotify(-999, sTemp4);
                                                }
                                            }
                                            else {
                                                this.sCrawlLog = this.sCrawlLog + "    Download failed - " + this.sErrMsg + "\r\n";
                                                String sMsg = "      ?Error attempting to retrieve data - " + this.sErrMsg;
                                                this.nql.addToExecutionLog(sMsg);
                                                sMsg = "Data retrieval failed - " + this.sErrMsg;
                                                this.nql.reportError(sMsg);
                                                --this.nDownloads;
                                            }
                                        }
                                    }
                                    // Frame pages are followed at the same depth, because a frame
                                    // is part of the current page rather than a link one level
                                    // down.
                                    if (sType.equals("") || sType.equals("htm") || sType.equals("html") || sType.equals("asp") || sType.equals("nql") || sType.equals("dll") || this.sNrmlLink.indexOf("?") != -1) {
                                        if (nDepth <= 1) {
                                            continue;
                                        }
                                        this.sPreviousLinks = this.sPreviousLinks + this.sNrmlLink + "\n";
                                        this.sCrawlLog += "    Following frame page link\r\n";
                                        this.CrawlAndDownload(this.sNrmlLink, sFiletype, nDepth, sPath, bOverwrite, bNotify, false);
                                        if (this.bScriptCanceled) {
                                            return;
                                        }
                                        this.sCrawlLog = this.sCrawlLog + "Continuing scan of " + sURL + "\r\n";
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    boolean normalizeLink(final String sBaseURL) {
        this.sLinkServer = "";
        URL uBaseURL;
        try {
            uBaseURL = new URL(sBaseURL);
        }
        catch (MalformedURLException e) {
            return false;
        }
        final String sServiceType = uBaseURL.getProtocol();
        // Links are only resolved against http, https or ftp pages.
        if (!sServiceType.equalsIgnoreCase("http") && !sServiceType.equalsIgnoreCase("https") && !sServiceType.equalsIgnoreCase("ftp")) {
            return false;
        }
        String sServer = sServiceType + "://" + uBaseURL.getAuthority();
        if (this.sNrmlLink.equals("")) {
            return false;
        }
        // A pure fragment link points into the same page and is rejected.
        if (this.sNrmlLink.startsWith("#")) {
            return false;
        }
        // Everything from the last '#' is removed.
        int nPos = this.sNrmlLink.lastIndexOf(35);
        if (nPos != -1) {
            this.sNrmlLink = this.sNrmlLink.substring(0, nPos);
        }
        // A colon only marks a scheme when the text before it is http, https or ftp;
        // "page.html?t=a:b" has prefix "page.html?t=a" and is still resolved as a relative link.
        nPos = this.sNrmlLink.indexOf(":");
        URL uLink;
        if (nPos != -1) {
            String sPrefix = this.sNrmlLink.substring(0, nPos);
            sPrefix = sPrefix.toLowerCase();
            if (sPrefix.equals("http") || sPrefix.equals("https") || sPrefix.equals("ftp")) {
                try {
                    uLink = new URL(this.sNrmlLink);
                }
                catch (MalformedURLException e) {
                    return false;
                }
                // For an absolute link the server comes from the link itself, so the link type
                // filter can compare it with the crawl host.
                this.sFilespec = uLink.getFile();
                if (this.sFilespec.startsWith("/") || this.sFilespec.startsWith("\\")) {
                    this.sFilespec = this.sFilespec.substring(1);
                }
                nPos = this.sFilespec.indexOf(".");
                if (nPos != -1) {
                    this.sType = this.sFilespec.substring(nPos + 1);
                    this.sType = this.sType.toLowerCase();
                }
                else {
                    this.sType = "";
                }
                this.sLinkServer = uLink.getProtocol() + "://" + uLink.getAuthority();
                return true;
            }
            if (sPrefix.equals("javascript")) {
                return false;
            }
            if (sPrefix.equals("mailto")) {
                return false;
            }
            if (sPrefix.equals("gopher")) {
                return false;
            }
            if (this.sNrmlLink.startsWith("/", nPos + 1) && sPrefix.length() <= 6) {
                return false;
            }
        }
        if (sServer.endsWith("/")) {
            sServer = sServer.substring(0, sServer.length() - 1);
        }
        // The directory of the base is its file part with any trailing slash removed.
        String sPath = uBaseURL.getFile();
        if (sPath.endsWith("/")) {
            sPath = sPath.substring(0, sPath.length() - 1);
        }
        // The last segment is dropped as a file name only when a dot follows the last slash:
        // "/dir/page.html" becomes "/dir", while "/v1.2/x" stays whole.
        final int nPos2 = sPath.lastIndexOf(46);
        final int nPos3 = sPath.lastIndexOf(47);
        if (nPos2 > 0 && nPos3 >= 0 && nPos2 > nPos3) {
            sPath = sPath.substring(0, nPos3);
        }
        if (this.sNrmlLink.startsWith("../")) {
            while (this.sNrmlLink.startsWith("../")) {
                this.sNrmlLink = this.sNrmlLink.substring(3);
                nPos = sPath.lastIndexOf(47);
                if (nPos != -1) {
                    sPath = sPath.substring(0, nPos);
                }
            }
        }
        // A root-relative link goes straight after the server; any other link goes after the base
        // directory and a slash.
        if (this.sNrmlLink.startsWith("/")) {
            this.sNrmlLink = sServer + this.sNrmlLink;
        }
        else {
            this.sNrmlLink = sServer + sPath + "/" + this.sNrmlLink;
        }
        try {
            uLink = new URL(this.sNrmlLink);
        }
        catch (MalformedURLException e) {
            return false;
        }
        this.sFilespec = uLink.getFile();
        if (this.sFilespec.startsWith("/") || this.sFilespec.startsWith("\\")) {
            this.sFilespec = this.sFilespec.substring(1);
        }
        // The extension starts after the first dot anywhere in the filespec: "page.asp?id=2" gives
        // "asp?id=2", which is still followed because the link contains "?".
        nPos = this.sFilespec.indexOf(".");
        if (nPos != -1) {
            this.sType = this.sFilespec.substring(nPos + 1);
            this.sType = this.sType.toLowerCase();
        }
        else {
            this.sType = "";
        }
        // Relative links share the base page's server, so they pass the server filter whenever the
        // base page did.
        this.sLinkServer = sServer;
        return true;
    }
    
    /**
     * Requests a URL and pushes its response headers for CrawlAndDownload, returning true on
     * success. The headers are read without opening the body stream, because getHeaderField
     * connects on its own; the http variables are updated and bFailed is set false.
     */
    private boolean getHead(String url) {
        boolean bHttps = false;
        final int begPosHttp = url.toLowerCase().indexOf("http://");
        final int begPosHttps = url.toLowerCase().indexOf("https://");
        if (begPosHttp < 0) {
            if (begPosHttps < 0) {
                url = "http://" + url;
            }
            else {
                bHttps = true;
            }
        }
        NQLStdURL url2 = null;
        try {
            if (bHttps) {
                if (!NQLWeb.bHttpsStreamSet) {
                    this.addHTTPSProtocolHandler();
                    NQLWeb.bHttpsStreamSet = true;
                }
                url2 = new NQLStdURL(url);
            }
            else {
                url2 = new NQLStdURL(url);
            }
        }
        catch (MalformedURLException mfe) {
            // Errors are reported, but bFailed is left unchanged and false is returned so the
            // caller decides how to log the skip.
            this.nql.reportError("Unable to HEAD - " + mfe.getMessage());
            return false;
        }
        try {
            HttpURLConnection urlcon = null;
            URLConnection connection;
            if (bHttps) {
                connection = (HttpsURLConnection)url2.openConnection();
            }
            else {
                connection = (HttpURLConnection)url2.openConnection();
            }
            connection.setDoInput(true);
            connection.setDoOutput(true);
            ((HttpURLConnection)connection).setRequestMethod("GET");
            this.SetHeaders((HttpURLConnection)connection);
            String urlheader = "";
            int nField = 0;
            String sKey = "";
            for (String sHead = connection.getHeaderField(nField); sHead != null; sHead = connection.getHeaderField(nField)) {
                sKey = connection.getHeaderFieldKey(nField);
                if (sKey != null) {
                    urlheader = urlheader + sKey + ": ";
                }
                urlheader = urlheader + sHead + "\n";
                ++nField;
            }
            this.nql.vars.setVar("httpAction", "HEAD");
            this.nql.vars.setVar("httpData", "");
            this.nql.vars.setVar("httpURL", url2.toString());
            this.nql.vars.setVar("httpHeader", urlheader);
            this.nql.stack.pushString(urlheader);
            url2 = null;
            urlcon = null;
            this.nql.bFailed = false;
        }
        catch (IOException e) {
            this.nql.reportError("Unable to HEAD - " + e.getMessage());
            return false;
        }
        return true;
    }
    
    /**
     * Posts sPost form-encoded to sURL and stores the response text in sPage, returning true; on
     * failure sPage is empty and sErrMsg names the URL. Unlike the other methods, a URL without a
     * scheme is sent over HTTPS.
     */
    protected boolean ccPostW(String sURL, final String sPost) {
        this.sPage = "";
        final String sURL2 = sURL.toLowerCase();
        final int begPosHttp = sURL2.indexOf("http://");
        final int begPosHttps = sURL2.indexOf("https://");
        boolean bHttps = false;
        if (begPosHttp < 0) {
            if (begPosHttps < 0) {
                sURL = "https://" + sURL;
                bHttps = true;
            }
            else {
                bHttps = true;
            }
        }
        NQLStdURL uFile;
        try {
            if (bHttps) {
                if (!NQLWeb.bHttpsStreamSet) {
                    this.addHTTPSProtocolHandler();
                    NQLWeb.bHttpsStreamSet = true;
                }
                uFile = new NQLStdURL(sURL);
            }
            else {
                uFile = new NQLStdURL(sURL);
            }
        }
        catch (MalformedURLException e) {
            this.sPage = "";
            this.sErrMsg = "Bad URL: " + sURL;
            return false;
        }
        try {
            final HttpURLConnection urlcon = null;
            URLConnection connection;
            if (bHttps) {
                connection = (HttpsURLConnection)uFile.openConnection();
            }
            else {
                connection = (HttpURLConnection)uFile.openConnection();
            }
            connection.setDoInput(true);
            connection.setDoOutput(true);
            ((HttpURLConnection)connection).setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            this.SetHeaders((HttpURLConnection)connection);
            final PrintStream outStream = new PrintStream(connection.getOutputStream());
            outStream.print(sPost);
            outStream.close();
            BufferedInputStream isFile = null;
            isFile = new BufferedInputStream(connection.getInputStream());
            final int nRspCod;
            if ((nRspCod = ((HttpURLConnection)connection).getResponseCode()) >= 400) {
                switch (nRspCod) {
                    case 404: {
                        this.sErrMsg = "Cannot post: URL not found " + sURL;
                        break;
                    }
                    case 407: {
                        this.sErrMsg = "Cannot post: Not authorized " + sURL;
                        break;
                    }
                    default: {
                        this.sErrMsg = "Cannot post: Connection failed " + sURL;
                        break;
                    }
                }
                return false;
            }
            final StringWriter swText = new StringWriter();
            int nVal;
            // Bytes are turned into chars one to one, as in httpGet.
            while ((nVal = isFile.read()) >= 0) {
                swText.write(nVal);
            }
            this.sPage = swText.toString();
            swText.close();
            isFile.close();
            return true;
        }
        catch (Exception e2) {
            this.sPage = "";
            this.sErrMsg = "Error posting to URL: " + sURL;
            return false;
        }
    }
    
    /**
     * Has no effect; cookies, headers, credentials and the check-page baseline stay on the
     * instance.
     */
    public void terminate() {
    }
    
    /**
     * Accepts null so callers can pass streams that were never opened, and ignores close errors so
     * an error already reported is not replaced.
     */
    private static void closeQuietly(final Closeable c) {
        if (c != null) {
            try {
                c.close();
            }
            catch (IOException e) {}
        }
    }
    
    /**
     * Parses times such as "15 jan 2021 10:00:00" as GMT. Month names are matched without regard
     * to case, which lets the lowercased header parse, and DateFormat.parse ignores text after the
     * pattern, so a trailing "gmt" does not stop a parse. A new instance is returned on each call
     * because SimpleDateFormat keeps mutable parse state.
     */
    private static DateFormat httpDateFormat() {
        final SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }
    
    private void addHTTPSProtocolHandler() {
        // Sets a JVM-wide property naming the package searched for URL protocol handlers; it only
        // affects protocols whose handler has not yet been resolved.
        System.getProperties().put("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
    }
    
    /**
     * Called by the constructor with the interpreter's proxy settings; a non-empty username makes
     * SetHeaders send Basic proxy credentials.
     */
    public void setProxyLogon(final String sProxyUserName, final String sProxyPassword) {
        this.sProxyLogonUsername = sProxyUserName;
        this.sProxyLogonPassword = sProxyPassword;
    }
}
