/*
 * Master-detail screen that rolls back sales delivery documents, pairing Bms_sales_master and
 * Bms_sales_detail on xinsalesid and keeping the user's current entry id and name. The rollback
 * action checks every detail line of each selected header against move and stock-out tables on the
 * client. Only when all of them pass does it send one request naming every header to the server
 * command 销售订单回退执行.回退. The entry id is read at construction and again after a unit switch, and the
 * master model reads it through getEntryid when it builds its filters.
 */
package com.callebex.npbusi.sacon.bms_sa_con_backexec;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.mde.CMdeModelAp;
import com.callebex.pubsrv.Entrychose;

import java.awt.event.ActionListener;

/**
 * 销售订单回退执行
 */
public class Bms_sales_mde extends CMdeModelAp implements ActionListener {
	// 独立单元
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
	 * Bms_sales_master refuses to query while the entry id taken from the logged-in user here is
	 * empty.
	 */
	public Bms_sales_mde(CFrame frame, String name) {
		super(frame, name);
		setSaveimmdiate(true);
		setResetbeforenew(true);

		// 独立单元
		setEntryid(ClientUserManager.getCurrentUser().getEntryid());
		setEntryname(ClientUserManager.getCurrentUser().getEntryname());
	}

	protected CMasterModel createMastermodel() {
		return new Bms_sales_master(frame, this);
	}

	protected CDetailModel createDetailmodel() {
		return new Bms_sales_detail(frame, this);
	}

	// 从表的外连接字段为主表的哪一个字段
	public String getMasterRelatecolname() {
		return "xinsalesid";
	}

	public String getDetailRelatecolname() {
		return "xinsalesid";
	}

	public String getSaveCommandString() {
		return "Bms_sales_mde.销售订单回退执行";
	}

