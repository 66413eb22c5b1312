package com.callebex.np.gui.mde;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.ste.CSteModel;

import java.util.List;

import javax.swing.JTextArea;

/**
 * Stand-in for the NP framework's master model of a master/detail screen: its toolbar is the
 * screen's, a change of its current row shows that row's detail rows, and it saves through the
 * master/detail model.
 */
public abstract class CMasterModel extends CSteModel {
	public CMdeModel mdemodel;

	public CMasterModel(CFrame frame, String title, CMdeModel mdemodel) {
		super(frame, title);
		this.mdemodel = mdemodel;
	}

	protected CStetoolbar createToolbar() {
		return mdemodel.createToolbar();
	}

	protected void on_rowchanged(int row) {
		mdemodel.showDetail(row);
	}

	protected void retrieve(String whereclause, List<String> params) {
		mdemodel.clearDetailCache();
		super.retrieve(whereclause, params);
	}

	protected String getEditablecolumns(int row) {
		return mdemodel.defaultEditablecolumns();
	}

	protected void on_edited(int row) {
		mdemodel.edited(this, row);
	}

	/** Prints the master row: its columns and values, one a line. */
	public void docPrint(String printtype, int row) {
		StringBuilder text = new StringBuilder(printtype).append("\n");
		for (int c = 0; c < getDBtableModel().getColumnCount(); c++) {
			text.append(getDBtableModel().getColumnName(c)).append(": ").append(getItemValue(row, getDBtableModel().getColumnDBName(c))).append("\n");
		}
		try {
			new JTextArea(text.toString()).print();
		} catch (Exception e) {
			errorMessage(title, e.getMessage());
		}
	}

	int checkrow(int row) {
		return on_checkrow(row, dbmodel);
	}

	public int doSave() {
		return mdemodel.doSave();
	}
}
