/*
 * Follows one direct-transfer document in which AMXL is bought at 8 and sold at 7. data() seeds
 * customer K1, goods AMXL, storage S1, and rights to confirm, roll back, make and unmake flow
 * documents, plus the option that records the latest sales price. The single test enters and saves
 * the document, confirms it past the price warning, rolls it back and confirms it again, then
 * makes and unmakes its flow documents, checking the tables after each step.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.npbusi.sales.bms_direct_sa.Bms_direct_sa_frame;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DirectTransferTest extends GuiTestSupport {
	static final String MDE = "com.callebex.npbusi.sales.bms_direct_sa.Bms_direct_sa_mde";

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("direct");
		login("1", "本部");
		sql("insert into pub_customer(customid, customopcode, customname) values(1, 'K1', '客户一')",
				"insert into pub_custom_to_saler values(1, 1, 1, 1)",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(1, 'AMXL', '阿莫西林', '盒')",
				"insert into bms_st_def(storageid, opcode, storagename, entryid) values(1, 'S1', '总库', 1)",
				"insert into np_apvalue values(1, '" + MDE + "', '确定权限', '1')", "insert into np_apvalue values(2, '" + MDE + "', '回退确定权限', '1')",
				"insert into np_apvalue values(3, '" + MDE + "', '生成流程单据权限', '1')", "insert into np_apvalue values(4, '" + MDE + "', '回退流程单据权限', '1')",
				"insert into np_apvalue values(5, '" + MDE + "', '是否生成最近销价：0-否，1-是', '1')");
	}

	@Test
	void aTransferSoldBelowItsPurchasePriceIsConfirmedOnAskingAndMakesAndUnmakesItsFlowDocuments() throws Exception {
		MdeFrame frame = show(new Bms_direct_sa_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		clickLater(frame, "新增");
		onEdt(() -> { });
		type(mde.getMasterModel(), 0, "customopcode", "K1");
		type(mde.getMasterModel(), 0, "saleropcode", "admin");
		type(mde.getMasterModel(), 0, "storageopcode", "S1");
		clickLater(frame, "新增细单");
		onEdt(() -> { });
		type(mde.getDetailModel(), 0, "opcode", "AMXL");
		type(mde.getDetailModel(), 0, "suprice", "8");
		type(mde.getDetailModel(), 0, "saprice", "7");
		// Ten units at a sales price of 7 later give satotalline 70.00.
		type(mde.getDetailModel(), 0, "goodsuseqty", "10");
		type(mde.getDetailModel(), 0, "lotno", "L1");
		// Lot L1 does not exist yet, so the frame asks whether to create it, and OK accepts.
		assertEquals("该批号不存在，是否要新生成该批号?", answer(JOptionPane.OK_OPTION));
		type(mde.getDetailModel(), 0, "invaliddate", "2030-12-31");
		clickLater(frame, "保存");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));
		String docid = mde.getMasterModel().getItemValue(0, "docid");
		assertEquals("70.00", value("select satotalline from bms_direct_sa_dtl where docid = " + docid));

		select(mde.getMasterModel(), 0, 0);
		clickLater(frame, "确定");
		// The sales price of 7 is below the purchase price of 8, so the confirm asks first; YES
		// lets it go through.
		assertEquals("进价或销价不符合规定，确定继续？", answer(JOptionPane.YES_OPTION));
		assertEquals("1", value("select usestatus from bms_direct_sa_doc where docid = " + docid));
		clickLater(frame, "回退确定");
		onEdt(() -> { });
		assertEquals("2", value("select usestatus from bms_direct_sa_doc where docid = " + docid));
		clickLater(frame, "确定");
		// The document is confirmed again, because the flow documents are made from a confirmed
		// document.
		answer(JOptionPane.YES_OPTION);

		select(mde.getDetailModel(), 0, 0);
		clickLater(frame, "生成流程单据");
		assertEquals("生成流程单据成功。", answer(JOptionPane.OK_OPTION));
		// The generated sales document is found through the salesdtlid stored on the finished
		// direct-transfer line.
		String salesid = value("select s.salesid from bms_direct_sa_dtl a join bms_sa_dtl s on s.salesdtlid = a.salesdtlid where a.finishflag = 1 and a.docid = " + docid);
		// The generated sales document is already confirmed with a line total of 70.00, and it has
		// one settlement link. The purchase contract made from it keeps the price of 8. Lot L1 now
		// exists. Because option 5 is set to 1, K1's latest sales price for AMXL is recorded as 7.
		assertEquals("1 70.00", value("select d.usestatus || ' ' || s.total_line from bms_sa_doc d join bms_sa_dtl s on s.salesid = d.salesid where d.salesid = " + salesid));
		assertEquals("1", value("select count(*) from bms_sa_doctoset t join bms_sa_dtl s on s.salesdtlid = t.salesdtlid where s.salesid = " + salesid));
		assertEquals("8.000000", value("select c.unitprice from bms_su_con_dtl c join bms_su_con_doc d on d.suconid = c.suconid where d.sourcesalesid = " + salesid));
		assertEquals("L1", value("select l.lotno from bms_lot_def l join bms_direct_sa_dtl a on a.lotid = l.lotid where a.docid = " + docid));
		assertEquals("7.000000", value("select lastsaprice from bms_goods_saprice_custom_ref where customid = 1 and goodsid = 1"));

		// a document whose flow documents are made is not rolled back
		select(mde.getMasterModel(), 0, 0);
		clickLater(frame, "回退确定");
		assertTrue(answer(JOptionPane.OK_OPTION).contains("单据已生成流程单据，不能回退确定"));

		select(mde.getDetailModel(), 0, 0);
		clickLater(frame, "回退流程单据");
		assertEquals("回退流程单据成功。", answer(JOptionPane.OK_OPTION));
		// Unmaking deletes the generated sales document and purchase contract, and resets the
		// line's finishflag to 0.
		assertEquals("0", value("select count(*) from bms_sa_doc where salesid = " + salesid));
		assertEquals("0", value("select count(*) from bms_su_con_doc where sourcesalesid = " + salesid));
		assertEquals("0", value("select finishflag from bms_direct_sa_dtl where docid = " + docid));
	}
}
