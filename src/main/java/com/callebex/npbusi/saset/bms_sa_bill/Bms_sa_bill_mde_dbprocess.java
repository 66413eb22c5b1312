/*
 * Dispatches on the part of the command text after its first dot, so the screen prefix does not
 * matter. Most commands take billids from a ParamCommand or rows from a DataCommand and answer
 * +OK. 回填发票号 and 作废发票 send the request's row model back with a message on each row, and 导出金穗 adds
 * the export text. Errors in 发票确定 stop the batch by exception, while 作废发票 puts a failing row's
 * message on that row and goes on.
 */
package com.callebex.npbusi.saset.bms_sa_bill;

import static com.callebex.npbusi.DbprocessHelper.copy;
import static com.callebex.npbusi.DbprocessHelper.select;
import static com.callebex.npbusi.DbprocessHelper.update;

import com.callebex.np.auth.Userruninfo;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.NVPair;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.server.RequestProcessorAdapter;
import com.callebex.npserver.Npserver;

import java.sql.Connection;

/**
 * The invoice screen's commands (Bms_sa_bill_mde.*): the generic save, the flags the new invoice
 * takes from the table's defaults answered; 发票确定 makes invoices formal and
 * writes their number to the settlement lines they bill (allopen 1 once a line is billed whole);
 * 上传金税 marks them sent to the tax system and 金税回传发票 keeps the lines it issued; 回填发票号 sets
 * an invoice's number and code; 清空发票号 clears them from the invoice and the settlement line;
 * 作废发票 voids formal invoices and frees their settlement lines; 导出金穗 answers the invoices' text
 * for the tax system (tab-separated: H an invoice with the customer's invoice information, L a line)
 * and flags them, 清除导出标志 clears the flag; 发票回执确认 records the customer's receipt.
 */
public class Bms_sa_bill_mde_dbprocess extends RequestProcessorAdapter {

