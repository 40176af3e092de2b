/*
 * Decides whether the install registry code under a load point must be refreshed from an
 * installer's CD, and performs the copy. All state is static. The CD root and load point are set
 * once, either from IAConstants or from main's arguments, and changing either one clears the
 * validation and done-updating flags. validateCdVersusLoadpoint checks both instreg directories
 * and reads version numbers from the instreg.properties entry of CommonCore.jar and from the
 * running class loader. doesInstalledCodeNeedUpdating compares those versions, and
 * updateInstallRegistryCode adds any extra jars found in the source instreg directory before
 * handing the file list to InstallationRegistryFileCopyUtility. Outside an installer, the public
 * checks return fixed answers and the checked update returns early unless -force was given.
 */
package com.lorlevik.ssp.se.implementor.java.utilities.register;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class InstallationRegistryCodeManager
{
    /**
     * Evaluated once at class load. It gates the public checks, the reading of versions from jars
     * and most console messages.
     */
    private static final boolean inAnInstaller_ = IAConstants.inAnInstaller();

    private static final String NS = File.separator;
    
	private static final String INSTREG_DIR_NAME = "instreg";

    
    /**
     * Location of the installed instreg directory relative to the load point, such as
     * installer/instreg on Unix; setLoadpointDir appends it to the load point.
     */
    private static final String INSTREG_LOADPOINT_REL_LOCATION =
    	"installer" + NS +
    	INSTREG_DIR_NAME;
    
    private static final String INSTREG_CODEBASE_REL_LOCATION =
    	"codebase" + NS +
    	INSTREG_DIR_NAME;
    
    private static final String COMMON_CORE_JAR         = "CommonCore.jar";
    private static final String PSIEDIT_JAR         	= "psiedit.jar";
    
    /**
     * Jars that getInstregClassPath places on the class path ahead of the registry directory
     * itself.
     */
    static private final String []INSTALL_REGISTRY_JAR_FILES =
    {
    	COMMON_CORE_JAR,
    	"gnu-getopt.jar",
    };
    
    private static final String INSTREG_XML = "instreg.xml";
    
    /**
     * Files that must exist in the source instreg directory; getOptionalInstregJars excludes them
     * when it collects extra jars.
     */
    static private final String []REQUIRED_INSTALL_REGISTRY_CODE_MGMT_FILES =
    {
    	COMMON_CORE_JAR,
    	"gnu-getopt.jar",
    };
    
    /**
     * Working list of files to validate, check and copy. It starts as the very same array as the
     * required list, and addOptionalInstregJars replaces it with the required files followed by
     * any extra jars.
     */
    static private String [] INSTALL_REGISTRY_CODE_MGMT_FILES =
    		REQUIRED_INSTALL_REGISTRY_CODE_MGMT_FILES;
    
    private static final String INSTREG_PROPERTIES_RESOURCE =
    	"instreg.properties";
    
    /**
     * e.g. "com/lorlevik/windchill/instassm" on Unix.
     */
    private static final String INSTREG_PROPERTIES_DIR =
    	   new File(new File(new File(new File("com"), "lorlevik"), "windchill"), "instassm").toString();

    private static final String INSTREG_VERSION_PROPERTY =
		"instreg.version";
    
    private static final String BACKUP_EXT = ".backup";
    private static final String NEW_EXT    = ".new";
    private static final String JAR_EXT    = ".jar";
    
    private static final String INSTREG_UPDATE_TARGET = "updateInstallRegistry";
    
    private static final String INSTREG_IS_WINDCHILL_INSTALL_TARGET = "isWindchillRoot";
    
    private static final String INSTREG_UPDATE_PROP_FILE  = "installregcodeupdate.properties";
    /**
     * Class loader of this class, used to find instreg.properties on the running process's class
     * path.
     */
    private static ClassLoader classLoaderContext_ = null;
    /**
     * Set at class load when instreg.properties is found in the package directory or at the class
     * path root. When it stays null, the version read falls back to a root-level lookup.
     */
    private static URL instregPropertiesFileURL_ = null;
    
    /**
     * Version taken from the running process's instreg.properties. It is read lazily by
     * getInstallersInstregVersion and read again on each full validation.
     */
    private static int 	installersInstregVersion_  = 0;  //Note: set 0 so can check
    /**
     * Version inside the source CommonCore.jar. It is only read inside an installer, so it stays 0
     * otherwise.
     */
    private static int	cdsInstregVersion_         = 0;  //Note: set 0 so can check
    /**
     * Version inside the load point's CommonCore.jar. A value of 0 means none has been read, and
     * validation treats that as a first installation.
     */
    private static int	loadpointsInstregVersion_  = 0;  //Note: set 0 so can check
    
    /**
     * Set once through setCdRootDir; cdsInstregDir_ is derived from it as the instreg subdirectory
     * of the installer data directory.
     */
    private static File cdRootDir_  = null;
    /**
     * Set once through setLoadpointDir; loadpointsInstregDir_ is derived from it using
     * INSTREG_LOADPOINT_REL_LOCATION.
     */
    private static File loadpointDir_  = null;
    private static File cdsInstregDir_ = null;
    private static File loadpointsInstregDir_  = null;
    
    /**
     * Holds the result of the latest doesInstalledCodeNeedUpdating call; updateInstalledCode()
     * combines it with doneUpdating_ and forceUpdate_.
     */
    private static boolean updateInstalledCode_ = false; //Note: default value
    
    /**
     * True when the load point has no version yet or the source version is at least the load
     * point's. It is computed during validation.
     */
    private static boolean installerCodeIsCurrent_ = false;

    private static boolean useBackupFiles_ = false;
    
    /**
     * Set only by main's -force option. It makes updateInstallRegistryCode copy regardless of
     * versions, and also outside an installer.
     */
    private static boolean forceUpdate_ = false;
    /**
     * Lets repeated calls skip validation. It is cleared whenever the CD root or load point
     * changes.
     */
    private static boolean validationDone_ = false;
    /**
     * Stops a second copy for the same CD root and load point. It is cleared when either of them
     * changes.
     */
    private static boolean doneUpdating_ = false;
    
    static
    {
    	// Resolved before any method runs, so that getInstregVersionFromContext can locate
    	// instreg.properties.
    	classLoaderContext_ = InstallationRegistryCodeManager.class.getClassLoader();
		 if (classLoaderContext_ == null)
		 {
			(new Throwable("Cannot get classloader for InstallationRegistryCodeManager."))
			.printStackTrace();
		 }
    	
    	//Locate the version properties file, first in its package directory, then at the root
    	URL url = classLoaderContext_.getResource
    	(new File(INSTREG_PROPERTIES_DIR, INSTREG_PROPERTIES_RESOURCE).toString());
    	if(url == null)
    	{
    		url = classLoaderContext_.getResource(INSTREG_PROPERTIES_RESOURCE);
    	}
    	if (url != null)
    	{
    		instregPropertiesFileURL_ = url;
    	}
     }

    /**
     * Every member is static and the constructor is private, so the class is never instantiated.
     */
    private InstallationRegistryCodeManager()
    {
    }
    
    /**
		Get the class path of the install registry code.
		@return File[].
		@exception IAException IAException.
    */
	public static File[] getInstregClassPath() throws IAException
    {
        // The registry directory is requested with both flags false. The jars are not checked for
        // existence, and the result holds three entries: the two jars, then the directory itself.
        File ir_dir = IAConstants.getRegistryDir(false, false);
        
        ArrayList<File> files = new ArrayList<File>(2);
    	for (int i = 0; i < INSTALL_REGISTRY_JAR_FILES.length; ++i)
    	{
    		files.add(new File(ir_dir, INSTALL_REGISTRY_JAR_FILES[i]));
    	}
    	//Add the folder for the properties file etc.
    	files.add(ir_dir);
    	
    	return files.toArray(new File[0]);
    }
    
    /**
    	Get the installer's install registry's version number.
    	@return int.  The installer's install registry version.
    	@exception IAException IAException.
    */
    public static int getInstallersInstregVersion() throws IAException
    {
    	// A value of 0 marks an unread version, so the first call reads instreg.properties from
    	// the class path and later calls reuse the cached value.
    	if(installersInstregVersion_ == 0)
    	{
    		setInstallersInstregVersion();
    	}
    	return installersInstregVersion_;
    }
    
    /**
    	Get the install registry's installed xml file name.
		@param fail_if_doesnt_exist boolean.  fail_if_doesnt_exist is a flag that tells whether to fail if doesn't exist.
    	@return File. The install registry's installed xml file name.
    	@exception IAException IAException.
    */
    public static File getInstallRegXmlName(boolean fail_if_doesnt_exist)
    throws IAException
    {
   		// The registry directory is requested with the caller's flag. If the flag is set and
   		// instreg.xml is absent, resource-coded error 35 is thrown with the absolute path;
   		// otherwise the File is returned whether or not it exists.
   		File instreg_xml = new File
   		(
     			IAConstants.getRegistryDir(fail_if_doesnt_exist, false),
     			INSTREG_XML
    	);
    	//This will cause failure if xml does not exist.
    	if (fail_if_doesnt_exist && !instreg_xml.exists())
    	{
   			throw new IAException(instassmResource.class.getName(),
					"35",
					new Object[] { instreg_xml.getAbsolutePath() });
    	}
    	
    	return instreg_xml;
    }
    
    /**
   		Get the targets of the ant script that needs to be run after patching the install registry code with CDs.
   		@return String.
   	*/
	public static String getUpdateInstallRegistryTargets()
	{
   		//Fixup the targets
   		String targets = "";
   		// Builds a comma-separated list of ant targets. When IAConstants reports true, the
   		// root-check target comes first, giving for example two targets joined by one comma;
   		// otherwise only updateInstallRegistry is returned.
   		if(IAConstants.inWindchillRoot())
   		{
   			targets += INSTREG_IS_WINDCHILL_INSTALL_TARGET+",";
   		}
   		targets += INSTREG_UPDATE_TARGET;
   		
   		return targets;
   	}
    
    /**
   		Get the install registry's installed property file.
   		@return File.  The install registry's installed property file.
   		@exception IAException IAException.
   	*/
    public static File getInstallRegXmlPropertyFile()
    throws IAException
    {
    	// Path of the update properties file inside the registry directory; its existence is not
    	// checked.
    	return new File
    	(
    			IAConstants.getRegistryDir(false, false),
    		    INSTREG_UPDATE_PROP_FILE
   		);
    }

    /**
		Get whether the install registry code organized in the loadpoint needs to be updated.
		@return boolean.  Whether the install registry code organized in the loadpoint needs to be updated.
		@exception IAException IAException.
    */
    public synchronized static boolean installedCodeNeedsUpdating()
    throws IAException
    {
    	//This really should not matter unless we are an installer.
    	if(!inAnInstaller_)
    	{
    		// Outside an installer, no update is reported and nothing is validated.
    		return false;
    	}
    	
    	// Validation must run first, because it sets the directories and the source version that
    	// doesInstalledCodeNeedUpdating compares against.
    	validateCdVersusLoadpoint();
    	System.out.println("InstallationRegistryCodeManager:installedCodeNeedsUpdating after validateCdVersusLoadpoint ");
    	updateInstalledCode_ = doesInstalledCodeNeedUpdating();
    	if (updateInstalledCode_)
    	{
    		System.out.println("InstallationRegistryCodeManager:installedCodeNeedsUpdating updateInstalledCode_ is true, returning true. ");   	  
    	}
    	else
    	{
    		System.out.println("InstallationRegistryCodeManager:installedCodeNeedsUpdating updateInstalledCode_ is false, returning false. ");
    	}
    	// Returns updateInstalledCode() rather than the raw flag. The answer is therefore false
    	// once an update has been done for these roots, and true whenever forceUpdate_ is set and
    	// no copy has been made yet.
    	return updateInstalledCode();
   }
    
    /**
		Get whether the install registry code in the cdRoot is current.
		@return boolean.  Whether the install registry code in the cdRoot is current.
		@exception IAException IAException.
    */
    public synchronized static boolean installersInstallRegistryCodeIsCurrent()
    throws IAException
    {
    	//This really should not matter unless we are an installer.
    	if(!inAnInstaller_)
    	{
    		// Outside an installer, the installer's code is always treated as current.
    		return true;
    	}
    	
    	// installerCodeIsCurrent_ is only meaningful after validation has set it.
    	validateCdVersusLoadpoint();

    	return installerCodeIsCurrent_;
    }
    
    /**
		Update the install registry code organized in the load point.
		@exception IAException IAException.
    */
    public synchronized static void updateInstallRegistryCode()
    throws IAException
    {
    	// Delegates with the installer check, validation and the done-updating guard all enabled.
    	updateInstallRegistryCode(false);
    	
    	return;
    }
    
    /**
		Update the install registry code organized in the load point.
		@param skipRegistration boolean.  skipRegistration is a flag that tells whether to skip registration this time.
		@exception IAException IAException.
    */
    public synchronized static void updateInstallRegistryCode(boolean skipRegistration)
    throws IAException
    {
    	System.out.println("InstallationRegistryCodeManager:updateInstallRegistryCode  Entering method");
    	System.out.println("InstallationRegistryCodeManager:updateInstallRegistryCode inAnInstaller_ is "+ inAnInstaller_);
    	System.out.println("InstallationRegistryCodeManager:updateInstallRegistryCode forceUpdate_ is "+ forceUpdate_);
    	// When skipRegistration is true, the installer check, validation and the done-updating
    	// guard are all bypassed, and control goes straight to the version comparison. In that
    	// case the load point must already be set or be resolvable through IAConstants.
    	if(!skipRegistration)
    	{
    		// Neither inside an installer nor forced, so there is nothing to do.
    		if(!inAnInstaller_ && !forceUpdate_)
    		{
    			return;
    		}
 	    	// Fixes the directories and versions, and throws if the source or target instreg
 	    	// directory is unusable.
 	    	validateCdVersusLoadpoint();
 	    	
 	    	// A copy already made for the current CD root and load point is not repeated.
 	    	if(doneUpdating_)
 	    	{
 	    		return;
 	    	}

    		if(!inAnInstaller_ && !forceUpdate_)
    		{
    			System.out.println
    			("Not in an installer, use the current install registry code in " +
    					getInstregDir().getAbsolutePath() + ".");
	  			return;
    		}
    		System.out.println("InstallationRegistryCodeManager:updateInstallRegistryCode after validateCDVersusLoadpoint() doneUpdating_ is "+ doneUpdating_);
    		if(doneUpdating_)
	    	{
	    		return;
	    	}
    		if(!inAnInstaller_ && !forceUpdate_)
    		{
    			System.out.println
    			("Not in an installer, use the current install registry code in " +
    					getInstregDir().getAbsolutePath() + ".");
    			return;
    		}
    	}
    	// Stored so that updateInstalledCode() and updateMessage() see the fresh result. The call
    	// also refreshes loadpointsInstregVersion_ when the installed CommonCore.jar exists.
    	updateInstalledCode_ = doesInstalledCodeNeedUpdating();
    	System.out.println("InstallationRegistryCodeManager:updateInstallRegistryCode  doesInstalledCodeNeedUpdating returns "+ updateInstalledCode_);
    	System.out.println("InstallationRegistryCodeManager:updateInstallRegistryCode after doesInstalledCodeNeedUpdating inAnInstaller_ is "+ inAnInstaller_);
    	System.out.println("InstallationRegistryCodeManager:updateInstallRegistryCode after doesInstalledCodeNeedUpdating forceUpdate_ is "+ forceUpdate_);
    	// A forced run always continues. Otherwise updateInstalledCode() also accounts for
    	// doneUpdating_.
    	if (!forceUpdate_ && !updateInstalledCode())
    	{
    		System.out.println
    		("The install registry code in " + loadpointDir_.getAbsolutePath() + " is up-to-date.");
    		return;
    	}

    	//UPDATE THE CODE
    	updateMessage();
    	
    	//Add the optional jars found in the CD's instreg directory to the update list.
    	addOptionalInstregJars();
    	
    	//Update the install registry code
    	InstallationRegistryFileCopyUtility.copyInstallRegistryCodeFiles
    	(
    			getInstregDir(),
    		    loadpointsInstregDir_,
        		INSTALL_REGISTRY_CODE_MGMT_FILES,
        		true,	//Note: replace existing files
        		Integer.toString(loadpointsInstregVersion_)
    	);
    	
    	// Reached only after the copy returns. The copy replaces existing files in the load
    	// point's instreg directory and receives the load point version as text. Marking the work
    	// done makes later calls return early until a root changes.
    	doneUpdating_ = true;
    	
     	return;
    }
    
    /**
     * Rebuilds the working list as the required files followed by every other jar in the source
     * instreg directory; with no extra jars, the list is left as it is. For example, a source
     * directory holding the two required jars plus one more yields a three-entry list.
     */
    private static void addOptionalInstregJars()
    throws IAException
    {
    	//find the list of additional instreg jar files if any and add them to the jar lists.
    	ArrayList<String> additionalInstregJarFiles = getOptionalInstregJars();
    	if(additionalInstregJarFiles != null && additionalInstregJarFiles.size() > 0)
    	{
    		//copy the default list of (upgraded) jar files and add the custom jars
        	ArrayList<String> instregFileList = new ArrayList<String>();
        	for (int i = 0; i < REQUIRED_INSTALL_REGISTRY_CODE_MGMT_FILES.length; ++i)
        	{
        		instregFileList.add(REQUIRED_INSTALL_REGISTRY_CODE_MGMT_FILES[i]);
        		System.out.println
        		("InstallationRegistryCodeManager:addOptionalInstregJars adding REQUIRED_INSTALL_REGISTRY_CODE_MGMT_FILE  "
        				+ REQUIRED_INSTALL_REGISTRY_CODE_MGMT_FILES[i]);
        	}
        	
        	for (String file_name : additionalInstregJarFiles)
        	{
    	    	System.out.println
    	    	("InstallationRegistryCodeManager:addOptionalInstregJars adding Instreg jar  " + file_name);
    	    	instregFileList.add(file_name);
        	}
        	// toArray allocates a new array when the list is longer than the array passed in, as
        	// happens on the first call that finds an extra jar.
        	INSTALL_REGISTRY_CODE_MGMT_FILES = instregFileList.toArray(INSTALL_REGISTRY_CODE_MGMT_FILES);
    	}
    }
   
    /**
     * Lists the names ending in .jar directly inside the source instreg directory, then removes
     * each required name so only the extra jars remain. The result is never null but may be empty.
     */
    private static ArrayList<String> getOptionalInstregJars()
    throws IAException
    {
    	//Scan the instreg dir in the CDS and compile a list of jar names
    	File instregDir = getInstregDir();
    	File[] instregContents = instregDir.listFiles();
    	ArrayList<String> filteredList = new ArrayList<String> ();
    	for(int i = 0; i < instregContents.length; i++)
    	{
    		if(instregContents[i].getName().endsWith(JAR_EXT))
    		{
    			filteredList.add(instregContents[i].getName());
    		}
    	}
    	//Remove all the required jar files from this list to get only the optional jars 
    	for (int i = 0; i < REQUIRED_INSTALL_REGISTRY_CODE_MGMT_FILES.length; ++i)
    	{
    		// remove(Object) drops one matching name. Names within one directory are distinct, so
    		// one removal per required name is enough.
    		filteredList.remove(REQUIRED_INSTALL_REGISTRY_CODE_MGMT_FILES[i]);
    	}
    	
    	return filteredList;
    }
    
    /**
     * Validates once per pair of CD root and load point. It resolves both roots, checks the two
     * instreg directories, reads the versions, sets installerCodeIsCurrent_ and finally sets
     * validationDone_.
     */
    private static void validateCdVersusLoadpoint()
    throws IAException
    {
		// The no-argument setters fill in only unset roots, so on first use they clear
		// validationDone_ before it is tested.
		setCdRootDir();  	
    	setLoadpointDir();
    	System.out.println("InstallationRegistryCodeManager.validateCdVersusLoadpoint after setLoadpointDir  validationDone_ is "+validationDone_);
    	if(validationDone_)
    	{
    		System.out.println("InstallationRegistryCodeManager.validateCdVersusLoadpoint returning after setLoadpointDir  validationDone_ is "+validationDone_);
    		return;
    	}
    	// Both instreg directories must be named. A target that does not exist yet passes, and
    	// doesInstalledCodeNeedUpdating then reports an update for it.
    	if(getInstregDir() == null || getInstregDir().getName().trim().equals(""))
    	{
    		throw new IAException("CD's instreg directory cannot be 'null' or empty.");
    	}
    	if(loadpointsInstregDir_ == null || loadpointsInstregDir_.getName().trim().equals(""))
    	{
    		 throw new IAException("Installation's instreg directory cannot be 'null' or empty.");
    	}
    	if (loadpointsInstregDir_.exists())
    	{
    		if(!loadpointsInstregDir_.isDirectory())
    		{
        		throw new IAException
        		("Installation's instreg directory is not a directory: " +
        				loadpointsInstregDir_.getAbsolutePath());
    		}
    		if(!loadpointsInstregDir_.canWrite())
    		{
        		throw new IAException
        		("Cannot update installation's instreg directory: " +
        				loadpointsInstregDir_.getAbsolutePath());
    		}
    	}
    	// Comparing absolute paths rejects a source and target that are the same directory.
    	if (getInstregDir().getAbsolutePath().equals(loadpointsInstregDir_.getAbsolutePath()))
    	{
    		throw new IAException
    		("The CD's instreg and installation's instreg directories cannot be the same: " +
    					getInstregDir().getAbsolutePath()); 
    	}
    	// Only the current working list is checked, and before addOptionalInstregJars runs that
    	// list holds just the required files.
    	validateCdsInstregDirectoryContents();
    	setCdsInstregVersion();
    	// The installed version is read here when its CommonCore.jar exists; while it stays 0
    	// the installer's code counts as current.
    	File installed_core = new File(loadpointsInstregDir_, COMMON_CORE_JAR);
    	if(inAnInstaller_ && installed_core.exists())
    	{
    		loadpointsInstregVersion_ = getInstregVersionFromJar(installed_core);
    	}
    	// For example, a source version of 5 against a load point version of 7 gives false, while
    	// source 5 against load point 0 gives true.
    	installerCodeIsCurrent_ =
    		(loadpointsInstregVersion_ == 0                            || //First installation
    		 getCdsInstregVersion() >= loadpointsInstregVersion_);
    	setInstallersInstregVersion();
    	// The running installer's own class-path version may not exceed the source version. For
    	// example, 6 against a source of 5 raises resource-coded error 53 with both numbers.
    	if(inAnInstaller_ && (installersInstregVersion_ > getCdsInstregVersion()))
    	{
    		throw new IAException(instassmResource.class.getName(),
    				"53",
    				new Object[] { new Integer(installersInstregVersion_),
    							   new Integer(getCdsInstregVersion()) });
    	}
    	if(inAnInstaller_ && !installerCodeIsCurrent_)
    	{
    		System.out.println("The install registry code in the installer is not current.");
    	}
    	validationDone_ = true;
    }
    
    /**
     * Takes the CD root from IAConstants only when none is set, so a root given by main is kept.
     */
    private static void setCdRootDir()
    throws IAException
    {
		if(cdRootDir_ == null)
		{
			setCdRootDir(IAConstants.getInstallersCdRoot());
    	}
    }
	
    private static void setCdRootDir(File cd_root)
    throws IAException
    {
    	// Outside an installer, a missing root is tolerated and leaves the state unchanged; inside
    	// an installer it is an error.
    	if(cd_root == null && !inAnInstaller_)
    	{
    		return;
    	}
			
    	if(cd_root == null || cd_root.getAbsolutePath().trim().equals(""))
		{
			throw new IAException("The CD root directory cannot be 'null' or empty.");
		}
	    	
		if(!cd_root.isDirectory())
		{
    		throw new IAException
    		("Cannot find the CD root directory: " + cd_root.getAbsolutePath());
		}
		
		//Nothing to do if the path is the same as before.
		if(cdRootDir_ != null &&
		   cd_root.getAbsolutePath().equals(cdRootDir_.getAbsolutePath()))
		{
			return;
		}
			
		// Adopting a new root derives the source instreg directory and clears both flags, so the
		// next call validates again and may copy again.
		cdRootDir_	= cd_root;
		cdsInstregDir_ = new File(IAConstants.getInstallersInstallerDataDir(cdRootDir_), INSTREG_DIR_NAME);
		validationDone_ = false;
		doneUpdating_ = false;
    }

    private static void setLoadpointDir()
    throws IAException
    {
		// Takes the load point from IAConstants only when none is set, so a path given by main is
		// kept.
		if(loadpointDir_ == null)
		{
			setLoadpointDir(IAConstants.getInstallRoot());
    	}
    }
    
    private static void setLoadpointDir(File load_point)
    throws IAException
    {
    	System.out.println("InstallationRegistryCodeManager:setLoadpointDir load_point is " + (load_point == null ? null : load_point.getAbsolutePath()));
    	// Outside an installer, a null load point leaves the state unchanged; inside an installer
    	// it is an error.
    	if(load_point == null && !inAnInstaller_)
    	{
    		return;
    	}
    	if(load_point == null)
    	{
    		throw new IAException("The load point directory cannot be 'null' or empty.");
    	}

    	// A load point that does not exist yet is accepted; only an existing path that is not a
    	// directory is rejected.
    	if(load_point.exists() && (!load_point.isDirectory()))
    	{
   			throw new IAException("Destination directory is not a directory: " +
    				load_point.getAbsolutePath());
	    }
	    
	    //Nothing to do if the path is the same as before.
	    if(loadpointDir_ != null &&
	       load_point.getAbsolutePath().equals(loadpointDir_.getAbsolutePath()))
	    {
	       return;
	    }
			
	    // The target instreg directory is the load point followed by installer and instreg.
	    loadpointDir_	= load_point;
	    loadpointsInstregDir_ = new File(loadpointDir_ , INSTREG_LOADPOINT_REL_LOCATION);
	    validationDone_ = false;
	    doneUpdating_ = false;
    }

    private static void updateMessage()
    throws IAException
    {
    	// Prints the old and new versions only when an update is pending, printing a word instead
    	// of 0 for a missing installed version.
    	if (updateInstalledCode())
    	{
    		System.out.println
    		("The install registry code in " + loadpointsInstregDir_.getAbsolutePath() + " needs updating.");
    		System.out.println("  Old version is " +
    				(loadpointsInstregVersion_ == 0 ? "nonexistant" : ""+loadpointsInstregVersion_) +
    				". New version is " + getCdsInstregVersion() + "."
    		);
    	}
    }

    private static void setCdsInstregVersion()
    throws IAException
    {
    	// Outside an installer the source version is never read, so it stays 0.
    	if(inAnInstaller_)
    	{
    		cdsInstregVersion_ = getInstregVersionFromJar(new File(getInstregDir(), COMMON_CORE_JAR));
    	}
    }
    
    private static int getCdsInstregVersion() throws IAException
    {
    	// A value of 0 means unread, so the source jar is opened only on first use.
    	if(cdsInstregVersion_ == 0)
    	{
    		setCdsInstregVersion();
    	}
    	return cdsInstregVersion_;
    }
    
    private static void validateCdsInstregDirectoryContents()
    throws IAException
    {
    	File from_file = null;

    	// Every file in the working list must exist in the source instreg directory; the first
    	// missing one is reported by its absolute path.
    	if (!getInstregDir().isDirectory())
    	{
    		throw new IAException("Cannot find directory: " + getInstregDir().getAbsolutePath());
    	}
    	
    	for (int i = 0; i < INSTALL_REGISTRY_CODE_MGMT_FILES.length; ++i)
    	{
    		from_file = new File(getInstregDir(), INSTALL_REGISTRY_CODE_MGMT_FILES[i]);
    		if(!from_file.exists())
    		{
    			throw new IAException
				("The install registry file " + from_file.getAbsolutePath() + " is missing.");
    		}
    	}
    }
    
    private static File getInstregDir() throws IAException
    {
    	// Recomputed on every call. The installer's extraction directory is preferred, the CD's
    	// instreg directory is used only when the extracted one is absent, and the error message
    	// names both paths.
    	File instreg_dir = new File(IAConstants.getInstallersExtractionDir(), INSTREG_DIR_NAME);
    	if (instreg_dir.exists())
    	{
    		return instreg_dir;
       	}
    	//Fall back to the CD's instreg directory
    	setCdRootDir();
    	if(cdsInstregDir_ != null && cdsInstregDir_.exists())
    	{
			return cdsInstregDir_;
    	}
    	
    	throw new IAException
    		("Cannot find directory: " + instreg_dir.getAbsolutePath() +
    		 " and cannot find directory: " + (cdsInstregDir_ == null ? null : cdsInstregDir_.getAbsolutePath()) );
    }
    
    /**
     * Returns true on the first of these it finds: the target instreg directory is missing,
     * psiedit.jar is missing there, any working-list file is missing there, or the source
     * CommonCore.jar version is above the installed one.
     */
    private static boolean doesInstalledCodeNeedUpdating()        	
    throws IAException
    {
     	try
    	{
 			File to_file        = null;
			File psiedit_jar    = null;
			System.out.println("Entered InstallationRegistryCodeManager:doesInstalledCodeNeedUpdating.");
    		setLoadpointDir();
    		System.out.println("InstallationRegistryCodeManager:doesInstalledCodeNeedUpdating after setLoadpointDir  loadpointsInstregDir_ is "+ loadpointsInstregDir_.getCanonicalPath());
	    	if(!loadpointsInstregDir_.exists())
	    	{
	    		System.out.println("InstallationRegistryCodeManager:doesInstalledCodeNeedUpdating loadpointsInstregDir_ "+
	    				loadpointsInstregDir_.getCanonicalPath() + " does not exist. returning true");
	    		return true;
	    	}
	    	// psiedit.jar is not in the required list, yet its absence alone triggers an update.
	    	psiedit_jar = new File(loadpointsInstregDir_    , PSIEDIT_JAR);
	    	System.out.println("InstallationRegistryCodeManager:doesInstalledCodeNeedUpdating psiedit_jar is "+psiedit_jar.getCanonicalPath());
	        if(!psiedit_jar.exists())
	        {
	        	System.out.println("InstallationRegistryCodeManager:doesInstalledCodeNeedUpdating  psiedit.jar needs to be copied, it doen't exist, returning true.");
	        	return true;
	        }
	        
	        for (int i = 0; i < INSTALL_REGISTRY_CODE_MGMT_FILES.length; ++i)
	        {
	        	to_file = new File(loadpointsInstregDir_, INSTALL_REGISTRY_CODE_MGMT_FILES[i]);
	        	System.out.println("InstallationRegistryCodeManager:doesInstalledCodeNeedUpdating to_file is "+to_file.getAbsolutePath());
	        	if(!to_file.exists())
	        	{
	        		System.out.println("InstallationRegistryCodeManager:doesInstalledCodeNeedUpdating to_file "+to_file.getAbsolutePath()+" does not exist, return true.");
	        		return true;
	        	}
	        	
	        	if(COMMON_CORE_JAR.equals(INSTALL_REGISTRY_CODE_MGMT_FILES[i]))
	        	{
	        		// As a side effect, records the installed version for use by the copy and the
	        		// update message.
	        		loadpointsInstregVersion_ =
	        			getInstregVersionFromJar(new File(loadpointsInstregDir_, COMMON_CORE_JAR));
	        		
	        		// For example, a source version of 12 against an installed 10 gives 2, so an
	        		// update is needed; an equal or older source version gives none.
	        		if((getCdsInstregVersion() - loadpointsInstregVersion_) > 0)
		        	{
	        			System.out.println("InstallationRegistryCodeManager:doesInstalledCodeNeedUpdating CommonCore.jar needs updating. Returning true.");
		        		return true;
		        	}
	        	}
	        }
        }
    	catch (IOException ioe)
    	{
    	    // getCanonicalPath can throw IOException, which is rethrown as IAException carrying
    	    // its text.
    	    throw new IAException(""+ioe);
    	}
    	return false;
    }
    
    private static boolean updateInstalledCode()
    {
    	System.out.println("InstallationRegistryCodeManager:updateInstalledCode  doneUpdating_ is "+doneUpdating_);
    	System.out.println("InstallationRegistryCodeManager:updateInstalledCode  forceUpdate_ is "+forceUpdate_);
    	// For example, doneUpdating_ false, updateInstalledCode_ false and forceUpdate_ true give
    	// true; once doneUpdating_ is true, the result is always false.
    	boolean result = !doneUpdating_ && (updateInstalledCode_ || forceUpdate_);
    	System.out.println("InstallationRegistryCodeManager:updateInstalledCode  is returning "+result);
    	return result;
    }

    private static void setInstallersInstregVersion()
    throws IAException
    {
    	// Overwrites any cached value with a fresh read.
    	installersInstregVersion_ = getInstregVersionFromContext();
    }
    
    private static int getInstregVersionFromContext()
    throws IAException
    {
    	int instregVersion = 0;
    	InputStream input_stream = null;
    	try
    	{
    		if(inAnInstaller_)
    	    {
    	         System.out.println("Loading install registry properties from the context of this process.");
    	    }
			if(classLoaderContext_ == null)
			{
				throw new IAException(
					 "This process has no context for locating the install registry version file " +
					 "'" + INSTREG_PROPERTIES_RESOURCE + "'.");
			}
			// The URL cached at class load is opened first. Only if it was never found is the
			// class loader asked for the resource at the class path root.
			if(instregPropertiesFileURL_ != null)
			{
				input_stream = instregPropertiesFileURL_.openStream();
			}
			if(input_stream == null)
			{
				input_stream = classLoaderContext_.getResourceAsStream(INSTREG_PROPERTIES_RESOURCE);
		        if (input_stream == null)
		        {
		        	throw new IAException(
		        		"This process' context is missing the install registry version file " +
		        		"'" + INSTREG_PROPERTIES_RESOURCE + "'.");
    	        }
			}
		    String version = getProperty(input_stream, INSTREG_VERSION_PROPERTY);
		    if (version == null)
		    {
		    	throw new IAException(
		    		"The process context's resource " + INSTREG_PROPERTIES_RESOURCE + " is missing " +
		    		"the property: " + INSTREG_VERSION_PROPERTY);
		    }
		    if(inAnInstaller_)
		    {
		    	System.out.println("The process context's install registry version is: " + version);
		    }

		    // Integer.parseInt throws the unchecked NumberFormatException for a non-numeric value,
		    // and that exception is not converted to IAException.
		    instregVersion = Integer.parseInt(version);
        }
    	catch (IOException ioe)
    	{
    		if (inAnInstaller_)
    		{
    			System.out.println("Caught IOException: " + ioe.toString());
    			ioe.printStackTrace();
    		}
        	// An IOException from opening or reading the stream becomes an IAException carrying
        	// its text; the stream is closed in finally in either case.
        	throw new IAException(""+ioe);
    	}
    	finally
    	{
    		if (input_stream != null)
    		{
    			closeInputStream(input_stream);
    		}	
    	}
    	return instregVersion;
   }
    
    private static int getInstregVersionFromJar(File jar)
    throws IAException
    {
    	System.out.println("Loading install registry properties from: " + jar.getAbsolutePath());
    	InputStream input_stream = null;
    	ZipFile zip              = null;
    	try
    	{
    		// Opens the jar as a zip and reads instreg.properties at its root, not in the package
    		// directory searched on the class path.
    		zip = new ZipFile(jar);
    		ZipEntry entry = zip.getEntry(INSTREG_PROPERTIES_RESOURCE);
    		if (entry == null)
    		{
    			throw new IAException
	    		(
	    				"The " + jar.getAbsolutePath() + " archive is missing the version file " +
	    		    	"'" + INSTREG_PROPERTIES_RESOURCE + "'."
	    		);
    		}
    	    input_stream = zip.getInputStream(entry);
       		if (input_stream == null)
       		{
       			throw new IAException
       			(
       					"Cannot access the version file " +
       					"'" + INSTREG_PROPERTIES_RESOURCE + "'" +
       					" in the " + jar.getAbsolutePath() + " archive."
       			);
       	    }
    	    String version = getProperty(input_stream, INSTREG_VERSION_PROPERTY);
    	    if (version == null)
    	    {
    		    		throw new IAException
    	    		(
    	    			"The " + jar.getAbsolutePath() + " archive resource " +
    	    			INSTREG_PROPERTIES_RESOURCE + " is missing " +
    	    			"the property: " + INSTREG_VERSION_PROPERTY
    	    		);
    	    }
    	    System.out.println("The install registry version of " + jar + " is: " + version);
    	    // The return value is computed before the finally block closes the zip and then the
    	    // stream.
    	    return Integer.parseInt(version);
        }
    	catch (IOException ioe)
    	{
    		ioe.printStackTrace();
        	throw new IAException(""+ioe);
    	}
    	finally
    	{
        	// A close failure raises IAException from the finally block, which replaces the
        	// method's result or any earlier exception.
        	closeZipFile(zip);
    		closeInputStream(input_stream);
    	}
    }

    /**
     * Ignores null. A close failure is printed and rethrown as IAException.
     */
    private static void closeZipFile(ZipFile zip)
    throws IAException
    {
        //Note: close does nothing if it is already closed.
        if (zip != null)
        {
	    	try
	    	{
	    		zip.close();
	    		zip = null;
            }
        	catch (IOException ioe)
        	{
        		ioe.printStackTrace();
            	throw new IAException(""+ioe);
        	}
        }
    }
    
    /**
     * Follows the same pattern as closeZipFile, applied to streams.
     */
    private static void closeInputStream(InputStream input_stream)
    throws IAException
    {
        //Note: close does nothing if it is already closed.
        if (input_stream != null)
        {
	    	try
        	{
	    		input_stream.close();
	    		input_stream = null;
        	}
        	catch (IOException ioe)
        	{
        		ioe.printStackTrace();
            	throw new IAException(""+ioe);
        	}
        }
    }

    /**
     * Loads the whole stream as properties and returns the instreg.version entry, or null when it
     * is absent. Any failure while loading, checked or unchecked, becomes IAException.
     */
    private static String getProperty(InputStream input_stream, String property)
    throws IAException
    {
    	try
    	{
   		   Properties props = new Properties();
		   props.load(input_stream);
		   return props.getProperty(INSTREG_VERSION_PROPERTY);
	   }
       catch (Exception e)
       {
            throw new IAException(""+e);
       }
    }

    /**
		Force the code update regardless of version.
    */
    private static void setForceUpdate(boolean force_update)
    {
    	forceUpdate_ = force_update;
    }
    
    /**
     * Command-line entry point taking an optional -force followed by the CD root and the load
     * point. It sets both roots directly so IAConstants is not asked for them, prints the two
     * checks, then runs the checked update.
     */
    public static void main(String [] args) throws Exception
    {
    	//Manage options
    	// '-force' to force the code update regardless of version
    	String FORCE_KEY = "-force";

    	// Fewer than two arguments, or -help as the first argument, prints the usage and exits
    	// with status 1.
    	if ((args.length < 2) || 
    		((args.length != 0) && args[0].equalsIgnoreCase("-help"))
    	   )
    	{
    		System.out.println("");
    		System.out.println
    		(
    			"Usage: java -cp CommonCore.jar " + InstallationRegistryCodeManager.class.getName() + " " +
    			"<cd_root> <load_point>"
    		);
    		System.out.println("");
    		System.exit(1);
    	}

    	int pos = 0;  //Note: INCREMENT this if you add a command-line option.
    	if(
    		(args.length > pos)  &&
    		( FORCE_KEY.equals(args[pos]) )
    	  )
    	{
    		 setForceUpdate(true);
    		 ++pos;
    	}

    	// After an optional -force, exactly two paths must remain; for example, "-force a b" has
    	// length 3 with pos at 1.
    	if(args.length != pos + 2 )
    	{
    		throw new IAException
    		("ERROR: Invalid argument count.  Use '-help' for usage infomation.");
    	}
    	// Arguments starting with a dash are rejected, so an unknown option is not taken for a
    	// path.
    	if(args[pos].trim().startsWith("-"))
    	{
    		throw new IAException
    		("ERROR: Invalid argument.  Use '-help' for usage infomation.");
    	}
    	if(args[pos + 1].trim().startsWith("-"))
    	{
    		throw new IAException
    		("ERROR: Invalid argument.  Use '-help' for usage infomation.");
    	}
    	
		// Paths are trimmed before use. In the setters, the CD root must already be a directory,
		// while the load point may not exist yet.
		String cdroot_dir = args[pos];
		String  lp_dir = args[pos + 1];

    	//Validate the options and command-line arguments
    	setCdRootDir(new File(cdroot_dir.trim()));
    	setLoadpointDir(new File(lp_dir.trim()));
   
    	System.out.println
    	("Update install registry code: " + installedCodeNeedsUpdating());
    	
    	System.out.println
    	("Installer's install registry code is current: " + installersInstallRegistryCodeIsCurrent());
    	
    	// Runs with the installer check enabled, so outside an installer it copies only when
    	// -force was given.
    	updateInstallRegistryCode();
    }
}
