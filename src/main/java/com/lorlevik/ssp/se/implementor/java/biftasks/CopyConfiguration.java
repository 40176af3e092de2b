/*
 * Prepares and runs the copy step. If no safe area exists, it runs the createSafeArea Ant target
 * and waits for the folder to appear. It then runs WtSafeArea in both modes, clears the temporary
 * extract folder, and runs the SQL, XCONF and custom-property increments. In install modes it
 * publishes sql.excludes, runs ExcludeCopy unless -fileExclusions was given, and finally runs the
 * "copy" target of BIFSCRIPT and marks it done for this name.version.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.InstallationInput;
import com.lorlevik.ssp.se.implementor.java.biftasks.incremental.SQLs;
import com.lorlevik.ssp.se.implementor.java.biftasks.incremental.WTCustomProperties;
import com.lorlevik.ssp.se.implementor.java.biftasks.incremental.XConfs;
import com.lorlevik.ssp.se.implementor.java.sdk.ExecuteCommands;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;

public class CopyConfiguration extends BIFMaster
{
	static Integer increase = 1;

	public static void execution() throws Exception
	{
		printHeader("copy");

		File homeSafeArea = new File(WTHOME, "wtSafeArea");
		if(isNotExistSafeArea(homeSafeArea))
		{
			File buildFile = new File(WTHOME, "bin"+ File.separator +"swmaint.xml");
			// The wait checks up to 61 times, ten seconds apart, and goes on even if the folder
			// never appears.
			ExecuteCommands.antCommandRun(buildFile, "createSafeArea");

			// Wait for the safe area to appear, at most about ten minutes
			for(int time = 0; (!homeSafeArea.exists()) && (time <= 60); time++)
				Thread.sleep(10000);
		}

		WtSafeArea.execute(false);
		WtSafeArea.execute(true);

		Tools.deleteDirectory(new File(OSTEMP, "srcExtractDir"));
		SQLs.execution();
		XConfs.execution();
		WTCustomProperties.execution();

		if(isInstallMode())
		{
			String sdkPropertiesPath = System.getProperty("-BIFLocation") + File.separator +"java"+ File.separator +"sdk"+ File.separator +"sdk.properties";
			// sql.excludes comes from sdk.properties under the -BIFLocation folder.
			String sqlExcludes = new BIFProperties(new File(sdkPropertiesPath)).get("sqlExcludes");

			put("sql.excludes", sqlExcludes);
		}

		if(!InstallationInput.contains("-fileExclusions"))
			ExcludeCopy.execution();

		ExecuteCommands.antCommandRun(BIFSCRIPT, "copy");

		put(get("name.version") + ".hasExecutedCopy", "true");
	}

	/**
	 * True only when none of the three locations exists, so an existing siteMod under DEVROOT or a
	 * safe area under BIFTEMP also skips creation.
	 */
	private static boolean isNotExistSafeArea(File homeSafeArea)
	{
		return (!homeSafeArea.exists()) && (!new File(DEVROOT, "wtSafeArea"+ File.separator +"siteMod").exists()) && (!new File(BIFTEMP, "wtSafeArea").exists());
	}

	private static boolean isInstallMode()
	{
		return MODE.equalsIgnoreCase("install") || MODE.equalsIgnoreCase("installComp");
	}
}
