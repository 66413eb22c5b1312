package com.callebex.np.gui.control;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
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

	/** Widens each column to its title and its widest cell. */
	public void autoSize() {
		for (int c = 0; c < getColumnCount(); c++) {
			TableColumn tc = getColumnModel().getColumn(c);
			int w = getTableHeader().getDefaultRenderer().getTableCellRendererComponent(this, tc.getHeaderValue(), false, false, -1, c)
					.getPreferredSize().width;
			for (int r = 0; r < getRowCount(); r++) {
				w = Math.max(w, prepareRenderer(getCellRenderer(r, c), r, c).getPreferredSize().width);
			}
			tc.setPreferredWidth(w + 8);
		}
	}

	public int getRow() {
		return getSelectedRow();
	}
}
