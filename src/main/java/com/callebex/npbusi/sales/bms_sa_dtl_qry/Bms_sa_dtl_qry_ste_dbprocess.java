/*
 * Moves the receivable of formal delivery lines to another customer, department, saler and agent,
 * or takes such a move back. process reads salesdtlid0, salesdtlid1, … from command 1 and hands
 * each line to adjust (command ending 发出应收调整, the new party in command 2) or to rollback. adjust
 * writes a negative copy of the line into its own delivery and a positive copy into a new
 * delivery, and moves the debt. newdocs shares one new delivery and settlement among the lines of
 * the same source delivery in one request. rollback finds both copies by sadtlidmodel and removes
 * them.
 */
package com.callebex.npbusi.sales.bms_sa_dtl_qry;

import static com.callebex.npbusi.DbprocessHelper.nextval;
import static com.callebex.npbusi.DbprocessHelper.select;
import static com.callebex.npbusi.DbprocessHelper.update;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_confirm_dbprocess;
import com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_mde_dbprocess;
import com.callebex.pubsrv.credit.CreditBillTmp_dbprocess;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * Moving the receivable of delivered lines to another party:
 * <ul>
 * <li>销售单明细查询:发出应收调整 gives each formal, unadjusted line that stands in no settlement a
 * reversing line in its delivery (correctflag 2, sadtlidmodel the line) and a copy in a new formal delivery of the chosen customer, department, saler and
 * agent (one a delivery adjusted, with its own temporary settlement). The goods stay booked out by the
 * line; the debt moves with the amount. The line ends adjusted and settled (correctflag 1,
 * settleflag 1).</li>
 * <li>销售单明细查询:回退调整 takes the reversing line and the copy back, the new delivery with its last
 * line, while the copy is neither adjusted nor settled.</li>
 * </ul>
 */
