/*
 * Runs NQL graphics scripts that draw into in-memory images and save and reopen GIF, BMP and JPEG
 * files, then checks selected pixels of the files read back with ImageIO. One temp folder serves
 * the whole class; it is made once before the tests and emptied and removed after them. read also
 * asserts each saved image is 200 by 120, and assertSame compares two images pixel by pixel. GIF
 * and BMP results are compared exactly, while JPEG results are only checked within a colour
 * tolerance because that format is lossy.
 */
package AlsaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Graphics verbs: createimage, drawing verbs, pie charts, imagecopy, saveimage, openimage, closeimage. */
public class GraphicsTest {

	private static File dir;

	@BeforeClass
	public static void makeDir() throws Exception {
		dir = Files.createTempDirectory( "nqlimg" ).toFile();
	}

	@AfterClass
	public static void removeDir() {
		// listFiles is not recursive, which is enough because the tests only write plain files
		// into the folder.
		for ( File f : dir.listFiles() )
			f.delete();
		dir.delete();
	}

	private static String path( String sName ) {
		return new File( dir, sName ).getPath();
	}

	private static BufferedImage read( String sName ) throws Exception {
		BufferedImage img = ImageIO.read( new File( dir, sName ) );
		assertEquals( sName + " width", 200, img.getWidth() );
		assertEquals( sName + " height", 120, img.getHeight() );
		return img;
	}

	/**
	 * Compares ARGB values over a's width and height, so b must be at least as large; read has
	 * already checked both are 200 by 120.
	 */
	private static void assertSame( BufferedImage a, BufferedImage b ) {
		for ( int y = 0; y < a.getHeight(); y++ )
			for ( int x = 0; x < a.getWidth(); x++ )
				assertEquals( "pixel " + x + "," + y, a.getRGB( x, y ), b.getRGB( x, y ) );
	}

	@Test
	public void drawSaveAndOpenEachFormat() throws Exception {
		// The pie has two 50 slices. The first is given green and a label; the second has no
		// colour and takes the current draw colour, red. imagecopy copies the 50 by 40 block at
		// (10, 20) of #a into #c at (100, 70), so the rectangle pixel (30, 40) lands at (30 - 10 +
		// 100, 40 - 20 + 70) = (120, 90).
		NQLTestSupport.Result r = NQLTestSupport.run(
			"createimage #a, 200, 120\n"
			+ "drawpoint 5, 5\n"
			+ "drawwidth 3\n"
			+ "drawcolor \"#FF0000\"\n"
			+ "drawline 10, 10, 190, 10\n"
			+ "drawfont \"Dialog\", 12, \"U\"\n"
			+ "drawtext 10, 90, \"Text\"\n"
			+ "drawtextcenter 100, 90, \"Mid\"\n"
			+ "drawtextright 190, 90, \"End\"\n"
			+ "drawcircle 70, 20, 120, 60\n"
			+ "drawpie 130, 20, 25\n"
			+ "drawpieslice 50, \"#00FF00\", \"A\"\n"
			+ "drawpieslice 50\n"
			+ "drawstyle \"solid\"\n"
			+ "drawcolor \"#0000FF\"\n"
			+ "drawrectangle 10, 20, 60, 60\n"
			+ "createimage #c, 200, 120\n"
			+ "imagecopy #a, 10, 20, 50, 40, #c, 100, 70\n"
			+ "saveimage #a, \"" + path( "a.gif" ) + "\"\n"
			+ "saveimage #a, \"" + path( "a.bmp" ) + "\"\n"
			+ "saveimage #a, \"" + path( "a.jpg" ) + "\"\n"
			+ "saveimage #c, \"" + path( "c.gif" ) + "\"\n"
			+ "saveimage #c, \"" + path( "c.bmp" ) + "\"\n"
			+ "closeimage #a\n"
			+ "openimage #g, \"" + path( "a.gif" ) + "\"\n"
			+ "saveimage #g, \"" + path( "g.bmp" ) + "\"\n"
			+ "openimage #b, \"" + path( "a.bmp" ) + "\"\n"
			+ "saveimage #b, \"" + path( "b.gif" ) + "\"\n"
			+ "openimage #j, \"" + path( "a.jpg" ) + "\"\n"
			+ "saveimage #j, \"" + path( "j.gif" ) + "\"\n"
			+ "saveimage #j, \"" + path( "j.bmp" ) + "\"\n" );
		assertEquals( r.errorLog, 0, r.errors );

		BufferedImage gif = read( "a.gif" );
		BufferedImage bmp = read( "a.bmp" );
		for ( BufferedImage img : new BufferedImage[] { gif, bmp } ) {
			assertEquals( 0xFFFF0000, img.getRGB( 100, 10 ) );	// line
			assertEquals( 0xFF0000FF, img.getRGB( 30, 40 ) );	// solid rectangle, drawn after point, width and underline
			assertEquals( 0xFF00FF00, img.getRGB( 172, 28 ) );	// pie: first slice is the upper half
			assertEquals( 0xFFFF0000, img.getRGB( 160, 60 ) );	// second slice in the draw colour
			// An untouched corner keeps the white background.
			assertEquals( 0xFFFFFFFF, img.getRGB( 190, 110 ) );
		}
		for ( String sName : new String[] { "c.gif", "c.bmp" } ) {
			BufferedImage c = read( sName );
			assertEquals( sName, 0xFF0000FF, c.getRGB( 120, 90 ) );
			// The same spot in #c lies outside the copied block and so stays white.
			assertEquals( sName, 0xFFFFFFFF, c.getRGB( 30, 40 ) );
		}

		// Reopening a saved GIF and saving it as BMP, or the reverse, must keep every pixel
		// unchanged.
		assertSame( gif, read( "g.bmp" ) );
		assertSame( bmp, read( "b.gif" ) );
		for ( String sName : new String[] { "a.jpg", "j.gif", "j.bmp" } ) {
			int rgb = read( sName ).getRGB( 30, 40 );
			// The rectangle pixel must stay strongly blue, with the blue channel above 200 and red
			// below 60, allowing for JPEG loss.
			assertTrue( sName, ( rgb & 0xFF ) > 200 && ( ( rgb >> 16 ) & 0xFF ) < 60 );
		}
	}

