/*
 * Runs NQL scripts through NQLTestSupport.run against local peers to check the terminal, socket
 * and pipe verbs. The peers are a scripted telnet responder thread, client threads that retry
 * until the script listens, a server process inside a separate network namespace, and a second NQL
 * instance that talks over a pipe. Every test starts its peer before the script runs on the test
 * thread. It then compares the script's output and error count, and most tests also wait for the
 * peer thread to end.
 */
package AlsaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

/** Terminal, socket and pipe verbs. */
public class TerminalSocketPipeTest {

	/**
	 * Binding port 0 makes the operating system pick an unused port; the socket closes on return
	 * so the script can bind that number itself.
	 */
	static int freePort() throws Exception {
		try ( ServerSocket s = new ServerSocket(0) ) {
			return s.getLocalPort();
		}
	}

	/** A telnet responder: asks for the terminal type, then a login, then a delayed last line. */
	static class Telnet extends Thread {
		/**
		 * The listener is bound to loopback only; its 20-second accept timeout ends the thread if
		 * the script never connects.
		 */
		final ServerSocket server;
		/**
		 * Every byte the client sends is kept here; the test reads it after join, when the
		 * responder has finished.
		 */
		final ByteArrayOutputStream got = new ByteArrayOutputStream();

		Telnet() throws Exception {
			server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
			server.setSoTimeout(20000);
			// As a daemon, a responder still blocked in accept or read cannot keep the JVM alive
			// after the test.
			setDaemon(true);
			// Starting in the constructor is enough for the script to connect at once, because the
			// socket is already bound and the backlog queues the connection until accept runs.
			start();
		}

		public void run() {
			// Only one connection is served, so the script's later openterm cannot be answered by
			// this responder.
			try ( Socket s = server.accept() ) {
				s.setSoTimeout(20000);
				InputStream in = s.getInputStream();
				OutputStream out = s.getOutputStream();
				// These three bytes are the telnet IAC DO TERMINAL-TYPE request, sent ahead of the
				// first prompt.
				out.write(new byte[] { (byte) 255, (byte) 253, 24 });
				out.write("login: ".getBytes());
				// Each newline from the client triggers the next reply in order: the user name
				// line gets the password prompt and the password line gets the welcome and shell
				// prompt. After two lines nothing more is answered.
				String[] replies = { "Password: ", "Welcome\r\n$ " };
				int nLines = 0, c;
				while ( (c = in.read()) != -1 ) {
					got.write(c);
					if ( c == '\n' && nLines < 2 ) {
						out.write(replies[nLines++].getBytes());
						if ( nLines == 2 ) {
							// The pause puts the last line after the "$ " prompt with a gap; the
							// expected screen still holds "motd", so waittermquiet has to keep
							// reading after its match.
							Thread.sleep(400);
							out.write("motd\r\n".getBytes());
						}
					}
				}
			} catch ( Exception e ) {
			}
		}
	}

	@Test(timeout = 60000)
	public void terminalNegotiatesAndLogsIn() throws Exception {
		Telnet t = new Telnet();
		NQLTestSupport.Result r = NQLTestSupport.run(
			"openterm \"127.0.0.1\", " + t.server.getLocalPort() + "\nwaitterm \"login:\", 5\nsendterm \"joe\\r\\n\"\n"
			+ "waitterm \"Password:\", 5\nsendterm \"secret\\r\\n\"\nwaittermquiet \"$ \", 1\ngetterm screen\noutput screen\n"
			+ "waitterm \"never\", 1\nelse { output \"timeout\" }\nopenterm \"127.0.0.1\", 1\nelse { output \"busy\" }\ncloseterm\n");
		t.join(5000);
		t.server.close();
		// The error log is the assertion message, so a failing count shows what the script
		// reported.
		assertEquals(r.errorLog, 1, r.errors);
		// The screen holds only what the server sent after the negotiation bytes; the typed name
		// and password are absent because the responder never echoes them.
		assertEquals("<screen>login: Password: Welcome\r\n$ motd\r\n</screen>timeoutbusy", r.output);
		// the client answered DO TERMINAL-TYPE with WILL TERMINAL-TYPE, then sent the login
		String sGot = new String(t.got.toByteArray(), "ISO-8859-1");
		assertTrue(sGot, sGot.startsWith("\u00ff\u00fb\u0018joe\r\nsecret\r\n"));
	}

