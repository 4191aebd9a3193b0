/*
 * Parses a bitmap in file order through readByte, which counts every header and palette byte in
 * nRead so that the start of the pixel data can be found from the offset field. extractImage
 * checks the header, builds an IndexColorModel from the palette for depths up to 8, skips to the
 * pixel offset, then unpacks each padded row into pix or ndata. error stores a message in sErrMsg
 * and hands back the exception for the caller to throw. The static writers put out little-endian
 * fields; BMPFile24 uses them too.
 */
package AlsaTor;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads an uncompressed Windows bitmap (1, 4 or 8 bits with a palette, 24 or 32 bits without)
 * and writes 8-bit bitmaps with a palette. extractImage leaves the pixels top-down: palette
 * indices in pix for up to 8 bits, 0xRRGGBB values in ndata for 24 and 32 bits.
 */
public class BmpImage
{
    protected String    sFileName;
    protected int       biWidth = 0;
    protected int       biHeight = 0;
    protected int       biBitCount = 0;
    protected ColorModel colorModel = null;
    protected int[]     pix = null;
    protected int[]     ndata = null;
    protected String    sErrMsg = "";

    private DataInputStream dataIn;
    /**
     * The row reads through readFully bypass this count, which is only needed before the pixel
     * data.
     */
    private int         nRead;  // bytes read so far

    public BmpImage(String sFileName)
    {
        this.sFileName = sFileName;
    }

    private int readByte() throws IOException
    {
        nRead++;
        return dataIn.readUnsignedByte();
    }

    private int readShort() throws IOException
    {
        // The first byte read is the low one, since Java evaluates the left operand first; bytes
        // 0x28, 0x00 give 40.
        return readByte() | (readByte() << 8);
    }

    private int readInt() throws IOException
    {
        // A top bit in the fourth byte makes the result negative, which is how a negative height
        // reaches nHeight.
        return readShort() | (readShort() << 16);
    }

    private void skip(int n) throws IOException
    {
        for (int i = 0; i < n; i++)
            readByte();
    }

    /**
     * Returns rather than throws, so each check reads as throw error(...).
     */
    private IOException error(String sMsg)
    {
        sErrMsg = sMsg;
        return new IOException(sMsg);
    }

