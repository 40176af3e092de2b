// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package com.lorlevik.core.meta.common;

/**
 * Identifies an attribute of a type.
 */
public class AttributeTypeIdentifier {

	private final String name;

	public AttributeTypeIdentifier(String name) {
		this.name = name;
	}

	/**
	 * @return the attribute's form for exchange: "IBA|" and its name
	 */
	public String toExternalForm() {
		return "IBA|" + name;
	}

	/**
	 * @return the attribute's name
	 */
	public String toLogicalForm() {
		return name;
	}
}
