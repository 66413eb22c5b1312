/*
 * Carries out the delivery commands other than the confirm, picked by the string in command 0. The
 * commands on one delivery read their arguments from the later commands and answer "+OK". Any
 * other command goes to rows, which walks a table of deliveries or lines and writes each outcome
 * back into that table. unconfirm and invalid take back what the confirm made through dropLine,
 * which the two adjustment processors call as well. Any exception is rethrown as a
 * RuntimeException that carries its message.
 */
package com.callebex.npbusi.sales.bms_sa_doc;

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
import com.callebex.np.util.DecimalHelper;
import com.callebex.pubsrv.credit.CreditBillTmp_dbprocess;

import java.sql.Connection;

/**
 * Delivery commands besides the confirm (bms_sa_doc: usestatus 2 temporary, 1 formal; approveflag
 * 0 none, 2 to be approved, 1 approved):
 * <ul>
 * <li>销售发货单提交: asked without committing (isCommit 0), why the delivery needs approval; committed,
 * it goes to approval.</li>
 * <li>销售发货单审批: a delivery to be approved is approved, or sent back (0); 审批_驳回 sends it back
 * with the reason; doBackSubmit.回退提交 takes it back from approval.</li>
 * <li>销售发货单回退确定: a formal delivery whose settlement is not confirmed and whose lines are not
 * booked out becomes temporary again; its temporary settlement, stock-outs and debt go.</li>
 * <li>销售发货单作废: lines of a formal delivery are voided (correctflag 1) unless settled or booked
 * out; their temporary settlement lines, stock-outs and debt go.</li>
 * <li>换运输地址, 选择医院订单, 销售发货单重新下传wms (formal, sent fewer than twice), 销售发货单序列号
 * (the serials taken for a line, those taken by another document refused).</li>
 * </ul>
 */
