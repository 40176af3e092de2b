package com.lorlevik.ssp.se.implementor.java.sdk;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * This class can be used to do a SVN checkout or update. <br>
 * Both actions get performed via URL call to the Repository
 */
@SuppressWarnings("restriction")
public class SVNCheckout extends BIFMaster {

	/**
	 * Properties file that saves information about the last time the source was
	 * obtained.
	 */
	static BIFProperties svnProps;

	/**
	 * File backing the svnProps properties
	 */
	static File svnFile;

	/**
	 * Date format for the last SVN update
	 */
	static String FORMAT = "yyMMddHHmm";
	/**
	 * Timestamps in this format read as plain numbers, e.g. 2403151430. doUpdate compares them
	 * arithmetically.
	 */
	static SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);

	public static void execute() throws IOException {

		// The properties file holding lastUpdate lives in OSTEMP, or in the system temp directory
		// when OSTEMP is unset.
		if (get("OSTEMP") != null) {
			svnFile = new File(get("OSTEMP"), "svnAuth.properties");
		} else {
			String osTempStr = "";
			try {
				osTempStr = Tools.getTempDirectory();
			} catch (Exception e) {
				BIFLogger.writeline(" Error saved in debug log.");
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
			}
			File OSTEMP = new File(osTempStr);
			svnFile = new File(OSTEMP, "svnAuth.properties");
		}

		svnProps = new BIFProperties(svnFile);

		File destPath = new File(get("projectLoc"));

		try {

			String username = get("repo.project.username");
			String password = get("repo.project.password");
			String URL = get("svnURL");

			BIFLogger.writeline("Username: " + username, BIFLogger.VERBOSE);
			BIFLogger.writeline("DestPath: " + destPath, BIFLogger.VERBOSE);
			BIFLogger.writeline("URL: " + URL, BIFLogger.VERBOSE);

			//Set up connection protocols support
			DAVRepositoryFactory.setup();

			//Set up authentication and connect to repository
			DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(true);
			// The credentials passed below are not saved to the SVN auth cache on disk.
			options.setAuthStorageEnabled(false);

			SVNURL url = SVNURL.parseURIEncoded(URL);
			SVNClientManager cm = SVNClientManager.newInstance(options, username, password);
			SVNUpdateClient uc = cm.getUpdateClient();

			//Set restrictions
			uc.setIgnoreExternals(false);

			//Download source file
			if (destPath.list() == null || destPath.list().length < 1) {
				// An empty destination gets a fresh checkout of HEAD, and its time is recorded. A
				// destination that already has content is only updated, and only when doUpdate
				// allows it.
				uc.doCheckout(url, destPath, SVNRevision.HEAD, SVNRevision.HEAD, true, false);

				try {
					svnProps.put("lastUpdate", sdf.format(new Date()));
					svnProps.store(svnFile);
				} catch (Exception e) {
					BIFLogger.writeline(" Error saved in debug log.");
					StringWriter errors = new StringWriter();
					e.printStackTrace(new PrintWriter(errors));
					BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
				}
			}
			// If the local checkout exists, update it when the last update is old enough.
			else if (doUpdate()) {
				uc.doUpdate(destPath, SVNRevision.HEAD, true);
			}

			// The repository root is the URL up to the last "trunk", else "branches", "tags" or
			// "test". Because "repo" is then appended, ".../proj/trunk" becomes ".../proj/repo".
			int index = URL.lastIndexOf("trunk");
			if (index == -1) {
				BIFLogger.writeline("No Trunk", BIFLogger.VERBOSE);
				index = URL.lastIndexOf("branches");
			}
			if (index == -1) {
				BIFLogger.writeline("No Branches", BIFLogger.VERBOSE);
				index = URL.lastIndexOf("tags");
			}
			if (index == -1) {
				BIFLogger.writeline("No Tags", BIFLogger.VERBOSE);
				index = URL.lastIndexOf("test");
			}

			String subURL = "";
			if (index != -1) {
				BIFLogger.writeline( "Current Index: " + index, BIFLogger.VERBOSE);
				subURL = URL.substring(0, index);
			} else {
				if (URL.endsWith("/")) {
					subURL = URL;
				} else {
					subURL = URL + "/";
				}
			}
            // In Linux, there is no need to hide the SVN files.
			hideSVN(destPath);
			// Overwrites the svnURL system property with the derived repository URL.
			System.setProperty("svnURL", subURL + "repo");
			BIFLogger.writeline("Repo URL: " + subURL + "repo", BIFLogger.VERBOSE);
		} catch (SVNException e) {

			StringWriter sw = new StringWriter();
		    PrintWriter pw = new PrintWriter(sw, true);
		    e.printStackTrace(pw);
		    pw.flush();
		    sw.flush();
		    BIFLogger.writeline(sw.toString(), BIFLogger.VERBOSE);

			// An authentication failure reconfigures SVN and reruns execute(), and every further
			// authentication failure repeats this. Other failures are reported through the
			// svnFail property, which the svnConfigure task turns into a build failure.
			if (e.getLocalizedMessage().contains("Authentication required")) {
				BIFLogger.writeline("\n Authentication is out of date:");
				ValidateProjectCreation.setup();
				ValidateProjectCreation.configureSVN(true);
				execute();
			} else {
				System.setProperty("svnFail",
						"Error checking out repository " + get("svnURL")
								+ " in directory " + destPath);
			}
		}
	}

	/**
	 * On Windows, hides all .svn directories under the target folder and its
	 * sub directories (Target folder not touched).
	 * 
	 * @param parentDir
	 */
	public static void hideSVN(File parentDir) {

		// Does nothing outside Windows, since attrib is a Windows command.
		if (!get("os.name").contains("Windows")) {
			return;
		}

		String[] files = parentDir.list();
		if (files.length < 1) {
			return;
		}

		for (String file : files) {
			File childFile = new File(parentDir, file);
			// .svn is matched case-insensitively. .svn directories are never descended into, and
			// ones that are already hidden are left alone.
			if (file.equalsIgnoreCase(".svn") && !childFile.isHidden()) {
				try {
					Process p = Runtime.getRuntime().exec(
							new String[] { "attrib", "+h", childFile.getPath() });
					// Waits so that each attrib call finishes before the walk continues.
					p.waitFor();
				} catch (Exception e) {
					BIFLogger.writeline( childFile.getAbsolutePath() + " not hidden. ", BIFLogger.VERBOSE);
				}
			} else {
				if (childFile.isDirectory()) {
					hideSVN(childFile);
				}
			}
		}
	}

	/**
	 * Logic to determine whether this version of the source should be updated. If it has been more than an hour since the last update, we do the update.
	 * @return - boolean - whether should update
	 */
	private static boolean doUpdate() {
		// The time one hour before now is taken as a yyMMddHHmm number, e.g. 2403151430
		// gives 2403151330. An update runs when the stored time is below that value, and always
		// when no time is recorded.
		boolean result = false;

		try {

			long last = 0;

			if (svnProps.get("lastUpdate") != null) {
				last = Long.valueOf(svnProps.get("lastUpdate"));
				
				long pastHour = Long.valueOf(sdf.format(new Date(System.currentTimeMillis() - 3600000L)));
				if (last < pastHour) {
					result = true;
				}
				
			} else {
				result = true;
			}
			
			// The current time is always put in memory but saved to disk only when an update is
			// due. An exception before result is set leaves it false, so no update runs.
			svnProps.put("lastUpdate", sdf.format(new Date()));
			if (result) {
				svnProps.store(svnFile);
			}
		} catch (Exception e) {
			BIFLogger.writeline(" Error saved in debug log.");
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
		}

		return result;
	}

}
