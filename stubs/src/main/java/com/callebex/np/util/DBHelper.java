package com.callebex.np.util;

/**
 * Stand-in for the NP framework's SQL text helper.
 */
public class DBHelper {
	/** Adds a condition: after " where " with "and", else as the where clause; blank adds nothing. */
	public static String addWheres(String sql, String where) {
		if (where == null || where.trim().length() == 0) {
			return sql;
		}
		if (sql.toLowerCase().contains(" where ")) {
			return sql + " and (" + where + ")";
		}
		return sql + " where " + where;
	}

	/** The date and time now, yyyy-MM-dd HH:mm:ss. */
	public static String getDatetime() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
	}
}
