package com.lorlevik.ssp.se.implementor.java.validation.framework.vdefGen;

import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Checks the verifier tags in WTDEV/vfdef.xml and collects every problem as text in ERRORLOGGER.
 */
public class VFDefValidation {

	/**
	 * Never reset, so messages from earlier execute calls on this instance are repeated.
	 */
	StringBuffer ERRORLOGGER = new StringBuffer("");
	
	protected File WTDEV;
	protected File WTHOME;
	protected File TEMPDIR;
	
	public VFDefValidation(String wtDev, String wtHome, String tempDir) {
		this.WTDEV = new File(wtDev);
		this.WTHOME = new File(wtHome);
		this.TEMPDIR = new File(tempDir);
	}

	/**
	 * Matches case-insensitively against the second entry of each PARSERS array, so every non-null
	 * array needs at least two entries.
	 */
	private void compareVerifier(String name) {
		
		/** The LoadFileReaderFactory PARSERS has all of the information about the verifiers that exist for 
		 * layout component aspects */
		LinkedHashMap<String,String[]> parsers = LoadFileReaderFactory.PARSERS;
		
		boolean found = false;
		
		for (String key: parsers.keySet()) {
			
			String[] parseArray = parsers.get(key);
			/** The handler is the second entry of each parser array */
			if (parseArray != null && parseArray[1].equalsIgnoreCase(name)) {
				found = true;
				break;
			}
		}
		
		if (!found) {
			ERRORLOGGER.append(Tools.formatString(" - 'handler' attribute value " + name + " was not found.\n"));
		}
	}
	
	/**
	* The verifier must have a handler attribute.
	* @param verifier
	* @return true if the verifier has a handler attribute.
	*/
	public boolean validateVerifier(Node verifier) {
		
		// getAttributes is null for nodes that are not elements.
		NamedNodeMap attrs = verifier.getAttributes();
		
		boolean handler = true;
		
		if (attrs == null) {	
			handler = false;
		} else {
			
			boolean handlerFound = false;
			/** Find out how many attributes are in the NamedNodeMap and iterate through them */
			for (int j = 0; j < attrs.getLength(); j++) {
				
				String attName = attrs.item(j).getNodeName();
				String attValue = attrs.item(j).getNodeValue();
				
				/** if the attName equals handler, check it against the known verifiers; 
				 * an unknown handler is logged as an error. */
				if (attName.equalsIgnoreCase("handler")) {
					handlerFound = true;
					compareVerifier(attValue);
				}
			}
			if (!handlerFound) {
				handler = false;
			}
		}
		
		// true only means a handler attribute exists. An unknown handler is logged by
		// compareVerifier but still returns true.
		if (!handler) {
			ERRORLOGGER.append(Tools.formatString(" - 'verifier' tag is missing 'handler' attribute.\n"));
		}
		return handler;
	}
	
	/**
	 * Reports a verifier that has no values child, or whose values children hold no value element.
	 * At most one message is written per verifier.
	 */
	public void verifyValues(Node verifier) {
		
		/** If the verifier has no attributes the handler is left empty in the error messages */
		String handler = "";
		
		// Takes the attribute named handler, when there is one.
		if (verifier.hasAttributes() && verifier.getAttributes().getNamedItem("handler") != null) {
			/** Get the handler attribute value for error logging */
			handler = verifier.getAttributes().getNamedItem("handler").getNodeValue();
		}
			/** get the child nodes in this verifier */
			NodeList children = verifier.getChildNodes();
			
			boolean containsValues = false;
			boolean containsValue = false;
			// Any one values element that contains a value is enough, and only its direct children
			// count.
			for (int j = 0; j < children.getLength(); j++) {
				/** if child contains the values tag, set containsValues to true */
				if (children.item(j).getNodeName().equalsIgnoreCase("values")) {
					containsValues = true;
					/** Look for the value tag which is the grandchild of verifier */
					NodeList grandchildren = children.item(j).getChildNodes();
					for (int k = 0; k < grandchildren.getLength(); k++) {
						if (grandchildren.item(k).getNodeName().equalsIgnoreCase("value")) {
							containsValue = true;
							break;
						}
					}
				}
			}
			if (!containsValues) {
				ERRORLOGGER.append(Tools.formatString(" - 'verifier' tag with 'handler' attribute equal to " + handler + " contains no values children nodes.\n"));
			} else if (!containsValue) {
				ERRORLOGGER.append(Tools.formatString(" - 'verifier' tag with 'handler' attribute equal to " + handler + " contains no value children nodes.\n"));
			}

	}
	
