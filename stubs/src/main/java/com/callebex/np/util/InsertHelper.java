package com.callebex.np.util;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the NP framework's server-side insert: the row of a table built from column values
 * ("" binds SQL NULL), and dates in yyyy-mm-dd hh24:mi:ss text.
 */
public class InsertHelper {
	private final String tablename;
	private final List<String> columns = new ArrayList<String>();
	private final List<String> marks = new ArrayList<String>();
	private final List<String> params = new ArrayList<String>();

	public InsertHelper(String tablename) {
		this.tablename = tablename;
	}

	public void bindParam(String column, String value) {
		columns.add(column);
		marks.add("?");
		params.add(value);
	}

	public void bindDateParam(String column, String value) {
		columns.add(column);
		marks.add("to_date(?, 'yyyy-mm-dd hh24:mi:ss')");
		params.add(value);
	}

	public void bindSysdate(String column) {
		columns.add(column);
		marks.add("sysdate");
	}

	public int executeInsert(Connection conn) {
		UpdateHelper insert = new UpdateHelper("insert into " + tablename + "(" + String.join(", ", columns) + ") values(" + String.join(", ", marks) + ")");
		for (String param : params) {
			insert.bindParam(param);
		}
		return insert.executeUpdate(conn);
	}
}
