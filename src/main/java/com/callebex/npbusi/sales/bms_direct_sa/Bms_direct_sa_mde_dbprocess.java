package com.callebex.npbusi.sales.bms_direct_sa;

import static com.callebex.npbusi.DbprocessHelper.nextval;
import static com.callebex.npbusi.DbprocessHelper.select;
import static com.callebex.npbusi.DbprocessHelper.update;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_confirm_dbprocess;
import com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_mde_dbprocess;

import java.sql.Connection;

/**
 * Factory direct transfers (bms_direct_sa_doc: usestatus 2 temporary, 1 confirmed), answered with
 * the request's rows:
 * <ul>
 * <li>存厂直拨开票确定: temporary documents with lines are confirmed ("确定成功"). Asked first (third
 * command "true"), a document with a line sold below its purchase price is left and the reply is
 * "Again", for the user to confirm it anyway.</li>
 * <li>存厂直拨开票回退确定: a confirmed document none of whose lines made its flow documents becomes
 * temporary.</li>
 * <li>存厂直拨开票生成流程单据: each line of the confirmed document gets its flow documents: its lot
 * when the lot number is new, a delivery to the customer out of the document's storage in the sale
 * mode asked, confirmed as the delivery screen confirms, and the purchase order at the purchase
 * price; asked so, the price becomes the customer's last sale price of the goods. The recent
 * purchase price and the goods source are the purchasing module's.</li>
 * <li>存厂直拨开票回退流程单据: the line's delivery is rolled back as the delivery screen does, and it
 * goes with its purchase order.</li>
 * </ul>
 */
