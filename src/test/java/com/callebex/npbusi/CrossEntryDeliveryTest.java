/*
 * Drives the group sales-delivery frame, where a user of entry 1 sells from storage 3, which
 * belongs to entry 2. data() seeds: customers K1 and K2; customer set 1, which holds K2; goods
 * AMXL and BFL, each with a sales price of 10 and with stock in storage 3, where AMXL's stock row
 * bans set 1; and rights granting entry 2 and storage set 1 while leaving confirm, rollback and
 * void allowed. The first test takes a document through the picker, save, confirm, invoice,
 * rollback and void, reopening the frame between steps so each action works on freshly loaded
 * data. The second test shows that the banned stock row is refused to K2.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.npbusi.sales.bms_group_sa_doc.Bms_sales_frame;
import com.callebex.pubsrv.CreateInvnoDialog;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CrossEntryDeliveryTest extends GuiTestSupport {
	static final String MDE = "com.callebex.npbusi.sales.bms_group_sa_doc.Bms_sales_mde";

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("crossentry");
		login("1", "本部");
		sql("insert into pub_entry(entryid, entryname, entrycompanyid) values(2, '分部', 2)",
				"insert into pub_customer(customid, customopcode, customname) values(1, 'K1', '客户一')",
				"insert into pub_custom_to_saler values(1, 1, 1, 1)",
				"insert into pub_customer(customid, customopcode, customname) values(2, 'K2', '客户二')",
				"insert into pub_custom_to_saler values(2, 2, 1, 1)",
				"insert into pub_custom_set values(1, 'CS1', '禁销客户', 1)", "insert into pub_custom_set_dtl values(1, 1, 2)",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(1, 'AMXL', '阿莫西林', '盒')",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(2, 'BFL', '布洛芬', '瓶')",
				"insert into pub_goods_detail(goodsdtlid, packname, goodsid) values(1, '盒', 1)",
				"insert into pub_goods_detail(goodsdtlid, packname, goodsid) values(2, '瓶', 2)",
				"insert into bms_st_def(storageid, opcode, storagename, entryid) values(3, 'F1', '分部库', 2)",
				"insert into bms_st_set_dtl values(1, 1, 3)",
				"insert into pub_price_type(priceid, priceopcode, pricename) values(2, 'XS', '销售价')",
				"insert into bms_sa_goods_price values(1, 2, 1, null, 1, 10)", "insert into bms_sa_goods_price values(2, 2, 2, null, 1, 10)",
				"insert into bms_batch_def values(1, 1, 'B1', 8)", "insert into bms_batch_def values(2, 2, 'B2', 6)",
				"insert into bms_st_qty(stqtyid, storageid, goodsid, goodsdtlid, goodsqty, entryid, accflag, batchid, invaliddate, bannedcustomersetid) values(1, 3, 1, 1, 100, 2, 0, 1, date '2030-12-31', 1)",
				"insert into bms_st_qty(stqtyid, storageid, goodsid, goodsdtlid, goodsqty, entryid, accflag, batchid, invaliddate) values(2, 3, 2, 2, 50, 2, 0, 2, date '2030-12-31')",
				"insert into pub_dept_supply values(1, 1)",
				"insert into np_apvalue values(1, '" + MDE + "', '授权独立单元', '2')", "insert into np_apvalue values(2, '" + MDE + "', '发货保管账集合', '1')",
				"insert into np_apvalue values(3, '" + MDE + "', '禁止确定', '0')", "insert into np_apvalue values(4, '" + MDE + "', '禁止回退确定', '0')",
				"insert into np_apvalue values(5, '" + MDE + "', '禁止作废', '0')");
	}

	@AfterEach
	void close() throws Exception {
		closeAll();
	}

	/**
	 * Shows a new frame, queries everything and selects the master row with the given salesid, so
	 * that the detail model and the buttons act on that document.
	 */
	static CMdeModel reopen(String salesid) throws Exception {
		MdeFrame frame = show(new Bms_sales_frame());
		queryAll(frame);
		CMdeModel mde = frame.getCreatedMdemodel();
		int row = mde.getMasterModel().getDBtableModel().searchColumnvalue("salesid", salesid);
		select(mde.getMasterModel(), row, row);
		return mde;
	}

	@Test
	void aDeliveryFromThePartnerUnitsStockIsConfirmedInvoicedRolledBackAndVoided() throws Exception {
		MdeFrame frame = show(new Bms_sales_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		clickLater(frame, "新增");
		onEdt(() -> { });
		type(mde.getMasterModel(), 0, "customopcode", "K1");
		for (int line = 0; line < 2; line++) {
			clickLater(frame, "新增细单");
			// Each add-detail click opens a goods picker, which the test waits for by its title.
			JDialog picker = await(JDialog.class, d -> d.getTitle().equals("选择货品输入数量"));
			CTable stock = find(picker, CTable.class, t -> true);
			int r = line;
			// Row r gets quantity 10 - 5*r: 10 of AMXL from row 0 and 5 of BFL from row 1. r is
			// copied so the lambda captures a fixed value, and the edit is queued on the event
			// thread.
			SwingUtilities.invokeLater(() -> stock.setValueAt(String.valueOf(10 - 5 * r), r, stock.getColumnModel().getColumnIndex("editgoodsqty")));
			onEdt(() -> { });
			clickLater(picker, "确定");
			onEdt(() -> { });
		}
		// the first stock row bans a customer set that K1 is not in: its line is taken and priced
		assertEquals("AMXL 10.0000000000", mde.getDetailModel().getItemValue(0, "opcode") + " " + mde.getDetailModel().getItemValue(0, "unitprice"));
		clickLater(frame, "保存");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));
		String salesid = mde.getMasterModel().getItemValue(0, "salesid");
		// Both saved lines draw on storage 3 of the partner entry.
		assertEquals("3 3", value("select min(storageid) || ' ' || max(storageid) from bms_sa_dtl where salesid = " + salesid));

		mde = reopen(salesid);
		clickLater(mde.getParentFrame(), "确定(C)");
		onEdt(() -> { });
		// Confirming sets the document to status 1 and writes one bms_sa_doctoset row per line,
		// two in all.
		assertEquals("1", value("select usestatus from bms_sa_doc where salesid = " + salesid));
		String lines = "(select salesdtlid from bms_sa_dtl where salesid = " + salesid + ")";
		assertEquals("2", value("select count(*) from bms_sa_doctoset where salesdtlid in " + lines));

		mde = reopen(salesid);
		clickLater(mde.getParentFrame(), "确定(C)");
		// The reloaded document is already confirmed, so a second confirm is refused as not
		// temporary.
		assertEquals("不是临时状态，不能确定！", answer(JOptionPane.OK_OPTION));
		select(mde.getDetailModel(), 0, 1);
		clickLater(mde.getParentFrame(), "生成发票(V)");
		CreateInvnoDialog invoice = await(CreateInvnoDialog.class, d -> true);
		// The invoice number is typed into the dialog field named invno; both selected lines then
		// carry FP001.
		onEdt(() -> find(invoice, JTextField.class, f -> "invno".equals(f.getName())).setText("FP001"));
		clickLater(invoice, "确定");
		assertEquals("生成销售发票成功!", answer(JOptionPane.OK_OPTION));
		assertEquals("2", value("select count(*) from bms_sa_dtl where invno = 'FP001' and salesid = " + salesid));

		clickLater(mde.getParentFrame(), "回退确定(B)");
		onEdt(() -> { });
		// The rollback succeeds even though the lines are invoiced: the document goes to status 2
		// and both doctoset rows are removed.
		assertEquals("2", value("select usestatus from bms_sa_doc where salesid = " + salesid));
		assertEquals("0", value("select count(*) from bms_sa_doctoset where salesdtlid in " + lines));

		// The document is confirmed again and reloaded so that the void works on a confirmed
		// document.
		mde = reopen(salesid);
		clickLater(mde.getParentFrame(), "确定(C)");
		onEdt(() -> { });
		mde = reopen(salesid);
		select(mde.getDetailModel(), 1, 1);
		clickLater(mde.getParentFrame(), "作废(I)");
		assertEquals("作废成功！", answer(JOptionPane.OK_OPTION));
		// Voiding only detail row 1 marks exactly one line with correctflag 1.
		assertEquals("1", value("select count(*) from bms_sa_dtl where correctflag = 1 and salesid = " + salesid));
	}

	@Test
	void aStockRowBanningACustomerSetIsRefusedToItsMembers() throws Exception {
		MdeFrame frame = show(new Bms_sales_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		clickLater(frame, "新增");
		onEdt(() -> { });
		type(mde.getMasterModel(), 0, "customopcode", "K2");
		clickLater(frame, "新增细单");
		JDialog picker = await(JDialog.class, d -> d.getTitle().equals("选择货品输入数量"));
		CTable stock = find(picker, CTable.class, t -> true);
		SwingUtilities.invokeLater(() -> stock.setValueAt("10", 0, stock.getColumnModel().getColumnIndex("editgoodsqty")));
		assertEquals("该批次不能销售(批次禁销|限销),请重新选择", answer(JOptionPane.OK_OPTION));
		// The empty opcode shows that no detail line was filled from the refused row.
		assertEquals("", mde.getDetailModel().getItemValue(0, "opcode"));
	}
}
