/*
 * Loads XML load files into the server installation under WTHOME. It gathers load file names from
 * the development root and converts CSV files that have no XML counterpart through an external
 * converter. It then reads each XML file to classify it by its root and contained tags, and builds
 * one parameter map per entry (credentials, container path, order, force, option) from the parsed
 * component configuration in COMPONENT or from defaults. The entries are ordered either by
 * component order or by type order with a dependency sort, merged with BAC and Flex entries, and
 * run one by one as external loader processes or through LoadBac and LoadFlex. All state is static
 * (LOADFILESDIR, TAG, COMPONENT, PROPFILE, LFTYPES, DEFAULTORG and the result buffers), so
 * execution must set it before organizeLoadFiles, loadTheLoadFiles or commandBuilder run, and none
 * of the result buffers is reset between calls.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.InstallationInput;
import com.lorlevik.ssp.se.implementor.java.biftasks.incremental.LoadBac;
import com.lorlevik.ssp.se.implementor.java.biftasks.incremental.LoadFiles;
import com.lorlevik.ssp.se.implementor.java.biftasks.incremental.LoadFlex;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.sdk.Main;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;
import com.lorlevik.ssp.se.implementor.java.validation.framework.vdefGen.VFConfiguration;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *
 * Title: LoadFromFile.java Description: This class has all the methods needed to do everything related to loadFromFile.
 *
 */
public class LoadFromFile extends BIFMaster {
    /**
     * Directory where all loadFiles are located.
     */
    public static final String LOAD_FILES = "loadFiles";

    /**
     * loadFile location inside wtSafeArea.
     */
    final static String WTSAFEAREALOADFILES = "wtSafeArea" + File.separator + "siteMod" + File.separator + LOAD_FILES;

    /**
     * XML FILE EXTENSION.
     */

    public static final String XML_EXTENSION = ".xml";
    /**
     * Length of the XML file extension.
     */
    public static final int EXTENSION_LENGTH = 4;

    /**
     * File pointing to loadFiles folder.
     */
    static File LOADFILESDIR = null;
    /**
     * LoadFiles that have been imported successfully.
     */
    final static StringBuffer IMPORTEDSUCCESSFUL = new StringBuffer("");

    /**
     * LoadFiles that are listed more than once in the component.xml
     */
    final static StringBuffer VALIDATIONREQUEST = new StringBuffer("");

    /**
     * LoadFiles that failed validation, each with the reason
     */
    final static StringBuffer VALIDATIONINCORRECT = new StringBuffer("");

    /**
     * Relative paths, with extension, of physical files under loadsDir that no organized entry
     * points to; prioritizeLoadFiles fills it and configureUnusedLoadFiles extends it and deletes
     * the deployed copies. It is static and only ever added to or filtered, so it accumulates
     * across calls in one JVM.
     */
    static ArrayList<String> unUsedFiles = new ArrayList<String>();

    /**
     * Reason left by the most recent createLoadFileEntry call: reset to null at its start and set
     * on each early exit. The loadset loop reads it right after a recursive child call to explain
     * why that child has no entry.
     */
    private static String validationIncorrectErrorMessage;

    /**
     * LoadFiles that were not imported successfully.
     */
    final static StringBuffer NOTIMPORTEDSUCCESSFUL = new StringBuffer("");

    /**
     * LoadFiles that were not imported because Dependencies were not successful
     */
    final static StringBuffer DEPENDSUNSUCCESSFUL = new StringBuffer("");

    /**
     * LoadFiles that attempts to delete attributes.
     */
    final static StringBuffer DELETEATTRIBUTES = new StringBuffer("");

    /**
     * Files in loadFiles that are not known to wizard.
     */
    final static ArrayList<String> UNKNOWNFILES = new ArrayList<String>();

    /**
     * Points to sdk.properties under the -BIFLocation folder; execution and
     * invokeLoadSetLoadFileCompare set it, and every Tools.fileToDocument call passes it together
     * with WTHOME.
     */
    static File PROPFILE = null;

    /**
     * defines if the wizard will run in test or install mode.
     */
    static String TAG = "install";

    /**
     * Name of the validation framework configuration. When DEVROOT already holds this file, the
     * validation branch of execution passes empty lists instead of parsing every load file; the
     * output is always written under compileSource.dest.
     */
    final static String VFDEF = "vfdef.xml";

    /**
     * defines execution for loadfile validation only
     */
    static Boolean VFEXECUTE = false;

    /**
     * defines if user ordered loadfiles
     */
    static Boolean USERORDERED = false;

    /**
     * Files included by each loadset
     */
    static HashMap<String, ArrayList<String>> loadFileReadySetsOption = new HashMap<String, ArrayList<String>>();
    /**
     * Variable to hold the loadfiles and their execution order.
     */

    public static LinkedHashMap<String, LinkedHashMap<String, String>> prioritized = new LinkedHashMap<String, LinkedHashMap<String, String>>();

    /**
     * Root element names accepted as loader files even though they are not LFTYPES keys;
     * createLoadFileEntry matches them without regard to case through hashSetContainsIgnoreCase.
     */
    public static HashSet<String> loaderTypeTag = new HashSet<String>();

    /**
     * Maps loadfile tag names to their load types.
     */
    public static LinkedHashMap<String, String> LFTYPES = new LinkedHashMap<String, String>();

    /**
     * Tag-to-type pairs that userDefinedTypes adds for tags not already in LFTYPES. Classification
     * checks these keys before LFTYPES, so a custom tag found in a document decides the type even
     * when a built-in tag is also present.
     */
    public static LinkedHashMap<String, String> CUSTOMTYPES = new LinkedHashMap<String, String>();

    /**
     * Default Organization that contains Users and OrgAdmin
     */
    protected static String DEFAULTORG = "/";

    /**
     * Load entries parsed from the component.xml file
     */
    protected static LinkedHashMap<String, LinkedHashMap<String, String>> COMPONENT = null;

    /**
     * @param input
     *            (String) - sets the Default Organization
     */
    private void setDefaultOrg(String input) {
        DEFAULTORG = input;
    }

    /**
     * @param input
     *            (LinkedHashMap<String, LinkedHashMap<String, String>> ) - sets the COMPONENT hash map
     */
    private void setComponents(LinkedHashMap<String, LinkedHashMap<String, String>> input) {
        COMPONENT = input;
    }

    /**
     * Registers the known loadfile tag names with their load types
     */
    static {
        // Insertion order matters twice: type detection takes the first key found in a document,
        // and the type-ordered branch of prioritizeLoadFiles loads types in this order, e.g.
        // Organization before User before Group. Several tags share one value (Container,
        // Attribute, Softtype, OIR, Preference), so those share one type group.
        LFTYPES.put("csvOrgContainer", "Organization");
        LFTYPES.put("loadFileList", "LoadFileSet");
        LFTYPES.put("csvUser", "User");
        LFTYPES.put("csvAddOrgAdministrator", "OrgAdmin");
        LFTYPES.put("csvGroup", "Group");
        LFTYPES.put("csvUserGroup", "GroupUser");
        LFTYPES.put("csvCreateContainerTemplate", "ContainerTemplate");
        LFTYPES.put("csvContainer", "Container");
        LFTYPES.put("csvProductContainer", "Container");
        LFTYPES.put("ibaDefinitions", "Attribute");
        LFTYPES.put("csvAttrDefinizer", "Attribute");
        LFTYPES.put("csvBeginPropertyDefView", "Property");
        LFTYPES.put("WTTypeDefinitions", "Softtype");
        LFTYPES.put("csvBeginTypeDefNode", "Softtype");
        LFTYPES.put("csvBeginTypeDefView", "SofttypeX20");
        LFTYPES.put("csvCreateFileBasedBegin", "FileBasedSeries");
        LFTYPES.put("csvCreateTaskformTemplate", "Taskform");
        LFTYPES.put("csvWfProcessTemplateBegin", "Workflow");
        LFTYPES.put("csvLifeCycleTemplateBegin", "LifeCycle");
        LFTYPES.put("AccessControlRule", "AccessControlRule");
        LFTYPES.put("LibraryConfig", "Library Configuration");
        LFTYPES.put("OrganizationConfig", "OIR");
        LFTYPES.put("ProductConfig", "OIR");
        LFTYPES.put("TypeBasedRule", "OIR");
        LFTYPES.put("series", "FileBasedSeriesOri");
        LFTYPES.put("PreferenceInstance", "Preference");
        LFTYPES.put("PreferenceImpExp", "Preference");
        LFTYPES.put("csvPreferenceCategory", "Preference Category");
        LFTYPES.put("csvPreferenceDefinition", "Preference Definition");
        LFTYPES.put("csvPreferenceInstance", "Preference Instance");
        LFTYPES.put("WPTypeBasedProperties", "WPTypeBasedPropertiesFile");
        LFTYPES.put("qml", "QmlReport");

        LFTYPES.put("ExportedProfileInfo", "Profile");
        LFTYPES.put("TableViewDescriptor", "View");
        LFTYPES.put("SavedQuery", "Saved Query");

        // Maps to itself so that entries classified as "Other" still match an LFTYPES value and
        // are kept by the type-ordered branch, which places them after all other built-in types
        // unless userDefinedTypes inserts a tag after this one.
        LFTYPES.put("Other", "Other");

        // root tags of generic loader files
        loaderTypeTag.add("NmLoader");
        loaderTypeTag.add("AssociationRule");
        loaderTypeTag.add("ExportedRoleMemberMap");

        // Read once when the class loads; execution and invokeLoadSetLoadFileCompare read loadsDir
        // again, so a value set later still takes effect before any load.
        String loadDirectory = get("loadsDir");
        if (loadDirectory != null) {
            LOADFILESDIR = new File(loadDirectory);
        }
    }

    /**
     * Executes loadFromFiles
     * 
     * @throws Exception
     */
    public static void execution() throws Exception {
        // When -BIFRecoveryInstallLoadFiles is true, nothing runs; otherwise this runs in install
        // mode with validation-only mode off.
        if (Tools.isTrue(get("-BIFRecoveryInstallLoadFiles"))) return;
        execution("install", false);
    }

    /**
     * prepare component configuration
     */
    public static void prepareComponent() {
        // Parses only the "load" entries for the current TAG; the result drives setParameters,
        // component ordering and the "@BIF" repeat entries, so TAG must be set before this is
        // called.
        ParseComponent component = new ParseComponent(DEVROOT, WTHOME, PACKAGEEXCLUDES, TAG);
        COMPONENT = component.componentParse("load");
    }

    /**
     * Executes loadFromFiles
     * 
     * @throws Exception
     */
    public static void execution(String tag, boolean VF) throws Exception {
        BIFLogger.writeline("Execution loadfromfiles, tag:" + tag, BIFLogger.INFO);
        String loadDirectory = get("loadsDir");
        if (loadDirectory != null) {
            LOADFILESDIR = new File(loadDirectory);
        }
        boolean tagChanged = !tag.equals(TAG);
        TAG = tag;
        VFEXECUTE = VF;
        // COMPONENT is parsed with this call's tag, again whenever the tag differs from the
        // previous call's.
        if (COMPONENT == null || tagChanged) {
            prepareComponent();
        }
        // All three directories are required; when one is missing only an error line is logged,
        // nothing is loaded and no exception is thrown.
        if (DEVROOT != null && WTHOME != null && LOADFILESDIR != null) {
            long start = System.currentTimeMillis();
            BIFLogger.writeline("\tLoadFiles Dir: " + LOADFILESDIR.getAbsolutePath(), BIFLogger.VERBOSE);
            // Set before any document is parsed, because every Tools.fileToDocument call below
            // uses it.
            PROPFILE = new File(get("-BIFLocation"),
                    ("java" + File.separator + "sdk" + File.separator + "sdk.properties"));

            // A separate parse that also covers loadBac and loadFlex entries; it is used only by
            // Dependencies.executeBacAndFlex to merge BAC and Flex loads into the ordered map.
            ParseComponent component = new ParseComponent(DEVROOT, WTHOME, PACKAGEEXCLUDES, TAG);
            LinkedHashMap<String, LinkedHashMap<String, String>> componentLoad = component
                    .componentParse(new String[] { "load", "loadBac", "loadFlex" });

            // Each name maps to where getLoadFile should look: true for files found in the
            // dev-root load directory, false for XML produced by CSV conversion here, which is
            // looked for under WTHOME/loadFiles and then the wtSafeArea folder.
            LinkedHashMap<String, Boolean> unprocessed = new LinkedHashMap<String, Boolean>();
            ArrayList<String> files;
            // A file list recorded in the installation input takes precedence over scanning the
            // directory.
            if (InstallationInput.contains("LoadFiles.getDevRootFiles()")) {
                files = (ArrayList<String>) InstallationInput.getInstallationObject("LoadFiles.getDevRootFiles()");
            } else {
                files = LoadFiles.getDevRootFiles();
            }
            for (String lf : files) {
                unprocessed.put(lf, true);
            }
            // Conversion runs only when no recorded installation input is loaded. getCSVFiles
            // returns names with ".xml" in place of ".csv", so a plain list lookup finds CSVs
            // without an XML sibling: with a.csv and a.xml present a is skipped, while b.csv alone
            // queues "b.xml".
            if (!InstallationInput.isInputLoaded()) {
                ArrayList<String> csvs = new ArrayList<String>();
                ArrayList<String> xmlFilesList = getXMLFiles();
                ArrayList<String> csvFilesList = getCSVFiles();
                for (String tmp : csvFilesList) {
                    if (xmlFilesList.contains(tmp)) {
                        BIFLogger.writeline("file " + tmp + " is already converted", BIFLogger.VERBOSE);
                        continue;
                    }
                    if (!xmlFilesList.contains(tmp)) {
                        csvs.add(tmp);
                        BIFLogger.writeline("file " + tmp + " added for conversion", BIFLogger.VERBOSE);
                    }
                }

                if (!csvs.isEmpty()) {
                    executeCSVConvert(setupConvertCSV(csvs));

                    // Converted names are added with false; names already in the map keep their
                    // insertion position and only change flag, new ones are appended after the
                    // scanned files.
                    for (String lf : csvs) {
                        unprocessed.put(lf, false);
                    }
                }
            }

            // Must run before organizeLoadFiles, because setDefaultParameter and isSetContainer
            // read DEFAULTORG while entries are built and ordered.
            DEFAULTORG = getDefaultOrg(unprocessed);

            // Must run before organizeLoadFiles, since classification and type ordering read
            // LFTYPES and CUSTOMTYPES as rebuilt here.
            userDefinedTypes();

            LinkedHashMap<String, LinkedHashMap<String, String>> loadFiles;

            // A recorded map skips organizeLoadFiles entirely, so prioritized, unUsedFiles and
            // VALIDATIONINCORRECT are not refreshed from this run's files.
            if (InstallationInput.contains("LoadFromFile.java-loadFiles")) {
                loadFiles = (LinkedHashMap<String, LinkedHashMap<String, String>>) InstallationInput
                        .getInstallationObject("LoadFromFile.java-loadFiles");
                BIFLogger.writeline(
                        "LoadFromFile - execution ()\n" + "Collection 'loadFiles' has been loaded from installation input.",
                        BIFLogger.INFO);
            } else {
                // organizeLoadFiles creates, validates and orders the entries;
                // loadSetLoadFileCompare then needs the complete map to set loadFileSetLoaded on
                // the entries it matches.
                loadFiles = loadSetLoadFileCompare(organizeLoadFiles(unprocessed));
            }

            // With VFEXECUTE false the entries are loaded; with it true only the validation
            // configuration is generated and nothing is loaded.
            if (!VFEXECUTE) {

                LinkedHashMap<String, LinkedHashMap<String, String>> dependencies;
                // When userConfigured contains "load" the component order is kept as built and
                // Dependencies.execute is skipped; otherwise Dependencies.execute reorders the map
                // and records dependency data that loadTheLoadFiles later checks.
                if (Tools.propertyContainsValue(get("userConfigured"), "load")) {
                    dependencies = loadFiles;
                } else {
                    dependencies = Dependencies.execute(loadFiles, WTHOME.getAbsolutePath(), PROPFILE);
                }
                LinkedHashMap<String, LinkedHashMap<String, String>> afterExecuted = Dependencies
                        .executeBacAndFlex(dependencies, componentLoad);

                // Marks excluded BAC and Flex entries before loading; the merged map is the one
                // loaded, while configureUnusedLoadFiles below works on the unmerged loadFiles.
                LinkedHashMap<String, LinkedHashMap<String, String>> merged = organizeLoadBACFiles(afterExecuted);
                loadTheLoadFiles(merged);
                // Only non-empty buffers are published, so a missing property means nothing fell
                // into that category. Each buffer holds comma-separated names, or "name,reason"
                // lines for VALIDATIONINCORRECT.
                if (IMPORTEDSUCCESSFUL.length() > 0) {
                    put("-IMPORTEDSUCCESSFUL", IMPORTEDSUCCESSFUL.toString());
                }
                if (VALIDATIONREQUEST.length() > 0) {
                    put("-VALIDATIONREQUEST", VALIDATIONREQUEST.toString());
                }
                if (VALIDATIONINCORRECT.length() > 0) {
                    put("-VALIDATIONINCORRECT", VALIDATIONINCORRECT.toString());
                }
                // Any failed import marks the step as failed through error(); only a run with no
                // failures records installLoadFiles as executed.
                if (NOTIMPORTEDSUCCESSFUL.length() > 0) {
                    put("-NOTIMPORTEDSUCCESSFUL", NOTIMPORTEDSUCCESSFUL.toString());
                    error();
                } else {
                    targetsExecuted("installLoadFiles");
                }
                if (DEPENDSUNSUCCESSFUL.length() > 0) {
                    put("-DEPENDSUNSUCCESSFUL", DEPENDSUNSUCCESSFUL.toString());
                }
                if (DELETEATTRIBUTES.length() > 0) {
                    put("-DELETEATTRIBUTES", DELETEATTRIBUTES.toString());
                }
                // Unknown files are reported unless ignoreUnusedLoadFiles is true, the same flag
                // that stops configureUnusedLoadFiles from deleting anything.
                if (UNKNOWNFILES.size() > 0 && !Tools.isTrue(get("ignoreUnusedLoadFiles"))) {
                    put("-UNKNOWNLOADFILES", Tools.arrayListToString(UNKNOWNFILES, ','));
                }
                // Runs after loading, so entries marked UNUSED during ordering can be removed from
                // WTHOME once the load is over.
                configureUnusedLoadFiles(loadFiles);
            } else {
                LinkedHashMap<String, String> outputs;
                if (!new File(DEVROOT, VFDEF).isFile()) {
                    List<Document> loadFileList = new ArrayList<Document>();
                    List<LinkedHashMap<String, String>> parameterList = new ArrayList<LinkedHashMap<String, String>>();
                    for (String key : loadFiles.keySet()) {
                        // Entries marked UNUSED or loaded through a loadset are left out;
                        // documents and parameter maps are added in pairs, so position i of both
                        // lists describes the same file.
                        if (!loadFiles.get(key).containsKey("UNUSED")
                                && !loadFiles.get(key).containsKey("loadFileSetLoaded")) {

                            loadFileList.add(Tools.fileToDocument(new File(loadFiles.get(key).get("AbsolutePath")),
                                    WTHOME.getAbsolutePath(), PROPFILE));
                            parameterList.add(loadFiles.get(key));
                        }
                    }
                    outputs = VFConfiguration.createConfigurationFile(loadFileList, parameterList,
                            new File(LoadFromFile.get("compileSource.dest"), VFDEF));
                } else {
                    outputs = VFConfiguration.createConfigurationFile(new ArrayList<Document>(),
                            new ArrayList<LinkedHashMap<String, String>>(),
                            new File(LoadFromFile.get("compileSource.dest"), VFDEF));
                }

                // Errors and warnings from the configuration generator are only logged; neither
                // stops the run nor changes the result.
                if (outputs.get("error") != null) {
                    BIFLogger.writeline(outputs.get("error"));
                }
                if (outputs.get("warning") != null) {
                    BIFLogger.writeline(outputs.get("warning"), BIFLogger.VERBOSE);
                }
            }

            BIFLogger.writeline("LoadFromFile - " + Tools.timeToExecute(start), BIFLogger.VERBOSE);
        } else {
            BIFLogger.writeline(
                    "A Base Directory where loadfiles are located and a Destination Directory pointing to WT_HOME must be defined.");
        }

    }

