/*
 * Drives a master-detail screen of merged web orders, routing toolbar commands through
 * on_actionPerformed, which checks the master rows (saved state, permission values, usestatus,
 * storageid) and sends the matching command to the server through SendHelper. Review and the two
 * approval steps send comma-joined websacondocid lists and, on a "+OK" reply, write the new
 * usestatus into the local rows and reset their dbStatus to 0. Row choice is kept on the client in
 * the selectflag columns of master and detail rows and in selectModel, which docSelectOrCancel and
 * setDetailSelected keep in step and echoRecord returns. Sales-order creation groups the flagged
 * master rows by customerid, storageid, entryid, tranposid and ddtype and posts the flagged detail
 * ids of each group. getApproveMode reads two config values that decide which usestatus a reviewed
 * order moves to.
 */
package com.callebex.npbusi.sacon.bms_sa_con.weborder;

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

public class Web_sa_con_mde extends CMdeModelAp {
	private Category logger = Category.getInstance(Web_sa_con_mde.class);
	/**
	 * Holds record copies of the detail lines the user has flagged; it shares the detail table's
	 * columns so detail records can be appended to it directly.
	 */
	private DBTableModel selectModel;
	Weborder_sa_con_hov weborderHov;

	/**
	 * Set to true in the constructor; while false, on_actionPerformed ignores every command except
	 * "关闭".
	 */
	private boolean ready;

    public Web_sa_con_mde(CFrame frame, String psetid) {
        super(frame, psetid);
        DBTableModel detailModel = getDetailModel().getDBtableModel();
		DBTableModel cloneModel=detailModel.copyStruct();
		// copyStruct gives an empty model with the detail columns, so appendRecord in the
		// selection methods can take detail records as they are.
		this.selectModel=getDetailModel().getDBtableModel().copyStruct();
        Map<Object,String> userRelatedMap = new HashMap<Object, String>();
		ready = true;
    }



    protected CMasterModel createMastermodel() {
        return new Web_sa_con_master(frame, this);
    }

    protected CDetailModel createDetailmodel() {
        return new Web_sa_con_detail(frame, this);
    }

    //主单的用来和细单关联的字段名
    @Override
    public String getMasterRelatecolname() {
        return "websacondocid";
    }

    //细单用来和主单关联的字段名
    @Override
    public String getDetailRelatecolname() {
        return "websacondocid";
    }

    public String getSaveCommandString() {
        return "Web_sa_con_mde.网上订货合并管理";
    }

