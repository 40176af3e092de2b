/*
 * Checks that each value names an initialization type-based rule for the configured object type,
 * looked up from the verifier's context. init takes the "object" parameter, which verify needs to
 * be non-null because it splits it on slashes. verify builds a pipe-joined type identifier,
 * prefixing dotless segments with the reversed exchange domain, and queries rules by name, and
 * also by type except on Windchill 10. On Windchill 10 it compares each found rule's stored type
 * itself, resolving branch ids through a type definition query. Results feed the shared PASSES,
 * FAILURES and ERRORLOGGER.
 */
package com.lorlevik.ssp.se.implementor.java.validation.framework.verifier;

import com.lorlevik.core.meta.type.mgmt.server.impl.WTTypeDefinition;
import com.lorlevik.core.meta.type.mgmt.server.impl.WTTypeDefinitionMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.ReversedDomain;
import com.lorlevik.ssp.se.implementor.java.validation.framework.exceptions.VerifierException;
import com.lorlevik.ssp.se.implementor.java.validation.framework.ivdef.Param;
import com.lorlevik.ssp.se.implementor.java.validation.framework.util.WindchillVersionChecker;

import java.util.Iterator;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.LookupSpec;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.pds.StatementSpec;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.rule.RuleType;
import wt.rule.TypeBasedRule;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Verifier for OIRs
 * 
 * 
 */
public class OIRVerifier extends AbstractVerifier {

	/* Param constants */
    final public static String PARAM_OBJECT = "object"; 

    private String object = null;

    public String getObject () {
        return object;
    }   
    
    public void setObject (String object) {
        this.object = object;
    }
    

	protected void init() throws VerifierException {
		super.init();
		
        // If several "object" parameters are given, the last one wins.
        Iterator<?> p = this.getParameters().iterator();
        while (p.hasNext()) {
            Param param = (Param) p.next();
            if (param.getName().equals(PARAM_OBJECT)) {
                this.setObject(param.getValue());
            }
        }

		return;
	}

