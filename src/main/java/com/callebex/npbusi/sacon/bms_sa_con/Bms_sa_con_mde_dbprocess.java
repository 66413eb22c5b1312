/*
 * Runs one sales-order state change per row of the request's table, all on one connection. Each
 * helper tests the order's current state before writing and answers a message for the row. process
 * picks the helper by command name, stores the message in the row and sends the whole table back
 * after +OK. An unknown command or a failing statement ends the request with a RuntimeException
 * instead. priceCheck serves both submit modes, while confirm and invalid move agreement executed
 * quantities.
 */
package com.callebex.npbusi.sacon.bms_sa_con;

import static com.callebex.npbusi.DbprocessHelper.select;
import static com.callebex.npbusi.DbprocessHelper.update;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.npbusi.datacheck.checkprice.Npbusicheckprice;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Sales order commands (bms_sa_con_doc: usestatus 1 temporary, 2 formal; approveflag 0 initial,
 * 2 to be approved, 1 passed without approval, 3 approved). Each row of the request's table is
 * answered in the same table: its message (+OK or why not) and the new values.
 * <ul>
 * <li>销售订单提交: a temporary, unsubmitted order with lines is submitted; it needs approval when a
 * line's price lies outside the goods' price limits, the reasons kept for the approver. Asked with
 * isCommit 0, it answers the price check of the order instead.</li>
 * <li>销售订单审批: an order to be approved is approved, or sent back to the initial state.</li>
 * <li>销售订单确定 / 回退确定: temporary, submitted and approved ↔ formal; agreement lines named in
 * the request take or give back their executed quantity.</li>
 * <li>销售订单作废: lines of a formal order are voided and the order's line count and total
 * recomputed.</li>
 * </ul>
 */
