package AlsaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * NQLApache in an embedded Jetty on 127.0.0.1: scripts from a temporary folder (the resource
 * base), run behind the evaluation started in NQLTestSupport.appDir(), which is user.dir while
 * the server runs.
 */
public class ServletTest {

	/**
	 * Shared by all tests; started once in start and stopped in stop.
	 */
	private static Server server;
	private static int nPort;
	private static String sUserDir;

	@BeforeClass
	public static void start() throws Exception {
		// Saved so that stop can put it back.
		sUserDir = System.getProperty( "user.dir" );
		NQLTestSupport.run( "output 1" ); // starts the evaluation in the app folder
		File scripts = Files.createTempDirectory( "nqlscripts" ).toFile();
		// hello.nql prints the name parameter; the other scripts cover device context, web
		// sessions, cookies, redirects, content decks and error output.
		script( scripts, "hello.nql", "input name\noutput \"Hello \", name" );
		script( scripts, "context.nql", "getcontext\nwml\n{\noutput \"wml\"\n}\npalm\n{\noutput \"palm\"\n}\n"
			+ "pocketpc\n{\noutput \"pocketpc\"\n}\nbrowser\n{\noutput \"browser\"\n}" );
		script( scripts, "save.nql", "openwebsession 20\ninput user\nwebsessionsave user" );
		script( scripts, "load.nql", "user = \"none\"\nwebsessionload user\noutput \"user=\", user" );
		script( scripts, "close.nql", "closewebsession" );
		script( scripts, "list.nql", "websessionlist\npop list\noutput \"list=\", list" );
		script( scripts, "clear.nql", "websessionclear" );
		script( scripts, "cookie.nql", "websessionsetcookie \"flavour\", \"mint\"\n"
			+ "websessiongetcookie \"flavour\", got\noutput \"got=\", got" );
		script( scripts, "redirect.nql", "websessionredirect \"http://127.0.0.1/next\"" );
		script( scripts, "deck.nql", "output \"ABCDEF\"\nsetcontext \"wml\"\nopencontent \"Deck\", 1\nclosecontent" );
		script( scripts, "error.nql", "output \"before\"\nbogusverb 1" );

		// Switched just before the server starts, so requests run with the evaluation folder as
		// user.dir.
		System.setProperty( "user.dir", NQLTestSupport.appDir().getPath() );
		// Port 0 lets the system choose; nPort is read from the connector after start.
		server = new Server( new InetSocketAddress( "127.0.0.1", 0 ) );
		// SESSIONS turns on the HTTP sessions that the websession scripts depend on.
		ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
		context.setResourceBase( scripts.getPath() );
		context.addServlet( NQLApache.class, "/nql/*" );
		server.setHandler( context );
		// On stop, Jetty waits at most 5 s for open requests.
		server.setStopTimeout( 5000 );
		server.start();
		nPort = ( (ServerConnector) server.getConnectors()[0] ).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		System.setProperty( "user.dir", sUserDir );
		if ( server != null )
			server.stop();
	}

	private static void script( File dir, String sName, String sText ) throws IOException {
		// ISO-8859-1 so each character is written as one byte.
		Files.write( new File( dir, sName ).toPath(), sText.getBytes( StandardCharsets.ISO_8859_1 ) );
	}

	/** One HTTP/1.0 request; returns the whole response, status line and headers included. */
	private static String http( String sRequest, String sBody, String... sHeaders ) throws IOException {
		// With HTTP/1.0 the server closes the connection after the response, so readAllBytes
		// returns once the response is complete.
		try ( Socket socket = new Socket( "127.0.0.1", nPort ) ) {
			socket.setSoTimeout( 30000 );
			StringBuilder sb = new StringBuilder( sRequest + " HTTP/1.0\r\nHost: 127.0.0.1\r\n" );
			for ( String sHeader : sHeaders )
				sb.append( sHeader ).append( "\r\n" );
			// A body is sent as a URL-encoded form. Content-Length is its character count, which
			// equals its byte count in ISO-8859-1. Without a body, a blank line ends the headers.
			if ( sBody != null )
				sb.append( "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " )
					.append( sBody.length() ).append( "\r\n\r\n" ).append( sBody );
			else
				sb.append( "\r\n" );
			socket.getOutputStream().write( sb.toString().getBytes( StandardCharsets.ISO_8859_1 ) );
			return new String( socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1 );
		}
	}

