/*
 * Walks a hospital order through to a sales order using a fresh database. The setup creates one
 * customer, two goods with prices, and two hospital goods, of which only the second is matched to
 * an ERP good. It also creates order H001 with a line for each hospital good. The test first
 * checks the order and shortage lists, then shows that generation is refused while a line is
 * unmatched. It matches the first good in the goods screen and checks the values that save fills
 * in. It then generates the sales order and shows that a second generation writes nothing.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.npbusi.inf.Sa_interface_frame;
import com.callebex.npbusi.inf.goods.Inf_goods_frame;
import com.callebex.npbusi.inf.order.Order_Details_frame;
import com.callebex.npbusi.inf.owe.Outage_Details_frame;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Hospital orders: goods matching, the order and shortage lists, and the sales order made of an order. */
class InterfaceOrderTest extends GuiTestSupport {
	@BeforeAll
	static void data() throws Exception {
		freshDatabase("interface");
		login("1", "本部");
		// hrp_goods row 1 has a null goodsid, so the first order line starts unmatched. The 7
		// expected later as supriceid appears only in the zx_su_price_type row.
		sql("insert into pub_customer(customid, customopcode, customname, customertype) values(1, 'K1', '客户一', null)", "insert into pub_custom_to_saler values(1, 1, 1, 1)",
				"insert into pub_goods(goodsid, opcode, goodsname, goodstype, goodsunit, prodarea, factoryname) values(1, 'AMXL', '阿莫西林', '0.25g', '盒', '山东', '一厂')",
				"insert into pub_goods(goodsid, opcode, goodsname, goodstype, goodsunit, prodarea, factoryname) values(2, 'BFL', '布洛芬', '0.1g', '瓶', '山东', '二厂')",
				"insert into pub_goods_detail(goodsdtlid, packname, goodsid) values(1, '盒', 1)", "insert into pub_goods_detail(goodsdtlid, packname, goodsid) values(2, '瓶', 2)",
				"insert into pub_price_type(priceid, priceopcode, pricename) values(1, 'PF', '批发价')", "insert into bms_sa_goods_price values(1, 1, 1, null, 1, 12.5)",
				"insert into bms_sa_goods_price values(2, 1, 2, null, 1, 8)",
				"insert into zx_su_price_type values(1, 7, '采购价', 'CG', 6, 1, 1, '10')",
				"insert into bms_tr_pos_def(tranposid, opcode, tranposname, companyid, usestatus, entryid) values(1, 'P1', '医院库房', 1, 1, 1)", "insert into bms_st_def(storageid, opcode, storagename, entryid) values(1, 'S1', '总库', 1)",
				"insert into hrp_goods(hrpgoodsid, yljgbm, hisgoodsname, hisgoodstype, goodsid, entryid) values(1, 1, '阿莫西林胶囊', '0.25g', null, 1)",
				"insert into hrp_goods(hrpgoodsid, yljgbm, hisgoodsname, hisgoodstype, goodsid, entryid) values(2, 1, '布洛芬片', '0.1g', 2, 1)",
				"insert into mid2erp_out_doc(docid, hisorderid, yljgbm, customname, entryid, usestatus, credate) values(1, 'H001', 1, '客户一', 1, 0, sysdate)",
				"insert into mid2erp_out_dtl values(1, 1, '阿莫西林胶囊', '0.25g', 4, null)",
				"insert into mid2erp_out_dtl values(2, 1, '布洛芬片', '0.1g', 2, null)");
	}

	@AfterEach
	void close() throws Exception {
		closeAll();
	}

	/**
	 * Shows the list screen and runs an empty-condition query, so the returned model holds every
	 * row the screen's query yields.
	 */
	static CSteModel list(Steframe frame) throws Exception {
		queryAll(show(frame));
		return frame.getCreatedStemodel();
	}

	@Test
	void anOrderBecomesASalesOrderOnceItsGoodsAreMatched() throws Exception {
		assertEquals(2, list(new Order_Details_frame()).getRowCount());
		// The shortage list shows both order lines until the sales order exists; the same check at
		// 400 expects 0.
		assertEquals(2, list(new Outage_Details_frame()).getRowCount());

		MdeFrame frame = show(new Sa_interface_frame());
		queryAll(frame);
		clickLater(frame, "确定");
		// Row 1 is refused because hospital good 1 has no goodsid yet.
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("第1行货品未对照"));

		Steframe goods = show(new Inf_goods_frame());
		queryAll(goods);
		CSteModel m = goods.getCreatedStemodel();
		int row = m.getDBtableModel().searchColumnvalue("hrpgoodsid", "1");
		// a price is chosen only for matched goods
		type(m, row, "priceid", "1");
		assertEquals("货品未选择，请先对照货品！！", answer(JOptionPane.OK_OPTION));
		// After the message, a lookup dialog titled like the model opens; cancelling it leaves
		// priceid empty, as 383 checks.
		clickLater(await(JDialog.class, d -> d.getTitle().equals(m.title)), "取消");
		onEdt(() -> { });
		assertEquals("", m.getItemValue(row, "priceid"));
		// Typing the goodsid saves the row by itself, with no save button pressed, and the save
		// fills in the price, purchase price type and operating fields read back below.
		type(m, row, "goodsid", "1");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));
		assertEquals("1", value("select goodsid from hrp_goods where hrpgoodsid = 1"));
		assertEquals("1", value("select priceid from hrp_goods where hrpgoodsid = 1"));
		assertEquals("7", value("select supriceid from hrp_goods where hrpgoodsid = 1"));
		assertEquals("1", value("select operatingid from hrp_goods where hrpgoodsid = 1"));

		// A new frame and query are needed so the detail grid rereads the now-matched goods name.
		frame = show(new Sa_interface_frame());
		queryAll(frame);
		CMdeModel mde = frame.getCreatedMdemodel();
		assertEquals("阿莫西林", mde.getDetailModel().getItemValue(0, "goodsname"));
		clickLater(frame, "确定");
		assertEquals("生成销售订单成功", answer(JOptionPane.OK_OPTION));
		assertEquals("1", mde.getMasterModel().getItemValue(0, "usestatus"));
		// The total is 4 × 12.5 for good 1 plus 2 × 8 for good 2, which is 50 + 16 = 66.00.
		assertEquals("66.00", value("select total from bms_sa_con_doc where customid = 1 and salerid = 1 and targetposid = 1 and storageid = 1"));
		// The unit comes from good 1's package name in pub_goods_detail.
		assertEquals("盒", value("select goodsuseunit from bms_sa_con_dtl where goodsid = 1 and goodsqty = 4"));
		assertEquals(0, list(new Outage_Details_frame()).getRowCount());

		// an order made once is not made again
		clickLater(frame, "确定");
		assertTrue(answer(JOptionPane.OK_OPTION).contains("已生成销售订单"));
		// A count of 1 shows that the second press added no sales order.
		assertEquals("1", value("select count(*) from bms_sa_con_doc"));
	}
}
