/*
 * Master grid model listing receipts from bms_st_rg_doc_v for the entry held by the owning
 * DisposeSalesBack_mde, restricted to rgtype 2 and usestatus 2.
 */
package com.callebex.npbusi.sales.bms_st_rg_plan;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;

public class DisposeSalesBack_master extends CMasterModel {

	public DisposeSalesBack_master(CFrame frame, CMdeModel mdemodel) {
		super(frame, "收货总单", mdemodel);
	}

	public String getTablename(){
		return "bms_st_rg_doc_v";
	}

	public String getSaveCommandString(){
		return null;
	}
	/**
	 * Editing a row and double-clicking both move focus to credate before the parent handles the
	 * event.
	 */
	protected int on_beforemodify(int row){     	
		setFocus("credate");
		return super.on_beforemodify(row);
	}

	public void on_doubleclick(int row,int column){
		setFocus("credate");
		super.on_doubleclick(row,column);
	}

	protected   String   getOtherWheres(){
		String entryid=((DisposeSalesBack_mde)mdemodel).getEntryid();
		// Without an entry id, a message is shown and null is returned in place of a filter.
		if(entryid!=null&&(entryid.length()!=0))
		return "entryid="+entryid+" and rgtype = 2 and usestatus = 2 ";
		else {
			this.infoMessage("提示","您当前登录的角色没有指定独立单元，不能操作！");
			return null;
		}
	}
}
