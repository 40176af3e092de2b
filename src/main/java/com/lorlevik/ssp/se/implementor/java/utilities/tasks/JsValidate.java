package com.lorlevik.ssp.se.implementor.java.utilities.tasks;

import com.lorlevik.ssp.se.implementor.java.validation.ValidateJavaScriptSyntax;

import org.apache.tools.ant.BuildException;

/**
 * Ant task jsValidate: checks the syntax of the component's JavaScript files (ValidateJavaScriptSyntax)
 * and fails the build when one of them has an error.
 */
public class JsValidate extends BIFTask {

	@Override
	public void execute() throws BuildException {
		configure();
		if (!ValidateJavaScriptSyntax.validate(getProject())) {
			throw new BuildException("JavaScript validation found errors.");
		}
	}
}
