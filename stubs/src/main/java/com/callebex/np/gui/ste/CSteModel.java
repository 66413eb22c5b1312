package com.callebex.np.gui.ste;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CHovBase;
import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBColumnDisplayInfo;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.util.DBHelper;
import com.callebex.np.util.SendHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Stand-in for the NP framework's single-table model: the rows of one table or view, its grid and
 * toolbar (built when the frame is packed), query, new, delete and save. Column definitions are
 * read in the constructor; the grid's model column 0 is the row number, followed by the message of
 * the row's last server action, and it shows one row more than the data, the total row.
 */
public abstract class CSteModel implements ActionListener {
	public CFrame frame;
	public String title;
	public CTable table;
	public DBTableModel dbmodel;
	public String[] tablecolumns;
	public Vector<DBColumnDisplayInfo> formcolumndisplayinfos;
	private Vector<DBColumnDisplayInfo> columninfos = new Vector<DBColumnDisplayInfo>();
	private GridModel gridmodel;
	/** The grid's model, whose last row sums the number columns; set when the grid is built. */
	protected DBTableModel sumdbmodel;
	private JPanel rootpanel;
	private CStetoolbar toolbar;
	private int row = -1;
	private String lastwhere;
	private List<String> lastparams;
	private final List<CSteModel> linkeddetails = new ArrayList<CSteModel>();
	private final List<CSteModelListenerAdaptor> listeners = new ArrayList<CSteModelListenerAdaptor>();
	private CSteModel linkmaster;
	private String linkmastercol;
	private String linkcol;

	public CSteModel(CFrame frame, String title) {
		this.frame = frame;
		this.title = title;
		try {
			DBTableModel meta = new RemotesqlHelper().doSelect("select * from " + getTablename() + " where 1=2", 0, 0);
			columninfos.addAll(meta.getColumns());
		} catch (Exception e) {
			e.printStackTrace();
		}
		dbmodel = new DBTableModel(columninfos);
		dbmodel.setTablename(getTablename());
	}

	protected CSteModel() {
		dbmodel = new DBTableModel(columninfos);
	}

	public abstract String getTablename();

	public abstract String getSaveCommandString();

	/** The columns of the model; a column added before the grid is built shows in it. */
	protected Vector<DBColumnDisplayInfo> getColumninfos() {
		return columninfos;
	}

