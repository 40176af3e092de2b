package com.lorlevik.ssp.se.implementor.java.sdk;

import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * @summary Description: This class reads the support release from the
 *          wnc.ia file and, for release 10 and later, sets the
 *          'dontRestartTomcat' project property.
 */
public class WindchillVersion extends Task {
	/**
	 * Windchill home
	 */
	private static String WTHOME;

	/**
	 * Constructor
	 */
	public WindchillVersion() {

	}

	/**
	 * Constructor
	 * 
	 * @param project  The project
	 * @param taskname The task name
	 * @param wthome   The windchill home
	 */
	public WindchillVersion(Project project, String taskname, String wthome) {
		super();
		this.setProject(project);
		this.setTaskName(taskname);
		this.setWTHOME(wthome);
	}

	/**
	 * Set WTHOME
	 * 
	 * @param wthome The Windchill home
	 */
	public void setWTHOME(String wthome) {
		// WTHOME is static, so setting it on one instance changes it for every instance.
		WTHOME = wthome;
	}

	/**
	 * Driver for the class
	 */
	public void execute() {
		String result = "";
		File ia = new File(WTHOME, "installer" + File.separator + "instreg" + File.separator + "wnc.ia");

		Document document = Tools.fileToDocument(ia, WTHOME, null);

		Element root = document.getDocumentElement();
		// The release is the text before the first space, e.g. '11.0 M020' gives 11.0. A missing
		// supportReleaseNumber leaves an empty first part, and Float.valueOf throws
		// NumberFormatException.
		result = root.getAttribute("supportReleaseNumber") + " " + root.getAttribute("supportDateCode");
		String[] wv = result.split(" ");
		// The release is compared as a number, so '9.2' stays below 10 and '10.0' sets the
		// property.
		if (Float.valueOf(wv[0]) < 10) {
			// Do Nothing
		} else {
			// This allows you to avoid restarting Tomcat
			this.getProject().setProperty("dontRestartTomcat", "true");
		}
	}
}
