/*
 * Handles web-order commands chosen by the first request command. Each branch reads its ids from a
 * comma-separated string or a ParamCommand. It moves web_sa_con_doc and web_sa_con_dtl rows
 * between states with guarded updates, and throws when a row is not in the expected state.
 * Sales-order creation calls createOrder once per ';'-separated group. createOrder inserts a
 * bms_sa_con_doc, copies each named web line into bms_sa_con_dtl at the pricing logic's price,
 * marks the web line used, recomputes the web order's state and then totals the new order.
 */
package com.callebex.npbusi.sacon.bms_sa_con.weborder;

import static com.callebex.npbusi.DbprocessHelper.select;
import static com.callebex.npbusi.DbprocessHelper.update;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.DecimalHelper;
import com.callebex.npbusi.inf.pub.PubHelper;
import com.callebex.pirce.Pricelogic_dbprocess;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * Web order commands (web_sa_con_doc.usestatus: 1 entered, 3 business approval pending, 5 finance
 * approval pending, 4 and 7 approved, 6 sent back, 8 not passed, 12 partly and 13 wholly made into
 * sales orders):
 * <ul>
 * <li>Web_sa_con.送审: entered orders go to the state of the approval mode (1: business then
 * finance, 3: business only → 3; 4: finance only → 5; else no approval → 7); a line without an
 * approved quantity is approved as ordered (approvenum = goodsqty).</li>
 * <li>Web_sa_con_mde.业务审批 / 财务审批: appFlag 1 passes (business: to 5 when finance follows
 * in mode 1, else 7; finance: 4), 2 does not pass (8), 3 sends back (6); each approval is recorded
 * (web_sa_con_app); answers the new state.</li>
 * <li>Web_sa_con_mde.中止: open lines are stopped (3).</li>
 * <li>Web_sa_con.创建销售订单: each group customer_storage_entry_position_type__lines becomes one
 * temporary sales order of those lines, priced by the pricing logic; the lines are marked used.</li>
 * <li>网上订单更新保管帐 / 网上订单更新货品明细: the storage of an order and its lines, the goods
 * detail of a line.</li>
 * </ul>
 */
