package com.callebex.pubsrv.hov.bms_sa_set;

import com.callebex.np.gui.control.CMultiHov;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;

import java.util.Vector;

import javax.swing.table.TableModel;

/**
 * Stand-in for the maker's shared services (pubsrv): lookup of several settlement lines with their
 * settlement.
 */
public class Mulit_bms_sa_set_tick_hov extends CMultiHov {

	protected TableModel createTablemodel() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("sasettleid", "number", "结算单ID"));
		cols.add(new DBColumnDisplayInfo("sasettledtlid", "number", "结算细单ID"));
		cols.add(new DBColumnDisplayInfo("customname", "varchar", "客户"));
		cols.add(new DBColumnDisplayInfo("goodsname", "varchar", "品名"));
		cols.add(new DBColumnDisplayInfo("goodstype", "varchar", "规格"));
		cols.add(new DBColumnDisplayInfo("goodsqty", "number", "数量"));
		cols.add(new DBColumnDisplayInfo("unitprice", "number", "单价"));
		cols.add(new DBColumnDisplayInfo("total_line", "number", "金额"));
		for (String c : new String[] { "goodsid", "opcode", "goodsno", "goodsunit", "currencyname", "prodarea", "factoryid", "factoryname", "salerid",
				"saleropcode", "salername", "salesdeptid", "salesdeptname", "taxrate" }) {
			cols.add(new DBColumnDisplayInfo(c, c.endsWith("id") || c.equals("taxrate") ? "number" : "varchar", c));
		}
		return new DBTableModel(cols);
	}

	public String getDefaultsql() {
		return "select * from (select t.*, d.customid, d.customname, d.entryid, d.sa_mode, d.settype, d.usestatus, d.agentid from bms_sa_settle_dtl_v t"
				+ " join bms_sa_settle_doc_v d on d.sasettleid = t.sasettleid) s";
	}

	public String getDesc() {
		return "多选销售结算单";
	}

	public Querycond getQuerycond() {
		return null;
	}
}
