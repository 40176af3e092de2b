// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.inf.container;

import wt.fc.Persistable;

/**
 * A reference to a container.
 */
public class WTContainerRef {

	private final WTContainer container;

	public WTContainerRef(WTContainer container) {
		this.container = container;
	}

	public Persistable getObject() {
		return container;
	}

	public WTContainer getReferencedContainer() {
		return container;
	}

	public String getName() {
		return (String) container.getQueryAttribute("containerInfo.name");
	}
}
