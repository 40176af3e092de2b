/*
 * Runs the validation framework as an Ant task. execute finds vfdef.xml files under
 * compileSource.dest, or under wtdev if none are there, parses them into VFDef configurations,
 * runs the component verifier classes found under BIFLocation, then hands each configuration to
 * Runner. Messages from every stage collect in ERRORLOGGER. When messages exist, or
 * ERRORValidationFramework files lie under compileSource.dest, execute writes an error log under
 * logLoc and sets the vfError property.
 */
package com.lorlevik.ssp.se.implementor.java.validation.framework;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;
import com.lorlevik.ssp.se.implementor.java.utilities.tasks.BIFTask;
import com.lorlevik.ssp.se.implementor.java.validation.framework.exceptions.MissingVerifierHandlerException;
import com.lorlevik.ssp.se.implementor.java.validation.framework.exceptions.VFException;
import com.lorlevik.ssp.se.implementor.java.validation.framework.exceptions.VerifierException;
import com.lorlevik.ssp.se.implementor.java.validation.framework.ivdef.VFDef;
import com.lorlevik.ssp.se.implementor.java.validation.framework.ivdef.VFDefDOMParser;
import com.lorlevik.ssp.se.implementor.java.validation.framework.verifier.components.ComponentVerifier;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/*
 * This class is the main class of the Validation Framework.
 * It runs the AbstractVerifiers and generate the ERROR LOG file if necessary.
 */
public class VFMain extends BIFTask {

	/**
	 * Only files with exactly this name are collected by listIVDefFiles.
	 */
	public final String FILE_VFDEF_NAME = "vfdef.xml";
	/**
	 * Both paths are set by execute from compileSource.dest and wtdev, so buildVFDefList needs
	 * execute to have run first.
	 */
	protected String VFDEF_PATH;
	protected String VFDEF_PATH2;

	/**
	 * Collects every message of this run; a non-empty buffer at the end makes execute write the
	 * error log.
	 */
	protected StringBuffer ERRORLOGGER = new StringBuffer();

	/**
	 * Look for vfdef.xml files
	 * 
	 * @return the set of vfdef.xml files found
	 */
	public Set buildVFDefList() throws Exception {
		File vfdef = new File(VFDEF_PATH);

		Set files = listIVDefFiles(vfdef);
		// wtdev is searched only when compileSource.dest yields no vfdef.xml; if both yield none,
		// the VFException ends the run.
		if (files.size() < 1) {

			vfdef = new File(VFDEF_PATH2);
			files = listIVDefFiles(vfdef);
			if (files.size() < 1) {
				throw new VFException("\nThere is no configuration files\n");
			} else {
				return files;
			}

		} else {
			return files;
		}
	}

	/**
	 * Generate the set of all VFDef configuration
	 * 
	 * @param Set
	 *            -> A set of Files
	 * @return A Set of VFDef
	 */
	public Set generateConfigSet(Set ivdefFileList) throws VFException {

		// A TreeSet keeps the configurations sorted, so Runner visits them in that order, and
		// configurations that compare as equal are kept only once.
		Set output = new TreeSet();

		try {
			File file;
			VFDef config;
			Iterator i = ivdefFileList.iterator();
			while (i.hasNext()) {
				file = (File) i.next();
				config = VFDefDOMParser.getStructure(file);
				config.setPath(file.getAbsolutePath());
				output.add(config);
			}
			return output;
		} catch (VFException e) {
			// The parser's own log explains the failure, so it is copied before rethrowing.
			ERRORLOGGER.append(VFDefDOMParser.getERRORLOGGER());
			throw new VFException(e);
		}

	}

	/**
	 * Get the vfdef files
	 * 
	 * @param root
	 *            -> the directory to scan recursively
	 * @return the set of vfdef.xml files
	 */
	public Set listIVDefFiles(File root) {

		// listFiles returns null for a missing folder or a plain file, which the check below turns
		// into an empty set rather than an error.
		File[] files = root.listFiles();

		FileFilter filter = new FileFilter() {
			public boolean accept(File pathname) {

				if (pathname.getName().equals(FILE_VFDEF_NAME)) {
					return true;
				}

				return false;
			}
		};

		Set output = new TreeSet();

		if (files == null) {
			return output;
		}

		// Recursion !
		for (int i = 0; i < files.length; i++) {
			File entry = files[i];
			// The name test and the directory test are independent, so a directory named vfdef.xml
			// is both added and scanned.
			if ((filter != null) && filter.accept(entry)) {
				output.add(entry);
			}
			if (entry.isDirectory()) {
				BIFLogger.writeline("Scanning dir for " + FILE_VFDEF_NAME
						+ ": " + entry.getAbsolutePath(), BIFLogger.VERBOSE);
				// Results of sub-folders merge into one set ordered by path; a tree with vfdef.xml
				// in three folders gives three files.
				output.addAll(listIVDefFiles(entry));
			}

		}

		return output;
	}

