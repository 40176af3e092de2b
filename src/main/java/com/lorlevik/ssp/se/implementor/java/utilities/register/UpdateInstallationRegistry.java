/*
 * Parses command-line options and registry file paths, then either loads each file and saves it to
 * the registry directory or deletes it, and finally rebuilds the registry from the files present.
 * Before handling any file, main configures IAConstants either from the Windchill properties or
 * from an explicit install directory. In remove mode, each listed file's counterpart under the
 * other of the "installer" and "codebase" trees is removed too. getCommandLineArguments produces
 * an option list that main accepts for the current install root. updateInstallationRegistry gives
 * programmatic callers the rebuild step alone, preceded by a refresh of the registry code.
 */
package com.lorlevik.ssp.se.implementor.java.utilities.register;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import wt.util.WTMessage;
import wt.util.version.WindchillVersion;

/**
 * Installs or removes installation registry files (.ia, .loc and .tp files) and rebuilds the
 * installation registry from the files found in the registry directory.
 */
public class UpdateInstallationRegistry {
    
    private static final String INCOMPLETE_OPT = "--incomplete";
    private static final String OK_IF_NO_ASSMS = "--okIfNoAssemblies";
    private static final String INSTALL_DIR    = "--installDirectory";
    private static final String IS_WINDCHILL_ROOT    = "--isWindchillRoot";
    private static final String IS_REMOVE_REGISTRY_FILES    = "--removeRegistryFiles";
    /**
     * Options are matched ignoring case; an argument that is empty or only whitespace equals this
     * after trimming and is skipped.
     */
    private static final String NO_OP = "";

    /**
     * Builds arguments for main that name the current install root and add each requested flag; it
     * never adds --removeRegistryFiles, so the result always selects install mode. For example
     * (true, false, true) gives ["--installDirectory=<root>", "--isWindchillRoot",
     * "--incomplete"].
     */
    public static String[] getCommandLineArguments(final boolean is_windchill_root,
                                                   final boolean ok_if_no_assm,
                                                   final boolean set_incomplete
                                     ) throws IAException {
        final ArrayList arg_list = new ArrayList(5);
        arg_list.add( INSTALL_DIR + "=" + IAConstants.getInstallRoot().toString() );
        if ( is_windchill_root ) {
            arg_list.add( IS_WINDCHILL_ROOT );
        }
        if ( ok_if_no_assm ) {
            arg_list.add( OK_IF_NO_ASSMS );
        }
        if ( set_incomplete ) {
            arg_list.add( INCOMPLETE_OPT );
        }
        return (String[])arg_list.toArray(new String[arg_list.size()]);
    }

