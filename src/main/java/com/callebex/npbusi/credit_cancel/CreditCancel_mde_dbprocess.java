/*
 * Applies one of four status changes to cancel lines, chosen by the action parameter of the second
 * command. Line ids come from a comma list in creditcanceldocid for the two manual-confirm
 * actions, and from parameter pairs whose names start with i for the other actions. For 执行, each
 * line first has its level values cleared through clearLevel and clear, which reuse the level
 * condition of the credit adjust service. Every line then has its status moved by a guarded
 * update. The first line whose update matches nothing raises an exception.
 */
package com.callebex.npbusi.credit_cancel;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.NVPair;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;
import com.callebex.npbusi.credit_adjust.CreditAdjust_mde_dbprocess;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * 信誉额度取消后台服务 (sa.CreditCancel.后台服务), all or nothing: 手工确定 takes the listed lines
 * (bms_credit_cancel_dtl) from 1 temporary to 3 formal and 回退手工确定 back, 作废 from 1 to 0 void,
 * 执行 from 3 to 4 executed, clearing the credit (adjustitem 1, 3) and days (2, 3) of their level.
 */
public class CreditCancel_mde_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			ParamCommand pc = (ParamCommand) request.commandAt(1);
			String action = pc.getValue("action");
			List<String> ids = new ArrayList<String>();
			if ("手工确定".equals(action) || "回退手工确定".equals(action)) {
				// Blank entries, as in "5,,7,", are skipped after trimming.
				for (String id : pc.getValue("creditcanceldocid").split(",")) {
					if (id.trim().length() > 0) {
						ids.add(id.trim());
					}
				}
			} else {
				for (NVPair p : pc.getNvpairs()) {
					// Only pairs whose names begin with i carry ids; every other pair is ignored.
					if (p.getName().startsWith("i")) {
						ids.add(p.getValue());
					}
				}
			}
			// An empty selection is rejected before the action name is even checked.
			if (ids.isEmpty()) {
				throw new Exception("没有选择细单");
			}
			// Example: 作废 moves 1 to 0, 回退手工确定 moves 3 to 1 and 执行 moves 3 to 4. An unknown action
			// would also get 3 to 4 here, but the check below rejects it before any update runs.
			String from = "手工确定".equals(action) || "作废".equals(action) ? "1" : "3";
			String to = "手工确定".equals(action) ? "3" : "回退手工确定".equals(action) ? "1" : "作废".equals(action) ? "0" : "4";
			if (!"手工确定".equals(action) && !"回退手工确定".equals(action) && !"作废".equals(action) && !"执行".equals(action)) {
				throw new Exception("服务器命令错误:" + action);
			}
			for (String id : ids) {
				if ("执行".equals(action)) {
					// clearLevel reads the line whatever its status; the status guard is the
					// update below.
					clearLevel(conn, id);
				}
				UpdateHelper uh = new UpdateHelper("update bms_credit_cancel_dtl set usestatus = ? where creditcanceldtlid = ? and usestatus = ?");
				uh.bindParam(to);
				uh.bindParam(id);
				uh.bindParam(from);
				// The old status is part of the where clause, so a count of 0 means the line is
				// missing or is in another state.
				if (uh.executeUpdate(conn) == 0) {
					throw new Exception("细单" + id + "的状态不能" + action);
				}
			}
			response.addCommand(new StringCommand("+OK"));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}

	private static void clearLevel(Connection conn, String id) throws Exception {
		SelectHelper sh = new SelectHelper("select a.*, b.entryid docentryid from bms_credit_cancel_dtl a join bms_credit_cancel_doc b"
				+ " on a.creditcanceldocid = b.creditcanceldocid where a.creditcanceldtlid = ?");
		sh.bindParam(id);
		DBTableModel line = sh.executeSelect(conn, 0, 1);
		if (line.getRowCount() == 0) {
			// A missing line clears nothing. The status update that follows then matches no row
			// and raises the error.
			return;
		}
		String level = line.getItemValue(0, "credit_level");
		String item = line.getItemValue(0, "adjustitem");
		String[] dimension = { line.getItemValue(0, "docentryid"), line.getItemValue(0, "salerid"), line.getItemValue(0, "customid") };
		// adjustitem 1 clears only the credit, 2 only the days, and any other value clears both.
		if (!item.equals("2")) {
			clear(conn, "update bms_credit_level_" + level + " set credit = null, credit_tmp = null", level, dimension);
		}
		if (!item.equals("1")) {
			clear(conn, "update bms_creditdays_level_" + level + " set days = null, days_tmp = null", level, dimension);
		}
	}

	private static void clear(Connection conn, String update, String level, String[] dimension) {
		List<String> args = new ArrayList<String>();
		// dimensionWhere appends the bind values to args in the order of its ? marks, so they are
		// bound after the condition has been built.
		UpdateHelper uh = new UpdateHelper(update + " where " + CreditAdjust_mde_dbprocess.dimensionWhere(level, dimension, args));
		for (String a : args) {
			uh.bindParam(a);
		}
		uh.executeUpdate(conn);
	}
}
