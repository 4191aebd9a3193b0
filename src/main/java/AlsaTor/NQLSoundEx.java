package AlsaTor;

public class NQLSoundEx {
	public NQL pNQL;

	public NQLSoundEx( NQL pNQL ) {
		this.pNQL = pNQL;
	}

	/**
	 * With nItems 2 the argument is scored. Otherwise the top of the stack is popped and replaced
	 * by its code.
	 */
	public void soundex() {
		String sValue;

		pNQL.reduceExpressions();

		if ( pNQL.nItems == 2 ) { 
			sValue = SoundExScore( pNQL.argumentValue( 1 ) );
			pNQL.stack.pushString( sValue );
		}
		else {
			sValue = pNQL.stack.popString();	
			sValue = SoundExScore( sValue );
			pNQL.stack.pushString( sValue );
		}
	}

	/**
	  * Compares two strings using the soundex compare algorithm
	  */
	public void soundslike() {
		pNQL.reduceExpressions();

		if (  (SoundExScore(pNQL.argumentValue( 1 ))).equalsIgnoreCase
			 (SoundExScore( pNQL.argumentValue( 2 ) ) )  ) 
		{
			// The result is carried only by bFailed; false means the two codes are equal.
			pNQL.bFailed = false;
		} else {
			pNQL.bFailed = true;
		}

	}

	/** 
	   Calculate the SoundEx code for a string.
	  			The code is the first letter of the word followed by up to four
	  			digits, one per letter group (each group is counted only once);
	  			scanning stops at the first whitespace character. The result is
	  			padded with '0' to a length of five ("X0000" for an empty word).
	 */
	String SoundExScore( String sWord ) {
		String sSoundEx = "X";
		boolean b1 = false, b2 = false, b3 = false,b4 = false,
		b5 = false,b6 = false;
		int nPos, nLen;
		int nDigits;
		char c;

		sWord = sWord.toUpperCase(); // Compare all the same size letters
		nLen = sWord.length();	
		nDigits = 0;

		if( nLen > 0 )  {
			// The first character is kept as it is and gets no digit, so a later letter of the
			// same group still counts.
			sSoundEx = sWord.substring(0, 1);  // First letter
			if( nLen > 1 )  {
				for( nPos = 1; nPos < nLen; nPos++ ) {
					c = sWord.charAt(nPos);
					switch( c ) {
					case 'B':
					case 'F':
					case 'P':
					case 'V':
						// Each group adds its digit once per word, however far apart its letters
						// are. For example, "ROBERT" gives R, B→1, R→6, T→3, then one pad:
						// "R1630".
						if(!b1) {
							sSoundEx += "1";
							nDigits++;
							b1  = true;
						}
						break;
					case 'C':
					case 'G':
					case 'J':
					case 'K':
					case 'Q':
					case 'S':
					case 'X':
					case 'Z':
						if(!b2) {
							sSoundEx += "2";
							nDigits++;
							b2 = true;
						}
						break;
					case 'D':
					case 'T':
						if(!b3) {
							sSoundEx += "3";
							nDigits++;
							b3 = true;
						}
						break;
					case 'L':
						if(!b4){
							sSoundEx += "4";
							nDigits++;
							b4 = true;
						}
						break;
					case 'M':
					case 'N':
						if(!b5){
							sSoundEx += "5";
							nDigits++;
							b5 = true;
						}
						break;
					case 'R':
						if(!b6){
							sSoundEx += "6";
							nDigits++;
							b6 = true;
						}
						break;
					default: {
						// Vowels, H, W, Y and other characters are skipped without ending the
						// scan.
						if( c == ' ' || c == '\t' || c == '\r' || c == '\n')
							nPos = nLen;
						break;
					}
					}

					// Four digits plus the first letter makes the full length of five.
					if( nDigits == 4 )    // Only return 4 digits total
						nPos = nLen;
				}
			}
		}
		// Pad out if we didn't have four digits
		for( nLen = sSoundEx.length(), nPos = nLen; nPos < 5; nPos++ )
			sSoundEx += "0";

		return sSoundEx;
	}

}
