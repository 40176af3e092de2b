/*
 * Records a snapshot of installation input in a preparation run and reads it back in a later run.
 * prepareInputForFutureInstallation converts CSV load files, lists the files of each configured
 * directory by extension, gathers other named objects from the load-file tasks, and serializes
 * each map into a folder under the dev root. loadInstallationInput merges those files back into
 * the same static maps, which getFilesList, contains and getInstallationObject then query. All
 * state is static and shared, and the dev root comes from the "wtdev" system property.
 */
package com.lorlevik.ssp.se.implementor.java;

import com.lorlevik.ssp.se.implementor.java.biftasks.AdjustStandardAttrs;
import com.lorlevik.ssp.se.implementor.java.biftasks.ExcludeCopy;
import com.lorlevik.ssp.se.implementor.java.biftasks.LoadFromFile;
import com.lorlevik.ssp.se.implementor.java.biftasks.incremental.LoadFiles;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class prepares and loads input data for a future installation.
 */
public class InstallationInput {

	/**
	 * Read from sdk.properties under the folder named by the "-BIFLocation" system property; it
	 * supplies the comma-separated directory and extension lists.
	 */
	private static final BIFProperties SDK_PROPERTIES;
	
	private static final String INSTALLATION_INPUT_FILES_DIR_PATH;

	private static final String DIRECTORIES_PROPERTY_NAME = "installationInput.filesListDirectories";
	private static final String EXTENSIONS_PROPERTY_NAME = "installationInput.filesListExtensions";

	/**
	 * Stripped from absolute paths to build the directory keys used in
	 * DIRECTORY_TO_FILES_LIST_MAP.
	 */
	private static final String DEV_ROOT_PATH = Tools.fileSeparatedPath(System.getProperty("wtdev"));
	
	/**
	 * Directory entry from the properties, then extension, then file names. Filled either by
	 * prepareDirectoriesFilesList or by loadInstallationInput.
	 */
	private static final Map<String, Map<String, ArrayList<String>>> DIRECTORY_TO_FILES_LIST_MAP = new HashMap<>();
	/**
	 * Keyed by the string constants declared below; serialized as a whole to the
	 * installationObjects file.
	 */
	private static final Map<String, Object> OTHER_INSTALLATION_OBJECTS = new HashMap<>();
	
	private static final String DIRECTORY_TO_FILES_LIST_DEST_FILE_NAME = "filesList";
	private static final String OTHER_INSTALLATION_OBJECTS_DEST_FILE_NAME = "installationObjects";
	private static final String ADD_COLUMNS_INSTALLATION_OBJECTS_DEST_FILE_NAME = "installationAddColumns";
	
	public static final String LOAD_FILE_READY_SETS_KEY = "LoadFiles.java-loadFileReadySets";
	/**
	 * Also used as the key under which BIFMaster holds the exclusions, so one string names the
	 * value in both stores.
	 */
	private static final String FILE_EXCLUSIONS_KEY = "-fileExclusions";
	public static final String CURRENT_FILES_KEY = "LoadFiles.java-currentFiles";

	/**
	 * Becomes true only at the end of loadInstallationInput, after all three files have been
	 * attempted.
	 */
	private static boolean isInputLoaded = false;
	
	public static final String CONVERTED_CSV_TO_CLEANUP_KEY = "xmlFilesCreatedDuringDist";
	public static final String LOAD_FILES_KEY = "LoadFromFile.java-loadFiles";
	public static final String VALID_LOADFILES = "AdjustStandardAttrs.getValidLoadFiles";
	public static final String PRIORITIZED = "LoadFromFile.prioritized";
	public static final String ADJSTDATTR_FIRST_PARENT_MAP = "AdjustStandardAttr.firstParentMap";
	public static final String ADJSTDATTR_LAST_PARENT_MAP = "AdjustStandardAttr.lastParentMap";
	public static final String ADJSTDATTR_CHILD_LIST = "AdjustStandardAttr.childList";
	public static final String DEV_ROOT_FILES = "LoadFiles.getDevRootFiles()";
	
