/*
 * Keeps script variables in three parallel arrays (name, value, shared flag) indexed by position,
 * with nCount entries in use. The name-based methods setVar, getVar, index and getVarIndex first
 * turn a subscripted name into a concrete lookup name, then search case-insensitively and append a
 * new entry on a miss, so callers can take the returned position and use the index-based accessors
 * afterwards. The NQL reference is used to report errors and to read bCompiling, which changes how
 * subscripts resolve. beginAutoDeclare and endAutoDeclare are meant to be called as a pair around
 * a block.
 */
package AlsaTor;

import java.util.Arrays;

/**
 * Name/value pairs in parallel arrays that grow as needed. Names match ignoring case, so "Count" and
 * "COUNT" are the same variable. Looking up an unknown name adds it with value "". Even when
 * bAutoDeclare is false, the error is reported but the entry is still created.
 */
public class Variables
{
    NQL nql;
    /**
     * Only the starting capacity; grow() doubles the arrays past it.
     */
    public final int MAX_VARS = 500;
    private int nCount = 0;
    public boolean bAutoDeclare = true;
    /**
     * Holds a single saved value, so a nested beginAutoDeclare overwrites it and endAutoDeclare
     * restores only the most recent state.
     */
    public boolean bSaveAutoDeclare = true;
    private String[] sName = new String[MAX_VARS];
    private String[] sValue = new String[MAX_VARS];
    /**
     * Only share() sets an entry to true; every newly created entry starts false.
     */
    private boolean[] bShared = new boolean[MAX_VARS];


    public Variables(NQL nql)
    {
        this.nql = nql;
        nCount = 0;
        bAutoDeclare = true;
    }
    
    /**
     * Names and values are copied as stored. Shared flags are not carried over, and
     * the copy starts with bAutoDeclare true.
     */
    public Variables(Variables vars)
    {
        nql = vars.nql;
        nCount = 0;
        bAutoDeclare = true;
        int nVarsCount = vars.getCount();        
        for (int i=0; i<nVarsCount; i++)
        {
            String VarName = vars.getName(i);
            String VarData = vars.getVar(i);
            // Called before each write because the source may already hold more than MAX_VARS
            // entries.
            grow();
            sName[nCount] = VarName;
            sValue[nCount] = VarData;
            bShared[nCount] = false;
            nCount++;
        }
    }

    private void grow()
    {
        // Doubles all three arrays together once nCount reaches capacity, e.g. 500 to 1000, so
        // slot nCount is always writable when an entry is appended.
        if (nCount < sName.length) return;
        int nNewSize = sName.length * 2;
        sName = Arrays.copyOf(sName, nNewSize);
        sValue = Arrays.copyOf(sValue, nNewSize);
        bShared = Arrays.copyOf(bShared, nNewSize);
    }
    
    


    public void beginAutoDeclare()
    {
        bSaveAutoDeclare = bAutoDeclare;
        bAutoDeclare = true;
    }


    public void endAutoDeclare()
    {
        bAutoDeclare = bSaveAutoDeclare;
    }


    public void setVar(String sVarName, String sVarValue)
    {
        String sLookupName;
        // Subscript resolution: "a[3]" is kept as is; "a[i]" becomes "a[0]" while compiling;
        // otherwise the value of i is substituted, so with i = "2" the lookup name is "a[2]".
        int nPos = sVarName.indexOf("[");

        if (nPos != -1)
        {
            if (!sVarName.endsWith("]"))
            {
                nql.reportError("Array declaration not valid");
                return;
            }

            int nLen = sVarName.length();
            String sSubscript = sVarName.substring(nPos+1, nLen-1);

            // Compares only the first character, so "3x" counts as a literal subscript; an empty
            // subscript such as "a[]" makes substring(0,1) throw StringIndexOutOfBoundsException.
            if ((sSubscript.substring(0,1).compareTo("0") >= 0) && (sSubscript.substring(0,1).compareTo("9") <= 0))
            {
                sLookupName = sVarName;
            }
            else if (nql.bCompiling)
            {
                sLookupName = sVarName.substring(0, nPos) + "[0]";
            }
            else
            {
                // getVar on the subscript may itself create that variable with value "" if it is
                // unknown.
                sLookupName = sVarName.substring(0, nPos) + "[" + getVar(sSubscript) + "]";
                String sArrayIndex = getVar(sSubscript);
                int nPos2 = sArrayIndex.indexOf(".");
                // A value like "1.5" is reported, but the assignment still goes ahead under the
                // name "a[1.5]".
                if (nPos2 != -1) nql.reportError("Illegal Array subscript in variable " + sLookupName);
            }
        }
        else
        {
            sLookupName = sVarName;
        }


        int nIndex = -1;
        for (int i=0; i<nCount; i++)
        {
            if (sName[i].equalsIgnoreCase(sLookupName))
            {
                nIndex = i;
                // Setting i to nCount ends the loop at the first match.
                i = nCount;
            }
        }

        if (nIndex == -1)
        {
            // The error is only reported; the entry is still appended below.
            if (!bAutoDeclare) nql.reportError("Variable not declared: " + sLookupName);

            grow();
            nIndex = nCount++;
            sName[nIndex] = sLookupName;
            sValue[nIndex] = "";
            bShared[nIndex] = false;
        }

        sValue[nIndex] = sVarValue;
    }


    /**
     * No bounds check; nIndex is expected to come from index() or getVarIndex().
     */
    public void setVar(int nIndex, String sVarValue)
    {
        sValue[nIndex] = sVarValue;
    }


