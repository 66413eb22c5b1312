/*
 * Client-side master/detail screen for sales delivery documents: the master rows are documents and
 * the detail rows are their lines, linked by salesid. Each toolbar action arrives in
 * on_actionPerformed as a label, passes a permission flag from getParamapinfos, then row and
 * status checks, and is sent to the server as a ClientRequest holding a StringCommand with a
 * one-row or many-row DBTableModel. Approve, confirm and rollback-confirm results are written back
 * into the master table by handleSaveResponse. Approval runs in two steps: the approve action
 * opens approveDialog with this object as listener, and actionPerformed sends the decision when
 * the dialog reports "diglog-ok". entryid and nosapriceinfo are kept in step when the user
 * switches entry.
 */
package com.callebex.npbusi.sales.bms_group_sa_doc;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.SendHelper;
import com.callebex.npbusi.datacheck.checkprice.Npbusicheckprice;
import com.callebex.npx.mde.CMdeModelAp;
import com.callebex.npx.ste.Apinfo;
import com.callebex.pubsrv.ApproveDialog;
import com.callebex.pubsrv.CreateInvnoDialog;
import com.callebex.pubsrv.Entrychose;
import com.callebex.pubsrv.NpbusiDBHelper;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JOptionPane;

public class Bms_sales_mde  extends  CMdeModelAp implements ActionListener{
	
	/**
	 * Created by the approve action with this object as its listener; actionPerformed reads its
	 * radio buttons and submitApprove reads its text areas, so both depend on the approve action
	 * having run first.
	 */
	private ApproveDialog approveDialog;
	private String entryid = ""; //单元ID
	private String entryname = ""; //单元名称
	
	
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
	 * Loaded for the current entryid in the constructor and reloaded after a successful entry
	 * switch, so it always belongs to the entry in use.
	 */
	protected String nosapriceinfo = "";
	
	/**
	 * Takes the entry from the current logged-in user; nosapriceinfo is read after setEntryid
	 * because the lookup uses the entryid field.
	 */
	public Bms_sales_mde(CFrame frame,String name){
		super(frame,name);

		setSaveimmdiate(true);
		setResetbeforenew(true);
		setEntryid(ClientUserManager.getCurrentUser().getEntryid());
		setEntryname(ClientUserManager.getCurrentUser().getEntryname());
		nosapriceinfo = NpbusiDBHelper.getSysParaConfig(entryid, "nosapriceinfo");
	}

	
	/**
	 * Factory hooks: the base model calls these to build the master (document) and detail (line)
	 * models for this screen.
	 */
	protected CMasterModel createMastermodel() {
		return new Bms_sales_master(this.frame, this);
	}
	
	protected CDetailModel createDetailmodel() {
		return new Bms_sales_detail(this.frame, this);
	}

	/**
	 * Both sides return salesid, so detail rows are bound to the master row sharing that salesid.
	 */
	@Override
	public String getMasterRelatecolname() {
		return "salesid";
	}

	@Override
	public String getDetailRelatecolname() {
		return "salesid";
	}

	public String getSaveCommandString() {
		return "Bms_sales_mde.跨独立单元开票";
	}
	
	/**
	 * Declares the ap parameters this screen reads through getApvalue, each with a default value.
	 * The permission checks in on_actionPerformed refuse an action whenever its flag equals "1",
	 * and four of the forbid flags (approve, confirm, rollback confirm, void) default to "1". The
	 * confirm request copies the four stock-allocation flags into its columns.
	 */
	public Vector<Apinfo> getParamapinfos(){
		Vector<Apinfo> v = new Vector<Apinfo>();
		v.add(new Apinfo("发货保管账集合",""));
		v.add(new Apinfo("授权独立单元",""));
		v.add(new Apinfo("销售模式",""));
		v.add(new Apinfo("结算方式",""));
		v.add(new Apinfo("准许出库配货",""));
		v.add(new Apinfo("自动出库配货",""));
		v.add(new Apinfo("自动出库记保管账",""));
		v.add(new Apinfo("自动缺货登记",""));
		//是否选择到库存批号、批次、货位字段的值 由销售控制
		v.add(new Apinfo("库存是否选择到批号、批次、货位由销售控制",""));
		v.add(new Apinfo("库存选择到货位",""));
		v.add(new Apinfo("库存选择到货品状态",""));
		v.add(new Apinfo("自提允许配货",""));
		
		v.add(new Apinfo("禁止审批","1"));
		v.add(new Apinfo("禁止确定","1"));
		v.add(new Apinfo("禁止回退提交",""));
		v.add(new Apinfo("禁止回退确定","1"));
		v.add(new Apinfo("禁止作废","1"));
		v.add(new Apinfo("是否提示选择老批次","1"));
		//非严格控制批次禁销限销
		v.add(new Apinfo("非严格控制批次禁销限销",""));
		v.add(new Apinfo("Hov显示价格类型",""));
		v.add(new Apinfo("是否提示老批号",""));

		
		return v;
	}
	
