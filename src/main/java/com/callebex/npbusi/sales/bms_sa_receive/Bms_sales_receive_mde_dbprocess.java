/*
 * Answers a batch of delivery rows in one call. The first command's text picks between confirming
 * and cancelling the receipt, and the second command carries the rows. Each row gets one guarded
 * update of bms_sa_doc and a message. It also gets a fresh read of its receipt columns from
 * bms_sa_doc_v. The whole model then goes back after a leading +OK.
 */
package com.callebex.npbusi.sales.bms_sa_receive;

import static com.callebex.npbusi.DbprocessHelper.select;
import static com.callebex.npbusi.DbprocessHelper.update;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;

import java.sql.Connection;

/**
 * The customer's receipt (回执) of formal deliveries: 销售回执确认 marks a delivery not yet received
 * (receiveflag 0) received by the user now; 销售回执取消 takes a received one back. Each row answers
 * with its message and the delivery's receipt columns.
 */
public class Bms_sales_receive_mde_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			// Only a command ending in 销售回执确认 confirms; any other text takes the cancel branch.
			boolean receive = ((StringCommand) request.commandAt(0)).getString().endsWith("销售回执确认");
			DBTableModel rows = ((DataCommand) request.commandAt(1)).getDbmodel();
			for (int i = 0; i < rows.getRowCount(); i++) {
				String salesid = rows.getItemValue(i, "salesid");
				// The where clauses make each update a state check: confirming touches only a
				// formal (usestatus 1) unreceived row, cancelling only a received one, so a repeat
				// or a wrong row updates 0 rows instead of failing.
				int done = receive
						? update(conn, "update bms_sa_doc set receiveflag = 1, receivemanid = ?, receivedate = sysdate where salesid = ? and usestatus = 1"
								+ " and receiveflag = 0", ui.getUserid(), salesid)
						: update(conn, "update bms_sa_doc set receiveflag = 0, receivemanid = null, receivedate = null where salesid = ? and receiveflag = 1",
								salesid);
				rows.setItemValue(i, "message", done > 0 ? "+OK" : receive ? "-ERROR发货单不是未回执的正式单据" : "-ERROR发货单没有回执");
				// Read back even when the update changed nothing, so the row shows the delivery's
				// current state; only the first matching row is copied.
				DBTableModel doc = select(conn, "select receiveflag, receivemanid, receivedate, receivemanname from bms_sa_doc_v where salesid = ?", salesid);
				for (String col : new String[] { "receiveflag", "receivemanid", "receivedate", "receivemanname" }) {
					rows.setItemValue(i, col, doc.getItemValue(0, col));
				}
			}
			response.addCommand(new StringCommand("+OK"));
			DataCommand dc = new DataCommand();
			dc.setDbmodel(rows);
			response.addCommand(dc);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}
}
