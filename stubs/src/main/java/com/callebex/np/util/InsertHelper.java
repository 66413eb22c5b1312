package com.callebex.np.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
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

	public int executeInsert(Connection conn) {
		String sql = "insert into " + tablename + "(" + String.join(", ", columns) + ") values(" + String.join(", ", marks) + ")";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 1, params.get(i) == null || params.get(i).length() == 0 ? null : params.get(i));
			}
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
