/*
 * Client-side master/detail model for one kind of sales document, whose master and detail rows are
 * linked by docid, adding confirm, revoke-confirm, generate-process-docs, revoke-process-docs and
 * entry-switch actions on top of the base button handling. Each server action first requires its
 * permission parameter to equal "1" and every master row to be saved (dbStatus 0). It then copies
 * the chosen docids or dtlids into a small two-column DBTableModel and sends it after a named
 * string command through SendHelper. A result starting with "+OK" is what lets local rows be
 * updated; confirm also accepts "Again", after which the user may resend with the warning flag set
 * to false.
 */
package com.callebex.npbusi.sales.bms_direct_sa;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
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
import com.callebex.pubsrv.Entrychose;
import com.callebex.pubsrv.NpbusiDBHelper;

import java.util.Vector;

import javax.swing.JOptionPane;

public class Bms_direct_sa_mde extends CMdeModelAp {
	//独立单元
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

	public Bms_direct_sa_mde(CFrame frame,String srvname) {
		super(frame, srvname);
		this.setEntryid(ClientUserManager.getCurrentUser().getEntryid());
		this.setEntryname(ClientUserManager.getCurrentUser().getEntryname());
	}

	@Override
	protected CMasterModel createMastermodel() {
		// Both factories pass this model in, so the master and detail models can reach back to it
		// and to the frame.
		return new Bms_direct_sa_master(this.frame,this);
	}
	@Override
	protected CDetailModel createDetailmodel() {
		return new Bms_direct_sa_detail(this.frame,this);
	}

	@Override
	public String getMasterRelatecolname() {
		// Master and detail use the same column name, so detail rows belong to the master row with
		// an equal docid value.
		return "docid";
	}
	@Override
	public String getDetailRelatecolname() {
		return "docid";
	}

	@Override
	public String getSaveCommandString() {
		// Server command name for saving; the other actions below use the same class-name prefix
		// with a different suffix.
		return "Bms_direct_sa_mde.保存存厂直拨开票";
	}

	@Override
	public Vector<Apinfo> getParamapinfos() {
		// The parameter texts double as lookup keys for getApvalue further down, so any change
		// here must match those calls exactly; the second argument is an empty default. The first
		// four are permission switches compared with "1", and the last four are options that
		// default to "1" or "0" when blank.
		Vector parainfos = new Vector();
		parainfos.add(new Apinfo("确定权限",""));
		parainfos.add(new Apinfo("回退确定权限",""));
		parainfos.add(new Apinfo("生成流程单据权限",""));
		parainfos.add(new Apinfo("回退流程单据权限",""));
		parainfos.add(new Apinfo("生成销售单的销售模式：空或1-普通销售、2-委托销售",""));
		parainfos.add(new Apinfo("是否生成最近进价：0-否，1-是",""));
		parainfos.add(new Apinfo("是否生成最近销价：0-否，1-是",""));
		parainfos.add(new Apinfo("是否生成货源：0-否，1-是",""));
		return parainfos;
	}

