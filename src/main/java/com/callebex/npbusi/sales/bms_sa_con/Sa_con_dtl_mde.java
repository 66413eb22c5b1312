/*
 * Edits sales order detail lines as master rows and their goods lines with lot numbers as detail
 * rows, linked by condtlid, and saves them one master row at a time. The save command is routed to
 * toSave. toSave checks lot and quantity, then takes each master row with status 2. For that row
 * it sums the goods quantities that are not deleted, checks the sum against the order's allocable
 * quantity and the customer's sales quota, and sends the row with its goods lines to the server.
 * After each successful reply the goods lines are reloaded and the row's placed quantities are
 * recomputed; condocste must be set first because it supplies the customer id.
 */
package com.callebex.npbusi.sales.bms_sa_con;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.mpcsprodHelper;

import java.math.BigDecimal;

import org.apache.log4j.Category;

/**
 * 类描述:销售订单细单及货品明细主从表编辑模型
 *
 */
public class Sa_con_dtl_mde extends CMdeModel{

	private Category logger = Category.getInstance(Sa_con_dtl_mde.class);
	private String entryid ="";
	private String entryname ="";
	
	/**
	 * Document model whose current row gives customid to the quota lookup in toSave, so it must be
	 * set through setSacondocste before a save reaches that step.
	 */
	public Sa_con_doc_ste condocste = null;
	/**
	 * @param frame
	 * @param service
	 */
	public Sa_con_dtl_mde(CFrame frame, String service) {
		super(frame, service);
		//添加当前用户
		if(!DefaultNPParam.runonserver){
			// The current user is read only off the server; when running on the server, entryid
			// and entryname stay empty.
			this.setEntryid(ClientUserManager.getCurrentUser().getEntryid());
			this.setEntryname(ClientUserManager.getCurrentUser().getEntryname());
		}
	}

	protected CMasterModel createMastermodel() {
		return new Sa_con_dtl_master(this.frame, this);
	}

	protected CDetailModel createDetailmodel() {
		return new Sa_con_dtl_detail(this.frame, this);
	}

	/**
	 * Master and detail use the same column, so goods lines are grouped under a master row by
	 * condtlid.
	 */
	public String getMasterRelatecolname() {
		return "condtlid";
	}

	public String getDetailRelatecolname() {
		return "condtlid";
	}

	/**
	 * The save command is caught in on_actionPerformed, and toSave then sends its own command
	 * string rather than this one.
	 */
	public String getSaveCommandString() {
		return "Sa_con_dtl_mde.保存订单细单及货品明细";
	}

	/**
	 * @param sacondocste the sacondocste to set
	 */
	public void setSacondocste(Sa_con_doc_ste sacondocste) {
		this.condocste = sacondocste;
	}

	/**
	 * @return the sacondocste
	 */
	public Sa_con_doc_ste getSacondocste() {
		return condocste;
	}

	protected int on_actionPerformed(String command) {
		// The save command never reaches the base class; every other command does.
		if (command.equals("保存")) {
			toSave();
			
			return 0;
		}
		return super.on_actionPerformed(command);
	}
	
