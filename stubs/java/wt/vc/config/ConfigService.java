// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.vc.config;

import wt.fc.QueryResult;
import wt.util.WTException;

/**
 * Selects iterations of versioned objects.
 */
public class ConfigService {

	/**
	 * @return the iterations of the given masters that the config spec selects
	 */
	public QueryResult filteredIterationsOf(QueryResult masters, LatestConfigSpec configSpec) throws WTException {
		return new QueryResult();
	}
}
