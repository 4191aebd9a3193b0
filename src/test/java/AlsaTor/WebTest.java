package AlsaTor;

import static org.junit.Assert.*;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** Web client verbs against the JDK's HTTP server on 127.0.0.1. */
public class WebTest {

	/**
	 * Any test still running after 60 seconds fails instead of hanging on a network wait.
	 */
	@Rule public Timeout timeout = Timeout.seconds( 60 );
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Pages by path; a request to an unknown path echoes what the server received. */
	final Map<String, String> pages = new ConcurrentHashMap<>();
	/** One line per request: method, URI, then its headers and body. */
	final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Bound to port 0 in start, so the port differs per test and base carries it.
	 */
	HttpServer server;
	String base;

	@Before
	public void start() throws Exception {
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/", this::handle );
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop( 0 );
	}

	void handle( HttpExchange ex ) throws java.io.IOException {
		Headers h = ex.getRequestHeaders();
		// getFirst gives null for an absent header, which the log line shows as "null".
		String sReq = ex.getRequestMethod() + " " + ex.getRequestURI() + " agent=" + h.getFirst( "User-Agent" )
			+ " auth=" + h.getFirst( "Authorization" ) + " cookie=" + h.getFirst( "Cookie" )
			+ " x=" + h.getFirst( "X-Test" ) + " body=" + new String( ex.getRequestBody().readAllBytes() );
		requests.add( sReq );
		String sPath = ex.getRequestURI().getPath();
		// Known paths win; otherwise /Echo paths return the logged line itself, so a script can
		// read back what the server got, and anything else is a miss.
		String sPage = pages.containsKey( sPath ) ? pages.get( sPath ) : sPath.startsWith( "/Echo" ) ? sReq : null;
		if ( sPath.equals( "/Change.html" ) ) {
			// The current request is already in the list, so the first and second fetches get "v1"
			// and the third and later ones "v2".
			sPage = requests.stream().filter( s -> s.contains( "/Change.html" ) ).count() < 3 ? "v1" : "v2";
		}
		byte[] b = ( sPage == null ? "missing" : sPage ).getBytes();
		// A null page answers 404 with body "missing"; the length is the exact byte count.
		ex.sendResponseHeaders( sPage == null ? 404 : 200, b.length );
		try ( OutputStream os = ex.getResponseBody() ) {
			os.write( b );
		}
	}

	@Test
	public void getHeadPostSubmitWithIdentityAndHeaders() {
		pages.put( "/Dir/Page.html", "<html><form action=\"/Echo/Form\" method=\"post\">"
			+ "<input type=\"text\" name=\"q\" value=\"hi\"><input type=\"text\" name=\"r\" value=\"a b&c=d\">"
			+ "<input type=\"submit\" name=\"go\" value=\"Go\"></form></html>" );
		// an UTF-8 character across the first 1,024-byte boundary
		pages.put( "/Utf.html", "a".repeat( 1023 ) + "\u00e9" );
		NQLTestSupport.Result r = NQLTestSupport.run(
			"get \"" + base + "/Dir/Page.html\"\n"
			+ "submit \"" + base + "\"\npop s\noutput \"SUBMIT:\", s, \"|\"\n"
			+ "get \"" + base + "/Dir/Page.html\"\nsubmit\npop s\noutput \"SUBMIT2:\", s, \"|\"\n"
			+ "get \"" + base + "/Utf.html\"\npop u\noutput \"GET:\", u, \"|\"\n"
			+ "head \"" + base + "/Dir/Page.html\"\npop h\n"
			+ "identity \"Agent/7\"\nwebidentity \"ann\", \"pw\"\naddheader \"X-Test: yes\"\nsetcookie \"sid=42\"\n"
			+ "push \"a=1&b=Two\"\npost \"" + base + "/Echo/Post\"\npop p\noutput \"POST:\", p, \"|\"\n" );
		assertEquals( r.errorLog, 0, r.errors );
		// Form values are URL-encoded, so "a b&c=d" becomes a+b%26c%3Dd; the body ends after r, so
		// the submit button's pair is not sent.
		assertTrue( r.output, r.output.contains( "SUBMIT:POST /Echo/Form" ) && r.output.contains( "body=q=hi&r=a+b%26c%3Dd|" ) );
		assertTrue( r.output, r.output.contains( "SUBMIT2:POST /Echo/Form" ) );
		// With 1023 ASCII bytes before it, the two UTF-8 bytes of the final char sit at offsets
		// 1023 and 1024, across the read boundary.
		assertTrue( r.output, r.output.contains( "GET:" + "a".repeat( 1023 ) + "\u00e9|" ) );
		assertTrue( r.output, r.output.contains(
			"POST:POST /Echo/Post agent=Agent/7 auth=Basic YW5uOnB3 cookie=sid=42 x=yes body=a=1&b=Two|" ) );
		// The six requests are two GETs of the page, two form POSTs, the HEAD and the final POST;
		// the UTF-8 page is left out by the filter.
		assertEquals( 6, requests.stream().filter( s -> s.contains( "/Dir/Page.html" ) || s.contains( "/Echo/" ) ).count() );
	}

