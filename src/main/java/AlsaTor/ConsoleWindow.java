/*
 * Implements the console listener as a small Swing dialog that reports a running program's current
 * action, a log text and a 0–100 progress bar. openConsole builds the dialog, centred on the
 * screen. setConsole sends a named control ("action", "log" or "progress") to the matching widget
 * and repaints it at once. waitConsole relabels the button to "Close", and closeConsole disposes
 * the dialog. setCons, waitCons and closeCons do nothing until openCons has created the dialog.
 * The inner dialog writes the owner's bClosed flag and reads its bAlwaysOnTop flag, so those two
 * fields are state shared between the objects.
 */
package AlsaTor;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;

//*************************************************************************************************************************************************
//* Display of console window whilst program is running
//*************************************************************************************************************************************************
class ConsoleWindow implements ConsoleListener
{
 	/**
 	 * Settings from the last openCons call, kept so the window's owner, title, modality and
 	 * centring area stay available after the dialog is built.
 	 */
 	Frame frame = null;
	String title = "";
	boolean modal = false;
    Rectangle rect = null;
    /**
     * Null until openCons runs; each public method checks it first and returns early while it is
     * null.
     */
    ConsoleDialog console= null;
    /**
     * Set to true by the dialog's button handler when the user presses Cancel or Close.
     */
    boolean bClosed = false;
    /**
     * Read by the dialog and its window listener to decide whether to pull the dialog to the front
     * on open, activation and de-iconify.
     */
    boolean bAlwaysOnTop = false;

	public void openCons( Frame frame, String title, boolean modal, Rectangle rect)
    {
               this.frame = frame;
               this.title = title;
               this.modal = modal;
               this.rect = rect;

               // start up the console display
               console= new ConsoleDialog( this, frame, title, modal);
               // Calls the two-argument overload, which sizes the dialog and centres it within
               // rect before showing it.
               console.setVisible(true, rect);
    }

    //*********************************************************************************************************************************************
    // closeCons
    public void closeCons()
    {
       if( console == null)
	   {
        return;
       }

       console.dispose();
    }

    //*********************************************************************************************************************************************
    // setCons
    public void setCons( String sControl, String sValue)
    {
       if( console == null)
	   {
        return;
       }

       String sCont = sControl;
	   // Lower-casing makes the control name case-insensitive, so "Progress" and "PROGRESS" both
	   // reach the progress branch; unknown names change nothing but still trigger a repaint.
	   sCont = sCont.toLowerCase();
	   String sVal = sValue;

       if( sCont.equals( "action"))
	   {
        console.jAction.setText( sVal);
        console.jAction.validate();
       }
       else if( sCont.equals( "log"))
	   {
        console.jTextAreaStatement.setText( sVal);
        console.jTextAreaStatement.validate();
       }
       else if( sCont.equals( "progress"))
	   {
        // The value must be a decimal integer string, or parseInt throws NumberFormatException to
        // the caller. The bar's range model clamps numbers outside 0–100.
        console.jProgress.setValue( Integer.parseInt( sVal));
        console.jProgress.validate();
       }                 

       // Paints synchronously through showDlg, so the update is visible straight away instead of
       // waiting for a queued repaint.
       console.showDlg();
    }

    //*********************************************************************************************************************************************
    // waitCons
    public void waitCons()
    {
        if(console == null)
            return;

        // Only the label changes; pressing the button still runs the same Actions handler, which
        // sets bClosed and hides the dialog.
        console.jButtonClose.setText( "Close");
        console.showDlg();
    }

    //*********************************************************************************************************************************************
    // ConsoleListener: each call is handed on to the methods above; the console is centred on the screen.
    public void openConsole( String sStatement, boolean bDefaultDir)
    {
        // A rectangle of the full screen size at the origin makes setVisible centre the dialog on
        // the screen. The statement text becomes the window title, and there is no owner frame.
        openCons( null, sStatement, false, new Rectangle( java.awt.Toolkit.getDefaultToolkit().getScreenSize()));
    }

    public void setConsole( String sControl, String sValue)
    {
        setCons( sControl, sValue);
    }

    public void closeConsole()
    {
        closeCons();
    }

    public void waitConsole()
    {
        waitCons();
    }

    /**
     * The console window itself: an action label at the top, a scrollable read-only statement text
     * in the centre, and the progress bar above a button row at the bottom.
     */
    public static class ConsoleDialog extends JDialog
	{
        JPanel jInputPanel;
        JPanel jActionPanel;
	    JProgressBar jProgress;
        JButton jButtonClose;
        JLabel jAction;
        JTextArea jTextAreaStatement;
        JScrollPane jCenterPanel;
        JPanel jSouthPanel;
        Actions actions;
        private final ConsoleWindow owner;

