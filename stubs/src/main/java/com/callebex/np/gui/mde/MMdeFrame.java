package com.callebex.np.gui.mde;

import com.callebex.np.gui.control.CFrame;
import com.callebex.np.gui.ste.CSteModel;

import java.awt.BorderLayout;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;

/**
 * Stand-in for the NP framework's window of a document list over a master/detail model: when the
 * frame is packed, getStemodel() gives the list (with the buttons installed for this class) and
 * createMde() the model below it, whose master shows the rows of the list's current document
 * (getMderelatecolname() = the list's getStepkcolname()).
 */
public abstract class MMdeFrame extends CFrame {
	private static final long serialVersionUID = 1L;
	protected CSteModel stemodel;
	protected CMdeModel mdemodel;

	public MMdeFrame(String title) {
		super(title);
	}

	protected abstract CSteModel getStemodel();

	protected abstract CMdeModel createMde();

	protected abstract String getStepkcolname();

	protected abstract String getMderelatecolname();

	/** The height of the document list. */
	protected int getHorizontalsize() {
		return 300;
	}

	public CMdeModel getMdemodel() {
		return mdemodel;
	}

	/** Adds the screen's keys; called once, when the frame is packed. */
	protected void setHotkey() {
	}

	public void addHotkey(KeyStroke key, String name, AbstractAction action) {
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, name);
		getRootPane().getActionMap().put(name, action);
	}

	public void pack() {
		if (stemodel == null) {
			stemodel = getStemodel();
			mdemodel = createMde();
			stemodel.addLinkeddetail(mdemodel.getMasterModel(), getStepkcolname(), getMderelatecolname());
			JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, stemodel.getRootpanel(), mdemodel.getRootpanel());
			split.setDividerLocation(getHorizontalsize());
			getContentPane().add(split, BorderLayout.CENTER);
			addInstalledButtons(stemodel.getToolbar(), stemodel, stemodel);
			setHotkey();
		}
		super.pack();
		fitScreen(1000, 750);
	}
}
