/*
 * Tests web orders (web_sa_con_doc and web_sa_con_dtl) three ways. The web-order screen turns an
 * approved order into a sales order, and the sales-order screen's lookup makes one order of the
 * web orders picked in it. The submit and approval server commands move orders through statuses by
 * mode. All cases share the database seeded once in data(), so the lookup cases delete their
 * np_apvalue grant at their end, and closeAll runs after each case. The send and approve helpers
 * build a ClientRequest whose first command names the server command and pass it to SendHelper.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.communicate.StringCommand;
import com.callebex.np.gui.mde.CMdeModel;
import com.callebex.np.gui.mde.MdeFrame;
import com.callebex.np.util.SendHelper;
import com.callebex.np.gui.control.CTable;
import com.callebex.npbusi.sacon.bms_sa_con.Bms_sa_con_frame;
import com.callebex.npbusi.sacon.bms_sa_con.weborder.Web_sa_con_frame;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Web orders: their approval and the sales orders made of them. */
class WebOrderTest extends GuiTestSupport {
	@BeforeAll
	static void data() throws Exception {
		freshDatabase("weborder");
		login("1", "本部");
		sql("insert into pub_customer(customid, customopcode, customname) values(1, 'K1', '客户一')",
				"insert into pub_custom_to_saler values(1, 1, 1, 1)",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(1, 'AMXL', '阿莫西林', '盒')",
				"insert into pub_goods(goodsid, opcode, goodsname, goodsunit) values(2, 'BFL', '布洛芬', '瓶')",
				"insert into pub_goods_detail(goodsdtlid, packname, goodsid) values(1, '盒', 1)",
				"insert into pub_goods_detail(goodsdtlid, packname, goodsid) values(2, '瓶', 2)",
				"insert into pub_price_type(priceid, priceopcode, pricename) values(2, 'XS', '销售价')",
				"insert into bms_sa_goods_price values(1, 2, 1, null, 1, 12.5)", "insert into bms_sa_goods_price values(2, 2, 2, null, 1, 8)",
				"insert into bms_st_def(storageid, opcode, storagename, entryid, customid, typeid) values(1, 'S1', '客户一库', 1, 1, 2)",
				"insert into web_custom_st_def values(1, 1, 1)",
				"insert into web_sa_con_doc(websacondocid, customerid, entryid, ddtype, usestatus, dtlcount) values(1, 1, 1, 1, 4, 2)",
				"insert into web_sa_con_dtl(websacondtlid, websacondocid, goodsid, goodsqty) values(1, 1, 1, 10)",
				"insert into web_sa_con_dtl(websacondtlid, websacondocid, goodsid, goodsqty) values(2, 1, 2, 5)",
				"insert into web_sa_con_doc(websacondocid, customerid, entryid, ddtype, usestatus, dtlcount, storageid) values(3, 1, 1, 1, 7, 1, 1)",
				"insert into web_sa_con_doc(websacondocid, customerid, entryid, ddtype, usestatus, dtlcount, storageid) values(4, 1, 1, 1, 7, 1, 1)",
				"insert into web_sa_con_doc(websacondocid, customerid, entryid, ddtype, usestatus, dtlcount, storageid) values(5, 1, 1, 1, 7, 1, 1)",
				"insert into web_sa_con_dtl(websacondtlid, websacondocid, goodsid, goodsdtlid, goodsqty, storageid) values(4, 3, 1, 1, 2, 1)",
				"insert into web_sa_con_dtl(websacondtlid, websacondocid, goodsid, goodsdtlid, goodsqty, storageid) values(5, 4, 1, 1, 3, 1)",
				"insert into web_sa_con_dtl(websacondtlid, websacondocid, goodsid, goodsdtlid, goodsqty, storageid) values(6, 5, 2, 2, 1, 1)");
	}

	@AfterEach
	void close() throws Exception {
		// Runs after each case, so a window one case opened is not what the next case's await or
		// find matches.
		closeAll();
	}

