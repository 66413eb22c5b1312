package com.callebex.np.gui.control;

import java.awt.FlowLayout;

/**
 * Stand-in for the NP framework's form layout: the components in a row, left to right, with the
 * given horizontal and vertical gaps.
 */
public class CFormlayout extends FlowLayout {
	private static final long serialVersionUID = 1L;

	public CFormlayout(int hgap, int vgap) {
		super(LEFT, hgap, vgap);
	}
}
