package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.npbusi.sacon.bms_sa_con_backexec.Bms_sales_frame;
import com.callebex.npbusi.sales.bms_sa_con.Bms_sa_con_frame;
import com.callebex.npbusi.sales.bms_sa_con.Sa_con_dtl_mde;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Deliveries made of sales orders: stock lines added to them, and their roll-back. */
class OrderRollbackTest extends GuiTestSupport {
	@BeforeAll
	static void data() throws Exception {
		freshDatabase("rollback");
		login("1", "本部");
		sql("insert into pub_customer(customid, customopcode, customname) values(1, 'K1', '客户一')",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(1, 'AMXL', '阿莫西林', '盒')",
				"insert into pub_goods_detail(goodsdtlid, packname, goodsid) values(1, '盒', 1)",
				"insert into pub_price_type(priceid, priceopcode, pricename) values(2, 'XS', '销售价')",
				"insert into bms_sa_goods_price values(1, 2, 1, null, 1, 12.5)",
				"insert into bms_st_def(storageid, opcode, storagename, entryid) values(1, 'S1', '总库', 1)",
				"insert into bms_st_qty(stqtyid, storageid, goodsid, goodsdtlid, goodsqty, entryid) values(1, 1, 1, 1, 100, 1)",
				// an order as 订单执行 leaves it: its goods line executed into delivery 1
				"insert into bms_sa_con_doc(conid, usestatus, entryid, customid, approveflag, comefrom) values(1, 3, 1, 1, 1, 1)",
				"insert into bms_sa_con_dtl(condtlid, conid, goodsid, goodsdtlid, goodsqty, accstqty, saplaceqty, usestatus, unitprice) values(1, 1, 1, 1, 10, 10, 10, 1, 12.5)",
				"insert into bms_sa_con_goodsdtl(congoodsdtlid, condtlid, goodsid, goodsdtlid, storageid, dtlgoodsqty, execflag) values(1, 1, 1, 1, 1, 10, 1)",
				"insert into bms_sa_doc(salesid, customid, entryid, usestatus, approveflag, comefrom) values(1, 1, 1, 2, 0, 2)",
				"insert into bms_sa_dtl(salesdtlid, salesid, sadtlidmodel, goodsid, goodsdtlid, storageid, goodsqty) values(1, 1, 1, 1, 1, 1, 10)",
				"insert into bms_st_io_doc_tmp(inoutid, sourcetable, comefrom, sourceid) values(1, 2, 3, 1)", "insert into bms_mv_doc(moveid, usestatus) values(1, 0)",
				"insert into bms_mv_dtl(movedtlid, moveid, websourceid) values(1, 1, 1)",
				"insert into bms_sa_doc(salesid, customid, entryid, usestatus, approveflag, comefrom) values(2, 1, 1, 2, 0, 2)",
				"insert into bms_sa_dtl(salesdtlid, salesid, sadtlidmodel, goodsid, goodsqty) values(12, 2, 9, 1, 5)",
				"insert into bms_st_io_doc(inoutid, sourcetable, comefrom, sourceid) values(1, 2, 3, 12)");
	}

	/**
	 * Shuts every window after each test so none is left open for the next.
	 */
	@AfterEach
	void close() throws Exception {
		closeAll();
	}

	static CMdeModel open() throws Exception {
		MdeFrame frame = show(new Bms_sales_frame());
		queryAll(frame);
		return frame.getCreatedMdemodel();
	}

