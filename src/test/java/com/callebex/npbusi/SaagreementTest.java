/*
 * Exercises the sales agreement entry screen on a database with two customers and two goods.
 * Customer 1 is tied to saler 1 through pub_custom_to_saler, and customer 2 has no saler. The
 * first test enters an agreement for customer 1 and checks that the saler fields fill in from the
 * customer. It then adds two lines and reads them back after saving. The second test checks that a
 * customer without a saler is cleared from the new row with a message.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.npbusi.sacon.saagreement.saagreement_frame;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SaagreementTest extends GuiTestSupport {
	@BeforeAll
	static void data() throws Exception {
		freshDatabase("saagreement");
		login("1", "本部");
		sql("insert into pub_customer(customid, customopcode, customname, customertype) values(1, 'K1', '客户一', null)", "insert into pub_customer(customid, customopcode, customname, customertype) values(2, 'K2', '客户二', null)",
				"insert into pub_custom_to_saler values(1, 1, 1, 1)",
				"insert into pub_goods(goodsid, opcode, goodsname, goodstype, goodsunit, prodarea, factoryname) values(1, 'AMXL', '阿莫西林', '0.25g', '盒', '山东', '一厂')",
				"insert into pub_goods(goodsid, opcode, goodsname, goodstype, goodsunit, prodarea, factoryname) values(2, 'BFL', '布洛芬', '0.1g', '瓶', '山东', '二厂')");
	}

	@AfterEach
	void close() throws Exception {
		closeAll();
	}

	@Test
	void anAgreementIsEnteredWithTheCustomersSalerAndSaved() throws Exception {
		MdeFrame frame = show(new saagreement_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		CMasterModel master = mde.getMasterModel();
		CDetailModel detail = mde.getDetailModel();
		clickLater(frame, "新增");
		// The empty onEdt task gives the queued click time to add the row before values are typed
		// into it.
		onEdt(() -> { });
		// Typing customer code K1 fills salername and salerdeptname from the saler tied to
		// customer 1.
		type(master, 0, "customopcode", "K1");
		assertEquals("管理员", master.getItemValue(0, "salername"));
		assertEquals("销售部", master.getItemValue(0, "salerdeptname"));
		String[] goods = { "AMX", "BFL" };
		for (int i = 0; i < 2; i++) {
			clickLater(frame, "新增细单");
			onEdt(() -> { });
			type(detail, i, "opcode", goods[i]);
			type(detail, i, "goodsuseqty", "10");
			type(detail, i, "unitprice", "2.5");
		}
		assertEquals("瓶", detail.getItemValue(1, "goodsuseunit"));
		assertEquals("25.00", detail.getItemValue(1, "total_line"));
		clickLater(frame, "保存");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));

		frame = show(new saagreement_frame());
		queryAll(frame);
		mde = frame.getCreatedMdemodel();
		// The reopened agreement keeps saler 1 and customer 1 and has two lines, with the quantity
		// stored to six decimals.
		assertEquals("1", mde.getMasterModel().getItemValue(0, "salerid"));
		assertEquals("1", mde.getMasterModel().getItemValue(0, "customerid"));
		assertEquals(2, mde.getDetailModel().getRowCount());
		assertEquals("10.000000", mde.getDetailModel().getItemValue(0, "goodsqty"));
		// Both entered lines are stored under an agreement document row.
		assertEquals("2", value("select count(*) from bms_sa_agreement_dtl d join bms_sa_agreement_doc m on d.agrconid = m.agrconid"));
	}

	@Test
	void aCustomerWithoutSalerIsNotKept() throws Exception {
		MdeFrame frame = show(new saagreement_frame());
		CMasterModel master = frame.getCreatedMdemodel().getMasterModel();
		clickLater(frame, "新增");
		onEdt(() -> { });
		type(master, 0, "customopcode", "K2");
		assertEquals("没有业务员，不可录入总单！", answer(JOptionPane.OK_OPTION));
		// After the refusal the customer id and name of the new row are blank again.
		assertEquals("", master.getItemValue(0, "customerid"));
		assertEquals("", master.getItemValue(0, "customname"));
	}
}
