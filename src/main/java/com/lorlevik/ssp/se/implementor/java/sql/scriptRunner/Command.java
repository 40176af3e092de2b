package com.lorlevik.ssp.se.implementor.java.sql.scriptRunner;

import java.sql.Connection;
import java.util.List;

/**
 * This provides an interface that standardizes the SQLCommand classes
 * encapsulating SQL commands.
 */
public interface Command {

	  /**
	   * Executes an SQL command.
	   * 
	   * @param a_connection
	   *            database connection to use in executing the SQL command
	   * @param a_executionHandler
	   *            handlers for progress and errors
	   * @return list of <code>SQLResult</code> objects, or null if the
	   *         execution's progress was interrupted via
	   *         {@link CommandProgressHandler#notifyExecuting}
	   * @throws Exception
	   *             if an uncaught exception occurs
	   */
	  List< SQLResult > execute( Connection a_connection,
	      CommandExecutionHandler a_executionHandler) throws Exception;
	  
	  /**
	   * Cancels an executing SQL command.
	   * 
	   * @throws Exception if the executing command cannot be canceled
	   */
	  public void cancel( ) throws Exception;
	  
	  /**
	   * Closes an SQL command and releases its resources.
	   * 
	   * @throws Exception if the command cannot be closed
	   */
	  public void close( ) throws Exception;
	  
}
