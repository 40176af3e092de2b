// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.util.version;

import wt.util.WTException;

/**
 * Information about the installed assemblies. Here no assembly is installed.
 */
public class WindchillVersion {

	public static boolean isAssemblyInstalled(String assemblyId) throws WTException {
		return false;
	}

	/**
	 * @return the release id of the installed assembly, or null if it is not installed
	 */
	public static ReleaseId getInstalledAssemblyReleaseIdFor(String assemblyId) throws WTException {
		return null;
	}

	public static void reportOnInstall() throws WTException {
	}
}
