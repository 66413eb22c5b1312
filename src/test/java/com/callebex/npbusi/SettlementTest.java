package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.npbusi.saset.bms_sa_set.Bms_sa_set_frame;
import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.SendHelper;
import com.callebex.pubsrv.CreateInvnoDialog;


import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SettlementTest extends GuiTestSupport {

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("settlement");
		login("1", "本部");
		sql("insert into pub_customer(customid, customopcode, customname) values(1, 'K1', '客户一')",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(1, 'AMXL', '阿莫西林', '盒')",
				"insert into pub_settletype_ddl values(901, '现金', 1, 1)",
				"insert into bms_sa_doc(salesid, customid, salerid, entryid, usestatus, satypeid, sa_mode, confirmdate) values(901, 1, 1, 1, 1, 1, 2, sysdate)",
				"insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsqty, unitprice, total_line) values(9011, 901, 1, 10, 12, 120)",
				"insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsqty, unitprice, total_line) values(9012, 901, 1, 5, 10, 50)",
				"insert into np_apvalue values(901, 'com.callebex.npbusi.saset.bms_sa_set.Bms_sa_set_mde', '发票号是否自动递增生成', '1')",
				"insert into bms_invoice_no_set(setid, empidset, invoicelen, curinvoiceno, invoicecode) values(901, '1', 6, '000042', 'C1')",
				"insert into pub_price_type(priceid, pricename, wholeresaleflag) values(901, '国家零售价', 13)",
				"insert into bms_entry_goods_price(entrygoodspriceid, priceid, goodsid, entryid, price) values(901, 901, 1, 1, 11)");
	}

	@Test
	void aSettlementIsMadeFromDeliveryLinesConfirmedWithMoneyInvoicedAndItsLinesVoidedAndReversed() throws Exception {
		Bms_sa_set_frame frame = show(new Bms_sa_set_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		clickLater(frame, "新增");
		onEdt(() -> { });
		type(mde.getMasterModel(), 0, "customopcode", "K1");
		clickLater(frame, "由销售发货单生成(G)");
		JDialog tick = await(JDialog.class, d -> "由销售发货单生成".equals(d.getTitle()));
		CTable grid = find(tick, CTable.class, t -> true);
		DBTableModel rows = (DBTableModel) grid.getModel();
		// The quantity to settle is typed into each picker row's thistickqty cell: the full 10 for
		// 9011 and 5 for 9012, matched by salesdtlid rather than by row order.
		int qty = column(rows, "thistickqty");
		for (int r = 0; r < 2; r++) {
			// Copies into effectively final locals so the lambda can use them.
			int row = r, col = qty;
			onEdt(() -> rows.setValueAt(rows.getItemValue(row, "salesdtlid").equals("9011") ? "10" : "5", row, col));
		}
		// Both rows are selected so both ticked lines go into the settlement, giving 2 detail
		// rows.
		onEdt(() -> grid.setRowSelectionInterval(0, 1));
		clickLater(tick, "确定");
		onEdt(() -> { });
		assertEquals(2, mde.getDetailModel().getRowCount());
		clickLater(mde.getRootpanel(), "保存");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));
		// Saving asks whether to generate invoice numbers for lines lacking them; NO leaves the
		// lines without numbers.
		assertEquals("细单中没有发票号，是否生成发票号？", answer(JOptionPane.NO_OPTION));
		// The total is 120 + 50 = 170.00 over 2 lines, and each delivery line's settleqty records
		// what was ticked: 10 and 5.
		assertEquals("170.00 2 10 5", value("select d.total || ' ' || d.dtl_lines || ' ' || (select listagg(settleqty, ' ') within group"
				+ " (order by salesdtlid) from bms_sa_dtl) from bms_sa_settle_doc d"));

		select(mde.getMasterModel(), 0, 0);
		clickLater(frame, "确定(C)");
		// Confirming opens the immediate-receipt dialog. Its first OK is followed by a price
		// warning; the line at 12 stands above the seeded 11 of 国家零售价. Answering YES brings the
		// receipt dialog back for a second OK.
		clickLater(await(JDialog.class, d -> "立即收款".equals(d.getTitle())), "确定");
		assertEquals("结算价格应高于批发最低限价，低于国家零售价\n是否继续？", answer(JOptionPane.YES_OPTION));
		clickLater(await(JDialog.class, d -> "立即收款".equals(d.getTitle())), "确定");
		// The invoice question comes twice here, and both are declined, so no number is taken yet.
		assertEquals("细单中没有发票号，是否生成发票号？", answer(JOptionPane.NO_OPTION));
		assertEquals("细单中没有发票号，是否生成发票号？", answer(JOptionPane.NO_OPTION));
		clickLater(frame, "确定(C)");
		assertEquals("该销售结算单已确定或已被作废！", answer(JOptionPane.OK_OPTION));
		select(mde.getDetailModel(), 0, 0);
		clickLater(frame, "回退确定(B)");
		onEdt(() -> { });
		// After the roll back the document is at usestatus 2, while the delivery lines keep
		// settleflag 1 at most.
		assertEquals("2 1", value("select usestatus || ' ' || (select max(settleflag) from bms_sa_dtl) from bms_sa_settle_doc"));
		// With the entry price removed, the next confirm goes from the receipt dialog straight to
		// the invoice question, with no price warning in between.
		sql("delete from bms_entry_goods_price");

		clickLater(frame, "确定(C)");
		JDialog pay = await(JDialog.class, d -> "立即收款".equals(d.getTitle()));
		DBTableModel payrows = (DBTableModel) find(pay, CTable.class, t -> true).getModel();
		// Of the 170, only 100 is entered, against the cash settle type 901, whose row is found by
		// settletypeid.
		int cash = payrows.searchColumnvalue("settletypeid", "901");
		onEdt(() -> payrows.setValueAt("100", cash, column(payrows, "money")));
		clickLater(pay, "确定");
		assertEquals("细单中没有发票号，是否生成发票号？", answer(JOptionPane.YES_OPTION));
		CreateInvnoDialog invoice = await(CreateInvnoDialog.class, d -> true);
		// Employee 1's range offers 000042. Once it is used, both lines hold 000042 with code C1
		// and the range moves on to 000043.
		assertEquals("000042", find(invoice, JTextField.class, f -> "invno".equals(f.getName())).getText());
		clickLater(invoice, "确定");
		assertEquals("生成销售发票成功!", answer(JOptionPane.OK_OPTION));
		// After this confirm: usestatus 1, settleflag 2 on the delivery lines, and a receipt
		// document with recmethod 2 whose total and the lines' totalrecmoney both come to 100.
		assertEquals("1 2 100 100,000042 000042 C1,000043", value("select d.usestatus || ' ' || (select max(settleflag) from bms_sa_dtl) || ' ' || r.total"
				+ " || ' ' || (select sum(totalrecmoney) from bms_sa_settle_dtl) || ',' || (select listagg(invno, ' ') || ' ' || max(invcode) from bms_sa_settle_dtl)"
				+ " || ',' || (select curinvoiceno from bms_invoice_no_set)"
				+ " from bms_sa_settle_doc d, bms_sa_rec_doc r where r.recmethod = 2"));
		// A second range at 000100 is added for role 7, and the user is switched to id 2 with role
		// 7; the dialog then offers 000100 instead of the employee-1 range. Cancelling keeps the
		// lines' numbers; the user id is set back to 1 afterwards while the role stays 7.
		sql("insert into bms_invoice_no_set(setid, roleidset, invoicelen, curinvoiceno, invoicecode) values(902, '7', 6, '000100', 'R1')");
		ClientUserManager.getCurrentUser().setUserid("2");
		ClientUserManager.getCurrentUser().setRoleid("7");
		select(mde.getDetailModel(), 0, 0);
		clickLater(frame, "生成发票(V)");
		assertEquals("细单中已有发票号，是否覆盖？", answer(JOptionPane.YES_OPTION));
		CreateInvnoDialog byRole = await(CreateInvnoDialog.class, d -> true);
		assertEquals("000100", find(byRole, JTextField.class, f -> "invno".equals(f.getName())).getText());
		clickLater(byRole, "取消");
		ClientUserManager.getCurrentUser().setUserid("1");

		// A roll back with the 9012 line selected leaves the document at usestatus 1.
		int second = mde.getDetailModel().getDBtableModel().searchColumnvalue("salesdtlid", "9012");
		select(mde.getDetailModel(), second, second);
		clickLater(frame, "回退确定(B)");
		onEdt(() -> { });
		assertEquals("1", value("select usestatus from bms_sa_settle_doc"));
		clickLater(frame, "作废(I)");
		onEdt(() -> { });
		assertEquals("120.00 1 0", value("select d.total || ' ' || t.invalidflag || ' ' || a.settleqty from bms_sa_settle_doc d, bms_sa_settle_dtl t,"
				+ " bms_sa_dtl a where t.sasettleid = d.sasettleid and a.salesdtlid = 9012 and t.goodsqty = 5"));

		// After YES, red reversal makes a negative copy in temporary status 2 for the remaining
		// 120, and 9011's settleqty drops to 0.
		clickLater(frame, "红冲");
		assertEquals("将生成负的临时状态的销售结算单。是否继续？", answer(JOptionPane.YES_OPTION));
		assertEquals("红冲成功! ", answer(JOptionPane.OK_OPTION));
		assertEquals("2 -120.00 0", value("select d.usestatus || ' ' || d.total || ' ' || (select settleqty from bms_sa_dtl where salesdtlid = 9011)"
				+ " from bms_sa_settle_doc d where d.total < 0"));

		// A second reversal of the same document is refused, as no line is left unreversed, so
		// only one negative document exists.
		clickLater(frame, "红冲");
		assertEquals("将生成负的临时状态的销售结算单。是否继续？", answer(JOptionPane.YES_OPTION));
		assertEquals("红冲不成功，原因：只有正式状态且有未冲细单的结算单才能红冲", answer(JOptionPane.OK_OPTION));
		assertEquals("1", value("select count(*) from bms_sa_settle_doc where total < 0"));
	}

	@Test
	void aLineBeyondTheDeliveredQuantityIsRefusedAndExportedLinesAreFlaggedTillCleared() throws Exception {
		sql("insert into bms_sa_doc(salesid, customid, salerid, entryid, usestatus, satypeid, sa_mode) values(902, 1, 1, 1, 1, 1, 2)",
				"insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsqty, unitprice, total_line) values(9021, 902, 1, 3, 10, 30)",
				"insert into bms_sa_inv_info values(901, 1, 2, '客户一', 'TAX1', '地址', '电话', '帐号')");
		// A select that matches no rows yields an empty model with the view's columns; one row is
		// appended and filled as the settlement header.
		DBTableModel doc = new RemotesqlHelper().doSelect("select * from bms_sa_settle_doc_v where 1=2", 0, 0);
		doc.setTablename("bms_sa_settle_doc_v");
		doc.appendRow();
		doc.setItemValue(0, "customid", "1");
		doc.setItemValue(0, "entryid", "1");
		doc.setItemValue(0, "usestatus", "2");
		DBTableModel line = new RemotesqlHelper().doSelect("select * from bms_sa_settle_dtl_v where 1=2", 0, 0);
		line.setTablename("bms_sa_settle_dtl_v");
		line.appendRow();
		for (String[] v : new String[][] { { "salesdtlid", "9021" }, { "goodsid", "1" }, { "goodsqty", "4" }, { "unitprice", "10" }, { "total_line", "40" } }) {
			line.setItemValue(0, v[0], v[1]);
		}
		// The refusal text comes back as the response's command, with rows numbered from 1.
		assertEquals("第1行细单的结算数量大于可结算数量", save(doc, line).getCommand());
		line.setItemValue(0, "goodsqty", "3");
		line.setItemValue(0, "total_line", "30");
		// On success the response's second command carries the saved header, from which the new
		// sasettleid is read.
		String id = ((DataCommand) save(doc, line).commandAt(1)).getDbmodel().getItemValue(0, "sasettleid");

		// The first argument '1' goes with sasettleid_ keys in the ParamCommand, the later '0'
		// with sasettledtlid_ keys; the document id is also passed as the last command.
		ClientRequest export = new ClientRequest("Bms_sa_set_mde.导出金穗");
		export.addCommand(new StringCommand("1"));
		export.addCommand(new StringCommand("901"));
		ParamCommand ids = new ParamCommand();
		ids.addParam("sasettleid_0", id);
		export.addCommand(ids);
		export.addCommand(new StringCommand(id));
		String text = ((StringCommand) SendHelper.sendRequest(export).commandAt(1)).getString();
		// The H record holds the id, customer name, tax code, address and phone joined by a space,
		// and the account. The L record holds goods name, an empty field, unit, quantity, price
		// and line total, then an empty trailing field; records end in CRLF.
		assertEquals("H\t" + id + "\t客户一\tTAX1\t地址 电话\t帐号\r\nL\t阿莫西林\t\t盒\t3.000000\t10.000000\t30.00\t\r\n", text);
		assertEquals("1", value("select taxflag from bms_sa_settle_dtl where sasettleid = " + id));
		ClientRequest clear = new ClientRequest("Bms_sa_set_mde.清除导出标志");
		clear.addCommand(new StringCommand("1"));
		clear.addCommand(ids);
		// +OK is the command of a successful response.
		assertEquals("+OK", SendHelper.sendRequest(clear).getCommand());
		assertEquals("0", value("select taxflag from bms_sa_settle_dtl where sasettleid = " + id));

		sql("insert into bms_sa_settle_dtl(sasettledtlid, sasettleid, goodsid, goodsqty, unitprice, total_line) values(90299, " + id + ", 1, 1, 10, 10)");
		ClientRequest byLine = new ClientRequest("Bms_sa_set_mde.导出金穗");
		byLine.addCommand(new StringCommand("0"));
		byLine.addCommand(new StringCommand("901"));
		ParamCommand lineids = new ParamCommand();
		lineids.addParam("sasettledtlid_0", value("select min(sasettledtlid) from bms_sa_settle_dtl where sasettleid = " + id));
		lineids.addParam("sasettledtlid_1", "90299");
		byLine.addCommand(lineids);
		byLine.addCommand(new StringCommand(id));
		assertEquals("H\t" + id + "\t客户一\tTAX1\t地址 电话\t帐号\r\nL\t阿莫西林\t\t盒\t3.000000\t10.000000\t30.00\t\r\nL\t阿莫西林\t\t盒\t1.000000\t10.000000\t10.00\t\r\n",
				((StringCommand) SendHelper.sendRequest(byLine).commandAt(1)).getString());
	}

	@Test
	void aReturnLineLeftAtZeroInTheDeliveryPickerDoesNotStopItsOk() throws Exception {
		sql("insert into pub_customer(customid, customopcode, customname) values(2, 'K2', '客户二')",
				"insert into bms_sa_doc(salesid, customid, salerid, entryid, usestatus, satypeid, sa_mode, confirmdate) values(903, 2, 1, 1, 1, 1, 2, sysdate)",
				"insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsqty, unitprice, total_line) values(9031, 903, 1, 4, 10, 40)",
				"insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsqty, unitprice, total_line) values(9032, 903, 1, -2, 10, -20)");
		Bms_sa_set_frame frame = show(new Bms_sa_set_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		clickLater(frame, "新增");
		onEdt(() -> { });
		type(mde.getMasterModel(), 0, "customopcode", "K2");
		clickLater(frame, "由销售发货单生成(G)");
		JDialog tick = await(JDialog.class, d -> "由销售发货单生成".equals(d.getTitle()));
		CTable grid = find(tick, CTable.class, t -> true);
		DBTableModel rows = (DBTableModel) grid.getModel();
		for (int r = 0; r < 2; r++) {
			int row = r, col = column(rows, "thistickqty");
			onEdt(() -> rows.setValueAt(rows.getItemValue(row, "salesdtlid").equals("9031") ? "4" : "0.00", row, col));
		}
		onEdt(() -> grid.setRowSelectionInterval(0, 1));
		clickLater(tick, "确定");
		onEdt(() -> { });
		// The row is found by salesdtlid, and the row count is not checked, so a row for the zero
		// line may or may not exist.
		int taken = mde.getDetailModel().getDBtableModel().searchColumnvalue("salesdtlid", "9031");
		assertEquals("4 40.00", mde.getDetailModel().getItemValue(taken, "goodsqty") + " " + mde.getDetailModel().getItemValue(taken, "total_line"));
	}

	/**
	 * Sends the header and then the lines as two DataCommands, in that order, to the server's save
	 * action and returns the response as is. Callers read a refusal from getCommand and the saved
	 * header from commandAt(1).
	 */
	private static ServerResponse save(DBTableModel doc, DBTableModel line) {
		ClientRequest request = new ClientRequest("Bms_sa_set_mde.保存销售结算单");
		for (DBTableModel m : new DBTableModel[] { doc, line }) {
			DataCommand dc = new DataCommand();
			dc.setDbmodel(m);
			request.addCommand(dc);
		}
		return SendHelper.sendRequest(request);
	}
}
