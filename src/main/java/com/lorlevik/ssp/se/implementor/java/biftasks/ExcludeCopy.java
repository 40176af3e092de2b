/*
 * Builds the file exclusion list for a copy step from DEVROOT/component.xml. Each attribute whose
 * name contains file on insert, alterProperties and ant elements is resolved to an existing file
 * and recorded relative to DEVROOT. The list, plus a pattern for any bifExt directory, is joined
 * with commas and stored under -fileExclusions through BIFMaster's put.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExcludeCopy extends BIFMaster {
	static String[] TAGS = {"insert","alterProperties", "ant"};
	
	public static void execution(){
		Document component = Tools.fileToDocument(new File(DEVROOT, "component.xml"), WTHOME.getAbsolutePath(), null);
		ArrayList<String> excludeFiles = new ArrayList<String>();
		for (String tag : TAGS) {
			NodeList excluded = component.getElementsByTagName(tag);
			for (int j=0; j<excluded.getLength(); j++){
				Node node = excluded.item(j);
				if (isComment(node.getNodeName()) || !node.hasAttributes()) continue;
				NamedNodeMap nodeMap = node.getAttributes();
				for (int n=0; n<nodeMap.getLength(); n++){
					String attName = nodeMap.item(n).getNodeName();
					String attValue = nodeMap.item(n).getNodeValue();
					// contains is case-sensitive, so names such as file or srcfile match, while
					// capitalised names match only when they equal file ignoring case, such as
					// File but not FileName.
					if (attName.equalsIgnoreCase("file")||attName.contains("file")){
						BIFLogger.verbose("\tTag: " + node.getNodeName()+"\tName: "+attName + "\tValue: "+attValue);
						attValue = replaceCorrespondingValuesReferences(attValue);
						// Tries the value as given, then relative to DEVROOT, then under
						// DEVROOT/codebase; a value matching none is left out.
						File tempFile = new File(attValue);
						if (!tempFile.exists())
							tempFile = new File(DEVROOT, attValue);
						if (!tempFile.exists())
							tempFile = new File(DEVROOT, "codebase" + File.separator + attValue);
						BIFLogger.verbose("\t\tNew Value: " + tempFile.getAbsolutePath());
						if (tempFile.exists()) {
							BIFLogger.verbose("\t\tExists");
							// Strips the DEVROOT prefix, so ${WTDEV}/src/a.xml is stored as
							// src/a.xml with platform separators, while files outside DEVROOT keep
							// their absolute path.
							attValue = tempFile.getAbsolutePath().replace(DEVROOT.getAbsolutePath() + File.separator, "");
							if (!excludeFiles.contains(attValue))
								excludeFiles.add(attValue);
						}
					}
				}
			}
		}
		excludeFiles.add("**" + File.separator + "bifExt" + File.separator + "**");
		String excludes = Tools.arrayListToString(excludeFiles, ',');
		put("-fileExclusions", excludes);
		
	}	
	private static boolean isComment(String name) {
		//#text and #comment are the node names of text and comment nodes
		return name.equalsIgnoreCase("#text")||name.equalsIgnoreCase("#comment");
	}
	/**
	 * Substitutes WTHOME or DEVROOT only for the spellings listed, then turns both slash kinds
	 * into File.separator; other spellings such as ${WtHome} stay as text.
	 */
	private static String replaceCorrespondingValuesReferences(String value){
		if (value.contains("${WTHOME}"))
			value = value.replace("${WTHOME}",WTHOME.getAbsolutePath());
		if (value.contains("${WT_HOME}"))
			value = value.replace("${WT_HOME}",WTHOME.getAbsolutePath());
		if (value.contains("${wthome}"))
			value = value.replace("${wthome}",WTHOME.getAbsolutePath());
		if (value.contains("${WTDEV}"))
			value = value.replace("${WTDEV}",DEVROOT.getAbsolutePath());
		if (value.contains("${wtdev}"))
			value = value.replace("${wtdev}",DEVROOT.getAbsolutePath());
		if (value.contains("${DEVROOT}"))
			value = value.replace("${DEVROOT}",DEVROOT.getAbsolutePath());
		if (value.contains("${devroot}"))
			value = value.replace("${devroot}",DEVROOT.getAbsolutePath());
		value = value.replace("\\", File.separator);
		value = value.replace("/", File.separator);
		return value;
	}
}
