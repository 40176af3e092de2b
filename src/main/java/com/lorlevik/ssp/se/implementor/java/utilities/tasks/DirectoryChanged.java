/*
 * An Ant task that finds files added or changed under DIRECTORY between two points in a build,
 * keeping last-modified times in compares.properties under compileSource.dest. The calls go in
 * order: "original" records each file's time keyed by absolute path, "update" records the times
 * again with "_updated" added to the key, and "compare" lists the files whose updated time is
 * newer or that have no original entry. "clear" deletes the record. Changed files go into PROPERTY
 * as a comma-separated list of paths relative to DIRECTORY.
 */
package com.lorlevik.ssp.se.implementor.java.utilities.tasks;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Checks if a directory has changed between builds and will set the results into PROPERTY if so.
 */
public class DirectoryChanged extends Task
{
	/**
	 * Compared without regard to case, and a mode matching none of the four does nothing after
	 * loading the record.
	 */
	private String MODE = "";
	private File DIRECTORY;
	private String PROPERTY = "";
	public void setMODE(String mODE)
	{
		MODE = mODE;
	}
	
	public void setDIRECTORY(File dIRECTORY)
	{
		DIRECTORY = dIRECTORY;
	}
	
	public void setPROPERTY(String pROPERTY)
	{
		PROPERTY = pROPERTY;
	}
	/**
	 * Based on the mode of the task, records the files' modification times
	 * as original or as updated, compares the two, or clears the record.
	 * If the comparison finds new or updated files, sets PROPERTY to
	 * those files.
	 */
	public void execute()
	{
		String updated = "_updated";
		// A missing directory ends the task quietly in every mode, including clear.
		if(!DIRECTORY.exists())
			return;
		// A compare with no target property has nowhere to put its result.
		if(MODE.equalsIgnoreCase("compare")&&PROPERTY.equals(""))
			return;
		try
		{
			BIFProperties comparisons = new BIFProperties();
			File backupFile = new File(getProject().getProperty("compileSource.dest"),"compares.properties");
			// The existing record is loaded so that each mode adds to it, and one file holds the
			// entries of every directory checked.
			if(backupFile.exists())
				comparisons.load(backupFile);
			if(MODE.equalsIgnoreCase("original"))
			{
				ArrayList<File> origFiles = Tools.listFiles(DIRECTORY);
				for(File current :origFiles)
					comparisons.put(current.getAbsolutePath(), String.valueOf(current.lastModified()));
				comparisons.store(backupFile);
			}
			else if(MODE.equalsIgnoreCase("update"))
			{
				ArrayList<File> origFiles = Tools.listFiles(DIRECTORY);
				for(File current :origFiles)
					comparisons.put(current.getAbsolutePath()+updated, String.valueOf(current.lastModified()));
				comparisons.store(backupFile);
			}
			else if(MODE.equalsIgnoreCase("compare"))
			{
				ArrayList<String> hasBeenUpdated = new ArrayList<String>();
				for(String property: comparisons.keySet())
				{
					// Adding the separator to the prefix keeps out sibling folders, so "/src" does
					// not match "/src2/A.java".
					if(property.startsWith(DIRECTORY.getAbsolutePath()+File.separator)&&property.endsWith(updated))
					{
						boolean addToUpdatedList=false;
						// For example "/src/a/B.java_updated" becomes "/src/a/B.java", and the
						// list later gets "a/B.java".
						String subProp = property.substring(0, property.lastIndexOf(updated));
						String originalTime = comparisons.get(subProp);
						if(originalTime==null)
						{
							BIFLogger.writeline("    New File: " + subProp,BIFLogger.VERBOSE);
							addToUpdatedList = true;
						}
						else if(Long.valueOf(comparisons.get(property))>Long.valueOf(comparisons.get(subProp)))
						{
							BIFLogger.writeline("Updated File: " + subProp,BIFLogger.VERBOSE);
							addToUpdatedList = true;
						}
						if(addToUpdatedList)
							hasBeenUpdated.add(property.substring(0, property.lastIndexOf(updated)).replace(DIRECTORY.getAbsolutePath()+File.separator, ""));
					}
				}
				// When nothing changed, PROPERTY is left as it was.
				if(!hasBeenUpdated.isEmpty())
					getProject().setProperty(PROPERTY, Tools.arrayListToString(hasBeenUpdated,','));
			}
			else if(MODE.equalsIgnoreCase("clear"))
			{
				if(backupFile.exists())
					backupFile.delete();
			}
		} catch (IOException e) 
		{
			System.out.println("MODE: " + MODE);
			e.printStackTrace();
			// An I/O failure fails the build.
			throw new BuildException(e);
		}
	}
}
