package AlsaTor;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Expands the LZW image data of a GIF one row at a time. The codes are read least significant
 * bit first from the sub-blocks that follow the minimum code size byte; the expander reads the
 * sub-block lengths itself and keeps its table and pending output between rows. Only the GIF
 * layout is read: GIFDec passes false for the third argument.
 */
public class LZWExpander
{
    private DataInputStream dataIn;
    private int     nMinCodeSize;
    private int     nClear;
    private int     nEnd;
    private int     nNext;
    private int     nCodeSize;
    private int     nOld = -1;
    private int     nFirst;
    private short[] prefix = new short[4096];
    private byte[]  suffix = new byte[4096];
    private byte[]  stack = new byte[4097];
    private int     sp = 0;
    private int     nBitBuf = 0;
    private int     nBitCnt = 0;
    private int     nBlockLeft = 0;
    private boolean bBlocksDone = false;   // the zero-length terminator block was read
    private boolean bDataDone = false;     // end code seen or data ran out

    public LZWExpander(DataInputStream in, int minCodeSize, boolean bTiff)
    {
        dataIn = in;
        nMinCodeSize = minCodeSize;
        nClear = 1 << minCodeSize;
        nEnd = nClear + 1;
        for (int i = 0; i < nClear; i++)
            suffix[i] = (byte) i;
        reset();
    }

    private void reset()
    {
        nNext = nClear + 2;
        nCodeSize = nMinCodeSize + 1;
        nOld = -1;
    }

    /**
     * Fills row with the next row.length pixel indices. Pixels past the end of the data are 0.
     */
    public void decompress(byte[] row) throws IOException
    {
        int i = 0;
        while (i < row.length)
        {
            if (sp == 0 && !expandCode())
                break;
            row[i++] = stack[--sp];
        }
        while (i < row.length)
            row[i++] = 0;
    }

    /**
     * Reads past the rest of the image data up to and including the terminator block.
     */
    public void gifFinishBlocks() throws IOException
    {
        while (!bBlocksDone)
        {
            if (nBlockLeft > 0)
            {
                dataIn.skipBytes(nBlockLeft);
                nBlockLeft = 0;
            }
            nextBlock();
        }
    }

    private void nextBlock() throws IOException
    {
        int n = dataIn.read();
        if (n < 0)
            throw new EOFException("GIF image data ends early");
        nBlockLeft = n;
        if (n == 0)
            bBlocksDone = true;
    }

    // Returns the next code, or -1 when the sub-blocks are used up
    private int readCode() throws IOException
    {
        while (nBitCnt < nCodeSize)
        {
            if (nBlockLeft == 0)
            {
                if (bBlocksDone)
                    return -1;
                nextBlock();
                if (bBlocksDone)
                    return -1;
            }
            int b = dataIn.read();
            if (b < 0)
                throw new EOFException("GIF image data ends early");
            nBlockLeft--;
            nBitBuf |= b << nBitCnt;
            nBitCnt += 8;
        }
        int nCode = nBitBuf & ((1 << nCodeSize) - 1);
        nBitBuf >>>= nCodeSize;
        nBitCnt -= nCodeSize;
        return nCode;
    }

    // Pushes the string of the next code onto the stack; false at the end of the data
    private boolean expandCode() throws IOException
    {
        while (!bDataDone)
        {
            int nCode = readCode();
            if (nCode < 0 || nCode == nEnd)
            {
                bDataDone = true;
                return false;
            }
            if (nCode == nClear)
            {
                reset();
                continue;
            }
            if (nOld < 0)
            {
                if (nCode > nClear)
                    throw new IOException("GIF image data corrupt");
                stack[sp++] = suffix[nCode];
                nOld = nCode;
                nFirst = nCode;
                return true;
            }
            int nIn = nCode;
            if (nCode >= nNext)
            {
                if (nCode > nNext)
                    throw new IOException("GIF image data corrupt");
                // the code being defined: the last string plus its own first pixel
                stack[sp++] = (byte) nFirst;
                nCode = nOld;
            }
            while (nCode >= nClear)
            {
                stack[sp++] = suffix[nCode];
                nCode = prefix[nCode];
            }
            nFirst = suffix[nCode] & 0xff;
            stack[sp++] = (byte) nFirst;
            if (nNext < 4096)
            {
                prefix[nNext] = (short) nOld;
                suffix[nNext] = (byte) nFirst;
                nNext++;
                if (nNext == (1 << nCodeSize) && nCodeSize < 12)
                    nCodeSize++;
            }
            nOld = nIn;
            return true;
        }
        return false;
    }
}
