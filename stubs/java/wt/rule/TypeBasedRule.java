// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.rule;

/**
 * A rule that applies to objects of one type.
 */
public class TypeBasedRule {

	/**
	 * @return the type the rule applies to
	 */
	public String getObjType() {
		return null;
	}
}
