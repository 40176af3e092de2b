// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.util;

/**
 * Checked exception of the host API. The message is either given directly or looked up as
 * entry {@code key} of resource bundle {@code resource} and formatted with the parameters.
 */
public class WTException extends Exception {

	public WTException(String message) {
		super(message);
	}

	public WTException(Throwable cause) {
		super(cause);
	}

	public WTException(Throwable cause, String message) {
		super(message, cause);
	}

	public WTException(String resource, String key, Object[] params) {
		super(new WTMessage(resource, key, params).getLocalizedMessage());
	}

	public WTException(Throwable cause, String resource, String key, Object[] params) {
		super(new WTMessage(resource, key, params).getLocalizedMessage(), cause);
	}
}
