// Stand-in for the host server's CSV to load-file converter (the host program is not rebuilt here):
//   windchill wt.load.util.CSV2XML -input <file.csv> -root <dir> -output <dir> [-encoding <enc>] [-mapfile <file>]
//                                  [-delimiter <char>] [-preservespace <true|false>]
// writes <output>/<name>.xml (output relative to root; empty means root) as an NmLoader document.
package wt.load.util;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import wt.load.StandInLoad;

/**
 * Each row is one object: its first cell is the element name (csvUser, csvGroup, ...), the other cells its
 * fields. The field names of an element come from a row "#element,field1,field2,..." earlier in the file or from
 * a line "element=field1,field2,..." of the map file.
 */
public class CSV2XML {

	public static void main(String[] args) throws Exception {
		String input = StandInLoad.option(args, "-input");
		String root = StandInLoad.option(args, "-root");
		String output = StandInLoad.option(args, "-output");
		String encoding = StandInLoad.option(args, "-encoding");
		String mapFile = StandInLoad.option(args, "-mapfile");
		String delimiter = StandInLoad.option(args, "-delimiter");
		boolean preserveSpace = "true".equalsIgnoreCase(StandInLoad.option(args, "-preservespace"));
		if (input == null || root == null) {
			System.err.println("ERROR : -input and -root are required");
			System.exit(2);
		}
		File csv = new File(root, input);
		if (!csv.isFile()) {
			System.err.println("ERROR : input file " + csv + " does not exist");
			System.exit(1);
		}
		File outDir = output == null || output.isEmpty() ? new File(root) : new File(output).isAbsolute() ? new File(output) : new File(root, output);
		char sep = delimiter == null || delimiter.isEmpty() ? ',' : delimiter.charAt(0);
		Charset charset = encoding == null ? Charset.forName("UTF-8") : Charset.forName(encoding);

		Map<String, List<String>> names = new HashMap<String, List<String>>();
		if (mapFile != null) {
			for (String line : Files.readAllLines(new File(mapFile).toPath(), Charset.forName("UTF-8"))) {
				int eq = line.indexOf('=');
				if (eq > 0 && !line.trim().startsWith("#")) {
					names.put(line.substring(0, eq).trim(), split(line.substring(eq + 1), ',', false));
				}
			}
		}

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element loader = doc.createElement("NmLoader");
		doc.appendChild(loader);
		int row = 0;
		for (String line : Files.readAllLines(csv.toPath(), charset)) {
			row++;
			if (line.trim().isEmpty()) {
				continue;
			}
			List<String> cells = split(line, sep, preserveSpace);
			String tag = cells.get(0).trim();
			if (tag.startsWith("#")) {
				names.put(tag.substring(1), cells.subList(1, cells.size()));
				continue;
			}
			List<String> fields = names.get(tag);
			if (fields == null) {
				System.err.println("ERROR : " + csv + " row " + row + ": no field names for " + tag);
				System.exit(1);
			}
			if (cells.size() - 1 > fields.size()) {
				System.err.println("ERROR : " + csv + " row " + row + ": " + (cells.size() - 1) + " values for " + fields.size() + " fields of " + tag);
				System.exit(1);
			}
			Element object = doc.createElement(tag);
			for (int i = 1; i < cells.size(); i++) {
				Element field = doc.createElement(fields.get(i - 1).trim());
				field.setTextContent(cells.get(i));
				object.appendChild(field);
			}
			loader.appendChild(object);
		}

		String name = csv.getName().substring(0, csv.getName().length() - ".csv".length()) + ".xml";
		File xml = new File(outDir, name);
		outDir.mkdirs();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(doc), new StreamResult(xml));
		System.out.println("Converted " + csv + " to " + xml);
	}

	/** Cells of a delimited line; a cell in double quotes may hold the delimiter and "" for a quote. */
	private static List<String> split(String line, char sep, boolean preserveSpace) {
		List<String> cells = new ArrayList<String>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				cell.append('"');
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == sep && !quoted) {
				cells.add(preserveSpace ? cell.toString() : cell.toString().trim());
				cell.setLength(0);
			} else {
				cell.append(c);
			}
		}
		cells.add(preserveSpace ? cell.toString() : cell.toString().trim());
		return cells;
	}
}
