// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package com.lorlevik.core.meta.common;

/**
 * Identifies a type by its internal name ("wt.part.WTPart|com.example.MyPart").
 */
public class TypeIdentifier {

	private final String name;

	public TypeIdentifier(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return an identifier for a new instance of this type
	 */
	public TypeInstanceIdentifier newTypeInstanceIdentifier() {
		return new TypeInstanceIdentifier(this);
	}
}
