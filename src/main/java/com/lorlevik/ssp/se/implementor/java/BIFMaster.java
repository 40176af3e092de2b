/*
 * Holds the build's global settings in static fields, filled from JVM system properties when the
 * class loads, and offers a key/value store that layers system properties over a properties file
 * in the compile destination folder. get checks system properties, then an optional caller map,
 * then the file, copying file hits into system properties; put, putAll and remove write to both
 * layers. Other helpers list files by extension with package exclusions, print target headers into
 * the log and report, append executed target names to a temp file, and collect error messages.
 */
package com.lorlevik.ssp.se.implementor.java;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.sdk.Main;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;
import com.lorlevik.ssp.se.implementor.java.utilities.report.InstallReportGenerator;
import com.lorlevik.ssp.se.implementor.java.utilities.report.ReportDistGenerator;
import com.lorlevik.ssp.se.implementor.java.utilities.report.ReportGenerator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Container of all settings:<br/>
 * - System level properties (System.getProperty) <br/>
 * - File level properties (BIFCurrentProperties.properties)
 * 
 */

public class BIFMaster {
	
	public static File DEVROOT;
	public static File WTHOME;
	public static File OSTEMP;
	public static File BIFTEMP;
	public static String MODE;
	public static String PACKAGEEXCLUDES;
	public static String PACK="com"+File.separator+"lorlevik"+File.separator+"ssp"+File.separator+"se"
			+File.separator+"implementor";
	
	public static File BIFSCRIPT;
	protected static File PROPERTIES;
	public static ReportGenerator CUSTOM_LOGGER;
	
	static{
		// get reads PROPERTIES, which systemChecker assigns, so this call has to come first.
		systemChecker();
		// The install report is used only in install mode and only when Tools.isFalse rejects
		// generateHtmlReport; every other case gets ReportDistGenerator.
		if ("install".equalsIgnoreCase(MODE) && !Tools.isFalse(get("generateHtmlReport"))) {
			CUSTOM_LOGGER = new InstallReportGenerator();
		} else {
			CUSTOM_LOGGER = new ReportDistGenerator();
		}
	}
	
	public static StringBuffer systemChecker(){
		// A missing required property is recorded as a message rather than thrown, and its field
		// stays unassigned, so callers get the full list at once.
		StringBuffer systemErrors = new StringBuffer("");
		if(System.getProperty("wtdev")!=null){
			DEVROOT=new File(System.getProperty("wtdev"));
		}else{
			systemErrors.append(" - wtdev not found.\n");
		}
		if(System.getProperty("wthome")!=null){
			WTHOME=new File(System.getProperty("wthome"));
		}else{
			systemErrors.append(" - wthome not found.\n");
		}
		if(System.getProperty("OSTEMP")!=null){
			OSTEMP=new File(System.getProperty("OSTEMP"));
		}else{
			systemErrors.append(" - OSTEMP not found.\n");
		}
		if(System.getProperty("compileSource.dest")!=null){
			BIFTEMP=new File(System.getProperty("compileSource.dest"));
		}else{
			systemErrors.append(" - compileSource.dest not found.\n");
		}
		if(System.getProperty("sdkMode")!=null){
			MODE=System.getProperty("sdkMode");
		}else{
			systemErrors.append(" - sdkMode not found.\n");
		}
		
		//optional
		if(System.getProperty("-packageExcludes")!=null){
			PACKAGEEXCLUDES=System.getProperty("-packageExcludes");
		}else{
			PACKAGEEXCLUDES="";
		}
		
		// Only the presence of -BIFLocation is checked; its value is not stored here.
		if(System.getProperty("-BIFLocation")!=null){
		}else{
			systemErrors.append(" - -BIFLocation not found.\n");
		}
		
		// When nothing is missing this prints an empty line.
		System.out.println(systemErrors.toString());
		BIFSCRIPT = new File(BIFTEMP+File.separator+PACK+File.separator+"scripts"+File.separator+"bif.xml");
		PROPERTIES = new File(BIFTEMP, "BIFCurrentProperties.properties");
		
		return systemErrors;
	}
	
	public static ArrayList<File> getFiles(File folder, String[] extension) {
		// Turns the names from getFileNames, which are relative to folder, back into File objects
		// under folder.
		ArrayList<File> result = new ArrayList<File>();
		ArrayList<String> fileNames = getFileNames(folder, extension);
		for (String file : fileNames) {
			result.add(new File(folder, file));
		}
		return result;
	}
	
