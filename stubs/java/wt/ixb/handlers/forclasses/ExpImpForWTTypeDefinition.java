// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.ixb.handlers.forclasses;

import com.lorlevik.core.meta.type.mgmt.server.impl.WTTypeDefinition;

import wt.util.WTException;

/**
 * Export and import of type definitions.
 */
public class ExpImpForWTTypeDefinition {

	/**
	 * @return the path of the type from the root type, e.g. "wt.part.WTPart/com.example.MyPart"
	 */
	public static String getFullPath(WTTypeDefinition type) throws WTException {
		return (String) type.getQueryAttribute("fullPath");
	}
}
