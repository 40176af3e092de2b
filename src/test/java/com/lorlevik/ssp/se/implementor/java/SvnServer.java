package com.lorlevik.ssp.se.implementor.java;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a Subversion repository served over http by Apache with mod_dav_svn (Debian's apache2,
 * libapache2-mod-svn and subversion), on loopback only, with one user.
 */
public class SvnServer implements AutoCloseable {
	public final String url;
	private final Path dir;

	public SvnServer(Path dir, String user, String password) throws Exception {
		this.dir = dir;
		Path imp = dir.resolve("import/trunk/src");
		Files.createDirectories(imp);
		Files.writeString(dir.resolve("import/trunk/component.xml"), "<component name=\"Checked\"><install/></component>\n");
		// The repository is created and filled through a file URL, before the server is started.
		run("svnadmin", "create", dir.resolve("repo").toString());
		run("svn", "import", "-q", "-m", "init", dir.resolve("import").toString(), "file://" + dir.resolve("repo"));
		// -b takes the password from the command line and -c creates the file anew.
		run("htpasswd", "-bc", dir.resolve("htpasswd").toString(), user, password);
		// A free port from BifRun; the Listen line binds it on loopback only.
		int port = BifRun.freePort();
		String modules = "/usr/lib/apache2/modules/";
		// PidFile and ErrorLog are kept inside dir, and the pid file's appearance is what the wait
		// loop below watches for.
		StringBuilder conf = new StringBuilder("ServerName localhost\nListen 127.0.0.1:" + port + "\nPidFile " + dir + "/httpd.pid\nErrorLog " + dir + "/error.log\nUser www-data\nGroup www-data\n");
		for (String m : new String[] { "mpm_prefork", "authn_core", "authz_core", "authn_file", "auth_basic", "authz_user", "dav", "dav_svn" }) {
			conf.append("LoadModule ").append(m).append("_module ").append(modules).append("mod_").append(m).append(".so\n");
		}
		conf.append("<Location /svn>\nDAV svn\nSVNPath ").append(dir.resolve("repo")).append("\nAuthType Basic\nAuthName svn\nAuthUserFile ").append(dir.resolve("htpasswd"))
				.append("\nRequire valid-user\n</Location>\n");
		Files.writeString(dir.resolve("httpd.conf"), conf);
		// The server runs as www-data, so the parent must be readable and enterable by others and
		// dir fully writable.
		run("chmod", "a+rx", dir.getParent().toString());
		run("chmod", "-R", "a+rwX", dir.toString());
		run("apache2", "-f", dir.resolve("httpd.conf").toString(), "-k", "start");
		url = "http://127.0.0.1:" + port + "/svn/trunk";
		// Waits up to 50 times 100 ms, about five seconds, for the pid file; the constructor
		// returns after that even if the file never appears.
		for (int i = 0; i < 50 && !Files.exists(dir.resolve("httpd.pid")); i++) {
			Thread.sleep(100);
		}
	}

	@Override
	public void close() throws Exception {
		// Stops the server through the same config file, which names its pid file.
		run("apache2", "-f", dir.resolve("httpd.conf").toString(), "-k", "stop");
	}

	private static void run(String... cmd) throws Exception {
		// Output is discarded, so a failure reports only the command line.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
		// A timeout skips exitValue, which throws on a process still running, because || stops at
		// the first true operand.
		if (!p.waitFor(1, TimeUnit.MINUTES) || p.exitValue() != 0) {
			throw new IllegalStateException("failed: " + String.join(" ", cmd));
		}
	}
}
