package com.callebex.pubsrv;

import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.gui.control.CFrame;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Stand-in for the maker's shared services (pubsrv): the dialog that takes an invoice's number,
 * code and date (today unless changed) and hands them on as invno, invcode and invdate.
 */
public class CreateInvnoDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JTextField invno = new JTextField(20);
	private final JTextField invoicecode = new JTextField(20);
	private final JTextField invdate = new JTextField(NpbusiDBHelper.getSysdate(), 20);
	private boolean confirm;

	public CreateInvnoDialog(CFrame frame, String title, Object owner) {
		this(frame, title, owner, "", "");
	}

	public CreateInvnoDialog(CFrame frame, String title, Object owner, String invoiceno, String code) {
		super(frame, title, true);
		invno.setName("invno");
		invno.setText(invoiceno);
		invoicecode.setText(code);
		JPanel form = new JPanel(new GridLayout(0, 2, 4, 2));
		form.add(new JLabel("发票号"));
		form.add(invno);
		form.add(new JLabel("发票代码"));
		form.add(invoicecode);
		form.add(new JLabel("开票日期"));
		form.add(invdate);
		JButton ok = new JButton("确定");
		ok.addActionListener(e -> {
			confirm = true;
			dispose();
		});
		JButton cancel = new JButton("取消");
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setLocationRelativeTo(frame);
	}

	public boolean isConfirm() {
		return confirm;
	}

	public void setParamValue(ParamCommand pc) {
		pc.addParam("invno", invno.getText().trim());
		pc.addParam("invcode", invoicecode.getText().trim());
		pc.addParam("invdate", invdate.getText().trim());
	}
}
