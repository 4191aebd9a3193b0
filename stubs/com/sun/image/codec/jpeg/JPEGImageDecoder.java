/*
 * Stand-in for com.sun.image.codec.jpeg, the JPEG codec package removed from the JDK; only the
 * members the project calls. The work is handed on to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Reads one JPEG image from the stream it was made for; the stream is not closed. */
public class JPEGImageDecoder
{
    private InputStream in;

    JPEGImageDecoder(InputStream in)
    {
        this.in = in;
    }

    public BufferedImage decodeAsBufferedImage() throws IOException, ImageFormatException
    {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg");
        ImageInputStream iis = ImageIO.createImageInputStream(in);
        if (!readers.hasNext() || iis == null)
            throw new ImageFormatException("no JPEG reader");
        ImageReader reader = readers.next();
        try
        {
            reader.setInput(iis, true, true);
            return reader.read(0);  // throws when the data is not a JPEG image
        }
        finally
        {
            reader.dispose();
            iis.close();
        }
    }
}
