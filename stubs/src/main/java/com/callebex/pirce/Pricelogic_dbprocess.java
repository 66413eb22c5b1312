package com.callebex.pirce;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.SelectHelper;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the maker's pricing module: 根据取价逻辑自动提取价格信息 answers the sales price of
 * goods for a customer in an entry, the customer's own price before the general one
 * (bms_sa_goods_price_v), with the entry's wholesale price as reference and discount 1; a text
 * when the goods have no price.
 */
public class Pricelogic_dbprocess extends RequestProcessorAdapter {
	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			ParamCommand pc = (ParamCommand) request.commandAt(1);
			DBTableModel price = price(getConnection(), pc.getValue("customid"), pc.getValue("goodsid"), pc.getValue("entryid"));
			response.addCommand(new StringCommand("+OK"));
			if (price.getRowCount() == 0) {
				response.addCommand(new StringCommand("没有取到价格"));
			} else {
				DataCommand dc = new DataCommand();
				dc.setDbmodel(price);
				response.addCommand(dc);
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}

	/** The price row (priceid, priceopcode, pricename, price, the reference price, discount); none when the goods have no price. */
	public static DBTableModel price(Connection conn, String customid, String goodsid, String entryid) throws SQLException {
		SelectHelper sh = new SelectHelper("select p.priceid, p.priceopcode, p.pricename, p.price, r.priceid refrencepriceid,"
				+ " r.pricename refrencepricename, r.price refrenceprice, 1 discount from bms_sa_goods_price_v p left join"
				+ " (select b.priceid, a.pricename, b.price, b.goodsid, b.entryid from bms_entry_goods_price b join pub_price_type a"
				+ " on a.priceid = b.priceid where a.wholeresaleflag = 1) r on r.goodsid = p.goodsid and r.entryid = p.entryid"
				+ " where p.goodsid = ? and p.entryid = ? and (p.customid = ? or p.customid is null) order by p.customid nulls last, p.priceid");
		sh.bindParam(goodsid);
		sh.bindParam(entryid);
		sh.bindParam(customid);
		return sh.executeSelect(conn, 0, 1);
	}
}
