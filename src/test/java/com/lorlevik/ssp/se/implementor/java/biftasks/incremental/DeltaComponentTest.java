/*
 * Builds two component descriptions in a temp folder, an earlier one named hello1.0.0.0.xml and
 * the current component.xml, and has DeltaComponent compare them. WTHOME is set to the temp folder
 * first. compareInstallations then takes the parsed current document and the list of earlier files
 * and edits the document in place. The test lists the element children left in its install element
 * and expects only the entry the earlier file lacks.
 */
package com.lorlevik.ssp.se.implementor.java.biftasks.incremental;

import static org.junit.Assert.assertEquals;

import com.lorlevik.ssp.se.implementor.java.utilities.Tools;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** The installed delta of a new version: the install entries an earlier version's file already holds drop out. */
public class DeltaComponentTest {

	@Test
	public void entriesOfAnEarlierVersionDropOutOfTheDelta() throws Exception {
		Path dir = Files.createTempDirectory("delta");
		File earlier = dir.resolve("hello1.0.0.0.xml").toFile();
		Files.writeString(earlier.toPath(), "<component name=\"Hello\">\n\t<install>\n\t\t<load file=\"users\"/>\n"
				+ "\t\t<xconf mode=\"add\" property=\"p\" value=\"v\"/>\n\t</install>\n</component>\n");
		File current = dir.resolve("component.xml").toFile();
		Files.writeString(current.toPath(), "<component name=\"Hello\">\n\t<install>\n\t\t<load file=\"users\"/>\n\t\t<load file=\"extra\"/>\n"
				+ "\t\t<xconf mode=\"add\" property=\"p\" value=\"v\"/>\n\t</install>\n</component>\n");

		DeltaComponent delta = new DeltaComponent();
		delta.WTHOME = dir.toFile();
		Document component = Tools.fileToDocument(current, dir.toString(), null);
		// The earlier file holds the users load and the xconf entry, so only the extra load should
		// remain.
		delta.compareInstallations(component, new ArrayList<File>(Arrays.asList(earlier)));

		NodeList left = component.getElementsByTagName("install").item(0).getChildNodes();
		ArrayList<String> entries = new ArrayList<String>();
		for (int i = 0; i < left.getLength(); i++) {
			// Whitespace text nodes between elements have null attributes and are skipped, so only
			// elements are listed.
			if (left.item(i).getAttributes() != null) {
				entries.add(left.item(i).getNodeName() + " " + left.item(i).getAttributes().getNamedItem("file"));
			}
		}
		// getNamedItem returns the attribute node, which prints as file="extra" in the expected
		// string.
		assertEquals("[load file=\"extra\"]", entries.toString());
	}
}
