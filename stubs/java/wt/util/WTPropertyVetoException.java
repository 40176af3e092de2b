// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.util;

/**
 * Thrown when a property value is refused. Not a {@link WTException}: callers catch both.
 */
public class WTPropertyVetoException extends Exception {

	public WTPropertyVetoException(String message) {
		super(message);
	}
}
