/*
 * Converts text for HTML use and parses HTML forms into a request. DeTag strips tags. QuoteHtml
 * and UnQuoteHtml map the four markup characters and the codes 160 to 191 to and from named
 * entities, and UnQuoteHtml also reads numeric "&#n;" forms. URLEncode and URLDecode wrap the
 * java.net coders. ParseForm scans up to ten forms with FindNoCase, Parameter and RemoveQuotes,
 * then writes the first form's action URL and URL-encoded field pairs into the static sQueryURL
 * and sQueryData; each call resets those two shared fields first, so callers read them after the
 * call and before the next one.
 */
package AlsaTor;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Holds only static members; the two fields below carry ParseForm's output between the call and
 * its caller.
 */
public class HtmlFunc {
    /**
     * Target URL built by ParseForm from the first form's ACTION value, with outer quotes removed;
     * empty when no form is found or the form has no ACTION.
     */
    public static String sQueryURL;
    /**
     * Name=value pairs of the first form, each side URL-encoded and pairs joined by '&'; empty
     * after a failed parse or when no field qualifies.
     */
    public static String sQueryData;

	//
	// DeTag
	//
	// Removes all tags from any string
	//
	public static String DeTag( String pString )
	{
		String		sOld;
		String		sNew;
		boolean		bInTag;
		int			nLen;

		sOld = pString;
		sNew = "";
		// Turns on at '<' and off at '>', and neither bracket is ever copied, so "a<b>c" gives
		// "ac", a lone '>' is simply dropped, and all text after an unclosed '<' is lost.
		bInTag = false;

		nLen = sOld.length();
		char buffer[] = sOld.toCharArray();

		for ( int nPos = 0; nPos < nLen; nPos++ )
		{
			char	cChar;

			cChar = buffer[nPos];

			switch ( cChar )
			{
				case '<':
					bInTag = true;
					break;

				case '>':
					bInTag = false;
					break;

				default:
					if ( bInTag == false )
					{
						sNew = new StringBuffer().append(sNew).append(cChar).toString();
					}
					break;
			}
		}

		return sNew;
	}

