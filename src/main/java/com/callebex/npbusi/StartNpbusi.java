package com.callebex.npbusi;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DefaultNPParam;

/**
 * Prepares a start without the login, for the code generators and single windows: the settings of
 * RunNpClient's start, the module's context, and as the current user the first employee, in the
 * entry of the employee's department.
 */
public class StartNpbusi {
	public StartNpbusi() {
		try {
			Class.forName(RunNpClient.class.getName());
			DefaultNPParam.prodcontext = "npbusi";
			DBTableModel m = new RemotesqlHelper().doSelect("select e.employeeid, e.employeename, e.deptid, d.deptname, d.entryid, n.entryname"
					+ " from pub_employee e join pub_dept d on e.deptid = d.deptid join pub_entry n on d.entryid = n.entryid order by e.employeeid", 0, 1);
			Userruninfo ui = new Userruninfo();
			ui.setUserid(m.getItemValue(0, "employeeid"));
			ui.setUsername(m.getItemValue(0, "employeename"));
			ui.setDeptid(m.getItemValue(0, "deptid"));
			ui.setDeptname(m.getItemValue(0, "deptname"));
			ui.setEntryid(m.getItemValue(0, "entryid"));
			ui.setEntryname(m.getItemValue(0, "entryname"));
			ClientUserManager.setCurrentUser(ui);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
