package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;
import com.lorlevik.ssp.se.implementor.java.utilities.tasks.BIFTask;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.UnknownElement;
import org.apache.tools.ant.taskdefs.Taskdef;
import org.apache.tools.ant.types.Reference;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * Abstract Class for a collection of BIFTasks. 
 */
public abstract class TaskCollection extends BIFTask {

	/**
	 * Set by setBaseBuild; hasElement and execute read component.xml from this directory, so it
	 * must be set before execute runs.
	 */
	protected File BASEBUILD;			//Directory containing the extracted component.
	/**
	 * Must be set before execute: hasElement and execute both call getAbsolutePath on it.
	 */
	protected File DESTDIR;				//The root component directory.
	/**
	 * Stays null unless setPackageExcludes is called; it is handed to ParseComponent as it stands.
	 */
	protected String PACKAGEEXCLUDES = null;

	/**
	 * Set the location of the component.
	 * 
	 * @param baseBuild File to the components directory.
	 */
	public void setBaseBuild(final File baseBuild) {
		BASEBUILD = baseBuild;
		BIFLogger.writeline("BaseBuild " + baseBuild, BIFLogger.VERBOSE);
	}

	/**
	 * Set the destination directory for the component.
	 * 
	 * @param destDir File to the root components directory.
	 */
	public void setDestDir(final File destDir) {
		DESTDIR = destDir;
		BIFLogger.writeline("destDir " + DESTDIR, BIFLogger.VERBOSE);
	}
	
	/**
	 * Set the package exclusion list.
	 * 
	 * @param packageExcludes
	 */
	public void setPackageExcludes( final String packageExcludes) {
		BIFLogger.writeline("\t\tpackageExcludes: " + packageExcludes, BIFLogger.INFO);
		//for consistency, change forward/backward slashes
		PACKAGEEXCLUDES = Tools.fileSeparated(packageExcludes);
		BIFLogger.writeline("PackageExcludes: " + PACKAGEEXCLUDES, BIFLogger.VERBOSE);    	
	}

	
	/**
	 * Return the XML Tag name of this task collection's elements.
	 * @return XML tag name
	 */
	abstract String tagName();	
	/**
	 * The name of this task per the BIFTask Framework.
	 * @return Task Name
	 */   
	String taskName() {
		return tagName();
	}

	/**
	 * Used to modify any attribute of the component.xml before it is executed. 
	 * 
	 * @param attrs
	 * @param wrapper
	 * @param tagName
	 */
	abstract void overwriteAttributes(final AttributeListImpl attrs, final RuntimeConfigurable wrapper, final  String tagName );

	/**
	 * This is called once for each attribute found in the component.xml. It should return true if it 
	 * can be determined that the task should be run.
	 *   
	 * @param attrs
	 * @param attName
	 * @param attValue
	 * @param wrapper
	 * @param tagName
	 * @return Should the task be executed
	 */
	boolean processAttribute(final AttributeListImpl attrs, final String attName, final String attValue,
			final RuntimeConfigurable wrapper, final String tagName) {
		// Ignore the DESC attribute so we keep the logs cleaner.
		if (attName.equalsIgnoreCase("desc")) {
			// The desc attribute is only logged and never added to attrs, so tasks need not
			// declare it.
			BIFLogger.writeline(attValue, BIFLogger.VERBOSE);
		} else {
			BIFLogger.writeline("Adding attribute " + attName + " - " + attValue, BIFLogger.VERBOSE);
			attrs.addAttribute(attName, attName, attValue);
		}
		// The base version never vetoes. An override returning false ends the attribute loop in
		// parseNode and drops the whole node.
		return true;
	}
	/**
	 * Prepare the wrapper before parsing nested elements.
	 * 
	 * @param wrapper
	 * @throws BuildException
	 */
	protected abstract void preConfigure(final RuntimeConfigurable wrapper) throws BuildException;
	/**
	 * Finalize the wrapper after parsing nested elements but before storing this task in Ant. 
	 * @param wrapper
	 * @throws BuildException
	 */
	abstract void postConfigure(final RuntimeConfigurable wrapper) throws BuildException;
	/**
	 * Called after all attributes have been processed and before processing nested elements. 
	 * @param attrs
	 * @param wrapper
	 * @param tagName
	 * @throws BuildException
	 */
	abstract void setDefaultAttributes(final AttributeListImpl attrs, final RuntimeConfigurable wrapper, final String tagName) throws BuildException;

	/**
	 * Called every time a task needs to be executed. 
	 * @param task
	 * @throws BuildException
	 */
	abstract void preExecute(final Task task) throws BuildException;
	
	/**
	 * Called at the end of each iteration of parsing, after each execution and 
	 * before <code>preConfigure</code>.
	 */
	public abstract void reset();

