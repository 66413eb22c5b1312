/*
 * Detail grid of a credit-level cancellation document, where each row's credit level decides
 * whether a salesperson, a customer or both must be chosen. The edit hooks on_new,
 * on_itemvaluechange, getEditablecolumns and on_checkrow keep a row's columns consistent with its
 * level and with the module's adjustment-item parameter from CMdeModelAp. The execute and void
 * commands collect the detail ids of selected, saved rows into one ParamCommand for the same
 * backend service. On a reply starting with "+" they update usestatus locally. Adding, modifying,
 * deleting and voiding depend on isInputByCurrentUser, which reads the master's current row, so a
 * master row must be selected.
 */
package com.callebex.npbusi.credit_cancel;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.NVPair;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.mde.CMdeModelAp;
import com.callebex.pubsrv.entryChoose.EntryChoosable;
import com.callebex.pubsrv.work_flow.CDetailModel_WorkFlow;

import java.awt.event.ActionEvent;
import java.util.Iterator;

/**
 * 信誉额度取消细单
 */

public class CreditCancel_detail extends CDetailModel_WorkFlow {


  public CreditCancel_detail(CFrame owner, CMdeModel mdemodel) {
	super(owner, "信誉额度取消细单",  mdemodel);

  }
  public String getTablename() {
    /** 获得明细数据库表名 */
    return "bms_credit_cancel_dtl_v";
  }
  public String getHovOtherWheres(int row, String columnname) {
	  String wheres;

	  // Entry id of the master's current row; both lookup filters below limit the
	  // customer-salesperson mapping to this entry.
	  String entryid = mdemodel.getMasterModel().getItemValue(mdemodel.getMasterModel().getRow(), "entryid");

	  // Salesperson lookup: employees mapped to this row's customer, or to any customer when
	  // customid is empty, limited to departments of the master's chosen entry. E.g. customid 12,
	  // entryid 3 and chosen entry 3 give "employeeid in(select salerid from pub_custom_to_saler
	  // where customid=12 and entryid=3) and get_entryid_by_deptid(deptid)=3".
	  if (columnname.equalsIgnoreCase("saleropcode")) {
		   String customid = getItemValue(row , "customid");
		   String ids = "employeeid in(select salerid from pub_custom_to_saler";
		   if(customid.length() > 0)
		   ids += (" where customid=" + customid + " and entryid=" + entryid+")");
		   else
		   ids += (" where entryid=" + entryid+")");

		   wheres = ids + " and get_entryid_by_deptid(deptid)="+((EntryChoosable)mdemodel.getMasterModel()).getEntry().getEntryid();

		} else if (columnname.equalsIgnoreCase("customopcode")) {
			// Customer lookup works like the salesperson one, keyed on the chosen salesperson, but
			// has no department filter.
			String salerid = getItemValue(row , "salerid");
			String ids = "customid in(select customid from pub_custom_to_saler";
			if(salerid.length() > 0)
			ids += (" where salerid=" + salerid + " and entryid=" + entryid + ")");
			else
			ids += (" where entryid=" + entryid + ")");

			wheres = ids;

		 } else {
			wheres = super.getHovOtherWheres(row, columnname);
		 }
		return wheres;
	  }
 protected String getEditablecolumns(int row) {
  // A row that may not be modified gets an empty column list, so none of its cells are editable.
  int status = on_beforemodify(row);
  if (status < 0) return "";
   String addedSql = "";

   CMdeModelAp ap = (CMdeModelAp)mdemodel;
   // adjustItem stays editable unless the parameter pins the adjustment to credit only or days
   // only, modes in which on_new has already fixed its value.
   String value = ap.getApvalue("调整项目");
   if (value.equals("只调整额度") ||
   	  value.equals("只调整天数"))
   {
   }else
   	addedSql = ",adjustItem";

   String columnnames = "";

   String adjust = getItemValue(row , "adjustItem");
   String newcode = getItemValue(row , "credit_level");
   // With no level chosen, only the level and the memo open, so a level must be picked before the
   // party fields can be edited.
   if (newcode.equals("")) {
	   columnnames = "credit_level,dtlmemo"+addedSql;
	   return columnnames;
	  }
  // Levels 1 and 3 open salesperson and customer, 2 and 4 salesperson only, 5 and 6 customer only,
  // matching on_checkrow. E.g. level 2 with an unrestricted parameter yields
  // "credit_level,dtlmemo,saleropcode,adjustItem"; other levels use the inherited list.
  if (newcode.equals("1") || newcode.equals("3"))
     columnnames = "credit_level,dtlmemo,saleropcode,customopcode"+addedSql;
  else if (newcode.equals("2") || newcode.equals("4"))
     columnnames = "credit_level,dtlmemo,saleropcode"+addedSql;
	else if (newcode.equals("5") || newcode.equals("6"))
     columnnames = "credit_level,dtlmemo,customopcode"+addedSql;
	else
     columnnames = super.getEditablecolumns(row);
  return columnnames;
 }

