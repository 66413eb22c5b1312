/*
 * Handles the settlement screens' commands in one process method chosen by the text after the
 * first '.' of command 0. A settlement line is tied to the delivery line it settles by a
 * bms_sa_doctoset row, and place adds or removes the line's quantity and money on that delivery
 * line through the link. save, invalid and red all keep this in step. totals recomputes a
 * settlement's total and line count from its live lines after save and after a void. Confirmation
 * runs each document under its own savepoint, and for a single document spreads money taken at
 * once over its open lines.
 */
package com.callebex.npbusi.saset.bms_sa_set;

import static com.callebex.npbusi.DbprocessHelper.nextval;
import static com.callebex.npbusi.DbprocessHelper.copy;
import static com.callebex.npbusi.DbprocessHelper.select;
import static com.callebex.npbusi.DbprocessHelper.update;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.NVPair;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.DecimalHelper;
import com.callebex.npbusi.datacheck.checkprice.Npbusicheckprice;
import com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_confirm_dbprocess;
import com.callebex.npserver.Npserver;

import java.sql.Connection;

/**
 * The settlement screens' commands (Bms_sa_set_mde.*):
 * <ul>
 * <li>保存销售结算单: the generic save, each line then placed on the delivery line it settles
 * (bms_sa_doctoset, and the line's settleqty and settlemoney), never beyond the delivered quantity;
 * the document's total and dtl_lines follow its live lines.</li>
 * <li>销售结算单确定 confirms temporary settlements as the daily timer does, once asked again ("Again")
 * when a price lies outside the goods' lowest wholesale and national retail price; money taken at once
 * (立即收款) goes to the settlement's lines as received: from a prepayment (its premoney) or as a cash
 * receipt (bms_sa_rec_doc recmethod 2).</li>
 * <li>销售结算单回退确定 takes a confirmed settlement back to temporary unless money was received on
 * it.</li>
 * <li>销售结算单作废 voids lines neither received nor reversed and frees their delivery lines; a
 * document without live lines is void.</li>
 * <li>红冲 makes a temporary settlement of the negated lines of one (the lines reversing, correctflag
 * 2; the originals reversed, 1), which frees the delivery lines again.</li>
 * <li>导出金穗 / 导出金税 answer the text of the documents or lines for the tax system (tab-separated:
 * an H line a document with the customer's invoice information, an L line a settlement line) and flag
 * them exported; 清除导出标志 clears the flag; 销售发票导入 writes invoice numbers to lines.</li>
 * </ul>
 */
public class Bms_sa_set_mde_dbprocess extends RequestProcessorAdapter {

