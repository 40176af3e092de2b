// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.workflow.definer;

import wt.fc.StandInPersistable;

/**
 * A workflow process template.
 */
public class WfProcessTemplateMaster extends StandInPersistable {
}
