/*
 * Drives the sales-return window through its buttons and dialogs against a freshly seeded
 * database, then checks the stored rows with SQL. The seed gives one customer K1, one goods AMXL
 * with two entry prices (10 and 15), and three sales (61, 62, 63) whose lines are picked as the
 * source of each return; the np_apvalue rows keyed by MDE hold the window's switches. The helper
 * enter runs the usual add, pick-a-sold-line, type-quantity, save sequence and hands back the save
 * message. The tests then confirm, roll back or void the saved return. Three tests set the
 * stock-posting switch themselves; the price test does not touch it.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.npbusi.sales.bms_sales_back.Bms_sales_back_frame;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SalesReturnTest extends GuiTestSupport {
	/**
	 * Class name of the window's model; the seeded np_apvalue rows and the updates in the tests
	 * select their rows by this name.
	 */
	static final String MDE = "com.callebex.npbusi.sales.bms_sales_back.Bms_sales_back_mde";

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("salesreturn");
		login("1", "本部");
		sql("insert into pub_customer(customid, customopcode, customname) values(1, 'K1', '客户一')",
				"insert into pub_custom_to_saler values(1, 1, 1, 1)",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(1, 'AMXL', '阿莫西林', '盒')",
				"insert into pub_goods_detail(goodsdtlid, packname, goodsid) values(1, '盒', 1)",
				"insert into bms_st_def(storageid, opcode, storagename, entryid) values(1, 'S1', '总库', 1)",
				"insert into pub_price_type(priceid, priceopcode, pricename, wholeresaleflag) values(1, 'PF', '批发价', 1)",
				"insert into pub_price_type(priceid, priceopcode, pricename, wholeresaleflag) values(2, 'LS', '零售价', 13)",
				"insert into bms_entry_goods_price values(1, 1, 1, 1, 10)", "insert into bms_entry_goods_price values(2, 2, 1, 1, 15)",
				"insert into bms_sa_doc(salesid, customid, salerid, entryid, usestatus, satypeid) values(61, 1, 1, 1, 1, 1)",
				"insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsdtlid, storageid, goodsqty, goodsuseqty, goodsuseunit, unitprice, total_line)"
						+ " values(611, 61, 1, 1, 1, 10, 10, '盒', 12, 120)",
				"insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsdtlid, storageid, goodsqty, goodsuseqty, unitprice, total_line)"
						+ " values(612, 61, 1, 1, 1, 1, 1, 0, 0)",
				"insert into bms_sa_doc(salesid, customid, salerid, entryid, usestatus, satypeid) values(62, 1, 1, 1, 1, 1)",
				"insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsdtlid, storageid, goodsqty, goodsuseqty, goodsuseunit, unitprice, total_line)"
						+ " values(621, 62, 1, 1, 1, 10, 10, '盒', 12, 120)",
				"insert into bms_sa_doc(salesid, customid, salerid, entryid, usestatus, satypeid) values(63, 1, 1, 1, 1, 1)",
				"insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsdtlid, storageid, goodsqty, goodsuseqty, goodsuseunit, unitprice, total_line)"
						+ " values(631, 63, 1, 1, 1, 10, 10, '盒', 12, 120)",
				"insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsdtlid, storageid, goodsqty, goodsuseqty, goodsuseunit, unitprice, total_line)"
						+ " values(632, 63, 1, 1, 1, 5, 5, '盒', 12, 60)",
				"insert into np_apvalue values(1, '" + MDE + "', '禁止确定', '0')", "insert into np_apvalue values(2, '" + MDE + "', '禁止回退确定', '0')",
				"insert into np_apvalue values(3, '" + MDE + "', '禁止作废', '0')", "insert into np_apvalue values(4, '" + MDE + "', '自动记保管账标志', '0')",
				"insert into np_apvalue values(5, '" + MDE + "', '是否必须勾原单', '0')");
	}

	@AfterEach
	void close() throws Exception {
		// Runs after every test; the over-return test also calls closeAll midway, before opening a
		// second window.
		closeAll();
	}

	/** Enters a return of a sold line and saves it; the save's message. */
	static String enter(MdeFrame frame, String salesdtlid, String qty) throws Exception {
		CMdeModel mde = frame.getCreatedMdemodel();
		clickLater(frame, "新增");
		// The empty onEdt call sits between the click and the read of the master row count that
		// the click is expected to have grown.
		onEdt(() -> { });
		// The new master is taken to be the last row, so a return already saved in the same
		// window, as in the over-return test, is not typed over.
		int row = mde.getMasterModel().getRowCount() - 1;
		type(mde.getMasterModel(), row, "customopcode", "K1");
		clickLater(frame, "由销售单生成(G)");
		// The picker lists sold lines for the customer typed just before and is found by its
		// title.
		CHovBase.HovDialog picker = await(CHovBase.HovDialog.class, d -> d.getTitle().equals("选择销售细单"));
		CTable lines = find(picker, CTable.class, t -> true);
		onEdt(() -> {
			// searchColumnvalue gives the model row holding the wanted salesdtlid, and only that
			// row is selected, so only that sold line is taken into the return.
			int r = ((com.callebex.np.gui.control.DBTableModel) lines.getModel()).searchColumnvalue("salesdtlid", salesdtlid);
			lines.setRowSelectionInterval(r, r);
		});
		clickLater(picker, "确定");
		onEdt(() -> { });
		if (salesdtlid.equals("611")) {
			assertTrue(answer(JOptionPane.OK_OPTION).contains("阿莫西林 1盒"));
		}
		type(mde.getDetailModel(), mde.getDetailModel().getRowCount() - 1, "goodsuseqty1", qty);
		clickLater(frame, "保存");
		// Returns the text of the message shown after saving, answered with OK, so callers compare
		// it with the success or refusal text.
		return answer(JOptionPane.OK_OPTION);
	}

	@Test
	void aReturnOfASoldLineIsConfirmedIntoANegativeSettlementRolledBackAndVoided() throws Exception {
		sql("update np_apvalue set apvalue = '0' where classname = '" + MDE + "' and apname = '自动记保管账标志'");
		MdeFrame frame = show(new Bms_sales_back_frame());
		assertEquals("保存成功", enter(frame, "611", "6"));
		CMdeModel mde = frame.getCreatedMdemodel();
		// The return just saved is the last master row; its salesid scopes every later query.
		String salesid = mde.getMasterModel().getItemValue(mde.getMasterModel().getRowCount() - 1, "salesid");
		assertEquals("-6.000000 -72.00 611", value("select goodsqty || ' ' || total_line || ' ' || sadtlidmodel from bms_sa_dtl where salesid = " + salesid));

		clickLater(frame, "确定(C)");
		onEdt(() -> { });
		assertEquals("1", value("select usestatus from bms_sa_doc where salesid = " + salesid));
		assertEquals("-72.00", value("select s.total_line from bms_sa_settle_dtl s join bms_sa_doctoset t on t.sasettledtlid = s.sasettledtlid"
				+ " join bms_sa_dtl a on a.salesdtlid = t.salesdtlid where a.salesid = " + salesid));
		clickLater(frame, "回退确定(B)");
		onEdt(() -> { });
		assertEquals("2", value("select usestatus from bms_sa_doc where salesid = " + salesid));
		clickLater(frame, "确定(C)");
		onEdt(() -> { });
		select(mde.getDetailModel(), 0, 0);
		clickLater(frame, "作废(I)");
		assertEquals("作废成功！", answer(JOptionPane.OK_OPTION));
		assertEquals("1", value("select correctflag from bms_sa_dtl where salesid = " + salesid));
	}

	@Test
	void theSecondLineOfAConfirmedReturnOfTwoLinesIsVoided() throws Exception {
		sql("update np_apvalue set apvalue = '0' where classname = '" + MDE + "' and apname = '自动记保管账标志'");
		MdeFrame frame = show(new Bms_sales_back_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		clickLater(frame, "新增");
		onEdt(() -> { });
		type(mde.getMasterModel(), 0, "customopcode", "K1");
		clickLater(frame, "由销售单生成(G)");
		CHovBase.HovDialog picker = await(CHovBase.HovDialog.class, d -> d.getTitle().equals("选择销售细单"));
		CTable lines = find(picker, CTable.class, t -> true);
		onEdt(() -> {
			com.callebex.np.gui.control.DBTableModel sold = (com.callebex.np.gui.control.DBTableModel) lines.getModel();
			// Both sold lines are selected, the second added to the first, so the picker's OK
			// yields detail rows 0 and 1, which are typed below.
			int first = sold.searchColumnvalue("salesdtlid", "631"), second = sold.searchColumnvalue("salesdtlid", "632");
			lines.setRowSelectionInterval(first, first);
			lines.addRowSelectionInterval(second, second);
		});
		clickLater(picker, "确定");
		onEdt(() -> { });
		type(mde.getDetailModel(), 0, "goodsuseqty1", "2");
		type(mde.getDetailModel(), 1, "goodsuseqty1", "3");
		clickLater(frame, "保存");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));
		clickLater(frame, "确定(C)");
		onEdt(() -> { });
		// one return in the master, its second line selected in the detail
		select(mde.getDetailModel(), 1, 1);
		clickLater(frame, "作废(I)");
		assertEquals("作废成功！", answer(JOptionPane.OK_OPTION));
		assertEquals("0 1", value("select nvl(a.correctflag, 0) || ' ' || b.correctflag from bms_sa_dtl a, bms_sa_dtl b where a.sadtlidmodel = 631 and b.sadtlidmodel = 632"));
	}

	@Test
	void noMoreIsReturnedThanWasSoldAndAStockInPostsTheGoodsBack() throws Exception {
		sql("update np_apvalue set apvalue = '1' where classname = '" + MDE + "' and apname = '自动记保管账标志'");
		MdeFrame frame = show(new Bms_sales_back_frame());
		assertEquals("保存成功", enter(frame, "621", "7"));
		CMdeModel mde = frame.getCreatedMdemodel();
		String salesid = mde.getMasterModel().getItemValue(mde.getMasterModel().getRowCount() - 1, "salesid");
		assertEquals("退货数量不能大于可退数量", enter(frame, "621", "4"));

		closeAll();
		// A new window is opened and queried so the saved return is loaded, then found by its
		// salesid rather than by position.
		frame = show(new Bms_sales_back_frame());
		queryAll(frame);
		mde = frame.getCreatedMdemodel();
		int row = mde.getMasterModel().getDBtableModel().searchColumnvalue("salesid", salesid);
		select(mde.getMasterModel(), row, row);
		clickLater(frame, "确定(C)");
		onEdt(() -> { });
		assertEquals("7.000000", value("select goodsqty from bms_st_qty where storageid = 1 and goodsid = 1"));
		// goods posted back to the stock are not rolled back: the row's number tells why, in red
		clickLater(frame, "回退确定(B)");
		onEdt(() -> { });
		assertEquals("1", value("select usestatus from bms_sa_doc where salesid = " + salesid));
		CTable grid = mde.getMasterModel().getTable();
		// One-element array, so the lambda run through onEdt can hand the cell's text back.
		String[] shown = new String[1];
		onEdt(() -> {
			// The renderer of column 0 at the return's row is asked for its label. Its text must
			// start with the 1-based row number (row + 1) and end with the refusal, and its
			// foreground must be red.
			JLabel cell = (JLabel) grid.prepareRenderer(grid.getCellRenderer(row, 0), row, 0);
			shown[0] = cell.getText() + (Color.RED.equals(cell.getForeground()) ? " in red" : "");
		});
		assertTrue(shown[0].matches((row + 1) + " .*发货单已出库记账，不能回退确定 in red"), shown[0]);
	}

	/**
	 * Adds two detail lines for AMXL by hand. Each entry of the goods code raises a notice that no
	 * default price is defined, so a unit price of 12 and a quantity of 1 are typed in. Both saved
	 * lines still carry wholesaleprice 10 and resaleprice 15, the values of the two seeded
	 * bms_entry_goods_price rows, checked in salesdtlid order.
	 */
	@Test
	void twoEnteredLinesOfTheSameGoodsBothGetTheEntrysWholesaleAndResalePrices() throws Exception {
		MdeFrame frame = show(new Bms_sales_back_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		clickLater(frame, "新增");
		onEdt(() -> { });
		type(mde.getMasterModel(), 0, "customopcode", "K1");
		for (int row = 0; row < 2; row++) {
			clickLater(frame, "新增细单");
			onEdt(() -> { });
			type(mde.getDetailModel(), row, "opcode", "AMXL");
			assertEquals("货品没有定义默认价格，请先定义价格。", answer(JOptionPane.OK_OPTION));
			type(mde.getDetailModel(), row, "unitprice", "12");
			type(mde.getDetailModel(), row, "goodsuseqty1", "1");
		}
		clickLater(frame, "保存");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));
		String salesid = mde.getMasterModel().getItemValue(0, "salesid");
		assertEquals("10.000000 15.000000, 10.000000 15.000000", value("select listagg(wholesaleprice || ' ' || resaleprice, ', ')"
				+ " within group (order by salesdtlid) from bms_sa_dtl where salesid = " + salesid));
	}
}
