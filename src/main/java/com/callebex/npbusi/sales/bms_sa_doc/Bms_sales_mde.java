/*
 * Runs the client side of a sales delivery note screen: a master model and a detail model linked
 * on salesid, plus toolbar commands that check the user's permission values from getParamapinfos
 * and send ClientRequest messages through SendHelper. Most actions first check that the master
 * rows are saved (dbstatus 0) and in the required usestatus or approveflag. They then fill a small
 * DBTableModel from one of the static create*dbmodel factories and write the per-row server
 * results back into the master model, mostly through setStatus. Approval takes two steps:
 * approve() opens an ApproveDialog, and that dialog's OK event comes back through actionPerformed
 * to doapprove.
 */
package com.callebex.npbusi.sales.bms_sa_doc;

import com.callebex.np.anyprint.Printplan;
import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.npbusi.saHelper.CheckHelper;
import com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_app_rejected_hov.Bms_chose_order_hov;
import com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_app_rejected_hov.Bms_chose_xd_order_hov;
import com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_app_rejected_hov.Bms_sales_app_rejected_hov;
import com.callebex.npx.mde.CMdeModelAp;
import com.callebex.npx.ste.Apinfo;
import com.callebex.pubsrv.ApproveDialog;
import com.callebex.pubsrv.Entrychose;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.NptrDBHelper;
import com.callebex.pubsrv.ObjectUtils;
import com.callebex.pubsrv.hov.bms_tr_pos_hov.Bms_tr_pos_hov;
import com.callebex.zx.dialog.ListSetDialog;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.log4j.Category;

/**
 * 销售发货单管理
 */

public class Bms_sales_mde extends CMdeModelAp implements ActionListener{
	/**
	 * Written to only when the serial-number capture branch of on_actionPerformed catches an
	 * exception.
	 */
	private static Category logger = Category.getInstance(Bms_sales_mde.class);
	/**
	 * Created by approve() and read by actionPerformed and doapprove, so those two rely on approve
	 * having opened the dialog first.
	 */
	ApproveDialog dialog ;
	/**
	 * Holds the current user's entry; the constructor fills it and the unit-switch command
	 * refreshes it. Several queries put it straight into SQL text.
	 */
	String entryid = "";
	String entryname = "";
	/**
	 * A system parameter for the current entry. It is loaded in the constructor and loaded again
	 * after a successful unit switch, so it follows entryid.
	 */
	protected String nosapriceinfo = "";
	
	/**
	 * @return entryid
	 */
	public String getEntryid() {
		return entryid;
	}
	/**
	 * @param entryid 要设置的 entryid
	 */
	public void setEntryid(String entryid) {
		this.entryid = entryid;
	}
	/**
	 * @return entryname
	 */
	public String getEntryname() {
		return entryname;
	}
	/**
	 * @param entryname 要设置的 entryname
	 */
	public void setEntryname(String entryname) {
		this.entryname = entryname;
	}
	
	/**
	 * The base constructor runs first. When the code runs on the server with debug 0, the method
	 * returns early, so entryid, entryname and nosapriceinfo stay "".
	 */
	public Bms_sales_mde(CFrame parentFrame,String istitle)
	{
		super(parentFrame, istitle);
		if(DefaultNPParam.runonserver && DefaultNPParam.debug == 0)
			return;
		setResetbeforenew(true);	
		setEntryid(ClientUserManager.getCurrentUser().getEntryid());
		setEntryname(ClientUserManager.getCurrentUser().getEntryname());
		// Uses the entryid set just above, so this line has to come after setEntryid.
		nosapriceinfo = NpbusiDBHelper.getSysParaConfig(entryid, "nosapriceinfo");
	}
	/**
	 * The base class calls this factory. Passing this lets the master model reach this controller.
	 */
	protected CMasterModel createMastermodel() {
			return new Bms_sales_master(frame, this);
	}
	protected CDetailModel createDetailmodel() {
			return new Bms_sales_detail(frame, this);
	}
	/**
	 * The master and the detail both link on salesid, so the detail rows shown are those whose
	 * salesid equals the current master row's salesid.
	 */
	@Override
	public String getMasterRelatecolname() {
			return "salesid";
	}
	@Override
	public String getDetailRelatecolname() {
			return "salesid";
	}

	/**
	 * 保存的服务器端方法
	 */
	public String getSaveCommandString() {
			return "Bms_sales_mde.销售发货单管理";
	}
	/**
	 * 检查权限属性
	 */
	public Vector<Apinfo> getParamapinfos() {
        Vector<Apinfo> v = new Vector<Apinfo>();
        v.add(new Apinfo("发货保管账集合", ""));
        v.add(new Apinfo("销售模式", ""));
        v.add(new Apinfo("配货模式", ""));
        v.add(new Apinfo("结算方式", ""));
        v.add(new Apinfo("重新下传数据至WMS", "")); //1是可以重新下传数据至WMS
        v.add(new Apinfo("准许出库配货", ""));
        v.add(new Apinfo("自动出库配货", ""));
        v.add(new Apinfo("自动出库记保管账", ""));
        v.add(new Apinfo("自动缺货登记", ""));
        v.add(new Apinfo("库存是否选择到批号、批次、货位由销售控制", ""));
        v.add(new Apinfo("库存选择到批号", ""));
        v.add(new Apinfo("库存选择到批次", ""));
        v.add(new Apinfo("库存选择到货位", ""));
        v.add(new Apinfo("库存选择到货品状态", ""));
        v.add(new Apinfo("自提允许配货", ""));
        v.add(new Apinfo("禁止审批", "1")); //1 禁止
        v.add(new Apinfo("禁止确定", "1")); //1 禁止
        v.add(new Apinfo("禁止回退确定", "")); //1 可以回退确定
        v.add(new Apinfo("禁止回退提交", "")); //1 禁止
        v.add(new Apinfo("禁止作废", "")); //1 禁止
        v.add(new Apinfo("是否提示选择老批次", "1"));
        v.add(new Apinfo("非严格控制批次限销", ""));
        v.add(new Apinfo("Hov显示价格类型", ""));
        v.add(new Apinfo("是否提示老批号", ""));
        v.add(new Apinfo("发货单确定时不生成销售结算单", ""));
        v.add(new Apinfo("采集序列号", ""));
        v.add(new Apinfo("是否业务员开票 ", ""));
        v.add(new Apinfo("大库保管账", ""));

		return v;
 	}
	@Override
	protected int on_actionPerformed(String commandString) {
 		if (commandString.equals("审批")) {
 			String apvalue = getApvalue("禁止审批");
			if("1".equals(apvalue)){
				infoMessage("提示", "没有审批权限不能审批！");
				return -1;
			}
 			else {
				approve();
				return 0;
			}
 		} 
 		else if(commandString.equals("重新下传数据至WMS")){
 			String apvalue = getApvalue("重新下传数据至WMS");
			if(!"1".equals(apvalue)){
				infoMessage("提示", "对不起，您没有执行此操作的权限！");
				return -1;
			}
			else
			again();
 		}
 		else if(commandString.equals("选择医院订单")){
 			// A hisorderid that ends in "***" blocks choosing an order again.
 			String hisorderid = getMasterModel().getItemValue(getMasterModel().getRow(), "hisorderid");
			if(hisorderid.endsWith("***")){
				warnMessage("警告", "已经选择***订单，不能再选择！");
				return -1;
			}
 			// A non-empty vendorid means an order was already chosen. Only the YES button, which
 			// equals OK_OPTION, lets the user choose again; NO and CANCEL return -1.
 			String vendorid = getMasterModel().getItemValue(getMasterModel().getRow(), "vendorid");
			if(!vendorid.equals("")){
				int j = JOptionPane.showConfirmDialog(frame, "所选总单已经选择过订单，是否重新选择", "提示信息", JOptionPane.YES_NO_CANCEL_OPTION);
				if(j != JOptionPane.OK_OPTION)
				{
					return -1;
				}
			}
 			choseorder();
 		}
 		else if(commandString.equals("确定")){
 			if("1".equals(getApvalue("禁止确定"))){
 				infoMessage("提示", "对不起，您没有执行此操作的权限！");
 				return -1;
 			}
 			try 
 			{
				// Passing true turns on the price check. If the server answers "Again", setStatus
				// may run confirm(false) again.
				confirm(true);
 				return 0;
			} catch (Exception e) {
				e.printStackTrace();
				infoMessage("提示", "确定出错!" + e.getMessage());
				return -1;
			}
 		}
 		else if(commandString.equals("回退确定")){

 			if("1".equals(getApvalue("禁止回退确定"))){ //为1 可以操作
 				unconfirm();
 				return 0;
 			}
 			else{
 				infoMessage("提示", "对不起，您没有执行此操作的权限！");
 				return -1;
 			}
 		}
 		else if(commandString.equals("作废")){
 			if("1".equals(getApvalue("禁止作废"))){
 				infoMessage("提示", "对不起，您没有执行此操作的权限！");
 				return -1;
 			}
 			else{
 				invalid();
 				return 0;
 			}
 			
 		}
 		else if(commandString.equals("切换独立单元")){
 			// The unit switch is refused while the master model has unsaved rows, because changing
 			// entry would drop them.
 			if (mastermodel.getModifiedDbmodel().getRowCount() > 0) {
				infoMessage("提示", "有尚未保存的数据，请先作保存！");
				return -1;
			} else if (Entrychose.setUserEntryInfo(frame) ) {
				setEntryid(ClientUserManager.getCurrentUser().getEntryid());
				setEntryname(ClientUserManager.getCurrentUser().getEntryname());
				// The condition "1=2" matches no rows, so this empties the grid after the entry
				// changes.
				getMasterModel().doRetrieve("1=2");
				
				nosapriceinfo = NpbusiDBHelper.getSysParaConfig(this.entryid, "nosapriceinfo");
			}
 			return 0;
 		}
 		else if(commandString.equals("回退提交")){
 			if("1".equals(getApvalue("禁止回退提交"))){
 				infoMessage("提示", "对不起，您没有执行此操作的权限！");
 				return -1;
 			}
 			else{
 				backSubmit();
 				return 0;
 			}
 			
 		}else if ("采集序列号".equals(commandString)) 
 		{
 			try
 			{
 				String 	apvalue = getApvalue("采集序列号");
 				if (!("1".equals(apvalue)) ) {
 					infoMessage("提示","对不起，您没有执行该操作的权限！");
					return -1;
 				}
				// The checks run in order: the permission value must be "1", a master row must be
				// selected and saved, exactly one detail row must be selected, the document must
				// not be formal (usestatus "1"), and the quantity must not be negative.
				int mrow=mastermodel.getRow();
				if(mrow<0){
					warnMessage("提示", "请先选择一条总单");
					return -1;
				}
				//选择未保存数据，不能采集序列号
				int dbstatus=mastermodel.getdbStatus(mrow);
				if(dbstatus!=0){
					warnMessage("提示", "单据尚未保存，请先做保存!~");
					return -1;
				}
				
				//必须选择一条且只能一条细单，才进行采集
				int drow[]=detailmodel.getTable().getSelectedRows();
				int dlen=drow.length;
				if(dlen!=1){
					warnMessage("提示", "请先选择一条细单进行采集!");
					return -1;
				}
			
		
					String satypeid=mastermodel.getItemValue(mrow, "satypeid");
					String companyid=mastermodel.getItemValue(mrow,"companyid");
					//正式状态的单据不能做采集
					String usestatus=mastermodel.getItemValue(mrow, "usestatus");
					if(usestatus.trim().equals("1")){
						//正式状态 ，不准修改序列号
						infoMessage("提示","正式状态单据不能修改序列号");
						return -1;
					}
					
						String goodsqty = detailmodel
								.getItemValue(drow[0], "goodsuseqty");
						// Refuses when the helper ranks "0" above goodsuseqty, which the message
						// states as a quantity below zero.
						if(DecimalHelper.comparaDecimal("0",goodsqty)>=1){
							infoMessage("提示","数量不能小于0");
							return -1;
						}
						//判断是否为序列号品种，为序列号品种并且所选仓库不是物流账套立过账,则可以采集
						String storageid=mastermodel.getItemValue(mrow, "storageid");
						// With no storage on the master row the command ends quietly with 0 and
						// shows no message.
						if (storageid == null || storageid.trim().length() <= 0)
							return 0;
						// Serial numbers can be captured only when the storage is not a
						// WMS-flagged account for this entry.
						boolean wmsflag = NptrDBHelper.checkWmsflag(storageid,entryid);
						if ( !wmsflag) {
								inputeSequence(companyid,satypeid,drow[0],goodsqty);
								return 0;
						}
						else {
							infoMessage("提示","物流保管帐不能采集序列号");
								return -1;	
						}

				} 
				catch (Exception e) 
				{
					logger.error("error",e);
					errorMessage("错误", e.getMessage());
					// Exceptions here are shown and logged but return 0, not -1.
					return 0;
				}
 		}
 		else if(commandString.startsWith("DOCPRINT_") )  {
			
				// This local entryid is the entry on the selected row and hides the user's entry
				// field inside this branch.
				String customid = mastermodel.getItemValue(mastermodel.getRow(),"customid");
				String entryid = mastermodel.getItemValue(mastermodel.getRow(),"entryid");
				// Looks for a print model of type 2 tied to this customer within the row's entry.
				// Only the first row is read.
				String sql = " select a.printmodelname\n" + 
						"  from zx_printclientmodel a, pub_entry_customer b\n" + 
						" where a.clientid = b.customid\n" + 
						"   and a.entryid=b.entryid"+
						"    and b.entryid = "+entryid+
						"   and a.printmodeltype = 2 "+
						"   and a.clientid = "+customid;
				
				RemotesqlHelper sqlh = new RemotesqlHelper();
				DBTableModel model = null;
				try {
					model = sqlh.doSelect(sql, 0, 1);
					// With no customer-specific model, the plan name is the command's suffix: for
					// example "DOCPRINT_ABC" becomes "ABC.printplan", loaded from the "打印方案"
					// folder.
					if (model == null || model.getRowCount() <= 0)
					{
						String planname = commandString.replace("DOCPRINT_", "");
						String printplan = planname+ ".printplan";
						
						
						File configfile = new File("conf/"+printplan);
						Printplan printplan2 = new Printplan("","");
						printplan2.setForbidreprint(false);
						configfile = new File("打印方案/"+printplan);
						// The plan file is downloaded before it is read. The salesid of the
						// current row is the plan's only input parameter.
						Printplan.downloadPrintplan(configfile);
						printplan2.read(configfile);
						printplan2.setInputparam(mastermodel.getItemValue(mastermodel.getRow(),"salesid"));
						printplan2.getParts().prepareData();
						printplan2.sendPrinter();
						return 0;
					}
					// A customer-specific model name found in the query replaces the command
					// suffix as the plan file name.
					String printmodelname = model.getItemValue(0, "printmodelname");
					String printplan3 = printmodelname+ ".printplan";
					
					
					File configfile3 = new File("conf/"+printplan3);
					Printplan printplan4 = new Printplan("","");
					printplan4.setForbidreprint(false);
					configfile3 = new File("打印方案/"+printplan3);
					
					Printplan.downloadPrintplan(configfile3);
					printplan4.read(configfile3);
					printplan4.setInputparam(mastermodel.getItemValue(mastermodel.getRow(),"salesid"));
					printplan4.getParts().prepareData();
					printplan4.sendPrinter();
					return 0;
				}catch (Exception e) {
					e.printStackTrace();
					String errorinfo = e.getMessage();
					// A missing plan file is shown as an information message; other failures are
					// shown as print errors. Either way control goes on to super.
					if(errorinfo != null && errorinfo.contains("找不到打印方案文件")){
						infoMessage("提示",errorinfo);
					} else {
						errorMessage("错误", "打印失败:" + errorinfo);
					}
					System.err.println(entryid);
				}	
			return super.on_actionPerformed(commandString);
			
 		}
 		else if(commandString.startsWith("驳回"))
 		{
 			reject();
 			
 		}
 		else if(commandString.startsWith("销售转单补录"))
 		{
 			genDkSu();
 			
 		}
 		else if(commandString.startsWith("生成京润订单"))
 		{
 			genDkJrSu();
 		}  else if(commandString.startsWith("修改运输地址"))
 		{
 			changeTrans();
 			
 		}
 		
 		return super.on_actionPerformed(commandString);
 	}

	

	 
	 //销售发货单管理换运输地址
	 
