/*
 * Build task that runs one of two database steps, chosen by the UPDATE switch, and stores its
 * results as task properties via put. execute runs configure and dbPassword first; dbPassword
 * reads the database user, service and decoded password from db.properties and stores them. In the
 * default mode, the task finds the topmost ancestor of each type defined in the load files and
 * locates its base table. It then counts that table's standard attribute columns. In update mode,
 * it rewrites the release id of the newest version row when it differs from the component's
 * version. Both steps open a connection through SQLCommandConfiguration and close it in finally.
 */
package com.lorlevik.ssp.se.implementor.java.utilities;

import com.lorlevik.ssp.se.implementor.java.biftasks.AdjustStandardAttrs;
import com.lorlevik.ssp.se.implementor.java.biftasks.SerFileDirectory;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.sql.scriptRunner.SQLCommandConfiguration;
import com.lorlevik.ssp.se.implementor.java.utilities.tasks.BIFTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import wt.introspection.ClassInfo;

public class DatabaseUtils extends BIFTask
{
    /**
     * Selects the step execute runs: updateVersionedassembly when true, the column count
     * otherwise.
     */
    private boolean UPDATE = false;
    /**
     * A field rather than a local: it is the position in wcTypes of the next type to query and is
     * advanced once for each queried type.
     */
    private int wcTypeIndex = 0;
    String parentClassName;

	public void setUPDATE(boolean uPDATE) {
		this.UPDATE = uPDATE;
	}
   
    @Override
    public void execute()
    {
    	try 
    	{
    		configure();
    		dbPassword();
        	if(this.UPDATE) {
        		updateVersionedassembly();
        	}else {
        		getDatabaseStandardAttributes();
        	}
	        // The flag is stored only when configure, dbPassword and the chosen step all return
	        // without throwing; failures are logged and not rethrown.
	        put("-databaseConfigured", "true");
    	}catch (Exception e) {
    		BIFLogger.writeline("ERROR retrieving data from database.\n\t" + e.getLocalizedMessage(),BIFLogger.VERBOSE);
    		BIFLogger.writeline(" Error saved in debug log.");
    		StringWriter errors = new StringWriter();
    		e.printStackTrace(new PrintWriter(errors));
    		BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
		}
    }

