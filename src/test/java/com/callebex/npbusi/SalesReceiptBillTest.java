package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.npbusi.saset.bms_sa_rec.Bms_sa_rec_frame;
import com.callebex.npbusi.saset.bms_sa_rec.notes.Pub_notes_frame;
import com.callebex.npbusi.saset.bms_sa_rec_dtlqry.Bms_sa_rec_dtl_qry_frame;
import com.callebex.npbusi.saset.bms_sa_unrec_dtlqry.Bms_sa_unrec_dtl_qry_frame;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SalesReceiptBillTest extends GuiTestSupport {

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("salesreceipt");
		login("1", "本部");
		sql("insert into pub_customer(customid, customopcode, customname) values(1, 'K1', '客户一')",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(1, 'AMXL', '阿莫西林', '盒')",
				"insert into pub_settletype_ddl values(901, '转账', 1, 2)",
				"insert into pub_company_to_definfo(definfoid, companyid, entryid, settletypeid) values(901, 1, 1, 901)",
				"insert into bms_sa_settle_doc(sasettleid, customid, entryid, usestatus, settype, initflag, credate) values(901, 1, 1, 1, 1, 0, sysdate)",
				"insert into bms_sa_settle_dtl(sasettledtlid, sasettleid, goodsid, goodsqty, unitprice, total_line, salerid) values(9011, 901, 1, 10, 12, 120, 1)",
				"insert into bms_sa_settle_dtl(sasettledtlid, sasettleid, goodsid, goodsqty, unitprice, total_line, salerid) values(9012, 901, 1, 5, 10, 50, 1)");
	}

	@Test
	void aReceiptTickedAgainstTwoSettlementLinesIsSavedConfirmedRolledBackAndItsLinesVoided() throws Exception {
		MdeFrame frame = show(new Bms_sa_rec_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		clickLater(frame, "新增");
		onEdt(() -> { });
		type(mde.getMasterModel(), 0, "customopcode", "K1");
		clickLater(frame, "由结算单生成(G)");
		// The picker is found by its title 选择销售结算单.
		JDialog tick = await(JDialog.class, d -> "选择销售结算单".equals(d.getTitle()));
		CTable grid = find(tick, CTable.class, t -> true);
		DBTableModel rows = (DBTableModel) grid.getModel();
		onEdt(() -> {
			for (int r = 0; r < 2; r++) {
				// Rows are matched by sasettledtlid, not by position. 9011 is ticked in full, 10
				// units for 120.00; 9012 is ticked for 5 units but only 30.00 of its 50.
				boolean first = rows.getItemValue(r, "sasettledtlid").equals("9011");
				rows.setValueAt(first ? "10" : "5", r, column(rows, "thistickqty"));
				rows.setValueAt(first ? "120.00" : "30.00", r, column(rows, "thistickmoney"));
			}
			// Both picker rows are selected before confirming, and the receipt then holds two
			// lines.
			grid.setRowSelectionInterval(0, 1);
		});
		clickLater(tick, "确定");
		onEdt(() -> { });
		assertEquals(2, mde.getDetailModel().getRowCount());
		clickLater(mde.getRootpanel(), "保存");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));
		// The receipt totals 120 + 30 = 150.00 over 2 lines, with 2 bms_sa_settorec links. The
		// filter sarecid < 900 separates the receipt entered on screen from receipts 902 and 903,
		// which other tests insert.
		assertEquals("150.00 2 2", value("select d.total || ' ' || d.dtl_lines || ' ' || (select count(*) from bms_sa_settorec) from bms_sa_rec_doc d where d.sarecid < 900"));

		select(mde.getMasterModel(), 0, 0);
		clickLater(frame, "确定(C)");
		onEdt(() -> { });
		// Confirmation sets usestatus 1 and posts each ticked amount to its settlement line. 9011
		// is received in full and gets recfinflag 1; 9012 has 30.00 of its 50 and keeps recfinflag
		// 0.
		assertEquals("1 120.00 1,30.00 0", value("select (select usestatus from bms_sa_rec_doc where sarecid < 900) || ' ' || listagg(totalrecmoney || ' ' || recfinflag, ',')"
				+ " within group (order by sasettledtlid) from bms_sa_settle_dtl where sasettleid = 901"));
		// A second confirmation only brings up a message, which is dismissed.
		clickLater(frame, "确定(C)");
		answer(JOptionPane.OK_OPTION);
		clickLater(frame, "回退确定(B)");
		onEdt(() -> { });
		// Rollback leaves the receipt at usestatus 2 and removes all received money and finish
		// flags from settlement 901.
		assertEquals("2 0.00 0", value("select (select usestatus from bms_sa_rec_doc where sarecid < 900) || ' ' || sum(totalrecmoney) || ' ' || max(recfinflag) from bms_sa_settle_dtl where sasettleid = 901"));

		clickLater(frame, "确定(C)");
		onEdt(() -> { });
		int second = mde.getDetailModel().getDBtableModel().searchColumnvalue("sasettledtlid", "9012");
		select(mde.getDetailModel(), second, second);
		clickLater(frame, "收款单作废(I)");
		onEdt(() -> { });
		// After reconfirming and voiding the 9012 line, the receipt stays confirmed with 1 line,
		// and settlement 901 keeps only the 120.00 from 9011.
		assertEquals("1 1 120.00", value("select d.usestatus || ' ' || d.dtl_lines || ' ' || (select sum(totalrecmoney) from bms_sa_settle_dtl where sasettleid = 901)"
				+ " from bms_sa_rec_doc d where d.sarecid < 900"));
	}

	@Test
	void aNegativeSettlementLineLeftAtZeroDoesNotBarTheTickedOne() throws Exception {
		sql("insert into pub_customer(customid, customopcode, customname) values(4, 'K4', '客户四')",
				"insert into pub_company_to_definfo(definfoid, companyid, entryid, settletypeid) values(904, 4, 1, 901)",
				"insert into bms_sa_settle_doc(sasettleid, customid, entryid, usestatus, settype, initflag, credate) values(906, 4, 1, 1, 1, 0, sysdate)",
				"insert into bms_sa_settle_dtl(sasettledtlid, sasettleid, goodsid, goodsqty, unitprice, total_line, salerid) values(9061, 906, 1, 10, 10, 100, 1)",
				"insert into bms_sa_settle_dtl(sasettledtlid, sasettleid, goodsid, goodsqty, unitprice, total_line, salerid) values(9062, 906, 1, -2, 10, -20, 1)");
		MdeFrame frame = show(new Bms_sa_rec_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		clickLater(frame, "新增");
		onEdt(() -> { });
		type(mde.getMasterModel(), 0, "customopcode", "K4");
		clickLater(frame, "由结算单生成(G)");
		JDialog tick = await(JDialog.class, d -> "选择销售结算单".equals(d.getTitle()));
		DBTableModel rows = (DBTableModel) find(tick, CTable.class, t -> true).getModel();
		onEdt(() -> {
			int ticked = rows.searchColumnvalue("sasettledtlid", "9061");
			rows.setValueAt("10", ticked, column(rows, "thistickqty"));
			rows.setValueAt("100.00", ticked, column(rows, "thistickmoney"));
			// The negative line gets a ticked amount of 0.00 and no quantity.
			rows.setValueAt("0.00", rows.searchColumnvalue("sasettledtlid", "9062"), column(rows, "thistickmoney"));
		});
		clickLater(tick, "确定");
		onEdt(() -> { });
		// Only 9061 becomes a receipt line, for its full 100.00; the zero-amount line is left out
		// and does not block it.
		assertEquals(1, mde.getDetailModel().getRowCount());
		assertEquals("9061 100.00", mde.getDetailModel().getItemValue(0, "sasettledtlid") + " " + mde.getDetailModel().getItemValue(0, "total_line"));
	}

	@Test
	void aPrepaymentNothingWasWrittenOffFromIsVoided() throws Exception {
		// Receipt 902 of 500 is inserted directly with usestatus 1, and nothing is written off
		// against it.
		sql("insert into bms_sa_rec_doc(sarecid, customid, entryid, usestatus, recmethod, total, credate) values(902, 1, 1, 1, 1, 500, sysdate)");
		MdeFrame frame = show(new Bms_sa_rec_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		// doRetrieve with a where clause loads only receipt 902 instead of querying all receipts.
		mde.getMasterModel().doRetrieve("sarecid = 902");
		select(mde.getMasterModel(), 0, 0);
		clickLater(frame, "预收款作废(X)");
		onEdt(() -> { });
		// Voiding the prepayment sets its usestatus to 0.
		assertEquals("0", value("select usestatus from bms_sa_rec_doc where sarecid = 902"));
	}

	@Test
	void theQueriesShowReceiptLinesAndSettlementLinesStillToReceiveAndABankNoteIsKept() throws Exception {
		// Receipt 903, with usestatus 2 and one line of 5, gives the line query a known row.
		sql("insert into bms_sa_rec_doc(sarecid, customid, entryid, usestatus, recmethod, total, credate) values(903, 1, 1, 2, 3, 5, sysdate)",
				"insert into bms_sa_rec_dtl(sarecdtlid, sarecid, goodsid, total_line) values(903, 903, 1, 5)");
		Steframe received = show(new Bms_sa_rec_dtl_qry_frame());
		queryAll(received);
		assertEquals("903", received.getCreatedStemodel().getItemValue(received.getCreatedStemodel().getDBtableModel().searchColumnvalue("sarecdtlid", "903"),
				"sarecid"));
		Steframe open = show(new Bms_sa_unrec_dtl_qry_frame());
		queryAll(open);
		// The open-lines screen must list exactly as many rows as the view bms_sa_settle_tick_v
		// holds.
		assertEquals(Integer.parseInt(value("select count(*) from bms_sa_settle_tick_v")), open.getCreatedStemodel().getRowCount());

		Steframe notes = show(new Pub_notes_frame());
		clickLater(notes, "新增");
		onEdt(() -> { });
		// A note numbered HP001 is entered and saved, and it is stored with notestype 1 and
		// usestatus 1.
		type(notes.getCreatedStemodel(), 0, "notesno", "HP001");
		clickLater(notes, "保存");
		answer(JOptionPane.OK_OPTION);
		assertEquals("1 1", value("select notestype || ' ' || usestatus from pub_notes where notesno = 'HP001'"));
	}

	@Test
	void autoGenerationSpreadsAnAmountOverTheOpenSettlementLines() throws Exception {
		// Customer 2's settlement 904 has two open lines of 10 × 10 = 100 each.
		sql("insert into bms_sa_settle_doc(sasettleid, customid, entryid, usestatus, settype, initflag, credate) values(904, 2, 1, 1, 1, 0, sysdate)",
				"insert into pub_customer(customid, customopcode, customname) values(2, 'K2', '客户二')",
				"insert into pub_company_to_definfo(definfoid, companyid, entryid, settletypeid) values(902, 2, 1, 901)",
				"insert into bms_sa_settle_dtl(sasettledtlid, sasettleid, goodsid, goodsqty, unitprice, total_line, salerid) values(9041, 904, 1, 10, 10, 100, 1)",
				"insert into bms_sa_settle_dtl(sasettledtlid, sasettleid, goodsid, goodsqty, unitprice, total_line, salerid) values(9042, 904, 1, 10, 10, 100, 1)");
		MdeFrame frame = show(new Bms_sa_rec_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		clickLater(frame, "新增");
		onEdt(() -> { });
		type(mde.getMasterModel(), 0, "customopcode", "K2");
		clickLater(frame, "自动生成(O)");
		// The amount dialog is found by its label 本次收款金额: instead of by a title.
		JDialog amount = await(JDialog.class, d -> find(d, javax.swing.JLabel.class, l -> "本次收款金额:".equals(l.getText())) != null);
		onEdt(() -> find(amount, javax.swing.JTextField.class, f -> true).setText("150"));
		clickLater(amount, "确定");
		onEdt(() -> { });
		// A fixed 200 ms pause, followed by another pass on the event thread, gives the generated
		// lines time to arrive before they are counted.
		Thread.sleep(200);
		onEdt(() -> { });
		assertEquals(2, mde.getDetailModel().getRowCount());
		// Two lines are generated, and their total_line values add up to the typed 150.00.
		// setScale(2) prints the sum with two decimals.
		assertEquals("150.00", mde.getDetailModel().getDBtableModel().sum("total_line").setScale(2).toPlainString());
	}

	@Test
	void aWholeSettlementChosenInTheSettlementPickerBecomesTheReceiptsLines() throws Exception {
		// The option 勾兑模式 set to '1' for the receipt screen is the setting under which this test
		// picks a whole settlement.
		sql("insert into pub_customer(customid, customopcode, customname) values(3, 'K3', '客户三')",
				"insert into pub_company_to_definfo(definfoid, companyid, entryid, settletypeid) values(903, 3, 1, 901)",
				"insert into bms_sa_settle_doc(sasettleid, customid, entryid, usestatus, settype, initflag, credate) values(905, 3, 1, 1, 1, 0, sysdate)",
				"insert into bms_sa_settle_dtl(sasettledtlid, sasettleid, goodsid, goodsqty, unitprice, total_line, salerid) values(9051, 905, 1, 2, 10, 20, 1)",
				"insert into np_apvalue values(91, 'com.callebex.npbusi.saset.bms_sa_rec.Bms_sa_rec_mde', '勾兑模式', '1')");
		try {
			MdeFrame frame = show(new Bms_sa_rec_frame());
			CMdeModel mde = frame.getCreatedMdemodel();
			clickLater(frame, "新增");
			onEdt(() -> { });
			type(mde.getMasterModel(), 0, "customopcode", "K3");
			clickLater(frame, "由结算单生成(G)");
			JDialog tick = await(JDialog.class, d -> "选择销售结算单".equals(d.getTitle()));
			CTable docs = find(tick, CTable.class, t -> true);
			onEdt(() -> {
				// A double click (click count 2) is sent to the cell at row 0, column 1, two
				// pixels in from its corner, to choose settlement 905.
				java.awt.Rectangle cell = docs.getCellRect(0, 1, true);
				docs.dispatchEvent(new java.awt.event.MouseEvent(docs, java.awt.event.MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 2,
						cell.y + 2, 2, false));
			});
			clickLater(tick, "确定");
			onEdt(() -> { });
			// The settlement's only line, 9051 of 2 × 10 = 20, becomes the receipt line.
			assertEquals("9051 20", mde.getDetailModel().getItemValue(0, "sasettledtlid") + " " + mde.getDetailModel().getItemValue(0, "total_line"));
		} finally {
			// The option row is removed in finally, so it goes away even when an assertion fails.
			sql("delete from np_apvalue where apvalueid = 91");
		}
	}
}
