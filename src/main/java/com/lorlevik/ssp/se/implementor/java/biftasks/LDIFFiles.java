package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.sdk.ExecuteCommands;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class LDIFFiles extends BIFMaster
{
	protected static LinkedHashMap<String, LinkedHashMap<String, String>> COMPONENT = null;

	/**
	 * These are shared across calls. Each path is appended with a trailing comma, and execution
	 * trims the last one.
	 */
	static final StringBuffer IMPORTEDSUCCESSFUL = new StringBuffer("");
	static final StringBuffer NOTIMPORTEDSUCCESSFUL = new StringBuffer("");

	protected static ArrayList<String> organizeLDIFs(ArrayList<String> ldifs, String tag) {
		ArrayList<String> plainResult = new ArrayList<String>();
		
		/*
		 * Determine which files are prioritized...
		 */
		String toOrder = "ldif";
		if (tag.equalsIgnoreCase("test")) {
			toOrder = "test.ldif";
		}
		// Ordering applies only when userConfigured lists toOrder or all, and a component.xml was
		// parsed. Otherwise the found list is used as is.
		boolean ordered = Tools.propertyContainsValue(get("userConfigured"), new String[] {toOrder, "all"});
		if (ordered && COMPONENT != null) {
			/*
			 *	Organize the LDIF's in the order
			 *	determined by the component.xml.
			 *	Anything not in the component.xml
			 *	gets deleted.
			 */
			int count = 0;
			int difs = COMPONENT.size();
			BIFLogger.verbose("Number of load tags: "+difs);
			BIFLogger.verbose("\n---------------- LDIFs ----------------------");
			for(String load: COMPONENT.keySet()){
				BIFLogger.verbose("File: "+load+"  Order: "+COMPONENT.get(load).get("order"));
			}
			BIFLogger.verbose("");
			for (; count < difs; count++) {
				for (String ldif: COMPONENT.keySet()) {
					BIFLogger.verbose("Current tag: "+ldif);
					BIFLogger.verbose(" - Count: "+count+"   LDIF Order: "+COMPONENT.get(ldif).get("order"));
					// Each pass takes the first key whose order equals count, so keys come out in
					// ascending order. ParseComponent numbers accepted entries 0, 1, 2 and so on.
					// Every order value must parse as an integer, or Integer.valueOf throws.
					if (count == Integer.valueOf(COMPONENT.get(ldif).get("order"))) {
						plainResult.add(ldif);
						BIFLogger.verbose(" + Added: "+ldif);
						break;
					}
				}
				BIFLogger.verbose("");
			}
			if (!plainResult.isEmpty()) {
				BIFLogger.info("---------------- Prioritized by component order ----------------");
			}
			BIFLogger.verbose("Execution order: ");
			for (String load: plainResult) {
				// The pad width is the digit count of the list size. For example, 12 entries give
				// width 2, so order 3 prints as " 3".
				int numberBuffer = String.valueOf(plainResult.size()).length();
				String orderNumber = COMPONENT.get(load).get("order");
				while (orderNumber.length() < numberBuffer) {
					orderNumber = " "+orderNumber;
				}
				BIFLogger.verbose("\t" + orderNumber+". "+load);
			}
			boolean deleteHeader = true;
			for (String load: ldifs) {
				if (!plainResult.contains(load)) {
					if (deleteHeader) {
						BIFLogger.debug("\n -------------- Deleting Unused LoadFiles --------------");
						deleteHeader = false;
					}
					// An ldif found on disk but absent from the component order is deleted under
					// WTHOME. This happens only in the ordered branch.
					Tools.delete(new File(WTHOME, load));
				}
			}
		} else {
			// plainResult is the caller's list itself here, so the removals below change that list
			// too.
			plainResult = ldifs;
		}

		/*
		 * Determine which files should not be used...
		 */
		if (COMPONENT != null) {
			for (String ldif: COMPONENT.keySet()) {
				String installation = COMPONENT.get(ldif).get("option");
				String uit = get("userInstallType");
				BIFLogger.verbose("Installation Type: "+uit+"  Current Value: "+installation);
				// An installation type of all keeps every entry, and entries without an option
				// attribute are always kept. ParseComponent never filters ldif entries by option,
				// so that filtering is done here.
				if (!uit.equalsIgnoreCase("all")) {
					if (installation != null) {
						if (!Tools.containerContains(uit, installation.split(","))) {
							BIFLogger.verbose("\tNot Valid.");
							plainResult.remove(ldif);
						}
					}
				}
			}
		}

		/*
		 * Set up the LDIF's with the proper paths
		 * for the current machine before sending
		 * off to be loaded into Windchill.
		 */
		ArrayList<String> result = new ArrayList<String>();
		for (String plain: plainResult) {
			// Example: with DEVROOT /dev/c and WTHOME /wt, /dev/c/src/a.ldif becomes
			// /wt/src/a.ldif, and a relative src/a.ldif also becomes /wt/src/a.ldif. The separator
			// check keeps paths already under WTHOME from getting a second prefix.
			String value = plain.replace(DEVROOT.getAbsolutePath(), WTHOME.getAbsolutePath());
			if (!value.startsWith(WTHOME.getAbsolutePath()+File.separator)) {
				value = WTHOME.getAbsolutePath()+File.separator+value;
			}
			result.add(value);
		}
		return result;
	}

	//This method does a run on the "-ldiffile" given...
	public static void loadLDif(ArrayList<String> ldifs) {
		//This is to know if files that have been loaded successfully before....
		BIFProperties incrementalProps = new BIFProperties();
		// Failed files are deleted by default. Only an explicit false for cleanFailedFiles keeps
		// them.
		boolean cleanFailedFiles = true;
		//Ensure that if the user doesn't want failed attempts to be deleted...
		if(Tools.isFalse(get("cleanFailedFiles"))){
			cleanFailedFiles = false;
		}

		for(String ldif : ldifs){
			//Check if the ldif has been loaded....
			if(hasBeenLoaded(incrementalProps, ldif)){
				continue;
			}
			ArrayList<String> loadFileCommand = new ArrayList<String>();//an ArrayList instead of String allows " in the ldif file path...
			loadFileCommand.add(WTHOME.getAbsolutePath()+File.separator+"bin"+File.separator+"windchill");
			loadFileCommand.add("com.lorvitec.util.LDAPImport");
			loadFileCommand.add("-dir");
			loadFileCommand.add(WTHOME.getAbsolutePath());
			loadFileCommand.add("-ldiffile");
			loadFileCommand.add(ldif);
			BIFLogger.info(Tools.formatString("Executing: "+ldif)+"\n\n");
			//Assume the load was successful...
			boolean loaded = true;
			try{
				CUSTOM_LOGGER.addCommandExecutionToDetailsPart(loadFileCommand,"");
				//Run the import; any output on the error stream counts as a failed import
				ProcessBuilder builder = new ProcessBuilder(loadFileCommand);
				builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
				Process process = builder.start();
				BufferedReader errInput = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				String s;
				boolean importSuccessful = true;
				// Success depends only on the error stream. A single line there marks the import
				// as failed, even if the process ends normally. The loop ends when the process
				// closes its error stream.
				try{
					while ((s = errInput.readLine()) != null)
					{
						BIFLogger.info(s);
						importSuccessful = false;
					}
				}
				finally{
					errInput.close();
					process.getOutputStream().close();
					process.getInputStream().close();
				}
				if(importSuccessful){
					IMPORTEDSUCCESSFUL.append(ldif).append(",");
				}
				else{
					BIFLogger.info("\n");
					NOTIMPORTEDSUCCESSFUL.append(ldif).append(",");
					loaded = false;
				}
			}
			catch(Exception e){
				//Append ldif to the NOTIMPORTEDSUCCESSFUL
				NOTIMPORTEDSUCCESSFUL.append(ldif).append(",");
				//print the error...
				BIFLogger.info("Error loading: "+ldif);
				BIFLogger.info("Exception: "+e.getLocalizedMessage());
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				BIFLogger.debug(errors.toString());
				loaded = false;
			}
			if(!loaded && cleanFailedFiles){//delete the file....
				File lFile = new File(ldif);
				BIFLogger.info("Deleting ldif: "+lFile.getAbsolutePath()+"\tExists: "+lFile.exists());
				Tools.delete(lFile);
			}
		}
	}

	/*
	 *	This method reads the current incremental.properties
	 *	and sees if there is an ldif entry with the
	 *	same name as the one currently being processed...
	 *	If it has, then return true else return false...
	 */
	protected static boolean hasBeenLoaded(BIFProperties incrementalProps, String currentKey){
		// Set result to be false
		boolean result = false;
		File incrementalFile = new File(get("logLoc")+"_incremental.properties");
		if(incrementalFile.exists()){
			try{
				if(!Tools.isTrue(get("forceExecute"))){
					if(incrementalProps.isEmpty()){//So the file only has to be loaded once...
						incrementalProps.load(incrementalFile);
					}
					// Check all the keys within the incremental properties
					Iterator iterator = incrementalProps.keySet().iterator();
					while(iterator.hasNext()){
						String key = (String) iterator.next();
						// If the incrementalProperties key starts with 'ldif' and the property value is the same as the ldif,
						// then, set result to be true
						if(key.startsWith("ldif") && incrementalProps.get(key).equalsIgnoreCase(currentKey)){
							BIFLogger.writeline("\t" + currentKey + " has already been loaded.", BIFLogger.VERBOSE);
							result = true;
							break;
						}
					}
				}
				else{//when forced, return false
					result = false;
				}
			}
			catch (IOException e){
				BIFLogger.writeline("File could not be opened:\n" + e.getLocalizedMessage(), BIFLogger.VERBOSE);
			}
		}
		return result;
	}

	public static void execution(String tag) throws FileNotFoundException, IOException{
		//Don't execute if using a recoveryLDIF...
		if (Tools.isTrue(get("-BIFRecoveryLDIF"))) {
			return;
		}

		ExecuteCommands.antCommandRun(new File(BIFTEMP+File.separator+PACK+File.separator+"scripts"+File.separator+"bif.xml"), "databaseUtils");
		ParseComponent component = new ParseComponent(DEVROOT, WTHOME, PACKAGEEXCLUDES);
		component.setInstallation(get("userInstallType"));
		// COMPONENT must be set here before organizeLDIFs runs, because that method reads the
		// static field.
		COMPONENT = component.componentParse("ldif");

		File searchDir = DEVROOT;
		// Test runs search only under DEVROOT/src_test.
		if (tag.equalsIgnoreCase("test")) {
			searchDir = new File(DEVROOT, "src_test");
		}

		//Get the list of ldifs for this run...
		ArrayList<String> ldifs = getFileNames(searchDir, ".ldif");
		if(!ldifs.isEmpty()){
			ArrayList<String> organized = organizeLDIFs(ldifs, tag);
			if (!organized.isEmpty()) {
				printHeader("ldifs");
				loadLDif(organized);
			}
		}
		//If the string builder ends with a , trim off the comma...
		if(IMPORTEDSUCCESSFUL.toString().endsWith(",")){
			IMPORTEDSUCCESSFUL.deleteCharAt(IMPORTEDSUCCESSFUL.length()-1);
		}
		if(NOTIMPORTEDSUCCESSFUL.toString().endsWith(",")){
			NOTIMPORTEDSUCCESSFUL.deleteCharAt(NOTIMPORTEDSUCCESSFUL.length()-1);
		}
		//put which ldifs were loaded successfully...
		if(IMPORTEDSUCCESSFUL.length() > 0){
			put("-LDIFSUCCESSFUL", IMPORTEDSUCCESSFUL.toString());
		}
		//Throw the error if some were not imported...
		if(NOTIMPORTEDSUCCESSFUL.length() > 0){
			put("-LDIFNOTSUCCESSFUL", NOTIMPORTEDSUCCESSFUL.toString());
			error();
		}
		//Mark the ldif target as executed...
		targetsExecuted("ldif");
	}
}
