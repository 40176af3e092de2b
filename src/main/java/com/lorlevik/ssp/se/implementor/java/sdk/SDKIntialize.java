/*
 * Gathers, asks for and checks the settings of one SDK run, then hands them to the build stages
 * that follow. execute sets the order: setup reads the arguments, picks MODE, finds WTHOME and
 * DEVROOT, extracts the jar into a timestamped BIFTEMP, merges bif.ant.properties, command-line
 * and GLOBAL. values into CLASSPROPERTIES and validates component.xml. After that come the GUI,
 * cluster detection, the safe-area warning, dist settings, the install-option choice and the
 * environment checks in initialize, then either distribution or the chain of install questions.
 * All state lives in static fields shared by every method. Problems pile up in ERRORLOGGER until
 * errorMessage turns them into a failure flag, and most prompts are skipped when a property
 * already gives the answer or CONFIGONLY is set.
 */
package com.lorlevik.ssp.se.implementor.java.sdk;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.InstallationInput;
import com.lorlevik.ssp.se.implementor.java.biftasks.AdjustStandardAttrs;
import com.lorlevik.ssp.se.implementor.java.biftasks.IvyComponents;
import com.lorlevik.ssp.se.implementor.java.biftasks.ParseComponent;
import com.lorlevik.ssp.se.implementor.java.biftasks.SVNAuth;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.PackageExcludes;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;
import com.lorlevik.ssp.se.implementor.java.utilities.report.InstallReportGenerator;
import com.lorlevik.ssp.se.implementor.java.utilities.report.ReportGenerator;
import com.lorlevik.ssp.se.implementor.java.validation.ComponentValidation;
import com.lorlevik.ssp.se.implementor.java.validation.ValidateComponentByXSD;
import com.lorlevik.ssp.se.implementor.java.validation.ValidateFilesByDTD;
import com.lorlevik.ssp.se.implementor.java.validation.framework.vdefGen.VFDefValidation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SDKIntialize {

  /**
   * Start of the per-run temp directory name; setup appends the run time formatted with
   * BIFTEMP_DATE_PATTERN, which is precise to the second.
   */
  public static final String BIFTEMP_PREFIX = "BIFTemp_";
  public static final String BIFTEMP_DATE_PATTERN = "yyyy-MM-dd_HH-mm-ss";
  /**
   * Developer root. setup starts it at user.dir, moves it to BIFTEMP in install and installComp
   * modes, and to two directories above in project mode.
   */
  protected static File DEVROOT;
  /**
   * Comes from a WTHOME= argument, or else from the WT_HOME environment variable; setup exits the
   * JVM when neither is present.
   */
  protected static File WTHOME;
  /**
   * OS temp directory from Tools.getTempDirectory, which a tempDirectory= argument can redirect;
   * BIFTEMP is created inside it except in installComp mode.
   */
  public static File OSTEMP;
  /**
   * Error text collected across all checks. errorMessage treats any content as failure, and
   * patchInstall and recoverBuild skip their prompts once it is non-empty.
   */
  protected static StringBuffer ERRORLOGGER;
  /**
   * Path of this run's extraction and working directory; it stays empty until setup fills it.
   */
  protected static String BIFTEMP;
  /**
   * Contents of bif.ant.properties; distConfigure may change dist.dir in it and write the file
   * back to DEVROOT.
   */
  protected static BIFProperties INSTALL_ANT;
  protected UserPrompt USERPROMPT;
  /**
   * One-shot flag so that the Installation Properties banner is printed only before the first
   * interactive question of a run.
   */
  private static boolean DISPLAYHEADER;
  /**
   * Set by setup when -installCompConfig or -installCompTest is given; it suppresses the
   * interactive questions and the summary menu.
   */
  private static boolean CONFIGONLY;
  /**
   * Run mode taken from the one bare command-line word, "dev" by default; setup may rewrite it to
   * install or devIDE.
   */
  public static String MODE;
  private static Properties SDKVERSIONPROPERTIES;
  protected static Properties SDKPROPERTIES;
  private static String SDKVERSION;
  /**
   * Absolute path of the code source that holds Main; the SDK property files are read out of it.
   */
  private static String JARNAME;
  /**
   * Component name simplified by Tools.propertyValueSimplied; it names the .ia file, the
   * executed-targets file and the recovery markers, and it stays empty when COMPONENT.system.name
   * is missing.
   */
  protected static String ASSEMBLYNAME;
  /**
   * Insertion-ordered store of every setting; a later put overwrites an earlier source, which is
   * how command-line values beat bif.ant.properties.
   */
  public static LinkedHashMap<String, String> CLASSPROPERTIES;
  /**
   * Relative path of the extracted implementor package under BIFTEMP, built with the platform
   * separator.
   */
  public static String PACK;
  /**
   * Release number and date code of the installed product as read by installedWCVersion; shown in
   * the menu and in the HTML report.
   */
  private static String WC_VERSION;
  public static File BUILDFILE;

  static {
    // These values hold until setup runs; a run with no bare argument keeps MODE at dev.
    ERRORLOGGER = new StringBuffer();
    BIFTEMP = "";
    INSTALL_ANT = new BIFProperties();
    DISPLAYHEADER = true;
    CONFIGONLY = false;
    MODE = "dev";
    SDKVERSIONPROPERTIES = new Properties();
    SDKPROPERTIES = new Properties();
    SDKVERSION = "";
    ASSEMBLYNAME = "";
    CLASSPROPERTIES = new LinkedHashMap<String, String>();
    // On Unix this becomes com/lorlevik/ssp/se/implementor, and on Windows the same path with
    // backslashes.
    PACK = //
        "com" + File.separator + //
            "lorlevik" + File.separator + //
            "ssp" + File.separator + //
            "se" + File.separator + //
            "implementor";
  }

  /**
   * The flag is cleared after the first call, so each prompting method can call this without
   * printing the banner twice.
   */
  private static void displayHeader() {
    if (DISPLAYHEADER) {
      BIFLogger.writeline(//
          "\n====== Installation Properties ======\n");

      DISPLAYHEADER = false;
    }
  }

  /**
   * Writes every property that has a value, with backslashes turned into forward slashes, both as a JVM
   * system property and into BIFTEMP/BIFCurrentProperties.properties. execute later reads that
   * file back for the final report. BIFTEMP is created first if it is missing.
   */
  private static void setupProperties() throws IOException {
    BIFProperties props = new BIFProperties();
    for (String key : CLASSPROPERTIES.keySet()) {
      String value = CLASSPROPERTIES.get(key);
      // Null values are skipped, so they reach neither the system properties nor the file.
      if (value == null) {
        continue;
      }
      // For example C:\dev\comp becomes C:/dev/comp, which keeps the stored paths free of escape
      // problems in properties files.
      value = value.replace("\\", "/");
      props.put(key, value);
      System.setProperty(key, value);
    }

    File temp = new File(BIFTEMP);
    if (!temp.exists()) {
      temp.mkdirs();
    }

    // The file is rewritten on every call; setup calls this a second time after merging parent
    // properties so that the file holds the merged set.
    props.store(new File(BIFTEMP + File.separator + "BIFCurrentProperties.properties"));
  }

  /**
   * Every lookup in the class goes through here, handing CLASSPROPERTIES to BIFMaster.get together
   * with the key.
   */
  private static String get(String property) {
    return BIFMaster.get(property, CLASSPROPERTIES);
  }

  /**
   * Unlike a direct CLASSPROPERTIES.put, this makes the value visible to BIFMaster at once; direct
   * puts reach BIFMaster only at execute's putAll.
   */
  private static void put(String property, String value) {
    CLASSPROPERTIES.put(property, value);
    BIFMaster.put(property, value);
  }

  /**
   * Reads the root attributes of installer/instreg/wnc.ia under WTHOME and returns
   * "<supportReleaseNumber> <supportDateCode>". When the thresholds below pass, it also sets
   * -ptcPatchInstallFlag.
   */
  private static String installedWCVersion() {
    String result = "";

    File ia = //
        new File(WTHOME, "installer" + //
            File.separator + "instreg" + //
            File.separator + "wnc.ia");

    Document document = Tools.fileToDocument(ia, WTHOME.getAbsolutePath(), null);
    Element root = document.getDocumentElement();
    result = //
        root.getAttribute("supportReleaseNumber") + //
            " " + //
            root.getAttribute("supportDateCode");

    boolean flag = false;
    // A release attribute that is not numeric throws NumberFormatException here, and the exception
    // propagates out of initialize.
    double main = Double.valueOf(root.getAttribute("supportReleaseNumber"));
    double update = 0;
    // Only date codes that start with M yield an update number: for M040, substring(0,4) gives
    // M040 and substring(1) gives 040, so update is 40.0. Any other code leaves update at 0.
    if (root.getAttribute("supportDateCode").startsWith("M")) {
      update =
          Double.valueOf(root.getAttribute("supportDateCode")//
              .substring(0, 4)//
              .substring(1));
    }

    // Worked examples: release 10.2 passes the first test; 10.1 with M010 passes the second
    // (10.1>10.0 and 10>=10); 10.0 with M020 fails all three, because 10.0 is not above 10.0 and
    // 20 is below 40.
    if (main > 10.1) {
      flag = true;
    } else if (main > 10.0 & update >= 10) {
      flag = true;
    } else if (main > 9.1 & update >= 40) {
      flag = true;
    }

    if (flag) {
      put("-ptcPatchInstallFlag", "true");
    }

    return result;
  }

  /**
   * Decides whether patch entries run. The starting value comes from default.ptcPatchInstall in
   * sdk.properties. A true ptcPatchInstall forces true when component.xml has ptcPatch entries.
   * When the property is unset and entries exist, the user is asked (default n) unless CONFIGONLY
   * is set or errors are already logged. An explicit false keeps the default without asking.
   */
  private static boolean patchInstall() {
    boolean patches = //
        Boolean.valueOf(//
            SDKPROPERTIES.getProperty("default.ptcPatchInstall"));
    boolean patchProp = true;
    boolean propSet = true;

    try {

      // An exception while reading counts as "not true" but leaves propSet true, so it never leads
      // to a prompt.
      String property = get("ptcPatchInstall");

      if (property == null) {
        patchProp = false;
        propSet = false;

        BIFLogger.writeline("ptcPatchInstall not found.", BIFLogger.DEBUG);

      } else {
        if (!Boolean.valueOf(property)) {
          patchProp = false;

          BIFLogger.writeline("ptcPatchInstall equals false.", BIFLogger.DEBUG);
        } else {
          BIFLogger.writeline("ptcPatchInstall equals true.", BIFLogger.DEBUG);
        }
      }
    } catch (Exception e) {

      BIFLogger.writeline(e.getLocalizedMessage(), BIFLogger.DEBUG);
      patchProp = false;
    }

    // In installComp an unset property is treated as set to false, so the child run never prompts.
    if (MODE.equalsIgnoreCase("installComp")) {
      if (!propSet) {
        patchProp = false;
        propSet = true;
      }
    }
    // The parse covers DEVROOT and is limited by the chosen userInstallType, so optionalInstall
    // must already have run, as execute ensures.
    ParseComponent component = new ParseComponent(DEVROOT, //
        new File(BIFTEMP), "");
    component.setInstallation(get("userInstallType"));
    LinkedHashMap<String, LinkedHashMap<String, String>> componentFile = component.componentParse("ptcPatch");

    if ((patchProp) && (!componentFile.isEmpty())) {
      patches = true;
    } else if ((!patchProp) && //
        (!componentFile.isEmpty()) && //
        (!propSet) && //
        (!CONFIGONLY)) {

      // Publish never prompts; this branch is the only way for publish to return true, namely when
      // patches exist and nothing was configured.
      if (MODE.equalsIgnoreCase("publish")) {
        return true;
      }

      if (ERRORLOGGER.length() <= 0) {
        displayHeader();
        String response =
            UserPrompt.getUserInput(SDKPROPERTIES.getProperty("sdk.ptcPatchInstall"), //
                "text", "n", true, Tools.convertArray(new String[] {
                    "y", "n"
                }), false, "");

        if (response.equalsIgnoreCase("y")) {
          patches = true;
        }
      }

    }

    // Publish returns false in every other case; distribution then writes
    // prompt.ptcPatchInstall=true into the published sdk.properties.
    if (MODE.equalsIgnoreCase("publish")) {
      return false;
    }

    return patches;
  }

  /**
   * Warns when DEVROOT/wtSafeArea/siteMod is missing, unless wtSafeAreaOverride is true or the
   * mode is project or libs. Non-interactive modes and config-only runs count down five seconds.
   * Other modes ask the user, and an "n" logs an error that stops the run at the next
   * errorMessage.
   */
  private static void wtSafeArea() {
    String wtSafeAreaProp = get("wtSafeAreaOverride");

    if (!new File(DEVROOT, "wtSafeArea" + File.separator + "siteMod").exists()//
        && (!Boolean.valueOf(wtSafeAreaProp))//
        && (!MODE.equalsIgnoreCase("project"))//
        && (!MODE.equalsIgnoreCase("libs")//
        )) {
      BIFLogger.writeline(Tools.formatString(SDKPROPERTIES//
          .getProperty("sdk.wtSafeArea")).toString());

      try {
        BIFLogger.writeline("MODE: " + MODE, BIFLogger.VERBOSE);

        if (MODE.equalsIgnoreCase("installComp")//
            || MODE.equalsIgnoreCase("install")//
            || MODE.equalsIgnoreCase("devIDE")//
            || (CONFIGONLY)) {
          BIFLogger.writeline("\nBuild will continue in 5 secs. "//
              + "Please terminate the installation if you do not wish to continue.");

          BIFLogger.writeline("5");
          Thread.sleep(1000);
          BIFLogger.writeline("...4");
          Thread.sleep(1000);
          BIFLogger.writeline("...3");
          Thread.sleep(1000);
          BIFLogger.writeline("...2");
          Thread.sleep(1000);
          BIFLogger.writeline("...1");
          Thread.sleep(1000);

        } else {

          String response =
              UserPrompt.getUserInput("Do you wish to continue?", //
                  "text", "y", true, Tools.convertArray(new String[] {
                      "y", "n"
                  }), false, "");

          if (response.equalsIgnoreCase("n")) {
            ERRORLOGGER.append(" - User canceled installation due "//
                + "to wtSafeArea support issue.");
          }
        }

      } catch (Exception e) {
        // An interrupted sleep or a prompt failure is recorded as an error rather than thrown.
        ERRORLOGGER.append(e.getMessage());
      }
    }
  }

  /**
   * Resolves references in a wt.properties value. If the key contains any of $, ( or ), those
   * characters are stripped and each space-separated name is looked up in wtProps. For example,
   * $(wt.rmi.server.hostname) becomes the value of wt.rmi.server.hostname, and "$(a) $(b)" with
   * a=h1 and b=h2 becomes "h1 h2". A key with none of those characters comes back unchanged.
   */
  private static String retrieveActualValue(String key, BIFProperties wtProps) {
    String regEx = "[$()]";
    Pattern p = Pattern.compile(regEx);
    Matcher m = p.matcher(key);
    String returnKey = null;
    if (m.find()) {
      String tempValue = m.replaceAll("").trim();
      String[] references = tempValue.split(" ");
      if (references.length > 1) {
        ArrayList<String> values = new ArrayList<String>();
        for (int i = 0; i < references.length; i++) {
          String realValue = wtProps.get(references[i]);
          values.add(realValue);
          values.add(" ");
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.size(); i++) {
          sb.append(values.get(i));
        }
        returnKey = sb.toString().trim();
      } else {
        returnKey = wtProps.get(references[0]);
      }
    } else {
      returnKey = key;
    }
    return returnKey;
  }

  /**
   * Classifies this server as ALL, MASTER or SLAVE by comparing the RMI host name with the cache
   * master and its slave list from wt.properties. The result is stored as clusterType, and
   * clusterEnvironment and checkSqlPlus read it back later.
   */
  private static String clusterConfiguration(BIFProperties wtProps) {
    String result = "ALL";

    String preJavaRMI = wtProps.get("java.rmi.server.hostname");
    String preHostMaster = wtProps.get("wt.cache.master.hostname");
    String preHostSlaves = wtProps.get("wt.cache.master.slaveHosts");
    String javaRMI = null;
    String hostMaster = null;
    String hostSlaves = null;

    // When java.rmi.server.hostname is missing or empty, wt.rmi.server.hostname is used instead.
    if (preJavaRMI == null || preJavaRMI.isEmpty()) {
      preJavaRMI = wtProps.get("wt.rmi.server.hostname");
    }

    if (preHostMaster == null || preHostMaster.isEmpty()) {
      String codebaseStr = wtProps.get("wt.cache.master.codebase");

      // If codebaseStr is not null, then get the preHostMaster
      if (codebaseStr != null) {
        String subCodebaseStr = codebaseStr.substring(codebaseStr.indexOf("//") + 2);
        String[] pathSegments = subCodebaseStr.split("/");
        String[] hostAndPort = pathSegments[0].split(":");
        preHostMaster = hostAndPort[0];
      }
    }

    if (preJavaRMI != null) {
      javaRMI = retrieveActualValue(preJavaRMI, wtProps);
    }
    if (preHostMaster != null) {
      hostMaster = retrieveActualValue(preHostMaster, wtProps);
    }
    if (preHostSlaves != null) {
      hostSlaves = retrieveActualValue(preHostSlaves, wtProps);
    }
    // hostMaster is stored even when clustering is disabled; clusterEnvironment quotes it in the
    // SLAVE error text.
    if (hostMaster != null) {
      put("hostMaster", hostMaster);
    }

    boolean disable = false;
    String disableProp = get("disableCluster");
    if (Tools.isTrue(disableProp)) {
      disable = true;
    }

    // All three host values must resolve, and disableCluster must not be true; otherwise the
    // result stays ALL.
    if ((!disable) && (javaRMI != null) && //
        (hostMaster != null) && //
        (hostSlaves != null)) {
      // The slave list is split on single spaces. With javaRMI H3, master h1 and slaves "h2 h3",
      // the result is SLAVE, because comparisons ignore case.
      String[] first = hostSlaves.split(" ");
      ArrayList<String> slaves = new ArrayList<String>();
      for (String x : first) {
        slaves.add(x.trim());
      }
      if (javaRMI.equalsIgnoreCase(hostMaster)) {
        result = "MASTER";
      } else {
        for (String slave : slaves) {
          if (javaRMI.equalsIgnoreCase(slave)) {
            result = "SLAVE";
            break;
          }
        }
      }
    }

    // With checkClusterManual true, dev, install and publish runs ask the user to confirm the
    // detected type or override it.
    if (Boolean.valueOf(get("checkClusterManual"))) {
      String mode = MODE;
      if (mode.equalsIgnoreCase("dev") || //
          mode.equalsIgnoreCase("install") || //
          mode.equalsIgnoreCase("publish")) {
        Map<Integer, String> clusterTypes = new HashMap<Integer, String>();
        clusterTypes.put(1, "ALL");
        clusterTypes.put(2, "MASTER");
        clusterTypes.put(3, "SLAVE");

        String response =
            UserPrompt.getUserInput("Do I get the right cluster result (" + result + ")?", //
                "text", "y", true, Tools.convertArray(new String[] {
                    "y", "n"
                }), false, "");

        if (response.equalsIgnoreCase("Y")) {
          put("clusterType", result);
        } else if (response.equalsIgnoreCase("N")) {
          int range = 3;

          StringBuffer printer = new StringBuffer("\n====== Choose the expected cluster type ======\n");
          printer.append("1. ALL (Monolithic)\n");
          printer.append("2. Master\n");
          printer.append("3. Slave\n");
          printer.append("Enter valid response [1-" + range + "]: ");

          BIFLogger.write(printer.toString());

          // The choice is read straight from standard input rather than through UserPrompt, and
          // the loop repeats until a number from 1 to 3 is entered.
          BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

          boolean notValidResponse = true;
          while (notValidResponse) {
            int intResponse = 0;

            try {
              response = br.readLine();
              intResponse = Integer.parseInt(response);
            } catch (Exception e) {
              intResponse = 0;
            }

            if ((intResponse > 0) && (intResponse <= range)) {
              notValidResponse = false;

              // Maps 1, 2 and 3 to ALL, MASTER and SLAVE.
              result = clusterTypes.get(intResponse);
            } else {
              BIFLogger.writeline("'" + response + "' is NOT a "//
                  + "valid response. Enter valid response [1-" + range + "]: ");
            }
          }
        }
      }
    }

    put("clusterType", result);

    return result;
  }

  /**
   * For a clustered node, checks the shared directory and the bif.cluster.properties file in it,
   * then records clusterEnvironment. The value is ALL, MASTER, SLAVE, SLAVE1 for the first slave,
   * or ERROR. clusterType must already be stored by clusterConfiguration. Project, lightBuild,
   * resourceBuild, publish, installIvy, dist and help skip the checks, and so does any ALL node.
   */
  private static void clusterEnvironment(String name, String mode) {

    String result = get("clusterType");

    if ((!result.equalsIgnoreCase("ALL")) && //
        (!mode.equalsIgnoreCase("project")) && //
        (!mode.equalsIgnoreCase("lightBuild")) && //
        (!mode.equalsIgnoreCase("resourceBuild")) && //
        (!mode.equalsIgnoreCase("publish")) && //
        (!mode.equalsIgnoreCase("installIvy")) && //
        (!mode.equalsIgnoreCase("dist")) && //
        (!mode.equalsIgnoreCase("help"))) {

      displayHeader();
      String cfv = get("clusterSharedDir");
      File directory;
      // Without clusterSharedDir the user is asked for it; in a config-only run that is
      // impossible, so an error is logged instead.
      if ((cfv == null) && (!CONFIGONLY)) {
        directory =
            new File(UserPrompt.getUserInput(SDKPROPERTIES.getProperty("sdk.cluster")//
                + " For example, <WT_HOME>/vaults:", "directory", null, false, null, true, ""));

        CLASSPROPERTIES.put("clusterSharedDir", directory.getAbsolutePath());
      } else if (cfv == null) {
        ERRORLOGGER.append(" - clusterSharedDir must be set for a cluster node.\n");

        CLASSPROPERTIES.put("clusterEnvironment", "ERROR");

        return;
      } else {
        directory = new File(cfv);
      }

      File clusterFile = new File(directory, "bif.cluster.properties");

      // The node must be able to write to the shared mount; a read-only directory ends the check
      // with ERROR.
      if (!directory.canWrite()) {

        ERRORLOGGER.append(" - "//
            + Tools.formatString(directory.getAbsolutePath() + //
                " is set to READ ONLY. Execution requires the "//
                + "ability to write against the shared mount point.\n"));

        CLASSPROPERTIES.put("clusterEnvironment", "ERROR");

        return;
      }

      BIFProperties clusterProps = new BIFProperties();
      boolean nameSpaceMaster = false;
      if (clusterFile.exists()) {
        try {
          // A load failure is ignored and leaves the properties empty, which for a SLAVE counts as
          // "master not installed yet".
          clusterProps.load(clusterFile);
        } catch (IOException e) {
        }

        // A key named <name>.master marks the component as already installed on the master node.
        if (clusterProps.get(name + ".master") != null) {
          nameSpaceMaster = true;
        }
      }

      if (result.equalsIgnoreCase("SLAVE")) {

        if ((!clusterFile.exists()) || //
            (!nameSpaceMaster)) {

          ERRORLOGGER.append(//
              Tools.formatString(" - The current environment "//
                  + "is a SLAVE node. Customizations have not "//
                  + "yet been installed on the MASTER node. "//
                  + "Please first install the customization on "//
                  + "the MASTER node before continuing on any "//
                  + "subsquent SLAVE(s). The MASTER node exists "//
                  + "at: " + get("hostMaster") + "\n"));

          CLASSPROPERTIES.put("clusterEnvironment", "ERROR");

          return;
        }
      }

      // The first slave is recognised by the absence of any <name>.slave* key, so on a SLAVE or
      // MASTER node with no slave keys the result becomes SLAVE1, or stays MASTER.
      boolean firstSlave = true;
      for (String prop : clusterProps.keySet()) {
        if (prop.startsWith(name + ".slave")) {
          firstSlave = false;
          break;
        }
      }

      if (firstSlave && //
          (!result.equalsIgnoreCase("MASTER"))) {
        result = "SLAVE1";
      }
    }

    BIFLogger.writeline("\tclusterEnvironment: " + result, //
        20);

    // Load files are flagged for execution only on SLAVE1 and ALL outcomes, and only when setup
    // found a loads directory.
    if ((CLASSPROPERTIES.get("loadsBaseDir") != null) && //
        ((result.equalsIgnoreCase("SLAVE1") || //
            result.equalsIgnoreCase("ALL")))) {
      CLASSPROPERTIES.put("loadFileExecute", "true");
    }

    CLASSPROPERTIES.put("clusterEnvironment", result);
  }

  /**
   * Decides whether a full makejar runs. The default comes from default.runFullMakeJar.
   * disableMakeJar=true forces false without asking; otherwise runFullMakeJar is read. An unset
   * value makes result false and propSet false, which leads to a prompt (default y). Only a
   * prompted answer is stored back under runFullMakeJar.
   */
  private static boolean runMakeJar(String mode) {

    BIFLogger.writeline("runMakeJar executing. MODE: " + MODE, //
        20);

    boolean result = //
        Boolean.valueOf(SDKPROPERTIES.getProperty("default.runFullMakeJar"));

    boolean propSet = true;

    try {

      String property = get("disableMakeJar");

      // When disableMakeJar is true, property still holds "true" below, so the log says
      // runFullMakeJar equals true while result stays false.
      if ((property != null) && //
          (Boolean.valueOf(property))) {
        result = false;
        propSet = true;

        BIFLogger.writeline("disableMakeJar equals true.", //
            20);

      } else {
        property = get("runFullMakeJar");
      }

      if (property == null) {
        result = false;
        propSet = false;

        BIFLogger.writeline("runFullMakeJar not found.", //
            20);

      } else {
        if (!Boolean.valueOf(property)) {
          result = false;

          BIFLogger.writeline("runFullMakeJar equals false.", //
              20);
        } else {
          BIFLogger.writeline("runFullMakeJar equals true.", //
              20);
        }
      }
    } catch (Exception e) {

      result = false;
      propSet = false;
    }

    // project and dist never prompt; installComp always resolves to false.
    if ((mode.equalsIgnoreCase("project")) || (mode.equalsIgnoreCase("dist"))) {
      propSet = true;
    }

    if (mode.equalsIgnoreCase("installComp")) {
      result = false;
      propSet = true;

      BIFLogger.writeline("Mode is 'installComp' - result: " + result, //
          20);
    }

    // resourceBuild with nothing configured runs the full makejar without asking.
    if ((mode.equalsIgnoreCase("resourceBuild")) && (!propSet)) {
      result = true;
    }

    if ((!result) && (!propSet)) {

      displayHeader();

      String response =
          UserPrompt.getUserInput(SDKPROPERTIES.getProperty("sdk.runFullMakeJar"), //
              "text", "y", true, Tools.convertArray(new String[] {
                  "y", "n"
              }), false, "");

      if (response.equalsIgnoreCase("n")) {
        result = false;
      } else {
        result = true;
      }

      CLASSPROPERTIES.put("runFullMakeJar", String.valueOf(result));
    }

    return result;
  }

  /**
   * Decides whether SQL is run by hand, using sqlManual. When it is unset and CONFIGONLY is off,
   * the user is asked (default y) and the answer is stored through put. When the component's .ia
   * file exists, an extra notice is printed first. execute runs addColumns only when this returns
   * false.
   */
  private static boolean databaseChanges() throws Exception {
    boolean result = Boolean.valueOf(SDKPROPERTIES.getProperty("default.sqlManual"));
    boolean propSet = true;

    try {
      String property = get("sqlManual");

      if (property == null) {
        result = false;
        propSet = false;

        BIFLogger.writeline("sqlManual not found.", //
            20);

      } else {
        if (Boolean.valueOf(property)) {
          result = true;

          BIFLogger.writeline("sqlManual equals true.", //
              20);

        } else {
          BIFLogger.writeline("sqlManual equals false.", //
              20);
        }
      }
    } catch (Exception e) {
      // A read failure makes result false but keeps propSet true, so no prompt follows.
      BIFLogger.writeline(e.getLocalizedMessage(), //
          20);
      result = false;
    }

    if ((!propSet) && (!CONFIGONLY)) {
      displayHeader();

      File iaFile =
          new File(WTHOME, "installer" + //
              File.separator + "instreg" + //
              File.separator + ASSEMBLYNAME + ".ia");

      if (iaFile.exists()) {
        BIFLogger.writeline(//
            Tools.formatString(SDKPROPERTIES.getProperty("sdk.sqlManual.1"))//
                .toString() + "\n\n");
      }

      String response =
          UserPrompt.getUserInput(SDKPROPERTIES.getProperty("sdk.sqlManual.2"), //
              "text", "y", true, Tools.convertArray(new String[] {
                  "y", "n"
              }), false, "");

      if (response.equalsIgnoreCase("Y")) {
        result = true;
      } else if (response.equalsIgnoreCase("N")) {
        result = false;
      }
      put("sqlManual", String.valueOf(result));
    }
    return result;
  }

  /**
   * this method check whether Oracle sqlplus could by found in current machine path variable
   *
   * @throws IOException
   */
  private static void checkSqlPlus()
          throws IOException {

    // wt.properties is read again here instead of being reused from initialize; wt.db.dataStore
    // must be present.
    BIFProperties wt_properties = new BIFProperties(
            new File(WTHOME + File.separator + "codebase" + File.separator + "wt.properties"));
    String dbType = wt_properties.get("wt.db.dataStore").trim();

    // The check runs only for the data-store value tested here, unless sqlPlusExecute is false or
    // this node is a SLAVE. clusterType must be set, as clusterConfiguration does earlier in
    // execute.
    if (dbType.equals("Oracle") && (!Tools.isFalse(get("sqlPlusExecute")))
            && (!get("clusterType").equals("SLAVE"))) {

      String OS = System.getProperty("os.name");
      if (OS == null)
        throw new IOException("os.name not found in your current environment!");

      OS = OS.toLowerCase();

      String OSType = "OTHERS";
      // Any os.name not listed leaves OTHERS; then no PATH entry can match, and sqlplus_exists
      // stays false.
      if (OS.indexOf("win") != -1)
        OSType = "Windows";
      else if (OS.indexOf("nix") != -1 || OS.indexOf("nux") != -1 || OS.indexOf("aix") != -1 || OS.indexOf("sun os") != -1 || OS.indexOf("sunos") != -1 || OS.indexOf("solaris") != -1 || OS.indexOf("mpe/ix") != -1 || OS.indexOf("freebsd") != -1 || OS.indexOf("irix") != -1 || OS.indexOf("digital unix") != -1 || OS.indexOf("unix") != -1 || OS.indexOf("hp-ux") != -1 || OS.indexOf("mac os x") != -1) {
        OSType = "Linux/Unix";
      }

      boolean sqlplus_exists = false;
      // A PATH entry may name the executable itself, matched by name suffix, or a directory whose
      // direct children are compared case-insensitively; subdirectories are not searched.
      String[] pathList = System.getenv("PATH").split(File.pathSeparator);

      for (int i = 0; i < pathList.length; i++) {
        File f = new File(pathList[i]);

        if (f.isFile() && f.exists()) {
          if (OSType.equals("Windows") && f.getName().endsWith("sqlplus.exe")) {
            sqlplus_exists = true;
            break;
          } else if (OSType.equals("Linux/Unix") && f.getName().endsWith("sqlplus")) {
            sqlplus_exists = true;
            break;
          }
        }
        if (f.isDirectory() && f.exists()) {

          File[] files = f.listFiles();
          if (files != null) for (int s = 0; s < files.length; s++) {
            if (OSType.equals("Windows") && files[s].getName().equalsIgnoreCase("sqlplus.exe")) {
              sqlplus_exists = true;
              // This break leaves only the inner loop; the outer loop keeps scanning, but the flag
              // stays true.
              break;
            } else if (OSType.equals("Linux/Unix") && files[s].getName().equalsIgnoreCase("sqlplus")) {
              sqlplus_exists = true;
              break;
            }
          }
        }
      }

      // check whether customized sql file is configured in component.xml
      boolean custom_sql_configured = false;
      // The no-argument ParseComponent looks for sqlload entries, which mark custom SQL in
      // component.xml.
      ParseComponent parseCompdef = new ParseComponent();
      LinkedHashMap<String, LinkedHashMap<String, String>> component = parseCompdef.componentParse("sqlload");
      if (!component.isEmpty()) custom_sql_configured = true;

      // error message initial
      String message_before_quit = "You choose let BIF execute custom sql file that configured in component.xml with SQLPLUS,\n" + "But there is NO SQLPLUS in current environment, you have two choices for this case:\n" + "1)Quit current build process, configure Oracle client for SQLPLUS.\n" + "2)Quit current build process, set global variable sqlManual as true to execute custom sql file manually.\n" + "System process quits in 2 seconds...";
      String warning_user = "[***WARNING***]Build could move on even there's NO SQLPLUS in current environment when NO custom sql configured in component.xml.";

      // With no client found there are three outcomes: sqlManual true gives a verbose warning and
      // a 2-second pause; false with custom SQL prints the message, pauses and ends the JVM with
      // status 0; false without custom SQL prints a warning and continues. Any other sqlManual
      // value does nothing.
      if (!sqlplus_exists) {
        if ("true".equalsIgnoreCase(get("sqlManual"))) {
          BIFLogger.writeline("[***WARNING***] -sqlManual is true, but SQLPLUS does NOT exist in current environment.", BIFLogger.VERBOSE);
          try {
            Thread.sleep(2000);
          } catch (InterruptedException e) {
            BIFLogger.writeline(" Error saved in debug log.");
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
          }
        } else if ("false".equalsIgnoreCase(get("sqlManual")) && (custom_sql_configured)) {
          System.out.println(message_before_quit);
          try {
            Thread.sleep(2000);
          } catch (InterruptedException e) {
            BIFLogger.writeline(" Error saved in debug log.");
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
          }

          System.exit(0);
        } else if ("false".equalsIgnoreCase(get("sqlManual")) && (!custom_sql_configured)) {
          System.out.println(warning_user);
          try {
            Thread.sleep(2000);
          } catch (InterruptedException e) {
            BIFLogger.writeline(" Error saved in debug log.");
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
          }
        }
      } else {
        BIFLogger.writeline("Oracle sqlplus exists in current environment path.", BIFLogger.VERBOSE);
      }
    }
  }

  /**
   * Decides whether new standard-attribute columns are applied. This only happens when
   * dontRestartTomcat is present, which setup always sets, and a loadFiles or loadfiles directory
   * exists; otherwise default.addColumns is returned. A configured addColumns value is returned as
   * is, except that publish returns false. Otherwise AdjustStandardAttrs runs and -columnsAdded is
   * checked.
   */
  private static boolean addColumns() throws Exception {
    boolean result = Boolean.valueOf(SDKPROPERTIES.getProperty("default.addColumns"));
    boolean propSet = true;
    String viable = get("dontRestartTomcat");
    if ((viable != null) && ((new File(DEVROOT, "loadFiles").exists()) || (new File(DEVROOT, "loadfiles").exists()))) {
      try {
        String property = get("addColumns");

        if (property == null) {
          result = false;
          propSet = false;

          BIFLogger.writeline("addColumns not found.", //
              30);

        } else {
          if (Tools.isTrue(property)) {
            result = true;

            BIFLogger.writeline("addColumns equals true.", //
                30);
          } else {
            BIFLogger.writeline("addColumns equals false.", //
                30);
          }
        }
      } catch (Exception e) {
        BIFLogger.writeline(e.getLocalizedMessage(), //
            30);
        result = false;
      }

      // Returning here skips AdjustStandardAttrs and the prompt whenever addColumns was given.
      if (propSet) {

        if (MODE.equalsIgnoreCase("publish")) {
          return false;
        }

        return result;
      }

      try {
        AdjustStandardAttrs.execution(false);
      } catch (Exception e) {
        BIFLogger.writeline(" Error saved in debug log.");
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
      }
      boolean needsUpdated = false;
      // A non-empty -columnsAdded means there are pending updates; if it is empty, or in
      // config-only runs, no question is asked and addColumns is stored as false.
      String columns = get("-columnsAdded");
      if ((columns != null) && (!columns.equals(""))) {
        needsUpdated = true;
      }
      if ((!propSet) && (needsUpdated) && (!CONFIGONLY)) {

        // Publish returns true without asking, so distribution leaves prompt.addColumns unset.
        if (MODE.equalsIgnoreCase("publish")) {
          return true;
        }

        displayHeader();

        // The databaseUtils target of the extracted ant script runs before the list is printed.
        ExecuteCommands.antCommandRun(new File(//
                BIFTEMP + File.separator + PACK + File.separator + //
                    "scripts" + File.separator + "bif.xml"), //
            "databaseUtils");

        BIFLogger.writeline(//
            Tools.formatString(SDKPROPERTIES.getProperty("sdk.addColumns.1"))//
                .toString() + "\n\n");

        BIFLogger.writeline(//
            Tools.formatString("The following is list of "//
                    + "updates that need to applied to the system:")//
                .toString() + "\n");

        // The stored list uses placeholders: A@BIFTAB@B${line.separator} prints as A, a tab, B and
        // a new line.
        BIFLogger.writeline(//
            columns//
                .replace("${line.separator}", "\n")//
                .replace("@BIFTAB@", "\t"));

        BIFLogger.writeline(//
            Tools.formatString("\nThese changes may have "//
                    + "already been applied to the system. If not "//
                    + "they are required to install any loadFiles "//
                    + "that use Windchill 10 Standard Attributes.")//
                .toString() + "\n\n");

        String response =
            UserPrompt.getUserInput(SDKPROPERTIES.getProperty("sdk.addColumns.2"), //
                "text", "n", true, Tools.convertArray(new String[] {
                    "y", "n"
                }), false, "");

        // Declining (the default answer is n) also removes -columnsAdded from BIFMaster, so later
        // steps see no pending columns.
        if (response.equalsIgnoreCase("N")) {
          result = false;
          BIFMaster.remove("-columnsAdded");
        } else if (response.equalsIgnoreCase("Y")) {
          result = true;
        }
      }

      put("addColumns", String.valueOf(result));

      return result;
    }

    return result;
  }

  /**
   * Chooses the install action number and stores it as BIFAction. The menu in the devIDE branch
   * gives the meanings: 1 Install (Deploy & Config), 2 Install & Test, 3 Deploy Only, and, only
   * when the component's .ia file exists, 4 Config Only, 5 Config & Test, 6 Test Only. An
   * installComp or dist run leaves 0.
   */
  private static int performAction(String mode) {
    int result = 0;
    File iaFile =
        new File(WTHOME + //
            File.separator + "installer" + //
            File.separator + "instreg" + //
            File.separator + ASSEMBLYNAME + ".ia");

    BIFLogger.writeline("\tFile searched for: " + iaFile.getAbsolutePath(), BIFLogger.VERBOSE);

    boolean propSet = false;

    int maxAction = 3;
    // The existing .ia file shows a prior install, which unlocks actions 4 to 6.
    if (iaFile.exists()) {
      maxAction = 6;
    }

    String prop = get("installAction");
    if (prop != null) {
      propSet = true;

      // A non-numeric installAction throws NumberFormatException. An out-of-range value such as 5
      // without the .ia file is logged and falls through to the prompt in dev and install.
      int value = Integer.valueOf(prop);

      if ((value > 0) && (value <= maxAction)) {
        result = value;
      } else {
        BIFLogger.writeline("Value supplied by 'installAction' is not valid.");
        propSet = false;
      }
    }

    if ((!propSet) && ((mode.equalsIgnoreCase("dev")) || (mode.equalsIgnoreCase("install")))) {
      BIFLogger.write("\n" + SDKPROPERTIES.getProperty("sdk.installAction.1"));
      int range;
      if (iaFile.exists()) {
        BIFLogger.writeline(SDKPROPERTIES.getProperty("sdk.installAction.2"));
        range = 6;
      } else {
        BIFLogger.writeline("");
        range = 3;
      }

      boolean notValidResponse = true;
      while (notValidResponse) {
        int intResponse = 0;
        String response = null;

        try {
          response =
              UserPrompt.getUserInput("Enter valid response [1-" + range + "]", //
                  "text", null, true, null, false, "");
          intResponse = Integer.parseInt(response);
        } catch (Exception e) {
          intResponse = 0;
        }

        if ((intResponse > 0) && (intResponse <= range)) {
          notValidResponse = false;

          result = intResponse;
        } else if (UserPrompt.cons == null && System.getenv("eclipse.pdebuild.home") == null && get("runSwing") == null) {
          // Without a console every answer is empty, as in UserPrompt.getUserInput.
          throw new IllegalStateException("No console is available to supply a value for: installAction");
        } else {
          BIFLogger.write("'" + response + "' is NOT a "
              + "valid response. Enter valid response [1-" + range + "]: ");
        }
      }
    }
    if ((!propSet) && (mode.equalsIgnoreCase("devIDE"))) {

      ArrayList<String> responses = new ArrayList<String>();
      responses.add("1. Install (Deploy & Config)");
      responses.add("2. Install & Test");
      responses.add("3. Deploy Only");
      if (iaFile.exists()) {
        responses.add("4. Config Only");
        responses.add("5. Config & Test");
        responses.add("6. Test Only");
      }
      String response =
          UserPrompt.getUserInput("Which actions do you wish to perform?", //
              "text", null, true, responses, false, "");

      // The first character of the chosen entry is the number, so "3. Deploy Only" gives 3.
      result = Integer.valueOf(response.substring(0, 1));
      BIFLogger.writeline("Result: " + result);
    }

    // lightBuild and resourceBuild have no choice to make: they deploy (install, whose configuration
    // their mode leaves out).
    if ((!propSet) && ((mode.equalsIgnoreCase("lightBuild")) || (mode.equalsIgnoreCase("resourceBuild")))) {
      result = 1;
    }

    CLASSPROPERTIES.put("BIFAction", String.valueOf(result));

    return result;
  }

  /**
   * Returns true when -installCompDeploy is true, or when the action is 1 to 3 and neither
   * -installCompConfig nor -installCompTest is true. When executeCont is true, the action is
   * ignored and counts as 0. For example, executeCont null with action "2" gives true.
   */
  protected static boolean isDeployValid(String executeCont, String action) {
    boolean result = false;
    int actionInt = 0;

    if (!Tools.isTrue(executeCont)) {
      if (action != null) {
        actionInt = Integer.parseInt(action);
      }
    }

    if (Tools.isTrue(get("-installCompDeploy"))) {
      result = true;
    }

    if (((actionInt > 0) && (actionInt < 4))) {
      if (!Tools.isTrue(get("-installCompConfig"))) {
        if (!Tools.isTrue(get("-installCompTest"))) {
          result = true;
        }
      }
    }
    BIFLogger.writeline(//
        "COMP: " + BIFMaster.get("name.version") + " " //
            + "isDeployValid: " + result, //
        20);

    return result;
  }

  /**
   * Returns true for actions other than 0, 3 and 6 in dev, devIDE and install, and in lightBuild
   * when forceServerStart is true. For example, action 4 in install gives true and action 3 gives
   * false. A non-numeric action throws NumberFormatException.
   */
  protected static boolean isServerRestartValid(String actionString, String mode) {
    boolean result = false;
    int action = 0;
    if (actionString != null) {
      action = Integer.parseInt(actionString);
    }

    BIFLogger.writeline("\tAction: " + action, //
        20);

    // lightBuild only restarts the server when forceServerStart is set.

    String restart = get("forceServerStart");
    boolean startServer = false;
    if ((restart != null) && (Tools.isTrue(restart))) {
      startServer = true;
    }

    if ((action != 0) && (action != 3) && (action != 6) && //
        ((mode.equalsIgnoreCase("dev")) || //
            (mode.equalsIgnoreCase("devIDE")) || //
            (mode.equalsIgnoreCase("install")) || //
            ((mode.equalsIgnoreCase("lightBuild")) && (startServer)))) {
      result = true;
    }

    BIFLogger.writeline(//
        "COMP: " + BIFMaster.get("name.version") + " " //
            + "isServerRestartValid: " + result, //
        20);

    return result;
  }

  /**
   * Returns true in dev, devIDE and install for actions other than 0, 3 and 6, so 1, 2, 4 and 5
   * all configure. In installComp, only -installCompConfig=true counts. A true executeCont makes
   * the action 0, so config is skipped in the first three modes.
   */
  protected static boolean isConfigValid(String executeCont, String actionString, String mode) {
    boolean result = false;
    int action = 0;

    if (!Tools.isTrue(executeCont)) {
      if (actionString != null) {
        action = Integer.parseInt(actionString);
      }
    }

    if (((mode.equalsIgnoreCase("dev")) || //
        (mode.equalsIgnoreCase("devIDE")) || //
        (mode.equalsIgnoreCase("install"))) && //
        ((action != 0) && (action != 3) && (action != 6))) {
      result = true;
    } else if ((mode.equalsIgnoreCase("installComp")) && //
        (Tools.isTrue(get("-installCompConfig")))) {
      result = true;
    }

    BIFLogger.writeline(//
        "COMP: " + BIFMaster.get("name.version") + " " //
            + "isConfigValid: " + result, //
        20);
    return result;
  }

  /**
   * Decides whether tests run and sets the test properties. Unless installComp has
   * -installCompTest, the action must be -1, 2, 5 or 6 and the mode dev, devIDE, install,
   * installComp or dist. -executeTests is set only when tests are found, while test.reports and
   * -executeVFTests are set whenever the filters pass.
   */
  protected static boolean isJUnitTestValid(String actionString, String mode) {
    int action = 0;
    if (actionString != null) {
      action = Integer.parseInt(actionString);
    }
    if ((mode.equalsIgnoreCase("installComp")) && //
        (Tools.isTrue(get("-installCompTest")))) {
      BIFLogger.writeline("Executing tests for " + get("name.version"), //
          20);
    } else {

      if ((action != -1) && (action != 2) && (action != 5) && (action != 6)) {
        return false;
      }

      if ((!mode.equalsIgnoreCase("dev")) && (!mode.equalsIgnoreCase("devIDE")) && //
          (!mode.equalsIgnoreCase("install")) && //
          (!mode.equalsIgnoreCase("installComp")) && //
          (!mode.equalsIgnoreCase("dist"))) {
        return false;
      }
    }

    // Install modes work from compiled classes, so recompilation is requested through
    // -BIFRecoveryCompile.
    if (mode.equalsIgnoreCase("install") || mode.equalsIgnoreCase("installComp")) {
      put("-BIFRecoveryCompile", "true");
    }
    File testsSrcDir = new File(DEVROOT + File.separator + "src_test");
    File testsCompDir = new File(DEVROOT + File.separator + "codebase_test");

    boolean containsTest = false;
    // Source modes look for any *Test.java under src_test, or test load files with loadTestData;
    // install modes look for *Test.class under codebase_test.
    if (!mode.equalsIgnoreCase("install") && !mode.equalsIgnoreCase("installComp")) {
      ArrayList<File> files = Tools.listFiles(testsSrcDir);
      for (File file : files) {
        if (file.getAbsolutePath().endsWith("Test.java")) {
          containsTest = true;
          break;
        }
      }

      String testlfProp = get("loadTestData");
      File testLoadFiles = new File(testsSrcDir, "loadFiles");
      if (Tools.isTrue(testlfProp) && testLoadFiles.exists()) {
        containsTest = true;
      }
    } else {
      ArrayList<File> files = Tools.listFiles(testsCompDir);
      for (File file : files) {
        if (file.getAbsolutePath().endsWith("Test.class")) {
          containsTest = true;
          break;
        }
      }
    }

    if (containsTest) {
      put("-executeTests", "true");
    }

    put("test.reports", get("bifLogFolder") + File.separator + "JUnitTests");
    put("-executeVFTests", "true");

    BIFLogger.writeline("COMP: " + BIFMaster.get("name.version") + " " + //
        "isJUnitTestValid: " + containsTest, //
        20);

    // Because && binds tighter than ||, actions 5 and 6 return true in any mode that got this far,
    // while action 2 forces true only in install or installComp. The earlier log line shows the
    // value before this override.
    if ((mode.equalsIgnoreCase("install") || //
        mode.equalsIgnoreCase("installComp")) && action == 2 || action == 5 || //
        action == 6) {
      containsTest = true;
    }

    BIFLogger.writeline("COMP: " + BIFMaster.get("name.version") + " " + //
        "isTestingValid: " + containsTest, //
        20);
    return containsTest;
  }

  /**
   * Checks the dist.dir and dist.name settings for dist and publish runs; nothing is reported when
   * either is missing. A name whose part after = starts with BIFSDK- is logged as an error. For
   * example, dist.name "x=BIFSDK-2.0" tests "BIFSDK-2.0" and fails.
   */
  private static void distConfigure() {
    if (!MODE.equalsIgnoreCase("dist") && !MODE.equalsIgnoreCase("publish")) {
      return;
    }

    BIFLogger.writeline("MODE is " + MODE + ". " + //
        "JARNAME: " + JARNAME + "      " + //
        "WT_DEV: " + DEVROOT.getAbsolutePath(), //
        20);

    boolean errorFound = false;

    String dirCom = get("dist.dir");
    String nameCom = get("dist.name");

    String dir = "";
    String name = "";
    if (dirCom == null) {
      errorFound = true;
    }
    if (nameCom == null) {
      errorFound = true;
    }

    if (!errorFound) {

      if (dirCom != null) {
        dir = dirCom;
      }
      if (nameCom != null) {
        name = nameCom;
      }

      boolean updateProp = false;

      if (!dir.equals("")) {
        if (!dir.equals(dir.trim())) {
          dir = dir.trim();
        }
      }

      if (!name.equals("")) {
        if (!name.equals(name.trim())) {
          name = name.trim();
        }
      }

      BIFLogger.writeline("Value of directory: " + dir, BIFLogger.DEBUG);
      BIFLogger.writeline("Value of name: " + name, BIFLogger.DEBUG);

      // INSTALL_ANT is rewritten only when updateProp is set.
      String dirSep = Tools.fileSeparated(dir);
      if (!dirSep.equals(dir)) {
        if (dirCom == null) {
          dir = dirSep;

          INSTALL_ANT.put("dist.dir", dir);
          updateProp = true;
        }
      }

      String testName = name;
      if (name.contains("=")) {
        testName = name.split("=")[1];
      }

      BIFLogger.writeline("Values to test: " + testName + "=BIFSDK-" + //
              SDKVERSION + "?: " + //
              (testName.equalsIgnoreCase("BIFSDK-" + SDKVERSION)), //
          30);

      if (testName.startsWith("BIFSDK-")) {

        ERRORLOGGER.append(" - Distribution JAR cannot be "//
            + "named the same as the SDK.\n    "//
            + "Attempting to name distribution as: " // 
            + testName + "\n");
        errorFound = true;
      }

      if (!errorFound) {
        if (updateProp) {
          try {
            INSTALL_ANT.store(new File(DEVROOT + File.separator + "bif.ant.properties"));
          } catch (Exception e) {
            ERRORLOGGER.append(" - Issue updating build.ant.properties "//
                + "with proper property configuration");
          }
        }
      }
    }
  }

  /**
   * Works out the distribution jar name and location for dist and publish, and stores the
   * COMPONENT* values in BIFTEMP/version.properties. For example, ASSEMBLYNAME MyComp in dist mode
   * with no overrides gives MyCompDist.jar in <wtdev>/distribution. In publish mode the name has
   * no Dist suffix, and -publishName or dist.name replace it.
   */
  private static void distribution() throws Exception {

    if (!MODE.equalsIgnoreCase("dist") && !MODE.equalsIgnoreCase("publish")) {
      return;
    }

    String versionBase =//
        get("COMPONENT.system.major") + "." + //
            get("COMPONENT.system.minor") + "." + //
            get("COMPONENT.system.point");

    String sdkVersion = "";
    // A missing build code gives .0, so major 1, minor 2, point 3 becomes 1.2.3.0.
    if (get("COMPONENT.system.buildCode") != null) {
      sdkVersion = versionBase + "." + get("COMPONENT.system.buildCode");
    } else {
      sdkVersion = versionBase + ".0";
    }

    put("SDKVersion", sdkVersion);

    BIFLogger.writeline("Version: " + sdkVersion, BIFLogger.VERBOSE);

    String extension = "Dist";
    if (MODE.equalsIgnoreCase("publish")) {
      extension = "";
    }

    String name = ASSEMBLYNAME + extension;
    String location;

    if (get("-publishName") != null) {
      name = get("-publishName");
    } else if (get("dist.name") != null) {
      name = get("dist.name");
    }

    if (get("dist.dir") != null) {
      location = get("dist.dir") + File.separator + name;
    } else {
      location =//
          get("wtdev") + File.separator + "distribution";
    }

    put("-distributionName", name + ".jar");

    put("-distributionLoc", location);

    // BIFAction -1 is the action value that isJUnitTestValid accepts alongside 2, 5 and 6.
    put("BIFAction", "-1");

    BIFProperties version = new BIFProperties();
    BIFProperties properties = BIFMaster.getAll();
    for (String key : properties.keySet()) {
      if (key.startsWith("COMPONENT")) {
        version.put(key, properties.get(key));
      }
    }

    if (!version.isEmpty()) {
      version.store(new File(BIFTEMP + File.separator + "version.properties"));
    }

    // In publish mode, each answer that still needs asking becomes a prompt.<name>=true entry in
    // the extracted sdk.properties. A userInstallType with no comma means a single fixed option,
    // so no prompt is written for it. The file is saved back to its own name only when some entry
    // was added.
    if (MODE.equalsIgnoreCase("publish")) {

      boolean addColumns = addColumns();
      boolean patchInstall = patchInstall();
      optionalInstall(MODE);
      boolean optional = BIFMaster.get("userInstallType").contains(",") ? //
          false : //
          true;

      String prompt = "prompt.";
      BIFProperties sdks = new BIFProperties(new File(BIFTEMP, PACK //
          + File.separator + "java" + File.separator //
          + "sdk" + File.separator + "sdk.properties"));

      if (!addColumns) {
        sdks.put(prompt + "addColumns", "true");
      }

      if (!patchInstall) {
        sdks.put(prompt + "ptcPatchInstall", "true");
      }

      if (!optional) {
        sdks.put(prompt + "userInstallType", BIFMaster.get("userInstallType"));
      }

      if ((!addColumns || !patchInstall || !optional)) {
        sdks.store(new File(sdks.fileName()));
      }
    }
  }

  /**
   * Returns true only when the component declares an Ivy dependency, or MODE is publish, and the
   * given mode is dev, dist, lightBuild, resourceBuild, publish or libs. Note that the first test
   * uses the static MODE while the second uses the parameter.
   */
  public static boolean dependencyActive(String mode) {
    boolean result = false;
    boolean component = false;
    if ((IvyGenerate.hasElement("dependency")) || (MODE.equalsIgnoreCase("publish"))) {
      component = true;
    }
    boolean confirmedMode = false;
    if ((mode.equalsIgnoreCase("dev")) || //
        (mode.equalsIgnoreCase("dist")) || //
        (mode.equalsIgnoreCase("lightBuild")) || //
        (mode.equalsIgnoreCase("resourceBuild")) || //
        (mode.equalsIgnoreCase("publish")) || //
        (mode.equalsIgnoreCase("libs")//
        )) {
      confirmedMode = true;
    }
    if ((component) && (confirmedMode)) {
      result = true;
    }

    BIFLogger.writeline("CONFIGONLY: " + CONFIGONLY, //
        20);

    BIFLogger.writeline("component: " + component, //
        20);

    BIFLogger.writeline("confirmedMode: " + confirmedMode, //
        20);

    return result;
  }

  /**
   * Generates the Ivy files except in project and help. ivyReady needs ivy-settings.properties and
   * ivy-settings.xml under DEVROOT/ivy-settings as well as BIFTEMP/ivy.xml. When ready and
   * dependencies are active, repository credentials are set up through SVNAuth, stored next to
   * BIFTEMP in its parent directory.
   */
  private static boolean ivyConfiguration(String mode) {
    File tempDir = new File(BIFTEMP);

    if ((!mode.equalsIgnoreCase("project")) && (!mode.equalsIgnoreCase("help"))) {
      IvyGenerate.execution();
    }

    File ivySetDir = new File(DEVROOT + File.separator + "ivy-settings");

    File ivyProps = new File(ivySetDir, "ivy-settings.properties");
    File ivySetting = new File(ivySetDir, "ivy-settings.xml");
    File ivy = new File(BIFTEMP + File.separator + "ivy.xml");

    BIFLogger.writeline(ivyProps.getAbsolutePath() + //
        " exists: " + ivyProps.exists(), //
        20);

    BIFLogger.writeline(ivySetting.getAbsolutePath() + //
        " exists: " + ivySetting.exists(), //
        20);

    BIFLogger.writeline(ivy.getAbsolutePath() + //
        " exists: " + ivy.exists(), //
        20);

    boolean ivyReady = false;
    if (ivyProps.exists() && ivySetting.exists() && ivy.exists()) {

      ivyReady = true;
      put("ivyReady", String.valueOf(ivyReady));
    }

    if (ivyReady && (dependencyActive(mode))) {
      put("guiIvyReady", "true");

      // requireSVNAuth=true deletes the saved credential and key files, so the user is asked again
      // below unless credentials are already configured.
      if (Tools.isTrue(get("requireSVNAuth"))) {
        File authProps = new File(tempDir.getParentFile(), //
            "svnAuth.properties");

        if (authProps.exists()) {
          BIFLogger.writeline("svnAuth.properties removed:" + authProps.delete(), //
              20);
        }

        File authKey = new File(tempDir.getParentFile(), //
            "svnAuth.key");

        if (authKey.exists()) {
          BIFLogger.writeline("svnAuth.key removed: " + authKey.delete(), //
              20);
        }
      }

      File auth = new File(tempDir.getParentFile(), "svnAuth.properties");

      if ((BIFMaster.get("repo.project.username") != null) && (BIFMaster.get("repo.project.password") != null)) {

        String safe = "SAFE.";
        String currentPass = BIFMaster.get("repo.project.password");
        // A password given as SAFE.<text> is decoded before use; a plain password is passed as is.
        if (currentPass.startsWith(safe)) {
          put("repo.project.password", SVNAuth.privateDecode(currentPass.substring(safe.length())));
        }
        SVNAuth.execute("set");
      }

      // This check happens after any "set" above, so configured credentials lead to a retrieve
      // instead of a prompt.
      if (auth.exists()) {
        SVNAuth.execute("retrieve");
      } else {
        BIFLogger.writeline("====== Ivy Subversion Credentials ======");

        String user =
            UserPrompt.getUserInput(SDKPROPERTIES.get("project.svn.user").toString(), //
                "text", null, false, null, false, "");

        String pass =
            UserPrompt.getUserInput(SDKPROPERTIES.get("project.svn.pass").toString(), //
                "password", null, false, null, false, "");

        put("repo.project.username", user);
        put("repo.project.password", pass);
        SVNAuth.execute("set");
      }
    }
    return ivyReady;
  }

  /**
   * Publishes the path of <OS temp>/<ASSEMBLYNAME>-targetsExecuted.txt as -targetsExecuted.
   * Outside dist and project, an existing file means an earlier run stopped partway, and the user
   * may resume it. Each exact line <ASSEMBLYNAME>.<step> sets one or more -BIFRecovery* flags; for
   * example, MyComp.deploy sets -BIFRecoveryDeploy.
   */
  private static void recoverBuild(String mode) throws Exception {
    String osTemp = Tools.getTempDirectory();
    File executedTargets =
        new File(osTemp, ASSEMBLYNAME + "-targetsExecuted.txt");

    CLASSPROPERTIES.put("-targetsExecuted", //
        executedTargets.getAbsolutePath());

    boolean modeOK = true;
    if (mode.equalsIgnoreCase("dist") || //
        mode.equalsIgnoreCase("project")) {
      modeOK = false;
    }

    if ((executedTargets.exists()) && (modeOK)) {

      boolean result =//
          Boolean.valueOf(SDKPROPERTIES.getProperty("default.recoverInstall"));

      boolean propSet = true;
      String property = get("recoverInstall");

      // An explicit false leaves result at default.recoverInstall and skips the prompt; only an
      // unset property can lead to asking.
      if (property == null) {
        propSet = false;

        BIFLogger.writeline("\trecoverInstall not found.", //
            20);

      } else if (!Boolean.valueOf(property)) {

        BIFLogger.writeline("\trecoverInstall equals false.", //
            20);
      } else if (Boolean.valueOf(property)) {
        result = true;

        BIFLogger.writeline("\trecoverInstall equals true.", //
            20);
      }

      if ((!result) && (!propSet) && //
          (!mode.equalsIgnoreCase("devIDE")) && //
          (!mode.equalsIgnoreCase("installComp")) && //
          (!CONFIGONLY) && //
          (ERRORLOGGER.length() <= 0)) {

        String response =
            UserPrompt.getUserInput(SDKPROPERTIES.getProperty("sdk.recoverInstall"), //
                "text", "y", true, Tools.convertArray(new String[] {
                    "y", "n"
                }), false, "");

        if (response.equalsIgnoreCase("y")) {
          CLASSPROPERTIES.put("recoverInstall", "true");

          result = true;
        } else {
          // Declining deletes the targets file, so the next run starts fresh.
          result = false;
          executedTargets.delete();
        }
      }

      if (result) {
        ArrayList<String> mapping = new ArrayList<String>();
        LineNumberReader br = new LineNumberReader(new FileReader(executedTargets));

        String strLine;
        while ((strLine = br.readLine()) != null) {
          mapping.add(strLine);
        }

        br.close();

        // Lines are compared whole, so a line with trailing spaces sets no flag.
        if (mapping.contains(ASSEMBLYNAME + ".deploy")) {
          CLASSPROPERTIES.put("-BIFRecoveryDeploy", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".configure")) {
          CLASSPROPERTIES.put("-BIFRecoveryConfigure", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".ptcTempPatches")) {
          CLASSPROPERTIES.put("-BIFRecoveryPtcTempPatches", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".copy")) {
          CLASSPROPERTIES.put("-BIFRecoveryRbinfo", "true");
          CLASSPROPERTIES.put("-BIFRecoveryCreateJAR", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".xconf")) {
          CLASSPROPERTIES.put("-BIFRecoveryXconf", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".xmltask")) {
          CLASSPROPERTIES.put("-BIFRecoveryXmltask", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".sqlGenerated")) {
          CLASSPROPERTIES.put("-BIFRecoverySqlGenerated", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".sqlLoad")) {
          CLASSPROPERTIES.put("-BIFRecoverySqlLoad", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".windchill91Execution")) {
          CLASSPROPERTIES.put("-BIFRecoverySql91Exec", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".windchill10Reg")) {
          CLASSPROPERTIES.put("-BIFRecoverySql10Reg", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".windchill10Gen")) {
          CLASSPROPERTIES.put("-BIFRecoverySql10Exec", "true");
        }

        // The .sql marker sets three flags at once: compile, sql and copy.
        if (mapping.contains(ASSEMBLYNAME + ".sql")) {
          CLASSPROPERTIES.put("-BIFRecoveryCompile", "true");
          CLASSPROPERTIES.put("-BIFRecoverySql", "true");
          CLASSPROPERTIES.put("-BIFRecoveryCopy", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".ptctarPackaged")) {
          CLASSPROPERTIES.put("-BIFRecoveryPTCTarPack", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".ptctarInstalled")) {
          CLASSPROPERTIES.put("-BIFRecoveryPTCTARInstall", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".alterProperties")) {
          CLASSPROPERTIES.put("-BIFRecoveryAlterProperties", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".ldif")) {
          CLASSPROPERTIES.put("-BIFRecoveryLDIF", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".addColumns")) {
          CLASSPROPERTIES.put("-BIFRecoveryAddColumns", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".registerComponent")) {
          CLASSPROPERTIES.put("-BIFRecoveryRegisterComponent", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".completeMakeJar")) {
          CLASSPROPERTIES.put("-BIFRecoveryCompleteMakeJar", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".runCustomMJ")) {
          CLASSPROPERTIES.put("-BIFRecoveryRunCustomMJ", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".customMakeJar")) {
          CLASSPROPERTIES.put("-BIFRecoveryCustomMakeJar", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".restartMethodServer")) {
          CLASSPROPERTIES.put("-BIFRecoveryRestartMethodServer", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".installLoadFiles")) {
          CLASSPROPERTIES.put("-BIFRecoveryInstallLoadFiles", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".installComponentsDeploy")) {
          CLASSPROPERTIES.put("-BIFRecoveryInstallComponentsDeploy", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".upgradeScheme")) {
          CLASSPROPERTIES.put("-BIFRecoveryUpgradeScheme", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".upgradeManager")) {
          CLASSPROPERTIES.put("-BIFRecoveryUpgradeManager", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".installComponentsConfig")) {
          CLASSPROPERTIES.put("-BIFRecoveryInstallComponentsConfig", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".installComponentsTest")) {
          CLASSPROPERTIES.put("-BIFRecoveryInstallComponentsTest", "true");
        }

        if (mapping.contains(ASSEMBLYNAME + ".loggingOutput")) {
          CLASSPROPERTIES.put("-dontRunLogging", "true");
        }
      }
    }
  }

  /**
   * Collects the install variants named in "option" attributes and picks one as userInstallType.
   * The sources are the parsed component entries and every element under the first extension
   * element of DEVROOT/component.xml. For example, options "a,b" and "b,c" give a, b, c, All,
   * None, numbered 1 to 5, and answering 2 picks b. With no options the result is all, or
   * BIFNOTAVAILABLE in libs.
   */
  private static void optionalInstall(String mode) throws IOException {
    ParseComponent component = new ParseComponent(DEVROOT, WTHOME, "");
    LinkedHashMap<String, LinkedHashMap<String, String>> parsed = component.componentParse();

    StringBuffer localErrorLogger = new StringBuffer("");

    ArrayList<String> installations = new ArrayList<String>();
    for (String tag : parsed.keySet()) {
      String installs = parsed.get(tag).get("option");

      if (installs != null) {
        // An empty option attribute is an error, and that entry is skipped.
        if (installs.equals("")) {
          localErrorLogger.append(//
              Tools.formatString(" - 'option' attribute for '" + //
                  parsed.get(tag).get("cdtype") + "' tag must " + //
                  "contain a value. \n"));
          continue;
        } else {
          String[] tagInstalls = installs.split(",");
          for (String ti : tagInstalls) {
            if (!Tools.containerContains(ti, installations)) {
              installations.add(ti);
            }
          }
        }
      }
    }

    File comp = new File(DEVROOT, "component.xml");
    if ((comp != null) && (comp.exists())) {
      Document extensionComponent =//
          Tools.fileToDocument(comp, WTHOME.getAbsolutePath(), null);

      NodeList extension =//
          extensionComponent.getElementsByTagName("extension");

      if (extension.getLength() > 0) {

        HashSet<String> set = new HashSet<String>();
        extensionOptionalAttributes(set, extension.item(0));
        for (String optionSet : set) {
          String[] tagInstalls = optionSet.split(",");
          for (String option : tagInstalls) {
            if (!Tools.containerContains(option, installations)) {
              installations.add(option);
            }
          }
        }
      }
    }

    if (Tools.containerContains("all", installations)) {
      localErrorLogger.append(Tools.formatString(" - 'All' is a reserved " + //
          "term and cannot be used as an installations term " + //
          "in component.xml. \n"));
    }

    if (Tools.containerContains("none", installations)) {
      localErrorLogger.append(Tools.formatString(" - 'None' is a reserved " + //
          "term and cannot be used as an installations term " + //
          "in component.xml. \n"));
    }

    String result = "all";
    if ((!installations.isEmpty()) && //
        (localErrorLogger.toString().equals(""))) {

      installations.add("All");
      installations.add("None");

      String prop = get("userInstallType");
      boolean propSet = false;

      // A configured userInstallType is accepted only if it matches one of the listed choices;
      // otherwise the user is asked, or the mode-specific value below is used.
      if ((prop != null) && (Tools.containerContains(prop, installations))) {
        propSet = true;
        result = prop;
      }

      if ((!propSet) && ((mode.equalsIgnoreCase("dev")) || //
          (mode.equalsIgnoreCase("install")) || //
          (mode.equalsIgnoreCase("publish")) || //
          (mode.equalsIgnoreCase("libs")))) {

        // publish records every choice as a comma-joined list, and libs records PROMPT. Both
        // return before the BIFMaster.put at the end.
        if (mode.equalsIgnoreCase("publish")) {
          result = Tools.arrayListToString(installations, ',');

          System.setProperty("userInstallType", result);
          CLASSPROPERTIES.put("userInstallType", result);

          return;
        }

        if (mode.equalsIgnoreCase("libs")) {
          result = "PROMPT";

          System.setProperty("userInstallType", result);
          CLASSPROPERTIES.put("userInstallType", result);

          return;
        }

        int count = 1;

        int range = installations.size();

        StringBuffer printer = new StringBuffer("\n====== Execute Variant Options ======\n");
        printer.append(Tools.formatString(SDKPROPERTIES.get("sdk.userInstallType.1").toString()) + "\n");
        printer.append(SDKPROPERTIES.get("sdk.userInstallType.3").toString() + "\n");
        printer.append("\n" + SDKPROPERTIES.get("sdk.userInstallType.2").toString() + "\n");

        for (int i = 0; i < range; i++) {
          printer.append("     " + count + ". " + installations.get(i) + "\n");
          count++;
        }

        printer.append("Enter valid response [1-" + range + "]: ");

        BIFLogger.write(printer.toString());

        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

        boolean notValidResponse = true;
        while (notValidResponse) {
          int intResponse = 0;
          String response = null;
          try {
            response = br.readLine();
            intResponse = Integer.parseInt(response);
          } catch (Exception e) {
            intResponse = 0;
          }

          if ((intResponse > 0) && (intResponse <= range)) {
            notValidResponse = false;

            result = installations.get(intResponse - 1);
          } else if (response == null) {
            // The input has ended, as it has at once without a console, so asking again would never end.
            throw new IllegalStateException("No console is available to supply a value for: userInstallType");
          } else {
            BIFLogger.writeline("'" + response + "' is NOT a valid "//
                + "response. Enter valid response [1-" + range + "]: ");
          }
        }
      }
    } else if ((!localErrorLogger.toString().equals(""))) {
      ERRORLOGGER.append(localErrorLogger);
    } else if (mode.equalsIgnoreCase("libs")) {
      result = "BIFNOTAVAILABLE";
    }

    CLASSPROPERTIES.put("userInstallType", result);
    BIFMaster.put("userInstallType", result);

    BIFLogger.writeline("\tChoosen option: " + result, //
        20);

  }

  /**
   * Walks the node and all of its descendants depth-first and adds each non-empty option attribute
   * value to the set. Values are stored whole, commas included, and duplicates collapse in the
   * set; the caller splits them.
   */
  private static void extensionOptionalAttributes(HashSet<String> set, Node node) {
    if (node.hasAttributes()) {
      NamedNodeMap attributes = node.getAttributes();
      for (int i = 0; i < attributes.getLength(); i++) {
        String attName = attributes.item(i).getNodeName();
        String attValue = attributes.item(i).getNodeValue();
        if (attName.equals("option") && (!attValue.isEmpty())) {
          set.add(attValue);
        }
      }
    }

    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      extensionOptionalAttributes(set, children.item(i));
    }
  }

  /**
   * Verifies that the developer directory path contains no spaces.
   *
   * @return true if the path meets the requirement
   */
  private static boolean verifyDeveloperPath() {
    boolean result = true;

    // For example, /home/u/My Dev fails; an error is logged, which stops the run at the next
    // errorMessage.
    if (DEVROOT.getAbsolutePath().contains(" ")) {
      result = false;
      ERRORLOGGER.append(" - Developer directory path cannot contain any spaces.\n");
    }

    return result;
  }

  protected static boolean setup(String[] args)
          throws Exception {
    boolean result = true;

    // The timestamp makes each run's BIFTEMP directory distinct down to the second.
    SimpleDateFormat dateFormat = new SimpleDateFormat(BIFTEMP_DATE_PATTERN);
    String TIMESTAMP = dateFormat.format(new Date());

    LinkedHashMap<String, String> commandLineProperties = new LinkedHashMap<String, String>();
    for (String x : args) {
      // A bare word is a mode; it must be a Help.MODES key or "installComp". Any other bare word
      // prints the help and the error, and ends the run as help does.
      if (!x.contains("=")) {
        if ((Help.MODES.containsKey(x)) || //
            (x.equalsIgnoreCase("installComp"))) {
          MODE = x;
        } else {
          Help.main(new String[] { "shell" });

          ERRORLOGGER.append(" - User defined mode '" + x + "' is not valid. See above information.");

          System.out.println(ERRORLOGGER);

          System.exit(0);
        }
      } else {
        // Only the text between the first and second = is kept, so a=b=c stores b; an argument
        // ending in = such as a= has no second part and throws ArrayIndexOutOfBoundsException.
        String[] currentProp = x.split("=");
        commandLineProperties.put(currentProp[0], currentProp[1]);
      }
    }

    // toURI can throw URISyntaxException, which propagates from setup.
    JARNAME =
        new File(Main.class.getProtectionDomain().getCodeSource()//
            .getLocation().toURI())//
            .getAbsolutePath();

    // Tools.init must run before getTempDirectory so that the override decides OSTEMP.
    if (commandLineProperties.get("tempDirectory") != null) {
      Tools.init(commandLineProperties.get("tempDirectory"));
    }

    OSTEMP = new File(Tools.getTempDirectory());
    BIFTEMP = OSTEMP + File.separator + BIFTEMP_PREFIX + TIMESTAMP;

    if ((commandLineProperties.containsKey("-installCompConfig")) || //
        (commandLineProperties.containsKey("-installCompTest"))) {
      CONFIGONLY = true;
    }

    // An explicit WTHOME= argument takes precedence over the environment; if neither exists the
    // errors are printed and the JVM exits with status 0.
    if (commandLineProperties.containsKey("WTHOME")) {
      WTHOME = new File(commandLineProperties.get("WTHOME"));
    } else if (System.getenv("WT_HOME") != null) {

      WTHOME = new File(System.getenv("WT_HOME"));
    } else {
      ERRORLOGGER.append(" - <WT_HOME> NOT defined in current environment.\n");
      if (ERRORLOGGER.length() > 0) {
        StringBuffer finalError = new StringBuffer(" \n");
        finalError.append("Installation will not continue due to " + //
            "the following errors:\n");
        finalError.append(ERRORLOGGER.toString());
        finalError.append("\n");
        System.out.print(finalError);

        result = false;
      }

      System.exit(0);
    }

    // help leaves setup at once; execute then prints the help text.
    if (MODE.equalsIgnoreCase("help")) {
      return false;
    }
    ArrayList<String> installValid =//
        Tools.convertArray(new String[] { "installComp", "help" });

    // Unless the jar file name starts with BIFSDK-2.2, every mode except installComp and help is
    // forced to install. With such a jar, dev becomes devIDE when the IDE build environment
    // variable is present.
    if ((!installValid.contains(MODE))//
        && (!new File(JARNAME).getName()//
                .startsWith("BIFSDK-2.2"))) {

      MODE = "install";
    } else if ((MODE.equalsIgnoreCase("dev")) && (System.getenv("eclipse.pdebuild.home") != null)) {
      MODE = "devIDE";
    }

    String executionDir = new File(JARNAME).getParent();
    // Install modes work on the extracted content, so DEVROOT becomes BIFTEMP; installComp also
    // moves BIFTEMP under the homeTempDir argument.
    DEVROOT = new File(System.getProperty("user.dir"));

    String dtdDirectory = DEVROOT.getAbsolutePath();
    if ((MODE.equalsIgnoreCase("install")) || //
        (MODE.equalsIgnoreCase("installComp"))) {

      if (MODE.equalsIgnoreCase("installComp")) {
        BIFTEMP =//
            commandLineProperties.get("homeTempDir") + File.separator + //
                BIFTEMP_PREFIX + TIMESTAMP;
      }
      DEVROOT = new File(BIFTEMP);
    }

    if (MODE.equalsIgnoreCase("installComp")) {
      dtdDirectory = commandLineProperties.get("homeTempDir") + File.separator + PACK;
    }

    // twoAbove is two levels above dtdDirectory, with forward slashes and no trailing slash:
    // /home/u/ws/proj gives /home/u. For /a, the parent is the root, so twoAbove becomes the empty
    // string.
    File parentFile = new File(dtdDirectory);
    if (parentFile.getParentFile() != null) {
      parentFile = parentFile.getParentFile();
    }

    String twoAbove = parentFile.getParent();
    if (parentFile.getParent() != null) {
      twoAbove = twoAbove.replace("\\", "/");
    } else {
      twoAbove = parentFile.getAbsolutePath().replace("\\", "/");
    }

    if (twoAbove.endsWith("/")) {
      twoAbove = twoAbove.substring(0, twoAbove.length() - 1);
    }

    if (MODE.equalsIgnoreCase("project")) {
      DEVROOT = new File(twoAbove);
    }

    String execDirCat = dtdDirectory.replace("\\", "/");
    if (execDirCat.endsWith("/")) {
      execDirCat = execDirCat.substring(0, execDirCat.length() - 1);
    }

    // The extractor gets BIFTEMP, the jar and WTHOME. Later steps expect files under BIFTEMP, such
    // as <PACK>/scripts/bif.xml and the component.xsd, so this must come before them.
    ZipSelfExtractor.main(new String[] { BIFTEMP, JARNAME, WTHOME.getAbsolutePath() });

    // This is a plain string-prefix test on the directory path.
    if (dtdDirectory.startsWith(WTHOME.getAbsolutePath())) {
      ERRORLOGGER.append(" - The BIF SDK cannot be executed from " + "inside <WT_HOME> or <WT_TARGET>. \n");
    }

    String loadsBaseDir = null;
    File loadsDir = new File(DEVROOT, "loadFiles");

    // src/loadFiles takes precedence and also sets cots.load. Otherwise, if loadFiles exists and
    // its canonical path ends in loadfiles, which happens on case-insensitive file systems holding
    // a lower-case folder, the lower-case name is used.
    if (new File(DEVROOT, "src" + File.separator + "loadFiles").exists()) {
      loadsBaseDir = "src" + File.separator + "loadFiles";
      CLASSPROPERTIES.put("cots.load", "true");
    } else if (loadsDir.exists()) {
      loadsBaseDir = "loadFiles";
      if (loadsDir.getCanonicalPath().endsWith("loadfiles")) {
        loadsBaseDir = "loadfiles";
      }
    }

    if (loadsBaseDir != null) {
      CLASSPROPERTIES.put("loadsDir", //
          DEVROOT + File.separator + loadsBaseDir);

      CLASSPROPERTIES.put("loadsBaseDir", loadsBaseDir);
    }

    CLASSPROPERTIES.put("-BIFLocation", BIFTEMP + File.separator + PACK);
    // dontRestartTomcat is always present from here on, and addColumns relies on that.
    CLASSPROPERTIES.put("dontRestartTomcat", "true");
    CLASSPROPERTIES.put("compileSource.dest", BIFTEMP);
    CLASSPROPERTIES.put("wtdev", DEVROOT.getAbsolutePath());
    CLASSPROPERTIES.put("anthome", WTHOME.getAbsolutePath() + File.separator + "ant");
    CLASSPROPERTIES.put("OSTEMP", OSTEMP.getAbsolutePath());
    CLASSPROPERTIES.put("wthome", WTHOME.getAbsolutePath());
    CLASSPROPERTIES.put("WT_HOME", WTHOME.getAbsolutePath());
    CLASSPROPERTIES.put("sdkMode", MODE);
    CLASSPROPERTIES.put("jarName", JARNAME);
    CLASSPROPERTIES.put("JAVAHOME", System.getenv("JAVA_HOME"));
    CLASSPROPERTIES.put("buildLocales", "true");
    CLASSPROPERTIES.put("fromDefaultLocalesSet",//
        "en,en_US,en_GB,es,fr,de,ja,it,ko,ru,zh_CN,zh_TW");

    CLASSPROPERTIES.put("executionDirectory", executionDir);
    CLASSPROPERTIES.put("executionDirTwoAbove", twoAbove);
    CLASSPROPERTIES.put("executionDirCat", execDirCat);
    CLASSPROPERTIES.put("wthomeCat", //
        WTHOME.getAbsolutePath().replace("\\", "/"));

    CLASSPROPERTIES.put("homeWTDEV", DEVROOT.getAbsolutePath());
    CLASSPROPERTIES.put("homeTempDir", //
        BIFTEMP);

    CLASSPROPERTIES.put("antBuildScript", //
        "com" + File.separator + //
            "lorlevik" + File.separator + //
            "ssp" + File.separator + //
            "se" + File.separator + //
            "implementor" + File.separator + //
            "scripts" + File.separator + //
            "bif.xml");

    BIFProperties ieProperties = //
        new BIFProperties(new File(WTHOME, //
            "installer" + File.separator + //
                "IE-installer.properties"));

    String apacheHome =
        Tools.fileSeparated(ieProperties//
            .get("WC_PROMPTED.installedProduct.location.Apache"));
    // Undoes properties-file escaping left in the value, where two backslashes become one
    // separator and \: becomes a colon; for example C\:\\srv turns into C:/srv on a forward-slash
    // system.
    apacheHome = apacheHome.replace("\\\\", File.separator);
    apacheHome = apacheHome.replace("\\:", ":");

    CLASSPROPERTIES.put("unix.windchill.start", //
        WTHOME.getAbsolutePath() + File.separator + //
            "bin" + File.separator + "windchill start");

    CLASSPROPERTIES.put("unix.windchill.stop", //
        WTHOME.getAbsolutePath() + File.separator + //
            "bin" + File.separator + "windchill stop");

    CLASSPROPERTIES.put("unix.webserver.start", //
        "apachectl start");

    CLASSPROPERTIES.put("unix.webserver.directory", //
        apacheHome + File.separator + "bin");

    // bif.ant.properties is read from the jar's directory in install mode, from BIFTEMP in
    // installComp and from DEVROOT otherwise.
    File propsFile = DEVROOT;
    if (MODE.equalsIgnoreCase("install")) {
      propsFile = new File(executionDir);
    } else if (MODE.equalsIgnoreCase("installComp")) {
      propsFile = new File(BIFTEMP);
    }
    INSTALL_ANT.load(new File(propsFile, "bif.ant.properties"));

    // Keys comment<n> and newLine<n>, both seven-letter prefixes followed by a number such as
    // comment12, are formatting entries and are not copied.
    for (String prop : INSTALL_ANT.keySet()) {
      if ((prop.startsWith("comment") || //
          prop.startsWith("newLine")) && //
          Tools.isNumber(prop.substring(7))) {}else{
      CLASSPROPERTIES.put(prop, INSTALL_ANT.get(prop));
      }
    }

    // Command-line values override everything loaded from bif.ant.properties.
    CLASSPROPERTIES.putAll(commandLineProperties);

    // GLOBAL.x fills x only when x is absent or null, so GLOBAL.sqlManual=true applies only if
    // sqlManual is unset. Collecting into a separate map avoids changing CLASSPROPERTIES while
    // iterating over it.
    LinkedHashMap<String, String> globals = new LinkedHashMap<String, String>();
    for (String prop : CLASSPROPERTIES.keySet()) {
      String global = "GLOBAL.";
      if (prop.startsWith(global)) {
        String newProp = prop.substring(global.length());
        if (CLASSPROPERTIES.get(newProp) == null) {
          globals.put(newProp, CLASSPROPERTIES.get(prop));
        }
      }
    }
    CLASSPROPERTIES.putAll(globals);

    CLASSPROPERTIES.put("-packageExcludes",//
        PackageExcludes.execution(CLASSPROPERTIES.get("packageExcludes")));

    String path = "com/lorlevik/ssp/se/implementor/java/sdk/";
    InputStream inVersion = ZipSelfExtractor.retrieveFileInputStreamFromZip(JARNAME, path + "versionSDK.properties");

    SDKVERSIONPROPERTIES.load(inVersion);
    inVersion.close();

    InputStream inProperties = ZipSelfExtractor.retrieveFileInputStreamFromZip(JARNAME, path + "sdk.properties");
    SDKPROPERTIES.load(inProperties);
    inProperties.close();
    // Expands ${line.separator} and ${file.separator} in every SDK message, so prompts print real
    // new lines and separators.
    for (Object key : SDKPROPERTIES.keySet()) {
      SDKPROPERTIES.put(key, SDKPROPERTIES.get(key)//
          .toString().replace("${line.separator}", "\n")//
          .replace("${file.separator}", File.separator));
    }

    SDKVERSION = //
        SDKVERSIONPROPERTIES.getProperty("system.major") + "." + //
            SDKVERSIONPROPERTIES.getProperty("system.minor") + "." + //
            SDKVERSIONPROPERTIES.getProperty("system.point");

    if ((SDKVERSIONPROPERTIES.getProperty("system.buildCode") != null)//
        && (!SDKVERSIONPROPERTIES.getProperty("system.buildCode").equalsIgnoreCase("0"))) {
      SDKVERSION += "." + SDKVERSIONPROPERTIES.getProperty("system.buildCode");
    } else {
      SDKVERSION += ".0";
    }

    CLASSPROPERTIES.put("SDKVERSION", SDKVERSION);

    // Writes the current settings to BIFTEMP before VersionGenerate runs.
    setupProperties();

    VersionGenerate.execution();

    String systemName = get("COMPONENT.system.name");
    if (systemName != null) {
      // Without COMPONENT.system.name, ASSEMBLYNAME stays empty.
      ASSEMBLYNAME = Tools.propertyValueSimplied(systemName);
    }
    put("name.version", ASSEMBLYNAME);

    // These puts read the COMPONENT values and write them back through put, so BIFMaster receives
    // them too.
    put("COMPONENT.system.major", get("COMPONENT.system.major"));
    put("COMPONENT.system.minor", get("COMPONENT.system.minor"));
    put("COMPONENT.system.point", get("COMPONENT.system.point"));
    put("COMPONENT.system.buildCode", get("COMPONENT.system.buildCode"));
    put("COMPONENT.support.release", get("COMPONENT.support.release"));
    put("COMPONENT.support.dateCode", get("COMPONENT.support.dateCode"));
    put("COMPONENT.release.number", get("COMPONENT.release.number"));

    // A child run inherits its parent's settings. Every key containing <ASSEMBLYNAME>. in the
    // parent's property file is copied without that prefix, so MyComp.sqlManual=true becomes
    // sqlManual=true. A top-level run instead records dtdDirectory as -componentExecHome for its
    // children.
    if (CLASSPROPERTIES.containsKey("-componentExecHome")) {
      File parentPropFile =//
          new File(CLASSPROPERTIES.get("homeTempDir")//
              + File.separator + "BIFCurrentParentProperties.properties");

      if (parentPropFile.exists()) {
        File parentProperties =//
            new File(BIFTEMP, "BIFCurrentParentProperties.properties");

        Tools.copy(parentPropFile, parentProperties.getParentFile());
        BIFProperties homeBIFProps = new BIFProperties(parentProperties);

        ArrayList<String> compProps =//
            homeBIFProps.getKeysThatContain(ASSEMBLYNAME + ".");

        for (String prop : compProps) {
          String newProp = prop.substring((ASSEMBLYNAME + ".").length());
          CLASSPROPERTIES.put(newProp, homeBIFProps.get(prop));
        }

        setupProperties();
      }
    } else {
      CLASSPROPERTIES.put("-componentExecHome", dtdDirectory);
    }

    // Any text returned from log configuration counts as an error.
    ERRORLOGGER.append(ConfigureLog.execution(ASSEMBLYNAME));

    File buildLogs = new File(WTHOME, "buildlogs");
    if (!buildLogs.exists()) {
      buildLogs.mkdir();
    }

    // Project mode creates a project and returns false, so execute stops after setup.
    if (MODE.equalsIgnoreCase("project")) {
      BIFMaster.printHeader("Project Creation");
      for (Object prop : SDKPROPERTIES.keySet()) {
        if (prop.toString().startsWith("project")) {
          BIFMaster.put("SDK." + prop, SDKPROPERTIES.getProperty((String) prop));
        }
      }

      ValidateProjectCreation.execution();
      result = false;
    }

    // The empty-then-else form logs the error only when the mode is in the list and DEVROOT has no
    // component.xml; other modes and present files pass.
    if (!((MODE.equalsIgnoreCase("dev")) || //
        (MODE.equalsIgnoreCase("devIDE")) || //
        (MODE.equalsIgnoreCase("dist")) || //
        (MODE.equalsIgnoreCase("install")) || //
        (MODE.equalsIgnoreCase("installComp")) || //
        (MODE.equalsIgnoreCase("publish")) || //
        (MODE.equalsIgnoreCase("lightBuild")) || //
        (MODE.equalsIgnoreCase("resourceBuild")) || // 
        (MODE.equalsIgnoreCase("libs")) //
        ) || (new File(DEVROOT, "component.xml").exists())) {} else {
      BIFLogger.writeline("Current Mode: " + MODE + //
          "\tDEV_ROOT: " + DEVROOT.getAbsolutePath(), //
          20);

      ERRORLOGGER.append(//
          Tools.formatString(" - "//
              + "component.xml was not found in "//
              + DEVROOT.getAbsolutePath()//
              + " directory. "//
              + "The present working directory (PWD) "//
              + "should be set to the location of <DEV_ROOT>.\n\n"));

      ERRORLOGGER.append(//
          Tools.formatString("   "//
              + "The BIF can be executed from a "//
              + "global location by providing the path of "//
              + "the SDK in java command. "//
              + "EX: java -jar D:\\BIFSDK-2.1.x.x.jar\n\n"));

      ERRORLOGGER.append(//
          Tools.formatString("   "//
              + "If the PWD is currently set to <DEV_ROOT>, "//
              + "ensure that component.xml is avaiable."));

      errorMessage();

      result = false;
    }

    String xsdParentPath = "com/lorlevik/ssp/se/implementor/templates/project";
    File xsdFile =//
        new File(BIFTEMP + File.separator //
            + xsdParentPath + File.separator + "component.xsd");

    // dev, dist and publish validate component.xml against the extracted XSD, skipped when the XSD
    // is absent, and every .xconf file against xconf.dtd taken from InstallUtil.jar in WTHOME.
    if ((MODE.equalsIgnoreCase("dev")) || //
        (MODE.equalsIgnoreCase("dist")) || //
        (MODE.equalsIgnoreCase("publish"))) {
      if ((xsdFile.exists())//
          && (!ValidateComponentByXSD//
              .validateComponent(xsdFile.getAbsolutePath(), //
                  new File(DEVROOT, "component.xml")//
                      .getAbsolutePath()))) {
        BIFLogger.writeline("sdk setup after1!!", BIFLogger.INFO);
        ERRORLOGGER.append(get("validateError"));

        errorMessage();

        result = false;
      }

      ArrayList<File> fileList = //
          BIFMaster.getFiles(DEVROOT, ".xconf");

      String jarFile = WTHOME + File.separator + //
          "srclib" + File.separator + "install" + //
          File.separator + "InstallUtil.jar";

      String dtdName = "xconf.dtd";
      if (!ValidateFilesByDTD.validate(fileList, jarFile, //
          dtdName)) {

        ERRORLOGGER.append(get("validateDTDerror"));
        errorMessage();

        result = false;
      }
    }
    
    BIFLogger.writeline("COMP: " + BIFMaster.get("name.version") + " setup: " + result, BIFLogger.DEBUG);

    BIFLogger.writeline("Command Line Properties", BIFLogger.VERBOSE);
    // Keys whose names contain "password", in any case, are left out of the log.
    for (String command : commandLineProperties.keySet()) {
      if (!command.toLowerCase().contains("password")) {
        BIFLogger.writeline("\t" + //
            command + "=" + commandLineProperties.get(command), //
            30);
      }
    }

    BIFLogger.writeline("Class Properties", BIFLogger.VERBOSE);
    for (String properties : CLASSPROPERTIES.keySet()) {
      if (!properties.toLowerCase().contains("password")) {
        BIFLogger.writeline("\t" + //
            properties + "=" + CLASSPROPERTIES.get(properties), //
            30);
      }
    }
    
    return result;
  }

  /**
   * Checks the environment, then prints the summary menu and sets up Ivy. WTHOME must contain
   * declarations.xconf, ANT_HOME must be set, a JAVA_HOME must be found, and SQLPATH must contain
   * create_wt_pk.sql. Returns false only when errors are logged; a config-only run with no errors
   * returns true without the menu.
   */
  private static boolean initialize()
          throws IOException, InterruptedException {
    boolean result = true;

    String sqlPath = System.getenv("SQLPATH");
    if ((sqlPath == null) && (WTHOME != null)) {
      sqlPath = WTHOME + File.separator + "db" + File.separator + "sql";
    }

    String javaHome = System.getenv("JAVA_HOME");
    if ((javaHome == null) && (WTHOME != null)) {
      // When the environment has no JAVA_HOME, the JAVA_HOME setting is used instead; setup copies
      // it from the environment, and bif.ant.properties or the command line may replace it.
      javaHome = get("JAVA_HOME");
    }

    if ((WTHOME == null) || //
        (!new File(WTHOME, "declarations.xconf").exists())) {
      ERRORLOGGER.append(" - Location of WT_HOME cannot be found. \n");
    }

    if (System.getenv("ANT_HOME") == null) {
      ERRORLOGGER.append(" - Location of ANT_HOME cannot be found. \n");
    }

    if (javaHome == null) {
      ERRORLOGGER.append(" - Location of JAVA_HOME cannot be found. \n");
    }

    if ((sqlPath == null) || //
        (!new File(sqlPath, "create_wt_pk.sql").exists())) {
      ERRORLOGGER.append(" - Location of SQLPATH cannot be found. \n");
    }

    if (MODE.equalsIgnoreCase("publish")) {
      String systemName = get("COMPONENT.system.name");
      // Publication requires the component name to be unchanged by simplification, so a name with
      // spaces or punctuation is rejected.
      if ((systemName != null) && //
          (!ASSEMBLYNAME.equalsIgnoreCase(systemName))) {

        ERRORLOGGER.append(" - Component name cannot " + //
            "contain spaces or punctuation during Publication. \n");
      } else if (systemName == null) {
        ERRORLOGGER.append(" - Component name cannot be found. \n");
      } else {
        CLASSPROPERTIES.put("-publishName", systemName);
      }

      CLASSPROPERTIES.put("isPublish", "true");
    }

    BIFProperties wtProperties = //
        new BIFProperties(new File(WTHOME, "codebase" + File.separator + "wt.properties"));
    
    String dbType = wtProperties.get("wt.db.dataStore").trim();
    put("dbType", dbType);

    // Base URL of the web server
    String hostName = wtProperties.resolveProperties(wtProperties.get("wt.rmi.server.hostname"));
    String baseURL = wtProperties.get("wt.webserver.protocol") + "://" + hostName + ":" + wtProperties.get("wt.webserver.port");

    // Use the apache test URL when one is configured
    String urlFromUser=get("apacheTestUrl");
    if (urlFromUser==null)
      urlFromUser=CLASSPROPERTIES.get("apacheTestUrl");    
    if (urlFromUser!=null) {
	    put("BIFBaseURL", urlFromUser.trim());
	    baseURL=urlFromUser.trim();
	  } else {
	    put("BIFBaseURL", baseURL);
	  }
    
    // Outside dist, the web server is started when the base URL does not answer.
    if (!MODE.equalsIgnoreCase("dist") && !Tools.checkIfURLExists(baseURL)) {
	    ExecuteCommands.startWebServer();
	  }
    
    File iaFile =
        new File(WTHOME, "installer" + File.separator + "instreg" + File.separator + ASSEMBLYNAME + ".ia");

    // These partial builds need the .ia file from an earlier full build.
    if ((MODE.equalsIgnoreCase("lightBuild") || MODE.equalsIgnoreCase("resourceBuild")) && (!iaFile.exists())) {
      ERRORLOGGER.append(" - A full build must be performed " + //
          "before a '" + MODE + "' can be executed.");
    }

    if (MODE.equalsIgnoreCase("devIDE")) {
      if ((System.getenv("ANT_HOME") != null) && !System.getenv("ANT_HOME").contains(WTHOME.getAbsolutePath())) {
        ERRORLOGGER.append(
            " - Windchill's instance of ANT must be signified as ANT_HOME.\n" + "      Configure from Eclipse -> Window -> Preferences -> Ant -> Runtime -> Classpath -> Ant Home button.\n");
      }
      // JAVA_HOME must lie inside the part of WTHOME before the last occurrence of the folder name
      // tested here.
      if ((javaHome != null) && !javaHome.contains(WTHOME.getAbsolutePath().substring(0, WTHOME.getAbsolutePath().lastIndexOf("Windchill")))) {
        ERRORLOGGER.append(
            " - Windchill's instance of Java must be signified as JAVA_HOME.\n" + "      Configure from Eclipse -> Window -> Preferences -> Java -> Installed JREs -> Add button. Remove all other JREs.\n");
      }
    }

    BIFExtensionCreateFiles.execution();

    ERRORLOGGER.append(ComponentValidation.execute());

    VFDefValidation vfdefValidation = new VFDefValidation(DEVROOT.getAbsolutePath(),
                                                          WTHOME.getAbsolutePath(),
                                                          BIFTEMP);
    ERRORLOGGER.append(vfdefValidation.execute());

    StringBuffer menu = new StringBuffer("\n");

    boolean noError = errorMessage();
    if ((noError) && (!CONFIGONLY)) {
      WC_VERSION = installedWCVersion();
      String installMode = CLASSPROPERTIES.get("userInstallType");

      put("WC.version", WC_VERSION);

      menu.append("=== Build and Install Framework ===\n");
      menu.append("BIF Jira Project: " + //
          SDKVERSIONPROPERTIES.getProperty("release.jira") + //
          "\n");
      menu.append("BIF Sharepoint: " + //
          SDKVERSIONPROPERTIES.getProperty("release.sharepoint") + //
          "\n");
      menu.append("BIF Wiki Space: " + //
          SDKVERSIONPROPERTIES.getProperty("release.confluence") + //
          "\n");
      menu.append("===== Installation Properties =====\n");
      menu.append("BIF SDK Version: " + SDKVERSION + "\n");

      if (SDKVERSIONPROPERTIES.getProperty("release.type").equalsIgnoreCase("DEV")) {
        menu.append("BIF SDK DEVELOPMENT VERSION [Not for official use!]\n");
      }

      menu.append("Component Name: " + ASSEMBLYNAME + "\n");
      menu.append("Component Version: " + //
          get("COMPONENT.system.major") + "." + //
          get("COMPONENT.system.minor") + "." + //
          get("COMPONENT.system.point") + "." + //
          get("COMPONENT.system.buildCode") + "\n");
      menu.append(//
          Tools.formatString("Installation JAR name: " + //
              new File(JARNAME).getCanonicalPath() + "\n"));
      menu.append(Tools.formatString("Development Directory: " + //
          DEVROOT.getAbsolutePath() + "\n"));

      menu.append(" \n");
      menu.append("====== Environment Variables ======\n");
      menu.append("       OS: " + get("os.name") + "\n");
      menu.append("  WT_HOME: " + WTHOME + "\n");
      menu.append(" ANT_HOME: " + System.getenv("ANT_HOME") + "\n");
      menu.append("JAVA_HOME: " + javaHome + "\n");
      menu.append("SQLPATH: " + sqlPath + "\n");
      menu.append(" \n");
      menu.append("====== Installation Versions ======\n");
      menu.append("MODE: " + MODE.toUpperCase() + "\n");
      // The install type is shown only for a single specific option, not for all or a comma list.
      if (!installMode.equalsIgnoreCase("all") && !installMode.contains(",")) {
        menu.append("Install Type: " + installMode.toUpperCase() + "\n");
      }
      menu.append("Customization Supported: " + get("COMPONENT.support.release") + //
          " " + get("COMPONENT.support.dateCode") + "\n");
      menu.append("Windchill Installed: " + WC_VERSION + "\n");

      menu.append(Tools.formatString("Log Location: " + get("logLoc") + ".log\n"));
      menu.append(" \n");
      if (!Tools.isTrue(get("gui"))) {
        BIFLogger.writeline(menu.toString());
      } else {
        // GUI runs keep the menu on one line, with ${line.separator} in place of new lines, under
        // gui.menu.
        String output = //
            menu.toString().replace("\n",//
                "${line.separator}");

        put("gui.menu", output);
        BIFLogger.writeline(output, BIFLogger.VERBOSE);
      }

      ivyConfiguration(MODE);

    } else if (!noError) {
      result = false;
    }
    
    BIFLogger.writeline("COMP: " + BIFMaster.get("name.version") + " initialize: " + result, BIFLogger.VERBOSE);
    
    return result;
  }

  /**
   * Adds the installation info into the html report that is to be generated.
   *
   * @throws IOException
   */
  public static void addInfoToHtmlReport(//
      String buildSuccess, //
      String buildTime) throws IOException {

    ReportGenerator logger = BIFMaster.CUSTOM_LOGGER;

    // add install report related info if used install report logger
    if (logger instanceof InstallReportGenerator) {

      LinkedHashMap<String, String> basicSummary = new LinkedHashMap<String, String>();
      basicSummary.put("Build result", buildSuccess);
      // Drops the first twelve characters and the last one; buildTime must be at least thirteen
      // characters long, or StringIndexOutOfBoundsException is thrown.
      basicSummary.put("Build time", //
          buildTime.substring(12, buildTime.length() - 1));

      Date date = Calendar.getInstance().getTime();
      basicSummary.put("Installation date", date.toString());

      logger.addNewPropertiesSectionToBasicInfo("Basic Summary", basicSummary);

      LinkedHashMap<String, String> installationProperties = new LinkedHashMap<String, String>();
      installationProperties.put("BIF SDK Version", SDKVERSION);
      installationProperties.put("Component Name", ASSEMBLYNAME);
      installationProperties.put("Component Version", //
          get("COMPONENT.system.major") + "." + //
              get("COMPONENT.system.minor") + "." + //
              get("COMPONENT.system.point") + "." + //
              get("COMPONENT.system.buildCode"));
      installationProperties.put("Installation JAR name", //
          new File(JARNAME).getCanonicalPath());
      installationProperties.put("Development Directory", //
          DEVROOT.getAbsolutePath());
      logger.addNewPropertiesSectionToBasicInfo("Installation Properties", //
          installationProperties);

      LinkedHashMap<String, String> envVariables = new LinkedHashMap<String, String>();
      envVariables.put("OS", get("os.name"));
      envVariables.put("WT_HOME", WTHOME.getCanonicalPath());
      envVariables.put("ANT_HOME", System.getenv("ANT_HOME"));
      envVariables.put("JAVA_HOME", System.getenv("JAVA_HOME"));
      envVariables.put("SQLPATH", System.getenv("SQLPATH"));
      logger.addNewPropertiesSectionToBasicInfo("Environment Variables", envVariables);

      LinkedHashMap<String, String> installVersions = new LinkedHashMap<String, String>();
      installVersions.put("MODE", MODE.toUpperCase());
      // userInstallType must be set, which optionalInstall does during execute.
      installVersions.put("Install Type", //
          CLASSPROPERTIES.get("userInstallType").toUpperCase());
      installVersions.put("Customization Supported", //
          get("COMPONENT.support.release") + " " + get("COMPONENT.support.dateCode"));
      installVersions.put("Windchill Installed", //
          WC_VERSION);
      installVersions.put("Log Location", get("logLoc"));
      logger.addNewPropertiesSectionToBasicInfo("Installation Version", installVersions);

      BIFMaster.CUSTOM_LOGGER.generate(ASSEMBLYNAME);
    }
  }

  /**
   * Returns true when no errors have been logged. Otherwise it stores the full message in
   * -failErrorOccurred and sets -intializeErrorLog. ERRORLOGGER is never cleared, so once an error
   * exists every later call returns false with all errors so far.
   */
  private static boolean errorMessage() {
    boolean result = true;

    if (ERRORLOGGER.length() > 0) {
      StringBuffer finalError = new StringBuffer(" \n");

      finalError.append("Build Process will not continue due to " + //
          "the following errors:\n");

      finalError.append(ERRORLOGGER.toString());

      finalError.append("\n");

      put("-failErrorOccurred", finalError.toString());
      put("-intializeErrorLog", "true");

      result = false;
    }

    return result;
  }

  /**
   * Does nothing unless gui is true. The first pass runs the GUIUser screen; the second runs
   * databaseUtils with sqlManual=false, adjusts standard attributes and shows the main GUI. Each
   * pass imports BIFTEMP/gui.properties into BIFMaster and then deletes it. A guiAbort value
   * becomes an error and clears -columnsAdded.
   */
  private static boolean gui(boolean generated)
          throws Exception {
    if (!Tools.isTrue(get("gui"))) {
      return true;
    }

    File guiProps =
        new File(BIFTEMP + //
            File.separator + "gui.properties");

    File quiFile = new File(BIFTEMP + //
        File.separator + PACK + File.separator + //
        "scripts" + File.separator + "bif.xml");

    if (generated) {
      GUI.execution();

      BIFLogger.info("Loading GUI...");
      ExecuteCommands.antCommandRun(quiFile, "gui", //
          new String[] {
              "guiTarget=GUIUser"
          });

      BIFMaster.putAll(new BIFProperties(guiProps));

      guiProps.delete();
    } else {

      BIFLogger.info("Determining Database Configuration...");
      ExecuteCommands.antCommandRun(quiFile, "databaseUtils", //
          new String[] {
              "sqlManual=false"
          });

      put("-DTDExecuteCopy", "true");
      AdjustStandardAttrs.execution(false);

      ExecuteCommands.antCommandRun(quiFile, "gui", //
          new String[] {
              "guiTarget=GUI"
          });

      BIFMaster.putAll(new BIFProperties(guiProps));
      String installAction = get("installActionFullName");
      if (installAction != null) {
        // The first character of the chosen action name is its number, so "4. Config Only" stores
        // installAction 4, which performAction then accepts without asking.
        put("installAction", installAction.substring(0, 1));
      }
      guiProps.delete();
    }

    if (get("guiAbort") != null) {
      BIFMaster.remove("-columnsAdded");

      ERRORLOGGER.append(get("guiAbort"));
    }

    BIFLogger.verbose("COMP: " + BIFMaster.get("name.version") + " gui: " + errorMessage());

    return errorMessage();
  }

  public static boolean execute(String[] args) throws Exception {
    // setup returns false for help, project and validation failures; only help then prints the
    // help text.
    boolean setupResult = setup(args);
    if (setupResult) {
      
    	BIFMaster.CUSTOM_LOGGER.saveWcVersion();
    	
      if (!BIFMaster.MODE.equalsIgnoreCase("dist") && !BIFMaster.MODE.equalsIgnoreCase("publish")) {

        InstallationInput.loadInstallationInput();
      }

      if (!gui(true)) {
        return false;
      }

      // The path check's result is not used here, but a logged space error still stops the run at
      // errorMessage.
      verifyDeveloperPath();

      // clusterType has to be stored now, because clusterEnvironment and checkSqlPlus read it
      // later.
      clusterConfiguration(new BIFProperties(//
          new File(WTHOME, "codebase" + File.separator + "wt.properties")));

      wtSafeArea();
      distConfigure();

      // optionalInstall must run before initialize, whose menu reads userInstallType.
      optionalInstall(MODE);

      userConfiguration();

      if (!initialize()) {
        return false;
      }

      // dist and publish go to distribution; libs skips the install questions and is forced to
      // return false below; all other modes run the question chain.
      if (MODE.equalsIgnoreCase("dist") || MODE.equalsIgnoreCase("publish")) {
        if (MODE.equalsIgnoreCase("publish")) {
          String response = //
              UserPrompt.getUserInput("Enter valid JIRA ticket if needed, otherwise press enter", //
                  "text", null, true, null, false, "");

          CLASSPROPERTIES.put("publishJiraTicket", response);
        }

        distribution();
      } else if (!MODE.equalsIgnoreCase("libs")) {
        if (!gui(false)) {
          return false;
        }

        recoverBuild(MODE);

        clusterEnvironment(ASSEMBLYNAME, MODE);

        runMakeJar(MODE);

        CLASSPROPERTIES.put("-ptcPatchInstall", //
            String.valueOf(patchInstall()));

        // Column updates are offered only when SQL is not run by hand.
        if (!databaseChanges()) {
          addColumns();
        }
        
        // check whether Oracle sqlplus exists when need sql manual execution
        checkSqlPlus();

        // BIFAction must be stored by performAction before the test decision reads it.
        performAction(MODE);

        isJUnitTestValid(get("BIFAction"), MODE);

        put("-DTDExecuteCopy", "true");
      }

      // Publishes every setting gathered so far, including those written only to CLASSPROPERTIES,
      // before the Ivy steps run.
      BIFMaster.putAll(CLASSPROPERTIES);
      ERRORLOGGER.append(IvyComponents.execution());
      ERRORLOGGER.append(IvyVariables.execution());
      

      setupResult = errorMessage();
      if (MODE.equalsIgnoreCase("libs")) {

        setupResult = false;
      }
      
      BIFLogger.verbose("\nProperties\n=========================================");
      
      // This file holds the settings as of setup's last write, not the changes made later in this
      // method.
      BIFProperties configuredProperties = //
          new BIFProperties(new File(BIFTEMP +//
              File.separator + "BIFCurrentProperties.properties"));

      // Storing both the property names and values in order to create
      // enhanced log report with table fro installation properties
      ArrayList<String> keys = new ArrayList<String>();
      for (String property : configuredProperties.keySet()) {
    	  keys.add(property);
      }
      Collections.sort(keys);

      for (String properties : keys) {
        if (!properties.toLowerCase().contains("password")) {

          BIFLogger.writeline("\t" + properties + "=" + //
              configuredProperties.get(properties), //
              20);
        }
      }
      
      // Adds the properties table to the report
      BIFMaster.CUSTOM_LOGGER.addPropertiesTable(keys, configuredProperties);

    } else if (MODE.equalsIgnoreCase("help")) {
      Help.main(new String[] {
          "shell", "true"
      });
    }

    return setupResult;
  }

  private static void userConfiguration() {
    if ((!Tools.propertyContainsValue(get("userConfigured"), "load")) && //
        (!Tools.propertyContainsValue(get("userConfigured"), "all"))) {

      BIFLogger.info("");
      BIFLogger.info("BIF property 'userConfigured' not contain option "//
          + "'load' or 'all'.");
      BIFLogger.info("BIF will use depricated method for loadfiles listing.");
      BIFLogger.info("It is strongly advised to use 'userConfigured=load' "//
          + "which will use latest validated functionality.");
      BIFLogger.info("");
    }
  }

  static String getReleaseType() {
    Properties props = new Properties();
    try {
      if (JARNAME == null) {
        JARNAME = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
      }
      String path = "com/lorlevik/ssp/se/implementor/java/sdk/";
      InputStream inVersion = ZipSelfExtractor.retrieveFileInputStreamFromZip(JARNAME, path + "versionSDK.properties");
      props.load(inVersion);
      inVersion.close();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (URISyntaxException e) {
      e.printStackTrace();
    }

    return props.getProperty("release.type");
  }
}
