/*
 * Makes every run once, in a fixed order, in @BeforeClass against one shared BifRun. The order is:
 * break groups.xml, a failing dev run, restore the file, resume with recoverInstall=true, an
 * unchanged second dev run, an edit to Hello.java, then lightBuild. Between runs it stores
 * snapshots in static fields: the text of db/objects.txt, the content of the server's files, and
 * the modification time and size of each codebase file. The tests only read these, so they do not
 * depend on the order JUnit runs them in. One test uses its own fresh BifRun instead.
 */
package com.lorlevik.ssp.se.implementor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Second runs of the example on one stand-in server, as a user makes them: a dev run stopped by a failing load file,
 * its resumption with recoverInstall=true after the fix, an unchanged second dev run, then a lightBuild after a change
 * to the example's Java class.
 */
public class IncrementalIT {
	private static BifRun bif;
	private static Path component;
	private static BifRun.Result failed, resumed, second, light;
	private static String targetsAfterFailure, objectsAfterFailure, objectsBeforeSecond, objectsAfterSecond, objectsAfterLight;
	private static boolean targetsLeftAfterResume;
	private static Map<String, String> serverBeforeSecond, serverAfterSecond, codebaseBeforeLight, codebaseAfterLight;

	@BeforeClass
	public static void runs() throws Exception {
		bif = new BifRun();
		component = bif.component("example");
		Path groups = component.resolve("loadFiles/groups.xml");
		String goodGroups = Files.readString(groups);
		// A csvGroup with only a description and no name, so the groups load file fails.
		Files.writeString(groups, "<NmLoader><csvGroup><csvdescription>no name</csvdescription></csvGroup></NmLoader>");
		// The recovery file listing finished targets; it is read after the failure and checked for
		// removal after the resume.
		Path targets = bif.tmp.resolve("hello-targetsExecuted.txt");

		failed = bif.run(component, "dev");
		// A missing file is recorded as empty text.
		targetsAfterFailure = Files.exists(targets) ? Files.readString(targets) : "";
		objectsAfterFailure = objects();

		Files.writeString(groups, goodGroups);
		resumed = bif.run(component, "dev", "recoverInstall=true");
		targetsLeftAfterResume = Files.exists(targets);

		objectsBeforeSecond = objects();
		serverBeforeSecond = serverFiles();
		second = bif.run(component, "dev");
		objectsAfterSecond = objects();
		serverAfterSecond = serverFiles();

		Path hello = component.resolve("src/com/example/hello/Hello.java");
		// Adds a method before the class's final closing brace, so the class compiles to a
		// different file.
		Files.writeString(hello, Files.readString(hello).replaceFirst("\\}\\s*$", "\tpublic static String name() { return \"hello\"; }\n}\n"));
		codebaseBeforeLight = codebase();
		// Waits over a second so that the rebuilt class gets a different modification time even on
		// file systems that store times in whole seconds.
		Thread.sleep(1100);
		light = bif.run(component, "lightBuild");
		codebaseAfterLight = codebase();
		objectsAfterLight = objects();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// bif stays null if runs() failed before constructing it.
		if (bif != null) {
			bif.stop();
		}
	}

	@Test
	public void recoverInstallResumesAFailedLoadAndSkipsTheFinishedTargets() throws Exception {
		assertEquals(failed.toString(), 1, failed.exit);
		// The newline in the expected text pins groups as an item of the unsuccessful list.
		assertTrue(failed.toString(), failed.out.contains("Unsuccessful Loadfiles ====================\n - groups"));
		// Targets that finished before the load failure are recorded; configure was not reached.
		assertTrue(targetsAfterFailure, targetsAfterFailure.contains("hello.deploy") && targetsAfterFailure.contains("hello.registerComponent")
				&& targetsAfterFailure.contains("hello.ldif") && !targetsAfterFailure.contains("hello.configure"));

		assertEquals(resumed.toString(), 0, resumed.exit);
		for (String skipped : new String[] { "Executing PTC PATCHES", "Executing COMPILE", "Executing COPY", "Executing LDIFS" }) {
			assertFalse(skipped + "\n" + resumed, resumed.out.contains(skipped));
		}
		assertTrue(resumed.toString(), resumed.out.contains("Successful Loadfiles =====================\n - groups\n\n"));
		// The object store only grows: what existed after the failure must remain as a prefix.
		assertTrue(resumed.toString(), objectsBeforeSecond.startsWith(objectsAfterFailure));
		// Within the part added by the resume, no record may come from users, lifecycles, colors
		// or people, which loaded before the failure. (?s) lets . cross lines, and [^|\n]* keeps
		// each match within one field.
		assertFalse(resumed.toString(), objectsBeforeSecond.substring(objectsAfterFailure.length()).matches("(?s).*loadedFrom=[^|\n]*(users|lifecycles|colors|people).*"));
		assertFalse("the recovery file is removed after a successful run", targetsLeftAfterResume);
	}

