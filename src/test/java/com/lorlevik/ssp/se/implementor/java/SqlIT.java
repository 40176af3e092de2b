/*
 * Checks the SQL stage and the AddColumns step from one shared dev run made in @BeforeClass, and
 * the handling of failing SQL scripts from separate runs. runExampleWithSoftType adds a load file
 * that declares a type with three attributes and lists it in the example's install section. It
 * then runs with addColumns=true, and the first two tests only read that run's output and
 * database. badExample appends a statement on a missing table to the example's own hello.sql.
 * query reads rows from the run's H2 database, opened in Oracle mode over JDBC.
 */
package com.lorlevik.ssp.se.implementor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SQL stage (the example's generated and own SQL run on the stand-in database) and AddColumns (the soft
 * attributes' columns added to the modeled table), both from one dev run of the example; then failing SQL over
 * JDBC and over sqlplus.
 */
public class SqlIT {
	/**
	 * Load file defining com.example.hello.Greeting with two String attributes and one Long, built
	 * with attribute().
	 */
	private static final String SOFT_TYPE = "<NmLoader>\n"
			+ "<csvBeginTypeDefView><csvname>com.example.hello.Greeting</csvname><csvtypeParent></csvtypeParent></csvBeginTypeDefView>\n"
			+ attribute("greetingText", "java.lang.String") + attribute("greetingLanguage", "java.lang.String") + attribute("greetingCount", "java.lang.Long")
			+ "</NmLoader>\n";
	/**
	 * Static because the shared run is made once for the class, and two tests read it.
	 */
	private static BifRun bif;
	private static BifRun.Result dev;

	@BeforeClass
	public static void runExampleWithSoftType() throws Exception {
		bif = new BifRun();
		Path example = bif.component("example");
		Files.createDirectories(example.resolve("loadFiles"));
		Files.writeString(example.resolve("loadFiles/greetingType.xml"), SOFT_TYPE);
		Path component = example.resolve("component.xml");
		// Inserts the load entry just before the closing install tag, so the type file is loaded
		// during install.
		Files.writeString(component, Files.readString(component).replace("</install>", "<load file=\"greetingType\"/></install>"));
		// addColumns=true turns on the step whose output addColumnsAddsTheColumnsTheTableLacks
		// checks.
		dev = bif.run(example, "dev", "installAction=1", "addColumns=true");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		bif.stop();
	}

	@Test
	public void devRunCreatesTheTablesAndRowsAndListsTheScripts() throws Exception {
		// Rows are the example's own inserts, id and text joined by a space, in id order.
		assertEquals(dev.toString(), "[1 Hello, 2 World]", query(bif, "select id, text from HelloMessage order by id").toString());
		// (?s) lets .* span lines, and =+\s+ takes the heading's row of equals signs and the line
		// break before the listed script.
		assertTrue(dev.toString(), dev.out.matches("(?s).*Generated SQL scripts installed =+\\s+- com/example/hello/create_Greeting_Table.sql.*"));
		assertTrue(dev.toString(), dev.out.matches("(?s).*User Defined SQL scripts verified =+\\s+- hello.sql.*"));
	}

	@Test
	public void addColumnsAddsTheColumnsTheTableLacks() throws Exception {
		// the load file needs 2 String and 1 Long column; the generated table has 1 String column
		assertTrue(dev.toString(), dev.out.contains("AddColumns.sh, -a, com.example.hello.Greeting, String=1, Long=1]"));
		// Columns in table order: the key, the existing NAME, then the added ones, String columns
		// numbered 1 and 2 and one Long; commas from the list's toString are removed so the names
		// compare space-separated.
		assertEquals(dev.toString(), "[IDA2A2 NAME PTC_STR1TYPEINFOGREETING PTC_STR2TYPEINFOGREETING PTC_LNG1TYPEINFOGREETING]",
				query(bif, "select column_name from information_schema.columns where table_name = 'GREETING' order by ordinal_position").toString().replace(",", ""));
		// The component's properties record the type's two String attributes.
		assertTrue(Files.readString(bif.wtHome.resolve("installer/hello/BIF-hello.properties")).contains("com.example.hello.Greeting|java.lang.String=2"));
	}

	@Test
	public void aFailedScriptIsListedRemovedAndFailsTheBuild() throws Exception {
		// A separate BifRun, stopped in finally even when an assertion fails, so the shared run
		// stays untouched.
		BifRun run = new BifRun();
		try {
			BifRun.Result r = run.run(badExample(run), "dev", "installAction=1");
			assertTrue(r.toString(), r.out.matches("(?s).*SQL Files that Failed =+\\s+- hello.sql.*"));
			// By default the failed script is removed from WT_HOME's db/sql.
			assertFalse(r.toString(), Files.exists(run.wtHome.resolve("db/sql/hello.sql")));
			assertTrue(r.toString(), r.out.contains("BUILD FAILED"));
		} finally {
			run.stop();
		}
	}

	@Test
	public void sqlplusRunsTheScriptAndKeepsItWhenCleanFailedFilesIsFalse() throws Exception {
		BifRun run = new BifRun();
		// Puts WT_HOME/bin first on PATH so a sqlplus there is found before any other.
		run.env.put("PATH", run.wtHome.resolve("bin") + ":" + System.getenv("PATH"));
		try {
			BifRun.Result r = run.run(badExample(run), "dev", "installAction=1", "sqlPlusExecute=true", "cleanFailedFiles=false");
			assertTrue(r.toString(), r.out.contains("Execute SQL File using SQLPlus"));
			// The rows before the bad statement are still inserted, so the script ran up to its
			// final statement.
			assertEquals(r.toString(), "[1 Hello, 2 World]", query(run, "select id, text from HelloMessage order by id").toString());
			assertTrue(r.toString(), r.out.matches("(?s).*SQL Files that Failed =+\\s+- hello.sql.*"));
			// cleanFailedFiles=false keeps the failed script in place.
			assertTrue(r.toString(), Files.exists(run.wtHome.resolve("db/sql/hello.sql")));
			assertTrue(r.toString(), r.out.contains("BUILD FAILED"));
		} finally {
			run.stop();
		}
	}

	/** The example whose own script ends with a statement on a missing table. */
	private static Path badExample(BifRun run) throws Exception {
		Path example = run.component("example");
		// The line holding only a slash ends the added statement, as in sqlplus scripts.
		Files.writeString(example.resolve("db/sql/hello.sql"), Files.readString(example.resolve("db/sql/hello.sql")) + "insert into NoSuchTable values (1)\n/\n");
		return example;
	}

	private static String attribute(String name, String type) {
		// csvattDefClass is the same for every attribute; only the name and the data type vary.
		return "<csvBeginAttributeDefView><csvname>" + name + "</csvname><csvattDefClass>com.lorlevik.core.lwc.server.LWCFlexAttDefinition</csvattDefClass>"
				+ "<csvdatatype>" + type + "</csvdatatype></csvBeginAttributeDefView>\n";
	}

	/** The rows of a query on the run's stand-in database, each row's columns joined by spaces. */
	private static List<String> query(BifRun run, String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		// Opens the H2 file database at WT_HOME/db/wind in Oracle mode.
		try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + run.wtHome.resolve("db/wind") + ";MODE=Oracle", "wind", "wind4db");
				Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				// JDBC columns are numbered from 1; a space goes before every column but the
				// first.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(i > 1 ? " " : "").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}
}
