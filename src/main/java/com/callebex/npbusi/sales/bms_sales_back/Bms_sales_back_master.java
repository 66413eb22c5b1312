/*
 * Header part of the sales-return document screen, bound to the bms_sabk_doc_v view and limited to
 * the entry id that Bms_sales_back_mde holds. New rows take defaults from the current user, the
 * system date and parameters of the mde model. Choosing a customer runs a license check and then
 * fills in the salesperson and settlement type from further queries. A display-only total1 column
 * holds total with its sign flipped and is kept in step on retrieve and on edit. A usestatus of
 * "1" makes a row read-only, and once detail rows exist only a few header fields stay editable.
 */
package com.callebex.npbusi.sales.bms_sales_back;

import com.callebex.entity.client.pub.CompanyOnClient;
import com.callebex.gsp.service.GSPHelper;
import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CToolbar;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.DecimalHelper;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.hov.pub_custom_to_saler_hov.Pub_custom_to_saler_hov;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JPanel;

public class Bms_sales_back_master extends CMasterModel {
	public Bms_sales_back_master(CFrame frame, CMdeModel mdemodel) {
		super(frame, "销售退货总单", mdemodel);
		// total1 is kept out of database reads and writes. It is filled from total in on_retrieved
		// and written back into total in on_itemvaluechange.
		DBColumnDisplayInfo dci = getDBColumnDisplayInfo("total1");
		dci.setDbcolumn(false);
	}

	public String getTablename() {
		return "bms_sabk_doc_v";
	}

	public String getSaveCommandString() {
		return null;
	}

	protected JPanel createSecondtoolbar() {
		JPanel pSecondtoolbar = new JPanel();
		CToolbar sectotoolbar = new CToolbar();
		pSecondtoolbar.setLayout(new BorderLayout());
		pSecondtoolbar.add(sectotoolbar);

		pSecondtoolbar = NpbusiDBHelper.createTButton(
				pSecondtoolbar, "由销售单生成(G)", "由销售单生成", "由销售单生成",
				KeyEvent.VK_G, mdemodel);
		pSecondtoolbar = NpbusiDBHelper.createTButton(
				pSecondtoolbar, "确定(C)", "确定", "确定", KeyEvent.VK_C, mdemodel);
		pSecondtoolbar = NpbusiDBHelper.createTButton(
				pSecondtoolbar, "回退确定(B)", "回退确定", "回退确定", KeyEvent.VK_B, mdemodel);
		pSecondtoolbar = NpbusiDBHelper.createTButton(
				pSecondtoolbar, "作废(I)", "作废", "作废", KeyEvent.VK_I, mdemodel);
		pSecondtoolbar = NpbusiDBHelper.createTButton(
				pSecondtoolbar, "切换独立单元(A)", "切换独立单元", "切换独立单元", KeyEvent.VK_A, mdemodel);
		return pSecondtoolbar;
	}

	protected int on_beforeNew() {
		String entryid = ((Bms_sales_back_mde)mdemodel).getEntryid();
		// Without an entry id the header cannot be scoped. Returning -1 stops the new row from
		// being created.
		if(entryid == null || entryid.equals("")){
			infoMessage("提示", "您当前登录的角色没有指定独立单元，不能操作！");
			return -1;
		}
		return super.on_beforeNew();
	}
	
	// 新增行的默认值
	protected int on_new(int row) {
		// 制单人
		Userruninfo userrun = ClientUserManager.getCurrentUser();
		this
				.setItemValue(row, "inputmanid", userrun
						.getUserid());
		this.setItemValue(row, "inputmanname", userrun
				.getUsername());
		// 制单日期
		Date d=new Date();
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		
		this.setItemValue(row, "assessdate", sdf.format(d));
		
		/**
		 * 经营实体:内省单元,从登录信息中获取
		 */
		this.setItemValue(row, "entryid", ((Bms_sales_back_mde)mdemodel).getEntryid());
		this.setItemValue(row, "entryname", ((Bms_sales_back_mde)mdemodel).getEntryname());
		
		// New documents start with usestatus "2". Only "1" locks a row, through getEditablecolumns
		// and on_beforemodify.
		this.setItemValue(row, "usestatus", "2");
		this.setItemValue(row, "printflag", "0");
		/**
		 * 默认结算方式
		 */
		this.setItemValue(row, "settletypeid", ((Bms_sales_back_mde)mdemodel).getApvalue("缺省结算方式"));
		this.setItemValue(row, "satypeid", "2");
		/**
		 * 默认销售模式
		 */
		this.setItemValue(row, "sa_mode", ((Bms_sales_back_mde)mdemodel).getApvalue("销售模式"));
		/**
		 * 发票类型
		 */
		this.setItemValue(row, "invtype", ((Bms_sales_back_mde)mdemodel).getApvalue("缺省发票类型"));
		this.setItemValue(row, "credate", NpbusiDBHelper.getSysdate());
		this.setItemValue(row, "assessdate", NpbusiDBHelper.getSysdate());
		return super.on_new(row);
	}

