/*
 * Exercises the example's extension steps through dev runs with installAction=1. Ordering is
 * checked by comparing where marker texts sit in the captured output: the ant step must fall
 * between the PREDEPLOY banner and the compile, and the java step must come after the POSTDEPLOY
 * banner that follows the copy. Other tests rewrite extension/greet.xml or component.xml in the
 * copied example to make the ant step fail or to mark it hideFail. The last test skips the program
 * and runs the logger task directly through the server's ant with a hand-written build file, then
 * reads the command lines it wrote.
 */
package com.lorlevik.ssp.se.implementor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** The example's component extension: its ant and java steps at their phases, runOnce, a failing step, the step logger. */
public class ExtensionIT {
	/**
	 * Text printed by the ant step; it appears on every dev run.
	 */
	private static final String ANT_STEP = "Extension greets the deploy.";
	/**
	 * Text printed by the java step. It is missing on the second run because that step is marked
	 * runOnce.
	 */
	private static final String JAVA_STEP = "Hello from the example component deployed";
	private final BifRun bif;

	public ExtensionIT() throws Exception {
		bif = new BifRun();
	}

	@After
	public void stopServer() throws Exception {
		bif.stop();
	}

	@Test
	public void devRunsTheStepsAtTheirPhasesAndTheRunOnceStepOnce() throws Exception {
		Path example = bif.component("example");
		BifRun.Result r = bif.run(example, "dev", "installAction=1");
		String out = r.out;
		// The four comparisons chain, so together they fix the order: PREDEPLOY banner, ant step,
		// compile, copy, POSTDEPLOY banner, java step.
		assertTrue(r.toString(), out.indexOf("EXTENSION PREDEPLOY") < out.indexOf(ANT_STEP));
		assertTrue(r.toString(), out.indexOf(ANT_STEP) < out.indexOf("Executing COMPILE"));
		assertTrue(r.toString(), out.indexOf("Executing COPY") < out.indexOf("EXTENSION POSTDEPLOY"));
		assertTrue(r.toString(), out.indexOf("EXTENSION POSTDEPLOY") < out.indexOf(JAVA_STEP));

		// An identical second run on the same server repeats the ant step but not the runOnce java
		// step.
		BifRun.Result again = bif.run(example, "dev", "installAction=1");
		assertTrue(again.toString(), again.out.contains(ANT_STEP));
		assertFalse(again.toString(), again.out.contains(JAVA_STEP));
	}

	@Test
	public void aFailingAntStepStopsTheRunWithTheExtensionError() throws Exception {
		Path example = bif.component("example");
		// Replaces the greet target with an ant fail task, so the PREDEPLOY step fails.
		Files.writeString(example.resolve("extension/greet.xml"),
				"<project name=\"greet\"><target name=\"greet\"><fail message=\"greeting refused\"/></target></project>");
		BifRun.Result r = bif.run(example, "dev", "installAction=1");
		assertNotEquals(r.toString(), 0, r.exit);
		assertTrue(r.toString(), r.out.contains("The extension PREDEPLOY failed."));
		// The failure stops the run before it reaches the server restart.
		assertFalse(r.toString(), r.out.contains("SERVER RESTART"));
	}

	@Test
	public void aHideFailAntStepRunsWithItsProperty() throws Exception {
		Path example = bif.component("example");
		Path componentXml = example.resolve("component.xml");
		// Adds action="hideFail" to the step element whose target attribute is greet.
		Files.writeString(componentXml, Files.readString(componentXml).replace("target=\"greet\">", "target=\"greet\" action=\"hideFail\">"));
		BifRun.Result r = bif.run(example, "dev", "installAction=1");
		assertTrue(r.toString(), r.out.contains(ANT_STEP));
		assertTrue(r.toString(), r.out.contains("BUILD SUCCESSFUL"));
	}

	/** The logger task as the generated extension scripts declare it: one command line per step in <EXT>-commands.txt. */
	@Test
	public void loggerWritesTheAntAndJavaCommandLines() throws Exception {
		Path dev = Files.createDirectories(bif.root.resolve("dev"));
		Files.writeString(dev.resolve("build.xml"), "<project default=\"log\">"
				+ "<path id=\"codebase\"><pathelement location=\"" + BifRun.JAR + "\"/></path>"
				+ "<taskdef name=\"extensionLogger\" classname=\"com.lorlevik.ssp.se.implementor.java.utilities.report.ExecuteExtensionLogger\" classpathref=\"codebase\"/>"
				+ "<target name=\"log\">"
				+ "<extensionLogger node=\"ant\" extension=\"postDeploy\" file=\"extension/greet.xml\" target=\"greet\" params=\"@BIFwho=x\"/>"
				+ "<extensionLogger node=\"java\" extension=\"postDeploy\" file=\"com.example.hello.HelloStep\" params=\"@BIF=deployed\"/>"
				+ "</target></project>");
		// Runs the server's own ant with -D properties that point wthome at bif's server and the
		// temp, log and dest folders at bif.tmp.
		ProcessBuilder pb = new ProcessBuilder(bif.wtHome.resolve("ant/bin/ant").toString(), "-f", dev.resolve("build.xml").toString(),
				"-Dwtdev=" + dev, "-Dwthome=" + bif.wtHome, "-DOSTEMP=" + bif.tmp, "-DcompileSource.dest=" + bif.tmp, "-DsdkMode=install",
				"-D-BIFLocation=" + bif.tmp, "-DlogLoc=" + bif.tmp.resolve("log"), "-DexecutionDirectory=" + dev)
				.redirectErrorStream(true);
		// JAVA_HOME is set because the expected java command line starts with BifRun.javaHome().
		pb.environment().put("JAVA_HOME", BifRun.javaHome());
		Process p = pb.start();
		// The output is read to its end before waitFor, so the child cannot stall on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(out, p.waitFor(2, TimeUnit.MINUTES));
		assertEquals(out, 0, p.exitValue());
		// The file name comes from the extension attribute in upper case: postDeploy gives
		// POSTDEPLOY-commands.txt, one line per logger call in call order.
		List<String> lines = Files.readAllLines(dev.resolve("POSTDEPLOY-commands.txt"));
		assertTrue(lines.toString(), lines.get(0).startsWith(bif.wtHome.resolve("ant/bin/ant") + " -f " + dev.resolve("extension/greet.xml") + " greet "));
		assertTrue(lines.toString(), lines.get(0).endsWith(" -Dwho=x TARGET:greet"));
		// The java logger call has no target attribute, so its line ends in TARGET:null.
		assertEquals(BifRun.javaHome() + "/bin/java com.example.hello.HelloStep deployed TARGET:null", lines.get(1));
	}
}
