// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.inf.container;

/**
 * An organization's container.
 */
public class OrgContainer extends WTContainer {
}
