/*
 * Reads each dependency archive named in dependencyNames and builds the configuration of the
 * current component and of each dependency from it. dependenciesExtract unpacks each archive's
 * metadata into EXTRACTDIR and records version mismatches. dependencyProperties saves the relevant
 * shared properties to BIFCurrentParentProperties.properties in BIFTEMP, and buildVariables,
 * buildPrompts and buildBIFProps read that file back. execution builds a ComponentProperties tree
 * from all of this, prompts the user, pushes certain true flags up to the current component and
 * repackages queued archives through updateJarFile. UPDATE and ERRORLOGGER are static and grow
 * across calls without being cleared.
 */
package com.lorlevik.ssp.se.implementor.java.sdk;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.biftasks.ParseComponent;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class IvyVariables extends BIFMaster {
	
	/**
	 * Holds one subdirectory per dependency, named after its system name; execution deletes it
	 * once the dependencies are resolved.
	 */
	protected static File EXTRACTDIR = new File(get("OSTEMP"), "bifDependencyProperties");
	/**
	 * Marks properties that apply to every dependency; dependencyProperties and buildBIFProps
	 * compare it against upper-cased keys.
	 */
	protected static String GLOBAL = "GLOBAL.";
	/**
	 * Written into a dependency's sdk.properties when its path is listed as installed;
	 * buildComponent turns its presence into the INSTALLED flag.
	 */
	protected static String INSTALLED = "bifDependencyInstalled";
	/**
	 * Archive paths whose SDK must be rebuilt, filled by dependenciesExtract and consumed at the
	 * end of execution.
	 */
	private static ArrayList<String> UPDATE = new ArrayList<String>();
	/**
	 * Collects version-mismatch messages; execution returns it on every path.
	 */
	private static StringBuffer ERRORLOGGER = new StringBuffer("");
	
	private static ArrayList<File> dependenciesExtract() throws Exception {
		ArrayList<File> result = new ArrayList<File>();
		if (get("dependencyNames") != null) {
			ArrayList<String> paths = Tools.split(get("dependencyNames"), ",");
			EXTRACTDIR.mkdirs();
			for(String path : paths) {
				// Every archive reuses the same bifDepTemp path, which is then renamed into
				// EXTRACTDIR, so each iteration recreates it.
				File temp = new File(get("OSTEMP"), "bifDepTemp");
				temp.mkdirs();
				ZipSelfExtractor.setDestDirectory(temp.getAbsolutePath());
				// Only component.xml goes to disk; the property files are loaded straight from
				// archive streams.
				ZipSelfExtractor.extractSingle(path, "component.xml");
				BIFProperties version = new BIFProperties();
				BIFProperties sdk = new BIFProperties();
				BIFProperties sdkVersion = new BIFProperties();
				BIFProperties bifProps = new BIFProperties();
				version.load(ZipSelfExtractor.retrieveFileInputStreamFromZip(path,"version.properties"));
				bifProps.load(ZipSelfExtractor.retrieveFileInputStreamFromZip(path,"bif.ant.properties"));
				sdk.load(ZipSelfExtractor.retrieveFileInputStreamFromZip(path,"com/lorlevik/ssp/se/implementor/java/sdk/sdk.properties"));
				sdkVersion.load(ZipSelfExtractor.retrieveFileInputStreamFromZip(path,"com/lorlevik/ssp/se/implementor/java/sdk/versionSDK.properties"));
				String installed = get("ivyInstalledComponents");
				// A substring test, so a path contained in a longer listed entry also counts as
				// installed.
				if(installed != null && installed.contains(path)) {
					sdk.put(INSTALLED, "true");
				}
				// The name becomes the directory name, and so the prefix used for lookups in the
				// parent properties file.
				String name = version.get("COMPONENT.system.name");
				if(name == null)
					name = version.get("system.name");
				File newTemp = new File(EXTRACTDIR, name);
				temp.renameTo(newTemp);
				// Clears whatever is left at the temp path so the next archive starts empty.
				Tools.deleteDirectory(temp);
				version.store(new File(newTemp, "version.properties"));
				sdk.store(new File(newTemp, "sdk.properties"));
				if(!bifProps.isEmpty())
					bifProps.store(new File(newTemp, "bif.ant.properties"));
				result.add(newTemp);
				String versionString = sdkVersion.get("system.major")+ "." + sdkVersion.get("system.minor") + "." + sdkVersion.get("system.point") + "." + sdkVersion.get("system.buildCode");
				if(Tools.isTrue(get("updateDependencySDK")) && 
						!get("SDKVERSION").equalsIgnoreCase(versionString)) {
					UPDATE.add(path);
				} else if(!get("SDKVERSION").substring(0,3).equalsIgnoreCase(versionString.substring(0,3)) &&
						!Tools.isTrue(get("updateDependencySDK"))) {
					ERRORLOGGER.append(Tools.formatString(" - '" + name + "' dependency's version of the BIF must be updated to match the base version of '" + get("SDKVERSION").substring(0,3) + "'. Either re-publish the dependency with a newer version of the BIF or have the main component automatically update the dependency using the 'updateDependencySDK' property.\n"));
				}
			}
		}
		// Runs even when no names are given; an empty list writes nothing.
		dependencyProperties(result);
		return result;
	}
	
	/**
	 * Unpacks the jar into a work directory under BIFTEMP, merges sdk.properties, moves
	 * version.properties keys under the COMPONENT. prefix and renames two bif.ant.properties keys.
	 * It then deletes the jar and rebuilds it at the same path with the ant target buildJar.
	 */
	protected static void updateJarFile(File srcJarFile, File location, ArrayList<String> filesToAdd) throws IOException{
		File extractor = new File(BIFTEMP,"BIFDependencyUpdate" + srcJarFile.getName());
		ZipSelfExtractor.main(new String[]{extractor.getAbsolutePath(),srcJarFile.getAbsolutePath(), WTHOME.getAbsolutePath()});
		for(String file : filesToAdd) {
			File src = new File(location,file);
			File dest = new File(extractor,file);
			// Of the listed files only sdk.properties is merged here; the full list reaches the
			// build through the filesToAdd property.
			if(src.getName().equalsIgnoreCase("sdk.properties")) {
				BIFProperties currentSDK  = new BIFProperties(dest);
				BIFProperties newSDK  = new BIFProperties(src);
				// New values win and keys only the old file has are kept: old {a=1,b=2} and new
				// {a=9} store {a=9,b=2}.
				for(String x : currentSDK.keySet()) {
					if(!newSDK.containsKey(x))
						newSDK.put(x, currentSDK.get(x));
				}
				newSDK.store(dest);
			}
		}
		File dest = new File(extractor,"version.properties");
		BIFProperties currentSDK  = new BIFProperties(dest);
		BIFProperties newSDK = new BIFProperties();
		// "system.name" becomes "COMPONENT.system.name"; keys that already have the prefix are
		// copied unchanged.
		for(String x : currentSDK.keySet()) {
			if(!x.startsWith("COMPONENT.")) {
				newSDK.put("COMPONENT." + x, currentSDK.get(x));
				continue;
			} 
			newSDK.put(x, currentSDK.get(x));
		}
		newSDK.store(dest);
		dest = new File(extractor,"bif.ant.properties");
		if(dest.exists()) {
			newSDK = new BIFProperties();
			newSDK.load(dest);
			if(newSDK.containsKey("runMakeJar")) {
				newSDK.put("runFullMakeJar", newSDK.get("runMakeJar"));
				newSDK.remove("runMakeJar");
			}
			if(newSDK.containsKey("componentOrdered")) {
				newSDK.put("userConfigured", newSDK.get("componentOrdered"));
				newSDK.remove("componentOrdered");
			}
			newSDK.store(dest);
		}
		
		// The original archive is removed first, so buildJar writes the new one at the same path.
		srcJarFile.delete();
		put("filesToAdd", Tools.arrayListToString(filesToAdd, ','));
		ArrayList<String> commands = ExecuteCommands.antCommand(BIFSCRIPT,"buildJar",new String[]{"buildLocation="+extractor.getAbsolutePath(),"-distributionLoc="+srcJarFile.getAbsolutePath(),"fileLocation="+location.getAbsolutePath()});
		ExecuteCommands.executeCommand(commands, false, "buildJar");
		Tools.deleteDirectory(extractor);
	}

	/**
	 * Acts only in the dev, devIDE, install and libs modes. For each dependency it copies shared
	 * properties whose key starts with that dependency's name plus "." or with GLOBAL. It writes
	 * the file only when something matched, so the readers see no file when nothing did.
	 */
	private static void dependencyProperties(ArrayList<File> files) throws Exception {
		if(!MODE.equalsIgnoreCase("dev") && !MODE.equalsIgnoreCase("devIDE") && !MODE.equalsIgnoreCase("install") && !MODE.equalsIgnoreCase("libs"))
			return;

		if(!files.isEmpty()) {
			BIFProperties parentProperties = new BIFProperties();
			for(File file : files) {
				String name = file.getName();
				for(String bifProp : BIFMaster.getAll().keySet()) {
					if(bifProp.startsWith(name+".") || bifProp.toUpperCase().startsWith(GLOBAL))
						parentProperties.put(bifProp, BIFMaster.get(bifProp));						
				}
			}			
			if(!parentProperties.isEmpty()) 
				parentProperties.store(new File(BIFTEMP,"BIFCurrentParentProperties.properties"));
		}
	}
	
	/**
	 * Keys each parsed variable entry as dirName.key so entries stay distinct per component. Each
	 * inner map carries the attributes read by buildVariables: name, caption, type and the default
	 * keys.
	 */
	private static LinkedHashMap<String, LinkedHashMap<String, String>> dependenciesVariables(File file) {
		LinkedHashMap<String, LinkedHashMap<String, String>> result = new LinkedHashMap<String, LinkedHashMap<String, String>>();
		ParseComponent component = new ParseComponent(file,WTHOME,PACKAGEEXCLUDES);
		component.setInstallation(get("userInstallType"));
		LinkedHashMap<String, LinkedHashMap<String, String>> current = component.componentParse("variable");
		for(String x : current.keySet()) {
			result.put(file.getName() + "." +x, current.get(x));
		}
		return result;
	}
		
	/**
	 * Chooses a default for each variable in this order. For the current component it uses the
	 * shared property; for a dependency it uses name.var, then GLOBAL.var from the parent file.
	 * Next comes bif.ant.properties, then the component's own defaults. setBy records which source
	 * won: PARENT, name-BY-BIF.ANT.PROPERTIES or PROMPT.
	 */
	private static void buildVariables(ComponentProperties current, File f, String name, BIFProperties bifProps) {
		LinkedHashMap<String, LinkedHashMap<String, String>> compVariables = dependenciesVariables(f);
		for(String components : compVariables.keySet()) {
			String defaultValue = "";
			String variable = compVariables.get(components).get("name");
			String setBy = "PROMPT";
			BIFProperties parent = new BIFProperties(new File(BIFTEMP,"BIFCurrentParentProperties.properties"));
			
			if(name.equalsIgnoreCase("BIFParentCurrentName")) {
				defaultValue = get(variable);
			} else {
				defaultValue = parent.get(name + "." + variable);
				if(defaultValue == null)
					defaultValue = parent.get(GLOBAL + variable);
			}
			
			if(defaultValue == null) {
				if(bifProps.containsKey(variable)) {	
					defaultValue = bifProps.get(variable);
					setBy = name + "-BY-BIF.ANT.PROPERTIES";
				} else {
					String os = System.getProperty("os.name");
					if(compVariables.get(components).containsKey("default"))
						defaultValue = compVariables.get(components).get("default");
					// An OS-specific default replaces the plain one, chosen by whether os.name
					// contains "Windows".
					if(os.contains("Windows") && compVariables.get(components).containsKey("winDefault"))
						defaultValue = compVariables.get(components).get("winDefault");
					else if(!os.contains("Windows") && compVariables.get(components).containsKey("unixDefault"))
						defaultValue = compVariables.get(components).get("unixDefault");
				}
			} else {
				// Any non-null value from the first step is marked PARENT, even for the current
				// component.
				setBy = current.PARENT;
			}
			// Caption and type are joined with BREAKER into one label.
			current.putVar(variable, compVariables.get(components).get("caption") + current.BREAKER + compVariables.get(components).get("type"), defaultValue, setBy);

		}
	}

	/**
	 * Makes one prompt for each sdk key containing "default.". The property name is the key with
	 * those eight characters removed, for example "default.sqlManual" gives "sqlManual". The value
	 * comes from the parent or shared property, then bif.ant.properties, then the sdk default.
	 */
	private static void buildPrompts(ComponentProperties current, String name, BIFProperties sdk, BIFProperties bifProps) {
		String searchString = "default.";
		ArrayList<String> defaults = sdk.getKeysThatContain(searchString);
		for(String def : defaults) {
			String prop = def.substring(searchString.length());
			BIFProperties parent = new BIFProperties(new File(BIFTEMP,"BIFCurrentParentProperties.properties"));
			String value = "";
			String setBy = "PROMPT";
			
			if(name.equalsIgnoreCase("BIFParentCurrentName")) {
				value = get(prop);
			} else {
				value = parent.get(name + "." + prop);
				if(value == null)
					value = parent.get(GLOBAL + prop);
			}
			
			if(value == null) {
				value = bifProps.get(prop);
			} else {
				if(!name.equalsIgnoreCase("BIFParentCurrentName"))
					setBy = current.PARENT;
				}
			
			if(value == null) {
				value = sdk.get(def);
			
			} else {
				if(!setBy.equalsIgnoreCase(current.PARENT)) {
					setBy = name + "-BY-BIF.ANT.PROPERTIES";
				}
			}

			String addOn = "";
			// These three use an alternative label key, for example "sdk.sqlManual.2".
			if(prop.equalsIgnoreCase("sqlManual") || prop.equalsIgnoreCase("addColumns") || prop.equalsIgnoreCase("userInstallType"))
				addOn = ".2";
			
			File targetsExecuted = new File(OSTEMP, Tools.propertyValueSimplied(name)+"-targetsExecuted.txt");
			// With no targets-executed file for this component in OSTEMP, setting
			// prompt.recoverInstall to true makes the last branch skip the recoverInstall prompt.
			if (prop.equalsIgnoreCase("recoverInstall") && !targetsExecuted.exists()) {
				sdk.put("prompt." + prop, "true");
			}
			
			// userInstallType is added only when it has a preset value, with BIFNOTAVAILABLE
			// treated as none, and it uses that preset rather than the resolved value. Other
			// properties are added only when no prompt.<prop> key exists.
			if(prop.equalsIgnoreCase("userInstallType")) {
				String userTypeValue = sdk.get("prompt." + prop);
				if(name.equalsIgnoreCase("BIFParentCurrentName"))
					userTypeValue = get("userInstallType");
				if(userTypeValue != null && userTypeValue.equalsIgnoreCase("BIFNOTAVAILABLE")) {
					userTypeValue = null;
				}
				if(userTypeValue != null)
					current.putPrompt(prop, sdk.get("sdk." + prop + addOn), userTypeValue, setBy);
			} else if(sdk.get("prompt." + prop) == null) {
				current.putPrompt(prop, sdk.get("sdk." + prop + addOn), value, setBy);
			}
		}
	}
					
	/**
	 * Copies the remaining properties, skipping the ones buildPrompts handles. For a dependency,
	 * name-prefixed and GLOBAL keys from the parent file come first, stripped of their prefix and
	 * marked PARENT. Then bif.ant.properties fills in keys not yet taken.
	 */
	private static void buildBIFProps(ComponentProperties current, String name, BIFProperties sdk, BIFProperties bifProps) {
		ArrayList<String> skip = new ArrayList<String>();
		String searchString = "default.";
		ArrayList<String> defaults = sdk.getKeysThatContain(searchString);
		for(String def : defaults)
			skip.add(def.substring(searchString.length()));
		BIFProperties parent = new BIFProperties(new File(BIFTEMP,"BIFCurrentParentProperties.properties"));
		for(String prop : parent.keySet()) {
			if(name.equalsIgnoreCase("BIFParentCurrentName"))
				continue;
			String value = parent.get(prop);
			if(prop.startsWith(name+".") || prop.toUpperCase().startsWith(GLOBAL)) {
				String startName = name + ".";
				// "GLOBAL.dbUser" and, for a component named comp, "comp.dbUser" both reduce to
				// "dbUser".
				if(prop.toUpperCase().startsWith(GLOBAL))
					startName = GLOBAL;
				String newProp = prop.substring(startName.length());
				if(skip.contains(newProp))
					continue;
				// The first form met in the parent file wins, and the same key in
				// bif.ant.properties is skipped.
				skip.add(newProp);
				current.put(newProp,value, current.PARENT);
			}
		}
		
		for(String prop : bifProps.keySet()) {
			// Comment and other lines (keys comment<n> and newLine<n>) are not treated as properties.
			if(skip.contains(prop) || prop.matches("comment\\d+") || prop.matches("newLine\\d+"))
				continue;
			String newProp = prop;
			String value = bifProps.get(prop);
			// For the current component, keys also present in the parent file are dropped unless
			// they are GLOBAL ones, which take the shared value under the stripped name.
			if(name.equalsIgnoreCase("BIFParentCurrentName") && parent.containsKey(prop)) {
				if(prop.startsWith(GLOBAL)) {
					newProp = prop.substring(GLOBAL.length());
					value = get(newProp);
				} else {
					continue;
				}
			}
			current.put(newProp, value, name);
		}
	}
					
	
	/**
	 * Builds variables, then prompts, then plain properties. The current component, passed as
	 * BIFParentCurrentName, takes its real name from COMPONENT.system.name.
	 */
	private static ComponentProperties buildComponent(File f, String name, BIFProperties sdk, BIFProperties bifProps) {
		ComponentProperties result = new ComponentProperties();
		BIFLogger.writeline("Name: " + name, BIFLogger.VERBOSE);
		BIFLogger.writeline("\tFile: " + f.getAbsolutePath() + " - Exists: " + f.exists(), BIFLogger.VERBOSE);
		BIFLogger.writeline("\tSDK Size: " + sdk.size(), BIFLogger.VERBOSE);
		BIFLogger.writeline("\tBIF Size: " + bifProps.size() + "\n", BIFLogger.VERBOSE);
		result.NAME = name;
		result.LOCATION = f;
		if(name.equalsIgnoreCase("BIFParentCurrentName"))
			result.NAME = get("COMPONENT.system.name");
		buildVariables(result,f,name,bifProps);
		buildPrompts(result, name, sdk, bifProps);
		buildBIFProps(result, name, sdk, bifProps);
		if(sdk.containsKey(INSTALLED))
			result.INSTALLED = true;
		return result;
	}
	
	/**
	 * Runs only in dev, devIDE, install, libs and dist modes, and prompts only in the first three.
	 * It returns the collected mismatch messages.
	 */
	public static StringBuffer execution() throws Exception {
		ArrayList<String> validPrompt = Tools.convertArray(new String[]{"dev", "devIDE", "install"});
		ArrayList<String> validExecute = new ArrayList<String>();
		validExecute.addAll(validPrompt);
		validExecute.add("libs"); validExecute.add("dist");
		if(!validExecute.contains(MODE))
			return ERRORLOGGER;
		ArrayList<File> dependencies = dependenciesExtract();
		BIFProperties sdkProps = new BIFProperties(new File(BIFTEMP , PACK + File.separator + "java" + File.separator + "sdk" + File.separator + "sdk.properties"));
		BIFProperties bifProps = new BIFProperties( new File(DEVROOT,"bif.ant.properties"));
		// Shared GLOBAL.-prefixed properties are added so buildBIFProps can map them for the
		// current component.
		for (String property : getAll().keySet()) {
			if(property.startsWith(GLOBAL))
				bifProps.put(property, get(property));
		}
		ComponentProperties current = buildComponent(DEVROOT,"BIFParentCurrentName", sdkProps, bifProps);
		// useDependencyDefaults turns prompting off.
		if(Tools.isTrue(get("useDependencyDefaults"))) {
			current.SHOULDPROMPT = false;
		}
		
		for(File f : dependencies) {
			sdkProps = new BIFProperties(new File(f , "sdk.properties"));
			bifProps = new BIFProperties( new File(f,"bif.ant.properties"));
			current.addDependency(buildComponent(f,f.getName(), sdkProps, bifProps));
		}
		// Resolution happens before EXTRACTDIR is deleted, while each dependency's LOCATION still
		// exists.
		current.resolveDependencies();
		Tools.deleteDirectory(EXTRACTDIR);
		if(validPrompt.contains(MODE) && current.hasPrompts()) {
			BIFLogger.writeline("\n====== Dependency User Defined Inputs ======\n");
			current.promptDependencyVariables();
			// The user's answers overwrite the parent properties file.
			current.retrieveDependencyProperties().store(new File(BIFTEMP,"BIFCurrentParentProperties.properties"));
		}
		
		ArrayList<String> propValues = Tools.convertArray(new String[]{"sqlManual","failOnError","sqlFailOnError"});
		String value = "true";
		boolean found = false;
		for(String property : propValues) {
			// A flag is forced to true in the shared properties and in the current component when
			// some component in the tree has it true and the current value is absent or different.
			// Outside libs and dist mode the user is then told and must press enter.
			if(current.containsPropertyWithValue(property, value) && 
					(current.get(property) == null || 
							(current.get(property) != null && !current.get(property).equalsIgnoreCase(value)))) {
				put(property, value);
				current.put(property, value, "Dependency");
				found = true;
			}
		}
		
		if(found && !MODE.equalsIgnoreCase("libs") && !MODE.equalsIgnoreCase("dist")) {
			BIFLogger.writeline("\nOne of the following properties was set to true (" + Tools.arrayListToString(propValues, ',') + ") in one of components in the dependency tree. To ensure proper functionality the main component property has been updated.\n");
			UserPrompt.getUserInput("Please, press enter to continue or 'Control+C' to cancel any following configurations to continue.", "text",null,true,null,true,null);
		}
			
		if(MODE.equalsIgnoreCase("libs")) {
			printHeader("Component Preview");
			BIFLogger.writeline(current.toString());
		}
		
		for(String path : UPDATE) {
			BIFLogger.writeline("Updating the SDK of " + new File(path).getName());
			File com1 = new File(BIFTEMP,"com");
			ArrayList<File> files = Tools.listFiles(com1);
			ArrayList<String> lists = new ArrayList<String> ();
			// Adding one skips the separator: with BIFTEMP at /tmp/b, the file
			// /tmp/b/com/x/A.class becomes "com/x/A.class".
			int i = BIFTEMP.getAbsolutePath().length() + 1;
			for(File file : files) {
				lists.add(file.getAbsolutePath().substring(i));
			}
			updateJarFile(new File(path), BIFTEMP, lists);
		}
		
		return ERRORLOGGER;
	}
}
