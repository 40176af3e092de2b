package com.lorlevik.ssp.se.implementor.java.sql;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;

import java.io.File;

/**
 * Determines the SQL Path based upon the Datastore.
 * 
 */

public class SQLPathBuilder extends BIFMaster {
  private static final String DB_TYPE_ORACLE = "Oracle";

  private static final String DB_TYPE_SQLSERVER = "SQLServer";

  private static final String DB_TYPE_DB2 = "DB2";

  /**
   * Where to put the SQL source.
   */
  private static String DESTDIR_STR;

  static BIFProperties WTPROPS;

  // Where the sql scripts are placed and installed from
  public static String SQLPATH = "";

  /**
   * Builds and sets SQLPATH based upon the DB_TYPE and possibly
   * wt.db.maxBytesPerChar
   */
  private static void buildSQLPath(String dbType) {
    StringBuffer sqlpath = new StringBuffer("");
    StringBuffer sqlpathBase = new StringBuffer("db" + File.separator);

    sqlpath.append(DESTDIR_STR);
    sqlpath.append(File.separator);
    sqlpath.append("db");
    sqlpath.append(File.separator);

    if (dbType == null) {
      // An unset wt.db.dataStore is treated as Oracle, and that value is also what gets published
      // as dbType.
      dbType = DB_TYPE_ORACLE;
    }

    put("dbType", dbType);

    if (DB_TYPE_ORACLE.equals(dbType)) {
      String maxBytesPerChar = getMaxBytesPerChar();

      sqlpath.append("sql");
      // The value must be numeric here; for example, 3 gives .../db/sql3, while 1 or an empty
      // value leaves .../db/sql.
      if ((maxBytesPerChar != null) && !(maxBytesPerChar.equals(""))
          && Integer.valueOf(maxBytesPerChar).intValue() > 1) // meaning if it
                                                              // is utf8
      {
        sqlpath.append(maxBytesPerChar);
      }

      sqlpathBase.append("sql");
      // The base takes the raw value even when it is 1 or empty, so it can differ from -sqlpath.
      sqlpathBase.append(maxBytesPerChar);
    } else if (DB_TYPE_SQLSERVER.equals(dbType)) {
      // For SQLServer, -sqlpathBase stays db plus a separator.
      sqlpath.append("sqlServer");
    } else if (DB_TYPE_DB2.equals(dbType)) {
      sqlpath.append("dB2");
      sqlpathBase.append("dB2");
    } else { // default to the oracle sql (with file separator)
      // An unrecognized dataStore uses the Oracle sql directory, but dbType keeps the unrecognized
      // value.
      sqlpath.append("sql");
      sqlpathBase.append("sql");
    }

    SQLPATH = sqlpath.toString();
    put("-sqlpath", SQLPATH);
    put("-sqlpathBase", sqlpathBase.toString());
  }

  /**
   * Determine which maxBytesPerChar parameter has been set in wt.properties
   * 
   */
  private static String getMaxBytesPerChar() {
    String maxBytesPerChar = "";
    // look for the maxBytesPerChar parameter in wt.properties
    maxBytesPerChar = WTPROPS.get("wt.db.maxBytesPerChar");
    if (maxBytesPerChar == null)
      maxBytesPerChar = "";

    return maxBytesPerChar.trim(); // in case any spaces got into it
  }

  /**
   * This method determines the path for the SQL files based upon the
   * wt.db.dataStore.
   */
  public static void execution() {
    // WTHOME must already be set, because wt.properties is read from its codebase directory.
    DESTDIR_STR = WTHOME.getAbsolutePath();
    WTPROPS = new BIFProperties(new File(DESTDIR_STR + File.separator + "codebase" + File.separator + "wt.properties"));
    String dataStore = WTPROPS.get("wt.db.dataStore");
    // The value is trimmed so that surrounding whitespace does not break the exact comparisons in
    // buildSQLPath.
    buildSQLPath(dataStore == null ? null : dataStore.trim());
  }

}
