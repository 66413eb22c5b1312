package com.callebex.pubsrv;

import com.callebex.np.demo.communicate.RemotesqlHelper;

import java.util.Arrays;

/**
 * Stand-in for the maker's shared services (pubsrv): the stock and transport helper.
 */
public class NptrDBHelper {
	/** Whether the goods are managed by serial number in the entry (pub_entry_goods.sequenceflag = 1). */
	public static boolean checkGoodsSeqFlag(String goodsid, String entryid) {
		try {
			return new RemotesqlHelper().doSelect("select count(*) n from pub_entry_goods where goodsid = ? and entryid = ? and sequenceflag = 1",
					Arrays.asList(goodsid, entryid), 0, 1).getItemValue(0, "n").equals("1");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Whether the storage is kept by the logistics system (bms_st_def.wmsflag = 1). */
	public static boolean checkWmsflag(String storageid, String entryid) {
		try {
			return new RemotesqlHelper().doSelect("select count(*) n from bms_st_def where storageid = ? and wmsflag = 1", Arrays.asList(storageid), 0, 1)
					.getItemValue(0, "n").equals("1");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
