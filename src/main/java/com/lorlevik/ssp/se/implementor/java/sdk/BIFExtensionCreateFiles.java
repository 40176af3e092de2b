/*
 * Generates one Ant build file per accepted extension phase from component.xml. Each file is a
 * project with a single init target that replays the phase's java, ant and other tasks. execution
 * chooses the phases from sdkMode and prunes the extension element by userInstallType. For each
 * phase it fills the static OUTBUFFER through PrintChildren, or through copyChildren when the
 * logger is an InstallReportGenerator, writes BIFTEMP/BIF{phase}.xml and registers it under
 * "-{phase}". Both walkers call getScriptName, getAntTargetName and extensionAction on each java
 * and ant element, setting the static filePathName, antTargetName and hideFail read by the output
 * that follows, so overlapping calls would mix their text.
 */
package com.lorlevik.ssp.se.implementor.java.sdk;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;
import com.lorlevik.ssp.se.implementor.java.utilities.report.InstallReportGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
*
* Creates the build files for running the ant scripts for sdkMode value.
*
* Places extensions from component.xml in BIF{extension}.xml
*
*/
public class BIFExtensionCreateFiles extends BIFMaster {

    /**
     * Reusing string buffer to build extension executes
     */
    private static StringBuffer OUTBUFFER = new StringBuffer();
    /**
     * Output buffer of closeTag and addEndingOfParams.
     */
    private static StringBuffer outToReport =  new StringBuffer();
    
    private static StringBuffer tempBuffer = new StringBuffer();

    /**
     * Phases accepted in the dev, devIDE, install and installComp modes; dist and publish use
     * their own list in execution.
     */
    static String[] EXTMODE = { "preExecute", "postExecute", "preDeploy", "postCompile", "postDeploy", 
    	"preConfig", "postConfig" };
    /**
     * Name of the extension child execution is processing; it becomes the extension attribute of
     * the logger tag and the first part of runOnce keys.
     */
    private static String extension = "";
    
    /**
     * ant script action validation
     */
    private static ArrayList<String> nodeNamesToReport;

    static {
        nodeNamesToReport = new ArrayList<String>();
        nodeNamesToReport.add("java");
        nodeNamesToReport.add("ant");
    }
    
    /**
     * Child elements whose name and value attributes copyChildren folds into the params attribute
     * of the enclosing logger tag.
     */
    private static ArrayList<String> nodeNamesForProperty;

    static {
    	nodeNamesForProperty = new ArrayList<String>();
    	nodeNamesForProperty.add("property");
    	nodeNamesForProperty.add("arg");
    }

    /**
     * Text of the element being copied, nested children included; flushed to OUTBUFFER and reset
     * when a java or ant leaf or any element with children closes.
     */
    private static StringBuffer bufferForCommand = new StringBuffer();
    /**
     * Echo lines and the opening extensionLogger tag for the current java or ant element; flushed
     * to OUTBUFFER ahead of bufferForCommand, so the logger task comes before the command.
     */
    private static StringBuffer bufferForReport = new StringBuffer();
    private static StringBuffer bufferForParams = new StringBuffer();
    /**
     * script name of the extension currently processed
     */
    static String filePathName = null;
    /**
     * extension ant file target name
     */
    static String antTargetName = null;
    /**
     * Set by extensionAction for each java or ant element whose action attribute contains
     * hideFail; decides whether that element is wrapped in trycatch.
     */
    static boolean hideFail = false;
    
    /**
	 * Test to see if there is an element with passed in elements name. We round
	 * up a subcomponents document and then search for element.
	 * 
	 * @param  elementName the element
	 * @return boolean if in this composite.
	 */
	@SuppressWarnings( "unchecked" ) 
    protected boolean hasElement( String elementName ){
		
		File componentFile = new File( DEVROOT, "component.xml" );
		boolean result = false;
		
		if ( componentFile.exists() ){
			// The properties handed to Tools.fileToDocument come from java/sdk/sdk.properties
			// under the -BIFLocation value.
			File propFile =
				new File( get( "-BIFLocation" ), "java" + File.separator + "sdk" + File.separator 
						+ "sdk.properties" );
			Document doc = Tools.fileToDocument( componentFile, WTHOME.getAbsolutePath(), propFile );
			
			// The search covers the whole document, not only the extension element; a missing
			// component.xml yields false.
			if ( doc.getElementsByTagName( elementName ).getLength() > 0 ){
				result = true;
			}
		}
		
		return result;
	}
    
