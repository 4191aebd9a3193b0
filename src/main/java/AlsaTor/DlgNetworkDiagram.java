/*
 * A non-resizable dialog with a top row holding a status label, a percentage progress bar and a
 * count label, above a large PnlNetworkDiagram drawing area. Its protected methods let callers
 * update the labels and the bar and pass ellipse and line coordinates on to the panel's drawing
 * methods. A window listener pulls the dialog back to the front whenever it loses activation, and
 * hides and disposes it when the user closes it. A main method shows it modally for a standalone
 * run.
 */
package AlsaTor;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

//*************************************************************************************************************************************************
// DlgNetworkDiagram
public class DlgNetworkDiagram extends JDialog 
{
    private JLabel IDC_Count;
    private JLabel IDC_Status;
    private JProgressBar IDC_Progress;
    private PnlNetworkDiagram  IDC_NtwrkDiagram;
    
    //*************************************************************************************************************************************************
    // Creates new form DlgNetworkDiagram 
    public DlgNetworkDiagram( Frame parent, boolean modal) 
    {
        super(parent, modal);

        initComponents();
        // Packing after initComponents sizes the dialog from the GridBag preferred sizes,
        // including the internal padding added there.
        pack();

        setResizable( false);    // remove maximise option on frame title bar
    }

    //*************************************************************************************************************************************************
    // Creates the components within the form
    private void initComponents() 
    {                         
        IDC_Count = new JLabel();
        IDC_Status = new JLabel();
        IDC_Progress = new JProgressBar();
        IDC_NtwrkDiagram = new PnlNetworkDiagram();

        getContentPane().setLayout( new GridBagLayout());

        // add listener that closes the dialog and keeps it in front
        addWindowListener( new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                closeDialog(evt);
            }

            public void windowDeactivated(WindowEvent e) 
            {
                // when another window is active, use toFront method to make sure this
                // window stays in front
                toFront();
            }
        });

        // One constraints object is reused for every cell, so values set earlier carry over. Fill
        // BOTH applies to all four components, and the 20-pixel left inset set for the count label
        // also applies to the diagram cell.
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        // Adds 150 pixels of width and 7 of height to the minimum size of each top-row cell.
        gridBagConstraints1.ipadx = 150;
        gridBagConstraints1.ipady = 7;

        getContentPane().add( IDC_Status, gridBagConstraints1);

        IDC_Progress.setStringPainted( true);
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        getContentPane().add( IDC_Progress, gridBagConstraints1);

        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.insets = new Insets( 0, 20, 0, 0);
        getContentPane().add( IDC_Count, gridBagConstraints1);

        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        // The diagram spans all three columns and is padded by 620×340 beyond its minimum size,
        // which sets most of the dialog's packed size.
        gridBagConstraints1.gridwidth = 3;
        gridBagConstraints1.ipadx = 620;
        gridBagConstraints1.ipady = 340;
        getContentPane().add( IDC_NtwrkDiagram, gridBagConstraints1);
    }

    
    //*************************************************************************************************************************************************
    // NetworkStatus
    protected void NetworkStatus( String sStatus)
    { 
        IDC_Status.setText( sStatus);
    }

    //*************************************************************************************************************************************************
    // NetworkCount
     protected void NetworkCount( String sMsg)
     {
        IDC_Count.setText( sMsg);
     }

     //*************************************************************************************************************************************************
     // NetworkProgress
     protected void NetworkProgress( int nPercentage)
     {
        // A negative value hides the bar and resets it to 0. For example, -1 hides it, while 50
        // shows it half full.
        if( nPercentage < 0)
        {
            IDC_Progress.setVisible( false);
            IDC_Progress.setValue( 0);
        }
        else
        {
            IDC_Progress.setValue( nPercentage);
            IDC_Progress.setVisible( true);
        }
    }

    //*************************************************************************************************************************************************
    // Ellipse
    protected void Ellipse( int x1, int y1, int x2, int y2)
    {
        // Turns two corner points into origin, width and height. For example, (10, 20, 110, 70)
        // becomes x=10, y=20, w=100, h=50, so x2 and y2 are expected to be at or beyond x1 and y1.
        IDC_NtwrkDiagram.PnlEllipse( x1, y1, x2 - x1, y2 - y1);
    }

    //*************************************************************************************************************************************************
    // LineTo
    protected void LineTo( int x1, int y1, int x2, int y2)
    {
        // Unlike Ellipse, both endpoints are passed on unchanged.
        IDC_NtwrkDiagram.PnlLineTo( x1, y1, x2, y2);
    }

    //*************************************************************************************************************************************************
    // GetRectangle
    protected Rectangle GetRectangle()
    {
        // The bounds are in the coordinates of the panel's parent container, the dialog's content
        // pane.
        return IDC_NtwrkDiagram.getBounds();
    }

    //*************************************************************************************************************************************************
    // Close the dialog
    final void closeDialog( WindowEvent evt) 
    {
        // Hides the dialog first, then releases its native window resources.
        setVisible( false);
        dispose();
    }

    //*************************************************************************************************************************************************
    /**
    * @param args the command line arguments
    */
    public static void main( String args[]) 
    {
        // The dialog is modal, so show() returns only after it is closed. Its hidden owner frame
        // is then released, so the program ends.
        JFrame frame = new JFrame();
        new DlgNetworkDiagram( frame, true).show();
        frame.dispose();
    }                 
 
}
