/*
 * Works out, for an incremental install, which load files under the loads directory need loading
 * and which can be skipped. execution() parses the list files whose root element is loadFileList
 * and maps each one to the file names its loadFile tags give. It then compares each candidate file
 * with its copy under WTHOME and with its copy in the siteMod safe area. Files whose contents
 * match are joined into a comma-separated list stored under the loadFilesExclusion property, and
 * FINALLIST collects the names the sets list. The static loadFileReadySets must be filled by
 * execution() before getCurrentFiles() reads it.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks.incremental;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.InstallationInput;
import com.lorlevik.ssp.se.implementor.java.biftasks.ParseComponent;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.CompareFiles;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Incremental process for LoadFiles</p>
 * <p>this part of automation require xml files which contains "loadFile" tag (format 	<loadFile filename="Pack.xml"/>)</p>
 *
 **/
public class LoadFiles extends BIFMaster {


	/**
	 * Property key under which execution() stores the exclusion list; LoadFlex reads the same key
	 * and appends its own entries.
	 */
	public static final String LOAD_FILES_EXCLUSION = "loadFilesExclusion";
	/**
	 * <p>this list is final list of files after comparing client related XML context to WTHOME version of XML file on same path with same file name. Difference, mean that file is on list and need to be loaded</p>
	 */
    static Set<String> FINALLIST = new HashSet<String>();
    /**
     * <p>Directory from PACKAGE/loadFiles to run into loop</p>
     */
    static File LOADFILESDIR = null; // of PACKAGE/loadFiles directory

    /**
     * Fallback locations under DEVROOT/wtSafeArea that collectAllFilesInSet() searches, in this
     * order after the loads directory; the siteMod one is also the second copy each file is
     * compared with.
     */
    private static final File ptcOrigLoadFiles =  new File(DEVROOT + File.separator + "wtSafeArea" + File.separator + "ptcOrig", "loadFiles");
	private static final File siteModLoadFiles =  new File(DEVROOT + File.separator + "wtSafeArea" + File.separator + "siteMod", "loadFiles");

    /**
     * Maps a set file path (forward slashes) to the file names it lists; execution() replaces it
     * as a whole and getCurrentFiles() flattens it.
     */
    static HashMap<String, ArrayList<String>> loadFileReadySets = new HashMap<String, ArrayList<String>>();
    static {
        // LOADFILESDIR stays null when loadsDir is unset, and execution() then only logs.
        String loadsDir = get("loadsDir");
        if (loadsDir != null)
            LOADFILESDIR = new File(loadsDir);
    }

    public static Set<String> getFileChangedInSet() {
        return FINALLIST;
    }

    /**
     * <p>Get all files from current run of LoadFiles as a HashMap.</p>
     *
     * @return - HashMap of ArrayList of strings. Each ArrayList contains the filenames listed by one loadFileList xml file
     */
    public static HashMap<String, ArrayList<String>> getAllSetFiles() {
        return loadFileReadySets;
    }


