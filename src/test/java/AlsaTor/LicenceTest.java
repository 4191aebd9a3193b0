/*
 * Runs a one-line NQL script through the licence check that comes before every run, and checks
 * whether the script ran, shown by the output "ran", and what happened to the nql.ini record.
 * Answers are fed on standard input, or through the licence dialogs when the app name is
 * "embedded". run swaps System.in for the given answers, points the app path at a temp folder
 * holding the record, and restores System.in in a finally block. record writes a ready-made
 * nql.ini into a fresh temp folder so a test can start from a given licence type, key and start
 * date.
 */
package AlsaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JDialog;

import org.junit.Test;

/** The licence in front of every run: the evaluation a new user starts, its end, keyed editions. */
public class LicenceTest {

	private static NQL run( File dir, String sAnswers ) {
		return run( dir, sAnswers, "nqlmain" );
	}

	private static NQL run( File dir, String sAnswers, String sAppName ) {
		InputStream in = System.in;
		// System.in is replaced for this run only; the finally block restores it even if the run
		// throws.
		System.setIn( new ByteArrayInputStream( sAnswers.getBytes() ) );
		try {
			NQL nql = new NQL();
			nql.sAppPath = dir.getPath();
			nql.setAppName( sAppName );
			nql.setErrorLog( true );
			nql.setScript( "outputformat direct\noutput \"ran\"\n" );
			nql.run( -1 );
			return nql;
		} finally {
			System.setIn( in );
		}
	}

	private static File record( String sLines ) throws Exception {
		File dir = Files.createTempDirectory( "nqllic" ).toFile();
		Files.write( new File( dir, "nql.ini" ).toPath(), sLines.getBytes() );
		return dir;
	}

	@Test
	public void firstRunAsksThenLaterRunsShowTheReminder() throws Exception {
		File dir = Files.createTempDirectory( "nqllic" ).toFile();
		// A first run with no record takes two answers and leaves nql.ini behind. A later run with
		// that record takes just one answer, to the reminder.
		assertEquals( "ran", run( dir, "y\ny\n" ).getOutput() );
		assertTrue( new File( dir, "nql.ini" ).exists() );
		assertEquals( "ran", run( dir, "y\n" ).getOutput() );
		// declining the reminder stops the run
		assertTrue( run( dir, "n\n" ).getErrorLog().contains( "Authorization Error: Unauthorized" ) );
	}

	@Test
	public void refusingTheLicenceDeletesTheRecord() throws Exception {
		File dir = Files.createTempDirectory( "nqllic" ).toFile();
		// Refusing the first question must stop the script and leave no record file.
		NQL nql = run( dir, "n\n" );
		assertTrue( nql.getErrorLog().contains( "Authorization Error: Unauthorized" ) );
		assertEquals( "", nql.getOutput() );
		assertFalse( new File( dir, "nql.ini" ).exists() );
	}

	@Test
	public void expiredEvaluationIsRefused() throws Exception {
		// The value is long, so 365 * lDay = 31 536 000 000 ms is computed without the int
		// overflow it would cause.
		long lDay = 24L * 60 * 60 * 1000;
		// a record made 31 days ago, and one dated ahead of today
		for ( long lStart : new long[] { System.currentTimeMillis() - 31 * lDay, System.currentTimeMillis() + 365 * lDay } ) {
			File dir = record( "LicenseType=Evaluation\nStartDate=" + lStart + "\n" );
			NQL nql = run( dir, "y\n" );
			assertTrue( nql.getErrorLog(), nql.getErrorLog().contains( "Authorization Error: Evaluation Expired" ) );
			assertEquals( "", nql.getOutput() );
		}
	}

	@Test
	public void keyedEditionIsRefusedByTheLicenceServer() throws Exception {
		// A record naming a keyed edition with a key must also be refused, without the script
		// running.
		File dir = record( "LicenseType=Professional\nKey=ABC\nStartDate=" + System.currentTimeMillis() + "\n" );
		NQL nql = run( dir, "y\n" );
		assertTrue( nql.getErrorLog().contains( "Authorization Error: Unauthorized" ) );
		assertEquals( "", nql.getOutput() );
	}

	@Test
	public void embeddingProgramAnswersTheLicenceDialogs() throws Exception {
		// The dialogs need a display, so the test is skipped on a headless machine.
		assumeFalse( GraphicsEnvironment.isHeadless() );
		File dir = Files.createTempDirectory( "nqllic" ).toFile();
		// The callback fills the company name and registers the reminder handler before pressing
		// Authorize, so the handler is in place when the reminder appears.
		DialogVerbsTest.whenShown( NQLLicenseDlg.class, d -> {
			d.jTFieldCompanyName.setText( "Acme" );
			DialogVerbsTest.whenShown( EvaluationReminderDlg.class, r -> r.jButtonAgree.doClick() );
			d.jButtonAuthorize.doClick();
		} );
		assertEquals( "ran", run( dir, "", "embedded" ).getOutput() );
		// a keyed edition is refused by the licence server; cancelling ends the run
		File dir2 = Files.createTempDirectory( "nqllic" ).toFile();
		DialogVerbsTest.whenShown( NQLLicenseDlg.class, d -> {
			d.jTFieldCompanyName.setText( "Acme" );
			d.jRadioStandard.setSelected( true );
			d.jTFieldKey.setText( "KEY" );
			// This thread is started before the click so it can still act if the click leaves a
			// dialog open. After 500 ms, on the event thread, it disposes every other showing
			// dialog and then cancels the licence dialog.
			new Thread( () -> {
				try { Thread.sleep( 500 ); } catch ( InterruptedException e ) { }
				javax.swing.SwingUtilities.invokeLater( () -> {
					for ( Window w : Window.getWindows() )
						if ( w instanceof JDialog && !( w instanceof NQLLicenseDlg ) && w.isShowing() ) w.dispose();
					d.jButtonCancel.doClick();
				} );
			} ).start();
			d.jButtonAuthorize.doClick();
		} );
		NQL nql = run( dir2, "", "embedded" );
		assertTrue( nql.getErrorLog().contains( "Authorization Error: Unauthorized" ) );
		// Cancelling after the key is refused must report Unauthorized and leave no nql.ini.
		assertFalse( new File( dir2, "nql.ini" ).exists() );
	}
}