	/**
	 * Filled only by loadInstallationInput from the installationAddColumns file.
	 */
	private static final LinkedHashMap<String, LinkedHashMap<String, Integer>> COLUMNSTOADD = new LinkedHashMap<>();
	
	static {
		INSTALLATION_INPUT_FILES_DIR_PATH = Tools.fileSeparatedPath(DEV_ROOT_PATH + File.separator + "installationInput");
		SDK_PROPERTIES = 
		        new BIFProperties(new File(System.getProperty("-BIFLocation") +
		        		File.separator + "java" + File.separator + "sdk" + File.separator + "sdk.properties"));
	}
	
	/**
	 * Returns all files of a specified extension from specified directory.
	 * If there is no input for such directory or extension, an empty list
	 * is returned.
	 * 
	 * @param srcDir
	 * @param filesExtension
	 * 
	 * @return files names
	 */
	public static ArrayList<String> getFilesList(File srcDir, String filesExtension) {
		// The directory is turned into the same relative form as the map keys, so a dev root of
		// /dev and srcDir /dev/src look up "/src". The returned list is the stored instance, not a
		// copy.
		String devRootDirRelativePath = prepareDevRootRelativePath(srcDir.getAbsolutePath());
		if (filesExtension == null) {
			return new ArrayList<>();
		}
		Map<String, ArrayList<String>> extensionToFileContentMap = DIRECTORY_TO_FILES_LIST_MAP.get(devRootDirRelativePath);
		if (extensionToFileContentMap != null && extensionToFileContentMap.containsKey(filesExtension)) {
			return extensionToFileContentMap.get(filesExtension);
		} else {
			return new ArrayList<>();
		}
	}
	
	public static void addObjectToOtherInstallationObjects(Object object, String name){
		OTHER_INSTALLATION_OBJECTS.put(name, object);
	}
	
	public static Object getInstallationObject(String objectKey) {
		Object result = OTHER_INSTALLATION_OBJECTS.get(objectKey);
		if (objectKey.equals(LOAD_FILES_KEY)) {
			LinkedHashMap <String,LinkedHashMap<String,String>> loadFiles = (LinkedHashMap <String, LinkedHashMap <String, String>>) result;

			// resolve the placeholder path stored during preparation against the current dev root
			for(String tkey: loadFiles.keySet()){
				String oldValue = loadFiles.get(tkey).get("AbsolutePath");
				String newValue = oldValue.replace("@WT_HOME@", BIFMaster.get("wtdev"));
				loadFiles.get(tkey).put("AbsolutePath", newValue);
				BIFLogger.verbose("File "+ tkey);
				BIFLogger.verbose("Replacing ["+oldValue+"] with ["+newValue+"]");
				for(String tsKey: loadFiles.get(tkey).keySet()){
					BIFLogger.writeline("\t" +tsKey+" ["+ loadFiles.get(tkey).get(tsKey)+"]",BIFLogger.VERBOSE);
				}
			}
		}
		return result;
	}

	/**
	 * True only when the directory was listed and the extension key exists. Every configured
	 * extension gets a key even when no file matches, so this reports configuration rather than a
	 * non-empty list.
	 */
	public static boolean contains(File dir, String extension) {
		if (dir != null) {
			String devRootDirRelativePath = prepareDevRootRelativePath(dir.getAbsolutePath());
			if (!DIRECTORY_TO_FILES_LIST_MAP.containsKey(devRootDirRelativePath)) {
				return false;
			} else {
				final Map<String, ArrayList<String>> map = DIRECTORY_TO_FILES_LIST_MAP.get(devRootDirRelativePath);
				return map != null && map.containsKey(extension) ? true : false;
			}			
		}
		return false;
	}
	
