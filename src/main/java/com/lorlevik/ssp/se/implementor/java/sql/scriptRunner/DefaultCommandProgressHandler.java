package com.lorlevik.ssp.se.implementor.java.sql.scriptRunner;

/**
 * This is a default implementation of CommandProgressHandler.
 *
 */
public class DefaultCommandProgressHandler implements CommandProgressHandler {

	/** Time out interval in milli seconds. */
	private long timeout;
	
    /** Marker to record the begin of execution. */
    private long startTime;
    
    /** Flag to indicate the timed out occurred. */
    private boolean timedOut;
    
    /**
     * Creates instance of this class (without timeout).
     */
    public DefaultCommandProgressHandler( ) {
    	// A timeout that is not positive disables the check, and startTime is then unused.
    	timeout = -1;
    	timedOut = false;
    }
    
    /**
     * Creates instance of this class with timeout.
     * 
     * @param a_timeout time out interval in milli seconds
     */
    public DefaultCommandProgressHandler( long a_timeout) {
    	timeout = a_timeout;
    	timedOut = false;
        // The clock starts at construction, not at the first command. For example, with 60000 ms
        // every command is refused once a minute has passed since this handler was created.
        startTime = System.currentTimeMillis( );
    }
    
    /**
     * Indicates whether or not a time out occurred during execution of queued {@link Command} objects.
     * 
     * @return  <code>true</code> if the <code>Command</code> objects did not
     * complete before the timeout interval;
     * <code>false</code> otherwise
     */
    public boolean isTimedOut() {
    	return timedOut;
    }
    
	/**
	 * Called whenever a command is about to be executed.
	 * This allows implementors to "time out" a command set.  (This will stop
	 * the command set at the "earliest available" command.)
	 * 
	 * @param a_command next command
	 * @return boolean - true on continue, false otherwise (<code>boolean</code>)
	 * @throws Exception If an error occurs during report.
	 */
	@Override
	public boolean notifyExecuting( Command a_command) throws Exception {
		boolean proceed = true;
		if( timeout > 0) {
			proceed = System.currentTimeMillis() - startTime < timeout;
			if( !proceed) {
				// With a steady clock, every later call also returns false, so all remaining
				// commands are skipped.
				timedOut = true;
			}
		}
		return proceed;
	}
}