	/**
	 * Always answers 0; exceptions are rethrown as RuntimeException and fail the whole request,
	 * while confirm, unconfirm and invalid report refusals per row.
	 */
	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			String command = ((StringCommand) request.commandAt(0)).getString();
			// "Bms_sa_set_mde.红冲" becomes "红冲"; a command without '.' is kept whole.
			command = command.substring(command.indexOf('.') + 1);
			if (command.equals("保存销售结算单")) {
				save(conn, request, response);
				return 0;
			}
			// rows is null when command 1 is not a data command, as with 红冲 (parameters) and the
			// exports (text).
			DataCommand rows = request.getCommandCount() > 1 && request.commandAt(1) instanceof DataCommand ? (DataCommand) request.commandAt(1) : null;
			if (command.equals("销售结算单确定")) {
				// When command 4 is "true", one price outside its range sends back "Again" with
				// the rows unchanged and confirms nothing; a request whose command 4 is anything
				// else skips the check.
				if ("true".equals(((StringCommand) request.commandAt(4)).getString()) && !pricesFit(conn, rows.getDbmodel())) {
					response.addCommand(new StringCommand("Again"));
					response.addCommand(rows);
					return 0;
				}
				// Command 2 holds the 立即收款 rows that receive spreads over the settlement's lines.
				confirm(conn, ui, rows.getDbmodel(), ((DataCommand) request.commandAt(2)).getDbmodel());
			} else if (command.equals("销售结算单回退确定")) {
				unconfirm(conn, rows.getDbmodel());
			} else if (command.equals("销售结算单作废")) {
				invalid(conn, ui, rows.getDbmodel());
			} else if (command.equals("红冲")) {
				ParamCommand pc = (ParamCommand) request.commandAt(1);
				// Only the settlement id and the input man are taken from the parameters; the
				// answer is a bare "+OK", since rows is null here.
				red(conn, pc.getValue("sasettleid"), pc.getValue("inputmanid"));
			} else if (command.equals("清除导出标志")) {
				for (NVPair p : ((ParamCommand) request.commandAt(2)).getNvpairs()) {
					// A pair whose name starts with "sasettleid" clears the flag on every line of
					// that document; any other name treats the value as a line id.
					update(conn, "update bms_sa_settle_dtl set taxflag = 0 where " + (p.getName().startsWith("sasettleid") ? "sasettleid" : "sasettledtlid")
							+ " = ?", p.getValue());
				}
			} else if (command.equals("销售发票导入")) {
				DBTableModel m = rows.getDbmodel();
				for (int i = 0; i < m.getRowCount(); i++) {
					// An update that matches no line throws, so the whole import fails and no
					// later row is written.
					if (update(conn, "update bms_sa_settle_dtl set invdate = to_date(?, 'yyyy-mm-dd'), invno = ?, invcode = ? where sasettledtlid = ?",
							m.getItemValue(i, "invdate"), m.getItemValue(i, "invno"), m.getItemValue(i, "invcode"), m.getItemValue(i, "sasettledtlid")) == 0) {
						throw new Exception("结算细单" + m.getItemValue(i, "sasettledtlid") + "不存在");
					}
				}
			} else if (command.startsWith("导出金")) {
				// The export answers "+OK" and the text, then returns before the generic answer
				// below.
				response.addCommand(new StringCommand("+OK"));
				response.addCommand(new StringCommand(export(conn, ((StringCommand) request.commandAt(1)).getString(),
						((StringCommand) request.commandAt(2)).getString(), (ParamCommand) request.commandAt(3))));
				return 0;
			}
			response.addCommand(new StringCommand("+OK"));
			if (rows != null) {
				response.addCommand(rows);
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}

	private static void save(Connection conn, ClientRequest request, ServerResponse response) throws Exception {
		// Command 2 carries the settlement lines; the generic save also reads the document from
		// command 1.
		DBTableModel lines = ((DataCommand) request.commandAt(2)).getDbmodel();
		for (int i = 0; i < lines.getRowCount(); i++) {
			// Changed and deleted lines are taken off their delivery lines before Npserver.save,
			// while the link and the stored quantity and money are still the old ones.
			if ((lines.getdbStatus(i) == 2 || lines.getdbStatus(i) == 3) && lines.getItemValue(i, "sasettledtlid").length() > 0) {
				place(conn, lines.getItemValue(i, "sasettledtlid"), "-1");
			}
		}
		Npserver.save(conn, request, response);
		for (int i = 0; i < lines.getRowCount(); i++) {
			String id = lines.getItemValue(i, "sasettledtlid");
			if (lines.getdbStatus(i) == 3) {
				update(conn, "delete from bms_sa_doctoset where sasettledtlid = ?", id);
				continue;
			} else if (lines.getdbStatus(i) == 1 && lines.getItemValue(i, "salesdtlid").length() > 0) {
				update(conn, "insert into bms_sa_doctoset(doctosetid, salesdtlid, sasettledtlid) values(bms_sa_doctoset_seq.nextval, ?, ?)",
						lines.getItemValue(i, "salesdtlid"), id);
			} else if (lines.getdbStatus(i) != 2) {
				continue;
			}
			// The link takes the saved line's quantity, so place adds the new figures.
			update(conn, "update bms_sa_doctoset set goodsqty = (select goodsqty from bms_sa_settle_dtl where sasettledtlid = ?) where sasettledtlid = ?", id, id);
			place(conn, id, "1");
			// Checked after placing, with absolute values. For example, delivered 10, already
			// settled 6, and a new line of 5 makes settleqty 11, which throws naming row i + 1.
			if (select(conn, "select 1 from bms_sa_dtl a join bms_sa_doctoset t on t.salesdtlid = a.salesdtlid where t.sasettledtlid = ?"
					+ " and abs(a.settleqty) > abs(a.goodsqty)", id).getRowCount() > 0) {
				throw new Exception("第" + (i + 1) + "行细单的结算数量大于可结算数量");
			}
		}
		// The recomputed total and dtl_lines are written into the document row of the response, so
		// the client shows the figures from the database.
		DBTableModel master = ((DataCommand) response.commandAt(1)).getDbmodel();
		DBTableModel totals = totals(conn, master.getItemValue(0, "sasettleid"));
		master.setItemValue(0, "total", totals.getItemValue(0, "total"));
		master.setItemValue(0, "dtl_lines", totals.getItemValue(0, "dtl_lines"));
	}

