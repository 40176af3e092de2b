package com.lorlevik.ssp.se.implementor.java.utilities;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DOM helpers used to find out whether an XML fragment (the insert of an xmltask, a dependency or
 * install entry of component.xml) is already present in another document.
 *
 * Nodes are compared by content: same name, same attributes in any order and the same child
 * elements and text in the same order. Comments and whitespace-only text between elements do not
 * count, and text is compared trimmed, so a fragment still matches after it was re-indented.
 */
public class DOMUtils {

	/**
	 * Root element put around a fragment so that text with several top-level elements can be
	 * parsed, as Tools.fileToDocument does for fragment files.
	 */
	private static final String FRAGMENTROOT = "BIFFRAGDUMMY";

	/**
	 * Checks whether target, or any node below it, equals fragment.
	 * @param fragment - the node to look for
	 * @param target - the node or document to search; null (e.g. an unparsable file) gives false
	 * @return true if an equal node was found
	 */
	public static boolean traverseNodes(Node fragment, Node target) {
		if (fragment == null || target == null) {
			return false;
		}
		if (compareNodes(fragment, target)) {
			return true;
		}
		NodeList children = target.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (traverseNodes(fragment, children.item(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares two nodes and everything below them, see the class description.
	 * @param first - the first node
	 * @param second - the second node
	 * @return true if both are null or both have the same content
	 */
	public static boolean compareNodes(Node first, Node second) {
		if (first == null || second == null) {
			return first == second;
		}
		if (first instanceof Document) {
			first = ((Document) first).getDocumentElement();
		}
		if (second instanceof Document) {
			second = ((Document) second).getDocumentElement();
		}
		if (isText(first) || isText(second)) {
			return isText(first) && isText(second) && first.getNodeValue().trim().equals(second.getNodeValue().trim());
		}
		if (first.getNodeType() != second.getNodeType()) {
			return false;
		}
		if (first.getNodeType() == Node.COMMENT_NODE) {
			return first.getNodeValue().trim().equals(second.getNodeValue().trim());
		}
		if (first.getNodeType() != Node.ELEMENT_NODE) {
			return first.isEqualNode(second);
		}
		if (!compareBaseElements((Element) first, (Element) second)) {
			return false;
		}
		ArrayList<Node> firstChildren = significantChildren(first);
		ArrayList<Node> secondChildren = significantChildren(second);
		if (firstChildren.size() != secondChildren.size()) {
			return false;
		}
		for (int i = 0; i < firstChildren.size(); i++) {
			if (!compareNodes(firstChildren.get(i), secondChildren.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares two elements without their content: the same tag name and the same attributes with
	 * the same values, in any order. Two xmltask elements that match work on the same target.
	 * @param first - the first element
	 * @param second - the second element
	 * @return true if name and attributes are equal
	 */
	public static boolean compareBaseElements(Element first, Element second) {
		if (first == null || second == null) {
			return false;
		}
		if (!first.getNodeName().equals(second.getNodeName())) {
			return false;
		}
		NamedNodeMap firstAttrs = first.getAttributes();
		NamedNodeMap secondAttrs = second.getAttributes();
		if (firstAttrs.getLength() != secondAttrs.getLength()) {
			return false;
		}
		for (int i = 0; i < firstAttrs.getLength(); i++) {
			Node attr = firstAttrs.item(i);
			Node other = secondAttrs.getNamedItem(attr.getNodeName());
			if (other == null || !attr.getNodeValue().equals(other.getNodeValue())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Parses the CDATA sections of the insert children of an xmltask element.
	 * @param xmlTaskNode - the xmltask element
	 * @return the top-level nodes of all parsed sections; a section that is not well-formed is
	 * logged and left out
	 */
	public static ArrayList<Node> extractCDATANodes(Node xmlTaskNode) {
		ArrayList<Node> result = new ArrayList<Node>();
		NodeList children = xmlTaskNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (!child.getNodeName().equalsIgnoreCase("insert")) {
				continue;
			}
			NodeList sections = child.getChildNodes();
			for (int j = 0; j < sections.getLength(); j++) {
				if (sections.item(j).getNodeType() == Node.CDATA_SECTION_NODE) {
					NodeList nodes = cdataToNodeList(sections.item(j).getNodeValue(), null);
					for (int k = 0; k < nodes.getLength(); k++) {
						result.add(nodes.item(k));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Parses the text of a CDATA section as XML. The text may hold several top-level elements and
	 * may start with an XML declaration.
	 * @param cdata - the text to parse
	 * @param tempDir - the directory relative references in the text are resolved against, may be
	 * null
	 * @return the top-level nodes of the text; an empty list if it is not well-formed
	 */
	public static NodeList cdataToNodeList(String cdata, File tempDir) {
		String text = cdata == null ? "" : cdata.trim().replaceFirst("^<\\?xml[^>]*\\?>", "");
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Parse errors are thrown, not printed to stderr, where a running Ant target would take
			// them as a failure.
			builder.setErrorHandler(new DefaultHandler());
			InputSource source = new InputSource(new StringReader("<" + FRAGMENTROOT + ">" + text + "</" + FRAGMENTROOT + ">"));
			if (tempDir != null) {
				source.setSystemId(tempDir.toURI().toString());
			}
			return builder.parse(source).getDocumentElement().getChildNodes();
		} catch (Exception e) {
			BIFLogger.info("The following XML fragment is not well-formed and is ignored: " + e.getLocalizedMessage());
			BIFLogger.verbose(text);
			BIFLogger.error(e);
			return EMPTY;
		}
	}

	/**
	 * Returned for a fragment that cannot be parsed.
	 */
	private static final NodeList EMPTY = new NodeList() {
		public Node item(int index) {
			return null;
		}

		public int getLength() {
			return 0;
		}
	};

	private static boolean isText(Node node) {
		return node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE;
	}

	/**
	 * The children that take part in a comparison: elements, other nodes and text that is not
	 * only whitespace. Comments and processing instructions are left out.
	 */
	private static ArrayList<Node> significantChildren(Node node) {
		ArrayList<Node> result = new ArrayList<Node>();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.COMMENT_NODE || child.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
				continue;
			}
			if (isText(child) && child.getNodeValue().trim().length() == 0) {
				continue;
			}
			result.add(child);
		}
		return result;
	}
}
