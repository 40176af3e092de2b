// Stand-in for the host server's load-file loader (the host program is not rebuilt here):
//   windchill wt.load.LoadFromFile -d <file> -u <user> -p <password> -CONT_PATH <container>
// records each object of the load file in the stand-in's object store (wt.fc.StandInStore).
package wt.load;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;

public class LoadFromFile {

	public static void main(String[] args) throws Exception {
		String file = StandInLoad.option(args, "-d");
		if (file == null) {
			System.out.println("ERROR : no load file given (-d <file>)");
			System.exit(2);
		}
		Document doc;
		try (InputStream in = new FileInputStream(new File(file))) {
			doc = StandInLoad.parse(in);
		} catch (Exception e) {
			System.out.println("ERROR : " + file + " could not be loaded: " + e.getMessage());
			System.exit(1);
			return;
		}
		Map<String, String> context = new LinkedHashMap<String, String>();
		context.put("containerPath", StandInLoad.option(args, "-CONT_PATH"));
		context.put("loadedBy", StandInLoad.option(args, "-u"));
		int failed = StandInLoad.load(doc, file, context, System.out);
		if (failed > 0) {
			System.out.println(failed + " object(s) of " + file + " failed.");
			System.exit(1);
		}
		System.out.println("Load of " + file + " completed.");
	}
}
