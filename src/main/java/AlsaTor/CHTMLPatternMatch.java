/*
 * Matches a template against HTML text and pulls variable values out of it. A pattern mixes
 * literal text with '[...]' optional sections, '{name}' or '{name=type}' variables and '*'
 * wildcards. ValidPattern checks and rewrites the pattern, normalizes both it and sHTML, and has
 * MapPattern split it into sections and items held in parallel arrays. Match then tries every
 * start position in sHTML, running SectionMatch on each section in order, with CompareText and
 * LocateText advancing the shared cursor nLoc. On success it type-checks variables with
 * MatchDataType, stores them through pNQL.vars, can append tagged output to pNQL.sOutput, and
 * clips sHTML after the match.
 */
package AlsaTor;

/**
 * A pattern match class implementation
 */

class CHTMLPatternMatch
{
   public static final int ITEM_TYPE_TEXT		= 0;
   public static final int ITEM_TYPE_VAR		= 1;
   /**
    * Capacity of the section and item arrays; MapPattern fails once a pattern needs a hundredth
    * section or a hundredth item in one section, so at most 99 of each are used.
    */
   public static final int MPH_MAX_SECTIONS   = 100;
   public static final int MPH_MAX_ITEMS 		= 100;

   /**
    * Codes picked by MatchDataType from the type name after '=' in a variable; any name other than
    * the five keywords is CUSTOM and is read as '|'-separated wildcard alternatives.
    */
   public static final int MATCHTYPE_CUSTOM = 0;
   public static final int MATCHTYPE_AMOUNT = 1;
   public static final int MATCHTYPE_INT = 2;
   public static final int MATCHTYPE_COLOR = 3;
   public static final int MATCHTYPE_HEX = 4;
   public static final int MATCHTYPE_TEXT = 5;

   // public variables

	public       String      sHTML;              // HTML for matching
	public 		 String 	   sPattern;   	  	 // pattern for matching
   /**
    * Read and advanced by SectionMatch, CompareText and LocateText; after a successful Match it is
    * the end of the matched text.
    */
   public       int         nLoc;               // cursor location
   public       String      sData;              // input/output data returned by matching
	public		 boolean	   bIgnoreCase;		 // ignore case flag
   public       boolean     bNormalize;			 // normalize whitespace
	public		 boolean	   bIgnoreWhiteSpace;  // ignore whitespace flag
   /**
    * In partial mode a failed later section can still give a match when the first item of section
    * 0 matched, and MapPattern turns the overspan test off.
    */
   public       boolean     bPartial;           // partial mode
   public       boolean     bAutoOutput;        // automatically output variables
	public		 boolean	   bTagEquivalence;	 // tag equivalence flag
   public       char        cMatchBegOpt;       // begin optional section character
   public       char        cMatchEndOpt;       // end optional section character
   public       char        cMatchBegVar;       // begin variable character
   public       char        cMatchEndVar;       // end variable character
   public       char        cMatchWild;         // wildcard character
   /**
    * Set by Match to nLoc, measured in sHTML as it was before the matched part was clipped off.
    */
   public       int         nUpdatePosition;    // update start position after
                                                // match to this relative location
   public String   pPattern;
   public boolean				     bLog;				 // log match process
   public String				     sLog;				 // log text


   /**
    * True once ValidPattern has rewritten sPattern and transformed sHTML; while true those steps
    * are skipped and only MapPattern runs again.
    */
   public boolean    	bValidPattern;      //valid pattern
   // private pointer References

	private NQL 			 pNQL;				   // main class


   // private variables

   private int         nHTMLLen;

   private int         nSections;                               // number of sections defined for matching
   private String      sSectionPattern [] = new String[MPH_MAX_SECTIONS];
   /**
    * Depth of '[' nesting around each section; 0 means the section is required.
    */
   private int         nSectionOptional[] = new int[MPH_MAX_SECTIONS];
   private boolean     bSectionFound   [] = new boolean[MPH_MAX_SECTIONS];
   /**
    * Where in sHTML each section's first item started on the current attempt, or -1 after mapping;
    * Match rewinds nLoc to it when an enclosing optional section fails.
    */
   private int         nSectionOffset  [] = new int[MPH_MAX_SECTIONS];

   /**
    * Items per section, indexed in parallel by the item arrays below.
    */
   private int         nItems[]           = new int[MPH_MAX_SECTIONS];	// number of normal items in a section
   private String      sItemText[][]      = new String[MPH_MAX_SECTIONS][MPH_MAX_ITEMS];
   /**
    * ITEM_TYPE_TEXT for literal text, ITEM_TYPE_VAR for a variable whose text is its name.
    */
   private int         nItemType[][]      = new int[MPH_MAX_SECTIONS][MPH_MAX_ITEMS];
   /**
    * Type name written after '=' in a variable, empty for untyped variables and for text.
    */
   private String      sItemType[][]      = new String[MPH_MAX_SECTIONS][MPH_MAX_ITEMS];
   /**
    * Start of each item in sHTML on the current attempt.
    */
   private int         nItemOffset[][]    = new int[MPH_MAX_SECTIONS][MPH_MAX_ITEMS];
   /**
    * Text items keep their length here; a variable gets its length in SectionMatch when it ends
    * the section, otherwise in Match from the next item's offset.
    */
   private int         nItemSize[][]      = new int[MPH_MAX_SECTIONS][MPH_MAX_ITEMS];
   private boolean     bItemMatched[][]   = new boolean[MPH_MAX_SECTIONS][MPH_MAX_ITEMS];


	/**
	 * When true, SectionMatch rejects a start position if the first required text appears again
	 * before the last required text in what follows.
	 */
	private boolean	   bOverspan;

   /**
    * First and most recent text items of required sections seen by MapPattern; the first is only
    * set while still empty. Both drive the overspan test.
    */
   private String     sFirstTextSection;
   private String     sLastTextSection;

   /**
    * Cleared by Match after each validation, so every Match call runs ValidPattern again.
    */
   private boolean    bValidated;         // pattern validated and mapped



   // constructor

