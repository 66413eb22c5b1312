package com.callebex.pubsrv.ste;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.ste.CSteModel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * Stand-in for the maker's shared services (pubsrv): a window of a master single-table model over
 * tabs of detail models. createStes() adds each detail with addDetailste; a detail shows the rows
 * linked to the master's current row, and its new rows take the link. Built once, when packed;
 * the master's toolbar gets the buttons installed for this class.
 */
public abstract class MultiTabMdeFrame extends CFrame {
	private static final long serialVersionUID = 1L;
	protected CSteModel stemodel;
	private final List<CSteModel> details = new ArrayList<CSteModel>();
	private boolean built;

	protected abstract CSteModel getStemodel();

	protected abstract void createStes();

	/** Height of the master's part. */
	protected int getHorizontalsize() {
		return 250;
	}

	public void addDetailste(CSteModel detail, String mastercol, String detailcol) {
		details.add(detail);
		getStemodel().addLinkeddetail(detail, mastercol, detailcol);
	}

	public void pack() {
		if (!built) {
			built = true;
			CSteModel master = getStemodel();
			createStes();
			JTabbedPane tabs = new JTabbedPane();
			for (CSteModel d : details) {
				tabs.addTab(d.title, d.getRootpanel());
			}
			JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, master.getRootpanel(), tabs);
			split.setDividerLocation(getHorizontalsize() + 80);
			getContentPane().add(split, BorderLayout.CENTER);
			addInstalledButtons(master.getToolbar(), master, master);
		}
		super.pack();
		setSize(Math.max(getWidth(), 1000), Math.max(getHeight(), 700));
	}
}