	@Test
	public void getfileSavesAndGetOfMissingPageFails() throws Exception {
		pages.put( "/Data.txt", "payload" );
		File f = new File( tmp.getRoot(), "d.txt" );
		NQLTestSupport.Result r = NQLTestSupport.run( "b = \"" + base + "\"\ngetfile b & \"/Data.txt\", \"" + f.getPath() + "\"\n"
			+ "get \"" + base + "/Nope.html\"\nhead \"" + base + "/Nope.html\"\n" );
		assertEquals( "payload", new String( Files.readAllBytes( f.toPath() ) ) );
		// The 404 on the missing page makes get and head each log one error.
		assertEquals( 2, r.errors );
		assertTrue( r.errorLog, r.errorLog.contains( "Unable to GET" ) && r.errorLog.contains( "Unable to HEAD" ) );
	}

	@Test
	public void checkpageAndCheckpageWaitSeeTheChange() {
		// The first checkpage stores the page, the second sees the same "v1" and takes else, and
		// checkpagewait gets "v2" on the third fetch.
		NQLTestSupport.Result r = NQLTestSupport.run(
			"checkpage \"" + base + "/Change.html\"\n"
			+ "checkpage\nelse\n{\noutput \"same|\"\n}\n"
			+ "checkpagewait 1, 5\nthen\n{\noutput \"changed|\"\n}\n" );
		assertEquals( r.errorLog, 0, r.errors );
		assertEquals( "same|changed|", r.output.trim() );
	}

	@Test
	public void robotsPolicyExcludesDisallowedPath() {
		// Only /private is disallowed, and for every user agent.
		pages.put( "/robots.txt", "User-agent: *\nDisallow: /private\n" );
		NQLTestSupport.Result r = NQLTestSupport.run(
			"getpermissions \"" + base + "\", pol\n"
			+ "ispermitted \"/private\", pol\nelse\n{\noutput \"private denied|\"\n}\n"
			+ "ispermitted \"/public\", pol\nthen\n{\noutput \"public allowed|\"\n}\n" );
		assertEquals( r.errorLog, 0, r.errors );
		assertEquals( "private denied|public allowed|", r.output.trim() );
	}

	@Test
	public void parseurlAndAbsurlKeepThePort() {
		NQLTestSupport.Result r = NQLTestSupport.run(
			"push \"http://www.example.com:8080/Dir/File.html\"\n"
			+ "parseurl pr, ho, fi, po, di, na\noutput pr, \"|\", ho, \"|\", fi, \"|\", po, \"|\", di, \"|\", na, \"|\"\n"
			+ "push \"Two.html\"\nabsurl \"http://h.example:81/Dir/One.html\"\npop a\noutput a, \"|\"\n"
			+ "push \"/Root.html\"\nabsurl \"http://h.example:81/Dir/One.html\"\npop a\noutput a, \"|\"\n" );
		assertEquals( r.errorLog, 0, r.errors );
		assertEquals( "http:|www.example.com|/Dir/File.html|8080|/Dir/|File.html|http://h.example:81/Dir/Two.html|"
			+ "http://h.example:81/Root.html|",
			r.output.trim() );
	}

