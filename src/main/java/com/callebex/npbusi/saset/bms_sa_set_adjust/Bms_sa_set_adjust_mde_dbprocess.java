/*
 * Serves the price-difference settlement screen with one save command and, for every other
 * command, a loop over the rows the client sent. Each row is handled on its own, and a refusal is
 * reported in that row's message column rather than thrown. Voiding works on one detail line. 确定
 * and 回退确定 work on a whole settlement: they walk its live lines to post or reverse their debt and
 * to set the adjusted flag of the line each one points at. After each row the stored state is
 * copied back into it, and the same rows go back to the client.
 */
package com.callebex.npbusi.saset.bms_sa_set_adjust;

import static com.callebex.npbusi.DbprocessHelper.copy;
import static com.callebex.npbusi.DbprocessHelper.select;
import static com.callebex.npbusi.DbprocessHelper.update;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.DecimalHelper;
import com.callebex.npbusi.saset.bms_sa_set.Bms_sa_set_mde_dbprocess;
import com.callebex.npserver.Npserver;
import com.callebex.pubsrv.credit.CreditBillTmp_dbprocess;

import java.sql.Connection;

/**
 * Price-difference settlements (settype 2, Bms_sa_set_adjust_mde.*): saved by the generic save with
 * their total and dtl_lines; 确定 makes them formal, each line a debt of its own and the settlement
 * line it adjusts (oldsasettledtlid) marked adjusted (adjstflag 1); 回退确定 undoes that while no money
 * was received; 作废 voids temporary lines that are not received, a settlement without live lines is void.
 */
public class Bms_sa_set_adjust_mde_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			String command = ((StringCommand) request.commandAt(0)).getString();
			if (command.endsWith("保存销售结算补差单")) {
				Npserver.save(conn, request, response);
				// The saved master comes back as the response's second command, and only its row 0
				// receives the recounted total and line count.
				DBTableModel master = ((DataCommand) response.commandAt(1)).getDbmodel();
				DBTableModel totals = Bms_sa_set_mde_dbprocess.totals(conn, master.getItemValue(0, "sasettleid"));
				master.setItemValue(0, "total", totals.getItemValue(0, "total"));
				master.setItemValue(0, "dtl_lines", totals.getItemValue(0, "dtl_lines"));
				return 0;
			}
			DBTableModel rows = ((DataCommand) request.commandAt(1)).getDbmodel();
			// One database timestamp is read per request, so every credit entry posted in this
			// call carries the same date.
			String date = select(conn, "select sysdate d from dual").getItemValue(0, "d");
			for (int i = 0; i < rows.getRowCount(); i++) {
				String id = rows.getItemValue(i, "sasettleid");
				String message = "+OK";
				if (command.endsWith("作废销售结算补差单")) {
					String line = rows.getItemValue(i, "sasettledtlid");
					// The update matches only a live, unreceived line of a temporary settlement
					// (usestatus 2), so zero rows covers all three refusals with one message.
					if (update(conn, "update bms_sa_settle_dtl t set invalidflag = 1, invalidmanid = ?, invalidtime = sysdate where sasettledtlid = ?"
							+ " and nvl(invalidflag, 0) = 0 and nvl(totalrecmoney, 0) = 0 and exists(select 1 from bms_sa_settle_doc d"
							+ " where d.sasettleid = t.sasettleid and d.usestatus = 2)", ui.getUserid(), line) == 0) {
						message = "细单已作废、已收款或单据不是临时状态，不能作废";
					} else {
						// Its result is not used here; it runs before the next statement, whose
						// dtl_lines = 0 test makes a settlement with no live lines left void
						// (usestatus 0).
						Bms_sa_set_mde_dbprocess.totals(conn, id);
						update(conn, "update bms_sa_settle_doc set usestatus = 0 where sasettleid = ? and dtl_lines = 0", id);
					}
					// This runs after success and refusal alike, so the client row shows the
					// stored state of the line and its settlement either way.
					DBTableModel now = select(conn, "select t.invalidflag, t.invalidmanid, t.invalidmanname, t.invalidtime, d.usestatus, d.dtl_lines, d.total"
							+ " from bms_sa_settle_dtl_v t join bms_sa_settle_doc d on d.sasettleid = t.sasettleid where t.sasettledtlid = ?", line);
					copy(now, rows, i, "invalidflag", "invalidmanid", "invalidmanname", "invalidtime", "usestatus", "dtl_lines", "total");
				} else {
					boolean confirm = !command.contains("回退");
					// Rollback is refused if any line of the settlement, void or not, has money
					// received. The status update then moves 2 to 1 on confirm and 1 to 2 on
					// rollback, only for settype 2, stamping or clearing the confirmer; parameters
					// bind as new status, confirmer, id, expected status.
					if (!confirm && select(conn, "select 1 from bms_sa_settle_dtl where sasettleid = ? and nvl(totalrecmoney, 0) <> 0", id).getRowCount() > 0) {
						message = "补差单已收款，不能回退确定";
					} else if (update(conn, "update bms_sa_settle_doc set usestatus = ?, confirmmanid = ?, confirmdate = " + (confirm ? "sysdate" : "null")
							+ " where sasettleid = ? and usestatus = ? and settype = 2", confirm ? "1" : "2", confirm ? ui.getUserid() : "", id,
							confirm ? "2" : "1") == 0) {
						// Zero rows means the settlement was not in the expected state or is not a
						// price-difference settlement.
						message = confirm ? "补差单不是临时状态，不能确定" : "补差单不是正式状态，不能回退确定";
					} else {
						// Only live lines carry debt; rollback posts the negated total, e.g.
						// total_line 120.50 becomes -120.50, cancelling the entry made at confirm.
						DBTableModel lines = select(conn, "select sasettledtlid, total_line, oldsasettledtlid from bms_sa_settle_dtl where sasettleid = ?"
								+ " and nvl(invalidflag, 0) = 0", id);
						for (int l = 0; l < lines.getRowCount(); l++) {
							new CreditBillTmp_dbprocess("BMS_SA_SETTLE_DTL", lines.getItemValue(l, "sasettledtlid")).genCreditBillTmp(conn,
									confirm ? lines.getItemValue(l, "total_line") : DecimalHelper.sub("0", lines.getItemValue(l, "total_line"), 2), date);
							// The flag goes on the line this one points at through
							// oldsasettledtlid, not on the line itself: 1 on confirm, 0 on
							// rollback.
							update(conn, "update bms_sa_settle_dtl set adjstflag = ? where sasettledtlid = ?", confirm ? "1" : "0",
									lines.getItemValue(l, "oldsasettledtlid"));
						}
					}
					copy(select(conn, "select usestatus, confirmmanid, confirmmanname, confirmdate from bms_sa_settle_doc_v where sasettleid = ?", id), rows, i,
							"usestatus", "confirmmanid", "confirmmanname", "confirmdate");
				}
				rows.setItemValue(i, "message", message);
			}
			// The reply is +OK plus the request's own row model, now carrying messages and
			// refreshed columns.
			response.addCommand(new StringCommand("+OK"));
			response.addCommand(request.commandAt(1));
		} catch (Exception e) {
			// A database error ends the whole request, unlike the per-row refusals above.
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}
}
