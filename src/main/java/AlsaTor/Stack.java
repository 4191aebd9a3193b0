package AlsaTor;

/**
 * Fixed-size stack of up to 1000 rows held in parallel arrays. Each row is either text (sTextData)
 * or binary (xBinaryData, with its size in nBinaryData), as chosen by bBinary. Reading a row in
 * the other form converts that row in place.
 */
public class Stack
{
    private final int MAX_STACK = 1000;
    private int nCount = 0;
    private String sTextData[] = new String[MAX_STACK];     // Each stack row contains a string or binary...
    private int nBinaryData[] = new int[MAX_STACK];         // ... or binary size +...
    private byte xBinaryData[][] = new byte[MAX_STACK][];   // ... binary data...
    private boolean bBinary[] = new boolean[MAX_STACK];     // ... and binary-or-string flag.
    private String sTextBuffer = null;
    private byte []xBinaryBuffer = null;
    /**
     * When true, every push, pop and conversion appends a line to sLine, which keeps growing until
     * clearLog is called.
     */
    public boolean bLog = true;
    private StringBuffer sLine = new StringBuffer();
    /**
     * Kept apart from sLine. Only push overflow and exceptions during a push are recorded here.
     */
    private StringBuffer sErrorLog = new StringBuffer();

    
    public Stack()
    {
        nCount = 0;
    }


    /*
     *  This constructor copies the elements of the specified (old) stack,
     *  retaining the binary elements in binary format. The byte arrays of
     *  binary elements are shared with the old stack.
     */
    public Stack(Stack stack)
    {
        nCount = 0;
        int nStackCount = stack.getCount();

        for (int i=0; i<nStackCount; i++)
        {
            // retain binary elements as binary
            if (stack.isBinary(i))
            {
                byte []data = stack.getBinary(i);
                int nSize = stack.getSize(i);
                pushBinary(data, nSize);
            }
            else  // copy other elements as strings
            {
                String sData = stack.getString(i);
                pushString (sData);
            }
        }
    }


    /* Pushes an empty string  */
    public void pushString()
    {
        // When the stack is full the empty string is silently dropped. Unlike pushString(String),
        // nothing is written to the error log.
        if (nCount < MAX_STACK)
        {
            sTextData[nCount] = "";
            xBinaryData[nCount] = null;
            nBinaryData[nCount] = 0;
            bBinary[nCount] = false;

            if (bLog) sLine.append("Stack push\t\t" + nCount + "\tstring:" + sTextData[nCount].length() + "\n");
            nCount++;
        }
    }


    /* Push a string to the stack */
    public void pushString(String sValue)
    {
        try
        {
            // A full stack leaves nCount unchanged and only records the overflow in sErrorLog.
            if (nCount < MAX_STACK)
            {
                sTextData[nCount] = sValue;
                xBinaryData[nCount] = null;
                nBinaryData[nCount] = 0;
                bBinary[nCount] = false;
                nCount++;
            }
            else
            {
                sErrorLog.append("Stack::pushString - out of stack space");
            }
        }
        catch (Exception e)
        {
            sErrorLog.append("Stack::pushString - exception occurred");
        }
        // After a successful push, nCount-1 is the index of the new top.
        if (bLog) sLine.append("Stack push\t\t" + (nCount-1) + "\tstring:" + sValue.length() + "\n");
    }


    /* Push binary data to the stack */
    public void pushBinary(byte[] xValue, int nSize)
    {
        try
        {
            if (nCount < MAX_STACK)
            {
                // The caller's array is stored by reference, not copied, so later changes to it
                // show through this row. nSize is kept apart from the array length, and it is what
                // getSize and makeText use. For example, a 64-byte buffer pushed with nSize 10
                // reads back as 10 characters.
                xBinaryData[nCount] = xValue;
                nBinaryData[nCount] = nSize;
                sTextData[nCount] = null;
                bBinary[nCount] = true;
                nCount++;
            }
            else
            {
                sErrorLog.append("Stack::pushBinary - out of stack space");
            }
        }
        catch (Exception e)
        {
            sErrorLog.append("Stack::pushBinary - exception occurred");
        }
        if (bLog) sLine.append("Stack push\t\t" + (nCount-1) + "\tbinary:" + nBinaryData[nCount-1] + "\n");
    }


    // Pop a string from the stack.
    public String popString()
    {
        // An empty stack yields "" rather than null, so callers cannot tell it apart from an empty
        // string on top.
        if (nCount == 0)
        {
            return "";
        }

        // Convert first so that a binary top comes back as one character per byte.
        makeText();
        // Read the top before removeItem lowers nCount.
        sTextBuffer = sTextData[nCount-1];
        removeItem();
        if (bLog) sLine.append("Stack pop\t\t" + (nCount) + "\tstring:" + sTextBuffer.length() + "\n");

        return sTextBuffer;
    }


