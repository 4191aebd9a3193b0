/*
 * Keeps one installation's licence record as Java properties in nql.ini, stored in the app path
 * (the working directory unless another path is given). The fields are loaded from the file and
 * written back whenever they change. checkAuthorizationLightHammer loads or creates the record, so
 * it or loadInitData must run before checkAuthorization, which reads the fields. Only a
 * licence-server answer of 0 stamps LastAuthorized, which lastAuthorizedAccess30Days reads. The
 * text and dialog methods ask the user to accept the licence or evaluation terms.
 */
package AlsaTor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import licenseserver.LicenseServer;

/**
 * The licence record of one installation: a small settings file, nql.ini, in the app path. A new
 * user gets a free evaluation of sEVALUATION_MAX days, dated the day the record is made. Keyed
 * editions are checked by the licence server. Return codes: 0 licensed, 1 refused, 2 upgrade
 * needed, 7 go on with the local checks (or could not connect), 8 evaluation expired.
 */
public class NQLLicense {

	public static final int sEVALUATION_MAX = 30;
	public static final String sEvaluation = "Evaluation";
	public static final String sStandard = "Standard";
	public static final String sProfessional = "Professional";
	public static final String sEnterprise = "Enterprise";

	private static final String sINIFileName = "nql.ini";
	/**
	 * Milliseconds in a day, used to turn elapsed time into whole days and to set the 30-day
	 * window.
	 */
	private static final long MS_PER_DAY = 24L * 60 * 60 * 1000;

	/**
	 * Replaced only by a non-empty appPath given to checkAuthorizationLightHammer.
	 */
	private String sAppPath = System.getProperty( "user.dir" );
	private String sAction = new String();
	private boolean bFirstRun = false;

	private String sLicenseType = new String();
	private String sCompanyName = new String();
	private String sUserName = new String();
	private String sKey = new String();
	private String sSerial = new String();
	private String sProxyUserName = new String();
	private String sProxyPassword = new String();
	/**
	 * Milliseconds since the epoch. A value of 0 counts days from the epoch, so no evaluation days
	 * remain.
	 */
	private long lStartDate = 0;
	/**
	 * Stays 0 until the licence server approves.
	 */
	private long lLastAuthorized = 0;

	public NQLLicense() {
	}

	private File getINIFile() {
		return new File( sAppPath, sINIFileName );
	}

	/**
	 * Reads the record of appPath. With none, an evaluation record dated today is made and this
	 * counts as the first run. An evaluation goes on with the local checks (7); a keyed edition
	 * is put to the licence server. It never answers 0 by itself.
	 */
	public int checkAuthorizationLightHammer( String appPath ) {
		if ( appPath != null && !appPath.equals("") )
			sAppPath = appPath;
		if ( !getINIFile().exists() ) {
			sLicenseType = sEvaluation;
			lStartDate = System.currentTimeMillis();
			// The serial is the start time in upper-case hex, e.g. 1000000 ms gives "F4240".
			sSerial = Long.toHexString( lStartDate ).toUpperCase();
			bFirstRun = true;
			// The new record is written at once, so the next call finds it and loads it.
			saveInitData();
			return 7;
		}
		loadInitData();
		if ( isLicenseEvaluation() )
			return 7;
		return askLicenseServer();
	}

	/**
	 * Evaluation: 0 while days remain, 8 after. Keyed editions: the licence server's answer.
	 */
	public int checkAuthorization() {
		if ( isLicenseEvaluation() ) {
			// Integer days: 29 days and 23 hours since start leaves 1 day, and 30 full days leave
			// 0, which gives 8.
			if ( getEvaluationDays() <= 0 )
				return 8;
			// An ongoing evaluation rewrites the record from the current fields.
			saveInitData();
			return 0;
		}
		return askLicenseServer();
	}

	private int askLicenseServer() {
		// sAction is empty unless setAction was called. The proxy fields are not passed.
		int nCode = new LicenseServer().authorize( sLicenseType, sCompanyName, sUserName, sKey, sSerial, sAction );
		// Any non-zero code is returned without touching the record.
		if ( nCode == 0 ) {
			lLastAuthorized = System.currentTimeMillis();
			saveInitData();
		}
		return nCode;
	}

	public boolean isFirstRun() {
		return bFirstRun;
	}

	public void deleteINIFile() {
		getINIFile().delete();
	}

	public void loadInitData() {
		Properties props = new Properties();
		try {
			FileInputStream in = new FileInputStream( getINIFile() );
			props.load( in );
			in.close();
		} catch ( IOException e ) {
			// A missing or unreadable file leaves every field as it was.
			return;
		}
		// A record without LicenseType counts as an evaluation.
		sLicenseType = props.getProperty( "LicenseType", sEvaluation );
		sCompanyName = props.getProperty( "CompanyName", "" );
		sUserName = props.getProperty( "UserName", "" );
		sKey = props.getProperty( "Key", "" );
		sSerial = props.getProperty( "Serial", "" );
		sProxyUserName = props.getProperty( "ProxyUserName", "" );
		sProxyPassword = props.getProperty( "ProxyPassword", "" );
		try {
			// If either number is malformed, both are reset to 0, which ends the evaluation by
			// getEvaluationDays.
			lStartDate = Long.parseLong( props.getProperty( "StartDate", "0" ) );
			lLastAuthorized = Long.parseLong( props.getProperty( "LastAuthorized", "0" ) );
		} catch ( NumberFormatException e ) {
			lStartDate = 0;
			lLastAuthorized = 0;
		}
	}

