/*
 * Controls a master/detail credit adjustment screen. It links the master and detail models by the
 * document id column, names the save command and lists the permission keys. It also handles two
 * actions, manual confirm and its rollback. Both actions require the permission value "1",
 * selected detail rows and no unsaved rows in either model. They send an action parameter plus a
 * table of the selected detail ids to the backend service, then copy the per-row results back into
 * the matching detail rows.
 */
package com.callebex.npbusi.credit_adjust;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.mde.CMdeModelAp;
import com.callebex.npx.ste.Apinfo;

import java.util.Vector;

import org.apache.log4j.Category;

public class CreditAdjust_mde extends CMdeModelAp {

	/**
	 * Lists the six permission keys with empty values; getApvalue later reads these keys, and the
	 * two confirm actions treat only the value "1" as granted.
	 */
	public Vector<Apinfo> getParamapinfos() {
		Vector<Apinfo> ret = new Vector<>();
		ret.add(new Apinfo(AP_DEFAULT_ADJUST_FLAG, ""));		
		ret.add(new Apinfo(AP_ADJUST_ITEM, ""));
		ret.add(new Apinfo(AP_EXECUTE, ""));
		ret.add(new Apinfo(AP_EXE_ALL, ""));
		ret.add(new Apinfo(AP_MANUAL_CONFIRM, ""));
		ret.add(new Apinfo(AP_CANCEL_MANUAL_CONFIRM, ""));
		return ret;
	}
	
	
	//默认调整类型
	public final static String AP_DEFAULT_ADJUST_FLAG = "默认调整类型";
	//调整项目	
	public final static String AP_ADJUST_ITEM = "调整项目";
	//执行
	public final static String AP_EXECUTE = "执行";
	//执行全部
	public final static String AP_EXE_ALL = "执行全部";	
	//手工确定
	public final static String AP_MANUAL_CONFIRM = "手工确定";
	//回退手工确定
	public final static String AP_CANCEL_MANUAL_CONFIRM = "回退手工确定";

	/**
	 * 创建一个CMdeModelAp实例。
	 *
	 * @param argframe
	 *            相应的gui框架。
	 * @param name
	 *            名称。
	 */
	public CreditAdjust_mde(CFrame argframe, String name) {
		super(argframe, name);
		// 日志记录器
		Category.getInstance(CreditAdjust_mde.class);
	}


	protected CDetailModel createDetailmodel() {
		return new CreditAdjust_detail(frame, this);
	}


	protected CMasterModel createMastermodel() {
		return new CreditAdjust_master(frame, this);
	}
	
	/**
	 * Both sides return the same column, so detail rows are tied to their master by the shared
	 * document id.
	 */
	@Override
	public String getDetailRelatecolname() { return "Credit_adjust_doc_id"; }
	@Override
	public String getMasterRelatecolname() { return "Credit_adjust_doc_id"; }

	/**
	 * 取得保存的命令字。
	 *
	 * @return 返回一个命令字。
	 */
	public String getSaveCommandString() {
		return "sa.CreditAdjust.保存";
	}

	@Override
	protected int on_actionPerformed(String command) {
		 // For manual confirm, a missing permission returns -1 without reaching the superclass
		 // handler. Every other exit still calls super.on_actionPerformed.
		 if (command.equals(AP_MANUAL_CONFIRM)) {
			 //是否有操作权限
			 if(!"1".equals(getApvalue(AP_MANUAL_CONFIRM))){
				 	infoMessage("提示","你没有此操作权限");
					return -1;
				}
			 int[] rows = getDetailModel().getTable().getSelectedRows();
			 if(rows.length<=0){
				 infoMessage("提示信息", "请选择您要选择的单据！");
				 return super.on_actionPerformed(command);
			 }
			 //查询是否新增或修改数据，如果还有未保存的数据，不能进行此操作
			 if(getDetailModel().getModifiedDbmodel().getRowCount()<=0 && getMasterModel().getModifiedDbmodel().getRowCount()<=0){
				 	//根据命令组装命令
				 	ParamCommand param = new ParamCommand();
				 	param.addParam("action", AP_MANUAL_CONFIRM);
					DataCommand data = buildSelectedDtlCommand();
					ClientRequest re = new ClientRequest("sa.CreditAdjust.后台服务");
					re.addCommand(param);
					re.addCommand(data);
					try {
						ServerResponse resp = SendHelper.sendRequest(re);
						StringCommand cmd =(StringCommand) resp.commandAt(0);
						// The reply's first command is a status string, and a leading "+" means
						// success. The second command then holds one result row per submitted
						// detail id.
						if(cmd.getString().startsWith("+")){
							//刷新界面，显示执行结果
							DataCommand dm = (DataCommand) resp.commandAt(1);
							DBTableModel dbm = dm.getDbmodel();
							// Matches each result row to detail rows by id. For example, a result
							// with id 15 and resultStatus "1" sets row 15's useStatus to "3",
							// resets its db status to 0 and stores save result 0 with the message.
							// Any other status leaves useStatus as is and stores save result 1.
							for(int i=0;i<dbm.getRowCount();i++){
								String detail_id = dbm.getItemValue(i, "credit_adjust_dtl_id");
								String msg = dbm.getItemValue(i, "msg");
								String resultStatus = dbm.getItemValue(i, "resultStatus");
								//设置状态及消息
								for(int j=0;j<getDetailModel().getRowCount();j++){
									String dtlId = getDetailModel().getItemValue(j, "credit_adjust_dtl_id");
									if(detail_id.equals(dtlId)){
										//手工确定成功，更新使用状态
										if(resultStatus.equals("1")) getDetailModel().setItemValue(j, "useStatus", "3");
										getDetailModel().setdbStatus(j, 0);
										getDetailModel().getDBtableModel().getRecordThunk(j).setSaveresult(resultStatus.equals("1")?0:1, msg);
									}							
								}
							}
							
							return super.on_actionPerformed(command);
						}else{
							// A failure reply is rethrown so the catch block below shows the
							// server's text in the same message box as a transport error.
							throw new Exception(cmd.getString());
						}
					} catch (Exception e) {
						infoMessage("确定操作失败", e.getMessage());
						return super.on_actionPerformed(command);
					}
			}else{
				infoMessage("提示信息", "有数据没有保存，请先保存再手工确定！");
				return super.on_actionPerformed(command);
			}
		}//回退手工确定
		 else if (command.equals(AP_CANCEL_MANUAL_CONFIRM)) {
			 //是否有操作权限
			 if(!"1".equals(getApvalue(AP_CANCEL_MANUAL_CONFIRM))){
				 	infoMessage("提示","你没有此操作权限");
					return -1;
				}
			 	// The rollback runs its checks and server call inside cancelManualConfirm.
			 	// Afterwards the superclass handler is always called, whatever the outcome.
			 	cancelManualConfirm();
			
		}
		return super.on_actionPerformed(command);
	}