	//
	// QuoteHtml
	//
	// This routine removes any of the special ISO-8859-1 character sequences from a string
	// and converts them to their escape sequences.
	//
	public static String QuoteHtml( String sOriginal )
	{
		int			nPos;
		int			nLenOriginal;
		byte[]   	pOriginal;
		int			nLenQuoted;
		StringBuffer pQuoted;
		String		sQuoted;
		byte  		c;
		boolean		bInTag;

		nLenOriginal = sOriginal.length();
		// The switch works on the ISO-8859-1 byte of each char (one byte per char, '?' above 255),
		// and a char that is copied through is taken unchanged from the string.
		pOriginal = sOriginal.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		nLenQuoted = 0;
		pQuoted = new StringBuffer();
		bInTag = false;

		for ( nPos = 0; nPos < nLenOriginal; nPos++ )
		{
			// pOriginal and sOriginal share indexes because each char encodes to exactly one byte,
			// so nPos addresses both the byte tested here and the char copied below.
			c = pOriginal[nPos];

			if ( c == '>' )
			{
				bInTag = false;
			}

			if ( bInTag == false )
			{
				// Escapes the four markup characters and the codes 160 to 191 as named entities,
				// so "a<b" becomes "a&lt;b". Every other byte is copied unchanged.
				switch ( c )
				{
					case ((byte)'<'):
	            	    pQuoted.append( "&lt;" );
	            	    break;

					case ((byte)'>'):
	            	    pQuoted.append( "&gt;" );
	            	    break;

					case ((byte)'&'):
	            	    pQuoted.append( "&amp;" );
	            	    break;

					case ((byte)'"'):
	                    pQuoted.append( "&quot;" );
	                    break;

					// Casting these codes to byte makes them negative, which matches the signed
					// bytes the encoder yields for chars 160 to 191, e.g. (byte)160 is -96.
					case ((byte)160):
	            	    pQuoted.append( "&nbsp;" );
	            	    break;

					case ((byte)161):
	            	    pQuoted.append( "&iexcl;" );
	            	    break;

					case ((byte)162):
	            	    pQuoted.append( "&cent;" );
	            	    break;

					case ((byte)163):
	            	    pQuoted.append( "&pound;" );
	            	    break;

					case ((byte)164):
	            	    pQuoted.append( "&curren;" );
	            	    break;

					case ((byte)165):
	            	    pQuoted.append( "&yen;" );
	            	    break;

					case ((byte)166):
	            	    pQuoted.append( "&brvbar;" );
	            	    break;

					case ((byte)167):
	            	    pQuoted.append( "&sect;" );
	            	    break;

					case ((byte)168):
	            	    pQuoted.append( "&uml;" );
	            	    break;

					case ((byte)169):
	            	    pQuoted.append( "&copy;" );
	            	    break;

					case ((byte)170):
	            	    pQuoted.append( "&ordf;" );
	            	    break;

					case ((byte)171):
	            	    pQuoted.append( "&laquo;" );
	            	    break;

					case ((byte)172):
	            	    pQuoted.append( "&not;" );
	            	    break;

					case ((byte)173):
	            	    pQuoted.append( "&shy;" );
	            	    break;

					case ((byte)174):
	            	    pQuoted.append( "&reg;" );
	            	    break;

					case ((byte)175):
	            	    pQuoted.append( "&macr;" );
	            	    break;

					case ((byte)176):
	            	    pQuoted.append( "&deg;" );
	            	    break;

					case ((byte)177):
	            	    pQuoted.append( "&plusmn;" );
	            	    break;

					case ((byte)178):
	            	    pQuoted.append( "&sup2;" );
	            	    break;

					case ((byte)179):
	            	    pQuoted.append( "&sup3;" );
	            	    break;

					case ((byte)180):
	            	    pQuoted.append( "&acute;" );
	            	    break;

					case ((byte)181):
	            	    pQuoted.append( "&micro;" );
	            	    break;

					case ((byte)182):
	            	    pQuoted.append( "&para;" );
	            	    break;

					case ((byte)183):
	            	    pQuoted.append( "&middot;" );
	            	    break;

					case ((byte)184):
	            	    pQuoted.append( "&cedil;" );
	            	    break;

					case ((byte)185):
	            	    pQuoted.append( "&sup1;" );
	            	    break;

					case ((byte)186):
	            	    pQuoted.append( "&ordm;" );
	            	    break;

					case ((byte)187):
	            	    pQuoted.append( "&raquo;" );
	            	    break;

					case ((byte)188):
	            	    pQuoted.append( "&frac14;" );
	            	    break;

					case ((byte)189):
	            	    pQuoted.append( "&frac12;" );
	            	    break;

					case ((byte)190):
	            	    pQuoted.append( "&frac34;" );
	            	    break;

					case ((byte)191):
	            	    pQuoted.append( "&iquest;" );
	            	    break;

					default:
	            	    // For example '€' encodes to the '?' byte, matches no case, and is
	            	    // appended here as '€' itself.
	            	    pQuoted.append( sOriginal.charAt(nPos) );
	            	    break;
				}
			}
			else
			{
	            pQuoted.append( sOriginal.charAt(nPos) );
			}
		}

		nLenQuoted = pQuoted.length();
		// An empty input leaves the buffer empty and returns "".
		sQuoted = new String( pQuoted );

		return sQuoted;
	}