    /**
     * Any number of .ia, .loc, or .tp files together with the options --incomplete, --okIfNoAssemblies,
     * --installDirectory=directory, --isWindchillRoot and --removeRegistryFiles.
     */
    public static void main(String[] args) {
        // Errors are counted across all arguments rather than stopping at the first, so a single
        // run reports every bad argument before the usage line.
        try {
            boolean incomplete = false;
            int errors = 0;
            boolean ok_if_no_assms = false;
            File install_dir = null;
            boolean is_windchill_root = false;
            boolean is_remove_registry_files = false;
            ArrayList file_list = new ArrayList();
            for( int i = 0; i < args.length; i++ ) {
                if( args[i].equalsIgnoreCase(INCOMPLETE_OPT) ) {
                    incomplete = true;
                }
                else if( args[i].equalsIgnoreCase(OK_IF_NO_ASSMS) ) {
                    ok_if_no_assms = true;
                }
                else if( args[i].equalsIgnoreCase(IS_WINDCHILL_ROOT) ) {
                    is_windchill_root = true;
                }
                else if( args[i].equalsIgnoreCase(IS_REMOVE_REGISTRY_FILES) ) {
                    is_remove_registry_files = true;
                }
                else if( args[i].trim().equalsIgnoreCase(NO_OP) ) {
                        // do nothing
                }
                else if( args[i].trim().toLowerCase().startsWith(INSTALL_DIR.toLowerCase()) ) {
                    if( args[i].trim().indexOf("=") == -1 ) {
                        ++errors;
                        System.err.println("The " + INSTALL_DIR + " option is missing the directory value: '"+args[i]+"'");
                        continue;
                    }
                    // Skips the option name and the "=": "--installDirectory=dir" yields "dir",
                    // taken from index 19 onward.
                    final String install_dir_path = args[i].trim().substring(INSTALL_DIR.length() + 1).trim();
                    if( install_dir_path.length() == 0 ) {
                        ++errors;
                        System.err.println("The " + INSTALL_DIR + " option is missing the directory value: '"+args[i]+"'");
                    }
                    // A relative path is resolved against the working directory; if the option
                    // repeats, the last value wins.
                    install_dir = new File(install_dir_path).getAbsoluteFile();
                    if( !install_dir.isDirectory() ) {
                        ++errors;
                        System.err.println("The " + INSTALL_DIR + " option is not a directory: '" + install_dir + "'");
                    }
                }
                else if( args[i].startsWith("-") || args[i].trim().equals("") ) {
                    ++errors;
                    System.err.println("Invalid option '"+args[i]+"'.");
                }
                else {
                    // Any other argument is a registry file path; a missing file counts as an
                    // error rather than ending the loop.
                    File f = new File(args[i]);            
                    if( !f.exists() ) {
                        System.err.println("The file '" + f + "' does not exist.");
                        ++errors;
                    }
                    else {
                        file_list.add(f);            
                    }
                }            
            }
            // Exits with status -1 after the usage line; no file has been installed or removed at
            // this point.
            if( errors > 0 ) {
                System.err.println(
                   "   Usage: " + UpdateInstallationRegistry.class.getName() + 
                    " {" + INCOMPLETE_OPT + "}" +
					" {" + OK_IF_NO_ASSMS + "}" +
					" {" + INSTALL_DIR + "=directory}" +
					" {" + IS_WINDCHILL_ROOT + "}" +
                    " [files]"
                  );
                System.exit(-1);
            }
            // Without --installDirectory, the configuration comes from the Windchill properties
            // and the run is treated as a Windchill root regardless of --isWindchillRoot. With
            // that option, the flag chooses between a Windchill root and a third-party product
            // whose registry directory is derived from the given directory.
            if (install_dir == null) {
                IAConstants.initFromWtProperties();
                is_windchill_root = true;
                install_dir = IAConstants.getInstallRoot();              
            }
            else {
                if (is_windchill_root) {
                    IAConstants.initFromWindchillRootDir(install_dir);
                }
                else {
                    IAConstants.initFor3rdPartyProduct(IAConstants.getStandardRegistryDirFromLoadPoint(install_dir));
                } 
            }
            
            // Done before the loop so that counterpart files are deleted along with the listed
            // ones.
            if (is_remove_registry_files) {
                addOtherRegistryLocation(file_list);
            }
                        
            // The first failure jumps to the outer catch and exits with -1, so later files and the
            // rebuild are skipped.
            for( Iterator i = file_list.iterator(); i.hasNext(); ) {
                File f = (File)i.next();
                if (is_remove_registry_files) {
                    remove(f);
                }
                else {
                    install(f,incomplete);
                }
            }
            // The rebuild runs directly in this process, without the registry-code refresh that
            // updateInstallationRegistry performs.
            updateInstallationRegistryInProcess(ok_if_no_assms);
            // Version reporting happens only for a Windchill root, and any Throwable from it is
            // swallowed so it cannot change the exit status.
            try {
                if (is_windchill_root) {
                    WindchillVersion.reportOnInstall();
                }
            }
            catch( Throwable t ) {
                // failures while reporting the version are ignored
            }
            System.exit(0);
        }
        catch( Throwable t ) {
            t.printStackTrace();
            System.exit(-1);
        }
    }

    
	/**
	 * For each file whose canonical path contains "installer", the counterpart path has every
	 * "installer" replaced by "codebase", and the other way round for "codebase"; "installer" is
	 * tested first. A counterpart is added only if it exists and its path is not already
	 * collected, e.g. ".../installer/reg/a.ia" adds ".../codebase/reg/a.ia" once.
	 */
	private static void addOtherRegistryLocation(ArrayList<File> file_list) throws IOException {
		List<File> others = new ArrayList<>();
		List<String> paths = new ArrayList<>();
		for (File file : file_list) {
			paths.add(file.getCanonicalPath());
		}
		for (File file : file_list) {
			File otherFile = null;
			if (file.getCanonicalPath().contains("installer")) {
				otherFile = new File(file.getCanonicalPath().replace("installer", "codebase"));
			} else if (file.getCanonicalPath().contains("codebase")) {
				otherFile = new File(file.getCanonicalPath().replace("codebase", "installer"));
			}
			if (otherFile == null || !otherFile.exists() || paths.contains(otherFile.getPath())) {
				continue;
			}
			others.add(otherFile);
			// Recording the added path stops two listed files from adding the same counterpart
			// twice.
			paths.add(otherFile.getPath());
		}
		// Counterparts are appended after the loop, so the list is not changed while it is being
		// iterated.
		file_list.addAll(others);
	}

    
    /**
     * Updates the installation registry code and then updates the registry, out of process when running
     * in an installer whose installation registry code is not current, otherwise in process.
     */
    public static void updateInstallationRegistry() throws IAException {
        updateInstallationRegistry(false);
    }
    