    @Override
    protected int on_actionPerformed(String command) {
        CSteModel masterModel = getMasterModel();
        int masterNum = masterModel.getRowCount();
        // With an empty master table only "关闭" and "查询" go on; every other command returns 0
        // without a message.
        if (masterNum==0&&!command.equals("关闭")&&!command.equals("查询")) {
            return 0;
        }
		if(!ready&&!command.equals("关闭")){
			return 0;
		}
        // Review: the unsaved and permission checks run first and cover the whole master table,
        // not only the selected rows.
        if (command.equals("送审")){
            StringBuffer ids = new StringBuffer();
			int[] selectIndexs = mastermodel.getTable().getSelectedRows();
			if (!checkAllSaved()) {
				this.infoMessage("提示", "有单据未保存");
				return -1;
			}
             // The permission value must be exactly "1"; the key is one of those declared in
             // getParamapinfos.
             if(!"1".equals(this.getApvalue("送审"))){
				this.infoMessage("提示", "您没有送审的权限！");
				return -1;
			}
			for(int i = 0;i<selectIndexs.length;i++){
                String status = masterModel.getItemValue(selectIndexs[i], "usestatus");
                String storageid = masterModel.getItemValue(selectIndexs[i], "storageid");
                String id = masterModel.getItemValue(selectIndexs[i], "websacondocid");
                // Each selected row needs usestatus "1" and a non-blank storageid; the first
                // failing row stops the whole batch and is reported 1-based, so table index 4
                // shows as row 5.
                if(!status.trim().equals("1"))
                {
                    this.infoMessage("提示",String.format("第%s行总单,只有正式状态可以送审",selectIndexs[i]+1));
                    return -1;
                }
                if(storageid.trim().isEmpty()){
                    this.infoMessage("提示",String.format("第%s行总单,请先选择保管帐",selectIndexs[i]+1));
                    return -1;
                }
                 // Moves the current row along the selection; after the loop the last selected row
                 // is current, which is where sendForReview records a failure reply.
                 masterModel.setRow(selectIndexs[i]);
				ids.append(",").append(id);
			}
			// The leading comma is cut off, so ",A,B" is sent as "A,B"; with no selected rows
			// nothing is sent.
			if (ids.length() > 0) {
				sendForReview(ids.toString().substring(1));
			}
        }
        else if(command.equals("业务审批")){
            // Business approval: only rows with usestatus "3" may take part, and one wrong row
            // rejects the batch.
            if (!checkAllSaved()) {
				this.infoMessage("提示", "有单据未保存");
				return -1;
            }

            if(!"1".equals(this.getApvalue("业务审批"))){
				this.infoMessage("提示", "您没有业务审批的权限！");
				return -1;
			}

            //获取父窗口的选种行
            int[] selectIndexs =this.getTable().getSelectedRows();
            StringBuffer ids = new StringBuffer();
            for(int i= 0 ; i < selectIndexs.length; i++)
            {
                String  usestatus  = this.getMasterModel().getItemValue(selectIndexs[i],"usestatus");
                String  websacondocid = this.getMasterModel().getItemValue(selectIndexs[i],"websacondocid");
                if(!"3".equals(usestatus))
                {
                    this.infoMessage("提示", "第"+(selectIndexs[i]+1)+"条单据不是业务待审批状态，不能进行业务审批");
                    return -1;
                }
                ids.append(",").append(websacondocid);
            }

            ParamCommand param = new ParamCommand();
            // The dialog is modal in use here: if the user does not confirm, the method returns -1
            // before any request is built.
            LowGrossAppReturnDlg dlg = new LowGrossAppReturnDlg(this.frame, "审批");
            dlg.pack();
            dlg.setVisible(true);
            if (!dlg.isConfirm()) {
                return -1;
            }
            // The dialog writes its choice into param; appFlag must be exactly one character, so
            // empty or longer values are rejected before sending.
            dlg.setParamValue(param);
            String appFlag = param.getValue("appFlag");
            String approvememo = param.getValue("approvememo");
            if(appFlag==null ||"".equals(appFlag))
            {
                this.infoMessage("提示", "请选择审批结果~~");
                return -1;
            }
            else if(appFlag!=null &&appFlag.length()>1)
            {
                this.infoMessage("提示", "请选择正确的审批结果：只限本单通过、不通过或者驳回！");
                return -1;
            }

            // The approve mode from the config is sent along as "flag" with the id list, the
            // result code and the memo.
            String flag = getApproveMode();
            ClientRequest request = new ClientRequest();
            StringCommand stringCommand = new StringCommand("Web_sa_con_mde.业务审批");
            request.addCommand(stringCommand);
            ParamCommand paramCommand = new ParamCommand();
            paramCommand.addParam("appFlag",appFlag);
            paramCommand.addParam("approvememo",approvememo);
            paramCommand.addParam("websacondocids",ids.toString().substring(1));
            paramCommand.addParam("flag",flag);
            request.addCommand(paramCommand);
            ServerResponse sr = null;
            try {
                logger.info("发送命令开始---start");
                sr = SendHelper.sendRequest(request);
                logger.info("发送命令完成---end");
                // On success the reply carries two string commands: the status text first, then
                // the usestatus value written into every selected row.
                StringCommand resultCommand = (StringCommand) sr.commandAt(0);
                if (resultCommand.toString().startsWith("+OK")) {
                    StringCommand usestatusCommand = (StringCommand) sr.commandAt(1);
                    for( int i =0 ;i < selectIndexs.length ;i++ )
                    {
                        this.getMasterModel().setItemValue(selectIndexs[i],"usestatus", usestatusCommand.toString());
                        DBTableModel dbTableModel = this.mastermodel.getDBtableModel();
                        // Resetting dbStatus to 0 keeps this server-driven change from counting as
                        // an unsaved edit in checkAllSaved.
                        dbTableModel.setdbStatus(selectIndexs[i],0);
                    }
                    this.infoMessage("提示", "业务审批成功！");
                    this.mastermodel.tableChanged();
                } else {
                    logger.error("Web_sa_con_mde.业务审批时发生异常,原因为：" + resultCommand.toString());
                    this.infoMessage("提示", "业务审批失败：" + resultCommand.toString());
                }
            } catch (Exception e) {
                logger.error("Web_sa_con_mde.业务审批时发生异常,原因为：" + e.getMessage());
                this.infoMessage("提示", "业务审批失败：" + e.getMessage());
                e.printStackTrace();
            }
        }else if(command.equals("财务审批"))
        {
            if (!checkAllSaved()) {
                this.infoMessage("提示", "有单据未保存");
                return -1;
            }
            if(!"1".equals(this.getApvalue("财务审批"))){
				this.infoMessage("提示", "您没有财务审批的权限！");
				return -1;
			}
            //获取父窗口的选种行
            int[] selectIndexs =this.getTable().getSelectedRows();
            StringBuffer ids = new StringBuffer();
            for(int i= 0 ; i < selectIndexs.length; i++){
                String  usestatus  = this.getMasterModel().getItemValue(selectIndexs[i],"usestatus");
                String  websacondocid = this.getMasterModel().getItemValue(selectIndexs[i],"websacondocid");
                if(!"5".equals(usestatus)){
                    this.infoMessage("提示", "第"+(selectIndexs[i]+1)+"条单据不是财务待审批状态，不能进行业务审批");
                    return -1;
                }
                ids.append(",").append(websacondocid);
            }
            ParamCommand param = new ParamCommand();
            LowGrossAppReturnDlg dlg = new LowGrossAppReturnDlg(this.frame, "审批");
            dlg.pack();
            dlg.setVisible(true);
            if (!dlg.isConfirm()) {
                return -1;
            }
            dlg.setParamValue(param);
            String appFlag = param.getValue("appFlag");
            String approvememo = param.getValue("approvememo");
            if(appFlag==null ||"".equals(appFlag)){
                this.infoMessage("提示", "请选择审批结果~~");
                return -1;
            }else if(appFlag!=null &&appFlag.length()>1){
                this.infoMessage("提示", "请选择正确的审批结果：只限本单通过、不通过或者驳回！");
                return -1;
            }
            String flag = getApproveMode();
            ClientRequest request = new ClientRequest();
            StringCommand stringCommand = new StringCommand("Web_sa_con_mde.财务审批");
            request.addCommand(stringCommand);
            ParamCommand paramCommand = new ParamCommand();
            paramCommand.addParam("appFlag",appFlag);
            paramCommand.addParam("approvememo",approvememo);
            paramCommand.addParam("websacondocids",ids.toString().substring(1));
            paramCommand.addParam("flag",flag);
            request.addCommand(paramCommand);
            ServerResponse sr = null;
            try {
                logger.info("发送命令开始---start");
                sr = SendHelper.sendRequest(request);
                logger.info("发送命令完成---end");
                StringCommand resultCommand = (StringCommand) sr.commandAt(0);
                if (resultCommand.toString().startsWith("+OK")) {
                    StringCommand usestatusCommand = (StringCommand) sr.commandAt(1);
                    for( int i =0 ;i < selectIndexs.length ;i++ ) {
                        this.getMasterModel().setItemValue(selectIndexs[i],"usestatus", usestatusCommand.toString());
                        DBTableModel dbTableModel = this.mastermodel.getDBtableModel();
                        dbTableModel.setdbStatus(selectIndexs[i],0);
                    }
                    this.infoMessage("提示", "财务审批成功！");
                    this.mastermodel.tableChanged();
                } else {
                    logger.error("Web_sa_con_mde.财务审批时发生异常,原因为：" + resultCommand.toString());
                    this.infoMessage("提示", "财务审批失败：" + resultCommand.toString());
                }
            } catch (Exception e) {
                logger.error("Web_sa_con_mde.财务审批时发生异常,原因为：" + e.getMessage());
                this.infoMessage("提示", "财务审批失败：" + e.getMessage());
                e.printStackTrace();
            }
        }else if(command.equals("生成销售订单")){
			//判断所有主单的状态是否已保存状态为未保存状态的单据不允许进行操作，中止全部操作
			boolean isAllSave = checkAllSaved();
			if (!isAllSave) {
				this.infoMessage("提示", "当前有单据未保存");
				return -1;
			}
			// checkStorageAccount returns a non-blank text naming the first flagged row without
			// storageid; that text aborts the command.
			String msg = this.checkStorageAccount();
			if(msg!=null&&!msg.trim().isEmpty()){
				this.infoMessage("提示", msg);
				return -1;
			}
			for(int row = 0;row<masterModel.getRowCount();row++){
				String selectFlag=masterModel.getItemValue(row, "selectflag");
				String usestatus = masterModel.getItemValue(row,"usestatus");
				String storageid =	masterModel.getItemValue(row,"storageid");
				if (selectFlag.trim().equals("1")) {
					// Flagged rows for which DecimalHelper.comparaDecimal("4", usestatus) is
					// positive are rejected with their 1-based row number.
					if (DecimalHelper.comparaDecimal("4",usestatus)>0) {
						this.infoMessage("提示", String.format("第%s行：只有审批通过单据可生成销售订单",row+1));
						return -1;
					}
					if (storageid==null||storageid.trim().isEmpty()) {
						this.infoMessage("提示", String.format("第%s行：保管帐不能为空",row+1));
						return -1;
					}
				}
			}

			// The map is empty when no flagged master row has any flagged detail line, which is
			// reported instead of calling the server.
			Map<String, List<String>> groupMap = groupSelectedRows();
			if (groupMap.size() == 0) {
				infoMessage("提示", "没有选中的行，不需要生成“销售订单数据”");
				return -1;
			}
			createSalesOrders(groupMap);
		}else if(command.equals("中止")){
			// Stopping acts on the selected detail rows, after the same unsaved and permission
			// checks as the other actions.
			boolean isAllSave = checkAllSaved();
			if (!isAllSave) {
				this.infoMessage("提示", "当前有单据未保存");
				return -1;
			}
             if(!"1".equals(this.getApvalue("中止"))){
				this.infoMessage("提示", "您没有此操作的权限！");
				return -1;
			}
			cancelDetail();
		}
		// This chain is separate from the one above, so the approval, review and order commands
		// pass through it and reach super.on_actionPerformed.
		if (command.equals("总单选中")) {
			int[] selectedRow = null;
			selectedRow = mastermodel.getTable().getSelectedRows();
			// Every selected master row must have a storageid before any row's flag changes; the
			// first one without it returns -1.
			for (int i = 0; i < selectedRow.length; i++) {
				String storageid = mastermodel.getItemValue(selectedRow[i], "storageid");
				if(storageid==null||"".equals(storageid)){
					this.infoMessage("提示", "第 "+(selectedRow[i]+1)+" 行总单，请选择保管账！");
					return -1;
				}
			}
			// No return here, so after the rows are flagged the command still goes on to
			// super.on_actionPerformed.
			docSelectOrCancel("1");
		} else if (command.equals("取消总单选中")) {
			docSelectOrCancel("0");
			return 0;
		} else if (command.equals("细单选中")) {
			int[] selectedRow = null;
			selectedRow = mastermodel.getTable().getSelectedRows();
			// The storage check uses the master table's selected rows, while setDetailSelected
			// reads storageid from the master's current row.
			for (int i = 0; i < selectedRow.length; i++) {
				String storageid = mastermodel.getItemValue(selectedRow[i], "storageid");
				if(storageid==null||"".equals(storageid)){
					this.infoMessage("提示", "第 "+(selectedRow[i]+1)+" 行总单，请选择保管账！");
					return -1;
				}
			}
			setDetailSelected("1");
			return 0;
		} else if (command.equals("取消细单选中")) {
			setDetailSelected("0");
			return 0;
		}
        // Commands not handled above, and the branches above that finish without returning, are
        // handed on to the base class.
        return super.on_actionPerformed(command);
    }

