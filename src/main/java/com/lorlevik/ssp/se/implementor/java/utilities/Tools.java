package com.lorlevik.ssp.se.implementor.java.utilities;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

/**
 * Utility class used to avoid repetition and boilerplate code
 * not directly related to BIF
 *
 */
public class Tools {

    /**
     * Static field used to store the user temp folder
     */
    static String OSTEMP = "";

    static{
        init(null);
    }

    /**
     * Sets the OSTEMP to be the folder the useres tmp files are stored in
     * @param tempDir the temp directory being used
     */
    public static void init(String tempDir){
        try{
            String tempProperty = "";
            String tempFile = "tempDir.properties";
            String bifAntProperty = "bif.ant.properties";
            File wtdev = new File("");
            File BIFPropertiesFile = new File(wtdev.getAbsolutePath()+File.separator+tempFile);
            if (BIFPropertiesFile.exists()) {
                BIFProperties bifAntProperties = new BIFProperties(BIFPropertiesFile);
                tempProperty = bifAntProperties.get(TEMPDIR_PROPERTY);
                if (tempDir != null) {
                    tempProperty = tempDir;
                }
            } else {
                wtdev = new File(wtdev.getAbsolutePath());
                if(! (wtdev.getAbsolutePath().endsWith("srclib") || wtdev.getAbsolutePath().endsWith("srclib"+File.separator))){
                    BIFPropertiesFile = new File(wtdev.getAbsolutePath()+File.separator+bifAntProperty);
                }else{
                    BIFPropertiesFile = new File(wtdev.getParentFile().getAbsolutePath()+File.separator+bifAntProperty);
                }
                if(BIFPropertiesFile.exists()){
                    BIFProperties bifAntProperties = new BIFProperties(BIFPropertiesFile);
                    tempProperty = bifAntProperties.get(TEMPDIR_PROPERTY);
                    if (tempDir != null) {
                        tempProperty = tempDir;
                    }
                }
            }
            if (tempDir != null) {
                tempProperty = tempDir;
            }
            if(tempProperty != null && tempProperty.trim().length() > 1){
                OSTEMP = tempProperty;
            }else if(System.getProperty("os.name").contains("Windows")){
                if(System.getenv("TEMP") != null){
                    OSTEMP = System.getenv("TEMP");
                }else if(System.getenv("TMP") != null){
                    OSTEMP = System.getenv("TMP");
                }
            }else{
                if(System.getenv("TMP") != null){
                    OSTEMP = System.getenv("TMP");
                }else if(System.getenv("TMPDIR") != null){
                    OSTEMP = System.getenv("TMPDIR");
                }else{
                    OSTEMP="/tmp";
                }
            }
        }catch(Exception e){
            BIFLogger.writeline(" Error saved in debug log.");
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            BIFLogger.writeline(errors.toString(),BIFLogger.DEBUG);
        }
    }

    /**
     * Used to get the user tmp directory
     * @return the users tmp directory
     */
    public static String getTempDirectory() throws Exception{
        File tempDir = new File(OSTEMP);
        if(!tempDir.exists()){
            tempDir.mkdirs();
        }else if(!tempDir.isDirectory() || !tempDir.canWrite()){
            throw new Exception("The current user does not have write access to directory " + OSTEMP);
        }
        return OSTEMP;
    }

    private static final String TEMPDIR_PROPERTY = "tempDirectory";

    private static final String FIRSTLINE = "<BIFFRAGDUMMY>";

    private static final String LASTLINE = "</BIFFRAGDUMMY>";

    /**
     * This method changes all windows and unix style separators to the platform file separator
     * @param original - the string to use the separators on
     * @return the string with all separators replaced by the platform file separator
     */
    public static String fileSeparatedPath(String original){
        String result = original;
        if(original != null){
            result = result.replace("\\", File.separator);
            result = result.replace("/", File.separator);
        }
        return result;
    }

    /**
     * This method converts a path to platform file separators and, if the resulting file
     * does not exist, also turns periods into file separators (except for extensions and the like)
     * @param original - the path to convert
     * @return the converted path
     */
    public static String fileSeparated(String original) {
        String result = original;

        if (original != null) {
            result = result.replace(OSTEMP, "^^^^TEMP^^^^");
            result = fileSeparatedPath(result);

            if (!(new File(result).exists()) && !(new File(System.getProperty("wthome"), result).exists())) {
                result = replacePeriod(result);
            }

            result = result.replace("^^^^TEMP^^^^", OSTEMP);
        }

        return result;
    }

    /**
     * This method converts a path to platform file separators, leaving the temp directory untouched
     * @param original - the path to convert
     * @return the path with platform file separators
     */
    public static String loadFileSeparated(String original) {
        String result = original;

        if (original != null) {
            result = result.replace(OSTEMP, "^^^^TEMP^^^^");
            result = fileSeparatedPath(result);
            result = result.replace("^^^^TEMP^^^^", OSTEMP);
        }

        return result;
    }

    /**
     * This returns a string with all periods replaced with file separators except for
     * ones used in file extensions and such
     * @param orig - the string to replace the periods in
     * @return the string with the periods replaced with file separators, except for ones
     * used in file extensions and the like
     */
    private static String replacePeriod(String orig){
        String result = orig;
        result = protectFloat(result);
        //first get all of the file extensions contained in the file path
        LinkedHashMap<String, String> extension = processFileExtension(result);
        //now determine if this file is in a zip file and if it has the file in a zip file
        //need to protect some internal base name periods
        boolean protectedBaseName = protectedBaseName(extension);
        //before we get all fancy lock all of the periods down in case this is just a file in the
        // root of a directory
        if(!protectedBaseName && extension.isEmpty()){
            extension = new LinkedHashMap<String, String>();
            extension.put("", result);
            protectedBaseName = protectedBaseName(extension);
        }
        //grab the first value in case of there's only one entry
        String toReplace = "";
        for(String temp : extension.keySet()){
            toReplace = extension.get(temp);
            boolean doubleDot = false;
            if(toReplace.contains("..")){
                toReplace = toReplace.replace("..", "$$$");
                doubleDot = true;
            }
            toReplace = toReplace.replace(".", File.separator);
            if(doubleDot){
                toReplace = toReplace.replace("$$$", "..");
            }
            if(protectedBaseName){
                toReplace = toReplace.replace("@@@", ".");
            }
            toReplace = toReplace.replace("###", ".");
            result = toReplace.concat(temp);
            //break out of the loop so that we can update the result with the remainder of the file path
            break;
        }
        return result;
    }

