/*
 * Handles one request of the 配额定义 window. The command string comes from the first request command
 * and the parameters from the second. The 重复执行单据 branch answers early with a data command and
 * changes nothing. The status branches loop over every name/value pair of the parameters and take
 * each value as a definition id. Any failure is rethrown unchecked with its original message, so
 * the client sees the Chinese text built here.
 */
package com.callebex.npbusi.allotqtydef;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.NVPair;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;

import java.sql.Connection;

/**
 * 配额定义 commands on bms_sa_allotqty_def_doc: 确定 takes the listed definitions from 0 temporary
 * to 1 confirmed (by the user, now), 中止 from 1 to 2 terminated, all or nothing; 重复执行单据 answers
 * the customer quantities of one definition for the new temporary one the client builds.
 */
public class Allotqty_def_mde_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			String command = ((StringCommand) request.commandAt(0)).getString();
			ParamCommand pc = (ParamCommand) request.commandAt(1);
			// This branch runs before the status checks, so it needs no state change and reads any
			// defdocid through the detail view.
			if (command.equals("配额定义:重复执行单据")) {
				SelectHelper sh = new SelectHelper("select customid, customname, customopcode, allotqty from bms_sa_allotqty_def_dtl_v where defdocid = ?");
				sh.bindParam(pc.getValue("defdocid"));
				DataCommand dc = new DataCommand();
				// The wide upper bound lets every detail row through, where single-row reads pass
				// 1.
				dc.setDbmodel(sh.executeSelect(conn, 0, Integer.MAX_VALUE - 1));
				response.addCommand(new StringCommand("+OK"));
				response.addCommand(dc);
				return 0;
			}
			boolean confirm = command.equals("配额定义:确定");
			if (!confirm && !command.equals("配额定义:中止")) {
				throw new Exception("服务器命令错误:" + command);
			}
			for (NVPair p : pc.getNvpairs()) {
				// The usestatus guard in the where clause makes the update itself the state check:
				// a definition in another state matches no row and the count is 0.
				UpdateHelper uh = new UpdateHelper(confirm
						? "update bms_sa_allotqty_def_doc set usestatus = 1, confirmmanid = ?, confirmdate = sysdate where defdocid = ? and usestatus = 0"
						: "update bms_sa_allotqty_def_doc set usestatus = 2 where defdocid = ? and usestatus = 1");
				if (confirm) {
					// Binding follows the ? marks. The confirm statement has two marks, so the
					// user id goes first; the terminate statement has only the id.
					uh.bindParam(ui.getUserid());
				}
				uh.bindParam(p.getValue());
				// A zero count stops the loop at that definition; the earlier updates of this
				// request have already been executed.
				if (uh.executeUpdate(conn) == 0) {
					throw new Exception("配额定义" + p.getValue() + (confirm ? "不是临时状态，不能确定" : "不是确定状态，不能中止"));
				}
			}
			response.addCommand(new StringCommand("+OK"));
		} catch (Exception e) {
			// The message is kept as the exception text so that the reason reaches the client.
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}
}
