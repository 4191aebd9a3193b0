package AlsaTor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

/**
 * All run state is held in instance fields: script, output, logs, control stacks and the thread
 * table. Each NQL object therefore carries its own copy, and the parent field lets one instance
 * point at another.
 */
public class NQL {

	
	/**
	 * No listener is installed by default. Each stays null until one is assigned.
	 */
	private TraceListener traceListener = null;
	protected MonitorListener monitorListener = null;
	protected NotifyListener notifyListener = null;
	private ShowListener showListener = null;
	private ConsoleListener consoleListener = null;
    
	private String sProxyUserName = new String();
	private String sProxyPassword = new String();
	
	private String sScript;
	private String sInput;
	private boolean bExecutionLog = false;
	private boolean bErrorLog = false;
	private String sAppName = new String("AlsaTor");
	protected StringBuffer sOutput = new StringBuffer();



	//*************************************************************************
	// Output and input as they stand when the object is constructed.
	String sWirelessOutput = sOutput.toString();
	/**
	 * Field initializers run in declaration order before any constructor body, so this takes the
	 * default null of sInput, and sWirelessOutput above is always the empty string of the freshly
	 * created sOutput.
	 */
	String sNewInput = sInput;
	private StringBuffer sErrorLog = new StringBuffer();
	private StringBuffer sExecutionLog = new StringBuffer();
	
	/**
	 * Output format codes. Output starts as XML through nOutputFormat.
	 */
	final int OUTPUT_XML = 0;
	final int OUTPUT_HTML = 1;
	final int OUTPUT_DIRECT = 2;
	private int nOutputFormat = OUTPUT_XML;
	private int nOutputRecords = 0;
	private int nMaxOutputRecords = 0;
	
//	Class Extensions
	
	private NQLDatabase db = null;
	private NQLFile file = null;
	private NQLFTP ftp = null;

	private NQLGraphics graphics = null;
	private NQLMail mail = null;
	private NQLTelnet telnet = null;
	private NQLMatch match = null;
	private NQLNeural neural = null;
	private NQLBayes bayes = null;
	private NQLNews news = null;
	private NQLSocket socket = null;
	private NQLSort sort = null;
	private NQLDict dict = null;
	
	private CConnectLDAP pCurrDir = null;
	
	private NQLFuzzy fuzzy = null;
	private NQLSoundEx sndex = null;
	private NQLString string = null;
	protected NQLWeb web = null;
	private NQLMDI mdi = null;
	private NQLHTML html = null;
	private NQLDateTime datetime = null;
	private NQLXML xml = null;
	private NQLPrint print = null;
	private NQLOFX ofx = null;
	private NQLWireless wireless = null;
	private NQLSnmp snmp = null;
	private NQLBuy buy = null;
	private NQLPipe pipe = null;
	private NQLComm comm = null;
	private NQLContent content = null;
	private NQLRegExp regexp = null;
	private ScanHTML scan = null;
	
	public NQLStack stack = null;
	public Variables vars = null;
	
//	IDs and thread control
	
	private boolean bIDs = false;
	/**
	 * The four ID arrays below start null. They must be allocated before any ID is recorded.
	 */
	private final int MAX_ID_TYPES = 20;
	private final int MAX_IDS = 1000;
	private int nIDTypes = 0;
	private String[] sIDType;
	private int[] nIDCount;
	private int[] nIDCurrent;
	private String[][] sIDName;
	protected int nRunID = 0;
	public boolean bThread = false;
	private int nThreadIndex = 0;
	public int nActiveThreads = 0;
	public int nThreadStartLoc = 0;
	private int nNextThreadIndex = 0;
	private String sNextThreadRunID = "";
	private int nThreadsSpawned = 0;
	private final int MAX_THREADS = 1000;
	/**
	 * These three tables are parallel and indexed by the same thread slot below MAX_THREADS. The
	 * slots start empty: null threads, false flags and zero error counts.
	 */
	public NQLThread[] thread = new NQLThread[MAX_THREADS];
	public boolean[] bThreadActive = new boolean[MAX_THREADS];
	public NQL parent = null;
	public boolean bThreadSafe = false;
	public int nThreadErrors[] = new int[MAX_THREADS];

	public boolean bMatchIgnoreCase = true;
	public boolean bInRecord = false;
	public String sRecordTag = "";
	public String sFieldDelimiter = ",";
	public String sRecordDelimiter = "";
	public String sQuoteDelimiter = "";

	private int nErrors = 0;
	private int nCompilationErrors = 0;
	protected boolean bCompiling = false;
	private String sWorkBuffer = "";

	private final int MAX_LOG_SIZE = 20000;

//	Math

	private boolean bMathFloat = false;
	
	private int nVar = 0;
	
	String sValue = "";
	char c;
	long dStartRun;
	boolean bFailed = false;
	int nLoc = 0;
	int nCurrStatementLoc;
	String sLoc = "";
	long msStartTime = 0;
	String sPadValue = new String();

	int nICline = 0;
	String sIClabel = new String("");
	
//	miscellaneous variables

	private int nTimeout = 0;
	int nVerb = 0;
	
//	Control variables

	protected final int MAX_CONTROL_NESTING_LEVELS = 32;
	protected int nLastControlType;
	/**
	 * These six arrays are parallel and indexed by loop nesting level, which must stay below
	 * MAX_CONTROL_NESTING_LEVELS.
	 */
	private int[] nLoopLocation = new int[MAX_CONTROL_NESTING_LEVELS];
	private int[] nLoopVar = new int[MAX_CONTROL_NESTING_LEVELS];
	private int[] nLoopFinal = new int[MAX_CONTROL_NESTING_LEVELS];
	private int[] nLoopIncrement = new int[MAX_CONTROL_NESTING_LEVELS];
	private int[] nLoopData = new int[MAX_CONTROL_NESTING_LEVELS];
	private long[] nLoopTime = new long[MAX_CONTROL_NESTING_LEVELS];
	private int nLoops;

	private int nExpectedVerb;
	private String sExpectedVerb;

	int nBlockLevel = 0;
	/**
	 * This size fixes the depth of blocks, return addresses, and saved function and condition
	 * state together. Changing it resizes all of them at once, and nesting deeper than 32 runs off
	 * the end of these arrays.
	 */
	protected final int MAX_NESTING_LEVEL = 32;
	int[] nBlockType = new int[MAX_NESTING_LEVEL];
	boolean[] bBlockConditionCode = new boolean[MAX_NESTING_LEVEL];

	private boolean bSkip;
	private boolean bSkipBlock;

	private int nSkipBlockCount;

	/**
	 * One return address per call level, so call depth shares the 32-level limit.
	 */
	private int[] nReturnAddress = new int[MAX_NESTING_LEVEL];
	private int nCallStack;
	protected int nCallLevel;

	private boolean bGoto;
	protected boolean bCall;
	private boolean bReturn;
	private boolean bExit = false;
	private boolean bTraceProceed = false;
	private boolean bErrorTrap = false;
	private String sErrorTrap = "";
	private boolean bAbortOnError = false;
	private boolean bIgnoreErrors = false;

	protected String sLabel = "";

	private boolean bConsoleOpen = false;
	private boolean bWaitConsole = false;
	
// Function controls
	
	private boolean bInFunction;
	private boolean bCalling;
	private int nFunctionVar;
	private boolean bHaveFunctionValue;
	private int nFunctionLevels;
	/**
	 * Per nesting level, up to 100 saved variable indexes and values. The inner size of 100 is a
	 * literal, not a named constant, so it does not change with MAX_NESTING_LEVEL.
	 */
	private String[] sFuncName = new String[MAX_NESTING_LEVEL];
	private int[] nFuncSaveVarCount = new int[MAX_NESTING_LEVEL];
	private int[][] nFuncSaveVarIndex = new int[MAX_NESTING_LEVEL][100];
    private String[][] sFuncSaveVarValue = new String[MAX_NESTING_LEVEL][100];
	
	private final int CONTROL_NONE = 0;
	protected final int CONTROL_IF = 1;
	private final int CONTROL_ELSE = 2;
	private final int CONTROL_WHILE = 3;
	private final int CONTROL_WHILETRUE = 4;
	private final int CONTROL_FOR = 5;
	private final int CONTROL_THREAD = 6;
	private final int CONTROL_SPAWNEDTHREAD = 7;
	private final int CONTROL_EVERY = 8;
	protected final int CONTROL_CONDITION = 9;
	private final int CONTROL_FUNCTION = 10;

//  Web variables

	public String sA = "";
	public String sB = "";
	
	public boolean bDeviceTypeBrowser = false;	
	public boolean bDeviceTypePalm = false;	
	public boolean bDeviceClassHTML = false;
	public boolean bDeviceTypeHDML = false;
	public boolean bDeviceTypeWML = false;
	public boolean bDeviceClassWAP = false;
	public boolean bDeviceClassSmall = false;
	public boolean bDeviceTypeHPC = false;
	public boolean bDeviceClassCE = false;
	public boolean bDeviceTypePocketPC = false;

	public int nOutputContent = 1;
	public String sSessCookieName = "";
	public String sSessCookieValue = "";
	public String sSessionVars = "";
	public String sSessionRedirect = "";
	public String sLookForCookieName = "";
	public String sSessionCookies = "";
	public String sReturnCookieValue = "";
	public int nSessTime = 20;
	public int nSessionClearTime = 0;
	public boolean bSessionClear = false;
	public boolean bSessionClearAll = false;
	public String sSessionList = "";

//	NQL pattern matching options
	
	public char cMatchBegOpt;
	public char cMatchEndOpt;
	public char cMatchBegVar;
	public char cMatchEndVar;
	public char cMatchWild;
	
	public boolean bTagEquivalence;
	public boolean bIgnoreWhiteSpace;
	
//  Condition evaluation variables
	
	protected int nConditionVar;
	protected boolean bEvaluating;
	protected boolean bInCondition;
    protected boolean bHaveConditionValue;
    protected int nConditionLevels;
	/**
	 * Same layout as the function save arrays: 32 levels by 100 saved slots, with the inner size
	 * fixed at 100.
	 */
	protected String[] sCondName = new String[MAX_NESTING_LEVEL];
	protected int[] nCondSaveVarCount = new int[MAX_NESTING_LEVEL];
	protected int[][] nCondSaveVarIndex = new int[MAX_NESTING_LEVEL][100];
    protected String[][] sCondSaveVarValue = new String[MAX_NESTING_LEVEL][100];

//  Database variables

	public final int MAX_RECORDS = 10;
	/**
	 * Parallel per-record arrays. At most MAX_RECORDS (10) records can be tracked at once.
	 */
	public String[] sRecordID = new String[MAX_RECORDS];
	public String[] sRecordVars = new String[MAX_RECORDS];
	public int[] nRecVarCount = new int[MAX_RECORDS];
	public int nCurrRecord;
	public int nRecords;

//  Condition variables

	public final int MAX_ITEMS = 255;
	public final int MAX_REFS = 255;
	
	public int nItems = 0;
	public int nParams = 0;
	/**
	 * Parallel arrays, where one index describes one item. An index must stay below MAX_ITEMS
	 * (255).
	 */
	public String[] sItem = new String[MAX_ITEMS];
	public int[] nItemType = new int[MAX_ITEMS];
	public int[] nItemIndex = new int[MAX_ITEMS];

	public int nSaveItems = 0;
	public int nSaveParams = 0;
	/**
	 * Mirrors the three item arrays at the same size, so a whole item list can be copied across
	 * index for index.
	 */
	public String[] sSaveItem = new String[MAX_ITEMS];
	public int[] nSaveItemType = new int[MAX_ITEMS];
	public int[] nSaveItemIndex = new int[MAX_ITEMS];

	public int nRefs = 0;
	/**
	 * Parallel reference arrays, bounded by MAX_REFS (255).
	 */
	public String[] sRef = new String[MAX_REFS];
	public int[] nRef = new int[MAX_REFS];
	public boolean[] bRef = new boolean[MAX_REFS];
	
//  Extensions classes

	Vector vExtClasses = new Vector();
	
	class ExtensionClass {
		public Vector vVerbs;   // Vector of classes/verbs
		public Class cClass;
		public Object oClass;
		public ExtensionClass() {
		}
	}
	
	/**
	 * Static nested class, so a loader can be created without an enclosing NQL instance.
	 */
	static class ExtensionClassLoader extends ClassLoader {
		private final NQL nql;

		/**
		 * The no-argument super constructor makes the system class loader the parent, so classes
		 * the parent can see resolve through it first.
		 */
		public ExtensionClassLoader(NQL nql) {
			super();
			this.nql = nql;
		}

		/**
		 * Defines a class from raw class-file bytes, always reading the whole array from offset 0.
		 * defineClass throws ClassFormatError on malformed bytes, and LinkageError if this loader
		 * is asked to define the same name twice.
		 */
		public Class makeClass(String sClassName, byte[] classBytes) {
			return defineClass(sClassName, classBytes, 0,
					classBytes.length);
		}
	}

//  License variables

	private int nLicenseType = 1;

// Misc constants

	public static final String sVersion = "1.1.0";
	/**
	 * Static, unlike the OPR_ and VERB_ codes, so these item kinds can be read without an
	 * instance.
	 */
	public static final int ITEM_UNKNOWN = 0;
	public static final int ITEM_IDENTIFIER = 1;
	public static final int ITEM_LITERAL = 2;
	public static final int ITEM_KEYWORD = 3;
	public static final int ITEM_OPERATOR = 4;
	public static final int ITEM_ID = 5;
	
	public final int OPR_NONE=0;
	public final int OPR_PLUS=1;
	public final int OPR_MINUS=2;
	public final int OPR_TIMES=3;
	public final int OPR_DIVIDE=4;
	public final int OPR_LT=5;
	public final int OPR_LE=6;
	public final int OPR_GT=7;
	public final int OPR_GE=8;
	public final int OPR_EQ=9;
	public final int OPR_NE=10;
	public final int OPR_CONCATENATE=11;
	public final int OPR_ASSIGN=12;
	public final int OPR_PAD=13;
	public final int OPR_AND=14;
	public final int OPR_OR=15;
	public final int OPR_FUZZYAND=16;
	public final int OPR_FUZZYOR=17;
    
	char[] token;
	int nTokens = 0;
	
	/**
	 * Codes 4 to 9 are unused. VERB_END starts the keyword range at 10.
	 */
	final int VERB_NONE = 0;
	final int VERB_BEGIN_BLOCK = 1;
	final int VERB_END_BLOCK = 2;
	final int VERB_ASSIGNMENT = 3;
	final int VERB_END = 10;
	final int VERB_OUTPUT = 11;
	final int VERB_OUTPUTRECORD = 12;
	final int VERB_SHOW = 13;
	final int VERB_DUMP = 14;
	final int VERB_DUMPVARS = 15;
	final int VERB_DUMPIDS = 16;
	final int VERB_BREAKPOINT = 17;
	final int VERB_PUSH = 18;
	final int VERB_POP = 19;
	final int VERB_DUPE = 20;
	final int VERB_CLEAR = 21;
	final int VERB_BINARY = 22;
	final int VERB_TEXT = 23;
	final int VERB_CHECKSUM = 24;
	final int VERB_DATASIZE = 25;
	final int VERB_EXCHANGE = 26;
	final int VERB_EMPTY = 27;
	final int VERB_MERGE = 28;
	final int VERB_NEXTLINE = 29;
	final int VERB_VAL = 30;
	final int VERB_GET = 31;
	final int VERB_HEAD = 32;
	final int VERB_POST = 33;
	final int VERB_SUBMIT = 34;
	final int VERB_CHECKPAGE = 35;
	final int VERB_CHECKPAGEWAIT = 36;
	final int VERB_CLOSESESSION = 37;
	final int VERB_IDENTITY = 38;
	final int VERB_IPADDRESS = 39;
	final int VERB_ONLINE = 40;
	final int VERB_OPENSESSION = 41;
	final int VERB_PARSEURL = 42;
	final int VERB_PUTFILE = 43;
	final int VERB_SETCOOKIE = 44;
	final int VERB_OPENDB = 45;
	final int VERB_CLOSEDB = 46;
	final int VERB_SELECT = 47;
	final int VERB_EXECUTE = 48;
	final int VERB_NEXTRECORD = 49;
	final int VERB_TABLE = 50;
	final int VERB_FIRSTRECORD = 51;
	final int VERB_ADDRECORD = 52;
	final int VERB_DBPROTOCOL = 53;
	final int VERB_OPEN = 54;
	final int VERB_CLOSE = 55;
	final int VERB_READ = 56;
	final int VERB_WRITE = 57;
	final int VERB_CREATE = 58;
	final int VERB_APPEND = 59;
	final int VERB_LOAD = 60;
	final int VERB_SAVE = 61;
	final int VERB_RECORD = 62;
	final int VERB_LOOKUP = 63;
	final int VERB_DELETE = 64;
	final int VERB_RENAME = 65;
	final int VERB_COPY = 66;
	final int VERB_FIELDDELIMITER = 67;
	final int VERB_RECORDDELIMITER = 68;
	final int VERB_QUOTEDELIMITER = 69;
	final int VERB_OPENSOCKET = 70;
	final int VERB_CLOSESOCKET = 71;
	final int VERB_LISTEN = 72;
	final int VERB_CONNECT = 73;
	final int VERB_SEND = 74;
	final int VERB_RECEIVE = 75;
	final int VERB_MATCH = 76;
	final int VERB_PARTIALMATCH = 77;
	final int VERB_MATCHALL = 78;
	final int VERB_MATCHBINARY = 79;
	final int VERB_GOTO = 80;
	final int VERB_THEN = 81;
	final int VERB_ELSE = 82;
	final int VERB_ERR = 83;
	final int VERB_IF = 84;
	final int VERB_WHILE = 85;
	final int VERB_FOR = 86;
	final int VERB_EVERY = 87;
	final int VERB_BREAK = 88;
	final int VERB_CASE = 89;
	final int VERB_MATH = 90;
	final int VERB_AUTODECLARE = 91;
	final int VERB_DECLARE = 92;
	final int VERB_VAR = 93;
	final int VERB_DEFAULT = 94;
	final int VERB_CONTAINS = 95;
	final int VERB_COUNT = 96;
	final int VERB_FIND = 97;
	final int VERB_ISALPHA = 98;
	final int VERB_ISALPHANUMERIC = 99;
	final int VERB_ISNUMERIC = 100;
	final int VERB_SIMILARITY = 101;
	final int VERB_CLIP = 102;
	final int VERB_FORMAT = 103;
	final int VERB_LEFT = 104;
	final int VERB_LENGTH = 105;
	final int VERB_LOWER = 106;
	final int VERB_MID = 107;
	final int VERB_NORMALIZE = 108;
	final int VERB_PADVALUE = 109;
	final int VERB_REMOVE = 110;
	final int VERB_REPLACE = 111;
	final int VERB_RIGHT = 112;
	final int VERB_TRIM = 113;
	final int VERB_UPPER = 114;
	final int VERB_GETDIR = 115;
	final int VERB_SETDIR = 116;
	final int VERB_DIR = 117;
	final int VERB_THREAD = 118;
	final int VERB_SHARE = 119;
	final int VERB_WAITTHREAD = 120;
	final int VERB_WAITALLTHREADS = 121;
	final int VERB_ISTHREAD = 122;
	final int VERB_ISTHREADRUNNING = 123;
	final int VERB_CLOSEMAIL = 124;
	final int VERB_FIRSTMESSAGE = 125;
	final int VERB_FIRSTUNREADMESSAGE = 126;
	final int VERB_MAILIDENTITY = 127;
	final int VERB_MAILPROTOCOL = 128;
	final int VERB_MESSAGEATTACHMENT = 129;
	final int VERB_NEXTMESSAGE = 130;
	final int VERB_OPENMAIL = 131;
	final int VERB_SENDMESSAGE = 132;
	/**
	 * These two codes sit outside the 1 to 190 run, so every verb code must stay unique. A new
	 * verb must not reuse 500 or 501 even though the numbers between 190 and 500 are free.
	 */
	final int VERB_DELETEMESSAGE = 500;
	final int VERB_MARKMESSAGE = 501;
	final int VERB_CREATEIMAGE = 133;
	final int VERB_OPENIMAGE = 134;
	final int VERB_BACKCOLOR = 135;
	final int VERB_DRAWCIRCLE = 136;
	final int VERB_DRAWCOLOR = 137;
	final int VERB_DRAWFONT = 138;
	final int VERB_DRAWLINE = 139;
	final int VERB_DRAWPOINT = 140;
	final int VERB_DRAWRECTANGLE = 141;
	final int VERB_DRAWSTYLE = 142;
	final int VERB_DRAWTEXT = 143;
	final int VERB_DRAWTEXTCENTER = 144;
	final int VERB_DRAWTEXTRIGHT = 145;
	final int VERB_DRAWWIDTH = 146;
	final int VERB_IMAGECOPY = 147;
	final int VERB_SAVEIMAGE = 148;
	final int VERB_CLOSEIMAGE = 149;
	final int VERB_CLOSENEWS = 150;
	final int VERB_FIRSTARTICLE = 151;
	final int VERB_LISTNEWSGROUPS = 152;
	final int VERB_NEXTARTICLE = 153;
	final int VERB_OPENNEWS = 154;
	final int VERB_FTPGET = 155;
	final int VERB_FTPIDENTITY = 156;
	final int VERB_FTPPUT = 157;
	final int VERB_SLEEP = 158;
	final int VERB_DATE = 159;
	final int VERB_TIME = 160;
	final int VERB_ELAPSEDTIME = 161;
	final int VERB_OPENTERM = 162;
	final int VERB_GETTERM = 163;
	final int VERB_CLEARTERM = 164;
	final int VERB_WAITTERM = 165;
	final int VERB_WAITTERMQUIET = 166;
	final int VERB_CLOSETERM = 167;
	final int VERB_SENDTERM = 168;
	final int VERB_PLAY = 169;
	final int VERB_CLIPFORM = 170;
	final int VERB_FORMCOUNT = 171;
	final int VERB_FORMCHECK = 172;
	final int VERB_CLIPTABLE = 173;
	final int VERB_TABLEROW = 174;
	final int VERB_FORMATPAGE = 175;
	final int VERB_TIMEOUT = 176;
	final int VERB_AT = 177;
	final int VERB_SORT = 178;
	final int VERB_SORTFILE = 179;
	final int VERB_SORTMETHOD = 180;
	final int VERB_REMOVETAGS = 181;
	final int VERB_QUOTE = 182;
	final int VERB_UNQUOTE = 183;
	final int VERB_URLDECODE = 184;
	final int VERB_URLENCODE = 185;
	final int VERB_DATETOJULIAN = 186;
	final int VERB_JULIANTODATE = 187;
	final int VERB_PARSEDATE = 188;
	final int VERB_PARSEDATETIME = 189;
	final int VERB_PARSETIME = 190;
    final int VERB_NOTIFY = 191;
    final int VERB_INPUT = 192;
    final int VERB_INPUTRECORD = 193;
    final int VERB_OPENXML = 194;
    final int VERB_CLOSEXML = 195;
    final int VERB_FIRSTNODE = 196;
    final int VERB_NEXTNODE = 197;
    final int VERB_CLOSENODE = 198;
    final int VERB_GETNODE = 199;
    final int VERB_GETFILE = 200;
    final int VERB_ADDHEADER = 201;
    final int VERB_ABSURL = 202;
    final int VERB_CRAWL = 203;
    final int VERB_FETCH = 204;
    final int VERB_ASK = 205;
    final int VERB_PROMPT = 206;

    final int VERB_CLOSEDICTIONARY = 207;
    final int VERB_MATCHDICTIONARY = 208;
    final int VERB_MATCHALLDICTIONARIES = 209;
    final int VERB_OPENDICTIONARY = 210;
    final int VERB_EVAL = 211;
    final int VERB_CONVERTNUMBER = 212;
    final int VERB_OPENPRINT = 213;
    final int VERB_CLOSEPRINT = 214;
    final int VERB_PRINTTEXT = 215;
    final int VERB_PRINTFILE = 216;
    final int VERB_BLANKLINE = 217;
    final int VERB_NEXTPAGE = 218;
    final int VERB_CONVERTDATE = 219;
    final int VERB_FIRSTATTACHMENT = 220;
    final int VERB_NEXTATTACHMENT = 221;
    final int VERB_SAVEATTACHMENTS = 222;
    final int VERB_MATCHRECORD = 223;
    final int VERB_WRAP = 224;
    final int VERB_UNWRAP = 225;
    final int VERB_OS = 226;
    final int VERB_OSVERSION = 227;
    final int VERB_MEMORYSTATUS = 228;
    final int VERB_FOLDER = 229;
    final int VERB_ERRORHANDLER = 230;
    final int VERB_ERRORS = 231;
    final int VERB_OPENDIRECTORY = 233;
    final int VERB_SEARCH = 234;
    final int VERB_NEXTENTRY = 235;
    final int VERB_CLOSEDIRECTORY = 236;
    final int VERB_DBFIELDS = 237;
    final int VERB_DBTABLES = 238;
    final int VERB_DBNAMES = 239;

    final int VERB_OFXGET = 240;
    final int VERB_OFXLOAD = 241;
    final int VERB_OFXSET = 242;
    final int VERB_OFXSEND = 243;
    final int VERB_CONDITION = 244;
    final int VERB_EVALUATE = 245;
    final int VERB_IS = 246;
    final int VERB_OTHERWISE = 247;
    final int VERB_SOUNDEX = 248;
    final int VERB_SOUNDSLIKE = 249;
    final int VERB_OPENCONSOLE = 250;
    final int VERB_CLOSECONSOLE = 251;
    final int VERB_SETCONSOLE = 252;
    final int VERB_WAITCONSOLE = 253;
    final int VERB_CALL = 254;
    final int VERB_RETURN = 255;
    final int VERB_LOOP = 256;
    final int VERB_PALMID = 258;
    final int VERB_BROWSER = 259;
    final int VERB_CLOSECONTENT = 260;
    final int VERB_GETCONTEXT = 261;
    final int VERB_HDML = 262;
    final int VERB_HTML = 263;
    final int VERB_LARGE = 264;
    final int VERB_OPENCONTENT = 265;
    final int VERB_PALM = 266;
    final int VERB_SETCONTEXT = 267;
    final int VERB_SMALL = 268;
    final int VERB_WAP = 269;
    final int VERB_WAPID = 270;
    final int VERB_WML = 271;
    final int VERB_RUN = 272;
    final int VERB_RUNID = 273;
    final int VERB_THREADERRORS = 274;
    final int VERB_THREADSTATUS = 275;
    final int VERB_FTPCD = 277;
    final int VERB_FTPCLOSE = 278;
    final int VERB_FTPDELETE = 279;
    final int VERB_FTPDIR = 280;
    final int VERB_FTPEXEC = 281;
    final int VERB_FTPLCD = 282;
    final int VERB_FTPMD = 283;
    final int VERB_FTPOPEN = 284;
    final int VERB_FTPPWD = 285;
    final int VERB_FTPRENAME = 286;
    final int VERB_FTPRMD = 287;
    final int VERB_FTPTYPE = 298;
    final int VERB_FTPLS = 299;
    final int VERB_UNIQUEFILENAME = 300;
    final int VERB_MAKEDIR = 301;
    final int VERB_REMOVEDIR = 302;
    final int VERB_CREATENEURAL = 303;
    final int VERB_CLOSENEURAL = 304;
    final int VERB_TRAINNEURAL = 305;
    final int VERB_PROCESSNEURAL = 306;
    final int VERB_SHOWNEURAL = 307;
    final int VERB_HIDENEURAL = 308;
    final int VERB_SAVENEURAL = 309;
    final int VERB_OPENNEURAL = 310;
    final int VERB_ROUNDNEURAL = 311;
    final int VERB_LOGNEURAL = 312;
    final int VERB_SETNEURAL = 313;
    final int VERB_SCALENEURAL = 314;
    final int VERB_SNMPDISCOVER = 315;
    final int VERB_SNMPGET = 316;
    final int VERB_SNMPSET = 317;
    final int VERB_SNMPWALK = 318;
    final int VERB_SNMPOPTIONS = 319;
    final int VERB_SUBSTRING = 320;
    final int VERB_INSERT = 321;
    final int VERB_REVERSE = 322;
    final int VERB_SETINPUT = 323;
    final int VERB_SETOUTPUT = 324;
    final int VERB_GETINPUT = 325;
    final int VERB_GETOUTPUT = 326;
    final int VERB_OUTPUTFORMAT = 327;
    final int VERB_PING = 328;
    final int VERB_PINGOPTIONS = 329;
    final int VERB_GETHTTPHEADER = 330;
    final int VERB_GETPERMISSIONS = 331;
    final int VERB_ISPERMITTED = 332;
    final int VERB_PROXYIDENTITY = 333;
    final int VERB_OPENTRX = 334;
    final int VERB_TRXID = 335;
    final int VERB_TRXSET = 336;
    final int VERB_TRXGET = 337;
    final int VERB_TRXAPPROVE = 338;
    final int VERB_TRXCHARGE = 339;
    final int VERB_TRXREFUND = 340;
    final int VERB_CLOSETRX = 341;
    final int VERB_DUMPFILES = 342;
    final int VERB_DUMPDATABASES = 343;
    final int VERB_DUMPSTACKLOG = 344;
    final int VERB_STORE = 345;
    final int VERB_MATCHDATA = 346;
    final int VERB_NEXTMATCH = 347;
    final int VERB_LIMITOUTPUT = 348;
    final int VERB_GETOBJECT = 349;
    final int VERB_TOTALATTACHMENTS = 350;
    final int VERB_OPENDOC = 351;
    final int VERB_HPC = 352;
    final int VERB_POCKETPC = 353;
    final int VERB_WINCE = 354;
    final int VERB_REQUIRES = 355;
    final int VERB_CREATEPIPE = 356;
    final int VERB_OPENPIPE = 357;
    final int VERB_WAITPIPE = 358;
    final int VERB_GETPIPE = 359;
    final int VERB_SENDPIPE = 360;
    final int VERB_DISCONNECTPIPE = 361;
    final int VERB_CLOSEPIPE = 362;
    final int VERB_LISTENPIPE = 363;
    final int VERB_DOWNLOAD = 364;
    final int VERB_FUNCTION = 365;
    final int VERB_SETTIME = 366;
    final int VERB_OPENWEBSESSION = 367;
    final int VERB_CLOSEWEBSESSION = 368;
    final int VERB_WEBSESSIONLOAD = 369;
    final int VERB_WEBSESSIONSAVE = 370;
    final int VERB_WEBSESSIONREDIRECT = 371;
    final int VERB_WEBSESSIONSETCOOKIE = 372;
    final int VERB_WEBSESSIONGETCOOKIE = 373;
    final int VERB_WEBSESSIONLIST = 374;
    final int VERB_WEBSESSIONCLEAR = 375;
    final int VERB_MATCHQUERY = 376;
    final int VERB_DRAWPIE = 377;
    final int VERB_DRAWPIESLICE = 378;
    final int VERB_STRINGCOMPARE = 379;
    final int VERB_APPNAME = 380;
    final int VERB_OPENCOMMPORT = 381;
    final int VERB_CLOSECOMMPORT = 382;
    final int VERB_READCOMMPORT = 383;
    final int VERB_WRITECOMMPORT = 384;
    final int VERB_SETCOMMPORT = 385;
    final int VERB_SETCOMMTIMEOUT = 386;
    final int VERB_NEURALTIMEOUT = 387;
    final int VERB_ASSIGNMENT_PLUS = 388;
    final int VERB_ASSIGNMENT_MINUS = 389;
    final int VERB_ASSIGNMENT_TIMES = 390;
    final int VERB_ASSIGNMENT_DIVIDE = 391;
    final int VERB_ASSIGNMENT_CAT = 392;
    final int VERB_MATCHCHARACTERS = 393;
    final int VERB_TAGEQUIVALENCE = 394;
    final int VERB_GETNODEXPATH = 395;

    final int VERB_OPENCONTENTSERVER = 396;
    final int VERB_GETCONTENT = 397;
    final int VERB_CLOSECONTENTSERVER = 398;
    final int VERB_FIRSTCONTENTENTRY = 399;
    final int VERB_NEXTCONTENTENTRY = 400;
    final int VERB_MATCHREGEXP = 401;

    final int VERB_BAYES = 402;
    final int VERB_PROBABILITY = 403;
    final int VERB_INFER = 404;

    final int VERB_SETSYSTEMPROPERTY = 405;

    final int VERB_FIRSTTABLE = 406;
    final int VERB_NEXTTABLE = 407;
    final int VERB_FINDCELL = 408;
    final int VERB_GETCELL = 409;
    final int VERB_GETROW = 410;
    final int VERB_SETTABLE = 411;
    final int VERB_CHANGETABLEPOS = 412;
    final int VERB_FIRSTROW = 413;
    final int VERB_NEXTROW = 414;
    final int VERB_FINDNEXTCELL = 415;
    final int VERB_GETCELLTEXT = 416;
    final int VERB_GETCOL = 417;
    final int VERB_SETROW = 418;
    final int VERB_SETTABLEPOS = 419;
    final int VERB_FIRSTCOL = 420;
    final int VERB_NEXTCOL = 421;
    final int VERB_SETCOL = 422;
    final int VERB_FIRSTCELL = 423;
    final int VERB_NEXTCELL = 424;
    final int VERB_GETTABLECOUNT = 425;
    final int VERB_GETTABLEDATA = 426;

    final int VERB_OPENHTML = 427;
    final int VERB_CLOSEHTML = 428;
    final int VERB_FINDCELLBYTYPE = 429;
    final int VERB_FINDNEXTCELLBYTYPE = 430;

    final int VERB_WEBIDENTITY = 431;

    /**
     * Set well apart from the 191–431 range used by the named verbs.
     */
    final int VERB_EXTENSION = 1000;

    public String sAppPath = "";


  public final int PASS_MULDIV = 0;   //  first parsing pass for multiplication and division
  public final int PASS_ADDSUB = 1;   //  second parsing pass for addition and subtraction
  public final int PASS_STRING = 2;   //  third parsing pass for string functions
  public final int PASS_COND = 3;     //  fourth parsing pass for conditional comparisons
  public final int PASS_BOOL = 4;     //  fifth parsing pass for logical functions
  public final int PASS_FINAL = 5;    //  final parsing pass for result testing

    /**
     * Runs a script from nThreadStartLoc on its own NQL instance, then records its result in the
     * parent's per-index slots.
     */
    public static class NQLThread extends Thread {
        private final NQL owner;
        public NQL nql;
        private NQL nqlParent;

        public NQLThread(NQL owner, NQL parent, int nNewThreadIndex) {
            super();
            this.owner = owner;
            nqlParent = parent;
            nql = new NQL();
            nql.bThread = true;
            nql.parent = parent;
            nql.nThreadIndex = nNewThreadIndex;
            nql.nThreadStartLoc = parent.nThreadStartLoc;
        }

        public void run() {
            // Must run before the vars copy below, because vars starts null and the constructor
            // never sets it.
            nql.initialize();
            nql.bThread = true;
            nql.sScript = nqlParent.sScript;
            nql.sProxyUserName = nqlParent.sProxyUserName;
            nql.sProxyPassword = nqlParent.sProxyPassword;
            nql.bThreadSafe = true;
            nql.nTokens = nqlParent.nTokens;
            // These arrays are shared with the parent by reference, so changes to the reference
            // tables are seen by both.
            nql.sRef = nqlParent.sRef;
            nql.bRef = nqlParent.bRef;
            nql.nRefs = nqlParent.nRefs;
            nql.nRef = nqlParent.nRef;
            int i;
            int nMaxSize;
            // The token buffer is sized from the script length with a floor of 100. For example, a
            // 20-char script gives 80, raised to 100, and a 50-char script gives 200. The parent's
            // nTokens must fit in it.
            nMaxSize = owner.sScript.length() * 4;
            if (nMaxSize < 100) {
                nMaxSize = 100;
            }
            int nVars = nqlParent.vars.getCount();
            // Only variables the parent marks as shared are copied into the thread.
            for (i = 0; i < nVars; i++) {
                if (nqlParent.vars.isShared(i)) {
                    nql.vars.setVar(nqlParent.vars.getName(i), nqlParent.vars.getVar(i));
                }
            }
            nql.token = new char[nMaxSize];
            // Tokens are copied one by one, so this thread has its own buffer.
            for (i = 0; i < nql.nTokens; i++) {
                nql.token[i] = nqlParent.token[i];
            }
            // The index must be 0-999 to fit these arrays. The error result is stored before the
            // thread is marked inactive.
            nql.parent.nThreadErrors[nql.nThreadIndex] = nql.run(nql.nThreadIndex);
            nql.parent.bThreadActive[nql.nThreadIndex] = false;
            nql.parent.decrementThreadCount();
            nql = null;
        }
    }

    public NQL() {
        // Everything assigned below runs after clear(), so these values hold whatever clear()
        // sets.
        clear();
        bThread = false;
        // Starts at -1 rather than the field default of 0.
        nConditionVar = -1;
        bInCondition = false;
        // This is the JVM's working directory, not the location of the program files.
        sAppPath = System.getProperty( "user.dir" );

        bTagEquivalence = false;
        bIgnoreWhiteSpace = false;

        // The default pattern delimiters. The fields are public, so callers may change them after
        // construction.
        cMatchBegOpt = '[';
        cMatchEndOpt = ']';
        cMatchBegVar = '{';
        cMatchEndVar = '}';
        cMatchWild = '*';

    }

    public void initialize() {
        // Each call builds a new stack and a new variable set tied to this instance, discarding
        // any from an earlier call.
        stack = new NQLStack( this );
        vars = new Variables( this );
        stack.clear();
        vars.clear();
    }

    /**
     * The ID is stored before run() starts, so it is in place for the whole run.
     */
    public int run( int nRunID ) {
        this.nRunID = nRunID;
        int nErrors = run();
        return nErrors;
    }

    /**
     * License types map as follows: 5 is evaluation, 6 standard, 9 professional and 10 enterprise.
     * Any other value, such as the initial 1, makes all four checks false.
     */
    public boolean isEvaluation() {
        if( nLicenseType == 5 ) {
            return true;
        }
        return false;
    }

    public boolean isStandard() {
        if( nLicenseType == 6 ) {
            return true;
        }
        return false;
    }

    public boolean isProfessional() {
        if( nLicenseType == 9 ) {
            return true;
        }
        return false;
    }

    public boolean isEnterprise() {
        if( nLicenseType == 10 ) {
            return true;
        }
        return false;
    }

    public void setAppName( String sAppName ) {
        this.sAppName = sAppName;
    }

    private String removeComments( String sScript ) {
        // Removes comments of the forms //text, /* text */ and ;text (up to the end of the line),
        // leaving quoted strings and <% .. %> blocks untouched.
        String sNewScript = new String();
        int nLength = sScript.length();
        int i;
        boolean bString = false;
        boolean bComment1 = false;
        boolean bComment2 = false;
        boolean bFSlash = false;
        boolean bBSlash = false;
        boolean bDQuote = false;
        boolean bSQuote = false;
        boolean bStar = false;
        boolean bEndComment2 = false;
        boolean bPercent = false;
        boolean bLAngleBracket = false;

        for( i = 0; i < nLength; i++ ) {
            char ch = sScript.charAt( i );

            bEndComment2 = false;

            if( !bString && !bComment1 && !bComment2 ) {
                // Not in a string or a comment
                sNewScript = sNewScript + ch;

                if( !bFSlash && ch == '/' ) {
                    // look for first char of comment
                    bFSlash = true;
                    // A '/' breaks a pending '<', so "</%" does not open a block.
                    bLAngleBracket = false;
                } else if( bFSlash && ch == '/' ) {
                    // comment 1
                    sNewScript = sNewScript.substring( 0 , sNewScript.length() - 2 );
                    bComment1 = true;
                    bFSlash = false;
                } else if( bFSlash && ch == '*' ) {
                    // comment 2
                    sNewScript = sNewScript.substring( 0 , sNewScript.length() - 2 );
                    bComment2 = true;
                    bFSlash = false;
                } else if( ch == ';' ) {
                    // comment 3
                    sNewScript = sNewScript.substring( 0 , sNewScript.length() - 1 );
                    bComment1 = true;
                    bFSlash = false;
                    bLAngleBracket = false;
                } else if( bLAngleBracket && ch == '%' ) {
                    // ASP tag
                    bString = true;
                    bFSlash = false;
                    bLAngleBracket = false;
                } else if( ch == '<' ) {
                    bFSlash = false;
                    bLAngleBracket = true;
                } else if( ch == '"' ) {
                    // found first character of a string
                    bDQuote = true;
                    bString = true;
                    bFSlash = false;
                    bLAngleBracket = false;
                } else if( ch == '\'' ) {
                    // found first character of a string
                    bSQuote = true;
                    bString = true;
                    bFSlash = false;
                    bLAngleBracket = false;
                } else {
                    bFSlash = false;
                    bLAngleBracket = false;
                }
            } else if( bString ) {
                // In a string
                sNewScript = sNewScript + ch;

                // A backslash escapes exactly the next character. Two backslashes in a row end the
                // escape, because the second one falls to the final branch.
                if( !bBSlash && ch == 0x5C ) {		// look for leading escape character (BACKSLASH)
                    bBSlash = true;
                    bPercent = false;
                } else if( !bBSlash && bDQuote && ch == '"' ) {
                    bDQuote = false;
                    bString = false;
                    bBSlash = false;
                    bPercent = false;
                } else if( !bBSlash && bSQuote && ch == '\'' ) {
                    bSQuote = false;
                    bString = false;
                    bBSlash = false;
                    bPercent = false;
                } else if( !bBSlash && ch == '%' ) {
                    bPercent = true;
                } else if( !bBSlash && bPercent && ch == '>' ) {
                    bPercent = false;
                    bString = false;
                } else {
                    bBSlash = false;
                    bPercent = false;
                }
            } else if( !bString && bComment1 ) {
                // In a comment of style // or ;
                if( ch == '\r' || ch == '\n' ) {
                    sNewScript = sNewScript + ch;
                    bComment1 = false;
                }
            } else if( !bString && bComment2 ) {
                // In a comment of style /* */
                if( ch == '*' ) {
                    bStar = true;
                } else if( bStar && ch == '/' ) {
                    bStar = false;
                    bComment2 = false;
                    bEndComment2 = true;
                } else if( bStar && ch != '/' ) {
                    bStar = false;
                } else if( ch == '\n' ) {
                    sNewScript = sNewScript + ch;
                }
            }
        }
        return sNewScript;
    }

/*
 * Interpreter for one NQL script. run() checks the license, expands #include directives, compiles
 * and executes the token stream, then terminates its components. The output, error and execution
 * logs are reset at the start of each run.
 */

	
	public static int inStringOrComment( int nIndex, String sText ) {
		int bReturnVal = 0;

		int nLength = sText.length();
		if ( nIndex < 0 )  return -1;
		if ( nIndex >= nLength) return -1;

		// Cut the text just after nIndex so the scan ends in the state at that position. When
		// nIndex is the last character, the text already has the right length.
		if ( nIndex < (nLength - 1))
			sText = sText.substring(0, nIndex + 1);

		boolean bString= false;
		boolean bComment1 = false; //    //
		boolean bComment2 = false; //    /**/
		boolean bFSlash = false;
		boolean bBSlash = false;
		boolean bDQuote = false;
		boolean bSQuote = false;
		boolean bStar = false;
		boolean bEndComment2 = false;
		boolean bPercent = false;
		boolean bLAngleBracket = false;
		 
		 
		char ch;
		int i = 0;
		nLength = sText.length();
		for ( i = 0; i < nLength; i++) {
			ch = sText.charAt(i);
			// Cleared on every character, so 3 is returned only when the closing slash is the very
			// character at nIndex.
			bEndComment2 = false;
			if ( !bString && !bComment1 && !bComment2 ) {
				if ( !bFSlash && ch == '/' ) {
					bFSlash = true;
		            bLAngleBracket = false;
				}
				else if ( bFSlash && ch == '/' ) {
					bComment1 = true;
					bFSlash = false;
				}
				else if ( bFSlash && ch == '*' ) {
					bComment2 = true;
					bFSlash = false;
				}
		        else if ( bLAngleBracket && ch == '%' ) {
		        	// encountered a NQL string in HTML
					bString = true;
					bFSlash = false;
		            bLAngleBracket = false;
		        }
				else if  ( ch == '<' ) {
					bFSlash = false;
					bLAngleBracket = true;
				}
				else if (ch == ';' ) {
					bComment1 = true;
					bFSlash = false;
		            bLAngleBracket = false;
				}
				else if ( ch == '\"') {
					bDQuote = true;
					bString = true;
					bFSlash = false;
		            bLAngleBracket = false;
				}
				else if ( ch == '\'') {
					bSQuote = true;
					bString = true;
					bFSlash = false;
		            bLAngleBracket = false;
				}
				else {
					bFSlash = false;
		            bLAngleBracket = false;
				}
			}
			else if ( bString) {
				// A backslash escapes exactly one following character, which then reaches the
				// final branch and clears the flag.
				if ( !bBSlash && ch == '\\' ) {
					bBSlash = true;
		            bPercent = false;
				}
				else if ( !bBSlash && bDQuote && ch == '\"' ) {
					bDQuote = false;
					bString = false;
					bBSlash = false;
		            bPercent = false;
				}
				else if ( !bBSlash && bSQuote && ch == '\'') {
					bSQuote = false;
					bString = false;
					bBSlash = false;
		            bPercent = false;
				}
		        else if ( !bBSlash && ch == '%') {
		        	bPercent = true;
		        }

		        else if  (!bBSlash && bPercent && ch == '>' ) {
		        	// was the string started with %?
		            // presume it was
		            // end of NQL statement within HTML
		            bPercent = false;
		            bString = false;
		        }
				else {
					bBSlash = false;
		            bPercent = false;
				}
				
			}
			else if (!bString && bComment1 ) {
				if ( ch == '\r' || ch == '\n' ) {
					bComment1 = false;
				}
			}
			else if ( !bString && bComment2) {
				if ( ch == '*')
					bStar = true;
				else if ( bStar && ch == '/') {
					bStar = false;
					bComment2 = false;
					bEndComment2 = true;
				}
				else 
					if ( bStar && ch != '/') 
						bStar = false;
			}
		}
		
		if ( bString )
			bReturnVal = 1;
		else if ( bComment1 || bComment2 )
			bReturnVal = 2;
		else if ( bEndComment2 )
			bReturnVal = 3;
		else 
			bReturnVal = 0;
		
		return bReturnVal;
	}
	
	public String getProxyUserName () {
		return sProxyUserName;
	}
	
	public String getProxyPassword () {
		return sProxyPassword;
	}
	
	/**
	 * Returns 0 when running is allowed, 1 when refused and 8 when the evaluation has expired. Any
	 * other value from checkAuthorizationLightHammer except 0 and 7 is returned unchanged. A
	 * result of 0 from it sets license type 10, while 7 leads to the first-run, evaluation and
	 * edition checks. The proxy credentials are refreshed on every call.
	 */
	public int checkAuthorization () {
		NQLLicense nqllicense = new NQLLicense ();
		int nLicense;
		sProxyUserName = nqllicense.getProxyUserName ();
		sProxyPassword = nqllicense.getProxyPassword ();
		
		nqllicense.setAction("Running");
		nLicense = nqllicense.checkAuthorizationLightHammer (sAppPath);
		
		if ( nLicense == 0 ) { 
			nLicenseType = 10;
		}
		else if ( nLicense == 7 ) { 
			nLicense = 0;
			if ( nqllicense.isFirstRun() ) {
	
				boolean bRegistered = false;
	
				// Under nqlapache only a message is written and bRegistered stays false. A first
				// run there therefore always deletes the INI file and returns 1.
				if ( sAppName.compareToIgnoreCase ( "nqlapache" ) == 0 ) {
					output("AlsaTor has not been licensed.");
				}
	
				else if ( sAppName.compareToIgnoreCase ( "nqlmain" ) == 0 ) {
					//displays a license notice:
					bRegistered = nqllicense.displayLicenseText ();
				}
				else {
					// display the license registration dialog
					bRegistered = nqllicense.displayLicenseDialog ();
				}
				if ( !bRegistered ) {
					nLicense = 1; 
					// license registration unsuccessful
					// or unauthorized authority declined license agreement
					nqllicense.deleteINIFile ();
					return nLicense;
				}
			}
	
			int nDays = nqllicense.getEvaluationDays ();
			if ( nDays <= 0 && nqllicense.isLicenseEvaluation() ) {
	
				// first of all, display a message to user about expired
				// evaluation edition
				boolean bRegistered = false;
	
				if ( sAppName.compareToIgnoreCase ( "nqlapache" ) == 0 ) {
					output("This evaluation edition of NQL has expired. Please contact " +
					"your NQL vendor or Example Software Corp. (www.vendor.example) " +
						"if you wish to continue using NQL.");
				}
	
				else if ( sAppName.compareToIgnoreCase ( "nqlmain" ) == 0 ) {
					//displays a license notice:
					bRegistered = nqllicense.displayLicenseText ();
				}
	
				else {
					// display the license registration dialog
					bRegistered = nqllicense.displayLicenseDialog ();
				}
	
	
				if ( !bRegistered ) { // unsuccesful registration
					// or refusal to agree to the license
					nLicense = 1;
					return nLicense;
				}
			}
	
			if ( nqllicense.isLicenseEvaluation() ) {
				//if the evaluation has not expired, remind user of the evaluation
				//restrictions
	
				if ( nDays <= 0 )  // evaluation expired
					nLicense = 8;
	
				else {
					boolean bAccept = false;
	
					if ( sAppName.compareToIgnoreCase ( "nqlapache" ) == 0 ) {
						String sText;
						sText = nqllicense.getEvaluationReminderText ();
						output(sText);
						bAccept = true;
					}
	
					else if ( sAppName.compareToIgnoreCase ( "nqlmain" ) == 0 ) {
						//display the announcement about the evaluation terms to the user
						bAccept = nqllicense.displayEvaluationReminderText ();
					}
					else {
						// display the evaluation reminder dialog
						bAccept = nqllicense.displayEvaluationReminderDialog ();
					}
					if ( !bAccept )  // user declined the evaluation terms
						nLicense = 1;
				}
	
				nLicenseType = 5; 
			}
			else if ( nqllicense.isLicenseStandard() ) {
					
				// At this point in the program, standard only verifies
				// the password if this is the first run (handled above) or
				// if 30 days has passed since the last VERIFIED run.
	
				if ( !nqllicense.lastAuthorizedAccess30Days() ) {
					nLicense = nqllicense.checkAuthorization();
				}
				
				nLicenseType = 6; 
				
			}
			
			// A plain if, so professional is checked whatever the standard branch did. Enterprise
			// is checked only when the license is not professional.
			if ( nqllicense.isLicenseProfessional() ) {
					
				// Like standard this only verifies the password if this is the first run (handled above) or
				// if 30 days has passed since the last VERIFIED run.
	
				if ( !nqllicense.lastAuthorizedAccess30Days() ) {
					nLicense = nqllicense.checkAuthorization();
				}
				
				nLicenseType = 9;
				
			}
			
			else if ( nqllicense.isLicenseEnterprise() ) {
	
				nLicenseType = 10;
			}
		}
		return nLicense;
	}
	
	
	public int run () {
	
		int nLicense;
		
	    // Threaded runs skip the license check here, and below they also skip clearing vars and
	    // compiling.
	    if ( ! bThread) {
	      nLicense =  checkAuthorization (); 
		  if ( nLicense == 1 ) {  //  unauthorized access
	        reportError ("Authorization Error: Unauthorized");
	        return nErrors;  
		  }
		  else if ( nLicense == 8 ) {  //  evaluation expired
	        reportError ("Authorization Error: Evaluation Expired");
	        return nErrors;  
		  }
	    
		  else if ( nLicense == 2 ) {  //  must upgrade
	        reportError ("Authorization Error: Please upgrade to the latest version of AlsaTor.");
	        return nErrors;  
		  }
	
	    }
	
		msStartTime = System.currentTimeMillis();
	
	    sOutput.delete  ( 0,  sOutput.length());
	    sErrorLog.delete ( 0,  sErrorLog.length());
		sExecutionLog.delete (0, sExecutionLog.length());
		
		nErrors = 0;
		nCompilationErrors = 0;
	
	    dStartRun = System.currentTimeMillis(); 
	
		bWaitConsole = false;
		bConsoleOpen = false;
		
	
		if ( stack == null ) stack = new NQLStack (this);
		if ( vars == null ) vars = new Variables (this);
		
		bIgnoreWhiteSpace = false;
		
	    stack.clear();

		String sScript = this.sScript;
		// The appended newline ensures every #include line has a terminating newline, so
		// indexOf("\n") below never returns -1.
		this.sScript = sScript + "\n";

		// expand #include directives that are not inside strings or comments
		int nIndex = this.sScript.indexOf ( "#include" );
		int nIndex2 = 0;
		int fileLength = 0;
		String sInclude = new String();
		String sFileSpec = new String();
		while ( nIndex != -1 )
			{
			nIndex2 = this.sScript.indexOf( "\n", nIndex );
			// Directives inside strings or comments stay as text; skip the 8 characters of
			// "#include" and search on.
			if ( inStringOrComment ( nIndex, this.sScript ) != 0 )
				{
				nIndex = this.sScript.indexOf ( "#include", nIndex + 8 );
				continue;
				}
			// nIndex + 9 skips "#include" and one separator character. The rest of the line,
			// trimmed, is the file spec.
			sFileSpec = this.sScript.substring ( (nIndex+9 ), nIndex2 );
			sFileSpec = sFileSpec.trim();
			try {
				RandomAccessFile inputFile = new RandomAccessFile( new NQLStdFile ( sFileSpec ).getFileObj(), "r");
		        fileLength = (int) inputFile.length();
		        byte[] fileBuffer = new byte[fileLength];
		        inputFile.read( fileBuffer, 0, fileLength );
		        inputFile.close();
		        sInclude = new String(fileBuffer);

				// When the directive's newline is the script's last character, nothing follows it
				// and the newline is dropped. Otherwise the newline is put back after the included
				// text.
				if ( nIndex2 < ( this.sScript.length () -1 ) )
					this.sScript = this.sScript.substring ( 0, nIndex ) + sInclude + "\n" + this.sScript.substring ( nIndex2+1);
				else
					this.sScript = this.sScript.substring ( 0, nIndex ) + sInclude;
				// Searching again from nIndex, not past the inserted text, also expands #include
				// directives inside the included file.
				nIndex = this.sScript.indexOf ( "#include", nIndex );
	        }
			catch (FileNotFoundException e) {
	           // The directive is cut out but its newline is kept, and the run stops here
	           // returning nErrors.
	           this.sScript = this.sScript.substring ( 0, nIndex ) + this.sScript.substring ( nIndex2 );
	           reportError( "#include " + sFileSpec + "\n" + "Include file not found.");
	           return nErrors;  
	  			}
	     catch (IOException e) {
				this.sScript = this.sScript.substring ( 0, nIndex ) + this.sScript.substring ( nIndex2 );
				reportError("?Disk/file error attempting to include file \"" +
									sFileSpec + "\"");
				return nErrors;
			}
		}

		// Only non-threaded runs compile. On failure the compilation error count is returned and
		// nothing is executed.
		if ( bThread == false ) {
			vars.clear();
			addToExecutionLog("Phase 1: Compiling");
			if ( compile() == false ) {
				addToExecutionLog("    " + nCompilationErrors + " compilation errors\n");
				return nCompilationErrors;  // return abort
			}
		
			addToExecutionLog("    " + nTokens + "-byte token stream generated");
		}
		
		// Reset so the returned count covers only errors from execution.
		nErrors = 0;
		addToExecutionLog("Phase 2: Executing token stream");
		
		executeTokenStream();
		
		// The console is closed only if it was opened and bWaitConsole is not set.
		if ( bConsoleOpen && ! bWaitConsole && consoleListener != null ) 
			consoleListener.closeConsole(); 
	
		addToExecutionLog("End of execution");
		
		// Each non-null component is terminated before being released below, so the next run
		// starts with none.
		if ( db != null ) db.terminate();
		if ( file != null ) file.terminate();
		if ( ftp != null ) ftp.terminate();
		if ( graphics != null ) graphics.terminate();
		if ( mail != null ) mail.terminate();
		if ( match != null ) match.terminate();
		if ( neural != null ) neural.terminate();
		if ( news != null ) news.terminate();
		if ( socket != null ) socket.terminate();
		if ( string != null ) string.terminate();
		if ( web != null ) web.terminate();
		if ( telnet != null ) telnet.terminate();
		if ( datetime != null) datetime.terminate();
		if ( html != null) html.terminate();
		if ( xml != null) xml.terminate();
		if ( print != null) print.terminate();
		if ( pCurrDir != null) pCurrDir.terminate();
		if ( ofx != null) ofx.terminate();
		if ( pipe != null) pipe.terminate();
		if ( comm != null) comm.terminate();
		if ( regexp != null) regexp.terminate();
		
		// release the components; stack and vars are kept
		db = null;
		file = null;
		ftp = null;
		graphics = null;
		mail = null;
		match = null;
		neural = null;
		news = null;
		socket = null;
		string = null;
		web = null;
		telnet = null;
		mdi = null;
		html = null;
		datetime = null;
		html = null;
		xml = null;
		print = null;
		pCurrDir = null;
		ofx = null;
		pipe = null;
		comm = null;
		regexp = null;
		
	    return nErrors;
	}
	
	
	
		
	public void terminate () 
		{
		}
	
	public synchronized String getOutput() {
		return sOutput.toString();
	}
	
	public String setLookupName( String sVarName) {
	    // Determine if subscript is a constant or variable
	
	    String sLookupName = "";
	    int nPos = sVarName.indexOf("[");
	    int nLen = sVarName.length();
	    // Expects sVarName like "a[i]": the subscript is everything between the first "[" and the
	    // last character, which is taken to be "]". An empty subscript makes substring(0, 1)
	    // throw.
	    String sSubscript = sVarName.substring( nPos + 1, nLen - 1);
	
	    // A subscript starting with a digit is a constant, and the name is used as is.
	    if ( sSubscript.substring( 0, 1).compareTo( "0" ) >= 0 &&
	    		sSubscript.substring( 0, 1).compareTo( "9" )<= 0 ) {
	        sLookupName = sVarName;
	    }
		else if ( bCompiling ) {
			// Variable values are not known while compiling, so element 0 is used.
			sLookupName = sVarName.substring( 0, nPos ) + "[0]";
		}
		else {
	        // For example, "a[i]" with i holding "3" gives "a[3]". A value with a decimal point is
	        // reported, but the name is still returned.
	        sLookupName = sVarName.substring( 0, nPos ) +
	                       "[" + vars.getVar( sSubscript ) + "]";
	        String sArrayIndex = vars.getVar( sSubscript );
	        int nPos2 = sArrayIndex.indexOf( new String("."));
	        if ( nPos2 != -1 ) {
	        	reportError("Illegal Array subscript in variable " + sLookupName);
	        }
	    }
	    return sLookupName;
	}

	public void setScript( String sScript ) 
		{
		this.sScript = sScript;
		}
	public void setSystemUserDir ( String sUserDir )
		{
		// System properties are process-wide, so this changes user.dir for every NQL instance and
		// all other code in the JVM.
		System.setProperty( "user.dir", sUserDir);
		}
	public void setInput ( String sInput )
		{
		this.sInput = sInput;
		}
	/**
	 * The tag search is case-insensitive and uses the first opening and first closing tag. It
	 * returns "" when either tag is missing or the closing tag comes first. For "ID" and input
	 * "<id>42</id>", nPos1 becomes 0 + 2 + 2 = 4 and nPos2 is 6, giving "42".
	 */
	public String getInput( String sVarName )
		{
		// looks up the text between <name> and </name> in the input
		String sInputLower = sInput;
		sInputLower = sInputLower.toLowerCase();
		String sVarNameLower = sVarName;
		sVarNameLower = sVarNameLower.toLowerCase();

		int nPos1, nPos2;
		nPos1 = sInputLower.indexOf( "<" + sVarNameLower + ">");
		if ( nPos1 != -1)
			{
			nPos2 = sInputLower.indexOf( "</" + sVarNameLower + ">");
			if ( nPos2 != -1 && nPos2 > nPos1 )
				{
				nPos1 += sVarName.length() + 2; // pass over <name>
				return sInput.substring(nPos1, nPos2);
				}
			}
		return "";
		}
		
	public String getExecutionLog()
		{
		// log is limited to 2 KB
		String sExc = sExecutionLog.toString();
		return leftString ( sExc, 2048 ); // 2 KB
		}
	
	public String getErrorLog()
		{
		String sErr = sErrorLog.toString();
		return leftString ( sErr, 2048 ); // 2 KB
		}
	
	public void setExecutionLog ( boolean bEnabled )
		{
		bExecutionLog = bEnabled;
		sExecutionLog.delete ( 0, sExecutionLog.length() ); // delete old execution log, if any
		}
	
	public void setErrorLog ( boolean bEnabled )
		{
		bErrorLog = bEnabled;
		sErrorLog.delete ( 0, sErrorLog.length() ); // delete old error log, if any
		}
	
	public void clear ()
		{
		// clears input and output
		sInput = "";
		sOutput.delete ( 0, sOutput.length() );
		sExecutionLog.delete ( 0, sExecutionLog.length() ); // delete old execution log, if any
		sErrorLog.delete ( 0, sErrorLog.length() ); // delete old error log, if any
		nErrors = 0;
		
		}

/*
 * Compiles the script in sScript into the 0-terminated token array one statement at a time. The
 * items of the statement being compiled are kept in the sItem arrays.
 */

    // Turns <% ... %> output sections into output statements, then splits the script
    // into statements and items and compiles each statement into tokens.
    private boolean compile()
    {
        bCompiling = true;
        bIgnoreWhiteSpace = false;
        int nPos1 = sScript.indexOf("<%", 0);
        while (nPos1 != - 1)
        {
            // A nonzero offset means this <% lies inside a string or comment and is left as text.
            int nOffset = inStringOrComment(nPos1, sScript);
            if (nOffset != 0)
            {
                nPos1 = sScript.indexOf("<%", nPos1 + 2);
                continue;
            }
            int nPos2 = sScript.indexOf("%>", nPos1 + 2); // search for closing delimiter
            if (nPos2 == - 1)
            {
                // An unclosed section runs to the end of the script.
                sScript += "%>";
                nPos2 = sScript.indexOf("%>", nPos1 + 2);
            }

            if (nPos1 < nPos2)
            {
                String sTemp = sScript.substring(nPos1 + 2, nPos2);
                int nIndex = sTemp.indexOf("<%");
                if (nIndex != - 1)
                {
                    reportError("Syntax error - An additional opening output sequence (<%) was found before a closing output sequence (%>)");
                    return false;
                }
                // Quotes that are already escaped are unescaped first, so the next loop escapes
                // each quote exactly once rather than doubling the backslash.
                for (nIndex = sTemp.indexOf("\\'"); nIndex != - 1; nIndex = sTemp.indexOf("\\'", nIndex))
                    sTemp = sTemp.substring(0, nIndex) + "'" + sTemp.substring(nIndex + 2);
                // Every quote left after the step above is escaped so the whole section fits
                // inside one quoted output literal. The search resumes two past the match to step
                // over the inserted backslash, so "it's" becomes "it\'s" once instead of looping.
                for (nIndex = sTemp.indexOf("'"); nIndex != - 1; nIndex = sTemp.indexOf("'", nIndex + 2))
                    sTemp = sTemp.substring(0, nIndex) + "\\'" + sTemp.substring(nIndex + 1);
                // The section is replaced in place by an output statement ending in CRLF, so the
                // text after %> starts a new statement.
                sScript = sScript.substring(0, nPos1) + "output '" + sTemp + "'\r\n" + sScript.substring(nPos2 + 2);
            } else
            {
                sScript = sScript.substring(0, nPos2) + sScript.substring(nPos2 + 2);
            }
            // The search resumes at the replaced position. The generated statement holds no <%,
            // since nested openers were rejected above.
            nPos1 = sScript.indexOf("<%", nPos1);
        }
        int nLen = sScript.length();
        String sMsg = "";
        vars.bAutoDeclare = true;
        bMathFloat = false;
        boolean bInLiteral = false;
        boolean bInCommentLine = false;
        boolean bInCommentLine2 = false;
        char cLiteral = 0;
        nBlockLevel = 0;
        nExpectedVerb = - 1;
        bSkipBlock = false;
        nSkipBlockCount = 0;
        bMatchIgnoreCase = true;
        bInRecord = false;
        sRecordTag = "RECORD";
        sFieldDelimiter = ",";
        sRecordDelimiter = "";
        String sQuoteDelimiter = "";
        nConditionVar = - 1;
        bInCondition = false;
        // Variables are cleared only when bThread is false, so a threaded run keeps the values it
        // already has.
        if (!bThread)
            vars.clear();
        for (int n = 0; n < MAX_ITEMS; n++)
        {
            sItem[n] = "";
            nItemType[n] = 0;
            nItemIndex[n] = 0;
        }
        nItems = 0;
        sItem[0] = "";
        nRefs = 0;

        boolean bBSlash = false;    // handle backslashes within strings
        boolean bHandled = false;
        boolean bInBracketIdentifier = false;

        // The token buffer gets four chars per script char and at least 100. A 10-char script gets
        // 100, and a 30-char script gets 120.
        int nMaxSize = sScript.length()*4;
        if ( nMaxSize < 100 ) nMaxSize = 100;
        token = new char[nMaxSize];
        nTokens = 0;
        newStatement();

        for (int nPos = 0; nPos < nLen; nPos++)
        {
            char c = sScript.charAt(nPos);
            bHandled = false;

            // Only blanks outside literals, comments and bracket identifiers are examined for
            // implicit line breaks.
            if ( bInLiteral || bInCommentLine || bInCommentLine2 || ( c != ' ' && c != '\t' ) ) ;
            else if ( bInBracketIdentifier ) ;
            else
            {
                char ch2 = 0;
                if ( nPos < nLen-1 ) ch2 = sScript.charAt(nPos+1);
                char ch3 = 0;
                if ( nPos < nLen-2 ) ch3 = sScript.charAt(nPos+2);
                char chp = 0;   // previous char
                if ( nPos > 0 ) chp = sScript.charAt(nPos-1);

                // Blanks next to a brace act as line breaks, so a brace on the same line as code
                // becomes a statement of its own.
                if  ( ch2 == '{' || ch2 == '}' ) c = '\n';

                if  ( chp == '{' || chp == '}' ) c = '\n';

                // A blank followed by a colon and another blank acts as a line break. The colon
                // and the second blank are both consumed, so "a : b" compiles as the statements a
                // and b.
                if ( ch2 == ':' && (ch3 == ' ' || ch3 == '\t') ) { c = '\n'; ++nPos; ++nPos; }
            }

            if (bInCommentLine2)
            {
                if ( c == '*' && nPos + 1 < nLen && sScript.charAt(nPos+1) == '/' )
                {
                    bInCommentLine2 = false;
                    ++nPos;
                }
                // a line ending right after an operator other than a parenthesis continues the statement
                else if ( c == '\r' && ( this.nItems <= 0 || nItemType[this.nItems] != 0
                                          || nItemType[this.nItems-1] != 4
                                          || this.sItem[this.nItems-1].equals("(")
                                          || this.sItem[this.nItems-1].equals(")") ) )
                {
                     // Inside a block comment only line breaks matter, and they end the statement
                     // as they do outside comments.
                     if (!this.sItem[this.nItems].equals("")) { this.nItems++; sItem[this.nItems] = ""; nItemType[this.nItems] = 0; }
                     if ( nItems > 0 )
                     {
                         replaceConstants();
                         resolveEscapeSequences();
                         saveStatement();
                         checkStatement();
                         restoreStatement();
                         writeStatementTokens();
                     }
                     newStatement();
                }
            }
            else if (!bInLiteral && ( c == '\r' || c == '\n' ) && !bInBracketIdentifier)
            {
                // a line ending right after an operator other than a parenthesis continues the statement
                if ( this.nItems <= 0 || nItemType[this.nItems] != 0 || nItemType[this.nItems-1] != 4
                      || this.sItem[this.nItems-1].equals("(") || this.sItem[this.nItems-1].equals(")") )
                {
                    bInCommentLine = false;
                    if (!this.sItem[this.nItems].equals("")) { this.nItems++; sItem[this.nItems] = ""; nItemType[this.nItems] = 0; }
                    if ( nItems > 0 )
                    {
                        replaceConstants();
                        resolveEscapeSequences();
                        saveStatement();
                        checkStatement();
                        restoreStatement();
                        writeStatementTokens();
                    }
                    newStatement();
                }
            }
            else
            {
                if (bInLiteral)
                {
                    // The backslash and the character after it are both kept in the item, so an
                    // escaped quote does not close the literal. Escapes are resolved later by
                    // resolveEscapeSequences.
                    if ( !bBSlash && c == '\\' )
                    {
                        bBSlash = true;
                        bHandled = true;
                        this.sItem[this.nItems] += c;
                    }
                    else if ( !bBSlash && ( c == '\'' || c == '"' ) )
                    {
                        bBSlash = false;
                        bHandled = false;
                    }
                    else
                    {
                        bBSlash = false;
                        bHandled = true;
                        this.sItem[this.nItems] += c;
                    }
                }
                else if (bInBracketIdentifier)
                {
                    if ( c != ']' )
                        this.sItem[this.nItems] += c;
                    else
                    {
                        bInBracketIdentifier = false;
                    }
                    bHandled = true;
                }
                if ( !bHandled && !bInCommentLine )
                    switch (c)
                    {
                        case 32: // ' '
                        case 9: // '\t'
                            if (!this.sItem[this.nItems].equals(""))
                            {
                                nItems++;
                                sItem[this.nItems] = ""; nItemType[this.nItems] = 0;
                            }
                            break;

                        case 47: // '/'
                            if (nPos + 1 < nLen && sScript.charAt(nPos + 1) == '/')
                                bInCommentLine = true;
                            else if (nPos + 1 < nLen && sScript.charAt(nPos + 1) == '*')
                            {
                                bInCommentLine2 = true;
                                ++nPos;
                            }
                            else if (nPos + 1 < nLen && sScript.charAt(nPos + 1) == '=')
                            {
                                if (!this.sItem[this.nItems].equals(""))
                                    this.nItems++;
                                this.sItem[this.nItems] = ""+c+'=';
                                nItemType[this.nItems] = 4;
                                ++nPos;
                                this.nItems++;
                                sItem[this.nItems] = ""; nItemType[this.nItems] = 0;
                            }
                            else
                            {
                                if (!this.sItem[this.nItems].equals(""))
                                    this.nItems++;
                                this.sItem[this.nItems] = ""+c;
                                nItemType[this.nItems] = 4;
                                this.nItems++;
                                sItem[this.nItems] = ""; nItemType[this.nItems] = 0;
                            }
                            break;

                        // A ';' starts a comment running to the end of the line, like //.
                        case 59: // ';'
                            bInCommentLine = true;
                            break;

                        case 39: // '\''
                        case 34: // '"'
                            if (bInLiteral)
                            {
                                if (c == cLiteral)
                                {
                                    bInLiteral = false;
                                    nItems++;
                                    sItem[this.nItems] = ""; nItemType[this.nItems] = 0;
                                } else
                                {
                                    this.sItem[this.nItems] += c;
                                }
                            } else
                            {
                                // Text directly before an opening quote becomes an item of its
                                // own.
                                if (!this.sItem[this.nItems].equals(""))
                                {
                                    nItems++;
                                    sItem[this.nItems] = "";
                                }
                                nItemType[this.nItems] = 2;
                                cLiteral = c;
                                bInLiteral = true;
                            }
                            break;

                        case 60: // '<'
                        case 61: // '='
                        case 62: // '>'
                        case 33: // '!'
                        case 38: // '&'
                        case 40: // '('
                        case 41: // ')'
                        case 42: // '*'
                        case 43: // '+'
                        case 44: // ','
                        case 45: // '-'
                        case 94: // '^'
                        case 124: // '|'
                        case 126: // '~'
                            if (!this.sItem[this.nItems].equals(""))
                                nItems++;
                            sItem[this.nItems] = ""+c;
                            if ( nPos+1 < nLen )
                            {
                                char c2 = sScript.charAt(nPos+1);
                                // Two-character operators such as "<=" or "+=" are kept as one
                                // item.
                                if ( ( c == '<' && c2 == '=' ) || ( c == '>' && c2 == '=' )
                                      || ( c == '=' && c2 == '=' ) || ( c == '<' && c2 == '>' )
                                      || ( c == '!' && c2 == '=' ) || ( c == '&' && c2 == '&' )
                                      || ( c == '^' && c2 == '&' ) || ( c == '^' && c2 == '|' )
                                      || ( c == '|' && c2 == '|' ) || ( c == '+' && c2 == '=' ) || ( c == '-' && c2 == '=' )
                                      || ( c == '*' && c2 == '=' ) || ( c == '/' && c2 == '=' )
                                      || ( c == '|' && c2 == '=' ) ) { this.sItem[this.nItems] += c2; ++nPos; }

                                else if ( c == '-' && this.nItems > 0 && this.nItemType[this.nItems-1] == 4 && this.sItem[this.nItems-1] != "("
                                           && this.sItem[this.nItems-1] != ")" && c2 >= '0' && c2 <= '9' )
                                {
                                    // negative numeric literal
                                    nItemType[this.nItems] = 2;
                                    // Only digits are absorbed, and the literal stops at the first
                                    // non-digit. The break skips the operator typing below, so "x
                                    // = -5" yields x, = and -5.
                                    while ( c2 >= '0' && c2 <= '9' ) { this.sItem[this.nItems] += c2; ++nPos; c2 = nPos+1 < nLen ? sScript.charAt(nPos+1) : '\0'; }
                                    nItems++;
                                    sItem[this.nItems] = "";
                                    nItemType[this.nItems] = 0;
                                    break;
                                }
                            }
                            nItemType[this.nItems] = 4;

                            nItems++;
                            sItem[this.nItems] = "";
                            nItemType[this.nItems] = 0;
                            break;

                        case 91: // '['
                            if (!bInLiteral)
                            {
                                // A '[' at the start of an item opens a bracket identifier that
                                // collects every character up to ']', blanks and line breaks
                                // included. A '[' later in an item is an ordinary character.
                                if ( this.sItem[this.nItems].equals("") )
                                {
                                    nItemType[this.nItems] = 1;
                                    bInBracketIdentifier = true;
                                    break;
                                }
                                this.sItem[this.nItems] += c;
                            }
                            break;

                        case 48: // '0'
                        case 49: // '1'
                        case 50: // '2'
                        case 51: // '3'
                        case 52: // '4'
                        case 53: // '5'
                        case 54: // '6'
                        case 55: // '7'
                        case 56: // '8'
                        case 57: // '9'
                            // Only a leading digit makes a number, so "a1" stays a name and "1a"
                            // keeps type 2.
                            if (this.sItem[this.nItems].equals(""))
                                nItemType[this.nItems] = 2;
                            this.sItem[this.nItems] += c;
                            break;

                        default:
                            // A fresh item is typed as a name only if it has no type yet.
                            if (this.sItem[this.nItems].equals("")
                                && nItemType[nItems] == 0 )
                                nItemType[this.nItems] = 1;
                            this.sItem[this.nItems] += c;
                            break;
                    }
            }
        }

        // Flushes a last statement that has no trailing line break.
        if (this.nItems != 0 || !this.sItem[0].equals(""))
        {
            if (!this.sItem[this.nItems].equals(""))
                this.nItems++;
            replaceConstants();
            resolveEscapeSequences();
            saveStatement();
            checkStatement();
            restoreStatement();
            writeStatementTokens();
        }
        // An implicit end statement is compiled after the script, and a 0 token then terminates
        // the stream.
        this.nItems = 1;
        this.sItem[0] = "end";
        nItemType[0] = 1;
        saveStatement();
        checkStatement();
        restoreStatement();
        writeStatementTokens();
        token[nTokens++] = 0;
        if (bInLiteral)
            reportError("Error - unterminated literal");
        if (nBlockLevel > 0)
            reportError("Uneven statement blocks - check for a missing }");
        // Label references are checked only after every statement is compiled, so a label may be
        // defined after its first use.
        for (int r = 0; r < nRefs; r++)
            if (!bRef[r])
                reportError("Error - label referenced but not defined - " + sRef[r]);
        bCompiling = false;
        if ( nCompilationErrors != 0 ) return false;
        else return true;
    }

    /**
     * Only the count and the first item are reset here. Later slots are cleared as each new item
     * opens.
     */
    private void newStatement()
    {
        this.nItems = 0;
        sItem[0] = "";
    }

    /**
     * Copies the first nItems items so that restoreStatement can undo any changes checkStatement
     * makes before the tokens are written.
     */
    private void saveStatement()
    {
        this.nSaveItems = this.nItems;
        this.nSaveParams = this.nParams;

        for ( int i = 0; i < this.nItems; i++ )
        {
            this.sSaveItem[i] = this.sItem[i];
            this.nSaveItemType[i] = this.nItemType[i];
            this.nSaveItemIndex[i] = this.nItemIndex[i];
        }
    }

    private void restoreStatement()
    {
        this.nItems = this.nSaveItems;
        this.nParams = this.nSaveParams;

        for ( int i = 0; i < this.nItems; i++ )
        {
            this.sItem[i] = this.sSaveItem[i];
            this.nItemType[i] = this.nSaveItemType[i];
            this.nItemIndex[i] = this.nSaveItemIndex[i];
        }
    }


    /**
     * Replaces each {name} with that variable's value and rescans from the start after each
     * replacement, so "a{x}b" with x = 5 gives "a5b". It stops when no } follows the first {.
     */
    String resolveVarsInArgument(String sArgument)
    {
        int nIndex1 = sArgument.indexOf("{");
        int nIndex2 = sArgument.indexOf("}");
        while (nIndex1 != -1 && nIndex2 > nIndex1)
        {
            String sName = sArgument.substring(nIndex1 + 1, nIndex2);
            String sValue = this.vars.getVar(sName);
            sArgument = sArgument.substring(0, nIndex1) + sValue + sArgument.substring(nIndex2 + 1);
            nIndex1 = sArgument.indexOf("{");
            nIndex2 = sArgument.indexOf("}");
        }
        return sArgument;
    }

    /**
     * Only items of type 2 are unescaped, and that type covers both quoted literals and numbers.
     */
    void resolveEscapeSequences()
    {
        for (int i = 0; i < this.nItems; i++)
            if (nItemType[i] == 2)
                this.sItem[i] = resolveEscapeSequence(this.sItem[i]);
    }

    /**
     * Turns \" \' \\ \b \n \r \t and \digits into characters. \b gives a space, and any other
     * escaped character stands for itself without the backslash.
     */
    String resolveEscapeSequence(String sString)
    {
        String sResult = "";
        int nLen = sString.length();
        for (int nPos = 0; nPos < nLen; nPos++)
        {
            char c = sString.charAt(nPos);
            if (c == '\\')
            {
                c = sString.charAt(nPos + 1);
                if (Character.isDigit(c))
                {
                    nPos++;
                    StringBuffer sDigits = new StringBuffer();
                    boolean bIsDigit = true;
                    while (nPos < nLen && bIsDigit)
                    {
                        c = sString.charAt(nPos);
                        if (Character.isDigit(c))
                        {
                            sDigits.append(c);
                            nPos++;
                        }
                        else
                        {
                            bIsDigit = false;
                            // Steps back one so the outer loop's increment lands on the first
                            // non-digit.
                            if (nPos < nLen)
                                nPos--;
                        }
                    }

                    int nValue = (new Integer(sDigits.toString())).intValue();
                    if (nValue <= 0 || nValue >= 256)
                    {
                        StringBuffer sBuffer = new StringBuffer();
                        sBuffer.append("Invalid escape sequence \\");
                        sBuffer.append(sDigits.toString());
                        sBuffer.append(" in string \"");
                        sBuffer.append(sString);
                        sBuffer.append("\"");
                        reportError(sBuffer.toString());
                    } else
                    {
                        c = (char) nValue;
                        sDigits = sDigits.delete(0, sDigits.length());
                    }
                } else
                {
                    char c2 = sString.charAt(nPos + 1);
                    nPos++;
                    switch (c2)
                    {
                        case 34: // '"'
                        case 39: // '\''
                        case 92: // '\\'
                            c = c2;
                            break;

                        case 98: // 'b'
                            c = ' ';
                            break;

                        case 110: // 'n'
                            c = 10;
                            break;

                        case 114: // 'r'
                            c = 13;
                            break;

                        case 116: // 't'
                            c = 9;
                            break;
                    }
                }
            }
            sResult += c;
        }

        return sResult;
    }

/*
 * Checks one tokenized statement at a time, held in parallel item arrays. Type codes used here are
 * 0 unclassified, 1 word or variable, 2 literal, 3 verb, 4 operator and 5 #ID.
 */
    
   /**
    * Classifies, rewrites, saves and validates the current statement. It returns false on a syntax
    * error, mostly after reporting it. Checking can change flags, set a "{" requirement for the
    * next statement and load extension classes.
    */
   private boolean checkStatement ( ) {
        int             i;
        int             nLen;
        String          sTempItem;
        String          sLabel;
        String          sKeyword;
        String          sValue;
        String          sOpr;
        String          sMsg;
        boolean         bIsExtensionVerb;
        int             nTempItemType;

        // An empty statement is accepted with no further work.
        if ( nItems == 0 ) {
            return ( true );
        }

        // Reclassify the tokens
        for ( i = 0; i < nItems; i++ ) {
            // From here on, unclassified tokens (type 0) are treated as type 1 words.
            if ( nItemType [ i ] == 0 ) {
                nItemType [ i ] = 1;
            }
            // Only type 1 items are tested for '#', so a literal starting with '#' stays a
            // literal. The test reads charAt(0), so each type 1 item must have at least one
            // character.
            if ( nItemType [ i ] == 1 ) {
                if ( sItem [ i ].charAt ( 0 ) == '#' ) {
                    // Words starting with '#' become type 5, the ID type that later checks ask for
                    // as "#<ID>" or a session id.
                    nItemType [ i ] = 5;
                }
            }
        }
        for ( i = 0; i < nItems; i++ ) {
            // Only type 1 words can become operators. They are lowered first, so "AND" and "and"
            // both become "&&".
            if ( nItemType [ i ] == 1 ) {
                sValue = sItem [ i ];
                sValue = sValue.toLowerCase ( );
                sOpr = "";
                if ( sValue.equals ( "or" ) ) {
                    sOpr = "||";
                }
                if ( sValue.equals ( "and" ) ) {
                    sOpr = "&&";
                }
                if ( sValue.equals ( "fuzzyand" ) ) {
                    sOpr = "^&";
                }
                if ( sValue.equals ( "fuzzyor" ) ) {
                    sOpr = "^|";
                }
                if ( sValue.equals ( "pad" ) ) {
                    sOpr = "PAD";
                }
                if ( sValue.equals ( "like" ) ) {
                    sOpr = "~";
                }
                // A matched word is replaced by its symbol and marked as an operator (type 4).
                // Every other word keeps its original text and case.
                if ( ! sOpr.equals ( "" ) ) {
                    nItemType [ i ] = 4;
                    sItem [ i ] = sOpr;
                }
            }
        }
        
        // Process any label statements.
        // If we find <string>: - we have a label
        sLabel = sItem [ 0 ];
        // A first token is a label when it is not a literal (type 2), is at least two characters
        // long and ends in ':'. For example, "start:" defines the label start at the current
        // nTokens position.
        nLen = sLabel.length ( );
        if ( nItemType [ 0 ] != 2 ) {
            if ( nLen > 1 ) {
                if ( sLabel.charAt ( nLen - 1 ) == ':' ) {
                    sLabel = sLabel.substring ( 0, nLen - 1 );
                    // The label is registered as a definition (true) at nTokens. goto, err, then
                    // and else register uses with position 0 and false.
                    addReference ( sLabel, nTokens, true );
                    // Every item shifts left by one, so the rest of the line is checked as an
                    // ordinary statement: "start: show x" continues as "show x".
                    for ( i = 0; i < nItems - 1; i++ ) {
                        sItem [ i ] = sItem [ i + 1 ];
                        nItemType [ i ] = nItemType [ i + 1 ];
                        nItemIndex[ i ] = nItemIndex [ i + 1 ];
                    }
                    nItems--;
                    // saveStatement runs with the label already removed from the items.
                    saveStatement ( );
                }
            }
        }
        // A line holding only a label has nothing left to check.
        if ( nItems == 0 ) {
            return ( true );
        }

        // check for statements of the form:
        // <variable> <operator> <expression>
        // rewrite as <operator> <variable> <expression>
        if ( nItems >= 3 ) {
            // For example, "x += 5" arrives as x, +=, 5 and leaves this block as +=, x, 5. The
            // operator is then looked up as the verb (388) and x becomes parameter 1.
            if ( sItem [ 1 ].equals ( "=" )
              || sItem [ 1 ].equals ( "+=" )
              || sItem [ 1 ].equals ( "-=" )
              || sItem [ 1 ].equals ( "*=" )
              || sItem [ 1 ].equals ( "/=" )
              || sItem [ 1 ].equals ( "|=" )
            ) {
                // The swap happens only when item 1 is an operator token (type 4). A literal "="
                // in second place stays where it is.
                if ( nItemType [ 1 ] == 4 ) {
                    sTempItem = sItem [ 0 ];
                    sItem [ 0 ] = sItem [ 1 ];
                    sItem [ 1 ] = sTempItem;
                    nTempItemType = nItemType [ 0 ];
                    nItemType [ 0 ] = nItemType [ 1 ];
                    nItemType [ 1 ] = nTempItemType;
                    // After the swap both types are overwritten. The operator becomes a verb (3),
                    // and the former first item is forced to type 1 so the assignment checks
                    // accept it as a variable.
                    nItemType [ 0 ] = 3;
                    nItemType [ 1 ] = 1;
                }
            }
        }

        // check for a variable, extension or keyword at word 0
        sKeyword = sItem [ 0 ];
        // Keywords are compared in lower case, so built-in verbs are case-insensitive.
        sKeyword = sKeyword.toLowerCase ( );
        nVerb = 0;

                   // The codes are fixed numbers and do not follow keyword order. Several aliases
                   // share one code: openterm and openterminal are both 162, and prob and
                   // probability are both 403.
                   if ( sKeyword.equals ( "{" )                      ) { nVerb = 1;         }
              else if ( sKeyword.equals ( "}" )                      ) { nVerb = 2;         }
              else if ( sKeyword.equals ( "=" )                      ) { nVerb = 3;         }
              else if ( sKeyword.equals ( "+=" )                      ) { nVerb = 388;         }
              else if ( sKeyword.equals ( "-=" )                      ) { nVerb = 389;         }
              else if ( sKeyword.equals ( "*=" )                      ) { nVerb = 390;         }
              else if ( sKeyword.equals ( "/=" )                      ) { nVerb = 391;         }
              else if ( sKeyword.equals ( "|=" )                      ) { nVerb = 392;         }
              else if ( sKeyword.equals ( "output" )                  ) { nVerb = 11;        }
              else if ( sKeyword.equals ( "outputrecord" )            ) { nVerb = 12;        }
              else if ( sKeyword.equals ( "input" )                   ) { nVerb = 192;       }
              else if ( sKeyword.equals ( "inputrecord" )             ) { nVerb = 193;       }
              else if ( sKeyword.equals ( "notify" )                  ) { nVerb = 191;       }
              else if ( sKeyword.equals ( "getinput" )                ) { nVerb = 325;       }
              else if ( sKeyword.equals ( "setinput" )                ) { nVerb = 323;       }
              else if ( sKeyword.equals ( "getoutput" )               ) { nVerb = 326;       }
              else if ( sKeyword.equals ( "setoutput" )               ) { nVerb = 324;       }
              else if ( sKeyword.equals ( "outputformat" )            ) { nVerb = 327;       }
              else if ( sKeyword.equals ( "limitoutput" )             ) { nVerb = 348;       }
              else if ( sKeyword.equals ( "show" )                    ) { nVerb = 13;        }
              else if ( sKeyword.equals ( "dump" )                    ) { nVerb = 14;        }
              else if ( sKeyword.equals ( "dumpvars" )                ) { nVerb = 15;        }
              else if ( sKeyword.equals ( "dumpids" )                 ) { nVerb = 16;        }
              else if ( sKeyword.equals ( "breakpoint" )              ) { nVerb = 17;        }
              else if ( sKeyword.equals ( "push" )                    ) { nVerb = 18;        }
              else if ( sKeyword.equals ( "pop" )                     ) { nVerb = 19;        }
              else if ( sKeyword.equals ( "dupe" )                    ) { nVerb = 20;        }
              else if ( sKeyword.equals ( "clear" )                   ) { nVerb = 21;        }
              else if ( sKeyword.equals ( "binary" )                  ) { nVerb = 22;        }
              else if ( sKeyword.equals ( "text" )                    ) { nVerb = 23;        }
              else if ( sKeyword.equals ( "checksum" )                ) { nVerb = 24;        }
              else if ( sKeyword.equals ( "datasize" )                ) { nVerb = 25;        }
              else if ( sKeyword.equals ( "exchange" )                ) { nVerb = 26;        }
              else if ( sKeyword.equals ( "empty" )                   ) { nVerb = 27;        }
              else if ( sKeyword.equals ( "merge" )                   ) { nVerb = 28;        }
              else if ( sKeyword.equals ( "nextline" )                ) { nVerb = 29;        }
              else if ( sKeyword.equals ( "val" )                     ) { nVerb = 30;        }
              else if ( sKeyword.equals ( "dumpstacklog" )            ) { nVerb = 344;       }
              else if ( sKeyword.equals ( "store" )                   ) { nVerb = 345;       }

              else if ( sKeyword.equals ( "get" )                     ) { nVerb = 31;        }
              else if ( sKeyword.equals ( "getfile" )                 ) { nVerb = 200;       }
              else if ( sKeyword.equals ( "head" )                    ) { nVerb = 32;        }
              else if ( sKeyword.equals ( "post" )                    ) { nVerb = 33;        }
              else if ( sKeyword.equals ( "submit" )                  ) { nVerb = 34;        }
              else if ( sKeyword.equals ( "checkpage" )               ) { nVerb = 35;        }
              else if ( sKeyword.equals ( "checkpagewait" )           ) { nVerb = 36;        }
              else if ( sKeyword.equals ( "closesession" )            ) { nVerb = 37;        }
              else if ( sKeyword.equals ( "identity" )                ) { nVerb = 38;        }
              else if ( sKeyword.equals ( "ipaddress" )               ) { nVerb = 39;        }
              else if ( sKeyword.equals ( "online" )                  ) { nVerb = 40;        }
              else if ( sKeyword.equals ( "opensession" )             ) { nVerb = 41;        }
              else if ( sKeyword.equals ( "parseurl" )                ) { nVerb = 42;        }
              else if ( sKeyword.equals ( "putfile" )                 ) { nVerb = 43;        }
              else if ( sKeyword.equals ( "setcookie" )               ) { nVerb = 44;        }
              else if ( sKeyword.equals ( "addheader" )               ) { nVerb = 201;       }
              else if ( sKeyword.equals ( "absurl" )                  ) { nVerb = 202;       }
              else if ( sKeyword.equals ( "crawl" )                   ) { nVerb = 203;       }
              else if ( sKeyword.equals ( "download" )                ) { nVerb = 364;       }
              else if ( sKeyword.equals ( "fetch" )                   ) { nVerb = 204;       }
              else if ( sKeyword.equals ( "getobject" )               ) { nVerb = 349;       }
              else if ( sKeyword.equals ( "webidentity" )             ) { nVerb = 431;       }

              else if ( sKeyword.equals ( "opendb" )                  ) { nVerb = 45;        }
              else if ( sKeyword.equals ( "closedb" )                 ) { nVerb = 46;        }
              else if ( sKeyword.equals ( "select" )                  ) { nVerb = 47;        }
              else if ( sKeyword.equals ( "nextrecord" )              ) { nVerb = 49;        }
              else if ( sKeyword.equals ( "execute" )                 ) { nVerb = 48;        }
              else if ( sKeyword.equals ( "table" )                   ) { nVerb = 50;        }
              else if ( sKeyword.equals ( "firstrecord" )             ) { nVerb = 51;        }
              else if ( sKeyword.equals ( "addrecord" )               ) { nVerb = 52;        }
              else if ( sKeyword.equals ( "dbprotocol" )              ) { nVerb = 53;        }
              else if ( sKeyword.equals ( "dbfields" )                ) { nVerb = 237;       }
              else if ( sKeyword.equals ( "dbtables" )                ) { nVerb = 238;       }
              else if ( sKeyword.equals ( "dbnames" )                 ) { nVerb = 239;       }
              else if ( sKeyword.equals ( "dumpdatabases" )           ) { nVerb = 343;       }

              else if ( sKeyword.equals ( "open" )                    ) { nVerb = 54;        }
              else if ( sKeyword.equals ( "close" )                   ) { nVerb = 55;        }
              else if ( sKeyword.equals ( "read" )                    ) { nVerb = 56;        }
              else if ( sKeyword.equals ( "write" )                   ) { nVerb = 57;        }
              else if ( sKeyword.equals ( "create" )                  ) { nVerb = 58;        }
              else if ( sKeyword.equals ( "append" )                  ) { nVerb = 59;        }
              else if ( sKeyword.equals ( "load" )                    ) { nVerb = 60;        }
              else if ( sKeyword.equals ( "save" )                    ) { nVerb = 61;        }
              else if ( sKeyword.equals ( "record" )                  ) { nVerb = 62;        }
              else if ( sKeyword.equals ( "lookup" )                  ) { nVerb = 63;        }
              else if ( sKeyword.equals ( "delete" )                  ) { nVerb = 64;        }
              else if ( sKeyword.equals ( "rename" )                  ) { nVerb = 65;        }
              else if ( sKeyword.equals ( "copy" )                    ) { nVerb = 66;        }
              else if ( sKeyword.equals ( "uniquefilename" )          ) { nVerb = 300;       }
              else if ( sKeyword.equals ( "makedir" )                 ) { nVerb = 301;       }
              else if ( sKeyword.equals ( "removedir" )               ) { nVerb = 302;       }
              else if ( sKeyword.equals ( "dumpfiles" )               ) { nVerb = 342;       }

              else if ( sKeyword.equals ( "fielddelimiter" )          ) { nVerb = 67;        }
              else if ( sKeyword.equals ( "recorddelimiter" )         ) { nVerb = 68;        }
              else if ( sKeyword.equals ( "quotedelimiter" )          ) { nVerb = 69;        }

              else if ( sKeyword.equals ( "opensocket" )              ) { nVerb = 70;        }
              else if ( sKeyword.equals ( "closesocket" )             ) { nVerb = 71;        }
              else if ( sKeyword.equals ( "listen" )                  ) { nVerb = 72;        }
              else if ( sKeyword.equals ( "connect" )                 ) { nVerb = 73;        }
              else if ( sKeyword.equals ( "send" )                    ) { nVerb = 74;        }
              else if ( sKeyword.equals ( "receive" )                 ) { nVerb = 75;        }

              else if ( sKeyword.equals ( "match" )                   ) { nVerb = 76;        }
              else if ( sKeyword.equals ( "matchall" )                ) { nVerb = 78;        }
              else if ( sKeyword.equals ( "partialmatch" )            ) { nVerb = 77;        }
              else if ( sKeyword.equals ( "matchbinary" )             ) { nVerb = 79;        }
              else if ( sKeyword.equals ( "matchrecord" )             ) { nVerb = 223;       }
              else if ( sKeyword.equals ( "matchquery" )              ) { nVerb = 376;       }
              else if ( sKeyword.equals ( "matchcharacters" )         ) { nVerb = 393;       }
              else if ( sKeyword.equals ( "tagequivalence" )          ) { nVerb = 394;       }
              else if ( sKeyword.equals ( "matchregexp" )             ) { nVerb = 401;       }

              else if ( sKeyword.equals ( "goto" )                    ) { nVerb = 80;        }
              else if ( sKeyword.equals ( "then" )                    ) { nVerb = 81;        }
              else if ( sKeyword.equals ( "else" )                    ) { nVerb = 82;        }
              else if ( sKeyword.equals ( "err" )                     ) { nVerb = 83;        }
              else if ( sKeyword.equals ( "if" )                      ) { nVerb = 84;        }
              else if ( sKeyword.equals ( "while" )                   ) { nVerb = 85;        }
              else if ( sKeyword.equals ( "for" )                     ) { nVerb = 86;        }
              else if ( sKeyword.equals ( "every" )                   ) { nVerb = 87;        }
              else if ( sKeyword.equals ( "break" )                   ) { nVerb = 88;        }
              else if ( sKeyword.equals ( "timeout" )                 ) { nVerb = 176;       }
              else if ( sKeyword.equals ( "at" )                      ) { nVerb = 177;       }
              else if ( sKeyword.equals ( "end" )                     ) { nVerb = 10;        }
              else if ( sKeyword.equals ( "call" )                    ) { nVerb = 254;       }
              else if ( sKeyword.equals ( "return" )                  ) { nVerb = 255;       }
              else if ( sKeyword.equals ( "loop" )                    ) { nVerb = 256;       }

              else if ( sKeyword.equals ( "case" )                    ) { nVerb = 89;        }
              else if ( sKeyword.equals ( "math" )                    ) { nVerb = 90;        }
              else if ( sKeyword.equals ( "autodeclare" )             ) { nVerb = 91;        }
              else if ( sKeyword.equals ( "declare" )                 ) { nVerb = 92;        }
              else if ( sKeyword.equals ( "var" )                     ) { nVerb = 93;        }
              else if ( sKeyword.equals ( "default" )                 ) { nVerb = 94;        }
              else if ( sKeyword.equals ( "contains" )                ) { nVerb = 95;        }
              else if ( sKeyword.equals ( "count" )                   ) { nVerb = 96;        }
              else if ( sKeyword.equals ( "find" )                    ) { nVerb = 97;        }
              else if ( sKeyword.equals ( "isalpha" )                 ) { nVerb = 98;        }
              else if ( sKeyword.equals ( "isalphanumeric" )          ) { nVerb = 99;        }
              else if ( sKeyword.equals ( "isnumeric" )               ) { nVerb = 100;       }
              else if ( sKeyword.equals ( "similarity" )              ) { nVerb = 101;       }
              else if ( sKeyword.equals ( "clip" )                    ) { nVerb = 102;       }
              else if ( sKeyword.equals ( "format" )                  ) { nVerb = 103;       }
              else if ( sKeyword.equals ( "left" )                    ) { nVerb = 104;       }
              else if ( sKeyword.equals ( "length" )                  ) { nVerb = 105;       }
              else if ( sKeyword.equals ( "lower" )                   ) { nVerb = 106;       }
              else if ( sKeyword.equals ( "mid" )                     ) { nVerb = 107;       }
              else if ( sKeyword.equals ( "normalize" )               ) { nVerb = 108;       }
              else if ( sKeyword.equals ( "padvalue" )                ) { nVerb = 109;       }
              else if ( sKeyword.equals ( "remove" )                  ) { nVerb = 110;       }
              else if ( sKeyword.equals ( "replace" )                 ) { nVerb = 111;       }
              else if ( sKeyword.equals ( "right" )                   ) { nVerb = 112;       }
              else if ( sKeyword.equals ( "trim" )                    ) { nVerb = 113;       }
              else if ( sKeyword.equals ( "upper" )                   ) { nVerb = 114;       }
              else if ( sKeyword.equals ( "stringcompare" )           ) { nVerb = 379;       }
              else if ( sKeyword.equals ( "substring" )               ) { nVerb = 320;       }
              else if ( sKeyword.equals ( "reverse" )                 ) { nVerb = 322;       }
              else if ( sKeyword.equals ( "insert" )                  ) { nVerb = 321;       }

              else if ( sKeyword.equals ( "getdir" )                  ) { nVerb = 115;       }
              else if ( sKeyword.equals ( "setdir" )                  ) { nVerb = 116;       }
              else if ( sKeyword.equals ( "dir" )                     ) { nVerb = 117;       }

              else if ( sKeyword.equals ( "thread" )                  ) { nVerb = 118;       }
              else if ( sKeyword.equals ( "share" )                   ) { nVerb = 119;       }
              else if ( sKeyword.equals ( "waitthread" )              ) { nVerb = 120;       }
              else if ( sKeyword.equals ( "waitallthreads" )          ) { nVerb = 121;       }
              else if ( sKeyword.equals ( "isthread" )                ) { nVerb = 122;       }
              else if ( sKeyword.equals ( "isthreadrunning" )         ) { nVerb = 123;       }
              else if ( sKeyword.equals ( "threadstatus" )            ) { nVerb = 275;       }
              else if ( sKeyword.equals ( "threaderrors" )            ) { nVerb = 274;       }
              else if ( sKeyword.equals ( "runid" )                   ) { nVerb = 273;       }
              else if ( sKeyword.equals ( "run" )                     ) { nVerb = 272;       }

              else if ( sKeyword.equals ( "closemail" )               ) { nVerb = 124;       }
              else if ( sKeyword.equals ( "firstmessage" )            ) { nVerb = 125;       }
              else if ( sKeyword.equals ( "deletemessage" )           ) { nVerb = 500;       }
              else if ( sKeyword.equals ( "firstunreadmessage" )      ) { nVerb = 126;       }
              else if ( sKeyword.equals ( "mailidentity" )            ) { nVerb = 127;       }
              else if ( sKeyword.equals ( "mailprotocol" )            ) { nVerb = 128;       }
              else if ( sKeyword.equals ( "markmail" )                ) { nVerb = 501;       }
              else if ( sKeyword.equals ( "messageattachment" )       ) { nVerb = 129;       }
              else if ( sKeyword.equals ( "nextmessage" )             ) { nVerb = 130;       }
              else if ( sKeyword.equals ( "openmail" )                ) { nVerb = 131;       }
              else if ( sKeyword.equals ( "sendmessage" )             ) { nVerb = 132;       }
              else if ( sKeyword.equals ( "firstattachment" )         ) { nVerb = 220;       }
              else if ( sKeyword.equals ( "nextattachment" )          ) { nVerb = 221;       }
              else if ( sKeyword.equals ( "saveattachments" )         ) { nVerb = 222;       }

              else if ( sKeyword.equals ( "createimage" )             ) { nVerb = 133;       }
              else if ( sKeyword.equals ( "openimage" )               ) { nVerb = 134;       }
              else if ( sKeyword.equals ( "backcolor" )               ) { nVerb = 135;       }
              else if ( sKeyword.equals ( "drawcircle" )              ) { nVerb = 136;       }
              else if ( sKeyword.equals ( "drawcolor" )               ) { nVerb = 137;       }
              else if ( sKeyword.equals ( "drawfont" )                ) { nVerb = 138;       }
              else if ( sKeyword.equals ( "drawline" )                ) { nVerb = 139;       }
              else if ( sKeyword.equals ( "drawpoint" )               ) { nVerb = 140;       }
              else if ( sKeyword.equals ( "drawrectangle" )           ) { nVerb = 141;       }
              else if ( sKeyword.equals ( "drawstyle" )               ) { nVerb = 142;       }
              else if ( sKeyword.equals ( "drawtext" )                ) { nVerb = 143;       }
              else if ( sKeyword.equals ( "drawtextcenter" )          ) { nVerb = 144;       }
              else if ( sKeyword.equals ( "drawtextright" )           ) { nVerb = 145;       }
              else if ( sKeyword.equals ( "drawwidth" )               ) { nVerb = 146;       }
              else if ( sKeyword.equals ( "imagecopy" )               ) { nVerb = 147;       }
              else if ( sKeyword.equals ( "saveimage" )               ) { nVerb = 148;       }
              else if ( sKeyword.equals ( "closeimage" )              ) { nVerb = 149;       }
              else if ( sKeyword.equals ( "drawpie" )                 ) { nVerb = 377;       }
              else if ( sKeyword.equals ( "drawpieslice" )            ) { nVerb = 378;       }

              else if ( sKeyword.equals ( "closenews" )               ) { nVerb = 150;       }
              else if ( sKeyword.equals ( "firstarticle" )            ) { nVerb = 151;       }
              else if ( sKeyword.equals ( "listnewsgroups" )          ) { nVerb = 152;       }
              else if ( sKeyword.equals ( "nextarticle" )             ) { nVerb = 153;       }
              else if ( sKeyword.equals ( "opennews" )                ) { nVerb = 154;       }

              else if ( sKeyword.equals ( "ftpget" )                  ) { nVerb = 155;       }
              else if ( sKeyword.equals ( "ftpidentity" )             ) { nVerb = 156;       }
              else if ( sKeyword.equals ( "ftpput" )                  ) { nVerb = 157;       }
              else if ( sKeyword.equals ( "ftpcd" )                   ) { nVerb = 277;       }
              else if ( sKeyword.equals ( "ftpclose" )                ) { nVerb = 278;       }
              else if ( sKeyword.equals ( "ftpdelete" )               ) { nVerb = 279;       }
              else if ( sKeyword.equals ( "ftpdir" )                  ) { nVerb = 280;       }
              else if ( sKeyword.equals ( "ftpexec" )                 ) { nVerb = 281;       }
              else if ( sKeyword.equals ( "ftplcd" )                  ) { nVerb = 282;       }
              else if ( sKeyword.equals ( "ftpmd" )                   ) { nVerb = 283;       }
              else if ( sKeyword.equals ( "ftpopen" )                 ) { nVerb = 284;       }
              else if ( sKeyword.equals ( "ftppwd" )                  ) { nVerb = 285;       }
              else if ( sKeyword.equals ( "ftprename" )               ) { nVerb = 286;       }
              else if ( sKeyword.equals ( "ftprmd" )                  ) { nVerb = 287;       }
              else if ( sKeyword.equals ( "ftptype" )                 ) { nVerb = 298;       }
              else if ( sKeyword.equals ( "ftpls" )                   ) { nVerb = 299;       }

              else if ( sKeyword.equals ( "sleep" )                   ) { nVerb = 158;       }
              else if ( sKeyword.equals ( "date" )                    ) { nVerb = 159;       }
              else if ( sKeyword.equals ( "time" )                    ) { nVerb = 160;       }
              else if ( sKeyword.equals ( "elapsedtime" )             ) { nVerb = 161;       }

              else if ( sKeyword.equals ( "openterm" )                ) { nVerb = 162;       }
              else if ( sKeyword.equals ( "openterminal" )            ) { nVerb = 162;       }
              else if ( sKeyword.equals ( "sendterminal" )            ) { nVerb = 168;       }
              else if ( sKeyword.equals ( "sendterm" )                ) { nVerb = 168;       }
              else if ( sKeyword.equals ( "getterminal" )             ) { nVerb = 163;       }
              else if ( sKeyword.equals ( "getterm" )                 ) { nVerb = 163;       }
              else if ( sKeyword.equals ( "clearterminal" )           ) { nVerb = 164;       }
              else if ( sKeyword.equals ( "clearterm" )               ) { nVerb = 164;       }
              else if ( sKeyword.equals ( "waitterminal" )            ) { nVerb = 165;       }
              else if ( sKeyword.equals ( "waitterm" )                ) { nVerb = 165;       }
              else if ( sKeyword.equals ( "waittermquiet" )           ) { nVerb = 166;       }
              else if ( sKeyword.equals ( "waitterminalquiet" )       ) { nVerb = 166;       }
              else if ( sKeyword.equals ( "closeterminal" )           ) { nVerb = 167;       }
              else if ( sKeyword.equals ( "closeterm" )               ) { nVerb = 167;       }

              else if ( sKeyword.equals ( "play" )                    ) { nVerb = 169;       }

              else if ( sKeyword.equals ( "clipform" )                ) { nVerb = 170;       }
              else if ( sKeyword.equals ( "formcount" )               ) { nVerb = 171;       }
              else if ( sKeyword.equals ( "formcheck" )               ) { nVerb = 172;       }
              else if ( sKeyword.equals ( "cliptable" )               ) { nVerb = 173;       }
              else if ( sKeyword.equals ( "tablerow" )                ) { nVerb = 174;       }
              else if ( sKeyword.equals ( "formatpage" )              ) { nVerb = 175;       }

              else if ( sKeyword.equals ( "sort" )                    ) { nVerb = 178;       }
              else if ( sKeyword.equals ( "sortfile" )                ) { nVerb = 179;       }
              else if ( sKeyword.equals ( "sortmethod" )              ) { nVerb = 180;       }
              else if ( sKeyword.equals ( "removetags" )              ) { nVerb = 181;       }

              else if ( sKeyword.equals ( "quote" )                   ) { nVerb = 182;       }
              else if ( sKeyword.equals ( "unquote" )                 ) { nVerb = 183;       }
              else if ( sKeyword.equals ( "urlencode" )               ) { nVerb = 185;       }
              else if ( sKeyword.equals ( "urldecode" )               ) { nVerb = 184;       }

              else if ( sKeyword.equals ( "datetojulian" )            ) { nVerb = 186;       }
              else if ( sKeyword.equals ( "juliantodate" )            ) { nVerb = 187;       }
              else if ( sKeyword.equals ( "parsedate" )               ) { nVerb = 188;       }
              else if ( sKeyword.equals ( "parsedatetime" )           ) { nVerb = 189;       }
              else if ( sKeyword.equals ( "parsetime" )               ) { nVerb = 190;       }
              else if ( sKeyword.equals ( "convertdate" )             ) { nVerb = 219;       }
              else if ( sKeyword.equals ( "settime" )                 ) { nVerb = 366;       }

              else if ( sKeyword.equals ( "ask" )                     ) { nVerb = 205;       }
              else if ( sKeyword.equals ( "prompt" )                  ) { nVerb = 206;       }

              else if ( sKeyword.equals ( "openxml" )                 ) { nVerb = 194;       }
              else if ( sKeyword.equals ( "closexml" )                ) { nVerb = 195;       }
              else if ( sKeyword.equals ( "firstnode" )               ) { nVerb = 196;       }
              else if ( sKeyword.equals ( "nextnode" )                ) { nVerb = 197;       }
              else if ( sKeyword.equals ( "closenode" )               ) { nVerb = 198;       }
              else if ( sKeyword.equals ( "getnode" )                 ) { nVerb = 199;       }
              else if ( sKeyword.equals ( "getnodexpath" )            ) { nVerb = 395;       }

              else if ( sKeyword.equals ( "wrap" )                    ) { nVerb = 224;       }
              else if ( sKeyword.equals ( "unwrap" )                  ) { nVerb = 225;       }

              else if ( sKeyword.equals ( "closedict" )               ) { nVerb = 207;       }
              else if ( sKeyword.equals ( "closedictionary" )         ) { nVerb = 207;       }
              else if ( sKeyword.equals ( "matchalldictionaries" )    ) { nVerb = 209;       }
              else if ( sKeyword.equals ( "matchdict" )               ) { nVerb = 208;       }
              else if ( sKeyword.equals ( "matchdictionary" )         ) { nVerb = 208;       }
              else if ( sKeyword.equals ( "opendict" )                ) { nVerb = 210;       }
              else if ( sKeyword.equals ( "opendictionary" )          ) { nVerb = 210;       }

              else if ( sKeyword.equals ( "printtext" )               ) { nVerb = 215;       }
              else if ( sKeyword.equals ( "openprint" )               ) { nVerb = 213;       }
              else if ( sKeyword.equals ( "closeprint" )              ) { nVerb = 214;       }
              else if ( sKeyword.equals ( "printfile" )               ) { nVerb = 216;       }
              else if ( sKeyword.equals ( "blankline" )               ) { nVerb = 217;       }
              else if ( sKeyword.equals ( "nextpage" )                ) { nVerb = 218;       }

              else if ( sKeyword.equals ( "eval" )                    ) { nVerb = 211;       }
              else if ( sKeyword.equals ( "convertnumber" )           ) { nVerb = 212;       }

              else if ( sKeyword.equals ( "os" )                      ) { nVerb = 226;       }
              else if ( sKeyword.equals ( "osversion" )               ) { nVerb = 227;       }
              else if ( sKeyword.equals ( "memorystatus" )            ) { nVerb = 228;       }
              else if ( sKeyword.equals ( "folder" )                  ) { nVerb = 229;       }
              else if ( sKeyword.equals ( "setsystemproperty" )       ) { nVerb = 405;       }

              else if ( sKeyword.equals ( "errorhandler" )            ) { nVerb = 230;       }
              else if ( sKeyword.equals ( "errors" )                  ) { nVerb = 231;       }

              else if ( sKeyword.equals ( "closedirectory" )          ) { nVerb = 236;       }
              else if ( sKeyword.equals ( "nextentry" )               ) { nVerb = 235;       }
              else if ( sKeyword.equals ( "opendirectory" )           ) { nVerb = 233;       }
              else if ( sKeyword.equals ( "search" )                  ) { nVerb = 234;       }

              else if ( sKeyword.equals ( "ofxget" )                  ) { nVerb = 240;       }
              else if ( sKeyword.equals ( "ofxload" )                 ) { nVerb = 241;       }
              else if ( sKeyword.equals ( "ofxset" )                  ) { nVerb = 242;       }
              else if ( sKeyword.equals ( "ofxsend" )                 ) { nVerb = 243;       }

              else if ( sKeyword.equals ( "condition" )               ) { nVerb = 244;       }
              else if ( sKeyword.equals ( "evaluate" )                ) { nVerb = 245;       }
              else if ( sKeyword.equals ( "is" )                      ) { nVerb = 246;       }
              else if ( sKeyword.equals ( "otherwise" )               ) { nVerb = 247;       }

              else if ( sKeyword.equals ( "soundex" )                 ) { nVerb = 248;       }
              else if ( sKeyword.equals ( "soundslike" )              ) { nVerb = 249;       }

              else if ( sKeyword.equals ( "openconsole" )             ) { nVerb = 250;       }
              else if ( sKeyword.equals ( "closeconsole" )            ) { nVerb = 251;       }
              else if ( sKeyword.equals ( "setconsole" )              ) { nVerb = 252;       }
              else if ( sKeyword.equals ( "waitconsole" )             ) { nVerb = 253;       }

              else if ( sKeyword.equals ( "palmid" )                  ) { nVerb = 258;       }
              else if ( sKeyword.equals ( "browser" )                 ) { nVerb = 259;       }
              else if ( sKeyword.equals ( "closecontent" )            ) { nVerb = 260;       }
              else if ( sKeyword.equals ( "getcontext" )              ) { nVerb = 261;       }
              else if ( sKeyword.equals ( "hdml" )                    ) { nVerb = 262;       }
              else if ( sKeyword.equals ( "html" )                    ) { nVerb = 263;       }
              else if ( sKeyword.equals ( "large" )                   ) { nVerb = 264;       }
              else if ( sKeyword.equals ( "opencontent" )             ) { nVerb = 265;       }
              else if ( sKeyword.equals ( "palm" )                    ) { nVerb = 266;       }
              else if ( sKeyword.equals ( "setcontext" )              ) { nVerb = 267;       }
              else if ( sKeyword.equals ( "small" )                   ) { nVerb = 268;       }
              else if ( sKeyword.equals ( "wap" )                     ) { nVerb = 269;       }
              else if ( sKeyword.equals ( "wapid" )                   ) { nVerb = 270;       }
              else if ( sKeyword.equals ( "wml" )                     ) { nVerb = 271;       }
              else if ( sKeyword.equals ( "gethttpheader" )           ) { nVerb = 330;       }
              else if ( sKeyword.equals ( "hpc" )                     ) { nVerb = 352;       }
              else if ( sKeyword.equals ( "pocketpc" )                ) { nVerb = 353;       }
              else if ( sKeyword.equals ( "wince" )                   ) { nVerb = 354;       }

              else if ( sKeyword.equals ( "createneural" )            ) { nVerb = 303;       }
              else if ( sKeyword.equals ( "closeneural" )             ) { nVerb = 304;       }
              else if ( sKeyword.equals ( "trainneural" )             ) { nVerb = 305;       }
              else if ( sKeyword.equals ( "processneural" )           ) { nVerb = 306;       }
              else if ( sKeyword.equals ( "showneural" )              ) { nVerb = 307;       }
              else if ( sKeyword.equals ( "hideneural" )              ) { nVerb = 308;       }
              else if ( sKeyword.equals ( "saveneural" )              ) { nVerb = 309;       }
              else if ( sKeyword.equals ( "openneural" )              ) { nVerb = 310;       }
              else if ( sKeyword.equals ( "roundneural" )             ) { nVerb = 311;       }
              else if ( sKeyword.equals ( "logneural" )               ) { nVerb = 312;       }
              else if ( sKeyword.equals ( "neuraltimeout" )           ) { nVerb = 387;       }
              else if ( sKeyword.equals ( "setneural" )               ) { nVerb = 313;       }
              else if ( sKeyword.equals ( "scaleneural" )             ) { nVerb = 314;       }

              else if ( sKeyword.equals ( "snmpget" )                 ) { nVerb = 316;       }
              else if ( sKeyword.equals ( "snmpoptions" )             ) { nVerb = 319;       }
              else if ( sKeyword.equals ( "snmpset" )                 ) { nVerb = 317;       }
              else if ( sKeyword.equals ( "snmpwalk" )                ) { nVerb = 318;       }
              else if ( sKeyword.equals ( "snmpdiscover" )            ) { nVerb = 315;       }

              else if ( sKeyword.equals ( "ping" )                    ) { nVerb = 328;       }
              else if ( sKeyword.equals ( "pingoptions" )             ) { nVerb = 329;       }
              else if ( sKeyword.equals ( "getpermissions" )          ) { nVerb = 331;       }
              else if ( sKeyword.equals ( "ispermitted" )             ) { nVerb = 332;       }
              else if ( sKeyword.equals ( "proxyidentity" )           ) { nVerb = 333;       }

              else if ( sKeyword.equals ( "opentrx" )                 ) { nVerb = 334;       }
              else if ( sKeyword.equals ( "trxid" )                   ) { nVerb = 335;       }
              else if ( sKeyword.equals ( "trxset" )                  ) { nVerb = 336;       }
              else if ( sKeyword.equals ( "trxget" )                  ) { nVerb = 337;       }
              else if ( sKeyword.equals ( "trxapprove" )              ) { nVerb = 338;       }
              else if ( sKeyword.equals ( "trxcharge" )               ) { nVerb = 339;       }
              else if ( sKeyword.equals ( "trxrefund" )               ) { nVerb = 340;       }
              else if ( sKeyword.equals ( "closetrx" )                ) { nVerb = 341;       }

              else if ( sKeyword.equals ( "matchdata" )               ) { nVerb = 346;       }
              else if ( sKeyword.equals ( "nextmatch" )               ) { nVerb = 347;       }
              else if ( sKeyword.equals ( "totalattachments" )        ) { nVerb = 350;       }

              else if ( sKeyword.equals ( "opendoc" )                 ) { nVerb = 351;       }

              else if ( sKeyword.equals ( "requires" )                ) { nVerb = 355;       }

              else if ( sKeyword.equals ( "createpipe" )              ) { nVerb = 356;       }
              else if ( sKeyword.equals ( "openpipe" )                ) { nVerb = 357;       }
              else if ( sKeyword.equals ( "waitpipe" )                ) { nVerb = 358;       }
              else if ( sKeyword.equals ( "getpipe" )                 ) { nVerb = 359;       }
              else if ( sKeyword.equals ( "sendpipe" )                ) { nVerb = 360;       }
              else if ( sKeyword.equals ( "disconnectpipe" )          ) { nVerb = 361;       }
              else if ( sKeyword.equals ( "closepipe" )               ) { nVerb = 362;       }
              else if ( sKeyword.equals ( "listenpipe" )              ) { nVerb = 363;       }

              else if ( sKeyword.equals ( "openwebsession" )          ) { nVerb = 367;       }
              else if ( sKeyword.equals ( "closewebsession" )         ) { nVerb = 368;       }
              else if ( sKeyword.equals ( "websessionload" )          ) { nVerb = 369;       }
              else if ( sKeyword.equals ( "websessionsave" )          ) { nVerb = 370;       }
              else if ( sKeyword.equals ( "websessionredirect" )      ) { nVerb = 371;       }
              else if ( sKeyword.equals ( "websessionsetcookie" )     ) { nVerb = 372;       }
              else if ( sKeyword.equals ( "websessiongetcookie" )     ) { nVerb = 373;       }
              else if ( sKeyword.equals ( "websessionlist" )          ) { nVerb = 374;       }
              else if ( sKeyword.equals ( "websessionclear" )         ) { nVerb = 375;       }

              else if ( sKeyword.equals ( "function" )                ) { nVerb = 365;       }

              else if ( sKeyword.equals ( "appname" )                 ) { nVerb = 380;       }

              else if ( sKeyword.equals ( "opencommport" )            ) { nVerb = 381;       }
              else if ( sKeyword.equals ( "closecommport" )           ) { nVerb = 382;       }
              else if ( sKeyword.equals ( "readcommport" )            ) { nVerb = 383;       }
              else if ( sKeyword.equals ( "writecommport" )           ) { nVerb = 384;       }
              else if ( sKeyword.equals ( "setcommport" )             ) { nVerb = 385;       }
              else if ( sKeyword.equals ( "setcommtimeout" )          ) { nVerb = 386;       }

              else if ( sKeyword.equals ( "opencontentserver" )       ) { nVerb = 396;       }
              else if ( sKeyword.equals ( "getcontent" )              ) { nVerb = 397;       }
              else if ( sKeyword.equals ( "closecontentserver" )      ) { nVerb = 398;       }
              else if ( sKeyword.equals ( "firstcontententry" )       ) { nVerb = 399;       }
              else if ( sKeyword.equals ( "nextcontententry" )        ) { nVerb = 400;       }

              else if ( sKeyword.equals ( "bayes" )                   ) { nVerb = 402;       }
              else if ( sKeyword.equals ( "probability" )             ) { nVerb = 403;       }
              else if ( sKeyword.equals ( "prob" )                    ) { nVerb = 403;       }
              else if ( sKeyword.equals ( "infer" )                   ) { nVerb = 404;       }

              else if ( sKeyword.equals ( "firsttable" )               ) { nVerb = 406;       }
              else if ( sKeyword.equals ( "nexttable" )                ) { nVerb = 407;       }
              else if ( sKeyword.equals ( "findcell" )                 ) { nVerb = 408;       }
              else if ( sKeyword.equals ( "getcell" )                  ) { nVerb = 409;       }
              else if ( sKeyword.equals ( "getrow" )                   ) { nVerb = 410;       }
              else if ( sKeyword.equals ( "settable" )                 ) { nVerb = 411;       }
              else if ( sKeyword.equals ( "changetablepos" )           ) { nVerb = 412;       }
              else if ( sKeyword.equals ( "firstrow" )                 ) { nVerb = 413;       }
              else if ( sKeyword.equals ( "nextrow" )                  ) { nVerb = 414;       }
              else if ( sKeyword.equals ( "findnextcell" )             ) { nVerb = 415;       }
              else if ( sKeyword.equals ( "getcelltext" )              ) { nVerb = 416;       }
              else if ( sKeyword.equals ( "getcol" )                   ) { nVerb = 417;       }
              else if ( sKeyword.equals ( "setrow" )                   ) { nVerb = 418;       }
              else if ( sKeyword.equals ( "settablepos" )              ) { nVerb = 419;       }
              else if ( sKeyword.equals ( "firstcol" )                  ) { nVerb = 420;       }
              else if ( sKeyword.equals ( "nextcol" )                  ) { nVerb = 421;       }
              else if ( sKeyword.equals ( "setcol" )                  ) { nVerb = 422;       }
              else if ( sKeyword.equals ( "firstcell" )                  ) { nVerb = 423;       }
              else if ( sKeyword.equals ( "nextcell" )                  ) { nVerb = 424;       }
              else if ( sKeyword.equals ( "gettablecount" )            ) { nVerb = 425;       }
              else if ( sKeyword.equals ( "gettabledata" )             ) { nVerb = 426;       }
              else if ( sKeyword.equals ( "openhtml" )                 ) { nVerb = 427;       }
              else if ( sKeyword.equals ( "closehtml" )                ) { nVerb = 428;       }
              else if ( sKeyword.equals ( "findcellbytype" )           ) { nVerb = 429;       }
              else if ( sKeyword.equals ( "findnextcellbytype" )       ) { nVerb = 430;       }


        // We check for extension verbs now.
        bIsExtensionVerb = false;
        // Extension verbs are looked up only when no built-in keyword matched. A built-in name
        // therefore always takes precedence over an extension verb with the same name.
        if ( nVerb == 0 && vExtClasses.size ( ) > 0 ) {
            int nClassCount = vExtClasses.size ( );
            // Classes are searched in the order their requires statements were checked. The first
            // name match ends both loops, so when two classes define the same verb the earlier one
            // is used.
            for ( i = 0; i < nClassCount && bIsExtensionVerb == false; i++ ) {
                ExtensionClass extClass = (ExtensionClass)vExtClasses.elementAt ( i );
                int nVerbCount = extClass.vVerbs.size ( );
                for ( int j = 0; j < nVerbCount && bIsExtensionVerb == false; j++ ) {
                    Verb verb = (Verb)extClass.vVerbs.elementAt ( j );
                    String sVerb = verb.getVerb ( );
                    if ( sVerb.compareToIgnoreCase ( sKeyword ) == 0 ) {
                        // Separators are removed before counting. The Verb's min and max limits
                        // then apply to the remaining items minus the verb itself.
                        removeListSeparators ( );
                        // With nItems 4 the statement has three parameters. It is rejected if
                        // three is above getMaxParams or below getMinParams.
                        if ( nItems - 1 > verb.getMaxParams ( ) || nItems - 1 < verb.getMinParams ( ) ) {
                            reportStatementError ( "Syntax Error: incorrect number of parameters." );
                            return false;
                        } 
                        // Extension verbs get codes above 1000, built from the class position i
                        // and the verb position j, both counted from one. The third verb of the
                        // second loaded class gets 1000 + 2 * 100 + 3 = 1203, and the first verb
                        // of the first class gets 1101.
                        nVerb = 1000 + ( i + 1 ) * 100 + ( j + 1 );
                        bIsExtensionVerb = true;
                    }
                }
            }
        }

        // Only a recognised verb marks item 0 as type 3 and stores its code in nItemIndex[0]. An
        // unknown first word keeps its type and reaches the default branch.
        if ( nVerb != 0 ) {
            nItemType [ 0 ] = 3;
            nItemIndex [ 0 ] = nVerb;
        }

        // Change the meaning of = to == in IF and WHILE statements.
        if ( nVerb == 84
          || nVerb == 85
        ) {
            // In if and while statements every operator "=" becomes "==", so the statement
            // compares instead of assigning: "if x = 3" is stored as if x == 3. A literal "=" is
            // left alone.
            for ( i = 0; i < nItems; i++ ) {
                if ( nItemType [ i ] == 4
                 && sItem [ i ].equals ( "=" )
                ) {
                    sItem [ i ] = "==";
                }
            }
        }

        // The statement is saved before the expected-verb and parameter checks, so it is stored
        // even when those checks then report an error.
        saveStatement ( );

        // A value of -1 means no particular statement is required next. Otherwise this verb must
        // equal nExpectedVerb, which is 1 ("{") after for, while, thread, then, else, condition or
        // function.
        if ( nExpectedVerb != -1 ) {
            if ( nVerb != nExpectedVerb ) {
                reportError ( "Syntax error - " + sExpectedVerb + " statement expected" );
                // The requirement is cleared once reported, so a missing brace raises one error,
                // not one per following statement.
                nExpectedVerb = -1;
                return ( false );
            }
        }
        // Extension verbs had their parameter count checked above and return here, skipping the
        // built-in switch.
        if ( bIsExtensionVerb == true ) {
            return true;
        }
        // This line is reached only when the requirement was met or absent, and the requirement is
        // cleared for the next statement.
        nExpectedVerb = -1;

        // Adjust parameter count for programmer.
        nParams = nItems - 1;

        // Check for a licensing problem
        if ( ! isVerbLicensed ( sKeyword, nVerb ) ) {
            // An unlicensed verb stops checking here, and this method reports no message.
            return false;
        }

        // switch on the verb
        switch ( nVerb ) {
            case 1: // {
                // nBlockLevel counts braces that are still open. A "}" at level 0 is an error, so
                // the level never goes negative.
                nBlockLevel++;
                return ( checkNoParameters ( ) );

            case 2: // }
                if ( nBlockLevel < 1 ) {
                    reportStatementError ( "Error - end block without start block" );
                    return ( false );
                }
                nBlockLevel--;
                return ( checkNoParameters ( ) );

            case 3: // =
                // "=" needs a target and at least one expression item, as in "= x 1" with nParams
                // 2. Item 1 must be a type 1 word.
                if ( nParams < 2   // fewer than 2 params
                  || nItemType [ 1 ] != 1 ) {  // first param not a variable
                    reportStatementError ( "Syntax error - expected: variable = expression" 
                        + nItemType[1] );
                    return ( false );
                }
                return ( true );

            case 10: // end
            case 14: // dump
            case 15: // dumpvars
            case 16: // dumpids
            case 17: // breakpoint
            case 20: // dupe
            case 21: // clear
            case 22: // binary
            case 23: // text
            case 24: // checksum
            case 26: // exchange
            case 27: // empty
            case 28: // merge
            case 37: // closesession
            case 40: // online
            case 41: // opensession
            case 72: // listen
            case 101: // similarity
            case 108: // normalize
            case 121: // waitallthreads
            case 122: // isthread
            case 124: // closemail
            case 125: // firstmessage
            case 126: // firstunreadmessage
            case 130: // nextmessage
            case 150: // closenews
            case 151: // firstarticle
            case 152: // listnewsgroups
            case 153: // nextarticle
            case 164: // clearterminal
            case 167: // closeterminal
            case 171: // formcount
            case 186: // datetojulian
            case 187: // juliantodate
            case 209: // matchalldictionaries
            case 214: // closeprint
            case 218: // nextpage
            case 225: // unwrap
            case 226: // os
            case 227: // osversion
            case 236: // closedirectory
            case 251: // closeconsole
            case 253: // waitconsole
            case 255: // return
            case 259: // browser
            case 260: // closecontent
            case 261: // getcontext
            case 262: // hdml
            case 263: // html
            case 264: // large
            case 266: // palm
            case 268: // small
            case 269: // wap
            case 271: // wml
            case 273: // runid
            case 304: // closeneural
            case 308: // hideneural
            case 318: // snmpwalk
            case 323: // setinput
            case 324: // setoutput
            case 325: // getinput
            case 326: // getoutput
            case 341: // closetrx
            case 342: // dumpfiles
            case 343: // dumpdatabases
            case 344: // dumpstacklog
            case 347: // nextmatch
            case 352: // hpc
            case 353: // pocketpc
            case 354: // wince
            case 361: // disconnectpipe
            case 362: // closepipe
            case 363: // listenpipe
            case 368: // closewebsession
            case 374: // websessionlist
            case 398: // closecontentserver
            case 399: // firstcontententry
            case 400: // nextcontententry
            case 406: // firsttable
            case 407: // nexttable
            case 413: // firstrow
            case 414: // nextrow
            case 420: // firstcol
            case 421: // nextcol
            case 423: // firstcell
            case 424: // nextcell
            case 426: // gettabledata
            case 428: // closehtml
            case 500: // deletemessage
                // Every verb in this group takes no parameters at all.
                if ( nParams != 0 ) {
                    reportStatementError ( "Syntax error - no parameters expected" );
                    return ( false );
                }
                return ( true );

            case 11:   // output
            case 45:   // opendb
            case 47:   // select 
            case 48:   // execute 
            case 50:   // table 
            case 62:   // record 
            case 70:   // opensocket 
            case 73:   // connect 
            case 74:   // send 
            case 76:   // match 
            case 77:   // partialmatch 
            case 78:   // matchall 
            case 79:   // matchbinary 
            case 103:  // format 
            case 172:  // formcheck
            case 196:  // firstnode
            case 197:  // nextnode
            case 199:  // getnode
            case 237:  // dbfields
            case 238:  // dbtables  
            case 313:  // setneural 
            case 346:  // matchdata 
            case 395:  // getnodexpath 
            case 397:  // getcontent 
                // These verbs take one or more parameters, and their types are not checked here.
                if ( nParams < 1 ) {
                    reportStatementError ( "Syntax error - 1 or more parameters expected" );
                    return ( false );
                }
                return ( true );

            case 12: // outputrecord
            case 18: // push
            case 19: // pop
            case 29: // nextline 
            case 34: // submit 
            case 38: // identity 
            case 39: // ipaddress
            case 44: // setcookie
            case 60: // load
            case 63: // lookup
            case 85: // while
            case 88: // break
            case 98: // isalpha
            case 99: // isalphanumeric
            case 100: // isnumeric
            case 105: // length
            case 116: // setdir
            case 117: // dir 
            case 170: // clipform
            case 173: // cliptable 
            case 191: // notify
            case 193: // inputrecord
            case 213: // openprint
            case 215: // printtext 
            case 217: // blankline 
            case 220: // firstattachment 
            case 221: // nextattachment
            case 222: // saveattachments
            case 248: // soundex 
            case 258: // palmid
            case 274: // threaderrors 
            case 275: // threadstatus 
            case 282: // ftplcd 
            case 322: // reverse 
            case 338: // trxapprove 
            case 339: // trxcharge 
            case 340: // trxrefund 
            case 358: // waitpipe 
            case 359: // getpipe 
            case 360: // sendpipe 
            case 366: // settime 
            case 367: // openwebsession 
            case 375: // websessionclear 
            case 380: // appname
            case 427: // openhtml
                // while sits among the zero-or-one-parameter verbs. It sets the "{" requirement
                // before its count is checked, so the requirement stands even when the count check
                // fails.
                if ( nVerb == 85 ) {
                    nExpectedVerb = 1;
                    sExpectedVerb = "{";
                }
                // Counts are checked after reduceExpressions, so they apply to the items that call
                // leaves behind. The same holds wherever it is called before a count check below.
                reduceExpressions ( );
                if ( nParams > 1 ) {
                    reportStatementError ( "Syntax error - 0 or 1 or parameters expected" );
                    return ( false );
                }
                return ( true );

            case 13:   // show
            case 168:  // sendterminal
                // show and sendterminal accept any number of parameters, limited only by
                // checkValueList.
                return ( checkValueList ( ) );

            case 25:   // datasize 
            case 31:   // get 
            case 32:   // head 
            case 33:   // post
            case 87:   // every 
            case 95:   // contains 
            case 96:   // count 
            case 109: // padvalue 
            case 110: // remove 
            case 128: // mailprotocol 
            case 129: // messageattachment 
            case 169: // play 
            case 177: // at 
            case 180: // sortmethod 
            case 201: // addheader
            case 216: // printfile
            case 229: // folder 
            case 247: // otherwise 
            case 267: // setcontext 
            case 281: // ftpexec
            case 309: // saveneural
            case 311: // roundneural
            case 312: // logneural
            case 334: // opentrx
            case 348: // limitoutput
            case 371: // websessionredirect
            case 381: // opencommport
            case 382: // closecommport
            case 387: // neuraltimeout
            case 393: // matchcharacters
            case 394: // tagequivalence
            case 408: // findcell
            case 411: // settable
            case 415: // findnextcell
            case 418: // setrow
            case 422: // setcol
            case 429: // findcellbytype
            case 430: // findnextcellbytype
                reduceExpressions ( );
                // Exactly one parameter remains after reduction, and it must pass checkValueList.
                if ( nParams != 1 ) {
                    reportStatementError ( "Syntax error - 1 parameter expected" );
                    return ( false );
                }
                return ( checkValueList ( ) );

            case 30: // val 
            case 106: // lower 
            case 113: // trim 
            case 114: // upper
            case 174: // tablerow 
            case 181: // removetags
            case 369: // websessionload 
            case 370: // websessionsave
                // No parameters is accepted. Otherwise every parameter goes through
                // checkVariableList.
                if ( nParams == 0 ) {
                    return ( true );
                }
                return ( checkVariableList ( ) );

            case 35:   // checkpage 
            case 36:   // checkpagewait 
            case 162: // openterminal 
            case 175: // formatpage 
            case 250: // openconsole 
            case 337: // trxget 
                reduceExpressions ( );
                // From 0 to 2 parameters are accepted, and any given must pass checkValueList.
                if ( nParams == 0 ) {
                    return ( true );
                } 
                if ( nParams > 2 ) {
                    reportStatementError ( "Syntax error - 0, 1 or 2 parameters expected" );
                    return ( false );
                }
                return ( checkValueList ( ) );

            case 42: // parseurl
                reduceExpressions ( );
                // parseurl accepts exactly 4 or 6 parameters, never 5.
                if ( nParams != 4 && nParams != 6 ) {
                    reportStatementError ( "Syntax error - 4 or 6 parameters expected" );
                    return ( false );
                }
                return ( checkValueList ( ) );

            case 43:   // putfile 
            case 65:   // rename 
            case 66:   // copy
            case 102: // clip
            case 111: // replace 
            case 127: // mailidentity
            case 154: // opennews 
            case 200: // getfile
            case 205: // ask
            case 240: // ofxget 
            case 242: // ofxset
            case 249: // soundslike 
            case 252: // setconsole
            case 256: // loop
            case 333: // proxyidentity
            case 403: // probability
            case 431: // webidentity
                reduceExpressions ( );
                // Exactly two parameters are required, both checked as values.
                if ( nParams != 2 ) {
                    reportStatementError ( "Syntax error - 2 parameters expected" );
                    return ( false );
                }
                return ( checkValueList ( ) );

            case 46:   // closedb
            case 55:   // close
            case 71:   // closesocket
            case 120:  // waitthread
            case 123:  // isthreadrunning
            case 149:  // closeimage 
            case 195:  // closexml
            case 278:  // ftpclose 
            case 285:  // ftppwd 
                reduceExpressions ( );
                if ( nParams == 0 ) {
                    return ( true );
                } 
                // The only accepted forms are no parameter or a single #ID (type 5) item.
                if ( nParams > 1 
                  || nItemType [ 1 ] != 5 ) {
                    reportError ( "Incomplete statement - #<ID> expected." );
                    return ( false );
                }
                return ( true );

            case 49:   // nextrecord
            case 51:   // firstrecord
            case 56:   // read
            case 57:   // write
            case 194:  // openxml
            case 198:  // closenode
            case 207:  // closedictionary
                // These verbs accept any parameters, and nothing is checked here.
                return ( true );
                
            case 52:   // addrecord 
                reduceExpressions ( );       
                // addrecord takes one or two parameters, both checked by checkIDList.
                if ( nParams < 1 || nParams > 2 ) {
                    reportStatementError ( "Syntax error - expected: #<DatabaseID>, #<RecordID>" );
                    return ( false );
                }
                return ( checkIDList ( ) );

            case 53: // dbprotocol 
            case 246: // is 
            case 305: // trainneural 
                reduceExpressions ( );
                // nItems counts the verb, so 2 or 3 items means 1 or 2 arguments. Each argument
                // must be a literal or a variable.
                if ( nItems < 2 || nItems > 3 ) {
                    reportError ( "Syntax error - 1 or 2 arguments expected." );
                    return ( false );
                }
                for ( i = 1; i < nItems; i++ ) {
                    if ( nItemType [ i ] != 2
                      && nItemType [ i ] != 1 ) {
                        reportError ( "Syntax error - literal or variable arguments expected." );
                        return ( false );
                    }
                }
                return ( true );

            case 54:   // open
            case 58:   // create
            case 59:   // append
            case 277:  // ftpcd
            case 283:  // ftpmd
            case 287:  // ftprmd
                reduceExpressions ( );
                if ( nParams > 2 ) {
                    reportStatementError ( "Syntax error - 0, 1 or 2 parameters expected" );
                    return ( false );
                }
                // With two parameters the first must be a #ID session. With one parameter, any
                // type is accepted.
                if ( nParams == 2 && nItemType [ 1 ] != 5 ) {
                    reportStatementError ( "Syntax error - parameter 1 must be session id" );
                    return ( false );
                }
                return ( true );

            case 61:   // save 
            case 64:   // delete 
            case 67:   // fielddelimiter 
            case 68:   // recorddelimiter 
            case 69:   // quotedelimiter 
            case 84:   // if
            case 104: // left 
            case 107: // mid
            case 112: // right 
            case 158: // sleep 
            case 176: // timeout 
            case 202: // absurl 
            case 241: // ofxload 
            case 243: // ofxsend 
            case 301: // makedir 
            case 302: // removedir 
            case 376: // matchquery 
                reduceExpressions ( );
                // if is in this group, so its condition must reduce to a single item.
                if ( nParams != 1 ) {
                    reportStatementError ( "Syntax error - 1 parameter expected" );
                    return ( false );
                }
                return ( true );

            case 75: // receive
            case 115: // getdir 
            case 159: // date 
            case 160: // time 
            case 163: // getterminal 
            case 182: // quote 
            case 183: // unquote 
            case 184: // urldecode 
            case 185: // urlencode 
            case 239: // dbnames 
            case 270: // wapid 
            case 350: // totalattachments 
                if ( nParams == 0 ) {
                    return ( true );
                }
                // The one optional parameter must be a variable to receive the result.
                if ( nParams == 1 && nItemType [ 1 ] == 1 ) {
                    return ( true );
                }
                reportStatementError ( "Syntax error - 0 parameters or <variable> expected" );
                return ( false );

            case 80:   // goto
            case 83:   // err
                if ( nParams != 1 ) {
                    reportStatementError ( "Syntax error - 1 parameter expected" );
                    return ( false );
                }
                // goto and err record a use of the label with position 0. The label is matched
                // elsewhere against the definitions made by label lines.
                addReference ( sItem [ 1 ], 0, false );
                return ( true );

            case 81:   // then
            case 82:   // else
                // then or else with nothing after it opens a block, so the next statement must be
                // "{". With one parameter it names a label to jump to, recorded as a use.
                if ( nParams == 0 ) {
                    nExpectedVerb = 1;
                    sExpectedVerb = "{";
                    return ( true );
                }
                if ( nParams != 1 ) {
                    reportStatementError ( "Syntax error - 1 parameter expected" );
                    return ( false );
                }
                addReference ( sItem [ 1 ], 0, false );
                return ( true );

            case 86: // for 
                // for counts its items after separators are removed and needs 3 to 5 of them after
                // the verb. The next statement must be "{".
                removeListSeparators ( );
                if ( nParams < 3 || nParams > 5 ) {
                    reportStatementError ( "Syntax error - for <var> = <value(s)> expected" );
                    return ( false );
                }
                // Make sure the next statement is a {
                nExpectedVerb = 1;
                sExpectedVerb = "{";
                return ( true ); 
                
            case 89: // case
                if ( nParams != 1 ) {
                    reportStatementError ( "Syntax error - case matters or case ignore expected" );
                    return ( false );
                }
                // The lowered, trimmed word is written back into the item. The flag changes as
                // soon as the statement is checked, not when it runs.
                sItem [ 1 ] = sItem [ 1 ].toLowerCase ( );
                sItem [ 1 ] = sItem [ 1 ].trim ( );
                if ( sItem [ 1 ].equals ( "ignore" ) ) {
                    bMatchIgnoreCase = true;
                    return ( true );
                } 
                if ( sItem [ 1 ].equals ( "matters" ) ) {
                    bMatchIgnoreCase = false;
                    return ( true );
                }
                reportStatementError ( "Syntax error - case matters or case ignore expected" );
                return ( false );
                
             case 90: // math
                if ( nParams != 1 ) {
                    reportStatementError ( "Syntax error - math int or math float expected" );
                    return ( false );
                }
                sItem [ 1 ] = sItem [ 1 ].toLowerCase ( );
                sItem [ 1 ] = sItem [ 1 ].trim ( );
                // "int" or "integer" selects integer math and "float" or "floating" selects
                // floating math. Like case, it takes effect during checking.
                if ( sItem [ 1 ].equals ( "int" ) 
                  || sItem [ 1 ].equals ( "integer" )
                ) {
                    bMathFloat = false;
                    return ( true );
                } 
                if ( sItem [ 1 ].equals ( "float" ) 
                  || sItem [ 1 ].equals ( "floating" )
                ) {
                    bMathFloat = true;
                    return ( true );
                }
                reportStatementError ( "Syntax error - math int or math float expected" );
                return ( false );
                
            case 91: // autodeclare
                if ( nParams != 0 ) {
                    reportStatementError ( "Syntax error - no parameters expected" );
                    return ( false );
                }
                // autodeclare and declare change vars.bAutoDeclare during checking, so they affect
                // how the var and assignment statements checked after them are handled.
                vars.bAutoDeclare = true;
                return ( true );
                
            case 92: // declare
                if ( nParams != 0 ) {
                    reportStatementError ( "Syntax error - no parameters expected" );
                    return ( false );
                }
                vars.bAutoDeclare = false;
                return ( true );
                
            case 93: // var 
            {
                // var needs at least one name. Every item after separator removal must be a type 1
                // word.
                if ( nParams < 1 ) {
                    reportError ( "Syntax error - variable list expected" );
                    return ( false );
                }
                // Remove separators for programmer.
                removeListSeparators ( );
                
                int nPos = -1;
                for ( int v = 1; v <= nParams; v++ ) {
                    // Check for name and balanced square brackets
                    if ( nItemType [ v ] != 1 ) { 
                        reportError ( "Syntax error - variable name arguments expected." );
                        return ( false );
                    }
                    // A name with '[' after its first character must end in ']' with only digits
                    // in between. A '[' at position 0 is treated as part of a plain name.
                    nPos = sItem [ v ].indexOf ( '[' ); 
                    if ( nPos != -1 && nPos != 0 ) {
                        if ( sItem [ v ].endsWith ( "]" ) == false ) {
                            reportError ( "Syntax error - var or var[count] expected." );
                            return ( false );
                        }
                        char c;
                        nLen = sItem [ v ].length ( );
                        for ( int nColPos = nPos + 1; nColPos < nLen - 1; nColPos++ ) {
                            c = sItem [ v ].charAt ( nColPos );
                            if ( c < '0' || c > '9' ) {
                                reportError ( "Syntax error - var or var[count] expected." );
                                return ( false );
                            }
                        }
                    }
                    
                    // Declare the variable, or each element of an array
                    vars.beginAutoDeclare ( );
                    // Each variable in the list is declared between its own beginAutoDeclare and
                    // endAutoDeclare calls.
                    if ( nPos != -1 && nPos != 0 ) {
                        String sName = "";
                        // toInt is given the text after '[', closing bracket included, for example
                        // "10]".
                        int nElements = toInt ( sItem [ v ].substring ( nPos + 1 ) );
                        // The loop runs up to nElements inclusive, so "list[3]" declares list[0],
                        // list[1], list[2] and list[3], four names in all.
                        for ( int nIndex = 0; nIndex <= nElements; nIndex++ ) {
                            sName = sItem [ v ].substring ( 0, nPos ) + "[" + nIndex + "]";
                            vars.index ( sName );
                        }
                    }
                    else {
                        vars.index ( sItem [ v ] );
                    }
                    vars.endAutoDeclare ( );
                }
                return true;
            }

            case 94: // default
                // Remove separators for programmer.
                removeListSeparators ( );
                // default needs exactly a variable name followed by one variable or literal.
                if ( nItems != 3
                  || nItemType [ 1 ] != 1  // variable name expected
                  || ( nItemType [ 2 ] != 1  // variable or
                    && nItemType [ 2 ] != 2 // expression expected
                  )
                ) {
                    reportError ( "Syntax error - variable name and expression arguments expected." );
                    return ( false );
                }
                return ( true );

            case 97:  // find
            case 165: // waitterminal
            case 166: // waitterminalquiet
            case 179: // sortfile
            case 212: // convertnumber
            case 328: // ping
            case 331: // getpermissions
            case 332: // ispermitted
            case 351: // opendoc
            case 356: // createpipe
            case 357: // openpipe
            case 404: // infer
                reduceExpressions ( );
                // One or two arguments are accepted, and each must be a literal or a variable.
                if ( nParams != 1 && nParams != 2 ) {
                    reportError ( "Syntax error - one or two arguments expected." );
                    return ( false );
                }
                if ( nItemType [ 1 ] != 2 &&  nItemType [ 1 ] != 1 ) {
                    reportError ( "Incomplete statement - variable or literal argument expected." );
                    return ( false );
                }
                if ( nItems > 2 &&  nItemType [ 2 ] != 2 &&  nItemType [ 2 ] != 1 ) {
                    reportError ( "Incomplete statement - variable or literal arguments expected." );
                    return ( false );
                }
                return ( true );

            case 118: // thread 
                reduceExpressions ( );
                // thread sets nLastControlType to 6 before its argument checks, even when they
                // fail. With no argument it returns without requiring "{". With one literal or #ID
                // the next statement must be "{".
                nLastControlType = 6;
                if ( nItems == 1 ) {
                    return ( true );
                }
                if ( nItems > 2 
                  || ( nItemType [ 1 ] != 2 
                    && nItemType [ 1 ] != 5 )
                ) {
                    reportError ( "Incomplete statement - #<ID> expected." );
                    return ( false );
                }
                // Make sure the next statement is a {
                nExpectedVerb = 1;
                sExpectedVerb = "{";
                return ( true );

            case 119: // share 
            case 192: // input
            case 224: // wrap 
            case 228: // memorystatus
            case 345: // store
            case 410: // getrow 
            case 417: // getcol 
                // At least one parameter is required, and all must pass checkVariableList.
                if ( nParams < 1 ) {
                    reportStatementError ( "Syntax error - <variable-list> expected" );
                    return ( false );
                }
                return ( checkVariableList ( ) );

            case 131: // openmail 
            case 223: // matchrecord 
            case 386: // setcommtimeout
                // These verbs accept any form, and nothing is checked here.
                return ( true );

            case 132: // sendmessage
            case 156: // ftpidentity
            case 204: // fetch
            case 219: // convertdate 
            case 306: // processneural
            case 320: // substring 
            case 321: // insert 
            case 349: // getobject
                reduceExpressions ( );
                // Two or three parameters are required, all checked as values.
                if ( nParams != 2 && nParams != 3 ) {
                    reportStatementError ( "Syntax error - 2 or 3 parameters expected" );
                    return ( false );
                }              
                return ( checkValueList ( ) );

            case 133: // createimage
            case 140: // drawpoint
                reduceExpressions ( );
                if ( nParams < 2 || nParams > 3 ) {
                    reportStatementError ( "Syntax error - 2 or 3 parameters expected" );
                    return ( false );
                }
                // With three parameters the first must be a session id, and the rest skip
                // checkValueList. With two parameters, both are checked as values.
                if ( nParams == 3 ) {
                    if ( nItemType [ 1 ] != 5 ) {
                        reportStatementError ( "Syntax error - parameter one must be session id" );
                        return ( false );
                    }
                    return ( true );
                }
                return ( checkValueList ( ) );

            case 134: // openimage 
            case 135: // backcolor
            case 137: // drawcolor 
            case 142: // drawstyle 
            case 146: // drawwidth 
            case 148: // saveimage 
            case 298: // ftptype
                reduceExpressions ( );
                if ( nParams < 1 || nParams > 2 ) {
                    reportStatementError ( "Syntax error - 1 or 2 parameters expected" );
                    return ( false );
                }
                // With two parameters the first must be a session id. A single parameter is not
                // type-checked.
                if ( nParams == 2 ) {
                    if ( nItemType [ 1 ] != 5 ) {
                        reportStatementError ( "Syntax error - parameter 1 must be session id" );
                        return ( false );
                    }
                    return ( true );
                }
                return ( true );

            case 136: // drawcircle
            case 139: // drawline
            case 141: // drawrectangle
                reduceExpressions ( );
                if ( nParams < 4 || nParams > 5 ) {
                    reportStatementError ( "Syntax error - 4 or 5 parameters expected" );
                    return ( false );
                }
                // With five parameters the first must be a session id, and the other four skip
                // checkValueList.
                if ( nParams == 5 ) {
                    if ( nItemType [ 1 ] != 5 ) {
                        reportStatementError ( "Syntax error - parameter 1 must be session id" );
                        return ( false );
                    }
                    return ( true );
                }
                return ( checkValueList ( ) ); 

            case 138: // drawfont 
            case 377: // drawpie
                reduceExpressions ( );
                if ( nParams < 3 || nParams > 4 ) {
                    reportStatementError ( "Syntax error - 3 or 4 parameters expected" );
                    return ( false );
                }
                // With four parameters the first must be a session id, and the rest skip
                // checkValueList.
                if ( nParams == 4 ) {
                    if ( nItemType [ 1 ] != 5 ) {
                        reportStatementError ( "Syntax error - parameter 1 must be session id" );
                        return ( false );
                    }
                    return ( true );
                }
                return ( checkValueList ( ) );

            case 143: // drawtext
            case 144: // drawtextcenter
            case 145: // drawtextright
                reduceExpressions ( );
                if ( nParams < 3 || nParams > 5 ) {
                    reportError ( "Incomplete statement - 3-5 arguments expected." );
                    return ( false );
                } 
                // Items from index 2 on must be variables or literals. Item 1 may be a session id,
                // which is required when there are five parameters.
                for ( i = 2; i < nItems; i++ ) {
                    if ( nItemType [ i ] != 1
                     && nItemType [ i ] != 2 ) {
                        reportError ( "Invalid parameter - expression expected" );
                        return ( false );
                    }
                }
                if ( nParams == 5 ) {
                    if ( nItemType [ 1 ] != 5 ) {
                        reportError ( "Invalid parameter - parameter one must be session id" );
                        return ( false );
                    }
                    return ( true );
                }
                return ( true );

            case 147: // imagecopy
                reduceExpressions ( );
                // imagecopy needs at least eight parameters, and the first must be a session id.
                if ( nParams < 8 ) {
                    reportStatementError ( "Syntax error - 8 parameters expected" );
                    return ( false );
                }
                if ( nItemType [ 1 ] != 5 ) {
                    reportStatementError ( "Syntax error - parameter one must be session id" );
                    return ( false );
                }
                return ( true );

            case 155: // ftpget
            case 157: // ftpput 
            case 286: // ftprename
                reduceExpressions ( );
                // nItems of 4 or 5 means 3 or 4 arguments. Only items from index 2 on are
                // type-checked.
                if ( nItems < 4 || nItems > 5 ) {
                    reportError ( "Incomplete statement - 3-4 arguments expected." );
                    return ( false );
                } 
                for ( i = 2; i < nItems; i++ ) {
                    if ( nItemType [ i ] != 1
                     && nItemType [ i ] != 2 ) {
                        reportStatementError ( "Syntax error - expression expected" );
                        return ( false );
                    }
                }
                return ( true );

            case 161: // elapsedtime
            case 409: // getcell
            case 416: // getcelltext
            case 425: // gettablecount
                // No parameter, or a single variable, is accepted.
                if ( nParams == 0 ) {
                    return ( true );
                }
                if ( nParams > 1 ) {
                    reportStatementError ( "Syntax error - 0 or 1 or parameters expected" );
                    return ( false );
                }
                if ( nItemType [ 1 ] != 1 ) {
                    reportStatementError ( "Syntax error - variable expected" );
                    return ( false );
                }
                return ( true );

            case 178: // sort 
                // The first parameter must be a variable. This is checked before
                // reduceExpressions, and the 2-or-3 count is checked after it.
                if ( nParams > 0 ) {
                    if ( nItemType [ 1 ] != 1 ) {
                        reportError ( "Syntax error - variable expected." );
                        return ( false );
                    }
                }
                reduceExpressions ( );
                if ( nParams < 2 || nParams > 3 ) {
                    reportError ( "Syntax error - two or three arguments expected." );
                    return ( false );
                }
                return ( true );

            case 211: // eval
            case 235: // nextentry
                removeListSeparators ( );
                // No arguments is accepted. Otherwise every argument must be a literal or a
                // variable.
                if ( nItems == 1 ) {
                    return ( true );
                }
                for ( i = 1; i < nItems; i++ ) {
                    if ( nItemType [ i ] != 1 && nItemType [ i ] != 2 ) {
                        return ( false );
                    }
                }
                return ( true );

            case 188: // parsedate
                removeListSeparators ();
                // nItems 4 to 6 means 3 to 5 variable names.
                if ( nItems < 4 || nItems > 6 ) {
                    reportError ( "Syntax error - three, four or five variable names expected." );
                    return ( false );
                }
                for ( i = 1; i < nItems; i++ ) {
                    if ( nItemType [ i ] != 1 ) {
                        reportError ( "Syntax error - variable name expected" );
                        return ( false );
                    }
                }
                return ( true );                

            case 189: // parsedatetime
                removeListSeparators ();
                // At least six variable names are required, with no upper limit.
                if ( nItems < 7 ) {
                    reportError ( "Syntax error - six variable names expected." );
                    return ( false );
                }
                for ( i = 1; i < nItems; i++ ) {
                    if ( nItemType [ i ] != 1 ) {
                        reportError ( "Syntax error - variable name expected" );
                        return ( false );
                    }
                }
                return ( true );                

            case 190: // parsetime
                removeListSeparators ();
                // At least three variable names are required.
                if ( nItems < 4 ) {
                    reportError ( "Syntax error - three variable names expected." );
                    return ( false );
                }
                for ( i = 1; i < nItems; i++ ) {
                    if ( nItemType [ i ] != 1 ) {
                        reportError ( "Syntax error - variable name expected" );
                        return ( false );
                    }
                }
                return ( true );                

            case 203: // crawl
                reduceExpressions ( );
                // Up to five items, the verb included, are accepted. Items from index 2 on must be
                // variables or literals.
                if ( nItems > 5 ) {
                    reportError ( "Incomplete statement - 0-3 arguments expected." );
                    return ( false );
                }
                for ( i = 2; i < nItems; i++ ) {
                    if ( nItemType [ i ] != 1
                     && nItemType [ i ] != 2 ) {
                        reportError ( "Invalid parameter - expression expected" );
                        return ( false );
                    }
                }
                return ( true );

            case 206: // prompt 
                reduceExpressions ( );
                // prompt accepts 2, 3 or 4 parameters, all checked as values.
                if ( nParams != 2 && nParams != 3 && nParams != 4 ) {
                    reportStatementError ( "Syntax error = 2 or 3 or 4 parameters expected" );
                    return ( false );
                }              
                return ( checkValueList ( ) );

            case 208: // matchdictionary
                removeListSeparators ( );
                if ( nItems < 1 ) {
                    reportError ( "Syntax error - zero or more IDs expected." );
                    return ( false );
                }
                // Every item after the verb must be an ID (type 5), and none at all is accepted.
                for ( i = 1; i < nItems; i++ ) {
                    if ( nItemType [ i ] != 5 ) {
                        reportError ( "Syntax error - ID argument expected." );
                        return ( false );
                    }
                }
                return ( true );
                
            case 210: // opendictionary 
            case 265: // opencontent
                reduceExpressions ( );
                // The accepted forms are nothing, one literal or variable, or a session id (for
                // opencontent, a title) followed by a literal or variable. Anything longer is rejected.
                if ( nItems == 1 ) {
                    return ( true );
                }
                if ( nItems == 2 ) {
                    if ( nItemType [ 1 ] != 2 && nItemType [ 1 ] != 1 ) {
                        reportError ( "Syntax Error - unexpected argument type." );
                        return ( false );
                    }
                    return ( true );
                }                
                if ( nItemType [ 1 ] != 5 && nVerb != 265 ) {
                    reportError ( "Syntax Error - session identifier expected." );
                    return ( false );
                }
                if ( nItemType [ 2 ] != 2 && nItemType [ 2 ] != 1 ) {
                    reportError ( "Syntax Error - variable or literal expected." );
                    return ( false );
                } 
                if ( nItems == 3 ) {
                    return ( true );
                }
                
                reportError ( "Syntax error - 0-2 arguments expected." );
                return ( false );

            case 230: // errorhandler
                // errorhandler takes nothing, or one word naming the label.
                if ( nItems == 1 ) {
                    return ( true );
                }
                if ( nItems == 2 && nItemType [ 1 ] == 1 ) {
                    return ( true );
                }
                reportStatementError ( "Incomplete statement - label expected." );
                return ( false );

            case 231: // errors
                // Exactly one qualifier, either a word or a verb-typed item, is lowered and must
                // be continue, halt or ignore.
                if ( nItems != 2 || ( nItemType [ 1 ] != 1 && nItemType [ 1 ] != 3 ) ) {
                    reportError ( "Incomplete statement - qualifier expected." );
                    return ( false );
                }
                sItem [ 1 ] = sItem [ 1 ].toLowerCase ( );
                if ( sItem [ 1 ].equals ( "continue" ) == false
                  && sItem [ 1 ].equals ( "halt" ) == false
                  && sItem [ 1 ].equals ( "ignore" ) == false
                 ) {
                    reportError ( "Syntax error - argument ('continue', 'halt', or 'ignore') expected." );
                    return ( false );
                }
                return ( true );

            case 233: // opendirectory
            case 272: // run
            case 396: // opencontentserver
                reduceExpressions ( );
                // One to three arguments are accepted, each a literal or a variable.
                if ( nItems < 2 || nItems > 4 ) {
                    reportError ( "Syntax error - 1, 2 or 3 arguments expected." );
                    return ( false );
                }
                for ( i = 1; i < nItems; i++ ) {
                    if ( nItemType [ i ] != 2
                      && nItemType [ i ] != 1 ) {
                        reportError ( "Syntax error - literal or variable arguments expected." );
                        return ( false );
                    }
                }
                return ( true );

            case 234: // search
            case 330: // gethttpheader
                removeListSeparators ( );
                // The first argument is a literal or variable, and any further items must be
                // variable names.
                if ( nItems < 2 || ( nItemType [ 1 ] != 2 && nItemType [ 1 ] != 1 ) ) {
                    reportError ( "Incomplete statement - server name and optional variable list expected." );
                    return ( false );
                }
                if ( nItems == 2 ) {
                    return ( true );
                }
                for ( i = 2; i < nItems; i++ ) {
                    if ( nItemType [ i ] != 1 ) {
                        reportError ( "Incomplete statement - variable name(s) expected." );
                        return ( false );
                    }
                }
                return ( true );

            case 244: // condition
            {
                removeListSeparators ( );
                if ( nItems < 2 ) {
                    reportError ( "Syntax error - condition name expected." );
                    return ( false );
                }
                for ( i = 1; i < nItems; i++ ) {
                    if ( nItemType [ i ] != 1 ) {
                        reportError ( "Syntax error - condition [ variable names ] expected" );
                        return ( false );
                    }
                }
                // "condition x a b" registers the label "condition_x:" at nTokens as a definition.
                // The ':' is kept here, whereas plain labels are stored without it.
                String sConditionName = "condition_" + sItem [ 1 ] + ":";
                addReference ( sConditionName, nTokens, true );
                // Make sure the next statement is a {
                nExpectedVerb = 1;
                sExpectedVerb = "{";
                return ( true ); 
            }

            case 245: // evaluate
                removeListSeparators ( );
                // evaluate needs a condition name as a type 1 word. Extra items are not checked.
                if ( nItems < 2 || nItemType [ 1 ] != 1 ) {
                    reportError ( "Syntax error - condition name expected." );
                    return ( false );
                }
                return ( true );

            case 254: // call 
                // call needs a label or function name as a type 1 word.
                if ( nItems < 2 || nItemType [ 1 ] != 1 ) {
                    reportError ( "Incomplete statement - label or function name expected." );
                    return ( false );
                }
                return ( true );

            case 279: // ftpdelete
                reduceExpressions ( );
                if ( nParams != 2 && nParams != 3 ) {
                    reportStatementError ( "Syntax error - 2 or 3 parameters expected" );
                    return ( false );
                }
                // Three parameters led by a session id pass without a value check. Two parameters
                // led by a session id are one short. Any other form is checked as values.
                if ( nParams == 3 && nItemType [ 1 ] == 5 ) {
                    return ( true );
                }
                if ( nParams == 2 && nItemType [ 1 ] == 5 ) {
                    reportStatementError ( "Syntax error - parameter missing" );
                    return ( false );
                }
                return ( checkValueList ( ) );

            case 280: // ftpdir
            case 299: // ftpls
                reduceExpressions ( );
                // ftpdir and ftpls accept 0 to 3 parameters, with no type check.
                if ( nParams > 3 ) {
                    reportStatementError ( "Syntax error - 0 to 3 parameters expected" );
                    return ( false );
                }
                return ( true );

            case 284: // ftpopen
                reduceExpressions ( );
                if ( nParams < 1 || nParams > 3 ) {
                    reportStatementError ( "Syntax error - 1 to 3 parameters expected" );
                    return ( false );
                }
                // ftpopen accepts 1 to 3 parameters. With three, the first must be a session id.
                if ( nParams == 3 && nItemType [ 1 ] != 5 ) {
                    reportStatementError ( "Syntax error - parameter 1 must be session id" );
                    return ( false );
                }
                return ( true );

            case 300: // uniquefilename
                removeListSeparators ( );
                // Nothing, or a variable with one optional value, is accepted.
                if ( nItems == 1 ) {
                    return ( true );
                }
                if ( nItems < 2 || nItems > 3 
                  || nItemType [ 1 ] != 1 ) {
                    reportError ( "Syntax error - [ <var> [ , <value> ] ] expected" );
                    return ( false );
                }
                return ( true );

            case 303: // createneural
            case 401: // matchregexp
                reduceExpressions ( );
                // At least two parameters are required, all checked as values.
                if ( nParams < 2 ) {
                    reportStatementError ( "Syntax error - 2 or more parameters expected" );
                    return ( false );
                }
                return ( checkValueList ( ) );

            case 307: // showneural    
                reduceExpressions ();
                // Up to five parameters are accepted, all checked as values.
                if ( nParams > 5 ) {
                    reportStatementError ( "Syntax error - 0-5 parameters expected" );
                    return ( false );
                }
                return ( checkValueList ( ) );

            case 310: // openneural
            case 315: // snmpdiscover
            case 336: // trxset
                reduceExpressions ( );
                if ( nParams != 2 ) {
                    reportStatementError ( "Syntax error - 2 parameters expected" );
                    return ( false );
                }
                return ( checkValueList ( ) );

            case 314: // scaleneural
            case 317: // snmpset
            case 319: // snmpoptions
                reduceExpressions ();
                if ( nParams != 4 ) {
                    reportStatementError ( "Syntax error - 4 parameters expected" );
                    return ( false );
                }
                return ( checkValueList ( ) );

            case 316: // snmpget
                reduceExpressions ( );
                // nItems of at least 4 means three or more items follow the verb. They are not
                // type-checked.
                if ( nItems < 4 ) {
                    reportError ( "Syntax error - three variable names expected." );
                    return ( false );
                }
                return ( true );

            case 327: // outputformat 
                // Exactly one qualifier is lowered, and it must be xml, html or direct.
                if ( nItems != 2 || ( nItemType [ 1 ] != 1 && nItemType [ 1 ] != 3 ) ) {
                    reportError ( "Incomplete statement - qualifier expected." );
                    return ( false );
                }
                sItem [ 1 ] = sItem [ 1 ].toLowerCase ( );
                if ( sItem [ 1 ].equals ( "xml" ) == false
                  && sItem [ 1 ].equals ( "html" ) == false
                  && sItem [ 1 ].equals ( "direct" ) == false
                 ) {
                    reportError ( "Syntax error - argument ('xml', 'html', or 'direct') expected." );
                    return ( false );
                }
                return ( true );

            case 329: // pingoptions
            case 335: // trxid
                reduceExpressions ( );
                if ( nParams != 3 ) {
                    reportError ( "Syntax error - three parameters expected." );
                    return ( false );
                }
                return ( checkValueList ( ) );

            case 355: // requires
            {
                // Here the count is checked before reduceExpressions, unlike most verbs, so
                // exactly one raw item must follow requires.
                if ( nParams != 1 ) {
                    reportStatementError ( "Syntax error - 1 parameter expected" );
                    return ( false );
                }
                // Resolve the class id if necessary
                reduceExpressions ( );
                // The class name is read after reduceExpressions, so it is whatever single item
                // that call leaves in position 1.
                String sClassName = sItem [ 1 ];
                try {
                    // The class file is looked for directly under sAppPath as <name>.class, so the
                    // name Foo reads sAppPath/Foo.class.
                    File file = new File ( sAppPath + File.separator + sClassName
                    + ".class" );
                    File baseDir = new File ( sAppPath + File.separator ).getCanonicalFile ( );
                    // Both paths are made canonical before they are compared. A name that resolves
                    // outside sAppPath, through ".." or a link, is reported as not found and
                    // nothing is read.
                    if ( ! file.getCanonicalFile ( ).toPath ( ).startsWith ( baseDir.toPath ( ) ) ) {
                        reportStatementError ( 
                            "requires error - class " + sClassName + " not found."
                        );
                        return ( false );
                    }
                    RandomAccessFile inputFile = new RandomAccessFile (
                    file, "r");
                    int fileLength = (int) inputFile.length ( );
                    byte [ ] fileBuffer = new byte [ fileLength ];
                    inputFile.read (fileBuffer, 0, fileLength );
                    inputFile.close ( );

                    ExtensionClassLoader extensionLoader;
                    // Each requires statement builds a new loader. Requiring the same class name
                    // twice defines it in two separate loaders rather than twice in one.
                    extensionLoader = new ExtensionClassLoader ( this );
                    Class ClassExt = extensionLoader.makeClass ( sClassName, fileBuffer );
                    Object ClassExtObj;
                    // newInstance needs an accessible no-argument constructor. Failures there
                    // arrive as InstantiationException or IllegalAccessException and are reported
                    // as a requires error.
                    ClassExtObj = ClassExt.newInstance ( );

                    Method method;
                    Class cparams[] = {  };
                    Object oparams[] = {  };
                    // The class must have a public getVerbs() that takes no arguments. Its result
                    // is cast to Vector, and each element is later cast to Verb in the lookup loop
                    // above.
                    method = ClassExt.getMethod ( "getVerbs", cparams );
                    ExtensionClass extclass = new ExtensionClass ( );
                    extclass.cClass = ClassExt;
                    extclass.oClass = ClassExtObj;
                    extclass.vVerbs = (Vector)method.invoke ( ClassExtObj, oparams );
                    // The class is added only after getVerbs has returned, so a requires statement
                    // that fails leaves vExtClasses unchanged.
                    vExtClasses.addElement ( extclass );
                    return true;
                }
                catch ( NoClassDefFoundError cnf )
                {
                    // defineClass throws NoClassDefFoundError when the class inside the file does
                    // not have exactly the name sClassName, for example a class declared in a
                    // package. That case is reported as "not found", the same as a missing file.
                    reportStatementError ( 
                        "requires error - class " + sClassName + " not found."
                    );
                    return ( false );
                }
                catch ( InvocationTargetException ite )
                {
                    reportStatementError ( 
                        "Error while performing the requires statement."
                    );
                    return ( false );
                }
                catch ( IllegalAccessException iae )
                {
                    reportStatementError ( 
                        "Error while performing the requires statement."
                    );
                    return ( false );
                }
                catch ( InstantiationException iae )
                {
                    reportStatementError ( 
                        "Error while performing the requires statement."
                    );
                    return ( false );
                }
                catch ( NoSuchMethodException nme )
                {
                    reportStatementError ( 
                          "Error - The method getVerbs() does not exist. "
                        + "This method must exist in class " + sClassName + "." );
                    return ( false );
                }
                catch ( FileNotFoundException fe )
                {
                    // This catch must stay above the IOException catch, because Java rejects a
                    // subclass catch that follows its superclass. Both give the same message.
                    reportStatementError ( 
                        "requires error - class " + sClassName + " not found."
                    );
                    return ( false );
                }
                catch (IOException ioe)
                {
                    reportStatementError ( 
                        "requires error - class " + sClassName + " not found."
                    );
                    return ( false );
                }
            }

            case 364: // download
                reduceExpressions ( );
                // nItems 4 to 9 is accepted, the verb included. Items from index 2 on must be
                // variables or literals.
                if ( nItems < 4 || nItems > 9 ) {
                    reportError ( "Incomplete statement - 3-7 arguments expected." );
                    return ( false );
                } 
                for ( i = 2; i < nItems; i++ ) {
                    if ( nItemType [ i ] != 1
                     && nItemType [ i ] != 2 ) {
                        reportError ( "Invalid parameter - expression expected" );
                        return ( false );
                    }
                }
                return ( true );

            case 365: // function
            {
                removeListSeparators ( );
                if ( nItems < 2 ) {
                    reportError ( "Syntax error - function name expected." );
                    return ( false );
                }
                for ( i = 1; i < nItems; i++ ) {
                    if ( nItemType [ i ] != 1 ) {
                        reportError ( "Syntax error - function [ variable names ] expected" );
                        return ( false );
                    }
                }
                // "function f a b" registers "function_f:" at nTokens in the same way as
                // condition. call refers to the name as a type 1 word.
                String sFunctionName = "function_" + sItem [ 1 ] + ":";
                addReference ( sFunctionName, nTokens, true );
                // Make sure the next statement is a {
                nExpectedVerb = 1;
                sExpectedVerb = "{";
                return ( true ); 
            }

            case 372: // websessionsetcookie
            case 373: // websessiongetcookie
            case 405: // setsystemproperty
                reduceExpressions ( );
                if ( nParams != 2 ) {
                    reportStatementError ( "Syntax error - 2 parameters expected" );
                    return ( false );
                }
                return ( checkValueList ( ) );

            case 378: // drawpieslice
                reduceExpressions ( );
                // One to five parameters are accepted. Five must start with a session id, and a
                // single parameter must not be a session id.
                if ( nParams < 1 || nParams > 5 ) {
                    reportStatementError ( "Syntax error - 1 to 5 parameters expected" );
                    return ( false );
                }
                if ( nParams == 5 && nItemType [ 1 ] != 5 ) {
                    reportStatementError ( "Syntax error - parameter one must be session id" );
                    return ( false );
                }
                if ( nParams == 1 && nItemType [ 1 ] == 5 ) {
                    reportStatementError ( "Syntax error - parameter missing" );
                    return ( false );
                }
                return ( true );

            case 379: // stringcompare
                removeListSeparators ();
                // nItems 3 to 5 means 2 to 4 arguments, each a literal or a variable.
                if ( nItems < 3 || nItems > 5 ) {
                    reportError ( "Syntax Error - 2, 3, or 4 arguments expected" );
                    return ( false );
                }
                for ( i = 1; i < nItems; i++ ) {
                    if ( nItemType [ i ] != 1 
                     && nItemType [ i ] != 2 ) {
                        reportError ( "Syntax error - literal or variable arguments expected." );
                        return ( false );
                    }
                }
                return ( true );                

            case 383: // readcommport
            case 384: // writecommport
            case 412: // changetablepos
            case 419: // settablepos
                reduceExpressions ( );
                // Exactly three parameters are required, all checked as values.
                if ( nParams != 3 ) {
                    reportStatementError ( "Incomplete statement - 3 arguments expected." );
                    return ( false );
                }
                return ( checkValueList ( ) );

            case 385: // setcommport
                reduceExpressions ( );
                // Exactly five parameters are required, all checked as values.
                if ( nParams != 5 ) {
                    reportStatementError ( "Incomplete statement - 5 arguments expected." );
                    return ( false );
                }
                return ( checkValueList ( ) );

            case 388: // +=
                // The compound assignments keep the same rule as "=": a type 1 target followed by
                // at least one expression item.
                if ( nParams < 2 || nItemType [ 1 ] != 1 ) {
                    reportStatementError ( "Syntax error - expected: variable += expressions" 
                        + nItemType[1] );
                    return ( false );
                }
                return ( true );

            case 389: // -=
                if ( nParams < 2 || nItemType [ 1 ] != 1 ) {
                    reportStatementError ( "Syntax error - expected: variable -= expressions" 
                        + nItemType[1] );
                    return ( false );
                }
                return ( true );

            case 390: // *=
                if ( nParams < 2 || nItemType [ 1 ] != 1 ) {
                    reportStatementError ( "Syntax error - expected: variable *= expressions" 
                        + nItemType[1] );
                    return ( false );
                }
                return ( true );

            case 391: // /=
                if ( nParams < 2 || nItemType [ 1 ] != 1 ) {
                    reportStatementError ( "Syntax error - expected: variable /= expressions" 
                        + nItemType[1] );
                    return ( false );
                }
                return ( true );

            case 392: // |=
                if ( nParams < 2 || nItemType [ 1 ] != 1 ) {
                    reportStatementError ( "Syntax error - expected: variable |= expressions" 
                        + nItemType[1] );
                    return ( false );
                }
                return ( true );

            case 402: // bayes
                removeListSeparators ();
                // bayes needs exactly two variable names after separators are removed.
                if ( nItems != 3 ) {
                    reportError ( "Syntax error - 2 arguments expected." );
                    return ( false );
                }
                for ( i = 1; i < nItems; i++ ) {
                    if ( nItemType [ i ] != 1 ) {
                        reportError ( "Syntax error - variable names expected" );
                        return ( false );
                    }
                }
                return true;

            case 501: // markmail
                // markmail needs exactly one parameter, whose type is not checked.
                if ( nParams != 1 ) {
                    reportStatementError ( "Syntax error - true or false expected" );
                    return ( false );
                }
                return ( true );

            default:
                // Any first word that is neither a built-in verb nor a loaded extension verb ends
                // up here.
                sMsg = "Syntax error - unrecognized statement: " + sItem [ 0 ];
                reportStatementError ( sMsg );
                return ( false );
        }
    }            


	void reportError(String sMsg) {
		if (bErrorLog && sErrorLog.length() < MAX_LOG_SIZE) {
			sErrorLog.append(sMsg);
			sErrorLog.append(System.getProperty("line.separator"));
		}
		addToExecutionLog(sMsg);
		if (bCompiling) {
			nCompilationErrors ++;
		} else {
			if (!bIgnoreErrors) {
				nErrors ++;
			}
		}
	}
	
	void reportStatementError(String sMsg) {
		String sStmt = new String(currStatement());
    if (bCompiling) {
      nCompilationErrors ++;
    } else {
      nErrors ++;
    }
    if (bErrorLog && sErrorLog.length() < MAX_LOG_SIZE) {
      sErrorLog.append(sStmt);
      sErrorLog.append(System.getProperty("line.separator"));
      sErrorLog.append(sMsg);
      sErrorLog.append(System.getProperty("line.separator"));
    }
    addToExecutionLog(sStmt);
    addToExecutionLog(sMsg);
	}

	String currStatement() {
		// TODO: need method to reassemble statement from tokens that tries to approximate original statement text

		String sLine = new String();

		boolean bAssignment = false;

		for (int i = 0; i < nItems; i++) {
			if (!sLine.equals("")) {
				if (!sItem[i].equals(",")) {	// Don't precede commas with blanks
					sLine = sLine + " ";
				}
			}
			if (bAssignment) {
				sLine = sLine + sItem[i] + " " + sItem[i-1];
				bAssignment = false;
				// TODO: need logic for decimal
			} else if (sItem[i].equals("=") && i == 0) {
				bAssignment = true;
			} else {
				sLine = sLine + sItem[i];
			}
		}
		return sLine;
	}

	void addToExecutionLog(String sMsg) {

		if (bExecutionLog && sExecutionLog.length() < MAX_LOG_SIZE) {

			long dNow = System.currentTimeMillis();
			long nElapsed = dNow - dStartRun;
			String sLine = new StringBuffer("0000").append(nElapsed).toString();
			int nLen = sLine.length();
			sLine = sLine.substring(nLen - 4, nLen);
			sExecutionLog.append(sLine );
			sExecutionLog.append("  ");
			sExecutionLog.append(sMsg);
			sExecutionLog.append(System.getProperty("line.separator"));
		}
	}

	void writeStatementTokens() {
		int nLen;
		int nPos;

		if (nItems == 0) return;	// don't create tokens for blank statements (null)
		// number of items in statement
		token[nTokens++] = (char) nItems;
		for (int i = 0;i < nItems;i++) {
			// Item type
			token[nTokens++] = (char) nItemType[i];
			// Item pointer
			token[nTokens++] = (char) nItemIndex[i];
			nLen = sItem[i].length();
			for (nPos = 0;nPos<nLen;nPos++) {
				token[nTokens++] = sItem[i].charAt(nPos);
			}
			token[nTokens++] = '\u0000';
		}
	}

	public int getCurrentID(String sType) {
		initIDs();
		
		int nTypeIndex = -1;
		
		for (int nType = 0; nType < nIDTypes; nType++) {

			if (sIDType[nType].equals(sType))
				return nIDCurrent[nType];
		}
		
		return -1;
	}
	
	public int getID(String sType, String sID, boolean bAutoAdd) {

		initIDs();

		// Validate type ID
		int nTypeIndex = -1;
		for (int nType = 0; nType < nIDTypes; nType++) {

			if (sIDType[nType].equals(sType)) {
				nTypeIndex = nType;
				nType = nIDTypes;
			}
		}
		if (nTypeIndex == -1) {
			/* If type ID not already defined, perform a one-time initialization
			 * of it */
			nTypeIndex = nIDTypes++;
			sIDType[nTypeIndex] = sType;
			nIDCount[nTypeIndex] = 0;
			nIDCurrent[nTypeIndex] = -1;
		}

		if (sID.substring(0,1).equals("#"))  sID = sID.substring(1);

		sID = sID.trim();
		sID = sID.toLowerCase();
		
		for (int nID = 0; nID < nIDCount[nTypeIndex]; nID++) {
			if (sIDName[nTypeIndex][nID].equals(sID))
				return nID;
		}
		if (bAutoAdd) {
			int nIDIndex = nIDCount[nTypeIndex]++;
			if (nIDIndex >= MAX_IDS)
				show("Out of Memory Error", "The maximum number of IDs has been exceeded");
			sIDName[nTypeIndex][nIDIndex] = sID;
			nIDCurrent[nTypeIndex] = nIDIndex;
			return nIDIndex;
		} else {
			return -1;
		}
	}
	
	private void initIDs() {
		// Initialize ID type and name storage one time only
		if (!bIDs) {
			nIDTypes = 0;
			sIDType = new String[MAX_ID_TYPES];
			nIDCount = new int[MAX_ID_TYPES];
			nIDCurrent = new int[MAX_ID_TYPES];
			sIDName = new String[MAX_ID_TYPES][MAX_IDS];
			bIDs = true;
		}
	}

  private void executeTokenStream() {
    int i;

    if (bThread) {
      nLoc = nThreadStartLoc;
      nLastControlType = 7;
    } else {
      nLoc = 0;
      nLastControlType = 0;
    }
    sValue = "";
    bFailed = false;
    bCall = false;
    bGoto = false;
    bExit = false;
    bReturn = false;
    nOutputFormat = 0; // DIRECTIVE: Default output format
    vars.bAutoDeclare = true; // DIRECTIVE: Default autodeclare setting
    bMathFloat = false; // DIRECTIVE: Default non-integer arithmetic = integer
    nLoops = 0;
    nBlockLevel = 0;
    bSkipBlock = false;
    nSkipBlockCount = 0;
    nThreadsSpawned = 0;
    nActiveThreads = 0;
    bMatchIgnoreCase = true; // DIRECTIVE: Default string matching case sensitivity
    bInRecord = false;
    sFieldDelimiter = ","; // DIRECTIVE: Default field delimiter = ","
    sRecordDelimiter = ""; // DIRECTIVE: Default record delimiter =
    String sQuoteDelimiter = ""; // DIRECTIVE: Default quote delimiter =
    bTraceProceed = false;
    nTimeout = 0;
    sPadValue = "";
    bErrorTrap = false;
    nConditionVar = -1;
    bInCondition = false;
    sIClabel = "";
    nICline = 0;

    if (!bThread)  vars.clear();

    // Loop across all tokens
    while (!bExit && nLoc < nTokens) {

      nCurrStatementLoc = nLoc;
      nItems = (int) token[nLoc++];   // number of items in this line
      nParams = nItems-1; // possible parameters for this line
      nICline++;
      sLoc = new StringBuffer("").append(nLoc - 1).append("/  ").toString();

      // Process all of this line's items
      for(i=0;i<nItems;i++){
        nItemType[i] = token[nLoc++]; // get item type
        nItemIndex[i] = token[nLoc++]; // get index
        sValue = "";
        // Get next string character by character
        while ((c = token[nLoc++]) != '\u0000') {
          if ( c != 0 ) {
            sValue = new StringBuffer().append(sValue).append(c).toString();
          }
        }
        sItem[i] = sValue;
      }

      //  while skipping a block, skip every statement up to its matching closing brace
      bSkip = false;
      if (bSkipBlock) {
        if (sItem[0].equals("{")) {
          nSkipBlockCount++;
        } else if (sItem[0].equals("}")) {
          nSkipBlockCount--;
          bSkipBlock = !(nSkipBlockCount == 0);
          nLastControlType = nBlockType[nSkipBlockCount];
        }
        bSkip = true;
      }

      // Handle debugging
      if (traceListener != null && !bSkip) {
        for (int r = 0; r < nRefs; r++) {
          if (nRef[r] == nCurrStatementLoc) {
            sIClabel = sRef[r];
            nICline = 0;
            r = nRefs;
          }
        }
      }

      if (traceListener != null && !bSkip && !bTraceProceed) {
        Integer intErrors = new Integer(nErrors);

        String sTrace1 = new String("Location: ");

        String sTrace2 = new String("");

        String sTrace3 = new String("Condition: Success");

        String sTrace4 = new String(new StringBuffer("Errors: ").append(intErrors).toString());

        String sTrace5 = new String(sInput);

        String sTrace6 = new String(sOutput.toString());

        if (sIClabel.equals(""))  // no label set, must be from main
          sTrace1 = new StringBuffer().append(sTrace1).append("<top> + ").append(nICline).toString();
        else
          if (nICline == 0) // must be a line just after a label
            sTrace1 = new StringBuffer().append(sTrace1).append(sIClabel).toString();
          else {// must be at the line after a goto from some other label
            Integer intTemp = new Integer(nICline);
            sTrace1 = new StringBuffer().append(sTrace1).append(sIClabel).append(" + ").append(intTemp).toString();
          }

        // format trace output row
        sTrace2 = sItem[0];
        for ( i = 1; i < nItems; i++) {
          sTrace2 = new StringBuffer().append(sTrace2).append(" ").toString();
          if ( nItemType[i] == 2 ) sTrace2 = new StringBuffer().append(sTrace2).append("\"").toString();
          sTrace2 = new StringBuffer().append(sTrace2).append(sItem[i]).toString();
          if ( nItemType[i] == 2 ) sTrace2 = new StringBuffer().append(sTrace2).append("\"").toString();
        }

        if (bFailed) sTrace3 = "Condition: Failure";

        int nReturnVal = traceListener.doDebugger(nRunID, sTrace1, sTrace2, sTrace3, sTrace4, sTrace5, sTrace6, new Variables(vars), new Stack(stack));

        // Handle Proceed, or Stop debugger return values
        switch (nReturnVal) {
          case 1 : {
            bSkip = true; // Skip one statement execution
            break;}
          case 2 : {
            bTraceProceed = true; // Run on without further tracing
            break;}
          case 3 : {
            bSkip = true; // Skip this statement
            bExit = true; // Exit from script
            break;}
        } // end of switch
      } // end of if trace

      if (!bSkip) {
        try {
          executeStatement();
        }
        catch (Exception e) {
          reportError(new StringBuffer("NQL::executeTokenStream - exception occurred executing statement ").append(currStatement()).toString());
        }
      }

      // Handle timeout monitoring
      if (monitorListener != null || nTimeout != 0) {
        long nElapsedTime = System.currentTimeMillis() - msStartTime;
        nElapsedTime = nElapsedTime / 1000;
        if (nTimeout != 0 && nElapsedTime >= nTimeout) {
          addToExecutionLog("Script stopped - timeout exceeded");
          bExit = true;
        }
        if (monitorListener != null && !monitorListener.doMonitor(nRunID, (int) nElapsedTime)) {
          addToExecutionLog("Script aborted on command of calling program.");
          bExit = true;
        }
      }

      // Process AbortOnError setting
      if (bAbortOnError && nErrors > 0) bExit = true;

      // Process ErrorTrap setting
      if (nErrors > 0 && bErrorTrap) bGoto = true;

      // process a CALL statement from just above
      if (bCall) {
        if (checkCallStack()) {
          // Jump to the called label
          bGoto = true;
          bCall = false;
        } else {
          nLoc = nTokens;
          bFailed = true;
        }
      }

      // Process RETURN statement
      if (bReturn) {
        if (nCallStack > 0) {
          // return to the saved address & pop the stack
          nCallStack--;
          nLoc = nReturnAddress[nCallStack];
        } else {
          reportError("Return without Call");
        }
        bReturn = false;
      }

      // process a GOTO statement from just above
      if (bGoto) {

        int nIndex = -1;
        // Process ErrorTrap GOTO
        if (bErrorTrap) {
          sLabel = sErrorTrap;
          bErrorTrap = false;
        }

        if (!sLabel.equals(null)) {
        }

        nIndex = indexReference(sLabel);
        if (nIndex == -1){
          reportError(new StringBuffer("Label not found: ").append(sLabel).toString());
        } else {
          nLoc = nRef[nIndex];
        }

        bGoto = false;
      }
    }

    // Before exiting, wait for spawned thread(s) to complete
    if (nActiveThreads > 0) {
      addToExecutionLog("Waiting for spawned threads to complete");
      while (nActiveThreads > 0) {
        try {
          Thread.currentThread();
          Thread.yield();
        }
        catch (Exception e) {}
      }
    }

    // Handle implied end of record processing, if necessary
    if (bInRecord) {
      if (!sRecordTag.equals("")) {
        output(new StringBuffer("</").append(sRecordTag).append(">").toString());
      }
      bInRecord = false;
    }
  }

  /**
   * Replaces the keywords true and false in the current statement with the values 1 and 0.
   */
  public void replaceConstants() {
   // DIRECTIVE: true and false keywords
    for (int i = 0; i < nItems; i++) {
      if (nItemType[i] == 1) {
        String sValue = sItem[i];
        sValue = sValue.toLowerCase();
        if (sValue.equals("true")) {
          sItem[i] = "1"; 
          nItemType[i] = 2;
        }
        if (sValue.equals("false")) {
          sItem[i] = "0";
          nItemType[i] = 2;
        }
      }
    }
  }

/*
 *  Item types used in the expression item list:
 *
 *    1 = variable
 *    2 = value
 *    3 = function
 *    4 = operator
 */

    /////////////////////////////////////////////////////////////////////
    // ReduceExpressions
    //
    //   Reduce the array of expression terms and operators by
    //   evaluating the operators and substituting the single value for
    //   the text of the expression.
    //
    //   Eliminates the [term][operator][term] discreet operation
    //   and substitutes the value of the result in place.
    //
    //   Operators are evaluated in passes; pass 5 evaluates all of them:
    //
    //     0) * /                                  (multiplication / division)
    //     1) + -                                  (addition / subtraction)
    //     2) | & = |= += -= *= /= PAD             (concatenation, assignment, pad)
    //     3) == != <> < <= > >= ~ LIKE            (comparison, pattern matching)
    //     4) && || AND OR ^& ^| FUZZYAND FUZZYOR  (logical, fuzzy operators)
    //
    /////////////////////////////////////////////////////////////////////
    public void reduceExpressions()
    {
        // Works in place on sItem, nItemType and nItemIndex, with nItems as the live length. On
        // success the list holds the reduced values; on error, reportError is called and the
        // method returns early.
        try
        {
            int i = 0;
            int j = 0;
            int nArg1Type = 0; //type of argument 1 (prior to operator): 1=variable, 2=constant
            int nArg2Type = 0; //type of argument 2 (after the operator): 1=variable, 2=constant
            int nOprType = 0;  //type of operator
            int nVar1 = 0;
            int nVarIndex = 0;
            int nReductions = 0;
            String sOpr = "";
            String sValue1 = "";
            String sValue2 = "";

            boolean bArg1MustBeIdentifier = false;
            boolean bDoOperation = false;

            boolean bShiftListBy1 = false;
            boolean bShiftListBy2 = false;

            /////////////////////////////////////////////////////////////
            // CONVERT VARIABLES TO THEIR VALUES
            /////////////////////////////////////////////////////////////
            for(i=1; i<nItems; i++)
            {
                // Starts at 1, so item 0 is never converted here. A variable directly followed by
                // a single "=" keeps type 1, so the assignment can look up its index and write to
                // it.
                if(nItemType[i] == 1)
                {
                    // If a variable and not on the left side of equation, get the variable value.
                    // Left side refers to the variable to assign a value to.
                    if(!((i+1 < nItems) && (i+1 < nItems) && (sItem[i+1].equals("="))))
                    {
                        sItem[i] = vars.getVar(sItem[i]);
                        nItemType[i] = 2;
                    }
                }
            }

            // For these verbs a single "=" is a comparison.
            if((nVerb == 84) || (nVerb == 85))
            {
                // This runs after variables were converted, so a variable left of "=" is still
                // type 1 even when that "=" becomes a comparison. The type-1 branch of the first
                // argument switch then fetches its value.
                for(i=0; i<nItems; i++)
                {
                    if((nItemType[i] == 4) && (sItem[i].equals("=")))
                    {
                        sItem[i] = "==";
                    }
                }
            }

            // Passes 0 to 4 each evaluate only their own tier of operators, and pass 5 evaluates
            // all of them together. In 2 + 3 * 4, pass 0 reduces 3 * 4 to 12 and pass 1 then gives
            // 14.
            for(int nPass=0; nPass<=5; nPass++)
            {

                // Auto Concatenation
                autoConcatenate();
                // Remove Spurious Parentheses
                while(removeSpuriousParentheses())
                {
                    // This is still inside the body of the current for iteration, so setting nPass
                    // to 0 makes this iteration run as pass 0. It is not skipped ahead to pass 1.
                    nPass = 0;  // restart
                    autoConcatenate();
                }

                //
                //   Create equation for evaluation of four terms:
                //
                //        arg1, operator, arg2, replacement
                //
                //   Examine each item of expression from left to right, then the
                //   assignments in reverse order, until we get to both operator arguments.
                //
                // When item 0 is a function (type 3), i stops at 3, so the function name can never
                // be taken as a left argument. Otherwise i stops at 2 and item 0 may be one.
                int nMax = (nItemType[0] == 3 ? 3 : 2);
                // The first scan runs left to right, so operators of the same pass group from the
                // left: for 8 - 3 - 2, the pass first reduces 8 - 3 to 5 and then 5 - 2 to 3. The
                // second scan runs right to left and does the assignments, which group from the
                // right: a = b = 3 sets b first, then a.
                boolean bLeftToRight = true;
                i = nMax;
                while(bLeftToRight || (i >= nMax))
                {
                    if(bLeftToRight && (i >= nItems))
                    {
                        bLeftToRight = false;
                        i = nItems-1;
                        continue;
                    }
                    // Check if both arguments and operator are defined yet.
                    nArg1Type = nItemType[i-2];
                    nOprType  = nItemType[i-1];
                    nArg2Type = nItemType[i];
                    sOpr = sItem[i-1];
                    // The flags are reset for every triple, so a shift from an earlier step never
                    // carries over.
                    bDoOperation = false;
                    bShiftListBy1 = false;
                    bShiftListBy2 = false;

                    // An operation needs the pattern value-or-variable, operator,
                    // value-or-variable. Commas are excluded so that list arguments are never
                    // combined with each other.
                    if(((nArg1Type==1) || (nArg1Type==2)) && (nOprType==4) && ((nArg2Type==1) || (nArg2Type==2))
                            && !(sOpr.equals(",")))
                    {
                        bDoOperation = true;
                    }

                    if(bDoOperation)
                    {
                        // Get argument 1, data or variable to retrieve data from.
                        switch(nArg1Type)
                        {
                            case 1: // variable type
                                // nVar1 is assigned only here. The assignment cases write back
                                // through it, so they use the variable index found for the left
                                // argument of this triple.
                                nVar1 = vars.getVarIndex(sItem[i-2]);  // set destination variable
                                sValue1 = vars.getVar(nVar1);         // first arg is left side
                                break;

                            case 2: // items are values
                                sValue1 = sItem[i-2];       // first arg is left side
                                break;

                            default:
                                sValue1 = "";
                                reportError("Syntax error - improper combination of operators and terms.");
                                return;
                        }

                        // Get argument 2, data or variable to retrieve data from.
                        switch(nArg2Type)
                        {
                            case 1: // variable type
                                nVarIndex = vars.getVarIndex(sItem[i]);  // index of source variable
                                sValue2 = vars.getVar(nVarIndex);         // second arg is right side
                                break;

                            case 2: // items are values
                                sValue2 = sItem[i];          // second arg is right side
                                break;

                            default:
                                sValue2 = "";
                                reportError("Syntax error - improper combination of operators and terms.");
                                return;
                        }

                        /////////////////////////////////////////////////////////////
                        // PERFORM OPERATION
                        /////////////////////////////////////////////////////////////
                        //
                        /*
                         *   Peform the actual operation and replace the result back into
                         *   the leftmost argument's cell.
                         */
                        bArg1MustBeIdentifier = false; // default

                        // Determine the operator
                        int nOprIndex = -1;

                        ///////////////////
                        // Concatenation //
                        ///////////////////

                        //Floating point
                        if(bMathFloat)
                        {
                            if(sOpr.equals("|"))         nOprIndex = 0;
                            else if(sOpr.equals("&"))    nOprIndex = 0;

                            else if(sOpr.equals("+"))    nOprIndex = 1;
                            else if(sOpr.equals("-"))    nOprIndex = 2;
                            else if(sOpr.equals("*"))    nOprIndex = 3;
                            else if(sOpr.equals("/"))     nOprIndex = 4;
                        }
                        else //Integer arithmetic
                        {
                            if(sOpr.equals("|"))       nOprIndex = 0;
                            else if(sOpr.equals("&"))  nOprIndex = 0;

                            else if(sOpr.equals("+"))  nOprIndex = 1;
                            else if(sOpr.equals("-"))  nOprIndex = 2;
                            else if(sOpr.equals("*"))  nOprIndex = 3;
                            else if(sOpr.equals("/"))  nOprIndex = 4;
                        }

                        // Starts a new if chain. "=" matches nothing above, and any operator
                        // matched nowhere leaves -1, which falls to the default error.
                        if(sOpr.equals("="))          nOprIndex = 6;

                        else if(sOpr.equals("|="))   {nOprIndex =  7; bArg1MustBeIdentifier = true;}
                        else if(sOpr.equals("+="))   {nOprIndex =  8; bArg1MustBeIdentifier = true;}
                        else if(sOpr.equals("-="))   {nOprIndex =  9; bArg1MustBeIdentifier = true;}
                        else if(sOpr.equals("*="))   {nOprIndex = 10; bArg1MustBeIdentifier = true;}
                        else if(sOpr.equals("/="))   {nOprIndex = 11; bArg1MustBeIdentifier = true;}

                        else if(sOpr.equals("=="))   nOprIndex = 12;
                        else if(sOpr.equals("!="))   nOprIndex = 13;
                        else if(sOpr.equals("<>"))   nOprIndex = 13;  // synonym for !=


                        else if(sOpr.equals("<"))    nOprIndex = 14;
                        else if(sOpr.equals("<="))   nOprIndex = 15;

                        else if(sOpr.equals(">"))    nOprIndex = 16;
                        else if(sOpr.equals(">="))   nOprIndex = 17;

                        else if(sOpr.equals("&&"))   nOprIndex = 18;
                        else if(sOpr.equals("AND"))  nOprIndex = 18;

                        else if(sOpr.equals("||"))   nOprIndex = 19;
                        else if(sOpr.equals("OR"))   nOprIndex = 19;

                        else if(sOpr.equals("("))    nOprIndex = 20;
                        else if(sOpr.equals(")"))    nOprIndex = 21;

                        else if(sOpr.equals("~"))    nOprIndex = 22;
                        else if(sOpr.equals("LIKE")) nOprIndex = 22;

                        // PAD function when two operands
                        else if(sOpr.equals("PAD"))  nOprIndex = 23;

                        else if(sOpr.equals("^&"))   nOprIndex = 24;
                        else if(sOpr.equals("FUZZYAND"))  nOprIndex = 24;

                        else if(sOpr.equals("^|"))   nOprIndex = 25;
                        else if(sOpr.equals("FUZZYOR"))  nOprIndex = 25;

                        // The left-to-right scan leaves assignments to the right-to-left one.
                        if(bLeftToRight && (nOprIndex >= 6) && (nOprIndex <= 11))
                        {
                            nOprIndex = 5;
                            bDoOperation = false;
                        }

                        // Check if argument1 needs to be variable
                        if(bArg1MustBeIdentifier)
                        {
                            // The check reads the item's type, so the left item must still be type
                            // 1 at this point.
                            if(nItemType[i-2] != 1)
                            {
                                reportError("Operator requires preceding argument to be a variable name: "+sOpr);
                                return;
                            }
                        }

                        switch(nOprIndex)
                        {
                            /////////////////////////////
                            // Concatenate
                            //////////////////////////////
                            case  0: //|
                                // Outside its pass, bDoOperation is cleared so that nothing is
                                // shifted and the scan steps one item left.
                                if((nPass==5) || (nPass==2)) //run concat on pass 2 or 5
                                {
                                    sItem[i-2] = sValue1 + sValue2;
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else
                                {
                                    bDoOperation = false;
                                }

                                break;


                            /////////////////////////////
                            // Addition
                            //////////////////////////////
                            case  1: //+
                                if((nPass==5) || (nPass==1))  //run add on pass 1 or 5
                                {
                                    if(bMathFloat)
                                    {
                                        sItem[i-2] = "" + (toFloat(sValue1) + toFloat(sValue2));
                                        sItem[i-2] = smartFloatFormat(sItem[i-2]);
                                    }
                                    else sItem[i-2] = "" + (toInt(sValue1) + toInt(sValue2));

                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;

                                break;

                            /////////////////////////////
                            // Subtraction
                            //////////////////////////////
                            case  2: //-
                                if((nPass==5) || (nPass==1))  //run subtract on pass 1 or 5
                                {
                                    if(bMathFloat)
                                    {
                                        sItem[i-2] = "" + (toFloat(sValue1) - toFloat(sValue2));
                                        sItem[i-2] = smartFloatFormat(sItem[i-2]);
                                    }
                                    else sItem[i-2] = "" + (toInt(sValue1) - toInt(sValue2));

                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;

                                break;

                            /////////////////////////////
                            // Multiplication
                            //////////////////////////////
                            case  3: //*
                                if((nPass==5) || (nPass==0)) //run multiplication on pass 0 or 5
                                {
                                    if(bMathFloat)
                                    {
                                        sItem[i-2] = "" + (toFloat(sValue1) * toFloat(sValue2));
                                        sItem[i-2] = smartFloatFormat(sItem[i-2]);
                                    }
                                    else sItem[i-2] = "" + (toInt(sValue1) * toInt(sValue2));
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Division
                            //////////////////////////////
                            case 4: //  /
                                if((nPass==5) || (nPass==0))
                                {
                                    if(bMathFloat)
                                    {
                                        // Division by zero does not stop evaluation. "ERR" becomes
                                        // an ordinary value (type 2) that later operators consume
                                        // like any other text.
                                        if(toFloat(sValue2) == 0f) sItem[i-2] = "ERR";
                                        else
                                        {
                                            sItem[i-2] = "" + (toFloat(sValue1) / toFloat(sValue2));
                                            sItem[i-2] = smartFloatFormat(sItem[i-2]);
                                        }
                                    }
                                    else
                                    {
                                        // Integer division truncates toward zero, so 7 / 2 gives 3
                                        // and -7 / 2 gives -3.
                                        if(toInt(sValue2) == 0) sItem[i-2] = "ERR";
                                        else sItem[i-2] = "" + (toInt(sValue1) / toInt(sValue2));
                                    }
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Unused
                            //////////////////////////////
                            case  5:
                                break;

                            /////////////////////////////
                            // Assignment - replace
                            //////////////////////////////
                            case  6:
                                if((nPass==5) || (nPass==2))
                                {
                                    // The assigned value also replaces the left cell, so the
                                    // assignment yields a value. This lets a = b = 3 pass 3 on to
                                    // a.
                                    vars.setVar(nVar1, sValue2);
                                    sItem[i-2] = sValue2;
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;

                                break;

                            /////////////////////////////
                            // Assignment - concatenate
                            //////////////////////////////
                            case  7:
                                if((nPass==5) || (nPass==2))
                                {

                                    sItem[i-2] = sValue1 + sValue2;
                                    // The concatenated text is both stored in the variable and
                                    // left as the expression value.
                                    vars.setVar(nVar1, sItem[i-2]);   //write back to variable
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;

                                break;

                            /////////////////////////////
                            // Assignment - add
                            //////////////////////////////
                            case  8:
                                if((nPass==5) || (nPass==2))
                                {
                                    if(bMathFloat)
                                    {
                                        sItem[i-2] = "" + (toFloat(sValue1) + toFloat(sValue2));
                                        sItem[i-2] = smartFloatFormat(sItem[i-2]);
                                    }
                                    else sItem[i-2] = "" + (toInt(sValue1) + toInt(sValue2));

                                    vars.setVar(nVar1, sItem[i-2]);   //write back to variable
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Assignment - subtract
                            //////////////////////////////
                            case  9:
                                if((nPass==5) || (nPass==2))
                                {
                                    if(bMathFloat)
                                    {
                                        sItem[i-2] = "" + (toFloat(sValue1) - toFloat(sValue2));
                                        sItem[i-2] = smartFloatFormat(sItem[i-2]);
                                    }
                                    else sItem[i-2] = "" + (toInt(sValue1) - toInt(sValue2));

                                    vars.setVar(nVar1, sItem[i-2]);    //write back to var
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Assignment - multiply
                            //////////////////////////////
                            case 10:
                                if((nPass==5) || (nPass==2))
                                {
                                    if(bMathFloat)
                                    {
                                        sItem[i-2] = "" + (toFloat(sValue1) * toFloat(sValue2));
                                        sItem[i-2] = smartFloatFormat(sItem[i-2]);
                                    }
                                    else sItem[i-2] = "" + (toInt(sValue1) * toInt(sValue2));

                                    vars.setVar(nVar1, sItem[i-2]);    //write back to var
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Assignment - divide
                            //////////////////////////////
                            case 11:
                                if((nPass==5) || (nPass==2))
                                {
                                    if(bMathFloat)
                                    {
                                        if(toFloat(sValue2) == 0f) sItem[i-2] = "ERR";
                                        else sItem[i-2] = "" + (toFloat(sValue1) / toFloat(sValue2));
                                    }
                                    else
                                    {
                                        if(toInt(sValue2) == 0) sItem[i-2] = "ERR";
                                        else sItem[i-2] = "" + (toInt(sValue1) / toInt(sValue2));
                                    }
                                    nItemType[i-2] = 2;
                                    vars.setVar(nVar1, sItem[i-2]);     //write back to variable

                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Comparison - equal-to
                            //////////////////////////////
                            case 12:
                                if((nPass==5) || (nPass==3))
                                {
                                    // Case folding applies only to == and != because these compare
                                    // text. The ordering comparisons are numeric and ignore this
                                    // flag.
                                    if(bMatchIgnoreCase)
                                    {
                                        sValue1 = sValue1.toLowerCase();
                                        sValue2 = sValue2.toLowerCase();
                                    }

                                    if(sValue1.equals(sValue2))   // values are equal
                                    {
                                        // Comparison and logical results are the text "1" or "0",
                                        // which the logical operators later read back as numbers.
                                        sItem[i-2] = "1";        // result is "true"
                                    }
                                    else
                                    {
                                        sItem[i-2] = "0";
                                    }
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Comparison - not-equal-to
                            //////////////////////////////
                            case 13:
                                if((nPass==5) || (nPass==3))
                                {
                                    if(bMatchIgnoreCase)
                                    {
                                        sValue1 = sValue1.toLowerCase();
                                        sValue2 = sValue2.toLowerCase();
                                    }

                                    if(!sValue1.equals(sValue2))   // values are not equal
                                    {
                                        sItem[i-2] = "1";  //result is "true", data not equal to data.
                                    }
                                    else
                                    {
                                        sItem[i-2] = "0";
                                    }
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Comparison - less-than
                            //////////////////////////////
                            case 14:
                                if((nPass==5) || (nPass==3))
                                {
                                    if(bMathFloat)
                                    {
                                        if(toFloat(sValue1) < toFloat(sValue2))
                                        {
                                            sItem[i-2] = "1";        // result is "true"
                                        }
                                        else
                                        {
                                            sItem[i-2] = "0";
                                        }
                                    }
                                    else
                                    {
                                        if(toInt(sValue1) < toInt(sValue2))
                                        {
                                            sItem[i-2] = "1";        // result is "true"
                                        }
                                        else
                                        {
                                            sItem[i-2] = "0";
                                        }
                                    }
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Comparison - less-or-equal
                            //////////////////////////////
                            case 15:
                                if((nPass==5) || (nPass==3))
                                {
                                    if(bMathFloat)
                                    {
                                        if(toFloat(sValue1) <= toFloat(sValue2))
                                        {
                                            sItem[i-2] = "1";        // result is "true"
                                        }
                                        else
                                        {
                                            sItem[i-2] = "0";
                                        }
                                    }
                                    else
                                    {
                                        if(toInt(sValue1) <= toInt(sValue2))
                                        {
                                            sItem[i-2] = "1";        // result is "true"
                                        }
                                        else
                                        {
                                            sItem[i-2] = "0";
                                        }
                                    }
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Comparison - greater-than
                            //////////////////////////////
                            case 16:
                                if((nPass==5) || (nPass==3))
                                {
                                    if(bMathFloat)
                                    {
                                        if(toFloat(sValue1) > toFloat(sValue2))
                                        {
                                            sItem[i-2] = "1";        // result is "true"
                                        }
                                        else
                                        {
                                            sItem[i-2] = "0";
                                        }
                                    }
                                    else
                                    {
                                        if(toInt(sValue1) > toInt(sValue2))
                                        {
                                            sItem[i-2] = "1";        // result is "true"
                                        }
                                        else
                                        {
                                            sItem[i-2] = "0";
                                        }
                                    }
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Comparison - greater-or-equal
                            //////////////////////////////
                            case 17:
                                if((nPass==5) || (nPass==3))
                                {
                                    if(bMathFloat)
                                    {
                                        if(toFloat(sValue1) >= toFloat(sValue2))
                                        {
                                            sItem[i-2] = "1";        // result is "true"
                                        }
                                        else
                                        {
                                            sItem[i-2] = "0";
                                        }
                                    }
                                    else
                                    {
                                        if(toInt(sValue1) >= toInt(sValue2))
                                        {
                                            sItem[i-2] = "1";        // result is "true"
                                        }
                                        else
                                        {
                                            sItem[i-2] = "0";
                                        }
                                    }
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Logical - AND
                            //////////////////////////////
                            case 18:
                                if((nPass==5) || (nPass==4))
                                {

                                    if(bMathFloat)
                                    {
                                        // A value counts as true when it is non-zero in the
                                        // current arithmetic mode.
                                        if(toFloat(sValue1) != 0f && (toFloat(sValue2) != 0f))
                                        {
                                            sItem[i-2] = "1";
                                        }
                                        else
                                        {
                                            sItem[i-2] = "0";
                                        }
                                    }
                                    else
                                    {
                                        if(toInt(sValue1) != 0 && (toInt(sValue2) != 0))
                                        {
                                            sItem[i-2] = "1";
                                        }
                                        else
                                        {
                                            sItem[i-2] = "0";
                                        }
                                    }
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Logical - OR
                            //////////////////////////////
                            case 19:
                                if((nPass==5) || (nPass==4))
                                {
                                    if(bMathFloat)
                                    {
                                        // The result is 0 only when both operands are zero; any
                                        // non-zero operand gives 1.
                                        if(toFloat(sValue1) == 0f && (toFloat(sValue2) == 0f))
                                        {
                                            sItem[i-2] = "0"; // not true
                                        }
                                        else
                                        {
                                            sItem[i-2] = "1";      // one or the other is #0
                                        }
                                    }
                                    else
                                    {
                                        if(toInt(sValue1) == 0 && (toInt(sValue2) == 0))
                                        {
                                            sItem[i-2] = "0"; // not true
                                        }
                                        else
                                        {
                                            sItem[i-2] = "1";      // one or the other is #0
                                        }
                                    }

                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Parentheses - open
                            //////////////////////////////
                            case 20:
                                bDoOperation = false;
                                break;

                            /////////////////////////////
                            // Parentheses - close
                            //////////////////////////////
                            case 21:
                                bDoOperation = false;
                                break;


                            // LIKE - always evaluates to "0"
                            case 22:
                                if((nPass==5) || (nPass==3))
                                {
                                    sItem[i-2] = "0";
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;


                            // PAD - pads the left value with sPadValue up to the
                            // given size, or truncates it to that size.
                            case 23:
                                if((nPass==5) || (nPass==2))
                                {   //run pad on pass 2 or 5
                                    // The size comes from the right operand, and the operand to
                                    // pad or cut is on the left. sPadValue is appended once per
                                    // missing character, so a pad string longer than one character
                                    // overshoots the size. "ab" PAD 5 with pad "." gives "ab...",
                                    // and "abcdef" PAD 3 gives "abc".
                                    int nSize = toInt(sValue2);
                                    int nLen = sValue1.length();
                                    if(nSize >= nLen)
                                    {
                                        StringBuffer buff = new StringBuffer(sValue1);
                                        for(int n=nLen; n<nSize; n++)
                                        {
                                            buff.append(sPadValue);
                                        }
                                        sValue1 = buff.toString();
                                    }
                                    else
                                    {
                                        // A negative size makes substring throw, which the catch
                                        // at the end of the method reports.
                                        sValue1 = sValue1.substring(0,nSize);
                                    }
                                    sItem[i-2] = sValue1;
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;


                            // (^&) Fuzzy AND - the smaller value
                            case 24:

                                if((nPass==5) || (nPass==4))
                                {

                                    // Fuzzy AND always compares as floating point, whatever
                                    // bMathFloat is. It returns the original text of the smaller
                                    // operand, and the left one on a tie, so "0.50" ^& "1" gives
                                    // "0.50".
                                    if(toFloat(sValue1) <= toFloat(sValue2))
                                    {
                                        sItem[i-2] = sValue1;
                                    }
                                    else
                                    {
                                        sItem[i-2] = sValue2;
                                    }
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            // (^|) Fuzzy OR - the larger value
                            case 25:

                                if((nPass==5) || (nPass==4))
                                {

                                    // Fuzzy OR also compares as floating point and returns the
                                    // original text of the larger operand, and the left one on a
                                    // tie.
                                    if(toFloat(sValue1) >= toFloat(sValue2))
                                    {
                                        sItem[i-2] = sValue1;
                                    }
                                    else
                                    {
                                        sItem[i-2] = sValue2;
                                    }
                                    nItemType[i-2] = 2;
                                    bShiftListBy2 = true;
                                }
                                else bDoOperation = false;
                                break;

                            // Only operators missing from the lookup above reach this branch;
                            // every mapped index has its own case.
                            default:
                                reportError("Unrecognized operator: "+sOpr);
                                return;
                        } // of PERFORM OPERATION
                    }

                    ////////////////////////////////////////////////
                    // DELETE OPERATOR
                    ////////////////////////////////////////////////
                    if(bShiftListBy1)
                    {
                        for(j=i-1; j<nItems; j++)
                        {
                            sItem[j] = sItem[j+1];
                            nItemType[j] = nItemType[j+1];
                            nItemIndex[j] = nItemIndex[j+1];
                        }
                        i--;
                        nItems--;
                        nReductions++;
                    }

                    ////////////////////////////////////////////////
                    // DELETE OPERATOR & RIGHT ARGUMENT
                    ////////////////////////////////////////////////
                    //
                    //   The result stays in the left argument's cell; the
                    //   operator and right argument are removed from the list.
                    if(bShiftListBy2)
                    {
                        // Moves everything from i+1 onward two cells left, over the operator and
                        // the right argument. The loop reads up to index nItems+1, so the arrays
                        // must keep two spare cells beyond nItems.
                        for(j=i-1; j<nItems; j++)
                        {
                            sItem[j] = sItem[j+2];
                            nItemType[j] = nItemType[j+2];
                            nItemIndex[j] = nItemIndex[j+2];
                        }
                        // The result sits in cell i-2. Scanning left to right, i stays, so the
                        // result is the left argument of the next operator; scanning right to
                        // left, i then points at the result, the right argument of the next
                        // operator to its left.
                        if(!bLeftToRight) i-=2;
                        nItems-=2;
                        nReductions++;
                    }

                    // If no operation was performed, move on to the next operator.
                    if(!bDoOperation)
                    {
                        if(bLeftToRight) i++;
                        else i--;
                    }
                    // Runs after every step because a reduction can leave a value next to a value,
                    // or a parenthesis around a single value, which the next triple would
                    // otherwise not match.
                    autoConcatenate();
                    // Remove Spurious Parentheses
                    while(removeSpuriousParentheses())
                    {
                        // Setting nPass to -1 makes the rest of this scan a no-op, because no
                        // operator's pass test matches -1. The scan then runs i down to the end of
                        // the list, and the for increment restarts evaluation at pass 0 on the
                        // whole list, so operators freed from parentheses get full precedence
                        // handling.
                        nPass = -1;  // restart
                        bLeftToRight = false;
                        i = nItems -1;
                        autoConcatenate();
                    }
                } // of loop that advances through all items in expression
            }// of for(nPass);
            // Commas are removed only after all passes, so until then they keep neighbouring list
            // arguments from being reduced together.
            removeListSeparators();
            /////////////////////////////////////////////////////////////
            // ERROR CHECK
            /////////////////////////////////////////////////////////////
            for(i=0; i<nItems; i++)
            {
                // Report error if any parentheses remain
                if(nItemType[i]==4 && (sItem[i].equals("(") || sItem[i].equals(")")))
                {
                    reportError("Syntax error: unresolved parentheses in expression");
                    return;
                }
                // Check for adjacent operators
                if(i<nItems-1 && nItemType[i]==4 && nItemType[i+1]==4 && !sItem[i].equals(",") && !sItem[i+1].equals(","))
                {
                    reportError("Syntax error: adjacent operators in expression");
                    return;
                }
            }

        }   // of try
        catch(Exception e)
        {
            // Any runtime exception ends up here, for example a negative PAD size. Items already
            // reduced keep their new text, so the list is left partly reduced.
            reportError("Exception in ReduceExpressions()");
        }
    }

	void OldReduceExpressions() {
		evaluateVariables();
		int nCur = nItems - 1;
		boolean bResult = false;
		autoConcatenate();
		// Reduces value, operator, value triples from right to left. nCur - 2 never goes below 1,
		// so item 0 is never an operand. Example: kw 3 + 4 makes item 1 "7" and nItems 2.
		while(nCur > 2) {
			if(nItemType[nCur - 1] == 4) {	// operator
				String sValue1 = "";
				String sValue2 = "";
				String sOpr = "";
				boolean bShift = false;
				switch(nItemType[nCur - 2]) {
				case 1:	// identifier
					sValue1 = vars.getVar(sItem[nCur - 2]);
					break;
				case 2:	// literal
					sValue1 = sItem[nCur - 2];
					break;
				case 4:	// operator
					// Operator and ID tag operands contribute an empty value.
					break;
				case 5:	// 5 = ID TAG
					break;
				default:
					reportStatementError("Error - unrecognized data type " + nItemType[nCur - 2] + " (" + sItem[nCur - 2] + ")");
					break;
				}

				sOpr = sItem[nCur - 1];
			
				switch(nItemType[nCur]) {
				case 1:	// identifier
					sValue2 = vars.getVar(sItem[nCur]);
					break;
				case 2:	// literal
					sValue2 = sItem[nCur];
					break;
				case 4:	// operator
					break;
				case 5:	// ID TAG
					break;
				default:
					reportStatementError("Error - unrecognized data type " + nItemType[nCur] + " (" + sItem[nCur] + ")");
					break;
				}
			
				int nOpr = 0;
				if(sOpr.equals("+"))
					nOpr = 1;
				else if(sOpr.equals("-"))
					nOpr = 2;
				else if(sOpr.equals("*"))
					nOpr = 3;
				else if(sOpr.equals("/"))
					nOpr = 4;
				else if(sOpr.equals("&"))
					nOpr = 11;
				else if(sOpr.equals("|"))
					nOpr = 11;
				else if(sOpr.equals("="))
					nOpr = 12;
				else if(sOpr.equals("=="))
					nOpr = 9;
				else if(sOpr.equals("!="))
					nOpr = 10;
				else if(sOpr.equals("<>"))
					nOpr = 10;
				else if(sOpr.equals("<"))
					nOpr = 5;
				else if(sOpr.equals(">"))
					nOpr = 7;
				else if(sOpr.equals("<="))
					nOpr = 6;
				else if(sOpr.equals(">="))
					nOpr = 8;
				else if(sOpr.equals("PAD"))
					nOpr = 13;
				else if(sOpr.equals("&&"))
					nOpr = 14;
				else if(sOpr.equals("||"))
					nOpr = 15;
				else if(sOpr.equals("^&"))
					nOpr = 16;
				else if(sOpr.equals("^|"))
					nOpr = 17;

				switch(nOpr) {
				case 1:	// +
					if(bMathFloat)
						sItem[nCur - 2] = formatNumber(toFloat(sValue1) + toFloat(sValue2));
					else
						sItem[nCur - 2] = formatNumber(toInt(sValue1) + toInt(sValue2));
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 2:	// -
					if(bMathFloat)
						sItem[nCur - 2] = formatNumber(toFloat(sValue1) - toFloat(sValue2));
					else
						sItem[nCur - 2] = formatNumber(toInt(sValue1) - toInt(sValue2));
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 3:	// *
					if(bMathFloat)
						sItem[nCur - 2] = formatNumber(toFloat(sValue1) * toFloat(sValue2));
					else
						sItem[nCur - 2] = formatNumber(toInt(sValue1) * toInt(sValue2));
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 4:	// /
					if(bMathFloat)
						sItem[nCur - 2] = formatNumber(toFloat(sValue1) / toFloat(sValue2));
					else
						sItem[nCur - 2] = formatNumber(toInt(sValue1) / toInt(sValue2));
					// Only a result that formats to exactly "Infinity" becomes "ERR".
					if(sItem[nCur - 2].equals("Infinity"))
						sItem[nCur - 2] = "ERR";
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 5:	// <
					if(bMathFloat)
						bResult = (toFloat(sValue1) < toFloat(sValue2));
					else
						bResult = (toInt(sValue1) < toInt(sValue2));
					if(bResult)
						sItem[nCur - 2] = "1";
					else
						sItem[nCur - 2] = "0";
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 6:	// <=
					if(bMathFloat)
						bResult = (toFloat(sValue1) <= toFloat(sValue2));
					else
						bResult = (toInt(sValue1) <= toInt(sValue2));
					if(bResult)
						sItem[nCur - 2] = "1";
					else
						sItem[nCur - 2] = "0";
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 7:	// >
					if(bMathFloat)
						bResult = (toFloat(sValue1) > toFloat(sValue2));
					else
						bResult = (toInt(sValue1) > toInt(sValue2));
					if(bResult)
						sItem[nCur - 2] = "1";
					else
						sItem[nCur - 2] = "0";
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 8:	// >=
					if(bMathFloat)
						bResult = (toFloat(sValue1) >= toFloat(sValue2));
					else
						bResult = (toInt(sValue1) >= toInt(sValue2));
					if(bResult)
						sItem[nCur - 2] = "1";
					else
						sItem[nCur - 2] = "0";
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 9:	// ==
					// An exact string comparison, so "1" and "1.0" are not equal.
					if(sValue1.equals(sValue2))
						sItem[nCur - 2] = "1";
					else
						sItem[nCur - 2] = "0";
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 10:	// != or <>
					if(sValue1.equals(sValue2))
						sItem[nCur - 2] = "0";
					else
						sItem[nCur - 2] = "1";
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				// Both & and | concatenate the two values without a separator.
				case 11:	// & or |
					sItem[nCur - 2] = sValue1 + sValue2;
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 12:	// =
					// Stores the right value under the text of the left item, and the whole triple
					// becomes that value.
					vars.setVar(sItem[nCur - 2], sValue2);
					sItem[nCur - 2] = sValue2;
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 13:	// PAD
					// A value longer than the pad length is cut down to it.
					int nPadLength = toInt(sValue);
					int nCurrLength = sValue1.length();
					if(nCurrLength > nPadLength)
						sValue1 = sValue1.substring(0, nPadLength);
					if(nCurrLength < nPadLength) {
						StringBuffer buff = new StringBuffer(sValue1);
						// The loop is inclusive, so it appends nPadLength - nCurrLength + 1 copies
						// of sPadValue. Example: length 3 padded to 5 appends 3 copies. The pad
						// length comes from the field sValue, not from either operand.
						for(int n=nCurrLength;n<=nPadLength;n++)
							buff.append(sPadValue);
						sValue1 = buff.toString();
					}
					sItem[nCur - 2] = sValue1;
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 14:	// &&
					if((toBoolean(sValue1)) && (toBoolean(sValue2)))
						bResult = true;
					else
						bResult = false;
					sItem[nCur - 2] = formatNumber(bResult);
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 15:	// ||
					if((toBoolean(sValue1)) || (toBoolean(sValue2)))
						bResult = true;
					else
						bResult = false;
					sItem[nCur - 2] = formatNumber(bResult);
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 16:	// ^&	Lowest Value
					float fv1;
					try {
						// Unparseable text counts as 0, and the result keeps Float's own form.
						// Example: "3" and "x" give "0.0".
						fv1 = Float.valueOf(sValue1).floatValue();
					}
					catch(NumberFormatException e) {
						fv1 = 0;
					}
					float fv2;
					try {
						fv2 = Float.valueOf(sValue2).floatValue();
					}
					catch(NumberFormatException e) {
						fv2 = 0;
					}
					if(fv1 <= fv2)
						sItem[nCur - 2] = String.valueOf(fv1);
					else
						sItem[nCur - 2] = String.valueOf(fv2);
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				case 17:	// ^|	Highest Value
					try {
						fv1 = Float.valueOf(sValue1).floatValue();
					}
					catch(NumberFormatException e) {
						fv1 = 0;
					}
					try {
						fv2 = Float.valueOf(sValue2).floatValue();
					}
					catch(NumberFormatException e) {
						fv2 = 0;
					}
					if(fv1 >= fv2)
						sItem[nCur - 2] = String.valueOf(fv1);
					else
						sItem[nCur - 2] = String.valueOf(fv2);
					nItemType[nCur - 2] = 2;
					bShift = true;
					break;
				}
				
				if(bShift) {
					//
					// Update the stack
					//
					for(int i=nCur-1;i<=nItems-1;i++) {
						sItem[i] = sItem[i + 2];
						nItemType[i] = nItemType[i + 2];
						nItemIndex[i] = nItemIndex[i + 2];
					}
					nItems -= 2;
					// Together with the decrement below, nCur steps back two slots, which puts the
					// new literal at nCur - 2 into the right operand position of the next triple.
					nCur--;
				}
			}
			nCur--;
			// Runs again after every step, so literals produced by a reduction merge with adjacent
			// values before the next triple is examined.
			autoConcatenate();
		}

		//**
		//* Finally, remove all list separators
		//**
		nParams = nItems - 1;
		// Recomputes nParams after the separators are gone, so the value set just above is
		// replaced.
		removeListSeparators();
	}
	
	
	//*************************************************************************
	// Remove spurious parentheses.  The current idea is that if we have 
	// a 3 element sequence like symb1/symb2/symb3, and symb1 = ( and symb3 =
	// ), that those parentheses can be removed.  This sequence will eventually
	// resolve down to a single value - if there are parentheses around values, 
	// they can be removed.  Return true if any parens were removed.
	boolean removeSpuriousParentheses() {
		boolean bPerformCheck = true;
		boolean bSpurious = false;
		while(bPerformCheck) {
			bPerformCheck = false;
			for(int i=0;i<nItems - 2;i++) {
				if((sItem[i].equals("(")) && (sItem[i + 2].equals(")"))) {

					//**
					//* Now, remove these items, rippling the list by 2
					//**
					sItem[i] = sItem[i + 1];
					nItemType[i] = nItemType[i + 1];
					nItemIndex[i] = nItemIndex[i + 1];
					for(int j=i + 1;j<nItems;j++) {
						sItem[j] = sItem[j + 2];
						nItemType[j] = nItemType[j + 2];
						nItemIndex[j] = nItemIndex[j + 2];
					}
					nItems -= 2;
					bPerformCheck = true;
					bSpurious = true;

					//**
					//* Now, reset the loop
					//**
					i = nItems - 3;
				}
			}
		}
		return bSpurious;
	}
	

	//**
	//* Insert the values for any variables
	//**
	private void evaluateVariables() {
		for(int i=0;i<nItems;i++) {
			if(nItemType[i] == 1) { // identifier
				// "." takes its value from the symbol stack. Any other identifier is replaced by
				// its variable value. Either way the item becomes a literal.
				if(sItem[i].equals("."))
					sItem[i] = stack.getString();
				else
					sItem[i] = vars.getVar(sItem[i]);
				nItemType[i] = 2;
			}
		}
	}


	//**
	//* Evaluate any list separators
	//**
	public void removeListSeparators() {

		//**
		//* Then eliminate any list separators
		//**
		for(int i=1;i<nItems;i++) {
			if((nItemType[i] == 4) && (sItem[i].equals(","))) { // 4 = operator
				for(int j=i;j<nItems - 1;j++) {
					sItem[j] = sItem[j + 1];
					nItemType[j] = nItemType[j + 1];
					nItemIndex[j] = nItemIndex[j + 1];
				}
				nItems--;
				i--;
			}
		}

		//**
		//* There should now be only the function first
		//**
		nParams = nItems - 1;
	}


	//*************************************************************************
	//* Allow for concatenating adjacent gobs together
	//*************************************************************************
	void autoConcatenate() {
		int nMin = 1;
		
		//**
		//* For these keywords, leave the first argument out of the concatenation
		//**
		if((nItemType[0] == 3) && (nItemIndex[0] == 3) ||
			(nItemType[0] == 3) && (nItemIndex[0] == 388) ||
			(nItemType[0] == 3) && (nItemIndex[0] == 389) ||
			(nItemType[0] == 3) && (nItemIndex[0] == 390) ||
			(nItemType[0] == 3) && (nItemIndex[0] == 391) ||
			(nItemType[0] == 3) && (nItemIndex[0] == 392) )
			nMin = 2;

		// Each adjacent pair of identifiers or literals merges into one literal. i-- retries the
		// merged item against the next one, so kw a b c becomes kw abc. Operators stop the merge.
		for(int i=nMin;i<nItems-1;i++) {
			if(((nItemType[i] == 2) || (nItemType[i] == 1)) && ((nItemType[i + 1] == 2) || (nItemType[i + 1] == 1))) {

				//**
				//* Get the values for each item.
				//**
				sItem[i] = argumentValue(i) + argumentValue(i + 1);
				nItemType[i] = 2; // literal

				//**
				//* Now, ripple the array
				//**
				for(int j=i+1;j<nItems-1;j++) {
					sItem[j] = sItem[j + 1];
					nItemType[j] = nItemType[j + 1];
					nItemIndex[j] = nItemIndex[j + 1];
				}
				nItems--;
				i--;
			}
		}
	}


	//*************************************************************************
	//* show
	//* -----------------------------------------------------------
	//* Pop up an informational message for the user through the show listener,
	//* if one is registered.
	//* Param sTitle - the window title
	//* Param sShow - the text to be displayed
	//***
    public void show(String sShow) {
		// Any exception from the listener is reported here instead of propagating to the script.
		// The title is always empty.
		try {
			if(showListener != null) // Ensure that the listener exists!
				showListener.doShow(nRunID, "", sShow);
		}
		catch(Exception e) {
			reportError("NQL::show - exception occurred");
		}
    }

    public void show(String sTitle, String sShow) {
		try {
	    	//**
	    	//* Notify the listener that we have a message to show
	    	//**
			if(showListener != null) // Ensure that the listener exists!
				showListener.doShow(nRunID, sTitle, sShow);
		}
		catch(Exception e) {
			reportError("NQL::show - exception occurred");
		}
    }
    

    //*************************************************************************
    //* output
    //* -----------------------------------------------------------
    //* Append to the output buffer (the parent's when running as a thread).
    //* Param data - the string to be output
    //***
    public synchronized void output(String data) {
    	// The lock is this object, not the parent, so output from several threads into the
    	// parent's buffer relies on StringBuffer.append being synchronized itself. When bThread is
    	// true, parent must be set.
    	if (bThread)
    		parent.sOutput.append(data);
    	else
    		sOutput.append(data);
    }


	//*************************************************************************
	//* This is a bug-out routine to report how we interpreted a line, when 
	//* we run into trouble.
	//***
	private void dumpItemList() {
		String sDump = "";
		String sType = "";
		for(int i=0;i<nItems;i++) {
			sType = "unknown";
			switch(nItemType[i]) {
			case 0:
				sType = "unknown";
				break;
			case 1:
				sType = "identifier";
				break;
			case 2:
				sType = "literal";
				break;
			case 3:
				sType = "keyword";
				break;
			case 4:
				sType = "operator";
				break;
			case 5:
				sType = "ID";
				break;
			default:
				sType = "?unrecognized?";
				break;
			}
			sDump = sDump + sItem[i] + "\t" + sType + "\n";
		}
		// Goes through show, so nothing appears when no show listener is registered.
		show("Statement Item List Dump", sDump + "\n");
	}
	

	//**
	//* Convert a value to an integer
	//**
	int toInt(String sValue) {
		// A null value lands in the catch as well and returns 0.
		try {
			if(sValue.equals("")) {
				return 0;
			}
			int nLen = sValue.length();
			int nPos, nDigits = 0;
			// Counts the leading prefix of an optional minus and digits. The scan stops at the
			// first other character, so the counted characters are always a contiguous prefix.
			// Example: "12ab" gives 12, and "abc" gives 0.
			for(nPos=0;nPos<nLen;nPos++) {
				switch(sValue.charAt(nPos)) {
				case '-':
					if(nDigits == 0) {	// only allow sign at first!
						nDigits++;
					}
					else {
						nPos = nLen;
					}
					break;
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					nDigits++;
					break;
				default:
					nPos = nLen;
					break;
				}
			}
			if(nDigits == 0) {
				return 0;
			}

			//**
			//* Now make the substring
			//**
			sValue = sValue.substring(0,nDigits);
			// A lone "-" or a value beyond int range makes parseInt throw, which is reported and
			// yields 0.
			return Integer.parseInt(sValue);
		}
		catch(Exception e) {
			reportError("NQL::toInt - exception occurred - \"" + sValue + "\"");
			return 0;		
		}
	}
	

	//**
	//* Convert a value to a boolean
	//**
	boolean toBoolean(String sValue) {
		// Goes through toInt, so "0.9" and non-numeric text are false.
		if(toInt(sValue) == 0)
			return false;
		return true;
	}


	//**
	//* Convert a value to a floating point entity
	//**
	float toFloat(String sValue) {
		try {
			if(sValue.equals("")) {
				return (float) 0.0;
			}
			int nLen = sValue.length();
			int nPos, nDigits = 0;
			// Counts every dot, so "3.5kg" gives 3.5, but "1.2.3" makes parseFloat throw and
			// yields 0.
			for(nPos=0;nPos<nLen;nPos++) {
				switch(sValue.charAt(nPos)) {
				case '-':
					if(nDigits == 0) {	// only allow sign at first!
						nDigits++;
					}
					else {
						nPos = nLen;
					}
					break;
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
				case '.':
					nDigits++;
					break;
				default:
					nPos = nLen;
					break;
				}
			}
			if(nDigits == 0) {
				return (float) 0.0;
			}

			//**
			//* Now make the substring
			//**
			sValue = sValue.substring(0,nDigits);
			return Float.parseFloat(sValue);
		}
		catch(Exception e) {
			reportError("NQL::toFloat - exception occurred - \"" + sValue + "\"");
			return 0;		
		}
	}


	//**
	//* Clean up whole number floats, if possible
	//**
	String smartFloatFormat(String sValue) {
		int nPos;
		// Only a fraction of exactly "0" is dropped. Example: "5.0" gives "5", while "2.50" and
		// "2.00" are left unchanged.
		if((nPos = sValue.indexOf(".")) != -1) {
			String sLeft = sValue.substring(0, nPos);
			String sRight = sValue.substring(nPos + 1);
			if(sRight.compareTo("0") == 0)
				return sLeft;
			return sValue;
		}
		return sValue;
	}


    //*************************************************************************
    //*************************************************************************
    //*******  UTILITY AND CALLBACK ROUTINES
    //*
    //*  addTraceListener
    //* ----------------------------------------------------------------------
    //* Add a trace listener to this routine
    //***
    public void addTraceListener(TraceListener tl) {
        // Each listener kind holds one slot, so adding a listener replaces the previous one.
        this.traceListener = tl;
    }

    //*  removeTraceListener
    //* ----------------------------------------------------------------------
    //* Remove a trace listener from this routine
    //***
    public void removeTraceListener() {
        traceListener = null;
    }

    //*  addMonitorListener
    //* ----------------------------------------------------------------------
    //* Add a monitor listener to this routine
    //***
    public void addMonitorListener(MonitorListener ml) {
        this.monitorListener = ml;
    }

    //*  removeMonitorListener
    //* ----------------------------------------------------------------------
    //* Remove a monitor listener from this routine
    //***
    public void removeMonitorListener() {
        monitorListener = null;
    }

    //*  addNotifyListener
    //* ----------------------------------------------------------------------
    //* Add a notify listener to this routine
    //***
    public void addNotifyListener(NotifyListener nl) {
        this.notifyListener = nl;
    }

    //*  removeNotifyListener
    //* ----------------------------------------------------------------------
    //* Remove a notify listener from this routine
    //***
    public void removeNotifyListener() {
        notifyListener = null;
    }

    //*  addShowListener
    //* ----------------------------------------------------------------------
    //* Add a show listener to this routine
    //***
    public void addShowListener(ShowListener sl) {
        this.showListener = sl;
    }

    //*  removeShowListener
    //* ----------------------------------------------------------------------
    //* Remove a show listener from this routine
    //***
    public void removeShowListener() {
        showListener = null;
    }

    //*  addConsoleListener
    //* ----------------------------------------------------------------------
    //* Add a console listener to this routine
    //***
    public void addConsoleListener(ConsoleListener cl) {
        this.consoleListener = cl;
    }

    //*  removeConsoleListener
    //* ----------------------------------------------------------------------
    //* Remove a console listener from this routine
    //***
    public void removeConsoleListener() {
        consoleListener = null;
    }


	/**
	 * Labels match case-insensitively. A label referenced before it is defined gets an entry with
	 * location 0 and bRef false, and a later definition fills in that same entry.
	 */
	void addReference(String sLabelName, int nLocation, boolean bDefinition)
	{	int r;
		int nIndex = -1;
		
		// search the list for the specified label
		for (r=0;r<nRefs;r++)
		{	if (sRef[r].equalsIgnoreCase(sLabelName))
			{	nIndex = r;
				// Forces the loop to end so the first matching entry is used.
				r = nRefs;
			}
		}
		// is the label present?
		if (nIndex==-1)
		{	nIndex = nRefs;
			nRefs++;
			sRef[nIndex] = sLabelName;
			nRef[nIndex] = 0;
			bRef[nIndex] = false;
		}
		// if this is a definition of the label
		if (bDefinition)
		{	nRef [nIndex] = nLocation;	// store the statement it refers to
			bRef [nIndex] = true;		// flag it as defined
		}
		// note: we take no action if a reference occurs here and not defined
		// until later in the compilation process.
		return;
	}

	int indexReference(String sLabelName)
	{	for (int r=0;r<nRefs;r++)
		{	if (sRef[r].equalsIgnoreCase(sLabelName))
			{	return r;
			}
		}
		return -1;
	}

	// check no parameters specified (report a syntax error if there are)
	boolean checkNoParameters()
	{	if (nParams>0)
		{	reportStatementError("Syntax error - no parameters expected");
			return false;
		}
		return true;
	}

	// check the parameters to the current statement are in the form of
	// a list of values (or text constants). Returns false if the listed
	// are not valid values and reports an error.
	boolean checkValueList()
	{	int i;
		boolean bResult = true;
		
		// Expressions are reduced before checking, so only the reduced items are validated.
		this.reduceExpressions();
		
		// Parameters run from index 1 to nParams inclusive, so item 0 is never checked.
		for (i=1;i<=nParams;i++)
		{
			// variables, text constants and seperators are okay
			switch (nItemType[i])
			{	case 1:		// variable name
				case 2:		// text constant
					continue;
				case 4:		// separator
					if (sItem[i].equals(","))
					{	continue;
					}
					// fallthrough intentional
				case 5:
				default:
					bResult = false;
			}
			// if flag set we finish the loop now
			if (!bResult) i = nParams;
		}
		if (!bResult)
		{	reportStatementError("Syntax error - value list expected");
		}
		return bResult;
	}

	// check the parameters to the current statement are in the form of
	// a list of variables. Returns false if the listed
	// are not valid variable and reports an error.
	boolean checkVariableList()
	{	int i;
		boolean bResult = true;
		
		for (i=1;i<=nParams;i++)
		{	switch (nItemType[i])
			{	case 1:		// variable name
					continue;
				case 2:		// text constant
				case 5:
				default:
					bResult = false;
					break;
				case 4:		// separator
					if (sItem[i].equals(","))
					{	continue;
					}
					bResult = false;
					break;
			}
			// if flag set we finish the loop now
			if (!bResult) i = nParams;
		}
		if (!bResult)
		{	reportStatementError("Syntax error - variable list expected");
		}
		return bResult;
	}

	// check the parameters to the current statement are in the form of
	// a list of identifiers (all starting with '#')
	// Returns false if the parameters listed are not valid identifiers 
	boolean checkIDList()
	{	int i;
		boolean bResult = true;
		
		for (i=1;i<=nParams;i++)
		{	switch (nItemType[i])
			{	case 1:		// variable name
					bResult = false;
					break;
				case 2:		// text constant
				case 5:
					// Text and type-5 items pass only when their first character is '#'.
					if (!sItem[i].substring(0,1).equals("#"))
					{	bResult = false;
					}
					else continue;
					break;
				case 4:		// separator
					if (sItem[i].equals(","))
					{	continue;
					}
					bResult = false;
					break;
				default:
					bResult = false;
			}
			// if flag set we finish the loop now
			if (!bResult) i = nParams;
		}
		if (!bResult)
		{	reportStatementError("Syntax error - #<id> list expected");
		}
		return bResult;
	}

	// maximums
	boolean checkLoopStack() 
	{	if (nLoops>=31)
		{
			if (bCompiling)
				reportError("Maximum loop levels exceeded");
			else
				reportError("Fatal execution error - maximum loop levels exceeded.");
			return false;
		}
		return true;
	}
	boolean checkBlockLevel() 
	{	if (nBlockLevel>=31)
		{	
			if (bCompiling)
				reportError("Maximum nested statment blocks exceeded");
			else
				reportError("Fatal execution error - maximum nested statement blocks exceeded.");
			return false;
		}
		return true;
	} 
	boolean checkCallStack() 
	{	if (nCallStack>=31)
		{	
			if (bCompiling) 
				reportError("Maximum call stack levels exceeded");
			else
				reportError("Fatal execution error - maximum call stack levels exceeded.");
			return false;
		}
		return true;
	} 

	// formatnumber() - takes a number (as a variable type) and formats it
	// as a number.
	String formatNumber(int i)
	{	String sResult = "".concat("" + i);
		return sResult;
	}

	String formatNumber(boolean b)
	{	int i = 1;
		// true formats as "1" and false as "0".
		if (b==false) i=0;
		String sResult = "".concat("" + i);
		return sResult;
	}

	String formatNumber(float f)
	{	String  sResult = "".concat("" + f);
		int     nLen = sResult.length();
		// Whole values lose the trailing ".0", so 3.0 gives "3" while 2.5 stays "2.5".
		if (sResult.endsWith(".0"))
		{	sResult = sResult.substring(0,nLen-2);
		}
		return sResult;
	}

	String argumentValue(int nItem)
	{	String sValue = "";
		// An index at or past nItems, or an item that is neither a variable nor a text constant,
		// gives "".
		if (nItem<nItems)
		{	switch (nItemType[nItem])
			{	case 1:		// extract the variables value
					sValue = vars.getVar(sItem[nItem]);
					break;
				case 2:		// text constant
					sValue = sItem[nItem];
					// resolve any variables embedded in the string
					sValue = resolveVarsInArgument(sValue);
					break;
			}
		}
		return sValue;
	}

	String leftString(String sData, int nLen)
	{	if ((sData.length()<=nLen))
		{	return sData;
		}
		else return sData.substring(0,nLen);
	}

	//	------------------------------------------------------------------------	//

	public void record()
	{
		// remove any seperators higher up than 1 (we generate duplicates)
		removeListSeparators();

		String sID = sItem[1];
		int nIndex,i;

		// make sure there is room for another record definition
		if (nRecords>=MAX_RECORDS)
		{	reportError("Cannot define record - maximum number of records have been defined.");
			return;
		}

		// is there already a record definition with the supplied id?
		if (setrecindex(sID))
		{	nIndex = nCurrRecord;
		}
		else
		{	// increment the number of record arrays we have
			nIndex = nRecords;
			nRecords += 1;
		}

		// set up the record definition details
		sRecordID[nIndex] = sID;

		String sVars = "";
		int nCnt = 0;
		// Items from index 3 on are joined with commas. For example, items a, b, c give "a,b,c"
		// with a count of 3.
		for (i=3;i<nItems;i++)
		{	// get the variable name for the item
			if (i>3) { sVars = sVars.concat(","); }
			sVars = sVars.concat(sItem[i]);
			nCnt += 1;
		}
		sRecordVars[nIndex] = sVars;
		nRecVarCount[nIndex] = nCnt;
		return;
	}

	//	------------------------------------------------------------------------	//

	public boolean setrecindex(String sID)
	{	int  i;
		boolean bFound = false;

		// The comparison is case-sensitive and the loop does not stop at a match, so the last
		// match sets nCurrRecord. nCurrRecord is left unchanged when nothing matches.
		for (i=0;i<nRecords;i++)
		{	if (sID.equals(sRecordID[i]))
			{	bFound = true;
				nCurrRecord = i;
			}
		}
		return bFound;
	}

	//	------------------------------------------------------------------------	//

	public synchronized void incrementThreadCount()
	{	nActiveThreads +=1;
	}

	//	------------------------------------------------------------------------	//

	public synchronized void decrementThreadCount()
	{	nActiveThreads -= 1;
	}

	//	------------------------------------------------------------------------	//

	public int timeToSeconds(String sTime)
	{	int nSeconds = 0;
		int nMinutes = 0;
		int nHours = 0;
		String sValue = sTime;
		int nPos = sValue.lastIndexOf(':');
		if (nPos!=-1)
		{	nSeconds = toInt(sValue.substring(nPos+1));
			sValue = sValue.substring(0,nPos);
			nPos = sValue.lastIndexOf(':');
			if (nPos!=-1)
			{	nMinutes = toInt(sValue.substring(nPos+1));
				sValue = sValue.substring(0,nPos);
				nHours = toInt(sValue);
			}
			else nMinutes = toInt(sValue);
		}
		else nSeconds = toInt(sValue);
		// Fields are read from the right. For example, "1:02:03" gives 3600 + 120 + 3 = 3723,
		// "2:30" gives 150, and "45" gives 45.
		return (nHours * 60 * 60) + (nMinutes * 60) + nSeconds;
	}

	//	------------------------------------------------------------------------	//

	public boolean isAnInteger(String sInterval)
	{	// only digits are allowed
		int i;
		int nLen = sInterval.length();
		// An empty string returns true. Signs and decimal points are rejected.
		for (i=0;i<nLen;i++)
		{	switch (sInterval.charAt(i))
			{	case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					continue;
				default:
					return false;
			}
		}
		return true;
	}

	//	------------------------------------------------------------------------	//

	public boolean IsAnInterval(String sInterval)
	{	// our intervals are only allowed to be integers
		// or a time value that starts hh:mm:ss - though
		// by the time this method is called its only allowed
		// to contain digits and :	
		int i;
		int nLen = sInterval.length();
		// A ':' is accepted in any position and any number of times, and an empty string returns
		// true.
		for (i=0;i<nLen;i++)
		{	switch (sInterval.charAt(i))
			{	case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
				case ':':
					continue;
				default:
					return false;
			}
		}
		return true;
	}

/*
 * Interpreter state for one script run: tokenized-statement items, value stack, variables, block
 * and loop stacks, output buffer and device flags. Each subsystem helper is created on first use
 * and is handed this instance. The RUN verb builds a separate NQL, so a child script shares none
 * of this state.
 */

    /**
     * Executes the statement already split into sItem/nItemType/nItemIndex, with item 0 as the
     * verb. Item type 1 is a variable-like name, 2 a literal and 3 a verb. Results come back
     * through bFailed and the flow flags bGoto, bCall, bReturn, bExit and bSkipBlock rather than
     * through a return value, so every case that changes flow must set one of those.
     */
    void executeStatement() {
        addToExecutionLog((sLoc + currStatement()));

        // replace '.' and '..' with the top and second stack entries
        for (int i = 0; i < nItems; i++) {
            if (nItemType[i] == 1) {
                String sValue = sItem[i];

                if (sValue.equals(".")) {
                    nItemType[i] = 2;
                    sItem[i] = stack.getString();
                } else if (sValue.equals("..")) {
                    nItemType[i] = 2;
                    sItem[i] = stack.getString(stack.getCount() - 2);
                }
            }
        }

        // Only verbs are executed; anything else is reported unless skipping

        if ((nItemType[0] != 3) || (bSkip)) {
            if (!bSkip)
                reportStatementError("Runtime error - unrecognized statement token "
                        + sItem[0] + " of type " + nItemType[0]);
            return;
        }

        // This local shadows the field sValue. Cases that write this.sValue change the shared
        // field that other statements can see. Cases that write plain sValue only touch this
        // local, so keep the two apart when moving code between cases.
        String sValue;

        switch (nItemIndex[0]) {

            // Block start. The control verb just before it left nLastControlType set, and that
            // value alone decides whether the body is entered or skipped. A skipped body only
            // bumps nSkipBlockCount and pushes no block level, so only entered blocks occupy
            // nBlockType slots.
            case 1: {    // start of a statement block

                boolean bAddLoop = true;

                switch (nLastControlType) {

                    case 1:      // IF block
                        if (bFailed) {
                            bSkipBlock = true;
                            nSkipBlockCount++;
                            bAddLoop = false;
                        }
                        break;

                    case 2:      // OTHERWISE block
                        if (!bFailed) {
                            bSkipBlock = true;
                            nSkipBlockCount++;
                            bAddLoop = false;
                        }
                        break;

                    case 3:      // WHILE block
                    case 4:      // WHILE block without a condition
                        if (bFailed) {
                            bSkipBlock = true;
                            nSkipBlockCount++;
                            bAddLoop = false;
                        }
                        break;

                    case 5:      // FOR block
                        if (bFailed) {
                            bSkipBlock = true;
                            nSkipBlockCount++;
                            bAddLoop = false;
                        }
                        break;

                    // The spawning script always skips a THREAD body and returns at once, leaving
                    // nLastControlType at 6. Inside the worker, THREAD sets type 7 instead. No
                    // case here handles 7, so the worker enters the body and stops at its end.
                    case 6:      // THREAD block, skipped by the spawning script
                        bSkipBlock = true;
                        nSkipBlockCount++;
                        return;

                    // Condition and function blocks are always entered. Whether they run at all
                    // was decided earlier, by EVALUATE or by CALL reaching FUNCTION.
                    case 9:      // condition block
                        bInCondition = true;
                        bHaveConditionValue = false;
                        break;

                    case 10:     // function block
                        bInFunction = true;
                        bHaveFunctionValue = false;
                        break;

                } // end switch	

                // Make room for one more nested block
                if (!checkBlockLevel()) {
                    bExit = true;
                    bFailed = true;
                }

                // The opening control type and the bFailed in force at block start are saved, and
                // block end restores them. nLastControlType is cleared so a later bare block is
                // not taken for the same construct. A cleared value matches no case above, so such
                // a block is simply entered.
                if (bAddLoop) {
                    nBlockType[nBlockLevel] = nLastControlType;
                    nLastControlType = 0;
                    bBlockConditionCode[nBlockLevel] = bFailed;
                    nBlockLevel++;
                }
                break; // end block start
            }

            // Block end. With nothing open, the error is reported and execution falls through
            // instead of stopping.
            case 2:     // end of a statement block
                if (nBlockLevel <= 0) {
                    reportError("Runtime control block error: end block without corresponding start block encountered");
                    break; // just pass through in this case
                }

                nBlockLevel--;

                nLastControlType = nBlockType[nBlockLevel];
                // For a WHILE without a condition, bFailed is not restored. The status set by the
                // body's last statement carries into the re-run WHILE, which then uses it as its
                // loop condition.
                if (nLastControlType != 4) // WHILE block without a condition
                {
                    bFailed = bBlockConditionCode[nBlockLevel];
                }

                // For WHILE, FOR and EVERY, the loop statement's own location is pushed as a
                // return address and bReturn is set, so execution resumes at that statement. The
                // statement recognizes the re-entry by comparing nLoopLocation[nLoops - 1] with
                // its own location.
                switch (nLastControlType) {
                    case 3:      // while loop
                    case 4:      // while loop without a condition
                        if (nLoops <= 0) {
                            reportError("While loop violates nesting structure - internal error");
                            break;
                        }
                        // return to "while" statement
                        if (!checkCallStack()) {
                            bExit = true;
                            bFailed = true;
                            break;
                        }
                        nReturnAddress[nCallStack] = nLoopLocation[nLoops - 1];
                        nCallStack++;
                        bReturn = true;
                        break; // end case while loop

                    case 5:      // for loop
                        if (nLoops <= 0) {
                            reportError("For loop violates nesting structure - internal error");
                            break;
                        }
                        // return to "for" statement
                        if (!checkCallStack()) {
                            bExit = true;
                            bFailed = true;
                            break;
                        }
                        nReturnAddress[nCallStack] = nLoopLocation[nLoops - 1];
                        nCallStack++;
                        bReturn = true;
                        break; // end case for loop

                    case 7:      // thread block, inside the worker thread
                        bExit = true;
                        break;

                    // EVERY has no exit test here, and block start has no case for type 8, so the
                    // body is always entered again. Only BREAK, GOTO or a stop of the script
                    // leaves an EVERY loop.
                    case 8:      // every loop
                        if (nLoops <= 0) {
                            reportError("EVERY loop violates nesting structure - internal error");
                            break;
                        }
                        if (!checkCallStack()) {
                            bExit = true;
                            bFailed = true;
                        }
                        nReturnAddress[nCallStack] = nLoopLocation[nLoops - 1];
                        nCallStack++;
                        bReturn = true;
                        break;

                    // End of a condition block. The saved variable slots start at index 1 and slot
                    // 0 is unused. Values are restored, then cleared, and the level is popped.
                    // nCallLevel is decremented to balance the level taken on entry.
                    case 9:      // condition
                        bInCondition = false;
                        bReturn = true;
                        nCallLevel--;

                        // restore variable values saved for the condition
                        for (int i = 1; i <= nCondSaveVarCount[nConditionLevels]; i++) {
                            vars.setVar(nCondSaveVarIndex[nConditionLevels][i],
                                    sCondSaveVarValue[nConditionLevels][i]);

                            sCondSaveVarValue[nConditionLevels][i] = "";
                        }
                        nCondSaveVarCount[nConditionLevels] = 0;
                        sCondName[nConditionLevels] = "";
                        nConditionLevels--;
                        bEvaluating = false;
                        break; // end condition block

                    // End of a function body. The parameter variables get back the values saved by
                    // FUNCTION, and the level is popped. nCallLevel is decremented to match the
                    // increment made by CALL, and bReturn resumes at the address CALL pushed.
                    case 10:     // function

                        bInFunction = false;
                        bReturn = true;
                        nCallLevel--;

                        // restore variable values before function call
                        for (int i = 1; i <= nFuncSaveVarCount[nFunctionLevels]; i++) {
                            vars.setVar(nFuncSaveVarIndex[nFunctionLevels][i],
                                    sFuncSaveVarValue[nFunctionLevels][i]);

                            sFuncSaveVarValue[nFunctionLevels][i] = "";
                        }
                        nFuncSaveVarCount[nFunctionLevels] = 0;
                        sFuncName[nFunctionLevels] = "";
                        nFunctionLevels--;
                        bCalling = false;
                        break; // end function block
                }
                break; // end case NEXT

            // The target name is read before reduceExpressions, so the raw token names the
            // variable. The reduced value then comes from item 2.
            case 3: {
                String sName = sItem[1];
                reduceExpressions();

                vars.setVar(sName, sItem[2]);
                break; // end case LET
            }

            case 10:
                bExit = true;
                break; // end case HALT

            // OUTPUT. A list made only of variable names and commas is written as XML elements,
            // but only in format 0. Any literal or expression switches to plain output of each
            // reduced argument.
            case 11: {          // output to the web or console

                boolean bIsVarList = true;

                for (int i = 1; i <= nParams; i++) {
                    if (!sItem[i].equals(",") && (nItemType[i] != 1)) {
                        bIsVarList = false;            // not just a list of variables
                        // Setting i to nParams stops the scan at the first item that is neither a
                        // comma nor a name.
                        i = nParams;                 // break out of the loop
                    }
                }

                // A plain list of variables is output as XML elements, ala:
                // <foo>bar</foo><baz>blah</baz>
                // instead of:
                // bar
                // blah

                if (bIsVarList && (nOutputFormat == 0)) {
                    removeListSeparators();

                    for (int i = 1; i <= nParams; i++) {
                        String sVarName = sItem[i];

                        // Strip brackets off parameter list if present
                        if (sVarName.startsWith("[") && sVarName.endsWith("]"))
                            sVarName = sVarName.substring(1, sVarName.length() - 1);

                        // The value is read with the name as written. Only the tag text below goes
                        // through setLookupName when the name holds brackets.
                        String sVarValue = vars.getVar(sVarName);

                        int nPos = sVarName.indexOf("[");
                        int nPos2 = sVarName.indexOf("]");

                        // If we have a dynamic variable, i.e. "foo[bar]", then resolve the inner variable first
                        if ((nPos != -1) && (nPos2 != -1))
                            sVarName = setLookupName(sVarName);

                        String sLine;
                        sLine = "<" + sVarName + ">" + sVarValue + "</" + sVarName + ">";
                        output(sLine);
                    }
                } else {
                    reduceExpressions();

                    for (int i = 1; i <= nParams; i++)
                        output(argumentValue(i));
                } // end else just output args
                break; // end case OUTPUT
            }

            // NEWRECORD counts records against nMaxOutputRecords, where 0 means no limit.
            // Exceeding the limit stops the script and resets the count.
            case 12:
                nOutputRecords++;

                if ((nMaxOutputRecords > 0) && (nOutputRecords > nMaxOutputRecords)) {
                    addToExecutionLog("Script stopped - maximum output records exceeded");
                    bExit = true;
                    nOutputRecords = 0;
                    break;
                }

                // A record still open is closed before the new one starts, so records never nest.
                // An empty tag name means no closing tag is written.
                if (bInRecord) // previous NEWRECORD got here first
                {
                    if (!sRecordTag.equals("")) // if empty, no output
                        output("</" + sRecordTag + ">\n");
                    bInRecord = false;
                }

                reduceExpressions();
                sRecordTag = argumentValue(1);

                if (!sRecordTag.equals(""))
                    output("<" + sRecordTag + ">");

                bInRecord = true;
                break;

            // Worker threads never show output. With no arguments, the top of the stack is shown
            // without popping it. Otherwise each argument gets its own display.
            case 13:
                if (bThread) {
                    // threads don't show output
                    return;
                }

                reduceExpressions();
                if (nParams == 0) {
                    if (bThread) {
                        Integer nIndex = new Integer(nThreadIndex);
                        String sTitle = new String("Thread #" + nIndex + " output!");

                        if (showListener != null) {
                            showListener.doShow(nThreadIndex, sTitle, stack.getString());
                        }
                    } else {
                        if (showListener != null) {
                            showListener.doShow(nRunID, "Show", stack.getString());
                        }
                    }
                } else {
                    for (int i = 1; i <= nParams; i++) {
                        if (showListener != null) {
                            showListener.doShow(nRunID, "Show", argumentValue(i));
                        }
                    }
                }
                break; // end case SHOW

            case 14:
                if (bThread) {
                    return; // no dumps for threads
                }

                show("Stack Dump", stack.dump());
                break; // end case DUMPSTACK

            case 15:
                if (bThread) {
                    return; // no dumps for threads
                }

                show("Show", ("Variable Storage Dump \n\n" + vars.dump()));
                break; // end case DUMPVARS

            case 16:
                this.sValue = "";
                if (bThread) {
                    return;
                }

                initIDs();
                this.sValue = "Defined IDs\n";
                for (int nType = 0; nType < nIDTypes; nType++) {
                    this.sValue += "\n" + sIDType[nType] + "\n";
                    for (int nID = 0; nID < nIDCount[nType]; nID++)
                        this.sValue += "        " + sIDName[nType][nID] + "\n";
                }

                show("ID Dump", this.sValue);

                this.sValue = "";

                break; // end case DUMPTAGS

            case 17:
                if (traceListener != null) {
                    bTraceProceed = false;
                }
                break; // end case TRACE

            // With no argument, PUSH calls pushString() with no value. With one, the reduced first
            // item is pushed.
            case 18:
                if (nParams == 0)
                    stack.pushString();
                else {
                    reduceExpressions();
                    stack.pushString(sItem[1]);
                }
                break; // end case PUSH

            // POP stores the popped value in the variable named by the raw first item. No
            // expression reduction is done, so the name is used as written.
            case 19:
                if (nParams == 0)
                    stack.popString();
                else {
                    vars.setVar(sItem[1], stack.popString());
                }
                break; // end case POP

            case 20:
                stack.pushString(stack.getString());
                break; // end case COPYSTACK

            case 21:
                stack.clear();
                break; // end case EMPTYSTACK

            case 22:
                stack.makeBinary();
                break; // end case MAKEBINARY

            case 23:
                stack.makeText();
                break; // end case MAKETEXT

            // The checksum adds each signed byte value plus its position modulo 8. "AB" gives 65 +
            // 0 + 66 + 1 = 132. Bytes of 128 and above count as negative. In text mode, characters
            // above 255 keep only their low byte. The source stays on the stack and the sum is
            // pushed above it.
            case 24: {
                int nChecksum = 0;
                int nLen;
                byte nChar;

                if (stack.isBinary()) {
                    byte[] buffer = stack.getBinary();
                    nLen = stack.getSize();

                    for (int nPos = 0; nPos < nLen; nPos++) {
                        nChar = buffer[nPos];
                        nChecksum += nChar;
                        nChecksum += (nPos & 0x7);
                    }

                    buffer = null;
                } else {
                    sWorkBuffer = stack.getString();
                    nLen = sWorkBuffer.length();

                    for (int nPos = 0; nPos < nLen; nPos++) {
                        nChar = (byte) sWorkBuffer.charAt(nPos);
                        nChecksum += nChar;
                        nChecksum += (nPos & 0x7);
                    }
                    sWorkBuffer = null;
                }
                this.sValue = "" + nChecksum;
                stack.pushString(this.sValue);
                break;
            }

            case 25:
                break; // end case COMMENT

            // SWAPSTACK fails and leaves the stack unchanged when fewer than two entries exist.
            // With x below y (top), the result is y below x.
            case 26: {
                if (stack.getCount() < 2) {
                    bFailed = true;
                    break;
                }

                sValue = stack.popString();
                String sValue2 = stack.popString();
                stack.pushString(sValue);
                stack.pushString(sValue2);

                bFailed = false;
                break; // end case SWAPSTACK
            }

            case 27:
                bFailed = (stack.getCount() >= 1);
                break; // end case PULLSTACK

            // LOADSTRING replaces the top two entries with their concatenation, lower first. "a"
            // below "b" (top) becomes "ab".
            case 28: {
                if (stack.getCount() < 2) {
                    bFailed = true;
                    break;
                }

                sValue = stack.popString();
                String sValue2 = stack.popString();
                stack.pushString(sValue2 + sValue);

                bFailed = false;
                break; // end case LOADSTRING
            }

            case 29: {

                // Takes the next line off the string on top of the stack; without a
                // newline, the whole remaining string is taken.

                if (stack.getCount() < 1) {
                    bFailed = true;
                    break;
                }

                // The line is cut at the first '\n' and a trailing '\r' is dropped. For
                // "one\r\ntwo", "one" is taken and "two" replaces the top. The line is pushed
                // above the remainder, or stored in the named variable, which is declared
                // automatically.
                sWorkBuffer = stack.getString();
                int nPos = sWorkBuffer.indexOf('\n');
                if (nPos != -1) {
                    String sLine = sWorkBuffer.substring(0, nPos);
                    int nLen2 = sLine.length();
                    if (nLen2 > 0 && sLine.charAt(nLen2 - 1) == '\r')
                        sLine = sLine.substring(0, nLen2 - 1);

                    sWorkBuffer = sWorkBuffer.substring(nPos + 1);
                    stack.popString();
                    stack.pushString(sWorkBuffer);

                    if (nParams < 1)
                        stack.pushString(sLine);
                    else {
                        vars.beginAutoDeclare();
                        vars.setVar(sItem[1], sLine);
                        vars.endAutoDeclare();
                    }

                    bFailed = false;
                    return;
                }

                // For a last line without a newline, the top becomes "" and the line is pushed
                // above it, or stored in the named variable. The next GETSTRING then finds an
                // empty buffer and fails.
                if (!sWorkBuffer.equals("")) {
                    stack.popString();
                    stack.pushString("");
                    if (nParams < 1)
                        stack.pushString(sWorkBuffer);
                    else {
                        vars.beginAutoDeclare();
                        vars.setVar(sItem[1], sWorkBuffer);
                        vars.endAutoDeclare();
                    }

                    bFailed = false;
                    break;
                }

                bFailed = true;
                break; // end case GETSTRING
            }

            case 30:

                removeListSeparators();

                if (nParams == 0) {
                    if (stack.getCount() > 0) {
                        this.sValue = stack.popString();
                        if (bMathFloat)
                            this.sValue = "" + toFloat(this.sValue);
                        else
                            this.sValue = "" + toInt(this.sValue);

                        stack.pushString(this.sValue);
                    }
                } else {
                    for (int v = 1; v <= nParams; v++) {
                        int nVar = vars.getVarIndex(sItem[v]);
                        this.sValue = vars.getVar(nVar);
                        if (bMathFloat)
                            this.sValue = "" + toFloat(this.sValue);
                        else
                            this.sValue = "" + toInt(this.sValue);

                        vars.setVar(nVar, this.sValue);
                    }
                }
                break; // end case INCREMENT

            case 31:
                // Every subsystem helper is created on first use and kept for the rest of the run.
                // State such as open sessions, files or connections therefore carries over from
                // one statement to the next.
                if (web == null)
                    web = new NQLWeb(this);

                web.get();
                break; // end case GETURL

            case 32:
                if (web == null)
                    web = new NQLWeb(this);

                web.head();
                break; // end case HEAD

            case 33:
                if (web == null)
                    web = new NQLWeb(this);

                web.post();
                break; // end case POST

            case 34:
                if (web == null)
                    web = new NQLWeb(this);

                web.submit();
                break; // end case SUBMITFORM

            case 35:
                if (web == null)
                    web = new NQLWeb(this);

                web.checkpage();
                break; // end case CHECKPAGE

            case 36:
                if (web == null)
                    web = new NQLWeb(this);

                web.checkpagewait();
                break; // end case CHECKPAGEWAIT

            case 37:
                if (web == null)
                    web = new NQLWeb(this);

                web.closesession();
                break; // end case CLOSESESSION

            case 38:
                if (web == null)
                    web = new NQLWeb(this);

                web.identity();
                break; // end case IDENTITY

            case 39:
                if (web == null)
                    web = new NQLWeb(this);

                web.ipaddress();
                break; // end case IPADDRESS

            case 40:
                if (web == null)
                    web = new NQLWeb(this);

                web.online();
                break; // end case ONLINE

            case 41:
                if (web == null)
                    web = new NQLWeb(this);

                web.opensession();
                break; // end case OPENSESSION

            case 42:
                if (web == null)
                    web = new NQLWeb(this);

                web.parseurl();
                break; // end case PARSEURL

            case 43:
                if (web == null)
                    web = new NQLWeb(this);

                web.putfile();
                break; // end case PUTFILE

            case 44:
                if (web == null)
                    web = new NQLWeb(this);

                web.setcookie();
                break; // end case SETCOOKIE

            case 45:
                if (db == null)
                    db = new NQLDatabase(this);

                db.opendb();
                break; // end case OPENDB

            case 46:
                if (db == null)
                    db = new NQLDatabase(this);

                db.closedb();
                break; // end case CLOSEDB

            case 47:
                if (db == null)
                    db = new NQLDatabase(this);

                db.select();
                break; // end case SELECT

            case 48:
                if (db == null)
                    db = new NQLDatabase(this);

                db.execute();
                break; // end case EXECUTE

            case 49:
                if (db == null)
                    db = new NQLDatabase(this);

                db.nextrecord();
                break; // end case NEXTRECORD

            case 50:
                if (db == null)
                    db = new NQLDatabase(this);

                db.table();
                break; // end case TABLE

            case 51:
                if (db == null)
                    db = new NQLDatabase(this);

                db.firstrecord();
                break; // end case FIRSTRECORD

            case 52:
                if (db == null)
                    db = new NQLDatabase(this);

                db.addrecord();
                break;

            case 53:
                if (db == null)
                    db = new NQLDatabase(this);

                db.dbprotocol();
                break; // end case DBPROTOCOL

            case 54:
                if (file == null)
                    file = new NQLFile(this);

                file.open();
                break; // end case OPENFILE

            case 55:
                if (file == null)
                    file = new NQLFile(this);

                file.close();
                break; // end case CLOSEFILE

            case 56:
                if (file == null)
                    file = new NQLFile(this);

                file.read();
                break; // end case READFILE

            case 57:
                if (file == null)
                    file = new NQLFile(this);

                file.write();
                break; // end case WRITEFILE

            case 58:
                if (file == null)
                    file = new NQLFile(this);

                file.create();
                break; // end case CREATEFILE

            case 59:
                if (file == null)
                    file = new NQLFile(this);

                file.append();
                break; // end case APPENDFILE

            case 60:
                if (file == null)
                    file = new NQLFile(this);

                file.load();
                break; // end case LOADFILE

            case 61:
                if (file == null)
                    file = new NQLFile(this);

                file.save();
                break; // end case SAVEFILE

            case 62:
                if (file == null)
                    file = new NQLFile(this);

                record();
                break; // end case RECORD

            case 63:
                if (file == null)
                    file = new NQLFile(this);

                file.lookup();
                break; // end case LOOKUP

            case 64:
                if (file == null)
                    file = new NQLFile(this);

                file.delete();
                break; // end case DELETEFILE

            case 65:
                if (file == null)
                    file = new NQLFile(this);

                file.rename();
                break; // end case RENAMEFILE

            case 66:
                if (file == null)
                    file = new NQLFile(this);

                file.copy();
                break; // end case COPYFILE

            case 67:
                reduceExpressions();
                sFieldDelimiter = sItem[1];
                break; // end case FIELDDELIMITER

            case 68:
                reduceExpressions();
                sRecordDelimiter = sItem[1];
                break; // end case RECORDDELIMITER

            case 69:
                reduceExpressions();
                sQuoteDelimiter = sItem[1];
                break; // end case QUOTEDELIMITER

            case 70:
                if (socket == null)
                    socket = new NQLSocket(this);

                socket.opensocket();
                break; // end case OPENSOCKET

            case 71:
                if (socket == null)
                    socket = new NQLSocket(this);

                socket.closesocket();
                break; // end case CLOSESOCKET

            case 72:
                if (socket == null)
                    socket = new NQLSocket(this);

                socket.listen();
                break; // end case LISTEN

            case 73:
                if (socket == null)
                    socket = new NQLSocket(this);

                socket.connect();
                break; // end case CONNECT

            case 74:
                if (socket == null)
                    socket = new NQLSocket(this);

                socket.send();
                break; // end case SEND

            case 75:
                if (socket == null)
                    socket = new NQLSocket(this);

                socket.receive();
                break; // end case RECEIVE

            case 76:
                if (match == null)
                    match = new NQLMatch(this);

                match.match();
                break; // end case MATCH

            case 77:
                if (match == null)
                    match = new NQLMatch(this);

                match.partialmatch();
                break; // end case PARTIALMATCH

            case 78:
                if (match == null)
                    match = new NQLMatch(this);

                match.matchall();
                break; // end case MATCHALL

            case 79:
                if (match == null)
                    match = new NQLMatch(this);

                match.matchbinary();
                break; // end case MATCHBINARY

            // A GOTO leaves every open block, loop and pending skip, so a jump out of a loop or
            // into another block leaves no stale nesting behind. nCallStack is not touched, so a
            // GOTO inside a subroutine can still RETURN.
            case 80:
                bGoto = true;
                sLabel = sItem[1];

                // Leave all open blocks and loops
                nBlockLevel = 0;
                bSkipBlock = false;
                nSkipBlockCount = 0;
                nLoops = 0;
                break; // end case GOTO

            // With no label this only sets type 1, so the following block runs only while bFailed
            // is false. With a label the jump is taken under that same condition.
            case 81:
                if (nParams == 0) {
                    nLastControlType = 1;
                } else {
                    if (!bFailed) {
                        bGoto = true;
                        sLabel = sItem[1];
                    }
                }
                break; // end case FAIL

            // Type 2 runs the following block only while bFailed is true, and the labelled form
            // jumps under the same condition. OTHERWISE below behaves the same way.
            case 82:
                if (nParams == 0) {
                    nLastControlType = 2;
                } else {
                    if (bFailed) {
                        bGoto = true;
                        sLabel = sItem[1];
                    }
                }
                break; // end case SUCCEED

            case 83:
                if (nParams == 0) {
                    nLastControlType = 2;
                } else {
                    if (bFailed) {
                        bGoto = true;
                        sLabel = sItem[1];
                    }
                }
                break; // end case OTHERWISE

            // With no arguments the top of the stack is tested without being popped, and an empty
            // stack counts as failed. Otherwise each argument is evaluated in turn and only the
            // last one decides. For example, IF 1, 0 leaves bFailed true and the block is skipped.
            // A bad argument ends the loop with bFailed as it was last set.
            case 84: {
                boolean bQuit = false;
                reduceExpressions();
                nLastControlType = 1;
                if (nItems == 1) {
                    if (stack.getCount() == 0) {
                        bFailed = true;
                        break;
                    }
                    sWorkBuffer = stack.getString();
                    bFailed = (toInt(sWorkBuffer) == 0);
                    break;
                }

                for (int i = 1; i < nItems; i++) {
                    switch (nItemType[i]) {
                        case 1:
                            this.sValue = vars.getVar(sItem[i]);
                            break;
                        case 2:
                            this.sValue = sItem[i];
                            break;
                        default:
                            reportError("Incomplete statement - variable or literal argument expected.");
                            bQuit = true;
                            break;
                    }

                    if (bQuit)
                        break;

                    bFailed = (toInt(this.sValue) == 0);
                }
                break; // end case IF
            }

            // On re-entry, the loop entry made by the previous pass is popped before the condition
            // is tested. It is pushed again only if the loop continues, so a running WHILE always
            // holds exactly one loop entry. When the condition fails, no entry is pushed and the
            // block start skips the body.
            case 85: {
                boolean bQuit = false;
                reduceExpressions();
                nLastControlType = 3;
                if (nLoops > 0)
                    if (nLoopLocation[nLoops - 1] == nCurrStatementLoc)
                        nLoops--;

                if (nItems == 1) {
                    // We have a WHILE ;
                    nLastControlType = 4;
                } else {
                    for (int i = 1; i < nItems; i++) {
                        switch (nItemType[i]) {
                            case 1:
                                this.sValue = vars.getVar(sItem[i]);
                                break;
                            case 2:
                                this.sValue = sItem[i];
                                break;
                            default:
                                reportError("Incomplete statement - variable or literal argument expected.");
                                bQuit = true;
                                break;
                        }

                        bFailed = (toInt(this.sValue) == 0);
                    }
                }

                if (bQuit)
                    break;

                if (bFailed)     // end of loop, find matching END
                    break;

                if (!checkLoopStack()) {
                    bExit = true;
                    bFailed = true;
                    break;
                }
                nLoopLocation[nLoops] = nCurrStatementLoc;
                nLoops++;
                break; // end case WHILE
            }

            // FOR keeps its variable index, final value and increment in the loop arrays. On
            // re-entry it adds the increment, stores the new value and loops while the value has
            // not passed the final value. For example, start 1, final 3, increment 1 runs with 1,
            // 2 and 3. After that the variable holds 4 and bFailed ends the loop.
            case 86: {
                nLastControlType = 5;
                if (nLoops > 0)
                    if (nLoopLocation[nLoops - 1] == nCurrStatementLoc) {
                        nLoops--;
                        nVar = nLoopVar[nLoops];
                        int nNewValue = toInt(vars.getVar(nVar)) + nLoopIncrement[nLoops];
                        this.sValue = "" + nNewValue;
                        vars.setVar(nVar, this.sValue);

                        if (nLoopIncrement[nLoops] >= 0) {
                            if ((nNewValue <= nLoopFinal[nLoops]) && (checkLoopStack())) {
                                nLoops++;
                                bFailed = false; // loop another time
                                break;
                            }
                        } else // decrement
                        {
                            if (nNewValue >= nLoopFinal[nLoops]) {
                                if (!checkLoopStack()) {
                                    bExit = true;
                                    bFailed = true;
                                    break;
                                }
                                nLoops++;
                                bFailed = false;
                                break;
                            }
                        }

                        bFailed = true; // don't loop another time
                        break;
                    }

                int nSaveItems = nItems;
                nVar = vars.getVarIndex(sItem[1]);

                reduceExpressions();

                int nStartValue = 1;
                int nFinalValue = 1;
                int nIncrement = 1;

                // Item counts: 2 gives only the final value, with the start at 1. 3 gives start
                // and final. 4 gives start, final and increment. Any other count keeps every
                // default of 1.
                switch (nItems) {
                    case 2:
                        nFinalValue = toInt(argumentValue(1));
                        break;
                    case 3:
                        nStartValue = toInt(argumentValue(1));
                        nFinalValue = toInt(argumentValue(2));
                        break;
                    case 4:
                        nStartValue = toInt(argumentValue(1));
                        nFinalValue = toInt(argumentValue(2));
                        nIncrement = toInt(argumentValue(3));
                        break;
                }

                // A zero increment, or one pointing away from the final value, skips the loop
                // entirely and leaves the loop variable unchanged. For example, start 5, final 1,
                // increment 1 is skipped.
                bFailed = false;		// unless wrong direction
                if (nIncrement == 0)
                    bFailed = true;
                else if ((nIncrement > 0) && (nFinalValue < nStartValue))
                    bFailed = true;
                else if ((nIncrement < 0) && (nFinalValue > nStartValue))
                    bFailed = true;

                if (bFailed)             // skip the loop altogether
                    break;

                if (!checkLoopStack()) {
                    bExit = true;
                    bFailed = true;
                    break;
                }

                // variable initialization, first loop
                this.sValue = "" + nStartValue;
                vars.setVar(nVar, this.sValue);

                nLoopLocation[nLoops] = nCurrStatementLoc;
                nLoopVar[nLoops] = nVar;
                nLoopFinal[nLoops] = nFinalValue;
                nLoopIncrement[nLoops] = nIncrement;
                nLoops++;

                bFailed = false;
                break;
            }

            // On re-entry, EVERY sleeps only for the rest of the interval, measured from the start
            // of the previous pass. For a 5000 ms interval and a 1200 ms body, it sleeps 3800 ms.
            // A body longer than the interval gets no sleep. An interrupted sleep is ignored.
            case 87: {
                reduceExpressions();
                nLastControlType = 8;
                if (nLoops > 0) {
                    if (nLoopLocation[nLoops - 1] == nCurrStatementLoc) // ongoing loop?
                    {
                        long now = System.currentTimeMillis();
                        long nUsed = now - nLoopTime[nLoops - 1];
                        long nInterval = nLoopData[nLoops - 1] - nUsed;

                        if (nInterval > 0) {
                            try {
                                Thread.sleep(nInterval);
                            } catch (Exception e) {
                            }
                        }

                        nLoopTime[nLoops - 1] = System.currentTimeMillis();
                        break;
                    }
                }

                // An invalid interval is reported but the loop is still set up, using whatever
                // timeToSeconds returns.
                if (!IsAnInterval(sItem[1])) {
                    reportError("Invalid time specified for EVERY - " + sItem[1]);
                }

                int nInterval = timeToSeconds(sItem[1]);

                // The interval is kept in milliseconds in an int. A value above 2,147,483 seconds
                // overflows, and a negative result is clamped to 0.
                nInterval *= 1000;
                if (nInterval < 0)                // no negative times!
                    nInterval = 0;

                if (!checkLoopStack()) {
                    bExit = true;
                    bFailed = true;
                    break;
                }

                nLoopLocation[nLoops] = nCurrStatementLoc;      // for NEXT
                nLoopData[nLoops] = nInterval;
                nLoopTime[nLoops] = System.currentTimeMillis();
                nLoops++;
                break; // end case EVERYLOOP
            }

            // BREAK leaves the given number of enclosing blocks, at least 1. For each level it
            // pops the block and, for loops, the loop entry. It restores the saved bFailed, except
            // for a WHILE without a condition, and marks the rest of that block to be skipped. If
            // the count exceeds the open blocks, the levels already popped stay popped when the
            // error is reported.
            case 88: {
                reduceExpressions();
                int nCount = 1;
                if (nItems > 1)
                    nCount = toInt(sItem[1]);

                if (nCount < 1)
                    nCount = 1;

                for (int n = 0; n < nCount; n++) {
                    if (nBlockLevel <= 0) {
                        reportError("Runtime control block error: break not within a statement block encountered");
                        return;
                    } else {
                        if (nBlockLevel > 0) {
                            nBlockLevel--;
                        }
                    }

                    nLastControlType = nBlockType[nBlockLevel];

                    switch (nLastControlType) {
                        case 3:      // while loop
                        case 4:      // while loop without a condition
                        case 5:      // for loop
                        case 8:      // every loop

                            if (nLoops > 0) {
                                nLoops--;
                            }

                            if (nLastControlType != 4) // WHILE block without a condition
                            {
                                bFailed = bBlockConditionCode[nBlockLevel];
                            }

                            break;

                        default:// if & function
                            break;
                    }

                    bSkipBlock = true;
                    nSkipBlockCount++;
                } // end for 0 to count
                break;
            }

            // Only "ignore" and "matters", after lowercasing and trimming, change the setting. Any
            // other word leaves it as it was.
            case 89:
                sItem[1] = sItem[1].toLowerCase();
                sItem[1] = sItem[1].trim();

                if (sItem[1].equals("ignore"))
                    bMatchIgnoreCase = true;

                if (sItem[1].equals("matters"))
                    bMatchIgnoreCase = false;
                break;

            // MATH: any value other than exactly "int" or "integer" selects float mode. No
            // lowercasing is done here, so "INT" also selects float.
            case 90:
                if (sItem[1].equals("int") || sItem[1].equals("integer"))
                    bMathFloat = false;
                else
                    bMathFloat = true;
                break;

            case 91:
                vars.bAutoDeclare = true;
                break;

            case 92:
                vars.bAutoDeclare = false;
                break;

            case 93:
                removeListSeparators();
                if (nItems < 2) {
                    reportError("Incomplete statement - variable name - argument expected.");
                    return;
                }

                vars.beginAutoDeclare();
                for (int i = 1; i < nItems; i++) {
                    switch (nItemType[i]) {
                        case 1:

                            // A name without '[', or one that starts with '[', is declared as
                            // written. For "a[3]" the number after '[' is the highest index, so
                            // a[0] through a[3] are declared: four variables.
                            int nPos = sItem[i].indexOf('[');
                            if ((nPos == -1) || (nPos == 0)) {
                                vars.index(sItem[i]);
                            } else {
                                String sName = "";
                                int nElements = toInt(sItem[i].substring(nPos + 1));

                                for (int nIndex = 0; nIndex <= nElements; nIndex++) {
                                    sName = sItem[i].substring(0, nPos) + "[" + nIndex + "]";
                                    vars.index(sName);
                                }
                            }
                            break;
                        default:
                            reportError("Incomplete statement - variable name argument expected.");
                            i = nItems;
                            break;
                    }
                }
                vars.endAutoDeclare();
                break;

            // The value is assigned only when the variable is currently empty. Expressions are
            // reduced only in that case.
            case 94:
                nVar = vars.getVarIndex(sItem[1]);
                sValue = vars.getVar(nVar);

                if (sValue.equals("")) {
                    reduceExpressions();
                    vars.setVar(nVar, sItem[2]);
                }
                break;

            case 95:
                if (string == null)
                    string = new NQLString(this);

                string.contains();
                break; // end case CONTAINS

            case 96:
                if (string == null)
                    string = new NQLString(this);

                string.count();
                break; // end case COUNT

            case 97:
                if (string == null)
                    string = new NQLString(this);

                string.find();
                break; // end case FIND

            case 98:
                if (string == null)
                    string = new NQLString(this);

                string.isalpha();
                break; // end case ISALPHA

            case 99:
                if (string == null)
                    string = new NQLString(this);

                string.isalphanumeric();
                break; // end case ISALPHANUMERIC

            case 100:
                if (string == null)
                    string = new NQLString(this);

                string.isnumeric();
                break; // end case ISNUMERIC

            case 101:
                if (string == null)
                    string = new NQLString(this);

                string.similarity();
                break; // end case SIMILARITY

            case 102:
                if (string == null)
                    string = new NQLString(this);

                string.clip();
                break; // end case CLIP

            case 103:
                if (string == null)
                    string = new NQLString(this);

                string.format();
                break; // end case FORMAT

            case 104:
                if (string == null)
                    string = new NQLString(this);

                string.left();
                break; // end case LEFT

            case 105:
                if (string == null)
                    string = new NQLString(this);

                string.length();
                break; // end case LENGTH

            case 106:
                if (string == null)
                    string = new NQLString(this);

                string.lower();
                break; // end case LOWER

            case 107:
                if (string == null)
                    string = new NQLString(this);

                string.mid();
                break; // end case MID

            case 108:
                if (string == null)
                    string = new NQLString(this);

                string.normalize();
                break; // end case NORMALIZE

            case 109:
                if (string == null)
                    string = new NQLString(this);

                string.padvalue();
                break; // end case PADVALUE

            case 110:
                if (string == null)
                    string = new NQLString(this);

                string.remove();
                break; // end case REMOVE

            case 111:
                if (string == null)
                    string = new NQLString(this);

                string.replace();
                break; // end case REPLACE

            case 112:
                if (string == null)
                    string = new NQLString(this);

                string.right();
                break; // end case RIGHT

            case 113:
                if (string == null)
                    string = new NQLString(this);

                string.trim();
                break; // end case TRIM

            case 114:
                if (string == null)
                    string = new NQLString(this);

                string.upper();
                break; // end case UPPER

            case 115:
                if (file == null)
                    file = new NQLFile(this);

                file.getdir();
                break; // end case GETDIR

            case 116:
                if (file == null)
                    file = new NQLFile(this);

                file.setdir();
                break; // end case SETDIR

            case 117:
                if (file == null)
                    file = new NQLFile(this);

                file.dir();
                break; // end case DIR

            // THREAD pushes the ID into sNextThreadRunID. Without an argument the ID is "#" plus
            // the spawn count, so the first thread is "#1".
            case 118: {
                reduceExpressions();

                // Inside a worker, THREAD spawns nothing. Type 7 is set only when no other control
                // type is pending.
                if (bThread) {
                    // Make sure we don't recursively spawn threads
                    if (nLastControlType == 0)
                        nLastControlType = 7;
                    return;
                }

                nLastControlType = 6;

                if (nItems < 2)
                    sNextThreadRunID = "#" + (nThreadsSpawned + 1);
                else
                    sNextThreadRunID = sItem[1];

                nNextThreadIndex = nThreadsSpawned++;

                int nCurrentThreadIndex = getID("thread", sNextThreadRunID, true);


                addToExecutionLog("Worker thread spawned, assigned ID " + sNextThreadRunID);

                bThreadSafe = true;
                try {
                    incrementThreadCount();

                    // The start location is taken by the thread's constructor and the active flag is
                    // set before start(), both in the thread's ID slot, where it clears the flag.
                    nThreadStartLoc = nLoc;
                    thread[nCurrentThreadIndex] = new NQLThread(this, this, nCurrentThreadIndex);
                    bThreadActive[nCurrentThreadIndex] = true;
                    thread[nCurrentThreadIndex].start();
                } catch (Exception e) {
                    reportError("Exception occurred attempting to launch thread [" + nNextThreadIndex + "]");
                    if (e.getMessage() != null)
                        reportError(e.getMessage());
                }
                break; // end case THREAD
            }

            case 119:
                removeListSeparators();
                for (int i = 1; i <= nParams; i++) {
                    int nVar = vars.index(sItem[i]);
                    vars.share(nVar);
                }
                break; // end case SHAREVAR

            // Waits for one thread, or the current one when no ID is given, by polling every 100
            // ms with no timeout. An unknown ID fails at once without waiting.
            case 120: {
                int nCurrentThread;

                if (nParams == 1)
                    nCurrentThread = getID("thread", sItem[1], false);
                else
                    nCurrentThread = getCurrentID("thread");

                if (nCurrentThread == -1) {
                    reportError("Cannot WAITTHREAD - no thread with ID " + sItem[1] + " exists");
                    bFailed = true;
                    break;
                }

                // Wait for the thread to finish
                while (bThreadActive[nCurrentThread]) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                break; // end case WAITTHREAD
            }

            // Polls every 100 ms until no spawned thread is counted as active, with no timeout.
            case 121:

                // Wait for all spawned threads to finish
                while (nActiveThreads > 0) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
                break; // end case WAITTHREADS

            // ISTHREAD succeeds only inside a worker thread.
            case 122:
                bFailed = !bThread;
                break; // end case ISTHREAD

            case 123: {
                int nCurrentThread;

                if (nParams == 1)
                    nCurrentThread = getID("thread", sItem[1], false);
                else
                    nCurrentThread = getCurrentID("thread");

                if (nCurrentThread == -1) {
                    reportError("Cannot ISRUNNING - no thread with ID " + sItem[1] + " exists");
                    bFailed = true;
                    break;
                }

                bFailed = !bThreadActive[nCurrentThread];
                break; // end case ISRUNNING
            }

            case 124:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.closemail();
                break; // end case CLOSEMAIL

            case 125:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.firstmessage();
                break; // end case FIRSTMESSAGE

            case 126:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.firstunreadmessage();
                break; // end case FIRSTUNREADMESSAGE

            case 127:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.mailidentity();
                break; // end case MAILIDENTITY

            case 128:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.mailprotocol();
                break;

            case 129:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.messageattachment();
                break; // end case MESSAGEATTACHMENT

            case 130:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.nextmessage();
                break; // end case NEXTMESSAGE

            case 131:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.openmail();
                break; // end case OPENMAIL

            case 132:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.sendmessage();
                break; // end case SENDMESSAGE

            case 133:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.createimage();
                break; // end case CREATEIMAGE

            case 134:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.openimage();
                break; // end case OPENIMAGE

            case 135:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.backcolor();
                break; // end case BACKCOLOR

            case 136:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawcircle();
                break; // end case DRAWCIRCLE

            case 137:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawcolor();
                break; // end case DRAWCOLOR

            case 138:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawfont();
                break; // end case DRAWFONT

            case 139:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawline();
                break; // end case DRAWLINE

            case 140:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawpoint();
                break; // end case DRAWPOINT

            case 141:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawrectangle();
                break; // end case DRAWRECTANGLE

            case 142:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawstyle();
                break; // end case DRAWSTYLE

            case 143:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawtext();
                break; // end case DRAWTEXT

            case 144:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawtextcenter();
                break; // end case DRAWTEXTCENTER

            case 145:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawtextright();
                break; // end case DRAWTEXTRIGHT

            case 146:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawwidth();
                break; // end case DRAWWIDTH

            case 147:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.imagecopy();
                break; // end case IMAGECOPY

            case 148:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.saveimage();
                break; // end case SAVEIMAGE

            case 149:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.closeimage();
                break; // end case CLOSEIMAGE

            case 150:
                if (news == null)
                    news = new NQLNews(this);

                news.closenews();
                break; // end case CLOSENEWS

            case 151:
                if (news == null)
                    news = new NQLNews(this);

                news.firstarticle();
                break; // end case FIRSTARTICLE

            case 152:
                if (news == null)
                    news = new NQLNews(this);

                news.listnewsgroups();
                break; // end case LISTNEWSGROUPS

            case 153:
                if (news == null)
                    news = new NQLNews(this);

                news.nextarticle();
                break; // end case NEXTARTICLE

            case 154:
                if (news == null)
                    news = new NQLNews(this);

                news.opennews();
                break; // end case OPENNEWS

            case 155:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftpget();
                break; // end case FTPGET

            case 156:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftpidentity();
                break; // end case FTPIDENTITY

            case 157:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftpput();
                break; // end case FTPPUT

            // The argument is in seconds and is multiplied into an int of milliseconds, so values
            // above 2,147,483 overflow. A negative result makes Thread.sleep throw
            // IllegalArgumentException, which is ignored here, so no sleep happens.
            case 158:
                reduceExpressions();
                try {
                    int nSecs = toInt(sItem[1]) * 1000;
                    Thread.sleep(nSecs);
                } catch (Exception ex) {
                }
                break; // end case SLEEP

            case 159:
                if (datetime == null)
                    datetime = new NQLDateTime(this);

                datetime.date();
                break; // end case DATE

            case 160:
                if (datetime == null)
                    datetime = new NQLDateTime(this);

                datetime.time();
                break; // end case TIME

            // Example: 3,725,400 ms elapsed gives 3725 s, which is 62 min 5 s, which is 1 h 2 min
            // 5 s. The result is "01:02:05  (3725400)". Hours do not wrap at 24.
            case 161: {
                // Return the time elapsed since msStartTime as hh:mm:ss  (ms)
                long msElapsedTime = System.currentTimeMillis() - msStartTime;
                long nHours = 0;
                long nMinutes = 0;
                long nSeconds = 0;

                nSeconds = msElapsedTime / 1000;
                nMinutes = nSeconds / 60;

                // Take out the amount of seconds that were converted into minutes
                nSeconds -= (nMinutes * 60);

                // Convert the minutes into hours
                nHours = nMinutes / 60;

                // Take out the remaining minutes
                nMinutes -= (nHours * 60);

                StringBuffer buff = new StringBuffer();
                if (nHours < 10)
                    buff.append('0');
                buff.append(nHours);

                buff.append(':');

                if (nMinutes < 10)
                    buff.append('0');
                buff.append(nMinutes);


                buff.append(':');

                if (nSeconds < 10)
                    buff.append('0');
                buff.append(nSeconds);

                buff.append("  (");
                buff.append(msElapsedTime);
                buff.append(")");


                if (nParams > 0)
                    vars.setVar(sItem[1], buff.toString());
                else
                    stack.pushString(buff.toString());
                break;
            }


            case 162:
                if (telnet == null)
                    telnet = new NQLTelnet(this);

                telnet.openterminal();
                break; // end case OPENTERMINAL

            case 163:
                if (telnet == null)
                    telnet = new NQLTelnet(this);

                telnet.getterminal();
                break; // end case GETTERMINAL

            case 164:
                if (telnet == null)
                    telnet = new NQLTelnet(this);

                telnet.clearterminal();
                break; // end case CLEARTERMINAL

            case 165:
                if (telnet == null)
                    telnet = new NQLTelnet(this);

                telnet.waitterminal();
                break; // end case WAITTERMINAL

            case 166:
                if (telnet == null)
                    telnet = new NQLTelnet(this);

                telnet.waitterminalquiet();
                break; // end case WAITTERMINALQ

            case 167:
                if (telnet == null)
                    telnet = new NQLTelnet(this);

                telnet.closeterminal();
                // Only the terminal helper is dropped after closing, so the next terminal verb
                // starts with a new NQLTelnet.
                telnet = null;
                break; // end case CLOSETERMINAL

            case 168:
                if (telnet == null)
                    telnet = new NQLTelnet(this);

                telnet.sendterminal();
                break; // end case SENDTERMINAL

            case 169:
                if (mdi == null)
                    mdi = new NQLMDI(this);

                mdi.play();
                break; // end case PLAY

            case 170:
                if (html == null)
                    html = new NQLHTML(this);

                html.clipform();
                break; // end case CLIPFORM

            case 171:
                if (html == null)
                    html = new NQLHTML(this);

                html.formcount();
                break; // end case FORMCOUNT

            case 172:
                if (html == null)
                    html = new NQLHTML(this);

                html.formcheck();
                break; // end case FORMCHECK

            case 173:
                if (html == null)
                    html = new NQLHTML(this);

                html.cliptable();
                break; // end case CLIPTABLE

            case 174:
                if (html == null)
                    html = new NQLHTML(this);

                html.tablerow();
                break; // end case TABLEROW

            case 175:
                if (html == null)
                    html = new NQLHTML(this);

                html.formatpage();
                break; // end case FORMATPAGE

            // SETTIMEOUT stores the value in nTimeout. If the conversion throws, the earlier value
            // is kept.
            case 176:
                reduceExpressions();
                try {
                    nTimeout = toInt(sItem[1]);
                } catch (Exception ex) {
                }
                break; // end case SETTIMEOUT

            // WAITTIME accepts H, H:M or H:M:S, with each part one or two digits. A trailing
            // colon, as in "14:" or "14:30:", is rejected.
            case 177:
                reduceExpressions();

                try {
                    String sTime = sItem[1];
                    String sHour = new String("");
                    String sMinute = new String("");
                    String sSecond = new String("");

                    int nLengthSec = 0;
                    int nLengthMin = 0;
                    int nLengthHour = 0;

                    boolean bInvalid = false;

                    int nIndexMin = sTime.indexOf(":");

                    if (nIndexMin != -1) {
                        sHour = sTime.substring(0, nIndexMin);
                        sTime = sTime.substring(nIndexMin + 1);
                        int nIndexSec = sTime.indexOf(":");

                        if (nIndexSec != -1) {
                            sMinute = sTime.substring(0, nIndexSec);
                            sTime = sTime.substring(nIndexSec + 1);

                            if (!sTime.equals(""))
                                sSecond = sTime;
                            else
                                bInvalid = true;
                        } else {
                            sMinute = sTime;
                            if (sMinute.length() == 0) {
                                bInvalid = true;
                            }
                        }
                    } else
                        sHour = sTime;

                    nLengthHour = sHour.length();
                    nLengthMin = sMinute.length();
                    nLengthSec = sSecond.length();

                    Integer nAtHour = new Integer(0);
                    Integer nAtMinute = new Integer(0);
                    Integer nAtSecond = new Integer(0);

                    for (int i = 0; i < nLengthSec; i++) {
                        if (Character.isDigit(sSecond.charAt(i)) == false) {
                            bInvalid = true;
                        }
                    }

                    for (int i = 0; i < nLengthMin; i++) {
                        if (Character.isDigit(sMinute.charAt(i)) == false) {
                            bInvalid = true;
                        }
                    }

                    for (int i = 0; i < nLengthHour; i++) {
                        if (Character.isDigit(sHour.charAt(i)) == false) {
                            bInvalid = true;
                        }
                    }

                    if (bInvalid || nLengthHour > 2 || nLengthMin > 2 || nLengthSec > 2) {
                        reportError("Invalid time format: Please specify the time as Hour, Hour:Min, or Hour:Min:Sec");
                        break; // end case WAITTIME
                    }

                    // Have to seperately handle blank strings for proper validation
                    if ((nLengthSec == 0) && (nLengthMin == 0) && (nLengthHour != 0)) {
                        nAtHour = new Integer(sHour);
                    } else if ((nLengthSec == 0) && (nLengthMin != 0) && (nLengthHour != 0)) {
                        nAtHour = new Integer(sHour);
                        nAtMinute = new Integer(sMinute);
                    } else if ((nLengthSec != 0) && (nLengthMin != 0) && (nLengthHour != 0)) {
                        nAtHour = new Integer(sHour);
                        nAtMinute = new Integer(sMinute);
                        nAtSecond = new Integer(sSecond);
                    }

                    if (((nLengthSec == 0) && (nLengthMin == 0) && (nLengthHour == 0))
                            || (nAtHour.intValue() > 24)
                            || (nAtMinute.intValue() >= 60)
                            || (nAtSecond.intValue() >= 60)) {
                        reportError("Invalid time format: Please specify the time as Hour, Hour:Min, or Hour:Min:Sec");
                        break; // end case WAITTIME
                    }

                    // The target is seconds since midnight. "14:30" gives 14*3600 + 30*60 = 52200.
                    long nAtTimeSec = (nAtHour.longValue() * 60 * 60) + (nAtMinute.longValue() * 60) + (nAtSecond.longValue());


                    GregorianCalendar currentCal = new GregorianCalendar();
                    long nCurrentTime = (currentCal.get(Calendar.HOUR_OF_DAY) * 60 * 60) + (currentCal.get(Calendar.MINUTE) * 60) + currentCal.get(Calendar.SECOND);

                    // The wait polls once a second until the time of day reaches the target. A
                    // target already past for today returns at once and never waits into the next
                    // day. Any exception, including an interrupt, ends the wait silently.
                    while (nAtTimeSec > nCurrentTime) {
                        java.lang.Thread.sleep(1000);
                        currentCal = new GregorianCalendar();
                        nCurrentTime = (currentCal.get(Calendar.HOUR_OF_DAY) * 60 * 60) + (currentCal.get(Calendar.MINUTE) * 60) + currentCal.get(Calendar.SECOND);
                    }
                } catch (Exception ex) {
                }
                break; // end case WAITTIME

            case 178:
                if (sort == null)
                    sort = new NQLSort(this);

                sort.sort();
                break; // end case SORT

            case 179:
                if (sort == null)
                    sort = new NQLSort(this);

                sort.sortfile();
                break; // end case SORTFILE

            case 180:
                if (sort == null)
                    sort = new NQLSort(this);

                sort.sortmethod();
                break; // end case SORTMETHOD

            // DETAG strips tags from each named variable, declaring it automatically if needed.
            // With no arguments it works on the top of the stack in place.
            case 181:
                removeListSeparators();
                sValue = "";

                // If we have an argument, use that

                if (nItems > 1) {
                    for (int i = 1; i < nItems; i++) {
                        switch (nItemType[i]) {
                            case 1:

                                vars.beginAutoDeclare();
                                int nVar = vars.getVarIndex(sItem[i]);
                                vars.endAutoDeclare();

                                sValue = vars.getVar(nVar);
                                sValue = HtmlFunc.DeTag(sValue);

                                vars.setVar(nVar, sValue);

                                break;
                            default:
                                reportError("Incomplete statement - variable name argument expected.");
                                return;
                        }
                    }
                } else                       // use the incoming buffer
                {
                    sValue = stack.popString();
                    sValue = HtmlFunc.DeTag(sValue);
                    stack.pushString(sValue);
                }
                break; // end case DETAG

            // With no argument, the top of the stack is popped, transformed and pushed back. With
            // a name, the variable is transformed in place. QUOTEHTML, URLDECODE and URLENCODE
            // below follow the same rule.
            case 183:
                if (nItems == 1) // use the incoming buffer
                {
                    sWorkBuffer = stack.popString();
                    sWorkBuffer = HtmlFunc.UnQuoteHtml(sWorkBuffer);
                    stack.pushString(sWorkBuffer);
                } else {
                    vars.beginAutoDeclare();
                    nVar = vars.getVarIndex(sItem[1]);
                    vars.endAutoDeclare();
                    sWorkBuffer = vars.getVar(nVar);

                    sWorkBuffer = HtmlFunc.UnQuoteHtml(sWorkBuffer);
                    vars.setVar(nVar, sWorkBuffer);
                }
                break; // end case UNQUOTEHTML

            case 182:
                if (nItems == 1) // use the incoming buffer
                {
                    sWorkBuffer = stack.popString();
                    sWorkBuffer = HtmlFunc.QuoteHtml(sWorkBuffer);
                    stack.pushString(sWorkBuffer);
                } else {
                    vars.beginAutoDeclare();
                    nVar = vars.getVarIndex(sItem[1]);
                    vars.endAutoDeclare();
                    sWorkBuffer = vars.getVar(nVar);

                    sWorkBuffer = HtmlFunc.QuoteHtml(sWorkBuffer);
                    vars.setVar(nVar, sWorkBuffer);
                }
                break; // end case QUOTEHTML

            case 184:
                if (nItems == 1) // use the incoming buffer
                {
                    sWorkBuffer = stack.popString();
                    sWorkBuffer = HtmlFunc.URLDecode(sWorkBuffer);
                    stack.pushString(sWorkBuffer);
                } else {
                    vars.beginAutoDeclare();
                    nVar = vars.getVarIndex(sItem[1]);
                    vars.endAutoDeclare();
                    sWorkBuffer = vars.getVar(nVar);

                    sWorkBuffer = HtmlFunc.URLDecode(sWorkBuffer);
                    vars.setVar(nVar, sWorkBuffer);
                }
                break; // end case URLDECODE

            case 185:
                if (nItems == 1) // use the incoming buffer
                {
                    sWorkBuffer = stack.popString();
                    sWorkBuffer = HtmlFunc.URLEncode(sWorkBuffer);
                    stack.pushString(sWorkBuffer);
                } else {
                    vars.beginAutoDeclare();
                    nVar = vars.getVarIndex(sItem[1]);
                    vars.endAutoDeclare();
                    sWorkBuffer = vars.getVar(nVar);

                    sWorkBuffer = HtmlFunc.URLEncode(sWorkBuffer);
                    vars.setVar(nVar, sWorkBuffer);
                }
                break; // end case URLENCODE

            case 186:
                if (datetime == null)
                    datetime = new NQLDateTime(this);

                datetime.datetojulian();
                break; // end case DATETOJULIAN

            case 187:
                if (datetime == null)
                    datetime = new NQLDateTime(this);

                datetime.juliantodate();
                break; // end case JULIANTODATE

            case 188:
                if (datetime == null)
                    datetime = new NQLDateTime(this);

                datetime.parsedate();
                break; // end case PARSEDATE

            case 189:
                if (datetime == null)
                    datetime = new NQLDateTime(this);

                datetime.parsedatetime();
                break; // end case PARSEDATETIME

            case 190:
                if (datetime == null)
                    datetime = new NQLDateTime(this);

                datetime.parsetime();
                break; // end case PARSETIME

            // With no arguments, NOTIFY sends the whole output buffer and empties it. The buffer
            // is emptied even when no listener exists and the statement fails.
            case 191:
                reduceExpressions();

                try {
                    String sNotify;
                    if (nParams == 0) {
                        sNotify = sOutput.toString();
                        sOutput.delete(0, sOutput.length());
                    } else
                        sNotify = sItem[1];

                    // An open record is closed in the notified text and marked closed, so the
                    // receiver always gets a complete record.
                    if (bInRecord) {
                        sNotify += "</" + sRecordTag + ">";
                        bInRecord = false;
                    }

                    if (notifyListener != null) {
                        notifyListener.doNotify(nRunID, sNotify);
                        bFailed = false;
                    } else {
                        // A request has been made to notify and there is no front end, fail.
                        bFailed = true;
                    }
                } catch (Exception ex) {
                }
                break; // end case NOTIFY

            // GETFIELD finds tags ignoring case but copies the value from the original input, so
            // the value keeps its case. For "<Name>Ann</name>", GETFIELD name sets name to "Ann".
            // Only the first occurrence of each tag is used.
            case 192: {
                removeListSeparators();

                String sLowerCaseInput = sInput.toLowerCase();
                bFailed = true;

                int nIndex1 = 0;
                int nIndex2 = 0;
                try {
                    for (int i = 1; i < nItems; i++) {
                        String sVarName = sItem[i];
                        String sVarNameLower = sVarName.toLowerCase();

                        nIndex1 = sLowerCaseInput.indexOf("<" + sVarNameLower + ">");

                        if (nIndex1 != -1) {
                            nIndex2 = sLowerCaseInput.indexOf("</" + sVarNameLower + ">");

                            if ((nIndex2 != -1) && (nIndex2 > nIndex1)) {
                                // Offsets found in the lowercased copy are applied to sInput. This
                                // holds only while lowercasing keeps the length, which is true for
                                // ASCII. The added 2 covers '<' and '>'.
                                nIndex1 += sVarName.length() + 2;

                                // Note we use sInput, not sLowerCaseInput! Dont refactor!
                                String sTemp = sInput.substring(nIndex1, nIndex2);

                                // Dont lower this string...its not necessarily a variable name
                                vars.setVar(sItem[i], sTemp);

                                bFailed = false;
                            }
                        }
                    } // end for 1 to nItems
                } catch (Exception ex) {
                }
                break; // end case GETFIELD
            }

            // GETRECORD drops the input up to and including the opening tag, so later GETFIELD
            // calls see this record's fields first. The closing tag is kept.
            // "<record><a>1</a></record><record>..." becomes "<a>1</a></record><record>...". When
            // no record is left, the input is emptied and the statement fails.
            case 193:
                try {
                    reduceExpressions();

                    String sInputTag = new String("Record");

                    if (nItems > 1)
                        sInputTag = sItem[1];

                    String sInputLowerCase = sInput.toLowerCase();
                    sInputTag = sInputTag.toLowerCase();

                    int nIndex1 = sInputLowerCase.indexOf("<" + sInputTag + ">");
                    int nIndex2 = sInputLowerCase.indexOf("</" + sInputTag + ">");

                    if ((nIndex1 != -1) && (nIndex2 != -1)) {
                        sInput = sInput.substring(nIndex1 + sInputTag.length() + 2);
                        bFailed = false;
                    } else {
                        sInput = "";
                        bFailed = true;
                    }
                } catch (Exception ex) {
                }
                break; // end case GETRECORD

            case 194:
                if (xml == null)
                    xml = new NQLXML(this);

                xml.openxml();
                break; // end case OPENXML

            case 195:
                if (xml == null)
                    xml = new NQLXML(this);

                xml.closexml();
                break; // end case CLOSEXML

            case 196:
                if (xml == null)
                    xml = new NQLXML(this);

                xml.firstnode();
                break; // end case FIRSTNODE

            case 197:
                if (xml == null)
                    xml = new NQLXML(this);

                xml.nextnode();
                break; // end case NEXTNODE

            case 198:
                if (xml == null)
                    xml = new NQLXML(this);

                xml.closenode();
                break; // end case CLOSENODE

            case 199:
                if (xml == null)
                    xml = new NQLXML(this);

                xml.getnode();
                break; // end case GETNODE

            case 200:
                if (web == null)
                    web = new NQLWeb(this);

                web.getfile();
                break; // end case GETFILE

            case 201:
                if (web == null)
                    web = new NQLWeb(this);

                web.addheader();
                break; // end case ADDHEADER

            case 202:
                if (web == null)
                    web = new NQLWeb(this);

                web.absurl();
                break; // end case ABSURL

            case 203:
                if (web == null)
                    web = new NQLWeb(this);

                web.crawl();
                break; // end case CRAWL

            case 204:
                if (web == null)
                    web = new NQLWeb(this);

                web.fetch();
                break; // end case FETCH

            case 205: {
                reduceExpressions();

                String sTitle = sItem[1];
                String sMessage = sItem[2];

                // The dialog is modal and blocks this thread until the user answers. Only Yes
                // succeeds; No or closing the dialog fails.
                int nResult = JOptionPane.showConfirmDialog(null, sMessage, sTitle, JOptionPane.YES_NO_OPTION);

                if (nResult == JOptionPane.YES_OPTION) {
                    bFailed = false;
                } else {
                    bFailed = true;
                }
                break; // end case CONFIRM
            }

            case 206: {
                reduceExpressions();

                String sDefaultValue = new String("");
                boolean bAllowBlank = true;

                // Items: title, message, optional default text, and an optional flag where "0"
                // forbids a blank answer. Any other response leaves bFailed as it was.
                if (nItems >= 4)
                    sDefaultValue = sItem[3];

                if (nItems == 5) {
                    String sFlagLowerCase = sItem[4];

                    if (sFlagLowerCase.equals("0"))
                        bAllowBlank = false;
                }

                PromptDlg prompt = new PromptDlg(sItem[1], sItem[2], sDefaultValue, bAllowBlank);
                int nResponse = prompt.showPrompt();

                if (nResponse == PromptDlg.OK) {
                    stack.pushString(prompt.sInputValue);
                    bFailed = false;
                } else if ((nResponse == PromptDlg.CANCEL) || (nResponse == PromptDlg.CLOSE)) {
                    bFailed = true;
                }
                break; // end case PROMPT
            }

            case 207:
                if (dict == null)
                    dict = new NQLDict(this);

                dict.closeDictionary();
                break; // end case CLOSEDICTIONARY

            case 208:
                if (dict == null)
                    dict = new NQLDict(this);

                dict.matchDictionary();
                break; // end case MATCHDICTIONARY

            case 209:
                if (dict == null)
                    dict = new NQLDict(this);

                dict.matchAllDictionaries();
                break; // end case MATCHALLDICTIONARIES

            case 210:
                if (dict == null)
                    dict = new NQLDict(this);

                dict.openDictionary();
                break; // end case OPENDICTIONARY

            case 211:
                if (string == null)
                    string = new NQLString(this);

                string.eval();
                break; // end case EVAL

            case 212:
                if (string == null)
                    string = new NQLString(this);

                string.convertnumber();
                break; // end case CONVERTNUMBER

            case 213:
                if (print == null)
                    print = new NQLPrint(this);

                print.openprint();
                break; // end case OPENPRINT

            case 214:
                if (print == null)
                    print = new NQLPrint(this);

                print.closeprint();
                break; // end case CLOSEPRINT

            case 215:
                if (print == null)
                    print = new NQLPrint(this);

                print.printtext();
                break; // end case PRINTTEXT

            case 216:
                if (print == null)
                    print = new NQLPrint(this);

                print.printfile();
                break; // end case PRINTFILE

            case 217:
                if (print == null)
                    print = new NQLPrint(this);

                print.blankline();
                break; // end case BLANKLINE

            case 218:
                if (print == null)
                    print = new NQLPrint(this);

                print.nextpage();
                break; // end case NEXTPAGE

            case 219:
                if (datetime == null)
                    datetime = new NQLDateTime(this);

                datetime.convertdate();
                break; // end case CONVERTDATE

            case 220:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.firstattachment();
                break; // end case FIRSTATTACHMENT

            case 221:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.nextAttachment();
                break; // end case NEXTATTACHMENT

            case 222:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.saveAttachments();
                break; // end case SAVEATTACHMENTS

            case 223:
                if (match == null)
                    match = new NQLMatch(this);

                match.matchrecord();
                break; // end case MATCHRECORD

            // BUILDFIELD is the reverse of GETFIELDS. Variables a="1" and b="2" produce
            // "<a>1</a><b>2</b>" on the stack.
            case 224: {
                removeListSeparators();
                String sMsg = "";

                vars.beginAutoDeclare();

                for (int i = 1; i < nItems; i++) {
                    switch (nItemType[i]) {
                        case 1:

                            nVar = vars.getVarIndex(sItem[i]);

                            this.sValue = "<" + sItem[i] + ">";
                            this.sValue += vars.getVar(nVar);
                            this.sValue += "</" + sItem[i] + ">";
                            sMsg += this.sValue;

                            break;
                        default:
                            reportError("Incomplete statement - variable name argument expected.");
                            return;
                    }
                }

                vars.endAutoDeclare();
                stack.pushString(sMsg);
                break; // end case BUILDFIELD
            }

            // GETFIELDS pops the string and assigns the text between a start tag and the next end
            // tag with the same name to the variable of that name. "<a>1</a><b>2</b>" sets a to
            // "1" and b to "2". Names are case-sensitive. Text outside tags only builds up the
            // pending value, which resets at each start tag.
            case 225: {

                // This local shadows the input stream field, so GETFIELDS never reads or changes
                // sInput.
                String sInput = stack.popString();
                int nLen = sInput.length();
                boolean bInTag = false;
                String sTag = "";
                String sChar;
                this.sValue = "";
                String sBegName = "";
                String sEndName = "";

                vars.beginAutoDeclare();

                for (int nPos = 0; nPos < nLen; nPos++) {
                    sChar = sInput.substring(nPos, nPos + 1);

                    if (sChar.equals("<")) {
                        bInTag = true;
                        sTag = "";
                    }

                    if (bInTag)
                        sTag += sChar;
                    else
                        this.sValue += sChar;

                    if (sChar.equals(">")) {
                        bInTag = false;

                        if (sTag.startsWith("</")) // end tag, bTag & sValue are valid
                        {
                            sEndName = sTag.substring(2, sTag.length() - 1);

                            if (sBegName.equals(sEndName)) {
                                vars.setVar(sBegName, this.sValue);
                            }
                        } else   // this must be a beginning tag
                        {
                            sBegName = sTag.substring(1, sTag.length() - 1);
                            this.sValue = "";
                        }
                    } // end if not > , i.e. this is a regular character
                } // end for 0 to nLen

                vars.endAutoDeclare();
                break; // end case GETFIELDS
            }

            case 226:
                sValue = System.getProperty("os.name");
                if (sValue.length() > 0)
                    stack.pushString(sValue);
                else
                    stack.pushString("unknown");
                break; // end case OSNAME

            case 227:
                sValue = System.getProperty("os.version");
                if (sValue.length() > 0)
                    stack.pushString(sValue);
                else
                    stack.pushString("unknown");
                break; // end case OSVERSION

            case 228: {
                removeListSeparators();

                vars.beginAutoDeclare();

                // The garbage collector runs first so free memory is less inflated by dead
                // objects. The first value is the percent of memory in use: with 30 MB free of 120
                // MB, 100 - 25 = 75.
                Runtime r = Runtime.getRuntime();
                r.gc();

                long free = 0;
                long total = 0;
                int avail = 0;
                free = r.freeMemory();
                total = r.totalMemory();

                avail = 100 - ((int) (Math.floor(((double) free / (double) total) * 100)));

                if (nParams == 1)
                    vars.setVar(sItem[1], avail + "");
                else if (nParams == 2) {
                    vars.setVar(sItem[1], avail + "");
                    vars.setVar(sItem[2], total + "");
                } else {
                    vars.setVar(sItem[1], avail + "");
                    vars.setVar(sItem[2], total + "");
                    vars.setVar(sItem[3], free + "");
                }

                vars.endAutoDeclare();

                r = null;
                break; // end case GETMEMORY
            }

            // "os" gives the file system view's home directory and "personal" gives user.home,
            // both with a trailing separator. Any other name, or a failure, pushes "unknown".
            case 229: {

                String sProp = sItem[1];

                try {
                    if (sProp.equals("os")) {
                        FileSystemView FileView = FileSystemView.getFileSystemView();
                        File fHome = FileView.getHomeDirectory();
                        sValue = fHome.getAbsolutePath() + File.separator;
                    } else if (sProp.equals("personal")) {
                        sValue = System.getProperty("user.home") + File.separator;
                    } else {
                        sValue = "unknown";
                    }
                } catch (Exception e) {
                    sValue = "unknown";
                }

                if (sValue.length() > 0)
                    stack.pushString(sValue);
                else
                    stack.pushString("unknown");
                break; // end case GETFOLDER
            }

            // ONERROR with no label turns error trapping off. With one, later errors go to that
            // label.
            case 230:
                if (nItems < 2) {
                    bErrorTrap = false;
                    return;
                }

                bErrorTrap = true;
                sErrorTrap = sItem[1];
                break; // end case ONERROR

            // The three modes are continue, halt and ignore. An unknown word reports an error and
            // keeps the current mode.
            case 231:
                sItem[1] = sItem[1].toLowerCase();

                if (sItem[1].equals("continue")) {
                    bAbortOnError = false;
                    bIgnoreErrors = false;
                } else if (sItem[1].equals("halt")) {
                    bAbortOnError = true;
                    bIgnoreErrors = false;
                } else if (sItem[1].equals("ignore")) {
                    bAbortOnError = false;
                    bIgnoreErrors = true;
                } else {
                    reportError("Syntax error - argument ('continue' or 'halt') expected.");
                }
                break; // end case ERRORHANDLER

            case 233:
                if (pCurrDir == null)
                    pCurrDir = new CConnectLDAP(this);

                pCurrDir.openDir();
                break; // end case OPENDIR

            case 234:
                if (pCurrDir == null)
                    pCurrDir = new CConnectLDAP(this);

                pCurrDir.searchDir();
                break; // end case SEARCHDIR

            case 235:
                if (pCurrDir == null)
                    pCurrDir = new CConnectLDAP(this);

                pCurrDir.nextEntry();
                break; // end case NEXTENTRY

            case 236:
                if (pCurrDir == null)
                    pCurrDir = new CConnectLDAP(this);

                pCurrDir.closeDir();
                break; // end case CLOSEDIR

            case 237:
                if (db == null)
                    db = new NQLDatabase(this);

                db.dbfields();
                break; // end case DBFIELDS

            case 238:
                if (db == null)
                    db = new NQLDatabase(this);

                db.dbtables();
                break; // end case DBTABLES

            case 239:
                if (db == null)
                    db = new NQLDatabase(this);

                db.dbnames();
                break; // end case DBNAMES

            case 240:
                if (ofx == null)
                    ofx = new NQLOFX(this);

                ofx.ofxget();
                break; // end case OFXGET

            case 241:
                if (ofx == null)
                    ofx = new NQLOFX(this);

                ofx.ofxload();
                break; // end case OFXLOAD

            case 242:
                if (ofx == null)
                    ofx = new NQLOFX(this);

                ofx.ofxset();
                break; // end case OFXSET

            case 243:
                if (ofx == null)
                    ofx = new NQLOFX(this);

                ofx.ofxsend();
                break; // end case OFXSEND

            case 244:
                if (fuzzy == null)
                    fuzzy = new NQLFuzzy(this);

                fuzzy.condition();
                break; // end case CONDITION

            case 245:
                if (fuzzy == null)
                    fuzzy = new NQLFuzzy(this);

                fuzzy.evaluate();
                if (!checkCallStack()) {
                    bExit = true;
                    bFailed = true;
                    break;
                }
                nReturnAddress[nCallStack++] = nLoc;
                break; // end case EVALUATE

            // EVALUATE pushes the current location so the condition blocks it selects can return
            // here. The end of a condition block sets bReturn to come back.
            case 246:
                if (fuzzy == null)
                    fuzzy = new NQLFuzzy(this);

                fuzzy.is();
                break; // end case IS

            case 247:
                if (fuzzy == null)
                    fuzzy = new NQLFuzzy(this);

                fuzzy.otherwise();
                break; // end case OTHERWISE2

            case 248:
                if (sndex == null)
                    sndex = new NQLSoundEx(this);

                sndex.soundex();
                break; // end case SOUNDEX

            case 249:
                if (sndex == null)
                    sndex = new NQLSoundEx(this);

                sndex.soundslike();
                break; // end case SOUNDSLIKE

            case 250:
                reduceExpressions();
                removeListSeparators();

                if (consoleListener != null) {

                    if (nItems == 2) {
                        consoleListener.openConsole(argumentValue(1), false);
                    } else if (nItems == 3) {
                        if (argumentValue(2).toLowerCase().equals("true")) {
                            consoleListener.openConsole(argumentValue(1), true);
                        } else {
                            consoleListener.openConsole(argumentValue(1), false);
                        }
                    } else {
                        consoleListener.openConsole("NQL Console", false);
                    }

                    bConsoleOpen = true;
                }
                break; // end case OPENCONSOLE

            case 251:
                if (consoleListener != null) {
                    consoleListener.closeConsole();
                    bConsoleOpen = false;
                }
                break; // end case CLOSECONSOLE

            case 252:
                reduceExpressions();

                if (consoleListener != null)
                    consoleListener.setConsole(argumentValue(1), argumentValue(2));
                break; // end case SETCONSOLE

            case 253:
                if (consoleListener != null) {
                    consoleListener.waitConsole();
                    bWaitConsole = true;
                }
                break; // end case WAITCONSOLE

            // CALL first looks for a label matching the name, ignoring case. If one is found, it
            // is a plain subroutine call: the current location nLoc is pushed as the return
            // address and the jump goes to that label. Otherwise the name is treated as a
            // function, reached through a label of the form "function_<name>:".
            case 254: {
                // Check for subroutines
                if (nItems == 2) {             // We have a GOSUB
                    sLabel = sItem[1];
                    int nIndex;

                    // See if we have a label reference to this name
                    nIndex = -1;
                    int j;
                    for (j = 0; j < nRefs; j++) {
                        if (sRef[j].equalsIgnoreCase(sLabel)) {
                            nIndex = j;
                            sIClabel = sRef[j];
                            nICline = 0;

                            j = nRefs; // Found the reference
                        }
                    }

                    if (nIndex != -1) {
                        bCall = true;

                        if (!checkCallStack()) {
                            bExit = true;
                            bFailed = true;
                            break;
                        }
                        nReturnAddress[nCallStack++] = nLoc;
                        break; // end case CALL
                    }
                }       // not a label, so call a function

                bCalling = true;			// Calling a function
                bCall = true;

                sLabel = "function_" + sItem[1] + ":";
                nCallLevel++;

                // remove function name from list
                // Check for the dreaded comma
                int nGap = 1;
                // An optional comma after the function name is removed together with the name, so
                // CALL f, 1 and CALL f 1 leave the same item list.
                if ((nItems > 2) && sItem[2].equals(",")) {
                    nGap++;
                }

                for (int i = 1; i < nItems - nGap; i++) {
                    sItem[i] = sItem[i + nGap];
                    nItemType[i] = nItemType[i + nGap];
                    nItemIndex[i] = nItemIndex[i + nGap];
                }

                nItems -= nGap;

                // use reduceExpressions() to prepare for parameter passing
                reduceExpressions();

                // push the parameters, last one first
                for (int i = nItems - 1; i > 0; i--) {
                    sValue = argumentValue(i);
                    stack.pushString(sValue);
                }

                if (!checkCallStack()) {
                    bExit = true;
                    bFailed = true;
                    break;
                }
                nReturnAddress[nCallStack++] = nLoc;

                // store the number of parameters
                sValue = ("" + (nItems - 1));
                stack.pushString(sValue);

                break; // end case CALL
            }

            case 255:
                bReturn = true;
                // Inside a function the return ends its block as the block end does: the blocks
                // opened in it are left and the parameters get back their saved values.
                if (bInFunction) {
                    // leave the blocks opened in the function, down to its own
                    while (nBlockLevel > 0) {
                        nBlockLevel--;
                        if (nBlockType[nBlockLevel] == 10) {
                            break;
                        }
                    }

                    bInFunction = false;
                    nCallLevel--;

                    // restore variable values before function call
                    for (int i = 1; i <= nFuncSaveVarCount[nFunctionLevels]; i++) {
                        vars.setVar(nFuncSaveVarIndex[nFunctionLevels][i],
                                sFuncSaveVarValue[nFunctionLevels][i]);

                        sFuncSaveVarValue[nFunctionLevels][i] = "";
                    }
                    nFuncSaveVarCount[nFunctionLevels] = 0;
                    sFuncName[nFunctionLevels] = "";
                    nFunctionLevels--;
                    bCalling = false;
                }
                break; // end case RETURN

            // LOOP decrements the counter variable and jumps to the label while the value is still
            // above zero. A counter of 3 with LOOP at the end of the body runs the body 3 times. A
            // counter already at 0 or below is left as it is and no jump is made.
            case 256: {
                removeListSeparators();

                if (nItems != 3) {
                    reportStatementError("Syntax error - two arguments expected.");
                    return;
                }

                int nVar = -1;		// flag as not loaded

                switch (nItemType[1]) {
                    case 1:
                        nVar = vars.getVarIndex(sItem[1]);
                        break;
                    default:
                        reportError("Incomplete statement - variable name expected.");
                        return;
                }

                switch (nItemType[2]) {
                    case 1:
                        int nValue = toInt(vars.getVar(nVar));

                        if (nValue > 0) {
                            nValue--;
                            this.sValue = "" + nValue;
                            vars.setVar(nVar, this.sValue);

                            // Loop until zero, then ignore
                            if (nValue > 0) {
                                bGoto = true;
                                sLabel = sItem[2];
                            }
                        }
                        bFailed = false;
                        break;

                    default:
                        reportError("Incomplete statement - label expected.");
                        return;
                }

                break; // end case LOOP
            }

            // An input still holding the token "%deviceid" counts as no device ID. The statement
            // fails when the ID is empty.
            case 258:
                sValue = getInput("palmid");
                if (sValue.equals("%deviceid"))
                    sValue = "";

                if (nItems == 1)
                    stack.pushString(sValue);
                else
                    vars.setVar(sItem[1], sValue);

                if (sValue.equals(""))
                    bFailed = true;
                else
                    bFailed = false;
                break;

            // Device tests set type 1, so the block that follows runs only for a matching device.
            case 259:
                bFailed = !bDeviceTypeBrowser;
                nLastControlType = 1;
                break;

            // Later checks override earlier ones, so WML wins over HDML, which wins over the HTML
            // closers. A line separator is added only when the output does not already end with
            // '\n'. Content flag 0 writes nothing.
            case 260: {
                reduceExpressions();

                String sTitle = "";
                if (nItems > 1)
                    sTitle = argumentValue(1);

                if (nOutputContent == 0)
                    return;

                sValue = "";

                if (bDeviceTypeBrowser)
                    sValue = "</BODY>\r\n </HTML>\r\n";

                if (bDeviceClassCE)
                    sValue = "</BODY>\r\n </HTML>\r\n";

                if (bDeviceTypePalm)
                    sValue = "</BODY>\r\n </HTML>\r\n";

                if (bDeviceTypeHDML)
                    sValue = "</HDML>\r\n";

                if (bDeviceTypeWML)
                    sValue = "</wml>\r\n";

                // This compares references with "". It works only because every assignment to
                // sValue in this case is a string literal. A computed empty string would count as
                // non-empty.
                if (sValue != "") {
                    if (sOutput.length() > 0 && sOutput.charAt(sOutput.length() - 1) != '\n')
                        sOutput.append(System.getProperty("line.separator"));
                    sOutput.append(sValue);
                }
                break;
            }

            // GETCONTEXT reads the device type from <nqldevicetype>…</nqldevicetype> in the input,
            // matching case exactly. Each recognized type sets all ten flags, so nothing from an
            // earlier type is left behind. A missing tag fails without an error message.
            case 261: {
                reduceExpressions();
                String sVarName = "nqldevicetype";
                bFailed = true;

                int nPos1 = sInput.indexOf("<" + sVarName + ">");

                if (nPos1 != -1) {
                    int nPos2 = sInput.indexOf("</" + sVarName + ">");

                    if ((nPos2 != -1) && (nPos2 > nPos1)) {
                        String sDeviceType = sInput.substring(nPos1 + sVarName.length() + 2, nPos2);
                        boolean bHandled = false;

                        if (sDeviceType.equals("browser")) {
                            bDeviceTypeBrowser = true;
                            bDeviceTypePalm = false;
                            bDeviceClassHTML = true;
                            bDeviceTypeHDML = false;
                            bDeviceTypeWML = false;
                            bDeviceClassWAP = false;
                            bDeviceClassSmall = false;
                            bDeviceClassCE = false;
                            bDeviceTypeHPC = false;
                            bDeviceTypePocketPC = false;

                            bHandled = true;
                        }

                        if (sDeviceType.equals("palm")) {
                            bDeviceTypeBrowser = false;
                            bDeviceTypePalm = true;
                            bDeviceClassHTML = true;
                            bDeviceTypeHDML = false;
                            bDeviceTypeWML = false;
                            bDeviceClassWAP = false;
                            bDeviceClassSmall = true;
                            bDeviceClassCE = false;
                            bDeviceTypeHPC = false;
                            bDeviceTypePocketPC = false;

                            bHandled = true;
                        }

                        if (sDeviceType.equals("hdml")) {
                            bDeviceTypeBrowser = false;
                            bDeviceTypePalm = false;
                            bDeviceClassHTML = false;
                            bDeviceTypeHDML = true;
                            bDeviceTypeWML = false;
                            bDeviceClassWAP = true;
                            bDeviceClassSmall = true;
                            bDeviceClassCE = false;
                            bDeviceTypeHPC = false;
                            bDeviceTypePocketPC = false;

                            bHandled = true;
                        }

                        if (sDeviceType.equals("wml")) {
                            bDeviceTypeBrowser = false;
                            bDeviceTypePalm = false;
                            bDeviceClassHTML = false;
                            bDeviceTypeHDML = false;
                            bDeviceTypeWML = true;
                            bDeviceClassWAP = true;
                            bDeviceClassSmall = true;
                            bDeviceClassCE = false;
                            bDeviceTypeHPC = false;
                            bDeviceTypePocketPC = false;

                            bHandled = true;
                        }

                        if (sDeviceType.equals("hpc")) {
                            bDeviceTypeBrowser = false;
                            bDeviceTypePalm = false;
                            bDeviceClassHTML = true;
                            bDeviceTypeHDML = false;
                            bDeviceTypeWML = false;
                            bDeviceClassWAP = false;
                            bDeviceClassSmall = true;
                            bDeviceClassCE = true;
                            bDeviceTypeHPC = true;
                            bDeviceTypePocketPC = false;

                            bHandled = true;
                        }

                        if (sDeviceType.equals("pocketpc")) {
                            bDeviceTypeBrowser = false;
                            bDeviceTypePalm = false;
                            bDeviceClassHTML = true;
                            bDeviceTypeHDML = false;
                            bDeviceTypeWML = false;
                            bDeviceClassWAP = false;
                            bDeviceClassSmall = true;
                            bDeviceClassCE = true;
                            bDeviceTypeHPC = false;
                            bDeviceTypePocketPC = true;

                            bHandled = true;
                        }

                        if (bHandled)
                            bFailed = false;
                        else
                            reportStatementError("Cannot GETCONTEXT - unrecognized device type '" + sDeviceType + "'");
                    }
                }
                break;
            }

            case 262:
                bFailed = !bDeviceTypeHDML;
                nLastControlType = 1;
                break;

            case 263:
                bFailed = !bDeviceClassHTML;
                nLastControlType = 1;
                break;

            case 264:
                bFailed = bDeviceClassSmall;
                nLastControlType = 1;
                break;

            // The second argument sets nOutputContent, defaulting to 1, and 0 suppresses the page
            // markup. HDML and WML still write their response-headers line when content is off.
            case 265: {
                reduceExpressions();

                String sTitle = "";
                if (nItems > 1)
                    sTitle = argumentValue(1);

                if (nItems > 2)
                    nOutputContent = toInt(argumentValue(2));
                else
                    nOutputContent = 1;

                sValue = "";

                if (bDeviceTypeBrowser && (nOutputContent != 0))
                    sValue = "<HTML>\r\n <HEAD>\r\n <TITLE>" + sTitle + "</TITLE>\r\n </HEAD> <BODY>\r\n";

                if (bDeviceClassCE && (nOutputContent != 0))
                    sValue = "<HTML>\r\n <HEAD>\r\n <TITLE>" + sTitle + "</TITLE>\r\n </HEAD> <BODY>\r\n";

                if (bDeviceTypePalm && (nOutputContent != 0))
                    sValue = "<HTML>\r\n <HEAD>\r\n <TITLE>" + sTitle + "</TITLE>\r\n <META NAME=\"PalmComputingPlatform\" CONTENT=\"true\">\r\n </HEAD> <BODY>\r\n";

                if (bDeviceTypeHDML) {
                    sValue = "<response-headers>Content-Type: text/x-hdml</response-headers>";

                    if (nOutputContent != 0)
                        sValue += "<HDML VERSION=3.0 MARKABLE=TRUE>\r\n";
                }

                if (bDeviceTypeWML) {
                    sValue = "<response-headers>Content-Type: text/vnd.wap.wml</response-headers>";

                    if (nOutputContent != 0)
                        sValue += "<?xml version=\"1.0\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">\r\n<wml>\r\n";
                }

                if (sValue != "")
                    sOutput.append(sValue);
                break;
            }

            case 266:
                bFailed = !bDeviceTypePalm;
                nLastControlType = 1;
                break;

            // SETCONTEXT uses the same table as GETCONTEXT. The value is trimmed and lowercased
            // first, and bFailed is not changed.
            case 267: {
                reduceExpressions();
                sValue = argumentValue(1);
                sValue = sValue.trim();
                sValue = sValue.toLowerCase();
                boolean bHandled = false;

                if (sValue.equals("browser")) {
                    bDeviceTypeBrowser = true;
                    bDeviceTypePalm = false;
                    bDeviceClassHTML = true;
                    bDeviceTypeHDML = false;
                    bDeviceTypeWML = false;
                    bDeviceClassWAP = false;
                    bDeviceClassSmall = false;
                    bDeviceClassCE = false;
                    bDeviceTypeHPC = false;
                    bDeviceTypePocketPC = false;

                    bHandled = true;
                }

                if (sValue.equals("palm")) {
                    bDeviceTypeBrowser = false;
                    bDeviceTypePalm = true;
                    bDeviceClassHTML = true;
                    bDeviceTypeHDML = false;
                    bDeviceTypeWML = false;
                    bDeviceClassWAP = false;
                    bDeviceClassSmall = true;
                    bDeviceClassCE = false;
                    bDeviceTypeHPC = false;
                    bDeviceTypePocketPC = false;

                    bHandled = true;
                }

                if (sValue.equals("hdml")) {
                    bDeviceTypeBrowser = false;
                    bDeviceTypePalm = false;
                    bDeviceClassHTML = false;
                    bDeviceTypeHDML = true;
                    bDeviceTypeWML = false;
                    bDeviceClassWAP = true;
                    bDeviceClassSmall = true;
                    bDeviceClassCE = false;
                    bDeviceTypeHPC = false;
                    bDeviceTypePocketPC = false;

                    bHandled = true;
                }

                if (sValue.equals("wml")) {
                    bDeviceTypeBrowser = false;
                    bDeviceTypePalm = false;
                    bDeviceClassHTML = false;
                    bDeviceTypeHDML = false;
                    bDeviceTypeWML = true;
                    bDeviceClassWAP = true;
                    bDeviceClassSmall = true;
                    bDeviceClassCE = false;
                    bDeviceTypeHPC = false;
                    bDeviceTypePocketPC = false;

                    bHandled = true;
                }

                if (sValue.equals("hpc")) {
                    bDeviceTypeBrowser = false;
                    bDeviceTypePalm = false;
                    bDeviceClassHTML = true;
                    bDeviceTypeHDML = false;
                    bDeviceTypeWML = false;
                    bDeviceClassWAP = false;
                    bDeviceClassSmall = true;
                    bDeviceClassCE = true;
                    bDeviceTypeHPC = true;
                    bDeviceTypePocketPC = false;

                    bHandled = true;
                }

                if (sValue.equals("pocketpc")) {
                    bDeviceTypeBrowser = false;
                    bDeviceTypePalm = false;
                    bDeviceClassHTML = true;
                    bDeviceTypeHDML = false;
                    bDeviceTypeWML = false;
                    bDeviceClassWAP = false;
                    bDeviceClassSmall = true;
                    bDeviceClassCE = true;
                    bDeviceTypeHPC = false;
                    bDeviceTypePocketPC = true;

                    bHandled = true;
                }

                if (!bHandled)
                    reportStatementError("Cannot SETCONTEXT - unrecognized device type '" + sValue + "'");
                break;
            }

            case 268:
                bFailed = !bDeviceClassSmall;
                nLastControlType = 1;
                break;

            case 269:
                bFailed = !bDeviceClassWAP;
                nLastControlType = 1;
                break;

            // The header text is parsed as name, "~", value, "|". In "...x-up-subno~ 12345 |...",
            // the value is "12345" after trimming.
            case 270: {
                sValue = getInput("httpheaders");
                String sHead = "x-up-subno";

                int nPos = sValue.indexOf(sHead);
                int nPos2;

                if (nPos >= 0)              // We found the header, work with it now
                {
                    nPos = sValue.indexOf("~", nPos) + 1;
                    nPos2 = sValue.indexOf("|", nPos);

                    if ((nPos < 0) || (nPos2 <= nPos))
                        sValue = "";
                    else {
                        sValue = sValue.substring(nPos, nPos2);
                        sValue = sValue.trim();
                    }
                } else
                    sValue = "";

                if (nItems > 1)
                    vars.setVar(sItem[1], sValue);
                else
                    stack.pushString(sValue);

                if (sValue.length() == 0)
                    bFailed = true;
                else
                    bFailed = false;
                break;
            }

            case 271:
                bFailed = !bDeviceTypeWML;
                nLastControlType = 1;
                break;

            // The first argument is a file name, or the script text itself if it contains a
            // newline. The second is the child's input. An optional third variable receives the
            // child's output. The statement fails when the child reports any error.
            case 272: {
                removeListSeparators();

                String sLine;
                String sScript = "";

                String sScriptFile = argumentValue(1);
                String sInputStream = argumentValue(2);

                // Open the script file, unless the argument is the script itself
                if (sScriptFile.indexOf("\n") == -1) {
                    BufferedReader reader = null;

                    try {
                        reader = new BufferedReader(new FileReader(new NQLStdFile(sScriptFile).getFileObj()));
                    } catch (Exception e) {
                        reportError("Unable to RUN - file " + sScriptFile + " not found.");
                        bFailed = true;
                        return;
                    }

                    try {
                        // Read in the script
                        sLine = reader.readLine();

                        while (sLine != null) {
                            sScript += (sLine + "\n");
                            sLine = reader.readLine();
                        }

                        reader.close();
                    } catch (IOException ioe) {
                        reportError("Unable to open script file - " + ioe.getMessage());
                        bFailed = true;
                        return;
                    }
                } else
                    sScript = sScriptFile;

                NQL nql = new NQL();

                nql.initialize();
                nql.setAppName(sAppName);
                nql.sAppPath = sAppPath;

                // Set up the input buffer and the script itself
                nql.setInput(sInputStream);
                nql.setScript(sScript);

                int nErrors = nql.run();

                if ((nItems > 3) && (nItemType[3] == 1)) {
                    vars.beginAutoDeclare();
                    vars.setVar(sItem[3], nql.getOutput());
                    vars.endAutoDeclare();
                }

                if (nErrors == 0)
                    bFailed = false;
                else
                    bFailed = true;

                nql = null;
                break;
            }

            case 273:
                stack.pushString("" + nRunID);
                break;

            // Pushes the error count recorded for the thread. An unknown ID fails and pushes
            // nothing.
            case 274: {
                reduceExpressions();

                int nCurrentThread;
                if (nParams == 1)
                    nCurrentThread = getID("thread", sItem[1], false);
                else
                    nCurrentThread = getCurrentID("thread");

                if (nCurrentThread == -1) {
                    reportError("Cannot THREADSTATUS - no thread with ID " + sItem[1] + " exists");
                    bFailed = true;
                    break;
                }

                this.sValue = "" + nThreadErrors[nCurrentThread];
                stack.pushString(this.sValue);
                bFailed = false;
                break;
            }

            // Pushes "running" or "finished" from the thread's active flag.
            case 275: {
                reduceExpressions();

                int nCurrentThread;
                if (nParams == 1)
                    nCurrentThread = getID("thread", sItem[1], false);
                else
                    nCurrentThread = getCurrentID("thread");

                if (nCurrentThread == -1) {
                    reportError("Cannot THREADSTATUS - no thread with ID " + sItem[1] + " exists");
                    bFailed = true;
                    break;
                }

                if (bThreadActive[nCurrentThread]) // Is the thread currently running?
                {
                    this.sValue = "running";
                } else if (!bThreadActive[nCurrentThread]) // is the thread finished?
                {
                    this.sValue = "finished";
                } else

                    this.sValue = "unknown";


                stack.pushString(this.sValue);
                bFailed = false;
                break;
            }


            case 277:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftpcd();
                break; // end case FTPCD

            case 278:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftpclose();
                break; // end case FTPCLOSE

            case 279:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftpdelete();
                break; // end case FTPDELETE

            case 280:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftpdir();
                break; // end case FTPDIR

            case 281:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftpexec();
                break; // end case FTPEXEC

            case 282:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftplcd();
                break; // end case FTPLCD

            case 283:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftpmd();
                break; // end case FTPMD

            case 284:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftpopen();
                break; // end case FTPOPEN

            case 285:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftppwd();
                break; // end case FTPPWD

            case 286:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftprename();
                break; // end case FTPRENAME

            case 287:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftprmd();
                break; // end case FTPRMD

            case 298:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftptype();
                break;

            case 299:
                if (ftp == null)
                    ftp = new NQLFTP(this);

                ftp.ftpls();
                break;

            case 300:
                if (file == null)
                    file = new NQLFile(this);

                file.uniquefilename();
                break; // end case UNIQUEFILENAME

            case 301:
                if (file == null)
                    file = new NQLFile(this);

                file.makedir();
                break; // end case MAKEDIR

            case 302:
                if (file == null)
                    file = new NQLFile(this);

                file.removedir();
                break; // end case REMOVEDIR

            case 303:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.createneural();
                break; // end case CREATENEURAL

            case 304:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.closeneural();
                break; // end case CLOSENEURAL

            case 305:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.trainneural();
                break; // end case TRAINNEURAL

            case 306:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.processneural();
                break; // end case PROCESSNEURAL

            case 307:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.showneural();
                break; // end case SHOWNEURAL

            case 308:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.hideneural();
                break; // end case HIDENEURAL

            case 309:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.saveneural();
                break; // end case SAVENEURAL

            case 310:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.openneural();
                break; // end case OPENNEURAL

            case 311:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.roundneural();
                break; // end case ROUNDNEURAL

            case 312:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.logneural();
                break; // end case LOGNEURAL

            case 313:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.setneural();
                break; // end case SETNEURAL

            case 314:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.scaleneural();
                break; // end case SCALENEURAL

            case 315:
                if (snmp == null)
                    snmp = new NQLSnmp(this);

                snmp.discover();
                break; // end case DISCOVER

            case 316:
                if (snmp == null)
                    snmp = new NQLSnmp(this);

                snmp.snmpget();
                break; // end case SNMPGET

            case 317:
                if (snmp == null)
                    snmp = new NQLSnmp(this);

                snmp.snmpset();
                break; // end case SNMPSET

            case 318:
                if (snmp == null)
                    snmp = new NQLSnmp(this);

                snmp.snmpgetnext();
                break; // end case SNMPGETNEXT

            case 319:
                if (snmp == null)
                    snmp = new NQLSnmp(this);

                snmp.setSnmpOptions();
                break; // end case SNMPOPTIONS

            case 320:
                if (string == null)
                    string = new NQLString(this);

                string.substring();
                break; // end case SUBSTRING

            case 321:
                if (string == null)
                    string = new NQLString(this);

                string.insert();
                break; // end case INSERT

            case 322:
                if (string == null)
                    string = new NQLString(this);

                string.reverse();
                break; // end case REVERSE

            // SETINPUT, SETOUTPUT, GETINPUT and GETOUTPUT copy to or from the top of the stack
            // without popping.
            case 323:
                sInput = stack.getString();
                break; // end case SETINPUT

            case 324:
                sOutput = new StringBuffer(stack.getString());
                break; // end case SETOUTPUT

            case 325:
                stack.pushString(sInput);
                break; // end case GETINPUT

            case 326:
                stack.pushString(sOutput.toString());
                break; // end case GETOUTPUT

            // Unknown format names fall back to 0 (xml). Only format 0 turns a list of plain
            // variables into tagged output in OUTPUT.
            case 327:
                sValue = sItem[1];
                sValue = sValue.trim();
                sValue = sValue.toLowerCase();

                nOutputFormat = 0;      // xml

                if (sValue.equals("direct"))
                    nOutputFormat = 2;
                else if (sValue.equals("html"))
                    nOutputFormat = 1;
                else if (sValue.equals("xml"))
                    nOutputFormat = 0;
                break; // end case FORMAT

            case 328:
                if (snmp == null)
                    snmp = new NQLSnmp(this);

                snmp.ping();
                break; // end case SNMPPING

            case 329:
                if (snmp == null)
                    snmp = new NQLSnmp(this);

                snmp.pingoptions();
                break; // end case PINGOPTIONS

            // An empty header name or "all" returns the whole header string. Names match ignoring
            // case. The value runs from the first "~" after the match to the first "|" after the
            // match. In "Accept~text/html|Host~h1|", "host" gives "h1".
            case 330: {
                removeListSeparators();
                sValue = getInput("httpheaders");
                String sHeader = "";

                sHeader = argumentValue(1);

                if ((sHeader.length() <= 0) || (sHeader.compareToIgnoreCase("all") == 0)) {
                    // dont do anything..return all of "sValue"
                } else {
                    sHeader = sHeader.toUpperCase();
                    String sValueUpper = sValue.toUpperCase();

                    int nPos = ("|" + sValueUpper).indexOf("|" + sHeader + "~");

                    if (nPos >= 0)               // We found the header, work with it now
                    {
                        int nPos2 = sValue.indexOf("|", nPos);

                        nPos = sValue.indexOf("~", nPos) + 1;

                        if ((nPos >= 0) && (nPos2 > nPos))
                            sValue = sValue.substring(nPos, nPos2);
                        else
                            sValue = "";
                    } else
                        sValue = "";
                }

                if (nItems > 2)
                    vars.setVar(sItem[2], sValue);
                else
                    stack.pushString(sValue);

                if (sValue.length() <= 0)
                    bFailed = true;
                else
                    bFailed = false;
                break; // end case GETHEADER
            }

            case 331:
                if (web == null)
                    web = new NQLWeb(this);

                web.getpermissions();
                break; // end case GETPERMISSIONS

            case 332:
                if (web == null)
                    web = new NQLWeb(this);

                web.ispermitted();
                break; // end case ISPERMITTED

            case 333:
                if (web == null)
                    web = new NQLWeb(this);

                web.proxyidentity();
                break; // end case PROXYIDENTITY

            case 334:
                if (buy == null)
                    buy = new NQLBuy(this);

                buy.opentrx();
                break; // end case OPENTRX

            case 335:
                if (buy == null)
                    buy = new NQLBuy(this);

                buy.trxid();
                break; // end case TRXID

            case 336:
                if (buy == null)
                    buy = new NQLBuy(this);

                buy.trxset();
                break; // end case TRXSET

            case 337:
                if (buy == null)
                    buy = new NQLBuy(this);

                buy.trxget();
                break; // end case TRXGET

            case 338:
                if (buy == null)
                    buy = new NQLBuy(this);

                buy.trxapprove();
                break; // end case TRXAPPROVE

            case 339:
                if (buy == null)
                    buy = new NQLBuy(this);

                buy.trxcharge();
                break; // end case TRXCHARGE

            case 340:
                if (buy == null)
                    buy = new NQLBuy(this);

                buy.trxrefund();
                break; // end case TRXREFUND

            case 341:
                if (buy == null)
                    buy = new NQLBuy(this);

                buy.closetrx();
                break; // end case CLOSETRX

            case 342:
                if (file == null)
                    file = new NQLFile(this);

                file.dumpfiles();
                break; // end case DUMPFILES

            case 343:
                if (db == null)
                    db = new NQLDatabase(this);

                db.dumpdatabases();
                break; // end case DUMPDATABASES

            case 344:
                stack.bLog = true;
                show("Stack Log Dump", ("Stack Log Dump\n\n" + stack.getLog()));
                break; // end case DUMPTRANSACT

            // SETVARS gives every named variable the current top of the stack. The stack is not
            // popped, so all of them get the same value.
            case 345:
                removeListSeparators();

                if (nItems < 2) {
                    reportError("Incomplete Statement - argument missing.");
                    return;
                }

                for (int i = 1; i < nItems; i++) {
                    switch (nItemType[i]) {
                        case 1:
                            nVar = vars.getVarIndex(sItem[i]);
                            vars.setVar(nVar, stack.getString());
                            break;
                        default:
                            reportError("Incomplete Statement - variable name argument expected.");
                            return;
                    }
                }
                break; // end case SETVARS

            case 346:
                if (match == null)
                    match = new NQLMatch(this);

                match.matchdata();
                break; // end case MATCHDATA

            case 347:
                if (match == null)
                    match = new NQLMatch(this);

                match.nextmatch();
                break; // end case NEXTMATCH

            // MAXRECORDS treats a negative limit as 0, which means no limit. A limit below the
            // number of records already written stops the script at once.
            case 348:
                reduceExpressions();
                nMaxOutputRecords = toInt(argumentValue(1));

                if (nMaxOutputRecords < 0)
                    nMaxOutputRecords = 0;

                if ((nMaxOutputRecords > 0) && (nOutputRecords > nMaxOutputRecords)) {
                    addToExecutionLog("Script stopped - maximum output records exceeded");
                    bExit = true;
                    nOutputRecords = 0;
                }
                break; // end case MAXRECORDS

            case 349:
                if (web == null)
                    web = new NQLWeb(this);

                web.getobject();
                break; // end case GETOBJECT

            case 350:
                if (mail == null)
                    mail = new NQLMail(this);

                mail.totalattachments();
                break; // end case TOTALATTACHMENTS

            // The program and the optional argument are passed as separate items. The process is
            // started and not waited for.
            case 351: {
                reduceExpressions();

                String[] cmd = (nParams > 1) ? new String[] { sItem[1], sItem[2] } : new String[] { sItem[1] };

                try {
                    Runtime.getRuntime().exec(cmd);
                }
                catch (IOException ioe) {
                    reportError("OPENDOC Failed - Exception Occurred: " + ioe.getMessage());
                }
                catch (Exception e) {
                    reportError("OPENDOC Failed - Exception Occurred: " + e.getMessage());
                }
                break;
            }

            case 352:
                bFailed = !bDeviceTypeHPC;
                nLastControlType = 1;
                break;

            case 353:
                bFailed = !bDeviceTypePocketPC;
                nLastControlType = 1;
                break;

            case 354:
                bFailed = !bDeviceClassCE;
                nLastControlType = 1;
                break;

            case 355:
                break;

            case 356:
                if (pipe == null)
                    pipe = new NQLPipe(this);

                pipe.createpipe();
                break; // end case PIPE

            case 357:
                if (pipe == null)
                    pipe = new NQLPipe(this);

                pipe.openpipe();
                break; // end case OPENPIPE

            case 358:
                if (pipe == null)
                    pipe = new NQLPipe(this);

                pipe.waitpipe();
                break; // end case WAITPIPE

            case 359:
                if (pipe == null)
                    pipe = new NQLPipe(this);

                pipe.getpipe();
                break; // end case GETPIPE

            case 360:
                if (pipe == null)
                    pipe = new NQLPipe(this);

                pipe.sendpipe();
                break; // end case SENDPIPE

            case 361:
                if (pipe == null)
                    pipe = new NQLPipe(this);

                pipe.disconnectpipe();
                break; // end case DISCONNECTPIPE

            case 362:
                if (pipe == null)
                    pipe = new NQLPipe(this);

                pipe.closepipe();
                break; // end case CLOSEPIPE

            case 363:
                if (pipe == null)
                    pipe = new NQLPipe(this);

                pipe.listenpipe();
                break; // end case LISTENPIPE

            case 364:
                if (web == null)
                    web = new NQLWeb(this);

                web.download();
                break; // end case DOWNLOAD

            // FUNCTION does its work only when reached through CALL. Reached in normal flow, it
            // acts like a failed IF, so its body block is skipped.
            case 365: {

                // Only runs when reached through CALL

                if (!bCalling) {
                    nLastControlType = 1;
                    bFailed = true;
                    break;
                }

                // remove parameter list separators
                removeListSeparators();

                String sFunctionName = sItem[1];

                // remove function name from list
                for (int i = 1; i < nItems; i++) {
                    sItem[i] = sItem[i + 1];
                    nItemType[i] = nItemType[i + 1];
                }
                nItems -= 1;

                // The count pushed by CALL is popped first, and Integer.valueOf throws if that
                // entry is not a number. On a mismatch only the count has been popped, and the
                // argument values stay on the stack.
                String sValue1 = stack.popString();
                int nValue1 = (Integer.valueOf(sValue1)).intValue();

                if (nValue1 != nItems - 1) {
                    sValue1 = "Function " + sFunctionName + " called with incorrect number of parameters (" + String.valueOf(nItems - 1) + " expected)";
                    reportError(sValue1);
                    break;
                }

                // Check whether another level of nested functions will be OK
                if (nFunctionLevels + 1 >= MAX_NESTING_LEVEL) {
                    reportError("Cannot call function - maximum nesting levels exceeded");
                    break;
                }

                boolean bRecursive = false;
                for (int c = 1; c <= nFunctionLevels; c++) {
                    if (sFuncName[c].equalsIgnoreCase(sFunctionName)) {
                        reportError("Cannot recursively call function " + sFunctionName);
                        bRecursive = true;
                        break;
                    }
                }
                if (bRecursive)
                    break; // end case FUNCTION

                nFunctionLevels++; // now we are in a function
                sFuncName[nFunctionLevels] = sFunctionName;

                // preserve variable values before function call
                nFuncSaveVarCount[nFunctionLevels] = 0;
                // Each parameter variable's old value is saved at the slot matching its item
                // position, then replaced by the next stack value. The first parameter therefore
                // takes the value pushed last by CALL. Block end restores the saved values.
                for (int i = 1; i < nItems; i++) {
                    if (nItemType[i] == 1) {
                        int nVar = vars.getVarIndex(sItem[i]);
                        nFuncSaveVarCount[nFunctionLevels]++;
                        nFuncSaveVarIndex[nFunctionLevels][i] = nVar;
                        sFuncSaveVarValue[nFunctionLevels][i] = vars.getVar(nVar);

                        addToExecutionLog("Preserving " + vars.getName(nVar) + " value of " + vars.getVar(nVar));

                        // set the variable to the value on the stack
                        vars.setVar(nVar, stack.popString());
                    }
                }

                nLastControlType = 10;

                // redeclare function name to hold new return value
                nFunctionVar = vars.getVarIndex(sFunctionName);
                vars.setVar(nFunctionVar, "0");
                break; // end case FUNCTION
            }

            case 366:
                if (datetime == null)
                    datetime = new NQLDateTime(this);

                // For each name, the text after "<name>" in sSessionVars up to the next '<' is
                // copied into the variable. "<user>ann</user>" gives "ann". Names not present
                // leave their variables unchanged.
                datetime.settime();
                break; // end case SETTIME

            case 367:
                reduceExpressions();

                if (nItems == 2) {
                    nSessTime = toInt(sItem[1]);

                    sSessionVars += "<osst2927>";
                    sSessionVars += sItem[1];
                    sSessionVars += "</osst2927>";
                }
                break;

            case 368:
                sSessionVars += "<cs38495>x</cs38495>";
                break;

            case 369: {
                String sTemp = sSessionVars;
                String sTempVar = "";
                int nPos = 0;

                removeListSeparators();

                for (int i = 1; i < nItems; i++) {
                    switch (nItemType[i]) {
                        case 1:
                            sTempVar = "<" + sItem[i] + ">";
                            nPos = sTemp.indexOf(sTempVar);

                            if (nPos != -1) {
                                sValue = sTemp.substring(nPos + sTempVar.length());

                                nPos = sValue.indexOf("<");

                                if (nPos != -1) {
                                    sValue = sValue.substring(0, nPos);
                                    vars.setVar(sItem[i], sValue);
                                }
                            }
                            break;
                    }
                }
                break;
            }

            case 370: {

                String sTempVar = "";
                String sTemp = "";
                String sTemp2 = "";
                int nPos = 0;
                sTemp = sSessionVars;

                removeListSeparators();

                for (int i = 1; i < nItems; i++) {
                    switch (nItemType[i]) {
                        case 1:
                            sValue = vars.getVar(sItem[i]);
                            sTempVar = sItem[i];
                            nPos = sTemp.indexOf("<" + sTempVar + ">") + 1;

                            if (nPos != 0) {
                                sTemp2 = sTemp.substring(0, nPos + sTempVar.length() + 1);
                                sTemp = sTemp.substring(nPos + sTempVar.length());

                                nPos = sTemp.indexOf("<");

                                if (nPos != -1)
                                    sTempVar = sTemp.substring(nPos);

                                sTemp = sTemp2 + sValue + sTempVar;

                                sSessionVars = sTemp;
                            } else {
                                sSessionVars += "<" + sTempVar + ">" + sValue + "</" + sTempVar + ">";
                                sTemp = sSessionVars;
                            }
                            break;
                    }
                }
                break;
            }

            case 371:
                reduceExpressions();

                if (nItems > 0)
                    sSessionRedirect = sItem[1];
                break;

            case 372: {
                String sTempVar = "";
                removeListSeparators();

                if (nItemType[1] == 1)
                    sTempVar = vars.getVar(sItem[1]);
                else
                    sTempVar = sItem[1];

                if (nItemType[2] == 1)
                    sValue = vars.getVar(sItem[2]);
                else
                    sValue = sItem[2];

                sSessCookieName = sTempVar;
                sSessCookieValue = sValue;
                break;
            }

            case 373: {
                removeListSeparators();
                String sTempVar = "";

                if (nItems == 3) {
                    if (nItemType[1] == 1)
                        sTempVar = vars.getVar(sItem[1]);
                    else
                        sTempVar = sItem[1];

                    // find the cookie by its whole name
                    // and parse out value

                    sLookForCookieName = sTempVar;

                    int nPos = ("^" + sSessionCookies).indexOf("^" + sLookForCookieName + "|");
                    if (nPos >= 0) {
                        String sTemp = sSessionCookies.substring(nPos);
                        int nPos2 = sTemp.indexOf("^");
                        sReturnCookieValue = sTemp.substring(sLookForCookieName.length() + 1, nPos2);
                    }

                    if (nItemType[2] == 1) {
                        int nVar2 = vars.getVarIndex(sItem[2]);
                        vars.setVar(nVar2, sReturnCookieValue);
                    }
                }

                break;
            }

            case 374:
                if (sSessionList.length() > 0)
                    stack.pushString(sSessionList);
                else
                    stack.pushString("There are no current sessions.");
                break;

            case 375:
                reduceExpressions();

                // Determine if ALL sessions should be closed or just one.  Parameters are optional.

                if (nItems > 0) {
                    if (nItems == 1)
                        bSessionClearAll = true;

                    if (nItems == 2) {
                        nSessionClearTime = toInt(sItem[1]);
                        bSessionClear = true;
                    }
                }
                break;

            case 376:
                if (match == null)
                    match = new NQLMatch(this);

                match.matchquery();
                break; // end case MATCHQUERY

            case 377:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawpie();
                break; // end case DRAWPIE

            case 378:
                if (graphics == null)
                    graphics = new NQLGraphics(this);

                graphics.drawpieslice();
                break; // end case DRAWPIESLICE

            case 379:
                if (string == null)
                    string = new NQLString(this);

                string.stringcompare();
                break; // end case STRINGCOMPARE

            case 380:
                if (nParams > 0)
                    vars.setVar(sItem[1], sAppName);
                else
                    stack.pushString(sAppName);
                break; // end case APPNAME

            case 381:
                if (comm == null)
                    comm = new NQLComm(this);

                comm.opencommport();
                break; // end case OPENCOMMPORT

            case 382:
                if (comm == null)
                    comm = new NQLComm(this);

                comm.closecommport();
                break; // end case CLOSECOMMPORT

            case 383:
                if (comm == null)
                    comm = new NQLComm(this);

                comm.readcommport();
                break; // end case READCOMMPORT

            case 384:
                if (comm == null)
                    comm = new NQLComm(this);

                comm.writecommport();
                break; // end case WRITECOMMPORT

            case 385:
                if (comm == null)
                    comm = new NQLComm(this);

                comm.setcommport();
                break; // end case SETCOMMPORT

            case 386:
                if (comm == null)
                    comm = new NQLComm(this);

                comm.setcommtimeout();
                break; // end case SETCOMMTIMEOUT

            case 387:
                if (neural == null)
                    neural = new NQLNeural(this);

                neural.neuraltimeout();
                break; // end case NEURALTIMEOUT

            // The variable name is taken before reduceExpressions, so the raw token names the
            // target. In float mode the result goes through smartFloatFormat. The same holds for
            // DEC and MUL below.
            case 388: {
                String sName = sItem[1];
                sValue = vars.getVar(sName);
                reduceExpressions();
                if (bMathFloat) {
                    sItem[2] = "" + (toFloat(sValue) + toFloat(sItem[2]));
                    sItem[2] = smartFloatFormat(sItem[2]);
                } else {
                    sItem[2] = "" + (toInt(sValue) + toInt(sItem[2]));
                }
                vars.setVar(sName, sItem[2]);
                break; // end case INC
            }

            case 389: {
                String sName = sItem[1];
                sValue = vars.getVar(sName);
                reduceExpressions();
                if (bMathFloat) {
                    sItem[2] = "" + (toFloat(sValue) - toFloat(sItem[2]));
                    sItem[2] = smartFloatFormat(sItem[2]);
                } else {
                    sItem[2] = "" + (toInt(sValue) - toInt(sItem[2]));
                }
                vars.setVar(sName, sItem[2]);
                break; // end case DEC
            }

            case 390: {
                String sName = sItem[1];
                sValue = vars.getVar(sName);
                reduceExpressions();
                if (bMathFloat) {
                    sItem[2] = "" + (toFloat(sValue) * toFloat(sItem[2]));
                    sItem[2] = smartFloatFormat(sItem[2]);
                } else {
                    sItem[2] = "" + (toInt(sValue) * toInt(sItem[2]));
                }
                vars.setVar(sName, sItem[2]);
                break; // end case MUL
            }

            // DIV stores "ERR" for a zero divisor instead of throwing. Integer division truncates
            // toward zero: 7/2 gives 3 and -7/2 gives -3.
            case 391: {
                String sName = sItem[1];
                sValue = vars.getVar(sName);
                reduceExpressions();
                if (bMathFloat) {
                    float fDivisor = toFloat(sItem[2]);
                    if (fDivisor == 0.0)
                        sItem[2] = "ERR";
                    else {
                        sItem[2] = "" + (toFloat(sValue) / toFloat(sItem[2]));
                    }
                } else {
                    int nDivisor = toInt(sItem[2]);
                    if (nDivisor == 0)
                        sItem[2] = "ERR";
                    else {
                        sItem[2] = "" + (toInt(sValue) / toInt(sItem[2]));
                    }
                }
                vars.setVar(sName, sItem[2]);
                break; // end case DIV
            }

            case 392: {
                String sName = sItem[1];
                sValue = vars.getVar(sName);
                reduceExpressions();
                vars.setVar(sName, (sValue + sItem[2]));
                break; // end case APPEND
            }

            case 393:
                if (match == null)
                    match = new NQLMatch(this);

                match.matchcharacters();
                break; // end case MATCHCHARACTERS

            // The argument must be an integer string, because Integer.valueOf throws otherwise.
            // Any non-zero value turns tag equivalence on.
            case 394:
                reduceExpressions();
                bTagEquivalence = (Integer.valueOf(argumentValue(1)).intValue() != 0);
                break;

            case 395:
                if (xml == null)
                    xml = new NQLXML(this);

                xml.nodebyxpath();
                break; // end case NODEBYXPATH

            case 396:
                if (content == null)
                    content = new NQLContent(this);

                content.openContentServer();
                break; // end case OPENCONTENTSERVER

            case 397:
                if (content == null)
                    content = new NQLContent(this);

                content.getContent();
                break; // end case GETCONTENT

            case 398:
                if (content == null)
                    content = new NQLContent(this);

                content.closeContentServer();
                break; // end case CLOSECONTENTSERVER

            case 399:
                if (content == null)
                    content = new NQLContent(this);

                content.firstContentEntry();
                break; // end case FIRSTCONTENTENTRY

            case 400:
                if (content == null)
                    content = new NQLContent(this);

                content.nextContentEntry();
                break; // end case NEXTCONTENTENTRY

            case 401:
                if (regexp == null)
                    regexp = new NQLRegExp(this);

                regexp.matchregexp();
                break; // end case MATCHREGEXP

            case 402:
                if (bayes == null)
                    bayes = new NQLBayes(this);

                bayes.bayes();
                break;

            case 403:
                if (bayes == null)
                    bayes = new NQLBayes(this);

                bayes.probability();
                break;

            case 404:
                if (bayes == null)
                    bayes = new NQLBayes(this);

                bayes.infer();
                break;

            // This sets a JVM-wide system property, seen by every NQL instance and thread in the
            // process.
            case 405: {
                reduceExpressions();

                String sProperty = sItem[1];
                String sVal = sItem[2];

                System.getProperties().put(sProperty, sVal);
                break;
            }

            case 406:
                if (html == null)
                    html = new NQLHTML(this);

                html.firsttable();
                break; // end case FIRSTTABLE

            case 407:
                if (html == null)
                    html = new NQLHTML(this);

                html.nexttable();
                break; // end case NEXTTABLE

            case 408:
                if (html == null)
                    html = new NQLHTML(this);

                html.findcell();
                break; // end case FINDCELL

            case 409:
                if (html == null)
                    html = new NQLHTML(this);

                html.getcell();
                break; // end case GETCELL

            case 410:
                if (html == null)
                    html = new NQLHTML(this);

                html.getrow();
                break; // end case GETROW

            case 411:
                if (html == null)
                    html = new NQLHTML(this);

                html.settable();
                break; // end case SETTABLE

            case 412:
                if (html == null)
                    html = new NQLHTML(this);

                html.changetablepos();
                break; // end case CHANGETABLEPOS

            case 413:
                if (html == null)
                    html = new NQLHTML(this);

                html.firstrow();
                break; // end case FIRSTROW

            case 414:
                if (html == null)
                    html = new NQLHTML(this);

                html.nextrow();
                break; // end case NEXTROW

            case 415:
                if (html == null)
                    html = new NQLHTML(this);

                html.findnextcell();
                break; // end case FINDNEXTCELL

            case 416:
                if (html == null)
                    html = new NQLHTML(this);

                html.getcelltext();
                break; // end case GETCELLTEXT

            case 417:
                if (html == null)
                    html = new NQLHTML(this);

                html.getcol();
                break; // end case GETCOL

            case 418:
                if (html == null)
                    html = new NQLHTML(this);

                html.setrow();
                break; // end case SETROW

            case 419:
                if (html == null)
                    html = new NQLHTML(this);

                html.settablepos();
                break; // end case SETTABLEPOS

            case 420:
                if (html == null)
                    html = new NQLHTML(this);

                html.firstcol();
                break; // end case FIRSTCOL

            case 421:
                if (html == null)
                    html = new NQLHTML(this);

                html.nextcol();
                break; // end case NEXTCOL

            case 422:
                if (html == null)
                    html = new NQLHTML(this);

                html.setcol();
                break; // end case SETCOL

            case 423:
                if (html == null)
                    html = new NQLHTML(this);

                html.firstcell();
                break; // end case FIRSTCELL

            case 424:
                if (html == null)
                    html = new NQLHTML(this);

                html.nextcell();
                break; // end case NEXTCELL

            case 425:
                if (html == null)
                    html = new NQLHTML(this);

                html.gettablecount();
                break; // end case GETTABLECOUNT

            case 426:
                if (html == null)
                    html = new NQLHTML(this);

                html.gettabledata();
                break; // end case GETTABLEDATA

            // With an argument, the page is fetched first and parsed only if the fetch succeeded.
            // With none, the data already present is parsed.
            case 427:
                reduceExpressions();

                if (html == null)
                    html = new NQLHTML(this);

                if (nItems > 1) {
                    if (web == null)
                        web = new NQLWeb(this);

                    web.get();

                    if (!bFailed)
                        html.openhtml();
                } else
                    html.openhtml();
                break; // end case OPENHTML

            case 428:
                if (html == null)
                    html = new NQLHTML(this);

                html.closehtml();
                break; // end case CLOSEHTML

            case 429:
                if (html == null)
                    html = new NQLHTML(this);

                html.findcellbytype();
                break; // end case FINDCELLBYTYPE

            case 430:
                if (html == null)
                    html = new NQLHTML(this);

                html.findnextcellbytype();
                break; // end case FINDNEXTCELLBYTYPE

            case 431:
                if (web == null)
                    web = new NQLWeb(this);

                web.webidentity();
                break; // end case WEBIDENTITY


            case 500:
                if (mail == null)
                    mail = new NQLMail(this);
                mail.deletemessage();
                break; // end case DELETEMESSAGE

            case 501:
                if (mail == null)
                    mail = new NQLMail(this);
                mail.markmessage();
                break; // end case MARKMESSAGE

            // Verb numbers above 1000 belong to extension classes. The first class and verb
            // position (i, j) in search order with (i + 1) * (j + 1) equal to the number minus
            // 1000 is taken. Later pairs with the same product are never reached.
            default:
                if (nItemIndex[0] > 1000) {
                    //
                    // extension verbs are numbered above 1000
                    //

                    int nVerbIndex = nItemIndex[0] - 1000;

                    int nClassCount = vExtClasses.size();
                    boolean bFoundVerb = false;
                    String sVerb = new String();
                    int i, j, k;

                    //
                    // loop through all the extension classes to look for one
                    // with the appropriate verb.
                    //

                    for (i = 0; (i < nClassCount) && (!bFoundVerb); i++) {
                        ExtensionClass extClass = (ExtensionClass) vExtClasses.elementAt(i);
                        int nVerbCount = extClass.vVerbs.size();

                        for (j = 0; (j < nVerbCount) && (!bFoundVerb); j++) {
                            if (((i + 1) * 100 + (j + 1)) == nVerbIndex) {
                                bFoundVerb = true;

                                //
                                // build the parameter array for the extension
                                //
                                String[] sParams = new String[nParams];
                                for (k = 0; k < nParams; k++)
                                    sParams[k] = argumentValue(k + 1);

                                //
                                // hand the extension a copy of the stack, so it
                                // can't damage the real one
                                //
                                Stack copyofstack = new Stack(stack);

                                Class cparams[] = new Class[]{sParams.getClass(), copyofstack.getClass()};
                                Object oparams[] = new Object[]{sParams, copyofstack};


                                try {
                                    //
                                    // look up and call the verb's method
                                    //
                                    Verb verb = (Verb) extClass.vVerbs.elementAt(j);
                                    sVerb = verb.getVerb();

                                    // getDeclaredMethod only finds a method declared on the
                                    // extension class itself, not an inherited one. The method
                                    // must take (String[], Stack) and return a Boolean.
                                    Method m = extClass.cClass.getDeclaredMethod(sVerb, cparams);
                                    Boolean boolSuccess = (Boolean) m.invoke(extClass.oClass, oparams);
                                    bFailed = (!boolSuccess.booleanValue());

                                    // 
                                    // take over the stack the extension worked on
                                    //

                                    stack = new NQLStack(stack.nql, copyofstack);
                                }
                                catch (NoSuchMethodException e) {
                                    reportError("Runtime error - Could not find the method " + sVerb + ".");
                                }
                                catch (InvocationTargetException e) {
                                    reportError("Runtime error - " + sVerb);
                                }
                                catch (IllegalAccessException e) {
                                    reportError("Runtime error - " + sVerb);
                                }
                            }
                        }
                    }
                } else
                    reportStatementError("Runtime error - unrecognized verb " + sItem[0]);
                break; // end case default:
        } // end switch nItemIndex
    } // end executeStatement();

    /**
     * Returns true unless this is the Standard Edition and the verb number is in the list below.
     * In that case it reports an error and returns false.
     */
    public boolean isVerbLicensed(String sVerb, int nVerb) {
        boolean bLicensed = true;
        if (isStandard()) {
            // Verbs that are not available in the Standard Edition
            switch (nVerb) {
                case 118:
                case 119:
                case 120:
                case 121:
                case 122:
                case 123:
                case 133:
                case 134:
                case 135:
                case 136:
                case 137:
                case 138:
                case 139:
                case 140:
                case 141:
                case 142:
                case 143:
                case 144:
                case 145:
                case 146:
                case 147:
                case 148:
                case 149:
                case 150:
                case 151:
                case 152:
                case 153:
                case 154:
                case 162:
                case 163:
                case 164:
                case 165:
                case 166:
                case 167:
                case 168:
                case 233:
                case 234:
                case 235:
                case 236:
                case 240:
                case 241:
                case 242:
                case 243:
                case 258:
                case 259:
                case 260:
                case 261:
                case 262:
                case 263:
                case 264:
                case 265:
                case 266:
                case 267:
                case 268:
                case 269:
                case 270:
                case 271:
                case 273:
                case 274:
                case 275:
                case 303:
                case 304:
                case 305:
                case 306:
                case 307:
                case 308:
                case 309:
                case 310:
                case 311:
                case 312:
                case 313:
                case 315:
                case 316:
                case 317:
                case 318:
                case 319:
                case 328:
                case 329:
                case 334:
                case 335:
                case 336:
                case 337:
                case 338:
                case 339:
                case 340:
                case 341:
                case 349:
                case 352:
                case 354:
                case 356:
                case 357:
                case 358:
                case 359:
                case 360:
                case 361:
                case 362:
                case 363:
                case 367:
                case 368:
                case 369:
                case 370:
                case 371:
                case 372:
                case 373:
                case 374:
                case 375:
                case 377:
                case 378:
                case 387:
                    bLicensed = false;
                    reportError(sVerb + " is not available in the AlsaTor Standard Edition");
            }
        }
        return bLicensed;
    }
}
