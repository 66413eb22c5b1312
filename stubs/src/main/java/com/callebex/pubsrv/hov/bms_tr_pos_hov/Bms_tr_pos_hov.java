package com.callebex.pubsrv.hov.bms_tr_pos_hov;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;

import java.util.Vector;

import javax.swing.table.TableModel;

/**
 * Stand-in for the maker's shared services (pubsrv): lookup of a customer's delivery positions
 * (bms_tr_pos_def). With autoselect, a single match is answered at once.
 */
public class Bms_tr_pos_hov extends CHovBase {
	private final boolean autoselect;

	public Bms_tr_pos_hov(boolean autoselect) {
		this.autoselect = autoselect;
	}

	protected boolean autoReturn() {
		return autoselect;
	}

	protected TableModel createTablemodel() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("tranposid", "number", "送货地点ID"));
		cols.add(new DBColumnDisplayInfo("opcode", "varchar", "操作码"));
		cols.add(new DBColumnDisplayInfo("tranposname", "varchar", "送货地点"));
		return new DBTableModel(cols);
	}

	public String getDefaultsql() {
		return "select * from bms_tr_pos_def where usestatus = 1";
	}

	public String getDesc() {
		return "选择送货地点";
	}

	public Querycond getQuerycond() {
		return null;
	}
}
