package com.callebex.np.gui.control;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Stand-in for the NP framework's dialog: a JDialog that listens to its own buttons.
 */
public class CDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;

	public CDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	public CDialog(Frame owner, String title) {
		super(owner, title, true);
	}

	public void actionPerformed(ActionEvent e) {
	}

	public void errorMessage(String title, String message) {
		JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
	}

	/** Sizes the dialog to its content and centres it on its owner. */
	public void localCenter() {
		pack();
		setLocationRelativeTo(getOwner());
	}
}
