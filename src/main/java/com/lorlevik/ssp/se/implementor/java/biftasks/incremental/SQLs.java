/*
 * Decides which generated, modelled and custom SQL work can be skipped by comparing files under
 * BIFTEMP, the site modification area and DEVROOT with their counterparts under WTHOME. Unchanged
 * files are recorded in the incremental properties file next to the log location. A changed file,
 * or the forceExecute setting, instead sets -executeUpgradeScheme. execution runs the three checks
 * in a fixed order, and each one reloads and re-stores the same properties file, so entries
 * written by an earlier check are kept by the later ones.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks.incremental;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.biftasks.ParseComponent;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.sql.SQLPathBuilder;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.CompareFiles;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public class SQLs extends BIFMaster {
	public static void execution() throws Exception {
		// serFilesExclusion holds the boolean result as text: "true" only when at least one
		// unchanged ser file was recorded and the properties were stored.
		put("serFilesExclusion", String.valueOf(SQLs.generatedSerFiles()));
		SQLs.safeAreaModelledFiles();
		SQLs.userDefinedFiles();
	}

	protected static boolean generatedSerFiles() throws Exception {
		boolean result = false;
		StringBuffer excludes = new StringBuffer("");

		// Paths come back relative to BIFTEMP, because each one is resolved against both WTHOME
		// and BIFTEMP below.
		ArrayList<String> tempSerFiles = getFileNames(BIFTEMP, ".ClassInfo.ser");
		BIFProperties incrementalProps = new BIFProperties();
		File incrementalFile = new File(get("logLoc") + "_incremental.properties");
		boolean writeProps = false;
		ArrayList<String> packageNames = new ArrayList<String>();

		try {
			if (incrementalFile.exists()) {
				incrementalProps.load(incrementalFile);
			}

			int count = 1;
			for (String tempFilePath : tempSerFiles) {
				File wthomeFile = new File(WTHOME, tempFilePath);
				File devRootFile = new File(BIFTEMP, tempFilePath);

				BIFLogger.writeline("\t WTHomeFile: " + wthomeFile.getAbsolutePath() + "\tExists: " + wthomeFile.exists(), BIFLogger.VERBOSE);
				BIFLogger.writeline("\tDevRootFile: " + devRootFile.getAbsolutePath() + "\tExists: " + devRootFile.exists() + "\n\n", BIFLogger.VERBOSE);

				// A file with no WTHOME copy is neither excluded nor treated as a change, and it
				// contributes no package name.
				if (!wthomeFile.exists()) {
					BIFLogger.writeline(devRootFile.getAbsolutePath() + " skipped", BIFLogger.VERBOSE);
					continue;
				}

				if (CompareFiles.fileContentsEquals(wthomeFile, devRootFile)) {
					// Unchanged file, so record it in the incremental
					// properties as excluded
					BIFLogger.writeline(devRootFile.getAbsolutePath() + " equals WTHOME", BIFLogger.VERBOSE);
					writeProps = true;
					excludes.append(tempFilePath + ",");
					incrementalProps.put("ClassInfo.Ser" + count, tempFilePath);
					count++;
				}
				else {
					// File has been changed, so execute upgrade scheme
					BIFLogger.writeline("ExexcuteUpgradeScheme", BIFLogger.VERBOSE);
					put("-executeUpgradeScheme", "true");
				}

				// Forcing is checked for every file that exists in WTHOME, so an unchanged file is
				// both excluded and still triggers the upgrade scheme.
				if (Tools.isTrue(get("forceExecute"))) {
					put("-executeUpgradeScheme", "true");
				}

				// Collect the unique top-level package names below codebase
				File codebase = new File(WTHOME, "codebase");
				// Stripping the codebase prefix turns WTHOME/codebase/ext/foo/Bar.ClassInfo.ser
				// into ext/foo/Bar.ClassInfo.ser, so splitter[0] is ext.
				String packBase = wthomeFile.getAbsolutePath().replace(codebase.getAbsolutePath() + File.separator, "");
				String[] splitter = Tools.fileSeparated(packBase).split(Pattern.quote(File.separator));

				// A first segment containing a dot, such as a file lying directly under codebase,
				// is not taken as a package, and duplicates are added only once.
				if (!packageNames.contains(splitter[0]) && !splitter[0].contains(".")) {
					packageNames.add(splitter[0]);
				}
			}

			StringBuffer packageIncludes = new StringBuffer("");
			for (String pack : packageNames) {
				packageIncludes.append(pack + File.separator + "**" + File.separator + "create_*.sql,");
			}

			if (packageIncludes.toString().endsWith(",")) {
				packageIncludes.deleteCharAt(packageIncludes.length() - 1);
			}

			// -originalSQL is left untouched when no package was found.
			if (packageIncludes.length() > 0) {
				put("-originalSQL", packageIncludes.toString());
			}

			if (writeProps) {
				incrementalProps.store(incrementalFile);
				result = true;
			}
		} catch (IOException e) {
			result = false;
			BIFLogger.writeline("Error saved in debug log.");
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
		}
		return result;
	}

	/**
	 * Returns true only when a modelled ser file differs from its WTHOME copy. The loop stops at
	 * the first such file, so later files are not compared.
	 */
	protected static boolean safeAreaModelledFiles() {
		boolean result = false;

		File searchDirectory = new File(DEVROOT, "wtSafeArea" + File.separator + "siteMod");
		ArrayList<String> tempSerFiles = getFileNames(searchDirectory, ".ClassInfo.ser");

		for (String tempFilePath : tempSerFiles) {
			File wthomeFile = new File(WTHOME, tempFilePath);
			File devRootFile = new File(searchDirectory, tempFilePath);

			BIFLogger.writeline("\t WTHomeFile: " + wthomeFile.getAbsolutePath() + "\tExists: " + wthomeFile.exists(), BIFLogger.VERBOSE);
			BIFLogger.writeline("\tDevRootFile: " + devRootFile.getAbsolutePath() + "\tExists: " + devRootFile.exists() + "\n\n", BIFLogger.VERBOSE);

			if (!wthomeFile.exists()) {
				BIFLogger.writeline(devRootFile.getAbsolutePath() + " skipped", BIFLogger.VERBOSE);
				continue;
			}

			if (CompareFiles.fileContentsEquals(wthomeFile, devRootFile)) {
				// Forcing only matters here for unchanged files, because a changed file sets the
				// flag anyway.
				if (Tools.isTrue(get("forceExecute"))) {
					put("-executeUpgradeScheme", "true");
				}

			}
			else {
				BIFLogger.writeline("ExexcuteUpgradeScheme", BIFLogger.VERBOSE);
				put("-executeUpgradeScheme", "true");
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Returns true when forceExecute is "true" (ignoring case), without parsing anything.
	 * Otherwise the result comes from the force attribute of the sqlload component entry whose
	 * name matches the file.
	 */
	private static boolean isForced(File sqlFile) {
		boolean result = false;
		String systemForce = get("forceExecute");

		if (systemForce != null && systemForce.equalsIgnoreCase("true")) {
			result = true;
			return result;
		}

		// SQLPathBuilder.execution must run first so that -sqlpath is available to read.
		SQLPathBuilder.execution();
		String sqlPath = get("-sqlpath");

		BIFLogger.writeline("-sqlPath: " + sqlPath, BIFLogger.VERBOSE);
		// This assumes the path starts with the sql path and contains .sql. For an sql path
		// /wt/db/sql and the file /wt/db/sql/ext/create_x.sql, the search value is ext/create_x.
		String searchValue = sqlFile.getAbsolutePath().substring(
						(sqlPath + File.separator).length(),
						sqlFile.getAbsolutePath().indexOf(".sql"));
		BIFLogger.writeline("\tSearchValue: " + searchValue, BIFLogger.VERBOSE);

		ParseComponent component = new ParseComponent(DEVROOT, WTHOME, PACKAGEEXCLUDES, null);
		LinkedHashMap<String, LinkedHashMap<String, String>> componentParsed = component.componentParse("sqlload");

		for (String sqlLoad : componentParsed.keySet()) {
			// The match ignores case, so the lookup on the next line uses the matched key.
			if (searchValue.equalsIgnoreCase(sqlLoad)) {
				String forced = componentParsed.get(sqlLoad).get("force");
				if (forced != null && forced.equalsIgnoreCase("true")) {
					result = true;
				}
				// Only the first matching entry is used, and an entry without force="true" yields
				// false.
				break;
			}
		}

		return result;
	}

	/**
	 * Excludes each .sql file under DEVROOT that exists in WTHOME with equal contents and is not
	 * forced. It publishes the comma-joined list as sqlFilesExclusion and records each excluded
	 * file as sql<n>.
	 */
	private static boolean userDefinedFiles() throws Exception {
		boolean result = false;
		StringBuffer excludes = new StringBuffer("");

		ArrayList<String> devRootFiles = getFileNames(DEVROOT, ".sql");

		BIFProperties incrementalProps = new BIFProperties();
		File incrementalFile = new File(get("logLoc") + "_incremental.properties");
		boolean writeProps = false;

		BIFLogger.writeline("\n-------------- Custom SQL --------------", BIFLogger.VERBOSE);

		try {
			if (incrementalFile.exists()) {
				incrementalProps.load(incrementalFile);
			}

			int count = 1;
			for (String tempFilePath : devRootFiles) {
				File wthomeFile = new File(WTHOME, tempFilePath);
				File devRootFile = new File(DEVROOT, tempFilePath);

				BIFLogger.writeline("\t WTHomeFile: " + wthomeFile.getAbsolutePath() + "\tExists: " + wthomeFile.exists(), BIFLogger.VERBOSE);
				BIFLogger.writeline("\tDevRootFile: " + devRootFile.getAbsolutePath() + "\tExists: " + devRootFile.exists() + "\n\n", BIFLogger.VERBOSE);

				boolean comparison = CompareFiles.fileContentsEquals(wthomeFile, devRootFile);
				// The WTHOME file is passed so that isForced can derive its name relative to the
				// sql path.
				boolean forced = isForced(wthomeFile);
				BIFLogger.writeline("\t\tEqual: " + comparison + "\tForced: " + forced, BIFLogger.VERBOSE);

				if (wthomeFile.exists() && comparison && !forced) {
					writeProps = true;
					excludes.append(tempFilePath + ",");
					// The last four characters (.sql) are dropped, so db/x.sql is stored as db/x.
					incrementalProps.put("sql" + count, tempFilePath.substring(0, tempFilePath.length() - 4));
					count++;
				}

			}

			if (excludes.toString().endsWith(",")) {
				excludes.deleteCharAt(excludes.length() - 1);
			}

			// sqlFilesExclusion is set only when something was excluded, so an earlier value stays
			// in place otherwise.
			if (excludes.length() > 0) {
				put("sqlFilesExclusion", excludes.toString());
				BIFLogger.writeline("sqlFilesExclusion: " + excludes.toString(), BIFLogger.VERBOSE);
			}

			if (writeProps) {
				incrementalProps.store(incrementalFile);
				result = true;
			}
		} catch (IOException e) {
			result = false;
			BIFLogger.writeline("Error saved in debug log.");
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
		}
		return result;
	}
}
