/*
 * Tests three things: forbidden-sales documents built with customer and goods tabs, rules that
 * pair a customer set with a goods set, and the server check that mayBuy queries. data() seeds
 * customers K1 and K2, goods AMXL and BFL, customer set CS1 holding customer 2, goods set GS1
 * holding goods 2, and a goods set GS2 with flag 0. Each test opens its own frames, and closeAll
 * shuts them afterwards.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.SendHelper;
import com.callebex.npbusi.sacon.bms_forbid_sa.Bms_forbid_sa_frame;
import com.callebex.npbusi.sacon.bms_forbid_sa.custom.Bms_forbid_sa_custom_frame;
import com.callebex.npbusi.sacon.bms_forbid_sales.Bms_forbid_sales_frame;
import com.callebex.npbusi.sacon.bms_sa_con_dtl_qry.Bms_sa_con_dtl_qry_frame;

import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Forbidden/limited sales documents and rules, and the check that order and delivery lines ask. */
class ForbidSalesTest extends GuiTestSupport {
	@BeforeAll
	static void data() throws Exception {
		freshDatabase("forbid");
		login("1", "本部");
		sql("insert into pub_customer(customid, customopcode, customname, customertype) values(1, 'K1', '客户一', null)", "insert into pub_customer(customid, customopcode, customname, customertype) values(2, 'K2', '客户二', null)",
				"insert into pub_goods(goodsid, opcode, goodsname) values(1, 'AMXL', '阿莫西林')",
				"insert into pub_goods(goodsid, opcode, goodsname) values(2, 'BFL', '布洛芬')",
				"insert into pub_custom_set values(1, 'CS1', '医院', 1)", "insert into pub_custom_set_dtl values(1, 1, 2)",
				"insert into pub_goods_set values(1, 'GS1', '处方药', 1)", "insert into pub_goods_set_dtl values(1, 1, 2)",
				"insert into pub_goods_set values(2, 'GS2', '停用', 0)");
	}

	@AfterEach
	void close() throws Exception {
		closeAll();
	}

	/**
	 * Sends the '禁销限销判断' request for one customer and one goods with an empty batch in entry 1. It
	 * returns the string in the reply's command at index 1, which the tests compare with "true" or
	 * "false".
	 */
	static String mayBuy(String customid, String goodsid) {
		ParamCommand pc = new ParamCommand();
		pc.addParam("customid", customid);
		pc.addParam("goodsid", goodsid);
		pc.addParam("batchid", "");
		pc.addParam("entryid", "1");
		ClientRequest request = new ClientRequest("禁销限销判断");
		request.addCommand(pc);
		ServerResponse response = SendHelper.sendRequest(request);
		return ((StringCommand) response.commandAt(1)).getString();
	}

	/** The model whose toolbar is the first in the container. */
	static CSteModel model(Container c) {
		// Finds the first '新增' button in the container and casts its first action listener to the
		// model, so it depends on the model being registered first on that button.
		return (CSteModel) find(c, JButton.class, b -> b.getText().equals("新增")).getActionListeners()[0];
	}