	public boolean verify() throws VerifierException {
		boolean status = true;
		
		// A failed base check returns false before any value is checked or counted.
		if (!super.verify()) return false;
		
		Iterator<?> values = this.getValues().iterator();

		while (values.hasNext()) {
			
			String value = (String)values.next();
			// Example: object "wt.part.WTPart/MyPart" with reversed domain R gives correctValue
			// "wt.part.WTPart|" + R + "MyPart", while a segment containing a dot is appended
			// unchanged.
			String partOfValue[] = this.getObject().split("/");
			
			try  {
                WTContainerRef sRef = WTContainerHelper.getExchangeRef();
                String domain = sRef.getReferencedContainer().getInternetDomain();
                String revDomain = ReversedDomain.get(domain, true);
                
                String correctValue = partOfValue[0];
                
                // segments without a dot get the reversed exchange domain as prefix
                for (int i = 1; i < partOfValue.length; i++) {
                    if (partOfValue[i].indexOf(".") == -1) correctValue = correctValue + "|" + revDomain + partOfValue[i]; 
                    else correctValue = correctValue + "|" + partOfValue[i];   
                }
			  
				QuerySpec qs = new QuerySpec(TypeBasedRule.class);
				qs.appendWhere(new SearchCondition(TypeBasedRule.class, "ruleType", SearchCondition.EQUAL, RuleType.INIT), null);
				qs.appendAnd();
				qs.appendWhere(new SearchCondition(TypeBasedRule.class, "name", SearchCondition.EQUAL, value), null);
				
					// The type condition is added only on releases other than 10, where it is
					// checked after the lookup.
					if (!WindchillVersionChecker.isWindchill10()) {
						qs.appendAnd();
						qs.appendWhere(new SearchCondition(TypeBasedRule.class, "objType", SearchCondition.EQUAL, correctValue), null);
					}
					
				LookupSpec ls = new LookupSpec(qs, this.getContextReference());
				ls.setFirstMatchOnly(true);
				QueryResult result = WTContainerHelper.service.lookup(ls);
				if (result.size() >= 1) {
					if (WindchillVersionChecker.isWindchill10()) {

						// previousStatus keeps the result for earlier values, and status is reset
						// so that it turns true only if some returned rule matches this value.
						boolean previousStatus = status;
						status = false;
						while (result.hasMoreElements()) {
							TypeBasedRule t = (TypeBasedRule)result.nextElement();
							
							// objType is split on "|", so "wt.part.WTPart|123" gives hard type
							// "wt.part.WTPart" and branch "123".
							String hardType = t.getObjType().split("\\|")[0];
							String branchidentificationInfo = null;
							
							if (t.getObjType().split("\\|").length > 1) branchidentificationInfo = t.getObjType().split("\\|")[1] ;
							
							// A rule with no branch part matches only when its whole type equals
							// correctValue.
							if (branchidentificationInfo == null && correctValue.equals(hardType)) status = true;
							BIFLogger.writeline("OIR Status: " + status, BIFLogger.VERBOSE);
							
							// A branch part is resolved by finding a type definition iteration on
							// that branch whose master's intHid equals correctValue, and new Long
							// needs it to be numeric.
							if (branchidentificationInfo != null) {							
								QuerySpec qs2 = new QuerySpec();

								int tpd = qs2.appendClassList(WTTypeDefinition.class, false);			
								int master = qs2.appendClassList(WTTypeDefinitionMaster.class, true);

								qs2.appendWhere(new SearchCondition(WTTypeDefinition.class,
										"iterationInfo.branchId", SearchCondition.EQUAL, new Long(
												branchidentificationInfo)), new int[] { tpd });

								qs2.appendAnd();

								qs2.appendWhere(new SearchCondition(WTTypeDefinition.class,
										"masterReference.key.id", WTTypeDefinitionMaster.class,
										"thePersistInfo.theObjectIdentifier.id"), new int[] { tpd,
												master });

								qs2.appendAnd();

								qs2.appendWhere(new SearchCondition(WTTypeDefinitionMaster.class,
										"intHid", SearchCondition.EQUAL,
										correctValue), new int[] { master });

								QueryResult result2 = PersistenceHelper.manager.find((StatementSpec)qs2);
								if (result2.hasMoreElements()) { 
									// Only the master class list is selected, so element 0 of each
									// row is the master.
									Persistable[] persistable = (Persistable[]) result2.nextElement();
									if (persistable[0] instanceof WTTypeDefinitionMaster) status = true; 

								}
							}

							
						} 
						// On Windchill 10 a value that matches adds one pass, and a value with
						// rules of no matching type adds no failure.
						if (status) 
							PASSES++;
						// ANDing with the earlier result keeps one failed value from being hidden
						// by a later success.
						status = previousStatus && status;

					} else {
						PASSES++;
					}
				} else {
					// With no rule of this name, the value fails and its object type and context
					// are logged.
					status = false;
					ERRORLOGGER.append("Missing OIR '" + value + "' for object type " + this.getObject() + " in " + this.getContext() + "\n");
					FAILURES++;
				}
				BIFLogger.writeline("Final OIR Status: " + status, BIFLogger.VERBOSE);
			} catch (QueryException e) {
				BIFLogger.writeline("OIR Verifier QueryException", BIFLogger.VERBOSE);
				ERRORLOGGER.append(e.getMessage() + "\n");
				FAILURES++;
				// Each checked exception is logged and counted, then rethrown wrapped, which ends
				// the loop over the remaining values.
				throw new VerifierException(e, this);
			} catch (WTException e) {
				BIFLogger.writeline("OIR Verifier WTException", BIFLogger.VERBOSE);
				ERRORLOGGER.append(e.getMessage() + "\n");
				FAILURES++;
				throw new VerifierException(e, this);
			} catch (WTPropertyVetoException e) {
				BIFLogger.writeline("OIR Verifier WTPropertyVetoException", BIFLogger.VERBOSE);
				ERRORLOGGER.append(e.getMessage() + "\n");
				FAILURES++;
				throw new VerifierException(e, this);
			}
		}
		// True only when the base check passed and every value passed.
		return status;

	}

}
