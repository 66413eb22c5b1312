/*
 * Backs the sales receipt master/detail editing unit, where master and detail rows are joined on
 * sarecid. Menu actions arrive in on_actionPerformed, which checks permission flags and the
 * selected master row, then runs remote SQL or sends a server request. Detail lines come from one
 * of two flows. In the first, the user ticks settlement lines in a picker (genfromsaset with
 * doTickSte/doTickMde). In the second, the outstanding debt is queried, ReceiptDialog takes an
 * amount, and createbmsrec spreads it over open settlement lines. Server replies are written back
 * onto matching local rows by applySaveResponse and applyInvalidResponse. The static fields carry
 * state from the action handler through the dialog to createbmsrec, so the dialog must run first.
 */
package com.callebex.npbusi.saset.bms_sa_rec;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CDialog;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.CNumberTextField;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.SendHelper;
import com.callebex.npbusi.saset.bms_sa_rec.saset_tick.Bms_sa_set_tick_hov;
import com.callebex.npbusi.saset.bms_sa_rec.saset_tick_mde.Bms_sa_rec_tick_mde_hov;
import com.callebex.npx.mde.CMdeModelAp;
import com.callebex.npx.ste.Apinfo;
import com.callebex.pubsrv.Entrychose;
import com.callebex.pubsrv.NpbusiDBHelper;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * 功能:销售收款单
 */
public class Bms_sa_rec_mde extends CMdeModelAp {
	/**
	 * Entry id used in every settlement SQL filter built here and sent as the last command of the
	 * confirm, unconfirm and void-line requests; set from the current user at construction and
	 * again after a successful entry switch.
	 */
	private String entryId = "";

	private String entryName = "";

	public String getEntryid() {
		return entryId;
	}

	public void setEntryid(String entryId) {
		this.entryId = entryId;
	}

	public String getEntryname() {
		return entryName;
	}

	public void setEntryname(String entryName) {
		this.entryName = entryName;
	}

	/**
	 * 创建单元模型
	 */
	public Bms_sa_rec_mde(CFrame log, String appTitle) {
		super(log, appTitle);
		// Runs after super(), so the entry id and name are always taken from the user logged in
		// when the unit is built.
		this.setEntryid(ClientUserManager.getCurrentUser().getEntryid());
		this.setEntryname(ClientUserManager.getCurrentUser().getEntryname());
	}

	protected CMasterModel createMastermodel() {
		return new Bms_sa_rec_master(frame,this);
	}

	protected CDetailModel createDetailmodel() {
		return new Bms_sa_rec_detail(frame,this);
	}

	/**
	 * Master and detail share the same link column, so each detail row belongs to the master row
	 * with the same sarecid value.
	 */
	public String getMasterRelatecolname() {
		return "sarecid";
	}

	public String getDetailRelatecolname() {
		return "sarecid";
	}
	/**
	 * Returned in the same "class.action" form as the confirm, unconfirm and void command strings
	 * sent below.
	 */
	public String getSaveCommandString() {
		return "Bms_sa_rec_mde.保存销售收款单";
	}
	protected boolean isAllownodetail() {
		return true;
	}

	// 权限定义
	public Vector<Apinfo> getParamapinfos() {
		// Parameter names read back through getApvalue; the strings must match those used in
		// on_actionPerformed and genfromsaset exactly. For the four "禁止" entries a value of "1"
		// blocks the action, and for "勾兑模式" a value of "1" opens the card-mode picker first.
		Vector<Apinfo> v = new Vector<Apinfo>();
		v.add(new Apinfo("禁止确定", ""));
		v.add(new Apinfo("禁止回退确定", ""));
		v.add(new Apinfo("禁止收款作废", ""));
		v.add(new Apinfo("禁止预收款作废", ""));
		v.add(new Apinfo("勾兑模式", ""));
		return v;
	}

