package AlsaTor;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Runs scripts through NQL as NQLMain joins it: app name "nqlmain", behind the licence evaluation
 * that a new user starts by answering the console prompts, here in a temporary app folder.
 */
public final class NQLTestSupport {

	public static final class Result {
		public NQL nql;
		public int errors;
		public String output;
		public String errorLog;
	}

	private static File appDir;

	/** The app path holding the evaluation record, made once per test run. */
	public static synchronized File appDir() {
		if ( appDir == null ) {
			try {
				appDir = Files.createTempDirectory( "nqlapp" ).toFile();
			} catch ( java.io.IOException e ) {
				throw new RuntimeException( e );
			}
		}
		return appDir;
	}

	/** Standard input that answers every console question with "y". */
	static InputStream yes() {
		return new InputStream() {
			int n = 0;
			public int read() {
				return ( n++ % 2 == 0 ) ? 'y' : '\n';
			}
		};
	}

	/** Runs a script with direct output; the script must make exactly nErrors errors. */
	public static String direct( String sScript, int nErrors ) {
		Result r = run( "outputformat direct\n" + sScript );
		org.junit.Assert.assertEquals( r.errorLog, nErrors, r.errors );
		return r.output + ( nErrors > 0 ? "|" + r.errorLog : "" );
	}

	public static Result run( String sScript ) {
		return run( sScript, null );
	}

	public static synchronized Result run( String sScript, String sInput ) {
		InputStream in = System.in;
		System.setIn( yes() );
		try {
			NQL nql = new NQL();
			nql.sAppPath = appDir().getPath();
			nql.setAppName( "nqlmain" );
			nql.setErrorLog( true );
			nql.setScript( sScript );
			if ( sInput != null )
				nql.setInput( sInput );
			Result r = new Result();
			r.nql = nql;
			r.errors = nql.run( -1 );
			r.output = nql.getOutput();
			r.errorLog = nql.getErrorLog();
			return r;
		} finally {
			System.setIn( in );
		}
	}
}
