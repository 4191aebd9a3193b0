package AlsaTor;

public class NQL {

    private String sAppName = new String( "AlsaTor" );
    public NQLStack stack = null;
    public Variables vars = null;

    protected int nRunID = 0; // ID of the current run

    public boolean bThread = false; // thread instance

    public char cMatchBegOpt;
    public char cMatchEndOpt;
    public char cMatchBegVar;
    public char cMatchEndVar;
    public char cMatchWild;

    public boolean bTagEquivalence;
    public boolean bIgnoreWhiteSpace;

    protected int nConditionVar;
    protected boolean bInCondition;

    // Internal code values for special verb types

    private int nLicenseType = 1;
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

}
