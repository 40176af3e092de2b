// Stand-in for the host server's xconfmanager command (the host program is not rebuilt here), started by
// <wt.home>/bin/xconfmanager: only the options the BIF code passes, working on the stand-in's site.xconf,
// declarations.xconf and the target properties files.
package wt.util.xconf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Options (several may be given; they run in this order):
 * <pre>
 *   -i a.xconf,b.xconf     declares the files (paths relative to wt.home) in declarations.xconf
 *   -s name=value [-t f]   sets a Property in site.xconf (target f, relative to wt.home)
 *   --add name=value       adds an AddToProperty (the value joins a comma-separated list)
 *   --reset name           adds a ResetProperty (the property takes its declared value again)
 *   --undefine name        adds an UndefineProperty (the property is removed from its target)
 *   -p [-F]                propagates: every file that declarations.xconf reaches, site.xconf last,
 *                          is applied in document order to the target properties files
 * </pre>
 * Without -t the target is the one of the property's last declaration, else the targetFile of
 * site.xconf's root, else codebase/wt.properties. Problems are printed as lines starting with "ERROR "
 * and end the command with exit code 1.
 */
public class XconfManager {

	static final String MANAGED = "# Written by xconfmanager from the declared xconf files. YOU SHOULD NEVER EDIT THIS FILE DIRECTLY!";
	static final String DEFAULT_TARGET = "codebase/wt.properties";

	private final File home;
	private final File site;
	private final File declarations;

	XconfManager(File home) {
		this.home = home;
		this.site = new File(home, "site.xconf");
		this.declarations = new File(home, "declarations.xconf");
	}

	public static void main(String[] args) {
		File home = new File(System.getProperty("wt.home", "."));
		try {
			new XconfManager(home).run(args);
		} catch (XconfException e) {
			System.out.println("ERROR : " + e.getMessage());
			System.exit(1);
		} catch (Exception e) {
			System.out.println("ERROR : " + e);
			System.exit(1);
		}
	}

