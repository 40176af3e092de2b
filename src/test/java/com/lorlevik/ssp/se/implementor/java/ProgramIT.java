package com.lorlevik.ssp.se.implementor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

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
		assertTrue(r.toString(), r.out.contains("com/example/hello/Hello.class"));
	}

	@Test
	public void devWithoutComponentXmlStops() throws Exception {
		Path example = bif.component("example");
		Files.delete(example.resolve("component.xml"));
		BifRun.Result r = bif.run(example, "dev", "installAction=1");
		assertTrue(r.toString(), r.out.contains("component.xml"));
		assertTrue(r.toString(), !r.out.contains("BUILD SUCCESSFUL"));
	}
}
