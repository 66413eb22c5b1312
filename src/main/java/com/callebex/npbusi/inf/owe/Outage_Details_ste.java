/*
 * Defines the grid model behind the outstanding-goods window, reading outage_details_v.
 */
package com.callebex.npbusi.inf.owe;

import com.callebex.np.gui.control.CFrame;
import com.callebex.npx.ste.CSteModelAp;

import java.awt.HeadlessException;

/**
 * 欠货明细表<br>
 **/
public class Outage_Details_ste extends CSteModelAp {

	public Outage_Details_ste(CFrame frame) throws HeadlessException {
		super(frame, "欠货明细表");
	}

	public String getTablename() {
		return "outage_details_v";
	}

	public String getSaveCommandString() {
		return "Stqty_ste.xxxx";
	}
	/**
	 * Adds no entryid condition of its own, unlike the order detail model.
	 */
	protected String getOtherWheres() {
		return "";
	}
}
