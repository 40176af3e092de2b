// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.fc;

import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.StandInQuery;
import wt.util.WTException;

/**
 * Runs queries against the host's database: here the objects that the stand-in loaders
 * recorded in the stand-in object store.
 */
public class PersistenceManager {

	public QueryResult find(StatementSpec statement) throws WTException {
		return new QueryResult(StandInQuery.rows((QuerySpec) statement));
	}
}
