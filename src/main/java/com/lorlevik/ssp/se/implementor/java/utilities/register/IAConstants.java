package com.lorlevik.ssp.se.implementor.java.utilities.register;

import java.io.File;
import java.io.IOException;

import wt.util.InstallAnywhereContext;
import wt.util.WTProperties;

/**
 * Holds the installation registry location as static state shared across the JVM. One of the init
 * methods must run before the registry getters are used, and each init overwrites what an earlier
 * one set.
 */
public final class IAConstants {

	
	/**
	 * This is null until an init method runs. getRegistryDir and ensureRegistryDirExists reject
	 * that state.
	 */
	private static File registryDir_ = null;
	//
	// This variable determine if the code runs in an installer
	//
	static final boolean IN_AN_INSTALLER = InstallAnywhereContext.isTrue();

	//
	// The root directory for all the installer registry directorie
	//
	private static final String NS = File.separator;
	/**
	 * The standard registry dir is <load point>/installer/instreg, and the merge dir is a "merge"
	 * folder beneath the registry dir in use.
	 */
	static final String INSTALLATION_REGISTRY_PARENT_DIR_NAME = "installer";
	static final String INSTALLATION_REGISTRY_DIR_NAME = "instreg";
	static final String INSTALLATION_REGISTRY_MERGE_DIR_NAME = "merge";


	static final String INSTALLATION_REGISTRY_FILE_NAME = "registry";


	//
	// The installer data directory name and its path relative to the CD root.
	//
	private static final String INSTALLER_DATA_DIR_NAME = "InstallerData";
	/**
	 * This path is resolved under the CD root with the platform separator, e.g.
	 * Disk1/InstallerData.
	 */
	private static final String INSTALLER_DATA_DIR_REL_PATH =
	  "Disk1" + File.separator + INSTALLER_DATA_DIR_NAME;

	//
	// The following constants - are for the installation registry folder file names
	//
	static final String INSTREG_VERSION = "instregVersion";

	//
	// Xml conversion classes speficic tag and attribute names.
	//
	static final String INSTALLED_ASSEMBLY_ELEMENT   = "InstalledAssembly";
	/**
	 * The file-name helpers lowercase the id and then append these extensions, e.g. "ABC" gives
	 * "abc.ia".
	 */
	static final String INSTALLED_ASSEMBLY_EXT       = ".ia";

	static final String LOCALE_ELEMENT   = "Locale";
	static final String LOCALE_CODE_ATTR = "code";
	static final String LOCALE_NAME_ATTR = "name";
	static final String LOCALE_EXT       = ".loc";

	static final String TEMP_PATCH_ELEMENT = "TemporaryPatch";
	static final String TEMP_PATCH_NAME_ATTR = "name";
	static final String TEMP_PATCH_DESCRIPTION_ATTR = "description";
	static final String TEMP_PATCH_DATE_ATTR = "installDate";
	static final String TEMP_PATCH_TIME_ATTR = "installTime";
	static final String TEMP_PATCH_EXT       = ".tp";

	
	//
	// The installer extraction directory.
	//
	static File installerExtractionRoot_ = null;
	/**
	 * Both roots are assigned only when a non-null value is passed, so a later init with null
	 * keeps the earlier value.
	 */
	static File installerCdRoot_ = null;

	//
	// True when initialized from the Windchill codebase and only the R7.0 Windchill location
	// (codebase/instreg) contains an installation registry file.
	//
	static boolean treatAsR70WindchillInstallReg_ = false;

	//
	// This means that the installation registry is included in a Windchill installation.
	// It will be true when initialized for the Windchill product installation, and when initialized
	// from the codebase.
	//
	static boolean initFromWindchillRoot_ = false;

	//
	// Points the the installation root of the product
	// If initialized from windchill it points to the codebase's parent directory
	//
	static File installRoot_ = null;

	//
	// This is set only in windchill context and it is determined by the windchill
	//
	static File secondaryInstRegDir_ = null;
	
	
	
	

	//
	//
	//  --==  IA FILE RELATED CONSTANTS. ==----
	//

