/*
 * Detail grid model for the sales-return rollback screen, reading rows from the bms_sabk_dtl_v
 * view; its null save command leaves saving to the owning mde model, which names its own command.
 */
package com.callebex.npbusi.sales.bms_sales_back_return;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;

public class Bms_saback_return_detail extends CDetailModel {
	public Bms_saback_return_detail(CFrame frame, CMdeModel mdemodel) {
		super(frame, "销售退货细单", mdemodel);
	}

	public String getTablename(){
		return "bms_sabk_dtl_v";
	}

	public String getSaveCommandString(){
		return null;
	}
}