	//重载按钮的方法
	@Override
	protected int on_actionPerformed(String sActionName) {
		// Only the exact value "1" lets an action proceed; any other value returns -1 without
		// reaching the base handler.
		if(sActionName.equals("确定")) {
			String ap=this.getApvalue("确定权限");
			if(!ap.equals("1")) {
				infoMessage("提示","对不起，您没有确定的权限！");
				return -1;
			}
			confirm(true);
		} else
			if(sActionName.equals("回退确定")) {
				String ap=this.getApvalue("回退确定权限");
				if(!ap.equals("1")) {
					infoMessage("提示","对不起，您没有回退确定权限！");
					return -1;
				}

				Bms_direct_sa_mde master = this;
				// A row below 0 means there is no current row; a row equal to the row count (for
				// example row 5 of 5) is the position past the last record. Both cases warn and
				// fall through to the base handler.
				if(master.getMasterModel().getRow()<0) {
					master.warnMessage("警告", "请选择正确的单据进行确定!");
					return super.on_actionPerformed(sActionName);
				}
				if(master.getMasterModel().getRow()==master.getMasterModel().getDBtableModel().getRowCount()) {
					master.warnMessage("警告", "请选择正确的单据进行回退确定!");
					return super.on_actionPerformed(sActionName);//不是有效行不进行操作
				}
				// Any unsaved master row blocks the action, even one that is not selected, so the
				// server never works on documents the client has edited but not stored.
				for(int i = 0; i<master.getMasterModel().getRowCount(); i++) {
					if(master.getMasterModel().getdbStatus(i)!=0) {
						master.warnMessage("警告", "没有保存不能回退确定,请先保存!");
						return super.on_actionPerformed(sActionName);
					}
				}
				int[] selected = master.getMasterModel().getTable().getSelectedRows();
				if(selected.length<0) {
					master.warnMessage("警告", "请选择正确的单据进行回退确定!");
					return super.on_actionPerformed(sActionName);
				}
				// Every selected row must be in usestatus "1": the first one that is not aborts
				// before anything is sent, so a selection of rows with statuses 1, 2, 1 sends
				// nothing at all.
				DBTableModel docmodel = createDocTableModel();
				for(int i = 0; i<selected.length; i++) {
					int row = selected[i];
					String docid = master.getMasterModel().getItemValue(row,"docid");
					String usestatus = master.getMasterModel().getItemValue(row,"usestatus");
					if(!"1".equals(usestatus)) {
						master.warnMessage("警告","不是确定状态，不用回退确定！");
						return super.on_actionPerformed(sActionName);
					}else{
						int rc =docmodel.getRowCount();
						docmodel.appendRow();
						docmodel.setItemValue(rc, "docid", docid);
					}
				}
				if(docmodel!=null&&docmodel.getRowCount()>0) {
					ClientRequest rqe = new ClientRequest();
					// Request order is the command name and then the docid table; no per-row
					// result is read back.
					StringCommand cmd = new StringCommand("Bms_direct_sa_mde.存厂直拨开票回退确定");
					DataCommand dt = new DataCommand();
					dt.setDbmodel(docmodel);
					rqe.addCommand(cmd);
					rqe.addCommand(dt);
					master.setWaitCursor();
					ServerResponse se = null;
					String result = null;
					try {
						se = SendHelper.sendRequest(rqe);
						result = se.getCommand();
						// On success every selected row goes back to usestatus "2" with the
						// confirmer fields blanked, and dbStatus is reset to 0 so these local
						// edits are not treated as unsaved changes.
						if(result.startsWith("+OK")){
							for(int i = 0; i<selected.length; i++){
								int row = selected[i];
								master.getMasterModel().setItemValue(row,"usestatus","2");
								master.getMasterModel().setItemValue(row,"confirmmanid","");
								master.getMasterModel().setItemValue(row,"confirmmanname","");
								master.getMasterModel().setItemValue(row,"confirmdate","");
								master.getMasterModel().setdbStatus(row, 0);
								master.getMasterModel().getDBtableModel().getRecordThunk(row).setSaveresult(0, "回退确定成功");
							}
						} else{
							master.errorMessage("错误","回退确定失败："+result);
						}
					} catch (Exception ex) {
						master.errorMessage("错误","回退确定不成功原因:"+ex.getMessage());
						ex.printStackTrace();
					} finally {
						master.setDefaultCursor();
					}
				}else {
					master.warnMessage("警告", "请选择正确的单据进行回退确定!");
				}
			} else
				if(sActionName.equals("生成流程单据")) {
					String ap=this.getApvalue("生成流程单据权限");
					if(!ap.equals("1")) {
						infoMessage("提示","对不起，您没有生成流程单据权限！");
						return -1;
					}
					generateProcessDocs();
				} else
					if(sActionName.equals("回退流程单据")) {
						String ap=this.getApvalue("回退流程单据权限");
						if(!ap.equals("1")) {
							infoMessage("提示","对不起，您没有回退流程单据权限！");
							return -1;
						}
						revokeProcessDocs();
					} else
						if(sActionName.equals("切换独立单元")) {
							// Switching is refused while modified rows exist. After a successful
							// choice, retrieving with "1=2" matches no rows, which empties the
							// master list for the new entry; 0 is returned either way without
							// calling the base handler.
							if(this.mastermodel.getModifiedDbmodel().getRowCount()>0){
								this.infoMessage("提示","有尚未保存的数据，请先作保存！");
								return -1;
							}
							if(Entrychose.setUserEntryInfo(this.frame)){
								this.setEntryid(ClientUserManager.getCurrentUser().getEntryid());
								this.setEntryname(ClientUserManager.getCurrentUser().getEntryname());
								this.getMasterModel().doRetrieve("1=2");
							}
							return 0;
						}
		return super.on_actionPerformed(sActionName);
	}

