// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.inf.template;

import wt.fc.StandInPersistable;

/**
 * A container template.
 */
public class WTContainerTemplateMaster extends StandInPersistable {
}
