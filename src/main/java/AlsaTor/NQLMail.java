/*
 * Gives a script interpreter mail commands: it sends messages over SMTP and downloads, stores and
 * reads messages over POP3, reporting through the shared nql object's bFailed flag, error reports,
 * variables and stack. For SMTP, openmail connects and reads the greeting. sendmessage then splits
 * the recipient string into To, Cc and Bcc lists, runs the HELO/MAIL/RCPT/DATA dialog and streams
 * a multipart MIME body with encoded file attachments. For POP3, openmail logs in, loads the local
 * index file into m_Messages with Initialize, and checkMessage copies each listed message into its
 * own file, deletes it on the server and parses it so its attachments are recorded. The read and
 * attachment commands walk m_Messages through m_nMsgIdx and m_nAttachmentIdx, re-parse the stored
 * file with ProcessMessage into the m_s* fields, publish them as script variables and save read
 * flags with UpdateMsg.
 */
package AlsaTor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

public class NQLMail {
	/**
	 * Interpreter context shared with the caller; every command takes its arguments from it and
	 * reports success or failure through its bFailed flag.
	 */
	NQL nql;
    /**
     * Values for m_nprotocol; only SMTP and POP3 can be chosen through mailprotocol.
     */
    private final int  MAIL_MAPI	         = 0;
    private final int  MAIL_SMTP           = 1;
    private final int  MAIL_POP3           = 3;

    /**
     * Size of the socket read buffers; AttachFiles asks for this plus two bytes per file chunk,
     * 1002 bytes.
     */
    private final int  MAX_BUF_LEN      	 = 1000;
    /**
     * Size of the array AttachFiles reads file chunks into; it is far larger than one chunk, which
     * also leaves room for EncodeMimeBase64 to write zero bytes just past the data.
     */
    private final int  MAX_ATTACHMENT_LEN  = 1000000;
    /**
     * Capacity of the outgoing attachment queue and of each MESSAGE's attachment array; neither
     * grows, so an entry beyond this throws ArrayIndexOutOfBoundsException.
     */
    private final int  MAX_ATTACHMENT      = 255;

	/**
	 * Locates one received attachment inside its stored message file: nBegin is the character
	 * offset where the part body starts, counted as ReadLine counts, sBoundary is the delimiter
	 * that ends it, and sTransEncoding chooses how SaveAttachment decodes it.
	 */
	class ATTACHMENT{
		String sOriginalName;
		String sTransEncoding;
		int nBegin;
		String sBoundary;
		ATTACHMENT(){
			sOriginalName = new String();
			sTransEncoding = new String();
			sBoundary = new String();
		}
	}

	/**
	 * One entry of m_Messages and of the index file: sMsgId is the server's message number at
	 * download time, sRefFile the stored file's name under m_sMailDir, and nNumAttachment the used
	 * prefix of Attachments.
	 */
	class MESSAGE {
		String sMsgId;
		String sRefFile;
		boolean bRead;
		int nNumAttachment;
		ATTACHMENT[] Attachments;
		MESSAGE(){
			sMsgId = new String();
			sRefFile = new String();
			bRead = false;
			nNumAttachment = 0;
			// All slots are created up front, so parsing can fill Attachments[nNumAttachment]
			// directly.
			Attachments = new ATTACHMENT[MAX_ATTACHMENT];
			int i;
			for(i=0; i<MAX_ATTACHMENT; i++)
				Attachments[i] = new ATTACHMENT();
		}
	}

	/**
	 * Header values of one MIME part as ProcessSectionHdr parses them; content type, charset,
	 * transfer encoding and disposition are upper-cased for comparison, while file name and
	 * boundary keep the header's case.
	 */
	class SECTIONHDR {
		String sContentType;
		String sFileName;
		String sCharSet;
		String sTransEncoding;
		String sContentDisposition;
		String sSecBoundary;

		SECTIONHDR(){
			sContentType = new String();
			sFileName = new String();
			sCharSet = new String();
			sTransEncoding = new String();
			sContentDisposition = new String();
			sSecBoundary = new String();
		}
	}

	/**
	 * Starts at MAIL_MAPI, which each protocol switch treats as unsupported, so mailprotocol has
	 * to run before the other commands.
	 */
	int 	   m_nprotocol = 0;
	String     m_sFromAddr = new String();
	String     m_sFromScreenName = new String();
	String     m_sToAddr = new String();
	String     m_sToName = new String();
	String     m_sCC      = new String();
	String     m_sMailServer = new String();
	/**
	 * Socket opened by openmail; closemail and terminate close it.
	 */
	Socket     m_MailServer = null;
	String     m_sTextMsg  = new String();
	String     m_sHtmlMsg  = new String();
	String     m_sMessage  = new String();
	String	   m_sDate     = new String();
	String     m_sSubject   = new String();
    String     m_sContentType = new String();
    String	   m_sBoundary;
    /**
     * Set only after a POP3 login and download finish in openmail; firstmessage requires it, and
     * terminate closes the socket only while it is set.
     */
    boolean    m_bOpen = false;
    /**
     * When true, selecting a message sets its read flag, which UpdateMsg then stores; markmessage
     * changes it.
     */
    boolean    m_bMarkMsg = true;
    int        m_nMsgNum = 1;
    int        m_nNumOfMsg = 0;
    InputStream m_InStream;
    OutputStream m_OutStream;
    String   m_sErrMsg;
    /**
     * Outgoing file paths queued by messageattachment and sent by AttachFiles; the count is also
     * zeroed by ProcessMessage and by firstmessage and nextmessage, so reading mail drops paths
     * queued before it.
     */
    String[]  m_Attachments = new String[MAX_ATTACHMENT];
    int		 m_nNumAttachments = 0;
    /**
     * Index of the current attachment of the current message; -1 until firstattachment sets it to
     * 0, and ProcessMessage sets it back to -1 for each message it parses.
     */
    int  	m_nAttachmentIdx = -1;
    int     m_nMsgIdx = -2;  // -2 while no message is selected, -1 after the first one is deleted
    /**
     * Set by firstunreadmessage and cleared by firstmessage; while set, nextmessage moves to the
     * next unread message instead of the next one.
     */
    boolean m_bUnreadOnly = false;
    /**
     * Counter used to name stored message files; it is kept in the first line of the index file,
     * so numbers keep rising across sessions.
     */
    Integer m_MsgId = new Integer(0);
    /**
     * Shared receive buffer for openmail and readReply; after readReply it holds only the last
     * chunk read.
     */
    byte[] buffer = new byte[MAX_BUF_LEN];
    /**
     * Index file named after the server with a .box suffix in the mail directory; set by
     * Initialize and rewritten in full by UpdateMsg.
     */
    NQLStdFile m_MailBox;
    /**
     * The stored file of the message last retrieved or parsed; SaveAttachment reads attachments
     * from it.
     */
    NQLStdFile m_MsgFile;

    /**
     * MESSAGE entries in index-file order; m_nMsgIdx points into this list.
     */
    ArrayList    m_Messages = new ArrayList();
    /**
     * Empty until openmail sets it to the relative directory mail for POP3.
     */
    String	 m_sMailDir = new String();

    // constructor
    public NQLMail(NQL nql){
    	this.nql = nql;
    }

	/**
	 * For SMTP it sends QUIT; for POP3 the server session already ended when checkMessage sent
	 * QUIT, so only the open flag is cleared. An unsupported protocol returns before the socket is
	 * closed.
	 */
	public void closemail() {
		String sCmd = null;

		nql.bFailed = false;
		try {
			switch(m_nprotocol) {
			case MAIL_SMTP:
				sCmd = new String("QUIT\r\n");
				m_OutStream.write(sCmd.getBytes(), 0, sCmd.length());
				break;

		    case MAIL_POP3:
				if (m_bOpen) {
			    	m_bOpen  = false;
				}
		    	break;
			default:
				nql.bFailed = true;
				nql.reportStatementError("unsupported mail protocol.");
				return;
		    }
			if (m_MailServer != null)
				m_MailServer.close();
		}
		catch(IOException io) {
			nql.reportStatementError(io.getMessage());
		}

	}

    /**
     * Loads the index file that UpdateMsg writes: a first line with the file-name counter, then
     * one line "id,file,count,read" per message, each followed by count lines
     * "name,offset,encoding,boundary" for its attachments.
     */
    protected void Initialize() {
    	MESSAGE Message = null;
    	BufferedReader fis = null;
    	Integer iValue = null;

		try {
			// m_MailBox is assigned before the existence check so UpdateMsg can create the file
			// later when none exists yet.
			m_MailBox = new NQLStdFile(m_sMailDir+File.separator+m_sMailServer+".box");
			if (!m_MailBox.exists())
				return;

			fis = new BufferedReader(new FileReader(m_MailBox.getFileObj()));
			String sLine = ReadLine(fis);
			// ReadLine adds "\r\n" to each line, so the last two characters are dropped before the
			// counter is parsed.
			String sValue = sLine.substring(0, sLine.length()-2);

			m_MsgId = new Integer(sValue);
			// Loading ends at the first "" from ReadLine, which only comes at end of file.
			for(;;) {
		    	sLine = ReadLine(fis);
		    	if (sLine.equals("")) {
		    		fis.close();
		    		return;
		    	}

				Message = new MESSAGE();
				int pos = sLine.indexOf((int)',', 0);
				Message.sMsgId = sLine.substring(0, pos);
				Message.sMsgId.trim();

				sLine = sLine.substring(pos+1);
				pos = sLine.indexOf((int)',', 0);
				Message.sRefFile = sLine.substring(0, pos);
				Message.sRefFile.trim();

				sLine = sLine.substring(pos+1);
				pos = sLine.indexOf((int)',', 0);
				sValue = sLine.substring(0, pos);
				sValue.trim();
				iValue = new Integer(sValue);
				Message.nNumAttachment = iValue.intValue();

				// Only the one character after the third comma is read, so the read flag has to be
				// stored as 0 or 1, as UpdateMsg writes it.
				sLine = sLine.substring(pos+1, pos+2);
				sLine.trim();
				iValue = new Integer(sLine);
				Message.bRead = (iValue.intValue() == 1)?true:false;

				// Attachment lines follow their message line directly, so the count must match the
				// number of those lines or later records are misread.
				for(int i=0; i<Message.nNumAttachment; i++) {
			    	sLine = ReadLine(fis);
			    	pos = sLine.indexOf((int)',', 0);
			    	Message.Attachments[i].sOriginalName = sLine.substring(0, pos);
			    	Message.Attachments[i].sOriginalName.trim();

			    	sLine = sLine.substring(pos+1);
			    	pos = sLine.indexOf(",");
			    	sValue = sLine.substring(0, pos);
			    	sValue.trim();
			    	iValue = new Integer(sValue);
			    	Message.Attachments[i].nBegin = iValue.intValue();

			    	sLine = sLine.substring(pos+1);
			    	pos = sLine.indexOf((int)',', 0);
			    	Message.Attachments[i].sTransEncoding = sLine.substring(0, pos);
			    	Message.Attachments[i].sTransEncoding.trim();

			    	sLine = sLine.substring(pos+1);
			    	sLine.trim();
			    	// The boundary is everything after the third comma, so a boundary containing
			    	// commas is kept whole.
			    	Message.Attachments[i].sBoundary = sLine;
				}
				m_Messages.add(Message);
			}
		}
		catch(IOException e) {}

    }

