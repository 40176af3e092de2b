/*
 * Merges custom jar-content lists from DEVROOT/codebase/jarContents into the installed
 * WTHOME/codebase/jarContents lists, then picks which MakeJar Ant target, if any, should run.
 * execution() must run first. It sets the two directories, runs executeIncludes and then
 * executeNonIncludes, which raise the shared UPDATED flag through combineProps whenever a custom
 * line is new, and stores the chosen target under -rebuildJar. runMakeJar later reads -rebuildJar
 * and launches Ant. In "dist" mode custom lists are copied unchanged into BIFTEMP staging; in
 * other modes they are merged with the installed copy and written only when UPDATED is set.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.sdk.ExecuteCommands;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;

/**
 * MakeJar executes in two forms a complete version that will build all the Cust Jars
 * and an update that will just add new entries to the Cust Jars.
 */
public class CustUpdate extends BIFMaster {

	/**
	 * Source of the custom lists; execution() assigns both directories before any merge method
	 * reads them.
	 */
	private static File DEVINCLUDESDIR = null;
	private static File DESTINCLUDESDIR = null;
	/**
	 * Only ever set to true in this class, by combineProps or by forceExecute; it gates file
	 * writes and the custUpdate target choice.
	 */
	private static boolean UPDATED = false;
	
	/**
	 * Returns the file's lines in order; a missing or unreadable file is only logged, so a missing
	 * installed copy merges as an empty list.
	 */
	protected static ArrayList<String> readFile(File inFile) {
		ArrayList<String> result = new ArrayList<String>();
		try {
			LineNumberReader br = new LineNumberReader(new FileReader(inFile));
			String strLine;
			//Read File Line By Line
			while ((strLine = br.readLine()) != null)   {
				result.add(strLine);
			}
			//Close the input stream
			br.close();
		} catch (FileNotFoundException e) {
			BIFLogger.writeline("EXCEPTION:\n" + e.getMessage(), BIFLogger.VERBOSE);
		} catch (IOException e) {
			BIFLogger.writeline("EXCEPTION:\n" + e.getMessage(), BIFLogger.VERBOSE);
		}
		return result;
	}
	
	/**
	 * Overwrites outFile with one line per entry and returns false only on an IOException; callers
	 * here ignore the result.
	 */
	protected static boolean writeFile(File outFile, ArrayList<String> combined) {
		boolean result = true;
		BufferedWriter bufferedWriter;
		try {
			bufferedWriter = new BufferedWriter(new FileWriter(outFile));
			for (String key : combined) {
				BIFLogger.writeline("Writing to "+outFile.getName()+": "+key,BIFLogger.DEBUG);
				bufferedWriter.write(key);
				bufferedWriter.newLine();
			}
			bufferedWriter.close();
		} catch (IOException e) {
			BIFLogger.writeline("EXCEPTION:\n" + e.getMessage(), BIFLogger.VERBOSE);
			result = false;
		}
		return result;
	}
	
	/**
	 * Keeps orig untouched and in order, then appends each custom line not yet present, which also
	 * drops repeats within custom. Example: orig [a,b] and custom [b,c,c] give [a,b,c] and set
	 * UPDATED.
	 */
	protected static ArrayList<String> combineProps(ArrayList<String> orig, ArrayList<String> custom){
		BIFLogger.writeline("combineProps - orig: "+orig.size()+"  custom: "+custom.size(),BIFLogger.VERBOSE);
		ArrayList<String> combined = new ArrayList<String>();
		combined.addAll(orig);
		for (String x : custom) {
			if (!combined.contains(x)) {
				combined.add(x);
				UPDATED = true;
			}
		}
		return combined;
	}
	
