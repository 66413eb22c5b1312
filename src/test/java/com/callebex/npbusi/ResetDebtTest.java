/*
 * Tests the debt recalculation behind the credit query and credit days screens: a successful run,
 * a refusal without permission, and a failed run that is rolled back. The setup seeds one customer
 * with credit rows at levels 1, 2 and 5, a credit-days row, and a sale, a settlement and a receipt
 * whose figures come to 1500. np_apvalue is emptied after each test, so any test that needs the
 * permission inserts it itself. recalc answers two yes prompts and then returns the final message.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.npbusi.creditDays_qry.CreditDaysQuery_frame;
import com.callebex.npbusi.credit_qry.CreditQuery_frame;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ResetDebtTest extends GuiTestSupport {
	/**
	 * The permission row is keyed on the credit query screen class.
	 */
	static final String PERMIT = "insert into np_apvalue values(1, 'com.callebex.npbusi.credit_qry.CreditQuery_ste', '允许进行欠款重算', '1')";

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("resetdebt");
		login("1", "本部");
		sql("insert into pub_customer(customid, customopcode, customname, customertype) values(1, 'K1', '客户一', null)",
				"insert into bms_credit_level_1 values(1, 1, 1, 1, 5000, null, null, null, 99)",
				"insert into bms_credit_level_2 values(1, 1, 1, null, 8000, null, null, null, 99)",
				"insert into bms_credit_level_5 values(1, 1, null, 1, 9000, null, null, null, 99)",
				"insert into bms_creditdays_level_1 values(1, 1, 1, 1, 30, null, null, null, null)",
				"insert into bms_sa_doc(salesid, customid, salerid, entryid, usestatus, confirmdate, salesdeptid, invtype) values(1, 1, 1, 1, 1, timestamp '2026-12-01 10:00:00', null, null)",
				"insert into bms_sa_dtl(salesdtlid, salesid, total_line, settlemoney) values(1, 1, 1000, 300)", "insert into bms_sa_dtl(salesdtlid, salesid, total_line, settlemoney) values(2, 1, 500, null)",
				"insert into bms_sa_settle_doc(sasettleid, customid, salerid, entryid, usestatus, settype, initflag, confirmdate, credate, inputmanid, salesdeptid, invtype) values(1, 1, 1, 1, 1, 2, 0, timestamp '2026-12-05 10:00:00', timestamp '2026-11-30 09:00:00', 1, null, null)",
				"insert into bms_sa_settle_dtl(sasettledtlid, sasettleid, total_line, totalrecmoney, recfinflag) values(1, 1, 1000, 400, 0)",
				"insert into bms_sa_rec_doc(sarecid, customid, salerid, entryid, total, premoney, confirmdate, recmethod, oldprerecid, usestatus, finishflag, presadeptid, bankid, inputmanid, rectypeid, bankbillno, draftdate) values(1, 1, 1, 1, 500, 200, timestamp '2026-12-06 10:00:00', 1, null, 1, 0, null, null, null, null, null, null)");
	}

	@AfterEach
	void close() throws Exception {
		closeAll();
		// Clearing the permissions keeps one test's grant from reaching the next test.
		sql("delete from np_apvalue");
	}

	/** Presses the button, answers both questions with yes and returns the final message. */
	static String recalc(Steframe frame, String button) throws Exception {
		clickLater(frame, button);
		answer(JOptionPane.YES_OPTION);
		answer(JOptionPane.YES_OPTION);
		return answer(JOptionPane.OK_OPTION);
	}

	@Test
	void recalculationRebuildsTheDebtFromSalesSettlementsAndReceipts() throws Exception {
		sql(PERMIT);
		Steframe frame = show(new CreditQuery_frame());
		assertEquals("重算成功!", recalc(frame, "重算欠款"));
		// 1000 + 500 - 300 sold, 1000 - 400 settled, -(500 - 200) received
		assertEquals("1500.00", value("select owemoney from bms_credit_level_1"));
		assertEquals("1500.00", value("select owemoney from bms_credit_level_2"));
		assertEquals("1500.00", value("select owemoney from bms_credit_level_5"));
		assertEquals("3", value("select count(*) from bms_credit_bill_tmp"));
		// owedate is set to the sale's confirm time.
		assertEquals("2026-12-01 10:00:00", value("select to_char(owedate, 'yyyy-mm-dd hh24:mi:ss') from bms_creditdays_level_1"));
		CSteModel m = frame.getCreatedStemodel();
		// The screen reloads after the run, so the test polls up to 100 × 20 ms for three rows
		// before flushing the EDT.
		for (int i = 0; i < 100 && m.getRowCount() < 3; i++) {
			Thread.sleep(20);
		}
		onEdt(() -> { });
		assertEquals(3, m.getRowCount());
		assertEquals("1500.00", m.getItemValue(0, "owemoney"));
	}

	@Test
	void withoutThePermissionNothingIsRecalculated() throws Exception {
		// A preset owemoney of 7 acts as a marker: if it is still 7.00 afterwards, nothing was
		// recalculated.
		sql("update bms_credit_level_1 set owemoney = 7");
		Steframe frame = show(new CreditQuery_frame());
		clickLater(frame, "重算欠款");
		assertEquals("您没有执行此操作的权限！", answer(JOptionPane.OK_OPTION));
		assertEquals("7.00", value("select owemoney from bms_credit_level_1"));
	}

	@Test
	void aFailedRecalculationIsRolledBackAndReported() throws Exception {
		// A second sale with no confirm time is added. The test expects the run to report a
		// failure and leave the preset 7 in place.
		sql(PERMIT, "update bms_credit_level_1 set owemoney = 7", "insert into bms_sa_doc(salesid, customid, salerid, entryid, usestatus, confirmdate, salesdeptid, invtype) values(2, 1, 1, 1, 1, null, null, null)",
				"insert into bms_sa_dtl(salesdtlid, salesid, total_line, settlemoney) values(3, 2, 10, null)");
		try {
			String message = recalc(show(new CreditQuery_frame()), "重算欠款");
			assertTrue(!message.startsWith("重算成功"), message);
			assertEquals("7.00", value("select owemoney from bms_credit_level_1"));
		} finally {
			// Sale 2 is removed even on failure, because the class's data is seeded once and
			// shared by the other tests.
			sql("delete from bms_sa_dtl where salesid = 2", "delete from bms_sa_doc where salesid = 2");
		}
	}

	@Test
	void creditDaysRecalculationSendsTheSameCommand() throws Exception {
		sql("insert into np_apvalue values(1, 'com.callebex.npbusi.creditDays_qry.CreditDaysQuery_ste', '允许进行欠款重算', '1')",
				"update bms_creditdays_level_1 set owedate = null");
		assertEquals("重算成功!", recalc(show(new CreditDaysQuery_frame()), "重算欠款天数"));
		assertEquals("2026-12-01 10:00:00", value("select to_char(owedate, 'yyyy-mm-dd hh24:mi:ss') from bms_creditdays_level_1"));
	}
}