    /**
     * Starts the MIME body of an outgoing message: multipart/alternative when there is an HTML
     * body, otherwise multipart/mixed. The boundary literal here is the one writemimemsg,
     * AttachFiles and writeendmessage put after "--" in each delimiter line.
     */
    private void writemimehdr() {
    	String sTmp = new String("");

    	sTmp += "MIME-Version: 1.0\r\n";
    	if(m_sHtmlMsg.equals(""))
    		sTmp += "Content-Type: multipart/mixed;\r\n\t";
    	else
    		sTmp += "Content-Type: multipart/alternative;\r\n\t";
    	// The first line end closes the header line, the second ends the header block, and the
    	// third leaves an empty preamble line before the first delimiter.
    	sTmp += "boundary=\"----_=_NextPart_000_01BDE681.824D0FE0\"\r\n\r\n\r\n";

    	send(sTmp);
    }

    /**
     * Turns one group of four encoded characters in inBytes into up to three bytes in outBytes,
     * carrying the leftover bits in total from step to step. It returns 0 for a full group, 1 when
     * '=' comes third (one byte valid) and 2 when '=' comes only fourth (two bytes valid).
     * Example: values 19, 22, 5, 46 give total 1216, then byte 77 with 6 bits left, byte 97 with 1
     * bit left, and byte 110.
     */
    public int decode(byte[]inBytes, byte[] outBytes){
    	int i,num;
    	int total = 0;
    	int padding = 0;

    	for(i=0; i <4; i++){
    		num = -1;
    		padding = 0;
    		if( inBytes[i] == '+') num = 62;
    		if( inBytes[i] == '/') num = 63;
    		// Character codes become six-bit values by offset: '0' (48) becomes 52, 'A' (65)
    		// becomes 0 and 'a' (97) becomes 26; any other character leaves num at -1.
    		if( inBytes[i]>='0' && inBytes[i] <='9') num = inBytes[i] + 4;
    		if( inBytes[i]>='A' && inBytes[i] <='Z') num = inBytes[i] - 65;
    		if( inBytes[i]>='a' && inBytes[i] <='z') num = inBytes[i] - 71;
    		// '=' counts only in the third or fourth place; it adds zero bits, so the bytes before
    		// it still come out.
    		if( inBytes[i] == '=' && i==2) {
    			padding = 1;
    			num = 0;
    		}
    		if( inBytes[i] == '=' && i==3) {
    			padding = 2;
    			num = 0;
    		}
    		switch(i) {
    		case 0:
    			total = num*64;
    			break;
    		case 1:
    			total += num;
    			outBytes[0] = (byte)((total >> 4) & 0xff);
    			total = (total & 0xf) * 64;
    			break;
    		case 2:
    			total += num;
    			outBytes[1] = (byte)((total >> 2) & 0xff);
    			total = (total & 3) * 64;
    			break;
    		case 3:
    			total += num;
    			outBytes[2] = (byte)(total & 0xff);
    			break;
    		}
    		// Setting i to 3 ends the loop after a padding character, so nothing after it is read.
    		if (padding > 0) i = 3;
    	}
    	return(padding);
    }

    /**
     * Decodes one encoded line of len characters, its line end already left out by the caller, and
     * writes the bytes to file. Each full group adds three bytes to outbuf, while a padded group
     * adds the one or two bytes decode reports and ends decoding. Example: a 76-character line
     * gives 19 groups and 57 bytes.
     */
    public void decode64line(FileOutputStream file, byte[]buffer, int len){
    	byte[] instr = new byte[10];
    	byte[] outstr = new byte[10];
    	// 500 bytes holds the output of lines up to 664 characters, 166 groups of three bytes.
    	byte[] outbuf = new byte[500];
    	int nTmpLen = 0;
    	int i = 0;
    	int inc = 0;
    	int pad;

    	// i < len-1 stops once fewer than two characters remain, so a line of 4n characters gives
    	// exactly n groups.
    	for(i=0; i < len-1; i+=4){
    		instr[0] = buffer[i];
    		instr[1] = buffer[i+1];
    		instr[2] = buffer[i+2];
    		instr[3] = buffer[i+3];
    		pad = decode(instr, outstr);
    		if (pad > 0) {
    			for(int j=0; j<pad; j++)
    				outbuf[inc+j] = outstr[j];
    			inc += pad;
    			// Jumping i to 80 ends the loop after a padded group for lines of up to 84
    			// characters, since the step then makes i 84.
    			i = 80;
    		}
    		else{
    			for(int j=0; j<3; j++)
    				outbuf[inc+j] = outstr[j];
    			inc += 3;
    		}
    	}
		try {
	    	// Only the inc decoded bytes are written; a write error is reported but does not set
	    	// bFailed.
	    	file.write(outbuf, 0, inc);
		} catch(IOException e) {
			nql.reportStatementError(e.getMessage());
		}
    }

    /**
     * Decodes quoted-printable escapes in one line: "=" before "\r\n" is a soft break and is
     * removed with the line end, and "=" before two hex digits becomes the character with that
     * code. Example: "caf=E9\r\n" becomes "caf", char 233 and "\r\n".
     */
    protected String decodeQuotePrintable(String sLine) {
    	String sResultLine = sLine;
    	int pos = 0;
    	char[] ch = new char[10];

    	while((pos = sResultLine.indexOf("=", pos)) >= 0) {
    		// The soft-break case drops the line end as well, so decoded lines join into one.
    		if(sResultLine.substring(pos+1, pos+3).equals("\r\n")) {
    			sResultLine = sResultLine.substring(0, pos)+sResultLine.substring(pos+3);
    		}

    		else {
        		String sAscii = sResultLine.substring(pos+1, pos+3);
        		Integer iVal = new Integer(Integer.parseInt(sAscii, 16));
    			ch[0] = (char)iVal.shortValue();

    			sResultLine = sResultLine.substring(0, pos) + new String(ch, 0, 1) + sResultLine.substring(pos+3);
    		}
    		// Stepping past the character just produced keeps a decoded "=" from being read as a
    		// new escape; "=3D41" gives "=41", not a second decoded character.
    		pos++;
    	}
    	return sResultLine;
    }

    /**
     * Encodes the first nSize bytes of binbuf as four cTable characters per three input bytes,
     * with a CRLF after every 19 groups; each call starts its group count at zero. When the last
     * group is short it writes zero bytes into binbuf just past nSize, so the array must be at
     * least two bytes longer than nSize.
     */
    protected String EncodeMimeBase64(byte[] binbuf, int nSize) {

    	byte[] cChar = binbuf;
    	byte[] DataBlk = new byte[4];
    	int nChars = 0;
    	int Index1 = 0;
    	int Index2 = 0;
    	int Index3 = 0;
    	int Index4 = 0;
    	int Count  = 0;
    	String sBase64 = "";
    	String sTemp = "";
    	int nPos = 0;
    	// Indices 0 to 63 hold the characters for the six-bit values; index 64 is used for the
    	// places of a short last group.
    	byte[] cTable = new byte[65];

    	cTable[0] = 65;
    	cTable[1] = 66;
    	cTable[2] = 67;
    	cTable[3] = 68;
    	cTable[4] = 69;
    	cTable[5] = 70;
    	cTable[6] = 71;
    	cTable[7] = 72;
    	cTable[8] = 73;
    	cTable[9] = 74;
    	cTable[10] =75;
    	cTable[11] =76;
    	cTable[12] =77;
    	cTable[13] =78;
    	cTable[14] =79;
    	cTable[15] =80;
    	cTable[16] =81;
    	cTable[17] =82;
    	cTable[18] =83;
    	cTable[19] =84;
    	cTable[20] =85;
    	cTable[21] =86;
    	cTable[22] =87;
    	cTable[23] =88;
    	cTable[24] =89;
    	cTable[25] =90;
    	cTable[26] =97;
    	cTable[27] =98;
    	cTable[28] =99;
    	cTable[29] =100;
    	cTable[30] =101;
    	cTable[31] =102;
    	cTable[32] =103;
    	cTable[33] =104;
    	cTable[34] =105;
    	cTable[35] =106;
    	cTable[36] =107;
    	cTable[37] =108;
    	cTable[38] =109;
    	cTable[39] =110;
    	cTable[40] =111;
    	cTable[41] =112;
    	cTable[42] =113;
    	cTable[43] =114;
    	cTable[44] =115;
    	cTable[45] =116;
    	cTable[46] =117;
    	cTable[47] =118;
    	cTable[48] =119;
    	cTable[49] =120;
    	cTable[50] =121;
    	cTable[51] =122;
    	cTable[52] =48;
    	cTable[53] =49;
    	cTable[54] =50;
    	cTable[55] =51;
    	cTable[56] =52;
    	cTable[57] =53;
    	cTable[58] =54;
    	cTable[59] =55;
    	cTable[60] =56;
    	cTable[61] =57;
    	cTable[62] =43;
    	cTable[63] =47;
    	cTable[64] =61;

    	nChars = nSize;
    	while(nPos < nChars)
    	{
	    	// missing bytes of the last group count as zero bits
	    	if(nPos+1 >= nChars)
	    		cChar[nPos+1] = 0;
	    	if(nPos+2 >= nChars)
	    		cChar[nPos+2] = 0;
	    	// Three bytes are cut into four six-bit indices: the top six bits of the first byte,
	    	// its low two with the top four of the second, the second's low four with the top two
	    	// of the third, and the third's low six. Example: bytes 77, 97, 110 give 19, 22, 5 and
	    	// 46.
	    	Index4 = (cChar[nPos+2] & 0x3f) & 63;
	    	Index3 = ((((cChar[nPos+1]  & 0x0f)<<2)|((cChar[nPos+2]& 0xc0)>>6))&63);
	    	Index2 = (((cChar[nPos]     & 0x03)<<4) | (cChar[nPos+1]&0xf0)>>4) & 63;
	    	Index1 = ((cChar[nPos]      & 0xfc)>>2)& 63;

    		// A group with one byte left fills both last places with entry 64, a group with two
    		// bytes only the last place, so each group still yields four characters.
    		if(nPos+1>= nChars) {
    			Index3 = 64;
    			Index4 = 64;
    		}
    		if(nPos+2>= nChars)
    			Index4 = 64;
	    	DataBlk[0] = cTable[Index1];
    		DataBlk[1] = cTable[Index2];
    		DataBlk[2] = cTable[Index3];
    		DataBlk[3] = cTable[Index4];
    		sBase64 += new String(DataBlk, 0, 4);
    		Count ++;
    		nPos += 3;
    		// Breaking after every 19th group keeps lines at 76 characters.
    		if(Count % 19 == 0) {
    	        sBase64 += "\r\n";
    		}
    	}
    	return sBase64;
	}

    /**
     * Reports the attachment count of the selected message: pushed on the stack with no argument,
     * stored in the variable named by the first argument with one, and not returned at all with
     * more arguments.
     */
    void totalattachments() {
		int ntotalattachments = 0;

		nql.bFailed = false;
		// The index is checked against both ends before get() is called, so a stale or missing
		// selection is reported instead of throwing.
		if (m_nMsgIdx > (m_Messages.size() - 1)) {
			nql.reportStatementError("Message not found.");
			nql.bFailed = true;
			return;
		}
		if (m_nMsgIdx < 0) {
			nql.reportStatementError("No message selected.");
			nql.bFailed = true;
			return;
		}

	    MESSAGE Message = (MESSAGE)m_Messages.get(m_nMsgIdx);
	    ntotalattachments = Message.nNumAttachment;

    	if (nql.nParams == 0)
    		nql.stack.pushString(Integer.toString(ntotalattachments));
    	else if (nql.nParams == 1)
    		nql.vars.setVar(nql.sItem[1], Integer.toString(ntotalattachments));
    }