	public DBTableModel getSelectModel() {
		return selectModel;
	}

	public void setSelectModel(DBTableModel selectModel) {
		this.selectModel = selectModel;
	}

	private  void cancelDetail()
	{
		// Only selected detail rows whose usestatus is the empty string are sent; rows with any
		// other status are skipped, and if none qualify nothing is sent.
		int[] selectedDetailRow = detailmodel.getTable().getSelectedRows();
		if(selectedDetailRow.length<=0){
			this.infoMessage("提示", "请选中细单进行中止操作~！");
			return ;
		}
		StringBuffer detailIds = new StringBuffer();
		for(int i = 0;i<selectedDetailRow.length;i++){
			String id = detailmodel.getItemValue(selectedDetailRow[i], "websacondtlid");
			if ("".equals(detailmodel.getItemValue(selectedDetailRow[i], "usestatus"))) {
				detailIds.append(",").append(id);
			}
		}
		if (detailIds.length() == 0) {
			this.infoMessage("提示", "选中的细单均不可中止！");
			return ;
		}
		ClientRequest cr = new ClientRequest();
		StringCommand scom1 = new StringCommand("Web_sa_con_mde.中止");
		cr.addCommand(scom1);
		ParamCommand paramCommand = new ParamCommand();
		// Ids are comma-joined with the leading comma removed, e.g. ",D1,D2" becomes "D1,D2".
		paramCommand.addParam("websacondtlids",detailIds.toString().substring(1));
		cr.addCommand(paramCommand);
		ServerResponse sr = null;
		try {
			sr = SendHelper.sendRequest(cr);
			StringCommand str = (StringCommand) sr.commandAt(0);
			String result = str.getString();
			if(result.trim().startsWith("+OK")){
				this.infoMessage("提示", "中止细单成功！");
				for(int i =0;i < selectedDetailRow.length;i++ )
				{
					// The same empty-usestatus test is applied again, so only the rows that were
					// sent get usestatus "3" and dbStatus 0.
					if ("".equals(detailmodel.getItemValue(selectedDetailRow[i], "usestatus"))) {
						detailmodel.setItemValue(selectedDetailRow[i], "usestatus", "3");
						detailmodel.setdbStatus(selectedDetailRow[i], 0);
					}
				}
				detailmodel.tableChanged();
			}else {
				// A failure reply is shown with "-Error:" in front; an exception is only printed
				// and no row changes.
				String errorMess = result.toString();
				this.infoMessage("提示", "-Error:"+errorMess);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns an empty string when every flagged row has a non-blank storageid; otherwise the loop
	 * stops at the first such row and returns its 1-based message.
	 */
	private String checkStorageAccount() {
		String message = "";
		CSteModel masterModel = getMasterModel();
		for (int row = 0; row < masterModel.getRowCount(); row++) {
			String selectFlag=masterModel.getItemValue(row, "selectflag");
			if (selectFlag.trim().equals("1")) {
				String storageid =	masterModel.getItemValue(row,"storageid");
				if (storageid.trim().isEmpty()) {
					message = String.format("第%s行总单保管帐不能为空", row + 1);
					break;
				}
			}

		}
		return message;

	}

	/**
	 * Builds one string of all groups: each key, then "__", then each detail id followed by ",",
	 * then ";"; e.g. {"C1_S1_E1_T1_D1": [10, 11]} becomes "C1_S1_E1_T1_D1__10,11,;".
	 */
	private void createSalesOrders(Map<String, List<String>> groupNoTranSPJZ){
			StringBuffer sb = new StringBuffer();
			String separator = ",";
			String radioBoxSeparator = "__";
			String paramSeparator = ";";
			// The map is a HashMap, so the order of the groups in the string is not fixed.
			Set<String> keySet = groupNoTranSPJZ.keySet();
			for (String key : keySet) {
				sb.append(key);
				sb.append(radioBoxSeparator);
				List<String> tmp = groupNoTranSPJZ.get(key);
				for (int i = 0; i < tmp.size(); i++) {
					sb.append(tmp.get(i));
					sb.append(separator);
				}
				sb.append(paramSeparator);
			}
			ClientRequest cr = new ClientRequest();
			StringCommand scom1 = new StringCommand("Web_sa_con.创建销售订单");
			cr.addCommand(scom1);
			StringCommand scom2 = new StringCommand(sb.toString());
			cr.addCommand(scom2);
			ServerResponse sr = null;
			try {
				sr = SendHelper.sendRequest(cr);
				StringCommand str = (StringCommand) sr.commandAt(0);
				String result = str.getString();
				if(result.trim().startsWith("+OK")){
					// The reported count is the number of groups, one order per key; both tables
					// are requeried so the rows show the server's new state.
					this.infoMessage("提示", String.format("创建%s条销售订单单据",groupNoTranSPJZ.size()));
					mastermodel.doRequery();
					this.detailmodel.doRequery();
				}else{
					// A failure reply is attached to the record of the master's current row with
					// save result -1.
					this.mastermodel.getDBtableModel().getRecordThunk(this.mastermodel.getRow()).setSaveresult(-1, result);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	/**
	 * Returns false at the first master row whose dbStatus is not 0.
	 */
	private boolean checkAllSaved() {
		CSteModel masterModel = getMasterModel();
		int attachNum = masterModel.getRowCount();
		boolean isAllSaved = true;
		for (int i = 0; i < attachNum; i++) {
			int status = masterModel.getdbStatus(i);
			if (status != 0) {
				isAllSaved = false;
				break;
			}
		}
		// The table refresh runs whether or not all rows are saved, so every caller triggers a
		// master refresh.
		masterModel.tableChanged();
		return isAllSaved;
	}
	/***
	 * 生成销售订单需要这里把选中行生成一个一个的单据
	 */
	private Map<String, List<String>> groupSelectedRows() {
		// Visits each master row with selectflag "1" and collects the websacondtlid of its flagged
		// detail lines under a key built from five master columns.
		CSteModel masterModel = getMasterModel();
		Map<String, List<String>> groupNoTranSPJZ = null;
		List<String> detail = null;
		groupNoTranSPJZ = new HashMap<String, List<String>>();
		for (int i = 0; i < masterModel.getRowCount(); i++) {
			// 过滤掉未选中的行
			String selectFlag = masterModel.getItemValue(i, "selectflag");
			if (selectFlag.trim().equals("1")) {
				String storageid = masterModel.getItemValue(i, "storageid");
				String customerid = masterModel.getItemValue(i, "customerid");
				String entryid = masterModel.getItemValue(i, "entryid");
				String ddtype = masterModel.getItemValue(i, "ddtype");
				String tranposid = masterModel.getItemValue(i, "tranposid");
				// Rows with equal customerid, storageid, entryid, tranposid and ddtype share one
				// list; e.g. "C7", "S2", "E1", "T3", "01" give "C7_S2_E1_T3_01".
				String key = customerid + "_" + storageid+"_" +entryid+"_" +tranposid+"_" +ddtype;
				if (groupNoTranSPJZ.containsKey(key)) {
					detail = groupNoTranSPJZ.get(key);
				} else {
					detail = new ArrayList<String>();
					groupNoTranSPJZ.put(key, detail);
				}
				// Making the row current makes the detail model show that row's lines, which the
				// loop below reads.
				masterModel.setRow(i);
				//等待细单模型加载数据
				try {
					int count = 0;
					// Polls up to 20 times at 100 ms while the detail table is empty, then waits
					// 500 ms more; each flagged row costs at least 0.5 s, and one with no lines up
					// to 2.5 s.
					while(count < 20 && getDetailModel().getRowCount() == 0) {
						Thread.sleep(100);
						count++;
					}
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				//直接取明细模型的表格
				CSteModel detailModel = getDetailModel();
				// Reads whatever the detail model shows after the wait, so lines that have not
				// loaded by then are not collected.
				for (int j = 0; j < detailModel.getRowCount(); j++) {

					String flag = detailModel.getItemValue(j, "selectflag");
					if (flag.trim().equals("1")) {
						detail.add(detailModel.getItemValue(j, "websacondtlid"));
					}
				}
				// The key is dropped only when its list is still empty, so a group that already
				// holds ids from an earlier row is kept.
				if (detail.size() == 0) {
					groupNoTranSPJZ.remove(key);// 如果同一组数据中，没有有效明细数据，清除
				}
			}
		}
		return groupNoTranSPJZ;
	}
    protected int on_beforemodifymaster(int row) {
        // Returns 0 for every row.
        return 0;
    }
    /**
     * Sends three string commands: the command name, the comma-joined ids and the approve mode
     * from getApproveMode.
     */
    private void sendForReview(String ids){
        String flag = getApproveMode();
        ClientRequest cr = new ClientRequest();
        StringCommand scom1 = new StringCommand("Web_sa_con.送审");
        cr.addCommand(scom1);
        StringCommand scom2 = new StringCommand(ids);
        cr.addCommand(scom2);
        StringCommand scom3 = new StringCommand(flag);
        cr.addCommand(scom3);
        ServerResponse sr = null;
        try {
            sr = SendHelper.sendRequest(cr);
            StringCommand str = (StringCommand) sr.commandAt(0);
            String result = str.getString();
            if(result.trim().startsWith("+OK")){
                this.infoMessage("提示", "送审成功！");
				// The table selection is read again here rather than taken from the caller.
				int[] selectIndexs =getTable().getSelectedRows();
				for (int i =0;i<selectIndexs.length;i++)
				{

					// Maps the approve mode to the new status: "1" gives "3", "2" gives "7", "3"
					// gives "3", "4" gives "5", and any other value gives "7".
					if("1".equals(flag))
					{
						this.mastermodel.setItemValue(selectIndexs[i],"usestatus","3");
					}
					else if ("2".equals(flag))
					{
						this.mastermodel.setItemValue(selectIndexs[i],"usestatus","7");
					}
					else if ("3".equals(flag))
					{
						this.mastermodel.setItemValue(selectIndexs[i],"usestatus","3");
					}
					else if ("4".equals(flag))
					{
						this.mastermodel.setItemValue(selectIndexs[i],"usestatus","5");
					}
					else{
						this.mastermodel.setItemValue(selectIndexs[i],"usestatus","7");
					}

					// dbStatus 0 keeps the new status from counting as an unsaved edit.
					this.mastermodel.setdbStatus(selectIndexs[i],0);
				}

            }else {
                    // A failure reply is stored on the record of the master's current row with
                    // save result -1.
                    this.mastermodel.getDBtableModel().getRecordThunk(this.mastermodel.getRow()).setSaveresult(-1, result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Declares the four permission keys, each with an empty default, that on_actionPerformed reads
	 * through getApvalue and compares with "1".
	 */
	public Vector<Apinfo> getParamapinfos() {
		Vector<Apinfo> ret = new Vector<Apinfo>();
		ret.add(new Apinfo("送审", ""));
		ret.add(new Apinfo("业务审批", ""));
		ret.add(new Apinfo("财务审批", ""));
		ret.add(new Apinfo("中止", ""));
		return ret;
	}
    private static String getApproveMode(){
        String flag = "";
        String finanApprove = "";
        String busiApprove = "";
        // The query is scoped to the current user's entryid and asks for the finanApprove and
        // busiApprove values ordered by configid.
        String entryid = ClientUserManager.getCurrentUser().getEntryid();
        String sql = "select t.value from Sys_npbusi_config  t where (t.keyword ='finanApprove' or t.keyword ='busiApprove' )  and t.entryid = " +
                entryid +"order by t.configid asc ";
        RemotesqlHelper remotesqlHelper = new RemotesqlHelper();
        try{
            // Values are read by position: row 0 is taken as finanApprove and row 1 as
            // busiApprove.
            DBTableModel dbTableModel = remotesqlHelper.doSelect(sql, 0, Integer.MAX_VALUE-1);
            if(  dbTableModel!= null&&dbTableModel.getRowCount()>0){
                finanApprove = dbTableModel.getItemValue(0,"value");
                busiApprove = dbTableModel.getItemValue(1,"value");
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // The four cases cover every pairing, so the result is always "1" to "4"; with no rows or
        // a failed query both values stay empty and the mode is "2". E.g. "1" and "0" give "3".
        if("1".equals(finanApprove)&&"1".equals(busiApprove)){
            flag = "1";
        }
        else if(!"1".equals(finanApprove)&&!"1".equals(busiApprove)){
            flag = "2";
        }
        else if("1".equals(finanApprove)&&!"1".equals(busiApprove)){
            flag = "3";
        }
        else if("1".equals(busiApprove)&&!"1".equals(finanApprove)){
            flag = "4";
        }
        return flag;
    }
	protected boolean isAllownodetail() {
		return true;
	}
	/**
	 * Applies selectType ("1" to flag, "0" to clear) to each selected detail row that is not
	 * already in that state, keeping the cached detail model, the master row and selectModel in
	 * step.
	 */
	private void setDetailSelected(String selectType){
		int[] selectIndexs=this.getDetailModel().getTable().getSelectedRows();
			for(int row =0;row<selectIndexs.length;row++){
				String websacondtlid = detailmodel.getItemValue(selectIndexs[row], "websacondtlid");
				String websacondocid = detailmodel.getItemValue(selectIndexs[row], "websacondocid");
				String superSelectedFlag = detailmodel.getItemValue(selectIndexs[row], "selectflag");
				// storageid is taken from the master's current row and used for every selected
				// detail row.
				String storageid =	getMasterModel().getItemValue(getMasterModel().getRow(),("storageid"));

				if(!superSelectedFlag.equals(selectType)){
					ParamCommand checkResult =new ParamCommand();
					//选中 取消选中的方法
					if (selectType.equals("1")) {
						//选中
						checkResult = checkDetail(detailmodel.getDBtableModel(), selectIndexs[row], storageid);
					}else{
						checkResult.addParam("result", "0");
						checkResult.addParam("msg", "取消选中成功！");
					}
					//因细单会影响主单的状态，所以同时刷新细单和主单状态（但不能通知服务器方法，只能前台刷新状态）
					int masterSeleted = getMasterModel().getDBtableModel().searchColumnvalue("websacondocid", websacondocid);
					//得到该总单下的全部细单的model
					DBTableModel detailModel = getDetaildbmodel(masterSeleted);
					//当前加载的主单的model
					DBTableModel masterModel = getMasterModel().getDBtableModel();
					if (detailModel != null) {
						//先查细单是否处理过 如果处理过就直接去整个细单model取那一行
						int dindex = detailModel.searchColumnvalue("websacondtlid", websacondtlid);
						// When the line is in the cached model, its flag changes only on result
						// "0", and its save result always shows the check's code and message.
						if (dindex >= 0) {
							if (checkResult.getValue("result").equals("0")) {
								detailModel.setItemValue(dindex, "selectflag", selectType);
								detailModel.setdbStatus(dindex, 0);
							}
							detailModel.getRecordThunk(dindex).setSaveresult(Integer.parseInt( checkResult.getValue("result")), checkResult.getValue("msg"));
						}
						// With results "0" and "1" alike, a non-blank storageid flags the master
						// and a blank one clears it.
						if (checkResult.getValue("result").equals("0")&&selectType.equals("1")) {
							if(storageid==null||storageid.trim().length()==0){
								masterModel.setItemValue(masterSeleted, "selectflag", "0");
								masterModel.getRecordThunk(masterSeleted).setSaveresult(1, "未选中！");
							}else{
								masterModel.setItemValue(masterSeleted, "selectflag", selectType);
								masterModel.getRecordThunk(masterSeleted).setSaveresult(0, "选中成功！");
							}
							masterModel.setdbStatus(masterSeleted, 0);
						}
						else if (checkResult.getValue("result").equals("1")&&selectType.equals("1")) {
							if(storageid==null||storageid.trim().length()==0){
								masterModel.setItemValue(masterSeleted, "selectflag", "0");
								masterModel.getRecordThunk(masterSeleted).setSaveresult(1, "未选中！");
							}else{
								masterModel.setItemValue(masterSeleted, "selectflag", selectType);
								masterModel.getRecordThunk(masterSeleted).setSaveresult(0, "选中成功！");
							}
							// This branch resets dbStatus on the master's current row rather than
							// on masterSeleted.
							masterModel.setdbStatus(getMasterModel().getRow(), 0);

						}
						// 更改总单状态
						else {
							// The scan runs after this line was already set to "0" above, so the
							// master is cleared only when no other line in the cached model is
							// still flagged.
							boolean detailHasSelected = false;
							if (selectType.equals("0")) {
								for (int k = 0; k < detailModel.getRowCount(); k++) {
									String tmpselectflag = detailModel.getItemValue(k, "selectflag");
									if ("1".equals(tmpselectflag)) {
										detailHasSelected = true;
									}
								}
							}
							if (!detailHasSelected && selectType.equals("0")) {
								masterModel.setItemValue(masterSeleted, "selectflag", (selectType));
								masterModel.getRecordThunk(masterSeleted).setSaveresult(0, "取消选中成功！");
								masterModel.setdbStatus(masterSeleted, 0);
							}
						}
						// 单拉出来维护一个model，用于回显
						if (checkResult.getValue("result").equals("0")) {
							// selectModel is re-created from the detail structure if it was set to
							// null through setSelectModel.
							if (selectModel == null) {
								selectModel = detailmodel.getDBtableModel().copyStruct();
							}
							if(selectType.equals("1")){
								// Flagging appends this detail record, and clearing removes the
								// entry with the same websacondtlid, if one is there.
								selectModel.appendRecord(detailmodel.getDBtableModel().getRecordThunk(selectIndexs[row]));
							}else{
								int dmindex = selectModel.searchColumnvalue("websacondtlid", detailmodel.getDBtableModel().getItemValue(selectIndexs[row], "websacondtlid"));
								if(dmindex>=0)selectModel.removeRow(dmindex);
							}

						}
                        //没有保管帐的细单不能选中
						if(storageid!=null&&storageid.trim().length()!=0)detailmodel.setItemValue(selectIndexs[row],"selectflag",selectType);
						else detailmodel.setItemValue(selectIndexs[row],"selectflag","0");
						detailmodel.setdbStatus(selectIndexs[row], 0);

					}
				}
			}
			getDetailModel().tableChanged();

		}

	/**
	 * Applies selectFlag ("1" or "0") to each selected master row and to every line of that row's
	 * detail model, then refreshes both tables.
	 */
	public void docSelectOrCancel(String selectFlag){

		DBTableModel table = getMasterModel().getDBtableModel();
		// 总单遍历

		int[] selectedRows = getMasterModel().getTable().getSelectedRows();
		for(int row = 0; row < selectedRows.length; row++) {
			String therowstoragid = table.getItemValue(selectedRows[row], "storageid");
			// A row without storageid is forced to "0" first, so a request to clear it finds
			// nothing to change and skips it.
			if(therowstoragid==null||therowstoragid.trim().length()==0)table.setItemValue(selectedRows[row],"selectflag","0");
			String selectflag = table.getItemValue(selectedRows[row], "selectflag");

			if (!selectflag.equals(selectFlag)) {
				if (selectFlag.equals("1")) {
					if(therowstoragid==null||therowstoragid.trim().length()==0){
						table.getRecordThunk(selectedRows[row]).setSaveresult(1,"没有匹配出保管帐不能选中！");
					}
					else table.getRecordThunk(selectedRows[row]).setSaveresult(0,"选中成功！");
				}
				else table.getRecordThunk(selectedRows[row]).setSaveresult(0,"取消选中成功！");
				// The row's detail model may not be loaded yet; retrieveDetail loads it so all of
				// its lines can be set, not only the ones on screen.
				DBTableModel detailmodel =getDetaildbmodel(selectedRows[row]);
				if(detailmodel ==null){
					retrieveDetail(selectedRows[row]);//没有就加载
					detailmodel =getDetaildbmodel(selectedRows[row]);
				}
					if(therowstoragid==null||therowstoragid.trim().length()==0)table.setItemValue(selectedRows[row],"selectflag","0");
					else table.setItemValue(selectedRows[row],"selectflag",selectFlag);

					// Each line without a master storageid is forced to "0" before comparing, so
					// clearing skips it and flagging runs it through checkDetail.
					for (int j =0; j < detailmodel.getRowCount();j++){
						if(therowstoragid==null||therowstoragid.trim().length()==0)detailmodel.setItemValue(j,"selectflag","0");

						String detailSelectFlag = detailmodel.getItemValue(j, "selectflag");
						if (!detailSelectFlag.equals(selectFlag)) {
							ParamCommand checkResult1 =new ParamCommand();
							//选中 取消选中的方法
							if (selectFlag.equals("1")) {
								if(therowstoragid!=null&&therowstoragid.trim().length()!=0){
								checkResult1 = checkDetail(detailmodel, j,therowstoragid);
							}else{
								checkResult1 = checkDetail(detailmodel,j,therowstoragid);
							}

							}else{
								checkResult1.addParam("result", "0");
								checkResult1.addParam("msg", "取消选中成功！");
							}
							// On result "0", lines of a master without storageid stay "0"; the
							// others take selectFlag and get dbStatus 0.
							if (checkResult1.getValue("result").equals("0")&&(therowstoragid==null||therowstoragid.trim().length()==0)) {

								detailmodel.setItemValue(j, "selectflag", "0");
								detailmodel.setdbStatus(j, 0);
							}
							else if (checkResult1.getValue("result").equals("0")) {

								detailmodel.setItemValue(j, "selectflag", selectFlag);
								detailmodel.setdbStatus(j, 0);
							}
 							detailmodel.getRecordThunk(j).setSaveresult(Integer.parseInt(checkResult1.getValue("result")), checkResult1.getValue("msg"));
							// selectModel follows each line that changed: flagged records are
							// appended, cleared ones are removed by websacondtlid.
							if (selectFlag.equals("1")&&checkResult1.getValue("result").equals("0")) {
								selectModel.appendRecord(detailmodel.getRecordThunk(j));
							} else if (selectFlag.equals("0")&&checkResult1.getValue("result").equals("0")) {
								int dmindex = selectModel.searchColumnvalue("websacondtlid", detailmodel.getItemValue(j, "websacondtlid"));
								if(dmindex>=0){

								selectModel.removeRow(dmindex);
								}
							}
							// A result of "-1" for any line marks the master row with an error
							// save result that points to the detail lines.
							if(checkResult1.getValue("result").equals("-1")){
								mastermodel.getDBtableModel().getRecordThunk(selectedRows[row]).setSaveresult(-1, "有细单选中失败，点击查看");
							}
						}

					}
					// The master row's dbStatus is reset so the flag change does not count as an
					// unsaved edit.
					table.setdbStatus(selectedRows[row], 0);
				}
			}
		getDetailModel().tableChanged();
		getMasterModel().tableChanged();
			// Re-adds each processed row to the master table's selection after the refresh, so the
			// user's selection is kept.
			for(int row = 0; row < selectedRows.length; row++) {
				getMasterModel().getTable().getSelectionModel().addSelectionInterval(selectedRows[row],selectedRows[row]);
			}
		}

	public ParamCommand checkDetail(DBTableModel model,int row,String storageid
	){
		// When the new command has no "msg" yet, the result depends only on storageid: non-blank
		// gives "0" with "选中成功！", blank gives "1" with "未选中！".
		ParamCommand paramCmd =new ParamCommand();
		String pzbhdtl = model.getItemValue(row,"spbh");
		String currencyId = model.getItemValue(row,"currencyname");
		String coldflagid = model.getItemValue(row,"coldflag");
		String color = model.getItemValue(row,"manageclass");
		String varietyId = model.getItemValue(row,"varietyid");
		String varietyDescId =model.getItemValue(row,"varietydescid");
		String comefrom = model.getItemValue(row,"comefrom");//细单产地

		String msg =paramCmd.getValue("msg");
		if (msg==null) {
			if(storageid==null||storageid.trim().length()==0){
				paramCmd.addParam("result", "1");
				paramCmd.addParam("msg","未选中！");
			}else{
		 	paramCmd.addParam("result", "0");
			paramCmd.addParam("msg","选中成功！");}
		}
		return paramCmd;
	}


	/**
	 * Returns selectModel, the set of detail records flagged through docSelectOrCancel and
	 * setDetailSelected.
	 */
	public DBTableModel echoRecord() {
		return getSelectModel();
	}
}
