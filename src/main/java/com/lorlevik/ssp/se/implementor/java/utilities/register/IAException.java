/*
 * An exception for the installation registry. Each package-private constructor forwards to the
 * matching WTException constructor, taking either a plain message, a cause with a message, or a
 * resource bundle name, message key and parameters.
 */
package com.lorlevik.ssp.se.implementor.java.utilities.register;

import wt.util.WTException;

public final class IAException
	extends	WTException
{
	IAException(
		String	message )
	{
		super(message);
	} // IAException


	IAException(
		Throwable cause,
		String message )
	{
		super(
			cause,
			message );

	}	// IAException


	IAException(
		Throwable cause,
		String resource,
		String resID,
		Object [] params )
	{
		super (cause, resource, resID, params);

	}	// IAException


	IAException(
		String resource,
		String resID,
		Object [] params )
	{
		super (resource, resID, params);

	}	// IAException



} // class IAException
