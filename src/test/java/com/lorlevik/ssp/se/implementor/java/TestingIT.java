/*
 * Runs the testing stage of dev builds and checks the JUnit results, the verifier summaries and
 * the build outcome. Before a run, loaded appends lines to WT_HOME/db/objects.txt so the verifiers
 * find those objects. verifier builds a vfdef.xml entry for a handler in the verifier package,
 * with its params and one expected value. report finds a run's log or JUnit report by file name
 * under buildlogs. Each test gets its own BifRun from the constructor, and stopServer calls stop
 * on it after every test.
 */
package com.lorlevik.ssp.se.implementor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

/**
 * The testing stage (installAction=2 and 6): the component's JUnit tests, then the validation framework's verifiers on
 * the vfdef.xml files, answered from what the stand-in's object store holds. Objects are put there as the stand-in
 * loaders record them.
 */
public class TestingIT {
	/**
	 * Package prefix joined to a handler's simple name in verifier().
	 */
	private static final String V = "com.lorlevik.ssp.se.implementor.java.validation.framework.verifier.";
	private final BifRun bif;

	public TestingIT() throws Exception {
		bif = new BifRun();
	}

	@After
	public void stopServer() throws Exception {
		bif.stop();
	}

	@Test
	public void installAndTestRunsTheJUnitTestsAndPassesWhatWasLoaded() throws Exception {
		Path example = bif.component("example");
		// Each call records one object: its kind first, then name and value pairs.
		loaded("lifecycle", "csvname", "Example Review", "name", "Example Review");
		loaded("container", "csvcontainerName", "Demo Org", "name", "Demo Org", "containerPath", "/");
		loaded("container", "csvname", "Prod1", "name", "Prod1", "containerPath", "/wt.inf.container.OrgContainer=Demo Org");
		loaded("template", "csvname", "General", "csvcontainerClassName", "wt.pdmlink.PDMLinkProduct", "containerPath", "/wt.inf.container.OrgContainer=Demo Org");
		loaded("workflow", "csvname", "Review Flow", "containerPath", "/");
		loaded("type", "csvnodeName", "MyPart", "csvparentHid", "wt.part.WTPart");
		loaded("attribute", "csvlogicalIdentifier", "weight", "csvorganizerPaths", "wt.part.WTPart|MyPart");
		loaded("oir", "ruleName", "Part Numbers", "className", "wt.part.WTPart/MyPart");
		Files.createDirectories(example.resolve("src_test/more"));
		// A second vfdef.xml in a subfolder of src_test; LifecycleVerifier, counted below, has no
		// entry in this file.
		Files.writeString(example.resolve("src_test/more/vfdef.xml"), "<vfdef>\n"
				+ verifier("ContainerVerifier", "<param name=\"object\" value=\"wt.pdmlink.PDMLinkProduct\"/><param name=\"context\" value=\"/wt.inf.container.OrgContainer=Demo Org\"/>", "Prod1")
				+ verifier("TemplateVerifier", "<param name=\"object\" value=\"wt.pdmlink.PDMLinkProduct\"/><param name=\"context\" value=\"/wt.inf.container.OrgContainer=Demo Org/wt.pdmlink.PDMLinkProduct=Prod1\"/>", "General")
				+ verifier("WorkflowVerifier", "", "Review Flow")
				+ verifier("SoftTypeVerifier", "", "wt.part.WTPart/com.example.MyPart")
				+ verifier("SoftAttributeVerifier", "<param name=\"attributeSet\" value=\"WCTYPE|wt.part.WTPart|com.example.MyPart\"/>", "weight")
				+ verifier("OIRVerifier", "<param name=\"object\" value=\"wt.part.WTPart/com.example.MyPart\"/>", "Part Numbers")
				+ "</vfdef>\n");

		BifRun.Result r = bif.run(example, "dev", "installAction=2");

		assertTrue(r.toString(), r.out.contains("Tests run: 1, Failures: 0, Errors: 0"));
		for (String verifier : new String[] { "LifecycleVerifier", "ContainerVerifier", "TemplateVerifier", "WorkflowVerifier", "SoftTypeVerifier", "SoftAttributeVerifier", "OIRVerifier" }) {
			// Each verifier must report exactly one pass and no fails, with counts printed as two
			// digits.
			assertTrue(verifier + "\n" + r, r.out.contains(verifier + "\n\t[Passes: 01 Fails: 00]"));
		}
		assertTrue(r.toString(), r.out.contains("BUILD SUCCESSFUL"));
		// report falls back to a path directly under WT_HOME when no file has that name, and that
		// path exists only if the run wrote one there.
		assertTrue(r.toString(), Files.exists(report("TEST-com.example.hello.HelloTest.xml")));
	}

