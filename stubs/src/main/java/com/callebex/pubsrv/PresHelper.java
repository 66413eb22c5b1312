package com.callebex.pubsrv;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Arrays;

/**
 * Stand-in for the maker's shared services (pubsrv): the gift (赠品) policies. A customer's
 * "blurred" gift agreements in an entry (bms_pres_blurpolicy) are told when it is chosen.
 */
public class PresHelper {
	/** The customer's blurred gift agreements in the entry, one a line; "" when none. */
	public static String bms_chk_blurpolicy(String entryid, String customid) throws Exception {
		DBTableModel m = new RemotesqlHelper().doSelect("select policymemo from bms_pres_blurpolicy where entryid = ? and customid = ?",
				Arrays.asList(entryid, customid), 0, Integer.MAX_VALUE - 1);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < m.getRowCount(); i++) {
			text.append(m.getItemValue(i, "policymemo")).append("\n");
		}
		return text.toString();
	}
}
