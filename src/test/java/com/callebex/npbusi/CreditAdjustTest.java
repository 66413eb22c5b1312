/*
 * Drives the credit-adjustment master/detail frame against a fresh database. data() creates
 * customer K1 tied to saler 1, with a level-1 credit of 1000 and days of 10, and grants the
 * manual-confirm, execute and confirm-rollback rights on the mde class in np_apvalue. Detail lines
 * move through usestatus 1 (entered), 3 (manually confirmed), 4 (executed), 2 (submitted) and 0
 * (voided). The tests check each state both in the on-screen model and in the tables. closeAll
 * after each test closes the frames it opened.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.npbusi.credit_adjust.CreditAdjust_frame;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CreditAdjustTest extends GuiTestSupport {
	/**
	 * The mde class name keys the np_apvalue rows that grant this frame its rights.
	 */
	static final String MDE = "com.callebex.npbusi.credit_adjust.CreditAdjust_mde";

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("creditadjust");
		login("1", "本部");
		sql("insert into pub_customer(customid, customopcode, customname, customertype) values(1, 'K1', '客户一', null)", "insert into pub_custom_to_saler values(1, 1, 1, 1)",
				"insert into bms_credit_level_1 values(1, 1, 1, 1, 1000, null, null, null, 0)",
				"insert into bms_creditdays_level_1 values(1, 1, 1, 1, 10, null, null, null, null)",
				"insert into np_apvalue values(1, '" + MDE + "', '手工确定', '1')", "insert into np_apvalue values(2, '" + MDE + "', '执行', '1')",
				"insert into np_apvalue values(3, '" + MDE + "', '回退手工确定', '1')");
	}

	@AfterEach
	void close() throws Exception {
		closeAll();
	}

	/**
	 * Shows a new frame, queries every document and returns its model; callers reach the frame
	 * again through getParentFrame.
	 */
	static CMdeModel open() throws Exception {
		MdeFrame frame = show(new CreditAdjust_frame());
		queryAll(frame);
		return frame.getCreatedMdemodel();
	}

	@Test
	void adjustmentsAreEnteredConfirmedAndExecutedIntoTheirLevels() throws Exception {
		MdeFrame frame = show(new CreditAdjust_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		CDetailModel detail = mde.getDetailModel();
		clickLater(frame, "新增");
		// Running an empty task on the event thread lets the queued click finish before the model
		// is read.
		onEdt(() -> { });
		// A new master starts with adjusttype 1.
		assertEquals("1", mde.getMasterModel().getItemValue(0, "adjusttype"));
		String[][] lines = { { "1", "5000", "30" }, { "2", "8000", "45" } };
		for (int i = 0; i < 2; i++) {
			clickLater(frame, "新增细单");
			onEdt(() -> { });
			// Row 0 adjusts level 1 to credit 5000 and 30 days; row 1 adjusts level 2 to 8000 and
			// 45 days.
			type(detail, i, "credit_level", lines[i][0]);
			type(detail, i, "saleropcode", "adm");
			// Only the first line names a customer; the prefix "K" resolves to K1, the only
			// customer seeded.
			if (i == 0) {
				type(detail, i, "customopcode", "K");
			}
			type(detail, i, "credit", lines[i][1]);
			type(detail, i, "days", lines[i][2]);
		}
		// level 1 of saler and customer holds its current credit and days; level 2 names no customer
		assertEquals("1000.00", detail.getItemValue(0, "original_credit"));
		assertEquals("10", detail.getItemValue(0, "original_days"));
		assertEquals("", detail.getItemValue(1, "customid"));
		clickLater(frame, "保存");
		// answer dismisses the message dialog with OK and returns its text.
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));

		mde = open();
		detail = mde.getDetailModel();
		assertEquals(2, detail.getRowCount());
		assertEquals("管理员", detail.getItemValue(1, "salername"));
		// Selecting rows 0 through 1 makes the manual confirm act on both lines.
		select(detail, 0, 1);
		// open built a new frame, so the frame variable is taken from the new model before its
		// buttons are clicked.
		clickLater(frame = (MdeFrame) mde.getParentFrame(), "手工确定");
		onEdt(() -> { });
		assertEquals("3", detail.getItemValue(1, "usestatus"));
		assertEquals("2", value("select count(*) from bms_credit_adjust_dtl where usestatus = 3"));

		clickLater(frame, "执行(E)");
		onEdt(() -> { });
		assertEquals("4", detail.getItemValue(0, "usestatus"));
		// Executing writes the new values over the seeded level-1 row, 1000 becoming 5000 and 10
		// days becoming 30. It also writes 8000 into bms_credit_level_2 for saler 1 with a null
		// customer, a table that data() never seeded.
		assertEquals("5000.00", value("select credit from bms_credit_level_1 where salerid = 1 and customid = 1"));
		assertEquals("30", value("select days from bms_creditdays_level_1 where salerid = 1 and customid = 1"));
		assertEquals("8000.00", value("select credit from bms_credit_level_2 where salerid = 1 and customid is null"));

		// an executed line is no longer temporary: its manual confirm is refused row by row
		clickLater(frame, "手工确定");
		onEdt(() -> { });
		assertEquals("4", detail.getItemValue(0, "usestatus"));
		// The refusal is kept per row in the record thunk's save message, not shown in a dialog,
		// and the status stays 4.
		assertEquals("不是临时状态，不能手工确定", detail.getDBtableModel().getRecordThunk(0).getSavemessage());
	}

	@Test
	void temporaryLinesAreSubmittedOrVoidedAndFormalOnesGoBack() throws Exception {
		sql("insert into bms_credit_adjust_doc values(50, 1, 1, sysdate, 1, null, null)",
				"insert into bms_credit_adjust_dtl(credit_adjust_dtl_id, credit_adjust_doc_id, credit_level, customid, adjustitem, credit, usestatus)"
						+ " values(51, 50, 5, 1, 1, 100, 1)",
				"insert into bms_credit_adjust_dtl(credit_adjust_dtl_id, credit_adjust_doc_id, credit_level, customid, adjustitem, credit, usestatus)"
						+ " values(52, 50, 5, 1, 1, 200, 1)",
				"insert into bms_credit_adjust_dtl(credit_adjust_dtl_id, credit_adjust_doc_id, credit_level, customid, adjustitem, credit, usestatus)"
						+ " values(53, 50, 5, 1, 1, 300, 3)");
		CMdeModel mde = open();
		MdeFrame frame = (MdeFrame) mde.getParentFrame();
		// The first test's document is listed too, so the master row is found by id rather than by
		// position.
		int doc = mde.getMasterModel().getDBtableModel().searchColumnvalue("credit_adjust_doc_id", "50");
		select(mde.getMasterModel(), doc, doc);
		CDetailModel detail = mde.getDetailModel();

		select(detail, 0, 0);
		clickLater(frame, "送审(S)");
		assertEquals("送审成功", answer(JOptionPane.OK_OPTION));
		assertEquals("2", detail.getItemValue(0, "usestatus"));
		assertEquals("1", value("select wfusestatus from bms_credit_adjust_dtl where credit_adjust_dtl_id = 51"));
		assertEquals("1", value("select count(*) from bms_wf_instance where pkvalue = '51'"));

		select(detail, 1, 2);
		clickLater(frame, "作废(F)");
		assertEquals("第3行细单不是临时状态", answer(JOptionPane.OK_OPTION));
		select(detail, 1, 1);
		clickLater(frame, "作废(F)");
		assertEquals("作废操作完成", answer(JOptionPane.OK_OPTION));
		assertEquals("0", value("select usestatus from bms_credit_adjust_dtl where credit_adjust_dtl_id = 52"));

		select(detail, 2, 2);
		clickLater(frame, "回退手工确定");
		onEdt(() -> { });
		assertEquals("1", detail.getItemValue(2, "usestatus"));
		assertEquals("1", value("select usestatus from bms_credit_adjust_dtl where credit_adjust_dtl_id = 53"));
	}
}
