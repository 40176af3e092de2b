// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.fc;

/**
 * Access to the persistence manager.
 */
public class PersistenceHelper {

	public static PersistenceManager manager = new PersistenceManager();
}