	public int process(Userruninfo ui, ClientRequest request, ServerResponse response) {
		try {
			Connection conn = getConnection();
			String command = ((StringCommand) request.commandAt(0)).getString();
			// indexOf gives -1 when there is no dot, so the whole text is kept:
			// 'Bms_sa_bill_mde.发票确定' becomes '发票确定', and '发票确定' stays as it is.
			command = command.substring(command.indexOf('.') + 1);
			if (command.equals("保存发票管理")) {
				Npserver.save(conn, request, response);
				// The saved master is read from the response's second command, built by the
				// generic save; the three flags read from bms_bill_doc are copied onto its row 0,
				// so the client sees the values the database gave them.
				DBTableModel master = ((DataCommand) response.commandAt(1)).getDbmodel();
				DBTableModel saved = select(conn, "select invoice_status, taxflag, backflag from bms_bill_doc where billid = ?", master.getItemValue(0, "billid"));
				for (int i = 0; i < saved.getRowCount(); i++) {
					copy(saved, master, 0, "invoice_status", "taxflag", "backflag");
				}
				return 0;
			}
			String answer = "+OK";
			// These three commands share one loop over the parameter pairs, and each pair's value
			// is a billid.
			if (command.equals("发票确定") || command.equals("上传金税") || command.equals("发票回执确认")) {
				for (NVPair p : ((ParamCommand) request.commandAt(1)).getNvpairs()) {
					if (command.equals("发票确定")) {
						// Only a temporary (2) invoice can be confirmed; the first one that is not
						// aborts the remaining pairs.
						if (update(conn, "update bms_bill_doc set usestatus = 1 where billid = ? and usestatus = 2", p.getValue()) == 0) {
							throw new Exception("发票" + p.getValue() + "不是临时状态，不能确定");
						}
						// Every settlement line on the invoice gets the invoice's number, code and
						// creation date.
						update(conn, "update bms_sa_settle_dtl t set (invno, invcode, invdate) = (select b.billno, b.billcode, b.credate from bms_bill_doc b"
								+ " where b.billid = ?) where sasettledtlid in (select sasettledtlid from bms_bill_dtl where billid = ?)", p.getValue(), p.getValue());
						// allopen is set only where the quantity still billable in
						// bms_sa_settle_billtick_v is 0 or less; a line billed in part keeps its
						// allopen.
						update(conn, "update bms_sa_settle_dtl t set allopen = 1 where sasettledtlid in (select sasettledtlid from bms_bill_dtl where billid = ?)"
								+ " and (select cantickqty from bms_sa_settle_billtick_v v where v.sasettledtlid = t.sasettledtlid) <= 0", p.getValue());
					} else if (command.equals("上传金税")) {
						update(conn, "update bms_bill_doc set invoice_status = 2 where billid = ?", p.getValue());
					} else {
						update(conn, "update bms_bill_doc set backflag = 1 where billid = ?", p.getValue());
					}
				}
			} else if (command.equals("金税回传发票")) {
				ParamCommand p = (ParamCommand) request.commandAt(1);
				// Tax lines are replaced, not merged: the old lines are deleted, then index lines
				// are inserted from keys suffixed 0 to index-1, so index 2 reads linecode0 and
				// linecode1; a non-numeric index throws.
				update(conn, "delete from bms_bill_taxdtl where billid = ?", p.getValue("billid"));
				for (int i = 0; i < Integer.parseInt(p.getValue("index")); i++) {
					update(conn, "insert into bms_bill_taxdtl(billid, linecode, goodsname, model, unit, qty) values(?, ?, ?, ?, ?, ?)", p.getValue("billid"),
							p.getValue("linecode" + i), p.getValue("goodsname" + i), p.getValue("model" + i), p.getValue("unit" + i), p.getValue("qty" + i));
				}
			} else if (command.equals("回填发票号")) {
				DBTableModel rows = ((DataCommand) request.commandAt(1)).getDbmodel();
				for (int i = 0; i < rows.getRowCount(); i++) {
					// billno and billcode are set as given, while nvl keeps the stored pdfurl,
					// invid and jsinvdate when the row has none; invDate must be in yyyy-mm-dd
					// form.
					update(conn, "update bms_bill_doc set billno = ?, billcode = ?, pdfurl = nvl(?, pdfurl), invid = nvl(?, invid),"
							+ " jsinvdate = nvl(to_date(?, 'yyyy-mm-dd'), jsinvdate) where billid = ?", rows.getItemValue(i, "billno"), rows.getItemValue(i, "billcode"),
							rows.getItemValue(i, "pdfurl"), rows.getItemValue(i, "invId"), rows.getItemValue(i, "invDate"), rows.getItemValue(i, "billid"));
					rows.setItemValue(i, "message", "+OK");
				}
				response.addCommand(new StringCommand(answer));
				// The request's own row model goes back with +OK on each row; the rows are not
				// read again from the database.
				response.addCommand(request.commandAt(1));
				return 0;
			} else if (command.equals("清空发票号")) {
				String billid = ((StringCommand) request.commandAt(1)).getString();
				// Command 2 is a billdtlid, so only that one settlement line is cleared, allopen
				// included, while the invoice loses its number and code.
				update(conn, "update bms_sa_settle_dtl set invno = null, invcode = null, invdate = null, allopen = null where sasettledtlid = (select"
						+ " sasettledtlid from bms_bill_dtl where billdtlid = ?)", ((StringCommand) request.commandAt(2)).getString());
				update(conn, "update bms_bill_doc set billno = null, billcode = null where billid = ?", billid);
			} else if (command.equals("作废发票")) {
				DBTableModel rows = ((DataCommand) request.commandAt(1)).getDbmodel();
				for (int i = 0; i < rows.getRowCount(); i++) {
					String billid = rows.getItemValue(i, "billid");
					// Only a formal (1) invoice can be voided; a row that is not formal gets the
					// message, and the loop moves on to the next row.
					if (update(conn, "update bms_bill_doc set usestatus = 0, invalidmanid = ?, invaliddate = sysdate where billid = ? and usestatus = 1",
							ui.getUserid(), billid) == 0) {
						rows.setItemValue(i, "message", "发票不是正式状态，不能作废");
						continue;
					}
					// Every settlement line billed by the invoice loses its number, code, date and
					// allopen.
					update(conn, "update bms_sa_settle_dtl set invno = null, invcode = null, invdate = null, allopen = null where sasettledtlid in (select"
							+ " sasettledtlid from bms_bill_dtl where billid = ?)", billid);
					rows.setItemValue(i, "message", "+OK");
					DBTableModel now = select(conn, "select usestatus, invalidmanid, invalidmanname, invaliddate, billno from bms_bill_doc_v where billid = ?",
							billid);
					// The voided state read from bms_bill_doc_v is copied onto the client's row.
					copy(now, rows, i, "usestatus", "invalidmanid", "invalidmanname", "invaliddate", "billno");
				}
				response.addCommand(new StringCommand(answer));
				response.addCommand(request.commandAt(1));
				return 0;
			} else if (command.equals("导出金穗")) {
				DBTableModel rows = ((DataCommand) request.commandAt(1)).getDbmodel();
				StringBuilder text = new StringBuilder();
				for (int i = 0; i < rows.getRowCount(); i++) {
					String billid = rows.getItemValue(i, "billid");
					// The row's infoid picks the customer's invoice information, falling back to
					// the invoice's own infoid; the left join leaves those fields blank if none
					// matches.
					DBTableModel head = select(conn, "select b.billid, b.billno, b.customname, f.taxno, f.address, f.telephone, f.accno from bms_bill_doc_v b"
							+ " left join bms_sa_inv_info_v f on f.infoid = nvl(?, b.infoid) where b.billid = ?", rows.getItemValue(i, "infoid"), billid);
					// Address and telephone share one field, joined by a space, and each record
					// ends with CRLF; a head reads H, billid, billno, customer, tax number,
					// address and phone, account.
					text.append(String.join("\t", "H", billid, head.getItemValue(0, "billno"), head.getItemValue(0, "customname"), head.getItemValue(0, "taxno"),
							head.getItemValue(0, "address") + " " + head.getItemValue(0, "telephone"), head.getItemValue(0, "accno"))).append("\r\n");
					DBTableModel lines = select(conn, "select * from bms_bill_dtl where billid = ? order by billdtlid", billid);
					for (int l = 0; l < lines.getRowCount(); l++) {
						text.append(String.join("\t", "L", lines.getItemValue(l, "goodsname"), lines.getItemValue(l, "goodstype"),
								lines.getItemValue(l, "goodsunit"), lines.getItemValue(l, "invogoodsqty"), lines.getItemValue(l, "unitprice"),
								lines.getItemValue(l, "total_line"), lines.getItemValue(l, "taxrate"))).append("\r\n");
					}
					// Header and lines are flagged once the invoice's text has been appended;
					// 清除导出标志 resets both.
					update(conn, "update bms_bill_doc set taxflag = 1 where billid = ?", billid);
					update(conn, "update bms_bill_dtl set taxflag = 1 where billid = ?", billid);
				}
				response.addCommand(new StringCommand(answer));
				response.addCommand(new StringCommand(text.toString()));
				return 0;
			} else if (command.equals("清除导出标志")) {
				String billid = ((ParamCommand) request.commandAt(1)).getValue("billid");
				update(conn, "update bms_bill_doc set taxflag = 0 where billid = ?", billid);
				update(conn, "update bms_bill_dtl set taxflag = 0 where billid = ?", billid);
			}
			// The shared reply for the commands that did not return early.
			response.addCommand(new StringCommand(answer));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return 0;
	}
}
