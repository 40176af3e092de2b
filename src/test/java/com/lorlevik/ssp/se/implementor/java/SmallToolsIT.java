/*
 * Runs two sdk command-line tools from the built jar and checks their effects. ZipSelfExtractor is
 * called through BifRun.main to unpack the jar into a folder. PropertyHelper is started as a
 * separate java process inside script, so it has a terminal to read its menu answers from.
 */
package com.lorlevik.ssp.se.implementor.java;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

/** The small tools of the sdk package run from the command line: ZipSelfExtractor and PropertyHelper. */
public class SmallToolsIT {
	private static final String SDK = "com.lorlevik.ssp.se.implementor.java.sdk.";

	@Test
	public void zipSelfExtractorExtractsAllButItsMainClass() throws Exception {
		BifRun bif = new BifRun();
		Path dest = bif.root.resolve("extracted");
		// Arguments: target folder first, then the archive to unpack, here the BifRun jar itself.
		bif.main(bif.root, SDK + "ZipSelfExtractor", dest.toString(), BifRun.JAR.toString());
		assertTrue(Files.exists(dest.resolve("com/lorlevik/ssp/se/implementor/scripts/bif.xml")));
		assertTrue(Files.exists(dest.resolve("com/lorlevik/ssp/se/implementor/java/sdk/SDKIntialize.class")));
		// The launcher class and the manifest are left out, while other classes of the same
		// package are written.
		assertFalse(Files.exists(dest.resolve("com/lorlevik/ssp/se/implementor/java/sdk/Main.class")));
		assertFalse(Files.exists(dest.resolve("META-INF/MANIFEST.MF")));
	}

	/** PropertyHelper reads its answers from a console, so it runs in a terminal made by script(1). */
	@Test
	public void propertyHelperPrintsTheChosenDescription() throws Exception {
		// Skipped, not failed, where /usr/bin/script cannot be executed.
		Assume.assumeTrue(new File("/usr/bin/script").canExecute());
		String java = BifRun.javaHome() + "/bin/java -cp " + BifRun.JAR + " " + SDK + "PropertyHelper";
		// -q quiets script, -e passes on the child's exit code, -c runs the java command line, and
		// /dev/null discards the typescript file.
		Process p = new ProcessBuilder("/usr/bin/script", "-qec", java, "/dev/null").redirectErrorStream(true).start();
		p.getOutputStream().write("2\n\nq\n".getBytes(StandardCharsets.UTF_8));
		// Closing the stream ends the input, so the read below reaches end of output instead of
		// waiting for more answers.
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor(1, TimeUnit.MINUTES);
		// The menu lists installAction as choice 1, and the answers bring up the sqlManual
		// description with its usage line.
		assertTrue(out, out.contains("1.\tinstallAction"));
		assertTrue(out, out.contains("name: sqlManual"));
		assertTrue(out, out.contains("usage: sqlManual=false"));
	}
}
