/*
 * Wraps the xmltask Ant task so that BIF xmltask elements become configured XmlTask instances,
 * with path attributes resolved against the destination or build roots and a local XML catalog
 * attached. processAttribute stores destination state in instance fields. preConfigure rejects
 * conflicting combinations of those attributes. preExecute copies the current target to the temp
 * area when destDir/destFile is used, and execute(Task) records the updated file in
 * "-xmlTaskFiles". Before that, validate checks the option attribute against the install type,
 * resolves the target, tests whether the insert fragments are already present, and warns if a
 * previous installation's xmltask differs; reset clears the per-element fields.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.oopsconsultancy.xmltask.ant.XmlTask;
import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.DOMUtils;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.UnknownElement;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.XMLCatalog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * Per-element state lives in the uppercase fields; processAttribute and validateXMLFile fill them
 * and reset clears them.
 */
public class XMLTask extends TaskCollection {

    /**
     * Root for the working copy of a destDir/destFile target; it must be set before those
     * attributes are processed, because TASKSOURCE is built from it.
     */
    private File TEMPDIR;

    public void setTempDir(File tempDir) {
        TEMPDIR = tempDir;
    }

    @Override
    String tagName() {
        // The same name registers XmlTask in addTaskDefs and is compared against the proxy's task
        // type in setDefaultAttributes.
        return "xmltask";
    }

    /**
     * Filled in by execute() and handed to each wrapped task through addConfiguredXMLCatalog in
     * preExecute.
     */
    final XMLCatalog BIFCATALOG = new XMLCatalog();
    /**
     * Collects messages for target files that fail to parse; it is only appended to here and is
     * not cleared by reset.
     */
    private StringBuffer ERRORLOGGER = new StringBuffer("");
    /**
     * Raw destDir and destFile values; they are combined only once both have been seen.
     */
    private String TASKDESTDIR = null;
    private String TASKDESTFILE = null;
    /**
     * Temp copy of the target that the wrapped xmltask reads as its source when destDir/destFile
     * is used.
     */
    private File TASKSOURCE = null;
    private File TASKDEST = null;
    /**
     * Becomes true once dest, todir, source, sourceBuffer or destBuffer is seen; preConfigure
     * rejects it together with destFile or destDir.
     */
    private boolean STDANTPATH = false;
    private boolean PRESERVETYPESET = false;
    /**
     * Set by validateXMLFile when every insert fragment is already in the target and force is off;
     * execute(Task) then skips the task.
     */
    private boolean HASBEENLOADED = false;
    /**
     * Cache for extractInsertText, built on the first call and kept until reset.
     */
    private List<NodeList> INSERTTEXT = null;