	@Test
	void aDeliveryOfAnOrderIsRolledBackUnlessItWasBookedOut() throws Exception {
		CMdeModel mde = open();
		int booked = mde.getMasterModel().getDBtableModel().searchColumnvalue("salesid", "2");
		select(mde.getMasterModel(), booked, booked);
		clickLater(mde.getParentFrame(), "回退执行");
		assertEquals("发货单id为2的细单12已经出库记账，不允许回退！", answer(JOptionPane.OK_OPTION));

		int row = mde.getMasterModel().getDBtableModel().searchColumnvalue("salesid", "1");
		select(mde.getMasterModel(), row, row);
		clickLater(mde.getParentFrame(), "回退执行");
		assertEquals("回退完成！", answer(JOptionPane.OK_OPTION));
		// Each check below covers one record the roll-back must undo: the delivery, its comefrom 3
		// tmp doc, the move doc, the line's accstqty and the order's usestatus.
		assertEquals("0", value("select count(*) from bms_sa_doc where salesid = 1"));
		assertEquals("0", value("select count(*) from bms_st_io_doc_tmp where comefrom = 3"));
		assertEquals("0", value("select count(*) from bms_mv_doc"));
		assertEquals("0.000000", value("select accstqty from bms_sa_con_dtl where condtlid = 1"));
		assertEquals("2", value("select usestatus from bms_sa_con_doc where conid = 1"));
		// Only delivery 2 is left in the grid, so the screen drops the rolled-back row.
		assertEquals(1, mde.getMasterModel().getRowCount());
		// the order is given back as 订单执行 found it: its goods line unexecuted on its reserved stock
		assertEquals("0 0 10.000000", value("select g.execflag || ' ' || a.usestatus || ' ' || t.dtlgoodsqty from bms_sa_con_goodsdtl g join bms_sa_con_dtl a"
				+ " on a.condtlid = g.condtlid join bms_st_io_doc_tmp d on d.comefrom = -1 and d.sourceid = g.congoodsdtlid join bms_st_io_dtl_tmp t"
				+ " on t.inoutid = d.inoutid and t.stqtyid = 1"));

		// Executing the restored order again through the order screen shows the roll-back left it
		// usable: the new delivery with comefrom 2 holds all 10 units, and the order returns to
		// usestatus 3.
		Bms_sa_con_frame orders = show(new Bms_sa_con_frame());
		queryAll(orders);
		select(((Sa_con_dtl_mde) orders.getMdemodel()).getSacondocste(), 0, 0);
		select(orders.getMdemodel().getMasterModel(), 0, 0);
		clickLater(orders, "订单执行");
		assertEquals("订单执行成功！", answer(JOptionPane.OK_OPTION));
		assertEquals("10 3", value("select sum(a.goodsqty) || ' ' || max(c.usestatus) from bms_sa_dtl a join bms_sa_doc d on d.salesid = a.salesid"
				+ " join bms_sa_con_dtl l on l.condtlid = a.sadtlidmodel join bms_sa_con_doc c on c.conid = l.conid where l.condtlid = 1 and d.comefrom = 2"));
	}

	@Test
	void aStockLineIsAddedToADeliveryAndSaved() throws Exception {
		CMdeModel mde = open();
		int row = mde.getMasterModel().getDBtableModel().searchColumnvalue("salesid", "2");
		select(mde.getMasterModel(), row, row);
		clickLater(mde.getParentFrame(), "新增细单");
		// 新增细单 opens a stock picker; 3 goes into the first row's editgoodsqty column, found by
		// name.
		JDialog picker = await(JDialog.class, d -> d.getTitle().equals("选择货品输入数量"));
		CTable stock = find(picker, CTable.class, t -> true);
		onEdt(() -> stock.setValueAt("3", 0, stock.getColumnModel().getColumnIndex("editgoodsqty")));
		clickLater(picker, "确定");
		// Flushes the EDT so the picked line is in the detail model before its row count is read.
		onEdt(() -> { });
		int line = mde.getDetailModel().getRowCount() - 1;
		// The new line takes the 12.5 seeded for goods 1, and the save stores it with storage 1
		// and price type 2.
		assertEquals("12.500000", mde.getDetailModel().getItemValue(line, "unitprice"));
		clickLater(mde.getParentFrame(), "保存");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));
		assertEquals("3.000000", value("select goodsqty from bms_sa_dtl where salesid = 2 and storageid = 1 and priceid = 2"));
	}
}
