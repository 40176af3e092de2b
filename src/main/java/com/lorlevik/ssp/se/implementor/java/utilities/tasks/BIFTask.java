package com.lorlevik.ssp.se.implementor.java.utilities.tasks;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;

import org.apache.tools.ant.Task;

/**
 * Base class for BIF Tasks, syncing properties with BIFMaster and configuring the context for extensions to the BIF Task Library.
 */
public class BIFTask extends Task 
{
	/**
	 * The flag is per instance, so each task instance copies the properties once.
	 */
	boolean CONFIGURED = false;
	String PROPERTY = "";
	
	public void setProperty(String property)
	{
		PROPERTY = property;
	}
	
	/**
	 * Copies the needed project properties into the system properties, once.
	 */
	public void configure()
	{
		if(CONFIGURED) return;
		// System.setProperty rejects null, so each of these project properties must be defined;
		// only -packageExcludes is optional.
		System.setProperty("wtdev", getProject().getProperty("wtdev"));
		System.setProperty("wthome", getProject().getProperty("wthome"));
		System.setProperty("OSTEMP", getProject().getProperty("OSTEMP"));
		System.setProperty("compileSource.dest", getProject().getProperty("compileSource.dest"));
		System.setProperty("sdkMode", getProject().getProperty("sdkMode"));
		System.setProperty("-BIFLocation", getProject().getProperty("-BIFLocation"));
		System.setProperty("logLoc", getProject().getProperty("logLoc"));
		System.setProperty("executionDirectory", getProject().getProperty("executionDirectory"));

		if(getProject().getProperty("-packageExcludes") != null) System.setProperty("-packageExcludes", getProject().getProperty("-packageExcludes"));
		CONFIGURED = true;
	}
	
	/**
	 * Puts the property into the project and onto BIFMaster and calls configure at the same time.
	 * @param property
	 * @param value
	 */
	public void put(String property, String value)
	{
		// A null value is stored as "" in both the project and BIFMaster.
		if(value==null)
			value="";
		getProject().setProperty(property, value);
		configure();
		BIFMaster.put(property, value);
	}
	
	/**
	 * Gets the property from the project, falling back to BIFMaster.
	 * @param property
	 * @return
	 */
	public String get(String property)
	{
		// The project value wins; configure and BIFMaster are used only when the project has none.
		String result = getProject().getProperty(property);
		if(result==null)
		{
			configure();
			result = BIFMaster.get(property);
		}
		return result;
	}
	
	/**
	 * Removes the property from BIFMaster and calls configure at the same time.
	 * @param property
	 */
	public void remove(String property)
	{
		configure();
		BIFMaster.remove(property);
	}
	
	@Override
	public void execute()
	{
		// The property is mirrored only when PROPERTY is non-empty and defined in the project.
		if(PROPERTY.length() > 0 && getProject().getProperty(PROPERTY) != null) put(PROPERTY, getProject().getProperty(PROPERTY));
	}
}
