/*
 * Drives a master-detail screen for merged online orders, routing actions through
 * on_actionPerformed: submission, business approval, finance approval, sales order creation and
 * detail cancellation. Each of these actions first needs every master row to have a dbStatus of 0
 * (isAllSaved). All of them except sales order creation also need getApvalue to return "1" for the
 * action's permission key, listed in getParamapinfos. Requests go out through SendHelper, and a
 * reply whose first command starts with "+OK" counts as success. Changed rows then get a new
 * usestatus and a dbStatus of 0, so they still read as saved.
 */
package com.callebex.npbusi.zx.websacon;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.mde.CMdeModelAp;
import com.callebex.npx.ste.Apinfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Category;

public class Web_sa_con_mde extends CMdeModelAp{
	private Category logger = Category.getInstance(Web_sa_con_mde.class);
	public Web_sa_con_mde(CFrame f,String formintfname)
	{ super(f,formintfname);
	}
    /**
     * The master and detail models each receive this object and the frame when they are created.
     */
    protected CMasterModel createMastermodel(){
    	return new Web_sa_con_master(frame,this);
    }
    protected CDetailModel createDetailmodel(){
    	return new Web_sa_con_detail(frame,this);
    }
    /**
     * Master and detail both name websacondocid, so the two models share that one column.
     */
    public String getMasterRelatecolname() {
    	return "websacondocid";
    }
    public String getDetailRelatecolname() {
    	return "websacondocid";
    }
    public String getSaveCommandString() {
    	return "Web_sa_con_mde.网上订货合并管理";
    }
    /**
     * Starts true; on_actionPerformed reads it to decide whether to call the parent handler before
     * the action-specific code.
     */
    private boolean ready = true;
	protected int on_actionPerformed(String s) {
        CSteModel sm= getMasterModel();
        int rowcount = sm.getRowCount();
        // With an empty master table, any action other than 关闭 and 查询 goes straight to the parent
        // handler and skips every check below. 关闭 and 查询 continue down, match no branch and reach
        // the parent call at the end.
        if(rowcount== 0 && !s.equals("关闭") && !s.equals("查询")) {
        	return super.on_actionPerformed(s);
        }
        // When ready is false, any action but 关闭 goes to the parent here, its result is ignored,
        // and processing continues below.
        if(!ready && !s.equals("关闭")) {
        	super.on_actionPerformed(s);
        }
		if(s.equals("送审")){
			StringBuffer strb = new StringBuffer();
			if(!isAllSaved()){//判断是否有未保存的数据，保存后才能送审
				infoMessage("提示","有单据未保存");
				return -1;
			}else{//单据必须保存才能送审
				if(!"1".equals(getApvalue("送审"))){//没有送审的权限
					infoMessage("提示","您没有送审的权限！");
					return -1;
				}
			}
			// Each selected row needs a trimmed usestatus of 1 or 6, which the message calls
			// formal or rejected. The first row that fails stops the whole submission and is shown
			// 1-based: table index 2 shows as row 3.
			int[] row = mastermodel.getTable().getSelectedRows();
			int n = row.length;
			for(int i=0;i<n;i++){
				String usestatus = sm.getItemValue(row[i], "usestatus");
				String websacondocid = sm.getItemValue(row[i], "websacondocid");
				if(!(usestatus.trim().equals("1") || usestatus.trim().equals("6"))){
					infoMessage("提示", String.format("第%s行总单,只有正式或驳回状态可以送审", row[i]+1));
					return -1;
				}else{
					//向CMasterModel中设赋值
					sm.setRow(row[i]);
					// IDs are joined with a leading comma that substring(1) strips later: ids 11
					// and 12 give ",11,12", then "11,12".
					strb.append(",").append(websacondocid);
				}
			}
			// With no selected rows nothing is sent, and control falls through to the parent
			// handler.
			if(strb.length() > 0){
				submitApprove(strb.toString().substring(1));
			}
		}else if(s.equals("业务审批")){//专供业务审批
			//判断是否授权该项功能
			if(!isAllSaved()){//判断是否有未保存的数据，保存后才能进行业务审批
				infoMessage("提示","有单据未保存");
				return -1;
			}else{
				if(!"1".equals(getApvalue("业务审批"))){//没有权限的人进行业务审批
					infoMessage("提示","您没有业务审批的权限！");
					return -1;
				}
			}
			
			//获取当前表中已选中的行数和行号
			int[] rows_sel = getMasterModel().getTable().getSelectedRows();
			//获取光标所在行
			int row = getMasterModel().getRow();
			
			//声明一个StringBuffer字符串，用来存放主单的ID
			StringBuffer strb = new StringBuffer();
			
			// Unlike submission, usestatus is compared here without trimming, and only status 3
			// passes.
			for(int i = 0 ; i < rows_sel.length ; i++){
				//获取当前记录的单据状态和单据Id
				String usestatus = getMasterModel().getItemValue(rows_sel[i], "usestatus");
				String websacondocid = getMasterModel().getItemValue(rows_sel[i], "websacondocid");
				
				//判断是否是待业务审批状态
				if(!"3".equals(usestatus)){
					infoMessage("提示", new StringBuilder("第").append(rows_sel[i]+1).append("条单据不是业务待审批状态，不能进行业务审批").toString());
					return -1;
				}else{
					//记录单据ID
					strb.append(",").append(websacondocid);
				}
			}
			
			// The loop returns on the first bad row, so strb is empty only when no row is
			// selected.
			if(strb.length() == 0){
				infoMessage("提示","请选择需要审批的单据");
				return -1;
			}
			ParamCommand para= new ParamCommand();
	        // The dialog is shown and read here; if it is not confirmed, the action stops with -1
	        // before para is filled.
	        LowGrossAppReturnDlg dlg=new LowGrossAppReturnDlg(frame,"审批");
			dlg.pack();
			dlg.setVisible(true);
			
			if(!dlg.isConfirm()) 
				return -1;
			dlg.setParamValue(para);
			//审批结果
			String appFlag=para.getValue("appFlag");
			//获取审批备注
			String approvememo=para.getValue("approvememo");
			
			// appFlag must be exactly one character; an empty or longer value is refused before
			// any request is made.
			if(appFlag==null || "".equals(appFlag))
			{
				infoMessage("提示","请选择审批结果~~");
				return -1;
			}else if(appFlag!=null && appFlag.length()>1)
			{
				infoMessage("提示", "请选择正确的审批结果：只限本单通过、不通过或者驳回！");
				return -1;
			}
			
			// The mode is read fresh for each approval and sent as flag. Null means the
			// configuration query threw an exception.
			String approveMode = getApproveMode();
			
			if(approveMode == null){
				infoMessage("提示","获取审批配置失败，不能进行审批");
				return -1;
			}
			//进行业务审批，传递参数
			ClientRequest cr = new ClientRequest();
			// The command name is followed by one ParamCommand holding appFlag, approvememo, the
			// comma-joined IDs and the approval mode.
			cr.addCommand(new StringCommand("Web_sa_con_mde.业务审批"));
	  		
	  		ParamCommand pc = new ParamCommand();
	  		pc.addParam("appFlag", appFlag);
	  		pc.addParam("approvememo", approvememo);
	  		pc.addParam("websacondocids", strb.toString().substring(1));
	  		pc.addParam("flag", approveMode);
	  		cr.addCommand(pc);
	  		
	  		ServerResponse sr = null;
	  		try {
	  			logger.info("发送命令开始---start");
				sr = SendHelper.sendRequest(cr);
				logger.info("发送命令完成---end");
				// The reply's first command holds "+OK" or an error text. On success the second
				// command holds the new usestatus, which is written to every selected row.
				StringCommand sc1 = (StringCommand)sr.commandAt(0);
				if((sc1.getString()).startsWith("+OK"))
				{
					StringCommand statusCmd = (StringCommand)sr.commandAt(1);
					//如果审批成功，更新表中的数据
					for(int i = 0 ; i < rows_sel.length ; i ++){
						getMasterModel().setItemValue(rows_sel[i], "usestatus", statusCmd.getString());
						// A dbStatus of 0 marks the row as unchanged, so isAllSaved does not treat
						// this server-side update as unsaved.
						mastermodel.getDBtableModel().setdbStatus(rows_sel[i], 0);
					}
					
					infoMessage("提示", "业务审批成功！");
					mastermodel.tableChanged();
					// Success does not return here, so the action still reaches the parent handler
					// at the end.
					detailmodel.doRequery();
					
				}else{
					if((sc1.getString()).startsWith("-Error")){
						logger.error(new StringBuilder("Web_sa_con_mde.业务审批时发生异常,原因为：").append(sc1.getString()).toString());
					}
					infoMessage("提示", "业务审批失败：" + sc1.getString());
					return -1;
				}
				
			}catch (Exception ex) {
				// An exception from sending or from reading the reply is logged and shown, and the
				// action stops with -1.
				logger.error(new StringBuilder("Web_sa_con_mde.业务审批时发生异常,原因为：").append(ex.getMessage()).toString());
				ex.printStackTrace();
				infoMessage("提示", "业务审批失败：" + ex.getMessage());
				return -1;
			}
			
		}else if(s.equals("财务审批")){//专供财务审批
			//判断是否授权该项功能
			if(!isAllSaved()){//判断是否有未保存的数据，保存后才能进行财务审批
				infoMessage("提示","有单据未保存");
				return -1;
			}else{
				if(!"1".equals(getApvalue("财务审批"))){//没有权限的人进行财务审批
					infoMessage("提示","您没有财务审批的权限！");
					return -1;
				}
			}
			
			//获取当前表中已选中的行数和行号
			int[] rows_sel = getMasterModel().getTable().getSelectedRows();
			//获取光标所在行
			int row = getMasterModel().getRow();
			
			//声明一个StringBuffer字符串，用来存放主单的ID
			StringBuffer strb = new StringBuffer();
			
			for(int i = 0 ; i < rows_sel.length ; i++){
				//获取当前记录的单据状态和单据Id
				String usestatus = getMasterModel().getItemValue(rows_sel[i], "usestatus");
				String websacondocid = getMasterModel().getItemValue(rows_sel[i], "websacondocid");
				
				//判断是否是待财务审批状态
				if("3".equals(usestatus) || "8".equals(usestatus)){
					infoMessage("提示", new StringBuilder("第").append(rows_sel[i]+1).append("条单据需要业务审批通过，才能进行财务审批").toString());
					return -1;
				}else if(!"5".equals(usestatus)){
					infoMessage("提示", new StringBuilder("第").append(rows_sel[i]+1).append("条单据不是待财务审批状态，不能进行财务审批").toString());
					return -1;
				}else{
					//记录单据ID
					strb.append(",").append(websacondocid);
				}
			}
			
			if(strb.length() == 0){
				infoMessage("提示","请选择需要审批的单据");
				return -1;
			}
			//弹出审批信息对话框
			ParamCommand para= new ParamCommand();
	        LowGrossAppReturnDlg dlg=new LowGrossAppReturnDlg(frame,"审批");
			dlg.pack();
			dlg.setVisible(true);
			
			if(!dlg.isConfirm()) 
				return -1;
			dlg.setParamValue(para);
			//审批结果
			String appFlag=para.getValue("appFlag");
			//获取审批备注
			String approvememo=para.getValue("approvememo");
			
			if(appFlag==null || "".equals(appFlag))
			{
				infoMessage("提示","请选择审批结果~~");
				return -1;
			}else if(appFlag!=null && appFlag.length()>1)
			{
				infoMessage("提示", "请选择正确的审批结果：只限本单通过、不通过或者驳回！");
				return -1;
			}
			
			String approveMode = getApproveMode();
			
			if(approveMode == null){
				infoMessage("提示","获取审批配置失败，不能进行审批");
				return -1;
			}
			//进行财务审批，传递参数
			ClientRequest cr = new ClientRequest();
			// Same request layout as business approval; only the command name differs.
			cr.addCommand(new StringCommand("Web_sa_con_mde.财务审批"));
	  		
	  		ParamCommand pc = new ParamCommand();
	  		pc.addParam("appFlag", appFlag);
	  		pc.addParam("approvememo", approvememo);
	  		pc.addParam("websacondocids", strb.toString().substring(1));
	  		pc.addParam("flag", approveMode);
	  		cr.addCommand(pc);
	  		
	  		ServerResponse sr = null;
	  		try {
	  			logger.info("发送命令开始---start");
				sr = SendHelper.sendRequest(cr);
				logger.info("发送命令完成---end");
				StringCommand sc1 = (StringCommand)sr.commandAt(0);
				if((sc1.getString()).startsWith("+OK"))
				{
					StringCommand statusCmd = (StringCommand)sr.commandAt(1);
					//如果审批成功，更新表中的数据
					for(int i = 0 ; i < rows_sel.length ; i ++){
						getMasterModel().setItemValue(rows_sel[i], "usestatus", statusCmd.getString());
						mastermodel.getDBtableModel().setdbStatus(rows_sel[i], 0);
					}
					
					infoMessage("提示", "财务审批成功！");
					mastermodel.tableChanged();
					detailmodel.doRequery();
					
				}else{
					if((sc1.getString()).startsWith("-Error")){
						logger.error(new StringBuilder("Web_sa_con_mde.财务审批时发生异常,原因为：").append(sc1.getString()).toString());
					}
					infoMessage("提示", "财务审批失败：" + sc1.getString());
					return -1;
				}
				
			}catch (Exception ex) {
				logger.error(new StringBuilder("Web_sa_con_mde.财务审批时发生异常,原因为：").append(ex.getMessage()).toString());
				ex.printStackTrace();
				infoMessage("提示", "财务审批失败：" + ex.getMessage());
				return -1;
			}
			
			
		}else if(s.equals("生成销售订单")){
			//检查是否有未保存的数据
			boolean isAllSaved = isAllSaved();
			if(!isAllSaved){
				infoMessage("提示","当前有单据未保存");
				return -1;
			}
			
			//在界面上进行合法性检查
			String retn = checkStorageAccounts();
			// checkStorageAccounts returns "" when every selected row has a storage account, so
			// only a non-blank text stops the action.
			if(!(retn == null || retn.trim().isEmpty())){
				infoMessage("提示",retn);
				return -1;
			}
			
			//检查保管帐信息
			for(int i = 0; i < sm.getRowCount() ; i ++){
				String selectflag = sm.getItemValue(i, "selectflag");
				String usestatus = sm.getItemValue(i, "usestatus");
				String storageid = sm.getItemValue(i, "storageid");
				if(selectflag.trim().equals("1")){
					// Only rows with selectflag 1 are checked. Besides the comparison with "4",
					// statuses 5, 6 and 8 are refused outright. storageid is rejected if it is
					// null or blank.
					if(DecimalHelper.comparaDecimal("4", usestatus) > 0 || "5".equals(usestatus.trim()) || "6".equals(usestatus.trim()) || "8".equals(usestatus.trim())){//只有单据状态>=4且不是待财务审批、驳回或不通过的单据才允许生成销售订单
						infoMessage("提示",String.format("第%s行：只有审批通过单据可生成销售订单",i+1));
						return -1;
					}
					if(storageid == null || storageid.trim().isEmpty()){
						infoMessage("提示",String.format("第%s行：保管帐不能为空",i+1));
						return -1;
					}
				}
			}
			//收集选中的单据明细，并按客户、保管帐等分组
			Map<String, List<String>> groups = collectGroups();
			// An empty map means no selected master row contributed any selected detail row.
			if(groups.size() == 0){
				infoMessage("提示","没有选中的行，不需要生成“销售订单数据”");
				return -1;
			}
			//创建销售订单
			createSalesOrders(groups);
		}else if(s.equals("中止")){
			boolean isAllSaved = isAllSaved();
			if(!isAllSaved){
				infoMessage("提示","当前有单据未保存");
				return -1;
			}else{
				if(!"1".equals(getApvalue("中止"))){//没有权限的人进行操作
					infoMessage("提示","您没有此操作的权限！");
					return -1;
				}
			}
			cancelDetail();
			
		}
		// Every branch that does not return -1 ends here, so the parent handler also sees each
		// action that passed its checks.
		return super.on_actionPerformed(s);
    }
	