	private void saveInitData() {
		Properties props = new Properties();
		props.setProperty( "LicenseType", sLicenseType );
		props.setProperty( "CompanyName", sCompanyName );
		props.setProperty( "UserName", sUserName );
		props.setProperty( "Key", sKey );
		props.setProperty( "Serial", sSerial );
		props.setProperty( "ProxyUserName", sProxyUserName );
		props.setProperty( "ProxyPassword", sProxyPassword );
		props.setProperty( "StartDate", Long.toString( lStartDate ) );
		props.setProperty( "LastAuthorized", Long.toString( lLastAuthorized ) );
		// Write errors are ignored; the fields in memory keep their values.
		try {
			FileOutputStream out = new FileOutputStream( getINIFile() );
			props.store( out, "NQL licence" );
			out.close();
		} catch ( IOException e ) {
		}
	}

	public boolean lastAuthorizedAccess30Days() {
		// True only after a server approval less than 30 days ago. A stamp of 0 means never
		// approved.
		return lLastAuthorized > 0 && System.currentTimeMillis() - lLastAuthorized < 30 * MS_PER_DAY;
	}

	public void setAction( String sAction ) {
		this.sAction = sAction;
	}

	/**
	 * Reads one line from standard input a byte at a time, so nothing after it is taken from
	 * the caller's later reads.
	 */
	private static boolean askYes( String sQuestion ) {
		System.out.print( sQuestion );
		System.out.flush();
		StringBuffer sLine = new StringBuffer();
		try {
			int c;
			// Stops at a newline or at end of input.
			while ( ( c = System.in.read() ) != -1 && c != '\n' ) {
				// Dropping CR lets lines ending in CRLF compare the same as LF lines.
				if ( c != '\r' )
					sLine.append( (char) c );
			}
		} catch ( IOException e ) {
		}
		String sAnswer = sLine.toString().trim();
		// Only y or yes, in any case, counts as agreement. Empty or closed input answers no.
		return sAnswer.equalsIgnoreCase( "y" ) || sAnswer.equalsIgnoreCase( "yes" );
	}

	public boolean displayLicenseText() {
		System.out.println( "\nNQL LICENCE AGREEMENT\n\n"
			+ "This software is licensed, not sold. The evaluation edition may be used free of charge\n"
			+ "for " + sEVALUATION_MAX + " days to evaluate the software. Continued use after the evaluation\n"
			+ "requires a licence for the standard, professional or enterprise edition. The software\n"
			+ "is provided as is, without warranty of any kind.\n" );
		return askYes( "Do you accept the licence agreement (y/n)? " );
	}

	public boolean displayEvaluationReminderText() {
		System.out.println( "\n" + getEvaluationReminderText() + "\n" );
		return askYes( "Do you agree to the evaluation terms (y/n)? " );
	}

	public boolean displayLicenseDialog() {
		// A doModal result of 0 counts as acceptance.
		return new NQLLicenseDlg( this ).doModal() == 0;
	}

	public boolean displayEvaluationReminderDialog() {
		// The dialog's own boolean result is returned as is.
		return new EvaluationReminderDlg( this, null, "NQL Evaluation", true ).doModal();
	}

	public int getEvaluationDays() {
		// a record dated in the future gives no days
		if ( lStartDate > System.currentTimeMillis() )
			return 0;
		// The cast keeps whole days only. A start date in the past beyond 30 days gives zero or a
		// negative count.
		long lDays = ( System.currentTimeMillis() - lStartDate ) / MS_PER_DAY;
		return sEVALUATION_MAX - (int) lDays;
	}

	public String getEvaluationReminderText() {
		return "This is an evaluation edition of NQL. " + getEvaluationDays() + " of its\n"
			+ sEVALUATION_MAX + " evaluation days remain. It may be used to evaluate\n"
			+ "the software only; please purchase a licence to go on\n"
			+ "using it after the evaluation.";
	}

	public boolean isLicenseEvaluation() {
		// The type comparison ignores case, so a stored "evaluation" also matches.
		return sLicenseType.equalsIgnoreCase( sEvaluation );
	}

	public boolean isLicenseStandard() {
		return sLicenseType.equalsIgnoreCase( sStandard );
	}

	public boolean isLicenseProfessional() {
		return sLicenseType.equalsIgnoreCase( sProfessional );
	}

	public boolean isLicenseEnterprise() {
		return sLicenseType.equalsIgnoreCase( sEnterprise );
	}

	public String getLicenseType() { return sLicenseType; }
	public void setLicenseType( String sLicenseType ) { this.sLicenseType = sLicenseType; }
	public String getCompanyName() { return sCompanyName; }
	public void setCompanyName( String sCompanyName ) { this.sCompanyName = sCompanyName; }
	public String getUserName() { return sUserName; }
	public void setUserName( String sUserName ) { this.sUserName = sUserName; }
	public String getKey() { return sKey; }
	public void setKey( String sKey ) { this.sKey = sKey; }
	public String getSerial() { return sSerial; }
	public String getProxyUserName() { return sProxyUserName; }
	public String getProxyPassword() { return sProxyPassword; }
}
