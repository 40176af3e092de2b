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
 * system property wt.home or else the environment variable WT_HOME. A value may refer to another
 * property as $(name), as wt.codebase.location=$(wt.home)/codebase does; getProperty expands it.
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

	@Override
	public String getProperty(String key) {
		return expand(super.getProperty(key), 0);
	}

	/**
	 * Replaces each $(name) by the value of property name, or of the system property name when
	 * there is no such property; an unknown name is left as it is.
	 */
	private String expand(String value, int depth) {
		if (value == null || depth > 20) {
			return value;
		}
		StringBuilder result = new StringBuilder();
		int pos = 0;
		int start;
		while ((start = value.indexOf("$(", pos)) >= 0) {
			int end = value.indexOf(')', start);
			if (end < 0) {
				break;
			}
			String name = value.substring(start + 2, end);
			String replacement = super.getProperty(name);
			if (replacement == null) {
				replacement = System.getProperty(name);
			}
			result.append(value, pos, start);
			result.append(replacement == null ? value.substring(start, end + 1) : expand(replacement, depth + 1));
			pos = end + 1;
		}
		return result.append(value.substring(pos)).toString();
	}
}
