package com.lorlevik.ssp.se.implementor.java.sql.scriptRunner;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides the base implementation for commands that execute a
 * list of commands.
 */
public abstract class AbstractListCommand extends AbstractCommand {
    
    /** Holds index to the command currently executing. */
    private int commandIndex = 0;
    
    /** Flag indicating this command should be canceled. */
    private volatile boolean cancel = false;
    
    /**
     * Initializes a new instance of AbstractListCommand class.
     * 
     * @param a_text    SQL command(s) to execute
     * @param a_echo    whether or not to output this command 
     */
    public AbstractListCommand( String a_text, boolean a_echo) {
        super( a_text, a_echo);
    }
    
    /**
     * Returns the list of commands to execute.
     * 
     * @return  list of commands to execute
     * @throws  Exception if an error occurs retrieving the command list
     */
    protected abstract List< Command > getCommandList() throws Exception;
    
    /**
     * Returns label (a.k.a name) of the commands collection.
     *  
     * @return  label of the commands collection
     * @throws  Exception if an error occurs
     */
    protected abstract String getContextName() throws Exception;
        
    /**
     * Executes the commands.
     * <p>
     * For each command, this method calls <code>execute</code> and processes
     * the return value.  If the command executes successfully, this method
     * appends the command's result to the result list.  Otherwise,
     * it forwards any exception to the error handler.
     * </p>
     * <p>
     * If the error handler throws an exception, this method stops processing
     * queued commands and rethrows the exception.
     * </p>
     * <p>
     * If the command's execution is canceled, this method stops processing
     * queued commands and returns results for any commands that may have
     * executed successfully.
     * </p>
     * 
     * @param a_connection  database connection to use in executing SQL commands
     * @param a_executionHandler Handlers for progress and errors encountered.
     * @return  result of this command (<code>null</code> - no command executed)
     * @throws  Exception if processing a command results in an uncaught
     *          exception
     */
    @Override
    protected List< SQLResult > doExecute( Connection a_connection, 
        CommandExecutionHandler a_executionHandler) throws Exception {
        
        // This remains null unless some child returned a non-null list, so a list of only comments
        // or refused commands yields null, not an empty list.
        List< SQLResult > results = null;
        
        // For each command, call execute and append the result to the list
        List< SQLResult > commandResults;
        // The list is fetched once per run, and cancel() fetches it again. getCommandList should
        // return the same list both times, or cancel() may target a different command.
        List< Command > commandList = getCommandList( );
        // A null list is treated as empty: the loop does not run and null is returned.
        int count = commandList == null ? 0 : commandList.size( );
        try {
            // cancel is volatile, so a request from another thread stops the loop before the next
            // command starts. The running command itself is stopped through its own cancel().
            while( !cancel && commandIndex < count) {
                Command command = commandList.get( commandIndex ); 
                try {
                    commandResults = command.execute( a_connection, a_executionHandler);
                    if( commandResults != null) {
                        if( results == null)
                            results = new ArrayList< SQLResult >( );
                        results.addAll( commandResults);
                    }
                } catch( SQLException sqle) {
                    // A child's error goes to the error handler. Unless the handler rethrows, the
                    // loop moves on to the next command. SQLException is caught separately so that
                    // the SQLException overload is chosen.
                    a_executionHandler.getErrorHandler().handle( sqle, getContextName( ), command.toString( ));
                } catch( Exception e) {
                    a_executionHandler.getErrorHandler().handle( e, getContextName( ), command.toString( ));
                }
                // The index advances under the same lock that cancel() holds, so cancel() targets
                // the command that is running or about to run.
                synchronized( this ) {
                    commandIndex++;
                }
            }
        } finally {
            // Both values are reset in finally so the same list can run again, even after a
            // rethrown error or a cancel ended the loop early.
            commandIndex = 0;
            cancel = false;
        }
        
        return( results);
    }
    
    /**
     * This method is not used, since this class overrides
     * doExecute( Connection, CommandExecutionHandler) instead.
     * 
     * @param a_connection  not used
     * @param a_errorHandler not used
     * @return null
     * @throws Exception not used
     */
    @Override
    protected List< SQLResult > doExecute( Connection a_connection, CommandErrorHandler a_errorHandler) throws Exception {
    	return null;
    }
    
    /**
     * Cancels this list's currently executing {@link Command}. 
     * 
     * @throws Exception if an error occurs canceling the executing command
     */
    @Override
    public void cancel( ) throws Exception {
        cancel = true;
        List< Command > commandList = getCommandList( );
        int count = commandList == null ? 0 : commandList.size( );
        synchronized( this ) {
            // The bounds check covers a cancel that arrives after the last command or when the
            // list is empty.
            if( commandIndex < count)
                commandList.get( commandIndex).cancel( );
        }
    }
    
    /**
     * The base implementation is a no-op.
     * 
     * @throws  Exception if an error occurs closing the list of {@link Command}
     */ 
    @Override
    public void close( ) throws Exception {
    }
}
