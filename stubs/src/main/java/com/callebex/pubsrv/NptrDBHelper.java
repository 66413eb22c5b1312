package com.callebex.pubsrv;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;

import java.sql.Connection;
import java.util.Arrays;

/**
 * Stand-in for the maker's shared services (pubsrv): the stock and transport helper. On the server,
 * a stock move line gets a temporary stock-out (bms_st_io_doc_tmp) that holds the stock it leaves
 * from (bms_st_io_dtl_tmp on the stock row, as the sales orders' reservations do).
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

	/** A temporary stock-out of a source line (sourcetable 6: a stock move line); answers its id. */
	public static String genstout(Connection conn, String sourcetable, String sourceid) throws Exception {
		SelectHelper seq = new SelectHelper("select bms_st_io_doc_tmp_seq.nextval id from dual");
		String inoutid = seq.executeSelect(conn, 0, 1).getItemValue(0, "id");
		UpdateHelper doc = new UpdateHelper("insert into bms_st_io_doc_tmp(inoutid, sourcetable, sourceid) values(?, ?, ?)");
		doc.bindParam(inoutid);
		doc.bindParam(sourcetable);
		doc.bindParam(sourceid);
		doc.executeUpdate(conn);
		return inoutid;
	}

	/**
	 * Picks the stock of a temporary stock-out of a move line: the stock row of its source storage,
	 * goods detail, batch, lot, position and status, if what the row can spare (on hand less what
	 * other stock-outs hold) covers the quantity. False when it does not.
	 */
	public static boolean autofix(Connection conn, String inoutid, Userruninfo runinfo, String memo) throws Exception {
		SelectHelper find = new SelectHelper("select q.stqtyid, a.goodsqty from bms_st_io_doc_tmp t join bms_mv_dtl a on a.movedtlid = t.sourceid"
				+ " join bms_mv_doc m on m.moveid = a.moveid join bms_st_qty q on q.storageid = m.fromstorageid and q.goodsdtlid = a.goodsdtlid"
				+ " and nvl(q.batchid, -1) = nvl(a.batchid, -1) and nvl(q.lotid, -1) = nvl(a.lotid, -1) and nvl(q.posid, -1) = nvl(a.posid, -1)"
				+ " and nvl(q.goodsstatusid, -1) = nvl(a.goodsstatusid, -1) where t.inoutid = ? and t.sourcetable = 6 and q.goodsqty"
				+ " - nvl((select sum(d.dtlgoodsqty) from bms_st_io_dtl_tmp d where d.stqtyid = q.stqtyid), 0) >= a.goodsqty");
		find.bindParam(inoutid);
		DBTableModel stock = find.executeSelect(conn, 0, 1);
		if (stock.getRowCount() == 0) {
			return false;
		}
		UpdateHelper pick = new UpdateHelper("insert into bms_st_io_dtl_tmp(iodtlid, inoutid, stqtyid, dtlgoodsqty) values(bms_st_io_dtl_tmp_seq.nextval, ?, ?, ?)");
		pick.bindParam(inoutid);
		pick.bindParam(stock.getItemValue(0, "stqtyid"));
		pick.bindParam(stock.getItemValue(0, "goodsqty"));
		pick.executeUpdate(conn);
		return true;
	}
}
