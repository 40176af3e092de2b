// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package com.lorlevik.core.meta.common;

/**
 * Thrown when a type or attribute name is not well formed.
 */
public class IllegalFormatException extends Exception {

	public IllegalFormatException(String message) {
		super(message);
	}
}
