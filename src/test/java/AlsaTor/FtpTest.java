/*
 * Drives the NQL FTP verbs against MockFtpServer's in-process fake server on the loopback address.
 * The tests check files moved both ways, remote folder changes, refused replies, multi-line
 * banners, and command files run by ftpexec. start builds a fake file tree with one file in the
 * home folder, lets the system pick the control port, waits for the server to report started, and
 * builds the ftpopen line with the bound port. It also makes a local temp folder holding a second
 * file to upload. stop shuts the server after each test, and every test has a 60 s timeout so a
 * stalled socket fails the test instead of hanging the build.
 */
package AlsaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/** FTP verbs against MockFtpServer's fake server, reached on 127.0.0.1. */
public class FtpTest {
	FakeFtpServer ftp;
	UnixFakeFileSystem fs;
	File dir;
	String open;

	@Before
	public void start() throws Exception {
		fs = new UnixFakeFileSystem();
		fs.add(new DirectoryEntry("/home"));
		fs.add(new FileEntry("/home/a.txt", "alpha"));
		ftp = new FakeFtpServer();
		// Port 0 lets the system choose a free port; getServerControlPort afterwards returns the
		// port actually bound.
		ftp.setServerControlPort(0);
		ftp.addUserAccount(new UserAccount("joe", "secret", "/home"));
		ftp.setFileSystem(fs);
		ftp.start();
		// Polls at most 100 times at 50 ms, about 5 s, for the server to report started before any
		// script connects.
		for ( int i = 0; i < 100 && !ftp.isStarted(); i++ )
			Thread.sleep(50);
		open = "ftpopen \"127.0.0.1\", " + ftp.getServerControlPort() + "\n";
		dir = Files.createTempDirectory("nqlftp").toFile();
		Files.write(new File(dir, "b.txt").toPath(), "bravo".getBytes());
	}

	@After
	public void stop() {
		ftp.stop();
	}

	String local(String sName) {
		return new File(dir, sName).getPath();
	}

	@Test(timeout = 60000)
	public void sessionVerbsWorkTheRemoteTree() throws Exception {
		// Trace: a.txt is fetched to the local folder. The folder up is made and entered, so
		// ftppwd gives /home/up. b.txt is uploaded and renamed to c.txt, so ftpls lists c.txt.
		// After ftpcd .., the long listing of up must start "-rw" and end with c.txt. c.txt is
		// fetched back, then deleted with its folder. Reopening after ftpclose must start again in
		// /home.
		NQLTestSupport.Result r = NQLTestSupport.run(
			"ftpidentity \"joe\", \"secret\"\n" + open
			+ "ftpget \"\", \"a.txt\", \"" + local("a.txt") + "\"\n"
			+ "ftpmd \"up\"\nftpcd \"up\"\nftppwd\npop d\noutput d\n"
			+ "ftptype \"ascii\"\nftpput \"\", \"" + local("b.txt") + "\", \"b.txt\"\n"
			+ "ftprename \"\", \"b.txt\", \"c.txt\"\nftpls \"\"\npop l\noutput l\n"
			+ "ftpcd \"..\"\nftpdir \"up\", \"\"\npop l\noutput l\n"
			+ "ftpget \"up\", \"c.txt\", \"" + local("c.txt") + "\"\n"
			+ "ftpdelete \"up\", \"c.txt\"\nftprmd \"up\"\n"
			+ "ftpclose\n" + open + "ftppwd\npop d\noutput d\nftpclose\n");
		assertEquals(r.errorLog, 0, r.errors);
		assertEquals("alpha", new String(Files.readAllBytes(new File(dir, "a.txt").toPath())));
		assertEquals("bravo", new String(Files.readAllBytes(new File(dir, "c.txt").toPath())));
		// The start of the output covers the first pwd, the short listing and the start of the
		// long listing; the end covers the long listing's last name and the pwd in the new
		// session.
		assertTrue(r.output, r.output.startsWith("<d>/home/up</d><l>c.txt\n</l><l>-rw"));
		assertTrue(r.output, r.output.endsWith(" c.txt\n</l><d>/home</d>"));
		assertFalse(fs.exists("/home/up"));
	}

