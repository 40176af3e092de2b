// Stand-in for the host server's bridge to its database (the host program is not rebuilt here): only the members this project calls.
package wt.tools.sql.windchill;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Properties;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

import wt.dataservice.DSPropertiesServer;

/**
 * The stand-in database is H2 in Oracle mode: the file database <wt.home>/db/<wt.pom.jdbc.service>, with the
 * login wt.pom.dbUser / wt.pom.dbPassword of <wt.home>/db/db.properties (H2 creates it at the first connection).
 */
public class WindchillBridge {

	public static DataSource getDataSource() throws IOException {
		File home = home();
		Properties db = new Properties();
		try (InputStream in = new FileInputStream(new File(home, "db" + File.separator + "db.properties"))) {
			db.load(in);
		}
		File file = new File(home, "db" + File.separator + db.getProperty("wt.pom.jdbc.service"));
		JdbcDataSource dataSource = new JdbcDataSource();
		dataSource.setURL("jdbc:h2:file:" + file.getAbsolutePath() + ";MODE=Oracle");
		dataSource.setUser(db.getProperty("wt.pom.dbUser"));
		dataSource.setPassword(DSPropertiesServer.getKeyStoreValue(db.getProperty("wt.pom.dbPassword")));
		return dataSource;
	}

	/** H2 needs no session settings. */
	public static void initializeConnection(Connection connection) {
	}

	/** Where a script's nested @file names are looked up: <wt.home>/db/sql. */
	public static File[] getScriptPaths() {
		return new File[] { new File(home(), "db" + File.separator + "sql") };
	}

	private static File home() {
		String home = System.getProperty("wt.home");
		if (home == null) {
			home = System.getenv("WT_HOME");
		}
		return new File(home);
	}
}
