package com.callebex.np.gui.ste;

import com.callebex.np.gui.control.DBColumnDisplayInfo;

import javax.swing.JTextField;

/**
 * Stand-in for the NP framework's query field of a lookup: one column of its query conditions and
 * the field the user types it into.
 */
public class Querycondline {
	private final DBColumnDisplayInfo column;
	private final JTextField field = new JTextField(12);

	public Querycondline(Querycond querycond, DBColumnDisplayInfo column) {
		this.column = column;
	}

	public DBColumnDisplayInfo getColumn() {
		return column;
	}

	public JTextField getField() {
		return field;
	}
}
