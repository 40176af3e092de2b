// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package com.lorlevik.core.foundation.type.server.impl;

import com.lorlevik.core.command.common.CommandException;
import com.lorlevik.core.meta.common.AttributeTypeIdentifierSet;
import com.lorlevik.core.meta.common.IllegalFormatException;

/**
 * Reads the attributes of soft types.
 */
public class SoftAttributesHelper {

	/**
	 * @return the attributes of the named type; here always an empty set
	 */
	public static AttributeTypeIdentifierSet getSoftSchemaAttributesSet(String typeName) throws IllegalFormatException, CommandException {
		return new AttributeTypeIdentifierSet();
	}
}
