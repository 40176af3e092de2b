package com.lorlevik.ssp.se.implementor.java.sql;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.ExecuteCommands;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.IOException;

public class SQLConfiguration extends BIFMaster {
	
	/**
	 * Handles SQL Execution
	 */
	public static void execution() throws IOException {
		if(Tools.isTrue(get("-BIFRecoverySql"))) return;
		// The order matters: installSQL() sets -installSQL, which OOTBPropertyUpdates reads
		// afterwards.
		printHeader("sql");
		
		// Setting up SQL Paths
		SQLPathBuilder.execution();
		
		//Collect SQL File Lists
		ExecuteCommands.antCommandRun(BIFSCRIPT,"sqlCopy");
		
		//Determine whether SQL scripts are installed
		installSQL();
		
		//Run SQL Finder
		ExecuteCommands.antCommandRun(BIFSCRIPT,"serFinder");
		
		OOTBPropertyUpdates.execution();
		
		//Run Apache ANT sql target
		ExecuteCommands.antCommandRun(BIFSCRIPT,"sql");
	}
	
	/**
	 * Checks if SQL scripts should be installed and stores the result in -installSQL
	 * @return true when SQL scripts are to be executed
	 */
	private static boolean installSQL() {
		boolean result = false;
		String cluster = get("clusterEnvironment");
		// True only when sqlManual is not true and clusterEnvironment is MASTER or ALL, in any
		// case. A missing cluster value gives false.
		if(!Tools.isTrue(get("sqlManual")) && (cluster!=null && (cluster.equalsIgnoreCase("MASTER") || cluster.equalsIgnoreCase("ALL")))) {
			//SQL scripts are to be executed
			result=true;
		}
		put("-installSQL",String.valueOf(result));
		return result;
	}
}