	//
	//
	// UnQuoteHtml
	//
	// This routine removes any of the special ISO-8859-1 character sequences from a quoted string
	// and converts them to regular characters.
	//
	//
	public static String UnQuoteHtml( String sOriginal )
	{
		int			nPos;
		int			nPos2;
		int			nLenOriginal;
		char  		c;
		char		c2;
		char[]		pOriginal;
		int       	nLenUnQuoted;
		StringBuffer pUnQuoted;
		String		sUnQuoted;
		boolean		bInTag;
		boolean		bHaveSequence;

		nLenOriginal = sOriginal.length();
		pOriginal = sOriginal.toCharArray();

		nLenUnQuoted = 0;
		pUnQuoted = new StringBuffer();
		bInTag = false;
		bHaveSequence = false;

		for ( nPos = 0; nPos < nLenOriginal; nPos++ )
		{
			c = pOriginal[nPos];

			// Tracks tags so an '&' inside a tag, such as in an attribute value, is copied
			// literally rather than decoded.
			if ( c == '<' )
			{
				bInTag = true;
			}

			if ( c == '>' )
			{
				bInTag = false;
			}

			// Reset for each char so a sequence found at an earlier '&' has no effect on this one.
			bHaveSequence = false;

			if ( c == '&'  &&  bInTag == false )
			{
				String		sValue;

				sValue = "";

				// Reads at most 9 chars from the '&', enough for the longest named entity here
				// ("&plusmn;" is 8) or "&#" with up to six digits. Setting nPos2 to nPos + 8 ends
				// the scan right after the first ';'.
				for ( nPos2 = nPos; nPos2 < nPos + 9  &&  nPos2 < nLenOriginal; nPos2++ )
				{
					c2 = pOriginal[nPos2];

					sValue = new StringBuffer().append(sValue).append(c2).toString();

					if ( c2 == ';' )
					{
						bHaveSequence = true;
						nPos2 = nPos + 8;
					}
				}

				// With no ';' in the nine chars the '&' is copied as is and the following chars
				// are handled one by one, so "&foo bar" stays unchanged.
				if ( bHaveSequence )
				{
					c2 = 0;

					// A number above 65535 wraps in the char cast, e.g. "&#65601;" gives 65601 -
					// 65536 = 65, 'A'; a hex form such as "&#x41;" fails to parse and stays as
					// text.
					if ( sValue.startsWith("&#")  &&  sValue.endsWith(";") )
					{
						String 		sInt;

						// For "&#65;" this takes "65" and yields 'A'. Digits that do not parse,
						// and "&#0;", leave c2 at 0.
						sInt = sValue.substring(2,sValue.length()-1);
						try
						{
							c2 = (char) Integer.parseInt( sInt );
						}
						catch (NumberFormatException e)
						{
							c2 = 0;
						}
					}

					// Named entities are matched exactly and case-sensitively, so "&AMP;" matches
					// none, leaves c2 at 0 and stays as text.
					if ( sValue.equals("&quot;") )		c2 = '"';
					if ( sValue.equals("&amp;") )		c2 = '&';
					if ( sValue.equals("&lt;") )		c2 = '<';
					if ( sValue.equals("&gt;") )		c2 = '>';
					if ( sValue.equals("&nbsp;") )		c2 = (char) 160;
					if ( sValue.equals("&iexcl;") )		c2 = (char) 161;
					if ( sValue.equals("&cent;") )		c2 = (char) 162;
					if ( sValue.equals("&pound;") )		c2 = (char) 163;
					if ( sValue.equals("&curren;") )	c2 = (char) 164;
					if ( sValue.equals("&yen;") )		c2 = (char) 165;
					if ( sValue.equals("&brvbar;") )	c2 = (char) 166;
					if ( sValue.equals("&sect;") )		c2 = (char) 167;
					if ( sValue.equals("&uml;") )		c2 = (char) 168;
					if ( sValue.equals("&copy;") )		c2 = (char) 169;
					if ( sValue.equals("&ordf;") )		c2 = (char) 170;
					if ( sValue.equals("&laquo;") )		c2 = (char) 171;
					if ( sValue.equals("&not;") )		c2 = (char) 172;
					if ( sValue.equals("&shy;") )		c2 = (char) 173;
					if ( sValue.equals("&reg;") )		c2 = (char) 174;
					if ( sValue.equals("&macr;") )		c2 = (char) 175;
					if ( sValue.equals("&deg;") )		c2 = (char) 176;
					if ( sValue.equals("&plusmn;") )	c2 = (char) 177;
					if ( sValue.equals("&sup2;") )		c2 = (char) 178;
					if ( sValue.equals("&sup3;") )		c2 = (char) 179;
					if ( sValue.equals("&acute;") )		c2 = (char) 180;
					if ( sValue.equals("&micro;") )		c2 = (char) 181;
					if ( sValue.equals("&para;") )		c2 = (char) 182;
					if ( sValue.equals("&middot;") )	c2 = (char) 183;
					if ( sValue.equals("&cedil;") )		c2 = (char) 184;
					if ( sValue.equals("&sup1;") )		c2 = (char) 185;
					if ( sValue.equals("&ordm;") )		c2 = (char) 186;
					if ( sValue.equals("&raquo;") )		c2 = (char) 187;
					if ( sValue.equals("&frac14;") )	c2 = (char) 188;
					if ( sValue.equals("&frac12;") )	c2 = (char) 189;
					if ( sValue.equals("&frac34;") )	c2 = (char) 190;
					if ( sValue.equals("&iquest;") )	c2 = (char) 191;

					if ( c2 != 0 )
					{
		            	pUnQuoted.append( c2 );
			    		// Skips the rest of the entity. For "&amp;" (length 5) nPos moves on by 4,
			    		// and the loop increment lands on the char after ';'.
			    		nPos = nPos + sValue.length() - 1;
					}
					else
					{
			            // An unknown sequence such as "&hellip;" writes only its '&' here, and the
			            // loop then copies "hellip;" char by char.
			            pUnQuoted.append( c );
					}
				}
				else
				{
		            pUnQuoted.append( c );
				}
			}
			else
			{
	            pUnQuoted.append(c);
			}
		}

		sUnQuoted = new String(pUnQuoted);

		return sUnQuoted;
	}

