// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.introspection;

import java.io.Serializable;

/**
 * A database table.
 */
public class TableInfo implements Serializable {

	public String getTablename() {
		return null;
	}
}
