package com.callebex.np.gui.control;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Stand-in for the NP framework's grid.
 */
public class CTable extends JTable {
	private static final long serialVersionUID = 1L;

	public CTable(TableModel model) {
		super(model);
		setAutoResizeMode(AUTO_RESIZE_OFF);
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
	}

	public void stopEdit() {
		if (isEditing()) {
			getCellEditor().stopCellEditing();
		}
	}

	/** The current row: the one being edited, else the selected one (-1 for none). */
	public int getRow() {
		return isEditing() ? getEditingRow() : getSelectedRow();
	}
}
