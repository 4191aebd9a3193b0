/*
 * Keeps up to ten named dictionaries in memory and scores text taken from the NQL stack against
 * them. Each dictionary is held as the full text of a file whose lines read "weight,term".
 * openDictionary loads a file into the next free slot and makes it current. matchDictionary and
 * matchAllDictionaries score text through DictionaryScore, push a result string onto the stack and
 * set pNQL.bFailed, while closeDictionary removes a slot and shifts later ones down. All methods
 * share nDicts and nCurrDict, and IndexDictionary moves nCurrDict on every successful lookup, so a
 * search also changes which dictionary is current.
 */
package AlsaTor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class NQLDict {

// Class instance variables
public NQL pNQL;                          // Pointer back to calling NQL object
public final int MAX_DICTS = 10;          // Max dictionaries that can be loaded

private int nDicts;                       // Count of loaded dictionaries
private String sDictID[] = new String[MAX_DICTS];    // Array to hold Dictionary IDs
private String sDictData[] = new String[MAX_DICTS];  // Array to hold dictionary data
/**
 * Index into the two arrays of the current dictionary, or -1 when none is current; only slots
 * below nDicts hold live entries.
 */
private int nCurrDict;                    // Points at current dictionary

public NQLDict(NQL pNQL)
{
	this.pNQL = pNQL;
	nDicts = 0;
	for(int d=0; d<MAX_DICTS; d++)
	{
		sDictID[d] = "";
		sDictData[d] = "";
	}
	nCurrDict = -1;
}

// --------------------------------------------------------------------------
// Method to load a dictionary file under an ID
// OPENDICTIONARY [ name ] filenname
void openDictionary()
{

	String sFilespec = "";
	String sID = "";

	// Captured before reduceExpressions runs; the three-item form uses this captured text as the
	// dictionary ID.
	String sItem1 = pNQL.sItem[1];
	pNQL.reduceExpressions();

	if (pNQL.nItems>3)
	{
		pNQL.reportError("Syntax error - too many arguments.");
		return;
	}

	if(nDicts>=MAX_DICTS)
	{
		pNQL.reportError("Cannot open dictionary file - maximum number of dictionaries are open.");
		return;
	}
	
	// Derive default ID, if none supplied
	int i;
	// One item takes the file name from the stack, two take it from the argument, and three take
	// an explicit ID and a file argument. Without an ID, the first of "#1", "#2" and so on not
	// already loaded is used. That lookup also moves nCurrDict, which is overwritten once the slot
	// is claimed.
	switch (pNQL.nItems)
	{
	case 1:
		sFilespec = pNQL.stack.getString();

		i=1;
		sID = new StringBuffer().append("#").append(String.valueOf(i)).toString();
		
		while(IndexDictionary(sID))
		{
			i++;
			sID = new StringBuffer().append("#").append(String.valueOf(i)).toString();
		}
		break;
	case 2:
		sFilespec = pNQL.argumentValue(1);
		
		i=1;
		sID = new StringBuffer().append("#").append(String.valueOf(i)).toString();
		
		while(IndexDictionary(sID))
		{
			i++;
			sID = new StringBuffer().append("#").append(String.valueOf(i)).toString();
		}
		break;
	case 3:
		sID = sItem1;
		sFilespec = pNQL.argumentValue(2);
		break;
	}

	// Add default extension, if none supplied
	if (sFilespec.indexOf(".") == -1) sFilespec+=".dct";


	// The slot is claimed and made current before opening. The catch below undoes the claim and
	// restores the dictionary that was current before.
	int nDictIndex = nDicts;
	int nFormerDict = nCurrDict;

	sDictID[nDictIndex] = sID;
	sDictData[nDictIndex] = "";
	nCurrDict = nDictIndex;
	nDicts++;

	// Load content of file
	BufferedReader file;
	String sData;
	String sLine;
	try
	{
		file = new BufferedReader(new FileReader(new NQLStdFile(sFilespec).getFileObj()));
		sData = "";
		sLine = "";
	}

	catch (Exception e)
	{
		sDictID[nDictIndex] = "";
		nDicts--;

		if (nDicts==0) nCurrDict = -1;
		else nCurrDict = nFormerDict;

		pNQL.reportError(new StringBuffer().append("Unable to open dictionary file ").append(sFilespec).toString());
		pNQL.bFailed=true;
		return;
	}

	// readLine drops line endings; appending "\n" to every line, including the last, lets
	// DictionaryScore split on "\n" without losing the final line.
	try
	{
		while ((sLine = file.readLine()) != null) sData+=new StringBuffer().append(sLine).append("\n").toString();
		file.close();
	}

	catch (IOException e)
	{
		pNQL.reportError(new StringBuffer().append("Unable to read dictionary file ").append(sFilespec).toString());
		pNQL.bFailed=true;
		return;
	}

	sDictData[nDictIndex] = sData;
	pNQL.bFailed=false;
	return;
}

// --------------------------------------------------------------------------
// Method to rank text against NAMED or CURRENT dictionaries
// MATCHDICTIONARY [id1, id2,... ] text
// Sets the FAIL result if no score is obtained
void matchDictionary()
{
	String sWorkBuffer;
	String sValue;
	String sMsg;

	pNQL.removeListSeparators();

	// With two or more IDs, each is scored and the stack gets the 1-based position of the best ID
	// in the argument list, not its slot. Ties keep the earlier ID because only a strictly higher
	// score wins, and "0" is pushed when no score exceeds zero.
	if(pNQL.nItems>2)
	{
		sWorkBuffer = pNQL.stack.getString();
		int nHighScore = 0;
		int nHighDictNo = 0;

		for(int i=1;i<pNQL.nItems;i++)
		{
			// An unknown ID aborts the whole match without pushing a result.
			if(!IndexDictionary(pNQL.sItem[i]))
			{
				pNQL.reportError(new StringBuffer().append("Cannot MATCHDICTIONARY - dictionary ").append(pNQL.sItem[i]).append(" not open.").toString());
				pNQL.bFailed=true;
				return;
			}
			else
			{
				// IndexDictionary has just pointed nCurrDict at this ID, so the current slot is
				// the one to score.
				int nScore = DictionaryScore(sWorkBuffer,sDictData[nCurrDict]);
				sMsg = new StringBuffer().append("Dictionary ").append(String.valueOf(i)).append(" (").append(pNQL.sItem[i]).append(") scored ").append(String.valueOf(nScore)).toString();
				pNQL.addToExecutionLog(sMsg);
				if(nScore>nHighScore)
				{
					nHighScore = nScore;
					nHighDictNo = i;
				}
			}
		}

		sValue = String.valueOf(nHighDictNo);
		pNQL.stack.pushString(sValue);
		if(nHighDictNo>0)
		{
			// Each lookup in the loop moved nCurrDict, so the winner is looked up again to make it
			// current.
			IndexDictionary(pNQL.sItem[nHighDictNo]);
			pNQL.bFailed=false;
		}
		else
		{
			nCurrDict=-1;
			pNQL.bFailed=true;
		}
	}
	else if ((pNQL.nItems==2) && !IndexDictionary(pNQL.sItem[1]))
	{
		pNQL.reportError(new StringBuffer().append("Cannot MATCHDICTIONARY - dictionary ").append(pNQL.sItem[1]).append(" not open.").toString());
		pNQL.bFailed=true;
		return;
	}
	else if(nCurrDict<0)
	{
		pNQL.reportError("Cannot MATCHDICTIONARY - no current dictionary ");
		pNQL.bFailed=true;
		return;
	}
	else
	{
		// Reached with a single found ID, which the test above made current, or with no ID, which
		// scores the current dictionary. Here the score itself is pushed, not a position.
		sWorkBuffer = pNQL.stack.getString();
		int nScore = DictionaryScore(sWorkBuffer,sDictData[nCurrDict]);
		sValue = String.valueOf(nScore);
		pNQL.stack.pushString(sValue);
		sMsg = new StringBuffer().append("Dictionary score ").append(sValue).toString();
		pNQL.addToExecutionLog(sMsg);
		if (nScore>0) pNQL.bFailed=false;
		else pNQL.bFailed=true;
		return;
	}
}

// --------------------------------------------------------------------------
// Method to rank text against ALL open dictionaries
void matchAllDictionaries()
{
	String sWorkBuffer = pNQL.stack.getString();
	String sValue;
	String sMsg;
	int nHighScore = 0;
	int nHighDictNo = 0;

	// Slot d is reported as d+1 so that "0" can mean no dictionary scored above zero; the winner
	// becomes current, replacing the moves the scan made to nCurrDict.
	for(int d=0;d<nDicts; d++)
	{
		// Ignore faulty dictionaries
		if(IndexDictionary(sDictID[d]))
		{
			int nScore = DictionaryScore(sWorkBuffer,sDictData[nCurrDict]);
			sMsg = new StringBuffer().append("Dictionary ").append(String.valueOf(d+1)).append(" (").append(sDictID[d]).append(") scored ").append(String.valueOf(nScore)).toString();
			pNQL.addToExecutionLog(sMsg);
			if(nScore>nHighScore)
			{
				nHighScore = nScore;
				nHighDictNo = d+1;
			}
		}
	}

	sValue = String.valueOf(nHighDictNo);
	pNQL.stack.pushString(sValue);
	if(nHighDictNo>0)
	{
		nCurrDict=nHighDictNo-1;
		pNQL.bFailed=false;
	}
	else
	{
		nCurrDict=-1;
		pNQL.bFailed=true;
	}
	return;
}

// --------------------------------------------------------------------------
// Method to close a dictionary
// CLOSEDICTIONARY [ name ]
void closeDictionary()
{
	String sFormerDictID = "";
	// Recorded first so that, when another dictionary is closed by name, the one current before
	// can be made current again afterwards.
	if(nCurrDict>=0) sFormerDictID = sDictID[nCurrDict];
	
	if(pNQL.nItems>2)
	{
		pNQL.reportError("Syntax error - spurious argument.");
		return;
	}

	if(pNQL.nItems>1)
	{
		if(!IndexDictionary(pNQL.sItem[1]))
		{
			pNQL.reportError(new StringBuffer().append("Unable to close dictionary - dictionary ID ").append(pNQL.sItem[1]).append(" not found.").toString());
			return;
		}
	}

	if(nCurrDict==-1)
	{
		pNQL.bFailed=true;
		return;
	}

	// Deallocate dictionary array slot
	sDictID[nCurrDict]="";

	// Condense dictionary list
	if(nCurrDict!=nDicts-1)
	{
		// Shifting later slots down keeps live entries packed in 0..nDicts-1, which every loop
		// here relies on. Example: A, B, C with B closed becomes A, C.
		for(int d=nCurrDict;d<nDicts-1; d++)
		{
			sDictID[d] = sDictID[d+1];
			sDictData[d] = sDictData[d+1];
		}
		nDicts--;
	}
	else
	{
		nDicts--;
	}


	// If the former current dictionary was the one closed, it is no longer found and the last
	// remaining slot becomes current. Example: A, B, C with B current; closing B leaves A, C with
	// C current, while closing A by name leaves B, C with B current again.
	if(!IndexDictionary(sFormerDictID))
	{
		if(nDicts==0) nCurrDict=-1;
		else nCurrDict = nDicts-1;
	}

	pNQL.bFailed=false;
	return;
}

// --------------------------------------------------------------------------
// Method to index a dictionary.  Sets the CurrDict pointer.
boolean IndexDictionary(String sID)
{
	// IDs compare without regard to case and the first match wins; nCurrDict changes only on a
	// hit.
	for(int d=0; d<nDicts; d++)
	{
		if(sDictID[d].equalsIgnoreCase(sID))
		{
			nCurrDict=d;
			return true;
		}
	}
	return false;
}

// --------------------------------------------------------------------------
// Method to score a text block against a loaded dictionary.
int DictionaryScore(String sText, String sDict)
{
	int nScore = 0;
	int nDictWeight = 0;

	if (sText=="" || sDict=="") return(nScore);

	String sDictLine;
	String sDictScrap = sDict;
	int nPosDict;

	// Only text ending in "\n" forms a line; anything after the last newline is ignored.
	nPosDict = sDictScrap.indexOf("\n");

	// Extract dictionary lines and process
	while(nPosDict!=-1)
	{
		sDictLine = sDictScrap.substring(0,nPosDict);
		sDictScrap = sDictScrap.substring(nPosDict+1,sDictScrap.length());

		nPosDict = sDictLine.indexOf(",");
		if(nPosDict!=-1)
		{
			String sDictTerm = sDictLine.substring(nPosDict+1,sDictLine.length());
			sDictTerm = sDictTerm.trim();
			try
			{
				// The weight is the text before the first comma, parsed without trimming, so a
				// space before the comma fails. The term after it may itself contain commas, and a
				// negative weight lowers the score.
				nDictWeight = Integer.valueOf(sDictLine.substring(0,nPosDict));
			}
			catch (NumberFormatException e)
			{
				pNQL.reportError(new StringBuffer().append("Bad weight in dictionary term ").append(sDictTerm).toString());
				// nPosDict was reused for the comma position and continue skips the reset at the
				// loop end, so the next newline is found here.
				nPosDict=sDictScrap.indexOf("\n");
				continue;
			}

			// A bare "*" or "**" leaves no term and is skipped by the length test below.
			if(sDictTerm.equals("*") || sDictTerm.equals("**")) sDictTerm="";

			int nLenDictTerm = sDictTerm.length();

			// Test for options
			boolean bMatchCase = false;			// Match case, with or without leading or trailing spaces
			boolean bPrefixWhiteSpace = true;	// Imply leading white space
			boolean bSuffixWhiteSpace = true;	// Imply trailing white space

			// Options apply in this order, each only while the term is longer than one character.
			// A leading '=' makes the match case-sensitive, then a leading '*' drops the word
			// boundary before and a trailing '*' drops the one after. Example: "=*Net*" becomes
			// "Net", matched case-sensitively even inside words.
			if(nLenDictTerm>1 && sDictTerm.charAt(0)=='=') { bMatchCase = true; sDictTerm = sDictTerm.substring(1,nLenDictTerm--); }
			if(nLenDictTerm>1 && sDictTerm.charAt(0)=='*') { bPrefixWhiteSpace = false; sDictTerm = sDictTerm.substring(1,nLenDictTerm--); }
			if(nLenDictTerm>1 && sDictTerm.charAt(nLenDictTerm-1)=='*') { bSuffixWhiteSpace = false; sDictTerm = sDictTerm.substring(0,--nLenDictTerm); }

			if(nLenDictTerm>0)
			{
				String sTextScrap = sText;
				if(!bMatchCase)
				{
					// Convert to lowercase, if not case-sensitive
					sDictTerm = sDictTerm.toLowerCase();
					sTextScrap = sTextScrap.toLowerCase();
				}
				
				// Each occurrence adds the weight once when its required boundaries hold; the
				// search resumes after the match, so overlaps are not counted.
				int nPosText = sTextScrap.indexOf(sDictTerm);
				char cCharBefore=' ', cCharAfter=' ';
				
				while(nPosText!=-1)
				{
					if(bPrefixWhiteSpace)
					{
						if(nPosText==0) cCharBefore=' ';
						else cCharBefore = sTextScrap.charAt(nPosText-1);
					}
					
					if(bSuffixWhiteSpace)
					{
						if(nPosText+nLenDictTerm<sTextScrap.length()) cCharAfter = sTextScrap.charAt(nPosText+nLenDictTerm);
						else cCharAfter = ' ';
					}
					
					boolean bFound = true;						// hypothesize
					// A boundary fails only on an ASCII letter or digit, and the ends of the text
					// count as spaces. Example: "3,cat" against "cat catalog cat." counts the
					// first and last occurrences but not "catalog", scoring 6.
					if(bPrefixWhiteSpace && ((cCharBefore >= 'A' && cCharBefore <= 'Z') || (cCharBefore >= 'a' && cCharBefore <= 'z') || (cCharBefore >= '0' && cCharBefore <= '9'))) bFound=false;
					if(bSuffixWhiteSpace && ((cCharAfter >= 'A' && cCharAfter <= 'Z') || (cCharAfter >= 'a' && cCharAfter <= 'z') || (cCharAfter >= '0' && cCharAfter <= '9'))) bFound=false;
					if(bFound) nScore+=nDictWeight;

					nPosText=sTextScrap.indexOf(sDictTerm,nPosText+nLenDictTerm);
				}
			}
		}
		else
		{
			// Report a missing comma, where not an empty line
			if(sDictLine.length()>1) pNQL.reportError(new StringBuffer().append("Missing comma in dictionary: ").append(sDictLine).toString());
		}
		nPosDict = sDictScrap.indexOf("\n");
	}
	return (nScore);
}

}
