package com.callebex.np.communicate;

import com.callebex.np.gui.control.DBTableModel;

/**
 * Stand-in for the NP framework's data command: carries a DBTableModel.
 */
public class DataCommand extends Command {
	private DBTableModel dbmodel;

	public void setDbmodel(DBTableModel dbmodel) {
		this.dbmodel = dbmodel;
	}

	public DBTableModel getDbmodel() {
		return dbmodel;
	}
}
