// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package com.lorvitec.util;

/**
 * Thrown when a task cannot be processed.
 */
public class IEException extends Exception {

	public IEException(String message) {
		super(message);
	}
}
