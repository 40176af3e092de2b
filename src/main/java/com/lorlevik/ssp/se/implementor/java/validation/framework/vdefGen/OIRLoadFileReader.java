/*
 * Renders one verifier block per TypeBasedRule element in a load file, naming the rule's className
 * text as the object parameter and its ruleName text as the single value. Unlike the other
 * readers, this one writes the block lines with tab indentation.
 */
package com.lorlevik.ssp.se.implementor.java.validation.framework.vdefGen;

import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OIRLoadFileReader extends LoadFileReader {

	protected String verifier;
	
	public OIRLoadFileReader(String verifier) {
		this.verifier = verifier;		
	}
	
	@Override
	protected String read(Document loadFile, LinkedHashMap<String,String> parameters) throws Exception  {
		
		NodeList ruleList;
		StringBuilder localBuffer = new StringBuilder();
		DocumentBuilderFactory.newInstance().newDocumentBuilder();		
		ruleList = loadFile.getElementsByTagName("TypeBasedRule");
		
		for (int i = 0; i < ruleList.getLength(); i++) {
		 	localBuffer.append("\t<verifier handler=\"");
		 	localBuffer.append(verifier);
		 	localBuffer.append("\">\n");
		 	localBuffer.append(checkCredentials(parameters));
			// Credentials and context come before the object param here, while
			// ContainerLoadFileReader writes the object param before the context.
			localBuffer.append(checkContext(parameters));

			Element main = (Element) ruleList.item(i);

			Element className = (Element) main.getElementsByTagName(
					"className").item(0);
			Node name = main.getElementsByTagName("ruleName").item(0)
					.getFirstChild();

			// Reads the first child node of the first className element; an empty className
			// element leaves item(0) null and throws.
			localBuffer.append(generateParamTag("object",className.getChildNodes().item(0).getNodeValue()));
			localBuffer.append("\t\t<values>\n");
			localBuffer.append(generateValueTag(name.getNodeValue()));
			localBuffer.append("\t\t</values>\n");
			localBuffer.append("\t</verifier>\n");
		}
		return localBuffer.toString();
	}
	
}
