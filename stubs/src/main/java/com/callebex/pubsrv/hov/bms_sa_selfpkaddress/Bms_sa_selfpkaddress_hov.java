package com.callebex.pubsrv.hov.bms_sa_selfpkaddress;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;

import java.util.Vector;

import javax.swing.table.TableModel;

/**
 * Stand-in for the maker's shared services (pubsrv): lookup of the self-pick addresses in use
 * (selfpick_address). With autoselect, a single one is answered at once.
 */
public class Bms_sa_selfpkaddress_hov extends CHovBase {
	private final boolean autoselect;

	public Bms_sa_selfpkaddress_hov(boolean autoselect) {
		this.autoselect = autoselect;
	}

	protected boolean autoReturn() {
		return autoselect;
	}

	protected TableModel createTablemodel() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("addressid", "number", "地址ID"));
		cols.add(new DBColumnDisplayInfo("addressopcode", "varchar", "操作码"));
		cols.add(new DBColumnDisplayInfo("addressname", "varchar", "自提地址"));
		return new DBTableModel(cols);
	}

	public String getDefaultsql() {
		return "select * from selfpick_address where usestatus = 1";
	}

	public String getDesc() {
		return "选择自提地址";
	}

	public Querycond getQuerycond() {
		return null;
	}
}
