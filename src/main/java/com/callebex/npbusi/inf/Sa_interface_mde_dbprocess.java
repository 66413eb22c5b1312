/*
 * Builds a sales order from the interface order whose id comes in the second command; the customer
 * name in the third command is used only in a message. The code locks the interface order row,
 * reads the order and its lines, and finds the customer's salers through PubHelper. It then takes
 * one id from the order sequence and inserts a detail row for each line before the header row,
 * which carries the line count and the summed total. Marking the interface order done comes last.
 * Any failure ends the request with its message.
 */
package com.callebex.npbusi.inf;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.np.util.DecimalHelper;
import com.callebex.np.util.SelectHelper;
import com.callebex.np.util.UpdateHelper;
import com.callebex.npbusi.inf.pub.PubHelper;

import java.sql.Connection;

/**
 * Sa_interface.确定: makes a temporary sales order (bms_sa_con_doc/dtl) of an interface order whose
 * lines are all matched to goods, for the customer the order names (yljgbm), with the customer's
 * saler, delivery address, the default storage, and each goods' first sales price; the interface
 * order is then marked done (usestatus 1).
 */
public class Sa_interface_mde_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			String docid = ((StringCommand) request.commandAt(1)).getString();
			String customname = ((StringCommand) request.commandAt(2)).getString();
			// Setting usestatus to itself changes nothing but makes the database lock the row, so
			// a concurrent request for the same docid waits at this statement.
			UpdateHelper lock = new UpdateHelper("update mid2erp_out_doc set usestatus = usestatus where docid = ?");
			lock.bindParam(docid);
			lock.executeUpdate(conn);
			SelectHelper sh = new SelectHelper("select * from mid2erp_out_doc where docid = ?");
			sh.bindParam(docid);
			DBTableModel doc = sh.executeSelect(conn, 0, 1);
			if (doc.getRowCount() == 0) {
				throw new Exception("接口订单不存在");
			}
			// usestatus 1 is what this request writes at its end, so an interface order is turned
			// into a sales order once.
			if ("1".equals(doc.getItemValue(0, "usestatus"))) {
				throw new Exception("接口订单已生成销售订单");
			}
			// yljgbm serves as the customer id for the salers, the address and the header.
			String customid = doc.getItemValue(0, "yljgbm");
			String entryid = doc.getItemValue(0, "entryid");
			sh = new SelectHelper("select * from mid2erp_out_dtl_v where docid = ? order by dtlid");
			sh.bindParam(docid);
			DBTableModel lines = sh.executeSelect(conn, 0, Integer.MAX_VALUE - 1);
			DBTableModel salers = PubHelper.getSalers(conn, customid, entryid);
			if (salers == null || salers.getRowCount() == 0) {
				throw new Exception("客户" + customname + "的业务员未维护");
			}
			// The id is taken up front because every detail row references it before the header
			// exists.
			String conid = new SelectHelper("select bms_sa_con_doc_seq.nextval id from dual").executeSelect(conn, 0, 1).getItemValue(0, "id");
			String total = "0";
			for (int i = 0; i < lines.getRowCount(); i++) {
				String goodsid = lines.getItemValue(i, "goodsid");
				// An empty goodsid means the line has no matched goods. The row number is 1-based,
				// so the first line reports 第1行.
				if (goodsid.length() == 0) {
					throw new Exception("第" + (i + 1) + "行货品未对照");
				}
				// Only the first price row is used, for both priceid and price.
				DBTableModel price = PubHelper.getPriceID(conn, goodsid);
				if (price == null || price.getRowCount() == 0) {
					throw new Exception("货品" + lines.getItemValue(i, "goodsname") + "未定义价格");
				}
				DBTableModel dtl = PubHelper.getGoodsDtlID(conn, goodsid, lines.getItemValue(i, "goodsunit"));
				// A missing package unit is allowed; goodsdtlid and packname then stay empty.
				String goodsdtlid = dtl == null || dtl.getRowCount() == 0 ? "" : dtl.getItemValue(0, "goodsdtlid");
				String packname = goodsdtlid.length() == 0 ? "" : PubHelper.getPackName(conn, goodsdtlid, goodsid);
				String qty = lines.getItemValue(i, "qty");
				// Example: qty 3 at price 2.50 gives a line of 7.50 at scale 2, and total adds
				// each line at scale 2.
				String line = DecimalHelper.multi(qty, price.getItemValue(0, "price"), 2);
				total = DecimalHelper.add(total, line, 2);
				UpdateHelper uh = new UpdateHelper("insert into bms_sa_con_dtl(condtlid, conid, goodsid, goodsdtlid, goodsqty, goodsuseqty,"
						+ " goodsuseunit, priceid, unitprice, total_line) values(bms_sa_con_dtl_seq.nextval, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				// The values follow the column list; qty fills both goodsqty and goodsuseqty.
				for (String v : new String[] { conid, goodsid, goodsdtlid, qty, qty, packname, price.getItemValue(0, "priceid"),
						price.getItemValue(0, "price"), line }) {
					uh.bindParam(v);
				}
				uh.executeUpdate(conn);
			}
			// Only the first saler row supplies salerid and salerdeptid.
			UpdateHelper uh = new UpdateHelper("insert into bms_sa_con_doc(conid, usestatus, approveflag, entryid, inputmanid, credate, customid,"
					+ " salerid, salesdeptid, targetposid, storageid, dtl_lines, total) values(?, 1, 0, ?, ?, sysdate, ?, ?, ?, ?, ?, ?, ?)");
			for (String v : new String[] { conid, entryid, ui.getUserid(), customid, salers.getItemValue(0, "salerid"),
					salers.getItemValue(0, "salerdeptid"), PubHelper.getTranpost(conn, customid, entryid), PubHelper.getDef(conn),
					String.valueOf(lines.getRowCount()), total }) {
				uh.bindParam(v);
			}
			uh.executeUpdate(conn);
			uh = new UpdateHelper("update mid2erp_out_doc set usestatus = 1 where docid = ?");
			uh.bindParam(docid);
			uh.executeUpdate(conn);
			response.addCommand(new StringCommand("+OK"));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}
}
