package com.lorlevik.ssp.se.implementor.java.sdk;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Writes or refreshes the instreg .tp entry for a deployed BIF, named after the BIF and stamped
 * with the component version and install time.
 */
public class PatchEntryCreator extends BIFMaster {

    /**
     * These version parts are read once, when the class loads. The trivial part, in contrast, is
     * read on every call.
     */
    private static final String MAJOR = get("COMPONENT.system.major");
    private static final String MINOR = get("COMPONENT.system.minor");
    private static final String POINT = get("COMPONENT.system.point");
    private static final String BUILD_CODE = get("COMPONENT.system.buildCode");

    /**
     * This method creates an .tp file which is written to Windchill's installer
     * directory (WTHOME/installer/instreg/).
     *
     * @param BIFVersion - path or name of the BIF file; the part after the last
     *                   separator, without "Dist.jar" or ".jar", is used.
     */
    public static void createEntry(String BIFVersion) {

        // The kept part starts just after the last separator, or at the start when there is no
        // separator.
        String lastName = BIFVersion.substring(BIFVersion.lastIndexOf(File.separator) + 1, BIFVersion.length()); /* In case of complete path given, search for last occurrence of separator and extract
                                                                                                                    /* the part after index of separator.*/

        /* Try to remove the Dist.jar, in case we get that String too. */
        BIFVersion = lastName.contains("Dist.jar") ? lastName.replace("Dist.jar", "") : lastName.contains(".jar") ? lastName.replace(".jar", "") : lastName;

        try {
            /* Step 1: Create a DocumentBuilder and a full org.w3c.dom Document. */
            DocumentBuilder builder = null;
            builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = builder.newDocument();

            /* Step 2: Create format for installDate attribute */
            String datePattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";
            SimpleDateFormat installationDate = new SimpleDateFormat(datePattern);
            installationDate.setTimeZone(TimeZone.getTimeZone("UTC"));

            StringBuilder componentVersion = new StringBuilder();
            StringBuilder filePath = new StringBuilder();

            if (get("COMPONENT.system.trivial") != null && !get("COMPONENT.system.trivial").isEmpty() ) {

                String trivial = null;
                trivial = get("COMPONENT.system.trivial");
                componentVersion.append(MAJOR).append(".").append(MINOR).append(".").append(POINT).append(".").append (BUILD_CODE).append(".").append(trivial);
            }

            else componentVersion.append(MAJOR).append(".").append(MINOR).append(".").append(POINT).append(".").append (BUILD_CODE);

            /* Step 3: Set the instreg directory, so we know exactly where to write the .tp file. */
            filePath.append(WTHOME).append(File.separator).append("installer").append(File.separator).
                    append("instreg").append(File.separator);


            /* Step 4: Check if the .tp file already exists */
            File file = new File(filePath.append(BIFVersion).append(".tp").toString());
            // A new entry is written only when no .tp file exists at this path yet.
            if(!file.exists()) {
                /* .tp file does not exist, so create it
                 * Full example:
                 *    <TemporaryPatch description="deployment of BIF version - <BIF version>" installDate="<formatted date>" installTime="<currently milliseconds>" name="<component version>"/>
                 * with the given values
                 */
                createFileContent(doc, BIFVersion, installationDate, System.currentTimeMillis(), componentVersion);

                /* Step 7: With all the data and structure in place, create an abstraction and write it to the output stream.*/
                saveXMLToFile(doc, filePath);
            }
			else {
			    // Read the version stored in the name attribute of the existing .tp file
                StringBuilder XMLValueVersion = findTagValueFromXML(WTHOME + File.separator + "installer"+ File.separator + "instreg" + File.separator + BIFVersion + ".tp", "TemporaryPatch");

                // This is compared against the name attribute of the existing entry. That value is
                // empty if the file could not be read or has no name attribute.
                String compVer = componentVersion.toString();
                String currentCompVersion = XMLValueVersion.toString();
                // Same version: the entry is rewritten in place with a fresh installDate and
                // installTime.
                if(compVer.equals(currentCompVersion)){
                    createFileContent(doc, BIFVersion, installationDate, System.currentTimeMillis(), componentVersion);
                    saveXMLToFile(doc, filePath);
                }
                else {
                    String path = WTHOME + File.separator + "installer" + File.separator + "instreg" + File.separator + BIFVersion + ".tp";
                    StringBuilder pathToFile = new StringBuilder();
                    pathToFile.append(path);
                    long now = System.currentTimeMillis();
                    updateAttrValue(filePath, pathToFile , "name" , componentVersion.toString());
                    updateAttrValue(filePath, pathToFile , "installDate" , installationDate.format(new Date(now)));
                    updateAttrValue(filePath, pathToFile , "installTime" , Long.toString(now));
                }
            }

        } catch (ParserConfigurationException e) {

            // A parser setup failure is only printed, and no .tp file is written.
            e.printStackTrace();
        }
    }

