/*
 * Copies a named list of files from a source directory into a destination directory, optionally
 * keeping the replaced destination files as backups. The two String overloads and the short File
 * overload all lead into the five-argument File overload. That overload validates its input,
 * records everything in static fields, and then runs backupFiles, makeToDir, copyFiles and
 * replaceFiles in that order; the private helpers take their input only from those fields. Every
 * public entry point is static synchronized, so one copy runs at a time and the shared fields are
 * not overwritten mid-copy. When backups are made, new content is staged as ".new" files and
 * renamed into place only after every copy has succeeded.
 */
package com.lorlevik.ssp.se.implementor.java.utilities.register;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Copies the installation registry code files from one directory to another, optionally
 * backing up the files already present in the destination directory.
 */
public final class InstallationRegistryFileCopyUtility {

    /**
     * Read once at class load; when true, copyFile logs each copy to standard output and creates
     * the target's parent directory first.
     */
    private static final boolean inAnInstaller_	= IAConstants.inAnInstaller();

    /**
     * Backup names are the destination path plus the optional version tag plus this suffix, e.g.
     * "a.jar" with version "2" becomes "a.jar.ver_2.backup", and without a version "a.jar.backup".
     */
    private static final String BACKUP_EXT  = ".backup";
    /**
     * Staging suffix used only when existing destination files are being backed up;
     * moveNewFilesIntoPlace later renames "a.jar.new" to "a.jar".
     */
    private static final String NEW_EXT 	= ".new";

    private static File fromDir_ = null;

    private static File toDir_ = null;

    private static boolean backupRequested_ = false;
    /**
     * Set by backupFiles and read by copyFiles and both replace steps; it decides whether copies
     * are staged as ".new" files or written straight over the destination.
     */
    private static boolean thereAreExistingFilesToBackup_ = false;
    
    private static String[] fileListToCopy_ = null;
    /**
     * Either empty or ".ver_" plus the caller's version string, inserted between a file name and
     * BACKUP_EXT.
     */
    private static String backupVersion_ = "";

    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private InstallationRegistryFileCopyUtility() throws IAException {
    }
    
    public static synchronized void copyInstallRegistryCodeFiles( final String from_dir,
                                                                  final String to_dir,
                                                                  final String[] files_to_copy,
                                                                  final boolean backup_to_dir
                                                                 ) throws IAException {
        // A null backup version means backups carry no version tag.
        copyInstallRegistryCodeFiles(from_dir, to_dir, files_to_copy, backup_to_dir, null);
    }
    public static synchronized void copyInstallRegistryCodeFiles( final String from_dir,
                                                                  final String to_dir,
                                                                  final String[] files_to_copy,
                                                                  final boolean backup_to_dir,
                                                                  final String backup_version
                                                                 ) throws IAException {
        // Blank or whitespace-only directory strings are rejected before any File is built; each
        // check throws IAException with its own resource key.
        if( from_dir == null || from_dir.trim().equals("") ) {
        	throw new IAException(instassmResource.class.getName(), "37", null);
        }
        if( to_dir == null || to_dir.trim().equals("") ) {
        	throw new IAException(instassmResource.class.getName(), "38", null);
        }
        if( files_to_copy == null || files_to_copy.length == 0 ) {
        	throw new IAException(instassmResource.class.getName(), "39", null);
        }
        // The source directory is checked here as well, so a bad path fails before the File
        // overload sets any other state.
        fromDir_ = new File(from_dir).getAbsoluteFile();
        if (!fromDir_.isDirectory()) {
        	throw new IAException(instassmResource.class.getName(), "40", new Object[] { fromDir_ });
        }
        copyInstallRegistryCodeFiles( new File(from_dir),
                				 	  new File(to_dir),
                				 	  files_to_copy,
                				 	  backup_to_dir,
                				 	  backup_version
                				 	);
    }

