package licenseserver;

/**
 * Stand-in for the vendor's licence server, which cannot be had here. Keyed editions (standard,
 * professional, enterprise) are checked against that server; this stand-in always refuses, so no
 * keyed edition is ever authorized. It answers with the codes NQLLicense returns: 1 refused.
 */
public class LicenseServer {

	public static final int REFUSED = 1;

	public int authorize( String sLicenseType, String sCompanyName, String sUserName, String sKey,
			String sSerial, String sAction ) {
		return REFUSED;
	}
}
