/*
 * Ant task that runs SerFinder.execution after setting two system properties: logLoc from its
 * attribute, then -sqlpath from sqlpath, with configure() called between them. Any exception is
 * written to the debug log with its stack trace and rethrown unchecked, which fails the build.
 */
package com.lorlevik.ssp.se.implementor.java.utilities;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.sql.SerFinder;
import com.lorlevik.ssp.se.implementor.java.utilities.tasks.BIFTask;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SerUtils extends BIFTask {

	String classpath;
	String SQLPATH;

	String logLoc;

	public void setClasspath(String cp) {
		classpath = cp;
	}

	public void setSqlpath(String sp) {
		SQLPATH = sp;
	}
	
	public void setlogLoc(String logLoc) {
		this.logLoc = logLoc;
	}

	@Override
	public void execute() {
		try {
			// The logLoc property is set before configure() and any logging. A null logLoc makes
			// setProperty throw, and the task fails through the catch.
			System.setProperty("logLoc", logLoc);
			BIFLogger.info("Executing Utilities for Ser Files.\n\t");

			BIFLogger.debug("logLoc in serUtils before Configure: " + System.getProperty("logLoc"));
			configure();

			BIFLogger.debug("logLoc in serUtils after Configure: " + System.getProperty("logLoc"));
			// A null sqlpath makes setProperty throw. The property is set before
			// SerFinder.execution, so it is in place during that call.
			System.setProperty("-sqlpath", SQLPATH);

			BIFLogger.debug("logLoc in serUtils after setProperty: " + System.getProperty("logLoc"));

			SerFinder.execution();

		} catch (Exception e) {
			BIFLogger.info(" Error saved in debug log.");
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			BIFLogger.debug(errors.toString());
			BIFLogger.verbose("ERROR retrieving data from database.\n\t" + e.getLocalizedMessage());
			// Wrapping the exception keeps it as the cause, so Ant reports the original failure.
			throw new RuntimeException("ERROR retrieving data from database.", e);
		}

	}

}
