/*
 * Drives a query grid over the sales settlement detail view bms_sa_settle_dtlqry_v, filtered to
 * one entry unit held in the entryid and entryname fields. Those fields start from the logged-in
 * user and are refreshed when the user switches entry, after which the grid is emptied. The 应收帐调整
 * and 回退调整 actions each check a user parameter, validate the selected rows, and send their detail
 * ids to the server in one request. On a reply starting with +OK, each action updates correctflag
 * locally: 0 to 1 for an adjustment, 1 to 0 for a rollback.
 */
package com.callebex.npbusi.saset.bms_sa_settle_dtl_qry;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.ste.Apinfo;
import com.callebex.npx.ste.CSteModelAp;
import com.callebex.pubsrv.AdjustCurrentAccDlg;
import com.callebex.pubsrv.Entrychose;

import java.util.Vector;

//销售结算单明细查询
public class Bms_sa_settle_dtl_qry_ste extends CSteModelAp{
	/**
	 * Entry unit id used in every query and lookup filter; the constructor replaces the empty
	 * start value with the current user's.
	 */
	private String entryid = "";
	private String entryname = "";
	
	//独立单元
	public String getEntryid(){
		return entryid;
	}

	public void setEntryid(String entryid){
		this.entryid = entryid;
	}
	
	public String getEntryname(){
		return entryname;
	}

	public void setEntryname(String entryname){
		this.entryname = entryname;
	}

	public Bms_sa_settle_dtl_qry_ste(CFrame cframe)	{
		super(cframe, "销售结算总单");
		
		// 当前登录人的独立单元
		this.setEntryid(ClientUserManager.getCurrentUser().getEntryid());
		this.setEntryname(ClientUserManager.getCurrentUser().getEntryname());
	}

	public String getTablename() {
		return "bms_sa_settle_dtlqry_v";
	}

	public String getSaveCommandString(){
		return "com.callebex.sa_settle.bms_sa_settle_dtl_qry.Pub_bms_sa_settle_dtl_qry_ste.销售结算单明细查询";
	}
	
	//焦点定位到 sasettleid
	protected int on_beforemodify(int row){
		this.setFocus("sasettleid");
		return super.on_beforemodify(row);
	}
	public void on_doubleclick(int row, int col){
		this.setFocus("sasettleid");
		super.on_doubleclick(row, col);
	}
	
	protected String getOtherWheres(){
		String entryid = getEntryid();
		if(entryid == null || entryid.length() == 0){
			infoMessage("提示","您当前登录的角色没有指定独立单元，不能操作！");
			return null;
		}else{
			// Example: entryid 7 gives entryid = 7 followed directly by the base class's text,
			// with no separator added here.
			String other = "entryid = "+entryid;
			other += super.getOtherWheres();
			return other;
		}
	}
	
