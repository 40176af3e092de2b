// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package com.lorlevik.core.meta.type.mgmt.server.impl;

import wt.fc.StandInPersistable;

/**
 * The master of a type definition; its internal name (intHid) is the chain of type names joined by |.
 */
public class WTTypeDefinitionMaster extends StandInPersistable {
}
