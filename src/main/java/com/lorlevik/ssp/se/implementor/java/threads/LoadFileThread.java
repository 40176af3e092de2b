/*
 * Runs the handling of one entry in a shared map of load-file attribute maps on its own thread,
 * and records whether that entry was loaded. initStatic must set the class-wide configuration
 * before any instance runs, init then gives the instance its map and key, and start wraps the
 * object in a new Thread that calls run. Depending on settings and attributes, run either deletes
 * the entry's file (failOnError), hands archive entries to LoadBac or LoadFlex, or builds an
 * external command through commandBuilder, runs it and scans its output for error markers.
 * Outcomes go to four StringBuffers read through the getters, and the entry's "Installed"
 * attribute is set to "true" or "false" whenever a load is attempted.
 */
package com.lorlevik.ssp.se.implementor.java.threads;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.biftasks.Dependencies;
import com.lorlevik.ssp.se.implementor.java.biftasks.incremental.LoadBac;
import com.lorlevik.ssp.se.implementor.java.biftasks.incremental.LoadFlex;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Although this class extends Thread, start() is overridden to create a separate Thread around
 * this object, so run executes on that inner thread under threadName rather than on this Thread
 * instance.
 */
public class LoadFileThread extends Thread {
	/**
	 * Created on the first call to start; the null check means a second start call on the same
	 * object launches nothing.
	 */
	private Thread t;
	private String threadName;

	/**
	 * running is true only while run's body executes, so callers can poll getRunning; launched is
	 * set once and never cleared here, marking that run has begun at least once.
	 */
	private AtomicBoolean running = new AtomicBoolean(false);
	private AtomicBoolean launched = new AtomicBoolean(false);

	private final StringBuffer IMPORTEDSUCCESSFUL = new StringBuffer();
	/**
	 * Failed entries, normally as "name," but as "\n - name" when the container check fails, so
	 * the buffer can hold both formats.
	 */
	private final StringBuffer NOTIMPORTEDSUCCESSFUL = new StringBuffer();
	/**
	 * Keys whose declared dependencies were not installed, each preceded by a newline.
	 */
	private final StringBuffer DEPENDSUNSUCCESSFUL = new StringBuffer();
	/**
	 * Comma-terminated keys whose loader output contained the text "indicates to delete
	 * attributes", whether or not the load itself succeeded.
	 */
	private final StringBuffer DELETEATTRIBUTES = new StringBuffer();

	/**
	 * The static fields below are shared by every instance and are only assigned in initStatic;
	 * DEFAULTORG equal to "/" makes isSetContainer reject OrgAdmin and Container entries that
	 * declare no container path.
	 */
	private static String DEFAULTORG;
	/**
	 * Per-key parameter maps searched by hasContainerOnLoadTag; it may be null, in which case only
	 * the entry's own containerPath counts.
	 */
	private static LinkedHashMap<String, LinkedHashMap<String, String>> COMPONENT;
	/**
	 * Directory prefix that hasBeenLoaded joins onto keys that do not already contain it before
	 * comparing them with exclusion entries.
	 */
	private static String LOAD_FILES;
	/**
	 * Maps logical type names to "Type" attribute values; only its "loadFileList" entry is read,
	 * to recognise load sets.
	 */
	private static LinkedHashMap<String, String> LFTYPES;
	/**
	 * The parent path of LOADFILESDIR is the text replaced with WTHOME's absolute path when an
	 * entry's AbsolutePath is rewritten before loading or deletion.
	 */
	private static File LOADFILESDIR;
	private static File WTHOME;
	/**
	 * Run mode compared case-insensitively: "Test" disables path rewriting and deletion of failed
	 * files, and "install" or "test" choose which userConfigured flag turns on the dependency
	 * check.
	 */
	private static String TAG;
	/**
	 * hasBeenLoaded strips EXTENSION_LENGTH characters from exclusion entries ending in
	 * XML_EXTENSION, so the two are expected to match, for example ".xml" with 4.
	 */
	public static String XML_EXTENSION;
	public static int EXTENSION_LENGTH;

	/**
	 * Shared map of all entries keyed by load-file key; run mutates the current entry's
	 * "AbsolutePath" and "Installed" values in place.
	 */
	private LinkedHashMap<String, LinkedHashMap<String, String>> loadFiles;
	private String currentKey;

	public enum result {
	}

	/**
	 * Only stores the name; init and initStatic must both be called before start, because run
	 * dereferences loadFiles, currentKey and the static fields without checks.
	 */
	public LoadFileThread(String threadName) {
	    this.threadName = threadName;
	    BIFLogger.debug("Starting thread: " + this.threadName);
	}

	/**
	 * Initialize static variables required across loadfile execution
	 */
	public static void initStatic(String DEFAULTORGin, LinkedHashMap<String, LinkedHashMap<String, String>> COMPONENTin, File LOADFILESDIRin, File WTHOMEin, LinkedHashMap<String, String> LFTYPESin, String TAGin, String LOAD_FILESin, String XML_EXTENSIONin, int EXTENSION_LENGTHin) {				
		// Assignments replace the configuration for all instances at once, including any already
		// running.
		DEFAULTORG = DEFAULTORGin;
		COMPONENT = COMPONENTin;
		LOADFILESDIR = LOADFILESDIRin;
		WTHOME = WTHOMEin;
		LFTYPES = LFTYPESin;
		TAG = TAGin;
		LOAD_FILES = LOAD_FILESin;
		XML_EXTENSION = XML_EXTENSIONin;
		EXTENSION_LENGTH = EXTENSION_LENGTHin;
	}

