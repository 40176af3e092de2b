// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.pdmlink;

import wt.inf.container.WTContainer;

/**
 * A product's container.
 */
public class PDMLinkProduct extends WTContainer {
}