	/**
	 * Builds a string buffer holding the given number of tabs.
	 * @param tabs number of tabs to push out.
	 */
	protected static StringBuffer printTab (int tabs){
		// A count of zero or less gives an empty buffer; tabs=2 gives two tab characters.
		StringBuffer buffer = new StringBuffer();
		for(int t=0; t<tabs; t++){
			buffer.append("\t");
		}
		return buffer;
	}
	
	/**
	 * Prints callback to method PrintChildren and prints out XML to out variable/StringBuffer.
	 * @param nodeList DOM nodes to print to file.
	 */
	@SuppressWarnings( "unchecked" ) 
	protected static void PrintChildren(NodeList nodeList, int tabs) {
		
	    if (nodeList == null) { return; }
	    
	    for (int j = 0; j < nodeList.getLength(); j++) {
	
	        Node node = nodeList.item(j);
	        // Text and comment nodes produce no output.
	        if (node.getNodeName().equalsIgnoreCase("#text") == false && node.getNodeName().equalsIgnoreCase("#comment") == false) {
	    		printTab(tabs);
	    		String nodeName = node.getNodeName(); 
	    		
    			// For java and ant, the script and target are recorded first because
    			// extensionAction and the echo lines read them; a skipped element is left out
    			// together with its whole subtree.
    			if (nodeNamesToReport.contains(nodeName)) {	    				
    				filePathName = getScriptName(node);
    				if ("ant".equals(nodeName)) {
    					antTargetName = getAntTargetName(node);
    				}
    				if(!extensionAction(node)) {
    					continue;
    				}
    			}	    		
    			// Taken before the recursion below, because a nested java or ant element calls
    			// extensionAction again and resets hideFail.
    			boolean wrapFail = hideFail && nodeNamesToReport.contains(nodeName);
    			// The matching </try>, <catch> and </trycatch> are appended after the element
    			// below.
    			if (wrapFail) {
    				OUTBUFFER.append(printTab(1));	    	    			
    				OUTBUFFER.append("<trycatch>\n");
    				OUTBUFFER.append(printTab(1));	    	    			
    				OUTBUFFER.append("<try>\n");
    			}
	    		// The echo lines go before the element, so the Ant log names the script, and for
	    		// ant the target, about to run.
	    		if ("ant".equals(nodeName) || "java".equals(nodeName)) {
	    			OUTBUFFER.append(printTab(tabs));
			  		OUTBUFFER.append("<echo>scriptName:"+ Tools.escapeXml(filePathName) +"</echo>");
			  		OUTBUFFER.append("\n");
			  		OUTBUFFER.append(printTab(tabs));
	    		}	    		
	    		if ("ant".equals(nodeName)) {
	    			OUTBUFFER.append("<echo>targetName:"+ Tools.escapeXml(antTargetName) +"</echo>");
			  		OUTBUFFER.append("\n");
			  		OUTBUFFER.append(printTab(tabs));
	    		}
	    		
	        	OUTBUFFER.append("<" + nodeName);
	
	            NamedNodeMap nodeMap = node.getAttributes();
	            if( node.hasAttributes() ){
	            	
	            	boolean
	            		hasClassPath = false,
	            		inheritAll = false,
	            		inheritRefs = false;
	            	
	                for( int n=0; n<nodeMap.getLength(); n++){
	                	
	                	String attName = nodeMap.item(n).getNodeName();
	                	String attValue = nodeMap.item(n).getNodeValue();
	                	if (attName.equalsIgnoreCase("classpathref") || attName.equalsIgnoreCase("classpath")) {
	                		hasClassPath = true;	
	                	}
	                	if (attName.equalsIgnoreCase("inheritAll")) {
	                		inheritAll = true;
	                	}                	
	                	if(attName.equalsIgnoreCase("inheritRefs")){
	                		inheritRefs = true;
	                	}
	                	// action is consumed by extensionAction; dropping it keeps it out of the
	                	// generated task.
	                	if (attName.equalsIgnoreCase("action")) {
	                		continue;
	                	}
	                	// Placeholders become absolute paths before escaping, e.g. ${WTDEV}/src
	                	// with DEVROOT /opt/dev gives /opt/dev/src; only these exact spellings are
	                	// matched.
	                	if(attValue.contains("${WTHOME}")){		    	
	                		attValue = attValue.replace("${WTHOME}", WTHOME.getAbsolutePath());
	;					}
	                	if(attValue.contains("${WT_HOME}")){		    	
	                		attValue = attValue.replace("${WT_HOME}", WTHOME.getAbsolutePath());
	;					}
	                	if(attValue.contains("${wthome}")){
	                		attValue = attValue.replace("${wthome}", WTHOME.getAbsolutePath());
	                	}
	                	if(attValue.contains("${WTDEV}")){		    	
	                		attValue = attValue.replace("${WTDEV}", DEVROOT.getAbsolutePath());
	;					}
	                	if(attValue.contains("${wtdev}")){		    	
	                		attValue = attValue.replace("${wtdev}", DEVROOT.getAbsolutePath());
	;					}
	                	if(attValue.contains("${DEVROOT}")){		    	
	                		attValue = attValue.replace("${DEVROOT}", DEVROOT.getAbsolutePath());
	;					}
	                	if(attValue.contains("${devroot}")){		    	
	                		attValue = attValue.replace("${devroot}", DEVROOT.getAbsolutePath());
	;					}
	                	// Both slash kinds become File.separator, so a/b.xml turns into a\b.xml on
	                	// Windows.
	                	if (attName.equalsIgnoreCase("antfile")) {
	    					attValue = attValue.replace("\\", File.separator);
	    					attValue = attValue.replace("/", File.separator);
	    				}   
	                	// Attributes whose value is empty after substitution are omitted.
	                	if(!attValue.equals("")){
	                		OUTBUFFER.append(" " + attName + "=\"" + Tools.escapeXml(attValue) +"\"");
	                	}  	                	
	                }
	                // Defaults are added only when the element has at least one attribute: java
	                // gets classpathref codebase, and ant gets inheritAll and inheritRefs true,
	                // unless already given.
	                if (nodeName.equalsIgnoreCase("java") && hasClassPath == false) {
    					OUTBUFFER.append("   classpathref=\"codebase\"");
    				}      
   	                if (nodeName.equalsIgnoreCase("ant") && inheritAll == false) {
    					OUTBUFFER.append("   inheritAll=\"true\"");
    				}        	                
   	                if (nodeName.equalsIgnoreCase("ant") && inheritRefs == false) {
    					OUTBUFFER.append("   inheritRefs=\"true\"");
    				}     
	            }
	
	            // copy is always written with open and close tags, even when empty; other
	            // childless elements self-close.
	            if (node.hasChildNodes() == false && nodeName.equalsIgnoreCase("copy") == false) {
	                OUTBUFFER.append("/>\n");
	        		if ("ant".equals(nodeName) || "java".equals(nodeName)) {
	        			OUTBUFFER.append(printTab(tabs));
		        		OUTBUFFER.append("<echo>End of executing script:"+ Tools.escapeXml(filePathName) +"</echo>\n");
	        		}
	        		
	            } else {
	                OUTBUFFER.append(">\n");
	                PrintChildren(node.getChildNodes(), tabs + 1);
	    			printTab(tabs);
	                OUTBUFFER.append("</" + nodeName + ">\n");
	        		if ("ant".equals(nodeName) || "java".equals(nodeName)) {
	        			OUTBUFFER.append(printTab(tabs));
		        		OUTBUFFER.append("<echo>End of executing script:"+ Tools.escapeXml(filePathName) +"</echo>\n");
	        		}
	            }
	        		// Closes the wrapper opened above; the catch block only echoes the script
	        		// name.
	        		if (wrapFail) {
	        			OUTBUFFER.append(printTab(1));	    	    			
	    	    		OUTBUFFER.append("</try>\n");
	    	    		OUTBUFFER.append(printTab(1));	    	    			
	    	    		OUTBUFFER.append("<catch>\n");
	    	    		OUTBUFFER.append(printTab(tabs));
	    				OUTBUFFER.append("<echo>Error in script:"+ Tools.escapeXml(filePathName) +"</echo>\n");
	    				OUTBUFFER.append(printTab(1));
	    				OUTBUFFER.append("</catch>\n");
	    				OUTBUFFER.append(printTab(1));
	    				OUTBUFFER.append("</trycatch>\n\n");
	        		}
	        }
            
	    }
	}
	
