package com.callebex.pubsrv.stqtyhov;

import com.callebex.np.demo.communicate.RemotesqlHelper;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CTable;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.control.Hovcallback;
import com.callebex.np.util.DBHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;

/**
 * Stand-in for the maker's shared services (pubsrv): the stock picker. It lists the stock
 * (bms_stqty_union_v) with a quantity on hand that meets the condition; the user types the
 * quantity to take (editgoodsqty) into rows, each typed value told to the callback, which may
 * clear it. 确定 keeps the rows with a quantity that the callback accepts, tells the callback once
 * (with the first of them; the stock rows carry the quantities) and answers them; 取消 answers null. The flags show the batch, lot, position and goods status of the stock.
 */
public class Dynstqty_hov {
	private boolean lotflag;
	private boolean batchflag;
	private boolean posflag;
	private boolean usestatusflag;
	private Hovcallback callback;
	private String entryid = "";

	public void setGoodsdtlflag(boolean flag) {
	}

	public void setLotflag(boolean flag) {
		lotflag = flag;
	}

	public void setBatchflag(boolean flag) {
		batchflag = flag;
	}

	public void setPosflag(boolean flag) {
		posflag = flag;
	}

	public void setUsestatusflag(boolean flag) {
		usestatusflag = flag;
	}

	/** Whether the user may change which of batch, lot and position the stock is chosen by; this picker shows them as set. */
	public void setFlagEditable(boolean flag) {
	}

	/** Limits the stock to an entry's. */
	public void setEntryid(String entryid) {
		this.entryid = entryid;
	}

	public void setHovcallback(Hovcallback callback) {
		this.callback = callback;
	}

	/** The columns shown: the goods and storage, the dimensions the flags ask for, the stock and the quantity to take. */
	private List<String> shown() {
		List<String> cols = new ArrayList<String>(List.of("storagename", "opcode", "goodsname", "goodstype", "goodsunit", "packname"));
		if (batchflag) {
			cols.add("batchno");
		}
		if (lotflag) {
			cols.addAll(List.of("lotno", "invaliddate"));
		}
		if (posflag) {
			cols.add("posno");
		}
		if (usestatusflag) {
			cols.add("goodsstatus");
		}
		cols.addAll(List.of("goodsqty", "editgoodsqty"));
		return cols;
	}

	/** Conditions of the picker itself on the stock, their values added to params; "" for none. */
	protected String conditions(List<String> params) {
		return "";
	}

	/** Told of a quantity typed into a row. */
	protected void taken(Component parent, DBTableModel rows, int row) {
	}

	public DBTableModel showDialog(CFrame parent, String title, String colname, String value, String where) {
		DBTableModel rows;
		List<String> params = new ArrayList<String>();
		String sql = DBHelper.addWheres(DBHelper.addWheres("select * from bms_stqty_union_v where goodsqty > 0", where), conditions(params));
		if (entryid.length() > 0) {
			sql = DBHelper.addWheres(sql, "entryid = ?");
			params.add(entryid);
		}
		if (colname != null && colname.length() > 0 && value != null && value.length() > 0) {
			sql = DBHelper.addWheres(sql, colname + " like ?");
			params.add(value + "%");
		}
		try {
			rows = new RemotesqlHelper().doSelect(sql, params, 0, Integer.MAX_VALUE - 1);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(parent, e.getMessage(), title, JOptionPane.ERROR_MESSAGE);
			return null;
		}
		List<String> cols = shown();
		JDialog dialog = new JDialog(parent, title, true);
		CTable grid = new CTable(new AbstractTableModel() {
			private static final long serialVersionUID = 1L;

			public int getRowCount() {
				return rows.getRowCount();
			}

			public int getColumnCount() {
				return cols.size();
			}

			public String getColumnName(int c) {
				return cols.get(c);
			}

			public Object getValueAt(int r, int c) {
				return rows.getItemValue(r, cols.get(c));
			}

			public boolean isCellEditable(int r, int c) {
				return cols.get(c).equals("editgoodsqty");
			}

			public void setValueAt(Object v, int r, int c) {
				rows.setItemValue(r, cols.get(c), v == null ? "" : v.toString());
				taken(dialog, rows, r);
				callback.hovcallback_itemvaluechanged(r, cols.get(c), rows.getItemValue(r, cols.get(c)), rows);
				fireTableRowsUpdated(r, r);
			}
		});
		DBTableModel[] answer = new DBTableModel[1];
		JButton ok = new JButton("确定");
		ok.addActionListener(e -> {
			grid.stopEdit();
			answer[0] = rows.copyStruct();
			for (int r = 0; r < rows.getRowCount(); r++) {
				if (rows.getItemValue(r, "editgoodsqty").length() > 0 && !callback.hovcallback_checkresult(r, rows, grid)) {
					rows.setItemValue(r, "editgoodsqty", "");
				} else if (rows.getItemValue(r, "editgoodsqty").length() > 0) {
					answer[0].appendRecord(rows.getRecordThunk(r).copy());
				}
			}
			dialog.dispose();
			if (answer[0].getRowCount() > 0) {
				callback.hovcallback_ok(rows.searchColumnvalue("stqtyid", answer[0].getItemValue(0, "stqtyid")), rows, grid);
			}
		});
		JButton cancel = new JButton("取消");
		cancel.addActionListener(e -> {
			callback.hovcallback_cancel();
			dialog.dispose();
		});
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		dialog.getContentPane().add(new JScrollPane(grid), BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.setSize(900, 400);
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
		return answer[0];
	}
}
