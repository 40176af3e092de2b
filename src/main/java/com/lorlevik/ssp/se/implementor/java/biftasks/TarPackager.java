/*
 * Builds an Ant build file from the packager elements of DEVROOT's component.xml and runs it.
 * execution finds the packager elements, emits mkdir tasks for missing output directories, then
 * copies each packager subtree through PrintChildren, which filters elements by install type and
 * rewrites attribute paths. The generated XML collects in the shared static OUTBUFFER, which is
 * written to BIFTEMP/BIFTarPackager.xml and cleared before the ptctarPackager and ptctarInstall
 * Ant targets run in that order.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks;

import com.lorlevik.ssp.se.implementor.java.BIFMaster;
import com.lorlevik.ssp.se.implementor.java.sdk.BIFLogger;
import com.lorlevik.ssp.se.implementor.java.sdk.ExecuteCommands;
import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TarPackager extends BIFMaster {

	/**
	 * Shared by every static method here; it is cleared only after the file is written in
	 * execution, so anything appended earlier in a run stays in it until then.
	 */
	private static StringBuffer OUTBUFFER = new StringBuffer();

	/**
	 * Returns true only when DEVROOT/component.xml exists and, parsed with the sdk.properties
	 * under the -BIFLocation directory, contains at least one element with the given tag name.
	 */
	protected boolean hasElement(String elementName) {

		File componentFile = new File(DEVROOT, "component.xml");
		boolean result = false;

		if (componentFile.exists()) {
			File propFile = new File(BIFMaster.get("-BIFLocation"), "java" + File.separator + "sdk" + File.separator + "sdk.properties");
			Document doc = Tools.fileToDocument(componentFile, WTHOME.getAbsolutePath(), propFile);
			if (doc.getElementsByTagName(elementName).getLength() > 0) {
				result = true;
			}
		}

		return result;
	}

	protected static void printTab(int tabs) {
		for (int t = 0; t < tabs; t++) {
			OUTBUFFER.append("\t");
		}
	}

	/**
	 * Writes each element of nodeList into OUTBUFFER as Ant XML indented by tabs, and recurses
	 * into its children. Only element nodes are written.
	 */
	protected static void PrintChildren(NodeList nodeList, int tabs) {
		if (nodeList == null) {
			return;
		}

		// Built anew on each call, including each recursive call, and used only to process
		// attribute values for the selected install type.
		ParseComponent component = new ParseComponent(DEVROOT, WTHOME, PACKAGEEXCLUDES);
		component.setInstallation(BIFMaster.get("userInstallType"));

		for (int j = 0; j < nodeList.getLength(); j++) {
			Node node = nodeList.item(j);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.hasAttributes()) {
					boolean run = true;
					NamedNodeMap nodeMap = node.getAttributes();
					for (int n = 0; n < nodeMap.getLength(); n++) {
						String attName = nodeMap.item(n).getNodeName();
						String attValue = nodeMap.item(n).getNodeValue();
						// An option attribute holds a comma-separated list of install types; with
						// option="dev,prod" the element is kept when userInstallType is prod or
						// all, and skipped with its whole subtree when it is test. Only the first
						// option attribute is checked.
						if (attName.equalsIgnoreCase("option")) {
							String uit = BIFMaster.get("userInstallType");
							BIFLogger.writeline("Installation Type: " + uit + "  Current Value: " + attValue, 3);

							if (!uit.equalsIgnoreCase("all") && !Tools.containerContains(uit, attValue.split(","))) {
								BIFLogger.writeline("\tNot Valid.", 3);
								run = false;
							}
							break;
						}
					}
					if (!run) {
						continue;
					}
				}
				printTab(tabs);
				String nodeName = node.getNodeName();
				OUTBUFFER.append("<" + nodeName);
				NamedNodeMap nodeMap = node.getAttributes();
				if (node.hasAttributes()) {
					for (int n = 0; n < nodeMap.getLength(); n++) {
						String attName = nodeMap.item(n).getNodeName();
						String attValue = nodeMap.item(n).getNodeValue();
						// The option attribute itself is never written to the Ant file.
						if (!attName.equalsIgnoreCase("option")) {
							// processAttrValue runs before the fixed placeholder replacements
							// below, so those only see what it leaves.
							attValue = component.processAttrValue(attValue);
							// Replace ${WTHOME} set to works home.
							if (attValue.contains("${WTHOME}")) {
								attValue = attValue.replace("${WTHOME}", WTHOME.getAbsolutePath());
							}
							// Replace ${WT_HOME} set to works home.
							if (attValue.contains("${WT_HOME}")) {
								attValue = attValue.replace("${WT_HOME}", WTHOME.getAbsolutePath());
							}
							// Replace ${wthome} set to works home.
							if (attValue.contains("${wthome}")) {
								attValue = attValue.replace("${wthome}", WTHOME.getAbsolutePath());
							}
							// Replace ${WTDEV} set to work dev.
							if (attValue.contains("${WTDEV}")) {
								attValue = attValue.replace("${WTDEV}", DEVROOT.getAbsolutePath());
							}
							// Replace ${wtdev} set to work dev.
							if (attValue.contains("${wtdev}")) {
								attValue = attValue.replace("${wtdev}", DEVROOT.getAbsolutePath());
							}
							// Replace ${DEVROOT} set to dev root.
							if (attValue.contains("${DEVROOT}")) {
								attValue = attValue.replace("${DEVROOT}", DEVROOT.getAbsolutePath());
							}
							// Replace ${devroot} set to dev root.
							if (attValue.contains("${devroot}")) {
								attValue = attValue.replace("${devroot}", DEVROOT.getAbsolutePath());
							}

							// outputDir and dir are treated as relative: outputDir="pkg" becomes
							// BIFTEMP/pkg, matching the directories addMakeDirs creates, and
							// dir="src" becomes DEVROOT/src.
							if (attName.equalsIgnoreCase("outputDir")) {
								attValue = BIFTEMP.getAbsolutePath() + File.separator + attValue;
							}
							if (attName.equalsIgnoreCase("dir")) {
								attValue = DEVROOT.getAbsolutePath() + File.separator + attValue;
							}

							// Attributes whose value ends up empty are left out.
							if (!attValue.equals("")) {
								OUTBUFFER.append(" " + attName + "=\"" + Tools.escapeXml(attValue) + "\"");
							}
						}
					}
				}

				// Any child node, including whitespace text, gives an open and close tag pair even
				// though only element children are written; a copy element always gets the pair.
				if (node.hasChildNodes() || nodeName.equalsIgnoreCase("copy")) {
					OUTBUFFER.append(">\n");
					PrintChildren(node.getChildNodes(), tabs + 1);
					printTab(tabs);
					OUTBUFFER.append("</" + nodeName + ">\n");
				} else {
					OUTBUFFER.append("/>\n");
				}
			}
		}
	}

	/**
	 * Returns all packager elements at any depth in document order, or null when the document is
	 * null or has none, so callers test for null rather than an empty list.
	 */
	public static NodeList packagers(Document component) {
		NodeList result = null;
		if (component == null) {
			return result;
		}
		NodeList packagers = component.getElementsByTagName("packager");
		if (packagers.getLength() > 0) {
			result = packagers;
		}

		return result;
	}

	/**
	 * Emits one mkdir task per packager outputDir whose BIFTEMP-relative directory does not exist
	 * yet, joined without line breaks; the list must not be null.
	 */
	public static StringBuffer addMakeDirs(NodeList packagers) {
		StringBuffer result = new StringBuffer("");
		if (packagers.getLength() > 0) {
			for (int j = 0; j < packagers.getLength(); j++) {
				Node packager = packagers.item(j);
				if (packager.getNodeName().equalsIgnoreCase("packager") && packager.hasAttributes()) {
					NamedNodeMap attributes = packager.getAttributes();
					for (int n = 0; n < attributes.getLength(); n++) {
						String attName = attributes.item(n).getNodeName();
						String attValue = attributes.item(n).getNodeValue();
						if (attName.equalsIgnoreCase("outputDir")) {
							File outPut = new File(BIFTEMP, Tools.fileSeparated(attValue));
							if (!outPut.exists()) {
								result.append("<mkdir dir=\"" + Tools.escapeXml(outPut.getAbsolutePath()) + "\"/>");
							}
						}
					}
				}
			}
		}
		return result;
	}

	public static void execution() throws IOException {
		// A true -BIFRecoveryPTCTarPack setting skips the whole step.
		if (Tools.isTrue(BIFMaster.get("-BIFRecoveryPTCTarPack"))) {
			return;
		}

		try {
			Document component = Tools.fileToDocument(new File(DEVROOT, "component.xml"), WTHOME.getAbsolutePath(), null);

			NodeList packagers = packagers(component);
			if (packagers == null) {
				return;
			}

			printHeader("ptctar packager");
			OUTBUFFER.append("<project name=\"BIFPackager\" basedir=\"" + WTHOME.getAbsolutePath() + "\" default=\"init\">\n");
			printTab(1);
			OUTBUFFER.append("<target name=\"init\" description=\"Packages any I*E task delegates.\">\n");
			printTab(2);
			// Defines the packager task so the packager elements copied below run as it.
			OUTBUFFER.append("<taskdef name=\"packager\" classname=\"com.lorvitec.administration.packaging.AntPackager\" classpathref=\"bif.classpath\"/>\n");

			File executeFile = new File(BIFTEMP, "BIFTarPackager.xml");

			// The mkdir tasks come before the packager elements so their output directories exist
			// when those run.
			StringBuffer mkdir = addMakeDirs(packagers);
			if (mkdir.length() > 0) {
				printTab(2);
				OUTBUFFER.append(mkdir);
			}

			PrintChildren(packagers, 2);

			printTab(1);
			OUTBUFFER.append("</target>\n");

			OUTBUFFER.append("</project>\n");
			BIFLogger.writeline(OUTBUFFER.toString(), BIFLogger.DEBUG);
			PrintStream out = new PrintStream(new FileOutputStream(executeFile));
			out.println(OUTBUFFER);
			out.close();

			// The path is stored before the Ant targets run; the buffer is then reset so a later
			// call starts from an empty project.
			BIFMaster.put("-packagerFile", executeFile.getAbsolutePath());
			OUTBUFFER = new StringBuffer();

			ExecuteCommands.antCommandRun(BIFMaster.BIFSCRIPT, "ptctarPackager");

			ExecuteCommands.antCommandRun(BIFMaster.BIFSCRIPT, "ptctarInstall");
		} catch (FileNotFoundException e) {
			BIFLogger.writeline("Error saved in debug log.");
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			BIFLogger.writeline(errors.toString(), BIFLogger.DEBUG);
			error("TarPackager: " + e.getLocalizedMessage());
		}
	}
}
