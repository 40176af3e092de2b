/*
 * Works out where WT_HOME lives and prepares the log location for a run. It first reads the
 * buildvia property, then wtTarget, then wthome, then the WT_HOME property, and finally the
 * WT_HOME environment variable. If no location is found, or the one found has neither
 * declarations.xconf nor codebase, execution returns an installation error text. Otherwise it
 * creates a log folder under that location's buildlogs directory and stores bifLogFolder, logLoc
 * and timeStamp for later steps. The instance execute method only prints usage guidance and ends
 * the JVM.
 */
package com.lorlevik.ssp.se.implementor.java.sdk;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Tests for <WT_HOME> and uses installation mode to resolve logging location
 * and sets the log name.
 *
 */
public class ConfigureLog extends BIFMaster {

    /**
     * Shared static state, overwritten on every execution call; the local variable of the same
     * name in retrieveWTHOME hides it.
     */
    private static String WTHOME = "";

    /**
     * Falls back from the WT_HOME property to the WT_HOME environment variable; returns null when
     * neither is set.
     */
    private static String retrieveWTHOME() {
        String WTHOME = get("WT_HOME");
        if (WTHOME == null) {
            WTHOME = System.getenv("WT_HOME");
        }
        return WTHOME;
    }

    public static String execution(String name) {
        // A buildvia value is kept as the location unless wtTarget is also set, in which case the
        // trimmed wtTarget replaces it.
        WTHOME = get("buildvia");
        try {
            String wtTarget = get("wtTarget");
            if (wtTarget != null) {
                if (WTHOME != null) {
                    WTHOME = wtTarget.trim();
                }
            }
            if (WTHOME == null) {
                WTHOME = get("wthome");
            }
        } catch (Exception e) {
            // If any lookup above throws, only the WT_HOME property and the environment are tried.
            if (WTHOME == null) {
                WTHOME = retrieveWTHOME();
            }
        }
        // The same fallback applies on the normal path when none of the earlier properties gave a
        // value.
        if (WTHOME == null) {
            WTHOME = retrieveWTHOME();
        }
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(System.currentTimeMillis()));
        // The pattern puts the largest unit first, so folder names built from it sort in time
        // order.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(c.getTime());
        String mode = get("sdkMode");
        // sdkMode must be set, or toUpperCase fails; for example name "Build" with mode
        // "installComp" gives "Build-INSTALLCOMP".
        String logName = name + "-" + mode.toUpperCase();
        // A location counts as valid when either marker exists; both must be missing for the error
        // branch.
        if (WTHOME == null || (!(new File(WTHOME, "declarations.xconf").exists()) && !(new File(WTHOME, "codebase").exists()))) {
            System.out.println("ERROR");
            StringBuffer finalError = new StringBuffer(" \n");
            finalError.append("\n====================================================================\n");
            finalError.append("===================    Installation Error LOG    ===================\n");
            finalError.append("====================================================================\n");
            finalError.append("Installation will not continue due to the following errors:\n");
            finalError.append(" - Location of WT_HOME cannot be found or does not exist. \n");
            finalError.append("\nIf Windchill is not available on this system, please supply the remote"
                    + "\nlocation using the buildvia and wtTarget properties.");
            finalError.append("\n");
            finalError.append("\n");
            // Even on failure, logLoc is set under compileSource.dest so the error can still be
            // logged somewhere.
            put("logLoc", get("compileSource.dest") + File.separator + logName);
            return finalError.toString();
        } else {
            File buildLogs = new File(WTHOME, "buildlogs");
            // mkdir creates only the last level and its result is ignored; an existing folder is
            // fine.
            buildLogs.mkdir();
            String parent = get("parentLogFolder");
            // In installComp mode a parentLogFolder replaces buildlogs as the parent, though
            // buildlogs has already been created.
            if (mode.equalsIgnoreCase("installComp") && parent != null) {
                buildLogs = new File(parent);
            }
            String includes = timestamp + "--";
            // installComp drops the timestamp prefix; other modes get folders such as
            // "<timestamp>--Build-INSTALLCOMP".
            if (mode.equalsIgnoreCase("installComp")) {
                includes = "";
            }
            File bifLogFolder = new File(buildLogs, includes + logName);
            bifLogFolder.mkdir();
            // The log file takes the same name as the folder's logName part and sits inside that
            // folder.
            String logLoc = bifLogFolder.getAbsolutePath() + File.separator + logName;

            put("bifLogFolder", bifLogFolder.getAbsolutePath());
            put("logLoc", logLoc);
            put("timeStamp", timestamp);
        }

        // An empty string tells the caller that setup succeeded.
        return "";
    }

    /**
     * Builds guidance text from fragments, each passed through Tools.formatString with 70, prints
     * it, and exits with status 0.
     */
    public void execute() {
        StringBuffer ERRORLOGGER = new StringBuffer(Tools.formatString("\n"
                + " - build.xml is no longer used to execute the BIF."
                + " The BIF now uses the standard Java jar execution method to deploy."+"\n", 70));
        ERRORLOGGER.append(Tools.formatString("\n - component.xml was not found in "
                + System.getProperty("user.dir") + " directory. "
                + "The present working directory (PWD) should be set to the location of <DEV_ROOT>.\n\n", 70));
        ERRORLOGGER.append(Tools.formatString("   The BIF can be executed from a global location"
                + " by providing the path of the SDK in java command. EX: java -jar D:\\BIFSDK-2.1.x.x.jar\n\n", 70));
        ERRORLOGGER.append(Tools.formatString("   If the PWD is currently set to <DEV_ROOT>, ensure that component.xml is avaiable.", 70));
        System.out.println(ERRORLOGGER.toString());
        System.exit(0);
    }

}
