/*
 * Covers the sales order screen through its life: entry, submission, approval, confirmation,
 * voiding a line and rollback. It also covers a workflow gate, a price edit on a foreign-currency
 * order, and a rule that forbids certain goods. The fixture gives customer 1 default invoice type
 * 1, saler 1 and a delivery position, plus two goods priced 12.5 and 8 under sale price type 2 and
 * a second price table. Options keyed by MDE in np_apvalue grant approval rights and leave
 * confirm, rollback and void allowed. line is the shared step that adds one detail row and types
 * its goods code and quantity.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callebex.np.gui.mde.CDetailModel;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.npbusi.sacon.bms_sa_con.Bms_sa_con_frame;
import com.callebex.pubsrv.ApproveDialog;

import com.callebex.np.gui.ste.QueryDialog;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SalesOrderTest extends GuiTestSupport {
	/**
	 * Screen class name under which the np_apvalue options are stored.
	 */
	static final String MDE = "com.callebex.npbusi.sacon.bms_sa_con.Bms_sa_con_mde";

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("salesorder");
		login("1", "本部");
		sql("insert into pub_customer(customid, customopcode, customname, defaultinvoicetype) values(1, 'K1', '客户一', 1)",
				"insert into pub_custom_to_saler values(1, 1, 1, 1)",
				"insert into bms_tr_pos_def(tranposid, opcode, tranposname, companyid, usestatus, entryid, tranpostype) values(1, 'P1', '客户一仓库', 1, 1, 1, 1)",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(1, 'AMXL', '阿莫西林', '盒')",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(2, 'BFL', '布洛芬', '瓶')",
				"insert into pub_price_type(priceid, priceopcode, pricename, wholeresaleflag) values(1, 'PF', '批发价', 1)",
				"insert into pub_price_type(priceid, priceopcode, pricename) values(2, 'XS', '销售价')",
				"insert into bms_sa_goods_price values(1, 2, 1, null, 1, 12.5)", "insert into bms_sa_goods_price values(2, 2, 2, null, 1, 8)",
				"insert into bms_entry_goods_price values(1, 1, 1, 1, 10)", "insert into bms_entry_goods_price values(2, 1, 2, 1, 9)",
				"insert into np_apvalue values(1, '" + MDE + "', '审批权限', '1')", "insert into np_apvalue values(2, '" + MDE + "', '禁止确定', '0')",
				"insert into np_apvalue values(3, '" + MDE + "', '禁止回退确定', '0')", "insert into np_apvalue values(4, '" + MDE + "', '禁止作废', '0')");
	}

	@AfterEach
	void close() throws Exception {
		closeAll();
	}

	/** Adds a line of the goods and quantity to the current order. */
	static void line(MdeFrame frame, CDetailModel detail, String opcode, String qty) throws Exception {
		clickLater(frame, "新增细单");
		onEdt(() -> { });
		// The newly added detail row is the last one.
		int row = detail.getRowCount() - 1;
		type(detail, row, "opcode", opcode);
		type(detail, row, "goodsuseqty", qty);
	}

	@Test
	void anOrderIsEnteredSubmittedApprovedConfirmedVoidedAndRolledBack() throws Exception {
		MdeFrame frame = show(new Bms_sa_con_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		clickLater(frame, "新增");
		onEdt(() -> { });
		type(mde.getMasterModel(), 0, "customopcode", "K1");
		// Customer K1 fills the saler name and target position 1 from its fixture rows.
		assertEquals("管理员", mde.getMasterModel().getItemValue(0, "salername"));
		assertEquals("1", mde.getMasterModel().getItemValue(0, "targetposid"));
		line(frame, mde.getDetailModel(), "AMX", "10");
		line(frame, mde.getDetailModel(), "BFL", "5");
		// AMX resolves to goods 1 at its type-2 price: 10 × 12.5 = 125.00.
		assertEquals("125.00", mde.getDetailModel().getItemValue(0, "total_line"));
		clickLater(frame, "保存");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));
		// 125 + 5 × 8 = 165.00 over 2 lines, in both the model and the stored document.
		assertEquals("165.00 2", mde.getMasterModel().getItemValue(0, "total") + " " + mde.getMasterModel().getItemValue(0, "dtl_lines"));
		assertEquals("165.00 2", value("select total || ' ' || dtl_lines from bms_sa_con_doc"));

		frame = show(new Bms_sa_con_frame());
		queryAll(frame);
		mde = frame.getCreatedMdemodel();
		CMasterModel master = mde.getMasterModel();
		assertEquals(2, mde.getDetailModel().getRowCount());
		clickLater(frame, "确定(C)");
		// Confirmation before submission is refused.
		assertEquals("请先提交订单，再进行确定操作！", answer(JOptionPane.OK_OPTION));

		// the second line's price lies below the wholesale price: the order needs approval
		select(master, 0, 0);
		clickLater(frame, "提交订单(O)");
		// Submission asks a yes/no question, which is answered yes.
		answer(JOptionPane.YES_OPTION);
		assertEquals("2", master.getItemValue(0, "approveflag"));
		assertEquals("第2行货品布洛芬单价8.000000超出批发最低限价与国家零售价\n", value("select savememo from bms_sa_approve_memo"));

		clickLater(frame, "审批(V)");
		ApproveDialog approve = await(ApproveDialog.class, d -> true);
		clickLater(approve, "确定");
		// Polls the model for up to two seconds (100 × 20 ms) for approveflag 3 before reading the
		// database.
		for (int i = 0; i < 100 && !"3".equals(master.getItemValue(0, "approveflag")); i++) {
			Thread.sleep(20);
		}
		assertEquals("3", value("select approveflag from bms_sa_con_doc"));

		clickLater(frame, "确定(C)");
		// Confirmation asks first and is answered yes. It sets usestatus 2 and records the
		// confirming user's name.
		answer(JOptionPane.YES_OPTION);
		onEdt(() -> { });
		assertEquals("2", master.getItemValue(0, "usestatus"));
		assertEquals("管理员", master.getItemValue(0, "confirmanname"));

		select(mde.getDetailModel(), 1, 1);
		clickLater(frame, "作废(I)");
		onEdt(() -> { });
		assertEquals("1", mde.getDetailModel().getItemValue(1, "invalidflag"));
		assertEquals("125.00", master.getItemValue(0, "total"));
		assertEquals("1", value("select dtl_lines from bms_sa_con_doc"));

		clickLater(frame, "回退确定(B)");
		onEdt(() -> { });
		// Rollback puts the order back to usestatus 1, resets approveflag to 0 and clears
		// confirmdate.
		assertEquals("1", value("select usestatus from bms_sa_con_doc where approveflag = 0 and confirmdate is null"));
		assertEquals("1", master.getItemValue(0, "usestatus"));
	}

	@Test
	void withTheWorkflowOnAnOrderIsConfirmedOnlyOnceTheWorkflowApprovedIt() throws Exception {
		// Config wf1067 set to '1' is the workflow switch this test relies on. Order 50 is already
		// approved, with approveflag 1, and has one line.
		sql("insert into sys_npbusi_config values(1, 1, 'wf1067', '1')",
				"insert into bms_sa_con_doc(conid, usestatus, approveflag, entryid, customid) values(50, 1, 1, 1, 1)",
				"insert into bms_sa_con_dtl(condtlid, conid, goodsid, goodsqty, unitprice, total_line) values(50, 50, 1, 1, 12.5, 12.5)");
		MdeFrame frame = show(new Bms_sa_con_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		clickLater(frame, "查询");
		QueryDialog query = await(QueryDialog.class, d -> true);
		// The query dialog's field named conid limits the listing to order 50.
		onEdt(() -> find(query, JTextField.class, f -> "conid".equals(f.getName())).setText("50"));
		clickLater(query, "确定");
		// Waits up to two seconds for the query dialog to close before the rows are used.
		for (int i = 0; i < 100 && query.isShowing(); i++) {
			Thread.sleep(20);
		}
		onEdt(() -> { });
		select(mde.getMasterModel(), 0, 0);
		clickLater(frame, "送审");
		// Sending for review shows a first dialog, answered OK, and then the success message.
		answer(JOptionPane.OK_OPTION);
		assertEquals("送审成功！", answer(JOptionPane.OK_OPTION));
		assertEquals("1", value("select wfusestatus from bms_sa_con_doc where conid = 50"));
		clickLater(frame, "确定(C)");
		// With wfusestatus 1 the workflow has started but not finished, so confirmation is
		// refused.
		assertEquals("已启动审批流，没有审批完成，不能确定！", answer(JOptionPane.OK_OPTION));
		// Marking the workflow finished in the table and requerying the master lets the next
		// confirmation set usestatus 2.
		sql("update bms_sa_con_doc set wfusestatus = 2 where conid = 50");
		mde.getMasterModel().doRequery();
		clickLater(frame, "确定(C)");
		onEdt(() -> { });
		assertEquals("2", value("select usestatus from bms_sa_con_doc where conid = 50"));
		sql("delete from sys_npbusi_config");
	}

	@Test
	void onAForeignCurrencyOrderAnEditedPriceCountsTheExchangeRateIntoTheLineTotal() throws Exception {
		// Order 60 has exchange 2, so its line of 10 at 12.5 was stored as 250 = 10 × 12.5 × 2.
		sql("insert into bms_sa_con_doc(conid, usestatus, approveflag, entryid, customid, fmid, exchange) values(60, 1, 0, 1, 1, 1, 2)",
				"insert into bms_sa_con_dtl(condtlid, conid, goodsid, goodsqty, goodsuseqty, goodsuseunit, priceid, unitprice, total_line)"
						+ " values(60, 60, 1, 10, 10, '盒', 2, 12.5, 250)");
		MdeFrame frame = show(new Bms_sa_con_frame());
		queryAll(frame);
		CMdeModel mde = frame.getCreatedMdemodel();
		int row = mde.getMasterModel().getDBtableModel().searchColumnvalue("conid", "60");
		select(mde.getMasterModel(), row, row);
		type(mde.getDetailModel(), 0, "unitprice", "10");
		// Changing the price to 10 gives 10 × 10 × 2 = 200.00.
		assertEquals("200.00", mde.getDetailModel().getItemValue(0, "total_line"));
		clickLater(frame, "保存");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));
		// Saving stores 200.00 both on the line and as the document total.
		assertEquals("200.00 200.00", value("select d.total_line || ' ' || c.total from bms_sa_con_dtl d join bms_sa_con_doc c on c.conid = d.conid where d.condtlid = 60"));
		// Order 60 is deleted so it does not show up in the class's other listings.
		sql("delete from bms_sa_con_dtl where conid = 60", "delete from bms_sa_con_doc where conid = 60");
	}

	@Test
	void aConfirmedForbidDocumentBlocksItsGoodsOnANewLine() throws Exception {
		// Forbid document 1, confirmed with forbidflag 1, is linked to a customer row and to goods
		// 2, BFL.
		sql("insert into bms_forbid_sales_doc(forbidid, usestatus, forbidflag, entryid) values(1, 1, 1, 1)",
				"insert into bms_forbid_sales_custom values(1, 1, 1)", "insert into bms_forbid_sales_good(forbidgoodid, forbidid, goodsid) values(1, 1, 2)");
		MdeFrame frame = show(new Bms_sa_con_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		clickLater(frame, "新增");
		onEdt(() -> { });
		type(mde.getMasterModel(), 0, "customopcode", "K1");
		clickLater(frame, "新增细单");
		onEdt(() -> { });
		type(mde.getDetailModel(), 0, "opcode", "BFL");
		assertEquals("此货品禁止对本客户销售,请重新选择", answer(JOptionPane.OK_OPTION));
		// The forbidden goods is cleared from the line, leaving both the code and the price empty.
		assertEquals("", mde.getDetailModel().getItemValue(0, "opcode"));
		assertEquals("", mde.getDetailModel().getItemValue(0, "unitprice"));
		sql("delete from bms_forbid_sales_doc");
	}
}
