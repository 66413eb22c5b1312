package com.callebex.pubsrv.hov.bms_sa_inv_info_hov;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;

import java.util.Vector;

import javax.swing.table.TableModel;

/**
 * Stand-in for the maker's shared services (pubsrv): lookup of the invoice information of companies
 * (bms_sa_inv_info_v); a single match is answered at once.
 */
public class Bms_sa_inv_info_hov extends CHovBase {

	protected TableModel createTablemodel() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("infoid", "number", "发票信息ID"));
		cols.add(new DBColumnDisplayInfo("companyid", "number", "单位ID"));
		cols.add(new DBColumnDisplayInfo("invname", "varchar", "开票名称"));
		cols.add(new DBColumnDisplayInfo("taxno", "varchar", "税号"));
		cols.add(new DBColumnDisplayInfo("address", "varchar", "地址"));
		cols.add(new DBColumnDisplayInfo("telephone", "varchar", "电话"));
		cols.add(new DBColumnDisplayInfo("accno", "varchar", "帐号"));
		return new DBTableModel(cols);
	}

	public String getDefaultsql() {
		return "select * from bms_sa_inv_info_v";
	}

	public String getDesc() {
		return "选择发票信息";
	}

	public Querycond getQuerycond() {
		return null;
	}
}
