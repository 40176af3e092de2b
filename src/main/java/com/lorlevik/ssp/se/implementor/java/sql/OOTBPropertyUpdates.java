package com.lorlevik.ssp.se.implementor.java.sql;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class OOTBPropertyUpdates extends BIFMaster {
	
	/**
	 * Determines which custom property packages need upgrade scripts executed
	 */
	public static void execution() {
		
		// Need to know if generated SQL files needed to be executed
		if(Tools.isFalse(get("-installSQL"))) {
			BIFLogger.writeline("Install Generated SQL scripts is false",BIFLogger.VERBOSE);
			return;
		}
		
		// Pull all *.properties from wtcustom
		File wtCustom = new File(DEVROOT,"wtCustom");
		ArrayList<String> devRootFiles = getFileNames(wtCustom,".properties");
		
		// Determine custom property update script packages to execute
		String exclude = get("custPropExclusion");
		ArrayList<String> mainPack = new ArrayList<String>();
		for(String fileName : devRootFiles) {
			// This is a substring test against the whole exclusion string, so an entry that
			// contains this name also excludes it.
			if(exclude != null && exclude.contains(Tools.fileSeparated(fileName)))
				continue;
			// Drops the file name and joins the directories with dots, so a/b/c.properties becomes
			// package a.b.
			String[] splitter = fileName.split(Pattern.quote(File.separator));
			StringBuffer temp = new StringBuffer("");
			for(int i=0;i<splitter.length-1;i++) {
				temp.append(splitter[i] + ".");
			}
			temp=Tools.removeTrailingChar(temp,'.');
			if(!mainPack.contains(temp.toString()))
				mainPack.add(temp.toString());
		}
		
		// The upgrade flags are set only when at least one package remains; otherwise they are
		// left untouched.
		if(mainPack.size()>0) {
			put("-custom_column",Tools.arrayListToString(mainPack, ','));
			put("-executeUpgradeScheme","true");
			put("-executeUpgradeManager","true");
		}
	}
}
