package AlsaTor;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;

import org.apache.xerces.framework.XMLParser;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Keeps up to MAX_XML_SESSIONS open XML documents, each in a slot with an id. At most one session
 * may have no id (the default). Commands work on nCurrSess, which stays selected after any command
 * that names a session by id.
 */
public class NQLXML {

    NQL nql;
    /**
     * Slot count for both xmlSess and sSessionID; the two arrays are parallel and indexed by slot.
     */
    private final int MAX_XML_SESSIONS = 10;
    /**
     * Depth of the sLastNodeName stack. It is one stack shared by all sessions: a successful
     * firstnode pushes and a successful closenode pops.
     */
    private final int MAX_NODES_OPEN = 20;

    private xmlSession[] xmlSess;
    private String[] sSessionID;
    private int nSessions;
    private int nSessIndex;
    /**
     * Commands without an id act on this slot, which is whichever session was last opened or
     * named.
     */
    private int nCurrSess;
    private String[] sLastNodeName;
    private int nNameIndex;
    private boolean bDefaultSessCreated;
    private boolean bValidate;

    public NQLXML(NQL in_NQL) {

        xmlSess = new xmlSession[MAX_XML_SESSIONS];
        sSessionID = new String[MAX_XML_SESSIONS];
        nSessions = 0;               // number of sessions open
        nSessIndex = 0;              // current session # (index)
        nCurrSess = 0;               // current session in use
        // -1 means the name stack is empty; firstnode increments before storing, so the first name
        // goes to index 0.
        nNameIndex = -1;                 // last node name index
        bDefaultSessCreated = false; // flag to indicate default session is used
        bValidate = true;            // validate XML documents

        sLastNodeName = new String[MAX_NODES_OPEN];

        nql = in_NQL;

        // initialize the lists
        int i;
        for (i = 0; i < MAX_XML_SESSIONS; i++) {
            xmlSess[i] = null;
            sSessionID[i] = "";
        }

        for (i = 0; i < MAX_NODES_OPEN; i++) {
            sLastNodeName[i] = "";
        }
    }

    /* Find (and index) a session name if an arg is present. Return false if the session is not found.
     *
     */
    private boolean IndexSession(String sID) {
        // The first slot whose id equals sID wins, and "" matches the default session. sSessionID
        // keeps its value after closexml; only CreateSession overwrites it.
        boolean bFound = false;
        for (int i = 0; i < MAX_XML_SESSIONS; i++) {
            if (sID.equals(sSessionID[i])) {
                bFound = true;
                nSessIndex = i;
                // Ends the loop at the first match.
                i = MAX_XML_SESSIONS;
            }
        }
        return bFound;
    }

    /* Take the first free session slot and store the new id in it
     */
    private boolean CreateSession(String sID) {
        // Only reserves the slot and its id. The slot counts as used once openxml stores the
        // xmlSession; until then xmlSess[i] stays null.
        boolean bCreated = false;

        // nSessions counts reserved slots, so a full table fails before any scan.
        if (nSessions == MAX_XML_SESSIONS) {
            return false;
        }

        for (int i = 0; i < MAX_XML_SESSIONS; i++) {
            if (xmlSess[i] == null) {
                sSessionID[i] = sID;
                nSessIndex = i;
                nCurrSess = nSessIndex;
                nSessions++;
                bCreated = true;
                i = MAX_XML_SESSIONS;
            }
        }
        return bCreated;
    }

