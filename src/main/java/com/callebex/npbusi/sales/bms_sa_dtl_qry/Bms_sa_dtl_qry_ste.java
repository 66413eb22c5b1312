/*
 * Drives a query grid over the bms_sa_dtlqry_v view of sales shipment detail rows, limited to the
 * user's current independent unit (entryid). The unit is taken from the logged-in user at
 * construction and can be switched by an action. It feeds both the query filter and the agent
 * lookup filter. Two actions call the server. One validates every selected row, asks for a new
 * customer and staff in a dialog, and sends the row ids. The other rolls such adjustments back.
 * Each updates the grid rows locally only when the reply starts with +OK.
 */
package com.callebex.npbusi.sales.bms_sa_dtl_qry;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.ste.Apinfo;
import com.callebex.npx.ste.CSteModelAp;
import com.callebex.pubsrv.AdjustCurrentAccDlg;
import com.callebex.pubsrv.Entrychose;

import java.util.Vector;

public class Bms_sa_dtl_qry_ste extends CSteModelAp {

	// 当前独立单元
	private String entryid = "";
	private String entryname = "";

	public String getEntryid() {
		return entryid;
	}

	public void setEntryid(String entryid) {
		this.entryid = entryid;
	}

	public String getEntryname() {
		return entryname;
	}

	public void setEntryname(String entryname) {
		this.entryname = entryname;
	}
	/**
	 * Declares the two parameters that on_actionPerformed reads back through getApvalue; a value
	 * of "1" for either one blocks the matching action.
	 */
	public Vector<Apinfo> getParamapinfos() {
		Vector<Apinfo> panramlist = new Vector<Apinfo>();
		panramlist.add(new Apinfo("禁止调整",""));
		panramlist.add(new Apinfo("禁止回退",""));
		return panramlist;
	}
	
	public Bms_sa_dtl_qry_ste(CFrame frame) {
		super(frame, "销售发货单"); //$NON-NLS-1$
		
		//设置默认的当前独立单元
		this.setEntryid(ClientUserManager.getCurrentUser().getEntryid());
		this.setEntryname(ClientUserManager.getCurrentUser().getEntryname());
	}

	public String getTablename() {
		return "bms_sa_dtlqry_v"; //$NON-NLS-1$
	}

	public String getSaveCommandString() {
		return "Bms_sa_dtl_qry_ste.销售发货单明细查询";
	}

	protected int on_beforemodify(int row) {
		// Moves focus to salesid before the base class handles the edit; on_doubleclick does the
		// same.
		setFocus("salesid");
		return super.on_beforemodify(row);
	}

	public void on_doubleclick(int row, int col) {
		setFocus("salesid");
		super.on_doubleclick(row, col);
	}

	//查询时的其它where字句
	protected String getOtherWheres() {
		// 锁定独立单元
		String entryid = getEntryid();
		// With no unit, the user is warned and null is returned, so no filter is built. Otherwise
		// the base clause is appended as-is: entryid 12 gives "entryid = 12" followed directly by
		// the base text.
		if (entryid==null || entryid.length()==0) {
			infoMessage("提示", "您当前登录的角色没有指定独立单元，不能操作！");
			return null;
		} else {
			String wheres = "entryid = " + entryid;
			wheres = wheres + super.getOtherWheres();
			return wheres;
		}
	}
	
