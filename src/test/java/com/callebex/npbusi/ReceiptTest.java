package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.npbusi.sales.bms_sa_dtl_invalid_qty.Bms_sa_dtl_invalid_qty_frame;
import com.callebex.npbusi.sales.bms_sa_receive.Bms_sales_receive_frame;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReceiptTest extends GuiTestSupport {
	@BeforeAll
	static void data() throws Exception {
		freshDatabase("receipt");
		login("1", "本部");
		sql("insert into pub_customer(customid, customopcode, customname) values(1, 'K1', '客户一')",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(1, 'AMXL', '阿莫西林', '盒')",
				"insert into bms_sa_doc(salesid, customid, entryid, usestatus, satypeid) values(51, 1, 1, 1, 1)",
				"insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsqty, total_line) values(511, 51, 1, 10, 100)",
				"insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsqty, total_line, correctflag) values(512, 51, 1, 5, 50, 1)");
	}

	@AfterEach
	void close() throws Exception {
		closeAll();
	}

	@Test
	void aFormalDeliveryIsReceivedOnceAndTheReceiptCancelled() throws Exception {
		MdeFrame frame = show(new Bms_sales_receive_frame());
		queryAll(frame);
		CMdeModel mde = frame.getCreatedMdemodel();
		int row = mde.getMasterModel().getDBtableModel().searchColumnvalue("salesid", "51");
		select(mde.getMasterModel(), row, row);
		clickLater(frame, "回执确认");
		// Flushes the EDT so the confirmation has run before the database is read.
		onEdt(() -> { });
		// receiveflag becomes 1 and receivemanid becomes the logged-in user 1, and the grid row
		// shows that user's name without a new query.
		assertEquals("1 1", value("select receiveflag || ' ' || receivemanid from bms_sa_doc where salesid = 51"));
		assertEquals("管理员", mde.getMasterModel().getItemValue(row, "receivemanname"));

		clickLater(frame, "回执确认");
		// Confirming again is refused because the delivery is no longer unreceived.
		assertTrue(answer(JOptionPane.OK_OPTION).contains("不是未回执"));
		clickLater(frame, "取消回执");
		onEdt(() -> { });
		// After cancelling, receiveflag is 0 and receivemanid is null, which || turns into an
		// empty string, leaving just "0".
		assertEquals("0", value("select receiveflag || receivemanid from bms_sa_doc where salesid = 51"));
	}

	@Test
	void theVoidedLinesAloneAreListed() throws Exception {
		Steframe frame = show(new Bms_sa_dtl_invalid_qty_frame());
		queryAll(frame);
		CSteModel ste = frame.getCreatedStemodel();
		assertEquals(1, ste.getRowCount());
		assertEquals("512", ste.getItemValue(0, "salesdtlid"));
	}
}