	/**
	 * 逐条保存新增的订单细单及其货品明细
	 */
		public void toSave(){
		
			//先检查明细数据
			int iCheck = this.getDetailModel().on_beforesave(); 
			// A result of -1 from the detail check stops the save before anything is committed or
			// sent.
			if (iCheck==-1){
				return ;
			}
			super.on_beforesave();
			DBTableModel mastermodel_db = this.getMasterModel().getDBtableModel();
			
			DBTableModel detaildbmodel = null;
				
			//是否没有需要保存的数据
			int iSetStatus = 1;
			// Edits still open in the grids are committed first so that the status and value
			// checks below see them.
			getMasterModel().commitEdit();
	
			this.getDetailModel().tableChanged();
			this.getDetailModel().commitEdit();
	
			for(int i = 0;i<mastermodel_db.getRowCount();i++){
				// Any master row with a status other than 0 counts as pending. The lot and
				// quantity check covers only the goods lines currently loaded in the detail model,
				// and only those with status 1 or 2.
				if(getMasterModel().getdbStatus(i) != 0){
							//认为有记录需要更新
							iSetStatus = 0;
							//下面判断明细批号和数量字段如果无值，则不能保存
							int iCount = 0;
							iCount = this.getDetailModel().getRowCount();
							for(int j=0; j <iCount; j++){
								//只检查状态为2或1的明细
								if (getDetailModel().getdbStatus(j) == 2 ||
										getDetailModel().getdbStatus(j) == 1){
									//判断批号不能为空
									String str = this.getDetailModel().getItemValue(j, "lotid");
									if(str == null || "".equals(str)){
									infoMessage("提示", "批号不为空！");
									return;
									}
									String dtlgoodsqtyStr = this.getDetailModel().getItemValue(j, "dtlgoodsqty");
									if (dtlgoodsqtyStr == null || "".equals(dtlgoodsqtyStr)){
										infoMessage("提示", "数量不为空！");
										return;
									}
								}
							}
						}
			}
			if (iSetStatus == 1){
					infoMessage("提示", "没有数据需要保存！");
					return;
			}
			
			for(int i = 0;i<mastermodel_db.getRowCount();i++){
				// Only rows with status 2 are sent, each in its own request, so an abort on a
				// later row leaves earlier rows already saved and reset to status 0.
				if(mastermodel_db.getdbStatus(i) == 2){
							
							//本条细单下未删除的货品明细数量合计
							String dtlqtyTotal = "0";
							ClientRequest clientrequest = new ClientRequest();
							
							StringCommand stringcommand = null ;
							stringcommand = new StringCommand("销售订单发货:货品明细保存");
							
							DataCommand datacommand_master = new DataCommand();
							DataCommand datacommand_detail = new DataCommand();
							ParamCommand paramcommand = new ParamCommand();
							
							String goodsqtyStr = mastermodel_db.getItemValue(i, "goodsqty");
							 //对应于gettabledata中的detaildbmodelmap.get(tmppkid)
							 detaildbmodel = (DBTableModel)this.detaildbmodelmap.get(this.mastermodel.getDBtableModel().getTmppkid(i ));
							 int detailrowcount = detaildbmodel.getRowCount() ;
							 
							 DBTableModel distctdbmodel = this.getDetailModel().getDBtableModel().copyStruct();
						
							 DBTableModel newdetaildbmodel = detaildbmodel;
							 
							 // A master row without goods lines is skipped here: it is neither
							 // checked nor sent.
							 if (detaildbmodel.getRowCount() != 0){
								
								distctdbmodel.appendRecord(newdetaildbmodel.getRecordThunk(0));
								DBTableModel tempdb2 = this.getDetailModel().getDBtableModel().copyStruct();
								
								/* 通过此循环，可以得到除了删除状态的货品明细数据*/
								for(int jList = newdetaildbmodel.getRowCount()-1;jList>0;jList--){
									if(newdetaildbmodel.getdbStatus(jList) != 3){
										tempdb2.appendRecord(newdetaildbmodel.getRecordThunk(jList));
									}
			    				}
								
								DBTableModel tempdb2temp = tempdb2;
								
								for(int j = 1;j<tempdb2temp.getRowCount();j++){
									tempdb2temp.getItemValue(j, "lotid");
									tempdb2temp.getItemValue(j, "batchid");
									tempdb2temp.getItemValue(j, "posid");
									tempdb2temp.getItemValue(j, "storageid");
									int k;
	                            	for(k=0;k<distctdbmodel.getRowCount();k++){
	                                	distctdbmodel.getItemValue(k, "lotid");
	                                	distctdbmodel.getItemValue(k, "batchid");
	                                	distctdbmodel.getItemValue(k, "posid");
	                                	distctdbmodel.getItemValue(k, "storageid");
	                                	distctdbmodel.getdbStatus(k);
	                           		}
	                            	if(k == distctdbmodel.getRowCount()){
	                            		distctdbmodel.appendRecord(tempdb2temp.getRecordThunk(k));
	                            	}
								}
							
								//累加未删除明细的数量
								for(int j = 0;j<detailrowcount;j++){
									String dtlgoodsqtyStr = detaildbmodel.getItemValue(j, "dtlgoodsqty");
									if(detaildbmodel.getdbStatus(j) != 3){
										dtlqtyTotal = DecimalHelper.add(dtlqtyTotal, dtlgoodsqtyStr, 6);
									}
								}
								//订单可分配数量
								String allocableQty = DecimalHelper.sub(goodsqtyStr, mastermodel_db.getItemValue(i, "accstqty"), 6);
								String goodsidStr = mastermodel_db.getItemValue(i, "goodsid");
								String goodsnameStr = mastermodel_db.getItemValue(i, "goodsname");
								int docrow = condocste.getRow();
								String customidStr = condocste.getItemValue(docrow, "customid");
								String limitedsaleflag = "0";
								String allotqty = "0";
								try {
									// Only row 0 of the quota result is read, and a failed lookup
									// aborts the whole save loop.
									DBTableModel allotqtyinfo = NpbusiDBHelper.getAllotqtyinfo(goodsidStr, customidStr);
									limitedsaleflag = allotqtyinfo.getItemValue(0, "limitedsaleflag");
									allotqty = allotqtyinfo.getItemValue(0, "allotqty");
								} catch (Exception e) {
									e.printStackTrace();
									infoMessage("提示", "查询货品可用配额时出错:" + e.getMessage());
									return;
								}
								String currententryid = ClientUserManager.getCurrentUser().getEntryid();
								// With system option prod202012 set to "1", only the quota check
								// applies; otherwise the total must first stay within
								// allocableQty.
								if ("1".equals(mpcsprodHelper.getSysProdConfig(currententryid, "prod202012"))) {
									//配额销售货品：本次增加的分配量不能超过可用配额
									if ("1".equals(limitedsaleflag)) {
										String condtlidStr = mastermodel_db.getItemValue(i, "condtlid");
										String addQty = "0";
										if (condtlidStr != null && condtlidStr.trim().length() != 0) {
											String unAllocQty = getUnallocatedQty(condtlidStr);
											if (DecimalHelper.toDec(dtlqtyTotal).compareTo(DecimalHelper.toDec(unAllocQty)) > 0) {
												addQty = DecimalHelper.sub(dtlqtyTotal, unAllocQty, 6);
											}
										} else {
											addQty = dtlqtyTotal;
										}
										if (DecimalHelper.toDec(allotqty).compareTo(DecimalHelper.toDec(addQty)) < 0) {
											infoMessage("提示", "货品" + goodsnameStr + "为配额销售货品，当前可用配额为" + allotqty
													+ "，\n本次增加的分配额为" + addQty + "已经超过了可用配额，请检查!");
											return;
										}
									}
								} else {
									// A total of 80 against an allocable 70 stops the save with a
									// warning before any request is sent.
									if (DecimalHelper.toDec(dtlqtyTotal).compareTo(DecimalHelper.toDec(allocableQty)) > 0) {
										warnMessage("警告", "货品明细数量总和不能大于订单的可分配数量!");
										return;
									}
									// Same quota rule as in the branch above.
									if ("1".equals(limitedsaleflag)) {
										String condtlidStr = mastermodel_db.getItemValue(i, "condtlid");
										String addQty = "0";
										if (condtlidStr != null && condtlidStr.trim().length() != 0) {
											String unAllocQty = getUnallocatedQty(condtlidStr);
											if (DecimalHelper.toDec(dtlqtyTotal).compareTo(DecimalHelper.toDec(unAllocQty)) > 0) {
												addQty = DecimalHelper.sub(dtlqtyTotal, unAllocQty, 6);
											}
										} else {
											addQty = dtlqtyTotal;
										}
										if (DecimalHelper.toDec(allotqty).compareTo(DecimalHelper.toDec(addQty)) < 0) {
											infoMessage("提示", "货品" + goodsnameStr + "为配额销售货品，当前可用配额为" + allotqty
													+ "，\n本次增加的分配额为" + addQty + "已经超过了可用配额，请检查!");
											return;
										}
									}
								}
			
								// The master side carries only this one row, copied into an empty
								// model of the same structure, while the detail side carries every
								// goods line of the row, deleted ones included.
								RecordTrunk masterthunk = mastermodel_db.getRecordThunk(i);
								DBTableModel savemasterdbmodel = this.mastermodel.getDBtableModel().copyStruct();
								savemasterdbmodel.appendRecord(masterthunk);
								datacommand_master.setDbmodel(savemasterdbmodel);
								datacommand_detail.setDbmodel(detaildbmodel);
	
								clientrequest.addCommand(stringcommand);
								clientrequest.addCommand(datacommand_master);
								clientrequest.addCommand(datacommand_detail);
				
								ClientUserManager.getCurrentUser().getDeptid();
								// The current user's entry id is the only parameter sent.
								paramcommand.addParam("entryid", currententryid);
				
								clientrequest.addCommand(paramcommand);
							
								try {
									ServerResponse serverresponse_shpdbmodel = SendHelper.sendRequest(clientrequest);
									stringcommand = (StringCommand) serverresponse_shpdbmodel.commandAt(0);
									// A reply starting with +OK carries saplaceqty in its second
									// command; a value below the sent total means the server
									// dropped lines that lacked sellable stock.
									if(stringcommand.getString().startsWith("+OK")){
										String saplaceqty = ((ParamCommand) serverresponse_shpdbmodel.commandAt(1)).getValue("saplaceqty");
										getMasterModel().setItemValue(i, "saplaceqty", saplaceqty);
										if (DecimalHelper.toDec(dtlqtyTotal).compareTo(DecimalHelper.toDec(saplaceqty)) > 0) {
											infoMessage("友好提示", "可销库存不足的明细信息被删除！");
										}
										//重新查询本条细单的货品明细
										int n = i;
										String condtlidStr = this.getMasterModel().getItemValue(n, "condtlid");
										// Goods lines are reloaded from bms_sa_con_goodsdtl_v so
										// the grid shows what the server kept; a non-numeric
										// condtlid throws here and ends in the failure branch.
										detaildbmodel.doRetrieve("select * from bms_sa_con_goodsdtl_v where condtlid=" + toNumericLiteral(condtlidStr), 999);
										this.detailmodel.tableChanged();
										String savedQty = "0";
										for (int j = 0; j < detaildbmodel.getRowCount(); j++) {
											savedQty = DecimalHelper.add(savedQty, detaildbmodel.getItemValue(j, "dtlgoodsqty"), 6);
										}
										String mastergoodsqty = this.mastermodel.getItemValue(i, "goodsqty");
										// plansaplaceqty is what is left to place, so goodsqty 100
										// with 60 saved gives 40; saplaceqty is then overwritten
										// with the reloaded sum instead of the server value.
										String plansaplaceqty = DecimalHelper.sub(mastergoodsqty, savedQty, 6);
										this.mastermodel.setItemValue(i, "saplaceqty", savedQty);
										this.mastermodel.setItemValue(i, "plansaplaceqty", plansaplaceqty);
										// Resetting the status to 0 keeps this row from being sent
										// again.
										this.getMasterModel().setdbStatus(i, 0);
										this.getMasterModel().tableChanged();
										continue;
									}
									// Any reply not starting with +OK stops the loop.
									infoMessage("提示", "保存失败，原因为验证库存失败！");
									return;
								}catch(Exception e){
									warnMessage("警告", "保存失败!");
									logger.error("箱号维护：货品明细保存失败", e);
									return;
								}
							}
				}
			}
			// Reached only when every status-2 row was sent successfully or skipped; the master is
			// requeried to show the stored values.
			this.mastermodel.doRequery();
			this.mastermodel.tableChanged();
			this.detailmodel.tableChanged();
		}
	