public class Bms_sa_dtl_qry_ste_dbprocess extends RequestProcessorAdapter {
	/**
	 * The columns copyLine takes over unchanged; the same string is used in the insert list and in
	 * the select list, so each value lands in its own column.
	 */
	private static final String COPIED = "goodsid, goodsdtlid, goodsuseunit, batchid, batchno, lotid, lotno, invaliddate, posid, goodsstatusid,"
			+ " storageid, priceid, unitprice, discount, taxrate, wholesaleprice, resaleprice";

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			String command = ((StringCommand) request.commandAt(0)).getString();
			ParamCommand lines = (ParamCommand) request.commandAt(1);
			// Keyed by the source delivery's salesid; the value holds the new delivery's id and
			// then its settlement's id.
			Map<String, String[]> newdocs = new HashMap<String, String[]>();
			// The loop stops at the first missing or empty id: with salesdtlid0 and salesdtlid2
			// given but no salesdtlid1, only the first line is handled.
			for (int n = 0; lines.getValue("salesdtlid" + n) != null && lines.getValue("salesdtlid" + n).length() > 0; n++) {
				if (command.endsWith("发出应收调整")) {
					adjust(conn, ui, lines.getValue("salesdtlid" + n), (ParamCommand) request.commandAt(2), newdocs);
				} else {
					rollback(conn, lines.getValue("salesdtlid" + n));
				}
			}
			response.addCommand(new StringCommand("+OK"));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}

	private static void adjust(Connection conn, Userruninfo ui, String salesdtlid, ParamCommand to, Map<String, String[]> newdocs) throws Exception {
		DBTableModel line = select(conn, "select a.salesid, a.total_line from bms_sa_dtl a join bms_sa_doc d on d.salesid = a.salesid"
				+ " where a.salesdtlid = ? and d.usestatus = 1 and nvl(a.correctflag, 0) = 0 and nvl(a.settleflag, 0) = 0", salesdtlid);
		if (line.getRowCount() == 0) {
			throw new Exception("细单" + salesdtlid + "不是正式、未调整、未结算的发货细单，不能调整");
		}
		String salesid = line.getItemValue(0, "salesid");
		// One timestamp for both debt entries, so the two entries carry the same date.
		String date = select(conn, "select sysdate d from dual").getItemValue(0, "d");
		// The reversing line in the old delivery: sign "-1" and correctflag 2; copyLine gives it
		// settleflag 1.
		copyLine(conn, salesdtlid, salesid, "-1", "2");
		String[] newdoc = newdocs.get(salesid);
		if (newdoc == null) {
			String id = nextval(conn, "bms_sa_doc_seq");
			// The new delivery is written formal and confirmed at once (usestatus 1). It takes its
			// party from command 2 and the rest from the source delivery, and it does not pass
			// through confirm, so there is no approval check, stock-out or WMS sending for it.
			update(conn, "insert into bms_sa_doc(salesid, customid, salesdeptid, salerid, agentid, entryid, usestatus, satypeid, comefrom, storageid,"
					+ " invtype, settletypeid, stsetid, sa_mode, fix_mode, credate, confirmdate, inputmanid, confirmanid, memo) select ?, ?, ?, ?, ?, entryid, 1,"
					+ " satypeid, comefrom, storageid, invtype, settletypeid, stsetid, sa_mode, fix_mode, sysdate, sysdate, ?, ?, memo from bms_sa_doc"
					+ " where salesid = ?", id, to.getValue("adjustcustomid"), to.getValue("adjustsalesdeptid"), to.getValue("adjustsalerid"),
					to.getValue("adjustagentid"), ui.getUserid(), ui.getUserid(), salesid);
			newdoc = new String[] { id, Bms_sales_confirm_dbprocess.newSettlement(conn, id, ui.getUserid()) };
			newdocs.put(salesid, newdoc);
		}
		// The positive copy (correctflag 0, settleflag 0) goes into the new delivery's temporary
		// settlement; settleLine adds its amount to that settlement's total and line count.
		Bms_sales_confirm_dbprocess.settleLine(conn, newdoc[1], copyLine(conn, salesdtlid, newdoc[0], "1", "0"));
		String total = line.getItemValue(0, "total_line");
		// A line of 300 gives -300 on the old delivery and +300 on the new one.
		new CreditBillTmp_dbprocess("BMS_SA_DOC", salesid).genCreditBillTmp(conn, DecimalHelper.sub("0", total, 2), date);
		new CreditBillTmp_dbprocess("BMS_SA_DOC", newdoc[0]).genCreditBillTmp(conn, total, date);
		// Marked adjusted and settled, so adjust refuses the line a second time and rollback can
		// find it by correctflag 1.
		update(conn, "update bms_sa_dtl set correctflag = 1, settleflag = 1 where salesdtlid = ?", salesdtlid);
	}

	/** A line like the given one in a delivery, its quantity and amount times sign; booked out already (stioflag 1). */
	private static String copyLine(Connection conn, String salesdtlid, String salesid, String sign, String correctflag) throws Exception {
		String id = nextval(conn, "bms_sa_dtl_seq");
		update(conn, "insert into bms_sa_dtl(salesdtlid, salesid, goodsqty, goodsuseqty, total_line, notaxmoney, correctflag, settleflag, sadtlidmodel,"
				+ " stioflag, " + COPIED + ") select ?, ?, goodsqty * ?, goodsuseqty * ?, total_line * ?, notaxmoney * ?, ?, ?, salesdtlid, 1, " + COPIED
				+ " from bms_sa_dtl where salesdtlid = ?", id, salesid, sign, sign, sign, sign, correctflag, "-1".equals(sign) ? "1" : "0", salesdtlid);
		return id;
	}

	private static void rollback(Connection conn, String salesdtlid) throws Exception {
		// Finds the copies of the line that share its sales type and sit in another delivery or
		// carry correctflag 2. Ordering by correctflag puts the positive copy (0) first and the
		// reversing line (2) second. settled is the highest usestatus of any settlement holding a
		// copy.
		DBTableModel made = select(conn, "select a.salesdtlid, a.salesid, a.correctflag, (select max(c.usestatus) from bms_sa_doctoset s join bms_sa_settle_dtl t"
				+ " on t.sasettledtlid = s.sasettledtlid join bms_sa_settle_doc c on c.sasettleid = t.sasettleid where s.salesdtlid = a.salesdtlid) settled"
				+ " from bms_sa_dtl a join bms_sa_doc d on d.salesid = a.salesid join bms_sa_dtl o on o.salesdtlid = a.sadtlidmodel"
				+ " join bms_sa_doc od on od.salesid = o.salesid where o.salesdtlid = ? and o.correctflag = 1 and d.satypeid = od.satypeid"
				+ " and (a.salesid <> o.salesid or a.correctflag = 2) order by a.correctflag", salesdtlid);
		// Exactly the two copies adjust made are expected.
		if (made.getRowCount() != 2) {
			throw new Exception("细单" + salesdtlid + "没有发出应收调整");
		}
		// The check is on row 0, the positive copy: once it has been adjusted again or its
		// settlement confirmed, the move can no longer be taken back.
		if (!"0".equals(made.getItemValue(0, "correctflag")) || "1".equals(made.getItemValue(0, "settled"))) {
			throw new Exception("细单" + salesdtlid + "调整生成的细单已调整或已结算，不能回退");
		}
		for (int i = 0; i < made.getRowCount(); i++) {
			// dropLine books each copy's amount back as debt: the reversing line's -300 gives +300
			// to the old delivery, and the copy's 300 gives -300 to the new one. It also drops the
			// new settlement once that settlement is empty.
			Bms_sales_mde_dbprocess.dropLine(conn, made.getItemValue(i, "salesdtlid"));
			update(conn, "delete from bms_sa_dtl where salesdtlid = ?", made.getItemValue(i, "salesdtlid"));
		}
		// The new delivery goes only once it has no lines: when it holds copies of two source
		// lines, it stays until both moves are rolled back.
		update(conn, "delete from bms_sa_doc d where salesid = ? and not exists(select 1 from bms_sa_dtl a where a.salesid = d.salesid)",
				made.getItemValue(0, "salesid"));
		// The source line becomes unadjusted and unsettled again, so it can be adjusted anew.
		update(conn, "update bms_sa_dtl set correctflag = 0, settleflag = 0 where salesdtlid = ?", salesdtlid);
	}
}
