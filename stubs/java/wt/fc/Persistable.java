// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.fc;

/**
 * An object stored by the host's persistence layer.
 */
public interface Persistable {

	PersistInfo getPersistInfo();
}