	/**
	 * Unlike revoke-confirm, a selected row that is not in usestatus "2" does not abort; it gets a
	 * -1 save result and is left out, and only the remaining rows are sent. isOk is sent as "true"
	 * on the first call and "false" on the rerun after a warning.
	 */
	private void confirm(boolean isOk){
		Bms_direct_sa_mde master = this;
		if(master.getMasterModel().getRow()<0) {
			master.warnMessage("警告", "请选择正确的单据进行确定!");
			return;
		}
		if(master.getMasterModel().getRow()==master.getMasterModel().getDBtableModel().getRowCount()) {
			master.warnMessage("警告", "请选择正确的单据进行确定!");
			return;//不是有效行不进行操作
		}
		for(int i = 0; i<master.getMasterModel().getRowCount(); i++) {
			if(master.getMasterModel().getdbStatus(i)!=0) {
				master.warnMessage("警告", "没有保存不能确定,请先保存!");
				return;
			}
		}
		int[] selected = master.getMasterModel().getTable().getSelectedRows();
		if(selected.length<0) {
			master.warnMessage("警告", "请选择正确的单据进行确定!");
			return;
		}
		DBTableModel docmodel = createDocTableModel();
		for(int i = 0; i<selected.length; i++) {
			int row = selected[i];
			String docid = master.getMasterModel().getItemValue(row,"docid");
			String usestatus = master.getMasterModel().getItemValue(row,"usestatus");
			if(!"2".equals(usestatus)) {
				mastermodel.getDBtableModel().getRecordThunk(selected[i]).setSaveresult(-1, "非临时状态单据不可确定");
				mastermodel.tableChanged();
			}else{
				int rc =docmodel.getRowCount();
				docmodel.appendRow();
				docmodel.setItemValue(rc, "docid", docid);
			}
		}
		if(docmodel!=null&&docmodel.getRowCount()>0) {
			ClientRequest rqe = new ClientRequest();
			StringCommand cmd = new StringCommand("Bms_direct_sa_mde.存厂直拨开票确定");
			DataCommand dt = new DataCommand();
			dt.setDbmodel(docmodel);
			rqe.addCommand(cmd);
			rqe.addCommand(dt);
			// Third command is the warning flag as the text "true" or "false"; the server reads it
			// by position after the docid table.
			rqe.addCommand(new StringCommand(String.valueOf(isOk)));;
			master.setWaitCursor();
			ServerResponse se = null;
			String result = null;
			Userruninfo userinfo = ClientUserManager.getCurrentUser();
			try {
				se = SendHelper.sendRequest(rqe);
				result = se.getCommand();
				// The response's second command must be a DataCommand holding docid and message
				// per document; anything else fails the cast and is reported through the catch
				// below.
				DataCommand dt2 = (DataCommand)se.commandAt(1);
				DBTableModel updatedb = dt2.getDbmodel();
				// "Again" still applies the per-row results, so documents that were confirmed in
				// this round are updated before the user is asked about the rest.
				if(result.startsWith("+OK")||result.equals("Again")){
					for(int i = 0; i<selected.length; i++){
						int row = selected[i];
						// Each selected row is matched against every returned row by docid. Only
						// the exact message "确定成功" counts as success; any other text becomes a -1
						// save result. Example: selected rows hold docids 101 and 102, the server
						// returns 101 with that message and 102 with a price warning, so only the
						// first row turns to usestatus "1".
						for(int m=0;m<updatedb.getRowCount();m++){
							String docid_update = updatedb.getItemValue(m, "docid");
							String docid_master = mastermodel.getItemValue(selected[i], "docid");
							String message_update = updatedb.getItemValue(m, "message");
							if(docid_master.equals(docid_update)){
								if("确定成功".equals(message_update)){
									master.getMasterModel().setItemValue(row,"usestatus","1");
									master.getMasterModel().setItemValue(row,"confirmmanid",userinfo.getUserid());
									master.getMasterModel().setItemValue(row,"confirmmanname",userinfo.getUsername());
									master.getMasterModel().setItemValue(row,"confirmdate",NpbusiDBHelper.getCurrentDate());
									master.getMasterModel().getDBtableModel().getRecordThunk(row).setSaveresult(0,message_update);
								} else{
									master.getMasterModel().getDBtableModel().getRecordThunk(row).setSaveresult(-1,message_update);
								}
								// Resetting dbStatus keeps the field changes above from counting
								// as unsaved edits, which would otherwise block the next action's
								// all-saved check.
								master.getMasterModel().setdbStatus(row, 0);
							}
						}
					}
				}else{
					master.errorMessage("错误","确定失败："+result);
				}
				//有警告出现时是否继续确定
				if(result.equals("Again")){
					// Accepting reruns confirm with isOk false on the same table selection. Rows
					// that were already confirmed now hold usestatus "1", so they are only marked
					// locally and are not sent again. The inner call restores the cursor in its
					// own finally block before this one does.
					int ret = JOptionPane.showConfirmDialog(this.frame, "进价或销价不符合规定，确定继续？");
					if(ret==JOptionPane.OK_OPTION){
						confirm(false);//忽略警告继续确定
					}
				}
			} catch (Exception ex) {
				master.errorMessage("错误","确定不成功原因:"+ex.getMessage());
				ex.printStackTrace();
			} finally {
				master.setDefaultCursor();
			}
		}else {
			master.warnMessage("警告", "请选择正确的单据进行确定!");
		}
	}

