/*
 * Drives the header row of a sales-contract master-detail screen, working through the shared
 * master-detail model, which is cast to Bms_sa_con_mde for the entry unit and parameter values.
 * Before a new row is created, the code requires an entry unit and passes a GSP and licence check
 * for that unit; then it fills in defaults. A customer change cascades through licence checks,
 * saler lookup, target position, invoice type, settlement, delivery method and credit, with each
 * step querying the server. The class also limits lookup dialogs and editable columns by customer,
 * entry unit, row status and detail rows, and adds the workflow toolbar.
 */
package com.callebex.npbusi.sacon.bms_sa_con;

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
import com.callebex.pubsrv.NpbusiDBHelper;
import com.callebex.pubsrv.hov.bms_tr_pos_hov.Bms_tr_pos_hov;
import com.callebex.pubsrv.hov.pub_custom_to_saler_hov.Pub_custom_to_saler_hov;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JPanel;

import org.apache.log4j.Category;

/*
 * 销售合同
 */

public class Bms_sa_con_master extends
CMasterModel {

	/**
	 * Used by loadCredit to log a failed credit request.
	 */
	private Category logger = Category.getInstance(Bms_sa_con_master.class);
	
	/**
	 * The title is passed to the superclass, and the model is kept as mdemodel; the methods below
	 * cast it to Bms_sa_con_mde to read the entry unit and parameter values.
	 */
	public Bms_sa_con_master(CFrame frame, CMdeModel model) {
		super(frame, "销售订单总单", model);
	}

	public String getTablename() {
		return "bms_sa_con_doc_v";
	}

	public String getSaveCommandString() {
		return null;
	}

	
	/**
	 * Any -1 return stops the new row before the superclass runs. A missing entry unit or a failed
	 * entry licence check both return -1.
	 */
	@Override
	protected int on_beforeNew() {
		String entryid = ((Bms_sa_con_mde) mdemodel).getEntryid();
		if (entryid == null || entryid.equals("")) {
			infoMessage("提示", "您当前登录的角色没有指定独立单元，不能录入订单！");
			return -1;
		}

		// 是否需要执行gsp管控
		String gspflag = "1";
		// gspflag stays "1" unless a config row exists for this entry unit, so the licence check
		// below runs with GSP control on by default.
		String sql = "select t.value\n" + "  from sys_npbusi_config t\n"
				+ " where t.keyword like 'GSPFlag'\n" + "   and t.entryid = "
				+ entryid;

		RemotesqlHelper helper = new RemotesqlHelper();
		DBTableModel dbModel;
		try {
			// Asks for a single row only, because one flag per entry unit is expected.
			if ((dbModel = helper.doSelect(sql, 0, 1)) != null) {
				// 存在gspflag关键字则取得gspflag的值
				if (dbModel.getRowCount() > 0) {
					gspflag = dbModel.getItemValue(0, "gspflag");
				}
			}
		} catch (Exception ex) {
			// A failed query is reported, but creation still goes on with the default flag "1".
			ex.printStackTrace();
			errorMessage("错误", "检索独立单元gsp管控标志时发生异常，原因为："
					+ ex.getMessage());
		}

		// 检查独立单元证照
		boolean success = checkEntryLicense(gspflag, entryid);
		// checkEntryLicense has already shown its own error when it returns false, so nothing more
		// is shown here.
		if (!success) {
			return -1;
		}

		return super.on_beforeNew();
	}

	/**
	 * Fills a freshly inserted header row before the superclass finishes it. Entry unit comes from
	 * the model, input person comes from the logged-in user, and the three modes come from
	 * parameter values. For example, an empty 销售模式 parameter gives sa_mode "1".
	 */
	protected int on_new(int row) {
		Userruninfo user = ClientUserManager.getCurrentUser();

		setItemValue(row, "entryid", ((Bms_sa_con_mde) mdemodel).getEntryid());
		setItemValue(row, "entryname", ((Bms_sa_con_mde) mdemodel)
				.getEntryname());
		setItemValue(row, "inputmanid", user.getUserid());
		setItemValue(row, "inputmanname", user.getUsername());
		String orderMode = ((Bms_sa_con_mde) mdemodel).getApvalue("销售模式");
		if (orderMode != null && !orderMode.equals("")) {
			setItemValue(row, "sa_mode", orderMode);
		} else {
			setItemValue(row, "sa_mode", "1");
		}

		String printMode = ((Bms_sa_con_mde) mdemodel).getApvalue("配货模式");
		if (printMode != null && !printMode.equals("")) {
			setItemValue(row, "fix_mode", printMode);
		} else {
			setItemValue(row, "fix_mode", "1");
		}

		String settleType = ((Bms_sa_con_mde) mdemodel).getApvalue("结算方式");

		if (settleType != null && !settleType.equals("")) {
			setItemValue(row, "settletypeid", settleType);
		} else {
			setItemValue(row, "settletypeid", "1");
		}

		// New contracts start in use, not approved, not printed, and with origin "1".
		setItemValue(row, "usestatus", "1");
		setItemValue(row, "approveflag", "0");
		setItemValue(row, "printflag", "0");
		setItemValue(row, "comefrom", "1");
		// All five dates get the same server date, so a new row passes the begin-not-after-end
		// check in on_checkrow.
		setItemValue(row, "credate", NpbusiDBHelper.getSysdate());
		setItemValue(row, "assessdate", NpbusiDBHelper.getSysdate());
		setItemValue(row, "validbegindate", NpbusiDBHelper.getSysdate());
		setItemValue(row, "validenddate", NpbusiDBHelper.getSysdate());
		setItemValue(row, "signdate", NpbusiDBHelper.getSysdate());

		return super.on_new(row);
	}

	/**
	 * Before saving, every header row with an empty fmid gets fmid "0" and exchange rate "1", so
	 * these columns are never saved blank.
	 */
	public int on_beforesave() {
		for (int i = 0; i < getRowCount(); i++) {
			String fmid = getItemValue(i, "fmid");
			if (fmid == null || fmid.equals("")) {
				setItemValue(i, "fmid", "0");
				setItemValue(i, "exchange", "1");
			}
		}

		return super.on_beforesave();
	}

	/**
	 * The superclass handles the change first. Then customid changes run a chain of dependent
	 * lookups, delivermethod changes switch field locks, and salerid changes reload credit.
	 */
	protected void on_itemvaluechange(int row, String colname, String value) {
		super.on_itemvaluechange(row, colname, value);

		String entryid = ((Bms_sa_con_mde) mdemodel).getEntryid();
		// 营业员零售客户开票，检查证照，所属公司
		if (colname.equals("customid")) {
			// Licence type "3" is checked for this customer in this entry unit as of the creation
			// date. Each returned row is one failure message; for example, two rows produce two
			// lines in the prompt.
			DBTableModel checkResult = NpbusiDBHelper.checkLicense("3", value,
					entryid, getItemValue(row, "credate"));
			if (checkResult != null && checkResult.getRowCount() > 0) {
				String info = "";
				for (int i = 0; i < checkResult.getRowCount(); i++) {
					String message = checkResult.getItemValue(i, "message");
					info = info + "客户ID:" + value + " " + message +"\n";
				}

				infoMessage("提示", "证照类型检查没有通过：\n" + info);
				// A customer that fails is wiped, together with its target fields, and no further
				// lookups run.
				setItemValue(row, "customid", "");
				setItemValue(row, "customopcode", "");
				setItemValue(row, "customname", "");
				setItemValue(row, "customno", "");
				setItemValue(row, "targetname", "");
				setItemValue(row, "targetposid", "");
				setItemValue(row, "targetposopcode", "");
				return;
			}

			// 所属公司
			String agent = getItemValue(row, "agentid");
			if (agent != null || !"".equals(agent)) {
				setItemValue(row, "agentid", "");
				setItemValue(row, "agentopcode", "");
				setItemValue(row, "agentname", "");
			}

			// 业务员
			setItemValue(row, "saleropcode", "");
			if (!"".equals(value)) {
				RemotesqlHelper rs = new RemotesqlHelper();
				DBTableModel dm = null;
				// 带出当前登录人为业务员
				String userid = ClientUserManager.getCurrentUser().getUserid();
				// Looks for the logged-in user as a saler linked to this customer in this entry
				// unit. The ids are concatenated straight into the SQL.
				String sql = "select * from pub_custom_to_saler_v where customid="
						+ value
						+ " and entryid="
						+ entryid
						+ " and salerid=" + userid;

				try {
					dm = rs.doSelect(sql, 0, 10);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 无业务员则不可以录入
				if (dm == null || dm.getRowCount() < 0) {
					// Reached when the query threw and dm stayed null. The customer is cleared so
					// the header cannot be entered without a saler.
					infoMessage("提示", "没有业务员，不可录入总单！");
					setItemValue(row, "customopcode", "");
					setItemValue(row, "customname", "");
					setItemValue(row, "customid", "");
					return;
				} else if (dm.getRowCount() == 1) {
					// 取部门id
					String deptid = dm.getItemValue(0, "salerdeptid");
					String salerid = dm.getItemValue(0, "salerid");
					String acode = dm.getItemValue(0, "saleropcode");
					String aname = dm.getItemValue(0, "salername");
					String deptname = dm.getItemValue(0, "salerdeptname");

					// If the link row has no department, it is taken from the employee record of
					// that saler.
					if (deptid == null || "".equals(deptid)) {
						sql = "select * from pub_employee_v where employeeid="
								+ salerid;
						try {
							dm = rs.doSelect(sql, 0, 1);
						} catch (Exception e) {
							e.printStackTrace();
						}
						deptid = dm.getItemValue(0, "deptid");
						deptname = dm.getItemValue(0, "deptname");
					}

					setItemValue(row, "salerid", salerid);
					setItemValue(row, "saleropcode", acode);
					setItemValue(row, "salername", aname);
					setItemValue(row, "salesdeptname", deptname);
					setItemValue(row, "salesdeptid", deptid);
				} else {
					// Any other row count, including zero, opens the customer-to-saler lookup
					// limited to this customer and entry unit. A null dialog result clears the
					// saler and department fields; otherwise the first row fills them.
					Pub_custom_to_saler_hov hov = new Pub_custom_to_saler_hov(true);
					// 带出该客户的业务员
					hov.setOtherwheres("customid = " + value + " and entryid="
							+ entryid);
					DBTableModel hovDm = hov.showDialog(frame, "");

					if (hovDm == null) {
						setItemValue(row, "salerid", "");
						setItemValue(row, "saleropcode", "");
						setItemValue(row, "salername", "");
						setItemValue(row, "salesdeptname", "");
						setItemValue(row, "salesdeptid", "");
					} else {
						String salerid = hovDm.getItemValue(0, "salerid");
						String acode = hovDm.getItemValue(0, "saleropcode");
						String aname = hovDm.getItemValue(0, "salername");
						String deptname = hovDm
								.getItemValue(0, "salerdeptname");
						String deptid = hovDm.getItemValue(0, "salerdeptid");

						setItemValue(row, "salerid", salerid);
						setItemValue(row, "saleropcode", acode);
						setItemValue(row, "salername", aname);
						setItemValue(row, "salesdeptname", deptname);
						setItemValue(row, "salesdeptid", deptid);
					}
				}
			}

			// 目标经销仓仓库 等于 客户
			if (!"".equals(value)) {
				RemotesqlHelper rs = new RemotesqlHelper();
				DBTableModel dm = null;

				// Finds the customer's transport positions in this entry unit. Zero rows clear the
				// target, one row is used directly, and several rows go to the default-flag query
				// below.
				String sql = "SELECT A.TRANPOSID,a.opcode,A.COMPANYID,C.COMPANYOPCODE,C.COMPANYNAME, A.TRANPOSNAME, a.POSORDER,A.TRANPOSTYPE,A.DISTANCE, A.ADDRESS,A.TELEPHONE,  A.FAX,A.POSTCODE,A.CONTRACTMAN ,A.MEMO, A.USESTATUS, a.translineid,d.translineopcode,d.translinename,a.transortno, a.defaultflag   FROM BMS_TR_POS_DEF A, PUB_COMPANY C,Pub_transline_def d WHERE A.COMPANYID = C.COMPANYID(+) and a.translineid=d.translineid(+) and A.companyid="
						+ value + " and A.entryid=" + entryid;

				try {
					dm = rs.doSelect(sql, 0, 10);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 无目标经销仓
				if (dm == null || dm.getRowCount() <= 0) {
					setItemValue(row, "targetposopcode", "");
					setItemValue(row, "targetposname", "");
					setItemValue(row, "targetposid", "");
				} else {
					if (dm.getRowCount() == 1) {
						String posname = dm.getItemValue(0, "TRANPOSNAME");
						String poscode = dm.getItemValue(0, "opcode");
						String posid = dm.getItemValue(0, "TRANPOSID");

						setItemValue(row, "targetposname", posname);
						setItemValue(row, "targetposopcode", poscode);
						setItemValue(row, "targetposid", posid);
					} else {
						RemotesqlHelper rsDef = new RemotesqlHelper();
						DBTableModel dmDef = null;

						// Same query as above, narrowed to rows with Defaultflag = 1.
						String sqlDef = "SELECT A.TRANPOSID,a.opcode,A.COMPANYID,C.COMPANYOPCODE,C.COMPANYNAME, A.TRANPOSNAME, a.POSORDER,A.TRANPOSTYPE,A.DISTANCE, A.ADDRESS,A.TELEPHONE,  A.FAX,A.POSTCODE,A.CONTRACTMAN ,A.MEMO, A.USESTATUS, a.translineid,d.translineopcode,d.translinename,a.transortno, a.defaultflag   FROM BMS_TR_POS_DEF A, PUB_COMPANY C,Pub_transline_def d WHERE A.COMPANYID = C.COMPANYID(+) and a.translineid=d.translineid(+) and A.companyid="
								+ value
								+ " and A.entryid="
								+ entryid
								+ " and Defaultflag = 1";

						try {
							dmDef = rsDef.doSelect(sqlDef, 0, 1);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// 并且无默认的
						if (dmDef == null || dmDef.getRowCount() <= 0) {
							// With several positions and no default, the user picks one in the
							// position lookup. A null result clears the target fields.
							Bms_tr_pos_hov hov = new Bms_tr_pos_hov(true);

							hov.setOtherwheres("companyid = " + value
									+ " and entryid=" + entryid);

							DBTableModel hovDm = hov.showDialog(frame, "");

							if (hovDm == null) {
								setItemValue(row, "targetposname", "");
								setItemValue(row, "targetposopcode", "");
								setItemValue(row, "targetposid", "");
							} else {
								String posname = hovDm
										.getItemValue(0, "TRANPOSNAME");
								String poscode = hovDm.getItemValue(0, "opcode");
								String posid = hovDm.getItemValue(0, "tranposid");

								setItemValue(row, "targetposname", posname);
								setItemValue(row, "targetposopcode", poscode);
								setItemValue(row, "targetposid", posid);
							}
						} else {
							String posname = dmDef
									.getItemValue(0, "TRANPOSNAME");
							String poscode = dmDef.getItemValue(0, "opcode");
							String posid = dmDef.getItemValue(0, "tranposid");

							setItemValue(row, "targetposname", posname);
							setItemValue(row, "targetposopcode", poscode);
							setItemValue(row, "targetposid", posid);
						}
					}
				}
			}

			// 发票类型 等于 客户的默认发票类型
			String sql = "select defaultinvoicetype from pub_customer where customid="
					+ value;

			RemotesqlHelper helper = new RemotesqlHelper();
			try {
				DBTableModel model = helper.doSelect(sql, 0, 1);
				setItemValue(row, "invtype", model
						.getItemValue(0, "defaultinvoicetype"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 配送方式 等于 客户的配送方式

			// 结算方式 等于 客户的结算方式
			sql = "select settletypeid,delivermethod,lowpriceflag "
					+ "from pub_company_to_definfo " + "where companyid="
					+ value + " and (entryid is null or entryid=" + entryid
					+ ") order by nvl(entryid,-1) desc";

			try {
				DBTableModel model = helper.doSelect(sql, 0, 1);
				if (model != null && model.getRowCount() > 0) {
					String deliver = model.getItemValue(0, "delivermethod");
					String settle = model.getItemValue(0, "settletypeid");
					String lowpriceflag = model.getItemValue(0, "lowpriceflag");
					// An empty settlement type on the customer falls back to the 结算方式 parameter.
					if (settle == null || settle.equals("")) {
						settle = ((Bms_sa_con_mde) mdemodel).getApvalue("结算方式");
					}

					setItemValue(row, "settletypeid", settle);
					setItemValue(row, "delivermethod", deliver);
					setItemValue(row, "lowpriceflag", lowpriceflag);
					// Runs the delivermethod branch below directly, so field locks match the
					// delivery method just loaded.
					on_itemvaluechange(row, "delivermethod", deliver);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 信用额度, 信用期限
			loadCredit(row);
		}
		
		// 配送方式（客户，自提，物流送货），变化影响 目标经销仓，自提仓库频道，
		else if (colname.equals("delivermethod")) {
			// 客户配送（目标经销仓可查看可编辑）
			if ("0".equals(value)) {
				
				// Under customer delivery, only the mid position stays editable. Urgency,
				// priority, target date and target position are locked and emptied.
				DBColumnDisplayInfo info = this.getDBColumnDisplayInfo("midposopcode");
				info.setReadonly(false);
				
				info = this.getDBColumnDisplayInfo("urgentflag");
				info.setReadonly(true);
				setItemValue(row, "urgentflag", "");
				
				info = this.getDBColumnDisplayInfo("tranpriority");
				info.setReadonly(true);
				setItemValue(row, "tranpriority", "");
					
				info = this.getDBColumnDisplayInfo("targetdate");
				info.setReadonly(true);
				setItemValue(row, "targetdate", "");
				
				info = this.getDBColumnDisplayInfo("targetposopcode");
				info.setReadonly(true);
				setItemValue(row, "targetposopcode", "");
				setItemValue(row, "targetposid", "");
			}
			// 自提配送（自提仓库频道可编辑）
			else if("1".equals(value)){
				
				// Under self pickup, the mid position is locked and emptied, and the four
				// target-related fields are unlocked.
				DBColumnDisplayInfo info = this.getDBColumnDisplayInfo("midposopcode");
				info.setReadonly(true);
				setItemValue(row, "midposopcode", "");
				setItemValue(row, "midposid", "");
				
				info = this.getDBColumnDisplayInfo("urgentflag");
				info.setReadonly(false);
				
				info = this.getDBColumnDisplayInfo("tranpriority");
				info.setReadonly(false);
					
				info = this.getDBColumnDisplayInfo("targetdate");
				info.setReadonly(false);
				
				info = this.getDBColumnDisplayInfo("targetposopcode");
				info.setReadonly(false);
			}
			// 物流送货（自提仓库频道禁止）
			else{
				// Under logistics delivery, all five fields are locked and emptied.
				DBColumnDisplayInfo info = this.getDBColumnDisplayInfo("midposopcode");
				info.setReadonly(true);
				setItemValue(row, "midposopcode", "");
				setItemValue(row, "midposid", "");
				
				info = this.getDBColumnDisplayInfo("urgentflag");
				info.setReadonly(true);
				setItemValue(row, "urgentflag", "");
				
				info = this.getDBColumnDisplayInfo("tranpriority");
				info.setReadonly(true);
				setItemValue(row, "tranpriority", "");
					
				info = this.getDBColumnDisplayInfo("targetdate");
				info.setReadonly(true);
				setItemValue(row, "targetdate", "");
				
				info = this.getDBColumnDisplayInfo("targetposopcode");
				info.setReadonly(true);
				setItemValue(row, "targetposopcode", "");
				setItemValue(row, "targetposid", "");
			}
		}
		// 修改业务员，带出该业务员的信用额度信息
		else if(colname.equalsIgnoreCase("salerid")){
			loadCredit(row);
		}
	}

	/**
	 * Returns -1 after a message to reject the row; otherwise the superclass checks run.
	 */
	protected int on_checkrow(int row, DBTableModel dm) {
		Date beginTime = null;
		Date endTime = null;

		String credate = getItemValue(row, "credate");
		// A zero date "0000-00-00" in the first ten characters counts as empty.
		if (credate == null || credate.equals("")
				|| credate.substring(0, 10).equals("0000-00-00")) {
			infoMessage("提示", "建立日期不能为空!");
			return -1;
		}

		String begin = getItemValue(row, "validbegindate");
		String end = getItemValue(row, "validenddate");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		// Only the first ten characters are parsed as yyyy-MM-dd. If either value is shorter, the
		// order check below is skipped.
		if (begin.length() >= 10 && end.length() >= 10) {
			try {
				beginTime = df.parse(begin.substring(0, 10));
				endTime = df.parse(end.substring(0, 10));
			} catch (ParseException e) {
				e.printStackTrace();
				errorMessage("提示", "有效日期格式不正确");
				return -1;
			}
		}

		// Equal begin and end dates pass; only a begin date later than the end date is rejected.
		if (beginTime != null && beginTime.after(endTime)) {
			errorMessage("提示", "开始日期不能大于结束日期");
			return -1;
		}

		// 其他检查
		String targetposid = getItemValue(row, "targetposid");
		// 仓库（存在库仓库效验,与保管账做了耦合）
		String storageid = getItemValue(row, "storageid");
		// A storage is set but no target position is given. The row is refused if that storage is
		// WMS-flagged, with a null flag counted as 0.
		if (null != storageid && storageid.trim().length() > 0) {
			if (targetposid == null || targetposid.trim().length() <= 0) {
				// 如果为保管账，则直接提示
				String sql = "select a.customid from bms_st_def a where nvl(a.wmsflag,0)=1 and a.storageid="
						+ storageid;
				RemotesqlHelper helper = new RemotesqlHelper();
				DBTableModel dm1;
				try {
					if ((dm1 = helper.doSelect(sql, 0, 1)) != null) {
						if (dm1.getRowCount() > 0) {
							infoMessage("提示", "物流保管帐，没有维护运输地点");
							return -1;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A failed check also rejects the row, so the row is never saved unchecked.
					errorMessage("错误", "检查物流保管帐时发生异常，原因为：" + e.getMessage());
					return -1;
				}
			}
		}

		return super.on_checkrow(row, dm);
	}

	/**
	 * The saler lookup opens only after the current row has a customer, because its filter in
	 * getHovOtherWheres needs customid.
	 */
	@Override
	public boolean canInvokehov(String colname) {
		// 检查业务员检索资格，客户代码是否录入
		if(colname.equals("saleropcode")){
			String customid = getItemValue(getRow(), "customid");	
			if(customid == null || customid.equals("")){
				infoMessage("提示", "请先录入客户！");
				return false;	
			}
		}
		return super.canInvokehov(colname);
	}

	/**
	 * Builds the extra WHERE text for each lookup column. Every branch except storageopcode, which
	 * does not use it, limits by the current entry unit; columns not listed fall through to the
	 * superclass.
	 */
	public String getHovOtherWheres(int row, String colname) {
		String entryid = ((Bms_sa_con_mde) mdemodel).getEntryid();
		if ("customopcode".equals(colname)) {
			String where = "1=1";
			// 业务员可开票客户限定
			String isallowpicker = ((Bms_sa_con_mde) mdemodel).getApvalue("是否业务员开票");
			// When 是否业务员开票 is "1", customers are limited to those linked to the logged-in user as
			// saler.
			if (isallowpicker.trim().equals("1")) {
				where = where
						+ String
								.format(
										" and exists(select 1 from pub_custom_to_saler where customid=pub_customer_v.customid and salerid=%s)",
										ClientUserManager.getCurrentUser()
												.getUserid());
			}

			// The GSP customer restriction for this entry unit is joined with AND to the saler
			// condition.
			String wheres = GSPHelper.getCustomOtherWheresOnHov(entryid,
				"pub_customer_v", "customid", true, true);
			wheres = wheres + " and " + where;
			return wheres;
		} else if (colname.equals("saleropcode")) {
			String customid = getItemValue(row, "customid");
			String wheres = "customid=" + customid;
			wheres = wheres + " and entryid=" + entryid;
			return wheres;
		} else if (colname.equals("salerid")) {
			String wheres = "entryid=" + entryid;
			return wheres;
		} else if (colname.equals("targetposopcode")) {
			String customerid = getItemValue(row, "customid");
			String wheres = "";
			if (customerid == null || customerid.equals("")) {
				infoMessage("提示", "请先录入客户！");
				// "1>2" is never true, so the lookup returns no rows until a customer is entered.
				return "1>2";
			}
			// Target positions must be type 1 and belong to the chosen customer.
			wheres = "tranpostype = 1 and companyid = " + customerid;

			// 所属公司和独立单元不限制
			wheres = wheres + " and entryid=" + entryid;
			return wheres;
		} else if (colname.equals("agentopcode")) {
			// 加入客户的限定
			String customerid = getItemValue(row, "customid");
			String wheres = "";
			if (customerid.equals("") || customerid == null) {
				infoMessage("提示！", "请选择客户！");
				return " 1>2";
			}
			// Agents are companies of type 2 linked to the customer, either for this entry unit or
			// with no entry unit.
			wheres = " type=2";
			wheres = wheres + " and companyid=" + customerid;
			wheres = wheres + " and (entryid is null" + " or entryid="
					+ entryid + ")";
			return wheres;
		} else if (colname.equals("agentid")) {
			// The same agent filter as above, without the customer limit.
			String wheres = " type=2";
			wheres = wheres + " and (entryid is null" + " or entryid="
					+ entryid + ")";
			return wheres;
		}else if (colname.equals("storageopcode")) {
			String whereOrigin = "1=1";
			if (entryid == null || entryid.trim().isEmpty()) {
			} 
			// 加入客户的限定
			String isallowpicker = ((Bms_sa_con_mde) mdemodel).getApvalue("是否业务员开票");
			String storagelist = ((Bms_sa_con_mde) mdemodel).getApvalue("大库保管账");
			String customerid = getItemValue(getRow(), "customid");
			if (customerid == null || customerid.trim().isEmpty()) {
				infoMessage("提示", "请先录入客户信息");
				// Here a missing customer returns null rather than a false condition.
				return null;
			}
			// When saler invoicing is on, storages are the customer's own or those in the 大库保管账
			// list; if that list is empty, the filter stays "1=1". When saler invoicing is off,
			// storages are the customer's or those without a customer.
			if (isallowpicker.trim().equals("1")) {
				if (null!=storagelist && storagelist.trim().length()>0) {
					//指定大库账  或者就是指定客户的 
					whereOrigin = whereOrigin + " and customid="+customerid+" or storageid in ("+storagelist+")";
				}
			} else {
				// 指定客户
				whereOrigin = whereOrigin + " and (customid ="+customerid+" or customid is null)";
			}
			return whereOrigin;
		}
		
		return super.getHovOtherWheres(row, colname);
	}

	/**
	 * Every query of the master is limited to the current entry unit. With no entry unit, a
	 * message is shown and null is returned.
	 */
	protected String getOtherWheres() {
		String entryid = ((Bms_sa_con_mde) mdemodel).getEntryid();
		if (entryid == null || entryid.length() == 0) {
			infoMessage("提示", "您当前登录的角色没有指定独立单元，不能操作！");
			return null;
		}
		String str = "entryid = " + entryid;

		return str + super.getOtherWheres();
	}

	/**
	 * Each createTButton call adds one button bound to mdemodel and returns the panel that the
	 * next call builds on. The panel from the last call is returned as the second toolbar. Buttons
	 * cover submit, approve, confirm, roll back confirmation, void, matching online orders and
	 * switching entry unit, each with its own mnemonic key.
	 */
	protected JPanel createSecondtoolbar() {

		JPanel parent = new JPanel();
		CToolbar toolbar = new CToolbar();

		parent.setLayout(new BorderLayout());
		parent.add(toolbar);

		JPanel jPanel = NpbusiDBHelper.createTButton(parent, "提交订单(O)",
				"提交订单", "提交订单", KeyEvent.VK_O, mdemodel);
		jPanel = NpbusiDBHelper.createTButton(jPanel, "审批(V)", "审批", "审批",
				KeyEvent.VK_V, mdemodel);
		jPanel = NpbusiDBHelper.createTButton(jPanel, "确定(C)", "确定", "确定",
				KeyEvent.VK_C, mdemodel);
		jPanel = NpbusiDBHelper.createTButton(jPanel, "回退确定(B)", "回退确定",
				"回退确定", KeyEvent.VK_B, mdemodel);
		jPanel = NpbusiDBHelper.createTButton(jPanel, "作废(I)", "作废", "作废",
				KeyEvent.VK_I, mdemodel);
		jPanel = NpbusiDBHelper.createTButton(jPanel, "勾兑网上订单(G)", "勾兑网上订单",
				"勾兑网上订单", KeyEvent.VK_G, mdemodel);
		jPanel = NpbusiDBHelper.createTButton(jPanel, "切换独立单元(A)", "切换独立单元",
				"切换独立单元", KeyEvent.VK_A, mdemodel);

		return jPanel;
	}

	/**
	 * A header that already has detail rows cannot be modified; -1 blocks the edit. Otherwise
	 * focus moves to the creation date.
	 */
	@Override
	protected int on_beforemodify(int row) {
		// 从表有记录时不可修改
		if (mdemodel.getDetailModel().getRowCount() > 0) {
			return -1;
		}

		setFocus("credate");

		return super.on_beforemodify(row);
	}

	/**
	 * Focus is set to the creation date before the superclass handles the double-click.
	 */
	@Override
	public void on_doubleclick(int row, int col) {
		setFocus("credate");
		super.on_doubleclick(row, col);
	}

	/**
	 * When a customer is picked in the lookup, a failed licence check returns 0 and skips the
	 * superclass handling. Otherwise the settlement type comes from the entry-specific company row
	 * only, and becomes empty when no such row exists.
	 */
	public int on_hov(int row, String colName, DBTableModel dm) {
		String entryid = ((Bms_sa_con_mde) mdemodel).getEntryid();
		if (colName.equals("customopcode")) {
			// 检查证照类型
			boolean result = checkCustomerLicense(dm);
			if (result == false) {
				// 证照不通过
				return 0;
			}

			String customerid = dm.getItemValue(0, "customid");

			String sql = "select settletypeid from pub_company_to_definfo where companyid="
					+ customerid + " and " + "entryid=" + entryid;

			RemotesqlHelper helper = new RemotesqlHelper();
			try {
				DBTableModel model = helper.doSelect(sql, 0, 1);
				String settleTypeId = "";
				if (model != null && model.getRowCount() > 0) {
					settleTypeId = model.getItemValue(0, "settletypeid");
				}
				setItemValue(row, "settletypeid", settleTypeId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return super.on_hov(row, colName, dm);
	}

	/**
	 * Checks the first selected row as a type-2 company with check code "3" in the current entry
	 * unit. An exception shows an error and counts as a failure.
	 */
	private boolean checkCustomerLicense(DBTableModel dm) {
		String customerid = dm.getItemValue(0, "customid");

		// 独立单元
		String entryId = ((Bms_sa_con_mde) mdemodel).getEntryid();

		CompanyOnClient customer = new CompanyOnClient(customerid);
		// 目标对象类型
		customer.setCompanyType(2);

		boolean result;
		try {
			result = customer.sendNomalCheck("3", entryId);
			return result;
		} catch (Exception e) {
			errorMessage("检查供应商执照错误", e.getMessage());
		}

		return false;
	}
	
	/**
	 * Overwrites credit and creditdays on every call. Both become empty unless customer, saler and
	 * entry unit are all set and the server answers successfully.
	 */
	private void loadCredit(int row){
		String customid = getItemValue(row, "customid");
		String salerid = getItemValue(row, "salerid");
		String entryid = getItemValue(row, "entryid");
		String credit = "";
		String days = "";
		
		if(!customid.equals("") && !salerid.equals("") && !entryid.equals("")){
			//取信用额度,信用天数
			ParamCommand cmd = new ParamCommand();
			cmd.addParam("action", "查询最小可用额度");
			cmd.addParam("salerid", salerid);
			cmd.addParam("customid", customid);
			cmd.addParam("entryid", entryid);

			// The request goes to the credit-adjust service with the action 查询最小可用额度. A first
			// response command starting with "+" marks success, and the second command carries the
			// data rows.
			ClientRequest req = new ClientRequest("sa.CreditAdjust.后台服务");
			req.addCommand(cmd);
			StringCommand scmd;
			try {
				ServerResponse rs = SendHelper.sendRequest(req);
				scmd = (StringCommand) rs.commandAt(0);
				if (scmd.getString().startsWith("+")) {
					DataCommand dc = (DataCommand) rs.commandAt(1);
					DBTableModel dbm = dc.getDbmodel();

					if (dbm.getRowCount() > 0) {
						// Columns c and d of the first row hold the credit amount and the credit
						// days.
						credit = dbm.getItemValue(0, "c");
						days = dbm.getItemValue(0, "d");
					}
				} 
			} catch (Exception e1) {
				logger.error("查询最小可用额度",e1);
			}
		}	
		setItemValue(row, "credit", credit);
		setItemValue(row, "creditdays", days);
	}
		
	/**
	 * A row that is not new (status other than 1) can edit only the target position while
	 * usestatus is "1", and gets "nothing" otherwise. A new row gets the full column list.
	 */
	protected String getEditablecolumns(int row) {
		//非新增记录只能编辑运输地点，新增记录按从表情况决定可编辑列
		int status = getdbStatus(row);
		
		String usestatus = getItemValue(row, "usestatus");
		getItemValue(row, "contype");
		
		if(status != 1){
			//非新记录，使用状态为1时只能修改运输地点
			if(usestatus != null && usestatus.trim().length() > 0 && 
					"1".equals(usestatus)){
				return "targetposopcode";
			}else{
				return "nothing";
			}
		}
		
		int count = mdemodel.getDetailModel().getDBtableModel().getRowCount();
		//判断是否有从表记录，有的话不可修改客户
		if(count <=0 ){
			return "conno,credate,contype,customopcode,invtype,agentopcode,saleropcode,signmanopcode,signdate," +
		"assessdate,sa_mode,fix_mode,settletypeid,delivermethod,tranmethod,wmstranmethod,\tvalidbegindate,validenddate,signaddress,summary,targetposopcode,urgentflag,tranpriority,targetdate,fmopcode,memo,nowmsflag,receiptstatus,storageopcode";
		}else{
			return "conno,credate,contype,invtype,agentopcode,saleropcode,signmanopcode,signdate," +
				"assessdate,sa_mode,fix_mode,settletypeid,delivermethod,tranmethod,wmstranmethod,\tvalidbegindate,validenddate,signaddress,summary,targetposopcode,urgentflag,tranpriority,targetdate,fmopcode,memo,nowmsflag,receiptstatus,storageopcode";
		}
		
	}

	/**
	 * Looks up the company behind the entry unit and checks it as a type-2 company with the given
	 * GSP flag and check code "3". A missing entry row leaves the company id null, and an
	 * exception shows an error and returns false.
	 */
	private boolean checkEntryLicense(String gspflag, String entryid) {
		String sql = "select a.entrycompanyid\n" + "  from pub_entry a\n"
				+ " where a.entryid = " + entryid;
		RemotesqlHelper helper = new RemotesqlHelper();
		try {
			DBTableModel model = helper.doSelect(sql, 0, 1);
			String entryCompanyId = null;
			if (model != null && model.getRowCount() > 0) {
				entryCompanyId = model.getItemValue(0, "entrycompanyid");
			}

			// 目标对象
			CompanyOnClient entry = new CompanyOnClient(entryCompanyId);
			entry.setCompanyType(2);
			// gsp管控标志
			entry.setGSPFlag(gspflag);
			boolean result = entry.sendNomalCheck("3", entryid);
			return result;
		} catch (Exception e) {
			errorMessage("检查独立单元执照错误", e.getMessage());
		}
		return false;
	}

}
