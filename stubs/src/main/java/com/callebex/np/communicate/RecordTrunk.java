package com.callebex.np.communicate;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the NP framework's row record: the values of one DBTableModel row by column index,
 * its database status (0 unchanged, 1 new, 2 modified, 3 deleted) and its temporary key on the client.
 */
public class RecordTrunk {
	private static final AtomicLong tmppkids = new AtomicLong();
	private final String tmppkid = String.valueOf(tmppkids.incrementAndGet());
	private String[] values;
	private int dbstatus;
	private int saveresult;
	private String savemessage = "";
	private String relatevalue;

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

	/** The result of the row's last server action (0 ok, else failed); its message is kept. */
	public void setSaveresult(int saveresult, String savemessage) {
		this.saveresult = saveresult;
		this.savemessage = savemessage;
	}

	public int getSaveresult() {
		return saveresult;
	}

	public String getSavemessage() {
		return savemessage;
	}

	/** The temporary key of the master row a new detail row belongs to; detail rows here are kept by master row, so it is only kept. */
	public void setRelatevalue(String relatevalue) {
		this.relatevalue = relatevalue;
	}

	public String getTmppkid() {
		return tmppkid;
	}

	public int getDbstatus() {
		return dbstatus;
	}

	public void setDbstatus(int dbstatus) {
		this.dbstatus = dbstatus;
	}
}
