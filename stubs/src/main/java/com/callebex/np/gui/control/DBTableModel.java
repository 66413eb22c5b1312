package com.callebex.np.gui.control;

import com.callebex.np.communicate.RecordTrunk;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Stand-in for the NP framework's table data: string cells by (row, column name), matched without
 * regard to case, a status per row (0 unchanged, 1 new, 2 modified, 3 deleted, kept until saved)
 * and the table the rows belong to, which the host's generic save writes.
 */
public class DBTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	private Vector<DBColumnDisplayInfo> columns;
	private final List<RecordTrunk> records = new ArrayList<RecordTrunk>();
	private String tablename;

	public DBTableModel() {
		this(new Vector<DBColumnDisplayInfo>());
	}

	public DBTableModel(Vector<DBColumnDisplayInfo> columns) {
		this.columns = columns;
	}

	public Vector<DBColumnDisplayInfo> getColumns() {
		return columns;
	}

	public String getTablename() {
		return tablename;
	}

	public void setTablename(String tablename) {
		this.tablename = tablename;
	}

	public int getRowCount() {
		return records.size();
	}

	public int getColumnCount() {
		return columns.size();
	}

	public String getColumnName(int col) {
		return columns.get(col).getTitle();
	}

	public String getColumnDBName(int col) {
		return columns.get(col).getColname();
	}

	public Object getValueAt(int row, int col) {
		return getItemValue(row, col);
	}

	public int getColumnindex(String colname) {
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i).getColname().equalsIgnoreCase(colname)) {
				return i;
			}
		}
		return -1;
	}

	public DBColumnDisplayInfo getColumninfo(String colname) {
		int col = getColumnindex(colname);
		return col < 0 ? null : columns.get(col);
	}

	/** The cell as text; "" for SQL NULL and for a column or row the model lacks. */
	public String getItemValue(int row, String colname) {
		return getItemValue(row, getColumnindex(colname));
	}

	public String getItemValue(int row, int col) {
		String v = row >= 0 && row < records.size() ? records.get(row).getValue(col) : null;
		return v == null ? "" : v;
	}

	public String getItemValueWithformat(int row, String colname) {
		return getItemValue(row, colname);
	}

	/**
	 * Sets a cell; an unchanged row becomes modified unless the column is no database column, an
	 * unchanged value changes nothing.
	 */
	public void setItemValue(int row, String colname, String value) {
		int col = getColumnindex(colname);
		if (col < 0 || getItemValue(row, col).equals(value == null ? "" : value)) {
			return;
		}
		RecordTrunk r = records.get(row);
		int scale = columns.get(col).getNumberscale();
		r.setdbValueAt(col, scale < 0 || value == null || value.length() == 0 ? value
				: new java.math.BigDecimal(value).setScale(scale, java.math.RoundingMode.HALF_UP).toPlainString());
		if (r.getDbstatus() == 0 && columns.get(col).isDbcolumn()) {
			r.setDbstatus(2);
		}
	}

	public RecordTrunk getRecordThunk(int row) {
		return records.get(row);
	}

	/** Replaces the rows by those of a select (at most max), their columns of this model's names. */
	public void doRetrieve(String sql, int max) throws Exception {
		DBTableModel rows = new com.callebex.np.demo.communicate.RemotesqlHelper().doSelect(sql, 0, max);
		records.clear();
		for (int r = 0; r < rows.getRowCount(); r++) {
			RecordTrunk record = new RecordTrunk(columns.size(), 0);
			for (int c = 0; c < columns.size(); c++) {
				record.setdbValueAt(c, rows.getItemValue(r, columns.get(c).getColname()));
			}
			records.add(record);
		}
	}

	/** The temporary key of a row, kept while the row is. */
	public String getTmppkid(int row) {
		return records.get(row).getTmppkid();
	}

	public int getdbStatus(int row) {
		return records.get(row).getDbstatus();
	}

	public void setdbStatus(int row, int status) {
		records.get(row).setDbstatus(status);
	}

	/** Appends an empty new row (status 1). */
	public void appendRow() {
		records.add(new RecordTrunk(columns.size(), 1));
	}

	public void appendRecord(RecordTrunk record) {
		records.add(record);
	}

	/** Appends copies of the rows of a model of the same columns. */
	public void appendDbmodel(DBTableModel other) {
		for (int i = 0; i < other.getRowCount(); i++) {
			records.add(other.getRecordThunk(i).copy());
		}
	}


	public void removeRow(int row) {
		records.remove(row);
	}

	public void clearAll() {
		records.clear();
	}

	public DBTableModel copyStruct() {
		DBTableModel m = new DBTableModel(columns);
		m.setTablename(tablename);
		return m;
	}

	/** The first row whose column holds the value, or -1. */
	public int searchColumnvalue(String colname, String value) {
		for (int i = 0; i < getRowCount(); i++) {
			if (getItemValue(i, colname).equals(value)) {
				return i;
			}
		}
		return -1;
	}



	/** Appends the rows of another model, each value to the column of its name, with its status. */
	public void bindMemds(DBTableModel other) {
		for (int i = 0; i < other.getRowCount(); i++) {
			appendRow();
			int row = getRowCount() - 1;
			for (int c = 0; c < other.getColumnCount(); c++) {
				int col = getColumnindex(other.getColumnDBName(c));
				if (col >= 0) {
					records.get(row).setdbValueAt(col, other.getItemValue(i, c));
				}
			}
			setdbStatus(row, other.getdbStatus(i));
		}
	}

	public void fireDatachanged() {
		fireTableDataChanged();
	}

	/** The sum of a number column over the rows; blank values count as nothing. */
	public java.math.BigDecimal sum(String colname) {
		java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
		for (int i = 0; i < getRowCount(); i++) {
			String v = getItemValue(i, colname);
			sum = v.length() == 0 ? sum : sum.add(new java.math.BigDecimal(v));
		}
		return sum;
	}

	/** Sorts the rows by "col:asc:col2:desc…"; number columns by value, blanks first. */
	public void sort(String order) {
		String[] keys = order.split(":");
		java.util.Comparator<RecordTrunk> by = (a, b) -> 0;
		for (int k = 0; k + 1 < keys.length; k += 2) {
			int col = getColumnindex(keys[k]);
			boolean number = col >= 0 && "number".equals(columns.get(col).getColtype());
			java.util.Comparator<RecordTrunk> c = java.util.Comparator.comparing(r -> r.getValue(col) == null ? "" : r.getValue(col),
					(x, y) -> number && x.length() > 0 && y.length() > 0 ? new java.math.BigDecimal(x).compareTo(new java.math.BigDecimal(y)) : x.compareTo(y));
			by = by.thenComparing(keys[k + 1].equalsIgnoreCase("desc") ? c.reversed() : c);
		}
		records.sort(by);
	}
}
