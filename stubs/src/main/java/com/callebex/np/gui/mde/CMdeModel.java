package com.callebex.np.gui.mde;

import com.callebex.np.communicate.ClientRequest;
import com.callebex.np.communicate.DataCommand;
import com.callebex.np.communicate.RecordTrunk;
import com.callebex.np.communicate.ServerResponse;
import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.control.CStetoolbar;
import com.callebex.np.gui.control.DBTableModel;
import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.util.SendHelper;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**
 * Stand-in for the NP framework's master/detail model: a master model over a detail model, linked
 * by the relate columns. The detail shows the rows of the current master row; each master row keeps
 * its detail rows, read once and kept with their unsaved changes, until the next query. Saving
 * sends, for each master row that has unsaved changes or unsaved detail rows, one request: the
 * save command, the master row and its unsaved detail rows.
 */
public abstract class CMdeModel implements ActionListener {
	public CFrame frame;
	public String title;
	public CMasterModel mastermodel;
	public CDetailModel detailmodel;
	/** The detail rows of each master row read so far, by the master row's temporary key. */
	protected HashMap<String, DBTableModel> detaildbmodelmap = new HashMap<String, DBTableModel>();
	private JPanel rootpanel;
	protected boolean saveimmdiate;
	protected boolean resetbeforenew;

	public CMdeModel(CFrame frame, String title) {
		this.frame = frame;
		this.title = title;
		mastermodel = createMastermodel();
		detailmodel = createDetailmodel();
	}

	protected abstract CMasterModel createMastermodel();

	protected abstract CDetailModel createDetailmodel();

	public abstract String getMasterRelatecolname();

	public abstract String getDetailRelatecolname();

	public abstract String getSaveCommandString();

	public CMasterModel getMasterModel() {
		return mastermodel;
	}

	public CDetailModel getDetailModel() {
		return detailmodel;
	}

	public CFrame getParentFrame() {
		return frame;
	}