	/**
	 * 进行细单中止操作
	 */
	private void cancelDetail(){
		// Works on the selected rows of the detail model, which holds the details of the master
		// row at the cursor.
		int[] rows = detailmodel.getTable().getSelectedRows();
		if(rows.length<=0){
			infoMessage("提示","请选中细单进行中止操作~！");
			return;
		}
		StringBuffer strb = new StringBuffer();
		for(int i = 0 ; i<rows.length ; i++){
			String websacondtlid = detailmodel.getItemValue(rows[i], "websacondtlid");
			// Only rows whose usestatus is exactly the empty string are eligible; rows with any
			// other status are skipped without a message.
			if("".equals(detailmodel.getItemValue(rows[i], "usestatus"))){
				strb.append(",").append(websacondtlid);
			}
		}
		if(strb.length() == 0){
			infoMessage("提示","选中的细单中没有可中止的记录~！");
			return;
		}
		ClientRequest cr= new ClientRequest();
		cr.addCommand(new StringCommand("Web_sa_con_mde.中止"));
		ParamCommand pc = new ParamCommand();
		pc.addParam("websacondtlids", strb.toString().substring(1));
		cr.addCommand(pc);
		
		ServerResponse  sr = null;
		
		try {
			sr = SendHelper.sendRequest(cr);
			StringCommand sc1 = (StringCommand) sr.commandAt(0);
			((StringCommand) sr.commandAt(1)).getString();
			
			if (sc1.getString().trim().startsWith("+OK"))
			{
				infoMessage("提示", "中止细单成功！");
				for(int i=0;i<rows.length;i++){
					// The same empty-status test picks the rows to mark as 3, so they match the
					// IDs that were sent.
					if("".equals(detailmodel.getItemValue(rows[i], "usestatus"))){
						detailmodel.setItemValue(rows[i], "usestatus", "3");
						detailmodel.setdbStatus(rows[i], 0);
					}
				}
				
				// A non-empty third command is the master's new status and is applied to the
				// master row at the cursor. An empty one leaves the master unchanged.
				StringCommand sc3 = (StringCommand) sr.commandAt(2);
				String sempstatus = sc3.getString();
				if(! "".equals(sempstatus)){
					getMasterModel().setItemValue(getMasterModel().getRow(), "usestatus", sempstatus);
					getMasterModel().setdbStatus(getMasterModel().getRow(), 0);
				}
				
				detailmodel.tableChanged();
				getMasterModel().tableChanged();
			}
			else
			{
				String mess = sc1.getString();
				infoMessage("提示","-Error:"+mess);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			infoMessage("提示","中止细单失败："+e.getMessage());
			return;
		}
	}
	
	/**
	 * 检查选中的总单保管帐是否为空
	 * @return 错误信息，无错误时为空串
	 */
	private String checkStorageAccounts(){
		// Returns the message for the first selected master row with a blank storageid, or "" when
		// there is none; a blank at index 0 reports row 1.
		CSteModel sm = getMasterModel();//当前总单的stemodel
		String retn = "";
		for(int i = 0; i < sm.getRowCount() ; i ++){
			String selectflag = sm.getItemValue(i, "selectflag");
			String storageid = sm.getItemValue(i, "storageid");
			if(selectflag.trim().equals("1")){
				if(storageid.trim().isEmpty()){
					retn = String.format("第%s行总单保管帐不能为空", i+1);
					break;
				}
			}
		}
		return retn;
	}

	/**
	 * Flattens the groups into one string: each key, then "__", then each detail ID followed by a
	 * comma, then ";". For {"C_S_E_T_D": [101, 102]} the payload is "C_S_E_T_D__101,102,;". Key
	 * order follows HashMap iteration, which is unspecified.
	 */
	private void createSalesOrders(Map<String,List<String>> groups){
		StringBuffer strb = new StringBuffer();
		String spliter = ",";
		String spliter2 = "__";
		String spliter3 = ";";
		Set<String> keys = groups.keySet();
		for(String key : keys){
			strb.append(key);
			strb.append(spliter2);
			List<String> value = groups.get(key);
			for(int i=0;i<value.size();i++){
				strb.append(value.get(i));
				strb.append(spliter);
			}
			strb.append(spliter3);
		}
		//发送命令，生成销售订单，并更新数据
		ClientRequest cr= new ClientRequest();
		cr.addCommand(new StringCommand("Web_sa_con.创建销售订单"));
		cr.addCommand(new StringCommand(strb.toString()));
		ServerResponse  sr = null;
		
		try {
			sr = SendHelper.sendRequest(cr);
			String saveresult=((StringCommand )sr.commandAt(0)).getString();
			if (saveresult.trim().startsWith("+OK")) {
				// The count shown is the number of groups, not of detail rows. Requerying both
				// models then replaces the local rows with the server's data.
				infoMessage("提示",String.format("创建%s条销售订单单据", groups.size()));
				this.mastermodel.doRequery();
				detailmodel.doRequery();
			} else {
				// Failure text is recorded as a save result of -1 on the record at the master
				// cursor only.
				this.mastermodel.getDBtableModel().getRecordThunk(mastermodel.getRow())
						.setSaveresult(-1, saveresult);
			}
		} catch (Exception ex) {
			// Exceptions are only printed; the user sees no message.
			ex.printStackTrace();
			return;
		}
	}
	
	/**
	 * 是否总单都已经保存
	 * @return
	 */
	private boolean isAllSaved(){
		CSteModel sm = getMasterModel();
		int rowcount = sm.getRowCount();
		boolean isAllSaved = true;
		// The first row with a non-zero dbStatus makes the result false and ends the loop. An
		// empty table counts as all saved.
		for(int i = 0; i < rowcount ; i ++){//有一条单据未保存，则跳出循环
			int status = sm.getdbStatus(i);
			if(status != 0){
				isAllSaved = false;
				break;
			}
		}
		// tableChanged runs on every call, whatever the result.
		sm.tableChanged();
		return isAllSaved;
	}
	
	/**
	 * 收集选中总单下选中的细单ID，按分组key归类
	 */
	private Map<String, List<String>> collectGroups(){
		CSteModel sm = getMasterModel();
		List<String> ids_m = new ArrayList<String>();//总单ids
		List<String> ids_d = null;//细单ids
		// Maps each grouping key to the selected detail IDs of all selected master rows that share
		// that key.
		Map<String, List<String>> groups = new HashMap<String, List<String>>();//以客户、保管帐、机构、运输方式和订货类型分组
		for(int i = 0; i < sm.getRowCount() ; i ++){
			String selectflag = sm.getItemValue(i, "selectflag");
			if(selectflag.trim().equals("1")){
				String storageid = sm.getItemValue(i, "storageid");
				String customerid = sm.getItemValue(i, "customerid");
				String entryid = sm.getItemValue(i, "entryid");
				String ddtype = sm.getItemValue(i, "ddtype");//网上订货类型
				String tranposid = sm.getItemValue(i, "tranposid");//运输方式
				//生成分组key
				String key = new StringBuilder(String.valueOf(customerid))
				.append("_").append(storageid).append("_").append(entryid).append("_").append(tranposid).append("_").append(ddtype).toString();
				//在分组中查找该key
				if(groups.containsKey(key)){
					ids_d = groups.get(key);
				}else{
					ids_d = new ArrayList<String>();//细单ids
					groups.put(key, ids_d);
				}
				
				//把光标移到对应的总单
				sm.setRow(i);
				//等待细单加载完成
				try {
					// Polls up to 20 times, 100 ms apart, while the detail model is empty, then
					// always waits another 500 ms. Each selected master row therefore blocks the
					// calling thread for 0.5 to 2.5 seconds, and a master with no details waits
					// the full 2.5.
					int count = 0;
					while(count < 20 && getDetailModel().getRowCount() == 0){//说明细单数据还没加载完成
						Thread.sleep(100);
						count ++;
					}
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				//等待细单加载完成后，才开始检查选中的细单
				CSteModel detailm = getDetailModel();
				// Only detail rows present after the wait are checked; those with selectflag 1 add
				// their websacondtlid.
				for(int j=0;j<detailm.getRowCount();j++){
					selectflag = detailm.getItemValue(j, "selectflag");
					if(selectflag.trim().equals("1")){
						ids_d.add(detailm.getItemValue(j, "websacondtlid"));
					}
				}
				// Drops a key that still has no IDs. A key shared with an earlier row already
				// holds that row's IDs and stays.
				if(ids_d.size() == 0)
					groups.remove(key);
			}
		}
		return groups;
	}
	
	
	protected int on_beforemodifymaster(int rownum)
	{
		// Returns 0 for every row without inspecting it.
		return 0;
	}
	
	
	/**
	 * 送审
	 */
	private void submitApprove(String websacondocids){
		// A null mode stops the submission with a message. Otherwise the mode is sent as the third
		// command, after the comma-joined IDs.
		String approveMode = getApproveMode();
		if(approveMode == null){
			infoMessage("提示","获取审批配置失败，不能送审");
			return;
		}
		ClientRequest cr= new ClientRequest();
		cr.addCommand(new StringCommand("Web_sa_con.送审"));
		cr.addCommand(new StringCommand(websacondocids));
		cr.addCommand(new StringCommand(approveMode));
		
		ServerResponse  sr = null;
		String saveresult;
		
		try {
			sr = SendHelper.sendRequest(cr);
			saveresult=((StringCommand )sr.commandAt(0)).getString();
			
			if (saveresult.trim().startsWith("+OK"))
			{
				infoMessage("提示", "送审成功！");
				// Rows are read from the current selection again after the reply. Modes 1 and 3
				// set status 3, mode 4 sets 5, and mode 2 or any other value sets 7.
				int[] row = getTable().getSelectedRows();
				for(int i=0;i<row.length;i++){
					if("1".equals(approveMode)){
						mastermodel.setItemValue(row[i], "usestatus", "3");//业务和财务都需审批，先待业务审批
					}else if("2".equals(approveMode)){
						mastermodel.setItemValue(row[i], "usestatus", "7");//不需要审批
					}else if("3".equals(approveMode)){
						mastermodel.setItemValue(row[i], "usestatus", "3");//只需业务审批，待业务审批
					}else if("4".equals(approveMode)){
						mastermodel.setItemValue(row[i], "usestatus", "5");//只需财务审批，待财务审批
					}else{
						mastermodel.setItemValue(row[i], "usestatus", "7");
					}
					
					mastermodel.setdbStatus(row[i], 0);
				}
			}
			else
			{
				// Server failure text goes to the record at the master cursor as a save result of
				// -1.
				this.mastermodel.getDBtableModel().getRecordThunk(mastermodel.getRow())
						.setSaveresult(-1,saveresult);
			}
		} catch (Exception ex)
		{
			// Exceptions are only printed; no rows are changed and no message is shown.
			ex.printStackTrace();
			return;
		}
	}
	
	/**
     * 权限参数：送审、业务审批、财务审批、中止
     */
    public Vector<Apinfo> getParamapinfos()
    {
    	Vector<Apinfo> apinfos=new Vector<Apinfo>();
    	// These four names match the keys passed to getApvalue in on_actionPerformed. 生成销售订单 has
    	// no entry and no permission check.
    	apinfos.add(new Apinfo("送审",""));
    	apinfos.add(new Apinfo("业务审批",""));
    	apinfos.add(new Apinfo("财务审批",""));
    	apinfos.add(new Apinfo("中止",""));
    	
    	return apinfos;
    }
    
	/**
	 * 获取审批模式
	 * return flag
	 * 1 ： 业务财务都审批
	 * 2 ： 不需要审批
	 * 3 ： 只需要审批业务
	 * 4 ： 只需要审批财务
	 */
	private static String getApproveMode(){
		// Reads the busiApprove and finanApprove rows of Sys_npbusi_config for the current user's
		// entryid, using only the first row of each result. A missing row leaves its value null,
		// and nvl turns a null value into 0; either way the flag counts as off.
		String appflag = "";
		String appfin = null;
		String appbus = null;
		RemotesqlHelper rtsH = null;
		DBTableModel dbtm = null;
		String sql = null;
		try {
			sql = new StringBuilder("select nvl(t.value,0) value from Sys_npbusi_config ")
					.append(" t where t.keyword ='busiApprove' and t.entryid = ")
					.append(ClientUserManager.getCurrentUser().getEntryid()).toString();
			rtsH = new RemotesqlHelper();
			dbtm = rtsH.doSelect(sql, 0, 1);
			if (dbtm != null && dbtm.getRowCount() > 0) {
				appbus = dbtm.getItemValue(0, "value");
			}
			sql = new StringBuilder("select nvl(t.value,0) value from Sys_npbusi_config ")
					.append(" t where t.keyword ='finanApprove' and t.entryid = ")
					.append(ClientUserManager.getCurrentUser().getEntryid()).toString();
			rtsH = new RemotesqlHelper();
			dbtm = rtsH.doSelect(sql, 0, 1);
			if (dbtm != null && dbtm.getRowCount() > 0) {
				appfin = dbtm.getItemValue(0, "value");
			}
		} catch (Exception e) {
			// Any exception returns null, and each caller treats null as a failed configuration
			// read and stops.
			e.printStackTrace();
			return null;
		}
		
		// The four branches cover every combination of the two flags, so a normal return is always
		// 1 to 4. For example, busiApprove 1 and finanApprove 0 give 3.
		if("1".equals(appbus) && "1".equals(appfin)){//先业务审批再财务审批
			appflag = "1";
		}else if(!"1".equals(appbus)&&!"1".equals(appfin)){//只送审，不需要审批
			appflag = "2";
		}else if("1".equals(appbus)&&!"1".equals(appfin)){//只做业务审批
			appflag = "3";
		}else if("1".equals(appfin)&&!"1".equals(appbus)){//只做财务审批
			appflag = "4";
		}
		return appflag;
	}
}
