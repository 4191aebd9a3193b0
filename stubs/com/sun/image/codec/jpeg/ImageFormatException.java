/*
 * Stand-in for com.sun.image.codec.jpeg, the JPEG codec package removed from the JDK; only the
 * members the project calls. The work is handed on to javax.imageio.
 */
package com.sun.image.codec.jpeg;

/** Thrown when the data given to the codec is not an image it can handle. */
public class ImageFormatException extends RuntimeException
{
    public ImageFormatException(String s)
    {
        super(s);
    }
}
