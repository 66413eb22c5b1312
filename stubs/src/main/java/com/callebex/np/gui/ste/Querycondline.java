package com.callebex.np.gui.ste;

import com.callebex.np.gui.control.DBColumnDisplayInfo;

/**
 * Stand-in for the NP framework's query field of a lookup: one column of its query conditions.
 */
public class Querycondline {
	private final DBColumnDisplayInfo column;

	public Querycondline(Querycond querycond, DBColumnDisplayInfo column) {
		this.column = column;
	}

	public DBColumnDisplayInfo getColumn() {
		return column;
	}
}
