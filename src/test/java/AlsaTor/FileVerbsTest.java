/*
 * Runs NQL scripts through NQLTestSupport that create, append, read, copy, rename and delete
 * files, write and read delimited records, manage folders and list files by mask, then checks the
 * script output and the bytes left on disk. Each test works inside a JUnit temporary folder. The
 * @Before method points the user.dir property at it, and the asserted paths show the scripts'
 * relative names are expected to resolve there. The @After method puts the saved value back so
 * later tests run in the real working folder again.
 */
package AlsaTor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The file verbs, run in a temporary folder that user.dir points at. */
public class FileVerbsTest {

	/**
	 * The TemporaryFolder rule makes a fresh folder before each test and deletes it with its
	 * contents afterwards, so no file from one test is seen by the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File dir;
	/**
	 * Holds the user.dir value from before the test; restoreUserDir depends on it, or every later
	 * test in the same JVM would see a deleted folder.
	 */
	String sUserDir;

	@Before
	public void toTempFolder() {
		sUserDir = System.getProperty( "user.dir" );
		dir = tmp.getRoot();
		System.setProperty( "user.dir", dir.getPath() );
	}

	@After
	public void restoreUserDir() {
		System.setProperty( "user.dir", sUserDir );
	}

	String text( String sName ) throws Exception {
		// ISO-8859-1 maps each byte to exactly one char, so the comparison is byte for byte
		// whatever the platform's default charset is.
		return new String( Files.readAllBytes( new File( dir, sName ).toPath() ), "ISO-8859-1" );
	}

	@Test
	public void fileJob() throws Exception {
		// The first field is quoted and contains "::", the field delimiter used later, so the read
		// must keep p::q whole and put mid into city.
		Files.write( new File( dir, "q.dat" ).toPath(), "\"p::q\"::mid\n".getBytes() );
		// Trace of the expected output: read x, y, z, w on three lines leaves w empty, giving
		// "one|two|three||". Reading r.csv back fills name with Ann. The quoted record gives p::q
		// and mid. The else must follow copy's own result, since "copyfailed" never appears.
		// lookup on c.txt gives 14, which is 4 + 4 + 6 bytes. uniquefilename gives job0.tmp.
		// getdir inside sub gives the folder path with a trailing separator. dir "*.txt" finds
		// only c.txt, because a.txt is deleted and b.txt renamed.
		NQLTestSupport.Result r = NQLTestSupport.run( "outputformat direct\n"
			+ "create \"a.txt\"\nwrite \"one\\ntwo\\n\"\nclose\n"
			+ "append \"a.txt\"\nwrite \"three\\n\"\nclose\n"
			+ "open \"a.txt\"\nread x, y, z, w\nclose\noutput x, \"|\", y, \"|\", z, \"|\", w, \"|\"\n"
			+ "record #r = name, city\nrecorddelimiter \"\\n\"\ncreate #s, \"r.csv\"\n"
			+ "name = \"Ann\"\ncity = \"Oslo\"\nwrite #s, #r\nname = \"Bob\"\nwrite #s, #r\nclose #s\n"
			+ "name = \"\"\nopen #s, \"r.csv\"\nread #s, #r\noutput name, \"|\"\nclose #s\n"
			+ "fielddelimiter \"::\"\nquotedelimiter \"\\\"\"\nopen #s, \"q.dat\"\nread #s, #r\noutput name, \"|\", city, \"|\"\nclose #s\n"
			+ "src = \"a.txt\"\ndst = \"b.txt\"\npush \"x\"\ncontains \"y\"\ncopy src, dst\nelse { output \"copyfailed\" }\nrename \"b.txt\", \"c.txt\"\ndelete \"a.txt\"\n"
			+ "lookup \"c.txt\"\npop n\noutput n, \"|\"\nuniquefilename u, \"job\"\noutput u, \"|\"\n"
			+ "makedir \"sub\"\nsetdir \"sub\"\ngetdir d\nsetdir \"..\"\nremovedir \"sub\"\noutput d, \"|\"\n"
			+ "dir \"*.txt\"\npop l\noutput l\n" );
		// The error log is the assertion message, so a failure shows what the script logged.
		assertEquals( r.errorLog, 0, r.errors );
		// Canonical form is used because the folder paths the verbs print are compared with it,
		// and the temp folder's plain path may differ from it.
		String sDir = dir.getCanonicalPath() + File.separator;
		assertEquals( "one|two|three||Ann|p::q|mid|14|job0.tmp|" + sDir + "sub" + File.separator + "|" + sDir + "c.txt\n", r.output );
		// Bob's record keeps city Oslo because only name was reassigned, and each record ends with
		// the "\n" record delimiter.
		assertEquals( "Ann,Oslo\nBob,Oslo\n", text( "r.csv" ) );
		assertEquals( "one\ntwo\nthree\n", text( "c.txt" ) );
		// Both the deleted file and the removed folder must be gone.
		assertFalse( new File( dir, "a.txt" ).exists() || new File( dir, "sub" ).exists() );
	}

