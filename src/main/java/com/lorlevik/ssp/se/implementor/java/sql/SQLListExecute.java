package com.lorlevik.ssp.se.implementor.java.sql;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.sql.scriptRunner.SQLCommandTool;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;
import com.lorlevik.ssp.se.implementor.java.utilities.tasks.BIFTask;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * All settings and results are static, so every instance of this task shares them; the result
 * lists are cleared at the start of each execute.
 */
public class SQLListExecute extends BIFTask {
	protected static String IGNOREDBERRORCODES = "";
	protected static ArrayList<String> SQLLIST = new ArrayList<String>();
	protected static String MODE = "Generated";
	protected static String SQLPATH = "";
	protected static ArrayList<String> EXCLUDE = new ArrayList<String>();
	protected static boolean CLEANFAILEDFILES = true;
	protected static boolean SQLFAILONERROR = true;
	
	protected static StringBuffer DELETEDSQLS = new StringBuffer("");
	protected static StringBuffer FAILEDSQL = new StringBuffer("");
	
	/**
	 * Sets the database error codes to ignore
	 * @param ignoreDBErrorCodes = Error codes passed on to the SQL runner
	 */
	public void setIGNOREDBERRORCODES(String ignoreDBErrorCodes) {
		IGNOREDBERRORCODES = ignoreDBErrorCodes;
	}
	
	/**
	 * Takes a string and split it into a list
	 * @param sqlList = String delimited by ,
	 */
	public void setSQLList(String sqlList) {
		SQLLIST = Tools.split(sqlList, ",");
	}
	
	/**
	 * Sets MODE or the type of SQL List to run.  It will choose the variable based on the
	 * type.  This value can be Generated(Default),or Custom
	 * @param mode
	 */
	public void setMODE(String mode) {
		MODE = mode;
	}
	
	/**
	 * Sets the parameters and core code up
	 * @return SQLCommandTool.class
	 */
	protected SQLCommandTool initialize() {
		SQLCommandTool SQLCT = new SQLCommandTool();
		SQLCT.setProject(getProject());
		SQLCT.setTaskName(getTaskName());
		SQLCT.setIGNOREDBERRORCODES(IGNOREDBERRORCODES);
		
		// Anything except an explicit false keeps failed-file cleanup on. The same applies to
		// sqlFailOnError.
		if(Tools.isFalse(get("cleanFailedFiles")))
			CLEANFAILEDFILES = false;
		else
			CLEANFAILEDFILES = true;
		
		if(Tools.isFalse(get("sqlFailOnError")))
			SQLFAILONERROR = false;
		else
			SQLFAILONERROR = true;
		
		// The trailing separator lets the list entries be appended directly when building paths.
		SQLPATH = get("-sqlpath") + File.separator;
		String execlude = get("sqlFilesExclusion");
		if(execlude!=null)
			EXCLUDE = Tools.split(execlude, ",",true);
		
		return SQLCT;
	}
	
	/**
	 * Deletes the SQL file and remove the properties that may track that it was
	 * installed.
	 * @param sqlFile = File to delete
	 */
	protected void deleteFile(File sqlFile) {
		// Strips -sqlpath plus one separator to get the tracked name, so /p/sql/x/y.sql under
		// /p/sql gives x/y.sql. This assumes the file lies under -sqlpath.
		String deletedName = Tools.fileSeparated(sqlFile.getAbsolutePath().substring(get("-sqlpath").length()+1));
		String[] properties = {"-modeledSQLPackages","-customSQLPackages"};
		for(String property : properties) {
			String sqlInstalled = get(property);
			if(sqlInstalled!=null) {
				ArrayList<String> scripts = Tools.split(sqlInstalled, ",",true);
				// Removes the name only from the first property that lists it. A list left empty
				// is removed entirely.
				if(scripts.contains(deletedName)) {
					scripts.remove(deletedName);
					if(!scripts.isEmpty()) {
						put(property,Tools.arrayListToString(scripts,','));
						break;
					} else {
						remove(property);
						break;
					}
				}
			}
		}
		// Tracking is updated even when cleanup is off; only the physical delete depends on
		// CLEANFAILEDFILES.
		if(CLEANFAILEDFILES && sqlFile.exists()) {
			boolean deleted = Tools.delete(sqlFile);
			DELETEDSQLS.append(sqlFile + ",");
			BIFLogger.writeline("Attempting to delete: " + sqlFile.getAbsolutePath() + " - " + deleted, BIFLogger.VERBOSE);
		}
	}
	
	/**
	 * Sets error properties
	 */
	protected void setErrorProperties() {
		String sqlError = get("-sqlErrorOccurred");
		// Errors and removals recorded earlier are placed ahead of this run's.
		if(sqlError!=null && sqlError.length()>0)
			FAILEDSQL = new StringBuffer(sqlError + "," + FAILEDSQL); // If there is a error, add on to the list
		String sqlRemoved = get("-sqlFilesRemoved");
		if(sqlRemoved!=null && sqlRemoved.length()>0)
			DELETEDSQLS = new StringBuffer(sqlRemoved + "," + DELETEDSQLS);
		
		if(FAILEDSQL.length()>0)
			put("-sqlErrorOccurred",Tools.removeTrailingChar(FAILEDSQL, ',').toString());
		if(DELETEDSQLS.length()>0)
			put("-sqlFilesRemoved",Tools.removeTrailingChar(DELETEDSQLS,',').toString());
	}
	
