package com.callebex.np.gui.ste;

import com.callebex.np.gui.control.DBColumnDisplayInfo;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Stand-in for the NP framework's query dialog of a single-table model: one field a column; a
 * filled field becomes a condition with its value as a parameter (text: starts with, number:
 * equals, date: the day starts with).
 */
public class QueryDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	private final Vector<DBColumnDisplayInfo> columns;
	private final List<JTextField> fields = new ArrayList<JTextField>();
	private boolean ok = false;

	public QueryDialog(Frame parent, String title, Vector<DBColumnDisplayInfo> columns) {
		super(parent, title + " 查询", true);
		this.columns = columns;
		JPanel form = new JPanel(new GridLayout(0, 2, 4, 2));
		for (DBColumnDisplayInfo info : columns) {
			form.add(new JLabel(info.getTitle()));
			JTextField f = new JTextField(16);
			f.setName(info.getColname());
			fields.add(f);
			form.add(f);
		}
		JPanel buttons = new JPanel();
		JButton okbutton = new JButton("确定");
		okbutton.addActionListener(e -> {
			ok = true;
			dispose();
		});
		JButton cancel = new JButton("取消");
		cancel.addActionListener(e -> dispose());
		buttons.add(okbutton);
		buttons.add(cancel);
		getContentPane().add(new JScrollPane(form), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okbutton);
		pack();
		setSize(getWidth() + 20, Math.min(getHeight(), 600));
		setLocationRelativeTo(parent);
	}

	public boolean isOk() {
		return ok;
	}

	public String getWheres() {
		StringBuilder where = new StringBuilder();
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getText().trim().length() == 0) {
				continue;
			}
			DBColumnDisplayInfo info = columns.get(i);
			where.append(where.length() == 0 ? "" : " and ");
			if ("number".equals(info.getColtype())) {
				where.append(info.getColname()).append(" = ?");
			} else if ("date".equals(info.getColtype())) {
				where.append("to_char(").append(info.getColname()).append(",'yyyy-mm-dd hh24:mi:ss') like ?");
			} else {
				where.append(info.getColname()).append(" like ?");
			}
		}
		return where.toString();
	}

	public List<String> getParams() {
		List<String> params = new ArrayList<String>();
		for (int i = 0; i < fields.size(); i++) {
			String v = fields.get(i).getText().trim();
			if (v.length() > 0) {
				params.add("number".equals(columns.get(i).getColtype()) ? v : v + "%");
			}
		}
		return params;
	}
}