	 private void  changeTrans()
	 {
		 if(getMasterModel().getRow() < 0)
		 {
			 warnMessage("警告", "请选择正确的单据进行单据生成!");
			 return ;
		 }
		 
		 for(int i = 0;i < getMasterModel().getRowCount();i ++)
		 {
			 int dbstatus = (int)getMasterModel().getdbStatus(i);
			 if(dbstatus != 0 )
			 {
				 warnMessage("警告", "请先保存!");
				 return ;
			 }
		 }
		 String usestatus = getMasterModel().getItemValue(getMasterModel().getRow(), "usestatus");
		 String salesid = getMasterModel().getItemValue(getMasterModel().getRow(), "salesid");
		 String customid = getMasterModel().getItemValue(getMasterModel().getRow(), "customid");
		 
		 if(!"2".equals(usestatus))
		 {
			 warnMessage("警告", "销售发货单不是临时状态，不能修改！");
			return;
		 }  
		 
      	    Bms_tr_pos_hov hov = new Bms_tr_pos_hov(true);
      	    // The picker shows only the transport positions of this customer. If it is cancelled
      	    // or returns no rows, nothing is sent.
      	    hov.setOtherwheres("COMPANYID = " + customid);
			DBTableModel result = hov.showDialog(frame, "");
			String tranposid = "";
			String tranposname = "";
			if(!ObjectUtils.isNULL(result) && result.getRowCount() > 0)
			{
				tranposid = result.getItemValue(0, "tranposid");
				tranposname = result.getItemValue(0, "tranposname");
				
		    // The server reads the commands by position: command name, then salesid, then the new
		    // tranposid.
		    ClientRequest req = new ClientRequest();
			StringCommand sc = new StringCommand(
					"Bms_sales_mde.换运输地址");

			req.addCommand(sc);
		
			req.addCommand(new StringCommand(salesid));
			 req.addCommand(new StringCommand(tranposid));
		

			ServerResponse resp = null;
			 try 
			 {

				 resp = SendHelper.sendRequest(req);
				
				 StringCommand sc2 = (StringCommand) resp.commandAt(0);
				 if (sc2.getString().startsWith("+OK"))

				 {
					
					 infoMessage("提示", "换运输地址成功！");
					 // After "+OK" the new target is copied into the row and the row is marked
					 // unchanged (dbstatus 0), so the local edit is not saved a second time.
					 getMasterModel().setItemValue(getMasterModel().getRow(), "targetposid", tranposid);
					 getMasterModel().setItemValue(getMasterModel().getRow(), "targetname", tranposname);
					 getMasterModel().setdbStatus(getMasterModel().getRow(), 0);
					 getMasterModel().tableChanged();

				 } else
				
				 {
					 errorMessage("错误", "换运输地址不成功原因:"+ sc2.getString());
				 }
			 } catch (Exception e)
			 {
				 errorMessage("错误", "换运输地址不成功原因:" + e.getMessage());
				 e.printStackTrace();
				 return;
			 }
			}
	 }
	 
	 /**
	  * Sends one server command with the salesid of a confirmed (usestatus "1") document to
	  * generate a purchase order. It only reports the result and does not refresh the grid.
	  */
	 private void  genDkJrSu()
	 {
		 if(getMasterModel().getRow() < 0)
		 {
			 warnMessage("警告", "请选择正确的单据进行单据生成!");
			 return ;
		 }
		 
		 for(int i = 0;i < getMasterModel().getRowCount();i ++)
		 {
			 int dbstatus = (int)getMasterModel().getdbStatus(i);
			 if(dbstatus != 0 )
			 {
				 warnMessage("警告", "请先保存!");
				 return ;
			 }
		 }
		 // The same guard chain as genDkSu: a selected row, all master rows saved, then usestatus
		 // "1".
		 String usestatus = getMasterModel().getItemValue(getMasterModel().getRow(), "usestatus");
		 String salesid = getMasterModel().getItemValue(getMasterModel().getRow(), "salesid");
		 if(!"1".equals(usestatus))
		 {
			 warnMessage("警告", "销售发货单不是确定状态，不能进行单据生成！");
			return;
		 }
		 
	        ClientRequest req = new ClientRequest();
			StringCommand sc = new StringCommand(
					"Bms_sales_mde.生成德康京润采购订单");

			req.addCommand(sc);
		
			req.addCommand(new StringCommand(salesid));
		

			ServerResponse resp = null;
			 try 
			 {
				 resp = SendHelper.sendRequest(req);
				 StringCommand sc2 = (StringCommand) resp.commandAt(0);
				 if (sc2.getString().startsWith("+OK"))

				 {
					 infoMessage("提示", "转单成功！");
				 } 
				 else
				 {
					 errorMessage("错误", "转单不成功原因:"+ sc2.getString());
				 }
			 }
			 catch (Exception e)
			 {
				 errorMessage("错误", "转单不成功原因:" + e.getMessage());
				 e.printStackTrace();
			 }
	 }
	 
	 //销售转单补录
	 private void  genDkSu()
	 {
		 if(getMasterModel().getRow() < 0)
		 {
			 warnMessage("警告", "请选择正确的单据进行单据生成!");
			 return ;
		 }
		 
		 for(int i = 0;i < getMasterModel().getRowCount();i ++)
		 {
			 int dbstatus = (int)getMasterModel().getdbStatus(i);
			 if(dbstatus != 0 )
			 {
				 warnMessage("警告", "请先保存!");
				 return ;
			 }
		 }
		 String usestatus = getMasterModel().getItemValue(getMasterModel().getRow(), "usestatus");
		 String salesid = getMasterModel().getItemValue(getMasterModel().getRow(), "salesid");
		 if(!"1".equals(usestatus))
		 {
			 warnMessage("警告", "销售发货单不是确定状态，不能进行单据生成！");
			return;
		 }
		 
	        ClientRequest req = new ClientRequest();
			StringCommand sc = new StringCommand(
					"Bms_sales_mde.生成德康采购订单");

			req.addCommand(sc);
		
			req.addCommand(new StringCommand(salesid));
		

			ServerResponse resp = null;
			 try 
			 {
				 resp = SendHelper.sendRequest(req);
				 StringCommand sc2 = (StringCommand) resp.commandAt(0);
				 if (sc2.getString().startsWith("+OK"))

				 {
					 infoMessage("提示", "转单成功！");
				 } 
				 else
				 {
					 errorMessage("错误", "转单不成功原因:"+ sc2.getString());
				 }
			 }
			 catch (Exception e)
			 {
				 errorMessage("错误", "转单不成功原因:" + e.getMessage());
				 e.printStackTrace();
			 }
	 }
	 
