package com.lorlevik.ssp.se.implementor.java.sql.scriptRunner;

/**
 * This interface standardizes access to the handlers supporting progress
 * monitoring and error reporting during execution.
 * 
 * @see Command#execute
 */
public interface CommandExecutionHandler {

	/**
	 * This method returns the {@link CommandErrorHandler} used to handle errors
	 * encountered while executing a Command.
	 * 
	 * @return error handler (<em>do not return</em> <code>null</code>)
	 * @throws Exception
	 *             if an error occurs retrieving the error handler.
	 * @see com.lorlevik.ssp.se.implementor.java.sql.scriptRunner.AbstractCommand#doExecute(Connection,
	 *      CommandExecutionHandler)
	 */
	CommandErrorHandler getErrorHandler() throws Exception;

	/**
	 * Access to progress monitoring logic.
	 * <p>
	 * {@link AbstractCommand#execute} asks the returned handler whether the
	 * command may proceed before executing it.
	 * </p>
	 * 
	 * @return A progress monitor (<em>do not return</em>
	 *         <code>null</code>)
	 * @throws Exception
	 *             if an error occurs retrieving the progress handler.
	 * @see CommandProgressHandler#notifyExecuting(Command)
	 */
	CommandProgressHandler getProgressHandler() throws Exception;
}
