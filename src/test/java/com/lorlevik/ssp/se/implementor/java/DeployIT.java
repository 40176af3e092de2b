/*
 * Checks the deploy steps of the example against one shared pair of dev runs, set up once for the
 * whole class in deployTwice. The custom-actions.xml content after the first run is saved before
 * the second run, so that later checks can compare the file after both runs. The server is stopped
 * between the runs, so the second run starts its own server. The tests only read WT_HOME and the
 * saved output, so they do not depend on each other's order.
 */
package com.lorlevik.ssp.se.implementor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The deploy steps of a dev run of the example (xconf, alterProperties, xmltask, copy) as they change the
 * stand-in WT_HOME; one shared pair of runs: the first changes the files, the second finds them done.
 */
public class DeployIT {
	private static BifRun bif;
	private static BifRun.Result first;
	private static BifRun.Result second;
	/**
	 * The custom-actions.xml text between the two runs.
	 */
	private static String xmlAfterFirst;

	@BeforeClass
	public static void deployTwice() throws Exception {
		bif = new BifRun();
		Path example = bif.component("example");
		// a key that holds the word comment is a property like any other
		Files.writeString(bif.wtHome.resolve("codebase/service.properties"), "service.comment=none\n", StandardOpenOption.APPEND);
		first = bif.run(example, "dev", "installAction=1");
		xmlAfterFirst = read("codebase/config/actions/custom-actions.xml");
		// Stops the server of the first run before the second run starts.
		bif.stop();
		second = bif.run(example, "dev", "installAction=1");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		bif.stop();
	}

	private static String read(String wtHomePath) throws Exception {
		return Files.readString(bif.wtHome.resolve(wtHomePath));
	}

	@Test
	public void xconfEntriesReachSiteXconfAndTheTargetProperties() throws Exception {
		assertTrue(first.toString(), first.out.contains("BUILD SUCCESSFUL"));
		String site = read("site.xconf");
		assertTrue(site, site.contains("<ConfigurationRef xlink:href=\"codebase/com/example/hello/hello-site.xconf\"/>"));
		assertTrue(site, site.contains("<Property name=\"com.example.hello.greeting\" targetFile=\"codebase/wt.properties\" value=\"Hello\"/>"));
		assertTrue(site, site.contains("<UndefineProperty name=\"com.example.hello.legacy\""));
		assertTrue(read("declarations.xconf").contains("xlink:href=\"codebase/com/example/hello/hello.xconf\""));
		String wt = read("codebase/wt.properties");
		// The property is wrapped in newlines so that a whole line must match, not a longer key or
		// value.
		assertTrue(wt, wt.contains("\ncom.example.hello.greeting=Hello\n"));
		assertTrue(wt, wt.contains("\ncom.example.hello.channels=mail,web\n"));
		assertTrue(wt, wt.contains("\ncom.example.hello.mode=standard\n"));
		assertTrue(wt, wt.contains("\ncom.example.hello.site=on\n"));
		assertFalse(wt, wt.contains("com.example.hello.legacy"));
		// The summary lists the append as key+=value.
		assertTrue(first.out, first.out.contains(" - com.example.hello.channels+=web"));
	}

	@Test
	public void alterPropertiesRewritesItsDestWithASafeAreaCopy() throws Exception {
		// The exact result is this: the original lines kept in order, service.comment kept as a
		// property, a second service.listener, hello appended to service.list and the greeting
		// added. There is no trailing newline.
		assertEquals("# Stand-in for a host server properties file that is not managed through xconf (components change it with alterProperties).\n"
				+ "service.name=hello\nservice.listener=base\nservice.list=alpha,hello\nservice.comment=none\nservice.listener=hello\nservice.greeting=Hello from the example component", read("codebase/service.properties"));
		// The untouched original in wtSafeArea/ptcOrig still holds service.obsolete=1, which the
		// rewritten file no longer contains.
		assertTrue(read("wtSafeArea/ptcOrig/codebase/service.properties").contains("service.obsolete=1"));
		assertTrue(Files.exists(bif.wtHome.resolve("wtSafeArea/siteMod/codebase/service.properties")));
	}

	@Test
	public void xmltaskInsertsOnceAndTheSecondRunLeavesTheTargetAlone() throws Exception {
		assertTrue(xmlAfterFirst, xmlAfterFirst.contains("<action name=\"hello\"/></objecttype>"));
		assertTrue(xmlAfterFirst, xmlAfterFirst.contains("<objecttype name=\"hello\">"));
		assertTrue(first.out, first.out.contains("XML Files updated by XMLTask"));
		assertTrue(second.toString(), second.out.contains("BUILD SUCCESSFUL"));
		// Equal to the saved text, so the second run left custom-actions.xml unchanged.
		assertEquals(xmlAfterFirst, read("codebase/config/actions/custom-actions.xml"));
		assertFalse(second.out, second.out.contains("XML Files updated by XMLTask"));
	}

	@Test
	public void copyFiltersExcludesAndBacksUpSiteModFiles() throws Exception {
		// Reads the wt.webapp.name value from wt.properties, the value the copy filter puts into
		// hello.html.
		String webapp = read("codebase/wt.properties").replaceAll("(?s).*\nwt.webapp.name=([^\n]*)\n.*", "$1");
		assertEquals("<html><body><p>Hello from " + webapp + "</p></body></html>\n", read("codebase/com/example/hello/web/hello.html"));
		assertFalse(Files.exists(bif.wtHome.resolve("codebase/com/example/hello/service-update.properties")));
		assertTrue(read("codebase/css/site.css").contains("navy"));
		// The original site.css, with black, is kept in ptcOrig, while the copied version with
		// navy replaces it in codebase.
		assertTrue(read("wtSafeArea/ptcOrig/codebase/css/site.css").contains("black"));
		assertTrue(first.out, first.out.contains(" - codebase/com/example/hello/web/hello.html"));
		assertTrue(first.out, first.out.contains("OOTB Updated Files"));
	}
}
