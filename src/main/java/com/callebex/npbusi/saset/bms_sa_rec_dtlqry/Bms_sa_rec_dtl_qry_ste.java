/*
 * Queries the view bms_sa_rec_dtlqry_v for the entry stored in entryid. That field is filled from
 * ClientUserManager's current user at construction. The "切换独立单元" action lets the user pick another
 * entry through Entrychose and then refreshes the stored id and name. Lookups for agentid are
 * narrowed to the same entry.
 */
package com.callebex.npbusi.saset.bms_sa_rec_dtlqry;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CFrame;
import com.callebex.npx.ste.CSteModelAp;
import com.callebex.pubsrv.Entrychose;

public class Bms_sa_rec_dtl_qry_ste extends CSteModelAp {
	private String entryid = "";
	private String entryname = "";

	public Bms_sa_rec_dtl_qry_ste(CFrame frm) {
		super(frm, "销售收款单");
		setEntryid(ClientUserManager.getCurrentUser().getEntryid());
		setEntryname(ClientUserManager.getCurrentUser().getEntryname());

	}

	public String getTablename() {
		return "bms_sa_rec_dtlqry_v";
	}

	public String getSaveCommandString() {
		return "Bms_sa_rec_dtl_qry_ste.销售收款单明细查询";
	}

	protected int on_beforemodify(int row) {
		setFocus("sarecid");
		return super.on_beforemodify(row);
	}

	public void on_doubleclick(int row, int col) {
		setFocus("sarecid");
		super.on_doubleclick(row, col);
	}

	// 默认按当前独立单元的entryid过滤
	protected String getOtherWheres() {
		String entryid1 = getEntryid();
		// With no entry assigned, the user is told and null is returned instead of a where clause.
		if (entryid1 == null || entryid1.length() == 0) {
			infoMessage("提示", "您当前登录的角色没有指定独立单元，不能操作！");
			return null;
		}
		// The id is concatenated without quotes, so it is used as a number: entryid "12" gives
		// "entryid = 12" followed by whatever the superclass appends.
		String where = "entryid = " + entryid1;

		return where + super.getOtherWheres();

	}

	protected int on_actionPerformed(String actionname) {
		if (actionname.equals("切换独立单元")) {
			if (Entrychose.setUserEntryInfo(frame)) {
				setEntryid(ClientUserManager.getCurrentUser().getEntryid());
				setEntryname(ClientUserManager.getCurrentUser().getEntryname());
				// Retrieving with "1=2" matches no rows, so the grid empties until the user
				// queries again under the new entry.
				doRetrieve("1=2");
			}
			return 0;
		} else {
			return super.on_actionPerformed(actionname);
		}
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

	// 经手人添加条件
	public String getHovOtherWheres(int row, String hovColumn) {
		if (hovColumn.equals("agentid")) {
			// An agent is offered when it belongs to no entry or to the current one; entryid "12"
			// yields " type=2 and (entryid is null or entryid=12)".
			return " type=2 and (entryid is null or entryid=" + entryid + ")";
		}
		return super.getHovOtherWheres(row, hovColumn);
	}

}
