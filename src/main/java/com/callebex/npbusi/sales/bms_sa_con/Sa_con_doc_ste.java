/*
 * Client-side model for the sales order header grid. It limits queries to approved, active orders
 * of the user's entry unit and runs three server operations on the selected orders: sales
 * allocation, completion and execution. Each operation first checks that there are query results,
 * a real selected row and no unsaved edits. It then builds a ClientRequest from string, data and
 * param commands, sends it through SendHelper under a wait cursor, and reads a "+OK" or "-ERROR"
 * prefix from the first response command. entryid and saconmultiexec come from the current user at
 * construction and are reloaded when the entry unit is switched; allocation also reads the detail
 * grid and its selected rows from the parent frame.
 */
package com.callebex.npbusi.sales.bms_sa_con;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.DefaultNPParam;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.ste.Apinfo;
import com.callebex.npx.ste.CSteModelAp;
import com.callebex.pubsrv.Entrychose;
import com.callebex.pubsrv.NpbusiDBHelper;

import java.math.BigDecimal;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.log4j.Category;

public class Sa_con_doc_ste extends CSteModelAp{
	private Category logger = Category.getInstance(Sa_con_doc_ste.class);
	private String entryid = "";//客户端用户所属独立单元ID
	private String entryname = "";//客户端用户所属独立单元名称
	/**
	 * Holds the sales-order multi-execution setting for the current entry unit. Only "1" selects
	 * the repeat-allocation rules; any other value, including "" when running on the server,
	 * selects the single-execution rules. The value is also sent to the server with allocation and
	 * execution requests.
	 */
	protected String saconmultiexec="";//允许多次执行参数
	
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
	public Sa_con_doc_ste() {
	}
	
	public Sa_con_doc_ste(CFrame frame) {
		super(frame,"销售订单总单");
		// On the server these fields stay "", so getOtherWheres warns and returns null instead of
		// a clause.
		if(!DefaultNPParam.runonserver){
			this.setEntryid(ClientUserManager.getCurrentUser().getEntryid());
			this.setEntryname(ClientUserManager.getCurrentUser().getEntryname());	
			// The parameter is looked up for the entryid set just above, so the two setters must
			// run first.
			saconmultiexec=NpbusiDBHelper.getSysParaConfig(entryid,"saconmultiexec");
		}
	}
	public String getTablename()
	{
		return "bms_sa_con_doc_v";
	}
	
	public String getSaveCommandString()
	{return "com.callebex.npbusi.sales.Sa_con_doc_ste.保存订单总单";
	}
	
	protected String getOtherWheres(){
		String ow = super.getOtherWheres();
		String entryid = getEntryid();
		if(entryid==null||entryid.equals(""))
		{
			warnMessage("提示","当前登录的角色没有指定独立单元，不能操作！");
			return null;
		}
		// entryid is concatenated unquoted, so it must be numeric text, and the inherited clause
		// ow is appended with no separator added here. Example: entryid "5" and ow "" give "...
		// and entryid = 5".
		String s = "(approveflag =1 or approveflag =3) and usestatus = 2 and " +
				   "(comefrom = 1 or(comefrom=2 and contype=3 and storageid is not null)) and "+
				   "entryid = "+entryid+ow;
		return s;
	}
	
	/**
	 * getApvalue calls in on_actionPerformed and executeOrder look parameters up by these exact
	 * names, so renaming one here breaks that lookup.
	 */
	public Vector<Apinfo> getParamapinfos(){
		Vector paras = new Vector();
		paras.add(new Apinfo("发货保管账集合",""));
		paras.add(new Apinfo("准许出库配货",""));
		paras.add(new Apinfo("自动出库配货",""));
		paras.add(new Apinfo("自动出库记保管账",""));
		paras.add(new Apinfo("自提允许配货",""));
		paras.add(new Apinfo("库存选择到货品状态",""));
		paras.add(new Apinfo("库存自动缺货登记",""));
		paras.add(new Apinfo("证照控制",""));
		paras.add(new Apinfo("提示天数",""));
		paras.add(new Apinfo("是否在生成发货单时取消按批号批次货位分组",""));
		paras.add(new Apinfo("非严格控制批次限销",""));
		return paras;
	}
	