	//
	// IA file attributes XML names, for InstalledAssembly element
	//
	static final String RELEASE_IDENTIFIER_ATTRIBUTE = "releaseIdentifier";

	static final String DISPLAY_NAME_ATTRIBUTE = "displayName";

	static final String DISPLAY_LABEL_ATTRIBUTE = "displayLabel";

	static final String VERSION_CODE_ATTRIBUTE = "versionCode";

	static final String SUPPORT_RELEASE_NUMBER_ATTRIBUTE = "supportReleaseNumber";

	static final String SUPPORT_DATE_CODE_ATTRIBUTE = "supportDateCode";

	static final String INSTALLER_SEQUENCE_ATTRIBUTE = "installerSequence";

	static final String INCOMPLETE_ATTRIBUTE = "incomplete";

	static final String BASE_RELEASE_IDENTIFIER_ATTRIBUTE = "baseReleaseIdentifier";

	static final String BASE_SUPPORT_DATE_CODE_ATTRIBUTE = "baseSupportDateCode";

	static final String BASE_INSTALLER_SEQUENCE_ATTRIBUTE = "baseInstallerSequence";

	static final String INTERMEDIATE_RELEASE_IDENTIFIERS_LIST_ATTRIBUTE = "intermediateReleaseIdentifiersList";

	static final String INTERMEDIATE_SUPPORT_DATE_CODES_LIST_ATTRIBUTE = "intermediateSupportDateCodesList";

	static final String INTERMEDIATE_INSTALLER_SEQUENCE_LIST_ATTRIBUTE = "intermediateInstallerSequencesList";

	//
	// IA file attributes element names
	//
	static final String INSTALLER_ELEMENT = "Installer";

	//
	// Installed components attributes element tag and names
	//
	static final String INSTALLED_COMPONENT_ELEMENT =	"InstalledComponent";

	static final String INSTALLED_COMPONENT_UID_ATTR = "uniqueId";

	static final String INSTALLED_COMPONENT_NAME_ATTR = "name";

	static final String INSTALLED_COMPONENT_SHORT_NAME_ATTR = "shortName";

	static final String INSTALLED_COMPONENT_COMP_VERSION_ATTR = "version";

	static final String INSTALLED_COMPONENT_PROD_VERSION_ATTR = "productVersion";

	//
	// Component attributes element tag and names
	//
	static final String COMPONENT_ELEMENT = "Component";

	static final String COMPONENT_UID_ATTR = "uniqueId";

	static final String COMPONENT_NAME_ATTR = "name";

	static final String COMPONENT_SHORT_NAME_ATTR = "shortName";

	static final String COMPONENT_VERSION_ATTR = "version";

	//
	// Product attributes element tag and names
	//
	static final String PRODUCT_ELEMENT = "Product";

	static final String PRODUCT_UID_ATTR = "uniqueId";

	static final String PRODUCT_NAME_ATTR = "name";

	
	//
	// The following are static methods, that init the install registry directory.
	//	
	
	/**
	 * Initialize the installation registry from wt.properties
	 * @throws IAException
	 */
	public static void initFromWtProperties() throws IAException
	{
		// Null roots leave any previously set CD and extraction roots unchanged.
		IAConstants.initFromWtProperties(null, null);
	}	

	/**
	 * Initialize the installation registry from wt.properties
	 * @param installer_cd_root - the root directory of the CD. Set to null if called not from an installer.
	 * @param installer_extraction_root The temporary extraction root of the installer, when it is running. Set to null when not called during an installation operation.
	 * @throws IAException
	 */
	public static void initFromWtProperties(File installer_cd_root, File installer_extraction_root) throws IAException {
		try {
			WTProperties props = WTProperties.getLocalProperties();
			// wt.codebase.location must be set, because the install root and both registry
			// locations are derived from the codebase's parent.
			String wt_codebase_location_path = props.getProperty("wt.codebase.location");
			if (wt_codebase_location_path == null) {
				throw new IAException(instassmResource.class.getName(), "8", null);
			}
			File codebase = new File(wt_codebase_location_path);
			initRegDirFromCodebase(codebase, installer_cd_root, installer_extraction_root);
		} catch (IOException ex) {
			// An IOException is wrapped with its cause kept.
			throw new IAException(ex, instassmResource.class.getName(), "14", null);
		}
	}
	
