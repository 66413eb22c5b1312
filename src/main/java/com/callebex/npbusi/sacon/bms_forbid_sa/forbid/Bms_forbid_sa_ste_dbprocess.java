/*
 * Reads the first row of the data command sent with the request and applies one status update to
 * the document that its forbidid names. The action column picks the statement, and any other
 * value, including empty, is rejected before the database is touched.
 */
package com.callebex.npbusi.sacon.bms_forbid_sa.forbid;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.UpdateHelper;

/**
 * 货品禁销限销状态处理 of a forbid document (bms_forbid_sales_doc: usestatus 2 temporary, 1
 * confirmed, 0 void): action 1 confirms a temporary document that names customers and goods,
 * action 0 voids a confirmed one.
 */
public class Bms_forbid_sa_ste_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			DBTableModel row = ((DataCommand) request.commandAt(1)).getDbmodel();
			boolean confirm = "1".equals(row.getItemValue(0, "action"));
			if (!confirm && !"0".equals(row.getItemValue(0, "action"))) {
				throw new Exception("服务器命令错误:action=" + row.getItemValue(0, "action"));
			}
			// For confirm, the exists clauses let the update match only when the document has at
			// least one customer row and at least one goods row. A zero count therefore covers
			// both a wrong status and a missing list.
			UpdateHelper uh = new UpdateHelper(confirm
					? "update bms_forbid_sales_doc d set usestatus = 1 where forbidid = ? and usestatus = 2"
							+ " and exists(select 1 from bms_forbid_sales_custom c where c.forbidid = d.forbidid)"
							+ " and exists(select 1 from bms_forbid_sales_good g where g.forbidid = d.forbidid)"
					: "update bms_forbid_sales_doc set usestatus = 0 where forbidid = ? and usestatus = 1");
			uh.bindParam(row.getItemValue(0, "forbidid"));
			// The update count is the only failure signal, so the message names every reason the
			// guard can fail.
			if (uh.executeUpdate(getConnection()) == 0) {
				throw new Exception(confirm ? "单据不是临时状态，或没有客户或货品，不能确定" : "单据不是确定状态，不能作废");
			}
			response.addCommand(new StringCommand("+OK"));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}
}
