// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package com.lorlevik.core.meta.type.mgmt.server.impl;

import wt.fc.StandInPersistable;

/**
 * An iteration of a type definition; its full path is the chain of type names from the root type.
 */
public class WTTypeDefinition extends StandInPersistable {
}