    /**
     * Rewrites the whole index file from m_Messages in the format Initialize reads, so changes to
     * read flags, attachment lists or the list itself are saved only when this runs afterwards.
     * Failing to create a missing file returns silently; an I/O error sets bFailed.
     */
    void UpdateMsg() {
    	m_nNumOfMsg = m_Messages.size();
    	Integer iValue = null;
    	MESSAGE Message = null;
    	FileOutputStream fio;
    	String sLine;
    	String sRead;

    	try {
        	if(!m_MailBox.exists()) {
        		if(!m_MailBox.createNewFile())
        			return;
        	}
        	else {
        		// The old file is deleted and recreated, so a shorter list leaves no stale lines
        		// behind.
        		m_MailBox.delete();
        		m_MailBox.createNewFile();
        	}

    		fio = new FileOutputStream(m_MailBox.getFileObj());
			sLine = m_MsgId.toString()+"\r\n";
	    	// The first line holds the file-name counter that checkMessage increases.
	    	fio.write(sLine.getBytes(), 0, sLine.length());
	    	for (int i=0; i<m_nNumOfMsg; i++) {
	    		Message = (MESSAGE)m_Messages.get(i);
	    		sRead = (!Message.bRead)?"0":"1";
	    		iValue = new Integer(Message.nNumAttachment);
		    	// Read flags are written as "1" or "0", the single character Initialize reads
		    	// back.
		    	sLine = Message.sMsgId+","+Message.sRefFile+","+iValue.toString()+","+sRead+"\r\n";
		    	fio.write(sLine.getBytes(), 0, sLine.length());

		    	for(int j=0; j<Message.nNumAttachment; j++) {
		    		iValue = new Integer(Message.Attachments[j].nBegin);
		    		sLine = Message.Attachments[j].sOriginalName+","+iValue.toString()+","
		    		+Message.Attachments[j].sTransEncoding+","+Message.Attachments[j].sBoundary+"\r\n";
		    		fio.write(sLine.getBytes(), 0, sLine.length());
		    	}
	    	}

	    	fio.close();
    	}
		catch(IOException e) {
			nql.bFailed = true;
			nql.reportStatementError(e.getMessage());
		}
    }

    /**
     * Sends the text part, then the HTML part, each after a delimiter line and its own
     * Content-Type; an empty body leaves its part out. Both bodies end with two CRLFs, which
     * ProcessMultipart drops again when it reads such a part.
     */
    void writemimemsg() {
    	String sTmp = "";

    	if(!m_sTextMsg.equals("")) {
    		sTmp = new String("------_=_NextPart_000_01BDE681.824D0FE0\r\n");
    		sTmp += "Content-Type: text/plain\r\n\r\n";
    		sTmp += m_sTextMsg+"\r\n\r\n";
    	}
    	if(!m_sHtmlMsg.equals("")) {
    		sTmp += "------_=_NextPart_000_01BDE681.824D0FE0\r\n";
    		sTmp += "Content-Type: text/Html\r\n\r\n";
    		sTmp += m_sHtmlMsg+"\r\n\r\n";
    	}
    	send(sTmp);
    }

    /**
     * Sends the closing delimiter, the boundary followed by "--", then a line holding only ".",
     * which ends the SMTP DATA section.
     */
    void writeendmessage() {
	send("------_=_NextPart_000_01BDE681.824D0FE0--\r\n\r\n.\r\n");

    }

    /**
     * Deletes the selected message's stored file and its list entry, then rewrites the index; the
     * server copy was already deleted during download.
     */
    void deletemessage() {
    	MESSAGE Message;
    	byte[] buffer = new byte[MAX_BUF_LEN];

		nql.bFailed = false;
		if (m_nMsgIdx > (m_Messages.size() - 1)) {
			nql.reportError("Message not found.");
			nql.bFailed = true;
			return;
		}
		if (m_nMsgIdx < 0) {
			nql.reportError("No message selected.");
			nql.bFailed = true;
			return;
		}
    	Message = (MESSAGE)m_Messages.get(m_nMsgIdx);
    	NQLStdFile file = null;
    	try {
    	file = new NQLStdFile(m_sMailDir+File.separator+Message.sRefFile);
    	} catch(IOException e) {}
    	m_Messages.remove(m_nMsgIdx);
    	// Stepping the index back one makes the next nextmessage call land on the entry that slid
    	// into the removed slot.
    	m_nMsgIdx--;
    	file.delete();
    	UpdateMsg();
    }

    /**
     * Selects the first stored message, leaves unread-only mode, parses its file and publishes its
     * fields as the Message* script variables; an empty list sets bFailed with no error text.
     */
    public void firstmessage() {
    	Integer i = null;

    	nql.bFailed = false;
    	switch(m_nprotocol) {
    	case MAIL_POP3:
    		if (!m_bOpen) {
    			nql.bFailed = true;
    			nql.reportStatementError("Session does not exist.");
    			return;
    		}
    		m_sFromAddr = new String("");
    		m_sSubject  = new String("");
    		m_sDate	    = new String("");
    		m_sTextMsg  = new String("");
    		m_sHtmlMsg  = new String("");
    		m_sContentType = new String("");
        	m_bUnreadOnly = false;

        	if(m_Messages.size() <= 0) {
        		nql.bFailed = true;
        		return;
        	}
        	m_nMsgIdx = 0;
    		m_nNumAttachments = 0;

        	i = new Integer(m_nMsgIdx+1);
        	MESSAGE Message = (MESSAGE)m_Messages.get(0);
        	// The read flag is changed in memory and saved by UpdateMsg at the end of the call.
        	if (m_bMarkMsg)
        		Message.bRead = true;
        	m_Messages.set(0, Message);

			// ProcessMessage fills the m_s* fields the variables below are taken from, so it must
			// run first.
			ProcessMessage(i.toString(), Message.sMsgId);

    	    nql.vars.setVar("MessageText", m_sTextMsg);
    	    nql.vars.setVar("MessageFromAddress", m_sFromAddr);
    	    nql.vars.setVar("MessageFrom", m_sFromScreenName);
    	    nql.vars.setVar("MessageDate", m_sDate);
    	    nql.vars.setVar("MessageSubject", m_sSubject);
    	    nql.vars.setVar("MessageHtml", m_sHtmlMsg);
    	    nql.vars.setVar("MessageTo", m_sToName);
     	    nql.vars.setVar("MessageToAddress", m_sToAddr);
    		UpdateMsg();

    	   break;

        default:
			nql.bFailed = true;
			nql.reportStatementError("unsupported mail protocol.");
			return;
		    }
    }

    /**
     * Sets whether reading a message marks it read; only the exact text "true" enables it, and any
     * other value disables it.
     */
    public void markmessage () {
    	switch(m_nprotocol) {
    	case MAIL_POP3:
    		if(nql.argumentValue(1).equals("true"))
    			m_bMarkMsg = true;
    		else
    			m_bMarkMsg = false;
    		nql.bFailed = false;
    		break;

    	default:
    		nql.bFailed = true;
    		break;
    	}
    }

    /**
     * Moves to the next message, or to the next unread one once firstunreadmessage started the
     * walk, and publishes it as firstmessage does. At the last message it sets bFailed without
     * error text.
     */
    public void nextmessage() {
    	Integer i = null;

    	m_sErrMsg = new String("");
    	nql.bFailed = false;
    	switch(m_nprotocol) {
    	case MAIL_POP3:
    		m_sFromAddr = new String("");
    		m_sSubject  = new String("");
    		m_sDate	    = new String("");
    		m_sTextMsg  = new String("");
    		m_sHtmlMsg  = new String("");
    		m_sContentType = new String("");
    		if (m_bUnreadOnly) {
    			NextUnreadMessage();
    			return;
    		}
    		// Only -2 means no selection here; -1 is accepted and advances to index 0.
    		if (m_nMsgIdx < -1) {
    			nql.bFailed = true;
    			nql.reportStatementError("No message selected.");
    			return;
    		}
    		if (m_nMsgIdx >= m_Messages.size()-1) {
    			nql.bFailed = true;
    			return;
    		}
    		m_nMsgIdx++;
    		m_nNumAttachments = 0;
        	i = new Integer(m_nMsgIdx+1);
        	MESSAGE Message = (MESSAGE)m_Messages.get(m_nMsgIdx);
        	if (m_bMarkMsg)
        		Message.bRead = true;
        	m_Messages.set(m_nMsgIdx, Message);

			ProcessMessage(i.toString(), Message.sMsgId);

     	    nql.vars.setVar("MessageText", m_sTextMsg);
    	    nql.vars.setVar("MessageFromAddress", m_sFromAddr);
    	    nql.vars.setVar("MessageFrom", m_sFromScreenName);
    	    nql.vars.setVar("MessageDate", m_sDate);
    	    nql.vars.setVar("MessageSubject", m_sSubject);
    	    nql.vars.setVar("MessageHtml", m_sHtmlMsg);
    	    nql.vars.setVar("MessageTo", m_sToName);
     	    nql.vars.setVar("MessageToAddress", m_sToAddr);
    		UpdateMsg();
    		break;

    	default:
    		nql.bFailed = true;
    		break;
    	}
    }

    /**
     * Selects the first message whose read flag is clear and turns on unread-only mode, so later
     * nextmessage calls skip read ones; it sets bFailed when the list is empty or every message is
     * read.
     */
    void firstunreadmessage() {
    	int nSize = m_Messages.size();
    	MESSAGE Message = null;
    	Integer iValue = null;

    	nql.bFailed = false;
    	m_sFromAddr = new String();
    	m_sSubject  = new String();
    	m_sDate	    = new String();
    	m_sTextMsg  = new String();
    	m_sHtmlMsg  = new String();
    	m_sContentType = new String("");
    	m_sErrMsg = new String("");
    	if (m_Messages.size() == 0) {
    		nql.bFailed = true;
    		return;
    	}

    	m_bUnreadOnly = true;
    	for (int i=0; i<nSize; i++) {
    		Message = (MESSAGE)m_Messages.get(i);
    		if (!Message.bRead) {
    			m_nAttachmentIdx = -1;
    			m_nMsgIdx = i;
    			iValue = new Integer(m_nMsgIdx+1);
    			ProcessMessage(iValue.toString(), Message.sMsgId);
    			if (m_bMarkMsg)
    				Message.bRead = true;

         	    nql.vars.setVar("MessageText", m_sTextMsg);
        	    nql.vars.setVar("MessageFromAddress", m_sFromAddr);
        	    nql.vars.setVar("MessageFrom", m_sFromScreenName);
        	    nql.vars.setVar("MessageDate", m_sDate);
        	    nql.vars.setVar("MessageSubject", m_sSubject);
        	    nql.vars.setVar("MessageHtml", m_sHtmlMsg);
        	    nql.vars.setVar("MessageTo", m_sToName);
         	    nql.vars.setVar("MessageToAddress", m_sToAddr);
        		UpdateMsg();
    			return;
    		}
    	}
    	nql.bFailed = true;
        return;
    }

    /**
     * Scans forward from the entry after the current one for a message not yet read, selects and
     * publishes it as firstunreadmessage does, and sets bFailed when none is left.
     */
    protected void NextUnreadMessage() {
    	int nSize = m_Messages.size();
    	MESSAGE Message = null;
    	Integer iValue = null;

    	m_sErrMsg = new String("");
    	nql.bFailed = false;
    	if (m_nMsgIdx < -1) {
    		nql.bFailed = true;
    		nql.reportStatementError("No selected message");
    		return;
    	}

    	for (int i=m_nMsgIdx+1; i<nSize; i++) {
    		Message = (MESSAGE)m_Messages.get(i);

    		if (!Message.bRead) {
    			m_nAttachmentIdx = -1;
    			m_nMsgIdx = i;
    			iValue = new Integer(m_nMsgIdx + 1);
    			ProcessMessage(iValue.toString(), Message.sMsgId);
    			if (m_bMarkMsg)
    				Message.bRead = true;

         	    nql.vars.setVar("MessageText", m_sTextMsg);
        	    nql.vars.setVar("MessageFromAddress", m_sFromAddr);
        	    nql.vars.setVar("MessageFrom", m_sFromScreenName);
        	    nql.vars.setVar("MessageDate", m_sDate);
        	    nql.vars.setVar("MessageSubject", m_sSubject);
        	    nql.vars.setVar("MessageHtml", m_sHtmlMsg);
        	    nql.vars.setVar("MessageTo", m_sToName);
         	    nql.vars.setVar("MessageToAddress", m_sToAddr);
        		UpdateMsg();
    			return;
    		}
    	}
    	nql.bFailed = true;
        return;
    }

