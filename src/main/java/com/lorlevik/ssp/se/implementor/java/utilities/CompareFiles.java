package com.lorlevik.ssp.se.implementor.java.utilities;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.comparator.FileComparator;
import com.lorlevik.ssp.se.implementor.java.utilities.comparator.impl.FileComparatorApacheIO;
import com.lorlevik.ssp.se.implementor.java.utilities.comparator.impl.FileComparatorByContent;
import com.lorlevik.ssp.se.implementor.java.utilities.comparator.impl.FileComparatorWithSizePreCheck;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Compare two files to see if they are the same
 */
public class CompareFiles {
  
	/*
	 * File comparator chosen by the property file.compareMethod in sdk.properties
	 * (preSizeCheck or apacheIO, otherwise comparison by content)
	 */
	private static final FileComparator fileComparator;
	
	/**
	 * The buffers are static and shared, so two inputStreamEquals calls running at once overwrite
	 * each other's data.
	 */
	private static final int BUFFSIZE = 1024;
	private static byte[] buff1 = new byte[BUFFSIZE];
	private static byte[] buff2 = new byte[BUFFSIZE];
	
	private static final String COMPARATOR_PROPERTY_NAME= "file.compareMethod";
	private static final String PRE_SIZE_CHECK_COMPARE_METHOD= "preSizeCheck";
	private static final String APACHE_IO_COMPARE_METHOD="apacheIO";
	
	static {
		FileComparator comparator =  new FileComparatorByContent();
		
		// A missing file loads as an empty map, which keeps comparison by content.
		BIFProperties sdkProperties = new BIFProperties(new File( System.getProperty( "-BIFLocation" ) + File.separator +"java" + File.separator +"sdk" + File.separator + "sdk.properties"));
		String comparePropertyValue = sdkProperties.get(COMPARATOR_PROPERTY_NAME);
		if (comparePropertyValue != null) {
			if (comparePropertyValue.equalsIgnoreCase(PRE_SIZE_CHECK_COMPARE_METHOD)) {
				comparator = new FileComparatorWithSizePreCheck();
				BIFLogger.writeline("New method will be used for files comparison.\nFiles size will be compared first and if it is equal then contents will be compared.", BIFLogger.DEBUG);
			}
			// The value is matched ignoring case. Unknown values keep comparison by content.
			if (comparePropertyValue.equalsIgnoreCase(APACHE_IO_COMPARE_METHOD)) {
				comparator = new FileComparatorApacheIO();
				BIFLogger.writeline("New method will be used for files comparison.\nApacheIO will be used for compare.", BIFLogger.DEBUG);
			}
		}
		
		fileComparator = comparator;
	}
	
	/**
	 * Compares InputStreams.
	 * 
	 * Bytes are read in blocks of 1024 bytes that are then compared against one another.
	 * 
	 * @param is1 InputStream to compare
	 * @param is2 InputStream to compare
	 * @return true if is1 contents == is2 contents else false
	 */
	public static boolean inputStreamEquals( InputStream is1, InputStream is2 ) {
		// The same reference, including two nulls, counts as equal.
		if (is1 == is2) {
			return true;
		} else if (is1 == null && is2 == null) {
			return true;
		} else if (is1 == null || is2 == null) {
			return false;
		}
		
		int offset1;
		int offset2;

		try {				
			int read1 = -1;
			int read2 = -1;
			// Each inner loop fills its buffer to BUFFSIZE or to end of stream, because read may
			// return fewer bytes than asked. The offset ends as the byte count of this block.
			do {
				for (offset1 = 0;
						offset1 < BUFFSIZE
						&& (read1 = is1.read(buff1, offset1, BUFFSIZE - offset1)) >= 0;
						offset1 += read1);

				for (offset2 = 0;
						offset2 < BUFFSIZE
						&& (read2 = is2.read(buff2, offset2, BUFFSIZE - offset2)) >= 0;
						offset2 += read2);

				// Different counts in the same block mean different stream lengths.
				if (offset1 != offset2)
					return false;

				// Only compare the first "offset" number of bytes
				if (offset1 != BUFFSIZE) {
					// The unread tail is zeroed so bytes left from the previous block are not
					// compared. For a last block of 300 bytes, positions 300 to 1023 become 0 in
					// both buffers.
					Arrays.fill(buff1, offset1, BUFFSIZE, (byte) 0);
					Arrays.fill(buff2, offset2, BUFFSIZE, (byte) 0);
				}

				if (!Arrays.equals(buff1, buff2))
					return false;
			} while (read1 >= 0 && read2 >= 0);

			// Equal only when both streams reported end of stream.
			if (read1 >= 0 || read2 >= 0)
				return false;
				
		} catch (Exception e) {
			// A read error counts as not equal.
			return false;
		}

		return true;
	}

	/**
	 * Compares files using the configured file comparator.
	 * 
	 * @param file1 the first file to be compared
	 * @param file2 the second file to be compared
	 * @return true if the two files' contents' are equal. False otherwise.
	 */
	public static boolean fileContentsEquals(File file1, File file2) {
		return fileComparator.fileContentsEquals(file1, file2);
	}

	/**
	 * Compares two files by content. Files of different sizes are deemed different without reading them.
	 */
	public static boolean areFilesEqualByContent(File file1, File file2) {
		InputStream is1 = null;
		InputStream is2 = null;

		// A missing file has length 0, so two missing files pass this check and then fail to open,
		// giving false.
		if(file1.length()!=file2.length()){
			return false;
		}

		try {		
			is1 = new FileInputStream( file1 );
			is2 = new FileInputStream( file2 );

			return inputStreamEquals( is1, is2 );
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if(is1!=null)is1.close();
				if(is2!=null)is2.close();
			} catch (Exception e) { }
		}
	}

	/**
	 * Compares files given by their paths using the configured file comparator.
	 * 
	 * @param fn1 the name path representing the first file to be compared
	 * @param fn2 the name path representing the second file to be compared
	 * @return true if the two files' contents' are equal. False otherwise.
	 */
	public static boolean fileContentsEquals(String fn1, String fn2) {
		return fileContentsEquals(new File(fn1), new File(fn2));
	}

}
