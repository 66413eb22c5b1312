package com.callebex.pubsrv.hov.pub_employee_hov;

import com.callebex.np.gui.control.CMultiHov;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;

import java.util.Vector;

import javax.swing.table.TableModel;

/**
 * Stand-in for the maker's shared services (pubsrv): lookup of several of the employees (pub_employee).
 */
public class Multi_pub_employee_hov extends CMultiHov {

	protected TableModel createTablemodel() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("employeeid", "number", "人员ID"));
		cols.add(new DBColumnDisplayInfo("employeename", "varchar", "人员"));
		return new DBTableModel(cols);
	}

	public String getDefaultsql() {
		return "select * from pub_employee";
	}

	public String getDesc() {
		return "选择人员";
	}

	public Querycond getQuerycond() {
		return null;
	}
}