	/**
	 * Initialize an object with the registry dir as the Windchill registry dir. Will also assume that the code in running from the Windchill codebase.
	 * @param windchill_root The windchill installation root.
	 * @throws IAException
	 */
	public static void initFromWindchillRootDir(File windchill_root) throws IAException
	{
		initFromWindchillRootDir(windchill_root, null, null);
	}

	/**
	 * Initialize an object with the registry dir as the Windchill registry dir. Will also assume that the code in running from the Windchill codebase.
	 * @param windchill_root The windchill installation root.
	 * @param installer_cd_root - the root directory of the CD. Set to null if called not from an installer.
	 * @param installer_extraction_root The temporary extraction root of the installer, when it is running. Set to null when not called during an installation operation.
	 * @throws IAException
	 */
	public static void initFromWindchillRootDir(File windchill_root, File installer_cd_root, File installer_extraction_root) throws IAException
	{
		if (windchill_root == null) {
			throw new IAException(instassmResource.class.getName(), "33", null);
		}
		// The codebase is taken to be <root>/codebase, e.g. /opt/wc/codebase for the root /opt/wc.
		File codebase = new File(windchill_root, "codebase");
		initRegDirFromCodebase(codebase, installer_cd_root, installer_extraction_root);
	}
	
	/**
	 * Init an object whose target is installing a third party product.
	 * <p>
	 * If a Windchill installation registry is found under the installation root of the given registry directory,
	 * the call to the init will go into the path of initializing for a windchill install instead of a 3rd party installation.
	 * For such cases if you expect to find a windchill installation at such a location with an installation registry, use this instruction, otherwise just use initFromWindchillRootDir(File windchill_root, File installer_cd_root, File installer_extraction_root)
	 * 
	 * @param registry_dir The path to the installation registry directory.
	 * @throws IAException
	 */
	public static void initFor3rdPartyProduct(File registry_dir)  throws IAException {
		initFor3rdPartyProduct(registry_dir, null, null);
	}

	/**
	 * Init an object whose target is installing a third party product.
	 * <p>
	 * If a Windchill installation registry is found under the installation root of the given registry directory,
	 * the call to the init will go into the path of initializing for a windchill install instead of a 3rd party installation.
	 * For such cases if you expect to find a windchill installation at such a location with an installation registry, use this instruction, otherwise just use initFromWindchillRootDir(File windchill_root, File installer_cd_root, File installer_extraction_root)
	 * @param registry_dir The path to the installation registry directory.
	 * @param installer_cd_root - the root directory of the CD. Set to null if called not from an installer.
	 * @param installer_extraction_root The temporary extraction root of the installer, when it is running. Set to null when not called during an installation operation.
	 * @throws IAException
	 */
	public static void initFor3rdPartyProduct(File registry_dir, File installer_cd_root, File installer_extraction_root)  throws IAException {
		if (registry_dir == null) {
			throw new IAException(instassmResource.class.getName(), "36", null);
		}
		// registry_dir is expected to be <root>/installer/instreg, so two parent steps reach the
		// root, e.g. /opt/app/installer/instreg gives /opt/app. A path with fewer levels gives a
		// null root or a NullPointerException.
		File install_root = registry_dir.getParentFile().getParentFile();
		// If <root>/codebase/instreg already holds a registry file, the codebase path is used
		// instead and registry_dir is not used.
		if(!InstallationRegistry.thereIsAnInstallationRegistryFileHere(getWindchillProductInstallationRegistryDir(install_root))) {
			// No windchill in this windchill directory, OK to init it as an ordinary directory.
			initFromWindchillRoot_ = false;
			// The flags and the secondary registry dir are reset explicitly because an earlier
			// codebase init may have set them.
			treatAsR70WindchillInstallReg_ = false;
			secondaryInstRegDir_ = null;
			setRegistryDir(registry_dir);
			setInstallerCdRoot(installer_cd_root);
			setInstallersExtractionDir(installer_extraction_root);
			installRoot_ = install_root;
			reportOnInitialization(false);
		}
		else {
			initFromWindchillRootDir(install_root, installer_cd_root, installer_extraction_root);
		}
	}
	
