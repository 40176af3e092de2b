/*
 * Runs one SQL script file as an Ant task. execute builds a configuration from the script's
 * directory and the ignorable error codes, opens a connection, runs a ScriptCommand and records a
 * failed file in a project property. parse splits script text into comment, SQL, nested-script and
 * exec commands while tracking the echo state. The getConnection overloads get a connection either
 * from a DataSource obtained by reflection or from a JDBC URL they build, and pass it to
 * initializeConnection. SQLFILE and IGNOREDBERRORCODES are static, so all instances share them,
 * and the setters must run before execute.
 */
package com.lorlevik.ssp.se.implementor.java.sql.scriptRunner;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.tools.ant.Task;

public class SQLCommandTool extends Task {
	private static final String JDBC_URL_SEPERATOR = ":";
	private static final String JDBC_URL_PREFIX = "jdbc" + JDBC_URL_SEPERATOR;
	private static final String ORACLE_VENDOR = "oracle";
	private static final String USER_KEY = "user";
	private static final String PASSWORD_KEY = "password";
	private static final String JDBC_URL_ORACLE_SERVICE_SEPERATOR = "@";
	private static final String DELIMITER = ";";
	private static final String COMMENT_BEGIN_TOKEN = "/*";
	private static final String COMMENT_END_TOKEN = "*/";
	private static final String COMMENT_DASH_TOKEN = "--";
	private static final String COMMENT_REMARK_TOKEN = "REM";
	private static final String SCRIPT_TOKEN = "@";
	private static final String EXECUTE_TOKEN = "exec";
	private static final String ECHO_ON_TOKEN = "set echo on";
	private static final String ECHO_OFF_TOKEN = "set echo off";
	/**
	 * Lines that end a buffered SQL statement; each whole line is compared ignoring case, so "GO"
	 * and "/" both qualify.
	 */
	private static final String[] SQL_END_TOKEN_LIST = { "/", "go" };
	public static final String WINDCHILL_BRIDGE_CLASS_NAME = "wt.tools.sql.windchill.WindchillBridge";
	/**
	 * Static: the Ant setter writes a value that every instance, and the report writer, then
	 * reads.
	 */
	public static String SQLFILE = "";
	public static String IGNOREDBERRORCODES = "";
	/**
	 * Set to true only at the end of execute, when the run did not finish with zero counted
	 * errors.
	 */
	public Boolean FAILED = false;
	public void setSQLFILE(String sqlFile)
	{
		SQLFILE = sqlFile;
	}
	public void setIGNOREDBERRORCODES(String ignoreDBErrorCodes)
	{
		IGNOREDBERRORCODES = ignoreDBErrorCodes;
	}
	public void execute()
	{
		// Reset so that a reused task instance reports only the current run.
		FAILED = false;
		List<SQLResult> results = null;
		DefaultCommandErrorHandler errorHandler = null;
		// Starts nonzero so that an exception before the error count is read still marks the file
		// as failed in the finally block.
		int exitCode = 2;
		List<String> errorCodeList = null;
		Connection connection = null;
		try
		{
			// The configuration receives the script's parent directory, which is null when SQLFILE
			// has no directory part, and the raw ignore-codes string.
			String[] args = {new File(SQLFILE).getParent(), IGNOREDBERRORCODES};
			SQLCommandConfiguration config = SQLCommandConfiguration.setInstance(args);
			errorCodeList = config.getDatabaseIgnore_ErrorCodes();
			errorHandler = new DefaultCommandErrorHandler(false, errorCodeList);
			DefaultCommandProgressHandler progressHandler = new DefaultCommandProgressHandler(config.getAsLong(SQLCommandConfiguration.TIMEOUT));
			CommandExecutionHandler executionHandler = new DefaultCommandExecutionHandler(errorHandler, progressHandler);
			connection = config.getConnection();
			printConnectionInfo(connection);
		
			ScriptCommand command = new ScriptCommand(SQLFILE, false, true, config.getScriptContext());
			// The file name is appended to the report before the script runs, so files that later
			// fail are listed as well.
			addCommandToFileForReport();
			results = command.execute(connection, executionHandler);
			if (progressHandler.isTimedOut())
				BIFLogger.writeline("Script aborted due to time out ...\r\n");
		
			// 0 when the error handler counted no errors, otherwise 1; the value 2 stays only if
			// an exception skipped this line.
			exitCode = errorHandler.getErrorCount() == 0 ? 0 : 1;
		}
		catch (Exception exception)
		{	
			BIFLogger.writeline(" Error saved in debug log.");
			StringWriter errors = new StringWriter();
			exception.printStackTrace(new PrintWriter(errors));
			BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
		}
		finally
		{
			try
			{
				// Result sets and their commands are closed before the connection that produced
				// them.
				closeResults(results);
				if (connection != null)
					connection.close();
				if (errorHandler != null)
					errorHandler.printlog();
			}
			catch (Exception exception)
			{
				BIFLogger.writeline(" Error saved in debug log.");
				StringWriter errors = new StringWriter();
				exception.printStackTrace(new PrintWriter(errors));
				BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
			}
			BIFLogger.writeline("DONE", BIFLogger.VERBOSE);
			if (exitCode != 0)
			{
				File sqlFile = new File(SQLFILE);
				BIFLogger.writeline("SQL File Failed: " + sqlFile.getAbsolutePath() + " - Exists: " + sqlFile.exists(), BIFLogger.VERBOSE);
				// The property collects the absolute paths of failed files separated by commas;
				// after x.sql and then y.sql fail it holds "/d/x.sql,/d/y.sql".
				String sqlError = getProject().getProperty("-sqlErrorProperty");
				if (sqlError != null && sqlError.length() > 0)
				{
					sqlError += "," + sqlFile.getAbsolutePath();
				}
				else
				{
					sqlError = sqlFile.getAbsolutePath();
				}
				getProject().setProperty("-sqlErrorProperty", sqlError);
				FAILED = true;
			}
		}
	}