	/**
	 * Appends the self-closing end to outToReport only for the last index, e.g. j=2 with length 3.
	 */
	private static void closeTag(int j, int length) {
		if (isLast (j, length)) {
			outToReport.append("/>");
		}
	}

	/**
	 * On the last index with params open, appends the closing quote and returns false so the
	 * caller knows params are closed; otherwise returns paramsAdded unchanged.
	 */
	private static boolean addEndingOfParams(int j, int length, boolean paramsAdded) {
		if (isLast (j, length) && paramsAdded) {
			outToReport.append("\"");
			return false;						
		} 
		return paramsAdded;
	}

	private static boolean isLast(int j, int length) {
		return j == length - 1;
	}

	
	@SuppressWarnings({ "deprecation" })
	public static NodeList extensionChildren(Document component) {			
		// Returns null for a null document, for no extension element, or when the remaining first
		// extension element has no children; otherwise returns its live child list, pruned first
		// by installation type.
		NodeList result = null;
		
		if(component == null) {
			return result;
		}		
		NodeList extension = component.getElementsByTagName("extension");
		// Only the first extension element is pruned.
		if(extension.getLength() > 0) {
			removeNotValidChildrenForInstallationType(extension.item(0));
		}
		else {
			return result;
		}
		// getElementsByTagName is live, so if pruning removed this element, item(0) now gives the
		// next extension element or null.
		if(extension.item(0) != null) {
			NodeList children = extension.item(0).getChildNodes();
			if(children.getLength() > 0) {
				result = children;
			}			
		}
		
	return result;
	}
	