	@Test
	public void recordKeepsARecordDelimiterInsideQuotes() {
		// The name holds a newline, which is also the record delimiter. With a quote delimiter
		// set, the field must come back as "Ann\nLee" rather than being split into two records.
		assertEquals( "Ann\nLee|Oslo", NQLTestSupport.direct( "record #r = name, city\nrecorddelimiter \"\\n\"\nquotedelimiter \"\\\"\"\n"
			+ "create #s, \"r.csv\"\nname = \"Ann\\nLee\"\ncity = \"Oslo\"\nwrite #s, #r\nclose #s\n"
			+ "open #s, \"r.csv\"\nread #s, #r\nclose #s\noutput name, \"|\", city\n", 0 ) );
	}

	@Test
	public void closingOneSessionLeavesTheOthersOnTheirFilesAndReadPrintsNothing() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is captured so the test can check that read prints no ITEM: or VAR: lines.
		// The finally block restores the stream even if the run throws.
		System.setOut( new PrintStream( printed ) );
		NQLTestSupport.Result r;
		try {
			// #a is closed before any write, so a.txt stays empty. The writes to #b and #c after
			// that close must still reach their own files. The second read #b goes past the
			// one-line file.
			r = NQLTestSupport.run( "create #a, \"a.txt\"\ncreate #b, \"b.txt\"\ncreate #c, \"c.txt\"\nclose #a\n"
				+ "write #b, \"B\"\nwrite #c, \"C\"\nclose #b\nclose #c\n"
				+ "open #b, \"b.txt\"\nread #b, x, y\nread #b, x\nclose #b\n" );
		} finally {
			System.setOut( out );
		}
		assertEquals( r.errorLog, 0, r.errors );
		assertEquals( "", text( "a.txt" ) );
		assertEquals( "B", text( "b.txt" ) );
		assertEquals( "C", text( "c.txt" ) );
		assertFalse( printed.toString(), printed.toString().contains( "ITEM:" ) || printed.toString().contains( "VAR:" ) );
	}

	@Test
	public void loadAndSaveKeepEveryByte() throws Exception {
		// Because 7 is odd, i * 7 takes every value mod 256 over any 256 consecutive i. The 1500
		// bytes therefore include zero and every byte above 0x7F, which a text or charset
		// conversion in load or save would alter.
		byte[] data = new byte[1500];
		for ( int i = 0; i < data.length; i++ )
			data[i] = (byte) ( i * 7 );
		Files.write( new File( dir, "in.bin" ).toPath(), data );
		NQLTestSupport.Result r = NQLTestSupport.run( "load \"in.bin\"\nsave \"out.bin\"\n" );
		assertEquals( r.errorLog, 0, r.errors );
		assertArrayEquals( data, Files.readAllBytes( new File( dir, "out.bin" ).toPath() ) );
	}

	@Test
	public void dirMasks() throws Exception {
		// The names mix case and the digit count before the extension, and a directory with a dot
		// is added, so each mask below must pick exactly its expected files.
		for ( String s : new String[] { "a.txt", "B.TXT", "readme.md", "readme2.md", "data1.csv", "data22.csv" } )
			new File( dir, s ).createNewFile();
		new File( dir, "sub.d" ).mkdir();
		String sDir = dir.getCanonicalPath() + File.separator;
		// "*.ext" is in fileJob
		String[][] cases = { { "readme.*", "readme.md" }, { "data?.csv", "data1.csv" },
			{ "*.*", "B.TXT a.txt data1.csv data22.csv readme.md readme2.md" }, { "*2.c*", "data22.csv" }, { "*data1*.*", "data1.csv" } };
		for ( String[] c : cases ) {
			NQLTestSupport.Result r = NQLTestSupport.run( "outputformat direct\ndir \"" + c[0] + "\"\npop l\noutput l\n" );
			// Each listed entry is a full path on its own line. The folder prefix is stripped and
			// the names are sorted so the order of the listing doesn't matter.
			String[] names = r.output.replace( sDir, "" ).trim().split( "\n" );
			java.util.Arrays.sort( names );
			assertEquals( c[0], c[1], String.join( " ", names ) );
		}
		// A doubled star is rejected as one error.
		assertEquals( 1, NQLTestSupport.run( "dir \"**.txt\"\n" ).errors );
	}
}
