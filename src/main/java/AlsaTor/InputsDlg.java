/*
 * A Swing dialog for editing an XML input stream, either typed straight into a text area or built
 * line by line from name/value pairs. The public field sInputStream holds the committed text.
 * Showing the dialog loads that text into the area; OK or closing the window copies the area back
 * into it, and Cancel restores the area from it. One Actions listener serves all five buttons by
 * comparing the event source, and the overridden setVisible sizes and centres the dialog over its
 * parent each time it opens.
 */
package AlsaTor;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 *  Dialog for defining the XML input stream.
 */

class InputsDlg extends JDialog
{ 
	JLabel jLabelInputInstructions1 = new JLabel ("Define the XML input stream, if your NQL script expects one.");
	JLabel jLabelInputInstructions2 = new JLabel ("You may enter XML directly or enter name-value pairs and have the XML generated for you.");
	JLabel jLabelAddInstructions = new JLabel ("For convenient entry, enter name-value pairs below. Click Add to add tags to the XML stream.");
	JLabel jLabelXMLInput = new JLabel ("XML input stream");

	JLabel jLabelName = new JLabel ("Name");
	JLabel jLabelValue = new JLabel ("Value");

	JButton jButtonAdd = new JButton("Add");
	JButton jButtonOK = new JButton("OK");
	JButton jButtonCancel = new JButton("Cancel");
	JButton jButtonClear = new JButton("Clear");
	JButton jButtonSampleData = new JButton("Sample Data");

	JTextField jTFieldName = new JTextField();
	JTextField jTFieldValue = new JTextField();
	
	JTextArea jTextInputs = new JTextArea();
	JScrollPane jScrollPane = new JScrollPane (jTextInputs);

	JPanel jNorthPanel = new JPanel();
	JPanel jSouthPanel = new JPanel();
	JPanel jAddPanel = new JPanel();
	JPanel jInstructionPanel = new JPanel();
	JPanel jLabelPanel =new JPanel();
	JPanel jTFieldPanel = new JPanel();
	JPanel jGeneratePanel = new JPanel();

	String sXMLStreamInput = new String();
	/**
	 * Committed stream text. It starts as null and is only assigned by OK, by a window close, or
	 * by outside code, so callers set it before showing the dialog if they want existing text
	 * loaded.
	 */
	public String sInputStream;
	
	/**
	 * Template that the Sample Data button puts into the text area in place of its contents.
	 */
	String sSampleData =	new String("<BOOK-SEARCH>\n"
				+ "\t<TITLE>The Jungle</TITLE>\n"
				+ "\t<AUTHOR></AUTHOR>\n"
				+ "\t<HIGH-PRICE>100.00</HIGH-PRICE>\n"
				+ "</BOOK-SEARCH>");
	// Handlers
	Actions actions = new Actions();

