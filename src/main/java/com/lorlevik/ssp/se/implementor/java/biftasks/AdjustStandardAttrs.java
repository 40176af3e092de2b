/*
 * Works out how many extra database columns each soft type needs for the soft attributes declared
 * in its load files, then runs the AddColumns script to create them. getValidLoadFiles picks the
 * SofttypeX20 load files and fills the child-to-top-parent maps. execution then examines each
 * DEVROOT file and its WTHOME copy and merges the results into COLUMNSTOADDTEMPORARY and
 * WTHOMECOLUMNSTOADD. calculateFinalAddColumnData turns the difference into COLUMNSTOADD,
 * removeExtraColumns subtracts the columns the database already has, and addColumns runs the
 * script. All state is static and shared between these calls, so the parent maps must be filled
 * before examineLoadFile runs.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.InstallationInput;
import com.lorlevik.ssp.se.implementor.java.biftasks.incremental.LoadFiles;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.sdk.ExecuteCommands;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All working state is held in static fields shared by the static methods. Settings, paths and
 * logging come through the inherited get, put, WTHOME, DEVROOT and related members. Only
 * findValidAttr is an instance method.
 */
public class AdjustStandardAttrs extends BIFMaster {

	/**
	 * Maps soft type name to Java type name to the number of columns still to add. It is filled by
	 * calculateFinalAddColumnData or replaced wholesale by an installation-input list.
	 * removeExtraColumns lowers it, and addColumns and displayColumns read it.
	 */
	protected static LinkedHashMap<String, LinkedHashMap<String, Integer>> COLUMNSTOADD = new LinkedHashMap<String, LinkedHashMap<String, Integer>>();
	/**
	 * Maps each counted Java type name to the short name the AddColumns script takes as a
	 * Name=count argument, for example String=2.
	 */
	protected static LinkedHashMap<String, String> JAVAOBJECTS = new LinkedHashMap<String, String>();
	/**
	 * Path is fixed when the class loads, so the name.version setting must already be readable
	 * then. Keys take the form softType|javaType, and each value is a column total recorded after
	 * a successful add.
	 */
	private static String ADDCOLUMNPROPERTYFILE = WTHOME + File.separator + "installer" + File.separator  +get("name.version") + File.separator + "BIF-" + get("name.version") + ".properties";

	/**
	 * Set to the .bat or .sh script by addColumns before any command list is built.
	 */
	private static String COLUMNSCOMMAND = "";
	/**
	 * Copy of execution's applyAdd flag. When false, columns are only calculated and described in
	 * the -columnsAdded setting.
	 */
	private static boolean APPLYADD = true;

	/**
	 * Child soft type name mapped to its direct parent, taken from the csvtypeParent element of
	 * each load file.
	 */
	public static LinkedHashMap<String, String> firstParentMap = new LinkedHashMap<String, String>();
	/**
	 * Child soft type mapped to the top parent that getParent reaches. examineLoadFile files a
	 * child's counts under this name.
	 */
	public static LinkedHashMap<String, String> lastParentMap = new LinkedHashMap<String, String>();
	/**
	 * Soft types that declared a non-blank parent, in the order their files were read. Nothing
	 * here clears it between runs.
	 */
	public static ArrayList<String> childList = new ArrayList<String>();
	/**
	 * Key is "topParent,attributeName". Nothing here clears it, so the second time any examined
	 * file declares the same pair, that attribute counts as a duplicate.
	 */
	private static LinkedHashMap<String, LinkedHashMap<String, Integer>> parentAttribiute = new LinkedHashMap<String, LinkedHashMap<String,Integer>>();

	/**
	 * Load-file key (a path ending in the file's base name) mapped to that file's settings. An
	 * "UNUSED" entry makes execution drop the file.
	 */
	public static LinkedHashMap<String, LinkedHashMap<String, String>> orderedMap = new LinkedHashMap<String, LinkedHashMap<String,String>>();

	/**
	 * Top parent mapped to Java type mapped to summed duplicate counts from the latest
	 * examineLoadFile call only. compareColumns reads it right after that call.
	 */
	public static LinkedHashMap<String, LinkedHashMap<String, Integer>> duplicateAttributeMap = new LinkedHashMap<String, LinkedHashMap<String,Integer>>();
	/**
	 * WTHOME paths matching DEVROOT load files that contributed new, non-duplicate LWC attributes.
	 * Each path is held once.
	 */
	public static ArrayList<File> WTHomeFilesSearch = new ArrayList<File>();

	/**
	 * Per soft type, the largest per-type counts seen in WTHOME copies of the load files.
	 * calculateFinalAddColumnData may raise an entry to the saved property value.
	 */
	protected static LinkedHashMap<String, LinkedHashMap<String, Integer>> WTHOMECOLUMNSTOADD = new LinkedHashMap<String, LinkedHashMap<String, Integer>>();
	/**
	 * Per soft type, the per-type counts from DEVROOT load files as merged by compareColumns. It
	 * also serves as the source of totals that saveAddColumnPropertyFileValue writes.
	 */
	protected static LinkedHashMap<String, LinkedHashMap<String, Integer>> COLUMNSTOADDTEMPORARY = new LinkedHashMap<String, LinkedHashMap<String, Integer>>();


	static {
		// The seven keys here match initializeTypes. The two identifier types map to the script's
		// reference names.
		JAVAOBJECTS.put("java.lang.String", "String");
		JAVAOBJECTS.put("java.lang.Long", "Long");
		JAVAOBJECTS.put("java.lang.Boolean", "Boolean");
		JAVAOBJECTS.put("java.sql.Timestamp", "Timestamp");
		JAVAOBJECTS.put("java.lang.Double", "Double");
		JAVAOBJECTS.put("com.lorlevik.core.meta.common.TypeInstanceIdentifier", "ObjectReference");
		JAVAOBJECTS.put("com.lorlevik.core.meta.common.impl.WCTypeInstanceIdentifier", "VersionReference");
	}

	/**
	 * Returns a new map on each call, so no two soft types share counters. Its seven keys also
	 * define which types examineLoadFile counts: a dataType outside them fails the containsKey
	 * test and adds nothing.
	 */
	public static LinkedHashMap<String, Integer> initializeTypes()
	{
		LinkedHashMap<String, Integer> types = new LinkedHashMap<String, Integer>();

		types.put("java.lang.String", 0);
		types.put("java.lang.Long", 0);
		types.put("java.lang.Boolean", 0);
		types.put("java.sql.Timestamp", 0);
		types.put("java.lang.Double", 0);
		types.put("com.lorlevik.core.meta.common.TypeInstanceIdentifier", 0);
		types.put("com.lorlevik.core.meta.common.impl.WCTypeInstanceIdentifier", 0);

		return types;
	}

	/**
	 * Collects the names of group-member attributes whose csvtypeContext names one of the
	 * document's type definitions. Each csvname and csvtypeContext element must hold a text child,
	 * because item(0) is read without a check.
	 */
	public ArrayList<String> findValidAttr(Document doc) {
		ArrayList<String> validAttrs = new ArrayList<String>();
		ArrayList<String> softTypes = new ArrayList<String>();

		// First pass: gather the csvname of every type definition as the set of accepted contexts.
		NodeList objectList = doc.getElementsByTagName("csvBeginTypeDefView");

		// Starts at 0, so every type definition in the document is a valid context.
		for (int i = 0; i < objectList.getLength(); i++) {
			NodeList childrenNodes = objectList.item(i).getChildNodes();

			for (int j = 0; j < childrenNodes.getLength(); j++) {
				if (childrenNodes.item(j).getNodeName().equalsIgnoreCase("csvname")) {
					softTypes.add(childrenNodes.item(j).getChildNodes().item(0).getNodeValue());
				}
			}
		}

		// Second pass: context and attr are reset for each group member, so values never carry
		// over from the previous one.
		NodeList groupList = doc.getElementsByTagName("csvBeginGroupMemberView");

		for (int i = 0; i < groupList.getLength(); i++) {
			NodeList childrenNodes = groupList.item(i).getChildNodes();
			String context = "";
			String attr = "";

			for (int j = 0; j < childrenNodes.getLength(); j++) {
				if (childrenNodes.item(j).getNodeName().equalsIgnoreCase("csvname")) {
					attr = childrenNodes.item(j).getChildNodes().item(0).getNodeValue();
				} else if (childrenNodes.item(j).getNodeName().equalsIgnoreCase("csvtypeContext")) {
					context = childrenNodes.item(j).getChildNodes().item(0).getNodeValue();
				}

				// The test sits inside the child loop, so it passes as soon as both a non-empty
				// name and an accepted context have been read, in either order. The contains check
				// keeps each name only once.
				if (softTypes.contains(context) && !validAttrs.contains(attr) && !attr.equals("")) {
					validAttrs.add(attr);
				}
			}
		}

		return validAttrs;
	}