    /**
     * Stores the sender address and display name for sendmessage, which falls back to a fixed
     * sender when the address is empty and to the address when the name is empty.
     */
    public void mailidentity() {
    	nql.bFailed = false;
    	nql.reduceExpressions();
    	m_sFromAddr = nql.argumentValue(1);
    	m_sFromScreenName = nql.argumentValue(2);
    }

    /**
     * Chooses the protocol from the first argument, compared without regard to case.
     */
    public void mailprotocol() {
		nql.bFailed = false;
		nql.reduceExpressions();
		String sProtocol = nql.argumentValue(1);

		if (sProtocol.toUpperCase().equals("SMTP"))
			m_nprotocol = MAIL_SMTP;
		else if (sProtocol.toUpperCase().equals("POP3"))
			m_nprotocol = MAIL_POP3;
		else {
			nql.bFailed = true;
			nql.reportStatementError("unsupported mail protocol.");
			return;
		}

		return;
   }

   /**
    * Queues a file path for the next sendmessage; the queue is emptied once AttachFiles has sent
    * every file in it.
    */
   public void messageattachment() {
    	nql.reduceExpressions();
    	m_Attachments[m_nNumAttachments++] = nql.argumentValue(1);
    	nql.bFailed = false;
   }

   /**
    * Selects the first attachment of the current message and saves it, into the directory given as
    * the only argument or, without one, into the mail directory; a non-zero SaveAttachment result
    * sets bFailed.
    */
   public void firstattachment() {
	   String sPath = new String();
	   String sFilename = new String();
	   String sSaveFilespec = new String();
	   int nRet;

	   nql.bFailed = false;
	   if(m_nMsgIdx < 0) {
		   nql.bFailed = true;
		   nql.reportStatementError("No selected message.");
		   return;
	   }

	   MESSAGE Message = (MESSAGE)m_Messages.get(m_nMsgIdx);
	   if (Message.nNumAttachment < 0) {
		   nql.bFailed = true;
		   return;
	   }

	   m_nAttachmentIdx = 0;
	   sPath = "";
	   sFilename = "";
	   if(nql.nParams == 1)
		   sSaveFilespec = nql.argumentValue(1);

	   nRet = SaveAttachment(sSaveFilespec);
	   if (nRet != 0)
		   nql.bFailed = true;
	   return;
   }

   /**
    * Advances to the next attachment of the current message and saves it as firstattachment does;
    * firstattachment must have run first, and the last attachment ends the walk with an error.
    */
   public void nextAttachment(){
	   int nRet;

	   nql.bFailed = false;
	   if (m_nMsgIdx < 0) {
		   nql.bFailed = true;
		   nql.reportStatementError("No message selected.");
		   return;
	   }

	   if (m_nAttachmentIdx < 0) {
		   nql.bFailed = true;
		   nql.reportStatementError("No attachment selected for the current message.");
		   return;
	   }

	   if (m_nAttachmentIdx >= ((MESSAGE)m_Messages.get(m_nMsgIdx)).nNumAttachment-1) {
		   nql.bFailed = true;
		   nql.reportStatementError("No more attachments found.");
		   return;
	   }

	   m_nAttachmentIdx++;

	   String sFilespec = new String();
	   if(nql.nParams == 1)
		   sFilespec = nql.argumentValue(1);
	   nRet = SaveAttachment(sFilespec);
	   if (nRet != 0)
		   nql.bFailed = true;
   }

   /**
    * Saves every attachment of the current message into one directory, stopping at the first
    * failure; the attachment index is put back afterwards, so a nextAttachment walk continues
    * where it was.
    */
   public void saveAttachments()
   {
	   String sFilespec = new String();

	   // The message is fetched before any check, so a message must be selected when this is
	   // called.
	   MESSAGE Message = (MESSAGE)m_Messages.get(m_nMsgIdx);

	   nql.bFailed = false;
	   if (Message.nNumAttachment == 0) {
		   nql.bFailed = true;
		   nql.reportStatementError("No attachment found for the current message.");
		   return;
	   }

	   int tmpIdx = m_nAttachmentIdx;
	   if (nql.nParams == 1)
		   sFilespec = nql.argumentValue(1);
	   for(m_nAttachmentIdx=0; m_nAttachmentIdx < Message.nNumAttachment; m_nAttachmentIdx++)
		   if (SaveAttachment(sFilespec)!= 0) {
			   nql.bFailed = true;
			   m_nAttachmentIdx = tmpIdx;
			   return;
		   }
	   m_nAttachmentIdx = tmpIdx;
   }

   /**
    * Sends each queued file as an application/octet-stream attachment part, named in the header by
    * the text after the last slash or backslash of its path. A file that cannot be opened stops
    * the loop with the error reported and leaves the queue count unchanged.
    */
   public void AttachFiles() {
    	String sTmp = new String();
    	FileInputStream file = null;
    	int rc;
    	int pos, Idx;

    	String sImageType = new String();
    	String sFileName = new String();
    	byte[] attachmentbuf = new byte[MAX_ATTACHMENT_LEN];
    	try {
    		for(Idx=0; Idx < m_nNumAttachments; Idx++) {
    			file = new FileInputStream(new NQLStdFile(m_Attachments[Idx]).getFileObj());

    			// Math.max takes whichever separator comes later, so both path styles work; with
    			// neither, pos is -1 and the whole path is used as the name.
    			pos = Math.max(m_Attachments[Idx].lastIndexOf('\\'), m_Attachments[Idx].lastIndexOf('/'));
    			sFileName = m_Attachments[Idx].substring(pos+1);
    			sTmp = "------_=_NextPart_000_01BDE681.824D0FE0\r\n";
    			sTmp += "Content-Type: application/octet-stream;\r\n\t";
    			sTmp += "name=\""+sFileName+"\"\r\n";
    			sTmp +=	"Content-Transfer-Encoding: base64\r\n";
    			sTmp += "Content-Disposition: attachment;\r\n\t";
    			sTmp += "filename=\""+sFileName+"\"\r\n\r\n";

    			send(sTmp);
    			// chunk size is a multiple of 3 so only the last chunk gets padding
    			while((rc=file.read(attachmentbuf, 0, MAX_BUF_LEN+2)) > 0) {
    				send(EncodeMimeBase64(attachmentbuf, rc));
    			}
				// The blank line after the data ends the part before the next delimiter.
				send("\r\n\r\n");
				file.close();
    		}

    		m_nNumAttachments = 0;
    	} catch(FileNotFoundException e) {
    		nql.reportError(e.getMessage());
    	}
    	catch(IOException ie) {
    		nql.reportStatementError(ie.getMessage());
    	}
    }

    /**
     * Writes the text with the platform's default encoding; on failure it reports the error, sets
     * bFailed and returns false, which RetrieveMsg and checkMessage use to stop.
     */
    protected boolean send(String sData) {
    	try {
			m_OutStream.write(sData.getBytes());
		} catch (IOException e) {
			nql.reportStatementError(e.getMessage());
			nql.bFailed = true;
			return false;
		}
		return true;
    }

    // Reads one whole SMTP reply, to its last line (a '-' after the code marks a line that more
    // follow: "250-name" then "250 OK"), and returns the length of the last read, as read() does.
    protected int readReply() throws IOException {
    	String sReply = "";
    	int rc;
    	do {
    		rc = m_InStream.read(buffer, 0, MAX_BUF_LEN);
    		// End of stream or an empty read ends the wait and returns that count, even if the
    		// reply is not complete.
    		if (rc <= 0) return rc;
    		// Chunks are joined only for the end test; buffer keeps just the newest chunk.
    		sReply += new String(buffer, 0, rc);
    	} while (!sReply.endsWith("\r\n") || sReply.matches("(?s)(.*\r\n)?.{3}-[^\n]*\r\n"));
    	return rc;
    }

    /**
     * Makes one read of at most MAX_BUF_LEN bytes and decodes them as ISO-8859-1, so each byte
     * becomes one char that RetrieveMsg can write back unchanged. A longer reply comes back over
     * several calls; on an I/O error the result is "" and bFailed is set.
     */
    protected String receive() {
    	byte[] buffer = new byte[MAX_BUF_LEN];
    	int rc = 0;
    	String sResult = new String();

		try {
			rc = m_InStream.read(buffer, 0, MAX_BUF_LEN);
			sResult = new String(buffer, 0, rc, "ISO-8859-1");
		} catch (IOException e) {
			nql.reportStatementError(e.getMessage());
			nql.bFailed = true;
		}
		return sResult;
    }

    /**
     * Tells whether a stored message has this server message number, by scanning the list.
     */
    protected boolean IsMsgInBox(String sMsgId) {
    	MESSAGE Message = null;

    	int nSize = m_Messages.size();

    	for (int i=0; i<nSize; i++) {
    		Message = (MESSAGE)m_Messages.get(i);
    		if (Message.sMsgId.equals(sMsgId))
    			return true;
    	}
    	return false;
    }

    /**
     * Writes the current attachment of the current message into sSavePath, or m_sMailDir when it
     * is empty, under the attachment's original name, decoding it by its transfer encoding. It
     * returns 0 on success and -1 when the stored file is missing, the path is not a directory,
     * the name resolves outside it or a file cannot be opened. Any other encoding still creates
     * the file, leaves it empty and returns 0.
     */
    public int SaveAttachment(String sSavePath)
    {
    	NQLStdFile file = null;
    	BufferedReader fis = null;
    	FileOutputStream fos = null;
    	MESSAGE Message = null;
    	String sPath = new String();


		if (sSavePath.equals(""))
			sPath = m_sMailDir;
		else
			sPath = sSavePath;

    	try {
    	file = new NQLStdFile(sPath);
    	} catch(IOException e) {}

	   Message = (MESSAGE)m_Messages.get(m_nMsgIdx);
       // This check reads m_MsgFile as ProcessMessage or RetrieveMsg last left it; the next
       // statement then points it at the selected message's stored file.
       if (!m_MsgFile.exists())
    	   return -1;

       try {
           m_MsgFile = new NQLStdFile(m_sMailDir+File.separator+Message.sRefFile);
       } catch(IOException e) {}
	   if(file.isDirectory()) {
		   sPath = file.getPath();
		   sPath += File.separator;
		   sPath += Message.Attachments[m_nAttachmentIdx].sOriginalName;

		   boolean bInside = false;
		   try {
			   // Both paths are made canonical before comparing, so a name such as "../x.txt" that
			   // leaves the directory is refused; an error while resolving counts as outside.
			   bInside = isInsideFolder(new File(file.getPath()), new File(sPath));
		   } catch(IOException e) {
			   nql.reportStatementError(e.getMessage());
		   }
		   if (!bInside) {
			   nql.bFailed = true;
			   nql.reportStatementError("cannot save attachment - the attachment file name is not valid.");
			   return -1;
		   }

		   try {
		   file = new NQLStdFile(sPath);
		   } catch(IOException e) {}
		   try {
			   file.createNewFile();
			   fis = new BufferedReader(new FileReader(m_MsgFile.getFileObj()));
			   fos = new FileOutputStream(file.getFileObj());
			   // skip moves past nBegin characters, the offset ProcessMultipart recorded from
			   // ReadLine's count of two characters per line end, so it lines up when the stored
			   // lines end in CRLF, as POP3 data does.
			   fis.skip(Message.Attachments[m_nAttachmentIdx].nBegin);
		   } catch(IOException e) {
			   nql.reportStatementError(e.getMessage());
			   nql.bFailed = true;
			   return -1;
		   }

		   String sLine;
		   if(Message.Attachments[m_nAttachmentIdx].sTransEncoding.equals("7BIT") ||
				   Message.Attachments[m_nAttachmentIdx].sTransEncoding.equals("")){
			   for(;;) {
				   sLine = ReadLine(fis);
				   // Lines are copied with the CRLF ReadLine adds, up to the line holding the
				   // boundary or the end of file.
				   if(sLine.equals("") || sLine.indexOf(Message.Attachments[m_nAttachmentIdx].sBoundary, 0)>=0) break;
				   try {
					   fos.write(sLine.getBytes());
				   } catch(IOException e) {
					   nql.reportStatementError(e.getMessage());
				   }
			   }
		   }

		   else if(Message.Attachments[m_nAttachmentIdx].sTransEncoding.equals("QUOTED-PRINTABLE")) {
			   m_nCurOffset = 0;
			   m_sStream = "";
			   for(;;) {
				   sLine = ReadLine(fis);
				   if(sLine.equals("") || sLine.indexOf(Message.Attachments[m_nAttachmentIdx].sBoundary, 0)>=0) break;

				   try {
					   sLine = decodeQuotePrintable(sLine);
					   fos.write(sLine.getBytes());
				   } catch(IOException e) {
					   nql.reportStatementError(e.getMessage());
				   }
			   }
		   }

		   else if(Message.Attachments[m_nAttachmentIdx].sTransEncoding.equals("BASE64")){
			   for(;;) {
				   sLine = ReadLine(fis);
				   if(sLine.equals("") || sLine.indexOf(Message.Attachments[m_nAttachmentIdx].sBoundary, 0)>=0) break;
				   // length-2 leaves out the CRLF that ReadLine appended.
				   decode64line(fos, sLine.getBytes(), sLine.length()-2);
			   }
		   }

		   try {
			   fis.close();
			   fos.close();
		   } catch(IOException e) {}
	   }
	   else {
		   nql.bFailed = true;
		   nql.reportStatementError("cannot save attachment - the specified path does not exist.");
		   return -1;
	   }

    	return 0;
    }

