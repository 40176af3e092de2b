// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.fc;

/**
 * The persistence data of a stored object.
 */
public class PersistInfo {

	private final ObjectIdentifier objectIdentifier;

	public PersistInfo(ObjectIdentifier objectIdentifier) {
		this.objectIdentifier = objectIdentifier;
	}

	public ObjectIdentifier getObjectIdentifier() {
		return objectIdentifier;
	}
}
