package com.callebex.pubsrv;

import com.callebex.np.gui.control.DBTableModel;

/**
 * Stand-in for the maker's shared services (pubsrv): null tests.
 */
public class ObjectUtils {
	/** True for null and for a table without rows. */
	public static boolean isNULL(Object o) {
		return o == null || o instanceof DBTableModel && ((DBTableModel) o).getRowCount() == 0;
	}
}
