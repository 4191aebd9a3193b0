/*
 * Runs the printing, play and opendoc verbs against real system services and checks their effects
 * outside the program. The print tests need a default printer. They find the resulting PDF by the
 * unique job title given to openprint, turn it into text with pdftotext, and check the text and
 * page footers. The play test writes its own short WAV and MIDI files, and skips without a display
 * or sound device. The opendoc test checks that a started program leaves its file behind and that
 * a program that does not exist is an error.
 */
package AlsaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.junit.Assume.assumeNoException;
import static org.junit.Assume.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.print.PrintServiceLookup;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * printing (to the default printer: CUPS with cups-pdf, whose PDFs land in ~/PDF), play (under Xvfb
 * with ALSA's null device) and opendoc.
 */
public class PrintPlayOpendocTest {

	/**
	 * Per-test folder for the file to print and the generated sound files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The text of the cups-pdf file for the job titled sTitle, waited for up to 60 s. */
	static String printed( String sTitle ) throws Exception {
		// Polled every 100 ms up to 600 times, which is the 60 s limit.
		File dir = new File( System.getProperty( "user.home" ), "PDF" );
		for ( int i = 0; i < 600; i++ ) {
			File[] files = dir.listFiles( ( d, s ) -> s.startsWith( sTitle ) && s.endsWith( ".pdf" ) );
			// Waits until exactly one file matches the title.
			if ( files != null && files.length == 1 ) {
				// A further half second before reading, so a file that has just appeared has time
				// to be written out.
				Thread.sleep( 500 );
				Process p = new ProcessBuilder( "pdftotext", "-layout", files[0].getPath(), "-" ).start();
				String s = new String( p.getInputStream().readAllBytes() );
				p.waitFor();
				// Deleted after reading, so the folder does not fill with test output.
				files[0].delete();
				return s;
			}
			Thread.sleep( 100 );
		}
		throw new AssertionError( "no PDF for " + sTitle );
	}

	@Test
	public void printJobsGoToThePrinterEachWithItsOwnPages() throws Exception {
		assumeTrue( "no default printer", PrintServiceLookup.lookupDefaultPrintService() != null );
		File f = tmp.newFile( "p.txt" );
		java.nio.file.Files.write( f.toPath(), "file line\n\tindented\n".getBytes() );
		// nanoTime makes each title unique, so PDFs from earlier runs cannot match.
		String sOne = "nqlone" + System.nanoTime(), sTwo = "nqltwo" + System.nanoTime();
		// Two jobs in one script. The first has a blank line, a printed file with a tab, and a
		// page break; the second must come out as a separate PDF.
		NQLTestSupport.Result r = NQLTestSupport.run( "openprint \"" + sOne + "\"\nprinttext \"Hello printer\"\nblankline\n"
			+ "setdir \"" + f.getParent() + "\"\nprintfile \"p.txt\"\nsetdir \"" + System.getProperty( "user.dir" ) + "\"\n"
			+ "nextpage\nprinttext \"Second page\"\ncloseprint\n"
			+ "openprint \"" + sTwo + "\"\nprinttext \"Only two\"\ncloseprint\n" );
		assertEquals( r.errorLog, 0, r.errors );
		String sFirst = printed( sOne ), sSecond = printed( sTwo );
		// The (?s) flag lets .* cross line ends, so the regex checks the order of the text and the
		// page footers across both pages.
		assertTrue( sFirst, sFirst.matches( "(?s).*Hello printer.*file line.*indented.*Page 1.*Second page.*Page 2.*" ) );
		assertTrue( sSecond, sSecond.contains( "Only two" ) && sSecond.contains( "Page 1" ) );
		// Nothing from the first job may appear in the second, and the second must fit on one
		// page.
		assertFalse( sSecond, sSecond.contains( "Hello" ) || sSecond.contains( "Page 2" ) );
	}

	@Test
	public void anEmptyJobWithoutAHeaderPrints() {
		assumeTrue( "no default printer", PrintServiceLookup.lookupDefaultPrintService() != null );
		// openprint with no title, straight to closeprint, must still finish without error.
		NQLTestSupport.Result r = NQLTestSupport.run( "openprint\ncloseprint\n" );
		assertEquals( r.errorLog, 0, r.errors );
	}

	@Test(timeout = 120000)
	public void playRunsSampledAudioAndMidiToTheirEnd() throws Exception {
		assumeFalse( GraphicsEnvironment.isHeadless() );
		// Opening and closing a clip and a sequencer proves a sound device exists; any failure
		// skips the test.
		try {
			AudioSystem.getClip().close();
			MidiSystem.getSequencer().close();
		} catch ( Exception e ) {
			assumeNoException( "no sound device", e );
		}
		File wav = tmp.newFile( "tone.wav" ), mid = tmp.newFile( "tune.mid" );
		// 8000 signed 8-bit mono samples at 8000 Hz is one second of tone. sin(i/3) gives about
		// 8000 / (6π) ≈ 424 Hz at amplitude 60.
		byte[] b = new byte[8000];
		for ( int i = 0; i < b.length; i++ )
			b[i] = (byte) ( Math.sin( i / 3.0 ) * 60 );
		AudioSystem.write( new AudioInputStream( new ByteArrayInputStream( b ), new AudioFormat( 8000f, 8, 1, true, false ), b.length ),
			AudioFileFormat.Type.WAVE, wav );
		// One note, key 60 at velocity 90, held for 24 ticks, which is one quarter note at 24
		// ticks per quarter.
		Sequence seq = new Sequence( Sequence.PPQ, 24 );
		Track t = seq.createTrack();
		t.add( new MidiEvent( new ShortMessage( ShortMessage.NOTE_ON, 0, 60, 90 ), 0 ) );
		t.add( new MidiEvent( new ShortMessage( ShortMessage.NOTE_OFF, 0, 60, 0 ), 24 ) );
		MidiSystem.write( seq, 0, mid );
		// The WAV is played by bare name after setdir; the MIDI is played by full path after
		// user.dir is restored.
		NQLTestSupport.Result r = NQLTestSupport.run( "setdir \"" + tmp.getRoot() + "\"\nplay \"tone.wav\"\n"
			+ "setdir \"" + System.getProperty( "user.dir" ) + "\"\nplay \"" + mid + "\"\n" );
		assertEquals( r.errorLog, 0, r.errors );
	}

	@Test
	public void opendocStartsTheProgramWithItsArgument() throws Exception {
		File made = new File( tmp.getRoot(), "made by opendoc.txt" );
		// touch creates the file. The second opendoc names a program that does not exist and makes
		// the one error.
		NQLTestSupport.Result r = NQLTestSupport.run( "opendoc \"touch\", \"" + made + "\"\nopendoc \"/no/such/program\"\n" );
		assertEquals( r.errorLog, 1, r.errors );
		assertTrue( r.errorLog, r.errorLog.startsWith( "OPENDOC Failed" ) );
		// The started program runs on its own, so the test polls for up to 10 s for the file to
		// appear.
		for ( int i = 0; i < 100 && !made.exists(); i++ )
			Thread.sleep( 100 );
		assertTrue( made.exists() );
	}
}