    @Override
    boolean processAttribute(AttributeListImpl attrs,
            String attName,
            String attValue,
            RuntimeConfigurable wrapper,
            String tagName) {
        // Destination-style attributes are resolved against DESTDIR, while source-style ones
        // further down use BASEBUILD.
        if (attName.equals("todir") || attName.equals("dest")) {
            final File path = processPath(attValue, DESTDIR);
            BIFLogger.writeline("Adding "
                    + attName
                    + " attribute as "
                    + attName
                    + " - "
                    + attValue
                    + " - "
                    + path, BIFLogger.VERBOSE);
            // If this task has been identified as a "standard" ant task,
            // track the destination
            TASKDEST = path;
            attrs.addAttribute(attName, attName, path.toString());
            // Standard Ant paths may not be combined with destFile/destDir
            STDANTPATH = true;
        } else if (attName.equals("destFile") || attName.equals("destDir")) {
            // The combine step below runs on whichever of destFile/destDir arrives second, so
            // attribute order does not matter.
            if (attName.equals("destFile")) {
                TASKDESTFILE = attValue;
            } else if (attName.equals("destDir")) {
                TASKDESTDIR = attValue;
            }
            if ((TASKDESTFILE != null) && (TASKDESTDIR != null)) {
                final String filePath = Tools.fileSeparated(TASKDESTDIR + File.separator + TASKDESTFILE);
                TASKDEST = processPath(filePath, DESTDIR);
                // The DESTDIR prefix plus a separator is stripped to give a relative path under
                // TEMPDIR, e.g. DESTDIR /opt/app and destDir /opt/app/conf with destFile a.xml
                // give TEMPDIR/conf/a.xml.
                TASKSOURCE = new File(TEMPDIR, filePath.replace(DESTDIR.getAbsolutePath() + File.separator, ""));
                BIFLogger.writeline("Adding destDir/destFile based dest - " + TASKDEST, BIFLogger.VERBOSE);
                // Both dest and source are emitted, so the wrapped task reads the temp copy and
                // writes the real target.
                attrs.addAttribute("dest", "dest", TASKDEST.toString());
                BIFLogger.writeline("Adding destDir/destFile based source - " + TASKSOURCE, BIFLogger.VERBOSE);
                attrs.addAttribute("source", "source", TASKSOURCE.toString());
            }
        } else if (attName.equals("source") || attName.equals("file") || attName.equals("withFile")) {
            // Only source counts as a standard path; file and withFile are resolved without
            // setting the flag.
            if (attName.equals("source")) {
                STDANTPATH = true;
            }
            File path = processPath(attValue, BASEBUILD);
            BIFLogger.writeline("Adding "
                    + attName
                    + " attribute as "
                    + attName
                    + " - "
                    + attValue
                    + " - "
                    + path, BIFLogger.VERBOSE);
            attrs.addAttribute(attName, attName, path.toString());
        } else if (attName.equals("sourceBuffer") || attName.equals("destBuffer")) {
            // Buffers pass through unchanged but still conflict with destFile/destDir.
            STDANTPATH = true;
            super.processAttribute(attrs, attName, attValue, wrapper, tagName);
        } else if (attName.equals("preservetype")) {
            // Recorded so that setDefaultAttributes does not add a second preservetype.
            PRESERVETYPESET = true;
            super.processAttribute(attrs, attName, attValue, wrapper, tagName);
        } else {
            super.processAttribute(attrs, attName, attValue, wrapper, tagName);
        }
        // Every attribute is reported as handled.
        return true;
    }

    @Override
    protected void preConfigure(RuntimeConfigurable wrapper) throws BuildException {
        // The conflict check runs first: dest plus destFile gives the first message, and destDir
        // alone gives the second.
        if (STDANTPATH && ((TASKDESTFILE != null) || (TASKDESTDIR != null))) {
            throw new BuildException("Cannot specify BIF destFile or destDir and a standard ANT dest, todir, source, sourcebuffer or destbuffer directive");
        } else if (((TASKDESTFILE == null) && (TASKDESTDIR != null)) || ((TASKDESTFILE != null) && (TASKDESTDIR == null))) {
            throw new BuildException("Must specify both of destFile and destDir");
        }
    }

    @Override
    void setDefaultAttributes(AttributeListImpl attrs,
            RuntimeConfigurable wrapper,
            String tagName) throws BuildException {
        // Only xmltask proxies get the default preservetype="true", and only when the element did
        // not set preservetype itself.
        if ("xmltask".equals(((UnknownElement) wrapper.getProxy()).getTaskType())) {
            if (!PRESERVETYPESET) {
                attrs.addAttribute("preservetype", "preservetype", "true");
            }
        }
    }

    /**
     * Nothing to adjust after configuration.
     */
    @Override
    void postConfigure(RuntimeConfigurable wrapper) throws BuildException {
    }

    @Override
    void preExecute(Task task) throws BuildException {
        try {
            // Looks the method up by the catalog's runtime class; any failure, such as a missing
            // method or an error in the call, is rethrown as a BuildException.
            final Method m = task.getClass().getMethod("addConfiguredXMLCatalog",
                    new Class[]{BIFCATALOG.getClass()});
            m.invoke(task, new Object[]{BIFCATALOG});
        } catch (final Exception ex) {
            throw new BuildException(ex);
        }
        final Copy lclSrcCpy;

        // With destDir/destFile, the current target file is copied to the TEMPDIR source before
        // the wrapped task runs, so xmltask reads the copy and writes to dest. The copy always
        // overwrites, so a second element on the same file reads what the first one wrote.
        if (TASKSOURCE != null) {
            lclSrcCpy = new Copy();
            lclSrcCpy.setOverwrite(true);
            lclSrcCpy.setProject(getProject());
            lclSrcCpy.setLocation(getLocation());
            lclSrcCpy.setOwningTarget(getOwningTarget());
            lclSrcCpy.setTofile(TASKSOURCE);
            lclSrcCpy.setFile(TASKDEST);
            lclSrcCpy.setTaskName(getTaskName());
            // init is called before execute, following the Ant task lifecycle.
            lclSrcCpy.init();
            lclSrcCpy.execute();
        }
        // Runs for every element after the optional temp copy, using TASKDEST from whichever
        // attribute form set it.
        WtSafeArea.copyOneFile(TASKDEST);
    }

