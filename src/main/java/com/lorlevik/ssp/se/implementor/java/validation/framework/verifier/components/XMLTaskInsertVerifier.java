package com.lorlevik.ssp.se.implementor.java.validation.framework.verifier.components;

import com.lorlevik.ssp.se.implementor.java.biftasks.XMLTask;
import com.lorlevik.ssp.se.implementor.java.utilities.DOMUtils;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * For each applicable xmltask in component.xml, checks that every element it inserts is present in
 * the destination file, with one pass or failure per element.
 */
public class XMLTaskInsertVerifier extends ComponentVerifier
{
	/**
	 * This method finds the destDir and destFile attributes from the file being parsed, and builds the File object once the user install type has been checked against.
	 * 
	 * @param xmltask The xmltask node to read the attributes from.
	 * 
	 * @return The destination file, or null if the node has no attributes or does not apply to the user install type.
	 */
	private File translateNode(Node xmltask)
	{
		File destFile = null;
		LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
		
		if(xmltask.hasAttributes())
		{
			NamedNodeMap attr = xmltask.getAttributes();
			
			for(int i = 0; i < attr.getLength(); i++)
			{
				// option lists install types separated by commas. Unless the user type is "all" or
				// listed, the node is skipped, and attributes read before option are discarded.
				if(attr.item(i).getNodeName().equalsIgnoreCase("option") && !USERINSTALLTYPE.equalsIgnoreCase("all") && !Tools.propertyContainsValue(USERINSTALLTYPE, attr.item(i).getNodeValue().split(",")))
				{
					attributes = null;
					break;
				}
				else
				{
					attributes.put(attr.item(i).getNodeName(), attr.item(i).getNodeValue());
				}
			}
			
			if(attributes != null)
			{
				// destDir is required here; a home token is replaced by WTHOME, otherwise the path
				// is relative to WTHOME.
				String destDir = attributes.get("destDir");
				String changeHome = "";

				if(destDir.contains("${wthome}"))
				{
					changeHome = "${wthome}";
				}
				else if(destDir.contains("${WTHOME}"))
				{
					changeHome = "${WTHOME}";
				}
				else if(destDir.contains("${wt_home}"))
				{
					changeHome = "${wt_home}";
				}
				else if(destDir.contains("${WT_HOME}"))
				{
					changeHome = "${WT_HOME}";
				}

				if(!changeHome.equals(""))
				{
					destDir = destDir.replace(changeHome, WTHOME.getAbsolutePath());
				}
				else
				{
					destDir = Tools.fileSeparated(WTHOME.getAbsolutePath() + File.separator + destDir);
				}
				
				destFile = new File(destDir, attributes.get("destFile"));
			}
			
			return(destFile);
		}
		else
		{
			return(destFile);
		}
	}

	/**
	 * This runs when a ComponentVerifier is called using the main() method. This dictates which components are verified by this verification class.
	 * It is overridden in each of the Verification classes. 
	 */
	@Override
	protected void verify()
	{
		// Placeholders come from BIFLOCATION's sdk.properties, not the TEMPDIR copy.
		File propFile = new File(BIFLOCATION, "java" + File.separator + "sdk" + File.separator + "sdk.properties");
		Document component = Tools.fileToDocument(new File(DEVROOT, "component.xml"), WTHOME.getAbsolutePath(), propFile);
		NodeList xmltasks = component.getElementsByTagName("xmltask");

		// One XMLTask is configured once and reused. reset() follows each extraction before the
		// next node.
		XMLTask xmlTaskObject = new XMLTask();
		xmlTaskObject.setProject(CURRENTPROJECT);
		xmlTaskObject.setPackageExcludes(PACKAGEEXCLUDES);
		xmlTaskObject.setTaskName("xmltaskVerifier");
		xmlTaskObject.setBaseBuild(DEVROOT);
		xmlTaskObject.setTempDir(TEMPDIR);
		xmlTaskObject.setDestDir(WTHOME);
		
		for(int i = 0; i < xmltasks.getLength(); i++)
		{
			File destXML = translateNode(xmltasks.item(i));
			
			if(destXML != null)
			{
				List<NodeList> insertData = xmlTaskObject.extractInsertText(xmltasks.item(i));
				xmlTaskObject.reset();

				for(NodeList insert: insertData)
				{
					for(int j = 0; j < insert.getLength(); j++)
					{
						// DOM names beginning with "#" are text, comment or CDATA nodes and are
						// skipped.
						if(!insert.item(j).getNodeName().startsWith("#"))
						{
							// The destination is re-parsed for every inserted element.
							if(!DOMUtils.traverseNodes(insert.item(j), Tools.fileToDocument(destXML, WTHOME.getAbsolutePath(), propFile)))
							{
								// The WTHOME prefix is stripped so the message shows a path
								// relative to WTHOME.
								ERRORLOGGER.append(Tools.formatString(" - File '" + destXML.getAbsolutePath().replace(WTHOME + File.separator, "") + "' does not contain the section indecated in the xmltask tag of component.xml starting with element '" + insert.item(j).getNodeName() + "'.\n"));

								FAILURES++;
							}
							else
							{
								PASSES++;
							}
						}
					}
				}
			}
		}
	}
}
