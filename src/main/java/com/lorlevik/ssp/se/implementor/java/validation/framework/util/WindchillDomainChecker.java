package com.lorlevik.ssp.se.implementor.java.validation.framework.util;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.utilities.BIFProperties;
import com.lorlevik.ssp.se.implementor.java.utilities.ReversedDomain;

import java.io.File;
import java.io.IOException;

/**
 * Finds the domain that prefixes the names of the types defined on the target Windchill, for
 * example "com.acme" for types such as "com.acme.MyPart".
 */
public class WindchillDomainChecker {

	/**
	 * The internet domain of the site organization, for example "acme.com".
	 */
	private static final String DOMAIN_PROPERTY = "wt.inf.container.SiteOrganization.internetDomain";

	/**
	 * Read once, then reused for every type name.
	 */
	private static String DOMAIN = null;

	/**
	 * Reads the domain from <wthome>/codebase/wt.properties: the site organization's internet
	 * domain reversed ("acme.com" gives "com.acme"). Without it, the domain part of the RMI server
	 * host name is used the way ReversedDomain does ("srv.acme.com" gives "com.acme").
	 * @return the domain, without a trailing dot
	 * @throws IOException if wt.properties cannot be read or holds no domain
	 */
	public static String getDomainFromConfig() throws IOException {
		if (DOMAIN == null) {
			String wthome = BIFMaster.get("wthome");
			if (wthome == null) {
				throw new IOException("The property wthome is not set, the Windchill domain cannot be read.");
			}
			File wtProperties = new File(wthome, "codebase" + File.separator + "wt.properties");
			if (!wtProperties.isFile()) {
				throw new IOException(wtProperties.getAbsolutePath() + " does not exist, the Windchill domain cannot be read.");
			}
			BIFProperties properties = new BIFProperties();
			properties.load(wtProperties);

			String domain = properties.get(DOMAIN_PROPERTY);
			String result = "";
			if (domain != null && domain.length() > 0) {
				String[] labels = domain.split("\\.");
				StringBuilder reversed = new StringBuilder();
				for (int i = labels.length - 1; i >= 0; i--) {
					reversed.append(labels[i]);
					if (i > 0) {
						reversed.append('.');
					}
				}
				result = reversed.toString();
			} else {
				String hostname = properties.get("wt.rmi.server.hostname");
				if (hostname == null || hostname.length() < 1) {
					hostname = properties.get("java.rmi.server.hostname");
				}
				if (hostname != null && hostname.length() > 0 && !hostname.contains("$(")) {
					result = ReversedDomain.get(hostname, false);
				}
			}
			if (result.length() < 1) {
				throw new IOException("No domain found in " + wtProperties.getAbsolutePath() + ": set " + DOMAIN_PROPERTY + ".");
			}
			DOMAIN = result;
		}
		return DOMAIN;
	}
}
