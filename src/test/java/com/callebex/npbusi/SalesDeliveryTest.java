/*
 * Covers the sales delivery screen: entering a delivery from a storage's stock, confirming it into
 * a settlement, credit approval, sending to the WMS, rejection, and taking back a submission. The
 * class fixture loads customer 1 with saler 1, and goods 1 at 12.5 and goods 2 at 8 under price
 * type 2. It also loads a plain storage S1 holding both goods and a storage W1 with wmsflag 1
 * holding goods 1. np_apvalue rows keyed by MDE set the screen's options. The shared helper enter
 * saves a new delivery through the goods picker, and reopen lists all deliveries and selects one
 * by salesid so that a button can act on it.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.mde.CMasterModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_frame;
import com.callebex.pubsrv.ApproveDialog;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SalesDeliveryTest extends GuiTestSupport {
	/**
	 * Screen class name under which this screen's np_apvalue option rows are stored.
	 */
	static final String MDE = "com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_mde";

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("delivery");
		login("1", "本部");
		sql("insert into pub_customer(customid, customopcode, customname) values(1, 'K1', '客户一')",
				"insert into pub_custom_to_saler values(1, 1, 1, 1)",
				"insert into bms_tr_pos_def(tranposid, opcode, tranposname, companyid, usestatus, entryid) values(1, 'P1', '客户一仓库', 1, 1, 1)",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(1, 'AMXL', '阿莫西林', '盒')",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(2, 'BFL', '布洛芬', '瓶')",
				"insert into pub_goods_detail(goodsdtlid, packname, goodsid) values(1, '盒', 1)",
				"insert into pub_goods_detail(goodsdtlid, packname, goodsid) values(2, '瓶', 2)",
				"insert into pub_price_type(priceid, priceopcode, pricename) values(2, 'XS', '销售价')",
				"insert into bms_sa_goods_price values(1, 2, 1, null, 1, 12.5)", "insert into bms_sa_goods_price values(2, 2, 2, null, 1, 8)",
				"insert into bms_st_def(storageid, opcode, storagename, entryid) values(1, 'S1', '总库', 1)",
				"insert into bms_st_def(storageid, opcode, storagename, entryid, wmsflag) values(2, 'W1', '物流库', 1, 1)",
				"insert into bms_st_qty(stqtyid, storageid, goodsid, goodsdtlid, goodsqty, entryid, accflag) values(1, 1, 1, 1, 100, 1, 0)",
				"insert into bms_st_qty(stqtyid, storageid, goodsid, goodsdtlid, goodsqty, entryid, accflag) values(2, 1, 2, 2, 50, 1, 0)",
				"insert into bms_st_qty(stqtyid, storageid, goodsid, goodsdtlid, goodsqty, entryid, accflag) values(3, 2, 1, 1, 100, 1, 0)",
				"insert into np_apvalue values(1, '" + MDE + "', '禁止确定', '0')", "insert into np_apvalue values(2, '" + MDE + "', '禁止审批', '0')",
				"insert into np_apvalue values(3, '" + MDE + "', '禁止回退确定', '1')",
				"insert into np_apvalue values(4, '" + MDE + "', '重新下传数据至WMS', '1')");
	}

	@AfterEach
	void close() throws Exception {
		closeAll();
	}

	/** Enters a delivery from the storage of two goods and saves it. */
	static CMdeModel enter(String storage, int... qty) throws Exception {
		MdeFrame frame = show(new Bms_sales_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		clickLater(frame, "新增");
		onEdt(() -> { });
		// The added master row is the last one, and the header fields are typed into it.
		int row = mde.getMasterModel().getRowCount() - 1;
		type(mde.getMasterModel(), row, "customopcode", "K1");
		type(mde.getMasterModel(), row, "storageopcode", storage);
		clickLater(frame, "新增细单");
		// 新增细单 opens a picker dialog titled 选择货品输入数量 that lists the stock of the storage typed
		// above.
		JDialog picker = await(JDialog.class, d -> d.getTitle().equals("选择货品输入数量"));
		CTable stock = find(picker, CTable.class, t -> true);
		onEdt(() -> {
			// The quantity column is found by its identifier editgoodsqty, not by its position.
			int c = stock.getColumnModel().getColumnIndex("editgoodsqty");
			// Quantity r goes into picker row r, so qty follows the order of the picker's rows.
			// Rows past qty.length get no quantity.
			for (int r = 0; r < qty.length; r++) {
				stock.setValueAt(String.valueOf(qty[r]), r, c);
			}
		});
		clickLater(picker, "确定");
		onEdt(() -> { });
		clickLater(frame, "保存");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));
		return mde;
	}

	static CMdeModel reopen(String salesid) throws Exception {
		MdeFrame frame = show(new Bms_sales_frame());
		queryAll(frame);
		CMdeModel mde = frame.getCreatedMdemodel();
		// searchColumnvalue gives the row index of the salesid, and the selection is set to that
		// single row.
		int row = mde.getMasterModel().getDBtableModel().searchColumnvalue("salesid", salesid);
		select(mde.getMasterModel(), row, row);
		return mde;
	}

	@Test
	void aDeliveryIsConfirmedIntoItsSettlementRolledBackAndVoided() throws Exception {
		CMdeModel mde = enter("S1", 10, 5);
		CMasterModel master = mde.getMasterModel();
		String salesid = master.getItemValue(master.getRowCount() - 1, "salesid");
		// 10 of goods 1 at 12.5 plus 5 of goods 2 at 8 gives 125 + 40 = 165.00.
		assertEquals("165.00", value("select sum(total_line) from bms_sa_dtl where salesid = " + salesid));

		mde = reopen(salesid);
		assertEquals(2, mde.getDetailModel().getRowCount());
		clickLater(mde.getParentFrame(), "确定(C)");
		onEdt(() -> { });
		// Confirmation sets usestatus 1 and links both lines to lines of a settlement document at
		// usestatus 2. It also books 165.00 as debt and writes one stock movement row per line.
		assertEquals("1", value("select usestatus from bms_sa_doc where salesid = " + salesid));
		assertEquals("2", value("select count(*) from bms_sa_doctoset t join bms_sa_dtl a on a.salesdtlid = t.salesdtlid join bms_sa_settle_dtl s"
				+ " on s.sasettledtlid = t.sasettledtlid join bms_sa_settle_doc d on d.sasettleid = s.sasettleid where d.usestatus = 2 and a.salesid = " + salesid));
		assertEquals("165.00", value("select debt from bms_credit_bill_tmp where docid = " + salesid));
		// Subquery of this delivery's line ids, reused by the counts that follow.
		String lines = "(select salesdtlid from bms_sa_dtl where salesid = " + salesid + ")";
		assertEquals("2", value("select count(*) from bms_st_io_doc_tmp where sourceid in " + lines));

		// a formal delivery is not confirmed again
		mde = reopen(salesid);
		clickLater(mde.getParentFrame(), "确定(C)");
		// A second confirmation is refused because the delivery is no longer in temporary state.
		assertEquals("不是临时状态，不能确定！", answer(JOptionPane.OK_OPTION));
		clickLater(mde.getParentFrame(), "销售转单补录(T)");
		assertEquals("转单成功！", answer(JOptionPane.OK_OPTION));
		// The transfer writes one bms_su_con_dtl line per delivery line, two here, under a
		// document whose sourcesalesid is this delivery.
		assertEquals("2", value("select count(*) from bms_su_con_dtl l join bms_su_con_doc d on d.suconid = l.suconid where d.sourcesalesid = " + salesid));

		clickLater(mde.getParentFrame(), "回退确定(B)");
		onEdt(() -> { });
		// Rolling back returns the delivery to usestatus 2 and removes its settlement links and
		// its stock movement rows.
		assertEquals("2", value("select usestatus from bms_sa_doc where salesid = " + salesid));
		assertEquals("0", value("select count(*) from bms_sa_doctoset where salesdtlid in " + lines));
		assertEquals("0", value("select count(*) from bms_st_io_doc_tmp where sourceid in " + lines));

		// After a fresh confirmation, detail row 1 is selected and voided.
		mde = reopen(salesid);
		clickLater(mde.getParentFrame(), "确定(C)");
		onEdt(() -> { });
		mde = reopen(salesid);
		select(mde.getDetailModel(), 1, 1);
		clickLater(mde.getParentFrame(), "作废(I)");
		assertEquals("作废成功！", answer(JOptionPane.OK_OPTION));
		// Exactly one line is marked with correctflag 1, and only one settlement link is left.
		assertEquals("1", value("select count(*) from bms_sa_dtl where correctflag = 1 and salesid = " + salesid));
		assertEquals("1", value("select count(*) from bms_sa_doctoset where salesdtlid in " + lines));
	}

	@Test
	void aDeliveryBeyondTheCreditIsApprovedBeforeItIsConfirmedAndAWmsOneIsSentToTheWms() throws Exception {
		// The credit row sets a limit that the approval dialog later reports as 100, and the 10 ×
		// 12.5 = 125 delivery entered next goes over it.
		sql("insert into bms_credit_level_5 values(1, 1, null, 1, 100, null, null, null, 0)");
		// Only the first picker row gets a quantity: 10 of goods 1, the only stock held in W1.
		CMdeModel mde = enter("W1", 10);
		String salesid = mde.getMasterModel().getItemValue(mde.getMasterModel().getRowCount() - 1, "salesid");
		mde = reopen(salesid);
		clickLater(mde.getParentFrame(), "确定(C)");
		onEdt(() -> { });
		// Instead of being confirmed, the delivery is put up for approval: approveflag 2 in the
		// database and usestatus 2 in the model.
		assertEquals("2", value("select approveflag from bms_sa_doc where salesid = " + salesid));
		assertEquals("2", mde.getMasterModel().getItemValue(mde.getMasterModel().getRow(), "usestatus"));

		mde = reopen(salesid);
		clickLater(mde.getParentFrame(), "审批");
		ApproveDialog approve = await(ApproveDialog.class, d -> true);
		assertTrue(approve.getappcheckarea().getText().contains("超出可用信誉额度100"));
		clickLater(approve, "确定");
		// Polls at most 100 times with 20 ms pauses, about two seconds, for approval to reach
		// approveflag 1.
		for (int i = 0; i < 100 && !"1".equals(value("select approveflag from bms_sa_doc where salesid = " + salesid)); i++) {
			Thread.sleep(20);
		}
		assertEquals("1", value("select approveflag from bms_sa_doc where salesid = " + salesid));

		mde = reopen(salesid);
		clickLater(mde.getParentFrame(), "确定(C)");
		onEdt(() -> { });
		assertEquals("1", value("select usestatus from bms_sa_doc where salesid = " + salesid));
		// Because the delivery came from W1, confirmation also writes one wms_inbox row for it.
		assertEquals("1", value("select count(*) from wms_inbox where sourceid = " + salesid));

		mde = reopen(salesid);
		clickLater(mde.getParentFrame(), "重新下传数据至WMS");
		assertEquals("重新下传成功!", answer(JOptionPane.OK_OPTION));
		// Resending sets towmsflag 2, and the inbox xml carries the salesid as srcexpno.
		assertEquals("2", value("select towmsflag from bms_sa_doc where salesid = " + salesid));
		assertTrue(value("select xml from wms_inbox where sourceid = " + salesid).contains("<srcexpno>" + salesid + "</srcexpno>"));
		// The credit row is removed so that the class's other tests see no limit.
		sql("delete from bms_credit_level_5");
	}

	@Test
	void aDeliveryPendingApprovalIsRejectedWithItsReasonOrTakenBack() throws Exception {
		// Deliveries 81 and 82 both start pending approval with usestatus 2 and approveflag 2, and
		// sys_ddl holds the rejection reason 价格过低.
		sql("insert into sys_ddl values(1, 'BMS_SA_REJECTMEMO', '1', '价格过低')",
				"insert into bms_sa_doc(salesid, customid, entryid, usestatus, approveflag, satypeid) values(81, 1, 1, 2, 2, 1)",
				"insert into bms_sa_doc(salesid, customid, entryid, usestatus, approveflag, satypeid) values(82, 1, 1, 2, 2, 1)");
		CMdeModel mde = reopen("81");
		clickLater(mde.getParentFrame(), "驳回");
		assertEquals("审批成功！", answer(JOptionPane.OK_OPTION));
		// Rejection stores the sys_ddl text as rejectmemo and resets approveflag to 0.
		assertEquals("价格过低", value("select rejectmemo from bms_sa_doc where salesid = 81 and approveflag = 0"));

		mde = reopen("82");
		clickLater(mde.getParentFrame(), "回退提交");
		onEdt(() -> { });
		// Taking back the submission of 82 resets its approveflag to 0.
		assertEquals("0", value("select approveflag from bms_sa_doc where salesid = 82"));
		// a delivery no longer pending approval is not taken back
		clickLater(mde.getParentFrame(), "回退提交");
		// The same delivery is asked again, now no longer pending, and the answer names that
		// state.
		assertTrue(answer(JOptionPane.OK_OPTION).contains("不是待审批"));
	}
}
