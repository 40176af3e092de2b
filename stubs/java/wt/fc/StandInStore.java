// Stand-in for the host server's database of business objects (the host program is not rebuilt here):
// the stand-in loaders record what they create in <wt.home>/db/objects.txt, and the stand-in query API answers from it.
package wt.fc;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One line per object: its kind (such as "user", "group", "container", "type"), then name=value pairs, each
 * part URL-encoded and separated by '|'.
 */
public class StandInStore {

	public static File file() {
		String home = System.getProperty("wt.home");
		if (home == null) {
			home = System.getenv("WT_HOME");
		}
		return new File(home, "db" + File.separator + "objects.txt");
	}

	public static synchronized void add(String kind, Map<String, String> attributes) throws IOException {
		StringBuilder line = new StringBuilder(encode(kind));
		for (Map.Entry<String, String> e : attributes.entrySet()) {
			line.append('|').append(encode(e.getKey())).append('=').append(encode(e.getValue() == null ? "" : e.getValue()));
		}
		line.append('\n');
		File f = file();
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), line.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** The objects of a kind (ignoring case) whose attributes hold all the given values; null values match anything. */
	public static synchronized List<Map<String, String>> find(String kind, Map<String, String> match) throws IOException {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		File f = file();
		if (!f.exists()) {
			return result;
		}
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			String[] parts = line.split("\\|");
			if (parts.length == 0 || !decode(parts[0]).equalsIgnoreCase(kind)) {
				continue;
			}
			Map<String, String> attributes = new LinkedHashMap<String, String>();
			for (int i = 1; i < parts.length; i++) {
				int eq = parts[i].indexOf('=');
				attributes.put(decode(parts[i].substring(0, eq)), decode(parts[i].substring(eq + 1)));
			}
			boolean matches = true;
			if (match != null) {
				for (Map.Entry<String, String> m : match.entrySet()) {
					if (m.getValue() != null && !m.getValue().equals(attributes.get(m.getKey()))) {
						matches = false;
					}
				}
			}
			if (matches) {
				result.add(attributes);
			}
		}
		return result;
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
