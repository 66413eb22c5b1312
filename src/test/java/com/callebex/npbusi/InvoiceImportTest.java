package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.npbusi.saset.bms_sa_set.Bms_sa_set_frame;

import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InvoiceImportTest extends GuiTestSupport {

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("invoiceimport");
		login("1", "本部");
	}

	@Test
	void invoiceNumbersAreImportedFromAnExcelFile() throws Exception {
		sql("insert into bms_sa_settle_doc(sasettleid, customid, entryid, usestatus, settype, initflag) values(903, 1, 1, 1, 1, 0)",
				"insert into bms_sa_settle_dtl(sasettledtlid, sasettleid, goodsid, goodsqty, unitprice, total_line) values(9031, 903, 1, 1, 10, 10)",
				"insert into bms_sa_settle_dtl(sasettledtlid, sasettleid, goodsid, goodsqty, unitprice, total_line) values(9032, 903, 1, 1, 10, 10)");
		File xls = File.createTempFile("invoices", ".xls");
		try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
			HSSFSheet sheet = wb.createSheet();
			sheet.createRow(0).createCell(0).setCellValue("销售结算细单ID*");
			HSSFRow row = sheet.createRow(1);
			// The id is written as a numeric cell, not text, so the import has to read numbers in
			// column 0.
			row.createCell(0).setCellValue(9031);
			row.createCell(1).setCellValue("2026-12-01");
			row.createCell(2).setCellValue("FP77");
			row.createCell(3).setCellValue("C7");
			// Row 2 is never created, so a gap between data rows must not stop the import from
			// reaching 9032.
			row = sheet.createRow(3);
			row.createCell(0).setCellValue(9032);
			row.createCell(2).setCellValue("FP78");
			wb.write(out);
		}
		MdeFrame frame = show(new Bms_sa_set_frame());
		clickLater(frame, "发票细单导入(V)");
		// The open dialog is recognised by the JFileChooser inside it; approveSelection acts like
		// pressing its open button.
		JDialog open = await(JDialog.class, d -> find(d, JFileChooser.class, c -> true) != null);
		JFileChooser chooser = find(open, JFileChooser.class, c -> true);
		onEdt(() -> {
			chooser.setSelectedFile(xls);
			chooser.approveSelection();
		});
		assertEquals("导入成功，请手动刷新！", answer(JOptionPane.OK_OPTION));
		// The column order follows from this check: column 2 is the number, column 3 the code and
		// column 1 the date.
		assertEquals("FP77 C7 2026-12-01", value("select invno || ' ' || invcode || ' ' || to_char(invdate, 'yyyy-mm-dd') from bms_sa_settle_dtl where sasettledtlid = 9031"));
		assertEquals("FP78", value("select invno from bms_sa_settle_dtl where sasettledtlid = 9032"));
	}

}
