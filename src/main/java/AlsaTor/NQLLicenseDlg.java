/*
 * Modal Swing dialog that asks whether the product will be evaluated or licensed as an edition,
 * collects a company name and key, and hands them to an NQLLicense for checking. The constructor
 * lays out the panels and connects one Actions listener to the four radio buttons and both
 * buttons. Each call to setVisible(true) reloads the license data and sets the radio selection and
 * the field states before the dialog appears. doModal blocks until the dialog closes, then returns
 * nResponse: 0 after a successful authorization, 3 after Cancel, and 4 if the window is closed or
 * nothing else set it.
 */
package AlsaTor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class NQLLicenseDlg extends JDialog {

	javax.swing.JButton jButtonAuthorize = new javax.swing.JButton("Authorize");
	javax.swing.JButton jButtonCancel = new javax.swing.JButton("Cancel");

	javax.swing.JPanel jButtonPanel = new javax.swing.JPanel();
	javax.swing.JPanel jTextPanel = new javax.swing.JPanel();
	javax.swing.JPanel jRadioPanel = new javax.swing.JPanel();

	javax.swing.JRadioButton jRadioEvaluation = new javax.swing.JRadioButton(new StringBuffer().append("Evaluate for ").append(NQLLicense.sEVALUATION_MAX).append(" days"  ).toString(), true);
	javax.swing.JRadioButton jRadioStandard = new javax.swing.JRadioButton("Standard");
	/**
	 * Both jRadioEvaluation and jRadioProfessional start selected, but jRadioEvaluation joins
	 * buttonGroup first. The group keeps that selection and clears jRadioProfessional when it is
	 * added.
	 */
	javax.swing.JRadioButton jRadioProfessional = new javax.swing.JRadioButton("Professional", true);
	javax.swing.JRadioButton jRadioEnterprise = new javax.swing.JRadioButton("Enterprise");

	ButtonGroup buttonGroup = new ButtonGroup();

	javax.swing.JLabel jLabelInstruction = new javax.swing.JLabel("How will NQL be used?");
	javax.swing.JLabel jLabelEdition = new javax.swing.JLabel("Choose an edition:");
	javax.swing.JLabel jLabelCompanyName = new javax.swing.JLabel("Company name:");
	javax.swing.JLabel jLabelKey = new javax.swing.JLabel("Password / License Key:");
	javax.swing.JLabel jLabelSerial = new javax.swing.JLabel("Serial number:");
	javax.swing.JLabel jLabelRemainingDays = new javax.swing.JLabel();

	javax.swing.JTextField jTFieldCompanyName = new javax.swing.JTextField();
	javax.swing.JPasswordField jTFieldKey = new javax.swing.JPasswordField();

	TextComponentKeyAdapter TFieldCompanyNameKeyListener = new TextComponentKeyAdapter(jTFieldCompanyName);
	TextComponentKeyAdapter TFieldKeyKeyListener = new TextComponentKeyAdapter(jTFieldKey);

	Actions actions = new Actions();
	/**
	 * Result read by doModal. It stays 4 unless Authorize succeeds (0) or Cancel is pressed (3),
	 * and closing the window sets it back to 4.
	 */
	int nResponse = 4;
	
	String					sLicenseType = new String();
	String					sCompanyName = new String();
	/**
	 * This default is replaced in the constructor by nqlLicense.getUserName(). It is then passed
	 * back unchanged on every Authorize.
	 */
	String					sUserName = new String( "Default client" );
	String					sKey = new String();
	/**
	 * Remaining evaluation days as text. setVisible fills it and forces it to "0" once the count
	 * is zero or below, and the evaluation radio handler reuses it for its label.
	 */
	protected String		sDays = new String();
	NQLLicense			nqlLicense = null;

	/**
	 * Single listener for all six controls, which picks its branch by comparing the event source
	 * against each field.
	 */
	class Actions implements ActionListener {
		public void actionPerformed( ActionEvent e ) {
			Object object = e.getSource();

			// Authorize path: require a non-blank company name, require a key unless evaluation is
			// chosen, copy everything into nqlLicense, then act on the code from
			// checkAuthorization.
			if ( object == jButtonAuthorize ) {
				sCompanyName = jTFieldCompanyName.getText();
				sCompanyName = sCompanyName.trim();
				if ( sCompanyName.equals("") ) {
					JOptionPane.showMessageDialog( NQLLicenseDlg.this,"Please enter a company name.", "Company Name Required",JOptionPane.INFORMATION_MESSAGE );
					jTFieldCompanyName.requestFocus();
					return;
				}

				// Evaluation skips the key check. sKey then keeps the value loaded in the
				// constructor or entered on an earlier attempt.
				if ( jRadioEvaluation.isSelected() ) {
					sLicenseType = NQLLicense.sEvaluation;
				} else {
					if ( jRadioStandard.isSelected() )		{
						sLicenseType = NQLLicense.sStandard;
					} else if ( jRadioProfessional.isSelected() )	{
						sLicenseType = NQLLicense.sProfessional;
					} else if ( jRadioEnterprise.isSelected() )  	{
						sLicenseType = NQLLicense.sEnterprise;
					}

					// The password comes back as a char array. After trimming, a key made only of
					// spaces counts as empty and is refused.
					char[] cKey = jTFieldKey.getPassword();
					sKey = new String( cKey );
					sKey = sKey.trim();
					if ( sKey.equals("") ) {
						JOptionPane.showMessageDialog( NQLLicenseDlg.this, "Please enter a password.", "Password Required",JOptionPane.INFORMATION_MESSAGE );
						jTFieldKey.requestFocus();
						return;
					}
				}

				nqlLicense.setLicenseType( sLicenseType );
				nqlLicense.setCompanyName( sCompanyName );
				nqlLicense.setUserName( sUserName );
				nqlLicense.setKey( sKey );
				nqlLicense.setAction( "Requesting License" );

				// Only code 0 closes the dialog. Codes 1, 2, 7 and 8 show a message and leave it
				// open for another try, and any other code shows nothing and also leaves it open.
				int nCode = nqlLicense.checkAuthorization();
        
				if ( nCode == 0 ) {
					nResponse = nCode;
					dispose();
				} else if ( nCode == 1 )  {
					JOptionPane.showMessageDialog( NQLLicenseDlg.this,"You are not authorized for this version of NQL" , "Not Authorized", JOptionPane.ERROR_MESSAGE );
				} else if ( nCode == 2 )  {
					JOptionPane.showMessageDialog( NQLLicenseDlg.this,"Please download the latest version of NQL" , "Version Error", JOptionPane.ERROR_MESSAGE );
				} else if ( nCode == 7 ) {
					JOptionPane.showMessageDialog( NQLLicenseDlg.this,"Could not authorize, please check you internet connection.", "Connection Error", JOptionPane.ERROR_MESSAGE );
				} else if ( nCode == 8 ) {
					JOptionPane.showMessageDialog( NQLLicenseDlg.this, "This evaluation edition of NQL has expired. Please contact your NQL vendor or Example Software (www.vendor.example) if you wish to continue using NQL.", "Evaluation Expired", JOptionPane.INFORMATION_MESSAGE );
				}

			} else if ( object == jButtonCancel ) {
				dispose();
				nResponse = 3;
			} else if ( object == jRadioEvaluation ) {
				jLabelRemainingDays.setEnabled( true );
				jLabelRemainingDays.setText( new StringBuffer().append("There are "  ).append(sDays).append(" days remaining on your evaluation."  ).toString() );
				jLabelKey.setEnabled( false );
				jTFieldKey.setEnabled( false );
				jTFieldKey.setBackground( null );
			} else if ( object == jRadioStandard ||  object == jRadioProfessional || object == jRadioEnterprise  ) {
				jLabelRemainingDays.setEnabled( false );
				jLabelRemainingDays.setText( " " );
				jLabelKey.setEnabled( true );
				jTFieldKey.setEnabled( true );
				jTFieldKey.setBackground( Color.white );
			}
		}
	}
	public boolean isFirstRun() {
		return nqlLicense.isFirstRun();
	}
	/**
	 * setVisible blocks here because the dialog is modal, so nResponse is read only after a
	 * handler or the window listener has closed the dialog.
	 */
	public int doModal() {
		setVisible( true ); 											// since modal property of dialog is set, this won't return until the dialog closes
		return nResponse;
	}
	public String getLicenseType() {
		return sLicenseType;
	}
	public int getEvaluationDays() {
		return nqlLicense.getEvaluationDays();
	}
	public NQLLicenseDlg( NQLLicense nqlLicense ) {

		setTitle("NQL License Authorization");
		// Modal, so the setVisible(true) call in doModal does not return until dispose is called.
		setModal( true );
		setSize( 400, 300 );

		//..................................
		this.nqlLicense = nqlLicense;

		//..................................
		buttonGroup.add( jRadioEvaluation );
		buttonGroup.add( jRadioStandard );
		buttonGroup.add( jRadioProfessional );
		buttonGroup.add( jRadioEnterprise );

		//..................................
		Dimension d = jButtonAuthorize.getPreferredSize();
		// Cancel takes Authorize's preferred size so the two buttons are the same width.
		jButtonCancel.setPreferredSize( d );

		Font font = jLabelInstruction.getFont();
		// The font is 11 point on systems whose name contains "windows" and 10 point elsewhere. On
		// Windows setFonts runs twice with the same font.
		String sSystemName = System.getProperty("os.name").toLowerCase();
		if ( sSystemName.indexOf("windows") != -1 ) {
			font = new Font( font.getName(), font.getStyle(), 11 ); 
			setFonts( font ); 
		} else {
			font = new Font( font.getName(), font.getStyle(), 10 ); 
		}
		setFonts( font ); 

		// Left to right: Authorize, a 4-pixel gap, Cancel, then glue that pushes the serial label
		// to the right edge.
		jButtonPanel.setLayout( new BoxLayout( jButtonPanel, BoxLayout.X_AXIS ) );
		jButtonPanel.add( jButtonAuthorize );
		jButtonPanel.add( Box.createHorizontalStrut( 4 ) );
		jButtonPanel.add( jButtonCancel );
		jButtonPanel.add( Box.createHorizontalGlue() );
		jButtonPanel.add( jLabelSerial );

		GridBagLayout GBLayout = new GridBagLayout();
		GridBagConstraints GBConstraints = new GridBagConstraints();

		jTextPanel.setLayout( GBLayout );

		// Grid rows: 0 instruction, 1 to 4 the radios (evaluation spans two columns), 5
		// remaining-days label, 6 company name, 8 key. Row 7 holds nothing.
		GBConstraints.anchor = GridBagConstraints.WEST;
		jTextPanelAdd( jRadioEvaluation, GBConstraints, 0, 1, 2, 1 );
		GBConstraints.insets = new Insets( 0, 0, 1, 0 );
		jTextPanelAdd( jRadioStandard, GBConstraints, 0, 2, 1, 1 );
		jTextPanelAdd( jRadioProfessional, GBConstraints, 0, 3, 1, 1 );
		jTextPanelAdd( jRadioEnterprise, GBConstraints, 0, 4, 1, 1 );

		jTextPanelAdd( jLabelInstruction, GBConstraints, 0, 0, 1, 1 );

		jRadioEvaluation.setMnemonic('E'); 
		jRadioStandard.setMnemonic('S'); 
		jRadioProfessional.setMnemonic('P'); 
		jRadioEnterprise.setMnemonic('N'); 

		// Labels go in column 0. The fields in column 1 fill horizontally and get 130 pixels of
		// extra internal width.
		GBConstraints.insets = new Insets( 0, 0, 5, 5 );
		jTextPanelAdd( jLabelCompanyName, GBConstraints, 0, 6, 1, 1 );
		jTextPanelAdd( jLabelKey, GBConstraints, 0, 8, 1, 1 );
		GBConstraints.fill = GridBagConstraints.HORIZONTAL;
		GBConstraints.ipadx = 130;
		GBConstraints.insets = new Insets( 0, 0, 5, 0 );
		jTextPanelAdd( jTFieldCompanyName, GBConstraints, 1, 6, 1, 1 );
		jTextPanelAdd( jTFieldKey, GBConstraints, 1, 8, 1, 1 );

		// Fill and ipadx are reset so the days label is not stretched, and the label gets 10
		// pixels above and below.
		GBConstraints.fill = GridBagConstraints.NONE;
		GBConstraints.ipadx = 0;
		GBConstraints.insets = new Insets( 10, 0, 10, 0 );
		jTextPanelAdd( jLabelRemainingDays, GBConstraints, 0, 5, 2, 1 );

		//..................................
		Container contentPane = getContentPane();
		contentPane.add( jTextPanel, BorderLayout.NORTH );
		jButtonPanel.setBorder( BorderFactory.createEmptyBorder( 5, 8, 8, 5 ) );
		contentPane.add( jButtonPanel, BorderLayout.SOUTH );

		jLabelInstruction.setBorder( BorderFactory.createEmptyBorder( 5, 8, 5, 5 ) );

		jRadioEvaluation.addActionListener( actions );
		jRadioStandard.addActionListener( actions );
		jRadioProfessional.addActionListener( actions );
		jRadioEnterprise.addActionListener( actions );

		jButtonAuthorize.addActionListener( actions );
		jButtonCancel.addActionListener( actions );


		//..............................
		jLabelKey.setEnabled( false );
		jTFieldKey.setEnabled( false );
		jTFieldKey.setBackground( null );
		jTFieldKey.setEchoChar( '*' ); 

		//..............................
		sLicenseType = nqlLicense.getLicenseType();
		sCompanyName = nqlLicense.getCompanyName();
		sUserName = nqlLicense.getUserName();
		sKey = nqlLicense.getKey();

		//..............................
		jTFieldCompanyName.addKeyListener(TFieldCompanyNameKeyListener);
		jTFieldKey.addKeyListener(TFieldKeyKeyListener);
		
		// Closing the window counts as no decision, so nResponse becomes 4.
		addWindowListener( new WindowAdapter() {
			public void windowClosing( WindowEvent e ) {
				Object object = e.getSource();
				if ( object == NQLLicenseDlg.this ) {
					dispose();
					nResponse = 4;
				}
			}
			public void windowDeactiviated( WindowEvent e ) {
				toFront();
			}
			// Focus goes to Authorize and then to the company name, so the company name field ends
			// up with the focus.
			public void windowOpened( WindowEvent e ) {
				Object object = e.getSource();
				if ( object == NQLLicenseDlg.this   ) {
					jButtonAuthorize.requestFocus();
					jTFieldCompanyName.requestFocus();
				}
			}
			public void windowActivated( WindowEvent e ) {
				Object object = e.getSource();
				if ( object == NQLLicenseDlg.this ) {
					jButtonAuthorize.requestFocus();
					jTFieldCompanyName.requestFocus();
				}
			}
		} );
	}
	
	/**
	 * Applies one font to every label, button, radio and text field in the dialog.
	 */
	public void setFonts(Font font) {
		jLabelInstruction.setFont( font );
		jLabelCompanyName.setFont( font );
		jLabelKey.setFont( font );
		jLabelSerial.setFont( font );
		jLabelRemainingDays.setFont( font );
    
		jButtonAuthorize.setFont( font );
		jButtonCancel.setFont( font );

		jRadioEvaluation.setFont( font );
		jRadioStandard.setFont( font );
		jRadioProfessional.setFont( font );
		jRadioEnterprise.setFont( font );

		jLabelEdition.setFont( font );
		jTFieldCompanyName.setFont( font );
		jTFieldKey.setFont( font );
	}
	
	/**
	 * When showing, this reloads the license, refreshes the days text and edition selection, and
	 * centres the dialog. Hiding goes straight to the superclass.
	 */
	public void setVisible( boolean bVisible ) { 										// DO NOT ADD JavaDoc COMMENTS
		if ( bVisible ) { 																							// need to update fields before displaying dialog
			nqlLicense.loadInitData();																				// reload values

			int nDays = nqlLicense.getEvaluationDays();
			Integer intDays = new Integer( nDays );
			sDays = intDays.toString();
			jLabelRemainingDays.setText( new StringBuffer().
			append("There are " ).append(sDays).append(" days remaining on your evaluation." ).toString() );

			// Example: with nDays = -3, sDays becomes "0", the evaluation radio is relabelled as
			// expired and disabled, and Enterprise is selected with key entry enabled.
			if ( nDays <= 0 ) {
				sDays = "0";
				jRadioEvaluation.setText(new StringBuffer().
				append("Evaluate for "  ).append(NQLLicense.sEVALUATION_MAX).append(" days - Expired"  ).toString() );
				jRadioEvaluation.setEnabled( false );

				jRadioEnterprise.setSelected( true );
				jLabelKey.setEnabled( true );
				jTFieldKey.setEnabled( true );
				jTFieldKey.setBackground( Color.white );
				jLabelRemainingDays.setEnabled( false );
			}

			// setSelected fires no ActionEvent, so the enable and colour changes that Actions
			// would make are repeated here directly.
			if ( nqlLicense.isLicenseEvaluation() ) {
				jRadioEvaluation.setSelected( true );
			} else {
				jLabelKey.setEnabled( true );
				jTFieldKey.setEnabled( true );
				jTFieldKey.setBackground( Color.white );
				jLabelRemainingDays.setEnabled( false );
				jLabelRemainingDays.setText(" ");
				if ( nqlLicense.isLicenseStandard() ) {
					jRadioStandard.setSelected( true );
				} else if ( nqlLicense.isLicenseProfessional() ) {
					jRadioProfessional.setSelected( true );
				} else if ( nqlLicense.isLicenseEnterprise() ) {
					jRadioEnterprise.setSelected( true );
				}
			}
			jTFieldCompanyName.setText( nqlLicense.getCompanyName() );
			jTFieldKey.setText( nqlLicense.getKey() );
			jLabelSerial.setText( new StringBuffer().append("Serial: ").append(nqlLicense.getSerial() ).toString() );

			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension size = getSize();
			// Centres the dialog. On a 1920×1080 screen, the 400×300 dialog goes to (760, 390).
			setLocation( ( screenSize.width - size.width ) / 2, ( screenSize.height - size.height ) / 2 );
		}
		super.setVisible( bVisible );
	}

    /**
     * Sets only position and span on the shared constraints. Anchor, insets, fill and ipadx carry
     * over from earlier settings, so the order of calls in the constructor decides each
     * component's look.
     */
    private void jTextPanelAdd(Component c, GridBagConstraints gbc,
                          int x, int y, int w, int h)
    { gbc.gridx = x;
      gbc.gridy = y;
      gbc.gridwidth = w;
      gbc.gridheight = h;
      jTextPanel.add(c, gbc);
    }
}
