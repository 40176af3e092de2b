// Stand-in for the host server's LDIF import into its directory (the host program is not rebuilt here):
//   windchill com.lorvitec.util.LDAPImport -dir <WT_HOME> -ldiffile <file.ldif>
// records each entry of the file in the stand-in's object store (wt.fc.StandInStore): persons as "user",
// groupOfNames/groupOfUniqueNames as "group", anything else as "ldapentry". Problems go to stderr.
package com.lorvitec.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wt.load.StandInLoad;

public class LDAPImport {

	public static void main(String[] args) throws Exception {
		String dir = StandInLoad.option(args, "-dir");
		String ldif = StandInLoad.option(args, "-ldiffile");
		if (dir != null) {
			System.setProperty("wt.home", dir);
		}
		if (ldif == null || !new File(ldif).isFile()) {
			System.err.println("ERROR: LDIF file " + ldif + " does not exist.");
			System.exit(1);
		}

		// The whole file is checked before anything is recorded.
		List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
		Map<String, String> entry = null;
		String last = null;
		int number = 0;
		for (String line : Files.readAllLines(new File(ldif).toPath(), StandardCharsets.UTF_8)) {
			number++;
			if (line.startsWith("#")) {
				continue;
			}
			if (line.trim().isEmpty()) {
				entry = null;
				continue;
			}
			if (line.startsWith(" ") && entry != null && last != null) {
				entry.put(last, entry.get(last) + line.substring(1));
				continue;
			}
			int colon = line.indexOf(':');
			if (colon < 1) {
				System.err.println("ERROR: " + ldif + " line " + number + ": not an LDIF attribute line: " + line);
				System.exit(1);
			}
			String name = line.substring(0, colon).trim();
			String value = line.substring(colon + 1).replaceFirst("^:?\\s*", "");
			if (entry == null) {
				if (name.equalsIgnoreCase("version")) {
					continue;
				}
				if (!name.equalsIgnoreCase("dn")) {
					System.err.println("ERROR: " + ldif + " line " + number + ": an entry must start with dn:");
					System.exit(1);
				}
				entry = new LinkedHashMap<String, String>();
				entries.add(entry);
			}
			// a repeated attribute keeps all values, comma-separated
			entry.put(name, entry.containsKey(name) ? entry.get(name) + "," + value : value);
			last = name;
		}

		for (Map<String, String> e : entries) {
			String classes = String.valueOf(e.get("objectClass")).toLowerCase();
			String kind = "ldapentry";
			if (classes.contains("person")) {
				kind = "user";
				e.put("name", e.containsKey("uid") ? e.get("uid") : e.get("cn"));
			} else if (classes.contains("groupofnames") || classes.contains("groupofuniquenames")) {
				kind = "group";
				e.put("name", e.get("cn"));
			}
			StandInLoad.record(kind, e, ldif, null);
			System.out.println("Imported " + kind + " " + e.get("dn"));
		}
		System.out.println("LDIF import of " + ldif + " completed: " + entries.size() + " entries.");
	}
}
