// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.rule;

/**
 * The kind of a type based rule.
 */
public class RuleType {

	public static final RuleType INIT = new RuleType("INIT");

	private final String name;

	private RuleType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