    /* Open an XML file and index the id if a name is present.
     */
    public void openxml() {
        int nStart = 1;

        // Expressions are reduced before item types are checked, so a computed id or file name is
        // seen as its value.
        nql.reduceExpressions();

        // get the xml session name if one is present
        if (nql.nItemType[1] == 5) {
            // add the session id to the session list (the first arg is the id)
            if (!CreateSession(nql.sItem[1])) {
                nql.reportError("Unable to OPENXML - the maximum xml sessions are open.");
                nql.bFailed = true;
                return;
            }
            // An item of type 5 in position 1 is taken as the session id, and the file arguments
            // then start at 2.
            nStart = 2;
            nCurrSess = nSessIndex;
        } else {
            // create a default session id
            if (bDefaultSessCreated) {
                // a default session has allready been created... all others must have id's
                nql.reportError("Unable to OPENXML - a session without an ID has allready been created.");
                nql.bFailed = true;
                return;
            }

            if (!CreateSession("")) {
                nql.reportError("Unable to OPENXML - the maximum xml sessions are open.");
                nql.bFailed = true;
                return;
            }
            bDefaultSessCreated = true;
            nCurrSess = nSessIndex;
        }

        // get the file name for this session
        String sTemp = "";
        String sFile = "";
        int n;
        boolean bLookedForFile = false;

        // Arguments are handled left to right. "true" or "false" (in any case) sets validation for
        // the files that follow it, e.g. "false a.xml" parses a.xml without validation. Every
        // other argument is opened into the same slot, so a later file replaces the earlier
        // session.
        for (n = nStart; n < nql.nItems; n++) {
            sTemp = nql.sItem[n];
            if (sTemp.compareToIgnoreCase("true") == 0) {
                bValidate = true;
            } else {
                if (sTemp.compareToIgnoreCase("false") == 0) {
                    bValidate = false;
                } else {
                    sFile = sTemp;
                    bLookedForFile = true;

                    boolean bUrl = false;
                    try {
                        // Building an NQLStdURL is used only as a test: a MalformedURLException
                        // means the name is read as a local file path.
                        new NQLStdURL(sFile);
                        bUrl = true;
                    } catch (MalformedURLException e) {
                        bUrl = false;
                    }

                    // call the XML file reader
                    xmlSess[nCurrSess] = new xmlSession();
                    if (xmlSess[nCurrSess].openXMLDoc(sFile, bUrl) == false) {
                        // On failure the slot is set back to null so CreateSession can reuse it,
                        // but the id stays in sSessionID. bFailed reflects only the last file
                        // opened.
                        nSessions--;
                        nql.reportError("Unable to OPENXML - " + xmlSess[nCurrSess].sErrMsg);
                        xmlSess[nCurrSess].cleanup();
                        xmlSess[nCurrSess] = null;
                        if (nStart == 1) {
                            bDefaultSessCreated = false;
                        }
                        nql.bFailed = true;
                    } else {
                        nql.bFailed = false;
                    }
                }
            }
        }

        // no file given - save the stack contents to a file and open that
        if (!bLookedForFile) {
            try {
                sFile = "" + nSessions + ".xml";
                NQLStdFile fileFind = new NQLStdFile(sFile);
                String sStack = nql.stack.getString();

                FileWriter fileChar;
                // An existing file is deleted and recreated so no old content remains past the new
                // text.
                if (fileFind.exists()) {
                    fileFind.delete();
                    fileFind.createNewFile();
                    fileChar = new FileWriter(fileFind.getFileObj());
                } else {
                    // create a new file
                    fileFind.createNewFile();
                    fileChar = new FileWriter(fileFind.getFileObj());
                }

                int nLen = sStack.length();
                int c;
                for (c = 0; c < nLen; c++) {
                    fileChar.write(sStack.charAt(c));
                }
                fileChar.close();

                nql.bFailed = false;

            } catch (java.io.IOException e) {
                String sMsg = e.getMessage();
                nql.reportError("Unable to SAVE - an exception occurred\n" + sMsg);
                nql.bFailed = true;
            }

            boolean bUrl = false;
            try {
                new NQLStdURL(sFile);
                bUrl = true;
            } catch (MalformedURLException e) {
                bUrl = false;
            }

            // call the XML file reader
            xmlSess[nCurrSess] = new xmlSession();
            if (xmlSess[nCurrSess].openXMLDoc(sFile, bUrl) == false) {
                nSessions--;
                nql.reportError("Unable to OPENXML - " + xmlSess[nCurrSess].sErrMsg);
                xmlSess[nCurrSess].cleanup();
                xmlSess[nCurrSess] = null;
                if (nStart == 1) {
                    bDefaultSessCreated = false;
                }
                nql.bFailed = true;
            } else {
                nql.bFailed = false;
            }
        }
    }