	//
	// URLDecode
	//
	public static String URLDecode( String sOriginal )
	{
		String		sDecoded;

		// Starts empty so any exception from the decoder, such as the malformed escape in "%zz",
		// yields "" instead of propagating; the one-argument decode uses the platform default
		// charset.
		sDecoded = "";

		try
		{
			sDecoded = URLDecoder.decode(sOriginal);
		}
		catch (Exception e)
		{
			e.getMessage();
		}

		return sDecoded;
	}

	//
	// URLEncode
	//
	public static String URLEncode( String sOriginal )
	{
		String		sEncoded;

		// The one-argument encoder uses the platform default charset and writes a space as '+', so
		// "a b&c" gives "a+b%26c".
		sEncoded = URLEncoder.encode(sOriginal);

		return sEncoded;
	}

	//
	//
	// ParseForm()
	//
	// Parses the forms in the HTML and builds sQueryURL and sQueryData
	// from the first one, taking field values from the NQL variables.
	//
	//
	public static boolean ParseForm( String sUserSuppliedHTML, NQL pParent )
	{
		NQL						nql = null;
		int						f;
		int						i;
		// These caps size the arrays below; scanning stops once a form reaches 100 fields or ten
		// forms have been read.
		int						FORM_MAX_FIELDS = 100;
		int						FORM_MAX_FORMS = 10;
		int						nCurrentForm = 0;
		String					sBaseURL = "";
		String					sHTML;
		String					sRestOfHTML;
		String					sName;
		String					sType;
		String					sValue;
		String					sCopy;
		int						fields;
		boolean					bSelectField;
		int						nTotalForms = 0;

		sQueryURL = "";
		sQueryData = "";

		// Parallel arrays indexed by form number and, for fields, by slot within that form;
		// nFields[k] counts the filled slots of form k.
		String		sSubmitURL[] = new String[FORM_MAX_FORMS];
		String		sMethod[] = new String[FORM_MAX_FORMS];
		int 		nFields[] = new int[FORM_MAX_FORMS];
		String		sFieldName[][] = new String[FORM_MAX_FORMS][FORM_MAX_FIELDS];
		String		sFieldValue[][] = new String[FORM_MAX_FORMS][FORM_MAX_FIELDS];
		String		sFieldType[][] = new String[FORM_MAX_FORMS][FORM_MAX_FIELDS];

		sQueryURL = "";
		sQueryData = "";
		sHTML = "";
		sRestOfHTML = "";
		sName	= "";
		sType = "";
		sValue = "";
		sCopy = "";

		nql = pParent;

		nCurrentForm = 0;
		nTotalForms = 0;
		for ( i = 0; i < FORM_MAX_FORMS; i++ )
		{
			nFields[i] = 0;
			// A form with no METHOD attribute keeps "GET".
			sMethod[i] = "GET";
			sSubmitURL[i] = "";
		}

		sHTML = sUserSuppliedHTML;
		// Each pass of the outer loop handles one form: it drops the text up to and including
		// "<FORM", then splits at "</FORM" into this form's body and sRestOfHTML for the next
		// pass.
		int nPos = FindNoCase( sHTML, "<FORM" );

		while ( nPos != -1 )
		{
			// Cut off document before <FORM ...
			sHTML = sHTML.substring(nPos+5);
			nPos = FindNoCase(sHTML, "</FORM");

			// Without a closing tag the form runs to the end of the text, and sRestOfHTML is
			// empty, so no later form is searched.
			if ( nPos != -1 )
			{
				sRestOfHTML = sHTML.substring(nPos+6);

				sHTML = sHTML.substring(0,nPos);
			}
			else
			{
				sRestOfHTML="";
			}

			// Get the ACTION URL
			nPos = FindNoCase( sHTML, "ACTION=" );
			if ( nPos != -1 )
			{
				// Parameter stops at the closing quote or, unquoted, at a space or '>', so
				// ACTION="/go" and ACTION=/go> both give "/go".
				sSubmitURL[nTotalForms] = Parameter(sHTML.substring(nPos+7));
			}

			// Get the METHOD type
			nPos = FindNoCase( sHTML, "METHOD=" );
			if ( nPos != -1 )
			{
				sMethod[nTotalForms] = Parameter(sHTML.substring(nPos+7));
				// Upper-cased so "post" is stored as "POST".
				sMethod[nTotalForms] = sMethod[nTotalForms].toUpperCase();
			}

			// Loop through each field, starting with an "<INPUT" or "<TEXTAREA"
			nPos = FindNoCase( sHTML, "<INPUT" );
			int nPosB = FindNoCase( sHTML, "<TEXTAREA" );
			// Takes whichever of "<INPUT" and "<TEXTAREA" comes first so fields are read in
			// document order; "<SELECT" is compared against it inside the loop.
			if ( nPosB != -1  &&  ( nPos == -1  ||  nPosB < nPos ) )
			{
				nPos = nPosB;
			}

			int nPos2 = FindNoCase( sHTML, "<SELECT" );

			while ( nPos != -1  ||  nPos2 != -1 )
			{
				boolean bDuplicateField = false;

				bSelectField = false;

				// A "<SELECT" that comes before the next input-like tag is taken instead and marks
				// this field as a select.
				if ( nPos != -1  &&  nPos2 != -1 )
				{
					if ( nPos2 < nPos )
					{
						nPos = nPos2;
						bSelectField = true;
					}
				}
				else if ( nPos2 != -1 )
				{
					nPos = nPos2;
					bSelectField = true;
				}

				//Cut off HTML doc at the <INPUT or <SELECT
				sHTML = sHTML.substring(nPos+6);

				// Get just up to the ">" (i.e., this specific Input field)
				sCopy = sHTML;
				nPos = sCopy.indexOf(">");
				// With no '>' after the cut, the whole rest of the form body serves as the
				// attribute text.
				if ( nPos != -1 )
				{
					sCopy = sCopy.substring(0,nPos);
				}

				// Get the Name of this field
				sName = sCopy;

				// Blanking the slot first means a field without NAME, TYPE or VALUE holds empty
				// strings rather than null, which the equals calls in the query loop need.
				sFieldName[nTotalForms][nFields[nTotalForms]] = "";
				sFieldValue[nTotalForms][nFields[nTotalForms]] = "";
				sFieldType[nTotalForms][nFields[nTotalForms]] = "";

				nPos = FindNoCase( sName, "NAME=" );
				if ( nPos != -1 )
				{
					sName = Parameter( sName.substring(nPos+5) );
					sName = RemoveQuotes(sName);

					// A name already seen in this form, such as a second radio button of a group,
					// is neither stored nor given a slot, so the first one's VALUE is kept.
					for ( i = 0; i < nFields[nTotalForms]; i++)
					{
						if ( sName.equals( sFieldName[nTotalForms][i] ) )
						{
							bDuplicateField = true;
							break;
						}
					}

					if ( ! bDuplicateField )
					{
						sFieldName[nTotalForms][nFields[nTotalForms]] = sName;
					}
				}

				if ( ! bDuplicateField )
				{
					// A select gets type "SELECT" and no value from the HTML, so its value comes
					// only from the variable lookup when the query is built.
					if ( bSelectField )
					{
						sFieldType[nTotalForms][nFields[nTotalForms]] = "SELECT";
					}
					else
					{
						// Get the type
						sType = sCopy;
						nPos = FindNoCase( sType, "TYPE=" );
						if ( nPos != -1 )
						{
							sType = Parameter( sType.substring(nPos+5) );
							sFieldType[nTotalForms][nFields[nTotalForms]] = sType;
						}

						// Get the Value of this field
						sValue = sCopy;
						nPos = FindNoCase( sValue, "VALUE=" );
						if ( nPos != -1 )
						{
							// Parameter drops a surrounding quote pair, and RemoveQuotes then
							// trims and strips any pair left around the whole value.
							sValue = Parameter( sValue.substring(nPos+6) );
							sValue = RemoveQuotes(sValue);
							sFieldValue[nTotalForms][nFields[nTotalForms]] = sValue;
						}
					}

					// A field without NAME still takes a slot with an empty name and is left out
					// when the query is built.
					nFields[nTotalForms]++;
				}

				// At 100 slots both positions go to -1, which ends this form's field loop, and any
				// further fields are ignored.
				if ( nFields[nTotalForms] >= FORM_MAX_FIELDS )
				{
					nPos = -1;
					nPos2 = -1;
				}
				else
				{
					// Repeat the loop, looking for another input or textarea
					nPos = FindNoCase( sHTML, "<INPUT" );
					nPosB = FindNoCase( sHTML, "<TEXTAREA" );
					if ( nPosB != -1  &&  ( nPos == -1  ||  nPosB < nPos ) )
					{
						nPos = nPosB;
					}

					nPos2 = FindNoCase( sHTML, "<SELECT" );
				}
			}

			nTotalForms++;

			// After the tenth form the outer loop ends even if more forms follow.
			if ( nTotalForms >= FORM_MAX_FORMS )
			{
				nPos = -1;
			}
			else
			{
				// Now loop through each FORM
				sHTML = sRestOfHTML;
				nPos = FindNoCase( sHTML, "<FORM" );
			}
		}

		// No "<FORM" was found: returns false with both outputs left empty.
		if ( nTotalForms == 0 )
		{
			return false;
		}

		String		sData = "";

		String  		sURL = sBaseURL;

		if ( !sSubmitURL[nCurrentForm].equals("")  &&
				!sURL.equals("")  &&
				!sSubmitURL[nCurrentForm].startsWith("/")  &&
				! sBaseURL.endsWith("/") )
		{
			sURL = new StringBuffer().append(sURL).append("/").toString();
		}

		sURL = new StringBuffer().append(sURL).append(sSubmitURL[nCurrentForm]).toString();

		fields = 0;
		// nCurrentForm stays 0, so only the first form in the HTML feeds the query even though
		// later ones are parsed.
		for ( f = 0; f < nFields[nCurrentForm]; f++)
		{
			// The "SUBMIT" test ignores case because the type is stored as written, unlike
			// the method.
			if ( ! sFieldName[nCurrentForm][f].equals("")  &&
					! sFieldType[nCurrentForm][f].equalsIgnoreCase("SUBMIT") )
			{
				if ( fields > 0 )
				{
					sData = new StringBuffer().append(sData).append("&").toString();
				}

				String		sParamValue;

				// A variable of the same name in pParent's vars overrides the HTML VALUE, and an
				// empty variable falls back to it, so VALUE="10" with no variable sends "10".
				// pParent must not be null once any field qualifies.
				sParamValue = nql.vars.getVar( sFieldName[nCurrentForm][f] );

				if ( sParamValue.equals("") )
				{
					sParamValue = sFieldValue[nCurrentForm][f];
				}

				// Pairs are joined as name=value separated by '&', each side URL-encoded, so a
				// space, '&' or '=' in a value stays inside it.
				sData = new StringBuffer().append(sData).
					append(URLEncode(sFieldName[nCurrentForm][f])).append("=").
					append(URLEncode(sParamValue)).toString();

				fields++;
			}
		}

		// Strips one pair of quotes that wraps the whole URL.
		sQueryURL = RemoveQuotes(sURL);
		sQueryData = sData;

		return true;
	}

