/*
 * Fills the shared property store with component identity and version values read from
 * component.xml under DEVROOT. The root element supplies name and description, the first version
 * element supplies major, minor, point and buildCode, and the first windchill element supplies
 * release, dateCode and installSequence. Missing buildCode and release number then get defaults.
 * Without the file, project mode stores a fixed value set instead, and any other mode adds
 * nothing.
 */
package com.lorlevik.ssp.se.implementor.java.sdk;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.util.LinkedHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class VersionGenerate extends BIFMaster{
	
	/**
	 * Loads values from a component file and sets values that are not supplied to be a static value.
	 */
	public static void execution() {
		
		// Gathering Values from the Component.xml file if it exists
		LinkedHashMap<String,String> version = new LinkedHashMap<String,String>();
		// When this file is absent, control falls through to the MODE check, so the defaults set
		// below apply only when the file exists.
		File componentFile = new File(DEVROOT,"component.xml");
		if(componentFile.exists()) {
			// Creating Document Object from the XML File
			Document COMPONENTDOC = Tools.fileToDocument(componentFile,WTHOME.getAbsolutePath(),null);
			NamedNodeMap nameMap = COMPONENTDOC.getDocumentElement().getAttributes();
			
			// Going through the core attributes
			for(int j=0;j<nameMap.getLength();j++) {
				String attName = nameMap.item(j).getNodeName();
				// Attribute names are matched case-insensitively, so "Name" also matches; root
				// attributes other than name and description are ignored.
				if(attName.equalsIgnoreCase("name"))
					version.put("COMPONENT.system.name", nameMap.item(j).getNodeValue());
				else if(attName.equalsIgnoreCase("description"))
					version.put("COMPONENT.system.description", nameMap.item(j).getNodeValue());
			}
			
			// Capturing the Version Information
			NodeList versionList = COMPONENTDOC.getElementsByTagName("version");
			// Only the first version element is read, and none at all leaves major, minor and
			// point unset.
			if(versionList.getLength()>0) {
				NamedNodeMap versionMap = versionList.item(0).getAttributes();
				for(int j=0;j<versionMap.getLength();j++) {
					String attName = versionMap.item(j).getNodeName();
					if(attName.equalsIgnoreCase("major"))
						version.put("COMPONENT.system.major", versionMap.item(j).getNodeValue());
					else if(attName.equalsIgnoreCase("minor"))
						version.put("COMPONENT.system.minor", versionMap.item(j).getNodeValue());
					else if(attName.equalsIgnoreCase("point"))
						version.put("COMPONENT.system.point", versionMap.item(j).getNodeValue());
					else if(attName.equalsIgnoreCase("buildCode"))
						version.put("COMPONENT.system.buildCode", versionMap.item(j).getNodeValue());
				}
			}
			
			// Capturing Windchill Release and Date Code Information
			NodeList windchillList = COMPONENTDOC.getElementsByTagName("windchill");
			if(windchillList.getLength()>0) {
				NamedNodeMap windchillMap = windchillList.item(0).getAttributes();
				for(int j=0;j<windchillMap.getLength();j++) {
					String attName = windchillMap.item(j).getNodeName();
					// installSequence is stored under COMPONENT.release.number rather than a
					// support key, so the "00" default below fills in only when this attribute is
					// absent.
					if(attName.equalsIgnoreCase("release"))
						version.put("COMPONENT.support.release", windchillMap.item(j).getNodeValue());
					else if(attName.equalsIgnoreCase("dateCode"))
						version.put("COMPONENT.support.dateCode", windchillMap.item(j).getNodeValue());
					else if(attName.equalsIgnoreCase("installSequence"))
						version.put("COMPONENT.release.number", windchillMap.item(j).getNodeValue());
				}
			}
			
			// Setting Default Values to some of the Component Properties
			if(version.get("COMPONENT.system.buildCode")==null)
				version.put("COMPONENT.system.buildCode","0");
			
			if(version.get("COMPONENT.release.number")==null)
				version.put("COMPONENT.release.number","00");
		} else if(MODE.equalsIgnoreCase("project")) {

			// Used for Project creation mode only
			version.put("COMPONENT.system.name","PROJECTCREATION");
			// These fixed values stand in for the ones that would otherwise come from
			// component.xml.
			version.put("COMPONENT.system.major","1");
			version.put("COMPONENT.system.minor","0");
			version.put("COMPONENT.system.point","0");
			version.put("COMPONENT.system.buildCode","0");
			version.put("COMPONENT.support.release","10");
			version.put("COMPONENT.support.dateCode","F000");
			version.put("COMPONENT.release.number","1");
		}
		// All values reach the store through this single call; if neither branch ran, the map is
		// empty and nothing changes.
		putAll(version);
		
	}
}
