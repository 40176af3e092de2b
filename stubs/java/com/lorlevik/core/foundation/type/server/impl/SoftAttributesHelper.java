// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package com.lorlevik.core.foundation.type.server.impl;

import com.lorlevik.core.command.common.CommandException;
import com.lorlevik.core.meta.common.AttributeTypeIdentifier;
import com.lorlevik.core.meta.common.AttributeTypeIdentifierSet;
import com.lorlevik.core.meta.common.IllegalFormatException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import wt.fc.StandInObjects;
import wt.util.WTException;

/**
 * Reads the attributes of soft types: the attribute records of the stand-in object store, each
 * naming the type it belongs to (its organizer path) and its name.
 */
public class SoftAttributesHelper {

	/**
	 * @param typeName the type, such as "WCTYPE|wt.part.WTPart|MyPart"
	 * @return the attributes of the named type
	 */
	public static AttributeTypeIdentifierSet getSoftSchemaAttributesSet(String typeName) throws IllegalFormatException, CommandException {
		List<AttributeTypeIdentifier> attributes = new ArrayList<AttributeTypeIdentifier>();
		try {
			String type = StandInObjects.internalName(typeName);
			if (type.length() == 0) {
				throw new IllegalFormatException("Not a type name: " + typeName);
			}
			for (Map<String, String> record : StandInObjects.records("attribute").values()) {
				String owner = StandInObjects.field(record, "organizerPaths", "path", "typePath", "type");
				if (owner != null && type.equals(StandInObjects.internalName(owner))) {
					attributes.add(new AttributeTypeIdentifier(StandInObjects.field(record, "logicalIdentifier", "ibaName", "name", "definition")));
				}
			}
		} catch (WTException e) {
			throw new CommandException(e.getMessage());
		}
		return new AttributeTypeIdentifierSet(attributes);
	}
}