    @Override
    public void reset() {
        // Clears everything that processAttribute and validation set; TEMPDIR, ERRORLOGGER and
        // BIFCATALOG keep their values.
        TASKDESTDIR = null;
        TASKDESTFILE = null;
        TASKSOURCE = null;
        TASKDEST = null;
        STDANTPATH = false;
        PRESERVETYPESET = false;
        HASBEENLOADED = false;
        INSERTTEXT = null;
    }

    @Override
    protected void addTaskDefs() throws BuildException {
        // Maps the xmltask tag to the xmltask library's XmlTask class.
        addTaskDef(tagName(), XmlTask.class);
    }

    @Override
    public void execute(Task task) {
        // When validation found the fragments already applied, the task is not run and no file is
        // recorded.
        if (!HASBEENLOADED) {
            super.execute(task);
            // Listed in the summary as an XML file updated by XMLTask.
            if (task != null && TASKDEST != null) {
                String updated = get("-xmlTaskFiles");
                // Appends with a comma: an existing "/a.xml" becomes "/a.xml,/b.xml", and a null
                // or empty value becomes just the new path.
                put("-xmlTaskFiles", (updated == null || updated.isEmpty() ? "" : updated + ",") + TASKDEST.getAbsolutePath());
            }
        }
    }

    @Override
    public void execute() {
        // Copies project properties into JVM system properties; each of these must be defined,
        // because System.setProperty rejects a null value, and only -packageExcludes falls back to
        // "".
        System.setProperty("wtdev", getProject().getProperty("wtdev"));
        System.setProperty("wthome", getProject().getProperty("wthome"));
        System.setProperty("OSTEMP", getProject().getProperty("OSTEMP"));
        System.setProperty("compileSource.dest", getProject().getProperty("compileSource.dest"));
        System.setProperty("sdkMode", getProject().getProperty("sdkMode"));
        if (getProject().getProperty("-packageExcludes") != null) {
            System.setProperty("-packageExcludes", getProject().getProperty("-packageExcludes"));
        } else {
            System.setProperty("-packageExcludes", "");
        }
        System.setProperty("-BIFLocation", getProject().getProperty("-BIFLocation"));
        System.setProperty("name.version", getProject().getProperty("name.version"));
        System.setProperty("logLoc", getProject().getProperty("logLoc"));
        // Register the BIF catalog so entity references in the XML task can be resolved locally
        final Path catalogPath = BIFCATALOG.createCatalogPath();

        // now we will configure the catalog
        final File catalog = new File(getProject().getProperty("-BIFLocation")
                + File.separator
                + "scripts"
                + File.separator
                + "BIFCatalog.xml");
        // The catalog file is <-BIFLocation>/scripts/BIFCatalog.xml.
        catalogPath.setLocation(catalog);
        BIFLogger.writeline("BIF Catalog Loc: " + catalog.getAbsolutePath(), BIFLogger.VERBOSE);
        BIFCATALOG.setProject(getProject());
        BIFCATALOG.setLocation(getLocation());
        super.execute();
    }

