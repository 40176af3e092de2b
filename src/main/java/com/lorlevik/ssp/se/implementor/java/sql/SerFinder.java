/*
 * Scans two codebase directories for ".ClassInfo.ser" files, turns each file's folder path below
 * "codebase" into a package pattern such as "com.acme.*", and predicts the create_ SQL script
 * names for each modeled class that are absent from the BIFTEMP copy of the SQL path. It publishes
 * these through put as comma-separated lists under "-genSerFiles" and "-modeledSQLPackages". A
 * second pass reads the "sqlload" entries from the component definition and keeps those whose .sql
 * file exists under SQLPATH. execution runs the ser scan before the component scan, and the two
 * share only the put property store.
 */
package com.lorlevik.ssp.se.implementor.java.sql;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.biftasks.ParseComponent;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import wt.introspection.ClassInfo;
import wt.introspection.DatastoreElementType;

/**
 * Extracts the ClassInfo object from the ser file and determines the SQL files for the appending of the packages
 */
public class SerFinder extends BIFMaster{

	/**
	 * Resolved once, when the class is loaded, from the "-sqlpath" system property, so that
	 * property must already be set by then; componentSQL checks custom scripts against this
	 * directory.
	 */
	private static File SQLPATH = new File(System.getProperty("-sqlpath"));

	
	/**
	 * search the codebase for ser files that contain Modeled Classes. Export those findings to variables passed into the pragma files
	 * @throws IOException 
	 */
	public static void modeledSers() throws IOException {
		
		// Collects each distinct package pattern, joined with commas after the scan.
		StringBuffer packages = new StringBuffer();
		// Collects the relative paths of create_ scripts that have no copy under BIFTEMP yet.
		StringBuffer potenitalSQL = new StringBuffer();
		
		ArrayList<File> searchDirectories = new ArrayList<File>();
		searchDirectories.add(new File(BIFTEMP , "codebase"));
		searchDirectories.add(new File(DEVROOT , "wtSafeArea" + File.separator + "siteMod" + File.separator + "codebase"));

		ArrayList<File> serFiles = new ArrayList<File>();
		
		for(File codebase: searchDirectories){
			
			BIFLogger.verbose("Searched Directory: " + codebase);
			serFiles.addAll(getFiles(codebase, ".ClassInfo.ser"));
			
		}
		
		// Maps each package pattern to the number of ser files found in it; insertion order keeps
		// the published list in first-seen scan order.
		LinkedHashMap<String,Integer> transformed = new LinkedHashMap<String,Integer>(); 

		ArrayList<String> mainPack = new ArrayList<String>();
		
		if(serFiles.isEmpty()){
				BIFLogger.verbose("	Ser Files is empty");
		}
		for(File current:serFiles){

			// Ser files recorded in the incremental properties as already loaded add neither a
			// package nor a script.
			if(isLoaded(current)){
				continue;
			}
			String cdb = "codebase";
			// Takes the part after the first "codebase" segment and splits it, e.g.
			// ".../codebase/com/acme/Part.ClassInfo.ser" gives [com, acme, Part.ClassInfo.ser].
			String[] splitter = Tools.fileSeparated(current.getCanonicalPath().substring(current.getCanonicalPath().indexOf(cdb)+cdb.length()+1)).split(Pattern.quote(File.separator));
			StringBuilder temp = new StringBuilder();
			for(int i=0;i<splitter.length-1;i++){ //the last element is the file name and is skipped
				temp.append(splitter[i]).append(".");
				if(i==0 && !mainPack.contains(splitter[i])){
					mainPack.add(splitter[i]);
				}
			}
			
			// With the example above, temp is now "com.acme.*".
			temp.append("*");
			
			if(!temp.toString().isEmpty()){
				// A first sighting counts as 1, and each later ser file in the same package adds
				// one.
				int adding = 1;
				if(transformed.get(temp.toString())!=null){
					adding = transformed.get(temp.toString())+1;
				}
				transformed.put(temp.toString(),adding);
			}
			
			/**
			 * For each ClassInfo.ser file we probe and check to see if a script was generated
			 */
			String objectName = current.getName().replace(".ClassInfo.ser", "");
	        // The order matters: objectName is replaced only for "_Sequence", which comes last, so
	        // the first four types are probed with the ser file's base name, e.g. "Part".
	        String[] sqlTypes = {"_Table","_View", "_Index", "_Trigger", "_Sequence"};
	        BIFLogger.verbose("--------------- Potenitally Executed Generated Scripts ---------------");
	        
			for(String type:sqlTypes){
				if(type.equals("_Sequence")){
					try {
						// A ser file that cannot be read yields null, which
						// getSequenceNameFromClass turns into "", so the sequence probe is
						// skipped; an exception instead leaves objectName as the file-derived name
						// and the probe still runs.
						objectName = getSequenceNameFromClass(deserialzeSer(current.getCanonicalPath()));
						if(objectName.isEmpty()){
							continue;
						}
					}catch(Exception ex) {
						BIFLogger.info("Object ["+type+"] failed sequence check. Please verify file: " + current + " path: " + current.getCanonicalPath());
						BIFLogger.debug("getSequenceNameFromClass: " + ex.getLocalizedMessage());
					}
				}
				// Drops the trailing ".*" from the pattern, e.g. "com.acme.*" becomes "com.acme",
				// and joins it with a name such as "create_Part_Table.sql".
				String createBase = Tools.fileSeparated(temp.substring(0,temp.length()-2)) + File.separator + "create_" + objectName + type + ".sql";
				createBase = Tools.validateFileNameCase(System.getProperty("-sqlpath"), createBase);
				// Scripts already present in the BIFTEMP copy of the SQL path are logged with "-"
				// and left out; absent ones are logged with "+" and queued.
				File old = new File(BIFTEMP, "copyOfSQLPATH" + File.separator + createBase);
				
				if(!old.exists()){
					potenitalSQL.append(createBase).append(",");
					BIFLogger.verbose("	+ " + createBase);
				}else{
					BIFLogger.verbose("	- " + createBase);
				}
			}
		}
		for(String x:transformed.keySet()){
			packages.append(x).append(",");
			BIFLogger.verbose("		Adding " + x + "	Files Processed: " + transformed.get(x));
		}
				
		// Removes the final separator left by the append loop.
		if(packages.toString().endsWith(",")){
			packages.deleteCharAt(packages.length()-1);
		}

		
		if(potenitalSQL.toString().endsWith(",")){
			potenitalSQL.deleteCharAt(potenitalSQL.length()-1);
		}
				
		// The property is set only when something was found, so a run that finds nothing leaves
		// any earlier value in place.
		if(packages.length()>0){
			put("-genSerFiles", packages.toString());
		}
		
		if(potenitalSQL.length()>0){
			put("-modeledSQLPackages", potenitalSQL.toString());
		}

	}
	