	private static String get( String sPath, String... sHeaders ) throws IOException {
		return http( "GET /nql/" + sPath, null, sHeaders );
	}

	private static String body( String sResponse ) {
		// Cuts at the first blank line, the end of the headers; for example "HTTP/1.1 200
		// OK\r\n...\r\n\r\nHello" gives "Hello".
		return sResponse.substring( sResponse.indexOf( "\r\n\r\n" ) + 4 ).trim();
	}

	private static String sessionCookie( String sResponse ) {
		// Takes the session id from the response's Set-Cookie header and returns it as a Cookie
		// header for later requests.
		Matcher m = Pattern.compile( "JSESSIONID=[^;\r\n]+" ).matcher( sResponse );
		assertTrue( sResponse, m.find() );
		return "Cookie: " + m.group();
	}

	@Test
	public void getAndPostParametersReachTheScript() throws IOException {
		// + decodes to a space and %21 to !, and the unused x parameter is ignored.
		String sGet = get( "hello.nql?name=Ann+Lee%21&x=1" );
		assertTrue( sGet, sGet.startsWith( "HTTP/1.1 200" ) );
		assertEquals( "Hello Ann Lee!", body( sGet ) );
		// a decoded tag in another parameter stays text
		assertEquals( "Hello Ann", body( get( "hello.nql?x=%3Cname%3EEve%3C%2Fname%3E&name=Ann" ) ) );
		// Parameters in a POST body reach the script the same way.
		assertEquals( "Hello Cy Dee", body( http( "POST /nql/hello.nql", "name=Cy%20Dee" ) ) );
	}

	@Test
	public void flagParameterAndEncodedPercentSigns() throws IOException {
		// 5%2525%2526 is decoded only once, giving 5%25%26. The bare flag parameter with no =
		// causes no error.
		assertEquals( "Hello 5%25%26", body( get( "hello.nql?name=5%2525%2526&flag" ) ) );
	}

	@Test
	public void deviceTypeComesFromTheHeaders() throws IOException {
		// Each header set must select exactly one branch of context.nql.
		assertEquals( "wml", body( get( "context.nql", "Accept: text/vnd.wap.wml, hdml;version=3.1" ) ) );
		assertEquals( "palm", body( get( "context.nql", "User-Agent: Mozilla/2.0 (compatible; Elaine/3.0)" ) ) );
		assertEquals( "pocketpc", body( get( "context.nql", "UA-OS: Windows CE (Pocket PC) - Version 3.0" ) ) );
		assertEquals( "browser", body( get( "context.nql", "User-Agent: Mozilla/5.0", "Accept: text/html" ) ) );
		// no Accept and no User-Agent header at all
		assertEquals( "browser", body( get( "context.nql" ) ) );
		String sDeck = get( "deck.nql" );
		// setcontext "wml" with opencontent switches the response type to WML, and the deck
		// follows the earlier output with nothing in between.
		assertTrue( sDeck, sDeck.contains( "Content-Type: text/vnd.wap.wml" ) && body( sDeck ).startsWith( "ABCDEF<?xml" ) );
	}

	@Test
	public void headerVerbsMatchTheWholeName() {
		// The input gives headers as name~value pairs separated by |. host must match only the
		// header named host, not x-forwarded-host, and wapid reads x-up-subno.
		NQLTestSupport.Result r = NQLTestSupport.run( "gethttpheader \"host\", h\nwapid w\noutput h, \"|\", w",
			"<httpheaders>x-up-subno~12345|x-forwarded-host~proxy|host~h1|</httpheaders>" );
		assertEquals( "h1|12345", r.output.trim() );
	}

	@Test
	public void sessionVariablesLastAcrossRequestsUntilClosed() throws IOException {
		// The first request creates the session; passing its cookie ties the later requests to it.
		String sCookie = sessionCookie( get( "save.nql?user=ann" ) );
		assertEquals( "user=ann", body( get( "load.nql", sCookie ) ) );
		get( "save.nql?user=bob", sCookie );
		assertEquals( "user=bob", body( get( "load.nql", sCookie ) ) );
		get( "close.nql", sCookie );
		// After close.nql the saved value is gone, so load.nql keeps its default none.
		assertEquals( "user=none", body( get( "load.nql", sCookie ) ) );
	}

