/*
 * Handles the lines a hospital reports for a reconciliation sheet in three steps that must run in
 * order: import, matching each line to goods and stock, then confirmation. Import stores the
 * reported values under the sheet, its hospital and its storage. Matching writes the chosen goods,
 * stock and price onto one line. Both steps refresh totals on bms_sa_reconciliation. Confirmation
 * turns all matched lines into one delivery document, confirms it through the sales confirmation
 * and stamps the sheet, so it cannot be confirmed twice.
 */
package com.callebex.npbusi.saset.inorder;

import static com.callebex.npbusi.DbprocessHelper.nextval;
import static com.callebex.npbusi.DbprocessHelper.select;
import static com.callebex.npbusi.DbprocessHelper.update;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_confirm_dbprocess;

import java.sql.Connection;

/**
 * The hospital usage lines of a reconciliation sheet (husemv_order_dtl.*):
 * <ul>
 * <li>使用单导入 keeps the lines the hospital reported (blank rows left out) under the sheet, its
 * hospital and storage; answers the number that failed (none: a failure stops the batch).</li>
 * <li>库存数据匹配 matches a line to the ERP goods, stock and price (usestatus 2).</li>
 * <li>确定 makes the matched lines a delivery to the hospital from the sheet's storage, confirmed as
 * the delivery screen confirms, and the sheet confirmed (APPROVETIME, SALESID).</li>
 * </ul>
 */
