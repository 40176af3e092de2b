// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.inf.container;

/**
 * The site: the top container, which holds the organizations.
 */
public class ExchangeContainer extends WTContainer {
}