	//生成流程单据
	private void generateProcessDocs(){
		// This action works on the master's current row, not on the master selection, together
		// with the rows selected in the detail table.
		if(this.getMasterModel().getRow()<0) {
			this.warnMessage("警告", "请选择正确的单据进行生成流程单据!");
			return;
		}
		if(this.getMasterModel().getRow()==this.getMasterModel().getDBtableModel().getRowCount()) {
			this.warnMessage("警告", "请选择正确的单据进行生成流程单据!");
			return;//不是有效行不进行操作
		}
		for(int i = 0; i<this.getMasterModel().getRowCount(); i++) {
			if(this.getMasterModel().getdbStatus(i)!=0) {
				this.warnMessage("警告", "没有保存不能生成流程单据,请先保存!");
				return;
			}
		}
		String docid = this.getMasterModel().getItemValue(this.getMasterModel().getRow(),"docid");
		String usestatus = this.getMasterModel().getItemValue(this.getMasterModel().getRow(),"usestatus");
		if(!"1".equals(usestatus)) {
			this.warnMessage("警告", "不是确定状态，不允许生成流程单据！");
			return;
		}

		// Each selected detail row must have a finishflag other than "1"; the first
		// already-generated row aborts the whole request.
		int[] selected = this.getDetailModel().getTable().getSelectedRows();
		if(selected.length<0) {
			this.warnMessage("警告", "请选择正确的细单生成流程单据!");
			return;
		}
		DBTableModel docmodel = createDetailTableModel();
		for(int i = 0; i<selected.length; i++) {
			int row = selected[i];
			String dtlid = this.getDetailModel().getItemValue(row,"dtlid");
			String flag = this.getDetailModel().getItemValue(row,"finishflag");
			if("1".equals(flag)) {
				this.warnMessage("警告", "已经生成了流程单据，不允许重复生成！");
				return;
			}else{
				int rc =docmodel.getRowCount();
				docmodel.appendRow();
				docmodel.setItemValue(rc, "dtlid", dtlid);
			}
		}
		if(docmodel!=null&&docmodel.getRowCount()>0) {
			// Blank or null options fall back to sale type "1" and "0" for each of the three
			// flags.
			String saletype = this.getApvalue("生成销售单的销售模式：空或1-普通销售、2-委托销售");
			if(saletype==null||saletype.equals(""))saletype = "1";
			String isGetRecentRprice = this.getApvalue("是否生成最近进价：0-否，1-是");
			if(isGetRecentRprice==null||isGetRecentRprice.equals(""))isGetRecentRprice = "0";
			String isGetRecentSprice = this.getApvalue("是否生成最近销价：0-否，1-是");
			if(isGetRecentSprice==null||isGetRecentSprice.equals(""))isGetRecentSprice = "0";
			String isGetProvider = this.getApvalue("是否生成货源：0-否，1-是");
			if(isGetProvider==null||isGetProvider.equals(""))isGetProvider = "0";

			// Commands are read by position: name, dtlid table, docid, sale type, then the three
			// flags in this exact order.
			ClientRequest rqe = new ClientRequest();
			StringCommand cmd = new StringCommand("Bms_direct_sa_mde.存厂直拨开票生成流程单据");
			DataCommand dt = new DataCommand();
			dt.setDbmodel(docmodel);
			rqe.addCommand(cmd);
			rqe.addCommand(dt);
			rqe.addCommand(new StringCommand(docid));
			rqe.addCommand(new StringCommand(saletype));
			rqe.addCommand(new StringCommand(isGetRecentRprice));
			rqe.addCommand(new StringCommand(isGetRecentSprice));
			rqe.addCommand(new StringCommand(isGetProvider));
			this.setWaitCursor();
			ServerResponse se = null;
			String result = null;
			try {
				se = SendHelper.sendRequest(rqe);
				result = se.getCommand();
				if(result.startsWith("+OK")){
					this.infoMessage("提示", "生成流程单据成功。");
					//刷新主单
					this.getMasterModel().doRetrieve("docid = "+docid);
				}else{
					this.errorMessage("错误","生成流程单据失败："+result);
				}
			} catch (Exception ex) {
				this.errorMessage("错误","生成流程单据不成功原因:"+ex.getMessage());
				ex.printStackTrace();
			} finally {
				this.setDefaultCursor();
			}
		}else {
			this.warnMessage("警告", "请选择正确的细单生成流程单据!");
		}
	}

