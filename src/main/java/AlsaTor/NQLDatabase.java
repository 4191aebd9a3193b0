/*
 * Gives a script interpreter JDBC database access through ten session slots kept in parallel
 * per-slot arrays. Each command reads its arguments from nql.sItem, mostly after
 * reduceExpressions, and reports through nql.bFailed and reportError; results go into script
 * variables or onto nql.stack. opendb fills either the default slot 0 or, when a session id comes
 * first, a free later slot. IndexSession maps ids to slots and makes a found slot current, and
 * calls without an id use that current slot. select and table open a cursor whose rows firstrecord
 * and nextrecord copy into variables named after the columns, while execute and addrecord run
 * updates and closedb and terminate release the JDBC objects.
 */
package AlsaTor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class NQLDatabase {
  /**
   * Interpreter whose item arrays, variables, stack and failure flag every command here reads and
   * writes.
   */
  NQL nql;

  /**
   * Slot count; every per-session array below is sized by it, and slot 0 is reserved for the
   * default session opened without an id.
   */
  final int MAX_DATABASE_SESSIONS = 10;
  /**
   * Database kinds set by dbprotocol; only ORACLE changes behaviour here, in how addrecord writes
   * column names.
   */
  final int SQL_SERVER            = 0;
  final int ACCESS                = 1;
  final int ORACLE                = 2;

  /**
   * Per-slot JDBC objects: stmt and rs hold the cursor opened by select or table, while
   * stmt_execute holds the statement of the last execute or addrecord.
   */
  Connection[] con = new Connection[MAX_DATABASE_SESSIONS];
  Statement[] stmt = new Statement[MAX_DATABASE_SESSIONS];
  Statement[] stmt_execute = new Statement[MAX_DATABASE_SESSIONS];
  ResultSet[] rs = new ResultSet[MAX_DATABASE_SESSIONS];
  
  /**
   * Per-slot state: the connection is live, and a TABLE or SELECT cursor has been opened on it.
   */
  boolean[] bDBOpen = new boolean[MAX_DATABASE_SESSIONS];
  boolean[] bTableOpen = new boolean[MAX_DATABASE_SESSIONS];
  boolean[] bSelectOpen = new boolean[MAX_DATABASE_SESSIONS];

  /**
   * Table name given to TABLE, reused by addrecord for its INSERT and by reopentable.
   */
  String[] sTable = new String[MAX_DATABASE_SESSIONS];
  /**
   * Column names and text flags for up to 128 columns of the slot's cursor; nCols tells how many
   * entries are valid and is capped at 128 so indexes stay in bounds.
   */
  String[][] sColName = new String[MAX_DATABASE_SESSIONS][128];
  boolean[][] bColText = new boolean[MAX_DATABASE_SESSIONS][128];
  int[] nCols = new int[MAX_DATABASE_SESSIONS];
  /**
   * nSessions counts opens minus closes; nCurrSession is the slot used by calls without a session
   * id, changed only when IndexSession finds a stored id.
   */
  int nSessions = 0;
  int nCurrSession = 0;
  /**
   * Id per slot: "#DefaultSession" for slot 0 once the default is opened, the script's id for a
   * named slot, or empty when free.
   */
  String[] sSessionID = new String[MAX_DATABASE_SESSIONS];

  /**
   * Protocol text set by dbprotocol; opendb turns an empty value into ODBC.
   */
  String sDBProtocol = "";
  /**
   * Starts at zero, which is SQL_SERVER, until dbprotocol picks another type.
   */
  int nDBType;
  boolean bNoSessionFlag = true;

  public NQLDatabase(NQL nql) {
    this.nql = nql;
    // Lookups call compareTo and equals on every element, so an unfilled null entry would throw.
    java.util.Arrays.fill(sSessionID, "");
  }

  /**
   * Stores the first argument in upper case as the protocol. With exactly three items the second
   * argument picks the database type, matched after lower-casing and trimming; an unrecognised
   * name leaves nDBType as it was. Any other item count resets the type to SQL_SERVER.
   */
  public void dbprotocol() {
    String sDBType;
    nql.reduceExpressions();

    if (nql.nItems < 2) {
    }

    sDBProtocol = nql.sItem[1];
    sDBProtocol = sDBProtocol.toUpperCase();
    if (nql.nItems == 3) {
      sDBType = nql.sItem[2];
      sDBType = sDBType.toLowerCase();
      sDBType = sDBType.trim();
      if (sDBType.equals("sql server") || sDBType.equals("sqlserver")) {
        nDBType = SQL_SERVER;
      }
      else if (sDBType.equals("access")) {
        nDBType = ACCESS;
      }
      else if (sDBType.equals("oracle")) {
        nDBType = ORACLE;
      }
    }
    else {
      nDBType = SQL_SERVER;
    }
  }

  /**
   * Opens a connection from the same arguments OPENDB takes, pushes onto the stack the names of
   * all entries whose type is TABLE, one per line, and closes that connection again. Column 3 of
   * getTables is the table name and column 4 its type, so views and system tables are left out.
   */
  public void dbtables() {
    int nThisSession;
    String sThisSessionID;
    String sColumn;
    String sStack = "";
    String sTableType;

    opendb();
    if (nql.bFailed) {
      return;
    }

    // opendb's IndexSession call made the slot it just opened current, so "UseCurrent" resolves to
    // that new connection.
    sThisSessionID = "UseCurrent";
    nThisSession = IndexSession(sThisSessionID);
    try {
      DatabaseMetaData dbmd = con[nThisSession].getMetaData();
      ResultSet rs = dbmd.getTables(null, null, null, null);
      while (rs.next()) {
        sColumn = rs.getString(3);
        sTableType = rs.getString(4);
        if ("TABLE".equals(sTableType)) {
          sStack += sColumn;
          sStack += "\n";
        }
      }
      nql.stack.pushString(sStack);
      rs.close();
    }
    catch (SQLException ex) {
      nql.bFailed = true;
      nql.reportError("SQLException: " + ex.getMessage());
    }
    // Reached after success and after a SQLException alike, so the listing connection is closed on
    // both paths.
    closelistingsession();
  }

  /**
   * Works like dbtables but pushes the column names of one table, one per line; column 4 of
   * getColumns is the column name.
   */
  public void dbfields() {
    int nThisSession;
    String sThisSessionID;
    String sColumn;
    String sStack = "";
    String sTable = "";

    opendb();
    if (nql.bFailed) {
      return;
    }
    // With a session id first the items are id, connection text, user, password and table, so the
    // table is item 5; without an id everything shifts down by one and the table is item 4.
    if (nql.nItemType[1] == 5) {
      if (nql.nItems < 6) {
        closelistingsession();
        nql.bFailed = true;
        nql.reportError(
            "Table name is a required parameter.  If no UserID or Password are required for this connection, please enter \"\" to indicate empty strings, then the Table name.");
        return;
      }
      sTable = nql.sItem[5];
    }
    else {
      if (nql.nItems < 5) {
        closelistingsession();
        nql.bFailed = true;
        nql.reportError(
            "Table name is a required parameter.  If no UserID or Password are required for this connection, please enter \"\" to indicate empty strings, then the Table name.");
        return;
      }
      sTable = nql.sItem[4];
    }
    if (sTable == "") {
      closelistingsession();
      nql.bFailed = true;
      nql.reportError("No Table name supplied!");
      return;
    }

    sThisSessionID = "UseCurrent";
    nThisSession = IndexSession(sThisSessionID);
    try {
      DatabaseMetaData dbmd = con[nThisSession].getMetaData();
      // The table name is passed as a pattern with null catalog and schema, so those do not narrow
      // the search.
      ResultSet rs = dbmd.getColumns(null, null, sTable, null);
      while (rs.next()) {
        sColumn = rs.getString(4);
        sStack += sColumn;
        sStack += "\n";
      }
      nql.stack.pushString(sStack);
      rs.close();
    }
    catch (SQLException ex) {
      nql.bFailed = true;
      nql.reportError("SQLException: " + ex.getMessage());
    }
    closelistingsession();
  }

  /**
   * Lists the database (catalog) names of the current connection, one per line, into the given
   * variable or onto the stack.
   */
  public void dbnames() {
    // Always uses the current slot; item 1 here can only name the target variable.
    int nThisSession = IndexSession("UseCurrent");
    String sNames = "";
    if (!bDBOpen[nThisSession]) {
      nql.bFailed = true;
      nql.reportError("Database must be opened before dbnames can be called");
      return;
    }
    try {
      ResultSet rsNames = con[nThisSession].getMetaData().getCatalogs();
      while (rsNames.next()) {
        sNames += rsNames.getString(1) + "\n";
      }
      rsNames.close();
    }
    catch (SQLException ex) {
      nql.bFailed = true;
      nql.reportError("SQLException: " + ex.getMessage());
      return;
    }
    // Exactly one parameter means item 1 names the variable to receive the list; otherwise the
    // list is pushed.
    if (nql.nParams == 1) {
      nql.vars.setVar(nql.sItem[1], sNames);
    }
    else {
      nql.stack.pushString(sNames);
    }
    nql.bFailed = false;
  }

  /**
   * Loads a JDBC driver and opens a connection into a slot. A first item of type 5 is a session id
   * that must not be in use, and its connection goes into a free slot after 0; otherwise the
   * default session in slot 0 is used. On success the slot becomes current and bFailed is cleared;
   * each failure sets bFailed and reports why.
   */
  public void opendb() {
    int nTemp;
    int nThisSession = -1;
    int k;
    int nPos1;
    int nPos2;
    String sThisSessionID = "";
    String sDriver;
    String sWorker;
    String sUrl;
    String sUserID;
    String sPassword;

    nql.reduceExpressions();

    sWorker = "";
    sUrl = "";
    sDriver = "";
    sUserID = "";
    sPassword = "";
    if (nql.nItemType[1] == 5) {
      for (k = 0; k < MAX_DATABASE_SESSIONS; k++) {
        // Any slot holding this id, open or not, rejects it.
        if (sSessionID[k].compareTo(nql.sItem[1]) == 0) {
          nql.bFailed = true;
          nql.reportError("OPENDB already called with that session id.  Use CLOSEDB #sessionid first.");
          return;
        }
      }
      // The id goes into the first free slot after slot 0, which the default session keeps, so
      // a slot freed by CLOSEDB is used again and no live session is overwritten.
      for (k = 1; k < MAX_DATABASE_SESSIONS && (bDBOpen[k] || !sSessionID[k].equals("")); k++) {}
      // k equal to the slot count means slots 1 to 9 are all taken.
      if (k == MAX_DATABASE_SESSIONS) {
        nql.bFailed = true;
        nql.reportError("No free database session is left.  Use CLOSEDB #sessionid first.");
        return;
      }
      sThisSessionID = nql.sItem[1];
      if (nql.nItems < 3) {
        nql.bFailed = true;
        nql.reportError("[URL][Driver] pair is a required parameter");
        return;
      }
      // Items after the id: 2 is the connection text, 3 the user, 4 the password; a missing user
      // or password stays empty.
      sWorker = nql.sItem[2];
      if (nql.nItems > 3) {
        sUserID = nql.sItem[3];
      }
      if (nql.nItems > 4) {
        sPassword = nql.sItem[4];
      }
    }
    else {
      // Only an open default session blocks a new one, so a default closed by CLOSEDB or by a
      // listing command can be opened again.
      for (k = 0; k < MAX_DATABASE_SESSIONS; k++) {
        if (bDBOpen[k] && sSessionID[k].equals("#DefaultSession")) {
          nql.bFailed = true;
          nql.reportError("OPENDB already called.  Use CLOSEDB first.");
          return;
        }
      }
      // Slot 0 gets the default id before connecting, so IndexSession can find it below.
      sSessionID[0] = "#DefaultSession";
      sThisSessionID = "#DefaultSession";
      nSessions++;
      if (nql.nItems < 2) {
        nql.bFailed = true;
        nql.reportError("[URL][Driver] pair is a required parameter");
        return;
      }
      sWorker = nql.sItem[1];
      if (nql.nItems > 2) {
        sUserID = nql.sItem[2];
      }
      if (nql.nItems > 3) {
        sPassword = nql.sItem[3];
      }
    }
    // Splits "[url][driver]": for "[jdbc:x:db][org.x.Driver]" the first brackets give sUrl
    // "jdbc:x:db", and the rest "[org.x.Driver]" gives sDriver "org.x.Driver". Text without a
    // bracket pair is taken whole as the URL, and a missing second pair leaves the driver empty.
    nPos1 = sWorker.indexOf("[");
    nPos2 = sWorker.indexOf("]");
    if ( (nPos1 >= 0) && (nPos2 > nPos1)) {
      sUrl = sWorker.substring(nPos1 + 1, nPos2);
      sWorker = sWorker.substring(nPos2 + 1);
      nPos1 = sWorker.indexOf("[");
      nPos2 = sWorker.indexOf("]");
      if ( (nPos1 >= 0) && (nPos2 > nPos1)) {
        sDriver = sWorker.substring(nPos1 + 1, nPos2);
      }
    }
    else {
      sUrl = sWorker;
    }

    // default to ODBC when no protocol has been set
    if (sDBProtocol.equals("")) {
      sDBProtocol = "ODBC";
    }
    // Under ODBC a URL with no colon is a bare data source name: "Sales" becomes
    // "jdbc:odbc:Sales", while a URL that already has a colon is kept. An empty driver falls back
    // to the JDBC-ODBC bridge class.
    if (sDBProtocol.indexOf("ODBC") >= 0) {
      nTemp = sUrl.indexOf(":");
      if (nTemp == -1) {
        sUrl = "jdbc:odbc:" + sUrl;
      }
      if (sDriver == "") {
        sDriver = "sun.jdbc.odbc.JdbcOdbcDriver";
      }
    }

    if (sUrl == "" || sDriver == "") {
      nql.bFailed = true;
      nql.reportError("URL and Driver name are required parameters");
      return;
    }

    // Loading the class lets the driver register itself with DriverManager, which getConnection
    // below relies on.
    try {
      Class.forName(sDriver);
    }
    catch (ClassNotFoundException e) {
      nql.bFailed = true;
      nql.reportError("ClassNotFoundException for driver: " + e.getMessage());
      return;
    }
    catch (Exception ex) {
      nql.bFailed = true;
      nql.reportError("Exception for driver: " + ex.getMessage());
      return;
    }

    // The named id is stored only once the driver has loaded, so the earlier returns leave slot k
    // free; k still holds the slot the search above found.
    if (nql.nItemType[1] == 5) {
      sSessionID[k] = sThisSessionID;
      nSessions++;
    }
    // Resolving the id here makes this slot current for later calls without an id.
    nThisSession = IndexSession(sThisSessionID);
    try {
      con[nThisSession] = DriverManager.getConnection(sUrl, sUserID,
          sPassword);
      bDBOpen[nThisSession] = true;
      nql.bFailed = false;
    }
    catch (SQLException ex) {
      nql.bFailed = true;
      nql.reportError("SQLException: " + ex.getMessage());
    }
    catch (Exception e) {
      nql.bFailed = true;
      nql.reportError("OPENDBException: " + e.getMessage());
    }
  }

  /**
   * Closes the cursor, statement and connection of the named or current slot. A slot that is not
   * open counts as success with nothing done.
   */
  public void closedb() {
    int nThisSession = -1;
    int k;
    String sThisSessionID = "";

    nql.reduceExpressions();
    if (nql.nParams == 1) {
      if (nql.nItemType[1] == 5) {
        sThisSessionID = nql.sItem[1];
      }
      else {
        sThisSessionID = "UseCurrent";
      }
    }
    else {
      sThisSessionID = "UseCurrent";
    }

    nThisSession = IndexSession(sThisSessionID);
    if (!bDBOpen[nThisSession]) {
      nql.bFailed = false;
      return;
    }
    // Marked closed before the JDBC objects are released, so the slot reads as closed even if a
    // close below fails.
    bDBOpen[nThisSession] = false;

    // Each close has its own try so one failure does not skip the rest; a result set or statement
    // never created is null, and the exception that follows is swallowed by the catch-all.
    try {
      rs[nThisSession].close();
    }
    catch (SQLException ex) {
      nql.bFailed = true;
      nql.reportError("SQLException: " + ex.getMessage());
    }
    catch (Exception e) {}
    try {
      stmt[nThisSession].close();
    }
    catch (SQLException ex) {
      nql.bFailed = true;
      nql.reportError("SQLException: " + ex.getMessage());
    }
    catch (Exception e) {}
    try {
      con[nThisSession].close();
    }
    catch (SQLException ex) {
      nql.bFailed = true;
      nql.reportError("SQLException: " + ex.getMessage());
    }
    catch (Exception e) {}
    // Only a named session's id is cleared; slot 0 keeps "#DefaultSession", and opendb checks
    // bDBOpen, not the id, for the default.
    if (nql.nItemType[1] == 5) {
      for (k = 0; k < MAX_DATABASE_SESSIONS; k++) {
        if (sSessionID[k].compareTo(nql.sItem[1]) == 0) {
          sSessionID[k] = "";
        }
      }
    }
    nSessions--;

    // Cleared at the end, so errors from the closes above are reported but leave bFailed false.
    nql.bFailed = false;
  }

  /**
   * Runs a query on the named or current slot, keeps its result set as the slot's cursor and
   * copies the first row into script variables named after the columns, for nextrecord to continue
   * from.
   */
  public void select() {
    int nThisSession = -1;

    nql.reduceExpressions();
    String sThisSessionID = "";
    String sSQL = "";
    if (nql.nItemType[1] == 5) {
      sThisSessionID = nql.sItem[1];
      if (nql.nItems < 3) {
        nql.bFailed = true;
        nql.reportError("SQL query is a required parameter");
        return;
      }
      sSQL = nql.sItem[2];
    }
    else {
      sThisSessionID = "UseCurrent";
      if (nql.nItems < 2) {
        nql.bFailed = true;
        nql.reportError("SQL query is a required parameter");
        return;
      }
      sSQL = nql.sItem[1];
    }
    if (sSQL == "") {
      nql.bFailed = true;
      nql.reportError("No SQL query to execute!");
      return;
    }

    nThisSession = IndexSession(sThisSessionID);

    if (!bDBOpen[nThisSession]) {
      nql.bFailed = true;
      nql.reportError("Database must be opened before select can be called");
      return;
    }

    // Any earlier SELECT or TABLE cursor on the slot is closed first, since its statement and
    // result set entries are about to be replaced.
    if (bSelectOpen[nThisSession] || bTableOpen[nThisSession]) {
      try {
        stmt[nThisSession].close();
      }
      catch (SQLException e) {}
      try {
        rs[nThisSession].close();
      }
      catch (SQLException e) {}
    }

    try {
      stmt[nThisSession] = con[nThisSession].createStatement();
      rs[nThisSession] = stmt[nThisSession].executeQuery(sSQL);
      nql.bFailed = false;
    }
    catch (SQLException ex) {
      nql.bFailed = true;
      nql.reportError("SQLException: " + ex.getMessage());
      return;
    }

    try {
      ResultSetMetaData rsmd = rs[nThisSession].getMetaData();
      nCols[nThisSession] = rsmd.getColumnCount();
      // Only the first 128 columns are tracked because sColName and bColText have 128 entries per
      // slot; later columns are not copied into variables.
      if (nCols[nThisSession] > 128) {
        nCols[nThisSession] = 128;
      }
      for (int i = 0; i < nCols[nThisSession]; i++) {
        sColName[nThisSession][i] = "";
        sColName[nThisSession][i] = rsmd.getColumnName( (i + 1));
      }
    }
    catch (SQLException ex) {
      nql.bFailed = true;
      nql.reportError("SQLException: " + ex.getMessage());
    }

    try {
      String sVarName;
      // The cursor starts before the first row, so one next() reaches row 1; each column's value
      // is read by name into the variable of that name, e.g. column NAME sets variable NAME.
      rs[nThisSession].next();
      for (int j = 0; j < nCols[nThisSession]; j++) {
        sVarName = sColName[nThisSession][j];
        nql.vars.setVar(sVarName, rs[nThisSession].getString(sVarName));
      }
    }
    catch (SQLException ex) {
      nql.bFailed = true;
      nql.reportError("SQLException: " + ex.getMessage());
    }
    // Set even when reading metadata or the first row failed, so a later SELECT, TABLE or execute
    // still closes this cursor.
    bSelectOpen[nThisSession] = true;
  }

  /**
   * Advances the slot's cursor and copies that row into the column variables. Running out of rows
   * sets bFailed with no message, so the end of data shows as a plain failure; a SQLException also
   * sets it and is reported. Unlike most commands it does not call reduceExpressions first.
   */
  public void nextrecord() {
    int nThisSession = -1;
    String sThisSessionID = "";

    if (nql.nItemType[1] == 5) {
      sThisSessionID = nql.sItem[1];
    }
    else {
      sThisSessionID = "UseCurrent";
    }

    nThisSession = IndexSession(sThisSessionID);
    if (!bDBOpen[nThisSession]) {
      nql.bFailed = true;
      nql.reportError("Database must be opened before nextrecord can be called");
      return;
    }

    try {
      boolean bResult;
      String sVarName;
      String sVarValue;
      bResult = rs[nThisSession].next();

      if (bResult) {
        // Uses the column list saved by select, table or firstrecord; it is not read again here.
        for (int j = 0; j < nCols[nThisSession]; j++) {
          sVarName = sColName[nThisSession][j];
          sVarValue = rs[nThisSession].getString(sVarName);
          nql.vars.setVar(sVarName, sVarValue);
        }
        nql.bFailed = false;
        return;
      }
      else {
        nql.bFailed = true;
      }
    }
    catch (SQLException ex) {
      nql.bFailed = true;
      nql.reportError("SQLException: " + ex.getMessage());
    }
  }

  /**
   * Runs a statement that returns no rows through executeUpdate, on a fresh statement kept in
   * stmt_execute and closed afterwards. Any open SELECT or TABLE cursor on the slot is closed
   * first, so its rows can no longer be read.
   */
  public void execute() {
    int nThisSession = -1;

    nql.reduceExpressions();
    // Cleared up front; only the checks and exceptions below set it.
    nql.bFailed = false;
    String sThisSessionID = "";
    String sSQL = "";
    if (nql.nItemType[1] == 5) {
      sThisSessionID = nql.sItem[1];
      if (nql.nItems < 3) {
        nql.bFailed = true;
        nql.reportError("SQL query is a required parameter");
        return;
      }
      sSQL = nql.sItem[2];
    }
    else {
      sThisSessionID = "UseCurrent";
      if (nql.nItems < 2) {
        nql.bFailed = true;
        nql.reportError("SQL query is a required parameter");
        return;
      }
      sSQL = nql.sItem[1];
    }

    if (sSQL == "") {
      nql.bFailed = true;
      nql.reportError("No SQL query to execute!");
      return;
    }

    nThisSession = IndexSession(sThisSessionID);

    if (!bDBOpen[nThisSession]) {
      nql.bFailed = true;
      nql.reportError("Database must be opened before select can be called");
      return;
    }

    if (bSelectOpen[nThisSession] || bTableOpen[nThisSession]) {
      try {
        stmt[nThisSession].close();
      }
      catch (SQLException e) {}
      try {
        rs[nThisSession].close();
      }
      catch (SQLException e) {}
    }

    try {
      stmt_execute[nThisSession] = con[nThisSession].createStatement();
      stmt_execute[nThisSession].executeUpdate(sSQL);
    }
    catch (SQLException ex) {
      nql.bFailed = true;
      nql.reportError("SQLException: " + ex.getMessage());
    }

    try {
      // Closed whether or not the update succeeded; the null check covers a slot where no
      // statement was ever created.
      if (stmt_execute[nThisSession] != null) stmt_execute[nThisSession].close();
    }
    catch (SQLException ex) {
      nql.bFailed = true;
      nql.reportError("SQLException: " + ex.getMessage());
    }
  }

  /**
   * Opens a cursor on every row of the named table and records each column's name and whether its
   * type counts as text. Unlike select it loads no row; firstrecord or nextrecord reads the rows.
   */
  public void table() {
    int nThisSession = -1;

    nql.reduceExpressions();
    String sThisSessionID = "";
    if (nql.nItemType[1] == 5) {
      sThisSessionID = nql.sItem[1];
      if (nql.nItems < 3) {
        nql.bFailed = true;
        nql.reportError("TABLE name is a required parameter");
        return;
      }
    }
    else {
      sThisSessionID = "UseCurrent";
      if (nql.nItems < 2) {
        nql.bFailed = true;
        nql.reportError("TABLE name is a required parameter");
        return;
      }
    }

    nThisSession = IndexSession(sThisSessionID);
    // The table name is item 2 after a session id, otherwise item 1.
    if (nql.nItemType[1] == 5) {
      sTable[nThisSession] = nql.sItem[2];
    }
    else {
      sTable[nThisSession] = nql.sItem[1];
    }

    if (sTable[nThisSession] == "") {
      nql.bFailed = true;
      nql.reportError("No table name supplied!");
      return;
    }

    String sSQL;

    if (!bDBOpen[nThisSession]) {
      nql.bFailed = true;
      nql.reportError("Database must be opened before Table can be called");
      return;
    }

    if (bSelectOpen[nThisSession] || bTableOpen[nThisSession]) {
      try {
        stmt[nThisSession].close();
      }
      catch (SQLException e) {}
      try {
        rs[nThisSession].close();
      }
      catch (Exception e) {}
    }

    // The name goes into the SQL as given, so it must already be valid in the database's syntax.
    sSQL = "Select * from " + sTable[nThisSession];

    try {
      stmt[nThisSession] = con[nThisSession].createStatement();
      rs[nThisSession] = stmt[nThisSession].executeQuery(sSQL);
    }
    catch (SQLException ex) {
      nql.bFailed = true;
      nql.reportError("SQLException: " + ex.getMessage());
      return;
    }

    try {
      ResultSetMetaData rsmd = rs[nThisSession].getMetaData();
      nCols[nThisSession] = rsmd.getColumnCount();
      if (nCols[nThisSession] > 128) {
        nCols[nThisSession] = 128;
      }

      for (int i = 0; i < nCols[nThisSession]; i++) {
        sColName[nThisSession][i] = "";
        sColName[nThisSession][i] = rsmd.getColumnName( (i + 1));
        String sColTypeName = rsmd.getColumnTypeName( (i + 1));
        sColTypeName = sColTypeName.toUpperCase();
        // Type names are compared after upper-casing: the character, date and time, large-object
        // and TEXT types listed set the text flag, and any other type, e.g. INTEGER, clears it.
        if (sColTypeName.compareTo("VARCHAR") == 0
            ||
            sColTypeName.compareTo("CHAR") == 0
            ||
            sColTypeName.compareTo("VARCHAR2") == 0
            ||
            sColTypeName.compareTo("DATE") == 0
            ||
            sColTypeName.compareTo("CLOB") == 0
            ||
            sColTypeName.compareTo("BLOB") == 0
            ||
            sColTypeName.compareTo("TIME") == 0
            ||
            sColTypeName.compareTo("TIMESTAMP") == 0
            ||
            sColTypeName.compareTo("TEXT") == 0) {

          bColText[nThisSession][i] = true;
        }
        else {
          bColText[nThisSession][i] = false;
        }
      }
    }
    catch (SQLException ex) {
      nql.bFailed = true;
      nql.reportError("SQLException: " + ex.getMessage());
    }
    catch (Exception e) {
      nql.bFailed = true;
      nql.reportError("TABLE Exception: " + e.getMessage());
    }
    // Set once the query has run, even if reading the column metadata failed.
    bTableOpen[nThisSession] = true;

  }

  /**
   * Reloads the column list of the TABLE cursor and moves the cursor one row forward, copying that
   * row into variables. Right after TABLE, or after addrecord reopens the table, the cursor sits
   * before row 1, so this loads the first row.
   */
  public void firstrecord() {
    int nThisSession = -1;
    String sThisSessionID = "";
    if (nql.nItemType[1] == 5) {
      sThisSessionID = nql.sItem[1];
    }
    else {
      sThisSessionID = "UseCurrent";
    }

    nThisSession = IndexSession(sThisSessionID);
    if (!bTableOpen[nThisSession]) {
      nql.bFailed = true;
      nql.reportError("Table must be opened with table statement first");
      return;
    }
    // Cleared before the work, so only a SQLException below marks failure.
    nql.bFailed = false;
    try {
      ResultSetMetaData rsmd = rs[nThisSession].getMetaData();
      nCols[nThisSession] = rsmd.getColumnCount();
      if (nCols[nThisSession] > 128) {
        nCols[nThisSession] = 128;
      }
      for (int i = 0; i < nCols[nThisSession]; i++) {
        sColName[nThisSession][i] = "";
        sColName[nThisSession][i] = rsmd.getColumnName( (i + 1));
      }
    }
    catch (SQLException ex) {
      nql.bFailed = true;
      nql.reportError("SQLException: " + ex.getMessage());
    }
    try {
      String sVarName;
      rs[nThisSession].next();
      for (int j = 0; j < nCols[nThisSession]; j++) {
        sVarName = sColName[nThisSession][j];
        nql.vars.setVar(sVarName, rs[nThisSession].getString(sVarName));
      }
    }
    catch (SQLException ex) {
      nql.bFailed = true;
      nql.reportError("SQLException: " + ex.getMessage());
    }
  }

  /**
   * Inserts the named record's fields into the table opened by TABLE. Each value is read from
   * the script variable of the same name and bound as a string parameter.
   */
  public void addrecord() {
    int nThisSession = -1;
    String sThisSessionID = "";
    // With three parameters the first may be a session id; with one, the current slot is used.
    if (nql.nParams == 3) {
      if (nql.nItemType[1] == 5) {
        sThisSessionID = nql.sItem[1];
      }
      else {
        sThisSessionID = "UseCurrent";
      }
    }
    else if (nql.nParams == 1) {
      sThisSessionID = "UseCurrent";
    }

    nThisSession = IndexSession(sThisSessionID);
    boolean bError = false;

    if (! (bTableOpen[nThisSession])) {
      nql.bFailed = true;
      nql.reportError(
          "Cannot ADDRECORD - No table has been specified (see TABLE)");
      return;
    }
    // The record named last on the line is the one added.
    if (!nql.setrecindex(nql.sItem[nql.nParams])) {
      nql.bFailed = true;
      nql.reportError("Cannot ADDRECORD - record ID not found");
      return;
    }
    int nRecIndex = nql.nCurrRecord;
    int nFieldCount = nql.nRecVarCount[nRecIndex];
    if (nFieldCount < 1) {
      nql.bFailed = true;
      nql.reportError(
          "Cannot ADDRECORD - No fields in current record (user record command to set fields)");
      return;
    }

    // sRecordVars holds the record's field names separated by commas; a trailing comma is added so
    // every name, the last included, ends at a comma the loop can find.
    String sTempFields = nql.sRecordVars[nRecIndex] + ",";

    Vector vFieldNames = new Vector();
    String sFields = " (";
    boolean bGetLast = false;

    int nPos = sTempFields.indexOf(",");
    // Trace for fields "Name,Age": the text becomes "Name,Age,", the loop takes "Name" and then
    // "Age", and stops when the remainder is empty, giving " ([Name],[Age])". Square brackets
    // quote the names except for Oracle, which gets " (Name,Age)".
    if (nDBType != ORACLE) {
      while (nPos != -1) {
        bGetLast = true;
        sFields += "[";
        sFields += sTempFields.substring(0, nPos);
        vFieldNames.add(sTempFields.substring(0, nPos));
        sFields += "]";
        sTempFields = sTempFields.substring(nPos + 1);
        nPos = sTempFields.indexOf(",");
        if (nPos != -1) {
          sFields += ",";
        }
      }
    }
    else {
      while (nPos != -1) {
        bGetLast = true;
        sFields += sTempFields.substring(0, nPos);
        vFieldNames.add(sTempFields.substring(0, nPos));
        sTempFields = sTempFields.substring(nPos + 1);
        nPos = sTempFields.indexOf(",");
        if (nPos != -1) {
          sFields += ",";
        }
      }
    }
    sFields += ")";

    String sFD = nql.sFieldDelimiter;
    String sQD = nql.sQuoteDelimiter;
    String sValues = " VALUES (";
    // Values are read from the variables named like the fields; nRecVarCount must not exceed the
    // number of names in the list, or elementAt throws.
    String[] sFieldValues = new String[nFieldCount];
    for (int i = 0; i < nFieldCount; i++) {
      sFieldValues[i] = nql.vars.getVar( (String) vFieldNames.elementAt(i));
      // One ? per field, so two fields give " VALUES (?,?);" and the binding loop below fills them
      // in order.
      sValues += "?";
      if (i < nFieldCount - 1) {
        sValues += ",";
      }
    }
    sValues += ");";

    // For table People and fields Name and Age this yields "INSERT into People ([Name],[Age])
    // VALUES (?,?);".
    String sSQL = "INSERT into " + sTable[nThisSession] + sFields + sValues;

    // The TABLE cursor is closed before the insert and reopened after it, so afterwards the cursor
    // is back before the first row.
    closetable(sThisSessionID);
    try {
      PreparedStatement pstmt = con[nThisSession].prepareStatement(sSQL);
      stmt_execute[nThisSession] = pstmt;
      for (int i = 0; i < nFieldCount; i++) {
        // Every value is bound with setString, whatever the column's type.
        pstmt.setString(i + 1, sFieldValues[i]);
      }
      pstmt.executeUpdate();
    }
    catch (SQLException ex) {
      nql.reportError("SQLException: " + ex.getMessage());
      nql.reportError("SQL: " + sSQL);
      bError = true;
    }

    try {
      stmt_execute[nThisSession].close();
    }
    catch (SQLException ex) {
      nql.reportError("SQLException: " + ex.getMessage());
      bError = true;
    }

    reopentable(sThisSessionID);

    // Set after reopentable, so it reflects only the insert and the statement close and replaces
    // whatever reopentable set.
    nql.bFailed = bError;

    return;
  }

   /**
    * Lists by index every slot that holds a session.
    */
   public void dumpdatabases() {
    String sLS = System.getProperty("line.separator");
    StringBuffer buff = new StringBuffer();
    for (int f = 0; f < MAX_DATABASE_SESSIONS; f++) {
       // A slot counts as holding a session if it is open or still has an id, so named slots with
       // a closed connection but a kept id are listed too.
       if (!bDBOpen[f] && sSessionID[f].equals("")) continue;
       buff.append(f);
       buff.append(".      ");
       buff.append(sSessionID[f]);
       buff.append(sLS);
    }
    nql.show("Open Database Sessions Dump", "ODBC Sessions:"+sLS+
                                      buff.toString());
  }

  /**
   * Closes the statement and connection of every slot. Null checks and catch-all handlers
   * keep one failure from stopping the others.
   */
  public void terminate() {
    int j;

    for (j = 0; j < MAX_DATABASE_SESSIONS; j++) {

      try {
        if (stmt[j]!=null) stmt[j].close();
      }
      catch (SQLException e) {
      }
      catch (Exception e) {}
      try {
        if (con[j]!=null) con[j].close();
      }
      catch (SQLException e) {}
      catch (Exception e) {}
    }
  }

  /**
   * Runs SELECT * again on the slot's stored table name, putting a fresh statement and cursor in
   * the slot; does nothing when the slot is not open.
   */
  private void reopentable(String sThisSessionID) {
    int nThisSession = -1;
    String sSQL;

    nThisSession = IndexSession(sThisSessionID);
    if (!bDBOpen[nThisSession]) {
      return;
    }
    sSQL = "Select * from " + sTable[nThisSession];

    try {
      stmt[nThisSession] = con[nThisSession].createStatement();
      rs[nThisSession] = stmt[nThisSession].executeQuery(sSQL);
    }
    catch (SQLException ex) {
      nql.bFailed = true;
      nql.reportError("SQLException: " + ex.getMessage());
      return;
    }

  }

  /**
   * Closes the slot's TABLE cursor and then its statement; a failure closing the result set
   * returns before the statement is closed. Errors are not reported.
   */
  private void closetable(String sThisSessionID) {
    int nThisSession = -1;
    nThisSession = IndexSession(sThisSessionID);
    if (!bDBOpen[nThisSession]) {
      return;
    }

    try {
      rs[nThisSession].close();
    }
    catch (SQLException e) {
      return;
    }

    try {
      stmt[nThisSession].close();
    }
    catch (SQLException e) {
      return;
    }

  }

  /**
   * Closes the connection that dbtables or dbfields opened, and frees the slot and the session id
   * it took.
   */
  private void closelistingsession() {
    int nThisSession = IndexSession("UseCurrent");
    try {
      con[nThisSession].close();
    }
    catch (SQLException ex) {
      nql.bFailed = true;
      nql.reportError("SQLException: " + ex.getMessage());
    }
    bDBOpen[nThisSession] = false;
    // Only a named id is cleared; slot 0 keeps its id, and bDBOpen false lets the default be
    // opened again.
    if (nql.nItemType[1] == 5) {
      sSessionID[nThisSession] = "";
    }
    nSessions--;
  }

  /**
   * Puts slot i back to the state of a slot never opened: no JDBC objects, all flags false, empty
   * table name and id.
   */
  private void InitSession(int i) {
    con[i] = null;
    stmt[i] = null;
    stmt_execute[i] = null;
    rs[i] = null;
    bDBOpen[i] = false;
    bTableOpen[i] = false;
    bSelectOpen[i] = false;
    sTable[i] = "";
    nCols[i] = 0;
    sSessionID[i] = "";
  }

  /**
   * Maps a session id to its slot. "UseCurrent" returns nCurrSession unchanged, and a stored id
   * returns the first slot holding it and makes that slot current. An id no slot holds gives 0,
   * the default slot, without changing the current one.
   */
  private int IndexSession(String sThisSessionID) {
    if (sThisSessionID.compareTo("UseCurrent") == 0) {
      Integer.toString(nCurrSession);
      return nCurrSession;
    }
    for (int k = 0; k < MAX_DATABASE_SESSIONS; k++) {
      if (sSessionID[k].compareTo(sThisSessionID) == 0) {
        nCurrSession = k;
        return nCurrSession;
      }
    }
    return 0;
  }
}