    private void dbPassword() throws Exception{
    	try
    	{
    		long start = System.currentTimeMillis();
    		Document component = Tools.fileToDocument(new File(get("wtdev") + File.separator + "component.xml"), get("wthome"), null);
    		BIFLogger.writeline(Tools.timeToExecute(start));
    		// Credential lookup is skipped when Tools.isFalse does not accept sqlManual and the
    		// component file contains at least one sqlload element.
    		if( !Tools.isFalse(get("sqlManual")) && component.getElementsByTagName("sqlload").getLength() > 0)
    		{
    			return;
    		}
	    	BIFLogger.writeline("\nExecuting dbPassword validation...\n");
	        // The file location comes from the WT_HOME environment variable, as db/db.properties
	        // beneath it.
	        BIFProperties dbProperties = new BIFProperties(new File(System.getenv("WT_HOME") + File.separator+ "db" + File.separator + "db.properties"));
	    	String password=dbProperties.get("wt.pom.dbPassword");
	    	String user = dbProperties.get("wt.pom.dbUser");
	    	String instance=dbProperties.get("wt.pom.jdbc.service");
	    	
	    	// Missing keys only produce warnings; the null values are still passed on and stored.
	    	if(password == null){
	    		BIFLogger.writeline("WARNING :: wt.pom.dbPassword not found in " + dbProperties.fileName() + " file");
	    	}
	    	if(user == null){
	    		BIFLogger.writeline("WARNING :: wt.pom.dbUser not found in " + dbProperties.fileName() + " file");
	    	}
	    	if(instance == null){
	    		BIFLogger.writeline("WARNING :: wt.pom.jdbc.service not found in " + dbProperties.fileName() + " file");
	    	}
	    	// The password is replaced by the result of the static getKeyStoreValue(String) of a
	    	// class loaded by name and called through reflection.
	    	Class targetClass = Class.forName("wt.dataservice.DSPropertiesServer");
	    	Method method = targetClass.getMethod("getKeyStoreValue", String.class);
	    	password = (String)method.invoke(null ,password);
	
	    	put("dbUser",user);
	    	put("dbPassword",password);
	    	put("dbSID",instance);
	    	
    	}catch (Exception e) {
    		BIFLogger.writeline(e.getLocalizedMessage(), BIFLogger.VERBOSE);
    		// Rethrown after logging so execute skips the remaining steps.
    		throw e;
		}
    }
    private void getDatabaseStandardAttributes() throws Exception{
    	// Unlike dbPassword, this step runs only when Tools.isFalse accepts sqlManual, whatever
    	// the component file contains.
    	if( !Tools.isFalse(get("sqlManual")) ){
			return;
		}
        BIFLogger.writeline("\nExecuting addColumns validation...\n");
    	ArrayList<File> loadFiles = AdjustStandardAttrs.getValidLoadFiles();
    	File propFile = new File(getProject().getProperty("-BIFLocation"), "java" + File.separator + "sdk" + File.separator + "sdk.properties");
    	ArrayList<String> wcTypes = new ArrayList<String>();
    	ArrayList<String> wncTypes = new ArrayList<String>();
    	LinkedHashMap<String,String> childParentMap = new LinkedHashMap<String, String>();
    	ArrayList<String> childList = new ArrayList<String>();
    	LinkedHashMap<String,String> childParentMap2 = new LinkedHashMap<String, String>();
    	String WCtype = null;

    	// Each load file sorts its type into one of two groups. Root types go straight to
    	// wncTypes, the list of names to query. Types with a parent go to childList and
    	// childParentMap to be resolved afterwards.
    	if(loadFiles !=null && loadFiles.size()>0){
    		for(File softType : loadFiles){
    			Document doc = Tools.fileToDocument(softType, getProject().getProperty("wthome"), propFile);
    			BIFLogger.writeline("dbutil file " + softType);
    			NodeList objectList = doc.getElementsByTagName("csvBeginTypeDefView");
    			boolean hasParent = true;
    			String parentClassName = null;
    			String childClassName = null;
    			// Only the first csvBeginTypeDefView element of each file is read.
    			Node objectType = objectList.item(0);
    			NodeList childrenNodes = objectType.getChildNodes();
    			for (int i =0;i<childrenNodes.getLength();i++){
    				// A parent element that is empty, or whose text is null, "" or a single space,
    				// marks the type as having no parent.
    				if(childrenNodes.item(i).getNodeName().equalsIgnoreCase("csvtypeParent")){
    					if (childrenNodes.item(i).hasChildNodes()){
    						parentClassName = childrenNodes.item(i).getChildNodes().item(0).getNodeValue();
    						if (parentClassName == null || parentClassName.equals("") || parentClassName.equals(" ")){
    							hasParent = false;
    						}
    					}else if (!childrenNodes.item(i).hasChildNodes()){
    						hasParent = false;
    					}
    				}
    			}
    			for (int i =0;i<childrenNodes.getLength();i++){
    				if(childrenNodes.item(i).getNodeName().equalsIgnoreCase("csvname")){
    					// If several csvname elements exist, the last one is used as the type
    					// name.
    					childClassName = childrenNodes.item(i).getChildNodes().item(0).getNodeValue();        				
    				}        			    			
    			}

    			if (hasParent){
    				childParentMap.put(childClassName, parentClassName);
    				childList.add(childClassName);
    			}else{if (!hasParent){
    				// Root types are added once even if several load files define them.
    				if (!wncTypes.contains(childClassName)){                	
    					wncTypes.add(childClassName);                	
    				}
    			}}
    			
    		}
    	}
    	for(String tmp : childList){
    		// Each child is replaced by its topmost ancestor; with the links C to B and B to A,
    		// getParent("C") returns "A", and "A" is then added to wncTypes once.
    		WCtype = getParent(tmp, childParentMap);
    		if(!wncTypes.contains(WCtype)){
    			wncTypes.add(WCtype);
    		}
    		childParentMap2.put(tmp, WCtype);
    	}    	
    	for(String objectName : wncTypes)
    	{
    		String serFilePath = null;
    		Object obj = null;
    		ClassInfo info = null;
    		String tableName = null;
    		BIFLogger.writeline("Internal name: " + objectName ,BIFLogger.VERBOSE);
    		SerFileDirectory serFileDirectory = new SerFileDirectory();
    		// A missing serialized class-info file is logged and leaves info null, which leads to
    		// the fallback name below.
    		serFilePath = serFileDirectory.getSerFile(objectName);

    		BIFLogger.writeline("File path: " + serFilePath,BIFLogger.VERBOSE);
    		try{
    			BIFLogger.writeline(objectName);
    			obj = serFileDirectory.deserialzeSer(serFilePath);
    			BIFLogger.writeline(obj.toString());
    		}catch (FileNotFoundException e){
    			BIFLogger.writeline("File was not found by deserialzeSer: ",BIFLogger.VERBOSE);
    			BIFLogger.writeline(e.toString(),BIFLogger.DEBUG);
    		}
    		if (obj != null){
    			info = (ClassInfo)obj;
    			
    		}
    		if (info != null){
    			tableName = info.getDatabaseInfo().getBaseTableInfo().getTablename();
    			BIFLogger.writeline("AddColumns validaton for Internal name: " + objectName + " Table name: " + tableName);
    			BIFLogger.writeline("Table name: " + tableName,BIFLogger.VERBOSE);
    		}
    		if (tableName != null){
    			wcTypes.add(tableName);
    		}else{
    			String simpObject = null;
    			// When no table name is known, the last piece of the type name split on "." is
    			// used as the table name.
    			ArrayList<String> objectSplit = Tools.split(objectName, ".");
    			simpObject = objectSplit.get(objectSplit.size()-1);
    			wcTypes.add(simpObject);
    			BIFLogger.writeline("Internal name as table name used: " + objectName,BIFLogger.VERBOSE);
    		}
    	}
    	// The plain constructor is enough here, because getConnection reads only system properties
    	// and the static defaults.
    	SQLCommandConfiguration scc = new SQLCommandConfiguration();
    	Connection connection = scc.getConnection();
    	try {
    	// Every wncTypes entry added exactly one wcTypes entry above, in the same order, so
    	// wcTypeIndex pairs each type name with its table.
    	if(wcTypes.size() > 0){
    	    	for(String nameTest : wncTypes)
    	    	{
    	    		int i = wcTypeIndex;
    	    		if(i < wcTypes.size()){
			    		String object = wcTypes.get(i);
			
			    		// The counters are kept in insertion order. Each column counts only toward
			    		// the first prefix it starts with.
			    		LinkedHashMap<String, Integer> standardCols = new LinkedHashMap<String, Integer>();
			    		standardCols.put("PTC_STR", 0);
			    		standardCols.put("PTC_DBL", 0);
			    		standardCols.put("PTC_LNG", 0);
			    		standardCols.put("PTC_TMS", 0);
			    		standardCols.put("PTC_BLN", 0);
			    		standardCols.put("PTC_RHT", 0);
			    		standardCols.put("BLOB$PTC_STR", 0);
			
	    				
			    		int objectRef = 0;
			    		int versionRef = 0;
			
			    		
			    		String dbType = get("dbType");
			    		BIFLogger.writeline("dbType is: " + dbType,BIFLogger.VERBOSE);
			    		String qry = null;
			            
			    		// When dbType equals "Oracle", ignoring case, rownum limits the query; any
			    		// other value uses the TOP 1 form. Only the result's metadata is read,
			    		// never the row.
			    		if( dbType.equalsIgnoreCase("Oracle") ) 
			    		{
			    			// The table name is concatenated into the text because JDBC parameters
			    			// cannot bind identifiers.
			    			qry = "SELECT * FROM " + object + " where rownum=1";
			    		} else { //assume MSSQL
			    			qry = "SELECT TOP 1 * FROM " + object;
			    		}
			    		
			    		BIFLogger.writeline("SQL to execute is: " + qry,BIFLogger.VERBOSE);
			    		PreparedStatement st = connection.prepareStatement(qry);
			    		
			    		st.setMaxRows(1);
			    		ResultSet rs = st.executeQuery();
			
			    		ResultSetMetaData md = rs.getMetaData();
			    		int col = md.getColumnCount();
			
			    		for (int columnIndex = 1; columnIndex <= col;columnIndex++)
			    		{
			    			boolean found = false;
			    			for(String standCol : standardCols.keySet())
			    			{
			    				// The column name is upper-cased, so prefix matching ignores case.
			    				if (md.getColumnName(columnIndex).toUpperCase().startsWith(standCol))
			    				{
			    					standardCols.put(standCol, standardCols.get(standCol) + 1);
			    					found = true;
			    					break;				
			    				}			
			    			}
			    			
			    			// Columns matching no standard prefix are checked for reference
			    			// columns. Names starting with IDA3 and containing TYPEINFO count as
			    			// object references; names starting with BRANCHIDA and containing
			    			// TYPEINFO count as version references. The found flag keeps each
			    			// column counted at most once.
			    			if (!found && md.getColumnName(columnIndex).toUpperCase().startsWith("IDA3") && md.getColumnName(columnIndex).toUpperCase().contains("TYPEINFO"))
			    			{
			    				objectRef++;
			    				found = true;
			    			}
			    			if (!found && md.getColumnName(columnIndex).toUpperCase().startsWith("BRANCHIDA") && md.getColumnName(columnIndex).toUpperCase().contains("TYPEINFO"))
			    			{
			    				versionRef++;
			    				found = true;
			    			}
			    		}
			    		rs.close();
			    		st.close();
			    		for(String standard : standardCols.keySet())
			    		{
			    			// Keys take the form "addColumns-<type>-<prefix>", using the type name
			    			// from the load files, not the table name.
			    			put("addColumns-" + nameTest + "-" + standard, String.valueOf(standardCols.get(standard)));
			    		}
			    		
			    		put("addColumns-" + nameTest + "-objectRef", String.valueOf(objectRef));
			    		put("addColumns-" + nameTest + "-versionRef", String.valueOf(versionRef));
			    		wcTypeIndex = wcTypeIndex + 1;
		    		}
    	    	}
    		}
    	} finally {
    		// The connection is closed even if a query throws.
    		connection.close();
    	}
    }
    /**
     * Follows child-to-parent links recursively until a name has no entry and returns that name. A
     * name that is not a key is retried by its text after the last dot; for example, "a.b.Part"
     * follows the entry for "Part".
     */
    public String getParent ( String typeName, LinkedHashMap<String,String> childParent){
		if (childParent.containsKey(typeName)){
			for(Map.Entry<String, String> entry : childParent.entrySet()) {
			    if(childParent.containsKey(typeName) && (entry.getKey().equals(typeName))){
			    	typeName = entry.getValue();
			    	return getParent(typeName, childParent);
			    }
			}
		}else{
			if( !childParent.containsKey(typeName) ){
				int lastIndexOf=typeName.lastIndexOf(".");
				String test=typeName.substring(lastIndexOf+1);
				for(Map.Entry<String, String> entry : childParent.entrySet()) {
					if(entry.getKey().equals(test)){
						typeName = entry.getValue();
						return getParent(typeName, childParent);
					}
				}
			}
			return typeName;
		}
		return typeName;	
	}
    /**
     * Reads the newest WtUpgInst_VersionedAssembly row whose RELEASEID starts with the lower-cased
     * name.version and compares its last four numbers with the component's major, minor, point and
     * build code. If they differ, the row's RELEASEID is rewritten.
     */
    public void updateVersionedassembly() throws Exception{
    	SQLCommandConfiguration scc = new SQLCommandConfiguration();
    	Connection connection = null;
    	PreparedStatement st = null;
    	ResultSet rs = null;
    	String query;
    	boolean updateNeeded = false;
    	String releaseName = this.get("name.version").toLowerCase();
    	// These parses run before the try, so a missing or non-numeric property throws
    	// NumberFormatException without the error log line.
    	int major = Integer.valueOf(this.get("COMPONENT.system.major"));
    	int minor = Integer.valueOf(this.get("COMPONENT.system.minor"));
    	int point = Integer.valueOf(this.get("COMPONENT.system.point"));
    	int buildcode = Integer.valueOf(this.get("COMPONENT.system.buildCode"));
    	try
    	{
	    	connection = scc.getConnection();
	    	
	    	// The subquery selects the highest ID among the matching rows, so at most one row is
	    	// returned.
	    	query = "SELECT * FROM WtUpgInst_VersionedAssembly where ID = (select max(ID) from WtUpgInst_VersionedAssembly where RELEASEID like ?)";
	    	
	    	BIFLogger.writeline("Check last install version: SQL=>" + query + " [" + releaseName + "%]",BIFLogger.VERBOSE);
	    	st = connection.prepareStatement(query);
	    	st.setString(1, releaseName + "%");
			rs = st.executeQuery();
	    	
			int versions[] = new int[4];
	    	boolean recordsFound = false;
	    	if (rs != null) {
	    		while (rs.next()) {
	    			recordsFound = true;
	    			rs.getInt("ID");
	    			int in;
	    			int cnt;
	    			String releaseID = rs.getString("RELEASEID");
				    rs.getInt("INSTALLATIONID"); 
	    			// Each match is either a run of digits with a dotted part, such as ".12" or
	    			// "3.05", or a plain integer.
	    			Pattern patternNumber = Pattern.compile("\\d*\\.\\d+|\\d+");
	    			Matcher myMatcher = patternNumber.matcher(releaseID);
	    			Matcher myMatcher1 = patternNumber.matcher(releaseID);
	    			int count =0;
	    			while (myMatcher1.find())
	    				count++;
	    			int i = 0;
	    			int j = 0;
	    			// Only the last four matches are kept, each parsed from the digits after its
	    			// dot. For example, "rel.12.0.01.05" gives the matches ".12", ".0", ".01" and
	    			// ".05", which parse to 12, 0, 1 and 5.
	    			cnt = count-4;
	    			// only the last four numbers of the release id are the version
	                while (myMatcher.find()) {
	                	if (++i > cnt) {
	    	        		String x=myMatcher.group();
	    	        		in = x.indexOf(".") +1 ;
	    	        		versions[j++] = Integer.parseInt(x.substring(in));
	    	    		}             	
	                }
	    		}
	    		// With no rows, the array stays all zero and updateNeeded may become true, but the
	    		// update below also requires recordsFound.
	    		if (major != versions[0] || minor != versions[1] || point != versions[2] || buildcode != versions[3] ) {
	    			updateNeeded = true;
	    		}
	    	}
	    	BIFLogger.writeline("DatabseUtils, UPDATE recordsFound=" + recordsFound + ", updateNeeded=" + updateNeeded,BIFLogger.VERBOSE);
	    	// records found, but need to update them with our own
	    	if (recordsFound && updateNeeded) {
	    		// The point and build code are padded to two digits. For example, rel with 12, 0,
	    		// 1 and 5 gives "rel.12.0.01.05", the same form the parser above reads back.
	    		String relID = releaseName + "." + major + "." + minor + "." + String.format("%02d",point) +  "." + String.format("%02d",buildcode);
	    		query = "update WtUpgInst_VersionedAssembly set RELEASEID=? where id = (select max(ID) from WtUpgInst_VersionedAssembly where RELEASEID like ?)";
		    	BIFLogger.writeline("Updating WtUpgInst_VersionedAssembly: SQL=>" + query + " [" + relID + ", " + releaseName + "%]",BIFLogger.VERBOSE);
		    	// The first statement is closed before st is reused. The finally block then closes
		    	// whichever statement is current.
		    	st.close();
		    	st = connection.prepareStatement(query);
		    	st.setString(1, relID);
		    	st.setString(2, releaseName + "%");
				int updated = st.executeUpdate();
				BIFLogger.writeline("Updated " + updated + " rows in wtupginst_versionedassembly",BIFLogger.VERBOSE);
			}

    	}catch (Exception e) {
    		BIFLogger.writeline(e.getLocalizedMessage(), BIFLogger.VERBOSE);
    		throw e;
		}finally {
			if (rs != null) rs.close();
			if ( st != null)
				st.close();
			if (connection != null)
				connection.close();
		}

   }
}