    /**
     * Marks each entry whose "file" value matches an entry of loadFilesExclusion with
     * loadBACFileLoaded=true, which makes validateLoadingFlex skip it and validateLoadingBac skip
     * it unless forced. The map is changed in place and returned. Entries without a "file" value
     * are never marked, and loadFilesExclusion must be set, since it is split without a null
     * check.
     */
    private static LinkedHashMap<String, LinkedHashMap<String, String>> organizeLoadBACFiles(
            LinkedHashMap<String, LinkedHashMap<String, String>> executeBac) {
        String excludes = BIFMaster.get("loadFilesExclusion");

        BIFLogger.writeline("excludes: [" + excludes + "]", BIFLogger.INFO);

        String[] excludesSplitted = excludes.split(",");

        for (String loadFile : executeBac.keySet()) {
            boolean isExcluded = false;
            String loadFileWithFullPath = "";
            String filePath = executeBac.get(loadFile).get("file");
            // Zip files are matched under "loadBACFiles" and others under "loadFiles", with the
            // platform's separator, as LoadBac and LoadFlex write the entries. For example,
            // "sub/a.zip" becomes "loadBACFiles/sub/a.zip" on Unix. The match against exclusion
            // entries is case-insensitive and exact, without trimming.
            if (filePath != null && !filePath.isEmpty()) {
                if (filePath.endsWith(".zip")) {
                    loadFileWithFullPath = "loadBACFiles" + File.separator + filePath;
                } else {
                    loadFileWithFullPath = LoadFromFile.LOAD_FILES + File.separator + filePath;
                }

                loadFileWithFullPath = loadFileWithFullPath.replace('/', File.separatorChar);

                BIFLogger.writeline("loadfile: [" + loadFile + "]", BIFLogger.INFO);

                for (String exclude : excludesSplitted) {
                    if (exclude.equalsIgnoreCase(loadFileWithFullPath)) {
                        BIFLogger.writeline("excluded file", BIFLogger.VERBOSE);
                        // Only the flag is set; the entry stays in the map so its position and
                        // order are unchanged.
                        executeBac.get(loadFile).put("loadBACFileLoaded", "true");
                        isExcluded = true;
                        break;
                    }
                }
            }
            if (!isExcluded) {
                BIFLogger.writeline("NOT excluded file", BIFLogger.VERBOSE);
            }
        }
        return executeBac;

    }

    /**
     * Displays map in Log File
     * 
     * @param organized
     */
    public static void displayMap(LinkedHashMap<String, LinkedHashMap<String, String>> organized) {
        // Logs each outer key at INFO and every inner key and value at the default level, in map
        // order; values are printed as stored, passwords included.
        Set<String> keySet = organized.keySet();
        Iterator<String> it = keySet.iterator();
        while (it.hasNext()) {
            String key = it.next();
            BIFLogger.writeline("Key: " + key, BIFLogger.INFO);
            LinkedHashMap<String, String> map = organized.get(key);
            Set<String> anotherKeySet = map.keySet();
            Iterator<String> itr = anotherKeySet.iterator();
            while (itr.hasNext()) {
                String anotherKey = itr.next();
                BIFLogger.writeline("   AnotherKey: " + anotherKey);
                BIFLogger.writeline("     AnotherValue: " + map.get(anotherKey));
            }
        }
    }

    /**
     * Create the process builders for converting the .csv files provided
     * 
     * @param csvFiles
     * @return process builders for the conversion
     */
    public static ArrayList<ProcessBuilder> setupConvertCSV(ArrayList<String> csvFiles) {
        // Builds one converter command per CSV name, except names whose component "option"
        // excludes the current userInstallType, which get no command. Names arrive in ".xml" form
        // from getCSVFiles, so the ".csv" input name is restored here and the last four characters
        // are cut to find the component key, e.g. "sub/parts.xml" gives input "sub/parts.csv" and
        // key "sub/parts" in loadFileSeparated form.
        ArrayList<ProcessBuilder> processBuilders = new ArrayList<ProcessBuilder>();
        for (String csv : csvFiles) {
            ArrayList<String> convert = new ArrayList<String>();
            File csvfile = new File(LOADFILESDIR, csv);
            // The output folder is the CSV's folder relative to DEVROOT/loadFiles ("" for loadFiles
            // itself). A folder outside that prefix is passed unchanged as an absolute path.
            String newLoadDir = (csvfile.getParent() + File.separator).replace(
                    DEVROOT.getAbsolutePath() + File.separator + LoadFromFile.LOAD_FILES + File.separator, "");
            String componentEntry = Tools.loadFileSeparated(csv.substring(0, csv.length() - EXTENSION_LENGTH));
            BIFLogger.writeline("CSVFile: " + csvfile.getAbsolutePath(), BIFLogger.VERBOSE);
            BIFLogger.writeline("NewLoadDir: " + newLoadDir, BIFLogger.VERBOSE);
            // The first element is the launcher script under WTHOME/bin; the converter class is
            // passed to it as the first argument.
            convert.add(WTHOME + File.separator + "bin" + File.separator + "windchill");
            convert.add("wt.load.util.CSV2XML");
            convert.add("-input");
            convert.add((csv.replace(XML_EXTENSION, ".csv")));
            convert.add("-root");
            // In dist and publish modes the converter reads from DEVROOT/loadFiles; in any other
            // mode from WTHOME/loadFiles, so the CSV must already be deployed there.
            if (BIFMaster.MODE.equalsIgnoreCase("dist") || BIFMaster.MODE.equalsIgnoreCase("publish")) {
                convert.add(DEVROOT.getAbsolutePath() + File.separator + LoadFromFile.LOAD_FILES);
            } else {
                convert.add(WTHOME.getAbsolutePath() + File.separator + LoadFromFile.LOAD_FILES);
            }
            convert.add("-output");
            convert.add(newLoadDir);
            // CSVs without a component entry are converted with default arguments; only entries
            // with one can be filtered by option or given encoding, map file, delimiter and
            // preserve-space arguments.
            if (COMPONENT.containsKey(componentEntry)) {
                String installation = COMPONENT.get(componentEntry).get("option");
                String uit = get("userInstallType");
                BIFLogger.writeline("Installation Type: " + installation + "  Current Value: " + installation, BIFLogger.VERBOSE);
                if (installation != null && !uit.equalsIgnoreCase("all")
                        && !Tools.containerContains(uit, installation.split(","))) {
                    continue;
                }
                if (COMPONENT.get(componentEntry).containsKey("encoding")) {
                    convert.add("-encoding");
                    convert.add(COMPONENT.get(componentEntry).get("encoding"));
                }
                if (COMPONENT.get(componentEntry).containsKey("mapFile")) {
                    convert.add("-mapfile");
                    String mapFile = COMPONENT.get(componentEntry).get("mapFile");
                    // The placeholders ${WT_HOME} and ${WT_DEV} in the map file path are replaced
                    // with the absolute WTHOME and DEVROOT paths before separators are normalized.
                    mapFile = mapFile.replace("${WT_HOME}", WTHOME.getAbsolutePath());
                    mapFile = mapFile.replace("${WT_DEV}", DEVROOT.getAbsolutePath());
                    BIFLogger.writeline("MapFile Current Value: " + mapFile, BIFLogger.VERBOSE);
                    convert.add(Tools.fileSeparated(mapFile));
                }
                if (COMPONENT.get(componentEntry).containsKey("del")) {
                    convert.add("-delimiter");
                    convert.add(COMPONENT.get(componentEntry).get("del"));
                }
                if (COMPONENT.get(componentEntry).containsKey("presspace")) {
                    convert.add("-preservespace");
                    convert.add(COMPONENT.get(componentEntry).get("presspace"));
                }
            }
            // Arguments are added in a fixed order, so the optional ones always follow -output.
            processBuilders.add(new ProcessBuilder(convert));
        }
        return processBuilders;
    }