	/**
	 * Each param child must have a name attribute equal to attributeSet, context or object,
	 * ignoring case.
	 */
	public void verifyParamNames(Node verifier) {
		
		String handler = "";
		
		/** if the verifier has no attributes, the handler is left empty in the error messages */
		if (verifier.hasAttributes() && verifier.getAttributes().getNamedItem("handler") != null) {
			/** Get the handler attribute value for error logging */
			handler = verifier.getAttributes().getNamedItem("handler").getNodeValue();
		
		}
		
		ArrayList<String> names = new ArrayList<String>();
		names.add("attributeSet");
		names.add("context");
		names.add("object");

		/** get the child nodes in this verifier */
		NodeList children = verifier.getChildNodes();
		
		for (int j = 0; j < children.getLength(); j++) {
			/** only param children are checked */
			if (children.item(j).getNodeName().equalsIgnoreCase("param")) {
				if (children.item(j).hasAttributes()) {
					NamedNodeMap attrs = children.item(j).getAttributes();
					
					boolean isValid = false;
					int i = 0;
					
					// Only the first attribute called "name" is checked.
					while (i < attrs.getLength()) {
						String attrName = attrs.item(i).getNodeName();
						if (attrName.equalsIgnoreCase("name")) {
							for (String name: names) {
								if (attrs.item(i).getNodeValue().equalsIgnoreCase(name)) {
									isValid = true;
								}
							}
							break;
						}
						i++;
					}
					
					// A param that has attributes but none called "name" also ends up here, with
					// this message rather than the missing-attribute one.
					if (!isValid) {
						ERRORLOGGER.append(Tools.formatString(" - 'verifier' tag with 'handler' attribute equal to " + handler + " contains a 'param' element that contains no 'name' attribute value of " + Tools.arrayListToString(names, ',') + ".\n"));
					}
					
					
				} else {
					ERRORLOGGER.append(Tools.formatString(" - 'verifier' tag with 'handler' attribute equal to " + handler + " contains a 'param' element that contains no 'name' attribute.\n"));
				}
				
			}
		}//end for loop
	}
	
	
	/**
	 * If WTDEV has no vfdef.xml, no checks run. The result is empty when nothing was logged;
	 * otherwise the logged messages follow a header line.
	 */
	public StringBuffer execute() {
		
		/** locate the vfdef.xml file so it can be parsed */
		File uservfdef = new File(WTDEV, "vfdef.xml");
		/** if the wtdev vfdef.xml file exists... get the VF Def document */
		if (uservfdef.exists()) {
			/** Document for the vfdef.xml file test object */
			Document vfdef = Tools.fileToDocument(uservfdef, WTHOME.getAbsolutePath(), null);
			
			/** Obtain the list of child nodes that match the tagname - verifier - from the vfdef.xml */
			NodeList verifiers = vfdef.getElementsByTagName("verifier");
			
			// getElementsByTagName finds "verifier" elements at any depth but matches the name
			// case-sensitively, unlike the case-insensitive child checks.
			for (int i = 0; i < verifiers.getLength(); i++) {
				//check for valid
				/** Return value is not used here */
				validateVerifier(verifiers.item(i));
				
				//check for values
				verifyValues(verifiers.item(i));
				
				//check for param
				verifyParamNames(verifiers.item(i));	
			}
		}
		
		/** Now get the logger information so it can be displayed with errors and warnings, if they exist */
		StringBuffer finalError = new StringBuffer("");
		
		if (ERRORLOGGER.length() > 0) {
			finalError.append("\n================ Component.xml Errors ================\n");
			finalError.append(ERRORLOGGER + "\n");
		}
		return finalError;
	}
}
