package com.callebex.pubsrv;

import com.callebex.np.gui.control.CFrame;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Stand-in for the maker's shared services (pubsrv): the approval dialog, not modal. It shows the
 * checks of the document and of its submission, takes the approver's memo and choice (审核通过,
 * 回退到提交状态, 不审批), and 确定 sends "diglog-ok" to the model that opened it.
 */
public class ApproveDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JTextArea appcheckarea = new JTextArea(5, 50);
	private final JTextArea commitcheckarea = new JTextArea(5, 50);
	private final JTextArea appmemoarea = new JTextArea(3, 50);
	private final JRadioButton appacross = new JRadioButton("审核通过", true);
	private final JRadioButton backcommit = new JRadioButton("回退到提交状态");
	private final JRadioButton noapp = new JRadioButton("不审批");

	public ApproveDialog(CFrame frame, String title, ActionListener model) {
		super(frame, title, false);
		JPanel areas = new JPanel(new GridLayout(0, 1));
		areas.add(new JLabel("审批检查"));
		areas.add(new JScrollPane(appcheckarea));
		areas.add(new JLabel("提交检查"));
		areas.add(new JScrollPane(commitcheckarea));
		areas.add(new JLabel("审批意见"));
		areas.add(new JScrollPane(appmemoarea));
		appcheckarea.setEditable(false);
		commitcheckarea.setEditable(false);
		JPanel south = new JPanel();
		ButtonGroup group = new ButtonGroup();
		for (JRadioButton b : new JRadioButton[] { appacross, backcommit, noapp }) {
			group.add(b);
			south.add(b);
		}
		JButton ok = new JButton("确定");
		ok.addActionListener(e -> {
			dispose();
			model.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "diglog-ok"));
		});
		south.add(ok);
		getContentPane().add(areas, BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
	}

	public JTextArea getappcheckarea() {
		return appcheckarea;
	}

	public JTextArea getcommitcheckarea() {
		return commitcheckarea;
	}

	public JTextArea getappmemoarea() {
		return appmemoarea;
	}

	public JRadioButton getappacross() {
		return appacross;
	}

	public JRadioButton getbackcommit() {
		return backcommit;
	}

	public JRadioButton getnoapp() {
		return noapp;
	}
}