	/**
	 * 菜单事件
	 */
	protected int on_actionPerformed(String actionName) {
		// Returns -1 when a permission flag blocks an action, 0 for every handled action
		// (including ones stopped by a validation message), and otherwise whatever the superclass
		// returns for actions not named here.
		if (actionName.equals("由结算单生成")) {
			this.genfromsaset();
		} else if (actionName.equals("自动生成")) {
			// Auto-generate needs a selected master row; getRow() below zero means nothing is
			// selected or added.
			int currow = this.getMasterModel().getRow();
			if(currow<0){
				this.errorMessage("错误", "请新增总单或选择一条预收款再由结算单生成！");
				return 0;
			}
			String strRectypeid = this.getMasterModel().getItemValue(currow, "recmethod");
			String customid = this.getMasterModel().getItemValue(currow, "customid");
			if(strRectypeid == null || strRectypeid.equals("")) 
			{
				this.errorMessage("错误", "请选择收款类别后再由结算单生成！");
				return 0;
			}
			// Prepayment (recmethod "1") must be confirmed (usestatus "1") and still have an
			// unused balance, that is total > premoney + recexpmoney. Example: total 1000,
			// premoney 600, recexpmoney 400 gives 1000 <= 1000, so it is rejected; with
			// recexpmoney 300 the sum is 900 and the flow goes on.
			if ("1".equals(strRectypeid))//预收款
			{
				String strUseStatus = getMasterModel().getItemValue(currow, "usestatus");
				if (!"1".equals(strUseStatus)) {
					this.errorMessage("错误", "预收款必须确定之后才能进行核销！");
					return 0;
				} else {
					String strTotal = this.getMasterModel().getItemValue(currow,"total");
					String strPremoney = this.getMasterModel().getItemValue(currow,"premoney");
					String strrecexpmoney = this.getMasterModel().getItemValue(currow,"recexpmoney");
					if(DecimalHelper.toDec(strTotal).compareTo(DecimalHelper.toDec(DecimalHelper.add(strPremoney, strrecexpmoney, 2)))<=0){
						this.errorMessage("错误","预收款已经核销完，你不能再次核销！");
						return 0;
					}
				}
			}
			else
			{
				// For every other receipt type the master must still be temporary (usestatus "2")
				// and must have a customer, because customid goes straight into the debt query.
				String strUseStatus = getMasterModel().getItemValue(currow, "usestatus");
				if("2".equals(strUseStatus))
				{
					if (customid == null || customid.equals(""))
					{
						this.errorMessage("错误", "请选择客户之后再由结算单生成");
						return 0;
					}
				}else{
					this.errorMessage("错误", "收欠款,当前总单必须是临时状态才能自动生成!");
					return 0;
				}
			}
			// rectypeid is the settlement method; the debt query is built only after it is set.
			String recid = this.getMasterModel().getItemValue(currow,"rectypeid");
			if (recid == null || recid.equals("")) {
				this.errorMessage("错误", "请选择结算方式后再有结算单生成");
				return 0;
			} else {
				String recsql = "";
				String salerid = this.getMasterModel().getItemValue(currow,"agentid");
				String presalerid = this.getMasterModel().getItemValue(currow,"presalerid");
				if("".equals(presalerid) || presalerid==null)
				{
					;
				}
				// A blank agent becomes -1 so it matches the query's nvl(agentid,-1) and picks up
				// settlement lines that have no agent.
				if("".equals(salerid) || salerid==null)
				{
					salerid="-1";
				}
				// Sums the open amount (total_line minus totalrecmoney) over confirmed, non-void
				// settlement lines of this entry, customer and agent whose received amount is
				// still smaller in absolute value than the line total. Fully paid lines drop out
				// whatever their sign.
				recsql = "select sum(nvl(total_line, 0) - nvl(totalrecmoney, 0)) money "
						+ " from bms_sa_settle_dtlqry_v where abs(nvl(totalrecmoney,0)) < abs(nvl(total_line,0)) "
						+ " and entryid = " + this.getEntryid()
						+ " and nvl(invalidflag, 0) = 0 and usestatus = 1 "
						+ " and customid = "
						+ customid+" and nvl(agentid,-1)="+salerid+" ";
				// A non-empty presalerid further restricts the sum to settlement lines of that
				// salesperson.
				String agentid = this.getMasterModel().getItemValue(currow,"presalerid");
				if(agentid!=null && agentid.length()>0)
				{
					recsql += " and salerid = "+agentid;
				}
				RemotesqlHelper sh = new RemotesqlHelper();
				DBTableModel datamodel = null;
				try {
					// Only one row is fetched because the aggregate yields a single row holding
					// the "money" column.
					datamodel = sh.doSelect(recsql, 0, 1);
				} catch (Exception e) {
					e.printStackTrace();
					this.errorMessage("错误", "查询欠款失败,原因:" + e.getMessage());
					return 0;
				}
				if (datamodel != null) {
					String money = datamodel.getItemValue(0, "money");
					// A null, empty or zero sum means there is nothing to collect or refund, so no
					// dialog opens.
					if (money == null || money.equals("")||DecimalHelper.toDec(money).compareTo(DecimalHelper.toDec("0"))==0) {
						this.warnMessage("警告","没有欠款！");
						return 0;
						
					}
					String customname = (String) this.getMasterModel()
					.getItemValue(currow, "customname");
					// The statics must be set before the dialog is built, because the
					// ReceiptDialog constructor reads them into its label and createbmsrec later
					// reads unpaidAmount's sign rules through the listener.
					customerName = customname;
					unpaidAmount = money;
					CDialog dialog = new ReceiptDialog(frame,
					"自动生成收款单");
					dialog.pack();
					// Centres the dialog on screen; for a 1920-pixel-wide screen and a 500-pixel
					// dialog, x = (1920 - 500) / 2 = 710.
					dialog.setLocation((int) ((Toolkit.getDefaultToolkit().getScreenSize()
							.getWidth() - dialog.getWidth()) / 2.0),
							(int) ((Toolkit.getDefaultToolkit().getScreenSize()
									.getHeight() - dialog.getHeight()) / 2.0));
					// The dialog is modal, so this blocks until OK or Cancel; the OK path hides it
					// and calls createbmsrec.
					dialog.setVisible(true);
				}
			}
		} else if (actionName.equals("确定")) {
			// Each guarded action checks its "禁止" parameter first and only then calls the worker
			// method, which does its own row checks.
			if ("1".equals(getApvalue("禁止确定"))) {
				infoMessage("提示", "您没有执行该操作的权限！");
				return -1;
			}
			confirm();
		}else if (actionName.equals("回退确定")) {
			if ("1".equals(getApvalue("禁止回退确定"))) {
				infoMessage("提示", "您没有执行该操作的权限！");
				return -1;
			}
			unconfirm();
		} else if (actionName.equals("预收款作废")) {
			if ("1".equals(getApvalue("禁止预收款作废"))) {
				infoMessage("提示", "对不起，您没有权限执行该操作！");
				return -1;
			}
			prerecinvalid();
		} else if (actionName.equals("收款单作废")) {
			if ("1".equals(getApvalue("禁止收款作废"))) {
				infoMessage("提示","对不起，您没有权限执行该操作！");
				return -1;
			}
			invalid();
		} else if (actionName.equals("切换独立单元")) {
			// Switching entry is refused while the master has modified rows. After a successful
			// switch, the entry fields are refreshed and a retrieve with the never-true condition
			// 1=2 empties the master list.
			if(this.mastermodel.getModifiedDbmodel().getRowCount()>0)
			{
				this.infoMessage("提示", "有尚未保存的数据，请先作保存！");
				return -1;
			}
			if(Entrychose.setUserEntryInfo(frame))
			{
				this.setEntryid(ClientUserManager.getCurrentUser().getEntryid());
				this.setEntryname(ClientUserManager.getCurrentUser().getEntryname());
				this.getMasterModel().doRetrieve("1=2");
			}
		}
		else
		{
			// Any action not handled above is passed to the superclass, whose return value is
			// passed on.
			return super.on_actionPerformed(actionName);
		}
		return 0;
	} 
	
	/**
	 * 由结算单生成
	 */
	public void genfromsaset() {
		// Applies almost the same checks as auto-generate. For a non-prepayment row whose
		// getdbStatus is 1, only a customer is required; at any other status the row must be
		// temporary (usestatus "2").
		int currow = this.getMasterModel().getRow();
		String customid = null;
		if(currow<0){
			this.errorMessage("错误", "请新增总单或选择一条预收款再由结算单生成！");
			return ;
		}
		String strRectypeid = this.getMasterModel().getItemValue(currow, "recmethod");
		if(strRectypeid == null || strRectypeid.equals(""))
		{
			this.errorMessage("错误", "请选择收款类别后再由结算单生成！");
			return ;
		}
		if ("1".equals(strRectypeid))//预收款
		{	
			String strUseStatus = getMasterModel().getItemValue(currow, "usestatus");
			if (!"1".equals(strUseStatus)) {
				this.errorMessage("错误", "预收款必须确定之后才能进行核销！");
				return;
			} 
			else
			{
				String strTotal = this.getMasterModel().getItemValue(currow,"total");
				String strPremoney = this.getMasterModel().getItemValue(currow,"premoney");
				String strrecexpmoney = this.getMasterModel().getItemValue(currow,"recexpmoney");
				if(DecimalHelper.toDec(strTotal).compareTo(DecimalHelper.toDec(DecimalHelper.add(strPremoney, strrecexpmoney, 2)))<=0){
					this.errorMessage("错误","预收款已经核销完，你不能再次核销！");
					return;
				}
			}
		} else {
			int status = getMasterModel().getdbStatus(currow);
			if (status == 1) 
			{
				customid = this.getMasterModel().getItemValue(currow,"customid");
				if (customid == null || customid.equals(""))
				{
					this.errorMessage("错误", "请选择客户之后再由结算单生成");
					return;
				}
			}else{
				String strUseStatus = getMasterModel().getItemValue(currow, "usestatus");
				if("2".equals(strUseStatus))
				{
					; 
				}
				else 
				{
					this.errorMessage("错误", "收欠款,当前总单必须是临时状态才能由结算单生成!");
					return;
				}
			}
		}
		// The settlement method must be chosen before any picker opens.
		String rectypeid = this.getMasterModel().getItemValue(
				currow, "rectypeid");
		if (rectypeid == null || rectypeid.equals("")) {
			this.errorMessage("错误", "请选择结算方式后再由结算单生成");
			return;
		}
		TickResult r; 
		// The "勾兑模式" parameter picks the first picker: "1" opens card mode (doTickMde), anything
		// else opens list mode (doTickSte).
		if("1".equals(this.getApvalue("勾兑模式")))
			r=doTickMde(currow,strRectypeid);
		else
			r=doTickSte(currow,strRectypeid);
		// While the picker reports ext (switch requested), the other picker type is opened. Each
		// call replaces tickHov, so after the loop tickHov is the last picker shown and r.fromMde
		// tells which type to cast it to.
		while(r.ext)
		{
			if(r.fromMde)
				r=doTickSte(currow,strRectypeid);
			else
				r= doTickMde(currow,strRectypeid);
		}
		// A null model from the last picker means nothing is written into the detail.
		if(r.model==null)
			return;
		// Card mode passes the picker's master/detail model and list mode passes its table to the
		// matching gensarecdtl overload. Both then refresh the detail and master views.
		if(r.fromMde)
		{
			CMdeModel model = ((Bms_sa_rec_tick_mde_hov)this.tickHov).getMdemodel();
			((Bms_sa_rec_detail)this.getDetailModel()).gensarecdtl(model) ;
			this.getDetailModel().tableChanged();
			this.getMasterModel().tableChanged();
		}else{
			
			CTable table =((Bms_sa_set_tick_hov)this.tickHov).getTable();
			((Bms_sa_rec_detail) this.getDetailModel()).gensarecdtl(table);
			this.getDetailModel().tableChanged();
			this.getMasterModel().tableChanged();
		}
	}
	
