// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package com.lorvitec.SAK;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import com.lorvitec.util.IEException;

/**
 * Compiles tasks. The template root, codebase and compiler class path are read from system
 * properties. The stand-in checks that the task file is well-formed XML.
 */
public class TaskCompiler {

	/**
	 * @param taskName the task's path below the template root, e.g. "/a/b.xml"
	 */
	public void compile(String taskName) throws IEException, IOException {
		File task = new File(System.getProperty("com.lorvitec.taskProcessor.templateRoot"), taskName);
		if (!task.isFile()) {
			throw new IOException("Task not found: " + task);
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler() {
				@Override
				public void fatalError(SAXParseException e) throws SAXException {
					throw e;
				}
			});
			builder.parse(task);
		} catch (SAXParseException e) {
			throw new IEException(taskName + " line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": " + e.getMessage());
		} catch (SAXException | ParserConfigurationException e) {
			throw new IEException(taskName + ": " + e.getMessage());
		}
	}
}
