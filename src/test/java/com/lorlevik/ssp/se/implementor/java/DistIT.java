/*
 * Checks dist mode end to end with two BifRun instances. The first packs the example component
 * into distribution/helloDist.jar. The second executes that jar from a new site folder, and the
 * test then checks the installed class, service property, library jar and the single HTML
 * installation report under its wtHome. Two more tests edit the copied component.xml before a dist
 * run: one shows that a load file listed once per install type passes, the other that a missing
 * load file and a schema-invalid version each end the run with exit 1.
 */
package com.lorlevik.ssp.se.implementor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;

/** dist packs the example into its Dist jar; java -jar of that jar installs it into another WT_HOME. */
public class DistIT {
	/**
	 * The packing side: its example folder is built with dist, and the jar and properties file are
	 * taken from there.
	 */
	private final BifRun bif;
	/**
	 * The receiving side; every check after the install looks only under target.wtHome.
	 */
	private final BifRun target;

	public DistIT() throws Exception {
		bif = new BifRun();
		target = new BifRun();
	}

	@After
	public void stopServers() throws Exception {
		// Both are stopped after every test, including those that never touch target, because the
		// constructor creates both.
		bif.stop();
		target.stop();
	}

	@Test
	public void distJarInstallsTheExampleWithAnHtmlReport() throws Exception {
		Path example = bif.component("example");
		BifRun.Result dist = bif.run(example, "dist");
		assertTrue(dist.toString(), dist.out.contains("BUILD SUCCESSFUL"));
		Path jar = example.resolve("distribution/helloDist.jar");
		assertTrue(dist.toString(), Files.exists(jar));
		try (ZipFile zip = new ZipFile(jar.toFile())) {
			// The jar must carry the descriptor, the version file, the install input list and the
			// compiled example class.
			for (String entry : new String[] { "component.xml", "version.properties", "installationInput/filesList", "codebase/com/example/hello/Hello.class" }) {
				assertTrue(entry, zip.getEntry(entry) != null);
			}
		}
		// The temporary installationInput folder that packing uses must not remain in the example
		// folder.
		assertFalse("installationInput is removed after packing", Files.exists(example.resolve("installationInput")));

		// The jar runs from a fresh folder, with a copy of the example's bif.ant.properties placed
		// next to it.
		Path site = Files.createDirectories(target.root.resolve("site"));
		Files.copy(jar, site.resolve("helloDist.jar"));
		Files.copy(example.resolve("bif.ant.properties"), site.resolve("bif.ant.properties"));
		BifRun.Result install = target.exec(site, site.resolve("helloDist.jar").toString());
		assertTrue(install.toString(), install.out.contains("MODE: INSTALL") && install.out.contains("BUILD SUCCESSFUL"));
		assertTrue(install.toString(), Files.exists(target.wtHome.resolve("codebase/com/example/hello/Hello.class")));
		assertTrue(Files.readAllLines(target.wtHome.resolve("codebase/service.properties")).contains("service.greeting=Hello from the example component"));
		assertTrue(Files.exists(target.wtHome.resolve("codebase/WEB-INF/lib/hello-lib.jar")));
		List<Path> reports;
		// Only the report's file name is fixed, not its folder under installer/hello, so the whole
		// tree is walked and exactly one match is required.
		try (Stream<Path> files = Files.walk(target.wtHome.resolve("installer/hello"))) {
			reports = files.filter(f -> f.toString().endsWith("hello-installation-report.html")).collect(Collectors.toList());
		}
		assertEquals(1, reports.size());
		// the server's version output (windchill version) is read into the report
		String report = Files.readString(reports.get(0));
		assertTrue(report.contains("wnc installed assembly"));
		// every section and table row of the report is closed
		assertEquals(report.split("<div").length, report.split("</div>").length);
		assertEquals(report.split("<tr>").length, report.split("</tr>").length);
	}

	@Test
	public void aLoadFileListedPerInstallTypePassesTheCheck() throws Exception {
		Path example = bif.component("example");
		Path componentXml = example.resolve("component.xml");
		// The single users load entry is replaced by two entries for the same file, one with
		// option Testing and one with Production.
		Files.writeString(componentXml, Files.readString(componentXml)
				.replace("<load file=\"users\"/>", "<load file=\"users\" option=\"Testing\"/><load file=\"users\" option=\"Production\"/>"));
		BifRun.Result dist = bif.run(example, "dist");
		assertEquals(dist.toString(), 0, dist.exit);
		assertTrue(dist.toString(), dist.out.contains("BUILD SUCCESSFUL"));
	}

	@Test
	public void distStopsOnComponentXmlErrors() throws Exception {
		Path example = bif.component("example");
		Path componentXml = example.resolve("component.xml");
		// The unedited text is kept so that each broken variant starts from the good file instead
		// of stacking edits.
		String good = Files.readString(componentXml);

		// Adds a load entry for a file that the example does not have.
		Files.writeString(componentXml, good.replace("<install>", "<install>\n\t\t<load file=\"missing\"/>"));
		BifRun.Result missingLoad = bif.run(example, "dist");
		assertEquals(missingLoad.toString(), 1, missingLoad.exit);
		assertTrue(missingLoad.toString(), missingLoad.out.contains("User defined missing file does not exist."));

		// the component.xsd check
		Files.writeString(componentXml, good.replace("major=\"1\"", "major=\"one\""));
		BifRun.Result badVersion = bif.run(example, "dist");
		assertEquals(badVersion.toString(), 1, badVersion.exit);
		assertTrue(badVersion.toString(), badVersion.out.contains("Validate Component.xml file failed"));
		// This is checked after both failed runs, so neither of them may have created the
		// distribution folder.
		assertFalse(Files.exists(example.resolve("distribution")));
	}
}