public class Web_sa_con_mde_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			String command = ((StringCommand) request.commandAt(0)).getString();
			if (command.equals("Web_sa_con.送审")) {
				String mode = ((StringCommand) request.commandAt(2)).getString();
				// The third command holds the approval mode: "1" and "3" go to 3, "4" goes to 5,
				// and any other value, an empty one included, goes to 7.
				String status = mode.equals("1") || mode.equals("3") ? "3" : mode.equals("4") ? "5" : "7";
				// Each id must be entered (1) or sent back (6). The first id that is not stops the
				// request, after the earlier ids have already been updated.
				for (String id : ((StringCommand) request.commandAt(1)).getString().split(",")) {
					if (update(conn, "update web_sa_con_doc set usestatus = ? where websacondocid = ? and usestatus in (1, 6)", status, id) == 0) {
						throw new Exception("网上订单" + id + "不是正式或驳回状态，不能送审");
					}
					// Only lines without an approved quantity get one, so quantities set earlier
					// survive a resubmission.
					update(conn, "update web_sa_con_dtl set approvenum = goodsqty where websacondocid = ? and approvenum is null", id);
				}
				response.addCommand(new StringCommand("+OK"));
			} else if (command.equals("Web_sa_con_mde.业务审批") || command.equals("Web_sa_con_mde.财务审批")) {
				ParamCommand pc = (ParamCommand) request.commandAt(1);
				boolean business = command.equals("Web_sa_con_mde.业务审批");
				String appFlag = pc.getValue("appFlag");
				// appFlag "1" passes: business approval goes to 5 when flag is "1" and to 7
				// otherwise, and finance approval goes to 4. "2" gives 8, and any other value
				// gives 6. For example, business with appFlag 1 and flag 0 gives 7.
				String status = "1".equals(appFlag) ? (business ? ("1".equals(pc.getValue("flag")) ? "5" : "7") : "4") : "2".equals(appFlag) ? "8" : "6";
				for (String id : pc.getValue("websacondocids").split(",")) {
					// Business approval acts only on orders in state 3, finance approval only on
					// orders in state 5.
					if (update(conn, "update web_sa_con_doc set usestatus = ? where websacondocid = ? and usestatus = ?", status, id, business ? "3" : "5") == 0) {
						throw new Exception("网上订单" + id + (business ? "不是业务待审批状态" : "不是财务待审批状态"));
					}
					update(conn, "insert into web_sa_con_app(appid, websacondocid, appkind, appflag, approvememo, approvemanid, approvedate)"
							+ " values(web_sa_con_app_seq.nextval, ?, ?, ?, ?, ?, sysdate)", id, business ? "业务审批" : "财务审批", appFlag,
							pc.getValue("approvememo"), ui.getUserid());
				}
				response.addCommand(new StringCommand("+OK"));
				response.addCommand(new StringCommand(status));
			} else if (command.equals("Web_sa_con_mde.中止")) {
				String status = "";
				for (String id : ((ParamCommand) request.commandAt(1)).getValue("websacondtlids").split(",")) {
					// Only lines with no usestatus yet are stopped; lines that already carry a
					// state are left as they are.
					update(conn, "update web_sa_con_dtl set usestatus = 3 where websacondtlid = ? and usestatus is null", id);
					// status is overwritten for each line, so the reply carries the order state of
					// the last listed line. The order row itself is not changed here.
					status = select(conn, "select d.usestatus from web_sa_con_doc d join web_sa_con_dtl a on a.websacondocid = d.websacondocid"
							+ " where a.websacondtlid = ?", id).getItemValue(0, "usestatus");
				}
				response.addCommand(new StringCommand("+OK"));
				response.addCommand(new StringCommand("中止成功"));
				response.addCommand(new StringCommand(status));
			} else if (command.equals("Web_sa_con.创建销售订单")) {
				List<String> conids = new ArrayList<String>();
				// Blank groups, such as the one after a trailing ';', are skipped. Each other
				// group yields one order id, and the reply joins the ids with commas.
				for (String group : ((StringCommand) request.commandAt(1)).getString().split(";")) {
					if (group.trim().length() > 0) {
						conids.add(createOrder(conn, ui, group));
					}
				}
				response.addCommand(new StringCommand("+OK"));
				response.addCommand(new StringCommand(String.join(",", conids)));
			} else if (command.equals("网上订单更新保管帐")) {
				ParamCommand pc = (ParamCommand) request.commandAt(1);
				update(conn, "update web_sa_con_doc set storageid = ? where websacondocid = ?", pc.getValue("storageid"), pc.getValue("websacondocid"));
				update(conn, "update web_sa_con_dtl set storageid = ? where websacondocid = ?", pc.getValue("storageid"), pc.getValue("websacondocid"));
				response.addCommand(new StringCommand("+OK"));
			} else if (command.equals("网上订单更新货品明细")) {
				ParamCommand pc = (ParamCommand) request.commandAt(1);
				update(conn, "update web_sa_con_dtl set goodsdtlid = ? where websacondtlid = ?", pc.getValue("goodsdtlid"), pc.getValue("websacondtlid"));
				response.addCommand(new StringCommand("+OK"));
			} else {
				throw new Exception("服务器命令错误:" + command);
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}

	/** Makes the sales order of one group "customer_storage_entry_position_type__line[@detail],…," (the position may be empty); answers its id. */
	private static String createOrder(Connection conn, Userruninfo ui, String group) throws Exception {
		// Everything before the last "__" is the key, and split with limit -1 keeps empty fields.
		// For example, "101_7_1__2__55@9,56," gives the key fields 101, 7, 1, "", 2 and the items
		// "55@9", "56" and an empty one.
		String[] key = group.substring(0, group.lastIndexOf("__")).split("_", -1);
		String customid = key[0], storageid = key[1], entryid = key[2], tranposid = key[3];
		// The first saler row, if any, gives salerid and salerdeptid; with none, both are written
		// as empty strings.
		DBTableModel salers = PubHelper.getSalers(conn, customid, entryid);
		String conid = select(conn, "select bms_sa_con_doc_seq.nextval id from dual").getItemValue(0, "id");
		// The new order is temporary (usestatus 1) and unsubmitted (approveflag 0), the states the
		// sales-order submit command requires.
		update(conn, "insert into bms_sa_con_doc(conid, usestatus, approveflag, printflag, sa_mode, fix_mode, settletypeid, entryid, inputmanid,"
				+ " credate, assessdate, validbegindate, validenddate, signdate, customid, salerid, salesdeptid, storageid, targetposid)"
				+ " values(?, 1, 0, 0, 1, 1, 1, ?, ?, sysdate, sysdate, sysdate, sysdate, sysdate, ?, ?, ?, ?, ?)", conid, entryid, ui.getUserid(),
				customid, salers == null || salers.getRowCount() == 0 ? "" : salers.getItemValue(0, "salerid"),
				salers == null || salers.getRowCount() == 0 ? "" : salers.getItemValue(0, "salerdeptid"), storageid, tranposid);
		for (String item : group.substring(group.lastIndexOf("__") + 2).split(",")) {
			if (item.trim().length() == 0) {
				continue;
			}
			// An item is a websacondtlid, optionally followed by @ and a goods detail id that
			// replaces the line's own goodsdtlid.
			String[] parts = item.split("@");
			// Writing creflag onto itself changes nothing, but it takes the web line's row lock. A
			// concurrent creation of the same line waits here and then finds creflag 1 in the next
			// select.
			update(conn, "update web_sa_con_dtl set creflag = creflag where websacondtlid = ?", parts[0]);
			// qty is the approved quantity, or the ordered one when none was approved, less
			// fhgoodsqty. For example, approvenum null, goodsqty 10 and fhgoodsqty 3 give 7.
			DBTableModel line = select(conn, "select websacondocid, goodsid, goodsdtlid, nvl(approvenum, goodsqty) - nvl(fhgoodsqty, 0) qty"
					+ " from web_sa_con_dtl where websacondtlid = ? and nvl(creflag, 0) <> 1", parts[0]);
			if (line.getRowCount() == 0) {
				throw new Exception("网上订单细单" + parts[0] + "已生成销售订单");
			}
			String goodsid = line.getItemValue(0, "goodsid");
			DBTableModel price = Pricelogic_dbprocess.price(conn, customid, goodsid, entryid);
			String unitprice = price.getRowCount() == 0 ? "" : price.getItemValue(0, "price");
			String qty = line.getItemValue(0, "qty");
			// goodsqty, goodsuseqty and webgoodsqty all take qty, and both unit prices take the
			// found price, which is empty when there is no price row. total_line comes from
			// DecimalHelper.multi of qty and price with 2 as its third argument.
			update(conn, "insert into bms_sa_con_dtl(condtlid, conid, goodsid, goodsdtlid, goodsqty, goodsuseqty, webgoodsqty, priceid, unitprice,"
					+ " oldunitprice, discount, total_line, invalidflag, websourceid, websourcedocid) values(bms_sa_con_dtl_seq.nextval, ?, ?, ?, ?, ?, ?, ?,"
					+ " ?, ?, 1, ?, 0, ?, ?)", conid, goodsid, parts.length > 1 ? parts[1] : line.getItemValue(0, "goodsdtlid"), qty, qty, qty,
					price.getRowCount() == 0 ? "" : price.getItemValue(0, "priceid"), unitprice, unitprice, DecimalHelper.multi(qty, unitprice, 2),
					parts[0], line.getItemValue(0, "websacondocid"));
			update(conn, "update web_sa_con_dtl set creflag = 1 where websacondtlid = ?", parts[0]);
			// Recomputed after each line: the web order is 12 while any of its lines is neither
			// used (creflag 1) nor given a usestatus, and 13 otherwise.
			update(conn, "update web_sa_con_doc d set usestatus = case when exists(select 1 from web_sa_con_dtl a where a.websacondocid = d.websacondocid"
					+ " and nvl(a.creflag, 0) <> 1 and a.usestatus is null) then 12 else 13 end where websacondocid = ?", line.getItemValue(0, "websacondocid"));
		}
		// The count and total run over all lines of the new order, since every one was just
		// inserted with invalidflag 0.
		update(conn, "update bms_sa_con_doc d set dtl_lines = (select count(*) from bms_sa_con_dtl a where a.conid = d.conid),"
				+ " total = (select nvl(sum(total_line), 0) from bms_sa_con_dtl a where a.conid = d.conid) where conid = ?", conid);
		return conid;
	}
}