	/** Sets a settlement's total and dtl_lines by its live lines and answers them (and its usestatus). */
	public static DBTableModel totals(Connection conn, String sasettleid) throws Exception {
		// Both subqueries count only live lines (invalidflag 0 or null); with none, count gives 0
		// while SQL sum gives null for total.
		update(conn, "update bms_sa_settle_doc d set total = (select sum(total_line) from bms_sa_settle_dtl t where t.sasettleid = d.sasettleid"
				+ " and nvl(t.invalidflag, 0) = 0), dtl_lines = (select count(*) from bms_sa_settle_dtl t where t.sasettleid = d.sasettleid"
				+ " and nvl(t.invalidflag, 0) = 0) where sasettleid = ?", sasettleid);
		return select(conn, "select total, dtl_lines, usestatus from bms_sa_settle_doc where sasettleid = ?", sasettleid);
	}

	/** Adds (sign 1) or takes back (-1) a settlement line's quantity and money on the delivery line it settles. */
	private static void place(Connection conn, String sasettledtlid, String sign) {
		// The delivery line is found through the link, and the quantity comes from the link while
		// the money comes from the settlement line. For example, sign -1 with link goodsqty 4 and
		// total_line 400 turns settleqty 10 into 6 and settlemoney 1000 into 600; with no link, no
		// row matches.
		update(conn, "update bms_sa_dtl a set settleqty = nvl(settleqty, 0) + ? * (select t.goodsqty from bms_sa_doctoset t where t.sasettledtlid = ?),"
				+ " settlemoney = nvl(settlemoney, 0) + ? * (select s.total_line from bms_sa_settle_dtl s where s.sasettledtlid = ?)"
				+ " where salesdtlid = (select t.salesdtlid from bms_sa_doctoset t where t.sasettledtlid = ?)", sign, sasettledtlid, sign, sasettledtlid,
				sasettledtlid);
		// settleflag follows the new quantity: 0 once nothing is settled, 1 otherwise.
		update(conn, "update bms_sa_dtl set settleflag = case when nvl(settleqty, 0) = 0 then 0 else 1 end"
				+ " where salesdtlid = (select t.salesdtlid from bms_sa_doctoset t where t.sasettledtlid = ?)", sasettledtlid);
	}

	/** Whether every price of the settlements lies between the goods' lowest wholesale and national retail price. */
	private static boolean pricesFit(Connection conn, DBTableModel docs) throws Exception {
		for (int i = 0; i < docs.getRowCount(); i++) {
			// Voided lines are left out; entryid comes from the line's document.
			DBTableModel lines = select(conn, "select t.goodsid, t.unitprice, d.entryid from bms_sa_settle_dtl t join bms_sa_settle_doc d"
					+ " on d.sasettleid = t.sasettleid where t.sasettleid = ? and nvl(t.invalidflag, 0) = 0", docs.getItemValue(i, "sasettleid"));
			for (int l = 0; l < lines.getRowCount(); l++) {
				// The first price that does not fit ends the whole check with false.
				if (!Npbusicheckprice.fitPrice(lines.getItemValue(l, "goodsid"), lines.getItemValue(l, "unitprice"), 2, lines.getItemValue(l, "entryid"))) {
					return false;
				}
			}
		}
		return true;
	}

	private static void confirm(Connection conn, Userruninfo ui, DBTableModel docs, DBTableModel receipts) throws Exception {
		for (int i = 0; i < docs.getRowCount(); i++) {
			String id = docs.getItemValue(i, "sasettleid");
			// Each document gets its own savepoint, so a failure rolls back that document's
			// confirmation and receipts only, and the next document still runs.
			java.sql.Savepoint sp = conn.setSavepoint();
			try {
				Bms_sales_confirm_dbprocess.saSettleConfirm(conn, id, ui, ui.getEntryid());
				// Money taken at once is only received when exactly one settlement is being
				// confirmed.
				if (docs.getRowCount() == 1) {
					receive(conn, ui, id, receipts);
				}
				docs.setItemValue(i, "message", "+OK");
				DBTableModel doc = select(conn, "select usestatus, confirmmanid, confirmmanname, confirmdate from bms_sa_settle_doc_v where sasettleid = ?", id);
				copy(doc, docs, i, "usestatus", "confirmmanid", "confirmmanname", "confirmdate");
			} catch (Exception e) {
				conn.rollback(sp);
				// The exception's message becomes the row's message instead of failing the
				// request.
				docs.setItemValue(i, "message", e.getMessage());
			}
		}
	}

