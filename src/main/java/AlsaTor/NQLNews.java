package AlsaTor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One NNTP session per instance: opennews connects and selects a group, listnewsgroups pushes the
 * server's group names, firstarticle/nextarticle walk the group's articles into the Article*
 * variables, closenews and terminate send QUIT.
 */
public class NQLNews
{
	NQL nql;
	private final int NNTP_PORT = 119;

	Socket         m_NewsServer = null;
	BufferedReader m_InStream;
	OutputStream   m_OutStream;
	String         m_sGroup = new String();
	boolean        m_bOpen = false;

	public NQLNews( NQL nql )
	{
		this.nql = nql;
	}

	/**
	 * opennews "host[:port]", "group" - connects (port 119 unless given) and selects the group.
	 * An open session is ended first.
	 */
	public void opennews()
	{
		nql.reduceExpressions();
		String sHost = nql.argumentValue(1);
		m_sGroup = nql.argumentValue(2);
		int nPort = NNTP_PORT;
		int nPos = sHost.lastIndexOf(':');
		if ( nPos > 0 ) {
			nPort = nql.toInt(sHost.substring(nPos + 1));
			sHost = sHost.substring(0, nPos);
		}
		terminate();
		nql.bFailed = false;
		try {
			m_NewsServer = new Socket(sHost, nPort);
			m_InStream = new BufferedReader(new InputStreamReader(m_NewsServer.getInputStream(), "ISO-8859-1"));
			m_OutStream = m_NewsServer.getOutputStream();
			m_bOpen = true;
			// 200 posting allowed, 201 no posting: both may be read
			String sGreeting = m_InStream.readLine();
			if ( sGreeting == null || !sGreeting.startsWith("20") || command("GROUP " + m_sGroup, "211") == null ) {
				nql.reportError("Unable to open news group " + m_sGroup + " on " + sHost);
				terminate();
				nql.bFailed = true;
			}
		}
		catch( Exception e ) {
			nql.reportError("Unable to open news server " + sHost + ": " + e.getMessage());
			terminate();
			nql.bFailed = true;
		}
	}

	/** Pushes the names of the server's newsgroups, one a line. */
	public void listnewsgroups()
	{
		if ( !isOpen() ) return;
		try {
			if ( command("LIST", "215") == null ) {
				nql.reportError("Unable to list newsgroups.");
				nql.bFailed = true;
				return;
			}
			StringBuffer sbGroups = new StringBuffer();
			String sLine;
			while ( (sLine = readTextLine()) != null ) {
				int nEnd = sLine.indexOf(' ');
				if ( sbGroups.length() > 0 ) sbGroups.append('\n');
				sbGroups.append(nEnd < 0 ? sLine : sLine.substring(0, nEnd));
			}
			nql.stack.pushString(sbGroups.toString());
			nql.bFailed = false;
		}
		catch( Exception e ) {
			nql.reportError(e.getMessage());
			nql.bFailed = true;
		}
	}

	/** Selecting the group again sets the server's current article to the group's first. */
	public void firstarticle()
	{
		if ( !isOpen() ) return;
		try {
			String sReply = command("GROUP " + m_sGroup, "211");
			// 211 count first last group: an empty group has no first article
			if ( sReply == null || sReply.startsWith("211 0 ") ) {
				nql.bFailed = true;
				return;
			}
			readArticle();
		}
		catch( Exception e ) {
			nql.reportError(e.getMessage());
			nql.bFailed = true;
		}
	}

	/** Fails without a message at the end of the group, so a while loop stops. */
	public void nextarticle()
	{
		if ( !isOpen() ) return;
		try {
			if ( command("NEXT", "223") == null ) {
				nql.bFailed = true;
				return;
			}
			readArticle();
		}
		catch( Exception e ) {
			nql.reportError(e.getMessage());
			nql.bFailed = true;
		}
	}

	public void closenews()
	{
		if ( !isOpen() ) return;
		terminate();
	}

	public void terminate()
	{
		nql.bFailed = false;
		if ( !m_bOpen ) return;
		m_bOpen = false;
		try {
			command("QUIT", "205");
		}
		catch( Exception e ) {
		}
		try {
			m_NewsServer.close();
		}
		catch( Exception e ) {
			nql.reportError(e.getMessage());
			nql.bFailed = true;
		}
	}

	private boolean isOpen()
	{
		if ( !m_bOpen ) {
			nql.reportError("News session does not exist.");
			nql.bFailed = true;
		}
		return m_bOpen;
	}

	/** Sends one command; returns the reply line when it starts with sExpected, else null. */
	private String command(String sCmd, String sExpected) throws Exception
	{
		m_OutStream.write((sCmd + "\r\n").getBytes("ISO-8859-1"));
		m_OutStream.flush();
		String sReply = m_InStream.readLine();
		if ( sReply == null || !sReply.startsWith(sExpected) ) return null;
		return sReply;
	}

	/** One line of a multi-line reply, dot-unstuffed; null at the terminating ".". */
	private String readTextLine() throws Exception
	{
		String sLine = m_InStream.readLine();
		if ( sLine == null || sLine.equals(".") ) return null;
		return sLine.startsWith("..") ? sLine.substring(1) : sLine;
	}

	/** Fetches the current article and sets ArticleSubject, ArticleFrom, ArticleDate, ArticleID, ArticleText. */
	private void readArticle() throws Exception
	{
		String sReply = command("ARTICLE", "220");
		if ( sReply == null ) {
			nql.reportError("Unable to read article from " + m_sGroup);
			nql.bFailed = true;
			return;
		}
		String sSubject = "", sFrom = "", sDate = "", sID = "";
		// 220 n <message-id>
		int nPos = sReply.indexOf('<');
		if ( nPos >= 0 ) sID = sReply.substring(nPos).trim();
		StringBuffer sbText = new StringBuffer();
		boolean bHeaders = true;
		String sLine;
		while ( (sLine = readTextLine()) != null ) {
			if ( bHeaders ) {
				if ( sLine.length() == 0 ) { bHeaders = false; continue; }
				String sLower = sLine.toLowerCase();
				if ( sLower.startsWith("subject:") ) sSubject = sLine.substring(8).trim();
				else if ( sLower.startsWith("from:") ) sFrom = sLine.substring(5).trim();
				else if ( sLower.startsWith("date:") ) sDate = sLine.substring(5).trim();
				else if ( sLower.startsWith("message-id:") ) sID = sLine.substring(11).trim();
				continue;
			}
			sbText.append(sLine).append('\n');
		}
		nql.vars.setVar("ArticleSubject", sSubject);
		nql.vars.setVar("ArticleFrom", sFrom);
		nql.vars.setVar("ArticleDate", sDate);
		nql.vars.setVar("ArticleID", sID);
		nql.vars.setVar("ArticleText", sbText.toString());
		nql.bFailed = false;
	}
}
