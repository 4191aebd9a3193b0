package AlsaTor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Writes one image as a GIF87a file that GIFDec reads back: a global colour table of
 * 2^bits entries, aspect 0, one image descriptor with no local table and no interlace,
 * LZW data in sub-blocks of at most 255 bytes, and the trailer.
 */
public class GIFEnc
{
    private int         nWidth;
    private int         nHeight;
    private int         nBits;      // bits per entry of the colour table
    private byte[]      rgbTable;   // red, green, blue per entry
    private byte[]      pixels;     // one colour index per pixel, rows top-down

    // LZW output state
    private DataOutputStream    os;
    private byte[]      block = new byte[255];
    private int         nBlockLen;
    private int         nBitBuf;
    private int         nBitCnt;

    public GIFEnc(int width, int height, int numColors, byte[] rgbTable, byte[] pixels)
    {
        nWidth = width;
        nHeight = height;
        nBits = 1;
        while ((1 << nBits) < numColors && nBits < 8)
            nBits++;
        this.rgbTable = rgbTable;
        this.pixels = pixels;
    }

    public void Write(DataOutputStream os) throws IOException
    {
        this.os = os;
        os.writeBytes("GIF87a");
        writeShort(nWidth);
        writeShort(nHeight);
        // global colour table present, colour resolution and table size from nBits
        os.write(0x80 | ((nBits - 1) << 4) | (nBits - 1));
        os.write(0);    // background colour index
        os.write(0);    // aspect
        byte[] table = new byte[3 << nBits];
        System.arraycopy(rgbTable, 0, table, 0, Math.min(rgbTable.length, table.length));
        os.write(table);

        os.write(',');
        writeShort(0);
        writeShort(0);
        writeShort(nWidth);
        writeShort(nHeight);
        os.write(0);    // no local table, not interlaced

        compress(Math.max(2, nBits));
        os.write(';');
        os.flush();
    }

    private void writeShort(int n) throws IOException
    {
        os.write(n & 0xff);
        os.write((n >> 8) & 0xff);
    }

    private void compress(int nMinCodeSize) throws IOException
    {
        int nClear = 1 << nMinCodeSize;
        int nEnd = nClear + 1;
        int nNext = nClear + 2;
        int nCodeSize = nMinCodeSize + 1;
        int nMask = nClear - 1;
        HashMap<Integer, Integer> table = new HashMap<Integer, Integer>();

        os.write(nMinCodeSize);
        nBlockLen = 0;
        nBitBuf = 0;
        nBitCnt = 0;
        putCode(nClear, nCodeSize);

        int nPixels = Math.min(pixels.length, nWidth * nHeight);
        if (nPixels > 0)
        {
            int nPrefix = pixels[0] & nMask;
            for (int i = 1; i < nPixels; i++)
            {
                int k = pixels[i] & nMask;
                Integer key = Integer.valueOf((nPrefix << 8) | k);
                Integer code = table.get(key);
                if (code != null)
                {
                    nPrefix = code.intValue();
                    continue;
                }
                putCode(nPrefix, nCodeSize);
                if (nNext < 4096)
                {
                    table.put(key, Integer.valueOf(nNext++));
                    // the code just assigned must fit in the next code written
                    if (nNext > (1 << nCodeSize))
                        nCodeSize++;
                }
                else
                {
                    // table full: start again with a clear code
                    putCode(nClear, nCodeSize);
                    table.clear();
                    nNext = nClear + 2;
                    nCodeSize = nMinCodeSize + 1;
                }
                nPrefix = k;
            }
            putCode(nPrefix, nCodeSize);
        }
        putCode(nEnd, nCodeSize);
        if (nBitCnt > 0)
            putByte(nBitBuf & 0xff);
        flushBlock();
        os.write(0);    // block terminator
    }

    // Codes are packed least significant bit first
    private void putCode(int nCode, int nCodeSize) throws IOException
    {
        nBitBuf |= nCode << nBitCnt;
        nBitCnt += nCodeSize;
        while (nBitCnt >= 8)
        {
            putByte(nBitBuf & 0xff);
            nBitBuf >>>= 8;
            nBitCnt -= 8;
        }
    }

    private void putByte(int b) throws IOException
    {
        block[nBlockLen++] = (byte) b;
        if (nBlockLen == 255)
            flushBlock();
    }

    private void flushBlock() throws IOException
    {
        if (nBlockLen == 0)
            return;
        os.write(nBlockLen);
        os.write(block, 0, nBlockLen);
        nBlockLen = 0;
    }
}
