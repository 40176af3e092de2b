// Stand-in for the host server's API (the host program is not rebuilt here): only the members this project calls.
package wt.inf.container;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import wt.fc.QueryResult;
import wt.fc.StandInObjects;
import wt.fc.StandInPersistable;
import wt.query.StandInQuery;
import wt.util.WTException;

/**
 * Finds containers and the objects they hold, in the stand-in's stored objects.
 */
public class WTContainerService {

	/**
	 * @return the container with this path, or null if there is none
	 */
	public WTContainerRef getByPath(String path) throws WTException {
		WTContainer container = StandInObjects.containerByPath(path);
		return container == null ? null : new WTContainerRef(container);
	}

	/**
	 * The objects of the query that the lookup's container sees: those it holds and those of the
	 * containers above it (up to the site); with first match only, those of the nearest one.
	 */
	public QueryResult lookup(LookupSpec lookupSpec) throws WTException {
		List<Long> visible = new ArrayList<Long>();
		WTContainer container = lookupSpec.container == null ? StandInObjects.site() : lookupSpec.container.getReferencedContainer();
		Set<Long> seen = new HashSet<Long>();
		while (container != null && seen.add(container.getPersistInfo().getObjectIdentifier().getId())) {
			visible.add(container.getPersistInfo().getObjectIdentifier().getId());
			Object parent = container.getQueryAttribute("containerReference.key.id");
			container = null;
			if (parent != null) {
				for (StandInPersistable candidate : StandInObjects.objectsOf(WTContainer.class)) {
					if (parent.equals(candidate.getPersistInfo().getObjectIdentifier().getId())) {
						container = (WTContainer) candidate;
					}
				}
			}
		}
		List<Object> found = new ArrayList<Object>();
		for (Long id : visible) {
			for (Object row : StandInQuery.rows(lookupSpec.querySpec)) {
				if (id.equals(((StandInPersistable) row).getQueryAttribute("containerReference.key.id"))) {
					found.add(row);
				}
			}
			if (lookupSpec.firstMatchOnly && !found.isEmpty()) {
				break;
			}
		}
		return new QueryResult(found);
	}
}
