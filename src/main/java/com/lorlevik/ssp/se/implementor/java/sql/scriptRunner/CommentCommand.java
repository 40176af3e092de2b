package com.lorlevik.ssp.se.implementor.java.sql.scriptRunner;

import java.sql.Connection;
import java.util.List;

/**
 * This class is a wrapper that represents an SQL comment, found in an
 * SQL command file or part of a complex SQL script.
 */
public class CommentCommand extends AbstractCommand {
	
	/**
	 * Creates a new instance of this class.
	 * 
	 * @param a_comment
	 *            String representation of this command
	 * @param a_echo
	 *            Whether or not to print the command as it executes.
	 */
	public CommentCommand( String a_comment, boolean a_echo) {
		super( a_comment, a_echo);
	}

	/**
	 * Writes the comment text, if necessary.
	 * 
	 * @return null
	 */
	@Override
	protected List< SQLResult > doExecute( Connection a_connection,
	      CommandErrorHandler a_errorHandler) throws Exception {
	    // Write comment text, if necessary
	    echo( );
	    // This returns null so a comment adds nothing to a list's results. Its only effect is the
	    // optional echo.
	    return( null);
	}
}
