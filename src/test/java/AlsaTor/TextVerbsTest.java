/*
 * Checks the text verbs with short scripts passed to NQLTestSupport.direct, whose result the
 * assertions read as the script output, a '|' and then the error messages. The second argument
 * given to direct matches the number of verbs made to fail in each script. Most verbs read their
 * input from the stack filled by push and leave their result there for pop. Results are checked as
 * one concatenated line, so each step's value is traced in order.
 */
package AlsaTor;

import static AlsaTor.NQLTestSupport.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Text verbs: strings, date/time, sort, fuzzy, soundex, Bayes, dictionaries, regexp. */
public class TextVerbsTest {

	@Test
	public void stringVerbsTakeVariableArguments() {
		// Traced: count "o" gives 2 for "one" and "two"; find gives 16 because "X" is the
		// sixteenth char, at zero-based index 15; clip between the tags gives "two"; replace and
		// remove change every "X". The last clip, with an empty start, is the one failing verb.
		String s = direct( "a = \"<b>\"\nb = \"</b>\"\nt = \"X\"\n"
			+ "push \"one <b>two</b> X\"\ncontains \"two\"\nthen {\n output \"c \"\n}\ncount \"o\"\npop n\noutput n\n"
			+ "find t, p\noutput \" \" & p\nclip a, b\npop c\noutput \" \" & c\n"
			+ "push \"aXbXc\"\nw = \"-\"\nreplace t, w\npop r\noutput \" \" & r\npush \"aXb\"\nremove t\npop r\noutput \" \" & r\n"
			+ "format \"it's %s %d\", \"me\", 5\npop f\noutput \" \" & f\nformat \"%3d\", 7\npop f\noutput \" \" & f\n"
			+ "push \"hello world\"\nsubstring 0, 5, g\noutput \" \" & g\n"
			+ "q = \"caf\u00e9 <i>\"\nquote q\noutput \" \" & q\n"
			+ "clip \"\", b\n", 1 );
		assertEquals( "c 2 16 two a-b-c ab it's me 5 7 hello caf\u00e9 &lt;i&gt;|", s.substring( 0, s.indexOf( '|' ) + 1 ) );
		assertTrue( s, s.contains( "Unable to CLIP - parameter missing" ) );
		// braces in a format are literal text (direct output would read {x} as a variable)
		assertEquals( "{me}", NQLTestSupport.run( "format \"{%s}\", \"me\"\npop f\n" ).nql.vars.getVar( "f" ) );
	}

	@Test
	public void removetagsTakesVariablesOnly() {
		// removetags rewrites the variable in place and leaves only the text between the tags.
		assertEquals( "bold", direct( "v = \"<b>bold</b>\"\nremovetags v\noutput v\n", 0 ) );
		NQLTestSupport.Result r = NQLTestSupport.run( "removetags \"<b>x</b>\"\n" );
		// A literal is rejected because the verb must write its result back into a variable.
		assertTrue( r.errorLog, r.errors == 1 && r.errorLog.contains( "variable list expected" ) );
	}

	@Test
	public void dateVerbsAndTheAmPmMarker() {
		// 1/1/2000 converts to Julian day 2451545 and back to 2000-1-1 without zero padding. "2:05
		// PM" gives hour 14, "3:30 pm" 15 and "12:10 am" 0. In "25-12-2006" the 25 cannot be a
		// month, so day and month read as 12/25. The final parsedate on "no date" is the one
		// failure.
		String s = direct( "push \"12/25/2005\"\nparsedate m, d, y\noutput m & \"/\" & d & \"/\" & y\n"
			+ "push \"1/1/2000\"\ndatetojulian\npop j\noutput \" \" & j\npush j\njuliantodate\npop k\noutput \" \" & k\n"
			+ "push \"2005-12-25\"\nconvertdate \"universal\", \"us\"\npop u\noutput \" \" & u\n"
			+ "push \"April 5, 2005 3:00\"\nparsedatetime m, d, y, h, mi, se\noutput \" \" & h\n"
			+ "push \"2:05 PM 7/4/21\"\nparsedatetime m, d, y, h, mi, se\noutput \" \" & h\n"
			+ "push \"25-12-2006 14:30\"\nparsedatetime m, d, y, h, mi, se\noutput \" \" & m & \"/\" & d\n"
			+ "push \"3:30 pm\"\nparsetime h, mi, se\noutput \" \" & h\npush \"12:10 am\"\nparsetime h, mi, se\noutput \" \" & h\n"
			+ "push \"no date\"\nparsedate m, d, y\n", 1 );
		assertTrue( s, s.startsWith( "12/25/2005 2451545 2000-1-1 12-25-2005 3 14 12/25 15 0|" ) );
		assertTrue( s, s.contains( "Unable to PARSEDATE - date format not recognized." ) );
	}

