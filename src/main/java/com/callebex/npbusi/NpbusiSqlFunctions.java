package com.callebex.npbusi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The module's own SQL functions, bound in the schema with CREATE ALIAS.
 */
public class NpbusiSqlFunctions {
	/** get_entryid_by_deptid(deptid): the entry (independent unit) of a department, or null. */
	public static Long getEntryidByDeptid(Connection conn, Long deptid) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("select entryid from pub_dept where deptid = ?")) {
			ps.setObject(1, deptid);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? (Long) rs.getObject(1, Long.class) : null;
			}
		}
	}
}