	/**
	 * Drops this node if its option list excludes userInstallType, otherwise strips the option
	 * attribute, then recurses into the children; a userInstallType of all keeps every node.
	 */
	private static void removeNotValidChildrenForInstallationType(Node node) {					
		String uit = get("userInstallType");
		String installation = null;
		if(node.hasAttributes()) {
			NamedNodeMap attributes = node.getAttributes();						
			for (int i = 0; i < attributes.getLength(); i++) {
				String attName = attributes.item(i).getNodeName();	        	
				String attValue = attributes.item(i).getNodeValue();	            	
				if(attName.equals("option")) {
					installation = attValue;	
					// option is split on commas, so option="dev,install" yields two entries,
					// passed with userInstallType to Tools.containerContains; a false result
					// removes the node from its parent.
					if(!uit.equalsIgnoreCase("all") && installation != null
							&& Tools.containerContains(uit, installation.split(",")) == false) {
						node.getParentNode().removeChild(node);
					}
					else {
						// Kept nodes lose option, so it is not copied into the generated Ant file.
						Element element = ((Element) node);
						element.removeAttribute("option");
					}
				}
			}	
		}
		
		NodeList children = node.getChildNodes();	        
		// The recursion also runs on the children of a removed node, since it still holds them. The
		// list is live, so it is walked from the end and a removal does not skip the next child.
		for (int i = children.getLength() - 1; i >= 0; i--) {
			removeNotValidChildrenForInstallationType(children.item(i));
		}		
	}
	
	
	/**
     * * This is the main entry point for the Build file creation. 
     * 
     */
	public static void execution() {	
		
		// Phase names are compared case-sensitively with the child element names.
		ArrayList<String> acceptedExt = new ArrayList<String>();	
		boolean isReporting = false;	
		// Report mode switches the copy to copyChildren, which adds an extensionLogger task before
		// each java or ant.
		if(CUSTOM_LOGGER instanceof InstallReportGenerator) {
			isReporting = true;
		}
		String mode = get("sdkMode");
    	// dist and publish accept preDist, postCompile and postDist; any mode other than those
    	// listed produces no files.
    	if( mode.equalsIgnoreCase("dist") || mode.equalsIgnoreCase("publish")) {
    		acceptedExt.add("preDist");
    		acceptedExt.add("postCompile");
    		acceptedExt.add("postDist");
    	}
    	else if( mode.equalsIgnoreCase("dev") || mode.equalsIgnoreCase("devIDE") || 
    			mode.equalsIgnoreCase("install") || mode.equalsIgnoreCase("installComp")) {
    		for(String ext : EXTMODE) {
    			acceptedExt.add(ext);
    		}
    	}
    	else {
    		return;
    	}
     	
	    try {
	        		
	    	// component.xml is parsed without a properties file here, unlike in hasElement.
	    	Document component = Tools.fileToDocument( new File( DEVROOT, "component.xml" ), WTHOME.getAbsolutePath(), null );

	    	NodeList children = extensionChildren(component);
	    	if(children == null) {
	    		return;
	    	}

	    	for(int i=0; i<children.getLength(); i++) {
	    		String extMode = children.item(i).getNodeName();
	    		extension = extMode;
	    		if (extMode.equalsIgnoreCase("#text")) { continue; } 
	    		// Comment nodes and phases not accepted for the mode are skipped as well, since
	    		// their names are not in acceptedExt.
	    		if(acceptedExt.contains(extMode) == false) { continue; }	    		
 
	    		// A postDeploy child is written to BIFTEMP/BIFpostDeploy.xml.
	    		File executeFile = new File( BIFTEMP, "BIF" + extMode + ".xml" );				
				boolean writeFile = true;

				OUTBUFFER.append("<project name=" + "\""+extMode+"\"" + " default=\"init\">\n");
				OUTBUFFER.append(printTab(1));
				OUTBUFFER.append("<target name=\"init\" description=\"Executes any "+extMode+" extensions.\">\n");
				// The phase name is looked up across the whole document, and the first match in
				// document order supplies the tasks; children start at two tabs inside the target.
				NodeList copyNodes = component.getElementsByTagName(extMode);
				if (copyNodes.getLength() > 0) {
					if(isReporting) {
						copyChildren(copyNodes.item( 0 ).getChildNodes( ), 2);
					}
					else {
						PrintChildren( copyNodes.item( 0 ).getChildNodes( ), 2);
					}
				} else {
					// With no match the assembled project text is discarded rather than written.
					writeFile = false;
				}

				OUTBUFFER.append(printTab(1));
				OUTBUFFER.append("</target>\n");
				OUTBUFFER.append("</project>\n");
				
				if( writeFile ){
					BIFLogger.writeline( OUTBUFFER.toString() ,  BIFLogger.DEBUG);
					PrintStream out = new PrintStream( new FileOutputStream( executeFile ) );
					out.println( OUTBUFFER );
					out.close();
				}
				// Registration checks only that the file exists and is readable, not whether it
				// was written in this pass.
				if ( executeFile.exists() && executeFile.canRead() ){
	        		put( "-" + extMode, executeFile.getAbsolutePath() );
	        	}
	        	// A fresh buffer per phase keeps the next project from carrying this one's text.
	        	OUTBUFFER = new StringBuffer();
	    	}    
	    }
	    catch ( FileNotFoundException e ){
	        // The catch sits outside the loop, so a FileNotFoundException ends the loop and later
	        // phases get no file; the stack trace goes to the debug log.
	        BIFLogger.writeline("Error saved in debug log.");
	        StringWriter errors = new StringWriter();
	        e.printStackTrace(new PrintWriter(errors));
	        BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
	    } 
	}
	