	/**
	 * Dispatches by label and returns -1 when a permission flag or unsaved data blocks the action,
	 * and 0 after any handled label, even when a check inside it failed. Labels not matched here
	 * go to the base class.
	 */
	@Override
	protected int on_actionPerformed(String label) {
		if (label.equals("审批")) {
			if ("1".equals(getApvalue("禁止审批"))) {
				infoMessage("提示","没有审批权限不能审批！");
				return -1;
			}
			Bms_sales_mde mde=this; 
			// Row -1 means nothing is selected, and a row equal to the row count points one past
			// the last stored record; both are refused.
			if(mde.getMasterModel().getRow()<0)
		      {
		        mde.warnMessage("警告","请选择正确的单据进行审批!");   		        
		      } else if (mde.getMasterModel().getRow() == mde.getMasterModel().getDBtableModel()
					.getRowCount()) {
		        mde.warnMessage("警告","请选择正确的单据进行审批!");
		      } else {
		  	// Every master row must have db status 0 (saved), not only the current one, before
		  	// approval can start.
		  	for(int i=0;i<mde.getMasterModel().getRowCount();i++)
		  	  {
		  		if(mde.getMasterModel().getdbStatus(i)!=0)
		  		{
		  		  mde.warnMessage("警告","没有保存不能审批,请先保存!");
		  		  return 0;
		  		}
		  	  }
				
		  	//单据状态不是临时状态,不能审批  
		    if(!"2".equals(mde.getMasterModel().getItemValue(mde.getMasterModel().getRow(),"usestatus")))
		    {
		    	mde.warnMessage("警告","销售发货单不是临时状态，不能审批！");  
		    	return 0;
		    }
		    
	    //单据状态不是待审批状态,不能审批
	    if(!"2".equals(mde.getMasterModel().getItemValue(mde.getMasterModel().getRow(),"approveflag")))
	    {
	    	mde.warnMessage("警告","销售发货单不是待审批状态，不能审批！");  
	    	return 0;
	    }
	    
	    String salesid = mde.getMasterModel().getItemValue(mde.getMasterModel().getRow(), "salesid"); //单据ID.
	    
	    //查询最后的审批提交意见
		DBTableModel dbtmb = null;
		
		// Looks up the last submit memo for this document, filtered by comefrom = 3; salesid is
		// placed straight into the SQL text.
		String sql2 = " select savememo from bms_sa_approve_memo where sourceid= "+salesid+" and comefrom = 3";
		
		RemotesqlHelper remotesqlhelper = new RemotesqlHelper(); 
		String submititem = ""; //记录提交和意见
		
		// A failed lookup is only printed, so submititem stays empty and approval carries on
		// without the submit memo.
		try{
		dbtmb = remotesqlhelper.doSelect(sql2,0,1);
		}catch(Exception ee){
			ee.printStackTrace();
		}
		
		// 如果存在
		if(dbtmb != null && dbtmb.getRowCount()>0)
		{
			submititem = dbtmb.getItemValue(0, "savememo"); //提交意见

			}
				
				
	    // Sends the submit command with isCommit "0" and reads approvememo from the first row of
	    // the reply; the reply's first command must start with "+OK", otherwise the error text is
	    // shown and the dialog is not opened.
	    ClientRequest req = new ClientRequest();
	    StringCommand scmd = new StringCommand("跨独立单元开票.销售发货单提交");
	    Vector<DBColumnDisplayInfo> cinfos = new Vector<DBColumnDisplayInfo>();
	    cinfos.add(new DBColumnDisplayInfo("salesid", "number"));
	    cinfos.add(new DBColumnDisplayInfo("message", "varchar"));
	    cinfos.add(new DBColumnDisplayInfo("approvememo", "varchar"));
	    cinfos.add(new DBColumnDisplayInfo("isCommit", "varchar"));
	    DBTableModel dbmodel = new DBTableModel(cinfos);
	    
	    dbmodel.appendRow();
	    dbmodel.setItemValue(0, "salesid", salesid);
	    dbmodel.setItemValue(0, "isCommit", "0");
	    
	    DataCommand dcmd = new DataCommand();
		dcmd.setDbmodel(dbmodel);
		
		req.addCommand(scmd);
		req.addCommand(dcmd);
		
	    ServerResponse response = null;
		try {
			response = SendHelper.sendRequest(req);
			
			StringCommand scmdres = (StringCommand) response.commandAt(0);
			if (!scmdres.getString().startsWith("+OK")) //失败
			{
				mde.errorMessage("错误", "审批不成功原因:" + scmdres.getString());
				return 0;
			}
			DataCommand dcres = (DataCommand) response.commandAt(1);
			DBTableModel dbmodelres = dcres.getDbmodel();
			String approvememo = dbmodelres.getItemValue(0, "approvememo"); //批准意见
		    
			// Centres the dialog: for a 1920x1080 screen and a 400x300 dialog the location is
			// (760, 390).
			Dimension screensize = Toolkit.getDefaultToolkit()
					.getScreenSize();
			mde.approveDialog = new ApproveDialog(mde.frame, "销售发货单审批",mde);
			mde.approveDialog.pack();
			mde.approveDialog.setLocation(
					(int) ((screensize.getWidth() - mde.approveDialog.getWidth()) / 2),
					(int) ((screensize.getHeight() - mde.approveDialog.getHeight()) / 2));
		    mde.approveDialog.setVisible(true);
		    mde.approveDialog.getappcheckarea().setText(approvememo);
		    mde.approveDialog.getcommitcheckarea().setText(submititem);
		    
		    } catch (Exception e) {
				mde.errorMessage("错误", "审批不成功原因:" + e.getMessage());
				e.printStackTrace();
				return 0;
			}
		  }					 
	} else if (label.equals("确定")){
		if ("1".equals(getApvalue("禁止确定"))) {
			infoMessage("提示","对不起，您没有执行此操作的权限！");
			return -1;
		}
		confirmSales();
	}
	else if (label.equals("回退确定")){
		if ("1".equals(getApvalue("禁止回退确定"))) {
			infoMessage("提示","对不起，您没有执行此操作的权限！");
			return -1;
		}
		cancelBackConfirm();
	}else if (label.equals("作废")){
		if ("1".equals(getApvalue("禁止作废"))) {
			infoMessage("提示","对不起，您没有执行此操作的权限！");
			return -1;
		}
		cancelSales();
	}
	else if (label.equals("生成发票")){
		createInvoice();
	}
	else if (label.equals("切换独立单元")){
		//检查当前单据列表中是否有未保存的数据		
		if(mastermodel.getModifiedDbmodel().getRowCount()>0){
			infoMessage("提示","有尚未保存的数据，请先作保存！");
			return -1;
		}
		

		String authentry = getApvalue("授权独立单元");		
		// When a new entry is chosen, the fields are refreshed from the current user and the list
		// is emptied with the filter 1=2, which matches no rows.
		if(Entrychose.setUserEntryInfo(frame, authentry))
		{
			//直接清空单据列表,不做查询，要求用户重新查询
			setEntryid(ClientUserManager.getCurrentUser().getEntryid());
			setEntryname(ClientUserManager.getCurrentUser().getEntryname());
			getMasterModel().doRetrieve("1=2");
			nosapriceinfo = NpbusiDBHelper.getSysParaConfig(entryid, "nosapriceinfo");
		}
	}
	else if (label.equals("回退提交")){
		if ("1".equals(getApvalue("禁止回退提交"))) {
			infoMessage("提示","对不起，您没有执行此操作的权限！");
			return -1;
		}
		backSubmit();
	}
	else{
		return super.on_actionPerformed(label);
	}
	return 0;
}
	
