/*
 * Decides whether two files hold the same text line by line, ignoring how lines are terminated.
 * fileContentsEquals settles the existence and directory cases first. It then opens both files as
 * readers in one charset and passes them to contentEqualsIgnoreEOL, which reads both in step. Any
 * failure is logged at verbose level and reported as not equal.
 */
package com.lorlevik.ssp.se.implementor.java.utilities.comparator.impl;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.comparator.FileComparator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class FileComparatorApacheIO  implements FileComparator {

	@Override
	public boolean fileContentsEquals(File file1, File file2) {
		boolean isTwoEqual = false;
		try {
			final boolean file1Exists = file1.exists();
			// If exactly one of the files exists, they are unequal and no content is read.
			if (file1Exists != file2.exists()) {
				return false;
			}

			if (!file1Exists) {
				// two not existing files are equal
				return true;
			}

			// The exception is caught by the outer catch, which logs it and returns false.
			if (file1.isDirectory() || file2.isDirectory()) {
				// don't want to compare directory contents
				throw new IOException("Can't compare directories, only files");
			}

			// Standard comparison
			Reader input1 = null;
			Reader input2 = null;
			// Both files are decoded with the same platform default charset, so lines are compared
			// as decoded text.
			Charset charset = Charset.defaultCharset();
			
			try {

				input1 = new InputStreamReader(new FileInputStream(file1), charset);
				input2 = new InputStreamReader(new FileInputStream(file2), charset);
				isTwoEqual = contentEqualsIgnoreEOL(input1, input2);
			}
			catch (IOException e) {
				isTwoEqual = false;
				BIFLogger.writeline("Compare failed for file [" + file1.getAbsolutePath() + "] and [" + file2.getAbsolutePath() + "]", BIFLogger.VERBOSE);
				BIFLogger.writeline("Error " + e.getMessage(), BIFLogger.VERBOSE);
			}
			finally {
				// The readers are closed in finally, so the reader for file1 is closed even when
				// opening file2 fails. A failure while closing falls to the outer catch.
				if (input1 != null) {
					input1.close();
				}
				if (input2 != null) {
					input2.close();
				}
			}
		}
		catch (Exception e) {
			BIFLogger.writeline("Compare failed for file [" + file1.getAbsolutePath() + "] and [" + file2.getAbsolutePath() + "]", BIFLogger.VERBOSE);
			BIFLogger.writeline("Error " + e.getMessage(), BIFLogger.VERBOSE);

		}
		return isTwoEqual;
	}

	public static boolean contentEqualsIgnoreEOL(Reader input1, Reader input2) throws IOException {
		BufferedReader br1 = toBufferedReader(input1);
		BufferedReader br2 = toBufferedReader(input2);

		String line1 = br1.readLine();
		String line2 = br2.readLine();
		// The loop stops at the first end of stream or the first differing line. readLine strips
		// "\n", "\r\n" or "\r", so "a\r\nb" equals "a\nb".
		while ((line1 != null) && (line2 != null) && line1.equals(line2)) {
			line1 = br1.readLine();
			line2 = br2.readLine();
		}
		// The result is true only when both streams ended on the same step. If just one ended, the
		// null check or equals(null) gives false.
		return line1 == null ? line2 == null : line1.equals(line2);
	}

	public static BufferedReader toBufferedReader(Reader reader) {
		// A reader that is already buffered is reused rather than wrapped a second time.
		return reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
	}
	

}
