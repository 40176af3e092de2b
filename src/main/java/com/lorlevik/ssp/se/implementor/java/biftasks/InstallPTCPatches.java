/*
 * Collects the patch jars listed in the component definition and runs the ant target that installs
 * them. execution, when patch installation is on and no recovery flag is set, calls setup, stores
 * its comma-separated list under -patchFiles and invokes ptcTempPatches from BIFSCRIPT.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.sdk.ExecuteCommands;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;

public class InstallPTCPatches extends BIFMaster {
	/**
	 * Patch entries parsed by setup, keyed by path relative to DEVROOT.
	 */
	protected static LinkedHashMap<String, LinkedHashMap<String, String>> COMPONENT = null;

	//This method will examine the component.xml and parse patch names to be installed
	public static String setup(){
		ParseComponent component = new ParseComponent(DEVROOT, WTHOME, PACKAGEEXCLUDES);
		component.setInstallation(System.getProperty("userInstallType"));
		COMPONENT = component.componentParse("ptcPatch");
		StringBuffer patchString = new StringBuffer();
		if (!COMPONENT.isEmpty()){
			for (String patch: COMPONENT.keySet()){
				try{
					String finalPatch = DEVROOT + File.separator + patch;
					// A name without .jar gets the extension added, so patches/p1 becomes
					// DEVROOT/patches/p1.jar; missing files are logged and left out of the list.
					if (!patch.contains(".jar"))
						finalPatch = DEVROOT + File.separator + patch + ".jar";
					if (new File(finalPatch).exists())
						patchString.append(finalPatch + ",");
					else
						BIFLogger.writeline("File " + finalPatch + " could NOT be found.");
				}
				catch (Exception e){
					BIFLogger.writeline("Error saved in debug log.");
					StringWriter errors = new StringWriter();
					e.printStackTrace(new PrintWriter(errors));
					BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
					error("PTCPatches: " + e.getLocalizedMessage());
				}
			}
		}
		if (patchString.toString().endsWith(","))
			patchString.deleteCharAt(patchString.toString().length()-1);	
		return patchString.toString();
	}
	public static void execution() throws IOException{
		
		if (Tools.isTrue(get("-ptcPatchInstall")) && !Tools.isTrue(get("-BIFRecoveryPtcTempPatches"))){
			String patch = setup();
			put("-patchFiles", patch);
			if (patch.length()>0)
				printHeader("PTC patches");
			// The ant target runs even when no patch file was found; only the header depends on a
			// non-empty list.
			ExecuteCommands.antCommandRun(BIFSCRIPT, "ptcTempPatches");
		}
	}
}
