package com.callebex.npbusi.datacheck.checkprice;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DecimalHelper;

import java.util.Arrays;

/**
 * Price limits of goods: a sales price must lie between the entry's wholesale price of the goods
 * (price type with wholeresaleflag 1) and its retail price (wholeresaleflag 13); a limit that is not
 * defined does not bind.
 */
public class Npbusicheckprice {
	public static boolean fitPrice(String goodsid, String unitprice, int type, String entryid) {
		try {
			DBTableModel limits = new RemotesqlHelper().doSelect("select a.wholeresaleflag, b.price from pub_price_type a, bms_entry_goods_price b"
					+ " where a.priceid = b.priceid and a.wholeresaleflag in (1, 13) and b.goodsid = ? and b.entryid = ?", Arrays.asList(goodsid, entryid), 0,
					Integer.MAX_VALUE - 1);
			for (int i = 0; i < limits.getRowCount(); i++) {
				int c = DecimalHelper.comparaDecimal(unitprice, limits.getItemValue(i, "price"));
				if ("1".equals(limits.getItemValue(i, "wholeresaleflag")) ? c < 0 : c > 0) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