    /**
     * Tells whether target's canonical path lies below base's canonical path.
     */
    private boolean isInsideFolder(File base, File target) throws IOException {
    	String sBase = base.getCanonicalPath();
    	String sTarget = target.getCanonicalPath();
    	// The added separator makes this a whole-directory test: base /data/mail then does not
    	// match /data/mailbox/a.
    	if (!sBase.endsWith(File.separator))
    		sBase += File.separator;
    	return sTarget.startsWith(sBase);
    }

    private String  m_sStream = new String();
    /**
     * Running count of characters returned by ReadLine since ProcessMessage reset it;
     * ProcessMultipart records it as an attachment's start offset.
     */
    private int     m_nCurOffset = 0;

    /**
     * Returns the next line with "\r\n" appended and adds its length to m_nCurOffset; "" comes
     * only at end of input, so callers treat "" as the end and "\r\n" as a blank line.
     */
    protected String ReadLine(BufferedReader fio) {
    	String sLine = null;

    	try {
			sLine = fio.readLine();
			if(sLine == null) return("");
			sLine += "\r\n";
		} catch (IOException e1) {}
    	m_nCurOffset += sLine.length();
		return sLine;
    }

    /**
     * Reads header lines up to the blank line or end of input and returns the part's MIME values;
     * From, To, Subject and Date lines set the message fields directly. Each physical line is
     * tested on its own, so parameters on folded lines, such as the tab-indented boundary line
     * writemimehdr sends, are found by searching for BOUNDARY, CHARSET, NAME or FILENAME anywhere
     * in a line.
     */
    protected SECTIONHDR ProcessSectionHdr(BufferedReader fio) {
    	SECTIONHDR SectionHdr;
    	String sLine = null;
    	int pos;
    	String sTmp;

    	SectionHdr = new SECTIONHDR();

    	while(true) {
        	sLine = ReadLine(fio);
        	sTmp  = sLine;
        	// sTmp keeps the original case for values whose case matters; sLine is the upper-case
        	// copy used for matching and for values compared in upper case.
        	sLine = sLine.toUpperCase();

        	if(sLine.equals("")) break;

            // Return-Path may appear anywhere in the line and gives a first sender address; an
            // address on a From line replaces it.
            pos = sLine.indexOf("RETURN-PATH:");
            if(pos >= 0) {
            	StringTokenizer st = new StringTokenizer(sTmp.substring(pos+12), ",<>()\r\n");

            	m_sFromAddr = st.nextToken(",<>()\r\n");
            }
            pos = sLine.indexOf("FROM:");
            // From: counts only at the start of a line. Tokens are split at angle brackets,
            // parentheses and line ends; one with '@' after its first character becomes the
            // address, any other non-empty one the display name.
            if(pos == 0) {
            	StringTokenizer st = new StringTokenizer(sTmp.substring(pos+5), "<>()\r\n");

            	while(st.hasMoreTokens()) {
            		String  stmp1 = st.nextToken("<>()\r\n");
            		stmp1.trim();

            		if(!stmp1.equals("") && (stmp1.indexOf((int)'@', 0)>0) && m_sFromAddr.equals(""))
            			m_sFromAddr = stmp1;
            		else if(!stmp1.equals("") && (stmp1.indexOf((int)'@', 0)>0))
            			m_sFromAddr = stmp1;
            		else if(!stmp1.equals(""))
            			m_sFromScreenName = stmp1;
            	}

            	if(m_sFromScreenName.equals(""))
            		m_sFromScreenName = m_sFromAddr;
            	m_sFromScreenName.trim();
            	// The token keeps the blank after the colon, so a quoted name has its quote at
            	// index 1; a token of blank, quote, Name, quote, blank (8 chars) becomes Name
            	// through substring(2, 6).
            	if(m_sFromScreenName.charAt(1) == '"')
            		m_sFromScreenName = m_sFromScreenName.substring(2, m_sFromScreenName.length()-2);
            }

            pos = sLine.indexOf("TO:");
            // Addresses from To lines are joined with commas, skipping one the list already
            // contains, and the leading comma is cut after each line. ProcessMessage resets the
            // lists per message, so To lines in nested part headers add to them as well.
            if(pos == 0) {
            	StringTokenizer st = new StringTokenizer(sTmp.substring(pos+3), "<>()\r\n");

            	while (st.hasMoreTokens()) {
            		String  stmp1 = st.nextToken("<>()\r\n");
            		stmp1.trim();

            		if( !stmp1.equals("") && stmp1.indexOf((int)'@', 0) > 0) {
            			if (this.m_sToAddr.indexOf(stmp1, 0) < 0) {
            				this.m_sToAddr += ","+stmp1;
            			}
            		}
            		else if(!stmp1.equals(""))
            			this.m_sToName += ","+stmp1;
            	}

            	if(this.m_sToName.equals(""))
            		this.m_sToName = this.m_sToAddr;
                if(this.m_sToAddr.indexOf((int)',',0) == 0)
                	this.m_sToAddr = this.m_sToAddr.substring(1);
                if(this.m_sToName.indexOf((int)',',0) == 0)
                	this.m_sToName = this.m_sToName.substring(1);
            }

            pos = sLine.indexOf("SUBJECT:", 0);

            if(pos == 0) {
            	sLine = sTmp.substring(pos+8);
            	m_sSubject = sLine;
            	// Subject and Date are cut at the first ';' or, failing that, at the line end;
            	// sLine is then restored to upper case because it was overwritten with
            	// original-case text.
            	pos = m_sSubject.indexOf(';', 0);
            	if (pos > 0) m_sSubject = m_sSubject.substring(0, pos);
            	else {
                	pos = m_sSubject.indexOf('\r', 0);
                	if(pos > 0) m_sSubject = m_sSubject.substring(0, pos);
            	}
            	sLine = sTmp.toUpperCase();
            }

            pos = sLine.indexOf("DATE:", 0);
            if(pos == 0) {
            	sLine = sTmp.substring(pos+5);
            	m_sDate = sLine;
            	pos = m_sDate.indexOf(';', 0);
            	if (pos > 0) m_sDate = m_sDate.substring(0, pos);
            	else {
                	pos = m_sDate.indexOf('\r', 0);
                	if(pos > 0) m_sDate = m_sDate.substring(0, pos);
            	}
            	sLine = sTmp.toUpperCase();
            }

            pos = sLine.indexOf("CONTENT-TYPE:", 0);
	    	// Example: "Content-Type: text/plain; charset=utf-8" gives type TEXT/PLAIN here and
	    	// charset UTF-8 from the same line below.
	    	if (pos >= 0) {
	    		SectionHdr.sContentType = sLine.substring(pos + 13);
            	pos = SectionHdr.sContentType.indexOf(";");
            	if (pos > 0) SectionHdr.sContentType = SectionHdr.sContentType.substring(0, pos+0);
            	else {
            		pos = SectionHdr.sContentType.indexOf("\r");
            		if(pos >0) SectionHdr.sContentType = SectionHdr.sContentType.substring(0, pos+0);
            	}
                // Quotes become spaces so the trim removes them from both ends.
                SectionHdr.sContentType = SectionHdr.sContentType.replace('"',' ');
                SectionHdr.sContentType = SectionHdr.sContentType.replace('"',' ');
                SectionHdr.sContentType = SectionHdr.sContentType.trim();
                sLine = sTmp.toUpperCase();
	    	}

	        pos = sLine.indexOf("CHARSET", 0);
	    	if (pos >= 0) {
	        	pos = sLine.indexOf("=", pos);
	        	if (pos >= 0) {
	        		SectionHdr.sCharSet = sLine.substring(pos + 1);
                	pos = SectionHdr.sCharSet.indexOf(";");
                	if (pos > 0) SectionHdr.sCharSet = SectionHdr.sCharSet.substring(0, pos - 0);
                	else{
                		pos = SectionHdr.sCharSet.indexOf("\r");
                		if (pos > 0) SectionHdr.sCharSet = SectionHdr.sCharSet.substring(0, pos);
                	}
                    SectionHdr.sCharSet = SectionHdr.sCharSet.replace('"',' ');
                    SectionHdr.sCharSet = SectionHdr.sCharSet.replace('"',' ');
                    SectionHdr.sCharSet =  SectionHdr.sCharSet.trim();
                    sLine = sTmp.toUpperCase();
	        	}
	    	}

	        // NAME also matches inside FILENAME, so a filename= parameter is read here and again
	        // further down.
	        pos = sLine.indexOf("NAME", 0);
	    	if (pos >= 0) {
	        	pos = sLine.indexOf("=", pos);
	        	if (pos >= 0) {
	    		SectionHdr.sFileName = sTmp.substring(pos + 1);
                	pos = SectionHdr.sFileName.indexOf(";");
                	if (pos > 0) SectionHdr.sFileName = SectionHdr.sFileName.substring(0, pos - 0);
                	else {
                		pos = SectionHdr.sFileName.indexOf("\r");
                		if(pos >0) SectionHdr.sFileName = SectionHdr.sFileName.substring(0, pos - 0);
                	}
                    SectionHdr.sFileName = SectionHdr.sFileName.replace('"', ' ');
                    SectionHdr.sFileName = SectionHdr.sFileName.replace('"', ' ');
                    SectionHdr.sFileName = SectionHdr.sFileName.trim();
                    sLine = sTmp.toUpperCase();
	        	}
	    	}

	        pos = sLine.indexOf("BOUNDARY", 0);
	    	if (pos >= 0) {
	    		// The boundary is taken from the original-case line, since delimiter lines are
	    		// later matched case-sensitively.
	    		sLine = sTmp;
	        	pos = sLine.indexOf("=", pos);
	        	if (pos >= 0) {
	        		SectionHdr.sSecBoundary = sLine.substring(pos + 1);
                	pos = SectionHdr.sSecBoundary.indexOf(";");
                	if (pos > 0) SectionHdr.sSecBoundary = SectionHdr.sSecBoundary.substring(0, pos );
                	else {
                		pos = SectionHdr.sSecBoundary.indexOf("\r");
                		if (pos > 0) SectionHdr.sSecBoundary =  SectionHdr.sSecBoundary.substring(0, pos );
                		}
                   SectionHdr.sSecBoundary = SectionHdr.sSecBoundary.replace('"', ' ');
                   SectionHdr.sSecBoundary = SectionHdr.sSecBoundary.replace('"', ' ');
                   SectionHdr.sSecBoundary =  SectionHdr.sSecBoundary.trim();
	        	}
	    	}

	        pos = sLine.indexOf("CONTENT-TRANSFER-ENCODING:", 0);
	    	if (pos >= 0) {
	    		// 26 is the length of "CONTENT-TRANSFER-ENCODING:"; the value stays upper case for
	    		// the comparisons in SaveAttachment and the part readers.
	    		SectionHdr.sTransEncoding = sLine.substring(pos + 26);
                	pos = SectionHdr.sTransEncoding.indexOf(";");
                	if (pos > 0) SectionHdr.sTransEncoding = SectionHdr.sTransEncoding.substring(0, pos - 0);
                	else {
                		pos = SectionHdr.sTransEncoding.indexOf("\r");
                		if (pos > 0) SectionHdr.sTransEncoding = SectionHdr.sTransEncoding.substring(0, pos - 0);
                		}
                    SectionHdr.sTransEncoding =  SectionHdr.sTransEncoding.trim();
                    sLine = sTmp.toUpperCase();
	    	}

	        pos = sLine.indexOf("CONTENT-DISPOSITION:", 0);
	    	if (pos >= 0) {
	    		SectionHdr.sContentDisposition = sLine.substring(pos + 20);
                	pos = SectionHdr.sContentDisposition.indexOf(";");
                	if (pos > 0) SectionHdr.sContentDisposition = SectionHdr.sContentDisposition.substring(0, pos );
                	else {
                		pos = SectionHdr.sContentDisposition.indexOf("\r");
                		if (pos > 0) SectionHdr.sContentDisposition = SectionHdr.sContentDisposition.substring(0, pos );
                	}
                    SectionHdr.sContentDisposition =  SectionHdr.sContentDisposition.trim();
                    sLine = sTmp.toUpperCase();
	    	}

	        pos = sLine.indexOf("FILENAME", pos);
	    	if (pos >= 0) {
	        	pos = sLine.indexOf("=", pos);
	        	if (pos >= 0) {
	    		SectionHdr.sFileName = sTmp.substring(pos + 1);
                	pos = SectionHdr.sFileName.indexOf(";");
                	if (pos > 0) SectionHdr.sFileName = SectionHdr.sFileName.substring(0, pos );
                	else{
                		pos = SectionHdr.sFileName.indexOf("\r");
                		if (pos > 0) SectionHdr.sFileName = SectionHdr.sFileName.substring(0, pos );
                	}
                    SectionHdr.sFileName = SectionHdr.sFileName.replace('"', ' ');
                    SectionHdr.sFileName = SectionHdr.sFileName.replace('"', ' ');
                    SectionHdr.sFileName = SectionHdr.sFileName.trim();
                    sLine = sTmp.toUpperCase();
	        	}
	    	}
	    	// A line of only CRLF ends the header block; the body follows it.
	    	if(sLine.equals("\r\n")) break;
        }

    	return SectionHdr;
    }