	@Test
	public void crawlAndDownloadFollowLinksTwoLevels() throws Exception {
		// Index links to Sub/Page, which links to Deep; at depth 2 the crawl fetches only Index
		// and Sub/Page, so CrawlCount is 2.
		pages.put( "/Index.html", "<a href=\"/Sub/Page.html\">p</a><a href=\"/Top.gif\">g</a>" );
		pages.put( "/Sub/Page.html", "<a href=\"Deep.html\">d</a><a href=\"/Sub/Two.gif\">g</a>" );
		pages.put( "/Sub/Deep.html", "<a href=\"/Sub/Three.gif\">g</a>" );
		pages.put( "/Top.gif", "GIF1" );
		pages.put( "/Sub/Two.gif", "GIF2" );
		pages.put( "/Sub/Three.gif", "GIF3" );
		File dir = tmp.newFolder( "dl" );
		NQLTestSupport.Result r = NQLTestSupport.run(
			"crawl \"" + base + "/Index.html\", 2\noutput \"CRAWL:\", CrawlCount, \"/\", CrawlErrors, \"|\"\n"
			+ "download \"" + base + "/Index.html\", 2, \"gif\", \"" + dir.getPath() + "\"\n"
			+ "output \"DL:\", DownloadCount, \"/\", DownloadErrors\n" );
		assertEquals( r.errorLog, 0, r.errors );
		assertTrue( r.output, r.output.contains( "CRAWL:2/0|DL:2/0" ) );
		assertEquals( "GIF1", new String( Files.readAllBytes( new File( dir, "Top.gif" ).toPath() ) ) );
		assertEquals( "GIF2", new String( Files.readAllBytes( new File( dir, "Two.gif" ).toPath() ) ) );
		// Three.gif is linked only from Deep.html, one level beyond the depth limit, so it is not
		// saved; the other files are saved by file name alone, without their directory.
		assertFalse( new File( dir, "Three.gif" ).exists() );
	}

	@Test
	public void downloadTakesAnImageAtThePageStartAndEveryFileWithoutAType() throws Exception {
		pages.put( "/Img.html", "<img src=\"/Top.gif\"><br>" );
		pages.put( "/Any.html", "<a href=\"/Top.gif\">g</a>" );
		pages.put( "/Top.gif", "GIF1" );
		File dir = tmp.newFolder( "dl" ), all = tmp.newFolder( "all" );
		NQLTestSupport.Result r = NQLTestSupport.run(
			"download \"" + base + "/Img.html\", 1, \"gif\", \"" + dir.getPath() + "\"\noutput DownloadCount, \"|\"\n"
			+ "download \"" + base + "/Any.html\", 1, \"\", \"" + all.getPath() + "\"\noutput DownloadCount, \"|\"\n" );
		assertEquals( r.errorLog, "1|1|", r.output.trim() );
		assertTrue( new File( dir, "Top.gif" ).exists() && new File( all, "Top.gif" ).exists() );
	}

	@Test
	public void fetchCountsLinkedPagesThatMatch() {
		pages.put( "/A.html", "alpha page" );
		pages.put( "/B.html", "beta page" );
		NQLTestSupport.Result r = NQLTestSupport.run(
			"push \"<a href=\\\"/A.html\\\">a</a><a href=\\\"/B.html\\\">b</a>\"\n"
			+ "fetch \"" + base + "\", \"alpha\"\npop n\noutput n, \"|\"\n" );
		assertEquals( r.errorLog, 0, r.errors );
		assertEquals( "1|", r.output.trim() );
	}

	@Test
	public void putfileSendsTheFileAndFailsOnRefusal() throws Exception {
		File f = tmp.newFile( "up.txt" );
		Files.write( f.toPath(), "upload-data".getBytes() );
		NQLTestSupport.Result r = NQLTestSupport.run(
			"putfile \"" + base + "/Echo/Put\", \"" + f.getPath() + "\"\nthen\n{\noutput \"sent|\"\n}\n"
			+ "putfile \"" + base + "/Refused\", \"" + f.getPath() + "\"\nelse\n{\noutput \"refused\"\n}\n" );
		// The first request logged is the upload to /Echo/Put, and its body is the file's bytes.
		assertTrue( requests.toString(), requests.get( 0 ).endsWith( "body=upload-data" ) );
		assertEquals( "sent|refused", r.output.trim() );
		// The 404 for /Refused makes putfile fail: else prints "refused" and one error is logged.
		assertEquals( 1, r.errors );
	}