	void run(String[] args) throws Exception {
		String install = null, set = null, target = null, add = null, reset = null, undefine = null;
		boolean propagate = false;
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if (a.equals("-p") || a.equals("-F")) {
				propagate |= a.equals("-p");
				continue;
			}
			if (i + 1 >= args.length) {
				throw new XconfException("option " + a + " needs a value");
			}
			String v = unquote(args[++i]);
			switch (a) {
			case "-i": install = v; break;
			case "-s": set = v; break;
			case "-t": target = v; break;
			case "--add": add = v; break;
			case "--reset": reset = v; break;
			case "--undefine": undefine = v; break;
			default: throw new XconfException("unknown option " + a);
			}
		}
		if (install != null) {
			install(install);
		}
		if (set != null) {
			String[] nv = nameValue(set);
			siteEntry("Property", nv[0], nv[1], target);
		}
		if (add != null) {
			String[] nv = nameValue(add);
			siteEntry("AddToProperty", nv[0], nv[1], target);
		}
		if (reset != null) {
			siteEntry("ResetProperty", reset, null, target);
		}
		if (undefine != null) {
			siteEntry("UndefineProperty", undefine, null, target);
		}
		if (propagate) {
			propagate();
		}
	}

	/** The code quotes a pair that holds '|' itself; no shell takes the quotes away. */
	static String unquote(String v) {
		return v.length() > 1 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
	}

	static String[] nameValue(String pair) throws XconfException {
		int eq = pair.indexOf('=');
		if (eq < 1) {
			throw new XconfException("expected name=value, got " + pair);
		}
		return new String[] { pair.substring(0, eq).trim(), pair.substring(eq + 1) };
	}

	private void install(String list) throws Exception {
		Document decl = parse(declarations);
		List<String> missing = new ArrayList<String>();
		for (String f : list.split(",")) {
			String href = f.trim().replace('\\', '/');
			File file = new File(home, href);
			if (!file.isFile()) {
				missing.add(href);
				continue;
			}
			parse(file);
			if (find(decl.getDocumentElement(), "ConfigurationRef", "xlink:href", href) == null) {
				Element ref = decl.createElement("ConfigurationRef");
				ref.setAttribute("xlink:href", href);
				decl.getDocumentElement().appendChild(ref);
				System.out.println("Declared " + href + " in declarations.xconf");
			}
		}
		if (!missing.isEmpty()) {
			throw new XconfException("the xconf file(s) " + String.join(", ", missing) + " do not exist in " + home);
		}
		write(decl, declarations);
	}

	/**
	 * Site-level entries replace an earlier one of the same kind, name and target; a reset drops the site's own changes first.
	 * The entry names its targetFile when -t gave it, or when it differs from the one site.xconf's root gives.
	 */
	private void siteEntry(String kind, String name, String value, String given) throws Exception {
		String target = target(name, given);
		if (!new File(home, target).isFile() && !new File(target).isFile()) {
			throw new XconfException("the target file " + target + " does not exist");
		}
		Document doc = parse(site);
		Element root = doc.getDocumentElement();
		for (Element e : children(root)) {
			boolean same = name.equals(e.getAttribute("name")) && target.equals(targetOf(e, root));
			boolean sameKind = e.getTagName().equals(kind) && (kind.equals("Property") || value == null || value.equals(e.getAttribute("value")));
			boolean undone = kind.equals("ResetProperty") && !e.getTagName().equals("ConfigurationRef");
			if (same && (sameKind || undone)) {
				root.removeChild(e);
			}
		}
		Element entry = doc.createElement(kind);
		entry.setAttribute("name", name);
		if (given != null || !target.equals(targetOf(entry, root))) {
			entry.setAttribute("targetFile", target);
		}
		if (value != null) {
			entry.setAttribute("value", value);
		}
		root.appendChild(entry);
		write(doc, site);
		System.out.println(kind + " " + name + (value != null ? "=" + value : "") + " written to site.xconf for " + target);
	}

	private String target(String name, String given) throws Exception {
		if (given != null) {
			return given.replace('\\', '/');
		}
		String found = null;
		for (Element e : entries(null)) {
			if (e.getTagName().equals("Property") && name.equals(e.getAttribute("name"))) {
				found = e.getAttribute("targetFile");
			}
		}
		if (found == null) {
			String rootTarget = parse(site).getDocumentElement().getAttribute("targetFile");
			found = rootTarget.isEmpty() ? DEFAULT_TARGET : rootTarget;
		}
		return found;
	}

	/**
	 * The entries in propagation order, each with its targetFile filled in: those of the files that
	 * declarations.xconf names, then those of site.xconf, a referenced file's entries at the place of
	 * its ConfigurationRef. The entries that come before site.xconf's go into declared as well.
	 */
	List<Element> entries(List<Element> declared) throws Exception {
		List<Element> result = new ArrayList<Element>();
		List<File> seen = new ArrayList<File>();
		seen.add(site.getCanonicalFile());
		collect(declarations, result, seen);
		if (declared != null) {
			declared.addAll(result);
		}
		seen.remove(site.getCanonicalFile());
		collect(site, result, seen);
		return result;
	}

	private void collect(File file, List<Element> result, List<File> seen) throws Exception {
		if (!file.isFile()) {
			throw new XconfException("the referenced xconf file " + file + " does not exist");
		}
		seen.add(file.getCanonicalFile());
		Element root = parse(file).getDocumentElement();
		for (Element e : children(root)) {
			if (!e.getTagName().equals("ConfigurationRef")) {
				e.setAttribute("targetFile", targetOf(e, root));
				result.add(e);
				continue;
			}
			File ref = new File(file.getParentFile(), e.getAttribute("xlink:href"));
			if (!seen.contains(ref.getCanonicalFile())) {
				collect(ref, result, seen);
			}
		}
	}

	private void propagate() throws Exception {
		List<Element> declared = new ArrayList<Element>();
		Map<String, List<Element>> byTarget = new LinkedHashMap<String, List<Element>>();
		for (Element e : entries(declared)) {
			byTarget.computeIfAbsent(e.getAttribute("targetFile"), k -> new ArrayList<Element>()).add(e);
		}
		for (Map.Entry<String, List<Element>> t : byTarget.entrySet()) {
			File file = new File(home, t.getKey()).isFile() || !new File(t.getKey()).isAbsolute() ? new File(home, t.getKey()) : new File(t.getKey());
			PropertiesFile props = new PropertiesFile(file);
			for (Element e : t.getValue()) {
				String name = e.getAttribute("name");
				String value = e.getAttribute("value");
				switch (e.getTagName()) {
				case "Property":
					props.set(name, value);
					break;
				case "AddToProperty":
					props.addValue(name, value);
					break;
				case "UndefineProperty":
					props.remove(name);
					break;
				case "ResetProperty":
					String original = null;
					for (Element d : declared) {
						if (d.getTagName().equals("Property") && d.getAttribute("name").equals(name) && d.getAttribute("targetFile").equals(t.getKey())) {
							original = d.getAttribute("value");
						}
					}
					if (original != null) {
						props.set(name, original);
					}
					break;
				default:
					break;
				}
			}
			props.store();
			System.out.println("Propagated " + t.getValue().size() + " entries to " + t.getKey());
		}
	}

	private static String targetOf(Element e, Element root) {
		if (!e.getAttribute("targetFile").isEmpty()) {
			return e.getAttribute("targetFile").replace('\\', '/');
		}
		return root.getAttribute("targetFile").isEmpty() ? DEFAULT_TARGET : root.getAttribute("targetFile");
	}

	private static Element find(Element root, String tag, String attr, String value) {
		for (Element e : children(root)) {
			if (e.getTagName().equals(tag) && value.equals(e.getAttribute(attr))) {
				return e;
			}
		}
		return null;
	}

	private static List<Element> children(Element root) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				result.add((Element) n);
			}
		}
		return result;
	}

	static Document parse(File file) throws Exception {
		if (!file.isFile()) {
			throw new XconfException(file + " does not exist");
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		try {
			return factory.newDocumentBuilder().parse(file);
		} catch (org.xml.sax.SAXException e) {
			throw new XconfException(file + " is not well-formed: " + e.getMessage());
		}
	}

	/** Writes the document with each child of the root on a line of its own and the closing root tag alone on the last line. */
	static void write(Document doc, File file) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.COMMENT_NODE) {
				sb.append("<!--").append(n.getNodeValue()).append("-->\n");
			} else if (n.getNodeType() == Node.DOCUMENT_TYPE_NODE && ((DocumentType) n).getSystemId() != null) {
				sb.append("<!DOCTYPE ").append(((DocumentType) n).getName()).append(" SYSTEM \"").append(((DocumentType) n).getSystemId()).append("\">\n");
			}
		}
		Element root = doc.getDocumentElement();
		sb.append('<').append(root.getTagName()).append(attributes(root)).append(">\n");
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			element(n, "  ", sb);
		}
		sb.append("</").append(root.getTagName()).append(">\n");
		Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void element(Node n, String indent, StringBuilder sb) {
		if (n.getNodeType() == Node.COMMENT_NODE) {
			sb.append(indent).append("<!--").append(n.getNodeValue()).append("-->\n");
		} else if (n.getNodeType() == Node.ELEMENT_NODE) {
			Element e = (Element) n;
			sb.append(indent).append('<').append(e.getTagName()).append(attributes(e));
			List<Element> kids = children(e);
			String text = e.getTextContent().trim();
			if (kids.isEmpty() && text.isEmpty()) {
				sb.append("/>\n");
			} else if (kids.isEmpty()) {
				sb.append('>').append(escape(text)).append("</").append(e.getTagName()).append(">\n");
			} else {
				sb.append(">\n");
				for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
					element(c, indent + "  ", sb);
				}
				sb.append(indent).append("</").append(e.getTagName()).append(">\n");
			}
		}
	}

	private static String attributes(Element e) {
		StringBuilder sb = new StringBuilder();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			sb.append(' ').append(attrs.item(i).getNodeName()).append("=\"").append(escape(attrs.item(i).getNodeValue())).append('"');
		}
		return sb.toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/** A properties file edited line by line, so comments and the order of the other lines stay. */
	static class PropertiesFile {
		private final File file;
		private final List<String> lines;

		PropertiesFile(File file) throws IOException {
			this.file = file;
			this.lines = file.isFile() ? new ArrayList<String>(Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) : new ArrayList<String>();
			if (!lines.contains(MANAGED)) {
				lines.add(0, MANAGED);
			}
		}

		private int index(String name) {
			for (int i = 0; i < lines.size(); i++) {
				String l = lines.get(i);
				int eq = l.indexOf('=');
				if (!l.trim().startsWith("#") && eq > 0 && l.substring(0, eq).trim().equals(name)) {
					return i;
				}
			}
			return -1;
		}

		String get(String name) {
			int i = index(name);
			return i < 0 ? null : lines.get(i).substring(lines.get(i).indexOf('=') + 1).trim();
		}

		void set(String name, String value) {
			int i = index(name);
			if (i < 0) {
				lines.add(name + "=" + value);
			} else {
				lines.set(i, name + "=" + value);
			}
		}

		void addValue(String name, String value) {
			String current = get(name);
			if (current == null || current.isEmpty()) {
				set(name, value);
			} else if (!java.util.Arrays.asList(current.split(",")).contains(value)) {
				set(name, current + "," + value);
			}
		}

		void remove(String name) {
			for (int i = index(name); i >= 0; i = index(name)) {
				lines.remove(i);
			}
		}

		void store() throws IOException {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	static class XconfException extends Exception {
		XconfException(String message) {
			super(message);
		}
	}
}
