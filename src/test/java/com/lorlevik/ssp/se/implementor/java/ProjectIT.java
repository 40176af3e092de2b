/*
 * Runs project mode in tests that each build their own BifRun. The runs start from a nested a/b
 * folder, use a workspace ws under the root, and check the folder created at ws/Workspace/<name>.
 * The Subversion tests start a local SvnServer with one user and password, closed by
 * try-with-resources. They check a checkout and its cached credentials, a reuse of those
 * credentials, a missing repository path and a wrong password.
 */
package com.lorlevik.ssp.se.implementor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.Test;

/** project mode: a new project folder, or one checked out from a Subversion server, with cached credentials. */
public class ProjectIT {

	/**
	 * Fixed arguments come first, then the extra ones; for example, project(bif, "Fresh",
	 * "project.svn=n") passes five arguments.
	 */
	private BifRun.Result project(BifRun bif, String name, String... more) throws Exception {
		// The run starts from root/a/b, which is created if absent and reused on later calls.
		Path cwd = Files.createDirectories(bif.root.resolve("a/b"));
		String[] args = new String[] { "project", "project.workspace=" + bif.root.resolve("ws"), "project.name=" + name, "project.cots=n" };
		String[] all = new String[args.length + more.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		return bif.run(cwd, all);
	}

	@Test
	public void newProjectGetsItsFolders() throws Exception {
		BifRun bif = new BifRun();
		BifRun.Result r = project(bif, "Fresh", "project.svn=n");
		Path loc = bif.root.resolve("ws/Workspace/Fresh");
		assertTrue(r.toString(), r.out.contains("BUILD SUCCESSFUL"));
		assertTrue(r.toString(), Files.readString(loc.resolve("component.xml")).contains("name=\"Fresh\""));
		assertTrue(Files.isDirectory(loc.resolve("src_test")));
	}

	@Test
	public void checkoutFromSvnCachesTheCredentialsEncrypted() throws Exception {
		BifRun bif = new BifRun();
		try (SvnServer svn = new SvnServer(bif.root.resolve("svn"), "alice", "secret")) {
			BifRun.Result r = project(bif, "Demo", "project.svn=y", "project.svn.url=" + svn.url, "project.svn.user=alice", "project.svn.pass=secret");
			assertTrue(r.toString(), r.out.contains("BUILD SUCCESSFUL"));
			assertTrue(r.toString(), Files.exists(bif.root.resolve("ws/Workspace/Demo/component.xml")));
			Properties auth = new Properties();
			// The cached credentials file is written to bif.tmp.
			auth.load(Files.newBufferedReader(bif.tmp.resolve("svnAuth.properties")));
			assertEquals("alice", auth.getProperty("username"));
			// The stored password must not contain the plain password that was given.
			assertFalse(auth.getProperty("password").contains("secret"));
			assertTrue(auth.containsKey("lastUpdate"));

			// the second run takes the cached credentials, with no password given
			Files.delete(bif.root.resolve("ws/Workspace/Demo/component.xml"));
			// No user or password is given, so the run must take them from the cache.
			r = project(bif, "Demo", "project.svn=y", "project.svn.url=" + svn.url);
			assertTrue(r.toString(), r.out.contains("BUILD SUCCESSFUL"));
			assertTrue(r.toString(), Files.exists(bif.root.resolve("ws/Workspace/Demo/component.xml")));
		}
	}

	@Test
	public void checkoutOfAMissingRepositoryPathFailsTheRunNamingTheUrl() throws Exception {
		BifRun bif = new BifRun();
		try (SvnServer svn = new SvnServer(bif.root.resolve("svn"), "alice", "secret")) {
			// Points the same server at a repository path it does not have.
			String url = svn.url.replace("/trunk", "/nothere");
			BifRun.Result r = project(bif, "Nope", "project.svn=y", "project.svn.url=" + url, "project.svn.user=alice", "project.svn.pass=secret");
			assertEquals(r.toString(), 1, r.exit);
			assertTrue(r.toString(), r.out.contains("Error checking out repository " + url) && r.out.contains("BUILD FAILED"));
			// The failed checkout never reaches the message that the project is ready.
			assertFalse(r.toString(), r.out.contains("is ready"));
		}
	}

	@Test
	public void wrongSvnPasswordIsReported() throws Exception {
		BifRun bif = new BifRun();
		try (SvnServer svn = new SvnServer(bif.root.resolve("svn"), "alice", "secret")) {
			BifRun.Result r = project(bif, "Demo", "project.svn=y", "project.svn.url=" + svn.url, "project.svn.user=alice", "project.svn.pass=wrong");
			assertTrue(r.toString(), r.out.contains("Authentication is out of date"));
			assertTrue(r.toString(), r.out.contains("BUILD FAILED"));
			// A failed authentication leaves no checked-out files.
			assertFalse(Files.exists(bif.root.resolve("ws/Workspace/Demo/component.xml")));
		}
	}
}
