// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.query;

/**
 * A condition of a query's where clause: an attribute of a class compared with a value or with
 * an attribute of another class.
 */
public class SearchCondition {

	public static final String EQUAL = "=";

	final Class targetClass;
	final String attribute;
	final String operator;
	final Object value;
	final boolean caseSensitive;
	final Class otherClass;
	final String otherAttribute;

	/**
	 * The attribute must have the given value, e.g. "enabled" and "TRUE".
	 */
	public SearchCondition(Class targetClass, String attribute, String value) {
		this(targetClass, attribute, EQUAL, value, true, null, null);
	}

	public SearchCondition(Class targetClass, String attribute, String operator, Object value) {
		this(targetClass, attribute, operator, value, true, null, null);
	}

	public SearchCondition(Class targetClass, String attribute, String operator, String value, boolean caseSensitive) {
		this(targetClass, attribute, operator, value, caseSensitive, null, null);
	}

	/**
	 * The attribute of the first class must equal the attribute of the second class (a join).
	 */
	public SearchCondition(Class targetClass, String attribute, Class otherClass, String otherAttribute) {
		this(targetClass, attribute, EQUAL, null, true, otherClass, otherAttribute);
	}

	private SearchCondition(Class targetClass, String attribute, String operator, Object value, boolean caseSensitive, Class otherClass, String otherAttribute) {
		this.targetClass = targetClass;
		this.attribute = attribute;
		this.operator = operator;
		this.value = value;
		this.caseSensitive = caseSensitive;
		this.otherClass = otherClass;
		this.otherAttribute = otherAttribute;
	}

	@Override
	public String toString() {
		return targetClass.getName() + "." + attribute + " " + operator + " "
				+ (otherClass != null ? otherClass.getName() + "." + otherAttribute : value) + (caseSensitive ? "" : " (ignoring case)");
	}
}
