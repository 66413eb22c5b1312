package com.callebex.npbusi.sacon.bms_sa_con_backexec;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.SelectHelper;

/**
 * Bms_sales_detail.取得上次销价类型信息 (goodsid, customid, entryid; the user's entry when not given):
 * the price type, its name, the unit price, the date and the quantity of the latest delivery line
 * of the goods to the customer; empty texts when there is none.
 */
public class Bms_sales_detail_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			SelectHelper sh = new SelectHelper("select a.priceid, t.pricename, a.unitprice, d.credate, a.goodsqty from bms_sa_dtl a"
					+ " join bms_sa_doc d on a.salesid = d.salesid left join pub_price_type t on a.priceid = t.priceid"
					+ " where a.goodsid = ? and d.customid = ? and d.entryid = ? order by a.salesdtlid desc");
			sh.bindParam(((StringCommand) request.commandAt(1)).getString());
			sh.bindParam(((StringCommand) request.commandAt(2)).getString());
			sh.bindParam(request.getCommandCount() > 3 ? ((StringCommand) request.commandAt(3)).getString() : ui.getEntryid());
			DBTableModel last = sh.executeSelect(getConnection(), 0, 1);
			response.addCommand(new StringCommand("+OK"));
			for (String c : new String[] { "priceid", "pricename", "unitprice", "credate", "goodsqty" }) {
				response.addCommand(new StringCommand(last.getRowCount() == 0 ? "" : last.getItemValue(0, c)));
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}
}
