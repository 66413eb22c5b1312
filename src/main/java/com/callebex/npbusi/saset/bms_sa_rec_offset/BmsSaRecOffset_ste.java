/*
 * Lets the user enter an offset amount for each selected receipt detail row and sends all of them
 * in one request to the server's red-reversal command. on_actionPerformed first checks each
 * selected row. It rejects rows without a certid and rows whose correctflag is 1 or 2. It then
 * prompts for and validates an amount per row. Each row's sarecid, sarecdtlid and sasettledtlid
 * are collected with the typed amount into a four-column DBTableModel. Queries are limited to the
 * stored entryid and useStatus = 1. Switching entry is refused while unsaved changes exist.
 */
package com.callebex.npbusi.saset.bms_sa_rec_offset;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.UserManager;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.ste.CSteModelAp;
import com.callebex.pubsrv.Entrychose;

import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * 销售收款冲调：为选中的收款细单录入冲调金额，并提交后台红冲
 */
public class BmsSaRecOffset_ste extends CSteModelAp {

	/**
	 * Taken from UserManager's current user when the model is created; replaced only by the entry
	 * switch.
	 */
	private String entryid = UserManager.getCurrentUser().getEntryid();
	private String entryName = UserManager.getCurrentUser().getEntryname();

	public String getEntryid() {
		return entryid;
	}

	public void setEntryid(String entryid) {
		this.entryid = entryid;
	}

	public String getEntryName() {
		return entryName;
	}

	public void setEntryName(String entryName) {
		this.entryName = entryName;
	}

	public BmsSaRecOffset_ste(CFrame frm) {
		super(frm, "销售结算收款单");
	}

	public String getTablename() {
		return "bms_sa_rec_offset_v";
	}

	public String getSaveCommandString() {
		return "com.callebex.npbusi.saset.bms_sa_rec_offset.BmsSaRecOffset_ste.销售收款冲调";
	}

