package com.lorlevik.ssp.se.implementor.java.utilities.register;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class for componentMap files
 */
public class InstallerComponentMap extends XmlFragment {
	private static final String ROOT_ELEMENT = "Installer";
	private static final String ROOT_VERSION = "instRegVersion";
	private static final String ROOT_COMMENT = " The following is a summary of the structure of the installer used to install this assembly. ";

	/**
	 * doc_, root_ and extensionNodes_ are set by initFrom during the superclass constructor, so
	 * they must not get initializers. saveFileName_ can have one because initFrom never sets it.
	 */
	private Document doc_;						// The document we read in from XML.
	private Element root_;						// The root element of the document we read in from XML.
	private String saveFileName_ = null;		// The name of the file to save.
	private ArrayList extensionNodes_;				// The child elements of the root element.
	
    /**
     * Construct and populate an Installer Component Map from the given file.
     * 
     * @param file to load as an Installer Component Map.
     * @throws IAException
     */
	public InstallerComponentMap(File file) throws IAException { 
		super(file); 
	} 

    /**
     * Construct and populate an Installer Component Map from the given input stream.
     * 
     * @param input_stream to load as an Installer Component Map.
     * @throws IAException
     */
	public InstallerComponentMap(InputStream input_stream) throws IAException {
		super(input_stream); 
	} 
    
    /** 
     * Construct and populate an Installer Component Map from the given element.
     * 
     * @param element
     * @throws IAException 
     */
	InstallerComponentMap(Element element) throws IAException {
		super(element); 
	}
		
    /** 
     * Called to initialize a component map from the element tree under the given root element.
     * 
     * @param element root element of element tree containing component map information.
     * @throws IAException 
     */
	private synchronized void analyzeDocument(Element element) throws IAException {
		root_ = element;
		if (root_ == null) {
			throw new IAException(instassmResource.class.getName(), "49", null);
		}
		if (!root_.getTagName().equals(ROOT_ELEMENT)) { 
			throw new IAException(instassmResource.class.getName(), "50", new Object[]{ROOT_ELEMENT}); 
		}
		doc_ = root_.getOwnerDocument(); 
	}
	
	
    /** 
     * Initialize an Installer Component Map with data from the provided root element. Called
     * by superclass with an element constructed from the File or stream passed into the 
     * constructor. 
     * 
     * @param element to initialize Component Map with.
     * 
     * @throws IAException if there is some problem creating the Component Map instance.
     */
	protected void initFrom(Element element) throws IAException {
		analyzeDocument(element);
		NodeList kids = element.getChildNodes();
    	// Only element children are kept. Whitespace text and comments are dropped, so the summary
    	// comment written by setAttributesOn is not read back as an extension node.
    	extensionNodes_ = new ArrayList(kids.getLength());
		for (int i = 0; i < kids.getLength(); i++) {
			Node kid = kids.item(i);
			if (kid instanceof Element) {
				extensionNodes_.add(kid);
			}
		}
	}
	
    /** 
     * Called by superclass to copy attributes from <code>this</code> object to 
     * the given element.
     *  
     * @param element to copy attributes to.
     * @throws IAException if there is a problem setting attributes on the element.
     */
	protected void setAttributesOn(Element element) throws IAException {
		// Without loaded extension nodes, the element is written with no children.
		if (extensionNodes_ != null) {
			// Add a summary comment followed by copies of the extension nodes.
			Document doc = element.getOwnerDocument();
			// Text nodes supply line breaks and indentation around the comment in the saved file.
			element.appendChild(doc.createTextNode("\n   "));
			element.appendChild(doc.createComment(ROOT_COMMENT));
			element.appendChild(doc.createTextNode("\n   "));
			Iterator iter = extensionNodes_.iterator();
		    while (iter.hasNext()) {
				Node n = (Node) iter.next();
		    	// The stored nodes belong to the document that was read. Appending them unimported
		    	// to another document raises a DOM WRONG_DOCUMENT_ERR, so each is deep-copied into
		    	// the target document first.
		    	Node nn = element.getOwnerDocument().importNode(n, true);
				element.appendChild(nn);
		    }
			element.appendChild(doc.createTextNode("\n"));
		}
	}
		
	// javadoc in superclass.
	protected String getRootElementName() {
		return ROOT_ELEMENT;
	}

