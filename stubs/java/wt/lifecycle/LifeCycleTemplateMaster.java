// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.lifecycle;

import wt.fc.StandInPersistable;

/**
 * A life cycle template.
 */
public class LifeCycleTemplateMaster extends StandInPersistable {
}
