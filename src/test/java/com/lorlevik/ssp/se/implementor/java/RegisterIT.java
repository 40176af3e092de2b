/*
 * Runs each installation-registry command's main class through BifRun and checks the files, zip
 * registries and console text it leaves behind. Commands first write entry files (.ia, .loc, .tp)
 * into the in folder under the run's root. UpdateInstallationRegistry then merges them into the
 * registry zip under WT_HOME's installer/instreg and puts a copy under codebase/instreg. run
 * returns the raw Result, and ok also requires exit code 0. registry unpacks
 * InstallationRegistry.xml from a folder's registry zip so tests can search its text.
 */
package com.lorlevik.ssp.se.implementor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.Test;

/** The installation registry commands (utilities/register mains) run as a user runs them, on a stand-in WT_HOME. */
public class RegisterIT {
	/**
	 * Package prefix joined to a bare command name, so run("ReleaseId") names the class
	 * utilities.register.ReleaseId.
	 */
	private static final String P = "com.lorlevik.ssp.se.implementor.java.utilities.register.";
	/**
	 * Built in the constructor, and JUnit 4 makes one instance per test method, so each test gets
	 * its own BifRun and no registry state carries over.
	 */
	private final BifRun bif;
	/**
	 * Target folder handed to the entry-writing commands; the tests read the written files back
	 * from it by name.
	 */
	private final Path in;

	public RegisterIT() throws Exception {
		bif = new BifRun();
		in = bif.root.resolve("in");
	}

	/**
	 * Passes bif.root with the full class name; the Result carries the exit code and captured
	 * output, and its toString is used as every assertion message so a failure shows the whole
	 * run.
	 */
	private BifRun.Result run(String command, String... args) throws Exception {
		return bif.main(bif.root, P + command, args);
	}

	private BifRun.Result ok(String command, String... args) throws Exception {
		BifRun.Result r = run(command, args);
		// A nonzero exit fails the test with the command's own output as the message.
		assertEquals(r.toString(), 0, r.exit);
		return r;
	}

