/*
 * Master model for forbid/restrict-sales documents, stored through the bms_forbid_sales_doc_v
 * view. A new document starts in status "2" (temporary), where it can be edited and deleted. The
 * 确定 and 作废 commands move a saved document to "1" (confirmed) or "0" (void) by sending a one-row
 * action table to the server command 货品禁销限销状态处理; on success they update the local row. Confirming
 * also needs the customer and goods detail models that the tabbed frame passes in through
 * setDetailsModels.
 */
package com.callebex.npbusi.sacon.bms_forbid_sa.forbid;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.SendHelper;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.ste.CMMSteModelAp;

import java.util.Vector;

/**
 * <p>Title: Bms_forbid_sa_ste数据处理</p>
 * <p>Description: 禁限销管理</p>
 */
public class Bms_forbid_sa_ste extends CMMSteModelAp {
    
	/**
	 * Detail models in the order the tabbed frame adds them: index 0 is customers and index 1 is
	 * goods, and confirm relies on that order.
	 */
	private Vector<CSteModel> detailsModels = null;
	
	public Bms_forbid_sa_ste(CFrame frame) {
		super(frame, "禁限销表");
	}

	public String getTablename() {
		return "bms_forbid_sales_doc_v";
	}

	public String getSaveCommandString() {
		return "Bms_forbid_sa_ste.保存货品禁限销";
	}
	
	public void setDetailsModels(Vector<CSteModel> models){
		detailsModels=models;
	}
	
	/**
	 * 设置新增时的各默认值
	 * @param row
	 * @return
	 */
	protected int on_new(int row) {
		setItemValue(row,"usestatus","2");//设置单据状态为临时
		// The creation date comes from NpbusiDBHelper.getSysdate, and the input person and entry
		// come from the logged-in user, so each new document starts stamped with the current user.
		setItemValue( row, "credate", NpbusiDBHelper.getSysdate());
		setItemValue( row, "inputmanid",ClientUserManager.getCurrentUser().getUserid());
		setItemValue( row, "inputmanname", ClientUserManager.getCurrentUser().getUsername());
		setItemValue(row,"entryid",ClientUserManager.getCurrentUser().getEntryid());
	    setItemValue(row,"entryname",ClientUserManager.getCurrentUser().getEntryname());
		return super.on_new(row);
	}
	
	
	protected int on_checkrow(int row, DBTableModel orgdata) {
		//禁销类型不能为空
	    String forbidflag = getItemValue(row, "forbidflag");
	    if(forbidflag==null||forbidflag.equals("")){
	    	errorMessage("提示","禁销类型类型不能为空！");
	    	return -1;
	    }
	    return super.on_checkrow(row, orgdata);
	}
	
	/**
	 * 处理确定和作废按钮命令
	 * @param cmd
	 */
	protected int on_actionPerformed(String cmd) {		
		// Either command is handled here first and then still passed to the parent class, so any
		// inherited handling of the same command also runs.
		if (cmd.equals("确定")) {
			confirm();
		} else if (cmd.equals("作废")) {
			invalid();
		}
		return super.on_actionPerformed(cmd);
	}
	
