package com.callebex.np.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the NP framework's SQL text and time helpers.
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

	public static String getDatetime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
