/*
 * Runs the order delivery screen's commands, picked by how the command ends. The quota query
 * answers a table from the quota helper. Allocation and completion write and answer +OK. Any other
 * command executes orders. Allocation turns planned quantities into goods lines with stock
 * reservations through Sa_con_dtl_mde_dbprocess; execution gives those reservations back, turns
 * the lines into a delivery and confirms it through Bms_sales_confirm_dbprocess.confirm.
 * Completion and execution both move an order from usestatus 2 to 3. Everything runs on the
 * processor's one connection.
 */
package com.callebex.npbusi.sales.bms_sa_con;

import static com.callebex.npbusi.DbprocessHelper.nextval;
import static com.callebex.npbusi.DbprocessHelper.select;
import static com.callebex.npbusi.DbprocessHelper.update;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.DecimalHelper;
import com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_confirm_dbprocess;
import com.callebex.pubsrv.NpbusiDBHelper;

import java.sql.Connection;
import java.sql.Savepoint;
import java.util.Vector;

/**
 * The order delivery screen's commands on formal, approved sales orders:
 * <ul>
 * <li>Bms_sa_con_mde.销售订单发货销售分配 places the planned quantity (plansaplaceqty) of each open
 * line of the chosen orders on the stock of the order's storage set, the earliest expiry first, as
 * goods lines with their reservations; quota goods no further than the customer's quota.</li>
 * <li>销售订单分配:查询货品配额销售信息 answers the customer's quota of the goods.</li>
 * <li>Bms_sa_con_mde.销售订单发货订单执行 turns the unexecuted goods lines of each order into a
 * delivery made from the order (comefrom 2), confirmed as the delivery screen confirms, its stock
 * booked at once when asked (autokeep). The lines' executed quantity (accstqty) grows, a line is done
 * (usestatus 1) once it reaches the ordered one, and an order whose lines are all done is executed
 * (usestatus 3). A consignment order from the web (comefrom 2, contype 3) is moved to the customer's
 * storage instead (WebSaConCreateMvData).</li>
 * <li>Bms_sa_con_mde.销售订单完成 ends an order (usestatus 3), giving back the stock of goods lines not
 * executed.</li>
 * </ul>
 */