	/**
	 * Initialize thread variables
	 */
	public void init (LinkedHashMap<String, LinkedHashMap<String, String>> loadFiles, String currentKey) {
		// Only references are kept, so updates made by run are visible to the owner of the map and
		// to any other thread sharing it.
		this.loadFiles = loadFiles;
		this.currentKey = currentKey;
	}

	/**
	 * The whole body sits in a block labelled loadFile, and every "break loadFile" jumps past all
	 * remaining work, including the deferred deletions and the dontCopyDeletedLoadFiles update,
	 * straight to clearing running.
	 */
	public void run() {
		// running is set before launched, so a caller that sees launched true and then running
		// false knows the body has finished.
		running.set(true);
		launched.set(true);
	    loadFile:
	    if(running.get()) {
			// toDelete holds files whose deletion waits until after the branch logic, and
			// dontCopyFiles collects every deleted path as a comma-terminated list.
			File Deletefile = null;
			// cleanFailedFiles is never reassigned, so failed loads are always candidates for
			// deletion except in Test mode.
			boolean cleanFailedFiles = true;
			boolean deleteLoadFiles = false;
			ArrayList<File> toDelete = new ArrayList<File>();
			StringBuffer dontCopyFiles = new StringBuffer();
			ArrayList<String> loadFilesConatinerInfo = new ArrayList<String>();
			// In failOnError mode nothing is loaded and the entry's file is simply removed; for
			// example an AbsolutePath "/b/loadFiles/a.xml" with LOADFILESDIR "/b/loadFiles" and
			// WTHOME "/w" becomes "/w/loadFiles/a.xml" before deletion.
			if (Tools.isTrue(BIFMaster.get("failOnError"))) {
				String lf = loadFiles.get(currentKey).get("AbsolutePath");
				// String.replace substitutes every occurrence of the parent path, not only a
				// leading one, and the rewritten value stays in the shared map.
				loadFiles.get(currentKey).put("AbsolutePath", lf.replace(LOADFILESDIR.getParent(), WTHOME.getAbsolutePath()));
				BIFLogger.info("Deleting loadFile: "+loadFiles.get(currentKey).get("AbsolutePath"));
				try {
					Deletefile = new File(loadFiles.get(currentKey).get("AbsolutePath"));

				} catch(Exception e) {
					BIFLogger.info("File not found  " + Deletefile);
					BIFLogger.info("Error saved in debug log.");
					StringWriter errors = new StringWriter();
					e.printStackTrace(new PrintWriter(errors));
					BIFLogger.debug(errors.toString());
				}
				// Duplicated (@BIF) entries and entries with a "sequenceSize" attribute are queued
				// instead of deleted immediately; the queue is emptied after the branch with an
				// existence check, so a file already gone is skipped.
				if (currentKey.contains("@BIF") || loadFiles.get(currentKey).containsKey("sequenceSize")) {
					toDelete.add(Deletefile);
				} else {
					Tools.delete(Deletefile);
				}
				dontCopyFiles.append(Deletefile.getAbsolutePath() + ",");
			}
			else {
				BIFLogger.debug("Checking: "+currentKey);
				// originalKey keeps the suffixed key, while the base key decides cdtype, Type and
				// skipping; when failOnDuplicatedLoadFile is set and false, a key "a@BIF2" is
				// reduced to "a" here.
				String originalKey = currentKey;
				if ((BIFMaster.get("failOnDuplicatedLoadFile") != null) && Tools.isFalse(BIFMaster.get("failOnDuplicatedLoadFile")) && currentKey.contains("@BIF")) {
					currentKey = currentKey.substring(0, currentKey.indexOf("@BIF"));
				}
				// A non-null cdtype marks an archive entry, and any value other than loadBac or
				// loadFlex, compared case-insensitively, loads nothing and records no result.
				String cdtype = loadFiles.get(currentKey).get("cdtype");
				if ( cdtype != null ) {
					// This is a bineary zip Archive that need to be loaded using special utility.
					if (cdtype.equalsIgnoreCase("loadBac")) {
						// validateLoadingBac filters out unused, load-order, install-type-excluded
						// and already-loaded entries before anything is logged or run.
						boolean toRun = validateLoadingBac(loadFiles, currentKey);
						if (toRun) {
							String displayName = getDisplayName(loadFiles, currentKey);
							if (displayName.contains("@BIF")) {
								displayName = displayName.substring(0, displayName.indexOf("@BIF"));
							}
							try {
								// A false return and an exception both count as failure, and
								// either way "Installed" is written so later dependency checks can
								// read it.
								boolean loaded = LoadBac.singleExecution(loadFiles.get(currentKey), currentKey);
								if (!loaded) {
									NOTIMPORTEDSUCCESSFUL.append(displayName.trim() + ",");
									loadFiles.get(currentKey).put("Installed", "false");
								} else {
									IMPORTEDSUCCESSFUL.append(displayName.trim() + ",");
									loadFiles.get(currentKey).put("Installed", "true");
								}
							} catch(Exception e) {
								NOTIMPORTEDSUCCESSFUL.append(displayName.trim() + ",");
								loadFiles.get(currentKey).put("Installed", "false");
								BIFLogger.info("Error loading: " + currentKey);
								BIFLogger.info("Exception: " + e);
							}
						}
					} else if (cdtype.equalsIgnoreCase("loadFlex")) {
						// Unlike BAC entries, a Flex entry is skipped whenever "loadBACFileLoaded"
						// is present, with no force override.
						boolean toRun = validateLoadingFlex(loadFiles, currentKey);
						if (toRun) {
							String displayName = getDisplayName(loadFiles, currentKey);
							try {
								boolean loaded = LoadFlex.singleExecution(loadFiles.get(currentKey), currentKey);
								if (!loaded) {
									NOTIMPORTEDSUCCESSFUL.append(displayName.trim() + ",");
									loadFiles.get(currentKey).put("Installed", "false");
								} else {
									IMPORTEDSUCCESSFUL.append(displayName.trim() + ",");
									loadFiles.get(currentKey).put("Installed", "true");
									BIFLogger.writeline("Check MethodServer logs for details.");
								}
							} catch(Exception e) {
								NOTIMPORTEDSUCCESSFUL.append(displayName.trim() + ",");
								loadFiles.get(currentKey).put("Installed", "false");
								BIFLogger.info("Error loading: " + currentKey);
								BIFLogger.info("Exception: " + e);
							}
						}
					}
				} else {
					// Type is compared case-insensitively with LFTYPES' "loadFileList" value, and
					// every entry reaching this branch must carry a Type; a load set itself is
					// never run, only its contents.
					boolean isLoadFileSet = loadFiles.get(currentKey).get("Type").equalsIgnoreCase(LFTYPES.get("loadFileList"));
					if (isLoadFileSet) {
						BIFLogger.verbose("_____________________________________________________________________");
						BIFLogger.verbose("Name:        " + currentKey);
						BIFLogger.verbose(Tools.formatString("\t" + currentKey + " is loadset so only its content will be loaded (this file will eb skipped). To force load for all loadfiles add 'forceExecute' flag for this set.").toString());
						break loadFile;
					} else if ((BIFMaster.get("failOnDuplicatedLoadFile") != null) && Tools.isFalse(BIFMaster.get("failOnDuplicatedLoadFile")) ? loadFiles.get(originalKey).containsKey("UNUSED") : loadFiles.get(currentKey).containsKey("UNUSED")) {	
						break loadFile;
					} else if (skipLoadFile(loadFiles, currentKey, originalKey)) {
						if (!isLoadFileSet) {
							BIFLogger.verbose("_____________________________________________________________________", 20);
							BIFLogger.verbose("Name:        " + currentKey);
							BIFLogger.verbose(Tools.formatString("\t" + currentKey + " has already been loaded and is NOT forced using 'forceExecute' attribute.").toString());
						}
						break loadFile;
					} else {
						
						// Restoring the suffixed key makes path rewriting, logging and the
						// "Installed" result apply to the duplicate's own entry rather than its
						// base entry.
						if ((BIFMaster.get("failOnDuplicatedLoadFile") != null) && Tools.isFalse(BIFMaster.get("failOnDuplicatedLoadFile")) && originalKey.contains("@BIF")) {
							// we know that it's a loadfile so we can allow running
							currentKey = originalKey;
						}
									
						// The same WTHOME rewrite as in the failOnError branch, skipped in Test
						// mode where the original path is used as it stands.
						if (!TAG.equalsIgnoreCase("Test")) {
							String lf = loadFiles.get(currentKey).get("AbsolutePath");
							loadFiles.get(currentKey).put("AbsolutePath", lf.replace(LOADFILESDIR.getParent(), WTHOME.getAbsolutePath()));					
						}
						
						// Skip loading BIF.LOADORDER files, and files with "Type" = FileBasedSeriesOri, which are only there to specify an alternative loadfile sequence
						if (currentKey.equalsIgnoreCase("BIF.LOADORDER")) break loadFile;
						String loadtype = loadFiles.get(currentKey).get("Type");
						if (loadtype.equals("FileBasedSeriesOri")) break loadFile;
						
						String installation;
						// For duplicates the option attribute comes from the suffixed entry,
						// because its value can differ from the base entry's.
						if ((BIFMaster.get("failOnDuplicatedLoadFile") != null) && Tools.isFalse(BIFMaster.get("failOnDuplicatedLoadFile"))) {
							// for duplicated loadfiles we read original key to get older property value. Which can be different from current loadFile key with suffix added (@BIF<counter>). 
							installation = loadFiles.get(originalKey).get("option");
						} else {
							installation = loadFiles.get(currentKey).get("option");
						}
						String uit = BIFMaster.get("userInstallType");
						BIFLogger.verbose("Installation Type: " + installation + "  Current Value: " + installation);
						// An entry with no option is always included, userInstallType "all"
						// includes everything, and otherwise the user's type is passed with the
						// comma-split option values to Tools.containerContains; userInstallType
						// must be non-null once option is set.
						if (installation == null || uit.equalsIgnoreCase("all") || Tools.containerContains(uit, installation.split(","))) {
							// For duplicates the suffixed key is logged and reported, with the
							// suffix cut off only where shown to the user.
							String displayName = currentKey;
							if ((BIFMaster.get("failOnDuplicatedLoadFile") != null) && Tools.isFalse(BIFMaster.get("failOnDuplicatedLoadFile")) && originalKey.contains("@BIF")) {
								displayName = originalKey;
							} 
							String displayNameWithoutMark = displayName;
							if (displayName.contains("@BIF")) {
								displayNameWithoutMark = displayName.substring(0, displayName.indexOf("@BIF"));
							}
							BIFLogger.info("_____________________________________________________________________");
							BIFLogger.info("Name:        " + displayNameWithoutMark);
							BIFLogger.info("LoadPath:    " + loadFiles.get(currentKey).get("Path"));
							String desc = loadFiles.get(currentKey).get("desc");
							if (desc != null && desc.contains("@BIF")) {
								desc = desc.substring(0, desc.indexOf("@BIF"));
							}
							BIFLogger.info("Description: " + desc);
							BIFLogger.info("LoadType:    " + loadFiles.get(currentKey).get("Type"));
							BIFLogger.info("Container:   " + loadFiles.get(currentKey).get("containerPath"));
							BIFLogger.verbose("Location:    " + loadFiles.get(currentKey).get("AbsolutePath"));
							BIFLogger.verbose("              ============= [Properties] ============ ");
							// Properties whose key contains "pass" or "username", ignoring case,
							// are left out of the verbose dump, and values are cut at any "@BIF"
							// marker.
							for(String tkey : loadFiles.get(currentKey).keySet()) {
								if (tkey.toLowerCase().contains("pass") ||
									tkey.toLowerCase().contains("username")) {
									continue;
								}
								String property = loadFiles.get(currentKey).get(tkey);
								if (property != null && property.contains("@BIF")) {
									property = property.substring(0, property.indexOf("@BIF"));
								}
								BIFLogger.verbose("[" + tkey + "]:    '" + property + "'");
							}
							BIFLogger.verbose("              ============= [/Propeties] ============ ");
							BIFLogger.info("");
							// isSetContainer lets through every type except OrgAdmin and Container
							// lacking a usable container path; those entries are marked failed
							// without running anything.
							if(isSetContainer(currentKey, loadFiles)) {
								try {
									// The dependency check runs only when userConfigured lacks
									// "load" in install mode, or lacks "test.load" in test mode;
									// otherwise the command runs without it.
									if (((!Tools.propertyContainsValue(BIFMaster.get("userConfigured"), "load")) && TAG.equalsIgnoreCase("install")) || ((!Tools.propertyContainsValue(BIFMaster.get("userConfigured"), "test.load")) && TAG.equalsIgnoreCase("test"))) {
										// A dependency failure marks the entry failed and breaks
										// out of the block, which also skips deletion of its file
										// and the deferred deletion queue.
										if (!Dependencies.dependenciesInstalled(loadFiles, currentKey)) {
											BIFLogger.info("NOT LOADED DUE TO DEPENDENCIES ON THE FOLLOWING LOADFILES NOT BEING INSTALLED:");
											BIFLogger.info(loadFiles.get(currentKey).get("failDepends"));
											loadFiles.get(currentKey).put("Installed", "false");						
											DEPENDSUNSUCCESSFUL.append("\n" + currentKey);
											break loadFile;
										} else if (loadFiles.get(currentKey).get("Dependencies") != null) {
											// Declare dependencies found
											String[] depends = loadFiles.get(currentKey).get("Dependencies").split(",");
											BIFLogger.verbose("ALL DEPENDENCIES (" + depends.length + "):");
											for (String currentDepend : depends) {
												BIFLogger.verbose(" - " + currentDepend);
											}
										}
									}
									// Uses the Type read from the entry chosen above, and the same
									// entry's attributes supply path, credentials and container
									// path.
									ProcessBuilder builder = commandBuilder(loadtype, loadFiles.get(currentKey));
									StringBuffer logString= new StringBuffer();
									List<String> commands = builder.command();
									// Builds a masked copy of the command for the log only; for
									// example the tokens "-p" and "pw" are logged as "-p ****",
									// "-password=pw" as "-password=****", and everything after
									// "-Dcom.ptc.net.auth.password=" inside a token is replaced by
									// "****".
									boolean pwdFlag = false;
									// Passwords are masked in the logged command line
									for (String x : commands) {
										if (pwdFlag) {
											logString.append("****" + " ");
											pwdFlag = false;
										} else if (x.toLowerCase().startsWith("-password=")) {
											logString.append(x.substring(0, "-password=".length()) + "****" + " ");
										} else if (x.contains("-Dcom.ptc.net.auth.password=")) {
											logString.append(x.substring(0, x.indexOf("-Dcom.ptc.net.auth.password=")) + "-Dcom.ptc.net.auth.password=****" + " ");
										} else {
											logString.append(x + " ");
										}
										// The token following a standalone "-password",
										// "-password=" or "-p", ignoring case, is the one masked
										// on the next iteration.
										if (x.equalsIgnoreCase("-password") || x.equalsIgnoreCase("-password=") || x.equalsIgnoreCase("-p")) {
											pwdFlag = true;
										}
									}
									BIFLogger.verbose("Command:    " + logString.toString().trim());
									BIFMaster.CUSTOM_LOGGER.addCommandExecutionToDetailsPart(commands, "");
									// Success is judged only from the text the process writes; the
									// exit status is not read, and the reading loop ends when the
									// child closes its standard output.
									Process process = builder.start();
									BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
									BufferedReader errInput = new BufferedReader(new InputStreamReader(process.getErrorStream()));
									// stderr is read beside stdout, so a loader that fills either pipe cannot stall
									CompletableFuture<List<String>> errLines = CompletableFuture.supplyAsync(() -> errInput.lines().collect(Collectors.toList()));
									String s = null;
									boolean importSuccuessful = true;
									boolean deleteAttributes = false;
									// Output is read line by line until the child closes stdout,
									// and only then are the stderr lines handled. The first line
									// with an error marker sets importSuccuessful to false, and
									// later lines are no longer checked for markers. A line
									// mentioning "Error finding file to add " or the expanded-path
									// message is only a warning: it undoes its own marker, not an
									// earlier failure.
									while ((s = stdInput.readLine()) != null) {
										BIFLogger.info(s);
										// failedBefore holds the state from before this line, so
										// the warning rule below can undo only a marker set by
										// this same line.
										boolean failedBefore = !importSuccuessful;
										if (importSuccuessful) {
											if (s.contains("Exception ") || s.contains("Error ") || s.contains("could not be loaded") || s.contains("failed.") || s.contains("Unexpected problem") || s.contains("ERROR ") || s.contains("Unsuccessful create")) {
												importSuccuessful = false;
												BIFLogger.debug("After execution of wt.load.LoadFromFile, setting import to false  " + currentKey);
												// The memory hint appears only when the same line
												// also carries one of the error markers and no
												// earlier line had failed.
												if (s.contains("Could not reserve enough space for object heap")) {
													BIFLogger.info("Please increase memory settings with command - set ANT_OPTS=-Xmx<memory value>m -Djavax.xml.accessExternalSchema=all");
													BIFLogger.info("Memory value can be set to 512 at start, or more depending how much memory is available on system");
												}
											}
										}
										// Checked on every line, independently of success, so a
										// failed load can still be reported for attribute
										// deletion.
										if (s.contains("indicates to delete attributes")) {
											deleteAttributes = true;
										}
										// Does not affect errorLevel(), and should be logged as a warning
										if (s.contains("Error finding file to add ") || s.contains("Looked for at following expanded path")) {
											// Example: if "Error finding file to add x" is the
											// first bad line, "Error " sets the flag false and
											// this line sets it back to true; had an earlier line
											// failed, failedBefore keeps it false.
											importSuccuessful = !failedBefore;
											BIFLogger.debug("While executing wt.load.LoadFromFile found ***Error finding file to add***: "+currentKey);
											BIFLogger.debug("This error is not critcial and if loadfile is loaded with succes, this message should be treated only as warning");
										}
									}
									// join blocks until the child closes stderr, and any stderr
									// line, whatever its text, marks the import as failed.
									for (String line : errLines.join()) {
										BIFLogger.info(line);
										if (line.contains("Could not reserve enough space for object heap")) {
											BIFLogger.info("Please increase memory settings with command - set ANT_OPTS=-Xmx<memory value>m -Djavax.xml.accessExternalSchema=all");
											BIFLogger.info("Memory value can be set to 512 at start, or more depending how much memory is available on system");
										}
										BIFLogger.debug("Not enough memory during execution of wt.load.LoadFromFile, setting import to false  " + currentKey);
										importSuccuessful = false;
									}
									// The suffix is stripped only for the result buffers;
									// "Installed" and the container list still use the full
									// currentKey.
									if (displayName.contains("@BIF")) {
										displayName = displayName.substring(0, displayName.indexOf("@BIF"));
									}
									if (importSuccuessful) {
										IMPORTEDSUCCESSFUL.append(displayName.trim() + ",");
										loadFiles.get(currentKey).put("Installed", "true");
										loadFilesConatinerInfo.add(currentKey);
									} else {
										NOTIMPORTEDSUCCESSFUL.append(displayName.trim() + ",");
										loadFiles.get(currentKey).put("Installed", "false");
									}
									if (deleteAttributes) {
										DELETEATTRIBUTES.append(currentKey.trim() + ",");
									}
								} catch (Exception e) {
									NOTIMPORTEDSUCCESSFUL.append(displayName.trim() + ",");
									loadFiles.get(currentKey).put("Installed", "false");
									BIFLogger.writeline("Error loading: " + currentKey);
									BIFLogger.writeline("Exception: " + e);
									BIFLogger.debug("caught exception for loadFile: "+ currentKey);
									BIFLogger.debug("Exception: " + e);
								}
							} else {
								// On this path displayName still contains any "@BIF" suffix, since
								// stripping happens only inside the load branch.
								NOTIMPORTEDSUCCESSFUL.append("\n - " + displayName);
								loadFiles.get(currentKey).put("Installed", "false");
								BIFLogger.info("\nLOAD PROCEEDURE WAS SKIPPED BECAUSE SUITABLE CONTAINER PATH WAS NOT DECLARED FOR TYPE: " + loadFiles.get(currentKey).get("Type"));
								BIFLogger.debug("There was error with container path for file: "+ currentKey);
							}
							// Delete the loadfile if it failed to load
							if (loadFiles.get(currentKey).get("Installed").equalsIgnoreCase("false") && cleanFailedFiles && !TAG.equalsIgnoreCase("Test")) {
								BIFLogger.info("Deleting loadFile: "+loadFiles.get(currentKey).get("AbsolutePath"));
								File file = new File(loadFiles.get(currentKey).get("AbsolutePath"));
								if (Tools.isTrue(BIFMaster.get("failOnError"))) {
									deleteLoadFiles = true;
								}
								if (currentKey.contains("@BIF") || loadFiles.get(currentKey).containsKey("sequenceSize")) {
									toDelete.add(file);
								} else {
									Tools.delete(file);
								}
								dontCopyFiles.append(file.getAbsolutePath() + ",");
							}
						} else {
							// Entries excluded by the install-type filter produce no result and no
							// deletion.
							break loadFile;
						}
					}
				}
			}

			// Deferred deletions run after the load attempt or the failOnError deletion. The exists
			// check skips files that are already gone.
			for (File file : toDelete) {
				if (file.exists()) {
					Tools.delete(file);
				}
			}

			// The setting is written under the key "-dontCopyDeletedLoadFiles" whenever
			// "dontCopyDeletedLoadFiles" does not equal this run's list, which includes writing an
			// empty string when nothing was deleted.
			if (BIFMaster.get("dontCopyDeletedLoadFiles") != null && BIFMaster.get("dontCopyDeletedLoadFiles").equals(dontCopyFiles.toString())) {
			} else {
				synchronized (this) {
					BIFMaster.put("-dontCopyDeletedLoadFiles", dontCopyFiles.toString());
				}
			}
		}
	    // Reached after every "break loadFile" as well as after normal completion.
	    running.set(false);
	}

