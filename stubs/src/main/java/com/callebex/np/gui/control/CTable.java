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

	/** Widens each column to its header and its widest cell. */
	public void autoSize() {
		for (int c = 0; c < getColumnCount(); c++) {
			int width = getTableHeader() == null ? 40 : getTableHeader().getDefaultRenderer()
					.getTableCellRendererComponent(this, getColumnName(c), false, false, -1, c).getPreferredSize().width;
			for (int r = 0; r < getRowCount(); r++) {
				width = Math.max(width, prepareRenderer(getCellRenderer(r, c), r, c).getPreferredSize().width);
			}
			getColumnModel().getColumn(c).setPreferredWidth(width + 8);
		}
	}
}
