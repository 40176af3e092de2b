/*
 * Handles Flex load files (.txt) in two ways. singleExecution() runs the LCSLoadFile loader
 * through WTHOME's windchill script for one file and judges success from the loader's output, and
 * execution(Map) repeats that for each file in a map. The no-argument execution() compares each
 * .txt file under DEVROOT/loadFiles with its WTHOME copy, records the unchanged ones in the
 * incremental properties file and appends them to the exclusion list under
 * LoadFiles.LOAD_FILES_EXCLUSION. That merge needs LoadFiles.execution() to have stored the
 * property first.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks.incremental;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Scanner;
import java.util.Set;

/**
 * Incremental for Flex load files (.txt)
 */
public class LoadFlex extends BIFMaster {


    /**
     * Reset by execution() to DEVROOT/loadFiles on each call.
     */
    static File LOAD_FLEX_DIR = null;

    /**
     * Each key is a file path under WTHOME/loadFiles and its value holds that file's loader
     * arguments; the success flag of each file is discarded.
     */
    public static void execution(LinkedHashMap<String, LinkedHashMap<String, String>> files) throws IOException {
        Set<String> keySet = files.keySet();
        for (String file : keySet) {
            singleExecution(files.get(file), file);
        }
    }

    /**
     * Builds a command such as "<WTHOME>/bin/windchill com.lcs.wc.load.LCSLoadFile -d , -m map.txt
     * -u user -p secret <WTHOME>/loadFiles/file"; -d and -m appear only when their values are
     * non-empty, and LoadBac supplies the user and password.
     */
    public static boolean singleExecution(LinkedHashMap<String, String> args, String file) throws IOException {
        BIFLogger.writeline("Flex file: " + file, BIFLogger.INFO);
        ArrayList<String> commandWithArgs = new ArrayList<String>();
        commandWithArgs.add(WTHOME + File.separator + "bin" + File.separator + "windchill");
        commandWithArgs.add("com.lcs.wc.load.LCSLoadFile");
        String delimiter = args.get("delimiter");
        if (delimiter != null && !delimiter.isEmpty()) {
            commandWithArgs.add("-d");
            commandWithArgs.add(delimiter);
        }
        String mapFile = args.get("mapFile");
        if (mapFile != null && !mapFile.isEmpty()) {
            commandWithArgs.add("-m");
            commandWithArgs.add(mapFile);
        }
        commandWithArgs.add("-u");
        commandWithArgs.add(LoadBac.getUser(args));
        commandWithArgs.add("-p");
        // The index is taken just before the password is added, so it is exactly the password's
        // slot in the masked copy.
        int passwordIndex = commandWithArgs.size();
        commandWithArgs.add(LoadBac.getPassword(args));
        commandWithArgs.add(WTHOME + File.separator + "loadFiles" + File.separator + file);

        // Logged copy of the command with the password masked
        ArrayList<String> maskedCommand = new ArrayList<String>(commandWithArgs);
        maskedCommand.set(passwordIndex, "********");

        BIFLogger.writeline("Flex loading command: ", BIFLogger.INFO);
        BIFLogger.writeline(Tools.arrayListToString(maskedCommand, ' '), BIFLogger.INFO);
        CUSTOM_LOGGER.addCommandExecutionToDetailsPart(maskedCommand, "");
        ProcessBuilder builder = new ProcessBuilder(commandWithArgs);
        // Stderr is merged into stdout, so the error stream reads as empty and all output passes
        // through the first loop.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
        BufferedReader errInput = new BufferedReader(new InputStreamReader(process.getErrorStream()));

        String s = null;
        boolean importSuccuessful = true;
        try {
        // Reads to the end of the stream; a line containing "Exception" or "Error" marks the load
        // failed, but reading goes on so the whole output is logged.
        while((s = stdInput.readLine()) != null){
            BIFLogger.writeline(s, BIFLogger.INFO);
            if (s.contains("Exception") || s.contains("Error"))
                importSuccuessful = false;
        }
        while((s = errInput.readLine()) != null){
            BIFLogger.writeline(s, BIFLogger.INFO);
            importSuccuessful = false;
        }
        } finally {
            // Streams are closed and the process destroyed even when reading throws; no exit code
            // is read.
            stdInput.close();
            errInput.close();
            process.getOutputStream().close();
            process.destroy();
        }

        return importSuccuessful;
    }


