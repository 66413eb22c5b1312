/*
 * Master grid model for the rollback screen, reading return documents from bms_sabk_doc_v, limited
 * to the current user's entry, rows with usestatus 1 and rows whose rgid is set.
 */
package com.callebex.npbusi.sales.bms_sales_back_return;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;

public class Bms_saback_return_master extends CMasterModel {

	public Bms_saback_return_master(CFrame frame, CMdeModel mdemodel) {
		super(frame, "销售退货总单", mdemodel);
	}

	public String getTablename(){
		return "bms_sabk_doc_v";
	}

	public String getSaveCommandString(){
		return null;
	}
	/**
	 * Fixed filter added to every retrieval; it reads the entry id from the logged-in user, not
	 * from the entry stored on the mde model.
	 */
	protected   String   getOtherWheres(){
		String where;
		where= " entryid="+
		ClientUserManager.getCurrentUser().getEntryid()
		+" and usestatus =1 and rgid is not null ";
		return where;
	}
	public String getHovOtherWheres(int row, String colname){
		String entryid=ClientUserManager.getCurrentUser().getEntryid();
		// A missing or empty entry id becomes the bare keyword null, so the agentid lookup filter
		// stays valid SQL; since entryid=null is never true in SQL, only agents with no entry
		// match.
		if (entryid == null || entryid.length() == 0) entryid = "null";
		if(colname.equals("agentid")) 	return " type=2 and (entryid is null or entryid="+entryid+")";
		else return super.getHovOtherWheres(row, colname);
	}
}