	//回退确定
	private void cancelBackConfirm() {
		
		// Rollback of confirmation needs a valid, saved row whose usestatus is "1" and whose
		// comefrom is "1"; any other value stops before a request is sent.
		if (getMasterModel().getRow() < 0) {
			warnMessage("警告", "请选择正确的单据进行回退确定!");
			return;
		} else if (getMasterModel().getRow() == getMasterModel()
				.getDBtableModel().getRowCount()) {
			warnMessage("警告", "请选择正确的单据进行回退确定!");
			return;
		} else {
			for (int i = 0; i < getMasterModel().getRowCount(); i++) {
				if (getMasterModel().getdbStatus(i) != 0) {
					warnMessage("警告", "没有保存不能回退确定,请先保存!");
					return;
				}
			}
			// 单据状态不是正式状态,不能回退确定
			if (!"1".equals(getMasterModel().getItemValue(getMasterModel().getRow(), "usestatus"))) {
				warnMessage("警告", "销售发货单不是正式状态，不能回退确定！");
				return;
			}

			// 开单来源不是手工录入,不能回退确定
			if (!"1".equals(getMasterModel().getItemValue(getMasterModel().getRow(), "comefrom"))) {
				warnMessage("警告", "销售发货单不是手工录入，不能回退确定！");
				return;
			}

			ClientRequest req = new ClientRequest();
			StringCommand scmd = new StringCommand("跨独立单元开票.销售发货单回退确定");
			String salesid = getMasterModel().getItemValue(getMasterModel().getRow(), "salesid"); // 单据ID.

			// Request layout is salesid, message, usestatus, confirmaname, confirmdate,
			// confirmanid, so column indices 2 to 5 passed to handleSaveResponse cover usestatus
			// through confirmanid.
			Vector<DBColumnDisplayInfo> cinfos = new Vector<DBColumnDisplayInfo>();
			cinfos.add(new DBColumnDisplayInfo("salesid", "number"));
			cinfos.add(new DBColumnDisplayInfo("message", "varchar"));
			cinfos.add(new DBColumnDisplayInfo("usestatus", "number"));
			cinfos.add(new DBColumnDisplayInfo("confirmaname", "varchar"));
			cinfos.add(new DBColumnDisplayInfo("confirmdate", "date"));
			cinfos.add(new DBColumnDisplayInfo("confirmanid", "number"));

			DBTableModel dbmodel = new DBTableModel(cinfos);
			
			dbmodel.appendRow();
			dbmodel.setItemValue(0, "salesid", salesid);

			DataCommand dcmd = new DataCommand();
			dcmd.setDbmodel(dbmodel);

			req.addCommand(scmd);
			req.addCommand(dcmd);

			setWaitCursor();
			ServerResponse response = null;
			try {
				response = SendHelper.sendRequest(req);
				// Updates the master row from the reply, then reloads the detail lines of this
				// document.
				handleSaveResponse(response, "回退确定", 2, 5);
				getDetailModel().doRetrieve("salesid = " + salesid);
			} catch (Exception e) {
				errorMessage("错误", "回退确定不成功原因:" + e.getMessage());
				e.printStackTrace();
				return;
			} finally {
				setDefaultCursor();
			}
		}
	}	
	 