	/**
	 * Re-reads "<logLoc>_incremental.properties" on every call and returns true when any key
	 * starting with "ClassInfo.Ser" holds a value that is a suffix of the file's absolute path; an
	 * empty properties file yields false.
	 */
	private static boolean isLoaded(File current){
		BIFProperties incrementalProps = new BIFProperties(new File(get("logLoc")+"_incremental.properties"));
		
		boolean result = false;
		if(incrementalProps.isEmpty()){
			return result;
		}
		
		for(String prop:incrementalProps.keySet()){
			if(prop.startsWith("ClassInfo.Ser")){
				if(current.getAbsolutePath().endsWith(incrementalProps.get(prop))){
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	
	/**
	 * parse the compdef and determine if we want to add the contents of this file when incremental loading.
	 * 
	 */
	public static void componentSQL(){
		StringBuilder customSQLs = new StringBuilder();
		StringBuilder customERROR = new StringBuilder();
		
		ParseComponent parseCompdef = new ParseComponent(DEVROOT, WTHOME, PACKAGEEXCLUDES);
		String userInstallType = get("userInstallType");
		parseCompdef.setInstallation(userInstallType);
		LinkedHashMap<String, LinkedHashMap<String, String>> component = parseCompdef.componentParse("sqlload");
		BIFLogger.verbose(" - sqlload userInstallType: " + userInstallType,false);
		
		if(!component.isEmpty()){
			// Each key of the parsed component is treated as a script path relative to SQLPATH.
			for(String sqlScript : component.keySet()){
				String currentSQL = Tools.fileSeparated(sqlScript);
				BIFLogger.verbose(" - sqlload scanning: " + currentSQL,false);
				
				// A missing extension is added, e.g. "custom/load" becomes "custom/load.sql".
				if(!currentSQL.endsWith(".sql")){
					currentSQL+=".sql";
				}
				File testSQL = new File(SQLPATH, currentSQL);
				BIFLogger.info(testSQL.toString());
				if(testSQL.exists()){
					customSQLs.append(currentSQL).append(",");
				}else{
					BIFLogger.info(testSQL.getAbsolutePath() + " does not exist.");
					// Missing scripts are gathered one per line and published under
					// "-customSQLPackagesERROR" instead of stopping the scan.
					customERROR.append(" - ").append(testSQL.getAbsolutePath()).append(" does not exist.\n");
				}
				
			}

			if(customSQLs.toString().endsWith(",")){
				customSQLs.deleteCharAt(customSQLs.length()-1);
			}
			
			if(customSQLs.length()>0){
				BIFLogger.verbose(" - sql load, the custom sql packages to execute: " + customSQLs.toString());
				put("-customSQLPackages", customSQLs.toString());
			}
			
			if(customERROR.length()>0){
				put("-customSQLPackagesERROR", customERROR.toString());
			}

		}
	}
	
	/**
	 * Every exception, ClassNotFoundException included, is caught and logged here, so a failed
	 * read returns null instead of reaching the caller.
	 */
	private static Object deserialzeSer( String serFilePath) 
			throws FileNotFoundException, IOException, 
			ClassNotFoundException {	
			Object object = null;
			try (
			 FileInputStream fin = new FileInputStream(serFilePath);
			 ObjectInputStream ois = new ObjectInputStream(fin)) {
				BIFLogger.debug("FileInputStream : " + fin);
				BIFLogger.debug("ObjectInputStream: " + ois);
				object = ois.readObject();
				BIFLogger.debug("Object: "+ object);
			}catch(Exception e) {
				BIFLogger.debug("Cannot deserialize object: " + serFilePath);
				BIFLogger.verbose("Deserialize object exception: " +  e.getLocalizedMessage());
			}
			return object;
		}
	
	/**
	 * Returns "" unless the object is a ClassInfo whose datastore type prints the same as
	 * SEQUENCE; in that case it returns the ClassInfo's "ObjectName" value as text.
	 */
	private static String getSequenceNameFromClass(Object serObject) throws Exception {

		String sequenceName = "";
		BIFLogger.debug("Object after being passed to method: [" + serObject + "]");
		if (serObject instanceof ClassInfo) {
			BIFLogger.debug("Object is instance of ClassInfo: [" + serObject + "]");
			ClassInfo classInfo = (ClassInfo) serObject;
			if(classInfo.getDatastoreElementType() != null) {
				BIFLogger.info("Trying to retrieve sequence name from .SER file, for object: [" + classInfo +"]");		
				BIFLogger.debug("Class object check - executing method that retrieve's class name from class object: [" + classInfo.getClassname() +"]");
				BIFLogger.debug("Class object check - executing method that retrieve's display name form class object: ["+classInfo.getDisplayName()+"]");
				
				if(classInfo.getDatastoreElementType() instanceof DatastoreElementType) {
					BIFLogger.debug("getDatastoreElementType() for object ["+classInfo+"] is instance of DatastoreElementType  ["+classInfo.getDatastoreElementType().toString()+"]");

				}else {
					BIFLogger.debug("getDatastoreElementType() for object ["+classInfo+"] is not instance of DatastoreElementType  ");
					BIFLogger.debug("Trying to retrieve class name: ["+classInfo.getDatastoreElementType().getClass().getName() +"]");
				}

				// The types are compared through toString rather than by reference.
				if (classInfo.getDatastoreElementType().toString().equals(DatastoreElementType.SEQUENCE.toString())){
					BIFLogger.debug("Retrieving sequence name for: [" + classInfo + "]");
					sequenceName = classInfo.getValue("ObjectName").toString();
					BIFLogger.verbose("sequenceName value: [" + sequenceName + "] from class: ["+ classInfo.getClassname() + "]"); 

					BIFLogger.info("sequenceName value: [" + sequenceName + "] for object: ["+ classInfo + "]"); 
				}
			}else {
				BIFLogger.info(".SER file not contain sequence name information for object: [" + classInfo + "] Using java file name instead.");
			}
		}
		return sequenceName;
		
	}
	
	/**
	 * drives other methods within the class
	 * @throws ClassNotFoundException 
	 * @throws IOException 
	 */
	public static void execution() throws IOException, ClassNotFoundException{
		
		// The ser scan runs first; componentSQL does not read any of its results.
		modeledSers();
		componentSQL();
		
	}
	

}
