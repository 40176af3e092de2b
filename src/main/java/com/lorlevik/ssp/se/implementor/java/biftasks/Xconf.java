/*
 * Applies the xconf configuration of a build through the xconfmanager command found under
 * WTHOME/bin. It gathers the .xconf files under DEVROOT and reads the xconf component entries
 * through ParseComponent into COMPONENT. From these it declares files, adds site references, sets,
 * appends to, resets and undefines properties, and then propagates. execution is the only public
 * entry and must run first, because it sets SITEFILE, XCONFCOMMAND and COMPONENT, which every mode
 * reads. siteMode runs before declareMode because it fills SITEMODE, which declareMode uses to
 * skip site files. Each mode checks site.xconf or declarations.xconf through xconfContains before
 * acting, reports results and failures with put, and raises SITEUPDATED or PROPAGATE, which decide
 * whether propagation runs.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.BufferedOutputRedirector;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs the xconf task: xconf files found under DEVROOT are declared and the site, siteEntry, add, reset and
 * undefine modes from the xconf component files are applied through the xconfmanager command, after which
 * the changes are propagated.
 */
public class Xconf extends BIFMaster {

    /**
     * Maps each component entry key to its attribute map (mode, file, value, target, force,
     * option, property), in the order ParseComponent returned them. It is null until execution
     * fills it, and every mode calls isEmpty or keySet on it without a null check, so execution
     * must have run componentParse first.
     */
    protected static LinkedHashMap<String, LinkedHashMap<String, String>> COMPONENT = null;

    /**
     * Full path of the xconfmanager launcher, set by initializeXCONFCOMMAND. It stays empty until
     * then, and every ProcessBuilder in this class starts it as the program.
     */
    private static String XCONFCOMMAND = "";

    /**
     * Relative paths of the site-mode files, filled by siteMode and read by declareMode so that a
     * file referenced from site.xconf is not also declared with -i. It is static and the shown
     * code only adds to it, so entries from one run remain for later runs in the same JVM.
     */
    private static ArrayList<String> SITEMODE = new ArrayList<>();
    /**
     * Target of the site.xconf rewrite in siteMode. It is assigned here from WTHOME when the class
     * loads and assigned again at the start of execution, so it follows the WTHOME value at run
     * time.
     */
    private static File SITEFILE = new File(WTHOME, "site.xconf");
    /**
     * Set to true by any mode that writes site.xconf or runs a command against it; execution turns
     * it into the -siteChanged flag and a propagation.
     */
    private static boolean SITEUPDATED = false;
    /**
     * Set by declareMode once its -i command has run, and by execution when SITEUPDATED is true;
     * if it is true at the end of execution, xconfPropagate runs.
     */
    private static boolean PROPAGATE = false;
    /**
     * Charset for reading and writing site.xconf when the classEncoding property is not set.
     */
    private static String DEFAULTENCODING = "UTF-8";
    /**
     * Phrases handed to every BufferedOutputRedirector; each method treats a false result flag
     * from either redirector as a failed xconfmanager run.
     */
    private static String[] ERRORPHRASES = {"ERROR ","Error ","Exception "};
    /**
     * Guards the one-time header: display prints it on the first call and clears this flag, so
     * later calls print nothing.
     */
    private static boolean DISPLAY = true;

    private static void display()
    {
        if (DISPLAY)
        {
            printHeader("xconf");
            DISPLAY = false;
        }
    }

    /**
     * Initialize the windows/Unix differences
     */
    protected static void initializeXCONFCOMMAND()
    {
        // os.name picks the launcher: on Windows the .bat script, elsewhere the script with no
        // extension, both under WTHOME/bin.
        if (get("os.name").contains("Windows")) {
            XCONFCOMMAND = WTHOME + File.separator + "bin" + File.separator + "xconfmanager.bat";
        } else {
            XCONFCOMMAND = WTHOME + File.separator + "bin" + File.separator + "xconfmanager";
        }
    }

    /**
     *
     * @param key
     * @return results
     */
    private static String singlePropertyTransform(String key)
    {
        // Cuts the key at the first @BIF, so a.b.c@BIF2 becomes a.b.c and a key without @BIF is
        // returned unchanged. The xconfmanager commands receive this stripped name.
        String result = key;
        if (result.contains("@BIF"))
        {
            result = result.substring(0, key.indexOf("@BIF"));
        }
        return result;
    }

    /**
     * Execute the entire xconf task
     *
     * @throws Exception
     */
    public static void execution() throws Exception {
        // A true -BIFRecoveryXconf value skips the whole task, including the targetsExecuted
        // record at the end.
        if(Tools.isTrue(get("-BIFRecoveryXconf")))
        {
            return;
        }
        SITEFILE = new File(WTHOME, "site.xconf");
        // XCONFCOMMAND must be set before any mode runs, since each mode builds its command list
        // from it.
        initializeXCONFCOMMAND();

        // Create list of xconf files to be added declaration mode
        ArrayList<File> xconfsTemp = getFiles(DEVROOT,".xconf");

        // site.xconf and declarations.xconf directly under DEVROOT are dropped from the
        // candidates. The test is File equality, so files with those names in subfolders stay in
        // the list.
        if (xconfsTemp.contains(new File(DEVROOT,"site.xconf")))
        {
            xconfsTemp.remove(new File(DEVROOT,"site.xconf"));
        }

        if (xconfsTemp.contains(new File(DEVROOT,"declarations.xconf")))
        {
            xconfsTemp.remove(new File(DEVROOT,"declarations.xconf"));
        }

        ArrayList<File> xconfs = new ArrayList<>();
        for (File f : xconfsTemp)
        {
            // Every file whose absolute path begins with the DEVROOT/wtSafeArea path is left out,
            // so nothing kept in that area is declared.
            if (!f.getAbsolutePath().startsWith(new File(DEVROOT,"wtSafeArea").getAbsolutePath()))
            {
                xconfs.add(f);
            }
        }

        // Find all xconf.component files and process/store them in a linkedhasmap
        ParseComponent component = new ParseComponent(DEVROOT,WTHOME,PACKAGEEXCLUDES);
        // The installation type goes to the parser. The same userInstallType is checked again for
        // each entry in siteMode and declareMode against its option attribute.
        component.setInstallation(get("userInstallType"));

        // The modes below use this result without a null check, so componentParse is relied on to
        // return a map, which may be empty.
        COMPONENT = component.componentParse("xconf");

        // siteMode runs first because it fills SITEMODE, which declareMode reads to skip site
        // files.
        siteMode();
        // With no candidate files declareMode is not called at all, so neither -declaredXConfs nor
        // -DeclarationXconfError is written.
        if(!xconfs.isEmpty()) {
            declareMode(xconfs);
        }
        // Each remaining mode runs whatever earlier modes returned. Their return values are
        // ignored here, because each mode reports its own failures through put and error.
        siteEntryMode();
        addMode();
        resetMode();
        undefineMode();

        // Any change to site.xconf sets -siteChanged and forces propagation.
        if(SITEUPDATED){
            put("-siteChanged", "true");
            PROPAGATE = true;
        }

        // Propagation also runs when the xconfChanged property is true, even if this run changed
        // nothing.
        if(PROPAGATE || Tools.isTrue(get("xconfChanged"))) {
            xconfPropagate();
        }

        // Records the task as executed once all modes have returned, whatever their results.
        targetsExecuted("xconf");
    }