    /* Force NQL to read the first node matching the name specified.
     */
    public void firstnode() {
        int nStart = 1;

        // check for a session id
        if (nql.nItemType[1] == 5) {
            if (IndexSession(nql.sItem[1]) == false) {
                nql.reportError("Unable to FIRSTNODE - session id " + nql.sItem[1] + " not found.");
                nql.bFailed = true;
                return;
            }
            nStart = 2;
            nCurrSess = nSessIndex;
        }

        // This checks the session that is current after any id argument is applied.
        if (xmlSess[nCurrSess] == null) {
            nql.reportError("Unable to FIRSTNODE - no xml sessions open");
            nql.bFailed = true;
            return;
        }

        // get the node name
        String sTag;
        // An item of type 1 is read through argumentValue; otherwise expressions are reduced and
        // the raw item text is used.
        if (nql.nItemType[nStart] == 1) {
            sTag = nql.argumentValue(nStart);
        } else {
            nql.reduceExpressions();
            sTag = nql.sItem[nStart];
        }

        // add this tag name to the tag name stack
        nNameIndex++;
        sLastNodeName[nNameIndex] = sTag;

        // call the XML struct parser - find the first occurance of the specified node
        if (xmlSess[nCurrSess].first(sTag) == false) {
            nql.reportError("Unable to FIRSTNODE - " + xmlSess[nCurrSess].sErrMsg);
            nNameIndex--;
            nql.bFailed = true;
        } else {
            nql.bFailed = false;
        }
    }

    /* Force NQL to read the next node matching the name specified.
     */
    public void nextnode() {
        int nStart = 1;

        // check for a session id
        if (nql.nItemType[1] == 5) {
            if (IndexSession(nql.sItem[1]) == false) {
                nql.reportError("Unable to NEXTNODE - session id " + nql.sItem[1] + " not found.");
                nql.bFailed = true;
                return;
            }
            nStart = 2;
            nCurrSess = nSessIndex;
        }

        if (xmlSess[nCurrSess] == null) {
            nql.reportError("Unable to NEXTNODE - no xml sessions open");
            nql.bFailed = true;
            return;
        }

        // get the node name
        String sTag;
        if (nql.nItemType[nStart] == 1) {
            sTag = nql.argumentValue(nStart);
        } else {
            nql.reduceExpressions();
            sTag = nql.sItem[nStart];
        }

        // is this node name the same as the fist node name
        if (nNameIndex < 0 || sLastNodeName[nNameIndex].equals(sTag) == false) {
            nql.reportError("Unable to NEXTNODE - tag name dose not match previous firstnode tag");
            nql.bFailed = true;
            return;
        }

        // call the XML struct parser - find the next occurance of the specified node type
        if (xmlSess[nCurrSess].next(sTag) == false) {
            nql.bFailed = true;
        } else {
            nql.bFailed = false;
        }
    }

    /* Read in the data from a specified XML node.
     */
    public void getnode() {
        int nStart = 1;

        // check for a session id
        if (nql.nItemType[1] == 5) {
            if (IndexSession(nql.sItem[1]) == false) {
                nql.reportError("Unable to GETNODE - session id " + nql.sItem[1] + " not found.");
                nql.bFailed = true;
                return;
            }
            nStart = 2;
            nCurrSess = nSessIndex;
        }

        if (xmlSess[nCurrSess] == null) {
            nql.reportError("Unable to GETNODE - no xml sessions open");
            nql.bFailed = true;
            return;
        }

        // remove the list separators
        nql.removeListSeparators();

        // allocate a string array and copy the vars into it
        String[] args = new String[nql.nItems - nStart];
        int i = 0;
        for (i = 0; i < args.length; i++) {
            args[i] = nql.sItem[i + nStart];
        }

        // call the XML struct parser - get the data whos name matches the vars above
        if (xmlSess[nCurrSess].getData(args) == true) {
            // copy these new values into vars and add as new vars as needed
            nql.vars.beginAutoDeclare();
            for (i = 0; i < args.length; i++) {
                nql.vars.setVar(args[i], xmlSess[nCurrSess].sData[i]);
            }
            nql.vars.endAutoDeclare();
            nql.bFailed = false;
        } else {
            nql.reportError("Unable to GETNODE - " + xmlSess[nCurrSess].sErrMsg);
            nql.bFailed = true;
        }
    }

