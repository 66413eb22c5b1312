package com.callebex.np.gui.control;

import com.callebex.np.demo.communicate.RemotesqlHelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Stand-in for the NP framework's column definition: database name, type ("number", "varchar",
 * "date", "行号" for the row-number column), title and whether it may be edited.
 */
public class DBColumnDisplayInfo {
	private final String colname;
	private final String coltype;
	private final String title;
	private boolean readonly = false;
	private boolean uppercase = false;
	private boolean allmatch = false;
	private boolean dbcolumn = true;
	private int numberscale = -1;
	private final Map<String, String> comboitems = new LinkedHashMap<String, String>();

	public DBColumnDisplayInfo(String colname, String coltype) {
		this(colname, coltype, colname);
	}

	public DBColumnDisplayInfo(String colname, String coltype, String title) {
		this.colname = colname;
		this.coltype = coltype;
		this.title = title == null || title.length() == 0 ? colname : title;
	}

	/** The last flag is kept by the callers' definitions but changes nothing here. */
	public DBColumnDisplayInfo(String colname, String coltype, String title, boolean flag) {
		this(colname, coltype, title);
	}

	public String getColname() {
		return colname;
	}

	public String getColtype() {
		return coltype;
	}

	public String getTitle() {
		return title;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	/** Whether the column is stored; a column that is not is left out of saves. */
	public boolean isDbcolumn() {
		return dbcolumn;
	}

	public void setDbcolumn(boolean dbcolumn) {
		this.dbcolumn = dbcolumn;
	}

	/** The values of the column are those of a system list (sys_ddl_all_v of the keyword). */
	public void setSystemddl(String keyword) {
		try {
			DBTableModel ddl = new RemotesqlHelper().doSelect("select ddlid, ddlname from sys_ddl_all_v where keyword = ? order by ddlid",
					Arrays.asList(keyword), 0, Integer.MAX_VALUE - 1);
			for (int i = 0; i < ddl.getRowCount(); i++) {
				addComboxBoxItem(ddl.getItemValue(i, "ddlid"), ddl.getItemValue(i, "ddlname"));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The editor of the column; it is the list of its values whenever it has them. */
	public void setEditcomptype(String type) {
	}

	/** A value the column may take, shown by its label. */
	public void addComboxBoxItem(String value, String label) {
		comboitems.put(value, label);
	}

	/** Marks a key column of a lookup's rows; the rows are read by name here, so it changes nothing. */
	public void setIspk(boolean ispk) {
	}

	/** The decimals a number of the column keeps (rounded half up); -1 keeps them as given. */
	public void setNumberscale(int numberscale) {
		this.numberscale = numberscale;
	}

	public int getNumberscale() {
		return numberscale;
	}

	public Map<String, String> getComboitems() {
		return comboitems;
	}

	private JComponent editcomponent;

	/** The grid's editor of the column; while it is disabled the column is not edited. */
	public JComponent getEditComponent() {
		if (editcomponent == null) {
			editcomponent = comboitems.isEmpty() ? new JTextField()
					: new JComboBox<String>(comboitems.keySet().toArray(new String[0]));
		}
		return editcomponent;
	}

	/** As a query field: the typed text is taken in upper case. */
	public boolean isUppercase() {
		return uppercase;
	}

	public void setUppercase(boolean uppercase) {
		this.uppercase = uppercase;
	}

	/** As a query field: the text may stand anywhere in the value, not only at its start. */
	public boolean isAllmatch() {
		return allmatch;
	}

	public void setAllmatch(boolean allmatch) {
		this.allmatch = allmatch;
	}
}
