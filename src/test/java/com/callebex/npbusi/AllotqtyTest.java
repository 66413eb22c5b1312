/*
 * Drives the quota definition screen end to end against a fresh database. It covers entering,
 * confirming, repeating and terminating a quota, and the refusals of a reversed or overlapping
 * date range. A direct server request also confirms a definition that is not temporary. The
 * database is seeded once for all tests with one goods item and two customers, so each test uses
 * its own year to keep its quotas clear of another test's.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.util.SendHelper;
import com.callebex.npbusi.allotqtydef.Allotqty_def_frame;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AllotqtyTest extends GuiTestSupport {
	@BeforeAll
	static void data() throws Exception {
		// This runs once, so data written by one test stays visible to the others.
		freshDatabase("allotqty");
		login("1", "本部");
		sql("insert into pub_goods(goodsid, opcode, goodsname, goodstype, goodsunit, prodarea, factoryname) values(1, 'AMXL', '阿莫西林', '0.25g', '盒', '山东', '一厂')",
				"insert into pub_customer(customid, customopcode, customname, customertype) values(1, 'K1', '客户一', null)", "insert into pub_customer(customid, customopcode, customname, customertype) values(2, 'K2', '客户二', null)");
	}

	@AfterEach
	void close() throws Exception {
		// Each test starts without windows left open by the one before.
		closeAll();
	}

	/** Enters a quota of the goods from the start to the end date for two customers and saves it. */
	static String enter(CMdeModel mde, MdeFrame frame, String start, String end) throws Exception {
		clickLater(frame, "新增");
		// An empty task on the event thread lets the 新增 click be handled before the row count is
		// read.
		onEdt(() -> { });
		int row = mde.getMasterModel().getRowCount() - 1;
		// Only a prefix of the goods code is typed; the repeated copy later shows it resolved to
		// AMXL.
		type(mde.getMasterModel(), row, "opcode", "AMX");
		type(mde.getMasterModel(), row, "startdate", start);
		type(mde.getMasterModel(), row, "enddate", end);
		for (String custom : new String[] { "K1", "K2" }) {
			clickLater(frame, "新增细单");
			onEdt(() -> { });
			int d = mde.getDetailModel().getRowCount() - 1;
			type(mde.getDetailModel(), d, "customopcode", custom);
			type(mde.getDetailModel(), d, "allotqty", "100");
		}
		clickLater(frame, "保存");
		// Returns the text of the dialog the save shows, dismissed with OK.
		return answer(JOptionPane.OK_OPTION);
	}

	@Test
	void aQuotaIsEnteredConfirmedRepeatedAndTerminated() throws Exception {
		MdeFrame frame = show(new Allotqty_def_frame());
		CMdeModel mde = frame.getCreatedMdemodel();
		assertEquals("保存成功", enter(mde, frame, "2026-01-01 00:00:00", "2026-06-30 00:00:00"));
		// Two detail lines, one per customer, are saved under a temporary (usestatus 0) master
		// created today.
		assertEquals("2", value("select count(*) from bms_sa_allotqty_def_dtl d join bms_sa_allotqty_def_doc m on d.defdocid = m.defdocid"
				+ " where m.startdate = date '2026-01-01' and m.usestatus = 0 and trunc(m.credate) = trunc(sysdate)"));

		// reopened from the database
		closeAll();
		frame = show(new Allotqty_def_frame());
		mde = frame.getCreatedMdemodel();
		// After reopening, the saved lines come back from the database with the second customer as
		// detail row 1.
		queryAll(frame);
		int row = mde.getMasterModel().getDBtableModel().searchColumnvalue("startdate", "2026-01-01 00:00:00");
		select(mde.getMasterModel(), row, row);
		assertEquals("客户二", mde.getDetailModel().getItemValue(1, "customname"));

		clickLater(frame, "确定");
		assertEquals("确定操作完成!", answer(JOptionPane.OK_OPTION));
		assertEquals("1", mde.getMasterModel().getItemValue(row, "usestatus"));
		assertEquals("1", value("select usestatus from bms_sa_allotqty_def_doc where startdate = date '2026-01-01'"));

		// 重复执行 appends a temporary copy of the confirmed quota with its goods and both customers.
		clickLater(frame, "重复执行");
		assertEquals("重复执行完成！", answer(JOptionPane.OK_OPTION));
		int copy = mde.getMasterModel().getRowCount() - 1;
		assertEquals("0", mde.getMasterModel().getItemValue(copy, "usestatus"));
		assertEquals("AMXL", mde.getMasterModel().getItemValue(copy, "opcode"));
		assertEquals(2, mde.getDetailModel().getRowCount());
		assertEquals("K2", mde.getDetailModel().getItemValue(1, "customopcode"));
		// The copy gets the second half of the year, so it does not overlap the first quota.
		type(mde.getMasterModel(), copy, "startdate", "2026-07-01 00:00:00");
		type(mde.getMasterModel(), copy, "enddate", "2026-12-31 00:00:00");
		clickLater(frame, "保存");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));
		assertEquals("2", value("select count(*) from bms_sa_allotqty_def_dtl d join bms_sa_allotqty_def_doc m on d.defdocid = m.defdocid"
				+ " where m.startdate = date '2026-07-01'"));

		// Back on the original quota, 中止 moves it from confirmed (1) to terminated (2).
		select(mde.getMasterModel(), row, row);
		clickLater(frame, "中止");
		assertEquals("中止操作完成!", answer(JOptionPane.OK_OPTION));
		assertEquals("2", value("select usestatus from bms_sa_allotqty_def_doc where startdate = date '2026-01-01'"));
	}

	@Test
	void anEndBeforeTheStartOrAnOverlapWithAnotherQuotaOfTheGoodsIsRefused() throws Exception {
		MdeFrame frame = show(new Allotqty_def_frame());
		// An end date before the start date is refused by the save.
		String message = enter(frame.getCreatedMdemodel(), frame, "2027-06-30 00:00:00", "2027-01-01 00:00:00");
		assertTrue(message.contains("不得比"), message);
		closeAll();
		// A confirmed quota runs from March to May 2028; the new one ends on 15 March and so
		// overlaps it.
		sql("insert into bms_sa_allotqty_def_doc(defdocid, goodsid, usestatus, startdate, enddate)"
				+ " values(91, 1, 1, timestamp '2028-03-01 00:00:00', timestamp '2028-05-31 00:00:00')");
		frame = show(new Allotqty_def_frame());
		message = enter(frame.getCreatedMdemodel(), frame, "2028-01-01 00:00:00", "2028-03-15 00:00:00");
		assertEquals("同一货品的配额定义出现时间段跨越！", message);
		// Nothing is stored for the refused quota.
		assertEquals("0", value("select count(*) from bms_sa_allotqty_def_doc where startdate = date '2028-01-01'"));
	}

	@Test
	void theServerRefusesAConfirmOfADefinitionNotTemporary() throws Exception {
		// Definition 90 is in state 2, not temporary (0).
		sql("insert into bms_sa_allotqty_def_doc(defdocid, goodsid, usestatus) values(90, 2, 2)");
		ClientRequest request = new ClientRequest("配额定义:确定");
		ParamCommand pc = new ParamCommand();
		// Ids go as indexed parameters, defdocid0 for the first.
		pc.addParam("defdocid0", "90");
		request.addCommand(pc);
		String reply = SendHelper.sendRequest(request).getCommand();
		assertTrue(reply.contains("不是临时状态"), reply);
		// The refused confirm leaves the stored state unchanged.
		assertEquals("2", value("select usestatus from bms_sa_allotqty_def_doc where defdocid = 90"));
	}
}
