/*
 * Answers two single-value lookups. The first request command names the lookup and the second
 * carries its ids. One parameter-bound select reads at most one row, and the reply is +OK followed
 * by the answer, either as a plain string or as a ParamCommand.
 */
package com.callebex.npbusi.sacon.bms_sa_con;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.SelectHelper;

/**
 * Price facts that order and delivery lines ask: 销售订单管理.检查没有是否有零售价 answers "1" when the
 * entry has a retail price (price type wholeresaleflag 13) for the goods, else "0";
 * 销售发货单管理:获取销售折扣 answers the customer's discount on the goods in the entry
 * (bms_sa_discount), 1 when none is set.
 */
public class Bms_sa_con_detail_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			String command = ((StringCommand) request.commandAt(0)).getString();
			ParamCommand pc = (ParamCommand) request.commandAt(1);
			SelectHelper sh;
			if (command.equals("销售订单管理.检查没有是否有零售价")) {
				sh = new SelectHelper("select count(*) n from bms_entry_goods_price b, pub_price_type a where a.priceid = b.priceid"
						+ " and a.wholeresaleflag = 13 and b.goodsid = ? and b.entryid = ?");
				sh.bindParam(pc.getValue("goodsid"));
				sh.bindParam(pc.getValue("entryid"));
				response.addCommand(new StringCommand("+OK"));
				// count(*) always returns one row, so only its value decides: n "0" answers "0",
				// and any other count, such as "2", answers "1".
				response.addCommand(new StringCommand("0".equals(sh.executeSelect(getConnection(), 0, 1).getItemValue(0, "n")) ? "0" : "1"));
			} else if (command.equals("销售发货单管理:获取销售折扣")) {
				sh = new SelectHelper("select discount from bms_sa_discount where goodsid = ? and customid = ? and entryid = ?");
				sh.bindParam(pc.getValue("goodsid"));
				sh.bindParam(pc.getValue("customid"));
				sh.bindParam(pc.getValue("entryid"));
				DBTableModel m = sh.executeSelect(getConnection(), 0, 1);
				ParamCommand reply = new ParamCommand();
				// With no matching row the reply carries "1" rather than an empty value; otherwise
				// it carries the stored discount text.
				reply.addParam("discount", m.getRowCount() == 0 ? "1" : m.getItemValue(0, "discount"));
				response.addCommand(new StringCommand("+OK"));
				response.addCommand(reply);
			} else {
				throw new Exception("服务器命令错误:" + command);
			}
		} catch (Exception e) {
			// Any failure, an unknown command included, is rethrown as a RuntimeException with the
			// original message and cause.
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}
}
