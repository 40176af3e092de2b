package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.tasks.BIFTask;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FilterSet;

/** Creates property filters, by default in "std_global_filters".
 * Properties can be handled in two ways - either files or by custom handlers.
 * A property file that is not absolute is resolved against the base directory.
 * A handler is a static method of the given class taking the Project and
 * returning the value of the named property; the method defaults to "get".
 */
public class Property extends BIFTask {

	private File DEVROOT = null;
	private String PROPFILE = null;
	private String NAME = null;
	private String CLZNAME = null;
	private String METHODNAME = null;
	private String FILTERSETNAME = null;

	public void setBaseDir(File baseDir) { this.DEVROOT = baseDir; }
	public void setFile(String propFile) { this.PROPFILE = propFile; }
	public void setName(String name) { this.NAME = name; }
	public void setClassname(String clzName) { this.CLZNAME = clzName; }
	public void setMethod(String methodName) { this.METHODNAME = methodName; }
	public void setFilterSet(String filterSetName) { this.FILTERSETNAME = filterSetName; }


	/**
	 * File mode (file set) forbids name, classname and method. Calculation mode needs name and
	 * classname; method is optional.
	 */
	public void execute() throws BuildException {
		if (PROPFILE != null) {
			if (NAME != null || CLZNAME != null || METHODNAME != null) {
				throw new BuildException("Property file can not be used in conjunction with name, className or methodName");
			}
		} else {
			if (NAME == null || CLZNAME == null) {
				throw new BuildException("Name and classname must be set in calculation mode");
			}
		}

		// The filter set is fetched or created before either mode runs.
		FilterSet filterSet = getFilterSet(FILTERSETNAME);
		if (PROPFILE != null) {
			BIFLogger.writeline("Property: FileMode: "+PROPFILE, BIFLogger.VERBOSE); 
			// Ant ${...} references in the path are expanded first. A relative result resolves
			// against DEVROOT, and with DEVROOT unset it stays relative to the working directory.
			String file = getProject().replaceProperties(this.PROPFILE);
			File canonicalProp = new File(file);
			if (!canonicalProp.isAbsolute()) {
				canonicalProp = new File(DEVROOT, file);
			}
			BIFLogger.writeline("Property: FileMode: Absolute file "+canonicalProp, BIFLogger.VERBOSE); 
			BIFProperties props = new BIFProperties(canonicalProp);
			props.addToAnt(getProject(), filterSet, true);
		} else {
			try {
				// The handler must be a public static method taking exactly a Project and
				// returning a String, since invoke gets a null target and the result is cast.
				Class clz = Class.forName(CLZNAME);
				Method meth = null;
				if (METHODNAME == null) {
					// defaults to "get"
					meth = clz.getMethod("get", Project.class);
				} else {
					meth = clz.getMethod(METHODNAME, Project.class);
				}
				
				String result = (String)meth.invoke(null, getProject());
				this.put(NAME, result);
				filterSet.addFilter(new FilterSet.Filter(NAME, result));
				
			} catch (ClassNotFoundException cnfe) {
				throw new BuildException(cnfe);
			} catch (NoSuchMethodException nsme) {
				throw new BuildException(nsme);
			} catch (IllegalAccessException iae) {
				throw new BuildException(iae);
			} catch (InvocationTargetException ite) {
				// The handler's own exception is unwrapped, so the BuildException carries it
				// rather than the reflection wrapper.
				throw new BuildException(ite.getTargetException());
			}
		}
	}//End execute

	/**
	 * Filter sets are shared by name as project references, so every Property naming the same set
	 * adds to one FilterSet. The first use creates and registers it.
	 */
	private FilterSet getFilterSet(String filterSetName) {
		if (filterSetName == null) {
			filterSetName = "std_global_filters";
		}
		
		//Retrieve the filter set, since if it's set once, we want to reference and add to it.
		FilterSet filterSet = (FilterSet)getProject().getReference(filterSetName);
		if (filterSet == null) {
			filterSet = new FilterSet();
			getProject().addReference(filterSetName, filterSet);
		}
		return filterSet;
	}
}
