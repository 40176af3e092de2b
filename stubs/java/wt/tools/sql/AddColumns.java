// Stand-in for the host server's AddColumns tool (the host program is not rebuilt here), run by bin/AddColumns.sh:
//   -a <type> <Kind>=<n>... [-f] [properties]   adds n standard attribute columns of each kind to the type's table
//   -u -s                                       brings the schema up to date
// It prints "Add columns failure." when it cannot do what it was asked.
package wt.tools.sql;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import wt.introspection.ClassInfo;
import wt.tools.sql.windchill.WindchillBridge;

public class AddColumns {

	/** Name prefix and column type of each kind of column. */
	private static final Map<String, String[]> KINDS = new LinkedHashMap<String, String[]>();

	static {
		KINDS.put("String", new String[] { "PTC_STR", "varchar2(4000)" });
		KINDS.put("Long", new String[] { "PTC_LNG", "number(19)" });
		KINDS.put("Boolean", new String[] { "PTC_BLN", "number(1)" });
		KINDS.put("Timestamp", new String[] { "PTC_TMS", "timestamp" });
		KINDS.put("Double", new String[] { "PTC_DBL", "float" });
		KINDS.put("ObjectReference", new String[] { "IDA3", "number(19)" });
		KINDS.put("VersionReference", new String[] { "BRANCHIDA", "number(19)" });
	}

	public static void main(String[] args) {
		try {
			if (args.length > 1 && args[0].equals("-a")) {
				add(args[1], args);
			} else if (args.length > 0 && args[0].equals("-u")) {
				// the columns went into the database when they were added
				System.out.println("Schema is up to date.");
			} else {
				throw new IllegalArgumentException("Usage: AddColumns.sh -a <type> <Kind>=<n>... [-f] | -u -s");
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			System.out.println("Add columns failure.");
			System.exit(1);
		}
	}

	private static void add(String type, String[] args) throws Exception {
		String table = table(type);
		try (Connection connection = WindchillBridge.getDataSource().getConnection(); Statement statement = connection.createStatement()) {
			for (int i = 2; i < args.length; i++) {
				int eq = args[i].indexOf('=');
				if (args[i].startsWith("-") || eq < 0) {
					continue;
				}
				String[] kind = KINDS.get(args[i].substring(0, eq));
				if (kind == null) {
					throw new IllegalArgumentException("Unknown kind of column: " + args[i]);
				}
				int next = count(connection, table, kind[0]) + 1;
				for (int n = 0; n < Integer.parseInt(args[i].substring(eq + 1)); n++) {
					String column = kind[0] + (next + n) + "TYPEINFO" + table.toUpperCase();
					statement.execute("alter table " + table + " add " + column + " " + kind[1]);
					System.out.println("Added column " + column + " to " + table + ".");
				}
			}
		}
	}

	/** The base table of a modeled type (its <wt.home>/codebase/<type>.ClassInfo.ser), else the type's last name. */
	private static String table(String type) throws Exception {
		File ser = new File(System.getProperty("wt.home"), "codebase" + File.separator + type.replace('.', File.separatorChar) + ".ClassInfo.ser");
		if (ser.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(ser))) {
				return ((ClassInfo) in.readObject()).getDatabaseInfo().getBaseTableInfo().getTablename();
			}
		}
		return type.substring(type.lastIndexOf('.') + 1);
	}

	private static int count(Connection connection, String table, String prefix) throws Exception {
		int count = 0;
		try (ResultSet columns = connection.getMetaData().getColumns(null, null, table.toUpperCase(), null)) {
			while (columns.next()) {
				if (columns.getString("COLUMN_NAME").toUpperCase().startsWith(prefix)) {
					count++;
				}
			}
		}
		return count;
	}
}
