/*
 * Modal dialog that collects one approval decision (pass, not pass or return) and a free-text
 * opinion, then writes both into a ParamCommand. The caller shows the dialog, checks isConfirm
 * once it is hidden, and if confirmed calls setParamValue to add appFlag and approvememo. The OK
 * and Cancel buttons hide the dialog and set or clear the flag that isConfirm reports. F9 and
 * Escape on any control with the shared key listener do the same.
 */
package com.callebex.npbusi.sacon.bms_sa_con.weborder;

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
	private JCheckBox	approveBox = null;
	private JCheckBox	rejectBox = null;
	private JCheckBox	returnBox = null;
	private JTextArea	memoArea = null;
	/**
	 * Set to true only by the OK action; Cancel and Escape both reset it to false, and it starts
	 * false.
	 */
	private boolean confirmed = false;
	private CButton		okButton = null;
	public LowGrossAppReturnDlg(Frame parent,String title){
		super(parent, title, true);
		add(buildpanel());
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.localCenter();
	}
	
	protected JPanel buildpanel(){
		JPanel panel1 = new JPanel();
		panel1.setLayout(new BorderLayout(5,5));
		panel1.setPreferredSize(new Dimension(500,200));
		
		// Putting the three boxes in one group lets only one decision be selected at a time, and
		// approve starts selected.
		ButtonGroup bg = new ButtonGroup();
		// One listener instance gives the three boxes and the memo area Escape-to-cancel and
		// F9-to-OK; the buttons get their own instances of the same adapter.
		KeyShortcutAdapter keyShortcutAdapter = new KeyShortcutAdapter();
		
		JPanel pn1 = new JPanel();
		pn1.setLayout(new GridLayout(2,2));
		
		JPanel panel2 = new JPanel();
		approveBox = new JCheckBox("审批通过");
		approveBox.setSelected(true);
		approveBox.addKeyListener(keyShortcutAdapter);
		panel2.add(this.approveBox);
		bg.add(this.approveBox);
		rejectBox = new JCheckBox("不通过");
		rejectBox.addKeyListener(keyShortcutAdapter);
		panel2.add(this.rejectBox);
		bg.add(this.rejectBox);
		returnBox = new JCheckBox("驳回");
		returnBox.addKeyListener(keyShortcutAdapter);
		panel2.add(this.returnBox);
		bg.add(this.returnBox);
		pn1.add(panel2,BorderLayout.NORTH);
		panel1.add(pn1,BorderLayout.NORTH);
		
		JPanel panel3 = new JPanel();
		panel3.add(new JLabel("审批意见："));
		memoArea = new JTextArea();
		memoArea.setColumns(60);
		memoArea.setRows(5);
		memoArea.setLineWrap(true);
		memoArea.setWrapStyleWord(true);
		memoArea.setEditable(true);
		JScrollPane jspane = new JScrollPane(memoArea);
		panel3.add(jspane);
		memoArea.addKeyListener(keyShortcutAdapter);
		panel1.add(panel3,BorderLayout.CENTER);
		
		JPanel panel4 = new JPanel();
		okButton = new CButton("确定");
		okButton.addKeyListener(new KeyShortcutAdapter());
		okButton.setActionCommand("确定");
		okButton.addActionListener(this);
		panel4.add(okButton);
		CButton button = new CButton("取消");
		button.addKeyListener(new KeyShortcutAdapter());
		button.setActionCommand("取消");
		button.addActionListener(this);
		panel4.add(button);
		panel1.add(panel4, BorderLayout.SOUTH);
		return panel1;
	}
	
	public boolean isConfirm(){
		return confirmed;
	}
	
	public void actionPerformed(ActionEvent event) {
		// Both OK and Cancel hide the dialog instead of disposing it, so the caller can still read
		// isConfirm and the selected box afterwards; every event is then passed on to the
		// superclass.
		if(event.getActionCommand().equals("确定")){
			confirmed = true;
			this.setVisible(false);
		}else if(event.getActionCommand().equals("取消")){
			cancel();
		}
		super.actionPerformed(event);
	}
	
	private void cancel() {
		confirmed = false;
		this.setVisible(false);
	}
	
	final class KeyShortcutAdapter extends KeyAdapter{
		public final void keyPressed(KeyEvent event){
			if(event.getKeyCode() == KeyEvent.VK_ESCAPE){
				cancel();
			}else if(event.getKeyCode() == KeyEvent.VK_F9){
				// F9 uses doClick, so it runs through the same OK branch in actionPerformed as a
				// mouse click.
				okButton.doClick();
			}
		}
	}

	public void setParamValue(ParamCommand ca) {
		// Within the group, approve sends appFlag 1, not pass sends 2 and return sends 3, checked
		// in that order; the memo text is added in every case, even when it is empty.
		if(approveBox.isSelected()){
			ca.addParam("appFlag", "1");
		}else if(rejectBox.isSelected()){
			ca.addParam("appFlag", "2");
		}else if(returnBox.isSelected()){
			ca.addParam("appFlag", "3");
		}
		ca.addParam("approvememo", memoArea.getText());
	}

}
