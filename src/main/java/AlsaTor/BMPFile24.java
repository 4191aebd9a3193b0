/*
 * Builds the whole file in one pass: a 54-byte header of little-endian fields written through
 * BmpImage.writeInt and writeShort, then h rows of w pixels taken from img with getRGB, each row
 * padded to a whole number of 4-byte words.
 */
package AlsaTor;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an image as an uncompressed 24-bit Windows bitmap. saveBitmap returns false and leaves
 * the reason in sErrMsg when the file cannot be written.
 */
public class BMPFile24
{
    protected String sErrMsg = "";

    public BMPFile24()
    {
    }

    public boolean saveBitmap(String sFileName, BufferedImage img, int w, int h)
    {
        // Each row holds 3 bytes per pixel rounded up to a multiple of 4: w = 5 gives 15 bytes,
        // and (15 + 3) & ~3 = 16.
        int nStride = (w * 3 + 3) & ~3;
        DataOutputStream os = null;
        try
        {
            os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new NQLStdFile(sFileName).getFileObj())));
            os.writeBytes("BM");
            // File size is the 54 header bytes plus the pixel data; for w = 5 and h = 2 that is 54
            // + 16 * 2 = 86.
            BmpImage.writeInt(os, 54 + nStride * h);
            BmpImage.writeInt(os, 0);
            BmpImage.writeInt(os, 54);
            BmpImage.writeInt(os, 40);
            BmpImage.writeInt(os, w);
            BmpImage.writeInt(os, h);
            BmpImage.writeShort(os, 1);
            BmpImage.writeShort(os, 24);
            BmpImage.writeInt(os, 0);   // no compression
            BmpImage.writeInt(os, nStride * h);
            BmpImage.writeInt(os, 2835);    // 72 dpi
            BmpImage.writeInt(os, 2835);
            BmpImage.writeInt(os, 0);
            BmpImage.writeInt(os, 0);
            // The buffer is reused for every row, and its padding bytes past w * 3 are never
            // assigned, so they stay zero.
            byte[] row = new byte[nStride];
            // rows are stored bottom-up, each pixel blue, green, red
            for (int y = h - 1; y >= 0; y--)
            {
                for (int x = 0; x < w; x++)
                {
                    // getRGB returns 0xAARRGGBB, so each byte cast keeps the low 8 bits and the
                    // alpha byte is dropped.
                    int rgb = img.getRGB(x, y);
                    row[x * 3] = (byte) rgb;
                    row[x * 3 + 1] = (byte) (rgb >> 8);
                    row[x * 3 + 2] = (byte) (rgb >> 16);
                }
                os.write(row);
            }
            os.close();
        }
        catch (IOException e)
        {
            sErrMsg = "Unable to write " + sFileName + " - " + e.getMessage();
            // The stream is closed here too, so a failed write still releases the file; an error
            // from that close is ignored.
            try { if (os != null) os.close(); } catch (IOException e2) {}
            return false;
        }
        return true;
    }
}