	protected int on_actionPerformed(String act){
		if(act.equals("切换独立单元"))
		{
			// setUserEntryInfo reports whether the entry was actually changed; only then are the
			// fields reloaded from the current user and the grid retrieved with 1=2, a condition
			// no row meets, so rows from the old entry are cleared.
			boolean needrq = Entrychose.setUserEntryInfo(frame);
			if(needrq){
				setEntryid(ClientUserManager.getCurrentUser().getEntryid());
				setEntryname(ClientUserManager.getCurrentUser().getEntryname());
				doRetrieve("1=2");					
			}
			// This action is handled entirely here and returns 0 without reaching the base
			// handler.
			return 0;
		}else if (act.equals("应收帐调整"))	{
			
			// 从 用户参数表 中取 禁止应收帐调整
			String flagValue = getApvalue("禁止应收帐调整");
			// Only a parameter value of exactly 1 blocks the action; any other value, including
			// null, lets it go on.
			if ("1".equals(flagValue)) {
				infoMessage("提示", "对不起，您没有该操作的权限!~");
				return -1;
			}
				
			Bms_sa_settle_dtl_qry_ste stemodel = this;
			
			ParamCommand pcd = new ParamCommand();
			int[] selrows = stemodel.getTable().getSelectedRows();
			if (selrows.length != 0){
                String oldcompanyid = "";
                String oldsalesdeptid = "";
                String oldsalerid = "";
                
                String customname = "";
                String salesdeptname = "";
                String salername = "";
                
                String price = "";
                String correctcountids = "";
                String correctcountidsName = "";
                
				// Each selected row must be formal (usestatus 1) and not a reversal (correctflag
				// 2); the first row that fails shows a prompt and ends the action with the base
				// handler's result before anything is sent.
				for (int i=0; i<selrows.length;i++){
					String usestatus = stemodel.getItemValue(selrows[i],"usestatus");
					stemodel.getItemValue(selrows[i],"recfinflag"); //应收情况
					String correctflag = stemodel.getItemValue(selrows[i], "correctflag");
					//结算明细ID
					String sasettledtlid = stemodel.getItemValue(selrows[i],"sasettledtlid"); 
					stemodel.getItemValue(selrows[i],"shoulesettlemoney");
					stemodel.getItemValue(selrows[i],"totalrecmoney");
					
					if (!usestatus.equals("1")){
						infoMessage("提示","请选择正式单据！~");
						return super.on_actionPerformed(act);
					}
					if(correctflag.equals("2")){
						infoMessage("提示","\"冲单\"不允许再作调整！~");
						return super.on_actionPerformed(act);
					}
					
					// Ids go out as numbered params, e.g. two selected rows give sasettledtlid0
					// and sasettledtlid1.
					pcd.addParam("sasettledtlid"+i,sasettledtlid);
				}
				
                // The dialog is filled from the first selected row only; its customer, department,
                // salesman, price and agent stand for the whole selection.
                oldcompanyid = stemodel.getItemValue(selrows[0], "customid");
                oldsalesdeptid = stemodel.getItemValue(selrows[0], "salesdeptid");
                oldsalerid = stemodel.getItemValue(selrows[0], "salerid");
                
                customname = stemodel.getItemValue(selrows[0], "customname");
                salesdeptname = stemodel.getItemValue(selrows[0], "salesdeptname");
                salername = stemodel.getItemValue(selrows[0], "salername");
                
                price =  stemodel.getItemValue(selrows[0], "unitprice");
				correctcountids = stemodel.getItemValue(selrows[0], "agentid");
				correctcountidsName = stemodel.getItemValue(selrows[0], "agentname");
                
				AdjustCurrentAccDlg adjustdlg = new AdjustCurrentAccDlg(stemodel.frame, oldcompanyid,customname,oldsalesdeptid,salesdeptname,oldsalerid,salername,"sa",price, correctcountids, correctcountidsName);
				adjustdlg.pack();
				adjustdlg.setVisible(true);	
				// Nothing is sent unless the dialog was confirmed.
				if (adjustdlg.isOk()){
					String adjustcompanyid = adjustdlg.getCompanyid();
					String adjustsalesdeptid = adjustdlg.getSalesdeptid();
					String adjustsalerid = adjustdlg.getSalerid();
					String unitprice = adjustdlg.getPrice();
					String adjustagentid = adjustdlg.getAgentid();
					
					ClientRequest request = new ClientRequest();
                    ServerResponse receive = null;
                    
                    StringCommand sc1 = new StringCommand("销售结算明细查询:应收帐调整");
                    ParamCommand pcd2 = new ParamCommand();
                    pcd2.addParam("adjustcustomid",adjustcompanyid);
                    pcd2.addParam("adjustsalesdeptid",adjustsalesdeptid);
                    pcd2.addParam("adjustsalerid",adjustsalerid);
                    pcd2.addParam("unitprice",unitprice);
                    pcd2.addParam("adjustagentid",adjustagentid);
                    
                    // The request carries the command name, then the detail ids, then the new
                    // values; the reply's first command holds the result text.
                    request.addCommand(sc1);
                    request.addCommand(pcd);
                    request.addCommand(pcd2);
                    
                    try {
                        receive = SendHelper.sendRequest(request);
                        StringCommand sc_r = (StringCommand)receive.commandAt(0);
                        String result = sc_r.getString();
                        // A reply starting with +OK counts as success; any other text is shown to
                        // the user as it is.
                        if (result.startsWith("+OK")) {
                        	stemodel.infoMessage("提示", "应收帐调整完成！~");
                        	for (int i=0; i<selrows.length;i++){
            					// Success marks each adjusted row with correctflag 1, the state
            					// that 回退调整 later requires, and resets its db status to 0.
            					stemodel.setItemValue(selrows[i],"correctflag","1");
            					stemodel.tableChanged();
                                stemodel.setdbStatus(selrows[i], 0);
            				}
                        }
                        else {
                        	stemodel.infoMessage("提示", result);
                        }
                    }
                    catch (Exception ex) {
                        // A send or cast failure is reported with the exception message and leaves
                        // the rows unchanged.
                        ex.printStackTrace();
                        String err = "应收帐调整失败:" +  ex.getMessage();
                        stemodel.infoMessage("提示",err);
                    }
				}
			}else{
				stemodel.infoMessage("提示","请选择要调整的单据！~");
			}
		}else if(act.equals("回退调整")){
			// 从 用户参数表 中取 禁止回退调整
			String flagValue = getApvalue("禁止回退调整");
			if ("1".equals(flagValue)) {
				infoMessage("提示", "对不起，您没有该操作的权限!~");
				return -1;
			}
			refundAdjust();
		}
		
		// The adjust and rollback branches fall through to here, so the base handler also runs for
		// them and for any other action.
		return super.on_actionPerformed(act);
	}
	