	/**
	 * Parses one load file and returns the columns it needs per Java type, keyed by the soft
	 * type's top parent. It clears and refills duplicateAttributeMap and adds to parentAttribiute
	 * and WTHomeFilesSearch. An unparsable file, or one with no type definition, yields an empty
	 * map.
	 */
	public static LinkedHashMap<String, LinkedHashMap<String, Integer>> examineLoadFile(File softTypeLoadFile)
	{
		BIFLogger.debug("examineLoadFile: [{0}]", softTypeLoadFile.getAbsolutePath());

		LinkedHashMap<String, LinkedHashMap<String, Integer>> tempDuplicateAttributeMap = new LinkedHashMap<String, LinkedHashMap<String, Integer>>();
		LinkedHashMap<String, LinkedHashMap<String, Integer>> parentTempColumnsToAdd = new LinkedHashMap<String, LinkedHashMap<String, Integer>>();
		// Cleared here, at the start of each file, so that compareColumns sees only this file's
		// duplicates.
		duplicateAttributeMap.clear();		

		// Only attributes whose csvattDefClass equals this class (ignoring case) are counted in
		// the repeat check below.
		String defClassValid = "com.lorlevik.core.lwc.server.LWCFlexAttDefinition";

		File propFile = new File(get("-BIFLocation"), "java" + File.separator + "sdk" + File.separator + "sdk.properties");

		Document doc = Tools.fileToDocument(softTypeLoadFile, WTHOME.getAbsolutePath(), propFile);

		if (doc == null) {
			BIFLogger.debug("File not found: [{0}]", softTypeLoadFile.getAbsolutePath());

			return new LinkedHashMap<String, LinkedHashMap<String, Integer>>();
		}

		// get name of object that we are using attributes from
		NodeList objectList = doc.getElementsByTagName("csvBeginTypeDefView");
		// Only the first type definition is read. Every attribute in a file with several
		// definitions is counted under this one.
		Node objectType = objectList.item(0);

		if (objectType == null) {
			BIFLogger.debug("Not found csvBeginTypeDefView tag in document: [{0}]", doc);

			return new LinkedHashMap<String, LinkedHashMap<String, Integer>>();
		}

		String objectName = "";

		NodeList childrenNodes = objectType.getChildNodes();

		// The scan does not stop at the first match, so when several csvname children exist, the
		// last one names the object.
		for (int i = 0; i < childrenNodes.getLength(); i++) {
			if (childrenNodes.item(i).getNodeName().equalsIgnoreCase("csvname")) {
				objectName = childrenNodes.item(i).getChildNodes().item(0).getNodeValue();
				BIFLogger.debug("Found SofType: [{0}]", objectName);
			}
		}

		LinkedHashMap<String, LinkedHashMap<String, Integer>> tempColumnsToAdd = new LinkedHashMap<String, LinkedHashMap<String, Integer>>();

		// initializing structure
		if (!tempColumnsToAdd.containsKey(objectName)) {
			// The map is new, so this always seeds objectName with all seven types at zero. Later
			// get(objectName).get(type) calls then always find a number.
			tempColumnsToAdd.put(objectName, initializeTypes());
		}

		NodeList attributeList = doc.getElementsByTagName("csvBeginAttributeDefView");

		if (attributeList == null) {
			BIFLogger.debug("Not found csvBeginAttributeDefView tag in document: [{0}]", doc);

			return new LinkedHashMap<String, LinkedHashMap<String, Integer>>();
		}

		// Names of FloatingPoint attributes already mapped in this file. A repeated name keeps its
		// original class name as dataType, which is not an initializeTypes key, so it adds no
		// count.
		ArrayList<String> floaters = new ArrayList<String>();

		// Attribute name mapped to the column type or types it uses. It is filled only for LWC
		// attributes and is used only in the debug log near the end.
		LinkedHashMap<String, String> lfStandards = new LinkedHashMap<String, String>();

		// iterate through attributes in load file
		for (int i = 0; i < attributeList.getLength(); i++) {
			// All three values are reset for each attribute, so missing elements leave empty
			// strings rather than the previous attribute's values.
			NodeList attrChildren = attributeList.item(i).getChildNodes();
			BIFLogger.debug("Attribute: [{0}]", attrChildren);

			String dataName = ""; // attribute name
			String dataType = ""; // attribute type
			String defClass = ""; // attribute class
			boolean LWCFlexAttDefinition = false; // it is used to check if attribute type is LWC type

			// check node content
			for (int j = 0; j < attrChildren.getLength(); j++) {
				// The loop matches child element names ignoring case. An element that appears
				// twice keeps its last value.
				Node node = attrChildren.item(j);
				String nodeName = node.getNodeName();
				// Whitespace text nodes and empty elements are skipped so that the item(0) call
				// below always finds a child.
				if ((nodeName.equalsIgnoreCase("#text")) || (!node.hasChildNodes())) {
					continue;
				}

				String nodeValue = attrChildren.item(j).getChildNodes().item(0).getNodeValue();

				// we got Data Type
				if (nodeName.equalsIgnoreCase("csvdatatype")) {
					dataType = nodeValue;
					BIFLogger.debug("nodeName: {0} nodeValue (dataType): {1}", nodeName, dataType);
				} else if (nodeName.equalsIgnoreCase("csvattDefClass")) { // we got Attribute class
					defClass = nodeValue;
					BIFLogger.debug("nodeName: {0} nodeValue (defClass): {1}", nodeName, defClass);
				} else if (nodeName.equalsIgnoreCase("csvname")) { // we got Attribute name
					dataName = nodeValue;
					BIFLogger.debug("nodeName: {0} nodeValue (dataName): {1}", nodeName, dataName);
				}
			}

			boolean containsUnits = false; // it is set to change number of columns required for attribute

			             
			// if class of files is LWC type then set LWCFlexAttDefinition to true
			if (defClass.equalsIgnoreCase(defClassValid) && (!LWCFlexAttDefinition)) {                                                                              
				// Marks the attribute as LWC, so a new one causes its WTHOME counterpart to be
				// recorded further down.
				LWCFlexAttDefinition = true;                                                                                                                        
			}               

			// HYPERLINK - sets it to java.lang.String
			if ((dataType.equalsIgnoreCase("com.lorlevik.core.meta.common.Hyperlink"))) {

				// In this branch and in the Flex branches below, an LWC attribute's mapped type is
				// raised by one here, and the repeat check then reads the raised value and adds
				// one more. Example: a first FlexImage on a fresh type takes String from 0 to 1
				// here, and then to 2 below.
				if ((defClass.equalsIgnoreCase(defClassValid))) {
					dataType = "java.lang.String";

					int count = tempColumnsToAdd.get(objectName).get(dataType);
					count++;

					tempColumnsToAdd.get(objectName).put(dataType, count);
				}				
			} // FLOATING POINTS - sets it to java.lang.Long
			else if (dataType.equalsIgnoreCase("com.lorlevik.core.meta.common.FloatingPoint")) {
				// FloatingPoint becomes a Long column plus, through containsUnits, one Double
				// column. This happens only the first time a name is seen in the file.
				if (!floaters.contains(dataName)) {
					dataType = "java.lang.Long";
					containsUnits = true;
					floaters.add(dataName);
				}
			} // FLOATING POINTS WITH UNITS - sets it to java.lang.Long
			else if (dataType.equalsIgnoreCase("wt.units.FloatingPointWithUnits")) {
				// Unlike FloatingPoint, no name check is done here, so every occurrence gets a
				// Long column plus a Double column.
				dataType = "java.lang.Long";
				containsUnits = true;
			} // FLEXMULTIENTRY - sets it to java.lang.String
			else if (dataType.equalsIgnoreCase("com.lcs.wc.flextype.datatypes.FlexMultiEntry")) {
				if ((defClass.equalsIgnoreCase(defClassValid))) {  
					dataType = "java.lang.String";
					int count = tempColumnsToAdd.get(objectName).get(dataType);
					count++;

					tempColumnsToAdd.get(objectName).put(dataType, count);

				}				
			} // FlexUOM - sets it to java.lang.Double
			else if (dataType.equalsIgnoreCase("com.lcs.wc.flextype.datatypes.FlexUOM")) {
				if ((defClass.equalsIgnoreCase(defClassValid))) {  
					dataType = "java.lang.Double";

					int count = tempColumnsToAdd.get(objectName).get(dataType);
					count++;

					tempColumnsToAdd.get(objectName).put(dataType, count);

				}				
			} // FlexImage - sets it to java.lang.String
			else if (dataType.equalsIgnoreCase("com.lcs.wc.flextype.datatypes.FlexImage")) {
				if ((defClass.equalsIgnoreCase(defClassValid))) { 
					dataType = "java.lang.String";

					int count = tempColumnsToAdd.get(objectName).get(dataType);
					count++;

					tempColumnsToAdd.get(objectName).put(dataType, count);

				}			
			} // FlexSequence - sets it to java.lang.Long
			else if (dataType.equalsIgnoreCase("com.lcs.wc.flextype.datatypes.FlexSequence")) {
				if ((defClass.equalsIgnoreCase(defClassValid))) { 
					dataType = "java.lang.Long";
					int count = tempColumnsToAdd.get(objectName).get(dataType);
					count++;

					tempColumnsToAdd.get(objectName).put(dataType, count);

				}          
			} // FlexUserList - sets it to java.lang.Long
			else if (dataType.equalsIgnoreCase("com.lcs.wc.flextype.datatypes.FlexUserList")) {
				if ((defClass.equalsIgnoreCase(defClassValid))) {
					dataType = "java.lang.Long";

					int count = tempColumnsToAdd.get(objectName).get(dataType);
					count++;

					tempColumnsToAdd.get(objectName).put(dataType, count);
				}				
			}
			BIFLogger.debug(" type : [{0}] class : [{1}] name : [{2}] found.", dataType, defClass, dataName);

			// Checks for repeat data types
			if ((tempColumnsToAdd.get(objectName).containsKey(dataType)) && (defClass.equalsIgnoreCase(defClassValid))) {
				// count is the tentative new total. Example: String stands at 2, so count becomes
				// 3.
				int count = tempColumnsToAdd.get(objectName).get(dataType);              

				count++;   

				boolean duplicateAttribute = false;

				String par = null;

				if(lastParentMap.containsKey(objectName)){
					for (Map.Entry<String,String> parentKey : lastParentMap.entrySet()) {	
						if(objectName.equals(parentKey.getKey())) {
							par = parentKey.getValue();
						}
					}
				} else {
					par = objectName;
				}

				String parentAttributeKey = par + "," + dataName;					
				LinkedHashMap<String, Integer> tempval = new LinkedHashMap<String, Integer>();
				tempval.put(dataType, count);

				// The first sighting of a topParent,attribute pair records it. Any later sighting,
				// from this file or an earlier one, is a duplicate.
				if(!parentAttribiute.containsKey(parentAttributeKey)) {
					//create record to track parent name and attribute name
					parentAttribiute.put(parentAttributeKey,tempval);
				}

				else if(parentAttribiute.containsKey(parentAttributeKey)){							
					// A duplicate adds the whole tentative total, not 1, to the duplicate map.
					// Example: String at 2 gives count 3, so the duplicate total for String grows
					// by 3.
					duplicateAttribute = true;

					// Track duplicates to subtract to required table size						
					if(tempDuplicateAttributeMap.get(objectName) == null) {
						// The first duplicate for this object stores tempval itself, which holds
						// only the current type.
						tempDuplicateAttributeMap.put(objectName, tempval);	
					}

					else if(tempDuplicateAttributeMap.get(objectName).get(dataType) == null) {
						tempDuplicateAttributeMap.get(objectName).put(dataType, count);	
					}

					else {							
						Integer duplicateOldValue = tempDuplicateAttributeMap.get(objectName).get(dataType);
						Integer newValue = duplicateOldValue + count;
						tempDuplicateAttributeMap.get(objectName).put(dataType, newValue);
					}						
				}

				// check that we do not have duplicate attribute from different load file
				if(!duplicateAttribute) {
					// Duplicates leave the stored count unchanged. compareColumns later uses the
					// duplicate totals instead.
					tempColumnsToAdd.get(objectName).put(dataType, count);
				}

				// Only new LWC attributes cause the WTHOME counterpart of this file to be
				// recorded.
				if(!duplicateAttribute && LWCFlexAttDefinition) {
					// Path of this load file relative to its loadFiles folder
					int loadFilesIndex = softTypeLoadFile.toString().lastIndexOf("loadFiles" + File.separator);

					// The offset of 10 skips "loadFiles" plus a one-character separator. Example:
					// .../DEVROOT/loadFiles/a/b.xml yields a/b.xml. If the segment is absent,
					// lastIndexOf gives -1 and the substring starts at index 9.
					String relativeLoadFile = softTypeLoadFile.toString().substring(loadFilesIndex + 10);

					// Changing from DEVROOT to WTHOME
					File f = new File(WTHOME + File.separator + "loadFiles" + File.separator + relativeLoadFile);

					// Record the WTHOME counterpart of this load file
					if(!WTHomeFilesSearch.contains(f)) {
						// The contains check keeps each WTHOME file in the list only once.
						WTHomeFilesSearch.add(f);   
					}
				}

				// Unit-bearing attributes need one extra Double column. This is added even when
				// the attribute was a duplicate. Example: one FloatingPointWithUnits adds one Long
				// and one Double.
				if (containsUnits) {
					dataType = "java.lang.Double";

					count = tempColumnsToAdd.get(objectName).get(dataType) + 1;

					tempColumnsToAdd.get(objectName).put(dataType, count);
				}            
			}

			// Both column types are logged for unit attributes; for other LWC attributes only the
			// final mapped type is logged.
			if ((containsUnits) && (defClass.equalsIgnoreCase(defClassValid))) {
				lfStandards.put(dataName, "java.lang.Long,java.lang.Double");
			} else if ((defClass.equalsIgnoreCase(defClassValid))) {
				lfStandards.put(dataName, dataType);
			}              
			BIFLogger.debug("column data type: {0}", dataType);
		}

		// used to collect number of parent statistics to be added for keeping it under one key which is parent
		LinkedHashMap<String, Integer> tempValues = new LinkedHashMap<String, Integer>();

		// group the counts of a child type under its top-level parent type
		for(String childKey : tempColumnsToAdd.keySet()) {

			// tempColumnsToAdd holds only objectName, so this loop runs once. The result has a
			// single key: the top parent when lastParentMap knows objectName, and objectName
			// itself otherwise.
			if(lastParentMap.containsKey(childKey)) {

				for (Map.Entry<String,String> parentKey : lastParentMap.entrySet()) {	
					if(childKey.equals(parentKey.getKey())) {

						String parent = parentKey.getValue();

						// collecting number of parent statistics to be added
						for (Map.Entry<String, Integer> val : tempColumnsToAdd.get(childKey).entrySet()) {
							// tempValues is a copy of the counts, so later changes to
							// tempColumnsToAdd do not reach the returned map.
							tempValues.put(val.getKey(), val.getValue());                
						}                 

						// if not containing key that means that it is not yet added to new tempColumns
						if(!parentTempColumnsToAdd.containsKey(parent)) {
							// parentTempColumnsToAdd starts empty, so on the single pass this
							// branch stores the counts under the parent and leaves the loop.
							parentTempColumnsToAdd.put(parent, tempValues);                      
							break;
						} // if containing then search to update type value
						else if (parentTempColumnsToAdd.containsKey(parent)){
							for (Map.Entry<String, Integer> val : parentTempColumnsToAdd.get(parent).entrySet()) {
								for(Map.Entry<String, Integer> tempVal : tempValues.entrySet()) {
									if(val.getKey().equals(tempVal.getKey())) {
										Integer oldValue = val.getValue();
										Integer toAddValue = tempVal.getValue();

										parentTempColumnsToAdd.get(parent).put(val.getKey(), oldValue + toAddValue);
										break;
									}
								}
							}             
							break;
						}
					}
				} 
			} // if not present in lastparentmap then by default takes child
			else {
				// For a type without a recorded parent, the counts are stored under the type's own
				// name and the loop ends.
				if(!parentTempColumnsToAdd.containsKey(childKey)) {
					for (Map.Entry<String, Integer> val : tempColumnsToAdd.get(childKey).entrySet()) {
						tempValues.put(val.getKey(), val.getValue());                
					}   

					parentTempColumnsToAdd.put(childKey, tempValues);              
					break;

				} else if (!parentTempColumnsToAdd.containsKey(childKey)){                      
					continue;
				} else {

					for (Map.Entry<String, Integer> val : tempColumnsToAdd.get(childKey).entrySet()) {
						tempValues.put(val.getKey(), val.getValue());                 
					}  

					for (Map.Entry<String, Integer> val : parentTempColumnsToAdd.get(childKey).entrySet()) {

						for(Map.Entry<String, Integer> tempVal : tempValues.entrySet()) {

							if(val.getKey().equals(tempVal.getKey())) {                              
								Integer oldValue = val.getValue();                               
								Integer toAddValue = tempVal.getValue();                               
								parentTempColumnsToAdd.get(childKey).put(val.getKey(), oldValue + toAddValue);
								break;
							}
						}
					}                                             
					break;
				}
			}
		}

		// Duplicate totals are grouped under the same top parent as the counts, so that
		// compareColumns can look both up with the same key.
		if(!tempDuplicateAttributeMap.isEmpty()) {				
			LinkedHashMap<String, Integer> duplicateTempValues = new LinkedHashMap<String, Integer>();

			for(String childKey : tempDuplicateAttributeMap.keySet()) {				

				String parent = null;

				if(lastParentMap.containsKey(childKey)) {

					for (Map.Entry<String,String> parentKey : lastParentMap.entrySet()) {	
						if(childKey.equals(parentKey.getKey())) {								
							parent = parentKey.getValue();
							break;
						}
					}
				} // if not present in lastparentmap then by default takes child
				else {
					parent = childKey;
				}

				for (Map.Entry<String, Integer> val : tempDuplicateAttributeMap.get(childKey).entrySet()) {
					duplicateTempValues.put(val.getKey(), val.getValue());                
				}   

				// duplicateAttributeMap was cleared at the start of this call, so a parent is
				// missing on its first entry, and the copied map is stored as is.
				if(duplicateAttributeMap.get(parent) == null) {
					duplicateAttributeMap.put(parent, duplicateTempValues);                   
				}

				else if (duplicateAttributeMap.get(parent) != null){	

					// When a parent already has entries, totals for matching types are added and
					// new types are inserted.
					for (Map.Entry<String, Integer> entry : duplicateTempValues.entrySet()) {

						// check if the same type is found
						if(duplicateAttributeMap.get(parent).get(entry.getKey()) != null) {

							Integer newValue = entry.getValue();
							Integer oldValue = duplicateAttributeMap.get(parent).get(entry.getKey());

							duplicateAttributeMap.get(parent).put(entry.getKey(), newValue + oldValue);
						}
						// if not found then add new value						
						else {

							Integer newValue = entry.getValue();

							duplicateAttributeMap.get(parent).put(entry.getKey(), newValue);
						}
					}                                           
				}
			}
		}

		for (String key : lfStandards.keySet()) {
			BIFLogger.debug("\tStandard: {0}:\t\t{1}", key, lfStandards.get(key));
		}

		for (String key : parentTempColumnsToAdd.keySet()) {
			BIFLogger.debug("\tStandard: {0}:\t\t{1}", key, parentTempColumnsToAdd.get(key));
			for (String attributeData : parentTempColumnsToAdd.get(key).keySet()) {
				BIFLogger.debug("\tAttribute type: {0}:\t\t{1} - {2}", key, attributeData, parentTempColumnsToAdd.get(key).get(attributeData).toString());
			}
		}

		// Returns a map keyed by top parent whose counts include this file's non-duplicate
		// attributes.
		return parentTempColumnsToAdd;		
	}