	/**
	 * Returns 0 for handled actions and -1 when switching the entry unit is refused because of
	 * unsaved data; any other action goes to the superclass.
	 */
	protected int on_actionPerformed(String actionname){	
		if(actionname.equals("销售分配")){
			Sa_con_doc_ste model =this;
			DBTableModel condtlmodel = ((Bms_sa_con_frame)getParentFrame()).getCondtlModel();
			// Selected detail rows are captured up front. They decide which detail rows are
			// validated, and the first one supplies the condtlid parameter.
			int selectedrow[] =((Bms_sa_con_frame)getParentFrame()).getModelCondtl().getTable().getSelectedRows();
			if(model.dbmodel.getRowCount()<=0)
				model.warnMessage("警告","请查询后，选择单据进行销售分配!");
			else{
				if(model.getTable().getSelectedRowCount()<=0)
					model.warnMessage("警告","请选择单据进行销售分配!");
				else{
					// A current row equal to the row count is the position past the last data row,
					// which falls through to the "请正确选择单据!" warning.
					if(model.getTable().getRow()!=model.dbmodel.getRowCount()){
						for(int i=0;i<model.getTable().getRowCount();i++){
							// The test does not depend on i: any pending modification in the
							// header model stops allocation.
							if(model.getModifiedDbmodel().getRowCount()>0){
								model.warnMessage("警告","没有保存不能销售分配,请先保存!");
								return 0;
							}
						}
						String clsoes = model.saconmultiexec;//允许多次执行参数
						int row= model.getRow();
					    // Repeat-allocation rules: a row may be allocated again as long as its
					    // planned quantity fits in goodsqty minus saplaceqty and, for quota goods,
					    // within allotqty.
					    if("1".equals(clsoes)){
					    	for(int i=0;i<condtlmodel.getRowCount();i++){
					    		boolean selectedflag = false;
					    		for(int m=0;m<selectedrow.length;m++){
					    			if(i==selectedrow[m]){
					    				selectedflag=true;
					    			}
					    		}
					    		if(selectedflag){
					    			String goodsqty = condtlmodel.getItemValue(i, "goodsqty");
									String saplaceqty = condtlmodel.getItemValue(i, "saplaceqty");
									String usestatus = condtlmodel.getItemValue(i, "usestatus");							
									if("1".equals(usestatus)){
										model.warnMessage("警告","订单细单第"+(i+1)+"行已完成，不允许再次分配!");
										return 0;
									}else{
										String goodsid = condtlmodel.getItemValue(i, "goodsid");
										String goodsname = condtlmodel.getItemValue(i, "goodsname");
										// One server round trip per selected detail row, using the
										// customid of the current header row. A null result, from
										// an error or an empty reply, ends the whole action.
										DBTableModel goodsdocalloted = queryGoodsAllot(goodsid,model.getItemValue(row, "customid"));//查询货品配额销售信息
										if(goodsdocalloted==null) return 0;
										String  limitedsaleflag=goodsdocalloted.getItemValue(0, "limitedsaleflag");//获取限销标志
										String allotqty=goodsdocalloted.getItemValue(0,"allotqty");//获取配额
										String newsaplaceqty=null;
										if(!(saplaceqty==null ||saplaceqty.length()==0))	
											newsaplaceqty = saplaceqty;  //已配数量
										else newsaplaceqty="0";
										String plansaplaceqty = condtlmodel.getItemValue(i, "plansaplaceqty");//本次预分配数量
										// Example: goodsqty 10 and saplaceqty 4 give 6; a
										// plansaplaceqty of 7 is rejected and 6 passes. An empty
										// saplaceqty counts as 0.
										String satisfyallotqty = DecimalHelper.sub(goodsqty,newsaplaceqty,6);//本次可分配数量
										if(DecimalHelper.toDec(plansaplaceqty).compareTo(DecimalHelper.toDec(satisfyallotqty))>0){
											model.warnMessage("警告","订单细单第"+(i+1)+"行的预分配数量过大，请检查!");
											return 0;
										}
										// The quota limit applies only when limitedsaleflag is
										// "1", with allotqty taken from row 0 of the query result.
										if("1".equals(limitedsaleflag)){//是配额销售
											if(DecimalHelper.toDec(allotqty).compareTo(DecimalHelper.toDec(plansaplaceqty))<0){
												model.infoMessage("提示","货品:"+goodsname+"为配额销售货品，当前可用配额为"+allotqty+"，\n预分配数量不得大于可用配额，请检查!");
												return 0;
											}
											model.logger.error("配额销售，预分配数量正常，为"+plansaplaceqty);
										}else{
											model.logger.error("非配额销售，预分配数量正常，为"+plansaplaceqty);
										}
									}
					    		}
					    	}
						}else{
							// Single-execution rules: the row must have no prior allocation, and
							// its planned quantity must equal the full order quantity. Example:
							// goodsqty 10 and plansaplaceqty 8 leave 2, so the row is rejected.
							for(int i=0;i<condtlmodel.getRowCount();i++){
					    		boolean selectedflag = false;
					    		for(int m=0;m<selectedrow.length;m++){
					    			if(i==selectedrow[m]){
					    				selectedflag=true;
					    			}
					    		}
					    		if(selectedflag){
					    			String saplaceqty = condtlmodel.getItemValue(i, "saplaceqty");
					    			String plansaplaceqty = condtlmodel.getItemValue(i, "plansaplaceqty");
					    			String goodsqty = condtlmodel.getItemValue(i, "goodsqty");
					    			String satisfyallotqty = DecimalHelper.sub(goodsqty,plansaplaceqty,6);//本次可分配数量
					    			String usestatus = condtlmodel.getItemValue(i, "usestatus");							
									if("1".equals(usestatus)){
										model.warnMessage("警告","订单细单第"+(i+1)+"行已完成，不允许再次分配!");
										return 0;
									}else{
										// This is a text comparison, so only identical strings
										// count as fully allocated; the numeric test below catches
										// any other positive saplaceqty.
										if(goodsqty.compareTo(saplaceqty)==0){
											model.warnMessage("警告","订单细单第"+(i+1)+"行已销售分配，不允许再次分配，不允许再次分配!");
											return 0;
										}else if(saplaceqty==null||saplaceqty.length()==0){
											saplaceqty="0";
										}
									}
									if(DecimalHelper.toDec(saplaceqty).compareTo(DecimalHelper.toDec("0"))>0){
										model.warnMessage("警告","目前不允许订单多次执行,订单细单第"+(i+1)+"行已经做过分配，请检查!");
										return 0;
									}
									if(DecimalHelper.toDec(satisfyallotqty).compareTo(new BigDecimal("0"))!=0){
										model.warnMessage("提示","目前不允许订单多次执行，订单细单第"+(i+1)+"行的预分配数量需要等于订单数量;");
										return 0;
									}
					    		}
					    	}
						}
						   // Builds one request row per selected header row carrying conid,
						   // storageid and the shortage-registration flag; the message column is
						   // left for the server.
						   int selectedno[] = model.getTable().getSelectedRows();
							int dbmodelrowcount = model.getRowCount();
							
							Vector dvector= new Vector();//定义DBTableModel的列名集合
							dvector.add(new DBColumnDisplayInfo("conid","number"));//订单主键
							dvector.add(new DBColumnDisplayInfo("message","varchar"));//消息
							dvector.add(new DBColumnDisplayInfo("sabmsstset","varchar"));//保管账点id
							dvector.add(new DBColumnDisplayInfo("bmsgmoosrecflag","number"));// 是否生成出库单记保管账
							DBTableModel dbmodel = new DBTableModel(dvector);//初始化DBTableModel类
							
							String bmsgmoosrecflag=model.getApvalue("库存自动缺货登记");
							
							for(int i=0;i<selectedno.length;i++){
								String conid = model.getItemValue(selectedno[i], "conid");
								String sabmsstset = model.getItemValue(selectedno[i], "storageid");
								// A single selected order without a storage point stops the
								// request before anything is sent, even if earlier rows were
								// valid.
								if(sabmsstset==null || sabmsstset.trim().length()<=0)
								{
									model.infoMessage("提示","没有指定保管帐不能配出货品");
									return 0;
								}
								int drow = dbmodel.getRowCount();//获得DBTableModel类的行
								dbmodel.appendRow();
								dbmodel.setItemValue(drow, "conid", conid);
								dbmodel.setItemValue(drow, "sabmsstset", sabmsstset);
								dbmodel.setItemValue(drow, "bmsgmoosrecflag", bmsgmoosrecflag);
							}
							// Holds the condtlid of the first selected detail row, or "" when none
							// is selected; it is sent as paramcondtlid.
							String conid="";
							if(selectedrow.length>0){
								conid=condtlmodel.getItemValue(selectedrow[0],"condtlid");
							}
							ClientRequest creq = new ClientRequest();
							StringCommand sc1 = new StringCommand("Bms_sa_con_mde.销售订单发货销售分配");
							DataCommand dc1 = new DataCommand();
							DataCommand dc2 = new DataCommand();
							ParamCommand pc = new ParamCommand();
							
							dc1.setDbmodel(dbmodel);
							dc2.setDbmodel(condtlmodel);
							pc.addParam("paramcondtlid", conid);
							// Commands go out in a fixed order: name, header rows, the whole
							// detail model, params, entryid, then saconmultiexec. Keep this order
							// in step with the server handler.
							creq.addCommand(sc1);
							creq.addCommand(dc1);
							creq.addCommand(dc2);
							creq.addCommand(pc);
							creq.addCommand(new StringCommand(model.getEntryid()));
							creq.addCommand(new StringCommand(model.saconmultiexec));
							model.setWaitCursor();/*鼠标指针置为等待状态*/
							try{
								ServerResponse res = SendHelper.sendRequest(creq);
								StringCommand sc = (StringCommand)res.commandAt(0);
								// On success the detail grid is requeried. An "-ERROR" reply shows
								// the text after its first colon, or the whole text when there is
								// none; any other prefix shows nothing.
								if(sc.getString().startsWith("+OK")){
									model.infoMessage("提示","销售分配成功！");
								    ((Bms_sa_con_frame)getParentFrame()).getModelCondtl().doRequery();
								}else if(sc.getString().startsWith("-ERROR")){
									int ind = sc.getString().indexOf(':');
									model.warnMessage("提示","销售分配失败："
										+sc.getString().substring(ind+1));
								}
							}catch(Exception e){
								model.errorMessage("错误",e.getMessage());
							}finally{
								model.setDefaultCursor();/*鼠标指针置回默认*/
							}
						}
					else
						  model.warnMessage("警告","请正确选择单据!");
				}
			}
			return 0;
	    }
		else  if (actionname.equals("切换独立单元"))
		{
			// Both the header model and the goods-detail model must be free of unsaved rows before
			// the unit can change.
			if(this.getModifiedDbmodel().getRowCount()>0)
			{
				this.infoMessage("提示","有尚未保存的数据，请先作保存！");
				return -1;
			 }
			/**在切换独立单元时，如果有订单细单需要保存，则不允许切换独立单元，并给予提示**/
            CSteModel goodsmodel = ((Bms_sa_con_frame)getParentFrame()).getGoodsdtlModelSte();
			if(goodsmodel.getModifiedDbmodel().getRowCount()>0){
				this.infoMessage("提示","有尚未保存的数据，请先作保存！");
				return -1;
			}
			// The unit is copied into this model and into the frame's mde model only when
			// setUserEntryInfo returns true.
			if(Entrychose.setUserEntryInfo(frame))
			{
				setEntryid(ClientUserManager.getCurrentUser().getEntryid());
				setEntryname(ClientUserManager.getCurrentUser().getEntryname());
				((Sa_con_dtl_mde)((Bms_sa_con_frame)getParentFrame()).getMdemodel()).setEntryid(ClientUserManager.getCurrentUser().getEntryid());
				((Sa_con_dtl_mde)((Bms_sa_con_frame)getParentFrame()).getMdemodel()).setEntryname(ClientUserManager.getCurrentUser().getEntryname());
				// The condition "1=2" is never true, so the grid is emptied of the previous unit's
				// orders. saconmultiexec is then reloaded for the new entryid.
				this.doRetrieve("1=2");		
				this.saconmultiexec=NpbusiDBHelper.getSysParaConfig(entryid,"saconmultiexec");
			}
			return 0;
		}
		else if(actionname.equals("订单完成")){  
			completeOrder();
			return 0;
		}else if(actionname.equals("订单执行")){  
			executeOrder();
			return 0;
		}
		else
			return super.on_actionPerformed(actionname);
	}
	