	@Test
	public void secondUnchangedDevRunLoadsAndImportsNothingAndLeavesTheServerFilesAsTheyWere() throws Exception {
		assertTrue(second.toString(), second.out.contains("BUILD SUCCESSFUL"));
		// Equal object stores mean the second run loaded nothing.
		assertEquals(second.toString(), objectsBeforeSecond, objectsAfterSecond);
		assertFalse(second.toString(), second.out.contains("Successful Loadfiles"));
		assertFalse(second.toString(), second.out.contains("LDIF Files Installed"));
		assertEquals(second.toString(), serverBeforeSecond, serverAfterSecond);
		// the installed delta of the component: its install entries as this version brings them
		assertTrue(Files.readString(bif.wtHome.resolve("installer/hello/hello1.0.0.0.xml")).contains("<loadFlex file=\"colors\""));
	}

	@Test
	public void lightBuildAfterAChangeToTheJavaClassDeploysOnlyThatClass() throws Exception {
		assertTrue(light.toString(), light.out.contains("BUILD SUCCESSFUL"));
		assertTrue(light.toString(), light.out.contains("lightCopy:\nCopying 1 file to"));
		// Copies the after-map and removes entries identical to the before-map, which leaves only
		// changed or new files; a Hello.class with a new time or size stays as the single key.
		Map<String, String> changed = new TreeMap<String, String>(codebaseAfterLight);
		changed.entrySet().removeAll(codebaseBeforeLight.entrySet());
		assertEquals(light.toString(), "[codebase/com/example/hello/Hello.class]", changed.keySet().toString());
		assertFalse(light.toString(), light.out.contains("Executing XCONF") || light.out.contains("Executing SQL") || light.out.contains("SERVER RESTART"));
		// lightBuild loads no objects.
		assertEquals(objectsAfterSecond, objectsAfterLight);
	}

	@Test
	public void lightBuildNeedsAFullBuildFirst() throws Exception {
		// A separate instance with no earlier build, so lightBuild has nothing to build on.
		BifRun fresh = new BifRun();
		try {
			BifRun.Result r = fresh.run(fresh.component("example"), "lightBuild");
			assertEquals(r.toString(), 1, r.exit);
			assertTrue(r.toString(), r.out.contains("A full build must be performed before a 'lightBuild' can be executed."));
		} finally {
			fresh.stop();
		}
	}

	private static String objects() throws Exception {
		Path store = bif.wtHome.resolve("db/objects.txt");
		return Files.exists(store) ? Files.readString(store) : "";
	}

	/** Content of the server's files, less its logs, database, installer records, safe area and rebuilt jars. */
	private static Map<String, String> serverFiles() throws Exception {
		Map<String, String> files = new TreeMap<String, String>();
		try (Stream<Path> paths = Files.walk(bif.wtHome)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				String name = bif.wtHome.relativize(p).toString();
				// Skips the named top-level folders and any .jar anywhere; the pattern assumes
				// relativized names use '/' separators.
				if (Files.isRegularFile(p) && !name.matches("(buildlogs|logs|db|installer|wtSafeArea)/.*|.*\\.jar")) {
					// ISO-8859-1 maps every byte to one character, so binary files compare exactly
					// without decoding errors.
					files.put(name, new String(Files.readAllBytes(p), "ISO-8859-1"));
				}
			}
		}
		return files;
	}

	/** Modification time and size of each file of the server's codebase. */
	private static Map<String, String> codebase() throws Exception {
		Map<String, String> files = new TreeMap<String, String>();
		try (Stream<Path> paths = Files.walk(bif.wtHome.resolve("codebase"))) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				if (Files.isRegularFile(p)) {
					// The value is "time size", so a rewrite with the same size still shows up
					// through its new time.
					files.put(bif.wtHome.relativize(p).toString(), Files.getLastModifiedTime(p) + " " + Files.size(p));
				}
			}
		}
		return files;
	}
}
