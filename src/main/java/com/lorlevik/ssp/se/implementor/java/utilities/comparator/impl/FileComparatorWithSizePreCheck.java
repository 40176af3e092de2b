/*
 * Checks file lengths first and reads content only when the lengths match.
 */
package com.lorlevik.ssp.se.implementor.java.utilities.comparator.impl;

import com.lorlevik.ssp.se.implementor.java.utilities.CompareFiles;
import com.lorlevik.ssp.se.implementor.java.utilities.comparator.FileComparator;

import java.io.File;

public class FileComparatorWithSizePreCheck implements FileComparator {

	@Override
	public boolean fileContentsEquals(final File file1, final File file2) {
		// File.length gives 0 for a missing file, so two missing or empty files both pass this
		// check.
		if (file1.length() != file2.length()) {
			return false;
		}
		return CompareFiles.areFilesEqualByContent(file1, file2);
	}

}
