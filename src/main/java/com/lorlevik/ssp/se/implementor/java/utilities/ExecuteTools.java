/*
 * Ant task that computes a value and stores it in the project property named by propName, doing
 * nothing when propName is unset. The methodName attribute, matched ignoring case, chooses the
 * computation. An unknown or missing method name stores an empty string.
 */
package com.lorlevik.ssp.se.implementor.java.utilities;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class ExecuteTools extends Task {

	private String PROPNAME;
	private String PROPVALUE;
	private String METHODNAME;

	public void setPropName(String propName) {
		this.PROPNAME = propName;
	}

	public void setPropValue(String propValue) {
		this.PROPVALUE = propValue;
	}
	
	public void setMethodName(String methodName) {
		this.METHODNAME = methodName;
	}

	public void execute() throws BuildException {

		if (PROPNAME != null ) {
			String result = "";
			if ("propertyValueSimplied".equalsIgnoreCase(METHODNAME)) {
				result = Tools.propertyValueSimplied(PROPVALUE);
			} else if ("increasePropertyValue".equalsIgnoreCase(METHODNAME)) {
				String temp = Tools.propertyInString(PROPVALUE, PROPNAME);
				// Text that is not a number makes parseInt throw NumberFormatException, which
				// fails the task.
				int tempInt = Integer.parseInt(temp);
				tempInt++;
				// Pads a one-character result to two, so 7 becomes "08", while 41 gives "42"
				// unchanged.
				if(String.valueOf(tempInt).length() < 2) {
					result = "0" + String.valueOf(tempInt);
				} else {
					result = String.valueOf(tempInt);
				}
			}
			
			getProject().setProperty(PROPNAME, result);
		}

	}
}
