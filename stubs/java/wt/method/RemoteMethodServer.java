// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.method;

/**
 * The connection to the host server, with the credentials its calls are made with.
 */
public class RemoteMethodServer {

	private static final RemoteMethodServer DEFAULT = new RemoteMethodServer();

	private String userName;
	private String password;

	public static RemoteMethodServer getDefault() {
		return DEFAULT;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