	public static Connection getConnection(String a_dbUser, String a_dbPassword)
			throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException,
			SQLException {
		// The bridge class is loaded by name at run time, so it needs to be on the classpath only
		// when this overload is called.
		Class windchillBridgeClass = Class.forName("wt.tools.sql.windchill.WindchillBridge");
		Method method = windchillBridgeClass.getMethod("getDataSource", new Class[0]);
		method.setAccessible(true);

		// getDataSource is static, so it is invoked with a null target.
		DataSource dataSource = (DataSource) method.invoke(null, new Object[0]);
		Connection connection = getConnection(dataSource, a_dbUser, a_dbPassword);

		initializeConnection(connection);

		return connection;
	}

	public static Connection getConnection(DataSource a_dataSource, String a_dbUser, String a_dbPassword)
			throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException,
			SQLException {
		Connection connection = null;
		// A null or empty user or password falls back to the DataSource's default credentials.
		if (a_dbUser == null || a_dbPassword == null || a_dbUser.equals("") || a_dbPassword.equals(""))
			connection = a_dataSource.getConnection();
		else {
			connection = a_dataSource.getConnection(a_dbUser, a_dbPassword);
		}

		initializeConnection(connection);

		return connection;
	}

	public static Connection getConnection(String a_jdbcVendor, String a_jdbcType, String a_serviceName,
			String a_dbUser, String a_dbPassword) throws ClassNotFoundException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException, SQLException {
		StringBuffer url = new StringBuffer();
		Properties props = null;

		if ((a_jdbcVendor != null) && (a_jdbcVendor.trim().length() > 0)) {
			if (a_jdbcVendor.trim().equals("microsoft")) {
				url.append(JDBC_URL_PREFIX);
			} else
				url.append(JDBC_URL_PREFIX).append(a_jdbcVendor.trim());
		}
		if ((a_jdbcType != null) && (a_jdbcType.trim().length() > 0)) {
			// The vendor is trimmed here even when it was skipped above, so a non-null vendor is
			// required whenever a type is given.
			if (a_jdbcVendor.trim().equals("microsoft")) {
				url.append(a_jdbcType.trim());
			} else {
				url.append(":").append(a_jdbcType.trim());
			}
		}

		if (a_dbUser != null) {
			// This compares the untrimmed vendor, unlike the "microsoft" check, so " oracle" takes
			// the properties branch.
			if (a_jdbcVendor.equals("oracle")) {
				url.append(":");
				url.append(a_dbUser).append("/").append(a_dbPassword);
			} else {
				props = new Properties();
				props.put("user", a_dbUser);
				props.put("password", a_dbPassword);
			}
		}

		if (a_serviceName != null) {
			if (a_jdbcVendor.equals("oracle")) {
				url.append("@");
			} else {
				url.append(":");
			}
			url.append(a_serviceName);
		}

		String jdbcUrl = url.toString().trim();
		// props is null only when no user was given, in which case the driver gets the bare URL.
		Connection connection = props == null ? DriverManager.getConnection(jdbcUrl)
				: DriverManager.getConnection(jdbcUrl, props);

		initializeConnection(connection);

		return connection;
	}

