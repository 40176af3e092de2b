/*
 * Ant task that records each executed target by appending one line, "<name.version>.<targetName>",
 * to <name.version>-targetsExecuted.txt in the OS temp directory. For example, name.version
 * "comp-1.0" and target "compile" give the line "comp-1.0.compile". Failures never stop the build:
 * a short notice goes to the log and the stack trace goes to the debug level.
 */
package com.lorlevik.ssp.se.implementor.java.sdk;

import com.lorlevik.ssp.se.implementor.java.utilities.Tools;
import com.lorlevik.ssp.se.implementor.java.utilities.tasks.BIFTask;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Tracks targets that have been executed in a file called
 * <name>-targetsExecuted.txt in the temp directory.
 *
 * @see com.lorlevik.ssp.se.implementor.java.utilities.tasks.BIFTask
 *
 */
public class ExecutedTarget extends BIFTask {

    String TARGETNAME;

    public void setTargetName(String targetName) {
        this.TARGETNAME = targetName;
    }

    @Override
    public void execute() {
        try {
            String name = get("name.version");
            String osTemp = Tools.getTempDirectory();
            File tempTargetFile = new File(osTemp, name + "-targetsExecuted.txt");
            // The true flag opens the file in append mode, so lines from earlier targets and runs
            // are kept.
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(tempTargetFile, true));
            bufferedWriter.write(name + "." + TARGETNAME);
            bufferedWriter.newLine();
            bufferedWriter.close();
        } catch (Exception e) {
            BIFLogger.writeline("Error saved in debug log.");
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
        }
    }
}
