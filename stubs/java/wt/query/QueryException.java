// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.query;

import wt.util.WTException;

/**
 * Thrown when a query cannot be built.
 */
public class QueryException extends WTException {

	public QueryException(String message) {
		super(message);
	}
}