	public void execute() {

		VFDEF_PATH = getProject().getProperty("compileSource.dest");
		VFDEF_PATH2 = getProject().getProperty("wtdev");
		final String mode = getProject().getProperty("sdkMode");

		// Prefix both of the error files looked for under compileSource.dest and of the log file
		// names written below.
		final String fileName = "ERROR" + "ValidationFramework";

		final long start = System.currentTimeMillis();
		long stop = 0;

		try {
			// Search for VF files (vfdef.xml)
			BIFLogger.writeline("Searching for VF config files.",
					BIFLogger.VERBOSE);
			Set ivdefFileList = buildVFDefList();

			Set configSet = generateConfigSet(ivdefFileList);

			// the overall return status
			boolean status = true;

			// run add on
			if (!verifierAddOn()) {
				// A component verifier failure counts toward the status but does not stop the
				// configuration runs.
				status = false;
			}

			// run verifications across components
			BIFLogger.writeline("\nRunning Object Validation...",
					BIFLogger.VERBOSE);
			Iterator configs = configSet.iterator();
			while (configs.hasNext()) {

				VFDef config = (VFDef) configs.next();
				try {
					// If there is a problem during the running of the flow
					// of
					// verifications for the current object
					int runnerLogStart = Runner.getERRORLOGGER().length();
					// Runner's log is static and grows across runs, so its length is recorded
					// first and only this configuration's text is copied; at length 120 before and
					// 300 after, characters 120 to 299 are appended.
					if (!Runner.run(config)) {
						ERRORLOGGER.append(Runner.getERRORLOGGER().substring(runnerLogStart));
						status = false;
					}
				} catch (MissingVerifierHandlerException e) {
					// Either exception ends only the current configuration; the loop continues
					// with the next one.
					ERRORLOGGER.append(e.getMessage() + "\n");
					ERRORLOGGER.append("\tStatus: FAILED \n");
					status = false;
				} catch (VerifierException e) {
					ERRORLOGGER.append(e.getMessage() + "\n");
					ERRORLOGGER.append("\tStatus: FAILED \n");
					status = false;
				}
			}

			// If everything has been fine
			if (status) {
				BIFLogger.writeline("\nValidation completed successfully.",
						BIFLogger.VERBOSE);
			} else {
				BIFLogger.writeline("\nValidation FAILED", BIFLogger.VERBOSE);
			}
		} catch (VFException e) {
			// A VFException already carries a readable message, so only that is kept; other
			// exceptions also get their stack trace.
			ERRORLOGGER.append(e.getMessage() + "\n");
		} catch (Exception e) {
			ERRORLOGGER.append(e.getMessage() + "\n");
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			ERRORLOGGER.append(sw.toString() + "\n");
		}

		stop = System.currentTimeMillis();

		BIFLogger.writeline(Math.round((stop - start) / 1000) + " s",
				BIFLogger.VERBOSE);

		// Error check

		ArrayList<File> tempFiles = Tools.listFiles(new File(getProject()
				.getProperty("compileSource.dest")));
		ArrayList<File> foundErrorFiles = new ArrayList<File>();
		FileWriter logWriter = null;

		// Files starting with the prefix mark errors left under compileSource.dest; finding any
		// forces the log to be written even when ERRORLOGGER is empty.
		for (File f : tempFiles) {
			if (f.getName().startsWith(fileName)) {
				foundErrorFiles.add(f);
			}
		}

		// The log path is logLoc followed by _ERRORValidationFramework.log.
		File errorFile = new File(getProject().getProperty("logLoc") + "_"
				+ fileName + ".log");

		StringBuffer finalError = new StringBuffer(
				" ===============================================================================\n");
		finalError
				.append("                        ValidationFramework Error LOG\n");
		finalError
				.append(" ==============================================================================\n");

		if (ERRORLOGGER.length() > 0 || !foundErrorFiles.isEmpty()) {
			finalError.append(ERRORLOGGER.toString());
			finalError.append("\n");
			try {

				logWriter = new FileWriter(errorFile);
				// substring(2) drops the banner's first two characters, a space and an equals
				// sign.
				logWriter.write(finalError.toString().substring(2));

				// In installComp mode the combined log is closed and ERRORLOGGER alone is written
				// to a second file in homeTempDir named with name.version; the found error files
				// are then not appended.
				if (mode.equalsIgnoreCase("installComp")) {
					logWriter.close();
					logWriter = new FileWriter(new File(getProject().getProperty(
							"homeTempDir")
							+ File.separator
							+ fileName +
							 getProject().getProperty("name.version") + ".log"));
					logWriter.write(ERRORLOGGER.toString());
				} else if (!foundErrorFiles.isEmpty()) {
					for (File f : foundErrorFiles) {
						LineNumberReader br = new LineNumberReader(
								new FileReader(f));
						String strLine;
						// Each appended file gets a header from the part of its name between the
						// prefix and .log, so ERRORValidationFrameworkCore.log gives Core.
						logWriter
								.append("\n---------------------------- "
										+ f.getName().substring(
												fileName.length(),
												f.getName().indexOf(".log"))
										+ " ----------------------------\n");

						while ((strLine = br.readLine()) != null) {

							logWriter.append(strLine + "\n");

						}
						br.close();
					}
				}

			} catch (IOException e) {
				finalError
						.append("Problem occured creating the Validation Framework error log file.\n");
				BIFLogger.writeline("Problem occured creating the Validation Framework error log file: "
						+ e.getMessage());
			} finally {
				try {
					if (logWriter != null) {
						logWriter.close();
					}
				} catch (IOException e) {
					finalError
							.append("Problem occured closing the Validation Framework error log file.\n");
					BIFLogger.writeline("Problem occured closing the Validation Framework error log file: "
							+ e.getMessage());
				}
			}

			// vfError is set whenever errors were found, even if writing the log failed.
			this.put("vfError", "true");
		}

	}