	public void confirm() {
		int ix = getRow();
		if (getRowCount() <= 0) {
			warnMessage("警告", "请选择单据进行确定!");
			return;
		}
		if (ix < 0) {
			warnMessage("警告", "请选择单据进行确定!");
			return;
		}
		DBTableModel actionmodel = createActionModel();
		// A dbStatus other than 0 is treated as unsaved, so edits must be saved before the status
		// change is sent.
		if (getdbStatus(ix) != 0) {
			warnMessage("警告", "您选择的第" + (ix + 1) + "行单据没有保存不能确定,请先保存!");
			return;
		} else {
			// 取出单据状态
			String usestatus = getItemValue(ix, "usestatus");
			if ("1".equals(usestatus)) {
				//已经是确认状态时
				warnMessage("警告", "您选择的第" + (ix + 1) + "行单据已经确定,请重新选择！");
				return;
			}
		}
		
		//判定禁销客户表和禁销货品表是否都维护数据
		for(int i=0;i<2;i++)
		{
			CSteModel stem = detailsModels.get(i);
			int rownum=stem.getRowCount();
			if(rownum<=0)
			{
				if(i==0)
				{
					warnMessage("警告", "请维护禁销限销客户表再确定");
					return;
				}
				else
				{
					warnMessage("警告", "请维护禁销限销货品表再确定");
					return;
				}
			}
		}
		
	// The action table is new, so mastrow is 0 and the request carries exactly one row: the
	// document id with action "1".
	int mastrow = actionmodel.getRowCount();
	actionmodel.appendRow();
	actionmodel.setItemValue(mastrow, "forbidid",getItemValue(ix, "forbidid"));
	actionmodel.setItemValue(mastrow, "action", "1");
	ClientRequest req = new ClientRequest("Bms_forbid_sa_ste.货品禁销限销状态处理");
	DataCommand command = new DataCommand();
	command.setDbmodel(actionmodel);
	req.addCommand(command);
	// The finally block restores the cursor whether the request succeeds, is refused or throws.
	this.setWaitCursor();
	try {
		ServerResponse resp = SendHelper.sendRequest(req);
		String cmd = resp.getCommand();
		// On a reply starting with +OK, the local row is set to "1" and its dbStatus reset to 0,
		// so the change is shown without counting as an unsaved edit.
		if (cmd.startsWith("+OK")) {
			setItemValue(ix, "usestatus", "1");
			setdbStatus(ix, 0);
			tableChanged();
			infoMessage("提示", "确定成功！");
		} else {
			infoMessage("更新失败", "更新失败");
		}
	} catch (Exception ex) {
		errorMessage("错误", ex.getMessage());
		return;
	} finally {
		this.setDefaultCursor();
	}
}

	
	public void invalid() {
		int ix = getRow();
		if (getRowCount() <= 0) {
			warnMessage("警告", "请选择单据进行作废!");
			return;
		}
		if (ix < 0) {
			warnMessage("警告", "请选择单据进行作废!");
			return;
		}
		DBTableModel actionmodel = createActionModel();
		if (getdbStatus(ix) != 0) {
			warnMessage("警告", "您选择的第" + (ix + 1) + "行单据没有保存不能作废,请先保存!");
			return;
		} else {
			// 取出单据状态
			String usestatus = getItemValue(ix, "usestatus");
			// Both void and temporary documents are refused, so a temporary document must be
			// confirmed before it can be voided.
			if ("0".equals(usestatus)) {
				//已经是作废状态时
				warnMessage("警告", "您选择的第" + (ix + 1) + "行单据已经作废,请重新选择！");
				return;
			}
			if ("2".equals(usestatus)) {
				//临时状态时
				warnMessage("警告", "您选择的第" + (ix + 1) + "行单据的状态是临时状态不能作废,请重新选择！");
				return;
			}
		}
		int mastrow = actionmodel.getRowCount();
		actionmodel.appendRow();
		actionmodel.setItemValue(mastrow, "forbidid", getItemValue(ix, "forbidid"));
		// Same server command as confirm; only the action value 0 distinguishes the request.
		actionmodel.setItemValue(mastrow, "action", "0");
		ClientRequest req = new ClientRequest("Bms_forbid_sa_ste.货品禁销限销状态处理");
		DataCommand command = new DataCommand();
		command.setDbmodel(actionmodel);
		req.addCommand(command);
		this.setWaitCursor();
		try {
			ServerResponse resp = SendHelper.sendRequest(req);
			String cmd = resp.getCommand();
			if (cmd.startsWith("+OK")) {
				setItemValue(ix, "usestatus", "0");
				setdbStatus(ix, 0);
				tableChanged();
				infoMessage("提示", "作废成功！");
			} else {
				infoMessage("更新失败", "更新失败");
			}
		} catch (Exception ex) {
			errorMessage("错误", ex.getMessage());
			return;
		} finally {
			this.setDefaultCursor();
		}
	}
	
	/**
	 * 构成临时表、方便存储过程处理
	 * forbidid--禁限销单据id
	 * message--处理意见
	 * @return
	 */
	private static DBTableModel createActionModel() {
		// Only forbidid and action are filled by confirm and invalid; message and usestatus stay
		// empty.
		Vector<DBColumnDisplayInfo> cols = new Vector<DBColumnDisplayInfo>();
		cols.add(new DBColumnDisplayInfo("forbidid", "number"));
		cols.add(new DBColumnDisplayInfo("message", "varchar"));
		cols.add(new DBColumnDisplayInfo("usestatus", "number"));
		cols.add(new DBColumnDisplayInfo("action", "number"));//action,标志操作的类型确定，作废。1确定，0作废
		DBTableModel dm = new DBTableModel(cols);
		return dm;
	}
	/**
	 *临时状态的单据可编辑的列，其他状态不可编辑
	 */
	protected String getEditablecolumns(int row){		
		  String usestatus = getItemValue(row, "usestatus");
		  if("2".equals(usestatus)){	  
	      return "forbidflag,credate,memo";
		  }
		  return "nocol";
		}
	
	/**
	 * 临时状态的单据,才能删除。
	 * @param row
	 * @return
	 */
	protected int on_beforedel(int row) {
		  // Unlike the customer tab, this test reads the status of the row being deleted itself
		  // rather than a master selection.
		  String usestatus = getItemValue(row, "usestatus");
		  if (!("2".equals(usestatus))) {
		    infoMessage("提示", "不是临时状态不能删除");
		    return -1;
		  }
		  return super.on_beforedel(row);
		}

}
