package AlsaTor;

/**
 * One verb that an extension class offers to scripts: its name and how many parameters it takes.
 * An extension's getVerbs() returns a Vector of these, and the class has one method per verb,
 * public Boolean name(String[] params, Stack stack).
 */
public class Verb {
	private String sVerb;
	private int nMinParams;
	private int nMaxParams;

	public Verb( String sVerb, int nMinParams, int nMaxParams ) {
		this.sVerb = sVerb;
		this.nMinParams = nMinParams;
		this.nMaxParams = nMaxParams;
	}

	public String getVerb() {
		return sVerb;
	}

	public int getMinParams() {
		return nMinParams;
	}

	public int getMaxParams() {
		return nMaxParams;
	}
}
