// Replacement for the xmltask Ant library, which no registry here serves: only the members this project calls, written from its callers.
package com.oopsconsultancy.xmltask.ant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.XMLCatalog;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The {@code <xmltask>} Ant task as biftasks.XMLTask builds it from component.xml: it loads
 * {@code source} (or {@code sourceBuffer}), applies the nested {@code <insert>}, {@code <replace>}
 * and {@code <remove>} actions in document order at their XPath {@code path}, and writes the result
 * to {@code dest}, into {@code todir} under the source's name, or to {@code destBuffer}.
 * A path that matches nothing is logged and skipped.
 */
public class XmlTask extends Task {

	private static final Pattern XML_DECL = Pattern.compile("^\\s*<\\?xml[^>]*?\\?>");
	private static final Pattern ENCODING = Pattern.compile("^\\s*<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)[\"']");
	private static final String BUFFER_REF = "xmltask.buffer.";

	private File source;
	private File dest;
	private File todir;
	private String sourceBuffer;
	private String destBuffer;
	private boolean preserveType = false;
	private XMLCatalog catalog;
	private final List<Action> actions = new ArrayList<Action>();

	public void setSource(File source) {
		this.source = source;
	}

	public void setDest(File dest) {
		this.dest = dest;
	}

	public void setTodir(File todir) {
		this.todir = todir;
	}

	public void setSourceBuffer(String sourceBuffer) {
		this.sourceBuffer = sourceBuffer;
	}

	public void setDestBuffer(String destBuffer) {
		this.destBuffer = destBuffer;
	}

	/** Keeps the source's DOCTYPE in the output; XMLTask sets it to true by default. */
	public void setPreserveType(boolean preserveType) {
		this.preserveType = preserveType;
	}

	/** XMLTask reads {@code force} itself (validateXMLFile) and passes it on; nothing to do here. */
	public void setForce(boolean force) {
	}

	/** Called by XMLTask.preExecute through reflection; the catalog resolves DTDs of the source. */
	public void addConfiguredXMLCatalog(XMLCatalog catalog) {
		this.catalog = catalog;
	}

	public Insert createInsert() {
		Insert insert = new Insert();
		actions.add(insert);
		return insert;
	}

	public Replace createReplace() {
		Replace replace = new Replace();
		actions.add(replace);
		return replace;
	}

	public Remove createRemove() {
		Remove remove = new Remove();
		actions.add(remove);
		return remove;
	}

	@Override
	public void execute() throws BuildException {
		if (source == null && sourceBuffer == null) {
			throw new BuildException("xmltask needs source or sourceBuffer", getLocation());
		}
		if (dest == null && todir == null && destBuffer == null) {
			throw new BuildException("xmltask needs dest, todir or destBuffer", getLocation());
		}
		if (todir != null && source == null) {
			throw new BuildException("xmltask: todir needs a source file name", getLocation());
		}
		Document doc = load();
		for (Action action : actions) {
			action.apply(doc, this);
		}
		File out = dest != null ? dest : (todir != null ? new File(todir, source.getName()) : null);
		try {
			if (out != null) {
				log("Writing " + out, Project.MSG_VERBOSE);
				File parent = out.getAbsoluteFile().getParentFile();
				if (parent != null) {
					parent.mkdirs();
				}
				try (OutputStream os = new FileOutputStream(out)) {
					write(doc, os);
				}
			}
			if (destBuffer != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				write(doc, bytes);
				getProject().addReference(BUFFER_REF + destBuffer, bytes.toByteArray());
			}
		} catch (IOException e) {
			throw new BuildException("xmltask cannot write " + out + ": " + e.getMessage(), e, getLocation());
		}
	}

