/*
 * Runs the prompt and console verbs with real windows and skips the tests when no display is
 * available. A background thread waits for the dialog and answers it while the script blocks on
 * it.
 */
package AlsaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** prompt and the console verbs, answered in their windows (run under Xvfb). */
public class DialogVerbsTest {

	/** Waits for a visible window of the class and acts on it on the event thread. */
	static <T extends Window> void whenShown( Class<T> type, Consumer<T> action ) {
		// Polls up to 100 times at 100 ms, about ten seconds. It acts on the first visible window
		// of the class and then stops.
		new Thread( () -> {
			for ( int i = 0; i < 100; i++ ) {
				for ( Window w : Window.getWindows() ) {
					if ( type.isInstance( w ) && w.isShowing() ) {
						try {
							// Swing components are changed only on the event thread, and
							// invokeAndWait makes the poller wait until the action is done.
							SwingUtilities.invokeAndWait( () -> action.accept( type.cast( w ) ) );
						} catch ( Exception e ) {
						}
						return;
					}
				}
				try { Thread.sleep( 100 ); } catch ( InterruptedException e ) { return; }
			}
		} ).start();
	}

	@Test
	public void promptGivesTheAnswer() {
		assumeFalse( GraphicsEnvironment.isHeadless() );
		// Replaces the default "Bob" with "Ann" before OK is clicked, so the popped answer is Ann.
		whenShown( PromptDlg.class, d -> { d.jTFieldInput.setText( "Ann" ); d.jButtonOK.doClick(); } );
		assertEquals( "Ann", NQLTestSupport.run( "outputformat direct\nprompt \"T\", \"Name?\", \"Bob\"\npop n\noutput n\n" ).output );
	}

	@Test
	public void consoleVerbsDriveTheConsoleWindow() {
		assumeFalse( GraphicsEnvironment.isHeadless() );
		ConsoleWindow console = new ConsoleWindow();
		NQL nql = new NQL();
		nql.sAppPath = NQLTestSupport.appDir().getPath();
		nql.setAppName( "nqlmain" );
		nql.addConsoleListener( console );
		nql.setScript( "openconsole \"Working\"\nsetconsole \"action\", \"step one\"\nsetconsole \"progress\", \"40\"\nwaitconsole\n" );
		java.io.InputStream in = System.in;
		// Scripted "yes" answers stand in for the console, and the real System.in is restored in
		// finally.
		System.setIn( NQLTestSupport.yes() );
		try {
			assertEquals( 0, nql.run() );
		} finally {
			System.setIn( in );
		}
		assertEquals( "Working", console.console.getTitle() );
		assertEquals( "step one", console.console.jAction.getText() );
		assertEquals( 40, console.console.jProgress.getValue() );
		// After waitconsole the close button reads Close, and closeConsole then releases the
		// window.
		assertEquals( "Close", console.console.jButtonClose.getText() );
		console.closeConsole();
	}
}
