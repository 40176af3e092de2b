/*
 * Runs one build, install or distribution pass for a component. main loads message texts from the
 * running jar and lets SDKIntialize decide whether to go on. execute then takes either the
 * distribution path or the deploy, registration, restart, configuration and testing phases in that
 * order, and cleanUp closes every run. The phases share state through static fields (MODE,
 * BUILDFILE) and the BIFMaster key-value store, where keys such as -failErrorOccurred and
 * -warningFound carry errors and warnings to cleanUp. cleanUp turns those keys into the final
 * BUILD status and exit code. Most work is handed to Ant targets in bif.xml through
 * ExecuteCommands and to the task classes.
 */
package com.lorlevik.ssp.se.implementor.java.sdk;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.InstallationInput;
import com.lorlevik.ssp.se.implementor.java.biftasks.AdjustStandardAttrs;
import com.lorlevik.ssp.se.implementor.java.biftasks.AlterProperties;
import com.lorlevik.ssp.se.implementor.java.biftasks.CopyConfiguration;
import com.lorlevik.ssp.se.implementor.java.biftasks.CustUpdate;
import com.lorlevik.ssp.se.implementor.java.biftasks.CustomRBInfo;
import com.lorlevik.ssp.se.implementor.java.biftasks.ExcludeCopy;
import com.lorlevik.ssp.se.implementor.java.biftasks.InstallPTCPatches;
import com.lorlevik.ssp.se.implementor.java.biftasks.LDIFFiles;
import com.lorlevik.ssp.se.implementor.java.biftasks.LoadFromFile;
import com.lorlevik.ssp.se.implementor.java.biftasks.ParseComponent;
import com.lorlevik.ssp.se.implementor.java.biftasks.TarPackager;
import com.lorlevik.ssp.se.implementor.java.biftasks.Xconf;
import com.lorlevik.ssp.se.implementor.java.biftasks.incremental.LDIFs;
import com.lorlevik.ssp.se.implementor.java.biftasks.incremental.LoadBac;
import com.lorlevik.ssp.se.implementor.java.biftasks.incremental.LoadFiles;
import com.lorlevik.ssp.se.implementor.java.biftasks.incremental.LoadFlex;
import com.lorlevik.ssp.se.implementor.java.sql.SQLConfiguration;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;
import com.lorlevik.ssp.se.implementor.java.validation.ComponentValidation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Main {
	public static File WTHOME;
	/**
	 * Set by testing from the wtdev value, then used as the root for the src_test load files.
	 */
	public static File DEVROOT;
	/**
	 * Relative package path built with the platform separator so it matches the host file system.
	 */
	public static String PACK = "com" + File.separator + "lorlevik" + File.separator + "ssp" + File.separator + "se" + File.separator + "implementor";
	public static File BUILDFILE;
	/**
	 * Replaced in main by the sdkMode system property and always compared case-insensitively;
	 * values checked in this class are dev, dist, publish, install, installComp, lightBuild and
	 * resourceBuild.
	 */
	public static String MODE = ""; // == dev, dist, install
	/**
	 * Package-visible so other classes in the package can fill it; here it is only passed to
	 * ExecuteCommands.restartServers.
	 */
	static LinkedHashMap<String, String> CLASSPROPERTIES = new LinkedHashMap<String, String>();

	// this is for removing duplicates, it must be LinkedHashMap to preserve order

	private static Properties SDKPROPERTIES = new Properties();

	/**
	 * Absolute path of the jar or directory this class was loaded from, used to read
	 * sdk.properties out of it.
	 */
	private static String JARNAME;

	/**
	 * Run start in milliseconds; cleanUp falls back to it when BIFStartTime was never stored.
	 */
	private static long start;

	/**
	 * initSdkProperties runs outside the try, so a failure to read the texts leaves main uncaught,
	 * while any later exception is logged with the error.internal text.
	 */
	public static void main(String[] args) throws Exception {
		initSdkProperties();
		try {
			start = System.currentTimeMillis();
			// The start time is taken before initialization, so the reported duration includes it;
			// BIFStartTime is stored only after SDKIntialize.execute returns.
			boolean shouldExecute = SDKIntialize.execute(args);
			BIFMaster.put("BIFStartTime", String.valueOf(start));

			// Read only after SDKIntialize.execute has run.
			MODE = System.getProperty("sdkMode");

			// Resolves to <-BIFLocation>/scripts/bif.xml; every Ant target in this class runs
			// against this file.
			BUILDFILE = new File(System.getProperty("-BIFLocation") + File.separator + "scripts" + File.separator + "bif.xml");

			BIFLogger.verbose("COMP: " + BIFMaster.get("name.version") + " initialize: " + shouldExecute);
			if (shouldExecute) {

				execute();
			}

			// Runs whether or not execute ran, so a skipped run still gets the cleanup and the
			// final status line.
			cleanUp();

		} catch (Exception e) {
			String errorMessage = SDKPROPERTIES.getProperty("error.internal");
			BIFLogger.fatal(errorMessage + "Fatal error saved in debug log.", e, 1);
		}
	}

	private static void initSdkProperties() throws URISyntaxException, IOException {
		// Converting through a URI gives a decoded file path; ZipSelfExtractor then reads
		// sdk.properties as an entry of that archive.
		JARNAME = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
		String path = "com/lorlevik/ssp/se/implementor/java/sdk/sdk.properties";
		try (InputStream inProperties = ZipSelfExtractor.retrieveFileInputStreamFromZip(JARNAME, path)) {
			SDKPROPERTIES.load(inProperties);
		}
	}

	/**
	 * distribution returns true only when it has handled a dist or publish run, and then nothing
	 * else runs. Otherwise the order is preExecute, deployment, early registration, server
	 * restart, configuration, testing and postExecute.
	 */
	private static void execute() throws Exception {
		if (distribution()) {
			// Finish operation
		} else {
			ExecuteCommands.extension("preExecute");

			BIFLogger.info("execute - before deploy");
			deployment();
			// Nodes whose clusterEnvironment is neither ALL nor MASTER register here; ALL and
			// MASTER register inside configuration instead, so each node registers once.
			if (!BIFMaster.get("clusterEnvironment").equalsIgnoreCase("ALL") && !BIFMaster.get("clusterEnvironment").equalsIgnoreCase("MASTER") && SDKIntialize.isConfigValid(BIFMaster.get("-BIFRecoveryConfigure"), BIFMaster.get("BIFAction"), BIFMaster.get("sdkMode"))) {
				BIFMaster.printHeader("registration");
				ExecuteCommands.antCommandRun(BUILDFILE, "registerComponent");
			}

			// always restart all servers...
			ExecuteCommands.restartServers(CLASSPROPERTIES);
			configuration();
			testing();
			ExecuteCommands.extension("postExecute");
		}
	}

	@Deprecated
	private static String internalErrorCheck() throws URISyntaxException, IOException {
		JARNAME = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
		String path = "com/lorlevik/ssp/se/implementor/java/sdk/sdk.properties";
		InputStream inProperties = ZipSelfExtractor.retrieveFileInputStreamFromZip(JARNAME, path);
		SDKPROPERTIES.load(inProperties);

		return SDKPROPERTIES.getProperty("error.internal");
	}

	/**
	 * Skipped entirely when SDKIntialize.isDeployValid rejects the recovery flag and action. The
	 * two fast modes return after the light copy, so they skip the preDeploy and postDeploy
	 * extensions and never record the deploy target.
	 */
	private static void deployment() throws Exception {
		if (!SDKIntialize.isDeployValid(BIFMaster.get("-BIFRecoveryDeploy"), BIFMaster.get("BIFAction"))) {
			return;
		}
		long start = System.currentTimeMillis();
		// lightBuild and resourceBuild redo only the compile and the copy of what changed;
		// resourceBuild also builds the resource bundles and runs MakeJar.
		if (MODE.equalsIgnoreCase("lightBuild") || MODE.equalsIgnoreCase("resourceBuild")) {
			// The flag is put in BIFMaster before commonDeploy, so it is already present during
			// that step and the later ones.
			if (MODE.equalsIgnoreCase("lightBuild")) {
				BIFMaster.put("skipResourceBuild", "true");
			}
			commonDeploy();
			ExcludeCopy.execution();
			ExecuteCommands.antCommandRun(BUILDFILE, "lightCopy");
			if (MODE.equalsIgnoreCase("resourceBuild")) {
				CustUpdate.runMakeJar();
				CustomRBInfo.reloadRBInfo();
			}
			BIFLogger.verbose("Deploy - " + Tools.timeToExecute(start));
			return;
		}
		// Full deploy: extension and dependencies first, then patches, common build, packaging,
		// configuration copy, xconf, SQL, xmltask, property and attribute changes, and finally the
		// jar and bundle reload.
		ExecuteCommands.extension("preDeploy");
		ExecuteCommands.executeDependency("Deploy");

		InstallPTCPatches.execution();

		commonDeploy();
		TarPackager.execution();
		CopyConfiguration.execution();
		Xconf.execution();
		SQLConfiguration.execution();

		// The xmltask Ant target runs only when componentParse finds a non-empty xmltask section.
		ParseComponent xmlTaskAlter = new ParseComponent();
		Map xmlTask = xmlTaskAlter.componentParse("xmltask");
		if (!xmlTask.isEmpty()) {
			BIFMaster.printHeader("xmltask");
			ExecuteCommands.antCommandRun(BUILDFILE, "xmltask");
		}

		AlterProperties.execution();
		AdjustStandardAttrs.execution(true);
		CustUpdate.runMakeJar();
		CustomRBInfo.reloadRBInfo();

		// Post-operations need to be here just to make sure that nothing else will execute after it.

		jsFragExecute();
		ExecuteCommands.extension("postDeploy");

		// Deploy counts as executed only when no failure message was stored during the steps
		// above.
		if (BIFMaster.get("-failErrorOccurred") == null) {
			BIFMaster.targetsExecuted("deploy");
		}
		BIFLogger.verbose("Deploy - " + Tools.timeToExecute(start));
	}

	/**
	 * Shared by the full deploy, the fast modes and distribution. Each failed Ant target calls
	 * cleanUp. cleanUp ends the process with exit code 1 only when a failure was recorded in
	 * BIFMaster; otherwise this method goes on to the next step.
	 */
	private static void commonDeploy() throws Exception {
		// Install modes skip validation, compilation and the load-file checks and only run
		// CustomRBInfo (the resource bundles are built on the server, see reloadRBInfo) and CustUpdate.
		if (MODE.equalsIgnoreCase("install") || MODE.equalsIgnoreCase("installComp")) {
			CustomRBInfo.execution();
			CustUpdate.execution();
			return;
		}

		// Validation runs unless the property is true per Tools.isTrue; unset means enabled.
		boolean disableJSvalidation = Tools.isTrue(BIFMaster.get("disableJavaScriptValidation"));
		BIFLogger.info("disableJavaScriptValidation=" + disableJSvalidation);
		if (!disableJSvalidation) {
			BIFMaster.printHeader("JavaScript Validation");
			if (!ExecuteCommands.antCommandRun(BUILDFILE, "jsValidate")) {
				cleanUp();
			}
		}

		CustomRBInfo.execution();

		BIFMaster.printHeader("compile");
		if (!ExecuteCommands.antCommandRun(BUILDFILE, "compile")) {
			cleanUp();
		}

		// Same rule as above: the task compiler step runs unless disableLorviTecCompiler is true.
		boolean disableIEcompile = Tools.isTrue(BIFMaster.get("disableLorviTecCompiler"));
		BIFLogger.info("disableLorviTecCompiler=" + disableIEcompile);
		if (!disableIEcompile) {
			BIFMaster.printHeader("Info*Engine Task Compiler");
			if (!ExecuteCommands.antCommandRun(BUILDFILE, "ieCompile")) {
				cleanUp();
			}
		}

		ExecuteCommands.extension("postCompile");

		String loadDirectory = BIFMaster.get("loadsDir");
		File loadFilesDir = null;
		if (loadDirectory != null) {
			loadFilesDir = new File(loadDirectory);
		}
		// Runs before the load-file list is collected below.
		InstallationInput.convertCSVLoadFilesToXML();

		ArrayList<String> tempLoads = new ArrayList<String>();

		// If there were return values are not empty then getDevRootFiles was already called during installation
		if (InstallationInput.contains("LoadFiles.getDevRootFiles()")) {
			// Reuses the list stored in the installation input instead of scanning the dev root
			// again.
			tempLoads = (ArrayList<String>) InstallationInput.getInstallationObject("LoadFiles.getDevRootFiles()");
		} else {
			tempLoads = LoadFiles.getDevRootFiles();
		}
		// Files grouped by set are appended to the same list, so the dot check below covers them
		// too.
		HashMap<String, ArrayList<String>> collectAllFilesInSet = LoadFiles.collectAllFilesInSet(tempLoads);
		if (collectAllFilesInSet != null && ! collectAllFilesInSet.isEmpty()) { 
			for (Map.Entry<String, ArrayList<String>> entry : collectAllFilesInSet.entrySet()) {
				tempLoads.addAll(entry.getValue());
			}
		}

		String message = null;
		Boolean fileWithDots = false;
		List<String> filesWithDotsList = new ArrayList<String>();

		if (tempLoads != null) {
			if (!tempLoads.isEmpty()) {
				for (String fileName : tempLoads) {
					// Counts every dot in the whole path string, including dots in folder names.
					// An .xml file may have one dot (its extension): loads/parts.xml passes, while
					// loads/v1.2/parts.xml has two and is flagged. Any other file is flagged on
					// its first dot.
					Pattern pattern = Pattern.compile("\\.");
					Matcher matcher = pattern.matcher(fileName);
					int count = 0;
					while (matcher.find())
						count++;

					if (fileName.endsWith(".xml")) {
						if (count > 1) {
							// The message starts with the warning text once, then collects each
							// flagged name on its own line.
							if (message == null)
								message = SDKPROPERTIES.getProperty("warning.ignoreDotsInPaths");
							fileWithDots = true;
							filesWithDotsList.add(fileName);
							message += fileName + "\n";
						}
					} else {
						if (count > 0) {
							if (message == null)
								message = SDKPROPERTIES.getProperty("warning.ignoreDotsInPaths");
							fileWithDots = true;
							filesWithDotsList.add(fileName);
							message += fileName + "\n";
						}
					}
				}
				
				// With ignoreDotsInPaths true the names are only logged and stored as
				// -warningFound, which makes the final status SUCCESSFUL WITH WARNINGS.
				if (Tools.isTrue(BIFMaster.get("ignoreDotsInPaths")) && fileWithDots) {
					String warning = SDKPROPERTIES.getProperty("warning.detectedDotsInPaths");
					for (String file : filesWithDotsList) {
						warning += file + "\n";
					}
					BIFLogger.info(warning);
					BIFMaster.put("-warningFound", warning);
				}

				// With the property false or unset, the list becomes -failErrorOccurred, so
				// cleanUp reports FAILED and exits with code 1.
				if ((Tools.isFalse(BIFMaster.get("ignoreDotsInPaths")) || BIFMaster.get("ignoreDotsInPaths") == null) && fileWithDots) {
					BIFLogger.info(message);
					BIFMaster.put("-failErrorOccurred", message);
					cleanUp();
				}

			}
		}
		
		if (loadFilesDir != null && loadFilesDir.exists()) {

		}
		
		CustUpdate.execution();
		

		// The jar is built last, after CustUpdate has run.
		ExecuteCommands.antCommandRun(BUILDFILE, "createJAR");

	}

	/**
	 * Returns false for any mode but dist and publish, which sends execute down the deploy path.
	 * Component validation errors are reported first, and a stored failure stops the run in
	 * cleanUp before any build step.
	 */
	private static boolean distribution() throws Exception {
		if (!(MODE.equalsIgnoreCase("dist") || MODE.equalsIgnoreCase("publish"))) {
			return false;
		}

		StringBuffer componentValidationErrors = ComponentValidation.execute();
		if (componentValidationErrors.length() > 0) {
			BIFMaster.error(componentValidationErrors.toString());
		}

		if (BIFMaster.get("-failErrorOccurred") != null) {
			cleanUp();
		}

		ExecuteCommands.extension("preDist");
		commonDeploy();
		// Test sources are compiled only when the JUnit step is valid for this action and mode.
		if (SDKIntialize.isJUnitTestValid(BIFMaster.get("BIFAction"), MODE)) {
			ExecuteCommands.antCommandRun(BUILDFILE, "compile.src_test");
		}
		// Prepared before jarDist runs.
		InstallationInput.prepareInputForFutureInstallation();
		ExecuteCommands.antCommandRun(BUILDFILE, "jarDist");
		ExecuteCommands.extension("postDist");

		// Publish is a full distribution plus the publish target.
		if (MODE.equalsIgnoreCase("publish")) {
			ExecuteCommands.antCommandRun(BUILDFILE, "publish");
		}

		return true;
	}

	private static void jsFragExecute() throws Exception {

		// Defaults to enable when unset. disable returns here; force runs forceJsFrag and enable
		// runs executeJsFrag. Any other value still builds and stores the file list but runs
		// neither target.
		String executeJSfragValue = BIFMaster.get("executeJSfrag") != null ? BIFMaster.get("executeJSfrag") : "enable";
		if (executeJSfragValue.equalsIgnoreCase("disable")) {
			BIFLogger.debug("Property executeJSfrag disabled");
			return;
		}
		BIFMaster.printHeader("jsFrag");
		BIFLogger.verbose("executeJSfrag: " + executeJSfragValue);

		File jsFilesToCombine = new File(BIFMaster.get("WT_HOME"), "bin" + File.separator + "groovy" + File.separator + "jsFilesToCombine.txt");
		ArrayList<String> jsFragFiles = new ArrayList<String>();

		if (jsFilesToCombine.exists()) {
			try (BufferedReader br = new BufferedReader(new FileReader(jsFilesToCombine))) {
				final String codebase = System.getProperty("compileSource.dest") + File.separator + "codebase";
				for (String line; (line = br.readLine()) != null;) {
					if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("@")) {
						File file = new File(codebase, line);
						if (file.exists()) {
							jsFragFiles.add("**/" + line);
						}
					}
				}
			} catch (Exception e) {
				// A read error is only logged; the entries read up to that point are still used.
				BIFLogger.error(e);
			}
		}

		String jsFragFilesStr = Tools.arrayListToString(jsFragFiles, ',');
		BIFLogger.verbose("jsFilesToCombine: " + jsFragFilesStr + ",**/*.jsfrag");
		BIFMaster.put("-jsFragFiles", jsFragFilesStr);

		if ("force".equals(executeJSfragValue)) {
			ExecuteCommands.antCommandRun(BUILDFILE, "forceJsFrag");
		} else if ("enable".equals(executeJSfragValue)) {
			ExecuteCommands.antCommandRun(BUILDFILE, "executeJsFrag");
		}

		BIFLogger.info("JSfrag completed");
	}

	/**
	 * Order: preConfig, dependencies, registration for ALL or MASTER, LDIF, load, bac and flex
	 * tasks, configurationCopy, LDIF install and load files for ALL or SLAVE1, cluster
	 * configuration, postConfig.
	 */
	private static void configuration() throws Exception {
		if (System.getProperty("-failErrorOccurred") != null) {
			BIFLogger.info(SDKPROPERTIES.getProperty("error.occurred"));
			return;
		}
		if (!SDKIntialize.isConfigValid(BIFMaster.get("-BIFRecoveryConfigure"), BIFMaster.get("BIFAction"), BIFMaster.get("sdkMode"))) {
			BIFLogger.info(SDKPROPERTIES.getProperty("sdk.configurationAvoided"));
			return;
		}

		long start = System.currentTimeMillis();

		ExecuteCommands.extension("preConfig");
		ExecuteCommands.executeDependency("Config");

		if (BIFMaster.get("clusterEnvironment").equalsIgnoreCase("ALL") || BIFMaster.get("clusterEnvironment").equalsIgnoreCase("MASTER")) {
			BIFMaster.printHeader("registration");
			ExecuteCommands.antCommandRun(BUILDFILE, "registerComponent");
		}
		LDIFs.execution();
		LoadFiles.execution();
		LoadBac.execution();
		LoadFlex.execution();

		ExecuteCommands.antCommandRun(BUILDFILE, "configurationCopy");

		if (BIFMaster.get("clusterEnvironment").equalsIgnoreCase("ALL") || BIFMaster.get("clusterEnvironment").equalsIgnoreCase("SLAVE1")) {
			LDIFFiles.execution("install");
		}

		ClusterConfiguration.execute();

		String loadsDir = BIFMaster.get("loadsDir");
		// Copied under loadFilesDir before the loadFiles target runs; left unchanged when loadsDir
		// is unset.
		if (loadsDir != null) {
			BIFMaster.put("loadFilesDir", loadsDir);
		}

		// Make sure these two options are executed only if the cluster environment is "ALL" or if it is the "Slave 1"
		if (BIFMaster.get("clusterEnvironment").equalsIgnoreCase("ALL") || BIFMaster.get("clusterEnvironment").equalsIgnoreCase("SLAVE1")) {
			ExecuteCommands.antCommandRun(BUILDFILE, "loadFiles");

			BIFLogger.info("Starting LoadFile execution...");
			LoadFromFile.execution();
		}

		ExecuteCommands.extension("postConfig");

		// Failed loads and LDIF imports are listed on their own (the summary reports them as errors),
		// so they keep the configure target from counting as executed too.
		if (BIFMaster.get("-failErrorOccurred") == null && BIFMaster.get("-NOTIMPORTEDSUCCESSFUL") == null && BIFMaster.get("-LDIFNOTSUCCESSFUL") == null) {
			BIFMaster.targetsExecuted("configure");
		}
		BIFLogger.verbose("Configuration - " + Tools.timeToExecute(start));

	}

	/**
	 * First loads the install data through LoadFromFile. It then loads the test data from src_test
	 * unless loadTestData is false, and finishes with the Ant testing target.
	 */
	private static void testing() throws Exception {
		if (!SDKIntialize.isJUnitTestValid(BIFMaster.get("BIFAction"), MODE)) {
			return;
		}

		ExecuteCommands.executeDependency("Test");

		BIFMaster.printHeader("testing");

		LoadFromFile.execution("install", true);

		DEVROOT = new File(BIFMaster.get("wtdev"));

		File loadTests = new File(DEVROOT, "src_test" + File.separator + "loadFiles");
		if (!loadTests.exists()) {
			// Falls back to the lower-case folder name, since the lookup is case-sensitive on
			// case-sensitive file systems.
			loadTests = new File(DEVROOT, "src_test" + File.separator + "loadfiles");
		}

		// Tools.isFalse is used, so an unset loadTestData counts as enabled.
		if (loadTests.exists() && !Tools.isFalse(BIFMaster.get("loadTestData"))) {
			BIFLogger.info("Executing Test LoadFiles...");
			String currentLFDir = BIFMaster.get("loadsDir");
			// loadsDir points at the test folder only while the test loads run, and is put back
			// afterwards so later steps see the original folder.
			BIFMaster.put("loadsDir", loadTests.getAbsolutePath());

			LoadFromFile.execution("test", false);
			BIFMaster.put("loadsDir", currentLFDir);
		}
		ExecuteCommands.antCommandRun(BUILDFILE, "testing");
	}

	/**
	 * Public and reached from many failure points as well as from main. It removes older temp
	 * folders and logs, writes the installed output, builds the error report, and deletes
	 * compileSource.dest. It then sets the status, updates the HTML report, and exits with code 1
	 * on FAILED.
	 */
	public static void cleanUp() throws Exception {
		BIFMaster.printHeader("cleanup");

		previousCleanup();
		// Logging output is written only in dev, install and installComp modes, and only when
		// initialization left no -intializeErrorLog.
		if ((MODE.equalsIgnoreCase("dev") || MODE.equalsIgnoreCase("install") || MODE.equalsIgnoreCase("installComp")) && BIFMaster.get("-intializeErrorLog") == null) {
			String actionString = BIFMaster.get("BIFAction");
			int action = 0;

			if (actionString != null && (action < 4)) {
				action = Integer.valueOf(actionString);
			}

			// BIFAction decides the outputs. Action 0 writes only the full log. Action 1 with
			// -installCompConfig, or 2 with -installCompTest, copies the logging output but skips
			// InstalledOutput. Otherwise, outside installComp, it copies only if
			// <name.version>.hasExecutedCopy is set; e.g. action 3 in dev mode with that key set
			// copies and writes the full log.
			boolean copy = false, fullLog = true;
			if (action == 0) {
				copy = false;
			} else if ((Tools.isTrue(BIFMaster.get("-installCompConfig")) && action == 1) || (Tools.isTrue(BIFMaster.get("-installCompTest")) && action == 2)) {
				copy = true;
				fullLog = false;
			} else if (!MODE.equalsIgnoreCase("installComp") && action < 4) {
				if (BIFMaster.get(BIFMaster.get("name.version") + ".hasExecutedCopy") != null) {
					copy = true;
				}
			}

			if (copy) {
				ExecuteCommands.antCommandRun(BUILDFILE, "loggingOutput");
			}
			if (fullLog) {
				InstalledOutput.execution();
			}

		}

		// Each of the three sections below adds to this text; any content at all makes the status
		// FAILED.
		StringBuffer errorString = new StringBuffer("");

		if (BIFMaster.get("-failErrorOccurred") != null) {
			errorString.append(" ==============================================================================\n");
			errorString.append("                              Installation Error LOG\n");
			errorString.append(" ==============================================================================\n\n");
			errorString.append(BIFMaster.get("-failErrorOccurred") + "\n\n");
		}

		if (BIFMaster.get("failJunit") != null) {
			errorString.append(" ==============================================================================\n");
			errorString.append("                                JUnit Error LOG\n");
			errorString.append(" ==============================================================================\n\n");
			errorString.append(Tools.formatString("One or more tests have failed to execute. See reports at " + BIFMaster.get("test.reports") + " for more information.") + "\n\n");
		}

		if (BIFMaster.get("vfError") != null) {
			errorString.append(" ");
			// When vfError is set, the contents of <logLoc>_ERRORValidationFramework.log are
			// appended line by line.
			LineNumberReader br = new LineNumberReader(new FileReader(new File(BIFMaster.get("logLoc") + "_ERRORValidationFramework.log")));
			String strLine;
			while ((strLine = br.readLine()) != null) {
				errorString.append(strLine + "\n");
			}
			br.close();
			errorString.append("\n");
		}

		// BUILDFILE is still null when cleanUp runs before main assigns it, so it is rebuilt the
		// same way.
		if (BUILDFILE == null) {
			BUILDFILE = new File(System.getProperty("-BIFLocation") + File.separator + "scripts" + File.separator + "bif.xml");
		}
		// The Ant delete target gets the compile destination and sdk.properties; the directory is
		// then also deleted from Java.
		ArrayList<String> temp = ExecuteCommands.antCommand(BUILDFILE, "delete", new String[] { "deleteLoc=" + BIFMaster.get("compileSource.dest"), "deleteFile=sdk.properties" });
		// delete source locations!!!!
		ExecuteCommands.executeCommand(temp, false, "delete");
		Tools.deleteDirectory(new File(BIFMaster.get("compileSource.dest")));
		BIFLogger.info("\nDeleting temporary BIF directory... \n");

		String success = "SUCCESSFUL";

		// Order of precedence: guiAbort keeps SUCCESSFUL and removes the targets file, then any
		// error text gives FAILED, then a stored warning.
		if (BIFMaster.get("guiAbort") != null) {
			new File(Tools.getTempDirectory(), BIFMaster.get("name.version") + "-targetsExecuted.txt").delete();
		} else if (errorString.length() > 0) {
			success = "FAILED";
		} else if (BIFMaster.get("-warningFound") != null) {
			success = "SUCCESSFUL WITH WARNINGS";
		}

		// The targets-executed file survives only when -failErrorOccurred is set.
		if (BIFMaster.get("-failErrorOccurred") == null) {
			new File(Tools.getTempDirectory(), BIFMaster.get("name.version") + "-targetsExecuted.txt").delete();
		}

		BIFLogger.info("BUILD " + success);

		if (BIFMaster.get("BIFStartTime") == null) {
			BIFMaster.put("BIFStartTime", String.valueOf(start));
		}
		String time = Tools.timeToExecute(Long.valueOf(BIFMaster.get("BIFStartTime")));
		BIFLogger.info(time);

		SDKIntialize.addInfoToHtmlReport(success, time);

		// exit(1) ends the process here, so the installation input cleanup and anything a caller
		// does after cleanUp never run on failure.
		if (success.equalsIgnoreCase("FAILED")) {
			BIFLogger.info("\n" + errorString.toString());
			System.exit(1);
		} else if (BIFMaster.get("-warningFound") != null) {
			BIFLogger.info("\n" + BIFMaster.get("-warningFound"));
		}

		doInstallationInputCleanup();

	}

	/**
	 * In dist and publish modes, removes the folder the installation input files were written to.
	 */
	private static void doInstallationInputCleanup() {
		if (BIFMaster.MODE.equalsIgnoreCase("dist") || BIFMaster.MODE.equalsIgnoreCase("publish")) {
			deleteDir(InstallationInput.getInstallationInputFilesDirPath());
			String filesToDelete;
			filesToDelete = BIFMaster.get("xmlFilesCreatedDuringDist");
			if (filesToDelete != null && !filesToDelete.isEmpty())
				return;

		}
	}

	/**
	 * Removes only the direct children and then the folder; File.delete returns false rather than
	 * throwing, and no result is checked.
	 */
	private static void deleteDir(String path) {
		File dir = new File(path);
		File[] contents = dir.listFiles();
		if (contents != null) {
			for (File f : contents) {
				f.delete();
			}
		}
		dir.delete();
	}

	/**
	 * Keeps the newest BIFTemp_ folder by the timestamp in its name and deletes every other one.
	 * Folders whose names do not parse are absent from the date map but still in the list, so they
	 * are deleted too.
	 */
	private static void previousCleanup() {
		// delete previous build's BIFTemp folders
		File[] files = new File(BIFMaster.get("OSTEMP")).listFiles();
		ArrayList<File> bifTempFolders = new ArrayList<File>();
		for (File f : files) {
			if (f.isDirectory() && f.getName().startsWith("BIFTemp_")) {
				bifTempFolders.add(f);
			}
		}

		Map<Date, File> tempFoldersMap = getDateFileMap(bifTempFolders);

		Date latest = Collections.max(tempFoldersMap.keySet());
		File latestBifTemp = tempFoldersMap.get(latest);
		bifTempFolders.remove(latestBifTemp);

		for (File f : bifTempFolders) {
			Tools.deleteDirectory(f);
		}

		// delete the -bif.log and -projectSetup.log files in the build logs folder
		File buildLogs = new File(BIFMaster.get("bifLogFolder")).getParentFile();
		ArrayList<File> logs = BIFMaster.getFiles(buildLogs, new String[] { "-bif.log", "-projectSetup.log" });
		for (File f : logs) {
			Tools.delete(f);
		}
	}

	/**
	 * Keyed by date, so when two folders carry the same timestamp the later one in the list wins.
	 * Folders whose names fail to parse are logged at debug level and left out.
	 */
	private static Map<Date, File> getDateFileMap(ArrayList<File> bifTempFolders) {
		Map<Date, File> tempFoldersMap = new HashMap<Date, File>();

		// Go through all BIFTemp_* folders
		for (File bifTempFolder : bifTempFolders) {
			Date date;
			try {

				date = getDateFromBifTemp(bifTempFolder);
				tempFoldersMap.put(date, bifTempFolder);
			} catch (ParseException e) {
				BIFLogger.debug("Error while reading date from folder name:" + bifTempFolder.getName(), e);
			}
		}

		return tempFoldersMap;
	}

	/**
	 * Parses the part after the BIFTemp_ prefix with the pattern below; a name not in that form
	 * throws ParseException.
	 */
	private static Date getDateFromBifTemp(File bifTempFolder) throws ParseException {
		final String bifTempFolderName = bifTempFolder.getName();
		String dateString = bifTempFolderName.substring("BIFTemp_".length());
		// 2012-12-15_12-44-47
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		Date date = dateFormat.parse(dateString);
		return date;
	}

}
