/*
 * Turns each occurrence of a configured element in a load file into its own verifier block, with
 * one value taken from a configured child tag. The constructor arguments come from the factory's
 * PARSERS table: handler class, main tag, value tag and, for container templates, a tag whose text
 * becomes the object parameter.
 */
package com.lorlevik.ssp.se.implementor.java.validation.framework.vdefGen;

import java.util.LinkedHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GeneralLoadFileReader extends LoadFileReader {

	protected String verifier;
	protected String mainNodeName;
	protected String valueNodeName;
	/**
	 * Null when the three-argument constructor is used, which turns off the object parameter in
	 * read.
	 */
	protected String objectNodeName;
	
	public GeneralLoadFileReader(String verifier, String mainNodeName, String valueNodeName) {
		this.verifier = verifier;
		this.mainNodeName = mainNodeName;
		this.valueNodeName = valueNodeName;
	}
	
	public GeneralLoadFileReader(String verifier, String mainNodeName, String valueNodeName, String objectNodeName) {
		this.verifier = verifier;
		this.mainNodeName = mainNodeName;
		this.valueNodeName = valueNodeName;
		this.objectNodeName = objectNodeName;
	}


	@Override
	protected String read(Document loadFile, LinkedHashMap<String,String> parameters) {
		
		NodeList mainNodesList;
		StringBuilder localBuffer = new StringBuilder();
		
		mainNodesList = loadFile.getElementsByTagName(mainNodeName);
		for (int i=0; i < mainNodesList.getLength(); i++) {
			localBuffer.append("<verifier handler=\"");
			localBuffer.append(verifier);
			localBuffer.append("\">\n");
			localBuffer.append(checkCredentials(parameters));
			
			Element main = ((Element)mainNodesList.item(i));
			
			// Only add a <param name="context" value="/..."/> for objects that reside in a container,
			// so not for <type>=User|Group
			if ((!parameters.get("Type").equalsIgnoreCase("User")) && (!parameters.get("Type").equalsIgnoreCase("Group"))) {
				localBuffer.append(checkContext(parameters));
			}
			
			// Only add a <param name="object" value="..."/> if an object node name was configured
			if (objectNodeName!=null) {
				Node className = main.getElementsByTagName(objectNodeName).item(0).getFirstChild();
				localBuffer.append(generateParamTag("object",className.getNodeValue()));
			}
			localBuffer.append("<values>\n");
			// Only the first matching value tag under the element counts, and any further ones are
			// ignored.
			Node name = main.getElementsByTagName(valueNodeName).item(0).getFirstChild();
			localBuffer.append(generateValueTag(name.getNodeValue()));
			localBuffer.append("</values>\n");
			localBuffer.append("</verifier>\n");			
		}
		return localBuffer.toString();
	}


}
