package com.callebex.pubsrv.work_flow;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Stand-in for the maker's workflow module: Bms_wfappr.审批流送审 submits documents. Each row
 * (seqid = key, tablename, pkname) gets the submission's columns set (the sender's updatecol,
 * else wfusestatus=1) where it still meets the sender's condition, and a row in bms_wf_instance.
 * All or nothing: a row no longer in that state refuses the whole submission.
 */
public class Bms_wfappr_dbprocess extends RequestProcessorAdapter {
	public int process(Userruninfo userinfo, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			DBTableModel rows = ((DataCommand) request.commandAt(1)).getDbmodel();
			ParamCommand param = request.getCommandCount() > 2 ? (ParamCommand) request.commandAt(2) : new ParamCommand();
			String updatecol = param.getValue("updatecol") == null ? "wfusestatus=1" : param.getValue("updatecol");
			String wheres = param.getValue("wheres");
			for (int i = 0; i < rows.getRowCount(); i++) {
				String table = rows.getItemValue(i, "tablename");
				String pkname = rows.getItemValue(i, "pkname");
				String key = rows.getItemValue(i, "seqid");
				try (PreparedStatement ps = conn.prepareStatement("update " + table + " set " + updatecol + " where " + pkname + " = ?"
						+ (wheres == null ? "" : " and (" + wheres + ")"))) {
					ps.setString(1, key);
					if (ps.executeUpdate() == 0) {
						throw new Exception("单据" + key + "的状态不能送审");
					}
				}
				try (PreparedStatement ps = conn.prepareStatement(
						"insert into bms_wf_instance(instanceid, tablename, pkcolname, pkvalue, inputmanid, credate) values(bms_wf_instance_seq.nextval,upper(?),upper(?),?,?,sysdate)")) {
					ps.setString(1, table);
					ps.setString(2, pkname);
					ps.setString(3, key);
					ps.setString(4, userinfo.getUserid());
					ps.executeUpdate();
				}
			}
			response.addCommand(new StringCommand("+OK"));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}
}
