/*
 * Moves the receivable of a confirmed settlement line to another customer at another unit price
 * through the settlement-line query window, then rolls the move back. After each step it checks
 * documents, line flags and bms_credit_bill_tmp. The move writes a negative copy of the line on
 * the source document and a line on a new document for the target customer. The roll back is
 * started from the source line and undoes only that line's share, as the second pass with two
 * lines shows.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.npbusi.saset.bms_sa_settle_dtl_qry.Bms_sa_settle_dtl_qry_frame;
import com.callebex.pubsrv.AdjustCurrentAccDlg;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SettleLineAdjustTest extends GuiTestSupport {
	static final String STE = "com.callebex.npbusi.saset.bms_sa_settle_dtl_qry.Bms_sa_settle_dtl_qry_ste";

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("settleadjust");
		login("1", "本部");
		// Settlement 901 for customer 1 has one line, 9011, with 10 at 12 = 120; both switches of
		// the query window are off.
		sql("insert into pub_customer(customid, customopcode, customname) values(1, 'K1', '客户一')",
				"insert into pub_customer(customid, customopcode, customname) values(2, 'K2', '客户二')",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(1, 'AMXL', '阿莫西林', '盒')",
				"insert into bms_sa_settle_doc(sasettleid, customid, salerid, entryid, usestatus, settype, initflag, credate, total, dtl_lines)"
					+ " values(901, 1, 1, 1, 1, 1, 0, sysdate, 120, 1)",
				"insert into bms_sa_settle_dtl(sasettledtlid, sasettleid, goodsid, goodsqty, unitprice, total_line) values(9011, 901, 1, 10, 12, 120)",
				"insert into np_apvalue values(1, '" + STE + "', '禁止应收帐调整', '0')", "insert into np_apvalue values(2, '" + STE + "', '禁止回退调整', '0')");
	}

	@Test
	void theReceivableOfASettlementLineMovesToAnotherCustomerAtAnotherPriceAndBack() throws Exception {
		Steframe frame = show(new Bms_sa_settle_dtl_qry_frame());
		queryAll(frame);
		CSteModel ste = frame.getCreatedStemodel();
		select(ste, 0, 0);
		clickLater(frame, "回退调整");
		// A roll back on a line that was never adjusted is refused; only an original line may be
		// rolled back.
		assertEquals("只有\"原单\"才需要回退调整！~", answer(JOptionPane.OK_OPTION));
		clickLater(frame, "应收帐调整");
		AdjustCurrentAccDlg dlg = await(AdjustCurrentAccDlg.class, d -> true);
		onEdt(() -> {
			// The combo item text pairs the target customer's id and name; 11 is the new unit
			// price.
			find(dlg, JComboBox.class, b -> "客户".equals(b.getName())).setSelectedItem("2 客户二");
			find(dlg, JTextField.class, f -> "单价".equals(f.getName())).setText("11");
		});
		clickLater(dlg, "确定");
		assertEquals("应收帐调整完成！~", answer(JOptionPane.OK_OPTION));
		assertEquals("901 -120.00 2,902 110.00 0", value("select listagg(case when d.sasettleid = 901 then '901' else '902' end || ' ' || t.total_line || ' '"
				+ " || t.correctflag, ',') within group (order by t.sasettledtlid) from bms_sa_settle_dtl t join bms_sa_settle_doc d"
				+ " on d.sasettleid = t.sasettleid where t.oldsasettledtlid = 9011"));
		assertEquals("2 1 1", value("select d.customid || ' ' || d.usestatus || ' ' || (select correctflag from bms_sa_settle_dtl where sasettledtlid = 9011)"
				+ " from bms_sa_settle_doc d where d.sasettleid <> 901"));
		// The receivable moves from customer 1 (-120) to customer 2 (+110), and 901 nets 120 - 120
		// = 0.00 over 2 lines.
		assertEquals("-120.00 110.00", value("select sum(case when customid = 1 then debt end) || ' ' || sum(case when customid = 2 then debt end)"
				+ " from bms_credit_bill_tmp"));
		assertEquals("0.00 2", value("select total || ' ' || dtl_lines from bms_sa_settle_doc where sasettleid = 901"));

		queryAll(frame);
		int row = ste.getDBtableModel().searchColumnvalue("sasettledtlid", "9011");
		select(ste, row, row);
		clickLater(frame, "回退调整");
		assertEquals("回退调整完成！~", answer(JOptionPane.OK_OPTION));
		assertEquals("1 1 0 0.00", value("select (select count(*) from bms_sa_settle_doc) || ' ' || (select count(*) from bms_sa_settle_dtl) || ' '"
				+ " || (select correctflag from bms_sa_settle_dtl) || ' ' || sum(debt) from bms_credit_bill_tmp"));
		assertEquals("120 1", value("select total || ' ' || dtl_lines from bms_sa_settle_doc where sasettleid = 901"));

		// A second line, 9012 (5 at 10 = 50), is added so that two lines can be moved in one
		// adjustment.
		sql("insert into bms_sa_settle_dtl(sasettledtlid, sasettleid, goodsid, goodsqty, unitprice, total_line) values(9012, 901, 1, 5, 10, 50)");
		queryAll(frame);
		select(ste, 0, 1);
		clickLater(frame, "应收帐调整");
		AdjustCurrentAccDlg two = await(AdjustCurrentAccDlg.class, d -> true);
		onEdt(() -> {
			find(two, JComboBox.class, b -> "客户".equals(b.getName())).setSelectedItem("2 客户二");
			find(two, JTextField.class, f -> "单价".equals(f.getName())).setText("11");
		});
		clickLater(two, "确定");
		assertEquals("应收帐调整完成！~", answer(JOptionPane.OK_OPTION));
		// With both lines at 11, customer 2's document holds (10 + 5) × 11 = 165.00 over 2 lines.
		assertEquals("165.00 2", value("select total || ' ' || dtl_lines from bms_sa_settle_doc where customid = 2"));
		queryAll(frame);
		row = ste.getDBtableModel().searchColumnvalue("sasettledtlid", "9011");
		select(ste, row, row);
		clickLater(frame, "回退调整");
		assertEquals("回退调整完成！~", answer(JOptionPane.OK_OPTION));
		// Rolling back 9011 alone takes its 110 out: 165 - 110 = 55.00, leaving 9012's 5 × 11 on 1
		// line.
		assertEquals("55.00 1", value("select total || ' ' || dtl_lines from bms_sa_settle_doc where customid = 2"));
	}
}
