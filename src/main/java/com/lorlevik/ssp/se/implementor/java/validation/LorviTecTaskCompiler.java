/*
 * Compiles the .xml files that getFiles finds in the development root's tasks folder, using the
 * Info*Engine TaskCompiler, and reports each result through the Ant project's log. compile drives
 * the run: setupEnvironment saves three system properties and points them at the tasks folder, a
 * fresh temporary codebase folder and the given classpath. compile then compiles each task by its
 * path relative to the tasks folder. restoreEnvironment deletes the temporary folder and puts the
 * saved properties back. The static fields carry state between these calls, so project must be set
 * before the helpers log, and setupEnvironment must run before restoreEnvironment.
 */
package com.lorlevik.ssp.se.implementor.java.validation;

import com.lorvitec.SAK.TaskCompiler;
import com.lorvitec.util.IEException;
import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.tools.ant.Project;

/**
 * Class to find and compile Info*Engine tasks.
 * 
 */
public class LorviTecTaskCompiler extends BIFMaster {
    /**
     * Saved values of the three properties, null when a property was unset; restoreEnvironment
     * clears any property whose saved value is null.
     */
    private static String oldTaskRoot = null;
    private static String oldTaskCodebase = null;
    private static String oldCompilerClassPath = null;
    private static final String TEMPLATEROOT = "com.lorvitec.taskProcessor.templateRoot";
    private static final String CODEBASE = "com.lorvitec.taskProcessor.codebase";
    private static final String CLASSPATH = "com.lorvitec.compiler.classpath";
    /**
     * Per-run temporary folder used as the task codebase; restoreEnvironment deletes it when it is
     * non-null.
     */
    private static File tempCompile = null;
    private static Project project = null;
    /**
     * Overall result, reset at the start of each compile call and set false by a failure in
     * compile, setupEnvironment or restoreEnvironment.
     */
    private static boolean successful = true;

    
    /**
     * Private constructor.
     */
    private LorviTecTaskCompiler() {
    }

    /**
     * Method to validate the Info*Engine task(s).
     * @param classpath - Classpath used by the Info*Engine task compiler
     * @param antProject - Ant project
     * @return True if all files could be validated successfully
     */
    public static boolean compile(String classpath, Project antProject) {
        // Stored first because the helper methods log through this static field.
        project = antProject;
        successful = true;
        File tasksFolder = null;
        String absoluteFilename = null;
        String relativeFilename = null;
        List<File> fileList = null;
        // Construct path
        String DEVROOT = get("wtdev");
        // Ensures one separator before "tasks", e.g. on Windows "C:\dev" becomes "C:\dev\" and the
        // folder becomes "C:\dev\tasks\".
        if (!(DEVROOT.endsWith("\\") || DEVROOT.endsWith("/"))) {
            DEVROOT = DEVROOT + File.separator;
        }
        tasksFolder = new File(DEVROOT + "tasks" + File.separator);
        project.log("Looking for tasks in = " + tasksFolder.getAbsolutePath(), Project.MSG_VERBOSE);
        // A missing tasks folder skips all work and returns true, since successful was just reset.
        if (tasksFolder.exists() && tasksFolder.isDirectory()) {
            project.log("Getting list of tasks.", Project.MSG_VERBOSE);
            fileList = getFiles(tasksFolder, ".xml");
            if (fileList.isEmpty()) {
                // Nothing to validate is not an error
                project.log("Tasks folder does not contain any files for validation.", Project.MSG_VERBOSE);
                return successful;
            } else {
                project.log("Found " + fileList.size() + " tasks.", Project.MSG_INFO);
                // restoreEnvironment is called below even when setup fails, so a partial setup is
                // undone.
                setupEnvironment(tasksFolder.getAbsolutePath(), classpath);
                if (successful) {
                	// Only if the environment is ok
                    TaskCompiler taskCompiler = new TaskCompiler();
                    for (File task : fileList) {
                        try {
                            absoluteFilename = task.getAbsolutePath();
                            // The task name is the path after the tasks folder prefix, e.g.
                            // "C:\dev\tasks\a\b.xml" gives "\a\b.xml", which becomes "/a/b.xml"
                            // after the replace; this assumes each listed file lies under
                            // tasksFolder.
                            relativeFilename = absoluteFilename.substring(tasksFolder.getAbsolutePath().length());
                            // Use forward slashes in the task name
                            relativeFilename = relativeFilename.replace('\\', '/');
                            if (relativeFilename.endsWith("/")) {
                                relativeFilename = relativeFilename.substring(0, relativeFilename.length() - 1);
                            }
                            // A failing task is logged and the loop moves on, so each task gets
                            // its own result line.
                            taskCompiler.compile(relativeFilename);
                            project.log("[OK] " + absoluteFilename, Project.MSG_INFO);
                        } catch (IEException e) {
                            successful = false;
                            // A missing message is logged as "null".
                            project.log("[IE-Error] " + absoluteFilename + " compiling failed!\n" + e.getMessage(), Project.MSG_ERR);
                            project.log("-", Project.MSG_ERR);
                        } catch (IOException e) {
                            successful = false;
                            project.log("[IO-Error] " + absoluteFilename + " compiling failed!\n" + e.getMessage(), Project.MSG_ERR);
                            project.log("-", Project.MSG_ERR);
                        }
                    }
                }
                // Delete temporary files and restore old environment!
                restoreEnvironment();
            }
        }
        project.log("-", Project.MSG_INFO);
        return successful;
    }