    // Pop a binary data from the stack
    public byte[] popBinary()
    {
        // An empty stack gives null. So does a top holding "", because makeBinary stores no array
        // for length 0.
        if (nCount == 0)
        {
            return null;
        }

        // Converts a text top to bytes. The array returned is the one held in the row, not a copy.
        makeBinary();
        xBinaryBuffer = xBinaryData[nCount-1];
        removeItem();
        if (bLog) sLine.append("Stack pop\t\t" + (nCount) + "\tbinary:" + xBinaryBuffer + "\n");

        return xBinaryBuffer;
    }


    // return the size of the top element in the stack
    public int getSize()
    {
        if (nCount == 0)
        {
            return 0;
        }

        int nIndex = nCount-1;
        // Binary rows report the stored size, which may differ from the array length.
        if (bBinary[nIndex])
        {
            return nBinaryData[nIndex];
        }
        else
        {
            return sTextData[nIndex].length();
        }
    }


    // return the size of the specified element in the stack
    public int getSize(int nIndex)
    {
        int nReturnVal = 0;

        if (nIndex > -1 && nIndex < nCount)
        {
            if (bBinary[nIndex])
            {
                nReturnVal = nBinaryData[nIndex];
            }
            else
            {
                nReturnVal = sTextData[nIndex].length();
            }
        }

        return nReturnVal;
    }


    // returns true if the top element on the stack contains binary data
    public boolean isBinary()
    {
        if (nCount == 0)
        {
            return false;
        }

        return bBinary[nCount-1];
    }


    // Returns true if the specified element on the stack contains binary data
    public boolean isBinary(int nIndex)
    {
        boolean bReturnVal = false;

        if (nIndex > -1 && nIndex < nCount)
        {
            bReturnVal = bBinary[nIndex];
        }

        return bReturnVal;
    }


    // return the size of the top element, converting to binary data if necessary
    public int getSizeBinary()
    {
        if (nCount == 0)
        {
            return 0;
        }

        // Side effect: a text top is converted to binary and stays that way. Its size equals its
        // character count, since each char becomes one byte.
        makeBinary();
        return nBinaryData[nCount-1];
    }


    // leave item on top of the stack and return as string
    public String getString()
    {
        if (nCount == 0)
        {
            return "";
        }

        makeText();
        return sTextData[nCount-1];
    }


    // Return the specifed element of the stack as a string (converting binary data if necessary)
    public String getString(int nIndex)
    {
        // Index -1 is shorthand for the top element.
        if (nIndex == -1)
        {
            return getString();
        }

        if ((nCount == 0) || (nIndex < 0) || (nIndex >= nCount))
        {
            return "";
        }

        // Converts the row to text in place; it stays text until makeBinary is called on it.
        makeText(nIndex);
        return sTextData[nIndex];
    }


    // Return the top element of the stack as binary data, converting to binary if necessary.
    public byte[] getBinary()
    {
        if (nCount == 0)
        {
            return null;
        }

        makeBinary();

        return xBinaryData[nCount-1];
    }


    /*
    Return the specified element of the stack as binary data, converting to binary 
    if necessary. The elements of the stack are indexed from 0 to (n-1) for an n 
    element stack. It is possible for an element of the stack to be an empty string, 
    in which case the corresponding size is 0 and the stored data pointer is null. 
    In this case, the method returns null.
    
    Synthesized properties of the specified stack element are:
        bBinary set to true (all elements will be stored as binary data)
    
    *WARNING* Explicit changes to an element of the Stack's binary array, *could* be 
    lost if a subsequent string-to-binary conversion occurs. See the makeBinary 
    comments.
    
    If the specified index of the stack is inappropriate, the method returns null.
    */
    public byte[] getBinary(int nIndex)
    {
        byte[] returnVal = null;

        if (nIndex > -1 && nIndex < nCount)
        {
            makeBinary(nIndex);
            returnVal = xBinaryData[nIndex];
        }

        return returnVal;
    }


    // return the total number of elements on the stack
    public int getCount()
    {
        return nCount;
    }


    // remove the top element from the stack
    private void removeItem()
    {
        if (nCount < 1)
        {
            return;
        }

        nCount--;

        xBinaryData[nCount] = null;
        nBinaryData[nCount] = 0;
        sTextData[nCount] = null;
    }


    // remove all elements from the stack
    public void clear()
    {
        while (nCount > 0)
        {
            removeItem();
        }

        if (bLog) sLine.append("Clear\n");
    }


    /*
    Convert the top element of the stack to binary data if it does not already contain binary data. 
    If it was not binary already, the string representation is converted character-by-character to a 
    byte array.
        
    *WARNING* The string will be converted to binary if this method is called, and the
    Stack.bBinary flag of the element will be set to true. Any explicit 
    changes to an element of the Stack's binary array, *could* be lost if a 
    subsequent string-to-binary conversion occurs.
    */
    public void makeBinary()
    {
        if (nCount == 0)
        {
            return;
        }

        int nIndex = nCount-1;
        if (bBinary[nIndex])
        {
            return;
        }

        int nLen = sTextData[nIndex].length();
        nBinaryData[nIndex] = nLen;
        if (nLen != 0)
        {
            xBinaryData[nIndex] = new byte[nLen];
            for (int nPos=0; nPos<nLen; nPos++)
            {
                xBinaryData[nIndex][nPos] = (byte)sTextData[nIndex].charAt(nPos);
            }
        }
        else
        {
            // An empty string leaves no array, only size 0, so getBinary then returns null rather
            // than an empty array.
            xBinaryData[nIndex] = null;
        }

        // The text is dropped, so the row now exists only in binary form.
        sTextData[nIndex] = null;
        bBinary[nIndex] = true;
        if (bLog) sLine.append("Text>Bin\t\t" + (nCount-1) + "\tdata:" + nLen + "\n");
    }


