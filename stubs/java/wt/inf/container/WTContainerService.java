// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.inf.container;

import wt.fc.QueryResult;
import wt.util.WTException;

/**
 * Finds containers and the objects they hold. Here no container exists.
 */
public class WTContainerService {

	/**
	 * @return the container with this path, or null if there is none
	 */
	public WTContainerRef getByPath(String path) throws WTException {
		return null;
	}

	public QueryResult lookup(LookupSpec lookupSpec) throws WTException {
		return new QueryResult();
	}
}
