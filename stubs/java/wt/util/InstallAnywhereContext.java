// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.util;

/**
 * Tells whether the code runs inside an installer. Here it never does.
 */
public class InstallAnywhereContext {

	public static boolean isTrue() {
		return false;
	}
}