	@Test
	public void aFailingTestAndAnObjectNeverLoadedFailTheRun() throws Exception {
		Path example = bif.component("example");
		// Expects Goodbye from Hello.greeting, and the report below shows this assertion failing.
		Files.writeString(example.resolve("src_test/com/example/hello/BrokenTest.java"), "package com.example.hello;\n"
				+ "public class BrokenTest {\n\t@org.junit.Test\n\tpublic void fails() {\n\t\torg.junit.Assert.assertEquals(\"Goodbye\", Hello.greeting());\n\t}\n}\n");
		// A user never recorded in the store, so UserVerifier reports it missing.
		Files.writeString(example.resolve("src_test/vfdef.xml"), "<vfdef>\n" + verifier("UserVerifier", "", "nobody") + "</vfdef>\n");

		BifRun.Result r = bif.run(example, "dev", "installAction=2");

		assertEquals(r.toString(), 1, r.exit);
		assertTrue(r.toString(), r.out.contains("BUILD FAILED"));
		assertTrue(r.toString(), r.out.contains("One or more tests have failed to execute"));
		// The plain-text report holds JUnit's expected-value message.
		assertTrue(r.toString(), Files.readString(report("TEST-com.example.hello.BrokenTest.txt")).contains("expected:<[Goodbye]>"));
		assertTrue(r.toString(), r.out.contains("ValidationFramework Error LOG"));
		assertTrue(r.toString(), r.out.contains("Missing user nobody"));
		// the add-on verifiers are found where the jar is unpacked
		assertTrue(r.toString(), Files.readString(report("hello-DEV_verbose.log")).contains("XConfVerifier\n\t[Passes: 06 Fails: 00]"));
	}

	@Test
	public void aGroupNamedWithAnAmpersandIsVerified() throws Exception {
		Path example = bif.component("example");
		Path groups = example.resolve("loadFiles/groups.xml");
		// R&amp;D parses to R&D, so the verifier must match a group name that contains an
		// ampersand.
		Files.writeString(groups, Files.readString(groups).replace("Reviewers</csvgroupName>", "R&amp;D</csvgroupName>"));

		BifRun.Result r = bif.run(example, "dev", "installAction=2");

		assertTrue(r.toString(), r.out.contains("GroupVerifier\n\t[Passes: 02 Fails: 00]"));
		assertTrue(r.toString(), r.out.contains("BUILD SUCCESSFUL"));
	}

	@Test
	public void aTestLoadFileIsLoadedWithItsTestEntry() throws Exception {
		Path example = bif.component("example");
		Files.createDirectories(example.resolve("src_test/loadFiles"));
		Files.writeString(example.resolve("src_test/loadFiles/testers.xml"), "<NmLoader><csvUser><csvnewUser>tester</csvnewUser></csvUser></NmLoader>");
		Path xml = example.resolve("component.xml");
		// Adds a test section after install with one load entry and a description; the run prints
		// its name, an empty load path and the description.
		Files.writeString(xml, Files.readString(xml).replace("</install>", "</install><test><load file=\"testers\" desc=\"Testers of the example\"/></test>"));

		BifRun.Result r = bif.run(example, "dev", "installAction=2", "userConfigured=none", "ignoreDotsInPaths=true");

		assertTrue(r.toString(), r.out.contains("Name:        testers\nLoadPath:    \nDescription: Testers of the example\n"));
		assertTrue(r.toString(), r.out.contains("BUILD SUCCESSFUL"));
	}