	/**
	 * This method should parse the node and return true if the task should be executed.
	 * @param node
	 * @throws BuildException
	 */
	protected abstract boolean validate(final Node node) throws BuildException;

	/**
	 * Add any necessary tasks definitions to this class so that they can be found when {@link #execute() } runs.
	 * By default nothing happens.
	 * 
	 * @throws BuildException
	 * @see #addTaskDef(String, Class)
	 */
	protected void addTaskDefs() throws BuildException {}
	
	/**
	 * Add a single task definition to the this instance.
	 * @param taskName Name of the task that will be used.
	 * @param taskClz A property by an objects class name
	 * @throws BuildException
	 */
	protected void addTaskDef(final String taskName, final Class taskClz) throws BuildException{
        // The class is loaded through the "bif.classpath" reference, which must already exist in
        // the project. The definition is executed at once so it exists before parseNode builds
        // elements that use it.
        final Taskdef td = new Taskdef();
        td.setProject(getProject());
        td.setLocation(getLocation());
        td.setName(taskName);
        td.setClassname(taskClz.getName());
        td.setClasspathRef(new Reference(getProject(), "bif.classpath"));
        td.setOwningTarget(getOwningTarget());
        td.init();
        td.execute();

	}

	
	/**
	 * Returns false when BASEBUILD has no component.xml. Otherwise the file is parsed with
	 * sdk.properties from the -BIFLocation property and DESTDIR as its base.
	 */
	protected boolean hasElement(String elementName) {
		final File componentFile = new File(BASEBUILD, "component.xml");
		
		boolean result = false;
		
		if (componentFile.exists()) {
			final File propFile = new File(getProject().getProperty("-BIFLocation"),  "java" + File.separator + "sdk" + File.separator + "sdk.properties");
			Document doc = Tools.fileToDocument(componentFile, DESTDIR.getAbsolutePath(), propFile);
			if (doc.getElementsByTagName(elementName).getLength() > 0) {
				result = true;
			}
		}

		return result;	
	}

	/**
	 * Recursively parses the node and returns an Object that can be executed by this Ant run.
	 * @param node 
	 * @param parentWrapper
	 * @param component
	 * @return Object to be executed.
	 */
	private Object parseNode(final Node node, final RuntimeConfigurable parentWrapper, final ParseComponent component) {
		// Whitespace text between top-level elements, and comments at any depth, are skipped. Text
		// inside a child element is kept below as that element's text.
		if ((parentWrapper == null && node.getNodeName().equalsIgnoreCase("#text")) || node.getNodeName().equalsIgnoreCase("#comment")) {
            return null;
		}

		RuntimeConfigurable wrapper = null;
		String tagName = null;
		
		// Handle tasks
		if (parentWrapper == null) {
			validate(node);
			// Hooks the first resolution of the real Task so preExecute runs once per top-level
			// node. The processed flag guards against later calls to getRealThing.
			final UnknownElement task = new UnknownElement(taskName()) {
				boolean processed = false;
				@Override
				public Object getRealThing() {
					final Object rt = super.getRealThing();
					if (rt != null && processed == false && rt instanceof Task) {
						processed = true;
						preExecute((Task) rt);
					}
					return rt;
				}
			};

			// The type is built from taskName(), so it resolves against the definitions added by
			// addTaskDefs.
			task.setTaskType(ProjectHelper.genComponentName(task.getNamespace(), taskName()));
			task.setProject(getProject());
			task.setLocation(getLocation());
			task.setOwningTarget(getOwningTarget());
			task.init();
			wrapper = task.getRuntimeConfigurableWrapper();
			tagName = tagName();

			BIFLogger.writeline("Adding Wrapper: " + node.getNodeName() + " as " + wrapper.getElementTag(), BIFLogger.VERBOSE);
		} else { // Child elements

			// Text and CDATA under an element become the parent's text, not a child element.
			if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				ProjectHelper.addText(getProject(), parentWrapper, node.getNodeValue());
				return null;
			}

			final UnknownElement task = new UnknownElement(node.getNodeName());
			task.setTaskType(ProjectHelper.genComponentName(task.getNamespace(), node.getNodeName()));
			task.setProject(getProject());
			task.setLocation(getLocation());
			wrapper = new RuntimeConfigurable(task, node.getNodeName());
			tagName = node.getNodeName();

			BIFLogger.writeline("Adding child: " + node.getNodeName() + " to " + parentWrapper.getElementTag(), BIFLogger.VERBOSE);
			// The child is registered on both the parent's wrapper and the parent UnknownElement,
			// so Ant both configures and creates it.
			parentWrapper.addChild(wrapper);
			((UnknownElement) parentWrapper.getProxy()).addChild(task);

		}

		// Runs before any attribute of this node is read.
		preConfigure(wrapper);
		final AttributeListImpl attrs = new AttributeListImpl();

