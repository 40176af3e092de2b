package com.lorlevik.ssp.se.implementor.java.utilities.register;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class of the single entries of the installation registry (.ia, .loc and .tp files) and of
 * the installer component map. Each entry is one XML element: a subclass reads its data from an
 * element in initFrom and writes it onto an element in setAttributesOn. The same element form is
 * used in a file of its own, where it is the root element, and inside the registry document.
 *
 * The constructors that read a file, a stream or an element call initFrom before the subclass
 * constructor body and its field initializers run.
 */
public abstract class XmlFragment {

	/**
	 * For entries whose data is given by the subclass constructor instead of read from XML.
	 */
	protected XmlFragment() {
	}

	/**
	 * Reads the entry from an XML file whose root element holds the data.
	 *
	 * @param file the file to read.
	 * @throws IAException if the file is missing, cannot be parsed or does not hold a valid entry.
	 */
	protected XmlFragment(File file) throws IAException {
		if (file == null || !file.isFile()) {
			throw new IAException(instassmResource.class.getName(), "21", new Object[]{file});
		}
		InputStream input_stream = null;
		try {
			input_stream = new FileInputStream(file);
			initFrom(parse(input_stream, file.toString()));
		} catch (IOException ex) {
			throw new IAException(ex, "Unable to read the file " + file);
		} finally {
			if (input_stream != null) {
				try {
					input_stream.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * Reads the entry from a stream holding an XML document whose root element holds the data.
	 * The stream is not closed.
	 *
	 * @param input_stream the stream to read.
	 * @throws IAException if the stream cannot be parsed or does not hold a valid entry.
	 */
	protected XmlFragment(InputStream input_stream) throws IAException {
		if (input_stream == null) {
			throw new IAException("The input_stream parameter cannot be null.");
		}
		initFrom(parse(input_stream, "input stream"));
	}

	/**
	 * Reads the entry from an element, for example one element of the registry document.
	 *
	 * @param element the element holding the data.
	 * @throws IAException if the element does not hold a valid entry.
	 */
	protected XmlFragment(Element element) throws IAException {
		if (element == null) {
			throw new IAException("The element parameter cannot be null.");
		}
		initFrom(element);
	}

	/**
	 * Initializes the entry from the given element.
	 */
	protected abstract void initFrom(Element element) throws IAException;

	/**
	 * Writes the entry onto the given element: its attributes and any child nodes.
	 */
	protected abstract void setAttributesOn(Element element) throws IAException;

	/**
	 * @return the name of the file the entry is saved to, without a directory.
	 */
	protected abstract String getSaveToFileName();

	/**
	 * @return the name of the root element of a saved file.
	 */
	protected abstract String getRootElementName();

	/**
	 * Saves the entry into the installation registry directory.
	 *
	 * @throws IAException if the registry location is not initialized or the file cannot be written.
	 */
	public void saveToRegistryDir() throws IAException {
		saveToDir(IAConstants.getRegistryDir(false));
	}

	/**
	 * Saves the entry as an XML file named by getSaveToFileName in the given directory. The
	 * directory is created when missing, and an existing file is replaced.
	 *
	 * @param dir the directory to save into.
	 * @throws IAException if the file cannot be written.
	 */
	public void saveToDir(File dir) throws IAException {
		if (dir == null) {
			throw new IAException(instassmResource.class.getName(), "36", null);
		}
		final String file_name = getSaveToFileName();
		if (file_name == null || file_name.trim().equals("")) {
			throw new IAException("There is no file name to save the " + getRootElementName() + " element to.");
		}
		if (!(dir.isDirectory() || dir.mkdirs())) {
			throw new IAException(instassmResource.class.getName(), "13", new Object[]{dir.getAbsolutePath()});
		}
		final File file = new File(dir, file_name);
		if (file.exists() && !file.canWrite()) {
			throw new IAException(instassmResource.class.getName(), "25", new Object[]{file.getAbsolutePath()});
		}

		final Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException ex) {
			throw new IAException(ex, "Unable to create appropriate XML parser.");
		}
		doc.setXmlStandalone(true);
		final Element root = doc.createElement(getRootElementName());
		doc.appendChild(root);
		setAttributesOn(root);

		// The document is written next to the target first, so a failed write leaves any earlier
		// file intact.
		final File temp_file = new File(dir, file_name + ".tmp");
		OutputStream output_stream = null;
		try {
			output_stream = new FileOutputStream(temp_file);
			final Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(doc), new StreamResult(output_stream));
			output_stream.close();
			output_stream = null;
			Files.move(temp_file.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (TransformerException ex) {
			throw new IAException(ex, "Error transforming the " + getRootElementName() + " information to XML.");
		} catch (IOException ex) {
			throw new IAException(ex, "Error writing the file " + file);
		} finally {
			if (output_stream != null) {
				try {
					output_stream.close();
				} catch (IOException ex) {
				}
			}
			if (temp_file.exists()) {
				temp_file.delete();
			}
		}
	}

	/**
	 * Parses the stream without loading external DTDs or entities and returns its root element.
	 */
	private static Element parse(InputStream input_stream, String source) throws IAException {
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			final DocumentBuilder doc_builder = factory.newDocumentBuilder();
			// Parse errors are thrown, not printed to stderr.
			doc_builder.setErrorHandler(new DefaultHandler());
			final Element root = doc_builder.parse(input_stream).getDocumentElement();
			if (root == null) {
				throw new IAException("The XML document of " + source + " contains no root element.");
			}
			return root;
		} catch (ParserConfigurationException ex) {
			throw new IAException(ex, "Unable to create appropriate XML parser.");
		} catch (SAXException ex) {
			throw new IAException(ex, "Error parsing the XML document of " + source + ".");
		} catch (IOException ex) {
			throw new IAException(ex, "Error reading the XML document of " + source + ".");
		}
	}
}
