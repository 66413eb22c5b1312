/*
 * Static lookups, each called with an open Connection, for salesman, delivery address, default
 * storage, goods detail, price and package data. Each binds its arguments to a parameterised
 * SelectHelper query and runs it. Any exception, including those raised for missing data, is
 * caught and printed inside the method. Callers therefore get an empty model, an empty string, or
 * null if the query itself failed, and must check the result.
 */
package com.callebex.npbusi.inf.pub;

import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SelectHelper;

import java.sql.Connection;

public class PubHelper {

	/**
	 * 查找业务员信息<br> 
	 **/
	public static DBTableModel getSalers(Connection con, String customid,
			String entryid) {
		DBTableModel model = null;
		SelectHelper qh = new SelectHelper(
				"select salerid, salerdeptid from pub_custom_to_saler_v where customid=? and entryid=?");
		qh.bindParam(customid);
		qh.bindParam(entryid);
		try {
			model = qh.executeSelect(con, 0, 1);
			// The message is only printed; the caller still receives the empty model.
			if (model.getRowCount() <= 0) {
				throw new Exception("客户业务员未维护，请维护！");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;
	}

	/**
	 * 查找送货地址
	 */
	public static String getTranpost(Connection con, String companyid,
			String entryid) {
		String tranposid = "";
		SelectHelper qh = new SelectHelper(
				"select tranposid  from bms_tr_pos_def_v where usestatus=1 and companyid=? and entryid=?");
		qh.bindParam(companyid);
		qh.bindParam(entryid);

		try {
			DBTableModel model = qh.executeSelect(con, 0, 1);
			if (model.getRowCount() <= 0) {
				throw new Exception("客户送货地址未维护，请维护！");
			}else{
				tranposid = model.getItemValue(0, "tranposid");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tranposid;
	}
	/**
	 * 查找默认保管帐<br> 
	 **/
	
	public static String getDef(Connection con) {
		String storageid = "";
		DBTableModel model = null;
		// Looks up storageid 1 only, so the result is "1" when that record exists and ""
		// otherwise.
		SelectHelper qh = new SelectHelper(
				"select storageid from  bms_st_def_v where storageid=1");

		try {
			model = qh.executeSelect(con, 0, 1);
			if (model.getRowCount() <= 0) {
				throw new Exception("未定义保管帐，请维护！");
			}else{
				storageid = model.getItemValue(0, "storageid");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return storageid;
		
	}
	
	/**
	 * 查找明细ID<br> 
	 **/
	public static DBTableModel getGoodsDtlID(Connection con, String goodsid, String packname) {
		DBTableModel model = null;
		// Selects distinct goodsid, goodsdtlid and packname triples from records with inoutflag 1
		// that match both goodsid and packname.
		SelectHelper qh = new SelectHelper(
				"select goodsid, goodsdtlid,packname from bms_st_io_dtl_unit_qry_v where inoutflag = 1 and goodsid=? and packname=? group by goodsid, goodsdtlid,packname");
		qh.bindParam(goodsid);
		qh.bindParam(packname);
		try {
			model = qh.executeSelect(con, 0, 1);
			if (model.getRowCount() <= 0) {
				model.clearAll();
				// The fallback ignores packname and matches goodsid alone in pub_goods_detail.
				qh = new SelectHelper(
						"select  goodsid, goodsdtlid, packname from pub_goods_detail where goodsid=? ");
				qh.bindParam(goodsid);
				model = qh.executeSelect(con,0,1);
			} 
		}catch (Exception e) {
			e.printStackTrace();
		}
		return model;

	}
	/**
	 *获取货品默认价格<br> 
	 **/
	public static DBTableModel getPriceID(Connection con, String goodsid) {
		DBTableModel model = null;
		// Sorted by priceid ascending, so row 0 holds the lowest priceid for the goods.
		SelectHelper qh = new SelectHelper(
				"select *  from bms_sa_goods_price_v where goodsid=?  order by priceid asc");
		qh.bindParam(goodsid);
		try {
			model = qh.executeSelect(con, 0, 1);
			if (model.getRowCount() <= 0) {
				throw new Exception("货品ID"+goodsid+"未定义价格，请维护");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return model;

	}
	/**
	 * 获取规格<br> 
	 **/
	public static String getPackName(Connection con, String goodsdtlid, String goodsid) {
		DBTableModel model =null;
		String packname ="";
		SelectHelper qh = new SelectHelper(
				"select *  from pub_goods_detail where goodsdtlid=?");
		qh.bindParam(goodsdtlid);
		try {
			model = qh.executeSelect(con,0, 1);
			if (model.getRowCount() <= 0) {
				throw new Exception("货品明细查询错误，货品ID"+goodsid );
			}else {
				// Reads the second column by index from select *, so the result depends on the
				// column order of pub_goods_detail; goodsid is used only in the error text.
				packname = model.getItemValue(0, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packname; 
		
	}

}
