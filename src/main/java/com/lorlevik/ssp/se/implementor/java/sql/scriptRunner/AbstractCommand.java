package com.lorlevik.ssp.se.implementor.java.sql.scriptRunner;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;

import java.sql.Connection;
import java.util.List;

/**
 * This class provides a base implementation of {@link Command} and exposes an
 * <i>abstract</i> <code>doExecute()</code> method for derived classes to
 * implement.
 */
public abstract class AbstractCommand implements Command {

	/**
	 * Command text to output when <code>echo</code> is <code>true</code>.
	 * 
	 * @see #echo()
	 * @see #echo
	 */
	protected String text;

	/**
	 * Flag indicating whether or not to output command text.
	 * 
	 * @see #echo()
	 */
	protected boolean echo;

	/**
	 * Initializes a new instance of this class.
	 * <p>
	 * <em>Note:  Classes derived from this should expose a constructor
	 * that matches this signature.  </em>
	 * </p>
	 * 
	 * @param a_text
	 *            Arbitrary text
	 * @param a_echo
	 *            <code>boolean</code> flag indicating whether or not to write
	 *            text to the Translation Driver's output facility.
	 */
	public AbstractCommand(String a_text, boolean a_echo) {
		// Subclasses read text directly for echo, toString and SQL generation, so it is kept
		// exactly as given.
		text = a_text;
		echo = a_echo;
	}

	/**
	 * @see Command#execute
	 */
	@Override
	public List<SQLResult> execute(Connection a_connection,
			CommandExecutionHandler a_executionHandler) throws Exception {

		// This stays null when the progress handler refuses the command, so callers get null
		// rather than an empty list for a command that did not run.
		List<SQLResult> results = null;
		// The progress check comes before any work, so a refused command does not echo, execute or
		// touch the connection.
		if (a_executionHandler.getProgressHandler().notifyExecuting(this))
			results = doExecute(a_connection, a_executionHandler);
		return results;
	}

	/**
	 * This method provides information that may be useful to {@link Command}
	 * implementations in order to report and manage errors.
	 * <p>
	 * <code>doExecute(Connection, CommandExecutionHandler)</code> uses
	 * {@link CommandExecutionHandler#getErrorHandler()} to access the
	 * <code>CommandErrorHandler</code> and call
	 * <code>doExecute(Connection, CommandErrorHandler)</code>.
	 * </p>
	 * 
	 * @param a_connection
	 *            Database connection to use in executing this command.
	 * @param a_executionHandler
	 *            Handlers for progress and errors encountered while executing
	 *            this command.
	 * @return Result of this command's execution.
	 * @throws Exception
	 *             Indicates the command was not executed and was not handled by
	 *             <code>a_executionHandler</code>.
	 * @see #AbstractCommand(String, boolean)
	 * @see #text
	 * @see #echo
	 * @see CommandExecutionHandler#getErrorHandler()
	 */
	protected List<SQLResult> doExecute(Connection a_connection,
			CommandExecutionHandler a_executionHandler) throws Exception {
		// This bridges to the error-handler overload. Subclasses that need the progress handler as
		// well override this method instead, as AbstractListCommand does.
		return doExecute(a_connection, a_executionHandler.getErrorHandler());
	}

	/**
	 * This abstract method must be implemented by all derived classes.
	 * 
	 * @param a_connection
	 *            Database connection to use in executing this command.
	 * @param a_errorHandler
	 *            Handler for errors encountered while executing this command.
	 * @return Result of this command's execution.
	 * @throws Exception
	 *             Indicates the command was not executed and was not handled by
	 *             <code>a_errorHandler</code>.
	 * @see #AbstractCommand(String, boolean)
	 * @see #text
	 * @see #echo
	 * @see #doExecute(Connection, CommandExecutionHandler)
	 */
	protected abstract List<SQLResult> doExecute(Connection a_connection,
			CommandErrorHandler a_errorHandler) throws Exception;

	/**
	 * The base implementation is a no-op.
	 * <p>
	 * <em>Note: Derived classes must override this method if they
	 * require cancelation processing upon cancel requests.</em>
	 * </p>
	 * 
	 * @throws Exception
	 *             Indicates that an error occurred.
	 */
	@Override
	public void cancel() throws Exception {
	}

	/**
	 * The base implementation is a no-op.
	 * <p>
	 * <em>Note: Derived classes must override this method if they
	 * require close processing upon close requests.</em>
	 * </p>
	 * 
	 * @throws Exception
	 *             Indicates that an error occurred.
	 */
	@Override
	public void close() throws Exception {
	}

	/**
	 * Writes command text to the Translation Driver's output facility.
	 * <p>
	 * The text is written if the <code>wt.tools.sql.verbose</code> flag is
	 * set or if {@link #echo} is <code>true</code>.
	 * </p>
	 * 
	 * @see BIFLogger#info(String, boolean)
	 */
	protected void echo() throws Exception {
		// Either the configuration flag or the per-command echo setting is enough to write the
		// text, so echo being false does not suppress output when verbose is on.
		boolean verbose = SQLCommandConfiguration.getInstance().getFlag(
				SQLCommandConfiguration.VERBOSE,
				SQLCommandConfiguration.VERBOSE_ECHO_FLAG);
		if (verbose || echo)
			BIFLogger.info(text, false);
	}

	/**
	 * Returns the text representation of the underlying SQL command.
	 * 
	 * @return String representation of the underlying SQL command.
	 * @see #text
	 */
	@Override
	public String toString() {
		// This can return null if the command was built with null text. AbstractListCommand passes
		// this string to the error handler as the command text.
		return text;
	}
}