	/**
	 * Returns true only for an entry that is not UNUSED, is not BIF.LOADORDER, passes the
	 * install-type filter, and is either forced with "force" exactly "true" (case-sensitive) or
	 * lacks "loadBACFileLoaded"; the && binds before ||, so force alone is enough.
	 */
	private static boolean validateLoadingBac(LinkedHashMap<String, LinkedHashMap<String, String>> loadFiles, String currentKey) {
		if (loadFiles.get(currentKey).containsKey("UNUSED")) {
			return false;
		}
		// Skip loading BIF.LOADORDER files
		if (currentKey.equalsIgnoreCase("BIF.LOADORDER")) return false;
		// installation filters
		String installation = loadFiles.get(currentKey).get("option");
		String uit = BIFMaster.get("userInstallType");
		BIFLogger.writeline("Installation Type: " + installation + "  Current Value: " + installation, BIFLogger.VERBOSE);
		if (installation == null || uit.equalsIgnoreCase("all") || Tools.containerContains(uit, installation.split(","))) {
			;
		}	else {
			return false;
		}
		if (loadFiles.get(currentKey).containsKey("force") && loadFiles.get(currentKey).get("force").equals("true") || !loadFiles.get(currentKey).containsKey("loadBACFileLoaded")) {
			;
		} else {
			BIFLogger.writeline("_____________________________________________________________________", BIFLogger.VERBOSE);
			BIFLogger.writeline("Name:        " + currentKey, BIFLogger.VERBOSE);
			BIFLogger.writeline(Tools.formatString("BAC zip file " + currentKey + " has already been loaded and is NOT forced using 'forceExecute' attribute.").toString(), BIFLogger.VERBOSE);
			return false;
		}
		return true;
	}

