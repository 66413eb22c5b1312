/*
 * Order-line master model over the bms_sa_con_dtl_v view. It allows editing of every row, and it
 * resets a row's dbStatus to 0 when its planned placement quantity changes.
 */
package com.callebex.npbusi.sales.bms_sa_con;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;

	public class Sa_con_dtl_master extends CMasterModel{

		public Sa_con_dtl_master(CFrame parentframe,CMdeModel owner) {
			super(parentframe, "销售订单细单", owner);
		}
		@Override
		public String getTablename() {
			return  "bms_sa_con_dtl_v";
		}
		public String getSaveCommandString() {
			return null;
		}
		@Override
		protected int on_beforemodify(int row) {
			// Returning 0 for every row lets any order line be modified.
			return 0;
		}
		@Override
		protected void on_itemvaluechange(int row, String itemname,String frmdata) {
			if(itemname.equals("plansaplaceqty")){
				// Status 0 is set before the base handler runs, so editing plansaplaceqty leaves
				// the row at status 0 instead of the status an ordinary edit would give.
				setdbStatus(row, 0);
			}
			super.on_itemvaluechange(row, itemname, frmdata);
		}
	}
