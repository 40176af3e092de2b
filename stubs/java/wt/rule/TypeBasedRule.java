// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.rule;

import wt.fc.StandInPersistable;

/**
 * A rule that applies to objects of one type.
 */
public class TypeBasedRule extends StandInPersistable {

	/**
	 * @return the type the rule applies to: a modeled type's class name, or for a soft type
	 *         its modeled type and the branch id of the type's definition ("wt.part.WTPart|1234")
	 */
	public String getObjType() {
		return text("storedObjType");
	}
}