	protected int on_actionPerformed(String actionCmd) {
		if (actionCmd.equals("回退执行")) {
			RemotesqlHelper rsqlhelper = new RemotesqlHelper();
			// These selected indexes are used twice: to read each header before sending, and to
			// delete the same rows locally after success.
			int[] rows = mastermodel.getTable().getSelectedRows();
			ClientRequest request = new ClientRequest();
			ServerResponse response = null;
			StringCommand command = null;
			ParamCommand paramCommand = null;
			command = new StringCommand("销售订单回退执行" + "." + "回退");
			paramCommand = new ParamCommand();
			DBTableModel db1 = null;
			DBTableModel db2 = null;

			DBTableModel db4 = null;
			// 调用后台全面退回
			try {
				if (rows.length != 0) {
					// 判断是否可以回退,如果有出库记录,则不能回退
					for (int i = 0; i < rows.length; i++) {

						String comefrom = mastermodel.getItemValue(rows[i],
								"comefrom");

						String salesid = mastermodel.getItemValue(rows[i],
								"salesid");
						String type = mastermodel
								.getItemValue(rows[i], "type");

						// 来源为1的发货单不能回退
						if (comefrom.equals("1")) {
							infoMessage("提示", "请选择来源为\"订单生成\"发货单进行回退！");
							return 0;
						}
						// 根据salesid得到所有的销售发货明细
						String selectSql = "select * from bms_sa_dtl where salesid = "
								+ salesid;
						DBTableModel dbtable = rsqlhelper.doSelect(selectSql,
								0, Integer.MAX_VALUE - 1);
						// 遍历发货单上的明细
						for (int k = 0; k < dbtable.getRowCount(); k++) {
							String salesDtlId = dbtable
									.getItemValue(k, "salesdtlid");
							// Each detail line is read again by its own id to get sadtlidmodel,
							// which links it to move lines through websourceid.
							db1 = rsqlhelper
									.doSelect(
											"select * from bms_sa_dtl where salesdtlid = "
													+ salesDtlId, 0, 1);
							String sadtldidModel = db1.getItemValue(0,
									"sadtlidmodel");

							// 查询发货明细关联的bms_mv单据
							db4 = rsqlhelper
									.doSelect(
											"select * from bms_mv_dtl a,bms_mv_doc b where a.moveid = b.moveid and a.websourceid = "
													+ sadtldidModel, 0, 1);
							// A linked move blocks rollback when its usestatus is non-blank and
							// not 0. A null or blank status, or no linked move at all, lets the
							// line pass, and only the first matching move row is looked at.
							if (db4 != null && db4.getRowCount() > 0) {
								String usestatus = db4.getItemValue(0,
										"usestatus");
								// 如果是正式状态单据,不允许回退
								if (usestatus != null
										&& usestatus.trim().length() > 0
										&& !"0".equals(usestatus)) {
									infoMessage("提示", "只有临时状态才可以回退");
									return 0;
								}
							}

							// 查询该发货单明细是否出库记账,若已出库记账，则不能回退
							db2 = rsqlhelper
									.doSelect(
											"select * from bms_st_io_doc_tmp where sourcetable = 2 and comefrom = 3 and sourceid="
													+ salesDtlId, 0, 999999);
							// The temporary stock-out table is checked first. The posted table is
							// consulted only when the temporary table has no row for this line,
							// and a row there stops the action.
							if (db2.getRowCount() == 0) { // 查不到临时出库单
								db2 = rsqlhelper
										.doSelect(
												"select * from bms_st_io_doc where sourcetable = 2 and comefrom = 3 and sourceid="
														+ salesDtlId, 0,
												999999);

								if (db2.getRowCount() > 0) {
									infoMessage("提示",
											"发货单id为" + salesid + "的细单"
													+ salesDtlId
													+ "已经出库记账，不允许回退！");
									return 0;
								}

							}

						}
						// Keys follow the selection position, so the first header with salesid
						// 1001 and type 2 is sent as salesid0 with the value 1001,2.
						paramCommand.addParam("salesid" + i, salesid + ","
								+ type);
					} // 循环结束

					request.addCommand(command);
					request.addCommand(paramCommand);
					setWaitCursor();
					response = SendHelper.sendRequest(request);
					command = (StringCommand) response.commandAt(0);

					// A reply starting with +OK counts as success. The detail rows and the
					// rolled-back headers are then removed locally before requerying.
					if (command.getString().startsWith("+OK")) {
						infoMessage("提示", "回退完成！");
						for (int i = detailmodel.getRowCount() - 1; i >= 0; i--) {
							detailmodel.getDBtableModel().removeRow(i);
						}
						// Removing from the last index back keeps the remaining indexes valid when
						// the selection is ascending.
						for (int i = rows.length - 1; i >= 0; i--) {
							mastermodel.getDBtableModel().removeRow(rows[i]);
						}
						mastermodel.tableChanged();
						mastermodel.doRequery();
						setDefaultCursor();
					} else {
						setDefaultCursor();
						infoMessage("提示", "回退执行时出错:"
								+ command.getString());
					}

				} else { // 没选中单据
					infoMessage("", "请选择单据，可以多选！");
				}
			} catch (Exception ex) {
				// Any exception during the checks, the send or the local removal restores the
				// cursor and shows its message.
				setDefaultCursor();
				infoMessage("提示", "回退执行时出错:" + ex.getMessage());
				ex.printStackTrace();
			}
			return 0;
		} else if (actionCmd.equals("切换独立单元")) {
			// Switching unit is refused with -1 while the master holds unsaved changes.
			if (mastermodel.getModifiedDbmodel().getRowCount() > 0) {
				infoMessage("提示", "有尚未保存的数据，请先作保存！");
				return -1;
			}
			if (Entrychose.setUserEntryInfo(frame)) {
				setEntryid(ClientUserManager.getCurrentUser().getEntryid());
				setEntryname(ClientUserManager.getCurrentUser().getEntryname());
				// The filter 1=2 matches no row, so the grid empties and the user queries again
				// under the new unit.
				getMasterModel().doRetrieve("1=2");
			}
			return 0;
		} else {
			return super.on_actionPerformed(actionCmd);
		}
	}
}
