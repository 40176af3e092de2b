package com.lorlevik.ssp.se.implementor.java.validation.framework.verifier;

import com.lorlevik.ssp.se.implementor.java.validation.framework.exceptions.VerifierException;

/**
 * Verifies the validation for a particular type
 */
public interface Verifier {
	/**
	 * Default User
	 */
	public final static String DEFUALT_USER = "wcadmin";
	/**
	 * Default Password
	 */
	public final static String DEFUALT_PASSWORD = "wcadmin";
	/**
	 * Called to verify the validation
	 * @return true if the objects are valid otherwise false
	 * @throws VerifierException
	 */
	public boolean verify() throws VerifierException;
}