	/**
	 * 销售收款单确定
	 */
	public void confirm() {
		// A row equal to getRowCount() is treated as no real row, the same as a negative index.
		int row = this.getMasterModel().getRow();
		if (row < 0||row==this.getMasterModel().getRowCount()) 
		{
			this.errorMessage("错误", "请选择一条临时的收款进行确定！");
			return;
		}
		// getdbStatus 0 marks a saved row with no pending edits; only such rows with usestatus "2"
		// (temporary) may be confirmed.
		int status = this.getMasterModel().getdbStatus(row);
		if(status!=0){
			this.errorMessage("错误","当前行状态必须是保存过后的！");
			return;
		}
		else{
			String strUseStatus = getMasterModel().getItemValue(row, "usestatus");
			if (!"2".equals(strUseStatus)) {
				this.errorMessage("错误", "请选择一条临时的收款进行确定！");
				return;
			}
		}
		// The ephedrine check is given the master table's selected row index and refuses
		// confirmation when flagged detail lines would be paid by a cash settlement type.
		if(!checkEphedrinePayment(this.getMasterModel().getTable().getSelectedRow())){
			this.infoMessage("提示", "细单中有麻黄碱类药品，不允许现金结账");
			return;
		}
		// The request is the command string, then a one-row model holding only sarecid, then the
		// entry id; the server fills in the other columns.
		String rec_mde_class = "Bms_sa_rec_mde";
		ClientRequest sr = new ClientRequest();
		StringCommand sc = new StringCommand(rec_mde_class + ".确定销售收款单"); 
		DBTableModel model = newConfirmModel();
		model.appendRow();
		// 准备收款单ID
		String strsarecid = this.getMasterModel().getItemValue(row, "sarecid");
		model.setItemValue(0, "sarecid", strsarecid);
		DataCommand dc = new DataCommand();
		dc.setDbmodel(model);
		sr.addCommand(sc);
		sr.addCommand(dc);
		sr.addCommand(new StringCommand(this.getEntryid()));
		// The cursor is reset in the finally block, so it is restored even when sending fails.
		this.setWaitCursor();
		ServerResponse response = null;
		try {
			response = SendHelper.sendRequest(sr);
			// Columns 2 to 5 of the confirm model are usestatus, confirmmanid, confirmmanname and
			// confirmdate; target 1 makes applySaveResponse match and update master rows by
			// sarecid.
			int fromCol = 2;
			int toCol = 5;
			int target = 1;
			this.applySaveResponse(response, "确定", fromCol, toCol, target);

		} catch (Exception e) {
			this.errorMessage("错误","确定不成功原因:"+ e.getMessage());
			e.printStackTrace();
		} finally {
			this.setDefaultCursor();
		}
	}
	
