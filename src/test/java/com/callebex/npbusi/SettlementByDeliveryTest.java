/*
 * Checks that, with the settlement window's 勾兑模式 switch at '1', a double click on a delivery in
 * the 由销售发货单生成 picker brings in that delivery's line. Pressing OK then leaves that one line as the
 * settlement's single detail row, carrying its full quantity 10 and total 120.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.npbusi.saset.bms_sa_set.Bms_sa_set_frame;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SettlementByDeliveryTest extends GuiTestSupport {

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("settlementbydelivery");
		login("1", "本部");
		// Delivery 901 for customer K1 has one line, 9011, with 10 at 12 = 120, and is the only
		// delivery the picker can offer.
		sql("insert into pub_customer(customid, customopcode, customname) values(1, 'K1', '客户一')",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(1, 'AMXL', '阿莫西林', '盒')",
				"insert into bms_sa_doc(salesid, customid, salerid, entryid, usestatus, satypeid, sa_mode, confirmdate) values(901, 1, 1, 1, 1, 1, 2, sysdate)",
				"insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsqty, unitprice, total_line) values(9011, 901, 1, 10, 12, 120)",
				"insert into np_apvalue values(1, 'com.callebex.npbusi.saset.bms_sa_set.Bms_sa_set_mde', '勾兑模式', '1')");
	}

	@Test
	void aWholeDeliveryChosenInTheDeliveryPickerBecomesTheSettlementsLines() throws Exception {
		Bms_sa_set_frame frame = show(new Bms_sa_set_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		clickLater(frame, "新增");
		onEdt(() -> { });
		type(mde.getMasterModel(), 0, "customopcode", "K1");
		clickLater(frame, "由销售发货单生成(G)");
		JDialog tick = await(JDialog.class, d -> "由销售发货单生成".equals(d.getTitle()));
		CTable docs = find(tick, CTable.class, t -> true);
		onEdt(() -> {
			// A MOUSE_CLICKED event with a click count of 2 is sent to a point just inside row 0,
			// column 1. No ticked quantity is typed, yet the line arrives with the delivery's
			// whole quantity.
			Rectangle cell = docs.getCellRect(0, 1, true);
			docs.dispatchEvent(new MouseEvent(docs, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 2, false));
		});
		clickLater(tick, "确定");
		onEdt(() -> { });
		assertEquals(1, mde.getDetailModel().getRowCount());
		assertEquals("10 120.00", mde.getDetailModel().getItemValue(0, "goodsqty").replaceAll("\\\\.0+$", "") + " " + mde.getDetailModel().getItemValue(0, "total_line"));
	}
}
