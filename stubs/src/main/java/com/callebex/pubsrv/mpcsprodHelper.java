package com.callebex.pubsrv;

/**
 * Stand-in for the maker's shared services (pubsrv): the product switches of an entry, kept with
 * the system parameters (sys_npbusi_config); "" when not set.
 */
public class mpcsprodHelper {
	public static String getSysProdConfig(String entryid, String keyword) {
		return NpbusiDBHelper.getSysParaConfig(entryid, keyword);
	}
}
