/*
 * Runs NQL scripts that check the XML verbs on a file and on a URL served by a JDK HttpServer, the
 * device-aware markup chosen from the script input, and the content server client against a
 * ContentServer with basic authentication. Each test builds its own fixture, runs a script through
 * NQLTestSupport.run or direct, and compares the output and logged errors. Servers are stopped in
 * finally blocks so a failed assertion does not leave a port bound.
 */
package AlsaTor;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** XML, device-aware output and the content server. */
public class XmlContentTest {

	@Rule public Timeout timeout = Timeout.seconds( 60 );
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Two book elements with ids 1 and 2, each with a title, so the walks and XPath queries have a
	 * known order.
	 */
	static final String BOOKS = "<?xml version=\"1.0\"?>\n<catalog><book id=\"1\"><title>Alpha</title></book>"
		+ "<book id=\"2\"><title>Beta</title></book></catalog>\n";

	@Test
	public void xmlFromFileAndUrl() throws Exception {
		File f = tmp.newFile( "books.xml" );
		Files.write( f.toPath(), BOOKS.getBytes() );
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		// The handler returns the catalog for any path, so /Books.xml needs no page setup.
		server.createContext( "/", ex -> {
			byte[] b = BOOKS.getBytes();
			ex.sendResponseHeaders( 200, b.length );
			try ( OutputStream os = ex.getResponseBody() ) {
				os.write( b );
			}
		} );
		server.start();
		try {
			NQLTestSupport.Result r = NQLTestSupport.run(
				"openxml \"" + f.getPath() + "\"\n"
				+ "firstnode \"book\"\ngetnode title\noutput title, \"|\"\n"
				+ "nextnode \"book\"\ngetnode title\noutput title, \"|\"\n"
				+ "nextnode \"book\"\nelse\n{\noutput \"end|\"\n}\nclosenode\n"
				+ "firstnode \"book\"\nclosexml\nopenxml \"" + f.getPath() + "\"\n"
				+ "openxml #web, \"http://127.0.0.1:" + server.getAddress().getPort() + "/Books.xml\"\n"
				+ "getnodexpath #web, \"/catalog/book[@id='2']/title\", t\noutput t, \"|\"\n"
				+ "getnodexpath #web, \"//title\"\npop all\noutput all, \"|\"\n" );
			assertEquals( r.errorLog, 0, r.errors );
			assertEquals( "Alpha|Beta|end|Beta|Alpha\nBeta\n|", r.output.trim() );
		} finally {
			server.stop( 0 );
		}
	}

	@Test
	public void namedSessionAfterAnotherClosesAndElementWithinElement() throws Exception {
		File f = tmp.newFile( "item.xml" );
		Files.write( f.toPath(), "<root><item><name><first>Ann</first></name><price>9</price></item></root>".getBytes() );
		// Closing #b must leave #a usable. name gives an empty value because its content is a
		// child element, while price gives 9.
		assertEquals( "[|9]", NQLTestSupport.direct( "openxml #a, \"" + f.getPath() + "\"\nopenxml #b, \"" + f.getPath()
			+ "\"\nclosexml #b\nfirstnode #a, \"item\"\ngetnode #a, name, price\noutput \"[\" & name & \"|\" & price & \"]\"\n", 0 ) );
	}

	@Test
	public void deviceContextChoosesMarkupAndBlocks() {
		NQLTestSupport.Result r = NQLTestSupport.run(
			"getcontext\nwml\n{\noutput \"[wml]\"\n}\nhtml\n{\noutput \"[html]\"\n}\n"
			+ "opencontent \"Deck\", 1\noutput \"<card/>\"\nclosecontent\n"
			+ "setcontext \"Palm\"\nopencontent \"Title\"\nsmall\n{\noutput \"[small]\"\n}\nclosecontent\n",
			"<nqldevicetype>wml</nqldevicetype>" );
		assertEquals( r.errorLog, 0, r.errors );
		String s = r.output;
		// opencontent writes the WAP content type header and then wraps the output up to
		// closecontent in a wml deck.
		assertTrue( s, s.startsWith( "[wml]<response-headers>Content-Type: text/vnd.wap.wml</response-headers>" ) );
		assertTrue( s, s.contains( "<wml>\r\n<card/>" ) && s.contains( "</wml>" ) && !s.contains( "[html]" ) );
		// After setcontext "Palm" the same verbs emit HTML with the Palm meta tag, and the small
		// block runs.
		assertTrue( s, s.contains( "<TITLE>Title</TITLE>\r\n <META NAME=\"PalmComputingPlatform\"" ) );
		assertTrue( s, s.contains( "[small]" ) && s.trim().endsWith( "</HTML>" ) );
	}

	@Test
	public void contentServerEntriesWithBasicAuth() throws Exception {
		// seven characters, so the Base64 of the credentials needs padding; getcontext (no device
		// in the input) fails, so nextcontententry must set success itself
		ContentServer cs = new ContentServer( new File( "stubs/contentserver/data" ), "ann:pwd" );
		// start with 0 binds a free port and returns its number.
		String sServer = "127.0.0.1:" + cs.start( 0 );
		try {
			NQLTestSupport.Result r = NQLTestSupport.run(
				"opencontentserver \"" + sServer + "\", \"ann\", \"pwd\"\ngetcontent \"Quote\"\n"
				+ "nextcontententry\nthen\n{\noutput Symbol, \"=\", Price, \"|\"\n}\ngetcontent \"Quote\"\n"
				+ "firstcontententry\nthen\n{\noutput Symbol, \"=\", Price, \"|\"\n}\n"
				+ "getcontext\nnextcontententry\nthen\n{\noutput Symbol, \"=\", Price, \"|\"\n}\n"
				+ "nextcontententry\nelse\n{\noutput \"end|\"\n}\n"
				+ "Symbol = \"acme\"\ngetcontent \"Quote\", Symbol\n"
				+ "nextcontententry\nthen\n{\noutput Symbol, \"=\", Price, \"|\"\n}\nnextcontententry\nelse\n{\noutput \"end|\"\n}\nclosecontentserver\n"
				+ "opencontentserver \"" + sServer + "\", \"ann\", \"wrong\"\ngetcontent \"Quote\"\nfirstcontententry\n" );
			// A new getcontent starts again at the first entry: NQLI comes first and ACME second,
			// and a further step ends the list. With Symbol set to acme only ACME is returned.
			assertEquals( "NQLI=12.50|NQLI=12.50|ACME=3.10|end|ACME=3.10|end|", r.output.trim() );
			assertEquals( 1, r.errors );
			// The wrong password is the only failure, logged when the request is refused.
			assertTrue( r.errorLog, r.errorLog.contains( "Unable to post data to content server" ) );
		} finally {
			cs.stop();
		}
	}
}
