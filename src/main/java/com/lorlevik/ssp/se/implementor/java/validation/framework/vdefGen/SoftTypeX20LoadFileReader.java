package com.lorlevik.ssp.se.implementor.java.validation.framework.vdefGen;

import com.lorlevik.ssp.se.implementor.java.validation.framework.util.XMLNodeValueNester;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Turns one load file into verifier XML: one type verifier listing every type path, then one
 * attribute verifier for each type that has attribute definitions.
 */
public class SoftTypeX20LoadFileReader extends LoadFileReader {

	protected String softTypeVerifier;
	
	protected String softAttributeVerifier;
	
	/**
	 * Maps a type key such as "WCTYPE|A/B|C" to an insertion-ordered set of attribute names. It is
	 * filled by read and never cleared here, so a later read on the same instance emits the
	 * earlier sets again. Being a HashMap, the order of the attribute verifiers is not fixed.
	 */
	protected Map attributeSets;
	
	/**
	 * Creates a reader that uses the given type and attribute verifier handlers.
	 */
	public SoftTypeX20LoadFileReader(String softTypeVerifier, String softAttributeVerifier) {
		super();
		this.softTypeVerifier = softTypeVerifier;
		this.softAttributeVerifier = softAttributeVerifier;
		this.attributeSets = new HashMap();
	}
	
