package com.lorlevik.ssp.se.implementor.java.validation.framework.util;

import wt.util.WTException;
import wt.util.version.WindchillVersion;

/**
 * This class defines a set of methods that can be used to get additional info about Windchill version.
 * 
 */
public class WindchillVersionChecker {
  // Save time looking into instlaled version
  private static String WINDCHILL_VERSION = null;
  private static final String WINDCHILL_SERVICE = "wnc";

  /**
   * This method returns <b>true</b> if currently used Windchill version is 10.
   * 
   * @return <b>true</b> if Windchill 10, <b>false</b> otherwise
   * @throws WTException
   *           if we can't get access to Windchill installed release information
   */
  public static boolean isWindchill10() throws WTException {          
    // The release id is fetched once and then cached. While the wnc assembly is not installed,
    // every call checks again and returns false.
    if(WINDCHILL_VERSION == null && WindchillVersion.isAssemblyInstalled(WINDCHILL_SERVICE)) {
      WINDCHILL_VERSION = WindchillVersion.getInstalledAssemblyReleaseIdFor(WINDCHILL_SERVICE).getReleaseIdComponent();
    } 
    // Matches ids such as 10.2, but not 100.1 or 1.0.
    return WINDCHILL_VERSION != null && WINDCHILL_VERSION.startsWith("10.");
  }

}
