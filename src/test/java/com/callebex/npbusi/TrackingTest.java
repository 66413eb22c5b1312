/*
 * Drives the serial-tracking screen from a sold serial to its attachment. The seed gives one sales
 * detail (1211) with a pending serial SN001 drawn from it. The test picks that serial in the
 * delivery lookup and saves, then uploads a generated PNG for the tracking row, previews it and
 * deletes it. Each step reads what the one before made, first the tracking row and then its stored
 * file, so the steps cannot be reordered.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.npbusi.sales.bms_trasin.bms_tracksing_frame;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TrackingTest extends GuiTestSupport {
	static final String STE = "com.callebex.npbusi.sales.bms_trasin.bms_tracksing_ste";

	@BeforeAll
	static void data() throws Exception {
		freshDatabase("tracking");
		login("1", "本部");
		// The serial row's sourceid 1211 is the sales detail id, which is how the saved tracking
		// row is found again by salesdtlid; the np_apvalue rows pair STE with the 上传 and 删除附件
		// captions clicked later.
		sql("insert into pub_customer(customid, customopcode, customname) values(1, 'K1', '客户一')",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(1, 'ZT', '骨科植入物', '个')",
				"insert into bms_sa_doc(salesid, customid, salerid, entryid, usestatus, satypeid) values(121, 1, 1, 1, 1, 1)",
				"insert into bms_sa_dtl(salesdtlid, salesid, goodsid, goodsqty) values(1211, 121, 1, 1)",
				"insert into zx_goods_seq_tmpmag(seqtmpid, sequencecode, entryid, goodsid, sourcetype, sourceid) values(901, 'SN001', 1, 1, 1, 1211)",
				"insert into np_apvalue values(1, '" + STE + "', '上传', '1')", "insert into np_apvalue values(2, '" + STE + "', '删除附件', '1')");
	}

	@Test
	void aSoldSerialIsTrackedAndItsAttachmentUploadedPreviewedAndDeleted() throws Exception {
		Steframe frame = show(new bms_tracksing_frame());
		CSteModel ste = frame.getCreatedStemodel();
		clickLater(frame, "勾兑销售发货单");
		CHovBase.HovDialog picker = await(CHovBase.HovDialog.class, d -> d.getTitle().equals("由销售发货单生成"));
		CTable serials = find(picker, CTable.class, t -> true);
		onEdt(() -> serials.setRowSelectionInterval(0, 0));
		clickLater(picker, "确定");
		// An empty task on the event thread, queued behind the 确定 click, so the picked serial has
		// reached the screen before 保存 is clicked.
		onEdt(() -> { });
		clickLater(frame, "保存");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));
		assertEquals("SN001 客户一", value("select manualseq || ' ' || customname from bms_track_single where salesdtlid = 1211"));

		File image = File.createTempFile("report", ".png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);
		select(ste, 0, 0);
		onEdt(() -> ste.setRow(0));
		clickLater(frame, "上传");
		JDialog chooser = await(JDialog.class, d -> find(d, JFileChooser.class, c -> true) != null);
		JFileChooser fc = find(chooser, JFileChooser.class, c -> true);
		onEdt(() -> {
			fc.setSelectedFiles(new File[] { image });
			fc.approveSelection();
		});
		assertEquals("上传了1个文件，失败0个文件！", answer(JOptionPane.OK_OPTION));
		String group = value("select filegroupid from bms_track_single where salesdtlid = 1211");
		// The stored name is the temp file's name with the serial and .png appended, e.g.
		// report123.png becomes report123.pngSN001.png.
		File stored = new File("data/filegroup/" + group, image.getName() + "SN001.png");
		assertTrue(stored.isFile());

		clickLater(frame, "预览附件");
		JDialog preview = await(JDialog.class, d -> d.getTitle().equals(stored.getName()));
		onEdt(preview::dispose);
		clickLater(frame, "删除附件");
		answer(JOptionPane.YES_OPTION);
		assertTrue(!stored.exists());
	}
}
