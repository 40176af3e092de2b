package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.sdk.ZipSelfExtractor;
import com.lorlevik.ssp.se.implementor.java.utilities.CompareFiles;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;
import com.lorlevik.ssp.se.implementor.java.validation.framework.util.WindchillJarUtility;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * BIF Task to add backups of overwritten files.<br>
 * Backups are added to &lt;WTHOME&gt;/wtSafeArea/ptcCurrent and &lt;WTHOME&gt;/wtSafeArea/ptcOrig.
 * 
 * @see WindchillJarUtility
 */
public class WtSafeArea extends BIFMaster {

 	/**
 	 * The shown methods only ever add to these static lists, so entries build up over every call
 	 * in the same JVM.
 	 */
 	private static ArrayList<String> NOTMATCHEDFILES = new ArrayList<String>();
 	private static ArrayList<String> NOSOURCEFILES = new ArrayList<String>();
	private static File SITEMOD;					//<DEVROOT>/wtSafeArea/siteMod
	private static File PTCORIG;					//<WTHOME>/wtSafeArea/ptcOrig
	private static File PTCCURRENT;				//<WTHOME>/wtSafeArea/ptcCurrent
	private static File DEVPTCORIG;				//<DEVROOT>/wtSafeArea/ptcOrig
	private static File INTERNALDEVROOT; 	//DEVROOT or BIFTEMP
    

    static {
		// Runs at class load with the DEVROOT base, so WTHOME and DEVROOT must already be set
		// then. execute(true) switches the base to BIFTEMP.
		setup(false);
    }

	/**
	 * Compare the DevRoot and WTHOME versions of the wtDev safe area files, if there is a mismatch
	 * write the copied version of the WTHOME file to the ptcCurrent directory and write the
	 * DevRoot version to the WTHOME ptcOrig directory.
	 * 
	 * @param wtDevSafeAreaFiles
	 * @return count.
	 */
	private static Integer copyFiles(final File[] wtDevSafeAreaFiles) {
		// Strips SITEMOD plus one separator. Example: /d/wtSafeArea/siteMod/codebase/a.txt gives
		// "codebase/a.txt".
		return copyFiles(wtDevSafeAreaFiles, SITEMOD.getAbsolutePath().length() + 1);
	}
	
