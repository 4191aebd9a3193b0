package AlsaTor;

import java.io.File;
import java.io.FilenameFilter;

// ---------------------------------------------------------------------------------
// Class for filtering filenames
// ---------------------------------------------------------------------------------
// Recognised wildcard types are:
// "*.*"             Type=1 Match any file with any extension, exclude directories
// "*.ext"           Type=2 Match any file with the specified extension
// "base.*"          Type=3 Match any file with the specified base name
// other             Type=4 Regular pattern match
// ---------------------------------------------------------------------------------

public class NQLFileNameFilter implements FilenameFilter {

	private String sExtension = "";
	private String sBase = "";
	private int nType = 0;
	private int nPos = 0;
	
	/**
	 * Examples: "*.txt" gives type 2, and "readme.*" gives type 3. "data", with no dot or
	 * wildcard, also gives type 3, a plain prefix match. "a?c.t*" gives type 4.
	 */
	public NQLFileNameFilter(String sToFilter) {
		// Establish filter type
		if ( sToFilter.equals( "*.*" )) nType=1;
		else {
			if (sToFilter.indexOf('.') >= 0) {
				nPos = sToFilter.indexOf('.');
				sBase = sToFilter.substring(0, nPos);
				sExtension = sToFilter.substring(nPos);
				if( sBase.equals("*")) {
					if(!sExtension.equals("")) {
						if(sExtension.indexOf('*') < 0 && sExtension.indexOf('?') < 0) nType = 2;
						else {
							sBase = sToFilter;
							nType = 4;
						}
					}
					else nType=0; // No extension
				}
				else if(sExtension.equals(".*")) {
					if(!sBase.equals("")) {
						if(sBase.indexOf('*') < 0 && sBase.indexOf('?') < 0) nType = 3;
						else {
							sBase = sToFilter;
							nType = 4;
						}
					}
					else nType=0;
				}
				else {
					sBase = sToFilter;
					nType = 4;
				}
			}
			else {
				sBase = sToFilter;
				if(sBase.indexOf('*') < 0 && sBase.indexOf('?') < 0) nType = 3;
				else nType = 4;
			}
		}
	}
	
	public boolean accept(File dir, String name) {
		// Lowercasing both sides on every call makes all matching case-insensitive.
		sExtension = sExtension.toLowerCase();
		sBase = sBase.toLowerCase();
		String sTemp = name.toLowerCase();
		
		if (sTemp.length() == 0) return false;

		if ( nType == 1 ) {
			try {
				// Type 1 rejects directories, and also rejects a name whose type cannot be
				// determined.
				if (new NQLStdFile(dir, name).isDirectory()) return false;
				else return true;
			}
			catch ( Exception e ) {
				return false;
			}
		}
		else if ( nType == 2 ) return sTemp.endsWith(sExtension);
		else if ( nType == 3 ) return sTemp.startsWith(nPos > 0 ? sBase + "." : sBase);
		else if ( nType == 4 ) return matchWildcard(sBase, sTemp);
		else return false; // No usable filter
	}
	
