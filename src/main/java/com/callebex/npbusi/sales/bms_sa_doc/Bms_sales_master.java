/*
 * Drives the header row of a sales delivery document in a master-detail Swing screen: it reads the
 * view bms_sa_doc_v and limits it to the login's entry unit. Before a new row is created,
 * on_beforeNew checks for unsaved rows, an entry unit and the unit's license; then on_new fills in
 * defaults. Choosing a customer through a lookup (on_hov) sets off a chain of steps: license
 * check, salesman, delivery method and transport point, invoice type, gift-policy notice,
 * assessment rates, storage reset and finally the credit limit, which comes from a server request.
 * getHovOtherWheres builds the SQL filter text for each lookup column, and on_checkrow,
 * on_beforedel and getEditablecolumns apply the status rules before save, delete and edit. Most
 * overrides do their own work and then hand over to CMasterModel.
 */
package com.callebex.npbusi.sales.bms_sa_doc;

import com.callebex.entity.client.pub.CompanyOnClient;
import com.callebex.gsp.service.GSPHelper;
import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CToolbar;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.util.SendHelper;
import com.callebex.npbusi.saHelper.SaCalcRate;
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.PresHelper;
import com.callebex.pubsrv.hov.bms_sa_selfpkaddress.Bms_sa_selfpkaddress_hov;
import com.callebex.pubsrv.hov.bms_tr_pos_hov.Bms_tr_pos_hov;
import com.callebex.pubsrv.hov.pub_custom_to_saler_hov.Pub_custom_to_saler_hov;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Category;

/**
 * Several methods cast mdemodel to Bms_sales_mde to read the entry unit and parameter values
 * (getApvalue), so this master assumes it is owned by that model.
 */
public class Bms_sales_master extends CMasterModel {

	/**
	 * Used only by loadCreditLimit, to log a failed credit query instead of showing a dialog.
	 */
	private Category logger = Category.getInstance(Bms_sales_master.class);

	public Bms_sales_master(CFrame frame, CMdeModel mdemodel) {
		super(frame, "销售发货单总单", mdemodel);
	}

	public String getTablename() {
		return "bms_sa_doc_v";
	}

	public String getSaveCommandString() {
		return null;
	}

	/**
	 * Builds a second toolbar panel with five command buttons. The label of each button carries
	 * its mnemonic letter, and each call receives mdemodel along with the command string. The
	 * panel returned by createTButton is kept and passed into the next call.
	 */
	protected JPanel createSecondtoolbar() {
		JPanel ptb = new JPanel();
		CToolbar tb = new CToolbar();
		ptb.setLayout(new BorderLayout());
		ptb.add(tb);
		ptb = NpbusiDBHelper.createTButton(ptb, "确定(C)", "确定", "确定",
				KeyEvent.VK_C, mdemodel);
		ptb = NpbusiDBHelper.createTButton(ptb, "回退确定(B)", "回退确定", "回退确定",
				KeyEvent.VK_B, mdemodel);
		ptb = NpbusiDBHelper.createTButton(ptb, "作废(I)", "作废", "作废",
				KeyEvent.VK_I, mdemodel);
		ptb = NpbusiDBHelper.createTButton(ptb, "采集序列号(G)", "采集序列号", "采集序列号",
				KeyEvent.VK_G, mdemodel);
		ptb = NpbusiDBHelper.createTButton(ptb, "销售转单补录(T)", "销售转单补录",
				"销售转单补录", KeyEvent.VK_T, mdemodel);
		return ptb;
	}