	/** The toolbars and the grid; built once, when the frame is packed. */
	public JPanel getRootpanel() {
		if (rootpanel == null) {
			rootpanel = new JPanel(new BorderLayout());
			JPanel bars = new JPanel();
			bars.setLayout(new BoxLayout(bars, BoxLayout.Y_AXIS));
			toolbar = createToolbar();
			if (toolbar != null) {
				bars.add(toolbar);
			}
			JPanel second = createSecondtoolbar();
			if (second != null) {
				bars.add(second);
			}
			for (Component c : bars.getComponents()) {
				((JComponent) c).setAlignmentX(0f);
			}
			rootpanel.add(bars, BorderLayout.NORTH);
			sumdbmodel = gridmodel = new GridModel();
			buildColumns();
			table = new CTable(gridmodel);
			recreateDBModel();
			table.getSelectionModel().addListSelectionListener(e -> {
				int r = table.getSelectedRow();
				if (!e.getValueIsAdjusting() && r >= 0 && r < getRowCount() && r != row) {
					row = r;
					on_rowchanged(r);
					showLinkeddetails(r);
				}
			});
			table.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					int r = table.rowAtPoint(e.getPoint());
					int c = table.columnAtPoint(e.getPoint());
					if (r >= 0 && r < getRowCount() && c >= 0) {
						if (e.getClickCount() == 2) {
							on_doubleclick(r, c);
						} else {
							on_click(r, c);
						}
					}
				}
			});
			rootpanel.add(new JScrollPane(table), BorderLayout.CENTER);
		}
		return rootpanel;
	}

	public CStetoolbar getToolbar() {
		getRootpanel();
		return toolbar;
	}

	protected CStetoolbar createToolbar() {
		CStetoolbar bar = new CStetoolbar();
		for (String name : new String[] { "查询", "新增", "删除", "保存", "关闭" }) {
			JButton b = new JButton(name);
			b.setActionCommand(name);
			b.addActionListener(this);
			bar.add(b);
		}
		return bar;
	}

	protected JPanel createSecondtoolbar() {
		return null;
	}

	/** Rebuilds the grid's columns from the column definitions, with their renderers and editors. */
	public void recreateDBModel() {
		buildColumns();
		if (table == null) {
			return;
		}
		gridmodel.fireTableStructureChanged();
		for (int c = 0; c < table.getColumnModel().getColumnCount(); c++) {
			TableColumn tc = table.getColumnModel().getColumn(c);
			DBColumnDisplayInfo info = formcolumndisplayinfos.get(tc.getModelIndex());
			tc.setCellRenderer(new PlainTablecellRender(info));
			tc.setPreferredWidth(c == 0 ? 40 : 100);
			JComponent editor = info.getEditComponent();
			tc.setCellEditor(editor instanceof JTextField ? new DefaultCellEditor((JTextField) editor)
					: new DefaultCellEditor((JComboBox<?>) editor));
		}
	}

	/** The grid's columns: the row number, then the model's columns. */
	private void buildColumns() {
		formcolumndisplayinfos = new Vector<DBColumnDisplayInfo>();
		formcolumndisplayinfos.add(new DBColumnDisplayInfo("行号", "行号", "行号"));
		formcolumndisplayinfos.addAll(columninfos);
		tablecolumns = new String[columninfos.size()];
		for (int i = 0; i < tablecolumns.length; i++) {
			tablecolumns[i] = columninfos.get(i).getColname();
		}
	}


	public void actionPerformed(ActionEvent e) {
		for (CSteModelListenerAdaptor l : listeners) {
			l.on_actionPerformed(e.getActionCommand());
		}
		on_actionPerformed(e.getActionCommand());
	}

	/** A listener told of each command before the model acts on it. */
	public void addActionListener(CSteModelListenerAdaptor listener) {
		listeners.add(listener);
	}

	/** The toolbar's commands: 查询, 新增, 删除, 保存, 关闭; others are left to subclasses. */
	protected int on_actionPerformed(String command) {
		if (command.equals("查询")) {
			doQuery();
		} else if (command.equals("新增")) {
			doNew();
		} else if (command.equals("删除")) {
			doDel();
		} else if (command.equals("保存")) {
			doSave();
		} else if (command.equals("关闭")) {
			frame.dispose();
		}
		return 0;
	}

	/** Queries with a condition. */
	public void doQuery(String whereclause) {
		retrieve(whereclause, null);
	}

	/** Asks the query conditions, then queries with them. */
	public void doQuery() {
		QueryDialog dlg = new QueryDialog(frame, title, columninfos);
		dlg.setVisible(true);
		if (dlg.isOk()) {
			retrieve(dlg.getWheres(), dlg.getParams());
		}
	}

	/** select * from the table, with the where clause and getOtherWheres() added. */
	public String buildSelectSql(String whereclause) {
		String sql = DBHelper.addWheres("select * from " + getTablename(), whereclause);
		return DBHelper.addWheres(sql, getOtherWheres());
	}

	protected String getOtherWheres() {
		return "";
	}

	public void doRetrieve(String whereclause) {
		retrieve(whereclause, null);
	}


	/** Runs the last query again; before any query, with no condition. */
	public void doRequery() {
		retrieve(lastwhere == null ? "" : lastwhere, lastparams);
	}

	/** Queries with the where clause, its ? marks bound to params (null: none), into dbmodel. */
	protected void retrieve(String whereclause, List<String> params) {
		commitEdit();
		lastwhere = whereclause;
		lastparams = params;
		final DBTableModel result;
		try {
			result = new RemotesqlHelper().doSelect(buildSelectSql(whereclause), params, 0, Integer.MAX_VALUE - 1);
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage(title, "查询失败:" + e.getMessage());
			return;
		}
		onEventThread(() -> {
			dbmodel.clearAll();
			for (int i = 0; i < result.getRowCount(); i++) {
				RecordTrunk r = new RecordTrunk(columninfos.size(), 0);
				for (int c = 0; c < columninfos.size(); c++) {
					int rc = result.getColumnindex(columninfos.get(c).getColname());
					if (rc >= 0) {
						r.setdbValueAt(c, result.getRecordThunk(i).getValue(rc));
					}
				}
				dbmodel.appendRecord(r);
			}
			tableChanged();
			row = -2;
			setRow(getRowCount() > 0 ? 0 : -1);
			on_retrieved();
		});
	}

	private static void onEventThread(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected void on_retrieved() {
	}

	public void doNew() {
		commitEdit();
		if (on_beforeNew() < 0) {
			return;
		}
		dbmodel.appendRow();
		int r = getRowCount() - 1;
		initNewrow(r);
		if (linkmaster != null) {
			dbmodel.setItemValue(r, linkcol, linkmaster.getItemValue(linkmaster.getRow(), linkmastercol));
		}
		if (on_new(r) < 0) {
			dbmodel.removeRow(r);
			tableChanged();
			return;
		}
		tableChanged();
		setRow(r);
	}

	/** After the user edited a cell of the row. */
	protected void on_edited(int row) {
	}

	/** Fills what a new row takes from its surroundings, before on_new. */
	protected void initNewrow(int row) {
	}

	protected int on_beforeNew() {
		return 0;
	}

	protected int on_new(int row) {
		return 0;
	}

	/** Deletes the current row: a new row at once, a stored row is marked deleted until saved. */
	public void doDel() {
		commitEdit();
		int r = getRow();
		if (r < 0 || r >= getRowCount() || on_beforedel(r) < 0) {
			return;
		}
		on_del(r);
		tableChanged();
		setRow(Math.min(r, getRowCount() - 1));
	}

	protected int on_beforedel(int row) {
		return 0;
	}

	/** Deletes a row: a new one goes at once, a stored one is marked deleted (status 3) for the save. */
	protected void on_del(int row) {
		if (getdbStatus(row) == 1) {
			dbmodel.removeRow(row);
		} else {
			setdbStatus(row, 3);
		}
	}

	public int on_beforesave() {
		return 0;
	}

	protected int on_checkrow(int row, DBTableModel dbmodel) {
		return 0;
	}

	/** The row's check (on_checkrow); -1 when it is refused. */
	public int checkRow(int row) {
		return on_checkrow(row, dbmodel);
	}

	/** The rows not yet saved, copied, as one model of this table. */
	public DBTableModel getModifiedDbmodel() {
		DBTableModel m = dbmodel.copyStruct();
		for (int i = 0; i < getRowCount(); i++) {
			if (getdbStatus(i) != 0) {
				m.appendRecord(dbmodel.getRecordThunk(i).copy());
			}
		}
		return m;
	}

	/**
	 * Sends the unsaved rows with getSaveCommandString(); on "+OK" takes the stored values back from
	 * the reply, marks the rows unchanged and drops the deleted ones. Answers 0 when saved or
	 * nothing was to save, -1 when a check or the server refused.
	 */
	public int doSave() {
		return save(true);
	}

	public void doSaveSlient() {
		save(false);
	}

	private int save(boolean tell) {
		commitEdit();
		if (on_beforesave() < 0) {
			return -1;
		}
		List<Integer> rows = checkedModifiedRows();
		if (rows == null) {
			return -1;
		}
		if (rows.isEmpty() || getSaveCommandString().length() == 0) {
			return 0;
		}
		ClientRequest request = new ClientRequest(getSaveCommandString());
		DataCommand dc = new DataCommand();
		dc.setDbmodel(getModifiedDbmodel());
		request.addCommand(dc);
		ServerResponse response = SendHelper.sendRequest(request);
		if (!response.getCommand().startsWith("+OK")) {
			errorMessage(title, response.getCommand());
			return -1;
		}
		takeSaved(rows, ((DataCommand) response.commandAt(1)).getDbmodel());
		if (tell) {
			infoMessage(title, "保存成功");
		}
		return 0;
	}

	/** The indexes of the unsaved rows, each checked by on_checkrow; null when one is refused. */
	public List<Integer> checkedModifiedRows() {
		List<Integer> rows = new ArrayList<Integer>();
		for (int i = 0; i < getRowCount(); i++) {
			if (getdbStatus(i) != 0) {
				if (getdbStatus(i) != 3 && on_checkrow(i, dbmodel) < 0) {
					return null;
				}
				rows.add(i);
			}
		}
		return rows;
	}

	/** Takes the stored values of the saved rows back, marks them unchanged and drops the deleted. */
	public void takeSaved(List<Integer> rows, DBTableModel saved) {
		for (int i = rows.size() - 1; i >= 0; i--) {
			int r = rows.get(i);
			if (getdbStatus(r) == 3) {
				dbmodel.removeRow(r);
				continue;
			}
			for (int c = 0; c < columninfos.size(); c++) {
				dbmodel.getRecordThunk(r).setdbValueAt(c, saved.getRecordThunk(i).getValue(c));
			}
			setdbStatus(r, 0);
		}
		tableChanged();
		setRow(Math.min(getRow(), getRowCount() - 1));
	}

	public void commitEdit() {
		if (table != null) {
			table.stopEdit();
		}
	}

	/** A column's value in a row; the grid's totals row, past the data, holds none (null). */
	public String getItemValue(int row, String colname) {
		return row == getRowCount() ? null : dbmodel.getItemValue(row, colname);
	}

	/** Sets a column's value in a row; the totals row takes none. */
	public void setItemValue(int row, String colname, String value) {
		if (row == getRowCount()) {
			return;
		}
		dbmodel.setItemValue(row, colname, value);
		tableChanged(row);
	}

	public int getdbStatus(int row) {
		return dbmodel.getdbStatus(row);
	}

	public void setdbStatus(int row, int status) {
		if (row < getRowCount()) {
			dbmodel.setdbStatus(row, status);
		}
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		boolean changed = row != this.row;
		this.row = row;
		if (changed) {
			on_rowchanged(row);
			showLinkeddetails(row);
		}
		if (table != null && row >= 0 && row < table.getRowCount()) {
			table.setRowSelectionInterval(row, row);
		}
	}

	/**
	 * Links a detail model to this one: the detail shows the rows whose column holds the value of
	 * this model's column in the current row, and its new rows take that value.
	 */
	public void addLinkeddetail(CSteModel detail, String mastercol, String detailcol) {
		linkeddetails.add(detail);
		detail.linkmaster = this;
		detail.linkmastercol = mastercol;
		detail.linkcol = detailcol;
	}

	private void showLinkeddetails(int row) {
		for (CSteModel d : linkeddetails) {
			String value = row >= 0 && row < getRowCount() ? getItemValue(row, d.linkmastercol) : "";
			d.retrieve(value.length() == 0 ? "1=2" : d.linkcol + " = ?", value.length() == 0 ? null : Arrays.asList(value));
		}
	}

	/** Called when the current row changes; -1 when there is none. */
	protected void on_rowchanged(int row) {
	}

	/** Moves the grid's cell selection to the column of the current row. */
	protected void setFocus(String colname) {
		if (table != null && row >= 0) {
			for (int c = 0; c < formcolumndisplayinfos.size(); c++) {
				if (formcolumndisplayinfos.get(c).getColname().equalsIgnoreCase(colname)) {
					table.changeSelection(row, table.convertColumnIndexToView(c), false, false);
				}
			}
		}
	}

	public int getRowCount() {
		return dbmodel.getRowCount();
	}

	public DBTableModel getDBtableModel() {
		return dbmodel;
	}


	public CTable getTable() {
		return table;
	}

	public Vector<DBColumnDisplayInfo> getFormcolumndisplayinfos() {
		return formcolumndisplayinfos;
	}

	/** Whether queries run on a thread of their own; here they always run on the caller's. */
	public void setUsequerythread(boolean usequerythread) {
	}

	/** The grid, whose last row sums the number columns; built with the root panel. */
	public DBTableModel getSumdbmodel() {
		getRootpanel();
		return gridmodel;
	}

	public CFrame getParentFrame() {
		return frame;
	}

	/** The window the model now lives in, when another window than its own shows it. */
	public void setParentFrame(CFrame frame) {
		this.frame = frame;
	}

	public DBColumnDisplayInfo getDBColumnDisplayInfo(String colname) {
		for (DBColumnDisplayInfo info : columninfos) {
			if (info.getColname().equalsIgnoreCase(colname)) {
				return info;
			}
		}
		return null;
	}

	/** Shows the rows anew; the selected rows stay selected. */
	public void tableChanged() {
		if (gridmodel != null) {
			onEventThread(() -> {
				int[] selected = table.getSelectedRows();
				gridmodel.fireTableDataChanged();
				for (int r : selected) {
					if (r < table.getRowCount()) {
						table.addRowSelectionInterval(r, r);
					}
				}
			});
		}
	}

	public void tableChanged(int row) {
		if (gridmodel != null) {
			onEventThread(() -> gridmodel.fireTableRowsUpdated(row, row));
		}
	}


	/** The grid's editor of a column (see DBColumnDisplayInfo.getEditComponent). */
	public JComponent getEditCompont(String colname) {
		return getDBColumnDisplayInfo(colname).getEditComponent();
	}

	/** Comma list of the editable columns of a row; "anycol" = all, "" = none. */
	protected String getEditablecolumns(int row) {
		return getSaveCommandString().length() > 0 ? "anycol" : "";
	}

	private boolean isEditable(int row, String colname) {
		String cols = getEditablecolumns(row);
		if (cols == null || getdbStatus(row) == 3) {
			return false;
		}
		if (cols.equalsIgnoreCase("anycol")) {
			return true;
		}
		for (String c : cols.split(",")) {
			if (c.trim().equalsIgnoreCase(colname)) {
				return true;
			}
		}
		return false;
	}

	protected int on_beforemodify(int row) {
		return 0;
	}

	/** A stored row is about to take its first change. */
	protected void on_modify(int row) {
	}

	protected void on_itemvaluechange(int row, String colname, String value) {
	}

	public String getHovOtherWheres(int row, String colname) {
		return "";
	}

	/** Whether the lookup of the column may open now. */
	public boolean canInvokehov(String colname) {
		return true;
	}

	/** Empties the columns the lookup of the column fills. */
	protected void on_clearhov(int row, String colname) {
		for (String name : lookupdef(colname).getItemValue(0, "fillcols").split(",")) {
			setItemValue(row, name.trim(), "");
		}
	}

	/** The installed lookup of a column of this table: one row (fillcols, hovsql), or none. */
	private DBTableModel lookupdef(String colname) {
		try {
			return new RemotesqlHelper().doSelect("select fillcols, hovsql from np_install_hov where lower(tablename) = lower(?) and lower(colname) = lower(?)",
					Arrays.asList(getTablename(), colname), 0, 1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A value typed into a column without an installed lookup: the model may open a lookup of its own for it. */
	protected void invokeMultimdehov(int row, String colname, String value) {
	}

	/** After a lookup row was chosen for a column, before it fills the row; negative: it does not. */
	public int on_hov(int row, String colname, DBTableModel hovcont) {
		return 0;
	}

	/**
	 * A column with a lookup installed for this table (conf/installinfo "hov" lines): the typed text
	 * picks a lookup row, narrowed by getHovOtherWheres, whose columns named in the lookup's fill list
	 * fill the row's columns of the same names, each change told to on_itemvaluechange. False when
	 * the column has no lookup.
	 */
	private boolean lookup(int row, String colname, String text) {
		DBTableModel def = lookupdef(colname);
		if (def.getRowCount() == 0) {
			return false;
		}
		String where = canInvokehov(colname) ? getHovOtherWheres(row, colname) : null;
		if (where == null) {
			return true;
		}
		DBTableModel chosen = new ColumnHov(def.getItemValue(0, "hovsql")).showDialog(frame, title, colname, text, where);
		if (chosen == null || chosen.getRowCount() == 0 || on_hov(row, colname, chosen) < 0) {
			return true;
		}
		List<String> changed = new ArrayList<String>();
		for (String name : def.getItemValue(0, "fillcols").split(",")) {
			String value = chosen.getItemValue(0, name.trim());
			if (!value.equals(dbmodel.getItemValue(row, name.trim()))) {
				setItemValue(row, name.trim(), value);
				changed.add(name.trim());
			}
		}
		for (String name : changed) {
			on_itemvaluechange(row, name, dbmodel.getItemValue(row, name));
		}
		return true;
	}

	/** The lookup of a column: the rows of its installed select. */
	private static class ColumnHov extends CHovBase {
		private final String sql;

		/** The select is queried as a table named like the first table it reads, which its conditions may name. */
		ColumnHov(String sql) {
			Matcher from = Pattern.compile("(?i)\\sfrom\\s+(\\w+)").matcher(sql);
			this.sql = "select * from (" + sql + ") " + (from.find() ? from.group(1) : "h");
		}

		protected TableModel createTablemodel() {
			try {
				return new RemotesqlHelper().doSelect(sql + " where 1=2", 0, 0);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public String getDefaultsql() {
			return sql;
		}

		public String getDesc() {
			return "选择";
		}

		public Querycond getQuerycond() {
			return null;
		}
	}

	public void on_doubleclick(int row, int col) {
	}

	public void on_click(int row, int col) {
	}

	public Color getCellColor(int row, int col) {
		return null;
	}

	public void infoMessage(String title, String message) {
		JOptionPane.showMessageDialog(frame, message, title, JOptionPane.INFORMATION_MESSAGE);
	}

	public void warnMessage(String title, String message) {
		JOptionPane.showMessageDialog(frame, message, title, JOptionPane.WARNING_MESSAGE);
	}

	public void errorMessage(String title, String message) {
		JOptionPane.showMessageDialog(frame, message, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The grid: column 0 the row number, then the model's columns; one more row for the totals. Read
	 * by column name it is the model's rows.
	 */
	private class GridModel extends DBTableModel {
		private static final long serialVersionUID = 1L;

		GridModel() {
			super(new Vector<DBColumnDisplayInfo>());
		}

		public int getRowCount() {
			return dbmodel.getRowCount() + 1;
		}

		public String getItemValue(int row, String colname) {
			return row < dbmodel.getRowCount() ? dbmodel.getItemValue(row, colname) : "";
		}

		public void setItemValue(int row, String colname, String value) {
			dbmodel.setItemValue(row, colname, value);
		}

		public DBColumnDisplayInfo getColumninfo(String colname) {
			return dbmodel.getColumninfo(colname);
		}

		public RecordTrunk getRecordThunk(int row) {
			return dbmodel.getRecordThunk(row);
		}

		public int getdbStatus(int row) {
			return dbmodel.getdbStatus(row);
		}

		public int getColumnCount() {
			return formcolumndisplayinfos.size();
		}

		public String getColumnName(int col) {
			return formcolumndisplayinfos.get(col).getTitle();
		}

		public String getColumnDBName(int col) {
			return formcolumndisplayinfos.get(col).getColname();
		}

		public Object getValueAt(int r, int c) {
			if (c == 0) {
				if (r == dbmodel.getRowCount()) {
					return "合计";
				}
				String message = dbmodel.getRecordThunk(r).getSavemessage();
				return message == null || message.length() == 0 ? String.valueOf(r + 1) : (r + 1) + " " + message;
			}
			if (r < dbmodel.getRowCount()) {
				return dbmodel.getItemValue(r, c - 1);
			}
			String name = formcolumndisplayinfos.get(c).getColname();
			if (!"number".equals(formcolumndisplayinfos.get(c).getColtype()) || name.matches(".*(id|flag|status|type).*")) {
				return "";
			}
			java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
			for (int i = 0; i < dbmodel.getRowCount(); i++) {
				String v = dbmodel.getItemValue(i, c - 1);
				sum = v.length() == 0 ? sum : sum.add(new java.math.BigDecimal(v));
			}
			return sum.toPlainString();
		}

		public boolean isCellEditable(int r, int c) {
			return c > 0 && r < dbmodel.getRowCount() && !formcolumndisplayinfos.get(c).isReadonly()
					&& formcolumndisplayinfos.get(c).getEditComponent().isEnabled()
					&& isEditable(r, formcolumndisplayinfos.get(c).getColname()) && on_beforemodify(r) >= 0;
		}

		public void setValueAt(Object value, int r, int c) {
			String colname = formcolumndisplayinfos.get(c).getColname();
			String text = value == null ? "" : value.toString();
			if (!text.equals(dbmodel.getItemValue(r, colname))) {
				if (dbmodel.getdbStatus(r) == 0) {
					on_modify(r);
				}
				if (!lookup(r, colname, text)) {
					setItemValue(r, colname, text);
					on_itemvaluechange(r, colname, text);
					invokeMultimdehov(r, colname, text);
				}
				on_edited(r);
			}
		}
	}

	/** Renders a cell of a column in getCellColor's colour, deleted rows struck grey, a row number whose last server action failed in red. */
	public class PlainTablecellRender extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;
		protected final DBColumnDisplayInfo info;

		public PlainTablecellRender(CSteModel model, DBColumnDisplayInfo info) {
			this(info);
		}

		public PlainTablecellRender(DBColumnDisplayInfo info) {
			this.info = info;
			if ("number".equals(info.getColtype())) {
				setHorizontalAlignment(RIGHT);
			}
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			Object shown = info.getComboitems().containsKey(value) ? info.getComboitems().get(value) : value;
			Component c = super.getTableCellRendererComponent(table, shown, isSelected, hasFocus, row, column);
			boolean failed = row < getRowCount() && info.getColname().equals("行号") && dbmodel.getRecordThunk(row).getSaveresult() != 0;
			Color color = failed ? Color.RED : row < getRowCount() ? getCellColor(row, column) : null;
			c.setForeground(color != null ? color : row < getRowCount() && getdbStatus(row) == 3 ? Color.GRAY : null);
			if (!isSelected) {
				c.setBackground(null);
			}
			return c;
		}
	}
}
