/*
 * Master-detail model for rolling back sales returns, linking master and detail rows on salesid
 * and handling two commands. The rollback command checks the selected master row and looks up
 * other return documents that share its rgid in bms_sabk_strg_tmp, so the user is warned that they
 * will be voided too. It then sends the salesid to the server. The grid is requeried after any
 * server reply, but not after an exception. Switching entry is refused while master edits are
 * unsaved; otherwise the chosen entry is stored and the master grid is cleared.
 */
package com.callebex.npbusi.sales.bms_sales_back_return;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.SendHelper;
import com.callebex.pubsrv.Entrychose;

public class Bms_saback_return_mde extends CMdeModel {
	/**
	 * Entry id and name stay empty until the switch-entry command succeeds.
	 */
	private String entryid="";
	private String entryname="";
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
	public Bms_saback_return_mde(CFrame frame, String title) {
		super(frame, title);
	}
	protected CMasterModel createMastermodel() {
		return new Bms_saback_return_master(frame, this);
	}
	protected CDetailModel createDetailmodel() {
		return new Bms_saback_return_detail(frame,this);
	}

	public String getMasterRelatecolname() {
		return "salesid";
	}

	public String getDetailRelatecolname() {
		return "salesid";
	}

	public String getSaveCommandString(){
		return "Bms_saback_return_mde.保存回退销退业务";
	}

	protected int on_actionPerformed(String cmd){
		if(cmd.equals("回退销退业务")){
			sabackreturn();
		}
		else if(cmd.equals("切换独立单元")){
			// Checked first because the master grid is re-retrieved below, which would replace the
			// pending edits.
			if(mastermodel.getModifiedDbmodel().getRowCount()>0){
				this.infoMessage("提示","有尚未保存的数据，请先作保存！");
				return -1;
			}
			if(Entrychose.setUserEntryInfo(frame)){
				setEntryid(ClientUserManager.getCurrentUser().getEntryid());
				setEntryname(ClientUserManager.getCurrentUser().getEntryname());
				// The filter 1=2 is never true, so the grid empties and no rows from the previous
				// entry remain.
				getMasterModel().doRetrieve("1=2");
			}
			return 0;
		}
		return super.on_actionPerformed(cmd);
	}

	protected void sabackreturn(){
		int currRow = getMasterModel().getRow();
		// A row index equal to the row count is rejected as well as a negative one; with 3 rows,
		// only 0 to 2 pass.
		if(currRow<0 ||currRow==getMasterModel().getDBtableModel().getRowCount()){
			warnMessage("警告","请选择正确的单据进行回退!");
			return;
		}
		String salesid = getMasterModel().getItemValue(currRow, "salesid");

		// other return documents sharing the same receipt are voided together
		String st_sql="select b.salesid from bms_sabk_strg_tmp a,bms_sabk_strg_tmp b where a.rgid = b.rgid "+
					"and a.salesid = "+toSqlLiteral(salesid);
		DBTableModel model = null;
		StringBuffer buff = new StringBuffer();
		RemotesqlHelper helper = new RemotesqlHelper();
		try{
			// Reads at most 100 rows from offset 0; a failed lookup is only printed, so the
			// rollback continues without the warning.
			model = helper.doSelect(st_sql, 0, 100);
			if(model != null && model.getRowCount()>0){
				for(int i=0;i<model.getRowCount();i++){
					String ss_salesid = model.getItemValue(i,"salesid");
					// The self-join also returns the selected document, so it is skipped here.
					if(!ss_salesid.equals(salesid)){
						buff.append(ss_salesid + ",");
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		if(buff.length()>0){
			String buff_s = buff.toString();
			// Drops the trailing comma, so 12,15, becomes 12,15 in the message.
			buff_s = buff_s.substring(0,buff_s.length()-1);
			infoMessage("提示","系统会将销退单ID为："+buff_s+" 的单据同步作废。");
		}

		ClientRequest req = new ClientRequest();
		req.addCommand(new StringCommand("Bms_saback_return_mde.回退销退业务"));
		req.addCommand(new StringCommand(salesid));
		this.setWaitCursor();
		ServerResponse resp;
		try {
			resp = SendHelper.sendRequest(req);
			StringCommand str = (StringCommand) resp.commandAt(0);
			// The first command of the reply is a string that starts with +OK on success; any
			// other text is shown as the failure reason.
			if (str.getString().startsWith("+OK")) {
				infoMessage("提示","回退销退业务处理成功！");
			} else {
				infoMessage("提示","作废失败！"+str.getString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage("错误","作业务处理不成功,原因:"+e.getMessage());
			return;
		} finally {
			this.setDefaultCursor();
		}
		getMasterModel().doRequery();
	}

	/**
	 * Quotes a value as an SQL string literal by doubling single quotes, so ab'c becomes 'ab''c';
	 * null becomes the bare keyword null.
	 */
	private static String toSqlLiteral(String value){
		if(value==null){
			return "null";
		}
		return "'"+value.replace("'","''")+"'";
	}

}
