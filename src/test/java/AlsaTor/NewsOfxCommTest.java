/*
 * Tests the news, OFX and comm-port verbs against local peers that each test starts for itself: a
 * one-connection NNTP responder thread, a JDK HttpServer acting as an OFX endpoint, and a socat
 * pty pair. Each test runs a script through NQLTestSupport.run and checks the script's output and
 * error count. It also checks what the peer saw: the NNTP commands received, the OFX request's
 * content type and body, or the pty settings left behind. The network tests carry timeouts, so a
 * script that hangs on a socket fails instead of stalling the run.
 */
package AlsaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** News, comm-port and OFX verbs, against servers and a pty pair made here. */
public class NewsOfxCommTest {

	/** A small NNTP responder: group local.test holds articles 1 and 2. */
	static class Nntp extends Thread {
		/**
		 * Bound to port 0 on loopback, so the system picks a free port; tests read it with
		 * getLocalPort.
		 */
		final ServerSocket server;
		/**
		 * Every line the client sent, in order. It is synchronized because the responder thread
		 * appends to it while the test reads it.
		 */
		final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Whole articles: headers, a blank line, the body and a terminating dot. The leading .. in
		 * the first article is the dot-stuffed form of a body line reading .dotted.
		 */
		static final String[] ARTICLES = {
			"Subject: First\r\nFrom: ann@example.org\r\nMessage-ID: <1@test>\r\n\r\nhello\r\n..dotted\r\n.\r\n",
			"Subject: Second\r\nFrom: bob@example.org\r\nMessage-ID: <2@test>\r\n\r\nbye\r\n.\r\n" };

		Nntp() throws Exception {
			server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
			// accept gives up after 20 s, so the thread ends if the script never connects.
			server.setSoTimeout(20000);
			// A daemon thread, so a responder stuck reading does not keep the JVM alive.
			setDaemon(true);
			start();
		}

