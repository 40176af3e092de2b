package com.lorlevik.ssp.se.implementor.java.sql.scriptRunner;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;

import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.List;

/**
 * This implementation of {@link CommandErrorHandler} writes errors to a
 * StringBuffer and ultimately logs the errors.
 * <p>
 * <em>Note:  The default behavior for handling SQLWarnings is to
 * report and continue.  The behavior for managing other exceptions is
 * configurable.</em>
 * </p>
 * 
 * @see BIFLogger
 */
public class DefaultCommandErrorHandler implements CommandErrorHandler {

	/**
	 * This counts the number of reported warnings.
	 */
	private int WARNINGCOUNT = 0;

	/**
	 * This counts the number of reported errors.
	 * 
	 * @see #getErrorCount
	 */
	private int EXCEPTIONCOUNT = 0;

	/**
	 * Stops execution when an exception is reported.
	 */
	private boolean STOPONEXCEPTION;

	/**
	 * Used to log warnings to. The value of this may be printed out by public
	 * call, <code>printlog</code>.
	 * 
	 * @see #printlog
	 */
	private StringBuffer LOGBUFFER;

	/**
	 * List of error codes whose database errors are ignored.
	 */
	private List<String> DATABASEIGNORECODELIST;

	/**
	 * Initializes a new instance of {@link DefaultCommandErrorHandler}
	 * 
	 * @param a_stopOnException
	 *            Whether to fail on exceptions other than {@link SQLWarning}.
	 * @param databaseIgnoreCodeList
	 *            List of string contains vendor specific error codes which
	 *            needs to be ignored by TD
	 */
	public DefaultCommandErrorHandler(boolean a_stopOnException,
			List<String> databaseIgnoreCodeList) {

		// Store whether or not to stop on exceptions
		STOPONEXCEPTION = a_stopOnException;

		// Create a new buffer
		LOGBUFFER = new StringBuffer();

		// Store the databaseIgnoreCodeList
		DATABASEIGNORECODELIST = databaseIgnoreCodeList;
	}

	/**
	 * This method handles errors generated while executing DB command. It
	 * writes error to a string buffer. If <code>STOPONEXCEPTION</code> is
	 * <code>true</code>, this method throws an {@link SQLException}.
	 * 
	 * @param a_exception
	 *            caught DB exception (<code>SQLException</code>)
	 * @param a_context
	 *            Context of the exception (<code>String</code>)
	 * @param a_command
	 *            the text of command that caused the exception (
	 *            <code>String</code>)
	 * @throws Exception
	 *             on <code>SQLException</code> caught and
	 *             <code>STOPONEXCEPTION</code> is <code>true</code>
	 * @see com.lorlevik.ssp.se.implementor.java.sql.scriptRunner.CommandErrorHandler#handle(SQLException,
	 *      String, String)
	 */
	@Override
	public void handle(SQLException a_exception, String a_context,
			String a_command) throws Exception {
		// Every exception in the chain is logged and counted, but only the head is rethrown. The
		// ignore list changes only counting and the log label; with STOPONEXCEPTION set, an
		// ignored database error is still thrown.
		output(a_exception, "SQL ERROR", a_context, a_command);
		if (STOPONEXCEPTION)
			throw a_exception;
	}

	/**
	 * This method handles <code>Exception</code> other than
	 * <code>SQLWarning</code> and <code>SQLException</code> which cause the
	 * DB command execution to terminate prematurely. This method writes error
	 * to a string buffer. If <code>STOPONEXCEPTION</code> is
	 * <code>true</code>, this method throws an {@link Exception}.
	 * 
	 * @param a_exception
	 *            caught exception (<code>Exception</code>)
	 * @param a_context
	 *            Context of the exception (<code>String</code>)
	 * @param a_command
	 *            the text of command that caused the exception
	 *            (<code>String</code>)
	 * @throws Exception
	 *             on <code>Exception</code> caught and
	 *             <code>STOPONEXCEPTION</code> is <code>true</code>
	 * @see com.lorlevik.ssp.se.implementor.java.sql.scriptRunner.CommandErrorHandler#handle(Exception,
	 *      String, String)
	 */
	@Override
	public void handle(Exception a_exception, String a_context, String a_command)
			throws Exception {
		// Non-SQL exceptions are never checked against the ignore list, so they always count as
		// errors.
		output(a_exception, "Internal ERROR", a_context, a_command, false);
		if (STOPONEXCEPTION)
			throw a_exception;
	}

	/**
	 * This method handles <code>SQLWarning</code> and write warning to a
	 * string buffer and continue to execution.
	 * 
	 * @param a_warning
	 *            any <code>SQLWarning</code> after executing DB command
	 * @param a_context
	 *            Context of this <code>SQLWarning</code> (<code>String</code>)
	 * @param a_command
	 *            the text of command caused this <code>SQLWarning</code>
	 *            (<code>String</code>)
	 * @see com.lorlevik.ssp.se.implementor.java.sql.scriptRunner.CommandErrorHandler#handle(SQLWarning,
	 *      String, String)
	 */
	@Override
	public void handle(SQLWarning a_warning, String a_context, String a_command) {
		// Warnings never throw, whatever STOPONEXCEPTION is. A null warning, the usual case when a
		// statement produced none, logs nothing.
		output(a_warning, "SQL Warning", a_context, a_command, false);
	}

