package com.lorlevik.ssp.se.implementor.java.utilities.tasks;

import com.lorlevik.ssp.se.implementor.java.sdk.SVNCheckout;

import java.io.IOException;

import org.apache.tools.ant.BuildException;

/**
 * Calls the SVNCheckout Class when an SVN checkout should be performed.
 */
public class SVNConfigure extends BIFTask 
{
	
	public void execute()
	{
		try 
		{
			// configure runs first so the project properties are system properties when the
			// checkout starts.
			configure();
			SVNCheckout.execute();
			// SVNCheckout reports a failure other than authentication through the svnFail property.
			if (System.getProperty("svnFail") != null) throw new BuildException(System.getProperty("svnFail"));
		} catch (IOException e) 
		{
			throw new BuildException(e);
		}
	}
}
