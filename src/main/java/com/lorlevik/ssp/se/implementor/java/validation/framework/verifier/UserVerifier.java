/*
 * Checks that each configured value is the name of a stored user by querying users with an exact
 * name match. A value passes only when exactly one user is returned, and any other count is logged
 * as missing. A query error is logged, counted and rethrown, stopping the remaining values.
 */
package com.lorlevik.ssp.se.implementor.java.validation.framework.verifier;

import com.lorlevik.ssp.se.implementor.java.validation.framework.exceptions.VerifierException;

import java.util.Iterator;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.org.WTUser;
import wt.pds.StatementSpec;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public class UserVerifier extends AbstractVerifier {

	public boolean verify() throws VerifierException {
		boolean status = true;

		if (!super.verify())
			return false;

		for (Iterator values = getValues().iterator(); values.hasNext();) {
			String value = (String) values.next();
			QuerySpec qs = null;
			try {
				qs = new QuerySpec(WTUser.class);
				qs.appendWhere(new SearchCondition(WTUser.class, "name", "=", value), null);
				QueryResult result = PersistenceHelper.manager.find((StatementSpec) qs);
				// Both zero and more than one match are reported as a missing user.
				if (result.size() != 1) {
					ERRORLOGGER.append("Missing user " + value + "\n");
					FAILURES++;
					status = false;
				} else {
					PASSES++;
				}
			} catch (QueryException e) {
				ERRORLOGGER.append(e.getMessage() + "\n");
				FAILURES++;
				throw new VerifierException(e, this);
			}

			catch (WTException e) {
				ERRORLOGGER.append(e.getMessage() + "\n");
				FAILURES++;
				throw new VerifierException(e, this);
			}
		}

		return status;
	}
}