public class Bms_sa_con_mde_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			String command = ((StringCommand) request.commandAt(0)).getString();
			DBTableModel rows = ((DataCommand) request.commandAt(1)).getDbmodel();
			// The third command is optional; an empty ParamCommand is used without it, so confirm
			// always has one to read.
			ParamCommand params = request.getCommandCount() > 2 ? (ParamCommand) request.commandAt(2) : new ParamCommand();
			// Rows are handled in table order. A refused row gets its reason as message and the
			// loop goes on, but an exception from any row ends the whole request.
			for (int i = 0; i < rows.getRowCount(); i++) {
				String message;
				if (command.equals("Bms_sa_con_mde.销售订单提交")) {
					message = submit(conn, rows, i);
				} else if (command.equals("Bms_sa_con_mde.销售订单审批")) {
					message = approve(conn, ui, rows, i);
				} else if (command.equals("Bms_sa_con_mde.销售订单确定")) {
					message = confirm(conn, ui, rows, i, params, true);
				} else if (command.equals("Bms_sa_con_mde.销售订单回退确定")) {
					message = confirm(conn, ui, rows, i, params, false);
				} else if (command.equals("Bms_sa_con_mde.销售订单作废")) {
					message = invalid(conn, ui, rows, i);
				} else {
					throw new Exception("服务器命令错误:" + command);
				}
				rows.setItemValue(i, "message", message);
			}
			DataCommand dc = new DataCommand();
			dc.setDbmodel(rows);
			response.addCommand(new StringCommand("+OK"));
			response.addCommand(dc);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}

	/** The lines of the order whose price lies outside the goods' limits, one a line; "" when none. */
	private static String priceCheck(Connection conn, String conid) throws SQLException {
		// Only non-voided lines are read, in condtlid order. The numbers in the text are therefore
		// positions among the live lines, not condtlids.
		DBTableModel lines = select(conn, "select a.goodsid, a.goodsname, a.unitprice, d.entryid from bms_sa_con_dtl_v a join bms_sa_con_doc d"
				+ " on a.conid = d.conid where a.conid = ? and nvl(a.invalidflag, 0) = 0 order by a.condtlid", conid);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < lines.getRowCount(); i++) {
			// Each line that fitPrice rejects adds one text line. For example, if the first and
			// third live lines fail, the result holds two lines starting 第1行 and 第3行, each ending
			// in a newline.
			if (!Npbusicheckprice.fitPrice(lines.getItemValue(i, "goodsid"), lines.getItemValue(i, "unitprice"), 2, lines.getItemValue(i, "entryid"))) {
				text.append("第").append(i + 1).append("行货品").append(lines.getItemValue(i, "goodsname")).append("单价")
						.append(lines.getItemValue(i, "unitprice")).append("超出批发最低限价与国家零售价\n");
			}
		}
		return text.toString();
	}

	private static String submit(Connection conn, DBTableModel rows, int i) throws SQLException {
		String conid = rows.getItemValue(i, "conid");
		// Any isCommit other than "1" only previews: the check text, or 价格检查通过 when it is empty,
		// goes into the row's approvememo and nothing in the database changes.
		if (!"1".equals(rows.getItemValue(i, "isCommit"))) {
			String check = priceCheck(conn, conid);
			rows.setItemValue(i, "approvememo", check.length() == 0 ? "价格检查通过" : check);
			return "+OK";
		}
		DBTableModel doc = select(conn, "select usestatus, approveflag, (select count(*) from bms_sa_con_dtl b where b.conid = a.conid"
				+ " and nvl(b.invalidflag, 0) = 0) lines from bms_sa_con_doc a where conid = ?", conid);
		// Submission needs an existing order that is temporary (usestatus 1) and untouched by
		// approval (approveflag 0). A missing order gets the same message.
		if (doc.getRowCount() == 0 || !"1".equals(doc.getItemValue(0, "usestatus")) || !"0".equals(doc.getItemValue(0, "approveflag"))) {
			return "订单不是临时未提交状态，不能提交";
		}
		// lines counts only non-voided lines, so an order whose lines are all voided is refused as
		// well.
		if ("0".equals(doc.getItemValue(0, "lines"))) {
			return "订单没有细单，不能提交";
		}
		String check = priceCheck(conn, conid);
		// An empty check means every live line fits, so the order passes without approval (1). Any
		// text makes it wait for approval (2).
		String approveflag = check.length() == 0 ? "1" : "2";
		update(conn, "update bms_sa_con_doc set approveflag = ? where conid = ?", approveflag, conid);
		// Memos from an earlier submission go first, so at most one comefrom 1 memo, holding the
		// current reasons, remains.
		update(conn, "delete from bms_sa_approve_memo where sourceid = ? and comefrom = 1", conid);
		if (check.length() > 0) {
			update(conn, "insert into bms_sa_approve_memo(memoid, sourceid, comefrom, savememo) values(bms_sa_approve_memo_seq.nextval, ?, 1, ?)",
					conid, check);
		}
		rows.setItemValue(i, "approveflag", approveflag);
		return "+OK";
	}

	private static String approve(Connection conn, Userruninfo ui, DBTableModel rows, int i) throws SQLException {
		String conid = rows.getItemValue(i, "conid");
		// Any approve value other than "1" sends the order back to approveflag 0, from where it
		// can be submitted again.
		String approveflag = "1".equals(rows.getItemValue(i, "approve")) ? "3" : "0";
		// The state test sits in the where clause, so checking and changing happen in one
		// statement. 0 rows changed means the order is missing or not pending approval, and
		// nothing is written.
		if (update(conn, "update bms_sa_con_doc set approveflag = ?, approvemanid = ?, approvedate = sysdate, approvememo = ?"
				+ " where conid = ? and approveflag = 2 and usestatus = 1", approveflag, ui.getUserid(), rows.getItemValue(i, "approvememo"), conid) == 0) {
			return "订单不是待审批状态，不能审批";
		}
		// Read back through the view to get the approver's name and the date the database set.
		DBTableModel doc = select(conn, "select approvemanname, approvedate from bms_sa_con_doc_v where conid = ?", conid);
		rows.setItemValue(i, "approveflag", approveflag);
		rows.setItemValue(i, "approvemanid", ui.getUserid());
		rows.setItemValue(i, "approvemanname", doc.getItemValue(0, "approvemanname"));
		rows.setItemValue(i, "approvedate", doc.getItemValue(0, "approvedate"));
		return "+OK";
	}

	private static String confirm(Connection conn, Userruninfo ui, DBTableModel rows, int i, ParamCommand params, boolean confirm) throws SQLException {
		String conid = rows.getItemValue(i, "conid");
		// Confirming needs a temporary order that passed (1) or was approved (3). Backing out
		// needs a formal order and also resets approveflag to 0, so the order must be submitted
		// again.
		int changed = confirm
				? update(conn, "update bms_sa_con_doc set usestatus = 2, confirmanid = ?, confirmdate = sysdate where conid = ? and usestatus = 1"
						+ " and approveflag in (1, 3)", ui.getUserid(), conid)
				: update(conn, "update bms_sa_con_doc set usestatus = 1, confirmanid = null, confirmdate = null, approveflag = 0"
						+ " where conid = ? and usestatus = 2", conid);
		if (changed == 0) {
			return confirm ? "订单不是已审批的临时状态，不能确定" : "订单不是正式状态，不能回退确定";
		}
		// Agreement lines arrive as dtlcount n, with goodsqty@k and agrcondtlid@k for k from 0 to
		// n-1. For example, dtlcount 1 and goodsqty@0 5 on an execqty of 10 give 15 when
		// confirming and 5 when backing out. A non-numeric dtlcount throws and ends the request.
		String count = params.getValue("dtlcount");
		for (int k = 0; count != null && k < Integer.parseInt(count); k++) {
			update(conn, "update bms_sa_agreement_dtl set execqty = nvl(execqty, 0) " + (confirm ? "+" : "-") + " ? where agrcondtlid = ?",
					params.getValue("goodsqty@" + k), params.getValue("agrcondtlid@" + k));
		}
		DBTableModel doc = select(conn, "select usestatus, confirmanid, confirmanname, confirmdate, approveflag from bms_sa_con_doc_v where conid = ?", conid);
		for (String c : new String[] { "usestatus", "confirmanid", "confirmanname", "confirmdate", "approveflag" }) {
			rows.setItemValue(i, c, doc.getItemValue(0, c));
		}
		return "+OK";
	}

	private static String invalid(Connection conn, Userruninfo ui, DBTableModel rows, int i) throws SQLException {
		String conid = rows.getItemValue(i, "conid");
		String condtlid = rows.getItemValue(i, "condtlid");
		if (select(conn, "select 1 from bms_sa_con_doc where conid = ? and usestatus = 2", conid).getRowCount() == 0) {
			return "订单不是正式状态，不能作废";
		}
		// The invalidflag test makes a second void of the same line change nothing, so the line's
		// quantity is taken off its agreement line only once.
		if (update(conn, "update bms_sa_con_dtl set invalidflag = 1, invalidmanid = ?, invalidtime = sysdate where condtlid = ? and conid = ?"
				+ " and nvl(invalidflag, 0) = 0", ui.getUserid(), condtlid, conid) == 0) {
			return "细单已作废";
		}
		DBTableModel line = select(conn, "select agrcondtlid, goodsqty from bms_sa_con_dtl where condtlid = ?", condtlid);
		update(conn, "update bms_sa_agreement_dtl set execqty = nvl(execqty, 0) - ? where agrcondtlid = ?", line.getItemValue(0, "goodsqty"),
				line.getItemValue(0, "agrcondtlid"));
		// dtl_lines and total are recomputed over the remaining live lines; with none left, both
		// become 0.
		update(conn, "update bms_sa_con_doc d set dtl_lines = (select count(*) from bms_sa_con_dtl a where a.conid = d.conid and nvl(a.invalidflag, 0) = 0),"
				+ " total = (select nvl(sum(total_line), 0) from bms_sa_con_dtl a where a.conid = d.conid and nvl(a.invalidflag, 0) = 0) where conid = ?",
				conid);
		DBTableModel done = select(conn, "select a.invalidflag, a.invalidmanid, a.invalidmanname, a.invalidtime, d.usestatus, d.dtl_lines, d.total"
				+ " from bms_sa_con_dtl_v a join bms_sa_con_doc d on a.conid = d.conid where a.condtlid = ?", condtlid);
		for (String c : new String[] { "invalidflag", "invalidmanid", "invalidmanname", "invalidtime", "usestatus", "dtl_lines", "total" }) {
			rows.setItemValue(i, c, done.getItemValue(0, c));
		}
		return "+OK";
	}
}
