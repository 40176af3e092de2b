/*
 * Compares every .xconf file under DEVROOT with its WTHOME copy. Identical ones are recorded in
 * the incremental properties file, and xconfChanged is published as "true" when at least one
 * existing WTHOME copy differs. A DEVROOT xconf with no WTHOME copy is neither recorded nor
 * counted as a change.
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

public class XConfs extends BIFMaster {
	public static void execution() throws Exception {
		boolean changes = false;
		ArrayList<String> devRootFiles = getFileNames(DEVROOT, ".xconf");

		BIFProperties incrementalProps = new BIFProperties();
		File incrementalFile = new File(get("logLoc") + "_incremental.properties");
		boolean writeProps = false;

		try {
			if (incrementalFile.exists()) {
				incrementalProps.load(incrementalFile);
			}

			int count = 1;
			for (String tempFilePath : devRootFiles) {
				File wthomeFile = new File(WTHOME, tempFilePath);
				File devRootFile = new File(DEVROOT, tempFilePath);
				BIFLogger.writeline("\t WTHomeFile: " + wthomeFile.getAbsolutePath() + "\tExists: " + wthomeFile.exists(), BIFLogger.VERBOSE);
				BIFLogger.writeline("\tDevRootFile: " + devRootFile.getAbsolutePath() + "\tExists: " + devRootFile.exists() + "\n\n", BIFLogger.VERBOSE);

				if (wthomeFile.exists() && CompareFiles.fileContentsEquals(wthomeFile, devRootFile)) {
					writeProps = true;
					// The key is xconf<n> and the value drops the extension, so codebase/a.xconf
					// is stored as codebase/a.
					incrementalProps.put("xconf" + count, tempFilePath.substring(0, tempFilePath.length() - ".xconf".length()));
					count++;
				}
				else {
					// This check stops a file missing from WTHOME from marking a change.
					if (wthomeFile.exists()) {
						changes = true;
					}
				}
			}

			put("xconfChanged", String.valueOf(changes));

			BIFLogger.writeline("xconfChanged: " + changes, BIFLogger.VERBOSE);
			if (writeProps) {
				incrementalProps.store(incrementalFile);
			}
		} catch (IOException e) {
			BIFLogger.writeline("Error saved in debug log.");
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
			// The comparison may not have run, so the xconfs are propagated rather than a change missed.
			put("xconfChanged", "true");
		}

	}
}
