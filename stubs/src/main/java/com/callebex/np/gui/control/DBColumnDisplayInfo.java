package com.callebex.np.gui.control;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Stand-in for the NP framework's column definition: database name, type ("number", "varchar",
 * "date", "行号" for the row-number column), title and editing flags.
 */
public class DBColumnDisplayInfo {
	private final String colname;
	private final String coltype;
	private final String title;
	private boolean readonly = false;
	private boolean dbcolumn = true;
	private boolean ispk = false;
	private boolean uppercase = false;
	private boolean allmatch = false;
	private int numberscale = -1;
	private String editcomptype = "";
	private String systemddl = "";
	private final Map<String, String> comboitems = new LinkedHashMap<String, String>();
	private JComponent editcomponent;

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

	public boolean isDbcolumn() {
		return dbcolumn;
	}

	public void setDbcolumn(boolean dbcolumn) {
		this.dbcolumn = dbcolumn;
	}

	public boolean isIspk() {
		return ispk;
	}

	public void setIspk(boolean ispk) {
		this.ispk = ispk;
	}

	public boolean isUppercase() {
		return uppercase;
	}

	public void setUppercase(boolean uppercase) {
		this.uppercase = uppercase;
	}

	public boolean isAllmatch() {
		return allmatch;
	}

	public void setAllmatch(boolean allmatch) {
		this.allmatch = allmatch;
	}

	public int getNumberscale() {
		return numberscale;
	}

	public void setNumberscale(int numberscale) {
		this.numberscale = numberscale;
	}

	public void setEditcomptype(String editcomptype) {
		this.editcomptype = editcomptype;
	}

	public void setSystemddl(String systemddl) {
		this.systemddl = systemddl;
	}

	public void addComboxBoxItem(String value, String label) {
		comboitems.put(value, label);
	}

	public Map<String, String> getComboitems() {
		return comboitems;
	}

	/** The editor of this column: a combo box when items were added, else a text field. */
	public JComponent getEditComponent() {
		if (editcomponent == null) {
			editcomponent = comboitems.isEmpty() ? new JTextField() : new JComboBox<String>(comboitems.keySet().toArray(new String[0]));
		}
		return editcomponent;
	}
}
