/*
 * Collects .rbInfo file names under DEVROOT's src and wtCustom directories into comma-separated
 * lists, stores them as -rbInfoLst and -wtRbInfoLst, and runs the rbinfo target of BIFSCRIPT.
 * reloadRBInfo is independent: when ResourceBuildUpdate is true it runs the tools.xml
 * bundle_custom build and then a MakeJar custUpdate that removes stale entries.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.sdk.ExecuteCommands;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class CustomRBInfo extends BIFMaster {

	/**
	 * Returns null when the directory is missing or no file is accepted. Unless strictrbinfo is
	 * reported to contain "false", a file whose name before its first dot contains "_" is
	 * rejected.
	 */
	private static String findRBInfo(File searchDir) throws Exception {
		if(!searchDir.exists()){
			return null;
		}
		StringBuffer propValue = new StringBuffer();
		ArrayList<String> files = getFileNames(searchDir,".rbInfo");
		for (int i = 0; i<files.size();i++) {
			String rb = files.get(i);
			String name = new File(searchDir, rb).getName();
			if (Tools.propertyContainsValue(get("strictrbinfo"), "false") || !Tools.split(name, ".").get(0).contains("_") ){
                // Cuts at the first dot anywhere in the returned name, so with path separators
                // turned into dots below, "ext/Foo.rbInfo" yields "ext.Foo".
                rb = rb.substring(0, rb.indexOf('.'));
                if(propValue.length()>0){
                	propValue.append(',');
                }
                propValue.append(rb);
			} else {
                BIFLogger.writeline(rb + " rejected.", BIFLogger.VERBOSE);
            }
		}
		for(int i = 0; i<propValue.length(); i++){
			if(propValue.charAt(i) == '/' || propValue.charAt(i) == '\\'){
				propValue.setCharAt(i,'.');
			}
		}
        BIFLogger.writeline(" - RbInfo set " + propValue, BIFLogger.VERBOSE);
        if(propValue.length()<1){
        	return null;
        }
		return propValue.toString();
	}
	
	/**
	 * check for rbinfo and set -rbInfoLst
	 */
    public static void execution() throws Exception {
    	// The -BIFRecoveryRbinfo branch does nothing, so neither skip case sets the lists or runs
    	// Ant.
    	if(Tools.isTrue(get("skipResourceBuild"))){
    		BIFLogger.writeline(" - RBInfo skipped due to 'skipResourceBuild' being set to true");
    	}
    	else if(Tools.isTrue(get("-BIFRecoveryRbinfo"))){
    	}
    	else{
    		printHeader("rbinfo");	
    		File src = new File(DEVROOT, "src");
    		File wtCustom = new File(DEVROOT, "wtCustom");
    		// Falls back to the lowercase directory name; if neither exists, findRBInfo returns
    		// null.
    		if(!wtCustom.exists()){wtCustom = new File(DEVROOT,"wtcustom");}
    		String rbInfoLst = findRBInfo(src);
    		String wtRbInfoLst = findRBInfo(wtCustom);
            if(rbInfoLst!=null){
            	put("-rbInfoLst", rbInfoLst);
            }
            if(wtRbInfoLst!=null){
            	put("-wtRbInfoLst", wtRbInfoLst);
            }
        	// Runs even when both lists are null, in which case neither key is put.
        	ExecuteCommands.antCommandRun(BIFSCRIPT, "rbinfo");
    	}
    }

	/**
	 * Executes ant -f %windchill.dir%\bin\tools.xml bundle_custom and
	 * ant -f %windchill.dir%\codebase\MakeJar.xml custUpdate -DRemoveStaleEntries=true
	 */
	public static boolean reloadRBInfo() throws IOException {

		// Both commands run in order once the flag is true, even if the first fails. The method
		// returns true only if both report success, and false when ResourceBuildUpdate is not
		// true.
		boolean firstExecuted = false;
		boolean secondExecuted = false;
		
		if (Tools.isTrue(BIFMaster.get("ResourceBuildUpdate"))) {
			BIFLogger.writeline("ResourceBuildUpdate=true");
			String extension = "";
			if (BIFMaster.get("os.name").contains("Windows")) {
				  extension = ".bat";
			}
			String antCommand = BIFMaster.WTHOME + File.separator + "ant" + File.separator + "bin" + File.separator + "ant" + extension;	
			ArrayList<String> antCommandTools = new ArrayList<String>();
			antCommandTools.add(antCommand);
			antCommandTools.add("-f");
			antCommandTools.add(BIFMaster.WTHOME + File.separator + "bin" + File.separator + "tools.xml");
			antCommandTools.add("bundle_custom");
			BIFLogger.writeline("Executing command: ", BIFLogger.INFO);
			BIFLogger.writeline(Tools.arrayListToString(antCommandTools,','), BIFLogger.INFO);
			firstExecuted = ExecuteCommands.executeCommand(antCommandTools);

			ArrayList<String> antCommandMakeJar = new ArrayList<String>();
			antCommandMakeJar.add(antCommand);
			antCommandMakeJar.add("-f");
			antCommandMakeJar.add(BIFMaster.WTHOME + File.separator + "codebase" + File.separator + "MakeJar.xml");
			antCommandMakeJar.add("custUpdate");
			antCommandMakeJar.add("-DRemoveStaleEntries=true");
			BIFLogger.writeline("Executing command: ", BIFLogger.INFO);
			BIFLogger.writeline(Tools.arrayListToString(antCommandMakeJar,','), BIFLogger.INFO);
			secondExecuted = ExecuteCommands.executeCommand(antCommandMakeJar);
		}
		return (firstExecuted && secondExecuted);
	}

}
