package com.callebex.npbusi.dataimport;

import com.callebex.pubsrv.Chinesetoen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Templates of the Excel imports, and the operation codes of the names they bring.
 */
public class ImpHelper {
	/** The folder the templates are written to. */
	public static final File EXCELDIR = new File(System.getProperty("user.home"), "DatabaseExcel");

	/** Writes the template &lt;name&gt;.xls, one sheet with the headers in its first row. */
	public static File createExcel(String[] headers, String name) throws Exception {
		EXCELDIR.mkdirs();
		File file = new File(EXCELDIR, name + ".xls");
		try (HSSFWorkbook wb = new HSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			HSSFRow row = wb.createSheet(name).createRow(0);
			for (int i = 0; i < headers.length; i++) {
				row.createCell(i).setCellValue(headers[i]);
			}
			wb.write(out);
		}
		return file;
	}

	/** The operation code of a person's name: the initials of its pinyin. */
	public static String getOpcode(String name) throws Exception {
		return new Chinesetoen().getAllFirstLetter(name);
	}
}
