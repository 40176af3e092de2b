// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.inf.container;

import wt.fc.StandInPersistable;

/**
 * A container (a site, organization, product, library or project).
 */
public class WTContainer extends StandInPersistable {

	public String getConceptualClassname() {
		return getClass().getName();
	}

	/**
	 * @return the internet domain of the container, such as "example.com"; the site's comes
	 *         from wt.inf.container.SiteOrganization.internetDomain in wt.properties
	 */
	public String getInternetDomain() {
		return text("internetDomain");
	}
}
