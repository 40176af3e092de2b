/*
 * End-to-end tests of the configure stage. Each test builds one or more BifRun copies of WT_HOME,
 * copies the example component into the run's root and sometimes edits its files or component.xml.
 * It then runs the program jar's dev target and checks three things: the exit code, the summary
 * sections of the output, and the object store file db/objects.txt through loadedFiles. Every run
 * created through newRun is kept in runs so that the @After method can stop the servers the runs
 * started, including both nodes of the cluster test.
 */
package com.lorlevik.ssp.se.implementor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The configure stage as a user runs it: registration, restart, LDIF import, load files (CSV, XML, BAC, Flex)
 * and cluster roles, seen in WT_HOME, in the stand-in's object store and in the run's summary.
 */
public class ConfigureIT {
	/**
	 * Filled only by newRun; a BifRun built any other way would not be stopped after the test.
	 */
	private final List<BifRun> runs = new ArrayList<BifRun>();

	/**
	 * JUnit calls this after each test, passed or failed, and each stop waits at most a minute for
	 * the server script.
	 */
	@After
	public void stopServers() throws Exception {
		for (BifRun run : runs) {
			run.stop();
		}
	}

	private BifRun newRun() throws Exception {
		BifRun run = new BifRun();
		runs.add(run);
		return run;
	}

	/**
	 * Expects one entry per file in this order: the LDIF, then users, groups and lifecycles, then
	 * colors.txt.
	 */
	@Test
	public void devRunRegistersRestartsImportsTheLdifAndLoadsEachFileOnceInComponentOrder() throws Exception {
		BifRun bif = newRun();
		BifRun.Result r = bif.run(bif.component("example"), "dev", "installAction=1");

		assertTrue(r.toString(), r.out.contains("BUILD SUCCESSFUL"));
		// Only the prefix "hello.1.0." of the release identifier is checked, so the rest of the
		// version may vary.
		assertTrue(r.toString(), Files.readString(bif.wtHome.resolve("installer/instreg/hello.ia")).contains("releaseIdentifier=\"hello.1.0."));
		assertTrue(r.toString(), r.out.contains("Starting up the Windchill servers") && r.out.contains("answers."));
		// one stretch per file: the LDIF, then the <load> files in component order, then the BAC and Flex loads
		assertEquals(r.toString(), Arrays.asList("people.ldif", "users.xml", "groups.xml", "lifecycles.zip!lifecycles.xml", "colors.txt"), loadedFiles(bif));
		// The summary headers are matched together with the newline and the " - " item prefix, so
		// any change to the summary layout breaks these checks.
		assertTrue(r.toString(), r.out.contains("LDIF Files Installed =====================\n - loadFiles/people.ldif"));
		assertTrue(r.toString(), r.out.contains("Successful Loadfiles =====================\n - users\n - groups\n - lifecycles\n - colors.txt"));
	}

	/**
	 * The second csvGroup has no csvgroupName, so groups.xml fails, and members.xml is held back
	 * because it depends on groups. The LDIF is deleted so that the object store starts with
	 * users.xml.
	 */
	@Test
	public void malformedLoadFileFailsTheRunAndTypeOrderHoldsBackItsDependents() throws Exception {
		BifRun bif = newRun();
		Path component = bif.component("example");
		Files.delete(component.resolve("loadFiles/people.ldif"));
		Files.writeString(component.resolve("loadFiles/groups.xml"), "<NmLoader><csvGroup><csvgroupName>Reviewers</csvgroupName></csvGroup>"
				+ "<csvGroup><csvdescription>no name</csvdescription></csvGroup></NmLoader>");
		Files.writeString(component.resolve("loadFiles/members.xml"), "<NmLoader><csvUserGroup><csvgroupName>Reviewers</csvgroupName>"
				+ "<csvuserName>jsmith</csvuserName></csvUserGroup></NmLoader>");
		// component.xml lists the loads as members, groups, users, the reverse of the order they
		// are expected to run in.
		Files.writeString(component.resolve("component.xml"), Files.readString(component.resolve("component.xml"))
				.replaceAll("(?s)<install>.*</install>", "<install><load file=\"members\"/><load file=\"groups\"/><load file=\"users\"/></install>"));

		// without a user order the files load by type (users, groups, members) and members depends on groups
		BifRun.Result r = bif.run(component, "dev", "installAction=1", "userConfigured=none", "ignoreDotsInPaths=true");

		assertEquals(r.toString(), 1, r.exit);
		assertTrue(r.toString(), r.out.contains("BUILD FAILED"));
		assertTrue(r.toString(), r.out.contains("Successful Loadfiles =====================\n - users\n"));
		assertTrue(r.toString(), r.out.contains("Unsuccessful Loadfiles ====================\n - groups\n"));
		// A regular expression is used because only the end of the dependency header is fixed; the
		// "=+" and "\\s*" allow a header of any length and an indented entry.
		assertTrue(r.toString(), r.out.matches("(?s).*due to Dependencies =+\n - \\s*members\n.*"));
		// groups.xml still shows up in the store even though the file is reported as unsuccessful,
		// while members.xml has no entry at all.
		assertEquals(r.toString(), Arrays.asList("users.xml", "groups.xml"), loadedFiles(bif));
	}