    /*
     * Convert the specified element of the Stack to binary data if it
     * does not already contain binary data. This method works like
     * the Stack.makeBinary() method which applies to the top element;
     * see there for details.    
     */
    public void makeBinary(int nIndex)
    {
        if (nIndex > -1 && nIndex < nCount)
        {
            if (bBinary[nIndex])
            {
                return;
            }

            int nLen = sTextData[nIndex].length();
            nBinaryData[nIndex] = nLen;
            if (nLen != 0)
            {
                xBinaryData[nIndex] = new byte[nLen];
                for (int nPos=0; nPos<nLen; nPos++)
                {
                    // Same per-char truncation to the low 8 bits as makeBinary().
                    xBinaryData[nIndex][nPos] = (byte)sTextData[nIndex].charAt(nPos);
                }
            }
            else
            {
                xBinaryData[nIndex] = null;
            }

            sTextData[nIndex] = null;
            bBinary[nIndex] = true;
            if (bLog) sLine.append("Text>Bin\t\t" + (nCount-1) + "\tdata:" + nLen + "\n");
        }
    }


    /*
    Convert the top element of the stack to a string if it does not already contain a string representation.
    Each byte of the binary data becomes one character of the string. The buffered binary data is cleared
    and the string data is used for all future manipulations.
    
    *WARNING* The string data will be the only retained form for the element
    after this method is called, and the Stack.bBinary flag will be set to false.
    */
    public void makeText()
    {
        if (nCount == 0)
        {
            return;
        }

        int nIndex = nCount-1;
        if (!bBinary[nIndex])
        {
            return;
        }

        // nBinaryData, not the array length, bounds the loop. Size 0 with a null array yields "".
        int nLen = nBinaryData[nIndex];
        sTextData[nIndex] = "";
        for (int nPos=0; nPos<nLen; nPos++)
        {
             sTextData[nIndex] = sTextData[nIndex] + (char)(xBinaryData[nIndex][nPos] & 0xFF);
        }

        // Dropping the array means later changes made through a previously returned byte[] no
        // longer affect this row.
        xBinaryData[nIndex] = null;
        bBinary[nIndex] = false;
        if (bLog) sLine.append("Bin>Text\t\t" + (nCount-1) + "\tdata:" + "\n");
    }


    /*
    * Convert the specified element of the Stack to a string if it
    * does not already contain a string representation.
    */
    public void makeText(int nIndex)
    {
        if (nIndex > -1 && nIndex < nCount)
        {
            if (!bBinary[nIndex])
            {
                return;
            }

            int nLen = nBinaryData[nIndex];
            sTextData[nIndex] = "";
            for (int nPos=0; nPos<nLen; nPos++)
            {
                 // Same byte-to-char rule as makeText().
                 sTextData[nIndex] = sTextData[nIndex] + (char)(xBinaryData[nIndex][nPos] & 0xFF);
            }

            xBinaryData[nIndex] = null;
            bBinary[nIndex] = false;
            if (bLog) sLine.append("Bin>Text\t\t" + (nCount-1) + "\tdata:" + "\n");
        }
    }


    // return current log
    public String getLog()
    {
        return sLine.toString();
    }


    // clear the log
    public void clearLog()
    {
        // Replaces the buffer, while resetErrorLog empties its buffer in place. Strings already
        // returned by getLog are unaffected either way.
        sLine = new StringBuffer();
    }


    /**
     * Lists rows from the top (highest index) down to 0. Calling getString(i) on a text row
     * converts nothing.
     */
    public String dump()
    {
        String sDumpLine;
        String sValue = "Stack dump\n\n";

        // This local shadows the field nCount.
        int nCount = getCount();
        if (nCount == 0)
        {
            sValue = "The stack is empty.";
        }
        else
        {
            for (int i=nCount-1; i>=0; i--)
            {
                if (bBinary[i])
                {
                    sDumpLine = "" + i + ", binary, " + nBinaryData[i] + " bytes\n";
                }
                else
                {
                    sDumpLine = "" + i + ", text, " + sTextData[i].length() + " chars, \"" + getString(i) + "\"\n";
                }

                sValue += sDumpLine;
            }
        }

        return sValue;
    }


    // return current error log
    public String getErrorLog()
    {
        return sErrorLog.toString();
    }


    // reset the error log to empty
    public void resetErrorLog()
    {
        sErrorLog.delete(0, sErrorLog.length());
    }
}
