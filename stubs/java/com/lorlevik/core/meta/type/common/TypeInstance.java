// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package com.lorlevik.core.meta.type.common;

import com.lorlevik.core.meta.common.TypeInstanceIdentifier;

/**
 * An instance of a type.
 */
public class TypeInstance {

	private final TypeInstanceIdentifier identifier;

	public TypeInstance(TypeInstanceIdentifier identifier) {
		this.identifier = identifier;
	}

	public TypeInstanceIdentifier getIdentifier() {
		return identifier;
	}
}
