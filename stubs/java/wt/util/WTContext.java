// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.util;

import java.io.InputStream;

/**
 * The context the code runs in. Resources are looked up on the class path.
 */
public class WTContext {

	private static final WTContext CONTEXT = new WTContext();

	public static WTContext getContext() {
		return CONTEXT;
	}

	/**
	 * @return the resource, or null if there is none with this name
	 */
	public InputStream getResourceAsStream(String name) {
		String path = name.startsWith("/") ? name.substring(1) : name;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = WTContext.class.getClassLoader();
		}
		return loader.getResourceAsStream(path);
	}
}
