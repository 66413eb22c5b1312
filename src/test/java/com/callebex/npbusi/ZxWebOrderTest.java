/*
 * Tests the zx web-order screen on its own seeded orders: submitting and business approval through
 * LowGrossAppReturnDlg, submitting two selected orders at once, and the check on the approve
 * quantity. Each case retrieves only its own order ids (21, then 22 and 23, then 24), so a status
 * change in one case does not show in another. The seed sets the busiApprove config and pairs MDE
 * with the 送审 and 业务审批 captions in np_apvalue.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.npbusi.zx.websacon.LowGrossAppReturnDlg;
import com.callebex.npbusi.zx.websacon.Web_sa_con_frame;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ZxWebOrderTest extends GuiTestSupport {
	static final String MDE = "com.callebex.npbusi.zx.websacon.Web_sa_con_mde";

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("zxweborder");
		login("1", "本部");
		sql("insert into pub_customer(customid, customopcode, customname) values(1, 'K1', '客户一')",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(1, 'AMXL', '阿莫西林', '盒')",
				"insert into web_sa_con_doc(websacondocid, customerid, entryid, ddtype, usestatus, dtlcount) values(21, 1, 1, 1, 1, 1)",
				"insert into web_sa_con_dtl(websacondtlid, websacondocid, goodsid, goodsqty) values(21, 21, 1, 10)",
				"insert into web_sa_con_doc(websacondocid, customerid, entryid, ddtype, usestatus, dtlcount) values(22, 1, 1, 1, 1, 1)",
				"insert into web_sa_con_dtl(websacondtlid, websacondocid, goodsid, goodsqty) values(22, 22, 1, 10)",
				"insert into web_sa_con_doc(websacondocid, customerid, entryid, ddtype, usestatus, dtlcount) values(23, 1, 1, 1, 1, 1)",
				"insert into web_sa_con_dtl(websacondtlid, websacondocid, goodsid, goodsqty) values(23, 23, 1, 5)",
				"insert into web_sa_con_doc(websacondocid, customerid, entryid, ddtype, usestatus, dtlcount) values(24, 1, 1, 1, 1, 1)",
				"insert into web_sa_con_dtl(websacondtlid, websacondocid, goodsid, goodsqty) values(24, 24, 1, 10)",
				"insert into sys_npbusi_config(configid, entryid, keyword, value) values(1, 1, 'busiApprove', '1')",
				"insert into np_apvalue values(1, '" + MDE + "', '送审', '1')", "insert into np_apvalue values(2, '" + MDE + "', '业务审批', '1')");
	}

	@Test
	void aWebOrderIsSubmittedAndPassesTheBusinessApprovalItsModeAsks() throws Exception {
		MdeFrame frame = show(new Web_sa_con_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		mde.getMasterModel().doRetrieve("websacondocid = 21");
		select(mde.getMasterModel(), 0, 0);
		clickLater(frame, "业务审批");
		// Before submission the order is still at status 1, so business approval is refused for
		// the first chosen document.
		assertEquals("第1条单据不是业务待审批状态，不能进行业务审批", answer(JOptionPane.OK_OPTION));
		clickLater(frame, "送审");
		assertEquals("送审成功！", answer(JOptionPane.OK_OPTION));
		// Submitting moves the order from status 1 to 3.
		assertEquals("3", value("select usestatus from web_sa_con_doc where websacondocid = 21"));
		clickLater(frame, "业务审批");
		LowGrossAppReturnDlg dlg = await(LowGrossAppReturnDlg.class, d -> true);
		// The 审批通过 box is ticked before 确定 so that the approval passes.
		onEdt(() -> find(dlg, JCheckBox.class, b -> "审批通过".equals(b.getText())).setSelected(true));
		clickLater(dlg, "确定");
		assertEquals("业务审批成功！", answer(JOptionPane.OK_OPTION));
		// After approval the order is at status 7, with one record in web_sa_con_app.
		assertEquals("7 1", value("select usestatus || ' ' || (select count(*) from web_sa_con_app where websacondocid = 21) from web_sa_con_doc"
				+ " where websacondocid = 21"));
		// the line, approved as ordered, can be chosen on its own
		mde.getMasterModel().doRetrieve("websacondocid = 21");
		select(mde.getMasterModel(), 0, 0);
		onEdt(() -> mde.getDetailModel().on_doubleclick(0, 1));
		// The approve quantity equals the ordered 10, shown with six decimals, and the double
		// click sets selectflag to 1.
		assertEquals("10.000000 1", mde.getDetailModel().getItemValue(0, "approvenum") + " " + mde.getDetailModel().getItemValue(0, "selectflag"));
	}

	@Test
	void twoSelectedWebOrdersAreSubmittedTogether() throws Exception {
		MdeFrame frame = show(new Web_sa_con_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		mde.getMasterModel().doRetrieve("websacondocid in (22, 23)");
		// Rows 0 to 1 select both retrieved orders, 22 and 23.
		select(mde.getMasterModel(), 0, 1);
		clickLater(frame, "送审");
		assertEquals("送审成功！", answer(JOptionPane.OK_OPTION));
		assertEquals("3 3", value("select listagg(usestatus, ' ') within group(order by websacondocid) from web_sa_con_doc"
				+ " where websacondocid in (22, 23)"));
	}

	@Test
	void anApproveQuantityAboveTheOrderedOneIsRefused() throws Exception {
		MdeFrame frame = show(new Web_sa_con_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		mde.getMasterModel().doRetrieve("websacondocid = 24");
		// 12 is above order 24's ordered 10, so the entry is refused: the cell is left empty and
		// the row keeps the refusal as its save message, while 8 is within 10 and stays.
		type(mde.getDetailModel(), 0, "approvenum", "12");
		assertEquals("", mde.getDetailModel().getItemValue(0, "approvenum"));
		assertEquals("审核数量必须小于或等于当前订单数量", mde.getDetailModel().getDBtableModel().getRecordThunk(0).getSavemessage());
		type(mde.getDetailModel(), 0, "approvenum", "8");
		assertEquals("8", mde.getDetailModel().getItemValue(0, "approvenum"));
	}
}