public class Bms_direct_sa_mde_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			String command = ((StringCommand) request.commandAt(0)).getString();
			DBTableModel rows = ((DataCommand) request.commandAt(1)).getDbmodel();
			String reply = "+OK";
			for (int i = 0; i < rows.getRowCount(); i++) {
				if (command.endsWith("存厂直拨开票确定")) {
					String docid = rows.getItemValue(i, "docid");
					if (select(conn, "select 1 from bms_direct_sa_doc d where docid = ? and usestatus = 2"
							+ " and exists (select 1 from bms_direct_sa_dtl a where a.docid = d.docid)", docid).getRowCount() == 0) {
						rows.setItemValue(i, "message", "不是有细单的临时单据，不能确定");
					} else if ("true".equals(((StringCommand) request.commandAt(2)).getString())
							&& select(conn, "select 1 from bms_direct_sa_dtl where docid = ? and saprice < suprice", docid).getRowCount() > 0) {
						rows.setItemValue(i, "message", "销价低于进价");
						reply = "Again";
					} else {
						update(conn, "update bms_direct_sa_doc set usestatus = 1, confirmmanid = ?, confirmdate = sysdate where docid = ?", ui.getUserid(), docid);
						rows.setItemValue(i, "message", "确定成功");
					}
				} else if (command.endsWith("存厂直拨开票回退确定")) {
					String docid = rows.getItemValue(i, "docid");
					if (select(conn, "select 1 from bms_direct_sa_dtl where docid = ? and finishflag = 1", docid).getRowCount() > 0) {
						throw new Exception("单据已生成流程单据，不能回退确定");
					}
					if (update(conn, "update bms_direct_sa_doc set usestatus = 2, confirmmanid = null, confirmdate = null where docid = ? and usestatus = 1",
							docid) == 0) {
						throw new Exception("单据不是确定状态，不能回退确定");
					}
				} else if (command.endsWith("存厂直拨开票生成流程单据")) {
					generate(conn, ui, rows.getItemValue(i, "dtlid"), ((StringCommand) request.commandAt(3)).getString(),
							"1".equals(((StringCommand) request.commandAt(5)).getString()));
				} else {
					revoke(conn, rows.getItemValue(i, "dtlid"));
				}
			}
			response.addCommand(new StringCommand(reply));
			DataCommand dc = new DataCommand();
			dc.setDbmodel(rows);
			response.addCommand(dc);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}

	private static void generate(Connection conn, Userruninfo ui, String dtlid, String saletype, boolean lastprice) throws Exception {
		DBTableModel line = select(conn, "select a.*, d.customid, d.entryid, d.usestatus from bms_direct_sa_dtl a join bms_direct_sa_doc d"
				+ " on d.docid = a.docid where a.dtlid = ?", dtlid);
		if (line.getRowCount() == 0 || !"1".equals(line.getItemValue(0, "usestatus"))) {
			throw new Exception("单据不是确定状态，不能生成流程单据");
		}
		if ("1".equals(line.getItemValue(0, "finishflag"))) {
			throw new Exception("细单已经生成了流程单据");
		}
		String lotid = line.getItemValue(0, "lotid");
		if (lotid.length() == 0 && line.getItemValue(0, "lotno").length() > 0) {
			lotid = nextval(conn, "bms_lot_def_seq");
			update(conn, "insert into bms_lot_def(lotid, goodsid, lotno, proddate, invaliddate) select ?, goodsid, lotno, proddate, invaliddate"
					+ " from bms_direct_sa_dtl where dtlid = ?", lotid, dtlid);
		}
		String salesid = nextval(conn, "bms_sa_doc_seq");
		update(conn, "insert into bms_sa_doc(salesid, customid, salerid, salesdeptid, entryid, storageid, usestatus, approveflag, satypeid, sa_mode,"
				+ " credate, inputmanid) select ?, d.customid, d.salerid, e.deptid, d.entryid, d.storageid, 2, 1, 1, ?, sysdate, ? from bms_direct_sa_doc d"
				+ " left join pub_employee e on e.employeeid = d.salerid where d.docid = ?", salesid, saletype, ui.getUserid(), line.getItemValue(0, "docid"));
		String salesdtlid = nextval(conn, "bms_sa_dtl_seq");
		update(conn, "insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsqty, goodsuseqty, goodsuseunit, unitprice, total_line, lotid, lotno,"
				+ " invaliddate, storageid, posid, goodsstatusid) select ?, ?, a.goodsid, a.goodsqty, a.goodsuseqty, a.goodsuseunit, a.saprice, a.satotalline,"
				+ " ?, a.lotno, a.invaliddate, d.storageid, d.posid, a.goodsstatusid from bms_direct_sa_dtl a join bms_direct_sa_doc d on d.docid = a.docid"
				+ " where a.dtlid = ?", salesdtlid, salesid, lotid, dtlid);
		String result = Bms_sales_confirm_dbprocess.confirm(conn, ui, salesid, "0");
		if (!result.startsWith("+OK")) {
			throw new Exception(result.replaceFirst("^-(ERROR|INFO)", ""));
		}
		String suconid = nextval(conn, "bms_su_con_doc_seq");
		update(conn, "insert into bms_su_con_doc(suconid, sourcesalesid, inputmanid, credate) values(?, ?, ?, sysdate)", suconid, salesid, ui.getUserid());
		String sucondtlid = nextval(conn, "bms_su_con_dtl_seq");
		update(conn, "insert into bms_su_con_dtl(sucondtlid, suconid, goodsid, goodsqty, unitprice) select ?, ?, goodsid, goodsqty, suprice"
				+ " from bms_direct_sa_dtl where dtlid = ?", sucondtlid, suconid, dtlid);
		update(conn, "update bms_direct_sa_dtl set finishflag = 1, lotid = ?, salesdtlid = ?, sucondtlid = ? where dtlid = ?", lotid, salesdtlid,
				sucondtlid, dtlid);
		if (lastprice) {
			String[] key = { line.getItemValue(0, "saprice"), line.getItemValue(0, "customid"), line.getItemValue(0, "goodsid"),
					line.getItemValue(0, "entryid") };
			if (update(conn, "update bms_goods_saprice_custom_ref set lastsaprice = ? where customid = ? and goodsid = ? and entryid = ?", key) == 0) {
				update(conn, "insert into bms_goods_saprice_custom_ref(refid, lastsaprice, customid, goodsid, entryid)"
						+ " values(bms_goods_saprice_custom_ref_seq.nextval, ?, ?, ?, ?)", key);
			}
		}
	}

	private static void revoke(Connection conn, String dtlid) throws Exception {
		DBTableModel line = select(conn, "select a.finishflag, s.salesid, c.suconid from bms_direct_sa_dtl a left join bms_sa_dtl s"
				+ " on s.salesdtlid = a.salesdtlid left join bms_su_con_dtl c on c.sucondtlid = a.sucondtlid where a.dtlid = ?", dtlid);
		if (line.getRowCount() == 0 || !"1".equals(line.getItemValue(0, "finishflag"))) {
			throw new Exception("细单还没有生成流程单据，无需回退");
		}
		String salesid = line.getItemValue(0, "salesid");
		String result = Bms_sales_mde_dbprocess.unconfirm(conn, salesid);
		if (!result.startsWith("+OK")) {
			throw new Exception(result.replaceFirst("^-ERROR", ""));
		}
		update(conn, "delete from bms_sa_dtl where salesid = ?", salesid);
		update(conn, "delete from bms_sa_doc where salesid = ?", salesid);
		update(conn, "delete from bms_su_con_dtl where suconid = ?", line.getItemValue(0, "suconid"));
		update(conn, "delete from bms_su_con_doc where suconid = ?", line.getItemValue(0, "suconid"));
		update(conn, "update bms_direct_sa_dtl set finishflag = 0, salesdtlid = null, sucondtlid = null where dtlid = ?", dtlid);
	}
}
