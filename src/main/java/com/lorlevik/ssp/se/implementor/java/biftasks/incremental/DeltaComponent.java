package com.lorlevik.ssp.se.implementor.java.biftasks.incremental;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.DOMUtils;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;
import com.lorlevik.ssp.se.implementor.java.utilities.tasks.BIFTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds the install queue for an incremental install. It reads DEVROOT/component.xml and drops
 * install entries for unselected install types. It also drops dependencies already recorded as
 * installed, and entries that match an earlier version's installation file. The result is written
 * under WTHOME/installer/<name.version>, where later versions compare against it.
 */
public class DeltaComponent extends BIFTask {
	File WTHOME;
	File DEVROOT;
	File PREVIOUSINSTALLS;
	String SDKVERSION;
	
	/* (non-Javadoc)
	 * @see com.lorlevik.ssp.se.implementor.java.utilities.tasks.BIFTask#execute()
	 */
	@Override
	public void execute() {
		WTHOME = new File(get("wthome"));
		DEVROOT = new File(get("wtdev"));
		String userInstallType = get("userInstallType");
		String componentName = get("name.version");
		PREVIOUSINSTALLS = new File(WTHOME,"installer"+File.separator+componentName);
		
		SDKVERSION = get("COMPONENT.system.major")+"."+get("COMPONENT.system.minor")+"."+get("COMPONENT.system.point")+"."+get("COMPONENT.system.buildCode");
		
		//Read in the current component.
		File componentFile = new File(DEVROOT,"component.xml");
		Document currentComponent = Tools.fileToDocument(componentFile, WTHOME.getAbsolutePath(), null);
		
		//Writes the installation file for reference.
		try {
			// The document is written with the namespace-stripping stylesheet and read back, so
			// later getElementsByTagName calls match plain names. If anything here fails, the
			// error is logged and the document read from DEVROOT is used unchanged.
			File tempCurrent = writeInstallationFile(new File(Tools.getTempDirectory()),currentComponent,componentName,userInstallType);
			currentComponent = Tools.fileToDocument(tempCurrent, WTHOME.getAbsolutePath(), null);
			BIFLogger.verbose(tempCurrent.getAbsolutePath()+": "+Tools.delete(tempCurrent));
		} catch (Exception e) {
			BIFLogger.error(e);
		}
		
		//Removes user installation types that are not selected.
		removeUnusedUserInstallTypes(currentComponent,userInstallType);
		
		//Remove components that have previously been installed.
		removePreviouslyInstalledDependencies(currentComponent);
		
		//Places them in a list
		ArrayList<File> installedComponents = getPreviousInstallations(componentName);
		// With no earlier version on disk, nothing is compared and the queue keeps every remaining
		// entry.
		if(!installedComponents.isEmpty()){
			compareInstallations(currentComponent,installedComponents);
		}
		
		//Write the installation file to the previously installed directory.
		writeInstallationFile(PREVIOUSINSTALLS,currentComponent,componentName,userInstallType);
		
		//Check for copied files.
		if(get("-copiedFiles")!=null && Integer.valueOf(get("BIFAction")) < 4 && !Tools.isTrue(get("-installCompConfig")) && !Tools.isTrue(get("-installCompTest"))){
			// Only evaluated when -copiedFiles is set, because of the short-circuit. BIFAction
			// must then be numeric, or Integer.valueOf throws.
			put("-copiedFiles",get("-copiedFiles"));
		}
		if(get("-ootbFiles")!=null && Integer.valueOf(get("BIFAction")) < 4 && !Tools.isTrue(get("-installCompConfig")) && !Tools.isTrue(get("-installCompTest"))){
			put("-ootbFiles",get("-ootbFiles"));
		}
		
	}
	