	@Test
	void anApprovedWebOrderBecomesASalesOrder() throws Exception {
		MdeFrame frame = show(new Web_sa_con_frame());
		queryAll(frame);
		CMdeModel mde = frame.getCreatedMdemodel();
		// the customer's only storage of the order type and the goods' only pack are taken at once
		assertEquals("1", value("select storageid from web_sa_con_doc where websacondocid = 1"));
		assertEquals("2", value("select count(*) from web_sa_con_dtl where goodsdtlid is not null and websacondocid = 1"));
		assertEquals(2, mde.getDetailModel().getRowCount());

		select(mde.getMasterModel(), 0, 0);
		clickLater(frame, "总单选中");
		// Lets the queued 总单选中 click run on the event thread before 生成销售订单 is clicked.
		onEdt(() -> { });
		clickLater(frame, "生成销售订单");
		assertEquals("创建1条销售订单单据", answer(JOptionPane.OK_OPTION));
		// 165.00 is the seeded sales prices times the web quantities: 10 × 12.5 + 5 × 8 = 125 +
		// 40.
		assertEquals("165.00", value("select total from bms_sa_con_doc d where customid = 1 and storageid = 1 and usestatus = 1"
				+ " and exists(select 1 from bms_sa_con_dtl a where a.conid = d.conid and a.websourcedocid = 1)"));
		assertEquals("2", value("select count(*) from bms_sa_con_dtl where websourcedocid = 1 and webgoodsqty = goodsqty"));
		// The web order leaves status 4 for 13, and it drops out of the master grid, where
		// searchColumnvalue gives -1 for an id it lacks.
		assertEquals("13", value("select usestatus from web_sa_con_doc where websacondocid = 1"));
		assertEquals(-1, mde.getMasterModel().getDBtableModel().searchColumnvalue("websacondocid", "1"));
	}

	@Test
	void theOrderScreenMakesAnOrderOfTheWebLinesPickedInItsLookup() throws Exception {
		// Order 2 is added here with one line of 4 of goods 1, so its sales order totals 4 × 12.5
		// = 50.00, as checked below.
		sql("insert into np_apvalue values(1, 'com.callebex.npbusi.sacon.bms_sa_con.Bms_sa_con_mde', '勾兑网上订单', '1')",
				"insert into web_sa_con_doc(websacondocid, customerid, entryid, ddtype, usestatus, dtlcount, storageid) values(2, 1, 1, 1, 7, 1, 1)",
				"insert into web_sa_con_dtl(websacondtlid, websacondocid, goodsid, goodsdtlid, goodsqty, storageid) values(3, 2, 1, 1, 4, 1)");
		MdeFrame frame = show(new Bms_sa_con_frame());
		clickLater(frame, "勾兑网上订单(G)");
		JDialog hov = await(JDialog.class, d -> d.getTitle().equals("由网购订单生成"));
		CTable webmaster = find(hov, CTable.class, t -> true);
		onEdt(() -> {
			int c = webmaster.getColumnModel().getColumnIndex("websacondocid");
			for (int r = 0; r < webmaster.getRowCount(); r++) {
				if ("2".equals(webmaster.getValueAt(r, c))) {
					Rectangle cell = webmaster.getCellRect(r, c, true);
					// One MOUSE_CLICKED event with click count 2, aimed 2 pixels inside the cell,
					// stands for a double click; unlike clickOrder, the row is not selected first.
					webmaster.dispatchEvent(new MouseEvent(webmaster, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 2, cell.y + 2, 2, false));
				}
			}
		});
		clickLater(hov, "确定");
		String message = answer(JOptionPane.OK_OPTION);
		// Only the start is fixed; on failure the whole message is shown.
		assertTrue(message.startsWith("创建1条销售订单单据"), message);
		CMdeModel mde = frame.getCreatedMdemodel();
		assertEquals(1, mde.getMasterModel().getRowCount());
		assertEquals("50.00", mde.getMasterModel().getItemValue(0, "total"));
		assertEquals("1", value("select creflag from web_sa_con_dtl where websacondtlid = 3"));
		sql("delete from np_apvalue");
	}

	/** Clicks a web order in the lookup's grid as a person does: the press selects its row, then each click. */
	static void clickOrder(CTable grid, String websacondocid, int clicks) throws Exception {
		onEdt(() -> {
			int c = grid.getColumnModel().getColumnIndex("websacondocid");
			for (int r = 0; r < grid.getRowCount(); r++) {
				if (websacondocid.equals(grid.getValueAt(r, c))) {
					// Selects the row first, as the mouse press would, then sends click counts 1
					// up to clicks, so clicks = 2 gives a single click followed by a double click.
					grid.setRowSelectionInterval(r, r);
					Rectangle cell = grid.getCellRect(r, c, true);
					for (int n = 1; n <= clicks; n++) {
						grid.dispatchEvent(new MouseEvent(grid, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 2, cell.y + 2, n, false));
					}
				}
			}
		});
	}

