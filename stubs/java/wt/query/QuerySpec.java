// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.query;

import java.util.ArrayList;
import java.util.List;

import wt.pds.StatementSpec;

/**
 * A query: the classes it selects from and the conditions of its where clause. The stand-in
 * persistence manager answers it from the stand-in object store (see {@link StandInQuery}).
 */
public class QuerySpec implements StatementSpec {

	final List<Class> classes = new ArrayList<Class>();
	final List<Boolean> selectable = new ArrayList<Boolean>();
	final List<SearchCondition> where = new ArrayList<SearchCondition>();
	final List<int[]> whereIndexes = new ArrayList<int[]>();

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
		this.selectable.add(selectable);
		return classes.size() - 1;
	}

	/**
	 * @param classIndexes the indexes of the classes the condition applies to, or null for the
	 *            first class
	 */
	public void appendWhere(SearchCondition condition, int[] classIndexes) throws QueryException {
		where.add(condition);
		whereIndexes.add(classIndexes);
	}

	public void appendSearchCondition(SearchCondition condition) throws QueryException {
		appendWhere(condition, null);
	}

	/** Conditions are joined with AND; this stand-in knows no other operator. */
	public void appendAnd() {
	}

	@Override
	public String toString() {
		return "SELECT " + classes + " WHERE " + where;
	}
}
