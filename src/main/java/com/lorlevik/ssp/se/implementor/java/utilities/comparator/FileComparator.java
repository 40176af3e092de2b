/*
 * Declares one boolean check that takes a source file and a generated file.
 */
package com.lorlevik.ssp.se.implementor.java.utilities.comparator;

import java.io.File;

public interface FileComparator {
	public boolean fileContentsEquals(File source, File generated);
}
