package com.lorlevik.ssp.se.implementor.java;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Test helper: a fresh copy of the stand-in WT_HOME (target/wthome) in a temporary folder, and runs of the
 * built program jar in a child process against it, as a user starts it.
 */
public class BifRun {
	public static final File JAR = new File("target/BIFSDK-2.2.jar").getAbsoluteFile();
	public final Path root;
	public final Path wtHome;
	public final Path tmp;
	/** More environment for the runs (such as a PATH). */
	public final Map<String, String> env = new HashMap<>();

	public BifRun() throws IOException {
		root = Files.createTempDirectory("bifit");
		wtHome = root.resolve("wt");
		tmp = root.resolve("tmp");
		Files.createDirectories(tmp);
		copyTree(Path.of("target/wthome"), wtHome);
		for (String script : new String[] { "bin/windchill", "ant/bin/ant", "apache/bin/apachectl" }) {
			wtHome.resolve(script).toFile().setExecutable(true);
		}
		Path ie = wtHome.resolve("installer/IE-installer.properties");
		Files.writeString(ie, Files.readString(ie).replace("@WT_HOME@", wtHome.toString()));
		Path wt = wtHome.resolve("codebase/wt.properties");
		Files.writeString(wt, Files.readString(wt).replace("@WT_HOME@", wtHome.toString()).replace("wt.webserver.port=8089", "wt.webserver.port=" + freePort()));
	}

	/** Copies a folder of the project (such as example/) under this run's root and returns the copy. */
	public Path component(String folder) throws IOException {
		Path dest = root.resolve(Path.of(folder).getFileName());
		copyTree(Path.of(folder), dest);
		return dest;
	}

	/** Runs the program jar in dir with the given arguments; returns its exit code and output. */
	public Result run(Path dir, String... args) throws Exception {
		return exec(dir, JAR.toString(), args);
	}

	public Result exec(Path dir, String jar, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(javaHome() + "/bin/java", "-jar", jar));
		cmd.addAll(Arrays.asList(args));
		return execute(dir, cmd);
	}

	/** Runs the main of a class of the program jar, with the stand-in server classes on the class path. */
	public Result main(Path dir, String className, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(javaHome() + "/bin/java", "-cp", JAR + File.pathSeparator + wtHome.resolve("codebase/WEB-INF/lib/stand-in.jar"), className));
		cmd.addAll(Arrays.asList(args));
		return execute(dir, cmd);
	}

	private Result execute(Path dir, List<String> cmd) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
		pb.environment().put("WT_HOME", wtHome.toString());
		pb.environment().put("ANT_HOME", wtHome.resolve("ant").toString());
		pb.environment().put("JAVA_HOME", javaHome());
		// as in a server shell, the server's commands (windchill) are on the PATH
		pb.environment().put("PATH", wtHome.resolve("bin") + File.pathSeparator + System.getenv("PATH"));
		pb.environment().put("TMP", tmp.toString());
		pb.environment().putAll(env);
		Process p = pb.start();
		byte[] out = p.getInputStream().readAllBytes();
		if (!p.waitFor(15, TimeUnit.MINUTES)) {
			p.destroyForcibly();
		}
		return new Result(p.exitValue(), new String(out, StandardCharsets.UTF_8));
	}

	/** Stops the stand-in server that a run started. */
	public void stop() throws Exception {
		new ProcessBuilder(wtHome.resolve("bin/windchill").toString(), "stop").redirectErrorStream(true).start().waitFor(1, TimeUnit.MINUTES);
	}

	static String javaHome() {
		return System.getProperty("java.home");
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path dest = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(dest);
				} else {
					Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
		}
	}

	public static class Result {
		public final int exit;
		public final String out;

		Result(int exit, String out) {
			this.exit = exit;
			this.out = out;
		}

		@Override
		public String toString() {
			return "exit " + exit + "\n" + out;
		}
	}
}
