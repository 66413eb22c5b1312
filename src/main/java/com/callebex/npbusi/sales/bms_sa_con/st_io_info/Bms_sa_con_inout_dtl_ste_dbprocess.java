/*
 * Saves the screen's edits to order stock reservations in two passes. The first deletes, updates
 * or adds each changed row and remembers its stock row. The second checks the free quantity of
 * each touched stock row after all the writes, then reloads each row from bms_sa_con_inout_dtl_v.
 * Because the check comes after the writes, several rows on one stock row are judged together. The
 * client's own data command is sent back, changed in place.
 */
package com.callebex.npbusi.sales.bms_sa_con.st_io_info;

import static com.callebex.npbusi.DbprocessHelper.select;
import static com.callebex.npbusi.DbprocessHelper.update;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.DecimalHelper;
import com.callebex.npbusi.sales.bms_sa_con.Sa_con_dtl_mde_dbprocess;

import java.sql.Connection;

/**
 * Bms_sa_con_inout_dtl_ste.保存销售订单对应临时出库: the reserved stock lines (bms_st_io_dtl_tmp) of order goods
 * lines, written by the screen's status column: 1 a new line of the row's goods line (sourceid), reserved as
 * 销售订单发货 reserves, on the stock row of the row's goods, pack, batch, lot, position, goods status and
 * storage; 2 the line's new stock row and quantity; 3 the line deleted, and its reservation with it once
 * empty. Each written line stays within what its stock row can spare. Answers the stored rows.
 */
public class Bms_sa_con_inout_dtl_ste_dbprocess extends RequestProcessorAdapter {
	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			DBTableModel rows = ((DataCommand) request.commandAt(1)).getDbmodel();
			String[] stock = new String[rows.getRowCount()];
			for (int i = 0; i < rows.getRowCount(); i++) {
				String status = rows.getItemValue(i, "status");
				String id = rows.getItemValue(i, "iodtlid");
				if (status.equals("3")) {
					// The inoutid is read before the line is deleted, since only then can the
					// emptied reservation be found and removed.
					String inoutid = select(conn, "select inoutid from bms_st_io_dtl_tmp where iodtlid = ?", id).getItemValue(0, "inoutid");
					update(conn, "delete from bms_st_io_dtl_tmp where iodtlid = ?", id);
					update(conn, "delete from bms_st_io_doc_tmp d where inoutid = ? and not exists(select 1 from bms_st_io_dtl_tmp t where t.inoutid = d.inoutid)",
							inoutid);
					continue;
				}
				// Rows with other statuses, like deleted ones, keep a null stock entry, which the
				// second pass takes as free 0.
				if (!status.equals("1") && !status.equals("2")) {
					continue;
				}
				if (status.equals("1") && select(conn, "select 1 from bms_sa_con_goodsdtl where congoodsdtlid = ?", rows.getItemValue(i, "sourceid")).getRowCount() == 0) {
					throw new Exception("货品" + rows.getItemValue(i, "goodsname") + "的临时出库没有对应的订单货品明细");
				}
				// goodsdtlid and storageid are compared directly, so a null in either finds no
				// stock row and the save fails.
				DBTableModel q = select(conn, "select stqtyid from bms_st_qty where goodsid = ? and goodsdtlid = ? and nvl(batchid, -1) = nvl(?, -1)"
						+ " and nvl(lotid, -1) = nvl(?, -1) and nvl(posid, -1) = nvl(?, -1) and nvl(goodsstatusid, -1) = nvl(?, -1) and storageid = ?",
						rows.getItemValue(i, "goodsid"), rows.getItemValue(i, "goodsdtlid"), rows.getItemValue(i, "batchid"), rows.getItemValue(i, "lotid"),
						rows.getItemValue(i, "posid"), rows.getItemValue(i, "goodsstatusid"), rows.getItemValue(i, "storageid"));
				if (q.getRowCount() == 0) {
					throw new Exception("货品" + rows.getItemValue(i, "goodsname") + "没有对应的库存");
				}
				stock[i] = q.getItemValue(0, "stqtyid");
				if (status.equals("2")) {
					update(conn, "update bms_st_io_dtl_tmp set stqtyid = ?, dtlgoodsqty = ? where iodtlid = ?", stock[i], rows.getItemValue(i, "dtlgoodsqty"), id);
				} else {
					// A new line joins the goods line's reservation, which reserve makes when
					// missing; its new iodtlid is written back so the second pass can reload it.
					id = Sa_con_dtl_mde_dbprocess.reserve(conn, rows.getItemValue(i, "sourceid"), stock[i], rows.getItemValue(i, "dtlgoodsqty"));
				}
				rows.getRecordThunk(i).setdbValueAt(rows.getColumnindex("iodtlid"), id);
			}
			for (int i = 0; i < rows.getRowCount(); i++) {
				String free = stock[i] == null ? "0"
						: select(conn, "select " + Sa_con_dtl_mde_dbprocess.FREE + " free from bms_st_qty q where q.stqtyid = ?", stock[i]).getItemValue(0, "free");
				// Free below zero means the reservations now exceed stock; the message adds this
				// row's quantity back, so free -3 with 5 reserved shows 2 as sellable.
				if (DecimalHelper.toDec(free).signum() < 0) {
					throw new Exception("货品" + rows.getItemValue(i, "goodsname") + "可销库存不足，可销数量为" + DecimalHelper.add(free, rows.getItemValue(i, "dtlgoodsqty"), 6));
				}
				DBTableModel stored = select(conn, "select * from bms_sa_con_inout_dtl_v where iodtlid = ?", rows.getItemValue(i, "iodtlid"));
				// A deleted row finds nothing in the view and keeps the client's values.
				for (int c = 0; c < rows.getColumnCount() && stored.getRowCount() > 0; c++) {
					rows.getRecordThunk(i).setdbValueAt(c, stored.getItemValue(0, rows.getColumnDBName(c)));
				}
			}
			response.addCommand(new StringCommand("+OK"));
			response.addCommand(request.commandAt(1));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}
}
