package com.lorlevik.ssp.se.implementor.java.sql;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * After the SQL script is generated utilize SQLPlus to execute.
 * 
 * <b>Dependencies:</b><br />
 * sqlplus - Executable application<br />
 * db.properties - located in "WT_HOME/db/db.properties" used for connection settings
 * 
 * <b>Properties:</b>
 * @param dbUser	- DB User for connecting to DB
 * @param dbPassword	- Password for the database account
 * @param dbSID	- ORA SID to connect to
 */
public class SQLPlusExecute extends BIFMaster {
	
	/**
	 * SQLPlus built on this command <br />
     * <pre>
     * sqlplus testUser/testPassword@DEV5 @test.sql
     * </pre>
     * compare it against:
     * <pre>
     * sqlplus testUser/testPassword@test:1521/WTHOME @test.sql
     * </pre>
	 * @param script the sql script to execute
	 * @return Success of failure based on seeing errors.
	 */
	public static boolean runScript(File script){
		// Starts true and only turns false on an unignored error marker, a marker at the end of
		// output, or an IOException.
		boolean result = true;
	    try {
	    	BIFProperties dbProp = new BIFProperties(new File(System.getenv("WT_HOME") + File.separator + "db" + File.separator + "db.properties"));
	    	String host = dbProp.get("wt.pom.jdbc.host");
	    	String port = dbProp.get("wt.pom.jdbc.port");
	    	
	    	String connectString = null;
	    	
	    	// Three connect forms: user/pass@host:port/sid, user/pass@host/sid without a port, or
	    	// user/pass@sid when db.properties gives no host.
	    	if(host != null && host.length() > 0){
	    		if(port != null && port.length() > 0){
	    			connectString = get("dbUser") + "/" + get("dbPassword") + "@" + host + ":" + port + "/" + get("dbSID");
	    		}else{
	    			connectString = get("dbUser") + "/" + get("dbPassword") + "@" + host + "/" + get("dbSID"); 
	    		}
	    	}else{
	    		connectString = get("dbUser") + "/" + get("dbPassword") + "@" + get("dbSID");
	    	}
	    	
	    	// Logs show only the password length, so an 8-character password appears as "*8*".
	    	String censoredDBPassword = "*" + get("dbPassword").length() + "*";
	    	
	    	BIFLogger.debug("SQLPlus connection command: " + connectString.replace(get("dbPassword"), censoredDBPassword));
	    	ArrayList<String> command = new ArrayList<String>();
	    	

	    	command.add("sqlplus");
	    	command.add(connectString);
	    	command.add("@" + script.getAbsolutePath());
	    	
	    	// When the wtdev property is set, this appends the whole report text to the command
	    	// list, so commandString below carries it too.
	    	addCommandToFileForReport(command, script);
			// Turns the list form "[sqlplus, conn, @path]" into "sqlplus conn @path" by dropping
			// the brackets and the ", " separators.
			String commandString = command.toString().replaceAll("\\[|\\]", "").replaceAll(", ", " ");

	    	BIFLogger.debug("SQLPlus full command: " + commandString.replace(get("dbPassword"), censoredDBPassword));
	    	
	        // Built from the three parts directly, not from the command list, so the report text
	        // added above never reaches sqlplus.
	        ProcessBuilder processBuilder = new ProcessBuilder("sqlplus", connectString, "@" + script.getAbsolutePath());
	        // Merges stderr into stdout so a single reader sees all output and the child cannot
	        // stall on an unread error stream.
	        processBuilder.redirectErrorStream(true);
	        
	        Process process = processBuilder.start();
	        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        String currentLine = null;
	        try {

	        while ((currentLine = in.readLine()) != null) {
                BIFLogger.info(currentLine);
	            // Markers are matched case-insensitively; the error code is expected on the
	            // following line.
	            if (currentLine.toUpperCase().contains("ERROR AT LINE") || currentLine.toUpperCase().contains("IS TOO LONG")) {
	                // the line after the error marker carries the error code
	                currentLine = in.readLine();
	                // Output ending right after a marker gives no code to check, so it counts as a
	                // failure.
	                if (currentLine == null) {
	                	result = false;
	            		break;
	                }	           
	            	BIFLogger.info(currentLine);
	                if (!containsIgnoredErrorCode(currentLine)) {
	                	result = false;
	                }
	            }
	        }
	        } finally {
	        	in.close();
	        	process.destroy();
	        }
	        
	    } catch (IOException e) {
	    	// Covers a failed start, such as sqlplus not being on the path, as well as read
	    	// errors.
	    	BIFLogger.info(e.getLocalizedMessage());
	    	result = false;
	    }
		return result;
	}
	

	
	/**
	 * Always save debug information for the commands from sqlplus if the property value wtdev is set
	 * @param command
	 * @param script
	 */
	private static void addCommandToFileForReport(ArrayList<String> command, File script){
		String devRoot = System.getProperty("wtdev");
		// Without a non-empty wtdev property nothing is written and the command list is left
		// unchanged.
		if(devRoot != null && !devRoot.isEmpty()){
			File file = new File(devRoot + File.separator + "sql-commands.txt");
			PrintStream out = null;
			BufferedReader readerForScriptFile = null;
			BufferedReader readerForSqlFile = null;
			try{
				if (!file.exists()) {
					// Created first so the reader below can open it even on the first run.
					file.createNewFile();
				}
				readerForScriptFile = new BufferedReader(new FileReader(script));
				readerForSqlFile = new BufferedReader(new FileReader(file));
				StringBuffer output = new StringBuffer();
			    String lineInSqlFile = null;
				while((lineInSqlFile = readerForSqlFile.readLine()) != null){
					output.append(lineInSqlFile);
					output.append("\n");
				}
				
				for(String commandPart: command){
					output.append(commandPart.replace(get("dbPassword"), "*" + get("dbPassword").length() + "*"));
					output.append(" ");
				}
			    
			    // Script lines follow the marker joined by spaces, so each run takes one logical
			    // entry in the report.
			    output.append("@FILE");
			    String line = null;
			    while((line = readerForScriptFile.readLine()) != null){
					output.append(line);
					output.append(" ");
				}
				
				command.add(output.toString());
				
				// PrintStream truncates the file, so it is rewritten in full: the earlier content
				// read above plus this new entry.
				out = new PrintStream(file);
				out.println(output.toString());
				out.flush();
			} catch (IOException e) {
				BIFLogger.info(" Error saved in debug log.");
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				BIFLogger.debug(errors.toString());
			} finally {
				if (out != null) {
					out.close();
				}
				try {
					if (readerForScriptFile != null) {
						readerForScriptFile.close();
					}
				} catch (IOException e) {
					BIFLogger.debug(e.getLocalizedMessage());
				}
				try {
					if (readerForSqlFile != null) {
						readerForSqlFile.close();
					}
				} catch (IOException e) {
					BIFLogger.debug(e.getLocalizedMessage());
				}
			}

		}
		
	}
	
	
	/**
	 * The error code would be something in the line of "ORA-00000" 
	 * it would therefore be found in a string in the form of ORA-00000: "The error message here"
	 * 
	 * The 'ignoreDBErrorCodes' property can be set with any number of error codes, in a comma sepperated form
	 * @param line A line of text from sqlplus
	 * @return True is the line contains an 'ignorable' sql error code
	 */
	private static boolean containsIgnoredErrorCode(String line) {
		String codes = get("ignoreDBErrorCodes");
		boolean result = false;
		// With no ignoreDBErrorCodes property, no error is ignored.
		if(codes != null) {
			ArrayList<String> errorCodes = Tools.split(codes, ",");
			for (String error : errorCodes) {
				// Case-insensitive substring match, so a code anywhere in the line counts.
				if (line.toUpperCase().contains(error.toUpperCase())) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}

}
