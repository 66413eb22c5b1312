package com.callebex.np.gui.control;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.ste.Querycond;
import com.callebex.np.gui.ste.Querycondline;
import com.callebex.np.util.DBHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

/**
 * Stand-in for the NP framework's lookup ("hov"): a modal dialog over the rows of getDefaultsql(),
 * narrowed by setOtherwheres(), the condition given to showDialog and the query fields of
 * getQuerycond(), in the columns of createTablemodel(). showDialog answers the chosen rows, or
 * null when cancelled; one matching row is answered at once when autoReturn().
 */
public abstract class CHovBase {
	private String otherwheres = "";
	private String dialogwheres = "";
	protected HovDialog hovdialog;
	CTable grid;
	private DBTableModel rows;
	private DBTableModel chosen;

	protected abstract TableModel createTablemodel();

	public abstract String getDefaultsql();

	public abstract String getDesc();

	public abstract Querycond getQuerycond();

	public void setOtherwheres(String otherwheres) {
		this.otherwheres = otherwheres == null ? "" : otherwheres;
	}

	/** The condition set with setOtherwheres and the one given to showDialog, joined. */
	protected String getOtherwheres() {
		String w = DBHelper.addWheres("", otherwheres);
		w = DBHelper.addWheres(w, dialogwheres);
		return w.length() == 0 ? "" : w.substring(" where ".length());
	}

	void setDialogwheres(String where) {
		dialogwheres = where == null ? "" : where;
	}

	/** Whether one matching row is answered at once, without the dialog. */
	protected boolean autoSelect() {
		return true;
	}

	/** As autoSelect. */
	protected boolean autoReturn() {
		return autoSelect();
	}

	/** The columns a lookup names for its rows; the dialog shows those of its table model. */
	public String[] getColumns() {
		return new String[0];
	}

	protected boolean isMultiselect() {
		return false;
	}

	public DBTableModel showDialog(Object parent, String title) {
		return showDialog(parent, title, "", "", "");
	}

	/**
	 * Opens the lookup on the rows whose column starts with the value ("" or "%": any) and that
	 * meet the extra condition.
	 */
	public DBTableModel showDialog(Object parent, String title, String colname, String value, String otherwhere) {
		setDialogwheres(otherwhere);
		chosen = null;
		List<String> params = new ArrayList<String>();
		String sql = DBHelper.addWheres(getDefaultsql(), getOtherwheres());
		if (colname != null && colname.length() > 0 && value != null && value.length() > 0 && !value.equals("%")) {
			sql = DBHelper.addWheres(sql, colname + " like ?");
			params.add(value + "%");
		}
		rows = query(sql, params);
		if (rows == null) {
			return null;
		}
		if (rows.getRowCount() == 1 && autoReturn()) {
			return rows;
		}
		Window owner = parent instanceof Window ? (Window) parent : parent instanceof Component ? SwingUtilities.getWindowAncestor((Component) parent) : null;
		String t = title == null || title.length() == 0 ? getDesc() : title;
		hovdialog = owner instanceof Dialog ? createHovdialog((Dialog) owner, t) : createHovdialog((Frame) owner, t);
		buildDialog(sql, params);
		hovdialog.setSize(700, 450);
		hovdialog.setLocationRelativeTo(owner);
		hovdialog.setVisible(true);
		return chosen;
	}

	/**
	 * Shows the dialog over a model's panel: the query fields with 查询, which runs the query (run
	 * once before), the panel, 确定 and 取消.
	 */
	void showModelDialog(Object parent, String title, Querycond cond, JComponent rows, Runnable query) {
		Window owner = parent instanceof Window ? (Window) parent : parent instanceof Component ? SwingUtilities.getWindowAncestor((Component) parent) : null;
		String t = title == null || title.length() == 0 ? getDesc() : title;
		hovdialog = owner instanceof Dialog ? createHovdialog((Dialog) owner, t) : createHovdialog((Frame) owner, t);
		JPanel north = new JPanel(new BorderLayout());
		JButton find = new JButton("查询");
		find.addActionListener(e -> query.run());
		north.add(buildQuerypanel(cond), BorderLayout.CENTER);
		north.add(find, BorderLayout.EAST);
		hovdialog.getContentPane().add(north, BorderLayout.NORTH);
		hovdialog.getContentPane().add(rows, BorderLayout.CENTER);
		hovdialog.getContentPane().add(buttons(), BorderLayout.SOUTH);
		query.run();
		hovdialog.setSize(800, 450);
		hovdialog.setLocationRelativeTo(owner);
		hovdialog.setVisible(true);
	}

