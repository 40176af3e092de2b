/*
 * Builds two kinds of verifier output from a type definition load file. First, a single block for
 * the soft type verifier lists each defined type as a value, taken from csvBeginTypeDefNode and
 * WTTypeDefinitions elements. Then attribute names are grouped per type key in an instance-level
 * map and written as one soft attribute verifier block per key. Both halves read the same
 * elements, but the keys use the raw parent and name text, while the first block's values go
 * through XMLNodeValueNester.
 */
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

public class SoftTypeLoadFileReader extends LoadFileReader {

	protected String softTypeVerifier;
	protected String softAttributeVerifier;
	/**
	 * Maps a WCTYPE| key to a LinkedHashSet of attribute names; the map lives on the instance, so
	 * repeated reads accumulate.
	 */
	protected Map attributeSets;
	
	public SoftTypeLoadFileReader(String softTypeVerifier, String softAttributeVerifier) {
		this.softTypeVerifier = softTypeVerifier;
		this.softAttributeVerifier = softAttributeVerifier;
		attributeSets = new HashMap();
	}
	
	@Override
	protected String read(Document loadFile, LinkedHashMap<String,String> parameters) throws Exception {
		
		NodeList nodeList;
		
		// Handle first <verifier handler=...SoftTypeVerifier ...
		StringBuilder localBuffer = new StringBuilder();
		// Exactly one soft type verifier block is written per call, even when the file has no type
		// definitions, in which case its values element is empty.
		localBuffer.append("<verifier handler=\"");
		localBuffer.append(softTypeVerifier);
		localBuffer.append("\">\n");
		localBuffer.append(checkCredentials(parameters));
		localBuffer.append("<values>\n");
		
		nodeList = loadFile.getElementsByTagName("csvBeginTypeDefNode");
		for (int i=0; i < nodeList.getLength(); i++) {
			Element main = ((Element)nodeList.item(i));
			Node parent = main.getElementsByTagName("csvparentHid").item(0).getFirstChild();
			Node name = main.getElementsByTagName("csvnodeName").item(0).getFirstChild();
			if(parent!=null) {
				// Parent and name each pass through XMLNodeValueNester.getValueBasedONSystem and
				// are joined with a slash. Any pipe left in the result also becomes a slash, so
				// the whole hierarchy is slash-separated.
				String value = XMLNodeValueNester.getValueBasedONSystem( parent.getNodeValue() ) + "/" + XMLNodeValueNester.getValueBasedONSystem( name.getNodeValue() );
				localBuffer.append(generateValueTag(value.replace("|", "/")));
			} else {
				localBuffer.append(generateValueTag(XMLNodeValueNester.getValueBasedONSystem(name.getNodeValue())));
			}
		}
		nodeList = loadFile.getElementsByTagName("WTTypeDefinitions");
		for (int i=0; i < nodeList.getLength(); i++) {
			Element main = ((Element)nodeList.item(i));
			Node parent = main.getElementsByTagName("path").item(0).getFirstChild();
			Node name = main.getElementsByTagName("name").item(0).getFirstChild();
			if(parent!=null) {
				// This pass joins parent and name with a slash but applies no pipe-to-slash
				// replacement.
				localBuffer.append(generateValueTag(XMLNodeValueNester.getValueBasedONSystem( parent.getNodeValue() ) + "/" + XMLNodeValueNester.getValueBasedONSystem( name.getNodeValue() )));
			} else {
				localBuffer.append(generateValueTag(XMLNodeValueNester.getValueBasedONSystem(name.getNodeValue())));
			}
		}

		localBuffer.append("</values>\n");
		localBuffer.append("</verifier>\n");
		
		// Build the attribute Set
		// Type keys come from csvBeginTypeDefNode (parent and node name), attributes from csvdefinition
		NodeList setNodeList;
		Set values;
		
		// The NmLoader construct
		setNodeList = loadFile.getElementsByTagName("NmLoader");
		// key is set by the last csvBeginTypeDefNode seen and is not reset between NmLoader
		// elements. An attribute value therefore attaches to the nearest preceding type node in
		// document order, or to a null key if none came before it.
		String key = null;
		for (int i=0; i < setNodeList.getLength(); i++) {
			Element main = ((Element)setNodeList.item(i));
			NodeList childNodes = main.getChildNodes();
			// Only direct children are walked, so the pairing depends on sibling order: a type
			// node followed by two csvTypeDefAttrValue children files both definitions under that
			// type.
			for (int j=0; j < childNodes.getLength(); j++) {
				if("csvBeginTypeDefNode".equals(childNodes.item(j).getNodeName())) {
					Element child = ((Element)childNodes.item(j));
					Node parent = child.getElementsByTagName("csvparentHid").item(0).getFirstChild();
					Node name = child.getElementsByTagName("csvnodeName").item(0).getFirstChild();
					if(parent!=null) {
						// For parent A and node name B the key is WCTYPE|A|B; without a parent it
						// is WCTYPE|B.
						key = "WCTYPE|"+parent.getNodeValue()+"|"+name.getNodeValue();
					} else {
						key = "WCTYPE|"+name.getNodeValue();
					}
				} else if ("csvTypeDefAttrValue".equals(childNodes.item(j).getNodeName())) {
					Element child = ((Element)childNodes.item(j));
					Node attributeName = child.getElementsByTagName("csvdefinition").item(0).getFirstChild();
					if(attributeSets.get(key)==null) {
						values = new LinkedHashSet();
						values.add(attributeName.getNodeValue());
						attributeSets.put(key, values);
					} else {
						values = (Set)attributeSets.get(key);
						values.add(attributeName.getNodeValue());
						attributeSets.put(key, values);
					}
				}
			}
		}
		
		setNodeList = loadFile.getElementsByTagName("WTTypeDefinitions");
		key = null;
		for (int i=0; i < setNodeList.getLength(); i++) {
			Element main = ((Element)setNodeList.item(i));
			Node parent = main.getElementsByTagName("path").item(0).getFirstChild();
			Node name = main.getElementsByTagName("name").item(0).getFirstChild();
			// Set the key
			if(parent!=null) {
				key = "WCTYPE|"+parent.getNodeValue()+"|"+name.getNodeValue();
			} else {
				key = "WCTYPE|"+name.getNodeValue();
			}
			// Collects the iba descendants of this definition and takes the first ibaPath text of
			// each one as the attribute name.
			NodeList attributes = main.getElementsByTagName("iba");
			for (int j=0;j < attributes.getLength(); j++) {
				Node attribute = ((Element)attributes.item(j)).getElementsByTagName("ibaPath").item(0).getFirstChild();
				if(attributeSets.get(key)==null) {
					values = new LinkedHashSet();
					values.add(attribute.getNodeValue());
					attributeSets.put(key, values);
				} else {
					values = (Set)attributeSets.get(key);
					values.add(attribute.getNodeValue());
					attributeSets.put(key, values);
				}
			}
		}
		
		// Build the second <verifier handler=...SoftAttributeVerifier ...
		Iterator setKeys = attributeSets.keySet().iterator();
		while (setKeys.hasNext()) {
			String attributeSet = (String)setKeys.next();
			localBuffer.append("<verifier handler=\"");
			localBuffer.append(softAttributeVerifier);
			localBuffer.append("\">\n");
			// Attribute blocks get no context param, only the credentials and the attributeSet
			// key.
			localBuffer.append(checkCredentials(parameters));
			localBuffer.append(generateParamTag("attributeSet",attributeSet));
			localBuffer.append("<values>\n");
			Iterator attributeNames = ((Set)attributeSets.get(attributeSet)).iterator();
			while (attributeNames.hasNext()) {
				String name = (String)attributeNames.next();
				localBuffer.append(generateValueTag(name));
			}
			localBuffer.append("</values>\n");
			localBuffer.append("</verifier>\n");			
		}
		return localBuffer.toString();
	}

}
