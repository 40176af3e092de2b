// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.introspection;

import java.io.Serializable;

/**
 * A database table.
 */
public class TableInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String tablename;

	public TableInfo(String tablename) {
		this.tablename = tablename;
	}

	public String getTablename() {
		return tablename;
	}
}
