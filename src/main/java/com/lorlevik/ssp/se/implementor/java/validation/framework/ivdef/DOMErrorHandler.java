package com.lorlevik.ssp.se.implementor.java.validation.framework.ivdef;

import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Error handler for parsing a Validation Framework specification file against its schema. Errors
 * and fatal errors stop the parse with an exception whose message names the line and column;
 * warnings are only logged.
 */
public class DOMErrorHandler implements ErrorHandler {

	@Override
	public void warning(SAXParseException exception) throws SAXException {
		BIFLogger.verbose("Warning: " + describe(exception));
	}

	@Override
	public void error(SAXParseException exception) throws SAXException {
		throw located(exception);
	}

	@Override
	public void fatalError(SAXParseException exception) throws SAXException {
		throw located(exception);
	}

	private static SAXParseException located(SAXParseException exception) {
		return new SAXParseException(describe(exception), exception.getPublicId(), exception.getSystemId(),
				exception.getLineNumber(), exception.getColumnNumber(), exception);
	}

	private static String describe(SAXParseException exception) {
		return "Line " + exception.getLineNumber() + ", column " + exception.getColumnNumber() + ": "
				+ exception.getMessage();
	}
}
