/*
 * Coordinates the sales receipt screen: it builds master and detail models linked on salesid,
 * keeps the current entry id and name from ClientUserManager, and handles the toolbar commands.
 * Confirm and cancel collect the salesid of each selected master row into a table from
 * buildReceiveModel. They send that table with a string command through SendHelper, and
 * applyResponse merges the per-row results back into the master grid. Switching entry is refused
 * while master edits are unsaved; otherwise the entry is reloaded and the grid emptied.
 */
package com.callebex.npbusi.sales.bms_sa_receive;

import com.callebex.np.auth.ClientUserManager;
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
import com.callebex.pubsrv.Entrychose;

import java.util.Vector;

public class Bms_sales_receive_mde extends CMdeModelAp  {
	/**
	 * Starts empty; the master treats null or empty as having no entry and refuses to build its
	 * filter.
	 */
	private String entryid = "";
	private String entryname = "";
	
	public Bms_sales_receive_mde(CFrame frame, String title) {
		super(frame, title);
		setEntryid(ClientUserManager.getCurrentUser().getEntryid());
		setEntryname(ClientUserManager.getCurrentUser().getEntryname());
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

	protected CMasterModel createMastermodel() {
		return new Bms_sales_receive_master(frame,Bms_sales_receive_mde.this);
	}

	protected CDetailModel createDetailmodel() {
		return new Bms_sales_receive_detail(frame,Bms_sales_receive_mde.this);
	}

	@Override
	public String getMasterRelatecolname() {
		return "salesid";
	}

	@Override
	public String getDetailRelatecolname() {
		return "salesid";
	}

	public String getSaveCommandString() {
		return "Bms_sales_receive_mde.销售回执管理";
	}
	
	@Override
	protected int on_actionPerformed(String command) {
		if ("回执确认".equals(command)) {
			if (getMasterModel().getRow() < 0) {
				warnMessage("警告", "请选择正确的单据进行回执确认!");
				return 0;
			} 
			// A current row equal to the row count lies past the last data row, so it is rejected
			// like having no selection.
			if(getMasterModel().getRow() == getMasterModel().getDBtableModel().getRowCount()){
				warnMessage("警告", "请选择正确的单据进行回执确认!");
				return 0;
				
			}
			// getSelectedRows is ascending, so only the last index can be the row past the data;
			// if it is, end shrinks to skip it. Example: selection {2,3,5} with 5 rows sends only
			// rows 2 and 3.
			int[] and = getMasterModel().getTable().getSelectedRows();
			int end = and.length;
			int last  = and[and.length-1];
			if(last == getMasterModel().getRowCount())
				end--;
			DBTableModel model = buildReceiveModel();
			for(int i = 0;i < end;i++){
				
				String receiveflag = getMasterModel().getItemValue(and[i], "receiveflag");
				// One selected row whose receiveflag is not "0" aborts the whole action before
				// anything is sent; the message shows the row as 1-based.
				if (!("0".equals(receiveflag))) {				
					warnMessage("警告", "第" + (and[i]+1) + "条单据的销售回执标志不是未回执，不能回执确认!");					
					return 0;
				}
				String salesid = getMasterModel().getItemValue(and[i], "salesid");
				int rowno = model.getRowCount();
				model.appendRow();
				model.setItemValue(rowno, "salesid", salesid);
			}
			// The string command goes first and the data command second; applyResponse reads the
			// reply's data from position 1.
			ClientRequest cmd = new ClientRequest();
			StringCommand sc = new StringCommand("Bms_sales_receive_mde.销售回执确认");
			DataCommand datacmd = new DataCommand();
			datacmd.setDbmodel(model);
			cmd.addCommand(sc);
			cmd.addCommand(datacmd);
			setWaitCursor();
			try {
				ServerResponse sr = SendHelper.sendRequest(cmd);
				// The merge runs inside the try, so an exception while applying the reply also
				// shows the submit error.
				applyResponse(sr, "回执确认");
			} catch (Exception e) {
				errorMessage("错误", "提交不成功!");
				e.printStackTrace();
				return 0;
			} finally {
				setDefaultCursor();
			}
			return 0;
		} else if ("取消回执".equals(command)) {
			cancelReceive();
			return 0;
		} else if (command.equals("切换独立单元")) {
			// Returns -1 and keeps the current entry while the master has modified rows.
			if(mastermodel.getModifiedDbmodel().getRowCount()>0){				
				infoMessage("提示", "有尚未保存的数据，请先作保存！");
				return -1;
			}
			// Fields are refreshed only when the entry chooser returns true. doRetrieve("1=2")
			// matches no row, which empties the grid of documents from the previous entry.
			if(Entrychose.setUserEntryInfo(frame)){
				setEntryid(ClientUserManager.getCurrentUser().getEntryid());
				setEntryname(ClientUserManager.getCurrentUser().getEntryname());
				getMasterModel().doRetrieve("1=2");
			}
			return 0;
		}else {
			return super.on_actionPerformed(command);
		}
	}
	/**
	 * Same flow as confirm, but every selected row must have receiveflag "1" and the cancel
	 * command is sent; every failure just returns.
	 */
	private void cancelReceive() {
		if (getMasterModel().getRow() < 0) {
			warnMessage("警告", "请选择正确的单据进行回执取消!");
			return ;
		} 
		if(getMasterModel().getRow() == getMasterModel().getDBtableModel().getRowCount()){
			warnMessage("警告", "请选择正确的单据进行回执取消!");
			return ;
			
		}
		int[] and = getMasterModel().getTable().getSelectedRows();
		int end = and.length;
		int last  = and[and.length-1];
		if(last == getMasterModel().getRowCount())
			end--;
		DBTableModel model = buildReceiveModel();
		for(int i = 0;i < end;i++){
			
			String receiveflag = getMasterModel().getItemValue(and[i], "receiveflag");
			if (!("1".equals(receiveflag))) {				
				warnMessage("警告", "第" + (and[i]+1) + "条单据的销售回执标志不是已回执，不能取消回执!");					
				return ;
			}
			String salesid = getMasterModel().getItemValue(and[i], "salesid");
			int rowno = model.getRowCount();
			model.appendRow();
			model.setItemValue(rowno, "salesid", salesid);
		}
		ClientRequest cmd = new ClientRequest();
		StringCommand sc = new StringCommand("Bms_sales_receive_mde.销售回执取消");
		DataCommand datacmd = new DataCommand();
		datacmd.setDbmodel(model);
		cmd.addCommand(sc);
		cmd.addCommand(datacmd);
		setWaitCursor();
		try {
			ServerResponse sr = SendHelper.sendRequest(cmd);
			applyResponse(sr, "回执取消");
		} catch (Exception e) {
			errorMessage("错误", "提交不成功!");
			e.printStackTrace();
			return ;
		} finally {
			setDefaultCursor();
		}
		return ;
	}
	/**
	 * Column order matters: applyResponse copies positions 2 to 5 (receiveflag through
	 * receivemanname) from the returned model, while salesid and message are only read.
	 */
	private static  DBTableModel buildReceiveModel() {
		Vector<DBColumnDisplayInfo> vi = new Vector<DBColumnDisplayInfo>();
		vi.add(new DBColumnDisplayInfo("salesid", "number"));
		vi.add(new DBColumnDisplayInfo("message", "varchar"));
		vi.add(new DBColumnDisplayInfo("receiveflag", "number"));
		vi.add(new DBColumnDisplayInfo("receivemanid", "number"));
		vi.add(new DBColumnDisplayInfo("receivedate", "date"));
		vi.add(new DBColumnDisplayInfo("receivemanname", "varchar"));
		return new DBTableModel(vi);
	}

	/**
	 * Only a reply whose command starts with "+OK" is merged; otherwise that reply text is shown
	 * as the error.
	 */
	private void applyResponse(ServerResponse sr, String text) {
		String srTag = sr.getCommand();
		if (srTag.startsWith("+OK")) {
			DBTableModel paramModel = getMasterModel().getDBtableModel();
			
			DataCommand dc = (DataCommand) sr.commandAt(1);
			
			DBTableModel retModel = dc.getDbmodel();
			for (int i = 0; i < retModel.getRowCount(); i++) {
				String salesid = retModel.getItemValue(i, "salesid");				
				String msg = retModel.getItemValue(i, "message");
				
				// Linear scan per returned row; the first master row with the same salesid is
				// updated and the scan stops.
				for (int j = 0; j < paramModel.getRowCount(); j++) {
					String fcycode = paramModel.getItemValue(j, "salesid");
					if (fcycode.equals(salesid)) {
						// On a per-row "+OK" the four returned columns are copied, the row's db
						// status is set to 0 and result code 0 is recorded with the action text.
						// Otherwise code 1 is recorded with the server message and the row values
						// are left as they were.
						if (msg.startsWith("+OK")) {
							// copy receiveflag, receivemanid, receivedate and receivemanname back
							for(int k = 2; k <= 5; k++){
								String colname = retModel.getColumnDBName(k);
								paramModel.setItemValue(j,colname, retModel.getItemValue(i,colname));
							}
							paramModel.setdbStatus(j, 0);
							paramModel.getRecordThunk(j).setSaveresult(0, text + "成功");
						} else {
							paramModel.getRecordThunk(j).setSaveresult(1, msg);
						}
						break;
					}
				}

			}
			// Called once after all rows are merged so the grid redraws the new values and
			// results.
			getMasterModel().tableChanged();
		} else {
			errorMessage("错误", srTag);
		}
	}
}
