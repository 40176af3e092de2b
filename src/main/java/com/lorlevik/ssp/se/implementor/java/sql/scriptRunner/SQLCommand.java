package com.lorlevik.ssp.se.implementor.java.sql.scriptRunner;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * The class is a wrapper that represents an SQL command.
 */
public class SQLCommand extends AbstractCommand {

	/** Flag indicating whether to cancel execution. */
	private boolean cancel;

	/** Statement object for this SQL command */
	private Statement statement;
	
	/** Set to autoclose the underlying statement when executed. */
	private boolean autoClose;

    public static final String USER_NAME            = "$USER_NAME";
    /**
     * replaceAll takes a regular expression, where "$" is an anchor, so the token is escaped to
     * match literally.
     */
    private static final String USER_NAME_EXPRESSION = "\\" + USER_NAME;
    
    /**
     * Creates a new instance of SQLCommand.
     * 
     * @param a_sql
     *            SQL command to execute
     * @param a_echo
     *            whether or not to print this command
     * @param a_autoClose
     *            automatically close this command after executing
     */
	public SQLCommand(String a_sql, boolean a_echo, boolean a_autoClose) {
		super(a_sql, a_echo);
		cancel = false;
		statement = null;
		autoClose = a_autoClose;
	}

	/**
	 * Executes an SQL command.
	 * 
	 * @param a_connection
	 *            database connection to use in executing the SQL command
	 * @param a_errorHandler
	 *            observer that handles SQL warnings loaded by execution
	 * @return list of results, see {@link SQLResult} for details.  <code>null</code> on no result received from SQL
	 * @throws Exception
	 *             if executing or committing the SQL command fails
	 * @see Statement
	 */
	@Override
	public List< SQLResult > doExecute(Connection a_connection,
			CommandErrorHandler a_errorHandler) throws Exception {

		// If verbose is set friendly print parameters
		if( SQLCommandConfiguration.getInstance( ).getFlag(
				SQLCommandConfiguration.VERBOSE, 
				SQLCommandConfiguration.SQL_COMMAND_PROGRESS_FLAG))
			BIFLogger.write( ".");
		
		// Output the sql command, if necessary
		echo( );
		
		// Create the return value.
		List< SQLResult > results = null;
		
		// Log the time
        long startTime = System.currentTimeMillis( );
		
        // Generate the SQL statement to execute
        String sql = getSQL( );
        sql = replaceUserName(sql, a_connection);
        
		// Get the execution statement for this connection
        boolean hasResults = false;
		boolean canceled = false;
        // Statement creation shares the lock with cancel() and close(), so cancel() sees either no
        // statement or the one about to run.
        synchronized (this) {
			canceled = cancel;
	        if (!cancel)
				statement = a_connection.createStatement();
        }
		if (canceled)
			return results;
		hasResults = statement.execute(sql);

		// Warnings are reported with no context before results are read. getUpdateCount returns -1
		// when there is no count, so a statement with a count of 0 still yields a result.
		a_errorHandler.handle(statement.getWarnings(), null, sql);
		
		// Pull the update count
		int updateCount = statement.getUpdateCount( );
		
		// Pull the result set
		ResultSet resultSet = statement.getResultSet( );
		
		// If anything was returned create results.
		if( resultSet != null || updateCount >= 0) {
		 
			// Create a result collection
			if( results == null)
				results = new ArrayList< SQLResult >( );
			
			// Add the new result
			results.add( new SQLResult( resultSet, updateCount, this));
		}
		// Commit the results
		a_connection.commit( );

		// Log the time if necessary
		if( SQLCommandConfiguration.getInstance( ).getFlag(
				SQLCommandConfiguration.VERBOSE, 
				SQLCommandConfiguration.SQL_COMMAND_TIMING_FLAG)) {
            // Integer division gives whole seconds, e.g. 1999 ms prints 1.
            BIFLogger.info( "\nExecution Complete(" +
                (System.currentTimeMillis( ) - startTime) / 1000 + " seconds)", false);
		}
		
		// If set, close the statement 
		if( autoClose) {
			// In JDBC, closing a statement also closes its ResultSet. With autoClose, the returned
			// SQLResult holds a closed result set, so use autoClose false when rows are needed.
			close( );
		}

		// Return the results		
		return results;
	}

	/**
	 * Cancels this statement's execution.
	 * <p>
	 * <em>Note: Use <code>synchronized</code> to prevent a
	 * <code>NullPointerException</code>.</em>
	 * </p>
	 * 
	 * @throws Exception
	 *             if this command cannot be canceled
	 */
	@Override
	public synchronized void cancel() throws Exception {
		// The flag is always set, so a cancel before the statement exists stops it from being
		// created. A running statement is also cancelled.
		cancel = true;
		if (statement != null) {
			statement.cancel();
		}
	}

	/**
	 * Releases this statement's DB, JDBC, and <code>Statement</code> resources
	 * immediately, instead of waiting for this to happen automatically when
	 * the garbage collector decides to do so.
	 * <p>
	 * <em>Note: Use <code>synchronized</code> to prevent a
	 * <code>NullPointerException</code>.</em>
	 * </p>
	 * 
	 * @throws Exception
	 *             if this command cannot be closed
	 */
	@Override
	public synchronized void close( ) throws Exception {
		if( statement != null) 
		    statement.close( );
		// The field is cleared after closing so a later cancel() or close() does nothing.
		statement = null;
	}

	/**
	 * Override this method to execute SQL receiving special decoration.
	 * 
	 * @return the SQL command to execute
	 */
	protected String getSQL( ) {
		// Subclasses decorate the returned string, not text, so echo still shows the undecorated
		// form.
		return text;
	}

	/**
	 * Determines whether the <code>$USER_NAME</code> token exists in the SQL
	 * text, and if so, replaces it.
	 * <p>
	 * The replacement text is the connection's user name in square brackets.
	 * </p>
	 * 
	 * @param a_sql
	 *            the SQL command
	 * @param a_connection
	 *            a database connection
	 * @return the SQL command to execute, with the user name applied
	 * @throws SQLException
	 *             if a database access error occurs
	 */
	private String replaceUserName(String a_sql, 
			                       Connection a_connection) throws SQLException {

	    // A plain indexOf check avoids a metadata call when the token is absent.
	    if (a_sql.indexOf(USER_NAME) >= 0 ) {

	        // Grab the user name from the JDBC connection.
		    String userName = a_connection.getMetaData( ).getUserName( );
			// For example, for user "sa", "$USER_NAME.t" becomes "[sa].t".
			userName = "[" + userName + "]";
            // The user name is used as a replaceAll replacement, where "$" and "\" have special
            // meaning.
            a_sql = a_sql.replaceAll(USER_NAME_EXPRESSION, Matcher.quoteReplacement(userName));
        }
		return a_sql;
	}
}
