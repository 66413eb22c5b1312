package com.callebex.pubsrv;

import com.callebex.np.demo.communicate.RemotesqlHelper;

import java.util.Arrays;

/**
 * Stand-in for the maker's shared services (pubsrv): the logical months of the books; a month is
 * closed when bms_usemm names it (yyyy-mm) with closeflag 1.
 */
public class UsemmHelper {
	/** Whether documents may still be dated on the day (yyyy-mm-dd…): its month is not closed. */
	public boolean checkBusidate(String date) throws Exception {
		return new RemotesqlHelper().doSelect("select count(*) n from bms_usemm where usemm = ? and closeflag = 1", Arrays.asList(date.substring(0, 7)), 0, 1)
				.getItemValue(0, "n").equals("0");
	}
}