	/**
	 * 订单完成
	 */
	private void completeOrder() 
	{
		// Completes the current order after the usual selection and unsaved-data checks and an
		// OK/Cancel confirmation, then requeries on "+OK".
		Sa_con_doc_ste model =this;
		if(model.dbmodel.getRowCount()<=0){
			model.warnMessage("警告","请查询后，选择单据执行\"完成\"操作!");
			return;
		}
		else{
			if(model.getTable().getSelectedRowCount()<=0){
				model.warnMessage("警告","请选择单据执行\"完成\"操作!");
				return;
			}
			else{
				if(model.getTable().getRow()!=model.dbmodel.getRowCount()){								
					for(int i=0;i<model.getTable().getRowCount();i++){
						if(model.getModifiedDbmodel().getRowCount()>0){
							model.warnMessage("警告","没有保存不能执行\"完成\",请先保存!");
							return;
						}
					}
				}else{
					model.warnMessage("警告","请正确选择单据!");
					return;
				}
			}
		}		
	
		DBTableModel condtlModel = ((Bms_sa_con_frame)getParentFrame()).getCondtlModel();
		int i = 0;
		String isContinue= ""; //若选的行有未执行或未执行完的明细，显示提示信息
		// Scans every detail row, not only the selected ones. Any row where saplaceqty exceeds
		// accstqty, for example 5 against 3, adds the "allocated but not executed" prefix to the
		// prompt.
		for(i=0;i<condtlModel.getRowCount();i++){
			String saplaceqty = condtlModel.getItemValue(i, "saplaceqty");
			String accstqty = condtlModel.getItemValue(i, "accstqty");
			if(DecimalHelper.toDec(saplaceqty).compareTo(DecimalHelper.toDec(accstqty))>0){
				isContinue="有已分配的明细尚未执行，";
			}
		}
		String message ="";
		if(isContinue.equals("")){
			message="是否要将此订单完成？";
		}else{			
	    	message =isContinue+"是否要将此订单完成？";
		}	
		
		// Closing the dialog also returns a value other than OK_OPTION, so it cancels as well.
		int j = JOptionPane.showConfirmDialog(this.getParentFrame(), message, "提示", JOptionPane.OK_CANCEL_OPTION);
        if(j!=JOptionPane.OK_OPTION) return;

        // Only the current row's conid is sent, even when several rows are selected.
        String conid = getItemValue(getRow(),"conid");
        ClientRequest creq = new ClientRequest();
		StringCommand sc = new StringCommand("Bms_sa_con_mde.销售订单完成");
		ParamCommand pc = new ParamCommand();
		pc.addParam("conid", conid);
		creq.addCommand(sc);
		creq.addCommand(pc);
		this.setWaitCursor();/*鼠标指针置为等待状态*/
		try{
			ServerResponse res = SendHelper.sendRequest(creq);
			sc = (StringCommand)res.commandAt(0);
			if(sc.getString().startsWith("+OK")){
				this.infoMessage("提示","\"完成\"操作成功！");
				doRequery();
			}else if(sc.getString().startsWith("-ERROR")){
				int ind = sc.getString().indexOf(':');
				this.warnMessage("提示","\"完成\"操作失败："
					+sc.getString().substring(ind+1));
			}
		}catch(Exception e){
			this.errorMessage("错误",e.getMessage());
		}finally{
			this.setDefaultCursor();/*鼠标指针置回默认*/
		}
	}
	
	
	/**
	 * 查询货品配额销售信息
	 */
	private DBTableModel queryGoodsAllot(String goodsid,String customid){
		// Returns the data command at response position 1 when the reply starts with "+OK" and has
		// at least one row; otherwise it returns null. A message is shown for an empty result or
		// an exception, but not for a non-OK reply.
		ClientRequest creq = new ClientRequest();
		StringCommand sc;
		sc = new StringCommand("销售订单分配:查询货品配额销售信息");
		ParamCommand pc = new ParamCommand();
		pc.addParam("goodsid", goodsid);
		pc.addParam("customid", customid);
		creq.addCommand(sc);
		creq.addCommand(pc);
		try{
			ServerResponse res = SendHelper.sendRequest(creq);
			sc = (StringCommand)res.commandAt(0);
			if(sc.getString().startsWith("+OK")){
				DataCommand dc = null;
			    dc = (DataCommand)res.commandAt(1);
			    DBTableModel goodsdocalloted = dc.getDbmodel();
			    
			    if(goodsdocalloted!=null&&goodsdocalloted.getRowCount()>0){
			    	return goodsdocalloted;
				}else{
					this.infoMessage("提示","查询货品配额销售信息出错:"
							+sc.getString());
					return null;
				}
			}else{
				return null;
			}
		}catch(Exception e){
			e.printStackTrace();
			this.infoMessage("提示","查询货品配额销售信息出错:"
					+e.getMessage());
		}
		return null;
	}
	