    /**
     * This method creates all the elements and attributes for an
     * instreg file
     *
     * @param doc         - the Document instance that receives the
     *                    TemporaryPatch root element
     * @param desc        - BIF version, written to the description attribute
     *                    after "deployment of BIF version - "
     * @param installDate - formatter for the installDate attribute
     *                    (yyyy-MM-dd'T'HH:mm:ss'Z').
     * @param installTime - installTime attribute, in milliseconds.
     * @param name        - component version, written to the name attribute
     */
    private static void createFileContent(Document doc, String desc, SimpleDateFormat installDate, Long installTime, StringBuilder name) {
        // doc must still be empty here. A DOM document accepts only one root element, so appending
        // to a filled document fails.
        Element rootElement = doc.createElement("TemporaryPatch");
        doc.appendChild(rootElement);

        /* Step 5: Create the necessary attributes. */
        Attr description = doc.createAttribute("description");
        Attr installationDate = doc.createAttribute("installDate");
        Attr installationTime = doc.createAttribute("installTime");
        Attr version = doc.createAttribute("name");


        /* Step 6: Set values for all the attributes */
        description.setValue("deployment of BIF version - " + desc);
        // installDate and installTime come from the same millisecond value, so both describe the
        // same instant.
        installationDate.setValue(installDate.format(new Date(installTime)));
        installationTime.setValue(installTime.toString());
        version.setValue(name.toString());


        /* Step 6: Add all attributes to root*/
        rootElement.setAttributeNode(description);
        rootElement.setAttributeNode(installationDate);
        rootElement.setAttributeNode(installationTime);
        rootElement.setAttributeNode(version);
    }


    /* Save the file. */
    /**
     * This method saves a XML file in which the patch entry is written and
     * contains everything needed. The method uses Transformer and TransformerFactory classes.
     * @param doc - Document instance from the DOM
     * @param filePath - path of the file to write
     */
    private static void saveXMLToFile(Document doc, StringBuilder filePath) {

        // Replaces any existing file at filePath. Transform failures are only printed, so the
        // caller cannot tell that nothing was written.
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        try {
            /* Step 8: Create a transformer instance to perform a transformation process on create file in filePath */
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(new File(filePath.toString()));

            transformer.transform(source, result);

        } catch (TransformerException e) {

            e.printStackTrace();
        }
    }
    
    /**
     * Reads the entry at filePath, sets attrName on its first TemporaryPatch element, and writes
     * the result to outputPath rather than back to filePath. The element and attribute must already
     * exist, because getNamedItem returns null for a missing attribute.
     */
    private static void updateAttrValue(StringBuilder filePath, StringBuilder outputPath, String attrName, String newAttrValue){
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    	
    	try {
			// Any input containing a DOCTYPE declaration is rejected with a SAXException.
			docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	    	
			Document doc = docBuilder.parse(filePath.toString());
	    	Node search = doc.getElementsByTagName("TemporaryPatch").item(0);
	    	 NamedNodeMap attr = search.getAttributes();
	         Node nodeAttr = attr.getNamedItem(attrName);
	         nodeAttr.setTextContent(newAttrValue);
	         saveXMLToFile(doc, outputPath);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			e.printStackTrace();
		}
    	
    }
    
    /**
     * Returns the name attribute of the last element matching tag. The result is empty when the
     * file is missing, cannot be parsed, or has no such element.
     */
    private static StringBuilder findTagValueFromXML(String path, String tag) { 
    	StringBuilder version = new StringBuilder();
    	Document doc;
    	DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
    	try {
    		docBuilderFactory.setValidating(false);
    		docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
    		doc = docBuilder.parse(new File(path));
    		NodeList entries = doc.getElementsByTagName(tag);
            for (int index = 0; index < entries.getLength(); index++) {
                Element node = (Element) entries.item(index);
                version = getAttributesValue(node);
            }
		}catch (ParserConfigurationException | SAXException | IOException e) {
			e.printStackTrace();
		}
    		
		return version;
    }
    
    /**
     * Only the "name" attribute is collected; the builder stays empty if that attribute is absent.
     */
    private static StringBuilder getAttributesValue(Element element){
    	StringBuilder sb = new StringBuilder();
        NamedNodeMap attributes = element.getAttributes();
        for (int index = 0; index < attributes.getLength(); index++) {
            Attr attr = (Attr) attributes.item(index);
            if (attr.getNodeName().equals("name")) {
            	sb.append(attr.getNodeValue());
            }
        }
        return sb;
    }

}