	/** The master grid over the detail grid, each with its toolbars; built once. */
	public JPanel getRootpanel() {
		if (rootpanel == null) {
			JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, mastermodel.getRootpanel(), detailmodel.getRootpanel());
			split.setResizeWeight(0.5);
			rootpanel = new JPanel(new BorderLayout());
			rootpanel.add(split, BorderLayout.CENTER);
			showDetail(mastermodel.getRow());
		}
		return rootpanel;
	}

	public CStetoolbar getToolbar() {
		return mastermodel.getToolbar();
	}

	CStetoolbar createToolbar() {
		CStetoolbar bar = new CStetoolbar();
		for (String name : new String[] { "查询", "新增", "删除", "保存", "关闭" }) {
			JButton b = new JButton(name);
			b.setActionCommand(name);
			b.addActionListener(this);
			bar.add(b);
		}
		return bar;
	}

	public void actionPerformed(ActionEvent e) {
		on_actionPerformed(e.getActionCommand());
	}

	/** The toolbar's commands: 查询, 新增 and 删除 of a master row, 保存, 关闭; others are left to subclasses. */
	protected int on_actionPerformed(String command) {
		if (command.equals("查询")) {
			mastermodel.doQuery();
		} else if (command.equals("新增")) {
			doNew();
		} else if (command.equals("删除")) {
			mastermodel.doDel();
		} else if (command.equals("保存")) {
			doSave();
		} else if (command.equals("关闭")) {
			frame.dispose();
		}
		return 0;
	}

	public void doNew() {
		if (resetbeforenew && mastermodel.getModifiedDbmodel().getRowCount() == 0) {
			mastermodel.doRetrieve("1=2");
		}
		mastermodel.doNew();
	}

	/** Shows the detail rows of a master row; none for -1. */
	void showDetail(int row) {
		detailmodel.commitEdit();
		detailmodel.dbmodel = row < 0 || row >= mastermodel.getRowCount() ? detailmodel.dbmodel.copyStruct() : getDetaildbmodel(row);
		detailmodel.tableChanged();
		detailmodel.setRow(detailmodel.getRowCount() > 0 ? 0 : -1);
	}

	/** The detail rows of a master row: read by the relate column when first asked for, then kept. */
	public DBTableModel getDetaildbmodel(int row) {
		String key = mastermodel.getDBtableModel().getTmppkid(row);
		DBTableModel m = detaildbmodelmap.get(key);
		if (m == null) {
			m = detailmodel.dbmodel.copyStruct();
			detaildbmodelmap.put(key, m);
			String value = mastermodel.getItemValue(row, getMasterRelatecolname());
			if (mastermodel.getdbStatus(row) != 1 && value.length() > 0) {
				DBTableModel shown = detailmodel.dbmodel;
				detailmodel.dbmodel = m;
				detailmodel.retrieveRelated(getDetailRelatecolname(), value);
				detailmodel.dbmodel = shown;
			}
		}
		return m;
	}

	/** Reads the detail rows of a master row, unless they are kept already. */
	public void retrieveDetail(int row) {
		getDetaildbmodel(row);
	}

	/** The unsaved rows of the master and of the details of every master row. */
	public int getModifiedRowCount() {
		int n = mastermodel.getModifiedDbmodel().getRowCount();
		for (DBTableModel details : detaildbmodelmap.values()) {
			for (int i = 0; i < details.getRowCount(); i++) {
				n += details.getdbStatus(i) != 0 ? 1 : 0;
			}
		}
		return n;
	}

	public void clearDetailCache() {
		detaildbmodelmap.clear();
	}

	/** After a stored row of the master or detail was edited: saved at once when the screen asks. */
	void edited(CSteModel model, int row) {
		if (saveimmdiate && model.getdbStatus(row) == 2) {
			doSaveSlient();
		}
	}

	protected int on_beforesave() {
		return 0;
	}

	/** Whether a master row may be saved without detail rows. */
	protected boolean isAllownodetail() {
		return false;
	}

	public int doSave() {
		return save(true);
	}

	public void doSaveSlient() {
		save(false);
	}

	private int save(boolean tell) {
		mastermodel.commitEdit();
		detailmodel.commitEdit();
		if (on_beforesave() < 0 || mastermodel.on_beforesave() < 0 || detailmodel.on_beforesave() < 0) {
			return -1;
		}
		int current = mastermodel.getRow();
		int result = 0;
		boolean sent = false;
		for (int i = mastermodel.getRowCount() - 1; i >= 0 && result == 0; i--) {
			RecordTrunk master = mastermodel.getDBtableModel().getRecordThunk(i);
			DBTableModel details = detaildbmodelmap.get(master.getTmppkid());
			if (master.getDbstatus() == 0 && (details == null || isSaved(details))) {
				continue;
			}
			mastermodel.setRow(i);
			showDetail(i);
			result = saveRow(i);
			sent = true;
		}
		int row = Math.min(Math.max(current, 0), mastermodel.getRowCount() - 1);
		mastermodel.setRow(row);
		showDetail(row);
		if (result == 0 && sent && tell) {
			infoMessage(title, "保存成功");
		}
		if (result == 0 && sent) {
			on_save();
		}
		return result;
	}

	/** After rows were saved. */
	protected void on_save() {
	}

	/** Whether queries run on a thread of their own; here they always run on the caller's. */
	public void setUsequerythread(boolean usequerythread) {
	}

	private static boolean isSaved(DBTableModel m) {
		for (int i = 0; i < m.getRowCount(); i++) {
			if (m.getdbStatus(i) != 0) {
				return false;
			}
		}
		return true;
	}

	/** Saves master row i, shown with its details: checks, one request, then the stored values back. */
	private int saveRow(int i) {
		if (mastermodel.getdbStatus(i) == 3) {
			for (int r = detailmodel.getRowCount() - 1; r >= 0; r--) {
				if (detailmodel.getdbStatus(r) == 1) {
					detailmodel.getDBtableModel().removeRow(r);
				} else {
					detailmodel.setdbStatus(r, 3);
				}
			}
		} else {
			if (mastermodel.getdbStatus(i) != 0 && mastermodel.checkrow(i) < 0) {
				return -1;
			}
			int kept = 0;
			for (int r = 0; r < detailmodel.getRowCount(); r++) {
				kept += detailmodel.getdbStatus(r) == 3 ? 0 : 1;
			}
			if (kept == 0 && !isAllownodetail()) {
				errorMessage(title, "第" + (i + 1) + "行总单没有细单，不能保存");
				return -1;
			}
		}
		List<Integer> detailrows = detailmodel.checkedModifiedRows();
		if (detailrows == null) {
			return -1;
		}
		DBTableModel master = mastermodel.getDBtableModel().copyStruct();
		master.appendRecord(mastermodel.getDBtableModel().getRecordThunk(i).copy());
		ClientRequest request = new ClientRequest(getSaveCommandString());
		DataCommand mc = new DataCommand();
		mc.setDbmodel(master);
		request.addCommand(mc);
		DataCommand dc = new DataCommand();
		dc.setDbmodel(detailmodel.getModifiedDbmodel());
		request.addCommand(dc);
		ServerResponse response = SendHelper.sendRequest(request);
		if (!response.getCommand().startsWith("+OK")) {
			errorMessage(title, response.getCommand());
			return -1;
		}
		detailmodel.takeSaved(detailrows, ((DataCommand) response.commandAt(2)).getDbmodel());
		if (mastermodel.getdbStatus(i) == 3) {
			detaildbmodelmap.remove(mastermodel.getDBtableModel().getTmppkid(i));
		}
		mastermodel.takeSaved(Arrays.asList(i), ((DataCommand) response.commandAt(1)).getDbmodel());
		return 0;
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

	public void setWaitCursor() {
		frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void setDefaultCursor() {
		frame.setCursor(Cursor.getDefaultCursor());
	}

	/** Editable columns of a master or detail row unless the model says otherwise: all when the screen saves. */
	String defaultEditablecolumns() {
		String command = getSaveCommandString();
		return command != null && command.length() > 0 ? "anycol" : "";
	}
}
