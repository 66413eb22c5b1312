/*
 * Detail grid model for interface order lines, read from the view mid2erp_out_dtl_v, with no save
 * command of its own.
 */
package com.callebex.npbusi.inf;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;

public class Sa_interface_detail extends CDetailModel
{

	public Sa_interface_detail(CFrame fr, CMdeModel mdemodel)
	{
		super(fr, "接口订单细单", mdemodel);
	}

	public String getTablename()
	{
		return "mid2erp_out_dtl_v";
	}
	public String getSaveCommandString()
	{
		return null;
	}

}
