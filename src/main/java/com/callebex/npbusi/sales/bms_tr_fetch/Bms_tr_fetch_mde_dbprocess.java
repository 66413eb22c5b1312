/*
 * Handles the return-application screen's commands in one process method, chosen by the suffix of
 * the first command's text. The final else branch, taken by any other text, resends an application
 * to the WMS. Every state change is a conditional update whose count of 0 raises an exception, so
 * a row in the wrong state stops the batch with a message naming it. sendToWms is shared by
 * confirm and resend, and it raises towmsflag on each send, which is what limits the resend.
 */
package com.callebex.npbusi.sales.bms_tr_fetch;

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
import com.callebex.npbusi.zx.towms.WmsInUtils_Sabak;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.wmsservice.WmsHelper;

import java.sql.Connection;

/**
 * Return applications (bms_tr_fetch_doc: usestatus 2 temporary, 1 confirmed, 0 void; lines 1 to
 * arrive, 3 stopped, 0 void):
 * <ul>
 * <li>确定销退申请单: temporary applications (approved, when the workflow is on) are confirmed; one
 * into a storage the WMS keeps is sent to it (towmsflag), unless marked not to be (nowmsflag).</li>
 * <li>回退确定销退申请单: confirmed applications none of whose lines is in a receiving notice become
 * temporary.</li>
 * <li>作废销退申请单 voids lines to arrive; the application is void once none is left (+OKDOC).</li>
 * <li>中止销退申请单 stops lines to arrive.</li>
 * <li>销退申请生成收货通知单: the lines to arrive of the applications (type 0) or the lines given
 * (type 1) get their receiving storage (bms_tr_fetch_dtl_st) and are sent (sendflag 1).</li>
 * <li>销售退货单重新下传wms sends a confirmed application to the WMS again, twice at most.</li>
 * </ul>
 */