    /* Read in the data from the specified XPath.
     */
    public void nodebyxpath() {
        int nStart = 1;

        // check for a session id
        if (nql.nItemType[1] == 5) {
            if (IndexSession(nql.sItem[1]) == false) {
                nql.reportError("Unable to NODEBYXPATH - session id " + nql.sItem[1] + " not found.");
                nql.bFailed = true;
                return;
            }
            nStart = 2;
            nCurrSess = nSessIndex;
        }

        if (xmlSess[nCurrSess] == null) {
            nql.reportError("Unable to NODEBYXPATH - no xml sessions open");
            nql.bFailed = true;
            return;
        }

        // remove the list separators
        nql.removeListSeparators();

        // read the xpath
        String xpath = nql.argumentValue(nStart);

        // allocate a string array and copy the vars into it
        String[] args;
        boolean bOnStack = false;
        int i = 0;
        // With no variable names after the xpath, args becomes {""}. getXPathData treats that as
        // "return every match", and the results go onto the stack instead of into variables.
        if (nql.nItems > (nStart + 1)) {
            int nParams = nql.nItems;
            nParams -= (nStart + 1);
            args = new String[nParams];

            for (i = 0; i < args.length; i++) {
                args[i] = nql.sItem[i + nStart + 1];
            }
        } else {
            args = new String[1];
            args[0] = "";
            bOnStack = true;
        }

        // call the XML struct parser - get the data whos name matches the vars above
        if (xmlSess[nCurrSess].getXPathData(xpath, args) == true) {
            // copy these new values into vars and add as new vars as needed
            if (!bOnStack) {
                nql.vars.beginAutoDeclare();
                for (i = 0; i < args.length; i++) {
                    nql.vars.setVar(args[i], xmlSess[nCurrSess].sData[i]);
                }
                nql.vars.endAutoDeclare();
            } else {
                int nCnt = xmlSess[nCurrSess].sData.length;
                StringBuffer sStack = new StringBuffer();
                // Each non-empty value becomes one line, e.g. matches "a", "", "b" push "a\nb\n".
                for (i = 0; i < nCnt; i++) {
                    String s = xmlSess[nCurrSess].sData[i];
                    if (s.length() > 0) {
                        sStack.append(s);
                        sStack.append("\n");
                    }
                }
                nql.stack.pushString(sStack.toString());
            }
            nql.bFailed = false;
        } else {
            nql.reportError("Unable to NODEBYXPATH - " + xmlSess[nCurrSess].sErrMsg);
            nql.bFailed = true;
        }
    }

    /* Force NQL to close and free the node specified (the last opened
     *  node is the default)
     */
    public void closenode() {
        int nStart = 1;

        // check for a session id
        if (nql.nItemType[1] == 5) {
            if (IndexSession(nql.sItem[1]) == false) {
                nql.reportError("Unable to CLOSENODE - session id " + nql.sItem[1] + " not found.");
                nql.bFailed = true;
                return;
            }
            nStart = 2;
            nCurrSess = nSessIndex;
        }

        if (xmlSess[nCurrSess] == null) {
            nql.reportError("Unable to CLOSENODE - no xml sessions open");
            nql.bFailed = true;
            return;
        }

        // call the XML struct parser - last open node is closed
        if (xmlSess[nCurrSess].closeNode() == false) {
            nql.reportError("Unable to CLOSENODE - " + xmlSess[nCurrSess].sErrMsg);
            nql.bFailed = true;
        } else {
            nql.bFailed = false;
            // The node name is popped only when the node list actually closed.
            nNameIndex--;
        }
    }