	protected HovDialog createHovdialog(Frame owner, String title) {
		return new HovDialog(owner, title);
	}

	protected HovDialog createHovdialog(Dialog owner, String title) {
		return new HovDialog(owner, title);
	}

	/** The dialog's content: the query fields, the rows, 确定 and 取消; a double click chooses. */
	void buildDialog(String sql, List<String> params) {
		grid = new CTable(rows);
		grid.setSelectionMode(isMultiselect() ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
		if (rows.getRowCount() > 0) {
			grid.setRowSelectionInterval(0, 0);
		}
		grid.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					onOk();
				}
			}
		});
		Querycond cond = getQuerycond();
		if (cond != null && !cond.isEmpty()) {
			JPanel fields = buildQuerypanel(cond);
			JButton find = new JButton("查询");
			find.addActionListener(e -> {
				String w = sql;
				List<String> p = new ArrayList<String>(params);
				for (int i = 0; i < cond.size(); i++) {
					DBColumnDisplayInfo col = cond.get(i).getColumn();
					String text = cond.get(i).getField().getText().trim();
					if (text.length() > 0) {
						boolean number = "number".equals(col.getColtype());
						w = DBHelper.addWheres(w, col.getColname() + (number ? " = ?" : " like ?"));
						text = col.isUppercase() ? text.toUpperCase() : text;
						p.add(number ? text : (col.isAllmatch() ? "%" : "") + text + "%");
					}
				}
				DBTableModel found = query(w, p);
				if (found != null) {
					rows = found;
					grid.setModel(found);
				}
			});
			JPanel north = new JPanel(new BorderLayout());
			north.add(fields, BorderLayout.CENTER);
			north.add(find, BorderLayout.EAST);
			hovdialog.getContentPane().add(north, BorderLayout.NORTH);
		}
		hovdialog.getContentPane().add(new JScrollPane(grid), BorderLayout.CENTER);
		hovdialog.getContentPane().add(buttons(), BorderLayout.SOUTH);
	}

	/** The query fields: a label and a field a line. */
	protected JPanel buildQuerypanel(Querycond cond) {
		JPanel fields = new JPanel(new GridLayout(0, 2, 4, 2));
		for (Querycondline line : cond) {
			fields.add(new JLabel(line.getColumn().getTitle()));
			fields.add(line.getField());
		}
		return fields;
	}

	/** Made ready before a query of the dialog. */
	protected void reset() {
	}

	JPanel buttons() {
		JPanel buttons = new JPanel();
		JButton ok = new JButton("确定");
		ok.addActionListener(e -> onOk());
		JButton cancel = new JButton("取消");
		cancel.addActionListener(e -> onCancel());
		buttons.add(ok);
		buttons.add(cancel);
		return buttons;
	}

	/** Answers the selected rows; nothing selected keeps the dialog open. */
	protected void onOk() {
		int[] selected = grid.getSelectedRows();
		if (selected.length == 0) {
			return;
		}
		chosen = rows.copyStruct();
		for (int r : selected) {
			chosen.appendRecord(rows.getRecordThunk(r).copy());
		}
		hovdialog.dispose();
	}

	protected void onCancel() {
		chosen = null;
		hovdialog.dispose();
	}

	public void errorMessage(String title, String message) {
		JOptionPane.showMessageDialog(hovdialog, message, title, JOptionPane.ERROR_MESSAGE);
	}

	/** The rows of the select with its ? marks bound to params, or null on an error. */
	private DBTableModel query(String sql, List<String> params) {
		DBTableModel found = (DBTableModel) createTablemodel();
		try {
			DBTableModel result = new RemotesqlHelper().doSelect(sql, params, 0, Integer.MAX_VALUE - 1);
			for (int i = 0; i < result.getRowCount(); i++) {
				found.appendRow();
				for (int c = 0; c < found.getColumnCount(); c++) {
					found.getRecordThunk(i).setdbValueAt(c, result.getItemValue(i, found.getColumnDBName(c)));
				}
				found.setdbStatus(i, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), getDesc(), JOptionPane.ERROR_MESSAGE);
			return null;
		}
		return found;
	}

	/** The window of a lookup. */
	public class HovDialog extends JDialog {
		private static final long serialVersionUID = 1L;

		public HovDialog(Frame owner, String title) {
			super(owner, title, true);
		}

		public HovDialog(Dialog owner, String title) {
			super(owner, title, true);
		}
	}
}