	/**
	 * Follows childParent links from value until it reaches a name with no entry, and returns that
	 * name. Example: with A→B and B→C, getParent("A") goes to B, then C, and returns "C". The map
	 * must contain no cycle: with A→B and B→A, the recursion runs until a StackOverflowError.
	 */
	public static String getParent(String value, LinkedHashMap<String, String> childParent) {

		String checkParentTable = null;
		String initialCheckParentTable = null;

		if(initialCheckParentTable!=null) {
			BIFLogger.writeline("check parent table success for: [" + value + "] exiting method", BIFLogger.DEBUG);
			return value;
		}
		// A full-name match replaces value with its parent and recurses.
		if(childParent.containsKey(value)) {
			for (Map.Entry<String,String> entry1 : childParent.entrySet()) {
				if(childParent.containsKey(value) && entry1.getKey().equals(value)) {   
					BIFLogger.writeline("found long name as parent type", BIFLogger.DEBUG);
					value=entry1.getValue(); 
					checkParentTable = null;
					if(checkParentTable!=null) {
						BIFLogger.writeline("check parent table success for: [" + value + "] exiting method", BIFLogger.DEBUG);
						return value;
					}
					if(checkParentTable==null) {
						BIFLogger.writeline("check parent table failed for: [" + value + "] executing one more time", BIFLogger.DEBUG);
						return (getParent(value, childParent));
					}
				}
			}
		} else if (!childParent.containsKey(value)) {
			// When the full name has no entry, the part after the last dot is tried. Example:
			// "x.y.Shoe" matches the key "Shoe". With no dot, lastIndexOf gives -1 and the whole
			// string is used.
			int lastIndexOf = value.lastIndexOf(".");
			String lastIndexValue = value.substring(lastIndexOf + 1);
			for (Map.Entry<String,String> entry2 : childParent.entrySet()) {
				if(entry2.getKey().equals(lastIndexValue)) {
					BIFLogger.writeline("found short name [domain value] as parent type", BIFLogger.DEBUG);
					value=entry2.getValue();
					checkParentTable = null; 
					if(checkParentTable!=null) {
						BIFLogger.writeline("check parent table success for: [" + value + "] exiting method", BIFLogger.DEBUG);
						return value;
					}
					if(checkParentTable==null) {
						BIFLogger.writeline("check parent table failed for: [" + value + "] executing one more time", BIFLogger.DEBUG);
						return (getParent(value, childParent));
					}
				}

			}
		} 
		return value;
	}

