package com.lorlevik.ssp.se.implementor.java.sql.scriptRunner;

/**
 * This interface defines a mechanism for determining whether a command should
 * proceed or not.
 * 
 * @see CommandExecutionHandler#getProgressHandler()
 */
public interface CommandProgressHandler {

  /**
   * Called whenever a command is about to be executed.
   * <p>For example, a timeout, or the cancellation of processing can be acted upon
   * and reported by this method.</p>
   * 
   * @param a_command next command
   * @return boolean - true on continue, false otherwise (<code>boolean</code>)
   * @throws Exception If an error occurs during report.
   */
  boolean notifyExecuting( Command a_command) throws Exception;
}
