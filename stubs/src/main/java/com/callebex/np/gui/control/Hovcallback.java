package com.callebex.np.gui.control;

/**
 * Stand-in for the NP framework's callback of a stock picker: told of each quantity the user
 * types, asked to check a chosen row, told of 确定 and 取消.
 */
public interface Hovcallback {
	int hovcallback_itemvaluechanged(int row, String colname, String value, DBTableModel model);

	/** Whether the chosen row may be taken; every row, unless the caller says otherwise. */
	default boolean hovcallback_checkresult(int row, DBTableModel model, CTable table) {
		return true;
	}

	void hovcallback_ok(int row, DBTableModel model, CTable table);

	void hovcallback_cancel();
}
