// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.inf.container;

import wt.util.WTException;

/**
 * Thrown when the classic container does not exist.
 */
public class ClassicContainerNotFoundException extends WTException {

	public ClassicContainerNotFoundException(String message) {
		super(message);
	}
}