    /**
     * Method to restore the environment.
     */
    private static void restoreEnvironment() {
        try {
        	// Delete compile folder
            if (tempCompile != null) {
                // A failed delete only warns and leaves the result unchanged.
                if (!Tools.deleteDirectory(tempCompile)) {
                    project.log("Error while deleting Info*Engine compile directory!", Project.MSG_WARN);
                }
            }
        } catch (Exception e) {
            successful = false;
            project.log("Exception while deleting Info*Engine compile directory!\n" + e.getLocalizedMessage(), Project.MSG_ERR);
        }
        // Still runs when the deletion threw, so the properties are reset either way.
        try {
        	// Restore old environment
            if (oldTaskRoot != null) {
                System.setProperty(TEMPLATEROOT, oldTaskRoot);
            } else {
                System.clearProperty(TEMPLATEROOT);
            }
            if (oldTaskCodebase != null) {
                System.setProperty(CODEBASE, oldTaskCodebase);
            } else {
                System.clearProperty(CODEBASE);
            }
            if (oldCompilerClassPath != null) {
                System.setProperty(CLASSPATH, oldCompilerClassPath);
            } else {
                System.clearProperty(CLASSPATH);
            }
            project.log("Restoring the environment completed.", Project.MSG_VERBOSE);
        } catch (Exception e) {
            successful = false;
            project.log("Error: Restoring the environment failed! \n" + e.getLocalizedMessage(), Project.MSG_ERR);
        }
    }

    /**
     * Method to setup a new environment to compile the tasks.
     * @param taskRootDirectory - Path to the root folder of all Info*Engine tasks
     * @param classpath - Classpath used by the Info*Engine task compiler
     */
    private static void setupEnvironment(String taskRootDirectory, String classpath) {
        // Set task root directory and codebase to a temporary folder!
        project.log("Starting environment setup.", Project.MSG_VERBOSE);
        try {
        	// Save old environment
            oldTaskRoot = System.getProperty(TEMPLATEROOT);
            oldTaskCodebase = System.getProperty(CODEBASE);
            oldCompilerClassPath = System.getProperty(CLASSPATH);
            // Set new environment
            // Step 1: TemplateRoot
            System.setProperty(TEMPLATEROOT, taskRootDirectory);
            // Step 2: codebase
            String bifTemp = get("compileSource.dest");
            File tempFolder = new File(bifTemp);
            // The nanoTime suffix gives each run its own folder name; if mkdir fails the method
            // returns with TEMPLATEROOT already changed, which restoreEnvironment still resets.
            tempCompile = new File(tempFolder, "ieCompile_" + System.nanoTime());
            if (!tempCompile.mkdir()) {
                successful = false;
                project.log("temp folder creation failed! " + tempCompile.getAbsolutePath(), Project.MSG_ERR);
                return;
            }
            project.log("Using temp folder = " + tempCompile.getAbsolutePath(), Project.MSG_VERBOSE);
            System.setProperty(CODEBASE, tempCompile.getAbsolutePath());
            // Step 3: CLASSPATH
            project.log("Classpath =\n" + classpath, Project.MSG_VERBOSE);
            System.setProperty(CLASSPATH, classpath);
            project.log("Setup of the environment for the Info*Engine task compiler completed.", Project.MSG_VERBOSE);
        } catch (Exception e) {
            successful = false;
            project.log("Error: Setting up the environment for the Info*Engine task compiler failed! \n" + e.getLocalizedMessage(), Project.MSG_ERR);
        }
    }
}
