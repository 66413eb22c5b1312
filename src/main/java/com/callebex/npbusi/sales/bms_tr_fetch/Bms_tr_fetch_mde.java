/*
 * Drives a master-detail sales-return application screen: the master pane holds one document per
 * fetchid and the detail pane holds its lines, joined on the Fetchid column. Toolbar actions
 * arrive in on_actionPerformed, which checks the permission flags declared in getParamapinfos.
 * Each action then checks the selection, the save state and the status codes, packs the chosen
 * keys into a ClientRequest of StringCommand, DataCommand or ParamCommand parts, and sends it
 * through SendHelper. A call succeeds only when the first reply string starts with "+OK"; the
 * touched local rows are then patched and reset with setdbStatus(…, 0) so they do not count as
 * unsaved. The logistics notice takes two steps: actionPerformed records the button, a popup is
 * shown under it, and the chosen item re-enters on_actionPerformed.
 */
package com.callebex.npbusi.sales.bms_tr_fetch;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.SendHelper;
import com.callebex.npbusi.sales.bms_tr_fetch.tickhov.Bms_fetch_dtl_tick_hov;
import com.callebex.npx.mde.CMdeModelAp;
import com.callebex.npx.ste.Apinfo;
import com.callebex.pubsrv.Entrychose;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.bms_wf_instance_qry.Bms_wf_instance_qry_hov;
import com.callebex.pubsrv.hov.bms_st_def_hov.Bms_st_def_hov;
import com.callebex.zx.pubmethod.ZXCheckMethod;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

//销退申请
public class Bms_tr_fetch_mde extends CMdeModelAp {
	/**
	 * Entry unit in effect for this screen. The constructor seeds it from the logged-in user, and
	 * it is refreshed only after a successful "切换独立单元".
	 */
	private String entryid = "";
	private String entryname = "";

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
	 * Captures the current user's entry unit once at creation; later changes come only through the
	 * unit-switch action.
	 */
	public Bms_tr_fetch_mde(CFrame frame, String title) {
		super(frame,title);
		// 设置初始录入单元
		this.setEntryid(ClientUserManager.getCurrentUser().getEntryid());
		this.setEntryname(ClientUserManager.getCurrentUser().getEntryname());
	}

	/**
	 * Factory hooks that build the two panes; each receives this screen so it can call back into
	 * it.
	 */
	protected CMasterModel createMastermodel() {
		return new Bms_tr_fetch_master(frame,this);
	}

	protected CDetailModel createDetailmodel() {
		return new Bms_tr_fetch_detail(frame,this);
	}

	/**
	 * Master and detail use the same relation column name, so detail rows are matched to the
	 * selected master row by Fetchid.
	 */
	@Override
	public String getMasterRelatecolname() {
		return "Fetchid";
	}

	@Override
	public String getDetailRelatecolname() {
		return "Fetchid";
	}