	/**
	 * Case-insensitive indexOf that upper-cases both strings and returns the match index in the
	 * upper-cased text, or -1; callers use that index on the original text.
	 */
	private static int FindNoCase( String String1, String Substring )
		{
		String 		sString;
		String 		sSubstring;

		sString = String1;
		sSubstring = Substring;

		sString = sString.toUpperCase();
		sSubstring = sSubstring.toUpperCase();

		return sString.indexOf(sSubstring);
	}

	/**
	 * Extracts an attribute value from text that starts right after "NAME=" or a similar key. A
	 * quoted value runs to its matching quote, with the quotes removed; otherwise the value ends
	 * at the first space or '>'. For example "'a b' x" gives "a b" and "btn>" gives "btn". The
	 * text must not be empty, since its first character is read with substring(0,1), and an
	 * unclosed quote keeps the rest of the text.
	 */
	private static String Parameter( String sHTML )
	{
		String		sTemp;
		int 		nPos;

		sTemp = sHTML;

		if ( sTemp.substring(0,1).equals("\"") )
		{
			sTemp = sTemp.substring(1);
			nPos = sTemp.indexOf("\"");
			if ( nPos != -1 )
			{
				sTemp = sTemp.substring(0,nPos);
			}
		}
		else if ( sTemp.substring(0,1).equals( "'" ) )
		{
			sTemp = sTemp.substring(1);
			nPos = sTemp.indexOf( "'" );
			if ( nPos != -1 )
			{
				sTemp = sTemp.substring(0,nPos);
			}
		}
		else
		{
			nPos = sTemp.indexOf(" ");
			if ( nPos != -1 )
			{
				sTemp = sTemp.substring(0,nPos);
			}

			nPos = sTemp.indexOf(">");
			if ( nPos != -1 )
			{
				sTemp = sTemp.substring(0,nPos);
			}
		}

		return sTemp;
	}

	/**
	 * Trims, then drops one surrounding pair of matching quotes, so "  'abc' " gives "abc";
	 * mismatched quotes such as 'abc" are left unchanged, and inner quotes are kept.
	 */
	private static String RemoveQuotes( String sString )
	{
		String 		sThisString = "";

		sString = sString.trim();

		if ( ( sString.startsWith("'") &&
				sString.endsWith("'") )  ||
				( sString.startsWith("\"") &&
						sString.endsWith("\"") ) )
		{
			sThisString = sString.substring(1,sString.length()-1);
		}
		else
		{
			sThisString = sString;
		}

		return sThisString;
	}

}