	/**
	 * This method will remove user installed types that have not be selected from the installation file.
	 * @param currentComponent - Current component being installed.
	 * @param userInstallType - User defined installation types.
	 */
	protected void removeUnusedUserInstallTypes(Document currentComponent, String userInstallType){
		// Only the first install element is filtered.
		NodeList installTag = currentComponent.getElementsByTagName("install");	
		
		if((installTag.getLength() > 0) && installTag.item(0).hasChildNodes()){
			NodeList installChildren = installTag.item(0).getChildNodes();
			
			for(int i = 0 ; i < installChildren.getLength(); i++){
	
				// Text and comment nodes carry no attributes and are always kept.
				if(!installChildren.item(i).hasAttributes()){
					continue;
				}
				
				NamedNodeMap attributes = installChildren.item(i).getAttributes();
				for(int j=0; j < attributes.getLength(); j++){
					if(attributes.item(j).getNodeName().equalsIgnoreCase("option")){
						String installation = attributes.item(j).getNodeValue();

						// "all" keeps every entry. Otherwise the option value is split on commas
						// and matched against the selected type, so option="dev,test" is kept when
						// the type is "test".
						if(!userInstallType.equalsIgnoreCase("all") && !Tools.containerContains(userInstallType, installation.split(","))){
							BIFLogger.verbose(" - Removing "+installChildren.item(i).getNodeName()+" with option="+userInstallType);
							installChildren.item(i).getParentNode().removeChild(installChildren.item(i));
							// The node list is live; stay on the same index.
							i--;
							// The node is detached, so its remaining attributes are not checked.
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * This method will remove any previously installed dependencies.  This is NOT done by version but by the dependency's name.
	 * @param currentComponent - Current component being installed.
	 */
	protected void removePreviouslyInstalledDependencies(Document currentComponent){
		NodeList dependencyTags = currentComponent.getElementsByTagName("dependency");
		
	    // Nothing to remove.
		if (dependencyTags.getLength() < 1) return;
			
		try {		
			BIFProperties incrementalProps = new BIFProperties();
			// Shared with LDIFs and LoadBac, which store ldifN and loadBACFileN keys in the same
			// file. Only keys starting with "dependency" are used here. A missing file leaves the
			// list empty, so nothing is removed.
			File incrementalFile = new File(get("logLoc") + "_incremental.properties");
 		
			if (incrementalFile.exists()) {
				incrementalProps.load(incrementalFile);
			}
    
			ArrayList<String> depends = new ArrayList<String>();
    
			// The values are dependency names; the match is by name only, so a different version
			// of the same name is still removed.
			for (String property : incrementalProps.keySet()) {
				if (property.startsWith("dependency")) {
					depends.add(incrementalProps.get(property));
				}
			}
    
			if(!depends.isEmpty()){
				for(int i = 0; i < dependencyTags.getLength(); i++){
					NamedNodeMap attributes = dependencyTags.item(i).getAttributes();
	
					for(int j = 0 ; j < attributes.getLength(); j++){
	
						if(attributes.item(j).getNodeName().equalsIgnoreCase("name")){
							String value = attributes.item(j).getNodeValue();      
	
							if(depends.contains(value)){
								dependencyTags.item(i).getParentNode().removeChild(dependencyTags.item(i));
								// The node list is live; stay on the same index.
								i--;
							}
	
							// Only the first name attribute is checked, whether or not the node
							// was removed.
							break;
						}
					}
				}
			}
    
			// Once every dependency is gone, the enclosing dependencies element is removed too.
			if (currentComponent.getElementsByTagName("dependency").getLength() < 1) {
				Node dependencies = currentComponent.getElementsByTagName("dependencies").item(0);
				dependencies.getParentNode().removeChild(dependencies);
			}
		} catch (IOException e) {
			// Failed to load the property file, no dependencies will be removed.
			BIFLogger.error(e);
		}
  }
	
	/**
	 * This will return all previous installed BIF installs of other versions.
	 * @param componentName name of component to check for (prefix)
	 * @return ArrayList of installation files.
	 */
	protected ArrayList<File> getPreviousInstallations(String componentName){
		// Creating the directory on the first run makes listFiles return an empty array. The null
		// check below covers a failed mkdirs.
		if(!PREVIOUSINSTALLS.exists()){
			PREVIOUSINSTALLS.mkdirs();
		}		
		
		File[] installedArray = PREVIOUSINSTALLS.listFiles();
		ArrayList<File> installedComponents = new ArrayList<File>();
		
		if(installedArray!=null){
			for(File currentFile : installedArray){
				if(currentFile.getName().startsWith(componentName) && !currentFile.getName().contains(SDKVERSION)){
		                        installedComponents.add(currentFile);
				}
			}
		}
		
		return installedComponents;
	}
	
	/**
	 * This method will compare the installs against a list of installed BIF products. 
	 * @param currentComponent - The current loaded component.
	 * @param installedComponents - The list of prevously installed components.
	 */
	protected void compareInstallations(Document currentComponent, ArrayList<File> installedComponents){
		
		//Parse the XMLs.
		NodeList dependenciesTags = currentComponent.getElementsByTagName("dependency");
		
		if(dependenciesTags.getLength() > 0){
			for(int i =0; i < dependenciesTags.getLength(); i++){				
				for(File component:installedComponents){					
					// Each earlier file is parsed again for every dependency and every install
					// child, so the cost grows with both counts.
					if(DOMUtils.traverseNodes(dependenciesTags.item(i),Tools.fileToDocument(component, WTHOME.getAbsolutePath(), null))){
						dependenciesTags.item(i).getParentNode().removeChild(dependenciesTags.item(i));
						// The node list is live; stay on the same index.
						i--;
						break;
					}
				}
			}
		}
		
		NodeList installTags = currentComponent.getElementsByTagName("install");
		
		if((installTags.getLength() > 0) && installTags.item(0).hasChildNodes()){
			NodeList installChildren = installTags.item(0).getChildNodes();
			
			for(int i = 0 ; i < installChildren.getLength(); i++){
								
				for(File component: installedComponents){
					Document olderVersion = Tools.fileToDocument(component, WTHOME.getAbsolutePath(), null);
					NodeList install = olderVersion.getElementsByTagName("install");
					
					// Variable elements are never removed, even when an earlier install has the
					// same one.
					if(install.getLength() >= 1 && (!installChildren.item(i).getNodeName().equalsIgnoreCase("variable") && DOMUtils.traverseNodes(installChildren.item(i),install.item(0)))){
						installChildren.item(i).getParentNode().removeChild(installChildren.item(i));
						// The node list is live; stay on the same index.
						i--;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * This method will write the a file that represents the install queue allowing the developer to see what files will be installed.
	 * @param parentDirectory - directory to write file to.
	 * @param currentComponent - current loaded component.
	 * @param componentName - component name
	 * @param userInstallType - installation type for component.
	 * @return file
	 */
	protected File writeInstallationFile(File parentDirectory, Document currentComponent,String componentName,String userInstallType){
		// Writes componentName+SDKVERSION plus "-type.xml", or just ".xml" for "all". It returns
		// null if building or writing the file fails.
		NodeList installTag = currentComponent.getElementsByTagName("install");
				
		//Remove any duplicate #text elements
		if(installTag.getLength() > 0){
			BIFLogger.verbose("	writeInstallationFile - Contains Install");
			NodeList children = installTag.item(0).getChildNodes();
			// Collected first and removed afterwards, because the child list is live and removal
			// inside the loop would shift the indexes.
			ArrayList<Node> removal = new ArrayList<Node>();
			
			//Loop through all children.
			String previous = "";
			for(int i =0; i < children.getLength() ; i++){
				String nodeName = children.item(i).getNodeName();
				// The second and later node in any run of adjacent text nodes is dropped. Such
				// runs can be left behind after elements between them are removed.
				if(nodeName.equalsIgnoreCase("#text") && previous.equalsIgnoreCase("#text")){
					removal.add(children.item(i));
				}
				previous = nodeName;
			}
			
			//Remove all duplicates
			for(Node child : removal){
				child.getParentNode().removeChild(child);
			}
		}
	
		try{
			String fileName= componentName + SDKVERSION;
			
			if(!userInstallType.equalsIgnoreCase("all")){
				fileName+="-"+userInstallType+".xml";
			}
			else{
				fileName+=".xml";
			}
			
			File component = new File(parentDirectory,fileName);			
			//Convert the Document to a String, using local names without namespace prefixes.
			String stylesheet = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
					"<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">" +
					"<xsl:output method=\"xml\" version=\"1.0\" indent=\"no\"/>" +
					"<xsl:template match=\"*\">" +
					"<xsl:element name=\"{local-name()}\"><xsl:for-each select=\"@*\">" +
					"<xsl:attribute name=\"{local-name()}\"><xsl:value-of select=\".\"/></xsl:attribute>" +
					"</xsl:for-each><xsl:apply-templates/></xsl:element></xsl:template></xsl:stylesheet>"; 
			
			StreamSource xslSource = new StreamSource(new StringReader(stylesheet));
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer(xslSource);
			
			// Content of insert and replace elements is written as CDATA sections.
			transformer.setOutputProperty("cdata-section-elements", "insert replace");
			transformer.setOutputProperty("omit-xml-declaration", "yes");
			
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(currentComponent), new StreamResult(writer));
			String output = writer.getBuffer().toString();
			
			// println adds a line separator after the XML, and the platform default encoding is
			// used.
			PrintStream out = new PrintStream(new FileOutputStream(component));
			out.println(output);
			out.close();
			BIFLogger.writeline("	"+component.getAbsolutePath()+" Exists: "+component.exists(),BIFLogger.VERBOSE);
			return component;
		}catch(Exception e){
			BIFLogger.error(e);
			// The caller at the top of execute dereferences the result inside its try block, so a
			// null here only ends that step and is logged.
			return null;
		}
	}
}
