/*
 * Starts one Xvfb server per class and shares its display number through a static field that
 * @BeforeClass sets before any test instance is built. Each test's BifRun gets that DISPLAY in its
 * environment and starts its run on a background future. The test then waits for the expected
 * window by exact title with xdotool, clicks into it to give it the keyboard, and sends keys. Once
 * the future finishes within its timeout, the test checks the run's output, the server's files and
 * the verbose logs.
 */
package com.lorlevik.ssp.se.implementor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The windows of the program on a display of their own (Xvfb), driven with xdotool as a user clicks and types:
 * the gui=true wizard (AntForm pages), runSwing=true prompts and the help window.
 */
public class GuiIT {
	/**
	 * Every wizard page has this same title, so window() tells successive pages apart by their ids
	 * through its second argument.
	 */
	private static final String FORM = "BIF - Build and Install Framework";
	private static Process xvfb;
	private static String display;
	private final BifRun bif;

	public GuiIT() throws Exception {
		bif = new BifRun();
		// display is already set here because JUnit runs @BeforeClass before it creates any test
		// instance.
		bif.env.put("DISPLAY", display);
	}

	@BeforeClass
	public static void startDisplay() throws Exception {
		// -displayfd 1: Xvfb picks a free display number and prints it
		xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1280x1024x24", "-nolisten", "tcp")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		StringBuilder number = new StringBuilder();
		// Reads digits until the first other character or the end of the stream (-1); for example
		// "42\n" gives display ":42".
		for (int c = xvfb.getInputStream().read(); c >= '0' && c <= '9'; c = xvfb.getInputStream().read()) {
			number.append((char) c);
		}
		display = ":" + number;
	}

	@AfterClass
	public static void stopDisplay() {
		xvfb.destroy();
	}

	@After
	public void stopServer() throws Exception {
		bif.stop();
	}

	@Test
	public void wizardChoicesRunTheInstall() throws Exception {
		Path example = bif.component("example");
		CompletableFuture<BifRun.Result> run = start(() -> bif.run(example, "dev", "gui=true"));
		String page = window(FORM, null);
		// Takes a screenshot of the whole root window with the import tool; a non-empty file shows
		// that the display rendered the page.
		Path shot = Path.of("target", "gui-first-page.png").toAbsolutePath();
		tool("import", "-display", display, "-window", "root", shot.toString());
		assertTrue(Files.size(shot) > 0);
		click(page);
		tool("xdotool", "key", "T", "Return"); // install type Testing, Next
		page = window(FORM, page); // the component's variables (greeting is offered for Testing)
		click(page);
		// ctrl+a selects the field's current value, so the typed text replaces it instead of being
		// appended.
		tool("xdotool", "key", "ctrl+a");
		tool("xdotool", "type", "Hi there");
		tool("xdotool", "key", "Return");
		page = window(FORM, page); // the summary and the action
		click(page);
		tool("xdotool", "key", "2", "Return"); // 2. Install & Test
		// If the run threw, get rethrows it as an ExecutionException; if no result arrives within
		// five minutes, it times out.
		BifRun.Result r = run.get(5, TimeUnit.MINUTES);
		assertTrue(r.toString(), r.out.contains("BUILD SUCCESSFUL"));
		assertTrue(r.toString(), Files.exists(bif.wtHome.resolve("codebase/com/example/hello/Hello.class")));
		String log = verboseLog();
		assertTrue(log, log.contains("userInstallType=Testing"));
		assertTrue(log, log.contains("greeting=Hi there"));
		// The verbose logs record the chosen install type, the typed variable and the action
		// number.
		assertTrue(log, log.contains("BIFAction=2"));
	}