	protected int on_actionPerformed(String actionName) {
		if (actionName.equals("切换独立单元")) {
			//切换独立单元以后要重查
			if(Entrychose.setUserEntryInfo(frame)){
				this.setEntryid(ClientUserManager.getCurrentUser().getEntryid());
				this.setEntryname(ClientUserManager.getCurrentUser().getEntryname());
				// The filter 1=2 matches no rows, so the grid is emptied rather than keep showing
				// rows from the previous unit until the user queries again.
				this.doRetrieve("1=2");
			}
			return 0;
		}else if(actionName.equals("发出应收调整")){
			if("1".equals(this.getApvalue("禁止调整"))){
				this.infoMessage("提示","您没有执行该操作的权限");
			}else{
				// 只有手工录入或订单生成的单据可以调整
				String comefrom = this.getItemValue(this.getRow(), "comefrom"); 
				// Only the current row's origin is checked here; the loop below checks each
				// selected row's origin again.
				if("1".equals(comefrom) || "2".equals(comefrom)){
					Bms_sa_dtl_qry_ste self = this;
					ParamCommand param = new ParamCommand();
				    int rows[] = self.getTable().getSelectedRows();
				    if (rows.length == 0) {
				    	self.infoMessage("提示", "请选择要调整的单据！~");
				    } else {
				    	//循环明细得到每个销售出库单明细的参数
				    	for(int i=0;i<rows.length;i++){
					    	// Every selected row must pass all checks before anything is sent. The
					    	// first failing row shows a message and ends the action, returning -1
					    	// for a wrong origin and 0 otherwise.
					    	String usestatus = self.getItemValue(rows[i],"usestatus");
					    	String settleflag = self.getItemValue(rows[i],"settleflag");
					    	String correctflag = self.getItemValue(rows[i],"correctflag");
					    	String salesdtlid = self.getItemValue(rows[i],"salesdtlid");
					    	String total = self.getItemValue(rows[i],"total");
					    	String settlemoney = self.getItemValue(rows[i],"settlemoney");
					    	String rowcomefrom = self.getItemValue(rows[i],"comefrom");
					    	if(!"1".equals(rowcomefrom) && !"2".equals(rowcomefrom)){
					    		self.infoMessage("提示", "只有手工录入的和订单生成的可以发出应收调整！");
					    		return -1;
					    	}
				    		if (!usestatus.equals("1")) {
						    	self.infoMessage("提示", "请选择正式单据！~");
						    	return 0;
						    }
				    		if(settleflag.equals("1") || settleflag.equals("2")){
				    			self.infoMessage("提示", "请选择\"未结算完成\"的单据！~");
				    			return 0;
				    		}
				    		// Equal settled and total amounts mean the row is fully settled: total
				    		// 100 with settlemoney 100 is rejected, while 40 of 100 passes.
				    		if(DecimalHelper.toDec(settlemoney).compareTo(DecimalHelper.toDec(total)) == 0 ){
				    			self.infoMessage("提示", "请选择未结算完成的单据！~");
				    			return 0;
				    		}
				    		
				    		if(correctflag.equals("2")){
				    			self.infoMessage("提示", "\"冲单\"不允许再作调整！~");
				    			return 0;
				    		}
				    		
				    		// Keys are numbered by position in the selection, so selected rows {3,
				    		// 7} yield salesdtlid0 and salesdtlid1 holding those rows' ids.
				    		param.addParam("salesdtlid"+i,salesdtlid);
				    	}
				    	// Only the first selected row supplies the customer, department,
				    	// salesperson and agent that seed the dialog; the other rows are not
				    	// compared.
				    	String customid = self.getItemValue(rows[0],"customid");
				    	String salesdeptid = self.getItemValue(rows[0],"salesdeptid");
				    	String salerid = self.getItemValue(rows[0],"salerid");
				    	String customname = self.getItemValue(rows[0],"customname");
				    	String salesdeptname = self.getItemValue(rows[0],"salesdeptname");
				    	String salername = self.getItemValue(rows[0],"salername");
				    	String agentid = self.getItemValue(rows[0],"agentid");
				    	String agentname = self.getItemValue(rows[0],"agentname");
				    	//弹出选择对话框
				    	AdjustCurrentAccDlg dlg = new AdjustCurrentAccDlg(self.frame,customid, customname, salesdeptid, salesdeptname, salerid, salername, agentid, agentname,"sa");
						dlg.pack();
						dlg.setVisible(true);
						if(dlg.isOk()){
							//取得新的客户与相关人员
							String adjustcustomid = dlg.getCompanyid();
							String adjustsalesdeptid = dlg.getSalesdeptid();
							String adjustsalerid = dlg.getSalerid();
							String adjustagentid = dlg.getAgentid();
							ClientRequest request = new ClientRequest();
					    	StringCommand cmd;
				    		cmd = new StringCommand("销售单明细查询:发出应收调整");
				    		ParamCommand paramCmd = new ParamCommand();
				    		ServerResponse response;
				    		paramCmd.addParam("adjustcustomid", adjustcustomid);
				    		paramCmd.addParam("adjustsalesdeptid", adjustsalesdeptid);
				    		paramCmd.addParam("adjustsalerid", adjustsalerid);
				    		paramCmd.addParam("adjustagentid", adjustagentid);
				    		// The server receives the command string first, then the row ids, then
				    		// the chosen target customer and staff.
				    		request.addCommand(cmd);
				    		request.addCommand(param);
				    		request.addCommand(paramCmd);
				    		try {
								response = SendHelper.sendRequest(request);
								cmd = (StringCommand) response.commandAt(0);
								// Any reply not starting with +OK is shown to the user as the
								// message text.
								if (cmd.getString().startsWith("+OK")) {
									self.infoMessage("提示", "发出应收调整完成！~");
									for(int i=0;i<rows.length;i++){
										// Setting correctflag to 1 locally is what lets
										// rollbackAdjust accept these same rows without a new
										// query.
										self.setItemValue(rows[i], "correctflag","1");
										self.setItemValue(rows[i], "settleflag","1");
										self.tableChanged();
										self.setdbStatus(rows[i], 0);
									}
								} else {
									self.infoMessage("提示", cmd.getString());			
								}			
							} catch (Exception e) {
								e.printStackTrace();
								self.infoMessage("提示", "发出应收调整失败:" + e.getMessage());			
							}	
				    	}
				    }
				}else{
					this.infoMessage("提示", "只有手工录入的和订单生成的可以发出应收调整！");
					return -1;
				}
			}
			return 0;
		}else if(actionName.equals("回退调整")){
			if("1".equals(this.getApvalue("禁止回退"))){
				this.infoMessage("提示","您没有执行该操作的权限");
			}else{
			    rollbackAdjust();
			}
			return 0;
		}
		return super.on_actionPerformed(actionName);
	}