		public void run() {
			// Serves exactly one connection; the socket closes when the loop ends.
			try ( Socket s = server.accept() ) {
				s.setSoTimeout(20000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
				OutputStream out = s.getOutputStream();
				// Sends the 200 greeting before reading anything, since the client waits for it
				// before its first command.
				out.write("200 ready\r\n".getBytes());
				// current is the selected article number: 0 before GROUP local.test, 1 after it,
				// and NEXT moves it to 2 and then answers 421.
				int current = 0;
				String line;
				while ( (line = in.readLine()) != null ) {
					commands.add(line);
					String reply;
					// Multi-line replies such as LIST end with a line holding only a dot; the
					// ARTICLE text is trimmed, so its final dot gets exactly one CRLF.
					if ( line.equals("GROUP local.test") ) { current = 1; reply = "211 2 1 2 local.test"; }
					else if ( line.startsWith("GROUP") ) reply = "411 no such group";
					else if ( line.equals("LIST") ) reply = "215 list\r\nlocal.test 2 1 y\r\nother.group 0 1 n\r\n.";
					else if ( line.equals("NEXT") ) reply = current < 2 ? "223 " + ++current + " <" + current + "@test>" : "421 no next article";
					else if ( line.equals("ARTICLE") ) reply = "220 " + current + " <" + current + "@test>\r\n" + ARTICLES[current - 1].trim();
					else if ( line.equals("QUIT") ) { out.write("205 bye\r\n".getBytes()); break; }
					else reply = "500 unknown";
					// Each reply is sent in ISO-8859-1 with CRLF appended.
					out.write((reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				}
			} catch ( Exception e ) {
			}
		}
	}

	@Test(timeout = 30000)
	public void newsListsGroupsAndWalksArticles() throws Exception {
		// The script lists the groups, then loops over the articles until nextarticle runs out.
		// The test expects both articles and no errors.
		Nntp nntp = new Nntp();
		NQLTestSupport.Result r = NQLTestSupport.run(
			"opennews \"127.0.0.1:" + nntp.server.getLocalPort() + "\", \"local.test\"\n"
			+ "listnewsgroups\npop groups\noutput groups\n"
			+ "firstarticle\nwhile\n{\noutput ArticleSubject\noutput ArticleFrom\noutput ArticleID\noutput ArticleText\nnextarticle\n}\n"
			+ "closenews\n");
		// Waits for the responder's single session to end before checking the commands it logged.
		nntp.join(5000);
		nntp.server.close();
		assertEquals(r.errorLog, 0, r.errors);
		assertTrue(r.output, r.output.contains("local.test\nother.group"));
		assertTrue(r.output, r.output.contains("First") && r.output.contains("ann@example.org") && r.output.contains("<1@test>"));
		// The single leading dot shows that the client removed the dot-stuffing.
		assertTrue(r.output, r.output.contains("hello\n.dotted\n"));
		assertTrue(r.output, r.output.contains("Second") && r.output.contains("bye"));
		// The last command must be QUIT, so closenews ends the session on the server side too.
		assertEquals("QUIT", nntp.commands.get(nntp.commands.size() - 1));
	}

	@Test(timeout = 30000)
	public void newsUnknownGroupAndNoSessionFail() throws Exception {
		Nntp nntp = new Nntp();
		// The refused group and the firstarticle with no open session each count one error, and
		// each takes its else branch.
		NQLTestSupport.Result r = NQLTestSupport.run(
			"opennews \"127.0.0.1:" + nntp.server.getLocalPort() + "\", \"no.such\"\nelse { output \"refused\" }\n"
			+ "firstarticle\nelse { output \"nosession\" }\n");
		nntp.join(5000);
		nntp.server.close();
		assertEquals(r.errorLog, 2, r.errors);
		assertTrue(r.output, r.output.contains("refused") && r.output.contains("nosession"));
		// Even after a failed opennews, the connection must end with QUIT.
		assertEquals("QUIT", nntp.commands.get(nntp.commands.size() - 1));
	}

	@Test(timeout = 30000)
	public void ofxSendPostsNestedRequestAndReadsReply() throws Exception {
		// Port 0 again; the chosen port is read back from getAddress.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler runs on the server's thread and stores the Content-Type and body here for
		// the assertions.
		final String[] seen = new String[2];
		http.createContext("/ofx", ex -> {
			seen[0] = ex.getRequestHeaders().getFirst("Content-Type");
			seen[1] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			// SGML-style OFX: BALAMT's value ends with a line break instead of a closing tag.
			byte[] reply = "OFXHEADER:100\r\n\r\n<OFX><BANKMSGSRSV1><STMTRS><LEDGERBAL><BALAMT>123.45\r\n</LEDGERBAL></STMTRS></BANKMSGSRSV1></OFX>".getBytes();
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		http.start();
		try {
			// Each ofxset path is a dot-separated chain of aggregates. The sent body must open and
			// close each level with CRLF after every tag, keep paths with shared parents together,
			// and escape < in a value as &lt;.
			NQLTestSupport.Result r = NQLTestSupport.run(
				"ofxset \"SIGNONMSGSRQV1.SONRQ.USERID\", \"joe\"\nofxset \"SIGNONMSGSRQV1.SONRQ.USERPASS\", \"a<b\"\n"
				+ "ofxset \"BANKMSGSRQV1.STMTTRNRQ.TRNUID\", \"7\"\n"
				+ "ofxsend \"http://127.0.0.1:" + http.getAddress().getPort() + "/ofx\"\nofxget \"BALAMT\", bal\noutput bal\n");
			assertEquals(r.errorLog, 0, r.errors);
			assertTrue(r.output, r.output.contains("123.45"));
			assertEquals("application/x-ofx", seen[0]);
			// The body must begin with the OFX header lines ahead of the markup.
			assertTrue(seen[1], seen[1].startsWith("OFXHEADER:100\r\nDATA:OFXSGML\r\n"));
			assertTrue(seen[1], seen[1].contains("<OFX>\r\n<SIGNONMSGSRQV1>\r\n<SONRQ>\r\n<USERID>joe\r\n<USERPASS>a&lt;b\r\n"
				+ "</SONRQ>\r\n</SIGNONMSGSRQV1>\r\n<BANKMSGSRQV1>\r\n<STMTTRNRQ>\r\n<TRNUID>7\r\n</STMTTRNRQ>\r\n</BANKMSGSRQV1>\r\n</OFX>"));
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void ofxLoadReadsTagsAndMissingTagFails() throws Exception {
		File f = File.createTempFile("stmt", ".ofx");
		try {
			// An XML-form OFX file with closed tags and an &amp; entity, unlike the SGML reply
			// above.
			Files.write(f.toPath(), ("<?xml version=\"1.0\"?>\n<OFX><STMTRS><CURDEF>USD</CURDEF>\n"
				+ "<STMTTRN><NAME>Tom &amp; Co</NAME><TRNAMT>-20.00</TRNAMT></STMTTRN></STMTRS></OFX>\n").getBytes());
			// setdir lets ofxload take the bare file name, and user.dir is restored afterwards.
			// The lowercase curdef still finds CURDEF, and &amp; comes back as &. The missing
			// BALAMT is the one error and takes the else.
			NQLTestSupport.Result r = NQLTestSupport.run(
				"setdir \"" + f.getParent() + "\"\nofxload \"" + f.getName() + "\"\nsetdir \"" + System.getProperty("user.dir") + "\"\n"
				+ "ofxget \"curdef\", cur\nofxget \"NAME\", nm\noutput cur\noutput nm\n"
				+ "ofxget \"BALAMT\", bal\nelse { output \"missing\" }\n");
			assertEquals(r.errorLog, 1, r.errors);
			assertTrue(r.output, r.output.contains("USD") && r.output.contains("Tom & Co") && r.output.contains("missing"));
		} finally {
			f.delete();
		}
	}

	@Test(timeout = 30000)
	public void commPortWritesReadsAndAppliesSettings() throws Exception {
		// Skipped unless socat is at /usr/bin/socat.
		Assume.assumeTrue("socat is not installed", new File("/usr/bin/socat").canExecute());
		File dir = Files.createTempDirectory("comm").toFile();
		String a = dir + "/ttyA", b = dir + "/ttyB";
		// socat joins two raw ptys with echo off, so bytes written to ttyA come out of ttyB; the
		// link names are symlinks inside dir.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start();
		try {
			// Polls up to 50 times, 100 ms apart, for both links to appear.
			for ( int i = 0; i < 50 && !(new File(a).exists() && new File(b).exists()); i++ ) Thread.sleep(100);
			long start = System.currentTimeMillis();
			// Only 5 bytes of hello world are written and read. The 20-byte read then finds
			// nothing and takes its else, without an error, once the 1500 ms timeout passes.
			// Reading the closed port a is the one error.
			NQLTestSupport.Result r = NQLTestSupport.run(
				"opencommport \"" + a + "\"\nopencommport \"" + b + "\"\n"
				+ "setcommport \"" + a + "\", 4800, 7, \"E\", 2\nsetcommtimeout \"" + b + "\", 1500\n"
				+ "writecommport \"" + a + "\", \"hello world\", 5\nreadcommport \"" + b + "\", 5, x\noutput x\n"
				+ "readcommport \"" + b + "\", 20, y\nelse { output \"empty\" }\n"
				+ "closecommport \"" + a + "\"\nreadcommport \"" + a + "\", 1, z\n");
			long elapsed = System.currentTimeMillis() - start;
			assertEquals(r.errorLog, 1, r.errors);
			assertTrue(r.errorLog, r.errorLog.contains("not open"));
			assertTrue(r.output, r.output.contains("hello") && !r.output.contains("hello world") && r.output.contains("empty"));
			// At least 1400 ms elapsed shows the empty read really waited for the 1500 ms timeout,
			// with slack for timer granularity.
			assertTrue("read waited " + elapsed, elapsed >= 1400);
			// the pty keeps speed and stop bits after the port is closed (Linux ptys force cs8, no parity)
			Process stty = new ProcessBuilder("stty", "-a", "-F", new File(a).getCanonicalPath()).start();
			String settings = new String(stty.getInputStream().readAllBytes());
			assertTrue(settings, settings.contains("speed 4800") && settings.contains(" cstopb"));
		} finally {
			// Waits for socat to exit before removing the links and the folder.
			socat.destroy();
			socat.waitFor();
			new File(a).delete();
			new File(b).delete();
			dir.delete();
		}
	}
}