	protected int on_actionPerformed(String actionname) {

		// Runs for every action, so a pending cell edit is committed before any checks read row
		// values.
		commitEdit();

		if ("销售收款单冲调".equals(actionname)) {
			int[] Rows = getTable().getSelectedRows();
			if (Rows.length == 0) {
				infoMessage("提示", "请选择需要进行销售收款冲调的单据");
				return -1;
			}
			for (int i = 0; i < Rows.length; i++) {
				// Any one failing row aborts the whole action before any amount is asked for.
				if ("".equals(this.getItemValue(Rows[i], "certid"))) {
					this.infoMessage("提醒", "细单没有生成传票，不需要在此冲调。回退后修改或者作废即可");
					return -1;
				} else if ("1".equals(this.getItemValue(Rows[i], "correctflag"))) {
					this.infoMessage("提醒", "该单据已经进行过冲调！");
					return -1;
				} else if ("2".equals(this.getItemValue(Rows[i], "correctflag"))) {
					this.infoMessage("提醒", "该单据是冲单，不能进行冲调！");
					return -1;
				}

			}

			// 组装提交后台的冲调数据
			Vector vtCols = new Vector();
			vtCols.add(new DBColumnDisplayInfo("saRecID", "number"));
			vtCols.add(new DBColumnDisplayInfo("saRecDtlID", "number"));
			vtCols.add(new DBColumnDisplayInfo("saSettleDtlID", "number"));
			vtCols.add(new DBColumnDisplayInfo("total_line", "number"));

			DBTableModel afterdbmodel = new DBTableModel(vtCols);

			BmsSaRecOffset_ste ste = this;
			int rowCount = 0;
			int selectedCount = getTable().getSelectedRows().length;
			// 取消输入或输入有误时不提交
			offset: {
				for (int i = 0; i < selectedCount; i++) {
					// The current row count is the index of the row appended below, so the nth
					// accepted row is written at index n-1.
					rowCount = afterdbmodel.getRowCount();
					String value = JOptionPane.showInputDialog(ste.frame,
							"请输入冲调金额！", this.getItemValue(Rows[i], "total_line"));
					// Null means the dialog was cancelled.
					if (value == null) {
						break offset;
					}
					double money;
					try {
						money = Double.parseDouble(value);
						if (money <= 0) {
							ste.frame.infoMessage("提示", "冲调金额必须大于零！");
							break offset;
						} else {
							double totalmoney = Double.parseDouble(this
									.getItemValue(Rows[i], "total_line")); // 细单的收款金额
							// The amount must be positive and not exceed the line total in
							// absolute value. For total 100, 100 and 80 pass and 150 fails; for
							// total -100, 150 also fails.
							if (Math.abs(money) > Math.abs(totalmoney)) {
								if (totalmoney >= 0) {
									ste.frame.infoMessage("提示",
											"冲调金额必须小于细单收款金额！");
									break offset;
								} else if (totalmoney < 0) {
									ste.frame.infoMessage("提示",
											"冲调金额必须大于细单收款金额！");
									break offset;
								}
							}

						}
					} catch (Exception e) {
						ste.frame.infoMessage("提示", "冲调金额必须为数字！");
						break offset;
					}
					afterdbmodel.appendRow();
					afterdbmodel.setItemValue(rowCount, "saRecID",
							ste.getItemValue(Rows[i], "sarecid"));
					afterdbmodel.setItemValue(rowCount, "saRecDtlID",
							ste.getItemValue(Rows[i], "sarecdtlid"));
					afterdbmodel.setItemValue(rowCount, "saSettleDtlID",
							ste.getItemValue(Rows[i], "sasettledtlid"));
					// The raw text typed by the user is sent, not the parsed number.
					afterdbmodel.setItemValue(rowCount, "total_line", value);

				}
				// The request carries the command name first and the collected rows second.
				StringCommand stringCommand = new StringCommand(
						"销售收款冲调管理.销售收款红冲");
				DataCommand dcmd = new DataCommand();
				dcmd.setDbmodel(afterdbmodel);
				ClientRequest cr = new ClientRequest();
				cr.addCommand(stringCommand);
				cr.addCommand(dcmd);

				StringCommand sc = null;

				try {
					ServerResponse rs = SendHelper.sendRequest(cr);
					sc = (StringCommand) rs.commandAt(0);
					// Success is recognised only by the first returned command starting with
					// "+OK"; any other text is shown to the user as is.
					if (sc.getString().startsWith("+OK")) {
						ste.infoMessage("提示", "销售收款冲调完成！~");
						for (int i = 0; i < Rows.length; i++) {
							ste.tableChanged();
							// Each selected row is marked with status 0, and the grid is
							// re-queried.
							ste.setdbStatus(Rows[i], 0);
							ste.doRequery();

						}
					} else {
						ste.infoMessage("提示", sc.getString());
					}
				} catch (Exception e) {
					e.printStackTrace();
					ste.infoMessage("提示", "销售收款冲调失败:" + e.getMessage());
				}
			}

		}

		// After the offset branch completes, control continues here. The action name differs, so
		// the superclass still receives that action.
		if (actionname.equals("切换独立单元")) {
			if (getModifiedDbmodel().getRowCount() > 0) {
				infoMessage("提示", "有尚未保存的数据，请先作保存！");
				return -1;
			}
			if (Entrychose.setUserEntryInfo(frame)) {
				setEntryid(ClientUserManager.getCurrentUser().getEntryid());
				setEntryName(ClientUserManager.getCurrentUser().getEntryname());
				doRetrieve("1=2");
			}
			return 0;
		} else {
			return super.on_actionPerformed(actionname);
		}
	}

	@Override
	protected String getOtherWheres() {
		String entry1 = getEntryid();
		if (entry1 == null || entry1.length() == 0) {
			infoMessage("提示", "您当前登录的角色没有指定独立单元，不能操作！");
			return null;
		}
		// Besides the entry, only rows with useStatus 1 are listed.
		String where = "entryid = " + entry1 + " and useStatus = 1";

		return where + super.getOtherWheres();
	}

}
