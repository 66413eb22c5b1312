package com.callebex.pubsrv.hov.pub_custom_to_saler_hov;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;

import java.util.Vector;

import javax.swing.table.TableModel;

/**
 * Stand-in for the maker's shared services (pubsrv): lookup of the salers linked to customers
 * (pub_custom_to_saler_v). With autoselect, a single matching link is answered at once.
 */
public class Pub_custom_to_saler_hov extends CHovBase {
	private final boolean autoselect;

	public Pub_custom_to_saler_hov(boolean autoselect) {
		this.autoselect = autoselect;
	}

	protected boolean autoReturn() {
		return autoselect;
	}

	protected TableModel createTablemodel() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("salerid", "number", "业务员ID"));
		cols.add(new DBColumnDisplayInfo("saleropcode", "varchar", "业务员操作码"));
		cols.add(new DBColumnDisplayInfo("salername", "varchar", "业务员"));
		cols.add(new DBColumnDisplayInfo("salerdeptid", "number", "部门ID"));
		cols.add(new DBColumnDisplayInfo("salerdeptname", "varchar", "部门"));
		cols.add(new DBColumnDisplayInfo("customid", "number", "客户ID"));
		return new DBTableModel(cols);
	}

	public String getDefaultsql() {
		return "select * from pub_custom_to_saler_v";
	}

	public String getDesc() {
		return "选择业务员";
	}

	public Querycond getQuerycond() {
		Querycond cond = new Querycond();
		DBColumnDisplayInfo col = new DBColumnDisplayInfo("saleropcode", "varchar", "业务员操作码");
		col.setUppercase(true);
		cond.add(new Querycondline(cond, col));
		col = new DBColumnDisplayInfo("salername", "varchar", "业务员");
		col.setAllmatch(true);
		cond.add(new Querycondline(cond, col));
		return cond;
	}
}
