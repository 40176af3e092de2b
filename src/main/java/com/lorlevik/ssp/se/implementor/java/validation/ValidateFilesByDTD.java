/*
 * Validates a list of XML files against a DTD stored inside a jar. extractDTDFile copies the DTD
 * into a fresh timestamped folder under BIFTEMP. getDocumentBuilder makes a validating DOM builder
 * whose error handler turns every warning and error into an exception. validate parses each file
 * with that folder as its base, so the DTD named in the DOCTYPE resolves to the copy, and deletes
 * the folder on each exit after creating it. Failures are logged and their message stored under
 * the validateDTDerror property instead of being thrown, so callers only see the boolean result.
 */
package com.lorlevik.ssp.se.implementor.java.validation;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.sdk.ZipSelfExtractor;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/*
 * Validates XML files against a DTD that is extracted from a jar file.
 */
public class ValidateFilesByDTD extends BIFMaster {

	/**
	 * Key under which each failure message of this class is stored through put.
	 */
	private static final String ERROR_PROPERTY = "validateDTDerror";

	/**
	 * Only static methods are offered, so instances are not created.
	 */
	private ValidateFilesByDTD() {

	}

	/**
	 * Copies the DTD named dtdName out of jarFile into a new timestamped folder under BIFTEMP and
	 * returns that folder. On any failure it logs, stores a message under ERROR_PROPERTY and
	 * returns null, after removing a folder it created. The caller removes the returned folder.
	 */
	private static File extractDTDFile(String jarFile, String dtdName) {
		// Check if given parameter is valid
		if (jarFile == null || jarFile.length() == 0 || dtdName == null || dtdName.length() == 0) {
			String errorMessage = "Error: given parameter is null or empty!";
			BIFLogger.writeline(errorMessage, BIFLogger.VERBOSE);
			put(ERROR_PROPERTY, errorMessage);
			return null;
		}
		// create temp folder
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		// The name has one-second resolution, and mkdirs returns false for a folder that already
		// exists, so a second extraction within the same second fails at the next check.
		String TIMESTAMP = dateFormat.format(new Date());
		File validateDir = new File(BIFTEMP + File.separator + "validate_" + TIMESTAMP);

		if (!validateDir.mkdirs()) {
			String errorMessage = "Error: Unable to create temp folder (" + validateDir.getAbsolutePath() + ")!";
			BIFLogger.writeline(errorMessage, BIFLogger.VERBOSE);
			put(ERROR_PROPERTY, errorMessage);
			return null;
		}

		// get DTD from jar
		InputStream dtdInputStream = ZipSelfExtractor.retrieveFileInputStreamFromZip(jarFile, dtdName);
		if (dtdInputStream == null) {
			String errorMessage = "Error: Unable to find DTD file (" + dtdName + ")!";
			BIFLogger.writeline(errorMessage, BIFLogger.VERBOSE);
			put(ERROR_PROPERTY, errorMessage);
			// The folder made above is removed before returning null, since the caller only cleans
			// up folders it receives.
			Tools.deleteDirectory(validateDir);
			return null;
		} else {
			
			// read file from stream and write to file
			BufferedWriter bw;
			BufferedReader br;
			try {
				// The DTD is read line by line and rejoined with '\n', so its line endings come
				// out normalised; both reading and writing use the platform default charset.
				br = new BufferedReader(new InputStreamReader(dtdInputStream));
				StringBuffer sb = new StringBuffer();
				String currentLine = null;
				while ((currentLine = br.readLine()) != null) {
					sb.append(currentLine);
					sb.append('\n');
				}
				br.close();
				// The copy keeps the DTD's own name so that a DOCTYPE naming it relatively finds
				// it inside validateDir.
				bw = new BufferedWriter(new FileWriter(new File(validateDir.getAbsolutePath() + File.separator + dtdName)));
				bw.write(sb.toString());
				bw.close();
			} catch (IOException e) {
				String errorMessage = "Error: Unable to read/write DTD file (" + dtdName + ")!";
				BIFLogger.writeline(errorMessage, BIFLogger.VERBOSE);
				// Unlike the earlier failures, the stored message also carries the I/O exception's
				// detail.
				put(ERROR_PROPERTY, errorMessage + "\n" + e.getLocalizedMessage());
				Tools.deleteDirectory(validateDir);
				return null;
			}
			return validateDir;

		}

	}

	private static DocumentBuilder getDocumentBuilder() {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		// Validation is against the DTD named in each document's DOCTYPE; without
		// setValidating(true) the parser would only check well-formedness.
		domFactory.setValidating(true);
		DocumentBuilder builder = null;
		try {
			// The handler installed below rethrows warnings, errors and fatal errors, so the first
			// problem aborts parse and surfaces as an exception in validate instead of being
			// reported while parsing goes on.
			builder = domFactory.newDocumentBuilder();
			// this is to avoid that before an exception is thrown,
			// another error message will be written
			builder.setErrorHandler(new ErrorHandler() {

				@Override
				public void warning(SAXParseException exception) throws SAXException {
					throw exception;
				}

				@Override
				public void fatalError(SAXParseException exception) throws SAXException {
					throw exception;
				}

				@Override
				public void error(SAXParseException exception) throws SAXException {
					throw exception;
				}
			});
		} catch (ParserConfigurationException e) {
			String errorMessage = "Error: Unable to create document builder!\n" + e.getLocalizedMessage();
			BIFLogger.writeline(errorMessage, BIFLogger.VERBOSE);
			put(ERROR_PROPERTY, errorMessage + "\n" + e.getLocalizedMessage());
		}
		
		// Null tells validate that no builder could be made; the reason has already been stored.
		return builder;
	}

	public static boolean validate(ArrayList<File> fileList, String jarFile, String dtdName) {
		// A null or empty list counts as valid and nothing is extracted; otherwise one failing
		// file turns the result false while the remaining files are still checked.
		boolean isValid = true;
		// validate list
		if (fileList == null || fileList.isEmpty()) {
			BIFLogger.writeline("Info: File list does not contain any files to validate.", BIFLogger.VERBOSE);
			return isValid;
		}

		// extract DTD file
		File validateDir = extractDTDFile(jarFile, dtdName);
		// extractDTDFile has already stored the reason and removed any folder it made.
		if (validateDir == null) {
			return false;
		}

		// get validating document builder
		DocumentBuilder builder = getDocumentBuilder();
		if (builder == null) {
			// The extracted folder exists at this point, so it has to be removed here.
			Tools.deleteDirectory(validateDir);
			return false;
		}

		// Passed as the system id, this base lets the relative DTD name in each DOCTYPE resolve to
		// the extracted copy.
		String base= validateDir.getAbsolutePath() + File.separator;
		InputStream is = null;
		for (File file : fileList) {
			try {

				is = new FileInputStream(file);
				builder.parse(is, base);
			} catch (Exception e) {
				// The exception comes from the rethrowing error handler, the parser or opening the
				// file, and only marks this file as failed.
				isValid = false;
				String errorMessage = "Error: Validation of the file (" + file.getName() + ") failed:\n"
						+ e.getLocalizedMessage();
				BIFLogger.writeline(errorMessage, BIFLogger.VERBOSE);
				put(ERROR_PROPERTY, errorMessage);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						BIFLogger.writeline("Error: Unable to close stream for file (" + file.getName() + ")!\n"
								+ e.getLocalizedMessage(), BIFLogger.VERBOSE);
					}
				}
			}
		}
		// delete temp dir
		Tools.deleteDirectory(validateDir);

		return isValid;
	}

}
