// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.fc;

/**
 * The database id of a stored object.
 */
public class ObjectIdentifier {

	private final long id;

	public ObjectIdentifier(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}
}