    /**
     * Returns a new map and leaves the static loadFileReadySets untouched; the caller must assign
     * the result.
     */
    public static HashMap<String, ArrayList<String>> collectAllFilesInSet(ArrayList<String> devRootFiles) {
        // A collection stored in the installation input replaces the whole scan.
        if (InstallationInput.contains("LoadFiles.java-loadFileReadySets")) {
            BIFLogger.debug("LoadFiles.java, collectAllFilesInSet():\n" +
                            "Collection has been loaded from installation input files.");
            return (HashMap<String, ArrayList<String>>) InstallationInput.getInstallationObject("LoadFiles.java-loadFileReadySets");
        }
        HashMap<String, ArrayList<String>> loadFileReadySets = new HashMap<String, ArrayList<String>>();
        for (String tempFilePath : devRootFiles) {
            File sdkProperties = new File(get("-BIFLocation"), "java" + File.separator + "sdk" + File.separator + "sdk.properties");
            File fileToDocument = new File(LOADFILESDIR, tempFilePath);
            File ptcOrigToDocument = new File(ptcOrigLoadFiles, tempFilePath);
            File siteModToDocument = new File(siteModLoadFiles, tempFilePath);
            Document document = null;
            // The first existing copy wins: loads directory, then ptcOrig, then siteMod; a path
            // found in none of them is logged and skipped.
            if (fileToDocument.exists() )
                document = Tools.fileToDocument(fileToDocument, WTHOME.getAbsolutePath(), sdkProperties);
            else if (ptcOrigToDocument.exists())
                document = Tools.fileToDocument(ptcOrigToDocument, WTHOME.getAbsolutePath(), sdkProperties);
            else if (siteModToDocument.exists())
                document = Tools.fileToDocument(siteModToDocument, WTHOME.getAbsolutePath(), sdkProperties);
            if (document == null) {
                BIFLogger.verbose(tempFilePath + " not found file, skipped collectAllFilesInSet");
                continue;
            }
            Element root = document.getDocumentElement();
            String rootName = root.getNodeName();
            // The root check ignores case, and any other root adds no entry. Example: "sets\A.xml"
            // holding <loadFileList><loadFile filename="sub\Pack.xml"/></loadFileList> gives key
            // "sets/A.xml" mapped to ["sub/Pack.xml"].
            if (rootName.equalsIgnoreCase("loadFileList") ){
                // getElementsByTagName finds loadFile tags at any depth, not only direct children
                // of the root.
                NodeList loadFiles = document.getElementsByTagName("loadFile"); // get all loadFile tags
                ArrayList<String> setFiles = new ArrayList<String>();
                for (int i = 0; i < loadFiles.getLength(); i++) { // get fileName attribute for all loadFile tags
                    Node loadFileNode = loadFiles.item(i);
                    NamedNodeMap nnm = loadFileNode.getAttributes();
                    String fileName = nnm.getNamedItem("filename").getNodeValue();
                    setFiles.add(fileName.replace("\\", "/"));
                    BIFLogger.verbose(fileName.replace("\\", "/") + " added into currentFilesList");
                }
                // Two paths that become equal after the slashes are normalised share one key, and
                // the later set overwrites the earlier.
                loadFileReadySets.put(tempFilePath.replace("\\", "/"), setFiles);
            }
        }
        return loadFileReadySets;
    }

