package com.lorlevik.ssp.se.implementor.java.sql.scriptRunner;

/**
 * This is a default implementation of CommandExecutionHandler.
 */
public class DefaultCommandExecutionHandler implements CommandExecutionHandler {

	/**
	 * Callers must pass non-null handlers, because AbstractCommand and AbstractListCommand
	 * dereference them without a check.
	 */
	private CommandErrorHandler errorHandler;
	private CommandProgressHandler progressHandler;

	/**
	 * Create a new {@link DefaultCommandExecutionHandler} with specified
	 * {@link CommandErrorHandler} and {@link CommandProgressHandler}
	 * 
	 * @param a_errorHandler
	 *            instance of {@link CommandErrorHandler}
	 * @param a_progressHandler
	 *            instance of {@link CommandProgressHandler}
	 * @see DefaultCommandErrorHandler
	 */
	public DefaultCommandExecutionHandler(CommandErrorHandler a_errorHandler, 
		CommandProgressHandler a_progressHandler) {
		// The same instances serve every command, so error counts and timeout state accumulate
		// across everything run with this handler.
		errorHandler = a_errorHandler;
		progressHandler = a_progressHandler;
	}

	/**
	 * Gets the current {@link CommandErrorHandler} object;
	 * called by {@link AbstractCommand#doExecute(Connection, CommandExecutionHandler)}.
	 * 
	 * @return instance of {@link CommandErrorHandler} or
	 *         <code>errorHandler</code>
	 * @see DefaultCommandErrorHandler
	 */
	@Override
	public CommandErrorHandler getErrorHandler() throws Exception {
		return errorHandler;
	}

	/**
	 * Gets the current {@link CommandProgressHandler} object;
	 * called by {@link AbstractCommand#execute(Connection, CommandExecutionHandler)}.
	 * 
	 * @return instance of {@link CommandProgressHandler} or
	 *         <code>progressHandler</code>
	 * @see DefaultCommandProgressHandler
	 */
	@Override
	public CommandProgressHandler getProgressHandler( ) throws Exception {
		return progressHandler;
	}
}
