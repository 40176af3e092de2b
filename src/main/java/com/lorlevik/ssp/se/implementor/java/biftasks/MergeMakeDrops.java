/*
 * An Ant task that scans the directory named by the wtdev property for files matching the
 * comma-separated patterns in the SDK.sqlExcludes property, excluding the package-exclude
 * patterns. It then brings each matched file into the same relative location under the wthome
 * tree. Files missing from wthome are copied over. Files present in both places but with differing
 * contents are read, combined through CustUpdate and written back to wthome, with the combined
 * lines logged.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.CompareFiles;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.util.ArrayList;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.taskdefs.MatchingTask;

public class MergeMakeDrops extends MatchingTask
{
	/**
	 * Both roots are set at the start of execute, and getMakeDrops scans WTDEV, so execute must
	 * run first.
	 */
	File WTDEV;
	File WTHOME;
	private String PACKAGEEXCLUDES = "";

	/**
	 * Helper method taking comma delimited string
	 */
	public void setPackageExcludes(String packageExcludes)
	{
		PACKAGEEXCLUDES = Tools.fileSeparated(packageExcludes);
		if (this.getTaskName() != null)
		{
			BIFLogger.writeline("PackageExcludes: " + PACKAGEEXCLUDES, BIFLogger.VERBOSE);
		}
	}

	/**
	 * Gets all the make drop names
	 */
	protected ArrayList<String> getMakeDrops()
	{
		String include = getProject().getProperty("SDK.sqlExcludes");
		DirectoryScanner ds = getDirectoryScanner(WTDEV);
		ds.setIncludes(include.split(","));
		ds.setExcludes(PACKAGEEXCLUDES.split(","));
		ds.scan();

		// Included paths are relative to WTDEV, which lets execute resolve each one against both
		// roots.
		return Tools.convertArray(ds.getIncludedFiles());
	}

	/*
	 * Merges the make drop files of the wtdev into the wthome, copying those missing there.
	 */
	public void execute()
	{
		WTDEV = new File(getProject().getProperty("wtdev"));
		WTHOME = new File(getProject().getProperty("wthome"));
		ArrayList<String> sqlFiles = getMakeDrops();

		for (String sql : sqlFiles)
		{
			BIFLogger.writeline("\tFound: " + sql, BIFLogger.VERBOSE);
			File homeFile = new File(WTHOME, sql);
			File devFile = new File(WTDEV, sql);
			BIFLogger.writeline("\t\tWTHOME: " + homeFile.getAbsolutePath(), BIFLogger.VERBOSE);
			BIFLogger.writeline("\t\tWTDEV: " + devFile.getAbsolutePath(), BIFLogger.VERBOSE);

			if (homeFile.exists())
			{
				// Identical files are left alone, so only differing ones are rewritten.
				if (!CompareFiles.fileContentsEquals(homeFile, devFile))
				{
					ArrayList<String> homes = CustUpdate.readFile(homeFile);
					ArrayList<String> devs = CustUpdate.readFile(devFile);
					// The home lines come first, then the dev lines, and the result overwrites
					// homeFile.
					ArrayList<String> combined = CustUpdate.combineProps(homes, devs);
					boolean result = CustUpdate.writeFile(homeFile, combined);
					BIFLogger.writeline("\t\t\t- " + homeFile.getAbsolutePath() + " written: " +
						result, BIFLogger.VERBOSE);
					for (String property : combined)
					{
						BIFLogger.writeline("\t\t\t- " + property, BIFLogger.VERBOSE);
					}
				}
			}
			else
			{
				BIFLogger.writeline("\t\tHome Not Exists", BIFLogger.VERBOSE);
				Tools.copy(devFile, homeFile);
			}
		}
	}
}
