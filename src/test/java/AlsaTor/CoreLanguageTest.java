/*
 * Runs short scripts through NQLTestSupport and compares their output and error log with fixed
 * text, one test per group of interpreter verbs. run gives a Result holding output, errors and
 * errorLog, and direct gives the output text alone. Some tests change process-wide state, such as
 * the user.dir property or a system property. Others compile extension classes into the
 * application directory before a script loads them with requires.
 */
package AlsaTor;

import static AlsaTor.NQLTestSupport.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Test;

/** The interpreter's own verbs, each through a script run as NQLMain runs it. */
public class CoreLanguageTest {

	@Test
	public void scriptWithVariablesControlFlowAndFunctionGivesItsOutput() {
		NQLTestSupport.Result r = NQLTestSupport.run(
			"x = 5\ny = x * 2\nif y > 8 {\n output \"big \" & y\n} else {\n output \"small\"\n}\n"
			+ "for i = 1, 3 {\n output i\n}\ncall add 2, 3\noutput add\nend\n"
			+ "function add a, b {\n add = a + b\n}\n" );
		// The error log is the assertion message, so a failing script shows why it failed.
		assertEquals( r.errorLog, 0, r.errors );
		// A bare variable is written wrapped in a tag of its own name, such as <i>1</i>, while an
		// expression such as "big " & y is written untagged. add = 2 + 3 gives <add>5</add>.
		assertEquals( "big 10<i>1</i><i>2</i><i>3</i><add>5</add>", r.output );
	}

	@Test
	public void outputFormatsAndRecords() {
		assertEquals( "<v>1</v>", NQLTestSupport.run( "v = 1\noutput v\n" ).output );
		// a record without a tag writes no empty tag
		assertEquals( "<r>a</r>\nb", direct( "outputrecord \"r\"\noutput \"a\"\noutputrecord\noutput \"b\"\n", 0 ) );
	}

	@Test
	public void inputVerbs() {
		// The first getinput, before any input is set, gives the empty string, so it prints "[]".
		// After setinput takes the pushed text, getinput returns that text.
		assertEquals( "[][<a>1</a>]", direct( "getinput\npop e\noutput \"[\" & e & \"]\"\n"
			+ "push \"<a>1</a>\"\nsetinput\ngetinput\npop v\noutput \"[\" & v & \"]\"\n", 0 ) );
		// The second argument is the input document, and input a reads the content x of element a.
		NQLTestSupport.Result r = NQLTestSupport.run( "outputformat direct\ninput a\noutput a\n", "<a>x</a>" );
		assertEquals( "x", r.output );
	}

	@Test
	public void mathLoopsAndStack() {
		// 7 / 2 prints 3 in integer math and 3.5 after math float. loop prints n as 3, 2 and 1
		// before falling through. The stack pops the last push first, giving "b" then "a", so the
		// whole output is 33.5321ba.
		assertEquals( "33.5321ba", direct( "x = 7 / 2\noutput x\nmath float\ny = 7 / 2\noutput y\nmath int\n"
			+ "n = 3\nl1:\noutput n\nloop n, l1\npush \"a\"\npush \"b\"\npop p\noutput p\npop p\noutput p\n", 0 ) );
		// operators of one level group from the left, assignments from the right
		assertEquals( "4 20 33", direct( "output 7-2-1 & \" \" & 100/10*2\na = b = 3\noutput \" \" & a & b\n", 0 ) );
		// the last line, without a newline, reaches the variable too
		assertEquals( "[one][two]", direct( "push \"one\\ntwo\"\nnextline v\noutput \"[\" & v & \"]\"\n"
			+ "nextline v\noutput \"[\" & v & \"]\"\n", 0 ) );
		// break 2 leaves both the if block and the while loop, so i stays at 3 instead of reaching
		// 5.
		assertEquals( "3", direct( "i = 0\nwhile i < 5 {\n i = i + 1\n if i = 3 {\n  break 2\n }\n}\noutput i\n", 0 ) );
	}

	@Test
	public void moreThan500VariablesAndAFullStack() {
		// 600 array elements go past 500 variables. a[550] is 550 * 2 = 1100 and a[1] is 2.
		assertEquals( "1100 2", direct( "for i = 1, 600 {\n a[i] = i * 2\n}\noutput a[550] & \" \" & a[1]\n", 0 ) );
		// A thousand pushes fit on the stack, and the first pop gives the last one pushed, 1000.
		assertEquals( "1000", direct( "for i = 1, 1000 {\n push i\n}\npop p\noutput p\n", 0 ) );
	}

	@Test
	public void returnInsideFunctionRestoresParameters() {
		// While f runs, its parameter a hides the outer a. return leaves f as "early" and gives
		// the outer a back its value "outer".
		assertEquals( "outer/early", direct( "a = \"outer\"\ncall f \"inner\"\noutput a\noutput \"/\" & f\nend\n"
			+ "function f a {\n if a = \"inner\" {\n  f = \"early\"\n  return\n }\n f = \"late\"\n}\n", 0 ) );
	}

	@Test
	public void controlErrors() {
		// A return reached outside any function is logged as an error.
		NQLTestSupport.Result r = NQLTestSupport.run( "return\noutput \"end\"\n" );
		assertTrue( r.errorLog, r.errorLog.contains( "Return without Call" ) );
		// A function calling itself is refused with an error instead of recursing.
		r = NQLTestSupport.run( "call g 1\nend\nfunction g n {\n call g 2\n}\n" );
		assertTrue( r.errorLog, r.errorLog.contains( "Cannot recursively call function g" ) );
		r = NQLTestSupport.run( "goto nowhere\n" );
		assertTrue( r.errorLog, r.errorLog.contains( "label referenced but not defined" ) );
	}