	/**
	 * Merges one DEVROOT file's counts into COLUMNSTOADDTEMPORARY. It must run right after the
	 * examineLoadFile call that produced its argument, because the next call clears
	 * duplicateAttributeMap.
	 */
	protected static void compareColumns(LinkedHashMap<String, LinkedHashMap<String, Integer>> tempColumnsToAdd) {

		for (String key : tempColumnsToAdd.keySet()) {
			BIFLogger.writeline("tempColumnsToAdd key: " + key);

			for (Entry<String, Integer> columnData : tempColumnsToAdd.get(key).entrySet()) {
				BIFLogger.writeline("column type: " + columnData.getKey(), BIFLogger.DEBUG);
				BIFLogger.writeline("column number: " + columnData.getValue().toString(), BIFLogger.DEBUG);
			}
		}

		BIFLogger.writeline("###################################### ", BIFLogger.DEBUG);

		// Each key is a top parent, so files of sibling child types merge into one entry.
		for (String object: tempColumnsToAdd.keySet()) {
			BIFLogger.writeline("SoftType : [" + object + "]", BIFLogger.DEBUG);

			// go here only the first time
			if (COLUMNSTOADDTEMPORARY.get(object)== null) {
				// On the first sighting the returned map object itself is stored. examineLoadFile
				// builds a new map on each call, so this entry is not shared with later results.
				COLUMNSTOADDTEMPORARY.put(object, tempColumnsToAdd.get(object));
				BIFLogger.writeline("SoftType Not Found : [" + object + "] creating new map.", BIFLogger.DEBUG);
			} else {
				BIFLogger.writeline("SoftType Found : [" + object + "] updating existing map.", BIFLogger.DEBUG);

				//object is the same here
				LinkedHashMap<String, Integer> typeMap = tempColumnsToAdd.get(object);

				for (String type: typeMap.keySet()) {
					//if key is not there then add it
					if (COLUMNSTOADDTEMPORARY.get(object).get(type) == null) {
						COLUMNSTOADDTEMPORARY.get(object).put(type, typeMap.get(type));
						BIFLogger.writeline("DB type: [" + type + "] not found, creating new entry with value [" + typeMap.get(type) + "]. ", BIFLogger.DEBUG);

						// else incrementing only if new column is bigger than previous
					} else {
						//current --> old value
						int current = COLUMNSTOADDTEMPORARY.get(object).get(type).intValue();

						//newInt --> value to be added
						int newInt = tempColumnsToAdd.get(object).get(type).intValue();        

						// The duplicate total for this parent and type from the same file, or 0
						// when there is none.
						int duplicateInt = 0;

						// duplicateAttributeMap holds only the file that produced
						// tempColumnsToAdd, because execution passes examineLoadFile's result
						// straight in.
						if(!duplicateAttributeMap.isEmpty() && duplicateAttributeMap.get(object) != null && duplicateAttributeMap.get(object).get(type) != null) {
							duplicateInt = duplicateAttributeMap.get(object).get(type);
						}                  

						// update when no duplicates
						if(duplicateInt == 0 && newInt > current){
							// Without duplicates the larger count wins. Example: current 3 and new
							// 4 store 4; current 3 and new 2 keep 3.
							COLUMNSTOADDTEMPORARY.get(object).put(type, newInt);
							BIFLogger.writeline("DB type: [" + type + "] found, updating current[" + current + "] entry with value [" + newInt + "] - calculated value: [" + newInt + current + "]. ", BIFLogger.DEBUG);
						}
						// with duplicates, add the new count to the current one
						else if(duplicateInt > 0 && newInt + duplicateInt > current) {
							// With duplicates present, the new count is added to the current one
							// when new plus duplicates exceeds current. Example: current 3, new 2,
							// duplicates 3 gives 5 > 3, so 5 is stored.
							COLUMNSTOADDTEMPORARY.get(object).put(type, newInt + current);
							BIFLogger.writeline("DB type: [" + type + "] found, updating current[" + current + "] entry with value [" + newInt + "] - calculated value: [" + newInt + current + "]. ", BIFLogger.DEBUG);
						}                  
					}
				}
			}
		}

		BIFLogger.writeline("###################################### ", BIFLogger.DEBUG);

		for (String key : COLUMNSTOADDTEMPORARY.keySet()) {
			BIFLogger.writeline("COLUMNSTOADDTEMPORARY key: " + key);

			for (Entry<String, Integer> columnData : COLUMNSTOADDTEMPORARY.get(key).entrySet()) {
				BIFLogger.writeline("column type: " + columnData.getKey(), BIFLogger.DEBUG);
				BIFLogger.writeline("column number: " + columnData.getValue().toString(), BIFLogger.DEBUG);
			}
		}
	}

	/**
	 * This method will be used to compare attributes from soft type data from WTHOME files.
	 * A stored count is only changed when the new count is bigger than it.
	 *  
	 * @param tempColumnsToAdd map of soft type to attribute data types and the amount of attributes of each type
	 */
	protected static void WTHomeCompareColumns(LinkedHashMap<String, LinkedHashMap<String, Integer>> tempColumnsToAdd) {
		// A count that changes becomes the maximum. Example: stored 3 and new 5 give
		// 5, while stored 5 and new 3 keep 5.
		for (String object: tempColumnsToAdd.keySet()) {

			//go here only the first time
			if (WTHOMECOLUMNSTOADD.get(object)== null) {
				// Unlike compareColumns, this merge does not consult duplicateAttributeMap.
				WTHOMECOLUMNSTOADD.put(object, tempColumnsToAdd.get(object));
			} else {
				// object is the same here
				LinkedHashMap<String, Integer> typeMap = tempColumnsToAdd.get(object);

				for (String type: typeMap.keySet()) {

					//if key is not there then add it
					if (WTHOMECOLUMNSTOADD.get(object).get(type) == null) {
						WTHOMECOLUMNSTOADD.get(object).put(type, typeMap.get(type));

						// else incrementing only if new column is bigger than previous
					} else {

						//current --> old value
						int current = WTHOMECOLUMNSTOADD.get(object).get(type).intValue();

						//newInt --> value to be added
						int newInt = tempColumnsToAdd.get(object).get(type).intValue();

						// Counts from different WTHOME files never add up; only the largest is
						// kept.
						if (newInt > current)
							WTHOMECOLUMNSTOADD.get(object).put(type, newInt);                  
					}
				}
			}
		}
	}