	/**
	 * Pattern and name are each split at their first dot, so a name without a dot never matches a
	 * type 4 pattern.
	 */
	private boolean matchWildcard(String sPattern, String sFilename) {
		boolean bRetCode;
		int nPos1 = sPattern.indexOf(".");
		int nPos2 = sFilename.indexOf(".");
		if(nPos1<0) return false; // Invalid pattern
		else if(nPos2<0) return false; // Invalid filename
		else {
			// Split filenames and patterns into their basename and extension parts
			String sLeftPattern  = sPattern.substring(0,nPos1);
			String sRightPattern = sPattern.substring(nPos1+1);
			String sLeftFilename  = sFilename.substring(0,nPos2);
			String sRightFilename = sFilename.substring(nPos2+1);
			bRetCode = matchWildcardSubpattern(sLeftPattern,sLeftFilename);
			if(bRetCode) bRetCode = matchWildcardSubpattern(sRightPattern,sRightFilename);
			if(bRetCode) {
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	private boolean matchWildcardSubpattern(String sPattern, String sFilename) {
		boolean bPrefixWild = false;
		boolean bSuffixWild = false;
		int nPos;
		int nCol;
		int nFilenameLen;
		int nPatternLen;
		int nP;
		int nF;
		char cP;
		char cF;
		
		if ( sPattern.equals("*") ) return true;	// = match all files
		if ( sPattern.length() == 0 ) return sFilename.length() == 0;
		
		int nc=sPattern.length();
		
		// Regularised pattern by removing trailing/leading stars
		if( sPattern.substring(0,1).equals("*") ) {
			bPrefixWild = true;
			sPattern = sPattern.substring(1);
		}
		nc = sPattern.length();
		if (sPattern.substring(nc - 1,nc).equals("*") ) {
			bSuffixWild = true;
			sPattern = sPattern.substring(0,nc - 1);
		}
		// A leading star anchors the pattern at the end of the name. For example, "*og" compares
		// the last two characters of "blog".
		if (bPrefixWild && !bSuffixWild) {
			// Trailing characters must match pattern to that point
			nPatternLen  = sPattern.length();
			nFilenameLen = sFilename.length();
			if (nPatternLen>nFilenameLen) return false;	// Filename must be at least as long as pattern
			
			nF=nFilenameLen-1;
			nF = nF-(nPatternLen-1);
			nCol=0;
			
			for (nPos = nF; nPos <= nF + nPatternLen - 1; nPos++) {
				cF=sFilename.charAt(nPos);
				cP=sPattern.charAt(nCol++);
				
				if ( cP=='?' || cP==cF ) {
					// Fine
				}
				else return false;
			}
			return true;	// Successfully matched
		}
		else if (bSuffixWild && !bPrefixWild) {
			// Initial characters must match pattern up to stopping point
			nPatternLen  = sPattern.length();
			nFilenameLen = sFilename.length();
			if (nPatternLen>nFilenameLen) return false;	// Filename must be at least as long as pattern
			
			nF=0;
			
			for (nP = 0; nP <= nPatternLen - 1; nP++) {
				cF=sFilename.charAt(nF++);
				cP=sPattern.charAt(nP);
				
				if ( cP=='?' || cP==cF ) {
					// Fine
				}
				else return false;
			}
			return true;	// Successfully matched
		}
		else if (bSuffixWild) {
			// Pattern may occur anywhere within the filename
			nPatternLen  = sPattern.length();
			nFilenameLen = sFilename.length();
			if (nPatternLen>nFilenameLen) return false;	// Filename must be at least as long as pattern
			
			nF=0;
			for (nPos = nF; nPos <= nF + nFilenameLen - 1; nPos++) {
				// Assume a successful match
				boolean bCompareFailed = false;
				nP=0;
				for (nCol = 0; nCol <= nPatternLen - 1; nCol++) {
					if(nPos+nCol>=nFilenameLen) {
						// run out of filename, cannot match
						nPos = nF + nFilenameLen;
						nCol = nPatternLen;
						bCompareFailed=true;
					}
					else {
						cF=sFilename.charAt(nPos+nCol);
						cP=sPattern.charAt(nP++);
						
						if (cP=='?' || cP==cF ) {
							// Fine
						}
						else {
							// Failed to complete the match
							bCompareFailed = true;
							nCol = nPatternLen;
						}
					}
				}
				if (!(bCompareFailed)) {
					return true;	// Successfully matched
				}
			}
		}
		// Without stars, the name must have the same length and match character by character, with
		// '?' matching any one character. After a failed anywhere-search this comparison also
		// fails, so this returns false.
		nPatternLen  = sPattern.length();
		nFilenameLen = sFilename.length();
		if (nPatternLen != nFilenameLen) return false;
		nP=0;
		nF=0;
		for (nPos = 0; nPos<nPatternLen; nPos++) {
			cF=sFilename.charAt(nF++);
			cP=sPattern.charAt(nP++);
			
			if ( cP=='?' || cP==cF ) {
				// Fine
			}
			else return false;
		}
		return true;
	}

}
