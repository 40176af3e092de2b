// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package com.lorlevik.core.meta.common;

/**
 * Identifies an attribute of a type.
 */
public class AttributeTypeIdentifier {

	public String toExternalForm() {
		return null;
	}

	public String toLogicalForm() {
		return null;
	}
}