	public static void printConnectionInfo(Connection a_connection) throws SQLException, IOException {
		if (a_connection == null) {
			BIFLogger.info("No connection.");
		} else {
			StringBuffer information = new StringBuffer("");

			DatabaseMetaData metaData = a_connection.getMetaData();

			information.append("Connected: datastore=");
			information.append(metaData.getDatabaseProductName());
			information.append("(");
			information.append(metaData.getDatabaseProductVersion());
			information.append(")\n");

			// If the driver throws while giving its JDBC version, that part is left out and the
			// remaining metadata is still printed.
			try {
				information.append("jdbcVersion=");
				information.append(Integer.toString(metaData.getJDBCMajorVersion()));
				information.append(".");
				information.append(Integer.toString(metaData.getJDBCMinorVersion()));
			} catch (SQLException e) {
			}
			information.append(" driver=");
			information.append(metaData.getDriverName());
			information.append("(");
			information.append(metaData.getDriverVersion());
			information.append(") driverVersion=");
			information.append(Integer.toString(metaData.getDriverMajorVersion()));
			information.append(".");
			information.append(Integer.toString(metaData.getDriverMinorVersion()));
			information.append("\n");

			BIFLogger.info(information.toString(), false);
		}
	}

	/**
	 * Reads the script line by line with two modes, inside a block comment and inside an SQL
	 * statement. Outside both, each line is tested in order for a one-line comment, echo switches,
	 * "@" script, "exec" and the start of a block comment, and anything else starts an SQL
	 * statement. The echo flag in force when a command is created is passed to that command.
	 */
	public static List<Command> parse(BufferedReader a_input, boolean a_echo, boolean a_autoClose,
			ScriptContext a_scriptContext) throws Exception {
		ArrayList<Command> list = new ArrayList<>();

		boolean inComment = false;
		boolean inSQL = false;

		StringBuffer text = null;
		boolean echo = a_echo;
		while (true) {
			String line = a_input.readLine();
			BIFLogger.writeline("Line: " + line, BIFLogger.VERBOSE);
			if (line == null) {
				break;
			}
			// Lines that do not start with "@" once trimmed are compared in trimmed form, so the
			// token tests see the bare text.
			String trimLine = line.trim();
			if (!isScript(trimLine)) {
				line = trimLine;
			}

			if (line.length() > 0) {
				if (inComment) {
					text.append(line);
					if (isCommentEnd(line)) {
						list.add(new CommentCommand(removeDelimiter(text.toString()), echo));
						inComment = false;
					}
				} else if (inSQL) {
					// The terminating line itself is not added to the statement. An echo or script
					// line also closes the statement and is then applied. A trailing ";" does not
					// end a statement: "select 1;" then "/" gives "select 1".
					if ((isSQLEnd(line)) || (isNewCommand(line))) {
						list.add(new SQLCommand(removeDelimiter(text.toString()), echo, a_autoClose));
						inSQL = false;
						if (isEchoOn(line)) {
							echo = true;
						} else if (isEchoOff(line)) {
							echo = false;
						} else if (isScript(line)) {
							list.add(new ScriptCommand(removeDelimiter(line.substring(SCRIPT_TOKEN.length())), echo,
									a_autoClose, a_scriptContext));
						}
					} else {
						text.append("\n").append(line);
					}
				} else if (isSingleLineComment(line)) {
					list.add(new CommentCommand(removeDelimiter(line), echo));
				} else if (isEchoOn(line)) {
					echo = true;
				} else if (isEchoOff(line)) {
					echo = false;
				} else if (isScript(line)) {
					list.add(new ScriptCommand(removeDelimiter(line.substring(SCRIPT_TOKEN.length())), echo, a_autoClose,
							a_scriptContext));
				} else if (isExecute(line)) {
					list.add(new ExecuteCommand(removeDelimiter(line.substring(EXECUTE_TOKEN.length())), echo,
							a_autoClose));
				} else {
					text = new StringBuffer();
					text.append(line);
					if (isCommentBegin(line))
						inComment = true;
					else {
						inSQL = true;
					}
				}
			}
		}

		// At the end of input a pending statement is added unless it is only "/". A comment block
		// that was never closed adds nothing.
		if (inSQL) {
			if (text.toString().equals("/")) {
				BIFLogger.writeline("Skip text: [" + text.toString() + "]", BIFLogger.VERBOSE);
			}

			else {
				list.add(new SQLCommand(removeDelimiter(text.toString()), echo, a_autoClose));
			}
		}

		return list;
	}

