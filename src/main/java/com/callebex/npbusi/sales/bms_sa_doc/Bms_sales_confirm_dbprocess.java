package com.callebex.npbusi.sales.bms_sa_doc;

import static com.callebex.npbusi.DbprocessHelper.nextval;
import static com.callebex.npbusi.DbprocessHelper.select;
import static com.callebex.npbusi.DbprocessHelper.update;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.DecimalHelper;
import com.callebex.npbusi.datacheck.checkprice.Npbusicheckprice;
import com.callebex.npbusi.zx.towms.WmsOutUtils_Sacon;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.credit.CreditBillTmp_dbprocess;
import com.callebex.pubsrv.wmsservice.WmsHelper;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Bms_sales_mde.销售发货单确定: confirms temporary deliveries (bms_sa_doc.usestatus 2 → 1). A
 * delivery not yet approved (approveflag 0) that exceeds the customer's available credit, or whose
 * price lies outside the goods' limits, is not confirmed: it goes to approval (approveflag 2) with
 * the reasons kept for the approver. A confirmed delivery gets its temporary settlement
 * (bms_sa_settle_doc/dtl linked by bms_sa_doctoset, the lines counted as placed in it), its debt entry,
 * a temporary stock-out of each line, booked at once when the screen asks (autokeep 1), and, from
 * a WMS storage, its document sent to the WMS. Answered as rows alone, one a delivery.
 */
