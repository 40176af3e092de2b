/*
 * Generates an Ivy module descriptor from the component.xml under DEVROOT unless MODE is
 * "project". hasElement loads the parsed document once into a shared static field. PrintNode
 * copies any configurations, publications, dependencies and conflicts elements into a shared
 * static buffer. execution then wraps that buffer in an info block built from the root element's
 * attributes and writes ivy.xml.
 */
package com.lorlevik.ssp.se.implementor.java.sdk;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IvyGenerate extends BIFMaster{

	
	/**
	 * Parsed component.xml, loaded on the first hasElement call; it stays null while the file is
	 * absent, which execution uses to stop before writing.
	 */
	protected static Document COMPONENTDOC = null;
	/**
	 * Collects the copied Ivy elements; PrintNode and printTab append to it, and execution inserts
	 * it after the info block.
	 */
	protected static StringBuffer OUTBUFFER = new StringBuffer("");
	
	public static void execution(){
		
		String organisation = "";
		String module = "";
		String homepage = "";
		String description = "";
		
		if(!MODE.equalsIgnoreCase("project")){
			// Copied in this order, each at one tab inside ivy-module; a name with no matching
			// element adds nothing.
			String[] ivyElements = new String[]{"configurations","publications","dependencies","conflicts"};
			for(String elementName : ivyElements){
				if(hasElement(elementName)){
					PrintNode(COMPONENTDOC.getElementsByTagName(elementName),1);
				}
			}
			// Still null only when component.xml was missing, so no ivy.xml is written in that
			// case.
			if(COMPONENTDOC == null){
				return;
			}
			Element root = COMPONENTDOC.getDocumentElement();
			NamedNodeMap nodeMap = root.getAttributes();
			// Attribute names match case-insensitively; missing ones stay empty strings, giving
			// for example homepage="" in the output.
			for(int j=0; j<nodeMap.getLength();j++){
	            String attName = nodeMap.item(j).getNodeName();
	            if(attName.equalsIgnoreCase("organisation")){
	            	organisation = nodeMap.item(j).getNodeValue();
	            }
	            else if(attName.equalsIgnoreCase("name")){
	            	module = nodeMap.item(j).getNodeValue();
	            }
	            else if(attName.equalsIgnoreCase("homepage")){
	            	homepage = nodeMap.item(j).getNodeValue();
	            }
	            else if(attName.equalsIgnoreCase("description")){
	            	description = nodeMap.item(j).getNodeValue();
	            }
	            
			}
			StringBuffer buffer = new StringBuffer();
			buffer.append("<ivy-module version=\"2.0\">\n");
			buffer.append("\t<info organisation=\""+Tools.escapeXml(organisation)+"\" module=\""+Tools.escapeXml(module)+"\">\n");
			buffer.append("\t\t<description homepage=\""+Tools.escapeXml(homepage)+"\">\n");
			buffer.append("\t\t\t"+Tools.escapeXml(description)+"\n");
			buffer.append("\t\t</description>\n");
			buffer.append("\t</info>\n");
			// OUTBUFFER must already hold the copied elements, so the copying loop above has to
			// run before this.
			buffer.append(OUTBUFFER);
			buffer.append("</ivy-module>\n");
			try {
				// The target directory comes from the compileSource.dest system property; an
				// existing ivy.xml there is overwritten.
				File ivy = new File(System.getProperty("compileSource.dest")+File.separator+"ivy.xml");
				PrintStream out = new PrintStream(new FileOutputStream(ivy));
				BIFLogger.writeline(buffer.toString(),BIFLogger.DEBUG);
				out.println(buffer);
				out.close();
				BIFLogger.writeline("Ivy.xml: "+ivy.getAbsolutePath(),BIFLogger.VERBOSE);
				
			} catch (FileNotFoundException e) {
				// A target that cannot be opened only logs the stack trace at debug level, and
				// execution still returns normally.
				BIFLogger.writeline(" Error saved in debug log.");
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				BIFLogger.writeline(errors.toString(),BIFLogger.DEBUG);	
			}
		}
	}
	
	protected static boolean hasElement(String elementName){
		boolean result = false;
		// Parses only while nothing is loaded; once loaded, later calls reuse the same document.
		if(COMPONENTDOC == null){
			File componentFile = new File(DEVROOT,"component.xml");
			if(!componentFile.exists()){
				return false;
			}
			// sdk.properties is taken from java/sdk under the directory named by the -BIFLocation
			// system property and passed to the parser together with the WTHOME path.
			File propFile = new File(System.getProperty("-BIFLocation"),"java"+File.separator+"sdk"+File.separator+"sdk.properties");
			COMPONENTDOC = Tools.fileToDocument(componentFile, WTHOME.getAbsolutePath(), propFile);
		}
		// getElementsByTagName searches the whole document, so a match at any depth counts.
		if(COMPONENTDOC.getElementsByTagName(elementName).getLength()>0){
			result = true;
		}
		return result;
	}
	
	
	/**
	 * Copies elements recursively at the given indentation. Text, comment and other non-element
	 * nodes are dropped, attributes with empty values are left out, and an element without
	 * children is self-closed.
	 */
	private static ArrayList<File> PrintNode(NodeList nodeList, int tabs){
		ArrayList<File> baseFiles = new ArrayList<File>();
		for(int i = 0; i<nodeList.getLength();i++){
			Node node = nodeList.item(i);
			if(node.getNodeType() != Node.ELEMENT_NODE){
				continue;
			}
			printTab(tabs);
			OUTBUFFER.append("<"+node.getNodeName());
			if(node.hasAttributes()){
				NamedNodeMap nodeMap = node.getAttributes();
				for(int j=0; j<nodeMap.getLength();j++){
		            String attName = nodeMap.item(j).getNodeName();
		            String attValue = nodeMap.item(j).getNodeValue();
		            if(attValue.equals("")){
		            	continue;
		            }
		            OUTBUFFER.append(" "+attName+"=\""+Tools.escapeXml(attValue)+"\"");
				}
				
			}
			// hasChildNodes counts text nodes too, so an element holding only whitespace gets an
			// open and a close tag with nothing between them, printed as two lines.
			if(!node.hasChildNodes()){
				OUTBUFFER.append("/>\n");
			}
			else{
				OUTBUFFER.append(">\n");
				// Children go one tab deeper; with tabs 1, a dependency under dependencies is
				// printed after two tabs.
				PrintNode(node.getChildNodes(),tabs+1);
				printTab(tabs);
				OUTBUFFER.append("</"+node.getNodeName()+">\n");
			}
		}
		return baseFiles;
	}
	
	/**
	 * Appends one tab character per level; a count of zero or less appends nothing.
	 */
	protected static void printTab(int tabs){
		for(int t=0;t<tabs;t++){
			OUTBUFFER.append("\t");
		}
	}
}
