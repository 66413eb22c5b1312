package com.callebex.npbusi;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The server handlers' statements: a select or an update with its ? marks bound in order.
 */
public class DbprocessHelper {
	public static DBTableModel select(Connection conn, String sql, String... args) throws SQLException {
		SelectHelper sh = new SelectHelper(sql);
		for (String a : args) {
			sh.bindParam(a);
		}
		return sh.executeSelect(conn, 0, Integer.MAX_VALUE - 1);
	}

	public static int update(Connection conn, String sql, String... args) {
		UpdateHelper uh = new UpdateHelper(sql);
		for (String a : args) {
			uh.bindParam(a);
		}
		return uh.executeUpdate(conn);
	}

	/** Copies columns of the first row of a select into a row of a reply. */
	public static void copy(DBTableModel from, DBTableModel to, int row, String... columns) {
		for (String c : columns) {
			to.setItemValue(row, c, from.getItemValue(0, c));
		}
	}

	/** The next value of a sequence. */
	public static String nextval(Connection conn, String sequence) throws SQLException {
		return select(conn, "select " + sequence + ".nextval id from dual").getItemValue(0, "id");
	}
}
