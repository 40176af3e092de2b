// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.type;

import com.lorlevik.core.foundation.type.server.impl.SoftAttributesHelper;
import com.lorlevik.core.meta.common.AttributeTypeIdentifier;
import com.lorlevik.core.meta.common.TypeIdentifier;

import wt.fc.StandInObjects;
import wt.util.WTException;

/**
 * Finds types and their attributes by name.
 */
public class ClientTypedUtility {

	/**
	 * @return the type with this name ("wt.part.WTPart|MyPart")
	 */
	public static TypeIdentifier getTypeIdentifier(String typeName) throws WTException {
		return new TypeIdentifier(StandInObjects.internalName(typeName));
	}

	/**
	 * @return the attribute of the type with this name, or null if there is none
	 */
	public static AttributeTypeIdentifier getAttributeTypeIdentifier(String attributeName, TypeIdentifier type) throws Exception {
		for (AttributeTypeIdentifier attribute : SoftAttributesHelper.getSoftSchemaAttributesSet(type.getName())) {
			if (attribute.toLogicalForm().equals(attributeName)) {
				return attribute;
			}
		}
		return null;
	}
}
