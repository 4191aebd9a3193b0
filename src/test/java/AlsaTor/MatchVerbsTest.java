/*
 * Runs NQL scripts that pull values out of pushed text with match patterns, data patterns, boolean
 * queries, byte patterns and delimited records, and that trim, split and walk HTML forms and
 * tables. Most tests compare the output of direct, called with a script and a number, against
 * expected strings, in which \r\n marks where a record or the Palm note ends a line. One test
 * calls MatchFunc.matchPattern on a live NQL object to check its return code and the variable it
 * leaves set.
 */
package AlsaTor;

import static AlsaTor.NQLTestSupport.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Matching verbs, and HTML forms, tables and table navigation. */
public class MatchVerbsTest {

	@Test
	public void matchWithTypedVariablesNextmatchAndMatchall() {
		// Trace: the {p=amount} type matches $5, and nextmatch moves to Fig and $9. {q=int} fails
		// on x. matchall yields three records and n = 3. The pattern lacks the space that "
		// Total:5" has, so the plain match fails, but with 1 as the second argument it matches and
		// t = 5. The unclosed "{x" is rejected as an invalid pattern.
		String s = direct( "push \"<td>Apple</td><td>$5</td><td>Fig</td><td>$9</td>\"\n"
			+ "match \"<td>{f}</td><td>{p=amount}</td>\"\noutput f & p\nnextmatch\noutput \" \" & f & p\n"
			+ "push \"<b>x</b>\"\nmatch \"<b>{q=int}</b>\"\nelse {\n output \" typed \"\n}\n"
			+ "push \"a=1;b=2;c=3;\"\nmatchall \"{k}={v};\"\npop n\noutput \" \" & n\n"
			+ "push \"<b> Total:5</b>\"\nmatch \"<b>Total:{t}</b>\"\nelse {\n output \" strict\"\n}\n"
			+ "match \"<b>Total:{t}</b>\", 1\noutput \" \" & t\nmatch \"{x\"\n", 1 );
		assertTrue( s, s.startsWith( "Apple$5 Fig$9 typed <RECORD><k>a</k><v>1</v></RECORD>\r\n" ) );
		assertTrue( s, s.contains( "<k>c</k><v>3</v></RECORD>\r\n 3 strict 5|Cannot match - invalid pattern" ) );
	}

	@Test
	public void matchdataQueryBinaryAndRecords() {
		// Each step adds to the expected output: "blue or green or car" and "red and blue or car"
		// both hold, and the third query fails. The bytes 47 49 46 are followed by "89a" read into
		// v. The first record's quotes are removed. In the long text, 600 pairs of "1 a" come
		// before the first two adjacent integers, 7 and 8. The unclosed "integer{n" gives the
		// invalid-pattern error.
		String s = direct( "push \"Order: 42 widgets shipped 3/4/05\"\nmatchdata \"integer{n}, word{w}, date{d}\"\noutput n & w & d\n"
			+ "push \"the red car is fast\"\nmatchquery \"blue or green or car\"\nthen {\n output \" or3\"\n}\n"
			+ "matchquery \"red and blue or car\"\nthen {\n output \" and\"\n}\nmatchquery \"blue or green or bike\"\nelse {\n output \" none\"\n}\n"
			+ "push \"GIF89a\"\nmatchbinary \"47 49 46 {v:3}\"\noutput \" \" & v\n"
			+ "fielddelimiter \";\"\nrecorddelimiter \"|\"\nquotedelimiter \"'\"\npush \"'Ann';30|Bob;41|\"\n"
			+ "matchrecord a, b\nmatchrecord c, d\noutput \" \" & a & b & c & d\n"
			+ "push \"Total 12\"\nmatchdata \"integer{t}+[word{u}]\"\npush \"" + "1 a ".repeat( 600 ) + "7 8\"\n"
			+ "matchdata \"integer{x}+integer{y}\"\noutput \" \" & t & x & y\nmatchdata \"integer{n\"\n", 1 );
		assertTrue( s, s.startsWith( "42widgets3/4/05 or3 and none 89a Ann30Bob41 1278|" ) );
		assertTrue( s, s.contains( "Pattern is invalid for data pattern matching" ) );
	}

	@Test( timeout = 20000 )
	public void patternLedByVariableOrWildcardEndsWhenTextIsMissing() {
		// The cases expect 1 when the text runs out before the pattern's fixed part, and 0 with v
		// set otherwise. In the last case "abc" is not an int, so the match moves on and v becomes
		// " 5", keeping its leading space. The timeout fails a search that never ends.
		NQL nql = NQLTestSupport.run( "x = 1\n" ).nql;
		String[][] cases = { { "{v} each", "Price $5 nothing", "1", "" }, { "* each {v}.", "a each b x", "1", "" },
			{ "{v} each", "Price $5 each", "0", "Price $5" }, { "{v=int} each", "abc each 5 each", "0", " 5" } };
		for ( String[] c : cases ) {
			nql.stack.pushString( c[1] );
			assertEquals( c[0], Integer.parseInt( c[2] ), MatchFunc.matchPattern( c[0], false, false, nql ) );
			if ( c[2].equals( "0" ) )
				assertEquals( c[3], nql.vars.getVar( "v" ) );
		}
	}

