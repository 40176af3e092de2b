// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.fc;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows found by a query, read one after the other. Each row is a stored object, or an array
 * of them when the query selects several classes.
 */
public class QueryResult {

	private final List<Object> rows;
	private int next = 0;

	public QueryResult() {
		this(new ArrayList<Object>());
	}

	public QueryResult(List<Object> rows) {
		this.rows = rows;
	}

	public int size() {
		return rows.size();
	}

	public boolean hasMoreElements() {
		return next < rows.size();
	}

	public Object nextElement() {
		return rows.get(next++);
	}
}
