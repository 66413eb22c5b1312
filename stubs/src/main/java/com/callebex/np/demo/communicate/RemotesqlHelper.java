package com.callebex.np.demo.communicate;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SelectHelper;
import com.callebex.npserver.Npserver;

import java.sql.Connection;
import java.util.List;

/**
 * Stand-in for the NP framework's remote select: the in-process server host runs the query on a
 * connection of its own.
 */
public class RemotesqlHelper {
	public DBTableModel doSelect(String sql, int start, int max) throws Exception {
		return doSelect(sql, null, start, max);
	}

	/** The same with positional parameters, as the framework's own query dialog sends them. */
	public DBTableModel doSelect(String sql, List<String> params, int start, int max) throws Exception {
		try (Connection conn = Npserver.getConnection()) {
			SelectHelper h = new SelectHelper(sql);
			if (params != null) {
				for (String p : params) {
					h.bindParam(p);
				}
			}
			return h.executeSelect(conn, start, max);
		}
	}
}
