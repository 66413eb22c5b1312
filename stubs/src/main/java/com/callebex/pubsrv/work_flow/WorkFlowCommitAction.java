package com.callebex.pubsrv.work_flow;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SendHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

/**
 * Stand-in for the maker's shared services (pubsrv): 送审 of the selected, saved detail rows. It
 * sends the workflow command Bms_wfappr.审批流送审 with the rows' keys and the detail's commit
 * parameters, then hands the submitted rows to on_Commit.
 */
public class WorkFlowCommitAction implements ActionListener {
	private final CDetailModel_WorkFlow detail;

	public WorkFlowCommitAction(CDetailModel_WorkFlow detail) {
		this.detail = detail;
	}

	public void actionPerformed(ActionEvent e) {
		int[] rows = detail.getTable().getSelectedRows();
		if (rows.length == 0) {
			detail.infoMessage("提示", "请选择要送审的细单");
			return;
		}
		ParamCommand param = detail.getCommitParam();
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		for (String c : new String[] { "seqid", "tablename", "pkname" }) {
			cols.add(new DBColumnDisplayInfo(c, "varchar"));
		}
		DBTableModel keys = new DBTableModel(cols);
		ParamCommand done = new ParamCommand();
		for (int row : rows) {
			if (row >= detail.getRowCount() || !detail.on_beforeCommit(row)) {
				return;
			}
			if (detail.getdbStatus(row) != 0) {
				detail.infoMessage("提示", "第" + (row + 1) + "行细单没有保存");
				return;
			}
			String key = detail.getItemValue(row, param.getValue("pkcolname"));
			keys.appendRow();
			keys.setItemValue(keys.getRowCount() - 1, "seqid", key);
			keys.setItemValue(keys.getRowCount() - 1, "tablename", param.getValue("tablename"));
			keys.setItemValue(keys.getRowCount() - 1, "pkname", param.getValue("pkcolname"));
			done.addParam(String.valueOf(row), key);
		}
		ClientRequest request = new ClientRequest("Bms_wfappr.审批流送审");
		DataCommand dc = new DataCommand();
		dc.setDbmodel(keys);
		request.addCommand(dc);
		request.addCommand(param);
		ServerResponse response = SendHelper.sendRequest(request);
		if (!response.getCommand().startsWith("+OK")) {
			detail.errorMessage("送审失败", response.getCommand());
			return;
		}
		detail.on_Commit(done);
		detail.tableChanged();
		detail.infoMessage("提示", "送审成功");
	}
}
