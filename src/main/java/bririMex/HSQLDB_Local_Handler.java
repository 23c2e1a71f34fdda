package bririMex;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/**
 * Wraps one HSQLDB connection and a single shared Statement. Every query and update goes through
 * that Statement, so running one closes the ResultSet returned by the one before.
 */
public class HSQLDB_Local_Handler {

    public static final String ID = "$Id: HSQLDB_Local_Handler.java 284 2013-02-05 19:52:50Z devuser $"; 
    public static final String HEAD_URL = "$HeadURL: file:///home/devuser/shared/T4-2/devuser/SVN_Repository/SVN_1_4/SKM/trunk/NBP/SKM/src/de/example/SKM/lib/bririMex/bririMex/HSQLDB_Local_Handler.java $"; 
    public static final String REVISION = "$Rev: 284 $"; 

    /*- aggregated classes -*/
    private Connection conn;
    private Statement st;
    private ResultSet rs;

    /**
     * some initializations
     */
    public HSQLDB_Local_Handler(String db_file_name_prefix, String username, String password) throws Exception {
	Class.forName("org.hsqldb.jdbcDriver");
	this.conn = DriverManager.getConnection("jdbc:hsqldb:" + db_file_name_prefix,
		username, password);
	// Auto-commit is off, so updates stay in an open transaction on this connection until it is
	// committed.
	this.conn.setAutoCommit(false);
	this.st = this.conn.createStatement();
	this.rs = null;
    }

    /**
     * Shutdown HSQLDB database. Wendet "SHUTDOWN" auf die DB an und schließt
     * Statement und Verbindung.
     */
    public synchronized void shutdown() throws Exception {
	// SHUTDOWN runs through st, so it has to come before st is closed.
	this.st.execute("SHUTDOWN"); // HSQLDB needs the "shutdown" mantra
	this.st.close();
	this.conn.close(); // if there are no transactions pending, disk-based
	// databases
	// don't need a shutdown to return to a consistent state
    }

    /**
     * Executes a SQL-query and delivers the resultSet.
     * 
     * @param expression
     *            The sql query, which shall be excecuted.
     * @return The resulting <code>ResultSet</code> of the query.
     */
    public synchronized ResultSet query(String expression) throws Exception {
	// Only the latest ResultSet is kept, and it stays valid only until the next call on st.
	this.rs = this.st.executeQuery(expression);
	return this.rs;
    }

    /**
     * Updates the database and delivers the number of affected rows.
     * 
     * @param expression
     *            The sql query, with an action, which shall be excecuted.
     * @return The number of rows affected by the query.
     */
    public synchronized int update(String expression) throws Exception {
	return this.st.executeUpdate(expression);
    }

    /**
     * This method executes a batch of Strings which makes the impression of a
     * script. The batch should include only such statements, which aren't such,
     * which return a ResultSet.
     * 
     * @param script
     *            The batch in an array of Strings, which includes statements
     *            that don't return a ResultSet.
     */
    public synchronized void runScript(String[] script) throws Exception {
	/*
	 * Script sollte schon geparsed sein. D.h. die Teile in den Elementen
	 * der Strings sollten schon fertig definiert sein. Also auf abschl.
	 * Kommata, etc.
	 */
	if (script.length > 0) {
	    try {
		// Clears commands left over from an earlier call so they are not run again.
		this.st.clearBatch();
	    } catch (Exception e) {
		throw new HSQLDB_Local_Model_Exception(
			"problem by clearBatch()", e);
	    }
	    try {
		for (int i = 0; i < script.length; i++) {
		    this.st.addBatch(script[i]);
		}
	    } catch (Exception e) {
		throw new HSQLDB_Local_Model_Exception("problem by addBatch()",
			e);
	    }
	    try {
		this.st.executeBatch();
	    } catch (BatchUpdateException bux) {
		throw new HSQLDB_Local_Model_Exception(
			"problem by executeBatch(): error at row "
				+ (bux.getUpdateCounts().length + 1), bux);
	    } catch (Exception e) {
		throw new HSQLDB_Local_Model_Exception(
			"problem by executeBatch()", e);
	    }
	}
    }

    public void checkpoint() throws Exception {
	this.update("CHECKPOINT"); // flush the contents of the entire cache to disk
    }

    /**
     * Reads rs to its end, so the caller cannot read it again afterwards. JDBC columns start at 1,
     * hence i + 1.
     */
    public static void dump(ResultSet rs) throws Exception {
	ResultSetMetaData meta = rs.getMetaData();
	int colmax = meta.getColumnCount();
	int i;
	Object o = null;
	for (; rs.next();) {
	    for (i = 0; i < colmax; ++i) {
		o = rs.getObject(i + 1);
		System.out.print(String.valueOf(o) + " ");
	    }
	    System.out.println(" ");
	}
    }
}