	protected int on_checkrow(int currow, DBTableModel dbmodel) {
		String credate = this.getItemValue(currow, "credate");
		// A credate that starts with "0000-00-00" counts as empty, as do null and "".
		if (credate == null || credate.equals("") || credate.substring(0, 10).equals("0000-00-00")) {
			this.infoMessage("提示", "制单日期不能为空!");
			return -1;
		}

		// Empty fmid and exchange are filled with "0" and "1" before the row goes on to the base
		// check.
		if ("".equals(this.getItemValue(currow, "fmid"))) {
			this.setItemValue(currow, "fmid", "0");
		}
		if ("".equals(this.getItemValue(currow, "exchange"))) {
			this.setItemValue(currow, "exchange", "1");
		}

		return super.on_checkrow(currow, dbmodel);
	}

	@Override
	protected void on_itemvaluechange(int row, String fname, String value) {
		String entryid = ((Bms_sales_back_mde)mdemodel).getEntryid();
		// Only a non-empty customid triggers the customer chain. Each early return below also
		// skips super.on_itemvaluechange.
		if("customid".equals(fname)&&!"".equals(value)){
			// 证照校验
			DBTableModel tbm = NpbusiDBHelper.checkLicense(
					"4", value, entryid, this
							.getItemValue(row, "credate"));
			if (tbm != null && tbm.getRowCount() > 0) {
				String msg = "";
				for (int i = 0; i < tbm.getRowCount(); i++) {
					String mm = tbm.getItemValue(i, "message");
					msg += "客户ID:" + value + " " + mm + "\n";
				}
				this.infoMessage("提示", "证照类型检查没有通过：\n" + msg);
				// 稍微处理一下，防止多校验一次
				this.setItemValue(row, "customid", "");
				this.setItemValue(row, "customopcode", "");
				this.setItemValue(row, "customname", "");
				this.setItemValue(row, "customno", "");
				this.setItemValue(row, "targetname", "");
				this.setItemValue(row, "targetposid", "");
				this.setItemValue(row, "targetposopcode", "");
				return;// 如果证照校验不通过，就不用再校验了
			}
			// 处理客户对应的代理商
			String customid=value;
			// A non-numeric customid ends processing here, before it is concatenated into the
			// queries below.
			if (!isNumeric(customid)) {
				return;
			}
			String agent = this.getItemValue(row, "agentid");// 代理商
			// The agent depends on the customer, so a previously chosen agent is cleared.
			if (!agent.equals("")) {
				this.setItemValue(row, "agentid", "");// 代理商
				this.setItemValue(row, "agentopcode", "");
				this.setItemValue(row, "agentname", "");
			}
			
			// 获取客户对应的业务员信息
			String sql = "select count(*) from pub_custom_to_saler where customid="
				+ customid + " and entryid=" + entryid;
			RemotesqlHelper helper = new RemotesqlHelper();
			DBTableModel d = null;
			try {
				d = helper.doSelect(sql, 0, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (d == null) {
				return;
			}
			if (d.getRowCount() <= 0) {
				return;
			}
			// The number of salesperson links for this customer and entry decides the path. With 0
			// the user is told and customopcode is cleared. With 1 the salesperson is filled in
			// automatically. With more than 1 a picker dialog is shown.
			int rowCount = Integer.parseInt(d.getItemValue(0, 0));
			if (rowCount == 0) {
				infoMessage("提示", "没有业务员，不可录入总单！");
				setItemValue(row, "customopcode", "");
				return;
			}
			if (rowCount == 1) {// 如果客户对应的业务员记录为一条，则选取这条的业务员
				String slaersql = "select salerid from pub_custom_to_saler where"
					+ " customid="
					+ customid
					+ " and entryid="
					+ entryid;
				try {
					d = helper.doSelect(slaersql, 0, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				String bussman = d.getItemValue(0, "salerid");

				// The salerid from the link table is looked up in pub_employee_v to get the code,
				// name and department.
				String bussmansql = "select * from pub_employee_v where employeeid="
						+ bussman;
				try {
					d = helper.doSelect(bussmansql, 0, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				setItemValue(row, "salerid", d.getItemValue(0,
						"employeeid"));
				setItemValue(row, "saleropcode", d.getItemValue(0,
						"opcode"));
				setItemValue(row, "salername", d.getItemValue(0,
						"employeename"));
				setItemValue(row, "salesdeptname", d.getItemValue(0,
						"deptname"));
				setItemValue(row, "salesdeptid", d.getItemValue(0,
						"deptid"));
			} else {// 如果客户对应的业务员记录多于一条，提示用户选择
				// The picker is limited to this customer's links within the current entry.
				Pub_custom_to_saler_hov hov = new Pub_custom_to_saler_hov(
						true);
				
				hov
				.setOtherwheres("customid = "
						+ customid
						+ " and entryid=" + entryid);
				DBTableModel hovresult = hov.showDialog(frame, "");
				
				// A null result from the dialog clears all five salesperson and department fields.
				if (hovresult == null) {
					setItemValue(row, "salerid", "");
					setItemValue(row, "saleropcode", "");
					setItemValue(row, "salername", "");
					setItemValue(row, "salesdeptname", "");
					setItemValue(row, "salesdeptid", "");
				} else {
					String busiid = hovresult.getItemValue(0, "salerid");
					String opcode = hovresult.getItemValue(0, "saleropcode");
					String businame = hovresult.getItemValue(0, "salername");
					String deptname = hovresult.getItemValue(0, "salerdeptname");
					String deptid = hovresult.getItemValue(0, "salerdeptid");
					setItemValue(row, "salerid", busiid);
					setItemValue(row, "saleropcode", opcode);
					setItemValue(row, "salername", businame);
					setItemValue(row, "salesdeptname", deptname);
					setItemValue(row, "salesdeptid", deptid);
				}
			}
			
			// 客户默认结算方式，没有则取缺省结算方式
			String settlesql = "select settletypeid from pub_company_to_definfo where companyid="
			+ customid 
			+" and (entryid is null or entryid="
					+ entryid + ") order by nvl(entryid,-1) desc";
			String settleid=null;
			try {
				DBTableModel defmodel = helper.doSelect(settlesql, 0, 1);
				if(defmodel.getRowCount()>0){
					settleid = defmodel.getItemValue(0, "settletypeid");
				}
				// With no row, or an empty value, the "缺省结算方式" parameter is used instead.
				if (settleid == null || settleid.equals("")) {
					settleid = ((Bms_sales_back_mde)mdemodel).getApvalue("缺省结算方式");
				}
				setItemValue(row, "settletypeid", settleid);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Keeps total as the negation of the value entered, at 2 decimals. Example: total1 "150"
		// gives total "-150.00".
		if ("total1".equals(fname)) {
			this.setItemValue(row, "total", DecimalHelper.multi("-1",
					this.getItemValue(row, "total1"), 2));
		}
		super.on_itemvaluechange(row, fname, value);
	}

	public String getHovOtherWheres(int row, String fname) {
		String entryid = ((Bms_sales_back_mde)mdemodel).getEntryid();
		if (fname.equals("saleropcode")) {
			// 业务员，由客户带出，故要求录入客户
			String customid = this.getItemValue(row, "customid");
			if (customid == null || customid.equals("")) {
				infoMessage("提示", "请先录入客户！");
				// "1>2" is never true, so the lookup returns no rows until a numeric customer is
				// present.
				return "1>2";
			}
			if (!isNumeric(customid)) {
				return "1>2";
			}
			String companysql = "customid="
					+ customid +" and entryid="+entryid ;
			return companysql;
		} else if (fname.equals("salerid")) {
			String entity1=entryid;
			String companysql = "entryid="
					+ entity1 ;
			return companysql;
		} else	if (fname.equals("agentopcode")) {
			String customid = this.getItemValue(row, "customid");
			if (customid == null || customid.equals("")) {
				infoMessage("提示！", "请选择客户！");
				return " 1>2";
			}
			if (!isNumeric(customid)) {
				return " 1>2";
			}
			// Agent lookup: type 2 companies for this customer, either tied to the current entry
			// or to no entry.
			String sql = " type=2 and companyid=" + customid + " and (entryid is null or entryid="+entryid+")";
			return sql;
		} else if (fname.equals("agentid")) {
			// Without a customer, any type 2 company in the current entry or with no entry can be
			// chosen.
			String sql = " type=2 and (entryid is null or entryid="+entryid+")";
			return sql;
		} else if("customopcode".equals(fname)){
			// 需要进行证照检查
			return GSPHelper.getCustomOtherWheresOnHov(entryid, "pub_customer_v", "customid", true, true);
		}
		return super.getHovOtherWheres(row, fname);
	}

	protected void on_retrieved() {
		int rowCount = getRowCount();
		for (int i = 0; i < rowCount; i++) {
			// Fills the display column from the stored total. Example: total "-80.50" shows as
			// total1 "80.50". The sum model is refreshed after each row.
			setItemValue(i, "total1", DecimalHelper.multi("-1",
					this.getItemValue(i, "total"), 2));
			getSumdbmodel().fireDatachanged();
		}
		super.on_retrieved();
	}

	protected String getEditablecolumns(int row) {
		if ("1".equals(this.getItemValue(row, "usestatus")))
			return "";
		// Once the document has detail rows, only these header fields stay editable, so the
		// customer and other fields tied to the details stay fixed.
		DBTableModel dbm = mdemodel.getDetailModel().getDBtableModel();
		int rowcount = dbm.getRowCount();
		if (rowcount > 0)
			return "credate,sa_mode,settletypeid,invtype,assessdate,memo,fmopcode";
		return super.getEditablecolumns(row);
	}
	
	// usestatus为1时不允许修改
	protected int on_beforemodify(int currow){
		if ("1".equals(this.getItemValue(currow, "usestatus")))
			return -1;
		return super.on_beforemodify(currow);
	}

	public void on_doubleclick(int row, int col) {
		setFocus("credate");// 默认第一焦点
		super.on_doubleclick(row, col);
	}
	
	protected String getOtherWheres() {
		String entryid = ((Bms_sales_back_mde)mdemodel).getEntryid();
		// A null result goes back to the base model after the user is told that no entry is
		// assigned.
		if (entryid == null || entryid.length() == 0) {
			this.infoMessage("提示", "您当前登录的角色没有指定独立单元，不能操作！");
			return null;
		}
		String where = "entryid = " + entryid;
		// The entry filter comes first, and the base class's conditions are appended directly
		// after it.
		return where + super.getOtherWheres();
	}
	
	public int on_hov(int row,String itemkey,DBTableModel result)
	{
		// For every item key, the customid of the first result row is license-checked. On failure
		// 0 is returned and the base handler is not called.
		if (!checkCustomerLicense(result)) {
			return 0;
		}
		return super.on_hov(row, itemkey, result);
	}
	
	/**
	 * Numeric means that BigDecimal can parse the trimmed text. "12", "1.5" and "1e3" pass, while
	 * null and "abc" do not.
	 */
	private static boolean isNumeric(String s) {
		if (s == null) {
			return false;
		}
		try {
			new BigDecimal(s.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private boolean checkCustomerLicense(DBTableModel result){
		// The customer is checked as company type 2 with check type "4" in the current entry. Any
		// exception is shown to the user and counts as a failed check.
		CompanyOnClient cloc=new CompanyOnClient(result.getItemValue(0,"customid"));
		cloc.setCompanyType(2);
		try {
			return cloc.sendNomalCheck("4", ((Bms_sales_back_mde)mdemodel).getEntryid());
		} catch (Exception e) {
			this.errorMessage("检查供应商执照错误", e.getMessage());
			return false;
		} 
	}
}
