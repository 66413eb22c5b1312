package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.npbusi.sales.bms_sales_back_return.Bms_saback_return_frame;
import com.callebex.npbusi.sales.bms_st_rg_plan.DisposeSalesBack_frame;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReturnReceiptTest extends GuiTestSupport {
	@BeforeAll
	static void data() throws Exception {
		freshDatabase("returnreceipt");
		login("1", "本部");
		sql("insert into pub_customer(customid, customopcode, customname) values(1, 'K1', '客户一')",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(1, 'AMXL', '阿莫西林', '盒')",
				"insert into pub_goods_detail(goodsdtlid, packname, goodsid) values(1, '盒', 1)",
				"insert into bms_st_def(storageid, opcode, storagename, entryid) values(1, 'S1', '总库', 1)",
				"insert into bms_sa_doc(salesid, customid, salerid, entryid, usestatus, satypeid) values(71, 1, 1, 1, 1, 1)",
				"insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsdtlid, storageid, goodsqty, unitprice, total_line) values(711, 71, 1, 1, 1, 10, 12, 120)",
				"insert into bms_tr_fetch_dtl(fetchdtlid, fetchid, saledtlid) values(1, 1, 711)",
				"insert into bms_st_rg_doc values(1, 1, 2, 2, sysdate, 1, 1)",
				"insert into bms_st_rg_dtl(rgdtlid, rgid, fetchdtlid, goodsid, goodsdtlid, goodsqty, salerid) values(11, 1, 1, 1, 1, 3, 1)");
	}

	@AfterEach
	void close() throws Exception {
		closeAll();
	}

	@Test
	void aReceiptOfReturnedGoodsBecomesAConfirmedReturnAtTheSoldPriceAndIsTakenBack() throws Exception {
		MdeFrame frame = show(new DisposeSalesBack_frame());
		queryAll(frame);
		CMdeModel mde = frame.getCreatedMdemodel();
		// Only receipt 1 exists, so exactly one master row is listed.
		assertEquals(1, mde.getMasterModel().getRowCount());
		select(mde.getMasterModel(), 0, 0);
		assertEquals("12.000000", mde.getDetailModel().getItemValue(0, "unitprice"));
		clickLater(frame, "生成销退单");
		assertEquals("生成销退单成功!", answer(JOptionPane.OK_OPTION));
		// Once its return is generated, the receipt drops out of the list and the master model is
		// empty.
		assertEquals(0, mde.getMasterModel().getRowCount());
		// bms_sabk_strg_tmp links receipt 1 to the return it produced, and that salesid keys every
		// later check.
		String salesid = value("select salesid from bms_sabk_strg_tmp where rgid = 1");
		assertEquals("1 2 -36.00 711", value("select d.usestatus || ' ' || d.satypeid || ' ' || l.total_line || ' ' || l.sadtlidmodel"
				+ " from bms_sa_doc d join bms_sa_dtl l on l.salesid = d.salesid where d.salesid = " + salesid));
		// The customer's credit entry carries the same -36.00.
		assertEquals("-36.00", value("select debt from bms_credit_bill_tmp where docid = " + salesid));

		frame = show(new Bms_saback_return_frame());
		queryAll(frame);
		mde = frame.getCreatedMdemodel();
		// The return is looked up by its salesid, so other listed rows do not matter.
		int row = mde.getMasterModel().getDBtableModel().searchColumnvalue("salesid", salesid);
		select(mde.getMasterModel(), row, row);
		clickLater(frame, "回退销退业务");
		assertEquals("回退销退业务处理成功！", answer(JOptionPane.OK_OPTION));
		// Rollback leaves the return at usestatus 0 and receipt 1 at usestatus 2, and empties the
		// link table.
		assertEquals("0 2", value("select d.usestatus || ' ' || r.usestatus from bms_sa_doc d, bms_st_rg_doc r where r.rgid = 1 and d.salesid = " + salesid));
		assertEquals("0", value("select count(*) from bms_sabk_strg_tmp"));

		// a return not made of a receipt is not taken back here
		sql("insert into bms_sa_doc(salesid, customid, entryid, usestatus, satypeid, rgid) values(72, 1, 1, 1, 2, 9)");
		frame = show(new Bms_saback_return_frame());
		queryAll(frame);
		mde = frame.getCreatedMdemodel();
		row = mde.getMasterModel().getDBtableModel().searchColumnvalue("salesid", "72");
		select(mde.getMasterModel(), row, row);
		clickLater(frame, "回退销退业务");
		// Document 72 has satypeid 2 and rgid 9 but no row in the link table, and the rollback
		// answers with its refusal text instead of a success message.
		assertTrue(answer(JOptionPane.OK_OPTION).contains("销退单不是由销退收货生成的"));
	}
}
