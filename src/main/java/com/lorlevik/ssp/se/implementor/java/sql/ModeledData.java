package com.lorlevik.ssp.se.implementor.java.sql;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.util.ArrayList;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.taskdefs.MatchingTask;

/**
 * This Ant task sets -mDataProp to the semicolon-separated package patterns of all .mData files
 * under wtDev/src.
 */
public class ModeledData extends MatchingTask {
	File WTDEV = null;

	// This is the packages excluded, separated by commas.
	String PACKAGEEXCLUDES;

	public void setWtDev(File wtDev) {
		this.WTDEV = wtDev;
	}

	public void setPackageExcludes(String packageExcludes) {
		this.PACKAGEEXCLUDES = packageExcludes;
	}

	/**
	 * this will find all the *.mData files for SQL generation and returns the
	 * file names relative to the src directory
	 * 
	 * @return the list of mData files
	 */
	protected ArrayList<String> getMData() {
		String[] result = new String[0];
		File srcRoot = new File(WTDEV, "src");
		if (!srcRoot.exists()) {
			srcRoot.mkdirs();
		}
		BIFLogger.writeline("includesDir = " + srcRoot.getAbsolutePath(),
				BIFLogger.VERBOSE);
		String[] includes = { "**" + File.separator + "**.mData" };
		DirectoryScanner ds = getDirectoryScanner(srcRoot);
		ds.setIncludes(includes);
		// packageExcludes must be set before the scan; each comma-separated part becomes an Ant
		// exclude pattern.
		ds.setExcludes(PACKAGEEXCLUDES.split(","));
		ds.scan();
		result = ds.getIncludedFiles();
		return Tools.convertArray(result);
	}

	/**
	 * this will convert the path of an mData file into its package pattern,
	 * e.g. wt/com/mydata/x.mData becomes wt.com.mydata.*
	 * 
	 * @param uncon
	 */
	private String convert(String uncon) {
		String result = "";
		result = Tools.fileSeparated(uncon);
		// The file name is dropped and the directories are joined with dots; for example,
		// wt/com/mydata/x.mData becomes wt.com.mydata.*.
		result = result.substring(0, result.lastIndexOf(File.separator))
				.replace(File.separator, ".");
		result = result + ".*";
		return result;
	}

	/**
	 * executes the task.
	 */
	public void execute() {
		ArrayList<String> packages = new ArrayList<String>();
		StringBuffer mDataProp = new StringBuffer("");
		if (WTDEV == null) {
			// When wtDev is not set on the task, the wtdev project property is used.
			WTDEV = new File(getProject().getProperty("wtdev"));
		}
		ArrayList<String> mdata = getMData();
		if (!mdata.isEmpty()) {
			for (String x : mdata) {
				String mDatas = convert(x);
				// Packages are de-duplicated, and each one keeps the position where it was first
				// found.
				if (!packages.contains(mDatas)) {
					packages.add(mDatas);
					mDataProp.append(mDatas + ";");
				}
				BIFLogger.writeline("Package: " + mDatas, BIFLogger.VERBOSE);
			}
			if (mDataProp.toString().endsWith(";")) {
				// This drops the final separator; for example, "a.*;b.*;" becomes "a.*;b.*".
				mDataProp.deleteCharAt(mDataProp.length() - 1);
			}
			// The property is set only when at least one .mData file was found.
			getProject().setProperty("-mDataProp", mDataProp.toString());
		}
	}
}
