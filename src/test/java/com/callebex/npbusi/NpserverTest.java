/*
 * Checks two rules of the in-process server: a command it does not know gets a reply that does not
 * start with +OK, and the generic save command applies each changed row by its status. The save
 * test edits one existing customer, deletes another, adds a third and saves once, then compares
 * the database and the grid.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;
import com.callebex.np.util.SendHelper;
import com.callebex.npx.ste.CSteModelAp;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules of the in-process server that every screen's commands and saves rest on. */
class NpserverTest extends GuiTestSupport {
	@BeforeAll
	static void database() throws Exception {
		freshDatabase("npserver");
		login("1", "本部");
	}

	@AfterEach
	void close() throws Exception {
		closeAll();
	}

	@Test
	void anUnregisteredCommandIsRefused() {
		String reply = SendHelper.sendRequest(new ClientRequest("没有这个命令")).getCommand();
		assertFalse(reply.startsWith("+OK"), reply);
	}

	/**
	 * A minimal single-table screen over pub_customer whose saves go through the generic
	 * pub_customer.保存 command.
	 */
	static class CustomerFrame extends Steframe {
		private static final long serialVersionUID = 1L;

		CustomerFrame() {
			super("客户");
		}

		protected CSteModel getStemodel() {
			return new CSteModelAp(this, "客户") {
				public String getTablename() {
					return "pub_customer";
				}

				public String getSaveCommandString() {
					return "pub_customer.保存";
				}
			};
		}
	}

	@Test
	void theGenericSaveInsertsUpdatesAndDeletesByRowStatus() throws Exception {
		sql("insert into pub_customer(customid, customopcode, customname, customertype) values(100, 'OLD', '旧客户', null)", "insert into pub_customer(customid, customopcode, customname, customertype) values(101, 'GONE', '删除客户', null)");
		CustomerFrame frame = new CustomerFrame();
		CSteModel m = CreditQueryTest.query(frame);
		onEdt(() -> {
			m.setItemValue(m.getDBtableModel().searchColumnvalue("customid", "100"), "customname", "改名客户");
			// Making row 101 current gives the following delete its target.
			m.setRow(m.getDBtableModel().searchColumnvalue("customid", "101"));
		});
		clickLater(frame, "删除");
		// The delete click was queued before this runnable, so it runs first and doNew does not
		// change the deleted row.
		onEdt(() -> {
			m.doNew();
			m.setItemValue(m.getRow(), "customname", "新客户");
		});
		clickLater(frame, "保存");
		assertEquals("保存成功", answer(JOptionPane.OK_OPTION));
		onEdt(() -> { });
		assertEquals("改名客户", value("select customname from pub_customer where customid = 100"));
		assertEquals("0", value("select count(*) from pub_customer where customid = 101"));
		// The new customer gets customid 1 in the fresh database, and 762 shows that key read back
		// into the grid.
		assertEquals("新客户", value("select customname from pub_customer where customid = 1"));
		// Two rows remain: customer 100 and the new one, since 101 was deleted.
		assertEquals(2, m.getRowCount());
		assertEquals("1", m.getItemValue(m.getDBtableModel().searchColumnvalue("customname", "新客户"), "customid"));
		// An empty modified model shows that no change is still pending after the save.
		assertEquals(0, m.getModifiedDbmodel().getRowCount());
	}
}
