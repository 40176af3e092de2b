package com.lorlevik.ssp.se.implementor.java.utilities.register;

import wt.util.WTException;

/**
 * The constructors are package-private, so only this package creates these. The resource id and
 * params are passed unchanged to WTException.
 */
public final class IAException
	extends	WTException
{
	IAException(
		String	baseException )
	{
		super(baseException);
	} // IAException


	IAException(
		Throwable cause,
		String baseException )
	{
		super(
			cause,
			baseException );

	}	// IAException


	IAException(
		Throwable cause,
		String baseException,
		String resID,
		Object [] params )
	{
		super (cause, baseException, resID, params);

	}	// IAException


	IAException(
		String baseException,
		String resID,
		Object [] params )
	{
		super (baseException, resID, params);

	}	// IAException



} // class IAException
