/*
 * Shows a dialog with a logo, the license's evaluation reminder text and four buttons, and reports
 * whether the user accepted. The constructor loads the icon and creates the buttons, then
 * initialization lays them out and attaches one shared Actions listener to all four. doModal shows
 * the dialog, disposes it once setVisible returns, and returns bAccept. Agree sets bAccept true
 * while hiding the dialog; Don't Agree and closing the window set it false; More Info and Purchase
 * only open a message box. The overridden setVisible centres the dialog on the screen each time it
 * is shown.
 */
package AlsaTor;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class EvaluationReminderDlg extends JDialog
{
    NQLLicense  nqlLicense = null;
    /**
     * Starts false, so hiding the dialog by any route other than Agree reports rejection.
     */
    boolean     bAccept = false;
    // Icons for buttons and such
    ImageIcon nqlLogoIcon;

    // Buttons here
    JButton    jButtonAgree;
    JButton    jButtonDontAgree;
    JButton    jButtonMoreInfo;
    JButton    jButtonPurchase;
        

    class Actions implements ActionListener
    {
        public void actionPerformed( ActionEvent e)
        {
            // One listener serves all four buttons, so the source is matched by identity against
            // the button fields.
            Object object = e.getSource();

            if( object == jButtonAgree )
            {
                EvaluationReminderDlg.this.setVisible( false );
                EvaluationReminderDlg.this.bAccept = true;
            }
            else if( object == jButtonDontAgree )
            {
                EvaluationReminderDlg.this.setVisible( false );
                EvaluationReminderDlg.this.bAccept = false;
            }
            else if( object == jButtonMoreInfo )
            {
                // The message box is parented to this dialog and leaves it open, so bAccept is
                // unchanged.
                JOptionPane.showMessageDialog(EvaluationReminderDlg.this,"http://www.vendor.example/nqleval",
                                              "More Info",JOptionPane.INFORMATION_MESSAGE);
            }
            else if( object == jButtonPurchase )
            {
                JOptionPane.showMessageDialog(EvaluationReminderDlg.this,"http://www.vendor.example/store/default.asp?product=NQL",
                                              "Purchase",JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    public EvaluationReminderDlg( NQLLicense nqlLicense, JFrame jFrameParent, String sTitle, boolean bModal )
    {
        super(jFrameParent, sTitle, bModal );

        // The class object is only used to locate the image resource; a lookup failure becomes an
        // unchecked NoClassDefFoundError, so the constructor declares no checked exception.
        Class c=null;
        try {
            c = Class.forName("AlsaTor.EvaluationReminderDlg");
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }

        // The leading slash makes the path absolute from the classpath root instead of relative to
        // this class's package.
        nqlLogoIcon = new ImageIcon( c.getResource( "/AlsaTor/Images/nqlreminderlogo.gif" ) );  

        // Create buttons
        jButtonAgree = new JButton( "I Agree" );
        jButtonDontAgree = new JButton( "Don't Agree" );
        jButtonMoreInfo = new JButton( "More Info" );
        jButtonPurchase = new JButton( "Purchase" );

        // Must be assigned before initialization, which reads the reminder text from the license.
        this.nqlLicense = nqlLicense;

        // Rest of application initialization.
        initialization();
    }

    /**
     * When modal, setVisible(true) returns only after the dialog is hidden. When modeless, it
     * returns at once, so the dialog is disposed immediately and the initial false is returned.
     */
    public boolean doModal()
    {
        setVisible(true); // blocks until the dialog is hidden when modal
        dispose();
        return bAccept;
    }

    private void initialization()
    {
        // Size this dialog
        setSize( 440, 300 );

        // Make all the buttons the same (preferred) size
        Dimension dim = jButtonDontAgree.getPreferredSize();

        // All buttons take Don't Agree's preferred size, so the row shows four equal buttons.
        jButtonAgree.setPreferredSize( dim );
        jButtonMoreInfo.setPreferredSize( dim );
        jButtonPurchase.setPreferredSize( dim );
    
        // Add listener to receive action events from the buttons
        Actions actions = new Actions();

        jButtonAgree.addActionListener( actions );
        jButtonDontAgree.addActionListener( actions );
        jButtonMoreInfo.addActionListener( actions );
        jButtonPurchase.addActionListener( actions );

        // Set mnemonic for buttons
        jButtonAgree.setMnemonic( KeyEvent.VK_A );
        // Don't Agree uses G because Agree already uses A.
        jButtonDontAgree.setMnemonic( KeyEvent.VK_G );

        // Create the labels/components
        JLabel jLabelNQLLogo = new JLabel( nqlLogoIcon );
        JTextArea jTAreaLicenseText = new JTextArea( nqlLicense.getEvaluationReminderText() );

        // Make the text look like it is in a label
        jTAreaLicenseText.setEditable( false );
        // A null background makes the text area inherit its parent's background, so it reads like
        // a label.
        jTAreaLicenseText.setBackground( null );

        JPanel  jPanelLicenseText = new JPanel();
        jPanelLicenseText.add( jTAreaLicenseText );

        // Lay out the buttons horizontally
        JPanel jPanelButtons = new JPanel(); 
        // Buttons run left to right with 5-pixel struts between them. The trailing glue takes any
        // spare width, keeping the buttons at the left.
        jPanelButtons.setLayout( new BoxLayout( jPanelButtons, BoxLayout.X_AXIS ) );

        jPanelButtons.add( jButtonAgree );
        jPanelButtons.add( Box.createHorizontalStrut( 5 ) );
        jPanelButtons.add( jButtonDontAgree );
        jPanelButtons.add( Box.createHorizontalStrut( 5 ) );
        jPanelButtons.add( jButtonMoreInfo );
        jPanelButtons.add( Box.createHorizontalStrut( 5 ) );
        jPanelButtons.add( jButtonPurchase );
        jPanelButtons.add( Box.createHorizontalGlue() );
        // The empty border adds no space on top and 9 pixels on the left, bottom and right.
        jPanelButtons.setBorder( BorderFactory.createEmptyBorder( 0, 9, 9, 9 ) );

        // Now add them to the dialog
        Container  contentPane = this.getContentPane();

        // The content pane's BorderLayout gives the text panel in CENTER whatever height the logo
        // and button row leave.
        contentPane.add( jLabelNQLLogo, BorderLayout.NORTH );
        contentPane.add( jPanelLicenseText, BorderLayout.CENTER );
        contentPane.add( jPanelButtons, BorderLayout.SOUTH );

        // Set jButtonAgree as the default button 
        getRootPane().setDefaultButton( jButtonAgree );

        // Add listener to reject the agreement when the dialog is closed
        addWindowListener(new WindowAdapter()
            {
                public void windowClosing(WindowEvent e)
                {
                    Object object = e.getSource();
                
                    // Only this dialog's own closing event clears the acceptance flag.
                    if( object == EvaluationReminderDlg.this )
                    {
                        EvaluationReminderDlg.this.bAccept = false;
                    }
                }
            
                public void windowDeactiviated(WindowEvent e)
                {
                    EvaluationReminderDlg.this.toFront();
                }
            });
    }


    public void setVisible( boolean bVisible )
    {
        if( bVisible )
        {
            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension size = this.getSize();

            // For example, a 1920x1080 screen and the 440x300 size set in initialization give a
            // location of (740, 390).
            this.setLocation( ( dim.width - size.width ) / 2, ( dim.height - size.height ) / 2 );
        }

        // The location is set before the dialog is shown, so it first appears already centred.
        super.setVisible( bVisible );
    }
}
