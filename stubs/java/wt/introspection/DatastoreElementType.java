// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.introspection;

import java.io.Serializable;

/**
 * The kind of database element a class is stored as.
 */
public class DatastoreElementType implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final DatastoreElementType TABLE = new DatastoreElementType("TABLE");
	public static final DatastoreElementType SEQUENCE = new DatastoreElementType("SEQUENCE");

	private final String name;

	private DatastoreElementType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