    /**
     * Does nothing but log when the loads directory is unset or missing.
     */
    public static void execution() throws Exception {
        if (LOADFILESDIR != null && LOADFILESDIR.exists()) {
            BIFLogger.info("Execution loadFiles");
            ArrayList<String> devRootFiles;
            // getDevRootFiles() also refreshes LOADFILESDIR from loadsDir.
            if (InstallationInput.contains("LoadFiles.getDevRootFiles()")) {
                devRootFiles = (ArrayList<String>) InstallationInput.getInstallationObject("LoadFiles.getDevRootFiles()");
            } else {
                devRootFiles = getDevRootFiles();
            }
            // Must run before getCurrentFiles(), which reads this static map.
            loadFileReadySets = collectAllFilesInSet(devRootFiles);
            // devRootFiles is changed in place, so a list taken from installation input grows as
            // well.
            if (Tools.propertyContainsValue(get("userConfigured"), "load")) {
                for (String key : loadFileReadySets.keySet()) { //add all files listed in the sets if "userConfigured" contains "load"
                    devRootFiles.addAll(loadFileReadySets.get(key));
                }
            }

            File wthomePath = LOADFILESDIR;
            try {
                // Swaps the DEVROOT path for WTHOME, e.g. DEVROOT /dev, loads dir /dev/loadFiles
                // and WTHOME /wt give /wt/loadFiles; if resolving fails the loads directory itself
                // is kept, so each file is compared with itself.
                wthomePath = new File(LOADFILESDIR.getCanonicalPath().
                        replace(DEVROOT.getCanonicalPath(), WTHOME.getCanonicalPath()));
            } catch (Exception e) {
                BIFLogger.info("Error: " + e.getLocalizedMessage());
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                BIFLogger.debug(errors.toString());
            }
            StringBuilder excludes = new StringBuilder();
            // Relies on loadFileReadySets having been set above.
            ArrayList<String> currentFiles = getCurrentFiles();
            for (String tempFilePath : devRootFiles) {
                // CSV entries are skipped here; they are reached only through their XML name
                // below.
                if (tempFilePath.toLowerCase().endsWith("csv"))
                    continue;
                File wtHomeLoadFile = new File(wthomePath, tempFilePath);
                File devRootLoadFile = new File(LOADFILESDIR, tempFilePath);
                // A CSV load has its XML only in WTHOME, converted there: while that XML is in
                // place, the CSV copies tell whether the load changed.
                String csvPath = tempFilePath.substring(0, tempFilePath.length() - 3) + "csv";
                // csvPath drops the last three characters and adds csv, so "Pack.xml" gives
                // "Pack.csv".
                if (!devRootLoadFile.exists() && wtHomeLoadFile.exists() && new File(LOADFILESDIR, csvPath).exists()) {
                    wtHomeLoadFile = new File(wthomePath, csvPath);
                    devRootLoadFile = new File(LOADFILESDIR, csvPath);
                }
				// The second pair compares the siteMod safe-area copy with the same
				// loads-directory file; this pair never switches to the CSV copies.
				File wthomeSiteModFile = new File(siteModLoadFiles.getAbsolutePath(), tempFilePath);
				File devRootSiteModFile = new File(LOADFILESDIR, tempFilePath);

                // Both calls can append the same entry, so a file that matches both copies appears
                // twice in the exclusion list.
                checkIfAlreadyInWTHome(excludes, currentFiles, tempFilePath, wtHomeLoadFile,  devRootLoadFile);
				checkIfAlreadyInWTHome(excludes, currentFiles, tempFilePath, wthomeSiteModFile,  devRootSiteModFile);

            }
            // Removes the comma left after the last appended entry.
            if (excludes.toString().endsWith(",")) {
                excludes.deleteCharAt(excludes.length() - 1);
            }
            put(LOAD_FILES_EXCLUSION, excludes.toString());
            BIFLogger.verbose(LOAD_FILES_EXCLUSION + ": " + excludes.toString());
        } else {
            BIFLogger.verbose("There are no loadFiles directory to compare");
        }

    }

    /**
     * Updates FINALLIST, and appends tempFilePath to excludes only when wthomeFile exists and has
     * the same contents as devRootFile; a missing reference copy never excludes a file.
     */
    private static void checkIfAlreadyInWTHome(StringBuilder excludes, ArrayList<String> currentFiles,
											   String tempFilePath, File wthomeFile,  File devRootFile) {
        Set<String> unchangedFiles = new HashSet<String>();
        // Only entries equal to tempFilePath, ignoring slash direction, are examined here, so a
        // file no set names changes nothing in this loop.
        for (String csFileName : currentFiles) {
            if (csFileName.replace("\\", "/").equals(tempFilePath.replace("\\", "/"))) {
                if (wthomeFile.exists() ) {
                    if ((!CompareFiles.fileContentsEquals(wthomeFile, devRootFile)) &&
                            !FINALLIST.contains(tempFilePath.replace("\\", "/"))) {
                        FINALLIST.add(tempFilePath.replace("\\", "/"));
                        BIFLogger.verbose(tempFilePath.replace("\\", "/") + " added into FINALLIST list, because it is changed...");
                    } else if (CompareFiles.fileContentsEquals(wthomeFile, devRootFile) &&
                            !unchangedFiles.contains(tempFilePath.replace("\\", "/"))) {
                        unchangedFiles.add(tempFilePath.replace("\\", "/"));
                        BIFLogger.verbose(tempFilePath.replace("\\", "/") + " added into xSet list");
                    }
                }
            }
        }
        // Every entry of currentFiles is added on each call, so afterwards FINALLIST holds all
        // set-listed names whether they changed or not.
        for (String csFileName : currentFiles) {
            if (!FINALLIST.contains(csFileName.replace("\\", "/"))) {
                FINALLIST.add(csFileName.replace("\\", "/"));
                BIFLogger.verbose(csFileName.replace("\\", "/") + " added into FINALLIST list, because it is new option...");
            }
        }
        BIFLogger.verbose("\t WTHomeFile: " + wthomeFile.getAbsolutePath() + "\tExists: " + wthomeFile.exists());
        BIFLogger.verbose("\tDevRootFile: " + devRootFile.getAbsolutePath() + "\tExists: " + devRootFile.exists() + "\n\n");
        if (wthomeFile.exists()) {
            if (CompareFiles.fileContentsEquals(wthomeFile, devRootFile)) {
                BIFLogger.info(tempFilePath + "\texcluded");
                // The entry is the loads directory's name plus the path, e.g.
                // "loadFiles/Pack.xml," where the separator is "/".
                excludes.append(LOADFILESDIR.getName() + File.separator + tempFilePath + ",");
            }
        }
    }

