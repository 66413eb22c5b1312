package com.callebex.np.gui.control;

import javax.swing.JToolBar;

/**
 * Stand-in for the NP framework's toolbar.
 */
public class CToolbar extends JToolBar {
	private static final long serialVersionUID = 1L;

	public CToolbar() {
		setFloatable(false);
	}
}
