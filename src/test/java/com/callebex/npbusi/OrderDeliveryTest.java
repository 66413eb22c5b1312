/*
 * Drives the sales order screen through its buttons against a freshly built database to check
 * allocation, execution, completion and quota refusal. data() seeds order 901 for goods 1 over two
 * lots with different expiry, and order 902 for goods 2, whose only lot has 2 of its 4 units
 * already reserved and whose customer quota is 3. Each test opens Bms_sa_con_frame, queries
 * everything and selects an order and line. It then presses a button with clickLater, answers the
 * message boxes with answer while checking their text, and reads the outcome back with SQL through
 * value. All tests share the seeded rows, and the third and fourth add orders of their own.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.npbusi.sales.bms_sa_con.Bms_sa_con_frame;
import com.callebex.npbusi.sales.bms_sa_con.Sa_con_dtl_mde;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OrderDeliveryTest extends GuiTestSupport {
	/**
	 * Class name of the order STE, used as the key of the np_apvalue option row that data()
	 * inserts.
	 */
	static final String STE = "com.callebex.npbusi.sales.bms_sa_con.Sa_con_doc_ste";

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("orderdelivery");
		login("1", "本部");
		sql("insert into pub_customer(customid, customopcode, customname) values(1, 'K1', '客户一')",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(1, 'AMXL', '阿莫西林', '盒')",
				"insert into pub_goods_detail(goodsdtlid, packname, goodsid, packsize) values(1, '盒', 1, 1)",
				"insert into bms_st_def(storageid, opcode, storagename, entryid) values(1, 'K', '成品库', 1)",
				"insert into bms_st_set_dtl values(901, 901, 1)",
				"insert into bms_st_qty(stqtyid, storageid, goodsid, goodsdtlid, lotid, lotno, invaliddate, goodsqty, entryid, accflag)"
						+ " values(901, 1, 1, 1, 901, 'L1', date '2027-06-30', 6, 1, 0)",
				"insert into bms_st_qty(stqtyid, storageid, goodsid, goodsdtlid, lotid, lotno, invaliddate, goodsqty, entryid, accflag)"
						+ " values(902, 1, 1, 1, 902, 'L2', date '2028-06-30', 10, 1, 0)",
				"insert into bms_sa_con_doc(conid, customid, salerid, entryid, usestatus, approveflag, comefrom, storageid) values(901, 1, 1, 1, 2, 1, 1, 901)",
				"insert into bms_sa_con_dtl(condtlid, conid, goodsid, goodsdtlid, goodsqty, unitprice, total_line) values(9011, 901, 1, 1, 8, 10, 80)",
				"insert into np_apvalue values(1, '" + STE + "', '自动出库记保管账', '1')",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(2, 'BFL', '布洛芬', '盒')",
				"insert into pub_goods_detail(goodsdtlid, packname, goodsid, packsize) values(2, '盒', 2, 1)",
				"insert into bms_st_qty(stqtyid, storageid, goodsid, goodsdtlid, lotid, lotno, goodsqty, entryid, accflag) values(903, 1, 2, 2, 903, 'B1', 4, 1, 0)",
				"insert into bms_st_io_doc_tmp(inoutid, sourcetable, comefrom, sourceid) values(990, 6, -1, 990)",
				"insert into bms_st_io_dtl_tmp(iodtlid, inoutid, stqtyid, dtlgoodsqty) values(990, 990, 903, 2)",
				"insert into bms_sa_con_doc(conid, customid, salerid, entryid, usestatus, approveflag, comefrom, storageid) values(902, 1, 1, 1, 2, 1, 1, 901)",
				"insert into bms_sa_con_dtl(condtlid, conid, goodsid, goodsdtlid, goodsqty, unitprice, total_line) values(9021, 902, 2, 2, 5, 10, 50)",
				"insert into bms_sa_allotqty_def_doc(defdocid, goodsid, startdate, enddate, usestatus) values(903, 2, sysdate - 1, sysdate + 1, 1)",
				"insert into bms_sa_allotqty_def_dtl(defdtlid, defdocid, customid, allotqty) values(903, 903, 1, 3)");
	}

	@Test
	void anOrderLineIsAllocatedOnTheEarliestLotsAndExecutedIntoAConfirmedDelivery() throws Exception {
		Bms_sa_con_frame frame = show(new Bms_sa_con_frame());
		queryAll(frame);
		CMdeModel mde = frame.getMdemodel();
		CSteModel lines = mde.getMasterModel();
		assertEquals(1, lines.getRowCount());
		assertEquals("8.000000", lines.getItemValue(0, "plansaplaceqty"));
		select(lines, 0, 0);
		clickLater(frame, "销售分配");
		assertEquals("销售分配成功！", answer(JOptionPane.OK_OPTION));
		// Allocation takes the earliest-expiring lot first: all 6 of lot 901, then the remaining 8
		// - 6 = 2 from lot 902.
		assertEquals("901 6.000000,902 2.000000", value("select listagg(lotid || ' ' || dtlgoodsqty, ',') within group (order by lotid) from bms_sa_con_goodsdtl where condtlid = 9011"));
		// The line's saplaceqty and the tmp reservations on lots 901 and 902 both come to the 8
		// placed.
		assertEquals("8.000000 8.000000", value("select saplaceqty || ' ' || (select sum(dtlgoodsqty) from bms_st_io_dtl_tmp where stqtyid in (901, 902)) from bms_sa_con_dtl where condtlid = 9011"));

		// 订单执行 turns the allocated goods lines of the order into a delivery.
		clickLater(frame, "订单执行");
		assertEquals("订单执行成功！", answer(JOptionPane.OK_OPTION));
		// One delivery doc results, with comefrom 2 and usestatus 1, its lines totalling 8 × 10 =
		// 80.
		assertEquals("2 1 80.00", value("select d.comefrom || ' ' || d.usestatus || ' ' || sum(a.total_line) from bms_sa_doc d join bms_sa_dtl a"
				+ " on a.salesid = d.salesid group by d.comefrom, d.usestatus"));
		// Stock is booked out at execution: lot 901 falls from 6 to 0 and lot 902 from 10 to 8.
		assertEquals("0.000000 8.000000", value("select listagg(goodsqty, ' ') within group (order by stqtyid) from bms_st_qty where goodsid = 1"));
		// The line records accstqty 8, the order reaches usestatus 3, and no reservation is left
		// on lots 901 and 902.
		assertEquals("8.000000 1 3 0", value("select a.accstqty || ' ' || a.usestatus || ' ' || d.usestatus || ' ' || (select count(*) from bms_st_io_dtl_tmp where stqtyid in (901, 902))"
				+ " from bms_sa_con_dtl a join bms_sa_con_doc d on d.conid = a.conid where a.condtlid = 9011"));
	}

	@Test
	void goodsLinesPickedFromTheStockAreKeptOnlyWithinWhatTheStockCanSpareAndTheOrderIsCompleted() throws Exception {
		Bms_sa_con_frame frame = show(new Bms_sa_con_frame());
		queryAll(frame);
		// Orders are chosen in the document STE of the Sa_con_dtl_mde and located by conid rather
		// than by position.
		CSteModel orders = ((Sa_con_dtl_mde) frame.getMdemodel()).getSacondocste();
		int row = orders.getDBtableModel().searchColumnvalue("conid", "902");
		select(orders, row, row);
		CMdeModel mde = frame.getMdemodel();
		CSteModel goods = mde.getDetailModel();
		// Selects the first goods line of order 902 so that new stock lines are added under it.
		select(mde.getMasterModel(), 0, 0);
		// The first pass asks for 3, which is inside the quota of 3 but above the 2 units lot 903
		// can spare beside reservation 990, so saving deletes the line with a message. The second
		// pass asks for 2, which fits and is kept.
		for (String qty : new String[] { "3", "2" }) {
			clickLater(frame, "新增细单");
			// An empty EDT task flushes the queue so the row added by 新增细单 exists before its lotno
			// is typed.
			onEdt(() -> { });
			// Typing into lotno of the new last row brings up the 选择货品 stock picker.
			type(goods, goods.getRowCount() - 1, "lotno", "B");
			JDialog picker = await(JDialog.class, d -> "选择货品".equals(d.getTitle()));
			JTable stock = find(picker, JTable.class, t -> true);
			// The quantity goes into the last model column of the picker's first row, the only lot
			// of goods 2 in storage.
			onEdt(() -> stock.getModel().setValueAt(qty, 0, stock.getModel().getColumnCount() - 1));
			clickLater(picker, "确定");
			clickLater(mde.getRootpanel(), "保存");
			if (qty.equals("3")) {
				assertEquals("可销库存不足的明细信息被删除！", answer(JOptionPane.OK_OPTION));
			}
		}
		onEdt(() -> { });
		assertEquals("2.000000 2.000000", value("select a.saplaceqty || ' ' || (select sum(t.dtlgoodsqty) from bms_st_io_dtl_tmp t join bms_st_io_doc_tmp d"
				+ " on d.inoutid = t.inoutid join bms_sa_con_goodsdtl g on g.congoodsdtlid = d.sourceid where g.condtlid = 9021) from bms_sa_con_dtl a where condtlid = 9021"));

		// The row is searched again because the saves may have changed where order 902 sits in the
		// grid.
		row = orders.getDBtableModel().searchColumnvalue("conid", "902");
		select(orders, row, row);
		clickLater(frame, "订单完成");
		// Two prompts come in turn: first a confirmation to complete although an allocated line is
		// unexecuted, then the success notice.
		assertEquals("有已分配的明细尚未执行，是否要将此订单完成？", answer(JOptionPane.OK_OPTION));
		assertEquals("\"完成\"操作成功！", answer(JOptionPane.OK_OPTION));
		// The order ends with usestatus 3, and only one reservation row is left on lot 903, where
		// the kept line had added a second beside 990.
		assertEquals("3 1", value("select usestatus || ' ' || (select count(*) from bms_st_io_dtl_tmp where stqtyid = 903) from bms_sa_con_doc where conid = 902"));
	}

	@Test
	void allocationBeyondTheCustomersQuotaIsRefused() throws Exception {
		// Order 903 asks for 4 of goods 2 for customer 1, above the quota of 3 set in data().
		sql("insert into bms_sa_con_doc(conid, customid, salerid, entryid, usestatus, approveflag, comefrom, storageid) values(903, 1, 1, 1, 2, 1, 1, 901)",
				"insert into bms_sa_con_dtl(condtlid, conid, goodsid, goodsdtlid, goodsqty, unitprice, total_line) values(9031, 903, 2, 2, 4, 10, 40)");
		Bms_sa_con_frame frame = show(new Bms_sa_con_frame());
		queryAll(frame);
		CSteModel orders = ((Sa_con_dtl_mde) frame.getMdemodel()).getSacondocste();
		int row = orders.getDBtableModel().searchColumnvalue("conid", "903");
		select(orders, row, row);
		select(frame.getMdemodel().getMasterModel(), 0, 0);
		clickLater(frame, "销售分配");
		assertEquals("销售分配失败：货品布洛芬为配额销售货品，可用配额为3.000000", answer(JOptionPane.OK_OPTION));
		// A refused allocation leaves no goods lines behind for 9031.
		assertEquals("0", value("select count(*) from bms_sa_con_goodsdtl where condtlid = 9031"));
	}

	@Test
	void aConsignmentOrderIsExecutedIntoAMoveToTheCustomersStorage() throws Exception {
		sql("insert into bms_st_def(storageid, opcode, storagename, entryid, customid, phystoreid) values(2, 'JS', '客户寄售库', 1, 1, 2)",
				"insert into bms_st_set_dtl values(902, 1, 1)",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(3, 'VC', '维生素C', '瓶')",
				"insert into bms_st_qty(stqtyid, storageid, goodsid, goodsdtlid, lotid, lotno, goodsqty, entryid, accflag) values(904, 1, 3, 3, 904, 'C1', 5, 1, 0)",
				"insert into bms_sa_con_doc(conid, customid, salerid, entryid, usestatus, approveflag, comefrom, contype, storageid)"
						+ " values(904, 1, 1, 1, 2, 1, 2, 3, 1)",
				"insert into bms_sa_con_dtl(condtlid, conid, goodsid, goodsdtlid, goodsqty, unitprice, total_line) values(9041, 904, 3, 3, 5, 10, 50)");
		Bms_sa_con_frame frame = show(new Bms_sa_con_frame());
		queryAll(frame);
		CSteModel orders = ((Sa_con_dtl_mde) frame.getMdemodel()).getSacondocste();
		int row = orders.getDBtableModel().searchColumnvalue("conid", "904");
		select(orders, row, row);
		select(frame.getMdemodel().getMasterModel(), 0, 0);
		clickLater(frame, "销售分配");
		assertEquals("销售分配成功！", answer(JOptionPane.OK_OPTION));
		clickLater(frame, "订单执行");
		assertEquals("订单执行成功！", answer(JOptionPane.OK_OPTION));
		assertEquals("1 2 1 5.000000 50.00", value("select m.fromstorageid || ' ' || m.tostorageid || ' ' || m.dtl_lines || ' ' || a.goodsqty || ' ' || a.zx_money"
				+ " from bms_mv_doc m join bms_mv_dtl a on a.moveid = m.moveid where a.condtlid = 9041"));
		// The 5 moved units stay reserved on lot 904 under a tmp doc of sourcetable 6, and the
		// order reaches usestatus 3.
		assertEquals("6 5.000000 3", value("select t.sourcetable || ' ' || d.dtlgoodsqty || ' ' || (select usestatus from bms_sa_con_doc where conid = 904)"
				+ " from bms_st_io_dtl_tmp d join bms_st_io_doc_tmp t on t.inoutid = d.inoutid where d.stqtyid = 904"));
	}
}