	/** Adds a row to a tab, types its lookup column and saves the tab. */
	static void addToTab(Bms_forbid_sa_frame frame, int tab, String colname, String value) throws Exception {
		// Tab 0 takes customers and tab 1 takes goods, as the calls below use them.
		JTabbedPane tabs = find(frame, JTabbedPane.class, t -> true);
		Container panel = (Container) tabs.getComponentAt(tab);
		CSteModel m = model(panel);
		clickLater(panel, "新增");
		onEdt(() -> { });
		// Types into the last row, which is the one the add click just appended.
		type(m, m.getRowCount() - 1, colname, value);
		clickLater(panel, "保存");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));
	}

	@Test
	void aConfirmedForbidDocumentBlocksItsCustomersGoods() throws Exception {
		// Before any document exists, customer 1 may buy goods 1.
		assertEquals("true", mayBuy("1", "1"));
		Bms_forbid_sa_frame frame = show(new Bms_forbid_sa_frame());
		CSteModel doc = model(frame);
		clickLater(frame, "新增");
		onEdt(() -> { });
		type(doc, 0, "forbidflag", "1");
		// Confirming a document that has not been saved is refused.
		clickLater(frame, "确定");
		assertTrue(answer(JOptionPane.OK_OPTION).contains("没有保存不能确定"));
		clickLater(frame, "保存");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));
		addToTab(frame, 0, "customopcode", "K1");
		// The prefix "AMX" resolves to AMXL.
		addToTab(frame, 1, "opcode", "AMX");
		assertEquals("1", value("select count(*) from bms_forbid_sales_good g join bms_forbid_sales_doc d on g.forbidid = d.forbidid"));

		clickLater(frame, "确定");
		assertEquals("确定成功！", answer(JOptionPane.OK_OPTION));
		assertEquals("1", doc.getItemValue(0, "usestatus"));
		// The confirmed document blocks K1 from AMXL, while K2, who is not on the document, may
		// still buy it.
		assertEquals("false", mayBuy("1", "1"));
		assertEquals("true", mayBuy("2", "1"));

		clickLater(frame, "作废");
		answer(JOptionPane.OK_OPTION);
		// Voiding sets the document to status 0, and the block is lifted.
		assertEquals("0", value("select usestatus from bms_forbid_sales_doc"));
		assertEquals("true", mayBuy("1", "1"));
	}

	@Test
	void aConfirmedRuleBlocksTheGoodsOfItsSetForItsCustomers() throws Exception {
		Steframe frame = show(new Bms_forbid_sales_frame());
		CSteModel m = frame.getCreatedStemodel();
		clickLater(frame, "新增");
		onEdt(() -> { });
		type(m, 0, "goodssetopcode", "GS2");
		// GS2 has flag 0, so choosing it is refused as a disabled set.
		assertEquals("该货品集合已停用,请重新选择", answer(JOptionPane.OK_OPTION));
		type(m, 0, "customsetopcode", "CS1");
		type(m, 0, "goodssetopcode", "GS1");
		type(m, 0, "forbidflag", "1");
		clickLater(frame, "保存");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));
		select(m, 0, 0);
		clickLater(frame, "确定");
		onEdt(() -> { });
		assertEquals("1", m.getItemValue(0, "usestatus"));
		// The confirmed rule CS1 × GS1 blocks customer 2 from goods 2.
		assertEquals("false", mayBuy("2", "2"));

		clickLater(frame, "新增");
		onEdt(() -> { });
		// A second rule with the same customer set and goods set is refused at save.
		type(m, 1, "customsetopcode", "CS1");
		type(m, 1, "goodssetopcode", "GS1");
		clickLater(frame, "保存");
		assertTrue(answer(JOptionPane.OK_OPTION).contains("已经存在不能保存"));
	}

	@Test
	void theLoneCustomersFrameAddsNoRowWithoutADocument() throws Exception {
		Steframe frame = show(new Bms_forbid_sa_custom_frame());
		clickLater(frame, "新增");
		// Opened on its own, the customer frame has no document to add to, so the add is refused
		// and no row appears.
		assertEquals("不是临时状态不能新增", answer(JOptionPane.OK_OPTION));
		assertEquals(0, frame.getCreatedStemodel().getRowCount());
	}

	@Test
	void orderLinesOfTheEntryAreListed() throws Exception {
		// Two orders for customer 1, one in entry 1 and one in entry 2; logged in to entry 1, only
		// XS001 is listed.
		sql("insert into bms_sa_con_doc(conid, conno, usestatus, entryid, customid) values(1, 'XS001', 1, 1, 1)",
				"insert into bms_sa_con_doc(conid, conno, usestatus, entryid, customid) values(2, 'XS002', 1, 2, 1)",
				"insert into bms_sa_con_dtl(condtlid, conid, goodsid, goodsqty) values(1, 1, 1, 5)",
				"insert into bms_sa_con_dtl(condtlid, conid, goodsid, goodsqty) values(2, 2, 1, 7)");
		Steframe frame = show(new Bms_sa_con_dtl_qry_frame());
		queryAll(frame);
		CSteModel m = frame.getCreatedStemodel();
		assertEquals(1, m.getRowCount());
		assertEquals("XS001", m.getItemValue(0, "conno"));
		assertEquals("阿莫西林", m.getItemValue(0, "goodsname"));
	}
}
