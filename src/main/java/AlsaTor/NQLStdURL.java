/*
 * Wraps java.net.URL, first percent-escaping control characters and a fixed set of punctuation.
 * The spec constructors escape the whole URL string, while the protocol/host constructors escape
 * only the file part; accessors then forward to the wrapped URL. Characters outside the escape
 * set, such as ':', '/', '?', '#', '&', '=' and '%', pass through unchanged. As a result,
 * separators keep their meaning and existing %XX sequences are not escaped a second time.
 */
package AlsaTor;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class NQLStdURL implements Serializable {
    /**
     * Never null after construction, since every constructor either assigns it or throws
     * MalformedURLException.
     */
    private URL uStd;

    public NQLStdURL(String sURL) throws MalformedURLException {
        sURL = encode(sURL);
        uStd = new URL(sURL);
    }
    
    public NQLStdURL(String sProtocol, String sHost, int nPort, String sFile) throws MalformedURLException {
        sFile = encode(sFile);
        uStd = new URL(sProtocol, sHost, nPort, sFile);
    }
    
    public NQLStdURL(String sProtocol, String sHost, int nPort, String sFile, URLStreamHandler urlsh)
        throws MalformedURLException 
    {
        sFile = encode(sFile);
        uStd = new URL(sProtocol, sHost, nPort, sFile, urlsh);
    }
    
    public NQLStdURL(String sProtocol, String sHost, String sFile) throws MalformedURLException {
        sFile = encode(sFile);
        uStd = new URL(sProtocol, sHost, sFile);
    }
    
    public NQLStdURL(URL contextURL, String sURL) throws MalformedURLException {
        // Only the relative spec is escaped; contextURL is used as given.
        sURL = encode(sURL);
        uStd = new URL(contextURL, sURL);
    }

    public NQLStdURL(URL contextURL, String sURL, URLStreamHandler urlsh) throws MalformedURLException {
        sURL = encode(sURL);
        uStd = new URL(contextURL, sURL, urlsh);
    }
    
    public URL getURLObj() {
        return uStd;
    }
    
    // Encodes an URL by replacing control characters and the characters in "sPre"
    // with the format %HEX; a blank becomes "%20".
    
    public static String encode(String sUrl) {
        // The character at index k of sPre maps to sPost[32 + k], so the two tables must change
        // together. For example, '$' sits at index 3 and maps to sPost[35], "%24". Both sides hold
        // 20 entries after the 32 control codes.
        String sPre = " !\"$'(),<>[\\]^`{|}~" + (char)0x007f;

        // Replacements for the control characters 0x00-0x1f, followed by those for the "sPre" characters in order.
        String[] sPost = {
            "%00", "%01", "%02", "%03", "%04", "%05", "%06", "%07", "%08", "%09", "%0a", "%0b", "%0c", "%0d", "%0e", "%0f",
            "%10", "%11", "%12", "%13", "%14", "%15", "%16", "%17", "%18", "%19", "%1a", "%1b", "%1c", "%1d", "%1e", "%1f",
            "%20", "%21", "%22", "%24", "%27", "%28", "%29", "%2c", "%3c", "%3e", "%5b", "%5c", "%5d", "%5e", "%60",
            "%7b", "%7c", "%7d", "%7e", "%7f"
        };
        
        // Now use this table to mask each character in the URL
        int nUrlLength = sUrl.length();
        // Twice the input length is only the starting capacity; the buffer grows when most
        // characters expand to three.
        StringBuffer sbResult = new StringBuffer(2 * nUrlLength);
        char c = 0;
        int nPos = -1;
        
        for(int i = 0; i < nUrlLength; i++) {
            c = sUrl.charAt(i);
            // Control characters 0x00–0x1f index sPost directly, so a tab (9) becomes "%09".
            if(c < ' ') {
                nPos = (int)c;          
            } else {
                // Characters above 0x7f appear in neither table, so nPos stays -1 and they are
                // copied unchanged. A null sUrl fails earlier, at length().
                nPos = sPre.indexOf(c);
                if(nPos >= 0) nPos += 32;
            }
            if(nPos >= 0) {
                sbResult.append(sPost[nPos]);
            } else {        
                sbResult.append(c);
            }
        }

        return sbResult.toString();
    }
    
    public Object getContent() throws IOException {
        return uStd.getContent();
    }
    
    public String getFile() {
        return uStd.getFile();
    }
    
    public String getHost() {
        return uStd.getHost();
    }
    
    public int getPort() {
        return uStd.getPort();
    }
    
    public String getProtocol() {
        return uStd.getProtocol();
    }
    
    public String getRef() {
        return uStd.getRef();
    }
    
    /**
     * URL.hashCode may resolve the host name, so this call can block on a lookup.
     */
    public int hashCode() {
        return uStd.hashCode();
    }

    public URLConnection openConnection() throws IOException {
        return uStd.openConnection();
    }

    public InputStream openStream() throws IOException {
        return uStd.openStream();
    }
    
    /**
     * Takes a bare URL; compare against another wrapper by passing its getURLObj().
     */
    public boolean sameFile(URL urlParam) {
        return uStd.sameFile(urlParam);
    }
    
    public String toExternalForm() {
        return uStd.toExternalForm();
    }
    
    public String toString() {
        return uStd.toString();
    }
}
