/*
 * Defines the grid model behind the order detail window: it names the MID2ERP_DETAIL_V view as the
 * data source and limits rows to the current user's entryid.
 */
package com.callebex.npbusi.inf.order;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CFrame;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.HeadlessException;

/**
 *接口订单明细表<br>
 **/
public class Order_Details_ste extends CSteModelAp {

	public Order_Details_ste(CFrame frame) throws HeadlessException {
		super(frame, "接口订单明细表");
	}

	public String getTablename() {
		return "MID2ERP_DETAIL_V";
	}

	public String getSaveCommandString() {
		return "Stqty_ste.xxxx";
	}
	
	/**
	 * entryid goes into the SQL unquoted, so user entryid 3 yields " entryid=3".
	 */
	protected String getOtherWheres() {
		String entryid = ClientUserManager.getCurrentUser().getEntryid();
		return " entryid="+entryid;
	}

}