	// Button handler
	class Actions implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// The cast holds because the constructor registers this listener on buttons only.
			JButton jButton = (JButton) e.getSource();
			if (jButton == jButtonAdd)
			{
				String sName = jTFieldName.getText();
				String sValue = jTFieldValue.getText();
				// Only the name is required. For name TITLE and value The Jungle, the line
				// appended is "<TITLE>The Jungle</TITLE>" plus a newline, with both strings
				// inserted exactly as typed.
				if (sName.equals(""))
				{
					JOptionPane.showMessageDialog(InputsDlg.this,
						"Please enter a name and value for the XML tag set.\n\nThe value may be blank if desired, but a name is required.",
						"Name Required",
						JOptionPane.WARNING_MESSAGE);
				}
				else
				{
					String sTag = "<" + sName + ">"
										+ sValue
										+ "</" + sName + ">\n";
					jTextInputs.append(sTag);
					// Empties both fields so the next pair can be typed.
					jTFieldName.setText("");
					jTFieldValue.setText("");
				}
			}
			else if (jButton == jButtonOK)
			{
				// Commits the edits before hiding, so the caller reads the new text once a modal
				// show returns.
				sInputStream = jTextInputs.getText();
				setVisible(false);
			}
			else if (jButton == jButtonCancel)
			{
				// Throws away edits by putting the last committed text back; sInputStream itself
				// is left as it was.
				jTextInputs.setText(sInputStream);
				setVisible(false);
			}
			else if (jButton == jButtonClear)
			{
				// Empties only the area; the committed text changes only when the user presses OK
				// or closes the window.
				jTextInputs.setText("");
			}
			else if (jButton == jButtonSampleData)
			{
				boolean bOverwrite = true;
				String sTemp = jTextInputs.getText();
				// The user is asked only when the area has text. Only an explicit No stops the
				// overwrite; closing the confirm box returns CLOSED_OPTION, so the sample is still
				// written.
				if (!sTemp.equals(""))
				{	// We have pre-existing input data, warn the
					// user that overwriting is bad.
					int nReply = JOptionPane.showConfirmDialog(InputsDlg.this,
						"This action will discard previous input data\n\nDo you wish to continue?",
						"Overwrite Previous Input Data",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE);
					if (nReply == JOptionPane.NO_OPTION)
						bOverwrite = false;
				}
				if (bOverwrite == true)
				{
					jTextInputs.setText(sSampleData);
				}
			}
		}
	}


	// Window events
	static class SymWindow extends WindowAdapter
	{
		/**
		 * A reference to the dialog, so that a window close commits its text the same way OK does.
		 */
		private final InputsDlg dialog;

		SymWindow(InputsDlg dialog)
		{
			this.dialog = dialog;
		}

		// Window events
		public void windowClosing(WindowEvent event)
		{
			Object object = event.getSource();
			// Reacts only to events from this dialog.
			if (object == dialog)
			{
					dialog.sInputStream = dialog.jTextInputs.getText();
					dialog.setVisible(false);
			}
		}
	}

	// Constructor
	public InputsDlg (JFrame parentFrame, String caption, boolean modal)
	{
		super(parentFrame,caption,modal);

		try
		{	// Set up margins and panels
			Dimension dm;
			Insets insets = new Insets(2, 2, 2, 2);
		
			// OK, Cancel, Clear and Sample Data all get this 85x25 size with 2-pixel margins; the
			// Add button keeps its default size.
			dm = new Dimension(85, 25);
			
			jButtonOK.setMargin(insets);
			jButtonCancel.setMargin(insets);
			jButtonClear.setMargin(insets);
			jButtonSampleData.setMargin(insets);

		
			jButtonOK.setPreferredSize(dm);
			jButtonCancel.setPreferredSize(dm);
			jButtonClear.setPreferredSize(dm);
			jButtonSampleData.setPreferredSize(dm);
			
			jTFieldName.setPreferredSize(new Dimension(150, 23));
			jTFieldValue.setPreferredSize(new Dimension(150, 23));

			jLabelPanel.setLayout(new BoxLayout(jLabelPanel, BoxLayout.Y_AXIS));
			jLabelPanel.add(jLabelName);
			jLabelPanel.add(Box.createVerticalStrut(10));
			jLabelPanel.add(jLabelValue);
			
			jTFieldPanel.setLayout(new BoxLayout(jTFieldPanel, BoxLayout.Y_AXIS));
			jTFieldPanel.add(jTFieldName);
			jTFieldPanel.add(Box.createVerticalStrut(5));
			jTFieldPanel.add(jTFieldValue);
			
			jAddPanel.setLayout(new BoxLayout(jAddPanel, BoxLayout.Y_AXIS));
			jAddPanel.add(jButtonAdd);
			jAddPanel.add(Box.createVerticalGlue());

			
			jGeneratePanel.setLayout(new BoxLayout(jGeneratePanel, BoxLayout.X_AXIS));
			jGeneratePanel.add(jLabelPanel);
			jGeneratePanel.add(Box.createHorizontalStrut(5));
			jGeneratePanel.add(jTFieldPanel);
			jGeneratePanel.add(Box.createHorizontalStrut(5));
			jGeneratePanel.add(jAddPanel);
			// Aligns the generator row with the left-aligned labels in the north panel's vertical
			// BoxLayout.
			jGeneratePanel.setAlignmentX(LEFT_ALIGNMENT);
			
			jNorthPanel.setLayout(new BoxLayout(jNorthPanel, BoxLayout.Y_AXIS));
			jNorthPanel.add(jLabelInputInstructions1);
			jNorthPanel.add(jLabelInputInstructions2);
			jNorthPanel.add(Box.createVerticalStrut(10));
			jNorthPanel.add(jLabelAddInstructions);
			jNorthPanel.add(Box.createVerticalStrut(7));
			jNorthPanel.add(jGeneratePanel);
			jNorthPanel.add(Box.createVerticalStrut(15));
			jNorthPanel.add(jLabelXMLInput);
			jNorthPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));

			jSouthPanel.setLayout(new BoxLayout(jSouthPanel, BoxLayout.X_AXIS));
			jSouthPanel.add(jButtonOK);
			jSouthPanel.add(Box.createHorizontalStrut(4));
			jSouthPanel.add(jButtonCancel);
			// The glue takes the spare width, which keeps OK and Cancel on the left and Clear and
			// Sample Data on the right.
			jSouthPanel.add(Box.createHorizontalGlue());
			jSouthPanel.add(jButtonClear);
			jSouthPanel.add(Box.createHorizontalStrut(4));
			jSouthPanel.add(jButtonSampleData);

			jSouthPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
			
			// Window listener
			addWindowListener(new SymWindow(this));

			// Add to dialog
			Container contentPane = getContentPane();
			contentPane.add(jNorthPanel, BorderLayout.NORTH);
			// In the CENTER position the scrolling text area takes whatever height the north and
			// south panels leave.
			contentPane.add(jScrollPane, BorderLayout.CENTER);
			contentPane.add(jSouthPanel, BorderLayout.SOUTH);

			// Action listeners
			jButtonAdd.addActionListener(actions);
			jButtonOK.addActionListener(actions);
			jButtonCancel.addActionListener(actions);
			jButtonClear.addActionListener(actions);
			jButtonSampleData.addActionListener(actions);

			// The packed size is replaced by the fixed size set in setVisible whenever the dialog
			// is shown.
			pack();
		}
		catch (Exception ex)
		{
			// Setup errors are only printed, so the dialog may end up partly built.
			ex.printStackTrace();
		}
	}

	public void setVisible (boolean b)
	{	// Size and center dialog relative to parent
		if (b)
		{
			// Centres the dialog on its parent. For a parent at x=100 with width 1015, x = 100 +
			// (1015 - 515) / 2 = 350. A parent narrower than 515 gives a negative offset, so the
			// dialog then spills past the parent's left edge.
			Rectangle rectParent = getParent().getBounds();
			Dimension size = new Dimension (515, 500);
			setSize(size);
			setLocation(rectParent.x + (rectParent.width - size.width)/2, rectParent.y + (rectParent.height - size.height)/2);
			
			// Reloads the committed text on every show, so edits left over from an earlier opening
			// are not kept.
			jTextInputs.setText(sInputStream);
		}
		// For a modal dialog, this call blocks on show until an OK, Cancel or close handler hides
		// the dialog.
		super.setVisible(b);
	}
}
