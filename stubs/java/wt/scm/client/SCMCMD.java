// Stand-in for the host server's business-administrative-change (BAC) package command (the host program is not
// rebuilt here):
//   windchill wt.scm.client.SCMCMD import -u <user> -p <password> -f <package.zip> -o <logdir> [-d] [-r] [-s]
//                                  [-c <conflictFile>] [-m <mapFile>]
// reads each XML document in the package (one object per element child of its root, as a load file) and
// records the objects in the stand-in's object store; writes SCMCMD_import_<package>.log into <logdir>.
package wt.scm.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Document;

import wt.load.StandInLoad;

public class SCMCMD {

	public static void main(String[] args) throws Exception {
		if (args.length == 0 || !args[0].equals("import")) {
			System.out.println("Error: usage SCMCMD import -u <user> -p <password> -f <package.zip> -o <logdir>");
			System.exit(2);
		}
		String pkg = StandInLoad.option(args, "-f");
		if (pkg == null || !new File(pkg).isFile()) {
			System.out.println("Error: package " + pkg + " does not exist.");
			System.exit(1);
		}
		File logDir = new File(StandInLoad.option(args, "-o") == null ? "." : StandInLoad.option(args, "-o"));
		logDir.mkdirs();
		File log = new File(logDir, "SCMCMD_import_" + new File(pkg).getName() + ".log");
		Map<String, String> context = new LinkedHashMap<String, String>();
		context.put("loadedBy", StandInLoad.option(args, "-u"));
		int failed = 0;
		int documents = 0;
		try (ZipFile zip = new ZipFile(pkg); PrintStream out = new PrintStream(new FileOutputStream(log), true, "UTF-8")) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				if (entry.isDirectory() || !entry.getName().endsWith(".xml")) {
					continue;
				}
				Document doc;
				try {
					doc = StandInLoad.parse(zip.getInputStream(entry));
				} catch (Exception ex) {
					out.println("Error: " + entry.getName() + " is not a valid XML document: " + ex.getMessage());
					failed++;
					continue;
				}
				documents++;
				failed += StandInLoad.load(doc, pkg + "!" + entry.getName(), context, out);
			}
			if (documents == 0 && failed == 0) {
				out.println("Error: package " + pkg + " holds no XML document.");
				failed++;
			}
		}
		for (String line : java.nio.file.Files.readAllLines(log.toPath())) {
			System.out.println(line);
		}
		if (failed > 0) {
			System.out.println("Error: import of " + pkg + " finished with " + failed + " problem(s), see " + log);
			System.exit(1);
		}
		System.out.println("Import of " + pkg + " completed, log in " + log);
	}
}
