package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.npbusi.saset.bms_sa_set_adjust.Bms_sa_set_adjust_frame;
import com.callebex.pubsrv.CreateInvnoDialog;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SettleAdjustDocTest extends GuiTestSupport {

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("settleadjustdoc");
		login("1", "本部");
		ClientUserManager.getCurrentUser().setRoleid("7");
		sql("insert into pub_customer(customid, customopcode, customname) values(1, 'K1', '客户一')",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(1, 'AMXL', '阿莫西林', '盒')",
				"insert into bms_sa_settle_doc(sasettleid, customid, entryid, usestatus, settype, initflag, sa_mode) values(901, 1, 1, 1, 1, 0, 1)",
				"insert into bms_sa_settle_dtl(sasettledtlid, sasettleid, goodsid, goodsqty, unitprice, total_line) values(9011, 901, 1, 10, 12, 120)",
				"insert into np_apvalue values(901, 'com.callebex.npbusi.saset.bms_sa_set_adjust.Bms_sa_set_adjust_mde', '发票号是否自动递增生成', '1')",
				"insert into bms_invoice_no_set(setid, roleidset, invoicelen, curinvoiceno, invoicecode) values(902, '7', 6, '000100', 'R1')");
	}

	@Test
	void aPriceDifferenceIsMadeForASettlementLineConfirmedRolledBackAndVoided() throws Exception {
		MdeFrame frame = show(new Bms_sa_set_adjust_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		clickLater(frame, "新增");
		onEdt(() -> { });
		type(mde.getMasterModel(), 0, "customopcode", "K1");
		clickLater(frame, "勾兑结算细单(T)");
		JDialog hov = await(JDialog.class, d -> "多选销售结算单".equals(d.getTitle()));
		CTable grid = find(hov, CTable.class, t -> true);
		onEdt(() -> grid.setRowSelectionInterval(0, 0));
		clickLater(hov, "确定");
		onEdt(() -> { });
		// The picked line's amount is overwritten with -8, the difference itself; the source
		// line's 120 is kept as oldmoney.
		type(mde.getDetailModel(), 0, "total_line", "-8");
		clickLater(mde.getRootpanel(), "保存");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));
		// The new document is the only one with settype 2, as the seeded settlement has settype 1.
		String doc = value("select sasettleid from bms_sa_settle_doc where settype = 2");
		assertEquals("-8 1 9011 120.00", value("select d.total || ' ' || d.dtl_lines || ' ' || t.oldsasettledtlid || ' ' || t.oldmoney"
				+ " from bms_sa_settle_doc d join bms_sa_settle_dtl t on t.sasettleid = d.sasettleid where d.sasettleid = " + doc));

		select(mde.getMasterModel(), 0, 0);
		clickLater(frame, "确定(C)");
		onEdt(() -> { });
		assertEquals("1 1 -8.00", value("select d.usestatus || ' ' || (select adjstflag from bms_sa_settle_dtl where sasettledtlid = 9011) || ' '"
				+ " || (select sum(debt) from bms_credit_bill_tmp) from bms_sa_settle_doc d where d.sasettleid = " + doc));
		clickLater(frame, "确定(C)");
		assertEquals("第1行销售结算补差单不是临时状态，不能进行确定！", answer(JOptionPane.OK_OPTION));
		select(mde.getDetailModel(), 0, 0);
		clickLater(frame, "生成发票(G)");
		CreateInvnoDialog invoice = await(CreateInvnoDialog.class, d -> true);
		// The invoice dialog offers 000100, the current number of the range set for role 7;
		// cancelling leaves the number unused.
		assertEquals("000100", find(invoice, JTextField.class, f -> "invno".equals(f.getName())).getText());
		clickLater(invoice, "取消");
		clickLater(frame, "回退确定(B)");
		onEdt(() -> { });
		// Rolling back sets usestatus 2, clears adjstflag on 9011 and brings the credit sum back
		// to 0.00.
		assertEquals("2 0 0.00", value("select d.usestatus || ' ' || (select adjstflag from bms_sa_settle_dtl where sasettledtlid = 9011) || ' '"
				+ " || (select sum(debt) from bms_credit_bill_tmp) from bms_sa_settle_doc d where d.sasettleid = " + doc));
		select(mde.getDetailModel(), 0, 0);
		clickLater(frame, "作废(I)");
		onEdt(() -> { });
		// Voiding the only detail row sets its invalidflag to 1 and leaves the document at
		// usestatus 0 with no counted lines.
		assertEquals("0 0 1", value("select d.usestatus || ' ' || d.dtl_lines || ' ' || t.invalidflag from bms_sa_settle_doc d join bms_sa_settle_dtl t"
				+ " on t.sasettleid = d.sasettleid where d.sasettleid = " + doc));
	}
}
