// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.introspection;

import java.io.Serializable;

/**
 * How a class is stored in the database.
 */
public class DatabaseInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final TableInfo baseTableInfo;

	public DatabaseInfo(TableInfo baseTableInfo) {
		this.baseTableInfo = baseTableInfo;
	}

	public TableInfo getBaseTableInfo() {
		return baseTableInfo;
	}
}
