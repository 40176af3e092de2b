/*
 * Checks that each expected value names exactly one container of a configured class, optionally
 * limited to the verifier's context container. The "object" parameter, read in init, gives the
 * fully qualified container class. The base verify() calls this overridden init, logs in and
 * resolves the context reference before the lookups here run. Each value found counts as a pass,
 * and each missing or ambiguous one as a failure with a line added to ERRORLOGGER. A query error
 * aborts the whole run, and the PASSES and FAILURES counters feed the summary printed by the base
 * main().
 */
package com.lorlevik.ssp.se.implementor.java.validation.framework.verifier;

import com.lorlevik.ssp.se.implementor.java.validation.framework.exceptions.VerifierException;
import com.lorlevik.ssp.se.implementor.java.validation.framework.ivdef.Param;

import java.util.Iterator;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.pds.StatementSpec;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * The container verifier implementation.
 */
public class ContainerVerifier extends AbstractVerifier {

	// //////////////////////////////////////////////////////////////////////////////////////
	// The predefined parameter(s) //

	// The class name of the container to be found.
	public static final String PARAM_OBJECT = "object";

	// //////////////////////////////////////////////////////////////////////////////////////
	// The variables //
	// The container class name.
	private String object = null;

	// //////////////////////////////////////////////////////////////////////////////////////
	// The initialization method //
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lorlevik.ssp.se.implementor.java.validation.framework.verifier.AbstractVerifier
	 * #init()
	 */
	protected void init() throws VerifierException {
		// Super initialization
		super.init();

		// Scans the same parameter set the base class already read and takes only the "object"
		// entry; if that name appears more than once, the last one iterated wins.
		for (Iterator paramIterator = this.getParameters().iterator(); paramIterator.hasNext();) {
			Param param = (Param) paramIterator.next();

			if (param.getName().equals(PARAM_OBJECT)) {
				object = param.getValue();
				continue;
			}
		}
	}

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

		Class theObject = null;

		try {
			// This resolution can only happen after super.verify(), because that call runs this
			// class's init() and so is what fills object.
			theObject = Class.forName(object);
		} catch (ClassNotFoundException cnfe) {
			ERRORLOGGER.append("Class not found: " + object + "\n");
			throw new VerifierException(cnfe);
		}

		// Iterate through the values to check
		for (Iterator valueIterator = this.getValues().iterator(); valueIterator.hasNext();) {
			String value = (String) valueIterator.next();

			try {
				// Look up the container
				QuerySpec qs = new QuerySpec(theObject);
				// A value such as "ProductA" matches only a container whose containerInfo.name is
				// exactly that string, and only among instances of the resolved class.
				qs.appendWhere(new SearchCondition(theObject, "containerInfo.name", "=", value), null);

				// Lookup in the context
				if (this.getContextReference() != null) {

					qs.appendAnd();
					// Keeps only containers whose parent container id equals the context's id;
					// when no context path was given, detectContainer() has already pointed the
					// reference at the classic container, or at the exchange container if none
					// exists.
					qs.appendWhere(new SearchCondition(theObject, "containerReference.key.id", "=", new Long(getContextReference().getObject().getPersistInfo().getObjectIdentifier().getId())), null);
				}

				QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);

				// If not exactly one container found
				if (qr.size() != 1) {
					// Zero hits and two or more hits each count as one failure, and the loop
					// continues so the remaining values are still checked.
					status = false;
					ERRORLOGGER.append("Container does not exists: " + theObject.getName() + "=" + value + (getContextReference() != null ? " in context " + getContextReference().getReferencedContainer().getConceptualClassname() + "=" + getContextReference().getName() : "") + "\n");
					FAILURES++;
					continue;
				}
				PASSES++;

			} catch (QueryException e) {
				ERRORLOGGER.append(e.getMessage() + "\n");
				FAILURES++;
				// Rethrowing ends the loop, so values after the failing one are counted neither as
				// passes nor as failures.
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
