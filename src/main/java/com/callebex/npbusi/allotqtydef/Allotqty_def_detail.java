/*
 * Detail grid of a sales quota definition, bound to bms_sa_allotqty_def_dtl_v, whose delete and
 * edit rules depend on the usestatus of the master's current row.
 */
package com.callebex.npbusi.allotqtydef;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;

public class Allotqty_def_detail extends CDetailModel {

	public Allotqty_def_detail(CFrame frame, CMdeModel mdemodel) {
		super(frame, "销售配额定义细单", mdemodel);
	}

	@Override
	public String getTablename() {
		return "bms_sa_allotqty_def_dtl_v";
	}

	public String getSaveCommandString() {
		return null;
	}
	
	@Override
	protected int on_beforedel(int row) {
		// Deleting a detail row is refused with -1 while the current master is confirmed
		// (usestatus 1).
		int masterRow = this.mdemodel.getMasterModel().getRow();
		String usestatus = this.mdemodel.getMasterModel().getItemValue(masterRow, "usestatus");
		if("1".equals(usestatus))
			return -1;
		return super.on_beforedel(row);
	}
	protected String getEditablecolumns(int row) {
		int masterRow = this.mdemodel.getMasterModel().getRow();
		String usestatus = this.mdemodel.getMasterModel().getItemValue(masterRow, "usestatus");
		// Status 0 allows customer code and quantity, 1 only quantity, and 2 returns the string
		// nothing; other values fall back to the parent.
		if("0".equals(usestatus))
			return "customopcode,allotqty";
		else if("1".equals(usestatus))
			return "allotqty";
		else if("2".equals(usestatus))
			return "nothing";
		return super.getEditablecolumns(row);
	}
}