    /* Close an XML file that was previously opened.
     */
    public void closexml() {
        // if an id is passed then close that one only
        if (nql.nParams > 0) {
            if (IndexSession(nql.sItem[1]) == false) {
                nql.reportError("Unable to CLOSEXML - session id: " + nql.sItem[1] + " not found.");
                nql.bFailed = true;
                return;
            }
            nCurrSess = nSessIndex;
        }

        if (xmlSess[nCurrSess] == null) {
            nql.reportError("Unable to CLOSEXML - no xml sessions open");
            nql.bFailed = true;
            return;
        }

        // call the XML cleanup method
        xmlSess[nCurrSess].cleanup();
        xmlSess[nCurrSess] = null;
        // The slot becomes free for CreateSession, but its id is left as it is.
        if (sSessionID[nCurrSess].equals("")) {
            bDefaultSessCreated = false;
        }
        nSessions--;
    }

    /* Close all open xml sessions
     */
    public void terminate() {
        // Frees every session document. nSessions, the ids and bDefaultSessCreated are not reset.
        for (int i = 0; i < MAX_XML_SESSIONS; i++) {
            if (xmlSess[i] != null) {
                // call the XML cleanup method
                xmlSess[i].cleanup();
                xmlSess[i] = null;
            }
        }
    }

    /* xmlSession holds one parsed XML document, the stack of node lists
     * opened in it with first(), and the data read out of the current node.
     */
    protected class xmlSession {

        private final int MAX_NODES = 100;
        /**
         * Depth of nested first() lists within one session, separate from the outer name stack
         * limit.
         */
        private final int MAX_NODES_OPEN = 10; // nested nodes maximum
        private String[] sData;            // array of data found in the node
        /**
         * Saved position in each open list, so that closeNode can return to the node that was
         * current in the enclosing list.
         */
        private int[] nNextIndex = new int[MAX_NODES_OPEN];    // current node index in each opened node list
        private int[] nBaseNodes = new int[MAX_NODES_OPEN];    // number of nodes in each opened node list
        private String sErrMsg = "";
        private Document xmlDoc = null;                        // declare the xml document
        private NodeList[] nodeList = new NodeList[MAX_NODES_OPEN];  // array of node lists found in the xml document at the node level
        private NodeList childList = null;                     // array of children nodes found in the xml document at the data level
        private Element currElem = null;                       // the element (node) currently in use
        private Node childNode = null;                         // declare the child nodes
        private String sCurrNodeName = "";
        /**
         * Set to -1 by initialize; -1 means no list is open and currElem is still the document
         * element.
         */
        private int nCurrList = 0;                              // current node list open (count of nested elements)
        /**
         * Tracks the position in the top list only; closeNode restores it from nNextIndex.
         */
        private int nCurrNode = 0;                              // current node within open nodelist

        // reset the node list stack
        void initialize() {
            for (int i = 0; i < MAX_NODES_OPEN; i++) {
                nodeList[i] = null;
            }

            nCurrList = -1;               // no nodes yet
        }

