// Stand-in for the host's Flex data loader (the host program is not rebuilt here):
//   windchill com.lcs.wc.load.LCSLoadFile [-d <delimiter>] [-m <mapFile>] -u <user> -p <password> <file>
// A .txt file holds a header line of field names, the first being the object type column, then one object per
// line (delimiter: tab unless -d); a .xml file is read as a load file. The objects are recorded in the stand-in's
// object store, each under its type in lower case. The map file renames header fields, one "from=to" a line.
package com.lcs.wc.load;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import wt.load.StandInLoad;

public class LCSLoadFile {

	public static void main(String[] args) throws Exception {
		String file = args.length == 0 ? null : args[args.length - 1];
		if (file == null || !new File(file).isFile()) {
			System.out.println("Error: load file " + file + " does not exist.");
			System.exit(1);
		}
		Map<String, String> context = new LinkedHashMap<String, String>();
		context.put("loadedBy", StandInLoad.option(args, "-u"));
		if (file.endsWith(".xml")) {
			int failed;
			try (InputStream in = new FileInputStream(file)) {
				failed = StandInLoad.load(StandInLoad.parse(in), file, context, System.out);
			} catch (Exception e) {
				System.out.println("Error: " + file + " could not be read: " + e.getMessage());
				failed = 1;
			}
			System.exit(failed > 0 ? 1 : 0);
		}

		String delimiter = StandInLoad.option(args, "-d");
		String separator = Pattern.quote(delimiter == null ? "\t" : delimiter);
		Map<String, String> renames = new LinkedHashMap<String, String>();
		String mapFile = StandInLoad.option(args, "-m");
		if (mapFile != null) {
			File map = new File(mapFile);
			if (!map.isFile()) {
				map = new File(System.getProperty("wt.home"), "loadFiles" + File.separator + "lcsLoadFiles" + File.separator + mapFile);
			}
			for (String line : Files.readAllLines(map.toPath(), StandardCharsets.UTF_8)) {
				String[] pair = line.split("=", 2);
				if (pair.length == 2) {
					renames.put(pair[0].trim(), pair[1].trim());
				}
			}
		}

		List<String> lines = Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8);
		lines.removeIf(l -> l.trim().isEmpty());
		if (lines.isEmpty()) {
			System.out.println("Error: " + file + " has no header line.");
			System.exit(1);
		}
		String[] header = lines.get(0).split(separator, -1);
		for (int i = 0; i < header.length; i++) {
			header[i] = renames.containsKey(header[i].trim()) ? renames.get(header[i].trim()) : header[i].trim();
		}
		for (int n = 1; n < lines.size(); n++) {
			if (lines.get(n).split(separator, -1).length != header.length) {
				System.out.println("Error: " + file + " line " + (n + 1) + " has not " + header.length + " values.");
				System.exit(1);
			}
		}
		for (int n = 1; n < lines.size(); n++) {
			String[] values = lines.get(n).split(separator, -1);
			Map<String, String> fields = new LinkedHashMap<String, String>();
			for (int i = 1; i < header.length; i++) {
				fields.put(header[i], values[i].trim());
			}
			String kind = values[0].trim().toLowerCase();
			StandInLoad.record(kind, fields, file, context);
			System.out.println("Created " + kind + " " + fields.get("name"));
		}
		System.out.println("Flex load of " + file + " completed: " + (lines.size() - 1) + " objects.");
	}
}