	/**
	 * Instantiates every class file in ComponentVerifier's package folder under BIFLocation,
	 * except names ending in ComponentVerifier, and runs each one. Returns false if any of them
	 * logged errors or threw.
	 */
	private boolean verifierAddOn() throws VerifierException {
		StringBuffer localErrors = new StringBuffer("");
		boolean result = true;
		configure();
		// userInstallType is passed unchanged to every component verifier.
		String userInstall = getProject().getProperty("userInstallType");

		File bifLoc = new File(this.getProject().getProperty("-BIFLocation"));

		final String currentPack = ComponentVerifier.class.getPackage()
				.toString();
		// Package.toString returns "package " plus the name; cutting from the first "java" leaves
		// java.validation.framework.verifier.components, which is passed through
		// Tools.fileSeparated and resolved under BIFLocation.
		final ArrayList<File> classFiles = Tools.listFiles(new File(bifLoc,
				Tools.fileSeparated(currentPack.substring(currentPack
						.indexOf("java")))));

		BIFLogger.writeline("\nRunning Component Validations...",
				BIFLogger.VERBOSE);

		for (File f : classFiles) {

			if (f.isDirectory())
				continue;

			// The class name runs from the last com folder in the path up to .class, so
			// .../lib/com/a/Check.class becomes com.a.Check.
			String newClass = f
					.getAbsolutePath()
					.substring(f.getAbsolutePath().lastIndexOf(File.separator + "com" + File.separator) + 1,
							f.getAbsolutePath().indexOf(".class"))
					.replace(File.separator, ".");

			// Names ending in ComponentVerifier, including the base class itself, are not run.
			if (newClass.endsWith("ComponentVerifier"))
				continue;
			ComponentVerifier compVerify;
			try {
				// Class.forName uses this class's loader, so only classes on its classpath load; a
				// failed cast to ComponentVerifier also lands in the catch and skips the file.
				compVerify = (ComponentVerifier) Class
						.forName(newClass).newInstance();
			} catch (Exception e) {
				// classes that cannot be loaded as verifiers are skipped
				continue;
			}
			try {
				compVerify.main(getProject(), bifLoc, userInstall);
				BIFLogger.writeline(compVerify.toString(), BIFLogger.VERBOSE);
				// Each verifier's own ERRORLOGGER text is gathered; any non-empty total makes the
				// method return false.
				localErrors.append(compVerify.ERRORLOGGER);
			} catch (Exception e) {
				localErrors.append(newClass + ": " + e.getMessage() + "\n");
			}
		}

		if (localErrors.length() > 0) {
			ERRORLOGGER.append(localErrors);
			result = false;
		}

		return result;
	}
}
