package com.lorlevik.ssp.se.implementor.java.utilities.register;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * This class holds the data for a single element in the Windchill install registry.  It is
 * used for both creating in a new install registry and for interpreting an existing registry.
 */
public final class InstalledTempPatch extends XmlFragment {
	/**
	 * No initializers here on purpose. initFrom runs inside the superclass constructor, and
	 * initializers would overwrite its values afterwards. isNotComplete_ defaults to false, so a
	 * new tpatch is complete.
	 */
	private String name_;
	private String description_;	
	private Date installDate_; 
	private boolean isNotComplete_;	// An incomplete tpatch is partially installed.
    
	
	/**
	 * Constructs an InstalledTempPatch by deserializing a file that holds the data.
	 * 
	 * @param file should represent an XML file from which this object should be constructed.
	 * @throws IAException if there is some problem creating the InstalledTempPatch instance.
	 */
	public InstalledTempPatch(File file) throws IAException {
		super(file); 	
	}

	/**
	 * Constructs an InstalledTempPatch by deserializing from an input stream
	 *  that holds the data.
	 * 
	 * @param input_stream the stream from which to get the XML.
	 * @throws IAException if there is some problem creating the InstalledTempPatch instance.
	 */
	public InstalledTempPatch(InputStream input_stream) throws IAException {
		super(input_stream);
	}
	
	/** Package-private. Constructs an InstalledTempPatch from an element of an
	 * existing registry.
	 * 
	 * @param element is the element allegedly holding the data for an <code>InstalledTempPatch</code> instance.
	 * @throws IAException if there is some problem creating the InstalledTempPatch instance.
	 * 
	 */
	InstalledTempPatch(Element element) throws IAException {
		super(element);
	}
	
	/** 
	 * Creates an InstalledTempPatch with the given name and description, installed now.
	 * 
	 * @param name is the name of the tpatch being installed.
	 * @param description is the descriptive information about the tpatch being installed.
	 * @throws IAException if there is some problem creating the InstalledTempPatch instance.
	 */
	public InstalledTempPatch(String name, String description) throws IAException {
		if (name == null) {
			throw new IAException("The name parameter cannot be null.");
		}
		if (description == null) {
			throw new IAException("The description  parameter cannot be null.");
		}
		name_ = name;
		description_ = description;
		installDate_ = new Date();
	}
	
    /** 
     * Called by superclass to initialize itself with data from the given
     * Element.
     * 
     * @param element to copy element-node data from.
     * @throws IAException if there is some problem creating the InstalledTempPatch instance.
     */
	protected void initFrom(Element element) throws IAException {
		if (!element.hasAttribute("name")) {
			throw new IAException("TemporaryPatch element does not have the required attribute name");
		}
		name_ = element.getAttribute("name");
		if (element.hasAttribute("description")) {
		    description_ = element.getAttribute("description");
		} else {
		    description_ = "";
		}
		if (element.hasAttribute("installTime")) {
		    // installTime holds milliseconds since the epoch as a decimal string. A non-numeric
		    // value throws NumberFormatException rather than IAException.
		    installDate_ = new Date(Long.parseLong(element.getAttribute("installTime")));
		} else {
		    installDate_ = null;
		}
		// DOM getAttribute returns "" for an absent attribute, so a missing flag means complete.
		// Only "true" or "yes", in any case, marks the tpatch incomplete.
		String incomplete = element.getAttribute("incomplete");
		isNotComplete_ = (incomplete.equalsIgnoreCase("true") || incomplete.equalsIgnoreCase("yes"));
	}
	
