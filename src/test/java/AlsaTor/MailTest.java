/*
 * Sends mail through the NQL SMTP verbs to an in-process GreenMail server and reads it back
 * through the POP3 verbs, checking subjects, senders, recipients, body text, HTML parts,
 * attachments, blind copies and deletion. GreenMail is bound on the loopback address to SMTP 25
 * and POP3 110. If those ports cannot be bound, Assume marks the test skipped instead of failed.
 * start also moves user.dir to a temp folder, and stop restores it and stops the server. send
 * builds a script that opens an SMTP session, sets the sender identity, runs the given body lines,
 * sends and closes. READ opens a POP3 session as the test user.
 */
package AlsaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** Mail verbs: GreenMail on 127.0.0.1, SMTP 25 and POP3 110 (the ports the code fixes). */
public class MailTest {
	GreenMail mail;
	File dir;
	String userDir;

	@Before
	public void start() throws Exception {
		mail = new GreenMail(new ServerSetup[] {
			new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
			new ServerSetup(110, "127.0.0.1", ServerSetup.PROTOCOL_POP3) });
		try {
			mail.start();
		} catch ( RuntimeException e ) {
			// Binding ports below 1024 often needs privileges, so a failed start skips the test
			// rather than failing it.
			Assume.assumeNoException("ports 25 and 110 cannot be bound", e);
		}
		mail.setUser("bob@example.org", "bob", "pw");
		dir = Files.createTempDirectory("nqlmail").toFile();
		// POP3 keeps the fetched messages in the folder "mail" under the working folder
		userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", dir.getPath());
	}

	@After
	public void stop() {
		System.setProperty("user.dir", userDir);
		if ( mail != null )
			mail.stop();
	}

	String send(String sTo, String sSubject, String sBody) {
		return "mailprotocol \"smtp\"\nopenmail \"127.0.0.1\"\nmailidentity \"ann@example.org\", \"Ann Lee\"\n"
			+ sBody + "sendmessage \"" + sTo + "\", \"" + sSubject + "\"" + (sBody.contains("html") ? ", \"plain\"" : "")
			+ "\nclosemail\n";
	}

	static final String READ = "mailprotocol \"pop3\"\nopenmail \"127.0.0.1\", \"bob\", \"pw\"\n";

	@Test(timeout = 60000)
	public void sendWithAttachmentThenReadBack() throws Exception {
		File att = new File(dir, "notes.txt");
		Files.write(att.toPath(), "line one\nline two\n".getBytes());
		new File(dir, "saved").mkdir();
		NQLTestSupport.Result r = NQLTestSupport.run(
			send("bob@example.org", "Hello There", "messageattachment \"" + att.getPath() + "\"\npush \"Body Text\"\n"));
		assertEquals(r.errorLog, 0, r.errors);
		// Waits up to 10 s until one message has arrived, since delivery runs apart from the
		// script.
		assertTrue(mail.waitForIncomingEmail(10000, 1));

		// The read script must give one attachment and save it to the folder. Reopening with a bad
		// password must then fail, which is the single expected error and the trailing "refused".
		r = NQLTestSupport.run(READ + "firstmessage\noutput MessageSubject, MessageFrom, MessageFromAddress, MessageText\n"
			+ "totalattachments\npop n\noutput n\nsaveattachments \"" + new File(dir, "saved").getPath() + "\"\nclosemail\n"
			+ "openmail \"127.0.0.1\", \"bob\", \"bad\"\nelse { output \"refused\" }\n");
		assertEquals(r.errorLog, 1, r.errors);
		assertTrue(r.output, r.output.contains("<MessageSubject> Hello There</MessageSubject>"));
		// MessageFrom is expected with a space on each side of the display name, and the subject
		// with one leading space.
		assertTrue(r.output, r.output.contains("<MessageFrom> Ann Lee </MessageFrom><MessageFromAddress>ann@example.org</MessageFromAddress>"));
		assertTrue(r.output, r.output.contains("<MessageText>Body Text</MessageText>"));
		assertTrue(r.output, r.output.contains("<n>1</n>") && r.output.endsWith("refused"));
		assertEquals("line one\nline two\n", new String(Files.readAllBytes(new File(dir, "saved/notes.txt").toPath())));
	}

	@Test(timeout = 60000)
	public void unreadWalkWithoutMarkingAndTextWithHtml() throws Exception {
		// one message at a time, so that they reach the mailbox in order
		NQLTestSupport.Result r = NQLTestSupport.run(send("bob@example.org, carol@example.org", "One", "push \"first\"\n"));
		assertTrue(mail.waitForIncomingEmail(10000, 2));
		r = NQLTestSupport.run(send("bob@example.org", "Two", "push \"<b>html</b>\"\n"));
		assertEquals(r.errorLog, 0, r.errors);
		assertTrue(mail.waitForIncomingEmail(10000, 3));

		// With markmail "false", the while loop walks the unread messages until nextmessage fails.
		// The expected output shows several recipients joined by ";" in MessageToAddress.
		r = NQLTestSupport.run(READ + "markmail \"false\"\nfirstunreadmessage\n"
			+ "while\n{\noutput MessageSubject, MessageToAddress, MessageText, MessageHtml\nnextmessage\n}\n");
		assertEquals(r.errorLog, 0, r.errors);
		assertEquals("<MessageSubject> One</MessageSubject><MessageToAddress>bob@example.org;carol@example.org</MessageToAddress>"
			+ "<MessageText>first</MessageText><MessageHtml></MessageHtml>"
			+ "<MessageSubject> Two</MessageSubject><MessageToAddress>bob@example.org</MessageToAddress>"
			+ "<MessageText>plain</MessageText><MessageHtml><b>html</b></MessageHtml>", r.output);
	}

	@Test(timeout = 60000)
	public void blindCopyStaysHiddenAndDeleteThenNextGivesTheNextMessage() throws Exception {
		// The To: and Bcc: prefixes give two deliveries, but the stored message must carry no Bcc
		// header.
		NQLTestSupport.Result r = NQLTestSupport.run(send("To:bob@example.org Bcc:carol@example.org", "One", "push \"first\"\n"));
		assertEquals(r.errorLog, 0, r.errors);
		assertTrue(mail.waitForIncomingEmail(10000, 2));
		assertNull(mail.getReceivedMessages()[0].getHeader("Bcc"));
		NQLTestSupport.run(send("bob@example.org", "Two", "push \"second\"\n"));
		assertTrue(mail.waitForIncomingEmail(10000, 3));

		// After deletemessage on the first message, nextmessage must move to the second message
		// rather than skip past it.
		r = NQLTestSupport.run(READ + "firstmessage\ndeletemessage\nnextmessage\noutput MessageSubject\n");
		assertEquals(r.errorLog, 0, r.errors);
		assertEquals("<MessageSubject> Two</MessageSubject>", r.output);
	}
}
