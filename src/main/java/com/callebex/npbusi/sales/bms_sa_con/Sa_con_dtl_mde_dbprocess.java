package com.callebex.npbusi.sales.bms_sa_con;

import static com.callebex.npbusi.DbprocessHelper.nextval;
import static com.callebex.npbusi.DbprocessHelper.select;
import static com.callebex.npbusi.DbprocessHelper.update;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.DecimalHelper;

import java.sql.Connection;

/**
 * 销售订单发货:货品明细保存: the goods lines (bms_sa_con_goodsdtl) of one order line, written by their
 * status. Each kept line holds its stock by a reservation, a temporary stock-out (bms_st_io_doc_tmp,
 * comefrom -1, sourceid the goods line) with one line on the stock row (bms_st_io_dtl_tmp). A new or
 * changed line whose stock row can't spare its quantity, the stock on hand less the other
 * reservations, is dropped. Answers the quantity placed on the order line (saplaceqty), the sum of its
 * goods lines.
 */
public class Sa_con_dtl_mde_dbprocess extends RequestProcessorAdapter {
	private static final String STOCK = "q.storageid = a.storageid and q.goodsdtlid = a.goodsdtlid and nvl(q.batchid, -1) = nvl(a.batchid, -1)"
			+ " and nvl(q.lotid, -1) = nvl(a.lotid, -1) and nvl(q.posid, -1) = nvl(a.posid, -1) and nvl(q.goodsstatusid, -1) = nvl(a.goodsstatusid, -1)";
	public static final String FREE = "q.goodsqty - nvl((select sum(t.dtlgoodsqty) from bms_st_io_dtl_tmp t where t.stqtyid = q.stqtyid), 0)";

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			String condtlid = ((DataCommand) request.commandAt(1)).getDbmodel().getItemValue(0, "condtlid");
			DBTableModel lines = ((DataCommand) request.commandAt(2)).getDbmodel();
			for (int i = 0; i < lines.getRowCount(); i++) {
				String id = lines.getItemValue(i, "congoodsdtlid");
				int status = lines.getdbStatus(i);
				if (status == 0 || id.length() == 0 && status == 3) {
					continue;
				}
				if (id.length() > 0) {
					release(conn, id);
				}
				if (status == 3) {
					update(conn, "delete from bms_sa_con_goodsdtl where congoodsdtlid = ? and nvl(execflag, 0) <> 1", id);
					continue;
				}
				String[] values = { lines.getItemValue(i, "goodsid"), lines.getItemValue(i, "goodsdtlid"), lines.getItemValue(i, "storageid"),
						lines.getItemValue(i, "batchid"), lines.getItemValue(i, "batchno"), lines.getItemValue(i, "lotid"), lines.getItemValue(i, "lotno"),
						lines.getItemValue(i, "posid"), lines.getItemValue(i, "goodsstatusid"), lines.getItemValue(i, "dtlgoodsqty"), condtlid, id };
				if (id.length() == 0) {
					values[11] = id = nextval(conn, "bms_sa_con_goodsdtl_seq");
					update(conn, "insert into bms_sa_con_goodsdtl(goodsid, goodsdtlid, storageid, batchid, batchno, lotid, lotno, posid, goodsstatusid,"
							+ " dtlgoodsqty, condtlid, congoodsdtlid, execflag) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)", values);
				} else {
					update(conn, "update bms_sa_con_goodsdtl set goodsid = ?, goodsdtlid = ?, storageid = ?, batchid = ?, batchno = ?, lotid = ?, lotno = ?,"
							+ " posid = ?, goodsstatusid = ?, dtlgoodsqty = ?, condtlid = ? where congoodsdtlid = ?", values);
				}
				DBTableModel stock = select(conn, "select q.stqtyid, " + FREE + " free, a.dtlgoodsqty from bms_sa_con_goodsdtl a join bms_st_qty q on "
						+ STOCK + " where a.congoodsdtlid = ?", id);
				if (stock.getRowCount() == 0 || DecimalHelper.comparaDecimal(stock.getItemValue(0, "free"), stock.getItemValue(0, "dtlgoodsqty")) < 0) {
					update(conn, "delete from bms_sa_con_goodsdtl where congoodsdtlid = ?", id);
				} else {
					reserve(conn, id, stock.getItemValue(0, "stqtyid"), stock.getItemValue(0, "dtlgoodsqty"));
				}
			}
			String placed = place(conn, condtlid);
			response.addCommand(new StringCommand("+OK"));
			ParamCommand answer = new ParamCommand();
			answer.addParam("saplaceqty", placed);
			response.addCommand(answer);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}

	/** The stock rows of a goods detail (all of the goods when none) in the storages of a set, the earliest expiry first, with what they can spare (free). */
	static DBTableModel freeStock(Connection conn, String goodsid, String goodsdtlid, String entryid, String stsetid) throws Exception {
		return select(conn, "select q.*, " + FREE + " free from bms_st_qty q where q.goodsid = ? and q.goodsdtlid = nvl(?, q.goodsdtlid) and q.entryid = ?"
				+ " and q.storageid in (select storageid from bms_st_set_dtl where stsetid = ?) and nvl(q.accflag, 0) <> 5 and " + FREE + " > 0"
				+ " order by q.invaliddate, q.stqtyid", goodsid, goodsdtlid, entryid, stsetid);
	}

	/** Reserves a quantity of a stock row for a goods line, under the goods line's reservation (made when missing); answers the reserved line. */
	public static String reserve(Connection conn, String congoodsdtlid, String stqtyid, String qty) throws Exception {
		DBTableModel doc = select(conn, "select inoutid from bms_st_io_doc_tmp where comefrom = -1 and sourceid = ?", congoodsdtlid);
		String inoutid = doc.getRowCount() > 0 ? doc.getItemValue(0, "inoutid") : nextval(conn, "bms_st_io_doc_tmp_seq");
		if (doc.getRowCount() == 0) {
			update(conn, "insert into bms_st_io_doc_tmp(inoutid, sourcetable, comefrom, sourceid) values(?, 6, -1, ?)", inoutid, congoodsdtlid);
		}
		String iodtlid = nextval(conn, "bms_st_io_dtl_tmp_seq");
		update(conn, "insert into bms_st_io_dtl_tmp(iodtlid, inoutid, stqtyid, dtlgoodsqty) values(?, ?, ?, ?)", iodtlid, inoutid, stqtyid, qty);
		return iodtlid;
	}

	/** The goods line that 订单执行 made a delivery line of becomes unexecuted again, its stock reserved anew. */
	public static void unexecute(Connection conn, String salesdtlid) throws Exception {
		DBTableModel line = select(conn, "select a.congoodsdtlid, q.stqtyid, a.dtlgoodsqty from bms_sa_dtl s join bms_sa_con_goodsdtl a on a.condtlid = s.sadtlidmodel"
				+ " and a.dtlgoodsqty = s.goodsqty and " + STOCK.replace("q.", "s.") + " join bms_st_qty q on " + STOCK
				+ " where s.salesdtlid = ? and a.execflag = 1 order by a.congoodsdtlid", salesdtlid);
		if (line.getRowCount() > 0) {
			update(conn, "update bms_sa_con_goodsdtl set execflag = 0 where congoodsdtlid = ?", line.getItemValue(0, "congoodsdtlid"));
			reserve(conn, line.getItemValue(0, "congoodsdtlid"), line.getItemValue(0, "stqtyid"), line.getItemValue(0, "dtlgoodsqty"));
		}
	}

	/** Gives back the stock reserved for a goods line. */
	static void release(Connection conn, String congoodsdtlid) {
		update(conn, "delete from bms_st_io_dtl_tmp where inoutid in (select inoutid from bms_st_io_doc_tmp where comefrom = -1 and sourceid = ?)",
				congoodsdtlid);
		update(conn, "delete from bms_st_io_doc_tmp where comefrom = -1 and sourceid = ?", congoodsdtlid);
	}

	/** Sets an order line's placed quantity to the sum of its goods lines and answers it. */
	static String place(Connection conn, String condtlid) throws Exception {
		String placed = select(conn, "select nvl(sum(dtlgoodsqty), 0) q from bms_sa_con_goodsdtl where condtlid = ?", condtlid).getItemValue(0, "q");
		update(conn, "update bms_sa_con_dtl set saplaceqty = ? where condtlid = ?", placed, condtlid);
		return placed;
	}
}
