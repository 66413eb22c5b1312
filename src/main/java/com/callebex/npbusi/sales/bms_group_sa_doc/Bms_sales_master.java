/*
 * Runs the header grid of a sales delivery document inside a master–detail editor. It limits
 * loaded rows to the current independent unit and sales type 1, checks whether a new document may
 * start, fills defaults into a new row, and guards deletion, editing and reprinting by the row's
 * status fields. Picking a customer through the lookup is the busiest path: it queries the
 * customer's salesperson, delivery defaults and transfer positions and writes them into the row,
 * then shows any policy warning and the assessment rates. Most methods read shared settings (entry
 * id, named parameter values) from the enclosing Bms_sales_mde and hand off to CMasterModel once
 * their own checks pass.
 */
package com.callebex.npbusi.sales.bms_group_sa_doc;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CToolbar;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.npbusi.saHelper.SaCalcRate;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.PresHelper;
import com.callebex.pubsrv.hov.bms_tr_pos_hov.Bms_tr_pos_hov;
import com.callebex.pubsrv.hov.pub_custom_to_saler_hov.Pub_custom_to_saler_hov;

import java.awt.BorderLayout;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * 销售发货单总单主模型
 */
public class Bms_sales_master extends CMasterModel {
	/**
	 * Passes the frame, the header title and the owning master–detail model to CMasterModel; later
	 * methods cast mdemodel to Bms_sales_mde, so the model passed here must be one.
	 */
	public Bms_sales_master(CFrame f, CMdeModel mde) {
		super(f, "销售发货单总单", mde);
	}

	/**
	 * The header grid reads its rows from the view named here.
	 */
	public String getTablename() {
		return "bms_group_sa_doc_v";
	}

	/**
	 * Returning null means this class supplies no save command string.
	 */
	public String getSaveCommandString() {
		return null;
	}

	/**
	 * Builds the second toolbar: an empty CToolbar fills a BorderLayout panel, then seven command
	 * buttons are added, each with a mnemonic letter and wired to mdemodel. They are confirm, roll
	 * back submit, approve, roll back confirm, void, generate invoice and switch independent unit.
	 */
	protected JPanel createSecondtoolbar() {
		JPanel p = new JPanel();
		CToolbar bar = new CToolbar();
		p.setLayout(new BorderLayout());
		p.add(bar);
		
		// Each call's result replaces p, so each next button goes onto whatever panel the previous
		// call returned.
		p = NpbusiDBHelper.createTButton(p, "确定(C)", "确定", "确定", 'C', mdemodel);
		p = NpbusiDBHelper.createTButton(p, "回退提交(T)", "回退提交", "回退提交", 'T', mdemodel);
		p = NpbusiDBHelper.createTButton(p, "审批(P)", "审批", "审批", 'P', mdemodel);
		p = NpbusiDBHelper.createTButton(p, "回退确定(B)", "回退确定", "回退确定", 'B', mdemodel);
		p = NpbusiDBHelper.createTButton(p, "作废(I)","作废", "作废", 'I', mdemodel);
		p = NpbusiDBHelper.createTButton(p, "生成发票(V)", "生成发票", "生成发票", 'V', mdemodel);
		p = NpbusiDBHelper.createTButton(p, "切换独立单元(A)", "切换独立单元", "切换独立单元", 'A', mdemodel);
	
		return p;
	}