    /**
     * Reads the rest of a non-multipart message into m_sHtmlMsg or m_sTextMsg, decoding
     * quoted-printable when declared; an empty content type counts as plain text and other types
     * are not read. The last five characters are dropped because the stored POP3 data ends with a
     * line holding '.', so "Hi\r\n.\r\n" becomes "Hi".
     */
    protected void ProcessSinglePart(BufferedReader fio, SECTIONHDR SectionHdr){
        String sLine;
    	if(SectionHdr.sContentType.equals("TEXT/HTML")) {
        	if(SectionHdr.sTransEncoding.equals("QUOTED-PRINTABLE")) {
         		for(sLine=ReadLine(fio); !sLine.equals(""); sLine=ReadLine(fio)) {
        			m_sHtmlMsg += decodeQuotePrintable(sLine);
        		}
        		m_sHtmlMsg = m_sHtmlMsg.substring(0, m_sHtmlMsg.length()-5);
        	}

        	else {
        		for(sLine=ReadLine(fio); !sLine.equals(""); sLine=ReadLine(fio)) {
        			m_sHtmlMsg += sLine;
        		}
        		m_sHtmlMsg = m_sHtmlMsg.substring(0, m_sHtmlMsg.length()-5);
        	}
        }
    	else if(SectionHdr.sContentType.equals("TEXT/PLAIN") || SectionHdr.sContentType.equals("")	){
    		if(SectionHdr.sTransEncoding.equals("QUOTED-PRINTABLE")) {
          		for(sLine=ReadLine(fio); ; sLine=ReadLine(fio)) {
         			if (sLine.equals("")) break;
         			m_sTextMsg += decodeQuotePrintable(sLine);
        		}
          		m_sTextMsg = m_sTextMsg.substring(0, m_sTextMsg.length()-5);
         	}
        	else {
          		for(sLine=ReadLine(fio); !sLine.equals(""); sLine=ReadLine(fio)) {
          			m_sTextMsg += sLine;
         		}
          		m_sTextMsg = m_sTextMsg.substring(0, m_sTextMsg.length()-5);
         	}
        }
    }

    /**
     * Reads the parts of a multipart body delimited by sBoundary: text parts are appended to the
     * message fields, nested multipart parts are read by a recursive call with their own boundary,
     * types containing MESSAGE are skipped, and attachment parts are recorded by start offset on
     * the current message instead of being read. It ends at the closing delimiter, the boundary
     * plus "--", or at end of input.
     */
    protected void ProcessMultipart(BufferedReader fio, String sBoundary){
     	MESSAGE message;
       	SECTIONHDR SectionHdr;
      	String sLine;
    	int pos;

    	// Everything before the first delimiter line is preamble and is skipped.
    	while(true) {
    		sLine = ReadLine(fio);
    		if (sLine.equals("")) return;
    		pos = sLine.indexOf(sBoundary, 0);
    		if (pos >= 0)break;
    	}

    	while(true) {
    		SectionHdr = ProcessSectionHdr(fio);

    		if (SectionHdr.sContentType.indexOf("MULTIPART", 0) >= 0) {
    			ProcessMultipart(fio, SectionHdr.sSecBoundary);
    			// After the nested part ends, two more lines are read; the second is what the
    			// closing-delimiter test at the end of the loop checks against this level's
    			// boundary.
    			sLine = ReadLine(fio);
    			sLine = ReadLine(fio);
    		}
			else if(SectionHdr.sContentType.equals("TEXT/HTML")) {
				if(SectionHdr.sTransEncoding.equals("")) {
					for( ; ;) {
						sLine=ReadLine(fio);
						if(sLine.equals("")) break;
						if(sLine.indexOf(sBoundary, 0)>=0){
							// Cutting four characters removes the two CRLFs before the delimiter;
							// the lines "Hi\r\n" and "\r\n", as writemimemsg sends them, leave
							// "Hi".
							m_sHtmlMsg = m_sHtmlMsg.substring(0, m_sHtmlMsg.length()-4);
							break;
						}
						m_sHtmlMsg += sLine;
					}
				}
				else if(SectionHdr.sTransEncoding.equals("QUOTED-PRINTABLE")) {
					for( ; ;) {
						sLine=ReadLine(fio);
						if(sLine.equals("")) break;
						if(sLine.indexOf(sBoundary, 0)>=0){
							m_sHtmlMsg = m_sHtmlMsg.substring(0, m_sHtmlMsg.length()-4);
							break;
						}
						m_sHtmlMsg += decodeQuotePrintable(sLine);
					}
				}
			 }

			else if(SectionHdr.sContentType.equals("TEXT/PLAIN")) {
				// A text part marked as an attachment is recorded, not read: its start is
				// m_nCurOffset, which here is the first body character after the header's blank
				// line.
				if(SectionHdr.sContentDisposition.equals("ATTACHMENT")) {
					message = (MESSAGE)m_Messages.get(m_nMsgIdx);
					// nNumAttachment is the next free slot of the fixed array, which
					// ProcessMessage empties before each parse.
					message.Attachments[message.nNumAttachment].sOriginalName = SectionHdr.sFileName;
					message.Attachments[message.nNumAttachment].nBegin = m_nCurOffset;
					message.Attachments[message.nNumAttachment].sBoundary = sBoundary;
					message.Attachments[message.nNumAttachment].sTransEncoding = SectionHdr.sTransEncoding;
					for( ;;) {
						sLine=ReadLine(fio);
						if (sLine.equals("") || sLine.indexOf(sBoundary, 0)>=0)break;
					}
					message.nNumAttachment++;
					m_Messages.set(m_nMsgIdx, message);
				}

				else {
					if(SectionHdr.sTransEncoding.equals("")) {
						for( ; ;) {
							sLine=ReadLine(fio);
							if(sLine.equals("")) break;
							if(sLine.indexOf(sBoundary, 0)>=0){
								m_sTextMsg = m_sTextMsg.substring(0, m_sTextMsg.length()-4);
								break;
							}
							m_sTextMsg += sLine;
						}
					}
					else if(SectionHdr.sTransEncoding.equals("QUOTED-PRINTABLE")) {
						for( ; ;) {
							sLine=ReadLine(fio);
							if(sLine.equals("")) break;
							if(sLine.indexOf(sBoundary, 0)>=0){
								m_sTextMsg = m_sTextMsg.substring(0, m_sTextMsg.length()-4);
								break;
							}
							m_sTextMsg += decodeQuotePrintable(sLine);
						}
					}
					else if(SectionHdr.sTransEncoding.equals("7BIT")) {
						for(sLine=ReadLine(fio); !sLine.equals(""); sLine=ReadLine(fio)){
							if(sLine.indexOf(sBoundary, 0)>=0) break;
							m_sTextMsg += sLine;
						}
						m_sTextMsg = m_sTextMsg.substring(0, m_sTextMsg.length()-4);
					}
				 }
			}

			else if (SectionHdr.sContentType.indexOf("MESSAGE", 0) >= 0){
				for( ;;) {
					sLine=ReadLine(fio);
					if (sLine.equals("") || sLine.indexOf(sBoundary, 0)>=0)break;
				}
			}

			else if(SectionHdr.sContentType.equals("")) {
					for(; ;) {
						sLine=ReadLine(fio);
						if(sLine.equals("")) break;
						if(sLine.indexOf(sBoundary, 0)>=0){
							m_sTextMsg = m_sTextMsg.substring(0, m_sTextMsg.length()-4);
							break;
						}
						m_sTextMsg += sLine;
					}
			}

			else if(SectionHdr.sContentDisposition.equals("ATTACHMENT")) {
				message = (MESSAGE)m_Messages.get(m_nMsgIdx);
				message.Attachments[message.nNumAttachment].sOriginalName = SectionHdr.sFileName;
				message.Attachments[message.nNumAttachment].nBegin = m_nCurOffset;
				message.Attachments[message.nNumAttachment].sBoundary = sBoundary;
				message.Attachments[message.nNumAttachment].sTransEncoding = SectionHdr.sTransEncoding;
				for( ;;) {
					sLine=ReadLine(fio);
					if (sLine.equals("") || sLine.indexOf(sBoundary, 0) >= 0)break;
				}
				message.nNumAttachment++;
				m_Messages.set(m_nMsgIdx, message);
			 }

			// Only the closing delimiter ends the loop; an ordinary delimiter line leads into the
			// next part's header.
			if (sLine.indexOf(sBoundary+"--", 0) >= 0)break;
		}
		return;
	}

