package AlsaTor;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageDecoder;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Uses the com.sun JPEG codec, not javax.imageio.
 */
public class JpgUtil 
{
	/**
	 * Routine to write a JPEG image
	 * 
	 * @param os				- OutputStream
	 * @param img				- BufferedImage object
	 * @throws IOException 
	 */
	public void writeJPG(OutputStream os, BufferedImage img) throws IOException
	{
		// This does not close os; the caller owns the stream.
		JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(os);
		encoder.encode(img);		
	}

	/**
	 * Routine to read a JPEG image
	 * 
	 * @param is - InputStream
	 * @return BufferedImage object
	 * @throws IOException 
	 * @throws ImageFormatException 
	 */
	public BufferedImage readJPG(InputStream is) throws IOException, ImageFormatException
	{
		// This does not close is; the caller owns the stream.
		JPEGImageDecoder decoder = JPEGCodec.createJPEGDecoder(is);
		BufferedImage img = decoder.decodeAsBufferedImage();
		return img;
	}
}
