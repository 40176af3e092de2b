// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.query;

/**
 * A condition of a query's where clause: an attribute of a class compared with a value or with
 * an attribute of another class.
 */
public class SearchCondition {

	public static final String EQUAL = "=";

	private final Class targetClass;
	private final String attribute;
	private final String operator;
	private final Object value;
	private final boolean caseSensitive;

	/**
	 * The attribute must have the given value, e.g. "enabled" and "TRUE".
	 */
	public SearchCondition(Class targetClass, String attribute, String value) {
		this(targetClass, attribute, EQUAL, value, true);
	}

	public SearchCondition(Class targetClass, String attribute, String operator, Object value) {
		this(targetClass, attribute, operator, value, true);
	}

	public SearchCondition(Class targetClass, String attribute, String operator, String value, boolean caseSensitive) {
		this(targetClass, attribute, operator, (Object) value, caseSensitive);
	}

	/**
	 * The attribute of the first class must equal the attribute of the second class (a join).
	 */
	public SearchCondition(Class targetClass, String attribute, Class otherClass, String otherAttribute) {
		this(targetClass, attribute, EQUAL, otherClass.getName() + "." + otherAttribute, true);
	}

	private SearchCondition(Class targetClass, String attribute, String operator, Object value, boolean caseSensitive) {
		this.targetClass = targetClass;
		this.attribute = attribute;
		this.operator = operator;
		this.value = value;
		this.caseSensitive = caseSensitive;
	}

	@Override
	public String toString() {
		return targetClass.getName() + "." + attribute + " " + operator + " " + value + (caseSensitive ? "" : " (ignoring case)");
	}
}