	/**
	 * The groups entry is placed before users as well as after them;
	 * failOnDuplicatedLoadFile=false lets the second listing through.
	 */
	@Test
	public void aFileListedAgainLoadsThroughItsLaterEntryAfterTheFirstFailed() throws Exception {
		BifRun bif = newRun();
		Path component = bif.component("example");
		Path xml = component.resolve("component.xml");
		// the memberships of groups need the users: the first groups entry fails, the one after users loads
		Files.writeString(xml, Files.readString(xml).replace("<load file=\"users\"/>", "<load file=\"groups\"/><load file=\"users\"/>"));

		BifRun.Result r = bif.run(component, "dev", "installAction=1", "failOnDuplicatedLoadFile=false");

		assertTrue(r.toString(), r.out.contains("Successful Loadfiles =====================\n - users\n - groups\n"));
		// groups.xml appears twice because loadedFiles merges only neighbouring entries, and here
		// users.xml lies between the two groups stretches.
		assertEquals(r.toString(), Arrays.asList("people.ldif", "groups.xml", "users.xml", "groups.xml", "lifecycles.zip!lifecycles.xml", "colors.txt"), loadedFiles(bif));
	}

	/**
	 * The loadType entry puts the csvTeam tag after User, so teams.xml loads after users.xml even
	 * though it is listed first. Deleting the LDIF and groups.xml leaves exactly these two files
	 * in the store.
	 */
	@Test
	public void aLoadTypePlacedAfterUsersLoadsAfterThem() throws Exception {
		BifRun bif = newRun();
		Path component = bif.component("example");
		Files.delete(component.resolve("loadFiles/people.ldif"));
		Files.delete(component.resolve("loadFiles/groups.xml"));
		Files.writeString(component.resolve("loadFiles/teams.xml"), "<NmLoader><csvTeam><csvname>Blue</csvname></csvTeam></NmLoader>");
		Files.writeString(component.resolve("component.xml"), Files.readString(component.resolve("component.xml")).replaceAll("(?s)<install>.*</install>",
				"<install><loadType tag=\"csvTeam\" type=\"Team\" ootb=\"User\" position=\"after\"/><load file=\"teams\"/><load file=\"users\"/></install>"));

		BifRun.Result r = bif.run(component, "dev", "installAction=1", "userConfigured=none", "ignoreDotsInPaths=true");

		assertTrue(r.toString(), r.out.contains("BUILD SUCCESSFUL"));
		assertEquals(r.toString(), Arrays.asList("users.xml", "teams.xml"), loadedFiles(bif));
	}

	/**
	 * Both runs use the same BifRun, so the second run sees the WT_HOME and installer state that
	 * the failed first run left behind.
	 */
	@Test
	public void ldifWhoseImportFailedIsImportedByTheNextRun() throws Exception {
		BifRun bif = newRun();
		Path component = bif.component("example");
		Path xml = component.resolve("component.xml");
		String withCopy = Files.readString(xml);
		// without its <copy> entry the LDIF never reaches WT_HOME, so its import fails
		Files.writeString(xml, withCopy.replace("<copy todir=\"loadFiles\"><fileset dir=\"loadFiles\" includes=\"*.ldif\"/></copy>", ""));
		BifRun.Result first = bif.run(component, "dev", "installAction=1");
		assertEquals(first.toString(), 1, first.exit);
		assertTrue(first.toString(), first.out.contains("LDIF Files Not Installed ====================\n - loadFiles/people.ldif"));

		// Puts back the original component.xml, with the <copy> entry restored.
		Files.writeString(xml, withCopy);
		BifRun.Result second = bif.run(component, "dev", "installAction=1");
		assertTrue(second.toString(), second.out.contains("BUILD SUCCESSFUL"));
		assertTrue(second.toString(), second.out.contains("LDIF Files Installed =====================\n - loadFiles/people.ldif"));
		assertTrue(second.toString(), loadedFiles(bif).contains("people.ldif"));
	}

