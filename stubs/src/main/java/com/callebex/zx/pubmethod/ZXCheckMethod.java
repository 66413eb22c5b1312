package com.callebex.zx.pubmethod;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SelectHelper;

import java.sql.Connection;

/**
 * Stand-in for the maker's zx module: small checks and queries.
 */
public class ZXCheckMethod {
	/** The value, or "-1" when it is null or blank. */
	public static String isNullRe_one(String value) {
		return value == null || value.trim().length() == 0 ? "-1" : value;
	}

	public static DBTableModel getModelBySql(String sql) throws Exception {
		return new RemotesqlHelper().doSelect(sql, 0, Integer.MAX_VALUE - 1);
	}

	/** The rows of a select with its ? marks bound to the values, on the server's connection. */
	public static DBTableModel getModelBySql(Connection conn, String sql, Object[] params) throws Exception {
		SelectHelper h = new SelectHelper(sql);
		for (Object p : params) {
			h.bindParam(p == null ? "" : p.toString());
		}
		return h.executeSelect(conn, 0, Integer.MAX_VALUE - 1);
	}
}