		boolean run = true;
		final NamedNodeMap nodeMap = node.getAttributes();

		if (nodeMap != null) {
			// Stops at the first attribute that sets run to false.
			for (int n = 0; run && n < nodeMap.getLength(); n++) {
				final String attName = nodeMap.item(n).getNodeName();
				final String attValue = component.processAttrValue(nodeMap.item(n).getNodeValue());

				// option holds a comma list. The node is kept only if the userInstallType property
				// is "all" or appears in that list. Example: option="a,b" runs for "b" and is
				// dropped for "c". userInstallType must be set whenever an option attribute
				// appears.
				if (attName.equalsIgnoreCase("option")) {
					final String uit = getProject().getProperty("userInstallType");

					BIFLogger.writeline("Installation Type: " + uit + "  Current Value: " + attValue, BIFLogger.VERBOSE);

					// Only install specific options
					if (!uit.equalsIgnoreCase("all") && !Tools.containerContains(uit, attValue.split(","))) {
						run = false;
						BIFLogger.writeline("\tNot Valid.", BIFLogger.VERBOSE);
					}
				} else {
					run = processAttribute(attrs, attName, attValue, wrapper, tagName);
					// Called after every attribute, so it sees the list built so far.
					overwriteAttributes(attrs, wrapper, tagName);
				}
			}

			// Runs even when an option check has already rejected the node.
			setDefaultAttributes( attrs,  wrapper,  tagName);
		}

		// A rejected node returns before its children and postConfigure, so nothing beneath it is
		// built.
		if (run) {
			wrapper.setAttributes(attrs);
		}
		else {
			// Return null because this is not valid.
			return null;
		}

		if (node.hasChildNodes()) {
			for (int j = 0; j < node.getChildNodes().getLength(); j++) {
				parseNode(node.getChildNodes().item(j), wrapper, component);
			}
		}
		postConfigure(wrapper);
		// The proxy is the UnknownElement, which callers cast to Task.
		return wrapper.getProxy();
	}
	/**
	 * Creates proxys for each node in the nodeList then executes the proxy.
	 * 
	 * @param nodeList Nodes from the component.xml for this TaskCollection.
	 */
	protected void parseNodeList(final NodeList nodeList) {

		// Unlike execute(), this loop does not call reset between nodes.
		final ParseComponent component = new ParseComponent(BASEBUILD, DESTDIR, PACKAGEEXCLUDES);
		component.setInstallation(getProject().getProperty("userInstallType"));
		//Step thorough the nodeList parsing and running each node.
        for (int j = 0; j < nodeList.getLength(); j++) {
        	final Task task = (Task)parseNode(nodeList.item(j), null, component);
        	execute(task);
        }
	}
	
	
	/**
	 * Executes the Task.
	 * @param task
	 */
    public void execute(final Task task) {
    	// Null means the node was filtered out or skipped.
    	if (task != null) {
      		task.perform();
    	}
	}
	
	
	@Override
	public void execute() {
		// Nothing to do if the component.xml has no elements for this collection.
		if (!hasElement(tagName())) {
			return;
		}

		// Order matters: configure, then addTaskDefs, then parsing. reset runs after each node so
		// per-node state does not carry over. Any exception ends the loop, skips the remaining
		// nodes, and is reported through the TaskCollectionError property instead of being thrown.
		try {
			configure();
			addTaskDefs();
			final NodeList nodeList = Tools.fileToDocument(new File(BASEBUILD, "component.xml"), DESTDIR.getAbsolutePath(),  null).getElementsByTagName(tagName());
			final  ParseComponent component = new ParseComponent(BASEBUILD, DESTDIR, PACKAGEEXCLUDES);
			component.setInstallation(getProject().getProperty("userInstallType"));
			
			for (int j = 0; j < nodeList.getLength(); j++) {
	        	execute((Task)parseNode(nodeList.item(j), null, component));
	            reset();
        	}
		} catch (final Exception e) {
			BIFLogger.writeline("[Error] Component task collection");
			BIFLogger.writeline(" " + e.getLocalizedMessage() + " ");
			BIFLogger.writeline(" ");
			BIFLogger.writeline(e.toString(), BIFLogger.VERBOSE);
			// for trace.html reporting
			getProject().setProperty("TaskCollectionError", "true");
		}
	}
	

	
	/**
	 * Process a path. If the path is absolute return it, else 
	 * resolve it relative to the root. 
	 * 
	 * @param path
	 * @param root
	 * @return Path as an object.
	 */
	protected File processPath(final String path, final File root) {
		// Example: "lib/a.jar" with root /opt/x gives /opt/x/lib/a.jar. An absolute path is
		// returned as given.
		final File pathFile = new File(path);
		if (!pathFile.isAbsolute()) {
			return new File(root, path);
		}
		
		return pathFile;
	}
}