	/**
	 * 回退手工确定
	 */
	private void cancelManualConfirm() {
		 // Mirrors the manual confirm flow but sends the rollback action. When no rows are
		 // selected, it shows a message and returns without contacting the server.
		 int[] rows = getDetailModel().getTable().getSelectedRows();
		 if(rows.length<=0){
			 infoMessage("提示信息", "请选择您要选择的单据！");
			 return ;
		 }
		 if(getDetailModel().getModifiedDbmodel().getRowCount()<=0 && getMasterModel().getModifiedDbmodel().getRowCount()<=0){
			 	//根据命令组装命令
			 	ParamCommand param = new ParamCommand();
			 	param.addParam("action", AP_CANCEL_MANUAL_CONFIRM);
				DataCommand data = buildSelectedDtlCommand();
				ClientRequest re = new ClientRequest("sa.CreditAdjust.后台服务");
				re.addCommand(param);
				re.addCommand(data);
				try {
					ServerResponse resp = SendHelper.sendRequest(re);
					StringCommand cmd =(StringCommand) resp.commandAt(0);
					if(cmd.getString().startsWith("+")){
						//刷新界面，显示执行结果
						DataCommand dm = (DataCommand) resp.commandAt(1);
						DBTableModel dbm = dm.getDbmodel();
						for(int i=0;i<dbm.getRowCount();i++){
							String detail_id = dbm.getItemValue(i, "credit_adjust_dtl_id");
							String msg = dbm.getItemValue(i, "msg");
							String resultStatus = dbm.getItemValue(i, "resultStatus");
							//设置状态及消息
							for(int j=0;j<getDetailModel().getRowCount();j++){
								String dtlId = getDetailModel().getItemValue(j, "credit_adjust_dtl_id");
								if(detail_id.equals(dtlId)){
									//回退成功，更新使用状态
									if(resultStatus.equals("1")) getDetailModel().setItemValue(j, "useStatus", "1");
									getDetailModel().setdbStatus(j, 0);
									getDetailModel().getDBtableModel().getRecordThunk(j).setSaveresult(resultStatus.equals("1")?0:1, msg);
								}							
							}
						}
						return ;
						
					}else{
						throw new Exception(cmd.getString());
					}
				} catch (Exception e) {
					infoMessage("回退手工确定操作失败", e.getMessage());
					return ;
				}
		}else{
			infoMessage("提示信息", "有数据没有保存，请先保存再回退手工确定！");
			return ;
		}
	}


	
	/**
	 * Builds the request table with id, resultStatus and msg columns but fills only the id. Row i
	 * holds the id of the i-th selected detail row, so a selection of rows 2 and 5 yields two rows
	 * carrying those rows' credit_adjust_dtl_id values.
	 */
	private DataCommand buildSelectedDtlCommand(){
		DataCommand dtl = new DataCommand();
		Vector<DBColumnDisplayInfo> vc =new Vector<DBColumnDisplayInfo>();
		vc.add(new DBColumnDisplayInfo("credit_adjust_dtl_id","number"));
		vc.add(new DBColumnDisplayInfo("resultStatus","varchar"));
		vc.add(new DBColumnDisplayInfo("msg", "varchar"));
		DBTableModel dtlModel = new DBTableModel(vc);
		int rows[] = getDetailModel().getTable().getSelectedRows();
		for(int i=0;i<rows.length;i++){
			dtlModel.appendRow();
			dtlModel.setItemValue(i, "credit_adjust_dtl_id", getDetailModel().getItemValue(rows[i], "credit_adjust_dtl_id"));
		}
		dtl.setDbmodel(dtlModel);
		return dtl;
	}
}
