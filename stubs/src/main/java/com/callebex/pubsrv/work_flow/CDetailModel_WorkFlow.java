package com.callebex.pubsrv.work_flow;

import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;

/**
 * Stand-in for the maker's shared services (pubsrv): a detail model whose rows are submitted to the
 * approval workflow (送审) by WorkFlowCommitAction. getCommitParam names the table, its key column,
 * the condition a row must meet and the columns the submission sets; on_Commit gets the submitted
 * rows, each pair named by its row index.
 */
public abstract class CDetailModel_WorkFlow extends CDetailModel {
	public CDetailModel_WorkFlow(CFrame frame, String title, CMdeModel mdemodel) {
		super(frame, title, mdemodel);
	}

	/** The master/detail model saves. */
	public String getSaveCommandString() {
		return null;
	}

	public abstract ParamCommand getCommitParam();

	public abstract void on_Commit(ParamCommand rp);

	public boolean on_beforeCommit(int row) {
		return true;
	}
}