	@Test
	public void cancelRunsAbortAndEndsTheRun() throws Exception {
		Path example = bif.component("example");
		CompletableFuture<BifRun.Result> run = start(() -> bif.run(example, "dev", "gui=true"));
		click(window(FORM, null));
		tool("xdotool", "key", "shift+Tab", "space"); // from the first field back to Cancel
		BifRun.Result r = run.get(5, TimeUnit.MINUTES);
		assertTrue(r.toString(), r.out.contains("abort:"));
		// Cancel ends the run normally with exit 0, and nothing is deployed.
		assertEquals(r.toString(), 0, r.exit);
		assertFalse(r.toString(), Files.exists(bif.wtHome.resolve("codebase/com/example/hello/Hello.class")));
	}

	@Test
	public void runSwingAsksTheVariableInADialog() throws Exception {
		Path example = bif.component("example");
		// With runSwing=true the variable is asked in a dialog titled Input instead of the wizard.
		CompletableFuture<BifRun.Result> run = start(() -> bif.run(example, "dev", "runSwing=true", "wtSafeAreaOverride=true", "runFullMakeJar=false"));
		click(window("Input", null));
		tool("xdotool", "key", "ctrl+a");
		tool("xdotool", "type", "Howdy");
		tool("xdotool", "key", "Return");
		BifRun.Result r = run.get(5, TimeUnit.MINUTES);
		assertTrue(r.toString(), r.out.contains("BUILD SUCCESSFUL"));
		String log = verboseLog();
		assertTrue(log, log.contains("greeting=Howdy"));
	}

	@Test
	public void helpWithoutArgumentOpensTheHelpWindow() throws Exception {
		CompletableFuture<BifRun.Result> help = start(() -> bif.main(bif.root, "com.lorlevik.ssp.se.implementor.java.sdk.Help"));
		String w = window("BIF 2.1 Help", null);
		assertTrue(tool("xdotool", "getwindowgeometry", w).contains("500x800"));
		tool("xdotool", "windowkill", w);
		// The help run only returns once its window has been killed.
		help.get(1, TimeUnit.MINUTES);
	}

	interface Call {
		BifRun.Result call() throws Exception;
	}

	/**
	 * Runs the call on the common pool; checked exceptions are wrapped in IllegalStateException
	 * because the supplier cannot throw them.
	 */
	private static CompletableFuture<BifRun.Result> start(Call call) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return call.call();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** Waits for a shown window of that name other than the one given and returns its id. */
	private String window(String name, String other) throws Exception {
		// Up to 600 searches 250 ms apart, so at least 150 seconds of waiting before the test
		// fails.
		for (int i = 0; i < 600; i++) {
			// The ^ and $ anchors make the title match whole. Empty search output splits to a
			// single "", which the isEmpty check skips.
			for (String id : tool("xdotool", "search", "--onlyvisible", "--name", "^" + name + "$").split("\\s+")) {
				if (!id.isEmpty() && !id.equals(other)) {
					// Waits half a second after the window appears before handing it back for
					// clicks.
					Thread.sleep(500);
					return id;
				}
			}
			Thread.sleep(250);
		}
		throw new AssertionError("no window " + name);
	}

	/** Clicks into the window's corner, which gives it the keyboard (there is no window manager). */
	private void click(String window) throws Exception {
		tool("xdotool", "mousemove", "--window", window, "5", "5", "click", "1");
		Thread.sleep(300);
	}

	/**
	 * Runs a command on the shared display and returns its trimmed output. The output is read
	 * before waiting, and the exit status is not checked.
	 */
	private static String tool(String... cmd) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("DISPLAY", display);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		p.waitFor(1, TimeUnit.MINUTES);
		return out;
	}

	private String verboseLog() throws Exception {
		List<String> all = new ArrayList<>();
		try (Stream<Path> files = Files.walk(bif.wtHome.resolve("buildlogs"))) {
			for (Path f : (Iterable<Path>) files::iterator) {
				if (f.toString().endsWith("_verbose.log")) {
					all.add(Files.readString(f));
				}
			}
		}
		// Joins every verbose log under buildlogs, so a search covers every run this test's BifRun
		// has made.
		return String.join("\n", all);
	}
}
