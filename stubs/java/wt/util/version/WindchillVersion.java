// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.util.version;

import java.io.File;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import wt.util.WTException;

/**
 * Information about the installed assemblies. isAssemblyInstalled and
 * getInstalledAssemblyReleaseIdFor answer that no assembly is installed; reportOnInstall lists the
 * installed-assembly files (*.ia) of the installation registry <wt.home>/installer/instreg.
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

	/**
	 * Prints one line per installed assembly: its display name and release identifier.
	 */
	public static void reportOnInstall() throws WTException {
		String home = System.getProperty("wt.home");
		if (home == null) {
			home = System.getenv("WT_HOME");
		}
		if (home == null) {
			throw new WTException("Neither wt.home nor WT_HOME is set");
		}
		File[] files = new File(home, "installer" + File.separator + "instreg").listFiles((dir, name) -> name.endsWith(".ia"));
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		System.out.println("Installed assemblies:");
		for (File file : files) {
			try {
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
				System.out.println("  " + root.getAttribute("displayName") + " (" + root.getAttribute("releaseIdentifier") + ")");
			} catch (Exception e) {
				throw new WTException(e, "Cannot read " + file);
			}
		}
	}
}
