/*
 * Implements the image commands of the interpreter held in nql: each public method reads its
 * arguments from nql.sItem, nql.nItemType and nql.nParams, picks a session slot, delegates to an
 * inner GraphicSession and reports failure through nql.reportError and nql.bFailed. Up to ten
 * sessions live in two parallel arrays, and nCurrSess persists between calls, so a command given
 * without a session id acts on whichever slot was chosen last. Each GraphicSession draws into
 * buffImage; an image built by createimage also keeps a second copy with a fixed 256-colour
 * palette that mirrors every drawing call and is what saveimage writes as BMP. Pie charts are
 * stateful: drawpie must run first, then drawpieslice calls add wedges until their percentages
 * reach 100.
 */
package AlsaTor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class NQLGraphics {
    /**
     * Bounds both parallel arrays below; a slot index always refers to the same position in each.
     */
    private final int MAX_GRAPHIC_SESSIONS = 10; 
    NQL nql;
    /**
     * A null entry marks a free slot; CreateSession looks for null here, not for an empty name.
     */
    private GraphicSession [] graphSess = new GraphicSession[MAX_GRAPHIC_SESSIONS];
    /**
     * Session names, parallel to graphSess; an empty string means the slot has no name, either
     * because it is unused or because its image was created without a session id.
     */
    private String [] sSessionID = new String[MAX_GRAPHIC_SESSIONS];
    /**
     * Counts only slots reserved through CreateSession, so CreateSession can refuse early once it
     * reaches MAX_GRAPHIC_SESSIONS.
     */
    private int nSessions; // number of active image sessions
    private int nSessIndex; // session id found in index
    /**
     * Slot every command works on; it starts at 0 and is only changed when a session id is given,
     * so unnamed commands keep using the last selected slot.
     */
    private int nCurrSess;

    /**
     * Starts with no sessions, every name empty and slot 0 current.
     */
    public NQLGraphics (NQL nql) {
        this.nql = nql;
        nSessions = 0;
        nSessIndex = 0;
        nCurrSess=0;
        // Initialize session and sessionID arrays
        for (int i=0; i < MAX_GRAPHIC_SESSIONS; i++) {
            graphSess[i]=null;
            sSessionID[i]="";
        }
    }
    
    
    /**
     * Linear scan that compares sID with each stored name; on a miss nSessIndex keeps its old
     * value, so callers must check the result before using it. An empty sID matches the first slot
     * whose name is empty.
     */
    private boolean IndexSession(String sID)
    { // finds a Session ID in the Sessions array - sets nSessIndex and returns true if found
        boolean bFound=false;
        for (int i=0; i < MAX_GRAPHIC_SESSIONS; i++) {
            if (sID.equals(sSessionID[i])) {
                bFound = true;
                nSessIndex=i;
                // Pushing i to the limit ends the loop, so with duplicate names the lowest slot
                // wins.
                i = MAX_GRAPHIC_SESSIONS;
            }
        }
        return bFound;
    }

    /**
     * Only reserves a name and slot index; the caller must store a GraphicSession in graphSess
     * afterwards, because until then the slot is still null and a second CreateSession would pick
     * it again. Names are not checked for duplicates.
     */
    private boolean CreateSession(String sID)
    { // registers a new session in a free slot - returns false if no more available
        boolean bCreated=false;
        // Checked before the scan so a full table costs no search.
        if (nSessions == MAX_GRAPHIC_SESSIONS)
            return false; // no more image sessions available
        for (int i=0; i < MAX_GRAPHIC_SESSIONS; i++) {
            // Freedom is judged by the session object, so a slot whose name was cleared but whose
            // object is still set is not reused.
            if (graphSess[i]==null) {
                sSessionID[i]=sID;
                nSessIndex = i;
                nCurrSess=nSessIndex;
                nSessions++;
                bCreated=true;
                i=MAX_GRAPHIC_SESSIONS;
            }
        }
        // False here only when the count is below the limit but no slot holds null.
        return bCreated;
    }

/*----------------------------------------------------------------*/

    public void createimage()
    {
        // Index of the first ordinary argument; it becomes 2 when item 1 is a session id.
        int nStart=1;
        // item type 5 marks a session id as first parameter
        if (nql.nItemType[1] == 5) {
            // Reserves the slot before the size is known, so the zero-size check below has to undo
            // the reservation.
            if (!CreateSession(nql.sItem[1])) {
                nql.reportError("Unable to CREATEIMAGE - the maximum image sessions are open.");
                nql.bFailed=true;
                return;
            }
            nStart=2;
            nCurrSess=nSessIndex;
        } 
        // Runs after the session id has been read, so item 1 is matched as given.
        nql.reduceExpressions();
        // For createimage "pic", 200, 100 the width comes from item 2 and the height from item 3;
        // without the session id they are items 1 and 2.
        int nWidth = nql.toInt(nql.sItem[nStart]);
        int nHeight = nql.toInt(nql.sItem[nStart+1]);
        // Only zero is rejected here; any other value goes straight to the image constructor.
        if (nWidth == 0 || nHeight == 0) {
            nql.reportError("Unable to CREATEIMAGE - invalid width and/or height given");
            nql.bFailed = true;
            // Undoes CreateSession by clearing the name and count; the graphSess slot was never
            // filled, so it is already null.
            if (nStart == 2) {
                sSessionID[nCurrSess]="";
                nSessions--;
            }
            return;
        }
        // Replaces whatever session object the slot held, then builds a blank white image with a
        // black pen.
        graphSess[nCurrSess]= new GraphicSession();
        graphSess[nCurrSess].makeImage(nWidth, nHeight);
        nql.bFailed=false;
    } // createimage()

/*----------------------------------------------------------------*/

    public void openimage() {
    // Same session handling as createimage: a session id reserves a new slot before the file is
    // read.
    int nStart=1;
        if (nql.nItemType[1] == 5) {
            if (!CreateSession(nql.sItem[1])) {
                nql.reportError("Unable to OPENIMAGE - the maximum image sessions are open.");
                nql.bFailed=true;
                return;
            }
            nStart=2;
            nCurrSess=nSessIndex;
        } 

        // The file name or URL is the first ordinary argument after expressions are reduced.
        nql.reduceExpressions();
        String sImage = nql.sItem[nStart];
        boolean bUrl=false;
        boolean bBmp=false;
        // lastIndexOf takes the final dot, so "logo.v2.gif" yields ".gif"; a name with no dot at
        // all is refused.
        int nPos=sImage.lastIndexOf('.');
        if (nPos < 0) {
            nql.reportError("Unable to OPENIMAGE - malformed filename.");
            nql.bFailed=true;
            return;
        }
        // The scheme marker must appear after at least one character, so a name starting with
        // "://" is treated as a file.
        if (sImage.indexOf("://") > 0) bUrl=true; // is an internet URL
        // The extension keeps its dot and is lower-cased, so ".JPG" and ".jpg" are handled alike.
        String sExt = sImage.substring(nPos);
        sExt = sExt.toLowerCase();
        if (sExt.equals(".bmp")) bBmp=true;
        // reset current image session
        graphSess[nCurrSess]= new GraphicSession();
        // Each open method returns false and leaves its reason in sErrMsg, which is appended to
        // the reported error.
        if (sExt.equals(".jpg")) 
        {    // attempt to open image
            if (graphSess[nCurrSess].openJPG(sImage, bUrl)) nql.bFailed=false;
            else {
                nql.reportError("Unable to OPENIMAGE - "+graphSess[nCurrSess].sErrMsg);
                nql.bFailed=true;
            }
        } 
        else if (sExt.equals(".gif")) 
        {    // attempt to load image
            if (graphSess[nCurrSess].openGIF(sImage, bUrl)) nql.bFailed=false;
            else {
                nql.reportError("Unable to OPENIMAGE - "+graphSess[nCurrSess].sErrMsg);
                nql.bFailed=true;
            }
        }
        else if (sExt.equals(".bmp")) 
        {    // attempt to load image
            if (graphSess[nCurrSess].openBMP(sImage, bUrl)) nql.bFailed=false;
            else {
                nql.reportError("Unable to OPENIMAGE - "+graphSess[nCurrSess].sErrMsg);
                nql.bFailed=true;
            }
        }
        else // error - filetype not supported
        {
            // By this point the slot already holds a fresh session with no image, so later drawing
            // calls in it return without effect.
            nql.reportError("Unable to OPENIMAGE - "+sExt+" format not supported");
            nql.bFailed=true;
        }
    } // openimage()

/*----------------------------------------------------------------*/
    public void backcolor() {
        // Looks up an existing session rather than creating one; an unknown id stops the command.
        int nStart=1;
        if (nql.nItemType[1] == 5) {
            if (!IndexSession(nql.sItem[1])) {
                nql.reportError("Unable to BACKCOLOR - session id "+nql.sItem[1]+" not found.");
                nql.bFailed=true;
                return;
            }
            nStart=2;
            nCurrSess=nSessIndex;
        } 
        
        nql.reduceExpressions();
        String sColor = nql.sItem[nStart];
        // A leading '#' selects the six-hex-digit form: "#FF8000" gives substrings "FF", "80" and
        // "00", which Integer.decode reads as 255, 128 and 0. A shorter string throws
        // StringIndexOutOfBoundsException, which is not caught here.
        if (sColor.indexOf('#') == 0) { 
            sColor = sColor.substring(1);
            Integer decoded = Integer.decode("#"+sColor.substring(0,2));
            int nRed = decoded.intValue();
            decoded = Integer.decode("#"+sColor.substring(2,4));
            int nGreen = decoded.intValue();
            decoded = Integer.decode("#"+sColor.substring(4,6));
            int nBlue = decoded.intValue();
            // Only stores the colour; nothing is repainted, and it is used later as the box
            // painted behind text.
            graphSess[nCurrSess].setbackcolorHTML(nRed, nGreen, nBlue);
        } else {
            // Any other text is read as an int that Color treats as 0xRRGGBB, so 16711680
            // (0xFF0000) is pure red.
            int nColor = nql.toInt(sColor);
            graphSess[nCurrSess].setbackcolorInt(nColor);
        }
    } // backcolor

/*----------------------------------------------------------------*/
    public void drawcircle() {
        // The four numbers are two corner points of the bounding box, not a centre and radius.
        int x1, y1, x2, y2;
        int nStart=1;
        if (nql.nItemType[1] == 5) {
            if (!IndexSession(nql.sItem[1])) {
                nql.reportError("Unable to DRAWCIRCLE - session id "+nql.sItem[1]+" not found.");
                nql.bFailed=true;
                return;
            }
            nStart=2;
            nCurrSess=nSessIndex;
        } 

        // Reduced after the session lookup so the session id in item 1 is matched as written.
        nql.reduceExpressions();
        String sParam = nql.sItem[nStart];
        x1= nql.toInt(sParam);
        sParam = nql.sItem[nStart+1];
        y1= nql.toInt(sParam);
        sParam = nql.sItem[nStart+2];
        x2= nql.toInt(sParam);
        sParam = nql.sItem[nStart+3];
        y2= nql.toInt(sParam);
        // For drawcircle 10, 20, 60, 70 the session draws an oval in the 50 by 50 box whose
        // top-left is (10,20), which is a circle of diameter 50.
        graphSess[nCurrSess].drawCircle(x1,y1,x2,y2);
    }

/*----------------------------------------------------------------*/
    public void drawcolor()
    {

        // Same lookup-then-reduce pattern as backcolor; only the target pen colour differs.
        int nStart=1;
        if (nql.nItemType[1] == 5) {
            if (!IndexSession(nql.sItem[1])) {
                nql.reportError("Unable to DRAWCOLOR - session id "+nql.sItem[1]+" not found.");
                nql.bFailed=true;
                return;
            }
            nStart=2;
            nCurrSess=nSessIndex;
        } 

        nql.reduceExpressions();
        String sColor = nql.sItem[nStart];
        // Same "#RRGGBB" parsing as backcolor, with the same need for six hex digits.
        if (sColor.indexOf('#') == 0) { 
            sColor = sColor.substring(1);
            Integer decoded = Integer.decode("#"+sColor.substring(0,2));
            int nRed = decoded.intValue();
            decoded = Integer.decode("#"+sColor.substring(2,4));
            int nGreen = decoded.intValue();
            decoded = Integer.decode("#"+sColor.substring(4,6));
            int nBlue = decoded.intValue();
            // Sets the pen on the working image and, for created images, on the palette copy too.
            graphSess[nCurrSess].setdrawcolorHTML(nRed, nGreen, nBlue);
        } else {
            int nColor = nql.toInt(sColor);
            // A plain integer is taken as 0xRRGGBB.
            graphSess[nCurrSess].setdrawcolorInt(nColor);
        }
    } // drawcolor()
/*----------------------------------------------------------------*/
    public void drawfont()
    {
        // Arguments after the optional session id are face name, point size and a style string.
        int nStart=1;
        if (nql.nItemType[1] == 5) {
            if (!IndexSession(nql.sItem[1])) {
                nql.reportError("Unable to DRAWFONT - session id "+nql.sItem[1]+" not found.");
                nql.bFailed=true;
                return;
            }
            nStart=2;
            nCurrSess=nSessIndex;
        } 

        nql.reduceExpressions();
        String sFace = nql.sItem[nStart];
        String sSize = nql.sItem[nStart+1];
        int nSize = nql.toInt(sSize);
        String sStyle = nql.sItem[nStart+2];
        graphSess[nCurrSess].setFont(sFace, nSize, sStyle);
    } // drawfont()
/*----------------------------------------------------------------*/

    public void drawline()
    {
        // Two end points of the line, in image pixels.
        int x1, y1, x2, y2;
        int nStart=1;
        if (nql.nItemType[1] == 5) {
            if (!IndexSession(nql.sItem[1])) {
                nql.reportError("Unable to DRAWLINE - session id "+nql.sItem[1]+" not found.");
                nql.bFailed=true;
                return;
            }
            nStart=2;
            nCurrSess=nSessIndex;
        } 
        nql.reduceExpressions();
        String sParam = nql.sItem[nStart];
        x1= nql.toInt(sParam);
        sParam = nql.sItem[nStart+1];
        y1= nql.toInt(sParam);
        sParam = nql.sItem[nStart+2];
        x2= nql.toInt(sParam);
        sParam = nql.sItem[nStart+3];
        y2= nql.toInt(sParam);
        // Drawn with the current pen colour and stroke width.
        graphSess[nCurrSess].drawLine(x1,y1,x2,y2);
    } // drawline
/*----------------------------------------------------------------*/
    public void drawpoint() {
        // A single pixel position.
        int x, y;
        int nStart=1;
        if (nql.nItemType[1] == 5) {
            if (!IndexSession(nql.sItem[1])) {
                nql.reportError("Unable to DRAWPOINT - session id "+nql.sItem[1]+" not found.");
                nql.bFailed=true;
                return;
            }
            nStart=2;
            nCurrSess=nSessIndex;
        } 

        nql.reduceExpressions();
        String sParam = nql.sItem[nStart];
        x= nql.toInt(sParam);
        sParam = nql.sItem[nStart+1];
        y= nql.toInt(sParam);
        // drawPoint forces a one-pixel stroke, so drawwidth does not enlarge points.
        graphSess[nCurrSess].drawPoint(x,y);
    } // drawpoint
/*----------------------------------------------------------------*/

    public void drawrectangle()
    {
        // Corner points as in drawcircle; the session converts them to width and height.
        int x1, y1, x2, y2;
        int nStart=1;
        if (nql.nItemType[1] == 5) {
            if (!IndexSession(nql.sItem[1])) {
                nql.reportError("Unable to DRAWRECTANGLE - session id "+nql.sItem[1]+" not found.");
                nql.bFailed=true;
                return;
            }
            nStart=2;
            nCurrSess=nSessIndex;
        } 

        nql.reduceExpressions();
        String sParam = nql.sItem[nStart];
        x1= nql.toInt(sParam);
        sParam = nql.sItem[nStart+1];
        y1= nql.toInt(sParam);
        sParam = nql.sItem[nStart+2];
        x2= nql.toInt(sParam);
        sParam = nql.sItem[nStart+3];
        y2= nql.toInt(sParam);
        // Filled or outlined depending on the style chosen by drawstyle.
        graphSess[nCurrSess].drawRect(x1,y1,x2,y2);
    } // drawrectangle

/*----------------------------------------------------------------*/
    public void drawstyle()
    {
        // Accepts only "hollow" or "solid", in any letter case.
        int nStart=1;
        if (nql.nItemType[1] == 5) {
            if (!IndexSession(nql.sItem[1])) {
                nql.reportError("Unable to DRAWSTYLE - session id "+nql.sItem[1]+" not found.");
                nql.bFailed=true;
                return;
            }
            nStart=2;
            nCurrSess=nSessIndex;
        } 
        nql.reduceExpressions();
        String sStyle=nql.sItem[nStart];
        // The value is written straight into the session's field and affects later circles,
        // rectangles and pie slices.
        if (sStyle.equalsIgnoreCase("hollow")) graphSess[nCurrSess].nDrawStyle = 0;
        else if (sStyle.equalsIgnoreCase("solid")) graphSess[nCurrSess].nDrawStyle= 1;
        else {
            // An unknown word leaves the current style and the pie flag unchanged.
            nql.reportError("Unable to DRAWSTYLE - invalid argument: "+sStyle);
            nql.bFailed=true;
            return;
        }
        graphSess[nCurrSess].bUserSetDrawStyle=true; // for piechart 
    } // drawstyle()
/*----------------------------------------------------------------*/
    public void drawtext() {
        // nDegrees stays 0 unless an extra angle argument follows the text.
        int nX, nY, nDegrees;
        String sText;
        boolean bIsSess=false;
        int nStart=1;
        if (nql.nItemType[1] == 5) {
            if (!IndexSession(nql.sItem[1])) {
                nql.reportError("Unable to DRAWTEXT - session id "+nql.sItem[1]+" not found.");
                nql.bFailed=true;
                return;
            }
            nStart=2;
            nCurrSess=nSessIndex;
            bIsSess=true;
        } 
        // Item order after the optional session id is x, y, text and an optional angle.
        nql.reduceExpressions();
        nX = nql.toInt(nql.sItem[nStart]);
        nY = nql.toInt(nql.sItem[nStart+1]);
        sText = nql.sItem[nStart+2];
        nDegrees=0; // if no angle given
        // The angle is the fourth ordinary argument, so it is item 4 without a session id and item
        // 5 with one; nParams must exceed 3 or 4 respectively for it to exist.
        if (!bIsSess) {
            if (nql.nParams > 3) nDegrees=nql.toInt(nql.sItem[4]);
        } else {
            if (nql.nParams > 4) nDegrees=nql.toInt(nql.sItem[5]);
        }
        // Only a positive angle rotates; zero or a negative value draws the text level.
        if (nDegrees > 0) graphSess[nCurrSess].setTextAngle(nDegrees,nX,nY);
        graphSess[nCurrSess].drawText(nX, nY, sText);
        // Restores the saved transform so later drawing is not rotated.
        if (nDegrees > 0) graphSess[nCurrSess].resetTextAngle();
    } // drawtext()
/*----------------------------------------------------------------*/
    public void drawtextcenter()
    {
        // Same arguments as drawtext; x names the horizontal centre of the text.
        int nX, nY, nDegrees;
        String sText;
        boolean bIsSess=false;
        int nStart=1;
        if (nql.nItemType[1] == 5) {
            if (!IndexSession(nql.sItem[1])) {
                nql.reportError("Unable to DRAWTEXTCENTER - session id "+nql.sItem[1]+" not found.");
                nql.bFailed=true;
                return;
            }
            nStart=2;
            nCurrSess=nSessIndex;
            bIsSess=true;
        } 
        nql.reduceExpressions();
        nX = nql.toInt(nql.sItem[nStart]);
        nY = nql.toInt(nql.sItem[nStart+1]);
        sText = nql.sItem[nStart+2];
        nDegrees=0; // if no angle given
        // Angle position follows the same rule as drawtext.
        if (!bIsSess) {
            if (nql.nParams > 3) nDegrees=nql.toInt(nql.sItem[4]);
        } else {
            if (nql.nParams > 4) nDegrees=nql.toInt(nql.sItem[5]);
        }
        // Rotation pivots on the given point, before the text is shifted left by half its width.
        if (nDegrees > 0) graphSess[nCurrSess].setTextAngle(nDegrees,nX,nY);
        graphSess[nCurrSess].drawTextCentered(nX, nY, sText);
        if (nDegrees > 0) graphSess[nCurrSess].resetTextAngle();
    } // drawtextcenter()
/*----------------------------------------------------------------*/
    public void drawtextright()
    {
        // Same arguments as drawtext; x names where the text ends.
        int nX, nY, nDegrees;
        String sText;
        boolean bIsSess=false;
        int nStart=1;
        if (nql.nItemType[1] == 5) {
            if (!IndexSession(nql.sItem[1])) {
                nql.reportError("Unable to DRAWTEXTRIGHT - session id "+nql.sItem[1]+" not found.");
                nql.bFailed=true;
                return;
            }
            nStart=2;
            nCurrSess=nSessIndex;
            bIsSess=true;
        } 
        nql.reduceExpressions();
        nX = nql.toInt(nql.sItem[nStart]);
        nY = nql.toInt(nql.sItem[nStart+1]);
        sText = nql.sItem[nStart+2];
        nDegrees=0; // if no angle given
        // Angle position follows the same rule as drawtext.
        if (!bIsSess) {
            if (nql.nParams > 3) nDegrees=nql.toInt(nql.sItem[4]);
        } else {
            if (nql.nParams > 4) nDegrees=nql.toInt(nql.sItem[5]);
        }
        // Rotation pivots on the given point, before the text is shifted left by its full width.
        if (nDegrees > 0) graphSess[nCurrSess].setTextAngle(nDegrees,nX,nY);
        graphSess[nCurrSess].drawTextRight(nX, nY, sText);
        if (nDegrees > 0) graphSess[nCurrSess].resetTextAngle();
    } // drawtextright
/*----------------------------------------------------------------*/

    public void drawwidth()
    {
        // Takes one number, the pen width in pixels.
        int nStart=1;
        if (nql.nItemType[1] == 5) {
            if (!IndexSession(nql.sItem[1])) {
                nql.reportError("Unable to DRAWWIDTH - session id "+nql.sItem[1]+" not found.");
                nql.bFailed=true;
                return;
            }
            nStart=2;
            nCurrSess=nSessIndex;
        } 
        nql.reduceExpressions();
        // Applies to later lines, outlines and arcs; drawpoint overrides it with a one-pixel
        // stroke.
        graphSess[nCurrSess].setDrawWidth(nql.toInt(nql.sItem[nStart]));
    } // drawwidth

/*----------------------------------------------------------------*/

    public void imagecopy() {
        // Syntax is imagecopy src, sx, sy, sw, sh, dst, dx, dy, with both sessions named.
        int sx,sy,sw,sh,dx,dy;
        Raster rast;
        // Reduced before the type checks, unlike the other commands, so item types are tested
        // after reduction.
        nql.reduceExpressions();
        if (nql.nItemType[1] == 5) { 
            // Item 6 must be the destination session id; without it the coordinates would be
            // misread.
            if (nql.nItemType[6] != 5) {
                nql.reportError("Unable to IMAGECOPY - syntax error - parameter 5 must be session id.");
                nql.bFailed=true;
                return;
            }
            if (!IndexSession(nql.sItem[1])) {
                nql.reportError("Unable to IMAGECOPY - session id "+nql.sItem[1]+" not found.");
                nql.bFailed=true;
                return;
            }
            nCurrSess=nSessIndex;
            // Source rectangle as top-left corner plus width and height.
            sx = nql.toInt(nql.sItem[2]);
            sy = nql.toInt(nql.sItem[3]);
            sw = nql.toInt(nql.sItem[4]);
            sh = nql.toInt(nql.sItem[5]);
            // Returns a copy of the region, or null with the reason in that session's sErrMsg.
            rast = graphSess[nCurrSess].getRect(sx,sy,sw,sh);
            if (rast == null) {
                nql.reportError("Unable to IMAGECOPY - Exception occurred copying from first image - "+graphSess[nCurrSess].sErrMsg);
                nql.bFailed=true;
                return;
            }
            if (!IndexSession(nql.sItem[6])) {
                nql.reportError("Unable to IMAGECOPY - second session id "+nql.sItem[6]+" not found.");
                nql.bFailed=true;
                rast=null;
                return;
            }
            // Switches the current session to the destination, so later unnamed commands draw
            // there.
            nCurrSess=nSessIndex;
            dx = nql.toInt(nql.sItem[7]);
            dy = nql.toInt(nql.sItem[8]);
            // The copied raster keeps its source coordinates and setRect adds the offset to them,
            // so the offset must be destination minus source: copying from (10,20) to (100,50)
            // gives offsets 90 and 30, and pixel (10,20) lands at (100,50).
            dx -= sx;
            dy -= sy;
            if (!graphSess[nCurrSess].pasteRect(rast,dx,dy)) {
                nql.reportError("Unable to IMAGECOPY - Exception occurred copying to second image - "+graphSess[nCurrSess].sErrMsg);
                nql.bFailed=true;
                rast=null;
                return;
            }
            nql.bFailed=false;
            rast=null;
        }
        else
        {
            // Without a source session id nothing is copied.
            nql.reportError("Unable to IMAGECOPY - syntax error - first image session not defined.");
            nql.bFailed=true;
            return;
        }
    } // imagecopy()

/*----------------------------------------------------------------*/
    public void saveimage() {
        // The extension of the target name chooses the writer.
        String sFileName, sExt;
        int nPos;
        int nStart=1;
        if (nql.nItemType[1] == 5) {
            if (!IndexSession(nql.sItem[1])) {
                nql.reportError("Unable to SAVEIMAGE - session id "+nql.sItem[1]+" not found.");
                nql.bFailed=true;
                return;
            }
            nStart=2;
            nCurrSess=nSessIndex;
        } 
        // The file name is the first ordinary argument after reduction.
        nql.reduceExpressions();
        sFileName = nql.sItem[nStart];
        // Get filetype extension
        nPos = sFileName.lastIndexOf('.');
        // A value below 1 rejects both a name with no dot and one whose only dot is its first
        // character, such as ".gif".
        if (nPos < 1) {
            nql.reportError("Unable to SAVEIMAGE - invalid file name: "+sFileName+".\nUse a name with an extension of bmp, gif or jpg.");
            nql.bFailed=true;
            return;
        }
        // Get extension
         sExt = sFileName.substring(nPos);
         // Lower-cased so ".BMP" and ".bmp" are handled alike.
         sExt = sExt.toLowerCase();
        if (sExt.equals(".bmp")) 
        {
            // saveBMP writes the palette copy for created images and the working image for opened
            // ones.
            if(!graphSess[nCurrSess].saveBMP(sFileName)) 
            {
                nql.reportError("Unable to SAVEIMAGE - "+graphSess[nCurrSess].sErrMsg);
                nql.bFailed=true;
                return;
            }
            else 
            {
                nql.bFailed=false;
            }
        }
        else if (sExt.equals(".gif")) 
        {
            // saveGIF converts images without a palette to an indexed copy before encoding.
            if(graphSess[nCurrSess].saveGIF(sFileName)) 
            {
                nql.bFailed=false;
            } 
            else 
            {
                nql.reportError("Unable to SAVEIMAGE - "+graphSess[nCurrSess].sErrMsg);
                nql.bFailed=true;
            }
        }
        else if (sExt.equals(".jpg")) 
        {
            // JPEG is written from the working image, whatever kind it is.
            if(graphSess[nCurrSess].saveJPG(sFileName)) 
            {
                nql.bFailed=false;
            } 
            else 
            {
                nql.reportError("Unable to SAVEIMAGE - "+graphSess[nCurrSess].sErrMsg);
                nql.bFailed=true;
            }
        }
        else 
        {
            // An unknown extension is reported through nql.show rather than nql.reportError.
            nql.show("saveimage: Type "+sExt+" not avilable");
            nql.bFailed=true;
        }
    } // saveimage
    
/*----------------------------------------------------------------*/

    public void closeimage() {
        // With no arguments the current session is closed; an argument is matched as written,
        // since expressions are not reduced here.
        if (nql.nParams > 0) {
            if (!IndexSession(nql.sItem[1])) {
                nql.reportError("Unable to CLOSEIMAGE - session id: "+nql.sItem[1]+" not found.");
                nql.bFailed=true;
                return;
            }
            nCurrSess=nSessIndex;
        }
        // Releases graphics contexts and image buffers before the slot is emptied.
        graphSess[nCurrSess].cleanup();
        // The slot and its name are free again for CreateSession.
        graphSess[nCurrSess]=null;
        // Only named slots were counted by CreateSession, so an unnamed slot leaves the count
        // unchanged.
        if (sSessionID[nCurrSess].length() > 0) nSessions--;
        sSessionID[nCurrSess]="";
    }
    
/*----------------------------------------------------------------*/
    
    public void drawpie() {
        // The pie is given by its top-left corner and radius.
        int x1, y1;
        int radius;
        // get index
        int nStart=1;
        if (nql.nItemType[1] == 5) {
            if (!IndexSession(nql.sItem[1])) {
                nql.reportError("Unable to DRAWPIE - session id "+nql.sItem[1]+" not found.");
                nql.bFailed=true;
                return;
            }
            nStart=2;
            nCurrSess=nSessIndex;
        } 

        // Reduced after the session lookup, as in the drawing commands.
        nql.reduceExpressions();
        String sParam = nql.sItem[nStart];
        x1= nql.toInt(sParam); // x
        sParam = nql.sItem[nStart+1];
        y1= nql.toInt(sParam); // y
        sParam = nql.sItem[nStart+2];
        radius= nql.toInt(sParam);
        // Only records the bounding square and starts a new fill total; nothing is drawn until
        // slices are added.
        graphSess[nCurrSess].drawPie(x1,y1,radius);
    } // drawpie

/*----------------------------------------------------------------*/
    
    public void drawpieslice() {
        // Slice size as a percentage of the whole pie.
        double dPercent;
        boolean bIsSess=false;

        // get index
        int nStart=1;
        if (nql.nItemType[1] == 5) {
            if (!IndexSession(nql.sItem[1])) {
                nql.reportError("Unable to DRAWPIESLICE - session id "+nql.sItem[1]+" not found.");
                nql.bFailed=true;
                return;
            }
            nStart=2;
            nCurrSess=nSessIndex;
            bIsSess=true;
        } 

        // Checked before reduction: a slice needs a pie begun by drawpie that has not yet reached
        // 100 percent.
        if (!graphSess[nCurrSess].bPieInProcess) {
            nql.reportError("Unable to DRAWPIESLICE - piechart not created - use drawpie");
            nql.bFailed = true;
            return;
        }
        
        nql.reduceExpressions();
        // parse % for parameter
        dPercent=0;
        // "25%" and "25" both give 25.0; other text makes Double.parseDouble throw
        // NumberFormatException.
        String sPercent=nql.sItem[nStart];
        int nPos = sPercent.indexOf('%');
        if (nPos == -1) {
            dPercent = Double.parseDouble(sPercent);
        } else {
            sPercent = sPercent.substring(0,nPos);
            dPercent = Double.parseDouble(sPercent);
        }
        // get color if any
        String sColor=new String();
        
        // The colour is the next item after the percentage, present when nParams exceeds nStart in
        // both the plain and the session form.
        if (nql.nParams > nStart) {
            sColor = nql.sItem[nStart+1];
        } else {
            sColor = "-1"; // indicates draw with last drawcolor
        }
        // get legend if any
        String sLegend=new String();
        int nDegrees=0;
        // Legend and angle come third and fourth among the ordinary arguments, so the required
        // count is one higher when a session id takes item 1.
        if (!bIsSess) 
        {
            if (nql.nParams > 2) 
            {
               sLegend = nql.sItem[nStart+2];
            }
            if (nql.nParams > 3) 
            {
                nDegrees=nql.toInt(nql.sItem[nStart+3]);
            }
        } 
        else 
        {
            if (nql.nParams > 3) 
            {
                sLegend = nql.sItem[nStart+2];
            }
            if (nql.nParams > 4)
            {
                nDegrees=nql.toInt(nql.sItem[nStart+3]);
            }
        }

        // A "#RRGGBB" colour uses the RGB overload, which always sets its own colour.
        if (sColor.indexOf('#') == 0) { 
            sColor = sColor.substring(1);
            Integer decoded = Integer.decode("#"+sColor.substring(0,2));
            int nRed = decoded.intValue();
            decoded = Integer.decode("#"+sColor.substring(2,4));
            int nGreen = decoded.intValue();
            decoded = Integer.decode("#"+sColor.substring(4,6));
            int nBlue = decoded.intValue();
            graphSess[nCurrSess].addSlicePie(dPercent,nRed,nGreen,nBlue,sLegend,nDegrees);
        } else {
            // When toInt yields -1 the int overload keeps the current pen colour for the slice.
            int nColor = nql.toInt(sColor);
            graphSess[nCurrSess].addSlicePie(dPercent,nColor,sLegend,nDegrees);
        }
    } // drawpieslice

/*----------------------------------------------------------------*/

    public void terminate()
    {
        // Releases every session still present; names and nSessions are left as they are.
        for (int n=0; n < MAX_GRAPHIC_SESSIONS; n++) {
            if (graphSess[n] != null) {
                graphSess[n].cleanup();
                graphSess[n]= null;
            }
        }
    } // terminate()

/*----------------------------------------------------------------*/
    public class GraphicSession {
        /**
         * Working drawing context for buffImage; it is null until an image is made or opened, and
         * every drawing method returns early while it is null.
         */
        private Graphics2D graph = null;
        private BufferedImage buffImage = null;
        /**
         * Palette copy created only by makeImage; while bNewImage is true every drawing call is
         * repeated on it through graphBMP.
         */
        private BufferedImage buffImageBMP = null;
        private Graphics2D graphBMP = null;
        /**
         * Scratch raster reused by the open and save methods; it holds nothing between calls that
         * is later read.
         */
        private Raster raster=null;
        /**
         * Scratch data buffer used when pixel data is copied out for saving.
         */
        private DataBuffer buffer = null;
        /**
         * Temporary holder for a new pen colour while it is applied.
         */
        private Color color = null;
        /**
         * Colour painted behind text by the drawText methods; the initial image fill in makeImage
         * always uses white instead.
         */
        private Color backColor = new Color(255, 255, 255); // default white
        /**
         * Palette for indexed images: the fixed 256-colour table for created images, or the file's
         * palette after opening a BMP or GIF.
         */
        private IndexColorModel cmodel = null;
        /**
         * Reason for the last failed open, save or copy, read by the outer class when building
         * error messages.
         */
        protected String sErrMsg = "";
        private int nWidth = 0;
        private int nHeight = 0;
        private int nDrawStyle=0;  // 0=hollow 1=solid;
        /**
         * Once drawstyle has been used, pie slices follow nDrawStyle; before that every slice is
         * filled.
         */
        protected boolean bUserSetDrawStyle=false;
        /**
         * Set by setFont from the U style letter and read by the three text methods.
         */
        private boolean bUnderline=false;
        private boolean bIsBMP=false;
        /**
         * True for images from makeImage; the open methods clear it, which stops all mirroring to
         * the palette copy.
         */
        private boolean bNewImage = true;
        /**
         * Selects the 24-bit BMP writer in saveBMP; set by openJPG and by openBMP for files deeper
         * than 8 bits.
         */
        private boolean bIs24Bit=false;
        // class variables used by piechart
        private Rectangle2D rectPie=null;
        /**
         * Running start angle in degrees; drawPie does not reset it, so a later pie starts where
         * the previous one ended.
         */
        private double dStartAngle=0;
        /**
         * Sum of slice percentages, each truncated to an int before adding.
         */
        private int nPieFillTotal=0;
        /**
         * Set by drawPie and cleared once the fill total reaches 100.
         */
        protected boolean bPieInProcess=false;
/*----------------------------------------------------------------*/
        protected void makeImage(int width, int height)
        {
            // Stores the size so later save and copy code can use it.
            nWidth = width;
            nHeight = height;
            // The palette must exist before the palette copy is created from it.
            createBMPColorModel();
            buffImageBMP = new BufferedImage(nWidth,nHeight,BufferedImage.TYPE_BYTE_INDEXED,cmodel);
            graphBMP = (Graphics2D) buffImageBMP.getGraphics();

            // The working image uses the library's default 256-entry palette, which differs from
            // the fixed palette of the copy.
            buffImage = new BufferedImage(nWidth,nHeight,BufferedImage.TYPE_BYTE_INDEXED);
            graph = (Graphics2D) buffImage.getGraphics();
            // Both images start white, independent of any earlier backcolor setting.
            graph.setColor(new Color(255,255,255));
            graph.fillRect(0,0,nWidth,nHeight); // fill with background
            graphBMP.setColor(new Color(255,255,255,255)); 
            graphBMP.fillRect(0,0,nWidth,nHeight); 
            // draw defaults
            setdrawcolorHTML(0,0,0); // start with a black pen
        } // makeimage()

/*----------------------------------------------------------------*/
        private void setDefaults()
        {
            // Used after a file is opened; makeImage sets only the pen colour, leaving font and
            // stroke at the graphics defaults.
            setdrawcolorHTML(0,0,0); // start with a black pen
            setFont("Arial",12,"P");
            setDrawWidth(1);
        } // setDefaults()

/*----------------------------------------------------------------*/
        private void createBMPColorModel() 
        {
        // loads default color model for bmp files - classic 256 colors
        byte[] r = new byte[256];
        // These initial arrays are replaced by the loader results below.
        byte[] g = new byte[256];
        byte[] b = new byte[256];
        b = loadDefBlueIndex();
        g = loadDefGreenIndex();
        r = loadDefRedIndex();
        // An 8-bit, 256-entry palette where index = red level * 32 + green level * 4 + blue level,
        // as the three loaders lay it out; index 0 is black and index 255 is white.
        cmodel = new IndexColorModel(8, 256, r, g, b);
        } // createBMPColorModel()

/*----------------------------------------------------------------*/
        protected boolean openBMP(String sImage, boolean bIsURL) 
        {
        // attempt to load image
        bIsBMP = true;
        // Opened images are not mirrored into a palette copy.
        bNewImage=false;
        
        WritableRaster wr = null;
        
        // The decoder reads the whole file from the stream given to extractImage; its header and
        // pixel fields are read below.
        BmpImage bmp = new BmpImage(sImage);
        if (bIsURL) {
            try {    
                // URL and file paths both close their stream in finally, and any exception becomes
                // sErrMsg with a false result.
                InputStream in = (new NQLStdURL(sImage)).openStream();
                try {
                    DataInputStream din = new DataInputStream(in);
                    bmp.extractImage(din);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                String sMsg=e.getMessage();
                sErrMsg="Unable to open "+sImage+" - "+sMsg;
                return false;
            }
        } else {
            try {                                    
                // File access goes through NQLStdFile to obtain the File object that is opened.
                DataInputStream din = new DataInputStream(new BufferedInputStream(new FileInputStream(new NQLStdFile(sImage).getFileObj()))); 
                try {
                    bmp.extractImage(din);
                } finally {
                    din.close();
                }
            } catch (Exception e) {
                String sMsg=e.getMessage();
                sErrMsg="Unable to open "+sImage+" - "+sMsg;
                return false;
            }
        }
        
        // Size comes from the decoded header fields.
        nHeight=bmp.biHeight;
        nWidth=bmp.biWidth;
        int nSize=nWidth*nHeight;
        int nBitsPer=bmp.biBitCount;
        
        BufferedImage bi = null;
        // One to eight bits per pixel use the file's own palette; a count of 0 or above 8 is
        // treated as 24-bit colour with no palette.
        if (nBitsPer <= 8 && nBitsPer != 0)  
        {
            cmodel = (IndexColorModel) bmp.colorModel; 
            bi = new BufferedImage(nWidth,nHeight,BufferedImage.TYPE_BYTE_INDEXED,cmodel);
        } else { // 24 bit has no pallete
            bIs24Bit=true;
            bi = new BufferedImage(nWidth, nHeight, BufferedImage.TYPE_INT_RGB);
        }
        if (!bIs24Bit) 
        {
            // The temporary image only supplies a raster of the right layout; setPixels then fills
            // it with one palette index per pixel from bmp.pix.
            raster = bi.getRaster();
            wr = raster.createCompatibleWritableRaster();
            wr.setPixels(0,0,nWidth,nHeight,bmp.pix);
            // The working image wraps the filled raster with the file's palette and an empty
            // property table.
            buffImage = new BufferedImage(cmodel,wr,false, new Hashtable());
        } else {
            try {
                raster = bi.getRaster();
                wr = raster.createCompatibleWritableRaster();
                // For 24-bit data each element of bmp.ndata is one packed RGB pixel.
                wr.setDataElements(0,0,nWidth,nHeight,bmp.ndata);
                buffImage = new BufferedImage(bi.getColorModel(),wr,false,new Hashtable());
                wr = null;
            } catch (Exception e) {
                String sMsg=e.getMessage();
                sMsg = sMsg + " - "+bmp.sErrMsg;
                sErrMsg="Unable to open "+sImage+" - "+sMsg;
                return false;
            }
        }
        // Graphics are created only after buffImage is final so drawing reaches the loaded pixels.
        graph = (Graphics2D) buffImage.getGraphics();
        // draw defaults
        setDefaults();
        // The temporary image is no longer needed once its raster has been copied.
        if (bi != null) bi.flush();
        return true;
        } // openBMP()

/*----------------------------------------------------------------*/
        protected boolean openJPG(String sImage, boolean bIsURL) {
            // load image for viewing or painting
            bNewImage=false;
            bIs24Bit=true; // no palette: saveimage writes a 24-bit BMP
            if (bIsURL) {
                try {    
                    InputStream in = (new NQLStdURL(sImage)).openStream();
                    JpgUtil jutil = new JpgUtil();
                    try {
                        // The decoded image becomes the working image directly; no palette or
                        // palette copy is built.
                        buffImage = jutil.readJPG(in);
                        graph = buffImage.createGraphics();
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    String sMsg=e.getMessage();
                    sErrMsg="Unable to open "+sImage+" - "+sMsg;
                    return false;
                }
            } else {
                try {                               
                    DataInputStream din = new DataInputStream(new BufferedInputStream(new FileInputStream(new NQLStdFile(sImage).getFileObj()))); 
                    JpgUtil jutil = new JpgUtil();
                    try {
                        buffImage = jutil.readJPG(din);
                        graph = buffImage.createGraphics();
                    } finally {
                        din.close();
                    }
                } catch (Exception e) {
                    String sMsg=e.getMessage();
                    sErrMsg="Unable to open "+sImage+" - "+sMsg;
                    return false;
                }
            }
            // draw defaults
            setDefaults();
            return true;
        } // openJPG()

/*----------------------------------------------------------------*/
        protected boolean openGIF(String sImage, boolean bIsURL) {
            bNewImage=false;
            // Local decode result, separate from nql.bFailed.
            boolean bFailed=false;
            GIFDec gifdec=null; 
            if (bIsURL) {
                try {    
                    InputStream in = (new NQLStdURL(sImage)).openStream();
                    try {
                        gifdec = new GIFDec(in);
                        // A false result from the decoder is turned into an error message after
                        // the stream is closed.
                        if (!gifdec.readGif()) {
                            bFailed=true;
                        }
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    String sMsg=e.getMessage();
                    sErrMsg="Unable to open "+sImage+" - "+sMsg;
                    return false;
                }
            } else {
                try {    
                    DataInputStream din = new DataInputStream(new BufferedInputStream(new FileInputStream(new NQLStdFile(sImage).getFileObj()))); 
                    try {
                        gifdec = new GIFDec(din);
                        if (!gifdec.readGif()) {
                            bFailed=true;
                        }
                    } finally {
                        din.close();
                    }
                } catch (Exception e) {
                    String sMsg=e.getMessage();
                    sErrMsg="Unable to open "+sImage+" - "+sMsg;
                    return false;
                }
            }
            if (bFailed) 
            {
                if (gifdec.sErrMsg != "")
                    sErrMsg="Unable to open "+sImage+" - "+gifdec.sErrMsg;
                else
                    sErrMsg="Unable to open "+sImage+" - decompression failed";
                return false;
            } // gif file read ok

            // Size comes from the decoder's header fields.
            nHeight=gifdec.ImageHeight;
            nWidth=gifdec.ImageWidth;
            int nSize=nWidth*nHeight; // decompressed pixel map size

            // Create buffered image for display
            cmodel = new IndexColorModel(gifdec.NoBitsPerPixel, gifdec.numColors,gifdec.reds,gifdec.greens,gifdec.blues);
            BufferedImage bi = new BufferedImage(nWidth,nHeight,BufferedImage.TYPE_BYTE_INDEXED,cmodel);
            raster = bi.getRaster();
                
            WritableRaster wr = raster.createCompatibleWritableRaster();
            // One palette index per pixel is copied from the decoder into a raster matching the
            // palette's layout.
            wr.setPixels(0,0,nWidth,nHeight,gifdec.pix);
            buffImage = new BufferedImage(cmodel,wr,false,new Hashtable());
            // Drawing on an opened GIF is limited to the colours of its own palette.
            graph = (Graphics2D) buffImage.getGraphics();
            // draw defaults
            setDefaults();
            bi.flush();
            return true;
        } // openGIF()

/*----------------------------------------------------------------*/
        protected void setbackcolorHTML(int r, int g, int b)
            // set background color using html values
        {
        // Ignored until an image exists, so backcolor before createimage or openimage has no
        // effect.
        if (graph==null) return;
        backColor = new Color(r,g,b);
        } // setbackcolorHTML()

/*----------------------------------------------------------------*/
        protected void setbackcolorInt(int nColor) 
            // set's background color using integer value
        {
        // The int is read as 0xRRGGBB; the alpha byte is ignored by this Color constructor.
        if (graph==null) return;
        backColor = new Color(nColor);
        } // setbackcolorInt()

/*----------------------------------------------------------------*/
        protected void drawCircle(int x1, int y1, int x2, int y2)
        {
            // Converts corner points to a box: (10,20) to (60,70) gives a 50 by 50 box at (10,20).
            if (graph==null) return;
            // convert start and end points to rectangle coordinates
            int nW,nH;
            nW=x2-x1;
            nH=y2-y1;
            if (nDrawStyle == 1) 
            {
                // Solid style fills the oval; otherwise only the outline is drawn with the current
                // stroke.
                graph.fillOval(x1,y1,nW,nH);
                if (bNewImage) graphBMP.fillOval(x1,y1,nW,nH);
            }
            else
            {
                graph.drawOval(x1,y1,nW,nH);
                if (bNewImage) graphBMP.drawOval(x1,y1,nW,nH);
            }
        } // drawCircle()
    
/*----------------------------------------------------------------*/
        protected void setdrawcolorHTML(int r, int g, int b)
        {
            // Applies the colour to both contexts so the palette copy matches the working image.
            if (graph==null) return;
            color = new Color(r,g,b);
            graph.setColor(color);
            if (bNewImage) graphBMP.setColor(color);
            color = null;
        } // setdrawcolorHTML()

/*----------------------------------------------------------------*/
        protected void setdrawcolorInt(int nColor) {
        // Same as setdrawcolorHTML but takes a packed 0xRRGGBB value.
        if (graph==null) return;
        color = new Color(nColor);
        graph.setColor(color);
        if (bNewImage) {
            graphBMP.setColor(color);
            color = null;
        }
        } // setdrawcolorInt()

/*----------------------------------------------------------------*/
        protected void setFont(String sFace, int nSize, String sType)
        {
        if (graph==null) return;
        boolean bBold=false;
        boolean bItal=false;
        int nType=0;
        Font newFont = null;
        
        sType=sType.toUpperCase();
        if (sType.indexOf("P") < 0) {
            if (sType.indexOf("B") >= 0) bBold=true;
            if (sType.indexOf("I") >= 0) bItal=true;
            if (sType.indexOf("U") >= 0) bUnderline=true;
            else bUnderline=false;
            // Bold and italic combine by adding their constants.
            if (bItal && bBold) nType = Font.BOLD + Font.ITALIC;
            else if (bBold) nType = Font.BOLD;
            else if (bItal) nType = Font.ITALIC;
        } else {
            if (sType.indexOf("U") >= 0) bUnderline=true;
            else bUnderline=false;
            nType=Font.PLAIN;
        }
        // The font takes the face name as given; the size is in points.
        newFont = new Font(sFace, nType, nSize);
        graph.setFont(newFont);
        if (bNewImage) graphBMP.setFont(newFont);
        newFont = null;
        } // setFont()

/*----------------------------------------------------------------*/
        protected void drawLine(int x1, int y1, int x2, int y2)
        {
        if (graph==null) return;
        // Uses the current pen colour and stroke width.
        graph.drawLine(x1,y1,x2,y2);
        if (bNewImage) graphBMP.drawLine(x1,y1,x2,y2);
        } // drawLine

/*----------------------------------------------------------------*/
        protected void drawPoint(int x, int y)
        {
            if (graph==null) return;
            // Saves the current stroke so the one-pixel stroke used for the point can be undone.
            Stroke stroke = graph.getStroke();
            graph.setStroke( new BasicStroke(1.0f) );
            graph.drawLine(x,y,x,y);
            graph.setStroke(stroke);
            if (bNewImage) 
            {
                // The palette copy is restored to the stroke saved from the working context, which
                // matches because setDrawWidth sets both alike.
                Graphics2D g2D=graphBMP;
                g2D.setStroke(new BasicStroke(1.0f));
                g2D.drawLine(x,y,x,y);
                g2D.setStroke(stroke);
            }
        } // drawPoint

/*----------------------------------------------------------------*/
        protected void drawRect(int x1, int y1, int x2, int y2)
        {
        if (graph==null) return;
        // convert start and end points to rectangle coordinates
        int nW,nH;
        // Width and height are the differences of the corner points, as in drawCircle.
        nW=x2-x1;
        nH=y2-y1;
        if (nDrawStyle == 1) 
        {
            // Solid style fills; hollow draws the outline with the current stroke.
            graph.fillRect(x1,y1,nW,nH);
            if (bNewImage) graphBMP.fillRect(x1,y1,nW,nH);
        
        }
        else
        {
            graph.drawRect(x1,y1,nW,nH);
            if(bNewImage) graphBMP.drawRect(x1,y1,nW,nH);
        }
        } // drawRect()

/*----------------------------------------------------------------*/
        protected AffineTransform atDraw = new AffineTransform();
        /**
         * Transform saved by setTextAngle and put back by resetTextAngle.
         */
        protected AffineTransform atNormal = new AffineTransform();
        
        protected void setTextAngle(int nDegrees, int x, int y) 
        {
            if (graph==null) return;
            // Saves the current transform first so reset can restore it exactly.
            atNormal = graph.getTransform();
            // setToRotation replaces the whole transform with a rotation about (x,y); the angle is
            // negated because y points down, so positive degrees turn text counter-clockwise, and
            // 90 makes it read upward.
            atDraw.setToRotation(-Math.toRadians(nDegrees), x, y);
            graph.setTransform(atDraw);
            // The palette copy gets the same rotation so both images stay identical.
            if (bNewImage) graphBMP.setTransform(atDraw);
        }
 
/*----------------------------------------------------------------*/
        protected void resetTextAngle() 
        {
            if (graph==null) return;
            // The palette copy is restored to the working context's saved transform, which matches
            // while both are kept in step.
            graph.setTransform(atNormal);
            if (bNewImage) graphBMP.setTransform(atNormal);
        }

/*----------------------------------------------------------------*/
        protected void drawText(int x, int y, String sText)
        {
        // y is the top of the text: the baseline is placed at y plus the font ascent.
        if (graph==null) return;
        FontMetrics fontMet = graph.getFontMetrics();
        // try for a bounding box instead
        int nH = fontMet.getAscent();
        // The width of '|' is used as horizontal padding around the background box.
        int nAdv = fontMet.charWidth('|');
        Rectangle2D rect2D = fontMet.getStringBounds(sText, graph);
        Color lastColor = graph.getColor();
        graph.setColor(backColor);
        // The box starts half a bar left of x and is one bar wider than the text, so with bounds
        // width 40 and a bar width of 4 it spans x-2 for 44 pixels.
        graph.fillRect((int)(x-(nAdv*.5)),y,rect2D.getBounds().width + nAdv, rect2D.getBounds().height);
        graph.setColor(lastColor);
        
        graph.drawString(sText,x,y+nH);
        if (bNewImage) 
        {
            // The palette copy paints its box with a brighter version of the background colour;
            // white stays white.
            graphBMP.setColor(backColor.brighter());
            graphBMP.fillRect((int)(x-(nAdv*.5)),y,rect2D.getBounds().width + nAdv, rect2D.getBounds().height);
            graphBMP.setColor(lastColor);
            graphBMP.drawString(sText,x,y+nH);
        }
        if (bUnderline) {
            // The underline length is the advance width of the text.
            int nW = fontMet.stringWidth(sText);
            LineMetrics lineMet = fontMet.getLineMetrics(sText, graph);
            float lWidth = lineMet.getUnderlineThickness();
            float lOffset = lineMet.getUnderlineOffset();
            Stroke stroke = graph.getStroke();
            graph.setStroke(new BasicStroke(lWidth));
            // The underline y is floored from baseline plus offset plus thickness, using the
            // metrics of the current font.
            int yCoord = (int) Math.floor(y+nH+lOffset+lWidth);
            // The line starts one thickness right of x and runs nW pixels.
            graph.drawLine((int)(x+lWidth),yCoord,(int)(x+lWidth)+nW,yCoord);
            graph.setStroke(stroke);
            if (bNewImage) 
            {
                Graphics2D g2D=graphBMP;
                Stroke strokeBMP = g2D.getStroke();
                g2D.setStroke(new BasicStroke(lWidth));
                g2D.drawLine((int)(x+lWidth),yCoord,(int)(x+lWidth)+nW,yCoord);
                g2D.setStroke(stroke);
            }
        }
        } // drawText()

/*----------------------------------------------------------------*/
        protected void drawTextCentered(int x, int y, String sText)
        {
        if (graph==null) return;
        FontMetrics fontMet = graph.getFontMetrics();
        // Width is measured in the current font to centre the text.
        int nW = fontMet.stringWidth(sText);
        int nH = fontMet.getAscent();
        // Shifts x left by half the width: text 60 pixels wide at x=100 starts at 70.
        x -= nW/2;
        
        int nAdv = fontMet.charWidth('|');
        Rectangle2D rect2D = fontMet.getStringBounds(sText, graph);
        Color lastColor = graph.getColor();
        graph.setColor(backColor);
        // The background box and underline use the shifted x, so they are centred too.
        graph.fillRect((int)(x-(nAdv*.5)),y,rect2D.getBounds().width + nAdv, rect2D.getBounds().height);
        graph.setColor(lastColor);

        // Baseline again sits one ascent below y.
        graph.drawString(sText,x,y+nH);
        if (bNewImage) 
        {
            graphBMP.setColor(backColor.brighter());
            graphBMP.fillRect((int)(x-(nAdv*.5)),y,rect2D.getBounds().width + nAdv, rect2D.getBounds().height);
            graphBMP.setColor(lastColor);
            graphBMP.drawString(sText,x,y+nH);
        }
        if (bUnderline) {
            LineMetrics lineMet = fontMet.getLineMetrics(sText, graph);
            float lWidth = lineMet.getUnderlineThickness();
            float lOffset = lineMet.getUnderlineOffset();
            Stroke stroke = graph.getStroke();
            graph.setStroke(new BasicStroke(lWidth));
            int yCoord = (int) Math.floor(y+nH+lOffset+lWidth);
            graph.drawLine((int)(x+lWidth),yCoord,(int)(x+lWidth)+nW,yCoord);
            graph.setStroke(stroke);
            if (bNewImage) 
            {
                Graphics2D g2D=graphBMP;
                Stroke strokeBMP = g2D.getStroke();
                g2D.setStroke(new BasicStroke(lWidth));
                g2D.drawLine((int)(x+lWidth),yCoord,(int)(x+lWidth)+nW,yCoord);
                g2D.setStroke(stroke);
            }
        }
        fontMet=null;
        } // drawTextCentered()

/*----------------------------------------------------------------*/
        protected void drawTextRight(int x, int y, String sText)
        {
        if (graph==null) return;
        FontMetrics fontMet = graph.getFontMetrics();
        // Width is measured to right-align the text.
        int nW = fontMet.stringWidth(sText);
        int nH = fontMet.getAscent();
        // Shifts x left by the full width, so the text ends at the given x: 60 pixels at x=100
        // starts at 40.
        x -= nW;
        
        int nAdv = fontMet.charWidth('|');
        Rectangle2D rect2D = fontMet.getStringBounds(sText, graph);
        Color lastColor = graph.getColor();
        graph.setColor(backColor);
        // Box and underline follow the shifted start.
        graph.fillRect((int)(x-(nAdv*.5)),y,rect2D.getBounds().width + nAdv, rect2D.getBounds().height);
        graph.setColor(lastColor);

        // Baseline again sits one ascent below y.
        graph.drawString(sText,x,y+nH);
        if (bNewImage) 
        {
            graphBMP.setColor(backColor.brighter());
            graphBMP.fillRect((int)(x-(nAdv*.5)),y,rect2D.getBounds().width + nAdv, rect2D.getBounds().height);
            graphBMP.setColor(lastColor);
            graphBMP.drawString(sText,x,y+nH);
        }
        if (bUnderline) {
            LineMetrics lineMet = fontMet.getLineMetrics(sText, graph);
            float lWidth = lineMet.getUnderlineThickness();
            float lOffset = lineMet.getUnderlineOffset();
            Stroke stroke = graph.getStroke();
            graph.setStroke(new BasicStroke(lWidth));
            int yCoord = (int) Math.floor(y+nH+lOffset+lWidth);
            graph.drawLine((int)(x+lWidth),yCoord,(int)(x+lWidth)+nW,yCoord);
            graph.setStroke(stroke);
            if (bNewImage) 
            {
                Graphics2D g2D=graphBMP;
                Stroke strokeBMP = g2D.getStroke();
                g2D.setStroke(new BasicStroke(lWidth));
                g2D.drawLine((int)(x+lWidth),yCoord,(int)(x+lWidth)+nW,yCoord);
                g2D.setStroke(stroke);
            }
        }
        fontMet=null;
        } // drawTextRight()

/*----------------------------------------------------------------*/
        protected void setDrawWidth(int nWidth) {
        if (graph==null) return;
        // The int widens to a float stroke width; 0 gives the thinnest line and a negative width
        // makes BasicStroke throw IllegalArgumentException.
        graph.setStroke(new BasicStroke(nWidth));
        if (bNewImage) 
        {
            Graphics2D g2D = graphBMP;
            // Kept equal on the palette copy, which drawPoint relies on when restoring strokes.
            g2D.setStroke(new BasicStroke(nWidth));
        }
        } // setDrawWidth
/*----------------------------------------------------------------*/
        protected Raster getRect(int x, int y, int w, int h) {
            Raster r=null;
            // Region in image coordinates: top-left corner plus width and height.
            Rectangle rect = new Rectangle(x,y,w,h);
            try {
                // getData returns a copy that keeps the image's coordinates, which is why
                // imagecopy subtracts the source corner from the destination offset.
                r = buffImage.getData(rect);
            } catch (RuntimeException e) {
                sErrMsg = e.getMessage();
                return null;
            }
            rect = null;
            return r;
        }
/*----------------------------------------------------------------*/
        protected boolean pasteRect(Raster rast, int x, int y) {
            // Writes into the image's own raster; setRect adds x and y to the source raster's
            // coordinates and copies only the part inside this raster.
            WritableRaster wr = buffImage.getRaster();
            wr.setRect(x,y,rast);
            // Writes the raster back into the image it came from.
            buffImage.setData(wr);
            // The palette copy takes the pasted block as colours, since its palette differs.
            Rectangle r = rast.getBounds();
            // Moves the pasted block to its destination and clips it to the image, so the palette
            // copy is only updated where pixels actually changed.
            r.translate(x,y);
            r = r.intersection(wr.getBounds());
            if (bNewImage && !r.isEmpty())
                buffImageBMP.setRGB(r.x,r.y,r.width,r.height,buffImage.getRGB(r.x,r.y,r.width,r.height,null,0,r.width),0,r.width);
            return true;
        }

/*----------------------------------------------------------------*/
        protected boolean saveBMP(String sFileName)
        {
        // Indexed images go through the palette writer; 24-bit ones use the separate writer below.
        if (!bIs24Bit) 
        {
            // A created image is saved from its palette copy; an opened indexed image is saved
            // from itself with its file palette.
            if (bNewImage) raster = buffImageBMP.getData();
            else {
                raster = buffImage.getData();
                // Falls back to the fixed palette if none is set.
                if (cmodel == null) createBMPColorModel();
            }
            // For byte-indexed images each buffer element is one palette index, copied here into
            // an int array in pixel order.
            buffer = raster.getDataBuffer();
            int nBanks = buffer.getNumBanks();
            int nOffsets[] = buffer.getOffsets();
            int nLen = buffer.getSize();
         
            int iData[] = new int[nLen];
            for (int n=0; n<nBanks; n++) 
            { 
                for (int i=0; i < nLen; i++) 
                {
                    iData[i] = buffer.getElem(i);
                }
            }
            BmpImage bmp=null;
            try 
            { 
                // Width and height are taken from the image whose data was copied, so pixels and
                // size stay consistent.
                if (bNewImage) BmpImage.saveBitmap(sFileName,cmodel,iData,buffImageBMP.getWidth(),buffImageBMP.getHeight());
                else BmpImage.saveBitmap(sFileName,cmodel,iData,buffImage.getWidth(),buffImage.getHeight());
                return true;
            } catch(IOException e){
                // The write error message becomes the session error.
                sErrMsg=e.getMessage();
                return false;
            }
        } 
        else { //24 bit from bmp and jpg files
            // The 24-bit writer is given the working image directly.
            BMPFile24 bmp24 = new BMPFile24();
            raster = buffImage.getData();
            buffer = raster.getDataBuffer();
            int nBanks = buffer.getNumBanks();
            int nOffsets[] = buffer.getOffsets();
            int nLen = buffer.getSize();
            int iData[] = new int[nLen];
            for (int n=0; n<nBanks; n++) 
            { 
                for (int i=0; i < nLen; i++) 
                {
                    iData[i] = buffer.getElem(i);
                }
            }
            try {
                // A false result or an exception is reported with the writer's own error text.
                if (!bmp24.saveBitmap(sFileName,buffImage,buffImage.getWidth(),buffImage.getHeight())) {
                    sErrMsg=bmp24.sErrMsg;
                    return false;
                }
                return true;
            } catch (Exception e) {
                sErrMsg=bmp24.sErrMsg;
                return false;
            }
        } // 24-bit version
        } // saveBMP()

/*----------------------------------------------------------------*/
        private byte[] loadDefBlueIndex() {
            // Each pass sets four entries, since the body advances x three times and the loop once
            // more, so 0, 64, 128, 255 repeat across all 256 indexes; blue[5] is 64.
            byte[] blue = new byte[256];
            for(int x=0; x < 256; x++)
            {
                blue[x]=(byte)0;
                x++;
                blue[x]=(byte)64;
                x++;
                blue[x]=(byte)128;
                x++;
                blue[x]=(byte)255;
            }
            return blue;
        }
/*----------------------------------------------------------------*/
        private byte[] loadDefGreenIndex() {
            // Within each block of 32 indexes, eight runs of four take the levels 0 to 255; the
            // block repeats until i reaches 256, eight blocks in all.
            int x=0;
            int i=0;
            int nCnt=0;
            byte[] gr = new byte[256];
            do {                    
                for(x=0; x < 4; x++) {
                    gr[x+i]=(byte)0;
                }                       
                for(x=4; x < 8; x++) {
                    gr[x+i]=(byte)32;
                }
                for(x=8; x < 12; x++) {
                    gr[x+i]=(byte)64;
                }                       
                for(x=12; x < 16; x++) {
                    gr[x+i]=(byte)96;
                }                          
                for(x=16; x < 20; x++) {
                    gr[x+i]=(byte)128;
                }                       
                for(x=20; x < 24; x++) {
                    gr[x+i]=(byte)160;
                }
                for(x=24; x < 28; x++) {
                    gr[x+i]=(byte)192;
                }                     
                for(x=28; x < 32; x++) {
                    gr[x+i]=(byte)255;
                }
                nCnt++;
                // i steps 0, 32, 64 up to 224; the next value 256 ends the loop.
                i = nCnt * 32;
            } while(i < 256);
            return gr;
        }
        
/*----------------------------------------------------------------*/
        private byte[] loadDefRedIndex() {
            // Eight runs of 32 indexes, so red changes only every 32 entries: red[37] is 32 and
            // red[255] is 255.
            int x=0;
            int i=0;
            int nCnt=0;
            byte[] red = new byte[256];
                
            for(x=0; x < 32; x++) {
                red[x]=(byte)0;
            }                          
            for(x=32; x < 64; x++) {
                red[x]=(byte)32;
            }
            for(x=64; x < 96; x++) {
                red[x]=(byte)64;
            }                          
            for(x=96; x < 128; x++) {
                red[x]=(byte)96;
            }                        
            for(x=128; x < 160; x++) {
                red[x]=(byte)128;
            }                       
            for(x=160; x < 192; x++) {
                red[x]=(byte)160;
            }
            for(x=192; x < 224; x++) {
                red[x]=(byte)192;
            }                     
            for(x=224; x < 256; x++) {
                red[x]=(byte)255;
            }
            return red;
        }
        
/*----------------------------------------------------------------*/
        protected boolean saveGIF(String sFileName)
        // saves current image as gif
        {
            // Images without a palette (JPG, 24-bit BMP) are saved from an indexed copy.
            BufferedImage img = buffImage;
            if (!(img.getColorModel() instanceof IndexColorModel)) {
                img = new BufferedImage(buffImage.getWidth(),buffImage.getHeight(),BufferedImage.TYPE_BYTE_INDEXED);
                img.createGraphics().drawImage(buffImage,0,0,null);
            }
            // Reads pixel data from the indexed image, original or converted.
            raster=img.getData();
            buffer = raster.getDataBuffer();
            int nBanks = buffer.getNumBanks();
            int nOffsets[] = buffer.getOffsets(); // does nothing with it
            int nLen = buffer.getSize();
         
            // One byte per pixel, holding its palette index.
            byte iData[] = new byte[nLen];
            for (int n=0; n<nBanks; n++) 
            { 
                for (int i=0; i < nLen; i++) 
                {
                    iData[i] = (byte) buffer.getElem(i);
                }
            }
            
            // Palette of the image whose indexes were read, so indexes and colours match.
            IndexColorModel icm = (IndexColorModel) img.getColorModel();
            int arraySize = icm.getMapSize();
            byte[] r = new byte[arraySize];
            byte[] g = new byte[arraySize];
            byte[] b = new byte[arraySize];
            icm.getReds(r);
            icm.getGreens(g);
            icm.getBlues(b);
            int numColors = r.length;
            // The colour table interleaves red, green and blue per entry, so a 256-entry palette
            // gives 768 bytes.
            byte[] cTable = new byte[numColors*3];
            int nCnt=0;
            for (int x=0; x < arraySize; x++)
            {
                cTable[nCnt]=r[x];
                nCnt++;
                cTable[nCnt]=g[x];
                nCnt++;
                cTable[nCnt]=b[x];
                nCnt++;
            }
            icm.finalize();
            // The encoder is given size, colour count, colour table and pixel indexes.
            GIFEnc gif = new GIFEnc(img.getWidth(),img.getHeight(),numColors,cTable,iData); 
            try{
                // The stream is closed in finally; an IOException becomes sErrMsg and a false
                // result.
                DataOutputStream os = new DataOutputStream (new BufferedOutputStream (new FileOutputStream(new NQLStdFile(sFileName).getFileObj())));
                try {
                    gif.Write (os);
                } finally {
                    os.close();
                }
            } catch (IOException e) {
                sErrMsg=e.getMessage();
                return false;
            }
            return true;
        } // saveGIF()

/*----------------------------------------------------------------*/
        protected boolean saveJPG(String sFileName)
        {
            // Only IOException is caught here; other exceptions from the writer propagate to the
            // caller.
            JpgUtil jutil = new JpgUtil();
            try{
                // The target file is opened through NQLStdFile and closed in finally.
                DataOutputStream os = new DataOutputStream (new BufferedOutputStream (new FileOutputStream(new NQLStdFile(sFileName).getFileObj())));
                try {
                    jutil.writeJPG(os, buffImage);
                } finally {
                    os.close();
                }
            } catch (IOException e) {
                sErrMsg=e.getMessage();
                return false;
            }
            return true;
        } // saveJPG()

/*----------------------------------------------------------------*/
        protected void cleanup()
        {
            // Each resource is checked for null because opened images never create the palette
            // copy or its context.
            if (graph != null ) {
                graph.dispose();
            }
            if (buffImage != null) {
                buffImage.flush();
            }
            if (graphBMP != null ) {
                graphBMP.dispose();
            }
            if (buffImageBMP != null) {
                buffImageBMP.flush();
            }
            if (cmodel != null) {
                cmodel.finalize();
            }
        }
        
/*----------------------------------------------------------------*/
        protected void drawPie(int nX, int nY, int radius) {
                if (graph==null) return;
                // x and y give the top-left of the square, not the centre: drawpie 100, 100, 50
                // covers (100,100) to (200,200), centred at (150,150).
                rectPie = new Rectangle2D.Float(nX, nY, radius*2, radius*2); // make square
                // Enables drawpieslice and restarts the fill total.
                bPieInProcess=true;
                nPieFillTotal=0;
        }

/*----------------------------------------------------------------*/
        protected void addSlicePie(double dPercent, int nColor, String sLegend, int nDegrees) {
                if (graph==null) return;
                // Converts the percentage to degrees: 25 gives 90.
                double angle=((dPercent/100) * 360);                
                Arc2D arc = new Arc2D.Float(Arc2D.PIE);
                arc.setFrame(rectPie);
                // Arc angles run counter-clockwise from the three o'clock position, each slice
                // starting where the last ended.
                arc.setAngleStart(dStartAngle);
                arc.setAngleExtent(angle);
                dStartAngle=angle+dStartAngle; // maintain running angle
                // Each percentage is truncated before adding, so three slices of 33.3 total 99 and
                // the pie stays open.
                nPieFillTotal +=  (int) dPercent;

                Color colorLast = graph.getColor(); // save current color
                // -1 keeps the current pen colour for the slice.
                if (nColor != -1) {
                    graph.setColor(new Color(nColor));
                    if (bNewImage) graphBMP.setColor(new Color(nColor));
                }
                // The outline is always drawn; the fill is skipped only if drawstyle chose hollow.
                graph.draw(arc);
                if (bUserSetDrawStyle) 
                {
                    if (nDrawStyle == 1) graph.fill(arc);
                }
                else graph.fill(arc);
                if (bNewImage) 
                {
                    graphBMP.draw(arc);
                    if (bUserSetDrawStyle) 
                    {
                        if (nDrawStyle == 1) graphBMP.fill(arc);
                    }
                    else graphBMP.fill(arc);
                }
                // The previous pen colour is restored so the slice colour does not leak into later
                // drawing.
                graph.setColor(colorLast); // restore color
                if (bNewImage) graphBMP.setColor(colorLast); // restore color

                // A legend is drawn at the centre of the slice's bounding box, shifted left by
                // half its width, over a background box painted by drawText.
                if (sLegend.length() > 0) {
                    Rectangle2D arcRect = arc.getBounds2D();
                    double darcX = arcRect.getCenterX();
                    double darcY = arcRect.getCenterY();
                    FontMetrics fontMet = graph.getFontMetrics();
                    int nW = fontMet.stringWidth(sLegend);
                    // Rotation pivots on the box centre, before the half-width shift.
                    if (nDegrees > 0) setTextAngle(nDegrees,(int)darcX,(int)darcY);
                    darcX =  darcX  - (double) (nW/2);
                    drawText((int)darcX, (int) darcY, sLegend);
                    if (nDegrees > 0) resetTextAngle();
                }
                // Reaching 100 ends the pie, so further slices are refused until drawpie runs
                // again.
                if (nPieFillTotal >= 100) bPieInProcess=false;
        } // addSlicePie

/*----------------------------------------------------------------*/
        protected void addSlicePie(double dPercent, int r, int g, int b, String sLegend, int nDegrees) 
        {
            // Same steps as the int overload, but the slice colour is always set from r, g and b.
            if (graph==null) return;
            double angle=((dPercent/100) * 360);                
            Arc2D arc = new Arc2D.Float(Arc2D.PIE);
            arc.setFrame(rectPie);
            arc.setAngleStart(dStartAngle);
            arc.setAngleExtent(angle);
            dStartAngle=angle+dStartAngle;
            // Percentages are truncated before adding, as in the other overload.
            nPieFillTotal +=  (int) dPercent;

            Color colorLast = graph.getColor(); // save current color
            graph.setColor(new Color(r,g,b));
            // Outline always drawn; fill follows the same style rule as the other overload.
            graph.draw(arc);
            if (bUserSetDrawStyle) 
            {
                if (nDrawStyle == 1) graph.fill(arc);
            }
            else graph.fill(arc);
            
            if (bNewImage) 
            {
                graphBMP.setColor(new Color(r,g,b));
                graphBMP.draw(arc);
                if (bUserSetDrawStyle) 
                {
                    if (nDrawStyle == 1) graphBMP.fill(arc);
                }
                else graphBMP.fill(arc);
            }
            graph.setColor(colorLast); // restore color
            if (bNewImage) graphBMP.setColor(colorLast); // restore color
                
            // Legend placement and rotation follow the int overload.
            if (sLegend.length() > 0) {
                Rectangle2D arcRect = arc.getBounds2D();
                double darcX = arcRect.getCenterX();
                double darcY = arcRect.getCenterY();
                FontMetrics fontMet = graph.getFontMetrics();
                int nW = fontMet.stringWidth(sLegend);
                if (nDegrees > 0) setTextAngle(nDegrees,(int)darcX,(int)darcY);
                darcX =  darcX  - (double) (nW/2);
                drawText((int)darcX, (int) darcY, sLegend);
                if (nDegrees > 0) resetTextAngle();
            }
            // Completion at a total of 100 or more closes the pie.
            if (nPieFillTotal >= 100) bPieInProcess=false;
        } // addSlicePie

    }
    
} // class
