package com.callebex.pubsrv.hov.bms_st_def_hov;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;

import java.util.Vector;

import javax.swing.table.TableModel;

/**
 * Stand-in for the maker's shared services (pubsrv): lookup of the storages (bms_st_def) with their
 * physical store; a single match is answered at once.
 */
public class Bms_st_def_hov extends CHovBase {

	protected TableModel createTablemodel() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("opcode", "varchar", "操作码"));
		cols.add(new DBColumnDisplayInfo("storagename", "varchar", "保管帐"));
		cols.add(new DBColumnDisplayInfo("storageid", "number", "保管帐ID"));
		cols.add(new DBColumnDisplayInfo("phystoreid", "number", "仓库ID"));
		return new DBTableModel(cols);
	}

	public String getDefaultsql() {
		return "select * from bms_st_def";
	}

	public String getDesc() {
		return "选择保管帐";
	}

	public Querycond getQuerycond() {
		return null;
	}
}
