package com.callebex.zx.dialog;

import com.callebex.np.gui.control.DBTableModel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Stand-in for the maker's zx module: the choice of serial numbers (sequencecode) for a line. It
 * lists the available serials with those already taken for the line selected; 确定 takes the
 * selected ones, exactly as many as the line's quantity.
 */
public class ListSetDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	private final DBTableModel available;
	private final JList<String> list;
	private int seqnum;
	private String cremanid;
	private boolean ok;
	private DBTableModel remodel;

	public ListSetDialog(Frame owner, DBTableModel available, DBTableModel taken) {
		super(owner, "采集序列号", true);
		this.available = available;
		String[] codes = new String[available.getRowCount()];
		List<Integer> selected = new ArrayList<Integer>();
		for (int i = 0; i < codes.length; i++) {
			codes[i] = available.getItemValue(i, "sequencecode");
			if (taken.searchColumnvalue("sequencecode", codes[i]) >= 0) {
				selected.add(i);
			}
		}
		list = new JList<String>(codes);
		list.setSelectedIndices(selected.stream().mapToInt(Integer::intValue).toArray());
		JButton okbutton = new JButton("确定");
		okbutton.addActionListener(e -> choose());
		JButton cancel = new JButton("取消");
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(okbutton);
		buttons.add(cancel);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(300, 400);
		setLocationRelativeTo(owner);
	}

	private void choose() {
		if (list.getSelectedIndices().length != seqnum) {
			JOptionPane.showMessageDialog(this, "请选择" + seqnum + "个序列号", getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}
		remodel = available.copyStruct();
		for (int i : list.getSelectedIndices()) {
			remodel.appendRecord(available.getRecordThunk(i).copy());
			remodel.setItemValue(remodel.getRowCount() - 1, "cremanid", cremanid);
		}
		ok = true;
		dispose();
	}

	public void setSeqnum(int seqnum) {
		this.seqnum = seqnum;
	}

	public void setCremanid(String cremanid) {
		this.cremanid = cremanid;
	}

	public boolean isOk() {
		return ok;
	}

	public DBTableModel getRemodel() {
		return remodel;
	}
}
