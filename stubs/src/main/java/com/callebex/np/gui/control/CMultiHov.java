package com.callebex.np.gui.control;


/**
 * Stand-in for the NP framework's lookup of several rows at once: the dialog always opens, rows are
 * chosen together, and the caller reads the chosen ones from getDlgtable().
 */
public abstract class CMultiHov extends CHovBase {

	protected boolean autoSelect() {
		return false;
	}

	protected boolean isMultiselect() {
		return true;
	}

	/** The dialog's grid of the last showDialog. */
	public CTable getDlgtable() {
		return grid;
	}
}