    /**
     * The out-of-process branch always throws, so inside an installer whose registry code is still
     * not current this method fails after the refresh.
     */
    public static void updateInstallationRegistry(final boolean okay_if_no_assemblies) throws IAException {
        InstallationRegistryCodeManager.updateInstallRegistryCode();        
        if (IAConstants.inAnInstaller() && !InstallationRegistryCodeManager.installersInstallRegistryCodeIsCurrent()) {
            updateInstallationRegistryOutOfProcess(okay_if_no_assemblies);
        }
        else {
            updateInstallationRegistryInProcess(okay_if_no_assemblies);
        }
    }
        
    /**
     * Builds the installation registry from the installed locales, temp patches and assemblies that are
     * found and writes it to the local file. Fails when no assemblies are found, unless
     * okay_if_no_assemblies is set.
     */
    public static void updateInstallationRegistryInProcess(final boolean okay_if_no_assemblies) throws IAException {
        // Starts from an empty registry and fills it only from the locale, temp patch and assembly
        // files found now.
        final InstallationRegistry iareg = new InstallationRegistry();
        IAConstants.ensureRegistryDirExists();
        InstalledLocale[] found_locales = InstalledLocale.findInstalledLocales();
        for( int i = 0; i < found_locales.length; i++ ) {
            iareg.addLocale(found_locales[i]);
        }
        InstalledTempPatch[] found_tps = InstalledTempPatch.findInstalledTempPatches();
        for( int i = 0; i < found_tps.length; i++ ) {
            iareg.addTempPatch(found_tps[i]);
        }
        InstalledAssembly[] found_ias = InstalledAssembly.findInstalledAssemblies();
        // The check comes after locales and temp patches are added but before anything is written,
        // so a failure here never reaches writeToLocalFile.
        if( found_ias.length == 0 && !okay_if_no_assemblies ) {
            throw new IAException(instassmResource.class.getName(), "17", new Object[] { ".ia", IAConstants.getRegistryDir(false) });
        }
        for( int i = 0; i < found_ias.length; i++ ) {
            iareg.addAssembly(found_ias[i]);
        }
        iareg.writeToLocalFile();
    }
    
	/**
	 * Updating the registry out of process is not supported; this always throws.
	 */
    private static void updateInstallationRegistryOutOfProcess(final boolean okay_if_no_assemblies) throws IAException {
        throw new IAException("There is no support in this class for updating the installation registry out of process.");
    }
    
    /**
     * The kind is chosen by comparing the lower-cased file name against the extension constants in
     * IAConstants, in the order locale, temp patch, assembly; each kind prints a localized message
     * naming it, and any other extension fails with "26". Only assemblies use the incomplete flag,
     * which is stored inverted through setComplete.
     */
    private static void install(final File file,
                                final boolean incomplete
                               ) throws IAException {
        if( !file.exists() ) {
            throw new IAException(instassmResource.class.getName(), "21", new Object[] { file });                
        }
        XmlFragment xf;
        if (file.getName().toLowerCase().endsWith(IAConstants.LOCALE_EXT) ) {
            final InstalledLocale il = new InstalledLocale( file );
            xf = il;
            WTMessage message = new WTMessage(instassmResource.class.getName(), "27", new Object[] {il.getName()});        	
            System.err.println( message.getLocalizedMessage() );        	
        }
        else if (file.getName().toLowerCase().endsWith(IAConstants.TEMP_PATCH_EXT) ) {
            final InstalledTempPatch itp = new InstalledTempPatch( file );
            xf = itp;
            WTMessage message = new WTMessage(instassmResource.class.getName(), "28", new Object[] {itp.getName()});        	
            System.err.println( message.getLocalizedMessage() );        	
        }
        else if (file.getName().toLowerCase().endsWith(IAConstants.INSTALLED_ASSEMBLY_EXT) ) {
            final InstalledAssembly ia = new InstalledAssembly( file );
            xf = ia;
            WTMessage message = new WTMessage(instassmResource.class.getName(), "22", new Object[] {ia.getReleaseId().getAssemblyId()});        	
            System.err.println( message.getLocalizedMessage() );        	
            ia.setComplete( !incomplete );
        }
        else {
            throw new IAException(instassmResource.class.getName(), "26", new Object[] { file });
        }
        xf.saveToRegistryDir();    
    }
    
    /**
     * A null or missing file fails with "21"; a file that exists but cannot be deleted fails with
     * a message naming it, which main turns into exit status -1.
     */
    private static void remove(final File file) throws IAException {
        if( file == null || !file.exists() ) {
            throw new IAException(instassmResource.class.getName(), "21", new Object[] { file });                
        }
        if( !file.delete() ) {
            throw new IAException("The file '" + file + "' could not be deleted.");
        }
    }

}
