/*
 * Exercises the sales invoice screen against a fresh database. The setup seeds one customer, one
 * good, tax invoice details, and confirmed settlement 901, with a sold line of 10 × 12 = 120 and a
 * return line of -2 × 12 = -24. It also grants six named rights on the bill master-detail class.
 * The first test builds an invoice from the settlement, confirms it, uploads it, backfills its
 * number, makes a red invoice from it, and voids it. The second test inserts invoice 902 directly
 * and runs the export, flag and number-clearing actions on it.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.npbusi.saset.bms_sa_bill.Bms_sa_bill_frame;
import com.callebex.npbusi.saset.bms_sa_bill.saset_invoice.Bms_sa_set_invoice_frame;
import com.callebex.npbusi.saset.bms_sa_bill.saset_tick.Bms_sa_set_billtick_frame;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InvoiceTest extends GuiTestSupport {
	/**
	 * The np_apvalue rows are keyed by this class name, so the rights apply to the bill screen's
	 * model.
	 */
	static final String MDE = "com.callebex.npbusi.saset.bms_sa_bill.Bms_sa_bill_mde";

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("invoice");
		login("1", "本部");
		sql("insert into pub_customer(customid, customopcode, customname) values(1, 'K1', '客户一')",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(1, 'AMXL', '阿莫西林', '盒')",
				"insert into bms_sa_inv_info values(901, 1, 2, '客户一', 'TAX1', '地址', '电话', '帐号')",
				"insert into bms_sa_settle_doc(sasettleid, customid, entryid, usestatus, settype, initflag, invtype) values(901, 1, 1, 1, 1, 0, 1)",
				"insert into bms_sa_settle_dtl(sasettledtlid, sasettleid, goodsid, goodsqty, unitprice, total_line, taxrate) values(9011, 901, 1, 10, 12, 120, 0.13)",
				"insert into bms_sa_settle_dtl(sasettledtlid, sasettleid, goodsid, goodsqty, unitprice, total_line, taxrate) values(9012, 901, 1, -2, 12, -24, 0.13)",
				"insert into np_apvalue values(1, '" + MDE + "', '确定权限', '1')", "insert into np_apvalue values(2, '" + MDE + "', '作废发票权限', '1')",
				"insert into np_apvalue values(3, '" + MDE + "', '导出金穗权限', '1')", "insert into np_apvalue values(4, '" + MDE + "', '清除导出标志权限', '1')",
				"insert into np_apvalue values(5, '" + MDE + "', '清空发票号权限', '1')", "insert into np_apvalue values(6, '" + MDE + "', '发票回执确认权限', '1')");
	}

	@Test
	void anInvoiceIsMadeFromASettlementConfirmedIssuedByTheTaxSystemNumberedAndVoided() throws Exception {
		MdeFrame frame = show(new Bms_sa_bill_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		clickLater(frame, "新增");
		onEdt(() -> { });
		type(mde.getMasterModel(), 0, "customopcode", "K1");
		type(mde.getMasterModel(), 0, "invtype", "1");
		type(mde.getMasterModel(), 0, "jsinvtype", "2");
		// The pick dialog lists the settlement lines with editable quantity and amount columns.
		clickLater(frame, "由销售结算单生成(G)");
		JDialog tick = await(JDialog.class, d -> "选择销售结算单".equals(d.getTitle()));
		CTable grid = find(tick, CTable.class, t -> true);
		DBTableModel rows = (DBTableModel) grid.getModel();
		// Row 0 is the return line (sorted first), selected but left out with 0.00; row 1 the sold line.
		onEdt(() -> {
			rows.setValueAt("0.00", 0, column(rows, "thistickmoney"));
			rows.setValueAt("10", 1, column(rows, "thistickqty"));
			rows.setValueAt("120.00", 1, column(rows, "thistickmoney"));
			grid.setRowSelectionInterval(0, 1);
		});
		clickLater(tick, "确定");
		answer(JOptionPane.OK_OPTION);
		onEdt(() -> { });
		// Only the sold line becomes an invoice line, because the return line's amount was set to
		// 0.00.
		assertEquals(1, mde.getDetailModel().getRowCount());
		clickLater(mde.getRootpanel(), "保存");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));

		select(mde.getMasterModel(), 0, 0);
		clickLater(frame, "确定(Q)");
		assertEquals("确定成功!", answer(JOptionPane.OK_OPTION));
		clickLater(frame, "确定(Q)");
		// A second confirm is refused because the invoice is no longer in the temporary state.
		assertEquals("请选择一条临时状态的发票记录!", answer(JOptionPane.OK_OPTION));
		clickLater(frame, "发票上传金税接口(I)");
		// The first answer accepts the upload question and the second closes the success message.
		assertEquals("确定要上传金税平台吗?", answer(JOptionPane.YES_OPTION));
		assertEquals("上传成功!", answer(JOptionPane.OK_OPTION));
		// The backfill shows no message to wait for, so the test drains the event queue and pauses
		// before reading the database.
		clickLater(frame, "回填发票金税接口(H)");
		onEdt(() -> { });
		Thread.sleep(300);
		onEdt(() -> { });
		// The expected values are status 1, invoice status 2, the backfilled number and code, and
		// one tax detail row. The billid 902 filter keeps the result independent of whether the
		// other test ran first.
		assertEquals("1 2 00000001 1000000001 1", value("select b.usestatus || ' ' || b.invoice_status || ' ' || b.billno || ' ' || b.billcode || ' '"
				+ " || (select count(*) from bms_bill_taxdtl t where t.billid = b.billid) from bms_bill_doc b where b.billid <> 902"));

		clickLater(frame, "新增");
		onEdt(() -> { });
		// The new master row is appended, so its index is the last row.
		int red = mde.getMasterModel().getRowCount() - 1;
		type(mde.getMasterModel(), red, "customopcode", "K1");
		type(mde.getMasterModel(), red, "jsinvtype", "2");
		type(mde.getMasterModel(), red, "ishp", "1");
		type(mde.getMasterModel(), red, "blueinvchyy", "退货");
		clickLater(frame, "由发票生成(S)");
		JDialog blue = await(JDialog.class, d -> "选择发票单".equals(d.getTitle()));
		CTable blues = find(blue, CTable.class, t -> true);
		onEdt(() -> blues.setRowSelectionInterval(0, 0));
		clickLater(blue, "确定");
		answer(JOptionPane.OK_OPTION);
		onEdt(() -> { });
		clickLater(mde.getRootpanel(), "保存");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));
		// ishp = 1 is set only on the red invoice typed above, so the largest such billid is the
		// one just saved.
		String redid = value("select max(billid) from bms_bill_doc where ishp = 1");
		red = mde.getMasterModel().getDBtableModel().searchColumnvalue("billid", redid);
		select(mde.getMasterModel(), red, red);
		clickLater(frame, "确定(Q)");
		assertEquals("确定成功!", answer(JOptionPane.OK_OPTION));
		clickLater(frame, "发票上传金税接口(I)");
		assertEquals("确定要上传金税平台吗?", answer(JOptionPane.YES_OPTION));
		assertEquals("上传成功!", answer(JOptionPane.OK_OPTION));
		// The red invoice carries the blue invoice's number and code, and its line quantity is the
		// negated 10.
		assertEquals("00000001 1000000001 -10.000000", value("select b.oriinvno || ' ' || b.oriinvcode || ' ' || t.invogoodsqty from bms_bill_doc b"
				+ " join bms_bill_dtl t on t.billid = b.billid where b.billid = " + redid));
		// Row 0 is the invoice that 643 expects voided.
		select(mde.getMasterModel(), 0, 0);

		clickLater(frame, "作废发票(I)");
		onEdt(() -> { });
		// Voiding shows no message; the status drops to 0 on the original invoice, not on the red
		// one.
		assertEquals("0", value("select usestatus from bms_bill_doc where billno = '00000001' and nvl(ishp, 0) <> 1"));
	}

	@Test
	void aConfirmedInvoiceIsExportedItsFlagClearedItsReceiptConfirmedAndItsNumberCleared() throws Exception {
		sql("insert into bms_bill_doc(billid, entryid, customid, usestatus, billno, billcode, credate) values(902, 1, 1, 1, 'FP1', 'C1', sysdate)",
				"insert into bms_bill_dtl(billdtlid, billid, goodsid, goodsname, invogoodsqty, unitprice, total_line, sasettledtlid) values(902, 902, 1, '阿莫西林', 1, 12, 12, 9011)",
				"update bms_sa_settle_dtl set invno = 'FP1' where sasettledtlid = 9011");
		for (Steframe alone : new Steframe[] { new Bms_sa_set_invoice_frame(), new Bms_sa_set_billtick_frame() }) {
			queryAll(show(alone));
			assertTrue(alone.getCreatedStemodel().getDBtableModel().searchColumnvalue("sasettledtlid", "9011") >= 0, alone.getTitle());
			onEdt(alone::dispose);
		}
		MdeFrame frame = show(new Bms_sa_bill_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		// Retrieves only invoice 902, so row 0 is that invoice.
		mde.getMasterModel().doRetrieve("billid = 902");
		select(mde.getMasterModel(), 0, 0);
		clickLater(frame, "确定发票");
		// 确定发票 is refused, though the setup grants the right named 确定权限.
		assertEquals("您没有权限执行该操作！", answer(JOptionPane.OK_OPTION));
		File text = File.createTempFile("jinsui", ".txt");
		clickLater(frame, "导出金穗(O)");
		JDialog save = await(JDialog.class, d -> find(d, JFileChooser.class, c -> true) != null);
		JFileChooser chooser = find(save, JFileChooser.class, c -> true);
		onEdt(() -> {
			chooser.setSelectedFile(text);
			chooser.approveSelection();
		});
		assertEquals("导出金穗成功！", answer(JOptionPane.OK_OPTION));
		// The export is GBK, tab-separated text; the part before the address field holds H, the
		// billid, the number, the customer name and the tax number.
		assertEquals("H\t902\tFP1\t客户一\tTAX1", new String(Files.readAllBytes(text.toPath()), "GBK").split("\t地址")[0]);
		// Exporting sets taxflag to 1 on both the invoice and its line.
		assertEquals("1 1", value("select b.taxflag || ' ' || t.taxflag from bms_bill_doc b join bms_bill_dtl t on t.billid = b.billid where b.billid = 902"));
		clickLater(frame, "清除导出标志(M)");
		assertEquals("清除导出标志成功！", answer(JOptionPane.OK_OPTION));
		clickLater(frame, "发票回执确认(C)");
		answer(JOptionPane.OK_OPTION);
		select(mde.getDetailModel(), 0, 0);
		clickLater(frame, "清空发票号(N)");
		assertEquals("清空发票号成功!", answer(JOptionPane.OK_OPTION));
		assertEquals("0 1  ", value("select b.taxflag || ' ' || b.backflag || ' ' || b.billno || ' ' || (select invno from bms_sa_settle_dtl where sasettledtlid = 9011)"
				+ " from bms_bill_doc b where b.billid = 902"));
	}
}
