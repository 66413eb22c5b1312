package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.npbusi.sales.bms_tr_fetch.Bms_tr_fetch_frame;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReturnApplicationTest extends GuiTestSupport {
	/**
	 * The permission rows are keyed on this master-detail class name.
	 */
	static final String MDE = "com.callebex.npbusi.sales.bms_tr_fetch.Bms_tr_fetch_mde";

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("returnapplication");
		login("1", "本部");
		sql("insert into pub_customer(customid, customopcode, customname) values(1, 'K1', '客户一')",
				"insert into pub_custom_to_saler values(1, 1, 1, 1)",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(1, 'AMXL', '阿莫西林', '盒')",
				"insert into pub_goods_detail(goodsdtlid, packname, goodsid) values(1, '盒', 1)",
				"insert into bms_st_def(storageid, opcode, storagename, entryid, wmsflag, phystoreid) values(2, 'W1', '物流库', 1, 1, 5)",
				"insert into bms_sa_doc(salesid, customid, salerid, entryid, usestatus, satypeid) values(81, 1, 1, 1, 1, 1)",
				"insert into bms_lot_def(lotid, goodsid, lotno, invaliddate) values(1, 1, 'L1', date '2030-12-31')",
				"insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsdtlid, storageid, goodsqty, goodsuseunit, unitprice, total_line, lotid, lotno)"
						+ " values(811, 81, 1, 1, 2, 10, '盒', 12, 120, 1, 'L1')",
				"insert into np_apvalue values(1, '" + MDE + "', '确定', '1')", "insert into np_apvalue values(2, '" + MDE + "', '回退确定', '1')",
				"insert into np_apvalue values(3, '" + MDE + "', '下传物流通知权限', '1')", "insert into np_apvalue values(4, '" + MDE + "', '中止', '1')",
				"insert into np_apvalue values(5, '" + MDE + "', '作废', '1')",
				"insert into pub_customer(customid, customopcode, customname) values(2, 'K2', '客户二')", "insert into pub_custom_to_saler values(2, 2, 1, 1)",
				"insert into bms_tr_pos_def(tranposid, opcode, tranposname, companyid, usestatus, entryid) values(21, 'P21', '客户二东库', 2, 1, 1)",
				"insert into bms_tr_pos_def(tranposid, opcode, tranposname, companyid, usestatus, entryid) values(22, 'P22', '客户二西库', 2, 1, 1)");
	}

	@AfterEach
	void close() throws Exception {
		closeAll();
	}

	@Test
	void anApplicationOfSoldLinesIsConfirmedToTheWmsAndTurnedIntoAReceivingNotice() throws Exception {
		MdeFrame frame = show(new Bms_tr_fetch_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		clickLater(frame, "新增");
		// The empty EDT call lets the new master row appear before anything is typed into it.
		onEdt(() -> { });
		type(mde.getMasterModel(), 0, "companyopcode", "K1");
		type(mde.getMasterModel(), 0, "storageopcode", "W1");
		// Typing the customer code fills in salesman 1 through the customer-to-salesman link.
		assertEquals("1", mde.getMasterModel().getItemValue(0, "salerid"));
		clickLater(frame, "选择原销售单生成明细(G)");
		CHovBase.HovDialog picker = await(CHovBase.HovDialog.class, d -> d.getTitle().equals("选择销售细单"));
		CTable lines = find(picker, CTable.class, t -> true);
		onEdt(() -> lines.setRowSelectionInterval(0, 0));
		assertEquals("811", ((DBTableModel) lines.getModel()).getItemValue(0, "salesdtlid"));
		clickLater(picker, "确定");
		onEdt(() -> { });
		assertEquals(1, mde.getDetailModel().getRowCount());
		clickLater(frame, "保存");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));
		// The fetch id is generated on save, so it is read back from the model.
		String fetchid = mde.getMasterModel().getItemValue(0, "fetchid");
		// The saved detail keeps the sale line id and takes the lot's expiry date from the lot
		// definition.
		assertEquals("811 2030-12-31", value("select saledtlid || ' ' || to_char(lotinvaliddate, 'yyyy-mm-dd') from bms_tr_fetch_dtl where fetchid = " + fetchid));

		select(mde.getMasterModel(), 0, 0);
		clickLater(frame, "确定(C)");
		assertEquals("确定成功！", answer(JOptionPane.OK_OPTION));
		// Confirming sets status 1 and towmsflag 1, and writes wms_inbox xml that mentions the
		// fetch id.
		assertEquals("1 1", value("select usestatus || ' ' || towmsflag from bms_tr_fetch_doc where fetchid = " + fetchid));
		assertTrue(value("select xml from wms_inbox where sourceid = " + fetchid).contains(fetchid));

		int row = mde.getMasterModel().getDBtableModel().searchColumnvalue("fetchid", fetchid);
		select(mde.getMasterModel(), row, row);
		clickLater(frame, "下传物流通知(R)");
		onEdt(() -> { });
		// The button opens a popup menu, which is found among the showing components of the
		// layered pane.
		JPopupMenu menu = find(frame.getRootPane().getLayeredPane(), JPopupMenu.class, p -> p.isShowing());
		JMenuItem whole = find(menu, JMenuItem.class, i -> i.getText().equals("按总单生成通知"));
		// The menu item is clicked later so that this thread is free to answer the message dialog
		// it opens.
		javax.swing.SwingUtilities.invokeLater(whole::doClick);
		assertEquals("成功下传物流通知", answer(JOptionPane.OK_OPTION));
		// The notice marks the line as sent and assigns storage 2 with storer 5, which is the
		// phystoreid of storage 2.
		assertEquals("1 2 5", value("select d.sendflag || ' ' || s.storageid || ' ' || s.storerid from bms_tr_fetch_dtl d join bms_tr_fetch_dtl_st s"
				+ " on s.fetchdtlid = d.fetchdtlid where d.fetchid = " + fetchid));

		// an application whose goods are to be received is not rolled back
		select(mde.getMasterModel(), row, row);
		clickLater(frame, "回退确定(B)");
		assertTrue(answer(JOptionPane.OK_OPTION).contains("已生成收货通知，不能回退确定"));
	}

	@Test
	void linesToArriveAreStoppedOrVoidedAndTheApplicationIsVoidWithTheLastOne() throws Exception {
		// Application 91 is seeded with two live lines, of 2 and 3.
		sql("insert into bms_tr_fetch_doc(fetchid, fetchtype, entryid, usestatus, companyid) values(91, 2, 1, 1, 1)",
				"insert into bms_tr_fetch_dtl(fetchdtlid, fetchid, usestatus, goodsid, goodsqty) values(911, 91, 1, 1, 2)",
				"insert into bms_tr_fetch_dtl(fetchdtlid, fetchid, usestatus, goodsid, goodsqty) values(912, 91, 1, 1, 3)");
		MdeFrame frame = show(new Bms_tr_fetch_frame());
		queryAll(frame);
		CMdeModel mde = frame.getCreatedMdemodel();
		int row = mde.getMasterModel().getDBtableModel().searchColumnvalue("fetchid", "91");
		select(mde.getMasterModel(), row, row);
		select(mde.getDetailModel(), 0, 0);
		clickLater(frame, "中止(T)");
		assertEquals("中止操作完成！", answer(JOptionPane.OK_OPTION));
		assertEquals("3", value("select usestatus from bms_tr_fetch_dtl where fetchdtlid = 911"));
		select(mde.getDetailModel(), 1, 1);
		clickLater(frame, "作废(I)");
		assertEquals("作废成功！", answer(JOptionPane.OK_OPTION));
		assertEquals("0 1", value("select d.usestatus || ' ' || a.usestatus from bms_tr_fetch_dtl d, bms_tr_fetch_doc a where a.fetchid = 91 and d.fetchdtlid = 912"));
		sql("update bms_tr_fetch_dtl set usestatus = 1 where fetchdtlid = 911");
		frame = show(new Bms_tr_fetch_frame());
		queryAll(frame);
		mde = frame.getCreatedMdemodel();
		row = mde.getMasterModel().getDBtableModel().searchColumnvalue("fetchid", "91");
		select(mde.getMasterModel(), row, row);
		select(mde.getDetailModel(), 0, 0);
		clickLater(frame, "作废(I)");
		assertEquals("作废成功！", answer(JOptionPane.OK_OPTION));
		// Voiding the last live line also voids the document.
		assertEquals("0", value("select usestatus from bms_tr_fetch_doc where fetchid = 91"));
	}

	@Test
	void aCustomerIsTakenWithNoDeliveryPositionWhenThePickerOfHisTwoIsCancelled() throws Exception {
		MdeFrame frame = show(new Bms_tr_fetch_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		clickLater(frame, "新增");
		onEdt(() -> { });
		type(mde.getMasterModel(), 0, "companyopcode", "K2");
		// Customer 2 has two positions, so the position picker opens and is cancelled.
		CHovBase.HovDialog positions = await(CHovBase.HovDialog.class, d -> d.getTitle().equals("选择送货地点"));
		clickLater(positions, "取消");
		onEdt(() -> { });
		// The customer, name and salesman are still filled in, and trposid stays empty.
		assertEquals("2 客户二 1 []", mde.getMasterModel().getItemValue(0, "companyid") + " " + mde.getMasterModel().getItemValue(0, "customname")
				+ " " + mde.getMasterModel().getItemValue(0, "salerid") + " [" + mde.getMasterModel().getItemValue(0, "trposid") + "]");
	}
}
