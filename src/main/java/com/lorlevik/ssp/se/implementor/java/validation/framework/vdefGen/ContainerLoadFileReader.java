/*
 * Collects container names from a parsed load file, grouped by container class, and renders one
 * verifier block per class for the container verifier handler. read makes three passes:
 * csvOrgContainer entries are filed under wt.inf.container.OrgContainer, csvProductContainer
 * entries under wt.pdmlink.PDMLinkProduct, and csvContainer entries under the class named in their
 * own csvcontainerClass tag. The grouping map is an instance field, so a second read on the same
 * instance also emits the names gathered by earlier calls.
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

public class ContainerLoadFileReader extends LoadFileReader {

	/**
	 * Maps a class name string to a LinkedHashSet of container names, so a name repeated in the
	 * file is kept once, in first-seen order.
	 */
	protected Map objectsAndValues;
	protected String containerVerifier;
	
	public ContainerLoadFileReader(String containerVerifier) {
		this.containerVerifier = containerVerifier;
		objectsAndValues = new HashMap();
	}
	
	@Override
	protected String read(Document loadFile, LinkedHashMap<String,String> parameters) {
		
		NodeList mainNodesList;
		StringBuilder localBuffer = new StringBuilder();
		
		mainNodesList = loadFile.getElementsByTagName("csvOrgContainer");
		for (int i=0; i < mainNodesList.getLength(); i++) {
			Element main = ((Element)mainNodesList.item(i));
			// Takes the text of the first csvcontainerName descendant; if that tag is absent,
			// item(0) is null and this line throws a NullPointerException.
			Node value = main.getElementsByTagName("csvcontainerName").item(0).getFirstChild();
			Set values;
			String object = "wt.inf.container.OrgContainer";
			// The first name for a class creates its set; later names go into the existing set,
			// and putting it back leaves the map unchanged.
			if(objectsAndValues.get(object)==null) {
				values = new LinkedHashSet();
				values.add(value.getNodeValue());
				objectsAndValues.put(object, values);
			} else {
				values = (Set)objectsAndValues.get(object);
				values.add(value.getNodeValue());
				objectsAndValues.put(object, values);
			}
		}
		mainNodesList = loadFile.getElementsByTagName("csvProductContainer");
		for (int i=0; i < mainNodesList.getLength(); i++) {
			Element main = ((Element)mainNodesList.item(i));
			Node value = main.getElementsByTagName("csvname").item(0).getFirstChild();
			Set values;
			String object = "wt.pdmlink.PDMLinkProduct";
			if(objectsAndValues.get(object)==null) {
				values = new LinkedHashSet();
				values.add(value.getNodeValue());
				objectsAndValues.put(object, values);
			} else {
				values = (Set)objectsAndValues.get(object);
				values.add(value.getNodeValue());
				objectsAndValues.put(object, values);
			}
		}
		mainNodesList = loadFile.getElementsByTagName("csvContainer");
		for (int i=0; i < mainNodesList.getLength(); i++) {
			Element main = ((Element)mainNodesList.item(i));
			Node value = main.getElementsByTagName("csvcontainerName").item(0).getFirstChild();
			Node className = main.getElementsByTagName("csvcontainerClass").item(0).getFirstChild();
			Set values;
			// The class comes from the entry itself, so a csvContainer naming
			// wt.inf.container.OrgContainer joins the same set as the csvOrgContainer pass.
			String object = className.getNodeValue();
			if(objectsAndValues.get(object)==null) {
				values = new LinkedHashSet();
				values.add(value.getNodeValue());
				objectsAndValues.put(object, values);
			} else {
				values = (Set)objectsAndValues.get(object);
				values.add(value.getNodeValue());
				objectsAndValues.put(object, values);
			}
		}
		
		// Block order follows HashMap iteration and is not fixed. Names within a block keep
		// insertion order: A, B, A under one class yield two value tags, A then B.
		Iterator objects = objectsAndValues.keySet().iterator();
		while(objects.hasNext()) {
			String object = (String)objects.next();
			localBuffer.append("<verifier handler=\"");
			localBuffer.append(containerVerifier);
			localBuffer.append("\">\n");
			localBuffer.append(checkCredentials(parameters));
			localBuffer.append(generateParamTag("object",object));
			localBuffer.append(checkContext(parameters));
			localBuffer.append("<values>\n");
			Iterator values = ((Set)objectsAndValues.get(object)).iterator();
			while (values.hasNext()) {
				String value = (String)values.next();
				localBuffer.append(generateValueTag(value));
			}
			localBuffer.append("</values>\n");
			localBuffer.append("</verifier>\n");			
		}
		return localBuffer.toString();
	}

}