	@Test(timeout = 60000)
	public void listenServesClientsAndListensAgainAfterClose() throws Exception {
		// The script opens this port itself; the client thread only connects to it.
		int port = freePort();
		// Filled by the client thread and read only after join, which makes its writes visible
		// here.
		final List<String> answers = new ArrayList<String>();
		Thread client = new Thread() {
			public void run() {
				// Three separate connections: the first gets the "pong" reply, the second checks
				// that listen works again after a peer closes, the third follows a closesocket and
				// new opensocket.
				for ( int i = 1; i <= 3; i++ ) {
					// Up to 200 tries 50 ms apart, about ten seconds, because connecting fails
					// until the script has reached listen.
					for ( int tries = 0; tries < 200; tries++ ) {
						try ( Socket s = new Socket("127.0.0.1", port) ) {
							s.setSoTimeout(10000);
							s.getOutputStream().write(("ping" + i).getBytes());
							if ( i == 1 ) {
								byte[] b = new byte[100];
								// One read is taken as the whole reply; read returns the byte
								// count used for the string length.
								answers.add(new String(b, 0, s.getInputStream().read(b)));
							}
							// The connection stays open for 200 ms after the write before it
							// closes and the loop moves to the next connection.
							Thread.sleep(200);
							break;
						} catch ( Exception e ) {
							try { Thread.sleep(50); } catch ( InterruptedException ie ) { return; }
						}
					}
				}
			}
		};
		client.start();
		NQLTestSupport.Result r = NQLTestSupport.run(
			"opensocket " + port + "\nopensocket " + port + "\nelse { output \"exists\" }\n"
			+ "listen\nreceive msg\noutput msg\nsend \"pong\"\n"
			+ "listen\nelse { output \"second listen failed\" }\nreceive msg\noutput msg\nclosesocket\n"
			+ "opensocket " + port + "\nlisten\nreceive msg\noutput msg\nclosesocket\n");
		client.join(10000);
		// The one error is the second opensocket on a port already open, which is also what prints
		// "exists".
		assertEquals(r.errorLog, 1, r.errors);
		assertEquals("exists<msg>ping1</msg><msg>ping2</msg><msg>ping3</msg>", r.output);
		assertEquals("[pong]", answers.toString());
	}

	@Test(timeout = 60000)
	public void receiveFailsOnceThePeerHasClosed() throws Exception {
		int port = freePort();
		Thread client = new Thread() {
			public void run() {
				for ( int tries = 0; tries < 200; tries++ ) {
					// The peer writes one message and closes straight away, so the script's second
					// receive finds the connection closed.
					try ( Socket s = new Socket("127.0.0.1", port) ) {
						s.getOutputStream().write("bye".getBytes());
						return;
					} catch ( Exception e ) {
						try { Thread.sleep(50); } catch ( InterruptedException ie ) { return; }
					}
				}
			}
		};
		client.start();
		NQLTestSupport.Result r = NQLTestSupport.run("opensocket " + port + "\nlisten\nreceive msg\noutput msg\n"
			+ "receive msg\nelse { output \"closed\" }\nclosesocket\n");
		client.join(10000);
		// No error is expected: the failed second receive only takes the else branch.
		assertEquals(r.errorLog, 0, r.errors);
		assertEquals("<msg>bye</msg>closed", r.output);
	}

	static void sh(String sCommand) throws Exception {
		// Standard error is merged into standard output, and all output is read before waitFor so
		// a full pipe cannot stall the child.
		Process p = new ProcessBuilder("sh", "-c", sCommand).redirectErrorStream(true).start();
		String sOut = new String(p.getInputStream().readAllBytes());
		// A timeout or non-zero exit throws with the command and its output, which is what lets
		// the caller turn a failed namespace setup into a skipped test.
		if ( !p.waitFor(20, TimeUnit.SECONDS) || p.exitValue() != 0 )
			throw new Exception(sCommand + ": " + sOut);
	}

	/** Run inside the test network namespace: answers one connection with "echo:" and what it read. */
	public static void main(String[] args) throws Exception {
		// Binding happens before "ready" is printed, so once the parent has read that line a
		// connection to the port can succeed.
		try ( ServerSocket server = new ServerSocket(Integer.parseInt(args[0])) ) {
			System.out.println("ready");
			// The parent reads this line through a pipe, so it is flushed at once instead of
			// waiting in a buffer.
			System.out.flush();
			server.setSoTimeout(30000);
			try ( Socket s = server.accept() ) {
				byte[] b = new byte[100];
				// A single read is echoed back with the prefix; n is the byte count read.
				int n = s.getInputStream().read(b);
				s.getOutputStream().write(("echo:" + new String(b, 0, n)).getBytes());
			}
		}
	}

