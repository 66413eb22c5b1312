/*
 * Handles the receipt screen's commands in one process method that picks its work by the text
 * after the first '.' of command 0. The save wraps the generic Npserver.save: on a formal receipt
 * it takes back what the changed lines counted, saves, and counts them again. Every other command
 * runs per row of the data command 1 and writes a message and fresh document columns back into
 * those rows. count is the single step that moves money onto a settlement line and back; save,
 * countLines and invalidLine all go through it, and lineTotals refreshes a receipt's line count
 * and written-off money afterwards.
 */
package com.callebex.npbusi.saset.bms_sa_rec;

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
import com.callebex.npserver.Npserver;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.credit.CreditBillTmp_dbprocess;

import java.sql.Connection;

/**
 * The receipt screen's commands (Bms_sa_rec_mde.*). A receipt line pays the settlement line it was
 * ticked against (bms_sa_settorec): once it counts, the settlement line's received money and quantity
 * grow (totalrecmoney, totalrecqty; recfinflag 1 when paid whole, never beyond its amount) and the debt
 * of the settlement goes down; for a prepayment the money comes off the prepayment, whose own debt is
 * the money not yet written off.
 * <ul>
 * <li>保存销售收款单: the generic save; new lines keep their settlement line; lines of a confirmed
 * receipt (a prepayment written off) count at once.</li>
 * <li>确定销售收款单: temporary receipts become formal, their lines count and their voucher is queued.</li>
 * <li>回退确定销售收款单: back to temporary, the lines no longer count.</li>
 * <li>作废预收款: a prepayment nothing was written off from is void.</li>
 * <li>作废销售收款单: lines of a formal receipt are void and no longer count; a payment of debt without
 * live lines is void.</li>
 * </ul>
 */
public class Bms_sa_rec_mde_dbprocess extends RequestProcessorAdapter {

