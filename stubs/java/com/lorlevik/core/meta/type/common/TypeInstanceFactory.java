// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package com.lorlevik.core.meta.type.common;

import com.lorlevik.core.meta.common.TypeInstanceIdentifier;

/**
 * Creates type instances.
 */
public class TypeInstanceFactory {

	public static TypeInstance newTypeInstance(TypeInstanceIdentifier identifier) {
		return new TypeInstance(identifier);
	}
}