	/**
	 * Mirror of generateProcessDocs, except that every selected detail row must already have
	 * finishflag "1". The warning gives a 1-based row number, so table row 0 shows as 1. It sends
	 * the same option values in the same positions.
	 */
	private void revokeProcessDocs(){
		if(this.getMasterModel().getRow()<0) {
			this.warnMessage("警告", "请选择正确的单据进行回退流程单据!");
			return;
		}
		if(this.getMasterModel().getRow()==this.getMasterModel().getDBtableModel().getRowCount()) {
			this.warnMessage("警告", "请选择正确的单据进行回退流程单据!");
			return;//不是有效行不进行操作
		}
		for(int i = 0; i<this.getMasterModel().getRowCount(); i++) {
			if(this.getMasterModel().getdbStatus(i)!=0) {
				this.warnMessage("警告", "没有保存不能回退流程单据,请先保存!");
				return;
			}
		}
		String docid = this.getMasterModel().getItemValue(this.getMasterModel().getRow(),"docid");
		String usestatus = this.getMasterModel().getItemValue(this.getMasterModel().getRow(),"usestatus");
		if(!"1".equals(usestatus)) {
			this.warnMessage("警告", "不是确定状态，不允许回退单据！");
			return;
		}

		int[] selected = this.getDetailModel().getTable().getSelectedRows();
		if(selected.length<0) {
			this.warnMessage("警告", "请选择正确的细单回退流程单据!");
			return;
		}
		DBTableModel docmodel = createDetailTableModel();
		for(int i = 0; i<selected.length; i++) {
			int row = selected[i];
			String dtlid = this.getDetailModel().getItemValue(row,"dtlid");
			String flag = this.getDetailModel().getItemValue(row,"finishflag");
			if(!"1".equals(flag)) {
				this.warnMessage("警告", "还没有生成流程单据，无需回退！行号："+(row+1));
				return;
			}else{
				int rc =docmodel.getRowCount();
				docmodel.appendRow();
				docmodel.setItemValue(rc, "dtlid", dtlid);
			}
		}
		if(docmodel!=null&&docmodel.getRowCount()>0) {
			String saletype = this.getApvalue("生成销售单的销售模式：空或1-普通销售、2-委托销售");
			if(saletype==null||saletype.equals(""))saletype = "1";
			String isGetRecentRprice = this.getApvalue("是否生成最近进价：0-否，1-是");
			if(isGetRecentRprice==null||isGetRecentRprice.equals(""))isGetRecentRprice = "0";
			String isGetRecentSprice = this.getApvalue("是否生成最近销价：0-否，1-是");
			if(isGetRecentSprice==null||isGetRecentSprice.equals(""))isGetRecentSprice = "0";
			String isGetProvider = this.getApvalue("是否生成货源：0-否，1-是");
			if(isGetProvider==null||isGetProvider.equals(""))isGetProvider = "0";

			ClientRequest rqe = new ClientRequest();
			StringCommand cmd = new StringCommand("Bms_direct_sa_mde.存厂直拨开票回退流程单据");
			DataCommand dt = new DataCommand();
			dt.setDbmodel(docmodel);
			rqe.addCommand(cmd);
			rqe.addCommand(dt);
			rqe.addCommand(new StringCommand(docid));
			rqe.addCommand(new StringCommand(saletype));
			rqe.addCommand(new StringCommand(isGetRecentRprice));
			rqe.addCommand(new StringCommand(isGetRecentSprice));
			rqe.addCommand(new StringCommand(isGetProvider));
			this.setWaitCursor();
			ServerResponse se = null;
			String result = null;
			try {
				se = SendHelper.sendRequest(rqe);
				result = se.getCommand();
				if(result.startsWith("+OK")){
					this.infoMessage("提示", "回退流程单据成功。");
					//刷新细单
					this.getDetailModel().doRequery();
				}else{
					this.errorMessage("错误","回退流程单据失败："+result);
				}
			} catch (Exception ex) {
				this.errorMessage("错误","回退流程单据不成功原因:"+ex.getMessage());
				ex.printStackTrace();
			} finally {
				this.setDefaultCursor();
			}
		}else {
			this.warnMessage("警告", "请选择正确的细单回退流程单据!");
		}
	}

	/**
	 * A fresh model is built for each call. Only docid is filled on the client; the message column
	 * is where the server reports a per-document result, which confirm reads back.
	 */
	private static DBTableModel createDocTableModel(){
		Vector columns = new Vector();
		columns.add(new DBColumnDisplayInfo("docid","number"));
		columns.add(new DBColumnDisplayInfo("message","varchar"));
		DBTableModel docmodel = new DBTableModel(columns);
		return docmodel;
	}

	/**
	 * Same shape as the document table but keyed by dtlid, for the actions that work on detail
	 * rows.
	 */
	private static DBTableModel createDetailTableModel(){
		Vector columns = new Vector();
		columns.add(new DBColumnDisplayInfo("dtlid","number"));
		columns.add(new DBColumnDisplayInfo("message","varchar"));
		DBTableModel detailmodel = new DBTableModel(columns);
		return detailmodel;
	}
}