public class Sa_con_doc_ste_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		Connection conn = getConnection();
		String command = ((StringCommand) request.commandAt(0)).getString();
		try {
			if (command.endsWith("查询货品配额销售信息")) {
				ParamCommand pc = (ParamCommand) request.commandAt(1);
				DataCommand dc = new DataCommand();
				dc.setDbmodel(NpbusiDBHelper.getAllotqtyinfo(pc.getValue("goodsid"), pc.getValue("customid")));
				response.addCommand(new StringCommand("+OK"));
				response.addCommand(dc);
			} else if (command.endsWith("销售分配")) {
				allocate(conn, ((DataCommand) request.commandAt(1)).getDbmodel(), ((DataCommand) request.commandAt(2)).getDbmodel(),
						((StringCommand) request.commandAt(4)).getString());
				response.addCommand(new StringCommand("+OK"));
			} else if (command.endsWith("订单完成")) {
				complete(conn, ((ParamCommand) request.commandAt(1)).getValue("conid"));
				response.addCommand(new StringCommand("+OK"));
			} else {
				DataCommand dc = new DataCommand();
				dc.setDbmodel(execute(conn, ui, ((DataCommand) request.commandAt(1)).getDbmodel()));
				response.addCommand(new StringCommand("+OK"));
				response.addCommand(dc);
				response.addCommand(new StringCommand(""));
				response.addCommand(new StringCommand("0"));
			}
		} catch (Exception e) {
			// A failure in allocation or completion undoes all work on the connection, so a
			// half-done allocation leaves no goods lines or reservations; the client gets -ERROR
			// with the message instead of an exception.
			try {
				conn.rollback();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			response.addCommand(new StringCommand("-ERROR:" + e.getMessage()));
		}
		return 0;
	}

	private static void allocate(Connection conn, DBTableModel docs, DBTableModel lines, String entryid) throws Exception {
		// Stays false unless some stock row gave a quantity, so an allocation that placed nothing
		// across all orders fails as a whole, while one that placed only part of a plan succeeds.
		boolean placed = false;
		for (int d = 0; d < docs.getRowCount(); d++) {
			String conid = docs.getItemValue(d, "conid");
			String customid = select(conn, "select customid from bms_sa_con_doc where conid = ?", conid).getItemValue(0, "customid");
			for (int i = 0; i < lines.getRowCount(); i++) {
				String plan = lines.getItemValue(i, "plansaplaceqty");
				if (!conid.equals(lines.getItemValue(i, "conid")) || DecimalHelper.toDec(plan).signum() <= 0) {
					continue;
				}
				String condtlid = lines.getItemValue(i, "condtlid");
				// rest is the ordered quantity not yet placed; a done line (usestatus 1) yields no
				// row, and either that or a plan above rest fails the whole allocation.
				DBTableModel line = select(conn, "select a.goodsid, a.goodsdtlid, a.goodsqty - nvl(a.saplaceqty, 0) rest, g.goodsname from bms_sa_con_dtl a"
						+ " left join pub_goods g on g.goodsid = a.goodsid where a.condtlid = ? and nvl(a.usestatus, 0) <> 1", condtlid);
				if (line.getRowCount() == 0 || DecimalHelper.comparaDecimal(plan, line.getItemValue(0, "rest")) > 0) {
					throw new Exception("订单细单" + condtlid + "已完成或预分配数量过大");
				}
				DBTableModel quota = NpbusiDBHelper.getAllotqtyinfo(line.getItemValue(0, "goodsid"), customid);
				// The quota is read once, before placing, and checked against the whole plan: a
				// plan of 10 on a limited-sale goods with allotqty 8 fails even when stock could
				// give less.
				if ("1".equals(quota.getItemValue(0, "limitedsaleflag")) && DecimalHelper.comparaDecimal(plan, quota.getItemValue(0, "allotqty")) > 0) {
					throw new Exception("货品" + line.getItemValue(0, "goodsname") + "为配额销售货品，可用配额为" + quota.getItemValue(0, "allotqty"));
				}
				DBTableModel stock = Sa_con_dtl_mde_dbprocess.freeStock(conn, line.getItemValue(0, "goodsid"), line.getItemValue(0, "goodsdtlid"), entryid,
						docs.getItemValue(d, "sabmsstset"));
				// Takes the smaller of the plan left and the row's free stock, earliest expiry
				// first, until the plan is used up: a plan of 10 over rows with free 4 and 8 takes
				// 4, then 6. A plan beyond all free stock keeps its remainder unplaced, without
				// error.
				for (int s = 0; s < stock.getRowCount() && DecimalHelper.toDec(plan).signum() > 0; s++) {
					String take = DecimalHelper.toDec(plan).min(DecimalHelper.toDec(stock.getItemValue(s, "free"))).toPlainString();
					String id = nextval(conn, "bms_sa_con_goodsdtl_seq");
					// The goods line copies the stock row's storage, batch, lot, position and
					// status, so later lookups of its stock row by those fields find the same row.
					update(conn, "insert into bms_sa_con_goodsdtl(congoodsdtlid, condtlid, goodsid, goodsdtlid, storageid, batchid, batchno, lotid, lotno, posid,"
							+ " goodsstatusid, dtlgoodsqty, execflag) select ?, ?, goodsid, goodsdtlid, storageid, batchid, batchno, lotid, lotno, posid,"
							+ " goodsstatusid, ?, 0 from bms_st_qty where stqtyid = ?", id, condtlid, take, stock.getItemValue(s, "stqtyid"));
					Sa_con_dtl_mde_dbprocess.reserve(conn, id, stock.getItemValue(s, "stqtyid"), take);
					plan = DecimalHelper.sub(plan, take, 6);
					placed = true;
				}
				Sa_con_dtl_mde_dbprocess.place(conn, condtlid);
			}
		}
		if (!placed) {
			throw new Exception("发货保管帐集合中没有可销库存");
		}
	}

	private static void complete(Connection conn, String conid) throws Exception {
		// The usestatus = 2 condition makes this both check and change: an order that is missing
		// or not formal updates no row and is refused.
		if (update(conn, "update bms_sa_con_doc set usestatus = 3 where conid = ? and usestatus = 2", conid) == 0) {
			throw new Exception("订单不是正式状态，不能完成");
		}
		// Executed goods lines are left alone; unexecuted ones only lose their reservation and
		// stay as rows.
		DBTableModel open = select(conn, "select g.congoodsdtlid from bms_sa_con_goodsdtl g join bms_sa_con_dtl a on a.condtlid = g.condtlid"
				+ " where a.conid = ? and nvl(g.execflag, 0) <> 1", conid);
		for (int i = 0; i < open.getRowCount(); i++) {
			Sa_con_dtl_mde_dbprocess.release(conn, open.getItemValue(i, "congoodsdtlid"));
		}
	}

	/** Executes each order of the rows, each on its own: answers its conid, message and warn. */
	private static DBTableModel execute(Connection conn, Userruninfo ui, DBTableModel rows) throws Exception {
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		for (String c : new String[] { "conid", "message", "warn" }) {
			cols.add(new DBColumnDisplayInfo(c, "varchar"));
		}
		DBTableModel answer = new DBTableModel(cols);
		for (int i = 0; i < rows.getRowCount(); i++) {
			answer.appendRow();
			answer.setItemValue(i, "conid", rows.getItemValue(i, "conid"));
			// Each order gets its own savepoint, so a failing order rolls back only its own writes
			// and reports the error in its message, while the other orders stay done.
			Savepoint before = conn.setSavepoint();
			try {
				answer.setItemValue(i, "message", execute(conn, ui, rows.getItemValue(i, "conid"), rows.getItemValue(i, "autokeep")));
			} catch (Exception e) {
				conn.rollback(before);
				answer.setItemValue(i, "message", "-ERROR:" + e.getMessage());
			}
		}
		return answer;
	}

	private static String execute(Connection conn, Userruninfo ui, String conid, String autokeep) throws Exception {
		DBTableModel doc = select(conn, "select * from bms_sa_con_doc_v where conid = ? and usestatus = 2", conid);
		// A non-formal order gives no row here and falls through to the goods query, which also
		// needs usestatus 2, so it ends in the no-lines error.
		if (doc.getRowCount() > 0 && "2".equals(doc.getItemValue(0, "comefrom")) && "3".equals(doc.getItemValue(0, "contype"))) {
			WebSaConCreateMvData.creMvData(conn, ui, doc, "0", "1");
			return "+OK";
		}
		DBTableModel goods = select(conn, "select g.congoodsdtlid, g.condtlid, g.dtlgoodsqty from bms_sa_con_goodsdtl g join bms_sa_con_dtl a"
				+ " on a.condtlid = g.condtlid join bms_sa_con_doc d on d.conid = a.conid where a.conid = ? and d.usestatus = 2 and nvl(g.execflag, 0) <> 1"
				+ " order by g.congoodsdtlid", conid);
		if (goods.getRowCount() == 0) {
			throw new Exception("没有已分配未执行的明细");
		}
		String salesid = nextval(conn, "bms_sa_doc_seq");
		update(conn, "insert into bms_sa_doc(salesid, customid, salerid, salesdeptid, agentid, entryid, usestatus, approveflag, satypeid, comefrom, sa_mode,"
				+ " fix_mode, settletypeid, invtype, delivermethod, tranmethod, targetposid, midposid, memo, credate, inputmanid) select ?, customid, salerid,"
				+ " salesdeptid, agentid, entryid, 2, 1, 1, 2, sa_mode, fix_mode, settletypeid, invtype, delivermethod, tranmethod, targetposid, midposid, memo,"
				+ " sysdate, ? from bms_sa_con_doc where conid = ?", salesid, ui.getUserid(), conid);
		for (int i = 0; i < goods.getRowCount(); i++) {
			String id = goods.getItemValue(i, "congoodsdtlid");
			// goodsuseqty divides by the pack size, taking 0 or null as 1: 24 units at pack 12
			// give 2, at pack 0 give 24. sadtlidmodel keeps the order line, which
			// Sa_con_dtl_mde_dbprocess.unexecute uses to find the goods line again.
			update(conn, "insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsdtlid, goodsqty, goodsuseqty, goodsuseunit, usepacksize, priceid, unitprice,"
					+ " discount, total_line, storageid, batchid, batchno, lotid, lotno, posid, goodsstatusid, correctflag, settleflag, sadtlidmodel) select"
					+ " bms_sa_dtl_seq.nextval, ?, g.goodsid, g.goodsdtlid, g.dtlgoodsqty, g.dtlgoodsqty / nvl(nullif(a.usepacksize, 0), 1), a.goodsuseunit, a.usepacksize,"
					+ " a.priceid, a.unitprice, a.discount, round(g.dtlgoodsqty * a.unitprice, 2), g.storageid, g.batchid, g.batchno, g.lotid, g.lotno, g.posid,"
					+ " g.goodsstatusid, 0, 0, a.condtlid from bms_sa_con_goodsdtl g join bms_sa_con_dtl a on a.condtlid = g.condtlid where g.congoodsdtlid = ?", salesid, id);
			// The reservation is given back as the goods line becomes a delivery line; execflag 1
			// then keeps the line out of later executions and out of completion's releases.
			Sa_con_dtl_mde_dbprocess.release(conn, id);
			update(conn, "update bms_sa_con_goodsdtl set execflag = 1 where congoodsdtlid = ?", id);
			update(conn, "update bms_sa_con_dtl set accstqty = nvl(accstqty, 0) + ? where condtlid = ?", goods.getItemValue(i, "dtlgoodsqty"),
					goods.getItemValue(i, "condtlid"));
			// A line is done once the executed total reaches the ordered quantity: ordered 10,
			// executed 6, then 4 more gives 10 and usestatus 1.
			update(conn, "update bms_sa_con_dtl set usestatus = 1 where condtlid = ? and nvl(accstqty, 0) >= goodsqty", goods.getItemValue(i, "condtlid"));
		}
		// Confirmation runs after all lines are written; an -ERROR result becomes an exception so
		// the caller rolls this order back to its savepoint.
		String result = Bms_sales_confirm_dbprocess.confirm(conn, ui, salesid, autokeep);
		if (result.startsWith("-ERROR")) {
			throw new Exception(result.substring("-ERROR".length()));
		}
		// Lines marked invalid don't hold the order open; it ends only when every other line is
		// done.
		update(conn, "update bms_sa_con_doc a set usestatus = 3 where conid = ? and not exists(select 1 from bms_sa_con_dtl x where x.conid = a.conid"
				+ " and nvl(x.invalidflag, 0) <> 1 and nvl(x.usestatus, 0) <> 1)", conid);
		return result.startsWith("+OK") ? result : "+OK" + result;
	}
}