        /**
         * Parses the whole file into a DOM. On any failure it returns false with sErrMsg set and
         * xmlDoc null.
         */
        protected boolean openXMLDoc(String sFile, boolean bUrl) {
            // initialize internal data structures
            initialize();

            boolean bRet = true; // return value
            try {
                // instance of a parser object
                DOMParser parser = new DOMParser();

                // set the options
                parser.setFeature("http://xml.org/sax/features/validation", bValidate);

                // external entities resolve to empty content
                parser.setEntityResolver(new EntityResolver() {
                    // Every external entity, including an external DTD, is read as empty text.
                    // Nothing is fetched from disk or the network for it, and the public and
                    // system ids are kept on the empty source.
                    public InputSource resolveEntity(String publicId, String systemId) {
                        InputSource empty = new InputSource(new StringReader(""));
                        empty.setPublicId(publicId);
                        empty.setSystemId(systemId);
                        return empty;
                    }
                });

                // parse the file (either from the web or the local disk)
                InputSource is;
                if (bUrl == false) {
                    NQLStdFile xmlFile = new NQLStdFile(sFile);
                    is = new InputSource(new FileInputStream(xmlFile.getFileObj()));

                    // parse the file (from the local disk)
                    XMLParser m_ParserTool = parser;
                    m_ParserTool.parse(is);
                } else {
                    NQLStdURL xmlURL = new NQLStdURL(sFile);
                    java.io.InputStream in = xmlURL.openStream();
                    is = new InputSource(in);

                    // set the 'base' url to the passed in url if it is gibin null
                    if (is.getSystemId() == null) {
                        // A stream-built InputSource has no system id, so the base becomes the
                        // text up to and including the last '/', e.g. "dir/sub/a.xml" gives
                        // "dir/sub/".
                        int nPos = sFile.lastIndexOf('/');
                        if (nPos != -1) {
                            String sPath = sFile.substring(0, nPos + 1);
                            is.setSystemId(sPath);
                        }
                    }

                    // parse the file (from the web)
                    XMLParser m_ParserTool = parser;
                    m_ParserTool.parse(is);
                }

                // read the Document
                xmlDoc = parser.getDocument();

                // start with the document element
                currElem = xmlDoc.getDocumentElement();

            } catch (IOException e) {
                xmlDoc = null;
                bRet = false;
                sErrMsg = "IO Exception: " + e.getMessage();

            } catch (SAXParseException err) {
                xmlDoc = null;
                bRet = false;
                sErrMsg = "XML parse exception: " + err.getMessage();

            } catch (SAXException e) {
                xmlDoc = null;
                bRet = false;
                sErrMsg = "Exception occurred: " + e.getMessage();

            } catch (Exception ex) {
                xmlDoc = null;
                bRet = false;
                sErrMsg = "Exception occurred: " + ex.getMessage();

            }

            return bRet;
        }

        /**
         *   use {first (String sTag)} to open the list of nodes with the
         * tag name sTag below the current node and make its first node current
         */
        protected boolean first(String sTag) {

            // currElem is null when no document is open.
            if (currElem == null) {
                sErrMsg = "no document open";
                return false;
            }

            boolean bRet = true;

            // if this tag name contains a '.' remove it so xml parser dose not choke.
            // also note if the root node name is equal to sTag then set the wildcard
            int nPos = sTag.lastIndexOf('.');
            if (nPos != -1) {
                sTag = sTag.substring(nPos + 1);
            }

            nCurrList++;  // this will indicate it is initialized
            // getElementsByTagName never returns the element itself. So when sTag names the
            // current element, "*" is used to list every element below it instead.
            if (currElem.getTagName().equals(sTag)) {
                sTag = "*";
            }
            // The list holds all descendants with that name in document order, not only direct
            // children.
            nodeList[nCurrList] = currElem.getElementsByTagName(sTag);
            nBaseNodes[nCurrList] = nodeList[nCurrList].getLength();

            if (nBaseNodes[nCurrList] > 0) {
                nCurrNode = 0;
                currElem = (Element) nodeList[nCurrList].item(0);
                nNextIndex[nCurrList] = 0;
            } else {
                sErrMsg = "no nodes found";
                nodeList[nCurrList] = null;
                nCurrList--;
                bRet = false;
            }
            return bRet;

        }// ................................End first method................................................

        /**
         *   use {next (String sTag)} to make the next node of the
         * last opened node list current
         */
        protected boolean next(String sTag) {

            if (currElem == null) {
                sErrMsg = "no node open";
                return false;
            }

            // The tag name is not checked but it should match the tag from the first() command

            // can we find a current node to set to?
            boolean bRet = true;
            // The tag is not compared; next() always walks the top list. At the end, currElem
            // stays on the last node.
            nCurrNode++;
            if (nCurrNode < nBaseNodes[nCurrList]) {
                // Saved so that closing an inner list opened from here returns to this node.
                nNextIndex[nCurrList] = nCurrNode;
                currElem = (Element) nodeList[nCurrList].item(nCurrNode);
            } else {
                sErrMsg = "end of node list";
                bRet = false;
            }
            return bRet;
        }// ..............................End next method..................................................

