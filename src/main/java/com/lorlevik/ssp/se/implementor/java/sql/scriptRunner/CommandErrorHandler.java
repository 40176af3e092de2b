package com.lorlevik.ssp.se.implementor.java.sql.scriptRunner;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * This interface standardizes the services available for error handlers.
 * 
 * @see CommandExecutionHandler#getErrorHandler()
 */
public interface CommandErrorHandler {
  
  /**
   * This Handler responds to errors generated executing SQL Commands.
   * <p>
   * <em>Note:  Developers of error handlers should carefully
   * consider the responsible action when presented with a <code>null</code>
   * a_exception parameter.</em></p>
   * 
   * @param a_exception    Exception object (<code>null</code> - no error)
   * @param a_context  Context or name of the command collection being executed
   * @param a_command  The text of the command that caused the error. Used for messaging purposes.
   * @throws Exception at the discretion of the error handler's implementation.
   * @see com.lorlevik.ssp.se.implementor.java.sql.scriptRunner.DefaultCommandErrorHandler#handle(SQLException, String, String)
   */
	void handle( SQLException a_exception, String a_context, String a_command) throws Exception;
	
  /**
   * This Handler responds to other Exceptions generated executing Commands.
   * <p>
   * <em>Note:  Developers of error handlers should carefully
   * consider the responsible action when presented with a <code>null</code>
   * a_exception parameter.</em></p>
   * 
   * @param a_exception    Exception object (<code>null</code> - no error)
   * @param a_context  Context or name of the command collection being executed
   * @param a_command  The text of the command that caused the error. Used for messaging purposes.
   * @throws Exception at the discretion of the error handler's implementation.
   * @see com.lorlevik.ssp.se.implementor.java.sql.scriptRunner.DefaultCommandErrorHandler#handle(Exception, String, String)
   */
  void handle( Exception a_exception, String a_context, String a_command) throws Exception;  
  
  /**
   * This Handler responds to warnings generated executing SQL Commands.
   * <p>
   * <em>Note:  Developers of error handlers should carefully
   * consider the responsible action when presented with a <code>null</code>
   * a_warning parameter.</em></p>
   * 
   * @param a_warning    SQLWarning object (<code>null</code> - no warning)
   * @param a_context  Context or name of the command collection being executed
   * @param a_command  The text of the command that caused the warning. Used for messaging purposes.
   * @throws Exception at the discretion of the error handler's implementation.
   * @see com.lorlevik.ssp.se.implementor.java.sql.scriptRunner.DefaultCommandErrorHandler#handle(SQLWarning, String, String)
   */	
  void handle( SQLWarning a_warning, String a_context, String a_command) throws Exception;  
 }
