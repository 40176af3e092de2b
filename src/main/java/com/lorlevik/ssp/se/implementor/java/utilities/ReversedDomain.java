/*
 * Builds a reversed domain from the wt.rmi.server.hostname property, falling back to
 * java.rmi.server.hostname. It returns an empty string when neither property is set.
 */
package com.lorlevik.ssp.se.implementor.java.utilities;

import org.apache.tools.ant.Project;

public class ReversedDomain {

	public static String get(Project project) {
		String hostname = null;
		hostname = project.getProperty("wt.rmi.server.hostname");
		if (hostname == null) {
			hostname = project.getProperty("java.rmi.server.hostname");
		}
		return hostname == null ? "" : get(hostname, false);
	}
	public static String get(String name, boolean keepLast) {
		String [] names = name.split("\\.");
		StringBuffer reversedName = new StringBuffer("");
		// Walks the dot-separated parts from last to second, dropping the first part, so
		// "host.example.com" gives "com.example" and "host" gives "".
		for (int i = names.length; i > 1; i--) {
			if (i != names.length) {
				reversedName.append('.');
			}
			reversedName.append(names[i-1]);
		}
		return reversedName.toString();
	}
}
