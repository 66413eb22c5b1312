package com.callebex.np.gui.control;

import javax.swing.JTextField;

/**
 * Stand-in for the NP framework's number field (the argument: decimal places).
 */
public class CNumberTextField extends JTextField {
	private static final long serialVersionUID = 1L;

	public CNumberTextField(int scale) {
		setHorizontalAlignment(RIGHT);
	}
}