	/**
	 * Same filters as validateLoadingBac except that "loadBACFileLoaded" always causes a skip,
	 * whatever "force" says.
	 */
	private static boolean validateLoadingFlex(LinkedHashMap<String, LinkedHashMap<String, String>> loadFiles, String currentKey) {
		if (loadFiles.get(currentKey).containsKey("UNUSED")) {
			return false;
		}
		// Skip loading BIF.LOADORDER files
		if (currentKey.equalsIgnoreCase("BIF.LOADORDER")) return false;
		// installation filters
		String installation = loadFiles.get(currentKey).get("option");
		String uit = BIFMaster.get("userInstallType");
		BIFLogger.writeline("Installation Type: " + installation + "  Current Value: " + installation, BIFLogger.VERBOSE);
		if (installation == null || uit.equalsIgnoreCase("all") || Tools.containerContains(uit, installation.split(","))) {
			;
		}	else {
			return false;
		}
		if (loadFiles.get(currentKey).containsKey("loadBACFileLoaded")) {
			BIFLogger.writeline("_____________________________________________________________________", BIFLogger.VERBOSE);
			BIFLogger.writeline("Name:        " + currentKey, BIFLogger.VERBOSE);
			BIFLogger.writeline(Tools.formatString("  File " + currentKey + " has already been loaded.").toString(), BIFLogger.VERBOSE);
			return false;
		}
		return true;
	}

