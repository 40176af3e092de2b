/*
 * Tests installing a component that depends on a published one. Each test gets its own BifRun from
 * the constructor, because JUnit creates a new instance per test method. The example and
 * example-app components are copied side by side under the run's root, so the ivy-repository
 * folder they point to is created in that root as well. The server started by each test is stopped
 * afterwards.
 */
package com.lorlevik.ssp.se.implementor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;

/**
 * example-app names the example (Hello) as an Ivy dependency; the repository is the folder ivy-repository beside
 * both (their ivy-settings/).
 */
public class DependencyIT {
	private final BifRun bif;

	public DependencyIT() throws Exception {
		bif = new BifRun();
	}

	@After
	public void stopServer() throws Exception {
		bif.stop();
	}

	/**
	 * Publishes Hello, then runs a dev install of example-app. The Hello jar must be executed
	 * before any mention of HelloApp.class, and a greeting preset in the parent must reach the
	 * child run.
	 */
	@Test
	public void publishedDependencyIsInstalledFirstWithThePresetVariable() throws Exception {
		Path hello = bif.component("example");
		Path app = bif.component("example-app");

		BifRun.Result publish = bif.run(hello, "publish");
		assertTrue(publish.toString(), publish.out.contains("BUILD SUCCESSFUL"));
		assertTrue(publish.toString(), Files.exists(bif.root.resolve("ivy-repository/com.example/Hello/1.0.0.0/Hello-1.0.0.0.jar")));

		BifRun.Result dev = bif.run(app, "dev", "installAction=3");
		assertTrue(dev.toString(), dev.out.contains("BUILD SUCCESSFUL"));
		int child = dev.out.indexOf("Executing File: Hello-1.0.0.0.jar - Deploy");
		// child > 0 also makes sure the marker was found at all, since indexOf returns -1 when it
		// is missing.
		assertTrue(dev.toString(), child > 0 && child < dev.out.indexOf("helloapp/HelloApp.class"));
		assertTrue(Files.exists(bif.wtHome.resolve("codebase/com/example/helloapp/HelloApp.class")));
		// Hello.greeting of example-app's bif.ant.properties reached the child run
		assertTrue(Files.readAllLines(bif.wtHome.resolve("codebase/service.properties")).contains("service.greeting=Hello from HelloApp"));
		String log = Files.readString(bif.wtHome.resolve("installer/helloapp/logs/helloapp-DEV_verbose.log"));
		assertTrue(log.contains("-componentExecHome=" + app));

		// The libs target is run with extractLibsTo; it prints the preset greeting marked [PARENT]
		// and writes Hello's hello-lib.jar into the given folder.
		Path libs = bif.root.resolve("libs");
		BifRun.Result preview = bif.run(app, "libs", "extractLibsTo=" + libs);
		assertTrue(preview.toString(), preview.out.contains("BUILD SUCCESSFUL") && preview.out.contains("greeting = Hello from HelloApp\t[PARENT]"));
		assertTrue(preview.toString(), Files.exists(libs.resolve("hello-lib.jar")));
	}

	@Test
	public void aDependencyOlderThanTheInstalledOneIsNotInstalled() throws Exception {
		Path hello = bif.component("example");
		Path app = bif.component("example-app");
		Path helloXml = hello.resolve("component.xml");
		Files.writeString(helloXml, Files.readString(helloXml).replace("minor=\"0\"", "minor=\"1\""));
		Path appXml = app.resolve("component.xml");
		Files.writeString(appXml, Files.readString(appXml).replace("rev=\"1.0.0.0\"", "rev=\"1.1.0.0\""));
		BifRun.Result publish = bif.run(hello, "publish");
		assertTrue(publish.toString(), publish.out.contains("BUILD SUCCESSFUL"));
		// Hello 2.0.0.0 is installed already
		Files.writeString(bif.wtHome.resolve("installer/instreg/hello.ia"), "<InstalledAssembly instregVersion=\"1\" releaseIdentifier=\"hello.2.0.0.0\""
				+ " displayName=\"Hello\" supportDateCode=\"M030\" supportReleaseNumber=\"10.2\" versionCode=\"hello:2.0:0\"/>\n");

		BifRun.Result dev = bif.run(app, "dev", "installAction=3");

		assertTrue(dev.toString(), dev.out.contains("BUILD SUCCESSFUL"));
		assertFalse(dev.toString(), dev.out.contains("Executing File: Hello-1.1.0.0.jar"));
	}

	/**
	 * Nothing is published, so Ivy resolution fails with its "not found" message and the run exits
	 * with 1.
	 */
	@Test
	public void aDependencyTheRepositoryLacksFailsTheRun() throws Exception {
		Path app = bif.component("example-app");
		BifRun.Result dev = bif.run(app, "dev");
		assertEquals(dev.toString(), 1, dev.exit);
		assertTrue(dev.toString(), dev.out.contains("com.example#Hello;1.0.0.0: not found") && dev.out.contains("BUILD FAILED"));
	}
}
