package com.callebex.npclient.system;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;

import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Stand-in for the NP client's main window: a menu of every installed screen (np_install_menu,
 * the menu path split at "/"); choosing one creates the screen's frame class by name, packs and
 * shows it.
 */
public class Clientframe extends JFrame {
	private static final long serialVersionUID = 1L;
	private static Clientframe clientframe;

	private Clientframe() {
		super("销售管理 - " + ClientUserManager.getCurrentUser().getUsername() + " / " + ClientUserManager.getCurrentUser().getEntryname());
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		JMenuBar bar = new JMenuBar();
		Map<String, JMenu> menus = new HashMap<String, JMenu>();
		try {
			DBTableModel items = new RemotesqlHelper().doSelect("select menupath, classname from np_install_menu order by menuid", 0, Integer.MAX_VALUE - 1);
			for (int i = 0; i < items.getRowCount(); i++) {
				String[] path = items.getItemValue(i, "menupath").split("/");
				JMenu parent = null;
				String key = "";
				for (int p = 0; p < path.length - 1; p++) {
					key += "/" + path[p];
					JMenu m = menus.get(key);
					if (m == null) {
						m = new JMenu(path[p]);
						menus.put(key, m);
						if (parent == null) {
							bar.add(m);
						} else {
							parent.add(m);
						}
					}
					parent = m;
				}
				final String classname = items.getItemValue(i, "classname");
				JMenuItem item = new JMenuItem(path[path.length - 1]);
				item.addActionListener(e -> openFrame(classname));
				if (parent == null) {
					bar.add(item);
				} else {
					parent.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "无法读取菜单: " + e.getMessage(), "销售管理", JOptionPane.ERROR_MESSAGE);
		}
		setJMenuBar(bar);
		setSize(800, 120);
	}

	public static synchronized Clientframe getClientframe() {
		if (clientframe == null) {
			clientframe = new Clientframe();
		}
		return clientframe;
	}

	/**
	 * Opens the screen installed for an operation id (conf/installinfo menu lines); the user's rights
	 * to operations are not kept here, so check asks nothing. Null when none is installed.
	 */
	public Window runOp(String opid, boolean check) {
		try {
			DBTableModel m = new RemotesqlHelper().doSelect("select classname from np_install_menu where opid = ?", java.util.Arrays.asList(opid), 0, 1);
			return m.getRowCount() == 0 ? null : openFrame(m.getItemValue(0, "classname"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Creates the screen's frame by class name, packs and shows it; a failure is reported. */
	public Window openFrame(String classname) {
		try {
			Window w = (Window) Class.forName(classname).getDeclaredConstructor().newInstance();
			w.pack();
			w.setLocationRelativeTo(this);
			w.setVisible(true);
			return w;
		} catch (Throwable e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "无法打开 " + classname + ": " + e, "销售管理", JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
}
