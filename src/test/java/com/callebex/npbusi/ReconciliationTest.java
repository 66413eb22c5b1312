/*
 * Covers the hospital usage path: a usage spreadsheet is imported into a reconciliation sheet, its
 * line is matched to stock, the sheet is confirmed into a sales document, and that document is
 * opened from the sheet. The setup seeds one customer, lot L1 with 20 in storage 1, a customer
 * price and reconciliation sheet 901, plus the confirm permission. The test builds the .xls itself
 * with Apache POI and passes it through the real file chooser. It then moves across three frames
 * in a fixed order, each reading rows that the previous step wrote.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.npbusi.sales.bms_sa_doc.Bms_sales_frame;
import com.callebex.npbusi.saset.bms_sa_reconciliation.Bms_sa_reconciliation_frame;
import com.callebex.npbusi.saset.inorder.Husemv_order_dtl_frame;

import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReconciliationTest extends GuiTestSupport {

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("reconciliation");
		login("1", "本部");
		sql("insert into pub_customer(customid, customopcode, customname) values(1, 'K1', '人民医院')",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(1, 'AMXL', '阿莫西林', '盒')",
				"insert into bms_st_def(storageid, opcode, storagename, entryid) values(1, 'K', '成品库', 1)",
				"insert into bms_lot_def(lotid, goodsid, lotno) values(901, 1, 'L1')",
				"insert into bms_st_qty(stqtyid, storageid, goodsid, goodsdtlid, lotid, lotno, goodsqty, entryid, accflag) values(901, 1, 1, 1, 901, 'L1', 20, 1, 0)",
				"insert into web_custom_pr_def values(901, 1, 77)", "insert into bms_entry_pralter_dtl values(901, 77, 1, 9)",
				"insert into bms_sa_reconciliation(rid, hid, storageid, entryid, rdate) values(901, 1, 1, 1, sysdate)",
				"insert into np_apvalue values(1, 'com.callebex.npbusi.saset.bms_sa_reconciliation.Bms_sa_reconciliation_ste', '确定', '1')");
	}

	@Test
	void aUsageListIsImportedMatchedToStockAndTheSheetConfirmedIntoADelivery() throws Exception {
		// The usage file is written to a temporary location so the chooser can be given a real
		// path.
		File xls = File.createTempFile("usage", ".xls");
		try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
			HSSFRow head = wb.createSheet().createRow(0);
			head.createCell(0).setCellValue("备货备注（移库单号）");
			HSSFRow row = wb.getSheetAt(0).createRow(1);
			// Null entries leave those cells absent, so columns 5 to 7 can be written below as
			// numeric cells and column 13 stays empty.
			String[] text = { "", "H001", "阿莫西林胶囊", "0.25g", "盒", null, null, null, "L1", "2026-01-01", "2028-01-01", "2026-12-01", "某药厂", null };
			for (int c = 0; c < text.length; c++) {
				if (text[c] != null) {
					row.createCell(c).setCellValue(text[c]);
				}
			}
			// Quantity 10, price 9.0 and amount 90.0 are numeric cells and agree with 10 × 9 = 90.
			row.createCell(5).setCellValue(10);
			row.createCell(6).setCellValue(9.0);
			row.createCell(7).setCellValue(90.0);
			wb.write(out);
		}
		Steframe sheets = show(new Bms_sa_reconciliation_frame());
		queryAll(sheets);
		CSteModel sheet = sheets.getCreatedStemodel();
		select(sheet, 0, 0);
		clickLater(sheets, "医院使用单导入");
		// The open dialog is recognised by the JFileChooser it contains.
		JDialog open = await(JDialog.class, d -> find(d, JFileChooser.class, c -> true) != null);
		JFileChooser chooser = find(open, JFileChooser.class, c -> true);
		// Setting the file and approving it on the EDT acts like pressing Open.
		onEdt(() -> {
			chooser.setSelectedFile(xls);
			chooser.approveSelection();
		});
		// The import finishes apart from the click, so the test polls up to 400 × 50 ms, about 20
		// s, until one usage row exists.
		for (int i = 0; i < 400 && !"1".equals(value("select count(*) from husemv_order_dtl")); i++) {
			Thread.sleep(50);
		}
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("导入成功！"));
		// nvl turns a null hregistdocno into '-', so the assertion can tell an empty value apart
		// from a missing row.
		assertEquals("H001 10 90.0 -", value("select hgoodscode || ' ' || hgoodsqty || ' ' || hamount || ' ' || nvl(hregistdocno, '-') from husemv_order_dtl"));

		Steframe usage = show(new Husemv_order_dtl_frame());
		queryAll(usage);
		select(usage.getCreatedStemodel(), 0, 0);
		clickLater(usage, "库存数据匹配");
		JDialog stock = await(JDialog.class, d -> "选择库存生成数据".equals(d.getTitle()));
		CTable grid = find(stock, CTable.class, t -> true);
		onEdt(() -> grid.setRowSelectionInterval(0, 0));
		clickLater(stock, "确定");
		assertEquals("库存数据匹配成功!", answer(JOptionPane.OK_OPTION));
		// After matching, the usage line has status 2, goods 1 and the priced figures 10 × 9 = 90.
		assertEquals("2 1 10.000000 9.000000 90.00", value("select usestatus || ' ' || goodsid || ' ' || goodsqty || ' ' || unitprice || ' ' || amount from husemv_order_dtl"));

		// The sheet is requeried so the confirmation sees the matched state.
		sheet.doRequery();
		select(sheet, 0, 0);
		clickLater(sheets, "确定");
		assertEquals("确定成功!", answer(JOptionPane.OK_OPTION));
		// The sheet stores salesid as text, hence the to_char comparison. The resulting sales
		// document is status 1 and its lines total 90.
		assertEquals("1 90.00", value("select d.usestatus || ' ' || (select sum(total_line) from bms_sa_dtl a where a.salesid = d.salesid) from bms_sa_doc d"
				+ " where to_char(d.salesid) = (select salesid from bms_sa_reconciliation where rid = 901 and approvetime is not null)"));

		sheet.doRequery();
		select(sheet, 0, 0);
		clickLater(sheets, " 快速查询销售单 ");
		Bms_sales_frame sales = await(Bms_sales_frame.class, w -> true);
		// The empty EDT task waits for already-queued events, so the sales frame has loaded its
		// rows before they are counted.
		onEdt(() -> { });
		assertEquals(1, sales.getCreatedMdemodel().getMasterModel().getRowCount());
	}
}
