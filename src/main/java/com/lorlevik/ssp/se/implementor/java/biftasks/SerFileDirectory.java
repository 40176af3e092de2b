/*
 * Turns a dotted class name into the path of its serialized class-info file under WTHOME's
 * codebase directory, and reads one Java object back from such a path; getSerFile's result is the
 * expected input of deserialzeSer.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class SerFileDirectory {

	private String path = null;
	private String extension = ".ClassInfo.ser";

	public String getSerFile(String objectName) {

		ArrayList<String> objectSplit = Tools.split(objectName, ".");

		// Start from an empty path so repeated calls do not build on the previous result.
		path = null;
		for (String tmp : objectSplit) {
			if (path != null) {
				path = path + tmp + File.separator;
			} else {
				path = tmp + File.separator;
			}
		}

		// Drops the trailing separator left by the loop: for "a.b.C" the path goes from "a/b/C/"
		// to "a/b/C", giving WTHOME/codebase/a/b/C.ClassInfo.ser.
		path = path.substring(0, path.length() - 1);

		String serFilePath = BIFMaster.WTHOME + File.separator + "codebase" + File.separator + path + extension;

		return serFilePath;
	}

	public Object deserialzeSer(String serFilePath) throws FileNotFoundException, IOException, ClassNotFoundException {

		FileInputStream fin = new FileInputStream(serFilePath);
		try {
			ObjectInputStream ois = new ObjectInputStream(fin);
			Object object = ois.readObject();
			ois.close();

			return object;
		} finally {
			fin.close();
		}
	}

}