		/**
		 * 查询销售订单细单的已分配未发货数量（saplaceqty-accstqty）
		 */
		private String getUnallocatedQty(String condtlid) {
			// Returns saplaceqty minus accstqty of the stored line, so 6 and 2 give 4. It returns
			// null after a message when no row matches, and "0" when the query throws, which
			// includes a non-numeric condtlid.
			RemotesqlHelper resql = new RemotesqlHelper();
			
			String unAllocQty = "0";
			DBTableModel dbmodel;
			try {
				String sql = "select goodsid,saplaceqty,accstqty from bms_sa_con_dtl where condtlid="+toNumericLiteral(condtlid); 
				dbmodel = resql.doSelect(sql, 0, 1);
				if(dbmodel!=null && dbmodel.getRowCount()>0){
					String saplaceqty = dbmodel.getItemValue(0, "saplaceqty");
					String accstqty = dbmodel.getItemValue(0, "accstqty");
					unAllocQty = DecimalHelper.sub(saplaceqty, accstqty, 6);
				}else{
					 infoMessage("提示", "没有找到ID="+condtlid+"的销售订单细单");
					 return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return unAllocQty;
			} 
			
			return unAllocQty;
		}

		private String toNumericLiteral(String value) {
			// Rebuilding the id through BigDecimal puts only a plain numeric literal into the SQL
			// text: " 7 " becomes 7 and 1E+3 becomes 1000, while null or non-numeric input throws.
			return new BigDecimal(value.trim()).toPlainString();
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
		
		/**
		 * @see com.callebex.np.gui.mde.CMdeModel#isAllownodetail()
		 */
		protected boolean isAllownodetail() {
			// Answers true; toSave likewise passes over master rows without goods lines instead of
			// rejecting them.
			return true;
		}

	
}
