// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.type;

import com.lorlevik.core.meta.common.AttributeTypeIdentifier;
import com.lorlevik.core.meta.common.TypeIdentifier;

/**
 * Finds types and their attributes by name.
 */
public class ClientTypedUtility {

	/**
	 * @return the type with this name, or null if there is none
	 */
	public static TypeIdentifier getTypeIdentifier(String typeName) {
		return null;
	}

	/**
	 * @return the attribute of the type with this name, or null if there is none
	 */
	public static AttributeTypeIdentifier getAttributeTypeIdentifier(String attributeName, TypeIdentifier type) {
		return null;
	}
}
