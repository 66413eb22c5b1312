package com.callebex.pubsrv;

import com.callebex.np.demo.communicate.RemotesqlHelper;

import java.util.Arrays;

/**
 * Stand-in for the maker's shared services (pubsrv): the sales settlement helper.
 */
public class NpSaDbHelper {
	/** Whether money was received on a settlement line (bms_sa_settle_dtl.totalrecmoney not 0). */
	public static boolean setHaveBeenRec(String sasettledtlid) throws Exception {
		return new RemotesqlHelper().doSelect("select count(*) n from bms_sa_settle_dtl where sasettledtlid = ? and nvl(totalrecmoney, 0) <> 0",
				Arrays.asList(sasettledtlid), 0, 1).getItemValue(0, "n").equals("1");
	}
}