	 /**
	  * Parses the stored file of the message at m_nMsgIdx, so that index must be set first.
	  * Per-message fields are reset and the attachment count zeroed, so parsing the same message
	  * again rebuilds its attachment list instead of adding to it. I/O errors end parsing without
	  * a report.
	  */
	 protected void ProcessMessage(String sMsgNum, String sMsgId)
	 {
       	BufferedReader fis = null;
	    MESSAGE Message = null;

		m_nAttachmentIdx = -1;
		m_nNumAttachments = 0;
		m_nCurOffset = 0;
		m_sToAddr = ""; m_sToName = ""; m_sFromScreenName = "";
		m_sStream = new String();
		m_sContentType = new String();

		try {
			Message = (MESSAGE)m_Messages.get(m_nMsgIdx);
			Message.nNumAttachment = 0;
			m_MsgFile = new NQLStdFile(m_sMailDir+File.separator+Message.sRefFile);
			fis = new BufferedReader(new FileReader(m_MsgFile.getFileObj()));
			m_Messages.set(m_nMsgIdx, Message);
			SECTIONHDR SectionHdr = ProcessSectionHdr(fis);
			if (SectionHdr.sContentType.indexOf("MULTIPART", 0) >= 0)
				ProcessMultipart(fis, SectionHdr.sSecBoundary);
			else
				ProcessSinglePart(fis, SectionHdr);
			fis.close();
		} catch (IOException e) {}
	}

    /**
     * Downloads message sMsgNum with RETR into a new file named sMsgId under m_sMailDir, then
     * removes it on the server with DELE; it returns true only when both replies begin with +OK.
     * The server's status line is stored too, so the file starts with it.
     */
    protected boolean RetrieveMsg(String sMsgNum, String sMsgId) {
    	String sCmd;
    	String sBuffer;
    	String sTmp;
    	FileOutputStream fos;

		m_sFromAddr = "";
		m_sSubject  = "";
		m_sDate	    = "";
		m_sTextMsg  = "";
		m_sHtmlMsg  = "";

   // Get the email, then mark it deleted
		sCmd = "RETR "+sMsgNum+"\r\n";
    	if(!send(sCmd))
    		return false;

    	try {
        	m_MsgFile = new NQLStdFile(m_sMailDir+File.separator+sMsgId);
        	if (m_MsgFile.exists()) {
        		m_MsgFile.delete();
        		if(!m_MsgFile.createNewFile()) return(false);
        	}
        	else
        		m_MsgFile.createNewFile();

        	sBuffer = receive();
			if(sBuffer.equals("")) return false;
			if (!sBuffer.substring(0, 3).equals("+OK")) return false;
        	fos = new FileOutputStream(m_MsgFile.getFileObj());
			// ISO-8859-1 turns each char back into the byte it was read from.
			fos.write(sBuffer.getBytes("ISO-8859-1"));

			sTmp = sBuffer;
			// sTmp keeps the last five characters seen, adding a short read to the previous tail,
			// so a terminator split across reads is still found; a read ending in x, CR, LF, '.',
			// CR followed by a read of one LF gives the tail "\r\n.\r\n".
			while(!sTmp.substring(sTmp.length() - 5).equals("\r\n.\r\n")) {
				sBuffer = receive();
				if(sBuffer.equals("")) {
					fos.close();
					return false;
				}
				if (sBuffer.length() >= 5)
					sTmp = sBuffer.substring(sBuffer.length() - 5);
				else
					sTmp += sBuffer;
		    	fos.write(sBuffer.getBytes("ISO-8859-1"));
			}

	    	fos.close();
	    	sCmd = "DELE "+sMsgNum+"\r\n";
	    	if(!send(sCmd))
	    		return false;
	    	sBuffer = receive();
	    	if(sBuffer.equals("")) return false;
			if (!sBuffer.substring(0, 3).equals("+OK")) return false;
			return true;
    	}
    	catch(IOException e) {
    		nql.reportStatementError(e.getMessage());
    		nql.bFailed = true;
    		return(false);
    	}
    }

    /**
     * Lists the mailbox with LIST, then downloads each listed message with RetrieveMsg, adds it to
     * m_Messages, parses it to record its attachments and saves the index after each one; it ends
     * the POP3 session with QUIT.
     */
    protected void checkMessage() {
    	String sBuffer = new String();
    	String sbuf = new String();
	    MESSAGE Message = new MESSAGE();
	    String sUIDL;
	    String sMsgNum;
	    String sCmd = "LIST\r\n";

	    if (!send(sCmd))
	    	return;
	    sBuffer = receive();
	    if(sBuffer.equals("")) return;
		if (!sBuffer.substring(0, 3).equals("+OK")) return;

		// The whole multi-line LIST reply is collected first, up to the line holding a single '.'.
		while(!sBuffer.substring(sBuffer.length() - 5).equals("\r\n.\r\n")) {
			sbuf = receive();
			if(sbuf.equals("")) return;
			sBuffer += sbuf;
		}

	    int pos = sBuffer.indexOf("\r\n", 0);
	    // The first line is the +OK status; each remaining line holds a message number, a space
	    // and a second field.
	    sBuffer = sBuffer.substring(pos+2);

	    while(!sBuffer.equals(".\r\n")){
	    	pos = sBuffer.indexOf("\r\n", 0);
	    	if (pos >= 0) {
	    		sUIDL = sBuffer.substring(0, pos);
	    		sBuffer = sBuffer.substring(pos+2);
		    	pos = sUIDL.indexOf(' ', 0);
				sMsgNum = sUIDL.substring(0, pos);
				sUIDL = sUIDL.substring(pos+1);
				sUIDL.trim();
				sMsgNum.trim();

				Message = new MESSAGE();
				// The counter rises before each download, even one that fails, so file names never
				// repeat; with counter 7 the next file ends in .mailmsg8.pop.
				m_MsgId = new Integer(m_MsgId.intValue() + 1);
				Message.sRefFile = m_sMailServer+".mailmsg"+m_MsgId.toString()+".pop";
				if (RetrieveMsg(sMsgNum, Message.sRefFile)) {
					Message.sMsgId = sMsgNum;
					Message.bRead = false;
					Message.nNumAttachment = 0;
					m_Messages.add(Message);
					// The new message becomes current so ProcessMessage parses it and records its
					// attachments in its own entry.
					m_nMsgIdx = m_Messages.size() - 1;
					ProcessMessage(sMsgNum, sUIDL);
					UpdateMsg();
				}
				// After each message the selection is cleared, so reading starts from firstmessage
				// or firstunreadmessage.
				m_nMsgIdx = -2;
	    	 }
	    }

	    try {
			sCmd = "QUIT\r\n";
			// POP3 carries out the DELE commands when the session ends with QUIT.
			m_OutStream.write(sCmd.getBytes(), 0, sCmd.length());
		} catch (IOException e) {
			nql.bFailed = true;
			nql.reportStatementError(e.getMessage());
		}
    }

    /**
     * Connects to the server named by the first argument on the protocol's standard port: 25 for
     * SMTP, where only the greeting is read, and 110 for POP3, where the user id and password from
     * arguments 2 and 3 are sent and the mailbox is then loaded and downloaded. Each POP3 login
     * reply is taken from a single read and must start with +OK.
     */
    public void openmail() {
	    String sMsg = null;
	    String sUserId = new String();
	    String sPassword = new String();
	    String sCmd = new String();
	    int nPos = -1;
	    int Rc = -1;

		nql.reduceExpressions();
		m_sMailServer = nql.argumentValue(1);

    	nql.bFailed = false;
    	try {
    		switch(m_nprotocol) {
        	case MAIL_SMTP:
        	    m_MailServer = new Socket(m_sMailServer, 25);
        		m_InStream = m_MailServer.getInputStream();
                m_OutStream = m_MailServer.getOutputStream();
                // the server greeting, so that each reply meets its command and the message is
                // sent only after the reply to DATA
                readReply();
        		break;

            case MAIL_POP3:
        		if (nql.nParams < 3) {
        			nql.reportStatementError("Incomplete statement - POP3 server requires three arguments");
        			nql.bFailed = true;
        			return;
        		}
        		sUserId = nql.argumentValue(2);
        		sPassword = nql.argumentValue(3);

        		m_MailServer = new Socket(m_sMailServer, 110);
        		m_InStream = m_MailServer.getInputStream();
                m_OutStream = m_MailServer.getOutputStream();
                m_InStream.read(buffer, 0, MAX_BUF_LEN); // the server greeting

                sCmd = "USER "+sUserId+"\r\n";
                m_OutStream.write(sCmd.getBytes(), 0, sCmd.length());
                Rc = m_InStream.read(buffer, 0, MAX_BUF_LEN);
                sMsg = new String(buffer, 0, Rc);
                if (!sMsg.substring(0, 3).equals("+OK")) {
                	nql.reportStatementError("Invalid user id.");
                	nql.bFailed = true;
                	return;
                }
                sCmd = "PASS "+sPassword+"\r\n";
                m_OutStream.write(sCmd.getBytes(), 0, sCmd.length());
                Thread.sleep(3000);
                Rc = m_InStream.read(buffer, 0, MAX_BUF_LEN);
                sMsg = new String(buffer, 0, Rc);
                if (!sMsg.substring(0, 3).equals("+OK")) {
                	nql.reportStatementError("Invalid password.");
                	nql.bFailed = true;
                	return;
                }

        		// Stored messages and the index live in the relative directory mail, created when
        		// absent.
        		m_sMailDir = "mail";
        		NQLStdFile file = new NQLStdFile(m_sMailDir);
        		if(file.exists()) {
        			if(!file.isDirectory())
        				file.mkdir();
        		}
        		else file.mkdir();

        		// Initialize must come first: it loads the message list and the file-name counter
        		// that checkMessage extends and UpdateMsg writes back.
        		Initialize();
    	        checkMessage();
        		m_bOpen  = true;
        		break;

		    default:
				nql.bFailed = true;
				nql.reportStatementError("unsupported mail protocol.");
				break;
    		}
    	}
		catch(UnknownHostException e) {
			nql.bFailed = true;
    		nql.reportStatementError(e.getMessage());
		}
    	catch(IOException io) {
			nql.bFailed = true;
    		nql.reportStatementError(io.getMessage());
    	}
    	catch(InterruptedException ie) {
			nql.bFailed = true;
    		nql.reportStatementError(ie.getMessage());
    	}
    	catch(Exception e) {
    		nql.bFailed = true;
    		nql.reportStatementError("failed openning mail session.");
      	}

    }


