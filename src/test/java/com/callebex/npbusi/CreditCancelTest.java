/*
 * Drives the credit-cancellation frame and its server service. data() seeds customers K1 and K2
 * under saler 1, each with a level-5 credit: K1 has 1000, a credit_tmp of 1500 and 10 days, and K2
 * has 2000. It also grants the three action rights on the mde class. The first test enters,
 * confirms, rolls back, executes and voids cancellation lines through the frame. The second sends
 * a raw request to the service to show that a batch holding one line in the wrong state changes
 * none of its lines.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.util.SendHelper;
import com.callebex.npbusi.credit_cancel.CreditCancel_frame;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CreditCancelTest extends GuiTestSupport {
	static final String MDE = "com.callebex.npbusi.credit_cancel.CreditCancel_mde";

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("creditcancel");
		login("1", "本部");
		sql("insert into pub_customer(customid, customopcode, customname, customertype) values(1, 'K1', '客户一', null)", "insert into pub_customer(customid, customopcode, customname, customertype) values(2, 'K2', '客户二', null)",
				"insert into pub_custom_to_saler values(1, 1, 1, 1)", "insert into pub_custom_to_saler values(2, 2, 1, 1)",
				"insert into bms_credit_level_5 values(1, 1, null, 1, 1000, 1500, null, null, 0)",
				"insert into bms_creditdays_level_5 values(1, 1, null, 1, 10, null, null, null, null)",
				"insert into bms_credit_level_5 values(2, 1, null, 2, 2000, null, null, null, 0)",
				"insert into np_apvalue values(1, '" + MDE + "', '手工确定', '1')", "insert into np_apvalue values(2, '" + MDE + "', '执行', '1')",
				"insert into np_apvalue values(3, '" + MDE + "', '回退手工确定', '1')");
	}

	@AfterEach
	void close() throws Exception {
		closeAll();
	}

	@Test
	void cancellationsAreEnteredConfirmedAndExecuted() throws Exception {
		MdeFrame frame = show(new CreditCancel_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		CDetailModel detail = mde.getDetailModel();
		clickLater(frame, "新增");
		onEdt(() -> { });
		for (int i = 0; i < 2; i++) {
			clickLater(frame, "新增细单");
			onEdt(() -> { });
			type(detail, i, "credit_level", "5");
			// Row i cancels level 5 for customer K(i+1): row 0 for K1 and row 1 for K2.
			type(detail, i, "customopcode", "K" + (i + 1));
		}
		clickLater(frame, "保存");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));

		// A frame queried from scratch proves both lines were stored, with the customer names
		// filled in from pub_customer.
		frame = show(new CreditCancel_frame());
		queryAll(frame);
		mde = frame.getCreatedMdemodel();
		detail = mde.getDetailModel();
		assertEquals(2, detail.getRowCount());
		assertEquals("客户二", detail.getItemValue(1, "customname"));
		select(detail, 0, 1);
		clickLater(frame, "手工确定");
		assertEquals("确定成功", answer(JOptionPane.OK_OPTION));
		assertEquals("2", value("select count(*) from bms_credit_cancel_dtl where usestatus = 3"));

		// Only row 1 is rolled back, leaving row 0 confirmed so that it can be executed.
		select(detail, 1, 1);
		clickLater(frame, "回退手工确定");
		assertEquals("回退确定成功", answer(JOptionPane.OK_OPTION));
		assertEquals("1", detail.getItemValue(1, "usestatus"));

		select(detail, 0, 0);
		clickLater(frame, "执行(E)");
		assertEquals("执行操作完成", answer(JOptionPane.OK_OPTION));
		assertEquals("4", detail.getItemValue(0, "usestatus"));
		// Executing K1's cancellation leaves its level-5 credit, temporary credit and days reading
		// empty. K2's 2000 is untouched because its line was rolled back and never executed.
		assertEquals("", value("select credit from bms_credit_level_5 where customid = 1"));
		assertEquals("", value("select credit_tmp from bms_credit_level_5 where customid = 1"));
		assertEquals("", value("select days from bms_creditdays_level_5 where customid = 1"));
		assertEquals("2000.00", value("select credit from bms_credit_level_5 where customid = 2"));

		// Row 1, back at status 1 after the rollback, can be voided to status 0.
		select(detail, 1, 1);
		clickLater(frame, "作废(F)");
		assertEquals("作废操作完成", answer(JOptionPane.OK_OPTION));
		assertEquals("0", value("select usestatus from bms_credit_cancel_dtl where customid = 2"));
	}

	@Test
	void theServerRefusesAllLinesWhenOneIsNotInTheStateTheActionNeeds() throws Exception {
		sql("insert into bms_credit_cancel_doc values(60, 1, 1, sysdate, 1)",
				"insert into bms_credit_cancel_dtl(creditcanceldtlid, creditcanceldocid, credit_level, customid, adjustitem, usestatus)"
						+ " values(61, 60, 5, 2, 1, 1)",
				"insert into bms_credit_cancel_dtl(creditcanceldtlid, creditcanceldocid, credit_level, customid, adjustitem, usestatus)"
						+ " values(62, 60, 5, 2, 1, 4)");
		ParamCommand pc = new ParamCommand();
		pc.addParam("action", "手工确定");
		// The parameter carries the detail ids 61 and 62 as a comma-terminated list.
		pc.addParam("creditcanceldocid", "61,62,");
		ClientRequest request = new ClientRequest("sa.CreditCancel.后台服务");
		request.addCommand(pc);
		String reply = SendHelper.sendRequest(request).getCommand();
		assertTrue(reply.contains("62"), reply);
		assertEquals("1", value("select usestatus from bms_credit_cancel_dtl where creditcanceldtlid = 61"));
	}
}
