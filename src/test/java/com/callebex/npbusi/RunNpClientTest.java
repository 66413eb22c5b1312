/*
 * Starts the client the way a user would and checks the menu wiring. After installInfo registers
 * the screens, logging in as admin opens the main frame, and its menu opens the credit query
 * screen. A second test opens every screen listed in np_install_menu and requires that each one
 * shows at least one table with more than one column. A third test checks that an unknown user is
 * turned away and that the login window stays up.
 */
package com.callebex.npbusi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callebex.np.gui.ste.Steframe;
import com.callebex.npbusi.credit_qry.CreditQuery_frame;
import com.callebex.npclient.Startnpclient;
import com.callebex.npclient.system.Clientframe;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBTableModel;

import java.awt.Window;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RunNpClientTest extends GuiTestSupport {
	@BeforeAll
	static void database() throws Exception {
		freshDatabase("startdb");
	}

	@AfterEach
	void close() throws Exception {
		closeAll();
	}

	@Test
	void installLoginAndMenuOpenTheCreditScreen() throws Exception {
		RunNpClient.installInfo();
		// installInfo must write exactly one menu row for the credit query screen and map the
		// command 'creditQuery.欠款重算' to its processor class.
		assertEquals("1", value("select count(*) from np_install_menu where classname = 'com.callebex.npbusi.credit_qry.CreditQuery_frame'"));
		assertEquals("com.callebex.npbusi.credit_qry.ResetDebt_process", value("select classname from np_install_processor where command = 'creditQuery.欠款重算'"));

		onEdt(RunNpClient::run);
		Startnpclient login = await(Startnpclient.class, w -> true);
		// The first text field found in the login window takes the user name.
		onEdt(() -> find(login, JTextField.class, f -> true).setText("admin"));
		clickLater(login, "登录");
		Clientframe main = await(Clientframe.class, w -> true);
		// The main frame's title names the logged-in user, here 管理员.
		assertTrue(main.getTitle().contains("管理员"));

		JMenuItem item = find(main.getJMenuBar(), JMenuItem.class, i -> "当前信誉额度".equals(i.getText()));
		onEdt(item::doClick);
		Steframe screen = await(CreditQuery_frame.class, w -> true);
		assertTrue(screen.getCreatedStemodel().getDBColumnDisplayInfo("owemoney") != null);
		assertTrue(find(screen, javax.swing.AbstractButton.class, b -> "重算欠款".equals(b.getText())) != null);
	}

	@Test
	void everyScreenOfTheMenuOpensWithTheColumnsOfItsTables() throws Exception {
		login("1", "本部");
		DBTableModel menu = new RemotesqlHelper().doSelect("select classname from np_install_menu", 0, Integer.MAX_VALUE - 1);
		for (int i = 0; i < menu.getRowCount(); i++) {
			String classname = menu.getItemValue(i, "classname");
			// A lambda cannot assign a local variable, so a one-element array carries the opened
			// window out of onEdt.
			Window[] screen = new Window[1];
			onEdt(() -> screen[0] = Clientframe.getClientframe().openFrame(classname));
			for (CTable grid : findAll(screen[0], CTable.class)) {
				// classname is passed as the assertion message, so a failure names the screen that
				// broke.
				assertTrue(grid.getColumnCount() > 1, classname);
			}
			assertTrue(!findAll(screen[0], CTable.class).isEmpty(), classname);
			closeAll();
		}
	}

	@Test
	void anUnknownUserIsRefused() throws Exception {
		onEdt(RunNpClient::run);
		Startnpclient login = await(Startnpclient.class, w -> true);
		onEdt(() -> find(login, JTextField.class, f -> true).setText("nobody"));
		clickLater(login, "登录");
		// The name nobody is refused with the message that the user or unit does not exist, and
		// the login window is still showing afterwards.
		assertEquals("用户或独立单元不存在", answer(JOptionPane.OK_OPTION));
		assertTrue(login.isShowing());
	}
}