public class Bms_sales_mde_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			String command = ((StringCommand) request.commandAt(0)).getString();
			if (command.equals("Bms_sales_mde.销售发货单管理.doBackSubmit.回退提交")) {
				String salesid = ((StringCommand) request.commandAt(1)).getString();
				// The conditional update is both the check and the change: only a temporary
				// delivery waiting for approval matches, so zero rows means the state was wrong
				// and the request fails.
				if (update(conn, "update bms_sa_doc set approveflag = 0 where salesid = ? and approveflag = 2 and usestatus = 2", salesid) == 0) {
					throw new Exception("发货单不是待审批的临时单据，不能回退提交");
				}
				response.addCommand(new StringCommand("+OK"));
			} else if (command.equals("Bms_sales_mde.换运输地址")) {
				// Command 1 carries the salesid and command 2 the new target position; only a
				// temporary delivery matches.
				if (update(conn, "update bms_sa_doc set targetposid = ? where salesid = ? and usestatus = 2", ((StringCommand) request.commandAt(2)).getString(),
						((StringCommand) request.commandAt(1)).getString()) == 0) {
					throw new Exception("发货单不是临时状态，不能换运输地址");
				}
				response.addCommand(new StringCommand("+OK"));
			} else if (command.equals("bms_sales_mde.选择医院订单")) {
				// No status condition here: vendor, hospital order and storage come from commands
				// 1 to 3 and are set for the salesid in command 4, whatever state the delivery is
				// in.
				update(conn, "update bms_sa_doc set vendorid = ?, hisorderid = ?, storageid = ? where salesid = ?", ((StringCommand) request.commandAt(1)).getString(),
						((StringCommand) request.commandAt(2)).getString(), ((StringCommand) request.commandAt(3)).getString(),
						((StringCommand) request.commandAt(4)).getString());
				response.addCommand(new StringCommand("+OK"));
			} else if (command.equals("销售发货单重新下传wms")) {
				String salesid = ((ParamCommand) request.commandAt(1)).getValue("salesid");
				// towmsflag counts the sendings (sendToWms adds one each time, nvl makes a
				// never-sent delivery 0), so a formal delivery with a count of 0 or 1 passes and
				// one with a count of 2 is refused.
				if (select(conn, "select 1 from bms_sa_doc where salesid = ? and usestatus = 1 and nvl(towmsflag, 0) <> 2", salesid).getRowCount() == 0) {
					throw new Exception("发货单不是正式状态或已下传两次，不能重新下传");
				}
				Bms_sales_confirm_dbprocess.sendToWms(conn, salesid);
				response.addCommand(new StringCommand("+OK"));
			} else if (command.equals("Bms_sales_mde.销售发货单序列号")) {
				ParamCommand pc = (ParamCommand) request.commandAt(1);
				DBTableModel serials = ((DataCommand) request.commandAt(2)).getDbmodel();
				// The key of the serial rows: the user's entry, the goods, the source type and the
				// source document. The serials already held under this key are deleted first, so
				// the list sent replaces them rather than adding to them.
				String[] key = { ui.getEntryid(), pc.getValue("goodsid"), pc.getValue("sourcetype"), pc.getValue("sourceid") };
				update(conn, "delete from zx_goods_seq_tmpmag where entryid = ? and goodsid = ? and sourcetype = ? and sourceid = ?", key);
				boolean alltaken = true;
				for (int i = 0; i < serials.getRowCount(); i++) {
					String code = serials.getItemValue(i, "sequencecode");
					// A serial of the same goods that is still held after the delete is held under
					// another key; it is skipped, and the answer marks the list as not all taken.
					if (select(conn, "select 1 from zx_goods_seq_tmpmag where sequencecode = ? and goodsid = ?", code, key[1]).getRowCount() > 0) {
						alltaken = false;
						continue;
					}
					update(conn, "insert into zx_goods_seq_tmpmag(seqtmpid, sequencecode, cremanid, credate, entryid, goodsid, sourcetype, sourceid)"
							+ " values(zx_goods_seq_tmpmag_seq.nextval, ?, ?, sysdate, ?, ?, ?, ?)", code, ui.getUserid(), key[0], key[1], key[2], key[3]);
				}
				// Two answers: a plain "+OK", then "+OK" when every serial was taken or "+NOTOK"
				// when at least one was refused; an empty table leaves alltaken true.
				response.addCommand(new StringCommand("+OK"));
				response.addCommand(new StringCommand(alltaken ? "+OK" : "+NOTOK"));
			} else {
				// Every command not matched above goes to rows, which throws on a command it does
				// not know either.
				rows(conn, ui, command, request, response);
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}

	/** The commands of a table of deliveries or lines, answered in the same table. */
	private static void rows(Connection conn, Userruninfo ui, String command, ClientRequest request, ServerResponse response) throws Exception {
		DBTableModel rows = ((DataCommand) request.commandAt(1)).getDbmodel();
		// For approval and un-confirm the answer is the table alone; the other table commands send
		// a "+OK" string before it.
		boolean rowsalone = command.equals("Bms_sales_mde.销售发货单审批") || command.equals("Bms_sales_mde.销售发货单回退确定");
		for (int i = 0; i < rows.getRowCount(); i++) {
			String salesid = rows.getItemValue(i, "salesid");
			if (command.equals("Bms_sales_mde.销售发货单提交")) {
				// The reasons are worked out for every row. Only isCommit "1" moves a temporary
				// delivery to approval (approveflag 2), even when there are no reasons. With no
				// reasons the row shows "检查通过".
				String reasons = Bms_sales_confirm_dbprocess.approvalCheck(conn, salesid);
				if ("1".equals(rows.getItemValue(i, "isCommit"))) {
					update(conn, "update bms_sa_doc set approveflag = 2 where salesid = ? and usestatus = 2", salesid);
				}
				rows.setItemValue(i, "approvememo", reasons.length() == 0 ? "检查通过" : reasons);
				rows.setItemValue(i, "message", "+OK");
			} else if (command.equals("Bms_sales_mde.销售发货单审批")) {
				// Any approve value other than "1" sends the delivery back (approveflag 0) instead
				// of approving it. A delivery that is not both waiting and temporary gets an error
				// in its own row instead of failing the request.
				String flag = "1".equals(rows.getItemValue(i, "approve")) ? "1" : "0";
				boolean done = update(conn, "update bms_sa_doc set approveflag = ?, approvemanid = ?, approvedate = sysdate, approvememo = ?"
						+ " where salesid = ? and approveflag = 2 and usestatus = 2", flag, ui.getUserid(), rows.getItemValue(i, "approvememo"), salesid) > 0;
				rows.setItemValue(i, "message", done ? "+OK" : "-ERROR发货单不是待审批状态");
				copy(conn, rows, i, salesid, "approveflag", "approvemanname", "approvemanid", "approvedate", "approvememo");
			} else if (command.equals("Bms_sales_mde.审批_驳回")) {
				// Unlike approval, a delivery that is not waiting for approval throws and fails
				// the whole request, and no temporary status is asked for.
				boolean done = update(conn, "update bms_sa_doc set approveflag = 0, rejectmemo = ? where salesid = ? and approveflag = 2",
						rows.getItemValue(i, "rejectmemo"), salesid) > 0;
				if (!done) {
					throw new Exception("发货单" + salesid + "不是待审批状态，不能驳回");
				}
				copy(conn, rows, i, salesid, "approveflag");
			} else if (command.equals("Bms_sales_mde.销售发货单回退确定")) {
				// The confirmation columns are read back from the view, so the row shows the state
				// after the un-confirm, whether or not it succeeded.
				rows.setItemValue(i, "message", unconfirm(conn, salesid));
				copy(conn, rows, i, salesid, "usestatus", "confirmaname", "confirmdate", "confirmanid");
			} else if (command.equals("Bms_sales_mde.销售发货单作废")) {
				// This command works per line (salesdtlid), and preparestatus is set to "0"
				// whatever invalid answers.
				rows.setItemValue(i, "message", invalid(conn, rows.getItemValue(i, "salesdtlid")));
				rows.setItemValue(i, "preparestatus", "0");
			} else {
				throw new Exception("服务器命令错误:" + command);
			}
		}
		DataCommand dc = new DataCommand();
		dc.setDbmodel(rows);
		if (!rowsalone) {
			response.addCommand(new StringCommand("+OK"));
		}
		response.addCommand(dc);
	}

	/**
	 * Reads the delivery's view again and copies the named columns into row i, so the answer shows
	 * what the updates left; the view must hold a row for the salesid.
	 */
	private static void copy(Connection conn, DBTableModel rows, int i, String salesid, String... cols) throws Exception {
		DBTableModel doc = select(conn, "select * from bms_sa_doc_v where salesid = ?", salesid);
		for (String c : cols) {
			rows.setItemValue(i, c, doc.getItemValue(0, c));
		}
	}

	/**
	 * The checks run in order: the delivery is formal, no line sits in a confirmed settlement, and
	 * no line is booked out (stioflag 1). Only then is anything undone.
	 */
	public static String unconfirm(Connection conn, String salesid) throws Exception {
		if (select(conn, "select 1 from bms_sa_doc where salesid = ? and usestatus = 1", salesid).getRowCount() == 0) {
			return "-ERROR发货单不是正式状态";
		}
		if (select(conn, "select 1 from bms_sa_dtl a join bms_sa_doctoset t on t.salesdtlid = a.salesdtlid join bms_sa_settle_dtl s"
				+ " on s.sasettledtlid = t.sasettledtlid join bms_sa_settle_doc d on d.sasettleid = s.sasettleid where a.salesid = ? and d.usestatus = 1",
				salesid).getRowCount() > 0) {
			return "-ERROR发货单已结算确定，不能回退确定";
		}
		if (select(conn, "select 1 from bms_sa_dtl where salesid = ? and stioflag = 1", salesid).getRowCount() > 0) {
			return "-ERROR发货单已出库记账，不能回退确定";
		}
		// Lines with any correctflag set are skipped; voided lines already had their settlement,
		// stock-out and debt taken back by invalid.
		DBTableModel lines = select(conn, "select salesdtlid from bms_sa_dtl where salesid = ? and nvl(correctflag, 0) = 0", salesid);
		for (int i = 0; i < lines.getRowCount(); i++) {
			dropLine(conn, lines.getItemValue(i, "salesdtlid"));
		}
		// The approval is cleared too (approveflag 0), so the next confirm runs the approval check
		// again.
		update(conn, "update bms_sa_doc set usestatus = 2, confirmanid = null, confirmdate = null, approveflag = 0, approvemanid = null,"
				+ " approvedate = null, approvememo = null where salesid = ?", salesid);
		return "+OK";
	}

	public static String invalid(Connection conn, String salesdtlid) throws Exception {
		DBTableModel line = select(conn, "select a.correctflag, a.stioflag, d.usestatus from bms_sa_dtl a join bms_sa_doc d on d.salesid = a.salesid"
				+ " where a.salesdtlid = ?", salesdtlid);
		if (line.getRowCount() == 0 || !"1".equals(line.getItemValue(0, "usestatus")) || "1".equals(line.getItemValue(0, "correctflag"))
				|| "1".equals(line.getItemValue(0, "stioflag"))) {
			return "-ERROR细单已作废、已出库记账或发货单不是正式状态";
		}
		// A line whose settlement is still temporary can be voided; dropLine then removes its
		// settlement line.
		if (select(conn, "select 1 from bms_sa_doctoset t join bms_sa_settle_dtl s on s.sasettledtlid = t.sasettledtlid join bms_sa_settle_doc d"
				+ " on d.sasettleid = s.sasettleid where t.salesdtlid = ? and d.usestatus = 1", salesdtlid).getRowCount() > 0) {
			return "-ERROR细单已结算确定，不能作废";
		}
		dropLine(conn, salesdtlid);
		update(conn, "update bms_sa_dtl set correctflag = 1 where salesdtlid = ?", salesdtlid);
		return "+OK";
	}

	/** Takes back what the confirm made of a line: its temporary settlement line, its stock-out and its debt. */
	public static void dropLine(Connection conn, String salesdtlid) throws Exception {
		// The left joins still give the salesid and amount needed for the debt entry when the line
		// has no settlement link.
		DBTableModel line = select(conn, "select a.salesid, a.total_line, s.sasettledtlid, s.sasettleid from bms_sa_dtl a left join bms_sa_doctoset t"
				+ " on t.salesdtlid = a.salesdtlid left join bms_sa_settle_dtl s on s.sasettledtlid = t.sasettledtlid where a.salesdtlid = ?", salesdtlid);
		update(conn, "delete from bms_sa_doctoset where salesdtlid = ?", salesdtlid);
		update(conn, "delete from bms_sa_settle_dtl where sasettledtlid = ?", line.getItemValue(0, "sasettledtlid"));
		// The settlement goes only with its last line: for three lines voided one at a time, it
		// stays after the first and second and goes with the third.
		update(conn, "delete from bms_sa_settle_doc d where sasettleid = ? and not exists(select 1 from bms_sa_settle_dtl s where s.sasettleid = d.sasettleid)",
				line.getItemValue(0, "sasettleid"));
		// Removes the pending stock-out that the confirm queued when autokeep was not "1".
		// unconfirm and invalid refuse booked-out lines before they get here.
		update(conn, "delete from bms_st_io_doc_tmp where sourcetable = 2 and comefrom = 3 and sourceid = ?", salesdtlid);
		// The settled quantity and money are cleared outright, not reduced by this line's share.
		update(conn, "update bms_sa_dtl set settleqty = null, settlemoney = null, settleflag = 0 where salesdtlid = ?", salesdtlid);
		// The debt entry is the negative of the line's amount, dated now: a line of 120.50 gives
		// -120.50, which offsets the entry the confirm made.
		new CreditBillTmp_dbprocess("BMS_SA_DOC", line.getItemValue(0, "salesid")).genCreditBillTmp(conn, DecimalHelper.sub("0", line.getItemValue(0, "total_line"), 2),
				select(conn, "select sysdate d from dual").getItemValue(0, "d"));
	}
}
