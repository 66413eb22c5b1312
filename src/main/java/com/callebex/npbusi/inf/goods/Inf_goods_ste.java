/*
 * Backs the goods matching grid over hrp_goods_v, limited to the current user's entryid. Choosing
 * a goods name on a row stamps the operator and date, sets the package ratio to 1, opens a sales
 * price lookup and then a purchase price lookup, stores the priceid from row 0 of each, and saves
 * at once. getHovOtherWheres gives the same filters to lookups opened from a column, and sqlValue
 * formats every row value placed into that SQL.
 */
package com.callebex.npbusi.inf.goods;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npbusi.inf.hov.Zx_su_price_type_hov;
import com.callebex.npx.ste.CSteModelAp;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.hov.bms_sa_goods_price_hov.Bms_sa_goods_price_hov;

import java.awt.HeadlessException;

/**
 * 货品对码
 **/
public class Inf_goods_ste extends CSteModelAp {
	
	public Inf_goods_ste(CFrame frame) throws HeadlessException {
		super(frame, "货品对码");
	}
	
	public String getTablename() {
		return "hrp_goods_v";
	}


	public String getSaveCommandString() {
		return "com.callebex.npbusi.inf.goods.Inf_goods_ste.保存货品对码";
	}
	
	/**
	 * Only a goodsname change runs this chain, and the save comes after both price ids are set;
	 * the base handler still runs for every column.
	 */
	protected void on_itemvaluechange(int row, String colname, String value) {
		if (colname.equals("goodsname")) {
			setItemValue(row, "operatingid", ClientUserManager.getCurrentUser().getUserid());
			setItemValue(row, "operatingperson", ClientUserManager.getCurrentUser().getUsername());
			setItemValue(row, "operatingmac", ClientUserManager.getCurrentUser().getMac());
			setItemValue(row, "operdate", NpbusiDBHelper.getSysdate());
			setItemValue(row, "baseratio", "1");//默认包装系数1
			
			setItemValue(row, "priceid", "");
			getItemValue(row, "goodsid");
			getItemValue(row, "yljgbm");
			
			Bms_sa_goods_price_hov hov = new Bms_sa_goods_price_hov();
			// Sales prices for the row's yljgbm or with no customid, fixed to entryid 1; for
			// example, yljgbm ABC and goodsid 42 give customid = 'ABC' and goodsid = 42.
			String lastSQL = " ((customid is null or customid = "+sqlValue(getItemValue(row, "yljgbm"))+") and goodsid = "+sqlValue(getItemValue(row, "goodsid"))+" and entryid=1)";
			hov.setOtherwheres(lastSQL);
			DBTableModel model = hov.showDialog(null, "选择货品价格");
			setItemValue(row, "priceid", model.getItemValue(0, "priceid"));
			
			Zx_su_price_type_hov suhov = new Zx_su_price_type_hov();
			String sulastSQL = "workflag =6 and goodsid="+sqlValue(getItemValue(row, "goodsid"))+" and entryid="+ClientUserManager.getCurrentUser().getEntryid();
			suhov.setOtherwheres(sulastSQL);
			DBTableModel sumodel = suhov.showDialog(null, "选择货品采购价格");
			setItemValue(row, "supriceid", sumodel.getItemValue(0, "priceid"));
			
			doSave();
		}
		super.on_itemvaluechange(row, colname, value);
	}
	@Override
	public String getHovOtherWheres(int row, String colname) {

		if (colname.equals("goodsid")){
			// nvl maps a null goodsid to 0 because one null in a NOT IN list makes the condition
			// match no rows; goods already matched for this yljgbm are hidden.
			return "goodsid not in(select  nvl(goodsid,0) goodsid from hrp_goods where yljgbm="+sqlValue(getItemValue(row, "yljgbm"))+" )";
		} else if (colname.equals("priceid")) {
			// 提示货品需要先维护
			if (getItemValue(row, "goodsid").equals("")) {
				warnMessage("提示", "货品未选择，请先对照货品！！");
				// The condition is always false, so the lookup lists nothing until goods are
				// chosen.
				return "1>2";
			} else
			return " ((customid is null or customid = "+sqlValue(getItemValue(row, "yljgbm"))+") and goodsid = "+sqlValue(getItemValue(row, "goodsid"))+" and entryid=1)";
		}else if(colname.equals("supriceid")){
			// 提示货品需要先维护
			if (getItemValue(row, "goodsid").equals("")) {
				warnMessage("提示", "货品未选择，请先对照货品！！");
				return "1>2";
			}else{
			return "( workflag =6 and goodsid="+sqlValue(getItemValue(row, "goodsid"))+" and entryid="+ClientUserManager.getCurrentUser().getEntryid()+")";}
		}else
			return super.getHovOtherWheres(row, colname);
	}
	
	private static String sqlValue(String value) {
		if (value == null) {
			return "null";
		}
		// Numbers pass unquoted, such as 42 or -3.5, and null becomes the SQL word null; other
		// text is quoted with inner quotes doubled, so it's becomes 'it''s'.
		if (value.matches("-?\\d+(\\.\\d+)?")) {
			return value;
		}
		return "'" + value.replace("'", "''") + "'";
	}
	
	protected String getOtherWheres() {
		String entryid = ClientUserManager.getCurrentUser().getEntryid();
		return " entryid="+entryid;
	}
}
