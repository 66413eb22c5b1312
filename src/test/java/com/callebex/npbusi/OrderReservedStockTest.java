/*
 * Checks the lookup that lists the tmp stock reservations behind a sales order's goods lines,
 * opened on its own through main and for one goods line through showDialog. data() seeds goods 1
 * on lots 901 (6 free) and 902 (10, of which row 990 reserves 7, leaving 3 free), goods 2 on lot
 * 903 (4), and order 901 asking 4 of goods 1 and 3 of goods 2. It then allocates that order
 * through the order screen, so the reservations exist before any test. Tests edit the lookup's
 * grid with its 新增, 删除 and 保存 buttons and the stock picker, then compare grid and database through
 * SQL.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.npbusi.sales.bms_sa_con.Bms_sa_con_frame;
import com.callebex.npbusi.sales.bms_sa_con.st_io_info.Bms_sa_con_inout_dtl_hov;
import com.callebex.npbusi.sales.bms_sa_con.st_io_info.Bms_sa_con_inout_dtl_ste;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 销售订单对应临时出库: the reserved stock lines of an order's goods lines, listed, deleted, added and changed through the lookup. */
class OrderReservedStockTest extends GuiTestSupport {
	static final String TITLE = "销售订单发货对应的出库信息";
	/**
	 * SQL prefix that, once a stqtyid is appended, returns that lot's stock minus everything
	 * reserved on it; nvl makes a lot with no reservations return its full goodsqty.
	 */
	static final String FREE = "select q.goodsqty - nvl((select sum(t.dtlgoodsqty) from bms_st_io_dtl_tmp t where t.stqtyid = q.stqtyid), 0) from bms_st_qty q where stqtyid = ";

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("orderreserved");
		login("1", "本部");
		sql("insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(1, 'AMXL', '阿莫西林', '盒')",
				"insert into pub_goods_detail(goodsdtlid, packname, goodsid, packsize) values(1, '盒', 1, 1)",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(2, 'BFL', '布洛芬', '盒')",
				"insert into pub_goods_detail(goodsdtlid, packname, goodsid, packsize) values(2, '盒', 2, 1)",
				"insert into bms_st_def(storageid, opcode, storagename, entryid) values(1, 'K', '成品库', 1)",
				"insert into bms_st_set_dtl values(901, 901, 1)",
				"insert into bms_st_qty(stqtyid, storageid, goodsid, goodsdtlid, lotid, lotno, invaliddate, goodsqty, entryid, accflag) values(901, 1, 1, 1, 901, 'L1', date '2027-06-30', 6, 1, 0)",
				"insert into bms_st_qty(stqtyid, storageid, goodsid, goodsdtlid, lotid, lotno, invaliddate, goodsqty, entryid, accflag) values(902, 1, 1, 1, 902, 'L2', date '2028-06-30', 10, 1, 0)",
				"insert into bms_st_qty(stqtyid, storageid, goodsid, goodsdtlid, lotid, lotno, goodsqty, entryid, accflag) values(903, 1, 2, 2, 903, 'B1', 4, 1, 0)",
				"insert into bms_st_io_doc_tmp(inoutid, sourcetable, comefrom, sourceid) values(990, 2, 3, 990)",
				"insert into bms_st_io_dtl_tmp(iodtlid, inoutid, stqtyid, dtlgoodsqty) values(990, 990, 902, 7)",
				"insert into bms_sa_con_doc(conid, customid, salerid, entryid, usestatus, approveflag, comefrom, storageid) values(901, 1, 1, 1, 2, 1, 1, 901)",
				"insert into bms_sa_con_dtl(condtlid, conid, goodsid, goodsdtlid, goodsqty, unitprice, total_line) values(9011, 901, 1, 1, 4, 10, 40)",
				"insert into bms_sa_con_dtl(condtlid, conid, goodsid, goodsdtlid, goodsqty, unitprice, total_line) values(9012, 901, 2, 2, 3, 10, 30)");
		Bms_sa_con_frame frame = show(new Bms_sa_con_frame());
		queryAll(frame);
		select(frame.getMdemodel().getMasterModel(), 0, 0);
		clickLater(frame, "销售分配");
		assertEquals("销售分配成功！", answer(JOptionPane.OK_OPTION));
		// Closes the order screen so its windows are gone before the tests wait for the lookup's
		// dialogs.
		closeAll();
	}

	@Test
	void theLookupsMainListsEveryReservedLineAndADeletedLineFreesItsStock() throws Exception {
		// main builds and shows the lookup itself, so the instance is read back below through the
		// static Bms_sa_con_inout_dtl_ste.hov field.
		SwingUtilities.invokeLater(() -> Bms_sa_con_inout_dtl_hov.main(new String[0]));
		JDialog dlg = await(JDialog.class, d -> TITLE.equals(d.getTitle()));
		CSteModel lines = Bms_sa_con_inout_dtl_ste.hov.stemodel;
		// Without a filter the grid lists every reserved line except those of seed doc 990.
		assertEquals(value("select count(*) from bms_st_io_dtl_tmp where inoutid <> 990"), String.valueOf(lines.getRowCount()));
		int row = lines.getDBtableModel().searchColumnvalue("goodsid", "2");
		// Goods 2's line carries the 3 that allocation placed on lot B1.
		assertEquals("3.000000 B1", lines.getItemValue(row, "dtlgoodsqty") + " " + lines.getItemValue(row, "lotno"));
		select(lines, row, row);
		clickLater(dlg, "删除");
		clickLater(dlg, "保存");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));
		assertEquals(-1, lines.getDBtableModel().searchColumnvalue("goodsid", "2"));
		// Lot 903 has all 4 units free again, and goods 2's goods line has no tmp doc left, so
		// deleting the line also removed its header.
		assertEquals("4.000000 0", value(FREE + "903") + " " + value("select count(*) from bms_st_io_doc_tmp d join bms_sa_con_goodsdtl g on g.congoodsdtlid = d.sourceid where g.goodsid = 2"));
		closeAll();
	}

	@Test
	void throughTheLookupOfAnOrderGoodsLineLinesAreAddedAndChangedWithinWhatTheStockCanSpare() throws Exception {
		// Id of the goods line that allocation made for 9011 in data(), used as the lookup's
		// sourceid.
		String goodsline = value("select congoodsdtlid from bms_sa_con_goodsdtl where condtlid = 9011");
		Bms_sa_con_inout_dtl_hov hov = new Bms_sa_con_inout_dtl_hov();
		hov.setSourceid(goodsline);
		hov.setGoodsid("1");
		hov.setGoodsdtlid("1");
		hov.setSabmsstset("901");
		hov.setLotflag(true);
		// The where string limits the grid to the reservations of that one goods line.
		SwingUtilities.invokeLater(() -> hov.showDialog(null, "", "", "", "sourceid = " + goodsline));
		JDialog dlg = await(JDialog.class, d -> TITLE.equals(d.getTitle()));
		CSteModel lines = hov.stemodel;
		// Allocation put all 4 units of 9011 on lot L1, which has 6 free, so one reserved line
		// shows.
		assertEquals(1, lines.getRowCount());
		// Adds 2 from L2, changes the L1 line to 5, then adds 1 more from L2.
		clickLater(dlg, "新增");
		pick("L2", "2");
		doubleClick(lines, lines.getDBtableModel().searchColumnvalue("lotno", "L1"));
		pick("L1", "5");
		clickLater(dlg, "新增");
		pick("L2", "1");
		// Row 2 is the third line, the second L2 addition, deleted before it is ever saved, so
		// only two lines are stored.
		select(lines, 2, 2);
		clickLater(dlg, "删除");
		clickLater(dlg, "保存");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));
		String stored = "select listagg(t.stqtyid || ' ' || t.dtlgoodsqty, ',') within group (order by t.stqtyid) from bms_st_io_dtl_tmp t"
				+ " join bms_st_io_doc_tmp d on d.inoutid = t.inoutid where d.comefrom = -1 and d.sourceid = " + goodsline;
		assertEquals("901 5,902 2", value(stored));
		// After saving, the grid's L2 row holds the iodtlid the database gave it.
		assertEquals(value("select iodtlid from bms_st_io_dtl_tmp where stqtyid = 902 and inoutid <> 990"), lines.getItemValue(lines.getDBtableModel().searchColumnvalue("lotno", "L2"), "iodtlid"));

		// Raising the L2 line to 5 exceeds what lot 902 can spare: 10 minus the 7 held by row 990
		// leaves 3, the figure in the message, so saving is refused and the stored lines keep
		// their values.
		doubleClick(lines, lines.getDBtableModel().searchColumnvalue("lotno", "L2"));
		pick("L2", "5");
		clickLater(dlg, "保存");
		assertEquals("货品阿莫西林可销库存不足，可销数量为3.000000", answer(JOptionPane.OK_OPTION));
		assertEquals("901 5,902 2", value(stored));
		closeAll();
	}

	/** Double-clicks a row of the lookup's grid, as one changes a line. */
	static void doubleClick(CSteModel lines, int row) throws Exception {
		select(lines, row, row);
		// The click lands 2 pixels inside column 1 of the row with a click count of 2, so the grid
		// treats it as a double-click.
		Rectangle cell = lines.getTable().getCellRect(row, 1, true);
		SwingUtilities.invokeLater(() -> lines.getTable().dispatchEvent(new MouseEvent(lines.getTable(), MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 2, cell.y + 2, 2, false)));
	}

	/** Types the quantity to take into the stock picker's row of a lot and takes it. */
	static void pick(String lotno, String qty) throws Exception {
		JDialog picker = await(JDialog.class, d -> "货品库存".equals(d.getTitle()));
		JTable stock = find(picker, JTable.class, t -> true);
		// Finds the lot column by its name instead of a fixed position.
		int lot = stock.getColumnModel().getColumnIndex("lotno");
		for (int r = 0; r < stock.getRowCount(); r++) {
			int at = r;
			// Every row whose lot number matches gets the quantity in the model's last column.
			if (lotno.equals(stock.getModel().getValueAt(r, lot))) {
				onEdt(() -> stock.getModel().setValueAt(qty, at, stock.getModel().getColumnCount() - 1));
			}
		}
		clickLater(picker, "确定");
		// Flushes the EDT so the picked quantities reach the lookup grid before the caller goes
		// on.
		onEdt(() -> { });
	}
}
