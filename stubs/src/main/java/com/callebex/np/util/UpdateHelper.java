package com.callebex.np.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the NP framework's server-side update: runs a statement with positional parameters
 * ("" binds SQL NULL) and answers the number of rows it changed.
 */
public class UpdateHelper {
	private final String sql;
	private final List<String> params = new ArrayList<String>();

	public UpdateHelper(String sql) {
		this.sql = sql;
	}

	public void bindParam(String value) {
		params.add(value);
	}

	public int executeUpdate(Connection conn) {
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
