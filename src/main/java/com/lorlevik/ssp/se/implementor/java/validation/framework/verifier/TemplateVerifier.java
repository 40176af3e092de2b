/*
 * Checks that, for each configured value, exactly one enabled container template with that name
 * exists for the container class given by the object parameter. init copies that parameter into
 * the object field. verify then builds a query per value, runs it through the container lookup
 * from the verifier's context and keeps only the latest iteration of each match. Each value adds
 * one pass or one failure, and the first query error stops the loop.
 */
package com.lorlevik.ssp.se.implementor.java.validation.framework.verifier;

import com.lorlevik.ssp.se.implementor.java.validation.framework.exceptions.VerifierException;
import com.lorlevik.ssp.se.implementor.java.validation.framework.ivdef.Param;

import java.util.Iterator;

import wt.fc.QueryResult;
import wt.inf.container.LookupSpec;
import wt.inf.container.WTContainerHelper;
import wt.inf.template.WTContainerTemplateMaster;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigHelper;
import wt.vc.config.LatestConfigSpec;

public class TemplateVerifier extends AbstractVerifier {

	public final static String PARAM_OBJECT = "object";
	private String object = null;

	public String getObject() {
		return object;
	}

	public void setObject(String object) {
		this.object = object;
	}

	@Override
	protected void init() throws VerifierException {
		super.init();
		for (Iterator p = getParameters().iterator(); p.hasNext();) {
			Param param = (Param) p.next();
			// Without an object parameter the field keeps its null default, and that null is what
			// the class-name condition compares against.
			if (param.getName().equals(PARAM_OBJECT)) {
				setObject(param.getValue());
			}
		}

	}

	public boolean verify() throws VerifierException {
		boolean status = true;
		if (super.verify() == false)
			return false;

		for (Iterator v = getValues().iterator(); v.hasNext();) {
			String value = (String) v.next();
			try {
				QuerySpec qs = new QuerySpec(WTContainerTemplateMaster.class);
				qs.appendWhere(new SearchCondition(WTContainerTemplateMaster.class, "enabled",
						"TRUE"), null);
				qs.appendAnd();
				qs.appendWhere(new SearchCondition(WTContainerTemplateMaster.class, "name",
						"=", value), null);
				qs.appendAnd();
				qs.appendWhere(new SearchCondition(WTContainerTemplateMaster.class,
						"containerClassName", "=", getObject()), null);
				LookupSpec ls = new LookupSpec(qs, getContextReference());
				// All matches are returned, so a name found in several reachable containers yields
				// more than one result.
				ls.setFirstMatchOnly(false);
				QueryResult masters = WTContainerHelper.service.lookup(ls);
				QueryResult qr = ConfigHelper.service.filteredIterationsOf(masters, new LatestConfigSpec());
				// Both zero and several latest iterations fail the value.
				if (qr.size() != 1) {
					status = false;
					ERRORLOGGER.append("Template not found '" + value + "' for object " + getObject() + " in " + getContext() + "\n");
					FAILURES++;
				} else {
					PASSES++;
				}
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
