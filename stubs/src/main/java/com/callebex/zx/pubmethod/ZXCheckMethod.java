package com.callebex.zx.pubmethod;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;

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
}
