package com.lorlevik.ssp.se.implementor.java.validation.framework.verifier.components;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.biftasks.ParseComponent;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashMap;

import org.apache.tools.ant.Project;

/**
 * Base for the component verifiers. A subclass fills COMPONENT through setup inside verify() and
 * accumulates PASSES, FAILURES and ERRORLOGGER, which toString() summarises.
 */
public abstract class ComponentVerifier extends BIFMaster
{
	//The temporary directory which holds the modified component.xml and translated files.
	static File TEMPDIR = new File ( get( "compileSource.dest" ) );
	
	static Project CURRENTPROJECT = null;
	
	//The path to the properties file to be used.
	protected static File PROPFILE = null;
	
	//The path to the BIF location.
	protected File BIFLOCATION = null;

	//The type of install the BIF is looking for when generating.
	protected String USERINSTALLTYPE = "";
	
	public StringBuffer ERRORLOGGER = new StringBuffer("");
	
	LinkedHashMap<String, LinkedHashMap<String, String>> COMPONENT;

	int PASSES = 0;
	int FAILURES = 0;
	String EXECUTIONTIME = "0.0";
	
	protected void setup(String type)
	{
		// PROPFILE is static and rebuilt from this instance's BIFLOCATION, so main() must have set
		// BIFLOCATION first.
		PROPFILE = new File( BIFLOCATION, "java" + File.separator + "sdk" + File.separator + "sdk.properties" );

		ParseComponent component = new ParseComponent(DEVROOT, WTHOME, PACKAGEEXCLUDES, "install");
		component.setInstallation(USERINSTALLTYPE);
		COMPONENT = component.componentParse(type);
	}

	@Override
	public String toString()
	{
		// %02d pads counts to two digits, e.g. 7 prints as "07"; 100 or more prints in full.
		return getClass().getSimpleName() + "\n\t[Passes: " + (String.format("%02d", PASSES)) + " Fails: " + (String.format("%02d", FAILURES)) + "] executed in " + EXECUTIONTIME;
	}
	
	/**
	 * This runs when a ComponentVerifier is called using the main() method. This dictates which components are verified by this verification class.
	 * It is overridden in each of the Verification classes. 
	 */
	protected abstract void verify();

	public void main( Project currentProject, File bifLocation, String userInstallType )
	{
		// These must be set before verify(), because setup reads BIFLOCATION and USERINSTALLTYPE.
		CURRENTPROJECT = currentProject;
		BIFLOCATION = bifLocation;
		USERINSTALLTYPE = userInstallType;

		long lStartTime = new Date().getTime();
		verify();
		long lEndTime = new Date().getTime();
		long execution = lEndTime - lStartTime;

		// Integer division drops the milliseconds, e.g. 1,999 ms reports as "1.0 sec".
		float seconds = (execution / 1000);

		EXECUTIONTIME = seconds + " sec";
	}
}
