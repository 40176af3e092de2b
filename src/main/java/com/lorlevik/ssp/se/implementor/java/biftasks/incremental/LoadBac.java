package com.lorlevik.ssp.se.implementor.java.biftasks.incremental;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * <b>Utility: </b>Incremental
 * 
 * <p>
 *  This utility compares the source zip files to the zip files that have been deployed to windchill.  Zip files that
 *  are unchanged are added to the load files exclusion list; it also runs the BAC import for configured zip files.
 *  <p>
 *  
 */
public class LoadBac extends BIFMaster {
	// Load types for BAC files.
	static public enum BacLoadType{
		All,
		
		PolicyAccessControlRule,
		
		Profile,
		
		OIR,
		
		Preference,
		
		LifeCycleTemplate,
		
		WorkflowProcessTemplate;
	}
  // The directory where the loadBAC files reside.
  static File LOADFILESDIR; 
  
  static Set<String> FINALLIST = new HashSet<String>();

/**
  * Runs the BAC import for each configured zip file.
  * @throws IOException 
  * * */
  public static void execution(LinkedHashMap<String, LinkedHashMap<String, String>> bacs) throws IOException {
	  Set<String> keys = bacs.keySet();
	  for(String key : keys) {
		  singleExecution(bacs.get(key), key);
	  }
	  
  }
  
  /**
   * Returns false when any output line contains "Exception" or "Error". The match is
   * case-sensitive and on substrings, so a line such as "0 Errors" also counts as a failure.
   */
  public static boolean singleExecution(LinkedHashMap<String, String> args, String key) throws IOException{
	  boolean importSuccuessful = true;
	 
	  BIFLogger.writeline("Zip file: "+key);
	  List<String> commandWithArgs = new ArrayList<String>();

	  // Build the SCM import command.
	  commandWithArgs.add(WTHOME+File.separator+"bin"+File.separator+"windchill");
	  commandWithArgs.add("wt.scm.client.SCMCMD");

	  commandWithArgs.add("import");

	  // Get the current user name.
	
	  commandWithArgs.add("-u");  commandWithArgs.add(LoadBac.getUser(args));
	
	  // Get the current user's password;
	  commandWithArgs.add("-p");
	  // Taken before the password is added, so it is the password's index and the value can be
	  // masked below.
	  int passwordIndex = commandWithArgs.size();
	  commandWithArgs.add(LoadBac.getPassword(args));
	 
	  
	  // Add the *.zip file location of the BAC.
	  commandWithArgs.add("-f");
	  String file = key;
	  // Anything from "@BIF" onward is cut and ".zip" is appended if missing, so "rules@BIF2"
	  // becomes "rules.zip".
	  if(file.contains("@BIF")) {
		  file = file.substring(0, file.indexOf("@BIF"));
	  }
	  if(!file.endsWith(".zip"))  {
		  file += (".zip");
	  }
	  // The zip is read from WTHOME/loadBACFiles, while the conflict file below is taken from
	  // DEVROOT.
	  commandWithArgs.add(WTHOME+
			  File.separator+
			  "loadBACFiles"+
			  File.separator+
			  file);
	  
	  // Force the output location of the log files into WTHOME/buildlogs.
	  commandWithArgs.add("-o");  commandWithArgs.add(WTHOME+File.separator+"buildlogs");
	  
	  
	  // Add the resolution options whose properties are set to "true".
	  if (getProperty("defaultResolution", args))  commandWithArgs.add("-d");
	  
	  // Each resolution flag is added only when its value is exactly "true".
	  if (getProperty("reuseResolution", args))  commandWithArgs.add("-r");
	  
	  
	  if (getProperty("saveResolution", args))  commandWithArgs.add("-s");
	  
	  // Get and add the location of the conflictFile.
	  String conflictFile = args.get("conflictFile");
	  
	  if (conflictFile != null && conflictFile.isEmpty() == false){
		  //replace the forward slashes with the platform's separator
		 conflictFile = conflictFile.replace('/', File.separatorChar);
		  // A relative conflictFile is resolved against DEVROOT/loadBACFiles.
		  conflictFile = DEVROOT + File.separator + "loadBACFiles" + File.separator + conflictFile;
		  commandWithArgs.add("-c");
		  commandWithArgs.add(conflictFile);
	  }
	  
	  // Get and add the location of the mapFile.
	  String mapFile = args.get("mapFile");
	  
	  if (mapFile != null && mapFile.isEmpty() == false){
		  commandWithArgs.add("-m");  
		  // mapFile is passed exactly as configured.
		  commandWithArgs.add(mapFile);
	  }
	  
	  // Mask the password in everything that is logged.
	  List<String> loggedCommand = new ArrayList<String>(commandWithArgs);
	  loggedCommand.set(passwordIndex, "********");
	  
	  BIFLogger.writeline("BAC COMMAND: ",BIFLogger.VERBOSE);
	  BIFLogger.writeline(Tools.arrayListToString((ArrayList<String>)loggedCommand, ' '),BIFLogger.VERBOSE);
	  
	  CUSTOM_LOGGER.addCommandExecutionToDetailsPart(loggedCommand, "");
	  
	  // The process gets the unmasked list; only loggedCommand is masked.
	  ProcessBuilder builder = new ProcessBuilder(commandWithArgs);
	  
	  // Merge the error stream into the standard output.
	  builder.redirectErrorStream(true);
	  
	  // Begin the call to execute the scm import
	  Process process = builder.start();
	
	  BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
	  BufferedReader errInput = new BufferedReader(new InputStreamReader(process.getErrorStream()));
	  String s;
	  try {
	  
	  // Read both streams through their BufferedReaders to 
	  // output them in the logger.
	  while ((s = stdInput.readLine()) != null) {
	    BIFLogger.writeline(s,BIFLogger.INFO);
	    // Check if this import succeeded by looking for any
	    // 'Exception' or 'Error' strings in the output.
	    if (s.contains("Exception") || s.contains("Error"))
	    {
	        importSuccuessful = false;
	    }
	  }
	  
	  while ((s = errInput.readLine()) != null) {
	    BIFLogger.writeline(s,BIFLogger.INFO);
	    importSuccuessful = false;
	  }
	  } finally {
		  stdInput.close();
		  errInput.close();
		  process.destroy();
	  }
	  
	  return importSuccuessful;
  }
 