	/**
	 * Get the REGISTRY DIR of the Windchill product installation registry, given the installation root.
	 * <p>
	 * @param product_root The path to the product installation root dir. (supposed to be the Windchill root, it may not be if a 3rd party product is 
	 * installed in the Windchill installation root).
	 */
	public static File getWindchillProductInstallationRegistryDir(File product_root) {
		// Example: /opt/wc gives /opt/wc/codebase/instreg, which is the R70 location.
		return new File(new File(product_root, "codebase"), IAConstants.INSTALLATION_REGISTRY_DIR_NAME);
	}

	/**
	 * Get the REGISTRY DIR of a product installation registry, given the load point (installation root).
	 * <p>
	 * @param load_point The path to the product installation root dir
	 */
	public static File getStandardRegistryDirFromLoadPoint(File load_point) {
		// Example: /opt/app gives /opt/app/installer/instreg.
		return new File(new File(load_point, IAConstants.INSTALLATION_REGISTRY_PARENT_DIR_NAME), IAConstants.INSTALLATION_REGISTRY_DIR_NAME);
	}

	/**
	 * So we know if we are in Windchill context, i.e., the installation registry has something to do with Windchill
	 */
	public static boolean inWindchillRoot() {
		return initFromWindchillRoot_;
	}
	
	public static boolean treatAsR70WindchillInstallReg() {
		return treatAsR70WindchillInstallReg_;
	}
	
	//
	// OTHER -- OTHER
	//
	public static void ensureRegistryDirExists() throws IAException {
		// A missing init is reported as IllegalStateException, not as IAException.
		if (registryDir_ == null) {
			throw new IllegalStateException("IAConstants.initXXX method hasn't been called yet.");
		}
		if (!registryDir_.exists()) {
			// mkdirs also creates missing parents. Any false result is reported as a failure.
			if (!registryDir_.mkdirs()) {
				throw new IAException(instassmResource.class.getName(), "24", new Object[]{registryDir_.getAbsolutePath()});
			}
		}
	}

	//
	// PRIVATE -- PRIVATE -- PRIVATE -- PRIVATE -- PRIVATE -- PRIVATE -- PRIVATE -- PRIVATE -- PRIVATE -- PRIVATE
	// PRIVATE -- PRIVATE -- PRIVATE -- PRIVATE -- PRIVATE -- PRIVATE -- PRIVATE -- PRIVATE -- PRIVATE -- PRIVATE

	private static void initRegDirFromCodebase(File codebase, File installer_cd_root, File installer_extraction_root) throws IAException
	{
		// Both candidate locations hang off the codebase's parent: the standard one is
		// <root>/installer/instreg and the R70 one is <root>/codebase/instreg.
		File r70_install_reg_dir = IAConstants.getWindchillProductInstallationRegistryDir(codebase.getParentFile());
		File std_install_reg_dir = IAConstants.getStandardRegistryDirFromLoadPoint(codebase.getParentFile());
		installRoot_ = codebase.getParentFile();
		
		// These setters ignore null, so roots set by an earlier init survive.
		setInstallerCdRoot(installer_cd_root);
		setInstallersExtractionDir(installer_extraction_root);
		// R70 mode is chosen only when the R70 location holds a registry file and the standard one
		// does not. Once the standard location has one, it wins.
		if (!InstallationRegistry.thereIsAnInstallationRegistryFileHere(std_install_reg_dir) && InstallationRegistry.thereIsAnInstallationRegistryFileHere(r70_install_reg_dir)) {
			//
			// Assume the new path doesn't exist yet in a customer site.
			//
			treatAsR70WindchillInstallReg_ = true;
		}
		else {
			treatAsR70WindchillInstallReg_ = false;
		}
		initFromWindchillRoot_ = true;
		// registryDir_ is always the standard location, even in R70 mode. getRegistryDir switches
		// to the secondary dir when the flag is set.
		setRegistryDir(std_install_reg_dir);
		secondaryInstRegDir_ = r70_install_reg_dir;
		// Reporting runs last so it prints the final state.
		reportOnInitialization(true);
	}
	
