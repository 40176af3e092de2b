package com.lorlevik.ssp.se.implementor.java.utilities.register;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * This class holds the data for a single element in the Windchill install registry.  It is
 * used for both creating in a new install registry and for interpreting an existing registry.
 */
public final class InstalledLocale extends XmlFragment {
    /** Locale Code to indicate a Pseudo Locale. */
    public static String PSEUDO_LOCALE_CODE = "pseudo";
    /** Name of the Pseudo Locale. */
    public static String PSEUDO_LOCALE_NAME = "Pseudo-locale";

	
	private String name_;		// e.g., "English (US)"
	private String localeCode_;	// e.g., "en"
	
	/**
	 * Constructs an InstalledLocale by deserializing a file that holds the data.
	 * If the file has no name attribute, the file name without its ".loc" extension is used.
	 * 
	 * @param file holds the XML from which the InstalledLocale should be constructed.
	 * @throws IAException if there is some problem creating the InstalledLocale instance.
	 */
	public InstalledLocale(File file) throws IAException {
		// name_ has no initializer on purpose. initFrom runs inside the superclass constructor,
		// before subclass field initializers, so an initializer would wipe the parsed name.
		super(file);
		if (name_ == null) {
			String file_name = file.getName();
			// "en.loc" gives "en". The last four characters are dropped regardless of case, and a
			// name shorter than ".loc" throws StringIndexOutOfBoundsException.
			name_ = file_name.substring(0, file_name.length()-".loc".length());
		}
	}

	/**
	 * Constructs an InstalledLocale by deserializing from an input stream
	 *  that holds the data.
	 * 
	 * @param input_stream the stream from which to get the XML.
	 * @throws IAException if there is some problem creating the InstalledLocale instance.
	 */
	public InstalledLocale(InputStream input_stream) throws IAException {
		super(input_stream);
		if (name_ == null) {
			name_ = "";
		}
	}
	
	/** Package-private. Constructs an InstalledLocale from an element of an
	 * existing registry.
	 * 
	 * @param element is the element allegedly holding the data for an <code>InstalledLocale</code> instance.
	 * @throws IAException if there is some problem creating the InstalledLocale instance.
	 * 
	 */
	InstalledLocale(Element element) throws IAException {
		super(element);
		if (name_ == null) {
			name_ = "";
		}
	}
	
	/** 
	 * Useful for creating an InstalledLocale without an associated name.
	 * @param locale_code is the code of the locale being installed.
	 * @throws IAException if there is some problem creating the InstalledLocale instance.
	 */
	public InstalledLocale(String locale_code) throws IAException {
		if (locale_code == null) {
			throw new IAException("The locale_code parameter cannot be null.");
		}
		localeCode_ = locale_code;
		name_ = "";
	}
	
	/** 
	 * Creates an InstalledLocale with the given code and name.
	 * 
	 * @param locale_code is the code of the locale being installed.
	 * @param locale_name is the name of the locale being installed.
	 * @throws IAException if there is some problem creating the InstalledLocale instance.
	 */
	public InstalledLocale(String locale_code, String locale_name) throws IAException {
		if (locale_code == null) {
			throw new IAException("The locale_code parameter cannot be null.");
		}
		if (locale_name == null) {
			throw new IAException("The locale_name parameter cannot be null.");
		}
		localeCode_ = locale_code;
		name_ = locale_name;
	}
	
    /** 
     * Called by superclass to initialize itself with data from the given
     * Element.
     *  
     * @param element to copy data from.
     * @throws IAException if there is some problem creating the InstalledLocale instance.
     */
	protected void initFrom(Element element) throws IAException {
		// code is required. name is optional and stays null, so each constructor supplies its own
		// default.
		if (!element.hasAttribute("code")) {
			throw new IAException("Locale element does not have the required attribute code");
		}
		localeCode_ = element.getAttribute("code");
		if (element.hasAttribute("name")) {
		    name_ = element.getAttribute("name");
		}
	}
	
    /** 
     * Called by superclass to copy attributes from <code>this</code> object to 
     * the given element.
     *  
     * @param element to copy attributes to.
     */
	protected void setAttributesOn(Element element) {
		// name is always written, even when empty.
		element.setAttribute("code", localeCode_);
		element.setAttribute("name", name_);
	}
	
	/**
	 * @return Returns the localeCode_.
	 */
	public String getLocaleCode() {
		return localeCode_;
	}
	
	/**
	 * @return Returns the name_.
	 */
	public String getName() {
		return name_;
	}
	
	// javadoc in superclass
	protected String getSaveToFileName() {
		return IAConstants.getFileNameForLocFile(localeCode_);
	}

    // javadoc in superclass
	protected String getRootElementName() {
		return "Locale";
	}
    
    /**
     * Returns the locales serialized in the installed locale registry.
     * 
     * @return array of objects representing locales.
     * @throws IAException if there is some problem creating the InstalledLocale instance.
     */
    static InstalledLocale[] findInstalledLocales() throws IAException {
        // load the serialized locale registry from disk
        File dir = IAConstants.getRegistryDir(true);
        // The match is case-insensitive. Files are parsed in listing order, and one unreadable
        // file aborts the whole lookup.
        File[] files = dir.listFiles(new FileFilter() {
            public boolean accept(File file) { 
                return file.getName().toLowerCase().endsWith(".loc");
            }
        });
        InstalledLocale[] ret = new InstalledLocale[files.length];
        for (int i = 0; i < files.length; i++) {
            files[i].getName();
            ret[i] = new InstalledLocale(files[i]);
        }
        return ret;
    } 
    
    //
    // Static main methods.
    //

    /**
     * Saves a locale entry into the given registry directory.
	 * @param args registry directory, locale code and optional locale name.
	 * @throws IAException if the locale cannot be created or saved.
	 */
public static void main(String[] args) throws IAException {
	if (args.length != 2 && args.length != 3) {
	    System.err.println("Usage: <registry_dir> <local_code> [<locale_name>]");
	    // The process exits with status -2 on a wrong argument count.
	    System.exit(-2);
	}
	// With only two arguments the locale is saved with an empty name.
	InstalledLocale locale_to_install = new InstalledLocale(args[1], args.length==2?"":args[2]);
	locale_to_install.saveToDir(new File(args[0]));
}

} // end of class InstalledLocale

// end of InstalledLocale.java