	 /**
 	 * @param wtDevSafeAreaFiles
 	 * @param baseBuildLength length of the path prefix to strip to get the relative file path
 	 * @return number of files processed
 	 */
 	private static Integer copyFiles( final File[] wtDevSafeAreaFiles, final int baseBuildLength) {
 		int count = 0;
 		 
 		for (final File wtDevFile : wtDevSafeAreaFiles) {
 			
 			// Names ending in .svn are skipped. Directories under .svn or named src are also not
 			// descended; src is handled by backupSafeAreaSrc and checkSourceFiles.
 			if (!wtDevFile.getName().endsWith(".svn")) {
  				
 				final String ptcOrigFile = wtDevFile.getAbsolutePath().substring(baseBuildLength);
 				// Log the current ptc file we are working with
 				BIFLogger.writeline("          ptcOrigFile: " + ptcOrigFile, BIFLogger.VERBOSE);
 				// The same relative path is mapped into WTHOME, ptcOrig, ptcCurrent and the
 				// DevRoot ptcOrig.
 				final File wthomeBaseOrig = new File(WTHOME + File.separator + ptcOrigFile);
 				final File wtHomePTCOrig = new File(PTCORIG + File.separator + ptcOrigFile);
 				final File wtHomeCurrent = new File(PTCCURRENT + File.separator + ptcOrigFile);
 				final File devRootPTCOrig = new File(DEVPTCORIG + File.separator + ptcOrigFile);
 				
 				
 				if (wtDevFile.isDirectory()) {
 					BIFLogger.writeline("     Directory: true", BIFLogger.VERBOSE);
 					if (!wtDevFile.getAbsolutePath().contains(".svn") && 
 							!wtDevFile.getName().equalsIgnoreCase("src")) {
 						BIFLogger.writeline("", BIFLogger.VERBOSE);
 						// The recursion strips the SITEMOD prefix whatever baseBuildLength was.
 						count += copyFiles(wtDevFile.listFiles()).intValue();
 					}
 				} else {
 					// if baseOrig is not directly present under codebase directory, check if it exists in any of the wtclasses shell jar files.
 					boolean baseOrigFileExistsInJar = false;
 					boolean wthomeBaseOrigExists = true;
 					
 					File finalBaseOrig = wthomeBaseOrig;
 					
 					// When the file is missing from WTHOME, the first shell-jar class key
 					// contained in the relative path is copied out and used as the WTHOME version.
 					if(!wthomeBaseOrig.exists()) {
 						final HashMap<String, HashMap<String, String>> wtClasses = WindchillJarUtility.getWTCLASSES();
 						for (final String wtClass : wtClasses.keySet()) {
 							if (ptcOrigFile.contains(wtClass)) {
 								baseOrigFileExistsInJar = true;
 								// Copy the class from the jar to the <WTHOME>/temp/BIF/codebase directory. Returns the absolute path of copied file.
 								finalBaseOrig = WindchillJarUtility.copyClassFromJar(wtClass);
 								
 								BIFLogger.verbose("class does not exist directly under codebase directory");
 								BIFLogger.verbose("but it exists in jar: " + wtClasses.get(wtClass).get("shellJarResolvedPath"));										
 								BIFLogger.verbose("copied it to <WTHOME>/temp/BIF/codebase directory temporarily.");
 								break;
 							}
 						}
 					}
 					
 					// This flag is only used in the log lines below.
 					if(wthomeBaseOrig.exists() || baseOrigFileExistsInJar) {
 						wthomeBaseOrigExists = true;
 					}
 					else {
 						wthomeBaseOrigExists = false;
 					}

 					BIFLogger.writeline("     wtDevFile: " + wtDevFile.getAbsolutePath(), BIFLogger.VERBOSE);
 					BIFLogger.writeline("wthomeBaseOrig: " + wthomeBaseOrig.getAbsolutePath() + "\tExists: " + wthomeBaseOrigExists, BIFLogger.VERBOSE);
 					BIFLogger.writeline(" wtHomePTCOrig: " + wtHomePTCOrig.getAbsolutePath() + "\tExists: " + wtHomePTCOrig.exists(), BIFLogger.VERBOSE);
 					BIFLogger.writeline("devRootPTCOrig: " + devRootPTCOrig.getAbsolutePath() + "\tExists: " + devRootPTCOrig.exists(), BIFLogger.VERBOSE);
 					BIFLogger.writeline(" wtHomeCurrent: " + wtHomeCurrent.getAbsolutePath() + "\tExists: " + wtHomeCurrent.exists(), BIFLogger.VERBOSE);
 					
 					
 					try {
 						// if the original file doesn't match the devRoot version it implies that
 						// files have been written to the safe area after previous installation.
 						// Thus, we'll write the backed up files to the ptcCurrent.
 						if (devRootPTCOrig.exists() && finalBaseOrig.exists() && !CompareFiles.fileContentsEquals(devRootPTCOrig, finalBaseOrig)) {
 							
 							BIFLogger.writeline("      File: " + devRootPTCOrig.getAbsolutePath() + " dosen't match " + finalBaseOrig.getAbsolutePath(), BIFLogger.VERBOSE); 
 							BIFLogger.writeline("   ptcOrig: Backing up " + devRootPTCOrig + " to " + PTCORIG.getAbsolutePath(), BIFLogger.VERBOSE);
 							BIFLogger.writeline("ptcCurrent: Backing up " + ptcOrigFile + " to " + PTCCURRENT.getAbsolutePath(), BIFLogger.VERBOSE);
 							
 							// The WTHOME version goes to ptcCurrent and the DevRoot original to
 							// ptcOrig. The path is then listed in NOTMATCHEDFILES.
 							Tools.copy(finalBaseOrig, wtHomeCurrent);
 							Tools.copy(devRootPTCOrig, wtHomePTCOrig);
 							NOTMATCHEDFILES.add(wthomeBaseOrig.getAbsolutePath());
 							
 						} else {
 							// Prefers the DevRoot original over the WTHOME file as the source.
 							File newFileToCopy = finalBaseOrig;
 							if (devRootPTCOrig.exists()) 
 								newFileToCopy = devRootPTCOrig;
 							
 							// On first backup the file goes to ptcOrig. Once ptcOrig exists, later
 							// backups go to ptcCurrent and leave ptcOrig unchanged.
 							if (!wtHomePTCOrig.exists() && newFileToCopy.exists()) {
 								BIFLogger.writeline("    Directory " + wtHomePTCOrig.getParentFile() + " created: " + wtHomePTCOrig.getParentFile().mkdirs(), BIFLogger.VERBOSE);
 								BIFLogger.writeline("ptcOrig: Backing up " + ptcOrigFile + " to " + PTCORIG.getAbsolutePath(), BIFLogger.VERBOSE);
 								Tools.copy(newFileToCopy, wtHomePTCOrig);
 								
 							} else if (wtHomePTCOrig.exists() && newFileToCopy.exists()) {
 								BIFLogger.writeline("    Directory Created: " +  wtHomeCurrent.getParentFile().mkdirs(), BIFLogger.VERBOSE);
 								BIFLogger.writeline("ptcCurrent: Backing up " + ptcOrigFile + " to " + PTCCURRENT.getAbsolutePath(), BIFLogger.VERBOSE);
 								Tools.copy(newFileToCopy, wtHomeCurrent);
 								
 							} else if (!newFileToCopy.exists()) {
 								BIFLogger.writeline("No original file to backup to " + PTCCURRENT.getAbsolutePath(), BIFLogger.VERBOSE);
 							}
 						}
 						
 						// Counts every file that gets here, even if nothing was copied. A failed
 						// copy is not counted and its stack trace is logged at level 30.
 						count++;
 						BIFLogger.writeline("", BIFLogger.VERBOSE);
 					} catch (final Exception e) {
 						BIFLogger.writeline("Error saved in debug log.");
 						final StringWriter errors = new StringWriter();
 						e.printStackTrace(new PrintWriter(errors));
 						BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
 					}
 					
 				}
 			}
 		}
 		
 		return Integer.valueOf(count);
 	}
  	
