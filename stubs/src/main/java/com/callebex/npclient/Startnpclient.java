package com.callebex.npclient;

import com.callebex.np.auth.ClientUserManager;
import com.callebex.np.auth.Userruninfo;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.npclient.system.Clientframe;
import com.callebex.npserver.Npserver;

import java.awt.GridLayout;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Stand-in for the NP client's login window: a plain login with no password server. The user
 * types an employee's code (pub_employee.employeeopcode) and picks an independent unit (pub_entry);
 * the session is set and the main window opens. The in-process server starts with the client.
 */
public class Startnpclient extends JFrame {
	private static final long serialVersionUID = 1L;
	private final JTextField usercode = new JTextField(12);
	private final JComboBox<String> entries = new JComboBox<String>();
	private DBTableModel entrymodel = new DBTableModel();

	public Startnpclient() {
		super("登录");
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		Npserver.start();
		JPanel p = new JPanel(new GridLayout(0, 2, 4, 4));
		p.add(new JLabel("用户"));
		p.add(usercode);
		p.add(new JLabel("独立单元"));
		p.add(entries);
		JButton login = new JButton("登录");
		login.addActionListener(e -> login());
		p.add(new JLabel());
		p.add(login);
		getContentPane().add(p);
		getRootPane().setDefaultButton(login);
		try {
			entrymodel = new RemotesqlHelper().doSelect("select entryid, entryname from pub_entry order by entryid", 0, Integer.MAX_VALUE - 1);
			for (int i = 0; i < entrymodel.getRowCount(); i++) {
				entries.addItem(entrymodel.getItemValue(i, "entryname"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "无法读取数据库: " + e.getMessage(), "登录", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void login() {
		try {
			DBTableModel user = new RemotesqlHelper().doSelect(
					"select a.employeeid, a.employeename, a.deptid, b.deptname from pub_employee a left join pub_dept b on a.deptid = b.deptid where a.employeeopcode = ?",
					Arrays.asList(usercode.getText().trim()), 0, 1);
			if (user.getRowCount() == 0 || entries.getSelectedIndex() < 0) {
				JOptionPane.showMessageDialog(this, "用户或独立单元不存在", "登录", JOptionPane.ERROR_MESSAGE);
				return;
			}
			Userruninfo ui = new Userruninfo();
			ui.setUserid(user.getItemValue(0, "employeeid"));
			ui.setUsername(user.getItemValue(0, "employeename"));
			ui.setDeptid(user.getItemValue(0, "deptid"));
			ui.setDeptname(user.getItemValue(0, "deptname"));
			ui.setEntryid(entrymodel.getItemValue(entries.getSelectedIndex(), "entryid"));
			ui.setEntryname(entrymodel.getItemValue(entries.getSelectedIndex(), "entryname"));
			ui.setMac(mac());
			ClientUserManager.setCurrentUser(ui);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "登录失败: " + e.getMessage(), "登录", JOptionPane.ERROR_MESSAGE);
			return;
		}
		Clientframe main = Clientframe.getClientframe();
		main.setVisible(true);
		dispose();
	}

	private static String mac() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] a = ni.getHardwareAddress();
				if (a != null && a.length > 0) {
					StringBuilder s = new StringBuilder();
					for (byte b : a) {
						s.append(s.length() == 0 ? "" : "-").append(String.format("%02X", b));
					}
					return s.toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