	/**
	 * Sends the rollback command with the ids of the selected rows. Each row must have usestatus 1
	 * and correctflag 1, as a successful adjustment leaves it. On +OK it sets correctflag back to
	 * 0 locally.
	 */
	private void rollbackAdjust(){
		ParamCommand param = new ParamCommand();
	    int rows[] = this.getTable().getSelectedRows();
	    if (rows.length == 0) {
	    	this.infoMessage("提示", "请选择要调整的单据！~");
	    	return;
	    } else {
	    	//循环明细得到每个销售出库单明细的参数
	    	for(int i=0;i<rows.length;i++){
		    	String usestatus = this.getItemValue(rows[i],"usestatus");
		    	this.getItemValue(rows[i],"settleflag");
		    	String correctflag = this.getItemValue(rows[i],"correctflag");
		    	String salesdtlid = this.getItemValue(rows[i],"salesdtlid");
	    		if (!usestatus.equals("1")) {
			    	this.infoMessage("提示", "请选择正式单据！~");
			    	return;
			    }
	    		if(!correctflag.equals("1")){
	    			this.infoMessage("提示", "只有\"原单\"才需要回退调整！~");
	    			return;
	    		}
	    		// Ids are keyed salesdtlid0, salesdtlid1 and so on in selection order, as in the
	    		// adjustment action.
	    		param.addParam("salesdtlid"+i,salesdtlid);
	    	}
	    	
			ClientRequest request = new ClientRequest();
	    	StringCommand cmd;
    		cmd = new StringCommand("销售单明细查询:回退调整");
    		ServerResponse response;
    		request.addCommand(cmd);
    		request.addCommand(param);
    		try {
				response = SendHelper.sendRequest(request);
				cmd = (StringCommand) response.commandAt(0);
				if (cmd.getString().startsWith("+OK")) {
					this.infoMessage("提示", "回退调整完成！~");
					for(int i=0;i<rows.length;i++){
						this.setItemValue(rows[i], "correctflag","0");
						this.setdbStatus(rows[i], 0);
					}
				} else {
					this.infoMessage("提示", cmd.getString());			
				}			
			} catch (Exception e) {
				e.printStackTrace();
				this.infoMessage("提示", "回退调整失败:" + e.getMessage());			
			}	
	    }	
	}
	@Override
	public String getHovOtherWheres(int row, String colname) {
		String entryid = getEntryid();
		// Agent lookups are limited to type 2 and to agents with no unit or the current one:
		// entryid 12 gives " type=2 and (entryid is null or entryid=12)". Other columns use the
		// base filter.
		if (colname.equals("agentid")) {
			return " type=2 and (entryid is null or entryid=" + entryid
					+ ")";
		}
		return super.getHovOtherWheres(row, colname);
	}

}
