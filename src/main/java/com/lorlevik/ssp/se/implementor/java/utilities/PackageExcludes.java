package com.lorlevik.ssp.se.implementor.java.utilities;

import java.io.File;

import org.apache.tools.ant.BuildException;

public class PackageExcludes {
	
	public static String path;
	
	public static String execution (String value) throws BuildException {
		StringBuffer tmpPath = new StringBuffer("");
		String result ="";
		
			if (value != null) {
				value = Tools.fileSeparated(value);
				
				String[] manyPackages = value.split(",");
				
				String stars = "**" + File.separator;
				
				for (String pack: manyPackages) {
					tmpPath.append(stars + pack + File.separator + "**,");
				}
				
				result = Tools.removeTrailingChar(tmpPath, ',').toString();
			}
		
		return result;
	}

}