public class Bms_tr_fetch_mde_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			String command = ((StringCommand) request.commandAt(0)).getString();
			// Stays +OK unless voiding empties an application; then +OKDOC tells the client that
			// the header is void too.
			String reply = "+OK";
			// 回退确定销退申请单 also ends with 确定销退申请单, so it must be excluded here or roll-backs would be
			// confirmed.
			if (command.endsWith("确定销退申请单") && !command.endsWith("回退确定销退申请单")) {
				DBTableModel rows = ((DataCommand) request.commandAt(1)).getDbmodel();
				// When system parameter wf1111 is 1, only workflow-approved applications
				// (wfusestatus 2) match; otherwise the extra condition is empty.
				String workflow = "1".equals(NpbusiDBHelper.getSysParaConfig(ui.getEntryid(), "wf1111")) ? " and wfusestatus = 2" : "";
				for (int i = 0; i < rows.getRowCount(); i++) {
					String fetchid = rows.getItemValue(i, "fetchid");
					if (update(conn, "update bms_tr_fetch_doc set usestatus = 1, confirmdate = sysdate, confirmmanid = ? where fetchid = ? and usestatus = 2"
							+ workflow, ui.getUserid(), fetchid) == 0) {
						throw new Exception("销退申请单" + fetchid + "不是可确定的临时单据");
					}
					// Sent only when its storage is WMS-kept and nowmsflag is unset, with null
					// counting as 0.
					if (select(conn, "select 1 from bms_tr_fetch_doc d join bms_st_def s on s.storageid = d.storageid where d.fetchid = ? and s.wmsflag = 1"
							+ " and nvl(d.nowmsflag, 0) = 0", fetchid).getRowCount() > 0) {
						sendToWms(conn, fetchid);
					}
				}
			} else if (command.endsWith("回退确定销退申请单")) {
				DBTableModel rows = ((DataCommand) request.commandAt(1)).getDbmodel();
				for (int i = 0; i < rows.getRowCount(); i++) {
					String fetchid = rows.getItemValue(i, "fetchid");
					// Checked before the state change, so an application that already has a
					// receiving notice stays confirmed.
					if (select(conn, "select 1 from bms_tr_fetch_dtl where fetchid = ? and sendflag = 1", fetchid).getRowCount() > 0) {
						throw new Exception("销退申请单" + fetchid + "已生成收货通知，不能回退确定");
					}
					if (update(conn, "update bms_tr_fetch_doc set usestatus = 2, confirmdate = null, confirmmanid = null where fetchid = ? and usestatus = 1",
							fetchid) == 0) {
						throw new Exception("销退申请单" + fetchid + "不是正式单据");
					}
				}
			} else if (command.endsWith("作废销退申请单")) {
				String fetchid = ((StringCommand) request.commandAt(1)).getString();
				DBTableModel rows = ((DataCommand) request.commandAt(2)).getDbmodel();
				for (int i = 0; i < rows.getRowCount(); i++) {
					// Each line must belong to the given application and still be to arrive (1);
					// the first line that fails aborts the remaining rows.
					if (update(conn, "update bms_tr_fetch_dtl set usestatus = 0, invaliddate = sysdate, invalidmanid = ? where fetchdtlid = ? and fetchid = ?"
							+ " and usestatus = 1", ui.getUserid(), rows.getItemValue(i, "fetchdtlid"), fetchid) == 0) {
						throw new Exception("细单" + rows.getItemValue(i, "fetchdtlid") + "不是未到货状态，不能作废");
					}
				}
				// Stopped lines (3) still count as live, so the header becomes void only when
				// every line is void.
				if (select(conn, "select 1 from bms_tr_fetch_dtl where fetchid = ? and usestatus <> 0", fetchid).getRowCount() == 0) {
					update(conn, "update bms_tr_fetch_doc set usestatus = 0 where fetchid = ?", fetchid);
					reply = "+OKDOC";
				}
			} else if (command.endsWith("中止销退申请单")) {
				String fetchid = ((StringCommand) request.commandAt(1)).getString();
				// Each pair's value is a fetchdtlid; the pair names are not used.
				for (NVPair p : ((ParamCommand) request.commandAt(2)).getNvpairs()) {
					if (update(conn, "update bms_tr_fetch_dtl set usestatus = 3 where fetchdtlid = ? and fetchid = ? and usestatus = 1", p.getValue(),
							fetchid) == 0) {
						throw new Exception("细单" + p.getValue() + "不是未到货状态，不能中止");
					}
				}
			} else if (command.endsWith("销退申请生成收货通知单")) {
				String storageid = ((StringCommand) request.commandAt(1)).getString();
				// Type text 0 means each row names an application whose open, unsent lines are all
				// taken; any other text means each row names a single line.
				boolean wholedocs = "0".equals(((StringCommand) request.commandAt(3)).getString());
				DBTableModel rows = ((DataCommand) request.commandAt(4)).getDbmodel();
				for (int i = 0; i < rows.getRowCount(); i++) {
					DBTableModel lines = wholedocs ? select(conn, "select fetchdtlid from bms_tr_fetch_dtl where fetchid = ? and usestatus = 1 and nvl(sendflag, 0) = 0",
							rows.getItemValue(i, "fetchid"))
							: select(conn, "select fetchdtlid from bms_tr_fetch_dtl where fetchdtlid = ? and usestatus = 1 and nvl(sendflag, 0) = 0",
									rows.getItemValue(i, "fetchdtlid"));
					// A row that yields no unsent line to arrive stops the whole request.
					if (lines.getRowCount() == 0) {
						throw new Exception("没有可生成收货通知的未到货细单");
					}
					for (int l = 0; l < lines.getRowCount(); l++) {
						String fetchdtlid = lines.getItemValue(l, "fetchdtlid");
						// The storage record is written before sendflag is set; sendflag 1 keeps
						// the line from being taken twice and blocks its application's roll-back.
						GenToWmsStorageHelper.genStorageRecord(conn, ui, fetchdtlid, storageid);
						update(conn, "update bms_tr_fetch_dtl set sendflag = 1 where fetchdtlid = ?", fetchdtlid);
					}
				}
			} else {
				String fetchid = ((ParamCommand) request.commandAt(1)).getValue("fetchid");
				// towmsflag counts sends, with null as 0: after confirm's send it is 1, one resend
				// makes it 2 and later resends fail; an application never sent can be resent
				// twice.
				if (select(conn, "select 1 from bms_tr_fetch_doc where fetchid = ? and usestatus = 1 and nvl(towmsflag, 0) < 2", fetchid).getRowCount() == 0) {
					throw new Exception("销退申请单不是正式单据或已下传两次，不能重新下传");
				}
				sendToWms(conn, fetchid);
			}
			response.addCommand(new StringCommand(reply));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}

	/** Hands the application's receiving document to the WMS and counts the sending (towmsflag). */
	private static void sendToWms(Connection conn, String fetchid) throws Exception {
		DBTableModel master = select(conn, "select * from bms_tr_fetch_doc_v where fetchid = ?", fetchid);
		// Only lines still to arrive (1) go into the document, ordered by line id, and their count
		// is passed along.
		DBTableModel detail = select(conn, "select * from bms_tr_fetch_dtl_v where fetchid = ? and usestatus = 1 order by fetchdtlid", fetchid);
		// The timestamp comes from the database clock through dual, not from the application
		// server's clock.
		String xml = WmsInUtils_Sabak.InputXmlData(master, detail, detail.getRowCount(), "1", "1", select(conn, "select sysdate d from dual").getItemValue(0, "d"),
				master.getItemValue(0, "entryid"));
		WmsHelper.send(conn, "BMS_TR_FETCH_DOC", fetchid, xml);
		// The counter rises only after WmsHelper.send returns; if send throws, the count is
		// unchanged.
		update(conn, "update bms_tr_fetch_doc set towmsflag = nvl(towmsflag, 0) + 1 where fetchid = ?", fetchid);
	}
}