	@Test
	public void sortWithTwoMethodsAndSortfile() throws Exception {
		File f = File.createTempFile( "sort", ".txt" );
		f.deleteOnExit();
		Files.write( f.toPath(), "pear\napple\nfig\n".getBytes() );
		// Bubble sort of d, b, g, a gives abdg; quick sort with a third argument of 0 gives the
		// reverse order, gdba. sortfile sorts the file's lines in place, and the unknown method
		// "random" fails with the usage text.
		String s = direct( "a[0] = \"d\"\na[1] = \"b\"\na[2] = \"g\"\na[3] = \"a\"\nsortmethod \"bubble\"\nsort a, 4\n"
			+ "output a[0] & a[1] & a[2] & a[3]\nsortmethod \"quick\"\nsort a, 4, 0\noutput a[0] & a[1] & a[2] & a[3]\n"
			+ "sortmethod \"merge\"\nsortfile \"" + f.getPath() + "\"\nsortmethod \"random\"\n", 1 );
		assertTrue( s, s.startsWith( "abdggdba|" ) && s.contains( "SORTMETHOD {modifier}" ) );
		assertEquals( "apple\nfig\npear\n", new String( Files.readAllBytes( f.toPath() ) ) );
	}

	@Test
	public void fuzzyConditionSoundexAndBayes() {
		// evaluate uses the condition block defined at the end: 35 satisfies t > 30 and gives 0.9,
		// 10 falls to otherwise and gives 0.1. With P(A) = 0.01, P(A|B) = 0.009 / (0.009 + 0.099)
		// = 0.0833..., and with P(A) = 0.5 it is 0.45 / 0.5 = 0.9. The stray is outside any
		// condition block is the failing verb.
		String s = direct( "evaluate hot, 35\noutput hot\nevaluate hot, 10\noutput \" \" & hot\n"
			+ "soundex \"Robert\"\npop c\noutput \" \" & c\nn = \"Rupert\"\nsoundslike \"Robert\", n\nthen {\n output \" alike\"\n}\n"
			+ "bayes A, B\np = 0.01\nprobability \"A\", p\nprobability \"B|A\", 0.9\nprobability \"B|~A\", 0.1\n"
			+ "infer \"A|B\", r\noutput \" \" & r\nprobability \"A\", 0.5\ninfer \"A|B\", r\noutput \" \" & r\n"
			+ "is 0.5\nend\ncondition hot, t {\n is 0.9, t > 30\n otherwise 0.1\n}\n", 1 );
		assertTrue( s, s.startsWith( "0.9 0.1 R1630 alike 0.08333333333333333 0.9|" ) );
		assertTrue( s, s.contains( "Cannot IS - not in a condition block" ) );
		// infer before P(A) is set fails; P(A,B) = P(A|B) * P(B) = 0.25 * 0.4 = 0.1.
		s = direct( "bayes A, B\ninfer \"A|B\", r\nprobability \"A\", 0.5\nprobability \"B\", 0.4\nprobability \"A|B\", 0.25\n"
			+ "infer \"A,B\", r\noutput r\n", 1 );
		assertTrue( s, s.startsWith( "0.1|" ) && s.contains( "P(A) has not been specified" ) );
	}

	@Test
	public void dictionariesScoreText() throws Exception {
		File dir = Files.createTempDirectory( "dict" ).toFile();
		// Each dictionary line is a weight, a comma and a word.
		Files.write( new File( dir, "pets.dct" ).toPath(), "5,cat\n3,dog\n-2,*bird\n".getBytes() );
		Files.write( new File( dir, "cars.dct" ).toPath(), "4,car\n".getBytes() );
		String d = dir.getPath() + "/";
		String s = direct( "opendict #pets, \"" + d + "pets.dct\"\nopendict #cars, \"" + d + "cars.dct\"\n"
			+ "push \"my cat and dog saw a blackbird, not a catalog or catcat\"\nmatchdict #pets\npop n\noutput n\n"
			+ "matchdict #pets, #cars\npop w\noutput \" \" & w\nmatchalldictionaries\npop w\noutput \" \" & w\n"
			+ "closedict #pets\nclosedict #cars\nopendict \"" + d + "none.dct\"\nclosedict #zz\n", 2 );
		// The score 6 is cat 5 + dog 3 - 2 for blackbird through *bird, so catalog and catcat add
		// nothing. The two failures are the missing file and the unknown ID.
		assertTrue( s, s.startsWith( "6 1 1|" ) && s.contains( "Unable to open dictionary file" ) );
		assertTrue( s, s.contains( "dictionary ID #zz not found" ) );
	}

	@Test
	public void matchregexpGroupsAndFormat() {
		// The groups fill a and b, the spare variable c is left empty and the text after the
		// match, " shipped", is left on the stack. The /i form matches regardless of case and the
		// format string reorders the groups into "Smith, Bob". "/abc" without a closing slash is
		// the syntax error.
		String s = direct( "push \"order 12-345 shipped\"\nmatchregexp \"([0-9]+)-([0-9]+)\", a, b, c\npop rest\n"
			+ "output a & \"/\" & b & \"/\" & c & rest\npush \"Name: Bob Smith\"\n"
			+ "matchregexp \"/name: ([a-z]+) ([a-z]+)/i\", \"\\\\2, \\\\1\"\npop f\noutput \" \" & f\n"
			+ "matchregexp \"/abc\", c\n", 1 );
		assertTrue( s, s.startsWith( "12/345/ shipped Smith, Bob|" ) && s.contains( "Invalid syntax in regular expression." ) );
	}
}