    public void extractImage(DataInputStream din) throws IOException
    {
        dataIn = din;
        nRead = 0;
        if (readByte() != 'B' || readByte() != 'M')
            throw error("not a BMP file");
        skip(8);    // file size, reserved
        int nOffBits = readInt();
        int biSize = readInt();
        if (biSize < 40)
            throw error("BMP header version not supported");
        biWidth = readInt();
        int nHeight = readInt();
        readShort();    // planes
        biBitCount = readShort();
        int biCompression = readInt();
        skip(12);   // image size, resolution
        int biClrUsed = readInt();
        readInt();  // important colours
        // Longer headers are accepted and their extra fields skipped, so the palette is read right
        // after the header; biSize 124 skips 84 bytes.
        skip(biSize - 40);
        boolean bTopDown = nHeight < 0;
        biHeight = Math.abs(nHeight);
        if (biCompression != 0)
            throw error("compressed BMP not supported");
        if (biBitCount != 1 && biBitCount != 4 && biBitCount != 8 && biBitCount != 24 && biBitCount != 32)
            throw error(biBitCount + "-bit BMP not supported");
        if (biWidth <= 0 || biHeight == 0)
            throw error("invalid BMP size");

        if (biBitCount <= 8)
        {
            // A biClrUsed of 0 or above 2^bits means a full table: 8 bits with 0 reads 256
            // entries, with 16 reads 16.
            int nColors = (biClrUsed > 0 && biClrUsed <= (1 << biBitCount)) ? biClrUsed : (1 << biBitCount);
            byte[] r = new byte[nColors];
            byte[] g = new byte[nColors];
            byte[] b = new byte[nColors];
            for (int i = 0; i < nColors; i++)
            {
                b[i] = (byte) readByte();
                g[i] = (byte) readByte();
                r[i] = (byte) readByte();
                readByte();
            }
            colorModel = new IndexColorModel(biBitCount, nColors, r, g, b);
            pix = new int[biWidth * biHeight];
        }
        else
            ndata = new int[biWidth * biHeight];
        // The offset counts from the 'B' at the start, as nRead does, so the difference is the gap
        // before the pixels.
        if (nOffBits > nRead)
            skip(nOffBits - nRead);

        // Rows are padded to whole 32-bit words: width 10 at 4 bits is 40 bits, so (40 + 31) / 32
        // * 4 = 8 bytes.
        int nStride = ((biWidth * biBitCount + 31) / 32) * 4;
        byte[] row = new byte[nStride];
        for (int y = 0; y < biHeight; y++)
        {
            dataIn.readFully(row);
            // Without a negative height the last image row comes first, so y = 0 fills the bottom
            // row of the output.
            int nOffset = (bTopDown ? y : biHeight - 1 - y) * biWidth;
            for (int x = 0; x < biWidth; x++)
            {
                switch (biBitCount)
                {
                case 24:
                case 32:
                    int n = x * (biBitCount / 8);
                    ndata[nOffset + x] = ((row[n + 2] & 0xff) << 16) | ((row[n + 1] & 0xff) << 8) | (row[n] & 0xff);
                    break;
                default:
                    // indices are packed from the high bits of each byte
                    int nBit = x * biBitCount;
                    // For 4 bits and x = 3, nBit is 12, so byte 1 is shifted by 8 - 4 - 4 = 0 and
                    // masked with 0xf, giving its low nibble.
                    pix[nOffset + x] = ((row[nBit / 8] & 0xff) >> (8 - biBitCount - nBit % 8)) & ((1 << biBitCount) - 1);
                }
            }
        }
    }

    /**
     * Writes an 8-bit bitmap: the palette of icm and one index per pixel, top-down in indices.
     */
    public static void saveBitmap(String sFileName, IndexColorModel icm, int[] indices, int w, int h) throws IOException
    {
        int nColors = icm.getMapSize();
        // One byte per pixel, padded to a multiple of 4: w = 5 gives 8.
        int nStride = (w + 3) & ~3;
        // Header bytes plus 4 per palette entry; 256 colours give 1078.
        int nOffBits = 14 + 40 + nColors * 4;
        DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new NQLStdFile(sFileName).getFileObj())));
        try
        {
            os.writeBytes("BM");
            writeInt(os, nOffBits + nStride * h);
            writeInt(os, 0);
            writeInt(os, nOffBits);
            writeInt(os, 40);
            writeInt(os, w);
            writeInt(os, h);
            writeShort(os, 1);
            writeShort(os, 8);
            writeInt(os, 0);    // no compression
            writeInt(os, nStride * h);
            writeInt(os, 2835); // 72 dpi
            writeInt(os, 2835);
            writeInt(os, nColors);
            writeInt(os, 0);
            for (int i = 0; i < nColors; i++)
            {
                os.write(icm.getBlue(i));
                os.write(icm.getGreen(i));
                os.write(icm.getRed(i));
                os.write(0);
            }
            byte[] row = new byte[nStride];
            // The positive height written above marks the rows as bottom-up, so the last row of
            // indices goes out first.
            for (int y = h - 1; y >= 0; y--)
            {
                for (int x = 0; x < w; x++)
                    row[x] = (byte) indices[y * w + x];
                os.write(row);
            }
        }
        finally
        {
            os.close();
        }
    }

    static void writeShort(DataOutputStream os, int n) throws IOException
    {
        os.write(n & 0xff);
        os.write((n >> 8) & 0xff);
    }

    /**
     * Low 16 bits first, each low byte first: 54 goes out as 36 00 00 00.
     */
    static void writeInt(DataOutputStream os, int n) throws IOException
    {
        writeShort(os, n);
        writeShort(os, n >> 16);
    }
}
