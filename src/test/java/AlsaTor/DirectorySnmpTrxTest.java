/*
 * Starts local servers and runs scripts against them: an in-memory LDAP directory, an SNMP agent
 * on UDP port 161, a TCP listener and an HTTP server. Each test compares output and error counts
 * with fixed text. A test is skipped through Assume when its port cannot be bound. Every server is
 * stopped in finally, and each test has a 60-second limit.
 */
package AlsaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assume;
import org.junit.Test;
import org.snmp4j.Snmp;
import org.snmp4j.agent.CommandProcessor;
import org.snmp4j.agent.DefaultMOServer;
import org.snmp4j.agent.mo.snmp.CoexistenceInfo;
import org.snmp4j.agent.mo.snmp.CoexistenceInfoProvider;
import org.snmp4j.agent.mo.snmp.SNMPv2MIB;
import org.snmp4j.agent.security.VACM;
import org.snmp4j.mp.MPv3;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** Directory, SNMP and ping, and transaction verbs. */
public class DirectorySnmpTrxTest {

	@Test(timeout = 60000)
	public void directorySearchWalksEntries() throws Exception {
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=org");
		cfg.addAdditionalBindCredentials("cn=admin", "pw");
		// With no schema, the directory accepts the person entries without checking their
		// attributes.
		cfg.setSchema(null);
		InMemoryDirectoryServer ldap = null;
		// Tries ports 3890 to 3989 until one binds. If none does, ldap stays null and the test is
		// skipped.
		for ( int port = 3890; ldap == null && port < 3990; port++ ) {
			cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), port, null));
			try {
				ldap = new InMemoryDirectoryServer(cfg);
				ldap.startListening();
			} catch ( Exception e ) {
				ldap = null;
			}
		}
		Assume.assumeTrue(ldap != null);
		try {
			ldap.add("dn: dc=example,dc=org", "objectClass: domain", "dc: example");
			ldap.add("dn: cn=ann,dc=example,dc=org", "objectClass: person", "cn: ann", "sn: Lee", "mail: ann@example.org");
			ldap.add("dn: cn=bob,dc=example,dc=org", "objectClass: person", "cn: bob", "sn: Day", "mail: bob@example.org");
			// opendirectory takes the port after the base name, following a colon.
			String open = "opendirectory \"ldap://127.0.0.1/dc=example,dc=org:" + ldap.getListenPort() + "\", \"cn=admin\", ";
			// The bad password fails and prints "refused". The search then gives ann, and
			// nextentry moves to bob. The third nextentry runs past the end and prints "end", and
			// the next one prints "closed". That makes two logged errors.
			NQLTestSupport.Result r = NQLTestSupport.run(open + "\"bad\"\nelse { output \"refused\" }\n" + open + "\"pw\"\n"
				+ "search \"(objectclass=person)\", cn, mail\noutput cn, mail\nnextentry cn, mail\noutput cn, mail\n"
				+ "nextentry cn\nelse { output \"end\" }\nnextentry\nelse { output \"closed\" }\nclosedirectory\n");
			assertEquals(r.errorLog, 2, r.errors);
			assertEquals("refused<cn>ann</cn><mail>ann@example.org</mail><cn>bob</cn><mail>bob@example.org</mail>endclosed", r.output);
		} finally {
			ldap.shutDown(true);
		}
	}

	@Test(timeout = 60000)
	public void directoryOnFiveDigitPortGivesMissingAttributeEmpty() throws Exception {
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=org");
		cfg.addAdditionalBindCredentials("cn=admin", "pw");
		cfg.setSchema(null);
		// Port 0 lets the system pick a free port, usually five digits long. ann has no mail
		// attribute, so mail prints as an empty tag.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(cfg);
		ldap.startListening();
		try {
			ldap.add("dn: dc=example,dc=org", "objectClass: domain", "dc: example");
			ldap.add("dn: cn=ann,dc=example,dc=org", "objectClass: person", "cn: ann", "sn: Lee");
			NQLTestSupport.Result r = NQLTestSupport.run("opendirectory \"ldap://127.0.0.1/dc=example,dc=org:" + ldap.getListenPort() + "\", \"cn=admin\", \"pw\"\n"
				+ "search \"(cn=ann)\", cn, mail\noutput cn, mail\nclosedirectory\n");
			assertEquals(r.errorLog, 0, r.errors);
			assertEquals("<cn>ann</cn><mail></mail>", r.output);
		} finally {
			ldap.shutDown(true);
		}
	}

	/** An SNMP4J agent on 127.0.0.1/161 serving the system group to the community "public". */
	static Snmp agent() throws Exception {
		DefaultMOServer server = new DefaultMOServer();
		// Registers the standard system group, whose description the get of system.1.0 later
		// returns.
		new SNMPv2MIB(new OctetString("NQL test agent"), new OID("1.3.6.1.4.1.99999"), new Integer32(72)).registerMOs(server, null);
		final OctetString engine = new OctetString(MPv3.createLocalEngineID());
		CommandProcessor cp = new CommandProcessor(engine);
		cp.addMOServer(server);
		// Only the community "public" maps to a context, and any other gives null. A request under
		// "private" therefore gets no answer.
		cp.setCoexistenceProvider(new CoexistenceInfoProvider() {
			public CoexistenceInfo[] getCoexistenceInfo(OctetString c) {
				return c.toString().equals("public") ? new CoexistenceInfo[] { new CoexistenceInfo(c, engine, new OctetString()) } : null;
			}
			public OctetString getCommunity(OctetString n, OctetString e, OctetString c) { return null; }
			public boolean passesFilter(Address a, CoexistenceInfo i) { return true; }
		});
		// Allows every access, so the agent can also answer the set.
		cp.setVacm(new VACM() {
			public int isAccessAllowed(OctetString c, OctetString n, int m, int l, int v, OID o) { return VACM_OK; }
			public int isAccessAllowed(OctetString view, OID o) { return VACM_OK; }
			public OctetString getViewName(OctetString c, OctetString n, int m, int l, int v) { return new OctetString("all"); }
		});
		// Binding port 161 may need privileges. The IOException this causes leads to a skip at
		// 830.
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/161")));
		snmp.addCommandResponder(cp);
		snmp.listen();
		return snmp;
	}

	@Test(timeout = 60000)
	public void snmpGetWalkSetDiscoverAndPing() throws Exception {
		Snmp snmp = null;
		try {
			snmp = agent();
		} catch ( IOException e ) {
			Assume.assumeNoException("udp port 161 cannot be bound", e);
		}
		final AtomicInteger connects = new AtomicInteger();
		// Accepts and closes each connection on a free loopback port, counting them, so ping has a
		// port to reach.
		ServerSocket tcp = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread() {
			public void run() {
				try {
					while ( true ) {
						tcp.accept().close();
						connects.incrementAndGet();
					}
				} catch ( IOException e ) {
				}
			}
		};
		t.start();
		try {
			// The set value reads back through get. walk moves to the next object after
			// system.1.0. The second loopback address runs no agent, and the "private" community
			// is ignored, so both go to else. Discover finds only the agent's address in each
			// range.
			NQLTestSupport.Result r = NQLTestSupport.run("snmpoptions 500, 1, 10, 3\n"
				+ "snmpset \"127.0.0.1\", \"public\", \"system.4.0\", \"admin@example.org\"\n"
				+ "snmpget \"127.0.0.1\", \"public\", \"system.4.0\"\noutput MIBValue\n"
				+ "snmpget \"127.0.0.1\", \"public\", \"system.1.0\"\noutput MIBValue\nsnmpwalk\noutput MIBValue\n"
				+ "snmpget \"127.0.0.2\", \"public\", \"system.1.0\"\nelse { output \"noanswer\" }\n"
				+ "snmpget \"127.0.0.1\", \"private\", \"system.1.0\"\nelse { output \"badcommunity\" }\n"
				+ "snmpdiscover \"127.0.0.1-2\", \"public\"\npop found\noutput found\n"
				+ "snmpdiscover \"127.0.0.1\", \"public\"\npop found\noutput found\n"
				+ "pingoptions 2000, 2, 10\nping \"127.0.0.1\", " + tcp.getLocalPort() + "\noutput ResolvedIP\n"
				+ "ping \"127.0.0.1\", " + TerminalSocketPipeTest.freePort() + "\nelse { output \"pingfail\" }\n");
			// Three errors are logged.
			assertEquals(r.errorLog, 3, r.errors);
			assertEquals("<MIBValue>admin@example.org</MIBValue><MIBValue>NQL test agent</MIBValue>"
				+ "<MIBValue>1.3.6.1.4.1.99999</MIBValue>noanswerbadcommunity<found>127.0.0.1\r\n</found><found>127.0.0.1\r\n</found>"
				+ "<ResolvedIP>127.0.0.1</ResolvedIP>pingfail", r.output);
			// Connections are counted on another thread. The test waits up to 40 * 50 ms = 2 s for
			// the two expected connections.
			for ( int i = 0; i < 40 && connects.get() < 2; i++ )
				Thread.sleep(50);
			assertEquals(2, connects.get());
		} finally {
			tcp.close();
			snmp.close();
		}
	}

	@Test(timeout = 60000)
	public void cyberSourceDeclinesAndCyberCashPosts() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String[] posted = new String[1];
		// Stores the last posted body. It replies with success and order 77 only when the body
		// contains amount=9.99, and otherwise with a failure carrying "card refused".
		http.createContext("/cc", ex -> {
			posted[0] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			byte[] reply = ("<html><__return type=x>" + (posted[0].contains("amount=9.99")
				? "MStatus = success\nMerchant-Order-Id = 77\n" : "MStatus = failure-hard\nMErrMsg = card refused\n")
				+ "</__return></html>").getBytes();
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		http.start();
		try {
			// trxset before opentrx fails and prints "notopen". The first provider's charge is
			// declined, yet its fields are still readable. The second provider is approved with
			// order 77, and a later charge of 5.00 is refused.
			NQLTestSupport.Result r = NQLTestSupport.run("trxset \"amount\", \"1\"\nelse { output \"notopen\" }\n"
				+ "opentrx \"cybersource\"\ntrxid \"m1\", \"ref1\", \"127.0.0.1\"\ntrxset \"customer_firstname\", \"Ann\"\n"
				+ "trxset \"offer0\", \"amount:9.99^quantity:1\"\ntrxcharge\nelse { output \"declined\" }\n"
				+ "trxget \"ics_rcode\", code\noutput code\ntrxget \"ics_applications\"\npop apps\noutput apps\nclosetrx\n"
				+ "opentrx \"cybercash\"\ntrxid \"cc.cfg\", \"http://127.0.0.1:" + http.getAddress().getPort() + "/cc\", \"\"\n"
				+ "trxset \"amount\", \"9.99\"\ntrxapprove\ntrxget \"Merchant-Order-Id\", order\noutput order\n"
				+ "closetrx\nopentrx \"cybercash\"\ntrxid \"\", \"http://127.0.0.1:" + http.getAddress().getPort() + "/cc\", \"\"\n"
				+ "trxset \"amount\", \"5.00\"\ntrxcharge\nelse { output \"refused\" }\n");
			// Five errors are logged, and the log carries the server's failure message.
			assertEquals(r.errorLog, 5, r.errors);
			assertEquals("notopendeclined<code>0</code><apps>ics_score,ics_auth,ics_bill</apps><order>77</order>refused", r.output);
			assertTrue(r.errorLog, r.errorLog.contains("card refused"));
			// posted holds only the last request, the refused charge, as the amount field followed
			// by "; ".
			assertEquals("amount=5.00; ", posted[0]);
		} finally {
			http.stop(0);
		}
	}
}