	public static ArrayList<File> getFiles(File folder, String extension) {
		ArrayList<File> result = new ArrayList<File>();
		ArrayList<String> fileNames = getFileNames(folder, extension);
		for (String file : fileNames) {
			result.add(new File(folder, file));
		}
		return result;
	}
	
	public static ArrayList<String> getFileNames(File folder, String[] extension) {
		ArrayList<String> result = new ArrayList<String>();
		// One scan per extension, appended in array order, so a file matching two extensions is
		// listed twice.
		for (String ext : extension) {
			result.addAll(getFileNames(folder, ext));
		}
		return result;
	}
	
	public static ArrayList<String> getFileNames(File folder, String extension) {
		// Normalises "java" to ".java" and "*" to ".*", the wildcard tested below.
		if (!extension.startsWith(".")) {
			extension = "." + extension;
		}
		// Outside dist and publish modes, a list held by InstallationInput for this folder and
		// extension is returned before the disk is scanned.
		if (!"dist".equalsIgnoreCase(MODE) && !"publish".equalsIgnoreCase(MODE)
				&& InstallationInput.contains(folder, extension)) {
			BIFLogger.verbose("Files list from '"+folder+"' was loaded from installation input files!");
			return InstallationInput.getFilesList(folder, extension);
		}
		ArrayList<File> files = new ArrayList<File>();
		if (folder!=null && folder.exists()) {
			ArrayList<File> tempResult = Tools.listFiles(folder);
			for (File f : tempResult) {
				// With ".*" every non-directory entry counts; otherwise only names ending in the
				// extension.
				if (extension.equals(".*") && !f.isDirectory()) {
					files.add(f);
				}else if (f.getName().endsWith(extension)) {
					files.add(f);
				}
			}
		}
		String[] packageExcludesSplit = new String[0];
		if (System.getProperty("-packageExcludes")!=null && System.getProperty("-packageExcludes").length()>0) {
			packageExcludesSplit = System.getProperty("-packageExcludes").split(",");
			for (int i = 0; i < packageExcludesSplit.length; i++) {
				packageExcludesSplit[i] = packageExcludesSplit[i].replace("**" + File.separator, "").replace(
						File.separator + "**", "");
			}
		}
		// for relative paths
		ArrayList<String> result = new ArrayList<String>();
		for (File file : files) {
			// Removes the folder's absolute path and separator, leaving the path relative to
			// folder.
			String fileName = Tools.fileSeparated(file.getAbsolutePath()).replace(folder.getAbsolutePath() + File.separator, "");
			if (packageExcludesSplit.length > 0) {
				boolean excluded = false;
				for (String pack : packageExcludesSplit) {
					// A plain name of two or more characters excludes the file when any ancestor
					// directory up to the first one named like folder matches it, ignoring case;
					// e.g. pack "temp" excludes src/a/temp/B.java under src.
					if (!pack.contains(File.separator) && pack.length()>1) {
						File parent = file.getParentFile();
						boolean packResult = true;
						while (!parent.getName().equalsIgnoreCase(folder.getName())) {
							if (pack.equalsIgnoreCase(parent.getName())) {
								packResult = false;
								break;
							}
							parent = parent.getParentFile();
						}
						if (!packResult) {
							excluded = true;
							break;
						}
					} else if (file.getParent().contains(pack)) {
						excluded = true;
						break;
					}
				}
				if (!excluded) {
					result.add(fileName);
				}
			} else {
				result.add(fileName);
			}
		}
		return result;
	}

	/**
	 * Prints formated header
	 * @param targetName
	 */
	public static void printHeader(String targetName) {
		// Writes a centred banner to the log and opens a collapsible section in the report titled
		// with the same message.
		String additional = "";
		String name = get("name.version");
		// The name.version prefix is added only in installComp mode.
		if ("installComp".equalsIgnoreCase(MODE) && name!=null) {
			additional = name.toUpperCase() + " ";
		}
		String sep = "==============================================================================";
		String message = "Executing " + additional + targetName.toUpperCase();
		CUSTOM_LOGGER.addDetailsPartIfNotExists();
		CUSTOM_LOGGER.startNewCollapseInBodyDetailsPart(message);
		
		// Pads by half the difference between separator and message lengths, rounded down; a
		// message longer than the separator gets no padding since the loop never runs.
		int s = (sep.length() - message.length()) / 2;
		StringBuilder spaces = new StringBuilder("");
		for (int i = 0; i < s; i++) {
			spaces.append(" ");
		}
		BIFLogger.info("");
		BIFLogger.info(sep);
		BIFLogger.info(spaces + message);
		BIFLogger.info(sep);
		BIFLogger.info("");
	}
	
