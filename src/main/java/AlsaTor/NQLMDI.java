/*
 * Plays the media file named by the script's first argument. play creates a bare Frame to own an
 * NQLMDIPlayer, opens the file, and reports any failure through nql.reportError. It then shows the
 * player and disposes the frame.
 */
package AlsaTor;

import java.awt.Component;
import java.awt.Frame;
import java.awt.PopupMenu;

/**
 * The class which controls the video/audio player
 * 
 */

public class NQLMDI {
	static double defaultScale = 1.0;
	
	NQL nql;
	NQLMDIPlayer playbox = null;
	Component controlComp = null;
	Component visualComp = null;
	Component progressBar = null;
	PopupMenu zoomMenu = null;
	boolean windowCreated = false;
	boolean newVideo = false;
	boolean panelResized = false;
	static int listenPort = 4000;
	
	String sTitle = "Java Media Player";
	String fileDirectory = ".";
	
	/**
	 * Creates new MDI
	 */
	public NQLMDI(NQL nql) {
		this.nql = nql;
	}

	/**
	 * Plays the file.
	 */
	public void play() {
		Frame frame = new Frame();
		playbox = new NQLMDIPlayer(frame, sTitle);
		if (!playbox.openFile(nql.argumentValue(1)))
			nql.reportError("PLAY Failed - " + playbox.sError);
		
		// This runs whether openFile succeeded or not.
		playbox.show();
		
		frame.dispose();
	}
}