	private static String prepareDevRootRelativePath(String path) {
		// replace removes every occurrence of the root string, not just a leading one. The dev
		// root itself maps to File.separator, so properties entries must be written in this
		// separator-prefixed relative form to be found.
		final String relativePath = path.replace(DEV_ROOT_PATH, "");
		return relativePath.isEmpty() ? File.separator : relativePath;
	}

	public static boolean contains(String installationObjectKey) {
		return OTHER_INSTALLATION_OBJECTS.containsKey(installationObjectKey);
	}
	
	/**
	 * The folder is created first because writeObjectToFile opens files inside it. CSV conversion
	 * runs before the directory listing, and the other objects are gathered before being written.
	 * The add-columns file is not written here.
	 */
	public static void prepareInputForFutureInstallation() throws Exception {
		BIFMaster.printHeader("Installation data preparation");
		Files.createDirectories(Paths.get(INSTALLATION_INPUT_FILES_DIR_PATH));
		convertCSVLoadFilesToXML();
		prepareDirectoriesFilesList();
		writeObjectToFile(DIRECTORY_TO_FILES_LIST_DEST_FILE_NAME, DIRECTORY_TO_FILES_LIST_MAP);
		prepareOtherInstallationObjects();
		writeObjectToFile(OTHER_INSTALLATION_OBJECTS_DEST_FILE_NAME, OTHER_INSTALLATION_OBJECTS);
		BIFMaster.printHeader("Installation data preparation completed");
	}
	
	
	private static void addColumns() throws Exception{
		BIFLogger.debug("-------------------- AddColumns Verbose Logging --------------------");
		ArrayList<File> softTypes = com.lorlevik.ssp.se.implementor.java.biftasks.AdjustStandardAttrs.getValidLoadFiles();
		if(softTypes != null && !softTypes.isEmpty()){
			for(File file:softTypes){
				com.lorlevik.ssp.se.implementor.java.biftasks.AdjustStandardAttrs.examineLoadFile (file);
			}
		}
		writeObjectToFile(ADD_COLUMNS_INSTALLATION_OBJECTS_DEST_FILE_NAME, com.lorlevik.ssp.se.implementor.java.biftasks.AdjustStandardAttrs.getCOLUMNSTOADD());
	}

	/**
	 * Prepares a map of all specified directories with the additional map
	 * of all files in the directory divided by files extensions. 
	 */
	private static void prepareDirectoriesFilesList() {
		// Directories missing on disk get no entry at all, so contains returns false for them.
		String[] directories = getDirectoriesArray();
		String[] filesExtensions = getFilesExtensionsArray();
		for (String directory : directories) {
			if (prepareDevRootDirFile(directory).exists()) {
				Map<String, ArrayList<String>> extensionToFilesListMap = createExtensionToFilesListMap(filesExtensions);
				// The map is registered before it is filled; the loop below fills the same
				// instance.
				DIRECTORY_TO_FILES_LIST_MAP.put(directory, extensionToFilesListMap);
				for (String filesExtension : filesExtensions) {
					File devRootDir = prepareDevRootDirFile(directory);
					// Each extension list is replaced by BIFMaster.getFileNames for that directory
					// and extension.
					extensionToFilesListMap.put(filesExtension, BIFMaster.getFileNames(devRootDir, filesExtension));
				}
			}
			else {
				BIFLogger.verbose("Folder " + directory + " not present in project.");
			}
		}
	}

	private static String[] getFilesExtensionsArray() {
		String extensions = SDK_PROPERTIES.get(EXTENSIONS_PROPERTY_NAME);
		// Entries are split on commas without trimming, so "xml, csv" yields " csv" with a leading
		// space.
		return extensions.split(",");
	}

	private static String[] getDirectoriesArray() {
		String directories = SDK_PROPERTIES.get(DIRECTORIES_PROPERTY_NAME);
		// Separators are normalized once across the whole comma list before splitting.
		directories = Tools.fileSeparatedPath(directories);
		return directories.split(",");
	}
	
