/*
 * Drives the database verbs through scripts against new in-memory H2 databases and checks output
 * and error counts. Each test gets its own database from db(), so tests share no tables. The tests
 * cover records and listings, how else follows the last statement, and how named sessions keep
 * separate connections, including that the end of a script closes them.
 */
package AlsaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The database verbs against in-memory H2 databases, opened with opendb "[url][driver]". */
public class DatabaseTest {

	/**
	 * Shared across all tests in the JVM. Each call to db() raises it, giving a new database name.
	 */
	static int nDb = 0;

	/** "[url][driver]" of a new in-memory database that lives until the JVM ends. */
	static String db() {
		// The old information schema gives tables the JDBC type "TABLE", which dbtables lists.
		return "[jdbc:h2:mem:db" + ( ++nDb ) + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1;OLD_INFORMATION_SCHEMA=TRUE][org.h2.Driver]";
	}

	@Test
	public void executeRecordsSelectAndListings() {
		String sDb = db();
		// Output "Ann|" comes after firstrecord on the table, before Bob is seen. The select then
		// sorts by age descending, giving Bob40 and then Ann30, and the third nextrecord runs past
		// the end into else.
		NQLTestSupport.Result r = NQLTestSupport.run( "outputformat direct\n"
			+ "opendb \"" + sDb + "\"\n"
			+ "execute \"create table people (name varchar(20), age int)\"\n"
			+ "execute \"insert into people values ('Ann', 30)\"\n"
			+ "record #q = AGE\nrecord #p = NAME, AGE\n"
			+ "table \"people\"\nNAME = \"Bob\"\nAGE = \"40\"\naddrecord #p\nfirstrecord\noutput NAME, \"|\"\n"
			+ "select \"select name, age from people order by age desc\"\noutput NAME, AGE, \"|\"\n"
			+ "nextrecord\noutput NAME, AGE, \"|\"\nnextrecord\nelse\n{\n output \"end|\"\n}\n"
			+ "dbnames n\noutput n, \"|\"\nclosedb\n"
			+ "dbtables \"" + sDb + "\"\npop t\noutput t, \"|\"\n"
			+ "dbfields \"" + sDb + "\", \"\", \"\", \"PEOPLE\"\npop f\noutput f\n" );
		assertEquals( r.errorLog, 0, r.errors );
		// H2 upper-cases unquoted names, so listings show PEOPLE, NAME and AGE. nDb is read after
		// db() raised it, so DB plus its value is this test's database.
		assertEquals( "Ann|Bob40|Ann30|end|DB" + nDb + "\n|PEOPLE\n|NAME\nAGE\n", r.output );
	}

	@Test
	public void tableReadsAllOf128Columns() {
		String sCols = "c1 int";
		for ( int i = 2; i <= 128; i++ )
			sCols += ", c" + i + " int";
		// Only the last of the 128 columns gets a value, so reading C128 as 7 proves the table
		// reads every column.
		assertEquals( "7", NQLTestSupport.direct( "opendb \"" + db() + "\"\nexecute \"create table wide (" + sCols + ")\"\n"
			+ "execute \"insert into wide (c128) values (7)\"\ntable \"wide\"\nfirstrecord\noutput C128\nclosedb\n", 0 ) );
	}

	@Test
	public void failureFlagFollowsTheLastStatement() {
		// The empty select sets the failure flag and prints "selectfailed|". The failed lookup
		// does not leave the flag for the later else, because the nextrecord that follows succeeds
		// and moves to x = 2.
		NQLTestSupport.Result r = NQLTestSupport.run( "outputformat direct\n"
			+ "opendb \"" + db() + "\"\n"
			+ "execute \"create table t (x int)\"\nexecute \"insert into t values (1)\"\nexecute \"insert into t values (2)\"\n"
			+ "select \"select x from t where x > 5\"\nelse\n{\n output \"selectfailed|\"\n}\n"
			+ "select \"select x from t order by x\"\nlookup \"no-such-file\"\nnextrecord\nelse\n{\n output \"stale|\"\n}\n"
			+ "output X, \"|\"\nexecute \"bad sql\"\nelse\n{\n output \"executefailed\"\n}\nclosedb\n" );
		// Two errors are logged, while the select with no rows only sets the flag.
		assertEquals( r.errorLog, 2, r.errors );
		assertEquals( "selectfailed|2|executefailed", r.output );
	}

	@Test
	public void namedListingsRepeatAndTheEndClosesEverySlot() throws Exception {
		String sDb = db();
		// Named listings can be repeated, and each pop gives its listing's text. The two sessions
		// left open at the end are closed by the interpreter when the script ends.
		NQLTestSupport.Result r = NQLTestSupport.run( "outputformat direct\n"
			+ "opendb \"" + sDb + "\"\nexecute \"create table pets (name varchar(20))\"\nclosedb\n"
			+ "dbtables #t, \"" + sDb + "\"\ndbtables #t, \"" + sDb + "\"\npop a\noutput a\n"
			+ "dbfields #f, \"" + sDb + "\", \"\", \"\", \"PETS\"\ndbfields #f, \"" + sDb + "\", \"\", \"\", \"PETS\"\npop b\noutput b\n"
			+ "opendb #one, \"" + db() + "\"\nopendb #two, \"[jdbc:h2:mem:two][org.h2.Driver]\"\n"
			+ "execute #two, \"create table kept (x int)\"\n" );
		assertEquals( r.errorLog, 0, r.errors );
		assertEquals( "PETS\nNAME\n", r.output );
		// An in-memory H2 database without a close delay is gone once its last connection closes.
		try ( java.sql.Connection con = java.sql.DriverManager.getConnection( "jdbc:h2:mem:two" ) ) {
			// Database two has no close delay, so the missing KEPT table shows that its session
			// was closed.
			assertFalse( con.getMetaData().getTables( null, null, "KEPT", null ).next() );
		}
	}

	@Test
	public void namedSessionsKeepTheirSlots() throws Exception {
		// Closing #a and reopening #c and #a leaves #b on its own connection, so #b still reads 7.
		// A select on a name never opened is the single error.
		NQLTestSupport.Result r = NQLTestSupport.run( "outputformat direct\n"
			+ "opendb #a, \"" + db() + "\"\nopendb #b, \"" + db() + "\"\n"
			+ "execute #b, \"create table onlyb (x int)\"\nexecute #b, \"insert into onlyb values (7)\"\n"
			+ "closedb #a\nopendb #c, \"" + db() + "\"\nopendb #a, \"" + db() + "\"\n"
			+ "select #b, \"select x from onlyb\"\noutput X\n"
			+ "select #nosuch, \"select 1\"\nclosedb #a\nclosedb #b\nclosedb #c\n" );
		assertEquals( "7", r.output );
		assertEquals( r.errorLog, 1, r.errors );
		assertTrue( r.errorLog, r.errorLog.startsWith( "Database must be opened" ) );
		// dumpdatabases, shown by NQLMain, lists every slot that holds a session
		File dir = Files.createTempDirectory( "nqldb" ).toFile();
		// Runs NQLMain in the new directory with scripted console answers. The d.nql run then
		// shows the dumpdatabases listing, one numbered line per occupied slot.
		NQLMainTest.main( dir, "y\n", "-l" );
		Files.write( new File( dir, "d.nql" ).toPath(), ( "opendb #one, \"" + db() + "\"\nopendb #two, \"" + db() + "\"\ndumpdatabases\n" ).getBytes() );
		String s = NQLMainTest.main( dir, "y\nc\nx\n", "-s", "d.nql" ).out;
		assertTrue( s, s.contains( "1.      #one" ) && s.contains( "2.      #two" ) );
	}
}