	/**
	 * Lowers each COLUMNSTOADD count by the columns that the settings report already exist,
	 * clamping at zero. Soft types with no addColumns- setting are left unchanged.
	 */
	private static void removeExtraColumns() throws IOException {       

		// The databaseUtils target in bif.xml runs first; the addColumns- settings are read
		// afterwards, from getAll.
		ExecuteCommands.antCommandRun(new File(BIFTEMP + 
				File.separator + PACK + File.separator + "scripts" + File.separator + "bif.xml"),"databaseUtils");

		String[] tab = new String[10];

		LinkedHashMap<String, LinkedHashMap<String, Integer>> addColumns = new LinkedHashMap<String, LinkedHashMap<String, Integer>>();

		BIFProperties systemProperties = BIFMaster.getAll();

		for (String property : systemProperties.keySet()) {

			String value = systemProperties.get(property);

			// property format: addColumns-<wctype>-<javatype>

			if (property.startsWith("addColumns-")) {
				// Example: "addColumns-MyType-PTC_STR" gives wctype MyType and javatype PTC_STR.
				// Only parts 1 and 2 are used, so a name containing "-" is cut at the first
				// hyphen.
				String[] propSep = property.split("-");

				String wctype = propSep[1];
				String javatype = propSep[2];

				if (addColumns.containsKey(wctype)) {
					addColumns.get(wctype).put(javatype, Integer.valueOf(value));
				} else {
					LinkedHashMap<String, Integer> internal = new LinkedHashMap<String, Integer>();
					internal.put(javatype, Integer.valueOf(value));
					addColumns.put(wctype, internal);
				}
			}
		}

		// A soft type that is listed must also have objectRef and versionRef settings. Otherwise
		// intValue on a missing value throws NullPointerException and stops the method.
		for (String object : COLUMNSTOADD.keySet()) {

			if (!addColumns.containsKey(object)) {
				continue;
			}

			int objectRef = addColumns.get(object).get("objectRef").intValue();
			int versionRef = addColumns.get(object).get("versionRef").intValue();

			LinkedHashMap<String, Integer> standardCols = addColumns.get(object);

			for (String javaObject : COLUMNSTOADD.get(object).keySet()) {
				Integer javaObjectNum = COLUMNSTOADD.get(object).get(javaObject);

				if (javaObjectNum > 0) {
					String columnKey = "";
					boolean hash = true;
					boolean versionType = false;

					// The five value types use their PTC_ column keys, and the two identifier
					// types use objectRef or versionRef.
					if (javaObject.equals("java.lang.String")) {
						columnKey = "PTC_STR";
					} else if (javaObject.equals("java.lang.Long")) {
						columnKey = "PTC_LNG";
					} else if (javaObject.equals("java.lang.Boolean")) {
						columnKey = "PTC_BLN";
					} else if (javaObject.equals("java.sql.Timestamp")) {
						columnKey = "PTC_TMS";
					} else if (javaObject.equals("java.lang.Double")) {
						columnKey = "PTC_DBL";
					}

					if (javaObject.equals("com.lorlevik.core.meta.common.TypeInstanceIdentifier")) {
						hash = false;
					}

					if (javaObject.equals("com.lorlevik.core.meta.common.impl.WCTypeInstanceIdentifier")) {
						versionType = true;
					}

					int total = 0;
					// Exactly one branch matches each of the seven types. Example: 5 String
					// columns needed with PTC_STR=3 gives a total of 2.
					if (hash && !versionType) {
						total = javaObjectNum - standardCols.get(columnKey);
					} else if (!hash && !versionType) {
						total = javaObjectNum - objectRef;
					} else if (hash && versionType) {
						total = javaObjectNum - versionRef;
					}

					// Example: 2 needed with PTC_STR=4 gives -2, which is clamped to 0 so no
					// negative count reaches the script.
					if (total < 0) {
						total = 0;
					}

					// put on an existing key does not change the map's structure, so the iteration
					// over keySet continues.
					COLUMNSTOADD.get(object).put(javaObject, total);
					BIFLogger.writeline("\tChanging " + object + " -> " + javaObject + " total from " + javaObjectNum + " to " + total, BIFLogger.VERBOSE);

				}
			}
		}


	}

