package com.callebex.gsp.service;

/**
 * Stand-in for the maker's GSP module: the conditions that GSP rules add to customer and goods
 * lookups. The stand-in keeps no GSP rules, so they admit every row.
 */
public class GSPHelper {
	public static String getCustomOtherWheresOnHov(String entryid, String view, String keycol, boolean a, boolean b) {
		return "1=1";
	}

	public static String getGoodsOtherWheresOnHov(String entryid, String view, String keycol, boolean a, boolean b) {
		return "1=1";
	}
}
