package com.callebex.np.gui.control;

import javax.swing.JButton;

/**
 * Stand-in for the NP framework's button.
 */
public class CButton extends JButton {
	private static final long serialVersionUID = 1L;

	public CButton(String text) {
		super(text);
	}
}
