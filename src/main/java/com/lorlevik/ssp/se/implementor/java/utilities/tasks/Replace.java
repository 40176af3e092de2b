package com.lorlevik.ssp.se.implementor.java.utilities.tasks;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;

import org.apache.tools.ant.Task;

/**
 * Replace task used to be able to replace part of a string with another string and put the result into a project property.
 */
public class Replace extends Task
{
	private String original ="", from="", to="", property="";

	public void setOriginal(String original)
	{
		this.original = original;
	}
	
	public void setFrom(String from)
	{
		this.from = from;
	}
	
	public void setTo(String to)
	{
		this.to = to;
	}
	
	public void setProperty(String property)
	{
		this.property = property;
	}
	
	public void execute()
	{
		BIFLogger.writeline("To: " + this.to, BIFLogger.VERBOSE);
		BIFLogger.writeline("From: " + this.from, BIFLogger.VERBOSE);
		// Every literal occurrence is replaced, not a regex. An unset property name or original
		// defaults to "".
		getProject().setProperty(this.property, original.replace(this.from, this.to));
	}
}