 protected void on_itemvaluechange(int row, String columnname,
       String newValue) {
	// A level change clears party fields: 1 and 3 clear both salesperson and customer so both are
	// chosen again, 2 and 4 clear the customer, and 5 and 6 clear the salesperson.
	if (columnname.equalsIgnoreCase("credit_level")) {
	   if (newValue.equals("1") || newValue.equals("3")) {
		setItemValue(row, "saleropcode", "");
		setItemValue(row, "salername", "");
		setItemValue(row, "salerid", "");
		setItemValue(row, "customopcode", "");
		setItemValue(row, "customname", "");
		setItemValue(row, "customid", "");

	  } else if (newValue.equals("2") || newValue.equals("4")) {
		setItemValue(row, "customopcode", "");
		setItemValue(row, "customname", "");
		setItemValue(row, "customid", "");
	  } else if (newValue.equals("5")) {
		setItemValue(row, "saleropcode", "");
		setItemValue(row, "salername", "");
		setItemValue(row, "salerid", "");

	  } else if ("6".equals(newValue)) {
		setItemValue(row, "saleropcode", "");
		setItemValue(row, "salername", "");
		setItemValue(row, "salerid", "");
	  }
	} else if (columnname.equalsIgnoreCase("salerid"))
		;
	else if (columnname.equalsIgnoreCase("customid"))
		;
	else if (columnname.equalsIgnoreCase("adjustitem")){
	   // Item 1 clears days and item 2 clears credit, the same codes on_new assigns for the
	   // credit-only and days-only modes.
	   if(newValue.equals("1")){
		setItemValue(row, "days", "");
		   }
	   else if (newValue.equals("2")) {
		setItemValue(row, "credit", "");
       }
	   else{
		   setItemValue(row, columnname , newValue);
		   }
	   }
	  // The inherited handler runs for every column after the local clearing.
	  super.on_itemvaluechange(row, columnname, newValue);
}
protected int on_checkrow(int row, DBTableModel tmodel) {
  // Returns -1 and moves focus when the level is empty or a party its level needs is missing;
  // otherwise the inherited check decides.
  String newcode = getItemValue(row, "credit_level");
  String salerid = getItemValue(row , "salerid");
  String customid = getItemValue(row , "customid");
  if ( newcode.equals("")) {
   infoMessage("细单提示", "信誉额度级别必须要填写！");
   setFocus("credit_level");
   return -1;
  }
  else {
	if((newcode.equals("1") || newcode.equals("3"))&& (salerid.equals("") || customid.equals(""))){
		infoMessage("细单提示", "业务员和客户必须要填写！");
		setFocus("customid");
		return -1;
		}
	else if ((newcode.equals("2") || newcode.equals("4")) && salerid.equals("")){
		infoMessage("细单提示", "业务员必须要填写！");
		setFocus("salerid");
		return -1;
		}
	else if((newcode.equals("5") || newcode.equals("6")) && customid.equals("")){
		infoMessage("细单提示", "客户必须要填写！");
		setFocus("customid");
		return -1;
		}
	else
	return super.on_checkrow(row, tmodel);
   }
  }
  protected int on_new(int row){

	 // New rows start at usestatus 1, the temporary state that modify, delete, void and commit
	 // check for.
	 setItemValue(row, "usestatus", "1");
	 CMdeModelAp ap = (CMdeModelAp)mdemodel;
	 String apvalue = ap.getApvalue("调整项目");
	 // Adjustment item follows the module parameter: 1 for credit only, 2 for days only, 3 for
	 // anything else.
	 if (apvalue.equals("只调整额度"))
		 setItemValue(row, "adjustitem", "1");
	 else if (apvalue.equals("只调整天数"))
		 setItemValue(row, "adjustitem", "2");
	 else
		 setItemValue(row, "adjustitem", "3");

	 return super.on_new(row);
  }
  public void actionPerformed(ActionEvent event) {
	  // Execute runs only when the module's execute permission parameter equals "1".
	  if("执行".equals(event.getActionCommand())) {
		  CMdeModelAp ap = (CMdeModelAp) mdemodel;
		  String used = ap.getApvalue("执行");
		  if(!used.equals("1")) {
			  infoMessage("细单提示","没有执行权限");
		  }
		  else {
			  ParamCommand pcmd=new ParamCommand();
			  pcmd.addParam("action","执行");
			  // Every selected row must be formal (usestatus 3) and saved (db status 0). The first
			  // row that fails shows its 1-based number, passes the event to the superclass and
			  // stops before any request is sent.
			  int selectrows[]=table.getSelectedRows();

			  if(selectrows.length==0) {
				  infoMessage("细单提示","请多选细单");
			  }
			  else {
				  // Detail ids go in as parameters i0, i1, … in selection order.
				  for(int i=0;i<selectrows.length;i++) {
					  String usestatus=getItemValue(selectrows[i],"usestatus");

					  if(!usestatus.equals("3")) {
						  infoMessage("细单提示","第"+(selectrows[i]+1)+"行细单不是正式状态");
						  super.actionPerformed(event);
						  return ;
					  }
					  else if( getdbStatus(selectrows[i])!=0) {
						  infoMessage("细单提示","第"+(selectrows[i]+1)+"行细单没有保存");
						  super.actionPerformed(event);
						  return ;
					  }
					  else
						  pcmd.addParam("i"+i,getItemValue(selectrows[i],"creditcanceldtlid"));


					}

				  // Execute and void send to this same service and differ only in the action
				  // parameter.
				  ClientRequest cq=new ClientRequest("sa.CreditCancel.后台服务");
				  cq.addCommand(pcmd);

				  try {
				  ServerResponse res=SendHelper.sendRequest(cq);
				  StringCommand stringreturn=(StringCommand)res.commandAt(0);
				  String s=stringreturn.getString();
				  // Any reply not starting with "+" is rethrown so its text appears in the failure
				  // message.
				  if(s.startsWith("+")) {

					  for(int i=0;i<selectrows.length;i++) {
						    
							// Executed rows become usestatus 4 and are marked saved, so the local
							// change is not held as a pending edit, and each record gets a
							// save-result note.
							setItemValue(selectrows[i],"usestatus","4");
							getDBtableModel().setdbStatus(selectrows[i], 0);
							getDBtableModel().getRecordThunk(selectrows[i]).setSaveresult(0,"执行成功");
						  }
						
					  tableChanged();
					  infoMessage("细单提示","执行操作完成");
				  }
				  else
					throw new Exception(stringreturn.getString());

				  }catch(Exception err) {
					  infoMessage("执行操作失败",err.getMessage());

				  }
			  }

		  }
	  }
	  else if("作废".equals(event.getActionCommand())){
		  voidDetails();
	  }
	  // Runs after execute and void, except on execute's early returns, which call it themselves,
	  // so the superclass sees each event once.
	  super.actionPerformed(event);
  }
  protected int on_beforedel(int row){
	// A row can be deleted only after the inherited check passes, only when it is new (db status
	// 1) or temporary, and only when the master was entered by the current user.
	if (super.on_beforedel(row) < 0) return -1;
	if(getdbStatus(row)==1 || getItemValue(row, "usestatus").equals("1"))
	
    { if(!isInputByCurrentUser()){
		return -1;
   	}
	return 0;
	}else{
	return -1;
  }
}
 //覆盖,不是当前用户录入的单据不能新增细单
 protected int on_beforeNew(){

	 if(!isInputByCurrentUser()){
		  return -1;
	   }
	    return super.on_beforeNew();
 }
 //覆盖,不是当前用户录入或不是临时状态的细单不能修改
 protected int on_beforemodify(int row){
	 // Only the current user's documents can be modified; getEditablecolumns relies on the -1 here
	 // to lock rows.
	 if(!isInputByCurrentUser()){
		return -1;
   	}
	int res=super.on_beforemodify(row);
	if(res<0)
		return -1;
	// A row opens for editing only when it is new (db status 1) or still temporary.
	if(getdbStatus(row)==1 || getItemValue(row, "usestatus").equals("1")){
		return 0;
		}
	else{
		return -1;
	}
 }
 //作废
 private void voidDetails(){
     // Selection and ownership are checked first, then every selected row must be temporary and
     // saved. The superclass call happens afterwards in actionPerformed.
     int selectrows[]=table.getSelectedRows();
	  if(selectrows.length==0) {
		  infoMessage("细单提示","请多选细单");
		  return ;
	  }
	  if(!isInputByCurrentUser()){
		  infoMessage("细单提示","不是你录入的单据，不能作废");
		  return ;
	  }
	  ParamCommand pcmd=new ParamCommand();
	  pcmd.addParam("action","作废");
	  for( int i=0;i<selectrows.length;i++){
		String usestatus=getItemValue(selectrows[i], "usestatus");
		if(!usestatus.equals("1")){
			infoMessage("细单提示","第"+(selectrows[i]+1)+"行细单不是临时状态");
			return ;
		}
		else if( getdbStatus(selectrows[i])!=0) {
			infoMessage("细单提示","第"+(selectrows[i]+1)+"行细单没有保存");
			return ;
		}
		else
			pcmd.addParam("i"+i,getItemValue(selectrows[i],"creditcanceldtlid"));
	  }
	  ClientRequest cq=new ClientRequest("sa.CreditCancel.后台服务");
	  cq.addCommand(pcmd);
	  
	 try {
		  ServerResponse res=SendHelper.sendRequest(cq);
		  StringCommand stringreturn=(StringCommand)res.commandAt(0);
		  String s=stringreturn.getString();
		  if(s.startsWith("+")) {
	         for(int i=0;i<selectrows.length;i++) {
	        	 // Voided rows become usestatus 0 and are marked saved; no table refresh follows
	        	 // here.
	        	 setItemValue(selectrows[i],"usestatus","0");
	        	 setdbStatus(selectrows[i], 0);
	         }

		  
			  infoMessage("细单提示","作废操作完成");
		  }
		  else
			throw new Exception(stringreturn.getString());

		  }catch(Exception err) {
			  infoMessage("作废操作失败",err.getMessage());

		  }


 }
 //判断录入单据是否是当前操作人录入的单据
 private boolean isInputByCurrentUser(){
	// With no master row selected, nothing counts as the user's own, so every guarded action is
	// refused.
	int row=mdemodel.getMasterModel().getRow();
    if(row<0)
    	return false;
    String inputmanid=mdemodel.getMasterModel().getItemValue(row, "inputmanid");
    return inputmanid.equals(ClientUserManager.getCurrentUser().getUserid());

 }
 /** 获得该模块明细的提交服务器命令参数 */
 public ParamCommand getCommitParam() {
   // On commit, only base-table rows still at usestatus 1 move to usestatus 2 with workflow status
   // 1.
   ParamCommand pcmd = new ParamCommand();
   pcmd.addParam("tablename", "bms_Credit_cancel_dtl");
   pcmd.addParam("pkcolname", "creditcanceldtlid");
   pcmd.addParam("wheres", "usestatus=1");
   pcmd.addParam("updatecol", "usestatus=2,wfusestatus=1");

   return pcmd;
 }

 /** 提交成功后更新对应行的usestatus等字段 */
 public void on_Commit(ParamCommand successparams) {
   for (Iterator it = successparams.getNvpairs().iterator(); it.hasNext();) {
     NVPair p = (NVPair) it.next();
     // Each success pair's name is parsed as a row index. That row gets the same values
     // getCommitParam writes on the server, then is marked saved.
     int row = Integer.valueOf(p.getName()).intValue();
     
     setItemValue(row, "wfusestatus",  "1");
     setItemValue(row, "usestatus",  "2");
     setdbStatus(row, 0);

   }
 }

 

 /** 在明细提交前处理 */
 public boolean on_beforeCommit(int row) {
   // Only temporary rows can be committed; the message gives the 1-based row number.
   if (!getItemValue(row, "usestatus").equals("1")) {
     infoMessage("细单提示", "第" + (row + 1) + "行不是临时状态");
     return false;
   }
   return true;
 }
}
