// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.vc.config;

/**
 * Selects the latest iteration of each version.
 */
public class LatestConfigSpec {
}
