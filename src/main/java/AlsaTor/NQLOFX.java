package AlsaTor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Open Financial Exchange: ofxset collects request fields, ofxsend POSTs the request they make and
 * keeps the reply as the current document, ofxload makes a stored OFX file the current document,
 * ofxget reads the first value of a tag from the current document.
 * A field's tag may name its aggregates with dots, e.g. "SIGNONMSGSRQV1.SONRQ.USERID"; a tag without
 * dots goes directly inside <OFX>.
 */
public class NQLOFX
{
	NQL nql;

	ArrayList m_Tags = new ArrayList();
	ArrayList m_Values = new ArrayList();
	String    m_sDocument = null;

	public NQLOFX( NQL nql )
	{
		this.nql = nql;
	}

	/** ofxset tag, value - a tag set again keeps its place and takes the new value. */
	public void ofxset()
	{
		nql.reduceExpressions();
		String sTag = nql.argumentValue(1).toUpperCase();
		String sValue = nql.argumentValue(2);
		int nIdx = m_Tags.indexOf(sTag);
		if ( nIdx < 0 ) {
			m_Tags.add(sTag);
			m_Values.add(sValue);
		}
		else m_Values.set(nIdx, sValue);
		nql.bFailed = false;
	}

	/** ofxsend url - POSTs the request as application/x-ofx; the reply becomes the current document. */
	public void ofxsend()
	{
		nql.reduceExpressions();
		String sURL = nql.argumentValue(1);
		try {
			byte[] request = buildRequest().getBytes("ISO-8859-1");
			HttpURLConnection conn = (HttpURLConnection)new URL(sURL).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-ofx");
			conn.setRequestProperty("Accept", "*/*, application/x-ofx");
			OutputStream os = conn.getOutputStream();
			os.write(request);
			os.close();
			int nCode = conn.getResponseCode();
			if ( nCode / 100 != 2 ) {
				nql.reportError("OFX server " + sURL + " replied " + nCode + " " + conn.getResponseMessage());
				nql.bFailed = true;
				return;
			}
			m_sDocument = readAll(conn.getInputStream());
			nql.bFailed = false;
		}
		catch( Exception e ) {
			nql.reportError("Unable to send OFX request to " + sURL + ": " + e.getMessage());
			nql.bFailed = true;
		}
	}

	/** ofxload file - makes the stored OFX file the current document. */
	public void ofxload()
	{
		nql.reduceExpressions();
		String sFile = nql.argumentValue(1);
		try {
			m_sDocument = readAll(new FileInputStream(new NQLStdFile(sFile).getFileObj()));
			nql.bFailed = false;
		}
		catch( Exception e ) {
			nql.reportError("Unable to load OFX file " + sFile + ": " + e.getMessage());
			nql.bFailed = true;
		}
	}

	/** ofxget tag, var - stores the tag's first value in var; fails when the tag is absent. */
	public void ofxget()
	{
		// the variable's name is read before reduceExpressions replaces it by its value
		String sVar = nql.sItem[nql.nItems - 1];
		nql.reduceExpressions();
		String sTag = nql.argumentValue(1).toUpperCase();
		if ( m_sDocument == null ) {
			nql.reportError("No OFX document - ofxsend or ofxload must be called first.");
			nql.bFailed = true;
			return;
		}
		// SGML (1.x) and XML (2.x) documents alike: the value runs from <TAG> to the next tag or line end
		String sUpper = m_sDocument.toUpperCase();
		int nPos = sUpper.indexOf("<" + sTag + ">");
		if ( nPos < 0 ) {
			nql.reportError("OFX tag " + sTag + " not found.");
			nql.bFailed = true;
			return;
		}
		nPos += sTag.length() + 2;
		int nEnd = nPos;
		while ( nEnd < m_sDocument.length() && "<\r\n".indexOf(m_sDocument.charAt(nEnd)) < 0 ) nEnd++;
		nql.vars.setVar(sVar, unescape(m_sDocument.substring(nPos, nEnd).trim()));
		nql.bFailed = false;
	}

	public void terminate()
	{
		m_Tags.clear();
		m_Values.clear();
		m_sDocument = null;
	}

	/** OFX 1.02 SGML: header, blank line, then the fields nested in their aggregates. */
	String buildRequest()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("OFXHEADER:100\r\nDATA:OFXSGML\r\nVERSION:102\r\nSECURITY:NONE\r\nENCODING:USASCII\r\n");
		sb.append("CHARSET:1252\r\nCOMPRESSION:NONE\r\nOLDFILEUID:NONE\r\nNEWFILEUID:NONE\r\n\r\n<OFX>\r\n");
		ArrayList open = new ArrayList();	// aggregates now open
		for ( int i = 0; i < m_Tags.size(); i++ ) {
			String[] path = ((String)m_Tags.get(i)).split("\\.");
			int nSame = 0;
			while ( nSame < open.size() && nSame < path.length - 1 && open.get(nSame).equals(path[nSame]) ) nSame++;
			while ( open.size() > nSame ) sb.append("</").append(open.remove(open.size() - 1)).append(">\r\n");
			for ( int j = nSame; j < path.length - 1; j++ ) {
				sb.append("<").append(path[j]).append(">\r\n");
				open.add(path[j]);
			}
			sb.append("<").append(path[path.length - 1]).append(">").append(escape((String)m_Values.get(i))).append("\r\n");
		}
		while ( open.size() > 0 ) sb.append("</").append(open.remove(open.size() - 1)).append(">\r\n");
		sb.append("</OFX>\r\n");
		return sb.toString();
	}

	private String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private String unescape(String s)
	{
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	private String readAll(InputStream is) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ( (n = is.read(buf)) > 0 ) bytes.write(buf, 0, n);
		is.close();
		return bytes.toString("ISO-8859-1");
	}
}