	/**
	 * Prepares a Map
	 * KEY - file extension
	 * VALUE - files list of given extension (initially empty)
	 * 
	 * Map is prepared based on content of the sdk.properties file.
	 * 
	 * @param filesExtensions
	 * 
	 * @return Map
	 */
	private static Map<String, ArrayList<String>> createExtensionToFilesListMap(String[] filesExtensions) {
		// Seeds every extension with an empty list so each key exists even if listing adds
		// nothing.
		Map<String, ArrayList<String>> extensionToFilesListMap = new HashMap<>();
		for (String fileExtension : filesExtensions) {
			extensionToFilesListMap.put(fileExtension, new ArrayList<>());
		}
		return extensionToFilesListMap;
	}
	
	/**
	 * DEV_ROOT_PATH and the entry are joined with no separator, so the entry must begin with one.
	 */
	private static File prepareDevRootDirFile(String dirInDevRoot) {
		String pathToDevRootDir = Tools.fileSeparatedPath(DEV_ROOT_PATH + dirInDevRoot);
		BIFLogger.debug("Folder path =[" + pathToDevRootDir + "]");
		return new File(pathToDevRootDir);
	}

	/**
	 * An existing file of the same name is overwritten.
	 */
	private static void writeObjectToFile(String fileName, Object obj) {
		String path = INSTALLATION_INPUT_FILES_DIR_PATH + File.separator + fileName;
		File file = new File(path);
		try (FileOutputStream fileOut = new FileOutputStream(file);
				ObjectOutputStream objectOut = new ObjectOutputStream(fileOut)) {
			// The stored object must be Serializable. Failures are logged and rethrown, and a
			// partly written file then reads back as null.
			objectOut.writeObject(obj);
		} catch (Exception e) {
			BIFLogger.info("Can't write installation input object to file '" + fileName + "'!");
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * DEV_ROOT_FILES and the ready sets go in first because prepareCurrentFiles reads the ready
	 * sets back from this map. The exclusions are taken from BIFMaster only after
	 * ExcludeCopy.execution() has run.
	 */
	private static void prepareOtherInstallationObjects() {
		ArrayList<String> devRootFiles = LoadFiles.getDevRootFiles();
		OTHER_INSTALLATION_OBJECTS.put(DEV_ROOT_FILES, devRootFiles);
		OTHER_INSTALLATION_OBJECTS.put(LOAD_FILE_READY_SETS_KEY, LoadFiles.collectAllFilesInSet(devRootFiles));
		OTHER_INSTALLATION_OBJECTS.put(CURRENT_FILES_KEY, prepareCurrentFiles());
		ExcludeCopy.execution();
		OTHER_INSTALLATION_OBJECTS.put(FILE_EXCLUSIONS_KEY, BIFMaster.get(FILE_EXCLUSIONS_KEY));
		OTHER_INSTALLATION_OBJECTS.put(LOAD_FILES_KEY, prepareLoadFilesMap());
		
		// If one of these lookups throws, the stack trace is printed, the remaining puts are
		// skipped, and entries already stored stay.
		try {
			OTHER_INSTALLATION_OBJECTS.put(VALID_LOADFILES, AdjustStandardAttrs.getValidLoadFiles());
			OTHER_INSTALLATION_OBJECTS.put(PRIORITIZED, LoadFromFile.prioritized);
			OTHER_INSTALLATION_OBJECTS.put(ADJSTDATTR_FIRST_PARENT_MAP, AdjustStandardAttrs.firstParentMap);
			OTHER_INSTALLATION_OBJECTS.put(ADJSTDATTR_LAST_PARENT_MAP, AdjustStandardAttrs.lastParentMap);
			OTHER_INSTALLATION_OBJECTS.put(ADJSTDATTR_CHILD_LIST, AdjustStandardAttrs.childList);

		} catch (Exception e) {
			e.printStackTrace();
		}
							
	}
	
	/**
	 * Flattens every set's list into one list in HashMap iteration order and keeps duplicates, so
	 * {a:[x,y], b:[y]} gives three entries.
	 */
	private static Object prepareCurrentFiles() {
		HashMap <String, ArrayList<String>>  loadFileReadySets = (HashMap <String, ArrayList<String>>) OTHER_INSTALLATION_OBJECTS.get(LOAD_FILE_READY_SETS_KEY);

		ArrayList <String> currentFiles = new ArrayList<String>();

		for(String setFileName: loadFileReadySets.keySet()){
			ArrayList <String> ls = loadFileReadySets.get(setFileName);
			for(String s: ls){
				currentFiles.add(s);
				BIFLogger.verbose(s +" added into currentFiles list");
			}
		}
		return currentFiles;
	}
	
	private static HashMap<String, ArrayList<String>> prepareLoadFileReadySet() {
		String loadsDir = BIFMaster.get("loadsDir");
		if (loadsDir == null || loadsDir.isEmpty()) {
			return new HashMap<>();
		}
		File loadFilesDirectory = new File(loadsDir);
		ArrayList<String> devRootFiles = getFilesList(loadFilesDirectory, ".xml");
		devRootFiles.addAll(getFilesList(loadFilesDirectory, ".csv"));
		return LoadFiles.collectAllFilesInSet(devRootFiles);
	}

	/**
	 * Without a "loadsDir" value the result is an empty map, which getInstallationObject still
	 * iterates.
	 */
	private static Object prepareLoadFilesMap() {
		// a component without a load files folder has nothing to compare
		if (BIFMaster.get("loadsDir") == null) {
			return new LinkedHashMap<String, LinkedHashMap<String, String>>();
		}
		ArrayList<String> loadFilesList = LoadFiles.getDevRootFiles();
		// Every dev-root load file starts out marked unprocessed (true) for the compare call.
		LinkedHashMap<String, Boolean> unprocessed = new LinkedHashMap<String, Boolean>();
		for (String loadFile: loadFilesList){
			unprocessed.put(loadFile, true);
		}
		// "loadFilesDir" is set as a system property only for the duration of the compare call and
		// cleared afterwards.
		System.setProperty("loadFilesDir", BIFMaster.get("loadsDir"));
		LinkedHashMap <String, LinkedHashMap <String, String>> res = LoadFromFile.invokeLoadSetLoadFileCompare(unprocessed);
		// store paths with a placeholder so they can be resolved at installation time
		for( String sKey: res.keySet()){
			// The key becomes a placeholder path: "Parts" gives "@WT_HOME@/loadFiles/Parts.xml",
			// which getInstallationObject resolves at installation time.
			res.get(sKey).put("AbsolutePath","@WT_HOME@"+File.separator+"loadFiles"+File.separator+sKey+".xml");
			BIFLogger.verbose("File "+ sKey);
			for(String tsKey: res.get(sKey).keySet()){
				BIFLogger.verbose("\t" +tsKey+" ["+ res.get(sKey).get(tsKey)+"]");
			}
		}
		System.clearProperty("loadFilesDir");
		return res;
	}

	public static void convertCSVLoadFilesToXML() {
		try{
			// prepareComponent runs before the XML and CSV lists are read.
			LoadFromFile.prepareComponent();
            ArrayList<String> csvs=new ArrayList<String>();

			ArrayList<String> xmlFilesList = LoadFromFile.getXMLFiles();
			ArrayList<String> csvFilesList = LoadFromFile.getCSVFiles();
			for(String tmp: csvFilesList){
				// A CSV whose name already appears in the XML list is skipped; the rest are queued
				// for conversion.
				if(xmlFilesList.contains(tmp)){
					BIFLogger.writeline("file "+tmp+" is already converted",BIFLogger.VERBOSE);
				}else if(!xmlFilesList.contains(tmp)){
					csvs.add(tmp);
					BIFLogger.writeline ("file "+ tmp +" added for conversion", 20);					
				}
			}
			// convert the CSV files that have no XML counterpart yet
			if(!csvs.isEmpty()){
				// The queued names are stored comma-joined under the same string as
				// CONVERTED_CSV_TO_CLEANUP_KEY.
				BIFMaster.put("xmlFilesCreatedDuringDist", Tools.arrayListToString(csvs, ','));
				LoadFromFile.executeCSVConvert(LoadFromFile.setupConvertCSV(csvs));
			}
		}catch(Exception e){
			// Any failure is logged only at verbose level and not rethrown, so preparation
			// continues with the listing.
			BIFLogger.writeline(e.getLocalizedMessage(), BIFLogger.VERBOSE);
		}
	}
	
	/**
	 * Reads Map from previously prepared installation input file.
	 */
	public static void loadInstallationInput() throws Exception {
		Path path = Paths.get(INSTALLATION_INPUT_FILES_DIR_PATH);
		// A missing folder returns early, leaving isInputLoaded false.
		if (!Files.exists(path) || !Files.isDirectory(path)) {
			return;
		}
		// Each file is read on its own; a file that cannot be read yields null and is skipped.
		// putAll merges into existing entries, replacing equal keys.
		Object directoryToFilesListMap = readObjectFromFile(DIRECTORY_TO_FILES_LIST_DEST_FILE_NAME);
		if (directoryToFilesListMap != null) {
			DIRECTORY_TO_FILES_LIST_MAP.putAll((Map) directoryToFilesListMap);
		}
		Object otherInstallationObjects = readObjectFromFile(OTHER_INSTALLATION_OBJECTS_DEST_FILE_NAME);
		if (otherInstallationObjects != null) {
			OTHER_INSTALLATION_OBJECTS.putAll((Map) otherInstallationObjects);
		}
		Object addColumnsInstallationObjects = readObjectFromFile(ADD_COLUMNS_INSTALLATION_OBJECTS_DEST_FILE_NAME);
		if (addColumnsInstallationObjects != null) {
			COLUMNSTOADD.putAll((Map) addColumnsInstallationObjects);
		}
		// The exclusions are copied back into BIFMaster so code that reads them there sees the
		// prepared value.
		String fileExclusions = (String) OTHER_INSTALLATION_OBJECTS.get(FILE_EXCLUSIONS_KEY);
		if (fileExclusions != null) {
			BIFMaster.put(FILE_EXCLUSIONS_KEY, fileExclusions);
		}
		
		isInputLoaded = true;
	}
	
	private static Object readObjectFromFile(String fileName) {
		String path = INSTALLATION_INPUT_FILES_DIR_PATH + File.separator + fileName;
		File file = new File(path);
		Object res = null;
		try (FileInputStream fileIn = new FileInputStream(file);
				ObjectInputStream objectIn = new ObjectInputStream(fileIn)) {
			res = objectIn.readObject();
		} catch (Exception e) {
			// A missing file, corrupt stream or unknown class all end here and are logged at INFO;
			// the caller receives null.
			BIFLogger.writeline("Can't read installation input object from file '" + fileName + "'!", BIFLogger.INFO);
		}
		return res;
		
	}

	public static boolean isInputLoaded() {
		return isInputLoaded;
	}	
	
	public static String getInstallationInputFilesDirPath() {
		return INSTALLATION_INPUT_FILES_DIR_PATH;
	}

	/**
	 * Returns the live static map, so changes by callers affect later calls.
	 */
	public static LinkedHashMap<String, LinkedHashMap<String, Integer>> getAddColumnsList() {
		if (COLUMNSTOADD == null) {
			return new LinkedHashMap<>();
		}
		return COLUMNSTOADD;
	}
	
}
