package com.callebex.pubsrv.hov.pub_company_hov;

import com.callebex.np.gui.control.CMultiHov;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;

import java.util.Vector;

import javax.swing.table.TableModel;

/**
 * Stand-in for the maker's shared services (pubsrv): lookup of several companies (pub_company).
 */
public class Multi_pub_company_hov extends CMultiHov {

	protected TableModel createTablemodel() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("companyid", "number", "单位ID"));
		cols.add(new DBColumnDisplayInfo("companyopcode", "varchar", "操作码"));
		cols.add(new DBColumnDisplayInfo("companyname", "varchar", "单位名称"));
		return new DBTableModel(cols);
	}

	public String getDefaultsql() {
		return "select * from pub_company";
	}

	public String getDesc() {
		return "选择单位";
	}

	public Querycond getQuerycond() {
		return null;
	}
}