	/**
	 * 销售收款单回退确定
	 */
	public void unconfirm() {
		// Unconfirm requires a saved row (dbStatus 0) that is formal (usestatus "1").
		int row = this.getMasterModel().getRow();
		if (row < 0||row==this.getMasterModel().getRowCount()) 
		{
			this.errorMessage("错误", "请选择一条临时的收款进行回退确定！");
			return;
		}
		int status = this.getMasterModel().getdbStatus(row);
		if(status!=0){
			this.errorMessage("错误","当前行状态必须是保存过后的！");
			return;
		}
		else
		{  
			String strUseStatus = getMasterModel().getItemValue(row, "usestatus");
			if (!"1".equals(strUseStatus)) {
				this.errorMessage("错误", "请选择一条正式的收款进行回退确定！");
				return;
			}
		}
		// Any detail line with correctflag 1, 2 or 3 means the receipt was already adjusted, which
		// blocks unconfirm. A failed query stops the action silently after printing the stack
		// trace.
		String strsarecid = this.getMasterModel().getItemValue(row, "sarecid");
		String recsql = "select 1 from bms_sa_rec_dtl " + "  where  correctflag in (1,2,3) "
				+ "and sarecid = " + strsarecid;
		RemotesqlHelper sh = new RemotesqlHelper();
		DBTableModel datamodel = null;
		try {
			datamodel = sh.doSelect(recsql, 0, 1);
			if (datamodel != null && datamodel.getRowCount() > 0) {
				this.errorMessage("错误", "此单据已经进行收款冲调，所以不能回退确定！");
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// For a prepayment, a positive total_lines means part of it was already written off, so it
		// cannot be unconfirmed; an empty value counts as 0.
		String strRectypeid = this.getMasterModel().getItemValue(row, "recmethod");
		String strTotalline = this.getMasterModel().getItemValue(row, "total_lines");
		if(!"1".equals(strRectypeid))
		{
			for (int i = 0; i < this.getDetailModel().getRowCount(); i++) {
			}
		}else
		{
			if(strTotalline== null || "".equals(strTotalline))
				strTotalline="0";
			else
			{
				if(DecimalHelper.toDec(strTotalline).compareTo(DecimalHelper.toDec("0"))> 0)
				{
					this.errorMessage("错误", "预收核销的收款单不能回退确定！");
					return;
				}
			}
		}
		// Only recmethod "1" or "3" may go further; any other value, for example "2", gets the
		// cash-receipt error.
		if("1".equals(strRectypeid)||"3".equals(strRectypeid)){;}
		else 
		{
			this.errorMessage("错误", "不能选择现收类别的收款单进行回退确定！");
			return;
		}
		String rec_mde_class = "Bms_sa_rec_mde";
		ClientRequest sr = new ClientRequest();
		StringCommand sc = new StringCommand(rec_mde_class + ".回退确定销售收款单"); 
		// Same request layout and write-back columns as confirm, only with the unconfirm command
		// string.
		DBTableModel model = newConfirmModel();
		model.appendRow();
		// 准备收款单ID
		model.setItemValue(0, "sarecid", strsarecid);
		DataCommand dc = new DataCommand();
		dc.setDbmodel(model);
		sr.addCommand(sc);
		sr.addCommand(dc);
		sr.addCommand(new StringCommand(this.getEntryid()));
		this.setWaitCursor();
		ServerResponse response = null;
		try {
			response = SendHelper.sendRequest(sr);
			int fromCol = 2;
			int toCol = 5;
			int target = 1;
			this.applySaveResponse(response, "回退确定", fromCol, toCol, target);

		} catch (Exception e) {
			this.errorMessage("错误","回退确定不成功原因:"+ e.getMessage());
			e.printStackTrace();
		} finally {
			this.setDefaultCursor();
		}
	}
	
	/**
	 * 预收款作废
	 */
	public void prerecinvalid() {
		// With no usable selection the action returns without a message.
		int currow = this.getMasterModel().getRow();
		if(currow<0|| currow==this.getMasterModel().getDBtableModel().getRowCount()){
			return;
		}
		// Every master row, not only the selected one, must be saved before a prepayment can be
		// voided.
		for (int i = 0; i < this.getMasterModel().getRowCount(); i++) {
			
			if (this.getMasterModel().getdbStatus(i) != 0) 
			{
				this.errorMessage("错误","没有保存不能作废,请先保存!");
				return;
			}
		}
		// Only usestatus "0" is rejected here; other statuses go on to the type and balance
		// checks.
		String strUseStatus = getMasterModel().getItemValue(currow, "usestatus");
		if ("0".equals(strUseStatus)) {
			this.errorMessage("错误", "请选择正式的预收款进行作废！");
			return ;
		} 
		String strRectypeid = this.getMasterModel().getItemValue(	currow, "recmethod");
		String strTotalline = this.getMasterModel().getItemValue(	currow, "total_lines");
		if(strTotalline== null || "".equals(strTotalline))
			strTotalline="0";
		// Voiding is allowed only for a prepayment with nothing written off (total_lines <= 0).
		// Example: total_lines "" becomes "0" and passes, while "150.00" falls to the else branch.
		if ("1".equals(strRectypeid)&&DecimalHelper.toDec(strTotalline).compareTo(DecimalHelper.toDec("0"))<=0) { 
			// The same correctflag check as unconfirm blocks voiding a receipt that was already
			// adjusted.
			String strsarecid = this.getMasterModel().getItemValue(currow, "sarecid");
			String recsql = "select 1 from bms_sa_rec_dtl " + "  where  correctflag in (1,2,3) "
					+ "and sarecid = " + strsarecid;
			RemotesqlHelper sh = new RemotesqlHelper();
			DBTableModel datamodel = null;
			try {
				datamodel = sh.doSelect(recsql, 0, 1);
				if (datamodel != null && datamodel.getRowCount() > 0) {
					this.errorMessage("错误", "此单据已经进行收款冲调，所以不能作废！");
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			// Reply layout for the void: columns 2 to 5 (usestatus, total, premoney, oldprerecid)
			// are copied back onto the master row on success.
			Vector<DBColumnDisplayInfo> vcols = new Vector<DBColumnDisplayInfo>();
			vcols.add(new DBColumnDisplayInfo("sarecid", "number"));//预收款id
			vcols.add(new DBColumnDisplayInfo("message", "varchar"));//预收款显示信息
			vcols.add(new DBColumnDisplayInfo("usestatus", "number"));//预收款状态
			vcols.add(new DBColumnDisplayInfo("total", "number"));//预收款金额
			vcols.add(new DBColumnDisplayInfo("premoney", "number"));//预收款核销金额
			vcols.add(new DBColumnDisplayInfo("oldprerecid", "number"));//核销的预收款ID
			
			DBTableModel model = new DBTableModel(vcols);
			
			model.appendRow();
			
			model.setItemValue(0, "sarecid", strsarecid);

			// This request carries only the command and the data model, with no entry id string.
			ClientRequest sr = new ClientRequest();
			StringCommand sc = new StringCommand("Bms_sa_rec_mde.作废预收款");
			DataCommand dc = new DataCommand();
			dc.setDbmodel(model);
			sr.addCommand(sc);
			sr.addCommand(dc);
			ServerResponse response = null;
			this.setWaitCursor();
			try {
				response = SendHelper.sendRequest(sr);
				int fromCol,target,toCol;
				fromCol = 2;
				toCol=5;
				target=1;
				this.applySaveResponse(response, "预收款作废",fromCol,toCol,target);
			} catch (Exception e) {
				e.printStackTrace();
				this.errorMessage("错误","作废不成功,原因:"+e.getMessage());
				return;
			} finally {
				this.setDefaultCursor();
			}
		} else {
			this.errorMessage("错误", "请选择未核销的预收款进行作废！");
			return;
		}
	}
	
	/**
	 * 收款单作废
	 */
	public void invalid() {
		// Voids the selected detail lines of a formal receipt; every master row must be saved
		// first.
		int currow = this.getMasterModel().getRow();
		if(currow<0|| currow==this.getMasterModel().getDBtableModel().getRowCount()){
			return;
		}
		for (int i = 0; i < this.getMasterModel().getRowCount(); i++) {
			
			if (this.getMasterModel().getdbStatus(i) != 0) 
			{
				this.errorMessage("错误","没有保存不能作废,请先保存!");
				return;
			}
		}
		// A detail row must be selected, and the trailing row whose index equals the detail row
		// count does not count as a selection.
		if(this.getDetailModel().getRow()<0)
		{   
			this.errorMessage("错误", "请选择要作废的细单!");
			return ;
		}
		if(this.getDetailModel().getRow()==this.getDetailModel().getDBtableModel().getRowCount())
		{
			this.errorMessage("错误", "请选择要作废的细单!");
			return;
		}
		
		// usestatus "1" is required, with recmethod "1" or "3"; "0" and all other statuses are
		// rejected with their own messages.
		String strUseStatus = getMasterModel().getItemValue(currow, "usestatus");
		if ("0".equals(strUseStatus)) 
		{
			this.errorMessage("错误", "请选择正常的收款细单进行作废！");
			return ;
		} 
		else if("1".equals(strUseStatus))
		{
			String strRectypeid = this.getMasterModel().getItemValue(currow, "recmethod");
			if("1".equals(strRectypeid) || "3".equals(strRectypeid)){;}
			else
			{
				this.errorMessage("错误", "不能选择现收类别的细单进行作废！");
				return;
			}
		}
		else 
		{
			this.errorMessage("错误", "只有正式状态下的总单才能作废！");
			return;
		}
		// JTable returns the selected rows in ascending order, so only the last entry can be the
		// trailing row. When it equals the detail row count the loop length is cut by one.
		// Example: rows {2,3,4} with 4 detail rows give updaterows 2, so rows 2 and 3 are sent.
		int[] detailrows ;
		int updaterows = 0;
		updaterows = this.getDetailModel().getTable().getSelectedRows().length;
		detailrows = this.getDetailModel().getTable().getSelectedRows();
		// getSelectedRow gives the lowest selected index; if even that is the table's last row,
		// the selection is refused.
		if(this.getDetailModel().getTable().getSelectedRow()==this.getDetailModel().getTable().getRowCount()-1)
		{
			this.errorMessage("错误", "选中行错误,请重新选择!");
			return ;
		}
		if(detailrows[detailrows.length-1]==this.getDetailModel().getRowCount())
			updaterows--;
		String strsarecid = this.getMasterModel().getItemValue(currow, "sarecid");
		String recsql = "select 1 from bms_sa_rec_dtl " + "  where  correctflag in (1,2,3) "
				+ "and sarecid = " + strsarecid;
		RemotesqlHelper sh = new RemotesqlHelper();
		DBTableModel datamodel = null;
		try {
			datamodel = sh.doSelect(recsql, 0, 1);
			if (datamodel != null && datamodel.getRowCount() > 0) {
				this.errorMessage("错误", "此单据已经进行收款冲调，所以不能回退确定！");
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// On success, columns 4 to 7 (invalidflag, invalidmanid, invalidmanname, invalidtime) are
		// copied to the detail rows. The master totals come from the last returned row.
		Vector<DBColumnDisplayInfo> vcols = new Vector<DBColumnDisplayInfo>();
		vcols.add(new DBColumnDisplayInfo("sarecdtlid", "number"));
		vcols.add(new DBColumnDisplayInfo("message", "varchar"));
		vcols.add(new DBColumnDisplayInfo("sarecid", "number"));
		vcols.add(new DBColumnDisplayInfo("usestatus", "number"));
		vcols.add(new DBColumnDisplayInfo("invalidflag", "number"));
		vcols.add(new DBColumnDisplayInfo("invalidmanid", "number"));
		vcols.add(new DBColumnDisplayInfo("invalidmanname", "varchar"));
		vcols.add(new DBColumnDisplayInfo("invalidtime", "date"));
		vcols.add(new DBColumnDisplayInfo("dtl_lines", "number"));//细单行数
		vcols.add(new DBColumnDisplayInfo("total","number"));//总单的总金额
		vcols.add(new DBColumnDisplayInfo("premoney","number"));//总单的核销金额
		
		DBTableModel model = new DBTableModel(vcols);
		
		// Lines already void (invalidflag "1") are skipped. One unsaved line stops the whole
		// action, and the message gives its 1-based row number.
		for (int i = 0; i < updaterows; i++) {
			if("1".equals(this.getDetailModel().getItemValue(detailrows[i], "invalidflag")))
				continue;
			if (this.getDetailModel().getdbStatus(detailrows[i]) != 0) 
			{
				this.errorMessage("错误","第"+(detailrows[i]+1)+"行细单没有保存不能作废,请先保存!");
				return;
			}
			String sarecdtlid = this.getDetailModel().getItemValue(detailrows[i], "sarecdtlid");
			int row = model.getRowCount();
			model.appendRow();
			model.setItemValue(row, "sarecdtlid", sarecdtlid);
			model.setItemValue(row, "sarecid", strsarecid);

		}
		// Nothing is sent when every selected line was already void.
		if(model.getRowCount()<=0)
			return;
		ClientRequest sr = new ClientRequest();
		StringCommand sc = new StringCommand("Bms_sa_rec_mde.作废销售收款单");
		DataCommand dc = new DataCommand();
		dc.setDbmodel(model);
		sr.addCommand(sc);
		sr.addCommand(dc);
		sr.addCommand(new StringCommand(this.getEntryid()));
		ServerResponse response = null;
		this.setWaitCursor();
		try {
			response = SendHelper.sendRequest(sr);
			this.applyInvalidResponse(response, "作废");
		} catch (Exception e) {
			e.printStackTrace();
			this.errorMessage("错误","作废不成功,原因:"+e.getMessage());
			return;
		} finally {
			this.setDefaultCursor();
		}
	}
	
	/**
	 * Builds a fresh, empty model on each call; callers append one row and fill only sarecid.
	 */
	private static DBTableModel newConfirmModel()
	{
	Vector<DBColumnDisplayInfo> vcols = new Vector<DBColumnDisplayInfo>();
	vcols.add(new DBColumnDisplayInfo("sarecid", "number"));
	vcols.add(new DBColumnDisplayInfo("message", "varchar"));
	vcols.add(new DBColumnDisplayInfo("usestatus", "number"));
	vcols.add(new DBColumnDisplayInfo("confirmmanid", "number"));
	vcols.add(new DBColumnDisplayInfo("confirmmanname", "varchar"));
	vcols.add(new DBColumnDisplayInfo("confirmdate", "date"));
	DBTableModel model = new DBTableModel(vcols);
	return model;
	}
	
	private void applySaveResponse(ServerResponse response,String successstr,int fromCol,int toCol,int table) {
		// A command starting with "+OK" means the request as a whole succeeded. Any other reply is
		// shown as an error and no local row changes.
		String backresp = response.getCommand();
		if (backresp.startsWith("+OK")) {
			
			// The variable holds the detail model when table is 0, and then rows are matched on
			// sarecdtlid instead of sarecid.
			DBTableModel masterdbmodel = this.getMasterModel().getDBtableModel();
			String pkcolname = "sarecid";
			if(table==0){
				masterdbmodel = this.getDetailModel().getDBtableModel();
				pkcolname = "sarecdtlid";
			}
			// Command index 1 holds the per-row results. Each returned row is matched to its local
			// row by key, and rows with no local match are ignored.
			DataCommand dc = (DataCommand) response.commandAt(1);
			DBTableModel model = dc.getDbmodel();
			for (int i = 0; i < model.getRowCount(); i++) {
				String id = model.getItemValue(i, pkcolname);
				String message = model.getItemValue(i, "message");
				for (int j = 0; j < masterdbmodel.getRowCount(); j++) {
					String gid = masterdbmodel.getItemValue(j, pkcolname);
					if (gid.equals(id)) {
						// On a per-row "+OK", columns fromCol to toCol (by position in the
						// returned model, inclusive) are copied by name. The row is then marked
						// saved (status 0) with a success text; otherwise the server message is
						// stored as the row's failure result.
						if (message.startsWith("+OK")) {
							for (int k = fromCol; k <= toCol; k++) {
								String col = model.getColumnDBName(k);
								masterdbmodel.setItemValue(j, col, model.getItemValue(i, col));
							}
							masterdbmodel.setdbStatus(j, 0);
							masterdbmodel.getRecordThunk(j).setSaveresult(0,successstr + "成功");
						} else {
							masterdbmodel.getRecordThunk(j).setSaveresult(1,message);
						}
						break;
					}
				}
			}
			// The target model is refreshed, and the master is refreshed in both cases.
			if(table==1){
				this.getMasterModel().tableChanged();
			}else if(table==0){
				this.getDetailModel().tableChanged();
			}
			this.getMasterModel().tableChanged();
		} else {
			this.errorMessage("错误", backresp);
		}
	}
	
	private void applyInvalidResponse(ServerResponse response,String str) {
		String backresp = response.getCommand();
		if (backresp.startsWith("+OK")) {
			// The per-line results go to the detail model first; then the last returned row
			// supplies the master's new status, line count, total and premoney.
			this.applySaveResponse(response,str, 4, 7, 0);
			DataCommand dc = (DataCommand) response.commandAt(1);
			DBTableModel model = dc.getDbmodel();
			int maxrow = model.getRowCount()-1;
			String strsarecid = model.getItemValue(maxrow, "sarecid");
			DBTableModel masterdbmodel = this.getMasterModel().getDBtableModel();
			for(int i=0;i<masterdbmodel.getRowCount();i++)
			{
				String id = masterdbmodel.getItemValue(i, "sarecid");
				// The master row with that sarecid is updated and marked saved; the search stops
				// at the first match.
				if(id.equals(strsarecid))
				{
					masterdbmodel.setItemValue(i, "usestatus", model.getItemValue(maxrow, "usestatus"));
					
					masterdbmodel.setItemValue(i, "dtl_lines", model.getItemValue(maxrow, "dtl_lines"));
					masterdbmodel.setItemValue(i, "total", model.getItemValue(maxrow, "total"));
					masterdbmodel.setItemValue(i, "premoney", model.getItemValue(maxrow, "premoney"));
					masterdbmodel.setdbStatus(i, 0);
					this.getMasterModel().tableChanged();
					break;
				}
			}
		} else {
			this.errorMessage("错误", backresp);
		}
	}
	
	/**
	 * Static, so the values are shared by all instances. They carry the customer, the debt and the
	 * amount field from on_actionPerformed through ReceiptDialog to createbmsrec.
	 */
	static String customerName;

	static String unpaidAmount;

	/**
	 * Replaced each time a ReceiptDialog is built; createbmsrec reads its text after the dialog
	 * closes.
	 */
	static CNumberTextField receiveAmountField;

	/**
	 * Modal dialog that shows the customer's outstanding amount and asks how much to take in this
	 * time.
	 */
	final class ReceiptDialog extends CDialog {
		private static final long serialVersionUID = 4650007368359708573L;

		/**
		 * Handles both buttons through their action commands "ok" and "cancel".
		 */
		final class ButtonListener implements ActionListener {
			private ReceiptDialog dialog;

			public ButtonListener(ReceiptDialog dialog) {
				this.dialog = dialog;
			}

			/**
			 * The input must have the same sign as the debt: a non-negative debt allows only
			 * collecting and a negative one only refunding. i > 0 means the input is larger than
			 * the debt in size. Example: debt -300 and input -400 give a compare result of -1,
			 * negated to 1, so it is rejected; input -200 gives -1 and is accepted.
			 */
			public final void actionPerformed(ActionEvent e) {
				String actionName = e.getActionCommand();
				int i;
				if (actionName.equals("ok")) {
					String input = receiveAmountField.getText();
					if (isNonNegative(unpaidAmount) && !isNonNegative(input)){
						errorMessage("错误","此处不能退款，请点击'由结算单生成'按钮进行退款！");
						return ;
					}else if (!isNonNegative(unpaidAmount) && isNonNegative(input)){
						errorMessage("错误","此处不能收款，请点击'由结算单生成'按钮进行收款！");
						return ;
					}else if (isNonNegative(input) && isNonNegative(unpaidAmount)) {
						i = DecimalHelper.toDec(input).compareTo(DecimalHelper.toDec(unpaidAmount));
					} else if (!isNonNegative(input) && !isNonNegative(unpaidAmount)) {
						i = -(DecimalHelper.toDec(input).compareTo(DecimalHelper.toDec(unpaidAmount)));
					}else if(!isNonNegative(input)&&(DecimalHelper.toDec(unpaidAmount).compareTo(DecimalHelper.toDec("0"))==0)){
						i= 1;
					}else if(!isNonNegative(unpaidAmount)&&(DecimalHelper.toDec(input).compareTo(DecimalHelper.toDec("0"))==0)){
						i= -1;
					}else {
						i = 1;
					}
					if (i > 0) {
						JOptionPane.showMessageDialog(this.dialog, "收款金额大于欠款金额！");
						return;
					}
					// Hiding the dialog keeps the field text so createbmsrec can read it; Cancel
					// clears the field instead.
					this.dialog.setVisible(false);
					Bms_sa_rec_mde.this.createbmsrec();
				} else if (actionName.equals("cancel")) {
					this.dialog.setVisible(false);
					receiveAmountField.setText("");
				}
			}
		}

		/**
		 * Modal, with a 500x120 content area. The label is built from the static customerName and
		 * unpaidAmount, so they must be set before construction.
		 */
		ReceiptDialog(Frame frame, String title) {
			super(frame, title);
			this.setModal(true);
			ReceiptDialog dialog = this;
			Container c = this.getContentPane();
			c.setPreferredSize(new Dimension(500, 120));
			c.setLayout(new BorderLayout());

			JPanel pnlNorth = new JPanel();
			pnlNorth.add(new JLabel("客户为：" + customerName + "的客户的所有欠款金额为："
					+ unpaidAmount + " 元!"));
			c.add(pnlNorth, BorderLayout.NORTH);

			JPanel pnlCenter = new JPanel();
			pnlCenter.add(new JLabel("本次收款金额:"));
			receiveAmountField = new CNumberTextField(2);
			receiveAmountField.setPreferredSize(new Dimension(100, 27));
			pnlCenter.add(receiveAmountField);
			pnlCenter.add(new JLabel("元"));
			c.add(pnlCenter, BorderLayout.CENTER);

			JPanel pnlSouth = new JPanel();
			JButton b1 = new JButton("确定");
			b1.setActionCommand("ok");
			ButtonListener bl = new ButtonListener(dialog);
			b1.addActionListener(bl);
			b1.setFocusable(false);
			JButton b2 = new JButton("取消");
			b2.setActionCommand("cancel");
			b2.addActionListener(bl);
			b2.setFocusable(false);
			pnlSouth.add(b1);
			pnlSouth.add(b2);
			c.add(pnlSouth, BorderLayout.SOUTH);
		}
	}

	/**
	 * tag is true when collecting (amount >= 0) and false when refunding. Two queries fetch open
	 * settlement lines for the customer, entry and agent: one for total_line <= 0 and one for
	 * total_line > 0, each ordered by confirmdate and capped at 1000 rows.
	 */
	public void createbmsrec() {
		String inputamount = receiveAmountField.getText();
		boolean tag = isNonNegative(inputamount);
		int currow = this.getMasterModel().getRow();
		DBTableModel datamodel = null;
		String strcustomid = this.getMasterModel().getItemValue(currow,"customid");
		String strsalerid = this.getMasterModel().getItemValue(currow,"agentid");
		if("".equals(strsalerid) || strsalerid==null)
			strsalerid="-1";
		String strrecmethod = this.getMasterModel().getItemValue(currow, "recmethod");
		String recsql = "select *  " + "from bms_sa_settle_dtlqry_v "
				+ "where abs(nvl(totalrecmoney,0)) < abs(nvl(total_line,0)) " + " and nvl(invalidflag, 0) = 0 "
				+ "and usestatus = 1 " + " and entryid = " + this.getEntryid()
				+ " and customid = " + strcustomid+" and nvl(agentid,-1)="+strsalerid+" and total_line <= 0 ";
		// For a prepayment the lines are also limited to the master's presalerid.
		if("1".equals(strrecmethod))
		{
			String presalerid = this.getMasterModel().getItemValue(currow, "presalerid");
			recsql += " and salerid = "+presalerid;
		}
		recsql+="  order by confirmdate ";
		RemotesqlHelper sh = new RemotesqlHelper();
		try{
			datamodel = sh.doSelect(recsql, 0, 1000);
		} catch (Exception e) {
			e.printStackTrace();
			this.errorMessage("错误", "查询结算单失败,原因:" + e.getMessage());
			return;
		}
		String recsqlt = "select *  " + "from bms_sa_settle_dtlqry_v "
				+ "where abs(nvl(totalrecmoney,0)) < abs(nvl(total_line,0)) " + " and nvl(invalidflag, 0) = 0 "
				+ "and usestatus = 1 " + " and entryid = " + this.getEntryid()
				+ " and customid = " + strcustomid+" and nvl(agentid,-1)="+strsalerid
				+ " and total_line > 0  ";
		if("1".equals(strrecmethod))
		{
			String presalerid = this.getMasterModel().getItemValue(currow, "presalerid");
			recsqlt += " and  salerid = "+presalerid;
		}
		recsqlt+=" order by confirmdate ";
		RemotesqlHelper ss = new RemotesqlHelper();
		try {
			DBTableModel datamodel1 = ss.doSelect(recsqlt, 0, 1000);
			// Collecting puts the non-positive lines first, so credits are used up before the
			// amount goes to positive lines; refunding reverses the order.
			if(tag)
			{
				datamodel.appendDbmodel(datamodel1);
			}else
			{
			datamodel1.appendDbmodel(datamodel);
			datamodel = datamodel1;
			}
		}catch (Exception e) {
			e.printStackTrace();
			this.errorMessage("错误", "查询结算单失败,原因:" + e.getMessage());
			return;
		}
		
		if (datamodel != null && datamodel.getRowCount() > 0) {
			DBTableModel saetldtlmodel = this.getDetailModel().getDBtableModel();

			String recmethod = this.getMasterModel().getItemValue(this.getMasterModel().getRow(), "recmethod");
			
			Userruninfo user = ClientUserManager.getCurrentUser();
			// hastotal means some amount is left, with its sign: above zero when collecting and
			// below zero when refunding. The loop stops once it is false.
			boolean hastotal = DecimalHelper.toDec(inputamount).compareTo(DecimalHelper.toDec("0")) > 0;
			if(!tag)
			{
				hastotal = DecimalHelper.toDec(inputamount).compareTo(DecimalHelper.toDec("0")) < 0;
			}
			for (int i = 0; i < datamodel.getRowCount() && hastotal; i++) {
				// total is the line's open amount. islarge is true when what is left fits in this
				// line. Then the whole remainder is booked, the remainder becomes zero, and the
				// quantity is total / unitprice to 6 places. Otherwise the whole line is booked,
				// its quantity copied, and the remainder reduced.
				String total = DecimalHelper.sub(datamodel.getItemValue(i,"total_line"),datamodel.getItemValue(i,"totalrecmoney"),2);
				boolean islarge = DecimalHelper.toDec(inputamount).compareTo(DecimalHelper.toDec(total)) <= 0;
				if(!tag)
				{
					islarge = DecimalHelper.toDec(inputamount).compareTo(DecimalHelper.toDec(total)) >= 0;
				}
				String goodsqty = "0";
				String unitprice = datamodel.getItemValue(i,"unitprice");
				// Example: 500 to collect against open lines -100, 300 and 400. The first line
				// books -100 and leaves 600, the second books 300 and leaves 300, and the third
				// books the last 300 and ends the loop.
				if (islarge) {
					total = inputamount;
					inputamount = DecimalHelper.sub(inputamount, inputamount, 2);
					if(unitprice!=null && !unitprice.equals(""))
						goodsqty = DecimalHelper.divide(total,datamodel.getItemValue(i,"unitprice"),6);
				} else {
					inputamount = DecimalHelper.sub(inputamount, total, 2);
					goodsqty = datamodel.getItemValue(i,"goodsqty");
				}
				// Each booked line becomes a new detail row carrying goods, price, settlement link
				// and salesperson from the query. The receiving salesperson and department come
				// from the current user.
				int detail = saetldtlmodel.getRowCount();
				saetldtlmodel.appendRow();
				saetldtlmodel.setItemValue(detail, "goodsid", datamodel.getItemValue(i,"goodsid"));
				saetldtlmodel.setItemValue(detail, "opcode", datamodel.getItemValue(i,"opcode"));
				saetldtlmodel.setItemValue(detail, "goodsno", datamodel.getItemValue(i,"goodsno"));
				saetldtlmodel.setItemValue(detail, "goodsname", datamodel.getItemValue(i,"goodsname"));
				saetldtlmodel.setItemValue(detail, "currencyname", datamodel.getItemValue(i,"currencyname"));
				saetldtlmodel.setItemValue(detail, "goodstype", datamodel.getItemValue(i,"goodstype"));
				saetldtlmodel.setItemValue(detail, "goodsunit", datamodel.getItemValue(i,"goodsunit"));
				saetldtlmodel.setItemValue(detail, "prodarea", datamodel.getItemValue(i,"prodarea"));
				saetldtlmodel.setItemValue(detail, "factoryname", datamodel.getItemValue(i,"factoryname"));
				saetldtlmodel.setItemValue(detail, "factoryid", datamodel.getItemValue(i,"factoryid"));
				saetldtlmodel.setItemValue(detail, "goodsqty", goodsqty);
				saetldtlmodel.setItemValue(detail, "unitprice", unitprice);
				saetldtlmodel.setItemValue(detail, "total_line", total);
				saetldtlmodel.setItemValue(detail, "sasettledtlid", datamodel.getItemValue(i,"sasettledtlid"));
				saetldtlmodel.setItemValue(detail, "invalidflag", "0");
				saetldtlmodel.setItemValue(detail, "salerid", datamodel.getItemValue(i,"salerid"));
				saetldtlmodel.setItemValue(detail, "salername", datamodel.getItemValue(i,"salername"));
				saetldtlmodel.setItemValue(detail, "salesdeptid", datamodel.getItemValue(i,"salesdeptid"));
				saetldtlmodel.setItemValue(detail, "salesdeptname", datamodel.getItemValue(i,"salesdeptname"));
				saetldtlmodel.setItemValue(detail, "recsalerid", user.getUserid());
				saetldtlmodel.setItemValue(detail, "recsalername",
						user.getUsername());
				saetldtlmodel.setItemValue(detail, "recsalesdeptid", user.getDeptid());
				saetldtlmodel.setItemValue(detail, "recsalesdeptname",
						user.getDeptname());

				// Prepayment rows also get the server date as cdate and the master's exchange
				// rate, which defaults to "1" when blank.
				if("1".equals(recmethod)){
					saetldtlmodel.setItemValue(detail, "cdate", NpbusiDBHelper.getSysdate());
					String exchange =this.getMasterModel().getItemValue(currow, "exchange");
					if(exchange == null || exchange.equals(""))
						exchange = "1";
					saetldtlmodel.setItemValue(detail, "exchange", exchange);
				}
				hastotal = DecimalHelper.toDec(inputamount).compareTo(DecimalHelper.toDec("0")) > 0;
				if(!tag)
				{
					hastotal =  DecimalHelper.toDec(inputamount).compareTo(DecimalHelper.toDec("0")) < 0;
				}
				// After the row is filled, the detail model is told that total_line changed, and
				// it is passed the query row's thistickmoney value.
				saetldtlmodel.setItemValue(detail, "settype", datamodel.getItemValue(i,"settype"));
				((Bms_sa_rec_detail) this.getDetailModel()).on_itemvaluechange(detail, "total_line",datamodel.getItemValue(i,"thistickmoney"));
			}
			this.getDetailModel().tableChanged();
			// For a prepayment, premoney is the amount already written off on the server plus the
			// total_line sum of all detail rows; for example 200 + 300 gives 500. Other types pass
			// the detail sum only through on_itemvaluechange.
			if("1".equals(recmethod))
			{
				//预收款收款单，计算已核销的金额
				String sarecid = this.getMasterModel().getItemValue(this.getMasterModel().getRow(), "sarecid");
				String oldprerecmoney = NpbusiDBHelper.getPreRecmoney(sarecid);
				String newprerecmoney = saetldtlmodel.sum("total_line").toString();
				String prerecmoney = DecimalHelper.add(oldprerecmoney, newprerecmoney, 2);
				((Bms_sa_rec_master)this.getMasterModel()).setItemValue(this.getMasterModel().getRow(), "premoney",prerecmoney);
				((Bms_sa_rec_master)this.getMasterModel()).on_itemvaluechange(this.getMasterModel().getRow(), "premoney", prerecmoney);
			}else{
				((Bms_sa_rec_master)this.getMasterModel()).on_itemvaluechange(this.getMasterModel().getRow(), "premoney", saetldtlmodel.sum("total_line").toString());
			}
			this.getMasterModel().tableChanged(this.getMasterModel().getRow());
			this.getMasterModel().tableChanged();
				
		}

	}

	/**
	 * Zero counts as non-negative, so a zero debt or a zero input takes the collecting path.
	 */
	private static boolean isNonNegative(String s) {
		return DecimalHelper.toDec(s).compareTo(DecimalHelper.toDec("0")) >= 0;
	}
	
	/**
	 * The picker most recently opened by doTickSte or doTickMde; genfromsaset casts it by
	 * TickResult.fromMde once the switch loop ends.
	 */
	private CHovBase tickHov=null;
	/**
	 * Result of one picker session: the chosen model, whether the user asked to switch picker type
	 * (ext), and whether it came from the card picker.
	 */
	class TickResult{
		TickResult(){
			model = null;
			ext=false;
			fromMde = false;
		}
	DBTableModel model ;
	//是否要重新勾兑
	boolean ext;
	//是否是从卡片切换来
	boolean fromMde;
	}
	protected TickResult doTickSte(int row,String payType)
	{
		// The list-mode picker is filtered by the master row's customer, its entry id column (not
		// this.entryId) and the agent, where a blank agent becomes -1.
		tickHov = new Bms_sa_set_tick_hov();
		Bms_sa_set_tick_hov hov =(Bms_sa_set_tick_hov)tickHov;
		hov.setFmid(this.getMasterModel().getItemValue(row, "fmid"));
		hov.setExchange(this.getMasterModel().getItemValue(row, "exchange"));
		String entryid=this.getMasterModel().getItemValue(row, "entryid");
		String customid=this.getMasterModel().getItemValue(row, "customid");
		hov.setCustomid(customid);
		String agentid = this.getMasterModel().getItemValue(row,"agentid");
		if("".equals(agentid) || agentid==null)
		{
			agentid="-1";
		}
		String otherwheres = " customid = "+ customid+" and entryid = "+entryid+" and nvl(agentid,-1)="+agentid;
		String total = this.getMasterModel().getItemValue(row,"total");
		String premoney = this.getMasterModel().getItemValue(row, "premoney");
		String isn = total;
		boolean isPrerec = "1".equals(payType);
		// For a prepayment the amount is locked to the unused balance, total - premoney -
		// recexpmoney. Example: 1000 - 300 - 200 gives 500. Other types leave the amount editable.
		if(isPrerec)
		{
			hov.thisrecmoney.setEditable(false);
			String otherprerecmoney = this.getMasterModel().getItemValue(row, "recexpmoney");
			isn = DecimalHelper.sub(total, premoney, 2);
			isn = DecimalHelper.sub(isn, otherprerecmoney, 2);
			hov.thisrecmoney.setText(isn);
		}
		else
		{
			hov.thisrecmoney.setEditable(true);
		}
		// A non-empty presalerid adds a salesperson condition to the list filter before the picker
		// opens with customid and "%".
		String theOther = this.getMasterModel().getItemValue(row, "presalerid");
		if(theOther!=null && theOther.length()>0)
		{
			 otherwheres += " and salerid = "+theOther;
		}
		DBTableModel model = this.tickHov.showDialog(frame, "选择销售结算单", "customid", "%",
				otherwheres);
		TickResult rst = new TickResult();
		rst.model=model;
		rst.ext = hov.isext;
		return rst;
	}
	//卡片模式勾兑
	protected TickResult doTickMde(int row,String payType)
	{
		// Card-mode picker with the same customer, entry and agent filter and the same prepayment
		// amount lock. The salesperson condition goes on the picker's detail side instead of the
		// main filter.
		tickHov = new Bms_sa_rec_tick_mde_hov();
		Bms_sa_rec_tick_mde_hov hov =(Bms_sa_rec_tick_mde_hov)tickHov;
		hov.setFmid(this.getMasterModel().getItemValue(row, "fmid"));
		hov.setExchange(this.getMasterModel().getItemValue(row, "exchange"));
		String entryid=this.getMasterModel().getItemValue(row, "entryid");
		String customid=this.getMasterModel().getItemValue(row, "customid");
		hov.setCustomid(customid);
		String agentid = this.getMasterModel().getItemValue(row,"agentid");
		if("".equals(agentid) || agentid==null)
		{
			agentid="-1";
		}
		String otherwheres = " customid = "+ customid+" and entryid = "+entryid+" and nvl(agentid,-1)="+agentid;
		String total = this.getMasterModel().getItemValue(row,"total");
		String premoney = this.getMasterModel().getItemValue(row, "premoney");
		String isn = total;
		boolean isPrerec = "1".equals(payType);
		if(isPrerec)
		{
			hov.thisrecmoney.setEditable(false);
			String otherprerecmoney = this.getMasterModel().getItemValue(row, "recexpmoney");
			isn = DecimalHelper.sub(total, premoney, 2);
			isn = DecimalHelper.sub(isn, otherprerecmoney, 2);
			hov.thisrecmoney.setText(isn);
			String agentid1 = this.getMasterModel().getItemValue(row,"presalerid");
			hov.setDetailOtherWhere(" salerid = "+agentid1);
		}
		else
		{
			hov.thisrecmoney.setEditable(true);
		}
		String theOther = this.mastermodel.getItemValue(row, "presalerid");
		if(theOther!=null && theOther.length()>0)
		{
			 hov.setDetailOtherWhere("salerid="+theOther);
		}
		hov.setOtherwheres(otherwheres);
		DBTableModel model = this.tickHov.showDialog(frame, "选择销售结算单");
		TickResult rst = new TickResult();
		rst.model=model;
		rst.ext = hov.isext;
		// fromMde is set so genfromsaset knows to read this picker's master/detail model rather
		// than a table.
		rst.fromMde = true;
		return rst;
	}
	//麻黄碱付款检查
	private boolean checkEphedrinePayment(int row)
	{
		// Returns false when any detail line of the row has ephedrine "1" and the settlement type
		// is cash. It also returns false when no type is found, which includes a failed lookup
		// after its message; otherwise it returns true.
		DBTableModel dbmodel = this.getDetaildbmodel(row);
		int rc = dbmodel.getRowCount();
		boolean have = false;
		for(int i=0;i<rc;i++)
		{
			String val = dbmodel.getItemValue(i, "ephedrine");
			if("1".equals(val))
			{
				have=true;break;
			}
		}
		if(have)
		{
			//如果这样，必须查找结算方式是否是现结
			String rectypeid = this.getMasterModel().getItemValue(row, "rectypeid");
			// The type is looked up by the master row's rectypeid, and only the first row is
			// checked against the text "现金".
			String sql = "select settletype from pub_settletype_sa_v where settletypeid = "+rectypeid;
			RemotesqlHelper sh = new RemotesqlHelper();
			DBTableModel settle = null;
			try {
				settle = sh.doSelect(sql, 0, 1);
			} catch (Exception e) {
				this.infoMessage("错误", "药品中含有麻黄碱类药品，无法检索支付类型");
				e.printStackTrace();
			}
			if(settle!=null&&settle.getRowCount()>0)
			{
				if("现金".equals(settle.getItemValue(0, "settletype")))
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		return true;
	}
}
