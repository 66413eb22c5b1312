/*
 * Checks three day reports, for sales, settlements and receipts. Each is queried through
 * CreditQueryTest's helpers and then queried again with the customer dimension unticked. The setup
 * mixes counted and uncounted rows: sales 1 (100 + 50) and 2 (30) appear in the totals, while sale
 * 3 (status 0, 999) and sale 4 (entry 2, 777) do not. Frames are closed after each test, so each
 * test starts from a new frame.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.npbusi.query.sa_day.Sa_day_frame;
import com.callebex.npbusi.query.sa_rec.Sa_rec_frame;
import com.callebex.npbusi.query.sa_settle.Sa_settle_frame;

import java.util.List;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The daily reports: formal documents of the own entry, summed over the ticked dimensions. */
class ReportsTest extends GuiTestSupport {
	@BeforeAll
	static void data() throws Exception {
		freshDatabase("reports");
		login("1", "本部");
		sql("insert into pub_customer(customid, customopcode, customname, customertype) values(1, 'K1', '客户一', '医院')", "insert into pub_customer(customid, customopcode, customname, customertype) values(2, 'K2', '客户二', '医院')",
				"insert into pub_bank values(1, 'B1', '工商银行')",
				"insert into bms_sa_doc(salesid, customid, salerid, entryid, usestatus, confirmdate, salesdeptid, invtype) values(1, 1, 1, 1, 1, null, 1, 1)", "insert into bms_sa_dtl(salesdtlid, salesid, total_line, settlemoney) values(1, 1, 100, null)",
				"insert into bms_sa_dtl(salesdtlid, salesid, total_line, settlemoney) values(2, 1, 50, null)", "insert into bms_sa_doc(salesid, customid, salerid, entryid, usestatus, confirmdate, salesdeptid, invtype) values(2, 2, 1, 1, 1, null, 1, 1)",
				"insert into bms_sa_dtl(salesdtlid, salesid, total_line, settlemoney) values(3, 2, 30, null)", "insert into bms_sa_doc(salesid, customid, salerid, entryid, usestatus, confirmdate, salesdeptid, invtype) values(3, 1, 1, 1, 0, null, 1, 1)",
				"insert into bms_sa_dtl(salesdtlid, salesid, total_line, settlemoney) values(4, 3, 999, null)", "insert into bms_sa_doc(salesid, customid, salerid, entryid, usestatus, confirmdate, salesdeptid, invtype) values(4, 1, 1, 2, 1, null, 1, 1)",
				"insert into bms_sa_dtl(salesdtlid, salesid, total_line, settlemoney) values(5, 4, 777, null)",
				"insert into bms_sa_settle_doc(sasettleid, customid, salerid, entryid, usestatus, settype, initflag, confirmdate, credate, inputmanid, salesdeptid, invtype) values(1, 1, 1, 1, 1, 1, 0, null, null, 1, 1, 1)",
				"insert into bms_sa_settle_dtl(sasettledtlid, sasettleid, total_line, totalrecmoney, recfinflag) values(1, 1, 200, null, 0)",
				"insert into bms_sa_settle_doc(sasettleid, customid, salerid, entryid, usestatus, settype, initflag, confirmdate, credate, inputmanid, salesdeptid, invtype) values(2, 2, 1, 1, 1, 2, 0, null, null, 1, 1, 1)",
				"insert into bms_sa_settle_dtl(sasettledtlid, sasettleid, total_line, totalrecmoney, recfinflag) values(2, 2, 80, null, 0)",
				"insert into bms_sa_rec_doc(sarecid, customid, salerid, entryid, total, premoney, confirmdate, recmethod, oldprerecid, usestatus, finishflag, presadeptid, bankid, inputmanid, rectypeid, bankbillno, draftdate) values(1, 1, 1, 1, 300, null, null, 3, null, 1, 0, 1, 1, 1, 1, 'P1', null)",
				"insert into bms_sa_rec_doc(sarecid, customid, salerid, entryid, total, premoney, confirmdate, recmethod, oldprerecid, usestatus, finishflag, presadeptid, bankid, inputmanid, rectypeid, bankbillno, draftdate) values(2, 2, 1, 1, 100, null, null, 3, null, 1, 0, 1, 1, 1, 1, 'P1', null)",
				"insert into bms_sa_rec_doc(sarecid, customid, salerid, entryid, total, premoney, confirmdate, recmethod, oldprerecid, usestatus, finishflag, presadeptid, bankid, inputmanid, rectypeid, bankbillno, draftdate) values(3, 2, 1, 1, 555, null, null, 3, null, 2, 0, 1, 1, 1, 1, 'P1', null)");
	}

	@AfterEach
	void close() throws Exception {
		closeAll();
	}

	/** Queries, unticks the customer box and queries again; answers the model. */
	static CSteModel withoutCustomers(Steframe frame) throws Exception {
		// The first query shows the report, and the customer box is then found by its trimmed
		// label and clicked on the EDT. The second query regroups the rows without that dimension.
		CreditQueryTest.query(frame);
		onEdt(() -> find(frame, JCheckBox.class, b -> b.getText().trim().equals("客户ID")).doClick());
		return CreditQueryTest.query(frame);
	}

	@Test
	void salesDayReportSumsByTheTickedDimensions() throws Exception {
		Sa_day_frame frame = new Sa_day_frame();
		CSteModel m = CreditQueryTest.query(frame);
		// Grouped by customer, customer 1 sums 100 + 50 = 150 and customer 2 sums 30.
		assertEquals(List.of("1", "2"), CreditQueryTest.column(m, "customid"));
		assertEquals(List.of("150.00", "30.00"), CreditQueryTest.column(m, "total"));
		withoutCustomers(frame);
		// With the customer dimension unticked, there is one row of 150 + 30 = 180 and an empty
		// customer id. The column is hidden at width 0.
		assertEquals(List.of("180.00"), CreditQueryTest.column(m, "total"));
		assertEquals(List.of(""), CreditQueryTest.column(m, "customid"));
		assertEquals(0, m.getTable().getColumn("customid").getWidth());
		// ticked again, the customer shows again
		onEdt(() -> find(frame, JCheckBox.class, b -> b.getText().trim().equals("客户ID")).doClick());
		CreditQueryTest.query(frame);
		// Ticking the box again restores the customer column to width 100.
		assertEquals(100, m.getTable().getColumn("customid").getWidth());
	}

	@Test
	void settlementDayReportAlwaysKeepsTheSettlementType() throws Exception {
		// Even without customers, settlement types 1 and 2 stay as separate rows of 200 and 80.
		CSteModel m = withoutCustomers(new Sa_settle_frame());
		assertEquals(List.of("1", "2"), CreditQueryTest.column(m, "settype"));
		assertEquals(List.of("200.00", "80.00"), CreditQueryTest.column(m, "total_line"));
	}

	@Test
	void receiptDayReportSumsTheFormalReceipts() throws Exception {
		CSteModel m = withoutCustomers(new Sa_rec_frame());
		// Receipts 1 and 2 give 300 + 100 = 400, receipt 3 with status 2 (555) is left out, and
		// bank 1's name is shown.
		assertEquals(List.of("400.00"), CreditQueryTest.column(m, "total_line"));
		assertEquals(List.of("工商银行"), CreditQueryTest.column(m, "bankname"));
	}
}
