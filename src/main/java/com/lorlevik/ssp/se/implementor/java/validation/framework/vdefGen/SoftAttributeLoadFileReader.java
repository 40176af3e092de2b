/*
 * Groups soft attribute names by the type they belong to and emits one verifier block per type,
 * with the type key as the attributeSet parameter. Names come from two element kinds,
 * csvAttrDefinizer and ibaDefinitions, and both feed the same instance-level map. Keys found in
 * either pass are therefore merged, and a reader reused for another file keeps its earlier
 * entries.
 */
package com.lorlevik.ssp.se.implementor.java.validation.framework.vdefGen;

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

public class SoftAttributeLoadFileReader extends LoadFileReader {

	protected String verifier;
	/**
	 * Keys are WCTYPE| plus the organizer path text, and values are LinkedHashSets of names, so a
	 * name listed twice for the same path appears once.
	 */
	protected Map attributeSets;
	
	public SoftAttributeLoadFileReader(String verifier) {
		this.verifier = verifier;
		attributeSets = new HashMap();
	}
	
	@Override
	protected String read(Document loadFile, LinkedHashMap<String,String> parameters) throws Exception {
		
		NodeList nodeList;
		StringBuilder localBuffer = new StringBuilder();
		
		nodeList = loadFile.getElementsByTagName("csvAttrDefinizer");		
		for (int i=0; i < nodeList.getLength(); i++) {
			Element main = ((Element)nodeList.item(i));
			Node path = main.getElementsByTagName("csvorganizerPaths").item(0).getFirstChild();
			Node name = main.getElementsByTagName("csvlogicalIdentifier").item(0).getFirstChild();
			Set values;
			// An entry whose csvorganizerPaths tag is empty has no text child and is skipped.
			if(path!=null) {
				String key = "WCTYPE|"+path.getNodeValue();
				if(attributeSets.get(key)==null) {
					values = new LinkedHashSet();
					values.add(name.getNodeValue());
					attributeSets.put(key, values);
				} else {
					values = (Set)attributeSets.get(key);
					values.add(name.getNodeValue());
					attributeSets.put(key, values);
				}
			}
		}

		nodeList = loadFile.getElementsByTagName("ibaDefinitions");		
		for (int i=0; i < nodeList.getLength(); i++) {
			Element main =((Element)nodeList.item(i));
			Node path,name;
			NodeList paths = main.getElementsByTagName("path");
			Set values;
			// Pairs path and ibaName by position within one ibaDefinitions element, counting all
			// descendants: the j-th path goes with the j-th ibaName. With paths X, X and names A,
			// B, key WCTYPE|X gets A then B.
			for (int j=0;j < paths.getLength(); j++) {
				path = main.getElementsByTagName("path").item(j).getFirstChild();
				name = main.getElementsByTagName("ibaName").item(j).getFirstChild();
				if(path!=null) {
					String key = "WCTYPE|"+path.getNodeValue();
					if(attributeSets.get(key)==null) {
						values = new LinkedHashSet();
						values.add(name.getNodeValue());
						attributeSets.put(key, values);
					} else {
						values = (Set)attributeSets.get(key);
						values.add(name.getNodeValue());
						attributeSets.put(key, values);
					}
				}
			}
		}
		
		// Block order follows HashMap iteration and is not fixed, and no context param is written
		// here.
		Iterator setKeys = attributeSets.keySet().iterator();
		while (setKeys.hasNext()) {
			String attributeSet = (String)setKeys.next();
			localBuffer.append("<verifier handler=\"");
			localBuffer.append(verifier);
			localBuffer.append("\">\n");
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
