package com.callebex.pirce.tools;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DecimalHelper;

import java.util.Arrays;

/**
 * Stand-in for the maker's pricing module: the exam (考核) price of goods, the entry's price of the
 * price type with wholeresaleflag 20, and the exam profit of a line against it.
 */
public class ExamPriceUtil {
	public static final String BMS = "BMS";

	public static String getExamPrice(String system, String entryid, String deptid, String goodsid) throws Exception {
		DBTableModel m = new RemotesqlHelper().doSelect("select b.price from bms_entry_goods_price b join pub_price_type a on a.priceid = b.priceid"
				+ " where a.wholeresaleflag = 20 and b.entryid = ? and b.goodsid = ?", Arrays.asList(entryid, goodsid), 0, 1);
		return m.getRowCount() == 0 ? "" : m.getItemValue(0, "price");
	}

	/** (price - exam price) × quantity; "" without an exam price. */
	public static String getExamProfit(String qty, String price, String examprice) {
		return examprice == null || examprice.length() == 0 ? "" : DecimalHelper.multi(DecimalHelper.sub(price, examprice, 6), qty, 2);
	}
}
