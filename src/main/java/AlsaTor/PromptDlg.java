/*
 * Shows a modal Swing dialog with a message, a text field filled with a default value, and OK and
 * Cancel buttons, then blocks in showPrompt until one of three paths disposes it. Cancel, the
 * window's close box, and OK or Enter each set nResponse before calling dispose, so showPrompt can
 * read the code as soon as setVisible returns. Only the OK path writes sInputValue, so after
 * CANCEL or CLOSE it keeps its previous content.
 */
package AlsaTor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog of the prompt verb: shows a message and asks for one line of text. showPrompt()
 * returns OK, CANCEL or CLOSE; after OK the answer is in sInputValue. When blanks are not allowed,
 * OK with an empty answer is refused and the dialog stays open.
 */
public class PromptDlg extends JDialog {
	public static int OK = 0;
	public static int CANCEL = 1;
	public static int CLOSE = 2;

	public String sInputValue = new String();

	/**
	 * Starts as CLOSE, so a dispose that no handler reaches still reports the dialog as closed.
	 */
	private int nResponse = CLOSE;
	private boolean bAllowBlank;
	JTextField jTFieldInput = new JTextField( 30 );
	JButton jButtonOK = new JButton( "OK" );
	JButton jButtonCancel = new JButton( "Cancel" );

	/**
	 * One listener serves the OK button, the Cancel button and Enter in the text field. Any source
	 * other than the Cancel button counts as an attempt at OK.
	 */
	class Actions implements ActionListener {
		public void actionPerformed( ActionEvent e ) {
			if ( e.getSource() == jButtonCancel ) {
				nResponse = CANCEL;
				dispose();
				return;
			}
			String sValue = jTFieldInput.getText();
			// Whitespace-only input such as "   " trims to empty and is refused here. The message
			// box returns to the still-open dialog, with focus back in the field.
			if ( !bAllowBlank && sValue.trim().equals("") ) {
				JOptionPane.showMessageDialog( PromptDlg.this, "Please enter a value.", getTitle(), JOptionPane.INFORMATION_MESSAGE );
				jTFieldInput.requestFocus();
				return;
			}
			sInputValue = sValue;
			nResponse = OK;
			dispose();
		}
	}

	public PromptDlg( String sTitle, String sMessage, String sDefaultValue, boolean bAllowBlank ) {
		setTitle( sTitle );
		setModal( true );
		this.bAllowBlank = bAllowBlank;

		JPanel panel = new JPanel( new BorderLayout( 5, 5 ) );
		panel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
		panel.add( new JLabel( sMessage ), BorderLayout.NORTH );
		jTFieldInput.setText( sDefaultValue );
		panel.add( jTFieldInput, BorderLayout.CENTER );
		JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
		buttons.add( jButtonOK );
		buttons.add( jButtonCancel );
		panel.add( buttons, BorderLayout.SOUTH );
		getContentPane().add( panel );

		Actions actions = new Actions();
		jButtonOK.addActionListener( actions );
		jButtonCancel.addActionListener( actions );
		jTFieldInput.addActionListener( actions );
		getRootPane().setDefaultButton( jButtonOK );
		addWindowListener( new WindowAdapter() {
			public void windowClosing( WindowEvent e ) {
				nResponse = CLOSE;
				dispose();
			}
		} );
		pack();
		setLocationRelativeTo( null );
	}

	public int showPrompt() {
		// A modal dialog's setVisible does not return until dispose, so nResponse is final by the
		// time it is read.
		setVisible( true );
		return nResponse;
	}
}