	private Document load() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(new CatalogResolver());
			if (sourceBuffer != null) {
				Object bytes = getProject().getReference(BUFFER_REF + sourceBuffer);
				if (!(bytes instanceof byte[])) {
					throw new BuildException("xmltask: buffer " + sourceBuffer + " is empty", getLocation());
				}
				return builder.parse(new ByteArrayInputStream((byte[]) bytes));
			}
			log("Loading " + source, Project.MSG_VERBOSE);
			return builder.parse(source);
		} catch (BuildException e) {
			throw e;
		} catch (Exception e) {
			throw new BuildException("xmltask cannot load " + (source != null ? source : sourceBuffer) + ": " + e.getMessage(), e, getLocation());
		}
	}

	/** Writes with the source's encoding; attributes that only come from a DTD default are left out. */
	private void write(Document doc, OutputStream os) throws IOException {
		DocumentType type = doc.getDoctype();
		if (type != null && !preserveType) {
			doc.removeChild(type);
		}
		String encoding = doc.getXmlEncoding() != null ? doc.getXmlEncoding() : "UTF-8";
		// The declaration is written here so that it ends with a line break with every DOM implementation.
		os.write(("<?xml version=\"" + doc.getXmlVersion() + "\" encoding=\"" + encoding + "\"?>" + System.lineSeparator()).getBytes(encoding));
		DOMImplementationLS ls = (DOMImplementationLS) doc.getImplementation().getFeature("LS", "3.0");
		LSSerializer serializer = ls.createLSSerializer();
		serializer.getDomConfig().setParameter("xml-declaration", false);
		// Each node before and after the root element (DOCTYPE, comments) goes on a line of its own.
		for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling()) {
			String text = serializer.writeToString(n);
			os.write((text.endsWith("\n") ? text : text + System.lineSeparator()).getBytes(encoding));
		}
	}

	/** Evaluates an XPath; a path that matches nothing gives an empty list. */
	List<Node> select(Document doc, String path) {
		if (path == null) {
			throw new BuildException("xmltask: a nested action has no path", getLocation());
		}
		List<Node> nodes = new ArrayList<Node>();
		try {
			NodeList list = (NodeList) XPathFactory.newInstance().newXPath().evaluate(path, doc, XPathConstants.NODESET);
			for (int i = 0; i < list.getLength(); i++) {
				nodes.add(list.item(i));
			}
		} catch (XPathExpressionException e) {
			throw new BuildException("xmltask: bad path " + path + ": " + e.getMessage(), e, getLocation());
		}
		if (nodes.isEmpty()) {
			log("path " + path + " matches nothing", Project.MSG_INFO);
		}
		return nodes;
	}

	/** Parses the file (preferred) or the inline text as an XML fragment that may have several roots. */
	List<Node> fragment(Document doc, File file, String text) {
		String xml = text == null ? "" : text;
		try {
			if (file != null) {
				byte[] bytes = Files.readAllBytes(file.toPath());
				Matcher m = ENCODING.matcher(new String(bytes, StandardCharsets.ISO_8859_1));
				xml = new String(bytes, m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8);
			}
			xml = XML_DECL.matcher(xml.startsWith("\uFEFF") ? xml.substring(1) : xml).replaceFirst("");
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Element root = builder.parse(new InputSource(new StringReader("<xmltask-fragment>" + xml + "</xmltask-fragment>"))).getDocumentElement();
			List<Node> nodes = new ArrayList<Node>();
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				nodes.add(doc.importNode(n, true));
			}
			return nodes;
		} catch (Exception e) {
			throw new BuildException("xmltask cannot read the fragment " + (file != null ? file : "text") + ": " + e.getMessage(), e, getLocation());
		}
	}

	/** The text content of a fragment file, for replacing an attribute or text value. */
	String fragmentText(Document doc, File file) {
		StringBuilder sb = new StringBuilder();
		for (Node n : fragment(doc, file, null)) {
			sb.append(n.getTextContent());
		}
		return sb.toString().trim();
	}

	/** Resolves through the catalog, then local files; a DTD found nowhere is read as empty. */
	private class CatalogResolver implements EntityResolver {
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			if (catalog != null) {
				try {
					InputSource in = catalog.resolveEntity(publicId, systemId);
					if (in != null) {
						return in;
					}
				} catch (Exception e) {
					log("catalog lookup of " + systemId + " failed: " + e.getMessage(), Project.MSG_VERBOSE);
				}
			}
			if (systemId != null && systemId.startsWith("file:")) {
				try {
					if (new File(new java.net.URI(systemId)).isFile()) {
						return null;
					}
				} catch (Exception e) {
					// not a plain file URI: treated as missing
				}
			}
			log("DTD " + systemId + " not found, loading without it", Project.MSG_VERBOSE);
			return new InputSource(new StringReader(""));
		}
	}

	/** One nested action, applied to the loaded document in the order it was declared. */
	public abstract static class Action {
		protected String path;

		public void setPath(String path) {
			this.path = path;
		}

		abstract void apply(Document doc, XmlTask task);
	}

	/** {@code <insert path="..." file="...">} or inline text: appends the fragment as the last children of each match. */
	public static class Insert extends Action {
		private File file;
		private final StringBuilder text = new StringBuilder();

		public void setFile(File file) {
			this.file = file;
		}

		public void addText(String text) {
			this.text.append(text);
		}

		@Override
		void apply(Document doc, XmlTask task) {
			for (Node target : task.select(doc, path)) {
				for (Node n : task.fragment(doc, file, text.toString())) {
					target.appendChild(n);
				}
			}
		}
	}

	/** {@code <replace path="..." withFile="...">} or inline text: an element becomes the fragment, an attribute or text gets the text as value. */
	public static class Replace extends Action {
		private File withFile;
		private final StringBuilder text = new StringBuilder();

		public void setWithFile(File withFile) {
			this.withFile = withFile;
		}

		public void addText(String text) {
			this.text.append(text);
		}

		@Override
		void apply(Document doc, XmlTask task) {
			for (Node target : task.select(doc, path)) {
				if (target.getNodeType() == Node.ATTRIBUTE_NODE || target.getNodeType() == Node.TEXT_NODE
						|| target.getNodeType() == Node.CDATA_SECTION_NODE) {
					target.setNodeValue(withFile == null ? text.toString().trim() : task.fragmentText(doc, withFile));
					continue;
				}
				Node parent = target.getParentNode();
				Node next = target.getNextSibling();
				parent.removeChild(target);
				for (Node n : task.fragment(doc, withFile, text.toString())) {
					if (parent.getNodeType() != Node.DOCUMENT_NODE || n.getNodeType() != Node.TEXT_NODE) {
						parent.insertBefore(n, next);
					}
				}
			}
		}
	}

	/** {@code <remove path="...">}: removes each match, attributes included. */
	public static class Remove extends Action {
		@Override
		void apply(Document doc, XmlTask task) {
			for (Node target : task.select(doc, path)) {
				if (target.getNodeType() == Node.ATTRIBUTE_NODE) {
					Attr attr = (Attr) target;
					attr.getOwnerElement().removeAttributeNode(attr);
				} else if (target.getParentNode() != null) {
					target.getParentNode().removeChild(target);
				}
			}
		}
	}
}