    /** 
     * Called by superclass to copy attributes from <code>this</code> object to 
     * the given element.
     *  
     * @param element to copy attributes values to
     */
	protected void setAttributesOn(Element element) {
		element.setAttribute("name", name_);
		element.setAttribute("description", description_);
		if (installDate_ != null) {
		    // Only installTime is read back. installDate is a locale-dependent readable copy and
		    // is never parsed.
		    element.setAttribute("installTime", "" + installDate_.getTime()); 
		    element.setAttribute("installDate", installDate_.toLocaleString());
		}
		// Writing the flag only when incomplete keeps the element consistent with initFrom, where
		// an absent attribute means complete.
		if (isComplete()) {
		    if (element.hasAttribute("incomplete")) {
		        element.removeAttribute("incomplete");
		    }
		} else {
		    element.setAttribute("incomplete", "true");
		}
	}
	
    /** Used for accessing the name of the tpatch. */
	public String getName() {
		return name_;
	}
	
    /** Used for accessing the description of the tpatch. */
	public String getDescription() {
		return description_;
	}
	
    /** Used for accessing the install date of the tpatch. */
	public Date getInstallDate() {
		return installDate_;
	}
	
    /** Used for marking the tpatch as fully or partially installed. */
	public void setComplete(boolean is_complete) {
		isNotComplete_ = (!is_complete);
	}
	
    /** Used for determining if tpatch installation is complete. */
	public boolean isComplete() {
		return (!isNotComplete_);
	}
	
	// javadoc in superclass
	protected String getSaveToFileName() {
		return IAConstants.getFileNameForTempPatchFile(name_);
	}

    // javadoc in superclass
	protected String getRootElementName() {
		return "TemporaryPatch";
	}
	
	/**
	 * @return text version of object state: ex. name="foo", description="bar", ...
	 */
	public String toString() {
		return toString(", ");
	}
	
	/**
	 * @return text version of object state with each field followed by the given separator.
	 */
	public String toString(String sep) {
		// The separator follows every field, including the last: name="x", description="y",
		// installDate="", incomplete="false", .
		StringBuffer msg = new StringBuffer();
		msg.append("name=\"" + getName() + "\"").append(sep);
		msg.append("description=\"" + getDescription() + "\"").append(sep);
		msg.append("installDate=\"" + (getInstallDate() == null ? "" : getInstallDate().toLocaleString()) + "\"").append(sep);
		msg.append("incomplete=\"" + (!isComplete()) + "\"").append(sep);
		
		return msg.toString();
	}
    
    /**
     * Returns the tpatches serialized in the tpatch registry.
     * 
     * @return array of objects representing tpatches.
     * @throws IAException when there is some problem deserializing an existing file or from an element
     */ 
    static InstalledTempPatch[] findInstalledTempPatches() throws IAException {
        // load the serialized temporary patches from disk
        File dir = IAConstants.getRegistryDir(true);
        // The match is case-insensitive. One unparsable ".tp" file aborts the whole lookup.
        File[] files = dir.listFiles(new FileFilter() {
            public boolean accept(File file) { 
                return file.getName().toLowerCase().endsWith(".tp");
            }
        });
        InstalledTempPatch[] ret = new InstalledTempPatch[files.length];
        for (int i = 0; i < files.length; i++) {
            files[i].getName();
            ret[i] = new InstalledTempPatch(files[i]);
        } 
        return ret;
    }
    
    //
    // Static main methods.
    //

    /**
     * Saves a tpatch entry into the given registry directory.
	 * @param args registry directory, name, description and optional --incomplete flag.
	 * @throws IAException if the tpatch cannot be created or saved.
	 */
public static void main(String[] args) throws IAException {
	if (args.length != 3 && args.length != 4) {
	    System.err.println("Usage: <registry_dir> <name> <description> [--incomplete]");
	    System.exit(-2);
	}
	InstalledTempPatch tpatch_to_install = new InstalledTempPatch(args[1], args[2]);
	// Any fourth argument other than --incomplete is ignored, and the tpatch is saved as complete.
	if ((args.length > 3) && ("--incomplete".equalsIgnoreCase(args[3]))) {
	    tpatch_to_install.setComplete(false);
	}
	tpatch_to_install.saveToDir(new File(args[0]));
}

} // end of class InstalledTempPatch

// end of InstalledTempPatch.java