   CHTMLPatternMatch( NQL vNQL )    // constructor
   {
		pNQL			  			 = vNQL;

		bIgnoreCase 			 = true;  // ignore case on matching
		bIgnoreWhiteSpace		 = true;  // ignore whitespace
		bNormalize				 = true;	// perform normalizing
		bPartial    			 = false;	// partial match mode
		bAutoOutput 			 = false; // automatically output locally variables
		bValidated  			 = false;	// pattern has been validated successfully
      bValidPattern       = false; // pattern has not been validated yet
      bLog                = false; // no logging
      sFirstTextSection       = "";
      sLastTextSection       = "";
		bOverspan               = true;
		bTagEquivalence         = true;
      // Default syntax: '[...]' optional section, '{...}' variable, '*' wildcard.
      cMatchBegOpt            = '[';
		cMatchEndOpt            = ']';
		cMatchBegVar            = '{';
		cMatchEndVar            = '}';
		cMatchWild              = '*';
	}

   // match pattern, return true on match
   // and false on no match or invalid pattern

   boolean Match()
   {
      int  nLen;
      int  nPos;
      int  ss, s;
      int  i;
		boolean bMatch;
		int  nOutputCount;
      String  sName;
      String  sValue;
      String   sLine;
      int      nVar;
      String   sType;
		String	 sMatchWild;

		// One-character string of the wildcard, compared with variable names so that '{*}'
		// placeholders are matched but never stored.
		sMatchWild = (new StringBuffer("")).append(cMatchWild).toString();

      if ( bLog )
         sLog = "Pattern Matching Log\n\n";


      // Each call validates because Match itself clears bValidated below; an invalid pattern fails
      // before sHTML is touched.
      if ( !(bValidated) )
      {
       	if (ValidPattern() == false)
         {
            if ( bLog )
               sLog = sLog + "Error: Invalid pattern\n";
            return false;
         }
      }

      bMatch       = false;

      // nHTMLLen is also used by SectionMatch to size a variable that ends a section.
      nHTMLLen     = sHTML.length();
      nLen         = nHTMLLen;

		sData	        = "";
		// Forces the next Match call to re-map the pattern, rebuilding the section and item arrays
		// from scratch.
		bValidated     = false;
		s 		         = 0;

      // Tries each start offset in turn and returns on the first that matches, so the earliest
      // match in sHTML wins.
      for (nPos = s; nPos < nLen; nPos++)
      {
         nLoc = nPos;

         // Found and matched flags are cleared for every start position; offsets and sizes are
         // simply overwritten.
         for (s = 0; s < nSections; s++)
         {
            bSectionFound[s] = false;

            for (i = 0; i < nItems[s]; i++)
               bItemMatched[s][i] = false;
         }

         for (s = 0; s < nSections; s++)
         {
         	// Reset per section, so after the loop bMatch reflects the last section handled: a
         	// failed required section leaves false and breaks out, an optional section leaves
         	// true.
         	bMatch = true;

            if ( nSectionOptional[s] == 0 ) // required
            {
               if ( SectionMatch(s) == false ) // check section match
               {
                  bMatch = false;

               	if ( bLog && s > 0 )
                  {
                     sLine = "Section " + s + "\treq\tNo Match\tnPos=" + nSectionOffset[s] + " nLoc=" + nLoc + "\n";
	                  sLog = sLog + sLine;
                  }

                  // Ends the section loop; a failed required section rejects this start position.
                  s = nSections; // no section match
               }
               else // section match
               {
                  bSectionFound[s] = true;

                  if ( bLog )
                  {
                     sLine = "Section " + s + "\treq\tMatch\tnPos=" + nSectionOffset[s] + " nLoc=" + nLoc + "\n";
                     sLog = sLog + sLine;
                  }
               }
            }
            else // optional section
            {
               // Deeper sections after or before this one are nested inside it and share its fate.
               int nOptLevel = nSectionOptional[s];

               if ( SectionMatch(s) )  // if matched then
               {
                  bSectionFound[s] = true;

                  if ( bLog )
                  {
                     sLine = "Section " + s + "\topt\tMatch\tnPos=" + nSectionOffset[s] + " nLoc=" + nLoc + "\n";
                     sLog = sLog + sLine;
                  }
               }
               else // section not found
               {
                  // SectionMatch has already restored nLoc (outside partial mode), so the next
                  // section starts where this one would have.
                  bSectionFound[s] = false;	 // reset flag

                  if ( bLog && s > 0 )
                  {
                     sLine = "Section " + s + "\topt\tNo Match\tnPos=" + nSectionOffset[s] + " nLoc=" + nLoc + "\n";
                     sLog = sLog + sLine;
                  }

                  // recall preceding sections nested deeper than this one

                  for (ss = s - 1; ss >= 0; ss--)
                  {
                     // Walking backwards, every directly preceding section nested deeper than the
                     // failed one is un-found, and nLoc rewinds to the start of the earliest one
                     // that was found. The walk stops at
                     // the first section that is not deeper. For "a[b[c]d]e", a failure of d
                     // recalls c but keeps b.
                     if ( nSectionOptional[ss] > nOptLevel )
                     {
                        if ( bLog && bSectionFound[ss] )
                        {
                           sLine = "Section " + ss + "\topt\tRecall\tnPos=" + nSectionOffset[ss] + "\n";
                           sLog = sLog + sLine;
                        }

                        if ( bSectionFound[ss] )
                           nLoc = nSectionOffset[ss];		  // set pos to offset value

                        bSectionFound[ss] = false;
                     }
                     else { ss = 0; }
                  }

                  // skip following sections nested deeper than this one

                  for (ss = s + 1; ss < nSections; ss++)
                  {
                     // Following sections nested deeper are inside the failed one, so they are
                     // marked unfound and s is advanced past them; the clamp keeps s in range so
                     // the loop's own s++ ends it. For "a[b[c]d]e", a failure of b skips c only,
                     // and d is still tried at the same nLoc.
                     if ( nSectionOptional[ss] > nOptLevel )
                     {
                        bSectionFound[ss] = false;

                        if ( bLog )
                        {
                           sLine = "Section " + ss + "\topt\tSkip\tnPos=" + nSectionOffset[ss] + "\n";
                           sLog = sLog + sLine;
                        }

                        s++;

                        if ( s >= nSections ) s = nSections - 1;
                     }
                     else
                        ss = nSections;			// set exit condition
                  }
               }
            }
         }

         // check for partial match

         if ( bPartial && !bMatch )
         {
         	// In partial mode SectionMatch leaves item flags set on failure, so a matched first
         	// item of section 0 is enough to count as a match.
         	if ( bItemMatched[0][0] == true ) // found prefix
	         	bSectionFound[0] = true;

	         if ( bSectionFound[0] == true )   // flag match
   	      	bMatch = true;
          }
         
         if ( bMatch )  // check for data type matches
         {
            // Type checks run before any variable is stored, so a failing type rejects this start
            // position without side effects and the search moves on.
            for (s = 0; s < nSections; s++)
            {
               if ( bSectionFound[s] == true )
               {
                  for (i = 0; i < nItems[s]; i++)
                  {
                     if ( bItemMatched[s][i] == true )
                     {
                        if ( nItemType[s][i] == ITEM_TYPE_VAR )
                        {
                           // A variable followed by text spans up to that text's start. For
                           // pattern "<b>{x}</b>" on "<b>hi</b>", x starts at 3, "</b>" at 5, so
                           // the size is 2 and the value "hi".
                           if ( i < nItems[s] - 1 )
                              nItemSize[s][i] = nItemOffset[s][i+1] - nItemOffset[s][i];

                           sName  = sItemText[s][i];
                           sValue = sHTML.substring(nItemOffset[s][i], nItemOffset[s][i]+nItemSize[s][i]);
                           sType  = sItemType[s][i];

                           // Untyped variables are accepted as they are.
                           if ( sType.equals("") == false )
                           {
                              if ( MatchDataType(sValue, sType) == false )
                              {
                                 // Setting both counters ends both loops at once.
                                 bMatch = false; i = nItems[s]; s = nSections;

                                 if ( bLog )
                                 	sLog = sLog + "Does not satisfy variable typing - No Match\n";
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

         // if match then update local variables

				if ( bMatch )
        	{
           // Counts written variables so the record tag is closed only if something was written.
           nOutputCount = 0;

           for (s = 0; s < nSections; s++)
            {
            	if ( bSectionFound[s] == true )
               {
                  for (i = 0; i < nItems[s]; i++)
                  {
                     if ( bItemMatched[s][i] == true )
                     {
                        if ( nItemType[s][i] == ITEM_TYPE_VAR )
                        {
                           sName  = sItemText[s][i];
                           sValue = sHTML.substring(nItemOffset[s][i], nItemOffset[s][i] + nItemSize[s][i]);

									// Variables named by the wildcard, including the '{*}' that
									// ValidPattern makes from a bare '*', are skipped.
									if ( sName.equals(sMatchWild) == false )
                           {
                           	// The value is stored under the variable's name through the index
                           	// pNQL.vars returns for it.
                           	nVar = pNQL.vars.getVarIndex(sName);
                        		pNQL.vars.setVar(nVar, sValue);

                           	if ( bAutoOutput )
                           	{
                              	// The record tag is opened once, on the first variable written
                              	// while no record is open, and only when a record tag is
                              	// configured.
                              	if ( pNQL.sRecordTag.equals("") == false )
	                              	if ( pNQL.bInRecord == false )
                                  	{
            	                        pNQL.sOutput.append('<');
	         	                        pNQL.sOutput.append(pNQL.sRecordTag);
   			                           pNQL.sOutput.append('>');
                        	           pNQL.bInRecord = true;
   	                                 }

                              	// Each value is wrapped in a tag named after the variable, e.g.
                              	// <price>$5</price>.
                              	sLine = (new StringBuffer("<")).append(sName).append(">").append(sValue).append("</").append(sName).append(">").toString();

                                 pNQL.sOutput.append(sLine);

                                 nOutputCount++;
                           	}
                           }
                        }
                     }
                  }
               }
            }

            // The record is closed only if this match wrote at least one variable and a record
            // tag is configured.
            if ( bAutoOutput )
            	if ( nOutputCount > 0 && pNQL.sRecordTag.equals("") == false )
						{
      					pNQL.sOutput.append("</").append(pNQL.sRecordTag).append(">\r\n");
            		pNQL.bInRecord = false;
                }

	      	// clean up

      	   sHTML = sHTML.substring(nLoc);	// clip after match
				nUpdatePosition = nLoc;          // update start posttion

        	   if ( bLog )
            	sLog = sLog + "Match\n";

	        	return true;
        	}
      }

      if ( bLog )
         sLog = sLog + "No match\n";

      // Reached when no start position produced a match; sHTML is left unclipped.
      return false;
   }


   // map pattern to local structure
   // return true on match
   // break up pattern into sections and items
   boolean MapPattern()
   {
      // Splits sPattern first into sections at '[' and ']', then each section into text and
      // variable items at '{' and '}'; returns false when capacity is exceeded or a section has no
      // usable items.
      int     s, i, nPos, nPos2;
      String  sPattern = this.sPattern;
      String  sSect;

      nSections        = 0;
      int  nOptionalLevel = 0;
      String  sCurrentSection;
      char   c;
      String  sCurrentItem="";

      // The loop always cuts at the earlier of the next '[' or ']'.
      nPos = sPattern.indexOf(cMatchBegOpt);
      nPos2 = sPattern.indexOf(cMatchEndOpt);

      // Uses ']' when there is no '[' or when ']' comes first; -1 only when neither remains.
      if ( nPos == -1 || (nPos2 >= 0 && nPos2 < nPos) ) nPos = nPos2;

      while (nPos != -1)
      {
         c = sPattern.charAt(nPos);
         sCurrentSection = sPattern.substring(0,nPos);
         sPattern = sPattern.substring(nPos+1);

      	// Empty text between two delimiters, as in "a[[b]]", creates no section.
      	if ( sCurrentSection.equals("") == false )
         {
         	if ( nSections + 1 >= MPH_MAX_SECTIONS ) return false;

         	sSectionPattern[nSections] = sCurrentSection;
         	nSectionOptional[nSections] = nOptionalLevel;
         	bSectionFound[nSections] = false;
         	nSectionOffset[nSections] = -1;
         	nSections++;
      	}

         // The level changes after the preceding text is stored, so text before '[' keeps the
         // outer level. "a[b[c]d]e" gives levels 0,1,2,1,0.
         if ( c == cMatchBegOpt ) nOptionalLevel++;
         else nOptionalLevel--;

         nPos = sPattern.indexOf(cMatchBegOpt);
         nPos2 = sPattern.indexOf(cMatchEndOpt);

         if ( nPos == -1 || (nPos2 >= 0 && nPos2 < nPos) ) nPos = nPos2;
      }

      // Text after the last bracket becomes the final section at the level reached.
      if ( sPattern.equals("") == false )
      {
         if ( nSections + 1 >= MPH_MAX_SECTIONS ) return false;

         sSectionPattern[nSections] = sPattern;
         nSectionOptional[nSections] = nOptionalLevel;
         bSectionFound[nSections] = false;
         nSectionOffset[nSections] = -1;
         nSections++;
      }

      for (s = 0; s < nSections; s++)
      {
         nItems[s] = 0;
         sSect = sSectionPattern[s];
         nPos = sSect.indexOf(cMatchBegVar);
         nPos2 = sSect.indexOf(cMatchEndVar);

         // As with sections, the earlier of '{' or '}' is taken.
         if ( nPos == -1 || (nPos2 >= 0 && nPos2 < nPos) ) nPos = nPos2;

         while (nPos != -1)
         {
            c = sSect.charAt(nPos);
            // Text ending at '{' is literal; text ending at '}' is a variable name.
            sCurrentItem = sSect.substring(0,nPos);
            sSect = sSect.substring(nPos+1);

            if ( sCurrentItem.equals("") == false )
            {
                  sItemText[s][nItems[s]] = sCurrentItem;
                  nItemSize[s][nItems[s]] = 0;

                  if ( c == cMatchBegVar )
                  {
                     nItemType[s][nItems[s]] = ITEM_TYPE_TEXT;
                     nItemSize[s][nItems[s]] = sCurrentItem.length();
    		             sItemType[s][nItems[s]] = "";

                     // Only text in required sections is used for the overspan test, since
                     // optional text may be absent from a match.
                     if ( nSectionOptional[s] == 0 )
                     {
                        if ( sFirstTextSection.equals("") )
                        	sFirstTextSection = sCurrentItem;

                        sLastTextSection = sCurrentItem;
                     }
                  }
                  else
                  {
                     nItemType[s][nItems[s]] = ITEM_TYPE_VAR;
                     sItemType[s][nItems[s]] = "";

                     // look for type declaration

                     nPos = sCurrentItem.indexOf("=");

                     // "{price=amount}" gives the name "price" and the type "amount".
                     if ( nPos != -1 )
                     {
                        sItemText[s][nItems[s]] = sCurrentItem.substring(0, nPos);
                        sItemType[s][nItems[s]] = sCurrentItem.substring(nPos+1);
                  	}
                  }

        						nItemOffset[s][nItems[s]] = 0;
	            		bItemMatched[s][nItems[s]] = false;

         	      // Checked after the item is written, so the 99th item still fits in the array.
         	      if ( nItems[s] + 1 >= MPH_MAX_ITEMS )
            	      return false;

               nItems[s]++;
            }
            
            nPos = sSect.indexOf(cMatchBegVar);
            nPos2 = sSect.indexOf(cMatchEndVar);
 
            if ( nPos == -1 || (nPos2 >= 0 && nPos2 < nPos) ) nPos = nPos2;
 		 	}	
 
   	    // Trailing text after the last '}' becomes the section's final text item.
   	    if ( sSect.equals("") == false )
   	    {
   	      	sItemText[s][nItems[s]] = sSect;
            	nItemType[s][nItems[s]] = ITEM_TYPE_TEXT;
            	nItemOffset[s][nItems[s]] = 0;
            	nItemSize[s][nItems[s]] = sSect.length();
            	bItemMatched[s][nItems[s]] = false;
            	sItemType[s][nItems[s]] = "";

           if ( nSectionOptional[s] == 0 )
            {
             	if ( sFirstTextSection.equals("") )
               	sFirstTextSection = sSect;

               sLastTextSection = sSect;
            }

         	if ( nItems[s] + 1 >= MPH_MAX_ITEMS )
            	return false;

            nItems[s]++;
       	 }

         // if only one item, it must not be a variable

         if ( nItems[s] < 1 || (nItems[s] == 1 && nItemType[s][nItems[s]-1] == ITEM_TYPE_VAR) )
            return false;
      }

      // check for overspan match

      if ( bPartial )   // not for partial patterns
         bOverspan = false;
      else
      {
         // Overspan is on by default for full matching and turned off below when it cannot apply.
         bOverspan = true;

			// With no required text, or a first text equal to the last, there is nothing to
			// compare.
			if ( sFirstTextSection.equals("") || sLastTextSection.equals("") || sFirstTextSection.equals(sLastTextSection) )
				bOverspan = false;

         if ( sFirstTextSection.equals("") == false )
         {
            String sFirst;
            String sIT;

            // If any later text item contains the first text, every real match would have the
            // first text before the last in its remainder and be rejected, so overspan is turned
            // off. "<b>{x}<b>{y}</b>" is such a pattern.
            for (s = 0; s < nSections; s++)
            {
         	   for (i = 0; i < nItems[s]; i++)
               {
                  if ( nItemType[s][i] == ITEM_TYPE_TEXT )
                  {
            			if ( s > 0 || i > 0 )
            			{
                           sFirst = sFirstTextSection;
                           sIT	  = sItemText[s][i];

	              			if ( bIgnoreCase )
	              			{
	              				sFirst = sFirst.toLowerCase();
	              				sIT	   = sIT.toLowerCase();
	              			}

	                  		if ( sIT.indexOf(sFirst) != -1 )
	                  		{
	                     			bOverspan = false;
	                     			// Together with the break this ends both loops.
	                     			s = nSections; // break contains
                              break;
	                  		}
           			}
                  }
         	   }
            }
         }
      }

      return true;
	}

   // match section to HTML string at pos nLoc
   // return true if there is a match and false otherwise

   boolean SectionMatch(int s)
   {
   	// Matches section s item by item from nLoc, leaving nLoc after the section on success.
   	int nSaveLoc;
      int  i,ii;
      boolean bSpan;

      // Restored on failure outside partial mode, so a failed section leaves the cursor where it
      // started.
      nSaveLoc = nLoc;
      bSpan    = false;

      for (i = 0; i < nItems[s]; i++)
      {
         switch (nItemType[s][i])
         {
            case ITEM_TYPE_TEXT:

               // The section offset is the start of its first item, later used by Match to rewind.
               if ( i == 0 )
               	nSectionOffset[s] = nLoc;

               nItemOffset[s][i] = nLoc;

               // After a variable the text may be anywhere ahead; LocateText takes its first
               // occurrence, so the variable gets the shortest span.
               if ( bSpan )
               {
                  if (LocateText(sItemText[s][i]) == false)
                  {
                     if ( bPartial == false )
                     {
                     	// Un-flags every item up to this one so Match sees no stale matches from
                     	// this section.
                     	nLoc = nSaveLoc;

                     	for (ii = 0; ii <= i; ii++)
								   bItemMatched[s][ii] = false;

                     	return false;
                     }
                     else
							  	return false;
                  }
                  else // match
                  {
                     bItemMatched[s][i] = true;

                     // LocateText left nLoc after the found text, so its start is nLoc minus its
                     // length.
                     nItemOffset[s][i] = nLoc - nItemSize[s][i];

                     if ( i == 0 )
                     	nSectionOffset[s] = nLoc - nItemSize[s][i];
                  }
               }
               else if (CompareText(sItemText[s][i]) == false)
				   {
                  // In partial mode nLoc and the item flags stay as they are, which Match's
                  // partial check relies on.
                  if ( bPartial == false )
                  {
				      nLoc = nSaveLoc;

   					for (ii = 0; ii <= i; ii++)
						   bItemMatched[s][ii] = false;

                  	return false;
                  }
                  else
							  	return false;
				   }
               else
               {

						// if text spans pattern, then check for last text item preceding first

						if (bOverspan && i == 0 && nItems[s] > 1)
						{
						   // After the first text of a section matches, the remainder is searched
						   // for the pattern's last and first text. For "<td>{x}</td>" on
						   // "<td>a<td>b</td>", the remainder "a<td>b</td>" has "<td>" at 1 before
						   // "</td>" at 6, so position 0 is rejected and a later start matches x =
						   // "b".
						   String sTemp     = sHTML.substring(nLoc);
						   String sLast     = sLastTextSection;
						   String sFirst    = sFirstTextSection;

						   if (bIgnoreCase)
						   {
						   	sTemp    = sTemp.toLowerCase();
						   	sLast    = sLast.toLowerCase();
						   	sFirst   = sFirst.toLowerCase();
						   }

						   int nPosLast  = sTemp.indexOf(sLast);
						   int nPosFirst = sTemp.indexOf(sFirst);

						   if (nPosLast != -1 && nPosFirst != -1 && nPosFirst < nPosLast)
						   {
						      nLoc = nSaveLoc;
                        return false;
						   }
						}

                  bItemMatched[s][i] = true;
               }

               // Literal text ends any span, so the next text item must follow immediately.
               bSpan = false;

               break;

            case ITEM_TYPE_VAR:

               if ( i == 0 )
               	nSectionOffset[s] = nLoc;

               nItemOffset[s][i] = nLoc;
               bItemMatched[s][i] = true;
               // A variable consumes nothing here; its extent is fixed when the next text item is
               // located.
               bSpan        = true;

               // A variable that ends its section absorbs the rest of sHTML and moves nLoc to its
               // end, so any later sections start there.
               if ( i == nItems[s] - 1 )		// last item in section
               {
                  nItemSize[s][i] = nHTMLLen - nLoc;
                  nLoc = nHTMLLen;
               }

               break;
         }
      }

      return true;
	}


   // internal dump utilities

   String DumpSections()
   {
      // Builds a tab-separated table of the mapped sections for logging or inspection.
      String sDump = "";
      String sLine;

      sLine = "" + nSections + " sections\n\n";
      sDump = sDump + sLine;

      sLine = "Section\tOptLvl\tFound\tOffset\tPattern\n";
      sDump = sDump + sLine;

      for (int s = 0; s < nSections; s++)
      {
         sLine = "" + s + "\t" + nSectionOptional[s] + "\t" + bSectionFound[s] + "\t" + nSectionOffset[s] + "\t" + sSectionPattern[s] + "\n";
         sDump = sDump + sLine;
      }

      return sDump;
   }


   String DumpItems()
   {
   	int i,s;
      // Tab-separated table of every item's type, offset, size, matched flag and text; type names
      // after '=' are not listed.
      String sDump = "sect\titem\ttype\toff\tsize\tmatched\ttext\n";
      String sLine;

      for (s = 0; s < nSections; s++)
      {
		   for (i = 0; i < nItems[s]; i++)
   		{
         	sLine = "" + s + "\t" + i + "\t" +
                  		 nItemType[s][i] + "\t" +
                  		 nItemOffset[s][i] + "\t" +
                  		 nItemSize[s][i] + "\t" +
                  		 bItemMatched[s][i] + "\t" +
                  		 sItemText[s][i] + "\n";

		      sDump = sDump + sLine;
   		}
      }

      return sDump;
	}


   // given a search text
   // use indexOf to try to
   // find matching text
   // starting at nLoc and
   // continuing to the end
   // of the html
   boolean LocateText(String sSearchText)
   {
		int    nPos;
      // Searches only from nLoc onward; case-insensitive mode upper-cases both strings before
      // searching.
      String sHTMLCopy        = sHTML.substring(nLoc);
      String sSearchTextCopy  = sSearchText;

      if (bIgnoreCase)
      {
         sHTMLCopy = sHTMLCopy.toUpperCase();
         sSearchTextCopy = sSearchTextCopy.toUpperCase();
      }

      nPos = sHTMLCopy.indexOf(sSearchTextCopy);

      if (nPos == -1)
          return false;

      // Moves nLoc past the found text: search offset plus the text's length.
      nLoc += nPos + sSearchText.length();
      return true;
   }


   // compare a given text to the
   // html text at location nLoc
   // return true and adjust nLoc
   // to end of langth of text
   // compared
   boolean CompareText(String sSearchText)
   {
      int nLen;

      nLen = sSearchText.length();

      // Text that would run past the end of sHTML cannot match.
      if (nLoc + nLen > sHTML.length())
           return false;

      if (bIgnoreCase)
      {
         if (sSearchText.compareToIgnoreCase(sHTML.substring(nLoc, nLoc + nLen)) != 0)
            return false;
      }
      else if (sHTML.substring(nLoc, nLoc + nLen).equals(sSearchText) == false)
      	return false;

   	// Only advanced on a match, so a failed compare leaves nLoc unchanged.
   	nLoc += nLen;
   	return true;
	}



   // validate pattern

   boolean ValidPattern()
   {
      int    i, nPos;
      StringBuffer   sbPattern;
      String sFind;
      String sReplace;
      int    nLen;
      boolean  bInVar;
      char   c;
      int   nOptional;

		// The rewrite and normalization happen only while bValidPattern is false; later calls go
		// straight to MapPattern with the already transformed sPattern.
		if ( bValidPattern == false )
      {
			sbPattern   = new StringBuffer(this.sPattern);

      	sFind = (new StringBuffer("")).append(cMatchWild).toString();

      	// A bare wildcard is rewritten as an unnamed variable, e.g. '*' becomes "{*}".
      	sReplace = (new StringBuffer("")).append(cMatchBegVar).append(cMatchWild).append(cMatchEndVar).toString();

			i = 0;

      	nPos = this.sPattern.indexOf(sFind);
      	while (nPos != -1)
      	{
        		// Each one-character wildcard outside a variable becomes three characters, so later
        		// positions found in the original pattern shift by 2 per earlier replacement. For
        		// "a*b*c", the second '*' at 3 is replaced at 5, giving "a{*}b{*}c".
        		if (this.sPattern.lastIndexOf(cMatchBegVar, nPos) <= this.sPattern.lastIndexOf(cMatchEndVar, nPos))
        		{
        		sbPattern = sbPattern.replace(nPos+i,nPos+i+1,sReplace);
				i += 2;
        		}
     		
      		nPos = this.sPattern.indexOf(sFind, nPos+1);
      	}

      	// The rewritten pattern replaces the field sPattern itself.
      	sPattern = sbPattern.toString();

      if (sPattern.equals(""))
            return false;

      // improbable patterns

      sFind = (new StringBuffer("")).append(cMatchEndVar).append(cMatchBegVar).toString();
      // Two adjacent variables, "}{", are rejected since nothing would separate their values.
      if ((sPattern.indexOf(sFind)) != -1)
            return false;

      // An empty optional section "[]" is rejected.
      sFind = (new StringBuffer("")).append(cMatchBegOpt).append(cMatchEndOpt).toString();
      if ((sPattern.indexOf(sFind)) != -1)
            return false;

      nLen     = sPattern.length();

      nOptional = 0;
      bInVar   = false;

      // One pass checks bracket balance: variables may not nest, '}' needs an open '{', ']' needs
      // an open '['.
      for (nPos = 0; nPos < nLen; nPos++)
      {
         c = sPattern.charAt(nPos);

         if (c == cMatchBegVar)
         {
           	if (bInVar)
            	return false;

            bInVar = true;
         }

         else if(c == cMatchEndVar)
         {
         	if (bInVar == false)
               return false;

            bInVar = false;
         }

         else if(c == cMatchBegOpt)
            nOptional++;


         else if(c == cMatchEndOpt)
         {
            if (nOptional < 1)
               return false;

            nOptional--;
         }
      }

      // Any '[' or '{' left open makes the pattern invalid.
      if (nOptional > 0)
      	return false;

      if (bInVar)
			return false;


      // normalize

      if (bNormalize)
      {
         // sHTML and sPattern get the same transformations so their text stays comparable.
         sHTML = Normalize(sHTML);
      	sPattern = Normalize(sPattern);
      }


      if (bIgnoreWhiteSpace)
      {
         // Whitespace removal is done by NQLMatch.removeWhiteSpace on both strings alike.
         sHTML = (NQLMatch.removeWhiteSpace(sHTML));
         sPattern = (NQLMatch.removeWhiteSpace(sPattern));
      }
      }

      // A mapping failure also clears bValidPattern, so the next call repeats the whole
      // validation.
      bValidated = MapPattern();
      
      bValidPattern = bValidated;
      
      return (bValidated);
  }


   // normalize whitespace
   // drop line breaks and collapse runs of spaces and tabs
   // into a single space

   String Normalize(String sData)
   {
      // Drops CR and LF, turns runs of spaces and tabs into one space, and, with bTagEquivalence,
      // sorts each tag's attributes through ReorderTag.
      char
            cChar;
      char    cLastChar = 0; 
      int   nLen;        
      int   nPos;
      StringBuffer
            sbResult;	
	int pBegTag = -1;
	int pEndTag = -1;

      nLen = sData.length();

      sbResult = new StringBuffer(nLen);

      for (nPos = 0; nPos < nLen; nPos++)
      {
         cChar = sData.charAt(nPos);

         // Line breaks are dropped without updating cLastChar, so "a \n b" becomes "a b".
         if (cChar == '\r' || cChar == '\n')
            continue;

         if (cChar == ' ' || cChar == '\t')
         {
            // Only the first blank of a run is written, always as a space.
            if (cLastChar != ' ' && cLastChar != '\t')
               sbResult.append(" ");

            cLastChar = cChar;

            continue;
         }

   // html tag equivalence: preparse to store positions of tag delimiters

         sbResult.append(cChar);

         // pBegTag is the buffer position just after '<'. A '<' with '!' after it, or '-' two
         // chars after it, does not start a tag; a '<' in the last two characters always does.
         if (cChar == '<')
         	if (nPos + 2 < nLen)
            {
         		if (sData.charAt(nPos+1) != '!' && sData.charAt(nPos+2) != '-')
            		pBegTag = sbResult.length();
     			}
          	else pBegTag = sbResult.length(); // avoid bogus HTML

         // A '>' preceded by '-', as at the end of a comment, does not close a tag.
         if (cChar == '>')
				if (nPos > 0 && sData.charAt(nPos-1) != '-')
	         {
	      		pEndTag = sbResult.length();

      			// Reordering needs both ends and a '<' seen before this '>'; positions reset
      			// afterwards so each tag is reordered once.
      			if (bTagEquivalence && pBegTag >= 0 && pEndTag >= 0 && pEndTag > pBegTag)
				      {
      					sbResult = ReorderTag(pBegTag,pEndTag,sbResult);
					pBegTag = -1;
						pEndTag = -1;
					}
				}

         // Written after the blank check, so blanks after a tag are still collapsed.
         cLastChar = cChar;
      	}

      return sbResult.toString();
	}

   // check for data type match
   // given string representation
   // and a string of data-type masks

   boolean MatchDataType(String sCheckValue, String sDataType)
   {
      int nType;
      String sType;
      String sTemplate;
      String sPattern;
      int nPos;
      int nLen;
      boolean bChecked;
      String sValue;
      String sMatchWild;
      boolean bValid;
      int nDec;
      int nDigits;
      char  cChar;
      int nChars;


      // Type keywords are recognised without regard to case or surrounding blanks.
      sType = sDataType;
      sType = sType.trim();
      sType = sType.toLowerCase();
      nType = 0;

      if (sType.equals("amount")) nType = MATCHTYPE_AMOUNT;
      if (sType.equals("int")) nType = MATCHTYPE_INT;
      if (sType.equals("color")) nType = MATCHTYPE_COLOR;
      if (sType.equals("hex")) nType = MATCHTYPE_HEX;
      if (sType.equals("text")) nType = MATCHTYPE_TEXT;

   // value

      sValue = sCheckValue;
      // Values are trimmed and lower-cased, so every check below is case-insensitive.
      sValue = sValue.trim();
      sValue = sValue.toLowerCase();
      nLen = sValue.length();


      switch(nType)
      {
      	case MATCHTYPE_CUSTOM:

         	// The appended '|' makes the last alternative end with a separator so the loop handles
         	// it too.
         	sTemplate = sDataType + "|";
   				nPos = sTemplate.indexOf("|");

            while(nPos != -1)
            {
      				sPattern = sTemplate.substring(0, nPos);
      				sPattern = sPattern.toLowerCase();
        				sTemplate = sTemplate.substring(nPos+1);

               nLen = sPattern.length();
               bChecked = false;

               // Empty alternatives, as in "a||b", are skipped.
               if (nLen == 0)
               {
                  bChecked = true;
               }

               sMatchWild = (new StringBuffer("")).append(cMatchWild).toString();

               // "*usd*" accepts a value containing "usd"; needs at least one character between
               // the wildcards.
               if ((bChecked == false) && (sPattern.startsWith(sMatchWild) &&
              		 															sPattern.endsWith(sMatchWild) && nLen > 2))
               {
                  bChecked = true;
                  sPattern = sPattern.substring(1,nLen-1);

                  if ((sValue.indexOf(sPattern)) != -1)
                     return true;
               }

              // "usd*" accepts values starting with "usd".
              if ((bChecked == false) && ((sPattern.endsWith(sMatchWild)) && nLen > 1))
               {
                  bChecked = true;
                  sPattern = sPattern.substring(0,nLen-1);

                  if ((sValue.startsWith(sPattern)))
                     return true;
               }

              // "*usd" accepts values ending with "usd".
              if ((bChecked == false) && (sPattern.startsWith(sMatchWild) && nLen > 1))
               {
                  bChecked = true;
                  sPattern = sPattern.substring(1);

                  if ((sValue.endsWith(sPattern)))
                     return true;
               }

              // Anything else must equal the value exactly.
              if (bChecked == false)
               {
                  bChecked = true;

                  if (sValue.equals(sPattern))
                     return true;
               }

      				nPos = sTemplate.indexOf("|");
            }

            // No alternative matched.
            return false;
    					
      	// Requires a leading '$'; e.g. "$ -1,234.50" is valid, "$12-3" and "$1.2.3" are not.
      	case MATCHTYPE_AMOUNT:			// $[-][0..9]+[.[0..9]+]
    						
					nDec     		= 0;					// decimal points count
					nDigits  		= 0;					// digits
					bValid   		= true;

					if (sValue.startsWith("$") == false)
						return false;

					sValue = sValue.substring(1);
               sValue = sValue.trim();
					nLen = sValue.length();

					for (nPos = 0; nPos < nLen && bValid == true; nPos++)
					{
						cChar = sValue.charAt(nPos);

						switch(cChar)
						{
							case '-':
								// A minus is accepted only before the first digit.
								if (nDigits > 0)
									bValid = false;

								break;

							case '.':
								nDec++;

								if (nDec > 1)
									bValid = false;

								break;

							case '0':
							case '1':
							case '2':
							case '3':
							case '4':
							case '5':
							case '6':
							case '7':
							case '8':
							case '9':
								nDigits++;
								break;

							case ',':   // allow
								break;

							default:
								bValid = false;
								break;
						}
					}

					// Punctuation alone, such as "$-,", is not an amount.
					if (nDigits == 0)
						bValid = false;

					return bValid;
						
      // Digits and commas with an optional leading minus; "-1,000" is valid, "1.5" is not.
      case MATCHTYPE_INT:				// - [0..9]+

      	nDigits 		= 0;						// digits
      	bValid 		= true;

					for (nPos = 0; nPos < nLen && bValid == true; nPos++)
					{
						cChar = sValue.charAt(nPos);

						switch(cChar)
						{
							case '-':
								if (nDigits > 0)
									bValid = false;

								break;

							case '0':
							case '1':
							case '2':
							case '3':
							case '4':
							case '5':
							case '6':
							case '7':
							case '8':
							case '9':
								nDigits++;
								break;

							case ',':	// allow
								break;

							default:
								bValid = false;
								break;
						}
					}

					if (nDigits == 0)
						bValid = false;

					return bValid;


      // Hex digits with '#' allowed only before them and double quotes ignored anywhere;
      // "\"#ff00cc\"" is valid.
      case MATCHTYPE_COLOR:			// # [0..F]+ or ""
      											// or "# [0..F]+"

      	nDigits 		= 0;						// digits
      	bValid 		= true;


					for (nPos = 0; nPos < nLen && bValid == true; nPos++)
					{
						cChar = sValue.charAt(nPos);

						switch(cChar)
						{
							case '#':
								if (nDigits > 0)
									bValid = false;

								break;

							case '0':
							case '1':
							case '2':
							case '3':
							case '4':
							case '5':
							case '6':
							case '7':
							case '8':
							case '9':
							case 'A':
							case 'B':
							case 'C':
							case 'D':
							case 'E':
							case 'F':
							case 'a':
							case 'b':
							case 'c':
							case 'd':
							case 'e':
							case 'f':
								nDigits++;
								break;

							case '"': // dont care
								break;

							default: bValid = false;
								break;
						}
					}

					if (nDigits == 0)
						bValid = false;

					return bValid;						


      // Only hex digits, at least one.
      case MATCHTYPE_HEX:			// [0..9A..F]+ ** upper/lower case allowed

      	nDigits 		= 0;						// digits
      	bValid 		= true;

					for (nPos = 0; nPos < nLen && bValid == true; nPos++)
					{
						cChar = sValue.charAt(nPos);

						switch(cChar)
						{
							case '0':
							case '1':
							case '2':
							case '3':
							case '4':
							case '5':
							case '6':
							case '7':
							case '8':
							case '9':
							case 'A':
							case 'B':
							case 'C':
							case 'D':
							case 'E':
							case 'F':
							case 'a':
							case 'b':
							case 'c':
							case 'd':
							case 'e':
							case 'f':
								nDigits++;

								break;

							default:
								bValid = false;
								break;
						}
					}

					if (nDigits == 0)
						bValid = false;

					return bValid;							

      // Text with at least one counted character and no '<' or '>'.
      case MATCHTYPE_TEXT:		// text: no <> characters
      										// control chars ok

      	nChars 		= 0;						// nonspace
      	bValid 		= true;

					for (nPos = 0; nPos < nLen && bValid == true; nPos++)
					{
						cChar = sValue.charAt(nPos);

						switch(cChar)
						{
							// CR, LF, tab and char 8 are allowed but not counted.
							case '\r':
							case '\n':
							case '\t':
							case (char) 8:
								break;

							case '<':
							case '>':
								bValid = false;
								break;

							default:
								// Other control characters below 8 invalidate the value.
								if (cChar < 8)
									bValid = false;

								nChars++;
								break;
						}
					}

					// Since the value was trimmed, blank text fails here.
					if (nChars == 0)
						bValid = false;

					return bValid;							


	   	default: return false;
      }
   }

	/**
	 * Rewrites the tag text in pWrite between pBegTag and pEndTag (just after '<' to just after
	 * '>') with its attributes sorted, so "<a target=y href=x>" and "<a href=x target=y>"
	 * normalize to the same text. Quoted spaces are protected during the split and restored after.
	 */
	StringBuffer ReorderTag (int pBegTag, int pEndTag, StringBuffer pWrite)
	{
		String sTag;
		StringBuffer sbTag;
		String sParm[] = new String[MPH_MAX_ITEMS];
		String sPrefix;
		int    nParms       = 0;
		// Spaces inside double quotes are swapped for this character so a quoted value is not
		// split into several parameters.
		char   cQuotedSpace = 1;	// substitution for space between quotes
		int    nPos;
		int    nLen;
		boolean bQuote;
		char    cChar;
		int    i;

		String sSpace = " ";


// extract the prefix (tag name) and drop the closing '>'

// split the tag at spaces into parameter substrings
// keeping track of parm count

// sort the parm substrings

// reassemble the prefix and parameter list,
//	followed by >
//	and write back to the buffer



//////////////////////////////////////////////////////////////	
//																	//
//	sub in cQuotedSpace inside quotes (if any)			//
//	for use with strings with spaces between quotes	//
//	regardless of valid html or not							//
//																	//
//////////////////////////////////////////////////////////////	

		bQuote = false;

		// The slice starts after '<', so the prefix below is the tag name without '<'.
		sTag = pWrite.substring(pBegTag,pEndTag);
		sTag = sTag.replace('\n',' ');
		sbTag = new StringBuffer(sTag);

		nPos = sbTag.toString().indexOf("\r");


		while (nPos != -1) 
		{
				sbTag = sbTag.deleteCharAt(nPos);
			
			nPos = sbTag.toString().indexOf("\r");
		}

		// multiply spaced html
		// let's reduce to a single space here

		nPos = sbTag.toString().indexOf(sSpace + sSpace);
		
		// Repeated spaces are deleted one at a time until none remain doubled.
		while (nPos != -1) 
		{
				sbTag = sbTag.deleteCharAt(nPos);
			
			nPos = sbTag.toString().indexOf(sSpace + sSpace);
		}

		bQuote = false;

		nLen = sbTag.length();

		// Quotes toggle the inside-quotes state; only spaces inside quotes are replaced.
		for (i = 0; i < nLen; i++)
		{
			cChar = sbTag.charAt(i);

			if (cChar == '"')
				bQuote = !bQuote;

			if (cChar == ' ')
				if (bQuote)
					sbTag.setCharAt(i, cQuotedSpace);
		}

		// tags without a space have no parameters and stay as they are

		sTag = sbTag.toString();
		// A tag with no space has no parameters and keeps its cleaned text, including its '>'.
		nPos = sTag.indexOf(" ");

	if (nPos != -1)
	{

		sPrefix = sTag.substring(0,nPos);

		// drop a stray '~' before the tag

		if (sTag.startsWith("~<"))
			sPrefix = sPrefix.substring(1);

		// Everything after the name, minus the final '>', is the parameter list.
		sTag	  = sTag.substring(nPos+1,sTag.length()-1);

		// remove leading and trailing whitespace

		sTag = sTag.trim();
		// A trailing space lets the loop below cut off the last parameter the same way as the
		// others.
		sTag = sTag + sSpace;

		nPos = sTag.indexOf(sSpace);

		while (nPos != -1)
		{
			// The parameter array doubles when full, so tags are not limited to MPH_MAX_ITEMS
			// attributes.
			if (nParms == sParm.length)
			{
				String sGrown[] = new String[sParm.length * 2];
				System.arraycopy(sParm, 0, sGrown, 0, nParms);
				sParm = sGrown;
			}

			sParm[nParms] = sTag.substring(0,nPos);
			sTag = sTag.substring(nPos+1);
			nParms++;

			nPos = sTag.indexOf(sSpace);
		}


		// Parameters are put in the order NQLSort.IBubbleSort gives them.
		if (nParms > 1)
			NQLSort.IBubbleSort(sParm, nParms);

		// Reassembled as name, each parameter after one space, then '>'.
		sbTag = new StringBuffer(pEndTag-pBegTag); 

		sbTag.append(sPrefix);
	
		for (i = 0; i < nParms; i++)
			sbTag = sbTag.append(" ").append(sParm[i]); 

		sbTag = sbTag.append(">");
	}

///////////////////////////////////////////////////////////////////////////
//																								//
//	 unsub in cQuotedSpace inside quotes (if any)							//
//																								//
///////////////////////////////////////////////////////////////////////////

		bQuote = false;
		
		// Puts the real spaces back inside quotes after reordering.
		nLen = sbTag.length();

		for (i = 0; i < nLen; i++)
		{
			cChar = sbTag.charAt(i);

			if (cChar == '"')
				bQuote = (bQuote == true) ? false:true;

			if (cChar == cQuotedSpace)
				if (bQuote)
					sbTag.setCharAt(i, ' ');
		}


		// The rewritten tag replaces the original range; its length may differ, which the caller's
		// later appends allow for since they append at the end.
		pWrite.delete(pBegTag,pEndTag);
		pWrite.insert(pBegTag,sbTag.toString());
		
		return pWrite;
	}
}