	/**
	 * For each .includes file in the dev directory, merges or copies its lines and also gathers
	 * every entry into -clientJarFiles and -clientJarFilesInclude.
	 */
	private static void executeIncludes() throws Exception { 
		ArrayList<String> includesFiles = getFileNames(DEVINCLUDESDIR, ".includes");
		StringBuffer property = new StringBuffer("");
		for(String includes : includesFiles){
			BIFLogger.writeline("includes: "+includes,BIFLogger.VERBOSE);	
			File originalFile = new File(DESTINCLUDESDIR,includes);
			File customFile = new File(DEVINCLUDESDIR,includes);
			ArrayList<String> customProp = readFile(customFile);
			for (String prop : customProp) {
				File devFile = new File(DEVROOT, "src" +File.separator + prop);
				if (!(devFile.exists() && devFile.isDirectory())) {
					property.append(prop + ",");
				} else {
					property.append(prop + File.separator + "**" + ",");
				}
			}
			File siteMod = new File(BIFTEMP, "wtSafeArea" + File.separator + "siteMod");
			if (MODE.equalsIgnoreCase("dist")) {
				// In dist mode output goes to BIFTEMP/codebase/jarContents instead of
				// BIFTEMP/wtSafeArea/siteMod/codebase/jarContents.
				siteMod = BIFTEMP;
			}
			File outDir = new File(siteMod, "codebase" + File.separator + "jarContents");
			if (!outDir.exists()) {
				outDir.mkdirs();
			}
			File outFile = new File(outDir, includes);
			if(MODE.equalsIgnoreCase("dist")){
				writeFile(outFile, customProp);
			}else{			
				ArrayList<String> combinedProp = null;
				// With no installed copy, the merged list is written straight to the installed
				// location, with its parent directory created, instead of the staging area.
				if(!originalFile.exists()){
					originalFile.getParentFile().mkdirs();
					outFile = originalFile;
					combinedProp = combineProps(new ArrayList<String>(),customProp);
				}else{
					combinedProp = combineProps(readFile(originalFile),customProp);
				}
				if(UPDATED){
					writeFile(outFile, combinedProp);
				}
			}
		}
		// Removes the comma appended after the last entry.
		if(property.toString().endsWith(",")){
			property = property.deleteCharAt(property.length()-1);
		}
		if(property.length()>0){
			put("-clientJarFiles",property.toString());
			BIFLogger.writeline("-clientJarFiles: "+property.toString(),BIFLogger.VERBOSE);	
			if(property.toString().startsWith("**"+File.separator)){
				put("-clientJarFilesInclude",property.toString().replace(","
						, ",**"+File.separator ));
			}
			else{
				put("-clientJarFilesInclude","**"+File.separator+property.toString().replace(","
						, ",**"+File.separator));
			}
		}
		BIFLogger.writeline("-clientJarFiles: "+get("-clientJarFiles"),BIFLogger.VERBOSE);	
		BIFLogger.writeline("-clientJarFilesInclude: "+get("-clientJarFilesInclude"),BIFLogger.VERBOSE);	
	}
	
	private static void executeNonIncludes() {
		// Fixed list names are handled only when a custom copy exists; unlike .includes, the
		// merged result always goes to staging.
		String[] otherFiles = { "clientJarLocales", "Cust.bom", "jar.excludes" };
		for (String other : otherFiles) {
			BIFLogger.writeline("other: "+other,BIFLogger.VERBOSE);	
			File originalFile = new File(DESTINCLUDESDIR,other);
			File customFile = new File(DEVINCLUDESDIR,other);
			if(customFile.exists()){
				ArrayList<String> customProperties = readFile(customFile);
				File siteMod = new File(BIFTEMP, "wtSafeArea" + File.separator  + "siteMod");
				if(MODE.equalsIgnoreCase("dist")){
					siteMod = BIFTEMP;
				}
				File outDir = new File(siteMod, "codebase" + File.separator + "jarContents");
				if (!outDir.exists()) {
					outDir.mkdirs();
				}
				File outFile = new File(outDir, other);
				if(MODE.equalsIgnoreCase("dist")){
					writeFile(outFile, customProperties);
				}else{
					ArrayList<String> combinedProp = combineProps(readFile(originalFile),customProperties);					
					if(UPDATED){
						writeFile(outFile, combinedProp);
					}
				}
			}
		}
	}
	
