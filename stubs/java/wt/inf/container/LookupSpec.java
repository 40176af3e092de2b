// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.inf.container;

import wt.query.QuerySpec;
import wt.util.WTPropertyVetoException;

/**
 * A query to run in a container and the containers it can see.
 */
public class LookupSpec {

	final QuerySpec querySpec;
	final WTContainerRef container;
	boolean firstMatchOnly = true;

	public LookupSpec(QuerySpec querySpec, WTContainerRef container) {
		this.querySpec = querySpec;
		this.container = container;
	}

	public void setFirstMatchOnly(boolean firstMatchOnly) throws WTPropertyVetoException {
		this.firstMatchOnly = firstMatchOnly;
	}
}