	/** The money of the 立即收款 rows, received on the settlement's lines in their order. */
	private static void receive(Connection conn, Userruninfo ui, String sasettleid, DBTableModel receipts) throws Exception {
		for (int r = 0; r < receipts.getRowCount(); r++) {
			String money = receipts.getItemValue(r, "money");
			// Rows with empty or zero money are skipped.
			if (money.length() == 0 || DecimalHelper.toDec(money).signum() == 0) {
				continue;
			}
			if (receipts.getItemValue(r, "sarecid").length() > 0) {
				// With a prepayment chosen, its premoney grows by the money taken from it.
				update(conn, "update bms_sa_rec_doc set premoney = nvl(premoney, 0) + ? where sarecid = ?", money, receipts.getItemValue(r, "sarecid"));
			} else {
				// Without one, a formal cash receipt (recmethod 2, usestatus 1) is inserted, with
				// total and premoney equal to the money and its customer, saler and entry taken
				// from the settlement.
				update(conn, "insert into bms_sa_rec_doc(sarecid, customid, salerid, entryid, total, premoney, recmethod, usestatus, settletypeid, bankbillno,"
						+ " inputmanid, confirmmanid, credate, confirmdate) select bms_sa_rec_doc_seq.nextval, customid, salerid, entryid, ?, ?, 2, 1, ?, ?, ?, ?,"
						+ " sysdate, sysdate from bms_sa_settle_doc where sasettleid = ?", money, money, receipts.getItemValue(r, "settletypeid"),
						receipts.getItemValue(r, "bankbillno"), ui.getUserid(), ui.getUserid(), sasettleid);
			}
			// The settlement's open lines are read again for each receipt row, so money already
			// placed by earlier rows is taken into account; they come in sasettledtlid order.
			DBTableModel lines = select(conn, "select sasettledtlid, total_line - nvl(totalrecmoney, 0) rest from bms_sa_settle_dtl where sasettleid = ?"
					+ " and nvl(invalidflag, 0) = 0 and total_line - nvl(totalrecmoney, 0) <> 0 order by sasettledtlid", sasettleid);
			for (int l = 0; l < lines.getRowCount() && DecimalHelper.toDec(money).signum() != 0; l++) {
				// take is the smaller of the two absolute amounts, carrying the money's sign. For
				// example, 250 over rests of 100 and 200 takes 100 (that line paid whole), then
				// 150, leaving 50 open on the second line.
				String take = DecimalHelper.toDec(money).abs().min(DecimalHelper.toDec(lines.getItemValue(l, "rest")).abs()).multiply(
						java.math.BigDecimal.valueOf(DecimalHelper.toDec(money).signum())).toPlainString();
				// In the SET clause nvl(totalrecmoney, 0) is the value before this update, so
				// adding take tests whether this payment completes the line.
				update(conn, "update bms_sa_settle_dtl set totalrecmoney = nvl(totalrecmoney, 0) + ?, recfinflag = case when total_line = nvl(totalrecmoney, 0) + ?"
						+ " then 1 else recfinflag end where sasettledtlid = ?", take, take, lines.getItemValue(l, "sasettledtlid"));
				// The loop stops when the money reaches 0; money beyond the lines' rests is placed
				// on no line.
				money = DecimalHelper.sub(money, take, 2);
			}
		}
	}