	private static StringBuffer copyChildren(NodeList nodeList, int tabs) {
		
		// Output goes to OUTBUFFER through the static buffers; the returned buffer is always empty
		// and callers ignore it.
		StringBuffer buffer = new StringBuffer();	
	    if (nodeList == null) { 
	    	return new StringBuffer(); 
	    }
	    
	    int length = nodeList.getLength();
	    for (int i = 0; i < length; i++) {
	    	Node node = nodeList.item(i);	    	
	    	if(node.getNodeName().equalsIgnoreCase("#text") || node.getNodeName().equalsIgnoreCase("#comment")) {
	    		continue;
	    	}
	    	String nodeName = node.getNodeName();
	    	boolean isProperty = false;
	    	// For java and ant, bufferForReport gets the optional trycatch opening, the echo
	    	// lines, a taskdef for ExecuteExtensionLogger and the start of an extensionLogger tag.
	    	if(nodeNamesToReport.contains(nodeName)) {
	    		filePathName = getScriptName(node);
				if ("ant".equals(nodeName)) {
					antTargetName = getAntTargetName(node);
				}
				if(!extensionAction(node)) {
					continue;
				}
				// hideFail here was just set by extensionAction for this element.
				if (hideFail) {
					bufferForReport.append(printTab(1));	    	    			
					bufferForReport.append("<trycatch>\n");
					bufferForReport.append(printTab(1));	    	    			
					bufferForReport.append("<try>\n");
				}
	    		if ("ant".equals(nodeName) || "java".equals(nodeName)) {
	    			bufferForReport.append(printTab(tabs));
	    			bufferForReport.append("<echo>scriptName:"+ Tools.escapeXml(filePathName) +"</echo>");
	    			bufferForReport.append("\n");
	    			bufferForReport.append(printTab(tabs));
	    		}	    		
	    		if ("ant".equals(nodeName)) {
	    			bufferForReport.append("<echo>targetName:"+ Tools.escapeXml(antTargetName) +"</echo>");
	    			bufferForReport.append("\n");
	    			bufferForReport.append(printTab(tabs));
	    		}		    		
	        	bufferForReport.append("<taskdef name=\"extensionLogger\" classname=\"com.lorlevik.ssp.se.implementor.java.utilities.report.ExecuteExtensionLogger\"  classpathref=\"codebase\" />");
	        	bufferForReport.append("\n");
	        	bufferForReport.append(printTab(tabs));
	        	// The tag stays open until the attribute loop adds file and target and the
	        	// element's close adds params.
	        	bufferForReport.append("<extensionLogger node="+ "\"" + nodeName +"\""+" extension="+"\""+extension+"\" ");
	    	}
	    	else if (nodeNamesForProperty.contains(nodeName)) {
	    		isProperty = true;
	    	}
	    	// Nested elements append to the same bufferForCommand, so a child's text ends up
	    	// inside its parent's.
	    	bufferForCommand.append("<");
	    	bufferForCommand.append(nodeName);
	    	NamedNodeMap nodeMap = node.getAttributes();
            if( node.hasAttributes() ){
            	
            	boolean
            		hasClassPath = false,
            		inheritAll = false,
            		inheritRefs = false;
            	
            	String 
            		propertyName = "",
            		propertyValue = "";
            	
                for( int n=0; n< nodeMap.getLength(); n++){
                	
                	String attName = nodeMap.item(n).getNodeName();
                	String attValue = nodeMap.item(n).getNodeValue();
                	if (attName.equalsIgnoreCase("classpathref") || attName.equalsIgnoreCase("classpath")) {
                		hasClassPath = true;	
                	}
                	if (attName.equalsIgnoreCase("inheritAll")) {
                		inheritAll = true;
                	}                	
                	if(attName.equalsIgnoreCase("inheritRefs")){
                		inheritRefs = true;
                	}
                	
                	// The action attribute is read by BIF only and is left out of the generated
                	// task, as in PrintChildren.
                	if (attName.equalsIgnoreCase("action")) {
                		continue;	                			
                	}
                	if(attValue.contains("${WTHOME}")){		    	
                		attValue = attValue.replace("${WTHOME}", WTHOME.getAbsolutePath());
                        					}
                	if(attValue.contains("${WT_HOME}")){		    	
                		attValue = attValue.replace("${WT_HOME}", WTHOME.getAbsolutePath());
                        					}
                	if(attValue.contains("${wthome}")){
                		attValue = attValue.replace("${wthome}", WTHOME.getAbsolutePath());
                	}
                	if(attValue.contains("${WTDEV}")){		    	
                		attValue = attValue.replace("${WTDEV}", DEVROOT.getAbsolutePath());
                        					}
                	if(attValue.contains("${wtdev}")){		    	
                		attValue = attValue.replace("${wtdev}", DEVROOT.getAbsolutePath());
                        					}
                	if(attValue.contains("${DEVROOT}")){		    	
                		attValue = attValue.replace("${DEVROOT}", DEVROOT.getAbsolutePath());
                        					}
                	if(attValue.contains("${devroot}")){		    	
                		attValue = attValue.replace("${devroot}", DEVROOT.getAbsolutePath());
                        					}
                	if (attName.equalsIgnoreCase("antfile")) {
    					attValue = attValue.replace("\\", File.separator);
    					attValue = attValue.replace("/", File.separator);
    				}   
                	// Escaped once here, so the same escaped text goes to the command, the report
                	// tag and params.
                	attValue = Tools.escapeXml(attValue);
                	if(!attValue.equals("")){
                		bufferForCommand.append(" " + attName + "=\"" + attValue +"\"");
                		// antfile and classname both map to the report's file attribute, e.g.
                		// antfile="bin/a.xml" target="t" gives file="bin/a.xml" target="t".
                		if(attName.equalsIgnoreCase("antfile") || attName.equalsIgnoreCase("classname") || attName.equalsIgnoreCase("target")) {
                			if (attName.equalsIgnoreCase("antfile") || attName.equalsIgnoreCase("classname")) {
                				attName = "file";
                			}
                			bufferForReport.append(attName);
                			bufferForReport.append("=\"");
                			bufferForReport.append(attValue);
                			bufferForReport.append("\" ");                			
                		} else if (isProperty) {
                			if (attName.equalsIgnoreCase("name")) {
                				propertyName = attValue;
                			} else if (attName.equalsIgnoreCase("value")) {
                				propertyValue = attValue;
                			}
                		}
                	} 
                }
                // A property with name x and value 1 adds @BIFx=1; pairs are concatenated without
                // a separator, an arg with only a value gives @BIF=value, and an element with no
                // value adds nothing.
                if (!propertyValue.isEmpty()) {
                	bufferForParams.append("@BIF");
                	if (!propertyName.isEmpty()) {
                		bufferForParams.append(propertyName);
                	}
                	bufferForParams.append("=");
                	bufferForParams.append(propertyValue);                	
                }
                if (nodeName.equalsIgnoreCase("java") && hasClassPath == false) {
                	bufferForCommand.append("   classpathref=\"codebase\"");
				}      
               if (nodeName.equalsIgnoreCase("ant") && inheritAll == false) {
            	   bufferForCommand.append("   inheritAll=\"true\"");
				}        	                
               if (nodeName.equalsIgnoreCase("ant") && inheritRefs == false) {
            	   bufferForCommand.append("   inheritRefs=\"true\"");
				} 
            }
            // copy always takes the branch with open and close tags.
            if (node.hasChildNodes() == false && nodeName.equalsIgnoreCase("copy") == false) {
                // A childless java or ant has no params, so its logger tag closes at once and both
                // buffers are flushed, report first.
                if (nodeNamesToReport.contains(nodeName)) {
	                bufferForReport.append("/>\n");
		        	bufferForReport.append(printTab(tabs));           	
		        	bufferForCommand.append("/>\n");
		        	if ("ant".equals(nodeName) || "java".equals(nodeName)) {
			        		bufferForCommand.append(printTab(tabs));
			        		bufferForCommand.append("<echo>End of executing script:"+ Tools.escapeXml(filePathName) +"</echo>\n");
			        }
		        	if (hideFail) {
		        		bufferForCommand.append(printTab(1));	    	    			
		        		bufferForCommand.append("</try>\n");
		        		bufferForCommand.append(printTab(1));	    	    			
		        		bufferForCommand.append("<catch>\n");
		        		bufferForCommand.append(printTab(tabs));
		        		bufferForCommand.append("<echo>Error in script:"+ Tools.escapeXml(filePathName) +"</echo>\n");
		        		bufferForCommand.append(printTab(1));
		        		bufferForCommand.append("</catch>\n");
		        		bufferForCommand.append(printTab(1));
		        		bufferForCommand.append("</trycatch>\n\n");
		        	}	        	
	                OUTBUFFER.append(bufferForReport);
	                OUTBUFFER.append(bufferForCommand);
	                bufferForReport = new StringBuffer();
	                bufferForCommand = new StringBuffer();
                } else {
	                // Other childless elements, such as a property under ant, stay in
	                // bufferForCommand inside their parent's text.
	                bufferForCommand.append(" />\n");                	
                }
            } else {
                bufferForCommand.append(">\n");
                // Captured before the recursion, which may reset hideFail through a nested java or
                // ant.
                boolean wrapFail = hideFail && nodeNamesToReport.contains(nodeName);
                copyChildren(node.getChildNodes(), tabs + 1);
                if (nodeNamesToReport.contains(nodeName)) {
                	// After the children have filled bufferForParams, the logger tag gets params,
                	// closes and is flushed before the command text.
                	if (bufferForReport.length() > 0) {
                		if (bufferForParams.length() > 0) {
                			bufferForReport.append(" params=\"");
                			bufferForReport.append(bufferForParams);
                			bufferForReport.append("\"");
                			bufferForParams = new StringBuffer();
                		}
                		bufferForReport.append("/>\n");
                		OUTBUFFER.append(bufferForReport);
                		bufferForReport = new StringBuffer();
                	}                                        
                }
                
                bufferForCommand.append(printTab(tabs));
                bufferForCommand.append("</");
                bufferForCommand.append(nodeName);
                bufferForCommand.append(">\n");
                if ("ant".equals(nodeName) || "java".equals(nodeName)) {
                	bufferForCommand.append(printTab(tabs));
                	bufferForCommand.append("<echo>End of executing script:"+ Tools.escapeXml(filePathName) +"</echo>\n");
                }
                if (wrapFail) {
                	bufferForCommand.append(printTab(1));
                	bufferForCommand.append("</try>\n");
                	bufferForCommand.append(printTab(1));
                	bufferForCommand.append("<catch>\n");
                	bufferForCommand.append(printTab(tabs));
                	bufferForCommand.append("<echo>Error in script:"+ Tools.escapeXml(filePathName) +"</echo>\n");
                	bufferForCommand.append(printTab(1));
                	bufferForCommand.append("</catch>\n");
                	bufferForCommand.append(printTab(1));
                	bufferForCommand.append("</trycatch>\n\n");
                }
                // Flushes the command text gathered so far, parent opening included, so the output
                // keeps document order.
                OUTBUFFER.append(bufferForCommand);
                bufferForCommand = new StringBuffer();                    
            }
                
	    }
	    return buffer;
	}
	
