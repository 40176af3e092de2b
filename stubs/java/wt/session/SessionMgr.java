// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.session;

import wt.org.WTPrincipal;
import wt.util.WTException;

/**
 * The session of the logged-in principal.
 */
public class SessionMgr {

	/**
	 * @return the principal of the current session, or null if nobody is logged in
	 */
	public static WTPrincipal getPrincipal() throws WTException {
		return null;
	}
}
