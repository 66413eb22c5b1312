/*
 * A credit-cancel document with a header and detail lines, where selected detail lines can be
 * manually confirmed or have that confirmation reverted through the "sa.CreditCancel.后台服务"
 * service. on_actionPerformed and revertManualConfirm follow the same steps: check the permission
 * value, check the selected rows' usestatus, join their creditcanceldtlid values into one string,
 * and send it as parameter "creditcanceldocid". When the reply starts with "+", each selected row
 * is updated in place. Header and detail are linked by the column "Creditcanceldocid", and saving
 * goes through "sa.CreditCancel.保存".
 */
package com.callebex.npbusi.credit_cancel;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.mde.CMdeModelAp;
import com.callebex.npx.ste.Apinfo;

import java.util.Vector;

import org.apache.log4j.Category;

/**
 * 信誉权限注销单据
 */
public class CreditCancel_mde extends CMdeModelAp  {
	/**
	 * Permission entries whose values are read with getApvalue; the two confirm actions go ahead
	 * only when their entry's value is exactly "1".
	 */
	public Vector<Apinfo> getParamapinfos(){
		Vector<Apinfo> rtn = new Vector<Apinfo>();
		rtn.add(new Apinfo("调整项目",""));
		rtn.add(new Apinfo("执行",""));
		rtn.add(new Apinfo("手工确定",""));
		rtn.add(new Apinfo("回退手工确定",""));
		return rtn;
	}
	public CreditCancel_mde(CFrame frm, String tit) {
		super(frm, tit);
		Category.getInstance(CreditCancel_mde.class);
	}
	/**
	 * 返回对应的明细模型
	 */
	protected CDetailModel createDetailmodel() {
		return new CreditCancel_detail(frame, this);
	}
	/**
	 * 返回对应的单据头模型
	 */
	protected CMasterModel createMastermodel() {
		return new CreditCancel_master(frame, this);

	}
	/**
	 * Header and detail return the same column name, so both sides join on Creditcanceldocid.
	 */
	public String getDetailRelatecolname() {
		return "Creditcanceldocid";
	}
	public String getMasterRelatecolname() {
		return "Creditcanceldocid";
	}
	public String getSaveCommandString() {
		return "sa.CreditCancel.保存";
	}
	@Override
	protected int on_actionPerformed(String action) {
		// A missing permission returns -1 without calling super, while the other early exits still
		// pass to super.
		if (action.equals("手工确定")) {
			if(!"1".equals(getApvalue("手工确定"))){
				infoMessage("提示", "你没有此操作权限");	
				return -1;
			}
			// The header row is only checked for a selection; the lines acted on come from the
			// detail table's own selection.
			int row = getMasterModel().getRow();// 行号
			if(row<0){
				infoMessage("提示信息", "请选择您要选择的单据！");
				return super.on_actionPerformed(action);
			}
			//判断是否有数据未保存
			if(getDetailModel().getModifiedDbmodel().getRowCount() > 0 || getMasterModel().getModifiedDbmodel().getRowCount() > 0){
				infoMessage("提示信息", "有数据没有保存，请先保存再手工确定！");
				return super.on_actionPerformed(action);
			}
			
			// 构造单据号集合，执行手工确定
			String docids = "";
			// Ids are joined with a trailing comma, so selected rows with ids 11 and 15 give
			// "11,15,"; with no selection the string stays "" and the request is still sent.
			int rows[] = getDetailModel().getTable().getSelectedRows();
			for(int i=0; i<rows.length; i++){
				//只有临时的单据才能进行手工确定
				if(!"1".equals(getDetailModel().getItemValue(rows[i], "usestatus"))){
					infoMessage("提示信息", "只有临时的单据才能进行手工确定！");
					return super.on_actionPerformed(action);
				}
				docids = docids + getDetailModel().getItemValue(rows[i], "creditcanceldtlid") + ",";
			}
			
			ParamCommand pc = new ParamCommand();
			pc.addParam("action", "手工确定");
			pc.addParam("creditcanceldocid", docids);
			
			ClientRequest qrequest = new ClientRequest("sa.CreditCancel.后台服务");
			qrequest.addCommand(pc);
			
			try {
				ServerResponse server = SendHelper.sendRequest(qrequest);//把报文发送给服务器
				StringCommand cmd = (StringCommand) server.commandAt(0);//解析报文,取得服务返回的第一个命令
				// Only a reply starting with "+" counts as success; any other text is thrown so
				// the catch below shows it.
				if (cmd.getString().startsWith("+")) {
					//更新状态
					for(int i=0; i<rows.length; i++){
						// Each selected row is set to usestatus "3" to match the server, its db
						// status is set to 0, and the result text is stored on its record.
						this.getDetailModel().setItemValue(rows[i], "usestatus", "3");
						this.getDetailModel().setdbStatus(rows[i], 0);
						getDetailModel().getDBtableModel().getRecordThunk(rows[i]).setSaveresult(0, "确定成功");
					}
					infoMessage("细单提示", "确定成功");
				}else{
					throw new Exception(cmd.getString());
				}
			}catch(Exception e){
				infoMessage("确定失败", e.getMessage());
			}
			
		}else if(action.equals("回退手工确定")){
			if(!"1".equals(getApvalue("回退手工确定"))){
				infoMessage("提示", "你没有此操作权限");	
				return -1;
			}
			revertManualConfirm();
		}
		// Both branches, success or failure, end by passing the action to super.
		return super.on_actionPerformed(action);
	}
	/**
	 * 回退手工确定
	 */
	private void revertManualConfirm(){
		int row = getMasterModel().getRow();// 行号
		if(row<0){
			infoMessage("提示信息", "请选择您要选择的单据！");
			return;
		}
		
		// 构造单据号集合，执行回退手工确定
		String docids = "";
		int rows[] = getDetailModel().getTable().getSelectedRows();
		for(int i=0; i<rows.length; i++){
			//只有正式的单据才能进行回退手工确定
			if(!"3".equals(getDetailModel().getItemValue(rows[i], "usestatus"))){
				infoMessage("提示信息", "只有正式的单据才能进行回退手工确定！");
				return ;
			}
			docids = docids + getDetailModel().getItemValue(rows[i], "creditcanceldtlid") + ",";
		}
		
		ParamCommand pc = new ParamCommand();
		pc.addParam("action", "回退手工确定");
		pc.addParam("creditcanceldocid", docids);
		
		ClientRequest qrequest = new ClientRequest("sa.CreditCancel.后台服务");
		qrequest.addCommand(pc);
		
		try {
			ServerResponse server = SendHelper.sendRequest(qrequest);//把报文发送给服务器
			StringCommand cmd = (StringCommand) server.commandAt(0);//解析报文,取得服务返回的第一个命令
			if (cmd.getString().startsWith("+")) {
				//更新状态
				for(int i=0; i<rows.length; i++){
					// On success, rows go back to usestatus "1", the status that manual confirm
					// accepts.
					this.getDetailModel().setItemValue(rows[i], "usestatus", "1");
					this.getDetailModel().setdbStatus(rows[i], 0);
					getDetailModel().getDBtableModel().getRecordThunk(rows[i]).setSaveresult(0, "回退成功");
				}
				infoMessage("细单提示", "回退确定成功");
			}else{
				throw new Exception(cmd.getString());
			}
		}catch(Exception e){
			infoMessage("回退确定操作失败", e.getMessage());
		}
	}
}
