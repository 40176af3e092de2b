/*
 * Empties the ActiveViewLink and TableViewDescriptor tables by writing a delete-and-commit script
 * to a temporary file in BIFMaster.BIFTEMP and running it through a SQLCommandTool. initialize
 * must run before the script so the error codes and the cleanup, fail-on-error and exclusion
 * settings are in place. On failure the script is recorded as failed, removed from the installed
 * SQL package properties and possibly deleted. setErrorProperties then publishes the failed and
 * deleted lists. All settings and result buffers are static, so every instance shares them.
 */
package com.lorlevik.ssp.se.implementor.java.sql;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.sql.scriptRunner.SQLCommandTool;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;
import com.lorlevik.ssp.se.implementor.java.utilities.tasks.BIFTask;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

public class jdbcRefreshTable extends BIFTask {
  /**
   * Static, so a value set on one instance applies to every later run of any instance in the same
   * JVM.
   */
  protected static String               IGNOREDBERRORCODES = "";
  protected static ArrayList<String>    SQLLIST            = new ArrayList<String>();
  protected static String               MODE               = "Generated";
  protected static String               SQLPATH            = "";
  protected static ArrayList<String>    EXCLUDE            = new ArrayList<String>();
  protected static boolean              CLEANFAILEDFILES   = true;
  protected static boolean              SQLFAILONERROR     = true;
  /**
   * Comma-terminated list of deleted script paths, never reset here, so entries build up across
   * executions.
   */
  protected static StringBuffer         DELETEDSQLS        = new StringBuffer("");
  protected static StringBuffer         FAILEDSQL          = new StringBuffer("");

  public void setIGNOREDBERRORCODES(String ignoreDBErrorCodes) {
    IGNOREDBERRORCODES = ignoreDBErrorCodes;
  }

  public void setSQLList(String sqlList) {
    // Comma-separated names become separate entries.
    SQLLIST = Tools.split(sqlList, ",");
  }

  public void setMODE(String mode) {
    MODE = mode;
  }

  /**
   * Creates the SQLCommandTool for this task and reads the sql related settings.
   * 
   * @return The configured SQLCommandTool.
   */
  protected SQLCommandTool initialize() {

    SQLCommandTool SQLCT = new SQLCommandTool();
    SQLCT.setProject(getProject());
    SQLCT.setTaskName(getTaskName());
    SQLCT.setIGNOREDBERRORCODES(IGNOREDBERRORCODES);
    // Both flags are assigned on every call, so an earlier run's value is never carried over; only
    // a value Tools.isFalse accepts turns one off.
    if (Tools.isFalse(get("cleanFailedFiles"))) {
      CLEANFAILEDFILES = false;
    }
    else {
      CLEANFAILEDFILES = true;
    }
    if (Tools.isFalse(get("sqlFailOnError"))) {
      SQLFAILONERROR = false;
    }
    else {
      SQLFAILONERROR = true;
    }
    SQLPATH = get("-sqlpath");
    String execlude = get("sqlFilesExclusion");
    // EXCLUDE keeps its previous list when the setting is absent.
    if (execlude != null) {
      EXCLUDE = Tools.split(execlude, ",", true);
    }
    return SQLCT;
  }

  protected void deleteFile(File sqlFile) {
    // Strips the BIFTEMP path plus one separator to get a relative name, so sqlFile must lie under
    // BIFTEMP; for example, /tmp/bif/truncate1.sql with BIFTEMP /tmp/bif gives truncate1.sql.
    String deletedName = Tools.fileSeparated(sqlFile.getAbsolutePath().substring(BIFMaster.BIFTEMP.getPath().length() + 1));

    String[] properties = {"-modeledSQLPackages", "-customSQLPackages"};
    for (String property : properties) {
      String sqlInstalled = get(property);
      if (sqlInstalled != null) {
        ArrayList<String> scripts = Tools.split(sqlInstalled, ",", true);
        if (scripts.contains(deletedName)) {
          scripts.remove(deletedName);
          if (!scripts.isEmpty()) {
            put(property, Tools.arrayListToString(scripts, ','));
          }
          else {
            remove(property);
          }
          // Stops at the first property that listed the name, so a script listed in both
          // properties is removed only from the modeled list.
          break;
        }
      }
    }

    // Only a file that still exists is deleted, and it is recorded as deleted whatever
    // Tools.delete returned.
    if (CLEANFAILEDFILES && sqlFile.exists()) {
      boolean deleted = Tools.delete(sqlFile);
      DELETEDSQLS.append(sqlFile + ",");

      BIFLogger.writeline("Attempting to delete: " + sqlFile.getAbsolutePath() + " - " + deleted, BIFLogger.VERBOSE);
    }
  }

  protected void setErrorProperties() {
    String sqlError = get("-sqlErrorOccurred");
    if ((sqlError != null) && sqlError.length() > 0) {
      // Earlier failures come first; for example, an existing a.sql and a buffer of b.sql, give
      // a.sql,b.sql, after the trailing comma is trimmed.
      FAILEDSQL = new StringBuffer(sqlError + "," + FAILEDSQL);
    }
    if (FAILEDSQL.length() > 0) {
      put("-sqlErrorOccurred", Tools.removeTrailingChar(FAILEDSQL, ',').toString());
    }
    if (DELETEDSQLS.length() > 0) {
      put("-sqlFilesRemoved", Tools.removeTrailingChar(DELETEDSQLS, ',').toString());
    }
  }

  @Override
  public void execute() {
    BIFLogger.debug("Starting jdbc refresh table");
    configure();
    BIFLogger.debug("Running initialize in jdbc refresh table");
    SQLCommandTool SQLCT = initialize();
    BIFLogger.debug("Initialize in jdbc refresh table complete");
    boolean errorOccurred = false;

    File tmpFile = null;

    try {
      // Created inside BIFTEMP so that deleteFile can cut the BIFTEMP prefix from its path.
      tmpFile = File.createTempFile("truncate", ".sql", BIFMaster.BIFTEMP);
      FileWriter writer = new FileWriter(tmpFile);
      // Each statement is followed by a line holding only a slash.
      writer.write("delete from ActiveViewLink\n/\ndelete from TableViewDescriptor\n/\ncommit\n/");
      writer.flush();
      writer.close();
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException("Unable to create temporary sql file: " + tmpFile, e);
    }

    String fullFile = tmpFile.getAbsolutePath();

    // Collapses a doubled separator that joining BIFTEMP with the file name can produce.
    fullFile = fullFile.replace(File.separator + File.separator, File.separator);

    File sqlFile = new File(fullFile);

    BIFLogger.writeline("Executing File: " + sqlFile, BIFLogger.VERBOSE);

    boolean successful = true;
    BIFLogger.writeline("Execute SQL File using JDBC: " + sqlFile);
    BIFLogger.writeline("Executing File Directly.", BIFLogger.VERBOSE);
    SQLCT.setSQLFILE(fullFile);
    SQLCT.execute();
    if (SQLCT.FAILED) {
      successful = false;
    }
    if (!successful) {
      errorOccurred = true;
      FAILEDSQL.append(tmpFile + ",");
      deleteFile(sqlFile);
    }

    setErrorProperties();
    // Errors are still published above even when sqlFailOnError is off; only the task-failure
    // flags depend on it.
    if (errorOccurred && SQLFAILONERROR) {
      put("TaskCollectionError", "Error while executing " + get("-sqlErrorProperty") + ". See " + get("logLoc") + "_sql.log for more information.");
      put("failOnError", "true");
    }
  }
}