    /**
     * Check for any changes needed in xconf files
     *
     * @param filename
     * @param tagtype
     * @param properties
     * @return result
     */
    private static boolean xconfContains(String filename, String tagtype, LinkedHashMap<String, String> properties)
    {
        // Check if the following property exists in the given xconf file
        // already

        boolean result = false;
        // filename is resolved under WTHOME and the document is parsed again on every call, so
        // changes that earlier commands in this run wrote to disk are seen.
        File xconfFile = new File(WTHOME, filename);

        // The sdk.properties file under the BIF location is passed to Tools.fileToDocument
        // together with WTHOME; this class uses the same three arguments wherever it parses an
        // xconf file.
        File propFile = new File(get("-BIFLocation"), "java" + File.separator + "sdk" + File.separator + "sdk.properties");
        Document doc = Tools.fileToDocument(xconfFile, WTHOME.getAbsolutePath(), propFile);
        String systemForce = get("forceExecute");
        String force = properties.get("force");
        BIFLogger.verbose("Filename: " + filename + "\tForce: " + force + "\tSystemForce: " + systemForce);
        // A true forceExecute, or a true force attribute on the entry, makes the method report no
        // match, so the caller runs its command even if the entry already exists.
        if (systemForce != null && systemForce.equalsIgnoreCase("true"))
        {
            result = false;
        }
        else if (force != null && force.equalsIgnoreCase("true"))
        {
            result = false;
        }
        else
        {
            // Without forcing, the force key is removed so it is not matched as an attribute.
            // Callers put force in even when the entry has none, which leaves a null under the
            // key; the removal also changes the caller's map.
            if(properties.containsKey("force"))
            {
                properties.remove("force");
            }
            // Every element with the given tag is a candidate, and one matching candidate is
            // enough.
            NodeList configurations = doc.getElementsByTagName(tagtype); // Find
            // all
            // of
            // this
            // node
            for (int i = 0; i < configurations.getLength(); i++) {
                Node current = configurations.item(i);
                // Elements without attributes are skipped and can never match.
                if (current.hasAttributes()) {
                    boolean allAttrEqual = true;
                    NamedNodeMap attributes = current.getAttributes(); // Gets
                    // all
                    // of
                    // the
                    // attributes
                    // that
                    // are
                    // a
                    // part
                    // of
                    // the
                    // current
                    // node
                    for (String property : properties.keySet()) {
                        // Each property must match an attribute of the same name, with names and
                        // values compared ignoring case and values passed through
                        // Tools.fileSeparated first. Example: name=a.b and value=x match <Property
                        // name="a.b" value="X" targetFile="t"/>, because the extra targetFile
                        // attribute is not required by the map.
                        String propertyValue = Tools.fileSeparated(properties.get(property));
                        boolean attributesEqual = false;
                        for (int j = 0; j < attributes.getLength(); j++) {
                            Node attribute = attributes.item(j);
                            String attributeValue = Tools.fileSeparated(attribute.getNodeValue());
                            if (attribute.getNodeName().equalsIgnoreCase(property)) {
                                if (attributeValue.equalsIgnoreCase(propertyValue)) {
                                    BIFLogger.verbose("\tAttribute found: " + property + " - With value: "
                                            + Tools.fileSeparated(properties.get(property)));
                                    attributesEqual = true;
                                    break;
                                }
                            }
                        }
                        // The first missing or different property rejects this element, and the
                        // search moves to the next one.
                        if (!attributesEqual) {
                            allAttrEqual = false;
                            break;
                        }
                    }
                    // An element that carries all requested properties means the entry is already
                    // present.
                    if (allAttrEqual) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }



    /**
     * Add files to declarations.xconf
     *
     * @param xconfs
     * @return result
     */
    private static Boolean declareMode(ArrayList<File> xconfs)
    {
        // We check if the file name that we are going to add exists in
        // declarations.xconf already. if that's the case remove it from the
        // list of xconf files
        // Then, if the list of xconf files is not empty we add them by using
        // -i
        // In addition, Log all the possible problems.

        boolean result = true;
        // Holds the final comma-separated -i argument; it is written to -declaredXConfs only when
        // result stays true.
        String declarecXconfs = null;

        BIFLogger.info("");
        BIFLogger.info("declareMode XCONF ... ");

        // The following will hold all of the xconf files which have not been
        // declared
        // This will be returned for the error message
        ArrayList<String> xconfNames = new ArrayList<String>();

        BIFLogger.info("");

        // Write all xconfs to internal arraylist for checking.
        for (File e : xconfs)
        {
            // Each candidate becomes a path relative to DEVROOT by cutting the DEVROOT prefix and
            // then goes through Tools.fileSeparated. These relative names are used in every later
            // comparison and in the -i argument.
            String x = Tools.fileSeparated(e.getAbsolutePath().replace(DEVROOT.getAbsolutePath() + File.separator, ""));
            xconfNames.add(x);
            BIFLogger.verbose("Added file for checking: " + x);
        }

        // Find all <ConfigurationRef xlink:href=" declarations in each file and
        // remove these entries from the new arraylist. This will leave only NEW
        // entries needed for checking in declarations.xconf
        BIFLogger.writeline("\nTraverse internal xconf declarations:", BIFLogger.VERBOSE);
        for (File xconf : xconfs)
        {

            // Create xconf document object.
            File propFile = new File(get("-BIFLocation"), "java" + File.separator + "sdk" + File.separator + "sdk.properties");
            BIFLogger.writeline("\tXconf: " + xconf, BIFLogger.VERBOSE);
            Document currentXconf = Tools.fileToDocument(xconf, WTHOME.getAbsolutePath(), propFile);
            // A file without ConfigurationRef elements references no other file, so it is skipped.
            if (!Tools.docParseContains("ConfigurationRef", currentXconf))
            {
                continue;
            }
            else
            {
                NodeList confRef = currentXconf.getElementsByTagName("ConfigurationRef");
                // ConfigurationRef targets are relative to the folder of the referencing file, so
                // that folder, made relative to DEVROOT, is put before each target.
                String tempPath = xconf.getParent().replace(DEVROOT.getAbsolutePath() + File.separator, "");

                for (int i = 0; i < confRef.getLength(); i++)
                {
                    // Only the first attribute of each ConfigurationRef is read as its target.
                    // Example: in DEVROOT/a/main.xconf a reference to b/x.xconf becomes
                    // a/b/x.xconf and takes DEVROOT/a/b/x.xconf off the list, so only files that
                    // no other candidate references are declared.
                    String tempNodeValue = Tools.fileSeparated(tempPath + File.separator + confRef.item(i).getAttributes().item(0).getNodeValue());

                    if (xconfNames.contains(tempNodeValue))
                    {
                        xconfNames.remove(tempNodeValue);
                        BIFLogger.writeline("\t\tRemoved: " + tempNodeValue, BIFLogger.VERBOSE);
                    }
                }
            }
        }

        BIFLogger.writeline("", BIFLogger.VERBOSE);

        StringBuffer commandline = new StringBuffer("");
        // If nothing is left after the reference pass, no command runs and no error is raised.
        if (xconfNames.size() > 0)
        {
            for (String currentXconf : xconfNames)
            {
                boolean compareResultFound = false;
                String componentXConfName = "";
                // The first component key found anywhere in the relative name becomes this file's
                // entry, so key order in COMPONENT decides ties. Example: the keys x.xconf and
                // b/x.xconf both match a/b/x.xconf, and the earlier key wins.
                for (String searchKey : COMPONENT.keySet())
                {
                    if (currentXconf.contains(searchKey))
                    {
                        componentXConfName = searchKey;

                        break;
                    }
                }

                LinkedHashMap<String, String> properties = new LinkedHashMap<>();
                // When no key matched, this looks up the empty string, and the result is not used,
                // because the block below runs only for a non-empty key.
                LinkedHashMap<String, String> xconfProperties = COMPONENT.get(componentXConfName);

                if (!componentXConfName.isEmpty())
                {
                    // Only declaration-mode entries can restrict a file by installation type or
                    // carry force. Files matched to other entries, or to no entry, are still
                    // declared, with only their href checked.
                    if (xconfProperties.containsKey("mode") && xconfProperties.get("mode").equalsIgnoreCase("declaration"))
                    {
                        String installation = xconfProperties.get("option");
                        String uit = get("userInstallType");
                        BIFLogger.writeline("Installation Type: " + uit + "  Current Value: " + installation, BIFLogger.VERBOSE);
                        // option is a comma-separated list of installation types. When
                        // userInstallType is not all and Tools.containerContains does not find it
                        // among the split values, the file is skipped.
                        if (!uit.equalsIgnoreCase("all") && installation != null)
                        {
                            if (!Tools.containerContains(uit, installation.split(",")))
                            {
                                BIFLogger.writeline("\tNot Valid.", BIFLogger.VERBOSE);

                                continue;
                            }
                        }

                        properties.put("force", xconfProperties.get("force"));
                    }
                }
                // The href is what gets compared with the ConfigurationRef elements of
                // declarations.xconf, together with force when the entry has one.
                properties.put("xlink:href", currentXconf);

                // A file also counts as a site file when its Path compares equal to a SITEMODE
                // entry. This catches spellings that Paths.get parses to the same path, such as
                // doubled separators, even though the strings differ.
                for (String siteModeEntry : SITEMODE)
                {
                    Path currentXconfPath = Paths.get(currentXconf);
                    Path siteModeEntryPath = Paths.get(siteModeEntry);
                    int compare = currentXconfPath.compareTo(siteModeEntryPath);
                    if (compare == 0)
                    {
                        compareResultFound = true;
                    }
                }

                // A file joins the -i list only if it is not a site file and declarations.xconf
                // has no matching ConfigurationRef, or force applies.
                if (!SITEMODE.contains(currentXconf) && !compareResultFound && !xconfContains(
                        "declarations.xconf", "ConfigurationRef", properties))
                {
                    BIFLogger.info("Declared xconf: " + currentXconf);

                    commandline.append(Tools.fileSeparated(currentXconf) + ",");
                }
            }
            // The loop leaves a trailing comma, which is removed so the list ends with a file
            // name.
            if (commandline.toString().endsWith(","))
            {
                commandline.deleteCharAt(commandline.length() - 1);
            }

            try {
                // An empty list returns false before the error handling below, so declaring
                // nothing is not reported as an error.
                if (commandline.length() < 1)
                {
                    return false;
                }

                display();
                declarecXconfs = commandline.toString();

                // Each argument is its own list element, so ProcessBuilder passes the
                // comma-separated list as one argument without shell parsing; the joined string is
                // used only for the log.
                List<String> xconfCommand = new ArrayList<String>();
                xconfCommand.add(XCONFCOMMAND);
                xconfCommand.add("-i");
                xconfCommand.add(commandline.toString());

                StringBuffer command = new StringBuffer("");
                for (String param : xconfCommand)
                {
                    command.append(param + " ");
                }
                BIFLogger.writeline("Xconf Command To Execute: " + command.toString(), BIFLogger.VERBOSE);

                BIFMaster.CUSTOM_LOGGER.addCommandExecutionToDetailsPart(xconfCommand, "");
                ProcessBuilder builder = new ProcessBuilder(xconfCommand);
                Process process = builder.start();

                // stdout and stderr are drained on separate threads while the process runs, so the
                // child cannot block on a full pipe. Both threads are joined after waitFor, so
                // their result flags are final before they are read.
                InputStream os = process.getInputStream();
                BufferedOutputRedirector outputStreamRedirectorThread = new BufferedOutputRedirector(os,ERRORPHRASES);
                outputStreamRedirectorThread.start();

                InputStream es = process.getErrorStream();
                BufferedOutputRedirector errorStreamRedirectorThread = new BufferedOutputRedirector(es,ERRORPHRASES);
                errorStreamRedirectorThread.start();

                process.waitFor();
                outputStreamRedirectorThread.join();
                errorStreamRedirectorThread.join();

                // Propagation is requested once the command has run, whether or not its output
                // reported an error.
                PROPAGATE = true;

                // A false result from either stream marks the declaration as failed, and the
                // command is logged at verbose level.
                if(!errorStreamRedirectorThread.result || !outputStreamRedirectorThread.result)
                {
                    result = false;
                    // something has gone wrong with command execution
                    BIFLogger.writeline("XCONF ERROR:",BIFLogger.VERBOSE);
                    for(String x:xconfCommand)
                    {
                        BIFLogger.writeline(x + " ",BIFLogger.VERBOSE);
                    }
                }
            }
            catch (Exception e)
            {
                BIFLogger.writeline("Error executing declaration mode.");
                result = false;
                BIFLogger.writeline("Error saved in debug log.");
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
            }
        }

        // A failed output check or an exception sets -DeclarationXconfError and calls error().
        if (!result)
        {
            put("-DeclarationXconfError", "Error executing declaration mode. ");
            error();
        }

        if (result)
        {
            put("-declaredXConfs", declarecXconfs);
        }

        return result;
    }

    /**
     * Read site.xconf.
     *
     * @return site
     */
    private static ArrayList<String> readSiteXconf()
    {
        // Returns site.xconf as lines and drops every line that contains </Configuration>, so
        // siteMode can append ConfigurationRef lines and then add a single closing tag at the end.
        // On an exception the lines read so far are returned and the stack trace goes to the debug
        // log.
        ArrayList<String> site = new ArrayList<>();

		try
		{
            // classEncoding, when set, chooses the charset for both reading and writing, so the
            // rewrite keeps the same encoding; without it UTF-8 is used.
            String encoding = get("classEncoding");
            FileInputStream fis = new FileInputStream(SITEFILE);
            InputStreamReader isr;
            if(encoding!=null)
            {
                isr = new InputStreamReader(fis, encoding);
            }
            else
            {
                isr = new InputStreamReader(fis, DEFAULTENCODING);
            }
            BufferedReader input = new BufferedReader(isr);
            LineNumberReader br = new LineNumberReader(input);

            String strLine;
            //Read File Line By Line
            while ((strLine = br.readLine()) != null)
            {
                if(!strLine.contains("</Configuration>"))
                {
                    site.add(strLine);
                }
            }
            br.close();
        }
        catch (Exception e)
        {
            BIFLogger.writeline("Error saved in debug log.");
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
        }

        return site;

    }

    /**
     * Write site.xconf
     *
     * @param siteArray
     */
    private static void writeSiteXconf(ArrayList<String> siteArray)
    {
        // Overwrites SITEFILE with the given lines and ends each one with \n whatever the
        // platform; an IOException is only logged.
        try
        {
            String encoding = get("classEncoding");
            FileOutputStream fos = new FileOutputStream(SITEFILE);
            OutputStreamWriter osw;
            if(encoding!=null)
            {
                osw= new OutputStreamWriter(fos, encoding);
            }
            else
            {
                osw= new OutputStreamWriter(fos, DEFAULTENCODING);
            }
            BufferedWriter bufferedWriter = new BufferedWriter(osw);

            for (String line : siteArray)
            {
                bufferedWriter.write(line + "\n");
            }
            bufferedWriter.close();
        }
        catch (IOException e)
        {
            BIFLogger.writeline("Error saved in debug log.");
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
        }
    }

    /**
     * Process/add the xconfs within site.xconf
     */
    private static void siteMode()
    {
        // Collects the absolute paths of site files that got a new reference, comma-separated and
        // ending with a comma, for the -siteXconfs key.
        StringBuffer siteXconfFiles = new StringBuffer("");

        ArrayList<String> configureRefs = new ArrayList<String>();
        boolean hasSites = false;

        // For every site mode component entry: look for the xconf file within WTHOME,
        // otherwise within codebase, and collect a ConfigurationRef for it unless
        // site.xconf already references it

        if(!COMPONENT.isEmpty()) {
            for (String componentProperty : COMPONENT.keySet()) {

                LinkedHashMap<String, String> xconfProperties = COMPONENT.get(componentProperty);
                if (xconfProperties.containsKey("mode") && xconfProperties.get("mode").equalsIgnoreCase("site")) {

                    BIFLogger.info("SITE mode XCONF ... ");

                    String xconf = xconfProperties.get("file");
                    BIFLogger.info("SITE xconf: " + xconf);
                    // file is looked up under WTHOME first and then under WTHOME/codebase; in the
                    // second case the stored name gains the codebase prefix. Example:
                    // file=x/y.xconf that exists only as WTHOME/codebase/x/y.xconf gets the href
                    // codebase/x/y.xconf.
                    File xconfFile = new File(WTHOME, xconf);

                    if (!xconfFile.exists()) {
                        xconfFile = new File(WTHOME, "codebase" + File.separator + xconf);
                        xconf = "codebase" + File.separator + xconf;
                    }
                    // The file goes into SITEMODE before the installation and existence checks, so
                    // even a skipped or missing site file is kept out of declareMode.
                    SITEMODE.add(xconf);


                    String installation = xconfProperties.get("option");
                    String uit = get("userInstallType");
                    BIFLogger.info("Installation Type: " + uit + "  Current Value: " + installation);
                    // Same option rule as in declareMode: an entry whose option list does not
                    // cover userInstallType adds no reference.
                    if (!uit.equalsIgnoreCase("all") && installation != null)
                    {
                        if (!Tools.containerContains(uit, installation.split(",")))
                        {
                            BIFLogger.info("\tDifferent installation type. File will not be added.");

                            continue;
                        }
                    }
                    // Check if the file already exists in site.xconf
                    boolean alreadyExists = false;
                    // site.xconf is parsed again for each site entry. References collected earlier
                    // in this loop are not written yet, so two entries naming the same file both
                    // pass this check; the line comparison below removes the duplicate.
                    File siteXconf = new File(WTHOME, "site.xconf");

                    File propFile = new File(get("-BIFLocation"), "java" + File.separator + "sdk" + File.separator + "sdk.properties");
                    Document doc = Tools.fileToDocument(siteXconf, WTHOME.getAbsolutePath(), propFile);
                    NodeList confRefs = doc.getElementsByTagName("ConfigurationRef");

                    Path xconfPath = Paths.get(xconf);

                    for (int i = 0; i < confRefs.getLength(); i++) {
                        // Only the xlink:href attribute is read, and hrefs are compared as Paths
                        // rather than as plain strings.
                        String value = confRefs.item(i).getAttributes().getNamedItem("xlink:href").getNodeValue();
                        Path valuePath = Paths.get(value);
                        if (xconfPath.equals(valuePath)) {
                            alreadyExists = true;
                            break;
                        }
                    }

                    // A reference is built only for a file that exists and is not yet referenced;
                    // a missing file is logged and otherwise ignored.
                    if (xconfFile.exists() && !alreadyExists) {
                        // The reference is built as a tab-indented text line because it is written
                        // into site.xconf as raw text, not through the DOM.
                        StringBuffer confRef = new StringBuffer("\t");
                        confRef.append("<ConfigurationRef xlink:href=\"");
                        confRef.append(xconf);
                        confRef.append("\"/>");

                        configureRefs.add(confRef.toString());
                        hasSites = true;

                        siteXconfFiles.append(xconfFile + ",");
                    } else if (!xconfFile.exists()) {
                        BIFLogger.info("The file '" + xconf
                                + "' does not exist at the specified location or in codebase at the specified location.");
                    }
                }
            }

        }
        if (hasSites)
        {
            // WtSafeArea.copyOneFile is called with site.xconf before the file is read and
            // rewritten.
            WtSafeArea.copyOneFile(SITEFILE);
            ArrayList<String> site = readSiteXconf();
            for (int i = 0; i < configureRefs.size(); i++)
            {
                boolean contains = false;

                // A reference is skipped when any existing line equals it after trimming, ignoring
                // case, so the same line is never added twice.
                for(String line:site)
                {
                    if (line != null && line.trim().equalsIgnoreCase(configureRefs.get(i).trim()))
                    {
                        contains = true;
                    }
                }

                if(!contains)
                    site.add(configureRefs.get(i));
            }
            // readSiteXconf dropped every closing tag, so exactly one is appended after the new
            // references.
            site.add("</Configuration>");
            writeSiteXconf(site);
            // This is set even if every new reference turned out to be present already as a line,
            // because hasSites reflects only the DOM check above.
            SITEUPDATED = true;
        }
        if (siteXconfFiles.length() > 0) {
            put("-siteXconfs", siteXconfFiles.toString());
        }
    }

    /**
     * Process/add properties to site.xconf
     * @return results
     */
    private static Boolean siteEntryMode()
    {
        // Returns true if at least one siteEntry command finished without a reported error.
        // Failures are listed by their property attribute in -unsuccessfulSiteEntryXconfs and call
        // error().
        boolean result = false;

        StringBuffer unsuccessfulSiteEntryXconfs = new StringBuffer();
        unsuccessfulSiteEntryXconfs.append("");
        StringBuilder siteEntryXconfs = new StringBuilder("");

        if(!COMPONENT.isEmpty()) {
            for (String componentProperty : COMPONENT.keySet())
            {
                // success stays true for entries that are skipped or not in siteEntry mode, so
                // only attempted commands can be listed as failed.
                boolean success = true;
                LinkedHashMap<String, String> xconfProperties = COMPONENT.get(componentProperty);
                if (xconfProperties.containsKey("mode") && xconfProperties.get("mode").equalsIgnoreCase(
                        "siteEntry"))
                {
                    display();
                    BIFLogger.info("siteEntry mode XCONF ... ");
                    LinkedHashMap<String, String> properties = new LinkedHashMap<>();
                    // The existence check compares the full component key as name, together with
                    // value and targetFile, against the Property elements of site.xconf.
                    properties.put("name", componentProperty);
                    properties.put("value", xconfProperties.get("value"));
                    properties.put("targetFile", xconfProperties.get("target"));
                    properties.put("force", xconfProperties.get("force"));

                    // A Property that already matches is skipped and is not counted in either
                    // result list.
                    if (xconfContains("site.xconf", "Property", properties))
                    {
                        BIFLogger.info("Property " + properties.get("name") + " already exists in site.xconf file.");
                        continue;
                    }
                    else
                    {
                        try
                        {

                            String target = xconfProperties.get("target");
                            // target is taken relative to WTHOME. If that file does not exist and
                            // target contains the WTHOME path, target is used as an absolute path.
                            // A target that exists in neither form throws, and the catch below
                            // counts it as a failure.
                            File targetFile = new File(WTHOME, target);
                            if (!targetFile.exists() && target.contains(WTHOME.getAbsolutePath()))
                            {
                                targetFile = new File(target);

                            }
                            if (!targetFile.exists())
                            {
                                throw new Exception(
                                        "Invalid target value. Please enter a valid property file path that exists within WTHOME. You entered target as " + target);
                            }


                            // The @BIF suffix is stripped before sequencing. A null result means
                            // the value is already in the sequence, so the entry is skipped with
                            // no command and no record.
                            String property = sequenceProperty(singlePropertyTransform(componentProperty), xconfProperties.get("value"), xconfProperties.get("target"));
                            if (property == null)
                            {
                                continue;
                            }

                            // site.xconf is marked as changed before the command runs, so
                            // propagation is requested even if the command then fails.
                            SITEUPDATED = true;

                            List<String> xconfCommand = new ArrayList<>();
                            xconfCommand.add(XCONFCOMMAND);
                            xconfCommand.add("-s");

                            // The name=value argument is wrapped in double quotes only on Windows,
                            // and only when the name or the value contains |. A null value is
                            // written as the text null.
                            if (!get("os.name").contains("Windows") || (!property.contains("|") && (xconfProperties.get("value") == null || !xconfProperties.get(
                                    "value").contains("|"))))
                            {
                                xconfCommand.add(property + "=" + xconfProperties.get("value"));
                            }
                            else
                            {
                                xconfCommand.add("\"" + property + "=" + xconfProperties.get("value") + "\"");
                            }

                            xconfCommand.add("-t");
                            // -t receives the target as written in the entry, after
                            // Tools.fileSeparated, not the resolved targetFile.
                            xconfCommand.add(Tools.fileSeparated(xconfProperties.get("target")));
                            BIFLogger.info("XCONF command :: ");
                            for(String x:xconfCommand){
                                BIFLogger.info(x + " ");
                            }

                            BIFMaster.CUSTOM_LOGGER.addCommandExecutionToDetailsPart(xconfCommand, "");
                            ProcessBuilder builder = new ProcessBuilder(xconfCommand);
                            Process process = builder.start();

                            InputStream os = process.getInputStream();
                            BufferedOutputRedirector outputStreamRedirectorThread = new BufferedOutputRedirector(os,ERRORPHRASES);
                            outputStreamRedirectorThread.start();

                            InputStream es = process.getErrorStream();
                            BufferedOutputRedirector errorStreamRedirectorThread = new BufferedOutputRedirector(es,ERRORPHRASES);
                            errorStreamRedirectorThread.start();

                            process.waitFor();
                            outputStreamRedirectorThread.join();
                            errorStreamRedirectorThread.join();

                            // A failure logs the full command at info level; otherwise result
                            // becomes true.
                            if(!errorStreamRedirectorThread.result || !outputStreamRedirectorThread.result)
                            {
                                success = false;
                                BIFLogger.info("XCONF ERROR:");
                                for (String x : xconfCommand)
                                {
                                    BIFLogger.info(x + " ");
                                }
                            }
                            else
                            {
                                result = true;
                            }
                        }
                        catch (Exception e)
                        {
                            BIFLogger.info("Error executing addition of " + componentProperty + " to site.xconf");
                            result = false;
                            success = false;
                            BIFLogger.info("Error saved in debug log.");
                            StringWriter errors = new StringWriter();
                            e.printStackTrace(new PrintWriter(errors));
                            BIFLogger.debug(errors.toString());
                        }

                    }
                    // Results are recorded under the entry's property attribute, not its component
                    // key; successes form name=value pairs joined by commas.
                    String property = xconfProperties.get("property");
                    if(success)
                    {
                        if(siteEntryXconfs.length() > 0)
                        {
                            siteEntryXconfs.append(",");
                        }
                        if(property != null)
                        {
                            siteEntryXconfs.append(property).append("=").append(xconfProperties.get("value"));
                        }
                    }
                    else
                    {
                        unsuccessfulSiteEntryXconfs.append(property+",");
                    }
                }
            }

            if(unsuccessfulSiteEntryXconfs.toString().endsWith(","))
            {
                unsuccessfulSiteEntryXconfs.deleteCharAt(unsuccessfulSiteEntryXconfs.length()-1);
            }
            if(unsuccessfulSiteEntryXconfs.length()>0)
            {
                put("-unsuccessfulSiteEntryXconfs",unsuccessfulSiteEntryXconfs.toString());
                error();
            }
            if(siteEntryXconfs.length()>0)
            {
                put("-siteEntryXConfs",siteEntryXconfs.toString());
            }
        }
        return result;
    }

    /**
     * Add property to sequence and return resulting value
     *
     * @param property
     * @param value
     * @param target
     * @return newProperty
     */
    private static String sequenceProperty(String property, String value, String target)
    {
        // A name that does not end in .# is returned unchanged. For base.# the method returns null
        // when the value is already in the sequence, in site.xconf or in the target file;
        // otherwise it replaces # with the next free index.
        String newProperty = property;
        if(property.endsWith(".#"))
        {
            String seq = property.substring(0,property.indexOf(".#"));
            if(siteSequenceValueChecker(seq,value))
            {
                BIFLogger.info("Sequence property " + property + "=" + value + " already exists in site.xconf file.");
                return null;
            }
            // The target file is resolved the same way as in siteEntryMode: relative to WTHOME
            // first, then as an absolute path if it contains the WTHOME path.
            File targetFile = new File(WTHOME, target);
            if (!targetFile.exists() && target.contains(WTHOME.getAbsolutePath()))
            {
                targetFile = new File(target);
            }
            BIFProperties targetProperties = new BIFProperties(targetFile);
            // getKeysThatContain may return keys that contain seq anywhere. Only keys whose text
            // after seq and one separator is a number take part, and a key no longer than seq is
            // skipped so that substring cannot fail.
            ArrayList<String> keys = targetProperties.getKeysThatContain(seq);
            int highest = 0;
            for(String key:keys)
            {
                if(key.length() <= seq.length())
                {
                    continue;
                }
                String post = key.substring(seq.length()+1);

                if(Tools.isNumber(post))
                {
                    // A numbered key in the target file with the same value, ignoring case, means
                    // the value is already in the sequence, so no property is produced.
                    if(targetProperties.get(key).equalsIgnoreCase(value))
                    {
                        return null;
                    }
                    // Integer.valueOf runs only after Tools.isNumber has accepted the suffix.
                    // highest keeps the largest index and starts at 0, so an empty sequence gets
                    // index 1.
                    if(Integer.valueOf(post) > highest)
                    {
                    highest = Integer.valueOf(post);
                    }
                }
            }
            // Example: base wt.x, target keys wt.x.1=a and wt.x.3=b, value c gives highest 3 and
            // then 4. If site.xconf already has a Property named wt.x.4, the loop moves on to 5
            // and the result is wt.x.5.
            highest++;
            while(siteChecker(seq+"."+highest))
            {
                highest++;
            }
            // replace changes every # in the name, not only the one in the trailing .#.
            newProperty = property.replace("#",String.valueOf(highest));
        }
        return newProperty;
    }

    /**
     * Check site.xconf for property
     * @param property
     * @return result
     */
    private static boolean siteChecker(String property)
    {
        // Returns true when site.xconf has a Property element whose name attribute equals
        // property, ignoring case. sequenceProperty calls this once per candidate index, and each
        // call parses site.xconf again.
        boolean result = false;

        Document site = Tools.fileToDocument(new File(WTHOME, "site.xconf"), WTHOME.getAbsolutePath(),
                new File(get("-BIFLocation"), "java" + File.separator + "sdk" + File.separator + "sdk.properties"));

        NodeList props = site.getElementsByTagName("Property");

        for(int i = 0;i < props.getLength(); i++)
        {
            Node node = props.item(i);

            if(node.hasAttributes())
            {
                NamedNodeMap attributes = node.getAttributes();
                for(int j = 0; j < attributes.getLength(); j++)
                {
                    Node attr = attributes.item(j);
                    if(attr.getNodeName().equalsIgnoreCase("name"))
                    {
                        if(attr.getNodeValue() != null)
                        {
                            if(attr.getNodeValue().equalsIgnoreCase(property))
                            {
                                result = true;
                                break;
                            }
                        }
                    }
                }
                if(result)
                {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Check valid entry in site.xconf
     * @param propertyBase
     * @param value
     * @return result
     */
    private static boolean siteSequenceValueChecker(String propertyBase, String value)
    {
        // Returns true when site.xconf has a Property whose name is propertyBase, a dot and a
        // number, and whose value equals value ignoring case. The name prefix test is
        // case-sensitive. Example: base wt.x and value c match name=wt.x.7 value=C, but not
        // name=wt.x.a.
        boolean result = false;

        Document site = Tools.fileToDocument(new File(WTHOME, "site.xconf"), WTHOME.getAbsolutePath(),
                new File(get("-BIFLocation"), "java" + File.separator + "sdk" + File.separator + "sdk.properties"));

        NodeList props = site.getElementsByTagName("Property");

        for(int i = 0;i < props.getLength(); i++)
        {
            Node node = props.item(i);

            if(node.hasAttributes())
            {
                // Both attributes are collected before the comparison, so their order inside the
                // element does not matter.
                boolean validPropName = false;
                String propertyValue = "";
                NamedNodeMap attributes = node.getAttributes();
                for(int j = 0; j < attributes.getLength(); j++)
                {
                    Node attr = attributes.item(j);
                    if(attr.getNodeName().equalsIgnoreCase("name"))
                    {
                        if(attr.getNodeValue() != null)
                        {
                            if(attr.getNodeValue().startsWith(propertyBase+"."))
                            {
                                String post = attr.getNodeValue().substring(propertyBase.length()+1);
                                if(Tools.isNumber(post))
                                {
                                    validPropName = true;
                                }
                            }
                        }
                    }
                    else if(attr.getNodeName().equalsIgnoreCase("value"))
                    {
                        if(attr.getNodeValue() != null)
                        {
                            propertyValue = attr.getNodeValue();
                        }
                    }
                }
                if(validPropName && value.equalsIgnoreCase(propertyValue))
                {
                    result = true;
                }
                if(result)
                {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Use the --add command for those that are within the xconf.component file.
     *
     * @return results
     */
    private static Boolean addMode()
    {
        // Returns false if any attempted --add failed. Failures are listed by their property
        // attribute in -unsuccessfulAddXconfs and call error(); successes are listed as
        // property+=value in -siteAddToPropertyXConfs.
        boolean result = true;
        StringBuffer unsuccessfulAddXconfs = new StringBuffer();
        unsuccessfulAddXconfs.append("");
        StringBuilder siteAddToPropertyXconfs = new StringBuilder("");

        BIFLogger.info("");
        if(!COMPONENT.isEmpty()) {
            for (String componentProperty : COMPONENT.keySet())
            {
                boolean success = true;
                LinkedHashMap<String, String> xconfProperties = COMPONENT.get(componentProperty);
                if (xconfProperties.containsKey("mode") && xconfProperties.get("mode").equalsIgnoreCase("add"))
                {
                    display();

                    BIFLogger.info("add mode XCONF ... ");

                    LinkedHashMap<String, String> properties = new LinkedHashMap<>();
                    // The name checked here is the stripped name, the same form the command
                    // receives.
                    properties.put("name", singlePropertyTransform(componentProperty));
                    properties.put("value", xconfProperties.get("value"));
                    properties.put("force", xconfProperties.get("force"));

                    // An AddToProperty element in site.xconf with the same stripped name and value
                    // skips the entry, which is then not recorded.
                    if (xconfContains("site.xconf", "AddToProperty", properties))
                    {
                        BIFLogger.info("AddToProperty " + componentProperty+ "+=" + xconfProperties.get("value") + " already exists in site.xconf file.");
                        continue;
                    }
                    else
                    {
                        BIFLogger.info("Adding ");
                        try
                        {

                            // site.xconf is marked as changed before the command runs, so a failed
                            // add still leads to propagation.
                            SITEUPDATED = true;

                            List<String> xconfCommand = new ArrayList<>();
                            xconfCommand.add(XCONFCOMMAND);
                            xconfCommand.add("--add");

                            // The quoting test looks for | in the raw component key, while the
                            // argument carries the stripped name. This mode passes no -t target.
                            if (!get("os.name").contains("Windows") || (!componentProperty.contains("|") && (xconfProperties.get("value") == null || !xconfProperties.get(
                                    "value").contains("|"))))
                            {
                                xconfCommand.add(singlePropertyTransform(componentProperty) + "=" + xconfProperties.get("value"));
                            }
                            else
                            {
                                xconfCommand.add("\"" + singlePropertyTransform(componentProperty) + "=" + xconfProperties.get("value") + "\"");
                            }

                            BIFMaster.CUSTOM_LOGGER.addCommandExecutionToDetailsPart(xconfCommand, "");
                            ProcessBuilder builder = new ProcessBuilder(xconfCommand);
                            Process process = builder.start();

                            InputStream os = process.getInputStream();
                            BufferedOutputRedirector outputStreamRedirectorThread = new BufferedOutputRedirector(os,ERRORPHRASES);
                            outputStreamRedirectorThread.start();

                            InputStream es = process.getErrorStream();
                            BufferedOutputRedirector errorStreamRedirectorThread = new BufferedOutputRedirector(es,ERRORPHRASES);
                            errorStreamRedirectorThread.start();

                            process.waitFor();
                            outputStreamRedirectorThread.join();
                            errorStreamRedirectorThread.join();

                            // A failed run is not logged here; it only appears in the failure
                            // list.
                            if(!(errorStreamRedirectorThread.result && outputStreamRedirectorThread.result))
                            {
                                success = false;
                                result = false;
                            }
                        }
                        catch (Exception e)
                        {
                            BIFLogger.info("Error executing addition of " + componentProperty + " to site.xconf");
                            result = false;
                            success = false;
                            BIFLogger.info("Error saved in debug log.");
                            StringWriter errors = new StringWriter();
                            e.printStackTrace(new PrintWriter(errors));
                            BIFLogger.debug(errors.toString());
                        }

                    }
                    String property = xconfProperties.get("property");
                    if(success)
                    {
                        if(siteAddToPropertyXconfs.length() > 0)
                        {
                            siteAddToPropertyXconfs.append(",");
                        }
                        if(xconfProperties.get("property") != null)
                        {
                            siteAddToPropertyXconfs.append(property).append("+=").append(xconfProperties.get("value"));
                        }
                    }
                    else
                    {
                        unsuccessfulAddXconfs.append(property+",");
                    }
                }
            }

            if(unsuccessfulAddXconfs.toString().endsWith(","))
            {
                unsuccessfulAddXconfs.deleteCharAt(unsuccessfulAddXconfs.length()-1);
            }
            if(unsuccessfulAddXconfs.length()>0)
            {
                put("-unsuccessfulAddXconfs",unsuccessfulAddXconfs.toString());
                error();
            }
            if(siteAddToPropertyXconfs.length() > 0)
            {
                put("-siteAddToPropertyXConfs",siteAddToPropertyXconfs.toString());
            }
        }
        return result;
    }

    /**
     * Use the --reset command just for those that are within the xconf.component file
     *
     * @return result
     */
    private static Boolean resetMode()
    {
        // Runs xconfmanager --reset for each reset-mode entry that no ResetProperty in site.xconf
        // already matches. Returns false if any reset failed. Failures set
        // -unsuccessfulResetXconfs and call error().
        boolean result = true;
        StringBuffer unsuccessfulResetXconfs = new StringBuffer();
        unsuccessfulResetXconfs.append("");
        StringBuilder siteResetXconfs = new StringBuilder("");

        if(!COMPONENT.isEmpty()) {
            for (String componentProperty : COMPONENT.keySet())
            {
                boolean success = true;
                LinkedHashMap<String, String> xconfProperties = COMPONENT.get(componentProperty);
                if (xconfProperties.containsKey("mode") && xconfProperties.get("mode").equalsIgnoreCase("reset"))
                {
                    BIFLogger.info("reset mode XCONF ... ");

                    LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
                    // The existence check compares the raw component key, including any @BIF
                    // suffix, with ResetProperty names, while the command receives the stripped
                    // name.
                    properties.put("name", componentProperty);
                    properties.put("force", xconfProperties.get("force"));
                    if (xconfContains("site.xconf", "ResetProperty", properties))
                    {
                        continue;
                    }
                    else
                    {

                        try
                        {
                            // The header is printed only when a reset command is about to run.
                            display();
                            // site.xconf is marked as changed before the command runs, so a failed
                            // reset still leads to propagation.
                            SITEUPDATED = true;

                            List<String> xconfCommand = new ArrayList<>();
                            xconfCommand.add(XCONFCOMMAND);
                            xconfCommand.add("--reset");
                            xconfCommand.add(singlePropertyTransform(componentProperty));

                            BIFMaster.CUSTOM_LOGGER.addCommandExecutionToDetailsPart(xconfCommand, "");
                            ProcessBuilder builder = new ProcessBuilder(xconfCommand);
                            Process process = builder.start();

                            InputStream os = process.getInputStream();
                            BufferedOutputRedirector outputStreamRedirectorThread = new BufferedOutputRedirector(os,ERRORPHRASES);
                            outputStreamRedirectorThread.start();

                            InputStream es = process.getErrorStream();
                            BufferedOutputRedirector errorStreamRedirectorThread = new BufferedOutputRedirector(es,ERRORPHRASES);
                            errorStreamRedirectorThread.start();

                            process.waitFor();
                            outputStreamRedirectorThread.join();
                            errorStreamRedirectorThread.join();

                            if(!(errorStreamRedirectorThread.result && outputStreamRedirectorThread.result))
                            {
                                success = false;
                                result = false;
                            }
                        }
                        catch (Exception e)
                        {
                            BIFLogger.info("Error executing resetting of " + componentProperty + " within site.xconf");
                            result = false;
                            success = false;
                            BIFLogger.info("Error saved in debug log.");
                            StringWriter errors = new StringWriter();
                            e.printStackTrace(new PrintWriter(errors));
                            // Stack traces of reset failures go to the info log rather than the
                            // debug log.
                            BIFLogger.info(errors.toString());
                        }

                    }

                    // Successful resets are listed by their property attribute alone in
                    // -siteResetXConfs.
                    String property = xconfProperties.get("property");

                    if(success)
                    {
                        if(siteResetXconfs.length() > 0 )
                        {
                            siteResetXconfs.append(",");
                        }
                        if(property != null)
                        {
                            siteResetXconfs.append(property);
                        }
                    }
                    else
                    {
                        unsuccessfulResetXconfs.append(xconfProperties.get("property")+",");
                    }
                }
            }
            if(unsuccessfulResetXconfs.toString().endsWith(","))
            {
                unsuccessfulResetXconfs.deleteCharAt(unsuccessfulResetXconfs.length()-1);
            }
            if(unsuccessfulResetXconfs.length()>0)
            {
                put("-unsuccessfulResetXconfs",unsuccessfulResetXconfs.toString());
                error();
            }
            if(siteResetXconfs.length() > 0)
            {
                put("-siteResetXConfs",siteResetXconfs.toString());
            }
        }
        return result;
    }

    /**
     * Use the --undefine command just for those that are within the xconf.component file
     *
     * @return result
     */
    private static Boolean undefineMode()
    {
        // Returns false if any attempted --undefine failed. Failures are listed by their property
        // attribute in -unsuccessfulUndefineXconfs and call error(); no list of successes is
        // written.
        boolean result = true;
        StringBuffer unsuccessfulUndefineXconfs = new StringBuffer();
        unsuccessfulUndefineXconfs.append("");

        if(!COMPONENT.isEmpty()) {
            for (String componentProperty : COMPONENT.keySet())
            {
                boolean success = true;
                LinkedHashMap<String, String> xconfProperties = COMPONENT.get(componentProperty);

                if (xconfProperties.containsKey("mode") && xconfProperties.get("mode").equalsIgnoreCase("undefine"))
                {
                    BIFLogger.info("undefine mode XCONF ... ");

                    LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
                    // As in resetMode, the raw component key is compared with UndefineProperty
                    // names, while the command receives the stripped name.
                    properties.put("name", componentProperty);
                    properties.put("force", xconfProperties.get("force"));

                    if (xconfContains("site.xconf", "UndefineProperty", properties))
                    {
                        continue;
                    }
                    else
                    {
                        try
                        {
                            display();
                            SITEUPDATED = true;

                            List<String> xconfCommand = new ArrayList<>();
                            xconfCommand.add(XCONFCOMMAND);
                            xconfCommand.add("--undefine");
                            xconfCommand.add(singlePropertyTransform(componentProperty));

                            BIFMaster.CUSTOM_LOGGER.addCommandExecutionToDetailsPart(xconfCommand, "");
                            ProcessBuilder builder = new ProcessBuilder(xconfCommand);
                            Process process = builder.start();

                            InputStream os = process.getInputStream();
                            BufferedOutputRedirector outputStreamRedirectorThread = new BufferedOutputRedirector(os,ERRORPHRASES);
                            outputStreamRedirectorThread.start();

                            InputStream es = process.getErrorStream();
                            BufferedOutputRedirector errorStreamRedirectorThread = new BufferedOutputRedirector(es,ERRORPHRASES);
                            errorStreamRedirectorThread.start();

                            process.waitFor();
                            outputStreamRedirectorThread.join();
                            errorStreamRedirectorThread.join();

                            if(!(errorStreamRedirectorThread.result && outputStreamRedirectorThread.result))
                            {
                                success = false;
                                result = false;
                            }
                        }
                        catch (Exception e)
                        {
                            BIFLogger.info("Error executing undefining of " + componentProperty + " within site.xconf");
                            result = false;
                            success = false;
                            BIFLogger.info("Error saved in debug log.");
                            StringWriter errors = new StringWriter();
                            e.printStackTrace(new PrintWriter(errors));
                            BIFLogger.info(errors.toString());
                        }

                    }
                }
                // This check sits outside the mode test, but success only becomes false when an
                // undefine was attempted, so entries in other modes are never listed.
                if(!success)
                {
                    unsuccessfulUndefineXconfs.append(xconfProperties.get("property")+",");
                }
            }
            if(unsuccessfulUndefineXconfs.toString().endsWith(","))
            {
                unsuccessfulUndefineXconfs.deleteCharAt(unsuccessfulUndefineXconfs.length()-1);
            }
            if(unsuccessfulUndefineXconfs.length()>0)
            {
                put("-unsuccessfulUndefineXconfs", unsuccessfulUndefineXconfs.toString());
                error();
            }
        }

        return result;
    }

    /**
     * Propagate the xconf files with the -p command
     */
    private static void xconfPropagate()
    {
    	// Runs xconfmanager -p -F once, after all modes. A reported error or an exception sets
    	// -xconfPropagationError and calls error(); nothing is returned to execution.
    	boolean success = true;
        try
        {

            display();

            List<String> xconfCommand = new ArrayList<>();
            xconfCommand.add(XCONFCOMMAND);
            xconfCommand.add("-p");
            xconfCommand.add("-F");

            BIFMaster.CUSTOM_LOGGER.addCommandExecutionToDetailsPart(xconfCommand, "");
            ProcessBuilder builder = new ProcessBuilder(xconfCommand);
            Process process = builder.start();

            InputStream os = process.getInputStream();
            BufferedOutputRedirector outputStreamRedirectorThread = new BufferedOutputRedirector(os,ERRORPHRASES);
            outputStreamRedirectorThread.start();

            InputStream es = process.getErrorStream();
            BufferedOutputRedirector errorStreamRedirectorThread = new BufferedOutputRedirector(es,ERRORPHRASES);
            errorStreamRedirectorThread.start();

            // The redirector threads drain both streams while the process runs and are joined
            // afterwards, so their result flags are final when read.
            process.waitFor();

            outputStreamRedirectorThread.join();
            errorStreamRedirectorThread.join();

            if(!(errorStreamRedirectorThread.result && outputStreamRedirectorThread.result))
            {
            	 success = false;
            }
        }
        catch (Exception e)
        {
            BIFLogger.info("Issue has been caught");
            success = false;
            BIFLogger.info("Error saved in debug log.");
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            BIFLogger.debug(errors.toString());
        }
        if(!success)
        {
        	put("-xconfPropagationError","Error propagating xconfs");
        	error();
        }
    }
}