	@Test
	public void getobjectIsRefusedUnderTheEvaluation() {
		NQLTestSupport.Result r = NQLTestSupport.run( "push \"<m/>\"\ngetobject \"" + base + "/Echo/Soap\", \"Add\"\n" );
		assertTrue( r.errorLog, r.errorLog.contains( "only available in the NQL enterprise edition" ) );
		// No request reaches the server, so the verb is refused before connecting.
		assertTrue( requests.isEmpty() );
	}

	@Test
	public void ipaddressAndOnlineGoThroughTheProxy() throws Exception {
		// The new handler answers every request with the same page, whatever the URI, so it can
		// stand in for any host reached through the proxy.
		server.removeContext( "/" );
		server.createContext( "/", ex -> {
			requests.add( ex.getRequestURI().toString() );
			byte[] b = "<p>The address 127.0.0.9 is authorized</p>".getBytes();
			ex.sendResponseHeaders( 200, b.length );
			try ( OutputStream os = ex.getResponseBody() ) {
				os.write( b );
			}
		} );
		String sHost = System.getProperty( "http.proxyHost" ), sPort = System.getProperty( "http.proxyPort" );
		try {
			// Pointing the JVM's HTTP proxy settings at this server routes the verbs' outbound
			// requests here.
			System.setProperty( "http.proxyHost", "127.0.0.1" );
			System.setProperty( "http.proxyPort", "" + server.getAddress().getPort() );
			NQLTestSupport.Result r = NQLTestSupport.run( "ipaddress\npop ip\noutput ip, \"|\"\nonline\nthen\n{\noutput \"online|\"\n}\n" );
			assertEquals( r.errorLog, 0, r.errors );
			assertEquals( "127.0.0.9|online|", r.output.trim() );
			// A proxied request carries the absolute URL, so the handler logs the full address of
			// the host the verb asked for.
			assertEquals( "http://connect.webservice.example/authorize/", requests.get( 0 ) );
			// With the server stopped the proxy refuses connections, so online must take else.
			server.stop( 0 );
			r = NQLTestSupport.run( "online\nelse\n{\noutput \"offline\"\n}\n" );
			assertEquals( "offline", r.output.trim() );
		} finally {
			// The previous values go back even when an assertion fails, since later tests in the
			// JVM see these properties.
			restore( "http.proxyHost", sHost );
			restore( "http.proxyPort", sPort );
		}
	}

	@Test
	public void httpsGetUsesTheJdkHandler() throws Exception {
		File ks = new File( tmp.getRoot(), "ks.p12" );
		Process p = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/keytool", "-genkeypair", "-alias", "t",
			"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
			"-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret" )
			.redirectErrorStream( true ).start();
		p.getInputStream().readAllBytes();
		assertEquals( 0, p.waitFor() );
		KeyStore store = KeyStore.getInstance( "PKCS12" );
		try ( FileInputStream in = new FileInputStream( ks ) ) {
			store.load( in, "secret".toCharArray() );
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
		kmf.init( store, "secret".toCharArray() );
		TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
		// The same store is both key source and trust source, so the client trusts exactly this
		// self-signed certificate.
		tmf.init( store );
		SSLContext ctx = SSLContext.getInstance( "TLS" );
		ctx.init( kmf.getKeyManagers(), tmf.getTrustManagers(), null );
		HttpsServer https = HttpsServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		https.setHttpsConfigurator( new HttpsConfigurator( ctx ) );
		https.createContext( "/", this::handle );
		https.start();
		pages.put( "/Secure.html", "secret page" );
		SSLSocketFactory old = HttpsURLConnection.getDefaultSSLSocketFactory();
		// get goes through HttpsURLConnection, so changing its default factory makes the script
		// trust the server; the old factory is restored in finally.
		HttpsURLConnection.setDefaultSSLSocketFactory( ctx.getSocketFactory() );
		try {
			NQLTestSupport.Result r = NQLTestSupport.run(
				"get \"https://127.0.0.1:" + https.getAddress().getPort() + "/Secure.html\"\npop s\noutput s, \"|\"\n" );
			assertEquals( r.errorLog, 0, r.errors );
			assertEquals( "secret page|", r.output.trim() );
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory( old );
			https.stop( 0 );
		}
	}

	static void restore( String sKey, String sValue ) {
		// A property that was unset before is cleared again, since setProperty rejects a null
		// value.
		if ( sValue == null )
			System.clearProperty( sKey );
		else
			System.setProperty( sKey, sValue );
	}
}