	/**
	 * Determines if the sql files should be executed.
	 * @param errorOccurred
	 * @param sqlFile
	 * @return true when the file should be executed
	 */
	public boolean shouldBeExecuted(boolean errorOccurred,File sqlFile) {
		// The checks run in order and the first match decides. Once a file fails with
		// SQLFAILONERROR set, every later file is skipped and untracked, and deleted when cleanup
		// is on.
		boolean result=true;
		BIFLogger.writeline("------- shouldBeExecuted --------", BIFLogger.VERBOSE);
		BIFLogger.writeline("	File: " + sqlFile.getAbsolutePath() + " - Exists: " + sqlFile.exists(), BIFLogger.VERBOSE);
		BIFLogger.writeline("	errorOccurred: " + errorOccurred, BIFLogger.VERBOSE);
		BIFLogger.writeline("	installSQL: " + get("-installSQL"), BIFLogger.VERBOSE);
		BIFLogger.writeline("	Mode: " + MODE, BIFLogger.VERBOSE);
		
		if(errorOccurred && SQLFAILONERROR) {
			BIFLogger.writeline("	ErrorOccurred Error", BIFLogger.VERBOSE);
			result=false; //error occurred
			deleteFile(sqlFile);
		} else if(MODE.equalsIgnoreCase("Generated") && Tools.isFalse(get("-installSQL"))) {
			BIFLogger.writeline("	Install Generated SQL scripts is false", BIFLogger.VERBOSE);
			result=false; // Install sql is false
		} else if(MODE.equalsIgnoreCase("Custom") && Tools.isFalse(get("-installSQL"))) {
			BIFLogger.writeline("	Install Custom SQL scripts is false", BIFLogger.VERBOSE);
			result=false; // Install sql is false
		} else if(!sqlFile.exists()) {
			BIFLogger.writeline("	File doesn't exist Error", BIFLogger.VERBOSE);
			result=false; // File doesn't exist
		} else if(EXCLUDE.contains(Tools.fileSeparated(sqlFile.getAbsolutePath().substring((get("wthome") + File.separator).length())))) {
			BIFLogger.writeline("	Excluded Error", BIFLogger.VERBOSE);
			result=false; //File is listed for exclusion
		}
		return result;
	}
	
	@Override
	public void execute() {
		configure();
		SQLCommandTool SQLCT = initialize();
		
		boolean errorOccurred = false;
		FAILEDSQL.setLength(0);
		DELETEDSQLS.setLength(0);
		
		for(String file : SQLLIST) {
			String fullFile = SQLPATH + file;
			File sqlFile = new File(fullFile);
			if(shouldBeExecuted(errorOccurred,sqlFile)) {
				BIFLogger.writeline("Executing File: " + sqlFile, BIFLogger.VERBOSE);
				boolean successful = true; // Default sql file was executed successfully
				
				// Determines which runner to use: SQLPlus for Custom Oracle files, otherwise JDBC
				if(MODE.equalsIgnoreCase("Custom")&&(get("dbType")!=null && get("dbType").equalsIgnoreCase("Oracle")) && !Tools.isFalse(get("sqlPlusExecute"))) {
					BIFLogger.writeline("Execute SQL File using SQLPlus: " + sqlFile);
					BIFLogger.writeline("Executing File using temp.sql.", BIFLogger.VERBOSE);
					File updatedSQL = new File(get("OSTEMP"),"temp.sql");
					try {
						BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(updatedSQL));
						// The wrapper runs the file and then exits, so SQLPlus does not wait for
						// more input.
						bufferedWriter.write("@" + sqlFile);
						bufferedWriter.newLine();
						bufferedWriter.write("exit");
						bufferedWriter.close();
						
						successful=SQLPlusExecute.runScript(updatedSQL);
					} catch(IOException e) {
						successful=false;
					} finally {
						// The fixed temp.sql name is removed after every run, whether it succeeded
						// or failed.
						if(updatedSQL.exists())
							updatedSQL.delete();
					}
				} else {
					BIFLogger.writeline("Execute SQL File using JDBC: " + sqlFile);
					BIFLogger.writeline("Executing File Directly.", BIFLogger.VERBOSE);
					SQLCT.setSQLFILE(fullFile);
					SQLCT.execute();
					if(SQLCT.FAILED)
						successful=false;
				}
				
				// Setting up error information if the file didn't execute.
				if(!successful) {
					errorOccurred=true;
					FAILEDSQL.append(file + ",");
					deleteFile(sqlFile);
				}
			} else {
				BIFLogger.writeline("Validated SQL File, execution not required: " + sqlFile);
				BIFLogger.writeline("SQL file checked [shouldBeExecuted - false]: " + sqlFile, BIFLogger.VERBOSE);
			}
		}
		setErrorProperties();
		
		// Task failure is flagged only when sqlFailOnError is on. Otherwise the errors are only
		// recorded in properties.
		if(errorOccurred && SQLFAILONERROR) {
			// There was a Error, log it
			put("TaskCollectionError","Error while executing " + get("-sqlErrorOccurred") + ". See " + get("logLoc") + "_sql.log for more information.");
			put("failOnError","true");
		}
	}
	
}
