package com.callebex.pubsrv.hov.bms_lot_def_hov;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;

import java.util.Vector;

import javax.swing.table.TableModel;

/**
 * Stand-in for the maker's shared services (pubsrv): lookup of the lots of goods (bms_lot_def) with
 * their dates and approval data; a single match is answered at once.
 */
public class Bms_lot_def_hov extends CHovBase {

	protected TableModel createTablemodel() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("lotno", "varchar", "批号"));
		cols.add(new DBColumnDisplayInfo("proddate", "date", "生产日期"));
		cols.add(new DBColumnDisplayInfo("invaliddate", "date", "有效期至"));
		cols.add(new DBColumnDisplayInfo("approvedocno", "varchar", "批准文号"));
		cols.add(new DBColumnDisplayInfo("checkno", "varchar", "检验单号"));
		cols.add(new DBColumnDisplayInfo("killlotno", "varchar", "灭菌批号"));
		cols.add(new DBColumnDisplayInfo("killdate", "date", "灭菌日期"));
		cols.add(new DBColumnDisplayInfo("printset", "varchar", "打印设置"));
		cols.add(new DBColumnDisplayInfo("lotid", "number", "批号ID"));
		return new DBTableModel(cols);
	}

	public String getDefaultsql() {
		return "select * from bms_lot_def";
	}

	public String getDesc() {
		return "选择批号";
	}

	public Querycond getQuerycond() {
		return null;
	}
}
