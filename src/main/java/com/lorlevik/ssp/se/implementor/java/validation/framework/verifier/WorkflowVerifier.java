/*
 * Checks that each configured value names exactly one enabled workflow process template reachable
 * from the verifier's context. For each value, a query on the enabled flag and name is run through
 * the container lookup, and the matched masters are reduced to their latest iterations. The
 * resulting count decides between one pass and one failure. Errors are logged, counted and
 * rethrown, so values after a failing one are not checked.
 */
package com.lorlevik.ssp.se.implementor.java.validation.framework.verifier;

import com.lorlevik.ssp.se.implementor.java.validation.framework.exceptions.VerifierException;

import java.util.Iterator;

import wt.fc.QueryResult;
import wt.inf.container.LookupSpec;
import wt.inf.container.WTContainerHelper;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigHelper;
import wt.vc.config.LatestConfigSpec;
import wt.workflow.definer.WfProcessTemplateMaster;

public class WorkflowVerifier extends AbstractVerifier {

	public boolean verify() throws VerifierException {
		boolean status = true;
		if (super.verify() == false)
			return false;
		for (Iterator v = getValues().iterator(); v.hasNext();) {
			String value = (String) v.next();
			try {
				QuerySpec qs = new QuerySpec(WfProcessTemplateMaster.class);
				qs.appendWhere(new SearchCondition(WfProcessTemplateMaster.class, "enabled",
						"TRUE"), null);
				qs.appendAnd();
				qs.appendWhere(new SearchCondition(WfProcessTemplateMaster.class, "name",
						"=", value), null);

				LookupSpec ls = new LookupSpec(qs, getContextReference());
				// All matches are kept, so the same name found in several reachable containers
				// makes the count exceed one and fails.
				ls.setFirstMatchOnly(false);
				QueryResult masters = WTContainerHelper.service.lookup(ls);
				// Filtering to the latest iteration leaves one result per master.
				QueryResult qr = ConfigHelper.service.filteredIterationsOf(masters, new LatestConfigSpec());
				if (qr.size() != 1) {
					status = false;
					ERRORLOGGER.append("Workflow not found " + value + " in " + getContext() + "\n");
					FAILURES++;
				} else {
					PASSES++;
				}
			} catch (QueryException e) {
				ERRORLOGGER.append(e.getMessage() + "\n");
				FAILURES++;
				throw new VerifierException(e,this);
			} catch (WTException e) {
				ERRORLOGGER.append(e.getMessage() + "\n");
				FAILURES++;
				throw new VerifierException(e,this);
			} catch (WTPropertyVetoException e) {
				ERRORLOGGER.append(e.getMessage() + "\n");
				FAILURES++;
				throw new VerifierException(e,this);
			}
		}
		return status;
	}

}
