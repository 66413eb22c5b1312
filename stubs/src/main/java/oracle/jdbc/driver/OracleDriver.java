package oracle.jdbc.driver;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Oracle JDBC driver: takes jdbc:oracle:thin:@HOST:PORT:SID and hands on to an
 * embedded H2 database in Oracle mode under data/SID, contacting no host. A new database is created
 * from conf/schema.sql. The Oracle forms H2 cannot parse are rewritten: "lock table T in ... mode"
 * becomes a row lock of all of T, and "(+)" outer joins of a plain select become LEFT JOINs.
 */
public class OracleDriver implements Driver {
	private static final String PREFIX = "jdbc:oracle:thin:@";

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	/**
	 * Unlike Oracle's driver, which opens a network session to HOST:PORT, this opens a local H2
	 * file under data named after the last colon-separated part of the URL, and ignores the host,
	 * the port and the user and password in info.
	 */
	public synchronized Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String sid = url.substring(url.lastIndexOf(':') + 1);
		File db = new File("data", sid);
		boolean fresh = !new File("data", sid + ".mv.db").exists();
		Connection conn = new org.h2.Driver().connect("jdbc:h2:file:" + db.getAbsolutePath()
				+ ";MODE=Oracle;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1", new Properties());
		if (fresh) {
			createSchema(conn);
		}
		return wrap(conn, Connection.class);
	}

	private static void createSchema(Connection conn) throws SQLException {
		String text;
		try {
			text = new String(Files.readAllBytes(new File("conf", "schema.sql").toPath()), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new SQLException("schema not readable: " + e);
		}
		try (Statement st = conn.createStatement()) {
			for (String sql : text.split(";\\s*(\\n|$)")) {
				if (sql.replaceAll("(?m)^\\s*--.*$", "").trim().length() > 0) {
					st.execute(sql);
				}
			}
		}
	}

	/** A proxy of a connection or statement that rewrites the SQL text handed to it. */
	@SuppressWarnings("unchecked")
	private static <T> T wrap(final T target, Class<T> type) {
		return (T) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				// Oracle's driver runs SQL as given; here only a first String argument is
				// rewritten, and only statements from createStatement are wrapped, so SQL added
				// later to a prepared statement reaches H2 as written.
				if (args != null && args.length > 0 && args[0] instanceof String && !m.getName().startsWith("set")
						&& !m.getName().equals("unwrap")) {
					args[0] = rewrite((String) args[0]);
				}
				try {
					Object r = m.invoke(target, args);
					if (m.getName().equals("createStatement")) {
						return wrap((Statement) r, Statement.class);
					}
					return r;
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		});
	}

	private static final Pattern LOCK = Pattern.compile("(?is)\\s*lock\\s+table\\s+(\\S+)\\s+in\\s+[a-z ]+\\s+mode\\s*");

	static String rewrite(String sql) {
		Matcher lock = LOCK.matcher(sql);
		if (lock.matches()) {
			return "select * from " + lock.group(1) + " for update";
		}
		return sql.contains("(+)") ? outerJoins(sql) : sql;
	}

	/** Blanks quoted text and parenthesised text so that keywords are found at the top level only. */
	private static String topLevel(String sql) {
		char[] c = sql.toCharArray();
		int depth = 0;
		boolean quote = false;
		for (int i = 0; i < c.length; i++) {
			char ch = c[i];
			if (quote) {
				quote = ch != '\'';
				c[i] = ' ';
			} else if (ch == '\'') {
				quote = true;
				c[i] = ' ';
			} else if (ch == '(') {
				depth++;
				c[i] = ' ';
			} else if (ch == ')') {
				depth--;
				c[i] = ' ';
			} else if (depth > 0) {
				c[i] = ' ';
			}
		}
		return new String(c).toLowerCase();
	}

	private static final Pattern OUTER_COL = Pattern.compile("(\\w+)\\s*\\.\\s*\\w+\\s*\\(\\+\\)");

	private static String outerJoins(String sql) {
		String top = topLevel(sql);
		Matcher from = Pattern.compile("\\sfrom\\s").matcher(top);
		Matcher where = Pattern.compile("\\swhere\\s").matcher(top);
		if (!from.find() || !where.find(from.end())) {
			return sql;
		}
		Matcher tail = Pattern.compile("\\s(group\\s+by|order\\s+by|having|union)\\s").matcher(top);
		int end = tail.find(where.end()) ? tail.start() : sql.length();
		List<String> tables = split(sql, top, from.end(), where.start(), ",");
		List<String> conds = split(sql, top, where.end(), end, "\\sand\\s");
		Map<String, List<String>> joins = new LinkedHashMap<String, List<String>>();
		List<String> rest = new ArrayList<String>();
		for (String cond : conds) {
			Matcher m = OUTER_COL.matcher(cond);
			if (m.find()) {
				String alias = m.group(1).toLowerCase();
				joins.computeIfAbsent(alias, k -> new ArrayList<String>()).add(cond.replace("(+)", ""));
			} else {
				rest.add(cond);
			}
		}
		StringBuilder inner = new StringBuilder();
		StringBuilder outer = new StringBuilder();
		for (String t : tables) {
			String[] words = t.trim().split("\\s+");
			List<String> on = joins.get(words[words.length - 1].toLowerCase());
			if (on == null) {
				inner.append(inner.length() == 0 ? "" : " cross join ").append(t.trim());
			} else {
				outer.append(" left join ").append(t.trim()).append(" on ").append(String.join(" and ", on));
			}
		}
		return sql.substring(0, from.end()) + inner + outer + (rest.isEmpty() ? "" : " where " + String.join(" and ", rest))
				+ " " + sql.substring(end);
	}

	private static List<String> split(String sql, String top, int from, int to, String sep) {
		List<String> parts = new ArrayList<String>();
		Matcher m = Pattern.compile(sep).matcher(top.substring(from, to));
		int start = 0;
		while (m.find()) {
			parts.add(sql.substring(from + start, from + m.start()));
			start = m.end();
		}
		parts.add(sql.substring(from + start, to));
		return parts;
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	/**
	 * A fixed 1.0, unlike Oracle's driver, which reports its own release here.
	 */
	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