	private static void reportOnInitialization(boolean init_from_codebase) {
		// Output is produced only when running inside an installer.
		if (inAnInstaller()) {
			System.out.println("Init install registry " + (init_from_codebase? "from codebase" : "for 3rd party product") + ": ");
			System.out.println("  Treat as R70 Windchill install registry: " +treatAsR70WindchillInstallReg_);
			System.out.println("  Init from windchill root: " + initFromWindchillRoot_);
			System.out.println("  Install root: " + installRoot_);
			System.out.println("  Temp extraction root: " + installerExtractionRoot_);
			System.out.println("  CD root: " + installerCdRoot_);
			System.out.println("  Registry directory: " + registryDir_);
			// If the merge dir cannot be resolved, it is simply left out of the report and
			// initialization continues.
			try {
				System.out.println("  Registry merge directory: " + getRegistryMergeDir());
			}
			catch (Exception ex) {
				//
				// Ignore.
				//
			}
			System.out.println("  Secondary registry directory: " + secondaryInstRegDir_);
		}
	}
	
	private static void setRegistryDir(File registry_dir) throws IAException {
		registryDir_ = registry_dir;
	}
	
	/**
	 * Get the product installation registry dir, given by the lines:
	 * <p>
	 * <code>
	 * installer_registry_path = {get from wt.properties}/installer/instreg
	 * </code>
	 * <p>
	 * @param fail_if_doesnt_exist if you know that the installation registry should already exist in the program's flow, pass "true", otherwise, false. 
	 */
	static File getRegistryDir(boolean fail_if_doesnt_exist) throws IAException {
		// By default, R70 mode is honored.
		return getRegistryDir(fail_if_doesnt_exist, true);
	}
	
	static File getRegistryDir(boolean fail_if_doesnt_exist, boolean use_treat_r70_when_set) throws IAException {
		// Check if init was called *************************************************************************************
		if (use_treat_r70_when_set && treatAsR70WindchillInstallReg()) {
			File secondary = getSecondaryRegistryDir(fail_if_doesnt_exist);
			
			if (fail_if_doesnt_exist && !secondary.exists()) {
				throw new IAException(instassmResource.class.getName(), "18", new Object[]{secondary.getAbsolutePath()});
			}
			return secondary;
		}
		// The error names the three init entry points that must be called first.
		if (registryDir_ == null) {
			throw new IAException(instassmResource.class.getName(), "10", new Object[]{
					IAConstants.class.getName() + ".initFor3rdPartyProduct(java.io.File)", 
					IAConstants.class.getName() + ".initFromWtProperties()",
					IAConstants.class.getName() + ".initFromWindchillRootDir(java.io.File)"
			});
		}
	
		// With fail_if_doesnt_exist false, a path is returned even if nothing exists there yet.
		if (fail_if_doesnt_exist && !registryDir_.exists()) {
			throw new IAException(instassmResource.class.getName(), "18", new Object[]{registryDir_.getAbsolutePath()});
		}
		return registryDir_;
	}
	
	public static boolean doesRegistryDirExist() throws IAException {
		return doesRegistryDirExist(true);
	}
	
	public static boolean doesRegistryDirExist(boolean use_treat_r70_when_set) throws IAException {
		// Passing false checks the standard location even when R70 mode is set.
		return getRegistryDir(false, use_treat_r70_when_set).exists();
	}
	
	static File getRegistryMergeDir() throws IAException
	{
		// The merge dir follows R70 mode, so it resolves to <secondary>/merge when the flag is
		// set.
		return new File(getRegistryDir(false), INSTALLATION_REGISTRY_MERGE_DIR_NAME);
	}

	public static boolean doesRegistryMergeDirExist() throws IAException
	{
		return getRegistryMergeDir().exists();
	}
	
	static File getSecondaryRegistryDir(boolean fail_if_null) throws IAException {
		if (secondaryInstRegDir_ == null) {
			// Without a codebase init this throws IllegalStateException. After one, null fails
			// only when fail_if_null is true; otherwise null is returned.
			if (!inWindchillRoot()) {
				throw new IllegalStateException("Install registry was not initialized as a Windchill install.");
			}
			else if (fail_if_null) {
				throw new IAException(instassmResource.class.getName(), "34", null);
			}
		}
		return secondaryInstRegDir_;
	}
	
