/*
 * Moves the receivable of confirmed settlement lines to another party, or takes such a move back,
 * for each line listed in the request. A move leaves the original line in place, adds a negative
 * copy beside it and a positive copy in a new confirmed settlement, posts a credit entry for each
 * copy and recounts both settlements. correctflag and oldsasettledtlid link the three lines.
 * Rollback finds the two copies through those links, posts the opposite entries, deletes the
 * copies and clears the original's flag. The lines of one request share a map, so lines of one
 * settlement land in the same new settlement.
 */
package com.callebex.npbusi.saset.bms_sa_settle_dtl_qry;

import static com.callebex.npbusi.DbprocessHelper.nextval;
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
import com.callebex.pubsrv.credit.CreditBillTmp_dbprocess;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * Moving the receivable of settlement lines to another party:
 * <ul>
 * <li>销售结算明细查询:应收帐调整 gives each line of a confirmed settlement that is neither adjusted nor
 * received a reversing line in its settlement (冲单, correctflag 2, oldsasettledtlid the line) and a new
 * line (新单, oldsasettledtlid the line) in a new confirmed settlement of the chosen customer,
 * department, saler and agent at the chosen unit price (one a settlement adjusted). The debt moves with
 * the amounts; the line becomes the original (原单, correctflag 1).</li>
 * <li>销售结算明细查询:回退调整 takes the reversing and the new line back (the new settlement with its last
 * line) while the new line has no money received.</li>
 * </ul>
 */