	@Test
	public void errorHandlerRecordsAndTimeout() {
		// When run fails, errorhandler jumps to the label trap. That skips the "not here" output,
		// so only "trapped" is written.
		NQLTestSupport.Result r = NQLTestSupport.run( "outputformat direct\nerrorhandler trap\nrun \"nosuchfile.nql\"\n"
			+ "output \"not here\"\nend\ntrap:\noutput \"trapped\"\n" );
		assertEquals( "trapped", r.output );
		assertTrue( r.errorLog.contains( "Unable to RUN - file nosuchfile.nql not found." ) );
		long t = System.currentTimeMillis();
		// Two record declarations group a, b and c, and their values print as 123. timeout 1 ends
		// the endless while loop before "never", and the loop must end well within five seconds.
		assertEquals( "123", direct( "record #r1, a, b\na = \"1\"\nb = \"2\"\nrecord #r2, c\nc = \"3\"\noutput a & b & c\n"
			+ "timeout 1\nwhile {\n sleep 1\n}\noutput \"never\"\n", 0 ) );
		assertTrue( System.currentTimeMillis() - t < 5000 );
		// The target time is two seconds ahead, cut to whole seconds. Cutting can lose almost a
		// second, so the check at 495 only asks that at least 1000 ms pass.
		String sAt = java.time.LocalTime.now().plusSeconds( 2 ).withNano( 0 ).toString();
		t = System.currentTimeMillis();
		assertEquals( "at", direct( "at \"" + sAt + "\"\noutput \"at\"\n", 0 ) );
		assertTrue( System.currentTimeMillis() - t >= 1000 );
	}

	/**
	 * Thread b sees the shared v as "s" but not w, so it writes "Bs/". Thread a sleeps, so its "A"
	 * comes later. threadstatus gives "finished" and threaderrors gives 0.
	 */
	@Test
	public void threadsRunTheirOwnBodies() {
		// only shared variables reach a thread
		assertEquals( "Bs/A|finished0", direct( "v = \"s\"\nw = \"p\"\nshare v\n"
			+ "thread #a {\n sleep 1\n output \"A\"\n}\nthread #b {\n output \"B\" & v & \"/\" & w\n}\n"
			+ "waitthread #a\nwaitthread #b\noutput \"|\"\nthreadstatus #a\npop s\noutput s\nthreaderrors #b\npop e\noutput e\n", 0 ) );
	}

	@Test
	public void includeAndRunResolveBesideTheScript() throws Exception {
		// include and run resolve names against user.dir. That property is pointed at a temporary
		// directory and restored in finally, because it is shared by the whole JVM.
		File dir = Files.createTempDirectory( "nqlinc" ).toFile();
		Files.write( new File( dir, "inc.nql" ).toPath(), "output \"included\"\n".getBytes() );
		Files.write( new File( dir, "child.nql" ).toPath(), "output \"child\"\n".getBytes() );
		String sUserDir = System.getProperty( "user.dir" );
		try {
			System.setProperty( "user.dir", dir.getPath() );
			// The third argument of run receives the child script's output, here "child".
			assertEquals( "included[child]", direct( "#include inc.nql\nrun \"child.nql\", \"\", out\noutput \"[\" & out & \"]\"\n", 0 ) );
			// An include of a missing file counts as exactly one error.
			assertEquals( 1, NQLTestSupport.run( "#include nosuch.nql\n" ).errors );
		} finally {
			System.setProperty( "user.dir", sUserDir );
		}
	}

	@Test
	public void systemVerbs() {
		// setsystemproperty sets a real JVM property, which the test reads back directly.
		direct( "v = \"val\"\nsetsystemproperty \"nql.test.prop\", v\n", 0 );
		assertEquals( "val", System.getProperty( "nql.test.prop" ) );
	}

	@Test
	public void requiresLoadsExtensionVerbsOfTwoClasses() throws Exception {
		File dir = NQLTestSupport.appDir();
		String[] names = { "ExtOne", "ExtTwo" };
		// Each generated class offers one verb taking exactly one parameter and one taking none.
		// Each verb pushes a string naming itself.
		for ( String n : names ) {
			String sSrc = "import java.util.Vector; import AlsaTor.Stack; import AlsaTor.Verb;\n"
				+ "public class " + n + " {\n public Vector getVerbs() { Vector v = new Vector();"
				+ " v.add(new Verb(\"" + n + "a\", 1, 1)); v.add(new Verb(\"" + n + "b\", 0, 0)); return v; }\n"
				+ " public Boolean " + n + "a(String[] p, Stack s) { s.pushString(\"" + n + "a:\" + p[0]); return Boolean.TRUE; }\n"
				+ " public Boolean " + n + "b(String[] p, Stack s) { s.pushString(\"" + n + "b\"); return Boolean.TRUE; }\n}\n";
			File src = new File( dir, n + ".java" );
			Files.write( src.toPath(), sSrc.getBytes() );
			JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
			// The system compiler returns 0 on success. It writes the class into the application
			// directory, where requires looks for it.
			assertEquals( 0, javac.run( null, null, null, "-cp", System.getProperty( "java.class.path" ), "-d", dir.getPath(), src.getPath() ) );
		}
		// The verbs of both loaded classes are usable in one script. Their pushed strings are
		// popped into a, b and c in call order.
		assertEquals( "ExtOneb ExtTwoa:x ExtTwob", direct( "requires \"ExtOne\"\nrequires \"ExtTwo\"\n"
			+ "ExtOneb\npop a\nExtTwoa \"x\"\npop b\nExtTwob\npop c\noutput a & \" \" & b & \" \" & c\n", 0 ) );
	}
}
