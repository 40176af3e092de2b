// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.inf.container;

import wt.fc.Persistable;

/**
 * A reference to a container.
 */
public class WTContainerRef {

	public Persistable getObject() {
		return null;
	}

	public WTContainer getReferencedContainer() {
		return null;
	}

	public String getName() {
		return null;
	}
}
