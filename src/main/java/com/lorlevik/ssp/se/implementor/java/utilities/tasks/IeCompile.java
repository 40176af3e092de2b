package com.lorlevik.ssp.se.implementor.java.utilities.tasks;

import com.lorlevik.ssp.se.implementor.java.validation.LorviTecTaskCompiler;

import org.apache.tools.ant.BuildException;

/**
 * Ant task ieCompile: compiles the component's server tasks (LorviTecTaskCompiler) with the given
 * class path and fails the build when one of them does not compile.
 */
public class IeCompile extends BIFTask {

	private String CLASSPATH = "";

	public void setClasspath(String classpath) {
		CLASSPATH = classpath;
	}

	@Override
	public void execute() throws BuildException {
		configure();
		if (!LorviTecTaskCompiler.compile(CLASSPATH, getProject())) {
			throw new BuildException("Task compilation found errors.");
		}
	}
}
