package AlsaTor;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class GIFDec
{
    protected int       NoBitsPerPixel;
    protected int       ImageWidth;
    protected int       ImageHeight;
    private DataInputStream    dataIn = null;
    protected int[] pix;
    private boolean     bInterlaced = false;
    private boolean     bUseDefaultColorTable  = false;
    protected byte[]    reds;
    protected byte[]    greens;
    protected byte[]    blues;
    protected int       numColors              = 0;
    protected String    sErrMsg;


    public GIFDec( InputStream in )
    {
        dataIn = new DataInputStream(in);

        NoBitsPerPixel = 0;
        ImageWidth = 0;
        ImageHeight = 0;
        sErrMsg = "";
    }

    public GIFDec( DataInputStream in )
    {
        dataIn = in;

        NoBitsPerPixel = 0;
        ImageWidth = 0;
        ImageHeight = 0;
        sErrMsg = "";
    }

    private final byte readByte() throws IOException
    {
        int ch = dataIn.read();

        if(ch<0)
            throw new EOFException();

        return (byte)(ch);
    }

    private final int readUnsignedByte() throws IOException
    {
        int ch = dataIn.read();

        if(ch<0)
            throw new EOFException();

        return ch;
    }

    private final short readShort() throws IOException
    {
        int ch1 = dataIn.read();
        int ch2 = dataIn.read();

        if((ch1 | ch2)<0)
            throw new EOFException();
        
        return (short)((ch1 << 0) + (ch2 << 8));
    }

    private final int readUnsignedShort() throws IOException
    {
        int ch1 = dataIn.read();
        int ch2 = dataIn.read();

        if((ch1 | ch2)<0)
            throw new EOFException();
        
        return ((ch1 << 0) + (ch2 << 8));
    }

    private final char readChar() throws IOException
    {
        int ch1 = dataIn.read();
        int ch2 = dataIn.read();

        if((ch1 | ch2)<0)
            throw new EOFException();
        
        return (char)((ch1 << 0) + (ch2 << 8));
    }

    private final int readInt() throws IOException
    {
        int ch1 = dataIn.read();
        int ch2 = dataIn.read();
        int ch3 = dataIn.read();
        int ch4 = dataIn.read();
        
        if((ch1 | ch2 | ch3 | ch4)<0)
            throw new EOFException();
        
        return (ch1 << 0) + (ch2 << 8) + (ch3 << 16) + (ch4 << 24);
    }


    protected boolean readGif()
    {
        byte[]  buff = new byte[6];

        if(dataIn==null)
            return false;
        
        try
        {
            dataIn.read(buff);
            String sComp = new String(buff);

            if(!sComp.equalsIgnoreCase("GIF87a") && !sComp.equalsIgnoreCase("GIF89a"))
            {
                sErrMsg = new StringBuffer("GIF Format: ").append(
                        sComp).append(" not supported").toString();
                return false;
            }

            if(!ReadGIFScreenDesc())
            {
                sErrMsg = "GIF file header error";
                return false;
            }
 
            ReadGIFPalette( NoBitsPerPixel );

            if(!ReadGIFImageDesc())
            {
                sErrMsg = "GIF file header error";
                return false;
            }

            decodeImage();

            dataIn.close();
        }
        catch( Exception e )
        {
            sErrMsg = e.getMessage();
            return false;
        }

        return true;
    }


    private boolean ReadGIFScreenDesc()
    {
        try
        {
            readUnsignedShort();
            readUnsignedShort();

            byte packed = readByte();

            // extract NoBitsPerPixel (entry size in color table)
            if((packed & 0x80) != 0)
            {
                NoBitsPerPixel = (packed & 0x07) + 1;
            }
            else
            {
                // No Global color map, use the default color map
                bUseDefaultColorTable = true;
                // for the default color table, size is 0 (actual size=1)
                NoBitsPerPixel = 0;
            }

            // just read this byte to advance pointer to next byte
            readByte();

            byte aspect = readByte();

            // this value is usually zero
        }
        catch( Exception e )
        {
            return false;
        }

        return true;
    }


    private void ReadGIFPalette( int numBitsColorTable ) throws IOException
    {    
        // this value is the number of entries in the table
        numColors = (1 << numBitsColorTable);

        if(!bUseDefaultColorTable)
        {
            // Read the RGB entries in the color map
            reds = new byte[numColors];
            greens = new byte[numColors];
            blues = new byte[numColors];

            for(int loop = 0; loop < numColors; loop++)
            {
                reds[loop] = dataIn.readByte();
                greens[loop] = dataIn.readByte();
                blues[loop] = dataIn.readByte();
            }
        }
        else // use the default table
        {
            // since images only contain pointers to color table entries, the best
            // way to use the default grey table is to have all the color
            // vectors share memory space, so no separate identical vectors
            // are stored.
            reds = new byte[numColors];
            greens = reds;
            blues = reds;

            // entry zero is set to full intensity
            reds[0] = (byte)255;

            for(int loop = 1; loop<numColors; loop++)
                reds[loop] = (byte)(((loop - 1) * 255) / (numColors - 1));
        }
    }

    private void ReadGIFPalette() throws IOException
    {    
        byte    b[] = new byte[3];

        for(int i=0; i<256; i++)
            dataIn.read(b);
    }

    private boolean ReadGIFImageDesc() throws IOException
    {
        char sep = (char)dataIn.read();

        if(sep != ',')    // Find the separator character
        {
            byte[]  trash = new byte[7];

            dataIn.readFully(trash,0,7);

            sep = (char)dataIn.read();

            if(sep != ',')    // Find the separator character
            {
                sErrMsg = "GIF file format error";
                return false;
            }
        }

        readUnsignedShort();
        readUnsignedShort();

        ImageWidth = readUnsignedShort();
        ImageHeight = readUnsignedShort();

        byte nFlags = readByte();

        if((nFlags & 0x80) == 0x80)
        {
            // Local color tables are unsupported
            return false;
        }

        if((nFlags & 0x40) == 0x40)
        {
            bInterlaced = true;
            // Interlace currently unsupported
            return false;
        }

        pix = new int[ImageWidth*ImageHeight];

        return true;
    }

    private void decodeImage() throws IOException
    {
        int     height = ImageHeight;
        int     codeSize = dataIn.readByte();
        LZWExpander     lzwExp = new LZWExpander(dataIn, codeSize, false);
        byte[]           buf = new byte[ImageWidth];
        int             row;

        // decompress bits
        // Unravel the interlaced image if necessary ...
        // Do the 4 passes, each time calling decompress to expand an individual
        // row, then calling setPixels to store the pixel values
        if(bInterlaced)
        {
            // Do the first pass, every 8th row starting at row zero
            for(row = 0; row < height; row += 8)
            {
                lzwExp.decompress(buf);
                setPixels(row, buf);                
            }
    
            // second pass, every 8th row starting at row four
            for(row = 4; row < height; row += 8)
            {
                lzwExp.decompress(buf);
                setPixels(row, buf);                
            }

            // third pass, every 4th row starting at row two
            for(row = 2; row < height; row += 4)
            {
                lzwExp.decompress(buf);
                setPixels(row, buf);                
            }

            // fourth pass, every second row starting at row 1
            for(row = 1; row < height; row += 2)
            {
                lzwExp.decompress(buf);
                setPixels(row, buf);                
            }
        }
        else // not interlaced
        {
            int offset = 0;
    
            for(row = 0; row < height; row++)
            {
                lzwExp.decompress(buf);
                for(int i=0; i<buf.length; i++)
                    pix[i+offset] = buf[i] & 0xFF;
                int nLen = buf.length;
                offset += nLen;
            }
    
            lzwExp.gifFinishBlocks();
        }
    }

    // Writes one row of ImageWidth pixels into the pixel array at the
    // offset of that row
    private void setPixels(int row, byte[] buf)
    {
        int offset = ImageWidth * row;
    
        for(int i=0; i<buf.length; i++)
            pix[i+offset] = buf[i] & 0xFF;
    }
}
