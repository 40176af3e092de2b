/*
 * Splits each .xml loader file in WTHOME/temp/LWCTypeImpExp into a companion splitted_<name> file
 * that holds one csvDeleteAttributes element per definition name. invoke runs four passes in a
 * fixed order over three maps, all keyed by source file name: the raw lines before <NmLoader> are
 * kept as a header, each file is parsed to a DOM, the csvDeleteAttributes values are pulled into
 * XMLAttributes, and new documents are built and written. Each output is serialized with its own
 * declaration, which is then cut off in place and replaced by the saved header lines.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CreateSplittedXmls extends BIFMaster {
  /**
   * Raw lines of each source file that precede the line containing <NmLoader>. None of these maps
   * is ever cleared, so a second invoke on the same instance keeps earlier entries.
   */
  private Map<String, List<String>> encodingAndDocType = new HashMap<>();
  /**
   * Parsed DOM of each source file; read only by extractAttributes.
   */
  private Map<String, Document> documents = new HashMap<>();
  /**
   * Values of the last csvDeleteAttributes element found in each file; drives which split files
   * are written.
   */
  private Map<String, XMLAttributes> parsedXMLs = new HashMap<>();

  public void invoke() {
    File lwcTypeFolder = new File(WTHOME, "temp" + File.separator + "LWCTypeImpExp");
    if (!lwcTypeFolder.exists()){
      BIFLogger.debug( lwcTypeFolder.getAbsolutePath() + "does not exist, exiting CreateSplittedXmls");
      return;
    }
    // listFiles returns null when the folder cannot be listed, so both null and empty end the run
    // here.
    File[] files = getXMLFiles(lwcTypeFolder);
    if (files == null || files.length == 0){
      BIFLogger.debug(lwcTypeFolder.getAbsolutePath() + "does not contain any .xml file to execute");
      return;
    }
    // The order matters: extractAttributes reads documents, and createSplittedXMLs reads both
    // parsedXMLs and encodingAndDocType.
    extractEncodingAndDocType(files);
    createDocumentMap(files);
    extractAttributes();
    createSplittedXMLs();
  }

  private void createSplittedXMLs(){
    try {
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      // An exception for one file is logged, and the remaining files are still processed.
      for (Map.Entry<String, XMLAttributes> attMap : parsedXMLs.entrySet()) {
        try {
          List<String> headerList = encodingAndDocType.get(attMap.getKey());
          Document doc = dBuilder.newDocument();
          Element rootElement = createRoot(doc);

          // An empty list, from a source csvdefNames value without " , ", leaves the output with a
          // bare NmLoader root.
          for (String csvdefName : attMap.getValue().csvdefNames){
            Element deleteAtt = createDeleteAttTag(doc, rootElement);
            createTag(doc, deleteAtt, "csvattTemplate", attMap.getValue().csvattTemplate);
            createTag(doc, deleteAtt, "csvtypeContext", attMap.getValue().csvtypeContext);
            // Each element gets the fixed leading entry plus one name, e.g. name "X" becomes
            // "DATA|...|false , X".
            createTag(doc, deleteAtt, "csvdefNames", splitcsvdefNames(csvdefName));
          }
          // saveSplittedXML writes a declaration as its own first line. addHeader replaces it with
          // the lines that came before <NmLoader> in the source.
          File file = saveSplittedXML(attMap, doc);
          // headerList is null when reading that source failed; createHeader then throws, the
          // catch below logs it, and the file keeps its own declaration.
          addHeader(file, headerList);
        } catch (Exception e) {
          BIFLogger.debug("Can not create splitted_" + attMap.getKey() + " inside CreateSplittedXmls: " + e);
        }
      }
    } catch (Exception e) {
      BIFLogger.debug("Can not create document builder inside CreateSplittedXmls");
    }
  }

  private void addHeader(File file, List<String> headerList) {
    String header = createHeader(headerList);
    // Removal must come first; after prepending, it would cut the first header line instead of the
    // declaration.
    removeFirstLine(file);
    addTextAtTop(file, header);
  }
  private void addTextAtTop(File content, String headerContent){
    List<String> lines = new ArrayList<>();
    try (BufferedReader br = new BufferedReader(new FileReader(content))) {
      String temp;
      while ((temp = br.readLine()) != null)
        lines.add(temp);
    } catch (IOException e1) {
      BIFLogger.debug("Can not add first line of newly created .xml file");
    }
    // Lines are rewritten with the platform separator; since the header already ends in one, an
    // empty line follows it.
    try (FileWriter fileWriter = new FileWriter(content, false);) {
      fileWriter.write(headerContent);
      fileWriter.write(System.getProperty("line.separator"));
      for (String line : lines) {
        fileWriter.write(line);
        fileWriter.write(System.getProperty("line.separator"));
      }
    } catch (IOException  e){ BIFLogger.debug("Can not add first line of newly created .xml file"); }
  }

  private void createTag(Document doc, Element deleteAtt, String tagName, String text) {
    Element element = doc.createElement(tagName);
    element.appendChild(doc.createTextNode(text));
    deleteAtt.appendChild(element);
  }

  private Element createDeleteAttTag(Document doc, Element rootElement) {
    Element deleteAtt = doc.createElement("csvDeleteAttributes");
    deleteAtt.setAttribute("handler" , "com.lorlevik.core.lwc.server.TypeDefinitionLoader.deleteAttributeDefinitions");
    rootElement.appendChild(deleteAtt);
    return deleteAtt;
  }

  private Element createRoot(Document doc) {

    // root element
    Element rootElement = doc.createElement("NmLoader");
    doc.appendChild(rootElement);
    return rootElement;
  }

  private String createHeader(List<String> strings) {
    StringBuilder header = new StringBuilder();
    for (String string : strings) {
      header.append(string);
      header.append(System.getProperty("line.separator"));
    }
    return header.toString();
  }

  private File saveSplittedXML(Map.Entry<String, XMLAttributes> attMap, Document doc) throws TransformerException {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
    // The transformer's declaration is suppressed because saveSplittedXML writes one by hand
    // before transforming, which keeps it on a line of its own for removeFirstLine.
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

    // Written into the same folder as the sources, named "splitted_" plus the source file name.
    File file = new File(WTHOME, "temp" + File.separator + "LWCTypeImpExp" + File.separator + "splitted_" + attMap.getKey());

    DOMSource source = new DOMSource(doc);
    try (OutputStream out = new FileOutputStream(file)) {
      out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.getProperty("line.separator"))
          .getBytes(StandardCharsets.UTF_8));
      transformer.transform(source, new StreamResult(out));
    } catch (IOException e) {
      // Wrapping keeps TransformerException as the only checked exception, which
      // createSplittedXMLs catches per file.
      throw new TransformerException(e);
    }
    return file;
  }

  private String splitcsvdefNames(String csvdefName) {
    return "DATA|com.lorlevik.core.meta.common.DiscreteSet|DATA|java.lang.Boolean|false , " + csvdefName;
  }


  private void extractAttributes() {
    for (Map.Entry<String, Document> stringDocumentEntry : documents.entrySet()) {
      NodeList nList = stringDocumentEntry.getValue().getElementsByTagName("csvDeleteAttributes");
      // Each match replaces the file's entry in parsedXMLs, so only the last csvDeleteAttributes
      // per file survives.
      for (int temp = 0; temp < nList.getLength(); temp++) {
        Node nNode = nList.item(temp);
        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
          Element eElement = (Element) nNode;
          String csvattTemplate = getValue("csvattTemplate", eElement);
          String csvtypeContext = getValue("csvtypeContext", eElement);
          String csvdefNames = getValue("csvdefNames", eElement);
          parsedXMLs.put(stringDocumentEntry.getKey(), new XMLAttributes(csvattTemplate, csvtypeContext, csvdefNames));
        }
      }
    }
  }

  static private String getValue(String tagName, Element eElement) {
    // Searches all descendants and takes the first match; all three tags must exist, since item(0)
    // is null otherwise.
    return eElement.getElementsByTagName(tagName).item(0).getTextContent();
  }

  private void createDocumentMap(File[] files) {
    for (final File singleFile : files) {
      String name = singleFile.getName();
      Document parse = Tools.fileToDocument(new File(singleFile.getAbsolutePath()), WTHOME.getAbsolutePath(), null);
      documents.put(name, parse);
    }
  }

  private void extractEncodingAndDocType(File[] files) {
    for (final File file : files) {
      try{
        List<String> encodingAndDocTypeTemp = new ArrayList<>();

        List<String> lines = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
          String line;
          while ((line = br.readLine()) != null) {
            lines.add(line);
          }
        }
        for (String line : lines) {
          // A substring match: the whole line holding <NmLoader> is left out of the header, and a
          // file without such a line becomes header in full.
          if (line.contains("<NmLoader>")) {
            break;
          } else {
            encodingAndDocTypeTemp.add(line);
          }
        }
        encodingAndDocType.put(file.getName(), encodingAndDocTypeTemp);
      } catch (IOException e) { BIFLogger.debug(file.getName() + " has has IO error"); }
    }
  }


  private static void removeFirstLine(File file) {
    try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
      // Initial write position
      long writePosition = raf.getFilePointer();
      // readLine skips the line and its terminator (\n, \r or \r\n); for the 38-character
      // declaration plus "\n", readPosition becomes 39.
      raf.readLine();
      // Shift the next lines upwards.
      long readPosition = raf.getFilePointer();

      byte[] buff = new byte[1024];
      int n;
      // Copies each block back by the length of the removed line, alternately seeking to write and
      // to read.
      while (-1 != (n = raf.read(buff))) {
        raf.seek(writePosition);
        raf.write(buff, 0, n);
        readPosition += n;
        writePosition += n;
        raf.seek(readPosition);
      }
      // Cuts off the stale tail; the file ends up shorter by exactly the removed line and its
      // terminator.
      raf.setLength(writePosition);
    } catch (IOException e) {
      BIFLogger.debug("Can not remove first line of newly created .xml file");
    }
  }

  private File[] getXMLFiles(File folder) {
    File[] files = folder.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.toLowerCase().endsWith(".xml");
      }
    });
    if (files != null && files.length == 0){
      return new File[0];
    }
    return files;
  }

  private class XMLAttributes {
    private String csvattTemplate;
    private String csvtypeContext;
    private List<String> csvdefNames;

    private XMLAttributes(String csvattTemplate, String csvtypeContext, String csvdefNames) {
      this.csvattTemplate = csvattTemplate;
      this.csvtypeContext = csvtypeContext;
      // Example: "A , B , C" splits into [A, B, C]; the separator must be exactly
      // space-comma-space.
      List<String> csvdefNamesList = Arrays.asList(csvdefNames.split(" , "));
      // Drops the first entry, so the example keeps [B, C] as a view over the split array.
      this.csvdefNames = csvdefNamesList.subList(1, csvdefNamesList.size());
    }
  }

}