	@Test
	public void formsTablesAndPalmPages() {
		// The escaped quotes reach the page as plain quotes around r. The script with a bare "<"
		// lies between the two forms.
		String sPage = "<html><body><form action=a><input name=q></form><script>var a = 1 < 2;</script><b>after</b>"
			+ "<form action=b><select name=color><option value=\\\"r\\\">Red</option></select></form>"
			+ "<table><tr><th>Name</th><th>Qty</th></tr><tr><td>Fig</td><td>3</td></tr></table></body></html>";
		// formcount gives 2. The Palm form drops the html and body tags and the script, and ends
		// with a note. clipform 2 keeps the second form, where formcheck reads r for Red and fails
		// on the missing size field. cliptable 1 and two tablerow calls give the header cells and
		// then the data cells.
		String s = direct( "push \"" + sPage + "\"\nformcount\npop n\noutput n\npush \"" + sPage + "\"\n"
			+ "formatpage \"palm\"\npop p\noutput \" \" & p\nclipform 2\nformcheck \"color\", \"Red\", v\noutput \" \" & v\n"
			+ "formcheck \"size\"\nelse {\n output \" nosize\"\n}\npush \"" + sPage + "\"\ncliptable 1\ntablerow h1, h2\ntablerow c1, c2\n"
			+ "output \" \" & h1 & h2 & c1 & c2\n", 0 );
		assertTrue( s, s.startsWith( "2 <form action=a><input name=q></form>after<form action=b>Red</form><table><tr><th>Name</th>" ) );
		assertTrue( s, s.endsWith( "(made Palm-friendly)\r\n r nosize NameQtyFig3" ) );
		// tablerow given a string instead of variables is a syntax error.
		s = direct( "tablerow \"x\"\n", 1 );
		assertTrue( s, s.contains( "variable list expected" ) );
	}

	@Test
	public void tableNavigation() {
		// Cell text is compared with entities decoded, so findcell "A & B" finds "A &amp; B".
		// nextcol past the last cell makes getcell give an empty value. gettabledata pads the
		// short row with a trailing comma.
		String s = direct( "push \"<table><tr><th>Name</th><th>Qty</th></tr><tr><td>A &amp; B</td><td>5</td></tr>"
			+ "<tr><td>use &lt;b&gt;</td></tr></table>\"\nopenhtml\ngettablecount\npop n\noutput n\nfindcell \"A & B\"\n"
			+ "getrow x, y\noutput \" \" & x & \"/\" & y\nnextrow\ngetcelltext\npop z\noutput \" \" & z\nnextcol\ngetcell e\n"
			+ "output \"[\" & e & \"]\"\ngettabledata\npop d\noutput d\nclosehtml\n", 0 );
		assertEquals( "1 A & B/5 use <b>[]Name,Qty\r\nA & B,5\r\nuse <b>,\r\n", s );
		s = direct( "getcell \"x\"\n", 1 );
		assertTrue( s, s.contains( "Syntax error - variable expected" ) );
	}

	@Test
	public void skippedNestedSectionWildcardTypeAndNoRecordTag() {
		// The missing optional sections, including the nested one, are skipped and x = 1. The type
		// "usd*|*eur" accepts "USD 10". outputrecord "" prints records without a wrapping tag.
		String s = direct( "push \"<a>1</a><e>\"\nmatch \"<a>{x}</a>[<b>{y}</b>[<c>{z}</c>]][<d>{w}</d>]<e>\"\noutput x\n"
			+ "push \"<td>USD 10</td>\"\nmatch \"<td>{p=usd*|*eur}</td>\"\noutput \" \" & p\n"
			+ "push \"a=1;b=2;\"\noutputrecord \"\"\nmatchall \"{k}={v};\"\n", 0 );
		assertEquals( "1 USD 10<k>a</k><v>1</v><k>b</k><v>2</v>", s );
	}

	@Test
	public void failedFindcellLeavesTheCursorWhereItWas() {
		// After the failed search, getcelltext must still read the first cell, c.
		String s = direct( "push \"<table><tr><td>c</td></tr><tr><td>d</td><td>e</td></tr></table>\"\nopenhtml\n"
			+ "findcell \"zz\"\ngetcelltext\npop z\noutput z\n", 0 );
		assertEquals( "c", s );
	}

	@Test
	public void cliptableFindsTheOuterTableWithTheInnerOneInside() {
		// The clip kept is the outer table's text from after "<table" up to its last </tr>, with
		// the inner table whole inside it.
		String s = direct( "push \"<table id=o><tr><td><table><tr><td>A</td></tr></table></td><td>B</td></tr></table>\"\n"
			+ "cliptable 2\npop t\noutput t\n", 0 );
		assertEquals( " id=o><tr><td><table><tr><td>A</td></tr></table></td><td>B</td></tr>", s );
	}
}