	 /**
	  * Returns "1" when the current user's entry row has a non-empty useflag. Otherwise it returns
	  * the flag passed in, and it also returns that flag if the query throws.
	  */
	 private String resolveEntryUseFlag(String flag){
		 String entryid = ClientUserManager.getCurrentUser().getEntryid();
		 String sql = "select * from pub_entry t where t.entryid = "+entryid;
		 RemotesqlHelper rh = new RemotesqlHelper();
		 DBTableModel model = null;
		 try {
			model = rh.doSelect(sql,0,1);
			String useflag = model.getItemValue(0, "useflag"); 
			if(useflag.length()>0){
				flag = "1";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		 return flag;
	 }
	 /**
	  * Links a hospital order to a formal (usestatus "1") delivery note after checking that every
	  * detail good is mapped for the customer. The server then records the vendor, order and
	  * storage.
	  */
	 private void choseorder() {
	        if(getMasterModel().getRow() < 0)
		 	{
		       warnMessage("警告", "请选择正确的单据进行审批!");
		      return;
		 	}  
	       // A row index equal to the row count is one past the last data row, so it is refused
	       // along with negative indexes.
	       if(getMasterModel().getRow() ==  getMasterModel().getDBtableModel().getRowCount())
		 	{
		       warnMessage("警告", "请选择正确的单据进行审批!");
		       return;
		 	}
	       if(!getMasterModel().getItemValue(getMasterModel().getRow(), "usestatus").equals("1")) {
	    	   warnMessage("警告","非正式状态禁止选择医院订单!");
	    	   return ;
	       }
	    	   
	       int rowCount = getDetailModel().getRowCount();
	       String string = "";
	       String customid = getMasterModel().getItemValue(getMasterModel().getRow(), "customid");
	       // The four customer ids listed here are replaced by "861" before the goods check. That
	       // replaced id is also used to filter the order picker and is sent to the server.
	       if(customid.equals("18881") || customid.equals("18882") || customid.equals("18883")|| customid.equals("18884")) {
	    	   customid = "861";
	    	   
	       }
	       for (int i = 0; i < rowCount; i++) {
	    	   String goodsid = getDetailModel().getItemValue(i, "goodsid");
	    	   String goodsname = getDetailModel().getItemValue(i, "goodsname");
	    		   
	    	   	if(CheckHelper.CheckGoods(goodsid,customid).equals("检查失败")) {
	    	   		string = string + "第" + (i + 1) + "行货品:" + goodsname + ", "+"未对照,请先对照 \n" ;
	    	   	}
	       }
	       if(!string.equals("")) {
	    	   warnMessage("警告", string);
	    	   return;
	       }
	       Bms_chose_order_hov bms_chose_order_hov = new Bms_chose_order_hov();
	       System.out.println();
	       bms_chose_order_hov.setOtherwheres("  yljgbm="+customid);
	       DBTableModel showDialog ;
	       // A null result means the picker was cancelled, and the method ends without sending
	       // anything.
	       if((showDialog = bms_chose_order_hov.showDialog(null, "选择医院订单")) == null)
	       {
	    	   return;
	       }
	           
	       boolean flag = true;
	       //查看订单中同一货品是否出现在多条细单中
	       DBTableModel xdModel = null;
	       // For the four customers listed here, the code looks for goods that appear on more than
	       // one line of the chosen order. The user must then pick which order line to use.
	       if(customid.equals("12297") || customid.equals("862")||customid.equals("18612")||customid.equals("20241")) {
	    	   String docid = showDialog.getItemValue(0, "docid");
	        	  
	    	   String xdsql = "SELECT goodsid FROM MID2ERP_OUT_DTL_V where docid = "+ docid +" and goodsid is not null GROUP BY goodsid HAVING count(1) > 1";
	    	   boolean cfFlag = false;
	    	   DBTableModel fmodel = null;
	    	   RemotesqlHelper rh = new RemotesqlHelper();
	    	   try {
	    		   fmodel = rh.doSelect(xdsql, 0, 1000);
	    	   } catch (Exception e1) {
	    		   e1.printStackTrace();
	    	   }
	        	  
	    	   StringBuffer sqlBuffer = new StringBuffer();
	    	   if(fmodel != null && fmodel.getRowCount() > 0) {
	    		   // Keeps the duplicated goodsids that also appear in this document's details.
	    		   // For example, duplicates 101 and 205 both present give "101,205" once the
	    		   // trailing comma is cut.
	    		   for(int j=0;j<rowCount;j++) {
	    			   String tmpGoodsId = getDetailModel().getItemValue(j, "goodsid");
	    			   for(int k=0;k<fmodel.getRowCount();k++) {
	    				   String goodsid2 = fmodel.getItemValue(k, "goodsid");
	    				   if(tmpGoodsId.equals(goodsid2)) {
	    					   cfFlag = true;
	    					   flag = false;
	    					   sqlBuffer.append(goodsid2).append(",");
	    				   }
	    			   }
	    		   }
	    	   }
	        	  
	    	   if(cfFlag) {
	    		   String string2 = sqlBuffer.toString();
	    		   string2 = string2.substring(0,string2.length()-1);
	        		  
	    		   Bms_chose_xd_order_hov xdhov = new Bms_chose_xd_order_hov();
	    		   xdhov.setOtherwheres("  docid="+docid+" and goodsid in("+string2+") ");
	    		   xdModel = xdhov.showDialog(null, "选择医院订单细单");
	    	   }
	       }
	          
	       String dtlid = "";
	       String goodsid3 = "";
	       if(xdModel != null && xdModel.getRowCount() >0) {
	    	   dtlid = xdModel.getItemValue(0, "dtlid");
	    	   goodsid3  = xdModel.getItemValue(0, "goodsid");
	       }
	          
	       // When duplicates were found but no order line was picked, the method stops so the
	       // server never gets an ambiguous goods match.
	       if(!flag && ("".equals(dtlid) || dtlid == null)) {
	    	   return ;
	       }
	          
	       String usestatus = showDialog.getItemValue(0, "usestatus");
	       if(usestatus.equals("正式"))
	       {
	    	   if(JOptionPane.showConfirmDialog(null, "医院订单为正式，是否确定?","确定",JOptionPane.YES_NO_OPTION)!=JOptionPane.OK_OPTION)
	    	   {
	    		   return ;
	    	   }
	       }
	       // The server reads these commands by position: vendorid, hisorderid, storageid,
	       // salesid, sutype, dtlid, goodsid, customid. dtlid and goodsid are "" when no duplicate
	       // line was picked.
	       ClientRequest clientRequest=new ClientRequest("bms_sales_mde.选择医院订单");
	       clientRequest.addCommand(new StringCommand(showDialog.getItemValue(0, "vendorid"))); //供应商id
	       clientRequest.addCommand(new StringCommand(showDialog.getItemValue(0, "hisorderid"))); //医院订单
	       clientRequest.addCommand(new StringCommand(showDialog.getItemValue(0, "storageid")));//仓库id
	       clientRequest.addCommand(new StringCommand(getMasterModel().getItemValue(getMasterModel().getRow(), "salesid"))); //传salesid
				
	       clientRequest.addCommand(new StringCommand(showDialog.getItemValue(0, "sutype")));

	       clientRequest.addCommand(new StringCommand(dtlid));
	       clientRequest.addCommand(new StringCommand(goodsid3));
				
	       clientRequest.addCommand(new StringCommand(customid));
				
	       ServerResponse resp  = null;
	       try {
	    	   resp = SendHelper.sendRequest(clientRequest); //向服务器发送请求，并获取返回；
	    	   StringCommand sc2 = (StringCommand) resp.commandAt(0);
	    	   if(sc2.getString().startsWith("+OK")) {
	    		   // On success the three order fields are copied into the master row, and
	    		   // dbstatus 0 keeps them from being saved again.
	    		   getMasterModel().setItemValue(getMasterModel().getRow(), "vendorid", showDialog.getItemValue(0, "vendorid"));
	    		   getMasterModel().setItemValue(getMasterModel().getRow(), "hisorderid", showDialog.getItemValue(0, "hisorderid"));
	    		   getMasterModel().setItemValue(getMasterModel().getRow(), "storageid", showDialog.getItemValue(0, "storageid"));
	    		   getMasterModel().setdbStatus(this.getMasterModel().getRow(),0);
	    		   infoMessage("提示", "操作成功");
	    		   return;
	    	   }
	    	   else {
	    		   infoMessage("提示", "操作失败" + sc2);
	    	   }
	       } catch (Exception e) {
	    	   e.printStackTrace();
	    	   errorMessage("错误", "不成功原因:" + e.getMessage());
	    	   // After a send failure the master model is queried again so the grid matches the
	    	   // server.
	    	   this.mastermodel.doRequery();
	       }
	 }
    /**
     * Sends a confirmed document to WMS again. The towmsflag stored on the server limits how many
     * times this can be done.
     */
    private void again() {
        if(getMasterModel().getRow() < 0)
	 	{
	       warnMessage("警告", "请选择正确的单据进行审批!");
	      return;
	 	}  
       if(getMasterModel().getRow() ==  getMasterModel().getDBtableModel().getRowCount())
	 	{
	       warnMessage("警告", "请选择正确的单据进行审批!");
	       return;
	 	}
       // The salesid comes from the table's selected row, while the guards above check getRow().
       int rows = mastermodel.getTable().getSelectedRow();
       String salesid = mastermodel.getItemValue(rows, "salesid");
       String sql = " select towmsflag from bms_sa_doc where salesid= "+salesid;
		RemotesqlHelper sqlh = new RemotesqlHelper();
		DBTableModel model = null;
		try {
			model = sqlh.doSelect(sql, 0, 1);
		} catch (Exception e1) {
			e1.printStackTrace();
			errorMessage("错误", "不成功原因:" + e1.getMessage());
			return;
		}
		// Reads row 0 of the towmsflag query with no check that a row came back.
		String towmsflag = model.getItemValue(0, "towmsflag");
       String usestatus = mastermodel.getItemValue(rows, "usestatus");
       if (!usestatus.equals("1")) {
			warnMessage("警告", "总单状态不是正式状态，不能重新下发！");
			return;
       }
       //towmsflag为2时不允许再下传
       if("2".equals(towmsflag)){
    	   warnMessage("警告", "已经下发2次了，不能重新下发！");
		   return;
       }
       String sysdate = NpbusiDBHelper.getSysdate();
		ClientRequest req = new ClientRequest();
		// The salesid and the server's date travel in one ParamCommand after the command name.
		StringCommand sc = new StringCommand("销售发货单重新下传wms");
		ParamCommand paramcmd = new ParamCommand();
		paramcmd.addParam("salesid", salesid);
		paramcmd.addParam("sysdate", sysdate);

		req.addCommand(sc);
		req.addCommand(paramcmd);
		ServerResponse resp = null;
		try 
		{
			resp = SendHelper.sendRequest(req);
			StringCommand sc2 = (StringCommand) resp.commandAt(0);
			if (sc2.getString().startsWith("+OK") )
			{
				infoMessage("提示", "重新下传成功!");
				// The master model is queried again whatever the outcome, so the grid shows the
				// server's towmsflag.
				mastermodel.doRequery();
			} else {
				
			infoMessage("提示", "确定失败或下发wms失败,原因:" + sc2);
			mastermodel.doRequery();
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage("错误", "不成功原因:" + e.getMessage());
			mastermodel.doRequery();
		}
    }
    /**
     * Rejects pending documents. The current row must be temporary (usestatus "2") and pending
     * approval (approveflag "2"), and the chosen reason is then sent for every selected master
     * row.
     */
    private void reject()
    {
        
        if(getMasterModel().getRow() < 0)
		 {
        	warnMessage("警告", "请选择正确的单据进行审批!");
		 			return;
		 }    
        if(getMasterModel().getRow() ==  getMasterModel().getDBtableModel().getRowCount())
		 {
        	warnMessage("警告", "请选择正确的单据进行审批!");
        	return;
		 }
        for(int i = 0;i < getMasterModel().getRowCount();i ++)
		 {
			 int dbstatus = (int)getMasterModel().getdbStatus(i);
			 if(dbstatus != 0 )
			 {
				warnMessage("警告", "没有保存不能审批,请先保存!");
		 			return;
			 }
		 }
        String usestatus = getMasterModel().getItemValue(getMasterModel().getRow(), "usestatus");
		 if(!"2".equals(usestatus))
		 {
			warnMessage("警告", "销售发货单不是临时状态，不能审批！");
	 			return ;
		 }
		 String approveflag = getMasterModel().getItemValue(getMasterModel().getRow(), "approveflag");
		 if(!"2".equals(approveflag))
		 {
			warnMessage("警告", "销售发货单不是待审批状态，不能审批！");
				return;
		 }
		  Bms_sales_app_rejected_hov hov = new Bms_sales_app_rejected_hov();
	      DBTableModel hovmodel = hov.showDialog(
								this.getParentFrame(), "选择驳回原因"); // 显示放大镜
		  if(hovmodel == null)
		  {
			  return;
		  }
		  // The reason is the ddlname of the first row the picker returns. Cancelling the picker
		  // returns null and sends nothing.
		  String rejectMemo=hovmodel.getItemValue(0, "ddlname");
		  DBTableModel tmpdbmodel = createRejectdbmodel(); 
		  
		  int[] selectrows = getMasterModel().getTable().getSelectedRows();
		  // Adds one row per selected master row, each carrying the same rejection reason.
		  for(int j=0;j<selectrows.length;j++)
		  {
			  String salesid = getMasterModel().getItemValue(selectrows[j], "salesid");
			  tmpdbmodel.appendRow(); //在检查数据模型中加一行
			  int row = tmpdbmodel.getRowCount();
			  tmpdbmodel.setItemValue(row-1, "salesid", salesid);
			  tmpdbmodel.setItemValue(row-1, "rejectMemo", rejectMemo);
			  
		  }  
		  ClientRequest req = new ClientRequest();
		  StringCommand sc = new StringCommand("Bms_sales_mde.审批_驳回");
		  DataCommand dcmd = new DataCommand();
		  dcmd.setDbmodel(tmpdbmodel);
		  req.addCommand(sc);
		  req.addCommand(dcmd);
		  ServerResponse resp = null;
		  try
		  {
			  resp = SendHelper.sendRequest(req);
			    StringCommand sc2 = (StringCommand) resp.commandAt(0);
			    if( sc2.getString().startsWith("+OK"))
			    {
			    	infoMessage("提示", "审批成功！");
			    	// The second response command holds the updated rows. Each one is matched back
			    	// to the master rows by salesid, which copies its rejectmemo and approveflag
			    	// and marks the row unchanged.
			    	DataCommand respdcmd = (DataCommand)resp.commandAt(1);
			    	tmpdbmodel = respdcmd.getDbmodel();
			    	   String rejectmemo="";
			    	   String salesid ="";
			    	   String appflag="";
			    	DBTableModel mdbmodel = getMasterModel().getDBtableModel();
			    	for(int r=0;r<tmpdbmodel.getRowCount();r++)
			    	   {	
				    	   rejectmemo = tmpdbmodel.getItemValue(r,"rejectmemo");
				    	   salesid = tmpdbmodel.getItemValue(r,"salesid");
				    	   appflag = tmpdbmodel.getItemValue(r,"approveflag");
				    	   for(int k=0;k<mdbmodel.getRowCount();k++)
				    	   {
					    	   String tmpsalesid = mdbmodel.getItemValue(k,"salesid");
					    	   if(tmpsalesid.equals(salesid))
					    	   {
												  			
					    		   getMasterModel().setItemValue(k,"rejectmemo",rejectmemo);
					    		   getMasterModel().setItemValue(k, "approveflag", appflag);
					    		   getMasterModel().setdbStatus(k, 0); 
					    		   getMasterModel().tableChanged();
            				
					    	   }
				    	   }
			    	   }
			    	  
			    	   return;
			    }
			    else
			    {
			    	errorMessage("错误", "审批不成功原因:" + sc2.getString());
			    }
		   }
		   catch(Exception e)
		   {
			   errorMessage("错误", "审批不成功原因:" + e.getMessage());
			   e.printStackTrace();
		   }
		   
		 
       }
       /**
        * Opens the approval dialog for a temporary (usestatus "2"), pending (approveflag "2")
        * document once the server's submit check has passed. The actual approval happens later
        * through the dialog's OK event.
        */
       private void approve()
       {
		 if(getMasterModel().getRow() < 0)
		 {
      warnMessage("警告", "请选择正确的单据进行审批!");
		 			return;
		 }    
		 if(getMasterModel().getRow() ==  getMasterModel().getDBtableModel().getRowCount())
		 {
		 			warnMessage("警告", "请选择正确的单据进行审批!");
		 			return;
		 }
		 for(int i = 0;i < getMasterModel().getRowCount();i ++)
		 {
			 int dbstatus = (int)getMasterModel().getdbStatus(i);
			 if(dbstatus != 0 )
			 {
				warnMessage("警告", "没有保存不能审批,请先保存!");
		 			return;
			 }
		 }
		 String usestatus = getMasterModel().getItemValue(getMasterModel().getRow(), "usestatus");
		 if(!"2".equals(usestatus))
		 {
				warnMessage("警告", "销售发货单不是临时状态，不能审批！");
		 			return;
		 }
		 String approveflag = getMasterModel().getItemValue(getMasterModel().getRow(), "approveflag");
		 if(!"2".equals(approveflag))
		 {
				warnMessage("警告", "销售发货单不是待审批状态，不能审批！");
				return;
		 }
		 
		 String salesid = getMasterModel().getItemValue(getMasterModel().getRow(), "salesid");
		 String commitcheckinfo = "";
		 DBTableModel model = null;
		 String approvememo = "";
		 // The memo saved at submit time is read from the first matching row with comefrom 2. If
		 // the query fails or finds nothing, it stays "".
		 String sql = " select savememo from bms_sa_approve_memo where sourceid= "+salesid + " and comefrom = 2";
		 RemotesqlHelper sqlh = new RemotesqlHelper();
		 try {
				model = sqlh.doSelect(sql, 0, 1);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		 if(model != null && model.getRowCount() > 0){
			 commitcheckinfo = model.getItemValue(0, "savememo");
		 }
		 
		 ClientRequest req = new ClientRequest();
		  StringCommand sc = new StringCommand("Bms_sales_mde.销售发货单提交");
		  DBTableModel tmpdbmodel = createCheckParamdbmodel();
		  tmpdbmodel.appendRow();
		  tmpdbmodel.setItemValue(0, "salesid", salesid);
		  // isCommit "0" is sent with the salesid. The response's row 0 carries the approvememo
		  // shown in the dialog.
		  tmpdbmodel.setItemValue(0,"isCommit","0");
		  
		  DataCommand dcmd = new DataCommand();
		  dcmd.setDbmodel(tmpdbmodel);
		  req.addCommand(sc);
		  req.addCommand(dcmd);
		  ServerResponse resp = null;
		  try
		  {
			  resp = SendHelper.sendRequest(req);
			    StringCommand sc2 = (StringCommand) resp.commandAt(0);
			    if( sc2.getString().startsWith("+OK"))
			    {
			    	DataCommand respdcmd = (DataCommand)resp.commandAt(1);
			    	tmpdbmodel = respdcmd.getDbmodel();
			    	approvememo = tmpdbmodel.getItemValue(0, "approvememo");
					//显示审批对话框
					dialog=new ApproveDialog(frame,"销售发货单审批",this);
					dialog.pack();
					// Centers the dialog on the screen: with a 1920-pixel-wide screen and a
					// 600-pixel-wide dialog, x is (1920-600)/2 = 660.
					dialog.setLocation((int) ((Toolkit.getDefaultToolkit()
							.getScreenSize().getWidth() - dialog.getWidth()) / 2),(int)((Toolkit.getDefaultToolkit()
									.getScreenSize().getHeight() - dialog.getHeight()) / 2));
					
					
					dialog.setVisible(true);
					dialog.getappcheckarea().setText(approvememo);
					dialog.getcommitcheckarea().setText(commitcheckinfo);
			    }
			    else
			    {
			    	errorMessage("错误", "审批不成功原因:" + sc2.getString());
			    }
		   }
		   catch(Exception e)
		   {
			   errorMessage("错误", "审批不成功原因:" + e.getMessage());
			   e.printStackTrace();
		   }
       }
       /**
        * Moves all selected formal documents back from confirmed. The whole request is abandoned
        * if any selected row is not formal (usestatus "1") or was not entered by hand (comefrom
        * "1").
        */
       private void  unconfirm()
       {
    	   
    		   int[] rows = mastermodel.getTable().getSelectedRows();
    	       if(rows.length == 0){
    	    	   infoMessage("提示", "请选择单据");
    	    	   return;
    	       }
    	       DBTableModel tmpdbmodel = createUnConfirmParamdbmodel();
    	       String salesid;	
    	       for(int i = 0;i < rows.length;i ++)
    			 {
    	    	   String usestatus = getMasterModel().getItemValue(rows[i], "usestatus");
    			       if(!"1".equals(usestatus))
    			       {
    			    	   warnMessage("警告", "销售发货单不是正式状态，不能回退确定！");
    			    	   return ;
    			       }
    			       String comefrom = getMasterModel().getItemValue(rows[i], "comefrom");
    			       if(!"1".equals(comefrom))
    			       {
    			    	   warnMessage("警告", "销售发货单不是手工录入，不能回退确定！");
    			    	   return ;
    			       }
    			       
    			        salesid = getMasterModel().getItemValue(rows[i], "salesid");
    			        tmpdbmodel.appendRow(); //在检查数据模型中加一行
    			        // Row i of the request matches rows[i], because every loop pass either
    			        // appends exactly one row or returns.
    			        tmpdbmodel.setItemValue(i, "salesid", salesid);
    			 }
    	       //判断是否有没有保存的
          for(int i = 0;i < getMasterModel().getRowCount();i ++)
          {
        	  int dbstatus = (int)getMasterModel().getdbStatus(i);
    		 if(dbstatus != 0 )
    		 {
    			warnMessage("警告", "没有保存不能回退确定,请先保存!");
    	 			return;
    		 }
          }
  		ClientRequest req = new ClientRequest();
  		StringCommand sc = new StringCommand("Bms_sales_mde.销售发货单回退确定");
  		DataCommand dcmd = new DataCommand();
  		dcmd.setDbmodel(tmpdbmodel);
  		req.addCommand(sc);
  		req.addCommand(dcmd);
  		setWaitCursor();
  		ServerResponse resp = null;
  		try 
  		{
  			resp = SendHelper.sendRequest(req);
  			// Positions 2 to 5 of createUnConfirmParamdbmodel are usestatus, confirmaname,
  			// confirmdate and confirmanid. setStatus copies that column range back for rows the
  			// server accepts.
  			setStatus(resp,"回退确定",2,5);
  		
  		
  		} 
  		catch (Exception e) 
  		{
  			errorMessage("错误", "回退确定不成功原因:" + e.getMessage());
  			e.printStackTrace();
  			return;
  		} 
  		finally
  		{
  			setDefaultCursor();
  		}
  		setDefaultCursor();
  		setDefaultCursor();
  		setDefaultCursor();
    	    	   }
    	   
       /**
        * Voids the selected detail lines of a formal document. A line is sent only if it is saved,
        * not tied to a confirmed settlement, has correctflag "0" and is not yet posted out of
        * stock.
        */
       private void  invalid()
       {
    	   int dbstatus;
    	   String masusestatus ;
    	   	int row = getMasterModel().getRow();
    	   		if( row < 0 || row == getMasterModel().getDBtableModel().getRowCount())
    	   		{
    	   			warnMessage("警告", "请选择正确的单据进行作废!");
    	   			return;
    	   		}
      
    	   		for(int i = 0;i < getMasterModel().getRowCount();i ++)
    	   		{
    	   			dbstatus = (int)getMasterModel().getdbStatus(i);
    		 if(dbstatus != 0 )
    		 {
				warnMessage("警告", "没有保存不能作废,请先保存!");
    	 			return;
    		 }
    	   		}
    	   		if(getDetailModel().getRow() < 0)
       	   {
       	   			warnMessage("警告", "请选择正确的单据进行作废!");
       	   			return;
       	   }
    	   		 if(getDetailModel().getRow() ==  getDetailModel().getDBtableModel().getRowCount())
       	   		{
       	   			warnMessage("警告", "请选择正确的单据进行作废!");
       	   			return;
       	   		}
    	   int dtlrows[] = getDetailModel().getTable().getSelectedRows();
    	   int rowCount = dtlrows.length;
    	   // Refused when the lead selected detail row is the table's last row.
    	   if(getDetailModel().getTable().getSelectedRow() == getDetailModel().getTable().getRowCount() -1){
   			warnMessage("警告", "选中行错误,请重新选择!!!");
   			return ;
   		}
    	   masusestatus = getMasterModel().getItemValue(row, "usestatus");
    	   
    	   // A null usestatus passes this check; any other value except "1" is refused.
    	   if (masusestatus != null && !"1".equals(masusestatus.trim())) {
				infoMessage("提示", "只有正式状态的单据才能作废");
				return;
			}
    	   // If the last selected index equals the detail row count, it is left out of the loop,
    	   // so only real data rows are voided.
    	   if(dtlrows[dtlrows.length-1] == getDetailModel().getRowCount()){
    		   rowCount -= 1;
    	   }
    	   
    	   String salesid = getMasterModel().getItemValue(row, "salesid");
    	   DBTableModel tmpdbmodel = createInvalidParamdbmodel(); 
    	   for(int j=0;j<rowCount;j++)
    	   {
    		   dbstatus = (int)getDetailModel().getdbStatus(dtlrows[j]);
    		   if(dbstatus != 0 )
    		   {
    			warnMessage("警告", "第" + (dtlrows[j] + 1) + "行细单没有保存不能作废,请先保存!");
    	 			return;
    		   }
    		   
    		   
    		   String salesdtlid = getDetailModel().getItemValue(dtlrows[j], "salesdtlid");
    		   String usestatus = "";
    		   
    		   DBTableModel model = null;
      		 // Finds the settlement document linked to this detail line. A usestatus of "1" there
      		 // stops the whole void with a message naming the line.
      		 String sql = " SELECT c.usestatus FROM bms_sa_doctoset a ,bms_sa_settle_dtl b,bms_sa_settle_doc c  WHERE a.sasettledtlid=b.sasettledtlid AND b.sasettleid=c.sasettleid AND a.salesdtlid="+salesdtlid +" ";
      		 RemotesqlHelper sqlh = new RemotesqlHelper();
      		 try {
      				model = sqlh.doSelect(sql, 0, 1);
      			} catch (Exception e1) {
      				e1.printStackTrace();
      			}
				if (model != null && model.getRowCount() > 0) {
					usestatus = model.getItemValue(0, "usestatus");
					if (usestatus.equals("1")) {  //如果已结算确认,不能作废
	    			warnMessage("警告", "第"+(dtlrows[j]+1)+"行细单已结算确认,不能作废！");		
	    			return ;
					}
					
				}
    		   
    		String correctflag = detailmodel.getItemValue(dtlrows[j], "correctflag");
    		if(!correctflag.equals("0")) {
    			warnMessage("警告", "第"+(dtlrows[j]+1)+"行细单的冲调标志不是\"正常\"状态,不能作废！");
    	 			return;
    		}
    		String stioflag = getDetailModel().getItemValue(dtlrows[j], "stioflag");
    		if("1".equals(stioflag))
    		{
    			warnMessage("警告", "第"+(dtlrows[j]+1)+"行细单已经出库记账,不能作废！");
	 			return;
    		}
		    // The request rows grow one at a time. newr is taken before appendRow, so it indexes
		    // the new row.
		    int newr = tmpdbmodel.getRowCount();
		    tmpdbmodel.appendRow();
		    tmpdbmodel.setItemValue(newr, "salesid", salesid);
		    tmpdbmodel.setItemValue(newr, "salesdtlid", salesdtlid);

    	   }
    
    	   int rtncount = tmpdbmodel.getRowCount();
    	   if(rtncount<=0)return;
    	   
    	   ClientRequest req = new ClientRequest();
    	   DataCommand dcmd = new DataCommand();
    	   dcmd.setDbmodel(tmpdbmodel);
    	   req.addCommand(new StringCommand("Bms_sales_mde.销售发货单作废"));
    	   req.addCommand(dcmd);
		 setWaitCursor();
		 ServerResponse resps = null;
		 try 
		     {
			   resps = SendHelper.sendRequest(req);
			   StringCommand sc2 = (StringCommand) resps.commandAt(0);
				String eror = "";
			   if(sc2.getString().startsWith("+OK"))
			   {
				   DataCommand respdcmd = (DataCommand)resps.commandAt(1);
				   DBTableModel dbmodel = respdcmd.getDbmodel();
				   String dtlErId = "";
				   boolean preparestatus = false;
				   // Checks every response row. If any row has preparestatus "1", the success
				   // message also asks the user to tell the warehouse. Rows whose message does not
				   // start with "+OK" are collected as failures.
				   for(int k=0;k<dbmodel.getRowCount();k++){
					   if(!preparestatus){
						   String tmptrstatus = dbmodel.getItemValue(k, "preparestatus");
						   if(tmptrstatus != null){
							   if(tmptrstatus.equals("1")){
								   preparestatus = true;
							   }
						   }
					   }
					   String message = dbmodel.getItemValue(k,"message");
					   if(!message.startsWith("+OK"))
					   {
						   eror = eror + message + "\n";
						   dtlErId = dtlErId + dbmodel.getItemValue(k,"salesdtlid") + "、";
					   }
				   }
				   if("".equals(dtlErId))
				   {
					   if(preparestatus){
	        				   infoMessage("提示","作废成功!\n库房已经配货，请立即通知库房！");
	        			   }else{
	        				   infoMessage("提示","作废成功！");
						   }
				   }else
				   infoMessage("提示", "ID为"+dtlErId.substring(0, dtlErId.length()-1)+"的细单作废失败！\n" + eror);
	        	   
			   }
			   else
			   {
				   errorMessage("错误", "作废不成功,原因:" + sc2.getString());
			   }
		     } 
		   catch (Exception e) {
					e.printStackTrace();
					errorMessage("错误", "作废不成功,原因:" + e.getMessage());
				}
		    finally
		     {
				 setDefaultCursor();
			 }
		 setDefaultCursor();
		 setDefaultCursor();
		 setDefaultCursor();	   
    	   // The master model is queried again after any outcome, including a failed send.
    	   getMasterModel().doRequery();
       }
       /**
        * Builds one request row per selected temporary (usestatus "2") document and sends it with
        * the whole master model and detail data. When checkPrice is false, which is the call
        * setStatus makes after the price prompt, rows that are not temporary are skipped instead
        * of stopping the confirm.
        */
       private void  confirm(boolean checkPrice) throws Exception
       {
    	   
    	   String entryid = ClientUserManager.getCurrentUser().getEntryid();
    	   // autokeep is a method-level variable. Once a serial-number shortfall sets it to "0",
    	   // it stays "0" for every later selected row.
    	   String autokeep = getApvalue("自动出库记保管账");
           
    	   for(int i = 0;i < getMasterModel().getRowCount();i ++)
   		 {
   			 int dbstatus = (int)getMasterModel().getdbStatus(i);
   			 if(dbstatus != 0 )
   			 {
   				warnMessage("警告", "没有保存不能确定,请先保存!");
   					return ;
   		         }
   		 }
           
           DBTableModel tmpdbmodel = createConfirmParamdbmodel(); 
   	        DBTableModel docmodel = getMasterModel().getDBtableModel();
   	        DBTableModel dtlmodel = getDetailModel().getDBtableModel();
   	   
   		 int rows[]=mastermodel.getTable().getSelectedRows();
   			 int s=0;
           for(int j=0;j<rows.length;j++)
           {
        	   // Any selected row still pending approval (approveflag "2") stops the whole
        	   // confirm, even if earlier rows passed.
        	   String approveflag = getMasterModel().getItemValue(rows[j], "approveflag");
      	       String usestatus = getMasterModel().getItemValue(rows[j], "usestatus");
      	       String satypeid = getMasterModel().getItemValue(rows[j], "satypeid");
       	       if("2".equals(approveflag))
        	   {
        	    
        	    	  warnMessage("警告","请先审批！");
        	  			return;
        	      }
        	     
        	       if(!"2".equals(usestatus))
        	       {
        	    	   
        	    	   if (checkPrice)
        	    	   {
        	    		      warnMessage("警告", "不是临时状态，不能确定！");
        	           		  return ;
        	           }
        	       } 
        	       else
        	       {
        	    	   //判断发货保管账是否立过账,没有立账时不需要做序列号的控制
						boolean confirmflag = true; // 是否允许确定
						boolean autoflag = true; // 是否允许自动出库记保管账
        	    	   	boolean gatherflag = false; //是否有未采集序列号的细单
        	    	   	boolean auto = false; //是否允许自动出保管账
        	    	   	String storageid = getMasterModel().getItemValue(rows[j],"storageid");
        	    	    boolean wmsflag = checkWmsFlag(storageid,entryid);
        	    	    
						if (!wmsflag) {
							// 没有立帐的发货单需要判断商品是否需要序列号管理
							// 取细单数据
							dtlmodel = getDetaildbmodel(rows[j]);
							if (dtlmodel != null && dtlmodel.getRowCount() > 0) {
								for (int k = 0; k < dtlmodel.getRowCount(); k++) {
									{
										String goodsid = (String) dtlmodel
												.getItemValue(k, "goodsid");
										boolean sequenceflag = NptrDBHelper
												.checkGoodsSeqFlag(goodsid,
														entryid);
										if (sequenceflag) // 说明是序列号品种
										{
											String goodsqty = (String) dtlmodel
													.getItemValue(k, "goodsqty");
											String salesdtlid = (String) dtlmodel
													.getItemValue(k, "salesdtlid");
											// Maps satypeid to the serial source type: "1" gives
											// 3, "2" gives 4, anything else 0. inputeSequence uses
											// the same mapping, so the captured serials can be
											// found again.
											int comefrom = 0;
											if (satypeid != null
													&& "1".equals(satypeid)) {
												comefrom = 3;
											}
											if (satypeid != null
													&& "2".equals(satypeid))
												comefrom = 4;
											
											
											DBTableModel dbmodellst = getExistsSequence(
													goodsid, String
															.valueOf(comefrom),
															salesdtlid);
											// dbtablemodellst是这个行,已经被采集的序列号：
								
											String existsSeqNum = String
													.valueOf(dbmodellst
															.getRowCount());
											if (existsSeqNum == null
													|| existsSeqNum
															.trim().length() == 0)
												existsSeqNum = "0";
											//数量不大于0时不能确定
											if(DecimalHelper.comparaDecimal("0",goodsqty) >=0){
								                dtlmodel.getRecordThunk(k).setSaveresult(1,String.format("第%s行数据货品数量不能为0",k+1));
								                return;

											}
											// For example, goodsqty 5 with 5 captured serials
											// passes; with 0 captured and autokeep "1" the row is
											// still confirmed with automatic stock posting off;
											// with 3 captured the confirm is refused.
											if (DecimalHelper.comparaDecimal(goodsqty,existsSeqNum) != 0) 
											{
												if("1".equals(autokeep)){
													if(DecimalHelper.comparaDecimal(existsSeqNum,"0") == 0){
								                        dtlmodel.getRecordThunk(k).setSaveresult(1,String.format("第%s行数据货品数量["+goodsqty+"]没有采集序列号,不能自动出库记账!",k+1));
								                        auto = true;
								                        confirmflag = true;
								                        gatherflag = true;
								                        autoflag = false;
														// autoflag "" together with confirmflag "1" on the
														// master row later makes setStatus report success
														// with the note that automatic posting failed for
														// lack of serial numbers.
														getMasterModel().setItemValue(rows[j], "autoflag", "");
														getMasterModel().setItemValue(rows[j], "confirmflag", "1");
													}else{
								                        dtlmodel.getRecordThunk(k).setSaveresult(1,String.format("第%s行数据货品数量["+goodsqty+"]与采集序列号数量["+existsSeqNum+"]不符,不能确定和自动出库记账!",k+1));
								                        auto = true;
								                        confirmflag = false;
								                        autoflag = false;
														getMasterModel().setItemValue(rows[j], "autoflag", "");
														getMasterModel().setItemValue(rows[j], "confirmflag", "1");
													}
												}else{
													// Without automatic posting, a line with no serials
													// only asks the user later (gatherflag); a partial
													// count blocks the confirm.
													if(DecimalHelper.comparaDecimal(existsSeqNum,"0") == 0){
														gatherflag = true;
													}else{
								                        dtlmodel.getRecordThunk(k).setSaveresult(1,String.format("第%s行数据货品数量["+goodsqty+"]与采集序列号数量["+existsSeqNum+"]不符，不能确定",k+1));
								                        confirmflag = false;
														getMasterModel().setItemValue(rows[j], "confirmflag", "1");
													}
												}
												
							               
											}
										}
									}
								}
								if (!confirmflag) {
									infoMessage("提示", "细单中有扫描的序列号个数与货品数量不一致的单据请检查");
									return;
								}
								if (gatherflag) {
									int n = JOptionPane.showConfirmDialog(null, "细单中有未采集序列号的单据，是否允许确定?", "确定", JOptionPane.YES_NO_OPTION);
									// 0 is YES_OPTION. Any other answer, including closing the
									// dialog, ends the confirm.
									if (n != 0) {
										return;
									}
								}
								
							}
							if(auto)
								autokeep = "0";
						}					           	
           	   tmpdbmodel.appendRow();
           	   String salesid = getMasterModel().getItemValue(rows[j],"salesid");
           	   // s counts only the rows actually added. For example, with rows [0,2] selected and
           	   // row 0 skipped, row 2 goes into request row 0.
           	   tmpdbmodel.setItemValue(s, "salesid", salesid);
           	   //配货模式
           	   String allowfix = getApvalue("准许出库配货");
           	   tmpdbmodel.setItemValue(s, "allowfix",allowfix);
           	   String autofix = getApvalue("自动出库配货");
           	   tmpdbmodel.setItemValue(s, "autofix",autofix);   //用于出库配货时传递的参数
           	   tmpdbmodel.setItemValue(s, "autokeep", autokeep); //自动记账参数
            	   String autofixraise = getApvalue("自提允许配货");
            	   tmpdbmodel.setItemValue(s, "autofixraise",autofixraise);   //用于出库配货时传递的参数
           	   s = s + 1 ;
        	       } // else

        	   } // for j 
           
       	DBTableModel tmodel = createsysdatemodel();
       	tmodel.appendRow();
       	tmodel.setItemValue(0, "sysdate", NpbusiDBHelper.getSysdate());
       	DataCommand dmd = new DataCommand();
       	dmd.setDbmodel(tmodel);
       	
		ClientRequest req = new ClientRequest();
		StringCommand sc = new StringCommand("Bms_sales_mde.销售发货单确定");
		DataCommand dcmd = new DataCommand();
		dcmd.setDbmodel(tmpdbmodel);
		
		 DataCommand dcmdoc = new DataCommand();
		 dcmdoc.setDbmodel(docmodel);            
       	 DataCommand dcmdtl = new DataCommand();
       	 dcmdtl.setDbmodel(dtlmodel);
       	 
		// The server reads the commands by position: name, confirm parameters, full master model,
		// detail model, checkPrice as "true" or "false", then the sysdate model.
		req.addCommand(sc);
		req.addCommand(dcmd);
		 req.addCommand(dcmdoc);
       req.addCommand(dcmdtl);		
      req.addCommand(new StringCommand(String.valueOf(checkPrice)));
      req.addCommand(dmd);
		
		setWaitCursor();
		 ServerResponse resp = null;
		 try 
		 {
			 resp = SendHelper.sendRequest(req);
			 // Positions 4 to 8 of createConfirmParamdbmodel are usestatus, confirmaname,
			 // confirmdate, confirmanid and approveflag. These are copied back for rows the server
			 // accepts.
			 setStatus(resp,"确定",4,8); // 状态在返回的行的4到8列之间
			 // 刷新数据
				getMasterModel().doRequery();
		 } catch (Exception e) {
				errorMessage("错误", "确定不成功原因:" + e.getMessage());
				e.printStackTrace();
				return;
			} 
	        finally
	        {
					setDefaultCursor();
			}
					setDefaultCursor();
					setDefaultCursor();
					setDefaultCursor();
	

       }
       
       /**
        * A one-column date model that carries the server date with the confirm request.
        */
       static DBTableModel createsysdatemodel() {
   		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();

   		DBColumnDisplayInfo col = new DBColumnDisplayInfo("sysdate", "date");
   		cols.add(col);
   		return new DBTableModel(cols);
       }
       
   	/**
   	 * 检查发货保管账是否立过账 
   	 * @param storageid
   	 * @param entryid2
   	 * @return true 立过账，false 未立账
   	 */
   	private boolean checkWmsFlag(String storageid, String entryid2) {
   		String sql = null ;
   		RemotesqlHelper rh = null ; 
   		DBTableModel model = null ; 
   		 sql = "select a.* from bms_st_def a  where nvl(a.wmsflag,0) = 1 and a.storageid =" + storageid + " and a.entryid=" +entryid2;
   		rh = new RemotesqlHelper();
   		try 
   		{
   			model = rh.doSelect(sql, 0, 1);
   			
   			if (model == null || model.getRowCount() <= 0)
   				return false;
   			return true;
   		} 
   		catch (Exception e) 
   		{
   			e.printStackTrace();
   			return false ;
   		}
   	}
   	 //审批提交时调用
		@Override
		public void actionPerformed(ActionEvent arg0) {
				
		            // The approve and back-commit boxes are tested one after the other, so each
		            // one that is selected sends its own request. The no-approval choice sends
		            // nothing. The event is always passed on to super.
		            if (arg0.getActionCommand().equals("diglog-ok")) 
		            {

						if (dialog.getappacross().isSelected()) {
							doapprove(true);
						}
						if (dialog.getbackcommit().isSelected()) {
							doapprove(false);
						}
						if (dialog.getnoapp().isSelected()) {

						}

					} 
		            
				super.actionPerformed(arg0);
					
			}
		  /**
		   * Sends the approval decision for the current master row with the dialog's memos. flag
		   * true sends approve "1", false sends "0", and setStatus copies positions 4 to 8 back.
		   */
		  private void doapprove(boolean flag) {

				String appmemo = dialog.getappmemoarea().getText();
				String checkmemo = dialog.getappcheckarea().getText();
				String salesid = getMasterModel().getItemValue(
						getMasterModel().getRow(), "salesid");
				
				String appflag = "0";
				if (flag)
					appflag = "1";

				StringCommand sc = new StringCommand("Bms_sales_mde.销售发货单审批");
				ClientRequest req = new ClientRequest();
				DBTableModel tmpdbmodel = createApproveParamdbmodel(); // 创建审批条件内存表
				tmpdbmodel.appendRow();
				tmpdbmodel.setItemValue(0, "salesid", salesid);
				tmpdbmodel.setItemValue(0, "approve", appflag);
				tmpdbmodel.setItemValue(0, "approvememo", appmemo);
				tmpdbmodel.setItemValue(0, "appcheckinfo", checkmemo);
				DataCommand dcmd = new DataCommand();
				dcmd.setDbmodel(tmpdbmodel);

				req.addCommand(sc);
				req.addCommand(dcmd);
				setWaitCursor();
				ServerResponse resp = null;
				try {
					resp = SendHelper.sendRequest(req); // 向服务器发送请求，并获取返回；
					setStatus(resp,"审批",4,8);

				} catch (Exception e) {
					errorMessage("错误", "审批不成功原因:" + e.getMessage());
					e.printStackTrace();
					return;
				} finally {
					setDefaultCursor();
				}
				setDefaultCursor();
				setDefaultCursor();
				setDefaultCursor();

			
		}
		  /**
		   * Applies a per-row server reply to the master model. An overall "+OK" command only
		   * shows a success message. Any other command, including "Again", is first read as
		   * per-row results from a DataCommand at position 0, and "Again" then offers to confirm
		   * again without the price check.
		   */
		  void setStatus(ServerResponse resp, String command, int start, int end) throws Exception
			{
				String respcmd = resp.getCommand();
				if (! respcmd.startsWith("+OK")) 
				{
					DBTableModel model = getMasterModel().getDBtableModel();
					DataCommand respdcmd = (DataCommand)resp.commandAt(0);
					DBTableModel tmpdbmodel = respdcmd.getDbmodel();
					int count = tmpdbmodel.getColumnCount();

					 for(int r=0;r<tmpdbmodel.getRowCount();r++)
			    	  {	
			    		  // Each returned row is matched to the first master row with the same
			    		  // salesid, and the loop breaks after that match.
			    		  String salesid = tmpdbmodel.getItemValue(r, "salesid");
			    		  String message = tmpdbmodel.getItemValue(r, "message");
			    		  for(int j=0;j<model.getRowCount();j++) 
			    		  {
			    			  String tmpsalesid = model.getItemValue(j, "salesid");   //比对销售id号
			    			  if(tmpsalesid.equals(salesid))
			    			  {
			    				  if(message.startsWith("+OK"))
			    				  {
			    					  // Copies column positions start through end, but no further
			    					  // than the returned column count. For example, start 4, end
			    					  // 8 and 6 columns copies only positions 4 and 5.
			    					  for(int i= start;i<=end && i < count;i++)
					    			  {
			    						
					    				  String colname = tmpdbmodel.getColumnDBName(i);
					    				  model.setItemValue(j, colname, tmpdbmodel.getItemValue(r, colname));
					    				  // After a back-confirm, the approver, date and memo are
					    				  // cleared and approveflag is set to "0", so the document
					    				  // has to be approved again.
					    				  if(command.equals("回退确定"))
					    				  {
												model.setItemValue(j, "approvemanid", "");
												model.setItemValue(j, "approvedate", "");
												model.setItemValue(j, "approvememo", "");
												model.setItemValue(j, "approveflag", "0");
					    				  }
					    			  }
					    			  
					    	     	  String autoflag = model.getItemValue(j, "autoflag");
					    	     	  String confirmflag = model.getItemValue(j, "confirmflag");
					    	     	  if("".equals(autoflag) && "1".equals(confirmflag)){
					    	     		  
					    	     		model.setdbStatus(j, 0);
						    			// 设置保存结果
										model.getRecordThunk(j).setSaveresult(
												0,command + "成功," + "由细单没有采集序列号自动出库记账失败");

					    	     	  }else{
							    		  	model.setdbStatus(j, 0);
							    			// 设置保存结果
											model.getRecordThunk(j).setSaveresult(
													0, command + "成功");
					    	     	  }
			    				  }
			    				  else if(message.startsWith("-ERROR"))
			    				  {
			    					  //原数据状态不动，设置结果为错误
			    					  model.getRecordThunk(j).setSaveresult(1, message);  //不往数据库中写值，只记录一个消息到结果列
			    				  }
			    				  else if(message.startsWith("-INFO"))   //返回失败的原因
			    				  {
			    					  for(int i= start;i<=end && i < count;i++)
					    			  {
					    		
					    				  String colname = tmpdbmodel.getColumnDBName(i);
					    				  model.setItemValue(j, colname, tmpdbmodel.getItemValue(r, colname));
					    			  }
			    					  model.setdbStatus(j, 0); // 设置缺省状态，确定失败
			    		    		   model.getRecordThunk(j).setSaveresult(1, message);  //不往数据库中写值，只记录一个消息到结果列
			    					  
			    				  }
			    				  // "+OK1" on confirm replaces the success text with a note that a
			    				  // gift issue document was created.
			    				  if((command.equals("确定")) && (message.startsWith("+OK1")))   //返回+OK1，表示存在赠品出库单
			    				  {
			    					  model.getRecordThunk(j).setSaveresult(
													0, command + "成功!有赠品出库单生成，请注意检查!");
			    				  }
			    				  break;
			    			  }
			    		  }
			    	  }
					 getMasterModel().doRequery();
					 this.getMasterModel().tableChanged();
					 this.getDetailModel().tableChanged();
				}
				else
				{
					infoMessage("提示", "确定成功！");
					this.getMasterModel().tableChanged();
					this.getDetailModel().tableChanged();
				}
				// Runs after the per-row results, so a recursive confirm(false) sees the model
				// already queried again.
				if (respcmd.equals("Again")) { // 有差异性
					int option = JOptionPane
							.showConfirmDialog(this.frame, "销售价格应高于批发最低限价，低于国家零售价\n是否继续？");
					if (option == JOptionPane.OK_OPTION) {
						confirm(false); // 再次确定
					}

				}

			}
			
     	/**
     	 * Column layout for a submit request: salesid, message, approveflag and isCommit.
     	 */
     	static DBTableModel createCommitParamdbmodel() {

     		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();

     		DBColumnDisplayInfo col = new DBColumnDisplayInfo("salesid", "number");
     		cols.add(col);

     		col = new DBColumnDisplayInfo("message", "varchar");
     		cols.add(col);

     		col = new DBColumnDisplayInfo("approveflag", "number");
     		cols.add(col);
     		col = new DBColumnDisplayInfo("isCommit", "varchar");
     		cols.add(col);
     		return new DBTableModel(cols);
     	}
     	/**
     	 * approve() fills salesid and isCommit, and reads approvememo back from row 0 of the
     	 * reply.
     	 */
     	static DBTableModel createCheckParamdbmodel() {

     		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();

     		DBColumnDisplayInfo col = new DBColumnDisplayInfo("salesid", "number");
     		cols.add(col);

     		col = new DBColumnDisplayInfo("message", "varchar");
     		cols.add(col);

     		col = new DBColumnDisplayInfo("approvememo", "varchar");
     		cols.add(col);
     		col = new DBColumnDisplayInfo("isCommit", "varchar");
     		cols.add(col);
     		return new DBTableModel(cols);
     	}	
     	/**
     	 * Layout for doapprove. It fills salesid, approve, approvememo and appcheckinfo; the
     	 * approver columns sit at positions 4 to 8 for setStatus.
     	 */
     	static DBTableModel createApproveParamdbmodel() {

     		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();

     		DBColumnDisplayInfo col = new DBColumnDisplayInfo("salesid", "number");
     		cols.add(col);

     		col = new DBColumnDisplayInfo("message", "varchar");
     		cols.add(col);

					col = new DBColumnDisplayInfo("approve", "number");
					cols.add(col);

					col = new DBColumnDisplayInfo("appcheckinfo", "number");
					cols.add(col);

					col = new DBColumnDisplayInfo("approveflag", "number");
					cols.add(col);

					col = new DBColumnDisplayInfo("approvemanname", "varchar");
					cols.add(col);

					col = new DBColumnDisplayInfo("approvemanid", "number");
					cols.add(col);
					
					col = new DBColumnDisplayInfo("approvedate", "date");
					cols.add(col);
     		
     		col = new DBColumnDisplayInfo("approvememo", "varchar");
     		cols.add(col);
     		return new DBTableModel(cols);
     	}		
     	/**
     	 * confirm fills salesid, allowfix, autofix, autokeep and autofixraise. The server fills
     	 * the rest, and setStatus reads back positions 4 to 8.
     	 */
     	static DBTableModel createConfirmParamdbmodel() {

     		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();

     		DBColumnDisplayInfo col = new DBColumnDisplayInfo("salesid", "number");
     		cols.add(col);

     		col = new DBColumnDisplayInfo("message", "varchar");
     		cols.add(col);
         
     		col = new DBColumnDisplayInfo("autofix", "varchar");
     		cols.add(col);
     		col = new DBColumnDisplayInfo("autokeep", "varchar");
     		cols.add(col);
     		col = new DBColumnDisplayInfo("usestatus", "number");
     		cols.add(col);
     		
     		col = new DBColumnDisplayInfo("confirmaname", "varchar");
 			cols.add(col);

     		col = new DBColumnDisplayInfo("confirmdate", "date");
     		cols.add(col);
     		
     		col = new DBColumnDisplayInfo("confirmanid", "number");
     		cols.add(col);
     		
     		
     		col = new DBColumnDisplayInfo("approveflag", "number");
     		cols.add(col);
     		
     		col = new DBColumnDisplayInfo("allowfix", "number");
     		cols.add(col);
     		
     		col = new DBColumnDisplayInfo("autofixraise", "number");
     		cols.add(col);
     		
     		col = new DBColumnDisplayInfo("storageid", "number");
     		cols.add(col);
     		
     		return new DBTableModel(cols);
     	}
     	/**
     	 * Layout for the back-confirm request. Only salesid is filled on the client; positions 2
     	 * to 5 come back through setStatus.
     	 */
     	static DBTableModel createUnConfirmParamdbmodel() 
     	{
     		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();

     		DBColumnDisplayInfo col = new DBColumnDisplayInfo("salesid", "number");
     		cols.add(col);

     		col = new DBColumnDisplayInfo("message", "varchar");
     		cols.add(col);
         
     		col = new DBColumnDisplayInfo("usestatus", "number");
     		cols.add(col);
     		
     		col = new DBColumnDisplayInfo("confirmaname", "varchar");
 			cols.add(col);

     		col = new DBColumnDisplayInfo("confirmdate", "date");
     		cols.add(col);
     		
     		col = new DBColumnDisplayInfo("confirmanid", "number");
     		cols.add(col);
     		
     		return new DBTableModel(cols);
     	}
     	/**
     	 * invalid() fills salesid and salesdtlid per detail line. The reply adds message and
     	 * preparestatus for each line.
     	 */
     	static DBTableModel createInvalidParamdbmodel() 
     	{
     		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();

     		DBColumnDisplayInfo col = new DBColumnDisplayInfo("salesid", "number");
     		cols.add(col);

     		col = new DBColumnDisplayInfo("message", "varchar");
     		cols.add(col);
         
     		col = new DBColumnDisplayInfo("salesdtlid", "number");
     		cols.add(col);
     		
     		col = new DBColumnDisplayInfo("preparestatus", "number");
     		cols.add(col);
     		
     		col = new DBColumnDisplayInfo("usestatus", "number");
     		cols.add(col);
     		
     		return new DBTableModel(cols);
     	}
    	/**
    	 * reject() fills salesid and rejectMemo per selected row. The reply's approveflag, and a
    	 * rejectmemo column, are copied back into the master model.
    	 */
    	static DBTableModel createRejectdbmodel() 
    	{
    		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
    		
    		DBColumnDisplayInfo col = new DBColumnDisplayInfo("salesid", "number");
    		cols.add(col);
    		
    		col = new DBColumnDisplayInfo("rejectMemo", "varchar");
    		cols.add(col);
    		
    		col = new DBColumnDisplayInfo("approveflag", "number");
    		cols.add(col);
    		return new DBTableModel(cols);
    	}
    	/**
     	 * 检查表单有效期.并打印指定信息.
     	 * @param 当前行的企业编号,货品编号,允许的过期天数,预警天数,行
     	 * @throws Exception
     	 */
     	protected boolean chkCompanyLicense(String companyid,String goodsid,String permitoverdays,String warndays,int row)throws Exception
     	{
     		ClientRequest request = new ClientRequest();
     		ServerResponse response = null;
     		StringCommand strcmd = new StringCommand("证照管理:证照期限检查");
     		ParamCommand paramcmd = new ParamCommand();
     		StringCommand strcmdResp = null;
     	    String message = null;
     	    String chkflag = null;  
     	    boolean flag = true;
     		paramcmd.addParam("companyid", companyid);
     		paramcmd.addParam("goodsid", goodsid);
     		paramcmd.addParam("permitoverdays", permitoverdays);
     		paramcmd.addParam("warndays", warndays);
     		request.addCommand(strcmd);
     		request.addCommand(paramcmd);
     		
     		response = SendHelper.sendRequest(request);
     		strcmdResp = (StringCommand)response.commandAt(0);
     		if(strcmdResp.getString().startsWith("+OK"))
     		{
     			ParamCommand paramcmdresp = (ParamCommand) response.commandAt(1);
     			message = paramcmdresp.getValue("message");
     			chkflag = paramcmdresp.getValue("flag");
     			if(message != null && message.length() > 0)
     				infoMessage("提示", message);
     		}
     		//检查不通过时返回0
     		if(chkflag != null && chkflag.equals("0"))
     		{
     			flag =  false;
     		}
     		//有货品编号，说明是细单中的货品有效期出错
     		//没有货品编号，说明是总单中的供应商有效期出错
     		if(!flag)
     		{
     			if(goodsid == null || goodsid.length() == 0)
     			{
     				mastermodel.setItemValue(row, "customopcode", "");
     				mastermodel.setItemValue(row, "customid", "");
     				mastermodel.setItemValue(row, "customno", "");
     				mastermodel.setItemValue(row, "customname", "");
     			}
     			else
     			{
     				detailmodel.setItemValue(row, "opcode", "");
     				detailmodel.setItemValue(row, "goodsid", "");
     				detailmodel.setItemValue(row, "goodsname", "");
     				detailmodel.setItemValue(row, "goodsno", "");
     				detailmodel.setItemValue(row, "goodsunit", "");
     				detailmodel.setItemValue(row, "goodsdtlid", "");
     				detailmodel.setItemValue(row, "currencyname", "");
     				detailmodel.setItemValue(row, "factoryname", "");
     				detailmodel.setItemValue(row, "prodarea", "");
     				detailmodel.setItemValue(row, "packsize", "");
     				detailmodel.setItemValue(row, "packname", "");
     				detailmodel.setItemValue(row, "goodstype", "");
     			}
     			return false;
    		
     		}
     		return true;
     	}
     	@Override
     	public void doNew() {
     		// Commits the cell being edited so its value is in the modified model before the
     		// checks run.
     		detailmodel.commitEdit();
     		DBTableModel tmpModelnew = detailmodel.getModifiedDbmodel();
     		String unitprice; // 单价
     		String goodsuseunit; // 使用单位
     		String goodsuseqty; // 使用销量
     		String discount; // 折扣

     		int rowcount = tmpModelnew.getRowCount();
     		// Only modified detail rows are checked. The first missing price, unit, quantity or
     		// discount stops the new document with a message.
     		for (int k = 0; k < rowcount; k++) {

     			unitprice = tmpModelnew.getItemValue(k, "unitprice");
     			if (unitprice == null || "".equals(unitprice)) {
     				infoMessage("提示", "数据项‘单价’不能为空！");
     				return;
     			}

     			goodsuseunit = tmpModelnew.getItemValue(k, "goodsuseunit");
     			if (goodsuseunit == null || "".equals(goodsuseunit)) {
     				infoMessage("提示", "数据项‘使用单位’不能为空!");
     				return;
     			}
     			goodsuseqty = tmpModelnew.getItemValue(k, "goodsuseqty");
     			if (goodsuseqty == null || "".equals(goodsuseqty)) {
     				infoMessage("提示", "数据项‘使用单位数量’不能为空!");
     				return;
     			}
     			discount = tmpModelnew.getItemValue(k, "discount");
     			if (discount == null || "".equals(discount)) {
     				infoMessage("提示", "数据项‘折扣’不能为空!");
     				return;
     			}

     		}
     		super.doNew();
     	}

 		/**
 		 * Returns a submitted document to unsubmitted. The current row must be pending approval
 		 * (approveflag "2") and temporary (usestatus "2"), and the salesid is sent after the
 		 * command name.
 		 */
 		private void backSubmit()
 		{
 			 if(getMasterModel().getRow() < 0)
 			 {
 				 warnMessage("警告", "请选择正确的单据进行确定!");
 				 return;
 			 }
 			 if(getMasterModel().getRow() ==  getMasterModel().getDBtableModel().getRowCount())
 			 {
 				 warnMessage("警告", "请选择正确的单据进行确定!");
 				 return;
 			 }
 			
 			 for(int i = 0;i < getMasterModel().getRowCount();i ++)
 			 {
 				 int dbstatus = (int)getMasterModel().getdbStatus(i);
 				 if(dbstatus != 0 )
 				 {
 				
 					warnMessage("警告", "没有保存不能确定,请先保存!");
 						return;
 				 }
 			 }
 		
 			 String approveflag = getMasterModel().getItemValue(getMasterModel().getRow(), "approveflag");
 			String usestatus = getMasterModel().getItemValue(getMasterModel().getRow(), "usestatus");
 			 if(!"2".equals(approveflag))
 			 {
 				warnMessage("警告", "不是待审批状态，不能回退提交！");
 				return ;
 			 }
 			 if(!"2".equals(usestatus))
 			 {
 				warnMessage("警告", "不是临时状态，不能回退提交！");
 				return ;
 			 }
 			 
 			String salesid = getMasterModel().getItemValue(getMasterModel().getRow(), "salesid");

 			//创建ClientRequest对象、ServerResponse对象
 			ClientRequest req = new ClientRequest();
 			req.addCommand(new StringCommand("Bms_sales_mde.销售发货单管理.doBackSubmit.回退提交"));
 			req.addCommand(new StringCommand(salesid));
 			ServerResponse resp = null;

 			try {
 				resp = SendHelper.sendRequest(req);
 			} catch (Exception e) {
 				e.printStackTrace();
 				errorMessage("错误", "回退提交不成功原因:" + e.getMessage());
 				return;
 			}
 			String cmd = ((StringCommand) resp.commandAt(0)).getString();
 			// Needs the reply to be exactly "+OK", not just start with it. The row then gets
 			// approveflag "0", is marked unchanged and shows a result note.
 			if (cmd.equals("+OK")) {
 				getMasterModel()
 						.setItemValue(getMasterModel().getRow(),
 								"approveflag", "0");
 				getMasterModel().setdbStatus(getMasterModel().getRow(),
 						0);
 				getMasterModel().getDBtableModel().getRecordThunk(
 						getMasterModel().getRow()).setSaveresult(0, "回退提交完成！");
 				getMasterModel().tableChanged();
 			} else {
 				errorMessage("错误", cmd);
 			}

 		}
 		
 		/**
 		 * Lets the user pick serial numbers for one detail line. It offers the codes still
 		 * uncaptured in stock minus those already captured for this line, then sends the picked
 		 * set with source details. rgtype is the master satypeid, and errors propagate to the
 		 * caller's catch.
 		 */
 		private void inputeSequence(String companyid,String rgtype,int drow,String goodsqty) throws Exception
 		{
 			//先取需要采集的序列号：从序列号保存管理账中取未采集的序列号
 			//再取已采集的序列号：有可能一个也没有
 			String goodsid = detailmodel.getItemValue(drow,"goodsid");
			String entryid = ClientUserManager.getCurrentUser().getEntryid();
			String userid = ClientUserManager.getCurrentUser().getUserid();
			boolean rv = NptrDBHelper.checkGoodsSeqFlag(goodsid,entryid);
			if (!rv) 
			{
				infoMessage("提示","该货品不是采集序列号品种");
				return;
			}

			String storageid = detailmodel.getItemValue(drow,"storageid");
			String lotid = detailmodel.getItemValue(drow,"lotid");
			
			String salesdtlid = detailmodel.getItemValue(drow,"salesdtlid");
			int comefrom = 0;
			if (rgtype != null && "1".equals(rgtype) )
				 comefrom = 3;

			if (rgtype != null && "2".equals(rgtype) )
				comefrom = 4;
			//未采集的序列号
			DBTableModel seqCode = getSequenceCode(storageid, goodsid, lotid,String.valueOf(comefrom),entryid);
			//获取已经采集的序列号
			DBTableModel dbmodeltemp = getExistsSequence(goodsid, String.valueOf(comefrom), salesdtlid);
			DBTableModel dbmodellst = seqCode.copyStruct();
			boolean insert_dbmodeltemp = false;
			// Compares the trimmed codes pairwise. For example, stock codes A, B, C with B already
			// captured gives an offered list of A and C.
			for(int i = 0;i < seqCode.getRowCount();i ++)
			{
				insert_dbmodeltemp = true;
				String sequencecode = seqCode.getItemValue(i, "sequencecode").trim();
				for(int j = 0;j < dbmodeltemp.getRowCount();j ++)
				{
					String sequencecode2 = dbmodeltemp.getItemValue(j, "sequencecode").trim();
					if(sequencecode.equals(sequencecode2))
					{
						insert_dbmodeltemp = false;
						break;
					}
				}
				if(insert_dbmodeltemp)
				{
					RecordTrunk rt = seqCode.getRecordThunk(i);
					dbmodellst.appendRecord(rt);
				}
			}
			
			ListSetDialog setRangeDialog = new ListSetDialog(this.getParentFrame(), dbmodeltemp, dbmodellst);
			// Rounds the quantity to 0 decimals so Integer.parseInt accepts it, for example
			// "5.000" becomes "5". It sets how many codes the dialog expects.
			goodsqty = DecimalHelper.divide(goodsqty, "1",0);
			setRangeDialog.setSeqnum(Integer.parseInt(goodsqty));
			setRangeDialog.setCremanid(userid);
			setRangeDialog.setVisible(true);
			
			if(!setRangeDialog.isOk()){
				return;
			}
			DBTableModel db =  setRangeDialog.getRemodel();
			
			ParamCommand param = new ParamCommand();
			param.addParam("lotid", lotid);//批号id
			param.addParam("inoutType", "1");
			param.addParam("goodsid", goodsid);//货品id
			param.addParam("sourceid", salesdtlid);//来源单据id
			param.addParam("sourcetype", String.valueOf(comefrom));
			param.addParam("storageid", storageid);// 仓库id
			param.addParam("memo", "销售发货单BMS_SA_DOC");//操作说明
			param.addParam("comefrom", String.valueOf(comefrom));
			DataCommand dc = new DataCommand();
 			dc.setDbmodel(db);
			//构建一个客户端请求
			ClientRequest request = new ClientRequest("Bms_sales_mde.销售发货单序列号");
			request.addCommand(param);
			request.addCommand(dc);
			ServerResponse sr = null;
			
			//send
			sr = SendHelper.sendRequest(request);

			String retMsg = ((StringCommand)sr.commandAt(0)).getString();
			
			if(retMsg!=null && retMsg.startsWith("+OK")){
				// A second reply command of "+NOTOK" means some picked codes were already taken.
				// The line is then marked as partly captured and not flagged gather "1".
				String NOTOK = ((StringCommand)sr.commandAt(1)).getString();
				if("+NOTOK".equals(NOTOK)){
					if(db.getRowCount()>0){
						infoMessage("提示","采集的序列号有已经被别人占用的，请补充采集!");
						detailmodel.getDBtableModel().getRecordThunk(drow).setSaveresult(0, "序列号采集部分成功");
					}else{
						detailmodel.getDBtableModel().getRecordThunk(drow).setSaveresult(0, "");
					}
				}else{
					if(db.getRowCount()>0){
						infoMessage("提示","序列号采集成功!");
						// A full success sets gather "1" and marks the row unchanged so that flag
						// is not saved again.
						detailmodel.setItemValue(drow, "gather", "1");
						detailmodel.setdbStatus(drow, 0);
						detailmodel.getDBtableModel().getRecordThunk(drow).setSaveresult(0, "序列号采集成功");
					}else{
						detailmodel.getDBtableModel().getRecordThunk(drow).setSaveresult(0, "");
					}
				}
			}else{
				detailmodel.getDBtableModel().getRecordThunk(drow).setSaveresult(1,retMsg);
			}
			mastermodel.tableChanged();
			detailmodel.tableChanged();

 		}
 		
 		/**
 		 * Returns the serial codes with gatheflag 0 or null for this storage, goods and lot within
 		 * the entry's storages, ordered by code. The row limit of Integer.MAX_VALUE - 1 lets it
 		 * return every match.
 		 */
 		private DBTableModel getSequenceCode(String storageid, String goodsid,
				String lotid, String comefrom, String entryid) throws Exception {
 			
 			String sql = String.format("select a.sequencecode" +
 					" from zx_storage_seq_mag a,bms_st_def b" +
					" where nvl(a.gatheflag,0)=0 and a.storageid=b.storageid and a.storageid=%s and a.goodsid=%s and a.lotid=%s and b.entryid=%s order by a.sequencecode",storageid
								,goodsid,lotid,entryid,comefrom);
			RemotesqlHelper select = new RemotesqlHelper();
			DBTableModel return_value = select.doSelect(sql, 0, Integer.MAX_VALUE - 1);
 			return return_value;
 		}

 		/**
 		 * Returns the codes already captured for one source line in the current user's entry.
 		 * confirm compares their count with the line quantity.
 		 */
 		private DBTableModel getExistsSequence(String goodsid, String sourcetype,
 				String sourceid) throws Exception {
 			String sql = String.format("select  sequencecode ,cremanid,credate" +
 					" from zx_goods_seq_tmpmag where entryid=%s and goodsid=%s and sourcetype=%s and sourceid=%s order by sequencecode",
 					ClientUserManager.getCurrentUser().getEntryid(),goodsid,sourcetype,sourceid);
 			RemotesqlHelper select = new RemotesqlHelper();
 			DBTableModel return_value = select.doSelect(sql, 0, Integer.MAX_VALUE - 1);
 			return return_value;
 		}
	}
