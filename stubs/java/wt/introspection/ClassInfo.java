// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.introspection;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The description of a modeled class, as read from its .ClassInfo.ser file.
 */
public class ClassInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String classname;
	private final String displayName;
	private final DatastoreElementType datastoreElementType;
	private final DatabaseInfo databaseInfo;
	private final HashMap<String, Object> values;

	public ClassInfo(String classname, String displayName, DatastoreElementType datastoreElementType, DatabaseInfo databaseInfo, Map<String, Object> values) {
		this.classname = classname;
		this.displayName = displayName;
		this.datastoreElementType = datastoreElementType;
		this.databaseInfo = databaseInfo;
		this.values = new HashMap<String, Object>(values);
	}

	public String getClassname() {
		return classname;
	}

	public String getDisplayName() {
		return displayName;
	}

	public DatastoreElementType getDatastoreElementType() {
		return datastoreElementType;
	}

	public DatabaseInfo getDatabaseInfo() {
		return databaseInfo;
	}

	/**
	 * @return the value of the named property, or null if it is not set
	 */
	public Object getValue(String name) {
		return values.get(name);
	}

	@Override
	public String toString() {
		return classname;
	}
}
