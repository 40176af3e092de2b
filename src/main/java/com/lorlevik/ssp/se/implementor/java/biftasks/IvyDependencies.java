/*
 * Counts the dependency entries in DEVROOT's component.xml whose name appears in an installed .ia
 * file name under WTHOME/installer/instreg. It then passes that count to
 * IvyComponents.validateDependencies. The static PROPFILE is set in execution before the count
 * runs, and fileToDocument uses it when reading component.xml.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.util.ArrayList;

import org.apache.tools.ant.BuildException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class IvyDependencies extends BIFMaster {
	/**
	 * Stays null until execution assigns it.
	 */
	static File PROPFILE = null;

	private static int dependsInstalled() {
		File installedDir = new File(WTHOME, "installer" + File.separator + "instreg");

		if (installedDir == null) {
			throw new BuildException("dir must be specified");
		}

		BIFLogger.writeline("loadFilesDir = " + installedDir, BIFLogger.VERBOSE);

		ArrayList<String> iaFiles = getFileNames(installedDir, ".ia");

		BIFLogger.writeline("IA files: " + iaFiles.size(), BIFLogger.VERBOSE);

		int count = 0;
		File component = new File(DEVROOT, "component.xml");

		// Without component.xml, no dependency is checked and the count is zero.
		if (component.exists()) {
			BIFLogger.writeline("component.xml exists: " + component.exists() + " - Location: "
					+ component.getAbsolutePath(), BIFLogger.VERBOSE);

			Document ivyDoc = Tools.fileToDocument(component, WTHOME.getAbsolutePath(), PROPFILE);
			NodeList ivyNodes = ivyDoc.getElementsByTagName("dependency");

			if (ivyNodes.getLength() == 0) {
				BIFLogger.writeline("NO DEPENDENCIES IN IVY.XML", BIFLogger.VERBOSE);
			}

			for (int i = 0; i < ivyNodes.getLength(); i++) {
				NamedNodeMap nnm = ivyNodes.item(i).getAttributes();
				String name = nnm.getNamedItem("name").getNodeValue();

				for (String ia : iaFiles) {
					BIFLogger.writeline(" - ia: " + ia, BIFLogger.VERBOSE);

					// The name matches as a substring, either as written or lower-cased, so "Foo"
					// matches "foo-1.ia". The break counts each dependency at most once, even if
					// several .ia files match.
					if (ia.contains(name) || ia.contains(name.toLowerCase())) {
						BIFLogger.writeline("     * IA: " + ia + "   name: " + name, BIFLogger.VERBOSE);
						count++;

						break;
					}
				}
			}
		}

		return count;
	}

	public static void execution() {
		PROPFILE = new File(BIFTEMP + File.separator + PACK + "java" + File.separator + "sdk" + File.separator
				+ "sdk.properties");

		boolean dependenciesNeeded = IvyComponents.validateDependencies(dependsInstalled());

		// "-ivyFail" is set only when "ivyReady" is unset, the mode is not install, and validation
		// returned false.
		if ((get("ivyReady") == null) && !MODE.equalsIgnoreCase("install") && !dependenciesNeeded) {
			put("-ivyFail", "true");
		}
	}
}