public class Bms_sales_confirm_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			DBTableModel rows = ((DataCommand) request.commandAt(1)).getDbmodel();
			for (int i = 0; i < rows.getRowCount(); i++) {
				String salesid = rows.getItemValue(i, "salesid");
				rows.setItemValue(i, "message", confirm(conn, ui, salesid, rows.getItemValue(i, "autokeep")));
				DBTableModel doc = select(conn, "select usestatus, confirmaname, confirmdate, confirmanid, approveflag from bms_sa_doc_v where salesid = ?",
						salesid);
				for (String c : new String[] { "usestatus", "confirmaname", "confirmdate", "confirmanid", "approveflag" }) {
					rows.setItemValue(i, c, doc.getItemValue(0, c));
				}
			}
			DataCommand dc = new DataCommand();
			dc.setDbmodel(rows);
			response.addCommand(dc);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}

	/** Why the delivery needs approval, one reason a line; "" when it does not. */
	static String approvalCheck(Connection conn, String salesid) throws SQLException {
		DBTableModel doc = select(conn, "select d.customid, d.salerid, d.entryid, (select nvl(sum(total_line), 0) from bms_sa_dtl a"
				+ " where a.salesid = d.salesid) total from bms_sa_doc d where salesid = ?", salesid);
		StringBuilder reasons = new StringBuilder();
		DBTableModel credit = select(conn, "select min(nvl(credit_tmp, credit) - nvl(owemoney, 0)) c from bms_credit_union_qry_v where entryid = ?"
				+ " and (salerid = ? or salerid is null) and (customid = ? or customid is null)", doc.getItemValue(0, "entryid"),
				doc.getItemValue(0, "salerid"), doc.getItemValue(0, "customid"));
		String available = credit.getItemValue(0, "c");
		if (available.length() > 0 && DecimalHelper.comparaDecimal(doc.getItemValue(0, "total"), available) > 0) {
			reasons.append("发货金额").append(doc.getItemValue(0, "total")).append("超出可用信誉额度").append(available).append("\n");
		}
		DBTableModel lines = select(conn, "select goodsid, goodsname, unitprice from bms_sa_dtl_v where salesid = ? order by salesdtlid", salesid);
		for (int i = 0; i < lines.getRowCount(); i++) {
			if (!Npbusicheckprice.fitPrice(lines.getItemValue(i, "goodsid"), lines.getItemValue(i, "unitprice"), 2, doc.getItemValue(0, "entryid"))) {
				reasons.append("货品").append(lines.getItemValue(i, "goodsname")).append("单价").append(lines.getItemValue(i, "unitprice"))
						.append("超出批发最低限价与国家零售价\n");
			}
		}
		return reasons.toString();
	}

	public static String confirm(Connection conn, Userruninfo ui, String salesid, String autokeep) throws Exception {
		DBTableModel doc = select(conn, "select * from bms_sa_doc where salesid = ?", salesid);
		if (doc.getRowCount() == 0 || !"2".equals(doc.getItemValue(0, "usestatus"))) {
			return "-ERROR发货单不是临时状态，不能确定";
		}
		if ("2".equals(doc.getItemValue(0, "approveflag"))) {
			return "-ERROR发货单待审批，不能确定";
		}
		if ("0".equals(doc.getItemValue(0, "approveflag")) || doc.getItemValue(0, "approveflag").length() == 0) {
			String reasons = approvalCheck(conn, salesid);
			if (reasons.length() > 0) {
				update(conn, "update bms_sa_doc set approveflag = 2 where salesid = ?", salesid);
				update(conn, "delete from bms_sa_approve_memo where sourceid = ? and comefrom = 2", salesid);
				update(conn, "insert into bms_sa_approve_memo(memoid, sourceid, comefrom, savememo) values(bms_sa_approve_memo_seq.nextval, ?, 2, ?)",
						salesid, reasons);
				return "-INFO需要审批:" + reasons;
			}
		}
		update(conn, "update bms_sa_doc set usestatus = 1, confirmanid = ?, confirmdate = sysdate where salesid = ?", ui.getUserid(), salesid);
		String sasettleid = newSettlement(conn, salesid, ui.getUserid());
		DBTableModel lines = select(conn, "select salesdtlid, goodsid, goodsqty, unitprice, total_line, storageid, goodsdtlid, batchid, lotid, posid,"
				+ " goodsstatusid from bms_sa_dtl where salesid = ? order by salesdtlid", salesid);
		String total = "0";
		for (int i = 0; i < lines.getRowCount(); i++) {
			String dtlid = lines.getItemValue(i, "salesdtlid");
			settleLine(conn, sasettleid, dtlid);
			total = DecimalHelper.add(total, lines.getItemValue(i, "total_line"), 2);
			if ("1".equals(autokeep)) {
				bookOut(conn, dtlid, lines.getItemValue(i, "goodsqty"), lines, i, doc.getItemValue(0, "entryid"));
				update(conn, "update bms_sa_dtl set stioflag = 1 where salesdtlid = ?", dtlid);
			} else {
				update(conn, "insert into bms_st_io_doc_tmp(inoutid, sourcetable, comefrom, sourceid) values(bms_st_io_doc_tmp_seq.nextval, 2, 3, ?)", dtlid);
			}
		}
		new CreditBillTmp_dbprocess("BMS_SA_DOC", salesid).genCreditBillTmp(conn, total,
				select(conn, "select confirmdate from bms_sa_doc where salesid = ?", salesid).getItemValue(0, "confirmdate"));
		DBTableModel wms = select(conn, "select 1 from bms_st_def s join bms_sa_doc d on d.storageid = s.storageid where d.salesid = ? and s.wmsflag = 1",
				salesid);
		if (wms.getRowCount() > 0) {
			sendToWms(conn, salesid);
		}
		return "+OK";
	}

	/** A temporary settlement (usestatus 2) for the party of a delivery; answers its id. */
	public static String newSettlement(Connection conn, String salesid, String userid) throws Exception {
		String sasettleid = nextval(conn, "bms_sa_settle_doc_seq");
		update(conn, "insert into bms_sa_settle_doc(sasettleid, customid, salerid, entryid, usestatus, settype, initflag, credate, inputmanid,"
				+ " salesdeptid, invtype, agentid, sa_mode, settletypeid, printflag, assessdate, total, dtl_lines) select ?, customid, salerid, entryid, 2, 1, 0,"
				+ " sysdate, ?, salesdeptid, invtype, agentid, sa_mode, settletypeid, 0, sysdate, 0, 0 from bms_sa_doc where salesid = ?", sasettleid, userid,
				salesid);
		return sasettleid;
	}

	/**
	 * Puts a delivery line into a settlement: a settlement line of its quantity and amount, the link to
	 * it, and the line counted as placed in a settlement (settleqty, settlemoney, settleflag 1).
	 */
	public static void settleLine(Connection conn, String sasettleid, String salesdtlid) throws Exception {
		String settledtlid = nextval(conn, "bms_sa_settle_dtl_seq");
		update(conn, "insert into bms_sa_settle_dtl(sasettledtlid, sasettleid, total_line, totalrecmoney, recfinflag, goodsid, goodsqty, unitprice, taxrate,"
				+ " salerid, salesdeptid, shoulesettlemoney) select ?, ?, a.total_line, 0, 0, a.goodsid, a.goodsqty, a.unitprice, a.taxrate, d.salerid,"
				+ " d.salesdeptid, a.total_line from bms_sa_dtl a join bms_sa_doc d on d.salesid = a.salesid where a.salesdtlid = ?", settledtlid, sasettleid,
				salesdtlid);
		update(conn, "insert into bms_sa_doctoset(doctosetid, salesdtlid, sasettledtlid, goodsqty) select bms_sa_doctoset_seq.nextval, ?, ?, goodsqty"
				+ " from bms_sa_dtl where salesdtlid = ?", salesdtlid, settledtlid, salesdtlid);
		update(conn, "update bms_sa_dtl set settleqty = nvl(settleqty, 0) + goodsqty, settlemoney = nvl(settlemoney, 0) + total_line, settleflag = 1"
				+ " where salesdtlid = ?", salesdtlid);
		update(conn, "update bms_sa_settle_doc set total = nvl(total, 0) + (select total_line from bms_sa_dtl where salesdtlid = ?),"
				+ " dtl_lines = nvl(dtl_lines, 0) + 1 where sasettleid = ?", salesdtlid, sasettleid);
	}

	/**
	 * Confirms a temporary settlement (usestatus 2 to 1); its delivery lines count as settled
	 * (settleflag 2). Neither commits.
	 */
	public static void saSettleConfirm(Connection conn, String sasettleid, Userruninfo runinfo, String entryid) throws Exception {
		if (update(conn, "update bms_sa_settle_doc set usestatus = 1, confirmmanid = ?, confirmdate = sysdate where sasettleid = ? and usestatus = 2",
				runinfo.getUserid(), sasettleid) == 0) {
			throw new Exception("结算单" + sasettleid + "不是临时状态，不能确定");
		}
		update(conn, "update bms_sa_dtl set settleflag = 2 where salesdtlid in (select t.salesdtlid from bms_sa_doctoset t join bms_sa_settle_dtl s"
				+ " on s.sasettledtlid = t.sasettledtlid where s.sasettleid = ?)", sasettleid);
	}

	/** Queues the voucher of a confirmed settlement for the accounts. */
	public static void genCert(Connection conn, String sasettleid, String entryid, Userruninfo runinfo) throws Exception {
		NpbusiDBHelper.gencerttmp(conn, sasettleid, "BMS_SA_SETTLE_DOC", "3", "3", NpbusiDBHelper.getSeqValue(conn, "bms_cert_dtl_tmp_trans_seq"));
	}

	/**
	 * Books a delivery line out of stock by a quantity (bms_st_io_doc/dtl and the stock row of the
	 * line's storage, goods detail, batch, lot, position and status given in row i); a negative
	 * quantity books goods back.
	 */
	public static void bookOut(Connection conn, String salesdtlid, String qty, DBTableModel line, int i, String entryid) throws Exception {
		String inoutid = nextval(conn, "bms_st_io_doc_seq");
		update(conn, "insert into bms_st_io_doc(inoutid, sourcetable, comefrom, sourceid) values(?, 2, 3, ?)", inoutid, salesdtlid);
		update(conn, "insert into bms_st_io_dtl(iodtlid, inoutid, dtlgoodsqty, batchid, lotid, posid, goodsstatusid) values(bms_st_io_dtl_seq.nextval,"
				+ " ?, ?, ?, ?, ?, ?)", inoutid, qty, line.getItemValue(i, "batchid"), line.getItemValue(i, "lotid"), line.getItemValue(i, "posid"),
				line.getItemValue(i, "goodsstatusid"));
		takeStock(conn, qty, line, i, entryid);
	}

	/**
	 * Takes a quantity out of the stock row of row i's storage, goods detail, batch, lot, position and
	 * status; a negative one puts goods back, into a row of their own when the storage holds none.
	 */
	public static void takeStock(Connection conn, String qty, DBTableModel line, int i, String entryid) {
		String[] stock = { qty, line.getItemValue(i, "storageid"), line.getItemValue(i, "goodsdtlid"), line.getItemValue(i, "batchid"),
				line.getItemValue(i, "lotid"), line.getItemValue(i, "posid"), line.getItemValue(i, "goodsstatusid") };
		if (update(conn, "update bms_st_qty set goodsqty = goodsqty - ? where storageid = ? and goodsdtlid = ? and nvl(batchid, -1) = nvl(?, -1)"
				+ " and nvl(lotid, -1) = nvl(?, -1) and nvl(posid, -1) = nvl(?, -1) and nvl(goodsstatusid, -1) = nvl(?, -1)", stock) == 0
				&& DecimalHelper.toDec(qty).signum() < 0) {
			update(conn, "insert into bms_st_qty(stqtyid, goodsqty, storageid, goodsdtlid, batchid, lotid, posid, goodsstatusid, goodsid, entryid, accflag)"
					+ " values(bms_st_qty_seq.nextval, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)", DecimalHelper.multi(qty, "-1", 6), stock[1], stock[2], stock[3], stock[4],
					stock[5], stock[6], line.getItemValue(i, "goodsid"), entryid);
		}
	}

	/** Hands the delivery's document to the WMS and counts the sending (towmsflag). */
	static void sendToWms(Connection conn, String salesid) throws Exception {
		DBTableModel master = select(conn, "select * from bms_sa_doc_v where salesid = ?", salesid);
		DBTableModel detail = select(conn, "select * from bms_sa_dtl_v where salesid = ? order by salesdtlid", salesid);
		String xml = WmsOutUtils_Sacon.InputXmlData(master, detail, detail.getRowCount(), "1", "1",
				select(conn, "select sysdate d from dual").getItemValue(0, "d"), master.getItemValue(0, "entryid"));
		WmsHelper.send(conn, "BMS_SA_DOC", salesid, xml);
		update(conn, "update bms_sa_doc set towmsflag = nvl(towmsflag, 0) + 1 where salesid = ?", salesid);
	}
}
