// Stand-in for the host server's API (the host program is not rebuilt here): the common part of the stand-in's
// stored objects, built by StandInObjects from the records of the stand-in object store.
package wt.fc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A stored object: its database id and the values of the attributes that queries can name
 * (such as "name" or "containerReference.key.id").
 */
public abstract class StandInPersistable implements Persistable {

	long id;
	final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	@Override
	public PersistInfo getPersistInfo() {
		return new PersistInfo(new ObjectIdentifier(id));
	}

	/**
	 * @return the value of a query attribute path, or null if the object has no such attribute
	 */
	public Object getQueryAttribute(String path) {
		return attributes.get(path);
	}

	protected String text(String path) {
		Object value = attributes.get(path);
		return value == null ? null : value.toString();
	}
}