        /**
         * Close the node (which will be the last opened node)
         */
        protected boolean closeNode() {

            boolean bRet = true;

            if (nCurrList >= 0) {
                // After the outermost list is closed, the document element is current again.
                currElem = xmlDoc.getDocumentElement();

                // drop the last opened node list
                nodeList[nCurrList] = null;
                nCurrList--;

                if (nCurrList >= 0) // if elements have been opened then get the 'next' index element
                {
                    // Returns to the node that was current in the enclosing list when the inner
                    // list was opened.
                    nCurrNode = nNextIndex[nCurrList];
                    currElem = (Element) nodeList[nCurrList].item(nCurrNode);
                }
            } else {
                bRet = false;
                sErrMsg = "no nodes to close";
            }

            return bRet;
        }// .................................End closeNode method...............................................

        /**
         * cleanup the internal data of the current node
         */
        protected void close() {
            // Unlike cleanup, this keeps xmlDoc.
            nodeList = null;
            childList = null;
            childNode = null;
            currElem = null;
        }// ................................End close method.................................................

        protected boolean getXPathData(String xpath, String[] args) {
            if (currElem == null) {
                sErrMsg = "no current node";
                return false;
            }

            boolean bRet = true;  // return value

            // current element contains the node name and all its children
            boolean bFound;
            int n, index = 0, nFound = 0;
            int nArgs = 0;

            // make sure the args are not bogus
            if (args[0].equals("") == false) {
                nArgs = args.length;
            }

            // enumerate the children that match the passed in xpath
            try {
                // currElem is passed as the context for the xpath. Any exception is reported as
                // "node not found".
                childList = XPathAPI.selectNodeList(currElem, xpath);
            } catch (Exception e) {
                sErrMsg = "Exception occurred - node not found";
                return false;
            }

            int nItems = childList.getLength();
            if (nItems >= 1) {
                // dress up the return data args
                int nGetCnt = 0;
                if (nArgs > 0) {
                    // When there are fewer matches than names, the entries past the match count
                    // stay null, e.g. 3 names and 2 matches give {v1, v2, null}.
                    sData = new String[nArgs];
                    nGetCnt = nArgs;
                    if (nGetCnt > nItems) {
                        nGetCnt = nItems;
                    }
                } else {
                    sData = new String[nItems];
                    nGetCnt = nItems;
                }

                for (n = 0; n < nGetCnt; n++) {
                    sData[n] = "";
                }

                int i;
                for (i = 0; i < nGetCnt; i++) {
                    // read each node of the selected list
                    childNode = childList.item(i);
                    int nType = childNode.getNodeType();

                    if (nType == Node.ELEMENT_NODE) {
                        String sName = childNode.getNodeName();

                        // Only the element's first child counts. Its value is stored untrimmed;
                        // the trim only decides whether it is blank.
                        Node tempNode = childNode.getFirstChild();
                        if (tempNode != null && tempNode.getNodeValue() != null) {
                            String s = tempNode.getNodeValue();
                            s = s.trim();
                            if (s.length() > 0) {
                                sData[i] = tempNode.getNodeValue();
                                nFound++;
                            }
                        }
                    } else if (nType == Node.ATTRIBUTE_NODE) {
                        String sName = childNode.getNodeName();
                        // Attribute values are taken as they are, and even an empty one counts as
                        // found.
                        sData[i] = childNode.getNodeValue();
                        nFound++;
                    } else if (nType == Node.TEXT_NODE) {
                        //text values in the xml file for xml output
                        String sText = childNode.getNodeValue();
                        sText = sText.trim();
                        int nLen = sText.length();
                        if (nLen > 0) {
                            sData[i] = sText;
                            nFound++;
                        }
                    }
                }
            }

            // anything found in the node list?
            if (nFound < 1) {
                sErrMsg = "node has no values";
                bRet = false;
            }

            return bRet;
        }

