/*
 * Shows an approval choice (pass, fail or return) with a free-text opinion and records whether the
 * user confirmed. The confirm and cancel buttons, and Escape or F9 pressed in any of the fields,
 * end in actionPerformed or cancel. Both of those set confirmed and hide the dialog. A caller then
 * reads isConfirm and can call setParamValue to copy the choice and opinion into a ParamCommand as
 * appFlag and approvememo.
 */
package com.callebex.npbusi.zx.websacon;

import com.callebex.np.communicate.ParamCommand;
import com.callebex.np.gui.control.CButton;
import com.callebex.np.gui.control.CDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LowGrossAppReturnDlg extends CDialog {
	private static final long serialVersionUID = 8863567493483427708L;

	// 通过
	private JCheckBox approvePassBox = null;

	// 不通过
	private JCheckBox disapproveBox = null;

	// 驳回
	private JCheckBox returnBox = null;

	// 审批意见
	private JTextArea opinionArea = null;

	/**
	 * Set to true only by the confirm path and to false by cancel; closing the window another way
	 * does not touch it.
	 */
	private boolean confirmed = false;

	/**
	 * Kept so the F9 key handler can press the confirm button and run the same path as a mouse
	 * click.
	 */
	private CButton confirmButton = null;

	public LowGrossAppReturnDlg(Frame owner, String s) {
		super(owner, s, true);
		add(buildpanel());
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		localCenter();
	}

	/**
	 * 构建面板
	 */
	protected JPanel buildpanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout(5, 5));
		panel.setPreferredSize(new Dimension(500, 200));
		// The group makes the three check boxes act as one choice, so selecting one clears the
		// others; approval starts selected.
		ButtonGroup group = new ButtonGroup();
		KeyAdapter keyAdapter = new DialogKeyAdapter();
		JPanel rpanel = new JPanel();
		rpanel.setLayout(new GridLayout(2, 2));
		JPanel reportflagPanel = new JPanel();
		approvePassBox = new JCheckBox("审批通过");
		approvePassBox.setSelected(true);
		reportflagPanel.add(approvePassBox);
		approvePassBox.addKeyListener(keyAdapter);
		group.add(approvePassBox);
		disapproveBox = new JCheckBox("不通过");
		reportflagPanel.add(disapproveBox);
		disapproveBox.addKeyListener(keyAdapter);
		group.add(disapproveBox);
		returnBox = new JCheckBox("驳回");
		returnBox.addKeyListener(keyAdapter);
		reportflagPanel.add(returnBox);
		group.add(returnBox);
		rpanel.add(reportflagPanel, BorderLayout.NORTH);
		panel.add(rpanel, BorderLayout.NORTH);

		// 处理意见框
		JPanel opinionPanel = new JPanel();
		JLabel opinionLabel = new JLabel("审批意见：");
		opinionPanel.add(opinionLabel);
		opinionArea = new JTextArea();
		opinionArea.setColumns(60);
		opinionArea.setRows(5);
		opinionArea.setLineWrap(true);
		opinionArea.setWrapStyleWord(true);
		opinionArea.setEditable(true);
		JScrollPane jsp = new JScrollPane(opinionArea);
		opinionPanel.add(jsp);
		// Attaching the handler to the text area too lets Escape and F9 work while the user is
		// typing the opinion.
		opinionArea.addKeyListener(keyAdapter);
		panel.add(opinionPanel, BorderLayout.CENTER);

		// 控制按钮
		JPanel panel1 = new JPanel();
		CButton basebutton = new CButton("确定");
		basebutton.addKeyListener(new DialogKeyAdapter());
		confirmButton = basebutton;
		basebutton.setActionCommand("确定");
		basebutton.addActionListener(this);
		panel1.add(basebutton);
		basebutton = new CButton("取消");
		basebutton.addKeyListener(new DialogKeyAdapter());
		basebutton.setActionCommand("取消");
		basebutton.addActionListener(this);
		panel1.add(basebutton);
		panel.add(panel1, BorderLayout.SOUTH);
		return panel;
	}

	public boolean isConfirm() {
		return this.confirmed;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		if (event.getActionCommand().equals("确定")) {
			// 传递参数，关闭Dialog
			confirmed = true;
			this.setVisible(false);
		} else if (event.getActionCommand().equals("取消")) {
			cancel();
		}
		// Runs for both commands after the local handling, so the base dialog also sees every
		// action.
		super.actionPerformed(event);
	}

	private void cancel() {
		this.confirmed = false;
		this.setVisible(false);
	}

	final class DialogKeyAdapter extends KeyAdapter {
		private LowGrossAppReturnDlg dialog;

		DialogKeyAdapter() {
			this.dialog = LowGrossAppReturnDlg.this;
		}

		@Override
		public final void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				dialog.cancel();
			} else if (e.getKeyCode() == KeyEvent.VK_F9) {
				// doClick fires actionPerformed with the confirm command, so F9 sets confirmed
				// exactly as a click does.
				dialog.confirmButton.doClick();
			}
		}
	}

	/**
	 * 设置参数值
	 */
	public void setParamValue(ParamCommand command) {
		// The boxes are checked in group order: pass gives appFlag 1, not passed gives 2 and
		// returned gives 3. If none is selected no appFlag is added, but the opinion text is still
		// sent, and it is empty if nothing was typed.
		if (approvePassBox.isSelected()) {
			command.addParam("appFlag", "1");
		} else if (disapproveBox.isSelected()) {
			command.addParam("appFlag", "2");
		} else if (returnBox.isSelected()) {
			command.addParam("appFlag", "3");
		}
		command.addParam("approvememo", opinionArea.getText());

	}

}