	/** @return the root element of the Component Map's XML tree. */
	public Element getRootElement() {
		return root_;
	}

	// javadoc in superclass.	
	protected String getSaveToFileName() {
		// This is null until setSaveToFileName is called.
		return saveFileName_;
	}	

	/** Set the file name that the Component Map will be saved to. */
	protected void setSaveToFileName(String file_name) {
		saveFileName_ = file_name;
	}

	ArrayList debugGetExtensionNodes() {
	    return extensionNodes_;
	}
	
	/**
	 * Test/development method to:
	 * <ol>
	 * <li>Load an existing Component Map file.</li>
	 * <li>Print the names of the root element's children.</li>
	 * <li>Optionally save it to another file.</li>
	 * </ol>
	 * 
	 * @param args command-line arguments.
	 * @throws Exception if the Component Map cannot be loaded or saved.
	 */
    public static void main( String[] args) 
    	throws Exception {

    	File cm_in = null;
    	File cm_out = null;
    	try {
        	// Long dashes in the arguments are replaced before parsing so that Getopt recognises
        	// the options.
        	InstalledAssembly.convertLeadingLongDashesToRegularDashes(args);
    		LongOpt[] longopts = new LongOpt[] {
    			new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h'),
    			new LongOpt("componentMapFileIn", LongOpt.REQUIRED_ARGUMENT, null,  'i'),
    			new LongOpt("componentMapFileOut", LongOpt.REQUIRED_ARGUMENT, null,  'o'),
    		};

    		// Parse the command line arguments.
    		Getopt g = new Getopt(InstalledAssembly.class.getName(), args, "-hi:o:", longopts, false); 
    		
    		int c;
    		while ((c = g.getopt()) != -1) {
    			switch (c) {
    			// Both error codes fall through to the help case, and usage exits with status 0.
    			case ':': // required arg missing
    			case '?': // unknown option or missing required argument
    			case 'h': usage(0); break;
    			case 'i': cm_in = new File(checkGetOptarg(c, g.getOptarg(), "")); 
    			if (!cm_in.exists()) {
    	            System.out.println("ERROR: " + "Installer component map file does not exist: " + 
    	            		"\"" + cm_in + "\"");
    	            System.exit(-2);
    			}
    			break;
    			case 'o': cm_out = new File(checkGetOptarg(c, g.getOptarg(), "")); 
    			if (cm_out.exists() && !cm_out.canWrite()) {
    	            System.out.println("ERROR: " + "Cannot write Installer component map file: " + 
    	            		"\"" + cm_out + "\"");
    	            System.exit(-2);
    	        }
    			break;
    			} 
    			
    		}

    	} catch (Throwable t) {
    		System.err.println("Unexpected error.");
    		t.printStackTrace();
    		System.exit(-1);
    	}


		InstallerComponentMap cm = new InstallerComponentMap(cm_in);
		ArrayList en = cm.debugGetExtensionNodes();
		if (en != null) {
			Iterator iter = en.iterator();
			while (iter.hasNext()) {
				Node node = (Node) iter.next();
			}
		}

		Element elem = cm.getRootElement();
		NodeList kids = elem.getChildNodes();
		for (int i = 0; i < kids.getLength(); i++) {
			Node kid = kids.item(i);
			System.out.println("main: Found: " + kid.getNodeName());
		}		
		
		if (cm_out != null) {
			// Only the bare file name is stored. The directory comes from the output file's
			// parent.
			cm.setSaveToFileName(cm_out.getName());
			cm.saveToDir(cm_out.getParentFile());
		}
    }

	private static void usage(int status) {
		System.err.println(
			"\nUsage: java -cp CommonCore.jar;gnu-getopt.jar " + InstallerComponentMap.class.getName() + " --componentMapFileIn=component_map_in [--componentMapFileOut=component_map_out]\n");
		System.exit(status);
	}
	
    /**
     * These delegate to InstalledAssembly so all command-line tools validate option arguments the
     * same way.
     */
    static String checkGetOptarg(int c, String arg) {
    	return InstalledAssembly.checkGetOptarg(c, arg);
    }
    
    static String checkGetOptarg(int c, String arg, String not_string) {
    	return InstalledAssembly.checkGetOptarg(c, arg, not_string);
    }

    
} // end of class InstallerComponentMap.
