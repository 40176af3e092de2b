// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.fc;

import wt.pds.StatementSpec;
import wt.util.WTException;

/**
 * Runs queries against the host's database. Here nothing is stored, so every query finds nothing.
 */
public class PersistenceManager {

	public QueryResult find(StatementSpec statement) throws WTException {
		return new QueryResult();
	}
}
