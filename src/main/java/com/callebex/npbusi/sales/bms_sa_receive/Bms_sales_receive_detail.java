/*
 * Supplies the detail grid of the sales receipt screen, reading rows from the bms_sa_dtl_v view.
 * The owning mde model links it to the master grid by salesid. Before a row is modified or
 * double-clicked, it puts focus on the salesdtlid column and then runs the base behaviour.
 */
package com.callebex.npbusi.sales.bms_sa_receive;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;

public class Bms_sales_receive_detail extends CDetailModel {

	public Bms_sales_receive_detail(CFrame frame, CMdeModel mdemodel) {
		super(frame, "销售细单", mdemodel);
	}

	@Override
	public String getTablename() {
		return "bms_sa_dtl_v";
	}

	public String getSaveCommandString() {
		return null;
	}
	
	
	@Override
	protected int on_beforemodify(int row) {
		setFocus("salesdtlid");
		return super.on_beforemodify(row);
	}
	@Override
	public void on_doubleclick(int row, int col) {
		setFocus("salesdtlid");
		super.on_doubleclick(row, col);
	}

}
