/*
 * Joins the interface order master and detail models on DOCID and handles the "确定" (confirm)
 * action. Confirming needs a selected header and a goodsid on every detail line. The header's
 * docid and customname are then sent as "Sa_interface.确定". An answer starting with "+OK" marks the
 * row usestatus 1 locally; any other answer, or a send failure, is shown to the user.
 */
package com.callebex.npbusi.inf;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.mde.CMdeModelAp;

public class Sa_interface_mde extends CMdeModelAp
{
	
	public Sa_interface_mde(CFrame fr,String title)	
	{
		super(fr, title);
	}
	
	protected CMasterModel createMastermodel() {
		return new Sa_interface_master(this.frame, this);
	}

	protected CDetailModel createDetailmodel() {
		return new Sa_interface_detail(this.frame, this);
	}

	public String getMasterRelatecolname()
	{
		return "DOCID";
	}
	
	public String getDetailRelatecolname()
	{
		return "DOCID";
	}

	public String getSaveCommandString()
	{
		return "Sa_interface_mde.保存接口订单";
	}
	
	@Override
	protected int on_actionPerformed(String cmd)
	{	
		// The action is refused with a prompt when there are no master rows.
		if (cmd.equals("确定"))
		{
			if (this.getMasterModel().getRowCount()<=0)
			{
				this.infoMessage("提示", "请选择单据进行确定！");
				return -1;
			}		
			int rowNo = this.getMasterModel().getRow();
			String usestatus=this.getMasterModel().getItemValue(rowNo, "usestatus");
			String mesg = "";
			int rowCount = this.getDetailModel().getRowCount();
			for (int i =0;i<this.getDetailModel().getRowCount();i++)
			{
				String goodsid = this.getDetailModel().getItemValue(i, "goodsid");
				if (goodsid.equals(""))
				{
					mesg+="第"+(i+1)+"行货品未对照，请对照后，刷新界面后，点击确定！\n";
				}
			}
			if (!mesg.equals(""))
			{
				this.infoMessage("提示", mesg);
				return -1;
			}
			// The two values are sent in this order: docid, then customname.
			ClientRequest clientRequest = new ClientRequest("Sa_interface.确定");
			String docid = this.getMasterModel().getItemValue(this.getMasterModel().getRow(), "docid");
			String customname = this.getMasterModel().getItemValue(this.getMasterModel().getRow(), "customname");			
			clientRequest.addCommand(new StringCommand(docid));
			clientRequest.addCommand(new StringCommand(customname));			
			try{
				ServerResponse response = SendHelper.sendRequest(clientRequest);
				StringCommand retcmd = (StringCommand)response.commandAt(0);
				String retstr = retcmd.getString();
				if (retstr.startsWith("+OK"))
				{
					this.infoMessage("提示", "生成销售订单成功");
					this.getMasterModel().setItemValue(rowNo, "usestatus","1");
					// On success the row is updated in place without a reload: usestatus becomes
					// "1" and the row's db status is set to 0.
					this.getMasterModel().setdbStatus(rowNo, 0);
				}
				else
					this.infoMessage("提示", "生成销售订单失败 原因："+retstr);
			}
			catch (Exception ex){
				this.infoMessage("提示", "生成销售订单失败 原因："+ex.getMessage());
			}
		}
		// Every command, including "确定" after success or failure, continues to the base handler. A
		// failed send shows its error in a message.
		return super.on_actionPerformed(cmd);
	}
}