  /**
   * Only the exact string "true" yields true. A missing value or any other value yields false, and
   * values other than "true" or "false" are also logged.
   */
  private static boolean getProperty(String name, LinkedHashMap<String, String> args) {
	  String value = args.get(name);
	  
	  boolean result = false;	  
	  
	  if (value != null) { //value exists
	    if (value.equals("true") == true) 
	        result = true;
	    else if (value.equals("false") == true) 
	    	result = false;
	    else 
	        BIFLogger.writeline("Property " + name + " is set to incorrect value. Should be true or false. Default is true.",BIFLogger.INFO);
	  }
           
      return result;
		
  }
  
  /**
   * Get the password defined for the zip file, using the 'password' key; 
   * If the password is not defined for the given zip file, then use 
   * 'useAsDefaultPassword' property as default if defined;
   * If 'useAsDefaultPassword' is not defined then return "" and display corresponding message.*/
  public static  String getPassword(LinkedHashMap<String, String> args) {
	   // Falls back to useAsDefaultPassword. If both are empty, an empty string is passed after
	   // -p.
	   String password = args.get("password");
	   
	   if (password == null || password.isEmpty())  {
	       password = get("useAsDefaultPassword"); //use as default if possible 
	       
	       if (password == null || password.isEmpty()) {
	    	   BIFLogger.writeline("Password is not defined for zip file in loadBAC");
	    	   return "";
	       }
	   }
	   
	   return password;
	   
  }

