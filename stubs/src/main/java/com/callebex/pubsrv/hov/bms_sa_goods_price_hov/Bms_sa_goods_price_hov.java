package com.callebex.pubsrv.hov.bms_sa_goods_price_hov;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;

import java.util.Vector;

import javax.swing.table.TableModel;

/**
 * Stand-in for the maker's shared services (pubsrv): lookup of the sales price types of goods
 * (bms_sa_goods_price_v).
 */
public class Bms_sa_goods_price_hov extends CHovBase {
	protected TableModel createTablemodel() {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("priceid", "number", "价格类型ID"));
		cols.add(new DBColumnDisplayInfo("priceopcode", "varchar", "价格类型操作码"));
		cols.add(new DBColumnDisplayInfo("pricename", "varchar", "价格类型"));
		cols.add(new DBColumnDisplayInfo("price", "number", "单价"));
		cols.add(new DBColumnDisplayInfo("goodsid", "number", "货品ID"));
		cols.add(new DBColumnDisplayInfo("customid", "number", "客户ID"));
		return new DBTableModel(cols);
	}

	public String getDefaultsql() {
		return "select * from bms_sa_goods_price_v";
	}

	public String getDesc() {
		return "选择货品价格";
	}

	public Querycond getQuerycond() {
		Querycond cond = new Querycond();
		DBColumnDisplayInfo col = new DBColumnDisplayInfo("pricename", "varchar", "价格类型");
		col.setAllmatch(true);
		cond.add(new Querycondline(cond, col));
		return cond;
	}
}