	@Test
	public void closeimageFreesSlotAndName() {
		// Ten images are made and then all closed. #k must still be creatable afterwards, and
		// drawing on the closed #s0 must fail as an unknown session, which is the single expected
		// error.
		StringBuilder sb = new StringBuilder();
		for ( int i = 0; i < 10; i++ )
			sb.append( "createimage #s" ).append( i ).append( ", 10, 10\n" );
		for ( int i = 0; i < 10; i++ )
			sb.append( "closeimage #s" ).append( i ).append( "\n" );
		sb.append( "createimage #k, 10, 10\ndrawline #k, 0, 0, 9, 9\ndrawline #s0, 0, 0, 9, 9\n" );
		NQLTestSupport.Result r = NQLTestSupport.run( sb.toString() );
		assertEquals( r.errorLog, 1, r.errors );
		assertTrue( r.errorLog, r.errorLog.contains( "DRAWLINE - session id #s0 not found" ) );
	}

	@Test
	public void openimageReportsFilesThatAreNotImages() throws Exception {
		// Plain text under a .gif name must be reported as an OPENIMAGE error.
		Files.write( new File( dir, "x.gif" ).toPath(), "not an image".getBytes() );
		NQLTestSupport.Result r = NQLTestSupport.run( "openimage #x, \"" + path( "x.gif" ) + "\"\n" );
		assertEquals( 1, r.errors );
		assertTrue( r.errorLog, r.errorLog.contains( "Unable to OPENIMAGE" ) );
	}

	@Test
	public void openimageReadsGifWithPixelAspectRatio() throws Exception {
		NQLTestSupport.run( "createimage #p, 200, 120\nsaveimage #p, \"" + path( "p.gif" ) + "\"\n" );
		// In GIF89a the aspect ratio is (N + 15) / 64, so writing 49 into byte 12 of a blank saved
		// image gives 64 / 64 = 1.
		byte[] b = Files.readAllBytes( new File( dir, "p.gif" ).toPath() );
		b[12] = 49;	// pixel aspect ratio 1:1 in the screen descriptor
		Files.write( new File( dir, "p.gif" ).toPath(), b );
		NQLTestSupport.Result r = NQLTestSupport.run( "openimage #p, \"" + path( "p.gif" ) + "\"\nsaveimage #p, \"" + path( "p.bmp" ) + "\"\n" );
		assertEquals( r.errorLog, 0, r.errors );
		// The centre pixel must still decode as white after the GIF with the aspect byte set is
		// opened and resaved as BMP.
		assertEquals( 0xFFFFFFFF, read( "p.bmp" ).getRGB( 100, 60 ) );
	}
}
