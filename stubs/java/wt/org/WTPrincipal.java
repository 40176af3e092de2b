// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.org;

import wt.fc.StandInPersistable;

/**
 * A user or group.
 */
public class WTPrincipal extends StandInPersistable {

	public String getName() {
		return text("name");
	}
}
