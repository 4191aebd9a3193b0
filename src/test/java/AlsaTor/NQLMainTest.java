/*
 * Launches NQLMain in its own JVM, inside a fresh temporary folder. It writes a fixed string of
 * prompt answers to the program's standard input, then checks the program's combined output and
 * its exit status. The helper main builds the java command from the running JVM's home and class
 * path, so the child runs these same classes. Each test calls it several times against one folder,
 * so files left by one run are there for the next, such as the scripts and the nql.ini written by
 * the licence step.
 */
package AlsaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;

/** The command-line program, run as a user runs it, answering its prompts on standard input. */
public class NQLMainTest {

	/**
	 * Result of one child run: the exit code, and everything printed on standard output or
	 * standard error.
	 */
	static class Run {
		int status;
		String out;
	}

	/**
	 * Runs the program with args in working directory dir. The answers are written in full and the
	 * stream is closed before any output is read, so a prompt that reads past them sees end of
	 * input instead of blocking. Output is drained to its end before waitFor.
	 */
	static Run main( File dir, String sAnswers, String... args ) throws Exception {
		// Four fixed slots come before the program arguments: the java binary, -cp, the class path
		// and the main class. For example, args {"-s","ok.nql"} makes a six-element command.
		String[] cmd = new String[ args.length + 4 ];
		cmd[0] = System.getProperty( "java.home" ) + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty( "java.class.path" );
		cmd[3] = "AlsaTor.NQLMain";
		System.arraycopy( args, 0, cmd, 4, args.length );
		// redirectErrorStream merges stderr into the one input stream, so r.out holds messages
		// printed on either stream.
		Process p = new ProcessBuilder( cmd ).directory( dir ).redirectErrorStream( true ).start();
		OutputStream os = p.getOutputStream();
		os.write( sAnswers.getBytes() );
		os.close();
		Run r = new Run();
		r.out = new String( p.getInputStream().readAllBytes() );
		r.status = p.waitFor();
		return r;
	}

	@Test
	public void helpAndVersion() throws Exception {
		File dir = Files.createTempDirectory( "nqlmain" ).toFile();
		assertTrue( main( dir, "", "-h" ).out.contains( "-s FileName Run the NQL script in FileName." ) );
		assertTrue( main( dir, "x\n" ).out.contains( "Please specify one of the following arguments." ) );
		Run r = main( dir, "", "-v" );
		assertEquals( 0, r.status );
		assertTrue( r.out.contains( "1.1.0" ) );
	}

	@Test
	public void licenceManagerStartsOrRefusesTheEvaluation() throws Exception {
		File dir = Files.createTempDirectory( "nqlmain" ).toFile();
		// Answering n gives status 255 and leaves no nql.ini behind; answering y gives status 0
		// and creates nql.ini in the working folder.
		Run r = main( dir, "n\nx\n", "-l" );
		assertEquals( 255, r.status );
		assertFalse( new File( dir, "nql.ini" ).exists() );
		r = main( dir, "y\n", "-l" );
		assertEquals( 0, r.status );
		assertTrue( new File( dir, "nql.ini" ).exists() );
	}

	@Test
	public void scriptRunsAndExitStatusCountsErrors() throws Exception {
		File dir = Files.createTempDirectory( "nqlmain" ).toFile();
		Files.write( new File( dir, "ok.nql" ).toPath(), "outputformat direct\noutput \"hello\"\n".getBytes() );
		Run r = main( dir, "y\ny\nx\n", "-s", "ok.nql" );
		assertEquals( r.out, 0, r.status );
		assertTrue( r.out, r.out.contains( "NQL Output:\nhello" ) );
		// standard input that ends before the exit prompt keeps the status
		r = main( dir, "y\n", "-s", "ok.nql" );
		assertEquals( r.out, 0, r.status );
		Files.write( new File( dir, "bad.nql" ).toPath(), "goto nowhere\nreturn\n".getBytes() );
		r = main( dir, "y\nx\n", "-s", "bad.nql" );
		// A goto to a label that does not exist is one script error, and the exit status is that
		// count, 1.
		assertEquals( r.out, 1, r.status );
		// prompts answered ahead on one pipe; a script in a relative folder finds its files there
		new File( dir, "B" ).mkdir();
		Files.write( new File( dir, "B/t.nql" ).toPath(), "show \"a\"\nshow \"b\"\nnotify \"n\"\noutputformat direct\ndir \"*.nql\"\npop l\noutput l\n".getBytes() );
		// All the answers already sit in the pipe when the program starts: y, then the three c
		// answers for the two show prompts and the notify prompt, then x.
		r = main( dir, "y\nc\nc\nc\nx\n", "-s", "B/t.nql" );
		assertEquals( r.out, 0, r.status );
		// dir "*.nql" must list t.nql by its full canonical path, which shows the script's folder
		// B was searched rather than dir.
		assertTrue( r.out, r.out.contains( new File( dir, "B/t.nql" ).getCanonicalPath() ) );
		r = main( dir, "x\n", "-s", "missing.nql" );
		// A script file that cannot be opened is reported and gives status 255, not an error
		// count.
		assertTrue( r.out.contains( "Trouble opening file missing.nql" ) );
		assertEquals( 255, r.status );
	}
}
