package com.callebex.pubsrv;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;

import java.util.Arrays;

import javax.swing.JOptionPane;

/**
 * Stand-in for the maker's shared services (pubsrv): the choice of the independent unit (entry)
 * the current user works in. The default is the entry chosen at login; a screen's 切换独立单元
 * chooses another until the next screen is opened.
 */
public class Entrychose {
	private static Userruninfo loginuser;
	private static String entryid;
	private static String entryname;

	/** Sets the current user's entry back to the one chosen at login. */
	public static void setDefaultUserEntryInfo() {
		Userruninfo user = ClientUserManager.getCurrentUser();
		if (user != loginuser) {
			loginuser = user;
			entryid = user.getEntryid();
			entryname = user.getEntryname();
		}
		user.setEntryid(entryid);
		user.setEntryname(entryname);
	}

	/**
	 * Lets the user choose another entry for the current user; answers true when one was chosen,
	 * false when cancelled.
	 */
	public static boolean setUserEntryInfo(CFrame frame) {
		return setUserEntryInfo(frame, "");
	}

	/** As setUserEntryInfo(frame), the entry given (one a screen works for) not offered. */
	public static boolean setUserEntryInfo(CFrame frame, String except) {
		DBTableModel entries;
		try {
			entries = new RemotesqlHelper().doSelect("select entryid, entryname from pub_entry order by entryid", 0, Integer.MAX_VALUE - 1);
			int skip = entries.searchColumnvalue("entryid", except);
			if (skip >= 0) {
				entries.removeRow(skip);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		String[] names = new String[entries.getRowCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = entries.getItemValue(i, "entryname");
		}
		Object chosen = JOptionPane.showInputDialog(frame, "独立单元", "切换独立单元", JOptionPane.QUESTION_MESSAGE, null, names,
				ClientUserManager.getCurrentUser().getEntryname());
		if (chosen == null) {
			return false;
		}
		int i = Arrays.asList(names).indexOf(chosen);
		ClientUserManager.getCurrentUser().setEntryid(entries.getItemValue(i, "entryid"));
		ClientUserManager.getCurrentUser().setEntryname(names[i]);
		return true;
	}
}
