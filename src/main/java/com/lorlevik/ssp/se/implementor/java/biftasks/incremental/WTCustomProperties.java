/*
 * Finds the .properties files under DEVROOT/wtCustom whose WTHOME/wtCustom copy exists with equal
 * contents. Each such file is recorded in the incremental properties file as
 * wtcustomProperties<n>, holding the absolute WTHOME path. Their relative paths are published as
 * the comma-separated custPropExclusion setting.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks.incremental;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.CompareFiles;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class WTCustomProperties extends BIFMaster {

	public static void execution() {

		StringBuilder excludes = new StringBuilder("");

		ArrayList<String> devRootFiles = getFileNames(new File(DEVROOT, "wtCustom"), ".properties");

		BIFProperties incrementalProps = new BIFProperties();
		File incrementalFile = new File(get("logLoc") + "_incremental.properties");

		try {
			if (incrementalFile.exists()) {
				incrementalProps.load(incrementalFile);
			}

			boolean writeProps = false;
			int count = 1;
			for (String tempFilePath : devRootFiles) {
				File wtHomeFile = new File(new File(WTHOME, "wtCustom"), tempFilePath);
				File devRootFile = new File(new File(DEVROOT, "wtCustom"), tempFilePath);

				BIFLogger.verbose("\t WTHomeFile: " + wtHomeFile.getAbsolutePath() + "\tExists: " + wtHomeFile.exists());
				BIFLogger.verbose("\tDevRootFile: " + devRootFile.getAbsolutePath() + "\tExists: " + devRootFile.exists() + "\n\n");

				if (wtHomeFile.exists() && CompareFiles.fileContentsEquals(wtHomeFile, devRootFile)) {
					writeProps = true;
					incrementalProps.put("wtcustomProperties" + count, wtHomeFile.getAbsolutePath());
					excludes.append(tempFilePath);
					excludes.append(",");
					count++;
				}
			}

			// Unlike the SQL checks, this is set even when nothing matched, giving an empty list.
			// Only the published value loses its trailing comma; the log on the next line still
			// shows it.
			put("custPropExclusion", Tools.removeTrailingChar(excludes.toString(), ','));
			BIFLogger.verbose("custPropExclusion: " + excludes.toString());

			if (writeProps) {
				incrementalProps.store(incrementalFile);
			}
		} catch (IOException e) {
			// A load failure skips the put, so custPropExclusion is not set at all on that path.
			BIFLogger.error(e);
		}
	}
}
