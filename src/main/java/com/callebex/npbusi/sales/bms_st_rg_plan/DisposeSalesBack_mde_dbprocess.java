/*
 * Turns the chosen lines of one return goods receipt into sales returns within one call. The
 * receipt is closed first as a guard. Lines are then grouped by saler into new bms_sa_doc heads,
 * and each line is copied as a negative-quantity bms_sa_dtl row. Each return built is then
 * confirmed. Any failure is rethrown as a RuntimeException, so the client gets no +OK.
 */
package com.callebex.npbusi.sales.bms_st_rg_plan;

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
import com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_confirm_dbprocess;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 生成销退单: a return goods receipt still open (usestatus 2) becomes formal sales returns of its
 * customer, one per saler of its lines, each line at the price given and taken from the sold line its
 * return application names; they are confirmed as deliveries are (the stock posted when asked),
 * recorded against the receipt in bms_sabk_strg_tmp, and the receipt is done (usestatus 1).
 */
public class DisposeSalesBack_mde_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			DBTableModel rows = ((DataCommand) request.commandAt(1)).getDbmodel();
			// Command 2 carries the mode, settle type and invoice type given to every new head;
			// command 4 carries the autokeep flag handed to confirm.
			ParamCommand modes = (ParamCommand) request.commandAt(2);
			String autokeep = ((StringCommand) request.commandAt(4)).getString();
			// The receipt id is read from the first row only; every row is taken to belong to that
			// receipt.
			String rgid = rows.getItemValue(0, "rgid");
			// The update is both the guard and the state change: 0 rows means the receipt is not
			// an open (2) return receipt (rgtype 2), or it was already processed, and nothing else
			// runs.
			if (update(conn, "update bms_st_rg_doc set usestatus = 1 where rgid = ? and usestatus = 2 and rgtype = 2", rgid) == 0) {
				throw new Exception("收货单不是待处理的销退收货单");
			}
			// Maps saler id to the new salesid, keeping insertion order, so returns are confirmed
			// in the order their salers first appear; rows with salers A, B, A give two returns,
			// A's holding rows 1 and 3.
			Map<String, String> returns = new LinkedHashMap<String, String>();
			for (int i = 0; i < rows.getRowCount(); i++) {
				String salerid = rows.getItemValue(i, "salerid");
				String salesid = returns.get(salerid);
				if (salesid == null) {
					salesid = nextval(conn, "bms_sa_doc_seq");
					returns.put(salerid, salesid);
					update(conn, "insert into bms_sa_doc(salesid, customid, salerid, salesdeptid, entryid, storageid, usestatus, approveflag, satypeid, sa_mode,"
							+ " settletypeid, invtype, rgid, credate, inputmanid) select ?, r.companyid, ?, (select deptid from pub_employee where employeeid = ?),"
							+ " r.entryid, r.storageid, 2, 1, 2, ?, ?, ?, r.rgid, sysdate, ? from bms_st_rg_doc r where r.rgid = ?", salesid, salerid, salerid,
							modes.getValue("sa_mode"), modes.getValue("settletypeid"), modes.getValue("invtype"), ui.getUserid(), rgid);
					// Recording the pair is what lets the roll-back of returns find every return
					// made from this receipt.
					update(conn, "insert into bms_sabk_strg_tmp(rgid, salesid) values(?, ?)", rgid, salesid);
				}
				DBTableModel line = select(conn, "select a.*, f.saledtlid, r.storageid from bms_st_rg_dtl a join bms_st_rg_doc r on r.rgid = a.rgid"
						+ " left join bms_tr_fetch_dtl f on f.fetchdtlid = a.fetchdtlid where a.rgdtlid = ?", rows.getItemValue(i, "rgdtlid"));
				// The received quantity is negated at 6 decimals, so 12.5 received becomes -12.5;
				// that value is used as both goodsqty and goodsuseqty.
				String qty = DecimalHelper.multi(line.getItemValue(0, "goodsqty"), "-1", 6);
				// total_line is the negative quantity times the row's unit price at 2 decimals, so
				// -12.5 × 3.20 gives -40.00; sadtlidmodel takes the sold line reached through the
				// application line, and is empty when the left join finds none.
				update(conn, "insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsdtlid, goodsqty, goodsuseqty, unitprice, total_line, batchid, lotid,"
						+ " storageid, posid, goodsstatusid, backwhyid, sadtlidmodel, settleflag, stioflag) values(bms_sa_dtl_seq.nextval, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
						+ " ?, ?, ?, ?, ?, 0, 0)", salesid, line.getItemValue(0, "goodsid"), line.getItemValue(0, "goodsdtlid"), qty, qty,
						rows.getItemValue(i, "unitprice"), DecimalHelper.multi(qty, rows.getItemValue(i, "unitprice"), 2), line.getItemValue(0, "batchid"),
						line.getItemValue(0, "lotid"), line.getItemValue(0, "storageid"), line.getItemValue(0, "posid"), line.getItemValue(0, "goodsstatusid"),
						rows.getItemValue(i, "backwhyid"), line.getItemValue(0, "saledtlid"));
			}
			for (String salesid : returns.values()) {
				// Confirming starts only after every head and line exists; the first result not
				// starting with +OK stops the loop, and its -ERROR or -INFO prefix is stripped for
				// the thrown message.
				String result = Bms_sales_confirm_dbprocess.confirm(conn, ui, salesid, autokeep);
				if (!result.startsWith("+OK")) {
					throw new Exception(result.replaceFirst("^-(ERROR|INFO)", ""));
				}
			}
			response.addCommand(new StringCommand("+OK"));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}
}