	/**
	 * Backup file to WTHOME/wtSafeArea/ptcCurrent and WTHOME/wtSafeArea/ptcOrig
	 * 
	 * @param fileToBackup File to backup.
	 */
	public static boolean copyOneFile( final File fileToBackup) {
		boolean result = true;
		
		final File[] backups = {fileToBackup};
    	
		int backedUp = 0;
		// We have to handle the siteMod directly
    	if (fileToBackup.getAbsolutePath().contains("siteMod")) {
    		backedUp = copyFiles(backups);
    	} else {
    		// This prefix has no trailing separator, so the relative path starts with one. The
    		// doubled separator is normalized by File.
    		backedUp = copyFiles(backups, WTHOME.getAbsolutePath().length());	
    	}
    	
    	// False when nothing was counted, for example a .svn name or a failed copy.
    	if (backedUp == 0) {
    		result = false;
    	}
    	
    	return result;
	}
	
	/**
	 * Collects the relative paths of all src files found under the
	 * wtSafeArea/ptcOrig/src directory of the component.
	 */
	public static void checkSourceFiles(){
		final File devRootPTCOrigSrc = new File(DEVPTCORIG, "src");
		
		if (devRootPTCOrigSrc.exists()) {
			
			final ArrayList<File> srcFiles = Tools.listFiles(devRootPTCOrigSrc);
			
			if (srcFiles.size() > 0) {
				for (File file : srcFiles) {
					if (file.isFile() && file.exists()) {
						final String srcFileAbsolutePath = file.getAbsolutePath();
						// Example: /d/wtSafeArea/ptcOrig/src/a/B.java gives "src/a/B.java".
						final String relativePath = srcFileAbsolutePath.substring(DEVPTCORIG.getAbsolutePath().length() + 1);
						NOSOURCEFILES.add(relativePath);	
					}
					
				}
			}
		}
	}