    /**
     * This method looks for floating numbers in a string and locks down the period with a protected value
     * @param orig - the string to protect floating numbers in
     * @return the string with floating numbers protected
     */
    protected static String protectFloat(String orig){
        String result = orig;
        ArrayList<Integer> stringInts = new ArrayList<Integer>();
        //first find out how many periods there are in the file path and were they're at
        for(int i = 1; i < orig.length() - 1; i++){
            if(String.valueOf(orig.charAt(i)).equals(".")){
                stringInts.add(Integer.valueOf(i));
            }
        }
        //next we need to see if the number on either side of the period needs to be protected
        for(int i: stringInts){
            //we want the last character before the period, the period, and the character after the period
            String test = orig.substring(i - 1, i + 2);
            if(isNumber(test)){
                result = result.replace(test, test.replace(".", "###"));
            }
        }
        return result;
    }

    /**
     * This method returns true if the string passed in is a float value
     * @param text - the text under test
     * @return true if text is a float value and false otherwise
     */
    public static boolean isNumber(String text){
        try{
            Float.parseFloat(text);
        }catch(NumberFormatException nfe){
            return false;
        }
        return true;
    }

    /**
     * This method locks down any other period thats in a file path
     * For the file pathes: ../RootFile.bif/customaization/test1.bif
     *                      RootFile.bif/customaization/test1.bif   <-- don't care about this one
     *                      ../RootFile.bif/customaization/test1.properties.xconf
     * we want ../RootFile@@@bif/customaization/test1.bif
     * @param extension
     * @return true if it locked down a period otherwise false
     */
    private static boolean protectedBaseName(LinkedHashMap<String, String> extension){
        boolean result = false;
        //this first check is if we have any file extensions, if so see if we have a directory
        if(extension != null){
            for(String x : extension.keySet()){
                String value = extension.get(x);
                if(value.contains(File.separator) && value.contains(".")){
                    //this signifies that there's a directory path
                    //now we need to make sure the base name of the file contains a period inbetween
                    StringTokenizer st = new StringTokenizer(value, File.separator);
                    String baseName = "";
                    while(st.hasMoreTokens()){
                        baseName = st.nextToken();
                    }
                    if(baseName.contains(".")){
                        //in this we know we have a directory and we know we have a base name
                        //with a period that has to be protected
                        String newBaseName = baseName.replace(".", "@@@");
                        String newValue = value.replace(baseName, newBaseName);
                        extension.put(x, newValue);
                        result = true;
                    }
                }
                //this might need to be moved out to larger scope if we end up having multiple extensions
                //in some scenario
                break;
            }
        }
        return result;
    }

    /**
     * Determines what if any known extension a file has
     * @param value the file path to check
     * @return a map from the matched extension to the path without it, empty if no known extension matches
     */
    public static LinkedHashMap<String, String> processFileExtension(String value){
        LinkedHashMap<String, String> result = null;
        String[] knownExtensions = {".xml",".rbinfo",".properties.xconf",".properties",".xconf",
                ".jar",".ClassInfo.ser",".sql",".csv",".txt"};
        result = new LinkedHashMap<String, String>();
        for(String currentExt : knownExtensions){
            if(value.toLowerCase().endsWith(currentExt.toLowerCase())){
                result.put(currentExt, value.substring(0, value.length() - currentExt.length()));
                //we can break after the first one since that will be the largest of the file extensions
                break;
            }
        }
        return result;
    }

    /**
     * This method will return the last section of a path that comes after a provided folder name
     * @param filePath - the file path to work on
     * @param searchString - the string we're looking for in the file path
     * @return the last part of the string after the searched for string
     */
    public static String resolvePath(String filePath, String searchString) {
        String newPath = "";
        if(filePath.indexOf(searchString) != -1){
            newPath = filePath.substring(filePath.indexOf(searchString) + searchString.length() + 1);
        }else if(filePath.indexOf(searchString.toLowerCase()) != -1){
            newPath = filePath.substring(filePath.indexOf(searchString.toLowerCase()) + searchString.length() + 1);
        }else if(filePath.indexOf(searchString.substring(0, searchString.length()-1)) != -1){
            newPath = filePath.substring(filePath.indexOf(searchString.substring(0, searchString.length()-1)) + searchString.length());
        }else if(filePath.indexOf(searchString.substring(0, searchString.length()-1).toLowerCase()) != -1){
            newPath = filePath.substring(filePath.indexOf(searchString.substring(0, searchString.length()-1).toLowerCase()) + searchString.length());
        }else{
            newPath = filePath;
        }
        return newPath;
    }

