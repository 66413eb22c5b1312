package com.callebex.np.util;

/**
 * Stand-in for the NP framework's server-side delete: runs a whole delete statement.
 */
public class DeleteHelper {
	private final String sql;

	public DeleteHelper(String sql) {
		this.sql = sql;
	}

	public int executeDelete(java.sql.Connection conn) {
		return new UpdateHelper(sql).executeUpdate(conn);
	}
}
