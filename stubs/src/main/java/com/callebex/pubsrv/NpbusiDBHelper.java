package com.callebex.pubsrv;

import com.callebex.np.demo.communicate.RemotesqlHelper;

import java.awt.Container;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Stand-in for the maker's shared services (pubsrv): the module's database and toolbar helpers.
 */
public class NpbusiDBHelper {
	/** The database's date and time, yyyy-MM-dd HH:mm:ss. */
	public static String getSysdate() {
		try {
			return new RemotesqlHelper().doSelect("select sysdate d from dual", 0, 1).getItemValue(0, "d");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** True when no row of the table meets the condition. */
	public static boolean getSameDataFlag(String table, String where) {
		try {
			return new RemotesqlHelper().doSelect("select count(*) n from " + table + " where " + where, 0, 1).getItemValue(0, "n").equals("0");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Adds a button to the toolbar that is the panel's first component; answers the panel. */
	public static JPanel createTButton(JPanel panel, String text, String tooltip, String command, int mnemonic, ActionListener listener) {
		JButton b = new JButton(text);
		b.setToolTipText(tooltip);
		b.setActionCommand(command);
		b.setMnemonic(mnemonic);
		b.setFocusable(false);
		b.addActionListener(listener);
		((Container) panel.getComponent(0)).add(b);
		return panel;
	}
}