	public static boolean doesSecondaryRegistryDirExist() throws IAException {
		// The null check comes first, so a third-party init returns false instead of throwing.
		return secondaryInstRegDir_ == null? false : getSecondaryRegistryDir(false).exists();
	}
	
	// Installed Assemblies Directory (Relative to codebase
	//
	static String getInstalledAssembliesDirWinchillUrl()
	{
		return INSTALLATION_REGISTRY_DIR_NAME;
	}
	public static String getInstallationRegistryDirName(){
		return INSTALLATION_REGISTRY_DIR_NAME;
	}
	// Given Name of installed Assembly, get file name with extension for storing an Installed Assembly.
	//
	public static String getFileNameForIaFile(String assembly_id)
	{
		// Ids are lowercased, so "ABC" and "abc" map to the same file. A null id throws
		// NullPointerException.
		return assembly_id.toLowerCase() + INSTALLED_ASSEMBLY_EXT;
	} //getFileNameForIaFile


		// Given Name of a locale, get file name with extension for storing a Locale.
		//
		public static String getFileNameForLocFile(String locale_name)
		{
			// Locale names are lowercased, so names that differ only in case share one file.
			return locale_name.toLowerCase() + LOCALE_EXT;
		} //getFileNameForLocFile


			// Given Name of a temporary patch, get file name with extension for storing a Temporary Patch.
			//
			public static String getFileNameForTempPatchFile(String temp_patch_name)
			{
				// Patch names are lowercased, so names that differ only in case share one file.
				return temp_patch_name.toLowerCase() + TEMP_PATCH_EXT;
			} //getFileNameForTempPatchFile
	

	//
	// Whether the code runs in an installer, and the temporary extraction directory for InstallAnywhere Installers
	//
	public static final boolean inAnInstaller()
	{
		// This is fixed when the class loads and never changes afterwards.
		return IN_AN_INSTALLER;
	}
	private static final void setInstallersExtractionDir(File installer_extraction_root) throws IAException {
		// Null is ignored rather than clearing an earlier value.
		if (installer_extraction_root == null) {
			return;
		}
		installerExtractionRoot_ = installer_extraction_root;
	}
	
	public static final File getInstallersExtractionDir() throws IAException {
		// Outside an installer, a missing value returns null instead of throwing.
		if (installerExtractionRoot_ == null && inAnInstaller()) {
			throw new IAException(instassmResource.class.getName(), "57", null);
		}
		return installerExtractionRoot_;
	}

	//
	// The installer's CD root directory
	//
	private static final void setInstallerCdRoot(File installer_cd_root) throws IAException {
		if (installer_cd_root == null) {
			return;
		}
		installerCdRoot_ = installer_cd_root;
	}
	
	public static final File getInstallersCdRoot() throws IAException {
		if (installerCdRoot_ == null && inAnInstaller()) {
			throw new IAException(instassmResource.class.getName(), "31", null);
		}
		return installerCdRoot_;
	}
	
	public static final File getInstallersInstallerDataDir() throws IAException {
		// Inside an installer this throws when no CD root is set. Outside one, a null root yields
		// the relative path Disk1/InstallerData.
		return getInstallersInstallerDataDir(getInstallersCdRoot());
	}
	
	public static final File getInstallersInstallerDataDir(File cd_root) throws IAException {
		return new File(cd_root, INSTALLER_DATA_DIR_REL_PATH);
	}
	
	public final void setInstallRoot(File install_root) throws IAException {
		if (install_root == null) {
			throw new IAException(instassmResource.class.getName(), "33", null);
		}
		installRoot_ = install_root;
	}
	
	public static final File getInstallRoot() throws IAException {
		// This throws only inside an installer; elsewhere null is returned.
		if (installRoot_ == null && inAnInstaller()) {
			throw new IAException(instassmResource.class.getName(), "32", null);
		}
		return installRoot_;
	}
	
}
