/*
 * Applies the "alterProperties" instructions to properties files, one entry at a time.
 * ParseComponent supplies a map from each property key to its attributes. containsValidParameters
 * resolves the destination path and any source properties file, writing them back into those
 * attributes. configurePropeties then applies the chosen action, and backupAndStoreProperties
 * saves every changed file. FORCE is recomputed for each entry before its action runs, and
 * ERRORLOGGER gathers problems across the whole run. At the end the task is either failed through
 * error() or recorded as executed.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class AlterProperties extends BIFMaster
{
	/**
	 * Filled by execution; containsValidParameters adds "PROPERTYFILE" to these inner maps and
	 * replaces "dest" with the resolved absolute path.
	 */
	protected static LinkedHashMap<String, LinkedHashMap<String, String>> COMPONENT = null;
	/**
	 * Static and never cleared here, so lines added during one call still count at the end of
	 * execution and in later calls within the same JVM.
	 */
	static StringBuffer ERRORLOGGER = new StringBuffer("");
	/**
	 * Only the Append action reads it, so it must be set for the current entry before
	 * configurePropeties runs.
	 */
	protected static Boolean FORCE = false;

	/**
	 * Starts true and is cleared on the first display call, so the header prints once, just before
	 * the first logged change, or never if nothing changes.
	 */
	private static boolean DISPLAY = true;
	private static void display(String action, String property, String value)
	{
		if(DISPLAY)
		{
			printHeader("alterproperties");
			DISPLAY = false;
		}

		BIFLogger.writeline("Action: "+ action +"\n\tProperty: "+ property +"\n\tValue: "+ value);
	}

	/**
	 * Treats the value as a comma-separated list and adds the value at the end only if no entry
	 * equals it exactly (case-sensitive, untrimmed): "a,b" plus "c" gives "a,b,c" and true, while
	 * "a,b" plus "b" gives false. A missing property is left absent and also gives false.
	 */
	private static boolean appendValue(BIFProperties propertyFile, String prop, String value)
	{
		String currentValue = propertyFile.get(prop);
		boolean result = false;

		if(currentValue != null)
		{
			ArrayList<String> values = new ArrayList<String>();

			if(currentValue.contains(","))
				values = Tools.convertArray(currentValue.split(","));
			else
				values.add(currentValue);

			if(!values.contains(value))
			{
				String newValue =  currentValue +","+ value;
				propertyFile.put(prop, newValue);

				BIFLogger.writeline(prop +" - Original value: "+ currentValue +"    New value: "+ propertyFile.get(prop), BIFLogger.VERBOSE);
				result = true;
				display("AppendValue", prop, value);
			}
		}

		return result;
	}

	/**
	 * Acts only when the current value contains a comma, so a single value is never removed.
	 * Entries equal to the value ignoring case are dropped: "a,B,c" minus "b" gives "a,c". It
	 * returns true whenever the list is rewritten, even when nothing matched.
	 */
	private static boolean removeValue(BIFProperties propertyFile, String prop, String value)
	{
		StringBuffer newValue = new StringBuffer();
		newValue.append("");

		String currentValue = propertyFile.get(prop);
		boolean result = false;

		if(currentValue != null && currentValue.contains(","))
		{
			boolean removed = false;
			String[] values = currentValue.split(",");
			for (String v : values)
			{
				if(!v.equalsIgnoreCase(value))
					newValue.append(v +",");
				else
					removed = true;
			}

			// Each kept entry was written as "v,", so the last comma is cut; if every entry
			// matched, the value becomes the empty string.
			if(newValue.toString().endsWith(","))
				newValue.deleteCharAt(newValue.length() - 1);

			propertyFile.put(prop, newValue.toString());
			BIFLogger.writeline(prop +" - Original value: "+ currentValue +"    New value: "+ propertyFile.get(prop), BIFLogger.VERBOSE);
			result = true;
			if(removed) display("RemoveValue", prop, value);
		}

		return result;
	}

	public static void execution()
	{
		// A true -BIFRecoveryAlterProperties system property skips the whole task, including the
		// final error and executed bookkeeping.
		if(Tools.isTrue(System.getProperty("-BIFRecoveryAlterProperties")))	return;

		ArrayList<String> updatedPropFiles = new ArrayList<String>();
		ParseComponent component = new ParseComponent(DEVROOT, WTHOME, PACKAGEEXCLUDES);
		component.setInstallation(System.getProperty("userInstallType"));

		COMPONENT = component.componentParse("alterProperties");

		for (String property : COMPONENT.keySet())
			BIFLogger.writeline("\tComponent Property: "+ property, BIFLogger.VERBOSE);

		for (String property : COMPONENT.keySet())
		{
			LinkedHashMap<String, String> attributes = COMPONENT.get(property);

			// A true forceExecute system property (any letter case) forces every entry; otherwise
			// the entry's own force attribute decides.
			String systemForce = System.getProperty("forceExecute");
			String force = attributes.get("force");
			if(systemForce != null && systemForce.equalsIgnoreCase("true"))
				FORCE = true;
			else if(force != null && force.equalsIgnoreCase("true"))
				FORCE = true;
			else
				FORCE = false;

			// Everything from "@BIF" on is cut from the key, so "wt.x@BIF2" changes property
			// "wt.x".
			if(property.contains("@BIF"))
				property = property.substring(0, property.indexOf("@BIF"));

			if(containsValidParameters(property, attributes))
			{
				// By now "dest" holds the absolute path that containsValidParameters checked for
				// existence.
				File targetFile = new File(attributes.get("dest"));
				BIFProperties destPropFile = new BIFProperties(targetFile);

				if(!destPropFile.isXconfManaged())
				{
					boolean result = false;
					// With no PROPERTYFILE the entry's single property and value are applied;
					// otherwise every key of that file is applied with the entry's action.
					if(attributes.get("PROPERTYFILE") == null)
					{
						if(configurePropeties(destPropFile, attributes.get("action"), property, attributes.get("value")))
							result = true;
					}
					else
					{
						BIFLogger.writeline("PROPERTY File: "+attributes.get("PROPERTYFILE"), BIFLogger.VERBOSE);
						BIFProperties userPropFile = new BIFProperties(new File(attributes.get("PROPERTYFILE")));

						for(String prop : userPropFile.keySet())
						{
							if(configurePropeties(destPropFile, attributes.get("action"), prop, userPropFile.get(prop)))
								result = true;
						}
					}

					if(result)
					{
						// The file is stored once per entry, after all its changes;
						// updatedPropFiles keeps each absolute path only once.
						backupAndStoreProperties(destPropFile, targetFile);

						if(!updatedPropFiles.contains(targetFile.getAbsolutePath()))
							updatedPropFiles.add(targetFile.getAbsolutePath());
					}
				}
				else
				{
					ERRORLOGGER.append(" - "+ targetFile.getAbsolutePath() +" is an XCONF managed file and should be updated through an XCONF update.\n");
				}
			}
		}

		if(!updatedPropFiles.equals(""))
			put("-alteredProperties", Tools.arrayListToString(updatedPropFiles, ','));

		if(ERRORLOGGER.length() > 0)
		{
			BIFLogger.writeline("\n                   Installation Errors");
			BIFLogger.writeline("============================================================");
			BIFLogger.writeline(ERRORLOGGER.toString());
			put("-alterPropertiesError", ERRORLOGGER.toString());
			error();
		}
		else
			targetsExecuted("alterProperties");
	}

	/**
	 * Returns whether destPropFile changed and must be stored; an unrecognised action changes
	 * nothing and returns false.
	 */
	private static boolean configurePropeties(BIFProperties destPropFile, String action, String property, String value)
	{
		boolean result = false;

		if(action.equalsIgnoreCase("Append"))
		{
			// Each key that getAll returns for the property is looked up, and a value matching
			// ignoring case blocks the append. The result works out to add || FORCE, which is true
			// exactly when the append ran.
			ArrayList<String> multi = destPropFile.getAll(property);
			boolean add = true;

			for(String m : multi)
			{
				if(destPropFile.get(m).equalsIgnoreCase(value))
				{
					add = false;
					break;
				}
			}

			if(add || FORCE)
			{
				display(action, property, value);
				destPropFile.append(property, value);
			}

			if(!add && FORCE)
				result = FORCE;
			else
				result = add;
		}
		else if(action.equalsIgnoreCase("Update"))
		{
			// Compared ignoring case, so changing "True" to "true" writes nothing and returns
			// false.
			if(destPropFile.get(property) == null || !destPropFile.get(property).equalsIgnoreCase(value))
			{
				display(action, property, value);
				destPropFile.put(property, value);
				result = true;
			}
		}
		else if(action.equalsIgnoreCase("AppendValue"))
		{
			result = appendValue(destPropFile, property, value);
		}
		else if(action.equalsIgnoreCase("Remove"))
		{
			// Deletes every key getAll returns for the property; the value is used only for the
			// display line.
			ArrayList<String> props = destPropFile.getAll(property);
			if(!props.isEmpty())
			{
				for(String p : props)
					destPropFile.remove(p);

				result = true;
				display(action, property, value);
			}
			else
			{
				result = false;
			}
		}
		else if(action.equalsIgnoreCase("RemoveValue"))
		{
			result = removeValue(destPropFile, property, value);
		}

		return result;
	}

	/**
	 * Write failures are added to ERRORLOGGER instead of being thrown, so the remaining entries
	 * still run and the task fails at the end.
	 */
	private static void backupAndStoreProperties(BIFProperties destPropFile, File targetFile)
	{
		try
		{
			BIFLogger.writeline("", BIFLogger.VERBOSE);
			BIFLogger.writeline("Updating file: "+ targetFile.getAbsolutePath(), BIFLogger.VERBOSE);
			BIFLogger.writeline("============================================================", BIFLogger.VERBOSE);
			// Paths containing "tomcat" or "Tomcat", or outside WTHOME, get no safe-area copy. All
			// others are copied before store() overwrites them.
			if(targetFile.getAbsolutePath().startsWith(WTHOME.getAbsolutePath() + File.separator)
					&& !(targetFile.getAbsolutePath().contains("tomcat") || targetFile.getAbsolutePath().contains("Tomcat")))
				WtSafeArea.copyOneFile(targetFile);

			destPropFile.store(targetFile);

			// Adds one to the cut length when WTHOME does not end in a separator. With WTHOME
			// /opt/wt and target /opt/wt/codebase/wt.properties, base is "codebase/wt.properties";
			// a target outside WTHOME gives "".
			int separatorLength = 0;
			if(!Tools.fileSeparated(WTHOME.getAbsolutePath()).endsWith(File.separator))
				separatorLength++;

			String base = targetFile.getAbsolutePath().startsWith(WTHOME.getAbsolutePath() + (separatorLength > 0 ? File.separator : "")) ? targetFile.getAbsolutePath().substring(WTHOME.getAbsolutePath().length() + (separatorLength)) : "";
			BIFLogger.writeline(" - Attemped base: "		+ base, BIFLogger.VERBOSE);

			File siteMod = new File(WTHOME, "wtSafeArea"+ File.separator +"siteMod");
			File siteModFile = new File(siteMod, base);
			BIFLogger.writeline(" - Full File: "			+ siteModFile.getAbsolutePath(), BIFLogger.VERBOSE);

			// The siteMod mirror is written only for a dest inside WTHOME and only if siteMod
			// already exists. Only its subfolders are created here.
			if(!base.equals("") && new File(WTHOME, "wtSafeArea"+ File.separator +"siteMod").exists())
			{
				siteModFile.getParentFile().mkdirs();
				destPropFile.store(siteModFile);
			}
		}
		catch(FileNotFoundException e)
		{
			BIFLogger.writeline("FileNotFoundException: "+ e.getLocalizedMessage(), BIFLogger.DEBUG);
			ERRORLOGGER.append(" - "+ targetFile.getAbsolutePath() +" could not be stored: "+ e.getLocalizedMessage() +"\n");
		}
		catch(IOException e)
		{
			BIFLogger.writeline("IOException: "+ e.getLocalizedMessage(), BIFLogger.DEBUG);
			ERRORLOGGER.append(" - "+ targetFile.getAbsolutePath() +" could not be stored: "+ e.getLocalizedMessage() +"\n");
		}
	}

	/**
	 * Returns false, adding its reasons to ERRORLOGGER, when dest cannot be resolved or does not
	 * exist; on success it leaves the resolved paths in attributes.
	 */
	private static boolean containsValidParameters(String key, LinkedHashMap<String, String> attributes)
	{
		boolean result = true;
		StringBuffer internalErrorLog = new StringBuffer("");

		if(key.contains("@BIF"))
			key = key.substring(0, key.indexOf("@BIF"));

		// Source files are searched under DEVROOT, then DEVROOT/codebase, then DEVROOT/src. If
		// none is found, PROPERTYFILE becomes "" rather than null, so execution still takes the
		// properties-file branch.
		if(attributes.containsKey("file"))
		{
			key = Tools.fileSeparated(key);
			if(key.contains(WTHOME.getAbsolutePath()))
				key = key.substring(key.indexOf(WTHOME.getAbsolutePath()) + WTHOME.getAbsolutePath().length() + 1);

			File sourceProp = new File(DEVROOT, Tools.fileSeparatedPath(key));
			if(!sourceProp.exists())
				sourceProp = new File(DEVROOT, "codebase" + File.separator + Tools.fileSeparatedPath(key));

			BIFLogger.writeline(" - Codebase Property File: " + sourceProp, BIFLogger.VERBOSE);
			if(sourceProp.exists())
			{
				attributes.put("PROPERTYFILE", sourceProp.getAbsolutePath());
			}
			else
			{
				sourceProp = new File(DEVROOT, "src" + File.separator + Tools.fileSeparated(key));
				if(sourceProp.exists())
				{
					attributes.put("PROPERTYFILE", sourceProp.getAbsolutePath());
					BIFLogger.writeline(" - Src Property File: " + sourceProp, BIFLogger.VERBOSE);
				}
				else
				{
					attributes.put("PROPERTYFILE", "");
					BIFLogger.writeline(" - Non existant codebase/src Property File: " + sourceProp, BIFLogger.VERBOSE);
				}
			}
		}

		String dest = Tools.fileSeparated(attributes.get("dest"));

		// The token is treated as a prefix: its length is cut from the front and replaced with the
		// Tomcat location from WTHOME/installer/IE-installer.properties. If reading that file
		// fails, the entry is rejected.
		if(dest.contains("${TOMCAT_HOME}"))
		{
			try
			{
				java.util.Properties  installerProperties = new java.util.Properties();
				File ieInstallerFile = new File(WTHOME + File.separator + "installer" + File.separator + "IE-installer.properties");
				FileInputStream ieInstallerStream = new FileInputStream(ieInstallerFile);
				try
				{
					installerProperties.load(ieInstallerStream);
				}
				finally
				{
					// Closing in finally releases the stream even when load throws.
					ieInstallerStream.close();
				}
				dest = installerProperties.getProperty("WC_PROMPTED.installedProduct.location.Tomcat") + dest.substring("${TOMCAT_HOME}".length());
			}
			catch(Exception e)
			{
				internalErrorLog.append("Instruction for "+ key +" contains a <dest> attribute value that cannot be validated.\n");
			}
		}
		else
		{
			String changeHome = "";

			// The first of these tokens found, in this order, is the only one replaced, though all
			// of its occurrences are.
			if(dest.contains("${wthome}"))
				changeHome = "${wthome}";
			else if(dest.contains("${DESTDIR}"))
				changeHome = "${DESTDIR}";
			else if(dest.contains("${wt_home}"))
				changeHome = "${wt_home}";
			else if(dest.contains("${WT_HOME}"))
				changeHome = "${WT_HOME}";

			if(!changeHome.equals(""))
				dest = dest.replace(changeHome, WTHOME.getAbsolutePath());

			// A dest that does not contain the WTHOME path is taken as relative to it, so
			// "codebase/wt.properties" becomes WTHOME/codebase/wt.properties.
			if(!dest.contains(WTHOME.getAbsolutePath()))
				dest = WTHOME  + File.separator +  dest;
		}

		// Only an existing dest is written back into attributes; otherwise the entry is rejected
		// and execution skips it.
		if(!new File(Tools.fileSeparated(dest)).exists())
		{
			internalErrorLog.append(" - Instruction for "+ key +" contains a <dest> attribute value of a file ("+ dest +") that does not exist.\n");
		}
		else
		{
			attributes.put("dest", dest);
		}


		if(internalErrorLog.length() > 0)
		{
			ERRORLOGGER.append(internalErrorLog);
			BIFLogger.writeline("Rejected Key: "+ key +"\n"+ internalErrorLog, BIFLogger.VERBOSE);
			result = false;
		}

		return result;
	}
}
