// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package com.lorlevik.core.command.common;

/**
 * Thrown when a command of the type service fails.
 */
public class CommandException extends Exception {

	public CommandException(String message) {
		super(message);
	}
}