	/**
	 * Opens the file named registry in dir as a zip and decodes its InstallationRegistry.xml entry
	 * as UTF-8; if that entry is absent, getEntry returns null and getInputStream throws, ending
	 * the test.
	 */
	private static String registry(Path dir) throws Exception {
		try (ZipFile zip = new ZipFile(dir.resolve("registry").toFile()); InputStream xml = zip.getInputStream(zip.getEntry("InstallationRegistry.xml"))) {
			return new String(xml.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void entriesAreWrittenRegisteredAndReadBack() throws Exception {
		// The long options here and the short ones on the next line write the same kind of file,
		// named from the identifier's first part: abc.ia, then xyz.ia.
		ok("InstalledAssembly", "--installRegistryDirectory=" + in, "--releaseIdentifier=abc.1.0.0.1", "--displayName=ABC", "--supportDateCode=M010", "--supportReleaseNumber=1.0");
		ok("InstalledAssembly", "-d", in.toString(), "-r", "xyz.10.2.1.3.4", "-N", "XYZ", "-c", "M020", "-n", "10.2");
		// Positional form: folder, locale code, display name; it writes fr.loc.
		ok("InstalledLocale", in.toString(), "fr", "French");
		// The file name is the patch name lowercased, so TP1 gives tp1.tp; --incomplete is carried
		// into it as incomplete="true".
		ok("InstalledTempPatch", in.toString(), "TP1", "first patch", "--incomplete");
		assertTrue(Files.readString(in.resolve("tp1.tp")).contains("incomplete=\"true\""));
		// All four files are registered in one call; the results are read from WT_HOME, not from
		// the in folder.
		ok("UpdateInstallationRegistry", in.resolve("abc.ia").toString(), in.resolve("xyz.ia").toString(), in.resolve("fr.loc").toString(), in.resolve("tp1.tp").toString());

		Path instreg = bif.wtHome.resolve("installer/instreg");
		String xml = registry(instreg);
		// Identifiers come back with their last two numbers padded to two digits: abc.1.0.0.1
		// becomes abc.1.0.00.01, and xyz.10.2.1.3.4 becomes xyz.10.2.1.03.04. None of the four
		// files supplies the wnc entry, so it must already be in the registry.
		for (String entry : new String[] { "releaseIdentifier=\"abc.1.0.00.01\"", "releaseIdentifier=\"xyz.10.2.1.03.04\"", "releaseIdentifier=\"wnc.10.2.0.30.00\"", "<Locale code=\"fr\" name=\"French\"/>", "name=\"TP1\"" }) {
			assertTrue(entry + " in " + xml, xml.contains(entry));
		}
		// The codebase registry must hold the same XML text as the installer one, and the entry
		// files are copied there too.
		assertEquals(xml, registry(bif.wtHome.resolve("codebase/instreg")));
		assertTrue(Files.exists(bif.wtHome.resolve("codebase/instreg/xyz.ia")));

		// --installedAssembly looks up an entry by its short name in the folder given by -d and
		// prints its attributes; --installedAssemblyFile below reads one file by path instead.
		BifRun.Result r = ok("InstalledAssembly", "--installedAssembly=xyz", "-d", instreg.toString());
		assertTrue(r.toString(), r.out.contains("displayName=\"XYZ\"") && r.out.contains("supportDateCode=\"M020\""));
		r = ok("InstalledAssembly", "--installedAssemblyFile=" + instreg.resolve("abc.ia"));
		assertTrue(r.toString(), r.out.contains("versionCode=\"abc:1.0:1\""));
	}

	@Test
	public void removedFilesLeaveTheRegistryAndTheCodebaseCopy() throws Exception {
		// Registers one assembly so the removal below has a file in both registry folders.
		ok("InstalledAssembly", "-d", in.toString(), "-r", "abc.1.0.0.1", "-N", "ABC", "-c", "M010", "-n", "1.0");
		ok("UpdateInstallationRegistry", in.resolve("abc.ia").toString());
		Path ia = bif.wtHome.resolve("installer/instreg/abc.ia");
		assertTrue(Files.exists(bif.wtHome.resolve("codebase/instreg/abc.ia")));

		// --removeRegistryFiles takes the installed file's path under installer/instreg, not the
		// one in the in folder, and must delete it, its codebase copy and its registry entry.
		ok("UpdateInstallationRegistry", "--removeRegistryFiles", ia.toString());
		assertFalse(Files.exists(ia));
		assertFalse(Files.exists(bif.wtHome.resolve("codebase/instreg/abc.ia")));
		// A plain substring check: no text containing abc may remain anywhere in the rebuilt XML.
		assertFalse(registry(bif.wtHome.resolve("installer/instreg")).contains("abc"));
	}

	@Test
	public void aThirdPartyRegistryWithoutAssembliesIsRefused() throws Exception {
		// --installDirectory points the command at a folder other than WT_HOME, one that holds no
		// .ia file.
		Path app = Files.createDirectories(bif.root.resolve("app"));
		ok("InstalledLocale", in.toString(), "de");
		// Registering only a locale fails, yet the .loc file is still copied into the target's
		// installer/instreg, as the assertions below show.
		BifRun.Result r = run("UpdateInstallationRegistry", "--installDirectory=" + app, in.resolve("de.loc").toString());
		assertNotEquals(r.toString(), 0, r.exit);
		assertTrue(r.toString(), r.out.contains("There must be at least one .ia file in the " + app.resolve("installer/instreg") + " directory."));
		assertTrue(Files.exists(app.resolve("installer/instreg/de.loc")));
		// --okIfNoAssemblies lifts the rule, and with no file argument the registry is built from
		// the de.loc already in place; the locale was given no name, so it registers with name="".
		ok("UpdateInstallationRegistry", "--installDirectory=" + app, "--okIfNoAssemblies");
		assertTrue(registry(app.resolve("installer/instreg")).contains("<Locale code=\"de\" name=\"\"/>"));
	}

	@Test
	public void componentMapIsLoadedSavedAndEmbeddedInAnAssembly() throws Exception {
		Path map = bif.root.resolve("componentMap.xml");
		// A minimal map: one Product element and one Component element.
		Files.writeString(map, "<Installer><Product uniqueId=\"p1\" name=\"Example\"/><Component uniqueId=\"c1\" name=\"Core\" shortName=\"core\" version=\"1.0\"/></Installer>");
		// Reads the map and writes it back out, logging each element found with a main: Found:
		// prefix.
		BifRun.Result r = ok("InstallerComponentMap", "--componentMapFileIn=" + map, "--componentMapFileOut=" + bif.root.resolve("out/map.xml"));
		assertTrue(r.toString(), r.out.contains("main: Found: Product") && r.out.contains("main: Found: Component"));
		// The written copy puts attributes in alphabetical order: name, shortName, uniqueId,
		// version.
		assertTrue(Files.readString(bif.root.resolve("out/map.xml")).contains("<Component name=\"Core\" shortName=\"core\" uniqueId=\"c1\" version=\"1.0\"/>"));

		// --installerComponentMap embeds the map's Installer element in ex.ia, again with the
		// Product's attributes in alphabetical order.
		ok("InstalledAssembly", "-d", in.toString(), "-r", "ex.1.0.0.2", "-N", "Ex", "-c", "M010", "-n", "1.0", "--installerComponentMap=" + map);
		assertTrue(Files.readString(in.resolve("ex.ia")).contains("<Installer><Product name=\"Example\" uniqueId=\"p1\"/>"));
	}

	@Test
	public void registryCodeIsCopiedWithBackups() throws Exception {
		// Layout of an install medium, with the registry code under Disk1/InstallerData/instreg.
		Path cd = Files.createDirectories(bif.root.resolve("cd/Disk1/InstallerData/instreg"));
		Files.writeString(cd.resolve("CommonCore.jar"), "core");
		Files.writeString(cd.resolve("gnu-getopt.jar"), "getopt");
		Path lp = bif.root.resolve("lp");
		// Without -force only the report of no update is checked; the copied jar is checked after
		// the -force run.
		BifRun.Result r = ok("InstallationRegistryCodeManager", bif.root.resolve("cd").toString(), lp.toString());
		assertTrue(r.toString(), r.out.contains("Update install registry code: false"));
		ok("InstallationRegistryCodeManager", "-force", bif.root.resolve("cd").toString(), lp.toString());
		assertEquals("core", Files.readString(lp.resolve("installer/instreg/CommonCore.jar")));

		// --backupToDir copies gnu-getopt.jar from the medium folder into the target, and the copy
		// already there is kept as gnu-getopt.jar.backup.
		ok("InstallationRegistryFileCopyUtility", "--backupToDir", cd.toString(), lp.resolve("installer/instreg").toString(), "gnu-getopt.jar");
		assertTrue(Files.exists(lp.resolve("installer/instreg/gnu-getopt.jar.backup")));
	}

	@Test
	public void releaseIdsAreParsedAndABadOneIsNamed() throws Exception {
		BifRun.Result r = run("ReleaseId", "10.2.0.1", "abc.x.1");
		assertTrue(r.toString(), r.out.contains("ReleaseId                                  : \"wnc.10.2.0.01.00\""));
		// The bad identifier is named in the message, while the good one is still printed.
		assertTrue(r.toString(), r.out.contains("Non-numeric character found in version string: abc.x.1"));
	}

	@Test
	public void badArgumentsGiveTheUsage() throws Exception {
		// Each row is a command name followed by arguments it rejects: an unknown option, too few
		// arguments or none at all.
		String[][] commands = {
				{ "UpdateInstallationRegistry", "--nope" },
				{ "InstalledAssembly", "--bogus" },
				{ "InstalledLocale" },
				{ "InstalledTempPatch", "x" },
				{ "InstallerComponentMap", "--x" },
				{ "InstallationRegistryCodeManager" },
				{ "InstallationRegistryFileCopyUtility", "-x", "a", "b" } };
		for (String[] command : commands) {
			// Drops the command name so only its arguments reach main.
			String[] args = java.util.Arrays.copyOfRange(command, 1, command.length);
			BifRun.Result r = run(command[0], args);
			// Only the usage text is checked, not the exit code.
			assertTrue(command[0] + ": " + r, r.out.contains("Usage:"));
		}
	}
}