    public static synchronized void copyInstallRegistryCodeFiles( final File from_dir,
                                                                  final File to_dir,
                                                                  final String[] files_to_copy,
                                                                  final boolean backup_to_dir
                                                                 ) throws IAException {
    	copyInstallRegistryCodeFiles(from_dir, to_dir, files_to_copy, backup_to_dir, null);
    }
    public static synchronized void copyInstallRegistryCodeFiles( final File from_dir,
                                                                  final File to_dir,
                                                                  final String[] files_to_copy,
                                                                  final boolean backup_to_dir,
                                                                  final String backup_version
                                                                 ) throws IAException {
        if( from_dir == null ) {
        	throw new IAException(instassmResource.class.getName(), "41", null);
        }
        if( to_dir == null ) {
        	throw new IAException(instassmResource.class.getName(), "42", null);
        }
        if( files_to_copy == null || files_to_copy.length == 0 ) {
			throw new IAException(instassmResource.class.getName(), "39", null);
        }
        // The error raised just below reports the absolute path held in fromDir_.
        fromDir_ = from_dir.getAbsoluteFile();
        if( !from_dir.isDirectory() ) {
        	throw new IAException(instassmResource.class.getName(), "40", new Object[] { fromDir_ });
        }
        toDir_ = to_dir.getAbsoluteFile();
        fileListToCopy_ = files_to_copy;
        backupRequested_ = backup_to_dir;
        // Cleared on every call so that a run without backups, following a run with backups,
        // copies directly over destination files instead of staging ".new" files.
        thereAreExistingFilesToBackup_ = false;
		// A null or blank version gives "", so names end in ".backup"; version "5" gives ".ver_5",
		// so names end in ".ver_5.backup".
		backupVersion_ = (backup_version == null || backup_version.trim().equals("") ) ? "" : ".ver_" + backup_version;

        // The order matters: backups are checked while the destination may not exist yet, the
        // directory is created before any copy, and renames happen only after every file is
        // copied, so a missing source file stops the run before any existing destination file is
        // renamed.
        try {
            backupFiles();
            makeToDir(toDir_);
            copyFiles();
            replaceFiles();
        }catch( IAException iae ){
            throw iae;
        }catch( Exception e ){
            throw new IAException("" + e);
        }  
    }

    /**
     * Does nothing if the path is already a directory; a non-directory in the way, or a failed
     * mkdirs, raises error "43" with the path.
     */
    private static void makeToDir(File new_dir) throws IAException {
        if( !new_dir.isDirectory() ) {
            if( new_dir.exists() || !new_dir.mkdirs() ) {
                throw new IAException(instassmResource.class.getName(), "43", new Object[] { new_dir.getAbsolutePath() });
            }
        }            
    }
    
    /**
     * Runs only when a backup was requested and the destination already is a directory. For each
     * listed name it requires any existing destination file to be writable, and it deletes a stale
     * backup of the same name even for names not present yet, failing with "45" if that backup
     * survives.
     */
    private static void backupFiles() throws Exception {
        if( !backupRequested_ ){
            return;
        }
        boolean backup_files = false;
        if( toDir_.isDirectory() ) {
            for( int i = 0; i < fileListToCopy_.length; i++ ){
                File to_file = new File(toDir_, fileListToCopy_[i]);
                // One existing file is enough to switch the whole run into staged mode.
                if( to_file.exists() ) {
                    backup_files = true;
                    if( !to_file.canWrite() ) {
                        throw new IAException(instassmResource.class.getName(), "44", new Object[] { to_file.getAbsolutePath() });                        
                    }
                }
                File old_backup = new File(to_file.toString() + backupVersion_ + BACKUP_EXT);
    			if( old_backup.exists() ) {
    			    old_backup.delete();
    			}
    			if( old_backup.exists() ){
                	throw new IAException(instassmResource.class.getName(), "45", new Object[] {old_backup});
    			}
            }
        }
        thereAreExistingFilesToBackup_ = backup_files;
        if( thereAreExistingFilesToBackup_ ) {
            System.err.println("Destination directory will be backed up.");
        }
    }

    /**
     * Each source file must exist, else "46". In staged mode the copy goes to a fresh ".new" file
     * beside the destination; otherwise any existing destination file is deleted first and then
     * overwritten directly, with "45" if deletion fails.
     */
    private static void copyFiles() throws Exception {
        for( int i = 0; i < fileListToCopy_.length; i++ ){
            File from_file = new File(fromDir_, fileListToCopy_[i]);
            if( !from_file.exists() ) {
            	throw new IAException(instassmResource.class.getName(), "46", new Object[] { from_file.getAbsolutePath() });
            }
            File to_file = new File(toDir_, fileListToCopy_[i]);
            File new_file = to_file;
            if( thereAreExistingFilesToBackup_ ) {
				new_file = new File(to_file.toString() + NEW_EXT);
				if( new_file.exists() ) {
				    new_file.delete();
				}
				// The result of delete is not used; success is judged by whether the file still
				// exists afterwards.
				if( new_file.exists() ){
                	throw new IAException(instassmResource.class.getName(), "45", new Object[] {new_file});
				}
            }
            else {
                if( new_file.exists() ){
                    System.err.println("Removing previous file: " + new_file + ".");
                    new_file.delete();
                    if( new_file.exists() ){
                	    throw new IAException(instassmResource.class.getName(), "45", new Object[] {new_file});
                    }
                }
            }
            copyFile(from_file, new_file);
        }
    }
    
    
    /**
     * Has an effect only in staged mode; all existing files are renamed away first so the ".new"
     * files can take their names.
     */
    private static void replaceFiles() throws Exception {
        moveExistingToBackups();
        moveNewFilesIntoPlace();
    }
    