    /**
     * Builds the candidate list from component definitions when userConfigured holds "load" or
     * "all", and otherwise from the files in the loads directory.
     */
    public static ArrayList<String> getDevRootFiles() {
        // Main.testing points loadsDir at src_test/loadFiles while it loads the test load files.
        if (get("loadsDir") != null) {
            LOADFILESDIR = new File(get("loadsDir"));
        }
        if (Tools.propertyContainsValue(get("userConfigured"), "load") ||
                Tools.propertyContainsValue(get("userConfigured"), "all")) {
            BIFLogger.info("");
            BIFLogger.info("\t\t\t\t ==== Files Only From Component.xml For Validation ====");
            ArrayList<String> returnData = new ArrayList<String>();
            ParseComponent component = new ParseComponent(DEVROOT, WTHOME,
                    PACKAGEEXCLUDES, "install");
            LinkedHashMap<String, LinkedHashMap<String, String>> list = component.componentParse("load");
            Set<String> keys = list.keySet();
            for (String key : keys) {
                // Keys without an .xml or .csv ending are taken as XML, so "Pack" becomes
                // "Pack.xml".
                if (!key.endsWith(".xml") && !key.endsWith(".csv"))
                    key += ".xml";
                BIFLogger.info("LoadFile \t [" + key + "] ");
                returnData.add(key);
            }
            BIFLogger.info("\t\t\t\t ======== Validation Completed ========");

            return returnData;

        } else {
            BIFLogger.info("\t\t\t\t ==== Dev Root Files Listing ====");
            // With installation input loaded only .xml files are listed, otherwise .csv files as
            // well.
            if (InstallationInput.isInputLoaded()) {
                return getFileNames(LOADFILESDIR, ".xml");
            } else {
                return getDevRootFilesBasedOnDevRoot();
            }
        }
    }

    private static ArrayList<String> getDevRootFilesBasedOnDevRoot() {
        return getFileNames(LOADFILESDIR, new String[]{".xml", ".csv"});
    }

    /**
     * Flattens all sets into one list in the map's iteration order, so a name listed by two sets
     * appears twice; a list stored in installation input takes precedence.
     */
    private static ArrayList<String> getCurrentFiles() {
        if (InstallationInput.contains("LoadFiles.java-currentFiles")) {
            BIFLogger.debug("LoadFiles.java, execution():\n" +
                    "ArrayList<String> currentFiles has been loaded from installation input.");
            return (ArrayList<String>) InstallationInput.getInstallationObject("LoadFiles.java-currentFiles");
        }
        ArrayList<String> currentFiles = new ArrayList<String>();
        for (String setFileName : loadFileReadySets.keySet()) {
            ArrayList<String> ls = loadFileReadySets.get(setFileName);
            for (String s : ls) {
                currentFiles.add(s);
                BIFLogger.verbose(s + " added into currentFiles list");
            }
        }
        return currentFiles;
    }


}
