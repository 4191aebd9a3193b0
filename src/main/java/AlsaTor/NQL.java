package AlsaTor;
import java.util.Vector;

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
}