	@Test
	public void websessionsaveReplacesEachSavedValueInPlace() {
		// username is saved with 2, then saved again with 3 alongside user. Its entry is replaced
		// where it stands, and user is appended after it.
		NQLTestSupport.Result r = NQLTestSupport.run( "user = \"1\"\nusername = \"2\"\nwebsessionsave username\n"
			+ "username = \"3\"\nwebsessionsave user, username\nusername = \"0\"\nwebsessionload username\n"
			+ "output \"username=\", username" );
		assertEquals( "<username>3</username><user>1</user>", r.nql.sSessionVars );
		assertEquals( "username=3", r.output.trim() );
	}

	@Test
	public void sessionListAndClear() throws IOException {
		assertTrue( body( get( "clear.nql" ) ).contains( "Clearing all sessions..." ) );
		get( "close.nql" ); // a new session closed at once is not kept
		assertEquals( "list=There are no current sessions.", body( get( "list.nql" ) ) );
		// The replaceAll strips the Cookie prefix and everything from the first dot after the id.
		String sId = sessionCookie( get( "save.nql?user=dan" ) ).replaceAll( "^Cookie: JSESSIONID=|\\..*$", "" );
		// The listing shows the new session's id on its first line.
		assertTrue( body( get( "list.nql" ) ).startsWith( "list=" + sId + "\n" ) );
		get( "clear.nql" );
		assertEquals( "list=There are no current sessions.", body( get( "list.nql" ) ) );
	}

	@Test
	public void cookieIsSetForTheSessionTimeAndReadBack() throws IOException {
		String sFirst = get( "cookie.nql" );
		assertTrue( sFirst, sFirst.contains( "Set-Cookie: flavour=mint" ) );
		// The cookie lifetime is 1200 seconds, 20 minutes.
		assertTrue( sFirst, sFirst.contains( "Max-Age=1200" ) );
		// The cookie set in this response is not in the request, so websessiongetcookie returns
		// nothing and got is empty.
		assertEquals( "got=", body( sFirst ) );
		// Only the cookie named exactly flavour matches, not myflavour.
		assertEquals( "got=mint", body( get( "cookie.nql", "Cookie: myflavour=lime; flavour=mint" ) ) );
	}

	@Test
	public void redirect() throws IOException {
		String sResponse = get( "redirect.nql" );
		// websessionredirect answers 302 with the given Location header.
		assertTrue( sResponse, sResponse.startsWith( "HTTP/1.1 302" ) );
		assertTrue( sResponse, sResponse.contains( "Location: http://127.0.0.1/next\r\n" ) );
	}

	@Test
	public void errorLogAndMissingScriptAreShown() throws IOException {
		String sError = body( get( "error.nql" ) );
		assertTrue( sError, sError.startsWith( "<h1>An error occurred!</h1>" ) );
		assertTrue( sError, sError.contains( "unrecognized statement: bogusverb" ) );
		String sMissing = body( get( "missing.nql" ) );
		// A missing script comes back as a server-error page naming FileNotFoundException.
		assertTrue( sMissing, sMissing.startsWith( "<h1>A server error occurred</h1>java.io.FileNotFoundException" ) );
	}

	@Test
	public void scriptIsRefusedWithoutAnEvaluationInTheServerFolder() throws IOException {
		File dir = Files.createTempDirectory( "nqlnolicence" ).toFile();
		// An empty folder as user.dir removes the evaluation record. The script must be refused,
		// and no nql.ini may be created there.
		System.setProperty( "user.dir", dir.getPath() );
		try {
			String sBody = body( get( "hello.nql?name=Ann" ) );
			assertTrue( sBody, sBody.contains( "Authorization Error: Unauthorized" ) );
			assertFalse( sBody, sBody.contains( "Hello" ) );
			assertFalse( new File( dir, "nql.ini" ).exists() );
		} finally {
			// Restored in finally so the later tests still find the evaluation.
			System.setProperty( "user.dir", NQLTestSupport.appDir().getPath() );
		}
	}
}