	@Test
	public void testOnlyVerifiesTheObjectsOfTheLoadFiles() throws Exception {
		Path component = bif.root.resolve("people");
		Files.createDirectories(component.resolve("loadFiles"));
		// Relative path, resolved against the test's working folder; the new component reuses the
		// example's build properties.
		Files.copy(Path.of("example/bif.ant.properties"), component.resolve("bif.ant.properties"));
		Files.writeString(component.resolve("component.xml"), "<component name=\"People\">\n\t<version major=\"1\" minor=\"0\" point=\"0\" buildCode=\"0\"/>\n"
				+ "\t<windchill release=\"10.2\" dateCode=\"M030\"/>\n\t<install>\n\t\t<load file=\"people\"/>\n\t</install>\n</component>\n");
		Files.writeString(component.resolve("loadFiles/people.xml"), "<NmLoader>\n"
				+ "\t<csvUser><csvnewUser>jsmith</csvnewUser></csvUser>\n\t<csvUser><csvnewUser>mbrown</csvnewUser></csvUser>\n</NmLoader>\n");
		// Only jsmith is recorded; mbrown from the same load file is not.
		loaded("user", "csvnewUser", "jsmith", "name", "jsmith", "containerPath", "/");
		// installed before: test only (6) is offered
		Files.writeString(bif.wtHome.resolve("installer/instreg/people.ia"), "<installedAssembly id=\"people\" releaseId=\"1.0.0.0\"/>\n");

		// installAction=6 verifies only the users named in people.xml: one pass for jsmith and one
		// fail for mbrown.
		BifRun.Result r = bif.run(component, "dev", "installAction=6");

		assertTrue(r.toString(), r.out.contains("UserVerifier\n\t[Passes: 01 Fails: 01]"));
		assertTrue(r.toString(), r.out.contains("Missing user mbrown"));
		assertFalse(r.toString(), r.out.contains("Missing user jsmith"));
		assertTrue(r.toString(), r.out.contains("BUILD FAILED"));
	}

	/**
	 * Records an object in the stand-in's store (WT_HOME/db/objects.txt) as the stand-in loaders do: a line of its
	 * kind and its fields, each part URL-encoded.
	 */
	private void loaded(String kind, String... fields) throws Exception {
		StringBuilder line = new StringBuilder(URLEncoder.encode(kind, StandardCharsets.UTF_8));
		// Steps two at a time over name and value pairs, so an odd count throws at fields[i + 1].
		for (int i = 0; i < fields.length; i += 2) {
			// Example: kind user with csvnewUser and jsmith gives user|csvnewUser=jsmith; encoding
			// turns a containerPath of / into %2F, and | or = inside a value into %7C or %3D, so
			// they can't be taken for separators.
			line.append('|').append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		}
		Path store = bif.wtHome.resolve("db/objects.txt");
		Files.createDirectories(store.getParent());
		// CREATE with APPEND adds to the store and keeps lines from earlier calls.
		Files.writeString(store, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static String verifier(String handler, String params, String value) {
		// Wraps params and a single value element under the handler's full class name.
		return "<verifier handler=\"" + V + handler + "\">" + params + "<values><value value=\"" + value + "\"/></values></verifier>\n";
	}

	/** A log or JUnit report of this run, under the build log folder. */
	private Path report(String name) throws Exception {
		try (Stream<Path> files = Files.walk(bif.wtHome.resolve("buildlogs"))) {
			// Walks the whole tree and takes the first file whose name matches.
			return files.filter(p -> p.getFileName().toString().equals(name)).findFirst().orElse(bif.wtHome.resolve(name));
		}
	}
}
