// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package com.lorlevik.core.meta.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A set of attribute identifiers.
 */
public class AttributeTypeIdentifierSet implements Iterable<AttributeTypeIdentifier> {

	private final List<AttributeTypeIdentifier> attributes = new ArrayList<AttributeTypeIdentifier>();

	public AttributeTypeIdentifierSet(List<AttributeTypeIdentifier> attributes) {
		this.attributes.addAll(attributes);
	}

	@Override
	public Iterator<AttributeTypeIdentifier> iterator() {
		return attributes.iterator();
	}
}