	    class Actions implements ActionListener
		{
		    public void actionPerformed(ActionEvent e)
			{
                // Records the button press in the owning ConsoleWindow before hiding the dialog.
                // The dialog is hidden, not disposed, so it can be shown again.
                owner.bClosed= true;
	            ConsoleDialog.this.setVisible(false);
	        }
	    }

	    /**
	     * Window listener that brings the dialog to the front and gives it focus when it opens, is
	     * activated or is restored, but only while the owner's bAlwaysOnTop is true.
	     */
	    static class SymWindow extends WindowAdapter
		{
	        private final ConsoleDialog dialog;
	     
			SymWindow(ConsoleDialog dialog) 
			{
	            this.dialog = dialog;
	        }

	        public void windowClosing(WindowEvent event)
			{
	            Object object = event.getSource();
	            if (object == dialog.owner)
            		dialog.setVisible(false);
	        }

            public void windowActivated(WindowEvent event)
            {
                if(dialog.owner.bAlwaysOnTop)
                {
                   dialog.toFront();
                   dialog.requestFocus();
                }
            }
              
            public void windowDeiconified(WindowEvent event)
            {
                if(dialog.owner.bAlwaysOnTop)
                {
                   dialog.toFront();
                   dialog.requestFocus();
                }
            }
              
            public void windowOpened(WindowEvent event)
            {
                if(dialog.owner.bAlwaysOnTop)
                {
                   dialog.toFront();
                   dialog.requestFocus();
                }
            }
              
	    }

	    public ConsoleDialog(ConsoleWindow owner, Frame frame, String title, boolean modal) 
		{ 
	        super( frame, title, modal);

	        this.owner= owner;
		    jInputPanel = new JPanel();
            jActionPanel = new JPanel();
		    // Range 0–100, so the "progress" control values are percentages.
		    jProgress= new JProgressBar( 0, 100);
		    // Starts as "Cancel" while the program runs; waitCons renames it to "Close" without
		    // changing its handler.
		    jButtonClose= new JButton( "Cancel");
            jAction= new JLabel();
		    jTextAreaStatement= new JTextArea();
            jCenterPanel = new JScrollPane( jTextAreaStatement);
            jSouthPanel= new JPanel();
	        actions = new Actions();

			try 
			{
                jActionPanel.add( jAction);
			    jInputPanel.setLayout(new BoxLayout( jInputPanel, BoxLayout.Y_AXIS));
                jProgress.setBorder( BorderFactory.createBevelBorder( BevelBorder.LOWERED));
			    jInputPanel.add( jProgress);
			    jInputPanel.add( Box.createVerticalStrut( 5));
			    jInputPanel.add( jSouthPanel);

                jInputPanel.setBorder( BorderFactory.createEmptyBorder( 4, 2, 4, 2));
                jTextAreaStatement.setBorder( BorderFactory.createEmptyBorder( 4, 4, 4, 4));
                jCenterPanel.setBorder( BorderFactory.createBevelBorder( BevelBorder.LOWERED));

				jSouthPanel.setLayout(new BoxLayout( jSouthPanel, BoxLayout.X_AXIS));
				jSouthPanel.add( jButtonClose);
				jSouthPanel.add( Box.createHorizontalGlue());

	            Container contentPane = getContentPane();
	            contentPane.add( jActionPanel, BorderLayout.NORTH);
	            contentPane.add( jCenterPanel, BorderLayout.CENTER);
	            contentPane.add( jInputPanel, BorderLayout.SOUTH);

                jTextAreaStatement.setEditable( false);
                // A null background makes the text area inherit its parent's background colour.
                jTextAreaStatement.setBackground( null);
			    jButtonClose.addActionListener( actions);
	            addWindowListener( new SymWindow( this));
		        pack();

                if(owner.bAlwaysOnTop)
                    toFront();

                // The dialog is always made non-modal, whatever the modal argument was, so showing
                // it does not block the caller.
                setModal( false);
	            setTitle( title);
			} 
			catch (Exception ex) 
			{
                // A failure part-way through layout is only printed, and the dialog may be left
                // with some components missing.
                ex.printStackTrace();
            }
        }

        //**********************************************************************************************************
        //setVisible
        public void setVisible(boolean bVisible, Rectangle rect)
		{
            if(bVisible)
			{
     	  		// Fixed size 320×200. For example, a 1920×1080 rect at the origin places the
     	  		// top-left corner at (800, 440).
     	  		Dimension size= new Dimension( 320, 200);
                setSize( size);
		        setLocation( rect.x + (rect.width - size.width) / 2, rect.y + (rect.height - size.height) / 2);
            }
		    super.setVisible( bVisible);
        }
        
        //**********************************************************************************************************
        // showDlg
        public void showDlg()
        {
		    java.awt.Graphics g = this.getGraphics();
		    this.paintAll( g);
		    // getGraphics returns null when the dialog is not displayable, so dispose is guarded.
		    if( g != null)
		        g.dispose();
        }
    }
}
