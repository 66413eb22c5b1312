package com.callebex.np.gui.control;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Querycond;

import javax.swing.table.TableModel;

/**
 * Stand-in for the NP framework's single-table lookup: the dialog shows the model of
 * createStemodel(), queried with the query fields (the model adds the lookup's condition through
 * its own getOtherWheres); 确定 answers the model's rows, whose selection the caller reads from
 * getTable(), 取消 null.
 */
public abstract class CStehovEx extends CHovBase {
	public CSteModel stemodel;
	protected Querycond querycond;
	private DBTableModel answer;

	/** The model and its panel exist from the start, so its settings can be made before the dialog shows. */
	public CStehovEx() {
		stemodel = createStemodel();
		stemodel.getRootpanel();
	}

	protected abstract CSteModel createStemodel();

	public CTable getTable() {
		return stemodel.getTable();
	}

	public DBTableModel getTablemodel() {
		return stemodel.getDBtableModel();
	}

	protected TableModel createTablemodel() {
		return stemodel.getDBtableModel().copyStruct();
	}

	public String getDefaultsql() {
		return "select * from " + stemodel.getTablename();
	}

	/** After the rows of the dialog were queried. */
	protected void on_retrieved() {
	}

	protected void doQuery() {
		reset();
		stemodel.doQuery(querycond.getHovWheres());
		on_retrieved();
	}

	public DBTableModel showDialog(Object parent, String title, String colname, String value, String otherwhere) {
		setDialogwheres(otherwhere);
		answer = null;
		querycond = getQuerycond() == null ? new Querycond() : getQuerycond();
		showModelDialog(parent, title, querycond, stemodel.getRootpanel(), this::doQuery);
		return answer;
	}

	protected void onOk() {
		stemodel.getTable().stopEdit();
		answer = stemodel.getDBtableModel();
		hovdialog.dispose();
	}

	protected void onCancel() {
		answer = null;
		hovdialog.dispose();
	}
}
