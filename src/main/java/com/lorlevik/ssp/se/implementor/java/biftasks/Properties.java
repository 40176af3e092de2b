package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;

import java.lang.reflect.Method;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.Task;
import org.w3c.dom.Node;
import org.xml.sax.helpers.AttributeListImpl;

/*
 * Properties Task
 * 
 * Purpose : Collection of filterProperty tasks, each of which sets a property value
 * 	from a file or from a Class method
 * 
 */
public class Properties extends TaskCollection {
  
  public Properties() {
    super();
  }
  
  //Tag name of the child tasks of this collection
  String tagName() {
    // Child elements with this tag become Property tasks, as registered in addTaskDefs.
    return "filterProperty";
  }

  protected void preConfigure( RuntimeConfigurable wrapper ) 
    throws BuildException 
  {
  }

  //allows devloper to overwrite the attributes of a child class
  void overwriteAttributes(AttributeListImpl attrs, RuntimeConfigurable wrapper, 
						   String tagName)
  {
  }

  //allows developer to add extra attributes to the attrs list
  void setDefaultAttributes(AttributeListImpl attrs, RuntimeConfigurable wrapper, 
						    String tagName) throws BuildException 
  {
    //No Defaults
  }

  //Does any action needed before we execute
  void preExecute(Task task) throws BuildException {
    // Each child's base directory becomes DESTDIR, so its relative property files resolve against
    // it. setBaseDir is looked up with exactly DESTDIR's runtime class. A missing method, a null
    // DESTDIR or an exception from the setter all end in BuildException.
    BIFLogger.writeline("Properties: preExecute " + task.getClass(), 
			BIFLogger.VERBOSE);
    try {
      Method m = task.getClass().getMethod("setBaseDir", 
					   DESTDIR.getClass());
      m.invoke(task, DESTDIR);
    } catch(Exception ex) {
      throw new BuildException(ex);
    }
  }

  void postConfigure(RuntimeConfigurable wrapper) throws BuildException {
    //Do Nothing
  }

  //validation of subtask
  protected boolean validate(Node node) throws BuildException  {
    // Every child node is accepted.
    return true;
  }

  public void reset() {
    //Do Nothing
  }

  protected void addTaskDefs() throws BuildException {
    addTaskDef(tagName(), Property.class);
  }

}