	@Test
	void theLookupOrdersTheLinesOfThePickedWebOrdersOnceEach() throws Exception {
		sql("insert into np_apvalue values(2, 'com.callebex.npbusi.sacon.bms_sa_con.Bms_sa_con_mde', '勾兑网上订单', '1')");
		MdeFrame frame = show(new Bms_sa_con_frame());
		clickLater(frame, "勾兑网上订单(G)");
		JDialog hov = await(JDialog.class, d -> d.getTitle().equals("由网购订单生成"));
		CTable webmaster = find(hov, CTable.class, t -> true);
		// orders 3, 4 and 5 are picked, 5 is clicked once more and 3 is dropped again
		for (String id : new String[] { "3", "4", "5" }) {
			clickOrder(webmaster, id, 2);
		}
		clickOrder(webmaster, "5", 1);
		clickOrder(webmaster, "3", 2);
		clickLater(hov, "确定");
		String message = answer(JOptionPane.OK_OPTION);
		assertTrue(message.startsWith("创建1条销售订单单据"), message);
		assertEquals("5 6", value("select listagg(websourceid, ' ') within group(order by websourceid) from bms_sa_con_dtl where websourcedocid in (3, 4, 5)"));
		// order 3, dropped, stays out of the other cases' lookups
		sql("delete from web_sa_con_dtl where websacondtlid = 4", "delete from np_apvalue");
	}

	/**
	 * Adds each argument as a StringCommand after the command name, in order, and returns the
	 * reply unread.
	 */
	static ServerResponse send(String command, String... args) {
		ClientRequest request = new ClientRequest(command);
		for (String a : args) {
			request.addCommand(new StringCommand(a));
		}
		return SendHelper.sendRequest(request);
	}

	static String approve(String command, String ids, String appFlag, String mode) {
		ParamCommand pc = new ParamCommand();
		pc.addParam("appFlag", appFlag);
		pc.addParam("approvememo", "");
		pc.addParam("websacondocids", ids);
		pc.addParam("flag", mode);
		ClientRequest request = new ClientRequest(command);
		request.addCommand(pc);
		ServerResponse response = SendHelper.sendRequest(request);
		// On a reply whose command starts with +OK, gives the string of its second command (index
		// 1), the value the checks below compare; otherwise gives the reply's command itself,
		// which holds the refusal text.
		return response.getCommand().startsWith("+OK") ? ((StringCommand) response.commandAt(1)).getString() : response.getCommand();
	}

	@Test
	void submittedWebOrdersGoThroughTheApprovalsTheirModeAsks() throws Exception {
		sql("insert into web_sa_con_doc(websacondocid, customerid, entryid, ddtype, usestatus) values(11, 1, 1, 1, 1)",
				"insert into web_sa_con_doc(websacondocid, customerid, entryid, ddtype, usestatus) values(12, 1, 1, 1, 1)",
				"insert into web_sa_con_doc(websacondocid, customerid, entryid, ddtype, usestatus) values(13, 1, 1, 1, 1)");
		// mode 1: business, then finance approval
		assertEquals("+OK", send("Web_sa_con.送审", "11", "1").getCommand());
		// Mode 1 runs both approvals: the business one answers 5, then the finance one answers 4.
		assertEquals("5", approve("Web_sa_con_mde.业务审批", "11", "1", "1"));
		assertEquals("4", approve("Web_sa_con_mde.财务审批", "11", "1", "1"));
		assertEquals("2", value("select count(*) from web_sa_con_app_v where websacondocid = 11 and approvemanname = '管理员'"));
		// mode 4: finance only; mode 2: none
		send("Web_sa_con.送审", "12", "4");
		// Mode 4 skips the business step, so a business approval is refused as not waiting for it,
		// while finance approval with appFlag 3 answers 6.
		assertTrue(approve("Web_sa_con_mde.业务审批", "12", "1", "4").contains("不是业务待审批状态"));
		assertEquals("6", approve("Web_sa_con_mde.财务审批", "12", "3", "4"));
		// Mode 2 needs no approval: submitting alone sets status 7.
		send("Web_sa_con.送审", "13", "2");
		assertEquals("7", value("select usestatus from web_sa_con_doc where websacondocid = 13"));
		// an order already submitted is not submitted again
		assertTrue(send("Web_sa_con.送审", "13", "2").getCommand().contains("不能送审"));
	}
}
