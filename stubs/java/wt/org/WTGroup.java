// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.org;

/**
 * A group of principals, held in a container.
 */
public class WTGroup extends WTPrincipal {

	/**
	 * @return the container that holds the group, as the container path it was loaded in ("/"
	 *         for the site)
	 */
	public String getContainerName() {
		return text("containerPath");
	}
}