	/**
	 * Extract the OLD src files from SITEMOD.
	 * 
	 * @return number of source files backed up
	 */
	private static Integer backupSafeAreaSrc(){
		int count = 0;
		
		//Find the ZIP and check the contains a siteMod folder.
		final File sourceZip = new File(INTERNALDEVROOT, "src" + File.separator + "src" + get("name.version") + ".zip");
		// Extraction only happens if the zip holds a siteMod/src entry.
		if (sourceZip.exists() && ZipSelfExtractor.zipContainsDirectory(sourceZip.getAbsolutePath(), SITEMOD.getName() + File.separator + "src")) {
			
			//Extract the src files to the OSTEMP directory.
			final File sourceExtract = new File(OSTEMP + File.separator + "srcExtractDir");
			sourceExtract.mkdirs();
			ZipSelfExtractor.main(new String[]{sourceExtract.getAbsolutePath(), 
					sourceZip.getAbsolutePath()});
			
			File siteModLoc = new File(sourceExtract, "wtSafeArea" + File.separator + SITEMOD.getName());
			final ArrayList<File> extracted = Tools.listFiles(new File(siteModLoc, "src"));
			
			for (File extractedFile : extracted) {
				if (extractedFile.isDirectory()) {
					continue;
				}
				// For each extracted source file, if it exists in WTHOME we need to backup the file.
				final File homeFile = new File(extractedFile.getAbsolutePath().replace(siteModLoc.getAbsolutePath(), WTHOME.getAbsolutePath()));
				// Only source files already present in WTHOME are backed up. Example:
				// <extract>/wtSafeArea/siteMod/src/a/B.java maps to <WTHOME>/src/a/B.java.
				if (homeFile.exists()) {
					// Writes the extracted copy to WTHOME/wtSafeArea/siteMod/src/..., keeping its
					// path relative to the extract directory.
					Tools.copy(extractedFile, new File(extractedFile.getAbsolutePath().replace(sourceExtract.getAbsolutePath(), WTHOME.getAbsolutePath())));
					//Now save the file set the home file to look like it originated in siteMod.
					final File[] backups = {homeFile};
					//Get the length of the fully qualified file path before "src"
					copyFiles(backups, homeFile.getAbsolutePath().indexOf("src") + 4);
					// The offset above cuts at the first "src" in the path plus one separator.
					// Example: /w/src/a/B.java gives "a/B.java".
					count++;
				}			
				
			}
		}
		return count;
	}

	
	/**
	 * Setup all files and directories to be backed up.
	 * 
	 * @param useTempLocation Set true if files should be backed up last. 
	 */
	protected static void setup(final boolean useTempLocation) {
		// PTCORIG and PTCCURRENT are always under WTHOME. Only the DevRoot-side paths follow the
		// chosen base.
		INTERNALDEVROOT = (useTempLocation ? BIFTEMP : DEVROOT);
		SITEMOD = new File(INTERNALDEVROOT, "wtSafeArea" + File.separator + "siteMod");
		DEVPTCORIG = new File(INTERNALDEVROOT, "wtSafeArea" + File.separator + "ptcOrig");
		PTCORIG = new File(WTHOME, "wtSafeArea" + File.separator +"ptcOrig");
		PTCCURRENT = new File(WTHOME, "wtSafeArea" + File.separator + "ptcCurrent");
	}
	
	/**
	 * Backup all SITEMOD files to WTSA locations.
	 * 
	 * @param useTempLocation Set true if files should be backed up last. 
	 */
	public static void execute( final boolean useTempLocation ) {
		// setup is called on every run, so each execute uses the base it was asked for.
		setup(useTempLocation); //Change base.
		
		//before backing up the site mods, check safearea/src and extract from zip if necessary 
		backupSafeAreaSrc();
		
		// Runs after the src backup and before the siteMod copy, so the noSourceFiles list covers
		// the chosen base.
		checkSourceFiles();
		
		final File siteMod = new File(INTERNALDEVROOT, "wtSafeArea" + File.separator + SITEMOD.getName());
		if (siteMod.exists()) {
 			final File[] wtDevSafeAreaFiles = siteMod.listFiles();
			// listFiles returns null if siteMod is not a readable directory. wtSALoaded is set
			// only when at least one file was counted.
			if (wtDevSafeAreaFiles != null && copyFiles(wtDevSafeAreaFiles).intValue() > 0) {
				put("wtSALoaded", "true");
			} 
		
			// The lists are joined with commas into properties.
			if (!NOTMATCHEDFILES.isEmpty()) {				
				put("-notMatchedFiles", Tools.arrayListToString(NOTMATCHEDFILES, ','));
			}
			
			if (!NOSOURCEFILES.isEmpty()) {				
				put("-noSourceFiles", Tools.arrayListToString(NOSOURCEFILES, ','));
			}
		}
		
	}
}
