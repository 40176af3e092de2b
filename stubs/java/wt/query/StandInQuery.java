// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.query;

import java.util.ArrayList;
import java.util.List;

import wt.fc.Persistable;
import wt.fc.StandInObjects;
import wt.fc.StandInPersistable;
import wt.util.WTException;

/**
 * Runs a query on the stand-in's stored objects (StandInObjects): every combination of one
 * object per class of the query that meets all its conditions is a row; a row is the object
 * itself when the query has one class, else the array of its selectable objects.
 */
public class StandInQuery {

	public static List<Object> rows(QuerySpec query) throws WTException {
		List<List<StandInPersistable>> tuples = new ArrayList<List<StandInPersistable>>();
		tuples.add(new ArrayList<StandInPersistable>());
		for (Class type : query.classes) {
			List<List<StandInPersistable>> longer = new ArrayList<List<StandInPersistable>>();
			for (StandInPersistable object : StandInObjects.objectsOf(type)) {
				for (List<StandInPersistable> tuple : tuples) {
					List<StandInPersistable> next = new ArrayList<StandInPersistable>(tuple);
					next.add(object);
					longer.add(next);
				}
			}
			tuples = longer;
		}
		List<Object> rows = new ArrayList<Object>();
		for (List<StandInPersistable> tuple : tuples) {
			if (meets(query, tuple)) {
				if (query.classes.size() == 1) {
					rows.add(tuple.get(0));
				} else {
					List<Persistable> row = new ArrayList<Persistable>();
					for (int i = 0; i < tuple.size(); i++) {
						if (query.selectable.get(i)) {
							row.add(tuple.get(i));
						}
					}
					rows.add(row.toArray(new Persistable[row.size()]));
				}
			}
		}
		return rows;
	}

	private static boolean meets(QuerySpec query, List<StandInPersistable> tuple) throws QueryException {
		for (int c = 0; c < query.where.size(); c++) {
			SearchCondition condition = query.where.get(c);
			int[] indexes = query.whereIndexes.get(c);
			if (!SearchCondition.EQUAL.equals(condition.operator)) {
				throw new QueryException("The stand-in knows only the operator " + SearchCondition.EQUAL + ": " + condition);
			}
			Object left = pick(query, tuple, condition.targetClass, indexes, 0).getQueryAttribute(condition.attribute);
			Object right = condition.value;
			if (condition.otherClass != null) {
				right = pick(query, tuple, condition.otherClass, indexes, 1).getQueryAttribute(condition.otherAttribute);
			}
			if (left == null || right == null) {
				return false;
			}
			String l = String.valueOf(left);
			String r = String.valueOf(right);
			if (condition.caseSensitive ? !l.equals(r) : !l.equalsIgnoreCase(r)) {
				return false;
			}
		}
		return true;
	}

	/** The object a condition's class stands for: by the given class index, else the first object of that class. */
	private static StandInPersistable pick(QuerySpec query, List<StandInPersistable> tuple, Class type, int[] indexes, int which) throws QueryException {
		if (indexes != null && indexes.length > which) {
			return tuple.get(indexes[which]);
		}
		for (int i = 0; i < tuple.size(); i++) {
			if (query.classes.get(i).equals(type)) {
				return tuple.get(i);
			}
		}
		if (which == 0 && !tuple.isEmpty()) {
			return tuple.get(0);
		}
		throw new QueryException("The class " + type.getName() + " is not in the query: " + query);
	}
}