	/**
	 * 新增之前如果想终止新增，可以在此方法中返回重载对应的数字
	 * @return 整数:如果返回值>=0则继续新增，否则(返回值小于0)终止新增
	 */
	protected int on_beforeNew() {
		// Unsaved changes block a new document: any row in the modified model means the user must
		// save first.
		if (this.getModifiedDbmodel().getRowCount() > 0) {
			infoMessage("警告", "请先保存数据！");
			return -1;
		}

		// The logged-in role must carry an independent unit; a null or empty one stops the new
		// document with -1.
		String entryid = ((Bms_sales_mde) mdemodel).getEntryid();
		if (entryid == null || entryid.equals("")) {
			infoMessage("提示", "您当前登录的角色没有指定独立单元，不能录入单据！");
			return -1;
		}
		// The current unit must differ from the '授权独立单元' parameter. For example, entry id 5 with
		// that parameter also 5 is refused, and the message points the user to switching units.
		String auth_entryid = ((Bms_sales_mde) mdemodel).getApvalue("授权独立单元");
		String entryname = ((Bms_sales_mde) mdemodel).getEntryname();
		if (entryid.equals(auth_entryid)) {
			infoMessage("提示", "当前独立单元为:" + entryname + "\n要求当前独立单元跟您授权的独立单元不同才可以开票，您可以切换独立单元;");
			return -1;
		} else {
			// Only when the units differ is the user's department checked against the
			// purchase-department table; a failed check returns -1, otherwise the superclass
			// decides.
			Userruninfo userruninfo = ClientUserManager.getCurrentUser();
			String deptid = userruninfo.getDeptid();
			boolean flag = isPurchaseDept(deptid);
			if (!flag) {
				infoMessage("提示", "当前的销售部门不是进货部门，不允许开票!");
				return -1;
			}
			return super.on_beforeNew();
		}
	}