	@Test(timeout = 60000)
	public void execRunsCommandFileAndReopensAfterBye() throws Exception {
		File cmd = new File(dir, "cmd.ftp");
		// The first open sends the user and the password on separate lines; the second uses the
		// one-line user form. The bye between them must not end the file, because the next line is
		// an open.
		Files.write(cmd.toPath(), ("open 127.0.0.1 " + ftp.getServerControlPort() + "\njoe\nsecret\n"
			+ "get a.txt " + local("x.txt") + "\nbye\n"
			+ "open 127.0.0.1 " + ftp.getServerControlPort() + "\nuser joe secret\n"
			+ "put " + local("x.txt") + " y.txt\nquit\n").getBytes());
		NQLTestSupport.Result r = NQLTestSupport.run("ftpexec \"" + cmd.getPath() + "\"\n");
		assertEquals(r.errorLog, 0, r.errors);
		// y.txt exists only if the upload after the second open took place.
		assertTrue(fs.exists("/home/y.txt"));

		// a line after bye that is not an open ends the file with an error
		Files.write(cmd.toPath(), ("open 127.0.0.1 " + ftp.getServerControlPort() + "\njoe\nsecret\nbye\n"
			+ "put " + local("b.txt") + " z.txt\n").getBytes());
		// Exactly one error is expected, logged at the put line, and z.txt must never reach the
		// server.
		r = NQLTestSupport.run("ftpexec \"" + cmd.getPath() + "\"\nelse { output \"failed\" }\n");
		assertEquals(r.errorLog, 1, r.errors);
		assertTrue(r.errorLog, r.errorLog.contains("Error occurred at: put"));
		assertFalse(fs.exists("/home/z.txt"));

		// a file of the open line alone logs on with the ftpidentity values
		Files.write(cmd.toPath(), ("open 127.0.0.1 " + ftp.getServerControlPort() + "\n").getBytes());
		r = NQLTestSupport.run("ftpidentity \"joe\", \"secret\"\nftpexec \"" + cmd.getPath() + "\"\n");
		assertEquals(r.errorLog, 0, r.errors);
	}

	@Test(timeout = 60000)
	public void refusedListingAndLocalErrorsFailAndKeepTheSessionInStep() throws Exception {
		// Every LIST gets a 450 reply, so any listing verb fails against this server.
		ftp.setCommandHandler("LIST", (c, s) -> s.sendReply(450, "No files found"));
		String pwd = "ftppwd\npop d\noutput d\n";
		// The three failing calls are a refused listing, a download whose local target is a
		// folder, and an upload whose local source is a folder. The ftppwd after each one must
		// still answer /home, which shows every later reply still belongs to its own command.
		NQLTestSupport.Result r = NQLTestSupport.run("ftpidentity \"joe\", \"secret\"\n" + open
			+ "ftpdir \"\", \"\"\n" + pwd
			+ "ftpget \"\", \"a.txt\", \"" + dir.getPath() + "\"\n" + pwd
			+ "ftpput \"\", \"" + dir.getPath() + "\", \"d.txt\"\n" + pwd + "ftpclose\n");
		assertEquals(r.errorLog, 3, r.errors);
		assertTrue(r.errorLog, r.errorLog.contains("Unable to FTPDIR - 450 No files found"));
		assertEquals("<d>/home</d><d>/home</d><d>/home</d>", r.output);
	}

	@Test(timeout = 60000)
	public void shortBannerLineAndClosingTheCurrentOfTwoSessions() throws Exception {
		// The 220 banner spans three lines, and "Hi" is shorter than the "220 " prefix a reply
		// line starts with.
		ftp.setCommandHandler("Connect", (c, s) -> s.sendReply(220, "Welcome\r\nHi\r\nReady"));
		String sOpen = "\"127.0.0.1\", " + ftp.getServerControlPort() + "\n";
		// ftpclose ends #two, the session opened last. ftpcd .. and ftppwd then act on the unnamed
		// session and give "/". The unnamed ftpopen that follows fails because that session is
		// still open, which is the single expected error and the "twice" output.
		NQLTestSupport.Result r = NQLTestSupport.run("ftpidentity \"joe\", \"secret\"\n"
			+ "ftpopen " + sOpen + "ftpopen #two, " + sOpen + "ftpclose\n"
			+ "ftpcd \"..\"\nftppwd\npop d\noutput d\n"
			+ "ftpopen " + sOpen + "else { output \"twice\" }\nftpclose\n");
		assertEquals(r.errorLog, 1, r.errors);
		assertEquals("<d>/</d>twice", r.output);
	}

	@Test(timeout = 60000)
	public void refusedLogonAndBadPathsFail() throws Exception {
		// Four errors are expected: the wrong password, a cd into a missing folder, an upload of a
		// missing local file, and a second open while the first is still open. Each one fires its
		// else branch.
		NQLTestSupport.Result r = NQLTestSupport.run(
			"ftpidentity \"joe\", \"wrong\"\n" + open + "else { output \"refused\" }\n"
			+ "ftpidentity \"joe\", \"secret\"\n" + open
			+ "ftpcd \"nowhere\"\nelse { output \"nocd\" }\n"
			+ "ftpput \"\", \"" + local("missing.txt") + "\", \"m.txt\"\nelse { output \"noput\" }\n"
			+ open + "else { output \"twice\" }\nftpclose\n");
		assertEquals(r.errorLog, 4, r.errors);
		assertTrue(r.output, r.output.contains("refused") && r.output.contains("nocd")
			&& r.output.contains("noput") && r.output.contains("twice"));
	}
}
