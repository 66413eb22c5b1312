package com.callebex.pubsrv.bms_wf_instance_qry;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;

import java.util.Vector;

import javax.swing.table.TableModel;

/**
 * Stand-in for the maker's shared services (pubsrv): the list of workflow submissions
 * (bms_wf_instance) of a document.
 */
public class Bms_wf_instance_qry_hov extends CHovBase {
	protected TableModel createTablemodel() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("tablename", "varchar", "表名"));
		cols.add(new DBColumnDisplayInfo("pkcolname", "varchar", "主键"));
		cols.add(new DBColumnDisplayInfo("pkvalue", "varchar", "单据ID"));
		cols.add(new DBColumnDisplayInfo("inputmanid", "number", "送审人ID"));
		cols.add(new DBColumnDisplayInfo("credate", "date", "送审时间"));
		return new DBTableModel(cols);
	}

	protected boolean autoReturn() {
		return false;
	}

	public String getDefaultsql() {
		return "select * from bms_wf_instance";
	}

	public String getDesc() {
		return "查看审批流";
	}

	public Querycond getQuerycond() {
		return null;
	}
}
