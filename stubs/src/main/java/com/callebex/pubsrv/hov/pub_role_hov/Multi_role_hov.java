package com.callebex.pubsrv.hov.pub_role_hov;

import com.callebex.np.gui.control.CMultiHov;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;

import java.util.Vector;

import javax.swing.table.TableModel;

/**
 * Stand-in for the maker's shared services (pubsrv): lookup of several of the host's roles (np_role).
 */
public class Multi_role_hov extends CMultiHov {

	protected TableModel createTablemodel() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("roleid", "number", "角色ID"));
		cols.add(new DBColumnDisplayInfo("rolename", "varchar", "角色"));
		return new DBTableModel(cols);
	}

	public String getDefaultsql() {
		return "select * from np_role";
	}

	public String getDesc() {
		return "选择角色";
	}

	public Querycond getQuerycond() {
		return null;
	}
}
