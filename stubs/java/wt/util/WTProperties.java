// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The host's properties, read from codebase/wt.properties below the directory named by the
 * system property wt.home or else the environment variable WT_HOME.
 */
public class WTProperties extends Properties {

	public static WTProperties getLocalProperties() throws IOException {
		String home = System.getProperty("wt.home");
		if (home == null) {
			home = System.getenv("WT_HOME");
		}
		if (home == null) {
			throw new FileNotFoundException("Neither wt.home nor WT_HOME is set");
		}
		File file = new File(new File(home, "codebase"), "wt.properties");
		WTProperties props = new WTProperties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		return props;
	}
}