        /**
         * Get the data for the list of tagnames passed. Therefore the data
         * is retrieved from the currently open node. If a child node has the
         * tag name contained in the list args, that node's contents will be
         * put into the data at index i where args[i] is that tag name.
         */
        protected boolean getData(String[] args) {

            if (currElem == null) {
                sErrMsg = "no current node";
                return false;
            }

            boolean bRet = true;  // return value

            // current element contains the node name and all its children
            boolean bFound;
            int n, index = 0, nFound = 0;
            // Names are matched case-sensitively against the tag names of the direct children of
            // currElem.
            int nArgs = args.length;

            childList = currElem.getChildNodes();
            int nItems = childList.getLength();
            if (nItems >= 1) {
                // dress up the return data args
                sData = new String[nArgs];

                for (n = 0; n < nArgs; n++) {
                    sData[n] = "";
                }

                int i;
                for (i = 0; i < nItems; i++) {
                    // read each child node of the current node
                    childNode = childList.item(i);
                    int nType = childNode.getNodeType();

                    if (nType == Node.ELEMENT_NODE) {
                        String sTag = childNode.getNodeName();

                        // check to make sure that the return data matches one of the passed in args
                        for (int a = 0; a < nArgs; a++) {
                            if (args[a].equals(sTag)) {
                                Node tempNode = childNode.getFirstChild();
                                if (tempNode != null && tempNode.getNodeValue() != null) {
                                    // Only the first child's value is taken, untrimmed. A child
                                    // element with no content gives "" but still counts as found.
                                    // When the same tag appears twice, the later child overwrites
                                    // the earlier one.
                                    sData[a] = tempNode.getNodeValue();
                                } else {
                                    sData[a] = "";
                                }
                                nFound++;
                                a = nArgs;
                            }
                        }
                    } else if (nType == Node.TEXT_NODE) {
                        //text values in the xml file for xml output
                        String sText = childNode.getNodeValue();
                        sText = sText.trim();
                        if (sText.length() > 0) {
                            // check to make sure that the return data matches one of the passed in args
                            for (int a = 0; a < nArgs; a++) {
                                // The parent of these text nodes is currElem, so a name equal to
                                // the current element's own tag gets its text, e.g. at
                                // <price>9</price> the name price gets "9".
                                if (args[a].equals(childNode.getParentNode().getNodeName())) {
                                    sData[a] = sText;
                                    nFound++;
                                    a = nArgs;
                                }
                            }
                        }
                    }
                }

                // Attributes are read only when fewer values were found than names. A name
                // containing '.' reads the attribute named after its first '.', e.g. "item.id"
                // reads attribute id of currElem, and overwrites any element value at that index.
                if (nFound < nArgs) {
                    // we did not find contents for all the xml vars - look for attributes
                    for (i = 0; i < nArgs; i++) {
                        String sVar = args[i];
                        int nPos = sVar.indexOf('.');
                        if (nPos != -1) {
                            // pick out the attribute name from nql var
                            String sAtt = sVar.substring(nPos + 1);
                            NamedNodeMap nodeAtts = currElem.getAttributes();
                            Node nodeTemp = nodeAtts.getNamedItem(sAtt);
                            if (nodeTemp != null) {
                                sData[i] = nodeTemp.getNodeValue();
                            }
                        }
                    }
                }
            } else {
                // could be attributes...
                if (currElem.getAttributes() != null) {
                    // make sure we give back all values for the nql xml vars
                    sData = new String[nArgs];
                    for (n = 0; n < nArgs; n++) {
                        sData[n] = "";
                    }

                    int i;
                    for (i = 0; i < nArgs; i++) {
                        String sVar = args[i];
                        int nPos = sVar.indexOf('.');
                        if (nPos != -1) {
                            // pick out the attribute name from nql var
                            String sAtt = sVar.substring(nPos + 1);
                            NamedNodeMap nodeAtts = currElem.getAttributes();
                            Node nodeTemp = nodeAtts.getNamedItem(sAtt);
                            if (nodeTemp != null) {
                                sData[i] = nodeTemp.getNodeValue();
                            }
                        }
                    }
                } else {
                    // nothing was found for the current node
                    sErrMsg = "node has no values";
                    bRet = false;
                }
            }

            return bRet;
        }// .................................End method...................................................

        /**
         * cleanup the internal data
         */
        protected void cleanup() {
            // Also drops the document. NQLXML calls this before it nulls the slot.
            nodeList = null;
            childList = null;
            childNode = null;
            currElem = null;
            xmlDoc = null;
        }// ................................End cleanup method.................................................

    }       // ................................End of xmlSession class..........................................

}