	/**
	 * Two nodes that share one cluster folder. The slave must fail until the master has recorded
	 * itself in bif.cluster.properties, and then it succeeds.
	 */
	@Test
	public void slaveWaitsForTheMasterAndThenRunsTheLoadsAsFirstSlave() throws Exception {
		BifRun master = newRun();
		BifRun slave = newRun();
		Path shared = Files.createDirectories(master.root.resolve("shared"));
		String host = InetAddress.getLocalHost().getHostName();
		// runs holds exactly the master and the slave here, so both wt.properties files receive
		// the same master and slave host entries.
		for (BifRun node : runs) {
			Path wt = node.wtHome.resolve("codebase/wt.properties");
			String props = Files.readString(wt) + "wt.cache.master.hostname=localhost\nwt.cache.master.slaveHosts=" + host + "\n";
			// Only the slave's RMI host name is changed to the local host name, the name listed in
			// slaveHosts; the master keeps localhost.
			Files.writeString(wt, node == slave ? props.replace("java.rmi.server.hostname=localhost", "java.rmi.server.hostname=" + host) : props);
		}
		String sharedDir = "clusterSharedDir=" + shared;

		BifRun.Result early = slave.run(slave.component("example"), "dev", "installAction=1", sharedDir);
		assertTrue(early.toString(), early.exit == 1 && early.out.contains("is a SLAVE node"));

		BifRun.Result m = master.run(master.component("example"), "dev", "installAction=1", sharedDir);
		assertTrue(m.toString(), m.out.contains("BUILD SUCCESSFUL"));
		assertTrue(m.toString(), Files.readString(shared.resolve("bif.cluster.properties")).contains("hello.master="));
		// The master's run creates no object store, so no loads ran on it.
		assertFalse(m.toString(), Files.exists(master.wtHome.resolve("db/objects.txt")));

		// unused-file cleanup on: the Flex file is loaded, not unused
		BifRun.Result s = slave.run(slave.root.resolve("example"), "dev", "installAction=1", sharedDir, "ignoreUnusedLoadFiles=false");
		assertTrue(s.toString(), s.out.contains("BUILD SUCCESSFUL"));
		assertTrue(s.toString(), Files.readString(shared.resolve("bif.cluster.properties")).contains("hello.slave." + host + "="));
		assertTrue(s.toString(), Files.exists(slave.wtHome.resolve("installer/instreg/hello.ia")));
		assertTrue(s.toString(), loadedFiles(slave).contains("colors.txt"));
		// If the output has no "Unused LoadFile" section, indexOf returns -1 and substring throws,
		// which fails the test.
		assertFalse(s.toString(), s.out.substring(s.out.indexOf("Unused LoadFile")).contains("colors.txt"));
	}

	/** The files the stand-in's object store says its objects came from, one entry per stretch of objects. */
	private static List<String> loadedFiles(BifRun bif) throws Exception {
		// The store holds one line per object with '|'-separated key=value parts. Only the
		// URL-decoded loadedFrom value is used, cut down to the text after its last '/'. A file
		// inside an archive therefore keeps its "archive!entry" form, as
		// lifecycles.zip!lifecycles.xml does.
		List<String> files = new ArrayList<String>();
		Path store = bif.wtHome.resolve("db/objects.txt");
		// A run that never stored an object has no store file, which gives an empty list.
		for (String line : Files.exists(store) ? Files.readAllLines(store) : new ArrayList<String>()) {
			for (String part : line.split("\\|")) {
				if (part.startsWith("loadedFrom=")) {
					String file = URLDecoder.decode(part.substring("loadedFrom=".length()), StandardCharsets.UTF_8);
					file = file.substring(file.lastIndexOf('/') + 1);
					// Merges neighbouring equal names only: objects from users, users, groups,
					// users give [users.xml, groups.xml, users.xml].
					if (files.isEmpty() || !files.get(files.size() - 1).equals(file)) {
						files.add(file);
					}
				}
			}
		}
		return files;
	}
}
