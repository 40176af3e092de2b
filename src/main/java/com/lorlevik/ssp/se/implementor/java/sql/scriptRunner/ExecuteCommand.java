package com.lorlevik.ssp.se.implementor.java.sql.scriptRunner;

/**
 * Command object that executes its SQL within a begin...end block.
 */	
public class ExecuteCommand extends SQLCommand {
  
  private final static String BLOCK_BEGIN = "BEGIN ";
  private final static String BLOCK_END = "; END;";
  
  /**
   * Creates a new instance of <code>ExecuteCommand</code> with a_sql. The 
   * <code>getSQL</code> method wraps the sql within a begin...end;
   * 
   * @param a_sql
   *            SQL command to execute
   * @param a_echo
   *            whether or not to print this command
   * @param a_autoClose
   *            automatically close this command after executing
   */
	public ExecuteCommand(String a_sql, boolean a_echo, boolean a_autoClose) {
    super( a_sql, a_echo, a_autoClose);

	}

	/**
	 * This method override is called by the parent class when executing the 
	 * sql command.  This method executes the statement as part of a begin ... end
	 * block.
	 * 
	 * @return  the SQL command to execute, wrapped in a begin ... end block
	 */
	@Override
	protected String getSQL( ) {

		// Block the code.
		StringBuffer buffer = new StringBuffer( );
		// The text is wrapped as is, e.g. "proc(1)" becomes "BEGIN proc(1); END;". Echo and
		// toString still show the unwrapped text.
		buffer.append( BLOCK_BEGIN).append( text).append( BLOCK_END);
		return buffer.toString( );		
		
	}
	
}
