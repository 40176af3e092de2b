// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package com.lorlevik.core.meta.type.mgmt.server.impl;

/**
 * An iteration of a type definition.
 */
public class WTTypeDefinition {
}
