package com.callebex.pubsrv.work_flow;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBTableModel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Stand-in for the maker's shared services (pubsrv): 查看审批流 shows the workflow submissions of
 * the current detail row.
 */
public class WorkFlowViewAction implements ActionListener {
	private final CDetailModel_WorkFlow detail;

	public WorkFlowViewAction(CDetailModel_WorkFlow detail) {
		this.detail = detail;
	}

	public void actionPerformed(ActionEvent e) {
		int row = detail.getRow();
		if (row < 0) {
			detail.infoMessage("提示", "请选择细单");
			return;
		}
		String table = detail.getCommitParam().getValue("tablename");
		String key = detail.getItemValue(row, detail.getCommitParam().getValue("pkcolname"));
		try {
			DBTableModel flows = new RemotesqlHelper().doSelect(
					"select * from bms_wf_instance where upper(tablename) = upper(?) and pkvalue = ? order by instanceid", Arrays.asList(table, key), 0,
					Integer.MAX_VALUE - 1);
			JScrollPane pane = new JScrollPane(new CTable(flows));
			pane.setPreferredSize(new Dimension(600, 200));
			JOptionPane.showMessageDialog(detail.getParentFrame(), pane, "查看审批流", JOptionPane.PLAIN_MESSAGE);
		} catch (Exception ex) {
			detail.errorMessage("查看审批流", ex.getMessage());
		}
	}
}
