/*
 * Runs one dev install of the example with two deploy targets pointed at files that do not exist
 * and with xconfmanager replaced by a failing script. It then checks that the run exits with 1 and
 * reports every error.
 */
package com.lorlevik.ssp.se.implementor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;

/** Deploy entries that cannot be carried out end the run as failed, each reported by the code's own message. */
public class DeployErrorsIT {
	private final BifRun bif;

	public DeployErrorsIT() throws Exception {
		bif = new BifRun();
	}

	@After
	public void stopServer() throws Exception {
		bif.stop();
	}

	@Test
	public void missingFilesAndAFailingXconfmanagerAreReported() throws Exception {
		Path example = bif.component("example");
		Path componentXml = example.resolve("component.xml");
		// Redirects the alterProperties dest and the xmltask destFile to files that are absent
		// from the test WT_HOME.
		Files.writeString(componentXml, Files.readString(componentXml)
				.replace("value=\"hello\" action=\"Append\" dest=\"codebase/service.properties\"", "value=\"hello\" action=\"Append\" dest=\"codebase/missing.properties\"")
				.replace("destFile=\"custom-actions.xml\"", "destFile=\"missing-actions.xml\""));
		// The replacement script prints an error and exits with 1, so every XConf step that calls
		// it fails.
		Path xconfmanager = bif.wtHome.resolve("bin/xconfmanager");
		Files.writeString(xconfmanager, "#!/bin/sh\necho \"ERROR : cannot change the configuration\"\nexit 1\n");

		BifRun.Result r = bif.run(example, "dev", "installAction=1");

		assertEquals(r.toString(), 1, r.exit);
		assertTrue(r.out, r.out.contains("Instruction for service.listener contains a <dest> attribute value of a file ("
				+ bif.wtHome.resolve("codebase/missing.properties") + ") that does not exist."));
		assertTrue(r.out, r.out.contains("Could not find file " + bif.wtHome.resolve("codebase/config/actions/missing-actions.xml")));
		// Each of the five XConf modes must report its own failure, so a failure in one mode does
		// not stop the others from running.
		for (String mode : new String[] { "Declaration", "Site Entry", "Add", "Reset", "Undefine" }) {
			assertTrue(mode, r.out.contains("Error executing XConf declarations in " + mode + " mode"));
		}
		assertTrue(r.out, r.out.contains("XConf propagation error"));
	}
}