    /**
     * Execute the conversion of all of the csv files
     * 
     * @param processBuilders
     */
    public static void executeCSVConvert(ArrayList<ProcessBuilder> processBuilders) {
        BIFLogger.writeline("CSV files convertion started.", BIFLogger.VERBOSE);

        // Conversions run one after another; the next starts once the current one's output, with
        // stderr merged in so neither pipe can fill and stall the converter, reaches end of
        // stream. The exit status is not read, and an IOException only affects the current file.
        for (ProcessBuilder builder : processBuilders) {
            BIFLogger.writeline("Command: " + Arrays.toString(builder.command().toArray()), BIFLogger.DEBUG);

            try {
                // The command is recorded in the details log before the process starts, so it
                // appears even when start throws.
                BIFMaster.CUSTOM_LOGGER.addCommandExecutionToDetailsPart(builder.command(), "");
                builder.redirectErrorStream(true);
                Process process = builder.start();

                BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));

                // read the output from the command, errors included
                String s = null;
                while ((s = stdInput.readLine()) != null) {
                    BIFLogger.writeline(s);
                }

            } catch (IOException e) {
                BIFLogger.writeline("Error saved in debug log.");
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
            }
        }
    }

    /**
     * Collects all the csv files in the loadFromFiles directory
     * 
     * @return
     * @throws Exception
     */
    public static ArrayList<String> getCSVFiles() throws Exception {

        // Throws when the load directory was never set; a directory whose name starts with "$"
        // yields an empty list without any scan.
        if (LOADFILESDIR == null) {
            throw new Exception("dir must be specified");
        }
        if (LOADFILESDIR.getName().startsWith("$")) {
            return new ArrayList<String>();
        }
        ArrayList<String> csvFilesArray;
        // A file list recorded in the installation input for this directory replaces the disk
        // scan.
        if (InstallationInput.contains(LOADFILESDIR.getAbsolutePath())) {
            csvFilesArray = InstallationInput.getFilesList(LOADFILESDIR, "csv");
        } else {
            csvFilesArray = BIFMaster.getFileNames(LOADFILESDIR, "csv");
        }
        ArrayList<String> csvFiles = new ArrayList<String>();
        for (String csvFile : csvFilesArray) {
            // Names are returned with ".xml" so they can be compared with getXMLFiles; replace
            // changes every ".csv" in the name, not only the suffix.
            csvFiles.add(csvFile.replace(".csv", XML_EXTENSION));
        }
        return csvFiles;
    }

    /**
     * Same rules as getCSVFiles (exception without a directory, empty list for a "$" name,
     * recorded list first), with names returned unchanged.
     */
    public static ArrayList<String> getXMLFiles() throws Exception {

        if (LOADFILESDIR == null) {
            throw new Exception("dir must be specified");
        }

        if (LOADFILESDIR.getName().startsWith("$")) {
            return new ArrayList<String>();
        }
        ArrayList<String> xmlFilesArray;
        if (InstallationInput.contains(LOADFILESDIR.getAbsolutePath())) {
            xmlFilesArray = InstallationInput.getFilesList(LOADFILESDIR, "xml");

        } else {
            xmlFilesArray = BIFMaster.getFileNames(LOADFILESDIR, "xml");
        }
        return xmlFilesArray;
    }

    /**
     * Adds the map entries for one load file, keyed by its path under loadFiles without ".xml",
     * and recurses once per child when the file is a loadset. Duplicates are recorded in
     * VALIDATIONINCORRECT here; a missing file, a parse failure or an unknown root only set
     * validationIncorrectErrorMessage, which the loadset loop turns into a VALIDATIONINCORRECT
     * line for children. A top-level file that fails this way is only logged.
     */
    private static void createLoadFileEntry(LinkedHashMap<String, LinkedHashMap<String, String>> loadFiles,
            LinkedHashMap<String, Boolean> loadfilesHash, String loadFile, String parentPath, int indexChild) {
        // The duplicate check uses the same form as the map keys: the separator-normalized name
        // minus ".xml", e.g. "sub/a.xml" becomes "sub/a".
        String validationName = Tools.fileSeparatedPath(loadFile);
        validationIncorrectErrorMessage = null;
        if (validationName.endsWith(XML_EXTENSION)) {
            validationName = validationName.substring(0, validationName.length() - EXTENSION_LENGTH);
        }

        // parentPath is null only for top-level calls, so a key already present here must have
        // been added earlier as a loadset child; with a parentPath the file is listed a second
        // time within loadsets.
        if (loadFiles.containsKey(validationName) && parentPath == null) {
            BIFLogger.writeline("LoadFile name [" + loadFile + "] /Skipped, file duplicate entry in loadSet and component.xml", BIFLogger.VERBOSE);
            validationIncorrectErrorMessage = "File was skipped because of duplicate entry,first in loadSet and second in component.xml";
            VALIDATIONINCORRECT.append(loadFile.trim() + ","+validationIncorrectErrorMessage+"\n");
        } else if (loadFiles.containsKey(validationName)) {
            BIFLogger.writeline("LoadFile name [" + loadFile + "] /Skipped, file duplicate entry in loadSet", BIFLogger.VERBOSE);
            validationIncorrectErrorMessage = "File was skipped because of duplicate entry in loadSet";
            VALIDATIONINCORRECT.append(loadFile.trim() + ","+validationIncorrectErrorMessage+"\n");
        } else {

            BIFLogger.writeline("LoadFile name [" + loadFile + "]", BIFLogger.VERBOSE);
            // Resolves the file through the two-level search in getLoadFile; the returned File may
            // not exist, which is why existence is checked next.
            File lf = getLoadFile(loadfilesHash, loadFile);
            if (lf != null && !lf.exists()) {
                BIFLogger.writeline(lf.toString() + " does not exist!", BIFLogger.VERBOSE);
                validationIncorrectErrorMessage = "File does not exist!";
                return;
            }
            BIFLogger.writeline("Current Document: " + lf, BIFLogger.DEBUG);
            // A null document means the file could not be parsed; the detail is in the debug log
            // written by Tools.fileToDocument.
            Document document = Tools.fileToDocument(lf, WTHOME.getAbsolutePath(), PROPFILE);
            if (document == null) {
                validationIncorrectErrorMessage = "File parsing error please check debug logs for more infromation";
                return;
            }
            Element root = document.getDocumentElement();
            String rootName = root.getNodeName();

            // A file is accepted when its root name is an LFTYPES key or a loaderTypeTag entry
            // (both compared without regard to case), or unconditionally when userConfigured
            // contains both "load" and "all"; anything else is recorded as unknown.
            boolean load = false;
            for (String l : LFTYPES.keySet()) {
                if (l.equalsIgnoreCase(rootName)) {
                    load = true;
                    break;
                }
            }
            if ((Tools.propertyContainsValue(get("userConfigured"), "load")
                    && Tools.propertyContainsValue(get("userConfigured"), "all")) || load || hashSetContainsIgnoreCase(loaderTypeTag, rootName)) {
                // filePath keeps resolvedPath minus the file name and the separator before it, and
                // stays empty for files directly in loadFiles. For a resolved "sub/a.xml" the name
                // "a.xml" has 5 characters, so 9 - 5 - 1 = 3 characters remain, "sub"; cutting the
                // 4-character extension then leaves "sub/a".
                String resolvedPath = Tools.resolvePath(lf.getAbsolutePath(), LoadFromFile.LOAD_FILES);
                String filePath = "";
                BIFLogger.writeline("LoadFile Parent Folder: " + lf.getParent(), BIFLogger.VERBOSE);
                if (!lf.getParent().endsWith(LoadFromFile.LOAD_FILES)) {
                    filePath = resolvedPath.substring(0, resolvedPath.length() - lf.getName().length() - 1);
                }
                resolvedPath = resolvedPath.substring(0, resolvedPath.length() - EXTENSION_LENGTH);
                String type = "";

                // The type is the value of the first CUSTOMTYPES key that Tools.docParseContains
                // finds in the document, else the first such LFTYPES key in insertion order, else
                // "Other"; the second loop does nothing once a custom type was found.
                boolean isNotSet = true;
                for (String currentKey : CUSTOMTYPES.keySet()) {
                    if (Tools.docParseContains(currentKey, document)) {
                        type = CUSTOMTYPES.get(currentKey);
                        isNotSet = false;
                        break;
                    }
                }

                for (String currentKey : LFTYPES.keySet()) {
                    if (!isNotSet) {
                        break;
                    } else if (Tools.docParseContains(currentKey, document)) {
                        type = LFTYPES.get(currentKey);
                        isNotSet = false;
                        break;
                    }
                }

                if (isNotSet) {
                    type = "Other";
                }
                // One entry is written for the key, then another for key + "@BIF" + i while
                // COMPONENT has that key, so one file can be loaded several times with different
                // component settings. With COMPONENT keys "a" and "a@BIF1" the entries are "a" and
                // "a@BIF1" and "a" gets sequenceSize "1"; the next probe is "a@BIF1@BIF2", because
                // the suffix is appended to the current path.
                boolean run = true;
                String path = Tools.loadFileSeparated(resolvedPath);

                int i = 0;
                while (run) {
                    LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
                    parameters.put("Path", filePath);
                    parameters.put("AbsolutePath", lf.getAbsolutePath());
                    parameters.put("Type", type);
                    parameters = setParameters(parameters, path);

                    if (parentPath != null) {
                        parameters.put("parentPath", parentPath);
                        parameters.put("indexChild", indexChild + "");
                    }
                    // From the second pass on, the base entry (the key cut at the first "@BIF")
                    // records how many repeat entries exist so far; prioritizeLoadFiles and
                    // loadTheLoadFiles use sequenceSize to treat the file as repeated.
                    if (i > 0) {
                        loadFiles.get(path.substring(0, path.indexOf("@BIF"))).put("sequenceSize", String.valueOf(i));
                    }
                    loadFiles.put(path, parameters);
                    BIFLogger.writeline("\t- " + path, BIFLogger.VERBOSE);
                    i++;
                    String updated = path + "@BIF" + i;
                    if (COMPONENT != null && COMPONENT.containsKey(updated)) {
                        path = updated;
                    } else {
                        run = false;
                    }
                }

                // Loadsets are expanded only when userConfigured contains "load" or "all"; path
                // now holds the last key written by the loop, so children take that entry's
                // settings.
                if ((Tools.propertyContainsValue(get("userConfigured"), "load")
                        || Tools.propertyContainsValue(get("userConfigured"), "all"))
                        && type.equals(LFTYPES.get("loadFileList"))) {
                    LinkedHashMap<String, String> debugInfo = loadFiles.get(path);
                    BIFLogger.writeline("--------------------------------", BIFLogger.VERBOSE);
                    BIFLogger.writeline("Current loadset taken for validation: " + path, BIFLogger.VERBOSE);
                    BIFLogger.writeline("--------------------------------", BIFLogger.VERBOSE);
                    // Each <loadFile> element names one child. Its container path comes from its
                    // own containerPath attribute if present, else the loadset root's
                    // containerPath attribute, else the loadset entry's own containerPath.
                    NodeList loadFilesList = document.getElementsByTagName("loadFile");
                    List<String> loadFileListEntries = new ArrayList<String>();
                    for (int index = 0; index < loadFilesList.getLength(); index++) {
                        Node loadFileNode = loadFilesList.item(index);
                        NamedNodeMap nnm = loadFileNode.getAttributes();
                        String fileName = nnm.getNamedItem("filename").getNodeValue();

                        BIFLogger.writeline("Loadset entry for update: " + fileName, BIFLogger.VERBOSE);

                        String fileContainerPath = loadFiles.get(path).get("containerPath");

                        if (nnm.getNamedItem("containerPath") != null) {
                            fileContainerPath = nnm.getNamedItem("containerPath").getNodeValue();
                            BIFLogger.writeline("Container path for loadfile " + fileName
                                    + " is set from loadset entry line to " + fileContainerPath, BIFLogger.VERBOSE);
                        } else {
                            if (root.hasAttribute("containerPath")) {
                                fileContainerPath = root.getAttribute("containerPath");
                                BIFLogger.writeline("Container path for loadfile " + fileName
                                        + " is set from loadset main container path to " + fileContainerPath,
                                        BIFLogger.VERBOSE);

                            } else {
                                BIFLogger.writeline("Container path for loadfile " + fileName
                                        + " is set from parent container path " + fileContainerPath, BIFLogger.VERBOSE);
                            }
                        }

                        // ".xml" is appended when missing, and the child is passed in a
                        // one-element map flagged true so getLoadFile looks in LOADFILESDIR; its
                        // parentPath and element index fix its later order slot.
                        if (!fileName.endsWith(XML_EXTENSION)) {
                            fileName = fileName + XML_EXTENSION;
                        }
                        LinkedHashMap<String, Boolean> tmp = new LinkedHashMap<String, Boolean>();
                        tmp.put(fileName, true);
                        createLoadFileEntry(loadFiles, tmp, fileName, path, index);

                        // Back in key form, the key is present if the child was accepted or
                        // already existed; in both cases it takes the container path chosen above
                        // and inherits force=true from the loadset.
                        fileName = Tools.loadFileSeparated(fileName.substring(0, fileName.length() - EXTENSION_LENGTH));

                        if (loadFiles.containsKey(fileName)) {
                            BIFLogger.writeline("Loadfile added to list: " + fileName, BIFLogger.VERBOSE);
                            loadFiles.get(fileName).put("containerPath", fileContainerPath);

                            String loaderForceFlag = loadFiles.get(path).get("force");

                            if (loaderForceFlag != null && loaderForceFlag.equalsIgnoreCase("true")) {
                                loadFiles.get(fileName).put("force", "true");
                            }
                        } else {
                            // A child without an entry is recorded once, as "name,reason" with the
                            // reason left by the recursive call; the check for "name," keeps a
                            // name listed by several loadsets from repeating.
                            if (!VALIDATIONINCORRECT.toString().contains(fileName.trim() + ",")) {
                                BIFLogger.writeline("LoadFile [" + fileName + "] content need to be validated!");
                                VALIDATIONINCORRECT.append(fileName.trim() + ","+ validationIncorrectErrorMessage+"\n" );
                            }
                        }

                    }

                    // The count includes children that got no entry, because prioritizeLoadFiles
                    // sizes one order slot per listed child and skips empty slots with a warning.
                    loadFiles.get(path).put("childAmount", loadFilesList.getLength() + "");

                    BIFLogger.writeline("Loadset validation finished: " + path, BIFLogger.VERBOSE);
                    BIFLogger.writeline("--------------------------------", BIFLogger.VERBOSE);
                    BIFLogger.writeline("", BIFLogger.VERBOSE);
                }

            } else {
                // The name is stored once without ".xml", cut at its first occurrence of ".xml",
                // and published later as -UNKNOWNLOADFILES.
                String temp = loadFile;
                if (temp.endsWith(XML_EXTENSION)) {
                    temp = temp.substring(0, temp.indexOf(XML_EXTENSION));
                }
                if (!UNKNOWNFILES.contains(temp)) {
                    UNKNOWNFILES.add(temp);
                }
                validationIncorrectErrorMessage = "File is unknown type";
            }
        }
    }

    /**
     * Get LoadFile according to flag
     * 
     * @param loadfilesHash
     * @param loadFile
     * @return LoadFileFullPath
     */
    private static File getLoadFile(LinkedHashMap<String, Boolean> loadfilesHash, String loadFile) {
        // Looks first at LOADFILESDIR/name (flag true) or WTHOME/loadFiles/name (flag false). If
        // that file is absent it returns the wtSafeArea/siteMod/loadFiles copy under BIFTEMP or
        // WTHOME, whether or not it exists, so the caller decides. loadFile must be a key of the
        // map, since its Boolean is unboxed.
        File lf = null;
        if (loadfilesHash.get(loadFile)) {
            lf = new File(LOADFILESDIR, loadFile);
        } else {
            lf = new File(WTHOME, LoadFromFile.LOAD_FILES + File.separator + loadFile);
        }
        if (lf.exists()) {
            return lf;
        }
        String wtSaveAreaLoadFile = WTSAFEAREALOADFILES + File.separator + loadFile;
        if (loadfilesHash.get(loadFile)) {
            lf = new File(BIFTEMP, wtSaveAreaLoadFile);
        } else {
            lf = new File(WTHOME, wtSaveAreaLoadFile);
        }
        return lf;
    }

    /**
     * Organizes all the xmls in the loadFromFiles directory by type.
     * 
     * @param loadfilesHash
     * @return organized
     */
    protected static LinkedHashMap<String, LinkedHashMap<String, String>> organizeLoadFiles(
            LinkedHashMap<String, Boolean> loadfilesHash) {
        // Entries are created in the order of the input map, so loadset children are keyed when
        // their set is reached and a later top-level listing of the same file counts as a
        // duplicate.
        LinkedHashMap<String, LinkedHashMap<String, String>> loadFiles = new LinkedHashMap<String, LinkedHashMap<String, String>>();
        for (String loadFile : loadfilesHash.keySet()) {
            createLoadFileEntry(loadFiles, loadfilesHash, loadFile, null, 0);

        }

        // Under failOnError any validation issue, including ones left from earlier calls in
        // VALIDATIONINCORRECT, publishes -failErrorOccurred and calls Main.cleanUp; an exception
        // from cleanUp is printed and ordering still proceeds.
        if (VALIDATIONINCORRECT.length() > 0 && Tools.isTrue(BIFMaster.get("failOnError"))) {
            BIFMaster.put("-failErrorOccurred", VALIDATIONINCORRECT.toString());
            try {
                Main.cleanUp();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (loadFiles.size() > 0) {
            for (String tmpKey : loadFiles.keySet()) {
                BIFLogger.debug("[" + tmpKey + "] ");
            }
        }

        // The ordered map is kept in the static prioritized field as well as returned.
        prioritized = prioritizeLoadFiles(loadFiles);
        return prioritized;
    }

    /**
     * Earlier variant of organizeLoadFiles: it does not expand loadsets or check duplicates,
     * accepts only NmLoader among loader roots, records no validation reasons and builds keys with
     * Tools.fileSeparated instead of Tools.loadFileSeparated.
     */
    @Deprecated
    protected static LinkedHashMap<String, LinkedHashMap<String, String>> organizeLoadFilesOld(
            LinkedHashMap<String, Boolean> loadfilesHash) {

        LinkedHashMap<String, LinkedHashMap<String, String>> loadFiles = new LinkedHashMap<String, LinkedHashMap<String, String>>();
        for (String loadFile : loadfilesHash.keySet()) {

            // check which folder the current loadFile is in

            File lf = getLoadFile(loadfilesHash, loadFile);
            if (lf != null && !lf.exists()) {
                BIFLogger.writeline(lf.toString() + " does not exist!", BIFLogger.VERBOSE);
                continue;
            }

            BIFLogger.writeline("Current Document: " + lf, BIFLogger.DEBUG);
            Document document = Tools.fileToDocument(lf, WTHOME.getAbsolutePath(), PROPFILE);
            if (document == null) {
                continue;
            }
            Element root = document.getDocumentElement();
            String rootName = root.getNodeName();
            boolean load = false;
            for (String l : LFTYPES.keySet()) {
                if (l.equalsIgnoreCase(rootName)) {
                    load = true;
                    break;
                }
            }
            if (load || rootName.equalsIgnoreCase("NmLoader")) {
                String resolvedPath = Tools.resolvePath(lf.getAbsolutePath(), LoadFromFile.LOAD_FILES);
                String filePath = "";
                BIFLogger.writeline("LoadFile Parent: " + lf.getParent(), BIFLogger.VERBOSE);
                if (!lf.getParent().endsWith(LoadFromFile.LOAD_FILES)) {
                    filePath = resolvedPath.substring(0, resolvedPath.length() - lf.getName().length() - 1);
                }
                resolvedPath = resolvedPath.substring(0, resolvedPath.length() - EXTENSION_LENGTH);

                String type = "";

                boolean isNotSet = true;
                for (String currentKey : CUSTOMTYPES.keySet()) {
                    if (Tools.docParseContains(currentKey, document)) {
                        type = CUSTOMTYPES.get(currentKey);
                        isNotSet = false;
                        break;
                    }
                }
                for (String currentKey : LFTYPES.keySet()) {
                    if (!isNotSet) {
                        break;
                    } else if (Tools.docParseContains(currentKey, document)) {
                        type = LFTYPES.get(currentKey);
                        isNotSet = false;
                        break;
                    }
                }
                if (isNotSet) {
                    type = "Other";
                }

                boolean run = true;
                String path = Tools.fileSeparated(resolvedPath);

                int i = 0;
                while (run) {
                    LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
                    parameters.put("Path", filePath);
                    parameters.put("AbsolutePath", lf.getAbsolutePath());
                    parameters.put("Type", type);
                    parameters = setParameters(parameters, path);
                    if (i > 0) {
                        loadFiles.get(path.substring(0, path.indexOf("@BIF"))).put("sequenceSize", String.valueOf(i));
                    }
                    loadFiles.put(path, parameters);
                    BIFLogger.writeline("\t- " + path, BIFLogger.VERBOSE);
                    i++;
                    String updated = path + "@BIF" + i;
                    if (COMPONENT != null && COMPONENT.containsKey(updated)) {
                        path = updated;
                    } else {
                        run = false;
                    }
                }

            } else {
                String temp = loadFile;
                if (temp.endsWith(XML_EXTENSION)) {
                    temp = temp.substring(0, temp.indexOf(XML_EXTENSION));
                }
                if (!UNKNOWNFILES.contains(temp)) {
                    UNKNOWNFILES.add(temp);
                }
            }

        }

        prioritized = prioritizeLoadFiles(loadFiles);
        return prioritized;
    }

    /**
     * Method that goes through all the load files and how they are listed in the load order component. Organizes them
     * accordingly
     * 
     * @param rawLoadFiles
     *            (LinkedHashMap<String, LinkedHashMap<String, String>>) - raw list of load files
     * @return (LinkedHashMap<String, LinkedHashMap<String, String>>) organized load files
     */
    private static LinkedHashMap<String, LinkedHashMap<String, String>> prioritizeLoadFiles(
            LinkedHashMap<String, LinkedHashMap<String, String>> rawLoadFiles) {
        // Orders the entries in one of two ways. When userConfigured names this run's load tag or
        // "all", entries follow the COMPONENT key order and get numeric "order" values, loadset
        // children included. Otherwise entries are grouped by LFTYPES type order after a
        // dependency sort. Before either, physical files that no entry points to are collected
        // into unUsedFiles.
        LinkedHashMap<String, LinkedHashMap<String, String>> organizedLoadFiles = new LinkedHashMap<String, LinkedHashMap<String, String>>();

        // if the user chose to use the load order from the component, then organize based on it

        String toOrder = "load";

        // Test runs use the "test.load" ordering setting; every other tag uses "load".
        if (TAG.equalsIgnoreCase("test")) {
            toOrder = "test.load";
        }
        String loadDirectory = BIFMaster.get("loadsDir");
        File loadFilesDir = null;
        if (loadDirectory != null) {
            loadFilesDir = new File(loadDirectory);
        }
        // Lists everything under loadsDir again instead of using LOADFILESDIR, so this works even
        // when called through invokeLoadSetLoadFileCompare.
        ArrayList<File> loadFileDirectoryBasedList = Tools.listFiles(loadFilesDir);
        ArrayList<String> onlyLoadFiles = new ArrayList<String>();
        ArrayList<String> LoadFilesFixedPath = new ArrayList<String>();
        ArrayList<String> componentBasedList = new ArrayList<String>();

        for (File f : loadFileDirectoryBasedList) {
            if (!f.isDirectory()) {
                onlyLoadFiles.add(f.toString());
            }
        }

        for (String tmp : onlyLoadFiles) {

            // 10 is the length of "loadFiles" (9) plus one separator, so the substring starts just
            // after the last "loadFiles/" segment: "/dev/loadFiles/sub/a.xml" becomes "sub/a.xml".
            int lastIndexOf = tmp.lastIndexOf(LoadFromFile.LOAD_FILES + File.separator);
            String lastIndexValue = tmp.substring(lastIndexOf + 10);
            LoadFilesFixedPath.add(lastIndexValue);
        }

        // rawLoadFiles is initialized with component validated loadFiles, where as onlyLoadfiles contains physical files
        for (Map.Entry<String, LinkedHashMap<String, String>> val : rawLoadFiles.entrySet()) {

            // The same cut on each entry's absolute path gives the form used for files on disk,
            // extension included, so the two lists can be compared directly.
            String abslute = val.getValue().get("AbsolutePath");
            int lastIndex = abslute.lastIndexOf(LoadFromFile.LOAD_FILES + File.separator);
            String lastIndexVal = abslute.substring(lastIndex + 10);
            componentBasedList.add(lastIndexVal);

        }

        // A file on disk with no entry pointing to it, such as one with an unknown root or one
        // skipped as missing, is queued for deletion of its deployed copy.
        for (String tmp : LoadFilesFixedPath) {

            if (!componentBasedList.contains(tmp)) {

                if (!unUsedFiles.contains(tmp)) {
                    unUsedFiles.add(tmp);
                }
            }
        }

        // The component-order branch also needs rawLoadFiles to be non-null; it sets USERORDERED,
        // which loadTheLoadFiles only uses for a header line.
        if (Tools.propertyContainsValue(get("userConfigured"), new String[] { toOrder, "all" })
                && rawLoadFiles != null) {
            BIFLogger.writeline("---------------- Prioritized by component order ----------------", BIFLogger.VERBOSE);
            USERORDERED = true;
            int count = 0;
            int loads = COMPONENT.size();
            BIFLogger.writeline("Number of load tags: " + loads, BIFLogger.VERBOSE);

            BIFLogger.writeline("\n---------------- LoadFiles ----------------------", BIFLogger.VERBOSE);
            for (String load : rawLoadFiles.keySet()) {
                BIFLogger.writeline("File: " + load + "  Order: " + rawLoadFiles.get(load).get("order"), BIFLogger.VERBOSE);
            }
            BIFLogger.writeline("", BIFLogger.VERBOSE);

            boolean isDone = false;
            // isDone is set to true at the start of each pass and nothing sets it back, so the
            // loop body runs exactly once.
            while (!isDone) {
                isDone = true;
                // Walks COMPONENT keys in component order; keys without an entry, for instance
                // because their file failed validation, take no order number.
                for (String loadObjectName : COMPONENT.keySet()) {
                    LinkedHashMap<String, String> loadObject = rawLoadFiles.get(loadObjectName);
                    if (loadObject != null) {
                        if (loadObject.get("Type").equals(LFTYPES.get("loadFileList"))) {
                            // a loadset takes one order slot per included loadfile
                            LinkedHashMap<String, String>[] bucket = new LinkedHashMap[Integer
                                    .parseInt(loadObject.get("childAmount"))];
                            // Children are found by a parentPath equal to the loadset key and
                            // placed by indexChild, so they come out in the loadset's listing
                            // order whatever their map order. With count 3 and three children at
                            // indexes 0 to 2, the orders are 3, 4 and 5 and count then becomes 6.
                            for (String checkIfChildLoad : rawLoadFiles.keySet()) {
                                if (rawLoadFiles.get(checkIfChildLoad).containsKey("parentPath")) {
                                    if (rawLoadFiles.get(checkIfChildLoad).get("parentPath").equals(loadObjectName)) {
                                        LinkedHashMap<String, String> childLoadObject = rawLoadFiles
                                                .get(checkIfChildLoad);
                                        Integer childPos = Integer.parseInt(childLoadObject.get("indexChild"));
                                        childLoadObject.put("order", "" + (count + childPos.intValue()));
                                        childLoadObject.put("name", checkIfChildLoad);
                                        bucket[childPos.intValue()] = childLoadObject;
                                    }
                                }
                            }

                            // Empty slots come from listed children that got no entry; they are
                            // skipped, but the slot still uses up an order number.
                            for (int bucketIndex = 0; bucketIndex < bucket.length; bucketIndex++) {
                                if (bucket[bucketIndex] == null) {
                                    BIFLogger.writeline("[Warning] Check Config in: " + loadObjectName + " [element]",
                                            BIFLogger.VERBOSE);
                                    continue;
                                }
                                if (bucket[bucketIndex].get("name") == null) {
                                    BIFLogger.writeline("[Warning] Check Config in: " + loadObjectName + " [name]",
                                            BIFLogger.VERBOSE);
                                    continue;
                                }

                                // A child listed in a loadset and again in component.xml is
                                // recorded once in VALIDATIONREQUEST; the put that follows keeps
                                // the earlier map position, as LinkedHashMap does not move an
                                // existing key, while the order value has already been
                                // overwritten.
                                if (organizedLoadFiles.containsKey(bucket[bucketIndex].get("name"))) {
                                    if (!VALIDATIONREQUEST.toString()
                                            .contains(bucket[bucketIndex].get("name").trim() + ",")) {
                                        BIFLogger.writeline(
                                                "LoadFile [" + bucket[bucketIndex].get("name")
                                                        + "] added more than once to component.xml",
                                                BIFLogger.VERBOSE);
                                        VALIDATIONREQUEST.append(bucket[bucketIndex].get("name").trim() + ",");
                                    }
                                }

                                organizedLoadFiles.put(bucket[bucketIndex].get("name"), bucket[bucketIndex]);
                                BIFLogger.writeline(" + Added: " + bucket[bucketIndex].get("name"), BIFLogger.VERBOSE);
                            }
                            // The loadset key itself gets no order value here and is not placed;
                            // it is appended by the final loop below if still missing.
                            count += bucket.length;

                            continue;
                        }

                        // Each plain entry takes the next order value, as loadset children take
                        // bucket.length of them, so executeBacAndFlex can place BAC and Flex loads
                        // between them.
                        loadObject.put("order", "" + count++);

                        // As with children, a key met twice keeps its first position in the result
                        // but carries the last order value assigned.
                        if (organizedLoadFiles.containsKey(loadObjectName)) {
                            if (!VALIDATIONREQUEST.toString().contains(loadObjectName.trim() + ",")) {
                                BIFLogger.writeline("LoadFile [" + loadObjectName
                                        + "] added more than once to component.xml");
                                VALIDATIONREQUEST.append(loadObjectName.trim() + ",");
                            }
                        }
                        organizedLoadFiles.put(loadObjectName, loadObject);

                        BIFLogger.writeline(" + Added: " + loadObjectName, BIFLogger.VERBOSE);
                    }
                }
                BIFLogger.writeline("", BIFLogger.VERBOSE);
                count++;
            }
            BIFLogger.writeline("Execution order: ", BIFLogger.VERBOSE);
            for (String load : organizedLoadFiles.keySet()) {
                // Order numbers are left-padded to the digit count of the map size: with 120
                // entries the width is 3, so order "7" is printed as "  7".
                int numberBuffer = String.valueOf(organizedLoadFiles.size()).length();
                String orderNumber = organizedLoadFiles.get(load).get("order");
                while (orderNumber.length() < numberBuffer) {
                    orderNumber = " " + orderNumber;
                }
                BIFLogger.writeline("\t" + orderNumber + ". " + load, BIFLogger.VERBOSE);
            }
            // Entries that component order did not place are appended at the end. Those that
            // loadFileContainedInSet does not match are marked UNUSED and excludeOption, and so
            // are the entries whose parentPath is that key. UNUSED makes loadTheLoadFiles skip
            // them, and excludeOption keeps configureUnusedLoadFiles from deleting them.
            for (String load : rawLoadFiles.keySet()) {

                if (!organizedLoadFiles.containsKey(load)) {
                    if (!loadFileContainedInSet(rawLoadFiles, load)) {
                        rawLoadFiles.get(load).put("UNUSED", "true");
                        rawLoadFiles.get(load).put("excludeOption", "true");
                        for (String key : rawLoadFiles.keySet()) {
                            if (rawLoadFiles.get(key).get("parentPath") != null) {
                                String parent = rawLoadFiles.get(key).get("parentPath");
                                if (parent.equals(load)) {
                                    rawLoadFiles.get(key).put("UNUSED", "true");
                                    rawLoadFiles.get(key).put("excludeOption", "true");
                                }
                            }
                        }
                    }
                    organizedLoadFiles.put(load, rawLoadFiles.get(load));
                }
            }

        } else {
            // In type-ordered mode the dependency sort first moves Softtype, SofttypeX20 and
            // Workflow entries to the front in dependency order, then entries are collected type
            // by type in LFTYPES order, keeping that sorted order within each type.
            rawLoadFiles = prioritizeDependencies(rawLoadFiles);
            for (String type : LFTYPES.keySet()) {

                for (String currentKey : rawLoadFiles.keySet()) {
                    // An entry is kept only if its Type equals an LFTYPES value and isSetContainer
                    // accepts it; OrgAdmin and Container entries without a container are dropped
                    // from the result when DEFAULTORG is "/". Keys with "@BIF" are skipped in the
                    // scan and added right after their base entry instead.
                    if ((rawLoadFiles.get(currentKey) != null)
                            && ((rawLoadFiles.get(currentKey).get("Type").equalsIgnoreCase(LFTYPES.get(type))))
                            && (isSetContainer(currentKey, rawLoadFiles)) && (!currentKey.contains("@BIF"))) {
                        organizedLoadFiles.put(currentKey, rawLoadFiles.get(currentKey));
                        // sequenceSize on a base entry tells how many repeat keys to add after it;
                        // a probed key that has no entry is skipped.
                        String seq = rawLoadFiles.get(currentKey).get("sequenceSize");
                        if (seq != null) {
                            int sequences = Integer.valueOf(seq);
                            for (int i = 1; i <= sequences; i++) {
                                String newKey = currentKey + "@BIF" + i;
                                if (rawLoadFiles.get(newKey) != null) {
                                    organizedLoadFiles.put(newKey, rawLoadFiles.get(newKey));
                                }
                            }
                        }
                    }
                }
            }
        }
        return organizedLoadFiles;
    }

    /**
     * Returns true for every type except OrgAdmin and Container; for those two it is true when
     * hasContainerOnLoadTag finds a container or DEFAULTORG is not "/".
     */
    private static boolean isSetContainer(String currentKey, LinkedHashMap<String, LinkedHashMap<String, String>> rawLoadFiles) {
        boolean isSetContainer = true;
        String loadtype = rawLoadFiles.get(currentKey).get("Type");
        if ((loadtype.equals("OrgAdmin")) || (loadtype.equals("Container"))) {
            if (hasContainerOnLoadTag(currentKey, rawLoadFiles.get(currentKey))) {
                isSetContainer = true;
            } else {
                if (!DEFAULTORG.equals("/")) {
                    isSetContainer = true;
                } else {
                    isSetContainer = false;
                }
            }
        }
        return isSetContainer;
    }

    /**
     * True when the COMPONENT key that equals currentKey, ignoring case, has a containerPath other
     * than "/", or when the entry's own containerPath is not "/". The entry map must hold a
     * containerPath, which setParameters always sets.
     */
    private static boolean hasContainerOnLoadTag(String currentKey, LinkedHashMap<String, String> linkedHashMap) {
        boolean hasIt = false;
        if (COMPONENT != null) {
            for (String componentKey : COMPONENT.keySet()) {
                if (componentKey.equalsIgnoreCase(currentKey)) {
                    LinkedHashMap<String, String> parameters = COMPONENT.get(componentKey);
                    if (parameters.get("containerPath") != null && !parameters.get("containerPath").equals("/")) {
                        hasIt = true;
                    }
                }
            }
        }
        if (linkedHashMap != null) {
            if (!linkedHashMap.get("containerPath").equals("/")) {
                hasIt = true;
            }
        }
        return hasIt;
    }

    /**
     * For each dependent type in turn, builds a list in which a file goes just before the first
     * file already listed whose name occurs in the new file's path; otherwise it is appended. The
     * list is then added in reverse so referenced files come first. With parent type "P" listed
     * first and child "C" whose path contains "P", the list is [C, P] and the result order is P,
     * C. Remaining entries follow in their original order.
     */
    private static LinkedHashMap<String, LinkedHashMap<String, String>> prioritizeDependencies(
            LinkedHashMap<String, LinkedHashMap<String, String>> loadFiles) {
        LinkedHashMap<String, LinkedHashMap<String, String>> organizedLoadFiles = new LinkedHashMap<String, LinkedHashMap<String, String>>();
        // Only these three types are sorted; each type's group is placed in this fixed order ahead
        // of all other entries.
        String[] dependentTypes = { "Softtype", "SofttypeX20", "Workflow" };
        for (String type : dependentTypes) {
            ArrayList<String> sort = new ArrayList<String>();
            LinkedHashMap<String, LinkedHashMap<String, String>> dependentFiles = new LinkedHashMap<String, LinkedHashMap<String, String>>();
            for (String files : loadFiles.keySet()) {
                if (loadFiles.get(files).get("Type").equals(type)) {
                    BIFLogger.writeline("File being evaluated: " + files, BIFLogger.VERBOSE);
                    setDependentFiles(files, loadFiles, dependentFiles);
                }
            }

            for (String keys : dependentFiles.keySet()) {
                if (sort.isEmpty()) {
                    sort.add(keys);
                } else {
                    int keyIndex = -1;
                    BIFLogger.writeline("Checking Dependencies.........", BIFLogger.VERBOSE);
                    for (int i = 0; i < sort.size(); i++) {
                        BIFLogger.writeline("   Key: " + keys, BIFLogger.VERBOSE);
                        BIFLogger.writeline("   Path: " + dependentFiles.get(keys).get("path"), BIFLogger.VERBOSE);
                        BIFLogger.writeline("   Name: " + dependentFiles.get(sort.get(i)).get("name"), BIFLogger.VERBOSE);
                        // The match is a plain substring test on the path, and an entry without a
                        // path is always appended at the end.
                        if ((dependentFiles.get(keys).get("path") != null)
                                && (dependentFiles.get(keys).get("path").contains(dependentFiles.get(sort.get(i)).get("name")))) {
                            keyIndex = i;
                            break;
                        }
                    }
                    if (keyIndex == -1) {
                        sort.add(keys);
                    } else {
                        sort.add(keyIndex, keys);
                    }
                }
            }
            // Sorted entries are removed from the input map, which is the caller's map, so the
            // final putAll adds only the entries not moved here.
            for (int i = sort.size() - 1; i >= 0; i--) {
                organizedLoadFiles.put(sort.get(i), loadFiles.get(sort.get(i)));
                loadFiles.remove(sort.get(i));
            }
        }
        organizedLoadFiles.putAll(loadFiles);
        return organizedLoadFiles;
    }

    /**
     * Reads each file through its development-root copy: the WTHOME prefix in AbsolutePath is
     * swapped for DEVROOT, with "loadFiles" or, failing that, "loadfiles" as the folder suffix,
     * and no suffix when neither folder exists. It then stores the type's own name and the name it
     * depends on as "name" and "path" for prioritizeDependencies.
     */
    private static void setDependentFiles(String files, LinkedHashMap<String, LinkedHashMap<String, String>> loadFiles,
            LinkedHashMap<String, LinkedHashMap<String, String>> dependentFiles) {
        String loadFilesDirSuffix = "";
        if (new File(DEVROOT, LoadFromFile.LOAD_FILES).exists()) {
            loadFilesDirSuffix = File.separator + LoadFromFile.LOAD_FILES;
        } else {
            if (new File(DEVROOT, "loadfiles").exists()) {
                loadFilesDirSuffix = File.separator + "loadfiles";
            }
        }
        Document document = Tools
                .fileToDocument(new File(loadFiles.get(files).get("AbsolutePath").replace(
                        WTHOME.getAbsolutePath() + loadFilesDirSuffix, DEVROOT.getAbsolutePath() + loadFilesDirSuffix)),
                        WTHOME.getAbsolutePath(), PROPFILE);
        LinkedHashMap<String, String> temp = new LinkedHashMap<String, String>();
        String type = loadFiles.get(files).get("Type");
        // Three layouts are read for soft types: a WTTypeDefinitions root gives the first <name>
        // and <path>, an NmLoader without csvBeginTypeDefView gives the first csvnodeName and
        // csvparentHid, and anything else is read from the last csvBeginTypeDefView element.
        if (("Softtype".equals(type)) || ("SofttypeX20".equals(type))) {
            if (document.getDocumentElement().getNodeName().equalsIgnoreCase("WTTypeDefinitions")) {
                BIFLogger.writeline("    Is WTTypeDefinitions", BIFLogger.VERBOSE);
                temp.put("name", document.getElementsByTagName("name").item(0).getTextContent());
                temp.put("path", document.getElementsByTagName("path").item(0).getTextContent());
                BIFLogger.writeline("        Name: " + temp.get("name"), BIFLogger.VERBOSE);
                BIFLogger.writeline("        Path: " + temp.get("path"), BIFLogger.VERBOSE);
            } else if (document.getDocumentElement().getNodeName().equalsIgnoreCase("NmLoader")
                    && !Tools.docParseContains("csvBeginTypeDefView", document)) {
                BIFLogger.writeline("    Is Original NmLoader", BIFLogger.VERBOSE);
                temp.put("name", document.getElementsByTagName("csvnodeName").item(0).getTextContent());
                temp.put("path", document.getElementsByTagName("csvparentHid").item(0).getTextContent());
                BIFLogger.writeline("        Name: " + temp.get("name"), BIFLogger.VERBOSE);
                BIFLogger.writeline("        Path: " + temp.get("path"), BIFLogger.VERBOSE);
            } else {
                BIFLogger.writeline("    Is csvBeginTypeDefView", BIFLogger.VERBOSE);
                NodeList nl = document.getElementsByTagName("csvBeginTypeDefView");
                // nlSize is the index of the last element; the file is left out of dependentFiles
                // when it has fewer than two such elements, e.g. a single element gives nlSize 0.
                int nlSize = nl.getLength() - 1;
                if (nlSize < 1)
                    return;
                NodeList childNL = nl.item(nlSize).getChildNodes();
                for (int i = 0; i < childNL.getLength(); i++) {
                    if (childNL.item(i).getNodeName().equalsIgnoreCase("csvname")) {
                        temp.put("name", childNL.item(i).getTextContent());
                    } else if (childNL.item(i).getNodeName().equalsIgnoreCase("csvtypeParent")) {
                        temp.put("path", childNL.item(i).getTextContent());
                    }
                }
                BIFLogger.writeline("        Name: " + temp.get("name"), BIFLogger.VERBOSE);
                BIFLogger.writeline("        Path: " + temp.get("path"), BIFLogger.VERBOSE);
            }
        } else if ("Workflow".equals(type)) {
            // The workflow's own name is the first csvname child of the first
            // csvWfProcessTemplateBegin element.
            NodeList childNL = document.getElementsByTagName("csvWfProcessTemplateBegin").item(0).getChildNodes();
            String name = "";
            for (int i = 0; i < childNL.getLength(); i++) {
                if (childNL.item(i).getNodeName().equalsIgnoreCase("csvname")) {
                    name = childNL.item(i).getTextContent();
                    break;
                }
            }
            // Without a proxy template the path is the text "null", not a null value, so it takes
            // part in the substring test; with proxies, each proxy's csvname overwrites the path
            // and the last one found is kept.
            if (!Tools.docParseContains("csvWfProxyTemplateBegin", document)) {
                BIFLogger.writeline("    does NOT have a sub-workflow", BIFLogger.VERBOSE);
                temp.put("name", name);
                temp.put("path", "null");
                BIFLogger.writeline("        Name: " + temp.get("name"), BIFLogger.VERBOSE);
                BIFLogger.writeline("        Path: " + temp.get("path"), BIFLogger.VERBOSE);
            } else {
                BIFLogger.writeline("    Is csvWfProxyTemplateBegin", BIFLogger.VERBOSE);
                NodeList proxynl = document.getElementsByTagName("csvWfProxyTemplateBegin");
                for (int i = 0; i < proxynl.getLength(); i++) {
                    BIFLogger.writeline("    has " + (i + 1) + " sub-workflow", BIFLogger.VERBOSE);
                    NodeList proxyChildNL = proxynl.item(i).getChildNodes();
                    for (int j = 0; j < proxyChildNL.getLength(); j++) {
                        if (proxyChildNL.item(j).getNodeName().equalsIgnoreCase("csvname")) {
                            temp.put("name", name);
                            temp.put("path", proxyChildNL.item(j).getTextContent());
                            BIFLogger.writeline("\tName: " + temp.get("name"), BIFLogger.VERBOSE);
                            BIFLogger.writeline("\tPath: " + temp.get("path"), BIFLogger.VERBOSE);
                        }
                    }
                }
            }
        }
        // Files of other types, or layouts where nothing matched, get an empty map; its missing
        // path sends them to the end of the sorted list.
        dependentFiles.put(files, temp);
    }

    /**
     * Sets the Parameters to the load files
     * 
     * @param parameters
     * @param filePath
     * @return
     */
    private static LinkedHashMap<String, String> setParameters(LinkedHashMap<String, String> parameters,
            String filePath) {
        // For a key listed in COMPONENT each setting is taken from there or, when absent, from
        // setDefaultParameter one at a time; option is copied only when present, force defaults to
        // "false", and isCompdefed and order come from the component. An unlisted key, or a
        // missing COMPONENT, gets the full default set, which has no force, option or order.
        if (COMPONENT != null) {
            // if component.xml exist
            if (COMPONENT.containsKey(filePath)) {
                // if loadfile exist in component xml sequence

                if (COMPONENT.get(filePath).containsKey("username")) {
                    // if username is configured in component.xml
                    parameters.put("username", COMPONENT.get(filePath).get("username"));
                } else {
                    // if username is not configure default will be used
                    setDefaultParameter(parameters, "username", filePath);
                }

                if (COMPONENT.get(filePath).containsKey("password")) {
                    // if password is configured in component.xml
                    parameters.put("password", COMPONENT.get(filePath).get("password"));
                } else {
                    // if password is not configure default will be used
                    setDefaultParameter(parameters, "password", filePath);
                }

                if (COMPONENT.get(filePath).containsKey("containerPath")) {
                    // if container is configured in component.xml
                    parameters.put("containerPath", COMPONENT.get(filePath).get("containerPath"));
                } else {
                    // if container is not configure default will be used
                    setDefaultParameter(parameters, "containerPath", filePath);
                }

                if (COMPONENT.get(filePath).containsKey("desc")) {
                    // if desc is configured in component.xml
                    parameters.put("desc", COMPONENT.get(filePath).get("desc"));
                } else {
                    // if desc is not configure default will be used
                    setDefaultParameter(parameters, "desc", filePath);
                }

                if (COMPONENT.get(filePath).containsKey("option")) {
                    // if option for installation is configured in component.xml
                    parameters.put("option", COMPONENT.get(filePath).get("option"));
                }

                if (COMPONENT.get(filePath).containsKey("force")) {
                    parameters.put("force", COMPONENT.get(filePath).get("force"));
                } else {
                    parameters.put("force", "false");
                }

                if (COMPONENT.get(filePath).containsKey("skipUnresolvedConflicts")) {
                    // if skipUnresolvedConflicts is configured in component.xml
                    parameters.put("skipUnresolvedConflicts", COMPONENT.get(filePath).get("skipUnresolvedConflicts"));
                } else {
                    // if skipUnresolvedConflicts is not configure default will be used
                    setDefaultParameter(parameters, "skipUnresolvedConflicts", filePath);
                }

                if (COMPONENT.get(filePath).containsKey("overwriteValueConflicts")) {
                    // if overwriteValueConflicts is configured in component.xml
                    parameters.put("overwriteValueConflicts", COMPONENT.get(filePath).get("overwriteValueConflicts"));
                } else {
                    // if overwriteValueConflicts is not configure default will be used
                    setDefaultParameter(parameters, "overwriteValueConflicts", filePath);
                }
                // Marks the entry as configured in component.xml; the default set writes "false"
                // instead.
                parameters.put("isCompdefed", "true");

                // The component's order value is copied as is and may be null; component ordering
                // later overwrites it with a running count.
                parameters.put("order", COMPONENT.get(filePath).get("order"));
            } else {
                setDefaultParameter(parameters, "", filePath);
            }
        } else {
            setDefaultParameter(parameters, "", filePath);
        }
        return parameters;
    }

    /**
     * Sets default parameters for the given parameters
     * 
     * @param parameters
     * @param parameterToSet
     * @return
     */
    private static LinkedHashMap<String, String> setDefaultParameter(LinkedHashMap<String, String> parameters,
            String parameterToSet, String fileName) {
        // A complete defaults map is built on every call, even when only one value is copied. The
        // Type entry must already be in parameters, since the container default depends on it.
        LinkedHashMap<String, String> defaults = new LinkedHashMap<String, String>();
        defaults.put("desc", "Installation of " + fileName);
        defaults.put("isCompdefed", "false");
        defaults.put("overwriteValueConflicts", "true");
        defaults.put("skipUnresolvedConflicts", "true");
        String tempType = "";
        if (parameters.get("Type") != null) {
            tempType = parameters.get("Type");
        }
        // useAsDefaultContainer is the default for every type except the value mapped from
        // csvOrgContainer ("Organization"); without it, the type mapped from csvContainer uses
        // DEFAULTORG when that is not "/", and everything else gets "/".
        if ((get("useAsDefaultContainer") != null) && (!tempType.equals(LFTYPES.get("csvOrgContainer")))) {
            defaults.put("containerPath", get("useAsDefaultContainer"));
        } else if (((tempType.equals(LFTYPES.get("OrgAdmin"))) || (tempType.equals(LFTYPES.get("csvContainer")))) && (!DEFAULTORG.equals("/"))) {
            defaults.put("containerPath", DEFAULTORG);
        } else {
            defaults.put("containerPath", "/");
        }
        // Username and password come from useAsDefaultUsername and useAsDefaultPassword when set,
        // otherwise from fixed fallback values.
        if (get("useAsDefaultUsername") != null) {
            defaults.put("username", get("useAsDefaultUsername"));
        } else {
            defaults.put("username", "wcadmin");
        }
        if (get("useAsDefaultPassword") != null) {
            defaults.put("password", get("useAsDefaultPassword"));
        } else {
            defaults.put("password", "wcadmin");
        }
        // An empty name copies every default, overwriting any value already present; any other
        // name copies only that one value.
        if (parameterToSet.equals("")) {
            for (String param : defaults.keySet()) {
                parameters.put(param, defaults.get(param));
            }
        } else {
            parameters.put(parameterToSet, defaults.get(parameterToSet));
        }
        return parameters;
    }

    /**
     * gets the default organization of the system
     * 
     * @param loadfiles
     * @return default organization
     */
    private static String getDefaultOrg(LinkedHashMap<String, Boolean> loadfiles) {
        // Returns useAsDefaultContainer when it is set and "/" otherwise; the map passed in does
        // not change the result.
        String defaultOrg = "/";
        if ((defaultOrg == "/") && (get("useAsDefaultContainer") != null)) {
            defaultOrg = get("useAsDefaultContainer");
        }
        return defaultOrg;
    }

    /**
     * Verifies if the loadfile has already been loaded
     * 
     * @param loadFile
     * @return true/false
     */
    protected static boolean hasBeenLoaded(String loadFile) {
        // Keys without "loadFiles" in them are placed under loadFiles so they match exclusion
        // entries written from that folder: key "sub/a" becomes loadFiles/sub/a.
        Path loadFilePath;
        if (!loadFile.contains(LoadFromFile.LOAD_FILES)) {
            loadFilePath = Paths.get(LoadFromFile.LOAD_FILES, loadFile);
        } else {
            loadFilePath = Paths.get(loadFile);
        }

        String loadFilesExclusion = get("loadFilesExclusion");
        String[] excludedFiles = loadFilesExclusion.split(",");
        // Each exclusion entry loses a trailing ".xml" and is compared as a Path, so separators
        // are normalized but surrounding spaces are not: "loadFiles/sub/a.xml" matches key
        // "sub/a", while " loadFiles/sub/a.xml" does not. loadFilesExclusion must be set.
        for (String excludedFile : excludedFiles) {
            if (excludedFile.endsWith(XML_EXTENSION)) {
                // file is with .xml extension and we need to remove it
                excludedFile = excludedFile.substring(0, excludedFile.length() - EXTENSION_LENGTH);
            }
            Path excludedFilePath = Paths.get(excludedFile);
            if (excludedFilePath.equals(loadFilePath)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Loading each loadfile executing the command
     * 
     * @param loadFiles
     */
    protected static void loadTheLoadFiles(LinkedHashMap<String, LinkedHashMap<String, String>> loadFiles) {
        // Runs every entry in map order. Entries with cdtype go to LoadBac or LoadFlex; loadsets,
        // UNUSED entries, excluded unforced entries, the BIF.LOADORDER key and FileBasedSeriesOri
        // entries are skipped; the rest run as an external loader process built by commandBuilder.
        // Each result goes into Installed and the result buffers, and failed deployed files can be
        // deleted.
        BIFLogger.verbose("Starting loadTheLoadFiles...");

        // Failed files are deleted unless cleanFailedFiles is explicitly false.
        boolean cleanFailedFiles = true;

        // Set once a failed file is cleaned up under failOnError; from then on every remaining
        // entry is only deleted from WTHOME and never loaded.
        boolean deleteLoadFiles = false;

        File Deletefile = null;

        if (Tools.isFalse(get("cleanFailedFiles"))) {
            cleanFailedFiles = false;
        }

        if (!loadFiles.isEmpty()) {
            BIFMaster.printHeader(LoadFromFile.LOAD_FILES);
        }

        if ((USERORDERED) && (!loadFiles.isEmpty())) {
            BIFLogger
                    .info(" ======================= Prioritized by component order =======================\n");
        }

        ArrayList<File> toDelete = new ArrayList<File>();
        StringBuffer dontCopyFiles = new StringBuffer("");
        for (String currentKey : loadFiles.keySet()) {
            // The source path is rewritten from LOADFILESDIR's parent to WTHOME, so the deployed
            // copy is deleted: with LOADFILESDIR "/dev/loadFiles", "/dev/loadFiles/a.xml" becomes
            // WTHOME/loadFiles/a.xml.
            if (Tools.isTrue(get("failOnError")) && deleteLoadFiles) {
                String lf = loadFiles.get(currentKey).get("AbsolutePath");
                loadFiles.get(currentKey).put("AbsolutePath", lf.replace(LOADFILESDIR.getParent(), WTHOME.getAbsolutePath()));
                BIFLogger.info("Deleting loadFile: " + loadFiles.get(currentKey).get("AbsolutePath"));

                try {
                    Deletefile = new File(loadFiles.get(currentKey).get("AbsolutePath"));
                } catch (Exception e) {
                    BIFLogger.info("File not found  " + Deletefile);
                    BIFLogger.info("Error saved in debug log.");
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    BIFLogger.debug(errors.toString());
                }

                // Repeated files, whether "@BIF" keys or bases with sequenceSize, are queued for
                // deletion after the loop instead of being deleted now.
                if (currentKey.contains("@BIF") || loadFiles.get(currentKey).containsKey("sequenceSize")) {
                    toDelete.add(Deletefile);
                } else {
                    Tools.delete(Deletefile);
                }
                dontCopyFiles.append(Deletefile.getAbsolutePath() + ",");
                continue;
            } else {
                BIFLogger.debug("Checking: " + currentKey);
                // Only entries merged from BAC or Flex carry cdtype; a cdtype other than loadBac
                // or loadFlex falls through both branches and the entry is not loaded.
                String cdtype = loadFiles.get(currentKey).get("cdtype");
                if (cdtype != null) {
                    if (cdtype.equalsIgnoreCase("loadBac")) {
                        // validateLoadingBac returns false for UNUSED entries, the BIF.LOADORDER
                        // key, an option that excludes the install type, or an excluded file that
                        // is not forced.
                        boolean toRun = validateLoadingBac(loadFiles, currentKey);

                        if (toRun) {
                            String displayName = getDisplayName(loadFiles, currentKey);
                            boolean failError = false;

                            try {
                                boolean loaded = LoadBac.singleExecution(loadFiles.get(currentKey), currentKey);
                                // A false return stops the whole method under failOnError; an
                                // exception is recorded as a failure too, but never stops the run.
                                if (!loaded) {
                                    NOTIMPORTEDSUCCESSFUL.append(displayName.trim() + ",");
                                    loadFiles.get(currentKey).put("Installed", "false");

                                    if (Tools.isTrue(get("failOnError"))) {
                                        failError = true;
                                    }
                                } else {
                                    IMPORTEDSUCCESSFUL.append(displayName.trim() + ",");
                                    loadFiles.get(currentKey).put("Installed", "true");
                                }
                            } catch (Exception e) {
                                NOTIMPORTEDSUCCESSFUL.append(displayName.trim() + ",");
                                loadFiles.get(currentKey).put("Installed", "false");
                                BIFLogger.info("Error loading: " + currentKey);
                                BIFLogger.info("Exception: " + e);
                            }
                            // Returning here ends the whole method, which skips the queued
                            // deletions and the dontCopyDeletedLoadFiles update.
                            if (failError) {
                                return;
                            }
                        }
                    } else if (cdtype.equalsIgnoreCase("loadFlex")) {

                        // Flex entries follow the same rules as BAC entries, except that force
                        // does not override an exclusion.
                        boolean toRun = validateLoadingFlex(loadFiles, currentKey);

                        if (toRun) {
                            String displayName = getDisplayName(loadFiles, currentKey);
                            boolean failError = false;

                            try {
                                boolean loaded = LoadFlex.singleExecution(loadFiles.get(currentKey), currentKey);
                                if (!loaded) {
                                    NOTIMPORTEDSUCCESSFUL.append(displayName.trim() + ",");
                                    loadFiles.get(currentKey).put("Installed", "false");

                                    if (Tools.isTrue(get("failOnError"))) {
                                        failError = true;
                                    }
                                } else {
                                    IMPORTEDSUCCESSFUL.append(displayName.trim() + ",");
                                    loadFiles.get(currentKey).put("Installed", "true");
                                    BIFLogger.writeline("Check MethodServer logs for details.");
                                }
                            } catch (Exception e) {
                                NOTIMPORTEDSUCCESSFUL.append(displayName.trim() + ",");
                                loadFiles.get(currentKey).put("Installed", "false");
                                BIFLogger.info("Error loading: " + currentKey);
                                BIFLogger.info("Exception: " + e);
                            }
                            if (failError) {
                                return;
                            }
                        }
                    }
                } else {
                    // A loadset entry is never run itself, since its children have their own
                    // entries. After that, UNUSED entries and entries found in loadFilesExclusion
                    // without force are skipped.
                    boolean isLoadFileSet = loadFiles.get(currentKey).get("Type")
                            .equalsIgnoreCase(LFTYPES.get("loadFileList"));
                    if (isLoadFileSet) {
                        BIFLogger.verbose("_____________________________________________________________________");
                        BIFLogger.verbose("Name:        " + currentKey);

                        BIFLogger.verbose(Tools.formatString(
                                "\t" + currentKey + " is loadset so only its content will be loaded (this file will eb skipped). To force load for all loadfiles add 'forceExecute' flag for this set.")
                                .toString());
                        continue;
                    } else if (loadFiles.get(currentKey).containsKey("UNUSED")) {
                        continue;
                    } else if (skipLoadFile(loadFiles, currentKey)) {
                        if (!isLoadFileSet) {
                            BIFLogger.verbose("_____________________________________________________________________",
                                    new Object[] { 20 });
                            BIFLogger.verbose("Name:        " + currentKey);
                            BIFLogger.verbose(Tools
                                    .formatString("\t" + currentKey
                                            + " has already been loaded and is NOT forced using 'forceExecute' attribute.")
                                    .toString());
                        }
                        continue;
                    } else {
                        // Outside test runs the loader reads the deployed copy: the path is
                        // rewritten from LOADFILESDIR's parent to WTHOME and kept in the entry, so
                        // later deletion uses the same path.
                        if (!TAG.equalsIgnoreCase("Test")) {
                            String lf = loadFiles.get(currentKey).get("AbsolutePath");
                            loadFiles.get(currentKey).put("AbsolutePath",
                                    lf.replace(LOADFILESDIR.getParent(), WTHOME.getAbsolutePath()));
                        }
                        // The BIF.LOADORDER key takes the else branch at the end and is never
                        // loaded.
                        if (!currentKey.equalsIgnoreCase("BIF.LOADORDER")) {
                            String loadtype = loadFiles.get(currentKey).get("Type");
                            if (loadtype.equals("FileBasedSeriesOri")) {
                                continue;
                            }
                            // An entry without an option loads for every install type; one with an
                            // option needs userInstallType "all" or a match in its comma-separated
                            // list.
                            String installation = loadFiles.get(currentKey).get("option");
                            String uit = get("userInstallType");
                            BIFLogger.verbose("Installation Type: " + installation + "  Current Value: " + installation);
                            if (installation == null) {
                            } else if ((!uit.equalsIgnoreCase("all")) && (!Tools.containerContains(uit, installation.split(",")))) {
                                continue;
                            }
                            // Repeat runs report under the base name: "sub/a@BIF1" is shown and
                            // recorded as "sub/a".
                            String displayName = currentKey;
                            if (displayName.contains("@BIF")) {
                                displayName = displayName.substring(0, displayName.indexOf("@BIF"));
                            }
                            BIFLogger.info("_____________________________________________________________________");
                            BIFLogger.info("Name:        " + displayName);
                            BIFLogger.info("LoadPath:    " + loadFiles.get(currentKey).get("Path"));
                            BIFLogger.info("Description: " + loadFiles.get(currentKey).get("desc"));
                            BIFLogger.info("LoadType:    " + loadFiles.get(currentKey).get("Type"));
                            BIFLogger.info("Container:   " + loadFiles.get(currentKey).get("containerPath"));
                            BIFLogger.verbose("Location:    " + loadFiles.get(currentKey).get("AbsolutePath"));
                            BIFLogger.verbose("              ============= [Propeties] ============ ");

                            // Properties whose keys contain "pass" or "username", ignoring case,
                            // are left out of the log.
                            for (String tkey : loadFiles.get(currentKey).keySet()) {
                                if (!tkey.toLowerCase().contains("pass") && !tkey.toLowerCase().contains("username")) {
                                    BIFLogger.verbose("[" + tkey + "]:    '" + loadFiles.get(currentKey).get(tkey) + "'");
                                }
                            }
                            BIFLogger.verbose("              ============= [/Propeties] ============ ");
                            BIFLogger.info("");
                            boolean failError = false;

                            // Without a suitable container no process is started; the entry is
                            // recorded as failed in the "\n - name" format and can still be
                            // cleaned up below.
                            if (isSetContainer(currentKey, loadFiles)) {
                                try {
                                    // Unless userConfigured contains "load", an entry whose
                                    // dependencies are not installed is marked failed and listed
                                    // in DEPENDSUNSUCCESSFUL; the continue also skips the cleanup
                                    // below, so that file is not deleted.
                                    if (!Tools.propertyContainsValue(get("userConfigured"), "load")) {
                                        if (!Dependencies.dependenciesInstalled(loadFiles, currentKey)) {
                                            BIFLogger.info(
                                                    "NOT LOADED DUE TO DEPENDENCIES ON THE FOLLOWING LOADFILES NOT BEING INSTALLED:");
                                            BIFLogger.info(loadFiles.get(currentKey).get("failDepends"));
                                            loadFiles.get(currentKey).put("Installed", "false");
                                            DEPENDSUNSUCCESSFUL.append("\n" + currentKey);
                                            continue;
                                        } else if (loadFiles.get(currentKey).get("Dependencies") != null) {
                                            String[] depends = loadFiles.get(currentKey).get("Dependencies").split(",");
                                            BIFLogger.verbose("ALL DEPENDENCIES (" + depends.length + "):");
                                            for (String currentDepend : depends) {
                                                BIFLogger.verbose(" - " + currentDepend);
                                            }
                                        }
                                    }
                                    ProcessBuilder builder = commandBuilder(loadtype, loadFiles.get(currentKey));
                                    StringBuffer logString = new StringBuffer("");
                                    List<String> commands = builder.command();

                                    // passwords are masked before the command is logged
                                    boolean pwdFlag = false;
                                    // pwdFlag masks the argument that follows "-password",
                                    // "-password=" or "-p": a command [..., "-p", "x"] is logged
                                    // as "-p *****". Inline forms are masked in place.
                                    for (String x : commands) {
                                        if (pwdFlag) {
                                            logString.append("***** ");
                                            pwdFlag = false;
                                        } else if (x.toLowerCase().startsWith("-password=")) {
                                            logString.append("-password=***** ");
                                        } else if (x.contains("-Dcom.ptc.net.auth.password=")) {
                                            logString.append(x.substring(0, x.indexOf("-Dcom.ptc.net.auth.password="))
                                                    + "-Dcom.ptc.net.auth.password=***** ");
                                        } else {
                                            logString.append(x + " ");
                                        }
                                        if (x.equalsIgnoreCase("-password") || x.equalsIgnoreCase("-password=")
                                                || x.equalsIgnoreCase("-p")) {
                                            pwdFlag = true;
                                        }
                                    }
                                    BIFLogger.verbose("Command:    " + logString.toString().trim());
                                    BIFMaster.CUSTOM_LOGGER.addCommandExecutionToDetailsPart(commands, "");
                                    // The process output is read until end of stream; the exit
                                    // status is never read, so success is judged from the text
                                    // alone.
                                    Process process = builder.start();
                                    BufferedReader stdInput = new BufferedReader(
                                            new InputStreamReader(process.getInputStream()));
                                    BufferedReader errInput = new BufferedReader(
                                            new InputStreamReader(process.getErrorStream()));
                                    // stderr is read beside stdout, so a loader that fills either
                                    // pipe cannot stall
                                    CompletableFuture<List<String>> errLines = CompletableFuture
                                            .supplyAsync(() -> errInput.lines().collect(Collectors.toList()));

                                    String s = null;
                                    boolean importSuccuessful = true;
                                    boolean deleteAttributes = false;
                                    // Any stdout line containing one of the listed markers marks
                                    // the import as failed; e.g. "Error loading part" matches
                                    // "Error ", while "ERROR:" matches none of them. Reading
                                    // continues to the end so all output is logged.
                                    while ((s = stdInput.readLine()) != null) {
                                        BIFLogger.info(s);
                                        if (importSuccuessful && ((s.contains("Exception ")) || (s.contains("Error "))
                                                || (s.contains("could not be loaded")) || (s.contains("failed."))
                                                || (s.contains("Unexpected problem")) || (s.contains("ERROR "))
                                                || (s.contains("Unsuccessful create")))) {
                                            importSuccuessful = false;
                                        }
                                        // This message only adds the key to DELETEATTRIBUTES; it
                                        // does not affect success.
                                        if (s.contains("indicates to delete attributes")) {
                                            deleteAttributes = true;
                                        }
                                    }
                                    // join waits until the stderr reader has finished; any line on
                                    // stderr counts as a failure.
                                    for (String line : errLines.join()) {
                                        BIFLogger.info(line);
                                        importSuccuessful = false;
                                    }
                                    if (importSuccuessful) {
                                        IMPORTEDSUCCESSFUL.append(displayName.trim() + ",");
                                        loadFiles.get(currentKey).put("Installed", "true");
                                    } else {
                                        NOTIMPORTEDSUCCESSFUL.append(displayName.trim() + ",");
                                        loadFiles.get(currentKey).put("Installed", "false");
                                        if (Tools.isTrue(get("failOnError"))) {
                                            failError = true;
                                        }
                                    }
                                    if (deleteAttributes) {
                                        DELETEATTRIBUTES.append(currentKey.trim() + ",");
                                    }
                                } catch (Exception e) {
                                    NOTIMPORTEDSUCCESSFUL.append(displayName.trim() + ",");
                                    loadFiles.get(currentKey).put("Installed", "false");
                                    BIFLogger.writeline("Error loading: " + currentKey);
                                    BIFLogger.writeline("Exception: " + e);
                                }
                            } else {
                                NOTIMPORTEDSUCCESSFUL.append("\n - " + displayName);
                                loadFiles.get(currentKey).put("Installed", "false");
                                BIFLogger.info("\nLOAD PROCEEDURE WAS SKIPPED BECAUSE SUITABLE CONTAINER PATH WAS NOT DECLARED FOR TYPE: "
                                        + loadFiles.get(currentKey).get("Type"));
                            }

                            // A failed entry's deployed copy is deleted and recorded in
                            // dontCopyFiles unless cleanFailedFiles is false or this is a test
                            // run; under failOnError this also sets the delete-only latch for the
                            // remaining entries.
                            if (loadFiles.get(currentKey).get("Installed").equalsIgnoreCase("false")
                                    && cleanFailedFiles && !TAG.equalsIgnoreCase("Test")) {
                                BIFLogger.info("Deleting loadFile: " + loadFiles.get(currentKey).get("AbsolutePath"));
                                File file = new File(loadFiles.get(currentKey).get("AbsolutePath"));

                                if (Tools.isTrue(get("failOnError"))) {
                                    deleteLoadFiles = true;
                                }

                                // Repeated files are only queued, because their other "@BIF"
                                // entries still need the file later in this loop.
                                if (currentKey.contains("@BIF") || loadFiles.get(currentKey).containsKey("sequenceSize")) {
                                    toDelete.add(file);
                                } else {
                                    Tools.delete(file);
                                }
                                dontCopyFiles.append(file.getAbsolutePath() + ",");
                            }
                            // failError is only set under failOnError, so the loop moves on here
                            // to the next entry. Later entries take the delete-only branch only if
                            // the failed file was cleaned up above.
                            if (failError && Tools.isTrue(get("failOnError"))) {
                                continue;
                            }
                            if (failError) {
                                return;
                            }
                        } else {
                            continue;
                        }
                    }
                }
            }
        }
        // Queued files are deleted once every entry has run, so the "@BIF" entries of a file
        // still find it, and the dontCopyDeletedLoadFiles record is written with the whole buffer.
        for (File file : toDelete) {
            if (file.exists()) {
                Tools.delete(file);
            }
        }
        // The property is written even when empty, so deleteFailed sees only this run's list.
        put("-dontCopyDeletedLoadFiles", dontCopyFiles.toString());
    }

    /**
     * Skips an entry when hasBeenLoaded finds it in loadFilesExclusion and neither forceExecute
     * nor the entry's own force flag is "true".
     */
    private static boolean skipLoadFile(LinkedHashMap<String, LinkedHashMap<String, String>> loadFiles, String currentKey) {
        LinkedHashMap<String, String> loadFileMap = loadFiles.get(currentKey);
        return hasBeenLoaded(currentKey) && !isForced(loadFileMap);
    }

    /**
     * Both flags accept "true" in any letter case; a missing value counts as false.
     */
    private static boolean isForced(LinkedHashMap<String, String> loadFileMap) {
        String systemForceProperty = get("forceExecute");
        boolean systemForce = systemForceProperty != null && systemForceProperty.equalsIgnoreCase("true");
        String forceLoadFileProperty = loadFileMap.get("force");
        boolean loadFileForce = forceLoadFileProperty != null && forceLoadFileProperty.equalsIgnoreCase("true");
        return systemForce || loadFileForce;
    }

    /**
     * Verifies if the loading of the Flex Files should ocurr
     * 
     * @param loadFiles
     * @param currentKey
     * @return
     */
    private static boolean validateLoadingFlex(LinkedHashMap<String, LinkedHashMap<String, String>> loadFiles,
            String currentKey) {
        // Returns false for UNUSED entries, the BIF.LOADORDER key, an option that excludes the
        // current install type, or an entry marked by organizeLoadBACFiles; force is not consulted
        // here.
        if (loadFiles.get(currentKey).containsKey("UNUSED")) {
            return false;
        } else if (currentKey.equalsIgnoreCase("BIF.LOADORDER")) {
            return false;
        } else {
            String installation = loadFiles.get(currentKey).get("option");
            String uit = get("userInstallType");
            BIFLogger.writeline("Installation Type: " + installation + "  Current Value: " + installation, BIFLogger.VERBOSE);
            if (installation != null && ((!uit.equalsIgnoreCase("all")) && !Tools.containerContains(uit, installation.split(",")))) {
                return false;
            }

            if (loadFiles.get(currentKey).containsKey("loadBACFileLoaded")) {
                BIFLogger.writeline("_____________________________________________________________________", BIFLogger.VERBOSE);
                BIFLogger.writeline("Name:        " + currentKey, BIFLogger.VERBOSE);
                BIFLogger.writeline(Tools.formatString("  File " + currentKey + " has already been loaded.").toString(),
                        BIFLogger.VERBOSE);
                return false;
            } else {
                return true;
            }

        }
    }

    /**
     * Same checks as validateLoadingFlex, except that force "true" (compared case-sensitively)
     * lets an excluded BAC file run again.
     */
    private static boolean validateLoadingBac(LinkedHashMap<String, LinkedHashMap<String, String>> loadFiles,
            String currentKey) {
        if (loadFiles.get(currentKey).containsKey("UNUSED")) {
            return false;
        } else if (currentKey.equalsIgnoreCase("BIF.LOADORDER")) {
            return false;
        } else {
            String installation = loadFiles.get(currentKey).get("option");
            String uit = get("userInstallType");
            BIFLogger.writeline("Installation Type: " + installation + "  Current Value: " + installation, BIFLogger.VERBOSE);
            if (installation != null && ((!uit.equalsIgnoreCase("all")) && !Tools.containerContains(uit, installation.split(",")))) {
                return false;
            }

            if ((loadFiles.get(currentKey).containsKey("force") && loadFiles.get(currentKey).get("force").equals("true"))
                    || (!loadFiles.get(currentKey).containsKey("loadBACFileLoaded"))) {
                return true;
            } else {
                BIFLogger.writeline("_____________________________________________________________________", BIFLogger.VERBOSE);
                BIFLogger.writeline("Name:        " + currentKey, BIFLogger.VERBOSE);
                BIFLogger.writeline(Tools.formatString(
                        "BAC zip file " + currentKey
                                + " has already been loaded and is NOT forced using 'forceExecute' attribute.")
                        .toString(),
                        BIFLogger.VERBOSE);
                return false;
            }
        }
    }

    /**
     * @param loadFiles
     * @param currentKey
     * @return
     */
    private static String getDisplayName(LinkedHashMap<String, LinkedHashMap<String, String>> loadFiles,
            String currentKey) {
        // Returns the key cut at its first "@BIF", e.g. "pkg@BIF2" gives "pkg", and logs every
        // property on the way, masking values whose keys contain "pass".
        String displayName = currentKey;
        if (displayName.contains("@BIF")) {
            displayName = displayName.substring(0, displayName.indexOf("@BIF"));
        }
        BIFLogger.writeline("_____________________________________________________________________");

        Iterator<Map.Entry<String, String>> it = loadFiles.get(currentKey).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> element = it.next();
            if (element.getKey().toLowerCase().contains("pass")) {
                BIFLogger.writeline("Property[" + element.getKey() + "]:        *****");
            } else {
                BIFLogger.writeline("Property[" + element.getKey() + "]:        " + element.getValue());
            }
        }

        BIFLogger.writeline("_____________________________________________________________________");
        BIFLogger.writeline("Name:        " + displayName);
        BIFLogger.writeline("LoadPath:    " + loadFiles.get(currentKey).get("Path"));
        if (loadFiles.get(currentKey).containsKey("desc")) {
            BIFLogger.writeline("Description: " + loadFiles.get(currentKey).get("desc"));
        }
        BIFLogger.writeline("LoadType:    " + loadFiles.get(currentKey).get("Type"));
        BIFLogger.writeline("Username:    " + loadFiles.get(currentKey).get("username"));
        // The location line is always built from WTHOME/loadBACFiles and the entry's Path, also
        // for Flex entries.
        BIFLogger.writeline("Location:    " + BIFMaster.WTHOME + File.separator + "loadBACFiles" + File.separator
                + loadFiles.get(currentKey).get("Path"), BIFLogger.VERBOSE);

        BIFLogger.writeline("");
        return displayName;
    }
    
    /**
     * Returns true when some loadset reported by LoadFiles.getAllSetFiles lists a file equal to
     * currentKey (slashes normalized, four-character extension cut) and that loadset's own entry
     * is marked UNUSED. The loadset's key must exist in loadFiles, since its map is read without a
     * null check.
     */
    private static boolean parentSetUnused(LinkedHashMap<String, LinkedHashMap<String, String>> loadFiles, String currentKey) {
        boolean setUnused = false;
        HashMap<String, ArrayList<String>> allReadySets = LoadFiles.getAllSetFiles();
        for (String setFileName : allReadySets.keySet()) {
            for (String includedFile : allReadySets.get(setFileName)) {
                if (currentKey.replace("\\", "/").equals(
                        includedFile.replace("\\", "/").substring(0, includedFile.length() - EXTENSION_LENGTH))) {
                    if (loadFiles.get(setFileName.substring(0, setFileName.length() - EXTENSION_LENGTH)
                            .replace("/", File.separator)).containsKey("UNUSED")) {
                        setUnused = true;
                    }
                }
            }
        }
        return setUnused;
    }
    
    /**
     * Returns false only when currentKey equals one of the loadset names collected by
     * LoadFiles.collectAllFilesInSet and that loadset's option excludes the current
     * userInstallType. Each call parses component.xml again, always in install mode, and stores
     * the collected sets in loadFileReadySetsOption; when userConfigured lacks "load", an empty
     * list is passed.
     */
    private static boolean parentSetOptionMatched(LinkedHashMap<String, LinkedHashMap<String, String>> loadFiles, String currentKey) {
        boolean matched = true;
        ArrayList<String> devRootFiles = new ArrayList<String>();
        // Component names that lack ".xml" and ".csv" get ".xml", so they match the file names
        // collectAllFilesInSet expects.
        if (Tools.propertyContainsValue(get("userConfigured"), "load")) {
            ParseComponent component = new ParseComponent(DEVROOT, WTHOME, PACKAGEEXCLUDES, "install");
            LinkedHashMap<String, LinkedHashMap<String, String>> list = component.componentParse("load");
            for (String key : list.keySet()) {
                if (!key.endsWith(XML_EXTENSION) && !key.endsWith(".csv")) {
                    key += XML_EXTENSION;
                    devRootFiles.add(key);
                } else {
                    devRootFiles.add(key);
                }
            }

        }

        loadFileReadySetsOption = LoadFiles.collectAllFilesInSet(devRootFiles);
        for (String setFileName : loadFileReadySetsOption.keySet()) {
            if (currentKey.replace("\\", "/")
                    .equals(setFileName.replace("\\", "/").substring(0, setFileName.length() - EXTENSION_LENGTH))) {
                String installation = loadFiles.get(setFileName.substring(0, setFileName.length() - EXTENSION_LENGTH)
                        .replace("/", File.separator)).get("option");
                String uit = get("userInstallType");
                if (installation != null && ((!uit.equalsIgnoreCase("all")) && !Tools.containerContains(uit, installation.split(",")))) {
                    matched = false;
                }
            }
        }
        return matched;
    }
    
    /**
     * Check whether parent set file has force flag.
     * 
     * @param loadFiles
     * @param currentKey
     * @return true - Execute; false - check duplicates
     */
    private static boolean parentSetExecuteForce(LinkedHashMap<String, LinkedHashMap<String, String>> loadFiles, String currentKey) {
        // A true forceExecute returns at once; otherwise the force value of the last loadset
        // listing currentKey decides, and Boolean.valueOf turns a missing or non-"true" value into
        // false.
        boolean parentForceExecute = false;
        HashMap<String, ArrayList<String>> allReadySets = LoadFiles.getAllSetFiles();
        String systemForce = get("forceExecute");
        if (systemForce != null && systemForce.equalsIgnoreCase("true")) {
            parentForceExecute = true;
            return parentForceExecute;
        }
        for (String setFileName : allReadySets.keySet()) {
            for (String includedFile : allReadySets.get(setFileName)) {
                if (currentKey.replace("\\", "/").equals(includedFile.replace("\\", "/").substring(0, includedFile.length() - EXTENSION_LENGTH))) {
                    parentForceExecute = Boolean.valueOf(loadFiles.get(setFileName.substring(0, setFileName.length() - EXTENSION_LENGTH)
                            .replace("/", File.separator)).get("force"));
                }
            }
        }
        return parentForceExecute;
    }
    
    /**
     * True when a file reported by LoadFiles.getFileChangedInSet, with slashes normalized and its
     * four-character extension cut, equals currentKey; each match is logged.
     */
    private static boolean hasChangedInSet(String currentKey) {
        boolean hasChangedInSetFile = false;
        Set<String> allChangedFilesInSet = LoadFiles.getFileChangedInSet();
        if (allChangedFilesInSet.size() > 0) {
            for (String lf : allChangedFilesInSet) {
                if (lf.replace("\\", "/").substring(0, lf.length() - EXTENSION_LENGTH)
                        .equals(currentKey.replace("\\", "/"))) {
                    BIFLogger.writeline(currentKey + " configured in a loadFileSet changed, and will load separately...",
                            BIFLogger.VERBOSE);
                    hasChangedInSetFile = true;
                }
            }
        }
        return hasChangedInSetFile;
    }

    /**
     * Generates the command used to load the loadfiles
     * 
     * @param type
     * @param attributes
     * @return
     */
    protected static ProcessBuilder commandBuilder(String type, LinkedHashMap<String, String> attributes) {
        // Builds the loader command for one entry, starting with the launcher under WTHOME/bin.
        // LoadFileSet, WPTypeBasedPropertiesFile, Preference and QmlReport get their own loader
        // class and arguments; any other type uses the generic wt.load.LoadFromFile loader with
        // file, user, password and container path.
        ArrayList<String> loadFileCommand = new ArrayList<String>();
        if (type.equalsIgnoreCase("LoadFileSet")) {
            loadFileCommand.add(WTHOME + File.separator + "bin" + File.separator + "windchill");
            loadFileCommand.add("wt.load.LoadFileSet");
            loadFileCommand.add("-file");
            loadFileCommand.add(attributes.get("AbsolutePath"));
            loadFileCommand.add("-NOSERVERSTOP");
            loadFileCommand.add("-UAOps");
            loadFileCommand.add("-NoExit");
            loadFileCommand.add("-u");
            loadFileCommand.add(attributes.get("username"));
            loadFileCommand.add("-p");
            loadFileCommand.add(attributes.get("password"));
        } else if (type.equalsIgnoreCase("WPTypeBasedPropertiesFile")) {
            loadFileCommand.add(WTHOME + File.separator + "bin" + File.separator + "windchill");
            loadFileCommand.add("com.lorlevik.windchill.wp.WPTypeBasedPropertiesLoader");
            loadFileCommand.add("-load");
            loadFileCommand.add(attributes.get("AbsolutePath"));
            loadFileCommand.add("-u");
            loadFileCommand.add(attributes.get("username"));
            loadFileCommand.add("-p");
            loadFileCommand.add(attributes.get("password"));
        } else if (type.equalsIgnoreCase("Preference")) {
            loadFileCommand.add(WTHOME + File.separator + "bin" + File.separator + "windchill");
            loadFileCommand.add("wt.preference.ImportPreferences");
            // Preference imports pass each value in "-name=value" form, which is why
            // loadTheLoadFiles also masks arguments starting with "-password=".
            loadFileCommand.add("-importfile=" + attributes.get("AbsolutePath"));
            loadFileCommand.add("-user=" + attributes.get("username"));
            loadFileCommand.add("-password=" + attributes.get("password"));

            // The import level follows the container path: "/" gives site level, a path containing
            // "OrgContainer=" organization level, one containing "OrgContainer/" container level,
            // and any other path user level. containerPath must be set, since it is read without a
            // null check.
            if (attributes.get("containerPath").equalsIgnoreCase("/")) {
                loadFileCommand.add("-importSiteLevel");
            } else {
                if (attributes.get("containerPath").contains("OrgContainer=")) {
                    loadFileCommand.add("-importOrgLevel=" + attributes.get("containerPath"));
                } else if (attributes.get("containerPath").contains("OrgContainer/")) {
                    loadFileCommand.add("-importContainerLevel=" + attributes.get("containerPath"));
                } else {
                    loadFileCommand.add("-importUserLevel=" + attributes.get("containerPath"));
                }
            }
            if (attributes.get("overwriteValueConflicts") != null
                    && attributes.get("overwriteValueConflicts").equalsIgnoreCase("true")) {
                loadFileCommand.add("-overwriteValueConflicts");
            }
            if (attributes.get("skipUnresolvedConflicts") != null
                    && attributes.get("skipUnresolvedConflicts").equalsIgnoreCase("true")) {
                loadFileCommand.add("-skipUnresolvedConflicts");
            }
        } else if (type.equalsIgnoreCase("QmlReport")) {
            // The report name is the file name between the last separator and the last ".xml":
            // ".../reports/Summary.xml" gives "Summary".
            int beginIndex = attributes.get("AbsolutePath").lastIndexOf(File.separator) + 1;
            int endIndex = attributes.get("AbsolutePath").lastIndexOf(XML_EXTENSION);
            String reportName = attributes.get("AbsolutePath").substring(beginIndex, endIndex);
            loadFileCommand.add(WTHOME + File.separator + "bin" + File.separator + "windchill");
            // Credentials go to this loader as one --javaargs element with JVM system properties
            // instead of -u and -p options.
            loadFileCommand
                    .add("--javaargs=-Dcom.ptc.net.auth.user=" + attributes.get("username")
                            + " -Dcom.ptc.net.auth.password=" + attributes.get("password"));
            loadFileCommand.add("wt.query.template.LoadSingleReportTemplate");
            loadFileCommand.add(reportName);
            loadFileCommand.add("/System/Reports");
            loadFileCommand.add(attributes.get("AbsolutePath"));
            loadFileCommand.add(attributes.get("containerPath"));
            loadFileCommand.add("-replace");
        } else {
            loadFileCommand.add(WTHOME + File.separator + "bin" + File.separator + "windchill");
            loadFileCommand.add("wt.load.LoadFromFile");
            loadFileCommand.add("-d");
            loadFileCommand.add(attributes.get("AbsolutePath"));
            loadFileCommand.add("-u");
            loadFileCommand.add(attributes.get("username"));
            loadFileCommand.add("-p");
            loadFileCommand.add(attributes.get("password"));
            loadFileCommand.add("-CONT_PATH");
            loadFileCommand.add(attributes.get("containerPath"));
        }
        return new ProcessBuilder(loadFileCommand);
    }

    /**
     * Checks whether the loadfile is included by a loadset
     * 
     * @param allLoadFiles
     * @param loadFileKey
     * @return
     */
    private static boolean loadFileContainedInSet(LinkedHashMap<String, LinkedHashMap<String, String>> allLoadFiles, String loadFileKey) {
        // Returns false when parentSetUnused is true or parentSetOptionMatched is false. Otherwise
        // it returns true when any LoadFileSet entry lists a file whose entry has a parentPath
        // equal to loadFileKey. Every loadset document is parsed again on each call.
        boolean result = false;
        if (parentSetUnused(allLoadFiles, loadFileKey)) {
            return false;
        }
        if (!parentSetOptionMatched(allLoadFiles, loadFileKey)) {
            return false;
        }
        for (String currentKey : allLoadFiles.keySet()) {
            if (allLoadFiles.get(currentKey).get("Type").equalsIgnoreCase(LFTYPES.get("loadFileList"))) {
                Document lsDoc = Tools.fileToDocument(new File(allLoadFiles.get(currentKey).get("AbsolutePath")),
                        WTHOME.getAbsolutePath(), PROPFILE);
                NodeList loadFileNodeList = lsDoc.getElementsByTagName("loadFile");
                for (int i = 0; i < loadFileNodeList.getLength(); i++) {
                    String fileName = Tools.loadFileSeparated(
                            loadFileNodeList.item(i).getAttributes().getNamedItem("filename").getNodeValue());

                    BIFLogger.writeline("fileName reference is: " + fileName, BIFLogger.DEBUG);
                    // The last four characters are cut from the filename attribute, so it is
                    // expected to end in ".xml": "sub/a.xml" gives "sub/a".
                    String file = fileName.substring(0, fileName.length() - EXTENSION_LENGTH);
                    BIFLogger.writeline("file reference is: " + file, BIFLogger.DEBUG);
                    // Listed files without an entry, or entries without a parentPath (top-level
                    // entries), never match.
                    if (allLoadFiles != null && allLoadFiles.get(file) != null
                            && allLoadFiles.get(file).get("parentPath") != null) {
                        String fileparent = allLoadFiles.get(file).get("parentPath");
                        if (fileparent.equals(loadFileKey)) {
                            result = true;
                            break;
                        }
                    }
                }
                if (result) {
                    return result;
                }

            }

        }

        return result;
    }

    /**
     * Checks whether an active loadset includes the given loadfile
     * 
     * @param allLoadFiles
     * @param loadFileKey
     * @return
     */
    private static boolean loadFileSetContainsFile(LinkedHashMap<String, LinkedHashMap<String, String>> allLoadFiles,
            String loadFileKey) {
        // Returns true when an active loadset lists loadFileKey: loadsets whose option excludes
        // the install type or that are marked UNUSED are passed over, and names are compared in
        // Tools.fileSeparated form, without regard to case, after cutting ".xml".
        boolean result = false;

        for (String currentKey : allLoadFiles.keySet()) {
            if (allLoadFiles.get(currentKey).get("Type").equalsIgnoreCase(LFTYPES.get("loadFileList"))) {
                String installation = allLoadFiles.get(currentKey).get("option");
                String uit = get("userInstallType");
                BIFLogger.writeline("Installation Type: " + installation + "  Current Value: " + installation, BIFLogger.VERBOSE);
                if (installation == null) {
                } else {
                    if ((!uit.equalsIgnoreCase("all"))
                            && (!Tools.containerContains(uit, installation.split(",")))) {
                        continue;
                    }
                }
                if (allLoadFiles.get(currentKey).containsKey("UNUSED")) {
                    continue;
                }
                Document lsDoc = Tools.fileToDocument(new File(allLoadFiles.get(currentKey).get("AbsolutePath")),
                        WTHOME.getAbsolutePath(), PROPFILE);
                NodeList loadFileNodeList = lsDoc.getElementsByTagName("loadFile");
                for (int i = 0; i < loadFileNodeList.getLength(); i++) {
                    String fileName = Tools.fileSeparated(
                            loadFileNodeList.item(i).getAttributes().getNamedItem("filename").getNodeValue());
                    fileName = fileName.substring(0, fileName.length() - EXTENSION_LENGTH);
                    if (Tools.fileSeparated(loadFileKey).equalsIgnoreCase(fileName)) {
                        result = true;
                        break;
                    }
                }
                if (result) {
                    return result;
                }

            }
        }

        return result;
    }

    /**
     * Marks the loadfiles that are loaded by a loadset. Needs the complete map, so it can't be done while the entries
     * are created.
     */
    public static LinkedHashMap<String, LinkedHashMap<String, String>> loadSetLoadFileCompare(
            LinkedHashMap<String, LinkedHashMap<String, String>> loadFiles) {
        // Runs only when userConfigured does not contain "load"; the map is changed in place, and
        // keys that loadFileContainedInSet matches get loadFileSetLoaded=true, which keeps them
        // out of the validation list and out of unused-file deletion.
        Set<String> keys = loadFiles.keySet();
        if (!Tools.propertyContainsValue(get("userConfigured"), "load")) {
            for (String loadfile : keys) {
                if (loadFileContainedInSet(loadFiles, loadfile) == true) {
                    loadFiles.get(loadfile).put("loadFileSetLoaded", "true");
                    BIFLogger.writeline("LoadFile: " + loadfile + " is loaded by a loadFileSet", BIFLogger.VERBOSE);
                }
            }
        }
        return loadFiles;
    }

    /**
     * Deletes the loadfiles recorded in -dontCopyDeletedLoadFiles
     */
    public static void deleteFailed() {
        // Deletes each path that loadTheLoadFiles stored as a comma-separated list in
        // -dontCopyDeletedLoadFiles; nothing happens when the property is missing or empty.
        String fileProp = get("-dontCopyDeletedLoadFiles");
        if ((fileProp != null) && (fileProp.length() > 0)) {
            ArrayList<String> files = Tools.split(fileProp, ",");
            for (String file : files) {
                Tools.delete(new File(file));
            }
        }
    }

    /**
     * Parse the component.xml to check for user defined types for loading
     */
    protected static void userDefinedTypes() {
        // Reads the "loadType" entries of component.xml and inserts each custom tag into the list
        // of built-in tags: before or after the first or last tag of the "ootb" type when a
        // position is given, otherwise after the last tag of its own type. LFTYPES is then rebuilt
        // in that order, so detection and type ordering see custom tags at those points. With an
        // empty result nothing changes.
        ParseComponent component = new ParseComponent(DEVROOT, WTHOME, PACKAGEEXCLUDES, TAG);
        LinkedHashMap<String, LinkedHashMap<String, String>> loadType = component.componentParse("loadType");
        if (loadType.isEmpty()) {
            return;
        }
        ArrayList<String> types = new ArrayList<String>();

        for (String currentTags : LFTYPES.keySet()) {
            types.add(currentTags);
        }
        // A custom tag with type "Group" and no position lands just after csvGroup, the last tag
        // whose value is "Group", and so before csvUserGroup; tags inserted earlier have no
        // LFTYPES value yet and never serve as anchors.
        for (String tagName : loadType.keySet()) {
            String installation = loadType.get(tagName).get("option");
            String uit = get("userInstallType");
            BIFLogger.writeline("Installation Type: " + installation + "  Current Value: " + installation, BIFLogger.VERBOSE);
            if (installation != null && (!uit.equalsIgnoreCase("all"))
                    && (!Tools.containerContains(uit, installation.split(",")))) {
                continue;
            }
            if (loadType.get(tagName).get("position") != null) {
                types.add(getInsertPosition(types, loadType.get(tagName).get("ootb"),
                        loadType.get(tagName).get("position")), tagName);
            } else {
                types.add(getInsertPosition(types, loadType.get(tagName).get("type"), "after"), tagName);
            }
        }
        // Tags already in LFTYPES keep their built-in value; new tags take their configured type
        // and are also put in CUSTOMTYPES, which classification checks first.
        LinkedHashMap<String, String> userTypes = new LinkedHashMap<String, String>();
        for (String tagName : types) {
            if (LFTYPES.get(tagName) == null) {
                userTypes.put(tagName, loadType.get(tagName).get("type"));
                CUSTOMTYPES.put(tagName, loadType.get(tagName).get("type"));
            } else {
                userTypes.put(tagName, LFTYPES.get(tagName));
            }
        }
        // LFTYPES is replaced by a new map, so a later call starts from the merged list.
        LFTYPES = userTypes;
    }

    private static int getInsertPosition(ArrayList<String> types, String keyValue, String position) {
        // Defaults to the end of the list. "before" returns the index of the first tag with the
        // matching type, "after" the index just past the last match, and add(index, tag) puts the
        // new tag at that index. For [A, B, C] with B matching "after" returns 2 and gives
        // [A, B, new, C].
        int result = types.size();

        if (position.equalsIgnoreCase("before")) {
            for (String current : types) {
                if (keyValue.equalsIgnoreCase(LFTYPES.get(current))) {
                    result = types.indexOf(current);
                    break;
                }
            }
        } else if (position.equalsIgnoreCase("after")) {
            for (int i = result - 1; i >= 0; i--) {
                if (keyValue.equalsIgnoreCase(LFTYPES.get(types.get(i)))) {
                    result = i + 1;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Deletes the WTHOME copies of unused files, except in test runs or when ignoreUnusedLoadFiles
     * is true, and publishes their names as -UNUSEDFILES.
     */
    private static void configureUnusedLoadFiles(LinkedHashMap<String, LinkedHashMap<String, String>> loadFiles) {

        boolean isTestExecution = TAG.equalsIgnoreCase("Test");

        boolean ignorePhysicalDelete = Tools.isTrue(get("ignoreUnusedLoadFiles"));

        if (!isTestExecution && !ignorePhysicalDelete) {
            // Flex files are keyed by their file name in the merged map: they are loaded, not unused.
            unUsedFiles.removeAll(loadFiles.keySet());
            // Entries marked UNUSED during ordering are added unless a loadset loads them or they
            // were marked excludeOption along with their parent.
            for (String load : loadFiles.keySet()) {
                if (loadFiles.get(load).containsKey("UNUSED") && !loadFiles.get(load).containsKey("loadFileSetLoaded")
                        && !loadFiles.get(load).containsKey("excludeOption") && !unUsedFiles.contains(load)) {
                    unUsedFiles.add(load);
                }
            }
            if (unUsedFiles.isEmpty()) {
                return;
            }
            boolean deleteHeader = true;
            for (String unused : unUsedFiles) {

                if (deleteHeader) {
                    BIFLogger.writeline("\n -------------- Deleting Unused LoadFiles --------------", BIFLogger.DEBUG);
                    deleteHeader = false;
                }

                String fileName = null;
                // Entries in the map are deleted at their path rewritten from LOADFILESDIR's
                // parent to WTHOME; other names are taken as relative to WTHOME/loadFiles, so
                // "sub/x.xml" becomes WTHOME/loadFiles/sub/x.xml.
                if (loadFiles.get(unused) != null) {
                    fileName = loadFiles.get(unused).get("AbsolutePath").replace(LOADFILESDIR.getParent(),
                            WTHOME.getAbsolutePath());
                } else {
                    fileName = WTHOME.getAbsolutePath() + File.separator + LoadFromFile.LOAD_FILES + File.separator + unused;
                }
                BIFLogger.writeline(" - " + fileName, BIFLogger.DEBUG);
                Tools.delete(new File(fileName));
            }
            if (unUsedFiles.size() > 0) {
                put("-UNUSEDFILES", Tools.arrayListToString(unUsedFiles, ','));
            }
        }
    }

    /**
     * Builds one parameter map per <loadFile> element of a loadset, keyed by the included file's
     * parsed document. Each map holds the included file's Type, all attributes of the element, the
     * loadset root's containerPath when the element has none, and any missing key copied from
     * orignalParam. Parser setup or parse errors are thrown to the caller.
     */
    public static LinkedHashMap<Document, LinkedHashMap<String, String>> getLoadFileSetIncludedFiles(Document document,
            LinkedHashMap<String, String> orignalParam) throws Exception {
        LinkedHashMap<Document, LinkedHashMap<String, String>> loadFileSetIncludedFiles = new LinkedHashMap<Document, LinkedHashMap<String, String>>();
        NodeList loadFileIncludedList = document.getElementsByTagName("loadFile");
        if (loadFileIncludedList != null) {
            for (int i = 0; i < loadFileIncludedList.getLength(); i++) {
                LinkedHashMap<String, String> nodeParam = new LinkedHashMap<String, String>();
                Node loadFileNode = loadFileIncludedList.item(i);
                NamedNodeMap nnm = loadFileNode.getAttributes();
                // The included file is looked up as loadsDir + separator + filename, with no
                // ".xml" appended.
                String fileName = loadFileIncludedList.item(i).getAttributes().getNamedItem("filename").getNodeValue();
                File includedFile = new File(get("loadsDir") + File.separator + fileName);
                Document includedDocument = Tools.fileToDocument(includedFile, WTHOME.getAbsolutePath(), PROPFILE);
                // There is no break here, so the last LFTYPES key found in the document sets the
                // Type, unlike createLoadFileEntry, where the first match wins.
                for (String type : LFTYPES.keySet()) {
                    if (Tools.docParseContains(type, includedDocument)) {
                        BIFLogger.writeline("type in LFTYPES: " + LFTYPES.get(type), BIFLogger.VERBOSE);
                        nodeParam.put("Type", LFTYPES.get(type));
                    }
                }
                BIFLogger.writeline("param in loadFileSet:::::::", BIFLogger.VERBOSE);
                for (int j = 0; j < nnm.getLength(); j++) {
                    BIFLogger.writeline(nnm.item(j).getNodeName() + ": " + nnm.item(j).getNodeValue(), BIFLogger.VERBOSE);
                    nodeParam.put(nnm.item(j).getNodeName(), nnm.item(j).getNodeValue());
                }

                // The loadset file is parsed again with a plain builder to read its root
                // containerPath, which only applies when the element has no containerPath of its
                // own.
                if (!(nodeParam.keySet().contains("containerPath")) && orignalParam.get("AbsolutePath") != null) {
                    String fileAbsolutePath = orignalParam.get("AbsolutePath");
                    BIFLogger.writeline("AbsolutePath for LoadFileSet: " + fileAbsolutePath, BIFLogger.VERBOSE);
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    // Every external entity or DTD reference resolves to a bare XML declaration,
                    // so the parse does not read those resources.
                    db.setEntityResolver(new EntityResolver() {
                        @Override
                        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                            return new InputSource(
                                    new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
                        }
                    });

                    Document doc = db.parse(fileAbsolutePath);
                    Node root = doc.getDocumentElement();
                    if (root.getAttributes().getNamedItem("containerPath") != null) {
                        String generalPath = root.getAttributes().getNamedItem("containerPath").getNodeValue();
                        BIFLogger.writeline("containerPath for fileIncluded in FileSet: " + generalPath, BIFLogger.VERBOSE);
                        nodeParam.put("containerPath", generalPath);
                    }
                }
                for (String orignalKey : orignalParam.keySet()) {
                    // adding the original param like username, password, option from the component.xml if they are not
                    // present in loadFileSet
                    if (!nodeParam.keySet().contains(orignalKey)) {
                        BIFLogger.writeline("the value for parameter " + orignalKey
                                + " from component.xml on included file is: " + orignalParam.get(orignalKey),
                                BIFLogger.VERBOSE);
                        nodeParam.put(orignalKey, orignalParam.get(orignalKey));
                    }
                }
                loadFileSetIncludedFiles.put(includedDocument, nodeParam);
            }
        }

        return loadFileSetIncludedFiles;
    }

    /**
     * Sets up install mode without validation and, when the directories are set, PROPFILE and
     * COMPONENT, then builds and marks the entries just as execution does. It does not run
     * userDefinedTypes or set DEFAULTORG, so the current static values are used, and
     * organizeLoadFiles runs even when a directory is unset.
     */
    public static LinkedHashMap<String, LinkedHashMap<String, String>> invokeLoadSetLoadFileCompare(
            LinkedHashMap<String, Boolean> unprocessed) {
        String loadDirectory = get("loadsDir");
        if (loadDirectory != null) {
            LOADFILESDIR = new File(loadDirectory);
        }
        TAG = "install";
        VFEXECUTE = false;
        if (DEVROOT != null && WTHOME != null && LOADFILESDIR != null) {
            PROPFILE = new File(get("-BIFLocation"),
                    ("java" + File.separator + "sdk" + File.separator + "sdk.properties"));

            ParseComponent component = new ParseComponent(DEVROOT, WTHOME, PACKAGEEXCLUDES, TAG);
            COMPONENT = component.componentParse("load");

        }
        return loadSetLoadFileCompare(organizeLoadFiles(unprocessed));

    }

    /**
     * Linear scan comparing each element without regard to case; a null s never matches, as
     * equalsIgnoreCase returns false for null.
     */
    public static boolean hashSetContainsIgnoreCase(HashSet<String> set, String s) {
        Iterator<String> iterator = set.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }
}
