package AlsaTor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Checks one tokenized statement at a time, held in parallel item arrays. Type codes used here are
 * 0 unclassified, 1 word or variable, 2 literal, 3 verb, 4 operator and 5 #ID.
 */
public class NQL {

    private NQLFile     file =          null;

    public Variables    vars =          null;

    /**
     * Starts true and is changed by the case statement during checking.
     */
    public boolean      bMatchIgnoreCase = true;
                        
    /**
     * Starts false and is changed by the math statement during checking.
     */
    private boolean     bMathFloat = false;

    String              sValue =        "";
    char                c;                    
    int                 nVerb =         0;

    protected int       nLastControlType;
    /**
     * nExpectedVerb is the verb code the next statement must have, with -1 meaning none.
     * sExpectedVerb is its text, used in the error message.
     */
    private int         nExpectedVerb;
    private String      sExpectedVerb;
    /**
     * Incremented by "{" and decremented by "}". It never goes below zero.
     */
    int                 nBlockLevel =   0;        
    
    /**
     * nItems includes the verb at index 0. nParams is set to nItems - 1 once a built-in verb
     * reaches the switch.
     */
    public int          nItems =        0;
    public int          nParams =       0;
    /**
     * The three arrays share one index and hold at most 255 items per statement.
     */
    public String  [ ]  sItem =         new String [ 255 ];
    public int     [ ]  nItemType =     new int    [ 255 ];
    /**
     * After checking, nItemIndex[0] holds the verb code of a built-in or extension verb.
     */
    public int     [ ]  nItemIndex =    new int    [ 255 ];
      
    /**
     * Holds one entry per successful requires statement. Its order decides lookup priority and
     * extension verb codes.
     */
    Vector              vExtClasses =   new Vector ( );
    /**
     * Holds one class loaded by requires: its Verb list from getVerbs, its Class and the instance
     * that was created.
     */
    class ExtensionClass {
        public Vector       vVerbs;
        public Class        cClass;
        public Object       oClass;
        public ExtensionClass ( ) { }       
    }
    /**
     * Exposes the protected defineClass so requires can turn a file's bytes into a class.
     */
    static class ExtensionClassLoader extends ClassLoader {
        private final NQL   owner;
        public  ExtensionClassLoader (NQL owner) { this.owner = owner; }
        public  Class       makeClass (String sClassName, byte [ ] classBytes) {
            return defineClass(sClassName, classBytes, 0, classBytes.length);
        }
    }
    
    /**
     * Position passed to addReference when a label, condition or function is defined.
     */
    int                 nTokens =       0;

    /**
     * Folder in which requires looks for <name>.class files.
     */
    public String       sAppPath =      "";
    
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
                        // second loaded class gets 1000 + 2 * 3 = 1006, and the first verb of the
                        // first class gets 1001.
                        nVerb = 1000 + ( i + 1 ) * ( j + 1 );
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
            case 320: // substring 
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

            case 181: // removetags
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
                // The accepted forms are nothing, one literal or variable, or a session id
                // followed by a literal or variable. Anything longer is rejected.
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
                if ( nItemType [ 1 ] != 5 ) {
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
}