	/**
	 * Voids the selected detail lines of the current document. Every selected line must be saved,
	 * have correctflag "0" and stioflag other than "1"; the first line that fails stops the whole
	 * operation before anything is sent. The server reply gives a message per line, and per-line
	 * failures are listed together.
	 */
	private void cancelSales(){
		int[] selectedRow;

		int mrow = getMasterModel().getRow();
		if (mrow < 0) {
			warnMessage("警告", "请选择正确的单据进行作废!");
			return;
		}

		if (mrow == getMasterModel().getDBtableModel().getRowCount()) {
			warnMessage("警告", "请选择正确的单据进行作废!");
			return;
		}

		for (int i = 0; i < getMasterModel().getRowCount(); i++) {
			if (getMasterModel().getdbStatus(i) != 0) {
				warnMessage("警告", "没有保存不能作废,请先保存!");
				return;
			}
		}

		if (getDetailModel().getRow() < 0){
			warnMessage("警告", "请选择正确的单据进行作废!");
			return;
		}
		else if (getDetailModel().getRow() == getDetailModel().getDBtableModel().getRowCount()){
			warnMessage("警告", "请选择正确的单据进行作废!");
			return;
		}

		selectedRow = getDetailModel().getTable().getSelectedRows();
		int rowCount = selectedRow.length;

		// Refuses when the first selected table row is the last table row.
		if (getDetailModel().getTable().getSelectedRow() == getDetailModel().getTable().getRowCount() - 1) {
			warnMessage("警告", "选中行错误,请重新选择!!!");
			return;
		}

		// If the last selected index equals the detail row count, it lies past the stored rows and
		// is left out of the loop; with rows {2,3} selected and 3 stored rows, rowCount drops from
		// 2 to 1.
		if (selectedRow[selectedRow.length - 1] == getDetailModel().getRowCount())
			rowCount--;

		// 关联的记录流水号
		String key = getMasterModel().getItemValue(mrow, "salesid");

		Vector<DBColumnDisplayInfo> columns = new Vector<DBColumnDisplayInfo>();

		columns.add(new DBColumnDisplayInfo("salesid", "number"));
		columns.add(new DBColumnDisplayInfo("message", "varchar"));
		columns.add(new DBColumnDisplayInfo("salesdtlid", "number"));
		columns.add(new DBColumnDisplayInfo("preparestatus", "number"));

		DBTableModel dbmodel = new DBTableModel(columns);

		for (int i = 0; i < rowCount; i++) {
			if (getDetailModel().getdbStatus(selectedRow[i]) != 0) {
				warnMessage("警告", "第" + (selectedRow[i] + 1)
						+ "行细单没有保存不能作废,请先保存!");
				return;
			}

			String stkoutdtlid = getDetailModel().getItemValue(selectedRow[i],"salesdtlid");
			String stioflag = getDetailModel().getItemValue(selectedRow[i],"stioflag");
			String correctFlag=detailmodel.getItemValue(selectedRow[i], "correctflag"); //冲调标志
			if(!correctFlag.equals("0")){
				warnMessage("警告", "第" + (selectedRow[i] + 1)
						+ "行细单的冲调标志不是\"正常\"状态,不能作废！");
				return;
			}
		
			if("1".equals(stioflag)){
				warnMessage("警告", "第" + (selectedRow[i] + 1)
						+ "行细单已经出库记账,不能作废！");
				return;
			}
			// One request row per selected line, each carrying the document's salesid and the
			// line's salesdtlid.
			int row = dbmodel.getRowCount();
			dbmodel.appendRow();
			dbmodel.setItemValue(row, "salesid", key);
			dbmodel.setItemValue(row, "salesdtlid", stkoutdtlid);
		}
		
		if (dbmodel.getRowCount() <= 0)
			return;

		ClientRequest request = new ClientRequest();

		DataCommand dcmd = new DataCommand();
		dcmd.setDbmodel(dbmodel);

		request.addCommand(new StringCommand("跨独立单元开票.销售发货单作废"));
		request.addCommand(dcmd);
		
		setWaitCursor();
		ServerResponse response = null;
		try {
			response = SendHelper.sendRequest(request);

			StringCommand scmdres = (StringCommand) response.commandAt(0);
			String message="";

			if (scmdres.getString().startsWith("+OK")) {
				DataCommand dcres = (DataCommand) response.commandAt(1);
				DBTableModel dbmodelres = dcres.getDbmodel();

				// 查看出现单据是否有生成出库单被配货
				boolean isPrepareStatus = false;
				String failids = "";
				
				// Any reply row with preparestatus "1" sets isPrepareStatus, which adds the note
				// to notify the warehouse on full success.
				for (int i = 0; i < dbmodelres.getRowCount(); i++) {
					// 出库单配货状态
					if (isPrepareStatus == false) {
						String prepareStatus = dbmodelres.getItemValue(i,
								"preparestatus");
						if (prepareStatus != null
								&& prepareStatus.equals("1"))
							isPrepareStatus = true;
					}

					String result = dbmodelres.getItemValue(i, "message");
					if (!result.startsWith("+OK")) // 细单作废不成功
					{
						message = message + result +"\n";
						String salesdtlid = dbmodelres.getItemValue(i,
								"salesdtlid");
						// Collects failed line ids with a separator, then the substring below cuts
						// the trailing one: failures 101 and 102 build "101、102、" and show
						// "101、102".
						failids = failids + salesdtlid + "、";
					}
				}

				if ("".equals(failids)) {
					// 存在库单已经配货
					if (isPrepareStatus) {
						infoMessage("提示",
								"作废成功!\n库房已经配货，请立即通知库房！");
					} else {
						infoMessage("提示", "作废成功！");
					}
				}
				else {
							infoMessage("提示", "ID为"
									+ failids.substring(0, failids.length() - 1) + "的细单作废失败！\n"+message);
				}
			} else {
				errorMessage("错误", "作废不成功,原因:" + scmdres.getString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage("错误", "作废不成功,原因:" + e.getMessage());
		} finally {
			setDefaultCursor();
		}
		
		// Runs after success, a server error and a caught exception alike, so the master list is
		// always reloaded after a void attempt.
		getMasterModel().doRequery();
		
	}
	
	
	/**
	 * Confirms the current document. It needs a valid saved row, approveflag not "2" (not waiting
	 * for approval) and usestatus "2". It then runs two price checks with yes/no prompts, sends
	 * the document with the stock-allocation flags and the entry id, and refreshes the master row
	 * from the reply.
	 */
	private void confirmSales(){
		if (getMasterModel().getRow() < 0){
			warnMessage("警告", "请选择正确的单据进行确定!");
			return;
		}
		else if (getMasterModel().getRow() == getMasterModel().getDBtableModel().getRowCount()){
			warnMessage("警告", "请选择正确的单据进行确定!");
			return;
		}
			
		for (int i = 0; i < getMasterModel().getRowCount(); i++) {
			if (getMasterModel().getdbStatus(i) != 0) {
				warnMessage("警告", "没有保存不能确定,请先保存!");
				return;
			}
		}
		
		int[]  rows = getMasterModel().getTable().getSelectedRows();
		String approvestatus=getMasterModel().getItemValue(getMasterModel().getRow(), "approveflag");
		String usestatus=getMasterModel().getItemValue(getMasterModel().getRow(), "usestatus");
		if ("2".equals(approvestatus)) {
			warnMessage("警告", "请先审批！");
			return;
		}
		// 单据状态不是临时状态,不能确定
		 if(!"2".equals(usestatus)){
		    warnMessage("警告","不是临时状态，不能确定！");	    
		    return;
		  }

			// The value passed to the price check as the customer is read from the master column
			// entryid.
			String customid = mastermodel.getItemValue(mastermodel.getRow(), "entryid");
			
			boolean chkprice;
		    // Stops at the first line failing fitPrice: answering yes (0) breaks out without
		    // checking later lines, any other answer cancels the confirm.
		    for(int i = 0; i < detailmodel.getRowCount(); i ++)
		    {

		    	String price = getDetailModel().getItemValue(i, "unitprice"); //成交价格
		 	    String goodsid = getDetailModel().getItemValue(i, "goodsid");
		    	
		        //检验价格是否符合条件
		 	   chkprice = Npbusicheckprice.fitPrice(goodsid,price,2,customid);
			   if(chkprice)
				    continue;
			   else
			   {
				   int result = JOptionPane.showConfirmDialog(frame,
		        			"销售价格应高于批发最低限价，低于国家零售价\n是否继续");

			        if (result != 0) {
			            return;
			        } else {
			            break;
			        }
			   }
		    }

	        // Each line whose unitprice is below taxbatchprice gets its own yes/no prompt, and any
	        // answer other than yes cancels the confirm.
	        for (int i = 0; i < getDetailModel().getRowCount(); i++) {
	            // 单价低于含税批次价时提示是否继续
	            if (DecimalHelper.comparaDecimal(getDetailModel().getItemValue(i,
	                    "unitprice"), getDetailModel().getItemValue(i,
	                    "taxbatchprice")) < 0) {

				if (JOptionPane.showConfirmDialog(frame, "细单第" + (i + 1)
	                		+ " 行数据的单价比含税批次价低，是否继续?", "提示",
					JOptionPane.YES_NO_OPTION) != 0) {
			            return;
			    }
		       }
		    }
	    
		
		ClientRequest req = new ClientRequest();
		StringCommand scmd = new StringCommand("跨独立单元开票.销售发货单确定");
		String salesid = getMasterModel().getItemValue(getMasterModel().getRow(), "salesid"); //单据ID.
		
		// Column order is salesid, message, autofix, autokeep, usestatus, confirmaname,
		// confirmdate, confirmanid, approveflag, allowfix, autofixraise, so indices 4 to 8 in
		// handleSaveResponse cover usestatus through approveflag.
		Vector<DBColumnDisplayInfo> cinfos = new Vector<DBColumnDisplayInfo>();
		cinfos.add(new DBColumnDisplayInfo("salesid", "number"));
		cinfos.add(new DBColumnDisplayInfo("message", "varchar")); //中间交换字段，用来存储返回消息
		cinfos.add(new DBColumnDisplayInfo("autofix", "varchar")); 
		cinfos.add(new DBColumnDisplayInfo("autokeep", "varchar")); 
    	cinfos.add(new DBColumnDisplayInfo("usestatus","number"));
    	cinfos.add(new DBColumnDisplayInfo("confirmaname", "varchar"));
		cinfos.add(new DBColumnDisplayInfo("confirmdate", "date"));
    	cinfos.add(new DBColumnDisplayInfo("confirmanid","number"));
    	cinfos.add(new DBColumnDisplayInfo("approveflag","number"));
   
    	cinfos.add(new DBColumnDisplayInfo("allowfix","number"));
    	cinfos.add(new DBColumnDisplayInfo("autofixraise","number"));
    	
    	DBTableModel dbmodel = new DBTableModel(cinfos);
	    
	    dbmodel.appendRow();
	    dbmodel.setItemValue(0, "salesid", salesid);
	    
	    dbmodel.setItemValue(0, "allowfix", getApvalue("准许出库配货"));
	    dbmodel.setItemValue(0, "autofix", getApvalue("自动出库配货"));
	    dbmodel.setItemValue(0, "autokeep", getApvalue("自动出库记保管账"));
	    dbmodel.setItemValue(0, "autofixraise", getApvalue("自提允许配货"));	   
	    
	    DataCommand dcmd = new DataCommand();
		dcmd.setDbmodel(dbmodel);

		req.addCommand(scmd);
		req.addCommand(dcmd);
		// The third command carries the current entry id alongside the document.
		req.addCommand(new StringCommand(getEntryid()));
		
		setWaitCursor();
		ServerResponse response = null;
		try {
			response = SendHelper.sendRequest(req);
			handleSaveResponse(response, "确定", 4, 8);
			detailmodel.doRetrieve("salesid = " + salesid);
		} catch (Exception e) {
			errorMessage("错误", "确定不成功原因:" + e.getMessage());
			e.printStackTrace();
			return;
		} finally {
			setDefaultCursor();
		}
	}
	
	


	/**
	 * Reacts only to the dialog's "diglog-ok" command: the pass option submits approval with true,
	 * the send-back option with false. Every event is still passed to the base class.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		//没有点确认按钮时，不需要捕获数据
		if (event.getActionCommand().equals("diglog-ok")) {
		   if (approveDialog.getappacross().isSelected()) //审批通过
		      {
			     submitApprove(true);
		      }
			   if (approveDialog.getbackcommit().isSelected())
			   {
				     submitApprove(false); //审批不通过，退回提交	   
			   }
			   approveDialog.getnoapp().isSelected(); // 不作任何操作
		}
		super.actionPerformed(event);
	}
	
	/**
	 * Sends the approval decision for the current master row: approve is "1" when islmt is true,
	 * else "0". The approval memo and the check text come from approveDialog.
	 */
	private void submitApprove(boolean islmt)
    {
		String savecheckinfo = approveDialog.getappmemoarea().getText(); 
		String appcheckinfo = approveDialog.getappcheckarea().getText();
		 String salesid = getMasterModel().getItemValue(getMasterModel().getRow(), "salesid");  
		 String approve = "0";
		   if (islmt)
			   approve = "1";
			   StringCommand scmd = new StringCommand("跨独立单元开票.销售发货单审批");
			   ClientRequest req = new ClientRequest();
			   // Column order is salesid, message, approve, appcheckinfo, approveflag,
			   // approvemanname, approvemanid, approvedate, approvememo, so indices 4 to 8 in
			   // handleSaveResponse cover approveflag through approvememo.
			   Vector<DBColumnDisplayInfo> cinfos = new Vector<DBColumnDisplayInfo>();
			   cinfos.add(new DBColumnDisplayInfo("salesid", "number"));
			   cinfos.add(new DBColumnDisplayInfo("message", "varchar")); //中间交换字段，用来存储返回消息
			   cinfos.add(new DBColumnDisplayInfo("approve", "number"));
			   cinfos.add(new DBColumnDisplayInfo("appcheckinfo", "number"));
			   cinfos.add(new DBColumnDisplayInfo("approveflag", "number"));
			   cinfos.add(new DBColumnDisplayInfo("approvemanname", "varchar"));
			   cinfos.add(new DBColumnDisplayInfo("approvemanid", "number"));
			   cinfos.add(new DBColumnDisplayInfo("approvedate", "date"));
			   cinfos.add(new DBColumnDisplayInfo("approvememo", "varchar"));
		      
			   DBTableModel dbmodel = new DBTableModel(cinfos);
		   
			   dbmodel.appendRow();
			   dbmodel.setItemValue(0, "salesid", salesid);
			   dbmodel.setItemValue(0, "approve", approve);
			   
			   dbmodel.setItemValue(0, "approvememo", savecheckinfo);
			   dbmodel.setItemValue(0, "appcheckinfo", appcheckinfo);
			   
			   DataCommand dcmd = new DataCommand();
			   dcmd.setDbmodel(dbmodel);

				req.addCommand(scmd);
				req.addCommand(dcmd);
				
				setWaitCursor();
				ServerResponse response = null;
				
				try {
					response = SendHelper.sendRequest(req);
					handleSaveResponse(response, "审批", 4, 8);
				} catch (Exception e) {
					errorMessage("错误", "审批不成功原因:" + e.getMessage());
					e.printStackTrace();
					return;
				} finally {
					setDefaultCursor();
				}
   }
	
	
	/**
	 * Writes a save-style reply back into the master table. Each reply row is matched to a master
	 * row by salesid, and its message prefix decides what happens. "+OK" copies reply columns
	 * startItem..endItem (inclusive, skipping indices at or past the column count), marks the row
	 * saved and records success. "-ERROR" records only the error. "-INFO" copies the columns,
	 * marks the row saved and records the message. Reply rows with no matching salesid are
	 * ignored.
	 */
	private void handleSaveResponse(ServerResponse response, String action,
			int startItem, int endItem) {
		String command = response.getCommand();
		if (command.startsWith("+OK")) {
			DBTableModel mastermodel = getMasterModel().getDBtableModel();
			DataCommand dcmd = (DataCommand) response.commandAt(1);
			DBTableModel dbmodel = dcmd.getDbmodel();
			int count = dbmodel.getColumnCount();
			for (int i = 0; i < dbmodel.getRowCount(); i++) {
				String approveid = dbmodel.getItemValue(i, "salesid");
				String result = dbmodel.getItemValue(i, "message");
				for (int j = 0; j < mastermodel.getRowCount(); j++) {
					String approveids = mastermodel.getItemValue(j, "salesid");
					if (approveids.equals(approveid)) {

						if (result.startsWith("+OK")) {
							for (int k = startItem; k <= endItem; k++) {
								if(k >= count)
									continue;
								String name = dbmodel.getColumnDBName(k);
								String value = dbmodel.getItemValue(i, name);
								mastermodel.setItemValue(j, name, value);
								// After a rollback of confirmation the approval fields are cleared
								// and approveflag set to "0", so the document shows as unapproved
								// again.
								if(action.equals("回退确定")){
									mastermodel.setItemValue(j,"approvemanid","");
									mastermodel.setItemValue(j,"approvedate","");
									mastermodel.setItemValue(j,"approvememo","");
				    				mastermodel.setItemValue(j,"approveflag","0");
								}
							}
							mastermodel.setdbStatus(j, 0);
							mastermodel.getRecordThunk(j).setSaveresult(
									0,
									action
											+ "成功");
						} else if (result.startsWith("-ERROR")) {
							mastermodel.getRecordThunk(j).setSaveresult(1,
									result);
						} else if (result.startsWith("-INFO")) {

							for (int k = startItem; k <= endItem; k++) {
								if(k >= count)
									continue;
								String name = dbmodel.getColumnDBName(k);
								String value = dbmodel.getItemValue(i, name);
								mastermodel.setItemValue(j, name, value);
								
							}
							mastermodel.setdbStatus(j, 0);
							mastermodel.getRecordThunk(j).setSaveresult(1,
									result);
						}
						// A message starting with "+OK1" also matched "+OK" above; for confirm its
						// success text is then replaced with a note that a gift outbound document
						// was created.
						if (action.equals("确定")  && result.startsWith("+OK1"))
							mastermodel
									.getRecordThunk(j)
									.setSaveresult(
											0,
											action
													+ "成功!有赠品出库单生成，请注意检查!");
						break;
					}
				}
			}
			// Both tables are told to repaint because the master values and save results were
			// changed directly in the models.
			getMasterModel().tableChanged();
			getDetailModel().tableChanged();
		} else
			errorMessage("错误", command);
	}
	
	/**
	 * Asks the server to check licence validity for a company and goods. Any returned message is
	 * shown, and a returned flag of "0" makes the result false. On false, the goods columns of
	 * detail row row are cleared when goodsids is non-empty, otherwise the customer columns of
	 * master row row, so row must index the model matching that case.
	 */
	protected boolean chkCompanyLicense(String customid,String goodsids,String permitoverdays,String warndays,int row){
		ClientRequest request = new ClientRequest();
		StringCommand command = new StringCommand("证照管理:证照期限检查");
		ParamCommand paramcommand=new ParamCommand();
		String prompt=null;
		String flag=null;
		boolean  result=true;
		paramcommand.addParam("companyid", customid);
        paramcommand.addParam("goodsid",goodsids);
        paramcommand.addParam("permitoverdays",permitoverdays);
        paramcommand.addParam("warndays",warndays);
        
        

		request.addCommand(command);
		request.addCommand(paramcommand);
		ServerResponse response = SendHelper.sendRequest(request);
		StringCommand scommand = (StringCommand) response.commandAt(0);
		String cmd = scommand.getString();

		if (cmd.startsWith("+OK")) 
		{
		   paramcommand=(ParamCommand) response.commandAt(1);
	       prompt=paramcommand.getValue("message");
	       flag=paramcommand.getValue("flag");
	       
	       if(prompt !=null && prompt.length() >0)
	       {
		      	   infoMessage("提示",prompt);
	       }
		}
		
		// flag is only set from a "+OK" reply, so a failed reply leaves it null and the method
		// returns true.
		if(flag!=null&&flag.equals("0"))
		{
			result = false;
		}
		
		if(!result )
		{
			if(goodsids != null && goodsids.length() != 0)
			{ 
				detailmodel.setItemValue(row,"opcode","");
				detailmodel.setItemValue(row,"goodsid","");
				detailmodel.setItemValue(row,"goodsname","");
				detailmodel.setItemValue(row,"goodsno","");
				detailmodel.setItemValue(row,"goodsunit","");
				detailmodel.setItemValue(row,"goodsdtlid","");
				detailmodel.setItemValue(row,"currencyname","");
				detailmodel.setItemValue(row,"factoryname","");
				detailmodel.setItemValue(row,"prodarea","");
				detailmodel.setItemValue(row,"packsize","");
				detailmodel.setItemValue(row,"packname","");
				detailmodel.setItemValue(row,"goodstype","");	
			}
			else
			{	
				mastermodel.setItemValue(row,"customopcode","");
				mastermodel.setItemValue(row,"customid","");
				mastermodel.setItemValue(row,"customno","");
				mastermodel.setItemValue(row,"customname","");
			}
		}
			
		
		return result;
	}
	
	/**
	 * Commits the cell being edited first so its value is in the modified model checked below.
	 * Each modified detail row must have unitprice, goodsuseunit, goodsuseqty and discount filled
	 * in; the first empty one shows a message and no new document is started.
	 */
	@Override
	public void doNew() {

		detailmodel.commitEdit();
		// 单价必须填写
		for(int i=0;i<detailmodel.getModifiedDbmodel().getRowCount();i++){
			String unitprice=detailmodel.getModifiedDbmodel().getItemValue(i, "unitprice");
			if(unitprice==null || "".equals(unitprice)){
				infoMessage("提示","数据项‘单价’不能为空！");
				return;
			}
			String goodsuseunit=detailmodel.getModifiedDbmodel().getItemValue(i, "goodsuseunit");
			// 使用单位必须填写
			if(goodsuseunit==null || "".equals(goodsuseunit)){
				infoMessage("提示","数据项‘使用单位’不能为空!");
				return;
			}
			String goodsuseqty=detailmodel.getModifiedDbmodel().getItemValue(i, "goodsuseqty");
			// 使用单位数量必须填写
			if(goodsuseqty==null || "".equals(goodsuseqty)){
				infoMessage("提示","数据项‘使用单位数量’不能为空!");
				return;
			}
			String discount=detailmodel.getModifiedDbmodel().getItemValue(i, "discount");
			// 折扣必须填写
			if(discount==null || "".equals(discount)){
				infoMessage("提示","数据项‘折扣’不能为空!");
				return;
			}
		}

		
		super.doNew();
	}

  
  /**
   * Sends a waiting-for-approval document back from submission. It needs a valid, saved row with
   * approveflag "2" and usestatus "2". The server reply must equal "+OK" exactly, not just start
   * with it.
   */
  private void backSubmit(){

		  
			if(getMasterModel().getRow()<0)
	      {
	        warnMessage("警告","请选择正确的单据进行确定!");   		        
	      } else if (getMasterModel().getRow() == getMasterModel().getDBtableModel()
					.getRowCount())
	      {
	        warnMessage("警告","请选择正确的单据进行确定!");
	      }
	      else
	      {
		    	for(int i=0;i<getMasterModel().getRowCount();i++)
		    	  {
		    		if(getMasterModel().getdbStatus(i)!=0)
		    		{
		    		  warnMessage("警告","没有保存不能确定,请先保存!");
		    		  return ;
		    		}
		    	  }
		    	
		      //单据状态不是待审批状态,不能回退提交
		      String approveflag = getMasterModel().getItemValue(getMasterModel().getRow(),"approveflag");
		      
		      String usestatus =getMasterModel().getItemValue(getMasterModel().getRow(),"usestatus");
		        if(!"2".equals(approveflag))
		    	{
		    	    warnMessage("警告","不是待审批状态，不能回退提交！");
		    	    return;
		    	}
		    	
		        if (!"2".equals(usestatus))
		    	{
		    	    warnMessage("警告","不是临时状态，不能回退提交！");
		    	    return;
		    	}
		    	
		        String salesid = getMasterModel().getItemValue(
						getMasterModel().getRow(), "salesid");  

				ClientRequest request = new ClientRequest();
				request.addCommand(new StringCommand("跨独立单元开票.doBackSubmit.回退提交"));
				// The document id travels as a plain second string command rather than in a table
				// model.
				request.addCommand(new StringCommand(salesid));
				
				ServerResponse response = null;
				try {
					response = SendHelper.sendRequest(request);
				} catch (Exception e) {
                    e.printStackTrace();
                    errorMessage("错误", "回退提交不成功原因:" + e.getMessage());
                    return;
				}
				StringCommand cmd = (StringCommand) response.commandAt(0);
				String result = cmd.getString();
				if(result.equals("+OK"))
				   {
			    		//设置主表记录审批标志
			    	    getMasterModel().setItemValue(getMasterModel().getRow(),"approveflag","0");
			    	    getMasterModel().setdbStatus(getMasterModel().getRow(), 0);
			    	    //设置主表记录保存结果和保存状态
			        	getMasterModel().getDBtableModel().getRecordThunk(getMasterModel().getRow()).
			        	setSaveresult(0,"回退提交完成！");
			        	getMasterModel().tableChanged();		        	
				    }else
				    {
				    	errorMessage("错误",result);		        	
				    }
		      }    
	  }
  
  /**
   * Creates an invoice for the selected detail lines of the current document. It returns silently
   * when no master row or no detail line is selected. The document must have usestatus "1" and no
   * selected line may have stioflag "1". Invoice details come from CreateInvnoDialog into pcmd,
   * which is read after the dialog is shown.
   */
  private void createInvoice()
  {
	  int masterRow = getMasterModel().getRow();	  
	  if (masterRow < 0) return;
	  int[] selectedDetailRows = getDetailModel().getTable().getSelectedRows();
	  if (selectedDetailRows.length <= 0) return;  
	  String usestatus = getMasterModel().getItemValue(masterRow, "usestatus");  
	  if (!usestatus.equals("1"))
	  {
		  infoMessage("提示","销售单不是正式状态，不能生成发票！");
		  return;
	  }  
	  for (int i=0;i < selectedDetailRows.length;i++)
	  if ("1".equals(getDetailModel().getItemValue(selectedDetailRows[i], "stioflag")))
	  {
		  infoMessage("提示","已经记帐，不用再生成发票！");
		  return;
	  }  
	  CreateInvnoDialog dialog = new CreateInvnoDialog(frame, "生成销售发票", null);
	  dialog.pack();
	  dialog.setVisible(true);  
	  ParamCommand pcmd = new ParamCommand(); 
	  dialog.setParamValue(pcmd);  
	  ClientRequest req = new ClientRequest();
	  req.addCommand(new StringCommand("生成发票信息"));
	  ParamCommand dtlkeyparam = new ParamCommand();
	  // Request order is command name, table name, one key parameter per selected line, then the
	  // dialog's parameters; selecting lines with salesdtlid 7 and 9 sends ID_0 = "salesdtlid = 7"
	  // and ID_1 = "salesdtlid = 9".
	  req.addCommand(new StringCommand("bms_group_sa_dtl"));
	  for (int i=0;i < selectedDetailRows.length;i++)
	  {
		  // 获得选择行的细单id      
		  String salesdtlid = getDetailModel().getItemValue(selectedDetailRows[i], "salesdtlid");
		  dtlkeyparam.addParam("ID_" + i,"salesdtlid = " + salesdtlid);
	  }  
	  req.addCommand(dtlkeyparam);
	  req.addCommand(pcmd);  
	  ServerResponse response = null;
	  try {
		  response = SendHelper.sendRequest(req);
		  } catch (Exception e) {
			  e.printStackTrace();
			  infoMessage("提示","生成销售发票失败!原因为："+e.getMessage());
			  return;
			  }  
			  StringCommand resultcmd = (StringCommand) response.commandAt(0);  
			  // On success the invoice date and number from the dialog are copied into each
			  // selected line, and each line is marked saved so the change is not seen as an
			  // unsaved edit.
			  if (resultcmd.getString().startsWith("+OK"))
			  {
				  for (int i=0;i < selectedDetailRows.length;i++)
				  {
					  getDetailModel().setItemValue(selectedDetailRows[i], "invdate", pcmd.getValue("invdate"));
					  getDetailModel().setItemValue(selectedDetailRows[i], "invno", pcmd.getValue("invno"));  
					  getDetailModel().setdbStatus(selectedDetailRows[i],0);
					  }
					  infoMessage("提示","生成销售发票成功!");
					  }
					  else infoMessage("提示","生成销售发票失败!原因为："+resultcmd.getString());
  }
}
