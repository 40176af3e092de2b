/*
 * Adapts CompareFiles.areFilesEqualByContent to the FileComparator interface, passing both files
 * through unchanged and returning its result directly.
 */
package com.lorlevik.ssp.se.implementor.java.utilities.comparator.impl;

import com.lorlevik.ssp.se.implementor.java.utilities.CompareFiles;
import com.lorlevik.ssp.se.implementor.java.utilities.comparator.FileComparator;

import java.io.File;

public class FileComparatorByContent implements FileComparator {

	@Override
	public boolean fileContentsEquals(final File file1, final File file2) {
		return CompareFiles.areFilesEqualByContent(file1, file2);
	}

	
}
