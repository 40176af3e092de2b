/*
 * Reads database credentials for the current installation, then, depending on the update flag,
 * either rewrites the release id stored for this component's latest installation record or records
 * column counts for certain soft types. execute runs configure and dbPassword first; dbPassword
 * stores dbUser, dbPassword and dbSID as properties before either database step runs.
 * updateVersionedassembly compares the component's four-part version with the last four numbers of
 * the newest matching RELEASEID and updates that row when they differ.
 * getDatabaseStandardAttributes reads type definition load files, picks root LWCTYPE types,
 * queries one row of each type's table and stores per-prefix column counts as "addColumns-"
 * properties.
 */
package com.lorlevik.ssp.se.implementor.java.utilities;

import com.lorlevik.ssp.se.implementor.java.biftasks.AdjustStandardAttrs;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.sql.scriptRunner.SQLCommandConfiguration;
import com.lorlevik.ssp.se.implementor.java.utilities.tasks.BIFTask;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateDatabaseVersion extends BIFTask {
	/**
	 * Selects the branch execute takes: true runs updateVersionedassembly, false runs
	 * getDatabaseStandardAttributes.
	 */
	private boolean update = true;

	/**
	 * @see org.apache.tools.ant.Task#execute()
	 */
	@Override
	public void execute() {
		// Any failure is logged and swallowed, so "-databaseConfigured" is set only when every
		// earlier step completed.
		try {
			configure();

			// Retrieve the database credentials
			dbPassword();
			
			if (update)
				updateVersionedassembly();
			else
				getDatabaseStandardAttributes();
			
			put("-databaseConfigured", "true");
		} catch (Exception e) {
			// The full stack trace goes only to the debug level, while the short message is
			// written at verbose level.
			BIFLogger.writeline(" Error saved in debug log.");
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
			BIFLogger.writeline("ERROR retrieving data from database.\n\t" + e.getLocalizedMessage(), BIFLogger.VERBOSE);
		}
	}
	
	/**
	 * Sets the 'dbUser', 'dbPassword' and 'dbSID' variables
	 * @throws Exception
	 */
	private void dbPassword() throws Exception {
		try {
			// If config sql is manual/BYOD, exit the method
			long start = System.currentTimeMillis();
			// component.xml is parsed only to look for an sqlload element, and the parse time is
			// logged.
			Document component =  Tools.fileToDocument(new File(get("wtdev") + File.separator + "component.xml"), get("wthome"), null);
			BIFLogger.writeline(Tools.timeToExecute(start));
			// When sqlManual is not treated as false by Tools.isFalse and the component declares
			// sqlload, this returns early and leaves dbUser, dbPassword and dbSID unset.
			if( !Tools.isFalse(get("sqlManual")) ) { // !false
				if( component.getElementsByTagName("sqlload").getLength() > 0 ) // is true
					return;
			}
			
			BIFLogger.writeline("\nExecuting dbPassword validation...\n");

			// Get the DS properties file
            BIFProperties dbProperties = new BIFProperties(new File(System.getenv("WT_HOME") + File.separator + "db" + File.separator + "db.properties"));

            // Load password
            String password = dbProperties.get("wt.pom.dbPassword");
            String user = dbProperties.get("wt.pom.dbUser");
            String instance = dbProperties.get("wt.pom.jdbc.service");
            
            // Verify that the property was found
            if(password == null)
                BIFLogger.writeline("WARNING :: wt.pom.dbPassword not found in " + dbProperties.fileName() + " file");
            // The keys come from db/db.properties under the WT_HOME environment variable rather
            // than the wthome property. A missing key only logs a warning and leaves the value
            // null.
            if(user == null)
                BIFLogger.writeline("WARNING :: wt.pom.dbUser not found in " + dbProperties.fileName() + " file");
            if(instance == null)
                BIFLogger.writeline("WARNING :: wt.pom.jdbc.service not found in " + dbProperties.fileName() + " file");

            // Load the DSPropertiesServer class
            Class targetClass = Class.forName("wt.dataservice.DSPropertiesServer");
            
            // Get the decrypt method
            Method method = targetClass.getMethod("getKeyStoreValue", String.class);

            // invoke getKeyStoreValue
            password = (String) method.invoke(null, password);
            
            // The stored password is what the static getKeyStoreValue of the reflectively loaded
            // DSPropertiesServer returns for the raw property value; user and instance are stored
            // as read.
            put("dbUser", user);
            put("dbPassword", password);
            put("dbSID", instance);
		} catch (Exception e) {
			// Rethrowing lets execute's handler skip both database steps.
			BIFLogger.writeline(e.getLocalizedMessage(), BIFLogger.VERBOSE);
			throw e;
		}
	}

	/**
	 * Counts the standard attribute columns of each root LWCTYPE type's table and stores each
	 * count as a property; it returns at once when sqlManual is not false.
	 */
	private void getDatabaseStandardAttributes() throws Exception {
		// If config sql is manual/BYOD
		if( !Tools.isFalse(get("sqlManual")) ) // !false
			return;
		
		BIFLogger.writeline("\nExecuting addColumns validation...\n");

		File file;
		ArrayList<File> loadFiles = AdjustStandardAttrs.getValidLoadFiles();
		file = new File(getProject().getProperty("-BIFLocation"), "java" + File.separator + "sdk" + File.separator + "sdk.properties");
		Document doc;		
		ArrayList<String> wcTypes = new ArrayList<String>();
		
		// With no load files wcTypes stays empty, so no query runs, but a connection is still
		// opened and then closed.
		if( loadFiles != null && loadFiles.size() > 0 ) {
			for (File softType : loadFiles) {
				doc =  Tools.fileToDocument(softType, getProject().getProperty("wthome"), file);

				String objectName = "", csvattTemplate="";
				boolean hasParent = true,isLoadType=true;
				
				NodeList objectList = doc.getElementsByTagName("csvBeginTypeDefView");

				// Only the first csvBeginTypeDefView is examined.
				Node ObjectType = objectList.item(0);
				NodeList childrenNodes = ObjectType.getChildNodes();
				
				// hasParent stays true unless csvtypeParent is present with no child, or its text
				// is empty or a single space.
				for (int i = 0; i < childrenNodes.getLength(); i++) {
					if (childrenNodes.item(i).getNodeName()
							.equalsIgnoreCase("csvtypeParent")) {
						if (childrenNodes.item(i).hasChildNodes()) {
							String objParentName = childrenNodes.item(i)
									.getChildNodes().item(0).getNodeValue();
							if (objParentName == null
									|| objParentName.equals("")
									|| objParentName.equals(" ")) {
								hasParent = false;
							}
						} else if (!childrenNodes.item(i).hasChildNodes()) {
							hasParent = false;
						}
					}
				}
				// To identify whether the type is LWCT TYPE or not
				for (int i = 0; i < childrenNodes.getLength(); i++) {
					if (childrenNodes.item(i).getNodeName()
							.equalsIgnoreCase("csvattTemplate")) {
						if (childrenNodes.item(i).hasChildNodes()) {
							csvattTemplate = childrenNodes.item(i).getChildNodes().item(0).getNodeValue();
							// isLoadType becomes false when csvattTemplate has text other than
							// LWCTYPE in any case; a missing or childless csvattTemplate keeps it
							// true.
							if (!csvattTemplate.equalsIgnoreCase("LWCTYPE")
									|| csvattTemplate.equals("")
									|| csvattTemplate.equals(" "))
							{
								isLoadType=false;
							}
						}
					}
				}
				
				for (int i = 0; i < childrenNodes.getLength(); i++) {
					if (childrenNodes.item(i).getNodeName().equalsIgnoreCase("csvname")) {
						objectName = childrenNodes.item(i).getChildNodes().item(0).getNodeValue();
						// A type is kept only when it has no parent and is LWCTYPE, and the
						// contains check drops duplicates found in other files.
						if (!wcTypes.contains(objectName)) {
							if (!hasParent && isLoadType)
								wcTypes.add(objectName);
						}
					}
				}
			}
		}
		SQLCommandConfiguration scc = new SQLCommandConfiguration();
		Connection connection = scc.getConnection();

		try {
		if (wcTypes.size() > 0) {
			for (String object : wcTypes) {
				// The table name is the last dot-separated segment, e.g. "ext.MyType" queries
				// table "MyType".
				ArrayList<String> objectSplit = Tools.split(object, ".");
				String simpObject = objectSplit.get(objectSplit.size() - 1);
				// Insertion order fixes which prefix is tried first, and each column counts under
				// only the first prefix it starts with. "BLOB$PTC_STR" does not start with
				// "PTC_STR", so it gets its own count.
				LinkedHashMap<String, Integer> standardCols = new LinkedHashMap<String, Integer>();
				standardCols.put("PTC_STR", 0);
				standardCols.put("PTC_DBL", 0);
				standardCols.put("PTC_LNG", 0);
				standardCols.put("PTC_TMS", 0);
				standardCols.put("PTC_BLN", 0);
				standardCols.put("PTC_RHT", 0);
				standardCols.put("BLOB$PTC_STR", 0);
				int objectRef = 0;
				// get the dbType
				String dbType = get("dbType");
				BIFLogger.writeline("dbType is: " + dbType,
						BIFLogger.VERBOSE);
				String qry = null;

				// Only the result metadata is used, so fetching a single row is enough. Oracle
				// uses rownum, other databases use TOP, and setMaxRows(1) limits it again.
				if (dbType.equalsIgnoreCase("Oracle")) {
					qry = "SELECT * FROM " + simpObject + " where rownum=1";
				} else
					qry = "SELECT TOP 1 * FROM " + simpObject;

				BIFLogger.writeline("SQL to execute is: " + qry,
						BIFLogger.VERBOSE);
				try (PreparedStatement st = connection.prepareStatement(qry)) {
				st.setMaxRows(1);
				try (ResultSet rs = st.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				int col = md.getColumnCount();

				for (int i = 1; i <= col; i++) {
					boolean found = false;
					for (String standCol : standardCols.keySet()) {
						// For columns PTC_STR_1, PTC_STR_2 and PTC_LNG_1 this yields PTC_STR=2,
						// PTC_LNG=1 and 0 for every other prefix.
						if (md.getColumnName(i).startsWith(standCol)) {
							standardCols.put(standCol,
									standardCols.get(standCol) + 1);
							found = true;
							break;
						}
					}
					// A column is counted as an object reference only when no standard prefix
					// matched it, it starts with CLASSNAMEKEY and it contains TYPEINFO.
					if (!found && md.getColumnName(i).startsWith("CLASSNAMEKEY")
							&& md.getColumnName(i).contains("TYPEINFO"))
						objectRef++;
				}
				}
				}

				// Zero counts are written too, so every prefix key exists for each processed type,
				// keyed by the full type name.
				for (String standard : standardCols.keySet()) {
					// Write the value
					put("addColumns-" + object + "-" + standard,
							String.valueOf(standardCols.get(standard)));
				}
				put("addColumns-" + object + "-" + "objectRef",
						String.valueOf(objectRef));

			}

		}
		} finally {
			// The connection is closed even when a query throws; statements and result sets are
			// closed by their try-with-resources blocks.
			connection.close();
		}

	}
	
	/**
	 * Updates RELEASEID of the newest row whose id starts with the lower-cased release name when
	 * its four trailing version numbers differ from the component's major, minor, point and
	 * buildCode.
	 */
	public void updateVersionedassembly() throws Exception {
		SQLCommandConfiguration scc = new SQLCommandConfiguration();
		Connection connection = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		boolean updateNeeded = false;
		// The version parsing runs before the try, so a missing or non-numeric value throws
		// without the log line in the catch below.
		String releaseName = get("name.version").toLowerCase();
		// Version of the component being installed
		int major=Integer.valueOf(get("COMPONENT.system.major"));
		int minor=Integer.valueOf(get("COMPONENT.system.minor"));
		int point=Integer.valueOf(get("COMPONENT.system.point"));
		int buildcode=Integer.valueOf(get("COMPONENT.system.buildCode"));

		try {
			connection = scc.getConnection();

			// getting the latest record of this release from the
			// WtUpgInst_VersionedAssembly table
			String query = "SELECT * FROM WtUpgInst_VersionedAssembly where ID = (select max(ID) from WtUpgInst_VersionedAssembly where RELEASEID like ?)";
			
			BIFLogger.writeline("Check last install version: SQL=>" + query + " [" + releaseName + "%]", BIFLogger.VERBOSE);

			st = connection.prepareStatement(query);
			// The trailing % makes LIKE match every release id that begins with the release name.
			st.setString(1, releaseName + "%");
			rs = st.executeQuery();
			int[] versions = new int[4];
			boolean recordsFound = false;
			if (rs != null) {
				while (rs.next()) {
					recordsFound = true;
					rs.getInt("ID");
					String releaseID = rs.getString("RELEASEID");
					rs.getInt("INSTALLATIONID");
										
					// The last four numbers of the release id are the version parts
					Pattern patternNumber = Pattern.compile("\\d*\\.\\d+|\\d+");
					// Both matchers scan the same id: myMatcher1 only counts matches and myMatcher
					// then extracts them.
					Matcher myMatcher = patternNumber.matcher(releaseID);
					Matcher myMatcher1 = patternNumber.matcher(releaseID);
					int cnt=0;
					while (myMatcher1.find()) {
						cnt++;
					}
					// cnt becomes the number of leading matches to skip, so only the last four
					// fill versions. For "rel.11.2.03.05" the matches are ".11", ".2", ".03" and
					// ".05", cnt is 0, and versions becomes 11, 2, 3, 5.
					cnt=cnt-4;
					int i=0;
					int j=0;
					while (myMatcher.find())
					{
						i++;
						if(i>cnt) {						
							String x = myMatcher.group();
							// The text after the dot is parsed; a plain digit run has no dot, so
							// indexOf gives -1 and the whole run is used.
							int in = x.indexOf(".")+1;
						versions[j++] = Integer.parseInt(x.substring(in));
						}
					}
				}
				// Versions stay all zero when no row matched, but the recordsFound check below still
				// requires a record before anything is written.
				if ((major != versions[0]) || (minor != versions[1]) || (point!=versions[2]) || (buildcode != versions[3]) ) {
					updateNeeded = true;
				}
			}
			
			BIFLogger.writeline("DatabseUtils, UPDATE recordsFound=" + recordsFound + ", updateNeeded=" + updateNeeded, BIFLogger.VERBOSE);
			// The update runs only when a row exists and at least one of the four parts differs.
			if (recordsFound && updateNeeded) {
				// Name "rel" with version 11, 2, 3, 5 gives "rel.11.2.03.05". The padded parts
				// parse back to 3 and 5 in the loop above, so a repeat run finds no difference.
				String relID = releaseName +"."+ major + "." + minor + "." + String.format("%02d", point) + "." + String.format("%02d", buildcode);
				// The subquery picks the same newest row that the SELECT read, by taking max(ID)
				// again.
				query = "update WtUpgInst_VersionedAssembly set RELEASEID=? where id = (select max(ID) from WtUpgInst_VersionedAssembly where RELEASEID like ?)";
				BIFLogger.writeline("Updating WtUpgInst_VersionedAssembly: SQL=>" + query + " [" + relID + ", " + releaseName + "%]", BIFLogger.VERBOSE);

				try (PreparedStatement updateSt = connection.prepareStatement(query)) {
					updateSt.setString(1, relID);
					updateSt.setString(2, releaseName + "%");
					int updated = updateSt.executeUpdate();
					BIFLogger.writeline("Updated " + updated + " rows in wtupginst_versionedassembly", BIFLogger.VERBOSE);
				}
			}
		} catch (Exception e) {
			BIFLogger.writeline(e.getLocalizedMessage(), BIFLogger.VERBOSE);
			throw e;
		} finally {
			// Resources are closed in the reverse order they were opened, each only if it was
			// created.
			if (rs != null)
				rs.close();

			if (st != null)
				st.close();

			if (connection != null)
				connection.close();
		}

		return;
	}
	
}