	public static void closeResults(List<SQLResult> a_resultList) throws Exception {
		// A null list is treated as empty.
		int count = a_resultList == null ? 0 : a_resultList.size();
		for (int i = 0; i < count; i++)
			a_resultList.get(i).close();
	}

	private static void initializeConnection(Connection a_connection) throws NoSuchMethodException,
			IllegalAccessException, InvocationTargetException, SQLException, ClassNotFoundException {
		Class windchillBridgeClass = Class.forName("wt.tools.sql.windchill.WindchillBridge");
		Method method = windchillBridgeClass.getMethod("initializeConnection", new Class[] { Connection.class });

		// initializeConnection is static on the bridge class, so it is invoked with a null target.
		method.invoke(null, new Object[] { a_connection });
	}

	private static boolean isNewCommand(String a_line) {
		return (isEchoOn(a_line)) || (isEchoOff(a_line)) || (isScript(a_line));
	}

	private static boolean isCommentBegin(String a_line) {
		return a_line.startsWith("/*");
	}

	private static boolean isCommentEnd(String a_line) {
		return a_line.endsWith("*/");
	}

	private static boolean isSQLEnd(String a_line) {
		boolean isSQLEnd = false;
		int i = 0;
		// The loop stops at the first token that matches.
		while ((!isSQLEnd) && (i < SQL_END_TOKEN_LIST.length)) {
			isSQLEnd = a_line.equalsIgnoreCase(SQL_END_TOKEN_LIST[i]);
			i++;
		}

		return isSQLEnd;
	}

	private static boolean isSingleLineComment(String a_line) {
		return (a_line.startsWith("--")) || (a_line.startsWith("REM")) || (
				(isCommentBegin(a_line)) && (isCommentEnd(a_line)));
	}

	private static boolean isEchoOn(String a_line) {
		return a_line.equals("set echo on");
	}

	private static boolean isEchoOff(String a_line) {
		return a_line.equals("set echo off");
	}

	private static boolean isScript(String a_line) {
		return a_line.startsWith("@");
	}

	private static boolean isExecute(String a_line) {
		// An index of 0 means the line starts with "exec"; the text may also appear later in the
		// line.
		return a_line.indexOf("exec") == 0;
	}

	/**
	 * Only one trailing semicolon is removed: "a;;" becomes "a;".
	 */
	private static String removeDelimiter(String a_line) {
		String revisedLine = a_line;
		if (a_line.endsWith(";")) {
			revisedLine = a_line.substring(0, a_line.length() - 1);
		}
		return revisedLine;
	}
	/**
	 * Appends the current SQL file name to the report file in the wtdev directory.
	 */
	private static void addCommandToFileForReport()
	{
		// The report is written only when the wtdev system property is set and not empty.
		String devRoot = System.getProperty("wtdev");
		if (devRoot != null && !devRoot.isEmpty())
		{
			File file = new File(devRoot + File.separator + "sqlServer-commands.txt");
			PrintStream out = null;
			BufferedReader readerForSqlFile = null;
			try {
				if(!file.exists())
					file.createNewFile();
				// The whole existing file is read into memory first, because opening the
				// PrintStream below empties the file.
				readerForSqlFile = new BufferedReader(new FileReader(file));
				StringBuffer output = new StringBuffer();
				String lineInSqlFile = null;
				while ((lineInSqlFile = readerForSqlFile.readLine()) != null)
				{
					output.append(lineInSqlFile);
					output.append("\n");
				}
				// Existing lines plus the new name are written back, and println adds the final
				// line break: "a.sql\n" becomes "a.sql\n" followed by SQLFILE and "\n".
				output.append(SQLFILE);
				out = new PrintStream(file);
				out.println(output.toString());
				out.flush();
			} catch (IOException e) {
				BIFLogger.writeline(" Error saved in debug log.");
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
			} finally {
				if (out != null)
					out.close();
				if (readerForSqlFile != null) {
					try {
						readerForSqlFile.close();
					} catch (IOException e) {
						BIFLogger.writeline(" Error saved in debug log.");
						StringWriter errors = new StringWriter();
						e.printStackTrace(new PrintWriter(errors));
						BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
					}
				}
			}
		}
	}
}
