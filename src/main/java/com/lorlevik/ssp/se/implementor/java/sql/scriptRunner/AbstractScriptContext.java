package com.lorlevik.ssp.se.implementor.java.sql.scriptRunner;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Script names resolve either as an existing absolute path or against the search paths from
 * getScriptPaths, taken in order.
 */
public abstract class AbstractScriptContext implements ScriptContext {

	/**
	 * The extension is tried only after the name as given fails, so "setup" finds "setup.sql", but
	 * an existing "setup" takes precedence.
	 */
	private static final String DEFAULT_EXTENSION = ".sql";

	/**
	 * Returns a reader for the named file, searched within a collection of
	 * paths.
	 */
	@Override
	public BufferedReader getInputScript(String a_fileName) throws Exception {

		// Get the first matching top-level file
		File file = getInputFile(a_fileName);

		// If a file was not found, add the default extension and try again.
		if (null == file)
			file = getInputFile(a_fileName + DEFAULT_EXTENSION);

		// If the file wasn't found, throw an exception.
		if (null == file)
			throw new Exception("File does not exist: name=" + a_fileName
					+ " path=" + this.getScriptPathDisplay() + " class="
					+ this.getClass().getName());

		// Return a reader for the script file.
		return new BufferedReader(new FileReader(file));
	}

	/**
	 * An existing absolute file is returned as is. Otherwise the name is joined to each search
	 * path in order, and the first existing match wins. The result is null if nothing matches,
	 * including when there are no search paths.
	 */
	protected File getInputFile(String a_fileName) throws Exception {

		// Grab the file name
		File file = new File(a_fileName);

		// Create a place holder flag.
		boolean fileExists = false;

		// If the file is absolute test its existence.
		if (file.isAbsolute() && file.exists()) {

			// Flag the file
			fileExists = true;

		} else {

			// Get the search paths.
			File[] paths = getScriptPaths();

			// How many paths do we have?
			int pathCount = (paths == null ? 0 : paths.length);

			// Walk each until a matching file is found
			for (int i = 0; !fileExists && i < pathCount; i++) {

				// Create a new file for the path.
				file = new File(paths[i], a_fileName);

				// Set the file exists flag
				fileExists = file.exists();

			}

		}

		// If the file exists, return the first matching file.
		return fileExists ? file : null;

	}

	/**
	 * This is the search path to use when loading top-level files.
	 * 
	 * @return an array of known file paths.
	 */
	protected abstract File[] getScriptPaths() throws Exception;

	/**
	 * This is used only for the error message. A failure to get the paths is logged and shown as
	 * "[]" so it does not replace the file-not-found error.
	 */
	private String getScriptPathDisplay() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		File[] paths = null;
		try {
			paths = getScriptPaths();
		} catch (Exception e) {
			BIFLogger.writeline(" Error saved in debug log.");
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
		}
		int count = (paths == null ? 0 : paths.length);
		if (count > 0) {
			// A separator is written only between entries, e.g. two paths give "[a,b]".
			for (int i = 0;;) {
				buffer.append(paths[i]);
				if (++i == count)
					break;
				buffer.append(",");
			}
		}
		buffer.append("]");
		return buffer.toString();
	}

}
