package com.callebex.np.gui.tbar;

import javax.swing.JButton;

/**
 * Stand-in for the NP framework's toolbar button.
 */
public class TButton extends JButton {
	private static final long serialVersionUID = 1L;

	public TButton(String text) {
		super(text);
	}
}
