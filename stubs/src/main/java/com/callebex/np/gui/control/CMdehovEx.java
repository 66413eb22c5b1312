package com.callebex.np.gui.control;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.Querycond;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.table.TableModel;

/**
 * Stand-in for the NP framework's master/detail lookup: the dialog shows the master/detail model of
 * createMdemodel(), queried by doQuery() with the lookup's condition and query fields; 确定 answers
 * the master's rows, 取消 null.
 */
public abstract class CMdehovEx extends CHovBase {
	public CMdeModel mdemodel;
	protected Querycond querycond;
	private DBTableModel answer;

	protected abstract CMdeModel createMdemodel();

	public CMdeModel getMdemodel() {
		return mdemodel;
	}

	protected TableModel createTablemodel() {
		return mdemodel.getMasterModel().getDBtableModel().copyStruct();
	}

	public String getDefaultsql() {
		return "select * from " + mdemodel.getMasterModel().getTablename();
	}

	/** Queries the master with the query fields and the lookup's condition. */
	protected void doQuery() {
		reset();
		String where = querycond.getHovWheres();
		mdemodel.clearDetailCache();
		mdemodel.getMasterModel().doQuery(where.length() == 0 ? getOtherwheres() : where + " and " + getOtherwheres());
	}

	public DBTableModel showDialog(Object parent, String title, String colname, String value, String otherwhere) {
		setDialogwheres(otherwhere);
		answer = null;
		if (mdemodel == null) {
			mdemodel = createMdemodel();
		}
		querycond = getQuerycond() == null ? new Querycond() : getQuerycond();
		showModelDialog(parent, title, querycond, mdemodel.getRootpanel(), this::doQuery);
		return answer;
	}

	protected void onOk() {
		answer = mdemodel.getMasterModel().getDBtableModel();
		hovdialog.dispose();
	}

	protected void onCancel() {
		answer = null;
		hovdialog.dispose();
	}

	/** The dialog of a master/detail lookup. */
	public class StehovDlg extends HovDialog {
		private static final long serialVersionUID = 1L;

		public StehovDlg(Frame owner, String title) {
			super(owner, title);
		}

		public StehovDlg(Dialog owner, String title) {
			super(owner, title);
		}

		public StehovDlg(CMdehovEx hov, Frame owner, String title) {
			super(owner, title);
		}

		public StehovDlg(CMdehovEx hov, Dialog owner, String title) {
			super(owner, title);
		}
	}
}
