/*
 * Checks that each expected value names a group that lives in the container named by the context
 * parameter. Groups are fetched by name across the whole system and then split into those whose
 * container name and name match, ignoring case, and those that do not; only the former satisfy the
 * check. Matches and other hits are written to BIFLogger at verbose level, while misses go to
 * ERRORLOGGER and the FAILURES counter. A query error appends its message and aborts the remaining
 * values.
 */
package com.lorlevik.ssp.se.implementor.java.validation.framework.verifier;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.validation.framework.exceptions.VerifierException;

import java.util.ArrayList;
import java.util.Iterator;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.org.WTGroup;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * The group verifier implementation.
 */
public class GroupVerifier extends AbstractVerifier {

	// //////////////////////////////////////////////////////////////////////////////////////
	// The implementation methods //
	/*
	 * (non-Javadoc)
	 * @see
	 * com.lorlevik.ssp.se.implementor.java.validation.framework.verifier.AbstractVerifier
	 * #verify()
	 */
	public boolean verify() throws VerifierException {
		boolean status = true;

		if (!super.verify()) {
			return false;
		}

		for (Iterator values = this.getValues().iterator(); values.hasNext();) {
			String value = (String) values.next();
			QuerySpec qs = null;

			try {
				// Create query for groups

				qs = new QuerySpec(WTGroup.class);

				// The query has no container condition; the context filter is applied in the loop
				// below.
				qs.appendSearchCondition(new SearchCondition(WTGroup.class, "name", "=", value, false));
				QueryResult result = PersistenceHelper.manager.find(qs);
				// A name with no group anywhere counts as one failure and moves on to the next
				// value.
				if (result.size() < 1) {
					ERRORLOGGER.append("Missing group " + value + " in context " + getContext() + "\n");
					status = false;
					FAILURES++;
					continue;
				} else if (result.size() >= 1) {
					ArrayList<WTGroup> matched = new ArrayList<WTGroup>();
					ArrayList<WTGroup> unmatched = new ArrayList<WTGroup>();
					boolean found = false;
					// iterate through results first to find pass condition

					while (result.hasMoreElements()) {

						WTGroup g = (WTGroup) result.nextElement();
					
						// getContext() yields "/" when no context parameter was given, so in that
						// case only groups whose container name is "/" match.
						if (g.getContainerName().equalsIgnoreCase(getContext()) && g.getName().equalsIgnoreCase(value)) {
						
							matched.add(g);
							PASSES++;
						} else {
					
							unmatched.add(g);
						}
					}

					// One or more matching groups make this value pass; several matches are all
					// logged rather than rejected.
					if (matched.size() >= 1) {
						found = true;
						PASSES++; //pass condition
						
						for (int i = 0; i < matched.size(); i++) {

							BIFLogger.writeline("Find group " + matched.get(i).getName() + " in context " + matched.get(i).getContainerName(), BIFLogger.VERBOSE);
						}
					}

					// Same-named groups in other containers are only noted when a match exists;
					// without a match they make the value fail and are listed in the error log.
					if (found && unmatched.size() >= 1) {
						for (int i = 0; i < unmatched.size(); i++) {
							BIFLogger.writeline("Also find group " + unmatched.get(i).getName() + " in context " + unmatched.get(i).getContainerName(), BIFLogger.VERBOSE);
						}

					} else if (!found && unmatched.size() >= 1) {
						// log an error
						status = false;
						FAILURES++;
						ERRORLOGGER.append("EXPECTED GROUP NOT FOUND, but find group \n");
						for (int i = 0; i < unmatched.size(); i++) {
							ERRORLOGGER.append(unmatched.get(i).getName() + " in context " + unmatched.get(i).getContainerName());
						}
					}
				}
			
			} catch (QueryException e) {
				ERRORLOGGER.append(e.getMessage() + "\n");
				FAILURES++;
				throw new VerifierException(e, this);
			} catch (WTException e) {
				ERRORLOGGER.append(e.getMessage() + "\n");
				FAILURES++;
				throw new VerifierException(e, this);
			}

		}

		return status;
	}
}
