/*
 * Runs the program through a fresh BifRun for each test, stopped afterwards by @After. The tests
 * show that help and an unknown mode both print the mode list and exit 0, and that a dev build
 * deploys the example's files. They also check that unanswered prompts end a run with no console,
 * found through a message in the debug logs, and that a run without component.xml does not
 * succeed.
 */
package com.lorlevik.ssp.se.implementor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

/** The program started as a user starts it: help, and a dev build of the example against the stand-in server. */
public class ProgramIT {
	private final BifRun bif;

	public ProgramIT() throws Exception {
		bif = new BifRun();
	}

	@After
	public void stopServer() throws Exception {
		bif.stop();
	}

	@Test
	public void helpPrintsTheModesAndExitsZero() throws Exception {
		BifRun.Result r = bif.run(bif.root, "help");
		assertEquals(r.toString(), 0, r.exit);
		assertTrue(r.toString(), r.out.contains("lightBuild"));

		// An unknown mode prints the help plus a message and still exits 0.
		r = bif.run(bif.root, "bogus");
		assertEquals(r.toString(), 0, r.exit);
		assertTrue(r.toString(), r.out.contains("lightBuild"));
		assertTrue(r.toString(), r.out.contains("User defined mode 'bogus' is not valid"));
	}

	@Test
	public void devBuildDeploysTheExampleIntoWtHome() throws Exception {
		Path example = bif.component("example");
		BifRun.Result r = bif.run(example, "dev", "installAction=1");
		assertTrue(r.toString(), r.out.contains("BUILD SUCCESSFUL"));
		assertTrue(r.toString(), Files.exists(bif.wtHome.resolve("codebase/com/example/hello/Hello.class")));
		assertTrue(r.toString(), Files.exists(bif.wtHome.resolve("codebase/com/example/hello/hello.properties")));
		// The output names the deployed class file.
		assertTrue(r.toString(), r.out.contains("com/example/hello/Hello.class"));
	}

	/** Without a console the answers must be preset: a run that would have to ask ends with that message. */
	@Test(timeout = 300000)
	public void withoutAConsoleAnUnansweredPromptEndsTheRun() throws Exception {
		Path example = bif.component("example");
		Path properties = example.resolve("bif.ant.properties");
		String answers = Files.readString(properties);
		// Removes the installAction answer, which must appear as a whole line ending in \n. The
		// original text is kept for restoring.
		Files.writeString(properties, answers.replace("installAction=1\n", ""));
		BifRun.Result noAction = bif.run(example, "dev");
		assertEquals(noAction.toString(), 1, noAction.exit);
		assertTrue(noAction.toString(), debugLogsContain("No console is available to supply a value for: installAction"));

		Files.writeString(properties, answers.replace("userInstallType=All\n", ""));
		BifRun.Result noInstallType = bif.run(example, "dev");
		assertEquals(noInstallType.toString(), 1, noInstallType.exit);
		assertTrue(noInstallType.toString(), debugLogsContain("No console is available to supply a value for: userInstallType"));
		// The file is restored before the third case, so only the greeting is left unanswered.
		Files.writeString(properties, answers);

		Path componentXml = example.resolve("component.xml");
		// acceptDefault="false" forces the text variable to be asked even though it has a default;
		// installAction is given on the command line.
		Files.writeString(componentXml, Files.readString(componentXml).replace("type=\"text\" default=", "type=\"text\" acceptDefault=\"false\" default="));
		BifRun.Result noGreeting = bif.run(example, "dev", "installAction=1");
		assertEquals(noGreeting.toString(), 1, noGreeting.exit);
		// This message names the variable by its label, not by its property name.
		assertTrue(noGreeting.toString(), debugLogsContain("No console is available to supply a value for: Greeting of the Hello service"));
	}

	/**
	 * Returns true at the first _debug.log under buildlogs that contains the text. Logs from
	 * earlier runs stay in the folder, so each case above checks a message that no earlier case
	 * produces.
	 */
	private boolean debugLogsContain(String text) throws Exception {
		try (Stream<Path> files = Files.walk(bif.wtHome.resolve("buildlogs"))) {
			for (Path log : (Iterable<Path>) files.filter(f -> f.toString().endsWith("_debug.log"))::iterator) {
				if (Files.readString(log).contains(text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void devWithoutComponentXmlStops() throws Exception {
		Path example = bif.component("example");
		Files.delete(example.resolve("component.xml"));
		BifRun.Result r = bif.run(example, "dev", "installAction=1");
		assertTrue(r.toString(), r.out.contains("component.xml"));
		// Failure is detected only by the absence of BUILD SUCCESSFUL, not by the exit code.
		assertTrue(r.toString(), !r.out.contains("BUILD SUCCESSFUL"));
	}
}
