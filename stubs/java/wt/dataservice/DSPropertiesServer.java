// Stand-in for the host server's database settings service (the host program is not rebuilt here): only the members this project calls.
package wt.dataservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DSPropertiesServer {

	private static final String ENCRYPTED = "encrypted.";

	/**
	 * A setting written "encrypted.<key>" is kept in the key store: the value of <key> in
	 * <wt.home>/db/keystore.properties. Any other value is plain and comes back as it is.
	 */
	public static String getKeyStoreValue(String value) throws IOException {
		if (value == null || !value.startsWith(ENCRYPTED)) {
			return value;
		}
		String home = System.getProperty("wt.home");
		if (home == null) {
			home = System.getenv("WT_HOME");
		}
		Properties keyStore = new Properties();
		try (InputStream in = new FileInputStream(new File(home, "db" + File.separator + "keystore.properties"))) {
			keyStore.load(in);
		}
		return keyStore.getProperty(value.substring(ENCRYPTED.length()));
	}
}
