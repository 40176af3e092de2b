// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.introspection;

import java.io.Serializable;

/**
 * The description of a modeled class, as read from its .ClassInfo.ser file.
 */
public class ClassInfo implements Serializable {

	public String getClassname() {
		return null;
	}

	public String getDisplayName() {
		return null;
	}

	public DatastoreElementType getDatastoreElementType() {
		return null;
	}

	public DatabaseInfo getDatabaseInfo() {
		return null;
	}

	/**
	 * @return the value of the named property, or null if it is not set
	 */
	public Object getValue(String name) {
		return null;
	}
}