    /**
     * Resolves the name exactly as setVar does, including the "]" check, and returns -1 only for a
     * malformed array name.
     */
    public int index(String sVarName)
    {
        String sLookupName;
        int nPos = sVarName.indexOf("[");

        if (nPos != -1)
        {
            if (!sVarName.endsWith("]"))
            {
                nql.reportError("Array declaration not valid");
                return -1;
            }

            int nLen = sVarName.length();
            String sSubscript = sVarName.substring(nPos+1, nLen-1);

            if ((sSubscript.substring(0,1).compareTo("0") >= 0) && (sSubscript.substring(0,1).compareTo("9") <= 0))
            {
                sLookupName = sVarName;
            }
            else if (nql.bCompiling)
            {
                sLookupName = sVarName.substring(0, nPos) + "[0]";
            }
            else
            {
                sLookupName = sVarName.substring(0, nPos) + "[" + getVar(sSubscript) + "]";
            }
        }
        else
        {
            sLookupName = sVarName;
        }

        for (int i=0; i<nCount; i++)
        {
            if (sName[i].equalsIgnoreCase(sLookupName))
            {
                return i;
            }
        }

        if (!bAutoDeclare) nql.reportError("Variable not declared: " + sLookupName);

        grow();
        int nIndex = nCount++;
        sName[nIndex] = sLookupName;
        bShared[nIndex] = false;
        sValue[nIndex] = "";

        return nIndex;
    }


    public String getVar(String sVarName)
    {
        String sLookupName;
        int nPos = sVarName.indexOf("[");

        if (nPos != -1)
        {
            int nLen = sVarName.length();
            String sSubscript = sVarName.substring(nPos+1, nLen-1);

            if ((sSubscript.substring(0,1).compareTo("0") >= 0) && (sSubscript.substring(0,1).compareTo("9") <= 0))
            {
                sLookupName = sVarName;
            }
            else if (nql.bCompiling)
            {
                sLookupName = sVarName.substring(0, nPos) + "[0]";
            }
            else
            {
                // The recursive call resolves a subscript that is itself subscripted, e.g.
                // "a[b[0]]".
                sLookupName = sVarName.substring(0, nPos) + "[" + getVar(sSubscript) + "]";
            }
        }
        else
        {
            sLookupName = sVarName;

        }

        int nIndex = -1;
        for (int i=0; i<nCount; i++)
        {
            if (sName[i].equalsIgnoreCase(sLookupName))
            {
                nIndex = i;
                i = nCount;
            }
        }

        if (nIndex == -1)
        {
            if (!bAutoDeclare) nql.reportError("Variable not declared: " + sLookupName);

            grow();
            nIndex = nCount++;
            sName[nIndex] = sLookupName;
            sValue[nIndex] = "";
            bShared[nIndex] = false;
        }

        return sValue[nIndex];
    }


    public String getVar(int nIndex)
    {
        return sValue[nIndex];
    }


    /**
     * Nulls the used slots and resets the count but keeps any grown capacity; bAutoDeclare is not
     * changed.
     */
    public void clear()
    {
        for (int i=0; i<nCount; i++)
        {
            sName[i] = null;
            sValue[i] = null;
            bShared[i] = false;
        }
        nCount = 0;
    }


    public String dump()
    {
        String sDump = "";

        for (int i=0; i<nCount; i++)
        {
            // Entries appear in creation order, one "name = value" line each.
            sDump = sDump + sName[i] + " = " + sValue[i] + "\n";
        }

        return sDump;
    }


    public int getCount()
    {
        return nCount;
    }


    public boolean isShared(int nIndex)
    {
        // An out-of-range index reads as not shared instead of throwing.
        if (nIndex < 0 || nIndex >= nCount)
        {
            return false;
        }

        return bShared[nIndex];
    }


    public void share(int nIndex)
    {
        // An out-of-range index is ignored.
        if (nIndex < 0 || nIndex >= nCount)
        {
            return;
        }

        bShared[nIndex] = true;
    }


    public String getName(int nIndex)
    {
        // Returns "" for an out-of-range index, which the copy constructor never hits because it
        // loops below getCount().
        if ((nIndex < 0) || (nIndex >= nCount))
        {
            return "";
        }

        return sName[nIndex];
    }


    /**
     * Same resolution and append-on-miss as index(), except that a name not ending in "]" is not
     * rejected first.
     */
    public int getVarIndex(String sVarName)
    {
        String sLookupName;
        int nPos = sVarName.indexOf("[");

        if (nPos != -1)
        {
            int nLen = sVarName.length();
            String sSubscript = sVarName.substring(nPos+1, nLen-1);

            if ((sSubscript.substring(0,1).compareTo("0") >= 0) && (sSubscript.substring(0,1).compareTo("9") <= 0))
            {
                sLookupName = sVarName;
            }
            else if (nql.bCompiling)
            {
                sLookupName = sVarName.substring(0, nPos) + "[0]";
            }
            else
            {
                sLookupName = sVarName.substring(0, nPos) + "[" + getVar(sSubscript) + "]";
            }
        }
        else
        {
            sLookupName = sVarName;
        }

        
        for (int i=0; i<nCount; i++)
        {
            if (sName[i].equalsIgnoreCase(sLookupName))
            {
                return i;
            }
        }
        
        
        if (!bAutoDeclare) nql.reportError("Variable not declared: " + sLookupName);

        grow();
        int nIndex = nCount++;
        sName[nIndex] = sLookupName;
        sValue[nIndex] = "";
        bShared[nIndex] = false;
        
        return nIndex;
    }
}