	/**
	 * Creates an XML String that defines the values associated with the provided Document object based on the specific 
	 * verifiers defined in this class.
	 * 
	 * @param loadFile - A Document object which is a representation of a load file.
	 * @param parameters - A key value mapping that represents any properties associated with the load file.
	 * 
	 * @return An XML String that defines the necessary values based on the various verifiers available for the 
	 * load file.
	 * 
	 * @throws Exception 
	 */
	@Override
	protected String read(Document loadFile, LinkedHashMap<String, String> parameters) throws Exception {
		
		/** This is used to hold the XML String that will be returned for this method */
		StringBuilder localBuffer = new StringBuilder();
		
		/** Get the type definitions from the load file; each one becomes a value of the type verifier. */
		NodeList nodeList = loadFile.getElementsByTagName("csvBeginTypeDefView");
		/** Create the type tag to be used by all the Type Verifiers */
		localBuffer.append("<verifier handler=\"" + softTypeVerifier + "\">\n");
		/** Add the credential tags for the load process */
		localBuffer.append(checkCredentials(parameters));
		/** Open the values tag */
		localBuffer.append("<values>\n");
		/** One value per type definition */
		for (int i = 0; i < nodeList.getLength(); i++) {
			
			Element main = (Element) nodeList.item(i);
			// Each type definition needs csvtypeParent and csvname elements, or item(0) is null
			// and this throws. An empty csvtypeParent has no child node and makes the type
			// top-level. With parent "A/B" and name "C", the value becomes "A/B/C", each part
			// first passed through getValueBasedONSystem.
			Node parent   = main.getElementsByTagName("csvtypeParent").item(0).getFirstChild();
			Node name   = main.getElementsByTagName("csvname").item(0).getFirstChild();
			
			/** A type without a parent is a top-level type. */
			if (parent != null) {
				/** Use the name and parent to get the correct type path.
				 * The parent holds the path plus the title of the direct parent to the type.*/
				localBuffer.append(generateValueTag(XMLNodeValueNester.getValueBasedONSystem(parent.getNodeValue()) + "/" + 
						XMLNodeValueNester.getValueBasedONSystem(name.getNodeValue())));
			} else {
				/** Use the name to build the type path because it is already at the top level.*/
				localBuffer.append(generateValueTag(XMLNodeValueNester.getValueBasedONSystem(name.getNodeValue())));
			}
		}
		/** Add the end tags necessary for the VF process */
		localBuffer.append("</values>\n");
		localBuffer.append("</verifier>\n");
		
		
		
		/**
		 * Add the attribute verification values for each type to which the 
		 * attribute belongs.
		 */
		/** Let's figure out which attributes are assigned to which types. */
		
		nodeList = loadFile.getElementsByTagName("NmLoader");
		
		// Holds the most recent type definition in document order, carried across NmLoader
		// elements. Attributes that appear before any type definition are grouped under a null
		// key.
		String key = null;
		
		for (int i = 0; i < nodeList.getLength(); i++) {
			
			Element main = (Element) nodeList.item(i);
						
			// <csvBeginTypeDefView>
			// <csvBeginAttributeDefView>
			
			NodeList childNodes = main.getChildNodes();
			// Only direct children are examined, in order, so each attribute belongs to the
			// nearest type definition before it.
			for (int j = 0; j < childNodes.getLength(); j++) {
				
				
				if ("csvBeginTypeDefView".equals(childNodes.item(j).getNodeName())) {
					
					Element child = (Element) childNodes.item(j);
					
					// The key uses "|" where the type value above uses "/": parent "A/B" and name
					// "C" give "WCTYPE|A/B|C", and a top-level "C" gives "WCTYPE|C".
					Node parent = child.getElementsByTagName("csvtypeParent").item(0).getFirstChild();
					Node name   = child.getElementsByTagName("csvname").item(0).getFirstChild();
					
					/** A type without a parent is a top-level type. 
					 * The key of the following attributes is built from the type path. */
					if (parent != null) {
						/** Use the name and parent to get the correct type path.
						 * The parent holds the path plus the title of the direct parent to the type.*/
						key = "WCTYPE" + "|" + 
								XMLNodeValueNester.getValueBasedONSystem(parent.getNodeValue()) + 
								"|" +
								XMLNodeValueNester.getValueBasedONSystem(name.getNodeValue());
					} else {
						/** Use the name to build the type path because it is already at the top level.*/
						key = "WCTYPE" + "|" + 
								XMLNodeValueNester.getValueBasedONSystem(name.getNodeValue());
					}
				} else if ("csvBeginAttributeDefView".equals(childNodes.item(j).getNodeName())) {
					Element child = (Element) childNodes.item(j);
					// Unlike type names, the attribute name is used as stored, without
					// getValueBasedONSystem. A repeated name under the same type is kept once, at
					// its first position.
					Node attributeName = child.getElementsByTagName("csvname").item(0).getFirstChild();
					/** Need to add an entry to the Map for this type.  See if it exists in the map. */
					if (attributeSets.get(key) == null) {
						Set values = new LinkedHashSet();
						values.add(attributeName.getNodeValue());		
						attributeSets.put(key, values);
					} else {
						Set values = (Set) attributeSets.get(key);
						values.add(attributeName.getNodeValue());
						attributeSets.put(key, values);
					}
				}
			}
			
		}
		
		/** Now create the attribute verifiers for each type */
		Iterator sets = attributeSets.keySet().iterator();
		
		// Types without attribute definitions have no key, so they get no attribute verifier.
		while (sets.hasNext()) {
		
			String attributeSet = (String) sets.next();
		
			/** Add the attribute verifier */
			localBuffer.append("<verifier handler=\"" + softAttributeVerifier + "\">\n");
			/** Add the credential tags for the load process */
			localBuffer.append(checkCredentials(parameters));
			/** Add the attribute set tag */
			localBuffer.append(generateParamTag("attributeSet", attributeSet));
			/** Open the values tag */
			localBuffer.append("<values>\n");
			final Iterator attributeNames = ((Set) attributeSets.get(attributeSet)).iterator();
			while(attributeNames.hasNext()) {
				final String name = (String) attributeNames.next();
				localBuffer.append(generateValueTag(name));
			}
			
			/** Add the end tags necessary for the VF process */
			localBuffer.append("</values>\n");
			localBuffer.append("</verifier>\n");
			
		}
		
		return localBuffer.toString();
	}

}