	//回退结算明细
	private void refundAdjust() {
		// Rolls back adjusted details. Only formal rows with correctflag 1, as set by a successful
		// 应收帐调整, are accepted, and any other row stops the whole rollback before sending. The ids
		// go to the server under 销售结算明细查询:回退调整, numbered the same way as in the adjust request.
		ParamCommand pcd = new ParamCommand();
		
		//将选中的记录转换成一个命令数组		
		int[] selrows = this.getTable().getSelectedRows();
		if (selrows.length == 0){
			this.infoMessage("提示","请选择要调整的单据！~");
			return;
		}
		for (int i=0; i<selrows.length;i++){
			String usestatus = this.getItemValue(selrows[i],"usestatus");
			this.getItemValue(selrows[i],"recfinflag"); //应收情况
			String correctflag = this.getItemValue(selrows[i], "correctflag");
			//结算明细ID
			String sasettledtlid = this.getItemValue(selrows[i],"sasettledtlid");
			if (!usestatus.equals("1")){
				this.infoMessage("提示","请选择正式单据！~");
				return;
			}
			if(!correctflag.equals("1")){
				this.infoMessage("提示","只有\"原单\"才需要回退调整！~");
				return;
			}
			pcd.addParam("sasettledtlid"+i,sasettledtlid);
		}
		ClientRequest request = new ClientRequest();
        ServerResponse receive = null;
        
        StringCommand sc1 = new StringCommand("销售结算明细查询:回退调整");
        request.addCommand(sc1);
        request.addCommand(pcd);
        
        try {
            receive = SendHelper.sendRequest(request);
            StringCommand sc_r = (StringCommand)receive.commandAt(0);
            String result = sc_r.getString();
            if (result.startsWith("+OK")) {
            	this.infoMessage("提示", "回退调整完成！~");
            	for (int i=0; i<selrows.length;i++){
					// On +OK each row goes back to correctflag 0, so it can be adjusted again.
					this.setItemValue(selrows[i],"correctflag","0");
                    this.setdbStatus(selrows[i], 0);
				}
            }
            else {
            	this.infoMessage("提示", result);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            String err = "回退调整失败:" +  ex.getMessage();
            this.infoMessage("提示",err);
        }
	}

	// 用户参数：禁止应收帐调整、禁止回退调整
	public Vector<Apinfo> getParamapinfos(){
		// These names are the keys that getApvalue reads in on_actionPerformed, so the two places
		// must stay in step.
		Vector<Apinfo> params = new Vector<Apinfo>();
		Apinfo param = new Apinfo("禁止应收帐调整","1");
		params.add(param);
		param = new Apinfo("禁止回退调整","1");
		params.add(param);
		return params;
	}
	
	/**
	 * 增加了业务员过滤条件，过滤条件只能是同独立核算单元
	 */
	public String getHovOtherWheres(int row,String columnname){
		String entryid = getEntryid();
		// An empty entry becomes the word null so the clause stays valid SQL: type=2 and (entryid
		// is null or entryid=null), which in SQL matches only agents with no entry.
		if (entryid == null || entryid.length() == 0) entryid = "null";
		//业务员（分销商只能是本地区的业务员）
		if(columnname.equals("agentid"))
			return " type=2 and (entryid is null or entryid="+entryid+")";
		else
			return super.getHovOtherWheres(row, columnname);
	}
}
