// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.util.version;

/**
 * The release id of an installed assembly.
 */
public class ReleaseId {

	private final String releaseIdComponent;

	public ReleaseId(String releaseIdComponent) {
		this.releaseIdComponent = releaseIdComponent;
	}

	public String getReleaseIdComponent() {
		return releaseIdComponent;
	}
}
