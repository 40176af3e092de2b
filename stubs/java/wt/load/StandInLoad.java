// Stand-in for the host server's object loading (the host program is not rebuilt here): shared by the stand-in
// loaders (wt.load.LoadFromFile, wt.scm.client.SCMCMD, com.lcs.wc.load.LCSLoadFile), which record each object a
// load document creates in wt.fc.StandInStore.
package wt.load;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import wt.fc.StandInStore;

/**
 * A load document holds one object per element child of its root (csvUser, csvGroup, WTTypeDefinition, ...);
 * the object's fields are the texts of that element's leaf elements. A user needs its csvnewUser, a group its
 * csvgroupName; members of a group need the group and the user to exist already, so the order of the loads
 * matters as on the host.
 */
public class StandInLoad {

	/** Object kinds of the element names; other elements are recorded under their own name. */
	private static final Map<String, String> KINDS = new LinkedHashMap<String, String>();
	/** The field an object of a kind cannot be created without. */
	private static final Map<String, String> REQUIRED = new LinkedHashMap<String, String>();
	/** Fields that name an object, in the order they are looked for. */
	private static final String[] NAME_FIELDS = { "csvnewUser", "csvgroupName", "csvcontainerName", "csvnodeName",
			"csvlogicalIdentifier", "csvname", "ruleName", "ibaName", "name" };

	static {
		KINDS.put("csvUser", "user");
		KINDS.put("csvGroup", "group");
		KINDS.put("csvUserGroup", "membership");
		KINDS.put("csvOrgContainer", "container");
		KINDS.put("csvContainer", "container");
		KINDS.put("csvProductContainer", "container");
		KINDS.put("csvAddOrgAdministrator", "orgadmin");
		KINDS.put("csvCreateContainerTemplate", "template");
		KINDS.put("csvBeginTypeDefView", "type");
		KINDS.put("csvBeginTypeDefNode", "type");
		KINDS.put("WTTypeDefinition", "type");
		KINDS.put("csvAttrDefinizer", "attribute");
		KINDS.put("csvBeginAttributeDefView", "attribute");
		KINDS.put("ibaDefinition", "attribute");
		KINDS.put("csvWfProcessTemplateBegin", "workflow");
		KINDS.put("csvLifeCycleTemplateBegin", "lifecycle");
		KINDS.put("TypeBasedRule", "oir");
		REQUIRED.put("user", "csvnewUser");
		REQUIRED.put("group", "csvgroupName");
	}

	public static Document parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(new DefaultHandler());
		return builder.parse(in);
	}

	/**
	 * Records the objects of a document. Prints one line per object; a failed object gets an
	 * "Unsuccessful create" line.
	 * @return the number of objects that failed
	 */
	public static int load(Document doc, String source, Map<String, String> context, PrintStream out) throws Exception {
		int failed = 0;
		NodeList children = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (!(children.item(i) instanceof Element)) {
				continue;
			}
			Element element = (Element) children.item(i);
			Map<String, String> fields = fields(element);
			if (fields.isEmpty()) {
				continue;
			}
			String kind = KINDS.get(element.getNodeName());
			if (kind == null) {
				kind = element.getNodeName().replaceFirst("^csv", "").toLowerCase();
			}
			String problem = missing(kind, fields);
			if (problem != null) {
				out.println("Unsuccessful create of " + element.getNodeName() + " from " + source + ": " + problem);
				failed++;
				continue;
			}
			record(kind, fields, source, context);
			out.println("Created " + kind + " " + fields.get("name"));
		}
		return failed;
	}

	/** Records one object, with its name, where it came from and the context of the load. */
	public static void record(String kind, Map<String, String> fields, String source, Map<String, String> context) throws Exception {
		if (!fields.containsKey("name")) {
			for (String field : NAME_FIELDS) {
				if (fields.get(field) != null) {
					fields.put("name", fields.get(field));
					break;
				}
			}
		}
		fields.put("loadedFrom", source);
		if (context != null) {
			fields.putAll(context);
		}
		StandInStore.add(kind, fields);
	}

	/** What an object needs that the store does not hold yet, or null. */
	private static String missing(String kind, Map<String, String> fields) throws Exception {
		String required = REQUIRED.get(kind);
		if (required != null && (fields.get(required) == null || fields.get(required).isEmpty())) {
			return required + " is missing";
		}
		if (kind.equals("membership")) {
			if (!exists("group", fields.get("csvgroupName"))) {
				return "group " + fields.get("csvgroupName") + " does not exist";
			}
			if (!exists("user", fields.get("csvuserName"))) {
				return "user " + fields.get("csvuserName") + " does not exist";
			}
		}
		return null;
	}

	private static boolean exists(String kind, String name) throws Exception {
		if (name == null) {
			return false;
		}
		Map<String, String> match = new LinkedHashMap<String, String>();
		match.put("name", name);
		List<Map<String, String>> found = StandInStore.find(kind, match);
		return !found.isEmpty();
	}

	/** The texts of the leaf elements below an element, first occurrence of each name. */
	private static Map<String, String> fields(Element element) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		NodeList all = element.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Node node = all.item(i);
			if (((Element) node).getElementsByTagName("*").getLength() == 0 && !fields.containsKey(node.getNodeName())) {
				fields.put(node.getNodeName(), node.getTextContent().trim());
			}
		}
		return fields;
	}

	/** Value of "-name value" in the arguments, or null. */
	public static String option(String[] args, String name) {
		for (int i = 0; i < args.length - 1; i++) {
			if (args[i].equals(name)) {
				return args[i + 1];
			}
		}
		return null;
	}
}