    /**
     * This method checks whether the document's root element or one of its direct children has the
     * given name, or a child has a handler attribute with that value
     * @param nodeName - the name we want to see exists in the document
     * @param doc - the document to check
     * @return true if the name does exist false otherwise
     */
    public static boolean docParseContains(String nodeName, Document doc) {
        boolean result = false;
        if(doc == null){
            return result;
        }
        Element root = doc.getDocumentElement();
        //need to check the root first to see if it's a match
        if(root.getNodeName().equalsIgnoreCase(nodeName)){
            result = true;
            return result;
        }else{
            //if it's not a match at the root level, now we check the children
            NodeList verifierNodeList = root.getChildNodes();
            for (int i = 0; i < verifierNodeList.getLength(); i++) {
                //this check is if we are looking for an element tag,
                //we don't want anything else, thus the contains("#").
                Node verifierElement = verifierNodeList.item(i);
                if (!verifierElement.getNodeName().contains("#")
                        && verifierElement.getNodeName().equalsIgnoreCase(nodeName)) {
                    result = true;
                    break;
                }
                //if it's not a full element tag name, it might be contained in an attribute
                if (verifierElement.hasAttributes()) {
                    NamedNodeMap attrs = verifierElement.getAttributes();
                    for (int j = 0; j < attrs.getLength(); j++) {
                        if (attrs.item(j).getNodeName().equalsIgnoreCase("handler") &&
                                attrs.item(j).getNodeValue().equalsIgnoreCase(nodeName)) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * This method takes in a file and a resolver properties file and determine what dtd
     * is referenced and tries to map that back to a location if possible and if not leave
     * things as they are
     * @param currentFile - the file under test
     * @param destDir - the destination directory we're checking (used in getting paths for files)
     * @param resolverProperties - the resolver properties we're mapping.
     * @return the parsed document, or null for csv files and on errors
     */
    public static Document fileToDocument(File currentFile, String destDir, File resolverProperties) {
        return fileToDocument(currentFile, destDir, resolverProperties, false);
    }

    /**
     * This method takes in a file and a resolver properties file and determine what dtd
     * is referenced and tries to map that back to a location if possible and if not leave
     * things as they are
     * @param currentFile - the file under test
     * @param destDir - the destination directory we're checking (used in getting paths for files)
     * @param resolverProperties - the resolver properties we're mapping.
     * @param dummyAroundFragment - set this to true if you can pass in a file that as an xml
     * fragment and is missing the single root element.
     * @return the parsed document, or null for csv files and on errors
     */
    public static Document fileToDocument(File currentFile, String destDir, File resolverProperties, boolean dummyAroundFragment) {
        Document document = null;
        BufferedReader in = null;
        Reader parseIn = null;
        try {
            //skip csv files they don't have the correct header
            if(currentFile == null ||
                    !currentFile.getName().toLowerCase().endsWith(".csv")){
                String str;
                String dtd = "";

                // Read out all the xml file contents
                FileReader encodingReader = new FileReader(currentFile);
                String encoding;
                try {
                    XMLStreamReader xmlStreamReader = XMLInputFactory.newInstance()
                            .createXMLStreamReader(encodingReader);
                    encoding = xmlStreamReader.getCharacterEncodingScheme();
                    xmlStreamReader.close();
                } finally {
                    encodingReader.close();
                }
                if (encoding == null) {
                    encoding = "UTF-8";
                }
                in = new BufferedReader(new InputStreamReader(
                        new FileInputStream(currentFile), encoding));
                while ((str = in.readLine()) != null) {
                    if (str.contains(".dtd")) {
                        String delimiter = "\"";
                        if (str.contains("'>")) {
                            delimiter = "'";
                        }
                        String[] array = str.split(delimiter);
                        //sort through the line
                        if (array.length > 0) {
                            //now identify which tag is the DTD reference
                            for (String s : array) {
                                if (s.contains(".dtd")) {
                                    dtd = s;
                                }
                            }
                        }
                    }
                }
                in.close();
                in = null;

                // figure out where the dtd may be
                String dtdFile = "";
                boolean tryDTD = true;

                if ((resolverProperties != null) && resolverProperties.exists()) {
                    tryDTD = false;
                    Properties resolver = new Properties();
                    FileInputStream resolverIn = new FileInputStream(resolverProperties);
                    try {
                        resolver.load(resolverIn);
                    } finally {
                        resolverIn.close();
                    }

                    //first check for absolute locations
                    String trueDTD = dtd;
                    if (dtd.startsWith("../../")) {
                        trueDTD = dtd.substring("../../".length());
                        if (resolver.getProperty(trueDTD) != null) {
                            dtdFile = destDir + fileSeparated(resolver.getProperty(trueDTD) + File.separator + trueDTD);
                        }
                    } else if (dtd.startsWith("/") || dtd.startsWith("http")) {
                        String[] sep = dtd.split("/");
                        trueDTD = sep[sep.length - 1];
                        if (resolver.getProperty(trueDTD) != null) {
                            dtdFile = destDir + fileSeparated(resolver.getProperty(trueDTD) + File.separator + trueDTD);
                        }
                    }

                    if (!(new File(dtdFile).exists())) {
                        dtdFile = "";
                    }
                    if (dtdFile.equals("") && resolver.getProperty(dtd) != null) {
                        //the xconf dtd entry holds a ${wthome} based path
                        if (dtd.equalsIgnoreCase("xconf.dtd")) {
                            dtdFile = resolver.getProperty(dtd).replace("${wthome}", destDir);
                            //otherwise it hasn't been found yet
                        } else {
                            dtdFile = destDir + fileSeparated(resolver.getProperty(dtd) + File.separator + dtd);
                        }
                    } else {
                        tryDTD = true;
                    }
                }
                if (tryDTD) {
                    // look in loadXMLFiles first, then codebase, conf and customization
                    if (new File(destDir + File.separator + "loadXMLFiles", dtd).exists()) {
                        dtdFile = destDir + File.separator + "loadXMLFiles" + File.separator + dtd;
                    } else if (new File(destDir + File.separator + "codebase", dtd).exists()) {
                        dtdFile = destDir + File.separator + "codebase" + File.separator + dtd;
                    } else if (new File(destDir + File.separator + "conf", dtd).exists()) {
                        dtdFile = destDir + File.separator + "conf" + File.separator + dtd;
                    } else if (new File(destDir + File.separator + "customization", dtd).exists()) {
                        dtdFile = destDir + File.separator + "customization" + File.separator + dtd;
                    }
                }

                File newCurrent = currentFile;
                if (System.getProperty("loadFilesDir") != null) {
                    if (fileContainsEntity(newCurrent)) {
                        newCurrent = removeEntity(newCurrent, resolverProperties, encoding);
                    }
                }

                //now go ahead and parse the file
                DocumentBuilder parser = (DocumentBuilderFactory.newInstance()).newDocumentBuilder();
                parser.setEntityResolver(new DTDEntityResolver(dtd,dtdFile));
                if (dummyAroundFragment) {
                    //we don't really care what the first element is so we can create something and put XML around it
                    int fileLen = (int) currentFile.length();
                    char[] content = new char[FIRSTLINE.length() + fileLen + LASTLINE.length()];
                    FIRSTLINE.getChars(0, FIRSTLINE.length(), content, 0);
                    in = new BufferedReader(new FileReader(currentFile));
                    int readLen = 0;
                    int count;
                    while (readLen < fileLen && (count = in.read(content, FIRSTLINE.length() + readLen, fileLen - readLen)) != -1) {
                        readLen += count;
                    }
                    in.close();
                    in = null;
                    LASTLINE.getChars(0, LASTLINE.length(), content, FIRSTLINE.length() + readLen);
                    parseIn = new CharArrayReader(content, 0, FIRSTLINE.length() + readLen + LASTLINE.length());
                    document = parser.parse(new InputSource(parseIn));
                    parseIn.close();
                    parseIn = null;
                } else {
                    document = parser.parse(newCurrent);
                }
            }
        }catch (SAXParseException e) {
            BIFLogger.writeline("SAXParseException: Invalid XML: " + currentFile.getAbsolutePath());
            BIFLogger.writeline(e.getLocalizedMessage());
            document = null;
            BIFLogger.writeline(" Error saved in debug log.");
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            BIFLogger.writeline(errors.toString(),BIFLogger.DEBUG);
        }catch (IOException e) {
            BIFLogger.writeline("IOException: Invalid XML: " + currentFile.getAbsolutePath());
            BIFLogger.writeline(e.getLocalizedMessage());
            document = null;
            BIFLogger.writeline(" Error saved in debug log.");
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            BIFLogger.writeline(errors.toString(),BIFLogger.DEBUG);
        }catch (SAXNotRecognizedException e) {
            BIFLogger.writeline("SAXNotRecognizedException: Invalid XML: " + currentFile.getAbsolutePath());
            BIFLogger.writeline(e.getLocalizedMessage());
            document = null;
            BIFLogger.writeline(" Error saved in debug log.");
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            BIFLogger.writeline(errors.toString(),BIFLogger.DEBUG);
        }catch (SAXNotSupportedException e) {
            BIFLogger.writeline("SAXNotSupportedException: Invalid XML: " + currentFile.getAbsolutePath());
            BIFLogger.writeline(e.getLocalizedMessage());
            document = null;
            BIFLogger.writeline(" Error saved in debug log.");
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            BIFLogger.writeline(errors.toString(),BIFLogger.DEBUG);
        }catch (SAXException e) {
            BIFLogger.writeline("SAXException: Invalid XML: " + currentFile.getAbsolutePath());
            BIFLogger.writeline(e.getLocalizedMessage());
            document = null;
            BIFLogger.writeline(" Error saved in debug log.");
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            BIFLogger.writeline(errors.toString(),BIFLogger.DEBUG);
        }catch (ParserConfigurationException e) {
            BIFLogger.writeline("ParserConfigurationException: Invalid XML: " + currentFile.getAbsolutePath());
            BIFLogger.writeline(e.getLocalizedMessage());
            document = null;
            BIFLogger.writeline(" Error saved in debug log.");
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            BIFLogger.writeline(errors.toString(),BIFLogger.DEBUG);
        }catch (Exception e) {
            BIFLogger.writeline("Exception: Error during parsing: " + currentFile.getAbsolutePath());
            BIFLogger.writeline(" Error saved in debug log.");
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            BIFLogger.writeline(errors.toString(),BIFLogger.DEBUG);
            BIFLogger.writeline(e.getLocalizedMessage());
            document = null;
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException ex) { BIFLogger.writeline(ex.getLocalizedMessage()); }
            }
            if (parseIn != null) {
                try { parseIn.close(); } catch (IOException ex) { BIFLogger.writeline(ex.getLocalizedMessage()); }
            }
        }
        return document;
    }

    /**
     * This method converts an InputStream to a Document object
     * @param in the InputStream to be converted into a Document object
     * @return a Document object if successful, null otherwise
     */
    public static Document inputStreamToDocument( InputStream in ) {
        Document doc = null;
        try {
            if ( in != null ) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                doc = builder.parse( new InputSource( in ) );
            }
        } catch ( ParserConfigurationException e ) {
            e.printStackTrace();
        } catch ( SAXException e ) {
            e.printStackTrace();
        } catch ( IOException e ) {
            e.printStackTrace();
        }
        return doc;
    }

    /**
     * convenience method to convert element attributes to ordered maps, keeping the
     * attributes in document order
     *
     * @param node - the node to process
     * @return - a LinkedHashMap (ordered), key = attribute name, value = attribute value
     */
    public static LinkedHashMap<String, String> translateNode( Node node ) {
        LinkedHashMap<String, String> cdElement = new LinkedHashMap<String, String>();
        NamedNodeMap nodeAttrs = node.getAttributes();
        for ( int j = 0; j < nodeAttrs.getLength(); j++ ) {
            cdElement.put( nodeAttrs.item( j ).getNodeName(), nodeAttrs.item( j ).getNodeValue() );
        }
        return cdElement;
    }

    /**
     * This is a method for getting a simplified string to compare for property names.  Thus we're going to replace
     * common special characters with blank values and then we're going to convert the whole string to lower case
     * @param propertyValue - the string to convert
     * @return the converted string
     */
    public static String propertyValueSimplied(String propertyValue){
        if(propertyValue == null){
            return propertyValue;
        }
        String result = propertyValue.replace(" ", "");
        result = result.replace(".", "");
        result = result.replace(";", "");
        result = result.replace(":", "");
        result = result.replace("'", "");
        result = result.replace("?", "");
        result = result.replace(",", "");
        result = result.replace("<", "");
        result = result.replace(">", "");
        result = result.replace("/", "");
        result = result.replace("\\", "");
        result = result.replace("|", "");
        result = result.replace("!", "");
        result = result.replace("@", "");
        result = result.replace("#", "");
        result = result.replace("$", "");
        result = result.replace("%", "");
        result = result.replace("^", "");
        result = result.replace("&", "");
        result = result.replace("*", "");
        result = result.replace("(", "");
        result = result.replace(")", "");
        return result.toLowerCase();
    }

    /**
     * This method finds a property in a line of a file and returns the properties value
     * the line has to be in the format of: prop1="/doc/important/something"
     * @param stringToSearch - the line to search within
     * @param propertyToFind - the property to find within the line
     * @return the value for the property, null if the property isn't found
     */
    public static String propertyInString(String stringToSearch, String propertyToFind){
        String result = null;
        //first see if the property is found at all
        if(stringToSearch.contains(propertyToFind)){
            StringTokenizer t = new StringTokenizer(stringToSearch, "=");
            while(t.hasMoreTokens()){
                String token = t.nextToken();
                if(token.contains(propertyToFind) && t.hasMoreTokens()){
                    //now we are into the correct spot
                    String temp = t.nextToken();
                    //the value we're looking for is the first string that will be in quotes
                    StringTokenizer t2 = new StringTokenizer(temp);
                    String temp2 = t2.nextToken();
                    //now we have it but it has quotes around it
                    result = temp2.substring(1, temp2.length() - 1);
                    //break here since we found what we were looking for
                    break;
                }
            }
        }
        return result;
    }

    /**
     * THis method will place a carriage return after 80 characters and a 3 space indent for all
     * continuation lines
     * @param orig - the string to format
     * @return the formatted string
     */
    public static StringBuffer formatString(String orig){
        return formatString(orig, 80, 0);
    }

    /**
     * THis method will place a carriage return after desired number of characters and a 3 space indent for all
     * continuation lines
     * @param orig - the string to format
     * @param length - the number of characters to limit a line to
     * @return the formatted string
     */
    public static StringBuffer formatString(String orig, int length){
        return formatString(orig, length, 0);
    }

    /**
     * THis method will place a carriage return after desired number of characters and a 3 space indent for all
     * continuation lines
     * @param orig - the string to format
     * @param length - the number of characters to limit a line to
     * @param executions - the number of times this method has been called recursively
     * @return the formatted string
     */
    public static StringBuffer formatString(String orig, int length, int executions){
        StringBuffer result = new StringBuffer("");
        if(executions > 250){
            result.append(orig);
            return result;
        }
        try{
            if(orig != null && orig.length() > length){
                String first = orig.substring(0, length -1);
                //break on the last space, comma, slash, backslash, period, semicolon, colon, dash or underscore
                LinkedHashMap<Character, Integer> delPos = new LinkedHashMap<Character, Integer>();
                delPos.put(' ', -1);
                delPos.put(',', -1);
                delPos.put('\\', -1);
                delPos.put('/', -1);
                delPos.put('.', -1);
                delPos.put(';', -1);
                delPos.put(':', -1);
                delPos.put('-', -1);
                delPos.put('_', -1);

                for(Character current : delPos.keySet()){
                    delPos.put(current, first.lastIndexOf(current.charValue()));
                }
                //so now we want to place the line after the largest value
                //so to start off let's get the data for the space value
                char delimitor = ' ';
                int toUse = delPos.get(' ').intValue();
                for(Character current : delPos.keySet()){
                    if (toUse < delPos.get(current).intValue()) {
                        toUse = delPos.get(current).intValue();
                        delimitor = current;
                    }
                }
                //will add a max recursive execution count
                executions = executions + 1;
                if(toUse != -1){
                    //we can split on this
                    result.append(orig.substring(0, toUse) + "\n");
                    if (delimitor != ' ') {
                        result.append(formatString("#@$" + delimitor + orig.substring(toUse + 1), length, executions));
                    }else{
                        result.append(formatString("#@$" + orig.substring(toUse + 1), length, executions));
                    }
                }else{
                    //need to split on the field
                    result.append(first + "\n");
                    result.append(formatString("#@$" + orig.substring(first.length()), length, executions));
                }
            }else{
                result.append(orig);
            }
        }catch(Exception e){
            //if formatting fails we don't want to end the user process just because of this
            result = new StringBuffer(orig);
        }
        //now let's replace all the #@$ values
        return new StringBuffer(result.toString().replace("#@$", "   "));
    }

    /**
     * Methods that get a list of integers of indexes of a particular character
     * @param string - the string to look in
     * @param character - the character to look for
     * @return the indexes in an array
     */
    public static ArrayList<Integer> indexesOfChar(String string, Character character){
        ArrayList<Integer> indexes = new ArrayList<Integer>();
        for(int ch = 0; ch < string.length(); ch++){
            if(String.valueOf(string.charAt(ch)).equals(String.valueOf(character))){
                indexes.add(Integer.valueOf((ch)));
            }
        }
        return indexes;
    }

    /**
     * This method will copy the source file or folder to the destination provided.
     * @param src - the folder or file to copy to
     * @param dest - the folder to copy the source to
     * @return true if the method copied without error
     */
    public static boolean copy(File src, File dest){
        return copy(src, dest, false);
    }

    /**
     * This method will copy the source file or folder to the destination provided.
     * @param src - the folder or file to copy to
     * @param dest - the folder to copy the source to
     * @param verbose - true will log all copy statements, false will not log any
     * @return true if the method copied without error
     */
    public static boolean copy(File src, File dest, boolean verbose){
        boolean result = true;
        if(src.getName().equalsIgnoreCase(".svn") || dest.getName().equalsIgnoreCase(".svn")){
            return true;
        }
        boolean execute = true;
        File outputFile = dest;
        if(src.isDirectory()){
            if(!dest.exists()){
                dest.mkdirs();
            }
            String[] files = src.list();
            for(String file : files){
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                if(srcFile.isDirectory()){
                    if(!destFile.exists()){
                        destFile.mkdir();
                    }
                }
                result = copy(srcFile, destFile, verbose) && result;
            }
            execute = false;
        }else if(src.isFile()){
            if(dest.isDirectory()){
                outputFile = new File(dest, src.getName());
            }
        }
        if(execute){
            try{
                if(verbose){
                    String dir = dest.getAbsolutePath();
                    if(!dest.isDirectory()){
                        dir = dest.getParent();
                    }
                    BIFLogger.writeline(formatString(" - Copying "+src.getName()+ " to " + dir).toString());
                }
                InputStream in = new FileInputStream(src);
                try {
                    File outParent = outputFile.getParentFile();
                    if(!outParent.exists()){
                        outParent.mkdirs();
                    }
                    OutputStream out = new FileOutputStream(outputFile);
                    try {
                        byte[] buffer = new byte[1024];
                        int length;
                        //copy the file content in bytes
                        while ((length = in.read(buffer)) > 0){
                            out.write(buffer, 0, length);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                outputFile.setLastModified(src.lastModified());
            }catch(Exception e){
                System.out.println("\tError Copying - From: " + src.getAbsolutePath() + "\tTo: " + outputFile.getAbsolutePath());
                e.printStackTrace();
                BIFLogger.writeline("Error: " + e.getLocalizedMessage());
                result = false;
            }
        }
        return result;
    }

    /**
     * This method converts a string array into an arraylist
     * @param array - the String array to convert
     * @return The arraylist of the String array
     */
    public static ArrayList<String> convertArray(String[] array) {
        ArrayList<String> result = new ArrayList<String>();
        if(array != null){
            for(String x : array){
                result.add(x);
            }
        }
        return result;
    }

    /**
     * This method will add spaces to the beginning of a string until it is 11 characters long
     * @param orig - the string to add space to
     * @return the string with the space added
     */
    public static String addSpace(String orig){
        StringBuffer newString = new StringBuffer("");
        if(orig.length() < 11){
            int length = 11 - orig.length();
            for(int  i = 0; i < length; i++){
                newString.append(" ");
            }
        }
        return newString.append(orig).toString();
    }

    /**
     * This method takes an array list that was passed in and returns the String value
     * @param arrayList - the arraylist to get the string of
     * @param delimiter - the delimiter to enter between the values of the array list
     * @return the string of the arrayList
     */
    public static String arrayListToString(ArrayList<String> arrayList, Character delimiter){
        StringBuffer result = new StringBuffer("");
        if(!arrayList.isEmpty()){
            for(String x : arrayList){
                result.append(x + String.valueOf(delimiter));
            }
        }
        if(result.toString().endsWith(delimiter.toString())){
            return result.substring(0, result.length() - 1);
        }
        return result.toString();
    }

    /**
     * This method will return all of the files in a directory including any sub-folders and files
     * It will ignore any files named .svn as they represent artifact files from version control system
     * @param directory - the directory to search all files and subfolder within
     * @return - an array list of all contained files
     */
    public static ArrayList<File> listFiles(File directory){
        ArrayList<File> result = new ArrayList<File>();
        File[] files = directory.listFiles();
        if(files != null && files.length > 0){
            //go ahead and loop through all the files and sub files
            for(File f : files){
                if(!f.getName().equalsIgnoreCase(".svn")){
                    if(f.isDirectory()){
                        result.add(f);
                        result.addAll(listFiles(f));
                    }else{
                        result.add(f);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The reverse of this method is isFalse, returns true if test = true, on, yes
     */
    public static boolean isTrue(String test){
        boolean result = false;
        if(test == null){
            result = false;
        }else if(test.equalsIgnoreCase("true")){
            result = true;
        }else if(test.equalsIgnoreCase("on")){
            result = true;
        }else if(test.equalsIgnoreCase("yes")){
            result = true;
        }
        return result;
    }

    /**
     * The reverse of this method is isTrue, returns true if test = false, off, no
     */
    public static boolean isFalse(String test){
        boolean result = false;
        if(test == null){
            result = false;
        }else if(test.equalsIgnoreCase("false")){
            result = true;
        }else if(test.equalsIgnoreCase("off")){
            result = true;
        }else if(test.equalsIgnoreCase("no")){
            result = true;
        }
        return result;
    }

    /**
     * Get a list of values split by the deliminater
     * @param orig - the string to split
     * @param delimiter - the delimiter to split the string on
     * @return - a arraylist of values
     */
    public static ArrayList<String> split(String orig, String delimiter){
        return split(orig, delimiter, false);
    }

    /**
     * Get a list of values split by the deliminater
     * @param orig - the string to split
     * @param delimiter - the delimiter to split the string on
     * @param fileSeparated - should we convert the values to file separated values
     * @return - a arraylist of values
     */
    public static ArrayList<String> split(String orig, String delimiter, boolean fileSeparated){
        ArrayList<String> result = new ArrayList<String>();
        for(int i = 0; i < orig.length(); i++){
            if(String.valueOf(orig.charAt(i)).equals(String.valueOf(delimiter.charAt(0)))){
                boolean matches = true;
                if(delimiter.length() > 1){
                    for(int j = 1; j < delimiter.length(); j++){
                        if(!String.valueOf(orig.charAt(i + j)).equals(String.valueOf(delimiter.charAt(j)))){
                            matches = false;
                            break;
                        }
                    }
                }
                if(matches){
                    int endPoint = i;
                    String split = orig.substring(0, endPoint);
                    if(!split.equals("")){
                        result.add(split);
                    }
                    //now let's recall this method with the remaining value
                    String next =  orig.substring(i + delimiter.length());
                    if(!next.equals("")){
                        result.addAll(split(next, delimiter));
                    }
                    break;
                }
            }
        }
        //if we don't have any values add the orig string
        if(result.isEmpty() && !orig.equals("")){
            result.add(orig);
        }

        if(fileSeparated){
            //need to loop through all the values and convert the values to file separated
            ArrayList<String> newResult = new ArrayList<String>();
            for(String current : result){
                newResult.add(fileSeparated(current));
            }
            result = newResult;
        }
        return result;
    }

    /**
     * This determines if the property contains a particular value
     * @param propertyValue - the property to search the values within
     * @param searchValue - the string we're searching for within the array
     * @return true if the value is found with in the property value, false otherwise
     */
    public static boolean propertyContainsValue(String propertyValue, String searchValue){
        boolean result = false;
        if(propertyValue != null){
            String[] values = propertyValue.split(",");
            if(values.length < 2){
                //do semi-colon
                values = propertyValue.split(";");
            }
            result = Tools.containerContains(searchValue, values);
        }
        return result;
    }

    /**
     * This determines if the property contains a particular value
     * @param propertyValue - the property to search the values within
     * @param searchValues - the strings we're searching for within the array
     * @return true if ANY of the values are found with in the property value, false otherwise
     */
    public static boolean propertyContainsValue(String propertyValue, String [] searchValues){
        boolean result = false;
        if(searchValues == null){
            return result;
        }
        for(String value : searchValues){
            result = propertyContainsValue(propertyValue, value);
            if(result){
                break;
            }
        }
        return result;
    }

    /**
     * This method checks to see if a particular string is contained in a array.
     * The comparison trims both values and ignores case
     * @param search - the string to search for within the array
     * @param array - the ArrayList to search through
     * @return true if the string was contained within the array
     */
    public static boolean containerContains(String search, ArrayList<String> array){
        boolean result = false;
        if(array != null && !array.isEmpty() && search != null){
            for(String string : array){
                if(string.trim().equalsIgnoreCase(search.trim())){
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * This method checks to see if a particular string is contained in a array.
     * The comparison trims both values and ignores case
     * @param search - the string to search for within the array
     * @param array - the String array to search through
     * @return true if the string was contained within the array
     */
    public static boolean containerContains(String search, String[] array) {
        return containerContains(search, Tools.convertArray(array));
    }

    /**
     * This method converts an XML node to a String
     * @param node the node to convert to a String
     * @return the created String
     * @throws TransformerFactoryConfigurationError and TransformerException
     */
    public static String xmlToString( Node node ) throws TransformerFactoryConfigurationError, TransformerException {
        Source source = new DOMSource( node );
        StringWriter stringWriter = new StringWriter();
        Result result = new StreamResult( stringWriter );
        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer = factory.newTransformer();
        transformer.transform( source, result );
        return stringWriter.getBuffer().toString();
    }

    /**
     * This simple takes a StringBuffer and removes a trailing character if it exists
     * @param currentString - the StringBuffer to alter
     * @param delimitor - the character to remove from the StringBuffer
     * @return the StringBuffer with the trailing value removed
     */
    public static StringBuffer removeTrailingChar(StringBuffer currentString, char delimitor){
        StringBuffer result = currentString;
        if(currentString != null && currentString.length() > 0
                && currentString.toString().endsWith(String.valueOf(delimitor))){
            result = currentString.deleteCharAt(currentString.length() - 1);
        }
        return result;
    }

    /**
     * Simply takes a String and removes a trailing character if it exists
     * @param currentString - the String to alter
     * @param delimitor - the character to remove from the String
     * @return the String with the trailing character removed
     */
    public static String removeTrailingChar(String currentString, char delimitor){
        return (Tools.removeTrailingChar(new StringBuffer(currentString), delimitor)).toString();
    }

    //-------
    //long entity removal section
    //-------

    /**
     * This method will look through a file to see if it has an entity in it that isn't one of the
     * accepted standard entities, if it has one, return true
     * @param file the xml file to test for entities
     * @return true if file has an entity that's not accepted, false otherwise
     */
    private static boolean fileContainsEntity(File file){
        boolean result = false;
        try{
            BufferedReader buf = new BufferedReader(new FileReader(file));
            ArrayList<String> accepted = new ArrayList<String>();
            accepted.add("quot");
            accepted.add("#34");
            accepted.add("apos");
            accepted.add("amp");
            accepted.add("lt");
            accepted.add("gt");
            accepted.add("nbsp");
            accepted.add("iexcl");
            accepted.add("cent");
            accepted.add("pound");
            accepted.add("curren");
            accepted.add("yen");
            accepted.add("copy");
            accepted.add("para");
            accepted.add("#124");
            Pattern entity = Pattern.compile("&([^;]+);");
            //first let's find all of the entity
            String line;
            while((line = buf.readLine()) != null){
                //only the first entity of each line is checked
                Matcher m = entity.matcher(line);
                if(m.find() && !accepted.contains(m.group(1))){
                    result = true;
                }
            }
            buf.close();
        }catch(IOException e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * This method will remove all entities from an xml file, writing the result to a temporary
     * document next to the resolver properties file, or in the temp directory if there is none
     * @param file the input file to have entities removed
     * @param resolver the resolver properties file whose folder receives the temporary document
     * @param encode the encoding used to read and write the file
     * @return a file with all the entities removed, or the input file if they could not be removed
     */
    private static File removeEntity(File file, File resolver, String encode){
        File resultDoc = new File(resolver != null ? resolver.getParentFile() : new File(OSTEMP), "tempDocument.xml");
        if(resultDoc.exists()){
            resultDoc.delete();
        }
        try{
            BufferedReader buf = new BufferedReader(new InputStreamReader(new FileInputStream(file), encode));
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(resultDoc), encode));
            Pattern entity = Pattern.compile("&([^;]+);");
            Set<String> entities = new LinkedHashSet<String>();
            //first let's find all of the entity
            String line;
            while((line = buf.readLine()) != null){
                Matcher m = entity.matcher(line);
                while(m.find()){
                    entities.add(m.group(1));
                }
                String newLine = line;
                for(String x : entities){
                    newLine = newLine.replace("&"+x+";", "");
                }
                out.append(newLine);
                out.newLine();
            }
            buf.close();
            out.close();
        }catch(IOException e){
            e.printStackTrace();
            return file;
        }
        return resultDoc;
    }

    /**
     * This method removes the root path from a candidate path
     */
    public static String stripPath(String path, File root) {
        File parent = new File(path);
        StringBuffer newPath = new StringBuffer();

        while (parent.getParent() != null && parent.getParent().length() > 0) {
            if (parent.equals(root)) {
                return newPath.toString();
            }
            if (newPath.length() > 0) {
                newPath.insert(0, File.separatorChar);
            }
            newPath.insert(0, parent.getName());

            parent = parent.getParentFile();
        }

        return path;
    }

    /**
     * Deletes a file object, marking it for deletion on exit if it cannot be removed.  It will also check to see
     * if the parent directories are empty and remove them if they are.
     * @param file - the file or empty directory to delete.
     * @return true if the file was deleted or did not exist
     */
    public static boolean delete(File file){
        if(!file.exists()){
            return true;
        }

        boolean result = file.delete();
        if(!result){
            file.deleteOnExit();
        }
        File parent = file.getParentFile();
        while(parent != null && parent.listFiles() != null && parent.listFiles().length < 1){
            //now try to delete the parent directory if it's empty
            File grandparent = parent.getParentFile();
            parent.delete();
            parent = grandparent;
        }
        return result;
    }

    /**
     * Utility method to delete a directory.  Will try and delete the underlying items foremost, and mark for deletion any that might be in use.
     * @param path the directory to delete
     * @return if the directory was deleted or not
     */
    public static boolean deleteDirectory(File path){
        if(path.exists()){
            File[] files = path.listFiles();
            for(int i = 0; i < files.length; i++){
                if(files[i].isDirectory()){
                    deleteDirectory(files[i]);
                }else{
                    if(!files[i].delete()){
                        files[i].deleteOnExit();
                    }
                }
            }
        }

        boolean pathDelete = path.delete();
        if(!pathDelete){
            path.deleteOnExit();
        }
        return pathDelete;
    }

    /**
     * Get the proper case/unix case sensitive name of a file, and return it.
     * The use of this method is to ensure file rows point to files with the correct case
     * @param directory - the directory to use to look for the case of the provided file name
     * @param fileName - the file name to check the case of
     * @return the same fileName as passed in, but with proper case
     */
    public static String validateFileNameCase(String directory, String fileName){
        String actual = fileName;
        File[] files = new File(directory).listFiles();
        for(File f : files){
            if(f.getName().equalsIgnoreCase(fileName)){
                actual = f.getName();
                break;
            }
        }
        return actual;
    }

    /**
     * Pass this method a start time in miliseconds and it will create the string for output to the user describing how much time has elapsed
     * @param start the start time of the timing
     * @return a String to place in the output log file for a timer
     */
    public static String timeToExecute(long start){
        long stop = System.currentTimeMillis();
        int difference = (int) (stop - start);
        StringBuffer timestamp = new StringBuffer("Total time: " + longToString(difference));

        return timestamp.toString();
    }

    /**
     * Converts a long value into a formatted human readable time string
     * @param value the time to convert to a timestamp
     * @return the formatted string
     */
    public static String longToString(long value){
        int seconds = (int) (value / 1000) % 60 ;
        int minutes = (int) ((value / (1000*60)) % 60);
        int hours   = (int) ((value / (1000*60*60)) % 24);
        StringBuffer timestamp = new StringBuffer("");
        if(hours > 0){
            timestamp.append(hours + " hours ");
        }
        timestamp.append(minutes + " minutes "+seconds + " seconds");
        return timestamp.toString();
    }

    /**
     * Escapes the characters that end or break an XML attribute value or text: &amp;, &lt;, &gt; and
     * the double quote. A null value gives "null", as appending it would.
     */
    public static String escapeXml(String value){
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * This method sends a HEAD request to determine if the URL exists and is active: any HTTP status
     * counts, as a server that asks for a login (401) still answers.
     *
     * @param targetUrl
     * @return boolean
     */
    public static boolean checkIfURLExists(String targetUrl){
        try{
            HttpURLConnection httpUrlConn = (HttpURLConnection) new URL(targetUrl).openConnection();
            httpUrlConn.setRequestMethod("HEAD");

            // Set timeouts in milliseconds
            httpUrlConn.setConnectTimeout(30000);
            httpUrlConn.setReadTimeout(30000);
            int status = httpUrlConn.getResponseCode();
            BIFLogger.writeline("Response from Apache URL ("+targetUrl+"): " + status);
            if(status == -1){
                return false;
            }else{
                return true;
            }
        }catch (Exception e){
            BIFLogger.writeline("Error while checking if the Apache URL ("+targetUrl+")is active.\n" + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Loads a class using the jars in srclib and the properties files in codebase
     * @param className the fully qualified name of the class to load
     * @return the loaded class, null if it could not be loaded
     */
    public static Class loadClass(String className){
        File srclib = new File(System.getProperty("wthome"), "srclib");
        File codebase = new File(System.getProperty("wthome"), "codebase");
        ArrayList<File> jars = new ArrayList<File>();
        try{
            jars = BIFMaster.getFiles(srclib, ".jar");
            jars.add(codebase);
        }catch(Exception e){
            //nothing to do here
        }
        Class targetClass = null;
        try{
            ArrayList<URL> urlal = new ArrayList<URL>();
            for(File jarFile : jars){
                urlal.add(jarFile.toURI().toURL());
            }
            URL[] urls = new URL[urlal.size()];
            for(int i=0; i< urlal.size(); i++){
                urls[i] = urlal.get(i);
            }

            ClassLoader cl = new URLClassLoader(urls);
            targetClass = Class.forName( className, true, cl);
        }catch (ClassNotFoundException e) {
            e.printStackTrace();
        }catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if(targetClass != null){
            System.out.println("Class Name: " + targetClass.getName());
        }
        return targetClass;
    }
}
