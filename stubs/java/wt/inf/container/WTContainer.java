// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.inf.container;

/**
 * A container (a site, organization, product, library or project).
 */
public class WTContainer {

	public String getConceptualClassname() {
		return getClass().getName();
	}

	public String getInternetDomain() {
		return null;
	}
}