	/**
	 * Name of the server-side handler used by the base save path.
	 */
	public String getSaveCommandString() {
		return "Bms_tr_fetch_mde.保存销退申请单";
	}
	/**
	 * Declares seven permission names, each with an empty default; on_actionPerformed reads them
	 * back through getApvalue and treats only "1" as granted.
	 */
	public Vector<Apinfo> getParamapinfos() {
		Vector<Apinfo> ap = new Vector<Apinfo>();
		String[] ay ={"确定",
				"回退确定",
				"重新下传数据至WMS",
				"作废",
				"禁止生成新批号",
				"下传物流通知权限",
				"中止"
				};
		for (int i = 0; i < ay.length; i++) {
			ap.add(new Apinfo(ay[i],""));
		}
		return ap;
	}
	//权限控制
	@Override
	protected int on_actionPerformed(String actionId) {
		if (actionId.equals("确定")){
			if (getApvalue("确定").equals("1")) {
				confrim();
				return 1;
			} else {
				infoMessage("提示", "您没有此操作权限！");
				return 0;
			}
		}else if (actionId.equals("回退确定")){
			if (getApvalue("回退确定").equals("1")) {
				unconfrim();
				return 1;
			} else {
				infoMessage("提示", "您没有此操作权限！");
				return 0;
			}
		}else if(actionId.equals("中止")){
			if (getApvalue("中止").equals("1")) {
				cancelAgiotage();
				return 1;
			} else {
				infoMessage("提示", "您没有此操作权限！");
				return 0;
			}
		}else if (actionId.equals("作废")) {
			if (getApvalue("作废").equals("1")) {
				invalid();
				return 1;
			} else {
				infoMessage("提示", "您没有此操作权限！");
				return 0;
			}
		}else if (actionId.equals("选择原销售单生成明细")){
			generateReturnDetail();
			return 1;
		}else if (actionId.equals("送审")){
			// If the parameter lookup throws, para stays "" and the submission is refused as
			// though approval were off.
			String para = "";
			//判断是否启动了审批
			try {
				para = NpbusiDBHelper.getSysParaConfig(ClientUserManager.getCurrentUser().getEntryid(),"wf1111");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(!para.equals("1")){
				this.infoMessage("提示！","请启动审批流再送审！");
				return 0;
			}
		}else if (actionId.equals("查看审批流")){
			if (getMasterModel().getRowCount() <= 0) {
				infoMessage("提示", "请选中数据行！");
			} else {
				int masterrow = getMasterModel().getRow();
				Bms_wf_instance_qry_hov bms_wf_instance_qry_hov = new Bms_wf_instance_qry_hov();
				String pkvalue = getMasterModel().getItemValue(masterrow, "FETCHID");
				// Filter for the workflow-instance lookup: instances recorded against this table,
				// key column and the selected document's key value.
				String hov_where = " TABLENAME LIKE 'BMS_TR_FETCH_DOC'  AND PKCOLNAME LIKE 'FETCHID' and PKVALUE =" + pkvalue;
				bms_wf_instance_qry_hov.showDialog(this.frame,"查看审批流",
						"TABLENAME","%",hov_where);
			}
		}else if (actionId.equals("切换独立单元")){
			// Switching unit is blocked while the master has modified rows, because the result set
			// is cleared afterwards; this branch never reaches super.
			if (this.mastermodel.getModifiedDbmodel().getRowCount() > 0) {
				this.infoMessage("提示","有尚未保存的数据，请先作保存！");
				return -1;
			}else if(Entrychose.setUserEntryInfo(frame)){
				this.setEntryid(ClientUserManager.getCurrentUser().getEntryid());
				this.setEntryname(ClientUserManager.getCurrentUser().getEntryname());
				//清空查询结果
				getMasterModel().doRetrieve("1=2");
			}
			return 0;
		}else if(actionId.equals("下传物流通知")){
			// The popup is built only when the "下传物流通知权限" flag is "1"; its two items come back
			// here as "按总单生成" and "按细单生成".
			if("1".equals(getApvalue("下传物流通知权限"))){
				JPopupMenu contextMenu = this.createMenu(this,"1");
				  // Converts the point just below the recorded button into content-pane
				  // coordinates; x is then shifted back by the button's own x. menuSource must
				  // already have been set by actionPerformed.
				  Point location = SwingUtilities.convertPoint(this.menuSource,this.menuSource.getX(),this.menuSource.getY() + this.menuSource.getHeight(), frame.getRootPane().getContentPane());
				  contextMenu.show(frame.getRootPane().getContentPane(),
						  (int)location.getX() - this.menuSource.getX(),
						  (int)location.getY());
				  return 0;
			}
			else{
				this.infoMessage("提示","你没有下传物流通知的权限！");
				return -1;
			}
		}else if (actionId.equals("按总单生成")){
			// "0" sends whole master documents and "1" sends selected detail lines; see
			// sendLogisticsNotice.
			sendLogisticsNotice("0");
		}else if(actionId.equals("按细单生成")){
			sendLogisticsNotice("1");
		}
		else if(actionId.equals("重新下传数据至WMS")){
			if(!("1".equals(getApvalue("重新下传数据至WMS")))){
				infoMessage("提示", "对不起，您没有执行此操作的权限！");
				return -1;
			}
			// A row of -1 means nothing is selected, and a row equal to the stored row count is
			// past the last record; both cases only warn.
			if (getMasterModel().getRow() < 0) {
				this.warnMessage("警告", "请选择正确的单据进行审批!");
			} else if (getMasterModel().getRow() == this.getMasterModel().getDBtableModel().getRowCount()) {
				this.warnMessage("警告", "请选择正确的单据进行审批!");
			}else{
				int row = this.mastermodel.getTable().getSelectedRow();
				String fetchid = this.mastermodel.getItemValue(row, "fetchid");
				// Reads the resend counter from the database instead of the grid, so the limit is
				// checked against the stored value.
				String sql = " select towmsflag from bms_tr_fetch_doc where fetchid= " + fetchid;
				RemotesqlHelper re = new RemotesqlHelper();
				DBTableModel dm = null;
				try {
					dm = re.doSelect(sql, 0, 1);
				} catch (Exception e) {
					e.printStackTrace();
					errorMessage("错误", e.getMessage());
					return -1;
				}
				// For example, towmsflag "2" blocks another resend, while any other value,
				// including an empty one, proceeds when usestatus is "1".
				String towmsflag = dm.getItemValue(0, "towmsflag");//下传次数标志
				String usestatus = this.mastermodel.getItemValue(row, "usestatus");//当前状态
				if(!"1".equals(usestatus)){
					this.warnMessage("警告", "总单状态不是正式状态，不能重新下发！");
				}else if("2".equals(towmsflag)){
					this.warnMessage("警告", "已经下发2次了，不能重新下发！");
				}else{
					// The request carries the method name first, then fetchid and the server date
					// as named parameters.
					String sysdate = NpbusiDBHelper.getSysdate();
					ClientRequest req = new ClientRequest();
					String remoteMethod = "销售退货单重新下传wms";
					StringCommand scmd = new StringCommand(remoteMethod);
					ParamCommand pcd = new ParamCommand();
					pcd.addParam("fetchid", fetchid);
					pcd.addParam("sysdate", sysdate);
					req.addCommand(scmd);
					req.addCommand(pcd);
					ServerResponse res = null;
					try {
						res = SendHelper.sendRequest(req);
						StringCommand cmd = (StringCommand) res.commandAt(0);
						// The master is requeried on success, on failure and on exception alike,
						// so the grid reflects server state.
						if (cmd.getString().startsWith("+OK")) {
							infoMessage("提示","重新下传成功!");
							this.mastermodel.doRequery();
						} else {
							infoMessage("提示","确定失败或下发wms失败,原因:" + cmd);
							this.mastermodel.doRequery();
						}
					} catch (Exception e) {
						e.printStackTrace();
						errorMessage("错误", "不成功原因:" + e.getMessage());
						this.mastermodel.doRequery();
					}
				}
			}
		}
		return super.on_actionPerformed(actionId);
	}
	/**
	 * Button that last fired "下传物流通知", kept so the popup can be placed under it.
	 */
	private Component menuSource=null;
	@Override
	public void actionPerformed(ActionEvent event){
		if (event.getActionCommand().equals("下传物流通知")) {
			this.menuSource=(Component)event.getSource();
		}
		super.actionPerformed(event);
	}
	/**
	 * Static builder. Only when yes is "1" does it add two items whose action commands are "按总单生成"
	 * and "按细单生成", wired to the given listener. Any other value gives an empty menu.
	 */
	public static JPopupMenu createMenu(ActionListener m,String yes){
		JPopupMenu contextMenu = new JPopupMenu("操作");
		if("1".equals(yes)){
			JMenuItem mnuItemSun = new JMenuItem("按总单生成通知");
			mnuItemSun.setActionCommand("按总单生成");
			mnuItemSun.addActionListener(m);
			contextMenu.add(mnuItemSun);

			JMenuItem mnuItemfine = new JMenuItem("按细单生成通知");
			mnuItemfine.setActionCommand("按细单生成");
			mnuItemfine.addActionListener(m);
			contextMenu.add(mnuItemfine);
		}
		return contextMenu;
	}
	//通知物流下传退货单
	private void sendLogisticsNotice(String type){
		if(this.getModifiedRowCount()>0){
			errorMessage("错误","请先保存所有单据");
			return ;
		}
		int[] rows = this.getMasterModel().getTable().getSelectedRows();
		if(rows.length<=0){
			errorMessage("错误","请选择销退申请单记录");
			return ;
		}

		Bms_st_def_hov bms_st_def_hov=new Bms_st_def_hov();
		String entryid = ClientUserManager.getCurrentUser().getEntryid();
		DBTableModel dbtable = bms_st_def_hov.showDialog(this.frame,
				"选择收货保管帐", "storageid", "","nvl(presflag,0) = 0  and entryid = "+entryid);
		if (dbtable == null) {
			return;
		}
		// Only the first row of the lookup result is used.
		String storageid =dbtable.getItemValue(0,"storageid");
		String phystoreid =dbtable.getItemValue(0,"phystoreid");
		// Payload table: fetchid is always filled, fetchdtlid only in detail mode, and sendflag
		// and message are left empty here.
		Vector coldispinfos = new Vector();
		coldispinfos.add(new DBColumnDisplayInfo("fetchid", "number"));
		coldispinfos.add(new DBColumnDisplayInfo("fetchdtlid", "number"));
		coldispinfos.add(new DBColumnDisplayInfo("entryid", "number"));
		coldispinfos.add(new DBColumnDisplayInfo("sendflag", "number"));
		coldispinfos.add(new DBColumnDisplayInfo("message", "varchar"));
		DBTableModel detailmodel = new DBTableModel(coldispinfos);
		// Master mode: every selected master row must have usestatus "1". The first row that fails
		// aborts the whole send and is reported with a 1-based number, so index 4 shows as 第5行.
		if("0".equals(type)){
			for(int i=0;i<rows.length;i++){
				String fetchid = this.getMasterModel().getItemValue(rows[i], "fetchid");
				if(!"1".equals(this.getMasterModel().getItemValue(rows[i], "usestatus"))){
					errorMessage("错误","第"+(rows[i]+1)+"行总单状态不符合要求");
					return ;
				}
				String entryid1 = this.getMasterModel().getItemValue(rows[i], "entryid");

				detailmodel.appendRow();
				detailmodel.setItemValue(detailmodel.getRowCount()-1, "fetchid", fetchid);
				detailmodel.setItemValue(detailmodel.getRowCount()-1, "entryid", entryid1);
			}
		}else if("1".equals(type)){
			// Detail mode replaces rows with the detail selection; the master selection was only
			// checked for being non-empty. Every line takes entryid from the current master row.
			// With no detail lines selected, an empty table is still sent.
			rows = this.getDetailModel().getTable().getSelectedRows();
			for(int i=0;i<rows.length;i++){
				String fetchid = this.getDetailModel().getItemValue(rows[i], "fetchid");
				String fetchdtlid = this.getDetailModel().getItemValue(rows[i], "fetchdtlid");
				if(!"1".equals(this.getDetailModel().getItemValue(rows[i], "usestatus"))){
					errorMessage("错误","第"+(rows[i]+1)+"行细单状态不符合要求");
					return ;
				}
				String entryid1 = this.getMasterModel().getItemValue(this.getMasterModel().getRow(), "entryid");
				detailmodel.appendRow();
				detailmodel.setItemValue(detailmodel.getRowCount()-1, "fetchid", fetchid);
				detailmodel.setItemValue(detailmodel.getRowCount()-1, "fetchdtlid", fetchdtlid);
				detailmodel.setItemValue(detailmodel.getRowCount()-1, "entryid", entryid1);
			}

		}
		DataCommand param= new DataCommand();
		param.setDbmodel(detailmodel);

		ClientRequest req = new ClientRequest();
		// Command order is method name, storageid, phystoreid, type, then the payload table.
		req.addCommand(new StringCommand("Bms_tr_fetch_mde.销退申请生成收货通知单"));
		req.addCommand(new StringCommand(storageid));
		req.addCommand(new StringCommand(phystoreid));
		req.addCommand(new StringCommand(type));
		req.addCommand(param);

		ServerResponse res=null;
		try {
			res=SendHelper.sendRequest(req);
			StringCommand cmd=(StringCommand) res.commandAt(0);
			String returnmsg=cmd.getString();
			if(returnmsg.startsWith("+OK")){
				infoMessage("提示","成功下传物流通知");
				// On success, lines get sendflag "1" and are reset to unmodified. Detail mode
				// updates only the sent rows; master mode updates every row loaded in the detail
				// pane, whichever master documents were selected.
				if ("1".equals(type)) {
					for (int i = 0; i < rows.length; i++) {
						this.getDetailModel().setItemValue(rows[i], "sendflag", "1");
						this.getDetailModel().setdbStatus(rows[i], 0);
						this.getDetailModel().tableChanged();
					}
				} else if ("0".equals(type)) {
					int detail_count = this.getDetailModel().getRowCount();
					for (int i = 0; i < detail_count; i++) {
						this.getDetailModel().setItemValue(i, "sendflag", "1");
						this.getDetailModel().setdbStatus(i, 0);
						this.getDetailModel().tableChanged();
					}
				}
			}else{
				errorMessage("错误","下传物流通知的时候发生错误,错误原因为:"+returnmsg);
				return ;
			}
		} catch (Exception e) {
			e.printStackTrace();
			infoMessage("提示", "下传物流通知失败,原因:"+e.getMessage());
		}

	}
	//确定
	protected void confrim() {
		if (this.getMasterModel().getRowCount() <= 0) {
			infoMessage("提示", "请选择数据行！");
			return;
		}
		if (this.getMasterModel().getRow() == this.getMasterModel()
				.getDBtableModel().getRowCount()) {
			this.warnMessage("警告", "请查询或新增保存再确认");
			return;
		}
		for (int i = 0; i < this.getMasterModel().getRowCount(); i++) {
			if (this.getMasterModel().getdbStatus(i) != 0) {
				this.warnMessage("警告", "没有保存不能确定,请先保存!");
				return;
			}
		}
		DBTableModel dbt = createMessageModel();
		int[] rows = this.getMasterModel().getTable().getSelectedRows();
		for (int i = 0; i < rows.length; i++) {
			if (!"2".equals(this.getMasterModel().getItemValue(rows[i], "usestatus"))) {
				this.warnMessage("警告", "不能选择不是临时状态的销退申请单进行确定!");
				return;
			}else{
				String configvalue = "";
				//判断是否启动了审批				
				try {
					// The approval switch is looked up again for every selected row; a failed
					// lookup leaves "" and skips the approval check.
					configvalue = NpbusiDBHelper.getSysParaConfig(ClientUserManager.getCurrentUser().getEntryid(),"wf1111");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(configvalue.equals("1")){
					// A null wfusestatus is treated as "", which blocks confirmation while
					// approval is on.
					String isStart = this.getMasterModel().getItemValue(rows[i], "wfusestatus");
					if (isStart == null)
						isStart = "";
					//判断是否审批完成
					if(!"2".equals(isStart)){
						this.warnMessage("警告", "已启动审批流，没有审批完成，不能确定！");
						return;
					}				
				}
			}
			int getRow = dbt.getRowCount();
			dbt.appendRow();
			//主键
			String fetchid = this.getMasterModel().getItemValue(rows[i], "fetchid");
			dbt.setItemValue(getRow, "fetchid", fetchid);
		}
		// An empty selection leaves dbt without rows and is caught here.
		if (dbt.getRowCount() <= 0) {
			this.warnMessage("警告", "请选择销退申请单进行确定");
			return;
		}

		// The client-fetched server date goes as a one-row, one-column table, sent as the third
		// command after the keys.
		Vector dispinfo = new Vector(); 
		dispinfo.add(new DBColumnDisplayInfo("sysdate", "date")); 
		DBTableModel dbtable1 = new DBTableModel(dispinfo); 
		dbtable1.appendRow();

		String sysdate = NpbusiDBHelper.getSysdate();
		dbtable1.setItemValue(0, "sysdate", sysdate);

		DataCommand sysdatecmd = new DataCommand();
		sysdatecmd.setDbmodel(dbtable1);

		ClientRequest req = new ClientRequest();
		req.addCommand(new StringCommand("Bms_tr_fetch_mde.确定销退申请单"));
		DataCommand param= new DataCommand();
		param.setDbmodel(dbt);
		req.addCommand(param);
		req.addCommand(sysdatecmd);
		ServerResponse res = null;
		try {
			res = SendHelper.sendRequest(req);
		} catch (Exception e2) {
			this.errorMessage("错误", e2.getMessage());
			e2.printStackTrace();
			return;
		}
		StringCommand cmd = (StringCommand) res.commandAt(0);
		String returnmsg = cmd.getString();
		// Each sent fetchid is matched by a linear scan of the master table, set to "1", stamped
		// with confirm date and user, and reset to unmodified. The requery that follows reloads
		// from the server anyway.
		if (returnmsg.startsWith("+OK")) {
			//状态改成正式
			for (int i = 0; i < dbt.getRowCount(); i++) {
				String fetchid = dbt.getItemValue(i, "fetchid");
				DBTableModel dbt2 = this.getMasterModel().getDBtableModel();
				for (int j = 0; j < dbt2.getRowCount(); j++) {
					String fetchid2 = dbt2.getItemValue(j,"fetchid");
					if (fetchid2.equals(fetchid)) {
						dbt2.setItemValue(j, "usestatus","1"); 
						dbt2.setItemValue(j,"confirmdate",NpbusiDBHelper.getSysdate());
						dbt2.setItemValue(j,"confirmmanname",ClientUserManager.getCurrentUser().getUsername());
						dbt2.setItemValue(j,"confirmmanid",ClientUserManager.getCurrentUser().getUserid());
						dbt2.setdbStatus(j, 0);
						break;
					}
				}
			}
			this.getMasterModel().tableChanged();
			infoMessage("提示", "确定成功！");
			this.mastermodel.doRequery();
		} else {
			infoMessage("提示", "确定失败或下发wms失败,原因:" + returnmsg);
			this.mastermodel.doRequery();
		}
	}

	/**
	 * Voids selected detail lines of the current master document. Guards: a valid master row, not
	 * submitted (wfusestatus "1" or "2"), no unsaved master or detail rows, a valid detail row,
	 * and a master usestatus that is neither "0" nor "2".
	 */
	protected void invalid() {
		if (this.getMasterModel().getRow() < 0) {
			this.warnMessage("警告","请查询或新增保存销退申请单再作废");
			return;
		}

		if (this.getMasterModel().getRow() == this.getMasterModel().getDBtableModel().getRowCount()) {
			this.warnMessage("警告", "请查询或新增保存销退申请单再作废");
			return;
		}
		//判断是不是在审批中的单据	   
		String wfusestatus = this.getMasterModel().getItemValue(this.getMasterModel().getRow(), "wfusestatus");
		if (wfusestatus == null)
			wfusestatus = "";

		if("1".equals(wfusestatus) || "2".equals(wfusestatus)){
			this.warnMessage("警告", "已送审，不能进行此操作！");
			return;
		}


		for (int i = 0; i < this.getMasterModel().getRowCount(); i++) {
			if (this.getMasterModel().getdbStatus(i) != 0) {
				this.warnMessage("警告", "没有保存不能作废,请先保存!");
				return;
			}
		}
		if (this.getDetailModel().getRow() < 0) {
			this.warnMessage("警告", "请先选择销退申请单再作废");
			return;
		}

		if (this.getDetailModel().getRow() == this.getDetailModel().getDBtableModel().getRowCount()) {
			this.warnMessage("警告", "请先选择销退申请单细单再作废");
			return;
		}
		for (int i = 0; i < this.getDetailModel().getRowCount(); i++) {
			if (this.getDetailModel().getdbStatus(i) != 0) {
				this.warnMessage("警告", "没有保存不能作废,请先保存!");
				return;
			}
		}
		// 判断主表状态合法性
		String usestatus = this.getMasterModel().getItemValue(this.getMasterModel().getRow(), "usestatus");
		if ("0".equals(usestatus) || "2".equals(usestatus)) {
			warnMessage("警告","您目前选择的单据已经作废或是临时状态，不能作废！只有正常状态单据允许作废！");
			return;
		}
		Vector dispinfo = new Vector();
		dispinfo.add(new DBColumnDisplayInfo("fetchdtlid", "number"));
		dispinfo.add(new DBColumnDisplayInfo("message", "varchar"));
		DBTableModel dbt = new DBTableModel(dispinfo);

		int[] rows = this.getDetailModel().getTable().getSelectedRows();
		int detail_count = rows.length;

		// 选中最后一行时不处理
		int row = this.getDetailModel().getTable().getSelectedRow();
		if (row == this.getDetailModel().getTable().getRowCount() - 1) {
			this.infoMessage("警告", "选中行错误,请重新选择!!!");
			return;
		}
		// Only selected lines with usestatus "1" are collected, and the others are skipped
		// silently. For example, three selected lines with one already "0" send two keys.
		for (int j = 0; j < detail_count; j++) {
			String usestatus_1 = this.getDetailModel().getItemValue(rows[j], "usestatus");
			if (usestatus_1.equals("1")) {
				int getRow_1 = dbt.getRowCount();
				dbt.appendRow();
				//主键
				String fetchdtlid = this.getDetailModel().getItemValue(rows[j], "fetchdtlid");
				dbt.setItemValue(getRow_1, "fetchdtlid", fetchdtlid);

			}
		}
		if (dbt.getRowCount() <= 0) {
			this.warnMessage("警告","请选择没有作废的进货退货细单进行作废");
			return;
		}
		ClientRequest req = new ClientRequest();

		String fetchid = this.getMasterModel().getItemValue(this.getMasterModel().getRow(),"fetchid");
		String remoteMethod = "Bms_tr_fetch_mde.作废销退申请单";
		StringCommand scmd = new StringCommand(remoteMethod);
		req.addCommand(scmd);
		// fetchid goes as the second command and the line keys as the third.
		StringCommand fetchidcmd = new StringCommand(fetchid);
		req.addCommand(fetchidcmd);
		DataCommand detailcmd = new DataCommand();
		detailcmd.setDbmodel(dbt);
		req.addCommand(detailcmd);
		ServerResponse res = null;
		try {
			res = SendHelper.sendRequest(req);
		} catch (Exception e1) {
			this.errorMessage("错误", e1.getMessage());
			e1.printStackTrace();
			return;
		}
		StringCommand cmd = (StringCommand) res.commandAt(0);
		String returnmsg = cmd.getString();
		// Lines the server accepted are set locally to "0", stamped with the void date and user,
		// and reset to unmodified.
		if (returnmsg.startsWith("+OK")) {
			// 改变相关状态
			for (int i = 0; i < dbt.getRowCount(); i++) {
				String fetchdtlid = dbt.getItemValue(i, "fetchdtlid");
				DBTableModel dbt2 = this.getDetailModel().getDBtableModel();
				for (int j = 0; j < dbt2.getRowCount(); j++) {
					String fetchdtlid2 = dbt2.getItemValue(j,"fetchdtlid");
					if (fetchdtlid2.equals(fetchdtlid)) {
						dbt2.setItemValue(j, "usestatus","0"); //"0"为作废状态
						dbt2.setItemValue(j,"invaliddate",NpbusiDBHelper.getSysdate());
						dbt2.setItemValue(j,"invalidmanname",ClientUserManager.getCurrentUser().getUsername());
						dbt2.setItemValue(j,"invalidmanid",ClientUserManager.getCurrentUser().getUserid());
						dbt2.setdbStatus(j	, 0);
						break;
					}
				}
			}
			this.getDetailModel().tableChanged();

			// A reply starting "+OKDOC" also counts as "+OK" above; it additionally marks the
			// master row void.
			if(returnmsg.startsWith("+OKDOC")){
				this.getMasterModel().setItemValue(this.getMasterModel().getRow(), "usestatus", "0");
				this.getMasterModel().setdbStatus(this.getMasterModel().getRow(), 0);
				this.getMasterModel().tableChanged();
			}
			infoMessage("提示", "作废成功！");
		} else {
			infoMessage("错误", returnmsg);
		}
	}

	/**
	 * Key table for confirm and unconfirm; those callers fill only fetchid, and message stays
	 * empty.
	 */
	private static DBTableModel createMessageModel(){
		Vector dispinfos = new Vector();
		dispinfos.add(new DBColumnDisplayInfo("fetchid","number"));
		dispinfos.add(new DBColumnDisplayInfo("message","varchar"));
		return new DBTableModel(dispinfos);
	}
	//选择原销售细单生成销退申请细单
	private void generateReturnDetail() {
		String[] require_colnames = {"storageid"};
		CSteModel aMastermodel = this.getMasterModel();
		int row = aMastermodel.getRow();
		if(row < 0) {
			warnMessage("警告", "请选择正确的单据!");
			return;
		} else if(row == aMastermodel.getDBtableModel().getRowCount()) {
			warnMessage("警告", "请选择正确的单据!");
			return;
		}
		int checkedRow = ((Bms_tr_fetch_master)aMastermodel).checkRow(row);
		if(checkedRow == -1) {
			return;
		}
		String usestatus = aMastermodel.getItemValue(row, "usestatus");
		if("0".equals(usestatus) || "1".equals(usestatus)) {
			warnMessage("警告","选择销退申请单已作废或确定，不能生成！");
			return;
		}
		String wfusestatus = aMastermodel.getItemValue(aMastermodel.getRow(), "wfusestatus");
		if(wfusestatus == null)
			wfusestatus = "";
		if("1".equals(wfusestatus) || "2".equals(wfusestatus)){
			warnMessage("警告", "已送审，不能进行此操作！");
			return ;
		}
		String customid = aMastermodel.getItemValue(row, "companyid");
		if(customid == null || "".equals(customid)) {
			warnMessage("警告", "请先录入客户！");
			return;
		}

		DBColumnDisplayInfo colInfo;
		for(int i=0; i<require_colnames.length; i++) {
			String value = aMastermodel.getItemValue(row, require_colnames[i]);
			if(value == null || value.equals("")) {
				colInfo = aMastermodel.getDBColumnDisplayInfo(require_colnames[i]);
				this.errorMessage("错误", String.format("“%s”必填", colInfo.getTitle()));
				return;
			}
		}
		Bms_fetch_dtl_tick_hov hov = new Bms_fetch_dtl_tick_hov();
		String entryid = ClientUserManager.getCurrentUser().getEntryid();
		// An empty agentid becomes "-1" so it matches nvl(agentid,-1) on sales lines without an
		// agent.
		String returnscope = aMastermodel.getItemValue(row, "agentid");
		if(returnscope == null || returnscope.equals("")) {
			returnscope = "-1";
		}
		String salerid = aMastermodel.getItemValue(row, "salerid");
		String storageid = aMastermodel.getItemValue(row, "storageid");
		// Limits the lookup to lines that allow return and match this customer, saler, storage and
		// entry with satypeid 1. goodsqty must exceed backQty, and rownum caps the list at 100
		// rows.
		String where  = " nvl(allowbackflag,1) = 1 and customid = "+customid+" and satypeid = 1 and entryid="+entryid+" and nvl(agentid,-1)="+returnscope
		+" and salerid = "+salerid+" and nvl(goodsqty, 0) > nvl(backQty, 0) and storageid="+ZXCheckMethod.isNullRe_one(storageid)+" and  rownum<=100 ";
		DBTableModel dbtable = hov.showDialog(this.frame, "选择销售细单", "settletypeid", "%", where );
		if(dbtable == null) {
			return;
		}

		// The selection is read from the lookup's table after the dialog closes, and its model
		// replaces dbtable so the indexes in rowids match it.
		CTable aTable = hov.getTable();
		int rowids[] = aTable.getSelectedRows();
		dbtable = (DBTableModel) aTable.getModel();
		if(rowids.length <= 0)
			return;
		((Bms_tr_fetch_detail)this.getDetailModel()).gensabackdtl(rowids, dbtable);
		// 设置不可编辑状态
		this.getDetailModel().getDBColumnDisplayInfo("batchflag").setReadonly(true);
		// Together with the line above, locks batchflag and batchprice on the detail pane once
		// lines are generated.
		this.getDetailModel().getDBColumnDisplayInfo("batchprice").setReadonly(true);

		// Moves an unmodified master row to status 2 so it counts as changed and must be saved;
		// any non-zero status is kept.
		if(aMastermodel.getdbStatus(row) == 0) {
			aMastermodel.setdbStatus(row, 2);
		}
		aMastermodel.tableChanged();
		this.getDetailModel().tableChanged();
	}
	 //销退申请单回退确定
	protected void unconfrim() {
		if (this.getMasterModel().getRowCount() <= 0) {
			infoMessage("提示", "请选择数据行！");
			return;
		}
		if (this.getMasterModel().getRow() == this.getMasterModel().getDBtableModel().getRowCount()) {
			this.warnMessage("警告", "请查询或新增保存再回退确认");
			return;
		}
		for (int i = 0; i < this.getMasterModel().getRowCount(); i++) {
			if (this.getMasterModel().getdbStatus(i) != 0) {
				this.warnMessage("警告", "没有保存不能确定,请先保存!");
				return;
			}
		}
		DBTableModel dbt = createMessageModel();
		int[] rows = this.getMasterModel().getTable().getSelectedRows();
		for (int i = 0; i < rows.length; i++) {
			if (!"1".equals(this.getMasterModel().getItemValue(rows[i], "usestatus"))) {
				this.warnMessage("警告", "请选择正常状态销退申请单进行回退确定!");
				return;
			}
			int getRow = dbt.getRowCount();
			dbt.appendRow();
			//主键
			String fetchid = this.getMasterModel().getItemValue(rows[i], "fetchid");
			dbt.setItemValue(getRow, "fetchid", fetchid);
		}
		if (dbt.getRowCount() <= 0) {
			this.warnMessage("警告", "请选择销退申请单进行回退确定");
			return;
		}
		ClientRequest req = new ClientRequest();
		req.addCommand(new StringCommand("Bms_tr_fetch_mde.回退确定销退申请单"));
		DataCommand param= new DataCommand();
		param.setDbmodel(dbt);
		req.addCommand(param);

		ServerResponse res = null;
		try {
			res = SendHelper.sendRequest(req);
		} catch (Exception e2) {
			this.errorMessage("错误", e2.getMessage());
			e2.printStackTrace();
			return;
		}
		StringCommand cmd = (StringCommand) res.commandAt(0);
		String returnmsg = cmd.getString();
		if (returnmsg.startsWith("+OK")) {
			for (int i = 0; i < dbt.getRowCount(); i++) {
				String fetchid = dbt.getItemValue(i, "fetchid");
				DBTableModel dbt2 = this.getMasterModel().getDBtableModel();
				for (int j = 0; j < dbt2.getRowCount(); j++) {
					String fetchid2 = dbt2.getItemValue(j,"fetchid");
					if (fetchid2.equals(fetchid)) {
						dbt2.setItemValue(j, "usestatus","2");
						dbt2.setItemValue(j,"confirmdate","");
						dbt2.setItemValue(j,"confirmmanname","");
						dbt2.setItemValue(j,"confirmmanid","");
						dbt2.setdbStatus(j, 0);
						break;
					}
				}
			}
			this.getMasterModel().tableChanged();
			infoMessage("提示", "回退成功！");
		} else {
			infoMessage("错误", returnmsg);
		}
	}
	 //销退申请单中止
	private void cancelAgiotage() {
		if (this.getMasterModel().getRow() < 0){
			this.warnMessage("警告","请查询或新增保存销退申请单再作废");
			return;
		}
		if (this.getMasterModel().getRow() == this.getMasterModel().getDBtableModel().getRowCount()) {
			this.warnMessage("警告", "请查询或新增保存销退申请单再作废");
			return;
		}
		for (int i = 0; i < this.getMasterModel().getRowCount(); i++) {
			if (this.getMasterModel().getdbStatus(i) != 0) {
				this.warnMessage("警告", "有尚未保存的单据，请先做保存!");
				return ;
			}
		}
		if (this.getDetailModel().getRow() < 0) {
			this.warnMessage("警告", "请正确选择销退申请细单中止;");
			return;
		}
		if (this.getDetailModel().getRow() == this.getDetailModel().getDBtableModel().getRowCount()) {
			this.warnMessage("警告", "请正确选择销退申请细单中止;");
			return;
		}
		for (int i = 0; i < this.getDetailModel().getRowCount(); i++) {
			if (this.getDetailModel().getdbStatus(i) != 0) {
				this.warnMessage("警告", "有尚未保存的单据，请先做保存!");
				return;
			}
		}
		//判断查询的状态是否为已经作废的订单
		String sourmastate =  this.getMasterModel().getItemValue(this.getMasterModel().getRow(), "usestatus");
		if("0".equals(sourmastate)){
			this.warnMessage("警告", "您选择的单据已经作废，不需要\"中止\"！");
			return ;
		}
		//判断已经中止的细单是否再次中止
		int[] rowss = this.getDetailModel().getTable().getSelectedRows();
		int rowcounts = rowss.length;
		// 选中最后一行时不处理
		if (this.getDetailModel().getTable().getSelectedRow() == this.getDetailModel().getTable().getRowCount() - 1) {
			this.infoMessage("警告", "选中行错误,请重新选择!!!");
			return;
		}
		ParamCommand  param = new ParamCommand();
		for(int j = 0; j < rowcounts; j++){
			// Every selected line must have usestatus "1"; the first that fails aborts before
			// anything is sent.
			String sendflag=this.getDetailModel().getItemValue(rowss[j],"usestatus" );
			if(!sendflag.equals("1")){
				this.infoMessage("提示","细单处理状态只有是\"未到货\"的才需要中止;");
				return ;
			}
			//判断是否送审
			String wfusestatus = this.getMasterModel().getItemValue(this.getMasterModel().getRow(), "wfusestatus");
			if(wfusestatus == null)
				wfusestatus = "";
			if("1".equals(wfusestatus)){
				this.warnMessage("警告", "已送审，不能进行此操作！");
				return ;
			}
			String fetchdtlid = this.getDetailModel().getItemValue(rowss[j],"fetchdtlid");
			// Keys are named by position in the selection: fetchdtlid0, fetchdtlid1, and so on.
			param.addParam("fetchdtlid"+j,fetchdtlid);
		}
		//加入参数
		ClientRequest req = new ClientRequest();
		ServerResponse res = null;
		req.addCommand(new StringCommand("Bms_tr_fetch_mde.中止销退申请单"));
		String fetchid = this.getMasterModel().getItemValue(this.getMasterModel().getRow(), "fetchid");
		req.addCommand(new StringCommand(fetchid));
		req.addCommand(param);
		try {
			res=SendHelper.sendRequest(req);
		} catch (Exception e) {
			this.errorMessage("错误", e.getMessage());
			e.printStackTrace();
			return;
		}
		StringCommand cmd = (StringCommand) res.commandAt(0);
		String returnmsg = cmd.getString();
		// Each selected line is set to "3" and reset to unmodified; the master row is also reset
		// so the screen shows no pending changes.
		if(returnmsg.startsWith("+OK")){
			for (int j = 0; j < rowss.length; j++) {
				this.getDetailModel().setItemValue(rowss[j],"usestatus", "3");//中止的状态是3
				this.getDetailModel().setdbStatus(rowss[j], 0);
			}
			this.getDetailModel().tableChanged();

			this.getMasterModel().setdbStatus(this.getMasterModel().getRow(), 0);
			this.getMasterModel().tableChanged();

			this.infoMessage("提示", "中止操作完成！");
		}else{
			this.infoMessage("错误", returnmsg);
			return;
		}
	}
}
