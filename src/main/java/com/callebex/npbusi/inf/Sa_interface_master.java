/*
 * Master grid model for interface order headers. It reads mid2erp_out_doc_v and limits rows to the
 * current user's entryid.
 */
package com.callebex.npbusi.inf;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;

import java.awt.HeadlessException;

public class Sa_interface_master extends CMasterModel
{

	public Sa_interface_master(CFrame fr, CMdeModel mdemodel)
			throws HeadlessException
	{
		super(fr, "接口订单总单", mdemodel);
	}

	public String getTablename()
	{
		return "mid2erp_out_doc_v";
	}

	public String getSaveCommandString()
	{
		return null;
	}

	@Override
	protected String getOtherWheres() {	
		String wh = "";
		// For a user whose entryid is 7 the clause is " entryid=7", with a leading space and no
		// "and".
		wh = " entryid="+ClientUserManager.getCurrentUser().getEntryid();
		return wh;
	}

}