  /**
   * Get the user defined for the zip file, using the 'username' key; 
   * If the user is not defined for the given zip file, then use 
   * 'useAsDefaultUsername' property as default if defined;
   * If 'useAsDefaultUsername' is not defined then return "" and display corresponding message.*/
   public static String getUser(LinkedHashMap<String, String> args) {
	  String username = args.get("username");
	   
	  if (username == null || username.isEmpty()) {
          username = get("useAsDefaultUsername");//use as default if possible
           
          if (username == null || username.isEmpty()) {
        	  BIFLogger.writeline("Username is not defined for zip file in loadBAC");
        	  return "";
          }
      }
       
      return username;
	   
  }
  
  
  /**
   * Compares each zip under DEVROOT/loadBACFiles with its WTHOME counterpart. Unchanged zips are
   * appended to loadFilesExclusion and recorded as loadBACFileN without the ".zip".
   */
  public static void execution() throws Exception {
	  LOADFILESDIR = new File(DEVROOT + File.separator+"loadBACFiles");
      BIFLogger.info("Execution loadBACFilesA- "+ LOADFILESDIR.getAbsolutePath());
      
	  // Make sure the loadFiles directory exists.
	  if (LOADFILESDIR != null && LOADFILESDIR.exists()) {
	      BIFLogger.info("Execution loadBACFiles");
		  // Get all the file elements in loadBACFiles
		  ArrayList<String> devRootFiles = getFileNames(LOADFILESDIR,new String[] { ".zip" });
	
		  BIFProperties incrementalProps = new BIFProperties();
		  File incrementalFile = new File(get("logLoc") + "_incremental.properties");
		  
		  File incrementalSetFilePath = new File(WTHOME.getAbsoluteFile()+File.separator+"loadBACFiles", "bifIncremental");
		  if (!incrementalSetFilePath.exists()) incrementalSetFilePath.mkdir();
		  
		  // Creating the file path for the sdk.properties
		  File sdksettingsFilePath = new File(get("-BIFLocation"), "java"+File.separator+"sdk"+File.separator+"sdk.properties");
		  
		  File wthomePath = LOADFILESDIR;
		  try{
			  // Maps the path by replacing the canonical DEVROOT prefix. With DEVROOT /d/src and
			  // WTHOME /wt, /d/src/loadBACFiles becomes /wt/loadBACFiles. On failure LOADFILESDIR
			  // is kept.
			  wthomePath = new File(LOADFILESDIR.getCanonicalPath().replace(DEVROOT.getCanonicalPath(), WTHOME.getCanonicalPath()));
		  }catch(Exception e){
			  BIFLogger.info("Error saved in debug log.");
			  StringWriter errors = new StringWriter();
			  e.printStackTrace(new PrintWriter(errors));
			  BIFLogger.debug(errors.toString());
		  }
		  
		  StringBuffer excludes = new StringBuffer("");
		  
		  boolean writeProps = false; //Flag for writing _incremental.properties.
		  boolean writeSetProps = false;
		  
		  try {	
			  if (incrementalFile.exists()) {
				  //Load previous files.
				  incrementalProps.load(incrementalFile);
			  }

			  List<String> sizeElementNames = new ArrayList<String>();
			  
			  int count = 1;
			  for (String tempFilePath : devRootFiles) {
				  File wthomeFile = new File(wthomePath, tempFilePath);
				  File devRootFile = new File(LOADFILESDIR, tempFilePath);
				  
				  BIFLogger.verbose("	 WTHomeFile: " + wthomeFile.getAbsolutePath() + "	Exists: " + wthomeFile.exists());
				  BIFLogger.verbose("	DevRootFile: " + devRootFile.getAbsolutePath() + "	Exists: " + devRootFile.exists() + "\n\n");
				  boolean fileModified = false;
				  if(wthomeFile.exists()) {
					  ZipFile wtHomeZipFile= new ZipFile(new File(wthomePath, tempFilePath));
					  ZipFile devRootZipFile;
					  try {
						  devRootZipFile = new ZipFile(new File(LOADFILESDIR, tempFilePath));
					  } catch (IOException openError) {
						  wtHomeZipFile.close();
						  throw openError;
					  }
					  
					  Enumeration<? extends ZipEntry> wtHomeZipFileEntries = wtHomeZipFile.entries();
					  Enumeration<? extends ZipEntry> devRootZipFileEntries = devRootZipFile.entries();
					  // Entries are compared pairwise in archive order, so reordered entries count
					  // as a change. If the DEVROOT zip runs out first, nextElement throws and the
					  // catch marks the file modified.
					  while(wtHomeZipFileEntries.hasMoreElements()) {
						  try {
							  ZipEntry elementWtHome = wtHomeZipFileEntries.nextElement();
							  ZipEntry elementDevRoot = devRootZipFileEntries.nextElement();
							  BIFLogger.verbose("equals: "+elementWtHome.getName()+" and "+elementDevRoot.getName());
							  BIFLogger.verbose("name: "+elementWtHome.getName().equals(elementDevRoot.getName()));
							  if (elementWtHome.getName().equals(elementDevRoot.getName()) == false) {
								  fileModified = true;
								  break;
							  }
							  
							  BIFLogger.verbose("size: "+(elementWtHome.getSize() == elementDevRoot.getSize()));
							  if (elementWtHome.getSize() != elementDevRoot.getSize()) {
								  fileModified = true;
								  break;
							  }

							  BIFLogger.verbose("mod time: "+elementWtHome.getTime() + " = " + elementDevRoot.getTime());
							  // Entry timestamps must match exactly, so the same content repacked
							  // at another time counts as modified.
							  if (elementWtHome.getTime() != elementDevRoot.getTime()) {
								  fileModified = true;
								  break;
							  }

							  BIFLogger.verbose("crc: "+(elementWtHome.getCrc() == elementDevRoot.getCrc()));
							  if (elementWtHome.getCrc() != elementDevRoot.getCrc()) {
								  fileModified = true;
								  break;
							  }
						  } catch (Exception notExistingElement) {
							  BIFLogger.verbose("ZIP compare error: " + notExistingElement.getLocalizedMessage());
							  fileModified = true;
							  break;
						  }
					  }
					  if (!fileModified && devRootZipFileEntries.hasMoreElements()) {
						  fileModified = true;
					  }
					  wtHomeZipFile.close();
					  devRootZipFile.close();
				  } else {
					  BIFLogger.verbose("ZIP file not in WT_HOME.");
					  fileModified = true;
				  }
				  
				  if (fileModified == false) {
					  writeProps = true;	//Indicate that we must write to _incremental.properties
					  
					  // The path is relative to the load files parent, for example
					  // "loadBACFiles/rules.zip".
					  excludes.append(LOADFILESDIR.getName() + File.separator + tempFilePath + ",");
					  // Drops the four-character ".zip", so "rules.zip" is stored as "rules".
					  incrementalProps.put("loadBACFile"+count,tempFilePath.substring(0, tempFilePath.length()-4));
					  count++;
					  
					  BIFLogger.verbose("BAC File to reload: [" + tempFilePath + "]");
				  }
			  }
			  
			  //Remove last ","
			  if (excludes.toString().endsWith(","))
				  excludes.deleteCharAt(excludes.length() - 1);
				
			 // Null means no earlier step set loadFilesExclusion. A non-empty list gets these
			 // entries appended after a comma. An empty list is replaced only when there is
			 // something to exclude.
			 String currentList = get("loadFilesExclusion");
			 
			 if (currentList == null) {
				 BIFLogger.info("LoadFiles direcotry is missing");
			 } else if (currentList.isEmpty() == false) {
				 BIFLogger.debug("Previous exclude list: [" + currentList + "]");
				 
				 if (excludes.length() > 0)
					 currentList += "," + excludes.toString();
				 put("loadFilesExclusion", currentList);
				 BIFLogger.debug("Current exclude list: [" + currentList + "]");
			 } else {
				 if(excludes.length()>0)
					 put("loadFilesExclusion", excludes.toString());	
			}

			 BIFLogger.verbose("loadBACFilesExclusion: " + excludes.toString());

			 if (writeProps) {
				 incrementalProps.store(incrementalFile);
			 }
		  } catch (IOException e) {
			  BIFLogger.info("Error saved in debug log.");
			  StringWriter errors = new StringWriter();
			  e.printStackTrace(new PrintWriter(errors));
			  BIFLogger.debug(errors.toString());
		  }
				    
	  } else {
	      BIFLogger.verbose("There are no loadBACFiles directory to compare");
	  }
  }
}