	/**
	 * Returns -1, so no row is created, while any modified row is still unsaved or the login has
	 * no entry unit. Otherwise it reads the unit's GSP flag from sys_npbusi_config and lets the
	 * base class continue only if the unit's license check passes.
	 */
	protected int on_beforeNew() {
		if (getModifiedDbmodel().getRowCount() > 0) {
			infoMessage("警告", "请先保存数据！");
			return -1;
		}
		String entryid = ((Bms_sales_mde) mdemodel).getEntryid();
		if (entryid == null || entryid.equals("")) {
			infoMessage("提示", "您当前登录的角色没有指定独立单元，不能录入订单！");
			return -1;
		}
		// The default "1" stays in effect when the config query returns no row or throws, so the
		// license check always receives a flag.
		String gspflag = "1";

		String sql = "select t.value\n" + "  from sys_npbusi_config t\n"
				+ " where t.keyword like 'GSPFlag'\n" + "   and t.entryid = "
				+ entryid;
		RemotesqlHelper helper = new RemotesqlHelper();
		try {
			DBTableModel dbmodel = helper.doSelect(sql, 0, 1);
			if (dbmodel != null && dbmodel.getRowCount() > 0) {
				gspflag = dbmodel.getItemValue(0, "gspflag");
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage("错误", "检索独立单元gsp管控标志时发生异常，原因为：" + e.getMessage());
		}
		// checkIndependentUnitLicense also returns false when it hits an exception, so any error
		// in the check blocks the new row.
		boolean b = checkIndependentUnitLicense(gspflag, entryid);
		if (!b) {
			return -1;
		} else {
			return super.on_beforeNew();
		}

	}

	/**
	 * Handles two fields before passing the change to the base class. A change to delivermethod
	 * switches which transport fields are editable and fills or clears the pick-up and target
	 * points. A change to customid re-runs the license check and clears the customer if the check
	 * fails.
	 */
	@SuppressWarnings({ "serial", "unchecked", "rawtypes" })
	protected void on_itemvaluechange(int row, String in_itemid,
			String new_value) {
		if (in_itemid.equals("delivermethod")) {
			DBColumnDisplayInfo tpoid = this
					.getDBColumnDisplayInfo("midposopcode");
			DBColumnDisplayInfo urgentflag = this
					.getDBColumnDisplayInfo("urgentflag");
			DBColumnDisplayInfo tranpriority = this
					.getDBColumnDisplayInfo("tranpriority");
			DBColumnDisplayInfo targetdate = this
					.getDBColumnDisplayInfo("targetdate");
			DBColumnDisplayInfo tranmethod = this
					.getDBColumnDisplayInfo("tranmethod");
			DBColumnDisplayInfo targetposopcode = this
					.getDBColumnDisplayInfo("targetposopcode");
			if ("0".equals(new_value)) {
				new_value = "1";
			}
			if ("0".equals(new_value)) {// 自提
				tpoid.setReadonly(false);
				urgentflag.setReadonly(true);
				tranpriority.setReadonly(true);
				targetdate.setReadonly(true);
				tranmethod.setReadonly(true);
				targetposopcode.setReadonly(true);
				// 清空运输信息
				setItemValue(row, "targetposopcode", "");
				setItemValue(row, "targetposid", "");
				setItemValue(row, "targetname", "");
				// 取可用的自提地址：有默认地址或只有一个地址时直接带出，
				// 否则弹出自提地址列表选择；没有地址时不做处理。
				String sql = "select addressid,addressname,addressopcode,defaultflag from selfpick_address where usestatus=1 order by nvl(defaultflag,0) desc";
				RemotesqlHelper helper = new RemotesqlHelper();
				String addressid = null;
				String addressopcode = null;
				String addressname = null;
				try {
					DBTableModel dbmdl = helper.doSelect(sql, 0, 100);
					if (dbmdl != null && dbmdl.getRowCount() > 0) {
						String flag = dbmdl.getItemValue(0, "defaultflag");
						if ("1".equals(flag) || dbmdl.getRowCount() == 1) {// 有默认的地址取默认的
							addressid = dbmdl.getItemValue(0, "addressid");
							addressname = dbmdl.getItemValue(0, "addressname");
							addressopcode = dbmdl.getItemValue(0,
									"addressopcode");
						} else {
							Bms_sa_selfpkaddress_hov hov = new Bms_sa_selfpkaddress_hov(
									true);
							DBTableModel dbmdl1 = hov.showDialog(frame, "");
							if (dbmdl1 != null && dbmdl1.getRowCount() > 0) {
								addressid = dbmdl1.getItemValue(0, "addressid");
								addressname = dbmdl1.getItemValue(0,
										"addressname");
								addressopcode = dbmdl1.getItemValue(0,
										"addressopcode");
							}
						}
						// 设置中间运输地点
						setItemValue(row, "midposid", addressid);
						setItemValue(row, "midposname", addressname);
						setItemValue(row, "midposopcode", addressopcode);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if ("1".equals(new_value)) {// 有物流
				tpoid.setReadonly(true);
				urgentflag.setReadonly(false);
				tranpriority.setReadonly(false);
				targetdate.setReadonly(false);
				tranmethod.setReadonly(false);
				targetposopcode.setReadonly(false);
				// 清空自提地址
				setItemValue(row, "midposopcode", "");
				setItemValue(row, "midposid", "");
				setItemValue(row, "midposname", "");

				// 设置默认的运输地点属性
				String customid = getItemValue(row, "customid");
				DBTableModel tranposlist;
				try {
					// If the lookup fails, the method returns here, after the readonly flags and
					// the clearing of the mid-point fields have already been applied, and without
					// calling the base class.
					tranposlist = NpbusiDBHelper.getTranposinfo(customid);
				} catch (Exception e) {
					e.printStackTrace();
					this.infoMessage("提示", "查询客户的地址信息定义时出错:" + e.getMessage());
					return;
				}
				int rowcount = 0;
				if (tranposlist != null) {
					rowcount = tranposlist.getRowCount();
				}
				String id = "";
				String name = "";
				String code = "";
				if (rowcount == 1) {
					id = tranposlist.getItemValue(0, "tranposid");
					name = tranposlist.getItemValue(0, "tranposname");
					code = tranposlist.getItemValue(0, "opcode");
				} else if (rowcount != 0) {

					Bms_tr_pos_hov hov = new Bms_tr_pos_hov(true);
					hov.setOtherwheres("COMPANYID = " + customid);
					DBTableModel dbmdl1 = hov.showDialog(frame, "");

					if (dbmdl1 != null && dbmdl1.getRowCount() > 0) {
						id = dbmdl1.getItemValue(0, "tranposid");
						name = dbmdl1.getItemValue(0, "tranposname");
						code = dbmdl1.getItemValue(0, "opcode");
					}
				}
				// 设置运输地点属性
				if (new_value != null && new_value.equals("1")) {
					setItemValue(row, "targetposid", id);
					setItemValue(row, "targetname", name);
					setItemValue(row, "targetposopcode", code);
				}
			} else {// 选择空时(清空一切).
				urgentflag.setReadonly(true);
				tranpriority.setReadonly(true);
				targetdate.setReadonly(true);
				tranmethod.setReadonly(true);
				setItemValue(row, "midposopcode", "");
				setItemValue(row, "targetposopcode", "");
			}
		} else if (in_itemid.trim().equals("customid")) {
			// The document date is passed so that the customer's licenses are checked as of
			// credate, not as of today.
			String credate = getItemValue(row, "credate");

			// 检验证照类型

			DBTableModel dbm = NpbusiDBHelper.checkLicense("3", new_value,
					getItemValue(row, "entryid"), credate);
			if (dbm != null && dbm.getRowCount() > 0) {
				String info = "";
				for (int i = 0; i < dbm.getRowCount(); i++) {
					String s = dbm.getItemValue(i, "message");
					info = info + "客户ID:" + new_value + " " + s + "\n";
				}
				infoMessage("提示", "证照类型检查没有通过：\n" + info);
				// Clearing the four customer columns and returning also skips the base class
				// handling for this change.
				setItemValue(row, "customid", "");
				setItemValue(row, "customopcode", "");
				setItemValue(row, "customname", "");
				setItemValue(row, "customno", "");
				return;
			}
			// When salesman invoicing is on (parameter value "1") and the customer is emptied, the
			// salesman and storage lookups are cleared too, because getHovOtherWheres filters both
			// of them by customer.
			if ((new_value == null || new_value.trim().isEmpty())
					&& ((Bms_sales_mde) mdemodel).getApvalue("是否业务员开票 ")
							.trim().equals("1")) {
				on_clearhov(row, "saleropcode");
				on_clearhov(row, "storageopcode");
			}
		}
		// Reached for every other item, and for customer changes that pass the license check.
		super.on_itemvaluechange(row, in_itemid, new_value);
	}

	@SuppressWarnings("serial")
	public int on_hov(int row, String in_itemid, DBTableModel hovData) {
		// Choosing a customer clears the agent first, because the agent lookup is filtered by the
		// customer.
		if (in_itemid.equals("customopcode")) {
			if (getItemValue(row, "agentid") != null
					|| !getItemValue(row, "agentid").equals("")) {
				setItemValue(row, "agentid", "");
				setItemValue(row, "agentopcode", "");
				setItemValue(row, "agentname", "");
			}
			String customid = hovData.getItemValue(0, "customid");
			if (customid == null || customid.equals("")) {
				return -1;
			}
			// 检查执照
			boolean canUse = checkCustomerLicense(hovData);
			if (!canUse) {
				return 0;
			}
			RemotesqlHelper hl = new RemotesqlHelper();
			DBTableModel dbmdl = null;
			String entryid = getItemValue(row, "entryid");
			if (entryid == null || entryid.equals("")) {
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
			// ownSaler starts as the always-true "1=1" so that " and salerid=..." can be appended
			// when salesman invoicing limits the choice to the current user's id.
			String ownSaler = "1=1";
			String forceSaler = ((Bms_sales_mde) mdemodel)
					.getApvalue("是否业务员开票 ");
			if (forceSaler.trim().equals("1")) {
				// 业务员开票
				String salerid = ClientUserManager.getCurrentUser().getUserid();
				ownSaler += " and salerid=" + salerid;
			}
			// The customer-to-salesman links for this unit decide the salesman. None rejects the
			// customer and clears the customer and salesman fields, one is applied directly, and
			// two or more open a lookup with the same filter.
			String sql = "select * from pub_custom_to_saler_v where customid="
					+ customid + " and  entryid=" + entryid + " and " + ownSaler;
			try {
				dbmdl = hl.doSelect(sql, 0, 10);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (dbmdl == null || dbmdl.getRowCount() <= 0) {
				// 无记录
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
			}

			else if (dbmdl.getRowCount() == 1) {
				String sdeptid = dbmdl.getItemValue(0, "salerdeptid");
				String salerid = dbmdl.getItemValue(0, "salerid");
				String salerop = dbmdl.getItemValue(0, "saleropcode");
				String salername = dbmdl.getItemValue(0, "salername");
				String sdeptname = dbmdl.getItemValue(0, "salerdeptname");
				// When the link row has no department, the department is read from the employee
				// view for that salesman.
				if (sdeptid == null || "".equals(sdeptid)) {
					String tmpsql = "select * from pub_employee_v where employeeid="
							+ salerid;
					try {
						dbmdl = hl.doSelect(tmpsql, 0, 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					sdeptid = dbmdl.getItemValue(0, "deptid");
					sdeptname = dbmdl.getItemValue(0, "deptname");
				}

				setItemValue(row, "salerid", salerid);
				setItemValue(row, "saleropcode", salerop);
				setItemValue(row, "salername", salername);
				setItemValue(row, "salesdeptname", sdeptname);
				setItemValue(row, "salesdeptid", sdeptid);
			} else {
				// 两条或多条记录，弹出选择框
				Pub_custom_to_saler_hov hov = new Pub_custom_to_saler_hov(true);
				hov.setOtherwheres("customid = " + customid
						+ " and entryid=" + entryid + " and " + ownSaler);
				dbmdl = hov.showDialog(frame, "选择业务员");
				// Cancelling the salesman dialog clears only the salesman and department fields;
				// the customer stays.
				if (dbmdl == null) {
					setItemValue(row, "salerid", "");
					setItemValue(row, "saleropcode", "");
					setItemValue(row, "salername", "");
					setItemValue(row, "salesdeptname", "");
					setItemValue(row, "salesdeptid", "");
				} else {
					String salerid = dbmdl.getItemValue(0, "salerid");
					String salerop = dbmdl.getItemValue(0, "saleropcode");
					String salername = dbmdl.getItemValue(0, "salername");
					String sdeptname = dbmdl.getItemValue(0, "salerdeptname");
					String sdeptid = dbmdl.getItemValue(0, "salerdeptid");
					setItemValue(row, "salerid", salerid);
					setItemValue(row, "saleropcode", salerop);
					setItemValue(row, "salername", salername);
					setItemValue(row, "salesdeptname", sdeptname);
					setItemValue(row, "salesdeptid", sdeptid);
				}
			}
			// The delivery method starts as "1" and is replaced by the customer's own definition
			// for this unit when one exists. An empty settlement type in that definition falls
			// back to the 结算方式 parameter.
			String delivermethod = "1";// 默认送货
			DBTableModel dbm = NpbusiDBHelper.getCustomDefinfo(entryid,
					customid);
			if (dbm != null && dbm.getRowCount() > 0) {
				delivermethod = dbm.getItemValue(0, "delivermethod");
				String sid = dbm.getItemValue(0, "settletypeid");
				String lowpriceflag = dbm.getItemValue(0, "lowpriceflag");
				if (sid == null || sid.equals("")) {
					sid = ((Bms_sales_mde) mdemodel).getApvalue("结算方式");
				}
				setItemValue(row, "settletypeid", sid);
				setItemValue(row, "delivermethod", delivermethod);
				setItemValue(row, "lowpriceflag", lowpriceflag);
			} else {
				setItemValue(row, "delivermethod", delivermethod);
			}

			DBColumnDisplayInfo tpoid = this
					.getDBColumnDisplayInfo("midposopcode");
			DBColumnDisplayInfo urgentflag = this
					.getDBColumnDisplayInfo("urgentflag");
			DBColumnDisplayInfo tranpriority = this
					.getDBColumnDisplayInfo("tranpriority");
			DBColumnDisplayInfo targetdate = this
					.getDBColumnDisplayInfo("targetdate");
			DBColumnDisplayInfo tranmethod = this
					.getDBColumnDisplayInfo("tranmethod");
			DBColumnDisplayInfo targetposopcode = this
					.getDBColumnDisplayInfo("targetposopcode");
			// This repeats the logistics handling of on_itemvaluechange, but the lookup is also
			// limited to this entry unit and the field states are set here directly.
			if (delivermethod != null && delivermethod.equals("1")) {
				// 有物流
				DBTableModel tranposlist;
				try {
					tranposlist = NpbusiDBHelper.getTranposinfo(customid);
				} catch (Exception e) {
					e.printStackTrace();
					this.infoMessage("提示", "查询客户的地址信息定义时出错:" + e.getMessage());
					return -1;
				}
				int rowcount = 0;
				if (tranposlist != null) {
					rowcount = tranposlist.getRowCount();
				}
				String id = "";
				String name = "";
				String code = "";
				if (rowcount == 1) {
					id = tranposlist.getItemValue(0, "tranposid");
					name = tranposlist.getItemValue(0, "tranposname");
					code = tranposlist.getItemValue(0, "opcode");
				} else if (rowcount != 0) {

					Bms_tr_pos_hov hov = new Bms_tr_pos_hov(true);
					hov.setOtherwheres("COMPANYID = " + customid
							+ " and entryid=" + entryid);
					dbmdl = hov.showDialog(frame, "选择运输地点");
					if (dbmdl != null && dbmdl.getRowCount() > 0) {
						id = dbmdl.getItemValue(0, "tranposid");
						name = dbmdl.getItemValue(0, "tranposname");
						code = dbmdl.getItemValue(0, "opcode");
					}
				}
				setItemValue(row, "targetposid", id);
				setItemValue(row, "targetname", name);
				setItemValue(row, "targetposopcode", code);

				setItemValue(row, "midposid", "");
				setItemValue(row, "midposname", "");
				setItemValue(row, "midposopcode", "");

				tpoid.setReadonly(true);
				urgentflag.setReadonly(false);
				tranpriority.setReadonly(false);
				targetdate.setReadonly(false);
				tranmethod.setReadonly(false);
				targetposopcode.setReadonly(false);
			} else if (delivermethod != null && delivermethod.equals("0")) {// 自提
				on_itemvaluechange(row, "delivermethod", delivermethod);
			}

			// 设置默认的发票类型
			String sql2 = "select defaultinvoicetype from pub_customer where customid="
					+ customid;
			RemotesqlHelper hlp2 = new RemotesqlHelper();
			try {
				dbmdl = hlp2.doSelect(sql2, 0, 1);
				String defaultinvoicetype = dbmdl.getItemValue(0,
						"defaultinvoicetype");
				setItemValue(row, "invtype", defaultinvoicetype);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 是否需要给出模糊赠送提示
			try {
				// A non-empty message is only shown; it never blocks the customer.
				String strmsg = PresHelper.bms_chk_blurpolicy(
						((Bms_sales_mde) mdemodel).getEntryid(), customid);
				if (strmsg != null && !strmsg.equals("")) {
					this.infoMessage("模糊赠协议", strmsg);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// 得到考核标准
			String[] afs = SaCalcRate.getAssessDataForClient(customid);
			setItemValue(row, "setdays", afs[2]);
			setItemValue(row, "awardrate", afs[0]);
			setItemValue(row, "punishrate", afs[1]);
			// Storage is cleared because the storage lookup filter depends on the customer just
			// chosen.
			this.setItemValue(row, "storageid", "");
			this.setItemValue(row, "storageopcode", "");
			this.setItemValue(row, "storagename", "");
			// loadCreditLimit runs after the base class has applied the lookup, so it reads
			// customid and salerid as they stand after the choice.
			int rtn = super.on_hov(row, in_itemid, hovData);
			loadCreditLimit(row);
			return rtn;
		} else if (in_itemid.equalsIgnoreCase("saleropcode")) {
			int rtn = super.on_hov(row, in_itemid, hovData);
			loadCreditLimit(row);
			return rtn;
		}
		return super.on_hov(row, in_itemid, hovData);
	}

	/**
	 * Checks the chosen customer as company type 2 with check kind "3" for the current entry unit.
	 * Any exception shows an error and returns false, which the caller treats as a failed license.
	 */
	private boolean checkCustomerLicense(DBTableModel hovData) {
		CompanyOnClient customCheck = new CompanyOnClient(
				hovData.getItemValue(0, "customid"));
		customCheck.setCompanyType(2);
		try {
			boolean canUse = customCheck.sendNomalCheck("3",
					((Bms_sales_mde) mdemodel).getEntryid());
			return canUse;
		} catch (Exception e) {
			errorMessage("检查供应商执照错误", e.getMessage());
			return false;
		}
	}

	/**
	 * Returns the extra WHERE text for a lookup column. When a required value is missing, it shows
	 * a prompt and returns the always-false "1>2", so the lookup finds no rows instead of all
	 * rows.
	 */
	public String getHovOtherWheres(int row, String in_itemid) {

		String entryid = ((Bms_sales_mde) mdemodel).getEntryid();
		// Salesmen are limited to the row's customer and to links that have no unit or this unit,
		// plus the current user when salesman invoicing is on. For example, customer 7, unit 3 and
		// user 42 give "customid=7 and (entryid is null or entryid=3) and 1=1 and salerid=42".
		if (in_itemid.equals("saleropcode")) {
			String customopid = getItemValue(row, "customid");
			if (customopid == null || customopid.equals("")) {
				infoMessage("提示", "请先录入客户！");
				return "1>2";
			}
			String entry = getItemValue(row, "entryid");
			if (entry == null || entry.equals("")) {
				infoMessage("提示", "没有独立单元！");
				return "1>2";
			}
			String ownSaler = "1=1";
			String forceSaler = ((Bms_sales_mde) mdemodel)
					.getApvalue("是否业务员开票 ");
			if (forceSaler.trim().equals("1")) {
				// 业务员开票
				String salerid = ClientUserManager.getCurrentUser().getUserid();
				ownSaler += " and salerid=" + salerid;
			}
			return "customid=" + customopid + " and " + "(entryid is null"
					+ " or entryid=" + entry + ") and " + ownSaler;
		} else if (in_itemid.equals("targetposopcode")) {
			String customopid = getItemValue(row, "customid");
			if (customopid == null || customopid.equals(""))
				infoMessage("提示", "请先录入客户！");
			else
				return "tranpostype = 1 and companyid = " + customopid
						+ " and entryid=" + entryid;

			return "1>2";
		} else if (in_itemid.equals("agentopcode")) {
			String customid = getItemValue(row, "customid");
			if (customid.equals("") || customid == null)
				infoMessage("提示！", "请选择客户！");
			else
				return " type=2 and companyid=" + customid
						+ " and (entryid is null or entryid=" + entryid + ")";

			return " 1>2";
		} else if (in_itemid.equals("agentid")) {
			return " type=2 and (entryid is null or entryid=" + entryid + ")";
		} else if ("customopcode".equals(in_itemid)) {
			String ownCustom = "1=1";
			String forceSaler = ((Bms_sales_mde) mdemodel)
					.getApvalue("是否业务员开票 ");
			if (forceSaler.trim().equals("1")) {
				// 业务员开票
				String userid = ClientUserManager.getCurrentUser().getUserid();
				ownCustom += String
						.format(" and exists(select 1 from pub_custom_to_saler where customid=pub_customer_v.customid and salerid=%s)",
								userid);
			}
			return GSPHelper.getCustomOtherWheresOnHov(entryid,
					"pub_customer_v", "customid", true, true)
					+ " and " + ownCustom;
		} else if (in_itemid.equals("storageopcode")) {
			String where = "1=1";
			String storageHistory = ((Bms_sales_mde) mdemodel)
					.getApvalue("大库保管账");
			String forceSaler = ((Bms_sales_mde) mdemodel)
					.getApvalue("是否业务员开票 ");
			String customopid = getItemValue(getRow(), "customid");
			if (customopid == null || customopid.trim().isEmpty()) {
				infoMessage("提示", "请先录入客户信息");
				return null;
			}
			// With salesman invoicing on, the customer's own storages are offered, and a non-empty
			// 大库保管账 parameter appends "or storageid in (...)" with its list. Otherwise nvl also
			// lets through storages that have no customer: customer 7 gives "nvl(customid,7)=7",
			// which matches both customid 7 and a null customid.
			if (forceSaler.trim().equals("1")) {
				// 业务员开票
				where += " and customid=" + customopid;
				if (storageHistory != null && storageHistory.trim().length() > 0) {
					where += " or storageid in (" + storageHistory + ")";
				}
			} else {
				where += " and nvl(customid," + customopid + ")="
						+ customopid;
			}
			return where;
		} else {
			return super.getHovOtherWheres(row, in_itemid);
		}
	}

	/**
	 * Limits the document list to the login's entry unit, satypeid 1 and initflag 0, and returns
	 * null after a prompt when there is no unit. The base class text is appended with no
	 * separator.
	 */
	protected String getOtherWheres() {
		String entryid = ((Bms_sales_mde) mdemodel).getEntryid();
		if (entryid == null || entryid.length() == 0) {
			infoMessage("提示", "您当前登录的角色没有指定独立单元，不能操作！");
			return null;
		}

		String otherwhere = "entryid = " + entryid
				+ " and satypeid = 1 and initflag =0";

		otherwhere = otherwhere + super.getOtherWheres();
		return otherwhere;
	}

	/**
	 * Fills a new header row with the unit, the current user as input man, and status defaults.
	 * The 销售模式, 配货模式 and 结算方式 parameters are used when they are set, and "1" otherwise. The base
	 * class runs last, after these values are in place.
	 */
	protected int on_new(int row) {
		setItemValue(row, "satypeid", "1");// 立即录入的是销售发货单总单
		Userruninfo userrun = ClientUserManager.getCurrentUser(); // 当前用户信息
		setItemValue(row, "entryid", ((Bms_sales_mde) mdemodel).getEntryid());
		setItemValue(row, "entryname", ((Bms_sales_mde) mdemodel).getEntryname());
		setItemValue(row, "inputmanid", userrun.getUserid());
		setItemValue(row, "inputmanname", userrun.getUsername());
		setItemValue(row, "stsetid", "");
		// 销售模式
		String smode = ((Bms_sales_mde) mdemodel).getApvalue("销售模式");
		if (smode != null && !smode.equals("")) {
			setItemValue(row, "sa_mode", smode);
		} else {
			setItemValue(row, "sa_mode", "1");
		}
		// 配货模式
		String fixmode = ((Bms_sales_mde) mdemodel).getApvalue("配货模式");
		if (fixmode != null && !fixmode.equals("")) {
			setItemValue(row, "fix_mode", fixmode);
		} else {
			setItemValue(row, "fix_mode", "1");
		}
		// 设置默认值
		String tmpsettleid = ((Bms_sales_mde) mdemodel).getApvalue("结算方式");

		if (tmpsettleid != null && !tmpsettleid.equals("")) {
			setItemValue(row, "settletypeid", tmpsettleid);
		} else {
			setItemValue(row, "settletypeid", "1");
		}
		// 审批状态
		setItemValue(row, "approveflag", "0");
		// 单据状态
		setItemValue(row, "usestatus", "2");
		// 是否接收（默认为未接收）
		setItemValue(row, "receiveflag", "0");
		// 是否打印（默认为未打印）
		setItemValue(row, "printflag", "0");
		// 单据来源
		setItemValue(row, "comefrom", "1");
		// 发票类型
		setItemValue(row, "invtype", "2");
		// 出单日期（默认为系统时间）
		setItemValue(row, "credate", NpbusiDBHelper.getSysdate());
		// 考核日期（默认为系统时间）
		setItemValue(row, "assessdate", NpbusiDBHelper.getSysdate());
		return super.on_new(row);
	}

	/**
	 * A row with getdbStatus 1 returns 0 before any status test. Any other row goes on to the base
	 * class only with usestatus "2" and approveflag "0"; all others get -1.
	 */
	protected int on_beforedel(int row) {
		if (getdbStatus(row) == 1) {
			return 0;
		}
		String usestatus = getItemValue(row, "usestatus");
		String approveflag = getItemValue(row, "approveflag");
		if ("2".equals(usestatus) && "0".equals(approveflag)) {
			return super.on_beforedel(row);
		}
		return -1;
	}

	/**
	 * Returns a comma-separated list of editable columns, or "nothing". When dbStatus is not 1,
	 * the row must have usestatus 2 and approveflag 0 to get the short list; otherwise nothing is
	 * editable. When dbStatus is 1 and the detail model has rows, the list grows to include
	 * customer, storage and transport fields. When dbStatus is 1 and there are no detail rows, the
	 * base class decides.
	 */
	protected String getEditablecolumns(int rowNo) {
		String editcols = "nothing";
		String usestatus = getItemValue(rowNo, "usestatus");
		String approveflag = getItemValue(rowNo, "approveflag");
		int rowcount = mdemodel.getDetailModel().getDBtableModel().getRowCount();
		int dbstate = getdbStatus(rowNo);
		if (dbstate != 1
				&& "2".equals(usestatus) && "0".equals(approveflag)) {
			editcols = "saleropcode,sa_mode,fix_mode,invtype,settletypeid,delivermethod,fmopcode,memo,assessdate,agentopcode"
					+ ",midposopcode";
		} else if (dbstate != 1
				&& ("2".equals(usestatus) && "0".equals(approveflag)) == false) {
			editcols = "nothing";
		} else if (dbstate == 1 && rowcount > 0) {
			editcols = "saleropcode,"
					+ "sa_mode,"
					+ "fix_mode,"
					+ "invtype,"
					+ "settletypeid,"
					+ "delivermethod,"
					+ "fmopcode,"
					+ "memo,"
					+ "assessdate,"
					+ "agentopcode,"
					+ "midposopcode,"
					+ "customopcode,"
					+ "storageopcode,"
					+ "tranmethod,"
					+ "wmstranmethod,"
					+ "targetposopcode";
		} else {
			editcols = super.getEditablecolumns(rowNo);
		}
		return editcols;
	}

	protected int on_beforemodify(int row) {
		return super.on_beforemodify(row);
	}

	@Override
	public void on_doubleclick(int row, int col) {
		this.setFocus("credate");
		super.on_doubleclick(row, col);
	}

	/**
	 * 在向服务端保存数据前对每一行的数据进行检查，保存时逐行调用。
	 * 
	 * @param row
	 *            该行在检查数据时的行号
	 * @param alldbmdl
	 *            所有的数据
	 */
	protected int on_checkrow(int row, DBTableModel alldbmdl) {
		// An empty or "0" fmid is set to "0" and EXCHANGE is forced to "1".
		String fmid = getItemValue(row, "fmid");
		if (fmid == null || "".equals(fmid) || "0".equals(fmid)) {
			setItemValue(row, "fmid", "0");
			setItemValue(row, "EXCHANGE", "1");// 汇率
		}

		String targetposid = getItemValue(row, "targetposid");
		String storageId = getItemValue(row, "storageid");
		// A row that has a storage but no transport point fails when bms_st_def marks that storage
		// with wmsflag 1. A query error also fails the row, so the save does not go through.
		if (storageId != null && storageId.trim().length() > 0 && (targetposid == null || targetposid.trim().length() <= 0)) {
			// 物流保管账户必须有运输地点
			String sql = "select a.customid from bms_st_def a where nvl(a.wmsflag,0)=1 and a.storageid=" + storageId;
			RemotesqlHelper helper = new RemotesqlHelper();
			try {
				DBTableModel tmpds = helper.doSelect(sql, 0, 1);
				if (tmpds != null && tmpds.getRowCount() > 0) {
					infoMessage("提示", "物流保管帐，没有维护运输地点");
					return -1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMessage("错误", "检查物流保管帐时发生异常，原因为：" + e.getMessage());
				return -1;
			}
		}
		return super.on_checkrow(row, alldbmdl);
	}

	protected void setFocus(String in_itemid) {
		super.setFocus(in_itemid);
	}

	/**
	 * When printflag is already "1", the user must confirm a reprint; any answer other than Yes
	 * cancels the print.
	 */
	public void docPrint(String PrintPageType, int row) {
		String printFlag = getItemValue(row, "printflag");
		if ("1".equals(printFlag)) {
			int choice = JOptionPane.showConfirmDialog(frame,
					"该单据已打印，是否再次打印", "提示", JOptionPane.YES_NO_OPTION);
			if (choice != JOptionPane.YES_OPTION) {
				return;
			}
		}

		super.docPrint(PrintPageType, row);
	}

	@SuppressWarnings("serial")
	public void actionPerformed(ActionEvent evt) {
		String cmd = evt.getActionCommand();
		if ("查看资信".equals(cmd)) {
			int row = getRow();
			if (row < 0)
				return;
			String entryid = getItemValue(row, "entryid");
			String customid = getItemValue(row, "customid");
			String salerid = getItemValue(row, "salerid");
			// Each clause matches the given id or a null id, together with the row's unit or no
			// unit. For example, salerid 42 and unit 3 give "(salerid=42 and (entryid=3 or entryid
			// is null) or salerid is null)", and a customer clause is joined to it with " and ".
			StringBuilder where = new StringBuilder();
			StringBuilder arg = new StringBuilder(" and (entryid=");
			arg.append(entryid);
			arg.append(" or entryid is null)");
			if (!salerid.equals("")) {
				where.append("(salerid=");
				where.append(salerid);
				where.append(arg);
				where.append(" or salerid is null)");
			}
			if (!customid.equals("")) {
				if (where.length() > 0) {
					where.append(" and ");
				}
				where.append("(customid=");
				where.append(customid);
				where.append(arg);
				where.append(" or customid is null)");
			}

			// An empty filter means neither a salesman nor a customer is set on the row.
			if (where.length() == 0) {
				infoMessage("提示", "请先选择客户");
				return;
			}

			ShowCredit_Hov hov = new ShowCredit_Hov();
			hov.showDialog(getParentFrame(), "资信情况", null, "",
					where.toString());
		}
		super.actionPerformed(evt);
	}

	/**
	 * Asks the sa.CreditAdjust service for the minimum available credit, but only when customer,
	 * salesman and unit are all non-empty. A reply whose first string starts with "+" carries a
	 * table, and its first row's c and d fill credit and creditdays. A missing id, a failed
	 * request or an empty table writes empty strings to both fields.
	 */
	private void loadCreditLimit(int row) {
		String customid = getItemValue(row, "customid");
		String salerid = getItemValue(row, "salerid");
		String entryid = getItemValue(row, "entryid");
		String c = "";
		String d = "";
		if (!customid.equals("") && !salerid.equals("") && !entryid.equals("")) {
			ParamCommand cmd = new ParamCommand();
			cmd.addParam("action", "查询最小可用额度");
			cmd.addParam("salerid", salerid);
			cmd.addParam("customid", customid);
			cmd.addParam("entryid", entryid);
			ClientRequest cr = new ClientRequest("sa.CreditAdjust.后台服务");
			cr.addCommand(cmd);
			try {
				ServerResponse response = SendHelper.sendRequest(cr);
				// The response is read by position: command 0 is the status string and command 1
				// holds the data.
				StringCommand invoke = (StringCommand) response.commandAt(0);
				if (invoke.getString().startsWith("+")) {
					DBTableModel dbm = ((DataCommand) response.commandAt(1))
							.getDbmodel();
					if (dbm.getRowCount() > 0) {
						c = dbm.getItemValue(0, "c");
						d = dbm.getItemValue(0, "d");
					}
				}
			} catch (Exception e) {
				logger.error("查询最小可用额度", e);
			}
		}

		setItemValue(row, "credit", c);
		setItemValue(row, "creditdays", d);
	}

	/**
	 * 检查独立单元的执照
	 */
	private boolean checkIndependentUnitLicense(String gspflag, String entryid) {
		// The unit's company is looked up in pub_entry. If no row is found, the check still runs
		// with a null company id. The GSP flag read in on_beforeNew is passed on, and any
		// exception shows an error and returns false.
		String sql = "select a.entrycompanyid\n" + "  from pub_entry a\n"
				+ " where a.entryid = " + entryid;
		RemotesqlHelper helper = new RemotesqlHelper();
		try {
			DBTableModel dbm = helper.doSelect(sql, 0, 1);
			String companyid = null;
			if (dbm != null && dbm.getRowCount() > 0) {
				companyid = dbm.getItemValue(0, "entrycompanyid");
			}
			CompanyOnClient client = new CompanyOnClient(companyid);
			client.setCompanyType(2);
			client.setGSPFlag(gspflag);
			boolean b = client.sendNomalCheck("3", entryid);
			return b;
		} catch (Exception e1) {
			this.errorMessage("检查独立单元执照错误", e1.getMessage());
			return false;
		}
	}
}
