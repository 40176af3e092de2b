/*
 * Runs the nested copy elements of a BIF script as ListedCopy tasks through TaskCollection's
 * hooks. processAttribute turns todir and dir into absolute paths and captures includes, excludes
 * and filtering into fields. preConfigure and postConfigure record nested resource collections and
 * apply the standard excludes to them. preExecute adds a default fileset from BASEBUILD when no
 * collection was nested, and attaches the shared std_global_filters, which execute fills from
 * wt.properties. reset clears the per-entry fields.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.util.ArrayList;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.types.AbstractFileSet;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.FilterSet;
import org.apache.tools.ant.types.Reference;
import org.apache.tools.ant.types.ResourceCollection;
import org.w3c.dom.Node;
import org.xml.sax.helpers.AttributeListImpl;

public class CopyFilterSet extends TaskCollection
{
	/**
	 * Wrappers of the nested resource collections of the current entry; if any exist, no default
	 * fileset is added.
	 */
	private ArrayList<RuntimeConfigurable> TAGRESOURCECOLLECTIONS = new ArrayList<RuntimeConfigurable>();
	/**
	 * Lower-case tag names, compared against the lowercased element tag.
	 */
	private static ArrayList<String> RESOURCECOLLECTIONS = new ArrayList<String>();
	/**
	 * Set by execute in install or installComp mode and not cleared by reset, so it applies to
	 * every entry of that run.
	 */
	private boolean EXCLUDESQL = false;
	/**
	 * Holds the property-replaced todir as written, possibly relative; the absolute form goes only
	 * into the attributes.
	 */
	private String TODIR = null;
	private String INCLUDES = null;
	private String EXCLUDES = null;
	private String PHASE = "";
	private File TEMPDIR;
	private boolean FILTERING = false;

	static {
		RESOURCECOLLECTIONS.add("dirset");
		RESOURCECOLLECTIONS.add("archivefileset");
		RESOURCECOLLECTIONS.add("filelist");
		RESOURCECOLLECTIONS.add("fileset");
		RESOURCECOLLECTIONS.add("fileresource");
		RESOURCECOLLECTIONS.add("propertyset");
		RESOURCECOLLECTIONS.add("resourcelist");
		RESOURCECOLLECTIONS.add("classfileset");
		RESOURCECOLLECTIONS.add("mappedresource");
	}

	public void setTempDir(File tempDir)
	{
		TEMPDIR = tempDir;
		BIFLogger.writeline("tempDir "+TEMPDIR, BIFLogger.VERBOSE);
	}

	public void setPhase(String phase)
	{
		PHASE = phase;
	}

	protected void printTab(int tabs, StringBuffer outBuffer)
	{
		for(int t = 0; t < tabs; t++)
			outBuffer.append("\t");
	}

	/**
	 * When both conditions hold, setExcludes is called once with PACKAGEEXCLUDES and once with
	 * SDK.copyExcludes.
	 */
	private void appendStdResources(Object resourceCollection)
	{
		if(resourceCollection instanceof AbstractFileSet)
		{
			AbstractFileSet afs = (AbstractFileSet) resourceCollection;
			if(PACKAGEEXCLUDES != null && PACKAGEEXCLUDES.length() > 0)
				afs.setExcludes(PACKAGEEXCLUDES);

			if(EXCLUDESQL)
				afs.setExcludes(getProject().getProperty("SDK.copyExcludes"));
		}
		// Only file based resource collections get the standard excludes.
	}

	/**
	 * The default source folder mirrors the target name under BASEBUILD, so todir "codebase"
	 * copies from BASEBUILD/codebase, using the entry's includes and excludes.
	 */
	protected void addDefaultFileSet(Copy task, String todir)
	{
		FileSet fileSet = new FileSet();

		BIFLogger.writeline("target" + new File(BASEBUILD, todir), BIFLogger.VERBOSE);
			fileSet.setDir(new File(BASEBUILD, todir));

		if(EXCLUDES!= null && EXCLUDES.length() > 0)
			fileSet.setExcludes(EXCLUDES);

		if(INCLUDES != null && INCLUDES.length() > 0)
			fileSet.setIncludes(INCLUDES);

		appendStdResources(fileSet);
		task.addFileset(fileSet);
	}

	@Override
	public void execute()
	{
		// The filter set is shared through the project reference, created once, and topped up from
		// wt.properties on every execute.
		FilterSet stdFilters = (FilterSet) getProject().getReference("std_global_filters");
		if(stdFilters == null)
		{
			stdFilters = new FilterSet();
			stdFilters.setProject(getProject());
			getProject().addReference("std_global_filters", stdFilters);
		}

		BIFProperties wtProps = new BIFProperties(new File(getProject().getProperty("wthome"), "codebase"+ File.separator +"wt.properties"));
		wtProps.addToAnt(getProject(), stdFilters);

		// Nothing is copied unless copy elements are present; install modes first turn on the SQL
		// excludes.
		if(hasElement("copy"))
		{
			String mode = getProject().getProperty("sdkMode");
			BIFLogger.writeline("COPY MODE: "+ mode, BIFLogger.VERBOSE);

			if(mode!= null && (mode.equalsIgnoreCase("install") || mode.equalsIgnoreCase("installComp")))
				EXCLUDESQL = true;

			super.execute();
		}
	}
	
	@Override
	String tagName()
	{
		return "copy";
	}

	/**
	 * The copy entries run as ListedCopy, so that what they write is listed in the summary.
	 */
	@Override
	String taskName()
	{
		return "listedCopy";
	}

	@Override
	protected void addTaskDefs() throws BuildException
	{
		addTaskDef(taskName(), ListedCopy.class);
	}

	/**
	 * Ant's copy that adds each file it writes to -copiedFiles ("Copied files" of the summary).
	 */
	public static class ListedCopy extends Copy
	{
		/**
		 * After Ant's copy runs, the destinations in fileCopyMap are merged into the comma-joined
		 * -copiedFiles list, keeping earlier entries and each path only once.
		 */
		@Override
		protected void doFileOperations()
		{
			super.doFileOperations();
			ArrayList<String> copied = new ArrayList<String>();
			String listed = BIFMaster.get("-copiedFiles");
			if(listed != null && listed.length() > 0)
				copied.addAll(Tools.convertArray(listed.split(",")));

			for(String[] targets : fileCopyMap.values())
				for(String target : targets)
					if(!copied.contains(target))
						copied.add(target);

			BIFMaster.put("-copiedFiles", Tools.arrayListToString(copied, ','));
		}
	}

	/**
	 * Copy elements with no overwrite attribute (checked ignoring case) get overwrite="true", so
	 * Ant copies even over newer targets.
	 */
	@Override
	void overwriteAttributes(AttributeListImpl attrs, RuntimeConfigurable wrapper, String tagName)
	{
		boolean contains = false;
		String attrName = "overwrite";

		if(tagName != null && tagName.equalsIgnoreCase("copy"))
		{
			for(int i=0; i<attrs.getLength(); i++)
			{
				if(attrs.getName(i).equalsIgnoreCase(attrName))
				{
					contains = true;
					break;
		  		}
		   	}

			if(!contains)
				attrs.addAttribute(attrName, attrName, "true");
		}
	}

	/**
	 * Includes and excludes are kept in fields and not passed to super, for addDefaultFileSet. The
	 * method returns false only for a deploy-phase todir inside the loadsBaseDir folder.
	 */
	@Override
	boolean processAttribute(AttributeListImpl attrs, String attName, String attValue, RuntimeConfigurable wrapper, String tagName)
	{
		if(tagName.equals("copy") && attName.equalsIgnoreCase("includes"))
		{
			BIFLogger.writeline("includes: "+attValue, BIFLogger.VERBOSE);
			INCLUDES = attValue;
		}
		else if(tagName.equals("copy") && attName.equalsIgnoreCase("excludes"))
		{
			BIFLogger.writeline("excludes: "+attValue, BIFLogger.VERBOSE);
			EXCLUDES = attValue;
		}
		else if(attName.equals("todir"))
		{
			String targetDir;
			TODIR = getProject().replaceProperties(attValue);
			// Windows paths escaped as "C\:\temp" become "C:\temp".
			if(System.getProperty("os.name").contains("Windows"))
				TODIR = TODIR.replace("\\:\\", ":"+ File.separator);

			File toDir = new File(TODIR);
			// A relative todir is resolved against DESTDIR, so "codebase" becomes
			// DESTDIR/codebase.
			if(!toDir.isAbsolute())
				targetDir = new File(DESTDIR, TODIR).getAbsolutePath();
			else
				targetDir = TODIR;

			BIFLogger.writeline("Adding todir attribute " + attName + " - " + targetDir, BIFLogger.VERBOSE);
			attrs.addAttribute(attName, attName, targetDir);

			String loadsBD = File.separator + get("loadsBaseDir");
			String sep = Tools.fileSeparated(targetDir);

			// Matches loadsBaseDir as a whole path segment: with "loads", ".../loads" and
			// ".../loads/x" match, but ".../loadsX" does not.
			if(PHASE.equalsIgnoreCase("deploy") && (sep.contains(loadsBD+File.separator) || sep.endsWith(loadsBD)))
				return false;
		}
		else if(attName.equals("dir"))
		{
			String sourceDir = getProject().replaceProperties(attValue);

			// A relative dir is resolved against BASEBUILD.
			if(!new File(sourceDir).isAbsolute())
				sourceDir = new File(BASEBUILD, sourceDir).toString();

			BIFLogger.writeline("Adding dir attribute " + attName + " - " + sourceDir, BIFLogger.VERBOSE);
			attrs.addAttribute(attName, attName, sourceDir);
		}
		else
		{
			if(attName.equals("filtering"))
			{
				FILTERING = Project.toBoolean(attValue);
				BIFLogger.writeline("SET FILTERING: "+FILTERING, BIFLogger.VERBOSE);
			}

			super.processAttribute(attrs, attName, attValue, wrapper, tagName);
		}

		return true;
	}

	@Override
	protected void preConfigure(RuntimeConfigurable wrapper)
	throws BuildException
	{
		Object child = wrapper.getProxy();
		String isResourceCollection = "false";

		// Tags are matched ignoring case; wrappers that match are remembered so preExecute can
		// skip the default fileset.
		if(wrapper.getElementTag() != null && RESOURCECOLLECTIONS.contains(wrapper.getElementTag().toLowerCase()))
		{
			TAGRESOURCECOLLECTIONS.add(wrapper);
			isResourceCollection = "true";
		}

		BIFLogger.writeline("isResourceCollection: "+child.getClass()+" is "+isResourceCollection, BIFLogger.VERBOSE);
	}

	@Override
	void setDefaultAttributes(AttributeListImpl attrs, RuntimeConfigurable wrapper, String tagName) throws BuildException
	{
	}

	@Override
	void postConfigure(RuntimeConfigurable wrapper) throws BuildException
	{
		// Nested collections get the standard excludes only after Ant has configured them.
		if(wrapper.getProxy() instanceof ResourceCollection)
		{
			appendStdResources(wrapper.getProxy());
		}
	}

	@Override
	void preExecute(Task task) throws BuildException
	{
		if(task instanceof Copy)
		{
			BIFLogger.writeline("Is copy", BIFLogger.VERBOSE);
			BIFLogger.writeline("TODIR: "+TODIR, BIFLogger.VERBOSE);

			// The default fileset is added only when no resource collection was nested and a todir
			// was given.
			if(TAGRESOURCECOLLECTIONS.size() == 0 && TODIR != null)
			{
				BIFLogger.writeline("Adding DefaultFileSet", BIFLogger.VERBOSE);
				addDefaultFileSet((Copy)task, TODIR);
			}

			if(FILTERING)
			{
				BIFLogger.writeline("FILTERING: "+FILTERING, BIFLogger.VERBOSE);
				// The filter set references std_global_filters, so wt.properties tokens are
				// replaced in the copied files.
				FilterSet fs = ((Copy)task).createFilterSet();
				fs.setProject(getProject());
				fs.setRefid(new Reference("std_global_filters"));
			}
		}
	}

	@Override
	protected boolean validate(Node node) throws BuildException
	{
		return true;
	}

	@Override
	public void reset()
	{
		// EXCLUDESQL, PHASE and TEMPDIR are kept across entries; only the per-entry copy state is
		// cleared.
		TAGRESOURCECOLLECTIONS.clear();
		TODIR = null;
		INCLUDES = null;
		EXCLUDES = null;
		FILTERING = false;
	}
}
