/*
 * Red-reverses delivery lines whose settlement is still temporary, or takes such reversals back.
 * process reads salesdtlid0, salesdtlid1, … from command 1. For a reversal, command 3 gives under
 * the same index n the stock-out line (iodtlid_n), quantity (goodsqty_n) and amount
 * (total_line_n). reverse writes a negative line that settleLine, bookOut and a debt entry apply.
 * The take-back finds these negative lines by sadtlidmodel and undoes each with dropLine,
 * takeStock and deletes.
 */
package com.callebex.npbusi.sales.bms_sa_lst_qry;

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
import com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_confirm_dbprocess;
import com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_mde_dbprocess;
import com.callebex.pubsrv.credit.CreditBillTmp_dbprocess;

import java.sql.Connection;

/**
 * Red reversal of delivered lines by their stock-out lines:
 * <ul>
 * <li>BMSSALSTQTY_销售单明细查询:发出应收调整 (红冲) gives each stock-out line (n) a reversing line of
 * its delivery (correctflag 2, sadtlidmodel the line) for the quantity and amount given: the goods go
 * back to the stock, the amount leaves the line's temporary settlement and the debt. The line is
 * then adjusted (correctflag 1).</li>
 * <li>BMSSALSTQTY_销售单明细查询:回退调整 takes the reversing lines of adjusted lines back.</li>
 * </ul>
 */
public class Bms_sa_dtl_qry_ste_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			String command = ((StringCommand) request.commandAt(0)).getString();
			ParamCommand lines = (ParamCommand) request.commandAt(1);
			// The loop stops at the first missing or empty id, so the indexes must run without
			// gaps.
			for (int n = 0; lines.getValue("salesdtlid" + n) != null && lines.getValue("salesdtlid" + n).length() > 0; n++) {
				String salesdtlid = lines.getValue("salesdtlid" + n);
				if (command.endsWith("发出应收调整")) {
					ParamCommand qty = (ParamCommand) request.commandAt(3);
					reverse(conn, salesdtlid, qty.getValue("iodtlid_" + n), qty.getValue("goodsqty_" + n), qty.getValue("total_line_" + n));
				} else {
					// Each reversing line of the given line is found together with its stock-out
					// (sourcetable 2, sourceid the reversing line) and that stock-out line's
					// batch, lot, position and status, and only while the source line is still
					// adjusted.
					DBTableModel reversing = select(conn, "select a.salesdtlid, a.goodsqty, a.goodsid, a.storageid, a.goodsdtlid, i.batchid, i.lotid, i.posid,"
							+ " i.goodsstatusid, o.inoutid from bms_sa_dtl a join bms_st_io_doc o on o.sourcetable = 2 and o.sourceid = a.salesdtlid"
							+ " join bms_st_io_dtl i on i.inoutid = o.inoutid join bms_sa_dtl s on s.salesdtlid = a.sadtlidmodel"
							+ " where a.sadtlidmodel = ? and a.correctflag = 2 and s.correctflag = 1", salesdtlid);
					if (reversing.getRowCount() == 0) {
						throw new Exception("细单" + salesdtlid + "没有红冲调整");
					}
					for (int r = 0; r < reversing.getRowCount(); r++) {
						String id = reversing.getItemValue(r, "salesdtlid");
						Bms_sales_mde_dbprocess.dropLine(conn, id);
						// The quantity is taken back: a reversing line of -4 gives 4, which takes
						// out of stock again the 4 the reversal put back. The entry id matters
						// only when takeStock inserts a row, which needs a negative quantity.
						Bms_sales_confirm_dbprocess.takeStock(conn, DecimalHelper.multi(reversing.getItemValue(r, "goodsqty"), "-1", 6), reversing, r, "");
						// The stock-out detail is deleted before its header.
						update(conn, "delete from bms_st_io_dtl where inoutid = ?", reversing.getItemValue(r, "inoutid"));
						update(conn, "delete from bms_st_io_doc where inoutid = ?", reversing.getItemValue(r, "inoutid"));
						update(conn, "delete from bms_sa_dtl where salesdtlid = ?", id);
					}
					// The source line returns to correctflag 0, so reverse accepts it again.
					update(conn, "update bms_sa_dtl set correctflag = 0 where salesdtlid = ?", salesdtlid);
				}
			}
			response.addCommand(new StringCommand("+OK"));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}

	private static void reverse(Connection conn, String salesdtlid, String iodtlid, String qty, String total) throws Exception {
		// The line must be unadjusted and sit in a temporary settlement. Batch, lot, position and
		// status come from the given stock-out line, and the entry from the settlement.
		DBTableModel line = select(conn, "select a.salesid, a.goodsid, a.storageid, a.goodsdtlid, i.batchid, i.lotid, i.posid, i.goodsstatusid, t.sasettleid,"
				+ " s.entryid from bms_sa_dtl a join bms_st_io_dtl i on i.iodtlid = ? join bms_sa_doctoset d on d.salesdtlid = a.salesdtlid"
				+ " join bms_sa_settle_dtl t on t.sasettledtlid = d.sasettledtlid join bms_sa_settle_doc s on s.sasettleid = t.sasettleid"
				+ " where a.salesdtlid = ? and nvl(a.correctflag, 0) = 0 and s.usestatus = 2", iodtlid, salesdtlid);
		if (line.getRowCount() == 0) {
			throw new Exception("细单" + salesdtlid + "已调整或已结算确定，不能红冲");
		}
		// A quantity of 4 and an amount of 120 give -4 (six decimals) and -120.00 (two decimals).
		String negative = DecimalHelper.multi(qty, "-1", 6);
		String amount = DecimalHelper.multi(total, "-1", 2);
		String id = nextval(conn, "bms_sa_dtl_seq");
		// The negative line goes into the same delivery with correctflag 2, sadtlidmodel pointing
		// at the source line, and stioflag 1, since bookOut books it right after.
		update(conn, "insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsdtlid, goodsqty, goodsuseqty, goodsuseunit, unitprice, total_line,"
				+ " storageid, batchid, lotid, lotno, posid, goodsstatusid, priceid, correctflag, sadtlidmodel, stioflag)"
				+ " select ?, salesid, goodsid, goodsdtlid, ?, ?, goodsuseunit, unitprice, ?, storageid, batchid, lotid, lotno, posid, goodsstatusid, priceid,"
				+ " 2, salesdtlid, 1 from bms_sa_dtl where salesdtlid = ?", id, negative, negative, amount, salesdtlid);
		// settleLine adds -120 to the temporary settlement's total and one to its line count.
		Bms_sales_confirm_dbprocess.settleLine(conn, line.getItemValue(0, "sasettleid"), id);
		// bookOut records a stock-out of -4, and takeStock adds 4 back to the matching stock row,
		// or inserts a row when none matches.
		Bms_sales_confirm_dbprocess.bookOut(conn, id, negative, line, 0, line.getItemValue(0, "entryid"));
		new CreditBillTmp_dbprocess("BMS_SA_DOC", line.getItemValue(0, "salesid")).genCreditBillTmp(conn, amount,
				select(conn, "select sysdate d from dual").getItemValue(0, "d"));
		// Marked adjusted, so reverse refuses the line a second time until the take-back resets
		// it.
		update(conn, "update bms_sa_dtl set correctflag = 1 where salesdtlid = ?", salesdtlid);
	}
}
