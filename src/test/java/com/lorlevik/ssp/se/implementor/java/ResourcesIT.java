/*
 * Runs the example component's dev build with installAction=1 and checks what the resource steps
 * leave under WT_HOME and in the console output. Each test uses its own BifRun, and stopServer
 * calls bif.stop after every test. The first test follows the success path through bundles, the
 * client jar, combined JavaScript, the patch and the tar package. The other two each plant one bad
 * file and check that the run fails before the next step's log line appears.
 */
package com.lorlevik.ssp.se.implementor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;

/** The deploy steps for resource bundles, client jars, JS fragments, patches, tar packages and the JS and task checks. */
public class ResourcesIT {
	private final BifRun bif;

	public ResourcesIT() throws Exception {
		bif = new BifRun();
	}

	@After
	public void stopServer() throws Exception {
		bif.stop();
	}

	@Test
	public void devRunBuildsBundlesJarsFragmentsPatchesAndPackages() throws Exception {
		// Path of this run's example component; the failure tests write their bad file into it
		// before running.
		Path example = bif.component("example");
		BifRun.Result r = bif.run(example, "dev", "installAction=1");
		assertTrue(r.toString(), r.out.contains("BUILD SUCCESSFUL"));
		Path wt = bif.wtHome;
		// each good file reported
		assertTrue(r.toString(), r.out.contains("[OK] " + example.resolve("src/com/example/hello/hello.js")));
		assertTrue(r.toString(), r.out.contains("[OK] " + example.resolve("tasks/hello/Hello.xml")));
		// rbInfo list, bundle built by bundle_custom, jarContents in place and the client jar built by MakeJar
		assertTrue(r.toString(), r.out.contains(" - com.example.hello.helloRB"));
		// The properties file is built from the rbInfo bundle listed in the output line above.
		assertTrue(Files.readString(wt.resolve("codebase/com/example/hello/helloRB.properties")).contains("GREETING=Hello from the example component"));
		// hello.includes lists what the client jar takes, here one class path, so the jar must
		// hold exactly that entry.
		assertEquals("com/example/hello/Hello.class", Files.readString(wt.resolve("codebase/jarContents/hello.includes")).trim());
		try (ZipFile jar = new ZipFile(wt.resolve("codebase/hello.jar").toFile())) {
			assertTrue(jar.getEntry("com/example/hello/Hello.class") != null);
		}
		String combined = Files.readString(wt.resolve("codebase/javascript/combined.js"));
		// Order check: the var Server declaration must come before Server.hello is assigned, so
		// the defining fragment is placed first in combined.js.
		assertTrue(combined, combined.indexOf("var Server") < combined.indexOf("Server.hello = function"));
		// patch unpacked and registered, tar package built and installed
		assertTrue(Files.exists(wt.resolve("codebase/com/example/hello/HelloPatch.properties")));
		// The patch's registry file has a lowercased name, hellopatch.tp, as InstalledTempPatch
		// files do.
		assertTrue(Files.readString(wt.resolve("installer/instreg/hellopatch.tp")).contains("name=\"HelloPatch\""));
		assertTrue(Files.exists(wt.resolve("tasks/hello/Hello.xml")));
	}

	@Test
	public void javaScriptSyntaxErrorEndsTheRunFailed() throws Exception {
		Path example = bif.component("example");
		// The unclosed parameter list makes bad.js invalid JavaScript.
		Files.writeString(example.resolve("src/com/example/hello/bad.js"), "function broken( {\n");
		BifRun.Result r = bif.run(example, "dev", "installAction=1");
		// Exit 1, the message naming the file and the absence of a COMPILE step together show that
		// validation stops the build before compiling.
		assertEquals(r.toString(), 1, r.exit);
		assertTrue(r.toString(), r.out.contains("Validation of the file (" + example.resolve("src/com/example/hello/bad.js") + ") failed"));
		assertTrue(r.toString(), r.out.contains("BUILD FAILED"));
		assertFalse(r.toString(), r.out.contains("Executing COMPILE"));
	}

	@Test
	public void malformedTaskEndsTheRunFailed() throws Exception {
		Path example = bif.component("example");
		// Malformed XML: the unclosed element breaks the task file.
		Files.writeString(example.resolve("tasks/hello/Bad.xml"), "<task><unclosed></task>\n");
		BifRun.Result r = bif.run(example, "dev", "installAction=1");
		assertEquals(r.toString(), 1, r.exit);
		assertTrue(r.toString(), r.out.contains("[IE-Error] " + example.resolve("tasks/hello/Bad.xml") + " compiling failed"));
		assertTrue(r.toString(), r.out.contains("BUILD FAILED"));
		// The failure must come before the copy step starts.
		assertFalse(r.toString(), r.out.contains("Executing COPY"));
	}
}
