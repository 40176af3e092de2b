package com.lorlevik.ssp.se.implementor.java.utilities.tasks;

import com.lorlevik.ssp.se.implementor.java.sdk.SVNCheckout;

import java.io.IOException;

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
		} catch (IOException e) 
		{
		}
	}
}
