package com.callebex.np.gui.control;

/**
 * Stand-in for the NP framework's main toolbar of a single-table model.
 */
public class CStetoolbar extends CToolbar {
	private static final long serialVersionUID = 1L;
}