public class Husemv_order_dtl_ste_dbprocess extends RequestProcessorAdapter {
	/**
	 * These are the columns of a reported row, in the order the insert lists them after the five
	 * fixed values.
	 */
	private static final String[] REPORTED = { "hmoveid", "hgoodscode", "hgoodsname", "hgoodstype", "hgoodsuseunit", "hgoodsqty", "hunitprice", "hamount",
			"hlotno", "hproddate", "hinvaliddate", "usedate", "hfactoryname", "hregistdocno" };
	/**
	 * These columns are written by matching, in the order the client sends them from the request's
	 * fourth command on; usestatus is among them but is overwritten with 2 right after.
	 */
	private static final String[] MATCHED = { "goodsid", "goodsdtlid", "lotid", "batchid", "posid", "goodsstatusid", "hgoodsqty", "goodsqty", "hunitprice",
			"hgoodscode", "hgoodsname", "hgoodstype", "hgoodsuseunit", "hlotno", "hproddate", "hinvaliddate", "usedate", "hfactoryname", "hregistdocno",
			"storageid", "hid", "goodsname", "goodstype", "priceid", "unitprice", "lotno", "proddate", "invaliddate", "factoryname", "registdocno", "usestatus",
			"goodsuseunit", "erpgoodsqty" };

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			String command = ((StringCommand) request.commandAt(0)).getString();
			if (command.endsWith("使用单导入")) {
				DBTableModel rows = ((DataCommand) request.commandAt(1)).getDbmodel();
				// The request's commands are: 1 the rows, 2 the sheet id, 3 the hospital, 4 the
				// storage.
				String rid = string(request, 2);
				for (int i = 0; i < rows.getRowCount(); i++) {
					// A row whose reported values are all empty strings is skipped; a partly
					// filled row is kept.
					if (String.join("", reported(rows, i)).length() == 0) {
						continue;
					}
					// The array holds five fixed values followed by the 14 reported ones, matching
					// the 19 placeholders built below.
					String[] values = new String[REPORTED.length + 5];
					values[0] = nextval(conn, "husemv_order_dtl_seq");
					values[1] = rid;
					values[2] = string(request, 3);
					values[3] = string(request, 4);
					values[4] = ui.getEntryid();
					System.arraycopy(reported(rows, i), 0, values, 5, REPORTED.length);
					update(conn, "insert into husemv_order_dtl(id, rid, hid, storageid, entryid, " + String.join(", ", REPORTED) + ", usestatus) values(?, ?, ?, ?, ?"
							+ ", ?".repeat(REPORTED.length) + ", 0)", values);
				}
				// Totals are recomputed over every line stored for the sheet, not only the lines
				// just imported.
				update(conn, "update bms_sa_reconciliation r set htotal = (select sum(hamount) from husemv_order_dtl d where d.rid = r.rid),"
						+ " qtytotal = (select sum(hgoodsqty) from husemv_order_dtl d where d.rid = r.rid) where rid = ?", rid);
				response.addCommand(new StringCommand("+OK"));
				// The failure count is 0 here because any failed insert throws before this point.
				response.addCommand(new StringCommand("0"));
				return 0;
			}
			if (command.endsWith("库存数据匹配")) {
				// The commands are: 1 the sheet, 2 the line id, 3 onward the MATCHED values; the
				// line id fills the final placeholder of where id = ?.
				String[] values = new String[MATCHED.length + 1];
				for (int c = 0; c < MATCHED.length; c++) {
					values[c] = string(request, c + 3);
				}
				values[MATCHED.length] = string(request, 2);
				// The join yields goodsid = ?, goodsdtlid = ? and so on up to erpgoodsqty = ?, one
				// placeholder per column.
				update(conn, "update husemv_order_dtl set " + String.join(" = ?, ", MATCHED) + " = ? where id = ?", values);
				// The amount uses the matched quantity and price, e.g. 3 at 12.345 gives 37.04.
				update(conn, "update husemv_order_dtl set usestatus = 2, amount = round(goodsqty * unitprice, 2) where id = ?", string(request, 2));
				// rtotal counts only matched lines.
				update(conn, "update bms_sa_reconciliation r set rtotal = (select sum(amount) from husemv_order_dtl d where d.rid = r.rid and d.usestatus = 2)"
						+ " where rid = ?", string(request, 1));
			} else {
				// Commands 1 to 3 are the sheet, the hospital and the storage.
				confirm(conn, ui, string(request, 1), string(request, 2), string(request, 3));
			}
			response.addCommand(new StringCommand("+OK"));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}

	/** The reported values of a row (the reader leaves blank rows between the lines). */
	private static String[] reported(DBTableModel rows, int i) {
		String[] values = new String[REPORTED.length];
		for (int c = 0; c < REPORTED.length; c++) {
			values[c] = rows.getItemValue(i, REPORTED[c]);
		}
		return values;
	}

	private static String string(ClientRequest request, int i) {
		return ((StringCommand) request.commandAt(i)).getString();
	}

	private static void confirm(Connection conn, Userruninfo ui, String rid, String hid, String storageid) throws Exception {
		// A missing sheet and an already confirmed one are refused alike.
		if (select(conn, "select 1 from bms_sa_reconciliation where rid = ? and approvetime is null", rid).getRowCount() == 0) {
			throw new Exception("对账领用单已确定");
		}
		String salesid = nextval(conn, "bms_sa_doc_seq");
		// The hospital becomes the customer. The left join from dual still inserts a header when
		// no saler is mapped, leaving saler and department null.
		update(conn, "insert into bms_sa_doc(salesid, customid, salerid, salesdeptid, entryid, storageid, usestatus, approveflag, satypeid, comefrom, credate,"
				+ " inputmanid, memo) select ?, ?, s.salerid, s.salerdeptid, ?, ?, 2, 1, 1, 1, sysdate, ?, ? from dual left join pub_custom_to_saler_v s"
				+ " on s.customid = ? and s.entryid = ?", salesid, hid, ui.getEntryid(), storageid, ui.getUserid(), "对账领用单" + rid, hid, ui.getEntryid());
		// Only matched lines (usestatus 2) become detail lines, each with the storage set at
		// matching; posid 0 is stored as null.
		if (update(conn, "insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsdtlid, goodsqty, goodsuseqty, goodsuseunit, priceid, unitprice, total_line,"
				+ " storageid, batchid, lotid, lotno, posid, goodsstatusid, correctflag, settleflag) select bms_sa_dtl_seq.nextval, ?, goodsid, goodsdtlid, goodsqty,"
				+ " goodsqty, goodsuseunit, priceid, unitprice, round(goodsqty * unitprice, 2), storageid, batchid, lotid, lotno, nullif(posid, 0), goodsstatusid,"
				+ " 0, 0 from husemv_order_dtl where rid = ? and usestatus = 2", salesid, rid) == 0) {
			throw new Exception("医院使用单未对码，不能确定");
		}
		// The delivery is confirmed by the shared sales confirmation; a -ERROR reply becomes an
		// exception carrying the text after that prefix.
		String result = Bms_sales_confirm_dbprocess.confirm(conn, ui, salesid, "0");
		if (result.startsWith("-ERROR")) {
			throw new Exception(result.substring("-ERROR".length()));
		}
		// The sheet is stamped only after a successful confirmation, and this stamp is what the
		// check at the start tests.
		update(conn, "update bms_sa_reconciliation set approvetime = sysdate, salesid = ? where rid = ?", salesid, rid);
	}
}
