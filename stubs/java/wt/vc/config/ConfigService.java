// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.vc.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import wt.fc.QueryResult;
import wt.fc.StandInPersistable;
import wt.util.WTException;

/**
 * Selects iterations of versioned objects.
 */
public class ConfigService {

	/**
	 * A master loaded again in the same container is a new iteration of the same master, so each
	 * master (class, name and container) gives one latest iteration.
	 *
	 * @return the iterations of the given masters that the config spec selects
	 */
	public QueryResult filteredIterationsOf(QueryResult masters, LatestConfigSpec configSpec) throws WTException {
		Map<String, Object> latest = new LinkedHashMap<String, Object>();
		while (masters.hasMoreElements()) {
			StandInPersistable master = (StandInPersistable) masters.nextElement();
			latest.put(master.getClass().getName() + "|" + master.getQueryAttribute("name") + "|" + master.getQueryAttribute("containerReference.key.id"), master);
		}
		return new QueryResult(new ArrayList<Object>(latest.values()));
	}
}
