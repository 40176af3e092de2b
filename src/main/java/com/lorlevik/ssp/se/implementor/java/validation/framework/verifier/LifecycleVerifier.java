/*
 * Checks that each expected value names exactly one enabled life cycle template visible from the
 * verifier's context container. For each value, a query on template masters by name and enabled
 * flag is handed to a container lookup, and the resulting masters are reduced to their latest
 * iterations before counting. The context reference comes from the base verify(), which must run
 * first. One hit counts as a pass; none or several append to ERRORLOGGER and count a failure,
 * while any query or property error aborts the remaining values.
 */
package com.lorlevik.ssp.se.implementor.java.validation.framework.verifier;

import com.lorlevik.ssp.se.implementor.java.validation.framework.exceptions.VerifierException;

import java.util.Iterator;

import wt.fc.QueryResult;
import wt.inf.container.LookupSpec;
import wt.inf.container.WTContainerHelper;
import wt.lifecycle.LifeCycleTemplateMaster;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigHelper;
import wt.vc.config.LatestConfigSpec;

/**
 * The life cycle verifier implementation.
 */
public class LifecycleVerifier extends AbstractVerifier {

	// //////////////////////////////////////////////////////////////////////////////////////
	// The implementation methods //
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lorlevik.ssp.se.implementor.java.validation.framework.verifier.AbstractVerifier
	 * #verify()
	 */
	public boolean verify() throws VerifierException {
		boolean status = true;

		// Super verification
		if (!super.verify()) {
			return false;
		}

		// Iterate through the values to check
		for (Iterator valueIterator = this.getValues().iterator(); valueIterator.hasNext();) {
			String value = (String) valueIterator.next();

			try {
				// Create the LifeCycleTemplateMaster
				// query
				QuerySpec qs = new QuerySpec(LifeCycleTemplateMaster.class);
				qs.appendWhere(new SearchCondition(LifeCycleTemplateMaster.class, "enabled", "TRUE"), null);
				qs.appendAnd();
				qs.appendWhere(new SearchCondition(LifeCycleTemplateMaster.class, "name", "=", value), null);

				// Lookup in the context
				LookupSpec ls = new LookupSpec(qs, this.getContextReference());

				// All matches
				ls.setFirstMatchOnly(false);

				// Find the latest iterations of the lifecycle templates
				QueryResult masters = WTContainerHelper.service.lookup(ls);
				// The lookup, set to return every match rather than the first, yields masters;
				// this keeps the latest iteration of each, so the count below is per template.
				QueryResult qr = ConfigHelper.service.filteredIterationsOf(masters, new LatestConfigSpec());

				// If not exactly one lifecycle found
				if (qr.size() != 1) {
					status = false;
					// getContext() prints "/" when no context parameter was set, although the
					// lookup then ran against the classic or exchange container chosen by
					// detectContainer().
					ERRORLOGGER.append("Lifecycle not found " + value + " in " + getContext() + "\n");
					FAILURES++;
					continue;
					
				}

				PASSES++;
			} catch (QueryException e) {
				ERRORLOGGER.append(e.getMessage() + "\n");
				FAILURES++;
				throw new VerifierException(e, this);
			} catch (WTException e) {
				ERRORLOGGER.append(e.getMessage() + "\n");
				FAILURES++;
				throw new VerifierException(e, this);
			} catch (WTPropertyVetoException e) {
				ERRORLOGGER.append(e.getMessage() + "\n");
				FAILURES++;
				throw new VerifierException(e, this);
			}
		}

		return status;
	}
}
