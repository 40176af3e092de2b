/*
 * Validates an XML file against a W3C XML Schema and reduces the outcome to a boolean.
 * validateComponent calls validate and treats any exception (a schema error, a document error or a
 * read failure) as invalid. It logs the message and stores it under 'validateError' through the
 * inherited put.
 */
package com.lorlevik.ssp.se.implementor.java.validation;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;

import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

public class ValidateComponentByXSD extends BIFMaster {

    public static boolean validateComponent(String xsdPath, String xmlPath) {
        boolean componentValid = true;
        try {
            if (validate(xsdPath, xmlPath)) {
                BIFLogger.verbose(xmlPath + " is valid.");
            }
        } catch (Exception e) {
        	BIFLogger.verbose("Error: " + xmlPath + " is not valid because:");
            BIFLogger.verbose(e.getMessage());
            put("validateError", "Validate Component.xml file failed: \n" + e.getMessage());
            componentValid = false;
        }
        return componentValid;
    }

    /**
     * Builds the schema from the file at xsdPath and validates xmlPath as a system ID. It returns
     * true or throws, so the caller never sees false from it.
     */
    private static boolean validate(String xsdPath, String xmlPath) throws SAXException, IOException {
        BIFLogger.verbose("Validation file: " + xmlPath);
        BIFLogger.verbose("with: " + xsdPath);
        SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        File schemaLocation = new File(xsdPath);
        Schema schema = factory.newSchema(schemaLocation);
        Validator validator = schema.newValidator();
        Source source = new StreamSource(xmlPath);
        validator.validate(source);
        return true;
    }



}
