/*
 * Reads a specification file into a VFDef. getStructure validates the XML against a schema bundled
 * on the classpath. parse then walks the root's child elements and passes each one with a handler
 * attribute to parseVerifier, which collects its param and values children into a Verifier. Parse
 * failures are appended to a static text buffer shared by all calls and rethrown as VFException.
 */
package com.lorlevik.ssp.se.implementor.java.validation.framework.ivdef;

import com.lorlevik.ssp.se.implementor.java.validation.framework.exceptions.VFException;

import java.io.File;
import java.io.IOException;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Parser used to parase the specification file for Validation Framework.
 * 
 */
public class VFDefDOMParser {
  /**
   * Shared by every getStructure call and never cleared here, so messages from earlier failed
   * files stay in it; callers read it through getERRORLOGGER().
   */
  private static final StringBuffer ERRORLOGGER = new StringBuffer("");
  public static final String IVF_XSD = "/com/lorlevik/ssp/se/implementor/java/validation/framework/vf.xsd";

  public static VFDef getStructure(File ivfdef) throws VFException {
	  VFDef output = new VFDef();

    DOMParser parser = new DOMParser();
    Document document = null;
    try {
      // The schema is loaded as a classpath resource and applied to documents without a target
      // namespace; both validation features below must be on for it to be checked.
      parser.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", 
    		  VFDefDOMParser.class.getResource(IVF_XSD).toString());
      parser.setFeature("http://xml.org/sax/features/validation", true);
      parser.setFeature("http://apache.org/xml/features/validation/schema", true);
      // do not resolve external entities declared in the specification file
      parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      parser.setErrorHandler(new DOMErrorHandler());
      parser.parse(ivfdef.getAbsolutePath());
      document = parser.getDocument();

      
      parse(document, output);
    } catch (IOException e) {
      // Every catch records the file path and message in ERRORLOGGER before wrapping the cause, so
      // the caller gets both the exception and the logged text.
      ERRORLOGGER.append("Error during parsing: " + ivfdef.getAbsolutePath() + "\n");
      ERRORLOGGER.append(e.getMessage() + "\n");
      throw new VFException(e);
    } catch (SAXNotRecognizedException e) {
      ERRORLOGGER.append("Error during parsing: " + ivfdef.getAbsolutePath() + "\n");
      ERRORLOGGER.append(e.getMessage() + "\n");
      throw new VFException(e);
    } catch (SAXNotSupportedException e) {
      ERRORLOGGER.append("Error during parsing: " + ivfdef.getAbsolutePath() + "\n");
      ERRORLOGGER.append(e.getMessage() + "\n");
      throw new VFException(e);
    } catch (SAXException e) {
      ERRORLOGGER.append("Error during parsing: " + ivfdef.getAbsolutePath() + "\n");
      ERRORLOGGER.append(e.getMessage() + "\n");
      throw new VFException(e);
    }

    return output;
  }

  private static void parse(Document doc, VFDef output) {

    Element root = doc.getDocumentElement();
    NodeList verifiers = root.getChildNodes();
    for (int i = 0; i < verifiers.getLength(); i++) {
      Node verifierElement = verifiers.item(i);
      // Text nodes such as whitespace between elements leave handler null and are skipped by the
      // check below.
      String handler = null;

      if (verifierElement.getNodeType() == Node.ELEMENT_NODE) {
        NamedNodeMap attributes = verifierElement.getAttributes();
        // The schema requires the handler attribute, so a verifier element always has one here.
        handler = attributes.getNamedItem("handler").getNodeValue();
      }

      if (handler != null) {
        Verifier verifier = new Verifier();
        verifier.setHandler(handler);
        parseVerifier(verifierElement, verifier);
        // Each verifier element becomes a separate Verifier added to the shared set.
        output.getVerifiers().add(verifier);
      }
    }
  }

  private static void parseVerifier(Node verifierElement, Verifier verifier) {
    NodeList nodes = verifierElement.getChildNodes();

    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        // Only "param" and "values" children are read; other element names are skipped.
        if (node.getNodeName().equals("param")) {
          String name = node.getAttributes().getNamedItem("name").getNodeValue();
          String value = node.getAttributes().getNamedItem("value").getNodeValue();
          Param param = new Param();
          param.setName(name);
          param.setValue(value);
          verifier.getParams().add(param);
        } else if (node.getNodeName().equals("values")) {
          NodeList values = node.getChildNodes();
          // Each element inside values contributes its value attribute; since values is a set of
          // strings, a repeated value is kept once.
          for (int j = 0; j < values.getLength(); j++) {
            Node value = values.item(j);
            if (value.getNodeType() == Node.ELEMENT_NODE) {
              String val = value.getAttributes().getNamedItem("value").getNodeValue();
              verifier.getValues().add(val);
            }
          }
        }
      }
    }
  }

  public static StringBuffer getERRORLOGGER() {
    return ERRORLOGGER;
  }
}