	private static void unconfirm(Connection conn, DBTableModel docs) throws Exception {
		for (int i = 0; i < docs.getRowCount(); i++) {
			String id = docs.getItemValue(i, "sasettleid");
			String message = "+OK";
			// Any received money on any line of the document blocks the rollback before the status
			// is looked at.
			if (select(conn, "select 1 from bms_sa_settle_dtl where sasettleid = ? and nvl(totalrecmoney, 0) <> 0", id).getRowCount() > 0) {
				message = "结算单已收款，不能回退确定";
			} else if (update(conn, "update bms_sa_settle_doc set usestatus = 2, confirmmanid = null, confirmdate = null where sasettleid = ? and usestatus = 1",
					id) == 0) {
				message = "结算单不是正式状态，不能回退确定";
			} else {
				// On success every delivery line linked to the document is marked settleflag 1.
				update(conn, "update bms_sa_dtl set settleflag = 1 where salesdtlid in (select t.salesdtlid from bms_sa_doctoset t join bms_sa_settle_dtl s"
						+ " on s.sasettledtlid = t.sasettledtlid where s.sasettleid = ?)", id);
			}
			docs.setItemValue(i, "message", message);
			// The status columns are refreshed whether or not the rollback happened.
			DBTableModel doc = select(conn, "select usestatus, confirmmanid, confirmmanname, confirmdate from bms_sa_settle_doc_v where sasettleid = ?", id);
			copy(doc, docs, i, "usestatus", "confirmmanid", "confirmmanname", "confirmdate");
		}
	}

	private static void invalid(Connection conn, Userruninfo ui, DBTableModel lines) throws Exception {
		for (int i = 0; i < lines.getRowCount(); i++) {
			String id = lines.getItemValue(i, "sasettledtlid");
			String message = "+OK";
			// A line qualifies only when it is live, not reversed and has no received money.
			if (select(conn, "select 1 from bms_sa_settle_dtl where sasettledtlid = ? and nvl(invalidflag, 0) = 0 and nvl(correctflag, 0) = 0"
					+ " and nvl(totalrecmoney, 0) = 0", id).getRowCount() == 0) {
				message = "细单已作废、已冲单或已收款，不能作废";
			} else {
				update(conn, "update bms_sa_settle_dtl set invalidflag = 1, invalidmanid = ?, invalidtime = sysdate where sasettledtlid = ?", ui.getUserid(), id);
				// place does not look at invalidflag, so the line is taken off its delivery line
				// just after being flagged.
				place(conn, id, "-1");
				String doc = lines.getItemValue(i, "sasettleid");
				// totals runs before the next statement, so dtl_lines already excludes this line
				// when it is tested for 0.
				totals(conn, doc);
				update(conn, "update bms_sa_settle_doc set usestatus = 0 where sasettleid = ? and dtl_lines = 0", doc);
			}
			lines.setItemValue(i, "message", message);
			DBTableModel now = select(conn, "select t.*, d.usestatus, d.dtl_lines, d.total from bms_sa_settle_dtl_v t join bms_sa_settle_doc d"
					+ " on d.sasettleid = t.sasettleid where t.sasettledtlid = ?", id);
			// The row is refreshed from the line view joined to the document, so the client also
			// gets the document's new usestatus, dtl_lines and total.
			copy(now, lines, i, "invalidflag", "invalidmanid", "invalidmanname", "invalidtime", "goodsqty", "unitprice", "total_line", "taxmoney",
					"notaxmoney", "shoulesettlemoney", "usestatus", "dtl_lines", "total");
		}
	}