	@Test(timeout = 90000)
	public void connectReachesServerOnNamespaceHost() throws Exception {
		// opensocket test-binds the port here, so the server runs on a test host of its own: a
		// network namespace joined to this one by a veth pair (needs root and iproute2)
		String ns = "nqlns" + ProcessHandle.current().pid();
		String veth = "nq" + ProcessHandle.current().pid();
		try {
			sh("ip netns add " + ns);
		} catch ( Exception e ) {
			// assumeNoException marks the test as skipped, not failed, when the namespace cannot
			// be made, for example without root.
			Assume.assumeNoException("no network namespace can be made", e);
		}
		Process server = null;
		try {
			sh("ip link add " + veth + "a type veth peer name " + veth + "b && ip link set " + veth + "b netns " + ns
				+ " && ip addr add 10.213.7.1/30 dev " + veth + "a && ip link set " + veth + "a up"
				+ " && ip netns exec " + ns + " ip addr add 10.213.7.2/30 dev " + veth + "b"
				+ " && ip netns exec " + ns + " ip link set " + veth + "b up && ip netns exec " + ns + " ip link set lo up");
			// The number is checked free here, and the server binds the same number inside the
			// namespace, where this host's bindings do not clash.
			int port = freePort();
			// The child runs this class's main with the same Java home and class path, inside the
			// namespace.
			server = new ProcessBuilder("ip", "netns", "exec", ns, System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), TerminalSocketPipeTest.class.getName(), "" + port)
				.redirectErrorStream(true).start();
			// Blocks until the server has bound its port, so the script's connect cannot come too
			// early.
			assertEquals("ready", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
			NQLTestSupport.Result r = NQLTestSupport.run("opensocket " + port + "\nconnect \"10.213.7.2\"\n"
				+ "send \"hello\"\nreceive answer\noutput answer\nclosesocket\n");
			assertEquals(r.errorLog, 0, r.errors);
			assertEquals("<answer>echo:hello</answer>", r.output);
		} finally {
			if ( server != null )
				server.destroy();
			// Deleting the namespace removes its veth end; the local end is deleted with errors
			// discarded, and the trailing true keeps sh from failing inside finally.
			sh("ip netns del " + ns + "; ip link del " + veth + "a 2>/dev/null; true");
		}
	}

	@Test(timeout = 60000)
	public void twoScriptsTalkThroughPipe() throws Exception {
		final String sApp = NQLTestSupport.appDir().getPath();
		NQLTestSupport.run("");
		// The test expects the pipe's port to be 4000 plus the sum of the pipe name's chars: 779
		// for "nqltest", so 4779, which is 12AB in hex.
		final int nPort = 4000 + "nqltest".chars().sum();
		final NQL client = new NQL();
		// A one-element array lets the thread hand back run's result; -1 stays if the client never
		// finishes.
		final int[] errors = { -1 };
		Thread t = new Thread() {
			public void run() {
				// start once the server script listens on the pipe's port
				String sPort = String.format(":%04X", nPort);
				for ( int i = 0; i < 200; i++ ) {
					try {
						if ( (new String(Files.readAllBytes(Paths.get("/proc/net/tcp")))
							+ new String(Files.readAllBytes(Paths.get("/proc/net/tcp6")))).matches("(?s).*" + sPort + " \\S+ 0A .*") )
							break;
						Thread.sleep(50);
					} catch ( Exception e ) {
						// If the files cannot be read, the client starts anyway without waiting.
						break;
					}
				}
				client.sAppPath = sApp;
				client.setAppName("nqlmain");
				client.setErrorLog(true);
				// sendpipe before openpipe must fail and print "notopen"; the pipe name has its
				// backslashes escaped twice, once for Java and once for the script string.
				client.setScript("sendpipe \"early\"\nelse { output \"notopen\" }\n"
					+ "openpipe \"\\\\\\\\127.0.0.1\\\\pipe\\\\nqltest\"\nsendpipe \"first caller\"\nsendpipe \"hello through the pipe\"\nclosepipe\n");
				errors[0] = client.run(-1);
			}
		};
		t.start();
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// Console output is captured so the test can check that the pipe name is never printed;
		// finally restores the real stream even if run throws.
		System.setOut(new PrintStream(console, true));
		NQLTestSupport.Result r;
		try {
			// the first caller is dropped, and waitpipe then serves the second
			r = NQLTestSupport.run("createpipe \"nqltest\"\nlistenpipe\ndisconnectpipe\nwaitpipe msg\noutput msg\nclosepipe\n");
		} finally {
			System.setOut(out);
		}
		t.join(10000);
		assertFalse(console.toString(), console.toString().contains("nqltest"));
		assertEquals(r.errorLog, 0, r.errors);
		assertEquals("<msg>hello through the pipe</msg>", r.output);
		// The client's single error is the sendpipe made before the pipe was open.
		assertEquals(client.getErrorLog(), 1, errors[0]);
		assertEquals("notopen", client.getOutput());
	}
}