	/**
	 * Sends every selected order for execution along with the delivery parameters, then reports
	 * the per-order results the server returns.
	 */
	private void executeOrder() {	
		Sa_con_doc_ste model =this;
		DBTableModel condtlModel = ((Bms_sa_con_frame)getParentFrame()).getCondtlModel();
		int selectedno[] = null;
		if(getRow()<0||(getRow()==getDBtableModel().getRowCount())){
			warnMessage("警告","请选择正确的订单进行执行!");
			return;
		}else{
			for(int i=0;i<getRowCount();i++){
				// A row counts as unsaved whenever its getdbStatus is not 0.
				if(getdbStatus(i)!=0){
					warnMessage("警告","有尚未保存的数据,请先做保存!");
					return;
				}
			}
		}
		selectedno = getTable().getSelectedRows();
		int selectedno1= selectedno.length;
		// A selection ending on the index equal to the row count is dropped. Example: selection
		// {0,1,5} with 5 rows leaves 2 orders, and the loop below uses only the first two entries.
		if(selectedno.length>0 && selectedno[selectedno.length-1] == getRowCount() ){
			selectedno1--;
		}
		if(selectedno1==0){
			warnMessage("警告","请选择正确的订单进行执行!");
			return;
		}
		int totalcount = 0;
		for(int i=0;i<condtlModel.getRowCount();i++){
			 // Counts detail rows with an allocated but unexecuted quantity. Example: saplaceqty 5
			 // and accstqty 3 give 2, which counts.
			 String unexecutedqty = DecimalHelper.sub(condtlModel.getItemValue(i, "saplaceqty"),condtlModel.getItemValue(i, "accstqty"),6);//已分配未执行的数量		
			 if(DecimalHelper.toDec(unexecutedqty).compareTo(new BigDecimal("0"))>0) totalcount++;
		}
		if(totalcount==0 ){
			model.infoMessage("提示","没有需要执行的单据，请检查是否已经分配或者分配的数量已经执行完成！");
			return;
		}
		Vector vector = new Vector();
		vector.add(new DBColumnDisplayInfo("conid","number"));
		vector.add(new DBColumnDisplayInfo("message","varchar"));
		vector.add(new DBColumnDisplayInfo("autofix","number"));
		vector.add(new DBColumnDisplayInfo("autokeep","number"));
		vector.add(new DBColumnDisplayInfo("autofixraise","number"));
		vector.add(new DBColumnDisplayInfo("allowfix","number"));
		DBTableModel dbmodel = new DBTableModel(vector);
		String autofix=model.getApvalue("自动出库配货");
		String autokeep=model.getApvalue("自动出库记保管账");
		String autofixraise=model.getApvalue("自提允许配货");
		// Here bmsgmoosrecflag holds the batch-grouping parameter, not the one read during
		// allocation, and is sent as canelNo.
		String bmsgmoosrecflag=model.getApvalue("是否在生成发货单时取消按批号批次货位分组");
		String allowfix=model.getApvalue("准许出库配货");
		
		// The same parameter values are copied into every request row; only conid varies.
		for(int n=0;n<selectedno1;n++){
			String conid = getItemValue(selectedno[n], "conid");
			int drow = dbmodel.getRowCount();//获得DBTableModel类的行
			dbmodel.appendRow();
			dbmodel.setItemValue(drow, "conid", conid);
			dbmodel.setItemValue(drow, "autofix", autofix);
			dbmodel.setItemValue(drow, "autokeep", autokeep);
			dbmodel.setItemValue(drow, "autofixraise", autofixraise);
			dbmodel.setItemValue(drow, "allowfix", allowfix);
		}
		ClientRequest creq = new ClientRequest();
		StringCommand sc1 = new StringCommand("Bms_sa_con_mde.销售订单发货订单执行");
		DataCommand dc1 = new DataCommand();
		ParamCommand pc1 =new ParamCommand();
		pc1.addParam("canelNo", bmsgmoosrecflag);
		dc1.setDbmodel(dbmodel);
		creq.addCommand(sc1);
		creq.addCommand(dc1);
		creq.addCommand(new StringCommand(getEntryid()));
		creq.addCommand(new StringCommand(saconmultiexec));
		// The param command comes last in this request, unlike the allocation request, where it
		// comes before entryid.
		creq.addCommand(pc1);
		this.setWaitCursor();/*鼠标指针置为等待状态*/
		try{
			ServerResponse res = SendHelper.sendRequest(creq);
			StringCommand sc = (StringCommand)res.commandAt(0);
			if(sc.getString().startsWith("+OK")){				
				// Response positions read: 0 is the status, 1 holds the per-order results and 3 is
				// a flag. Position 2 is not read.
				dc1 = (DataCommand)res.commandAt(1);
				DBTableModel dbmodel2 = (DBTableModel)dc1.getDbmodel();
				sc = (StringCommand)res.commandAt(3);
				String odboutstockflag=sc.getString();
				String successfulIds = "";
				String errormessage="";
				for(int i=0;i<dbmodel2.getRowCount();i++){
					String message = dbmodel2.getItemValue(i, "message");
					String warn=dbmodel2.getItemValue(i, "warn");
					// Orders whose message does not start with "+OK" are gathered into
					// successfulIds, joined by "、". Their reason is the message after its first
					// seven characters, or warn when the message is blank.
					if(!message.startsWith("+OK")){
						successfulIds += dbmodel2.getItemValue(i, "conid")+"、";
						if(message!=null&& message.trim().length()>0){
							errormessage += "\n"+message.substring(7);
						}else{
							errormessage += "\n"+warn;
						}				
					}
				}
				// An empty successfulIds means every returned row started with "+OK". A flag of
				// "1" adds a note about generated gift stock documents.
				if("".equals(successfulIds)){
					if("1".equals(odboutstockflag)){
						model.infoMessage("提示","订单执行成功！ 有赠品出入库单生成，请注意！");	
					}else{
						model.infoMessage("提示","订单执行成功！");	
					}				
			        ((Bms_sa_con_frame)model.getParentFrame()).getModelCondtl().doRequery();
				}else{				
					// Drops the trailing separator; any separator left means several ids, which
					// picks the plural wording. Example: "12、15、" becomes "12、15".
					successfulIds = successfulIds.substring(0,successfulIds.length()-1);
					if(successfulIds.indexOf("、")>=0){
						model.infoMessage("提示","ID为"+ successfulIds+"的订单执行失败,原因分别为:"+errormessage);
					}else{
						model.infoMessage("提示","ID为"+ successfulIds+"的订单执行失败,原因为:"+errormessage);
					}
				}			
			}else{
				model.errorMessage("错误","订单执行不成功,原因:"+sc.getString());
			}
		}catch(Exception e){
			model.errorMessage("错误",e.getMessage());
		}finally{
			model.setDefaultCursor();/*鼠标指针置回默认*/
		}
	

	}
	
	/**
	 * Only the agentid lookup gets its own filter: type 2, with entryid either null or the current
	 * unit, concatenated unquoted. Other fields use the inherited filter.
	 */
	public String getHovOtherWheres(int col,String fld){
		String hqlwhere = null;
		String entryid = getEntryid();
		if (fld.equals("agentid"))
		{
			hqlwhere =  "type=2 and (entryid is null or entryid="+entryid+")";
			return hqlwhere;
		}
		else return super.getHovOtherWheres(col,fld);
	}
}
