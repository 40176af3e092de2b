// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.query;

import java.util.ArrayList;
import java.util.List;

import wt.pds.StatementSpec;

/**
 * A query: the classes it selects from and the conditions of its where clause.
 */
public class QuerySpec implements StatementSpec {

	private final List<Class> classes = new ArrayList<Class>();
	private final List<Object> where = new ArrayList<Object>();

	public QuerySpec() {
	}

	public QuerySpec(Class targetClass) throws QueryException {
		appendClassList(targetClass, true);
	}

	/**
	 * @return the index of the class in the query's class list
	 */
	public int appendClassList(Class targetClass, boolean selectable) throws QueryException {
		classes.add(targetClass);
		return classes.size() - 1;
	}

	/**
	 * @param classIndexes the indexes of the classes the condition applies to, or null for the
	 *            first class
	 */
	public void appendWhere(SearchCondition condition, int[] classIndexes) throws QueryException {
		where.add(condition);
	}

	public void appendSearchCondition(SearchCondition condition) throws QueryException {
		where.add(condition);
	}

	public void appendAnd() {
		where.add("AND");
	}

	@Override
	public String toString() {
		return "SELECT " + classes + " WHERE " + where;
	}
}
