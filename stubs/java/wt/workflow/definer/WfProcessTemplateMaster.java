// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.workflow.definer;

/**
 * A workflow process template.
 */
public class WfProcessTemplateMaster {
}
