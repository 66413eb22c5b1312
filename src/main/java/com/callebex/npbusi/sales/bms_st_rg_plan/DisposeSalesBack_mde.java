/*
 * Master-detail model that turns a selected receipt into a sales-return document on the server,
 * linking master and detail rows on rgid. It takes its entry from the current user at construction
 * and declares four named parameters whose values it reads through getApvalue. The generate
 * command saves pending detail edits and copies each detail row's ids, price, return reason and
 * saler into a new table. It sends that table with the parameters and the entry id, then requeries
 * the master on success. Switching entry is refused while detail edits are unsaved.
 */
package com.callebex.npbusi.sales.bms_st_rg_plan;

import com.callebex.np.auth.ClientUserManager;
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
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.mde.CMdeModelAp;
import com.callebex.npx.ste.Apinfo;
import com.callebex.pubsrv.Entrychose;

import java.util.Vector;

public class DisposeSalesBack_mde extends CMdeModelAp {

	/**
	 * Entry id read by the master filter; it is set from the current user here and again after
	 * each successful entry switch.
	 */
	private String entryid = "";

	private String entryname = "";

	public DisposeSalesBack_mde(CFrame frame, String title) {
		super(frame, title);
		setEntryid(ClientUserManager.getCurrentUser().getEntryid());
		setEntryname(ClientUserManager.getCurrentUser().getEntryname());
	}

	/**
	 * Parameter names with empty defaults; the generate command reads values by these same names,
	 * so renaming one here breaks that lookup.
	 */
	public Vector<Apinfo> getParamapinfos(){
		Vector<Apinfo> v=new Vector<Apinfo>();
		v.add(new Apinfo("缺省销售模式",""));
		v.add(new Apinfo("缺省结算方式",""));
		v.add(new Apinfo("缺省发票类型",""));
		v.add(new Apinfo("自动记账",""));
		return v;
	}

	protected CMasterModel createMastermodel() {
		return new DisposeSalesBack_master(frame, this);
	}
	protected CDetailModel createDetailmodel() {
		return new DisposeSalesBack_detail(frame,this);
	}

	public String getMasterRelatecolname() {
		return "rgid";
	}

	public String getDetailRelatecolname() {
		return "rgid";
	}

	public String getSaveCommandString(){
		return "DisposeSalesBack_mde.save";
	}
	protected int on_actionPerformed(String cmd) {
		if(cmd.equals("生成销退单")){
			DisposeSalesBack_mde object = this; 
			int currRow = mastermodel.getRow();
			if(currRow>=0){
				// Commits the cell being edited so that it is counted in the modified-rows check
				// below.
				detailmodel.commitEdit();
				if (detailmodel.getModifiedDbmodel().getRowCount() > 0) {
					// Pending detail edits are saved without prompting before the rows are copied.
					object.doSaveSlient();
				}
				// Column layout of the table sent to the server; unitprice keeps four decimal
				// places.
				Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
				cols.add(new DBColumnDisplayInfo("rgid", "number"));
				cols.add(new DBColumnDisplayInfo("rgdtlid", "number"));
				DBColumnDisplayInfo dc = new DBColumnDisplayInfo("unitprice", "number");
				dc.setNumberscale(4);
				cols.add(dc);
				cols.add(new DBColumnDisplayInfo("backwhyid", "number"));
				cols.add(new DBColumnDisplayInfo("salerid", "number"));
				DBTableModel model = new DBTableModel(cols);
				for(int i=0;i<object.detailmodel.getRowCount();i++){
					String rgid = object.detailmodel.getDBtableModel().getItemValue(i, "rgid");
					String rgdtlid = object.detailmodel.getDBtableModel().getItemValue(i, "rgdtlid");
					String unitprice = object.detailmodel.getDBtableModel().getItemValue(i, "unitPrice");
					String salerid = object.detailmodel.getDBtableModel().getItemValue(i, "salerid");
					// The first row with a missing or negative price stops the whole command; a
					// price of zero is accepted here.
					if(unitprice==null || unitprice.equals("")){
						object.warnMessage("提示", "ID为"+rgdtlid+"的收货细单上没有价格，不能生成销退单！");
						return 0;
					}
					if(DecimalHelper.comparaDecimal(unitprice, "0")<0){
						object.warnMessage("提示", "ID为"+rgdtlid+"的收货细单上价格小于零，不能生成销退单！");
						return 0;
					}
					int row = model.getRowCount();
					model.appendRow();
					model.setItemValue(row, "rgid", rgid);
					model.setItemValue(row, "rgdtlid", rgdtlid);
					model.setItemValue(row, "unitprice", unitprice);
					model.setItemValue(row, "backwhyid", object.detailmodel.getDBtableModel().getItemValue(i, "backwhyid"));
					model.setItemValue(row, "salerid", salerid);
				}
				// Reached only when the detail grid has no rows, because every row is either
				// copied or returns early.
				if(model.getRowCount()<=0){
					object.warnMessage("提示", "你选择的收货单没有细单，不能生成销退单！");	
					return 0;
				}
				// The request carries, in order, the command name, the row table, the parameters,
				// the entry id and the automatic-posting value.
				ClientRequest req = new ClientRequest();
				req.addCommand(new StringCommand("Bms_st_rg_plan_mde.生成销退单"));
				DataCommand dc1 = new DataCommand();
				dc1.setDbmodel(model);
				req.addCommand(dc1);
				ParamCommand pc = new ParamCommand();
				String sa_mode = object.getApvalue("缺省销售模式");
				// An unset default sales mode falls back to 1; the other parameters are sent as
				// read, even when empty.
				if(sa_mode == null || sa_mode.equals("")){
					sa_mode = "1";
				}
				pc.addParam("sa_mode", sa_mode);
				pc.addParam("settletypeid", object.getApvalue("缺省结算方式"));
				pc.addParam("invtype", object.getApvalue("缺省发票类型"));
				req.addCommand(pc);
				req.addCommand(new StringCommand(object.getEntryid()));
				String autorecord = object.getApvalue("自动记账");
				req.addCommand(new StringCommand(autorecord));
				try {
					ServerResponse resp = SendHelper.sendRequest(req);
					StringCommand str = (StringCommand) resp.commandAt(0);
					// Only a reply that starts with +OK counts as success and triggers a requery;
					// any other text is shown as an error.
					if(str.getString().startsWith("+OK")){
						object.infoMessage("提示", "生成销退单成功!");
						object.mastermodel.doRequery();
					}else{
						object.errorMessage("错误",str.getString());
					}
				} catch (Exception e) {
					object.errorMessage("错误", e.getMessage());
					e.printStackTrace();
				}
				// The generate command returns 0 on every path, including warnings and server
				// failures.
				return 0;
			}
			else{
				object.warnMessage("提示","请查询选中总单行,再生成销退单");
				return 0;
			}
		}
		else if(cmd.equals("切换独立单元")){
			// Pending detail edits block the switch, because the master grid is re-retrieved
			// below.
			if(detailmodel.getModifiedDbmodel().getRowCount()>0){
				this.infoMessage("提示","有尚未保存的数据，请先作保存！");
				return -1;
			}
			if(Entrychose.setUserEntryInfo(frame)){
				setEntryid(ClientUserManager.getCurrentUser().getEntryid());
				setEntryname(ClientUserManager.getCurrentUser().getEntryname());
				// The filter 1=2 is never true, so the master grid empties after the switch.
				mastermodel.doRetrieve("1=2");
			}
			return 0;
		}
		return super.on_actionPerformed(cmd);
	}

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

}
