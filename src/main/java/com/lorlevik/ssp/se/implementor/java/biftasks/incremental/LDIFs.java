/*
 * Finds .ldif files under DEVROOT whose WTHOME copies exist with identical contents, and marks
 * them as already loaded. Each match is appended to the comma-separated ldifExclusion value. It is
 * also recorded as a numbered ldif entry in the _incremental.properties file beside logLoc, which
 * is loaded first so earlier entries are kept.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks.incremental;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.CompareFiles;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class LDIFs extends BIFMaster {

	public static void execution() {
		
		StringBuffer excludes = new StringBuffer("");
		ArrayList<String> devRootFiles = getFileNames(DEVROOT, ".ldif");

		BIFProperties incrementalProps = new BIFProperties();
		File incrementalFile = new File(get("logLoc") + "_incremental.properties");
		
		boolean writeProps = false; //Flag for writing _incremental.properties.
		
		try {	
			if (incrementalFile.exists()) {
				//Load previous files
				incrementalProps.load(incrementalFile);
			}
		
			// Numbering restarts at 1 on each run, so matching keys from a previous run are
			// overwritten; for example, two matches give ldif1 and ldif2.
			int count = 1;
			for (String tempFilePath : devRootFiles) {
				File wthomeFile = new File(WTHOME, tempFilePath);
				File devRootFile = new File(DEVROOT, tempFilePath);
				
				BIFLogger.writeline("\t WTHomeFile: " + wthomeFile.getAbsolutePath() + "\tExists: " + wthomeFile.exists(),BIFLogger.VERBOSE);
				BIFLogger.writeline("\tDevRootFile: " + devRootFile.getAbsolutePath() + "\tExists: " + devRootFile.exists() + "\n\n",BIFLogger.VERBOSE);
				// A file missing from WTHOME or with different contents stays out of the exclusion
				// list.
				if(wthomeFile.exists() && CompareFiles.fileContentsEquals(wthomeFile, devRootFile)) {
					writeProps = true;	//Indicate that we must write to _incremental.properties
					incrementalProps.put("ldif"+count,wthomeFile.getAbsolutePath());
					excludes.append(tempFilePath + ",");
					count++;
				}	
			}
			
			//Remove last ","
			if (excludes.toString().endsWith(",")) {
				// For example, "a.ldif,b.ldif," becomes "a.ldif,b.ldif".
				excludes.deleteCharAt(excludes.length() - 1);
			}
			put("ldifExclusion", excludes.toString());
			BIFLogger.writeline("ldifExclusion: "+excludes.toString(), BIFLogger.VERBOSE);
			
			// The properties file is rewritten only when at least one match was found.
			if (writeProps) {
				incrementalProps.store(incrementalFile);
			}
		} catch (IOException e) {
			BIFLogger.writeline("Error saved in debug log.");
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			BIFLogger.writeline(errors.toString(),BIFLogger.DEBUG);
		}
	}
}
