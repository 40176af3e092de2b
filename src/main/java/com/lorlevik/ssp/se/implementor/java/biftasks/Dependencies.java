/*
 * Works out, for each load file record, which other load files must be installed before it, and
 * reorders the loads when BAC or Flex component entries are present. execute stores the load map,
 * destination directory and property file in shared static fields. It then takes each entry of the
 * dependencies table, selects the records whose Type matches, and passes them to the matching
 * depend method. Each depend method parses those files and the prerequisite-type files to XML,
 * matches names between them and writes the matching keys as a comma-separated Dependencies value
 * into the same map. dependenciesInstalled reads that value back, while executeBacAndFlex
 * separately renumbers and sorts the map by each record's order value.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Dependencies {
	
	protected static Properties DEPENDPROPERTIES = new Properties();
	/**
	 * Map from load file key to its attribute map (Type, AbsolutePath, order, Dependencies); set
	 * by execute or executeBacAndFlex and updated in place by the depend methods.
	 */
	protected static LinkedHashMap<String, LinkedHashMap<String, String>> LOADFILES = null;
	/**
	 * Destination directory and property file are passed to every Tools.fileToDocument call below;
	 * execute sets both before any depend method runs.
	 */
	protected static String DESTDIR = "";
	//Identify the dependencies of each file type, add new dependencies here
	protected static LinkedHashMap<String, String[]> dependencies = new LinkedHashMap<String, String[]>();
	static{dependencies.put("GroupUser", new String[]{"Group", "User"});
		// execute walks these keys in insertion order, so GroupUser records are handled first,
		// then Softtype, then OIR; each value lists the Type values whose files that key's records
		// are matched against.
		dependencies.put("Softtype", new String[]{"Attribute"});
		dependencies.put("OIR", new String[]{"Softtype"});
	}
	static File PROPFILE = null;
 
	/**
	 * Returns, in iteration order, the records of LOADFILES whose Type equals type exactly
	 * (case-sensitive); expects every record to carry a Type value, and the result holds the same
	 * inner maps, so writes through it reach LOADFILES.
	 */
	private static LinkedHashMap<String,LinkedHashMap<String, String>> getType(String type) {
		LinkedHashMap<String, LinkedHashMap<String, String>>  returnType = new LinkedHashMap<String, LinkedHashMap<String, String>>();
		for(String lf : LOADFILES.keySet()) {
			if (LOADFILES.get(lf).get("Type").equals(type))
				returnType.put(lf, LOADFILES.get(lf));
		}
		return returnType;
	}
	/**
	 * 
	 * @param oirs LinkedHashmap containing LoadFiles of type OIR
	 */
	private static void dependOIR(LinkedHashMap<String, LinkedHashMap<String, String>> oirs) {
		// Every Softtype record becomes a candidate prerequisite; putAll keeps one entry per key.
		LinkedHashMap<String, LinkedHashMap<String, String>> dependTypes = new LinkedHashMap<String, LinkedHashMap<String, String>>();
		// Reused across OIRs and cleared only after a value is written; it is still empty when
		// nothing matched, so no clearing is needed then.
		StringBuffer oirDependencies = new StringBuffer();
		oirDependencies.append("");
		for (String x : dependencies.get("OIR")) {
			dependTypes.putAll(getType(x));
		}
		for (String currentOIR : oirs.keySet()) {
			// The OIR's first className element names the type it targets; an OIR without one gets
			// no Dependencies value.
			Document doc = Tools.fileToDocument(new File(oirs.get(currentOIR).get("AbsolutePath")), DESTDIR, PROPFILE);
			NodeList nl = doc.getElementsByTagName("className");
			if (nl.getLength() < 1)
				continue;
			else {
				String className = nl.item(0).getTextContent();
				for (String currentDepends : dependTypes.keySet()) {
					doc = Tools.fileToDocument(new File(dependTypes.get(currentDepends).get("AbsolutePath")), DESTDIR, PROPFILE);
					String typeName = "";
					// The candidate's full name is built as parent|name, from name and path
					// elements or, for CSV-style files, from csvnodeName and csvparentHid; with an
					// empty parent the bare name is used, and a file with neither name tag is
					// skipped.
					if ((nl = doc.getElementsByTagName("name")).getLength() > 0) {
						String name = nl.item(0).getTextContent();
						if ((nl = doc.getElementsByTagName("path")).getLength()>0 && (nl.item(0).getTextContent() != null) && !nl.item(0).getTextContent().equals(""))
							typeName = nl.item(0).getTextContent() + "|" + name;
						else
							typeName = name;
					}
					else if ((nl = doc.getElementsByTagName("csvnodeName")).getLength() > 0) {
						String name = nl.item(0).getTextContent();
						if ((nl = doc.getElementsByTagName("csvparentHid")).getLength()>0 && (nl.item(0).getTextContent() != null) && !nl.item(0).getTextContent().equals(""))
							typeName = nl.item(0).getTextContent() + "|" + name;
						else
							typeName = name;
					}
					else
						continue;
					// Slashes or backslashes are also tried as | separators, so path a/b with name
					// C gives a/b|C and matches className a|b|C.
					if (typeName.equals(className) || typeName.replace("/", "|").equals(className) || typeName.replace("\\", "|").equals(className)) {
						oirDependencies.append(currentDepends + ",");
						// Stops at the first match, so an OIR depends on at most one Softtype
						// record.
						break;
					}
				}
				if (!oirDependencies.toString().equals("")) {
					if (oirDependencies.toString().endsWith(","))
						oirDependencies.deleteCharAt(oirDependencies.length()-1);
					// Writes into the shared record, replacing any earlier Dependencies value.
					LOADFILES.get(currentOIR).put("Dependencies", oirDependencies.toString());
					oirDependencies.delete(0, oirDependencies.length());
				}
			}
		}
	}
	/**
	 * Gives a Softtype a dependency on each Attribute record that defines at least one name it
	 * references: the Softtype's names come from ibaPath elements, or csvdefinition when none
	 * exist, and each Attribute record's from ibaName, or csvname. Unlike OIR matching, several
	 * Attribute records can be collected, giving values such as attrA,attrB.
	 */
	private static void dependSofttype(LinkedHashMap<String, LinkedHashMap<String, String>> softtypes) {
		LinkedHashMap<String, LinkedHashMap<String, String>> dependTypes = new LinkedHashMap<String, LinkedHashMap<String, String>>();
		StringBuffer sfDependencies = new StringBuffer();
		sfDependencies.append("");
		for (String x : dependencies.get("Softtype")) {
			dependTypes.putAll(getType(x));
		}
		for (String currentST : softtypes.keySet()) {
			Document doc = Tools.fileToDocument(new File(softtypes.get(currentST).get("AbsolutePath")), DESTDIR, PROPFILE);
			NodeList nl = null;
			ArrayList<String> attributesST = new ArrayList<String>();
			if ((nl = doc.getElementsByTagName("ibaPath")).getLength() > 0) {
				for (int i=0; i < nl.getLength(); i++){
					attributesST.add(nl.item(i).getTextContent());
				}
			}
			else if ((nl = doc.getElementsByTagName("csvdefinition")).getLength() > 0) {
				for (int i=0; i < nl.getLength(); i++){
					attributesST.add(nl.item(i).getTextContent());
				}
			}
			else
				continue;
			for (String currentDepend : dependTypes.keySet()) {
				// dependTypes only supplies keys here; the path is read from LOADFILES, which
				// holds the same record.
				doc = Tools.fileToDocument(new File(LOADFILES.get(currentDepend).get("AbsolutePath")), DESTDIR, PROPFILE);
				ArrayList<String> attributes = new ArrayList<String>();
				if ((nl = doc.getElementsByTagName("ibaName")).getLength() > 0) {
					for (int i=0; i < nl.getLength(); i++){
						attributes.add(nl.item(i).getTextContent());
					}
				}
				else if ((nl = doc.getElementsByTagName("csvname")).getLength() > 0) {
					for (int i=0; i < nl.getLength(); i++){
						attributes.add(nl.item(i).getTextContent());
					}
				}
				else
					continue;
				// find leaves both loops on the first shared name, so each Attribute record is
				// appended at most once per Softtype.
				boolean find = false;
				for (String st : attributesST) {
					for (String att : attributes) {
						if (st.equals(att)) {
							sfDependencies.append(currentDepend + ",");
							find = true;
							break;
						}
					}
					if (find)
						break;
				}
			}
			if (!sfDependencies.toString().equals("")) {
				if (sfDependencies.toString().endsWith(","))
					sfDependencies.deleteCharAt(sfDependencies.length()-1);
				LOADFILES.get(currentST).put("Dependencies", sfDependencies.toString());
				sfDependencies.delete(0, sfDependencies.length());
			}
		}
	}

	/**
	 * Applies the same matching to GroupUser records: all csvgroupName and csvuserName values of
	 * the record are compared with each Group or User record's csvgroupName values, or its
	 * csvnewUser values when it has none. A null document from Tools.fileToDocument is treated as
	 * having no names.
	 */
	private static void dependGroupUser(LinkedHashMap<String, LinkedHashMap<String, String>> containers) {
		LinkedHashMap<String, LinkedHashMap<String, String>> dependTypes = new LinkedHashMap<String, LinkedHashMap<String, String>>();
		StringBuffer sfDependencies = new StringBuffer();
		sfDependencies.append("");
		for (String x : dependencies.get("GroupUser")) {
			dependTypes.putAll(getType(x));
		}
		for (String currentCont : containers.keySet()) {
			Document doc = Tools.fileToDocument(new File(containers.get(currentCont).get("AbsolutePath")), DESTDIR, PROPFILE);
			NodeList nl = null;
			ArrayList<String> attributesST = new ArrayList<String>();
			if (doc != null && (nl = doc.getElementsByTagName("csvgroupName")).getLength() > 0) {
				for (int i=0; i < nl.getLength(); i++){
					attributesST.add(nl.item(i).getTextContent());
				}
			}
			// Not an else branch, so group and user names from one record are both collected.
			if (doc != null && (nl = doc.getElementsByTagName("csvuserName")).getLength() > 0) {
				for (int i=0; i < nl.getLength(); i++){
					attributesST.add(nl.item(i).getTextContent());
				}
			}
			// A record with no group or user names gets no Dependencies value.
			if (attributesST.size() < 1)
				continue;
			for (String currentDepend : dependTypes.keySet()) {
				doc = Tools.fileToDocument(new File(LOADFILES.get(currentDepend).get("AbsolutePath")), DESTDIR, PROPFILE);
				ArrayList<String> attributes = new ArrayList<String>();
				if (doc != null && (nl = doc.getElementsByTagName("csvgroupName")).getLength() > 0) {
					for (int i=0; i < nl.getLength(); i++){
						attributes.add(nl.item(i).getTextContent());
					}
				}
				else if (doc != null && (nl = doc.getElementsByTagName("csvnewUser")).getLength() > 0) {
					for (int i=0; i < nl.getLength(); i++){
						attributes.add(nl.item(i).getTextContent());
					}
				}
				else
					continue;
				boolean find = false;
				for (String st : attributesST) {
					for (String att : attributes) {
						if (st.equals(att)) {
							sfDependencies.append(currentDepend + ",");
							find = true;
							break;
						}
					}
					if (find)
						break;
				}
			}
			if (!sfDependencies.toString().equals("")) {
				if (sfDependencies.toString().endsWith(","))
					sfDependencies.deleteCharAt(sfDependencies.length()-1);
				LOADFILES.get(currentCont).put("Dependencies", sfDependencies.toString());
				sfDependencies.delete(0, sfDependencies.length());
			}
		}
	}
	
	/**
	 * Must run before the depend methods, which read the static fields set here; returns the same
	 * map it was given, with Dependencies values added in place, and skips types that have no
	 * records.
	 */
	public static LinkedHashMap<String, LinkedHashMap<String, String>> execute(LinkedHashMap<String, LinkedHashMap<String, String>> loads, String destDir, File propFile) {
		LOADFILES = loads;
		DESTDIR = destDir;
		PROPFILE = propFile;
		// Each table key reaches its method only through these equalsIgnoreCase branches; a key
		// without a branch is ignored.
		for (String depend : dependencies.keySet()) {
			LinkedHashMap<String, LinkedHashMap<String, String>> type = getType(depend);
			if (!type.isEmpty() && depend.equalsIgnoreCase("OIR"))
				dependOIR(type);
			else if (!type.isEmpty() && depend.equalsIgnoreCase("Softtype"))
				dependSofttype(type);
			else if (!type.isEmpty() && depend.equalsIgnoreCase("GroupUser"))
				dependGroupUser(type);
		}
		return LOADFILES;
	}
	
	/**
	 * Returns false and stores the list under failDepends when a listed dependency has an
	 * Installed value that is not true; a dependency with no Installed value counts as installed,
	 * and a load without Dependencies always passes. Example: Dependencies A,B with A true and B
	 * false stores " - B\n" and returns false. Every listed key must exist in loads.
	 */
	public static boolean dependenciesInstalled(LinkedHashMap<String, LinkedHashMap<String, String>> loads, String currentLoad) {
		boolean result = true;
		if (loads.get(currentLoad).get("Dependencies") != null) {
			StringBuffer notInstalled = new StringBuffer("");
			String[] depends = loads.get(currentLoad).get("Dependencies").split(",");
			for (String currentDepend : depends) {
				// Boolean.valueOf is true only for "true" ignoring case, so values such as yes or
				// 1 count as not installed.
				if (loads.get(currentDepend).get("Installed") != null &&
						Boolean.valueOf(loads.get(currentDepend).get("Installed"))==false)
					notInstalled.append(" - " + currentDepend + "\n");
			}
			if (notInstalled.length() > 0) {
				loads.get(currentLoad).put("failDepends", notInstalled.toString());
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * When any component entry has cdtype loadBAC or loadFlex, inserts each such entry at its
	 * order value and returns a new map sorted by order; otherwise returns loadFiles unchanged.
	 * Example: loads at orders 1,2,3 and a loadBAC entry with order 2 shift the loads to 1,3,4,
	 * place the BAC entry at 2 and give maxOrder 4.
	 */
	public static LinkedHashMap<String, LinkedHashMap<String, String>> executeBacAndFlex(LinkedHashMap<String, LinkedHashMap<String, String>> loadFiles, LinkedHashMap<String, LinkedHashMap<String, String>> componentLoad){
		//Sort the orders.
		LOADFILES = loadFiles;
		// Decided before any renumbering, so the shifting runs only when at least one BAC or Flex
		// entry exists; every component entry must carry a cdtype.
		boolean useNewMethodOfOrderLoading = false;
		Set<String> filePaths = componentLoad.keySet();	
		for (String path : filePaths) {
			String cdtype = componentLoad.get(path).get("cdtype");
			
			if (cdtype.equalsIgnoreCase("loadFlex")||cdtype.equalsIgnoreCase("loadBAC")){
				useNewMethodOfOrderLoading = true;
				break;
			}
		}
		int maxOrder = 0;
		if (useNewMethodOfOrderLoading){
			for (String path : filePaths) {
				LinkedHashMap<String, String> attributes = componentLoad.get(path);
				String cdtype = attributes.get("cdtype");
				if (cdtype.equalsIgnoreCase("loadBAC")||cdtype.equalsIgnoreCase("loadFlex")){
					String file = attributes.get("file");
					String order = attributes.get("order");
					int orderNumber = Integer.parseInt(order);
					if (orderNumber > maxOrder){
						maxOrder = orderNumber;
					}
					// Shifts every load at or after the inserted position up by one and tracks the
					// highest number so the sort loop covers it; entries inserted earlier are in
					// loadFiles too, so later inserts shift them as well.
					Set<String> loadFilesKeySet = loadFiles.keySet();
					for (String loadFilePath : loadFilesKeySet){
						LinkedHashMap<String, String> attrLoadFiles = loadFiles.get(loadFilePath);
						String orderLoadFile = attrLoadFiles.get("order");	
						// The scan stops at the first load with no order, leaving any loads after
						// it unshifted.
						if (orderLoadFile== null ||orderLoadFile.isEmpty())
							break;
						else {
							int orderLoadFileNumber = Integer.parseInt(orderLoadFile);

							
							if (orderLoadFileNumber >= orderNumber){
								orderLoadFileNumber++;
								if (orderLoadFileNumber > maxOrder)
									maxOrder = orderLoadFileNumber;
								attrLoadFiles.put("order", String.valueOf(orderLoadFileNumber));
								
							}
						}
									
					}
					// LOADFILES is loadFiles here, so the inserted entry joins the map that later
					// inserts renumber.
					LOADFILES.put(path, attributes);
				}

					
			}
			
			LinkedHashMap<String, LinkedHashMap<String, String>> sortedFiles = new LinkedHashMap<String, LinkedHashMap<String, String>>();
			Set<String> filesKeySet = LOADFILES.keySet();
			
			// For each number from 0 to maxOrder the first record with that order is taken;
			// records without an order are left out, and when two share a number only the first in
			// iteration order is kept.
			for (int i = 0; i <= maxOrder; i++){
				for (String path : filesKeySet) {
					LinkedHashMap<String, String> attributes = LOADFILES.get(path);
					String order = attributes.get("order");
					if (order == null || order.isEmpty())
						continue;
					int orderNumber = Integer.parseInt(order);
					if (orderNumber == i){
						sortedFiles.put(path, attributes);
						break;
					}
				}
			}
			// Replaces the shared static map with the sorted copy.
			LOADFILES = sortedFiles;
		}
		return LOADFILES;
	}
}