    private static void moveExistingToBackups() throws Exception {
        if( thereAreExistingFilesToBackup_ ) {
            for( int i = 0; i < fileListToCopy_.length; i++ ){
				File to_file = new File(toDir_, fileListToCopy_[i]);
                if( to_file.exists() ) {
					File backup_file = new File(to_file.toString() + backupVersion_ + BACKUP_EXT);
                    System.err.println("Backing up " + to_file + " to " + backup_file + ".");
                    // The rename result is ignored; the file still being present afterwards is
                    // what signals failure, reported as "47".
                    to_file.renameTo(backup_file);
                    if( to_file.exists() ){
                    	throw new IAException(instassmResource.class.getName(), "47", new Object[] {to_file});
                    }
                }
            }
        }
    }
    
	private static void moveNewFilesIntoPlace() throws Exception {
        if( thereAreExistingFilesToBackup_ ) {
            for( int i = 0; i < fileListToCopy_.length; i++ ){
                File to_file = new File(toDir_, fileListToCopy_[i]);
                File new_file = new File(to_file.toString() + NEW_EXT);
                // Names whose ".new" file is absent are skipped silently.
                if( new_file.exists() ){
                    System.err.println("Moving " + new_file + " to " + to_file + ".");
                    new_file.renameTo(to_file);
                    if( new_file.exists() ){
                    	throw new IAException(instassmResource.class.getName(), "47", new Object[] {new_file});
                    }                    
                }
            }
        }
    }
    
    /**
     * Streams the bytes through an 8192-byte buffer until read returns -1; the nested finally
     * blocks close the output and then the input even when a write fails. The target then gets the
     * source's modification time.
     */
    private static void copyFile( final File fromFile,
    							  final File toFile
    							) throws IOException, IAException {
        
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
    	if( inAnInstaller_ ) {
    		System.out.println( "Copying " + fromFile.getAbsolutePath() + " to " + toFile.getAbsolutePath() + ".");
        	// Lets a listed name with a subdirectory part create that directory under the
        	// destination; outside an installer such a parent must already exist.
        	makeToDir(toFile.getParentFile());
    	}
    	FileInputStream fin = new FileInputStream(fromFile);
    	try {
    		FileOutputStream fout = new FileOutputStream(toFile);
    		try {
    			byte[] buffer = new byte[8192];
    			int bytesRead;
    			while ((bytesRead = fin.read(buffer)) != -1) {
    				fout.write(buffer, 0, bytesRead);
    			}
    		} finally {
    			fout.close();
    		}
    	} finally {
    		fin.close();
    	}
		toFile.setLastModified(fromFile.lastModified());
    }

    /**
     * Fewer than three arguments, or a first argument that starts with "-" but is not
     * --backupToDir in any letter case, prints the usage and exits with status 1.
     */
    public static void main(String[] args) throws Exception {
        if( args.length < 3 || (args.length != 0 && args[0].startsWith("-") && !args[0].equalsIgnoreCase("--backupToDir")) ) {
            System.err.println("");
            System.err.println("Usage: " + InstallationRegistryFileCopyUtility.class.getName() + " [--backupToDir] from_dir to_dir file...");
            System.err.println("");
            System.exit(1);;
        }
        int pos = 0;
        boolean backup_to_dir = false;
        // With the flag present everything shifts by one: "--backupToDir a b x.jar" gives from
        // "a", to "b" and files ["x.jar"].
        if( args[0].equalsIgnoreCase("--backupToDir") ) {
        	++pos;
            backup_to_dir = true;
        }
        ArrayList files_to_copy = new ArrayList(1);
        for (int i = pos + 2; i < args.length; i++) {
			files_to_copy.add( args[i] );
        }
        copyInstallRegistryCodeFiles(args[pos], args[pos + 1], (String[])(files_to_copy.toArray(new String[0])), backup_to_dir);
    }
       
}