	private static void red(Connection conn, String sasettleid, String inputmanid) throws Exception {
		// Only a formal settlement with at least one live, unreversed line can be reversed;
		// otherwise the exception fails the request.
		if (select(conn, "select 1 from bms_sa_settle_doc d where sasettleid = ? and usestatus = 1 and exists (select 1 from bms_sa_settle_dtl t"
				+ " where t.sasettleid = d.sasettleid and nvl(t.invalidflag, 0) = 0 and nvl(t.correctflag, 0) = 0)", sasettleid).getRowCount() == 0) {
			throw new Exception("只有正式状态且有未冲细单的结算单才能红冲");
		}
		String id = nextval(conn, "bms_sa_settle_doc_seq");
		// The new header is temporary (usestatus 2), unprinted, with its total negated and
		// dtl_lines copied from the original.
		update(conn, "insert into bms_sa_settle_doc(sasettleid, customid, salerid, entryid, usestatus, settype, initflag, credate, inputmanid, salesdeptid,"
				+ " invtype, agentid, sa_mode, settletypeid, infoid, fmid, exchange, printflag, assessdate, memo, total, dtl_lines) select ?, customid, salerid,"
				+ " entryid, 2, settype, initflag, sysdate, ?, salesdeptid, invtype, agentid, sa_mode, settletypeid, infoid, fmid, exchange, 0, sysdate, memo,"
				+ " -total, dtl_lines from bms_sa_settle_doc where sasettleid = ?", id, inputmanid, sasettleid);
		// Only live, unreversed lines are reversed, so lines reversed by an earlier 红冲 are not
		// reversed again.
		DBTableModel lines = select(conn, "select sasettledtlid from bms_sa_settle_dtl where sasettleid = ? and nvl(invalidflag, 0) = 0"
				+ " and nvl(correctflag, 0) = 0", sasettleid);
		for (int i = 0; i < lines.getRowCount(); i++) {
			String old = lines.getItemValue(i, "sasettledtlid");
			String line = nextval(conn, "bms_sa_settle_dtl_seq");
			// The reversing line negates quantity and all money columns, starts with nothing
			// received (0, 0), is marked correctflag 2, and points back through oldsasettledtlid.
			update(conn, "insert into bms_sa_settle_dtl(sasettledtlid, sasettleid, goodsid, goodsqty, unitprice, total_line, taxrate, taxmoney, notaxmoney,"
					+ " shoulesettlemoney, salerid, salesdeptid, totalrecmoney, recfinflag, correctflag, oldsasettledtlid) select ?, ?, goodsid, -goodsqty,"
					+ " unitprice, -total_line, taxrate, -taxmoney, -notaxmoney, -shoulesettlemoney, salerid, salesdeptid, 0, 0, 2, sasettledtlid"
					+ " from bms_sa_settle_dtl where sasettledtlid = ?", line, id, old);
			// The link copy points at the same delivery line with its quantity negated.
			update(conn, "insert into bms_sa_doctoset(doctosetid, salesdtlid, sasettledtlid, goodsqty) select bms_sa_doctoset_seq.nextval, salesdtlid, ?,"
					+ " -goodsqty from bms_sa_doctoset where sasettledtlid = ?", line, old);
			// Placing the negative figures frees the delivery line. For example, 5 settled of 10
			// gets a link of -5, and settleqty goes from 5 to 0 with settleflag 0.
			place(conn, line, "1");
			// correctflag 1 keeps the original out of later reversals and voids.
			update(conn, "update bms_sa_settle_dtl set correctflag = 1 where sasettledtlid = ?", old);
		}
	}

	private static String export(Connection conn, String mode, String infoid, ParamCommand ids) throws Exception {
		StringBuilder text = new StringBuilder();
		String last = null;
		for (NVPair p : ids.getNvpairs()) {
			// Mode "1" reads each value as a document id; any other mode reads it as a line id.
			String key = "1".equals(mode) ? "t.sasettleid" : "t.sasettledtlid";
			DBTableModel lines = select(conn, "select t.*, d.customname, i.taxno, i.address, i.telephone, i.accno from bms_sa_settle_dtl_v t"
					+ " join bms_sa_settle_doc_v d on d.sasettleid = t.sasettleid left join bms_sa_inv_info_v i on i.infoid = nvl(?, d.infoid)"
					+ " where " + key + " = ? and nvl(t.invalidflag, 0) = 0 order by t.sasettledtlid", infoid, p.getValue());
			for (int i = 0; i < lines.getRowCount(); i++) {
				// last carries over between pairs, so an H line is only written when the document
				// changes. For example, line ids 11 and 12 of document 5 give one H line followed
				// by two L lines.
				if (!lines.getItemValue(i, "sasettleid").equals(last)) {
					last = lines.getItemValue(i, "sasettleid");
					// H line fields: H, settlement id, customer name, tax number, address and
					// telephone joined by a space, account; each line ends with CRLF.
					text.append(String.join("\t", "H", lines.getItemValue(i, "sasettleid"), lines.getItemValue(i, "customname"), lines.getItemValue(i, "taxno"),
							lines.getItemValue(i, "address") + " " + lines.getItemValue(i, "telephone"), lines.getItemValue(i, "accno"))).append("\r\n");
				}
				text.append(String.join("\t", "L", lines.getItemValue(i, "goodsname"), lines.getItemValue(i, "goodstype"), lines.getItemValue(i, "goodsunit"),
						lines.getItemValue(i, "goodsqty"), lines.getItemValue(i, "unitprice"), lines.getItemValue(i, "total_line"),
						lines.getItemValue(i, "taxrate"))).append("\r\n");
				// Each line is flagged exported as soon as its L line is written; 清除导出标志 resets
				// the flag to 0.
				update(conn, "update bms_sa_settle_dtl set taxflag = 1 where sasettledtlid = ?", lines.getItemValue(i, "sasettledtlid"));
			}
		}
		return text.toString();
	}
}