    /**
     * Sets -xmlTaskWarning when a previous installation's matching xmltask lacks a fragment node
     * of this element; it returns nothing and stops after the first warning.
     */
    private void comparePreviousInstallations(Node xmltask) {
        List<NodeList> xmltaskFrags = extractInsertText(xmltask);
        if (xmltaskFrags.isEmpty()) {
            return;
        }

        String name = getProject().getProperty("name.version");
        // With name.version "comp_1.0", it looks in DESTDIR/installer/comp_1.0 and checks only
        // files whose names start with "comp_1.0".
        File previous = new File(DESTDIR, "installer" + File.separator + name);
        BIFLogger.writeline("comparePreviousInstallations: previous: " + previous, BIFLogger.VERBOSE);
        if (previous.exists()) {
            File[] components = previous.listFiles();
            for (File componentFile : components) {
                if (componentFile.getName().startsWith(name)) {
                    Document doc = Tools.fileToDocument(componentFile, DESTDIR.getAbsolutePath(), null);
                    NodeList xmlChildren = doc.getElementsByTagName("xmltask");
                    // Files with no xmltask elements are skipped.
                    if (xmlChildren.getLength() >= 1) {
                        boolean differenceFound = false;
                        for (int i = 0; i < xmlChildren.getLength(); i++) {
                            // Only previous xmltask elements that DOMUtils.compareBaseElements
                            // pairs with this one are compared.
                            if (DOMUtils.compareBaseElements((Element) xmltask, (Element) xmlChildren.item(i))) {
                                // Each fragment node must equal at least one CDATA node of the
                                // previous element, or it counts as a difference.
                                ArrayList<Node> xmlChildCDATA = DOMUtils.extractCDATANodes(xmlChildren.item(i));
                                for (NodeList textFrag : xmltaskFrags) {
                                    for (int j = 0; j < textFrag.getLength(); j++) {
                                        Node xml = textFrag.item(j);
                                        boolean match = false;
                                        for (Node xmlChild : xmlChildCDATA) {
                                            if (DOMUtils.compareNodes(xml, xmlChild)) {
                                                match = true;
                                                break;
                                            }
                                        }
                                        if (!match) {
                                            getProject().setProperty("-xmlTaskWarning",
                                                    "XMLTask adjustments were made in a previous installation of this "
                                                    + "component. Both adjustments may appear in the target xml file "
                                                    + "if changes were made to an xmltask tag from a previous version. "
                                                    + "Double check the new changes to ensure the desired changes have "
                                                    + "been applied correctly.");
                                            // Setting differenceFound here breaks out of the
                                            // fragment, node and element loops, then returns.
                                            differenceFound = true;
                                            break;
                                        }
                                    }
                                    if (differenceFound) {
                                        break;
                                    }
                                }
                                if (differenceFound) {
                                    break;
                                }
                            }
                        }
                        // Returning here stops the scan of the remaining component files.
                        if (differenceFound) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * A false result means the element is not applied; the comparison with previous installations
     * runs only for elements that pass.
     */
    @Override
    protected boolean validate(Node node) throws BuildException {
        if (!validateXMLFile(node)) {
            return false;
        }
        comparePreviousInstallations(node);
        return true;
    }

    /**
     * Makes two passes over the attributes, because destDir is needed to resolve destFile
     * regardless of attribute order. It returns true only when the target exists, is either not
     * yet loaded or forced, and parses as XML.
     */
    private boolean validateXMLFile(Node xmlTaskNode) {
        boolean result = false;
        NamedNodeMap nodeMap = xmlTaskNode.getAttributes();
        File baseFile = null;
        String basedir = "";
        boolean force = false;

        for (int j = 0; j < nodeMap.getLength(); j++) {
            String attName = nodeMap.item(j).getNodeName();
            String attValue = nodeMap.item(j).getNodeValue();
            if (attName.equalsIgnoreCase("destDir")) {
                basedir = attValue;
            }
            // option is a comma list checked against userInstallType: "server" passes for option
            // "client,server" and fails for "client", and "all" accepts any option.
            if (attName.equalsIgnoreCase("option")) {
                final String uit = getProject().getProperty("userInstallType");
                BIFLogger.writeline("Installation Type: " + uit + "  Current Value: " + attValue, BIFLogger.VERBOSE);
                if (!uit.equalsIgnoreCase("all") && !Tools.containerContains(uit, attValue.split(","))) {
                    BIFLogger.writeline("\tNot Valid.", BIFLogger.VERBOSE);
                    return result;
                }
            }
            // force="true" (any case) or a true forceExecute project property forces the update.
            if (attName.equalsIgnoreCase("force") && attValue.equalsIgnoreCase("true")) {
                force = true;
            }
        }

        if (Tools.isTrue(getProject().getProperty("forceExecute"))) {
            force = true;
        }

        for (int j = 0; j < nodeMap.getLength(); j++) {
            String attName = nodeMap.item(j).getNodeName();
            String attValue = nodeMap.item(j).getNodeValue();
            if (attName.equalsIgnoreCase("destDir")) {
                BIFLogger.writeline(basedir, BIFLogger.VERBOSE);
            } else if (attName.equalsIgnoreCase("destFile")) {
                String changeHome = "";
                // The first placeholder found is replaced by DESTDIR's absolute path, so
                // "${wthome}/codebase" with destFile a.xml becomes DESTDIR/codebase/a.xml.
                if (basedir.contains("${wthome}")) {
                    changeHome = "${wthome}";
                } else if (basedir.contains("${DESTDIR}")) {
                    changeHome = "${DESTDIR}";
                } else if (basedir.contains("${wt_home}")) {
                    changeHome = "${wt_home}";
                } else if (basedir.contains("${WT_HOME}")) {
                    changeHome = "${WT_HOME}";
                }
                if (!changeHome.equals("")) {
                    baseFile = new File(basedir.replace(changeHome, DESTDIR.getAbsolutePath()) + File.separator + attValue);
                    break;
                }
                // A basedir without the DESTDIR path is placed under DESTDIR, so "conf" gives
                // DESTDIR/conf/a.xml; one that already contains it is used as is.
                if (!basedir.contains(DESTDIR.getAbsolutePath())) {
                    File created = new File(DESTDIR, basedir);
                    BIFLogger.writeline("New Directory: " + created.getAbsolutePath(), BIFLogger.VERBOSE);
                    baseFile = new File(created, attValue);
                } else {
                    baseFile = new File(basedir, attValue);
                }
                break;
            }
        }

        // HASBEENLOADED is assigned whenever the file exists, and stays false when force is true so
        // that the update is applied. execute(Task) reads this flag later.
        if (baseFile.exists() && (!(HASBEENLOADED = hasBeenLoaded(xmlTaskNode, baseFile) && !force) || force)) {
            try {
                BufferedReader bufRdr = new BufferedReader(new FileReader(baseFile));
                String line = "";
                boolean running = true;
                while (running) {
                    line = bufRdr.readLine();
                    if (line == null) {
                        running = false;
                        continue;
                    }
                    if (line.contains("!DOCTYPE")) {
                        if (!line.contains(".dtd")) {
                            line = bufRdr.readLine();
                        }
                        running = false;
                    }
                }
                bufRdr.close();
                String[] docType = null;
                if (line != null) {
                    docType = line.split("\"");
                    if (docType.length < 2) {
                        docType = line.split("'");
                    }
                }

                // The parser is given <-BIFLocation>/java/sdk/sdk.properties.
                File propFile = new File(getProject().getProperty("-BIFLocation"),
                        "java" + File.separator + "sdk" + File.separator + "sdk.properties");
                Document doc = Tools.fileToDocument(baseFile, DESTDIR.getAbsolutePath(), propFile);
                // A null document marks the file as not well-formed; a message is added to
                // ERRORLOGGER and the element is skipped.
                if (doc == null) {
                    ERRORLOGGER.append("\n" + baseFile.getAbsolutePath() + " is not a well-formed and will not be customized.\n");
                    result = false;
                } else {
                    result = true;
                }
            } catch (Exception e) {
                BIFLogger.writeline("Error saved in debug log.");
                final StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
                BIFLogger.writeline(e.getMessage(), BIFLogger.VERBOSE);
                BIFMaster.error("XMLTask: " + e.getLocalizedMessage());
            }
        }
        if (result) {
            BIFLogger.writeline("\tUpdating " + baseFile.getAbsolutePath(), BIFLogger.VERBOSE);
        }
        return result;
    }

    /**
     * Returns true only when every non-# node of every insert fragment is found in the target by
     * DOMUtils.traverseNodes. It then records the target path in the incremental properties. With
     * no fragments it returns false.
     */
    protected boolean hasBeenLoaded(Node xmlTaskNode, File baseFile) {
        boolean result = false;
        try {
            final BIFProperties incrementalProps = new BIFProperties();
            // The name is the logLoc value with a suffix, e.g. "/logs/install" becomes
            // "/logs/install_incremental.properties".
            File incrementalFile = new File(getProject().getProperty("logLoc") + "_incremental.properties");
            if (incrementalFile.exists()) {
                incrementalProps.load(incrementalFile);
            }

            File propFile = new File(getProject().getProperty("-BIFLocation"),
                    "java" + File.separator + "sdk" + File.separator + "sdk.properties");
            org.w3c.dom.Document doc = Tools.fileToDocument(baseFile, DESTDIR.getAbsolutePath(), propFile);

            List<NodeList> textFrags = extractInsertText(xmlTaskNode);
            if (textFrags.size() < 1) {
                //documents do not contain insert statements
                //we can stop now
                return result;
            }
            for (NodeList docTempChildren : textFrags) {
                for (int i = 0; i < docTempChildren.getLength(); i++) {
                    BIFLogger.writeline("Test Node Validation (" + i + "):\n" + docTempChildren.item(i).getNodeName(), BIFLogger.VERBOSE);
                    // Nodes named with a leading # (text, comment, CDATA) are ignored and leave
                    // result unchanged.
                    if (docTempChildren.item(i).getNodeName().startsWith("#")) {
                        continue;
                    }
                    result = DOMUtils.traverseNodes(docTempChildren.item(i), doc);
                    if (result) {
                        continue;
                    }
                    // The first node missing from the document ends both loops with result false.
                    break;
                }
                if (result) {
                    continue;
                }
                break;
            }
            if (result) {
                int count = 1;
                boolean alreadyListed = false;
                // With xmlFile1 and xmlFile2 present and neither matching, count ends at 3 and the
                // path is stored as xmlFile3; paths are compared case-insensitively.
                while (incrementalProps.containsKey("xmlFile" + count)) {
                    int current = count;
                    count++;
                    if (incrementalProps.get("xmlFile" + current).equalsIgnoreCase(baseFile.getAbsolutePath())) {
                        alreadyListed = true;
                        break;
                    }
                }
                if (!alreadyListed) {
                    incrementalProps.put("xmlFile" + count, baseFile.getAbsolutePath());
                    incrementalProps.store(incrementalFile);
                }
            }
        } catch (FileNotFoundException e) {
            BIFLogger.writeline("Error saved in debug log.");
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
            BIFMaster.error("XMLTask: " + e.getLocalizedMessage());
        } catch (IOException e) {
            BIFLogger.writeline("Error saved in debug log.");
            final StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
            e.printStackTrace();
            BIFMaster.error("XMLTask: " + e.getLocalizedMessage());
        }
        BIFLogger.writeline(baseFile.getAbsolutePath()
                + " hasBeenLoaded: "
                + result, BIFLogger.VERBOSE);
        return result;

    }

    /**
     * The first call's node decides the cached result, and later calls return that cache until
     * reset, whatever node they pass. Each insert child with a file attribute contributes its
     * parsed file's content, and one without contributes each CDATA section.
     */
    public List<NodeList> extractInsertText(Node xmlTaskNode) {
        if (INSERTTEXT == null) {
            List<NodeList> textFrags = new ArrayList<NodeList>();
            Node child;
            if (xmlTaskNode.hasChildNodes()) {
                NodeList children = xmlTaskNode.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    child = children.item(i);
                    // Children are matched as insert case-insensitively.
                    if (child.getNodeName().equalsIgnoreCase("insert")) {
                        Node fileNode = child.getAttributes().getNamedItem("file");
                        if (fileNode != null) {
                            String file = fileNode.getNodeValue();
                            BIFLogger.writeline("FileNode: " + file, BIFLogger.VERBOSE);
                            Document doc = Tools.fileToDocument(processPath(file, BASEBUILD), DESTDIR.getAbsolutePath(), null, true);
                            // Only the children of the parsed file's root element are kept, not
                            // the root itself.
                            textFrags.add(doc.getDocumentElement().getChildNodes());
                        } else if (child.hasChildNodes()) {
                            NodeList cdataNodes = child.getChildNodes();
                            for (int j = 0; j < cdataNodes.getLength(); j++) {
                                if (cdataNodes.item(j).getNodeName().equalsIgnoreCase("#cdata-section")) {
                                    // Each CDATA section is turned into its own node list with the
                                    // help of TEMPDIR.
                                    textFrags.add(DOMUtils.cdataToNodeList(cdataNodes.item(j).getNodeValue(), TEMPDIR));
                                }
                            }
                        }
                    }
                }
            }
            INSERTTEXT = textFrags;
        }
        return INSERTTEXT;
    }

    /**
     * xmltask needs no attributes overwritten.
     */
    @Override
    void overwriteAttributes(AttributeListImpl attrs,
            RuntimeConfigurable wrapper,
            String tagName) {
    }
}
