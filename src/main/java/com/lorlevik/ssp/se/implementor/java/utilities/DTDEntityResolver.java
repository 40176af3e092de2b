/*
 * Resolves each external entity a SAX parser asks about to an InputSource built from the
 * substitute string, whatever public or system id it names.
 */
package com.lorlevik.ssp.se.implementor.java.utilities;

import java.io.IOException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves every external entity to a substitute systemId
 */
public class DTDEntityResolver implements EntityResolver {
	private String systemId;
	private String substitute;

	public DTDEntityResolver(String systemId, String substitute) {
		this.systemId = systemId;
		this.substitute = substitute;
	}

	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		// The substitute becomes the new InputSource's system id, so the parser reads from that
		// location in place of the requested one.
		return new InputSource(substitute);
	}

}
