/*
 * Master grid of the sales delivery rollback screen, reading the view zx_bms_sa_doc_v with no save
 * command of its own. Its query and lookup filters take the entry id held by the owning
 * Bms_sales_mde, so the rows and agents offered stay within the user's current unit.
 */
package com.callebex.npbusi.sacon.bms_sa_con_backexec;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;

/**
 * 销售发货单总单
 */

public class Bms_sales_master extends CMasterModel {

	public Bms_sales_master(CFrame frame, CMdeModel m) {
		super(frame, "销售发货单总单", m);
	}

	public String getTablename() {
		return "zx_bms_sa_doc_v";
	}

	public String getSaveCommandString() {
		return null;
	}

	/**
	 * Returns null after a warning when no entry id is set. Otherwise it keeps rows of that entry
	 * whose satypeid and comefrom equal 1 and 2, with a null counted as 1 and 2 respectively, and
	 * then appends the parent's filter.
	 */
	protected String getOtherWheres() {
		Bms_sales_mde mde = (Bms_sales_mde) mdemodel;
		String entryid = mde.getEntryid();
		if (entryid == null || entryid.length() == 0) {
			infoMessage("提示", "您当前登录的角色没有指定独立单元，不能操作！");
			return null;
		}
		String result = "entryid = " + entryid
				+ " and nvl(satypeid,1) = 1 and nvl(comefrom,2)=2"; // 销售发货
		result += super.getOtherWheres();
		return result;
	}

	public String getHovOtherWheres(int row, String colname) {
		Bms_sales_mde mdeModel = (Bms_sales_mde) mdemodel;
		String entryId = mdeModel.getEntryid();
		if (colname.equals("agentid")) { // 经手人 只显示自己当前独立单元的经手人和独立单元为空的经手人
			return "type=2 and (entryid is null or entryid=" + entryId + ")";
		}

		return super.getHovOtherWheres(row, colname);
	}
}