	public static void targetsExecuted(String additional) {
		// Appends one line "name.additional" to OSTEMP/<name.version>-targetsExecuted.txt, opened
		// in append mode so earlier entries stay; any failure is only logged.
		try {
			String name = BIFMaster.get("name.version"); 
			File tempTargetFile = new File(BIFMaster.OSTEMP, name+"-targetsExecuted.txt");
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(tempTargetFile, true));
			try {
				bufferedWriter.write(name+"."+additional);
				bufferedWriter.newLine();
			} finally {
				bufferedWriter.close();
			}
		} catch (Exception e) {
			BIFLogger.info(" Error saved in debug log.");
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			BIFLogger.debug(errors.toString());
		}
	}
	
	/**
	 * Systems level properties configuration
	 * @param property
	 * @return
	 */
	public static String get(String property) {
		return get(property, null);
	}
	
	public static String get(String property, LinkedHashMap<String, String> bifProps) {
		// An empty key returns null straight away; a null key fails on length().
		if (property.length()<1) {
			return null;
		}
		// Order: system property, then the caller's map if non-empty, then the properties file.
		String result = System.getProperty(property);
		if (result==null && bifProps!=null && !bifProps.isEmpty()) {
			result = bifProps.get(property);
		}
		// The file is read again on every miss; a value found there is copied into system
		// properties so later lookups stop at the first step.
		if (result == null && PROPERTIES.exists()) {
			BIFProperties props = new BIFProperties(PROPERTIES);
			result = props.get(property);
			if (result!=null) {
				System.setProperty(property, result);
			}
		}
		return result;
	}
	
	public static BIFProperties getAll() {
		// Builds a fresh BIFProperties from the file on each call.
		return new BIFProperties(PROPERTIES);
	}
	
	public static void put(String property, String value) {
		// System.setProperty rejects null values, so null is stored as an empty string.
		if (value == null) {
			value = "";
		}
		System.setProperty(property, value);
		BIFProperties props = new BIFProperties();
		try {
			// Loading existing entries first keeps other keys when the file is rewritten; an
			// IOException here is dropped after the system property is already set.
			if (PROPERTIES.exists()) {
				props.load(PROPERTIES);
			}
			props.put(property, value);
			props.store(true, PROPERTIES, true);
		} catch (IOException e) {
		}
	}
	
	public static void putAll(LinkedHashMap<String, String> properties) {
		// All entries go into one load and one store of the file, each also set as a system
		// property.
		BIFProperties props = new BIFProperties();
		try {
			if (PROPERTIES.exists()) {
				props.load(PROPERTIES);
			}
			for  (String key : properties.keySet()) {
				props.put(key, properties.get(key));
				System.setProperty(key, properties.get(key));
			}
			props.store(true, PROPERTIES, true);
		} catch (IOException e) {
			BIFLogger.info("Could not store properties file '" + PROPERTIES + "': " + e.getMessage());
		}
	}
	
	public static void remove(String property) {
		// The system property is cleared first; the file is rewritten only when it holds the key.
		System.clearProperty(property);
		BIFProperties props = new BIFProperties(PROPERTIES);
		if (props.get(property)!=null) {
			props.remove(property);
			try {
				props.store(true, PROPERTIES, true);
			} catch (IOException e) {
				BIFLogger.info("Could not store properties file '" + PROPERTIES + "': " + e.getMessage());
			}
		}
	}
	
	public static void error() {
		error(null);
	}
	
	public static void error(String message) {
		// Each message is appended to -failErrorOccurred as " - message" plus a newline, and a
		// newline is added to any earlier value, so entries end up separated by a blank line.
		if (message != null) {
			String error = get("-failErrorOccurred");
			if (error == null) {
				error = "";
			} else {
				error += "\n";
			}
			put("-failErrorOccurred", error + Tools.formatString(" - " + message).toString() + "\n");
		}
		// With failOnError true Main.cleanUp runs and any exception it throws is dropped; error()
		// with no message runs only this check.
		if (Tools.isTrue(get("failOnError"))) {
			try {
				Main.cleanUp();
			} catch (Exception e) {
			}
		}
	}
}
