/*
 * Master grid of the credit-level cancellation document, limited to the user's chosen entry. New
 * documents are stamped with the current user, the entry and the system date. Listing and creating
 * are refused when the user's role has no entry. The second toolbar adds execute and void buttons
 * whose commands go to the detail model. Deleting a saved document requires the current user to be
 * its inputter and every detail row to be void or temporary.
 */
package com.callebex.npbusi.credit_cancel;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CToolbar;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.entryChoose.CMasterModel_EntryChoose;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

/**
 * 信誉额度取消总单
 */

public class CreditCancel_master extends CMasterModel_EntryChoose{

	public CreditCancel_master(CFrame owner, CMdeModel mmodel) {
		super(owner, "信誉额度取消总单", mmodel);
	}
	public String getTablename() {
		/** 获得主数据库表名 */
		return "bms_credit_cancel_doc_v";
	}
	public String getSaveCommandString() {
		return null;
	  }
	protected int on_new(int row){
		 int res=super.on_new(row);

		 // The inputter stamped here is what CreditCancel_detail.isInputByCurrentUser compares
		 // with the current user.
		 setItemValue(row , "inputmanid" , ClientUserManager.getCurrentUser().getUserid());
		 setItemValue(row , "inputmanname" , ClientUserManager.getCurrentUser().getUsername());
		 setItemValue(row , "entryid" , getEntry().getEntryid());
		 setItemValue(row , "entryname" , getEntry().getEntryname());
		 setItemValue(row , "inputdate" , NpbusiDBHelper.getSysdate());
		 // New documents default to adjustment type 1.
		 setItemValue(row , "adjusttype","1");

		return res;
	  }
		protected String getOtherWheres() //覆盖
		  {
			  // "1=2" matches no rows, so a user without an entry sees an empty list after the
			  // notice.
			  if(getEntry().isNull()) {
				   infoMessage("提示","您当前登录的角色没有指定独立单元，不能操作！");
				   return "1=2";
			  }
			  else
				return "entryid="+getEntry().getEntryid();

		  }
		protected int on_beforeNew(){
		 // Creation has the same entry guard as the query filter.
		 if(getEntry().isNull()) {
						   infoMessage("提示","您当前登录的角色没有指定独立单元，不能操作！");
						   return -1;
					  }
					  else
						return super.on_beforeNew();
		 }

		protected JPanel createSecondtoolbar(){
			JPanel toolbarpanel=new JPanel();
		    CToolbar tobar=new CToolbar();
		    toolbarpanel.setLayout(new BorderLayout());
		    toolbarpanel.add(tobar);
		    // Each createTButton call returns the panel the next button is added to, and the last
		    // one becomes the toolbar. Both buttons send their action commands to the detail
		    // model.
		    JPanel p=null;
		    //执行

		      p = NpbusiDBHelper.createTButton(toolbarpanel,
		                                        "执行(E)",
		                                        "执行当前独立单元的正式单据，使其生效",
		                                        "执行",
		                                        KeyEvent.VK_E,
		                                        mdemodel.getDetailModel());
		    //作废

		      p = NpbusiDBHelper.createTButton(p,
		                                       "作废(F)",
		                                       "把选中的临时单据作废",
		                                       "作废",
		                                       KeyEvent.VK_F,
		                                       mdemodel.getDetailModel());

		      return p;

	  }
		protected int on_beforedel(int row) {
			   // With no selection or an unsaved new document (db status 1), the owner and detail
			   // checks are skipped.
			   if(row<0 || getdbStatus(row)==1)
		        return super.on_beforedel(row);
			   else if(!getItemValue(row,"inputmanid").equals(ClientUserManager.getCurrentUser().getUserid())) {
				   infoMessage("提示","不是您录入的单据，不能删除！");
				   return -1;
				 }
				else
					{
						 // Detail usestatus 0 (void) or 1 (temporary) allows deletion; any other
						 // status blocks it and reports the first such row's 1-based number.
						 for( int i=0;i<mdemodel.getDetailModel().getRowCount();i++) {
							  String sValue=mdemodel.getDetailModel().getItemValue(i, "usestatus");
							  if(sValue.equals("0") || sValue.equals("1"))
								 ;
							  else
							   {
								  infoMessage("提示","第"+(i+1)+"行细单状态不能删除！");
								  return -1;

							   }
						 }
						 // The inherited check still has the final say once ownership and detail
						 // states pass.
						 return super.on_beforedel(row);

					 }


	 }



}
