// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.inf.container;

import wt.fc.StandInObjects;
import wt.util.WTException;

/**
 * Access to the container service and to the well-known containers.
 */
public class WTContainerHelper {

	public static WTContainerService service = new WTContainerService();

	/**
	 * The stand-in has no classic (pre-organization) container.
	 */
	public static WTContainerRef getClassicRef() throws ClassicContainerNotFoundException, WTException {
		throw new ClassicContainerNotFoundException("No classic container");
	}

	/**
	 * @return the site (exchange) container
	 */
	public static WTContainerRef getExchangeRef() throws WTException {
		return new WTContainerRef(StandInObjects.site());
	}
}