	/**
	 * Custom content means -clientJarFiles is set or the staged siteMod jarContents directory
	 * exists under compileSource.dest. In installComp mode this records dependecyNeedsExecuted for
	 * dependsExecute and returns false.
	 */
	private static boolean runCustomMJ() {
		boolean result = false;
		boolean customJarContents = false;		
		// Custom content exists if -clientJarFiles is set or a staged siteMod jarContents directory
		// exists.
		if(get("-clientJarFiles") != null || new File(get("compileSource.dest") + File.separator + "wtSafeArea"
				+ File.separator + "siteMod" + File.separator + "codebase" + File.separator + "jarContents").exists()){
			customJarContents = true;
		}
		boolean dependecyNeedsExecuted = false;
		if(customJarContents && MODE.equalsIgnoreCase("installComp")){
            dependecyNeedsExecuted = true;
            put("dependecyNeedsExecuted","true");
		}
		if(customJarContents && !dependecyNeedsExecuted){
			result=true;
		}
		return result;
	}
	
	/**
	 * True only in dev, devIDE or install mode when a prior runCustomMJ call recorded
	 * dependecyNeedsExecuted.
	 */
	private static boolean dependsExecute() {
		boolean result = false;
		if((MODE.equalsIgnoreCase("dev") || MODE.equalsIgnoreCase("devIDE") || MODE.equalsIgnoreCase("install")) &&
				Tools.isTrue(get("dependecyNeedsExecuted"))){	
			result = true;
		}
		return result;
	}
		
	/**
	 * Precedence: a recovery or disable flag means no target, then runFullMakeJar picks
	 * buildAllJars, then custUpdate. runCustomMJ is only called when UPDATED is true, because of
	 * short-circuit evaluation.
	 */
	private static String shouldExecute() {
		String target = null;
		if(Tools.isTrue(get("-BIFRecoveryCompleteMakeJar"))){
			return null;
		}
		if(Tools.isTrue(get("disableMakeJar"))){
			return null;
		}
		if(Tools.isTrue(get("runFullMakeJar"))){
			target = "buildAllJars";
		}else if((UPDATED && runCustomMJ()) || dependsExecute()){
			target = "custUpdate";
		}
		return target;
	}
	
	public static void execution() throws Exception {
		DEVINCLUDESDIR = new File(DEVROOT, "codebase" + File.separator + "jarContents");
		DESTINCLUDESDIR = new File(WTHOME, "codebase" + File.separator + "jarContents");
		//check for .includes in devRoot dir
		executeIncludes();
		executeNonIncludes();
		// Checked after the merges, so forcing does not rewrite any list; it only makes target
		// selection treat the run as updated.
		String systemForce = get("forceExecute");
		if(Tools.isTrue(systemForce)){
			UPDATED = true;
		}
		String target = shouldExecute();
		if(target!=null){
			put("-rebuildJar",target);
		}
	}

	/**
	 * Runs WTHOME/ant/bin/ant (.bat on Windows) -f WTHOME/codebase/MakeJar.xml with the stored
	 * target. The log label is "custom" for custUpdate and "full" otherwise. completeMakeJar is
	 * recorded once the command call returns.
	 */
	public static void runMakeJar() throws IOException {
		String makeJar = get("-rebuildJar");
		if(makeJar!=null){
			String target = "full";
			if(makeJar.equalsIgnoreCase("custUpdate")){
				target = "custom";
			}
			printHeader(target+" MakeJar");
			ArrayList<String> antCommand = new ArrayList<String>();
			String extension = "";
			if (get("os.name").contains("Windows")) {
				  extension = ".bat";
			}
			antCommand.add(WTHOME + File.separator + "ant" + File.separator + "bin" + File.separator + "ant" + extension);
			antCommand.add("-f");
			antCommand.add(WTHOME + File.separator + "codebase" + File.separator + "MakeJar.xml");
			antCommand.add(makeJar);
			ExecuteCommands.executeCommand(antCommand,false,target);
			targetsExecuted("completeMakeJar");
		}
	}

}