	private static String getDisplayName(LinkedHashMap<String, LinkedHashMap<String, String>> loadFiles, String currentKey) {
		String displayName = currentKey;
		if (displayName.contains("@BIF")) {
			displayName = displayName.substring(0, displayName.indexOf("@BIF"));
		}
		BIFLogger.writeline("_____________________________________________________________________");
		Iterator<Map.Entry<String, String>> it = loadFiles.get(currentKey).entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, String> element = it.next();
			// Password properties are not logged
			if (element.getKey() != null && element.getKey().toLowerCase().contains("pass")) {
				continue;
			}
			BIFLogger.writeline("Property[" + element.getKey() + "]:        " + element.getValue());
		}
		BIFLogger.writeline("_____________________________________________________________________");
		BIFLogger.writeline("Name:        " + displayName);
		BIFLogger.writeline("LoadPath:    " + loadFiles.get(currentKey).get("Path"));
		if (loadFiles.get(currentKey).containsKey("desc")) {
			BIFLogger.writeline("Description: " + loadFiles.get(currentKey).get("desc"));
		}
		BIFLogger.writeline("LoadType:    " + loadFiles.get(currentKey).get("Type"));
		BIFLogger.writeline("Username:    " + loadFiles.get(currentKey).get("username"));
		BIFLogger.writeline("Location:    " + BIFMaster.WTHOME + File.separator + "loadBACFiles" + File.separator + loadFiles.get(currentKey).get("Path"), BIFLogger.VERBOSE);
		BIFLogger.writeline("");
		return displayName;
	}

	/**
	 * True when the entry is excluded by hasBeenLoaded and isForced does not override it; both
	 * checks use originalKey for their duplicate rules.
	 */
	private static boolean skipLoadFile(LinkedHashMap<String, LinkedHashMap<String, String>> loadFiles, String currentKey, String originalKey) {
	    LinkedHashMap<String, String> loadFileMap = loadFiles.get(currentKey);
	    return (hasBeenLoaded(currentKey, originalKey) && !isForced(loadFileMap, originalKey));
	}

	protected static boolean hasBeenLoaded(String loadFile, String originalKey) {
		boolean excludeFileKeyCheck = false;
		Path loadFilePath;
		// A key containing LOAD_FILES anywhere is used as a path as it stands, otherwise
		// LOAD_FILES is prepended; Path.equals compares without normalising, so "lf/./a" would not
		// match "lf/a".
		if (!loadFile.contains(LOAD_FILES)) {
			loadFilePath = Paths.get(LOAD_FILES, loadFile);
		} else {
			loadFilePath = Paths.get(loadFile);
		}
		String loadFilesExclusion = BIFMaster.get("loadFilesExclusion");
		// loadFilesExclusion must be non-null; entries are compared one by one, and an empty
		// setting yields a single empty entry that matches nothing.
		String[] excludedFiles = loadFilesExclusion.split(",");
		for (String excludedFile : excludedFiles) {
			if (excludedFile.endsWith(XML_EXTENSION)) {
				excludedFile = excludedFile.substring(0, excludedFile.length() - EXTENSION_LENGTH);
			}
			Path excludedFilePath = Paths.get(excludedFile);
			if (excludedFilePath.equals(loadFilePath)) {
				if(originalKey.contains("@BIF")) {
					continue;
				}
				return true;
			}
		}
		// Duplicated entries skipped by the path check are instead matched exactly against
		// loadFilesExclusionKey, which is read only when duplicates are allowed and must then be
		// non-null.
		if(BIFMaster.get("failOnDuplicatedLoadFile") != null && Tools.isFalse(BIFMaster.get("failOnDuplicatedLoadFile"))) {
			String loadFilesExclusionKey = BIFMaster.get("loadFilesExclusionKey");
			String[] excludedFilesKeys = loadFilesExclusionKey.split(",");
			for (String excludedFileKey : excludedFilesKeys) {
				if (excludedFileKey.equals(originalKey)) {
					excludeFileKeyCheck = true;
				}
			}
		}
		if(excludeFileKeyCheck) {
			return true;
		}
		return false;
	}

	/**
	 * Only OrgAdmin and Container types are examined; they pass when a container path other than
	 * "/" is declared, or else when DEFAULTORG is not "/".
	 */
	private static boolean isSetContainer(String currentKey, LinkedHashMap<String, LinkedHashMap<String, String>> rawLoadFiles) {
		boolean isSetContainer = true;
		String loadtype = rawLoadFiles.get(currentKey).get("Type");
		if (loadtype.equals("OrgAdmin") || loadtype.equals("Container")) {
			if (hasContainerOnLoadTag(currentKey, rawLoadFiles.get(currentKey))) {
				isSetContainer = true;
			} else {
				isSetContainer = !DEFAULTORG.equals("/");
			}
		}
		return isSetContainer;
	}

	/**
	 * Each command starts with WTHOME/bin/windchill; Type values LoadFileSet,
	 * WPTypeBasedPropertiesFile, Preference and QmlReport are matched ignoring case, and anything
	 * else becomes a wt.load.LoadFromFile call with container path.
	 */
	protected static ProcessBuilder commandBuilder(String type, LinkedHashMap<String, String> attributes) {
		ArrayList<String> loadFileCommand = new ArrayList<String>();
		if(type.equalsIgnoreCase("LoadFileSet")) {
			loadFileCommand.add(WTHOME + File.separator + "bin" + File.separator + "windchill");
			loadFileCommand.add("wt.load.LoadFileSet");
			// With ssoAuth "true" the username is also passed as a trusted-auth JVM argument,
			// while the password arguments are still added below.
			if (BIFMaster.get("ssoAuth")!=null && BIFMaster.get("ssoAuth").equalsIgnoreCase("true")) 	loadFileCommand.add("--javaargs=-Dwt.auth.trustedAuth.username=" + attributes.get("username"));
			loadFileCommand.add("-file");
			loadFileCommand.add(attributes.get("AbsolutePath"));
			loadFileCommand.add("-NOSERVERSTOP");
			loadFileCommand.add("-UAOps");
			loadFileCommand.add("-NoExit");
			loadFileCommand.add("-u");
			loadFileCommand.add(attributes.get("username"));
			loadFileCommand.add("-p");
			loadFileCommand.add(attributes.get("password"));
		} else if(type.equalsIgnoreCase("WPTypeBasedPropertiesFile")) {
			loadFileCommand.add(WTHOME + File.separator + "bin" + File.separator + "windchill");
			loadFileCommand.add("com.lorlevik.windchill.wp.WPTypeBasedPropertiesLoader");
			loadFileCommand.add("-load");
			loadFileCommand.add(attributes.get("AbsolutePath"));
			loadFileCommand.add("-u");
			loadFileCommand.add(attributes.get("username"));
			loadFileCommand.add("-p");
			loadFileCommand.add(attributes.get("password"));
		} else if(type.equalsIgnoreCase("Preference")) {
		  loadFileCommand.add(WTHOME + File.separator + "bin" + File.separator + "windchill");
		  loadFileCommand.add("wt.preference.ImportPreferences");
		  /*	Utility to import user, site, org, or container preferences.
		  Usage:
		  ImportPreferences -importfile[=file] -user=user [-authuser=user] [-password=password] [-importSiteLevel | -importOrgLevel | -importContainerLevel | -importUserLevel]  [-SSOLoadSet]
		  Options:
		  -importfile= Import file (required).
		  -user= User name (required).
		  -authuser= User name for importing acl
		  -password= Password for user (required unless using SSO mode).
		  -importSiteLevel or -i Sets domain to site level in preference hierarchy, allowing updating of site preferences. Cannot be used with -importOrgLevel, -importContainerLevel, or -importUserLevel.
		  -importOrgLevel or -o Sets domain to organization level in preference hierarchy, allowing updating of organization preferences for the organization specified. Cannot be used with -importSiteLevel, -importContainerLevel, or -importUserLevel.
		  -importContainerLevel or -c Sets domain to container level in preference hierarchy, allowing updating of container preferences for the container specified. Cannot be used with -importSiteLevel, -importOrgLevel, or -importUserLevel.
		  -importUserLevel or -u Sets domain to user level in preference hierarchy, allowing update of user preferences for the user specified. Cannot be used with -importSiteLevel, -importOrgLevel or -importContainerLevel.
		  -overwriteValueConflicts Overwrites existing PDM preference value.
		  -skipUnresolvedConflicts Ignores any unresolved conflicts.
		  The import file is a property file as defined in the Windchill SDK for Preferences.
		  */
		  loadFileCommand.add("-importfile=" + attributes.get("AbsolutePath"));
		  loadFileCommand.add("-user=" + attributes.get("username"));
		  loadFileCommand.add("-password=" + attributes.get("password"));
		  // containerPath must be non-null and selects the preference level: "/" gives site level,
		  // text with "OrgContainer=" org level, text with "OrgContainer/" container level,
		  // anything else user level.
		  if(attributes.get("containerPath").equalsIgnoreCase("/")) {
			  loadFileCommand.add("-importSiteLevel");
		  } else if(attributes.get("containerPath").contains("OrgContainer=")) {
			  loadFileCommand.add("-importOrgLevel=" + attributes.get("containerPath"));
		  } else if(attributes.get("containerPath").contains("OrgContainer/")) {
			  loadFileCommand.add("-importContainerLevel=" + attributes.get("containerPath"));
		  } else {
			  loadFileCommand.add("-importUserLevel=" + attributes.get("containerPath"));
		  }
		  if(attributes.get("overwriteValueConflicts") != null && attributes.get("overwriteValueConflicts").equalsIgnoreCase("true")) loadFileCommand.add("-overwriteValueConflicts");
		  if(attributes.get("skipUnresolvedConflicts") != null && attributes.get("skipUnresolvedConflicts").equalsIgnoreCase("true")) loadFileCommand.add("-skipUnresolvedConflicts");
		} else if(type.equalsIgnoreCase("QmlReport")) {
			// Create report command
			int beginIndex = attributes.get("AbsolutePath").lastIndexOf(File.separator) + 1;
			int endIndex = attributes.get("AbsolutePath").lastIndexOf(".xml");
			String reportName = attributes.get("AbsolutePath").substring(beginIndex, endIndex);
			loadFileCommand.add(WTHOME + File.separator + "bin" + File.separator + "windchill");
			// User and password travel in one token separated by a space, which is the form the
			// logging mask in run looks for.
			loadFileCommand.add("--javaargs=-Dcom.ptc.net.auth.user=" + attributes.get("username") + " -Dcom.ptc.net.auth.password=" + attributes.get("password"));
			loadFileCommand.add("wt.query.template.LoadSingleReportTemplate");
			loadFileCommand.add(reportName);
			loadFileCommand.add("/System/Reports");						// Report template folder
			loadFileCommand.add(attributes.get("AbsolutePath"));
			loadFileCommand.add(attributes.get("containerPath"));
			loadFileCommand.add("-replace");
		} else {
			loadFileCommand.add(WTHOME + File.separator + "bin" + File.separator + "windchill");
			if (BIFMaster.get("ssoAuth")!=null && BIFMaster.get("ssoAuth").equalsIgnoreCase("true")) {
				loadFileCommand.add("--javaargs=-Dwt.auth.trustedAuth.username=" + attributes.get("username"));
			}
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
	 * An entry is forced when the global forceExecute or its own "force" value equals "true"
	 * ignoring case; a null value counts as not forced.
	 */
	private static boolean isForced(LinkedHashMap<String, String> loadFileMap, String originalKey) {
		String systemForceProperty = BIFMaster.get("forceExecute");
		boolean systemForce = (systemForceProperty == null) ? false :
			(systemForceProperty.equalsIgnoreCase("true") ? true : false);
		String forceLoadFileProperty = loadFileMap.get("force");
		boolean loadFileForce = (forceLoadFileProperty == null) ? false :
			(forceLoadFileProperty.equalsIgnoreCase("true") ? true : false);
	
		// With duplicates allowed, a suffixed key is never forced, so an excluded duplicate cannot
		// be re-run through force flags.
		if ((BIFMaster.get("failOnDuplicatedLoadFile") != null) && Tools.isFalse(BIFMaster.get("failOnDuplicatedLoadFile")) && originalKey != null && originalKey.contains("@BIF")) {
			// duplicated loadfiles are never treated as forced
			return false;
		}
		
		return (systemForce || loadFileForce) ? true : false;
	}

	/**
	 * True when a COMPONENT key equal to currentKey ignoring case has a containerPath other than
	 * "/", or when the entry's own containerPath is not "/"; that own value must be non-null
	 * whenever the map is.
	 */
	private static boolean hasContainerOnLoadTag(String currentKey, LinkedHashMap<String, String> linkedHashMap) {
		boolean hasIt = false;
		if(COMPONENT != null) {
			for(String componentKey : COMPONENT.keySet()) {
				if(componentKey.equalsIgnoreCase(currentKey)) {
					LinkedHashMap<String, String> parameters = COMPONENT.get(componentKey);
					if(parameters.get("containerPath") != null) {
						if(!parameters.get("containerPath").equals("/")) {
							hasIt = true;
						}
					}
				}
			}
		}
		if(linkedHashMap != null && !linkedHashMap.get("containerPath").equals("/")) hasIt = true;
		return hasIt;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	/**
	 * Replaces Thread.start so run executes on a new Thread named threadName; only the first call
	 * launches it.
	 */
	public void start() {
		if (t == null) {
			t = new Thread(this, threadName);
			t.start();
			BIFLogger.info("Launching separate thread: " + threadName);
		}
	}

	public boolean getRunning() {
		return running.get();
	}

	/**
	 * Returns the flag object itself, so callers see later changes and can change it too.
	 */
	public AtomicBoolean getLaunched() {
		return launched;
	}

	/**
	 * These getters return the live buffers, so their content can still grow while run is
	 * executing.
	 */
	public StringBuffer getIMPORTEDSUCCESSFUL() {
		return IMPORTEDSUCCESSFUL;
	}

	public StringBuffer getNOTIMPORTEDSUCCESSFUL() {
		return NOTIMPORTEDSUCCESSFUL;
	}
	
	public StringBuffer getDEPENDSUNSUCCESSFUL() {
		return DEPENDSUNSUCCESSFUL;
	}
	
	public StringBuffer getDELETEATTRIBUTES() {
		return DELETEATTRIBUTES;
	}
}
