/*
 * Checks that each configured value names a soft type present among the latest iterations of the
 * stored type definitions. verify first marks every value as not found. For each definition it
 * then compares the full path with every value rewritten to carry the reversed internet domain of
 * the exchange container. Finally it adds one pass or one failure per value. Query and platform
 * errors are logged, counted once and rethrown wrapped in VerifierException.
 */
package com.lorlevik.ssp.se.implementor.java.validation.framework.verifier;

import com.lorlevik.core.meta.type.mgmt.server.impl.WTTypeDefinition;
import com.lorlevik.ssp.se.implementor.java.utilities.ReversedDomain;
import com.lorlevik.ssp.se.implementor.java.validation.framework.exceptions.VerifierException;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.handlers.forclasses.ExpImpForWTTypeDefinition;
import wt.pds.StatementSpec;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public class SoftTypeVerifier extends AbstractVerifier {

	public boolean verify() throws VerifierException {
		boolean status = true;

		if (!super.verify())
			return false;
		Map output = new TreeMap();
		for (Iterator values = getValues().iterator(); values.hasNext();) {
			String value = (String) values.next();
			output.put(value, false);
		}

		QuerySpec qs = null;
		try {
			qs = new QuerySpec(WTTypeDefinition.class);
			// Only latest iterations are read, so older iterations of a type cannot satisfy a
			// value.
			SearchCondition   sc = new SearchCondition(  WTTypeDefinition.class, "iterationInfo.latest" ,"TRUE" );
	         
            
            qs.appendWhere( sc, null ); 
			QueryResult result = PersistenceHelper.manager.find((StatementSpec) qs);
			while (result.hasMoreElements()) {
				WTTypeDefinition type = (WTTypeDefinition) result.nextElement();
				String fullPath = ExpImpForWTTypeDefinition.getFullPath(type);
				WTContainerRef sRef = WTContainerHelper.getExchangeRef();
				String domain = sRef.getReferencedContainer().getInternetDomain();
				String revDomain = ReversedDomain.get(domain, true);
				for (Iterator values = getValues().iterator(); values.hasNext();) {
					String value = (String) values.next();
					//
					//	Path segments without a dot are soft type names and get the
					//	reversed internet domain of the exchange container as prefix;
					//	the resulting path has to match the end of the full type path.
					//
					String[] partOfValue = value.split( "/" );
					// For example, with value P/Q.x/R the first segment P is kept as is, Q.x keeps
					// its dot and stays unchanged, and R becomes revDomain followed directly by R
					// with no separator added.
					String correctValue = partOfValue[ 0 ];
					for ( int i = 1; i < partOfValue.length; i++ ) {
						if (partOfValue[ i ].indexOf( "." ) == -1) {
							correctValue = correctValue +  "/" + revDomain + partOfValue[ i ];
						} 
						else
							correctValue = correctValue +  "/" + partOfValue[ i ];
					}
					// A value is found only when the full path ends with the rewritten string; the
					// first segment is never prefixed.
					if (fullPath.contains( correctValue ) && fullPath.substring( fullPath.length() - correctValue.length() ).equals( correctValue ) )
						output.put(value, true);
				}
			}

			// Each occurrence of a value adds one pass or one failure, so a repeated value counts
			// twice.
			for (Iterator values = getValues().iterator(); values.hasNext();) {
				String value = (String) values.next();
				Boolean attributeStatus = (Boolean) output.get(value);
				if (!attributeStatus) {
					ERRORLOGGER.append("Soft type " + value + " was not found. \n");
					FAILURES++;
					status = false;
				} else {
					PASSES++;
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

		return status;
	}

}
