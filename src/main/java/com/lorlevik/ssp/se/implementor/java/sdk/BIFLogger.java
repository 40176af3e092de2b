/*
 * Static logger that writes timestamped lines to up to three append-only files named from the
 * logLoc system property, and can also echo each message to the console. Every public method
 * funnels into log, which always writes the verbose file and adds the info or debug file by level,
 * so the verbose file holds everything. Console echo is on by default for info and follows the
 * dev-release flag for debug and verbose. The deprecated methods just forward to debug, verbose or
 * info.
 */
package com.lorlevik.ssp.se.implementor.java.sdk;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BIFLogger {

	// logging levels
	public static final int INFO 	 = 10;
	public static final int VERBOSE  = 20;
	public static final int DEBUG	 = 30;
	/**
	 * True when SDKIntialize reports release type "dev" in any letter case; it decides console
	 * echo for the one-argument debug and verbose calls.
	 */
	private static boolean IS_DEV_RELEASE_TYPE = SDKIntialize.getReleaseType().equalsIgnoreCase("dev");

	/**
	 * Without logLoc all three files are null and logToFile skips them. With logLoc=/tmp/bif the
	 * files are /tmp/bif.log, /tmp/bif_verbose.log and /tmp/bif_debug.log.
	 */
	private static final String BASE_FILENAME = System.getProperty("logLoc");
	private static final File INFO_LOG_FILE = BASE_FILENAME == null ? null : new File(BASE_FILENAME + ".log");
	private static final File VERBOSE_LOG_FILE = BASE_FILENAME == null ? null : new File(BASE_FILENAME + "_verbose.log");
	private static final File DEBUG_LOG_FILE = BASE_FILENAME == null ? null : new File(BASE_FILENAME + "_debug.log");
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static boolean JUNIT = false;
			
	public String getBaseFileName(){
		return BASE_FILENAME;
	}
	
	
	static {
		// Set once at class load whenever the bambooSetup system property exists, whatever its
		// value.
		if (System.getProperty("bambooSetup") != null){
			JUNIT = true;
		}
	}
	
	private static void log(String message, int level, boolean printToConsole) {
		if (printToConsole) {
			System.out.println(message);
		}
		// The console copy is printed before the timestamp is added, so only file lines carry it.
		message = dateFormat.format(new Date()) + " : " + message;

		logToFile(message, VERBOSE_LOG_FILE);

		if (level == INFO) {
			logToFile(message, INFO_LOG_FILE);
		} else if (level == DEBUG) {
			logToFile(message, DEBUG_LOG_FILE);
		} else if (level != VERBOSE) {
			// Any level other than 10, 20 or 30 lands here, and that message has been written to
			// the verbose file only.
			System.out.println("BIFLogger Warning - Unsupported log level");
		}
	}

	/**
	 * Reopens the file in append mode for each message. I/O failures are reported on the console
	 * and never thrown to the caller.
	 */
	private static void logToFile(String message, File file) {
		if (file != null) {
			try (PrintWriter printWriter = new PrintWriter(new FileWriter(file, true))) {
				printWriter.println(message);
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println(e.toString());
				System.out.println("BIFLogger Error - Cannot save log file");
			}
		}
	}

	
	public static void debug(String message) {
		debug(message, IS_DEV_RELEASE_TYPE);
	}

	public static void debug(String message, boolean printToConsole) {
		log(message, DEBUG, printToConsole);
	}

	/**
	 * Formats with MessageFormat and never echoes to the console: debug("Copied {0} files", 3)
	 * logs "Copied 3 files".
	 */
	public static void debug(String message, Object... arguments) {
		debug(MessageFormat.format(message, arguments), false);
	}

	@Deprecated
	private static void writeDebug(String logString) {
		debug(logString);
	}

	@Deprecated
	private static void writelineDebug(String logString) {
		debug(logString);
	}

	public static void verbose(String message) {
		verbose(message, IS_DEV_RELEASE_TYPE);
	}

	public static void verbose(String message, boolean printToConsole) {
		log(message, VERBOSE, printToConsole);
	}

	public static void verbose(String message, Object... arguments) {
		verbose(MessageFormat.format(message, arguments), false);
	}

	@Deprecated
	private static void writeVerbose(String logString) {
		verbose(logString);
	}

	@Deprecated
	private static void writelineVerbose(String logString) {
		verbose(logString);
	}
	
	public static void info(String message) {
		info(message, true);
	}

	public static void info(String message, boolean printToConsole) {
		log(message, INFO, printToConsole);
	}
	
	public static void error(Exception exception) {
		error("Error saved in debug log.", exception);
	}
	
	/**
	 * A null exception logs nothing, not even the message. Otherwise the message goes to the
	 * console and the info and verbose files, and the stack trace goes only to the debug and
	 * verbose files.
	 */
	public static void error(String message, Exception exception) {
		if (exception != null) {
			info(message);
			StringWriter stackTrace = new StringWriter();
			exception.printStackTrace(new PrintWriter(stackTrace));
			debug(stackTrace.toString());
		}
	}

	/**
	 * Print exception message and exit with exitCode, will not exit (exit(0)) if exitCode is 0
	 * 
	 * @param message the message to print to BIFLogger and console
	 * @param exception the exception with the stack trace (if not null)
	 * @param exitCode if not 0, calls exit with the given exit code
	 */
	public static void fatal(String message, Exception exception, int exitCode) {
		if (exception == null) {
			info(message);
		} else {
			error(message, exception);
		}
		// An exit code of 0 returns to the caller, so fatal then acts like info or error.
		if (exitCode != 0) {
			System.exit(exitCode);
		}
	}

	@Deprecated
	private static void writeInfo(String logString) {
		info(logString);
	}

	@Deprecated
	private static void infoLine(String logString, boolean printToConsole) {
		info(logString, printToConsole);
	}
	
	@Deprecated
	public static void write(String logString) {
		info(logString);
	}

	@Deprecated
	public static void writeline(String logString) {
		info(logString);
	}

	@Deprecated
	public static void write(String logString, int level) {
		info(logString);
	}
	
	@Deprecated
	public static void writeline(String logString, int level) {
		verbose(logString);
	}

	@Deprecated
	private static void writeline(String logString, int level, boolean printToConsole) {
		info(logString, printToConsole);
	}
	
	@Deprecated
	public static void printToLog(String logString) {
		info(logString, false);
	}

}