	/**
	 * Always answers 0; any exception, including the over-payment check in count, is rethrown as a
	 * RuntimeException and so fails the whole request, while refusals are only per-row messages.
	 */
	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			String command = ((StringCommand) request.commandAt(0)).getString();
			// "Bms_sa_rec_mde.确定销售收款单" becomes "确定销售收款单"; a command without '.' stays whole, as
			// indexOf gives -1 and the substring starts at 0.
			command = command.substring(command.indexOf('.') + 1);
			// The save returns before the generic "+OK" answer below, because Npserver.save fills
			// the response itself.
			if (command.equals("保存销售收款单")) {
				save(conn, request, response);
				return 0;
			}
			DBTableModel rows = ((DataCommand) request.commandAt(1)).getDbmodel();
			for (int i = 0; i < rows.getRowCount(); i++) {
				String id = rows.getItemValue(i, "sarecid");
				String message = "+OK";
				// Refusals come back as messages, so one row that does not fit does not stop the
				// remaining rows.
				if (command.equals("确定销售收款单")) {
					message = confirm(conn, ui, id);
				} else if (command.equals("回退确定销售收款单")) {
					message = unconfirm(conn, id);
				} else if (command.equals("作废预收款")) {
					message = invalidPrepayment(conn, id);
				} else {
					message = invalidLine(conn, ui, rows.getItemValue(i, "sarecdtlid"), id);
					// The void columns are read back from the view whether or not the void
					// succeeded, so the client row shows the line's current state either way.
					DBTableModel line = select(conn, "select invalidflag, invalidmanid, invalidmanname, invalidtime from bms_sa_rec_dtl_v where sarecdtlid = ?",
							rows.getItemValue(i, "sarecdtlid"));
					copy(line, rows, i, "invalidflag", "invalidmanid", "invalidmanname", "invalidtime");
				}
				rows.setItemValue(i, "message", message);
				// Row 0 of the document view supplies the fresh values.
				DBTableModel doc = select(conn, "select * from bms_sa_rec_doc_v where sarecid = ?", id);
				for (String c : new String[] { "usestatus", "confirmmanid", "confirmmanname", "confirmdate", "total", "premoney", "oldprerecid", "dtl_lines" }) {
					// Only columns that exist in the client's model are filled; getColumnindex
					// gives a negative index for a missing one.
					if (rows.getColumnindex(c) >= 0) {
						rows.setItemValue(i, c, doc.getItemValue(0, c));
					}
				}
			}
			response.addCommand(new StringCommand("+OK"));
			// The same data command is sent back, now carrying each row's message and refreshed
			// values.
			response.addCommand(request.commandAt(1));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}

	private static void save(Connection conn, ClientRequest request, ServerResponse response) throws Exception {
		DBTableModel doc = ((DataCommand) request.commandAt(1)).getDbmodel();
		DBTableModel lines = ((DataCommand) request.commandAt(2)).getDbmodel();
		// Whether the receipt was formal (usestatus 1) is read before the save, so lines are only
		// taken back and counted again on a receipt whose lines already count.
		boolean counting = select(conn, "select 1 from bms_sa_rec_doc where sarecid = ? and usestatus = 1", doc.getItemValue(0, "sarecid")).getRowCount() > 0;
		for (int i = 0; counting && i < lines.getRowCount(); i++) {
			// Changed (2) and deleted (3) lines are taken back before Npserver.save, while the
			// stored line still holds the old amount and link. For example, a line changed from
			// 100 to 80 loses 100 here and gains 80 after the save, so the settlement line's
			// received money drops by 20.
			if ((lines.getdbStatus(i) == 2 || lines.getdbStatus(i) == 3) && lines.getItemValue(i, "sarecdtlid").length() > 0) {
				count(conn, lines.getItemValue(i, "sarecdtlid"), "-1");
			}
		}
		Npserver.save(conn, request, response);
		for (int i = 0; i < lines.getRowCount(); i++) {
			String id = lines.getItemValue(i, "sarecdtlid");
			if (lines.getdbStatus(i) == 3) {
				// A deleted line only loses its link; it was already taken back above and is not
				// counted again.
				update(conn, "delete from bms_sa_settorec where sarecdtlid = ?", id);
				continue;
			}
			// Only a new line (status 1) that names a settlement line gets a link row; without
			// one, count later finds no sasettledtlid and skips the line.
			if (lines.getdbStatus(i) == 1 && lines.getItemValue(i, "sasettledtlid").length() > 0) {
				update(conn, "insert into bms_sa_settorec(sasettledtlid, sarecdtlid) values(?, ?)",
						lines.getItemValue(i, "sasettledtlid"), id);
			}
			if (lines.getdbStatus(i) != 0) {
				// The link row's goodsqty and total_line are copied from the saved receipt line
				// for every new or changed line.
				update(conn, "update bms_sa_settorec r set (goodsqty, total_line) = (select goodsqty, total_line from bms_sa_rec_dtl d where d.sarecdtlid"
						+ " = r.sarecdtlid) where sarecdtlid = ?", id);
				if (counting) {
					count(conn, id, "1");
				}
			}
		}
		// The receipt id comes from row 0 of the document model in the response that the generic
		// save filled.
		lineTotals(conn, ((DataCommand) response.commandAt(1)).getDbmodel().getItemValue(0, "sarecid"));
	}

	/** A receipt's live lines: their count, and the money written off (premoney), for a payment of debt also its total. */
	private static void lineTotals(Connection conn, String sarecid) {
		// A line is live when invalidflag is 0 or null; both subqueries share this condition.
		String live = "from bms_sa_rec_dtl l where l.sarecid = d.sarecid and nvl(l.invalidflag, 0) = 0";
		// Only prepayments (recmethod 1) and payments of debt (3) are touched; with no live lines
		// dtl_lines is 0 and premoney is 0, because of the nvl.
		update(conn, "update bms_sa_rec_doc d set dtl_lines = (select count(*) " + live + "), premoney = (select nvl(sum(total_line), 0) " + live + ")"
				+ " where sarecid = ? and recmethod in (1, 3)", sarecid);
		// This runs after the first update, so it reads the new premoney; for example, premoney
		// 500 and recexpmoney 20 give a total of 480.
		update(conn, "update bms_sa_rec_doc set total = premoney - nvl(recexpmoney, 0) where sarecid = ? and recmethod = 3", sarecid);
	}

	/**
	 * Counts a receipt line on its settlement line (sign 1) or takes it back (-1), with the debts of the
	 * settlement and, for a prepayment, of the prepayment.
	 */
	private static void count(Connection conn, String sarecdtlid, String sign) throws Exception {
		// The inner join drops voided lines and the left join keeps lines without a link, which
		// leaves sasettledtlid empty. Either case makes count do nothing.
		DBTableModel line = select(conn, "select l.total_line, l.goodsqty, r.sasettledtlid, d.recmethod, d.sarecid"
				+ " from bms_sa_rec_dtl l join bms_sa_rec_doc d on d.sarecid = l.sarecid"
				+ " left join bms_sa_settorec r on r.sarecdtlid = l.sarecdtlid where l.sarecdtlid = ? and nvl(l.invalidflag, 0) = 0", sarecdtlid);
		if (line.getRowCount() == 0 || line.getItemValue(0, "sasettledtlid").length() == 0) {
			return;
		}
		// The signed money is rounded to 2 places; for example, total_line 150 with sign -1 gives
		// -150.00.
		String money = DecimalHelper.multi(line.getItemValue(0, "total_line"), sign, 2);
		String settledtlid = line.getItemValue(0, "sasettledtlid");
		// The quantity is signed inside the SQL (goodsqty * sign), and nvl treats a settlement
		// line with nothing received yet as 0.
		update(conn, "update bms_sa_settle_dtl set totalrecmoney = nvl(totalrecmoney, 0) + ?, totalrecqty = nvl(totalrecqty, 0) + ? * ? where sasettledtlid = ?",
				money, line.getItemValue(0, "goodsqty"), sign, settledtlid);
		// recfinflag becomes 1 on exact payment, keeps a 2, and otherwise falls back to 0, so
		// taking money back clears a 1.
		update(conn, "update bms_sa_settle_dtl set recfinflag = case when totalrecmoney = total_line then 1 when nvl(recfinflag, 0) = 2 then 2 else 0 end"
				+ " where sasettledtlid = ?", settledtlid);
		// The check runs after the update and compares absolute values, so reversing lines with
		// negative amounts are held to the same limit. For example, total_line 100 with 60
		// received, then 50 more, gives 110 and throws.
		if (select(conn, "select 1 from bms_sa_settle_dtl where sasettledtlid = ? and abs(totalrecmoney) > abs(total_line)", settledtlid).getRowCount() > 0) {
			throw new Exception("结算细单" + settledtlid + "的收款金额大于结算金额");
		}
		String date = select(conn, "select sysdate d from dual").getItemValue(0, "d");
		CreditBillTmp_dbprocess credit = new CreditBillTmp_dbprocess("BMS_SA_REC_DOC", line.getItemValue(0, "sarecid"));
		// A one-row model that pairs the receipt line with the signed money as total_line is
		// handed to the credit step.
		DBTableModel paid = select(conn, "select sarecdtlid, ? total_line from bms_sa_rec_dtl where sarecdtlid = ?", money, sarecdtlid);
		credit.genCreditBillTmp_SaRecConfirm(conn, paid, date, false);
		// A prepayment line also passes the signed money to genCreditBillTmp.
		if ("1".equals(line.getItemValue(0, "recmethod"))) {
			credit.genCreditBillTmp(conn, money, date);
		}
	}

	private static String confirm(Connection conn, Userruninfo ui, String sarecid) throws Exception {
		// Only temporary receipts (usestatus 2) are found; any other state yields the refusal
		// message instead of an exception.
		DBTableModel doc = select(conn, "select recmethod, total, premoney from bms_sa_rec_doc where sarecid = ? and usestatus = 2", sarecid);
		if (doc.getRowCount() == 0) {
			return "收款单不是临时状态，不能确定";
		}
		update(conn, "update bms_sa_rec_doc set usestatus = 1, confirmmanid = ?, confirmdate = sysdate where sarecid = ?", ui.getUserid(), sarecid);
		if ("1".equals(doc.getItemValue(0, "recmethod"))) {
			// The prepayment's total is passed negated, for example 1000 as -1000.00; unconfirm
			// and invalidPrepayment pass the total unsigned.
			new CreditBillTmp_dbprocess("BMS_SA_REC_DOC", sarecid).genCreditBillTmp(conn, DecimalHelper.sub("0", doc.getItemValue(0, "total"), 2),
					select(conn, "select sysdate d from dual").getItemValue(0, "d"));
		}
		// Every live line of the receipt is counted on its settlement line.
		countLines(conn, sarecid, "1");
		// The voucher rows take a fresh value of bms_cert_dtl_tmp_trans_seq; unconfirm deletes
		// rows of this table for the receipt.
		NpbusiDBHelper.gencerttmp(conn, sarecid, "BMS_SA_REC_DOC", "3", "3", NpbusiDBHelper.getSeqValue(conn, "bms_cert_dtl_tmp_trans_seq"));
		return "+OK";
	}

	private static void countLines(Connection conn, String sarecid, String sign) throws Exception {
		DBTableModel lines = select(conn, "select sarecdtlid from bms_sa_rec_dtl where sarecid = ? and nvl(invalidflag, 0) = 0", sarecid);
		for (int l = 0; l < lines.getRowCount(); l++) {
			count(conn, lines.getItemValue(l, "sarecdtlid"), sign);
		}
	}

	private static String unconfirm(Connection conn, String sarecid) throws Exception {
		DBTableModel doc = select(conn, "select recmethod, total from bms_sa_rec_doc where sarecid = ? and usestatus = 1", sarecid);
		// Refused when the receipt is not formal, is a cash receipt (recmethod 2), or has any line
		// with correctflag 1, 2 or 3.
		if (doc.getRowCount() == 0 || "2".equals(doc.getItemValue(0, "recmethod"))
				|| select(conn, "select 1 from bms_sa_rec_dtl where sarecid = ? and correctflag in (1, 2, 3)", sarecid).getRowCount() > 0) {
			return "收款单不是正式状态、是现收或已冲调，不能回退确定";
		}
		// The lines are taken back while the receipt is still formal, and only then is it set back
		// to temporary and its queued voucher rows removed.
		countLines(conn, sarecid, "-1");
		if ("1".equals(doc.getItemValue(0, "recmethod"))) {
			new CreditBillTmp_dbprocess("BMS_SA_REC_DOC", sarecid).genCreditBillTmp(conn, doc.getItemValue(0, "total"),
					select(conn, "select sysdate d from dual").getItemValue(0, "d"));
		}
		update(conn, "update bms_sa_rec_doc set usestatus = 2, confirmmanid = null, confirmdate = null where sarecid = ?", sarecid);
		update(conn, "delete from bms_cert_dtl_tmp where tablename = 'BMS_SA_REC_DOC' and sourceid = ?", sarecid);
		return "+OK";
	}

	private static String invalidPrepayment(Connection conn, String sarecid) throws Exception {
		// Only a prepayment that is not void and has no money written off (total_lines <= 0 in the
		// view) qualifies.
		DBTableModel doc = select(conn, "select usestatus, total from bms_sa_rec_doc_v where sarecid = ? and recmethod = 1 and usestatus <> 0 and total_lines <= 0",
				sarecid);
		if (doc.getRowCount() == 0) {
			return "不是未核销的预收款，不能作废";
		}
		// Only a formal prepayment made a credit entry when it was confirmed, so only then does
		// voiding pass the total the way unconfirm does.
		if ("1".equals(doc.getItemValue(0, "usestatus"))) {
			new CreditBillTmp_dbprocess("BMS_SA_REC_DOC", sarecid).genCreditBillTmp(conn, doc.getItemValue(0, "total"),
					select(conn, "select sysdate d from dual").getItemValue(0, "d"));
		}
		update(conn, "update bms_sa_rec_doc set usestatus = 0 where sarecid = ?", sarecid);
		return "+OK";
	}

	private static String invalidLine(Connection conn, Userruninfo ui, String sarecdtlid, String sarecid) throws Exception {
		// The line must be live and not reversed, on a formal prepayment or payment of debt.
		if (select(conn, "select 1 from bms_sa_rec_doc d join bms_sa_rec_dtl l on l.sarecid = d.sarecid where l.sarecdtlid = ? and d.usestatus = 1"
				+ " and d.recmethod in (1, 3) and nvl(l.invalidflag, 0) = 0 and nvl(l.correctflag, 0) = 0", sarecdtlid).getRowCount() == 0) {
			return "收款细单已作废、已冲调或收款单不是正式状态，不能作废";
		}
		// The line is taken back before invalidflag is set, because count ignores voided lines and
		// would otherwise find nothing to take back.
		count(conn, sarecdtlid, "-1");
		update(conn, "update bms_sa_rec_dtl set invalidflag = 1, invalidmanid = ?, invalidtime = sysdate where sarecdtlid = ?", ui.getUserid(), sarecdtlid);
		// lineTotals runs first so that dtl_lines already excludes this line when the next
		// statement tests it for 0.
		lineTotals(conn, sarecid);
		update(conn, "update bms_sa_rec_doc set usestatus = 0 where sarecid = ? and recmethod = 3 and dtl_lines = 0", sarecid);
		return "+OK";
	}
}
