// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package com.lorlevik.core.meta.common;

/**
 * Identifies a type.
 */
public class TypeIdentifier {

	/**
	 * @return an identifier for a new instance of this type
	 */
	public TypeInstanceIdentifier newTypeInstanceIdentifier() {
		return new TypeInstanceIdentifier(this);
	}
}
