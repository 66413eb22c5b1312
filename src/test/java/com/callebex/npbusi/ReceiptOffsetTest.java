/*
 * Checks the receipt offset screen, which reverses part of a received receipt line by an amount
 * typed at a prompt. data() seeds settlement 901 with four fully received lines, 9011 to 9014,
 * each 10 units at 12 for 120, and receipt lines with the same ids. The first two of these are
 * under receipt 901 (recmethod 3); the other two are under receipt 902 (recmethod 1, total 500,
 * premoney 240). offset() selects a range of rows, presses 销售收款单冲调 and answers one input prompt
 * per amount in row order, and results are then read through SQL.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.npbusi.saset.bms_sa_rec_offset.BmsSaRecOffset_frame;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReceiptOffsetTest extends GuiTestSupport {

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("receiptoffset");
		login("1", "本部");
		sql("insert into pub_customer(customid, customopcode, customname) values(1, 'K1', '客户一')",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(1, 'AMXL', '阿莫西林', '盒')",
				"insert into bms_sa_settle_doc(sasettleid, customid, entryid, usestatus, settype, initflag, credate) values(901, 1, 1, 1, 1, 0, sysdate)");
		for (int l = 1; l <= 4; l++) {
			String dtl = "901" + l, rec = l <= 2 ? "901" : "902";
			sql("insert into bms_sa_settle_dtl(sasettledtlid, sasettleid, goodsid, goodsqty, unitprice, total_line, totalrecqty, totalrecmoney, recfinflag)"
					+ " values(" + dtl + ", 901, 1, 10, 12, 120, 10, 120, 1)",
					"insert into bms_sa_rec_dtl(sarecdtlid, sarecid, goodsid, goodsqty, unitprice, total_line, certid, dtlmemo) values(" + dtl + ", " + rec
							+ ", 1, 10, 12, 120, 77, 'M" + l + "')",
					"insert into bms_sa_settorec(sasettledtlid, sarecdtlid, goodsqty, total_line) values(" + dtl + ", " + dtl + ", 10, 120)");
		}
		sql("insert into bms_sa_rec_doc(sarecid, customid, customname, entryid, usestatus, recmethod, total, premoney, dtl_lines, credate, confirmdate)"
				+ " values(901, 1, '客户一', 1, 1, 3, 240, 240, 2, sysdate, sysdate)",
				"insert into bms_sa_rec_doc(sarecid, customid, customname, entryid, usestatus, recmethod, total, premoney, dtl_lines, credate, confirmdate)"
						+ " values(902, 1, '客户一', 1, 1, 1, 500, 240, 2, sysdate, sysdate)");
	}

	private static void offset(Steframe frame, int first, int last, String... amounts) throws Exception {
		select(frame.getCreatedStemodel(), first, last);
		clickLater(frame, "销售收款单冲调");
		for (String amount : amounts) {
			// Waits for the next dialog that holds a JOptionPane asking for input.
			JDialog d = await(JDialog.class, w -> find(w, JOptionPane.class, p -> p.getWantsInput()) != null);
			JOptionPane pane = find(d, JOptionPane.class, p -> true);
			// Setting the input and then the OK value on the EDT closes the prompt as pressing OK
			// does.
			onEdt(() -> {
				pane.setInputValue(amount);
				pane.setValue(JOptionPane.OK_OPTION);
			});
			// Waits until the prompt is gone so the next await cannot match the same dialog again.
			while (d.isShowing()) {
				Thread.sleep(20);
			}
		}
	}

	private static int row(CSteModel ste, String sarecdtlid) {
		return ste.getDBtableModel().searchColumnvalue("sarecdtlid", sarecdtlid);
	}

	@Test
	void twoLinesOfAReceiptAreOffsetIntoOneNewReceiptAndTheirSettlementLinesAreOpenAgain() throws Exception {
		Steframe frame = show(new BmsSaRecOffset_frame());
		queryAll(frame);
		CSteModel ste = frame.getCreatedStemodel();
		// The two lines must be adjacent rows so that the range from 9011 to 9012 selects those
		// two alone.
		assertEquals(1, row(ste, "9012") - row(ste, "9011"));
		// 30 is offset from 9011 and 120 from 9012.
		offset(frame, row(ste, "9011"), row(ste, "9012"), "30", "120");
		assertEquals("销售收款冲调完成！~", answer(JOptionPane.OK_OPTION));

		// The receipt made by the offset is expected to be the only one with an id below 900,
		// since the seeds are 901 and 902.
		String made = "(select sarecid from bms_sa_rec_doc where sarecid < 900)";
		// The new receipt's total and premoney are -(30 + 120) = -150, spread over two lines.
		assertEquals("1 3 -150.00 2 -150.00", value("select usestatus || ' ' || recmethod || ' ' || total || ' ' || dtl_lines || ' ' || premoney"
				+ " from bms_sa_rec_doc where sarecid = " + made));
		// Quantities follow from the price of 12: 30 / 12 = 2.5 and 120 / 12 = 10, both negated,
		// and each new line points at its old one through bms_rec_relation with correctflag 2.
		assertEquals("9011 -2.500000 -30.00 2,9012 -10.000000 -120.00 2", value("select listagg(r.oldrecdtlid || ' ' || l.goodsqty || ' ' || l.total_line"
				+ " || ' ' || l.correctflag, ',') within group (order by r.oldrecdtlid) from bms_sa_rec_dtl l join bms_rec_relation r on r.torecdtlid = l.sarecdtlid"
				+ " where l.sarecid = " + made));
		assertEquals("M1 M2", value("select listagg(l.dtlmemo, ' ') within group (order by r.oldrecdtlid) from bms_sa_rec_dtl l"
				+ " join bms_rec_relation r on r.torecdtlid = l.sarecdtlid where r.oldrecdtlid in (9011, 9012)"));
		// The original lines are marked with correctflag 1.
		assertEquals("1 1", value("select listagg(correctflag, ' ') from bms_sa_rec_dtl where sarecdtlid in (9011, 9012)"));
		assertEquals("7.500000 90.00 0,0.000000 0.00 0", value("select listagg(totalrecqty || ' ' || totalrecmoney || ' ' || recfinflag, ',')"
				+ " within group (order by sasettledtlid) from bms_sa_settle_dtl where sasettledtlid in (9011, 9012)"));
		// The credit bill carries the 150 offset back as debt on the two settlement lines.
		assertEquals("150.00", value("select sum(debt) from bms_credit_bill_tmp where tablename = 'BMS_SA_SETTLE_DTL' and docid in (9011, 9012)"));

		queryAll(frame);
		select(ste, row(ste, "9011"), row(ste, "9011"));
		clickLater(frame, "销售收款单冲调");
		// A line already offset is refused a second time.
		assertEquals("该单据已经进行过冲调！", answer(JOptionPane.OK_OPTION));
	}

	@Test
	void aLineOfAPrepaymentIsOffsetInThePrepaymentItselfAndTheMoneyGoesBackToIt() throws Exception {
		Steframe frame = show(new BmsSaRecOffset_frame());
		queryAll(frame);
		CSteModel ste = frame.getCreatedStemodel();
		// 9013 is a line of receipt 902, the one with recmethod 1.
		offset(frame, row(ste, "9013"), row(ste, "9013"), "20");
		assertEquals("销售收款冲调完成！~", answer(JOptionPane.OK_OPTION));
		// The offset line is added to receipt 902 itself: the total stays 500, lines go from 2 to
		// 3, and premoney moves from 240 to 240 - 20 = 220.
		assertEquals("500 3 220.00", value("select total || ' ' || dtl_lines || ' ' || premoney from bms_sa_rec_doc where sarecid = 902"));
		// The added line has an id below 9000, unlike the seeded ones.
		assertEquals("-20.00 2", value("select total_line || ' ' || correctflag from bms_sa_rec_dtl where sarecid = 902 and sarecdtlid < 9000"));
		// 20 goes back on the settlement line as debt, and -20 on receipt 902.
		assertEquals("20.00 -20.00", value("select sum(case when tablename = 'BMS_SA_SETTLE_DTL' then debt end) || ' '"
				+ " || sum(case when tablename = 'BMS_SA_REC_DOC' then debt end) from bms_credit_bill_tmp where docid in (9013, 902)"));
	}
}