    /**
     * Sends one message over the open SMTP session. The arguments are the recipient string and
     * subject with the text body taken from the stack, or recipients, subject and text with the
     * HTML body popped from the stack.
     */
    public void sendmessage()
    {
		int nPos = -1;
		int nTotalToRecipients = 0;
		int nTotalCcRecipients = 0;
		int nTotalBccRecipients = 0;
		int nIdx1 = 0;
		int nIdx2 = 0;
		int nIdx3 = 0;
		boolean bTrace = false;
		String sToList = new String();
		String sCcList = new String();
		String sBccList = new String();
		String sToAddr = new String();
		String sCC = new String();
		String sBcc = new String();
		String sDelimiter;
		String sTemp;

		 // Each recipient list holds at most 25 addresses; a 26th throws
		 // ArrayIndexOutOfBoundsException.
		 String[] sToRecipientArray = new String[25];
		 String[] sCcRecipientArray = new String[25];
		 String[] sBccRecipientArray = new String[25];

	    nql.bFailed = false;
		if(m_nprotocol != MAIL_SMTP) {
			nql.bFailed = true;
			nql.reportStatementError("Unsupported mail protocol.");
			return;
		}

	    nql.reduceExpressions();
	    if(nql.nParams == 2) {
	    	m_sToAddr = nql.argumentValue(1);
	    	m_sSubject = nql.argumentValue(2);
	    	m_sTextMsg = nql.stack.getString();
	    }
	    else if(nql.nParams == 3){
    	    m_sToAddr = nql.argumentValue(1);
	    	m_sSubject = nql.argumentValue(2);
	    	m_sTextMsg = nql.argumentValue(3);
	    	m_sHtmlMsg = nql.stack.popString();
	    }
	    else {
	    	nql.bFailed = true;
			nql.reportStatementError("Incorrect number of arguments. Expected 2 or 3 arguments");
	    	return;
	    }


    	String sTmp = null;
    	String sTo = m_sToAddr;

    	sTmp = sTo;
		// The markers TO:, CC: and BCC: are found in an upper-case copy but cut from the original,
		// so addresses keep their case; each list runs from its marker to the next marker or the
		// end.
		sTmp = sTmp.toUpperCase();
		int pos1 = sTmp.indexOf("TO:");
		int pos2 = sTmp.indexOf("CC:");
		int pos3 = sTmp.indexOf("BCC:");
		// BCC: contains CC: one character in, so when the first CC: found is that one the search
		// resumes after BCC:. Example: "to:a@h bcc:b@h" gives pos1 0, pos3 7 and pos2 8, then -1,
		// so the To list is "a@h " and the Bcc list "b@h".
		if(pos2 == pos3+1 && pos3 >= 0) pos2 = sTmp.indexOf("CC:", pos3 + 3);

		if((pos1 >= 0) && (pos2 > pos1) && (pos2 < pos3)) {
			sToAddr = sTo.substring(0, pos2);
			sToAddr = sToAddr.substring(pos1+3);
			sCC = sTo.substring(0, pos3);
			sCC = sCC.substring(pos2+3);
			sBcc = sTo.substring(pos3+4);
		}
		else if((pos1 >= 0) && (pos3 > pos1) && (pos2 > pos3)) {
			sToAddr = sTo.substring(0, pos3);
			sToAddr = sToAddr.substring(pos1+3);
			sCC = sTo.substring(pos2+3);
			sBcc = sTo.substring(0, pos2);
			sBcc = sBcc.substring(pos3+4);
		}
		else if((pos1 >= 0) && (pos2 >= 0) && (pos2 < pos1) && (pos1 < pos3)) {
				sToAddr = sTo.substring(0, pos3);
				sToAddr = sToAddr.substring(pos1+3);
				sCC = sTo.substring(0, pos1);
				sCC = sCC.substring(pos2+3);
				sBcc = sTo.substring(pos3+4);
		}
		else if((pos1 > pos2) && (pos2 > pos3) && (pos3 >= 0)) {
				sToAddr = sTo.substring(pos1+3);
				sCC = sTo.substring(0, pos1);
				sCC = sCC.substring(pos2+3);
				sBcc = sTo.substring(0, pos2);
				sBcc = sBcc.substring(pos3+4);
		}
		else if((pos1 > pos2) && (pos3 > pos2) && (pos2 >= 0)) {
				sToAddr = sTo.substring(pos1+3);
				sCC = sTo.substring(0, pos3);
				sCC = sCC.substring(pos2+3);
				sBcc = sTo.substring(0, pos1);
				sBcc = sBcc.substring(pos3+4);
		}
		else if((pos1 >= 0) && (pos2 > pos1)) {
				sToAddr = sTo.substring(0, pos2);
				sToAddr = sToAddr.substring(pos1+3);
				sCC = sTo.substring(pos2+3);
		}
		else if((pos1 >= 0) && (pos3 > pos1)) {
				sToAddr = sTo.substring(0, pos3);
				sToAddr = sToAddr.substring(pos1+3);
				sBcc = sTo.substring(pos3+4);
		}
		else if((pos1 > pos2) && (pos2 >= 0)) {
				sCC = sTo.substring(0, pos1);
				sCC = sCC.substring(pos2+3);
				sToAddr = sTo.substring(pos1+3);
		}
		else if((pos1 > pos3) && (pos3 >= 0)) {
				sBcc = sTo.substring(0, pos1);
				sBcc = sBcc.substring(pos3+4);
				sToAddr = sTo.substring(pos1+3);
		}
		else if((pos2 > pos3) && (pos3 >= 0)) {
				sBcc = sTo.substring(0, pos2);
				sBcc = sBcc.substring(pos3+4);
				sCC = sTo.substring(pos2+3);
		}
		else if(pos3 >= 0) {
				sBcc = sTo.substring(pos3+4);
		}
		else if(pos2 >= 0) {
			sCC = sTo.substring(pos2+3);
		}
		else if(pos1 >= 0) {
			sToAddr = sTo.substring(pos1+3);
		}
		else
			sToAddr = sTo;

    	// The delimiter is a comma when the whole recipient string contains one, otherwise a
    	// semicolon; a string mixing both is split at commas only.
    	if(m_sToAddr.indexOf(",", 0) != -1)
    		sDelimiter = ",";
    	else
    		sDelimiter = ";";

		// To
		do {
			nPos = sToAddr.indexOf(sDelimiter, 0);
			if(nPos >= 0) {
				sTemp = sToAddr.substring(0, nPos);
				sToAddr = sToAddr.substring(nPos+1);
			}
			else
				sTemp = sToAddr;

			// Entries are trimmed and empty ones dropped, so spaces and a trailing delimiter add
			// no recipient.
			sTemp = sTemp.trim();
			if(!sTemp.equals("")) {
				sToRecipientArray[nIdx1++] = sTemp;
			}
		}while(nPos >= 0);

		// CC
		if(!sCC.equals("")) {
			do {
				nPos = sCC.indexOf(sDelimiter, 0);
				if(nPos >= 0) {
					sTemp = sCC.substring(0, nPos);
					sCC = sCC.substring(nPos+1);
				}
				else
					sTemp = sCC;

				sTemp = sTemp.trim();
				if(!sTemp.equals("")) {
					sCcRecipientArray[nIdx2++] = sTemp;
				}
			}while(nPos >= 0);
		}

		// Bcc
		if(!sBcc.equals("")) {
			do {
				nPos = sBcc.indexOf(sDelimiter, 0);
				if(nPos >= 0) {
					sTemp = sBcc.substring(0, nPos);
					sBcc = sBcc.substring(nPos+1);
				}
				else
					sTemp = sBcc;

				sTemp = sTemp.trim();
				if(!sTemp.equals("")) {
					sBccRecipientArray[nIdx3++] = sTemp;
				}
			}while(nPos >= 0);
		}

		nTotalToRecipients = nIdx1;
		nTotalCcRecipients = nIdx2;
		nTotalBccRecipients = nIdx3;

		// Without mailidentity a fixed placeholder sender is used.
		if(m_sFromAddr.equals("")) {
			m_sFromAddr = "nql-script@unspecified.domain";
			m_sFromScreenName = "NQL Script";
		}
		if(m_sFromScreenName.equals(""))
			m_sFromScreenName = m_sFromAddr;

	    try
	    {
	    	String sMsg;
	    	String sHELOText;
	    	int Rc;

	    	// HELO names the domain part of the sender address, or the whole address when it has
	    	// no '@'.
	    	sHELOText = m_sFromAddr;
	    	if((nPos = sHELOText.indexOf("@", 0)) >= 0)
	    		sHELOText = sHELOText.substring(nPos+1);
	        sMsg = "HELO "+sHELOText+"\r\n";
	        m_OutStream.write(sMsg.getBytes(), 0, sMsg.length());
	        // readReply waits for the whole reply, so each command's reply is consumed before the
	        // next command is written.
	        Rc = readReply();
	        sTemp = new String(buffer, 0, Rc);

	        sMsg = "MAIL FROM: <"+m_sFromAddr+">\r\n";
	        m_OutStream.write(sMsg.getBytes(), 0, sMsg.length());
			Rc = readReply();
		    sTemp = new String(buffer, 0, Rc);

	        int nRecipient;
	        for(nRecipient=0; nRecipient<nTotalToRecipients; nRecipient++) {
	        	// m_sToAddr is reused for the current recipient, so after sending it holds the
	        	// last address.
	        	m_sToAddr = sToRecipientArray[nRecipient];
	        	if(!sToList.equals(""))
	        		sToList += ";";
	        	sToList += m_sToAddr;
	            sMsg = "RCPT TO: <"+m_sToAddr+">\r\n";
	            m_OutStream.write(sMsg.getBytes(), 0, sMsg.length());
				Rc = readReply();
			    sTemp = new String(buffer, 0, Rc);
	        }

	        for(nRecipient=0; nRecipient<nTotalCcRecipients; nRecipient++) {
	        	m_sToAddr = sCcRecipientArray[nRecipient];
	        	if(!sCcList.equals(""))
	        		sCcList += ";";
	        	sCcList += m_sToAddr;
	            sMsg = "RCPT TO: <"+m_sToAddr+">\r\n";
	            m_OutStream.write(sMsg.getBytes(), 0, sMsg.length());
				Rc = readReply();
			    sTemp = new String(buffer, 0, Rc);
	        }

	        // Bcc recipients get RCPT commands but no header line, so the other recipients do not
	        // see them.
	        for(nRecipient=0; nRecipient<nTotalBccRecipients; nRecipient++) {
	        	m_sToAddr = sBccRecipientArray[nRecipient];
	        	if(!sBccList.equals(""))
	        		sBccList += ";";
	        	sBccList += m_sToAddr;
	            sMsg = "RCPT TO: <"+m_sToAddr+">\r\n";
	            m_OutStream.write(sMsg.getBytes(), 0, sMsg.length());
				Rc = readReply();
	        }

	        sMsg = "DATA\r\n";
	        m_OutStream.write(sMsg.getBytes(), 0, sMsg.length());
			Rc = readReply();
	        sTemp = new String(buffer, 0, Rc);

	        Date date = new Date();
	        m_sDate = date.toString();

	        String sCcPart = "";

	        // The Cc header is written only when there are Cc recipients; the whole list goes
	        // inside one pair of angle brackets, as in the To header.
	        if (!sCcList.equals(""))
		        sCcPart = "Cc: <"+sCcList+">\r\n";

    	    sMsg = "From: "+m_sFromScreenName+" <"+m_sFromAddr+">\r\nTo: ";
    	    sMsg +=  "<"+sToList+">\r\n"+sCcPart+"Date: "+m_sDate+"\r\nSubject: "+m_sSubject+"\r\n";

    	    // The order matters: headers, MIME header, text parts, attachments, then the closing
    	    // delimiter with the final '.' line.
    	    send(sMsg);
			writemimehdr();
    	    writemimemsg();
    	    AttachFiles();
            writeendmessage();

	        m_OutStream.write(m_sMessage.getBytes(), 0, m_sMessage.length());
	        // This reply answers the whole message sent after DATA.
	        Rc = readReply();
	        sTemp = new String(buffer, 0, Rc);
	    }
    	catch(IOException e) {
			nql.bFailed = true;
    		nql.reportStatementError(e.getMessage());
    	}
   }

    /**
     * Closes the connection only while a POP3 session is open; an SMTP socket is left to
     * closemail.
     */
    public void terminate() {
    	try {
    		if (m_bOpen)
    			m_MailServer.close();
    	} catch(IOException io) {
    		nql.bFailed = true;
    		nql.reportStatementError(io.getMessage());
    	}
	}

}
