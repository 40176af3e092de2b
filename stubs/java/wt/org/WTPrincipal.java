// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.org;

/**
 * A user or group.
 */
public class WTPrincipal {

	public String getName() {
		return null;
	}
}
