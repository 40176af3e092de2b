package com.lorlevik.ssp.se.implementor.java.utilities;

import org.apache.tools.ant.Project;

/**
 * Helping class to build the DC Domain Fragment from the server host name
 */
public class DCDomainFragment {

	/**
	 * Generate and return the DC Domain Fragment
	 * @param antProject
	 * @return The DC Domain Fragment for the LDAP DN
	 */
	public static String get(Project antProject) {

		// The java.rmi name is used first. If neither property is set, the split throws
		// NullPointerException.
		String hostName = antProject.getProperty("java.rmi.server.hostname");

		if(hostName==null) {
			hostName = antProject.getProperty("wt.rmi.server.hostname");
		}

		// "host.example.com" gives ",dc=host,dc=example,dc=com". The leading comma lets the result
		// follow another DN part.
		String[] names = hostName.split("\\.");
		StringBuffer dc = new StringBuffer();

		for(int i=0;i<names.length;i++) {
			dc.append(",dc=");
			dc.append(names[i]);
		}
		return dc.toString();
	}
}