public class Bms_sa_settle_dtl_qry_ste_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			String command = ((StringCommand) request.commandAt(0)).getString();
			ParamCommand lines = (ParamCommand) request.commandAt(1);
			// Maps an original settlement id to the new settlement made for it in this request;
			// with two lines of settlement 5 moved, the first line creates the new settlement and
			// the second reuses it.
			Map<String, String> newdocs = new HashMap<String, String>();
			// Lines arrive as parameters sasettledtlid0, sasettledtlid1 and so on; the loop stops
			// at the first missing or empty index, so a gap ends the list.
			for (int n = 0; lines.getValue("sasettledtlid" + n) != null && lines.getValue("sasettledtlid" + n).length() > 0; n++) {
				// Any command not ending in 应收帐调整 is treated as a rollback.
				if (command.endsWith("应收帐调整")) {
					// The target parties and unit price come from the request's third command and
					// are the same for every line.
					adjust(conn, ui, lines.getValue("sasettledtlid" + n), (ParamCommand) request.commandAt(2), newdocs);
				} else {
					rollback(conn, lines.getValue("sasettledtlid" + n));
				}
			}
			response.addCommand(new StringCommand("+OK"));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}

	private static void adjust(Connection conn, Userruninfo ui, String id, ParamCommand to, Map<String, String> newdocs) throws Exception {
		DBTableModel line = select(conn, "select t.sasettleid, t.goodsqty, t.total_line from bms_sa_settle_dtl t join bms_sa_settle_doc d"
				+ " on d.sasettleid = t.sasettleid where t.sasettledtlid = ? and d.usestatus = 1 and nvl(t.correctflag, 0) = 0 and nvl(t.invalidflag, 0) = 0"
				+ " and nvl(t.totalrecmoney, 0) = 0", id);
		// Only correctflag 0 passes, so a moved original (1) or a reversing copy (2) is refused,
		// while a new copy (0) can be moved again later; the exception stops the whole request.
		if (line.getRowCount() == 0) {
			throw new Exception("结算细单" + id + "不是正式、未调整、未收款的细单，不能调整");
		}
		String date = select(conn, "select sysdate d from dual").getItemValue(0, "d");
		// The negative copy stays in the original settlement at the original price, e.g. quantity
		// 10 at 5.00 gives -10 and -50.00; its credit entry is the negated original total.
		String reversing = copy(conn, id, line.getItemValue(0, "sasettleid"), "-1", null, "2");
		new CreditBillTmp_dbprocess("BMS_SA_SETTLE_DTL", reversing).genCreditBillTmp(conn, DecimalHelper.sub("0", line.getItemValue(0, "total_line"), 2), date);
		String doc = newdocs.get(line.getItemValue(0, "sasettleid"));
		// The new settlement takes entry, types, mode, settlement type and memo from the original
		// and the chosen parties from the request, and is created confirmed (usestatus 1) by the
		// current user.
		if (doc == null) {
			doc = nextval(conn, "bms_sa_settle_doc_seq");
			update(conn, "insert into bms_sa_settle_doc(sasettleid, customid, salesdeptid, salerid, agentid, entryid, usestatus, settype, initflag, credate,"
					+ " confirmdate, inputmanid, confirmmanid, invtype, sa_mode, settletypeid, fmid, exchange, printflag, assessdate, memo) select ?, ?, ?, ?, ?,"
					+ " entryid, 1, settype, 0, sysdate, sysdate, ?, ?, invtype, sa_mode, settletypeid, fmid, exchange, 0, sysdate, memo from bms_sa_settle_doc"
					+ " where sasettleid = ?", doc, to.getValue("adjustcustomid"), to.getValue("adjustsalesdeptid"), to.getValue("adjustsalerid"),
					to.getValue("adjustagentid"), ui.getUserid(), ui.getUserid(), line.getItemValue(0, "sasettleid"));
			newdocs.put(line.getItemValue(0, "sasettleid"), doc);
		}
		String price = to.getValue("unitprice");
		// The new copy keeps the sign of the quantity and uses the chosen price: 10 at 4.80 gives
		// 48.00.
		String created = copy(conn, id, doc, "1", price, "0");
		// copy takes saler and department from the source line, so the chosen ones are set here.
		update(conn, "update bms_sa_settle_dtl set salerid = ?, salesdeptid = ? where sasettledtlid = ?", to.getValue("adjustsalerid"),
				to.getValue("adjustsalesdeptid"), created);
		// The amount is read back from the stored line because the chosen price can differ from
		// the original's.
		new CreditBillTmp_dbprocess("BMS_SA_SETTLE_DTL", created).genCreditBillTmp(conn,
				select(conn, "select total_line from bms_sa_settle_dtl where sasettledtlid = ?", created).getItemValue(0, "total_line"), date);
		// Both settlements are recounted over all their lines, void ones included, so the
		// original's total and count include the negative line.
		update(conn, "update bms_sa_settle_doc d set total = (select sum(total_line) from bms_sa_settle_dtl t where t.sasettleid = d.sasettleid),"
				+ " dtl_lines = (select count(*) from bms_sa_settle_dtl t where t.sasettleid = d.sasettleid) where sasettleid in (?, ?)", doc,
				line.getItemValue(0, "sasettleid"));
		// This is set only after both copies exist; rollback finds the copies only while this flag
		// is 1.
		update(conn, "update bms_sa_settle_dtl set correctflag = 1 where sasettledtlid = ?", id);
	}

	/** A line like the given one in a settlement, its quantity times sign, at a unit price (null: the line's). */
	private static String copy(Connection conn, String id, String sasettleid, String sign, String price, String correctflag) throws Exception {
		// Placeholders bind in order: new id, settlement, then sign and price three times for
		// quantity, total_line and shoulesettlemoney, then correctflag and source id. The copy
		// starts unreceived and points back to its source through oldsasettledtlid.
		String created = nextval(conn, "bms_sa_settle_dtl_seq");
		update(conn, "insert into bms_sa_settle_dtl(sasettledtlid, sasettleid, goodsid, goodsqty, unitprice, total_line, taxrate, shoulesettlemoney, salerid,"
				+ " salesdeptid, totalrecmoney, recfinflag, correctflag, oldsasettledtlid) select ?, ?, goodsid, goodsqty * ?, nvl(?, unitprice),"
				+ " round(goodsqty * ? * nvl(?, unitprice), 2), taxrate, round(goodsqty * ? * nvl(?, unitprice), 2), salerid, salesdeptid, 0, 0, ?, sasettledtlid"
				+ " from bms_sa_settle_dtl where sasettledtlid = ?", created, sasettleid, sign, price, sign, price, sign, price, correctflag, id);
		return created;
	}

	private static void rollback(Connection conn, String id) throws Exception {
		// Ordering by correctflag puts the new copy (0) first and the reversing copy (2) second;
		// both point at the original, which must still be flagged 1.
		DBTableModel made = select(conn, "select t.sasettledtlid, t.sasettleid, t.total_line, t.correctflag, nvl(t.totalrecmoney, 0) received"
				+ " from bms_sa_settle_dtl t join bms_sa_settle_dtl o on o.sasettledtlid = t.oldsasettledtlid where o.sasettledtlid = ? and o.correctflag = 1"
				+ " order by t.correctflag", id);
		// Exactly two copies, the second a reversing one, make one move; anything else leaves
		// nothing to roll back.
		if (made.getRowCount() != 2 || !"2".equals(made.getItemValue(1, "correctflag"))) {
			throw new Exception("结算细单" + id + "没有应收帐调整");
		}
		// A new copy with money received, or one that has itself been moved (correctflag 1),
		// blocks the rollback.
		if (DecimalHelper.toDec(made.getItemValue(0, "received")).signum() != 0 || !"0".equals(made.getItemValue(0, "correctflag"))) {
			throw new Exception("结算细单" + id + "调整生成的新单已收款或已调整，不能回退");
		}
		String date = select(conn, "select sysdate d from dual").getItemValue(0, "d");
		for (int i = 0; i < made.getRowCount(); i++) {
			String line = made.getItemValue(i, "sasettledtlid");
			// Each copy's entry is negated: the new line's 48.00 is posted as -48.00 and the
			// reversing line's -50.00 as 50.00, returning the debt to the original party.
			new CreditBillTmp_dbprocess("BMS_SA_SETTLE_DTL", line).genCreditBillTmp(conn, DecimalHelper.sub("0", made.getItemValue(i, "total_line"), 2), date);
			update(conn, "delete from bms_sa_settle_dtl where sasettledtlid = ?", line);
		}
		// Row 0 is the new copy, so this is the new settlement; it is removed only once no lines
		// remain, as when it held just this one.
		update(conn, "delete from bms_sa_settle_doc d where sasettleid = ? and not exists(select 1 from bms_sa_settle_dtl t where t.sasettleid = d.sasettleid)",
				made.getItemValue(0, "sasettleid"));
		// A deleted settlement matches nothing here, and a new settlement still holding other
		// moved lines keeps a reduced total.
		update(conn, "update bms_sa_settle_doc d set total = (select sum(total_line) from bms_sa_settle_dtl t where t.sasettleid = d.sasettleid),"
				+ " dtl_lines = (select count(*) from bms_sa_settle_dtl t where t.sasettleid = d.sasettleid) where sasettleid in (?, ?)",
				made.getItemValue(0, "sasettleid"), made.getItemValue(1, "sasettleid"));
		// Clearing the flag lets the original line be moved again.
		update(conn, "update bms_sa_settle_dtl set correctflag = 0 where sasettledtlid = ?", id);
	}
}