	/**
	 * Returns false when the element should be left out: action exactly skip, or runOnce with an
	 * entry already recorded in the BIF properties file; the contains checks let one value combine
	 * flags, e.g. hideFail,runOnce.
	 */
	private static boolean extensionAction(Node node) {
		boolean result = true;
		// Reset for each element so a previous element's hideFail does not carry over.
		hideFail = false;

		String nodeName = node.getNodeName();
		String extensionFromPropertyFile = null;		
    	
		NamedNodeMap attributesNodeMap = node.getAttributes();
		for (int n = 0; n < attributesNodeMap.getLength(); n++) {
			String attName = attributesNodeMap.item(n).getNodeName();	        	
			String attValue = attributesNodeMap.item(n).getNodeValue();	
			BIFLogger.debug("Checking action attribute for: [" +filePathName+ "]");
			if("action".equals(attName) && "skip".equals(attValue)) {
				BIFLogger.debug("User set action to skip this file: [" +filePathName+ "]");
				result = false;
				break;
			} else if ("action".equals(attName) && attValue.contains("hideFail")) {
				// Both branches set hideFail; failOnError changes only the debug message.
				if(get("failOnError") != null && Tools.isTrue(get("failOnError"))) {
					BIFLogger.debug("Both failOnError property and action attribute hideFail are set to ture");
					hideFail = true;
				} else {
					hideFail = true;
					BIFLogger.debug("hideFail attribute was set for: [" +filePathName+ "]");		
				}				
			}			
			if ("action".equals(attName) && attValue.contains("runOnce")) {
				// The path is WTHOME/installer/{name.version}/BIF-{name.version}.properties.
				String bifPropertiesPath = WTHOME + File.separator + "installer" + File.separator + get("name.version") + File.separator + "BIF-" + get("name.version") + ".properties";
				File fileBifProperties = new File(bifPropertiesPath);
				// A missing file returns true at once, skipping any remaining attributes.
				if (!fileBifProperties.exists()) {
					BIFLogger.writeline("Property file[" + bifPropertiesPath + "]does not exist, procced with running script" + " [" +filePathName+ "]", BIFLogger.DEBUG);
					return result;
				}
				try {
					Properties addColumnsProperties = new Properties();
					FileInputStream is = new FileInputStream(fileBifProperties);
					try {
						addColumnsProperties.load(is);
					} finally {
						is.close();
					}
					// The key for java is extension|script, and ant adds the target, e.g.
					// postDeploy|bin/a.xml|default.
					if ("java".equals(nodeName)) {
						extensionFromPropertyFile = addColumnsProperties.getProperty(extension+"|" +filePathName);
					} else {
						extensionFromPropertyFile = addColumnsProperties.getProperty(extension+"|" +filePathName+"|" + antTargetName);
					}
			        // Any recorded value, even an empty one, marks the script as already run.
			        if (extensionFromPropertyFile != null) {
			        	result = false;
			        	break;
			        }					
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
		}	
		return result;		
	}
	
	/**
	 * classname wins when both antfile and classname are present, and the result is null when
	 * neither is; File.separator in antfile becomes /, so the runOnce keys use forward slashes.
	 */
	private static String getScriptName(Node node) {
		String scriptName = null;
		NamedNodeMap attributesNodeMap = node.getAttributes();
		if (attributesNodeMap.getNamedItem("antfile") != null && attributesNodeMap.getNamedItem("antfile").getNodeValue() != null) {
			scriptName = attributesNodeMap.getNamedItem("antfile").getNodeValue();
			scriptName = scriptName.replace(File.separator, "/");
			BIFLogger.writeline("Ant script action validation in extension for: [" + scriptName +"]", BIFLogger.DEBUG);	
		} 
		if (attributesNodeMap.getNamedItem("classname") != null && attributesNodeMap.getNamedItem("classname").getNodeValue() != null) {
			scriptName = attributesNodeMap.getNamedItem("classname").getNodeValue();
			BIFLogger.writeline("Java class action validation in extension for: [" + scriptName +"]", BIFLogger.DEBUG);
			
		}
		return scriptName;
	}
	
	private static String getAntTargetName(Node node) {
		String antTargetName = null;
		NamedNodeMap attributesNodeMap = node.getAttributes();
		// A missing target gives default, which forms the third part of ant runOnce keys.
		if (attributesNodeMap.getNamedItem("target") != null && attributesNodeMap.getNamedItem("target").getNodeValue() != null) {
			antTargetName = attributesNodeMap.getNamedItem("target").getNodeValue();
		} else {
			antTargetName = "default";
		}
		return antTargetName;
	}
	


}
