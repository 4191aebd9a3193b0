/*
 * Stand-in for com.sun.image.codec.jpeg, the JPEG codec package removed from the JDK; only the
 * members the project calls. The work is handed on to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

/** Writes a BufferedImage as JPEG to the stream it was made for; the stream is not closed. */
public class JPEGImageEncoder
{
    private OutputStream out;

    JPEGImageEncoder(OutputStream out)
    {
        this.out = out;
    }

    public void encode(BufferedImage bi) throws IOException, ImageFormatException
    {
        // JPEG holds neither a palette nor alpha: such images are written as an RGB copy
        if (bi.getColorModel() instanceof IndexColorModel || bi.getColorModel().hasAlpha())
        {
            BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.createGraphics().drawImage(bi, 0, 0, null);
            bi = rgb;
        }
        if (!ImageIO.write(bi, "jpeg", out))
            throw new ImageFormatException("no JPEG writer for this image");
        out.flush();
    }
}
