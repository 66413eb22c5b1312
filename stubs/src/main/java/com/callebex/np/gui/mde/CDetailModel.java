package com.callebex.np.gui.mde;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.ste.CSteModel;

import java.util.Arrays;

import javax.swing.JButton;

/**
 * Stand-in for the NP framework's detail model of a master/detail screen: it holds the rows of the
 * current master row, a new row takes the master's relate value, and it saves through the
 * master/detail model. Its toolbar adds and deletes detail rows.
 */
public abstract class CDetailModel extends CSteModel {
	public CMdeModel mdemodel;

	public CDetailModel(CFrame frame, String title, CMdeModel mdemodel) {
		super(frame, title);
		this.mdemodel = mdemodel;
	}

	protected CStetoolbar createToolbar() {
		CStetoolbar bar = new CStetoolbar();
		for (String name : new String[] { "新增细单", "删除细单" }) {
			JButton b = new JButton(name);
			b.setActionCommand(name);
			b.addActionListener(this);
			bar.add(b);
		}
		return bar;
	}

	protected int on_actionPerformed(String command) {
		if (command.equals("新增细单")) {
			doNew();
			return 0;
		} else if (command.equals("删除细单")) {
			doDel();
			return 0;
		}
		return super.on_actionPerformed(command);
	}

	/** A detail row is added to the current master row, unless there is none or it is deleted. */
	public void doNew() {
		int masterrow = mdemodel.getMasterModel().getRow();
		if (masterrow < 0 || mdemodel.getMasterModel().getdbStatus(masterrow) == 3) {
			warnMessage(title, "请先选择总单");
			return;
		}
		super.doNew();
	}

	protected void on_edited(int row) {
		mdemodel.edited(this, row);
	}

	protected void initNewrow(int row) {
		CMasterModel master = mdemodel.getMasterModel();
		dbmodel.setItemValue(row, mdemodel.getDetailRelatecolname(), master.getItemValue(master.getRow(), mdemodel.getMasterRelatecolname()));
	}

	void retrieveRelated(String colname, String value) {
		retrieve(colname + " = ?", Arrays.asList(value));
	}

	protected String getEditablecolumns(int row) {
		return mdemodel.defaultEditablecolumns();
	}

	public int doSave() {
		return mdemodel.doSave();
	}
}
