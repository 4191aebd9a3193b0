// Stand-in for the content server that CAClient.caClient talks to (the vendor's content.dll),
// which cannot be had here. It listens on 127.0.0.1 and answers POSTs to .../content.dll with
// the query gettax (taxonomy), get or getdirect (form field xml holding a request), or lookup;
// any other request gets an error reply. Optional Basic auth with a given user:password.
//
// Each content entry is a file NAME.txt in the data folder: lines starting with '#' give
// "category: ..." and "inputs: a, b"; the first other line names the fields (tab separated,
// "name:mime" for a mime other than text/plain), and each further line is one record. A value
// of a non-text field names a file in the data folder whose bytes are sent. A get returns the
// records whose fields named by the request's params hold the param values (case ignored).
//
// Usage: java contentserver.ContentServer PORT DATAFOLDER [USER:PASSWORD]
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {

	private final File dataFolder;
	private final String sCredentials;
	private HttpServer server;

	public ContentServer(File dataFolder, String sCredentials) {
		this.dataFolder = dataFolder;
		this.sCredentials = sCredentials;
	}

	public static void main(String[] args) throws IOException {
		ContentServer cs = new ContentServer(new File(args[1]), args.length > 2 ? args[2] : null);
		System.out.println("Content server on 127.0.0.1:" + cs.start(Integer.parseInt(args[0])));
	}

	/** Starts serving (port 0 picks a free one) and returns the port. */
	public int start(int nPort) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", nPort), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String sAuth = ex.getRequestHeaders().getFirst("Authorization");
		if (sCredentials != null && !("Basic " + Base64.getEncoder().encodeToString(
				sCredentials.getBytes(StandardCharsets.ISO_8859_1))).equals(sAuth)) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"content\"");
			reply(ex, 401, "Unauthorized".getBytes());
			return;
		}
		if (!ex.getRequestURI().getPath().endsWith("content.dll")) {
			reply(ex, 404, "Not found".getBytes());
			return;
		}
		String sQuery = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
		String sBody = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
		byte[] reply;
		if (sQuery.equals("gettax")) {
			reply = taxonomy().getBytes(StandardCharsets.UTF_8);
		} else if (sQuery.equals("get") || sQuery.equals("getdirect")) {
			reply = get(sBody.startsWith("xml=") ? sBody.substring(4) : sBody);
		} else if (sQuery.equals("lookup")) {
			Entry e = load(tag(sBody, "name"));
			reply = (e == null ? "<result>1:Content entry not found</result>"
					: "<result>0</result>" + e.toXML()).getBytes(StandardCharsets.UTF_8);
		} else {
			reply = ("<error>Request not supported: " + sQuery + "</error>").getBytes();
		}
		reply(ex, 200, reply);
	}

	private static void reply(HttpExchange ex, int nStatus, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/xml");
		ex.sendResponseHeaders(nStatus, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	private String taxonomy() throws IOException {
		StringBuilder sb = new StringBuilder();
		int n = 0;
		File[] files = dataFolder.listFiles((d, s) -> s.endsWith(".txt"));
		if (files != null) {
			for (File f : files) {
				sb.append(load(f.getName().substring(0, f.getName().length() - 4)).toXML());
				n++;
			}
		}
		return "<entries>" + n + "</entries>" + sb;
	}

	private byte[] get(String sRequest) throws IOException {
		String sName = tag(sRequest, "name");
		Entry e = load(sName);
		if (e == null) {
			return ("<result>1:Content entry not found: " + sName + "</result>").getBytes(StandardCharsets.UTF_8);
		}
		// params: <name>p</name><value>v</value> pairs after the request's own name
		List<String[]> params = new ArrayList<>();
		Matcher m = Pattern.compile("<name>(.*?)</name><value>(.*?)</value>", Pattern.DOTALL)
				.matcher(tag(sRequest, "params"));
		while (m.find()) {
			params.add(new String[] {m.group(1), m.group(2)});
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int nRecords = 0;
		for (String[] rec : e.records) {
			boolean bMatch = true;
			for (String[] p : params) {
				int i = e.fieldIndex(p[0]);
				bMatch &= i < 0 || (i < rec.length && rec[i].equalsIgnoreCase(p[1]));
			}
			if (!bMatch) {
				continue;
			}
			nRecords++;
			out.write(("<record><fields>" + e.names.length + "</fields>").getBytes(StandardCharsets.UTF_8));
			for (int i = 0; i < e.names.length; i++) {
				String sValue = i < rec.length ? rec[i] : "";
				out.write(("<field><name>" + e.names[i] + "</name><type>" + e.type(i) + "</type><mime>"
						+ e.mimes[i] + "</mime><value>").getBytes(StandardCharsets.UTF_8));
				if (e.type(i) == 0) {
					out.write(sValue.getBytes(StandardCharsets.UTF_8));
				} else {
					// binary: zero bytes travel as the text NULL, which caClient turns back
					for (byte b : Files.readAllBytes(new File(dataFolder, sValue).toPath())) {
						out.write(b == 0 ? "NULL".getBytes() : new byte[] {b});
					}
				}
				out.write("</value></field>".getBytes());
			}
			out.write("</record>".getBytes());
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(("<result>0</result><name>" + e.name + "</name><data><records>" + nRecords + "</records>")
				.getBytes(StandardCharsets.UTF_8));
		out.writeTo(reply);
		reply.write("</data>".getBytes());
		return reply.toByteArray();
	}

	private static String tag(String s, String sTag) {
		int a = s.indexOf("<" + sTag + ">"), b = s.indexOf("</" + sTag + ">", Math.max(a, 0));
		return a < 0 || b < a ? "" : s.substring(a + sTag.length() + 2, b);
	}

	/** Reads NAME.txt from the data folder; null when there is none. */
	private Entry load(String sName) throws IOException {
		File f = new File(dataFolder, sName + ".txt");
		if (sName.isEmpty() || !f.getParentFile().equals(dataFolder) || !f.isFile()) {
			return null;
		}
		Entry e = new Entry();
		e.name = sName;
		for (String sLine : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (sLine.startsWith("#")) {
				String s = sLine.substring(1).trim();
				if (s.startsWith("category:")) {
					e.category = s.substring(9).trim();
				} else if (s.startsWith("inputs:")) {
					for (String sIn : s.substring(7).split(",")) {
						if (!sIn.trim().isEmpty()) {
							e.inputs.add(sIn.trim());
						}
					}
				}
			} else if (e.names == null) {
				e.names = sLine.split("\t");
				e.mimes = new String[e.names.length];
				for (int i = 0; i < e.names.length; i++) {
					int n = e.names[i].indexOf(':');
					e.mimes[i] = n < 0 ? "text/plain" : e.names[i].substring(n + 1);
					e.names[i] = n < 0 ? e.names[i] : e.names[i].substring(0, n);
				}
			} else if (!sLine.isEmpty()) {
				e.records.add(sLine.split("\t", -1));
			}
		}
		if (e.names == null) {
			e.names = e.mimes = new String[0];
		}
		return e;
	}

	private static class Entry {
		String name, category = "";
		List<String> inputs = new ArrayList<>();
		String[] names, mimes;
		List<String[]> records = new ArrayList<>();

		int fieldIndex(String sField) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].equalsIgnoreCase(sField)) {
					return i;
				}
			}
			return -1;
		}

		/** 0 for text, 3 (binary) for any other mime. */
		int type(int i) {
			return mimes[i].startsWith("text/") ? 0 : 3;
		}

		String toXML() {
			StringBuilder sb = new StringBuilder("<entry><name>" + name + "</name><category>" + category
					+ "</category><inputs><count>" + inputs.size() + "</count>");
			for (String s : inputs) {
				sb.append("<param><name>").append(s).append("</name><desc>").append(s).append("</desc></param>");
			}
			sb.append("</inputs><outputs><count>").append(names.length).append("</count><list>true</list>");
			for (int i = 0; i < names.length; i++) {
				sb.append("<field><name>").append(names[i]).append("</name><mime>").append(mimes[i])
						.append("</mime><type>").append(type(i)).append("</type></field>");
			}
			return sb.append("</outputs><script></script><lifetime>0</lifetime></entry>").toString();
		}
	}
}