	/**
	 * Renders a value as an SQL string literal: null becomes the bare word null, and each single
	 * quote is doubled, so ab'c becomes 'ab''c'.
	 */
	private static String sqlLiteral(String value) {
		if (value == null) {
			return "null";
		}
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Reports whether the department appears as sudeptid in pub_dept_supply by fetching at most
	 * one row: any row gives true, and no row or a null model gives false. On a query exception it
	 * prints the trace, shows a message and returns false, so on_beforeNew treats an error as a
	 * refusal.
	 */
	private boolean isPurchaseDept(String deptid) {
		String sql = " select 1 from pub_dept_supply v where v.sudeptid=" + deptid;
		RemotesqlHelper helper = new RemotesqlHelper();
		boolean result = false;
		DBTableModel model;
		try {
			model = helper.doSelect(sql, 0, 1);
			if (model == null || model.getRowCount() == 0) {
				result = false;
			}else{
				result = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			this.infoMessage("提示", "检查当前销售部门是否为进货部门时出错;");
			return false;
		}
		return result;
	}

	/**
	 * 值变化的方法
	 * @param row int
	 * @param columnName String
	 * @param newValue String
	 */
	protected void on_itemvaluechange(int row, String columnName, String newValue) {

		// Changing the delivery method clears the position fields that no longer apply. Method 0
		// empties the target position, method 1 empties the middle position, and any other value
		// clears only both opcodes, leaving ids and names in place.
		if (columnName.equals("delivermethod")) {
			if ("0".equals(newValue)) {
				setItemValue(row, "targetposopcode", "");
				setItemValue(row, "targetposid", "");
				setItemValue(row, "targetname", "");
			} else if ("1".equals(newValue)) {
				setItemValue(row, "midposopcode", "");
				setItemValue(row, "midposid", "");
				setItemValue(row, "midposname", "");
			} else {
				setItemValue(row, "midposopcode", "");
				setItemValue(row, "targetposopcode", "");
			}
		} else if ("customid".equals(columnName) && newValue != null) {
			Userruninfo userInfo = ClientUserManager.getCurrentUser();
			String entryid = userInfo.getEntryid();
			// Fetches one row of customer defaults where entryid matches the user's unit or is
			// null. Ordering by entryid decides whether the unit-specific row or the unit-less row
			// wins, and that depends on where the database sorts nulls.
			String sql = "select lowpriceflag,delivermethod from pub_company_to_definfo where companyid = " + sqlLiteral(newValue)
					+ " and ( entryid = " + sqlLiteral(entryid) + " or entryid is null) order by entryid";
			RemotesqlHelper helper = new RemotesqlHelper();
			DBTableModel model;
			try {
				model = helper.doSelect(sql, 0, 1);
				// With no matching row, both delivery method and low-price flag are blanked.
				if (model == null || model.getRowCount() == 0) {
					setItemValue(row, "delivermethod", "");
					setItemValue(row, "lowpriceflag", "");
				} else {
					setItemValue(row, "delivermethod", "");
					setItemValue(row, "lowpriceflag", "");

					setItemValue(row, "delivermethod", model.getItemValue(0, "delivermethod"));
					setItemValue(row, "lowpriceflag", model.getItemValue(0, "lowpriceflag"));

				}
			} catch (Exception e) {
				e.printStackTrace();
				this.infoMessage("提示", "检查客户管理，客户管理查询出错;");
			}
			
		}
		
		// The superclass always sees the change after this class's handling, including for columns
		// not handled here.
		super.on_itemvaluechange(row, columnName, newValue);
	}

	/**
	 * 带HOV的列的帮助信息选择方法
	 * @param row int 需要选择第row行的数据
	 * @param columnName String 需要带回HOV信息的列名称
	 * @param dlg DBTableModel HOV选择框的对象
	 * @return 整数:如果返回值>=0才继续修改，否则(返回值小于0)终止修改
	 */
	public int on_hov(int row, String columnName, DBTableModel dlg) {

		// Runs only after a customer is picked through the customer lookup; every other column
		// goes straight to the superclass.
		if (columnName.equals("customopcode")) {
			//contractid 合同号 
			String contractid = getItemValue(row, "agentid");
			if (!contractid.equals("")) {
				setItemValue(row, "agentid", "");
				setItemValue(row, "agentopcode", "");
				setItemValue(row, "agentname", "");
			}
			
			// The customer id comes from the first row of the lookup result; null or empty aborts
			// with -1.
			String customid = 	dlg.getItemValue(0, "customid");
			if (customid	==	null || customid.equals("")){
				return -1;
			}
			
			RemotesqlHelper helper = new RemotesqlHelper();
			DBTableModel tt = null;
			String entryid = getItemValue(row, "entryid");
			// Without an independent unit on the row, every customer and salesperson field is
			// cleared and the pick is refused.
			if (entryid == null || entryid.equals("") ) {
				infoMessage("提示", "没有独立单元，不可录入总单！");
				setItemValue(row, "customopcode", "");
				setItemValue(row, "customid", "");
				setItemValue(row, "saleropcode", "");
				setItemValue(row, "salesdeptname", "");
				setItemValue(row, "salerid", "");
				setItemValue(row, "salesdeptid", "");
				setItemValue(row, "salername", "");
				setItemValue(row, "customname", "");
				return -1;
			}
			// Reads up to 10 salesperson assignments for this customer and unit. A query exception
			// leaves tt null, which falls into the no-salesperson branch.
			String wtsql = "select * from pub_custom_to_saler_v where customid="+customid+" and  entryid="+entryid;
			try {
				tt = helper.doSelect(wtsql,0,10);
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			// Zero rows give the same clearing and refusal as the missing-unit case.
			if (tt == null || tt.getRowCount() <= 0) {
				infoMessage("提示", "没有当前独立单元业务员，不可录入总单！");
				
				setItemValue(row, "customopcode", "");
				setItemValue(row, "customid", "");
				setItemValue(row, "saleropcode", "");
				setItemValue(row, "salesdeptname", "");
				setItemValue(row, "salerid", "");
				setItemValue(row, "salesdeptid", "");
				setItemValue(row, "salername", "");
				setItemValue(row, "customname", "");
				return -1;
			} else if ( tt.getRowCount() == 1){
				String salerdeptid = tt.getItemValue(0, "salerdeptid");
				String salerid = tt.getItemValue(0, "salerid");
				String saleropcode = tt.getItemValue(0, "saleropcode");
				String salername = tt.getItemValue(0, "salername");
				String salerdeptname = tt.getItemValue(0, "salerdeptname");
				// If the assignment has no department, the department id and name come from the
				// employee record for salerid. If that lookup fails or finds nothing, they keep
				// the values read above.
				if (salerdeptid== null || "".equals(salerdeptid)) {
					wtsql = "select * from pub_employee_v where employeeid="+salerid;
					try {
						tt = helper.doSelect(wtsql,0,1);
					} catch (Exception e) {
						tt = null;
						e.printStackTrace();
					}
					if (tt != null && tt.getRowCount() > 0) {
						salerdeptid = tt.getItemValue(0, "deptid");
						salerdeptname = tt.getItemValue(0, "deptname");
					}
				}
				setItemValue(row, "salerid", salerid);
				setItemValue(row, "saleropcode", saleropcode);
				setItemValue(row, "salername", salername);
				setItemValue(row, "salesdeptname", salerdeptname);
				setItemValue(row, "salesdeptid", salerdeptid);
			} else {
				// Two or more assignments open a picker limited to this customer and unit.
				// Cancelling, which gives null, clears the salesperson and department fields
				// rather than keeping the old ones.
				Pub_custom_to_saler_hov pub_custom_to_saler_hov = new Pub_custom_to_saler_hov(true);
				pub_custom_to_saler_hov.setOtherwheres("customid = " + customid + " and entryid = " + entryid);
				DBTableModel model = pub_custom_to_saler_hov.showDialog(frame, "");
				if (model == null) {
					setItemValue(row, "salerid", "");
					setItemValue(row, "saleropcode", "");
					setItemValue(row, "salername", "");
					setItemValue(row, "salesdeptname", "");
					setItemValue(row, "salesdeptid", "");
				} else {
					String saler = model.getItemValue(0, "salerid");
					String saleropcode = model.getItemValue(0, "saleropcode");
					String salername = model.getItemValue(0, "salername");
					String salesdeptname = model.getItemValue(0, "salerdeptname");
					String salesdeptid= model.getItemValue(0, "salerdeptid");
					setItemValue(row, "salerid", saler);
					setItemValue(row, "saleropcode", saleropcode);
					setItemValue(row, "salername", salername);
					setItemValue(row, "salesdeptname", salesdeptname);
					setItemValue(row, "salesdeptid", salesdeptid);
				}
			}
			// Delivery method defaults to 1 when the customer has no default-info row; in that
			// case the settlement type and low-price flag are left as they were.
			String delivermethod = "1";
			DBTableModel defModel = NpbusiDBHelper.getCustomDefinfo(entryid, customid);
			if(defModel!=null&&defModel.getRowCount()>0){
				delivermethod = defModel.getItemValue(0, "delivermethod");
				String settletypeid = defModel.getItemValue(0, "settletypeid");
				String lowpriceflag = defModel.getItemValue(0, "lowpriceflag");
				 
				// An empty settlement type in the customer defaults falls back to the '结算方式'
				// parameter.
				if( settletypeid==null || settletypeid.equals("")){
					settletypeid =((Bms_sales_mde)mdemodel).getApvalue("结算方式");
				}
				
				setItemValue(row, "settletypeid", settletypeid);
				setItemValue(row, "delivermethod", delivermethod);
				setItemValue(row, "lowpriceflag", lowpriceflag);
				// Calling on_itemvaluechange directly clears the position fields that don't fit
				// the new method and also runs the superclass change handling.
				on_itemvaluechange(row, "delivermethod", delivermethod);
			}
			
			// Reads up to 10 transfer positions defined for the customer. None leaves the three
			// values empty, one is taken as is, and more open a picker whose cancel also leaves
			// them empty.
			wtsql = "select * from BMS_TR_POS_DEF where COMPANYID="+customid;
			int tws_flag = 0;
			try {
				tt = helper.doSelect(wtsql,0,10);
			} catch (Exception e) {
				tt = null;
				e.printStackTrace();
			}
			if (tt != null) {
				tws_flag = tt.getRowCount();
			}
			String tws_tranposid = "";
			String tws_tranposname = "";
			String tws_opcode = "";
			if (tws_flag == 1) {
				tws_tranposid = tt.getItemValue(0, "tranposid");
				tws_tranposname = tt.getItemValue(0, "tranposname");
				tws_opcode = tt.getItemValue(0, "opcode");
			} else if ( tws_flag != 0){
				Bms_tr_pos_hov bms_tr_pos_hov = new Bms_tr_pos_hov(true);
				bms_tr_pos_hov.setOtherwheres("COMPANYID = "+customid );
				DBTableModel bd = bms_tr_pos_hov.showDialog(frame, "");
				// 取消选择时对话框返回null
				if (bd != null && bd.getRowCount() > 0) {
					tws_tranposid = bd.getItemValue(0, "tranposid");
					tws_tranposname = bd.getItemValue(0, "tranposname");
					tws_opcode = bd.getItemValue(0, "opcode");
				}
			}			
			// The chosen position goes to the target fields for method 1 and to the middle fields
			// for method 0. Any other method, or a null one from the defaults row, writes neither.
			if (delivermethod != null && delivermethod.equals("1")) {
				setItemValue(row, "targetposid", tws_tranposid); 
				setItemValue(row, "targetname", tws_tranposname); 
				setItemValue(row, "targetposopcode", tws_opcode);
			}	
			
			if (delivermethod != null && delivermethod.equals("0")) {
				setItemValue(row, "midposid", tws_tranposid); 
				setItemValue(row, "midposname", tws_tranposname); 
				setItemValue(row, "midposopcode", tws_opcode); 
			}
			
			
			// A non-empty warning from bms_chk_blurpolicy for this unit and customer is shown;
			// exceptions are only printed, so they never stop the pick.
			try {
				String warn = PresHelper.bms_chk_blurpolicy(((Bms_sales_mde)mdemodel).getEntryid(),customid);
				if(warn!=null&&!warn.equals("")){
					this.infoMessage("模糊赠协议", warn);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The returned array is read by index: element 0 goes to awardrate, 1 to punishrate
			// and 2 to setdays.
			String[] valuse = SaCalcRate.getAssessDataForClient(customid);
			setItemValue(row, "setdays", valuse[2]);
			setItemValue(row, "awardrate", valuse[0]);
			setItemValue(row, "punishrate", valuse[1]);
		}

		// Ends with the superclass handling and returns its result; each refusal above returns -1
		// before reaching it.
		return super.on_hov(row, columnName, dlg);
	}
	
	
	/**
	 * Supplies an extra WHERE condition per lookup column. '1>2' is always false, so when a needed
	 * customer or unit is missing, the lookup shows no rows after the prompt.
	 */
	public String getHovOtherWheres(int row, String columnName){
		if(columnName.equals("saleropcode")){
			String entryid = getItemValue(row, "entryid");
			String customid = getItemValue(row, "customid");
			if(customid!=null&&!customid.equals("")){
				
				if(entryid!=null&&!entryid.equals("")){
					// Salespeople are limited to this customer and to assignments for this unit or
					// for no unit.
					return "customid="+customid+" and (entryid is null or entryid="+entryid+")";
				}else{
					infoMessage("提示", "没有独立单元！");
					return "1>2";
				}		
				
			}else{
				infoMessage("提示", "请先录入客户！");
				return "1>2";
			}
		}else if(columnName.equals("midposopcode")){
			// For the middle position only the presence of a customer is checked; with one,
			// control falls through to the superclass condition.
			String customid = getItemValue(row, "customid");
			if(customid==null||customid.equals("")){
				infoMessage("提示", "请先录入客户！");
				return "1>2";
			}
		}else if(columnName.equals("targetposopcode")){
			String customid = getItemValue(row, "customid");
			if(customid!=null&&!customid.equals("")){
				// Target positions are restricted to tranpostype 1 rows belonging to the customer.
				return "tranpostype = 1 and companyid = " + customid;
			}else{
				infoMessage("提示", "请先录入客户！");
				return "1>2";
			}
		}else if (columnName.equals("agentopcode")) {
			String entryid = getItemValue(row, "entryid");
			String customid = getItemValue(row, "customid");
			if (customid.equals("") || customid == null) {
				infoMessage("提示！", "请选择客户！");
				return " 1>2";
			}
			// Agents are type 2 rows for the customer, either with no unit or for this unit.
			String othercon = " type=2 and companyid=" + customid
					+ " and (entryid is null or entryid=" + entryid + ")";
			return othercon;
		} else if (columnName.equals("agentid")) {
			// A lookup on agentid itself filters only by type and unit, not by customer.
			String entryid = getItemValue(row, "entryid");
			String other = " type=2 and (entryid is null or entryid="
					+ entryid + ")";
			return other;
		}
		return super.getHovOtherWheres(row, columnName);
	}
	

	/**
	 *不同模块获取不同的where,注意这里一定要是调super.getOtherWhere()为true否则 可能不能过滤数据		 
	 */
	protected String getOtherWheres() {
		// With no unit, returns null after a message. Otherwise the list is narrowed to this unit
		// and sales type 1, the value on_new writes into satypeid. The superclass text is appended
		// directly, so a non-empty one must bring its own leading connector.
		String entryid = ((Bms_sales_mde) mdemodel).getEntryid();
		if (entryid == null || entryid.length() == 0) {
			infoMessage("提示", "您当前登录的角色没有指定独立单元，不能操作！");
			return null;
		}

		String where = "entryid = " + entryid + " and satypeid = 1";
		where += super.getOtherWheres(); //注意这一句很重要

		return where;
	}

	/**
	 * 按缺省顺次给固定字段赋值
	 * @param row int
	 * @return int -1:不用增加 其它:增加
	 */
	protected int on_new(int row) {
		// Fills a new header: the sales type, the current unit and the inputting user, then the
		// required parameters.
		setItemValue(row, "satypeid", "1");
		Userruninfo userinfo = ClientUserManager.getCurrentUser();
		setItemValue(row, "entryid", ((Bms_sales_mde) mdemodel).getEntryid());
		setItemValue(row, "entryname", ((Bms_sales_mde) mdemodel).getEntryname());
		setItemValue(row, "inputmanid", userinfo.getUserid());
		setItemValue(row, "inputmanname", userinfo.getUsername());

		//获取总单默认发货保管账集合
		String stsetid = ((Bms_sales_mde) mdemodel).getApvalue("发货保管账集合");
		// A missing '发货保管账集合' or '授权独立单元' parameter refuses the new row with -1 after a warning.
		if (stsetid == null || stsetid.length() == 0) {
			warnMessage("警告", "没有定义发货保管帐集合，请检查!");
			return -1;
		}
		setItemValue(row, "stsetid", stsetid);

		String apvalue1 = ((Bms_sales_mde) mdemodel).getApvalue("授权独立单元");

		if (apvalue1 == null || apvalue1.length() == 0) {
			warnMessage("警告", "没有定义授权独立单元，请检查!");
			return -1;
		}
		setItemValue(row, "sa_mode", "1");
		// The '配货模式' and '结算方式' parameters fill fix_mode and settletypeid, each defaulting to 1
		// when empty.
		String apvalue2 = ((Bms_sales_mde) mdemodel).getApvalue("配货模式");
		String apvalue3 = ((Bms_sales_mde) mdemodel).getApvalue("结算方式");
		if (apvalue2 != null && !apvalue2.equals("")) {
			setItemValue(row, "fix_mode", apvalue2);
		} else {
			setItemValue(row, "fix_mode", "1");
		}

		if (apvalue3 != null && !apvalue3.equals("")) {
			setItemValue(row, "settletypeid", apvalue3);
		} else {
			setItemValue(row, "settletypeid", "1");
		}

		// The row starts with usestatus 2 and approveflag 0, the pair that on_beforedel and
		// getEditablecolumns treat as still editable.
		setItemValue(row, "approveflag", "0");
		setItemValue(row, "usestatus", "2");
		setItemValue(row, "receiveflag", "0");
		setItemValue(row, "printflag", "0");
		setItemValue(row, "comefrom", "1");
		setItemValue(row, "invtype", "1");
		// Creation and assessment dates both take the system date from NpbusiDBHelper.
		setItemValue(row, "credate", NpbusiDBHelper.getSysdate());
		setItemValue(row, "assessdate", NpbusiDBHelper.getSysdate());

		return super.on_new(row);
	}

	/**
	 * 删除之前需要作的任何事件
	 * @param row int 准备删除第row行数据
	 * @return int 整数:如果返回值>=0才继续删除，否则(返回值小于0)终止删除
	 */
	protected int on_beforedel(int row) {

		// Rows in db status 1 delete without further checks. Other rows delete only with usestatus
		// 2 and approveflag 0, so an approved row returns -1.
		if (this.getdbStatus(row) == 1)
			return 0; // 增加状态的数据可以直接删除

		String usestatus = getItemValue(row, "usestatus");
		String approveflag = getItemValue(row, "approveflag");
		if ("2".equals(usestatus) && "0".equals(approveflag)) {
			return super.on_beforedel(row);
		}
		return -1;
	}

	/**
	 * 取得可编辑的项目(分别根据是否处于单据编辑状态)
	 * @param row int 第row行数据
	 * @return String 返回可编辑的列名称列表(字符串表示)，各列名用逗号分隔
	 */
	protected String getEditablecolumns(int row) {
		String usestatus = getItemValue(row, "usestatus");
		String approveflag = getItemValue(row, "approveflag");

		// The delivery method adds its own columns: 1 opens urgency, priority, target date,
		// transfer method and target position, while 0 opens only the middle position.
		String mthod = getItemValue(row, "delivermethod");

		String postrString = "";
		if (mthod.equals("1")) {
			postrString = ",urgentflag,tranpriority,targetdate,tranmethod,targetposopcode";
		} else if (mthod.equals("0")) {
			postrString = ",midposopcode";
		} else {
			postrString = "";
		}

		String ret = "saleropcode,sa_mode,fix_mode,invtype,settletypeid,delivermethod,fmopcode,memo,assessdate,agentopcode,nowmsflag";

		// This detail row count decides whether a new header may still change its customer.
		int xx = mdemodel.getDetailModel().getDBtableModel().getRowCount();

		int dbstatus = getdbStatus(row);

		// A saved row stays editable, without the customer, while usestatus is 2 and approveflag
		// is 0; any other saved status returns 'nothing'.
		if ((!(dbstatus == 1)) && ("2".equals(usestatus) && "0".equals(approveflag))) {
			return ret + postrString;

		}

		if ((!(dbstatus == 1))
				&& (!("2".equals(usestatus) && "0".equals(approveflag)))) {

			return "nothing";

		} else if ((dbstatus == 1) && xx > 0) { 

			// A new row that already has detail rows gets the same columns, but not customopcode,
			// so the customer can't change under its details.
			return ret + postrString;

		} else if ((dbstatus == 1)) {

			// A new row with no details also allows customopcode; for example, method 0 yields the
			// base list plus ',midposopcode,customopcode'.
			return ret + postrString + ",customopcode";

		} else {
			return super.getEditablecolumns(row);
		}
	}

	/**
	 * 在修改前，如果要增加相关的校验语句，可以在这里实现，只要返回负数不会继续修改了
	 * <br>备注：如果不是在修改状态下，此方法将不被调用
	 * @param row int 准备修改第row行
	 * @return int 整数:如果返回值>=0才继续修改，否则(返回值小于0)终止修改
	 */
	protected int on_beforemodify(int row) {
		// Adds no checks of its own; the superclass decides.
		return super.on_beforemodify(row);
	}

	/**
	 * 双击进入编辑状态
	 */
	public
			void on_doubleclick(int row, int col) {
		// Focus moves to credate before the superclass handles the double click.
		setFocus("credate");
		super.on_doubleclick(row, col);
	}

	/**
	 * fmid为空或为0时置为0，并将EXCHANGE置为1
	 */
	protected int on_checkrow(int row, DBTableModel model) {

		// An fmid that is null, empty or 0 is normalised to 0 and sets EXCHANGE to 1; a non-zero
		// fmid leaves both fields untouched.
		String midposid = getItemValue(row, "fmid");
		if (midposid == null || "".equals(midposid) || "0".equals(midposid)) {
			this.setItemValue(row, "fmid", "0");
			this.setItemValue(row, "EXCHANGE", "1");
		}

		return super.on_checkrow(row, model);
	}

	/**
	 * 设置焦点到指定字段的编辑框
	 */
	protected void setFocus(String columnname) {

		super.setFocus(columnname);
	}

	public void docPrint(String docName, int row) {
		// When printflag is already 1, the user must confirm a reprint, and any answer other than
		// yes returns without printing. In JOptionPane, OK_OPTION and YES_OPTION share the value
		// 0, so Yes passes the check.
		String printflag = getItemValue(row, "printflag");
		if ("1".equals(printflag)) { //已经打印则需要确认
			int isok = javax.swing.JOptionPane.showConfirmDialog(frame, "该单据已打印，是否再次打印", "提示", javax.swing.JOptionPane.YES_NO_OPTION);
			if (isok != javax.swing.JOptionPane.OK_OPTION) {
				return;
			}
		}
		super.docPrint(docName, row);
	}
}
