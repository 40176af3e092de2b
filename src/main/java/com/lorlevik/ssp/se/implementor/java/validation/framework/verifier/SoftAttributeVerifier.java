/*
 * Checks that every configured value names an attribute of the attribute set given by the
 * attributeSet parameter, with init copying the attributeSet and type parameters into fields
 * before verify runs. When the version checker does not report version 10, verify loads the set
 * and marks each value found when some attribute's external or logical form equals it. Otherwise
 * it resolves a type identifier from the set string and looks each value up by name. Misses are
 * written to ERRORLOGGER, and the shared PASSES and FAILURES counters record the outcome.
 */
package com.lorlevik.ssp.se.implementor.java.validation.framework.verifier;

import com.lorlevik.core.command.common.CommandException;
import com.lorlevik.core.foundation.type.server.impl.SoftAttributesHelper;
import com.lorlevik.core.meta.common.AttributeTypeIdentifier;
import com.lorlevik.core.meta.common.AttributeTypeIdentifierSet;
import com.lorlevik.core.meta.common.IllegalFormatException;
import com.lorlevik.core.meta.common.TypeIdentifier;
import com.lorlevik.core.meta.common.TypeInstanceIdentifier;
import com.lorlevik.core.meta.type.common.TypeInstance;
import com.lorlevik.core.meta.type.common.TypeInstanceFactory;
import com.lorlevik.ssp.se.implementor.java.validation.framework.exceptions.VerifierException;
import com.lorlevik.ssp.se.implementor.java.validation.framework.ivdef.Param;
import com.lorlevik.ssp.se.implementor.java.validation.framework.util.WindchillVersionChecker;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import wt.type.ClientTypedUtility;

public class SoftAttributeVerifier extends AbstractVerifier {

	public static final  String PARAM_ATTRIBUTESET = "attributeSet";
	public static final  String PARAM_TYPE = "type";
	public static final  String PARAM_TYPE_LOGICAL = "logical";
	public static final  String PARAM_TYPE_EXTERNAL = "external";
	private String attributeSet;
	/**
	 * Selects the form that values are compared against: external uses toExternalForm, and any
	 * other value uses the logical form.
	 */
	private String type;

	/**
	 * @return the attributeSet
	 */
	public String getAttributeSet() {
		return attributeSet;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param attributeSet the attributeSet to set
	 */
	public void setAttributeSet(String attributeSet) {
		this.attributeSet = attributeSet;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	@Override
	protected void init() throws VerifierException {
		super.init();
		for (Iterator p = getParameters().iterator(); p.hasNext();) {
			Param param = (Param) p.next();
			if (param.getName().equals(PARAM_ATTRIBUTESET))
				attributeSet = param.getValue();
			else if (param.getName().equals(PARAM_TYPE))
				type = param.getValue();
		}
	}

	@Override
	public boolean verify() throws VerifierException {
		AttributeTypeIdentifierSet set;
		int fails = 0;
		boolean status = true;

		// When the base checks fail, nothing is counted and false is returned.
		if (!super.verify())
			return false;

		// A missing attribute set is thrown outside the try block, so the caller gets the
		// exception instead of a logged failure.
		if (getAttributeSet() == null)
			throw new VerifierException("No attributeSet for " + SoftAttributeVerifier.class.getName());
		try {
			/* Windchill 10 resolves the attributes through the type identifier, other versions read the soft schema attribute set */
			if(!WindchillVersionChecker.isWindchill10()){
				try {
					set = SoftAttributesHelper.getSoftSchemaAttributesSet(getAttributeSet());
				} catch (IllegalFormatException e) {
					throw new VerifierException(e);
				} catch (CommandException e) {
					throw new VerifierException(e);
				}

				// Each distinct value starts as not found; a duplicated value shares one flag but
				// is reported once per occurrence.
				Map output = new TreeMap();
				for (Iterator values1 = getValues().iterator(); values1.hasNext();) {
					String value = (String) values1.next();
					output.put(value, false);
				}

				// Defaulting through the setter stores logical in the field, so error messages
				// also show it.
				if (getType() == null)
					setType(PARAM_TYPE_LOGICAL);

				for (Iterator<AttributeTypeIdentifier> i = set.iterator(); i.hasNext();) {
					AttributeTypeIdentifier attribute = i.next();


					for (Iterator values1 = getValues().iterator(); values1.hasNext();) {
						String value = (String) values1.next();
						if (getType().equals(PARAM_TYPE_EXTERNAL)) {
							if (attribute.toExternalForm().equals(value))
								output.put(value, true);
						} else {
							if (attribute.toLogicalForm().equals(value))
								output.put(value, true);
						}
					}
				}

				for (Iterator values1 = getValues().iterator(); values1.hasNext();) {
					String value = (String) values1.next();
					Boolean attributeStatus = (Boolean) output.get(value);
					if (!attributeStatus) {
						ERRORLOGGER.append(
								"Attribute " + value + " was not found on " + getAttributeSet() + " for " + getType() + " form. \n");
						fails++;
						status = false;
					}
				}
			}
			if(WindchillVersionChecker.isWindchill10()){
				for (Iterator values1 = getValues().iterator(); values1.hasNext();) {
					String value = (String) values1.next();
					// The trimmed set string must be longer than seven characters; otherwise
					// substring throws and the outer catch records a failure.
					TypeIdentifier typeIdentifier = ClientTypedUtility.getTypeIdentifier(getAttributeSet().trim().substring(7));
					TypeInstanceIdentifier typeInstanceIdentifier = (TypeInstanceIdentifier)typeIdentifier.newTypeInstanceIdentifier();
					TypeInstance typeInstance=(TypeInstance)TypeInstanceFactory.newTypeInstance(typeInstanceIdentifier);
					AttributeTypeIdentifier attribute=ClientTypedUtility.getAttributeTypeIdentifier(value, (TypeIdentifier)typeInstance.getIdentifier().getDefinitionIdentifier());
					if(attribute==null){
						ERRORLOGGER.append(
								"Attribute " + value + " was not found on " + getAttributeSet() + " for " + getType() + " form. \n");
						fails++;
						status = false;
					}

				}

			}
			// A clean run adds one pass for the whole value list; otherwise FAILURES is set to
			// this run's miss count.
			if (fails == 0){
				PASSES++;
				
			}
			else
				FAILURES = fails;
		} catch (Exception e) {
			ERRORLOGGER.append(e.getMessage() + "\n");
			FAILURES++;
			status = false;
		}
		return status;
	}
}
