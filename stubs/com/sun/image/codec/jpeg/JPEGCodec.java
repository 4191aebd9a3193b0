/*
 * Stand-in for com.sun.image.codec.jpeg, the JPEG codec package removed from the JDK; only the
 * members the project calls. The work is handed on to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.InputStream;
import java.io.OutputStream;

/** Makes JPEG encoders and decoders bound to a stream. */
public class JPEGCodec
{
    private JPEGCodec()
    {
    }

    public static JPEGImageEncoder createJPEGEncoder(OutputStream dest)
    {
        return new JPEGImageEncoder(dest);
    }

    public static JPEGImageDecoder createJPEGDecoder(InputStream src)
    {
        return new JPEGImageDecoder(src);
    }
}
