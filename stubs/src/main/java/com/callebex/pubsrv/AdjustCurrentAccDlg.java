package com.callebex.pubsrv;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.demo.communicate.RemotesqlHelper;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Stand-in for the maker's shared services (pubsrv): the modal dialog that picks the customer,
 * department, saler and agent a receivable is moved to, each from its table, the current ones
 * chosen at first, and for a settlement line its unit price.
 */
public class AdjustCurrentAccDlg extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JComboBox<String> company;
	private final JComboBox<String> salesdept;
	private final JComboBox<String> saler;
	private final JComboBox<String> agent;
	private final JTextField price = new JTextField(12);
	private boolean ok;

	public AdjustCurrentAccDlg(CFrame frame, String customid, String customname, String salesdeptid, String salesdeptname, String salerid,
			String salername, String agentid, String agentname, String kind) {
		this(frame, customid, customname, salesdeptid, salesdeptname, salerid, salername, kind, null, agentid, agentname);
	}

	/** With a price: the unit price the receivable is moved at, the current one at first. */
	public AdjustCurrentAccDlg(CFrame frame, String customid, String customname, String salesdeptid, String salesdeptname, String salerid,
			String salername, String kind, String unitprice, String agentid, String agentname) {
		super(frame, "调整到", true);
		price.setText(unitprice);
		company = choice("select customid id, customname name from pub_customer order by customid", customid);
		salesdept = choice("select deptid id, deptname name from pub_dept order by deptid", salesdeptid);
		saler = choice("select employeeid id, employeename name from pub_employee order by employeeid", salerid);
		agent = choice("select companyid id, companyname name from pub_company order by companyid", agentid);
		JPanel form = new JPanel(new GridLayout(0, 2, 4, 2));
		String[] labels = { "客户", "部门", "业务员", "代理商" };
		JComboBox<?>[] boxes = { company, salesdept, saler, agent };
		for (int i = 0; i < labels.length; i++) {
			form.add(new JLabel(labels[i]));
			boxes[i].setName(labels[i]);
			form.add(boxes[i]);
		}
		if (unitprice != null) {
			form.add(new JLabel("单价"));
			price.setName("单价");
			form.add(price);
		}
		JButton okbutton = new JButton("确定");
		okbutton.addActionListener(e -> {
			ok = true;
			dispose();
		});
		JButton cancel = new JButton("取消");
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(okbutton);
		buttons.add(cancel);
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setLocationRelativeTo(frame);
	}

	/** The rows of a select of id and name, as "id name", the one of the current id chosen. */
	private static JComboBox<String> choice(String sql, String current) {
		JComboBox<String> box = new JComboBox<String>();
		box.addItem("");
		try {
			DBTableModel rows = new RemotesqlHelper().doSelect(sql, 0, 100000);
			for (int i = 0; i < rows.getRowCount(); i++) {
				box.addItem(rows.getItemValue(i, "id") + " " + rows.getItemValue(i, "name"));
				if (rows.getItemValue(i, "id").equals(current)) {
					box.setSelectedIndex(i + 1);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return box;
	}

	private static String id(JComboBox<String> box) {
		return ((String) box.getSelectedItem()).split(" ")[0];
	}

	public boolean isOk() {
		return ok;
	}

	public String getCompanyid() {
		return id(company);
	}

	public String getSalesdeptid() {
		return id(salesdept);
	}

	public String getSalerid() {
		return id(saler);
	}

	public String getAgentid() {
		return id(agent);
	}

	public String getPrice() {
		return price.getText().trim();
	}
}
