package com.callebex.np.communicate;

import java.util.Arrays;

/**
 * Stand-in for the NP framework's row record: the values of one DBTableModel row by column index,
 * its database status (0 unchanged, 1 new, 2 modified, 3 deleted).
 */
public class RecordTrunk {
	private String[] values;
	private int dbstatus;

	public RecordTrunk(int columncount, int dbstatus) {
		this.values = new String[columncount];
		this.dbstatus = dbstatus;
	}

	public RecordTrunk copy() {
		RecordTrunk r = new RecordTrunk(values.length, dbstatus);
		r.values = values.clone();
		return r;
	}

	public String getValue(int col) {
		return col >= 0 && col < values.length ? values[col] : null;
	}

	/** Writes a stored value without touching the row status. */
	public void setdbValueAt(int col, String value) {
		if (col >= values.length) {
			values = Arrays.copyOf(values, col + 1);
		}
		values[col] = value;
	}

	public int getDbstatus() {
		return dbstatus;
	}

	public void setDbstatus(int dbstatus) {
		this.dbstatus = dbstatus;
	}
}
