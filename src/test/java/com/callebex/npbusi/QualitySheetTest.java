package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.npbusi.sales.quchkprint.Print_quality_frame;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QualitySheetTest extends GuiTestSupport {
	@BeforeAll
	static void data() throws Exception {
		freshDatabase("qualitysheet");
		login("1", "本部");
		sql("insert into pub_customer(customid, customopcode, customname) values(1, 'K1', '客户一')",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(1, 'AMXL', '阿莫西林', '盒')",
				"insert into bms_sa_doc(salesid, customid, entryid, usestatus, satypeid) values(111, 1, 1, 1, 1)",
				"insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsqty, filegroupid) values(1111, 111, 1, 10, 7)",
				"insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsqty) values(1112, 111, 1, 5)");
		File group = new File("data/filegroup/7");
		group.mkdirs();
		// A blank image is enough, since the test checks only the messages and the flags.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(group, "report.png"));
	}

	@Test
	void theImagesOfTheChosenLinesArePrintedAndTheLinesMarked() throws Exception {
		Steframe frame = show(new Print_quality_frame());
		queryAll(frame);
		CSteModel ste = frame.getCreatedStemodel();
		assertEquals(2, ste.getRowCount());
		clickLater(frame, "全选");
		// Flushes the EDT so 全选 has marked both rows before printing starts.
		onEdt(() -> { });
		clickLater(frame, "print_action");
		// a line without images is not printed
		assertTrue(answer(JOptionPane.OK_OPTION).contains("还没有上传图片"));
		assertEquals("打印完成！", answer(JOptionPane.OK_OPTION));
		// In this SQL dialect || treats a null as an empty string, so "1 " means 1111 was flagged
		// 1 while 1112's flag is still null.
		assertEquals("1 ", value("select qualityprintflag || ' ' || (select qualityprintflag from bms_sa_dtl where salesdtlid = 1112)"
				+ " from bms_sa_dtl where salesdtlid = 1111"));
	}
}
