// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package com.lorlevik.core.meta.common;

/**
 * Identifies an instance of a type.
 */
public class TypeInstanceIdentifier {

	private final TypeIdentifier definitionIdentifier;

	public TypeInstanceIdentifier(TypeIdentifier definitionIdentifier) {
		this.definitionIdentifier = definitionIdentifier;
	}

	/**
	 * @return the type of the instance
	 */
	public TypeIdentifier getDefinitionIdentifier() {
		return definitionIdentifier;
	}
}