    public static void execution ( ) {
        // Fixed to DEVROOT/loadFiles, unlike LoadFiles, which follows loadsDir.
        LOAD_FLEX_DIR = new File(DEVROOT + File.separator + "loadFiles");

        BIFLogger.writeline("Execution loadFlexFilesA- " + LOAD_FLEX_DIR.getAbsolutePath(), BIFLogger.INFO);
        if (LOAD_FLEX_DIR != null && LOAD_FLEX_DIR.exists()) {
            BIFLogger.writeline("Execution loadFlexFiles", BIFLogger.INFO);
            ArrayList<String> devRootFiles = getFileNames(LOAD_FLEX_DIR, new String[]{".txt"});

            BIFProperties incrementalProps = new BIFProperties();
            // Sits next to the log location; its existing entries are loaded first, and it is
            // rewritten only when at least one file is unchanged.
            File incrementalFile = new File(get("logLoc") + "_incremental.properties");
            File incrementalSetFilePath = new File(WTHOME.getAbsoluteFile() + File.separator + "loadFiles", "bifIncremental");
            // mkdir creates only the last level, so WTHOME/loadFiles must already exist for it to
            // succeed.
            if (!incrementalSetFilePath.exists()) {
                incrementalSetFilePath.mkdir();
            }

            File sdkProperties = new File(get("-BIFLocation"), "java" + File.separator + "sdk" + File.separator + "sdk.properties");
            File wthomePath = LOAD_FLEX_DIR;
            try {
                // Same DEVROOT-to-WTHOME mapping as in LoadFiles; on failure each file is compared
                // with itself.
                wthomePath = new File(LOAD_FLEX_DIR.getCanonicalPath().
                        replace(DEVROOT.getCanonicalPath(), WTHOME.getCanonicalPath()));
            } catch (Exception e) {
                BIFLogger.writeline("Error saved in debug log.");
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
            }
            BIFLogger.writeline("Execution loadFlexFiles - after incremental", BIFLogger.INFO);
            StringBuffer excludes = new StringBuffer("");
            boolean writeProps = false;
            boolean writeSetProps = false;
            try {

				if (incrementalFile.exists())
					incrementalProps.load(incrementalFile);
                ArrayList<String> currentFiles = new ArrayList<String>();
                // Numbering restarts at 1 on every run, so keys such as loadFlexFile1 overwrite
                // the same keys loaded from the previous run.
                int count = 1;
                for (String tempFilePath : devRootFiles) {
                    boolean fileToLoad = false;
                    File wthomeFile = new File(wthomePath, tempFilePath);
                    File devRootFile = new File(LOAD_FLEX_DIR, tempFilePath);
                    BIFLogger.writeline("\t WTHomeFile: " + wthomeFile.getAbsolutePath() + "\tExists: " + wthomeFile.exists(), BIFLogger.VERBOSE);
                    BIFLogger.writeline("\tDevRootFile: " + devRootFile.getAbsolutePath() + "\tExists: " + devRootFile.exists() + "\n\n", BIFLogger.VERBOSE);
                    // A file without a WTHOME copy is always loaded.
                    if (wthomeFile.exists()) {
                        // Compare token by token
                        Scanner wtHomeFileScanner = new Scanner(new FileInputStream(wthomeFile));
                        Scanner devRootFileScanner = new Scanner(new FileInputStream(devRootFile));
                        boolean compareFailed = false;
                        try {
                            // Tokens are split on whitespace, so spacing differences are ignored.
                            // If one file has tokens left after the other runs out, the file
                            // counts as changed.
                            while (wtHomeFileScanner.hasNext() && devRootFileScanner.hasNext()) {
                                if (!wtHomeFileScanner.next().equals(devRootFileScanner.next())) {
                                    fileToLoad = true;
                                    break;
                                }
                            }
                            if (wtHomeFileScanner.hasNext() || devRootFileScanner.hasNext())
                                fileToLoad = true;
                        } catch (Exception e) {
                            fileToLoad = true;
                            compareFailed = true;
                        } finally {
                            wtHomeFileScanner.close();
                            devRootFileScanner.close();
                        }
                        // A failed comparison ends the scan of the remaining files
                        if (compareFailed)
                            break;

                    } else {
                        BIFLogger.writeline("Flex file not in WT_HOME.", BIFLogger.VERBOSE);
                        fileToLoad = true;
                    }
                    // Unchanged files are excluded, and the property value is the path minus its
                    // last four characters, e.g. "colors.txt" gives "colors".
                    if (!fileToLoad) {
						writeProps = true;
						excludes.append(LOAD_FLEX_DIR.getName() + File.separator + tempFilePath + ",");
						incrementalProps.put("loadFlexFile" + count, tempFilePath.substring(0, tempFilePath.length() - 4));
						count++;
						BIFLogger.writeline("Flex File to reload: [" + tempFilePath + "]", BIFLogger.VERBOSE);
					}
                }
				if (excludes.toString().endsWith(",")) {
					excludes.deleteCharAt(excludes.length() - 1);
				}
				// A null value means LoadFiles stored nothing, and the Flex exclusions are then
				// dropped. A non-empty value is extended, e.g. "loadFiles/Pack.xml" plus
				// "loadFiles/a.txt" gives "loadFiles/Pack.xml,loadFiles/a.txt". An empty value is
				// replaced only when there is something to add.
				String currentList = get(LoadFiles.LOAD_FILES_EXCLUSION);
				if (currentList == null) {
					BIFLogger.writeline("LoadFiles direcotry is missing");
				} else if (!currentList.isEmpty()) {
					BIFLogger.writeline("Previous exclude list: [" + currentList + "]", BIFLogger.DEBUG);
					if (excludes.length() > 0)
						currentList += "," + excludes.toString();
					put(LoadFiles.LOAD_FILES_EXCLUSION, currentList);
					BIFLogger.writeline("Current exclude list: [" + currentList + "]", BIFLogger.DEBUG);
				} else if (excludes.length() > 0) {
					put(LoadFiles.LOAD_FILES_EXCLUSION, excludes.toString());
				}
				BIFLogger.writeline("loadFlexFilesExclusion: " + excludes.toString(), BIFLogger.VERBOSE);

				if (writeProps) {
					incrementalProps.store(incrementalFile);
				}
			} catch (IOException e) {
				// An IOException from reading or storing the properties or opening a file is
				// logged and ends the run without being rethrown.
				BIFLogger.writeline("Error saved in debug log.");
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
			}
		} else {
			BIFLogger.writeline("There are no loadFlexFiles directory to compare", BIFLogger.VERBOSE);
		}
	}

}