	/**
	 * Runs the AddColumns script once per soft type with a positive total, then once more in
	 * update mode. Returns true if any output line contains "Add columns failure.". Exceptions are
	 * logged and swallowed and do not change the result.
	 */
	private static boolean addColumns() {
		boolean result = false;

		// pick the platform script
		if (BIFMaster.get("os.name").contains("Windows")) {
			// os.name containing "Windows" selects the .bat script; every other OS gets the .sh
			// script.
			COLUMNSCOMMAND = WTHOME + File.separator + "bin" + File.separator + "AddColumns.bat";
		} else {
			COLUMNSCOMMAND = WTHOME + File.separator + "bin" + File.separator + "AddColumns.sh";
		}

		// Becomes true when any soft type had a positive count, even if its script run failed or
		// threw.
		boolean executeUpdate = false;

		String keyProp = null;
		// Example argument list: AddColumns.sh -a MyType String=2 Double=1.
		for (String windchillObject : COLUMNSTOADD.keySet()) {

			StringBuffer javaObj = new StringBuffer("");

			try {

				List<String> columnsCommand = new ArrayList<String>();

				columnsCommand.add(COLUMNSCOMMAND);
				columnsCommand.add("-a");
				columnsCommand.add(windchillObject);

				keyProp = windchillObject;

				int numOfCols = 0;
				for (String javaObject : COLUMNSTOADD.get(windchillObject).keySet()) {

					int tempNum = COLUMNSTOADD.get(windchillObject).get(javaObject);

					if (tempNum > 0) {

						numOfCols += tempNum;

						// Only positive counts become arguments; zero counts left by
						// removeExtraColumns are omitted.
						columnsCommand.add(JAVAOBJECTS.get(javaObject) + "=" + String.valueOf(tempNum));

						javaObj.append(javaObject + " ");

						executeUpdate = true;

					}
				}

				// A soft type whose counts are all zero runs no script and saves no properties.
				if (numOfCols > 0) {  
					// -f is added when the total reaches 99 columns or when enableAddColumnsForce
					// parses as true.
					if (numOfCols >= 99 || Boolean.valueOf(get("enableAddColumnsForce"))) {
						BIFLogger.writeline("AddColumn Force Parameter Added", BIFLogger.VERBOSE);
						columnsCommand.add("-f");
					}

					// The addColumnsProperties setting is passed as one extra argument, unchanged.
					if (get("addColumnsProperties") != null) {
						columnsCommand.add(get("addColumnsProperties"));
					}

					ProcessBuilder builder = new ProcessBuilder(columnsCommand);
					builder.redirectErrorStream(true);
					// The process starts before the command is logged.
					Process process = builder.start();

					CUSTOM_LOGGER.addCommandExecutionToDetailsPart(columnsCommand, "");
					BIFLogger.writeline(Tools.arrayListToString((ArrayList<String>) columnsCommand,' '),BIFLogger.VERBOSE);
					BIFLogger.writeline("");
					BIFLogger.writeline("Add columns command: " + columnsCommand);  

					BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));

					String s = null;

					// stdout is read to the end before waitFor, so the script cannot block on a
					// full output pipe. Error output is merged into this stream.
					while ((s = stdInput.readLine()) != null) {
						BIFLogger.writeline(s);
						// result is never reset, so after one failure the later soft types still
						// run but none of them save properties.
						if (s.contains("Add columns failure.")) {
							result = true;
						}
					}
					stdInput.close();
					process.waitFor();

					// The values saved are the DEVROOT totals from COLUMNSTOADDTEMPORARY, not the
					// number just added (a precomputed list adds it to the saved value), so the
					// next run subtracts the full total.
					if (!result) {
						// now save changes to property file
						saveAddColumnPropertyFileValue(windchillObject, COLUMNSTOADD.get(windchillObject));
					}
				}
			} catch (Exception e) {
				BIFLogger.writeline("Error adding column '" + javaObj + "' to Windchill Object '" + windchillObject + "'.");

				BIFLogger.writeline("Error: " + e.getLocalizedMessage());
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
			}
		}

		// The update run (-u -s) happens once, after all per-type runs.
		if (executeUpdate) {
			try {

				List<String> columnsCommand = new ArrayList<String>();

				columnsCommand.add(COLUMNSCOMMAND);
				columnsCommand.add("-u");
				columnsCommand.add("-s");

				// Flex PLM installations get the DB password passed to the update tool
				File fileCheck = new File(WTHOME.getCanonicalPath() + File.separator + "codebase" + File.separator + "instreg" + File.separator + "flexplm.ia");

				// The password arguments are added only when the flexplm.ia marker exists and
				// dbPassword is non-empty.
				if (fileCheck.exists()) {
					BIFLogger.writeline("Flex PLM functionality fix executed.", BIFLogger.VERBOSE);

					// this part will add parameter to authenticate user while executing update tool
					if (BIFMaster.get("dbPassword") != null && !BIFMaster.get("dbPassword").isEmpty()) {
						String authDBPassword = BIFMaster.get("dbPassword");
						columnsCommand.add("-DauthDBPassword=" + authDBPassword);
						columnsCommand.add("-DexitInstall=true");
					}
				}                                                           

				// hide the DB password in logged commands
				ArrayList<String> loggedCommand = new ArrayList<String>();
				for (String part : columnsCommand) {
					loggedCommand.add(part.startsWith("-DauthDBPassword=") ? "-DauthDBPassword=*****" : part);
				}

				BIFLogger.writeline("AddColumns command: " + loggedCommand, BIFLogger.INFO);
				BIFLogger.writeline("Please wait, action can take 20 min.", BIFLogger.INFO);

				BIFMaster.CUSTOM_LOGGER.addCommandExecutionToDetailsPart(loggedCommand, "");

				ProcessBuilder builder = new ProcessBuilder(columnsCommand);

				builder.redirectErrorStream(true); // merges error output into standard output

				Process process2 = builder.start();

				BIFLogger.writeline(Tools.arrayListToString(loggedCommand, ' '), BIFLogger.VERBOSE);

				BufferedReader stdInput = new BufferedReader(new InputStreamReader(process2.getInputStream()));

				String s = null;

				StringBuffer information = new StringBuffer("\n");

				// A failure line here also makes the method return true. information collects the
				// output but is not read afterwards.
				while ((s = stdInput.readLine()) != null) {
					BIFLogger.writeline(s);
					information.append(s + "\n");
					if (s.contains("Add columns failure.")) {
						result = true;
					}
				}

				stdInput.close();
				process2.waitFor();

			    // move the upgrade tool log next to the installer log
			    File upgrade = new File(get("execDirCat"), "upgrade_tool.log");
			    BIFLogger.writeline(upgrade.getAbsolutePath() + " - Exists: " + upgrade.exists(), BIFLogger.VERBOSE);
			    // The upgrade tool log is copied into the parent of the logLoc folder, then the
			    // original is deleted.
			    if (upgrade.exists()) {

			    	// copy into the parent directory of logLoc
			    	Tools.copy(upgrade, new File(get("logLoc")).getParentFile());
			    	upgrade.delete();
			    }

			} catch (Exception e) {
				BIFLogger.writeline("Error updating schema." + e.getLocalizedMessage());
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
			}
		}

		return result;
	}

	/**
	 * With toDisplay true, logs a header and a line for every type, including zero counts. With it
	 * false, collects only positive counts and stores the text in the -columnsAdded setting.
	 */
	public static void displayColumns(boolean toDisplay) {

		StringBuffer columnsAdded = new StringBuffer("");
		boolean printHeader = true;
		for (String x : COLUMNSTOADD.keySet()) {
			boolean header = true;

			// The header prints once, and only when at least one soft type exists.
			if (printHeader && toDisplay) {
				printHeader("addcolumns");
				CUSTOM_LOGGER.addDescription("Adding columns, which are needed for new soft-attributes created in loadFiles.");
				printHeader = false;
			}

			if (toDisplay) {
				BIFLogger.writeline("Windchill Object: " + x);
			}

			for (String y : COLUMNSTOADD.get(x).keySet()) {
				if (COLUMNSTOADD.get(x).get(y) > 0) {

					// In collect mode a soft type's name is written only before its first positive
					// count, so types with nothing to add do not appear.
					if (header && !toDisplay) {
						columnsAdded.append("\nWindchill Object: " + x);
						header = false;
					}

					String info = Tools.formatString("    Java Object: " + y + "  -  New Additional Columns:" + COLUMNSTOADD.get(x).get(y)).toString();

					if (toDisplay) {
						BIFLogger.writeline(info);
					}

					columnsAdded.append("\n" + info);

				} else {
					String info = Tools.formatString("    Java Object: " + y + "  -  No New Additional Columns required.").toString();

					if (toDisplay) {
						BIFLogger.writeline(info);
					}
				}
			}
		}

		if (columnsAdded.length() > 0 && !toDisplay) {
			// Newlines and tabs are replaced by placeholders so that the text fits in a single
			// setting value.
			String adjusted = columnsAdded.toString().replace("\n", "${line.separator}").replace("\t", "@BIFTAB@");
			put("-columnsAdded", adjusted);
		}
	}

	/**
	 * Returns the SofttypeX20 load files to examine, and fills childList, firstParentMap and
	 * lastParentMap as it goes. Returns null when loadsDir is unset.
	 */
	public static ArrayList<File> getValidLoadFiles() throws Exception {

		// A cached list from installation input returns at once; in that case the parent maps are
		// not built here.
		if (InstallationInput.contains("AdjustStandardAttrs.getValidLoadFiles")) {
			return (ArrayList<File>) InstallationInput.getInstallationObject("AdjustStandardAttrs.getValidLoadFiles");
		} else {

			// The parsed component is stored in LoadFromFile.COMPONENT before organizeLoadFiles
			// runs.
			ParseComponent component = new ParseComponent(DEVROOT, WTHOME, PACKAGEEXCLUDES, "install");
			new LoadFromFile();

			LoadFromFile.COMPONENT = component.componentParse("load");

			// Get devroot loadsDir
			String loadsDir = BIFMaster.get("loadsDir");
			if (loadsDir == null) {
				return null;
			} else {
				File lfDir = new File(loadsDir);
				LoadFromFile.LOADFILESDIR = lfDir;

				// Check if new loadFiles feature is enabled
				ArrayList<String> tempLoads = new ArrayList<String>();
				// When userConfigured includes "load", the DEVROOT file list comes from LoadFiles,
				// or from its cached copy. Otherwise every .xml file in loadsDir is used.
				if (Tools.propertyContainsValue(get("userConfigured"), "load")) {

					if (InstallationInput.contains("LoadFiles.getDevRootFiles()")) {
						tempLoads = (ArrayList<String>) InstallationInput.getInstallationObject("LoadFiles.getDevRootFiles()");
					} else {
						tempLoads = LoadFiles.getDevRootFiles();
					}
				} else { // If not proceed regular
					tempLoads = BIFMaster.getFileNames(lfDir, ".xml");
				}

				// Dumb copy of the List into a LinkedHashMap<String, Boolean> to be used as
				// input
				LinkedHashMap<String, Boolean> sortReady = new LinkedHashMap<String, Boolean>();
				// Every value is true. Keys keep their list order, and a repeated file name is
				// kept once.
				for (String lf : tempLoads) {
					sortReady.put(lf, true);
				}

				LinkedHashMap<String, LinkedHashMap<String, String>> loadFiles = LoadFromFile
						.organizeLoadFiles(sortReady);

				ArrayList<File> softTypes = new ArrayList<File>();

				// Each entry must carry a "Type" value; equalsIgnoreCase is called on it directly.
				for (String file : loadFiles.keySet()) {
					boolean executable = true;
					String installation = loadFiles.get(file).get("option");

					BIFLogger.writeline("\tFile:" + file + "\tInstallation: " + installation, BIFLogger.VERBOSE);

					if (installation != null) {
						String uit = get("userInstallType");

						BIFLogger.writeline("\tUIT: " + uit, BIFLogger.VERBOSE);

						// "all" keeps every file. Otherwise the user's install type must appear in
						// the comma-separated option list. Example: "server" keeps an option of
						// "client,server" and drops "client".
						if (!uit.equalsIgnoreCase("all") && !Tools.containerContains(uit, installation.split(","))) {
							executable = false;
						}
					}

					// Only files marked SofttypeX20 that passed the install-type filter are kept.
					if (loadFiles.get(file).get("Type").equalsIgnoreCase("SofttypeX20") && executable) {

						String fileAbsolutePath = loadFiles.get(file).get("AbsolutePath");

						// A missing WTHOME path is rewritten to DEVROOT. Example:
						// WTHOME/loadFiles/x.xml becomes DEVROOT/loadFiles/x.xml.
						if (!new File(fileAbsolutePath).exists()) {
							String loadFilesDirSuffix = "";

							// The "loadFiles" folder is tried before "loadfiles". With neither
							// present the suffix is empty and only the bare WTHOME prefix is
							// replaced.
							if (new File(DEVROOT, "loadFiles").exists()) {
								loadFilesDirSuffix = File.separator + "loadFiles";
							} else if (new File(DEVROOT, "loadfiles").exists()) {
								loadFilesDirSuffix = File.separator + "loadfiles";
							}

							fileAbsolutePath = fileAbsolutePath.replace(
									WTHOME.getAbsolutePath() + loadFilesDirSuffix,
									DEVROOT.getAbsolutePath() + loadFilesDirSuffix);
						} else {
							BIFLogger.writeline("fileAbsolutePath exists: " + fileAbsolutePath, BIFLogger.VERBOSE);
						}

						softTypes.add(new File(fileAbsolutePath));
					}
				}


				File propFile = new File(get("-BIFLocation"), "java" + File.separator + "sdk" + File.separator + "sdk.properties");

				for (File fileSoft : softTypes) {

					String parentKey = null;
					String parentValue = null;
					boolean hasParent = true;
					// Each kept file must parse and contain a csvBeginTypeDefView element, because
					// doc and objectType are used without null checks here.
					Document doc = Tools.fileToDocument(fileSoft, WTHOME.getAbsolutePath(), propFile);
					NodeList objectList = doc.getElementsByTagName("csvBeginTypeDefView");
					Node objectType = objectList.item(0);

					NodeList childrenNodes = objectType.getChildNodes();

					// hasParent starts true and is cleared only by a csvtypeParent element that is
					// empty, empty text, or a single space.
					for (int i = 0; i < childrenNodes.getLength(); i++) {
						if (childrenNodes.item(i).getNodeName().equalsIgnoreCase("csvtypeParent")) {									
							if(childrenNodes.item(i).hasChildNodes()) {
								parentValue = childrenNodes.item(i).getChildNodes().item(0).getNodeValue(); 	
								if(parentValue==null || parentValue.equals("") || parentValue.equals(" ")) {
									hasParent=false;
								}
							} else if(!childrenNodes.item(i).hasChildNodes()) {
								hasParent=false;
							} 
						}
					}

					// The last csvname child names the soft type, matching the rule in
					// examineLoadFile.
					for (int i = 0; i < childrenNodes.getLength(); i++) {
						if (childrenNodes.item(i).getNodeName().equalsIgnoreCase("csvname")) {
							parentKey = childrenNodes.item(i).getChildNodes().item(0).getNodeValue();
						} 
					}

					// Only types with a parent are listed, so types without one are absent from
					// lastParentMap and examineLoadFile files them under their own names.
					if(hasParent) {
						childList.add(parentKey);
						firstParentMap.put(parentKey, parentValue);
					}
				}

				// Each listed child is resolved to its top parent. A later duplicate in childList
				// overwrites the same lastParentMap key.
				for (String tmp : childList) {
					BIFLogger.writeline("searching parent for: [" + tmp + "]", BIFLogger.DEBUG);
					String WCtype = getParent(tmp, firstParentMap);
					BIFLogger.writeline("found parent: [" + WCtype + "]" + "for: [" + tmp + "]", BIFLogger.DEBUG);
					lastParentMap.put(tmp,WCtype);				
				}
				for (Entry<String, String> tmp : lastParentMap.entrySet()) {
					BIFLogger.writeline("Child: " + tmp.getKey() + " Parent: " + tmp.getValue());					
				}

				return softTypes;
			}
		}
	}

	/**
	 * This method is looking for all LoadFiles in DEVROOT which have soft-attributes
	 * and then adding certain amount of additional database columns based on found number of attributes with it type.
	 * 
	 * The attribute counts of each LoadFile in DEVROOT are compared with the same LoadFile in WTHOME; the difference
	 * is what needs to be added during the AddColumn step.
	 * 
	 * @param applyAdd this variable is to let us know if addColumn needed to be done after creation of all needed attributes and columns. Bulk solution.
	 *  True will add all columns to database and False will just create temporary values which identify amount of columns needed.
	 * @throws Exception
	 */
	public static void execution(boolean applyAdd) throws Exception {

		// The whole step is skipped when -BIFRecoveryAddColumns or sqlManual tests true or
		// addColumns tests false; then not even targetsExecuted is called.
		if (!Tools.isTrue(BIFMaster.get("-BIFRecoveryAddColumns")) && !Tools.isTrue(BIFMaster.get("sqlManual"))
				&& !Tools.isFalse(BIFMaster.get("addColumns"))) {

			APPLYADD = applyAdd;
			BIFLogger.verbose("-------------------- AddColumns Verbose Logging --------------------");

			// An empty properties file is created when none exists, so the loads below always find
			// a file.
			File AddColumnsPropertyFile = new File(ADDCOLUMNPROPERTYFILE);
			if (AddColumnsPropertyFile.exists()) {
				BIFLogger.debug("File '{0}' exist.", ADDCOLUMNPROPERTYFILE);
			} else {
				BIFLogger.debug("File '{0}' not exist.", ADDCOLUMNPROPERTYFILE);
				// mkdirs creates the installer/<name.version> folders first, so that createNewFile
				// can succeed.
				AddColumnsPropertyFile.getParentFile().mkdirs(); 
				AddColumnsPropertyFile.createNewFile();
				BIFLogger.debug("File '{0}' created.", ADDCOLUMNPROPERTYFILE);
			}

			// A precomputed list skips examining files and removeExtraColumns.
			// COLUMNSTOADDTEMPORARY then stays empty, so saveAddColumnPropertyFileValue adds
			// counts to the saved values.
			if (InstallationInput.getAddColumnsList()!=null && !InstallationInput.getAddColumnsList().isEmpty()) {

				COLUMNSTOADD = InstallationInput.getAddColumnsList();

				displayColumns(APPLYADD);

				if (APPLYADD) {
					// add addColumns
					if (addColumns()) {
						BIFMaster.put("-addColumnsError", "Error adding columns to database.");
					}
				}

			} else {
				ArrayList<File> softTypes = getValidLoadFiles();

				// With nothing to examine, a message from sdk.properties is logged and no target
				// is marked executed.
				if (softTypes == null || softTypes.isEmpty()) {
					BIFProperties propFile = new BIFProperties(new File(get("-BIFLocation"), 
							"java" + File.separator + "sdk" + File.separator + "sdk.properties"));
					BIFLogger.debug(propFile.get("error.missingLoadFiles"), false);
				} else {

					// Parent maps from installation input replace the ones just built. They must
					// be in place before examineLoadFile runs below.
					if (InstallationInput.contains("AdjustStandardAttr.firstParentMap")) {
						firstParentMap = (LinkedHashMap<String, String>) InstallationInput.getInstallationObject("AdjustStandardAttr.firstParentMap");
					}
					if (InstallationInput.contains("AdjustStandardAttr.lastParentMap")) {
						lastParentMap = (LinkedHashMap<String, String>) InstallationInput.getInstallationObject("AdjustStandardAttr.lastParentMap");
					}
					if (InstallationInput.contains("AdjustStandardAttr.childList")) {
						childList = (ArrayList<String>) InstallationInput.getInstallationObject("AdjustStandardAttr.childList");
					}


					// Logging only. EXTENSION_LENGTH characters are cut from the end of the name
					// to strip its extension.
					for (File file2 : softTypes) {
						String fileName = file2.getName();
						fileName = fileName.substring(0, fileName.length() - LoadFromFile.EXTENSION_LENGTH);
						BIFLogger.debug("fileName getValid: [{0}]", fileName);
					}

					if(!softTypes.isEmpty())
					{
						ArrayList<File> softTypesTemp =new ArrayList<File>();

						// orderedMap comes from installation input first, then from
						// LoadFromFile.prioritized. If neither is available it stays as it is, and
						// every file may then be dropped.
						if(InstallationInput.contains("LoadFromFile.prioritized")) {
							orderedMap = (LinkedHashMap<String, LinkedHashMap<String,String>>) InstallationInput.getInstallationObject("LoadFromFile.prioritized");
						} else if(LoadFromFile.prioritized != null) {
							orderedMap = LoadFromFile.prioritized;
						} else {
							BIFLogger.debug("orderedMap is empty: [{0}]", orderedMap);
						}

						for (File file2 : softTypes) {
							BIFLogger.debug("valid loadFile: [{0}]", file2.getAbsolutePath());

							// A file is kept only when some key's last path segment equals its
							// base name and that key's entry lacks "UNUSED". Example: a key ending
							// in Shoe matches Shoe.xml.
							for (String key : orderedMap.keySet()) {
								String fileName = file2.getName();
								fileName = fileName.substring(0, fileName.length() - LoadFromFile.EXTENSION_LENGTH);
								BIFLogger.debug("fileName: [{0}]", fileName);
								BIFLogger.debug("orderedMap key: [{0}]", key);

								if (key == null || key.isEmpty()) {
									continue;
								}
								// The key is split on File.separator, so keys must use the
								// platform's separator.
								int lastIndexOf = key.lastIndexOf(File.separator);
								String keyName = key.substring(lastIndexOf + 1);
								BIFLogger.debug("keyName: [{0}]", keyName);

								if (keyName.equals(fileName)) {
									if (orderedMap.get(key).get("UNUSED") != null) {
										BIFLogger.debug("unused loadFile: [{0}]", file2.getAbsolutePath());
										break;
									}
									BIFLogger.debug("loadFile added: [{0}]", file2.getAbsolutePath());
									softTypesTemp.add(file2);
									break;
								}
							}
						}
						softTypes =softTypesTemp;
						// When no file survives the filter, the step ends here; the target is
						// still marked executed if columns were to be applied.
						if (softTypes.isEmpty()) {

							BIFLogger.info("LoadFiles with SoftType declaration not found. Skipping AddColumns functionality.");

							BIFLogger.debug("No loadFiles with soft types found in DEVROOT. Skipping AddColumns.");

							if (applyAdd) {
								targetsExecuted("addColumns");
							}

							return;
						}
					}

					// Saved totals are loaded once. Later writes by saveAddColumnPropertyFileValue
					// do not change this copy.
					java.util.Properties addColumnsProperties = new java.util.Properties();
					InputStream is = new FileInputStream(AddColumnsPropertyFile);
					addColumnsProperties.load(is);
					is.close();

					// For each file, the DEVROOT copy is examined and merged before its WTHOME
					// copy, and each compare runs straight after its own examine, as
					// compareColumns requires.
					for (File devRootFile : softTypes)
					{
						BIFLogger.debug("Checking file in DEVROOT folder to get full amount of columns required by customization.");
						compareColumns(examineLoadFile(devRootFile));

						BIFLogger.debug("Checkign file in WTHOME folder to get previously created amount of columns by BIF.");
						// The WTHOME path is found by replacing the DEVROOT prefix in the absolute
						// path.
						File WTHOME_FILE = new File(devRootFile.getAbsolutePath().replace(DEVROOT.getAbsolutePath(), WTHOME.getAbsolutePath()));

						if (WTHOME_FILE.exists()) {
							WTHomeCompareColumns(examineLoadFile(WTHOME_FILE));
						}
					}

					// Every soft type and type counted in DEVROOT gets a final value. Types that
					// appear only in WTHOME are ignored.
					for (Entry<String, LinkedHashMap<String, Integer>> internalNameSoftType : COLUMNSTOADDTEMPORARY
							.entrySet()) {

						BIFLogger.debug("COLUMNSTOADDTEMPORARY map key : [{0}]", internalNameSoftType.getKey());

						// A soft type or type with no WTHOME data is treated as having 0 columns
						// created so far.
						if (WTHOMECOLUMNSTOADD.containsKey(internalNameSoftType.getKey())) {

							LinkedHashMap<String, Integer> wthomeAttributeData = WTHOMECOLUMNSTOADD.get(internalNameSoftType.getKey());

							BIFLogger.debug("WTHOME data found for key : [{0}]", internalNameSoftType.getKey());

							for (Entry<String, Integer> attributeType : internalNameSoftType.getValue().entrySet()) {

								BIFLogger.debug("attributeType: [{0}]", attributeType.getKey());

								if (wthomeAttributeData.containsKey(attributeType.getKey())) {
									int wtAttributeData = wthomeAttributeData.get(attributeType.getKey());
									BIFLogger.debug("attributeType found in WT_HOME data: [{0}]", attributeType.getKey());

									calculateFinalAddColumnData(internalNameSoftType.getKey(), attributeType.getKey(), attributeType.getValue(), wtAttributeData, addColumnsProperties);
								} else {
									BIFLogger.debug("attributeType NOT found in WT_HOME data: [{0}]", attributeType.getKey());
									calculateFinalAddColumnData(internalNameSoftType.getKey(), attributeType.getKey(), attributeType.getValue(), 0, addColumnsProperties);
								}
							}

						} else {
							BIFLogger.debug("WTHOME data NOT found for key : [{0}]", internalNameSoftType.getKey());

							for (Entry<String, Integer> attributeType : internalNameSoftType.getValue().entrySet()) {

								BIFLogger.debug("attributeType: [{0}]", attributeType.getKey());

								calculateFinalAddColumnData(internalNameSoftType.getKey(), attributeType.getKey(), attributeType.getValue(), 0, addColumnsProperties);

							}
						}
					}

					// The order is fixed: first subtract existing database columns, then report,
					// then add.
					removeExtraColumns();
					displayColumns(APPLYADD);

					if (APPLYADD) {
						// add addColumns
						if (addColumns()) {
							BIFMaster.put("-addColumnsError", "Error adding columns to database.");
						}
					}

					if (applyAdd) {
						targetsExecuted("addColumns");
					}
				}
			}

		}
	}

	/**
	 * Needed columns equal the DEVROOT count minus the larger of the WTHOME count and the saved
	 * property total, floored at 0. Example: DEVROOT 7, WTHOME 3, property 5 gives 7 - 5 = 2.
	 */
	private static void calculateFinalAddColumnData(String internalSoftTypeName, String attributeType, int DEVROOT_VALUE,
			int WTHOME_VALUE, java.util.Properties addColumnsProperties) {

		int valueFromProperty = 0;
		// The key is "softType|javaType", for example MyType|java.lang.String. A value that is not
		// an integer throws NumberFormatException.
		if (addColumnsProperties.containsKey(internalSoftTypeName + "|" + attributeType)) {
			valueFromProperty = Integer.parseInt(addColumnsProperties.get(internalSoftTypeName + "|" + attributeType).toString());

		}

		// now compare WTHOME value and Property file value and take bigger
		BIFLogger.writeline("WTHOME value = [" + WTHOME_VALUE + "] value from Property file = [" + valueFromProperty + "] ",BIFLogger.VERBOSE);

		// if AddColumns property shows higher value then switch to this value for further calculation.
		if (WTHOME_VALUE < valueFromProperty) {
			// The property total replaces the WTHOME count and is also written into
			// WTHOMECOLUMNSTOADD, creating the soft type entry if needed.
			BIFLogger.writeline("Value from AddColumn property file is higher than value from WTHOME files, switching.", BIFLogger.VERBOSE);
			WTHOME_VALUE = valueFromProperty;

			// also update data within WTHomeCols
			if(WTHOMECOLUMNSTOADD.get(internalSoftTypeName) == null) {
				LinkedHashMap<String, Integer> valueMap = new LinkedHashMap<>();
				valueMap.put(attributeType, valueFromProperty);
				WTHOMECOLUMNSTOADD.put(internalSoftTypeName, valueMap);
			} else {
				WTHOMECOLUMNSTOADD.get(internalSoftTypeName).put(attributeType, valueFromProperty);
			}
		}

		// then subtracting added columns from required number
		int finalValue = DEVROOT_VALUE - WTHOME_VALUE;

		// Example: DEVROOT 4 against a baseline of 5 gives -1, which is stored as 0.
		if (finalValue < 0) {
			BIFLogger.writeline(
					"Not possible but still better be sure. finalValue is lower than 0. So AddColumns should remove columns. Changing to 0 value.",
					BIFLogger.VERBOSE);
			finalValue = 0;
		}

		// A second call for the same soft type and type overwrites the earlier value; this is only
		// logged.
		if (COLUMNSTOADD.containsKey(internalSoftTypeName)) {

			if (COLUMNSTOADD.get(internalSoftTypeName).containsKey(attributeType)) {
				BIFLogger.writeline("Duplication in map for softype [" + internalSoftTypeName + "] and type [" + attributeType + "]", BIFLogger.DEBUG);
			}

			COLUMNSTOADD.get(internalSoftTypeName).put(attributeType, finalValue);
			BIFLogger.writeline(
					"Calculated [" + finalValue + "] columns for Soft Type [" + internalSoftTypeName + "] attribute type [" + attributeType + " ]");	

		} else {			
			COLUMNSTOADD.put(internalSoftTypeName,  new LinkedHashMap<String,Integer>());
			COLUMNSTOADD.get(internalSoftTypeName).put(attributeType, finalValue);
			BIFLogger.writeline(
					"Calculated [" + finalValue + "] columns for Soft Type [" + internalSoftTypeName + "] attribute type [" + attributeType + " ]");			
		}
	}

	/**
	 * Returns the live static map, not a copy, so changes made by the caller affect later steps.
	 */
	public static LinkedHashMap<String, LinkedHashMap<String, Integer>> getCOLUMNSTOADD() {
		return COLUMNSTOADD;
	}

	/**
	 * This method will update property file every time when 'addColumns' will be executed and will be successful.
	 * 
	 * @param softTypeInternalName internal name of soft type for which update will be made
	 * @param attributeTypes map whose attribute data types are saved with their counts from COLUMNSTOADDTEMPORARY,
	 *        or with their added counts onto the saved ones when that holds no entry for the soft type
	 * @throws IOException 
	 */
	public static void saveAddColumnPropertyFileValue(String softTypeInternalName, LinkedHashMap<String, Integer> attributeTypes) throws IOException {

		// Loads the whole file, updates only the keys for the given types, and writes every key
		// back. Keys for other types keep their earlier values.
		File fileBifProperties = new File(ADDCOLUMNPROPERTYFILE);

		java.util.Properties addColumnsProperties = new java.util.Properties();
		FileOutputStream fos = null;

		// A failed load throws IOException to the caller, while a failed write below is only
		// logged.
		InputStream is = new FileInputStream(fileBifProperties);
		addColumnsProperties.load(is);
		is.close();

		// Example: a COLUMNSTOADDTEMPORARY total of 7 saves 7 even if only 2 were just added. With
		// no such entry, a saved 5 plus 2 added saves 7.
		for (String attributeType : attributeTypes.keySet()) {
			String key = softTypeInternalName + "|" + attributeType;
			// A precomputed list (installation input) has no examined totals: the added count goes
			// onto the saved one.
			int total = COLUMNSTOADDTEMPORARY.containsKey(softTypeInternalName)
					? COLUMNSTOADDTEMPORARY.get(softTypeInternalName).get(attributeType).intValue()
					: Integer.parseInt(addColumnsProperties.getProperty(key, "0")) + attributeTypes.get(attributeType).intValue();
			// The value is stored as text, so calculateFinalAddColumnData can parse it on the next
			// run.
			addColumnsProperties.put(key, total + "");
		}
		try {      
			// The file at ADDCOLUMNPROPERTYFILE is rewritten from scratch with all loaded and
			// updated keys under the "AddColumns changes" comment header.
			fos = new FileOutputStream(ADDCOLUMNPROPERTYFILE);
			addColumnsProperties.store(fos,"AddColumns changes");
			fos.flush();
			fos.close();
		} catch (IOException e1) {
			BIFLogger.writeline("AddColumn functionality failed. Validate logs for details.");
			BIFLogger.writeline("Saving AddColumns property file failed. Validate immediately! " + e1.getLocalizedMessage(), BIFLogger.VERBOSE);
			StringWriter errors = new StringWriter();
			e1.printStackTrace(new PrintWriter(errors));
			BIFLogger.writeline(errors.toString(), BIFLogger.VERBOSE);
		}
	}
}