	/**
	 * Logs the warning and error counts followed by the collected messages.
	 */
	public void printlog() {
		// Counts come first, then every message in the order it was reported. The buffer is never
		// cleared, so each call prints the whole accumulated log again.
		String information = "-------------------------------"
				+ "-\nWarnings:  " + WARNINGCOUNT + "\n  Errors:  "
				+ EXCEPTIONCOUNT + "\n---------------------------"
				+ "-----\n" + LOGBUFFER.toString() + "\n";
		BIFLogger.info(information, false);
	}

	/**
	 * Returns the number of errors reported. This value does not include
	 * warnings or ignored database errors.
	 * 
	 * @return the number of errors reported
	 * @see #handle(Exception, String, String)
	 * @see #handle(SQLException, String, String)
	 */
	public int getErrorCount() {
		return EXCEPTIONCOUNT;
	}

	/**
	 * Writes a chain of SQLExceptions in order to the LOGBUFFER StringBuffer.
	 * 
	 * @param a_exception
	 *            any <code>SQLException</code> after executing DB command
	 * @param a_tag
	 *            the tag for this exception list (<code>String</code>)
	 * @param a_context
	 *            context of these exceptions (<code>String</code>)
	 * @param a_command
	 *            the text of command caused those exceptions
	 *            (<code>String</code>)
	 * @see #handle(SQLException, String, String)
	 */
	private void output(SQLException a_exception, String a_tag,
			String a_context, String a_command) {
		// This walks getNextException so each chained database error gets its own log entry and
		// its own ignore check. A null exception logs nothing.
		while (a_exception != null) {
			output(a_exception, a_tag, a_context, a_command,isDatabaseIgnore(a_exception));
			a_exception = a_exception.getNextException();
		}
	}

	/**
     * This method will return whether Exception should be ignored or not based on errorCode string.
     * 
     * @param a_exception
     * @return boolean
     */
	private boolean isDatabaseIgnore(SQLException a_exception) {
		boolean databaseIgnore = false;
		// A null or empty list ignores nothing.
		if (DATABASEIGNORECODELIST != null && 0 != DATABASEIGNORECODELIST.size()) {
			for(String errorCode : DATABASEIGNORECODELIST) {
				// Matching is a substring test on the localized message, after trimming each code.
				// For example, the entry " 1234 " becomes "1234" and matches any message
				// containing "1234", including one containing "12345".
				if(a_exception.getLocalizedMessage() != null && a_exception.getLocalizedMessage().contains(errorCode.trim())){
					databaseIgnore=true;
				}
			}
		}
		return databaseIgnore;
	}


	/**
	 * This method writes warning and exceptions to a StringBuffer.
	 * <p>
	 * <em>Note:  This method writes errors to LOGBUFFER, writes
	 * warnings to LOGBUFFER, but otherwise does nothing.  Any follow on
	 * action must be scripted in handle( SQLException, String, String ).</em>
	 * </p>
	 * 
	 * @param a_exception
	 *            any <code>Exception</code> after executing DB command
	 * @param a_tag
	 *            the tag for this exception (not used)
	 * @param a_context
	 *            context of this exception (<code>String</code>)
	 * @param a_command
	 *            the text of command caused this exception (<code>String</code>)
	 * @param databaseIgnore
	 *            to check whether errorcode type need to be ignored (<code>boolean</code>)
	 * @see #EXCEPTIONCOUNT
	 * @see #WARNINGCOUNT
	 * @see #LOGBUFFER
	 */
	private void output(Exception a_exception, String a_tag, String a_context,
			String a_command, boolean databaseIgnore) {
		// The handler contract allows null, which is treated as nothing to report.
		if (a_exception != null) {
			// Warnings are counted separately and never affect getErrorCount.
			if (a_exception instanceof SQLWarning) {
				WARNINGCOUNT++;
			} else {
				// Ignored database errors are still written to the log but left out of the error
				// count.
				if(!databaseIgnore)
					EXCEPTIONCOUNT++;
			}
			// The header, and with it the "Ignored Database Error" label, is written only when a
			// context is given. SQLCommand reports warnings with a null context, so they appear as
			// bare " Message=" lines.
			if (a_context != null) {
				if(databaseIgnore) {
					LOGBUFFER.append("Ignored Database Error ");
				}
				LOGBUFFER.append("In '");
				LOGBUFFER.append(a_context);
				LOGBUFFER.append("' :\n");
			}
			LOGBUFFER.append(" Message=");
			LOGBUFFER.append(a_exception.getLocalizedMessage());
			LOGBUFFER.append(" Command=");
			LOGBUFFER.append(a_command);
			LOGBUFFER.append("\n");
		}
	}
}
