// Stand-in for the host server (the host program is not rebuilt here): answers HTTP on this machine
// at wt.rmi.server.hostname:wt.webserver.port of <wt.home>/codebase/wt.properties, so that a restart can be seen.
package wt.method;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Properties;

public class MethodServerMain {
	public static void main(String[] args) throws Exception {
		Properties wt = new Properties();
		try (InputStream in = new FileInputStream(new File(System.getProperty("wt.home"), "codebase" + File.separator + "wt.properties"))) {
			wt.load(in);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(wt.getProperty("wt.rmi.server.hostname", "localhost"), Integer.parseInt(wt.getProperty("wt.webserver.port").trim())), 0);
		server.createContext("/", exchange -> {
			byte[] body = "stand-in server\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
			if (!"HEAD".equals(exchange.getRequestMethod())) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		System.out.println("Stand-in server listening on port " + server.getAddress().getPort());
	}
}
